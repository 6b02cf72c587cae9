// Stand-in for Minecraft's SlotActionType (class_1713); constants carry the real intermediary names.
package net.minecraft;

public enum class_1713 {
    field_7790("PICKUP"), field_7791("SWAP");

    /** Stand-in only: the yarn name (used in class_310.clicks). */
    public final String yarn;

    class_1713(String yarn) { this.yarn = yarn; }
}
