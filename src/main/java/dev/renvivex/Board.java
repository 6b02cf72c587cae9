package dev.renvivex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * The Board: the book's prices turned into one ranked list of plays. The work
 * runs on a worker thread against a frozen snapshot, and every card shows how
 * old the evidence behind it is.
 */
public final class Board {

    /** One kind per mode; the tab strip reads the label and color. */
    public enum Kind {
        FLIP("Flip", "§a"), RESALE("Resale", "§6"), ORDER("Order", "§d"),
        CRAFT("Craft", "§e"), SMELT("Smelt", "§e"), SPLIT("Split", "§b"),
        GATHER("Gather", "§2"), YOURS("Yours", "§f");

        public final String label;
        public final String color;
        Kind(String label, String color) { this.label = label; this.color = color; }
    }

    /** A ranked play. {@code expected} = profit × confidence; perHour is -1 when unknowable. */
    public record Opp(Kind kind, String key, String name, String how,
                      List<String> steps, double cost, double revenue, double profit,
                      double margin, double confidence, double expected,
                      double capital, double perHour) {}

    public record Result(long at, long tookMs, List<Opp> opps, int items, String note) {}

    private static volatile Result latest = null;
    private static volatile boolean busy = false;

    public static Result latest() { return latest; }
    public static boolean busy() { return busy; }

