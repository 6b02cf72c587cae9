/*
 * Runs an unattended flipping loop on top of Order Flip. begin checks the mode claim, the budget
 * and Safety.buyBlock, then starts the first item at once. After that, tick starts each later item
 * whenever Order Flip is idle and nextTryAt has passed. startNext resumes an open order or takes
 * pick's best-scored key, then hands it to OrderFlip.startAuto. Order Flip reports back through
 * onEngineStopped, moveOnSoon and atRoundEnd, which fill SKIP, LEAVING and lastLeft so the next
 * pick avoids items just left. All state is static, so only one run can exist at a time.
 */
package dev.renvivex;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_310;

/**
 * Auto Flip: picks items and runs Order Flip on them one after another. Order Flip tells it when
 * an item stops (onEngineStopped) or should be left (moveOnSoon, atRoundEnd); the next item is
 * started from tick, never inside an Order Flip call.
 */
public final class AutoFlip {
    private AutoFlip() {}

    /** What Order Flip does at the end of a round. */
    public enum Next { AGAIN, WIND_DOWN, SWITCH }

    /**
     * One order placed during the run; isOurs matches an order view against it by base key, price
     * and amount.
     */
    private record Placed(String key, double price, int amount) {}

    /**
     * why is logged and becomes the skip reason when the item is finally left. windDownAt stays 0
     * until atRoundEnd first sees stock still listed, and from then on it times the wind-down.
     */
    private static final class Mark {
        final String why;
        final long at;
        long windDownAt;

        Mark(String why, long at) { this.why = why; this.at = at; }
    }

    /**
     * Per-base-key tally kept by noteRecentlyListed: the latest name seen, how many listings were
     * counted, and when the item was last seen.
     */
    private static final class Recent {
        String name;
        int count;
        long lastSeen;
    }

    /**
     * A pick candidate. score only ranks priced candidates inside pick and is 0 for the open-order
     * and explore cases; explore marks an item chosen with no prices.
     */
    private record Cand(String key, String name, double score, String why, boolean explore) {}

    private static boolean running;
    /**
     * nextTryAt throttles tick. 0 means try on the next tick; it is set to now+60 s when nothing
     * pays and now+5 s when Order Flip refuses to start.
     */
    private static long startedAt, nextTryAt;
    private static String status = "off";
    /**
     * pick skips this key until another item is left, even after its SKIP entry has lapsed or when
     * none was set; begin resets it to null.
     */
    private static String lastLeft;
    /**
     * Limits the "couldn't start" chat message to once per run of refusals; a successful start
     * clears it.
     */
    private static boolean refusedSaid;
    private static final List<Placed> PLACED = new ArrayList<>();
    /** Items left out of picking, until the time given. */
    private static final Map<String, Long> SKIP = new HashMap<>();
    /** Items to leave at the end of their round. */
    private static final Map<String, Mark> LEAVING = new HashMap<>();
    private static final Map<String, Recent> RECENT = new HashMap<>();
    /**
     * Keys started during this run, in order; only stateJson reads them.
     */
    private static final List<String> PICKED = new ArrayList<>();
    /**
     * An item being left may keep waiting this long, 10 minutes, on stock it still has listed
     * before it is switched anyway.
     */
    private static final long WIND_DOWN_MS = 10 * 60_000L;
    /**
     * RECENT entries expire an hour after they were last seen. RECENT_MAX caps the map, and the
     * entries with the oldest lastSeen are evicted first.
     */
    private static final long RECENT_MS = 3_600_000L;
    private static final int RECENT_MAX = 500;

    public static boolean running() {
        return running;
    }

    /** Started by the budget screen, with no screen open. */
    public static void begin() {
        // A second begin while running is refused instead of resetting the live state.
        if (running) {
            Compat.say("§eAuto Flip:§r already running — /smpt flip stop first.");
            return;
        }
        // The AUTO_FLIP mode is claimed before the budget and safety checks run.
        if (!Modes.claim(Modes.Mode.AUTO_FLIP)) return;
        double budget = Config.INSTANCE.autoFlipBudget;
        if (budget <= 0) {
            Compat.say("§eAuto Flip:§r set a budget first (RenviVex menu → Auto Flip).");
            return;
        }
        String block = Safety.buyBlock();
        if (block != null) {
            Compat.say("§eAuto Flip:§r not starting — " + block);
            return;
        }
        // State is reset here and not in stop, so after a stop stateJson still shows the last
        // run's skips and picks.
        running = true;
        startedAt = System.currentTimeMillis();
        nextTryAt = 0;
        lastLeft = null;
        refusedSaid = false;
        SKIP.clear();
        LEAVING.clear();
        PICKED.clear();
        status = "starting";
        EventLog.log("aflip.start", "budget", budget);
        Compat.say("§aAuto Flip ON§r — up to $" + Money.fmt(budget)
                + " an order; it picks the items itself. /smpt flip stop stops it and cancels its orders; F9 stops it at once.");
        // The first item starts straight away rather than on the next tick; if it can't, startNext
        // sets nextTryAt.
        startNext(class_310.method_1551(), startedAt);
    }

