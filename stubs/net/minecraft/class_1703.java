// Stand-in for Minecraft's ScreenHandler (class_1703): slots, cursor stack and the real PICKUP / SWAP click rules.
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

    public class_1799 method_34255() { return cursor; }
    public void method_34254(class_1799 stack) { cursor = stack == null || stack.method_7960() ? class_1799.field_8037 : stack; }

    /** onSlotClick. */
    public void method_7593(int slotId, int button, class_1713 type, class_1657 player) {
        if (type == class_1713.field_7790) pickup(slotId, button);
        else if (type == class_1713.field_7791) swap(slotId, button, player);
    }

    private void pickup(int slotId, int button) {
        // An id outside the slot list, such as -999 for a click outside the window, is ignored;
        // Minecraft drops the cursor stack on -999.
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
