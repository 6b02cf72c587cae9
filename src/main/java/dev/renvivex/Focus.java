/*
 * Tallies the session's sales of the configured focus item, split between the AH and /sell, and
 * turns the totals into report lines. Both methods are synchronized on the class, so report always
 * sees consistent totals. The tallies live only in static fields and start from zero with each
 * process.
 */
package dev.renvivex;

import java.util.ArrayList;
import java.util.List;

/** Focus mode (one item, Config.focusKey): no engine runs it in this build; exits of the item are tallied. */
public final class Focus {
    private Focus() {}

    private static long ahUnits, sellUnits, lastExit;
    private static double ahMoney, sellMoney;

    /** A sale of key (may be null) on the AH (viaAh) or to /sell. */
    public static synchronized void onExit(String key, int qty, double price, long now, boolean viaAh) {
        String focus = Config.INSTANCE.focusKey;
        // Both keys are compared by ItemInfoBook.baseOf, so variants that share a base count
        // toward the focus item. Nothing is tallied while no focus item is set.
        if (key == null || focus == null || focus.isBlank()
                || !ItemInfoBook.baseOf(key).equals(ItemInfoBook.baseOf(focus))) return;
        // qty and price are added as given, with no conversion.
        if (viaAh) { ahUnits += qty; ahMoney += price; } else { sellUnits += qty; sellMoney += price; }
        lastExit = now;
    }

    public static synchronized List<String> report() {
        Config cfg = Config.INSTANCE;
        List<String> out = new ArrayList<>();
        if (cfg.focusKey == null || cfg.focusKey.isBlank()) {
            out.add("off (no focus item set)");
            return out;
        }
        out.add("not running; item: " + cfg.focusName + " (" + cfg.focusKey + ")");
        out.add("session: " + ahUnits + " sold on the AH for $" + Money.fmt(ahMoney) + ", "
                + sellUnits + " to /sell for $" + Money.fmt(sellMoney));
        // A lastExit of 0 means no exit has been seen yet, so the line is left out.
        if (lastExit > 0) out.add("last exit " + Tips.ago(System.currentTimeMillis() - lastExit));
        return out;
    }
}
