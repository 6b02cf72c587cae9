package dev.renvivex;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_490;
import net.minecraft.class_746;

/**
 * Lists inventory items one at a time at a high random price for a few seconds each, takes each one back
 * and lists the next, until the same key is pressed again. A sold item can be bought back to keep it in
 * rotation, and unsold engine listings can be flashed at a rich price for a short while.
 */
public final class RichSeller {
    private RichSeller() {}

    // ---- stats ----

    public static final class Stats {
        public long since;
        public long listings;
        public long sold;
        public long flashes;
        public long rebuys;
        public double gross;
        public double profit;
        /** Total spent rebuying. */
        public double rebuySpent;
        /**
         * Capped at 20 entries by onSold.
         */
        public List<String> recent = new ArrayList<>(); // newest first
    }

    public static final class Store {
        public String schema = "pt-rich/1";
        public Stats allTime = new Stats();
    }

    static Store STORE = new Store();
    /**
     * Replaced on every start; only allTime is saved.
     */
    static Stats SESSION = new Stats();
    private static boolean dirty;

    public static void load() {
        Store s = PtFiles.read(PtFiles.root.resolve("rich_seller.json"), Store.class, new Store());
        // Fields missing from the saved file come back null and are replaced, so later code can
        // rely on allTime and recent.
        if (s.allTime == null) s.allTime = new Stats();
        if (s.allTime.recent == null) s.allTime.recent = new ArrayList<>();
        STORE = s;
        // The all-time start time is set only on the first load.
        if (STORE.allTime.since == 0) STORE.allTime.since = System.currentTimeMillis();
    }

    public static void saveIfDirty() {
        if (!dirty) return;
        // The flag is cleared before writing, so a change made during the write marks it dirty
        // again.
        dirty = false;
        PtFiles.write(PtFiles.root.resolve("rich_seller.json"), STORE);
    }

    /**
     * Every counter change updates the session and all-time totals together and marks the store
     * for saving.
     */
    private static void count(Consumer<Stats> f) {
        f.accept(SESSION);
        f.accept(STORE.allTime);
        dirty = true;
    }

    /** One-line P/L totals. */
    public static String pnlLine() {
        return "Rich Seller — session: " + SESSION.sold + " sold / " + SESSION.listings + " listed, "
                + Portfolio.signed(SESSION.profit) + " | all time: " + STORE.allTime.sold + " sold, "
                + Portfolio.signed(STORE.allTime.profit) + " (gross $" + Money.fmt(STORE.allTime.gross) + ")";
    }

    /** The full report: totals, counters and up to 20 recent sales. */
    public static List<String> report() {
        List<String> out = new ArrayList<>();
        out.add(pnlLine());
        out.add("rebuys: session " + SESSION.rebuys + " for $" + Money.fmt(SESSION.rebuySpent)
                + ", all time " + STORE.allTime.rebuys + " for $" + Money.fmt(STORE.allTime.rebuySpent));
        out.add("session: listings " + SESSION.listings + ", flashes " + SESSION.flashes
                + ", sold " + SESSION.sold
                + ", gross $" + Money.fmt(SESSION.gross)
                + ", P/L " + Portfolio.signed(SESSION.profit));
        out.add("all time: listings " + STORE.allTime.listings + ", flashes " + STORE.allTime.flashes
                + ", sold " + STORE.allTime.sold
                + ", gross $" + Money.fmt(STORE.allTime.gross)
                + ", P/L " + Portfolio.signed(STORE.allTime.profit));
        // Sales are listed newest first; onSold keeps at most 20.
        for (String r : STORE.allTime.recent) out.add("  " + r);
        return out;
    }

    /** Cost basis per listing, captured when it is listed. Keyed by "key|lot|rounded price". */
    private static final Map<String, Double> COST_AT_LISTING = new HashMap<>();

    /**
     * The price is rounded to a whole number so that the listing price and the sale price still
     * match through small formatting differences. A difference of 0.5 or more produces a different
     * key.
     */
    private static String sig(String key, int lot, double price) { return key + "|" + lot + "|" + Math.round(price); }

    /** A sale: if it was one of ours (rich listing or a flash), record it, announce it and queue a rebuy. */
    public static void onSold(Portfolio.Sale s) {
        if (s == null || s.key == null) return;
        // A sale counts as ours if the ledger marks it rich, or if it is not an engine sale and
        // matches one of our open listings by key and lot.
        boolean ours = "rich".equals(s.source)
                || (!"engine".equals(s.source) && LIVE_HOME.containsKey(s.key + "|" + s.qty));
        String fk = s.key + "|" + s.qty;
        double[] flash = FLASH_LIVE.get(fk);
        // An engine sale counts as a flash sale only if a flash for this key|lot is live and the
        // sale price is at least half the flash price. The flash entry is used up by that sale.
        if (!ours && flash != null && s.price >= flash[1] * 0.5) { // sold near the flash price
            ours = true;
            FLASH_LIVE.remove(fk);
        }
        if (!ours) return;
        Double known = COST_AT_LISTING.remove(sig(s.key, s.qty, s.price));
        // Prefer the sale's own cost basis; else the cost captured at listing; else 0.
        double cost = s.costBasis >= 0 ? s.costBasis : (known != null ? known : 0);
        // The tax is a fraction of the price, and negative values are treated as 0. Example: price
        // 100,000 at 0.05 tax nets 95,000; with a cost of 20,000 the profit is 75,000.
        double net = s.price * (1.0 - Math.max(0, Config.INSTANCE.ahTaxPct));
        double profit = net - cost;
        String line = new SimpleDateFormat("HH:mm").format(new Date(s.ts))
                + " " + s.name + " x" + s.qty + " for $" + Money.fmt(s.price)
                + " (" + Portfolio.signed(profit) + ")" + (s.buyer != null ? " -> " + s.buyer : "");
        count(st -> {
            st.sold++;
            st.gross += s.price;
            st.profit += profit;
            st.recent.add(0, line);
            while (st.recent.size() > 20) st.recent.remove(st.recent.size() - 1);
        });
        JsonObject event = new JsonObject();
        event.addProperty("item", s.name);
        event.addProperty("price", s.price);
        event.addProperty("cost", cost);
        event.addProperty("profit", profit);
        event.addProperty("buyer", s.buyer);
        EventLog.log("rich.sold", event);
        Compat.say("§6§lRich Seller:§r sold " + s.name + " x" + s.qty + " for $" + Money.fmt(s.price)
                + " (§a" + Portfolio.signed(profit) + "§r)");
        Compat.ping(2.0f);
        Home h = LIVE_HOME.remove(fk);
        Config cfg = Config.INSTANCE;
        // Only rich listings are bought back.
        if ("rich".equals(s.source) && running && cfg.richRebuy) {
            // The rebuy is capped by the item value limit and by a multiple of what the item was worth.
            double value = known != null ? known : cost;
            // Example: value 5,000, multiple 1.5, item limit 10,000 gives a max of 7,500. With no
            // known value (0), the item limit alone applies.
            double max = Math.min(cfg.richMaxItemValue,
                    value > 0 ? value * Math.max(1.0, cfg.richRebuyMaxOverValue) : cfg.richMaxItemValue);
            REBUYS.add(new Rebuy(s.key, s.name, h != null ? h.search() : s.name,
                    s.qty, h != null ? h.slot() : -1, max, value));
            Compat.say("§6Rich Seller:§r buying another " + s.name + " x" + s.qty
                    + " (max $" + Money.fmt(max) + ") to keep it in rotation.");
        }
        // The live listing sold: nothing to take back, pick the next one.
        if (live != null && live.key.equals(s.key) && live.lot == s.qty) {
            live = null;
            // If the sale arrives while waiting out the display time or opening the auction
            // screen, skip straight to the next item. The take-back steps already handle a null
            // live listing themselves.
            if (running && (step == Step.LIVE || step == Step.OPEN)) go(Step.PICK, System.currentTimeMillis());
        }
    }

