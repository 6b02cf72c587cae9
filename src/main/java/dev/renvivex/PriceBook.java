package dev.renvivex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Living model of the auction house: what's currently up (asks) and what buyers are offering
 * (bids), per item. Every consumer goes through its methods.
 */
public final class PriceBook {

    /** A current ask: the auction item id, lot size, and the last seen total-price range. */
    public static final class Ask {
        public String key;
        public int lot;
        public double lo;
        public double hi;
        public double mid;
        public int copies = 1;          // duplicate identical listings
        public long firstSeen;
        public long lastSeen;
        public long expiresAt;          // epoch ms the AH auction ends; 0 = unknown. Drives auction-life gating.

        public Money.Range range() { return new Money.Range(lo, hi, mid); }
        /**
         * lot is floored at 1 so a zero lot can't divide by zero.
         */
        public double unit() { return mid / Math.max(1, lot); }
        /**
         * A listing's identity within its book: key + lot + price to the dime. A scan files asks
         * under it and the reconciler matches stored asks against it.
         */
        public String sig() { return sig(key, lot, mid); }
        /**
         * Price is kept to the dime: a mid of 12.34 becomes round(123.4) = 123, so the signature
         * is "key|lot|123". Two listings whose mids round to the same dime share one slot and
         * count as copies.
         */
        public static String sig(String key, int lot, double mid) { return key + "|" + lot + "|" + Math.round(mid * 10); }
        Ask copy() { Ask a = new Ask(); a.key = key; a.lot = lot; a.lo = lo; a.hi = hi; a.mid = mid; a.copies = copies; a.firstSeen = firstSeen; a.lastSeen = lastSeen; a.expiresAt = expiresAt; return a; }
    }

    /** A buy order: per-unit offer, units still wanted, units already delivered. */
    public static final class Bid {
        public String key;
        public double lo, hi, mid;      // offer per unit
        public long delivered;
        public long wanted;             // order quantity
        public long firstSeen, lastSeen;   // order lifespan — drives the fill rate
        public long firstDelivered = -1;   // delivered count at first sight
        /** Units still wanted, or -1 for unknown. */
        public long remaining() { return wanted <= 0 ? -1 : Math.max(0, wanted - delivered); }
        /** Order identity for dedup (price to the dime). */
        public String sig() { return key + "|" + Math.round(mid * 10) + "|" + wanted; }
        Bid copy() { Bid b = new Bid(); b.key = key; b.lo = lo; b.hi = hi; b.mid = mid; b.delivered = delivered; b.wanted = wanted; b.firstSeen = firstSeen; b.lastSeen = lastSeen; b.firstDelivered = firstDelivered; return b; }

        /** Units delivered per hour of order life (-1 until seen 1m+ with a known first delivered count). */
        public double fillRate() {
            long span = lastSeen - firstSeen;
            if (firstDelivered < 0 || span < 60_000) return -1;
            // Example: delivered goes from 10 to 40 over 30 minutes, giving 30 / 0.5 = 60 units/h.
            return (delivered - firstDelivered) / (span / 3_600_000.0);
        }
    }

    /** Last observed instant-buy price per unit. */
    public static final class Instant { public double unit; public int count; public long ts; }

    /** Immutable result of a read on a book. */
    public record Quote(String book, int n, int nLiquid, double floorUnit, double refUnit, Money.Range refTotal,
                        double p25, double median, long newestAgeMs, boolean liquid, int below, String note) {
        /**
         * An empty quote's age is Long.MAX_VALUE, so any freshness check fails it.
         */
        public static Quote empty(String book) { return new Quote(book, 0, 0, -1, -1, Money.Range.NONE, -1, -1, Long.MAX_VALUE, false, 0, ""); }
        Quote withNote(boolean liq, String why) { return new Quote(book, n, nLiquid, floorUnit, refUnit, refTotal, p25, median, newestAgeMs, liq, below, why); }
    }

    /**
     * The ONE floor rule. Walking the sorted per-unit prices cheapest-first, the first run of at
     * least minLiquid asks that fit in a 2x band of its cheapest; idx = that run's first ask, the
     * floor = its cheapest. biggest is the largest band seen on the way.
     */
    public static Cluster supportedCluster(List<Double> sorted, int minLiquid) {
        // A minLiquid of 0 or less is treated as 1, so any non-empty list yields a cluster.
        int need = Math.max(1, minLiquid);
        int biggest = 0;
        for (int i = 0; i < sorted.size(); i++) {
            double u = sorted.get(i);
            int j = i;
            while (j < sorted.size() && sorted.get(j) <= 2 * u + 1e-9) j++;
            int size = j - i;
            biggest = Math.max(biggest, size);
            if (size >= need) {
                List<Double> c = sorted.subList(i, j);
                return new Cluster(i, u, size, percentile(c, 0.25), percentile(c, 0.5), biggest);
            }
        }
        // No run was deep enough. biggest still reports the widest band so the thin note can quote
        // it.
        return new Cluster(-1, -1, 0, -1, -1, biggest);
    }

    public record Cluster(int idx, double floor, int size, double p25, double median, int biggest) {
        /** A supported cluster was found. */
        public boolean ok() { return idx >= 0; }
    }

    /** A book is a troll book when its floor is more than this many times another stack size's floor. */
    public static double MAX_CROSS_LOT_RATIO = 20.0;

    /** Notified with (ask, copies gone) when a recently seen listing vanishes. */
    public static volatile BiConsumer<Ask, Integer> VANISH_LISTENER;