    /**
     * Off first, then Order Flip stops: with cancel (/smpt flip stop) it cancels every order Auto
     * Flip placed; without (F9, another mode starting) the orders stay open.
     */
    public static void stop(String why, boolean cancel) {
        // running is cleared before OrderFlip.stop, so any onEngineStopped that follows returns at
        // once instead of recording another item.
        if (!running) return;
        running = false;
        status = "off";
        LEAVING.clear();
        EventLog.log("aflip.stop", "why", why);
        // With cancel, stop reaches Order Flip even when it is idle, so orders from earlier items
        // are covered too; without cancel an idle Order Flip is left alone.
        if (cancel || OrderFlip.running()) OrderFlip.stop(why, cancel);
    }

    public static void tick(class_310 mc) {
        if (!running) return;
        // While an item is being flipped, Auto Flip only mirrors Order Flip's status; the next
        // item waits until Order Flip has stopped.
        if (OrderFlip.running()) { status = OrderFlip.status(); return; }
        // With no field_1724, no connection or a reconnect under way, it just waits and leaves
        // nextTryAt unchanged.
        if (Reconnect.busy() || mc.field_1724 == null || mc.method_1562() == null) {
            status = "waiting to rejoin";
            return;
        }
        long now = System.currentTimeMillis();
        if (now < nextTryAt) return;
        String block = Safety.buyBlock();
        // A buy block that appears in the middle of a run ends the run and cancels its orders.
        if (block != null) { stop(block, true); return; }
        startNext(mc, now);
    }

    /** Starts Order Flip on the remembered open order's item, or on the best pick. */
    private static void startNext(class_310 mc, long now) {
        double budget = Config.INSTANCE.autoFlipBudget;
        // An open order from before takes precedence over picking, so Order Flip resumes that
        // item; the candidate carries score 0 and a fixed reason for the log.
        String key = OrderFlip.openOrderKey();
        Cand c;
        if (key != null) {
            String nm = OrderFlip.openOrderName();
            c = new Cand(key, nm != null ? nm : PriceBook.INSTANCE.nameOf(key), 0, "your open order from before", false);
        } else {
            c = pick(budget, now);
        }
        // Reached only when no item qualified and none was worth exploring.
        if (c == null) {
            status = "nothing pays right now — looking again in a minute";
            nextTryAt = now + 60_000;
            return;
        }
        // When startAuto returns false the candidate is not kept, so the retry 5 s later runs
        // startNext, and with it pick, afresh.
        if (!OrderFlip.startAuto(budget, c.key(), c.name())) {
            if (!refusedSaid) Compat.say("§eAuto Flip:§r couldn't start on " + c.name() + " yet — trying again.");
            refusedSaid = true;
            status = "waiting to start " + c.name();
            nextTryAt = now + 5_000;
            return;
        }
        refusedSaid = false;
        PICKED.add(c.key());
        status = "flipping " + c.name();
        EventLog.log("aflip.pick", "key", c.key(), "name", c.name(), "why", c.why(), "explore", c.explore());
    }

