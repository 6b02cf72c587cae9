// Stand-in for Minecraft's Slot (class_1735): one slot of a screen handler, backed by an inventory index.
package net.minecraft;

public class class_1735 {
    public final class_1263 field_7871;
    public final int field_7875;
    public int field_7874;
    public final int field_7873, field_7872;

    public class_1735(class_1263 inventory, int index, int x, int y) {
        this.field_7871 = inventory;
        this.field_7875 = index;
        this.field_7873 = x;
        this.field_7872 = y;
    }

    public class_1799 method_7677() {
        class_1799 s = field_7871.method_5438(field_7875);
        return s == null ? class_1799.field_8037 : s;
    }

    public void method_53512(class_1799 stack) { field_7871.method_5447(field_7875, stack); }
    /**
     * The inventory limit is fixed at 99 here, where the game's Slot asks its inventory for its
     * own limit.
     */
    public int method_7676(class_1799 stack) { return Math.min(99, stack.method_7914()); }
}
