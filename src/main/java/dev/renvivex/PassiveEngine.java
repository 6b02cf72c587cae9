/*
 * An engine that always reports itself off: running() and awaitingBuy() are fixed false, and its
 * event callbacks do nothing, so stateJson and statusLine always describe an idle engine. Two real
 * services live here. commandReadyAt is the shared gate that combines Capture's last command time,
 * cooldown and rate window. findListingSlot matches a portfolio listing to a slot on the open
 * screen by item key, stack count and lore price. The price test is tolerant, accepting ranges,
 * buckets, K/M/B-style short displays and a 5% band.
 */
package dev.renvivex;

import com.google.gson.JsonObject;

import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_465;

/**
 * AH Scalp (passive buying and relisting). Nothing starts it, so it answers as an engine that is
 * off; the shared command gate and the listing helpers are real.
 */
public final class PassiveEngine {
    private PassiveEngine() {}

    public static boolean running() {
        return false;
    }

    public static String statusLine() {
        return "off";
    }

    public static JsonObject stateJson() {
        JsonObject o = new JsonObject();
        o.addProperty("running", running());
        o.addProperty("focus", focusMode());
        o.addProperty("awaitingBuy", awaitingBuy());
        return o;
    }

    public static boolean focusMode() {
        // Always false while running() is false, whatever focusKey holds.
        return running() && !Config.INSTANCE.focusKey.isBlank();
    }

    /** True while the engine waits for the chat result of its own buy click: never while off. */
    public static boolean awaitingBuy() {
        return false;
    }

    public static void onAlreadyBought() {}

    public static void onBought(String key, int lot, double paid, boolean passive) {}

    public static void onBoughtChat(String item, int qty, double paid, double lo, double hi) {}

    public static void onChatLine(String text) {}

    /**
     * The shared command gate: the earliest time (epoch ms) the next command may go out. The gap
     * after the last command (the larger of the set and the learned one), the server's cooldown and
     * the rate window all hold it back.
     */
    public static long commandReadyAt(Config c) {
        long now = System.currentTimeMillis();
        // Example: lastCommandAt 10000, passive gap 1500 and server gap 2000 give 12000.
        long gap = Capture.lastCommandAt + Math.max(c.passiveCommandGapMs, c.serverCommandGapMs);
        // commandWindowSec is converted to ms for Capture's window check.
        long window = Capture.windowReadyAt(c.commandWindowMax, c.commandWindowSec * 1000L, now);
        // The latest of the three limits wins. A result at or before now means a command may go
        // out at once.
        return Math.max(gap, Math.max(Capture.cooldownUntil, window));
    }

    /** The slot id of this listing's row on the open Your Items screen, or -1. */
    public static int findListingSlot(class_465<?> screen, Portfolio.Listing l) {
        if (screen == null || l == null || l.key == null) return -1;
        int best = -1;
        double bestOff = Double.MAX_VALUE;
        for (class_1735 s : Capture.contentSlots(screen.method_17577())) {
            class_1799 st = s.method_7677();
            // Empty and filler stacks are skipped.
            if (st.method_7960() || Capture.isFiller(st)) continue;
            // The stack must carry the listing's key and its count must equal the lot exactly.
            if (!ItemInfo.key(st).equals(l.key) || st.method_7947() != l.lot) continue;
            Money.Range shown = Capture.loreRange("price", ItemInfo.lore(st));
            if (!priceMatches(shown, l.price)) continue;
            // Several rows of the same lot: the closest price wins.
            double off = shown.contains(l.price) ? 0 : Math.abs(shown.mid() - l.price);
            if (off < bestOff) {
                bestOff = off;
                // Returns the slot's own id (field_7874), not its position in the content list.
                best = s.field_7874;
            }
        }
        return best;
    }

    /** The same price test as Portfolio.syncActive. */
    private static boolean priceMatches(Money.Range shown, double price) {
        if (!shown.valid()) return false;
        // Any one test passing is enough. The last allows 5% of price, never less than 1: 200
        // accepts a mid within 10, and 10 accepts within 1.
        return shown.contains(price) || Money.bucketOf(shown.mid()).contains(price)
                || shortDisplayMatches(shown, price) || Math.abs(shown.mid() - price) <= Math.max(1.0, price * 0.05);
    }

    /**
     * True when ourPrice, written the way a server's short AH display may write it (truncated or
     * rounded; three significant digits or one decimal of its K/M/B unit), shows a value inside the
     * shown bucket.
     */
    public static boolean shortDisplayMatches(Money.Range shownBucket, double ourPrice) {
        // !(ourPrice > 0) also rejects NaN.
        if (shownBucket == null || !shownBucket.valid() || !(ourPrice > 0) || Double.isInfinite(ourPrice)) return false;
        // Each candidate must lie in [lo, hi) of the bucket, with a 1e-6 slack on both ends.
        for (double d : shortDisplays(ourPrice))
            if (d > shownBucket.lo() - 1e-6 && d < shownBucket.hi() - 1e-6) return true;
        return false;
    }

    private static double[] shortDisplays(double v) {
        // Under 1000 the candidates are the value floored and rounded to cents and to whole units.
        if (v < 1000) return new double[]{Math.floor(v * 100) / 100, Math.round(v * 100) / 100.0, Math.floor(v), Math.round(v)};
        double unit = v >= 1e12 ? 1e12 : v >= 1e9 ? 1e9 : v >= 1e6 ? 1e6 : 1e3;
        double s = v / unit;
        // Precision keeps three significant digits in the unit. For v = 1,234,567, s = 1.234567
        // and p = 100 give 1.23M twice, then 1.2M twice. For 45,678 the candidates are 45.6K,
        // 45.7K, 45.6K and 45.7K.
        double p = s < 10 ? 100 : s < 100 ? 10 : 1;
        // The 1e-9 keeps floor from dropping a step when s*p lands just under a whole number
        // through float error.
        return new double[]{Math.floor(s * p + 1e-9) / p * unit, Math.round(s * p) / p * unit,
                Math.floor(s * 10 + 1e-9) / 10 * unit, Math.round(s * 10) / 10.0 * unit};
    }
}
