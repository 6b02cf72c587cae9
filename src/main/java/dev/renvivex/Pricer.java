/*
 * safePrice asks PriceBook for a liquid AH quote and for instant /sell proceeds. It prices the AH
 * side one step under the quote's reference, picks the route, and rejects any total below the cost
 * floor. Every Decision carries the quote, the chosen route and the orders total, even when it is
 * not OK. The short overload uses the configured margin and quote age, with no cut.
 */
package dev.renvivex;

import java.util.List;

/**
 * How to sell lot units of an item now, and at what total: one step under the liquid AH reference
 * (Money.beat, as Scalper and the Board relist), or into /sell orders when the AH doesn't beat them
 * by ahPremiumOverOrders. Never OK under the unit cost plus the floor margin.
 */
public final class Pricer {
    private Pricer() {}

    public enum Route { AH, ORDERS }

    /** total: what the lot fetches by route; ordersTotal: /sell proceeds for the lot, <= 0 unknown. */
    public record Decision(boolean ok, double total, String why, PriceBook.Quote quote, Route route,
                           double ordersTotal) {}

    public static Decision safePrice(PriceBook pb, String key, int lot, long now, List<Double> ownTotals,
                                     Config cfg, double unitCost, double bump) {
        return safePrice(pb, key, lot, now, ownTotals, cfg, unitCost, bump, cfg.minMarginPct, 0, cfg.maxQuoteAgeSec);
    }

    /**
     * bump raises and cut lowers the AH price by a fraction (both 0 = none); minMargin is the floor
     * margin over unitCost (unitCost <= 0: no floor).
     */
    public static Decision safePrice(PriceBook pb, String key, int lot, long now, List<Double> ownTotals,
                                     Config cfg, double unitCost, double bump, double minMargin, double cut,
                                     int maxAgeSec) {
        // maxAgeSec is converted to ms here; own totals, the outlier fraction and the minimum ask
        // count go to the quote.
        PriceBook.Quote q = pb.quote(key, lot, now, maxAgeSec * 1000L, ownTotals, cfg.outlierFraction, cfg.minLiquidAsks);
        // /sell proceeds are looked up by the item's base key, not the full key.
        double orders = pb.instantProceeds(ItemInfoBook.baseOf(key), lot, now, cfg.instantMaxAgeSec * 1000L);
        // -1 when the quote isn't liquid. Otherwise it is floored to a whole amount: a beat of
        // 1000 with bump 0.05 and no cut gives 1050.
        double ah = q.liquid()
                ? Math.floor(Money.beat(q.refTotal(), cfg.undercutStyle, cfg.stepMaxPct) * (1 + bump) * (1 - cut)) : -1;
        // The decision fails only when neither route has a positive price.
        if (ah <= 0 && orders <= 0)
            return new Decision(false, -1, q.note().isEmpty() ? "no fresh asks" : q.note(), q, Route.AH, orders);
        // Prefer /sell unless the AH price beats it by the configured premium.
        boolean viaOrders = orders > 0 && orders > ah * (1 - cfg.ahPremiumOverOrders);
        Route route = viaOrders ? Route.ORDERS : Route.AH;
        double total = viaOrders ? orders : ah;
        // Negative margins count as 0. Unit cost 100, lot 4 and margin 0.1 give a floor of 440.
        double floor = unitCost > 0 ? unitCost * lot * (1 + Math.max(0, minMargin)) : 0;
        // The failed decision still reports the total and route it would have used.
        if (total < floor)
            return new Decision(false, total, "$" + Money.fmt(total) + " is under the floor $" + Money.fmt(floor), q, route, orders);
        return new Decision(true, total, viaOrders ? "/sell pays $" + Money.fmt(orders)
                : "one step under $" + Money.display(q.refTotal().mid()), q, route, orders);
    }
}
