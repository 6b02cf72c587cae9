/*
 * Runs one item's order flip as a tick-driven state machine. It reads the buy-order book and AH
 * listings, places a buy order just above the real top bid when the resale margin clears
 * flipMinMargin, collects deliveries, and takes back stale or undercut AH listings so the sell
 * engine lists them again. tick() dispatches on the static Phase: job() consumes OrderBot results
 * newer than jobStartedAt, read() and repricing() step through server menus, and waiting() decides
 * what comes next. All state is static and shared. The persisted Store S holds the order and
 * totals, while want, sizesNow, ANCHOR and REFRESHED steer splits, merges and relists. start() or
 * startAuto() must run first to load the store and reset per-item state.
 */
package dev.renvivex;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_433;
import net.minecraft.class_465;

/**
 * Order flipping for one item: keep a buy order on top of the order book, collect what is
 * delivered and sell it on the AH in whatever stack sizes pay most.
 */
public final class OrderFlip {
    private OrderFlip() {}

    /**
     * One buy order as the engine tracks it: per-item price, requested amount, how many were
     * collected, when it was placed or adopted, and whether it is known to be filled.
     * onCollected() caps collected at amount; complete is set from chat lines, from delivery
     * counts or from OrderBot's order list.
     */
    public static final class Rec {
        public String key, name;
        public double price;
        public int amount;
        public int collected;
        public long placedAt;
        public boolean complete;
    }

    /** Persisted to flip.json, so an open order survives a restart. */
    public static final class Store {
        public String schema = "pt-flip/1";
        /**
         * Null when no order is open or remembered; start() and startAuto() refuse another item
         * while this names one, since the store holds a single order.
         */
        public Rec order;
        public String key, name;
        /**
         * Set by plan() to the order amount divided by the item's stack size, at least 1; for
         * example 320 items of a 64-stack item gives 5.
         */
        public int stacks;            // stacks in the current order
        public double budget;
        public long since;
        /**
         * onCollected() adds quantity times the shown unit price for every collection of the item;
         * start() and startAuto() zero it.
         */
        public double spent;          // since start, for the report line
        /**
         * Items collected since the start, counted whether or not the shown price matched the
         * remembered order.
         */
        public long bought;
        /**
         * Incremented once per placed order in job(); waiting() stops a manual run when it reaches
         * flipMaxRounds.
         */
        public long rounds;
    }

    /**
     * The live store; load() replaces the whole object, so other code reads it through S each
     * time.
     */
    static Store S = new Store();
    /** True while the AutoFlip wrapper owns this engine. */
    static boolean auto;

    /** "Order Flip", or "Auto Flip" when the wrapper owns this engine. */
    static String tag() {
        return auto ? "Auto Flip" : "Order Flip";
    }

    static void load() {
        // PtFiles.read is given a fresh Store as its fallback, and the null check below still
        // guards a null return.
        Store s = PtFiles.read(PtFiles.root.resolve("flip.json"), Store.class, new Store());
        S = s == null ? new Store() : s;
    }

    static void save() {
        PtFiles.write(PtFiles.root.resolve("flip.json"), S);
    }

    /**
     * OFF is idle; ADOPT, PLACE, COLLECT and CANCEL each wait for one OrderBot job; READ reads
     * /orders then /ah; WAIT is the resting hub that starts everything else; REPRICE takes
     * listings back; CLOSING cancels the order before turning off.
     */
    enum Phase {
        OFF, ADOPT, READ, PLACE, WAIT, COLLECT, CANCEL, REPRICE, CLOSING
    }

    private static Phase phase = Phase.OFF;
    /**
     * Epoch milliseconds. go() resets phaseAt, and the watchdog, closing() and repricing() all
     * measure their timeouts from it.
     */
    private static long phaseAt, nextCollectAt, nextCheckAt, termSentAt, strayCloseAt;
    /**
     * Steps of read(): 0 sends /orders, 1 reads it, 2 sends /ah, 3 reads it.
     */
    private static int readStep;
    private static boolean readRetried;
    private static long readStartedAt;
    /**
     * True when the read was started from WAIT to check for being outbid; plan() then follows or
     * stays put instead of placing a fresh order.
     */
    private static boolean reprice;
    private static String status = "";
    /** Auto Flip winding down: no new buy order for this item. */
    static boolean noReorder;
    private static String autoCloseWhy;
    /**
     * Marks a CANCEL that must not be followed by a new order; the CANCEL branch of job() clears
     * it.
     */
    private static boolean cancelOnly;
    /**
     * CLOSING sub-step: 0 collects, 1 cancels, anything higher waits for the cancel result. stop()
     * starts at 1, so the collect step runs only if closeStep is set to 0 elsewhere.
     */
    private static int closeStep;
    private static long lastBeat;
    /**
     * Caps filter clicks during one AH read at six, so a filter the server won't change can't
     * loop.
     */
    private static int readFilterClicks;
    static final double CLOSE_ABOVE_TOP = 0.05;

    public static boolean running() {
        return phase != Phase.OFF;
    }

    /** True while this engine is working through menus. */
    public static boolean usingMenus() {
        // WAIT counts as using menus only while OrderBot is running a job; every other non-OFF
        // phase always counts.
        return running() && (phase != Phase.WAIT || OrderBot.busy());
    }

    /** True while the engine is waiting and its stock may be listed. */
    public static boolean wantsListing() {
        return running() && phase == Phase.WAIT && !OrderBot.busy();
    }

    /** True while this engine runs on the given item. */
    public static boolean owns(String key) {
        // Compares base keys, so any variant of the item that ItemInfoBook maps to the same base
        // counts as ours.
        return running() && S.key != null && key != null && ItemInfoBook.baseOf(key).equals(S.key);
    }

    public static String status() {
        return running() ? "flip: " + status : "";
    }

    // ----- control -----

    /** /smpt flip start <budget> (held item) or /smpt flip start <budget> <name words…>. */
    public static void start(double budget, String name) {
        if (running()) {
            Compat.say("§e" + tag() + ":§r already running — /smpt flip stop first.");
            return;
        }
        // Nothing starts unless Modes grants the ORDER_FLIP claim.
        if (!Modes.claim(Modes.Mode.ORDER_FLIP)) return;
        if (budget <= 0) {
            Compat.say("§e" + tag() + ":§r set a budget first: /smpt flip start <amount> (e.g. 100k).");
            return;
        }
        class_310 mc = class_310.method_1551();
        // The store is loaded before the item is resolved, so a remembered order from an earlier
        // session can be checked against it below.
        load();
        auto = false;
        resetItemState();
        String key;
        String nm;
        // A given name is resolved through the price book; the held item is used only when no name
        // is given.
        if (name != null && !name.isBlank()) {
            nm = name.trim();
            key = PriceBook.INSTANCE.keyForName(nm);
            if (key == null) {
                Compat.say("§e" + tag() + ":§r don't know \"" + nm + "\" yet — hold one and press the Order Flip key.");
                return;
            }
            String known = PriceBook.INSTANCE.knownName(key);
            // The book's known name replaces the typed one, with § formatting codes stripped,
            // because S.name is later sent in commands and matched against chat.
            if (known != null && !known.isBlank()) nm = known.replaceAll("§.", "").trim();
            // Only the base key is stored, so later comparisons made through ItemInfoBook.baseOf()
            // line up with it.
            key = ItemInfoBook.baseOf(key);
        } else {
            class_1799 hand = mc.field_1724.method_6047();
            if (hand.method_7960()) {
                Compat.say("§e" + tag() + ":§r hold the item (e.g. an ender pearl) or give its name: /smpt flip start 100k Ender Pearl");
                return;
            }
            key = ItemInfo.id(hand);
            nm = ItemInfo.name(hand).replaceAll("§.", "").trim();
        }
        // One store holds one order, so a remembered order for another item blocks the start until
        // it is cancelled.
        if (S.order != null && S.key != null && !S.key.equals(key)) {
            Compat.say("§e" + tag() + ":§r there's still an open " + S.name + " order from last time — /smpt flip stop cancel first.");
            return;
        }
        // Totals restart on every start, even when an existing order is picked up below.
        S.key = key;
        S.name = nm;
        S.budget = budget;
        S.since = System.currentTimeMillis();
        S.bought = 0;
        S.spent = 0;
        S.rounds = 0;
        save();
        Config c = Config.INSTANCE;
        EventLog.log("flip.start", "item", key, "budget", budget);
        Compat.say("§aOrder Flip ON§r — " + nm + ": top buy order, up to $" + Money.fmt(budget)
                + " an order, sold on the AH in whatever sizes pay most (min margin "
                + Math.round(c.flipMinMargin * 100) + "%). Its key again, or /smpt flip stop, to stop.");
        // A remembered order skips reading and adopting: WAIT collects at once, and the first
        // price check comes RESUME_CHECK_MS later.
        if (S.order != null) {
            Compat.say("§a" + tag() + ":§r picking up your open order (" + S.order.collected
                    + "/" + S.order.amount + " @ $" + Money.fmt(S.order.price) + ").");
            nextCollectAt = 0;                       // collect immediately
            nextCheckAt = System.currentTimeMillis() + RESUME_CHECK_MS;
            go(Phase.WAIT);
            return;
        }
        // No order remembered: look for an existing one before ordering.
        readFull(mc);                                                 // remember the stack size
        // The collect job's result fills OrderBot.lastOrders, which afterAdopt() scans for an
        // order this player already has.
        OrderBot.collectWhere(OrderFlip::collectable, "checking for an order you already have");
        // job() acts only once OrderBot.lastFinishedAt reaches this time, so an older job's result
        // isn't taken for this one.
        jobStartedAt = System.currentTimeMillis();
        status = "checking Your Orders";
        go(Phase.ADOPT);
    }

    /** Per-item state that must start clean on every start. */
    static void resetItemState() {
        // Lot plans, cooldowns, anchors and refresh counts all belong to the previous item;
        // carrying them over would steer splits and relists for the wrong item.
        REFRESHED.clear();
        COLD.clear();
        UP_SINCE.clear();
        ANCHOR.clear();
        SLIDE_LOGGED.clear();
        RECLAIMED.clear();
        LEFTOVER_SINCE.clear();
        want = new HashMap<>();
        sizesNow = new ArrayList<>();
        sizesAt = 0;
        // Assumes 64 until readFull() sees the item in the inventory.
        full = 64;
        lastDeliveryAt = lastCollectAt = deliveredSeen = nextRepriceAt = 0;
        noReorder = cancelOnly = false;
    }

    /** True while the engine is closing its buy order. */
    static boolean isClosing() {
        return phase == Phase.CLOSING;
    }

    /**
     * Auto Flip's entry point: put one item on order flipping without a player command.
     * Returns false when already running, when there is no player, or when a remembered
     * order belongs to another item.
     */
    static boolean startAuto(double budget, String key, String name) {
        // Unlike start(), there is no budget check, no mode claim and no chat message; callers get
        // only a boolean.
        if (running()) return false;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return false;
        load();
        // Same single-order rule as start(): a remembered order for another item refuses the
        // start.
        if (S.order != null && S.key != null && !S.key.equals(key)) return false;
        auto = true;
        resetItemState();
        S.key = key;
        S.name = name;
        S.budget = budget;
        S.since = System.currentTimeMillis();
        S.bought = 0;
        S.spent = 0;
        S.rounds = 0;
        save();
        EventLog.log("flip.start", "item", key, "budget", budget, "auto", true);
        if (S.order != null) {
            nextCollectAt = 0;
            nextCheckAt = System.currentTimeMillis() + RESUME_CHECK_MS;
            go(Phase.WAIT);
            return true;
        }
        readFull(mc);
        OrderBot.collectWhere(OrderFlip::collectable, "checking for an order you already have");
        jobStartedAt = System.currentTimeMillis();
        status = "checking Your Orders";
        go(Phase.ADOPT);
        return true;
    }

    /** Auto Flip's stop: stand down without cancelling the order. */
    static void endSegment(String why) {
        // Turns off without cancelling: S.order stays in the saved store, so a later startAuto()
        // for the same item resumes it.
        if (!running()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null && mc.field_1755 instanceof class_465) Compat.closeContainer(mc.field_1724);
        EventLog.log("flip.stop", "why", why, "close", false, "auto", true);
        phase = Phase.OFF;
        save();
    }

    /** The remembered open order's item key, or null. */
    static String openOrderKey() {
        // Reads from disk only when idle with no item yet, so a running engine's store is never
        // replaced here.
        loadIfIdle();
        return S.order != null ? S.key : null;
    }

    static String openOrderName() {
        return S.order != null ? S.name : null;
    }

    private static void loadIfIdle() {
        if (!running() && S.key == null) load();
    }