    /**
     * The live instance. load() installs the rebuilt instance here; readers go through this field.
     */
    public static PriceBook INSTANCE = new PriceBook();

    public static final long ASK_TTL_MS = 24L * 3_600_000;       // trust a standing ask for a day
    public static final long BID_TTL_MS = 12L * 3_600_000;
    /** Bids are co-observed when their lastSeen is within this window of the freshest bid on the item. */
    public static final long LATEST_READ_MS = 2 * 60_000;
    /** Sell-flow window: units of an item sold in any 24h span. */
    public static final long FLOW_WINDOW_MS = 24L * 3_600_000;
    public static final int MAX_BIDS_PER_KEY = 20;
    /** A liquid book at least this deep is never flagged as a troll book. */
    public static final int MIN_DEEP_BOOK = 8;

    public String schema = "pt-prices/3";
    public int flowPriceRule = 0;   // flow migration marker: below 1, stored flow samples lose their unit prices on load
    public long savedAt;
    /** per book id ("key#lot") → signature → listing. */
    public Map<String, Map<String, Ask>> asks = new HashMap<>();
    /** per item key → signature → buy order. */
    public Map<String, Map<String, Bid>> bids = new HashMap<>();
    /** per item key → latest instant-buy observation. */
    public Map<String, Instant> instant = new HashMap<>();
    /** per item key → observed sells as [ms, units] or [ms, units, unit price in cents] samples. */
    public Map<String, List<long[]>> flow = new HashMap<>();
    /** per key → probable sales of single gear asks: each observed vanish (ms, price). */
    public Map<String, List<double[]>> vanishedSingles = new HashMap<>();
    /** per item key → epoch ms when first observed (on an ask or in flow). */
    public Map<String, Long> firstObserved = new HashMap<>();
    /** per item key → the item's display name. */
    public Map<String, String> names = new HashMap<>();
    public transient boolean dirty;

    // Book indexes by key, base and item id — transient, rebuilt lazily when the books change.
    private transient Map<String, List<String>> idxKey, idxBase, idxItem;
    /**
     * Starts dirty so the first read builds the indexes.
     */
    private transient boolean idxDirty = true;
    private void booksChanged() { idxDirty = true; }
    /** The item id part of a key: everything before the first '{' or '['. */
    public static String itemOf(String key) {
        // A key with no '{' or '[' is its own item id.
        int i = key.length();
        for (int j = 0; j < key.length(); j++) {
            char c = key.charAt(j);
            if (c == '{' || c == '[') { i = j; break; }
        }
        return key.substring(0, i);
    }
    private void index() {
        if (!idxDirty && idxKey != null) return;
        Map<String, List<String>> k = new HashMap<>(), b = new HashMap<>(), it = new HashMap<>();
        for (String book : asks.keySet()) {
            String key = ItemInfoBook.keyOfBook(book);
            k.computeIfAbsent(key, x -> new ArrayList<>()).add(book);
            b.computeIfAbsent(ItemInfoBook.baseOf(key), x -> new ArrayList<>()).add(book);
            it.computeIfAbsent(itemOf(key), x -> new ArrayList<>()).add(book);
        }
        idxKey = k; idxBase = b; idxItem = it; idxDirty = false;
    }
    public synchronized List<String> booksOfBase(String base) { index(); return new ArrayList<>(idxBase.getOrDefault(base, List.of())); }
    public synchronized List<String> booksOfItem(String itemId) { index(); return new ArrayList<>(idxItem.getOrDefault(itemId, List.of())); }

    /**
     * One listed ask as seen on a page, with the auction's expiry when known (0 otherwise).
     */
    public record Seen(String key, String name, int lot, Money.Range price, long expiresAt) {
        /** No known expiry. */
        public Seen(String key, String name, int lot, Money.Range price) { this(key, name, lot, price, 0); }
        /**
         * A listing's identity — same signature ASKS are filed under (see Ask.sig), so a page
         * observation and a stored ask can never disagree about which slot a listing owns.
         */
        public String sig() { return Ask.sig(key, lot, price.mid()); }
    }

    /** Blend one full sweep into the live asks. */
    public synchronized void recordPage(List<Seen> page, long now) {
        Map<String, Integer> counts = new HashMap<>();
        Map<String, Seen> bySig = new HashMap<>();
        for (Seen s : page) {
            // Rows with no key, no lot or an invalid price are ignored entirely.
            if (s.key().isEmpty() || s.lot() <= 0 || !s.price().valid()) continue;
            counts.merge(s.sig(), 1, Integer::sum);
            // The last duplicate row wins, so its name and expiry are the ones recorded.
            bySig.put(s.sig(), s);
        }
        for (var e : bySig.entrySet()) {
            Seen s = e.getValue();
            String book = ItemInfoBook.book(s.key(), s.lot());
            Map<String, Ask> m = asks.get(book);
            if (m == null) { m = new HashMap<>(); asks.put(book, m); booksChanged(); }
            Ask a = m.get(e.getKey());
            if (a == null) {
                // A new single listing: vanishes of this key inside the confirm window may have
                // been this listing resurfacing, so they are retracted.
                if (s.lot() == 1) {
                    List<double[]> vv = vanishedSingles.get(s.key());
                    if (vv != null) vv.removeIf(x -> now - x[0] < SALE_CONFIRM_MS);
                }
                a = new Ask(); a.key = s.key(); a.lot = s.lot(); a.lo = s.price().lo(); a.hi = s.price().hi();
                a.mid = s.price().mid(); a.firstSeen = now;
                a.copies = counts.get(e.getKey());
                m.put(e.getKey(), a);
            } else a.copies = Math.max(a.copies, counts.get(e.getKey()));
            a.lastSeen = now;
            // A page that doesn't know the expiry keeps the stored one.
            if (s.expiresAt() > 0) a.expiresAt = s.expiresAt();
            if (s.name() != null) names.put(s.key(), s.name());
            firstObserved.putIfAbsent(s.key(), now);
        }
        dirty = true;
    }