    // ---- price math ----

    private static final Random RNG = new Random();
    /** Per-session price ceiling learned from server rejections. */
    private static double sessionMaxPrice = Double.MAX_VALUE;

    /** A log-uniform price in [lo, hi] (hi capped by the session ceiling), or -1 when the range is empty. */
    static double pickPrice(double lo, double hi) {
        // Once a server rejection has lowered sessionMaxPrice below lo, this returns -1 and the
        // item is skipped.
        hi = Math.min(hi, sessionMaxPrice);
        if (lo <= 0 || hi < lo) return -1;
        // Log-uniform draw: every factor of ten between lo and hi is equally likely, so with lo =
        // 1,000 and hi = 1,000,000 a price under 10,000 is as likely as one over 100,000.
        double v = Math.exp(Math.log(lo) + RNG.nextDouble() * (Math.log(hi) - Math.log(lo)));
        // Example: v = 43,217.6 gives floor(log10 v) = 4, so mag = 100. floor(432.176) * 100 =
        // 43,200, which is three significant digits.
        double mag = Math.pow(10, Math.floor(Math.log10(v)) - 2); // round down to 3 significant digits
        // Rounding down can go below lo (lo = 1,234 could round to 1,230), so the result is
        // clamped back up to lo.
        return Math.max(lo, Math.floor(v / mag) * mag);
    }

    // ---- the engine ----

    /** One rebuy to run: find and purchase these at the cheapest posting up to maxPrice. */
    private record Rebuy(String key, String name, String search, int lot, int home, double maxPrice, double value) {}
    private record Home(int slot, String key, int lot, String search) {}
    /** Rebuys waiting their turn. */
    private static final ArrayDeque<Rebuy> REBUYS = new ArrayDeque<>();
    /** Our open rich listings (key|lot -> the inventory slot it came from and its search name). */
    private static final Map<String, Home> LIVE_HOME = new HashMap<>();
    /** Where a reclaimed or rebought item should be moved back to once it lands. */
    private static Home pendingHome;
    /** Main-inventory snapshot before a click that brings an item back, so the slot it arrived in can be
     *  told apart from slots that already held that item. */
    private static String[] slotsBefore = new String[36];

    /** The rebuy being worked, its target listing and the search navigation state. */
    private static Rebuy rb;
    private static Flipper.Listing rbTarget;
    private static int rbSlot;
    private static int filterClicks;
    private static int rbTries;
    private static long navAt;

    private static boolean running;
    /**
     * Set by requestStop; PICK calls stop once the live listing is back.
     */
    private static boolean stopping; // a stop is queued: the live listing is taken back first
    /** {invIndex, key, name, search, lot, value, price, displaced} for the item currently being listed. */
    private record Cand(int invIndex, String key, String name, String search, int lot, double value, double price,
                        boolean displaced) {}
    private static Step step = Step.PICK;
    private static long stepAt, deadline, nextActionAt;
    private static long noCandidateSince;
    private static Cand current;
    private static Portfolio.Listing live; // our current listing
    /**
     * Epoch ms; 0 ends the display time at once.
     */
    private static long liveUntil; // epoch-ms when it gets taken back
    private static int hotbar = -1, restoreHotbar = -1, failures, retries;
    private static boolean confirmClicked;
    private static long dialogAt; // when the confirm dialog was acted on
    private static Map<String, Integer> invBefore = new HashMap<>();
    /** Per-key last-listed time, so items take turns round-robin (oldest turn first). */
    private static final Map<String, Long> LAST_TURN = new HashMap<>();

    /**
     * PICK to BACK list an item and take it back; RB_ steps rebuy a sold item; HOME moves an
     * arrived item back to its slot.
     */
    enum Step { PICK, SELECT, SEND, AWAIT, LIVE, OPEN, YOURS, TAKE, BACK,
                       RB_OPEN, RB_FILTER, RB_FIND, RB_WAIT, HOME }

    public static boolean running() { return running; }
    static String status = "";

    public static boolean awaitingConfirmation() {
        return running && step == Step.AWAIT;
    }

    /** The in-flight listing total while waiting for the server's confirmation; null otherwise. */
    public static Double awaitingTotal() {
        return running && step == Step.AWAIT && current != null ? current.price() : null;
    }

    /** Prefixes of the reasons given for rotation reclaims. */
    public static final String FLASH_TAG = "rich flash: ", FLASH_OVER_TAG = "rich flash over: ";

    public static void toggle() {
        if (running) { requestStop("Rich Seller key"); return; }
        start();
    }

    public static void start() {
        class_310 mc = class_310.method_1551();
        Config cfg = Config.INSTANCE;
        if (!Modes.claim(Modes.Mode.RICH_SELLER)) return;
        if (cfg.richMinPrice > cfg.richMaxPrice) {
            Compat.say("§cRich Seller:§r min price is above max price (Rich Seller menu).");
            return;
        }
        running = true;
        stopping = false;
        SESSION = new Stats();
        SESSION.since = System.currentTimeMillis();
        sessionMaxPrice = Double.MAX_VALUE;
        failures = 0;
        live = null;
        current = null;
        noCandidateSince = 0;
        sentCmd = null;
        restoreHotbar = Compat.selectedSlot(mc.field_1724);
        long now = System.currentTimeMillis();

        // If the ledger still has a rich listing up, take it back first.
        for (Portfolio.Listing l : new ArrayList<>(Portfolio.INSTANCE.active))
            if ("rich".equals(l.source)) { live = l; break; }
        // Only the first rich listing found in the ledger is taken back before listing starts.
        go(live != null ? Step.OPEN : Step.PICK, now);
        if (live != null) Compat.say("§6Rich Seller:§r " + live.name + " is still up at $" + Money.fmt(live.price)
                + " — taking it back first.");

        EventLog.log("rich.start", "maxValue", cfg.richMaxItemValue, "listSec", cfg.richListSec);
        Compat.say("§6Rich Seller ON§r — items worth up to $" + Money.fmt(cfg.richMaxItemValue)
                + " go up one at a time for $" + Money.fmt(cfg.richMinPrice) + "–$" + Money.fmt(cfg.richMaxPrice)
                + ", " + cfg.richListSec + "s each. Same key stops it (takes the last one back first), "
                + "F9 stops at once.");
    }

    /** Request a clean stop: the current listing is taken back first, then it turns off. With nothing up,
     *  stops immediately. */
    public static void requestStop(String why) {
        if (!running) return;
        // While AWAIT is pending the listing may still be confirmed, so the stop is deferred even
        // though nothing is live yet.
        if (live == null && step != Step.AWAIT) { stop(why); return; }
        stopping = true;
        // Zeroing liveUntil makes the next LIVE tick move straight to OPEN to take the listing
        // back.
        liveUntil = 0; // end the display wait immediately
        Compat.say("§6Rich Seller:§r stopping — taking back " + (live != null ? live.name : "the last listing")
                + " first (F9 to stop at once).");
    }

