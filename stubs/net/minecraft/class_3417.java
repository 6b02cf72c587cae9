// Stand-in for Minecraft's SoundEvents (class_3417): field_14622 BLOCK_NOTE_BLOCK_PLING (registry references).
package net.minecraft;

public final class class_3417 {
    public static final class_6880.class_6883<class_3414> field_14622 = of("block.note_block.pling");

    private static class_6880.class_6883<class_3414> of(String id) {
        return new class_6880.class_6883<>(id, new class_3414(class_2960.method_60654(id)));
    }

    private class_3417() {}
}
