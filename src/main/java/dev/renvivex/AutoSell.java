/*
 * Provides the keep list as a fresh copy of Config.autoSellKeep, and values a stack by the better
 * of the two routes Pricer.safePrice reports.
 */
package dev.renvivex;

import java.util.HashSet;
import java.util.Set;

/** The keep list and the best current value of a stack. Nothing arms a general auto-sell. */
public final class AutoSell {
    private AutoSell() {}

    /** value <= 0: unknown. */
    public record Best(double value, Pricer.Route route, String why) {}

    /** Item keys never to be sold. */
    public static Set<String> keepList() {
        var keep = Config.INSTANCE.autoSellKeep;
        // A new set is returned on every call, so callers can change it without touching the
        // config.
        return keep == null ? new HashSet<>() : new HashSet<>(keep);
    }

    /** The better of /sell and a safe AH price for count units of key, not gated by cost. */
    public static Best best(String key, int count, long now) {
        Pricer.Decision d = Pricer.safePrice(PriceBook.INSTANCE, key, count, now,
                Portfolio.INSTANCE.ownTotals(key, count), Config.INSTANCE, 0, 0);
        // -1 marks a route with no value. AH wins only when it is valid and strictly higher; on a
        // tie the orders route wins, even when it is -1.
        double orders = d.ordersTotal() > 0 ? d.ordersTotal() : -1;
        double ah = d.ok() && d.route() == Pricer.Route.AH ? d.total() : -1;
        return ah > orders ? new Best(ah, Pricer.Route.AH, d.why()) : new Best(orders, Pricer.Route.ORDERS, d.why());
    }
}