    public static void stop(String why) {
        if (!running) return;
        running = false;
        stopping = false;
        class_310 mc = class_310.method_1551();
        // The hotbar slot saved at start is restored only if it is a valid row index (0–8).
        if (mc.field_1724 != null && restoreHotbar >= 0 && restoreHotbar < 9) {
            Compat.selectHotbar(mc.field_1724, restoreHotbar);
        }
        EventLog.log("rich.stop", "why", why, "listings", SESSION.listings);
        // During a reconnect the live listing is left alone and no summary is printed; the seller
        // is expected to turn back on after rejoining.
        if (Reconnect.busy()) {
            Compat.say("§6Rich Seller§r paused — reconnecting, it turns back on after rejoining.");
            saveIfDirty();
            return;
        }
        String left = live != null
                ? " §e" + live.name + " is still listed at $" + Money.fmt(live.price)
                + " — take it back from Your Items if you want it." : "";
        Compat.say("§6Rich Seller OFF§r (" + why + ") — " + SESSION.listings + " listed, " + SESSION.sold
                + " sold, " + Portfolio.signed(SESSION.profit) + " this run." + left);
        saveIfDirty();
    }

    private static void go(Step s, long now) {
        step = s;
        stepAt = now;
        if (s != Step.TAKE && s != Step.BACK) retries = 0; // a take-back's retries span its TAKE and BACK steps
    }

    public static void tick(class_310 mc) {
        if (!running) return;
        class_746 p = mc.field_1724;
        if (p == null || mc.method_1562() == null) { stop("disconnected"); return; }
        if (PassiveEngine.running()) { stop("AH Scalp started"); return; }
        Config cfg = Config.INSTANCE;
        long now = System.currentTimeMillis();
        class_437 sc = mc.field_1755;

        // The purchase-confirm dialog opened by our buy click is verified against the rebuy (item, amount,
        // price limit) before Yes is pressed; a mismatch closes it and gives up the rebuy.
        if (step == Step.RB_WAIT && ConfirmDialog.isDialog(sc) && rb != null && rbTarget != null) {
            if (!confirmClicked) {
                confirmClicked = true;
                dialogAt = now;
                ConfirmDialog.Seen seen = ConfirmDialog.read(sc);
                String bad = ConfirmDialog.looksLikeConfirm(seen)
                        ? ConfirmDialog.verify(seen, rb.key(), rb.name(), rb.lot(),
                                Math.min(rb.maxPrice(), rbTarget.price().hi()), cfg)
                        : "not a buy confirmation";
                if (bad == null && !ConfirmDialog.pressYes(sc, seen)) bad = "couldn't find its Confirm button";
                JsonObject d = ConfirmDialog.describe(seen, bad);
                d.addProperty("item", rb.name() + " x" + rb.lot() + " @ " + rbTarget.price().mid());
                EventLog.log("rich.dialog", d);
                if (bad == null) {
                    deadline = now + 5000;
                    return;
                }
                Compat.say("§cRich Seller:§r refused a buy confirmation — " + bad + ".");
                Compat.closeScreen(sc);
                rebuyGiveUp(now, bad);
                return;
            }
            // Within 2.5s of acting on the dialog nothing else runs. After that, a dialog that is
            // still open is treated as an unexpected screen.
            if (now - dialogAt < 2500) return;
        }

        // Any other screen than a container or chat after a buy click is cancelled.
        if (step == Step.RB_WAIT && sc != null
                && !(sc instanceof class_465) && !(sc instanceof class_408)) {
            EventLog.log("rich.unexpectedScreen", "screen", sc.getClass().getSimpleName());
            Compat.say("§cRich Seller:§r an unexpected screen opened after a buy click — cancelled it, nothing confirmed.");
            Compat.closeScreen(sc);
            rebuyGiveUp(now, "unexpected screen");
            return;
        }

        // Yield to non-container screens and the player's own inventory.
        if (sc != null && (!(sc instanceof class_465) || sc instanceof class_490)) {
            status = "paused while you're in a menu";
            deadline = Math.max(deadline, now + 2000);
            return;
        }
        if (now < nextActionAt) return;
        // A rejected command is sent again once the cooldown allows.
        if (sentCmd != null && Capture.wasRejected(sentCmd, sentAt)) {
            if (now < PassiveEngine.commandReadyAt(cfg)) return;
            EventLog.log("command.resend", "cmd", sentCmd, "by", "rich");
            command(sentCmd, now);
            deadline = Math.max(deadline, now + 4000);
            return;
        }
        // LIVE and PICK can wait for a long time on purpose, so they are exempt. Any other step
        // that has not moved on within 45s counts as a failure.
        if (step != Step.LIVE && step != Step.PICK && now - stepAt > 45000) {
            fail(now, "stuck at " + step.name().toLowerCase());
            return;
        }

        try {
            switch (step) {
                case PICK -> pick(mc, p, cfg, now);
                case SELECT -> select(mc, p, cfg, now);
                case SEND -> send(mc, p, cfg, now);
                case AWAIT -> await(mc, p, cfg, now);
                case LIVE -> liveStep(cfg, now);
                case OPEN -> open(mc, p, cfg, now);
                case YOURS -> yours(mc, cfg, now);
                case TAKE -> take(mc, cfg, now);
                case BACK -> back(mc, p, cfg, now);
                case RB_OPEN -> rbOpen(mc, p, cfg, now);
                case RB_FILTER -> rbFilter(mc, cfg, now);
                case RB_FIND -> rbFind(mc, cfg, now);
                case RB_WAIT -> rbWait(mc, p, cfg, now);
                case HOME -> home(mc, p, cfg, now);
            }
        } catch (Exception e) {
            EventLog.error("rich.tick", e.toString());
            go(Step.PICK, now);
            nextActionAt = now + 1000;
        }
    }

    private static void pick(class_310 mc, class_746 p, Config cfg, long now) {
        if (stopping) { stop("stopped"); return; }
        if (mc.field_1755 instanceof class_465) {
            Compat.closeContainer(p);
            nextActionAt = now + Math.max(32, cfg.passiveMenuCloseWaitMs);
            return;
        }
        // Order matters: a returned item is homed before anything else, queued rebuys come before
        // new listings, and the slot limit is checked only when listing something new.
        if (pendingHome != null) { go(Step.HOME, now); return; }
        if (!REBUYS.isEmpty() && cfg.richRebuy) {
            rb = REBUYS.peek();
            rbTries = 0;
            go(Step.RB_OPEN, now);
            return;
        }
        if (Portfolio.INSTANCE.slotsUsed() >= cfg.maxAuctionSlots) {
            status = "AH slots full — waiting";
            nextActionAt = now + 5000;
            return;
        }
        Cand c = candidate(p, cfg, now);
        if (c == null) {
            if (noCandidateSince == 0) noCandidateSince = now;
            status = "nothing to list: no item worth ≤ $" + Money.fmt(cfg.richMaxItemValue) + " with a known price";
            // The seller stops only after 30s with no candidate, so brief gaps (an item in
            // transit, a price not yet known) do not end the session.
            if (now - noCandidateSince > 30000) { stop("nothing left to list"); return; }
            nextActionAt = now + 2000;
            return;
        }
        noCandidateSince = 0;
        current = c;
        LAST_TURN.put(c.key(), now); // this item goes to the back of the queue for its next turn
        if (c.invIndex() >= 9) {
            // Main-inventory items need a hotbar slot. Prefer an empty one (no displacement).
            hotbar = -1;
            for (int i = 0; i < 9; i++) {
                if (p.method_31548().method_5438(i).method_7960()) { hotbar = i; break; }
            }
            if (hotbar < 0) {
                hotbar = Compat.selectedSlot(p); // full row: displace the selected item
                // With every row slot occupied, the selected slot is used and the candidate is
                // marked displaced. onListedChat then moves what now sits in the item's old slot
                // back into the row.
                current = c = new Cand(c.invIndex(), c.key(), c.name(), c.search(), c.lot(), c.value(), c.price(), true);
            }
            Compat.swapToHotbar(p, c.invIndex(), hotbar);
            Compat.selectHotbar(p, hotbar);
        } else {
            hotbar = c.invIndex();
            Compat.selectHotbar(p, hotbar);
        }
        status = "putting up " + c.name() + " x" + c.lot() + " for $" + Money.fmt(c.price());
        go(Step.SELECT, now);
        nextActionAt = now + 200;
    }

