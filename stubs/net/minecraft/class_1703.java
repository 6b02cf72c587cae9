// Stand-in for Minecraft's ScreenHandler (class_1703): slots, cursor stack and the real PICKUP / QUICK_MOVE / SWAP / THROW click rules.
package net.minecraft;

public abstract class class_1703 {
    public final int field_7763;
    public final class_2371<class_1735> field_7761 = new class_2371<>();
    private class_1799 cursor = class_1799.field_8037;

    protected class_1703(int syncId) { this.field_7763 = syncId; }

    protected class_1735 method_7621(class_1735 slot) {
        slot.field_7874 = field_7761.size();
        field_7761.add(slot);
        return slot;
    }

    public class_1735 method_7611(int index) { return field_7761.get(index); }
    public class_1799 method_34255() { return cursor; }
    public void method_34254(class_1799 stack) { cursor = stack == null || stack.method_7960() ? class_1799.field_8037 : stack; }

    /** quickMove: moves the stack of a slot to the other part of the menu; returns EMPTY when nothing moved. */
    public class_1799 method_7601(class_1657 player, int slot) { return class_1799.field_8037; }

    /** insertItem: merges into matching stacks of slots [start, end), then fills empty ones; true if anything moved. */
    protected boolean method_7616(class_1799 stack, int start, int end, boolean fromLast) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.method_7960(); pass++) {
            for (int k = 0; k < end - start && !stack.method_7960(); k++) {
                class_1735 slot = field_7761.get(fromLast ? end - 1 - k : start + k);
                class_1799 s = slot.method_7677();
                int max = slot.method_7676(stack);
                if (pass == 0 && !s.method_7960() && class_1799.method_31577(s, stack) && s.method_7947() < max) {
                    int n = Math.min(stack.method_7947(), max - s.method_7947());
                    s.method_7933(n);
                    stack.method_7934(n);
                    moved = true;
                } else if (pass == 1 && s.method_7960()) {
                    slot.method_53512(stack.method_7971(Math.min(stack.method_7947(), max)));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** Moves a slot's stack with insertItem into [start, end); the shared body of the quickMove overrides. */
    protected class_1799 moveSlot(int index, int start, int end, boolean fromLast) {
        class_1735 slot = field_7761.get(index);
        class_1799 s = slot.method_7677();
        if (s.method_7960()) return class_1799.field_8037;
        class_1799 before = s.method_7972();
        if (!method_7616(s, start, end, fromLast)) return class_1799.field_8037;
        if (s.method_7960()) slot.method_53512(class_1799.field_8037);
        return before;
    }

    /** onSlotClick. */
    public void method_7593(int slotId, int button, class_1713 type, class_1657 player) {
        switch (type) {
            case field_7790 -> pickup(slotId, button);
            case field_7794 -> { if (slotId >= 0 && slotId < field_7761.size()) method_7601(player, slotId); }
            case field_7791 -> swap(slotId, button, player);
            case field_7795 -> {
                if (cursor.method_7960() && slotId >= 0 && slotId < field_7761.size()) {
                    class_1735 slot = field_7761.get(slotId);
                    class_1799 s = slot.method_7677();
                    s.method_7934(button == 0 ? 1 : s.method_7947());
                    if (s.method_7960()) slot.method_53512(class_1799.field_8037);
                }
            }
            default -> {}
        }
    }

    private void pickup(int slotId, int button) {
        if (slotId == -999) {
            if (button == 0) cursor = class_1799.field_8037;
            else cursor.method_7934(1);
            method_34254(cursor);
            return;
        }
        if (slotId < 0 || slotId >= field_7761.size()) return;
        class_1735 slot = field_7761.get(slotId);
        class_1799 s = slot.method_7677();
        if (s.method_7960()) {
            if (cursor.method_7960()) return;
            int n = Math.min(button == 0 ? cursor.method_7947() : 1, slot.method_7676(cursor));
            slot.method_53512(cursor.method_7971(n));
        } else if (cursor.method_7960()) {
            cursor = s.method_7971(button == 0 ? s.method_7947() : (s.method_7947() + 1) / 2);
            if (s.method_7960()) slot.method_53512(class_1799.field_8037);
        } else if (class_1799.method_31577(s, cursor)) {
            int n = Math.min(button == 0 ? cursor.method_7947() : 1, slot.method_7676(s) - s.method_7947());
            if (n > 0) {
                s.method_7933(n);
                cursor.method_7934(n);
            }
        } else if (cursor.method_7947() <= slot.method_7676(cursor)) {
            slot.method_53512(cursor);
            cursor = s;
        }
        method_34254(cursor);
    }

    private void swap(int slotId, int button, class_1657 player) {
        if (slotId < 0 || slotId >= field_7761.size() || !(button >= 0 && button < 9 || button == 40)) return;
        class_1661 inv = player.method_31548();
        class_1735 slot = field_7761.get(slotId);
        class_1799 s = slot.method_7677(), h = inv.method_5438(button);
        if (s.method_7960() && h.method_7960()) return;
        if (slot.field_7871 == inv && slot.field_7875 == button) return;
        slot.method_53512(h);
        inv.method_5447(button, s);
    }
}
