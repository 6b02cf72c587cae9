// Stand-in for Minecraft's HandledScreen (class_465): a screen over a screen handler; slot clicks go to the interaction manager.
package net.minecraft;

public abstract class class_465<T extends class_1703> extends class_437 {
    protected final T field_2797;
    protected final class_1661 field_29347;

    protected class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = handler;
        this.field_29347 = inventory;
    }

    public T method_17577() { return field_2797; }

    /** onMouseClick (protected in the real class; public here so tests and the example host can click). */
    public void method_2383(class_1735 slot, int slotId, int button, class_1713 type) {
        if (slot != null) slotId = slot.field_7874;
        // Nothing happens when the client, its interaction manager or its player is null, where
        // the real screen would throw.
        if (field_22787 != null && field_22787.field_1761 != null && field_22787.field_1724 != null)
            field_22787.field_1761.method_2906(field_2797.field_7763, slotId, button, type, field_22787.field_1724);
    }

    @Override
    public void method_25419() {
        if (field_22787 != null && field_22787.field_1724 != null) field_22787.field_1724.method_7346();
        else super.method_25419();
    }
}