    /** The next item to list: not on the keep list, not timed, with a known value within the limit and a
     *  valid price; least recently listed first. */
    private static Cand candidate(class_746 p, Config cfg, long now) {
        Set<String> keep = AutoSell.keepList();
        Cand best = null;
        long bestTurn = Long.MAX_VALUE;
        Map<String, Boolean> seen = new HashMap<>();
        for (int i = 0; i < 36; i++) {
            class_1799 st = p.method_31548().method_5438(i);
            if (st.method_7960()) continue;
            String key = ItemInfo.key(st);
            // Only the first slot of each item key is considered, so one item never gets two turns
            // in a single pass.
            if (keep.contains(key) || seen.containsKey(key)) continue; // first slot of each item only
            seen.put(key, true);
            // Timed items are skipped.
            if (TimedItems.remainingMs(ItemInfo.lore(st)) >= 0) continue;
            double value = AutoSell.best(key, st.method_7947(), now).value();
            if (value <= 0 || value > cfg.richMaxItemValue) continue;
            // Lower bound example: value 3,000, min multiple 4, min price 10,000 gives lo =
            // 12,000. A price is drawn for every eligible item, not just the one chosen.
            double price = pickPrice(Math.max(cfg.richMinPrice, value * Math.max(1, cfg.richMinMultiple)), cfg.richMaxPrice);
            if (price <= 0) continue;
            // Items never listed have a turn of 0 and go first. Strict < keeps the lowest
            // inventory index on ties.
            long turn = LAST_TURN.getOrDefault(key, 0L);
            if (turn < bestTurn) {
                bestTurn = turn;
                best = new Cand(i, key, ItemInfo.name(st), ItemInfo.searchName(st), st.method_7947(), value, price, false);
            }
        }
        return best;
    }

    private static void select(class_310 mc, class_746 p, Config cfg, long now) {
        class_1799 hand = p.method_31548().method_5438(hotbar);
        // The whole stack is listed: the held count must equal the candidate's lot exactly.
        boolean ready = !hand.method_7960() && ItemInfo.key(hand).equals(current.key()) && hand.method_7947() == current.lot();
        if (!ready) {
            // The swap is given 1.5s to show up in the hand before this counts as a failure.
            if (now - stepAt < 1500) return;
            EventLog.log("rich.moveFailed", "item", current.name());
            fail(now, "couldn't get " + current.name() + " into the hand");
            return;
        }
        if (Compat.selectedSlot(p) != hotbar) Compat.selectHotbar(p, hotbar);
        go(Step.SEND, now);
    }

    private static void send(class_310 mc, class_746 p, Config cfg, long now) {
        if (mc.field_1755 instanceof class_465) {
            Compat.closeContainer(p);
            nextActionAt = now + Math.max(32, cfg.passiveMenuCloseWaitMs);
            return;
        }
        if (now < PassiveEngine.commandReadyAt(cfg)) { status = "waiting for the command cooldown"; return; }
        String cmd = String.format(cfg.sellCommand, SellEngine.priceText(cfg, current.price()));
        confirmClicked = false;
        EventLog.log("rich.send", "cmd", cmd, "value", current.value());
        command(cmd, now);
        go(Step.AWAIT, now);
        // The confirmation is waited on for at least 3s, whatever the configured timeout.
        deadline = now + Math.max(3000, cfg.confirmTimeoutMs);
    }

    /** Confirm menu: wait for it and click the Confirm button. */
    private static void await(class_310 mc, class_746 p, Config cfg, long now) {
        if (!confirmClicked) confirmClicked = clickConfirm(mc);
        if (now > deadline) fail(now, "the server didn't confirm the listing");
    }

    /** Clicks the Confirm button of an open CONFIRM menu; true once clicked. Also used by SellEngine. */
    static boolean clickConfirm(class_310 mc) {
        if (mc.field_1755 instanceof class_465<?> cs
                && Capture.currentType == Rules.ScreenType.CONFIRM) {
            for (class_1735 s : Capture.contentSlots(cs.method_17577())) {
                class_1799 st = s.method_7677();
                if (!st.method_7960() && Rules.loreAny("confirmButton", ItemInfo.name(st))) {
                    Compat.clickSlot(cs.method_17577().field_7763, s.field_7874);
                    return true;
                }
            }
        }
        return false;
    }

    /** Chat path: the listing confirmation. */
    public static boolean onListedChat(Rules.ChatHit hit) {
        if (!(running && step == Step.AWAIT && current != null)) return false;
        long now = System.currentTimeMillis();
        Portfolio.INSTANCE.onListed(current.key(), current.name(), current.lot(), current.price(), "rich", now);
        // If several ledger entries match (same key and lot, price within 1, rich source), the
        // last one becomes the live listing.
        for (Portfolio.Listing l : Portfolio.INSTANCE.active) {
            if (l.key.equals(current.key()) && l.lot == current.lot()
                    && Math.abs(l.price - current.price()) < 1 && "rich".equals(l.source)) live = l;
        }
        // Capture what it cost us (avg buy price per unit × lot) so the sale line can show real profit.
        double cost = Portfolio.INSTANCE.unitCost(current.key());
        // The cost is the average unit cost times the lot. With no buy history the item's
        // estimated value is used, so the sale line still shows a profit figure.
        COST_AT_LISTING.put(sig(current.key(), current.lot(), current.price()),
                cost > 0 ? cost * current.lot() : current.value());
        count(st -> st.listings++);
        LIVE_HOME.put(current.key() + "|" + current.lot(),
                new Home(current.invIndex(), current.key(), current.lot(), current.search()));
        // Put the item displaced from the hotbar back there.
        class_746 player = mc().field_1724;
        // The displaced item is put back only if the row slot is empty again, meaning the listed
        // stack really left it.
        if (current.displaced() && player != null && hotbar >= 0
                && player.method_31548().method_5438(hotbar).method_7960()) {
            Compat.moveInventorySlot(player, current.invIndex(), hotbar);
        }
        EventLog.log("rich.listed", "item", current.name(), "price", current.price());
        status = current.name() + " up for $" + Money.fmt(current.price());
        // Each listing stays up for at least 5s, whatever the setting.
        liveUntil = now + Math.max(5, Config.INSTANCE.richListSec) * 1000L;
        failures = 0;
        go(Step.LIVE, now);
        return true;
    }

