/*
 * String helpers shared by item keys and order rows. A book joins a key and a lot number with '#',
 * and splitting always uses the last '#'; that is why ItemInfo.key strips '#' from custom names.
 * normalize gives a comparable form of names, used to match picker slots and Your Orders rows.
 */
package dev.renvivex;

import java.util.Locale;

/** Pure string helpers for item keys, book ids ("key#lot") and name matching. */
public final class ItemInfoBook {
    private ItemInfoBook() {}

    public static String book(String key, int lot) {
        return key + "#" + lot;
    }

    /** The text before the last '#'. */
    public static String keyOfBook(String book) {
        if (book == null) return "";
        int i = book.lastIndexOf('#');
        // With no '#', the whole string is the key, so a plain key passes through unchanged.
        return i < 0 ? book : book.substring(0, i);
    }

    /** The lot after the last '#'; 1 when missing or unreadable. */
    public static int lotOfBook(String book) {
        if (book == null) return 1;
        int i = book.lastIndexOf('#');
        if (i < 0) return 1;
        try {
            int n = Integer.parseInt(book.substring(i + 1).trim());
            // Zero, negative and unparsable lots all fall back to 1: "x#0", "x#abc" and "x" each
            // give 1.
            return n > 0 ? n : 1;
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** The key without its [...] tags (wear, custom name, map id); the {enchant} block stays. */
    public static String baseOf(String key) {
        // Removes each "[" up to the next "]". key() strips brackets out of custom names, so a tag
        // from key() never holds a ']' of its own.
        return key == null ? "" : key.replaceAll("\\[[^\\]]*\\]", "");
    }

    /** Colour codes and brackets removed, lower-case, single spaces: "§6 Totem  of Undying" -> "totem of undying". */
    public static String normalize(String name) {
        if (name == null) return "";
        return name.replaceAll("§.", "").replace("[", "").replace("]", "").toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", " ").trim();
    }
}
