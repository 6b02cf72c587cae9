/*
 * Estimates what a shulker's contents sell for by parsing its tooltip lines into named stacks and
 * pricing each one through PriceBook's instant proceeds. parseLore feeds value, and the count of
 * entries the tooltip leaves out travels between them through a one-element array.
 */
package dev.renvivex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A lower bound on what a shulker's contents fetch on /sell. */
public final class ShulkerValue {
    private ShulkerValue() {}

    /** key is a base key, null when unknown. */
    public record Stack(String name, String key, int count) {}

    /** value: sum over the priced stacks; complete when nothing is unknown or hidden. */
    public record Result(double value, int known, int unknown, int hidden, boolean complete) {}

    /**
     * MORE needs only a prefix match and is tried first; LINE needs the whole line to be a name,
     * whitespace, an x and a count.
     */
    private static final Pattern MORE = Pattern.compile("(?i)^and (\\d{1,9}) more");
    private static final Pattern LINE = Pattern.compile("^(.+?)\\s+x(\\d{1,9})$");

    /** Reads the vanilla tooltip ("Name x3" lines, "and N more..."); hidden[0] gets N. */
    public static List<Stack> parseLore(List<String> lore, int[] hidden) {
        List<Stack> out = new ArrayList<>();
        if (lore == null) return out;
        for (String raw : lore) {
            String l = raw.replaceAll("§.", "").trim();
            Matcher m = MORE.matcher(l);
            if (m.find()) {
                // A null or empty array means the hidden count is dropped.
                if (hidden != null && hidden.length > 0) hidden[0] = Integer.parseInt(m.group(1));
                continue;
            }
            m = LINE.matcher(l);
            if (!m.matches()) continue;
            String key = PriceBook.INSTANCE.keyForName(m.group(1));
            out.add(new Stack(m.group(1), key == null ? null : ItemInfoBook.baseOf(key), Integer.parseInt(m.group(2))));
        }
        return out;
    }

    /** Each stack valued on its own: an instant snapshot covers at most 64 units. */
    public static Result value(List<Stack> stacks, int hidden, PriceBook pb, long now, long maxAgeMs) {
        double value = 0;
        int known = 0, unknown = 0;
        for (Stack s : stacks) {
            double v = s.key() == null ? -1 : pb.instantProceeds(s.key(), s.count(), now, maxAgeMs);
            // A stack without a key, or priced at zero or less, counts as unknown and adds
            // nothing, so value stays a lower bound.
            if (v > 0) { value += v; known++; } else unknown++;
        }
        return new Result(value, known, unknown, hidden, unknown == 0 && hidden == 0);
    }
}