    /** Chat path: the server refused. Learn the cap, then recover. */
    public static boolean onListFailed(String text) {
        if (!(running && step == Step.AWAIT && current != null)) return false;
        // Only refusal texts that mention a maximum or limit lower the ceiling. Any other refusal
        // is just a failure and is retried.
        if (text.toLowerCase().matches(".*(max|maximum|too (high|much|expensive)|limit|cannot exceed).*")) {
            // The ceiling for the rest of the session becomes half the refused price, and never
            // less than the minimum price. Example: refused at 2,000,000 means later picks stay at
            // or under 1,000,000.
            sessionMaxPrice = Math.max(Config.INSTANCE.richMinPrice, current.price() / 2);
            Compat.say("§eRich Seller:§r the server won't take $" + Money.fmt(current.price())
                    + " — trying up to $" + Money.fmt(sessionMaxPrice) + ".");
        }
        fail(System.currentTimeMillis(), "listing refused: " + text);
        return true;
    }

    private static String sentCmd;
    private static long sentAt;
    private static void command(String cmd, long now) {
        Compat.sendCommand(cmd);
        sentCmd = cmd;
        sentAt = now;
    }

    /** The listing popup was refused while waiting for a listing: stop. */
    public static void onDialogRefused(String why) {
        if (!(running && step == Step.AWAIT && current != null)) return;
        EventLog.log("rich.dialogRefused", "why", why);
        stop("listing popup refused: " + why);
    }

    private static void fail(long now, String why) {
        failures++;
        EventLog.log("rich.fail", "why", why, "n", failures);
        current = null;
        sentCmd = null;
        if (mc().field_1724 != null && mc().field_1755 instanceof class_465) {
            Compat.closeContainer(mc().field_1724);
        }
        go(live != null ? Step.OPEN : Step.PICK, now);
        // Backoff grows by 1s per consecutive failure, capped at 5s. A live listing sends the next
        // step to OPEN, so it is taken back before anything new is listed.
        nextActionAt = now + 1000L * Math.min(5, failures);
        int max = Math.max(1, Config.INSTANCE.richRetries);
        if (failures <= max) {
            status = "retrying (" + failures + "/" + max + "): " + why;
            if (failures >= 2) Compat.say("§eRich Seller:§r " + why + " — retry " + failures + "/" + max + ".");
            return;
        }
        // After more than richRetries failures (at least 1) the counter resets and a reconnect is
        // asked for. The seller stops only if no reconnect was started.
        failures = 0;
        if (Reconnect.request("Rich Seller: " + why)) return;
        stop(max + " retries failed (" + why + ")");
    }

    private static class_310 mc() {
        return class_310.method_1551();
    }

    // ---- display + reclaim of our own listing ----

    private static void liveStep(Config cfg, long now) {
        if (live == null || !Portfolio.INSTANCE.active.contains(live)) {
            live = null;
            go(Step.PICK, now); // gone (sold or reclaimed elsewhere)
            return;
        }
        long left = liveUntil - now;
        status = live.name + " up for $" + Money.fmt(live.price)
                + (left > 0 ? " — " + (left / 1000 + 1) + "s left" : "");
        if (left <= 0) go(Step.OPEN, now); // its turn is over: take it back, list the next
    }

    /** Opens the auction screen to take the live listing back. */
    private static void open(class_310 mc, class_746 p, Config cfg, long now) {
        if (live == null || !Portfolio.INSTANCE.active.contains(live)) { live = null; go(Step.PICK, now); return; }
        if (mc.field_1755 instanceof class_465 && Capture.currentType == Rules.ScreenType.YOUR_ITEMS) {
            go(Step.TAKE, now);
            return;
        }
        if (mc.field_1755 instanceof class_465 && Capture.currentType == Rules.ScreenType.AUCTION) {
            go(Step.YOURS, now);
            return;
        }
        if (mc.field_1755 instanceof class_465) {
            // Another container: close it first.
            Compat.closeContainer(p);
            nextActionAt = now + Math.max(32, cfg.passiveMenuCloseWaitMs);
            return;
        }
        if (now < PassiveEngine.commandReadyAt(cfg)) {
            status = "taking back " + live.name + ": waiting for the command cooldown";
            return;
        }
        command(cfg.ahCommand, now);
        status = "taking back " + live.name;
        go(Step.YOURS, now);
        deadline = now + cfg.passiveOpenTimeoutMs;
    }

    private static void yours(class_310 mc, Config cfg, long now) {
        if (mc.field_1755 instanceof class_465<?> cs) {
            if (Capture.currentType == Rules.ScreenType.YOUR_ITEMS) { go(Step.TAKE, now); deadline = now + 5000; return; }
            // A 150ms wait after the screen opens lets its contents arrive before the button slot
            // is read.
            if (Capture.currentType == Rules.ScreenType.AUCTION && now - Capture.lastScreenOpenAt() >= 150) {
                // A configured slot past the end of the menu is treated as an empty button.
                class_1799 btn = cfg.yourItemsSlot < cs.method_17577().field_7761.size()
                        ? cs.method_17577().field_7761.get(cfg.yourItemsSlot).method_7677() : class_1799.field_8037;
                if (btn.method_7960()) { if (now > deadline) retryOpen(now, "no Your Items button"); return; }
                Compat.clickSlot(cs.method_17577().field_7763, cfg.yourItemsSlot);
                go(Step.TAKE, now);
                deadline = now + 5000;
                return;
            }
        }
        if (now > deadline) retryOpen(now, "/" + cfg.ahCommand + " didn't open");
    }

    private static void take(class_310 mc, Config cfg, long now) {
        if (live == null || !Portfolio.INSTANCE.active.contains(live)) { live = null; finishTake(mc, now); return; }
        if (!(mc.field_1755 instanceof class_465<?> cs) || Capture.currentType != Rules.ScreenType.YOUR_ITEMS) {
            if (now > deadline) retryOpen(now, "Your Items didn't open");
            return;
        }
        // Clicking on a scan older than 150ms could hit a slot from the previous screen.
        if (now - Capture.lastScreenOpenAt() < 150) return; // wait for a fresh scan of this screen
        int slot = PassiveEngine.findListingSlot(cs, live);
        if (slot < 0) {
            if (now - stepAt < 2500) return; // scan may be stale after the open-click — look a bit longer
            EventLog.log("rich.notFound", "item", live.name, "price", live.price);
            Compat.say("§eRich Seller:§r couldn't find " + live.name + " ($" + Money.fmt(live.price)
                    + ") in Your Items — sold or expired? Moving on.");
            live = null;
            finishTake(mc, now);
            return;
        }
        invBefore = counts(mc.field_1724);
        snapshotSlots(mc.field_1724); // diffed at HOME to find where the item lands
        confirmClicked = false;
        Compat.clickSlot(cs.method_17577().field_7763, slot);
        go(Step.BACK, now); // a Confirm popup may open; BACK handles it
        deadline = now + 4000;
    }

