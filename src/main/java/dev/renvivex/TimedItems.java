package dev.renvivex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Items carrying a lifetime lore line such as "self-destructs in 11d 22h 33m". Their value is
 * discounted by the lifetime left, either linearly or by a curve learned from observed listings.
 */
public final class TimedItems {
    private TimedItems() {}

    /** The lifetime line. Case-insensitive; capture group 4, when present, is the duration text. */
    private static volatile Pattern LINE =
            Pattern.compile("(?i)(self[- ]?destruct(s|ion)?|destroyed|expires?|despawns?)\\b\\s*(in)?\\s*:?\\s*(.*)");

    /** Replace the lifetime pattern (blank or invalid keeps the current one). */
    static void setPattern(String regex) {
        if (regex == null || regex.isBlank()) return;
        // An invalid regex is ignored and the previous pattern stays. A pattern with fewer than
        // four groups makes remainingMs parse the whole line.
        try { LINE = Pattern.compile(regex); } catch (Exception ignore) {}
    }

    private static final Pattern PART = Pattern.compile("(?i)(\\d+)\\s*(d|h|m|s)\\b");

    /**
     * Milliseconds left on the lifetime line, or -1 when the lore carries none.
     */
    public static long remainingMs(List<String> lore) {
        if (lore == null) return -1;
        for (String raw : lore) {
            if (raw == null) continue;
            // Strips "§" plus the character after it, so formatting codes don't break the match.
            String line = raw.replaceAll("§.", "");
            // Lines containing "time left" are skipped, even when they also match the lifetime
            // pattern.
            if (line.toLowerCase().contains("time left")) continue;
            Matcher m = LINE.matcher(line);
            if (!m.find()) continue;
            // Parsing only group 4 keeps digits before the keyword out of the sum.
            String tail = m.groupCount() >= 4 && m.group(4) != null ? m.group(4) : line;
            long ms = parseDuration(tail);
            // The first line with at least one d/h/m/s part wins. Matching lines without parts are
            // passed over.
            if (ms >= 0) return ms;
        }
        return -1;
    }

    /**
     * "11d 22h 33m" → milliseconds, or -1 when no part is found.
     */
    public static long parseDuration(String text) {
        Matcher p = PART.matcher(text == null ? "" : text);
        long ms = 0;
        boolean any = false;
        while (p.find()) {
            long n = Long.parseLong(p.group(1));
            // "1d 2h" gives 86,400,000 + 7,200,000 = 93,600,000 ms. Only "s" reaches the default
            // branch.
            ms += switch (Character.toLowerCase(p.group(2).charAt(0))) {
                case 'd' -> n * 86_400_000L;
                case 'h' -> n * 3_600_000L;
                case 'm' -> n * 60_000L;
                default -> n * 1_000L;
            };
            any = true;
        }
        return any ? ms : -1;
    }

    /**
     * 0..1 value factor from how much of the lifetime is left.
     */
    public static double factor(long remainingMs, Config cfg) {
        if (remainingMs < 0) return 1.0;
        // The full-value lifetime is floored at 0.5h. With 12h configured, 3h left gives 0.25.
        double full = Math.max(0.5, cfg.timedFullValueHours) * 3_600_000.0;
        return Math.max(0.0, Math.min(1.0, remainingMs / full));
    }

    /** Time-left buckets (hours) the empirical curve is built over: [edge, next). */
    private static final double[] EDGES = {0, 1, 3, 6, 9, 12};
    /** Lowest observations a bucket needs before it is trusted over the linear fallback. */
    private static final int MIN_N = 5;

    /** Learned curves per item family. */
    private record Curve(double[] factors, long at, String note) {}
    private static final Map<String, Curve> CURVES = new HashMap<>();

    /** Keys differing only in a "[durN]" tag are the same item family. */
    private static String family(String labelKey) {
        // Any number of digits is stripped: "[dur1]" and "[dur12]" are both removed.
        return labelKey.replaceAll("\\[dur\\d+\\]", "");
    }

    private static int bucket(double hours) {
        // 7.5h falls in bucket 3 (6–9h), and anything 12h or more falls in bucket 5. Negative
        // hours fall through to 0.
        for (int i = EDGES.length - 1; i >= 0; i--) if (hours >= EDGES[i]) return i;
        return 0;
    }

    /**
     * Value factor for THIS item at this much time left. With the learned curve (opt-in) the
     * time left is mapped to the observed price factor of its bucket, anchored to the fresh
     * price; without data the configured linear lifetime is used.
     */
    public static double factor(String labelKey, long remainingMs, Config cfg, long now) {
        if (remainingMs < 0) return 1.0;   // no timer line on the item -> full price
        Curve curve = curve(labelKey, cfg, now);
        if (curve == null) return factor(remainingMs, cfg);
        // Items with 12h or more left hit the anchor bucket, whose factor is always 1.0.
        return curve.factors()[bucket(remainingMs / 3_600_000.0)];
    }