    /** Drops one copy of a listing by signature, without recording a sale. */
    public synchronized boolean removeAsk(String key, int lot, String sig) {
        String book = ItemInfoBook.book(key, lot);
        Map<String, Ask> m = asks.get(book);
        if (m == null) return false;
        Ask a = m.get(sig);
        if (a == null) return false;
        if (--a.copies <= 0) m.remove(sig);
        if (m.isEmpty()) { asks.remove(book); booksChanged(); }
        dirty = true;
        return true;
    }

    /** Record a single ask at a price range. */
    public synchronized void recordAsk(String key, int lot, Money.Range price, String name, long now) {
        recordPage(List.of(new Seen(key, name, lot, price)), now);
    }

    /**
     * Reconciles a page observation against the stored asks of the items on it. A stored ask that
     * should have been visible (any ask when the page isn't full, else one priced below threshold —
     * per unit when sortedByUnit) but shows fewer copies than stored has copies gone. If it was
     * seen within recentMs, the gone units are recorded as flow, a probable sale of a gear single
     * is remembered, and VANISH_LISTENER is told. Asks not seen at all are dropped.
     *
     * @return units vanished within recentMs
     */
    public synchronized int reconcilePage(List<Seen> page, boolean sortedByUnit, double threshold,
                                          boolean pageFull, long now, long recentMs) {
        Map<String, Integer> seenCounts = new HashMap<>();
        Set<String> keys = new HashSet<>();
        Map<String, Double> cheapest = new HashMap<>();
        for (Seen s : page) {
            seenCounts.merge(s.sig(), 1, Integer::sum);
            keys.add(s.key());
            // Only positive low bounds set the per-unit cheapest for a key.
            if (s.price().lo() > 0) cheapest.merge(s.key(), s.price().lo() / Math.max(1, s.lot()), Math::min);
        }
        int vanished = 0;
        for (Map.Entry<String, Map<String, Ask>> be : asks.entrySet()) {
            if (!keys.contains(ItemInfoBook.keyOfBook(be.getKey()))) continue;
            var it = be.getValue().values().iterator();
            while (it.hasNext()) {
                Ask a = it.next();
                double cmp = sortedByUnit ? a.lo / Math.max(1, a.lot) : a.lo;
                // The comparison is per unit when sortedByUnit, else by total. The negated test
                // also skips when the comparison is false for any other reason, such as a NaN
                // threshold.
                if (pageFull && !(cmp < threshold)) continue; // past the full page's last row — not expected to be visible
                int seen = seenCounts.getOrDefault(a.sig(), 0);
                if (seen >= a.copies) continue;             // still standing
                int gone = a.copies - seen;
                // Only asks seen within recentMs count as flow, sales or listener events. Older
                // ones are dropped or recounted silently.
                if (now - a.lastSeen <= recentMs) {
                    // Gone copies count as flow; the unit price is kept only when within 15% of
                    // the page's cheapest unit for the key.
                    double unit = a.lo / Math.max(1, a.lot);
                    Double low = cheapest.get(a.key);
                    // The unit price is kept only when it is at most 1.15x the page's cheapest
                    // unit for the key. With a cheapest of 10/u, a vanished ask at 11/u keeps its
                    // price and one at 12/u records unpriced. With no positive-priced row for the
                    // key, the price is always kept.
                    addFlow(a.key, (long) gone * a.lot, now,
                            low != null && !(unit <= low * 1.15) ? -1 : unit);
                    // A gear single that vanished from a tight book is remembered as a probable sale.
                    double sale = a.lot == 1 && isGear(a.key)
                            ? probableSale(a, be.getValue().values(), now, recentMs) : -1;
                    if (sale > 0) {
                        List<double[]> v = vanishedSingles.computeIfAbsent(a.key, k -> new ArrayList<>());
                        v.add(new double[]{now, sale});
                        // The oldest record goes first once the list passes 20.
                        if (v.size() > 20) v.remove(0);
                    }
                    vanished += gone;
                    // Listener failures are ignored.
                    if (VANISH_LISTENER != null) try { VANISH_LISTENER.accept(a, gone); } catch (Exception ignored) {}
                }
                // Removal goes through the iterator, because the inner map is being walked.
                if (seen == 0) it.remove();
                else a.copies = seen;                       // SOME gone: recount, the live remainder keeps standing
            }
        }
        asks.values().removeIf(Map::isEmpty);
        booksChanged();
        // Drops and recounts alone leave dirty unset; only a recent vanish sets it.
        if (vanished > 0) dirty = true;
        return vanished;
    }

    public synchronized void addFlow(String key, long units, long now) {
        flow.computeIfAbsent(key, k -> new ArrayList<>()).add(new long[]{now, units});
        firstObserved.putIfAbsent(key, now);
    }