    private static void back(class_310 mc, class_746 p, Config cfg, long now) {
        // Take-back confirm popup: click Confirm.
        if (!confirmClicked && mc.field_1755 instanceof class_465<?> cs
                && Capture.currentType == Rules.ScreenType.CONFIRM) {
            for (class_1735 s : Capture.contentSlots(cs.method_17577())) {
                class_1799 st = s.method_7677();
                if (!st.method_7960() && Rules.loreAny("confirmButton", ItemInfo.name(st))) {
                    Compat.clickSlot(cs.method_17577().field_7763, s.field_7874);
                    confirmClicked = true;
                    break;
                }
            }
        }
        if (live == null) { finishTake(mc, now); return; }
        // Arrival is measured as the rise in the total count of this key across all 36 slots, so
        // it works whether the stack lands in an empty slot or merges into an existing one.
        int got = counts(p).getOrDefault(live.key, 0) - invBefore.getOrDefault(live.key, 0);
        if (got >= live.lot) {
            // The listing is removed from the ledger only once the full lot is back.
            Portfolio.INSTANCE.removeListing(live); // back in inventory -> clear the slot
            COST_AT_LISTING.remove(sig(live.key, live.lot, live.price));
            Home h = LIVE_HOME.remove(live.key + "|" + live.lot);
            // The item is moved back to its original slot only if the slot is known.
            if (h != null && h.slot() >= 0) pendingHome = h;
            EventLog.log("rich.reclaimed", "item", live.name, "price", live.price);
            failures = 0;
            live = null;
            finishTake(mc, now);
            return;
        }
        if (now > deadline) {
            if (++retries <= 2) { go(Step.TAKE, now); deadline = now + 4000; return; } // click didn't take
            fail(now, "couldn't take back " + live.name);
        }
    }

    private static void finishTake(class_310 mc, long now) {
        if (mc.field_1724 != null && mc.field_1755 instanceof class_465) {
            Compat.closeContainer(mc.field_1724);
        }
        // The extra 100ms on top of the close wait lets the container finish closing before the
        // next step.
        nextActionAt = now + Math.max(32, Config.INSTANCE.passiveMenuCloseWaitMs) + 100;
        go(Step.PICK, now); // list the next item
    }

    private static void retryOpen(long now, String why) {
        EventLog.log("rich.openRetry", "why", why);
        fail(now, why);
    }

    private static Map<String, Integer> counts(class_746 p) {
        Map<String, Integer> m = new HashMap<>();
        if (p == null) return m;
        for (int i = 0; i < 36; i++) {
            class_1799 st = p.method_31548().method_5438(i);
            if (!st.method_7960()) m.merge(ItemInfo.key(st), st.method_7947(), Integer::sum);
        }
        return m;
    }

    // ---- rebuy: keep the rotation stocked ----
    //
    // A sold rich item is bought back on the auction: search for it, sort by lowest price, click the
    // cheapest listing of that item up to the limit, and confirm after checking the confirmation.

    private static void rbOpen(class_310 mc, class_746 p, Config cfg, long now) {
        // With no rebuy set, this returns to PICK.
        if (rb == null) { go(Step.PICK, now); return; }
        if (mc.field_1755 instanceof class_465) {
            Compat.closeContainer(p);
            nextActionAt = now + Math.max(32, cfg.passiveMenuCloseWaitMs);
            return;
        }
        if (now < PassiveEngine.commandReadyAt(cfg)) {
            status = "rebuying " + rb.name() + ": waiting for the command cooldown";
            return;
        }
        command(String.format(cfg.refreshCommand, rb.search()), now);
        filterClicks = 0;
        navAt = now;
        status = "rebuying " + rb.name() + " (max $" + Money.fmt(rb.maxPrice()) + ")";
        go(Step.RB_FILTER, now);
        deadline = now + cfg.passiveOpenTimeoutMs;
    }

    /** True once the screen was redrawn after the last navigation and has stayed for at least 150ms. */
    private static boolean settled(long now) {
        long redrawn = Math.max(Capture.lastScreenOpenAt(), Capture.lastScanAt());
        // A redraw at or before the last click could still show the old page, so the screen must
        // be redrawn after navAt and then stay unchanged for 150ms.
        return redrawn > navAt && now - redrawn >= 150;
    }

    /** Clicks the sort button until the search is sorted by lowest price (at most 6 clicks), then moves on to
     *  finding the item. */
    private static void rbFilter(class_310 mc, Config cfg, long now) {
        if (!(mc.field_1755 instanceof class_465<?> cs) || Capture.currentType != Rules.ScreenType.AUCTION
                || !settled(now)) {
            if (now > deadline) rebuyRetry(now, "search didn't open");
            return;
        }
        String f = Capture.currentFilter;
        // An unknown sort is waited on for up to 1.5s, then the search is used as it is.
        if (!f.contains("lowest") && (!f.equals("unknown") || now - stepAt <= 1500) && filterClicks < 6) {
            // An unread sort is waited on rather than clicked, since a click could cycle past the
            // lowest-price order.
            if (f.equals("unknown")) return; // not read yet: wait
            // Each click resets navAt, so the next check waits for the redrawn page. The deadline
            // allows 4s per click.
            Compat.clickSlot(cs.method_17577().field_7763, cfg.filterSlot);
            filterClicks++;
            navAt = now;
            deadline = now + 4000;
            return;
        }
        go(Step.RB_FIND, now);
    }

    /** Picks the cheapest foreign listing of the item at or under the limit, re-checks the live slot, and
     *  clicks it. */
    private static void rbFind(class_310 mc, Config cfg, long now) {
        if (!(mc.field_1755 instanceof class_465<?> cs) || Capture.currentType != Rules.ScreenType.AUCTION
                || !settled(now)) {
            if (now - stepAt > 4000) rebuyRetry(now, "search page not ready");
            return;
        }
        Capture.PageEntry best = null;
        double cheapest = -1;
        for (Capture.PageEntry e : Capture.LAST_PAGE) {
            Flipper.Listing l = e.listing();
            // Our own listings are never rebought. Only the same key and lot with a readable price
            // qualify.
            if (l.ours() || !l.key().equals(rb.key()) || l.lot() != rb.lot() || !l.price().valid()) continue;
            // The cheapest price is tracked before the limit check, so the give-up message can
            // report what the item actually costs.
            if (cheapest < 0 || l.price().mid() < cheapest) cheapest = l.price().mid();
            // The 0.5 allowance absorbs rounding in displayed prices. A listing is skipped when
            // even the top of its price range is over the limit.
            if (l.price().hi() > rb.maxPrice() + 0.5) continue;
            if (best == null || l.price().mid() < best.listing().price().mid()) best = e;
        }
        if (best == null) {
            rebuyGiveUp(now, cheapest > 0 ? "cheapest is $" + Money.fmt(cheapest) + ", over the $"
                    + Money.fmt(rb.maxPrice()) + " limit" : "none listed right now");
            return;
        }
        class_1799 st = best.slot() < cs.method_17577().field_7761.size()
                ? cs.method_17577().field_7761.get(best.slot()).method_7677() : class_1799.field_8037;
        Money.Range pr = st.method_7960() ? Money.Range.NONE : Capture.loreRange("price", ItemInfo.lore(st));
        if (st.method_7960() || !ItemInfo.key(st).equals(rb.key()) || st.method_7947() != rb.lot() || !pr.valid()
                || pr.hi() > rb.maxPrice() + 0.5) { // live slot no longer matches the page: re-read instead of clicking
            // Resetting navAt makes settled() wait for a fresh redraw before this page is used
            // again.
            navAt = now;
            return;
        }
        rbTarget = best.listing();
        rbSlot = best.slot();
        invBefore = counts(mc.field_1724);
        snapshotSlots(mc.field_1724);
        confirmClicked = false;
        Capture.addPendingBuy(rb.key(), rb.name(), rb.lot(), pr, false);
        Compat.clickSlot(cs.method_17577().field_7763, rbSlot);
        EventLog.log("rich.rebuyClick", "item", rb.name(), "price", pr.mid());
        go(Step.RB_WAIT, now); // a confirm dialog is verified and confirmed at the top of tick
        deadline = now + 5000;
    }

