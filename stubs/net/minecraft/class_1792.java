// Stand-in for Minecraft's Item (class_1792): interned per id, so hashCode is stable per item.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_1792 {
    private static final Map<String, class_1792> ITEMS = new ConcurrentHashMap<>();
    final class_2960 id;
    final int maxCount;

    private class_1792(class_2960 id) {
        this.id = id;
        this.maxCount = maxCountOf(id.method_12832());
    }

    /** Stand-in only: the item of an id ("diamond" or "minecraft:diamond"). */
    public static class_1792 byId(String id) {
        class_2960 i = class_2960.method_60654(id);
        return ITEMS.computeIfAbsent(i.toString(), k -> new class_1792(i));
    }

    /**
     * The stack limit is guessed from patterns in the id's path here, and any other item gets 64,
     * whereas the game's items take their limit from the settings they were registered with.
     */
    private static int maxCountOf(String p) {
        if (p.equals("ender_pearl") || p.equals("snowball") || p.equals("egg") || p.endsWith("_sign") || p.equals("bucket")
                || p.equals("armor_stand") || p.equals("honey_bottle") || p.equals("written_book")) return 16;
        if (p.endsWith("_sword") || p.endsWith("_pickaxe") || p.endsWith("_axe") || p.endsWith("_shovel") || p.endsWith("_hoe")
                || p.endsWith("_helmet") || p.endsWith("_chestplate") || p.endsWith("_leggings") || p.endsWith("_boots")
                || p.endsWith("shulker_box") || p.endsWith("potion") || p.endsWith("_bucket") || p.endsWith("_boat")
                || p.matches("bow|crossbow|trident|mace|shield|elytra|fishing_rod|flint_and_steel|shears|enchanted_book|"
                        + "totem_of_undying|saddle|carrot_on_a_stick|warped_fungus_on_a_stick|brush|spyglass|writable_book")) return 1;
        return 64;
    }

    /** Stand-in only: the default display name, e.g. "Diamond Sword". */
    public String defaultName() {
        StringBuilder b = new StringBuilder();
        for (String w : id.method_12832().split("_")) {
            if (w.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }

    @Override public String toString() { return id.toString(); }
}