    /**
     * Records landed units with the unit price the sale achieved, in cents, as a third sample
     * element. A non-positive price (unknown) records without the third element.
     */
    public synchronized void addFlow(String key, long units, long now, double unit) {
        if (unit <= 0) { addFlow(key, units, now); return; }
        // Stored in cents: a unit of 12.345 becomes 1235.
        flow.computeIfAbsent(key, k -> new ArrayList<>()).add(new long[]{now, units, Math.round(unit * 100)});
        firstObserved.putIfAbsent(key, now);
    }

    /** Units sold within windowMs and their median unit price by units (lower), from priced flow
     *  samples only: {units, price}; {0, -1} when none. */
    public synchronized double[] soldOnAh(String key, long now, long windowMs) {
        List<long[]> l = flow.get(key);
        if (l == null) return new double[]{0, -1};
        List<long[]> p = new ArrayList<>();
        long units = 0;
        for (long[] x : l)
            if (x.length >= 3 && x[2] > 0 && x[1] > 0 && now - x[0] <= windowMs) { p.add(x); units += x[1]; }
        if (units == 0) return new double[]{0, -1};
        p.sort((a, b) -> Long.compare(a[2], b[2]));
        // Median by units, lower side. With 3 units at 100c and 1 at 200c, 4 units total, the
        // first sample reaches 3·2 ≥ 4, so the result is 1.00.
        long unitsSoFar = 0, med = p.get(0)[2];   // MEDIAN by units (lower): the price that sold half
        for (long[] x : p) { unitsSoFar += x[1]; med = x[2]; if (unitsSoFar * 2 >= units) break; }
        return new double[]{units, med / 100.0};
    }

    /** Refresh a buy order from a live observation. */
    public synchronized void recordBid(String key, Money.Range unit, long delivered, long wanted, String name, long now) {
        if (key.isEmpty() || !unit.valid()) return;
        Bid b = new Bid(); b.key = key; b.lo = unit.lo(); b.hi = unit.hi(); b.mid = unit.mid();
        b.wanted = wanted;
        Map<String, Bid> m = bids.computeIfAbsent(key, k -> new HashMap<>());
        // wanted is part of the signature, so an order whose quantity changes is filed as a new
        // order.
        Bid prev = m.get(b.sig());
        if (prev != null) {
            // delivered never moves backwards on a repeat sighting.
            prev.delivered = Math.max(prev.delivered, delivered);
            prev.lastSeen = now;       // still being co-observed on the live ladder
        } else {
            b.delivered = delivered; b.firstDelivered = delivered; b.firstSeen = now; b.lastSeen = now;
            m.put(b.sig(), b);
        }
        // Each call adds at most one order, so trimming once keeps the cap. The most recently seen
        // orders stay, ties going to the higher offer.
        if (m.size() > MAX_BIDS_PER_KEY) {
            List<Bid> sorted = new ArrayList<>(m.values());
            sorted.sort((x, y) -> x.lastSeen != y.lastSeen ? Long.compare(y.lastSeen, x.lastSeen) : Double.compare(y.mid, x.mid));
            m.clear();
            for (int i = 0; i < MAX_BIDS_PER_KEY; i++) m.put(sorted.get(i).sig(), sorted.get(i));
        }
        if (name != null) names.putIfAbsent(key, name);
        dirty = true;
    }

    /** Snapshot the latest observed instant-buy price for {count} units of an item. */
    public synchronized void recordInstant(String key, int count, Money.Range value, long now) {
        if (key.isEmpty() || count <= 0 || !value.valid()) return;
        Instant i = new Instant();
        // Per unit is the mid divided by the count observed.
        i.unit = value.mid() / count; i.count = count; i.ts = now;
        instant.put(key, i);
        dirty = true;
    }

    /** A buy executed: one copy of a listing matching the paid total disappears right now. */
    public synchronized boolean removeAsk(String key, int lot, Money.Range paid) {
        Map<String, Ask> m = asks.get(ItemInfoBook.book(key, lot));
        if (m == null) return false;
        Iterator<Ask> it = m.values().iterator();
        while (it.hasNext()) {
            Ask a = it.next();
            // A match is a range overlap or a mid within the larger of 1 coin and 0.5% (5 coins on
            // a 1000 mid). The first match in map order loses a copy.
            if (a.range().overlaps(paid) || Math.abs(a.mid - paid.mid()) <= Math.max(1.0, a.mid * 0.005)) {
                // A book emptied here stays in asks until prune or reconcilePage clears it; quote
                // treats an empty book as none.
                if (--a.copies <= 0) it.remove();
                return true;
            }
        }
        return false;
    }

    public synchronized void prune(long now) {
        asks.values().forEach(m -> m.values().removeIf(a -> now - a.lastSeen > ASK_TTL_MS));
        asks.values().removeIf(Map::isEmpty); booksChanged();
        // A fully delivered order goes. One with unknown size (remaining -1) is kept until its
        // TTL.
        bids.values().forEach(m -> m.values().removeIf(b -> now - b.lastSeen > BID_TTL_MS || b.remaining() == 0));
        bids.values().removeIf(Map::isEmpty);
        flow.values().forEach(l -> l.removeIf(x -> now - x[0] > FLOW_WINDOW_MS));
        flow.values().removeIf(List::isEmpty);
        // Vanish records live three flow windows.
        vanishedSingles.values().forEach(l -> l.removeIf(x -> now - x[0] > FLOW_WINDOW_MS * 3)); // drop vanish records older than 3 days
        vanishedSingles.values().removeIf(List::isEmpty);
        // Instant snapshots live 6 hours.
        instant.values().removeIf(i -> now - i.ts > 6 * 3_600_000);
    }

