/*
 * Drives one listing at a time through a small state machine run from tick: plan picks a stack of
 * a flip-owned item and puts it in the hotbar, SELECT sends the sell command once the hand holds
 * it, and AWAIT waits until onListedChat books the listing or a timeout or refusal calls fail.
 * Relist requests from Order Flip sit in REFRESH and DROP until a listing of that key and lot
 * succeeds. price turns those requests into a total, and LAST keeps the previous total that a drop
 * is measured from. All state is static and shared by these calls.
 */
package dev.renvivex;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_433;
import net.minecraft.class_465;
import net.minecraft.class_746;

/**
 * The AH listing engine ("engine" in reports). While Order Flip waits, it lists the flip's
 * stacks with the sell command, confirms the listing and books it on the server's "listed" line.
 * It also carries out the relists Order Flip asks for (same price, or a bounded drop).
 */
public final class SellEngine {
    private SellEngine() {}

    /**
     * IDLE lets plan start a new listing; SELECT and AWAIT both work on the listing held in key,
     * name, lot and total.
     */
    private enum Step { IDLE, SELECT, AWAIT }

    private static Step step = Step.IDLE;
    /**
     * All are epoch milliseconds: nextAt gates plan, deadline ends AWAIT, slotsFullAt holds
     * planning for a minute, and lastSentAt marks the last command sent, staying 0 until then.
     */
    private static long stepAt, deadline, nextAt, replanAt, slotsFullAt, lastSentAt;
    private static int failures, hotbar;
    private static boolean confirmClicked;
    private static String status = "idle";
    /** The listing in flight. */
    private static String key, name;
    private static int lot;
    private static double total;
    /** key|lot -> total to relist at (flipRefresh). */
    private static final Map<String, Double> REFRESH = new HashMap<>();
    /** key|lot -> largest drop fraction for the next listing (flipDrop). */
    private static final Map<String, Double> DROP = new HashMap<>();
    /** key|lot -> total it was last listed at. */
    private static final Map<String, Double> LAST = new HashMap<>();

    public static boolean busy() {
        return step != Step.IDLE;
    }

    public static String statusLine() {
        // A key and lot holding both a refresh and a drop would count twice, but flipRefresh and
        // flipDrop each remove the other entry, so they never leave both.
        int n = REFRESH.size() + DROP.size();
        return status + (n > 0 ? " (" + n + " relist(s) pending)" : "");
    }

    public static JsonObject stateJson() {
        long now = System.currentTimeMillis();
        JsonObject o = new JsonObject();
        o.addProperty("armed", Config.INSTANCE.autoSellArmed);
        o.addProperty("busy", busy());
        o.addProperty("step", step.name());
        o.addProperty("status", statusLine());
        o.addProperty("msSinceListing", msSinceListing());
        o.addProperty("failures", failures);
        o.addProperty("refresh", REFRESH.toString());
        o.addProperty("drop", DROP.toString());
        o.addProperty("replanAt", replanAt);
        o.addProperty("slotsFullAt", slotsFullAt);
        o.addProperty("nextInMs", nextAt - now);
        return o;
    }

    public static void replanSoon() {
        // Pulling nextAt back lets plan run on the next tick instead of waiting out a back-off,
        // and clearing slotsFullAt drops the one-minute slots-full hold.
        replanAt = System.currentTimeMillis();
        nextAt = Math.min(nextAt, replanAt);
        slotsFullAt = 0;
    }

    /** Relist this lot at the same total. */
    public static void flipRefresh(String key, int lot, double price) {
        REFRESH.put(key + "|" + lot, price);
        DROP.remove(key + "|" + lot);
        replanSoon();
    }

    /** Relist this lot at most step (a fraction) under its last total. */
    public static void flipDrop(String key, int lot, double step) {
        DROP.put(key + "|" + lot, step);
        REFRESH.remove(key + "|" + lot);
        replanSoon();
    }