    /**
     * The best item to flip: items with buy orders in the price book and items recently listed,
     * less skipped ones and the item just left. Scored by Order Flip's own plan: outbid the top
     * order, sell 64-stacks at the second cheapest price after tax, at least flipMinMargin, and a
     * full stack within the budget; weighted by how fast it fills and sells. An item with no
     * order or stack prices seen is tried ("explore") only when none qualifies.
     */
    private static Cand pick(double budget, long now) {
        Config c = Config.INSTANCE;
        PriceBook pb = PriceBook.INSTANCE;
        // The LinkedHashSet lists price-book keys first, then recent-only keys, with variants
        // folded into their base key and duplicates removed. Because only a strictly higher score
        // replaces best, a tie goes to the earlier key.
        Set<String> keys = new LinkedHashSet<>();
        // bids is iterated while holding pb's monitor; the rest of the loop calls pb's methods
        // without it.
        synchronized (pb) {
            for (String k : pb.bids.keySet()) keys.add(ItemInfoBook.baseOf(k));
        }
        RECENT.values().removeIf(r -> now - r.lastSeen > RECENT_MS);
        keys.addAll(RECENT.keySet());
        // Expired skips are removed only here, so SKIP shrinks only when pick runs.
        SKIP.values().removeIf(until -> until <= now);
        // ahTaxPct is used as a fraction, and a negative setting counts as 0.
        double tax = Math.max(0.0, c.ahTaxPct);
        Cand best = null, explore = null;
        int exploreCount = 0;
        for (String k : keys) {
            if (k.equals(lastLeft) || SKIP.containsKey(k)) continue;
            Recent r = RECENT.get(k);
            String known = pb.knownName(k);
            // The price book's name comes first, then the name from a recent listing; an item with
            // neither is never picked.
            String name = known != null && !known.isBlank() ? known : r != null ? r.name : null;
            if (name == null || name.isBlank()) continue;
            name = name.replaceAll("§.", "").trim();
            double top = pb.bestBid(k, now);
            double stack = OrderFlip.stackPrice(k, now);
            // Without both a bid and a stack price the item can't be scored. It becomes the
            // explore candidate only if it was listed more times than the current one, so the
            // most-listed unpriced item wins.
            if (top <= 0 || stack <= 0) {
                if (r != null && r.count > exploreCount) {
                    exploreCount = r.count;
                    explore = new Cand(k, name, 0, "listed " + r.count + "x lately, no prices yet", true);
                }
                continue;
            }
            // Outbids the top order by flipOutbid, at least 0.01, rounded to cents: a top of 10.00
            // with flipOutbid 0.05 gives 10.05.
            double price = Math.round((top + Math.max(0.01, c.flipOutbid)) * 100) / 100.0;
            // The whole 64-stack must fit the budget; at 10.05 that is 643.20.
            if (price * 64 > budget) continue;
            // Margin is the stack's takings after tax over the stack's cost: a stack of 800 at tax
            // 0.1 gives (720 - 643.2) / 643.2 ≈ 0.119, which is shown as 12%.
            double margin = (stack * (1 - tax) - 64 * price) / (64 * price);
            if (margin < c.flipMinMargin) continue;
            double fill = pb.orderFillPerHour(k, now), sold = pb.salesPerHour(k, now);
            // The slower of filling and selling limits it; unknown rates count as 1 an hour.
            double rate = fill > 0 && sold > 0 ? Math.min(fill, sold) : fill > 0 ? fill : sold > 0 ? sold : 1;
            // Profit per unit times units per hour: (720 / 64 - 10.05) × rate = 1.2 × rate.
            double score = (stack * (1 - tax) / 64 - price) * rate;
            if (best == null || score > best.score())
                best = new Cand(k, name, score, Math.round(margin * 100) + "% margin, ~" + Math.round(rate) + "/h", false);
        }
        // A priced candidate always beats the explore one, whatever its score.
        return best != null ? best : explore;
    }

    /** Order Flip stopped on key (the order is left open); the next item starts from tick. */
    static void onEngineStopped(String key, String why) {
        if (!running) return;
        long now = System.currentTimeMillis();
        // Any stop clears the wait, so tick tries the next item straight away.
        nextTryAt = 0;
        // A disconnect with no reconnect under way ends the run but cancels nothing. A disconnect
        // during a reconnect keeps the run going, and tick waits for the rejoin.
        if ("disconnected".equals(why) && !Reconnect.busy()) {
            running = false;
            status = "off";
            EventLog.log("aflip.stop", "why", why);
            Compat.say("§cAuto Flip OFF§r (disconnected) — your buy orders stay open.");
            return;
        }
        // Nothing is recorded when an order is still open, because startNext will resume that item
        // next.
        if ("disconnected".equals(why) || key == null || OrderFlip.openOrderKey() != null) return;
        String w = why == null ? "" : why;
        // Skip lengths depend on the reason's wording: "doesn't pay…" gives 30 min, "couldn't
        // read…" 10 min, and a reason containing both "budget" and "doesn't buy" 60 min. Any other
        // reason only sets lastLeft.
        int forMin = w.startsWith("doesn't pay") ? 30 : w.startsWith("couldn't read") ? 10
                : w.contains("budget") && w.contains("doesn't buy") ? 60 : 0;
        if (forMin > 0) skip(key, forMin, w, now);
        lastLeft = key;
    }

    private static void skip(String key, int forMin, String why, long now) {
        // A later skip of the same key replaces the earlier end time, even when it is shorter.
        SKIP.put(key, now + forMin * 60_000L);
        EventLog.log("aflip.skip", "item", key, "forMin", forMin, "why", why);
    }

    static boolean hasPlaced() {
        return !PLACED.isEmpty();
    }

    static boolean isOurs(OrderBot.OrderView v) {
        // Comparing base keys lets any variant of an item match a placed order; the price and
        // amount check is left to v.is.
        String base = ItemInfoBook.baseOf(v.key());
        for (Placed p : PLACED) if (base.equals(p.key()) && v.is(p.price(), p.amount())) return true;
        return false;
    }

    static void clearPlaced() {
        PLACED.clear();
    }

