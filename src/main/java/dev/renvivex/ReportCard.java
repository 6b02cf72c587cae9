package dev.renvivex;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_310;

/**
 * Daily realised-profit summaries per item, computed from recorded sales with a known cost basis,
 * plus a one-time recovery note.
 */
public final class ReportCard {
    private ReportCard() {}

    /** Net realised P/L per item across sales in [from, to). Only sales with a known cost basis. */
    private static Map<String, Double> byItem(long from, long to) {
        Map<String, Double> m = new HashMap<>();
        for (Portfolio.Sale s : Portfolio.INSTANCE.salesSnapshot()) {
            if (s.ts < from || s.ts >= to || s.costBasis < 0) continue;
            m.merge(s.name == null ? "?" : s.name, s.price - s.costBasis, Double::sum);
        }
        return m;
    }

    /**
     * Midnight in the system time zone. Taking the next day's start, rather than adding 24 hours,
     * keeps days of 23 or 25 hours correct.
     */
    static long dayStart(LocalDate d) {
        return d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Summarise one day's realised profit. null if that day had no basis-known sales. */
    public static String line(LocalDate day, String label, boolean withBlocked) {
        Map<String, Double> m = byItem(dayStart(day), dayStart(day.plusDays(1)));
        if (m.isEmpty()) return null;
        double total = 0; String best = null, worst = null;
        for (var e : m.entrySet()) {
            total += e.getValue();
            // On ties, the first entry met in HashMap order wins.
            if (best == null || e.getValue() > m.get(best)) best = e.getKey();
            if (worst == null || e.getValue() < m.get(worst)) worst = e.getKey();
        }
        StringBuilder b = new StringBuilder("\u00a7f" + label + " " + Money.signed(total) + "\u00a7r");
        // Best is shown only when positive, and worst only when negative and a different item, so
        // one item never appears as both.
        if (best != null && m.get(best) > 0) b.append(" \u00a77\u00b7 best\u00a7r ").append(best).append(" ").append(Money.signed(m.get(best))).append("\u00a7r");
        if (worst != null && !worst.equals(best) && m.get(worst) < 0) b.append(" \u00a77\u00b7 worst\u00a7r ").append(worst).append(" ").append(Money.signed(m.get(worst))).append("\u00a7r");
        if (withBlocked) {
            // Risky buys that were blocked.
            long blocked = EventLog.counter("passive.blocked.unproven")
                + EventLog.counter("passive.blocked.learned") + EventLog.counter("passive.blocked.careful");
            if (blocked > 0) b.append(" \u00a77\u00b7 ").append(blocked).append(" risky buy")
                .append(blocked == 1 ? "" : "s").append(" blocked");
        }
        return b.toString();
    }

    private static String todayCache;
    /**
     * todayAt starts at 0, so the first call always computes.
     */
    private static long todayAt;

    /** Today's running total, recomputed at most every 5 seconds. Null if today has no basis-known sales. */
    public static String today() {
        long now = System.currentTimeMillis();
        // A null result is cached too, so a first sale can take up to 5 seconds to show.
        if (now - todayAt > 5000L) { todayCache = line(LocalDate.now(), "Today", true); todayAt = now; }
        return todayCache;
    }

    /** Posts a one-time recovery note and, once per day, yesterday's summary. */
    public static void tick(class_310 mc) {
        // Returns before the recovery note is touched, so the note waits until field_1724 is
        // non-null.
        if (mc.field_1724 == null) return;
        String rec = PtFiles.recoveryNote;
        if (rec != null) {
            // Cleared before it is shown, so the note is posted at most once.
            PtFiles.recoveryNote = null;
            Compat.say("§eRenviVex:§r " + rec);
        }
        String today = LocalDate.now().toString();
        Config c = Config.INSTANCE;
        // Compares ISO date strings. The day is recorded and saved before the summary is built, so
        // a restart on the same day doesn't repeat it, and a day with nothing to report still
        // counts as done.
        if (today.equals(c.lastReportDay)) return;
        c.lastReportDay = today;
        Config.save();
        String y = line(LocalDate.now().minusDays(1), "Yesterday", false);
        if (y != null) Compat.say(y);
    }

}
