package dev.renvivex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The scalper's books: cost basis, live AH listings, sales and passive stock.
 *
 * Persisted through {@link PtFiles}; the {@code dirty} flag marks unsaved changes so the
 * caller decides when to flush. Field names are the file format: renaming one makes old
 * files load the default value instead.
 */
public final class Portfolio {
    /**
     * Saved with the book.
     */
    public String schema = "pt-scalper/2";

    /**
     * Replaced as a whole by load().
     */
    public static Portfolio INSTANCE = new Portfolio();

    /** Cost basis the realised profit is measured against. */
    public Map<String, Basis> basis = new HashMap<>();
    /**
     * Items we lost real money on. Value = epoch ms when the caution expires.
     */
    public Map<String, Long> careful = new HashMap<>();

    /**
     * Did this sale lose real money (sold below what it cost)? Only fires when the cost basis
     * is known and the shortfall reaches the configured minimum.
     */
    private void noteLoss(Sale s, long now) {
        Config c = Config.INSTANCE;
        if (s.key == null || s.costBasis < 0 || c.carefulAfterLoss <= 0) return;
        // Loss is the shortfall below cost. Example: costBasis 500 sold at 420 gives 80, which
        // marks the key only if carefulAfterLoss is at most 80.
        double loss = s.costBasis - s.price; // sold below cost; negative = fine
        if (loss < c.carefulAfterLoss) return;
        // The caution lasts 24 h from the sale and is checked by isCareful.
        careful.put(s.key, now + 24 * 3_600_000L);
        EventLog.log("careful.marked", "key", s.key, "loss", loss);
        Compat.say("§eRenviVex:§r lost $" + Money.fmt(loss) + " on "
                + (s.name == null ? s.key : s.name) + " — AH Scalp now only buys it again with proof it sells (24h).");
    }

    /**
     * Per key, timestamped unit prices of listings that did not sell (last 20 kept).
     * {@link #unsoldFloor} reads them as sell-side evidence.
     */
    public Map<String, List<double[]>> unsold = new HashMap<>();

    public synchronized void noteUnsold(String key, int lot, double price, long now) {
        if (key == null || lot <= 0 || price <= 0) return;
        List<double[]> v = unsold.computeIfAbsent(key, k -> new ArrayList<>());
        // Each entry is {timestamp, unit price}. The timestamp is held as a double and cast back
        // on read.
        v.add(new double[]{now, price / lot});   // unit price so qty differences don't pollute
        // Only the newest 20 entries per key are kept.
        if (v.size() > 20) v.remove(0);
        dirty = true;
    }

    /**
     * Lowest unit price among unsold listings of the last 24h; -1 if none. An entry stops
     * counting once an AH sale (not /sell) of the same key at or above its unit price happened
     * after it.
     */
    public synchronized double unsoldFloor(String key, long now) {
        List<double[]> v = unsold.get(key);
        if (v == null) return -1;
        double lowest = -1;
        outer:
        for (double[] x : v) {
            // Entries older than 24 h are ignored but not removed.
            if (now - x[0] > 24L * 3_600_000L) continue;
            // Skip this entry when any later AH sale of the same key paid at least its unit price.
            // /sell rows do not count, and only sales stamped after the entry do. The labelled
            // continue moves on to the next entry, so that entry never reaches the minimum below.
            for (Sale s : sales) if (key.equals(s.key) && s.ts > x[0] && s.qty > 0
                    && !"/sell".equals(s.buyer) && (s.price / s.qty) >= x[1]) continue outer;
            if (lowest < 0 || x[1] < lowest) lowest = x[1];
        }
        return lowest;
    }

    public synchronized boolean isCareful(String key, long now) {
        Long t = careful.get(key);
        // The caution ends exactly at the stored time.
        return t != null && now < t;
    }

    /** Our live AH tickets. */
    public List<Listing> active = new ArrayList<>();

    public static final class Listing {
        /** Epoch ms when the listing expires; 0 if unknown. */
        public long expiresAt;
        public String key;
        public String name;
        public int lot;
        public double price;
        /** True when we priced it ourselves; false when the price was learned from the AH
         *  display bucket. */
        public boolean exact;
        /** Epoch ms when the lot was put on the AH; 0 if unknown. */
        public long createdAt;
        /** Who opened it: "engine", "manual" or "synced" (found with no known origin). */
        public String source;
    }

