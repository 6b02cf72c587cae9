// Stand-in for Minecraft's GameOptions (class_315): counts saves.
package net.minecraft;

public class class_315 {
    /** Stand-in only: how often options.txt was written. */
    public int writes;

    public void method_1640() { writes++; }
}
