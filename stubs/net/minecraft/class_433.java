// Stand-in for Minecraft's GameMenuScreen (class_433): the pause menu.
package net.minecraft;

public class class_433 extends class_437 {
    public class_433(boolean showMenu) {
        super(class_2561.method_43470(showMenu ? "Game Menu" : "Paused"));
    }
}