    /** Recent sales, kept for the income page. */
    public List<Sale> sales = new ArrayList<>();
    /** Epoch ms of engine listings, trimmed to the last hour by {@link #engineListingsLastHour}. */
    public List<Long> engineListTimes = new ArrayList<>();

    public static final class Sale {
        public String key;
        public String name;
        public int qty;
        public double price;
        public String buyer;
        public long ts;
        /** Cost of the lots this sale drained (total, not per unit); -1 unknown. */
        public double costBasis;
        public double costDown;
        public double costUp;
        public String source;
        /** ms the listing lived (from our createdAt); -1 if unknown. */
        public long listedMs = -1;
        /**
         * With unknown cost, the whole price counts as profit.
         */
        public double profit() { return costBasis < 0 ? price : price - costBasis; }
    }

    public static final class Basis {
        public long qty;
        public double totalCost;
        /** How uncertain totalCost is: {@code costDown} = total minus LOW bound,
         *  {@code costUp} = HI bound minus total. */
        public double costDown;
        public double costUp;
        /**
         * Returns -1 for an empty basis, which callers treat as unknown.
         */
        public double unit() { return qty <= 0 ? -1 : totalCost / qty; }
    }

    // ─── what the AH says about us (reconciliation) ─────────────────────────────────────

    /** Epoch ms of the last listing sync; 0 = never synced. */
    public long lastSyncAt;
    /** key → units of held stock that are not listed. */
    public Map<String, Long> passive = new HashMap<>();
    /** key → total capital the passive engine may put into quoting this item. */
    public Map<String, Double> passiveTargets = new HashMap<>();

    /** Total planned outlay for passive-quoted key; -1 = not a passive-quote item. */
    public synchronized double passiveTarget(String key) {
        // A file lacking the field loads null.
        return passiveTargets == null ? -1 : passiveTargets.getOrDefault(key, -1.0);
    }

    public synchronized void setPassiveTarget(String key, double total) {
        if (key != null && total > 0) passiveTargets.put(key, total);
    }

    /** key → epoch ms since when passive stock of this key has been held. */
    public Map<String, Long> passiveSince = new HashMap<>();

    /** True when state has changed since the last save. */
    public transient boolean dirty;

    /** Money spent and received since the game started (not persisted). */
    private static double sessionSpent;
    private static double sessionReceived;
    public static double sessionSpent() { return sessionSpent; }
    public static double sessionReceived() { return sessionReceived; }
    /** What this session did to the purse — received minus spent. */
    public static double sessionNetCash() { return sessionReceived - sessionSpent; }

    /** Cost basis of everything we currently have listed. */
    public synchronized double listedCost() {
        double c = 0;
        for (Listing l : active) {
            // Listings without a key, and keys with unknown cost (-1), add nothing.
            double u = l.key == null ? 0 : unitCost(l.key);
            if (u > 0) c += u * l.lot;
        }
        return c;
    }

    /** Sum of the prices of our open listings. */
    public synchronized double listedValue() {
        double v = 0;
        for (Listing l : active) v += Math.max(0, l.price);
        return v;
    }

    /** Cost basis of unlisted passive stock. */
    public synchronized double stockCost() {
        double c = 0;
        for (Map.Entry<String, Long> e : passive.entrySet()) {
            double u = unitCost(e.getKey());
            if (u > 0) c += u * e.getValue();
        }
        return c;
    }

    /** Record an AH purchase into the basis + session accounting. */
    public synchronized void onBought(String key, int qty, double total) {
        onBought(key, qty, total, total, total);
    }

    /**
     * Same but with the LOW/HI bounds of what the purchase may have cost carried into the basis.
     */
    public synchronized void onBought(String key, int qty, double total, double lo, double hi) {
        // Negative totals are not counted as spending, but they still enter totalCost below.
        sessionSpent += Math.max(0, total);
        // Purchases without a key are pooled under "?".
        if (key == null) key = "?";
        Basis b = basis.computeIfAbsent(key, k -> new Basis());
        // A qty of 0 or less still counts as one unit, so unit() stays defined. Example: total
        // 100, lo 80, hi 130 adds 20 to costDown and 30 to costUp.
        b.qty += Math.max(1, qty);
        b.totalCost += total;
        b.costDown += Math.max(0, total - lo);
        b.costUp += Math.max(0, hi - total);
        dirty = true;
    }

