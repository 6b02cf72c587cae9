/*
 * Builds a text report comparing two medians per item id: what enchanted singles sold for, and
 * their fresh lot-1 asks. It walks the price book's vanished keys and keeps those
 * EnchantModel.parse accepts. It groups sold prices and fresh asks under PriceBook.itemOf, then
 * prints one line per id in sorted order. Any failure becomes a report line instead of being
 * thrown.
 */
package dev.renvivex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Enchanted gear: what singles are listed at now vs what similar ones (same item id) sold for. */
public final class ModelMarkup {
    private ModelMarkup() {}

    /** One line per item id; never null, never throws. */
    public static List<String> report() {
        List<String> out = new ArrayList<>();
        try {
            PriceBook pb = PriceBook.INSTANCE;
            long now = System.currentTimeMillis();
            // Listings count as current within the enchant model's half-life.
            long fresh = (long) (Config.INSTANCE.enchantHalfLifeHours * 3_600_000L);
            Map<String, List<Double>> sold = new TreeMap<>(), listed = new TreeMap<>();
            for (String key : pb.vanishedKeys()) {
                if (EnchantModel.parse(key) == null) continue;
                String item = PriceBook.itemOf(key);
                List<Double> s = sold.computeIfAbsent(item, k -> new ArrayList<>());
                // Index 1 of each vanished record is taken as the sold price.
                for (double[] v : pb.vanishedOf(key)) s.add(v[1]);
                List<Double> l = listed.computeIfAbsent(item, k -> new ArrayList<>());
                // Only lot-1 books are read, so the listed side covers singles only.
                for (PriceBook.Ask a : pb.asksIn(ItemInfoBook.book(key, 1)))
                    if (now - a.lastSeen <= fresh) l.add(a.lo);
            }
            for (var e : sold.entrySet()) {
                if (e.getValue().isEmpty()) continue;
                double soldMedian = median(e.getValue());
                // l is never null here, because both maps get an entry for each item in the same
                // pass.
                List<Double> l = listed.get(e.getKey());
                String salesNote = " over " + e.getValue().size() + " sales";
                if (l.isEmpty()) {
                    out.add(e.getKey() + ": sold ~$" + Money.fmt(soldMedian) + salesNote + " (none listed now)");
                } else {
                    double listedMedian = median(l);
                    // Markup is the listed median over the sold median, minus one. Listed 1,200
                    // against sold 1,000 gives +20%. A sold median of zero shows 0%.
                    long pct = soldMedian > 0 ? Math.round((listedMedian / soldMedian - 1) * 100) : 0;
                    out.add(e.getKey() + ": listed ~$" + Money.fmt(listedMedian) + " vs sold ~$" + Money.fmt(soldMedian) + salesNote
                            + " (markup " + (pct >= 0 ? "+" : "") + pct + "%)");
                }
            }
        } catch (Throwable t) {
            // Catching Throwable keeps the promise that report never throws. Lines added before
            // the failure stay in the output.
            out.add("(couldn't read: " + t + ")");
        }
        if (out.isEmpty()) out.add("(no enchanted gear sales seen yet)");
        return out;
    }

    private static double median(List<Double> v) {
        // Sorts a copy so the caller's list keeps its order; percentile is handed the sorted copy.
        List<Double> s = new ArrayList<>(v);
        Collections.sort(s);
        return PriceBook.percentile(s, 0.5);
    }
}
