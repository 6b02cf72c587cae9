/*
 * Decides whether one auction listing or one buy order is worth acting on, and returns a Deal with
 * total cost and proceeds, or null when it is not. evaluate prices the listing at the top of its
 * price range and tries a /sell flip first. It then tries a snipe, valued at the supported floor
 * from PriceBook times the lot. fill compares a buy order's low unit price with the cheapest AH
 * ask. evaluate's two tests share the pays check on absolute and percentage profit.
 */
package dev.renvivex;

import java.util.List;

/**
 * Deal tests for one AH listing or one buy order: FLIP (buy, then /sell), SNIPE (buy under the
 * supported AH floor, relist) and FILL (buy on the AH to fill a buy order).
 */
public final class Deals {
    private Deals() {}

    public enum Kind { FLIP, FILL, SNIPE }

    /** cost and proceeds are totals for the whole lot. */
    public record Deal(Kind kind, double cost, double proceeds, String why) {
        public double profit() { return proceeds - cost; }
    }

    /**
     * A listing of lot units at price (total). others: fresh per-unit asks of the same book, sorted
     * ascending, this listing left out; orders: /sell proceeds for the whole lot (<= 0 unknown).
     * The flip test is tried first, as on the Board. Null when neither qualifies.
     */
    public static Deal evaluate(Money.Range price, int lot, List<Double> others, double orders,
                                double minPct, double minProfit, double snipeFraction) {
        // Entering pays the worst it could be.
        double cost = price.hi();
        if (orders > 0 && pays(cost, orders, minPct, minProfit))
            return new Deal(Kind.FLIP, cost, orders, "FLIP: /sell pays $" + Money.fmt(orders) + " for x" + lot);
        if (others == null || others.isEmpty()) return null;
        // The ONE floor rule decides what a relist fetches.
        PriceBook.Cluster c = PriceBook.supportedCluster(others, Math.max(1, Config.INSTANCE.minLiquidAsks));
        if (!c.ok()) return null;
        // The relist value is rounded down to a whole amount: a floor of 12.5 per unit over a lot
        // of 3 gives 37.
        double relist = Math.floor(c.floor() * lot);
        // Both gates apply. With snipeFraction 0.8 and a relist of 1000, cost must be at most 800
        // and must still clear minPct and minProfit.
        if (cost <= snipeFraction * relist && pays(cost, relist, minPct, minProfit))
            return new Deal(Kind.SNIPE, cost, relist,
                    "SNIPE: floor $" + Money.display(c.floor()) + "/u over " + c.size() + " asks");
        return null;
    }

    /** Filling qty units of a buy order paying unit each from the cheapest AH ask (ahHi per unit). */
    public static Deal fill(Money.Range unit, double ahHi, int qty, double minPct) {
        if (!unit.valid() || ahHi <= 0 || qty <= 0) return null;
        // Proceeds use the low end of the order's range and cost uses the ask, so the fill is
        // judged on its worst case.
        double cost = ahHi * qty, proceeds = unit.lo() * qty;
        // Unlike pays, there is no absolute minimum. Zero or negative profit is always refused,
        // and the margin must then reach minPct of cost: cost 1000 at 0.05 needs a profit of 50.
        if (proceeds - cost <= 0 || proceeds - cost < cost * minPct) return null;
        return new Deal(Kind.FILL, cost, proceeds,
                "FILL: order pays $" + Money.fmt(unit.lo()) + " each vs AH $" + Money.fmt(ahHi));
    }

    /**
     * Profit must clear both floors. Cost 1000 with proceeds 1100, minPct 0.05 and minProfit 200
     * fails on minProfit, even though 10% is above 5%.
     */
    private static boolean pays(double cost, double proceeds, double minPct, double minProfit) {
        double p = proceeds - cost;
        return p >= minProfit && p >= cost * minPct;
    }
}