    static void notePlaced(String key, double price, int amount) {
        PLACED.add(new Placed(key, price, amount));
    }

    /** Leave this item once its round ends (the order is being cancelled). */
    static void moveOnSoon(String key, String why) {
        // putIfAbsent keeps the first reason and time when the same item is marked again.
        if (key != null) LEAVING.putIfAbsent(key, new Mark(why, System.currentTimeMillis()));
    }

    /** Called every WAIT tick once the item's order is gone and none is held. */
    static Next atRoundEnd(String key, int listed, long now) {
        // An unmarked item, or a null key, just goes another round.
        Mark m = key == null ? null : LEAVING.get(key);
        if (m == null) return Next.AGAIN;
        // While stock is still listed, the item winds down for up to WIND_DOWN_MS from the first
        // such call. For example, first seen at t with 5 listed, it returns WIND_DOWN until t+10
        // min and then switches. With nothing listed it switches at once.
        if (listed > 0) {
            if (m.windDownAt == 0) m.windDownAt = now;
            if (now - m.windDownAt < WIND_DOWN_MS) return Next.WIND_DOWN;
        }
        LEAVING.remove(key);
        // Hours since OrderFlip.S.since, floored at one minute so a very short round can't inflate
        // the rate.
        double hours = Math.max(1.0 / 60, (now - OrderFlip.S.since) / 3_600_000.0);
        // Net earnings per hour, used only in the log: 1000 sold at tax 0.1 with 600 spent over 30
        // minutes gives (900 - 600) / 0.5 = 600.
        double rate = (OrderFlip.soldSince() * (1 - Math.max(0.0, Config.INSTANCE.ahTaxPct)) - OrderFlip.S.spent) / hours;
        EventLog.log("aflip.moveOn", "item", key, "ratePerHour", rate, "why", m.why);
        // A left item is always skipped for 30 minutes and becomes lastLeft, so pick won't return
        // to it right away.
        skip(key, 30, m.why, now);
        lastLeft = key;
        nextTryAt = 0;
        return Next.SWITCH;
    }

    /** Recently listed items seen on AH pages under a "recent" filter; picking uses them. */
    static void noteRecentlyListed(List<PriceBook.Seen> page, long now) {
        for (PriceBook.Seen s : page) {
            if (s.key() == null) continue;
            // Counts are folded into the base key, and a null name keeps the one seen before.
            Recent r = RECENT.computeIfAbsent(ItemInfoBook.baseOf(s.key()), k -> new Recent());
            if (s.name() != null) r.name = s.name();
            r.count++;
            r.lastSeen = now;
        }
        // Over the cap, stale entries are dropped first; then the entry with the oldest lastSeen
        // is evicted, one linear scan at a time, until the map is back at RECENT_MAX.
        if (RECENT.size() > RECENT_MAX) {
            RECENT.values().removeIf(r -> now - r.lastSeen > RECENT_MS);
            while (RECENT.size() > RECENT_MAX) {
                String oldest = null;
                long t = Long.MAX_VALUE;
                for (var e : RECENT.entrySet()) if (e.getValue().lastSeen < t) { t = e.getValue().lastSeen; oldest = e.getKey(); }
                RECENT.remove(oldest);
            }
        }
    }

    static void onChat(String text) {
        // Order Flip handles its item's deliveries itself.
    }

    public static JsonObject stateJson() {
        long now = System.currentTimeMillis();
        JsonObject o = new JsonObject();
        o.addProperty("running", running);
        o.addProperty("status", status);
        o.addProperty("budget", Config.INSTANCE.autoFlipBudget);
        // skipMin holds whole minutes left, rounded down and never negative. item and name are
        // read from OrderFlip.S even while Auto Flip is off.
        o.addProperty("runningForSec", running ? (now - startedAt) / 1000 : 0);
        o.addProperty("item", OrderFlip.S.key);
        o.addProperty("name", OrderFlip.S.name);
        JsonArray placed = new JsonArray();
        for (Placed p : PLACED) placed.add(p.key() + " " + p.amount() + " @ " + p.price());
        o.add("placed", placed);
        JsonObject skip = new JsonObject();
        SKIP.forEach((k, until) -> skip.addProperty(k, Math.max(0, (until - now) / 60_000)));
        o.add("skipMin", skip);
        JsonObject leaving = new JsonObject();
        LEAVING.forEach((k, m) -> leaving.addProperty(k, m.why));
        o.add("leaving", leaving);
        JsonArray picked = new JsonArray();
        PICKED.forEach(picked::add);
        o.add("picked", picked);
        o.addProperty("recentItems", RECENT.size());
        o.addProperty("lastLeft", lastLeft);
        return o;
    }

    /** Auto Flip changes no Config field while it runs, so config.json gets the config as it is. */
    static Config forSave(Config c) {
        return c;
    }
}
