package dev.renvivex;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Price alerts. An Alert is one notice: an item, what happened to it, and a readable money figure.
 *
 * Two watch modes:
 *   listed — a page shows a listing at or under the threshold factor x its regular price, with a
 *            per-item cooldown between notices.
 *   sold   — a cached listing vanished from the market; watched items alert unless the price was
 *            above 5x regular, other items only under the whole-market rule.
 *
 * Listings come in through onPage; sales are noticed through PriceBook.VANISH_LISTENER and handled
 * in flushSales.
 */
public final class Alerts {
    /** Where each alert's text goes, and what plays its sound. */
    public static volatile java.util.function.Consumer<String> CHAT_SINK;
    public static volatile Runnable SOUND_SINK;

    private Alerts() {
    }

    public enum Kind {LISTED, SOLD}

    public record Alert(long t, Kind kind, String key, String name, int lot, double price, double regular, String text) {
    }

    private static final ArrayDeque<Alert> RECENT = new ArrayDeque<>();
    /** listing sigs already judged, so one listing is never judged twice. */
    private static final Map<String, Long> SEEN_SIGS = new HashMap<>();
    /** per item key: newest listing alert time, for the cooldown. */
    private static final Map<String, Long> LAST_BY_KEY = new HashMap<>();
    /** vanished lots waiting to be judged, as {ask, units gone}. */
    private static final List<Object[]> PENDING_SALES = new ArrayList<>();

    public static void install() {
        // This can run outside the alert code, so it only queues the lot and leaves the judging to
        // flushSales. A field copy keeps the values the lot had when it vanished.
        PriceBook.VANISH_LISTENER = (ask, gone) -> {
            synchronized (PENDING_SALES) {
                PENDING_SALES.add(new Object[]{copy(ask), Integer.valueOf(gone)});
            }
        };
    }

    private static PriceBook.Ask copy(PriceBook.Ask a) {
        PriceBook.Ask c = new PriceBook.Ask();
        c.key = a.key;
        c.lot = a.lot;
        c.lo = a.lo;
        c.hi = a.hi;
        c.mid = a.mid;
        c.copies = a.copies;
        c.firstSeen = a.firstSeen;
        c.lastSeen = a.lastSeen;
        return c;
    }

    // ---- listing watches ----

    public static void onPage(List<PriceBook.Seen> page, Set<String> ownSigs, long now) {
        Config cfg = Config.INSTANCE;
        if (!active(cfg))
            return;
        if (!cfg.alertListings)
            return;
        pruneSeen(now);
        for (PriceBook.Seen s : page) {
            if (ownSigs != null && ownSigs.contains(s.sig()))
                continue; // our own listing — never react to ourselves
            if (s.key().contains("[map="))
                continue; // skip map items
            Double threshold = listingThreshold(cfg, s.key());
            if (threshold == null)
                continue;
            String sig = s.sig();
            if (SEEN_SIGS.containsKey(sig))
                continue;
            double regular = regularTotal(PriceBook.INSTANCE, s.key(), s.lot(), sig, now, cfg);
            // A listing with too little data is not added to SEEN_SIGS, so a later page can judge
            // it once more prices are known.
            if (regular <= 0)
                continue;
            // Remember every sig we weigh, alerted or not, so a listing is judged only once.
            SEEN_SIGS.put(sig, now);
            // For example, a threshold of 0.6 against a regular price of $180k alerts at $108k or
            // less.
            if (s.price().mid() > threshold * regular)
                continue;
            fire(Kind.LISTED, s.key(), s.name(), s.lot(), s.price().mid(), regular, now, cfg);
        }
    }

    // ---- sale detection (cheap when nothing is pending) ----

    public static void flushSales(long now) {
        // The queue is copied and cleared under the lock, so the listener never waits while sales
        // are judged.
        List<Object[]> todo;
        synchronized (PENDING_SALES) {
            if (PENDING_SALES.isEmpty())
                return;
            todo = new ArrayList<>(PENDING_SALES);
            PENDING_SALES.clear();
        }
        Config cfg = Config.INSTANCE;
        // The queue has already been emptied here, so sales seen while alerts are off are dropped
        // rather than replayed later.
        if (!active(cfg) || !cfg.alertSales)
            return;
        for (Object[] o : todo) {
            PriceBook.Ask a = (PriceBook.Ask) o[0];
            int gone = ((Integer) o[1]).intValue();
            if (a.key == null || a.key.contains("[map="))
                continue;
            // Skip anything above 5x regular. A watched item alerts at any other price; other
            // items only when the any-item rule is on and the price is at or under its threshold.
            Config.AlertItem item = cfg.findAlert(a.key);
            boolean watched = item != null && item.enabled && item.sales;
            double regular = regularTotal(PriceBook.INSTANCE, a.key, a.lot, a.sig(), now, cfg);
            // For example, with a regular price of $100k, a $600k sale is ignored. A watched item
            // with no regular price still alerts, because the 5x rule needs regular > 0.
            if ((regular > 0 && a.mid > 5.0 * regular)
                    || (!watched && (!cfg.alertAnyItem || regular <= 0 || a.mid > cfg.alertAnyThreshold * regular)))
                continue;
            String name = PriceBook.INSTANCE.nameOf(a.key);
            // The watch's label is used only when PriceBook has no name and hands back the key.
            if (name.equals(a.key) && item != null && item.label != null)
                name = item.label;
            // One alert per unit gone, at least one.
            for (int i = 0; i < Math.max(1, gone); i++)
                fire(Kind.SOLD, a.key, name, a.lot, a.mid, regular, now, cfg);
        }
    }

    // ---- shared ----

