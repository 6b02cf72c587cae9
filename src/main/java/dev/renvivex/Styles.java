package dev.renvivex;

/**
 * Risk style — an aggressiveness preset that fills in several mode parameters at once.
 * Careful: proven prices only, small bets, cuts losers fast.
 * Balanced: the recommended middle.
 * Bold: bigger bets, thinner margins, faster turnover.
 *
 * <p>Each style sets a handful of parameters per mode; everything else stays where the user put it.
 * {@link #current} reports a style only when the compared parameters match, otherwise null.
 */
public final class Styles {
    private Styles() {}

    public enum Style {
        CAREFUL("Careful", "small bets, proven prices only, slow to take a loss"),
        BALANCED("Balanced", "the recommended middle"),
        BOLD("Bold", "bigger bets, thinner margins, faster turnover");

        /**
         * The human name of the style.
         */
        public final String title;
        /**
         * One line describing what the style does.
         */
        public final String what;

        Style(String title, String what) {
            this.title = title;
            this.what = what;
        }
    }

    /**
     * Whether a risk style is offered for this mode.
     */
    public static boolean has(Modes.Mode m) {
        return m == Modes.Mode.AH_SCALP || m == Modes.Mode.ORDER_FLIP
                || m == Modes.Mode.CRAFT_TRADER;
    }

    /**
     * Apply a style to one mode's parameters and persist.
     */
    public static void apply(Modes.Mode mode, Style style) {
        Config c = Config.INSTANCE;
        // The ordinal picks the value in pick(): CAREFUL is 0, BALANCED 1 and BOLD 2. Reordering
        // the enum constants would swap the presets.
        int i = style.ordinal();   // 0 careful, 1 balanced, 2 bold
        switch (mode) {
            case AH_SCALP -> {
                c.passiveMinMargin = pick(i, 0.15, 0.08, 0.05);
                // pick returns a double. The cast is exact only because every int preset is a
                // whole number.
                c.passiveCutLossAfterMin = (int) pick(i, 90, 45, 20);
                c.passiveMaxLossPct = pick(i, 0.05, 0.10, 0.15);
                c.passiveMaxLossPerSale = pick(i, 100_000, 250_000, 500_000);
                c.unprovenMaxBet = pick(i, 20_000, 50_000, 150_000);
                c.learnBlockBelow = pick(i, 0.25, 0.10, 0.05);
            }
            // AUTO_FLIP shares the flip parameters with ORDER_FLIP, so applying to either one
            // changes both.
            case ORDER_FLIP, AUTO_FLIP -> {
                c.flipMinMargin = pick(i, 0.25, 0.15, 0.08);
                c.flipFloorMargin = pick(i, 0.08, 0.05, 0.02);
            }
            case CRAFT_TRADER -> {
                c.craftMinMargin = pick(i, 0.25, 0.15, 0.08);
                c.craftMaxRecipes = (int) pick(i, 2, 3, 5);
            }
            // Modes without a style return here, before anything is saved or logged.
            default -> { return; }   // no style for this mode
        }
        Config.save();
        EventLog.log("style.applied", "mode", mode.name(), "style", style.name());
    }

    /**
     * The style matching the mode's current parameters, or null if they match no preset (hand-tuned).
     */
    public static Style current(Modes.Mode mode) {
        Config c = Config.INSTANCE;
        for (Style s : Style.values()) {
            int i = s.ordinal();
            boolean match = switch (mode) {
                // Only four of the six AH_SCALP values are compared. unprovenMaxBet and
                // learnBlockBelow can differ and the style still matches.
                case AH_SCALP -> eq(c.passiveMinMargin, pick(i, 0.15, 0.08, 0.05))
                        && c.passiveCutLossAfterMin == (int) pick(i, 90, 45, 20)
                        && eq(c.passiveMaxLossPct, pick(i, 0.05, 0.10, 0.15))
                        && eq(c.passiveMaxLossPerSale, pick(i, 100_000, 250_000, 500_000));
                case ORDER_FLIP, AUTO_FLIP -> eq(c.flipMinMargin, pick(i, 0.25, 0.15, 0.08))
                        && eq(c.flipFloorMargin, pick(i, 0.08, 0.05, 0.02));
                case CRAFT_TRADER -> eq(c.craftMinMargin, pick(i, 0.25, 0.15, 0.08))
                        && c.craftMaxRecipes == (int) pick(i, 2, 3, 5);
                default -> false;
            };
            // The first matching style in declaration order wins.
            if (match) return s;
        }
        return null;
    }

    /**
     * Apply one style to every mode that has it.
     */
    public static void applyAll(Style s) {
        for (Modes.Mode m : Modes.Mode.values()) {
            if (has(m)) apply(m, s);
        }
    }

    /** The candidate value for the chosen style. */
    private static double pick(int i, double careful, double balanced, double bold) {
        // Any index other than 0 or 1 gets the bold value.
        return i == 0 ? careful : (i == 1 ? balanced : bold);
    }

    private static boolean eq(double a, double b) {
        // The tolerance is the larger of 1e-9 and one millionth of b. For b = 250,000, a value
        // within 0.25 still counts as equal.
        return Math.abs(a - b) <= Math.max(1e-9, Math.abs(b) * 1e-6);
    }
}
