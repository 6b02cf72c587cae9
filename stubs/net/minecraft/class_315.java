// Stand-in for Minecraft's GameOptions (class_315): saving does nothing.
package net.minecraft;

public class class_315 {
    /**
     * This writes nothing, whereas the game saves its options file.
     */
    public void method_1640() {}
}