    static boolean active(Config cfg) {
        if (!cfg.alertsEnabled)
            return false;
        // If the running check throws, the engine is treated as stopped.
        return cfg.alertDuringPassive || !passiveRunning();
    }

    private static boolean passiveRunning() {
        try {
            return PassiveEngine.running();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The listing-price factor an observed item should alert at (null = stay quiet).
     * A named watch wins, even when disabled (it then does not fall through to the
     * whole-market rule); everything else takes "any item".
     */
    static Double listingThreshold(Config cfg, String key) {
        Config.AlertItem item = cfg.findAlert(key);
        if (item != null)
            return item.enabled ? item.threshold : null;
        return cfg.alertAnyItem ? cfg.alertAnyThreshold : null;
    }

    /**
     * The item's regular price in total coins (per-unit median x lot size), computed EXCLUDING the
     * observation being judged — a listing must never sit in its own average.
     * -1 when there isn't enough fresh data to call it.
     */
    public static double regularTotal(PriceBook pb, String key, int lot, String excludeSig, long now, Config cfg) {
        long[] newest = {Long.MAX_VALUE};
        List<Money.Range> totals = pb.freshTotals(key, lot, now,
                Math.max(cfg.passiveQuoteMaxAgeSec, 900) * 1000L, excludeSig, newest);
        // Fewer than 3 fresh totals is too little data, so the result is -1.
        if (totals.size() < 3)
            return -1;
        PriceBook.Quote q = PriceBook.computeQuote(ItemInfoBook.book(key, lot), lot, totals, newest[0],
                cfg.outlierFraction, 3);
        if (!q.liquid() || q.median() <= 0)
            return -1;
        // For example, a per-unit median of $45k with a lot of 4 gives $180k.
        return q.median() * lot;
    }

    private static void fire(Kind kind, String key, String name, int lot, double price, double regular,
                             long now, Config cfg) {
        // Only listing alerts have a cooldown; sold alerts always fire. The time is stored before
        // sending, so the cooldown runs from the last alert sent.
        if (kind == Kind.LISTED) {
            Long last = LAST_BY_KEY.get(key);
            if (last != null && now - last < cfg.alertCooldownSec * 1000L)
                return;
            LAST_BY_KEY.put(key, now);
        }
        String text = format(kind, name, lot, price, regular, cfg);
        Alert a = new Alert(now, kind, key, name, lot, price, regular, text);
        // Keeps the 50 newest, with the newest at the head.
        synchronized (RECENT) {
            RECENT.addFirst(a);
            while (RECENT.size() > 50)
                RECENT.pollLast();
        }
        // A logging failure is swallowed so the chat line and sound still go out.
        try {
            JsonObject o = new JsonObject();
            o.addProperty("kind", kind.name());
            o.addProperty("key", key);
            o.addProperty("lot", lot);
            o.addProperty("price", price);
            o.addProperty("regular", regular);
            o.addProperty("text", text);
            EventLog.log("alert", o);
        } catch (Throwable ignored) {
        }
        // The volatile sinks are read once into locals, so a change in between can't null them
        // after the check.
        java.util.function.Consumer<String> chat = CHAT_SINK;
        if (chat != null)
            chat.accept(text);
        Runnable snd = SOUND_SINK;
        if (snd != null && cfg.alertSound)
            snd.run();
    }

    /** The alert's text line, e.g. "⚑ Hackberry x1 listed for $99k  (regular $180k · 45% below)". */
    public static String format(Kind kind, String name, int lot, double price, double regular, Config cfg) {
        String icon = kind == Kind.LISTED ? "\u00A7e\u2691 \u00A7f" : "\u00A7a\u2714 \u00A7f";
        String action = kind == Kind.LISTED ? " listed for " : " sold for ";
        StringBuilder b = new StringBuilder(icon).append(name).append(" x").append(lot).append(action)
                .append("\u00A76").append(money(price, cfg)).append("\u00A77  (regular ")
                .append(regular > 0 ? money(regular, cfg) : "?");
        if (regular > 0) {
            // For example, $99k against $180k gives 1 - 0.55 = 45% below. A gap under 1% is left
            // unstated.
            long pct = Math.round(100.0 * Math.abs(1.0 - price / regular));
            if (pct >= 1)
                b.append(" \u00B7 ").append(pct).append(price < regular ? "% below" : "% above");
        }
        return b.append(")").toString();
    }

    public static String money(double v, Config cfg) {
        return "$" + ("SHORT".equalsIgnoreCase(cfg.alertMoneyStyle) ? Money.fmt(v) : Money.full(v));
    }

    private static void pruneSeen(long now) {
        // Pruning starts only at 4000 entries and drops those older than 30 minutes. Past 8000
        // everything is cleared, so old listings can be judged again.
        if (SEEN_SIGS.size() < 4000)
            return;
        Iterator<Map.Entry<String, Long>> it = SEEN_SIGS.entrySet().iterator();
        while (it.hasNext())
            if (now - it.next().getValue() > 30 * 60_000L)
                it.remove();
        if (SEEN_SIGS.size() > 8000)
            SEEN_SIGS.clear();
    }

    /** Newest first, capped. */
    public static List<Alert> recent(int max) {
        List<Alert> out = new ArrayList<>();
        synchronized (RECENT) {
            for (Alert a : RECENT) {
                if (out.size() >= max)
                    break;
                out.add(a);
            }
            return out;
        }
    }

    /** Drop all session state. */
    static void resetForTests() {
        synchronized (RECENT) {
            RECENT.clear();
        }
        SEEN_SIGS.clear();
        LAST_BY_KEY.clear();
        synchronized (PENDING_SALES) {
            PENDING_SALES.clear();
        }
    }
}