    private static void afterAdopt(class_310 mc, long now) {
        OrderBot.OrderView open = null;
        int others = 0;
        // Among the item's open, priced orders this keeps the highest-priced one and only counts
        // the rest; for example orders at 10.5 and 11 adopt 11 and report one more.
        for (OrderBot.OrderView v : OrderBot.lastOrders) {
            // Skips completed, unpriced and fully delivered orders; a requested count of 0 is
            // treated as unknown rather than as full.
            if (!ItemInfoBook.baseOf(v.key()).equals(S.key) || v.completed()
                    || v.each() <= 0 || (v.requested() > 0 && v.delivered() >= v.requested())) continue;
            if (open == null || v.each() > open.each()) { if (open != null) others++; open = v; }
            else others++;
        }
        if (open != null) {
            Rec r = new Rec();
            r.key = S.key;
            r.name = S.name;
            r.price = open.each();
            // amount is at least 1, so collected-against-amount checks still work when the
            // requested count reads as 0.
            r.amount = Math.max(open.requested(), 1);
            r.collected = open.delivered();
            r.placedAt = now;
            S.order = r;
            // Seeds the delivery counter with what was already delivered, so noteDelivered() marks
            // the order complete once the total reaches amount.
            deliveredSeen = open.delivered();
            save();
            EventLog.log("flip.adopted", "item", S.key, "price", open.each(),
                    "requested", open.requested(), "delivered", open.delivered());
            Compat.say("§a" + tag() + ":§r you already have a " + S.name + " order (" + open.delivered()
                    + "/" + open.requested() + " @ $" + Money.fmt(open.each())
                    + ") — working that one, no new order." + (others > 0 ? " §7(" + others + " more open order(s) of it too.)" : ""));
            nextCollectAt = now + Config.INSTANCE.flipCollectSec * 1000L;
            nextCheckAt = now + RESUME_CHECK_MS;
            go(Phase.WAIT);
            return;
        }
        // With no open order, stock already held is sold first; waiting() reads prices and orders
        // again only once held drops to zero.
        int held = CraftTrader.countInv(mc, S.key);
        if (held > 0) {
            // Sell what you already have first; order more once they're gone.
            Compat.say("§a" + tag() + ":§r you hold " + held + " " + S.name + " — selling those first, ordering once they're gone.");
            go(Phase.WAIT);
            return;
        }
        // Nothing open and nothing held: read prices to place a fresh order.
        startRead(false);
    }

    public static void stop(String why, boolean close) {
        class_310 mc = class_310.method_1551();
        // A second stop while closing ends the engine; the order may still be open.
        if (phase == Phase.CLOSING) {
            phase = Phase.OFF;
            Compat.say("§c" + tag() + " OFF§r — stopped while closing; your " + (S.name == null ? "" : S.name + " ")
                    + "buy order may still be open (/smpt order cancelall).");
            save();
            return;
        }
        // Idle with close false does nothing; idle with close true carries on so a remembered
        // order can still be cancelled.
        if (!running() && !close) return;
        if (mc.field_1724 != null && mc.field_1755 instanceof class_465) Compat.closeContainer(mc.field_1724);
        EventLog.log("flip.stop", "why", why, "close", close);
        // Under a running Auto Flip, a non-closing stop hands control back through
        // onEngineStopped() instead of printing the OFF summary.
        if (auto && AutoFlip.running() && !close) {
            // Auto Flip decides what runs next; the order is left open.
            phase = Phase.OFF;
            save();
            AutoFlip.onEngineStopped(S.key, why);
            return;
        }
        // Closing needs something to cancel (the remembered order or Auto Flip's placed list) and
        // a live connection; otherwise it falls through and simply turns off.
        if (close && (S.order != null || auto && AutoFlip.hasPlaced()) && mc.field_1724 != null && mc.method_1562() != null) {
            // Close: cancel the open buy order(s) before letting go.
            phase = Phase.CLOSING;
            phaseAt = System.currentTimeMillis();
            // Starting at step 1 sends the cancel on the next tick and skips the collect step.
            closeStep = 1;
            status = "closing its buy order";
            Compat.say(auto && AutoFlip.running()
                    ? "§eAuto Flip:§r cancelling the " + S.name + " order — " + why
                    : auto
                        ? "§eAuto Flip stopping§r (" + why + ") — cancelling every buy order it placed…"
                        : "§e" + tag() + " stopping§r (" + why + ") — cancelling its " + S.name + " buy order…");
            return;
        }
        phase = Phase.OFF;
        Compat.say("§c" + tag() + " OFF§r (" + why + ") — " + summary()
                + (S.order != null ? " §7Your order is still open (/smpt flip stop cancels it)." : ""));
        save();
    }

    /** Cancels the flip's buy order (or, when Auto Flip is stopping, every order it placed), then ends. */
    private static void closing(class_310 mc, long now) {
        // While the player has their own menu open, phaseAt keeps moving forward, so the 90-second
        // limit counts only time the engine could act.
        if (ConfirmDialog.playerMenu(mc.field_1755)) { phaseAt = now; status = "waiting for you to close your menu, then cancelling"; return; }
        if (now - phaseAt > 90_000) {      // never hang on a cancel that won't confirm
            phase = Phase.OFF;
            if (auto && AutoFlip.running()) {
                save();
                AutoFlip.onEngineStopped(S.key, "couldn't cancel its order in time (" + OrderBot.lastMsg + ")");
                return;
            }
            Compat.say("§c" + tag() + " OFF§r — couldn't finish closing its order in time ("
                    + OrderBot.lastMsg + "). Check /orders: /smpt order cancelall.");
            save();
            return;
        }
        // OrderBot runs one job at a time; the steps below only advance while it is idle.
        if (OrderBot.busy()) { status = OrderBot.status(); return; }
        String key = S.key;
        switch (closeStep) {
            case 0 -> {                    // collect anything delivered first
                OrderBot.collectWhere(OrderFlip::collectable, "collecting before closing the flip order");
                jobStartedAt = now;
                closeStep = 1;
            }
            case 1 -> {                    // cancel the open buy order(s)
                // lastFinishedAt older than jobStartedAt means the job sent in the previous step
                // has not finished yet.
                if (OrderBot.lastFinishedAt < jobStartedAt) return;
                // all: Auto Flip itself is stopping, so every order it placed is cancelled, not
                // just this item's.
                boolean all = auto && !AutoFlip.running();
                OrderBot.cancelWhere(v -> !v.completed()
                        && ((key != null && ItemInfoBook.baseOf(v.key()).equals(key))
                                || (all && AutoFlip.isOurs(v))),
                        all ? "cancelling every order Auto Flip placed" : "cancelling the flip's buy order");
                jobStartedAt = now;
                closeStep = 2;
            }
            default -> {                   // cancel finished → done
                if (OrderBot.lastFinishedAt < jobStartedAt) return;
                boolean ok = OrderBot.lastOk;
                // A confirmed cancel, a manual run or a stopping Auto Flip all drop the remembered
                // order.
                if (ok || !auto || !AutoFlip.running()) S.order = null;  // a failed Auto-Flip cancel keeps the record
                phase = Phase.OFF;
                save();
                if (auto && AutoFlip.running()) {
                    String why = autoCloseWhy != null ? autoCloseWhy : "closed its order";
                    autoCloseWhy = null;
                    if (!ok) Compat.say("§eAuto Flip:§r couldn't confirm cancelling the " + S.name
                            + " order (" + OrderBot.lastMsg + ") — check /orders.");
                    AutoFlip.onEngineStopped(key, why);
                    return;
                }
                // Auto Flip's placed list is cleared only when the cancel was confirmed.
                if (auto && ok) AutoFlip.clearPlaced();
                Compat.say("§c" + tag() + " OFF§r — " + (ok
                        ? (auto ? "every buy order it placed is closed and the rest of the money is back. "
                            : "its buy order is closed and the rest of the money is back. ")
                        : "§ecouldn't confirm the cancel (" + OrderBot.lastMsg + ") — check /orders. §r")
                        + summary() + (ok ? " §7Anything already delivered waits in Your Orders for you to collect." : ""));
            }
        }
    }

    // ----- internals -----

    static boolean same(Rec r, OrderBot.OrderView v) {
        // Matches on base key and on OrderView.is() for this record's price and amount, so a
        // second order of the same item at another price is not matched.
        return ItemInfoBook.baseOf(v.key()).equals(r.key) && v.is(r.price, r.amount);
    }

    static boolean collectable(OrderBot.OrderView v) {
        // Any order of the item with deliveries qualifies, not only the remembered one, so adopted
        // or older orders of it are collected too.
        return S.key != null && ItemInfoBook.baseOf(v.key()).equals(S.key) && v.delivered() > 0;
    }

    /** True when an open screen should hold the engine back; the player inventory doesn't
     *  while an engine runs. */
    public static boolean screenBlocks(class_310 mc) {
        // No screen never blocks; class_433 doesn't block while this engine or PassiveEngine runs;
        // every other screen blocks.
        if (mc.field_1755 == null) return false;
        if (mc.field_1755 instanceof class_433 && (running() || PassiveEngine.running())) return false;
        return true;
    }

    private static String screenName(class_310 mc) {
        return mc.field_1755 == null ? "none"
                : mc.field_1755.getClass().getSimpleName()
                        + (mc.field_1755 instanceof class_465 ? "/" + Capture.currentType : "");
    }

    private static void heartbeat(class_310 mc, long now) {
        // At most one heartbeat line every 15 seconds.
        if (now - lastBeat < 15_000) return;
        lastBeat = now;
        EventLog.log("flip.beat", "phase", phase.name(), "status", status, "screen", screenName(mc),
                "sell", SellEngine.busy() + " " + SellEngine.statusLine(),
                "orderBot", OrderBot.busy() ? OrderBot.status() : "idle",
                "rp", rpStage, "nextRepriceIn", (nextRepriceAt - now) / 1000,
                "gate", Compat.actionsPending(), "want", want.toString());
    }

    /**
     * Sends the engine back to WAIT when a working phase has made no progress for 25 seconds.
     * Returns true when it did.
     */
    private static boolean watchdog(class_310 mc, long now) {
        // These phases wait by design.
        if (phase == Phase.WAIT || phase == Phase.REPRICE || phase == Phase.CLOSING) return false;
        // A job still in flight is not a stall.
        if (OrderBot.busy()) return false;
        // A job that just finished is left for job() to consume.
        boolean finished = (phase == Phase.ADOPT || phase == Phase.PLACE
                || phase == Phase.CANCEL || phase == Phase.COLLECT)
                && OrderBot.lastFinishedAt >= jobStartedAt;
        // A fresh result gets 5 seconds for job() to consume it before the stall check counts.
        if (finished && now - OrderBot.lastFinishedAt < 5_000) return false;
        // The player's own menu counts as progress, so the engine is never reset out from under
        // it.
        if (ConfirmDialog.playerMenu(mc.field_1755)) { phaseAt = now; return false; }
        // A stall is 25 seconds in a working phase since the last go() or player-menu reset.
        if (now - phaseAt < 25_000) return false;
        EventLog.log("flip.stuck", "phase", phase.name(), "status", status,
                "readStep", readStep, "screen", screenName(mc),
                "sellBusy", SellEngine.busy(), "sell", SellEngine.statusLine(),
                "orderBotLastMsg", OrderBot.lastMsg,
                "cmdReadyIn", PassiveEngine.commandReadyAt(Config.INSTANCE) - now);
        if (mc.field_1755 instanceof class_465 && mc.field_1724 != null)
            Compat.closeContainer(mc.field_1724);
        // Back to WAIT with the next price check a full flipCheckMin away, so the stuck step isn't
        // retried at once.
        nextCheckAt = now + Config.INSTANCE.flipCheckMin * 60_000L;
        go(Phase.WAIT);
        return true;
    }

    /** Observable state for debugging. */
    public static JsonObject stateJson() {
        // Times are in seconds relative to now; a negative "In" value means that time has already
        // passed.
        JsonObject o = new JsonObject();
        long now = System.currentTimeMillis();
        class_310 mc = class_310.method_1551();
        o.addProperty("phase", phase.name());
        o.addProperty("phaseForSec", (now - phaseAt) / 1000);
        o.addProperty("status", status);
        o.addProperty("item", S.key);
        o.addProperty("wantsListing", wantsListing());
        o.addProperty("usingMenus", usingMenus());
        o.addProperty("screen", screenName(mc));
        o.addProperty("readStep", readStep);
        o.addProperty("rpStage", rpStage);
        o.addProperty("nextRepriceInSec", (nextRepriceAt - now) / 1000);
        o.addProperty("nextCollectInSec", (nextCollectAt - now) / 1000);
        o.addProperty("nextCheckInSec", (nextCheckAt - now) / 1000);
        o.addProperty("orderBot", OrderBot.busy() ? OrderBot.status() : "idle (last: " + OrderBot.lastMsg + ")");
        o.addProperty("sellEngine", SellEngine.busy() + " " + SellEngine.statusLine());
        o.addProperty("gatePending", Compat.actionsPending());
        o.addProperty("invSettledInMs", invSettled - now);
        o.addProperty("full", full);
        o.addProperty("want", want.toString());
        o.addProperty("sizes", sizesNow.toString());
        if (S.order != null) o.addProperty("order", S.order.collected + "/" + S.order.amount + " @ "
                + S.order.price + (S.order.complete ? " complete" : ""));
        if (mc.field_1724 != null) o.addProperty("held", CraftTrader.countInv(mc, S.key == null ? "" : S.key));
        return o;
    }

    /**
     * Every phase change resets phaseAt, which the watchdog, closing() and repricing() measure
     * their limits from.
     */
    private static void go(Phase p) {
        phase = p;
        phaseAt = System.currentTimeMillis();
    }

