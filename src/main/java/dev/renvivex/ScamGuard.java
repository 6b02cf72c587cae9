package dev.renvivex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ScamGuard {

    private ScamGuard() {}

    /** How proven an opportunity is, 0..1, plus the evidence that's missing. */
    public record Evidence(double score, String missing) {
        /** Score high enough to count as proven. */
        public boolean verified() { return score >= 0.75; }
    }

    /**
     * Items seen listed with no /sell value, keyed by base item, value = the search string
     * that finds the item again for a lookup. Stops taking new entries past about 50.
     */
    static final Map<String, String> WANT_VALUE = new LinkedHashMap<>();

    static synchronized void wantValue(String base, String search) {
        if (search == null || search.isBlank()) return;
        // The check runs before the insert, so the map can reach 51 entries.
        if (WANT_VALUE.size() > 50) return;
        // The first search string seen for an item wins. Insertion order makes nextWanted hand
        // items out oldest first.
        WANT_VALUE.putIfAbsent(base, search);
    }

    static synchronized Map.Entry<String, String> nextWanted() {
        Iterator<Map.Entry<String, String>> it = WANT_VALUE.entrySet().iterator();
        if (!it.hasNext()) return null;
        Map.Entry<String, String> e = it.next();
        it.remove();
        // Returns a standalone copy of the removed entry rather than the map's own entry.
        return Map.entry(e.getKey(), e.getValue());
    }

    static synchronized boolean anyWanted() { return !WANT_VALUE.isEmpty(); }

    /**
     * Returns a reason string if this opportunity must be blocked, or null if it's fine.
     *
     * @param cost    our estimated all-in cost to acquire
     * @param resale  what we expect to receive selling it
     * @param sellVal /sell value per item (≤0 if unknown)
     */
    public static String block(double cost, double resale, double sellVal, boolean sellViaSignal, Config cfg) {
        // Order matters: a sale backed by the signal, or an unknown /sell value, is never blocked,
        // whatever the resale price.
        if (sellViaSignal || sellVal <= 0) return null;     // proven sale or nothing to compare against
        if (sellVal >= cost) return null;                   // acquiring below /sell value is fine
        // A resale price far over what /sell pays looks like a scam price.
        if (cfg.scamMaxOverSell > 0 && resale > sellVal * cfg.scamMaxOverSell) {
            // With /sell at 100 and a maximum of 5, a resale of 600 is blocked with the text "6x …
            // (max 5x)".
            return "scam: resale " + Math.round(resale / sellVal) + "x what /sell pays for it (max "
                    + fmtX(cfg.scamMaxOverSell) + ")";
        }
        return null;
    }

    /**
     * Passive (no signal) acquisition: score the evidence that this item really sells for what
     * we think.
     */
    public static Evidence evidence(String key, int minCount, double ask, double resale, double sellVal,
                                    double perHour, boolean sellViaSignal, int asks, long floorAgeMs,
                                    double baselineVsAsk, Config cfg, String search) {
        // An ask at or below the /sell value counts as fully proven, since the item can always be
        // sold at /sell.
        if (sellVal >= ask && sellVal > 0) return new Evidence(1.0, "");
        if (sellViaSignal) return new Evidence(1.0, "");
        List<String> missing = new ArrayList<>();
        // The weights add up to 1.30 (0.35+0.25+0.25+0.15+0.30), and the total is capped at 1.
        // Verified needs 0.75.
        double score = 0;
        if (sellVal > 0 && (cfg.passiveMaxAskOverSell <= 0 || resale <= sellVal * cfg.passiveMaxAskOverSell)) {
            score += 0.35;
        } else if (sellVal > 0) {
            missing.add(Math.round(resale / sellVal) + "x its /sell value");
        } else {
            // No reference at all: queue the item so its /sell value can be looked up.
            missing.add("no /sell value known");
            wantValue(ItemInfoBook.baseOf(key), search);
        }
        // Book depth: more asks means more liquidity.
        double depth = Math.max(0, Math.min(1.0, (asks - 2) / 6.0));
        score += 0.25 * depth;
        if (asks < cfg.passiveDeepBookAsks) missing.add("only " + asks + " asks");
        // How fast the item is seen selling on this server.
        double hrFull = perHour > 0 ? minCount / perHour : Double.POSITIVE_INFINITY;
        if (hrFull <= cfg.passiveMaxSellHours) {
            score += 0.25;
        } else if (perHour > 0) {
            score += 0.10;
            missing.add("~" + Math.round(hrFull) + "h a stack");
        } else {
            missing.add("not seen selling");
        }
        // Long.MAX_VALUE marks an unknown floor age. Only a floor listed within the last 2 hours
        // scores.
        if (floorAgeMs <= 7_200_000L) score += 0.15; else missing.add(floorAgeMs == Long.MAX_VALUE ? "floor age unknown" : "floor listed " + floorAgeMs / 3_600_000L + "h+ ago");
        // Prices of similar items: positive means they go for more than we pay, zero means we pay
        // as much or more, negative means none known.
        if (baselineVsAsk > 0) {
            // A ratio of 1 or more earns the full 0.30.
            score += 0.30 * Math.min(1.0, baselineVsAsk);
        } else if (baselineVsAsk == 0) {
            missing.add("paying about what similar items go for, or more");
        } else if (EnchantModel.parse(key) != null) {
            // A negative baseline is only reported for keys that EnchantModel.parse accepts.
            missing.add("no similar-item price");
        }
        // Too-good-to-be-true returns: large upside is where scams hide.
        if (cfg.passiveMaxUpside > 1 && resale > ask * cfg.passiveMaxUpside) {
            // Applied after every addition, so even a strong score is halved when the upside looks
            // too good.
            score *= 0.5;
            missing.add("resale " + Math.round(resale / Math.max(1, ask)) + "x the price");
        }
        return new Evidence(Math.min(1.0, score), String.join(", ", missing));
    }

    /** Dollar risk allowed per single buy for this evidence level. */
    public static double allowedRisk(Evidence ev, Config cfg) {
        if (cfg.unverifiedMaxRiskPerBuy <= 0) return Double.MAX_VALUE;      // no limit set
        // Scales with the score up to the verified mark, with a floor of 10%. With a limit of
        // 1,000,000: score 0.375 allows 500,000, score 0 allows 100,000, and 0.75 or above allows
        // the full amount.
        return cfg.unverifiedMaxRiskPerBuy * Math.max(0.1, Math.min(1.0, ev.score() / 0.75));
    }

    private static String fmtX(double v) {
        // Whole multipliers print without ".0": 5.0 gives "5x", 2.5 gives "2.5x".
        String s = v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
        return s + "x";
    }

    public static boolean scamPrice(double buyOrigPer, double sellValue, Config cfg) {
        // Same threshold as block, but applied to a per-item buy price.
        return sellValue > 0 && cfg.scamMaxOverSell > 0 && buyOrigPer > sellValue * cfg.scamMaxOverSell;
    }
}
