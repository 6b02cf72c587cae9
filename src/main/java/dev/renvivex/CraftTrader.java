/*
 * Inventory queries used by Craft Trader, plus the config record for one custom recipe. countInv
 * and freeSlots each scan the client player's 36 main inventory slots and return 0 when the client
 * or player is absent. near hands the price match to OrderFlip.priceShown. onChatLine accepts chat
 * lines but acts on none of them.
 */
package dev.renvivex;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_310;

/**
 * Craft Trader's inventory helpers and config type. Nothing starts the mode itself, so its chat
 * hook does nothing.
 */
public final class CraftTrader {
    private CraftTrader() {}

    /** A custom recipe in config.json (craftCustom). */
    public static final class RecipeDef {
        public String name;
        public boolean enabled = true;
        public String outputKey;
        public int outputCount = 1;
        /**
         * A LinkedHashMap keeps the inputs in the order they were put in.
         */
        public Map<String, Integer> inputs = new LinkedHashMap<>();
    }

    /** Items with this registry id in the player's inventory slots 0-35; 0 without a player. */
    public static int countInv(class_310 mc, String key) {
        // A null or blank key returns 0 before any slot is read.
        if (mc == null || mc.field_1724 == null || key == null || key.isBlank()) return 0;
        class_1661 inv = mc.field_1724.method_31548();
        int n = 0;
        for (int i = 0; i < 36; i++) {
            class_1799 st = inv.method_5438(i);
            // This counts items, not stacks: a stack of 64 and a stack of 10 of the key give 74.
            // Empty stacks are skipped before the id lookup.
            if (!st.method_7960() && ItemInfo.id(st).equals(key)) n += st.method_7947();
        }
        return n;
    }

    /** Empty slots among the player's inventory slots 0-35; 0 without a player. */
    public static int freeSlots(class_310 mc) {
        if (mc == null || mc.field_1724 == null) return 0;
        class_1661 inv = mc.field_1724.method_31548();
        int n = 0;
        for (int i = 0; i < 36; i++) if (inv.method_5438(i).method_7960()) n++;
        return n;
    }

    /** True when the book's shown bid a is our exact order price b: it displays the same. */
    public static boolean near(double a, double b) {
        return OrderFlip.priceShown(a, b);
    }

    public static void onChatLine(String text) {
        // Craft Trader is never running: nothing to do.
    }
}