    /** Handles a chest-style confirm menu (verified before confirming) and detects the purchase landing in
     *  the inventory. */
    private static void rbWait(class_310 mc, class_746 p, Config cfg, long now) {
        if (!confirmClicked && mc.field_1755 instanceof class_465<?> cs
                && Capture.currentType == Rules.ScreenType.CONFIRM) {
            // Verify the popup's own item/quantity/price before confirming — never confirm blind.
            String bad = null;
            boolean sawItem = false;
            for (class_1735 s : Capture.contentSlots(cs.method_17577())) {
                class_1799 st = s.method_7677();
                // Empty slots and the confirm button are skipped. The first slot with a readable
                // price is taken as the item being bought.
                if (st.method_7960() || Rules.loreAny("confirmButton", ItemInfo.name(st))) continue;
                Money.Range pr = Capture.loreRange("price", ItemInfo.lore(st));
                if (!pr.valid()) continue;
                sawItem = true;
                if (!ItemInfo.key(st).equals(rb.key()) || st.method_7947() != rb.lot()) {
                    bad = "it's " + ItemInfo.name(st) + " x" + st.method_7947();
                } else if (pr.hi() > rb.maxPrice() + 0.5) {
                    bad = "price $" + Money.fmt(pr.mid()) + " is over the $" + Money.fmt(rb.maxPrice()) + " limit";
                }
                break;
            }
            // If no priced stack is found, the confirmation is refused, never confirmed blind.
            if (!sawItem) bad = "couldn't see which item it's for";
            if (bad != null) {
                Compat.say("§cRich Seller:§r refused a buy confirmation — " + bad + ".");
                Compat.closeContainer(p);
                rebuyGiveUp(now, bad);
                return;
            }
            for (class_1735 s : Capture.contentSlots(cs.method_17577())) {
                class_1799 st = s.method_7677();
                if (!st.method_7960() && Rules.loreAny("confirmButton", ItemInfo.name(st))) {
                    Compat.clickSlot(cs.method_17577().field_7763, s.field_7874);
                    confirmClicked = true;
                    break;
                }
            }
        }
        int got = counts(p).getOrDefault(rb.key(), 0) - invBefore.getOrDefault(rb.key(), 0);
        if (got >= rb.lot()) {
            double paid = rbTarget.price().mid();
            // Example: value 5,000 and paid 4,000 add +1,000 to profit; paid 6,000 adds -1,000.
            // With no known value the rebuy adds nothing to profit.
            double gain = rb.value() > 0 ? rb.value() - paid : 0; // value kept minus what the rebuy cost
            count(st -> { st.rebuys++; st.rebuySpent += paid; st.profit += gain; });
            EventLog.log("rich.rebought", "item", rb.name(), "paid", paid);
            Compat.say("§6Rich Seller:§r bought another " + rb.name() + " x" + rb.lot()
                    + " for $" + Money.fmt(paid) + " — back in rotation.");
            // A home of -1 means the slot the item came from is unknown, so it is left where it
            // lands.
            if (rb.home() >= 0) pendingHome = new Home(rb.home(), rb.key(), rb.lot(), rb.search());
            // The rebuy is removed from the queue only after the item has arrived. A failed
            // attempt stays at the head and is retried.
            REBUYS.poll();
            rb = null;
            failures = 0;
            if (mc.field_1755 instanceof class_465) Compat.closeContainer(p);
            nextActionAt = now + Math.max(32, cfg.passiveMenuCloseWaitMs) + 100;
            go(Step.HOME, now);
            return;
        }
        if (now > deadline) rebuyRetry(now, "the buy didn't go through");
    }

    private static void rebuyRetry(long now, String why) {
        EventLog.log("rich.rebuyRetry", "why", why, "n", rbTries + 1);
        // A rebuy gets three attempts, then it is dropped from the queue.
        if (++rbTries >= 3) { rebuyGiveUp(now, why); return; }
        go(Step.RB_OPEN, now);
        nextActionAt = now + 500;
    }

    private static void rebuyGiveUp(long now, String why) {
        // Giving up always drops the head of the queue, which is the rebuy being worked.
        Rebuy r = REBUYS.poll();
        EventLog.log("rich.rebuySkipped", "item", r == null ? "?" : r.name(), "why", why);
        if (r != null) Compat.say("§eRich Seller:§r didn't rebuy " + r.name() + " — " + why + ".");
        rb = null;
        class_310 mc = mc();
        if (mc.field_1724 != null && mc.field_1755 instanceof class_465) Compat.closeContainer(mc.field_1724);
        nextActionAt = now + Math.max(32, Config.INSTANCE.passiveMenuCloseWaitMs) + 100;
        go(Step.PICK, now);
    }

    private static void snapshotSlots(class_746 p) {
        for (int i = 0; i < 36; i++) {
            var st = p == null ? class_1799.field_8037 : p.method_31548().method_5438(i);
            // Empty slots are stored as "", which never equals a key#count string, so any slot
            // that was empty counts as a place the item could have arrived.
            slotsBefore[i] = st.method_7960() ? "" : ItemInfo.key(st) + "#" + st.method_7947();
        }
    }

    /** Moves an item that came back (reclaimed or rebought) to the slot it was listed from, if that slot is
     *  free. The arrived slot is one that didn't hold the item before the click. */
    private static void home(class_310 mc, class_746 p, Config cfg, long now) {
        Home h = pendingHome;
        if (h == null) { go(Step.PICK, now); return; }
        if (mc.field_1755 instanceof class_465) { // close the open container first
            Compat.closeContainer(p);
            nextActionAt = now + Math.max(32, cfg.passiveMenuCloseWaitMs) + 50;
            return;
        }
        String want = h.key() + "#" + h.lot();
        int landed = -1;
        for (int i = 0; i < 36; i++) {
            var st = p.method_31548().method_5438(i);
            if (st.method_7960() || !(ItemInfo.key(st) + "#" + st.method_7947()).equals(want)) continue;
            // A match in the home slot itself ends the search. Otherwise the first slot whose
            // contents changed to this key#count is taken as the arrival slot.
            if (i == h.slot()) { landed = i; break; }          // already in its home slot
            if (!want.equals(slotsBefore[i]) && landed < 0) landed = i; // arrived here, not already-owned
        }
        // The server is given 2s to deliver the item. After that the move is dropped and listing
        // continues.
        if (landed < 0 && now - stepAt < 2000) return;         // give the server a moment
        pendingHome = null;
        go(Step.PICK, now);
        if (landed < 0 || landed == h.slot()) return;
        // If something else now occupies the home slot, the item stays where it landed.
        if (!p.method_31548().method_5438(h.slot()).method_7960()) {
            EventLog.log("rich.homeTaken", "slot", h.slot(), "item", h.key());
            return;
        }
        Compat.moveInventorySlot(p, landed, h.slot());
        EventLog.log("rich.homed", "item", h.key(), "move", landed + "->" + h.slot());
        nextActionAt = now + 200;
    }

    // ---- rotation flashes ----
    //
    // An engine listing left unsold past the grace time is taken back by the passive engine and put up at a
    // rich price for a short while, then taken back again and returned to its normal price.

