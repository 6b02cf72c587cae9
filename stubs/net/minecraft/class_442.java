// Stand-in for Minecraft's TitleScreen (class_442).
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        // Bare screen here, with none of the real title screen's widgets or rendering.
        super(class_2561.method_43470("Minecraft"));
    }
}
