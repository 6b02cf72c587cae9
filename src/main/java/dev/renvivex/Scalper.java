package dev.renvivex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Flip finder: per item/lot book, is there money in (A) buying AH asks and
 * relisting them at a margin, (B) flipping them straight into instant /sell
 * orders, (C) crafting an output that clears at a profit, splitting an
 * oversized lot, or posting a buy order and relisting? Also: which of our own
 * listings are currently out-priced and how long until they sell.
 *
 * Relist targets use the next step above the liquid reference price
 * (Money.beat), and only when the quote is liquid.
 */
public final class Scalper {
    private Scalper() {}

    public record Play(String type, String key, String name, String detail,
                       double cost, double revenue, int slots, double perHour) {
        public double profit() { return revenue - cost; }
        /**
         * A slot count of 0 is treated as 1, so the division never hits zero.
         */
        public double yield() { return profit() / Math.max(1, slots); }
    }

    public record Undercut(Portfolio.Listing listing, double cheapest, int ahead, double etaHours) { }

    /**
     * A craft recipe: a name, an enable toggle (on by default), any number of
     * input lines {itemKey, qty} and an output key with its count. An example
     * ships DISABLED. A recipe needs a non-empty inputs map and an outputKey;
     * anything else is skipped at load.
     */
    public static final class Recipe {
        public String name;                      // display name
        public boolean enabled = true;
        public String outputKey;
        public int outputCount = 1;
        public Map<String, Integer> inputs = new LinkedHashMap<>();
    }

    private static List<Recipe> recipes = new ArrayList<>();

    /** Load recipes.json — self-creating (a disabled example ships on first run). Never throws. */
    public static void loadRecipes() {
        try {
            if (!java.nio.file.Files.exists(PtFiles.recipes()))
                PtFiles.write(PtFiles.recipes(), defaultRecipes());
            String text = java.nio.file.Files.readString(PtFiles.recipes(),
                    java.nio.charset.StandardCharsets.UTF_8);
            recipes = parseRecipes(text);
            EventLog.log("recipes.loaded", "count", recipes.size());
        } catch (Exception e) {
            EventLog.error("recipes", e.toString());
            // On any failure (I/O, bad JSON, bad quantity) the error is logged and no recipes are
            // active.
            recipes = new ArrayList<>();
        }
    }

    /** Parse a recipes file: accepts {@code [..]} or {@code {"recipes":[..]}};
     *  field names accept both outputKey/outputCount/inputs and out/outQty/in. */
    static List<Recipe> parseRecipes(String text) {
        com.google.gson.JsonElement root = com.google.gson.JsonParser.parseString(text);
        com.google.gson.JsonArray arr;
        if (root.isJsonArray()) arr = root.getAsJsonArray();
        else if (root.isJsonObject() && root.getAsJsonObject().has("recipes")
                && root.getAsJsonObject().get("recipes").isJsonArray())
            arr = root.getAsJsonObject().getAsJsonArray("recipes");
        else throw new IllegalStateException("recipes.json must be a list, or an object with a \"recipes\" list");

        List<Recipe> out = new ArrayList<>();
        for (com.google.gson.JsonElement el : arr) {
            if (!el.isJsonObject()) continue;
            com.google.gson.JsonObject o = el.getAsJsonObject();
            Recipe r = new Recipe();
            // The long field names take precedence; the short ones are used only when the long
            // ones are absent.
            r.outputKey = str(o, "outputKey", str(o, "out", null));
            r.outputCount = num(o, "outputCount", num(o, "outQty", 1));
            // A missing "enabled" field means the recipe is on.
            r.enabled = !o.has("enabled") || o.get("enabled").getAsBoolean();
            r.name = str(o, "name", null);
            com.google.gson.JsonObject in = o.has("inputs") && o.get("inputs").isJsonObject()
                    ? o.getAsJsonObject("inputs")
                    : o.has("in") && o.get("in").isJsonObject() ? o.getAsJsonObject("in") : null;
            if (in != null)
                for (Map.Entry<String, com.google.gson.JsonElement> e : in.entrySet())
                    r.inputs.put(e.getKey(), e.getValue().getAsInt());
            if (r.outputKey == null || r.inputs.isEmpty()) continue; // incomplete — skipped
            if (r.name == null) {
                StringBuilder b = new StringBuilder();
                r.inputs.forEach((k, v) -> b.append(b.length() > 0 ? " + " : "").append(v).append(' ')
                        .append(k.replace("minecraft:", "")));
                // A generated name looks like "9 iron_ingot -> 1 iron_block".
                r.name = b + " -> " + r.outputCount + " " + r.outputKey.replace("minecraft:", "");
            }
            out.add(r);
        }
        return out;
    }