    /** A finished flash: the item goes back to its normal price. */
    public static void boostReprice(String key, int n) {
        // Matching on the key plus the separator clears every lot of this key, so price falls back
        // to its normal computation for them.
        REFRESH.keySet().removeIf(k -> k.startsWith(key + "|"));
        DROP.keySet().removeIf(k -> k.startsWith(key + "|"));
        replanSoon();
    }

    public static long msSinceListing() {
        // Long.MAX_VALUE before the first send, so the elapsed time reads as larger than any gap.
        return lastSentAt == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - lastSentAt;
    }

    public static boolean awaitingConfirmation() {
        return step == Step.AWAIT;
    }

    public static void onConfirmSent() {
        // Only ever pushes the deadline later, to at least 3 s from now, so a late confirm never
        // shortens the wait set when the command was sent.
        if (step == Step.AWAIT) deadline = Math.max(deadline, System.currentTimeMillis() + Math.max(3000, Config.INSTANCE.confirmTimeoutMs));
    }

    public static void onSold(Portfolio.Sale s) {
        replanSoon();
    }

    public static void onSlotsFull() {
        slotsFullAt = System.currentTimeMillis();
        // slotsFullAt is set even when idle, so plan holds for a minute either way.
        if (step == Step.AWAIT) fail("AH slots full");
    }

    public static void onListFailed(String text) {
        // RichSeller gets the first claim on the refusal; only when it declines is an awaited
        // engine listing failed.
        if (RichSeller.onListFailed(text)) return;
        if (step == Step.AWAIT) fail("listing refused: " + text);
    }

    public static boolean onListedChat(Rules.ChatHit hit) {
        if (RichSeller.onListedChat(hit)) return true;
        // Outside AWAIT the line is not the engine's, so it returns false without booking
        // anything.
        if (step != Step.AWAIT) return false;
        long now = System.currentTimeMillis();
        Portfolio.INSTANCE.onListed(key, name, lot, total, "engine", now);
        RichSeller.onEngineListed(key, lot, total, now);
        EventLog.log("engine.listed", "key", key, "total", total);
        String k = key + "|" + lot;
        // LAST is updated before the requests are removed, so a later flipDrop measures its step
        // from this total.
        LAST.put(k, total);
        REFRESH.remove(k);
        DROP.remove(k);
        failures = 0;
        status = "listed " + name + " x" + lot + " @ $" + Money.fmt(total);
        step = Step.IDLE;
        class_310 mc = class_310.method_1551();
        // Any container screen left open by the confirm step is closed before the next plan.
        if (mc.field_1724 != null && mc.field_1755 instanceof class_465) Compat.closeContainer(mc.field_1724);
        // The next plan waits at least 300 ms after a booked listing.
        nextAt = now + 300;
        return true;
    }

    /** The price as the sell command takes it; PLAIN is whole dollars without separators. */
    public static String priceText(Config cfg, double price) {
        // Rounds to the nearest whole dollar, so 1234.5 becomes 1235.
        return Long.toString(Math.round(price));
    }