    public static void tick(class_310 mc) {
        if (phase == Phase.OFF) return;
        long now = System.currentTimeMillis();
        // With no player or connection no cancel can be sent, so the stop never tries to close the
        // order.
        if (mc.field_1724 == null || mc.method_1562() == null) { stop("disconnected", false); return; }
        heartbeat(mc, now);
        // After a watchdog reset the tick ends, and the new WAIT phase runs from the next tick.
        if (watchdog(mc, now)) return;
        try {
            switch (phase) {
                case ADOPT, PLACE, COLLECT, CANCEL -> job(mc, now);
                case READ -> read(mc, now);
                case WAIT -> waiting(mc, now);
                case REPRICE -> repricing(mc, now);
                case CLOSING -> closing(mc, now);
                default -> { }
            }
        } catch (Exception e) {
            // Any exception is logged and stops the engine without cancelling the order.
            EventLog.error("flip.tick", e.toString());
            stop("error: " + e, false);
        }
    }

    // ----- reading prices (/orders, /ah) -----

    private static void startRead(boolean forReprice) {
        reprice = forReprice;
        readStep = 0;
        readFilterClicks = 0;
        readRetried = false;
        // topCompetitor() uses this to tell bids seen during this read from older ones.
        readStartedAt = System.currentTimeMillis();
        // Zero lets step 0 send its command on the first tick without waiting on a previous send.
        termSentAt = 0;
        status = "reading prices";
        go(Phase.READ);
    }

    /** Reads the buy-order book (/orders) then the AH listings (/ah), then plans. */
    private static void read(class_310 mc, long now) {
        // Waits while OrderBot or the sell engine holds the menus.
        if (OrderBot.busy() || SellEngine.busy()) return;
        Config c = Config.INSTANCE;
        // A player menu postpones the answer timeout by moving termSentAt forward.
        if (ConfirmDialog.playerMenu(mc.field_1755)) { termSentAt = now; return; }
        // Even steps send a command; odd steps wait for and read its page.
        if (readStep == 0 || readStep == 2) {
            // Any screen other than class_465 that blocks holds the send back.
            if (screenBlocks(mc) && !(mc.field_1755 instanceof class_465)) return;
            if (now < PassiveEngine.commandReadyAt(c)) return;
            // The item name is appended so the server shows just this item.
            Compat.sendCommand((readStep == 0 ? c.ordersCommand : c.ahCommand) + " " + S.name);
            termSentAt = now;
            readStep++;
            return;
        }
        // A local flag that shadows the static want map: whether the captured screen type matches
        // the command just sent.
        boolean want = readStep == 1 ? Capture.currentType == Rules.ScreenType.ORDERS
                : Capture.currentType == Rules.ScreenType.AUCTION;
        // A page counts as read only with a scan newer than the command and at least one content
        // slot holding the item.
        boolean read = mc.field_1755 instanceof class_465<?> cs
                && want && Capture.lastScanAt() >= termSentAt && pageShows(cs);
        if (read) {
            // Lets the page settle for passivePageSettleMs, at least 60 ms, after its last scan.
            if (now - Capture.lastScanAt() < Math.max(60, c.passivePageSettleMs)) return;
            // Set the AH filter before reading it; bounded so a refused filter can't stall the read.
            if (readStep == 3 && !Capture.currentFilter.contains(c.passiveResearchFilter.toLowerCase())
                    && !Capture.currentFilter.equals("unknown") && readFilterClicks < 6) {
                class_465<?> fcs = (class_465<?>) mc.field_1755;
                // Each click changes the filter once; the next scan after termSentAt is checked
                // again.
                Compat.clickSlot(fcs.method_17577().field_7763, c.filterSlot);
                readFilterClicks++;
                termSentAt = now;
                return;
            }
        }
        // With no page yet, waits up to 3.5 seconds after the command.
        if (!read && now - termSentAt < 3500) return;
        if (!read) EventLog.log("flip.readMissing", "what", readStep == 1 ? "orders" : "ah");
        termSentAt = now;
        // The first miss is retried once before anything else happens.
        if (!read && !readRetried) {                 // one retry before giving up
            readRetried = true;
            // Stepping back one makes the next tick resend the same command.
            readStep--;
            Compat.unstickServerMenu("price read unanswered");
            return;
        }
        // Still nothing: ask for a reconnect.
        if (!read && Reconnect.request("the server stopped answering /"
                + (readStep == 1 ? c.ordersCommand : c.ahCommand))) return;
        // Step 1 done: the next tick sends /ah.
        if (readStep == 1) { readStep = 2; return; }   // /orders read; now /ah
        // Closes the AH page before planning, so WAIT does not start with it open.
        if (mc.field_1755 instanceof class_465) Compat.closeContainer(mc.field_1724);
        // plan() works from the prices PriceBook captured during the read, not from this screen.
        plan(now);
    }

    private static boolean pageShows(class_465<?> cs) {
        // Compares exact ids, not base keys, so only the item itself counts as shown.
        for (class_1735 s : Capture.contentSlots(cs.method_17577())) {
            class_1799 st = s.method_7677();
            if (!st.method_7960() && ItemInfo.id(st).equals(S.key)) return true;
        }
        return false;
    }

    /**
     * The price of the real top buy order other than ours, or -1. Bids seen in this read come
     * first; failing that, bids seen in the last 15 minutes count when at least three of them
     * agree within 10%.
     */
    static double topCompetitor(long now) {
        List<PriceBook.Bid> fresh = new ArrayList<>();
        List<PriceBook.Bid> older = new ArrayList<>();
        for (PriceBook.Bid b : PriceBook.INSTANCE.bidsFor(S.key, now)) {
            if (S.order != null && CraftTrader.near(b.lo, S.order.price)) continue;   // our own order
            // Bids last seen more than a second before this read began count as older, and those
            // older than 15 minutes are dropped.
            if (readStartedAt > 0 && b.lastSeen < readStartedAt - 1000) {
                if (now - b.lastSeen < 900_000) older.add(b);
                continue;
            }
            fresh.add(b);
        }
        // Fresh bids always win when any survive realTop().
        double top = realTop(fresh);
        if (top > 0) return top;
        // Older bids need at least three of them within 10% of their real top; for example with t
        // = 100, bids at 100, 95 and 108 all agree, while 100, 60 and 130 give one.
        if (older.size() >= 3) {
            double t = realTop(older);
            int agree = 0;
            for (PriceBook.Bid b : older) if (b.lo >= t * 0.9 && b.lo <= t * 1.1) agree++;
            if (t > 0 && agree >= 3) {
                EventLog.log("flip.olderBids", "top", t, "agree", agree);
                return t;
            }
        }
        return -1;
    }

    /** Logged once per item and price, so a quiet book doesn't repeat the event. */
    private static final Set<String> THIN_LOGGED = ConcurrentHashMap.newKeySet();
    /**
     * Delay before the first price check after resuming a remembered order.
     */
    private static final long RESUME_CHECK_MS = 5000L;
    /**
     * Consecutive OrderBot results that ended stuck or unanswered; job() stops the engine at four.
     */
    private static int silentFails;
    /**
     * Ten minutes without deliveries before Auto Flip abandons an order.
     */
    private static final long STALL_MS = 600000L;
    /**
     * The order plan() has decided on; placeNow() sends it, either straight away or after a
     * confirmed cancel when moving up.
     */
    private static double pendingPrice;
    private static int pendingAmount;
    /**
     * Start time of the job each phase waits for; results finished before it are ignored.
     */
    private static long jobStartedAt;

    private static double realTop(List<PriceBook.Bid> bids) {
        double[] r = realTopOf(bids);
        // Logs once per item, skipped book head and real top, and only when thin orders were
        // actually skipped.
        if (r[1] > 0 && THIN_LOGGED.add(S.key + "@" + r[4] + ">" + r[0]))
            EventLog.log("flip.thinOrders", "skipped", (int) r[1], "topSkipped", r[4],
                    "theirQty", (long) r[2], "bookQty", (long) r[3], "realTop", r[0]);
        return r[0];
    }

    /**
     * The price to beat, skipping thin orders above the real market. Returns
     * {price, orders skipped, quantity skipped above it, total quantity, book head}.
     */
    static double[] realTopOf(List<PriceBook.Bid> in) {
        // An empty book gives -1 for both the price and the book head.
        if (in.isEmpty()) return new double[]{-1, 0, 0, 0, -1};
        List<PriceBook.Bid> bids = new ArrayList<>(in);
        // Sorted highest price first.
        bids.sort((x, y) -> Double.compare(y.lo, x.lo));
        long all = 0;
        for (PriceBook.Bid b : bids) if (b.remaining() > 0) all += b.remaining();
        // No bid has remaining quantity: the highest price stands with nothing skipped.
        if (all <= 0) return new double[]{bids.get(0).lo, 0, 0, 0, bids.get(0).lo};
        // Reference price: where a tenth of the book's quantity (1 to 64) is reached.
        long thr = Math.max(1, Math.min(64, all / 10));
        // The tenth-of-book threshold runs from 1 to 64 items; for example 300 items gives 30 and
        // 2000 items is capped at 64.
        long cum = 0;
        double ref = bids.get(bids.size() - 1).lo;
        for (PriceBook.Bid b : bids) { cum += Math.max(0, b.remaining()); if (cum >= thr) { ref = b.lo; break; } }
        // The reference is the price where the cumulative quantity, highest first, reaches that
        // threshold.
        double cutoff = ref * 0.01;   // drop orders under 1% of the reference price
        bids.removeIf(b -> b.lo < cutoff);
        long total = 0;
        for (PriceBook.Bid b : bids) if (b.remaining() > 0) total += b.remaining();
        if (total <= 0) return new double[]{bids.get(0).lo, 0, 0, 0, bids.get(0).lo};
        // need: the share of the book (flipRivalShare) that must sit at or above a candidate
        // price, capped at ten full stacks; for example 1000 items at share 0.05 need 50.
        double need = Math.min(total * Math.max(0, Config.INSTANCE.flipRivalShare), 10.0 * 64);
        // Quantity-weighted median price of the book.
        double median = bids.get(0).lo;
        long acc = 0;
        for (PriceBook.Bid b : bids) {
            acc += Math.max(0, b.remaining());
            // For example quantities 10, 30 and 60 (total 100) put the median at the third bid,
            // because 10 + 30 is under half.
            if (acc * 2 >= total) { median = b.lo; break; }
        }
        long above = 0;                       // quantity down to and including the candidate
        for (int i = 0; i < bids.size(); i++) {
            PriceBook.Bid b = bids.get(i);
            above += Math.max(0, b.remaining());
            // A small book's order far above the median is an outlier, not the price.
            boolean priceOutlier = total < 256 && b.lo > median * (1 + Config.INSTANCE.flipOutlierPct) && above * 2 < total;
            // Walks down until the cumulative quantity reaches need, passing over outliers.
            if (above < need || priceOutlier) continue;
            double top = b.lo;
            int j = i - 1;                    // climb to orders within 5% above it
            while (j >= 0 && bids.get(j).lo <= b.lo * 1.05) top = bids.get(j--).lo;
            // Returns the number of bids above the returned group as skipped, the quantity above
            // the candidate, the book total and the book head.
            return new double[]{top, j + 1, above - Math.max(0, b.remaining()), total, bids.get(0).lo};
        }
        // No candidate met need: the lowest bid is used and every other bid counts as skipped.
        return new double[]{bids.get(bids.size() - 1).lo, bids.size() - 1, 0, total, bids.get(0).lo};
    }

    // ----- planning -----

    /** What a 64-stack sells for: the second-cheapest fresh listing, or -1. */
    static double stackPrice(long now) {
        return stackPrice(S.key, now);
    }

    /** The same for any item (Auto Flip's picking). */
    static double stackPrice(String key, long now) {
        // Only totals for 64 items seen in the last 20 minutes count.
        List<Money.Range> t = PriceBook.INSTANCE.freshTotals(key, 64, now, 1_200_000L, "", null);
        if (t.isEmpty()) return -1;
        List<Double> m = new ArrayList<>();
        for (Money.Range r : t) m.add(r.lo());
        m.sort(Double::compare);
        // The second-cheapest guards against one underpriced listing; with a single listing, that
        // one is used.
        return m.get(Math.min(1, m.size() - 1));
    }