    /** Epoch when the next rotation turn may fire. */
    private static long nextRotateAt;
    /** key|lot -> price the next engine listing of this item should go up at; entries expire after five
     *  minutes. */
    private static final Map<String, Double> FLASH_PENDING = new HashMap<>();
    private static final Map<String, Long> FLASH_PENDING_AT = new HashMap<>();
    /** key|lot -> {endAt, price} for flash listings live on the AH. */
    static final Map<String, double[]> FLASH_LIVE = new HashMap<>();
    /** Last flash time per key|lot, so rotation goes round-robin. */
    private static final Map<String, Long> LAST_FLASH = new HashMap<>();

    /** The pending flash price for this item, or null when none is pending (or it expired). */
    public static Double flashPrice(String key, int lot) {
        String k = key + "|" + lot;
        Long at = FLASH_PENDING_AT.get(k);
        // A pending flash price lasts five minutes (300,000ms). After that it is dropped, so a
        // late engine listing goes up at its normal price.
        if (at != null && System.currentTimeMillis() - at > 300000L) {
            FLASH_PENDING.remove(k);
            FLASH_PENDING_AT.remove(k);
            return null;
        }
        return FLASH_PENDING.get(k);
    }

    /** An engine listing went up; if it matches a pending flash, its live window starts now. */
    public static void onEngineListed(String key, int lot, double total, long now) {
        String k = key + "|" + lot;
        Double p = FLASH_PENDING.remove(k);
        FLASH_PENDING_AT.remove(k);
        // The pending entry is used up either way. The flash starts only if the engine listed
        // within 1 of the booked price.
        if (p == null || Math.abs(p - total) > 1) return;
        // Flash windows last at least 10s.
        FLASH_LIVE.put(k, new double[]{now + Math.max(10, Config.INSTANCE.richFlashSec) * 1000L, total});
        double cost = Portfolio.INSTANCE.unitCost(key); // the sale line then shows true profit
        if (cost > 0) COST_AT_LISTING.put(sig(key, lot, total), cost * lot);
        count(st -> { st.listings++; st.flashes++; });
        EventLog.log("rich.flashListed", "key", key, "price", total);
    }

    /** True while this listing is a live flash at its flash price. */
    static boolean isFlashing(Portfolio.Listing l) {
        double[] f = FLASH_LIVE.get(l.key + "|" + l.lot);
        // A listing only counts as flashing at its flash price (within 1). A relisting at a
        // different price is not treated as a flash.
        return f != null && Math.abs(f[1] - l.price) < 1;
    }

    /** True once a live flash's window has closed. */
    static boolean flashOver(Portfolio.Listing l, long now) {
        double[] f = FLASH_LIVE.get(l.key + "|" + l.lot);
        return f != null && now >= f[0];
    }

    /** True when a flash is due to come down or a rotation turn is due. */
    public static boolean passiveWantsYourItems(Config cfg, long now) {
        // A finished flash is always due, even when rotation is turned off.
        for (double[] f : FLASH_LIVE.values()) if (now >= f[0]) return true;
        // Only one flash runs at a time: a new rotation turn waits until nothing is pending or
        // live.
        return cfg.richRotate && now >= nextRotateAt && FLASH_LIVE.isEmpty() && FLASH_PENDING.isEmpty()
                && rotationCandidate(Portfolio.INSTANCE, cfg, now) != null;
    }

    /** The engine listing the next rotation turn would flash, or null when none qualifies: unsold past the
     *  grace time, no expiry, and a rich price within the caps. Least recently flashed first, then oldest. */
    static Portfolio.Listing rotationCandidate(Portfolio pf, Config cfg, long now) {
        Portfolio.Listing best = null;
        long bestTurn = Long.MAX_VALUE;
        for (Portfolio.Listing l : new ArrayList<>(pf.active)) {
            // Only engine listings with a known creation time and no expiry can be flashed.
            if (!"engine".equals(l.source) || l.createdAt <= 0 || l.expiresAt > 0) continue;
            if (now - l.createdAt < cfg.richGraceMin * 60_000L) continue;
            double target = Math.max(cfg.richMinPrice, l.price * Math.max(1, cfg.richMinMultiple));
            // Items whose rich price would be above the configured or learned ceiling are skipped,
            // so a flash is never booked above the cap.
            if (target > Math.min(cfg.richMaxPrice, sessionMaxPrice)) continue; // would flash above the cap
            long turn = LAST_FLASH.getOrDefault(l.key + "|" + l.lot, 0L);
            // Least recently flashed first. Ties go to the older listing, and items never flashed
            // have turn 0.
            if (turn < bestTurn || (turn == bestTurn && best != null && l.createdAt < best.createdAt)) {
                bestTurn = turn;
                best = l;
            }
        }
        return best;
    }

    /** Reclaims for the passive engine: flashes whose window closed, and the next rotation turn when due. */
    static List<Repricer.Stale> rotationWork(Portfolio pf, Config cfg, long now) {
        List<Repricer.Stale> out = new ArrayList<>();
        for (Portfolio.Listing l : new ArrayList<>(pf.active)) {
            if (isFlashing(l) && flashOver(l, now)) {
                out.add(new Repricer.Stale(l, 0, 0, -1, (now - l.createdAt) / 60_000.0, 0, -1,
                        FLASH_OVER_TAG + "up at $" + Money.fmt(l.price) + " for " + Config.INSTANCE.richFlashSec
                                + "s -> back to its normal price"));
            }
        }
        if (cfg.richRotate && now >= nextRotateAt && FLASH_LIVE.isEmpty() && FLASH_PENDING.isEmpty()) {
            Portfolio.Listing l = rotationCandidate(pf, cfg, now);
            if (l != null) {
                out.add(new Repricer.Stale(l, 0, 0, -1, (now - l.createdAt) / 60_000.0, 0, -1,
                        FLASH_TAG + "unsold for " + ((now - l.createdAt) / 60_000) + "m -> up at a rich price for "
                                + cfg.richFlashSec + "s"));
            }
        }
        return out;
    }

    /** The passive engine reclaimed a listing for a reason starting with {@link #FLASH_TAG} or
     *  {@link #FLASH_OVER_TAG}. A finished flash goes back to its normal price; a new flash gets a rich price
     *  booked. Returns false when the reason isn't ours or no price could be picked. */
    public static boolean onPassiveReclaimed(Portfolio.Listing l, String why, long now) {
        String k = l.key + "|" + l.lot;
        if (why.startsWith(FLASH_OVER_TAG)) {
            FLASH_LIVE.remove(k);
            // The cost booked for the flash price is dropped, since that price will not sell now.
            COST_AT_LISTING.remove(sig(l.key, l.lot, l.price));
            SellEngine.boostReprice(l.key, 0);
            return true;
        }
        if (!why.startsWith(FLASH_TAG)) return false;
        Config cfg = Config.INSTANCE;
        double price = pickPrice(Math.max(cfg.richMinPrice, l.price * Math.max(1, cfg.richMinMultiple)), cfg.richMaxPrice);
        // The next turn and this item's turn are recorded even when no price can be picked, so an
        // item that cannot be priced does not take every turn.
        nextRotateAt = now + Math.max(1, cfg.richRotateEveryMin) * 60_000L;
        LAST_FLASH.put(k, now);
        // Returning false means no flash was booked for this reclaim.
        if (price <= 0) return false;
        FLASH_PENDING.put(k, price);
        FLASH_PENDING_AT.put(k, now);
        SellEngine.replanSoon();
        EventLog.log("rich.flash", "key", l.key, "price", price);
        Compat.say("§6Rich rotation:§r " + l.name + " goes up at $" + Money.fmt(price)
                + " for " + cfg.richFlashSec + "s, then back to its normal price.");
        return true;
    }
}
