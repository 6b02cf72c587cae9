/*
 * Keeps a synchronized count per "key|lot" string (key X, lot 2 gives "X|2"): noteRepriced adds
 * one, starting at 1, and noteSold removes the entry so counting restarts.
 */
package dev.renvivex;

import java.util.HashMap;
import java.util.Map;

/** Reprice counts per key and lot since the last sale. */
public final class Repricer {
    private Repricer() {}

    /** A listing to take back: why carries the reason as given (RichSeller's flash tags). */
    public record Stale(Portfolio.Listing listing, double cheapest, int ahead, double etaHours, double ageMin,
                        int reprices, double target, String why) {}

    private static final Map<String, Integer> REPRICES = new HashMap<>();

    public static synchronized void noteSold(String key, int lot) {
        REPRICES.remove(key + "|" + lot);
    }

    public static synchronized void noteRepriced(String key, int lot) {
        REPRICES.merge(key + "|" + lot, 1, Integer::sum);
    }
}