    private static String str(com.google.gson.JsonObject o, String k, String def) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : def;
    }
    private static int num(com.google.gson.JsonObject o, String k, int def) {
        // A value of the wrong type falls back to the default instead of throwing.
        try { return o.has(k) ? o.get(k).getAsInt() : def; } catch (Exception e) { return def; }
    }

    private static List<Recipe> defaultRecipes() {
        List<Recipe> l = new ArrayList<>();
        Recipe ex = new Recipe();
        ex.name = "EXAMPLE (disabled): 9 iron ingots -> iron block";
        ex.enabled = false;
        ex.outputKey = "minecraft:iron_block";
        ex.outputCount = 1;
        ex.inputs.put("minecraft:iron_ingot", 9);
        l.add(ex);
        return l;
    }

    /** Replace the loaded recipe set — takes effect on the next scan. */
    static void setRecipes(List<Recipe> r) { recipes = r; }

    /**
     * This returns a copy, so callers can't change the loaded set through it.
     */
    static List<Recipe> recipesView() { return new ArrayList<>(recipes); }

    // ---- scanning ----

    public static List<Play> findPlays(PriceBook pb, Portfolio pf, Config cfg, long now) {
        List<Play> out = new ArrayList<>();
        // Quotes and asks count as fresh for three times the configured quote age, in
        // milliseconds; for example 60 s gives 180000 ms.
        long maxAge = cfg.maxQuoteAgeSec * 1000L * 3;

        Map<String, List<String>> booksByKey = new LinkedHashMap<>();
        // Groups every lot-size book under its item key so the split check can compare a key's
        // books with each other. The LinkedHashMap keeps keys in the order the books were first
        // seen.
        for (String b : pb.books()) booksByKey.computeIfAbsent(ItemInfoBook.keyOfBook(b), k -> new ArrayList<>()).add(b);

        for (Map.Entry<String, List<String>> e : booksByKey.entrySet()) {
            String key = e.getKey(), base = ItemInfoBook.baseOf(key), name = pb.nameOf(key);
            double velocity = pb.salesPerHour(key, now); // AH units sold per hour

            for (String book : e.getValue()) {
                int lot = ItemInfoBook.lotOfBook(book);
                PriceBook.Quote q = pb.quote(key, lot, now, maxAge, pf.ownTotals(key, lot),
                        cfg.outlierFraction, cfg.minLiquidAsks);
                // RELIST target = the next step above the liquid reference
                // price (Money.beat); -1 when the book isn't liquid.
                double resale = q.liquid()
                        ? Math.floor(Money.beat(q.refTotal(), cfg.undercutStyle, cfg.stepMaxPct)) : -1;
                // A value of 0 or less means there were no usable /sell orders for this lot.
                double orders = pb.instantProceeds(base, lot, now, cfg.instantMaxAgeSec * 1000L);

                // FLIP = buy an ask and sell it straight into /sell
                // orders. Otherwise asks at least 10% under resale are collected
                // into a SNIPE (one lot) or SWEEP (several lots).
                double sweepCost = 0, sweepRev = 0; int sweepN = 0;
                for (PriceBook.Ask a : pb.asksIn(book)) {
                    if (now - a.lastSeen > maxAge) continue;
                    double cost = a.hi; // entering pays the worst it could be
                    if (orders > 0) {
                        double p = orders - cost;
                        if (p >= cfg.flipMinProfit && p >= cost * cfg.flipMinPct) {
                            out.add(new Play("FLIP", key, name,
                                    "buy $" + Money.display(a.mid) + " x" + lot + " → /sell "
                                            + Money.fmt(orders) + (a.copies > 1 ? " (" + a.copies + " listings)" : ""),
                                    cost * a.copies, orders * a.copies, 0, -1));
                            // An ask taken as a FLIP is not also counted toward a snipe or sweep.
                            continue;
                        }
                    }
                    // Snipe only when there is a liquid resale target (resale > 0).
                    double net = resale - cost;
                    // The ask must be at least 10% under the relist target; for example, with
                    // resale 100 the ask's upper bound must be below 90.
                    if (resale > 0 && cost < resale * 0.9 && net >= cfg.flipMinProfit) {
                        sweepCost += cost * a.copies;
                        sweepRev += resale * a.copies;
                        sweepN += a.copies;
                    }
                }
                // sweepN counts listing copies, not distinct asks, so one ask with two copies
                // makes a SWEEP.
                if (sweepN == 1)
                    out.add(new Play("SNIPE", key, name,
                            "buy under " + Money.fmt(resale * 0.9) + ", relist $" + Money.display(resale) + etaText(velocity, lot),
                            sweepCost, sweepRev, 1, perHour(sweepRev - sweepCost, 1, velocity, lot)));
                else if (sweepN > 1)
                    out.add(new Play("SWEEP", key, name,
                            "buy " + sweepN + " lots x" + lot + " under " + Money.fmt(resale * 0.9)
                                    + ", relist @ $" + Money.display(resale),
                            sweepCost, sweepRev, sweepN, perHour(sweepRev - sweepCost, sweepN, velocity, lot)));

                // Buy one OVERSIZED listing whole, value it on resale
                // in smaller slots. Only worthwhile when the bulk carries its
                // own margin AND enough depth to be sold piecewise.
                if (resale > 0) for (String big : e.getValue()) {
                    int bigLot = ItemInfoBook.lotOfBook(big);
                    // The bigger lot must be a strict multiple of this lot; for example, lot 16
                    // and bigLot 64 give k = 4, while bigLot 24 is skipped.
                    if (bigLot <= lot || bigLot % lot != 0) continue;
                    double cheapestBig = -1;
                    for (PriceBook.Ask a : pb.asksIn(big)) {
                        if (now - a.lastSeen > maxAge) continue;
                        if (cheapestBig < 0 || a.hi < cheapestBig) cheapestBig = a.hi;
                    }
                    // A value of -1 here means the big book had no fresh ask.
                    if (cheapestBig <= 0) continue;
                    int k = bigLot / lot;
                    // Skip bulk that splits into more slots than the liquid
                    // depth can absorb.
                    if (k > Math.max(2, q.nLiquid() * 2)) continue;
                    double revenue = k * resale;
                    if (revenue - cheapestBig >= cfg.flipMinProfit
                            && revenue > cheapestBig * (1 + cfg.flipMinPct))
                        out.add(new Play("SPLIT", key, name,
                                "buy x" + bigLot + " @ " + Money.fmt(cheapestBig) + " → "
                                        + k + " × x" + lot + " @ $" + Money.display(resale),
                                cheapestBig, revenue, k, -1));
                }
            }

            // Post a buy order below the resale target, then relist.
            Play make = makePlay(pb, pf, cfg, key, base, name, now, maxAge, velocity);
            if (make != null) out.add(make);
        }

        // Craft. For each enabled recipe, the output is worth the AH
        // relist price when the output book is liquid, or the instant /sell
        // proceeds when those come close enough. Inputs are costed at the
        // cheapest per-unit ask across the item's books, else at the instant
        // order price.
        for (Recipe r : recipes) {
            if (!r.enabled || r.outputKey == null) continue;
            double revenue = -1; String route = "";
            PriceBook.Quote oq = pb.quote(r.outputKey, r.outputCount,
                    now, maxAge, pf.ownTotals(r.outputKey, r.outputCount),
                    cfg.outlierFraction, cfg.minLiquidAsks);
            if (oq.liquid()) {
                revenue = Math.floor(Money.beat(oq.refTotal(), cfg.undercutStyle,
                        cfg.stepMaxPct));
                route = "AH";
            }
            // Prefer /sell unless the AH price beats it by the configured premium.
            double orders = pb.instantProceeds(ItemInfoBook.baseOf(r.outputKey),
                    r.outputCount, now, cfg.instantMaxAgeSec * 1000L);
            // If the output book is not liquid, revenue is still -1, so any positive /sell
            // proceeds win. Otherwise /sell wins unless the AH beats it by the premium; with
            // revenue 100 and a premium of 0.1, orders above 90 win.
            if (orders > revenue * (1 - cfg.ahPremiumOverOrders)) {
                revenue = orders;
                route = "/sell";
            }
            // This skips recipes where neither the AH nor /sell gives a positive price.
            if (revenue <= 0) continue;
            double cost = 0; boolean priced = true; StringBuilder d = new StringBuilder();
            for (Map.Entry<String, Integer> in : r.inputs.entrySet()) {
                double unit = cheapestUnitHi(pb, in.getKey(), now, maxAge);
                // No fresh ask: fall back to the instant order price; with
                // neither, the recipe can't be priced.
                if (unit <= 0) unit = pb.instantUnit(ItemInfoBook.baseOf(in.getKey()),
                        now, cfg.instantMaxAgeSec * 1000L);
                // One unpriceable input drops the whole recipe.
                if (unit <= 0) { priced = false; break; }
                cost += unit * in.getValue();
                if (d.length() > 0) d.append(" + ");
                d.append(in.getValue()).append("×").append(pb.nameOf(in.getKey()))
                        .append(" @").append(Money.fmt(unit));
            }
            if (priced && revenue - cost >= cfg.flipMinProfit)
                out.add(new Play("CRAFT", r.outputKey, r.name,
                        d + " → " + route + " " + Money.fmt(revenue), cost, revenue,
                        route.equals("AH") ? 1 : 0, -1));
        }

        // Plays are sorted best first by profit per slot.
        out.sort((a, b) -> Double.compare(b.yield(), a.yield()));
        return out;
    }

    /** Maker play: post a buy order just above the top competing bid (or,
     *  with no bids seen, at twice the minimum margin under resale) and
     *  relist the filled lot in the deepest liquid book. Returns null when
     *  no book is liquid or the margin is too thin. */
    static Play makePlay(PriceBook pb, Portfolio pf, Config cfg, String key,
                                 String base, String name, long now, long maxAge, double velocity) {
        String bestBook = null; int bestN = 0;
        for (String b : pb.booksOf(key)) {
            int lot = ItemInfoBook.lotOfBook(b);
            PriceBook.Quote q = pb.quote(key, lot, now, maxAge,
                    pf.ownTotals(key, lot), cfg.outlierFraction, cfg.minLiquidAsks);
            // The deepest liquid book wins. On a tie, the first book seen is kept.
            if (q.liquid() && q.n() > bestN) { bestN = q.n(); bestBook = b; }
        }
        if (bestBook == null) return null;
        int lot = ItemInfoBook.lotOfBook(bestBook);
        PriceBook.Quote q = pb.quote(key, lot, now, maxAge,
                pf.ownTotals(key, lot), cfg.outlierFraction, cfg.minLiquidAsks);
        // The relist total is floored before it is divided into a per-unit price; for example,
        // 130.7 becomes 130, which over lot 16 is 8.125 each.
        double resaleUnit = Math.floor(Money.beat(q.refTotal(), cfg.undercutStyle,
                cfg.stepMaxPct)) / lot;
        List<PriceBook.Bid> bids = pb.bidsFor(base, now);
        double orderUnit;
        String bidNote;
        if (!bids.isEmpty()) {
            // The first bid returned is used as the top competing bid.
            Money.Range top = new Money.Range(bids.get(0).lo, bids.get(0).hi, bids.get(0).mid);
            orderUnit = nextDisplayAbove(top);
            bidNote = "top bid $" + Money.display(top.mid()) + " each";
        } else {
            // With no bids to beat, the order sits two margins under resale; for example,
            // resaleUnit 10 and makeMinMargin 0.05 give 9.
            orderUnit = resaleUnit * (1 - 2 * cfg.makeMinMargin);
            bidNote = "no competing orders seen";
        }
        // Resale must exceed the order price by more than one margin; with order 9 and margin
        // 0.05, resale has to be above 9.45.
        if (orderUnit <= 0 || resaleUnit <= orderUnit * (1 + cfg.makeMinMargin)) return null;
        double profitLot = (resaleUnit - orderUnit) * lot;
        if (profitLot < cfg.flipMinProfit) return null;
        double fill = pb.orderFillPerHour(base, now);
        String flow = (velocity > 0 ? " | AH sells ~" + Money.fmt(velocity) + "/h" : "")
                + (fill > 0 ? " | orders fill ~" + Money.fmt(fill) + "/h" : "");
        return new Play("MAKE", key, name,
                "post order @ $" + Money.display(orderUnit) + " each (" + bidNote
                + "), relist x" + lot + " @ $" + Money.display(resaleUnit * lot) + flow,
                orderUnit * lot, resaleUnit * lot, 1, perHour(profitLot, 1, velocity, lot));
    }

    /** Price that tops the given bid range: its upper bound rounded up to the
     *  next whole unit. */
    static double nextDisplayAbove(Money.Range r) {
        // A fractional upper bound rounds up, so 4.2 gives 5. A whole one is returned unchanged,
        // so 5.0 gives 5.
        return Math.ceil(r.hi());
    }

    // ---- own listings ----

    public static List<Undercut> undercuts(PriceBook pb, Portfolio pf, Config cfg, long now) {
        List<Undercut> out = new ArrayList<>();
        long maxAge = cfg.maxQuoteAgeSec * 1000L * 3;
        // The loop works on a copy of the active listings rather than on pf.active itself.
        for (Portfolio.Listing l : new ArrayList<>(pf.active)) {
            if (l.key == null || l.price <= 0) continue;
            int ahead = 0; double cheapest = -1;
            List<Double> own = pf.ownTotals(l.key, l.lot);
            // Each own listing is removed once matched, so it can strip at most one ask copy.
            List<Double> ownLeft = new ArrayList<>(own);
            for (PriceBook.Ask a : pb.asksIn(ItemInfoBook.book(l.key, l.lot))) {
                if (now - a.lastSeen > maxAge) continue;
                for (int c = 0; c < a.copies; c++) {
                    // strip our own listings (by interval overlap) before counting
                    boolean isOwn = false;
                    for (int i = 0; i < ownLeft.size(); i++) {
                        // A copy counts as ours if our price falls in its range, or lies within
                        // one range width of its midpoint.
                        if (a.range().contains(ownLeft.get(i))
                                || Math.abs(a.mid - ownLeft.get(i)) <= (a.hi - a.lo)) {
                            ownLeft.remove(i); isOwn = true; break;
                        }
                    }
                    if (isOwn) continue;
                    // Only copies whose worst-case price is at or below ours are counted as ahead.
                    if (a.hi <= l.price) { // could plausibly be ahead of us
                        ahead++;
                        if (cheapest < 0 || a.mid < cheapest) cheapest = a.mid;
                    }
                }
            }
            if (ahead > 0) {
                double v = pb.salesPerHour(l.key, now);
                // The ETA is the time to sell the copies ahead plus our own. For example, 3 ahead
                // with lot 16 at 32 units/h gives (3+1)*16/32 = 2 h; it is -1 with no sales rate.
                double eta = v > 0 ? (ahead + 1) * l.lot / v : -1;
                out.add(new Undercut(l, cheapest, ahead, eta));
            }
        }
        return out;
    }

    private static String etaText(double velocity, int lot) {
        if (velocity <= 0) return "";
        double h = lot / velocity;
        // Under an hour the estimate is shown in minutes, at least 1.
        return h < 1 ? " (~" + Math.max(1, Math.round(h * 60)) + "m to sell)"
                : " (~" + String.format(Locale.ROOT, "%.1f", h) + "h to sell)";
    }

    private static double perHour(double profit, int lots, double velocityUnits, int lot) {
        if (velocityUnits <= 0 || lots <= 0) return -1;
        double hours = lots * lot / velocityUnits;
        // Hours are floored at 0.05 (3 minutes) so fast sellers don't give huge rates; for
        // example, profit 10 over 0.01 h gives 200/h, not 1000/h.
        return profit / Math.max(0.05, hours);
    }

    /** Cheapest fresh per-unit ask (upper bound) across all books of the item's base. */
    public static double cheapestUnitHi(PriceBook pb, String key, long now, long maxAgeMs) {
        double best = -1;
        // This scans books by base, so every key sharing the base competes for the cheapest price.
        for (String book : pb.booksOfBase(ItemInfoBook.baseOf(key))) {
            int lot = ItemInfoBook.lotOfBook(book);
            for (PriceBook.Ask a : pb.asksIn(book)) {
                if (now - a.lastSeen > maxAgeMs) continue;
                // The per-unit figure is the lot's upper bound divided by the lot size; for
                // example, hi 64 on lot 16 gives 4.
                double u = a.hi / lot;
                if (best < 0 || u < best) best = u;
            }
        }
        return best;
    }

    /** Cheapest fresh ask unit price across an item's books. */
    public static double cheapestUnit(PriceBook pb, String key, long now, long maxAgeMs) {
        double best = -1;
        // Unlike cheapestUnitHi, this scans only this key's books and uses each ask's unit()
        // rather than its upper bound.
        for (String book : pb.booksOf(key)) {
            for (PriceBook.Ask a : pb.asksIn(book)) {
                if (now - a.lastSeen > maxAgeMs) continue;
                if (best < 0 || a.unit() < best) best = a.unit();
            }
        }
        return best;
    }
}
