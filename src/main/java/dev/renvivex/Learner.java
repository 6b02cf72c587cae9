/*
 * Records how each sale's unit price compared with the price book's reference at that moment, per
 * exit route and item key, and turns those ratios into a correction factor. onExit takes the
 * instant /sell snapshot for the "/sell" route and a liquid AH quote otherwise. It skips the
 * sample when there is no positive reference. Samples live only in memory, in one map guarded by
 * its own lock, capped at 50 per key with the oldest dropped. factor and summary weigh samples by
 * age with a half-life and shrink the result toward 1.
 */
package dev.renvivex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * How each kind of exit has actually done: per kind ("sell" = /sell, "floor" = AH) and key, the
 * ratio of what a unit fetched to the book's reference at the time. The factor is the decayed mean,
 * shrunk toward 1 (no evidence) and clamped to learnMinFactor..learnMaxFactor.
 */
public final class Learner {
    private Learner() {}

    public record Factor(int n, double value) {}

    private static final int MAX_SAMPLES = 50;
    /** kind|key -> {time, ratio} samples, oldest first. */
    private static final Map<String, List<double[]>> SAMPLES = new HashMap<>();

    /** A sale of qty units for price (total) by route "/sell" or "ah". key may be null. */
    public static void onExit(String key, int qty, double price, long now, String route) {
        // Rejects input that would make the ratio meaningless or divide by zero: no key, no units,
        // or no positive total.
        if (key == null || qty <= 0 || price <= 0) return;
        Config cfg = Config.INSTANCE;
        PriceBook pb = PriceBook.INSTANCE;
        boolean sell = "/sell".equals(route);
        double ref = -1;
        if (sell) {
            // The raw snapshot: instantProceeds is capped at the payout just recorded.
            synchronized (pb) {
                // The instant table is keyed by the base key, so enchanted and worn variants share
                // one /sell reference.
                PriceBook.Instant i = pb.instant.get(ItemInfoBook.baseOf(key));
                if (i != null) ref = i.unit;
            }
        } else {
            // The quote may be up to three times maxQuoteAgeSec old, converted to milliseconds. An
            // illiquid quote leaves ref at -1, so the sample is skipped.
            PriceBook.Quote q = pb.quote(key, qty, now, cfg.maxQuoteAgeSec * 3000L,
                    Portfolio.INSTANCE.ownTotals(key, qty), cfg.outlierFraction, cfg.minLiquidAsks);
            if (q.liquid()) ref = q.refUnit();
        }
        if (ref <= 0) return;
        synchronized (SAMPLES) {
            List<double[]> l = SAMPLES.computeIfAbsent((sell ? "sell" : "floor") + "|" + key, k -> new ArrayList<>());
            // The stored ratio is per unit: 10 units sold for 900 against a reference of 100 each
            // gives 0.9.
            l.add(new double[]{now, price / qty / ref});
            // Dropping index 0 removes the oldest sample, which keeps at most MAX_SAMPLES per key.
            if (l.size() > MAX_SAMPLES) l.remove(0);
        }
    }

    /** kind: "sell" or "floor". Factor(0, 1.0) without samples. */
    public static Factor factor(String key, String kind, double cost, Config cfg, long now) {
        synchronized (SAMPLES) {
            List<double[]> l = SAMPLES.get(kind + "|" + key);
            if (l == null || l.isEmpty()) return new Factor(0, 1.0);
            return new Factor(l.size(), weigh(l, cfg, now));
        }
    }

    private static double weigh(List<double[]> l, Config cfg, long now) {
        // The half-life is floored at 0.01 days so the exponent never divides by zero. A negative
        // shrink counts as 0.
        double halfLife = Math.max(0.01, cfg.learnHalfLifeDays) * 86_400_000.0, shrink = Math.max(0, cfg.learnShrink);
        double sw = 0, swr = 0;
        for (double[] x : l) {
            // A sample one half-life old weighs 0.5 and one two half-lives old weighs 0.25. A
            // timestamp in the future weighs 1, never more.
            double w = Math.pow(0.5, Math.max(0, now - x[0]) / halfLife);
            sw += w;
            swr += w * x[1];
        }
        // shrink acts as that much weight of pseudo-samples at ratio 1. With shrink 2 and one
        // fresh sample of 0.5, v = (0.5+2)/(1+2) ≈ 0.83. With no weight and no shrink the result
        // is 1.
        double v = sw + shrink > 0 ? (swr + shrink) / (sw + shrink) : 1.0;
        return Math.max(cfg.learnMinFactor, Math.min(cfg.learnMaxFactor, v));
    }

    public static List<String> summary(Config cfg, long now) {
        List<String> out = new ArrayList<>();
        out.add((cfg.learnEnabled ? "on" : "off") + ", half-life " + cfg.learnHalfLifeDays + " days, shrink " + cfg.learnShrink);
        synchronized (SAMPLES) {
            if (SAMPLES.isEmpty()) {
                out.add("(no exits learned yet)");
                return out;
            }
            for (String kind : List.of("sell", "floor")) {
                int n = 0, items = 0;
                List<double[]> all = new ArrayList<>();
                List<Map.Entry<String, Double>> weak = new ArrayList<>();
                for (var e : SAMPLES.entrySet()) {
                    if (!e.getKey().startsWith(kind + "|")) continue;
                    items++;
                    n += e.getValue().size();
                    all.addAll(e.getValue());
                    double f = weigh(e.getValue(), cfg, now);
                    // A key is listed as weak only with at least five samples and a factor under
                    // 0.9. The list is lowest first, at most five entries.
                    if (e.getValue().size() >= 5 && f < 0.9)
                        weak.add(Map.entry(e.getKey().substring(kind.length() + 1), f));
                }
                if (n == 0) continue;
                weak.sort(Map.Entry.comparingByValue());
                StringBuilder w = new StringBuilder();
                for (var x : weak.subList(0, Math.min(5, weak.size())))
                    w.append(w.length() == 0 ? ", weakest: " : ", ").append(x.getKey()).append(' ')
                            .append(String.format(Locale.ROOT, "%.2f", x.getValue()));
                // The kind's overall factor weighs all its samples pooled together, so keys with
                // many exits count for more.
                out.add(kind + ": " + n + " exits over " + items + " items, factor "
                        + String.format(Locale.ROOT, "%.2f", weigh(all, cfg, now))
                        + w);
            }
        }
        return out;
    }
}