    /**
     * The one read: quotes a book from its fresh asks, minus our own standing totals. The floor
     * rule is computeQuote's; no auction-life gate.
     */
    public synchronized Quote quote(String key, int lot, long now, long maxAgeMs,
                                    List<Double> ownTotals, double outlierFraction, int minLiquid) {
        return quote(key, lot, now, maxAgeMs, ownTotals, outlierFraction, minLiquid, 0);
    }

    /**
     * The auction has enough life left to be worth committing to: expiry known and >= minLifeMs
     * away. minLifeMs <= 0 admits everything.
     */
    static boolean lifeOk(Ask a, long now, long minLifeMs) {
        // && binds before ||. The gate is either off, or the expiry is known and at least
        // minLifeMs away. An unknown expiry (0) fails whenever the gate is on.
        return minLifeMs <= 0 || a.expiresAt > 0 && a.expiresAt - now >= minLifeMs;
    }

    /**
     * As above, with minLifeMs (0 = off) dropping asks too close to expiry (see lifeOk). Only with
     * the gate off is a liquid quote checked against the other stack sizes for a troll book.
     */
    public synchronized Quote quote(String key, int lot, long now, long maxAgeMs,
                                    List<Double> ownTotals, double outlierFraction, int minLiquid, long minLifeMs) {
        String book = ItemInfoBook.book(key, lot);
        Map<String, Ask> m = asks.get(book);
        if (m == null || m.isEmpty()) return Quote.empty(book);
        List<Ask> fresh = new ArrayList<>(); long newest = Long.MAX_VALUE;
        // newest is the youngest fresh ask's age, Long.MAX_VALUE when none is fresh.
        for (Ask a : m.values()) if (now - a.lastSeen <= maxAgeMs && lifeOk(a, now, minLifeMs)) { fresh.add(a); newest = Math.min(newest, now - a.lastSeen); }
        List<Money.Range> totals = new ArrayList<>();
        // Copies are expanded so each listing counts once per copy in the cluster.
        for (Ask a : fresh) for (int i = 0; i < a.copies; i++) totals.add(a.range());
        // Exclude our own standing orders: one total per own order, matched by range containment
        // or a mid within the range's width.
        if (ownTotals != null) for (double own : ownTotals)
            for (int i = 0; i < totals.size(); i++)
                if (totals.get(i).contains(own) || Math.abs(totals.get(i).mid() - own) <= totals.get(i).width()) { totals.remove(i); break; }
        Quote q = computeQuote(book, lot, totals, newest, outlierFraction, minLiquid);
        // A troll book: a shallow floor far above the item's floor at other stack sizes.
        if (q.liquid() && minLifeMs <= 0) {
            double other = otherLotFloorUnit(key, lot, now, maxAgeMs, minLiquid);
            boolean deep = q.nLiquid() >= MIN_DEEP_BOOK;
            // Example: other stack sizes floor at 1.0/u and this book's reference is 25/u with 5
            // liquid asks. That is below MIN_DEEP_BOOK and above 20x, so the book is flagged.
            if (!deep && other > 0 && q.refUnit() > MAX_CROSS_LOT_RATIO * other) {
                return q.withNote(false, "troll book: floor " + Money.fmt(q.refUnit()) + "/u is >" + (int) MAX_CROSS_LOT_RATIO
                        + "x the " + Money.fmt(other) + "/u seen at other stack sizes");
            }
        }
        return q;
    }

    /**
     * The cheapest supported per-unit floor among this key's other stack sizes — the troll-book
     * reference; -1 when none is known. minLiquid gates each candidate cluster the same way the
     * primary book does.
     */
    public synchronized double otherLotFloorUnit(String key, int lot, long now, long maxAgeMs, int minLiquid) {
        double best = -1;
        index();
        for (String book : idxKey.getOrDefault(key, List.of())) {
            int l = ItemInfoBook.lotOfBook(book);
            if (l == lot) continue;
            Map<String, Ask> m = asks.get(book);
            if (m == null) continue;
            List<Double> u = new ArrayList<>();
            // Other books are read with freshness only: no life gate and no own-order exclusion.
            for (Ask a : m.values()) if (now - a.lastSeen <= maxAgeMs) for (int i = 0; i < a.copies; i++) u.add(a.unit());
            Collections.sort(u);
            Cluster c = supportedCluster(u, minLiquid);
            if (c.ok() && (best < 0 || c.floor() < best)) best = c.floor();
        }
        return best;
    }

    /**
     * The quote arithmetic over an explicit total list. Liquid when a supported cluster exists;
     * otherwise the reference is the cheapest ask at or above outlierFraction × median.
     */
    public static Quote computeQuote(String book, int lot, List<Money.Range> totals, long newestAgeMs,
                               double outlierFraction, int minLiquid) {
        if (totals.isEmpty()) return Quote.empty(book);
        List<Money.Range> t = new ArrayList<>(totals);
        // Sorted by mid so units is ascending, as supportedCluster and percentile require.
        t.sort((a, b) -> Double.compare(a.mid(), b.mid()));
        List<Double> units = new ArrayList<>();
        for (Money.Range r : t) units.add(r.mid() / lot);
        Cluster c = supportedCluster(units, minLiquid);
        if (c.ok()) {
            // The reference is the cluster's first ask. floorUnit stays the overall cheapest,
            // which may sit below it, and below counts the asks cheaper than the cluster.
            Money.Range ref = t.get(c.idx());
            return new Quote(book, t.size(), c.size(), units.get(0), ref.mid() / lot, ref,
                    c.p25(), c.median(), newestAgeMs, true, c.idx(), "");
        }
        double median = percentile(units, 0.5);
        Money.Range ref = t.get(0);
        // The reference is the first ask at or above outlierFraction x median. For units [1, 10,
        // 11] and fraction 0.5, that is 10. If none qualifies, the cheapest stays.
        for (Money.Range r : t) if (r.mid() / lot >= outlierFraction * median) { ref = r; break; }
        // In a thin quote, nLiquid carries the largest band size, not a liquid count.
        return new Quote(book, t.size(), c.biggest(), units.get(0), ref.mid() / lot, ref,
                percentile(units, 0.25), median, newestAgeMs, false, 0,
                "thin: " + t.size() + " asks, largest 2x-cluster " + c.biggest() + " (need " + minLiquid + ")");
    }

