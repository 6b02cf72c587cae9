package dev.renvivex;

/**
 * Chat tips for deals, colour-coded green (instant, strong margin) or orange.
 */
public final class Tips {
    private Tips() {}

    /**
     * GREEN and ORANGE carry a 0x55 alpha byte. The other three are plain RGB.
     */
    public static final int GREEN = 0x5530E040;
    public static final int ORANGE = 0x55FF9A1E;
    public static final int OWN = 0xA0A0A0;
    public static final int INV_AH = 0x60C0FF;
    public static final int INV_SELL = 0xC080FF;

    public static long maxAgeMs() {
        // Never shorter than one minute, even if the setting is zero or negative.
        return Math.max(1, Config.INSTANCE.tipMaxAgeMin) * 60_000L;
    }

    /** FLIP and FILL deals can be done right away; the rest wait for a buyer. */
    public static boolean instant(Deals.Deal d) {
        return d.kind() == Deals.Kind.FLIP || d.kind() == Deals.Kind.FILL;
    }

    /** The claimed margin over the outlay. */
    public static double margin(Deals.Deal d) {
        // Zero or negative cost yields margin 0, so such deals fail any positive minimum.
        return d.cost() > 0 ? d.profit() / d.cost() : 0.0;
    }

    /** Green only for instant deals at a strong margin. Estimates never go green. */
    public static int color(Deals.Deal d) {
        return instant(d) && !estimate(d) && margin(d) >= Config.INSTANCE.tipStrongPct ? GREEN : ORANGE;
    }

    /** Whether the deal's proceeds are an estimate (its reason starts with "EST "). */
    public static boolean estimate(Deals.Deal d) {
        return d.why() != null && d.why().startsWith("EST ");
    }

    public static boolean show(Deals.Deal d) {
        // Non-instant deals show only with tipShowRelist on. The profit and margin floors apply to
        // every kind.
        Config c = Config.INSTANCE;
        return d != null
                && (instant(d) || c.tipShowRelist)
                && d.profit() >= c.flipMinProfit
                && margin(d) >= c.flipMinPct;
    }

    private static String pct(Deals.Deal d) {
        return Math.round(margin(d) * 100) + "%";
    }

    /**
     * The alert body in plain language.
     */
    public static String note(Deals.Deal d, int lot) {
        String head = color(d) == GREEN ? "§a● Instant flip" : (instant(d) ? "§6● Flip (smaller margin)" : "§6● Cheap listing");
        String profit = "§a+$" + Money.fmt(d.profit()) + " §7(+" + pct(d) + ")";
        // A SHULKER reason overrides the kind-specific text.
        if (d.why() != null && d.why().startsWith("SHULKER")) {
            return head + "\n§7  contents worth at least $" + Money.fmt(d.proceeds())
                    + ", costs about $" + Money.fmt(d.cost()) + " → " + profit;
        }
        // With no default branch, a new Deals.Kind won't compile until it is handled here.
        return switch (d.kind()) {
            // Estimated flips use their own header instead of head.
            case FLIP -> estimate(d)
                    ? "§6● Maybe a flip (estimate)\n§7  buy here for about $" + Money.fmt(d.cost())
                    + "; its ~$ and buy orders suggest /sell pays about $" + Money.fmt(d.proceeds())
                    + " → " + profit + "\n§8  not confirmed: /sell hasn't paid for one of these lately"
                    : head + "\n§7  buy here for about $" + Money.fmt(d.cost())
                    + ", then /sell for $" + Money.fmt(d.proceeds()) + " → " + profit
                    + "\n§8  from what /sell actually paid for this item lately";
            // lot is floored at 1 for the per-unit prices. The profit shown stays the total per
            // lot.
            case FILL -> head + "\n§7  buy on the AH for about $" + Money.fmt(d.cost() / Math.max(1, lot))
                    + " each, this order pays $" + Money.fmt(d.proceeds() / Math.max(1, lot))
                    + " each → " + profit + " §7per " + lot;
            case SNIPE -> head + "\n§7  buy for about $" + Money.fmt(d.cost())
                    + ", relist on the AH for about $" + Money.fmt(d.proceeds())
                    + " → " + profit + " §7(waits for a buyer)";
        };
    }

    /**
     * "42s ago" / "7 min ago" for the tip list.
     */
    public static String ago(long ms) {
        // Negative ages show as "0s ago".
        long s = Math.max(0, ms / 1000);
        if (s < 60) return s + "s ago";
        if (s < 3600) return (s / 60) + " min ago";
        return (s / 3600) + "h ago";
    }
}