    public static void tick(class_310 mc) {
        long now = System.currentTimeMillis();
        class_746 p = mc.field_1724;
        // Without a player or a connection, any listing in flight is failed, which also starts the
        // back-off.
        if (p == null || mc.method_1562() == null) {
            if (step != Step.IDLE) fail("disconnected");
            return;
        }
        Config cfg = Config.INSTANCE;
        switch (step) {
            case SELECT -> {
                class_1799 hand = p.method_31548().method_5438(hotbar);
                // Waits for the hotbar slot to hold exactly the chosen item and count; after 1.5 s
                // of mismatch the attempt fails.
                if (hand.method_7960() || !ItemInfo.key(hand).equals(key) || hand.method_7947() != lot) {
                    if (now - stepAt > 1500) fail("couldn't get " + name + " into the hand");
                    return;
                }
                if (Compat.selectedSlot(p) != hotbar) Compat.selectHotbar(p, hotbar);
                // The command waits for the shared command gap and for any queued inventory clicks
                // to finish.
                if (now < PassiveEngine.commandReadyAt(cfg) || Compat.actionsPending()) return;
                // sellCommand is a format string whose placeholder receives the rounded total for
                // the whole lot.
                String cmd = String.format(cfg.sellCommand, priceText(cfg, total));
                Compat.sendCommand(cmd);
                Portfolio.INSTANCE.noteSend(name, key, lot, total, now);
                lastSentAt = now;
                confirmClicked = false;
                // The confirm timeout has a 3 s minimum, and onConfirmSent can extend it.
                deadline = now + Math.max(3000, cfg.confirmTimeoutMs);
                EventLog.log("engine.send", "cmd", cmd, "key", key, "lot", lot, "total", total);
                step = Step.AWAIT;
                stepAt = now;
            }
            case AWAIT -> {
                // A confirm menu is confirmed once; a chat link is clicked by Capture.
                if (!confirmClicked) confirmClicked = RichSeller.clickConfirm(mc);
                if (now > deadline) fail("the server didn't confirm the listing");
            }
            default -> plan(mc, p, cfg, now);
        }
    }

    /** Picks the next stack of the flip's item to list and puts it in the hand. */
    private static void plan(class_310 mc, class_746 p, Config cfg, long now) {
        // Only Order Flip's wish starts a listing; without it the status resets and nothing else
        // is checked.
        if (!OrderFlip.wantsListing()) { status = "idle"; return; }
        if (now < nextAt || now < OrderFlip.invSettledAt() || Compat.actionsPending()) return;
        // The pause menu opens whenever the window loses focus; it doesn't hold the engine.
        if (mc.field_1755 != null && !(mc.field_1755 instanceof class_433)) { status = "waiting for the menu to close"; return; }
        // A slots-full signal holds planning for 60 s unless replanSoon clears it.
        if (slotsFullAt > 0 && now - slotsFullAt < 60_000) { status = "AH slots full — waiting"; return; }
        // When a counted limit is reached, the check repeats every 5 s.
        if (Portfolio.INSTANCE.slotsUsed() >= cfg.maxAuctionSlots
                || Portfolio.INSTANCE.engineListingsLastHour(now) >= cfg.maxListingsPerHour) {
            status = "AH slots full — waiting";
            nextAt = now + 5000;
            return;
        }
        // Set before the scan, so a scan that finds nothing retries after a second.
        nextAt = now + 1000;
        // Counts active flip-owned listings by lot size only, so the cap from maxListings spans
        // every owned key of that size.
        Map<Integer, Integer> listed = new HashMap<>();
        for (Portfolio.Listing l : Portfolio.INSTANCE.active)
            if (l.key != null && OrderFlip.owns(l.key)) listed.merge(l.lot, 1, Integer::sum);
        int best = -1;
        double bestTotal = 0;
        // Only inventory indexes 0 to 35 are scanned; indexes under 9 are treated as the hotbar by
        // the placement below.
        for (int i = 0; i < 36; i++) {
            class_1799 st = p.method_31548().method_5438(i);
            if (st.method_7960()) continue;
            String k = ItemInfo.key(st);
            int n = st.method_7947();
            // A lot just taken back waits a moment for its items to settle.
            if (!OrderFlip.owns(k) || now - OrderFlip.lastReclaim(n) < 1000 || !OrderFlip.listable(n)) continue;
            if (listed.getOrDefault(n, 0) >= OrderFlip.maxListings(n)) continue;
            // Relists asked for go first; otherwise the first stack found.
            boolean asked = REFRESH.containsKey(k + "|" + n) || DROP.containsKey(k + "|" + n);
            // Once a stack is chosen, only an asked-for stack can replace it: with a plain stack
            // in slot 3 and a relist request for slot 12, slot 3 is taken first, then slot 12
            // replaces it and ends the scan.
            if (best >= 0 && !asked) continue;
            double t = price(k, n, now);
            // A stack without a usable price is skipped rather than ending the scan.
            if (t <= 0) continue;
            best = i;
            bestTotal = t;
            // key, name and lot are written only when a stack becomes best, so after the scan they
            // describe the chosen stack.
            key = k;
            name = ItemInfo.name(st).replaceAll("§.", "").trim();
            lot = n;
            if (asked) break;
        }
        if (best < 0) { status = "nothing to list"; return; }
        total = bestTotal;
        // A hotbar stack is used where it lies; any other is swapped into the first empty hotbar
        // slot, or the selected one (at least 0) when none is empty.
        if (best < 9) {
            hotbar = best;
        } else {
            hotbar = -1;
            for (int i = 0; i < 9; i++) if (p.method_31548().method_5438(i).method_7960()) { hotbar = i; break; }
            if (hotbar < 0) hotbar = Math.max(0, Compat.selectedSlot(p));
            Compat.swapToHotbar(p, best, hotbar);
        }
        Compat.selectHotbar(p, hotbar);
        status = "listing " + name + " x" + lot + " @ $" + Money.fmt(total);
        step = Step.SELECT;
        stepAt = now;
    }