    /**
     * A single thread means two builds can never run at once. Daemon status keeps it from holding
     * the JVM open.
     */
    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "renvivex-board");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });

    /**
     * 90 minutes, i.e. 5,400,000 ms. Asks older than this are never treated as buyable.
     */
    static final long BUY_FRESH = 90 * 60_000L;
    private static final String NONE = "";

    private Board() {}

    /**
     * Snapshot the book and carry the work to the worker thread. The frozen
     * snapshot is what makes this safe - nothing the compute loop touches is
     * a live, mutating structure.
     */
    public static void refresh() {
        // A build already in flight makes this a no-op. The flag is cleared only in the worker's
        // finally block, so a build that throws still lets the next refresh through.
        if (busy) return;
        busy = true;
        // Inventory summary: item key -> [total held, best stack]. Names and
        // costs are snapshotted too so the worker never reads a live map.
        Map<String, int[]> inv = new HashMap<>();
        Map<String, String> invNames = new HashMap<>();
        try {
            class_746 player = class_310.method_1551().field_1724;
            if (player != null) {
                // Only the first 36 slots are summed.
                for (int i = 0; i < 36; i++) {
                    class_1799 s = player.method_31548().method_5438(i);
                    if (s.method_7960()) continue;
                    String key = ItemInfo.key(s);
                    // Slot [0] accumulates the total and [1] keeps the largest single stack. For
                    // example, stacks of 64 and 10 give [74, 64].
                    inv.computeIfAbsent(key, k -> new int[2])[0] += s.method_7947();
                    inv.get(key)[1] = Math.max(inv.get(key)[1], s.method_7947());
                    invNames.putIfAbsent(key, ItemInfo.name(s));
                }
            }
        } catch (Throwable ignored) {}
        // Portfolio snapshot: active listing prices grouped by book key, and
        // the per-unit cost basis behind "Yours".
        Map<String, List<Double>> own = new HashMap<>();
        Map<String, Double> costs = new HashMap<>();
        synchronized (Portfolio.INSTANCE) {
            for (Portfolio.Listing l : Portfolio.INSTANCE.active) {
                // Listings are grouped by book key (item plus lot), which is the key quote0 looks
                // them up by.
                own.computeIfAbsent(ItemInfoBook.book(l.key, l.lot), k -> new ArrayList<>()).add(l.price);
            }
            // A cost basis is taken only for items currently held; held items with no positive
            // cost get no entry.
            for (String key : inv.keySet()) {
                double c = Portfolio.INSTANCE.unitCost(key);
                if (c > 0) costs.put(key, c);
            }
        }

        // The worker gets its own copy of the settings, so edits made while it runs do not affect
        // this build.
        Config cfg = Config.INSTANCE.copy();
        WORKER.submit(() -> {
            long t0 = System.currentTimeMillis();
            try {
                Snap s = Snap.take(PriceBook.INSTANCE, t0);
                s.inventory = inv;
                s.invNames = invNames;
                s.own = own;
                s.costs = costs;
                List<Opp> opps = compute(s, cfg);
                // The items count is the number of distinct keys with surviving asks.
                latest = new Result(t0, System.currentTimeMillis() - t0, opps, s.asks.size(), NONE);
                EventLog.log("board.built", "plays", opps.size(), "ms", System.currentTimeMillis() - t0);
            } catch (Throwable t) {
                EventLog.error("board", t.toString());
                // On failure the previous plays and their timestamp are kept, so the list stays up
                // with the error in the note. The item count drops to 0.
                latest = new Result(latest == null ? t0 : latest.at, System.currentTimeMillis() - t0,
                        latest == null ? List.of() : latest.opps, 0, "failed: " + t);
            } finally {
                busy = false;
            }
        });
    }

    /**
     * Everything the compute thread is allowed to see, copied out of the model
     * before crossing over.
     */
    static final class Snap {
        long now;

        // Ask = {lo, hi, mid, copies, lastSeen}. Bid = {price, remaining,
        // lastSeen, fillRate}. Instant = {unitPrice, timestamp}.
        final Map<String, Map<Integer, List<double[]>>> asks = new HashMap<>();
        final Map<String, List<double[]>> bids = new HashMap<>();
        final Map<String, double[]> instant = new HashMap<>();
        final Map<String, Double> sph = new HashMap<>();
        final Map<String, String> names = new HashMap<>();
        final Map<String, List<double[]>> vanished = new HashMap<>();
        /** Keys whose listings carried a timer. */
        final Set<String> timed = new HashSet<>();
        /** item-id -> its book keys from this snapshot, built lazily. */
        Map<String, List<String>> byItem;
        /** item-id -> cheapest fresh per-unit ask across its judgeable variants and lot sizes. */
        final Map<String, Double> anchors = new HashMap<>();
        /** Per-snapshot Quote cache: each book key is quoted once. */
        final Map<String, PriceBook.Quote> quotes = new HashMap<>();

        /** Inventory snapshot: item key -> [total held, best single stack]. */
        Map<String, int[]> inventory = new HashMap<>();
        /** Inventory item names, resolved on the client thread. */
        Map<String, String> invNames = new HashMap<>();
        /** Active ask prices per book key, to exclude your own listings from competitor math. */
        Map<String, List<Double>> own = new HashMap<>();
        /** Per-unit cost per inventory key, where one is known. */
        Map<String, Double> costs = new HashMap<>();

        static Snap take(PriceBook pb, long now) {
            Snap s = new Snap();
            s.now = now;
            long window = 6 * 3_600_000L;   // scan at most 6h back
            synchronized (pb) {
                for (var e : pb.asks.entrySet()) {
                    String key = ItemInfoBook.keyOfBook(e.getKey());
                    int lot = ItemInfoBook.lotOfBook(e.getKey());
                    List<double[]> rows = null;
                    for (PriceBook.Ask a : e.getValue().values()) {
                        // This runs before the age and expiry skips, so a timer on even a stale or
                        // expired listing marks the key unjudgeable.
                        if (a.expiresAt > 0) s.timed.add(key);
                        if (now - a.lastSeen > window) continue;
                        // expiresAt 0 means no timer. Only timers already in the past drop the
                        // listing.
                        if (a.expiresAt > 0 && a.expiresAt < now) continue;
                        // The maps are created on the first surviving ask, so s.asks never holds a
                        // key or lot with an empty list.
                        if (rows == null) rows = s.asks.computeIfAbsent(key, k -> new HashMap<>())
                                .computeIfAbsent(lot, k -> new ArrayList<>());
                        rows.add(new double[] {a.lo, a.hi, a.mid, a.copies, a.lastSeen});
                    }
                }
                for (String base : pb.bids.keySet()) {
                    List<double[]> rows = new ArrayList<>();
                    for (PriceBook.Bid b : pb.bidsFor(base, now))
                        if (now - b.lastSeen <= window)
                            rows.add(new double[] {b.lo, b.remaining(), b.lastSeen, b.fillRate()});
                    if (!rows.isEmpty()) s.bids.put(base, rows);
                }
                // Instant readings are not age-filtered here; orders() applies its own one-hour
                // limit.
                for (var e : pb.instant.entrySet())
                    s.instant.put(e.getKey(),
                            new double[] {e.getValue().unit, e.getValue().ts});

                for (var e : pb.vanishedSingles.entrySet()) {
                    List<double[]> rows = new ArrayList<>();
                    // Vanished singles from the last 48h only.
                    for (double[] x : e.getValue())
                        if (now - (long) x[0] <= 48 * 3600_000L)
                            rows.add(new double[] {x[0], x[1]});
                    if (!rows.isEmpty()) s.vanished.put(e.getKey(), rows);
                }
                for (String key : s.asks.keySet())
                    s.sph.put(key, pb.salesPerHour(key, now));
                for (String key : s.bids.keySet())
                    s.sph.putIfAbsent(key, pb.salesPerHour(key, now));
                s.names.putAll(pb.names);
            }
            return s;
        }

        String name(String key) {
            String n = names.get(key);
            if (n == null) n = invNames.get(key);
            if (n != null) return n;
            // Fallback name built from the item id. If itemOf gives "minecraft:oak_log", the
            // result is "Oak log". An empty id falls back to the raw key.
            String id = PriceBook.itemOf(key).replace("minecraft:", "").replace('_', ' ');
            return id.isEmpty() ? key : Character.toUpperCase(id.charAt(0)) + id.substring(1);
        }
    }

    /**
     * Quote a book key, cached for the snapshot's lifetime; several modes
     * quote the same key.
     */
    static PriceBook.Quote quote(Snap s, String key, int lot, Config cfg) {
        String book = ItemInfoBook.book(key, lot);
        PriceBook.Quote q = s.quotes.get(book);
        if (q != null) return q;
        q = quote0(s, key, lot, cfg, book);
        s.quotes.put(book, q);
        return q;
    }

    private static PriceBook.Quote quote0(Snap s, String key, int lot, Config cfg, String book) {
        Map<Integer, List<double[]>> byLot = s.asks.get(key);
        if (byLot == null || !byLot.containsKey(lot)) return PriceBook.Quote.empty(book);
        // Flatten to one range per listed copy.
        List<Money.Range> totals = new ArrayList<>();
        // The smallest age, i.e. the age of the freshest row. It is passed on as the quote's newest
        // age.
        long newestAge = Long.MAX_VALUE;
        for (double[] a : byLot.get(lot)) {
            // A row listing 3 copies becomes three identical ranges, so quote statistics are
            // weighted by copy count.
            for (int i = 0; i < (int) a[3]; i++)
                totals.add(new Money.Range(a[0], a[1], a[2]));
            newestAge = Math.min(newestAge, s.now - (long) a[4]);
        }
        // The snapshot includes your own listings. A copy whose range contains
        // one of your listed prices, or whose mid is within its width of it,
        // is dropped once per listing so you never undercut yourself.
        List<Double> own = s.own.get(book);
        if (own != null) for (double owned : own)
            for (int i = 0; i < totals.size(); i++) {
                Money.Range r = totals.get(i);
                if (r.contains(owned) || Math.abs(r.mid() - owned) <= r.width()) {
                    // The break removes at most one copy per own listing. Two listings at the same
                    // price can therefore remove two copies.
                    totals.remove(i);
                    break;
                }
            }
        return PriceBook.computeQuote(book, lot, totals, newestAge,
                cfg.outlierFraction, cfg.minLiquidAsks);
    }

    /**
     * Your net after tax when this stack sells via /ah, or -1 when the quote
     * isn't liquid.
     */
    static double ahNet(Snap s, String key, int qty, Config cfg, PriceBook.Quote[] qOut) {
        PriceBook.Quote q = quote(s, key, qty, cfg);
        if (qOut != null) qOut[0] = q;
        if (!q.liquid()) return -1;
        // The beaten price is floored before tax. A beaten total of 1000.7 at 5% tax nets 1000 ×
        // 0.95 = 950. Tax is clamped at 0 from below only.
        return Math.floor(Money.beat(q.refTotal(), cfg.undercutStyle, cfg.stepMaxPct))
                * (1.0 - Math.max(0.0, cfg.ahTaxPct));
    }

    /**
     * The standing /sell offer for {@code qty}: an instant reading under an
     * hour old wins outright, otherwise passive orders fill top-down, -1 when
     * the depth can't cover. Freshness rides along via {@link #ordersAge}.
     */
    static double orders(Snap s, String base, int qty) {
        double[] inst = s.instant.get(base);
        // A reading under an hour old replaces the bid depth entirely. Unit 12 for qty 64 gives
        // 768.
        if (inst != null && s.now - (long) inst[1] < 3_600_000L)
            return inst[0] * qty;
        List<double[]> bids = s.bids.get(base);
        if (bids == null) return -1;
        double total = 0;
        long left = qty;
        for (double[] b : bids) {
            // A negative remaining count means the order takes any quantity. With bids of 10 (30
            // left) and 9 (50 left), qty 64 pays 30×10 + 34×9 = 606.
            long cap = b[1] < 0 ? left : Math.min(left, (long) b[1]);
            total += cap * b[0];
            left -= cap;
            if (left <= 0) break;
        }
        // Partial coverage yields -1, never a partial sum.
        return left > 0 ? -1 : total;
    }

    /** Age of the freshest market evidence (order row or instant reading) for {@code base}. */
    static long ordersAge(Snap s, String base) {
        long best = Long.MAX_VALUE;
        double[] inst = s.instant.get(base);
        // An instant reading counts here at any age, even though orders() ignores it after an
        // hour. No evidence at all gives Long.MAX_VALUE, which ago() shows as "never".
        if (inst != null) best = s.now - (long) inst[1];
        List<double[]> bids = s.bids.get(base);
        if (bids != null) for (double[] b : bids) best = Math.min(best, s.now - (long) b[2]);
        return best;
    }

    /**
     * The lot size the crowd actually trades for this item - the lot with the
     * most live asks. Ties fall to the larger lot; no evidence at all means
     * single units.
     */
    static int usualLot(Snap s, String key) {
        Map<Integer, List<double[]>> byLot = s.asks.get(key);
        if (byLot == null || byLot.isEmpty()) return 1;
        // Starting n at -1 means the first lot is always taken, even with zero copies. The tie
        // rule makes the result independent of map iteration order.
        int best = 1, n = -1;
        for (var e : byLot.entrySet()) {
            int c = 0;
            for (double[] a : e.getValue()) c += (int) a[3];
            if (c > n || (c == n && e.getKey() > best)) {
                n = c;
                best = e.getKey();
            }
        }
        return best;
    }

    /** The cheapest liquid lot-adjusted unit across every observed lot size. */
    static double buyUnit(Snap s, String key, Config cfg, long[] ageOut) {
        Map<Integer, List<double[]>> byLot = s.asks.get(key);
        if (byLot == null) return -1;
        double best = -1;
        long age = Long.MAX_VALUE;
        for (int lot : byLot.keySet()) {
            PriceBook.Quote q = quote(s, key, lot, cfg);
            if (!q.liquid()) continue;
            // The high edge is divided by the lot, so the unit price is pessimistic. The age
            // reported is that of the winning lot's quote, not of the whole book.
            double u = q.refTotal().hi() / lot;
            if (best < 0 || u < best) {
                best = u;
                age = q.newestAgeMs();
            }
        }
        if (ageOut != null) ageOut[0] = age;
        return best;
    }

    /**
     * How much the Board trusts a resale number, 0..1. A zero means the
     * claimed price is contradicted by other evidence in the snapshot.
     */
    static double credibility(Snap s, Config cfg, String key, int lot,
                              double resaleTotal, double buyTotal) {
        if (resaleTotal <= 0) return 0;
        double unit = resaleTotal / lot;

        // Other lot sizes of the same item: if their liquid unit price is
        // under a third of this one, this floor is contradicted.
        double other = -1;
        Map<Integer, List<double[]>> byLotAll = s.asks.get(key);
        if (byLotAll != null) for (int candidate : byLotAll.keySet()) {
            if (candidate == lot) continue;
            PriceBook.Quote q = quote(s, key, candidate, cfg);
            if (!q.liquid()) continue;
            if (other < 0 || q.refUnit() < other) other = q.refUnit();
        }
        // For example, a unit of 100 against another lot's liquid unit of 30 is rejected, since
        // 100 > 90. Neither this check nor the bid check below can be waived by sales evidence.
        if (other > 0 && unit > 3 * other) return 0;

        // More than 30x the first standing buy order is not believable.
        List<double[]> bids = s.bids.get(ItemInfoBook.baseOf(key));
        // This compares against row 0's price, not against the highest bid in the list.
        if (bids != null && !bids.isEmpty() && unit > 30 * bids.get(0)[0]) return 0;

        // Sold before: a recent vanished single at >= half this price backs
        // it up. Selling: a positive sales rate for the key.
        boolean seenSold = false;
        List<double[]> v = s.vanished.get(key);
        if (v != null) for (double[] x : v)
            if (x[1] >= 0.5 * resaleTotal) { seenSold = true; break; }
        boolean selling = s.sph.getOrDefault(key, -1.0) > 0;

        // The lines below only hold unless the price is both seen sold and
        // currently selling.
        double ratio = buyTotal > 0 ? resaleTotal / buyTotal : 1;
        if (ratio > 5 && !(seenSold && selling))
            return 0;
        // 20x over the item's cheapest fresh lot-adjusted ask.
        double cheapU = cheapestFreshUnit(s, key);
        if (cheapU > 0 && unit > 20 * cheapU && !(seenSold && selling))
            return 0;
        // 100x over the cheapest fresh ask of any judgeable variant of the item.
        double anyU = itemAnchor(s, key);
        if (anyU > 0 && unit > 100 * anyU && !(seenSold && selling))
            return 0;

        // A price of 5M or more with no recorded sale gets low confidence.
        if (resaleTotal >= 5_000_000 && !seenSold) return 0.4;
        return seenSold ? 1.0
                : s.sph.getOrDefault(key, -1.0) > 0 ? 0.9
                : 0.7;
    }

    /** Cheapest fresh per-unit live ask anywhere in the item's book (lot-adjusted). */
    static double cheapestFreshUnit(Snap s, String key) {
        Map<Integer, List<double[]>> byLot = s.asks.get(key);
        if (byLot == null) return -1;
        double best = -1;
        for (var e : byLot.entrySet())
            for (double[] a : e.getValue()) {
                if (s.now - (long) a[4] > BUY_FRESH) continue;
                // a[1] is the high edge, divided by the row's lot size.
                double u = a[1] / e.getKey();
                if (best < 0 || u < best) best = u;
            }
        return best;
    }

    /**
     * Cheapest fresh per-unit live ask for this item across every judgeable
     * variant and lot - the outside yardstick. Cached per item id for the
     * snapshot.
     */
    static double itemAnchor(Snap s, String key) {
        String id = PriceBook.itemOf(key);
        Double c = s.anchors.get(id);
        if (c != null) return c;
        // The index covers every ask key, unjudgeable ones included; they are filtered at use
        // below.
        if (s.byItem == null) {
            s.byItem = new HashMap<>();
            for (String k : s.asks.keySet())
                s.byItem.computeIfAbsent(PriceBook.itemOf(k), x -> new ArrayList<>()).add(k);
        }
        double best = -1;
        for (String k : s.byItem.getOrDefault(id, List.of())) {
            // Unjudgeable variants can't anchor another variant's price.
            if (unjudgeable(s, k)) continue;
            double u = cheapestFreshUnit(s, k);
            if (u > 0 && (best < 0 || u < best)) best = u;
        }
        s.anchors.put(id, best);
        return best; // negatives cache too: the scan already happened
    }

    /**
     * Keys whose prices can't be judged by shape: timed listings, shulker
     * boxes and custom-named items.
     */
    static boolean unjudgeable(Snap s, String key) {
        return s.timed.contains(key)
                || key.contains("shulker_box")
                || key.contains("[name=");
    }

    /** Confidence curve for evidence age (ms). */
    static double fresh(long ageMs) {
        // The steps fall at 10m, 30m, 90m (BUY_FRESH) and 3h. Long.MAX_VALUE ("never") lands on
        // 0.35.
        if (ageMs <= 10 * 60_000L) return 1.0;
        if (ageMs <= 30 * 60_000L) return 0.9;
        if (ageMs <= BUY_FRESH) return 0.75;
        if (ageMs <= 3 * 3_600_000L) return 0.55;
        return 0.35;
    }

    static String ago(long ms) {
        if (ms == Long.MAX_VALUE) return "never";
        long m = ms / 60_000;
        if (m < 1) return "just now";
        if (m < 60) return m + "m ago";
        // 125 minutes gives "2h 5m ago"; exactly 120 gives "2h ago".
        return (m / 60) + "h" + (m % 60 > 0 ? " " + (m % 60) + "m" : "") + " ago";
    }

    static String eta(double units, double perHour) {
        if (perHour <= 0) return "sales speed unknown";
        double h = units / perHour;
        // 0.25h shows as "sells in ~15m", with a floor of 1m. 30 units at 10/h shows as "sells in
        // ~3.0h".
        return h < 1 ? "sells in ~" + Math.max(1, Math.round(h * 60)) + "m"
                : String.format(Locale.ROOT, "sells in ~%.1fh", h);
    }

    // ====================================================================
    //  THE PLAYS
    // ====================================================================

    static List<Opp> compute(Snap s, Config cfg) {
        List<Opp> out = new ArrayList<>();
        // The minimum profit is at least 1 whatever the setting.
        double minProfit = Math.max(1, cfg.boardMinProfit);

        // ---- flips, resales, splits, orders in one pass over the asks ----
        for (var ke : s.asks.entrySet()) {
            String key = ke.getKey();
            if (unjudgeable(s, key)) continue; // timer / shulker / name: see helper
            String base = ItemInfoBook.baseOf(key);
            String name = s.name(key);
            double sph = s.sph.getOrDefault(key, -1.0);

            for (var le : ke.getValue().entrySet()) {
                int lot = le.getKey();
                // Orders are read on the base key at this lot's quantity. Their freshness is per
                // base, so it is shared across lots.
                double ord = orders(s, base, lot);
                long oAge = ordersAge(s, base);
                PriceBook.Quote[] qOut = new PriceBook.Quote[1];
                double resale = ahNet(s, key, lot, cfg, qOut);
                PriceBook.Quote q = qOut[0];

                // Flip: buy under the orders. Resale: buy at most 85% of the
                // AH net and clear the minimum profit.
                int flipN = 0, resN = 0;
                double flipCost = 0, flipRev = 0, cheapest = -1, resCost = 0, resRev = 0, resCheapest = -1;
                long flipAge = Long.MAX_VALUE, resAge = Long.MAX_VALUE;
                List<double[]> asks = new ArrayList<>(le.getValue());
                // Sorting by high edge makes the first qualifying row the cheapest. That row's mid
                // is what the steps show as "from".
                asks.sort((x, y) -> Double.compare(x[1], y[1]));
                for (double[] a : asks) {
                    long age = s.now - (long) a[4];
                    if (age > BUY_FRESH) continue;
                    double cost = a[1]; // pessimistic edge of the listed price
                    // The flip test is tried first, so an ask that qualifies both ways counts only
                    // as a flip. With cost 100 and flipMinPct 0.1, the orders must pay at least
                    // 110 and also clear minProfit.
                    if (ord > 0 && ord - cost >= minProfit && ord - cost >= cost * Math.max(0, cfg.flipMinPct)) {
                        int c = (int) a[3];
                        flipN += c;
                        flipCost += cost * c;
                        flipRev += ord * c;
                        if (cheapest < 0) cheapest = a[2];
                        flipAge = Math.min(flipAge, age);
                    } else if (resale > 0 && cost <= resale * 0.85
                            && resale - cost >= minProfit) {
                        int c = (int) a[3];
                        resN += c;
                        resCost += cost * c;
                        resRev += resale * c;
                        if (resCheapest < 0) resCheapest = a[2];
                        resAge = Math.min(resAge, age);
                    }
                }
                if (flipN > 0) {
                    // Evidence that is 20m old (0.9) with orders read 2h ago (0.55 + 0.1 = 0.65)
                    // gives 0.585.
                    double conf = fresh(flipAge) * Math.min(1.0, fresh(oAge) + 0.1);
                    double profit = flipRev - flipCost;
                    List<String> st = List.of(
                            "1. /ah \"" + name + "\": buy the " + flipN + " x" + lot
                                    + " listed at $" + Money.display(cheapest)
                                    + (flipN > 1 ? "–$" + Money.fmt(flipCost / flipN) : ""),
                            "2. /sell them: buy orders pay $" + Money.fmt(ord) + " per x" + lot
                                    + " (orders read " + ago(oAge) + ")",
                            "Cheapest seen " + ago(flipAge) + ". No AH slot needed.");
                    out.add(opp(Kind.FLIP, key, name,
                            "buy x" + lot + " \u2264$" + Money.fmt(cheapest) + " on /ah \u2192 /sell $"
                                    + Money.fmt(ord) + (flipN > 1 ? " (" + flipN + " listings)" : ""),
                            st, flipCost, flipRev, conf, flipCost, -1));
                }
                // Resales need a credible floor on top of a liquid quote.
                double resCred = resN > 0 && q != null && q.liquid()
                        ? credibility(s, cfg, key, lot, resRev / resN, resCost / resN) : 0;
                if (resN > 0 && q != null && q.liquid() && resCred > 0) {
                    double conf = fresh(resAge) * fresh(q.newestAgeMs())
                            * (q.nLiquid() >= cfg.minLiquidAsks + 3 ? 1.0 : 0.85) * resCred;
                    double units = (double) resN * lot;
                    List<String> st = List.of(
                            "1. /ah \"" + name + "\" (Lowest Price): buy the " + resN + " x" + lot
                                    + " from $" + Money.display(resCheapest),
                            "2. Relist each at $" + Money.fmt(resale / (1.0 - Math.max(0, cfg.ahTaxPct)))
                                    + " (just under the floor of " + q.nLiquid() + " real listings)",
                            "Uses " + resN + " AH slot" + (resN > 1 ? "s" : "") + "; "
                                    + eta(units, sph) + ". After " + Math.round(cfg.ahTaxPct * 100) + "% tax.");
                    // Hours to sell are floored at 0.1. A profit of 500 on 20 units at 10/h is 2h,
                    // or 250/h.
                    double ph = sph > 0 ? (resRev - resCost) / Math.max(0.1, units / sph) : -1;
                    out.add(opp(Kind.RESALE, key, name,
                            "buy " + resN + "\u00d7 x" + lot + " from $" + Money.fmt(resCheapest)
                                    + ", relist at $" + Money.fmt(resale / (1.0 - Math.max(0, cfg.ahTaxPct)))
                                    + " \u00b7 " + eta(units, sph),
                            st, resCost, resRev, conf, resCost, ph));
                }

                // Splits: a big lot relisted as several smaller lots.
                if (lot > 1) splitPlays(s, cfg, key, name, lot, asks, sph, out, minProfit);
            }

            // ---- order plays: usual lot ----
            orderPlay(s, cfg, key, base, name, sph, out, minProfit);
        }

        // ---- recipes: the scalper's enabled recipes plus the built-in set ----
        List<BoardRecipes.Recipe> recipes = new ArrayList<>(BoardRecipes.ALL);
        try {
            for (Scalper.Recipe r : Scalper.recipesView())
                if (r.enabled && r.outputKey != null)
                    recipes.add(new BoardRecipes.Recipe(r.name, false, r.outputKey,
                            Math.max(1, r.outputCount), r.inputs));
        } catch (Throwable ignored) {}
        for (BoardRecipes.Recipe r : recipes) craftPlay(s, cfg, r, out, minProfit);

        // ---- gathering: time into items the crowd pays for ----
        // Lots of 64, or 16 for items that only stack to 16.
        for (var g : BoardRecipes.GATHER.entrySet()) {
            String key = g.getKey();
            // Keys are matched by suffix, so any key ending in "egg" gets lots of 16.
            int lot = key.endsWith("ender_pearl") || key.endsWith("egg")
                    || key.endsWith("snowball") || key.endsWith("honey_bottle") ? 16 : 64;
            double ord = orders(s, key, lot);
            double ah = ahNet(s, key, lot, cfg, null);
            // An AH price that fails the credibility check is dropped.
            double gCred = ah > 0 ? credibility(s, cfg, key, lot, ah, 0) : 0;
            if (gCred <= 0) ah = -1;
            double best = Math.max(ord, ah);
            if (best < minProfit) continue;
            // Ties go to orders. A dropped AH price (-1) leaves orders as the only route.
            boolean viaOrders = ord >= ah;
            long age = viaOrders ? ordersAge(s, key) : Long.MAX_VALUE;
            if (!viaOrders) {
                long[] a = new long[1];
                // AH freshness comes from the cheapest liquid lot of the item, not from the
                // x64/x16 quote used for revenue.
                buyUnit(s, key, cfg, a);
                age = a[0];
            }
            String name = s.name(key);
            List<String> st = List.of(
                    "1. " + Character.toUpperCase(g.getValue().charAt(0)) + g.getValue().substring(1)
                            + " \u2014 " + lot + " " + name,
                    "2. " + (viaOrders
                            ? "/sell for $" + Money.fmt(ord) + " per " + lot + " (orders read " + ago(age) + ")"
                            : "List x" + lot + " on /ah: ~$" + Money.fmt(ah) + " after tax (floor seen " + ago(age) + ")"),
                    ord > 0 && ah > 0
                            ? "(/sell $" + Money.fmt(ord) + " vs AH $" + Money.fmt(ah) + ")"
                            : "Costs only time.");
            out.add(opp(Kind.GATHER, key, name,
                    g.getValue() + " \u2192 " + (viaOrders ? "/sell" : "AH") + " $" + Money.fmt(best) + " per " + lot,
                    st, 0, best, fresh(age) * (viaOrders ? 1.0 : gCred), 0, -1));
        }

        // ---- your items: what the inventory would fetch ----
        for (var ent : s.inventory.entrySet()) {
            String key = ent.getKey();
            int total = ent.getValue()[0];
            int stack = Math.max(1, ent.getValue()[1]);
            double ord = orders(s, ItemInfoBook.baseOf(key), total);
            double ahUnit = -1;
            PriceBook.Quote[] qOut = new PriceBook.Quote[1];
            // The AH price is quoted on the largest stack held, then scaled to the total. For
            // total 100 and stack 64, a stack net of 640 is a unit of 10, giving 1000 over (100 +
            // 63) / 64 = 2 listings.
            double ahStack = ahNet(s, key, stack, cfg, qOut);
            // An AH price that fails the credibility check is dropped.
            if (ahStack > 0 && credibility(s, cfg, key, stack, ahStack, 0) <= 0) ahStack = -1;
            if (ahStack > 0) ahUnit = ahStack / stack;
            double ah = ahUnit > 0 ? ahUnit * total : -1;
            double best = Math.max(ord, ah);
            if (best <= 0) continue;
            String name = s.name(key);
            double cost = s.costs.getOrDefault(key, -1.0);
            boolean viaOrders = ord >= ah;
            List<String> st = new ArrayList<>();
            st.add(viaOrders
                    ? "/sell: $" + Money.fmt(ord) + " for all " + total
                    : "List on /ah as x" + stack + ": ~$" + Money.fmt(ahStack) + " each after tax ("
                            + ((total + stack - 1) / stack) + " listings)");
            if (ord > 0 && ah > 0)
                st.add("(/sell $" + Money.fmt(ord) + " vs AH $" + Money.fmt(ah) + ")");
            if (cost > 0)
                st.add("You paid ~$" + Money.fmt(cost * total) + " -> "
                        + Portfolio.signed(best - cost * total).replaceAll("§.", ""));
            out.add(new Opp(Kind.YOURS, key, name,
                    total + "\u00d7 \u2192 " + (viaOrders ? "/sell" : "AH") + " $" + Money.fmt(best),
                    st, cost > 0 ? cost * total : 0, best,
                    cost > 0 ? best - cost * total : best,
                    cost > 0 ? (best - cost * total) / Math.max(1, cost * total) : 1.0,
                    1.0, best, 0, -1));
        }

        // Confidence calibration: for flips and resales, the Learner's factor
        // scales confidence once it has at least 5 samples, clamped to 0.3..1.
        List<Opp> ranked = new ArrayList<>(out.size());
        for (Opp o : out) {
            double learned = 1.0;
            if (cfg.learnEnabled && (o.kind() == Kind.FLIP || o.kind() == Kind.RESALE)) {
                try {
                    Learner.Factor f = Learner.factor(o.key(), o.kind() == Kind.FLIP ? "sell" : "floor",
                            o.cost(), cfg, s.now);
                    // Flips are calibrated on "sell" and resales on "floor". A confidence of 0.8
                    // with factor 0.5 becomes 0.4, and expected is recomputed from it.
                    if (f.n() >= 5) learned = Math.max(0.3, Math.min(1.0, f.value()));
                } catch (Throwable ignored) {}
            }
            // An unchanged factor reuses the original Opp.
            ranked.add(learned == 1.0 ? o : new Opp(o.kind(), o.key(), o.name(), o.how(), o.steps(),
                    o.cost(), o.revenue(), o.profit(), o.margin(),
                    o.confidence() * learned, o.profit() * o.confidence() * learned, o.capital(), o.perHour()));
        }
        // Highest expected value first.
        ranked.sort((x, y) -> Double.compare(y.expected(), x.expected()));
        return Collections.unmodifiableList(ranked);
    }

    private static Opp opp(Kind k, String key, String name, String how, List<String> steps,
                           double cost, double revenue, double conf, double capital, double perHour) {
        double profit = revenue - cost;
        return new Opp(k, key, name, how, steps, cost, revenue, profit,
                cost > 0 ? profit / cost : 1.0, conf, profit * conf, capital, perHour);
    }

    /** Buy stacks of {@code bigLot}; relist as {@code bigLot/small} small ones. */
    private static void splitPlays(Snap s, Config cfg, String key, String name, int bigLot,
                                   List<double[]> asks, double sph, List<Opp> out, double minProfit) {
        // Cheapest fresh big-lot listing.
        double cheapestBig = -1;
        long age = Long.MAX_VALUE;
        for (double[] a : asks) {
            long ag = s.now - (long) a[4];
            if (ag > BUY_FRESH) continue;
            if (cheapestBig < 0 || a[1] < cheapestBig) {
                cheapestBig = a[1];
                age = ag;
            }
        }
        // No fresh big-lot listing, or a non-positive price, means no split.
        if (cheapestBig <= 0) return;
        Map<Integer, List<double[]>> byLot = s.asks.get(key);
        for (int small : byLot.keySet()) {
            // The small lot must divide the big one evenly.
            if (small >= bigLot || bigLot % small != 0) continue;
            PriceBook.Quote[] qOut = new PriceBook.Quote[1];
            double each = ahNet(s, key, small, cfg, qOut);
            if (each <= 0) continue;
            int k = bigLot / small;
            // More listings than the small lot's crowd supports = you floor the
            // price and eat the spread. Cap at 2x the existing listings.
            if (k > Math.max(2, qOut[0].nLiquid() * 2)) continue;
            double rev = each * k;
            // Revenue must also be at least 10% over cost: a 1000 buy needs 1100.
            if (rev - cheapestBig < minProfit || rev < cheapestBig * 1.1) continue;
            // The buy side is the big lot's price shared across the k small lots.
            double cred = credibility(s, cfg, key, small, each, cheapestBig / k);
            if (cred <= 0) continue;
            double conf = fresh(age) * fresh(qOut[0].newestAgeMs()) * 0.9 * cred;
            List<String> st = List.of(
                    "1. /ah \"" + name + "\": buy the x" + bigLot + " at $" + Money.display(cheapestBig),
                    "2. Split it and list " + k + " \u00d7 x" + small + " at $"
                            + Money.fmt(each / (1.0 - Math.max(0, cfg.ahTaxPct))) + " each",
                    "Uses " + k + " AH slots; " + eta(bigLot, sph) + ".");
            out.add(opp(Kind.SPLIT, key, name,
                    "buy x" + bigLot + " $" + Money.fmt(cheapestBig) + " \u2192 " + k + " \u00d7 x" + small
                            + " @ $" + Money.fmt(each / (1.0 - Math.max(0, cfg.ahTaxPct))),
                    st, cheapestBig, rev, conf, cheapestBig, -1));
        }
    }

    /** Standing buy order on an item you could relist. */
    private static void orderPlay(Snap s, Config cfg, String key, String base, String name,
                                  double sph, List<Opp> out, double minProfit) {
        // Orders are priced on the lot the crowd trades.
        int lot = usualLot(s, key);
        PriceBook.Quote[] qOut = new PriceBook.Quote[1];
        double resale = ahNet(s, key, lot, cfg, qOut);
        if (resale <= 0) return;
        double resaleUnit = resale / lot;

        // Where you'd stand if you bid now: just above the best bid; or a
        // margin-padded number when nobody's bidding.
        List<double[]> bids = s.bids.get(base);
        double orderUnit, fill = -1;
        String note;
        if (bids != null && !bids.isEmpty()) {
            // The best bid is rounded up, then raised by 0.1% or at least 1. A bid of 2500.4
            // becomes 2501 + 2.5004.
            orderUnit = Math.ceil(bids.get(0)[0])
                    + Math.max(1, bids.get(0)[0] * 0.001);
            note = "best order now $" + Money.fmt(bids.get(0)[0]) + " each";
            for (double[] b : bids)
                if (b[3] > 0) fill = Math.max(0, fill) + b[3];
        } else {
            // With no bidders, a resale unit of 100 at margin 0.05 gives an order of 90.
            orderUnit = resaleUnit * (1.0 - 2 * Math.max(0.05, cfg.makeMinMargin));
            note = "no competing orders seen";
        }
        // The resale unit must beat the order by the margin, with a floor of 2%. An order of 90 at
        // 0.05 needs a resale unit above 94.5.
        if (orderUnit <= 0 || resaleUnit <= orderUnit * (1.0 + Math.max(0.02, cfg.makeMinMargin))) return;
        // Bidding over 50x the item's anchor price is not a play.
        double anyU = itemAnchor(s, key);
        if (anyU > 0 && orderUnit > 50 * anyU) return;
        double profit = (resaleUnit - orderUnit) * lot;
        if (profit < minProfit) return;
        double cred = credibility(s, cfg, key, lot, resale, orderUnit * lot);
        // Low credibility is only acceptable when orders are known to fill.
        if (cred <= 0 || (cred < 0.5 && fill <= 0)) return;
        double conf = fresh(qOut[0].newestAgeMs()) * (fill > 0 ? 0.9 : 0.5) * cred;
        List<String> st = List.of(
                "1. /orders: post a buy order for " + name + " at $" + Money.fmt(orderUnit) + " each (" + note + ")",
                "2. When " + lot + " arrive, list x" + lot + " at $"
                        + Money.fmt(resale / (1.0 - Math.max(0, cfg.ahTaxPct))) + " on /ah",
                fill > 0 ? "Orders for it fill ~" + Money.fmt(fill) + "/h"
                        : "Fill speed unknown \u2014 orders may take a while");
        out.add(opp(Kind.ORDER, key, name,
                "order @ $" + Money.fmt(orderUnit) + " each \u2192 relist x" + lot + " @ $"
                        + Money.fmt(resale / (1.0 - Math.max(0, cfg.ahTaxPct))),
                st, orderUnit * lot, resale, conf, orderUnit * lot, -1));
    }

    /** A recipe priced end to end: cheapest inputs vs the clearing price of the output. */
    private static void craftPlay(Snap s, Config cfg, BoardRecipes.Recipe r,
                                  List<Opp> out, double minProfit) {
        // Craft at the lot the crowd trades the output in, rounded up to
        // whole recipe batches.
        int outLot = Math.max(r.outQty(), usualLot(s, r.out()));
        int crafts = Math.max(1, (int) Math.ceil((double) outLot / r.outQty()));
        int made = crafts * r.outQty();
        double ah = ahNet(s, r.out(), made, cfg, null);
        double ord = orders(s, ItemInfoBook.baseOf(r.out()), made);
        double revenue = Math.max(ah, ord);
        if (revenue <= 0) return;
        // Ties go to /sell.
        String route = ord >= ah ? "/sell" : "AH";
        double cost = 0, conf = 1.0;
        StringBuilder buy = new StringBuilder();
        for (var in : r.in().entrySet()) {
            long[] age = new long[1];
            double unit = buyUnit(s, in.getKey(), cfg, age);
            // One unpriced input abandons the whole recipe.
            if (unit <= 0) return; // some ingredient has no price: no play
            int n = in.getValue() * crafts;
            cost += unit * n;
            // Confidence starts at the freshness of the stalest input.
            conf = Math.min(conf, fresh(age[0]));
            if (buy.length() > 0) buy.append(", ");
            buy.append(n).append(' ').append(s.name(in.getKey()))
                    .append(" (~$").append(Money.fmt(unit)).append(" each)");
        }
        // An AH revenue must pass the credibility check; if it fails, fall
        // back to /sell when orders exist.
        if (route.equals("AH")) {
            double cred = credibility(s, cfg, r.out(), made, ah, cost);
            if (cred <= 0) {
                if (ord <= 0) return;
                route = "/sell";
                revenue = ord;
            } else {
                conf *= cred;
            }
        } else {
            conf *= fresh(ordersAge(s, ItemInfoBook.baseOf(r.out())));
        }
        // Revenue over 5x cost is not believed; the profit must clear both the
        // minimum and 5% of cost.
        if (revenue > cost * 5) return;
        double profit = revenue - cost;
        // The profit must be at least 5% of cost: a cost of 1000 needs 50.
        if (profit < minProfit || profit < cost * 0.05) return;
        String outName = s.name(r.out());
        List<String> st = List.of(
                "1. /ah: buy " + buy,
                "2. " + (r.smelt() ? "Smelt" : "Craft") + " " + crafts + "\u00d7 \u2192 " + made + " " + outName,
                "3. " + (route.equals("/sell")
                        ? "/sell for $" + Money.fmt(ord)
                        : "List x" + made + " on /ah: ~$" + Money.fmt(ah) + " after tax")
                        + (ah > 0 && ord > 0
                                ? " (/sell $" + Money.fmt(ord) + " vs AH $" + Money.fmt(ah) + ")"
                                : ""));
        out.add(opp(r.smelt() ? Kind.SMELT : Kind.CRAFT, r.out(), outName,
                (r.smelt() ? "smelt " : "craft ") + made + " from " + buy.toString().replaceAll(" \\(~\\$[^)]*\\)", "")
                        + " \u2192 " + route + " $" + Money.fmt(revenue),
                st, cost, revenue, conf, cost, -1));
    }

}