    /** Whether THIS item has an empirical (learned) lifetime curve. */
    public static boolean learned(String labelKey, Config cfg, long now) {
        return curve(labelKey, cfg, now) != null;
    }

    /** Human description of the learned curve, or "" when linear / no opt-in. */
    public static String describe(String labelKey, Config cfg, long now) {
        Curve curve = curve(labelKey, cfg, now);
        return curve == null ? "" : curve.note();
    }

    private static synchronized Curve curve(String labelKey, Config cfg, long now) {
        if (!cfg.timedLearnCurve || labelKey == null) return null;
        String fam = family(labelKey);
        Curve curve = CURVES.get(fam);
        // Curves are rebuilt after 10 minutes. Failed builds are cached too, as null factors, so
        // they aren't rebuilt on every call.
        if (curve == null || now - curve.at() > 10 * 60_000L) {
            curve = build(fam, PriceBook.INSTANCE, cfg, now);
            CURVES.put(fam, curve);
        }
        return curve.factors() == null ? null : curve;
    }

    /** Build the decay curve from the price book's asks seen in the last 48h: per bucket the p25
     *  unit price, ratioed to the fresh (12h+) price and scaled by 0.95, capped at 1. Monotone
     *  prefix cap on top. Thin buckets fall back to the linear lifetime; no fresh price -> linear. */
    private static Curve build(String fam, PriceBook pb, Config cfg, long now) {
        List<List<Double>> byBucket = new ArrayList<>();
        for (int i = 0; i < EDGES.length; i++) byBucket.add(new ArrayList<>());
        // The price book stays locked for the whole scan of its asks.
        synchronized (pb) {
            for (String book : pb.booksOfItem(PriceBook.itemOf(fam))) {
                Map<String, PriceBook.Ask> asks = pb.asks.get(book);
                if (asks == null) continue;
                for (PriceBook.Ask a : asks.values()) {
                    if (a.expiresAt <= 0 || now - a.lastSeen > 48 * 3_600_000L || a.key == null
                            || !family(a.key).equals(fam)) continue;
                    // This is the time left as of the moment the ask was last seen, not now.
                    double hours = (a.expiresAt - a.lastSeen) / 3_600_000.0;
                    if (hours < 0) continue;
                    byBucket.get(bucket(hours)).add(a.unit());
                }
            }
        }
        List<Double> full = byBucket.get(EDGES.length - 1);
        // Fewer than MIN_N asks at 12h+ means there is no anchor, and the whole item stays linear.
        if (full.size() < MIN_N) return new Curve(null, now, "");   // no fresh anchor -> linear
        double ref = p25(full);
        if (ref <= 0) return new Curve(null, now, "");
        double[] f = new double[EDGES.length];
        f[EDGES.length - 1] = 1.0;
        StringBuilder note = new StringBuilder();
        for (int i = 0; i < EDGES.length - 1; i++) {
            List<Double> xs = byBucket.get(i);
            double mid = (EDGES[i] + EDGES[i + 1]) / 2.0;
            // A p25 of 80 against a ref of 100 gives 0.95 × 0.8 = 0.76. A thin 3–6h bucket with
            // 12h full life falls back to 4.5 / 12 = 0.375.
            f[i] = xs.size() >= MIN_N
                    ? Math.min(1.0, 0.95 * p25(xs) / ref)
                    : Math.max(0, Math.min(1.0, mid / Math.max(0.5, cfg.timedFullValueHours)));
        }
        // Each bucket is capped by the next-longer one, so less time left is never worth more.
        for (int i = EDGES.length - 2; i >= 0; i--) f[i] = Math.min(f[i], f[i + 1]);   // monotone
        for (int i = 0; i < EDGES.length - 1; i++) {
            note.append((int) EDGES[i]).append('-').append((int) EDGES[i + 1]).append("h ")
                    .append(Math.round(f[i] * 100)).append("%").append(byBucket.get(i).size() >= MIN_N ? "" : "*")
                    .append(", ");
        }
        note.append("12h+ = $").append(Money.fmt(ref)).append(" (").append(full.size()).append(" listings)");
        return new Curve(f, now, note.toString());
    }

    private static double p25(List<Double> xs) {
        List<Double> s = new ArrayList<>(xs);
        Collections.sort(s);
        // Index size/4: five prices give index 1. Callers only pass lists of at least MIN_N, so it
        // is never empty.
        return s.get(s.size() / 4);
    }

    /** The lifetime used for 100% value, in ms. */
    public static long fullLifeMs(Config cfg) {
        return (long) (Math.max(0.5, cfg.timedFullValueHours) * 3_600_000.0);
    }

    /**
     * "12h 5m" / "45m".
     */
    public static String left(long remainingMs) {
        long m = Math.max(0, remainingMs / 60_000);
        // 725 minutes gives "12h 5m". Negative input shows "0m".
        return m >= 60 ? (m / 60) + "h " + (m % 60) + "m" : m + "m";
    }
}
