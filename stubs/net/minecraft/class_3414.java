// Stand-in for Minecraft's SoundEvent (class_3414).
package net.minecraft;

public record class_3414(class_2960 comp_3319) {
}