    private static void plan(long now) {
        Config c = Config.INSTANCE;
        double top = topCompetitor(now);
        double stack = stackPrice(now);
        // During a reprice check, no visible rival means our order is on top.
        if (top <= 0 && reprice) { status = "on top"; go(Phase.WAIT); return; }
        // A buy block from Safety stops only a fresh order; a reprice check still goes on.
        if (!reprice && Safety.buyBlock() != null) { stop(Safety.buyBlock(), false); return; }
        if (top <= 0) {
            stop("couldn't read the current buy orders for " + S.name + " (none seen just now) — try again", false);
            return;
        }
        // Outbids by flipOutbid, at least 0.01, rounded to cents; for example top 12.34 with
        // outbid 0.01 gives 12.35.
        double price = Math.round((top + Math.max(0.01, c.flipOutbid)) * 100) / 100.0;
        // cost and margin are for 64 items, whatever the item's own stack size.
        double cost = price * 64;
        double net = stack * (1 - Math.max(0.0, c.ahTaxPct));
        // For example a stack price of 900 at 1% tax nets 891; 64 items at 12.35 cost 790.4, a
        // margin of about 12.7%; with no x64 listings margin is -1.
        double margin = stack > 0 ? (net - cost) / cost : -1;
        String nums = "top order $" + Money.fmt(top) + " -> ours $" + Money.fmt(price) + " ($" + Money.fmt(cost)
                + " a stack); 64-stacks sell ~$" + (stack > 0 ? Money.fmt(stack) : "?") + " ("
                + (margin > -1 ? Math.round(margin * 100) + "%" : "no x64 listings seen") + ")";
        if (c.flipBestSizes) {
            // A smaller lot may pay more per item than a full stack.
            PriceBook pb = PriceBook.INSTANCE;
            int bestLot = -1;
            double bestUnit = -1;
            // Lots smaller than a full stack are tried here, and the item's own full stack when
            // that is under 64. A 64-stack was already priced above.
            for (int lot = 1; lot <= (full < 64 ? full : full - 1); lot++) {
                if (!hasMarket(pb, lot, now)) continue;
                double t = expectedTotal(pb, lot, now);
                if (t > 0 && t / lot > bestUnit) { bestUnit = t / lot; bestLot = lot; }
            }
            // sizeMargin is per item: the best unit price after tax against the order price; it
            // replaces margin only when higher.
            double sizeMargin = bestUnit > 0 ? (bestUnit * (1 - Math.max(0.0, c.ahTaxPct)) - price) / price : -1;
            if (bestLot > 0 && sizeMargin > margin) {
                margin = sizeMargin;
                nums = nums + "; x" + bestLot + " sells ~$" + Money.fmt(bestUnit * bestLot) + " ($"
                        + Money.fmt(bestUnit) + " each, " + Math.round(sizeMargin * 100) + "% over the order price)";
            }
        }
        EventLog.log("flip.plan", "item", S.key, "nums", nums);
        if (reprice) {
            // Acts only when our order is still open and no longer clearly on top, meaning the top
            // rival is at or above our price minus 0.5.
            if (S.order != null && !S.order.complete && !(top < S.order.price - 0.5)) {
                // Outbid. Collect pending deliveries first.
                if (S.order.collected < S.order.amount && lastDeliveryAt > lastCollectAt && now - lastCollectAt > 5000) {
                    nextCollectAt = now;
                    nextCheckAt = now + 15_000;
                    go(Phase.WAIT);
                    return;
                }
                // Following must still clear flipMinMargin; otherwise a manual run keeps the old
                // order while Auto Flip cancels it and moves on.
                if (margin < c.flipMinMargin) {
                    if (auto && AutoFlip.running()) {
                        Rec old = S.order;
                        Compat.say("§eAuto Flip:§r outbid on " + S.name + " and following doesn't pay ("
                                + nums + ") — cancelling the order, selling what's left, then moving on.");
                        AutoFlip.moveOnSoon(S.key, "outbid, following doesn't pay");
                        cancelOnly = true;
                        OrderBot.cancelWhere(v -> same(old, v), "cancelling the flip order (moving on)");
                        jobStartedAt = now;
                        go(Phase.CANCEL);
                        return;
                    }
                    Compat.say("§e" + tag() + ":§r outbid (" + nums
                            + ") — not following, the margin's gone. Your order stays.");
                    go(Phase.WAIT);
                    return;
                }
                Rec old = S.order;
                // Whole stacks the budget buys at the new price.
                int byBudget = orderSize(S.budget, price);
                if (byBudget <= 0) {
                    String why = "a budget of $" + Money.fmt(S.budget) + " doesn't buy a stack at $" + Money.fmt(price);
                    if (auto && AutoFlip.running()) {
                        Compat.say("§eAuto Flip:§r outbid on " + S.name + " and " + why
                                + " — cancelling the order, then moving on.");
                        AutoFlip.moveOnSoon(S.key, "outbid, budget too small to follow");
                        cancelOnly = true;
                        OrderBot.cancelWhere(v -> same(old, v), "cancelling the flip order (moving on)");
                        jobStartedAt = now;
                        go(Phase.CANCEL);
                        return;
                    }
                    Compat.say("§e" + tag() + ":§r outbid (" + nums + ") — not following, " + why
                            + ". Your order stays.");
                    go(Phase.WAIT);
                    return;
                }
                Compat.say("§a" + tag() + ":§r outbid — moving the order on top: " + nums);
                pendingPrice = price;
                // Moves only what's left of the old order, capped by the budget and by the larger
                // of one stack or what fits; for example amount 640, collected 200, budget for
                // 512, full 64 and room for 320 gives 320.
                pendingAmount = Math.max(1, Math.min(Math.min(old.amount - old.collected, byBudget),
                        Math.max(Math.max(1, full), fitsInInventory())));
                // The new order is placed by job() only after the CANCEL result confirms the old
                // one is gone.
                OrderBot.cancelWhere(v -> same(old, v), "moving the flip order up");
                jobStartedAt = now;
                go(Phase.CANCEL);
                return;
            }
            // Still on top: nothing to change.
            status = "on top";
            go(Phase.WAIT);
            return;
        }
        // A fresh order below the minimum margin stops the engine rather than waiting.
        if (margin < c.flipMinMargin) {
            stop("doesn't pay right now: " + nums + " (needs " + Math.round(c.flipMinMargin * 100) + "%)", false);
            return;
        }
        int amount = orderSize(S.budget, price);
        int fits = fitsInInventory();
        if (fits <= 0) {
            // fitsInInventory() already keeps flipKeepFree plus two slots empty, so at least one
            // more is needed for any stack.
            stop("not enough free inventory space to collect an order (needs " + (c.flipKeepFree + 3) + "+ empty slots)", false);
            return;
        }
        // capped records that the inventory, not the budget, set the size, only for the chat line
        // below.
        boolean capped = amount > fits;
        amount = Math.min(amount, fits);
        if (amount <= 0) {
            stop("a budget of $" + Money.fmt(S.budget) + " doesn't buy a full stack at $" + Money.fmt(price)
                    + " each ($" + Money.fmt(price * Math.max(1, full)) + " a stack) — raise it", false);
            return;
        }
        // At least 1, even when amount is under one stack.
        S.stacks = Math.max(1, amount / Math.max(1, full));
        Compat.say("§a" + tag() + ":§r " + nums + " — ordering " + amount + " ($"
                + Money.fmt(amount * price) + " of your $" + Money.fmt(S.budget) + " budget"
                + (capped ? "; capped to what fits in your inventory, it reorders as it sells" : "") + ").");
        pendingPrice = price;
        pendingAmount = amount;
        // The order goes out at once; job() records it when the PLACE result comes back.
        placeNow(now);
    }

