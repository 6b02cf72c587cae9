// Stand-in for Minecraft's Registries (class_7923): only ITEM (field_41178).
package net.minecraft;

public final class class_7923 {
    public static final class_7922<class_1792> field_41178 = new class_7922<>() {
        @Override public class_2960 method_10221(class_1792 item) { return item.id; }
    };

    private class_7923() {}
}