    /** The total to list this lot at, never under the flip's floor; 0 when there is none. */
    static double price(String k, int n, long now) {
        Config c = Config.INSTANCE;
        PriceBook pb = PriceBook.INSTANCE;
        // The lot's own listing totals are passed in, and the quote age limit is the larger of the
        // two configured ages.
        Pricer.Decision d = Pricer.safePrice(pb, k, n, now, Portfolio.INSTANCE.ownTotals(k, n), c,
                OrderFlip.costUnit(), 0.0, c.flipFloorMargin, 0.0, Math.max(c.maxQuoteAgeSec, c.passiveQuoteMaxAgeSec));
        // An AH decision is anchored to sales, any other is rebuilt from sales, and only a result
        // still routed to AH gives a total.
        d = d.ok() && d.route() == Pricer.Route.AH ? OrderFlip.salesAnchor(k, n, d, now) : OrderFlip.fromSales(k, n, d, now);
        double t = d.ok() && d.route() == Pricer.Route.AH ? d.total() : 0;
        String id = k + "|" + n;
        Double flash = RichSeller.flashPrice(k, n);
        Double same = REFRESH.get(id);
        Double drop = DROP.get(id);
        Double last = LAST.get(id);
        // A flash price overrides a refresh and a refresh overrides a drop; a drop needs a known
        // last total or it is ignored.
        if (flash != null) t = flash;
        else if (same != null) t = same;
        else if (drop != null && last != null) {
            // At most one step under the last total, and never above it.
            double lo = last * (1 - Math.max(0, drop));
            // Example with last 1000 and drop 0.05: lo is 950, a computed 900 becomes 950, 1200
            // becomes 1000, 980 stays, and no computed total gives 950.
            t = t > 0 ? Math.max(lo, Math.min(t, last)) : lo;
        }
        if (t <= 0) return 0;
        double floor = OrderFlip.floorUnit(now) * n;
        // The floor is the flip's unit floor times the lot, rounded up: a unit floor of 10.3 for
        // 64 gives 660, which wins over a rounded total of 650.
        return Math.max(Math.round(t), Math.ceil(floor));
    }

    private static void fail(String why) {
        long now = System.currentTimeMillis();
        // failures resets only after a booked listing, so the back-off grows across different
        // stacks: three failures in a row wait 6 s, fifteen or more wait 30 s. Relist requests are
        // kept.
        failures++;
        EventLog.log("engine.fail", "why", why, "n", failures, "key", key, "lot", lot);
        status = "retrying: " + why;
        step = Step.IDLE;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null && mc.field_1755 instanceof class_465) Compat.closeContainer(mc.field_1724);
        // Backs off 2 s per failure in a row, at most 30 s.
        nextAt = now + Math.min(30_000L, 2000L * failures);
    }
}
