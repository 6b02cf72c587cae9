// Stand-in for Minecraft's SoundInstance (class_1113).
package net.minecraft;

public interface class_1113 {
    class_2960 method_4775();
    float method_4782();
}
