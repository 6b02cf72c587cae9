/*
 * Handles money text in both directions. fmt compacts amounts with k/m/b/t suffixes, in a display
 * mode held in the volatile flags truncate and sig3. The parsers read shown prices back. A compact
 * price hides the exact amount, so parsing yields a Range whose width is the display step.
 * bucketOf runs fmt and then parseRangeToken to find the exact amounts that share one display.
 * beat turns a reference range into an undercut total by style, and both intersects two readings
 * of one price.
 */
package dev.renvivex;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Amounts: compact display ("12.3k"), parsing of shown prices into ranges, undercut prices. */
public final class Money {
    private Money() {}

    /** A price as shown: the exact amount lies in [lo, hi]. */
    public record Range(double lo, double hi, double mid) {
        /**
         * NONE fails valid(), so callers test valid() rather than compare against it.
         */
        public static final Range NONE = new Range(-1, -1, -1);

        public boolean valid() {
            return lo > 0 && hi >= lo && Double.isFinite(lo) && Double.isFinite(hi) && Double.isFinite(mid);
        }

        public boolean contains(double x) {
            return valid() && lo <= x && x <= hi;
        }

        public boolean overlaps(Range o) {
            return o != null && valid() && o.valid() && lo <= o.hi && o.lo <= hi;
        }

        public double width() {
            return hi - lo;
        }
    }

    /** Display mode set from Config.priceDisplay: TRUNCATE, SIG3, or neither (one decimal). */
    public static volatile boolean truncate = false;
    public static volatile boolean sig3 = true;

    private static final String UNITS = "kmbt";
    /**
     * A suffix followed by another letter is not taken as a unit: "2mil" reads as 2, not 2
     * million. Case is ignored.
     */
    private static final Pattern NUM = Pattern.compile("(?i)([0-9]+(?:\\.[0-9]+)?)(?:([kmbt])(?![a-z]))?");

    /** Compact amount without "$": 950, 12.35, 1.23k, 99k, 2m. */
    public static String fmt(double v) {
        if (!Double.isFinite(v)) return "?";
        // Negatives format as their magnitude with a leading minus.
        if (v < 0) return "-" + fmt(-v);
        if (v == 0) return "0";
        boolean trunc = truncate;
        RoundingMode mode = trunc ? RoundingMode.DOWN : RoundingMode.HALF_UP;
        // Under 1000 the value shows with up to two decimals. If rounding reaches 1000 (999.996
        // becomes 1000.00), it falls through to the k form instead.
        if (v < 1000) {
            BigDecimal r = BigDecimal.valueOf(v).setScale(2, mode);
            if (r.compareTo(BigDecimal.valueOf(1000)) < 0) return plain(r);
        }
        int u = 0;
        double unit = 1000;
        // Picks the largest unit that keeps the scaled value under 1000, stopping at t (u = 3), so
        // huge amounts show as thousands of t.
        while (u < 3 && v / unit >= 1000) { u++; unit *= 1000; }
        while (true) {
            double s = v / unit;
            // In truncate or sig3 mode the decimals give three significant digits: 1.23k, 12.3k,
            // 123k. Otherwise there is always one decimal.
            int dec = trunc || sig3 ? (s < 10 ? 2 : s < 100 ? 1 : 0) : 1;
            BigDecimal r = BigDecimal.valueOf(s).setScale(dec, mode);
            // Rounding can carry to 1000, so the value moves up a unit and is rounded again. For
            // 999,600: s = 999.6 rounds to 1000, then s = 0.9996 rounds to 1.00, shown as "1m"
            // rather than "1000k".
            if (r.compareTo(BigDecimal.valueOf(1000)) >= 0 && u < 3) { u++; unit *= 1000; continue; }
            return plain(r) + UNITS.charAt(u);
        }
    }

    private static String plain(BigDecimal r) {
        String s = r.stripTrailingZeros().toPlainString();
        return s.equals("-0") ? "0" : s;
    }

    /** A precise price: "1,234,567" or "12.35". */
    public static String display(double v) {
        if (!Double.isFinite(v)) return "?";
        // Within half a cent of a whole number, the amount shows grouped with no decimals:
        // 19899.999 gives "19,900".
        if (Math.abs(v - Math.round(v)) < 0.005) return String.format(Locale.ROOT, "%,d", Math.round(v));
        return String.format(Locale.ROOT, "%,.2f", v);
    }

    /** A grouped whole number: "19,900". */
    public static String full(double v) {
        if (!Double.isFinite(v)) return "?";
        return String.format(Locale.ROOT, "%,d", Math.round(v));
    }

    /** Coloured and signed: "§a+$1.2k", "§c-$50", "§7$0". */
    public static String signed(double v) {
        if (Double.isNaN(v)) return "§7$?";
        // Amounts under half a cent read as zero, so rounding dust never shows as a signed gain or
        // loss.
        if (Math.abs(v) < 0.005) return "§7$0";
        return v > 0 ? "§a+$" + fmt(v) : "§c-$" + fmt(-v);
    }

    /** The first "$" amount in the text ("$500k", "$2m", "$19,900"); -1 when there is none. */
    public static double parse(String text) {
        if (text == null) return -1;
        int i = text.indexOf('$');
        if (i < 0) return -1;
        String rest = text.substring(i + 1).stripLeading();
        // Only a digit after the "$" (leading spaces allowed) counts; "$" followed by text gives
        // -1.
        if (rest.isEmpty() || !Character.isDigit(rest.charAt(0))) return -1;
        return parseToken(rest);
    }

