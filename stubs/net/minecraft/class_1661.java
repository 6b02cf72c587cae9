// Stand-in for Minecraft's PlayerInventory (class_1661): 36 main slots (0-8 hotbar), 4 armour (36-39), offhand (40).
package net.minecraft;

import java.util.Arrays;

public class class_1661 implements class_1263 {
    private final class_1799[] stacks = new class_1799[41];
    private int selectedSlot;

    public class_1661() {
        Arrays.fill(stacks, class_1799.field_8037);
    }

    @Override public class_1799 method_5438(int slot) { return slot >= 0 && slot < stacks.length ? stacks[slot] : class_1799.field_8037; }
    @Override public void method_5447(int slot, class_1799 stack) {
        if (slot >= 0 && slot < stacks.length) stacks[slot] = stack == null || stack.method_7960() ? class_1799.field_8037 : stack;
    }

    public int method_67532() { return selectedSlot; }
    public void method_61496(int slot) { if (slot >= 0 && slot < 9) selectedSlot = slot; }
    public class_1799 method_7391() { return stacks[selectedSlot]; }

    /** insertStack: merges into matching main-inventory stacks, then the first empty slot; returns whether all went in. */
    public boolean method_7394(class_1799 stack) {
        if (stack.method_7960()) return false;
        // Merges in slot order 0-35 only; Minecraft's PlayerInventory first tries the selected
        // hotbar slot and the offhand.
        for (int i = 0; i < 36 && !stack.method_7960(); i++) {
            class_1799 s = stacks[i];
            if (!s.method_7960() && class_1799.method_31577(s, stack) && s.method_7947() < s.method_7914()) {
                int n = Math.min(stack.method_7947(), s.method_7914() - s.method_7947());
                s.method_7933(n);
                stack.method_7934(n);
            }
        }
        for (int i = 0; i < 36 && !stack.method_7960(); i++) {
            if (stacks[i].method_7960()) {
                stacks[i] = stack.method_7972();
                stack.method_7939(0);
            }
        }
        return stack.method_7960();
    }
}
