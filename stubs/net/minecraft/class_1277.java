// Stand-in for Minecraft's SimpleInventory (class_1277): a container's own slots.
package net.minecraft;

import java.util.Arrays;

public class class_1277 implements class_1263 {
    private final class_1799[] stacks;

    public class_1277(int size) {
        stacks = new class_1799[size];
        Arrays.fill(stacks, class_1799.field_8037);
    }

    public class_1277(class_1799... items) {
        stacks = new class_1799[items.length];
        for (int i = 0; i < items.length; i++) stacks[i] = items[i] == null ? class_1799.field_8037 : items[i];
    }

    @Override public class_1799 method_5438(int slot) { return slot >= 0 && slot < stacks.length ? stacks[slot] : class_1799.field_8037; }
    @Override public void method_5447(int slot, class_1799 stack) {
        // Out-of-range slots are ignored here; Minecraft's SimpleInventory throws for them.
        if (slot >= 0 && slot < stacks.length) stacks[slot] = stack == null || stack.method_7960() ? class_1799.field_8037 : stack;
    }
}
