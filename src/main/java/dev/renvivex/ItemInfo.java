/*
 * Turns a stack into the strings the rest of the code works with. The price-book key is the
 * registry id, then the sorted enchantments, a coarse wear bucket, a stripped custom name and a
 * map id. The readers also give plain-text name and lore and an /ah search phrase. baseKey passes
 * the key to ItemInfoBook.baseOf, which drops the bracketed tags and keeps the enchant block.
 * Every reader treats a null stack as empty and returns a neutral value instead of throwing.
 */
package dev.renvivex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_2561;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_9209;
import net.minecraft.class_9290;
import net.minecraft.class_9304;
import net.minecraft.class_9334;

/** Reads an ItemStack: price-book key, registry id, names and lore. */
public final class ItemInfo {
    private ItemInfo() {
    }

    /** {@code <id>{ench=lvl,...}[durN][name=...][map=N]}; count and lore never enter the key. */
    public static String key(class_1799 st) {
        // The id is taken before the null check, so a null or method_7960 stack still returns
        // "minecraft:air" as its whole key.
        String id = id(st);
        if (st == null || st.method_7960()) return id;
        StringBuilder b = new StringBuilder(id);
        // The TreeMap sorts enchant names, so the same enchants give the same key in whatever
        // order the components list them. Both components feed one map, and a name present in both
        // keeps the second component's level.
        Map<String, Integer> ench = new TreeMap<>();
        addEnchants(ench, st.method_57824(class_9334.field_49633));
        addEnchants(ench, st.method_57824(class_9334.field_49643));
        if (!ench.isEmpty()) {
            b.append('{');
            int n = 0;
            for (var e : ench.entrySet()) b.append(n++ > 0 ? "," : "").append(e.getKey()).append('=').append(e.getValue());
            b.append('}');
        }
        // Only damaged items get a wear tag. The bucket is the remaining share in quarters,
        // rounded down by integer division. With max 1561 and damage 400, 4*1161/1561 = 2, giving
        // "[dur2]". An undamaged item gets no tag rather than "[dur4]".
        if (st.method_7963() && st.method_7919() > 0) {
            int max = st.method_7936();
            b.append("[dur").append(4 * (max - st.method_7919()) / max).append(']');
        }
        class_2561 custom = st.method_57824(class_9334.field_49631);
        // Colour codes and the characters [ ] { } # | are removed because they delimit tags, the
        // enchant block and book ids. Left in, they would make baseOf and keyOfBook cut the key in
        // the wrong place.
        if (custom != null) b.append("[name=").append(custom.getString().replaceAll("§.", "").replaceAll("[\\[\\]{}#|]", "")).append(']');
        class_9209 map = st.method_57824(class_9334.field_49646);
        if (map != null) b.append("[map=").append(map.comp_2315()).append(']');
        return b.toString();
    }

    private static void addEnchants(Map<String, Integer> out, class_9304 comp) {
        if (comp == null) return;
        for (class_6880<class_1887> e : comp.method_57534()) {
            String name = e.method_55840();
            // Strips only the "minecraft:" namespace to keep keys short; names from other
            // namespaces keep their prefix.
            if (name.startsWith("minecraft:")) name = name.substring(10);
            out.put(name, comp.method_57536(e));
        }
    }

    public static String baseKey(class_1799 st) {
        return ItemInfoBook.baseOf(key(st));
    }

    public static String id(class_1799 st) {
        if (st == null || st.method_7960()) return "minecraft:air";
        return class_7923.field_41178.method_10221(st.method_7909()).toString();
    }

    public static String name(class_1799 st) {
        if (st == null) return "";
        return st.method_7964().getString();
    }

    public static List<String> lore(class_1799 st) {
        List<String> out = new ArrayList<>();
        for (class_2561 line : loreLines(st)) out.add(line.getString());
        return out;
    }

    public static List<class_2561> loreLines(class_1799 st) {
        if (st == null || st.method_7960()) return List.of();
        class_9290 lore = st.method_57824(class_9334.field_49632);
        return lore == null ? List.of() : lore.comp_2400();
    }

    public static boolean isShulker(class_1799 st) {
        // Matches by id suffix, so every coloured variant counts as well as the plain one.
        return id(st).endsWith("shulker_box");
    }

    /** The text to type after /ah to find the item again. */
    public static String searchName(class_1799 st) {
        // The shown name wins when something is left after stripping colours. Otherwise the id
        // path is used, so "minecraft:totem_of_undying" becomes "totem of undying".
        String n = name(st).replaceAll("§.", "").trim();
        if (!n.isBlank()) return n;
        String id = id(st);
        return id.substring(id.indexOf(':') + 1).replace('_', ' ');
    }
}