    /** Items that fit in free slots, keeping the configured slots free plus two. */
    static int fitsInInventory() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return 0;
        // For example 20 free slots with flipKeepFree 6 leaves 12 slots; at a stack size of 16
        // that is 192 items.
        int stacks = CraftTrader.freeSlots(mc) - Math.max(0, Config.INSTANCE.flipKeepFree) - 2;
        return Math.max(0, stacks) * Math.max(1, full);
    }

    /** Whole stacks the budget buys at this price (capped by config unless automatic). */
    static int orderSize(double budget, double price) {
        if (budget <= 0 || price <= 0) return 0;
        int stack = Math.max(1, full);
        // For example a budget of 1000 at 12.35 buys 80 items; rounding down to whole 64-stacks
        // leaves 64.
        long items = (long) Math.floor(budget / price);
        // Manual runs are capped at flipMaxOrderAmount, but never below one stack; Auto Flip has
        // no cap.
        if (!auto) items = Math.min(items, Math.max(stack, Config.INSTANCE.flipMaxOrderAmount));
        items -= items % stack;
        return (int) Math.max(0, items);
    }

    private static void placeNow(long now) {
        double total = pendingAmount * pendingPrice;
        // Chat deliveries from here until the order is recorded accumulate in earlyDeliveredQty.
        earlyDeliveredQty = 0;
        // The last value passed is the order total plus 0.1% and $1; for example 64 at 12.35 gives
        // 792.19.
        OrderBot.place(new OrderBot.Spec(S.name, Map.of(), pendingAmount, pendingPrice, total * 1.001 + 1.0));
        jobStartedAt = now;
        go(Phase.PLACE);
    }

    // ----- placing / adopting / collecting (OrderBot) -----

    private static void job(class_310 mc, long now) {
        // Waits for the job begun at jobStartedAt; status mirrors OrderBot meanwhile.
        if (OrderBot.busy() || OrderBot.lastFinishedAt < jobStartedAt) { status = OrderBot.status(); return; }
        Config c = Config.INSTANCE;
        // silent: a failure whose message starts with "stuck at" or "no answer".
        boolean silent = !OrderBot.lastOk && OrderBot.lastMsg != null
                && (OrderBot.lastMsg.startsWith("stuck at") || OrderBot.lastMsg.startsWith("no answer"));
        // Any other result resets the count, so only failures in a row add up.
        silentFails = silent ? silentFails + 1 : 0;
        // An accepted reconnect request parks the engine in WAIT; four silent failures in a row
        // stop it.
        if (silent && Reconnect.request("the orders menu stopped answering")) { go(Phase.WAIT); return; }
        if (silent && silentFails >= 4) {
            silentFails = 0;
            stop("the orders menu has stopped answering and rejoining didn't fix it — rejoin and start it again", false);
            return;
        }
        switch (phase) {
            case ADOPT -> afterAdopt(mc, now);
            case PLACE -> {
                // A placement counts when the ok message starts with "order placed", or when
                // OrderBot confirmed the placement by other means.
                if (!(OrderBot.lastOk && OrderBot.lastMsg.startsWith("order placed") || OrderBot.lastPlacedConfirmed)) {
                    stop("couldn't place the order (" + OrderBot.lastMsg + ")", false);
                    return;
                }
                Rec r = new Rec();
                r.key = S.key;
                r.name = S.name;
                r.price = pendingPrice;
                r.amount = pendingAmount;
                r.placedAt = now;
                S.order = r;
                // Each placed order is one round toward flipMaxRounds.
                S.rounds++;
                // Delivery counting restarts for the new order; deliveries seen during placement
                // are added just below.
                deliveredSeen = 0;
                save();
                EventLog.log("flip.ordered", "item", S.key, "amount", pendingAmount, "price", pendingPrice);
                if (auto) AutoFlip.notePlaced(S.key, pendingPrice, pendingAmount);
                nextCollectAt = now + c.flipCollectSec * 1000L;
                nextCheckAt = now + c.flipCheckMin * 60_000L;
                // Deliveries announced while the order was being placed.
                if (earlyDeliveredQty > 0 && now - earlyDeliveredAt < 30_000) noteDelivered(earlyDeliveredQty, now);
                earlyDeliveredQty = 0;
                // The order list fetched during placement may already show ours filled; collection
                // then comes in 1.5 seconds.
                for (OrderBot.OrderView v : OrderBot.lastOrders) {
                    if (same(S.order, v) && (v.completed() || v.requested() > 0 && v.delivered() >= v.requested())
                            && !S.order.complete) {
                        S.order.complete = true;
                        save();
                        nextCollectAt = now + 1500;
                    }
                }
                go(Phase.WAIT);
            }
            case COLLECT -> {
                // Next collection after flipCollectSec, unless chat or deliveries pull it in
                // sooner.
                nextCollectAt = now + c.flipCollectSec * 1000L;
                if (S.order != null) {
                    for (OrderBot.OrderView v : OrderBot.lastOrders)
                        if (same(S.order, v) && v.completed()) S.order.complete = true;
                }
                // Done once collected reaches amount, or once complete with at least 95%
                // collected; for example 608 of 640.
                if (S.order != null && (S.order.collected >= S.order.amount
                        || S.order.complete && S.order.collected >= S.order.amount * 0.95)) {
                    EventLog.log("flip.orderDone", "item", S.key, "amount", S.order.amount);
                    // Clearing the order lets waiting() start a new round once the stock is sold.
                    S.order = null;
                    save();
                }
                go(Phase.WAIT);
            }
            case CANCEL -> {
                if (cancelOnly) {
                    cancelOnly = false;
                    // Success needs a message with "cancelled" followed by a digit from 1 to 9, so
                    // "cancelled 0" is not taken as a cancel.
                    if (OrderBot.lastOk && OrderBot.lastMsg.matches("(?s).*cancelled [1-9].*")) {
                        S.order = null;
                        save();
                    } else {
                        Compat.say("§eAuto Flip:§r couldn't confirm cancelling the " + S.name + " order ("
                                + OrderBot.lastMsg + ") — it'll try again.");
                    }
                    go(Phase.WAIT);
                    return;
                }
                // Moving up: only a confirmed cancel places the new order at pendingPrice and
                // pendingAmount.
                if (OrderBot.lastOk && OrderBot.lastMsg.matches("(?s).*cancelled [1-9].*")) {
                    S.order = null;
                    save();
                    placeNow(now);
                    return;
                }
                Compat.say("§e" + tag() + ":§r couldn't cancel the old order to move up ("
                        + OrderBot.lastMsg + ") — keeping it, not placing another.");
                go(Phase.WAIT);
            }
            // Any other phase reaching job() falls back to WAIT.
            default -> go(Phase.WAIT);
        }
    }

    /** Does a displayed (rounded) per-item price match this order's exact price? */
    static boolean priceShown(double shown, double exact) {
        // The rounding step grows with the shown price, and exact matches within [shown - 0.5,
        // shown + step); for example shown 12000 has step 100, so 12050 matches and 12100 does
        // not.
        double step = shown < 1e3 ? 1 : shown < 1e5 ? 100 : shown < 1e6 ? 1_000
                    : shown < 1e8 ? 100_000 : 1_000_000;
        return exact >= shown - 0.5 && exact < shown + step;
    }

    public static void onCollected(String key, int qty, double each) {
        if (!running() || key == null || qty <= 0 || S.key == null) return;
        if (!ItemInfoBook.baseOf(key).equals(S.key)) return;
        // collected grows only when the shown price matches our order, capped at amount; bought
        // and spent count every collection of the item.
        if (S.order != null && priceShown(each, S.order.price)) S.order.collected = Math.min(S.order.amount, S.order.collected + qty);
        S.bought += qty;
        S.spent += qty * each;
        EventLog.log("flip.fill", "got", qty, "each", each, "order",
                S.order == null ? "-" : S.order.collected + "/" + S.order.amount);
        save();
    }

    /**
     * Group 1 is the quantity, possibly with separators and a K, M or B suffix; group 2 is the
     * optional item name.
     */
    private static final Pattern DELIVERED =
            Pattern.compile("(?i)^\\S+ delivered you ([0-9][0-9.,]*[KMB]?)(?: (.+))?$");
    /**
     * Deliveries seen while PLACE is still waiting, and when the last one came; job() adds them if
     * they are under 30 seconds old.
     */
    private static long earlyDeliveredQty, earlyDeliveredAt;
    /**
     * Group 1 is the item name, compared after ItemInfoBook.normalize().
     */
    private static final Pattern COMPLETE = Pattern.compile("(?i)^Your (.+) order is complete!?$");
    private static long deliveredSeen;   // qty seen delivered since this order was placed
    private static long lastDeliveryAt;  // when a delivery was last seen
    private static long lastCollectAt;   // when we last collected
    private static long nextRepriceAt;   // next re-check of our listings
    private static int rpStage;          // REPRICE sub-steps (see repricing())
    /**
     * Time of the last REPRICE action; each stage waits for scans newer than it.
     */
    private static long rpAt;

    /** Delivery and completion messages for the flip's item. */
    public static void onChat(String text) {
        if (!running() || S.name == null) return;
        // Strips § formatting codes before matching.
        String t = text.replaceAll("§.", "").trim();
        long now = System.currentTimeMillis();
        // A local name that shadows the static want map.
        String want = ItemInfoBook.normalize(S.name);
        // With no order recorded yet, only deliveries during PLACE are kept, to be added once
        // job() records the order.
        if (S.order == null) {
            Matcher e = DELIVERED.matcher(t);
            // Deliveries while the order is still being placed are counted once it is.
            if (phase == Phase.PLACE && e.find()
                    && (e.group(2) == null || ItemInfoBook.normalize(e.group(2)).equals(want))) {
                earlyDeliveredQty += Math.max(0, OrderBot.count(e.group(1)));
                earlyDeliveredAt = now;
            }
            return;
        }
        Matcher m = COMPLETE.matcher(t);
        // Completion sets complete and pulls collection in to 1.5 seconds at most.
        if (m.find() && ItemInfoBook.normalize(m.group(1)).equals(want)) {
            S.order.complete = true;
            save();
            nextCollectAt = Math.min(nextCollectAt, now + 1500);
            EventLog.log("flip.complete", "item", S.key);
            return;
        }
        m = DELIVERED.matcher(t);
        // A delivery line without an item name is taken as ours.
        if (m.find() && (m.group(2) == null || ItemInfoBook.normalize(m.group(2)).equals(want)))
            noteDelivered(Math.max(0, OrderBot.count(m.group(1))), now);
    }

    private static void noteDelivered(long qty, long now) {
        lastDeliveryAt = now;
        deliveredSeen += qty;
        // deliveredSeen counts from placement, or from the delivered count at adoption.
        if (S.order != null && !S.order.complete && deliveredSeen >= S.order.amount) {
            // Filled: collect soon.
            S.order.complete = true;
            save();
            nextCollectAt = Math.min(nextCollectAt, now + 1500);
            EventLog.log("flip.complete", "item", S.key, "from", "deliveries");
            return;
        }
        // Collects soon, but no sooner than 0.8 s from now and 4 s after the last collect; for
        // example a collect 1 s ago puts the next one 3 s away.
        nextCollectAt = Math.min(nextCollectAt, Math.max(now + 800, lastCollectAt + 4_000));
        // Deliveries postpone the no-delivery re-check.
        nextCheckAt = now + Config.INSTANCE.flipCheckMin * 60_000L;
    }

    private static void waiting(class_310 mc, long now) {
        Config c = Config.INSTANCE;
        // OrderBot holds the menus; everything below waits for it.
        if (OrderBot.busy()) return;
        // Close an order or AH menu left open, unless the sell engine is using it.
        if (!SellEngine.busy() && mc.field_1755 instanceof class_465 && now - phaseAt > 1_200
                && now >= strayCloseAt
                && (Capture.currentType == Rules.ScreenType.ORDERS
                    || Capture.currentType == Rules.ScreenType.YOUR_ORDERS
                    || Capture.currentType == Rules.ScreenType.AUCTION
                    || Capture.currentType == Rules.ScreenType.YOUR_ITEMS)) {
            // Only orders and AH screens are closed, and only after 1.2 s in WAIT with 1.5 s
            // between closes, so menus this engine just left get a moment to close by themselves.
            Compat.closeContainer(mc.field_1724);
            strayCloseAt = now + 1500;
            return;
        }
        // Selling is left alone; WAIT does nothing else until it finishes.
        if (SellEngine.busy()) { status = "selling: " + SellEngine.statusLine(); return; }
        // Refreshes the stack size each pass, since the item may only now be in the inventory.
        readFull(mc);
        if (mergePartials(mc, now)) return;          // partial stacks consolidate first
        // Splitting comes after merging, and either one ends this tick.
        if (splitForBestSize(mc, now)) return;
        int held = CraftTrader.countInv(mc, S.key);

        // No delivery since the last collect: wait up to 5 minutes before collecting again.
        if (S.order != null && now >= nextCollectAt && !S.order.complete
                && lastDeliveryAt <= lastCollectAt && now - lastCollectAt < 300_000) nextCollectAt = lastCollectAt + 300_000;
        // Collection needs at least four free slots, or orderCollectMinFree if larger; otherwise
        // it retries in 15 seconds.
        if (S.order != null && now >= nextCollectAt) {
            // Collect only with room in the inventory.
            if (CraftTrader.freeSlots(mc) < Math.max(4, c.orderCollectMinFree)) {
                status = "waiting for stacks to sell (inventory nearly full)";
                nextCollectAt = now + 15_000;
                return;
            }
            // Collects every delivered order of the item, as collectable() allows.
            OrderBot.collectWhere(OrderFlip::collectable, "collecting the flip order");
            lastCollectAt = now;
            jobStartedAt = now;
            go(Phase.COLLECT);
            return;
        }

        // A sale brings the next listing re-check forward.
        long sale = lastAnySale();
        // The sooner time is kept: 3 s after the sale, but no sooner than flipRecheckMinSec after
        // the last pass ended.
        if (sale > lastRepriceEnd)
            nextRepriceAt = Math.min(nextRepriceAt, Math.max(sale + 3_000, lastRepriceEnd
                    + c.flipRecheckMinSec * 1000L));
        // Only with listings of this item to check.
        if (now >= nextRepriceAt && hasListings()) { startReprice(now); return; }

        // Under Auto Flip, 10 minutes without deliveries cancels the order and moves on.
        if (auto && AutoFlip.running() && S.order != null && !S.order.complete && !cancelOnly
                && now - Math.max(Math.max(S.order.placedAt, lastDeliveryAt), S.since) > STALL_MS) {
            // S.since moves to now, so this stall check does not fire again at once for the same
            // order.
            Rec old = S.order;
            S.since = now;
            Compat.say("§eAuto Flip:§r nothing delivered to the " + S.name
                    + " order in 10 min — cancelling it and moving on.");
            AutoFlip.moveOnSoon(S.key, "no deliveries in 10 min");
            // cancelOnly keeps job() from placing a new order after this cancel.
            cancelOnly = true;
            OrderBot.cancelWhere(v -> same(old, v), "cancelling the flip order (no deliveries)");
            jobStartedAt = now;
            go(Phase.CANCEL);
            return;
        }

        // An open order with no recent deliveries: re-read prices to check whether it's outbid.
        if (S.order != null && !S.order.complete && now >= nextCheckAt) {
            // The next check waits another flipCheckMin, so an order that stays on top is re-read
            // on that interval.
            nextCheckAt = now + c.flipCheckMin * 60_000L;
            EventLog.log("flip.noDeliveries", "min", c.flipCheckMin,
                    "lastDeliverySec", lastDeliveryAt == 0 ? -1 : (now - lastDeliveryAt) / 1000);
            // A reprice read either follows the rival or reports being on top; it never starts a
            // fresh order.
            startRead(true);
            return;
        }

        // Order done and nothing held: the next round, unless a limit says stop.
        if (S.order == null && held == 0) {
            // Order done and stock gone: next round.
            if (auto) {
                // Our active listings of this item, which Auto Flip uses to decide whether to
                // switch, wind down or reorder.
                long listed = Portfolio.INSTANCE.active.stream()
                        .filter(l -> l.key != null && ItemInfoBook.baseOf(l.key).equals(S.key)).count();
                AutoFlip.Next nx = AutoFlip.atRoundEnd(S.key, (int) listed, now);
                if (nx == AutoFlip.Next.SWITCH) { endSegment("auto flip: next item"); return; }
                // While winding down no new order is placed, but listings are still re-checked.
                noReorder = nx == AutoFlip.Next.WIND_DOWN;   // wind down: no new order, keep selling what's listed
                if (noReorder) {
                    status = S.name + ": winding down — " + listed + " listed, no new order (next item soon)";
                    if (now >= nextRepriceAt && hasListings()) { startReprice(now); return; }
                    return;
                }
            } else if (c.flipMaxRounds > 0 && S.rounds >= c.flipMaxRounds) {
                // Only manual runs stop on flipMaxRounds; Auto Flip decides through atRoundEnd().
                stop("done: " + S.rounds + " round(s)", false);
                return;
            }
            startRead(false);
            return;
        }
        // Status line only; nothing else to do this tick.
        status = S.name + ": " + (S.order != null ? S.order.collected + "/" + S.order.amount
                + " delivered @ $" + Money.fmt(S.order.price) : "order done")
                + ", " + held + " in the inventory, "
                + Portfolio.INSTANCE.active.stream().filter(l -> l.key != null
                               && ItemInfoBook.baseOf(l.key).equals(S.key)).count() + " listed";
    }

    // ----- re-checking our listings (REPRICE) -----
    // Read /ah for the item, open Your Items and take back listings that went stale,
    // were undercut or are priced well under the next seller, so they get listed again.
    private static final List<Portfolio.Listing> RP_TODO = new ArrayList<>();
    /** Why each listing was chosen, for the event log. */
    private static final Map<Portfolio.Listing, String> RP_WHY = new IdentityHashMap<>();
    /**
     * The listing being taken back; set in stage 3 and checked in the final stage.
     */
    private static Portfolio.Listing rpCur;
    /**
     * AH page reached during the reprice read, starting at 1.
     */
    private static int rpPage;
    /**
     * Caps filter clicks during a reprice read at six.
     */
    private static int rpFilterClicks;
    /**
     * Start of this pass's AH read; coveredSince() and cheapestRival() treat totals captured after
     * it as fresh.
     */
    private static long rpReadFrom;
    private static int rpBefore;     // item count before taking a listing back, to detect the reclaim
    private static long invSettled;  // until when the inventory is settling after a split or merge

    /** True when every lot size we list has been seen on the AH at our price or more since {@code from}. */
    private static boolean coveredSince(long from, long now) {
        // Highest price we list per lot; for example two x16 listings at 300 and 320 keep 320.
        Map<Integer, Double> top = new HashMap<>();
        for (Portfolio.Listing l : new ArrayList<>(Portfolio.INSTANCE.active)) {
            if (l.key != null && ItemInfoBook.baseOf(l.key).equals(S.key)) top.merge(l.lot, l.price, Math::max);
        }
        for (Map.Entry<Integer, Double> e : top.entrySet()) {
            boolean seen = false;
            // The window runs from the read's start, so only totals captured in this pass count.
            for (Money.Range r : PriceBook.INSTANCE.freshTotals(S.key, e.getKey(), now,
                    Math.max(1L, now - from + 1L), "", null)) {
                // A total no more than $1 under our price counts as seen.
                if (r.lo() >= e.getValue() - 1.0) { seen = true; break; }
            }
            if (!seen) return false;
        }
        // With every lot covered, repricing() reads no further pages.
        return true;
    }

    private static final Map<Integer, Long> RECLAIMED = new HashMap<>(); // lot -> when its listing was last taken back
    private static long lastRepriceEnd;                                 // when the last reprice pass finished
    /**
     * Refreshes allowed between sales of a lot; used by mayRefresh().
     */
    static final int MAX_REFRESHES = 3;

    public static long invSettledAt() { return invSettled; }

    public static long lastReclaim(int lot) {
        return RECLAIMED.getOrDefault(lot, 0L);
    }

    /** Time of the last sale of this item, or 0. */
    static long lastAnySale() {
        // Scans the shared sales list newest-last, under the portfolio's lock, and returns the
        // first match from the end.
        synchronized (Portfolio.INSTANCE) {
            List<Portfolio.Sale> s = Portfolio.INSTANCE.sales;
            for (int i = s.size() - 1; i >= 0; i--) {
                Portfolio.Sale x = s.get(i);
                if (x.key != null && ItemInfoBook.baseOf(x.key).equals(S.key)) return x.ts;
            }
            return 0;
        }
    }

    static boolean hasListings() {
        // Iterates a copy of the active list.
        for (Portfolio.Listing l : new ArrayList<>(Portfolio.INSTANCE.active))
            if (l.key != null && ItemInfoBook.baseOf(l.key).equals(S.key)) return true;
        return false;
    }

    private static void startReprice(long now) {
        // Clears the previous pass's picks; rpAt 0 lets stage 0 send its command at once.
        rpStage = 0;
        rpAt = 0;
        RP_TODO.clear();
        RP_WHY.clear();
        rpCur = null;
        status = "re-checking prices";
        go(Phase.REPRICE);
    }

    private static void endReprice(class_310 mc, long now) {
        if (mc.field_1755 instanceof class_465) Compat.closeContainer(mc.field_1724);
        // Next pass after flipRecheckSec; waiting() may bring it forward after a sale.
        nextRepriceAt = now + Config.INSTANCE.flipRecheckSec * 1000L;
        lastRepriceEnd = now;
        // Listings taken back in this pass are relisted once the sell engine replans.
        SellEngine.replanSoon();
        go(Phase.WAIT);
    }

    private static void repricing(class_310 mc, long now) {
        Config c = Config.INSTANCE;
        // The whole pass is limited to 30 s from entering REPRICE; stages never call go(), so
        // phaseAt stays put.
        if (now - phaseAt > 30_000) {
            EventLog.log("flip.repriceTimeout", "stage", rpStage);
            endReprice(mc, now);
            return;
        }
        switch (rpStage) {
            case 0 -> {                    // open /ah for the item
                if (screenBlocks(mc) && !(mc.field_1755 instanceof class_465)) return;
                // Also keeps at least 400 ms between sends.
                if (now < PassiveEngine.commandReadyAt(c) || now - rpAt < 400) return;
                Compat.sendCommand(c.ahCommand + " " + S.name);
                rpAt = now;
                rpReadFrom = now;
                rpPage = 1;
                rpFilterClicks = 0;
                rpStage = 1;
            }
            case 1 -> {                    // read its pages, then open Your Items
                // A page counts once scanned after the last click, numbered at least rpPage, and
                // on page 1 showing the item.
                boolean read = mc.field_1755 instanceof class_465<?> cs && Capture.currentType == Rules.ScreenType.AUCTION
                        && Capture.lastScanAt() >= rpAt && (pageShows(cs) || rpPage > 1)
                        && Capture.currentPage >= rpPage;
                // Up to 5 s for the page to arrive.
                if (!read && now - rpAt < 5000) return;
                if (mc.field_1755 instanceof class_465<?> cs1 && Capture.currentType == Rules.ScreenType.AUCTION) {
                    if (now - Capture.lastScanAt() < Math.max(60, c.passivePageSettleMs)) return;
                    // Clicks the filter until it mentions "lowest", at most six times, so the
                    // cheapest rivals are read.
                    if (!Capture.currentFilter.contains("lowest") && !Capture.currentFilter.equals("unknown")
                            && rpFilterClicks < 6) {
                        Compat.clickSlot(cs1.method_17577().field_7763, c.filterSlot);
                        rpFilterClicks++;
                        rpAt = now;
                        return;
                    }
                    // More pages, up to flipReadPages, only while some lot we list hasn't been
                    // seen at our price and only when the next-page slot holds an item.
                    if (rpPage < c.flipReadPages && !coveredSince(rpReadFrom, now) && c.nextPageSlot >= 0
                            && c.nextPageSlot < cs1.method_17577().field_7761.size()
                            && !cs1.method_17577().field_7761.get(c.nextPageSlot).method_7677().method_7960()) {
                        Compat.clickSlot(cs1.method_17577().field_7763, c.nextPageSlot);
                        rpPage++;
                        rpAt = now;
                        return;
                    }
                    // Opens Your Items through its slot; a missing button ends the pass.
                    if (c.yourItemsSlot >= 0 && c.yourItemsSlot < cs1.method_17577().field_7761.size()
                            && !cs1.method_17577().field_7761.get(c.yourItemsSlot).method_7677().method_7960()) {
                        Compat.clickSlot(cs1.method_17577().field_7763, c.yourItemsSlot);
                        rpAt = now;
                        rpStage = 2;
                        return;
                    }
                    endReprice(mc, now);
                    return;
                }
                // No AH screen after the wait: end the pass.
                endReprice(mc, now);
            }
            case 2 -> {                    // pick the listings to take back
                // Waits for a Your Items scan at least 300 ms old, so the listed items have
                // settled.
                if (mc.field_1755 instanceof class_465 && Capture.currentType == Rules.ScreenType.YOUR_ITEMS
                        && Capture.lastScanAt() >= rpAt && now - Capture.lastScanAt() >= 300) {
                    RP_TODO.clear();
                    for (Portfolio.Listing l : new ArrayList<>(Portfolio.INSTANCE.active)) {
                        // Listings without a creation time are never picked.
                        if (l.key == null || !ItemInfoBook.baseOf(l.key).equals(S.key) || l.createdAt <= 0) continue;
                        String why = staleWhy(l, now);
                        if (why == null) continue;
                        EventLog.log("flip.stale", "lot", l.lot, "price", l.price, "why", why);
                        RP_TODO.add(l);
                        RP_WHY.put(l, why);
                        // At most flipRepriceMax listings per pass.
                        if (RP_TODO.size() >= c.flipRepriceMax) break;
                    }
                    rpStage = 3;
                    return;
                }
                if (now - rpAt > 5000) endReprice(mc, now);
            }
            case 3 -> {                    // click the next one
                if (RP_TODO.isEmpty()) { endReprice(mc, now); return; }
                if (mc.field_1755 instanceof class_465<?> cs && Capture.currentType == Rules.ScreenType.YOUR_ITEMS) {
                    // Each taken-back listing needs a free slot; none left ends the pass.
                    if (CraftTrader.freeSlots(mc) < 1) {
                        EventLog.log("flip.repriceNoRoom", "left", RP_TODO.size() + 1);
                        endReprice(mc, now);
                        return;
                    }
                    rpCur = RP_TODO.remove(0);
                    // A listing the menu no longer shows is forgotten from the portfolio, and the
                    // next one is tried on the next tick.
                    int slot = PassiveEngine.findListingSlot(cs, rpCur);
                    if (slot < 0) {
                        EventLog.log("flip.repriceNotFound", "lot", rpCur.lot, "price", rpCur.price, "action", "forgotten");
                        Portfolio.INSTANCE.forget(rpCur);
                        return;
                    }
                    // Item count before the click; the final stage compares against it.
                    rpBefore = CraftTrader.countInv(mc, S.key);
                    Compat.clickSlot(cs.method_17577().field_7763, slot);
                    rpAt = now;
                    rpStage = 4;
                    return;
                }
                EventLog.log("flip.repriceLostMenu", "type", String.valueOf(Capture.currentType));
                endReprice(mc, now);
            }
            default -> {                   // wait for the items to come back
                // For example 20 held before and lot 16: reclaimed once 36 or more are held.
                int back = CraftTrader.countInv(mc, S.key) - rpBefore;
                if (back >= rpCur.lot) {
                    Portfolio.INSTANCE.reclaim(rpCur);
                    // Other code reads this through lastReclaim().
                    RECLAIMED.put(rpCur.lot, now);
                    Repricer.noteRepriced(rpCur.key, rpCur.lot);
                    String why = RP_WHY.getOrDefault(rpCur, "");
                    // Stale or undercut listings are relisted at the same price while mayRefresh()
                    // allows; an idle "up" listing that can't be refreshed is relisted lower by
                    // maxStep(); "underpriced" ones get neither, only a log line.
                    if (!why.startsWith("underpriced") && mayRefresh(rpCur.lot, rpCur.price, now)) {
                        // Relist at the same price.
                        REFRESHED.computeIfAbsent(rpCur.lot, k -> new long[]{0L, now})[0] += 1;
                        // The refresh counts toward MAX_REFRESHES, counted since the first refresh
                        // after the lot's last sale.
                        SellEngine.flipRefresh(rpCur.key, rpCur.lot, rpCur.price);
                        EventLog.log("flip.refresh", "lot", rpCur.lot, "price", rpCur.price, "why", why,
                                "salesMedian", salesRef(rpCur.key, rpCur.lot, now));
                    } else if (why.startsWith("up ")) {
                        SellEngine.flipDrop(rpCur.key, rpCur.lot, maxStep(rpCur.price));
                    }
                    if (why.startsWith("underpriced"))
                        EventLog.log("flip.raise", "lot", rpCur.lot, "was", rpCur.price, "why", why);
                    EventLog.log("flip.reclaimed", "lot", rpCur.lot, "was", rpCur.price);
                    rpStage = 3;
                    rpAt = now;
                    return;
                }
                // After 3 s without the items back, moves on; the listing stays in the portfolio.
                if (now - rpAt > 3000) {
                    EventLog.log("flip.reclaimFailed", "lot", rpCur.lot, "price", rpCur.price);
                    rpStage = 3;
                }
            }
        }
    }

    /** lot -> {refreshes since its last sale, when counting started}. */
    private static final Map<Integer, long[]> REFRESHED = new HashMap<>();

    /** A lot may be relisted at the same price when that price is at or under our recent
     *  sales median, up to three times between sales. */
    static boolean mayRefresh(int lot, double price, long now) {
        // Needs a sales median (at least two sales) and our price at or under it.
        double ref = salesRef(S.key, lot, now);
        if (ref <= 0 || price > ref) return false;
        long[] r = REFRESHED.get(lot);
        // A sale since counting began resets the count.
        if (r != null && lastSale(lot) > r[1]) {
            REFRESHED.remove(lot);
            r = null;
        }
        // For example three refreshes with no sale since then block a fourth.
        return r == null || r[0] < MAX_REFRESHES;
    }

    /** Why a listing should be taken back, or null to leave it. */
    static String staleWhy(Portfolio.Listing l, long now) {
        Config c = Config.INSTANCE;
        // anchorFor() also records this price as the lot's anchor when higher.
        double anchor = anchorFor(l.lot, l.price, now);
        // Already slid too far below where this lot started: leave it.
        if (c.flipMaxSlide > 0 && l.price <= anchor * (1 - c.flipMaxSlide)) {
            // Logs once, until the lot's price comes back above the cap.
            if (SLIDE_LOGGED.add(l.lot))
                EventLog.log("flip.slideCap", "lot", l.lot, "price", l.price, "anchor", anchor);
            return null;
        }
        SLIDE_LOGGED.remove(l.lot);
        // The grace is the configured time or half the stale time, whichever is longer.
        long grace = Math.max(c.flipUndercutGraceSec * 1000L, staleMs(l.lot, l.price, now) / 2);
        // Undercut counts only after the grace and with no sale of this lot since listing.
        if (now - l.createdAt >= grace && lastSale(l.lot) < l.createdAt && undercut(l, now)) return "undercut";
        double rival = cheapestRival(l.lot, now);
        // idleNow: listed longer than staleMs with no sale of this lot since listing.
        boolean idleNow = now - l.createdAt > staleMs(l.lot, l.price, now) && lastSale(l.lot) < l.createdAt;
        // Underpriced only while not idle: the next seller, less $1, must be flipRaiseGap above us
        // and at least flipRaiseMinGain more; for example ours 100, rival 130, gap 0.2 and gain 10
        // give 129 against 120 and 29 against 10.
        if (!idleNow && rival > 0 && rival - 1 >= l.price * (1 + c.flipRaiseGap)
                && rival - 1 - l.price >= c.flipRaiseMinGain)
            return "underpriced: next seller at $" + Money.display(rival) + " vs our $" + Money.display(l.price);
        long sold = lastSale(l.lot);
        long staleMs = staleMs(l.lot, l.price, now);
        // Same idle test as idleNow; an idle listing is taken back to be relisted.
        if (now - l.createdAt > staleMs && sold < l.createdAt)
            return "up " + (now - l.createdAt) / 1000 + "s (idle after " + staleMs / 1000 + "s), none of x" + l.lot
                    + " sold";
        return null;
    }

    /** Cheapest listing of this lot that isn't ours, or -1. */
    static double cheapestRival(int lot, long now) {
        // Freshness runs from this pass's read start, or one minute when no read has run.
        long age = rpReadFrom > 0 ? Math.max(1L, now - rpReadFrom + 1L) : 60_000L;
        List<Money.Range> t = new ArrayList<>(PriceBook.INSTANCE.freshTotals(S.key, lot, now, age, "", null));
        // Each of our own totals removes one matching range: one containing it, or one whose
        // midpoint is within max(1, width) of it.
        for (double own : Portfolio.INSTANCE.ownTotals(S.key, lot)) {
            for (int i = 0; i < t.size(); i++) {
                if (t.get(i).contains(own) || Math.abs(t.get(i).mid() - own) <= Math.max(1.0, t.get(i).width())) {
                    t.remove(i);
                    break;
                }
            }
        }
        double min = -1;
        // Lowest remaining price, or -1 when only ours were listed.
        for (Money.Range r : t) if (min < 0 || r.lo() < min) min = r.lo();
        return min;
    }

    /** True when someone else lists this lot below us, above our floor and the dump line. */
    static boolean undercut(Portfolio.Listing l, long now) {
        // Only totals from the last 2 minutes count.
        List<Money.Range> t = new ArrayList<>(PriceBook.INSTANCE.freshTotals(S.key, l.lot, now, 120_000L, "", null));
        for (double own : Portfolio.INSTANCE.ownTotals(S.key, l.lot)) {
            for (int i = 0; i < t.size(); i++) {
                if (t.get(i).contains(own) || Math.abs(t.get(i).mid() - own) <= Math.max(1.0, t.get(i).width())) {
                    t.remove(i);
                    break;
                }
            }
        }
        // The floor scales floorUnit() to the lot; dump is flipDumpFrac of our sales median, or 0
        // with too few sales.
        double floor = floorUnit(now) * l.lot;
        double ref = salesRef(l.key, l.lot, now);
        double dump = ref > 0 ? ref * Config.INSTANCE.flipDumpFrac : 0;
        for (Money.Range r : t)
            if (r.hi() <= l.price - 1 && r.hi() >= floor && r.hi() >= dump) return true;
        return false;
    }

    /** lot -> {highest price listed, since when}. */
    private static final Map<Integer, double[]> ANCHOR = new HashMap<>();
    private static final Set<Integer> SLIDE_LOGGED = new HashSet<>();

    /** The highest price this lot was listed at since its last sale (reset after a while). */
    static double anchorFor(int lot, double price, long now) {
        Config c = Config.INSTANCE;
        double[] a = ANCHOR.get(lot);
        long sold = lastSale(lot);
        // Keeps the anchor while no sale came after it was set and it is younger than
        // flipSlideResetMin, raising it to a higher price; for example listings at 120 then 100
        // keep 120.
        if (a != null && sold <= (long) a[1] && now - (long) a[1] <= c.flipSlideResetMin * 60_000L) {
            if (price > a[0]) a[0] = price;
        } else {
            // A sale or an expired anchor restarts it at this price.
            a = new double[]{price, now};
            ANCHOR.put(lot, a);
        }
        return a[0];
    }

    /** Largest price drop fraction for an idle listing; smaller for pricier listings. */
    public static double maxStep(double value) {
        Config c = Config.INSTANCE;
        if (value <= 0 || c.flipDropRefValue <= 0) return c.flipIdleDrop;
        // Scales by the square root of the reference over the value; for example idle drop 0.1,
        // reference 10k and value 40k give 0.05.
        double pct = c.flipIdleDrop * Math.sqrt(c.flipDropRefValue / value);
        // Held between min(flipMinDrop, flipIdleDrop) and flipIdleDrop.
        return Math.max(Math.min(c.flipMinDrop, c.flipIdleDrop), Math.min(c.flipIdleDrop, pct));
    }

    /** How long a listing of this lot may sit unsold before it counts as stale. */
    static long staleMs(int lot, double value, long now) {
        Config c = Config.INSTANCE;
        long base = c.flipStaleSec * 1000L;
        long byValue = base;
        if (c.flipDropRefValue > 0 && value > c.flipDropRefValue)
            byValue = (long) (base * Math.sqrt(value / c.flipDropRefValue));
        // Capped at flipStaleMaxMin minutes, but never below the base.
        byValue = Math.min(byValue, Math.max(base, c.flipStaleMaxMin * 60_000L));
        List<Long> ts = new ArrayList<>();
        synchronized (Portfolio.INSTANCE) {
            for (Portfolio.Sale x : Portfolio.INSTANCE.sales) {
                // Sales of exactly this lot in the last two hours.
                if (x.key != null && x.qty == lot && now - x.ts < 7_200_000L && ItemInfoBook.baseOf(x.key).equals(S.key))
                    ts.add(x.ts);
            }
        }
        // With three or more sales, pace is 1.5x the median gap, kept between the base and the
        // value-based limit; for example sales at 0, 100 and 300 s give gaps 100 and 200, and pace
        // 300 s.
        if (ts.size() >= 3) {
            // 1.5x the median gap between recent sales of this lot.
            ts.sort(Long::compare);
            List<Long> gaps = new ArrayList<>();
            for (int i = 1; i < ts.size(); i++) gaps.add(ts.get(i) - ts.get(i - 1));
            gaps.sort(Long::compare);
            long pace = (long) (gaps.get(gaps.size() / 2) * 1.5);
            return Math.max(base, Math.min(pace, byValue));
        }
        return byValue;
    }

    /** Lowest price per item worth selling at: cost plus the floor margin, or the top buy order. */
    public static double floorUnit(long now) {
        Config c = Config.INSTANCE;
        if (S.key == null) return 0;
        // For example cost 12 with flipFloorMargin 0.05 gives 12.6, raised to a top bid of 13 when
        // that is higher.
        double cost = costUnit();
        double f = cost > 0 ? cost * (1 + c.flipFloorMargin) : 0;
        double bid = topCompetitor(now);
        if (bid > 0) f = Math.max(f, bid);
        return f;
    }

    private static final Map<Integer, Long> LEFTOVER_SINCE = new HashMap<>();

    /** Whether a lot of this size may be listed now; leftover partial stacks wait a while
     *  to be merged or split first. */
    public static boolean listable(int lot) {
        // Full stacks and planned sizes can always be listed.
        if (lot >= full || sizesNow.contains(lot)) return true;
        long now = System.currentTimeMillis();
        // Entries older than 10 minutes are dropped, so a lot's wait starts over after that.
        LEFTOVER_SINCE.values().removeIf(t -> now - t > 600_000L);
        long since = LEFTOVER_SINCE.computeIfAbsent(lot, k -> now);
        // Once flipLeftoverWaitSec has passed since the first ask, the leftover lists anyway.
        if (now - since > Config.INSTANCE.flipLeftoverWaitSec * 1000L) return true;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return true;
        int partials = 0;
        int minWanted = Integer.MAX_VALUE;
        for (int s : sizesNow) minWanted = Math.min(minWanted, s);
        // Counts partial, unplanned stacks of the item among the 36 inventory slots.
        for (int i = 0; i < 36; i++) {
            class_1799 st = mc.field_1724.method_31548().method_5438(i);
            if (!st.method_7960() && ItemInfo.id(st).equals(S.key)) {
                int n = st.method_7947();
                if (n < full && !sizesNow.contains(n)) partials++;
            }
        }
        // Two or more can still be merged.
        if (partials >= 2) return false;
        // A leftover larger than the smallest planned size could still be split.
        if (lot > minWanted && minWanted != Integer.MAX_VALUE) return false;
        // Otherwise leftovers list only when no order is still delivering.
        return S.order == null || S.order.complete;
    }

    /**
     * Planned lot sizes under a full stack, best rate first; set by bestSizes().
     */
    static List<Integer> sizesNow = new ArrayList<>();
    /**
     * lot -> time until which that size is left out of the plan.
     */
    private static final Map<Integer, Long> COLD = new HashMap<>();
    /**
     * lot -> when its listings were first seen up, for coolDownStale().
     */
    private static final Map<Integer, Long> UP_SINCE = new HashMap<>();
    /**
     * bestSizes() reuses its last answer for 5 s after this.
     */
    private static long sizesAt;
    /**
     * Earliest time for the next split.
     */
    private static long splitAt;
    /**
     * The item's stack size; readFull() sets it.
     */
    static int full = 64;

    /** The item's full stack size, from a stack in the inventory. */
    static void readFull(class_310 mc) {
        if (mc.field_1724 == null) return;
        for (int i = 0; i < 36; i++) {
            class_1799 st = mc.field_1724.method_31548().method_5438(i);
            if (!st.method_7960() && ItemInfo.id(st).equals(S.key)) {
                // The first matching stack's method_7914 value, at least 1.
                full = Math.max(1, st.method_7914());
                return;
            }
        }
    }

    /** lot -> how many listings of it the current plan wants. */
    static Map<Integer, Integer> want = new HashMap<>();

    /** Plans the AH slots by profit rate per lot size; returns the wanted sizes below a full stack, best first. */
    static List<Integer> bestSizes(long now) {
        Config c = Config.INSTANCE;
        // Empty when size planning is off, so callers list full stacks only.
        if (!c.flipBestSizes || S.key == null) return List.of();
        if (now - sizesAt < 5000) return sizesNow;
        sizesAt = now;
        PriceBook pb = PriceBook.INSTANCE;
        double cost = costUnit();
        // lot -> {profit, seconds to sell, fixed overhead}
        Map<Integer, double[]> cand = new HashMap<>();
        // Lots run from 1 to the stack size; with a stack size of 1 only lot 1 runs.
        int maxLot = Math.max(1, full);
        for (int lot = 1; lot <= maxLot && (lot >= full || full > 1); lot++) {
            Long cold = COLD.get(lot);
            // Cold sizes are skipped, and sizes below full need a market.
            if ((cold != null && now < cold) || (lot != full && !hasMarket(pb, lot, now))) continue;
            double total = expectedTotal(pb, lot, now);
            if (total <= 0) continue;
            double profit = total - Math.max(0.0, cost) * lot;
            // Profit must beat flipFloorMargin on cost.
            if (profit <= Math.max(0.0, cost) * lot * c.flipFloorMargin) continue;
            // Each candidate holds profit, median sell seconds and an overhead of 3 s, plus 1.5 s
            // for lots under a full stack.
            cand.put(lot, new double[]{profit, sellSec(lot, now), 3.0 + (lot < full ? 1.5 : 0.0)});
        }
        long otherListings = Portfolio.INSTANCE.active.stream()
                .filter(l -> l.key == null || !ItemInfoBook.baseOf(l.key).equals(S.key)).count();
        // AH slots left: the maximum, less reserved ones and other items' listings.
        int slots = (int) Math.max(0L, c.maxAuctionSlots - c.reserveSlots - otherListings);
        class_310 mc = class_310.method_1551();
        // Supply is what's held, what's listed and what the open order still owes.
        long supply = CraftTrader.countInv(mc, S.key);
        for (Portfolio.Listing l : new ArrayList<>(Portfolio.INSTANCE.active))
            if (l.key != null && ItemInfoBook.baseOf(l.key).equals(S.key)) supply += l.lot;
        if (S.order != null && !S.order.complete) supply += Math.max(0, S.order.amount - S.order.collected);
        Map<Integer, Integer> n = new HashMap<>();
        StringBuilder why = new StringBuilder();
        // Fill slots one at a time with the lot of best marginal profit rate.
        for (int k = 0; k < slots; k++) {
            // Greedy: each slot goes to the lot with the best profit per second, where a lot's
            // time grows with the slots it already has; for example profit 100, 60 s and overhead
            // 3 give 1.59 for the first slot and 0.81 for the second.
            int best = -1;
            double bestRate = 0;
            for (Map.Entry<Integer, double[]> e : cand.entrySet()) {
                int lot = e.getKey();
                // Only lots the remaining supply can fill.
                if (lot > supply) continue;
                double[] v = e.getValue();
                double rate = v[0] / (v[1] * (n.getOrDefault(lot, 0) + 1) + v[2]);
                if (rate > bestRate) { bestRate = rate; best = lot; }
            }
            if (best < 0) break;
            n.merge(best, 1, Integer::sum);
            supply -= best;
        }
        List<Integer> out = new ArrayList<>();
        // Full stacks are planned but not returned.
        for (Map.Entry<Integer, Integer> e : n.entrySet()) if (e.getKey() < full) out.add(e.getKey());
        // Best first-slot rate first.
        out.sort((a, b) -> Double.compare(rateOf(cand, b, 0), rateOf(cand, a, 0)));
        // Logs only when the plan changes.
        if (!n.equals(want)) {
            for (Map.Entry<Integer, Integer> e : new TreeMap<>(n).entrySet()) {
                double[] v = cand.get(e.getKey());
                why.append("x").append(e.getKey()).append(":").append(e.getValue()).append(" ($")
                        .append(Money.display(v[0])).append(" profit, ~").append(Math.round(v[1])).append("s) ");
            }
            EventLog.log("flip.alloc", "item", S.key, "slots", slots, "plan", why.toString().trim());
        }
        want = n;
        sizesNow = out;
        return out;
    }

    private static double rateOf(Map<Integer, double[]> cand, int lot, int already) {
        double[] v = cand.get(lot);
        return v == null ? 0 : v[0] / (v[1] * (already + 1) + v[2]);
    }

    public static int maxListings(int lot) {
        Config c = Config.INSTANCE;
        // Before any plan, the configured number per size.
        if (want.isEmpty()) return c.flipListingsPerSize;
        Integer w = want.get(lot);
        if (w != null) return w;
        // Unplanned partial lots get one listing.
        if (lot < full) return 1;
        class_310 mc = class_310.method_1551();
        // Unplanned full stacks get none, unless the inventory is full.
        return mc.field_1724 != null && CraftTrader.freeSlots(mc) == 0 ? 1 : 0;
    }

    /** Enough other listings or recent sales of this lot to call it a market. */
    static boolean hasMarket(PriceBook pb, int lot, long now) {
        // Other sellers' asks from the last 30 minutes, found by subtracting our own count from
        // all totals.
        int asks = pb.freshTotals(S.key, lot, now, 1_800_000L, "", null).size()
                - Portfolio.INSTANCE.ownTotals(S.key, lot).size();
        if (asks >= Config.INSTANCE.flipSizeMinAsks) return true;
        // Failing that, at least two of our own recent sales of this lot.
        return Portfolio.INSTANCE.recentAhSales(S.key, lot, now, Config.INSTANCE.flipSalesRefMin * 60_000L).size() >= 2;
    }

    /** Median seconds a listing of this lot took to sell recently, or the configured default. */
    static double sellSec(int lot, long now) {
        List<Long> ms = new ArrayList<>();
        synchronized (Portfolio.INSTANCE) {
            for (Portfolio.Sale x : Portfolio.INSTANCE.sales) {
                // Sales of exactly this lot in the last two hours, with a listing time known.
                if (x.key != null && x.qty == lot && x.listedMs >= 0 && now - x.ts < 7_200_000L
                        && ItemInfoBook.baseOf(x.key).equals(S.key))
                    ms.add(x.listedMs);
            }
        }
        // Fewer than three: the configured default.
        if (ms.size() < 3) return Config.INSTANCE.flipDefaultSellSec;
        ms.sort(Long::compare);
        // Upper median in seconds, at least 1.
        return Math.max(1.0, ms.get(ms.size() / 2) / 1000.0);
    }

    /** Cost per item: the order price, else the portfolio's unit cost. */
    static double costUnit() {
        if (S.order != null && S.order.price > 0) return S.order.price;
        // Never negative.
        return Math.max(0, Portfolio.INSTANCE.unitCost(S.key));
    }

    /** Median of our recent AH sales of this lot, or 0 with fewer than two. */
    static double salesRef(String key, int lot, long now) {
        if (key == null) return 0;
        List<Double> p = new ArrayList<>(Portfolio.INSTANCE.recentAhSales(key, lot, now,
                Config.INSTANCE.flipSalesRefMin * 60_000L));
        if (p.size() < 2) return 0;
        p.sort(Double::compare);
        // The upper middle for even counts; for example four prices give the third.
        return p.get(p.size() / 2);
    }

    /** Prices off our own recent sales when the book's price is far below them. */
    public static Pricer.Decision salesAnchor(String key, int lot, Pricer.Decision d, long now) {
        Config c = Config.INSTANCE;
        double ref = salesRef(key, lot, now);
        // Only when the book's total is under flipDumpFrac of our median.
        if (ref <= 0 || d.total() >= ref * c.flipDumpFrac) return d;
        // For example a median of 1000 with flipAnchorUnder 0.05 gives 950.
        double p = Math.floor(ref * (1 - c.flipAnchorUnder));
        if (p <= d.total()) return d;
        String logKey = key + "#" + lot + "@" + Math.round(p);
        // Logs once per item, lot and rounded price.
        if (ANCHOR_LOGGED.add(logKey))
            EventLog.log("flip.anchor", "lot", lot, "book", d.total(), "salesMedian", ref, "price", p);
        return new Pricer.Decision(true, p,
                "x" + lot + " sold for $" + Money.display(ref) + " lately; the book's $" + Money.display(d.total())
                        + " is a dump wall — priced off our sales", d.quote(), d.route(), d.ordersTotal());
    }

    private static final Set<String> ANCHOR_LOGGED = new HashSet<>();
    private static long mergeAt;

    /** With no other listings of this lot, price off our own recent sales. */
    public static Pricer.Decision fromSales(String key, int lot, Pricer.Decision d, long now) {
        double ref = salesRef(key, lot, now);
        if (ref <= 0) return d;
        // The median, rounded down, with the AH as the route.
        return new Pricer.Decision(true, Math.floor(ref),
                "no other x" + lot + " listed; ours sold for $" + Money.display(ref) + " lately", d.quote(),
                Pricer.Route.AH, d.ordersTotal());
    }

    /** Expected AH total for a lot of this size, or -1. */
    static double expectedTotal(PriceBook pb, int lot, long now) {
        Config c = Config.INSTANCE;
        if (S.key == null) return -1;
        // Prices the lot from the book with our own listings passed in, at the flipFloorMargin
        // floor.
        Pricer.Decision d = Pricer.safePrice(pb, S.key, lot, now, Portfolio.INSTANCE.ownTotals(S.key, lot), c,
                costUnit(), 0.0, c.flipFloorMargin, 0.0, Math.max(c.maxQuoteAgeSec, c.passiveQuoteMaxAgeSec));
        double ref = salesRef(S.key, lot, now);
        if (d.ok() && d.route() == Pricer.Route.AH) {
            // A dump-wall book price is replaced by the anchor price from our sales, as in
            // salesAnchor().
            if (ref > 0 && d.total() < ref * c.flipDumpFrac) return Math.floor(ref * (1 - c.flipAnchorUnder));
            return d.total();
        }
        // No AH price from the book: our sales median, or -1 without one.
        return ref > 0 ? Math.floor(ref) : -1;
    }

    static double underCheapest(PriceBook pb, int lot, long now) {
        double u = unitFor(pb, lot, now);
        // For example a unit price of 9.5 for 16 gives 152.
        return u > 0 ? Math.floor(u * lot) : -1;
    }

    /** Per-item price $1 under the cheapest other listing of this lot, or -1. */
    static double unitFor(PriceBook pb, int lot, long now) {
        // Totals from the last 30 minutes, with our own removed the same way as in
        // cheapestRival().
        List<Money.Range> t = new ArrayList<>(pb.freshTotals(S.key, lot, now, 1_800_000L, "", null));
        for (double own : Portfolio.INSTANCE.ownTotals(S.key, lot)) {
            for (int i = 0; i < t.size(); i++) {
                if (t.get(i).contains(own) || Math.abs(t.get(i).mid() - own) <= Math.max(1.0, t.get(i).width())) {
                    t.remove(i);
                    break;
                }
            }
        }
        double min = -1;
        for (Money.Range r : t) if (min < 0 || r.lo() < min) min = r.lo();
        // For example a cheapest other listing of 161 for 16 gives (161 - 1) / 16 = 10.
        return min <= 0 ? -1 : (min - 1) / lot;
    }

    /** Splits one stack to make a lot size the plan still wants. Returns true after a split. */
    private static boolean splitForBestSize(class_310 mc, long now) {
        // Runs only after splitAt, with nothing blocking, a player present and field_7512 the same
        // as field_7498.
        if (now < splitAt || screenBlocks(mc) || mc.field_1724 == null
                || mc.field_1724.field_7512 != mc.field_1724.field_7498) return false;
        // Waits 2.5 s after a listing and while actions are pending.
        if (SellEngine.msSinceListing() < 2500 || Compat.actionsPending()) return false;
        List<Integer> sizes = bestSizes(now);
        if (sizes.isEmpty()) return false;
        // May mark sizes cold and reset sizesAt, so the next bestSizes() call replans.
        coolDownStale(now);
        for (int size : sizes) {
            long up = Portfolio.INSTANCE.active.stream()
                    .filter(l -> l.key != null && ItemInfoBook.baseOf(l.key).equals(S.key) && l.lot == size)
                    .count();
            int ready = 0;
            int src = -1;
            int srcCount = Integer.MAX_VALUE;
            int empty = -1;
            // Counts stacks already at this size, takes the smallest bigger unplanned stack as the
            // source and an empty slot, preferring slots 0 to 8.
            for (int i = 0; i < 36; i++) {
                class_1799 st = mc.field_1724.method_31548().method_5438(i);
                if (st.method_7960()) {
                    if (empty < 0 || i < 9 && empty >= 9) empty = i;
                } else if (ItemInfo.id(st).equals(S.key)) {
                    if (st.method_7947() == size) ready++;
                    else if (st.method_7947() > size && !sizes.contains(st.method_7947())
                            && st.method_7947() < srcCount) {
                        src = i;
                        srcCount = st.method_7947();
                    }
                }
            }
            // Listed plus ready already meets the wanted count: next size.
            if (up + ready >= maxListings(size)) continue;
            if (CraftTrader.freeSlots(mc) < 1) {
                status = "inventory full: not splitting";
                return false;
            }
            if (src >= 0 && empty >= 0) {
                Compat.splitStack(mc.field_1724, src, empty, size);
                invSettled = now + 800;
                EventLog.log("flip.split", "size", size, "from", src + " x" + srcCount, "to", empty);
                // Bigger lots wait longer before the next split; for example size 16 waits 1.84 s.
                splitAt = now + 1200 + 40L * size;
                SellEngine.replanSoon();
                return true;
            }
        }
        return false;
    }

    /** Sizes listed for a long time without a sale are left out of the plan for 30 minutes. */
    private static void coolDownStale(long now) {
        Config c = Config.INSTANCE;
        Set<Integer> up = new HashSet<>();
        for (Portfolio.Listing l : new ArrayList<>(Portfolio.INSTANCE.active))
            if (l.key != null && ItemInfoBook.baseOf(l.key).equals(S.key) && l.lot < full) up.add(l.lot);
        // Drops sizes no longer listed.
        UP_SINCE.keySet().retainAll(up);
        for (int lot : up) {
            long since = UP_SINCE.computeIfAbsent(lot, k -> now);
            long sold = lastSale(lot);
            // Quiet time runs from when the size went up or from its last sale, whichever is
            // later.
            long quietFrom = Math.max(since, sold);
            // Quiet longer than flipSizeColdMin: cold for 30 minutes, and sizesAt resets so the
            // plan is rebuilt.
            if (now - quietFrom > c.flipSizeColdMin * 60_000L && !COLD.containsKey(lot)) {
                COLD.put(lot, now + 1_800_000L);
                EventLog.log("flip.sizeCold", "size", lot, "quietMin", (now - quietFrom) / 60_000L);
                sizesAt = 0;
            }
        }
        // Expired cooldowns are removed.
        COLD.values().removeIf(x -> x < now);
    }

    /** Time of the last sale of this lot size, or 0. */
    static long lastSale(int lot) {
        synchronized (Portfolio.INSTANCE) {
            List<Portfolio.Sale> s = Portfolio.INSTANCE.sales;
            for (int i = s.size() - 1; i >= 0; i--) {
                Portfolio.Sale x = s.get(i);
                // The newest matching sale of this exact quantity wins.
                if (x.key != null && x.qty == lot && ItemInfoBook.baseOf(x.key).equals(S.key)) return x.ts;
            }
            return 0;
        }
    }

    /** Merges two partial stacks of sizes the plan doesn't want. Returns true after a merge. */
    private static boolean mergePartials(class_310 mc, long now) {
        if (now < mergeAt || screenBlocks(mc) || mc.field_1724 == null
                || mc.field_1724.field_7512 != mc.field_1724.field_7498) return false;
        if (SellEngine.msSinceListing() < 2500 || Compat.actionsPending()) return false;
        // Planned sizes are kept as they are.
        Set<Integer> keep = new HashSet<>(sizesNow);
        int first = -1;
        int second = -1;
        for (int i = 0; i < 36; i++) {
            class_1799 st = mc.field_1724.method_31548().method_5438(i);
            if (!st.method_7960() && ItemInfo.id(st).equals(S.key)) {
                int n = st.method_7947();
                // Uses each stack's own method_7914 value rather than full.
                if (n < st.method_7914() && !keep.contains(n)) {
                    // Takes the first two such stacks in slot order.
                    if (first >= 0) { second = i; break; }
                    first = i;
                }
            }
        }
        if (first >= 0 && second >= 0) {
            // The later slot is merged into the earlier one.
            Compat.mergeStacks(mc.field_1724, second, first);
            invSettled = now + 800;
            EventLog.log("flip.merge", "from", second, "to", first);
            // The next merge waits 1.5 s.
            mergeAt = now + 1500;
            SellEngine.replanSoon();
            return true;
        }
        return false;
    }

    /** Money from sales of this item since the flip started. */
    static double soldSince() {
        double got = 0;
        synchronized (Portfolio.INSTANCE) {
            for (Portfolio.Sale s : Portfolio.INSTANCE.sales)
                if (s.key != null && S.key != null && ItemInfoBook.baseOf(s.key).equals(S.key) && s.ts >= S.since)
                    got += s.price;
        }
        return got;
    }

    static String summary() {
        double got = soldSince();
        // Bought and spent come from collections; sold comes from portfolio sales since the start.
        return "bought " + S.bought + " for $" + Money.fmt(S.spent) + ", sold $" + Money.fmt(got);
    }

    public static List<String> report() {
        List<String> out = new ArrayList<>();
        // The item line appears whenever a name is set, even while off.
        out.add("§aOrder Flip§r " + (running() ? "ON — " + status : "off")
                + (S.name != null ? " | " + S.name + ", up to $" + Money.fmt(S.budget) + " an order" : ""));
        if (S.order != null)
            out.add("  order: " + S.order.collected + "/" + S.order.amount + " @ $" + Money.fmt(S.order.price));
        out.add("  " + summary());
        return out;
    }
}