    public synchronized void markPassive(String key, long units) {
        if (key == null || units <= 0) return;
        passive.merge(key, units, Long::sum);
        passiveSince.putIfAbsent(key, System.currentTimeMillis());
        lastPassiveMarkAt = System.currentTimeMillis();
        dirty = true;
    }

    public synchronized void removeListing(Listing l) {
        active.remove(l);
        dirty = true;
    }

    /** Drop a listing that is already gone from the AH. */
    public synchronized void forget(Listing l) {
        // Marks dirty only if the listing was actually held.
        if (active.remove(l)) dirty = true;
    }

    /** Move a reclaimed listing's units back into passive stock. */
    public synchronized void reclaim(Listing l) {
        active.remove(l);
        passive.merge(l.key, (long) l.lot, Long::sum);
        // An unknown listing age means the passive age starts now.
        long since = l.createdAt > 0 ? l.createdAt : System.currentTimeMillis();
        // Merging with min keeps the older since time when stock is already held.
        passiveSince.merge(l.key, since, Math::min);
        dirty = true;
    }

    /** ms since this item became passive stock. */
    public synchronized long passiveAgeMs(String key, long now) {
        Long t = passiveSince.get(key);
        return t == null ? 0 : now - t;
    }

    /**
     * A /sell collected several rows in one event — record the income and drain the basis.
     * {@code proceeds} is the total received; when it is not positive each row is credited
     * with its own value.
     */
    public synchronized void onServerSale(List<String> keys, List<String> names, List<Integer> qtys,
                                          List<Double> values, double proceeds, long now) {
        double sumV = 0;
        for (double v : values) sumV += Math.max(0, v);
        // proceeds ÷ listed value is the evidence sellRealized works from
        if (proceeds > 0 && sumV > 0) {
            // A file lacking this field loads null.
            if (sellRatios == null) sellRatios = new ArrayList<>();
            sellRatios.add(new double[]{now, proceeds / sumV});
            while (sellRatios.size() > 40) sellRatios.remove(0);
        }
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            int qty = qtys.get(i);
            // split the proceeds by value share
            double share = proceeds > 0
                    ? (sumV > 0 ? proceeds * Math.max(0, values.get(i)) / sumV : proceeds / keys.size())
                    : Math.max(0, values.get(i));
            Sale s = new Sale();
            s.key = key; s.name = names.get(i); s.qty = qty; s.price = share; s.buyer = "/sell";
            s.ts = now; s.costBasis = -1;
            // what we actually received per unit, keyed by base type
            if (proceeds > 0 && qty > 0 && key != null) {
                if (sellPaid == null) sellPaid = new ConcurrentHashMap<>();
                sellPaid.put(ItemInfoBook.baseOf(key), new double[]{share / qty, now});
            }
            Basis b = basis.get(key);
            if (b != null && b.qty > 0) {
                double unit = b.unit();
                long used = Math.min(b.qty, qty);
                // Same costing as onSold: all qty units at the average, at most b.qty drained. The
                // uncertainty bounds are left untouched here.
                s.costBasis = unit * qty;
                b.qty -= used;
                b.totalCost -= unit * used;
                if (b.qty <= 0) basis.remove(key);
            }
            Long pv = passive.get(key);
            // Clearing passiveSince together with the stock restarts the age count the next time
            // the key becomes passive.
            if (pv != null) if (pv - qty <= 0) { passive.remove(key); passiveSince.remove(key); } else passive.put(key, pv - qty);
            sales.add(s);
            noteLoss(s, now);
            sessionReceived += Math.max(0, s.price);
            Learner.onExit(key, qty, share, now, "/sell");
            Focus.onExit(key, qty, share, now, false);
        }
        while (sales.size() > 5000) sales.remove(0);
        dirty = true;
    }

    /**
     * Projected loss if passive stock and engine listings were sold right now, measured against
     * their cost basis.
     */
    public synchronized double openRisk(PriceBook pb, long now, long quoteAgeMs) {
        double risk = 0;
        for (Map.Entry<String, Long> e : passive.entrySet())
            risk += riskOf(pb, e.getKey(), e.getValue(), now, quoteAgeMs);
        for (Listing l : active) if ("engine".equals(l.source))
            risk += riskOf(pb, l.key, l.lot, now, quoteAgeMs);
        return risk;
    }

    private double riskOf(PriceBook pb, String key, long units, long now, long quoteAgeMs) {
        double unit = unitCost(key);
        if (unit <= 0 || units <= 0) return 0;
        // Keys that BigFlip owns add no risk here.
        if (BigFlip.owns(key)) return 0;
        double back = pb.instantProceeds(ItemInfoBook.baseOf(key),
                (int) Math.min(Integer.MAX_VALUE, units), now, quoteAgeMs);
        // Risk is cost minus what an instant sale would return, never below 0. Example: unit 10, 5
        // units, back 35 gives 15.
        return Math.max(0, unit * units - Math.max(0, back));
    }

    /** base key → [paid unit, ts] from /sell; concurrent because it is read without the lock. */
    public ConcurrentHashMap<String, double[]> sellPaid = new ConcurrentHashMap<>();
    public List<double[]> sellRatios = new ArrayList<>(); // {ts, proceeds ÷ listed value}

    /** What /sell paid us per unit for this base key within the last 24h; -1 = none. */
    public double sellPaidUnit(String baseKey, long now) {
        // Read without the lock, through a local copy of the field. A file lacking it may load
        // null.
        Map<String, double[]> m = sellPaid;
        double[] v = m == null || baseKey == null ? null : m.get(baseKey);
        // Only payouts from the last 24 h count.
        return v == null || now - (long) v[1] > 86_400_000L ? -1 : v[0];
    }

    /** Effective /sell payout ratio: the median of the last week's ratios once five exist,
     *  else 1 minus the fallback haircut — which also serves as the cap. */
    public synchronized double sellRealized(double fallbackHaircut, long now) {
        // fallbackHaircut is clamped to 0..0.9, so the cap lies between 0.1 and 1. Example:
        // haircut 0.25 gives cap 0.75.
        double cap = 1.0 - Math.max(0, Math.min(0.9, fallbackHaircut));
        if (sellRatios == null) return cap;
        List<Double> r = new ArrayList<>();
        for (double[] x : sellRatios) if (now - (long) x[0] <= 7L * 86_400_000L && x[1] > 0) r.add(x[1]);
        if (r.size() < 5) return cap;
        Collections.sort(r);
        // For an even count this picks the upper middle: 6 ratios give index 3. The result is kept
        // within 0.10 and the cap.
        double med = r.get(r.size() / 2);
        return Math.max(0.10, Math.min(cap, med));
    }

    // ─── UNVERIFIED passive stock ─────────

    /** key → epoch ms when stock of it was marked unverified. Persisted. */
    public Map<String, Long> unverified = new HashMap<>();
    private transient long lastPassiveMarkAt; // last time the buy path added to `passive` — reconcile skips while fresh
    public transient long reconcileNotBefore;

    public synchronized void markUnverified(String key) {
        if (key == null) return;
        if (unverified == null) unverified = new HashMap<>();
        unverified.put(key, System.currentTimeMillis());
        dirty = true;
    }

    /**
     * Risk of unverified stock still held passively or listed by the engine. A key with neither
     * is dropped from {@code unverified}.
     */
    public synchronized double openUnverifiedRisk(PriceBook pb, long now, long quoteAgeMs) {
        if (unverified == null || unverified.isEmpty()) return 0;
        double risk = 0;
        Iterator<String> it = unverified.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            long units = passive.getOrDefault(key, 0L);
            double r = units > 0 ? riskOf(pb, key, units, now, quoteAgeMs) : 0;
            boolean listed = false;
            for (Listing l : active) if (key.equals(l.key) && "engine".equals(l.source)) { r += riskOf(pb, key, l.lot, now, quoteAgeMs); listed = true; }
            // Keys with neither passive units nor an engine listing are dropped. Going through the
            // iterator allows removal during the loop.
            if (units <= 0 && !listed) { it.remove(); dirty = true; continue; }
            risk += r;
        }
        return risk;
    }

    /** Stamp the expiry time on the newest matching listing (same key, lot and price). */
    public synchronized void markExpiry(String key, int lot, double price, long expiresAt) {
        // Searched newest first, so a duplicate key/lot/price gets the stamp on its latest entry.
        // Prices within 1 count as equal.
        for (int i = active.size() - 1; i >= 0; i--) {
            Listing l = active.get(i);
            if (key.equals(l.key) && l.lot == lot && Math.abs(l.price - price) < 1) {
                l.expiresAt = expiresAt; dirty = true; break;
            }
        }
    }

    /** Snapshot of our sale ledger. */
    public synchronized List<Sale> salesSnapshot() { return new ArrayList<>(sales); }

    /** Has an AH sale (not /sell) of this item ever brought at least {@code unit} each? */
    public synchronized boolean soldOnAhAtLeast(String key, double unit) {
        for (Sale x : sales) if (key.equals(x.key) && !"/sell".equals(x.buyer)
                && x.qty > 0 && x.price / x.qty >= unit) return true;
        return false;
    }

    /** Passive units held for this key. */
    public synchronized long passiveHeld(String key) {
        return key == null ? 0 : passive.getOrDefault(key, 0L);
    }

    /** Number of keys with positive passive stock. */
    public synchronized int passiveStacks() {
        int n = 0; for (Long l : passive.values()) if (l > 0) n++; return n;
    }

    /** Reconcile passive stock with an inventory scan: keys missing from the scan are dropped,
     *  larger counts are clamped to what was seen. Skipped right after a passive mark, before
     *  {@code reconcileNotBefore}, and for an empty scan. */
    public synchronized void reconcilePassive(Map<String, Integer> inventoryTotals) {
        long now = System.currentTimeMillis();
        // Skip for 10 s after a buy added passive stock. A scan taken in that window may not show
        // the new units yet.
        if (now - lastPassiveMarkAt < 10_000L
                || now < reconcileNotBefore) return;
        // an empty scan can't confirm anything, so it changes nothing
        if (inventoryTotals.isEmpty()) return;
        // Keys absent from the scan, or with a non-positive count, are dropped. passiveSince is
        // then trimmed to the same keys.
        if (passive.entrySet().removeIf(entry ->
                      entry.getValue() <= 0
                      || inventoryTotals.getOrDefault(entry.getKey(), 0) <= 0)) dirty = true;
        passiveSince.keySet().retainAll(passive.keySet());
        // marks dirty only when something actually changed
        for (Map.Entry<String, Long> e : passive.entrySet()) {
            int have = inventoryTotals.getOrDefault(e.getKey(), 0);
            // Counts are only lowered to what the scan saw, never raised.
            if (e.getValue() > have) { e.setValue((long) have); dirty = true; }
        }
    }

    /**
     * Record a new listing, moving its units out of passive stock.
     */
    public synchronized void onListed(String key, String name, int lot, double price,
                                      String source, long now) {
        Long pv = passive.get(key);
        if (pv != null) {
            // Listing more than is held clears the stock and its age instead of going negative.
            if (pv - lot <= 0) { passive.remove(key); passiveSince.remove(key); }
            else passive.put(key, pv - lot);
        }
        Listing l = new Listing();
        l.key = key; l.name = name; l.lot = lot; l.price = price; l.createdAt = now;
        // Only prices we set ourselves are exact. Synced prices come from the AH display.
        l.source = source; l.exact = "engine".equals(source) || "manual".equals(source);
        active.add(l);
        if ("engine".equals(source)) engineListTimes.add(now);
        dirty = true;
    }

    /**
     * An AH sale message arrived: match it to one of our listings (closest price, else a
     * listing just sent), drain the basis and record the sale.
     */
    public synchronized Sale onSold(String chatItemName, int qty, Money.Range price, String buyer, long now) {
        String n = ItemInfoBook.normalize(chatItemName);
        Listing match = null;
        double bestDiff = Double.MAX_VALUE;
        for (Listing l : active) {
            if (!ItemInfoBook.normalize(l.name).equals(n)) continue;
            // a range containing the listing price beats any distance
            double d = !price.valid() ? 0 : price.contains(l.price) ? -1 : Math.abs(l.price - price.mid());
            if (d < bestDiff) { bestDiff = d; match = l; }
        }
        Sale s = new Sale();
        s.name = chatItemName; s.qty = qty; s.price = price.mid(); s.buyer = buyer;
        s.ts = now; s.costBasis = -1;
        // not in the book yet: try listings sent in the last two minutes
        if (match == null && sent != null) {
            for (int i = sent.size() - 1; i >= 0 && match == null; i--) {
                Sent x = sent.get(i);
                if (now - x.at <= 120_000L && ItemInfoBook.normalize(x.name).equals(n)) {
                    match = new Listing();
                    match.key = x.key; match.name = x.name; match.lot = x.lot; match.price = x.price;
                    match.createdAt = x.at; match.source = "engine";
                    sent.remove(i);
                }
            }
        }
        if (match != null) {
            active.remove(match);
            Repricer.noteSold(match.key, match.lot);
            s.key = match.key;
            s.source = match.source;
            // The quantity comes from the matched lot, not from the chat message.
            s.qty = match.lot;
            if (match.createdAt > 0 && now >= match.createdAt) s.listedMs = now - match.createdAt;
            // The listing price wins when we set it ourselves or when the chat range is invalid.
            if (match.exact || !price.valid()) s.price = match.price;
            Basis b = basis.get(match.key);
            if (b != null && b.qty > 0) {
                double unit = b.unit();
                long used = Math.min(b.qty, s.qty);
                // Every sold unit is costed at the average, but only `used` units leave the basis.
                // Example: a basis of 3 units for 30, selling 5, gives costBasis 50 and the basis
                // entry is removed.
                s.costBasis = unit * s.qty;
                // The share is taken before qty is reduced, so the bounds leave in proportion to
                // the units drained. Example: qty 10, costDown 4, a lot of 5 gives share 0.5, so 2
                // moves to the sale and 2 stays.
                double share = (double) used / b.qty;
                s.costDown = b.costDown * share;
                s.costUp = b.costUp * share;
                b.costDown -= s.costDown;
                b.costUp -= s.costUp;
                b.qty -= used;
                b.totalCost -= unit * used;
                if (b.qty <= 0) basis.remove(match.key);
            }
        }
        sales.add(s);
        noteLoss(s, now);
        sessionReceived += Math.max(0, s.price);
        if (s.key != null) {
            Learner.onExit(s.key, s.qty, s.price, now, "ah");
            Focus.onExit(s.key, s.qty, s.price, now, true);
        }
        if (sales.size() > 5000) sales.remove(0);
        dirty = true;
        return s;
    }

    /** Prices of our own matched AH sales of this key and lot within the window. */
    public synchronized List<Double> recentAhSales(String key, int lot, long now, long windowMs) {
        List<Double> out = new ArrayList<>();
        // A non-null source means the sale was matched to one of our listings.
        for (Sale s : sales) if (s.key != null && s.key.equals(key) && s.qty == lot && now - s.ts <= windowMs
                && s.price > 0 && !"/sell".equals(s.buyer) && s.source != null) out.add(s.price);
        return out;
    }

    /** The latest AH sale of this key and lot within the window, if it sold within {@code fastMs}
     *  of listing; null otherwise. */
    public synchronized Sale lastFastSale(String key, int lot, long now, long windowMs, long fastMs) {
        for (int i = sales.size() - 1; i >= 0; i--) {
            Sale s = sales.get(i);
            // sales is appended in time order, so the first row older than the window ends the
            // search.
            if (now - s.ts > windowMs) break;
            // Only the newest matching sale decides: if it was slow, or its age is unknown, this
            // returns null even when an older sale was fast.
            if (s.key != null && s.key.equals(key) && s.qty == lot && !"/sell".equals(s.buyer))
                return s.listedMs >= 0 && s.listedMs <= fastMs ? s : null;
        }
        return null;
    }

    /** Income from a delivered order: record it and drain the basis. */
    public synchronized Sale onDelivered(String key, String name, int qty, Money.Range received, long now) {
        Sale s = new Sale();
        s.key = key; s.name = name; s.qty = qty; s.price = received.mid(); s.buyer = "orders";
        s.ts = now; s.costBasis = -1;
        Basis b = key == null ? null : basis.get(key);
        if (b != null && b.qty > 0) {
            double unit = b.unit();
            long used = Math.min(b.qty, qty);
            s.costBasis = unit * qty;
            b.qty -= used;
            b.totalCost -= unit * used;
            if (b.qty <= 0) basis.remove(key);
        }
        sales.add(s);
        sessionReceived += Math.max(0, s.price);
        if (sales.size() > 5000) sales.remove(0);
        dirty = true;
        return s;
    }

    /** Prices of our own live listings of this key and lot. */
    public synchronized List<Double> ownTotals(String key, int lot) {
        List<Double> out = new ArrayList<>();
        for (Listing l : active) if (l.key.equals(key) && l.lot == lot && l.price > 0) out.add(l.price);
        return out;
    }

    /** Take the seen listing's age when ours is unknown or more than three minutes off. */
    private static void keepAge(Listing keep, Listing seen) {
        // Our own time is kept unless it is unknown or differs by more than 180 s.
        if (seen.createdAt > 0 && (keep.createdAt <= 0 || Math.abs(keep.createdAt - seen.createdAt) > 180_000L))
            keep.createdAt = seen.createdAt;
    }

    /**
     * Replace the book with the listings seen on the AH, keeping our known listings where key,
     * lot and price agree. An empty read while we hold 3+ listings is ignored.
     */
    public synchronized void syncActive(List<Listing> seen, long now) {
        // With fewer than 3 listings held, an empty read is trusted and clears the book.
        if (seen.isEmpty() && active.size() >= 3) {
            EventLog.count("portfolio.emptySyncIgnored");
            return;
        }
        List<Listing> next = new ArrayList<>();
        List<Listing> pending = new ArrayList<>();
        List<Listing> old = new ArrayList<>(active);
        // first pass: same key + lot with a matching price
        for (Listing s : seen) {
            Listing keep = null;
            for (Listing o : old) {
                // A seen price of 0 or less matches any price. Otherwise it matches if the AH
                // display bucket contains ours, or if it is within 5% with at least 1 of slack.
                // Example: 200 allows ±10, and 10 allows ±1.
                boolean samePrice = s.price <= 0 || Money.bucketOf(s.price).contains(o.price)
                        || Math.abs(o.price - s.price) <= Math.max(1.0, o.price * 0.05);
                if (o.key.equals(s.key) && o.lot == s.lot && samePrice) { keep = o; break; }
            }
            if (keep != null) {
                old.remove(keep);
                if (s.expiresAt > 0) keep.expiresAt = s.expiresAt;
                // Our price is replaced only when neither the bucket nor a short display matches
                // it. From then on it counts as learned, not exact.
                if (s.price > 0 && !Money.bucketOf(s.price).contains(keep.price)
                        && !PassiveEngine.shortDisplayMatches(Money.bucketOf(s.price), keep.price)) {
                    keep.price = s.price;
                    keep.exact = false;
                }
                keepAge(keep, s);
                next.add(keep);
            } else {
                pending.add(s);
            }
        }
        // second pass: short display match, then any same key + lot with the AH price taken over
        for (Listing s : pending) {
            Listing keep = null;
            for (Listing o : old) {
                if (o.key.equals(s.key) && o.lot == s.lot
                        && (s.price <= 0 || PassiveEngine.shortDisplayMatches(Money.bucketOf(s.price), o.price))) {
                    keep = o;
                    break;
                }
            }
            boolean priceOff = false;
            if (keep == null) {
                // Last resort: the first same key and lot listing, whatever its price. Only this
                // path takes over the AH price.
                for (Listing o : old) if (o.key.equals(s.key) && o.lot == s.lot) { keep = o; priceOff = true; break; }
            }
            if (keep != null) {
                old.remove(keep);
                if (s.expiresAt > 0) keep.expiresAt = s.expiresAt;
                if (priceOff && s.price > 0) {
                    keep.price = s.price;
                    keep.exact = false;
                }
                keepAge(keep, s);
                next.add(keep);
            } else {
                // A listing we have no record of: it is stamped now if its age is unknown. It
                // counts as "engine" whenever a positive basis exists for the key.
                s.createdAt = s.createdAt > 0 ? s.createdAt : now;
                s.source = unitCost(s.key) > 0 ? "engine" : "synced";
                next.add(s);
            }
        }
        active = next;
        lastSyncAt = now;
        dirty = true;
    }

    public synchronized int slotsUsed() { return active.size(); }

    public synchronized int engineListingsLastHour(long now) {
        // Trims the persisted list in place.
        engineListTimes.removeIf(t -> now - t > 3_600_000L);
        return engineListTimes.size();
    }

    // ─── listings just sent, not yet in the book ──────────────────

    /** A listing we just sent, kept briefly so a sale message that beats the book can still be
     *  matched. */
    private static final class Sent { String name; String key; int lot; double price; long at; }
    /**
     * Transient, so it is never saved and starts null after load.
     */
    private transient List<Sent> sent;

    public synchronized void noteSend(String name, String key, int lot, double price, long now) {
        if (sent == null) sent = new ArrayList<>();
        Sent x = new Sent();
        x.name = name;
        x.key = key;
        x.lot = lot;
        x.price = price;
        x.at = now;
        sent.add(x);
        while (sent.size() > 20) sent.remove(0);
    }

    /** Average unit cost of the remaining basis; -1 if unknown. */
    public synchronized double unitCost(String key) {
        Basis b = basis.get(key);
        return b == null ? -1 : b.unit();
    }

    /** Do we have a live listing with exactly this key and lot? */
    public synchronized boolean hasActive(String key, int lot) {
        for (Listing l : active) if (l.key.equals(key) && l.lot == lot) return true;
        return false;
    }

    // ─── session stats ───────────────────

    /** Session start. */
    public static final long SESSION_START = System.currentTimeMillis();

    /** Profit realised THIS session. */
    public double sessionProfit() { return realizedProfit(SESSION_START); }

    /** Profit per hour this session (at least five minutes counted). */
    public double sessionProfitPerHour(long now) {
        // At least 1/12 h is counted. Example: a profit of 10 after 2 minutes gives 120 per hour,
        // not 300.
        double hours = Math.max(1.0 / 12, (now - SESSION_START) / 3_600_000.0);
        return sessionProfit() / hours;
    }

    /** Signed money — {@link Money#signed}. */
    public static String signed(double v) { return Money.signed(v); }

    /** Session length as "2h05m". */
    public static String sessionLength(long now) {
        long m = Math.max(0, (now - SESSION_START) / 60_000L);
        // Example: 125 minutes gives "2h05m", and 45 minutes gives "45m".
        return m < 60 ? m + "m" : m / 60 + "h" + String.format(Locale.ROOT, "%02d", m % 60) + "m";
    }

    /** Realized profit for sales after {@code sinceMs}. */
    public synchronized double realizedProfit(long sinceMs) {
        double p = 0;
        for (Sale s : sales) if (s.ts >= sinceMs) p += s.profit();
        return p;
    }

    // ─── persistence ───────────────────────────────────────────────────────

    public static void load() {
        Portfolio p = PtFiles.read(PtFiles.scalper(), Portfolio.class, new Portfolio());
        if (p.basis == null) p.basis = new HashMap<>();
        if (p.careful == null) p.careful = new HashMap<>();
        if (p.unsold == null) p.unsold = new HashMap<>();
        // Expired cautions are dropped at load.
        p.careful.values().removeIf(t -> t == null || t < System.currentTimeMillis());
        if (p.active == null) p.active = new ArrayList<>();
        if (p.sales == null) p.sales = new ArrayList<>();
        if (p.engineListTimes == null) p.engineListTimes = new ArrayList<>();
        if (p.passive == null) p.passive = new HashMap<>();
        if (p.passiveSince == null) p.passiveSince = new HashMap<>();
        if (p.passiveTargets == null) p.passiveTargets = new HashMap<>();
        if (p.unverified == null) p.unverified = new HashMap<>();
        // Purge rows a sane book can't contain: sales without time or price, basis entries with
        // a missing or composite ("@") key, no cost or no quantity, listings without a key.
        int badSales = p.sales.size(), badBasis = p.basis.size();
        // Listing purges are not counted in the log below.
        p.sales.removeIf(s -> s == null || s.ts <= 0 || s.price <= 0);
        p.basis.entrySet().removeIf(e -> e.getKey() == null || e.getKey().contains("@")
                || e.getValue() == null || e.getValue().totalCost <= 0 || e.getValue().qty <= 0);
        p.active.removeIf(l -> l == null || l.key == null);
        badSales = badSales - p.sales.size();
        badBasis = badBasis - p.basis.size();
        if (badSales > 0 || badBasis > 0) {
            EventLog.log("portfolio.cleaned", "sales", badSales, "basis", badBasis);
            // Marking dirty makes the next save write the purged book.
            p.dirty = true;
        }
        INSTANCE = p;
    }

    public synchronized void save() {
        PtFiles.write(PtFiles.scalper(), this);
        // Cleared only after the write call has returned.
        dirty = false;
    }
}