    public static double percentile(List<Double> sorted, double q) {
        if (sorted.isEmpty()) return -1;
        // Linear interpolation between neighbours. For [1, 2, 3, 4] at q = 0.25, idx is 0.75,
        // giving 1 + 1·0.75 = 1.75.
        double idx = q * (sorted.size() - 1);
        int lo = (int) Math.floor(idx), hi = (int) Math.ceil(idx);
        return sorted.get(lo) + (sorted.get(hi) - sorted.get(lo)) * (idx - lo);
    }

    /** Fresh asks' per-unit prices, sorted ascending, with one copy of excludeSig left out. */
    public synchronized List<Double> freshUnits(String key, int lot, long now, long maxAgeMs, String excludeSig) {
        List<Double> out = new ArrayList<>();
        Map<String, Ask> m = asks.get(ItemInfoBook.book(key, lot));
        if (m == null) return out;
        for (Ask a : m.values()) {
            if (now - a.lastSeen > maxAgeMs) continue;
            // One copy of excludeSig is left out; an ask with one copy contributes none.
            int c = a.copies - (a.sig().equals(excludeSig) ? 1 : 0);
            for (int i = 0; i < c; i++) out.add(a.unit());
        }
        Collections.sort(out);
        return out;
    }

    /**
     * Fresh asks as total ranges (copies expanded), with one copy of excludeSig left out.
     * newestOut (length>=1), when passed, receives the freshest included ask's age.
     */
    public synchronized List<Money.Range> freshTotals(String key, int lot, long now, long maxAgeMs, String excludeSig, long[] newestOut) {
        return freshTotals(key, lot, now, maxAgeMs, excludeSig, newestOut, 0);
    }

    /** freshTotals + the auction-life floor: minLifeMs > 0 drops asks within that much
     *  of their expiry. 0 = gate off (the plain overload). */
    public synchronized List<Money.Range> freshTotals(String key, int lot, long now, long maxAgeMs, String excludeSig,
                                                      long[] newestOut, long minLifeMs) {
        List<Money.Range> out = new ArrayList<>();
        long newest = Long.MAX_VALUE;
        Map<String, Ask> m = asks.get(ItemInfoBook.book(key, lot));
        if (m != null) for (Ask a : m.values()) {
            if (now - a.lastSeen > maxAgeMs || !lifeOk(a, now, minLifeMs)) continue;
            int c = a.copies - (a.sig().equals(excludeSig) ? 1 : 0);
            for (int i = 0; i < c; i++) out.add(a.range());
            // Age counts only asks that contributed at least one copy, else newest stays
            // Long.MAX_VALUE.
            if (c > 0) newest = Math.min(newest, now - a.lastSeen);
        }
        if (newestOut != null && newestOut.length > 0) newestOut[0] = newest;
        return out;
    }

    /**
     * Median age (since first seen) of the fresh ask copies priced from refLo up to 2x refLo;
     * Long.MAX_VALUE when there are none or refLo isn't positive.
     */
    public synchronized long floorAgeMs(String key, int lot, double refLo, long now, long maxAgeMs) {
        Map<String, Ask> m = asks.get(ItemInfoBook.book(key, lot));
        if (m == null || refLo <= 0) return Long.MAX_VALUE;
        List<Long> ages = new ArrayList<>();
        for (Ask a : m.values()) {
            if (now - a.lastSeen > maxAgeMs) continue;
            // The band is on the total's low bound, from refLo (0.1% slack) up to 2x refLo, not
            // per unit.
            if (a.lo < refLo * 0.999 || a.lo > refLo * 2.0) continue; // not at the supported floor
            for (int i = 0; i < a.copies; i++) ages.add(now - a.firstSeen);
        }
        if (ages.isEmpty()) return Long.MAX_VALUE;
        Collections.sort(ages);
        // size/2 is the upper median for an even count.
        return ages.get(ages.size() / 2);
    }

    /** A recorded vanish counts only once it is at least this old. */
    static final long SALE_CONFIRM_MS = 300_000;

    /** Probable sales of a key's gear singles, {ms, price}, past the sale-confirm window. */
    public synchronized List<double[]> vanishedOf(String key) {
        List<double[]> v = vanishedSingles.get(key);
        if (v == null) return List.of();
        // Wall clock, not a caller's now.
        long now = System.currentTimeMillis();
        List<double[]> out = new ArrayList<>();
        for (double[] x : v) if (now - x[0] >= SALE_CONFIRM_MS) out.add(x); // dropped at recordPage if the ask resurfaces within the window
        return out;
    }

    /** Every key with a recorded vanished single. */
    public synchronized List<String> vanishedKeys() { return new ArrayList<>(vanishedSingles.keySet()); }

