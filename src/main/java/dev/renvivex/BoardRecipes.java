/*
 * Static data for the market board: a fixed list of crafting and smelting recipes, and a map from
 * item key to a gathering hint.
 */
package dev.renvivex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Built-in vanilla recipes and gathering activities for the market board. */
public final class BoardRecipes {
    private BoardRecipes() {}

    /**
     * in maps each input item key to its count per craft, and outQty is how many outputs one craft
     * yields.
     */
    public record Recipe(String name, boolean smelt, String out, int outQty, Map<String, Integer> in) {}

    /**
     * Reads as "n of in make qty of out": craft(3, "sugar_cane", 3, "paper") gives the name
     * "paper", in {minecraft:sugar_cane: 3} and outQty 3.
     */
    private static Recipe craft(int n, String in, int qty, String out) {
        return new Recipe(out.replace('_', ' '), false, "minecraft:" + out, qty, Map.of("minecraft:" + in, n));
    }

    /**
     * Smelting is always one input to one output.
     */
    private static Recipe smelt(String in, String out) {
        return new Recipe(out.replace('_', ' '), true, "minecraft:" + out, 1, Map.of("minecraft:" + in, 1));
    }

    /**
     * List.of makes the list unmodifiable.
     */
    public static final List<Recipe> ALL = List.of(
            craft(9, "iron_ingot", 1, "iron_block"),
            craft(9, "gold_ingot", 1, "gold_block"),
            craft(9, "diamond", 1, "diamond_block"),
            craft(9, "emerald", 1, "emerald_block"),
            craft(9, "redstone", 1, "redstone_block"),
            craft(9, "lapis_lazuli", 1, "lapis_block"),
            craft(9, "coal", 1, "coal_block"),
            craft(9, "wheat", 1, "hay_block"),
            craft(1, "bone", 3, "bone_meal"),
            craft(3, "sugar_cane", 3, "paper"),
            craft(1, "oak_log", 4, "oak_planks"),
            smelt("raw_iron", "iron_ingot"),
            smelt("raw_gold", "gold_ingot"),
            smelt("raw_copper", "copper_ingot"),
            smelt("cobblestone", "stone"),
            smelt("sand", "glass"),
            smelt("cactus", "green_dye"));

    /** Item key -> what to do to get it (lower-case, imperative). */
    public static final Map<String, String> GATHER;

    static {
        // The LinkedHashMap keeps these entries in insertion order, and the wrapper makes GATHER
        // read-only.
        Map<String, String> g = new LinkedHashMap<>();
        g.put("minecraft:ender_pearl", "kill endermen");
        g.put("minecraft:egg", "collect eggs from chickens");
        g.put("minecraft:snowball", "gather snowballs");
        g.put("minecraft:honey_bottle", "bottle honey from beehives");
        g.put("minecraft:bone", "kill skeletons");
        g.put("minecraft:string", "kill spiders");
        g.put("minecraft:gunpowder", "kill creepers");
        g.put("minecraft:rotten_flesh", "kill zombies");
        g.put("minecraft:sugar_cane", "farm sugar cane");
        g.put("minecraft:cactus", "farm cactus");
        g.put("minecraft:cobblestone", "mine cobblestone");
        g.put("minecraft:oak_log", "chop oak trees");
        GATHER = Collections.unmodifiableMap(g);
    }
}
