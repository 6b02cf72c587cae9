package dev.renvivex;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_465;

public final class Capture {
    private Capture() {
    }

    public static Rules.ScreenType currentType = Rules.ScreenType.UNKNOWN;
    public static String currentTitle = "";

    public static int currentPage = 1;
    public static String currentFilter = "unknown";
    public static int currentContainerId = -1;

    /**
     * The id of the last container we opened — kept after the screen closes
     * (the currentContainerId reset below would lose it).
     */
    public static volatile int lastOpenedContainerId = -1;

    /**
     * The search text of the last /ah or /orders command — so an empty page can be traced to it.
     */
    public static String lastQuery = "";

    /**
     * When each /ah search was last filtered to Lowest price and read.
     */
    private static final Map<String, Long> SEARCH_READ = new ConcurrentHashMap<>();

    /**
     * Searches are compared case-insensitively with whitespace collapsed. For example, "  Diamond
     * Sword " becomes "diamond sword", and null becomes "".
     */
    static String normSearch(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    public static long searchReadAgo(String search, long now) {
        var t = search == null ? null : SEARCH_READ.get(normSearch(search));
        // A search that was never read reports Long.MAX_VALUE, so any age limit treats it as
        // stale.
        return t == null ? Long.MAX_VALUE : now - t;
    }

    private static int lastHash;
    private static long lastScanAt;

    /**
     * slot index -> tip color (RGB) and tooltip note for the open container.
     */
    public static final Map<Integer, Integer> HIGHLIGHTS = new HashMap<>();
    public static final Map<Integer, String> SLOT_NOTES = new HashMap<>();

    /**
     * Signatures of deals already announced.
     */
    private static final Set<String> ALERTED = new HashSet<>();
    /**
     * A buy click waiting for its chat confirmation.
     */
    public record PendingBuy(String key, String name, int lot, Money.Range price, long at,
                             boolean passive) {}

    /**
     * Every access locks the deque, because clicks and chat lines both add to and take from it.
     */
    private static final ArrayDeque<PendingBuy> PENDING_BUYS = new ArrayDeque<>();

    public static void addPendingBuy(String key, String name, int lot, Money.Range price, boolean passive) {
        synchronized (PENDING_BUYS) {
            // At most 20 clicks wait for confirmation; the oldest is dropped first.
            PENDING_BUYS.addLast(new PendingBuy(key, name, lot, price, System.currentTimeMillis(), passive));
            while (PENDING_BUYS.size() > 20) PENDING_BUYS.pollFirst();
        }
    }

    /**
     * Last auction search page.
     */
    public record PageEntry(int slot, Flipper.Listing listing) {}

    public static volatile List<PageEntry> LAST_PAGE = List.of();
    public static volatile long lastAuctionScanAt = 0L;
    private static String lastShulkerSig;
    private static long lastShulkerAt;
    public static final Map<String, List<ShulkerValue.Stack>> SHULKER_CONTENTS = new HashMap<>();

    /**
     * Deals found on the last evaluated auction page, as JSON objects.
     */
    public static final List<JsonObject> RECENT_DEALS = new ArrayList<>();

    private static final ArrayDeque<JsonObject> SNAPSHOTS = new ArrayDeque<>();

    /**
     * Most recent container scan result, kept for snapshots.
     */
    private static JsonObject lastScan = new JsonObject();

    /**
     * When we last sent a slash command.
     */
    public static volatile long lastCommandAt;
    /**
     * Predictive silence learned from server cooldown replies: no commands before this time.
     */
    public static volatile long cooldownUntil = 0;
    /**
     * When the current container screen opened.
     */
    private static long lastScreenOpenAt;

    public static void tick(class_310 mc) {
        // Leaving a container resets state once; later ticks without a container return at once.
        if (!(mc.field_1755 instanceof class_465<?> cs)) {
            if (currentContainerId != -1) {
                currentContainerId = -1;
                currentType = Rules.ScreenType.UNKNOWN;
                HIGHLIGHTS.clear();
                SLOT_NOTES.clear();
            }
            return;
        }
        class_1703 menu = cs.method_17577();
        String title = cs.method_25440().getString();
        // A title change on the same container id, such as a page flip, is handled as a new
        // screen.
        if (menu.field_7763 != currentContainerId || !title.equals(currentTitle)) {
            currentContainerId = menu.field_7763;
            // Only positive ids are remembered, so lastOpenedContainerId survives the reset at
            // close.
            if (menu.field_7763 > 0) lastOpenedContainerId = menu.field_7763;
            currentTitle = title;
            currentType = Rules.classify(title);
            currentPage = Rules.page(title);
            // Resetting the hash forces a scan of the new screen on this same tick.
            lastHash = 0;
            HIGHLIGHTS.clear();
            SLOT_NOTES.clear();
            lastScreenOpenAt = System.currentTimeMillis();
            // Reopening the same title within 5s is only counted, not logged again.
            if (title.equals(lastLoggedOpenTitle) && lastScreenOpenAt - lastLoggedOpenAt <= 5_000) {
                EventLog.count("screen.open.quiet");
            } else {
                lastLoggedOpenTitle = title;
                lastLoggedOpenAt = lastScreenOpenAt;
                EventLog.log("screen.open", "title", title, "type", currentType);
            }
        }

        int h = hash(menu);
        if (h == lastHash) return;
        lastHash = h;

        // Contents are logged before the scan, and a failing scan is logged without stopping later
        // ticks.
        logContents(menu, title);
        try {
            scan(menu, title);
        } catch (Exception e) {
            EventLog.error("capture.scan", e.toString());
        }
    }

    /**
     * Any change in item identity, count, name, or lore flips the hash.
     */
    private static int hash(class_1703 menu) {
        int h = 1;
        // Empty slots still multiply the hash by 31, so moving an item to another slot changes the
        // hash even when the contents are otherwise identical.
        for (var slot : menu.field_7761) {
            var st = slot.method_7677();
            if (st.method_7960()) {
                h *= 31;
                continue;
            }
            h = h * 31 + st.method_7909().hashCode();
            h = h * 31 + st.method_7947();
            h = h * 31 + st.method_7964().getString().hashCode();
            h = h * 31 + ItemInfo.lore(st).hashCode();
        }
        return h;
    }

    // ---- container layouts ----

    /**
     * Upper container slots only (not the player inventory part of the menu).
     */
    public static List<class_1735> contentSlots(class_1703 menu) {
        List<class_1735> out = new ArrayList<>();
        int containerSlots = containerSize(menu);
        for (var s : menu.field_7761) {
            if (s.field_7871 instanceof class_1661) continue;
            // For a 54-slot UI the bottom row is the filter/dock row, not listings.
            if (containerSlots == 54 && s.field_7874 >= 45) continue;
            out.add(s);
        }
        return out;
    }

    /**
     * Upper container slots including the filter row.
     */
    public static List<class_1735> contentSlotsAll(class_1703 menu) {
        List<class_1735> out = new ArrayList<>();
        for (var s : menu.field_7761) {
            if (!(s.field_7871 instanceof class_1661)) out.add(s);
        }
        return out;
    }

    static int containerSize(class_1703 menu) {
        int n = 0;
        for (var s : menu.field_7761) if (!(s.field_7871 instanceof class_1661)) n++;
        return n;
    }

    /**
     * The filter slot lists its options in lore; the active one is drawn in white.
     */
    private static String readFilter(class_1703 menu) {
        int idx = Config.INSTANCE.filterSlot;
        // filterSlot indexes the whole slot list, player inventory included. Out-of-range values
        // read as "unknown".
        if (idx < 0 || idx >= menu.field_7761.size()) return "unknown";
        var st = menu.field_7761.get(idx).method_7677();
        if (st.method_7960()) return "unknown";
        for (class_2561 line : ItemInfo.loreLines(st)) {
            String text = line.getString();
            if (!Rules.loreAny("filterOption", text)) continue;
            int rgb = Compat.colorOf(line);
            // All characters other than letters and spaces are dropped and the text is lowercased.
            // For example, "» Lowest Price" becomes "lowest price", which the checks for "lowest"
            // and "recent" match.
            String opt = text.replaceAll("[^A-Za-z ]", "").trim().toLowerCase(Locale.ROOT);
            // Only the white option is the active one; keep looking past the others.
            if (rgb == 0xFFFFFF) return opt;
        }
        return "unknown";
    }

    // ---- the core: one scan per hash change ----

    private static void scan(class_1703 menu, String title) {
        long now = System.currentTimeMillis();
        lastScanAt = now;
        HIGHLIGHTS.clear();
        SLOT_NOTES.clear();
        PriceBook pb = PriceBook.INSTANCE;
        Config cfg = Config.INSTANCE;
        long maxAge = cfg.maxQuoteAgeSec * 1000L;
        long instAge = cfg.instantMaxAgeSec * 1000L;

        // The open container is the authoritative source for which filter is actually on.
        if (containerSize(menu) == 54) currentFilter = readFilter(menu);

        JsonObject snap = new JsonObject();
        snap.addProperty("t", now);
        snap.addProperty("title", title);
        snap.addProperty("type", currentType.name());
        snap.addProperty("page", currentPage);
        snap.addProperty("filter", currentFilter);
        snap.addProperty("query", lastQuery);
        JsonArray slots = new JsonArray();
        // Inventory instant prices are recorded before listings are evaluated, so this scan's
        // values are already in the book.
        int instants = captureInstant(menu, now);
        List<PriceBook.Seen> page = new ArrayList<>();
        List<class_1735> pageSlots = new ArrayList<>();
        List<Portfolio.Listing> yourItems = new ArrayList<>();
        int bids = 0;

        for (class_1735 slot : contentSlots(menu)) {
            class_1799 st = slot.method_7677();
            if (st.method_7960()) continue;
            List<String> lore = ItemInfo.lore(st);
            String key = ItemInfo.key(st);
            String name = ItemInfo.name(st);
            int count = st.method_7947();

            JsonObject js = new JsonObject();
            js.addProperty("slot", slot.field_7874);
            js.addProperty("key", key);
            js.addProperty("name", name);
            js.addProperty("count", count);
            JsonArray loreJson = new JsonArray();
            lore.forEach(loreJson::add);
            js.add("lore", loreJson);

            // Inside these arrow cases, break leaves the switch, not the loop, so rows with no
            // readable price are still added to the snapshot.
            switch (currentType) {
                case AUCTION, QUICK_BUY -> {
                    // Quick Buy and AH share row shape.
                    Money.Range price = loreRange("price", lore);
                    if (!price.valid()) break;
                    long lifeMs = TimedItems.remainingMs(lore);
                    // An expiry of 0 means the lore showed no timer.
                    page.add(new PriceBook.Seen(key, name, count, price, lifeMs >= 0 ? now + lifeMs : 0));
                    // page and pageSlots are always appended together, so index i in both refers
                    // to the same row. evaluateListings and the PageEntry loop rely on this
                    // pairing.
                    pageSlots.add(slot);
                    js.addProperty("price", price.mid());
                }
                case ORDERS -> {
                    // Bid row: per-unit price and delivered/wanted progress.
                    Money.Range unit = loreRange("orderEach", lore);
                    if (!unit.valid()) break;
                    long delivered = 0;
                    long wanted = 0;
                    var pm = Rules.lore("orderProgress", lore);
                    if (pm != null) {
                        delivered = (long) Money.parseToken(pm.group(1));
                        wanted = (long) Money.parseToken(pm.group(2));
                    }
                    String base = ItemInfo.baseKey(st);
                    pb.recordBid(base, unit, delivered, wanted, name, now);
                    bids++;
                    js.addProperty("unit", unit.mid());
                    // Filling this order from the cheapest AH ask is the candidate trade.
                    double ahHi = Scalper.cheapestUnitHi(pb, base, now, Tips.maxAgeMs());
                    // When the wanted amount is unknown, 64 is assumed. The quantity is clamped to
                    // 1..64: for example, wanted 100 and delivered 90 give 10, and delivered above
                    // wanted gives 1.
                    long left = wanted > 0 ? wanted - delivered : 64;
                    int q = (int) Math.max(1, Math.min(left, 64));
                    var d = Deals.fill(unit, ahHi, q, cfg.flipMinPct);
                    if (d != null && d.profit() >= cfg.flipMinProfit && Tips.show(d)) {
                        HIGHLIGHTS.put(slot.field_7874, Tips.color(d));
                        SLOT_NOTES.put(slot.field_7874, Tips.note(d, q));
                    }
                }
                case YOUR_ITEMS -> {
                    // Filler rows (back button, panes, the barrier) are not listings.
                    if (isFiller(st)) break;
                    var l = new Portfolio.Listing();
                    l.key = key;
                    l.name = name;
                    l.lot = count;
                    l.price = loreRange("price", lore).mid();
                    // Timed items show their listing expiry directly in lore.
                    long lifeMs = TimedItems.remainingMs(lore);
                    if (lifeMs >= 0) l.expiresAt = now + lifeMs;
                    long upMs = listedForMs(lore);
                    if (upMs >= 0) l.createdAt = now - upMs;
                    yourItems.add(l);
                    // At most 45 rows are kept. The list is cleared after every scan, so it only
                    // ever holds the current scan's rows.
                    if (yourItemsLore.size() < 45) {
                        yourItemsLore.add(slot.field_7874 + " " + key + " x" + count + " " + lore);
                    }
                }
                default -> {
                }
            }
            slots.add(js);
        }

        if (currentType == Rules.ScreenType.AUCTION || currentType == Rules.ScreenType.QUICK_BUY) {
            pb.recordPage(page, now);
            // Only auction pages read under a "recent" filter feed the recently-listed tracker.
            if (currentType == Rules.ScreenType.AUCTION && currentFilter.contains("recent"))
                AutoFlip.noteRecentlyListed(page, now);
            // Reconcile only when the page is authoritative: page 1 of a lowest-price sort.
            int vanished = reconcileIfAuthoritative(page, now);
            if (vanished > 0) snap.addProperty("vanished", vanished);
            evaluateListings(page, pageSlots, now, maxAge, instAge);
            // Signatures of listings on this page that look like our own.
            Set<String> ownSigs = new HashSet<>();
            for (var sn : page) {
                for (double own : Portfolio.INSTANCE.ownTotals(sn.key(), sn.lot()))
                    if (sn.price().contains(own) || Math.abs(sn.price().mid() - own) <= sn.price().width()) {
                        ownSigs.add(sn.sig());
                        break;
                    }
            }
            Alerts.onPage(page, ownSigs, now);
            Alerts.flushSales(now);
            // Stash the auction page for later reuse.
            if (currentType == Rules.ScreenType.AUCTION) {
                List<PageEntry> entries = new ArrayList<>();
                for (int i = 0; i < page.size(); i++) {
                    var sn = page.get(i);
                    class_1799 st = pageSlots.get(i).method_7677();
                    boolean ours = false;
                    for (double own : Portfolio.INSTANCE.ownTotals(sn.key(), sn.lot()))
                        if (sn.price().contains(own) || Math.abs(sn.price().mid() - own) <= sn.price().width()) {
                            ours = true;
                            break;
                        }
                    entries.add(new PageEntry(pageSlots.get(i).field_7874, new Flipper.Listing(
                            sn.key(), sn.name(), sn.lot(), sn.price(), ItemInfo.isShulker(st), ours,
                            ItemInfo.searchName(st), sn.expiresAt())));
                }
                LAST_PAGE = entries;
                lastAuctionScanAt = now;
                // A read of a filtered search is a read of THAT search — the
                // freshness question is search-scoped.
                if (!lastQuery.isBlank() && currentFilter.contains("lowest"))
                    SEARCH_READ.put(normSearch(lastQuery), now);
            }
        }

        if (currentType == Rules.ScreenType.SHULKER_PREVIEW)
            captureShulkerPreview(menu, now);

        if (currentType == Rules.ScreenType.YOUR_ITEMS) {
            int all = yourItems.size();
            // When any row shows a price, the unpriced rows are not listings.
            boolean anyPriced = yourItems.stream().anyMatch(l -> l.price > 0);
            if (anyPriced) yourItems.removeIf(l -> l.price <= 0);
            Portfolio.INSTANCE.syncActive(yourItems, now);
            JsonObject ev = new JsonObject();
            ev.addProperty("active", yourItems.size());
            ev.addProperty("entries", all);
            EventLog.log("portfolio.sync", ev);
            // Full item lore for discovery — once a minute, not every scan.
            if (now - lastYourItemsDetailAt > 60_000) {
                lastYourItemsDetailAt = now;
                JsonObject detail = new JsonObject();
                JsonArray arr = new JsonArray();
                yourItemsLore.forEach(arr::add);
                detail.add("slots", arr);
                detail.addProperty("containerSlots", containerSize(menu));
                EventLog.log("portfolio.syncDetail", detail);
            }
        }
        // This runs for every screen type, so lore lines from one your-items scan never carry into
        // the next.
        yourItemsLore.clear();

        // Tint the player's own inventory by sell route.
        markPlayerInventory(menu, now);

        snap.add("slots", slots);
        lastScan = snap;
        JsonObject ev = new JsonObject();
        ev.addProperty("title", title);
        ev.addProperty("type", currentType.name());
        ev.addProperty("page", currentPage);
        ev.addProperty("filter", currentFilter);
        ev.addProperty("asks", page.size());
        ev.addProperty("bids", bids);
        ev.addProperty("instant", instants);
        // A rescan of the same title within 5s is only counted; vanishings and
        // every new title log in full.
        if (title.equals(lastLoggedScanTitle) && now - lastLoggedScanAt <= 5_000
                && !snap.has("vanished")) {
            EventLog.count("screen.scan.quiet");
        } else {
            lastLoggedScanTitle = title;
            lastLoggedScanAt = now;
            EventLog.log("screen.scan", ev);
        }
    }

    /**
     * Reconcile the market book against page 1 of the AH ONLY when the filter is
     * "lowest" and the page is actually sorted — by total or by unit price. An unsorted
     * page is only counted. Vanished entries leave a "market.vanished" breadcrumb.
     */
    private static int reconcileIfAuthoritative(List<PriceBook.Seen> page, long now) {
        if (currentType != Rules.ScreenType.AUCTION || currentPage != 1
                || !currentFilter.contains("lowest") || page.isEmpty()) return 0;
        boolean byTotal = true, byUnit = true;
        for (int i = 1; i < page.size(); i++) {
            PriceBook.Seen a = page.get(i - 1), b = page.get(i);
            // Neighbouring price ranges may overlap and still count as sorted. A row breaks the
            // order only when its hi is below the previous row's lo.
            if (b.price().hi() < a.price().lo()) byTotal = false;
            if (b.price().hi() / b.lot() < a.price().lo() / a.lot()) byUnit = false;
        }
        if (!byTotal && !byUnit) {
            EventLog.count("reconcile.unsorted");
            return 0;
        }
        // When both orders hold, the page is treated as sorted by total. It is treated as sorted
        // by unit only when the total order fails.
        boolean sortedByUnit = !byTotal;
        double threshold = 0;
        // The threshold is the largest lo on the page, in the units of the detected sort. It marks
        // how far up the price ladder this page reaches.
        for (var s : page)
            threshold = Math.max(threshold, sortedByUnit ? s.price().lo() / s.lot() : s.price().lo());
        // 45 is the number of listing slots in a 54-slot screen once the bottom row is excluded,
        // so a full page may have more listings beyond it.
        boolean full = page.size() >= 45;
        int v = PriceBook.INSTANCE.reconcilePage(page, sortedByUnit, threshold, full, now,
                Config.INSTANCE.flowRecentMin * 60_000L);
        if (v > 0) EventLog.log("market.vanished", "count", v, "query", lastQuery);
        return v;
    }

    /**
     * Rates every listing on the page, highlights deals and announces each deal once.
     */
    private static void evaluateListings(List<PriceBook.Seen> page, List<class_1735> slots,
                                         long now, long maxAge, long instAge) {
        maxAge = instAge = Tips.maxAgeMs();
        PriceBook pb = PriceBook.INSTANCE;
        Config cfg = Config.INSTANCE;
        Portfolio pf = Portfolio.INSTANCE;
        // Only the page being evaluated lists deals; earlier pages' deals are discarded.
        RECENT_DEALS.clear();
        for (int i = 0; i < page.size(); i++) {
            var s = page.get(i);
            class_1735 slot = slots.get(i);
            class_1799 st = slot.method_7677();
            boolean ours = false;
            for (double own : pf.ownTotals(s.key(), s.lot()))
                if (s.price().contains(own) || Math.abs(s.price().mid() - own) <= s.price().width()) {
                    ours = true;
                    break;
                }
            if (ours) {
                // Color only — no sound, no alert.
                HIGHLIGHTS.put(slot.field_7874, Tips.OWN);
                SLOT_NOTES.put(slot.field_7874, "§7● Probably your own listing");
                continue;
            }
            String base = ItemInfo.baseKey(st);
            Deals.Deal d;
            if (ItemInfo.isShulker(st)) {
                // Contents value replaces per-unit exit for shulkers.
                d = shulkerDeal(st, s, now, instAge);
            } else {
                // The listing's own signature is excluded so it does not count as evidence for its
                // own exit price.
                List<Double> others = pb.freshUnits(s.key(), s.lot(), now, maxAge, s.sig());
                // Instant proceeds count as sure only when we have a paid sale for the item.
                boolean sure = pf.sellPaidUnit(base, now) > 0
                        && pb.instantProceeds(base, s.lot(), now, instAge) > 0;
                double orders = pb.instantProceeds(base, s.lot(), now, instAge);
                // The haircut is clamped to 0..0.9. A value of 0.15 keeps 85% of the proceeds, 2
                // keeps 10%, and a negative value keeps all of it.
                if (!sure && orders > 0) orders *= 1 - Math.max(0, Math.min(0.9, cfg.sellQuoteHaircut));
                d = Deals.evaluate(s.price(), s.lot(), others, orders,
                        cfg.flipMinPct, cfg.flipMinProfit, cfg.snipeFraction);
                // A flip whose exit is not proven is labelled as an estimate.
                if (d != null && d.kind() == Deals.Kind.FLIP && !sure)
                    d = new Deals.Deal(d.kind(), d.cost(), d.proceeds(),
                            "EST " + d.why());
            }
            if (Tips.show(d)) {
                // Skip snipes whose exit is far above the instant-sell price, or more than
                // five times the cost without an AH sale of ours to back it.
                if (d.kind() == Deals.Kind.SNIPE) {
                    double unitAsk = d.proceeds() / Math.max(1, s.lot());
                    PriceBook.Instant ins = pb.instant.get(base);
                    boolean silly = ins != null && ins.unit > 0
                            && unitAsk > ins.unit * Math.max(2.0, cfg.scamMaxOverSell);
                    boolean unproven = d.proceeds() > d.cost() * 5.0
                            && !pf.soldOnAhAtLeast(s.key(), unitAsk * 0.5);
                    // Skipped snipes get no highlight and no RECENT_DEALS entry.
                    if (silly || unproven) continue;
                }
                HIGHLIGHTS.put(slot.field_7874, Tips.color(d));
                SLOT_NOTES.put(slot.field_7874, Tips.note(d, s.lot()));
                String sig = s.sig();
                JsonObject dealJson = new JsonObject();
                dealJson.addProperty("kind", d.kind().name());
                dealJson.addProperty("item", s.name());
                dealJson.addProperty("key", s.key());
                dealJson.addProperty("lot", s.lot());
                dealJson.addProperty("price", s.price().mid());
                dealJson.addProperty("profit", d.profit());
                dealJson.addProperty("why", d.why());
                RECENT_DEALS.add(dealJson);
                // The same listing keeps appearing across refreshes; announce it once.
                if (ALERTED.add(sig)) {
                    if (ALERTED.size() > 5000) ALERTED.clear();
                    EventLog.log("deal", dealJson);
                    Overlay.onDeal(s.name(), s.lot(), d);
                }
            }
        }
    }

    /**
     * Contents come from the preview cache, else from the shulker's lore. None => no deal.
     */
    private static Deals.Deal shulkerDeal(class_1799 st, PriceBook.Seen s, long now, long instAge) {
        Config cfg = Config.INSTANCE;
        List<ShulkerValue.Stack> stacks = SHULKER_CONTENTS.get(s.sig());
        // A one-element array lets parseLore report how many stacks the lore hides. It stays 0
        // when the cache supplies the contents.
        int[] hidden = {0};
        if (stacks == null) stacks = ShulkerValue.parseLore(ItemInfo.lore(st), hidden);
        if (stacks.isEmpty()) return null;
        ShulkerValue.Result r = ShulkerValue.value(stacks, hidden[0], PriceBook.INSTANCE, now, instAge);
        // Cost uses the top of the price range, the most that could be paid.
        double cost = s.price().hi();
        if (r.value() <= 0) return null;
        // Partial-data flip: still a flip if the lower bound clears both gates.
        if (r.value() >= cost * (1 + cfg.shulkerMinMargin)
                && r.value() - cost >= cfg.flipMinProfit) {
            String why = "SHULKER: contents ≥ " + Money.fmt(r.value())
                    + (r.complete() ? "" : " (lower bound, " + (r.unknown() + r.hidden()) + " unpriced)")
                    + " vs $" + Money.display(s.price().mid());
            return new Deals.Deal(Deals.Kind.FLIP, cost, r.value(), why);
        }
        return null;
    }

    /**
     * Shulker preview opened right after a right-click on a listing: cache its contents
     * under that listing's signature and print a lower-bound value to chat.
     */
    private static void captureShulkerPreview(class_1703 menu, long now) {
        // The preview only counts if it opens within 15 s of the right-click that set the
        // signature.
        if (lastShulkerSig == null || now - lastShulkerAt > 15_000) return;
        List<ShulkerValue.Stack> stacks = new ArrayList<>();
        for (class_1735 s : contentSlots(menu)) {
            class_1799 st = s.method_7677();
            if (st.method_7960()) continue;
            stacks.add(new ShulkerValue.Stack(ItemInfo.name(st), ItemInfo.baseKey(st), st.method_7947()));
            PriceBook.INSTANCE.names.putIfAbsent(ItemInfo.baseKey(st), ItemInfo.name(st));
        }
        // Bounded cache: keep memory predictable across long sessions.
        if (SHULKER_CONTENTS.size() >= 300) SHULKER_CONTENTS.clear();
        SHULKER_CONTENTS.put(lastShulkerSig, stacks);
        // The preview shows every stack, so nothing is hidden.
        ShulkerValue.Result r = ShulkerValue.value(stacks, 0, PriceBook.INSTANCE, now,
                Config.INSTANCE.instantMaxAgeSec * 1000L);
        EventLog.log("shulker.preview", "stacks", stacks.size(), "value", r.value());
        Compat.say("Shulker contents: ≥ " + Money.fmt(r.value())
                + " (" + r.known() + " priced, " + r.unknown() + " unknown)");
    }

    /**
     * Capture instant-sell values shown in the lore of the player's inventory items.
     */
    private static int captureInstant(class_1703 menu, long now) {
        int n = 0;
        for (class_1735 slot : menu.field_7761) {
            if (!(slot.field_7871 instanceof class_1661)) continue;
            class_1799 st = slot.method_7677();
            if (st.method_7960()) continue;
            Money.Range v = loreRange("instant", ItemInfo.lore(st));
            if (!v.valid()) continue;
            String base = ItemInfo.baseKey(st);
            PriceBook.INSTANCE.recordInstant(base, st.method_7947(), v, now);
            PriceBook.INSTANCE.names.putIfAbsent(base, ItemInfo.name(st));
            n++;
        }
        return n;
    }

    /**
     * Mark inventory slots by sell route: one color for ORDERS, another for a safe AH price.
     * Gated by config.
     */
    private static void markPlayerInventory(class_1703 menu, long now) {
        Config cfg = Config.INSTANCE;
        if (!cfg.tipColorInventory) return;
        for (class_1735 slot : menu.field_7761) {
            if (!(slot.field_7871 instanceof class_1661)) continue;
            class_1799 st = slot.method_7677();
            if (st.method_7960()) continue;
            String key = ItemInfo.key(st);
            var d = Pricer.safePrice(PriceBook.INSTANCE, key, st.method_7947(), now,
                    Portfolio.INSTANCE.ownTotals(key, st.method_7947()),
                    cfg, Portfolio.INSTANCE.unitCost(key), 0);
            if (d.route() == Pricer.Route.ORDERS && d.ordersTotal() > 0) {
                HIGHLIGHTS.put(slot.field_7874, Tips.INV_SELL);
            } else if (d.ok()) {
                HIGHLIGHTS.put(slot.field_7874, Tips.INV_AH);
            }
        }
    }

    // ---- structured event capture ----

    public static void onSlotClick(class_465<?> screen, class_1735 slot, int slotId, int button,
                                   class_1713 type) {
        try {
            JsonObject o = new JsonObject();
            o.addProperty("screen", currentType.name());
            o.addProperty("slotId", slotId);
            o.addProperty("button", button);
            o.addProperty("click", String.valueOf(type));
            o.addProperty("title", currentTitle);
            // Only clicks on non-empty slots of the container, not the player inventory, carry
            // item details.
            if (slot != null && !slot.method_7677().method_7960() && !(slot.field_7871 instanceof class_1661)) {
                class_1799 st = slot.method_7677();
                o.addProperty("key", ItemInfo.key(st));
                o.addProperty("name", ItemInfo.name(st));
                o.addProperty("count", st.method_7947());
                // Lore is left out for auction clicks, and only the first 6 lines are logged
                // otherwise.
                if (currentType != Rules.ScreenType.AUCTION) {
                    JsonArray lore = new JsonArray();
                    List<String> l = ItemInfo.lore(st);
                    for (int i = 0; i < Math.min(6, l.size()); i++) lore.add(l.get(i));
                    if (!lore.isEmpty()) o.add("lore", lore);
                }
                if (currentType == Rules.ScreenType.AUCTION
                        || currentType == Rules.ScreenType.QUICK_BUY) {
                    Money.Range price = loreRange("price", ItemInfo.lore(st));
                    if (price.valid()) {
                        o.addProperty("price", price.mid());
                        // A right-click on a shulker opens its preview; any other click is a
                        // pending buy to pair with the next bought line.
                        String sig = PriceBook.Ask.sig(ItemInfo.key(st), st.method_7947(), price.mid());
                        // Button 1 on a shulker only arms the preview capture and queues no buy.
                        if (button == 1 && ItemInfo.isShulker(st)) {
                            lastShulkerSig = sig;
                            lastShulkerAt = System.currentTimeMillis();
                        } else {
                            synchronized (PENDING_BUYS) {
                                PENDING_BUYS.addLast(new PendingBuy(ItemInfo.key(st), ItemInfo.name(st),
                                        st.method_7947(), price, System.currentTimeMillis(), false));
                                while (PENDING_BUYS.size() > 20) PENDING_BUYS.pollFirst();
                            }
                        }
                    }
                }
            }
            Compat.userActiveAt = System.currentTimeMillis();
            EventLog.log("click", o);
        } catch (Exception e) {
            EventLog.error("capture.click", e.toString());
        }
    }

    /**
     * When the current container screen opened (0 = unknown).
     */
    public static long lastScreenOpenAt() {
        return lastScreenOpenAt;
    }

    /**
     * Server cooldown replies, and the seconds they name.
     */
    private static final java.util.regex.Pattern COOLDOWN = java.util.regex.Pattern.compile(
            "(?i)(please wait|cooldown|slow down|too fast|you must wait|need to wait|wait another"
                    + "|to execute (a|this|that) command|try again in|wait (\\d+(?:\\.\\d+)?) ?(s|sec|second))");
    private static final java.util.regex.Pattern SECONDS = java.util.regex.Pattern.compile(
            "(?i)(\\d+(?:\\.\\d+)?)\\s*(s|sec|secs|second|seconds)\\b");

    /**
     * Confirmation prompts worth auto-clicking.
     */
    private static final java.util.regex.Pattern CONFIRM_TEXT = java.util.regex.Pattern.compile(
            "(?i)(confirm|are you sure|click (here|to)|accept|\\[\\s*yes\\s*\\])");
    /**
     * A limbo notice that points to /leave (answered at most every 20s).
     */
    private static final java.util.regex.Pattern LIMBO = java.util.regex.Pattern.compile(
            "(?i)limbo.*?/leave|/leave.*?limbo");
    private static long limboLeftAt;
    /**
     * Click commands that must never be auto-clicked — a cancel/deny.
     */
    private static final java.util.regex.Pattern NOT_CONFIRM = java.util.regex.Pattern.compile(
                "(?i)(cancel|deny|decline|abort|\\bno\\b)");

    /** Every chat or action-bar line, with its click commands. */
    public static void onChatComponent(class_2561 message, boolean overlay) {
        try {
            String text = message.getString();
            List<String> clicks = Compat.clickCommands(message);
            long now = System.currentTimeMillis();
            if (Config.INSTANCE.logAllChat && !text.isBlank()) {
                JsonObject o = new JsonObject();
                o.addProperty("text", text.length() > 300 ? text.substring(0, 300) : text);
                if (overlay) o.addProperty("actionBar", true);
                if (!clicks.isEmpty()) o.addProperty("click", String.join(" | ", clicks));
                // Before any command has been sent, this is the whole current time in
                // milliseconds.
                o.addProperty("msSinceCommand", now - lastCommandAt);
                EventLog.log("chat.line", o);
            }
            if (COOLDOWN.matcher(text).find()) {
                var m = SECONDS.matcher(text);
                // With no number in the reply, the lockout is only 20 ms. A parse failure also
                // keeps this default.
                double secs = 0.02;
                if (m.find()) try {
                    // Named waits are capped at 120 s so a stray large number can't silence
                    // commands for long.
                    secs = Math.min(120, Double.parseDouble(m.group(1)));
                } catch (Exception ignored) {
                }
                // max() keeps a longer lockout that is already running from being shortened by a
                // later, shorter reply.
                cooldownUntil = Math.max(cooldownUntil, now + (long) (secs * 1000));
                // Pin the cooldown to the command sent within the last 1.5s.
                if (!overlay && now - lastCommandAt < 1500) {
                    rejectedCmd = lastCommandText;
                    rejectedCmdAt = lastCommandAt;
                    // find(0) resets the matcher and searches again from the start. So "named" is
                    // true only when the reply actually stated a number of seconds, not when the
                    // 0.02 s default is used.
                    learnServerGap(secs, m.find(0));
                }
                JsonObject o = new JsonObject();
                o.addProperty("line", text);
                o.addProperty("seconds", secs);
                o.addProperty("rejected", rejectedCmd);
                o.addProperty("msAfterPrevCommand", lastCommandAt - prevCommandAt);
                o.addProperty("learnedGapMs", Config.INSTANCE.serverCommandGapMs);
                EventLog.log("chat.cooldown", o);
            }
            // A confirmation that isn't clicked is a stall. Click it — but only a
            // confirm prompt, never a cancel/deny.
            if (!overlay && Config.INSTANCE.autoClickChatConfirm && !clicks.isEmpty()
                    && (SellEngine.awaitingConfirmation() || PassiveEngine.awaitingBuy()
                    || RichSeller.awaitingConfirmation())) {
                for (String cmd : clicks) {
                    // A command containing a cancel word, including "no" as a whole word, is never
                    // sent, even if the line also asks for confirmation.
                    if (NOT_CONFIRM.matcher(cmd).find()) continue;
                    if (!CONFIRM_TEXT.matcher(text).find() && !CONFIRM_TEXT.matcher(cmd).find()) continue;
                    EventLog.log("chat.autoConfirm", "cmd", cmd, "line", text);
                    Compat.sendCommand(cmd);
                    SellEngine.onConfirmSent();
                    break;
                }
            }
            // /leave is sent at most once every 20 s however often the notice repeats.
            if (!overlay && LIMBO.matcher(text).find() && now - limboLeftAt > 20_000) {
                limboLeftAt = now;
                EventLog.log("chat.limbo", "line", text);
                Compat.say("§eServer put us in limbo — sending /leave.");
                Compat.sendCommand("leave");
            }
            // Only real chat lines reach the trade handlers, not the action bar.
            if (!overlay) onChat(text);
        } catch (Exception e) {
            EventLog.error("capture.chatComponent", e.toString());
        }
    }

    private static final ArrayDeque<Long> RECENT_COMMANDS = new ArrayDeque<>();

    /**
     * Rate window: at most {@code max} commands per {@code windowMs}.
     *
     * @return 0 = send now; otherwise the earliest time the next command fits
     */
    public static synchronized long windowReadyAt(int max, long windowMs, long now) {
        // Entries exactly windowMs old have already left the window. Because noteCommand keeps at
        // most 64 timestamps, a max above 64 never delays a send, and max <= 0 means no limit.
        while (!RECENT_COMMANDS.isEmpty() && now - RECENT_COMMANDS.peekFirst() >= windowMs)
            RECENT_COMMANDS.pollFirst();
        if (max <= 0 || RECENT_COMMANDS.size() < max) return 0;
        var it = RECENT_COMMANDS.iterator();
        for (int i = 0; i < RECENT_COMMANDS.size() - max; i++) it.next();
        // Skips the oldest size-max timestamps and returns when the next one leaves the window.
        // With max 3, a 10000 ms window and sends at 1000, 4000, 7000 and 7500, this returns 4000
        // + 10000 = 14000, when only two remain inside the window.
        return it.next() + windowMs;
    }

    private static synchronized void noteCommand(long now) {
        RECENT_COMMANDS.addLast(now);
        while (RECENT_COMMANDS.size() > 64) RECENT_COMMANDS.pollFirst();
    }

    /**
     * The most recent command sent.
     */
    public static volatile String lastCommandText = "";
    /**
     * The command the last cooldown reply rejected, and when it was rejected.
     */
    public static volatile String rejectedCmd = "";
    public static volatile long rejectedCmdAt;
    /**
     * When the PREVIOUS command fired — the server gap is measured from this.
     */
    public static volatile long prevCommandAt;

    /**
     * Did the most recent cooldown reply reject THIS command? Counters key off this —
     * not off the predictive lockout, which multiple in-flight sends can set without any
     * of them being the one rejected.
     */
    public static boolean wasRejected(String cmd, long sentAt) {
        if (cmd == null) return false;
        String c = cmd.startsWith("/") ? cmd.substring(1) : cmd;
        // The leading slash is dropped so "/ah x" and "ah x" compare equal. The rejection must
        // also be no earlier than the send, so an older rejection of the same text does not count.
        return rejectedCmdAt >= sentAt && rejectedCmdAt > 0 && c.trim().equals(rejectedCmd);
    }

    private static long lastContentsAt;

    /**
     * Grow the server gap when a cooldown reply that names a wait proves it is too short:
     * the gap since the previous command plus the named wait, at ~1.05x, capped at 2000ms.
     */
    private static void learnServerGap(double secs, boolean named) {
        if (!named || prevCommandAt <= 0) return;
        long since = lastCommandAt - prevCommandAt;
        // Long gaps or waits above 3s are not a too-short gap.
        if (since < 0 || since > 3000 || secs > 3) return;
        // The new gap covers the measured spacing plus the named wait, with 5% and 20 ms of
        // headroom. For example, 400 ms since the previous send and a 0.5 s wait give round(900 *
        // 1.05) + 20 = 965 ms. The result is capped at 2000 ms and only ever raises the configured
        // gap.
        long need = Math.min(2000, Math.round((since + secs * 1000) * 1.05) + 20);
        Config cfg = Config.INSTANCE;
        if (need > cfg.serverCommandGapMs) {
            EventLog.log("command.learnedGap", "was", cfg.serverCommandGapMs, "now", need);
            cfg.serverCommandGapMs = (int) need;
            Config.save();
        }
    }

    public static void onCommand(String command) {
        // prevCommandAt must take the old value before lastCommandAt is overwritten;
        // learnServerGap measures the spacing between these two.
        prevCommandAt = lastCommandAt;
        lastCommandAt = System.currentTimeMillis();
        noteCommand(lastCommandAt);
        String c = command.trim();
        lastCommandText = c;
        // Remember the search text of /ah and /orders commands (not /ah sell).
        var m = java.util.regex.Pattern.compile("(?i)^(?:ah|auction|auctionhouse|orders?)\\s+(?!sell\\b)(.+)$")
                .matcher(c);
        if (m.find()) lastQuery = m.group(1).trim();
        else if (c.equalsIgnoreCase("ah") || c.equalsIgnoreCase("orders")) lastQuery = "";
        EventLog.log("command", "cmd", c);
        Compat.onAnyCommand(c);
    }

    public static void onChat(String text) {
        try {
            long now = System.currentTimeMillis();
            // Every chat line reaches these engines before and regardless of the trade rules
            // below.
            PassiveEngine.onChatLine(text);
            OrderBot.onChat(text);
            CraftTrader.onChatLine(text);
            OrderFlip.onChat(text);
            AutoFlip.onChat(text);
            Rules.ChatHit hit;

            // The rules are tried in order and the first match returns, so a line is handled as
            // one trade event at most.
            if ((hit = Rules.chat("sold", text)) != null) {
                Portfolio.Sale s = Portfolio.INSTANCE.onSold(hit.g("item"), hit.qty(), hit.priceRange(), hit.g("player"), now);
                // Feed the sale into the item's flow, with its unit price when known.
                String key = s.key != null ? s.key : PriceBook.INSTANCE.keyForName(nz(hit.g("item")));
                if (key != null)
                    PriceBook.INSTANCE.addFlow(key, s.qty, now,
                            s.qty > 0 && s.price > 0 ? s.price / s.qty : -1);
                JsonObject o = new JsonObject();
                o.addProperty("item", hit.g("item"));
                o.addProperty("price", s.price);
                o.addProperty("buyer", hit.g("player"));
                o.addProperty("profit", s.profit());
                o.addProperty("matchedListing", s.key != null);
                EventLog.log("trade.sold", o);
                // Yield ledger — only when the acquisition cost is known.
                if (s.key != null && s.costBasis >= 0)
                    SlotYield.onSale(s.key, s.qty, s.profit(), now);
                SellEngine.onSold(s);
                RichSeller.onSold(s);
                return;
            }

            if ((hit = Rules.chat("bought", text)) != null) {
                onBoughtChat(hit, now);
                return;
            }
            if (Rules.chat("alreadyBought", text) != null) {
                // The pending click was someone else's item — forget it so it can't
                // pair with a later purchase and book a phantom cost basis.
                PendingBuy p;
                // The newest pending click is the one taken to have lost the race.
                synchronized (PENDING_BUYS) { p = PENDING_BUYS.pollLast(); }
                if (p != null) PriceBook.INSTANCE.removeAsk(p.key(), p.lot(), p.price());
                EventLog.log("trade.alreadyBought", "item", p == null ? "?" : p.name());
                PassiveEngine.onAlreadyBought();
                return;
            }
            if ((hit = Rules.chat("delivered", text)) != null) {
                String key = PriceBook.INSTANCE.keyForName(nz(hit.g("item")));
                Portfolio.Sale s = Portfolio.INSTANCE.onDelivered(key, hit.g("item"), hit.qty(),
                        hit.priceRange(), now);
                // Delivery confirms real buy demand.
                if (key != null) PriceBook.INSTANCE.addFlow(key, s.qty, now);
                EventLog.log("trade.delivered", "line", text, "profit", s.profit());
                return;
            }
            if (Rules.chat("slotsFull", text) != null) {
                EventLog.log("trade.slotsFull", "line", text, "knownActive", Portfolio.INSTANCE.slotsUsed());
                SellEngine.onSlotsFull();
                return;
            }
            if (Rules.chat("listFailed", text) != null) {
                EventLog.log("trade.listFailed", "line", text);
                SellEngine.onListFailed(text);
                return;
            }
            if ((hit = Rules.chat("listed", text)) != null) {
                EventLog.log("trade.listed", "line", text);
                SellEngine.onListedChat(hit);
                return;
            }
            if (text.contains("$")) EventLog.log("chat.unmatched", "line", text);
        } catch (Exception e) {
            EventLog.error("capture.chat", e.toString());
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * Pair a bought chat line with a pending click.
     */
    private static void onBoughtChat(Rules.ChatHit hit, long now) {
        Money.Range price = hit.priceRange();
        if (PassiveEngine.awaitingBuy()) {
            // The passive engine is waiting on a buy: the newest passive click is the one
            // aimed at, and all passive clicks are dropped.
            PendingBuy aimed = null;
            synchronized (PENDING_BUYS) {
                // The last passive entry in queue order is the newest one.
                for (PendingBuy p : PENDING_BUYS) if (p.passive()) aimed = p;
                PENDING_BUYS.removeIf(PendingBuy::passive);
            }
            // Only a matching price removes the aimed ask from the book.
            if (aimed != null && price.valid() && aimed.price().overlaps(price))
                PriceBook.INSTANCE.removeAsk(aimed.key(), aimed.lot(), aimed.price());
            Money.Range r = Money.both(price, aimed != null ? aimed.price() : null);
            double paid = r != null && r.valid() ? (r.lo() + r.hi()) / 2.0 : -1;
            PassiveEngine.onBoughtChat(nz(hit.g("item")), hit.qty(), paid,
                    r != null && r.valid() ? r.lo() : paid, r != null && r.valid() ? r.hi() : paid);
            JsonObject o = new JsonObject();
            o.addProperty("item", hit.g("item"));
            o.addProperty("price", paid);
            o.addProperty("passive", true);
            o.addProperty("samePriceAsClick", aimed != null && price.valid()
                    && aimed.price().overlaps(price));
            EventLog.log("trade.bought", o);
            return;
        }
        PendingBuy match = null;
        synchronized (PENDING_BUYS) {
            // Newest clicks are tried first.
            Iterator<PendingBuy> it = PENDING_BUYS.descendingIterator();
            while (it.hasNext()) {
                PendingBuy p = it.next();
                // Clicks older than 30 s are passed over but stay queued until the 20-entry bound
                // pushes them out.
                if (now - p.at() > 30_000) continue;
                // An illegible price matches the newest recent click.
                if (!price.valid() || p.price().overlaps(price)) {
                    match = p;
                    break;
                }
            }
            if (match != null) PENDING_BUYS.remove(match);
        }
        double paid = price.valid() ? price.mid() : -1;
        String key;
        int lot;
        if (match != null) {
            key = match.key();
            lot = match.lot();
            // With no legible chat price, the clicked listing's midpoint is used.
            if (!price.valid()) paid = match.price().mid();
            // The ask is gone; record the purchase as flow.
            PriceBook.INSTANCE.removeAsk(key, lot, match.price());
            PriceBook.INSTANCE.addFlow(key, lot, now, paid > 0 && lot > 0 ? paid / lot : -1);
        } else {
            key = PriceBook.INSTANCE.keyForName(nz(hit.g("item")));
            lot = hit.qty();
        }
        // When the price was never legible, book no cost basis.
        if (paid > 0) Portfolio.INSTANCE.onBought(key, lot, paid);
        boolean passive = match != null && match.passive();
        if (passive) Portfolio.INSTANCE.markPassive(key, lot);
        PassiveEngine.onBought(key, lot, paid, passive);
        JsonObject o = new JsonObject();
        o.addProperty("item", hit.g("item"));
        o.addProperty("key", key);
        o.addProperty("lot", lot);
        o.addProperty("price", paid);
        o.addProperty("matchedClick", match != null);
        o.addProperty("passive", passive);
        EventLog.log("trade.bought", o);
    }

    /**
     * Any numeric token after the phrase, any format (plain / compact / range).
     */
    static Money.Range loreRange(String rule, List<String> lore) {
        var m = Rules.lore(rule, lore);
        // A rule with no capture group yields no price.
        if (m == null || m.groupCount() < 1) return Money.Range.NONE;
        return Money.parseRangeToken(m.group(1));
    }

    /**
     * Title of the last logged contents screen; the same title is not logged again within 1.5s.
     */
    private static String lastContentsTitle = "";

    /**
     * Logs the items and lore of screens that have no dedicated scan.
     */
    private static void logContents(class_1703 menu, String title) {
        try {
            // Auction, portfolio, and order books have dedicated flows.
            if (currentType == Rules.ScreenType.AUCTION
                    || currentType == Rules.ScreenType.ORDERS
                    || currentType == Rules.ScreenType.YOUR_ITEMS) return;
            long now = System.currentTimeMillis();
            // The same title is skipped within 1.5 s; a different title always logs.
            if (title.equals(lastContentsTitle) && now - lastContentsAt < 1500) return;
            lastContentsTitle = title;
            lastContentsAt = now;

            JsonObject o = new JsonObject();
            o.addProperty("title", title);
            o.addProperty("type", currentType.name());
            JsonArray slots = new JsonArray();
            for (class_1735 s : contentSlots(menu)) {
                class_1799 st = s.method_7677();
                if (st.method_7960()) continue;
                JsonObject e = new JsonObject();
                e.addProperty("slot", s.field_7874);
                e.addProperty("name", ItemInfo.name(st));
                e.addProperty("item", ItemInfo.key(st));
                if (st.method_7947() > 1) e.addProperty("count", st.method_7947());
                JsonArray lore = new JsonArray();
                List<String> l = ItemInfo.lore(st);
                // Only the first 10 lore lines are logged per slot.
                for (int i = 0; i < Math.min(10, l.size()); i++) lore.add(l.get(i));
                if (!lore.isEmpty()) e.add("lore", lore);
                slots.add(e);
            }
            o.add("slots", slots);
            EventLog.log("screen.contents", o);
        } catch (Throwable t) {
            EventLog.error("contents", t.toString());
        }
    }

    // ---- snapshots ----

    public static JsonObject snapshot(class_310 mc) {
        JsonObject o = new JsonObject();
        o.addProperty("t", System.currentTimeMillis());
        o.addProperty("screen", mc.field_1755 == null ? "none" : mc.field_1755.getClass().getSimpleName());
        o.addProperty("title", currentTitle);
        o.addProperty("type", currentType.name());
        o.addProperty("filter", currentFilter);
        o.addProperty("query", lastQuery);
        o.add("lastScan", lastScan);
        JsonArray inv = new JsonArray();
        if (mc.field_1724 != null) {
            class_1661 in = mc.field_1724.method_31548();
            // Indexes 0 to 35 of the player inventory are listed.
            for (int i = 0; i < 36; i++) {
                class_1799 st = in.method_5438(i);
                if (st.method_7960()) continue;
                JsonObject s = new JsonObject();
                s.addProperty("i", i);
                s.addProperty("key", ItemInfo.key(st));
                s.addProperty("name", ItemInfo.name(st));
                s.addProperty("count", st.method_7947());
                inv.add(s);
            }
        }
        o.add("inventory", inv);
        o.add("engine", SellEngine.stateJson());
        synchronized (SNAPSHOTS) {
            SNAPSHOTS.addLast(o);
            while (SNAPSHOTS.size() > 20) SNAPSHOTS.pollFirst();
        }
        EventLog.log("snapshot", "title", currentTitle, "type", currentType);
        return o;
    }

    public static JsonArray snapshots() {
        JsonArray a = new JsonArray();
        synchronized (SNAPSHOTS) {
            SNAPSHOTS.forEach(a::add);
        }
        // lastScan is appended after the stored snapshots, so the array holds up to 21 entries,
        // and the last one is always the current scan.
        a.add(lastScan);
        return a;
    }

    // ---- lore readers ----

    /**
     * "34m" / "12m" / "2d 3h" style durations.
     */
    private static final java.util.regex.Pattern TIME_LEFT = java.util.regex.Pattern.compile(
            "(?i)(?:(\\d+)\\s*d)?\\s*(?:(\\d+)\\s*h)?\\s*(?:(\\d+)\\s*m)?\\s*(?:(\\d+)\\s*s)?");

    /**
     * How long the row has been listed, from its "Time left" lore. The listing duration
     * is taken as 1d, or 2d when more than 1d is left; elapsed = duration - left. -1 = unknown.
     */
    static long listedForMs(List<String> lore) {
        if (lore == null) return -1;
        for (int i = 0; i < lore.size(); i++) {
            // The value may sit on the line after the label.
            String line = lore.get(i) == null ? "" : lore.get(i).replaceAll("§.", "").trim();
            int at = line.toLowerCase(Locale.ROOT).indexOf("time left");
            if (at < 0) continue;
            // The colon after the label is removed.
            String rest = line.substring(at + "time left".length()).replace(":", "").trim();
            if (rest.isEmpty() && i + 1 < lore.size())
                rest = lore.get(i + 1) == null ? "" : lore.get(i + 1).replaceAll("§.", "").trim();
            // Require a non-empty match at the start; the pattern alone matches the empty string.
            var m = TIME_LEFT.matcher(rest);
            // lookingAt() can succeed on an empty match, for example for "" or text starting with
            // a letter. end() == 0 rejects those.
            if (!m.lookingAt() || m.end() == 0) return -1;
            long left = 0;
            if (m.group(1) != null) left += Long.parseLong(m.group(1)) * 86_400_000L;
            if (m.group(2) != null) left += Long.parseLong(m.group(2)) * 3_600_000L;
            if (m.group(3) != null) left += Long.parseLong(m.group(3)) * 60_000L;
            if (m.group(4) != null) left += Long.parseLong(m.group(4)) * 1_000L;
            // A time of zero, such as "0m", is unknown rather than expired.
            if (left <= 0) return -1;
            // For example, "1d 5h" left is over 1d, so the listing duration is 2d and 19h have
            // elapsed. "34m" left gives 1d minus 34m, which is 23h26m elapsed. Exactly "1d" gives
            // 0 elapsed.
            long dur = left > 86_400_000L ? 172_800_000L : 86_400_000L;
            return Math.max(0, dur - left);
        }
        return -1;
    }

    public static long lastScanAt() {
        return lastScanAt;
    }

    private static String lastLoggedOpenTitle = "";
    private static String lastLoggedScanTitle = "";
    private static long lastLoggedOpenAt, lastLoggedScanAt;

    // Your-items lore lines, logged in detail at most once a minute.
    private static final List<String> yourItemsLore = new ArrayList<>();
    private static long lastYourItemsDetailAt;

    /**
     * Decorative chrome in management screens — never a listing.
     */
    static boolean isFiller(class_1799 st) {
        String id = ItemInfo.id(st);
        return id.endsWith("stained_glass_pane")
                || id.equals("minecraft:glass_pane")
                || id.equals("minecraft:barrier")
                || id.equals("minecraft:arrow")
                || id.equals("minecraft:spectral_arrow")
                || id.equals("minecraft:air")
                || id.equals("minecraft:light_gray_stained_glass_pane");
    }
}