    public synchronized List<Ask> asksIn(String book) {
        Map<String, Ask> m = asks.get(book);
        return m == null ? List.of() : new ArrayList<>(m.values());
    }

    public synchronized List<String> books() { return new ArrayList<>(asks.keySet()); }

    /** Book ids («key#lot») for one item key — every lot size it is listed at. */
    public synchronized List<String> booksOf(String key) {
        index();
        return new ArrayList<>(idxKey.getOrDefault(key, List.of()));
    }

    public synchronized List<Bid> bidsFor(String key, long now) {
        List<Bid> out = new ArrayList<>();
        Map<String, Bid> m = bids.get(key);
        if (m == null) return out;
        // Co-observed latest read only (the reader re-reads the whole top page in one pass)
        long newest = 0;
        for (Bid b : m.values()) newest = Math.max(newest, b.lastSeen);
        for (Bid b : m.values())
            if (now - b.lastSeen <= BID_TTL_MS && newest - b.lastSeen <= LATEST_READ_MS && b.remaining() != 0) out.add(b);
        out.sort((x, y) -> Double.compare(y.mid, x.mid));
        return out;
    }

    /** Newest lastSeen across an item's FULL stored ladder — staleness only, no latest-read filter. */
    public synchronized long lastBidSeen(String key) {
        long t = 0;
        Map<String, Bid> m = bids.get(key);
        if (m != null) for (Bid b : m.values()) t = Math.max(t, b.lastSeen);
        return t;
    }

    /** Best live bid per unit, -1 if none. */
    public synchronized double bestBid(String key, long now) {
        List<Bid> b = bidsFor(key, now);
        // The best order is the highest mid, but its low bound is returned.
        return b.isEmpty() ? -1 : b.get(0).lo;
    }

    /**
     * The price a vanished ask probably sold at, or -1. Needs at least three other fresh copies
     * whose cheaper half lies within 25% of the cheapest; the ask must be at most 3% above the
     * second cheapest and at least 70% of the median.
     */
    static double probableSale(Ask a, Collection<Ask> book, long now, long recentMs) {
        List<Double> others = new ArrayList<>();
        for (Ask o : book) if (o != a && now - o.lastSeen <= recentMs)
            for (int i = 0; i < Math.max(1, o.copies); i++) others.add(o.lo);
        if (others.size() < 3) return -1;
        others.sort(Double::compare);
        // Example: others [100, 102, 104, 200] give median 104 and half 2. 102 ≤ 125 passes the
        // tightness check, and a.lo must then lie between 72.8 and 105.06.
        double median = others.get(others.size() / 2);
        // At least two, so others.get(1) below is always the second cheapest.
        int half = Math.max(2, (others.size() + 1) / 2);
        if (others.get(half - 1) > others.get(0) * 1.25) return -1; // the cheaper half isn't tight
        if (a.lo > others.get(1) * 1.03) return -1;
        if (a.lo < median * 0.7) return -1;
        return a.lo;
    }

    /** Trait keys are gear ({id{traits}} or builtin [dur=N]). */
    public static boolean isGear(String key) {
        return key != null && (key.contains("{") || key.contains("[dur"));
    }

    /** Does a positive instant quote exist, within maxAgeMs, covering qty? */
    public synchronized boolean instantKnown(String key, int qty, long now, long maxAgeMs) {
        Instant i = instant.get(key);
        return i != null && i.unit > 0 && now - i.ts <= maxAgeMs && qty <= Math.max(i.count, 64);
    }

    /** Proceeds selling {qty} items into the buy side, in coins; -1 if not known.
     *  Capped at our own paid unit rate × qty when that rate is known. */
    public double instantProceeds(String key, int qty, long now, long maxAgeMs) {
        double v = instantProceeds0(key, qty, now, maxAgeMs);
        double paid = Portfolio.INSTANCE.sellPaidUnit(key, now);
        // The cap applies only when both values are positive; -1 passes through unchanged.
        return v > 0 && paid > 0 ? Math.min(v, paid * qty) : v;
    }

    /** Raw instant-sell proceeds, no ceiling: a fresh instant snapshot, else (non-gear only)
     *  a walk down the live bid ladder. */
    private synchronized double instantProceeds0(String key, int qty, long now, long maxAgeMs) {
        Instant i = instant.get(key);
        // A snapshot covers at least 64 units even if it was taken for fewer.
        if (i != null && now - i.ts <= maxAgeMs && qty <= Math.max(i.count, 64)) return i.unit * qty;
        if (isGear(key)) return -1;
        // Walk the bid ladder: fill the top order up to its remaining size, spill the rest down.
        double total = 0; long left = qty;
        for (Bid b : bidsFor(key, now)) {
            // bidsFor already applies BID_TTL_MS; this is the caller's stricter age.
            if (now - b.lastSeen > maxAgeMs) continue; // a stale order is no order
            // An order of unknown size absorbs everything still left.
            long cap = b.remaining() < 0 ? left : Math.min(left, b.remaining());
            total += cap * b.lo;
            left -= cap;
            if (left <= 0) break;
        }
        return left > 0 ? -1 : total; // quantity beyond the standing book has no quote
    }

    /** Per-unit instant-sell value, -1 if unknown: instantProceeds for qty=1. */
    public synchronized double instantUnit(String key, long now, long maxAgeMs) {
        return instantProceeds(key, 1, now, maxAgeMs);
    }

    // --- arb research ----------------------------------------------------

