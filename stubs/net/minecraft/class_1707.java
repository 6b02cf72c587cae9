// Stand-in for Minecraft's GenericContainerScreenHandler (class_1707): rows*9 container slots, then main 9-35 and hotbar 0-8.
package net.minecraft;

public class class_1707 extends class_1703 {
    private final int rows;

    /** Stand-in ctor (the real one also takes the class_3917 ScreenHandlerType). */
    public class_1707(int syncId, class_1661 playerInventory, class_1263 inventory, int rows) {
        super(syncId);
        this.rows = rows;
        // No check that the inventory holds rows*9 slots, unlike Minecraft, which throws when it
        // is smaller.
        for (int i = 0; i < rows * 9; i++) method_7621(new class_1735(inventory, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        for (int i = 9; i < 36; i++) method_7621(new class_1735(playerInventory, i, 8 + (i % 9) * 18, 103 + rows * 18 + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) method_7621(new class_1735(playerInventory, i, 8 + i * 18, 161 + rows * 18));
    }

    public int method_17388() { return rows; }
}
