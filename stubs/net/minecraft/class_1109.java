// Stand-in for Minecraft's PositionedSoundInstance (class_1109): a UI ("master") sound.
package net.minecraft;

/**
 * Keeps only sound and pitch; Minecraft's also keeps volume and category.
 */
public class class_1109 implements class_1113 {
    private final class_3414 sound;
    private final float pitch;

    public class_1109(class_3414 sound, float pitch) {
        this.sound = sound;
        this.pitch = pitch;
    }

    /** master(sound, pitch). */
    public static class_1109 method_4758(class_3414 sound, float pitch) { return new class_1109(sound, pitch); }

    @Override public class_2960 method_4775() { return sound.comp_3319(); }
    @Override public float method_4782() { return pitch; }
}