    /** The shown value of the first numeric token ("1,234", "1.2K", "64"); -1 when there is none. */
    public static double parseToken(String tok) {
        Matcher m = token(tok);
        return m == null ? -1 : shown(m);
    }

    /** A shown price as a range: exact for plain numbers, the display step for compact ones, or "a - b". */
    public static Range parseRangeToken(String tok) {
        if (tok == null || tok.isBlank()) return Range.NONE;
        String s = clean(tok);
        // The separator must follow a digit or unit letter and precede a digit, so a leading minus
        // is never taken as a range dash.
        Matcher sep = Pattern.compile("(?i)(?<=[0-9kmbt])\\s*(?:-|–|—|~|to)\\s*(?=[0-9])").matcher(s);
        if (sep.find()) {
            Range a = single(s.substring(0, sep.start()));
            Range b = single(s.substring(sep.end()));
            // A reversed range such as "5k - 2k" is rejected, not swapped.
            if (!a.valid() || !b.valid() || b.hi < a.lo) return Range.NONE;
            // The range runs from the first part's low to the second part's high. Untruncated,
            // "1.2k - 1.5k" gives 1150..1550.
            return new Range(a.lo, b.hi, (a.lo + b.hi) / 2);
        }
        return single(s);
    }

    private static Range single(String s) {
        Matcher m = NUM.matcher(s);
        if (!m.find()) return Range.NONE;
        double v = shown(m);
        // A plain number is exact: lo, hi and mid are all the value.
        if (m.group(2) == null) return new Range(v, v, v);
        String n = m.group(1);
        int dot = n.indexOf('.');
        int digits = dot < 0 ? 0 : n.length() - dot - 1;
        // The step is one unit of the last shown digit: "1.23k" has two decimals, so the step is
        // 1000 × 0.01 = 10. Rounded display puts the price within half a step either side
        // (1225..1235). Truncated display runs from the shown value up to one step above
        // (1230..1240).
        double step = unitOf(m.group(2)) * Math.pow(10, -digits);
        double lo = truncate ? v : v - step / 2;
        double hi = truncate ? v + step : v + step / 2;
        return new Range(lo, hi, (lo + hi) / 2);
    }

    private static String clean(String tok) {
        // Removes colour codes, "$" and commas, so "1,234" parses as 1234. Non-breaking spaces
        // become plain spaces.
        return tok.replaceAll("§.", "").replace("$", "").replace(",", "").replace('\u00A0', ' ');
    }

    private static Matcher token(String tok) {
        if (tok == null) return null;
        Matcher m = NUM.matcher(clean(tok));
        return m.find() ? m : null;
    }

    private static double shown(Matcher m) {
        double v = Double.parseDouble(m.group(1));
        return m.group(2) == null ? v : v * unitOf(m.group(2));
    }

    private static double unitOf(String suffix) {
        // The unit is 1000 raised to the suffix's position in UNITS plus one: k is 1e3, m 1e6, b
        // 1e9, t 1e12.
        return Math.pow(1000, UNITS.indexOf(suffix.toLowerCase(Locale.ROOT)) + 1);
    }

    /** The range of exact prices that display like v. */
    public static Range bucketOf(double v) {
        // !(v > 0) also rejects NaN.
        if (!(v > 0) || !Double.isFinite(v)) return Range.NONE;
        Range r = parseRangeToken(fmt(v));
        // Amounts under 1000 show cents.
        if (r.valid() && r.lo == r.hi) r = truncate ? new Range(r.lo, r.lo + 0.01, r.lo + 0.005)
                : new Range(r.lo - 0.005, r.lo + 0.005, r.lo);
        // Keep v inside even where the display rounding and the step disagree at the edges.
        return r.contains(v) ? r : new Range(Math.min(r.lo, v), Math.max(r.hi, v), r.mid);
    }

    /** The total to list at so the listing sits under the reference ask; -1 without a valid reference. */
    public static double beat(Range ref, String undercutStyle, double stepMaxPct) {
        if (ref == null || !ref.valid()) return -1;
        String style = undercutStyle == null ? "AUTO" : undercutStyle.toUpperCase(Locale.ROOT);
        // step is one below the lowest amount that displays like ref.lo. coin is one below ref.lo
        // itself.
        double step = bucketOf(ref.lo()).lo() - 1;
        double coin = ref.lo() - 1;
        double p = switch (style) {
            case "STEP" -> step;
            case "COIN", "ONE" -> coin;
            case "PCT" -> ref.lo() * (1 - stepMaxPct);
            case "MATCH", "NONE" -> ref.lo();
            // AUTO uses the display-step undercut when it gives up at most stepMaxPct of the mid
            // price, otherwise one coin. Example: ref 12250..12350 with mid 12300 gives step
            // 12249. 12300 − 12249 = 51 is within 1% (123), so 12249 is used.
            default -> ref.mid() - step <= stepMaxPct * ref.mid() ? step : coin;
        };
        // The floor of 1 means no style yields a zero or negative total.
        return Math.max(1, p);
    }

    /** Two observations of one price: their overlap, else the first valid one. */
    public static Range both(Range a, Range b) {
        boolean av = a != null && a.valid(), bv = b != null && b.valid();
        if (av && bv && a.overlaps(b)) {
            // The overlap of 1150..1250 and 1200..1300 is 1200..1250.
            double lo = Math.max(a.lo, b.lo), hi = Math.min(a.hi, b.hi);
            return new Range(lo, hi, (lo + hi) / 2);
        }
        if (av) return a;
        if (bv) return b;
        return Range.NONE;
    }
}
