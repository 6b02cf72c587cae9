/*
 * Reads the enchantment list between the first '{' and the next '}' of an item key into an
 * ordered, read-only map. The map is paired with the base item that PriceBook.itemOf returns for
 * the key.
 */
package dev.renvivex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Enchanted gear keys ({@code <id>{ench=lvl,...}[durN][name=..]}) read into their enchantments. */
public final class EnchantModel {
    private EnchantModel() {}

    public record Gear(String item, Map<String, Integer> enchants) {}

    /**
     * An optional minecraft: prefix, then an id, then an optional level after = or :. The level is
     * capped at six digits, so parseInt cannot overflow.
     */
    private static final Pattern ENCH = Pattern.compile("(?:minecraft:)?([a-z0-9_./-]+)\\s*(?:[=:]\\s*(\\d{1,6}))?");

    /** The key's gear traits, or null when it is not enchanted gear. */
    public static Gear parse(String key) {
        if (key == null) return null;
        int open = key.indexOf('{');
        int close = open < 0 ? -1 : key.indexOf('}', open);
        if (close < 0) return null;
        Map<String, Integer> ench = new LinkedHashMap<>();
        // Tokens are split on commas or semicolons. A token that does not match the pattern is
        // skipped, not treated as an error.
        for (String tok : key.substring(open + 1, close).split("[,;]")) {
            Matcher m = ENCH.matcher(tok.trim());
            if (!m.matches()) continue;
            // A bare id counts as level 1: sharpness gives 1, and sharpness=5 gives 5.
            int lvl = m.group(2) == null ? 1 : Integer.parseInt(m.group(2));
            // Level 0 entries are dropped, and a repeated id keeps its last level.
            if (lvl > 0) ench.put(m.group(1), lvl);
        }
        // Braces with no valid enchantment, such as {}, make the key not gear.
        if (ench.isEmpty()) return null;
        return new Gear(PriceBook.itemOf(key), Collections.unmodifiableMap(ench));
    }
}
