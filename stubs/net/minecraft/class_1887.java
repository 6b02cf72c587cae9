// Stand-in for Minecraft's Enchantment (class_1887); entries are interned per id (stand-in only: byId).
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_1887 {
    private static final Map<String, class_6880.class_6883<class_1887>> ENTRIES = new ConcurrentHashMap<>();

    private class_1887() {}

    /** Stand-in only: the registry entry of an enchantment id ("sharpness" or "minecraft:sharpness"). */
    public static class_6880<class_1887> byId(String id) {
        return ENTRIES.computeIfAbsent(class_2960.method_60654(id).toString(), k -> new class_6880.class_6883<>(k, new class_1887()));
    }
}