    /** Units sold per hour over the flow window, since first observed (at least a quarter hour). */
    public synchronized double salesPerHour(String key, long now) {
        Long first = firstObserved.get(key);
        if (first == null) return -1;                          // never observed: no evidence either way
        // Hours are the time since first observed, capped at the flow window and floored at a
        // quarter hour. 5 units in the first 10 minutes gives 5 / 0.25 = 20/h.
        double hours = Math.max(0.25, Math.min(FLOW_WINDOW_MS, now - first) / 3_600_000.0);
        long units = 0;
        List<long[]> l = flow.get(key);
        if (l != null) for (long[] x : l) if (now - x[0] <= FLOW_WINDOW_MS) units += x[1];
        return units / hours;
    }

    /** Units/hour filled across the item's live co-observed orders: Σ fillRate. -1 when unknown. */
    public synchronized double orderFillPerHour(String key, long now) {
        double s = 0; boolean any = false;
        // Orders without a known fill rate are skipped rather than counted as zero.
        for (Bid b : bidsFor(key, now)) { double r = b.fillRate(); if (r >= 0) { s += r; any = true; } }
        return any ? s : -1;
    }

    public synchronized String nameOf(String key) { return names.getOrDefault(key, key); }

    /** The exact stored name — null when unknown. Use this to persist a name: {@link #nameOf}
     *  falls back to the key. */
    public synchronized String knownName(String key) { return key == null ? null : names.get(key); }

    /** Reverse lookup: chat shows display NAMES, books index by key — exact match after
     *  normalization, shortest key wins (a base before its traits). */
    public synchronized String keyForName(String chatName) {
        String n = ItemInfoBook.normalize(chatName);
        String best = null;
        for (var e : names.entrySet())
            if (ItemInfoBook.normalize(e.getValue()).equals(n) && (best == null || e.getKey().length() < best.length()))
                best = e.getKey();
        return best;
    }

    // --- persistence -----------------------------------------------------

    public static void load() {
        PriceBook pb = PtFiles.read(PtFiles.prices(), PriceBook.class, new PriceBook());
        // Any other schema discards the whole file.
        if (pb.schema == null || !pb.schema.equals("pt-prices/3")) {
            EventLog.log("prices.reset", "reason", "old schema " + pb.schema);
            pb = new PriceBook();
        }
        // Collections missing from the file come back null.
        if (pb.asks == null) pb.asks = new HashMap<>();
        if (pb.bids == null) pb.bids = new HashMap<>();
        if (pb.instant == null) pb.instant = new HashMap<>();
        if (pb.flow == null) pb.flow = new HashMap<>();
        // One-time migration: strip unit prices from stored flow samples.
        if (pb.flowPriceRule < 1) {
            for (var e : pb.flow.entrySet()) e.getValue().replaceAll(x -> x.length >= 3 ? new long[]{x[0], x[1]} : x);
            pb.flowPriceRule = 1;
        }
        if (pb.vanishedSingles == null) pb.vanishedSingles = new HashMap<>();
        if (pb.firstObserved == null) pb.firstObserved = new HashMap<>();
        if (pb.names == null) pb.names = new HashMap<>();
        // Load prunes against the wall clock, so entries that aged out while stopped are gone
        // before the instance is published.
        pb.prune(System.currentTimeMillis());
        // Publish a finished instance rather than mutating INSTANCE in place.
        INSTANCE = pb;
    }

    public void save() {
        // The write runs asynchronously, so it serializes a snapshot taken under the lock.
        PriceBook copy;
        synchronized (this) {
            savedAt = System.currentTimeMillis();
            prune(savedAt);
            // Sample arrays are shared rather than copied. No code writes into a sample after
            // creating it.
            copy = snapshot();
            // dirty clears when the snapshot is taken, before the asynchronous write runs.
            dirty = false;
        }
        PtFiles.IO.submit(() -> PtFiles.writeCompact(PtFiles.prices(), copy));
    }

    /** Deep, self-consistent copy for persistence. */
    synchronized PriceBook snapshot() {
        PriceBook c = new PriceBook();
        c.schema = schema; c.savedAt = savedAt; c.flowPriceRule = flowPriceRule;
        for (var e : asks.entrySet()) {
            Map<String, Ask> m = new HashMap<>(e.getValue().size() * 2);
            for (var a : e.getValue().entrySet()) m.put(a.getKey(), a.getValue().copy());
            c.asks.put(e.getKey(), m);
        }
        for (var e : bids.entrySet()) {
            Map<String, Bid> m = new HashMap<>();
            for (var b : e.getValue().entrySet()) m.put(b.getKey(), b.getValue().copy());
            c.bids.put(e.getKey(), m);
        }
        for (var e : instant.entrySet()) {
            Instant i = new Instant(); i.unit = e.getValue().unit; i.count = e.getValue().count; i.ts = e.getValue().ts;
            c.instant.put(e.getKey(), i);
        }
        for (var e : flow.entrySet()) c.flow.put(e.getKey(), new ArrayList<>(e.getValue()));
        for (var e : vanishedSingles.entrySet()) c.vanishedSingles.put(e.getKey(), new ArrayList<>(e.getValue()));
        c.firstObserved.putAll(firstObserved);
        c.names.putAll(names);
        return c;
    }

    public synchronized int askCount() { int n = 0; for (var m : asks.values()) for (Ask a : m.values()) n += a.copies; return n; }
    public synchronized int bidCount() { int n = 0; for (var m : bids.values()) n += m.size(); return n; }
}
