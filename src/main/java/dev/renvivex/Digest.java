/*
 * Assembles a plain-text diagnostic digest from the in-memory event log, the portfolio and the
 * live client state. summary() fetches the last three hours of events once and passes that same
 * list to each section builder. Each section is wrapped in guard, so an exception prints a failure
 * note in place of that section and the rest still appears. The attempt sections walk the events
 * in order, keep the open attempt in local variables, and print only the most recent rows.
 * timeline24h works on its own: it scans the day files on disk line by line with string searches
 * instead of a JSON parser.
 */
package dev.renvivex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_746;

/**
 * Builds the compact digest: a reading of the last three hours with the known problem patterns
 * summarised, the alert counters, one line per listing attempt and per buy being tracked, the
 * profit totals, and a snapshot of the state right now.
 */
final class Digest {
    /**
     * Only the static methods are used, so no instance is ever made.
     */
    private Digest() {}

    // event types left out of the timelines
    static final Set<String> NOISY = Set.of("screen.scan", "market.vanished", "portfolio.sync",
            "portfolio.syncDetail", "passive.repriceCheck", "deal", "sell.decision",
            "screen.open.quiet", "screen.scan.quiet", "chat.line.quiet", "board.built");

    /**
     * HMS shows time of day with milliseconds for rows inside the three-hour window; DHM adds
     * month and day for the header and the 24 h loss list.
     */
    private static final SimpleDateFormat HMS = new SimpleDateFormat("HH:mm:ss.SSS");
    private static final SimpleDateFormat DHM = new SimpleDateFormat("MM-dd HH:mm:ss");

    /** The summary text. A failing section says so instead of sinking the whole summary. */
    static String summary() {
        StringBuilder b = new StringBuilder();
        long now = System.currentTimeMillis();
        // 3 * 3_600_000 ms is three hours; fetching once means every section works from the
        // identical event list.
        List<EventLog.Event> ev = EventLog.since(now - 3 * 3_600_000L);
        b.append("RENVIVEX SUMMARY  ").append(DHM.format(new Date(now)))
                .append("  (").append(Report.version("renvivex")).append(")\n");
        b.append("covers the last 3 h in memory (").append(ev.size())
                .append(" events); timeline_24h.txt has the day from disk\n");
        // The order of these guard calls is the order of the sections, since all of them append to
        // the same builder.
        guard(b, "auto-checks", () -> checks(b, ev, now));
        guard(b, "listing attempts", () -> sells(b, ev));
        guard(b, "buy attempts", () -> buys(b, ev));
        guard(b, "P/L per item (24h, real sales)", () -> pnl(b, now));
        guard(b, "state right now", () -> state(b));
        guard(b, "timeline (3 h, noisy events left out)", () -> {
            for (EventLog.Event e : ev) if (!NOISY.contains(e.type())) b.append(line(e)).append('\n');
        });
        return b.toString();
    }

    /**
     * The heading is written before the section runs, so a failing section still shows its title
     * followed by the failure note; catching Throwable also covers Errors.
     */
    private static void guard(StringBuilder b, String title, Runnable r) {
        b.append("\n==== ").append(title).append(" ====\n");
        try {
            r.run();
        } catch (Throwable t) {
            b.append("(failed: ").append(t).append(")\n");
        }
    }

    static String line(EventLog.Event e) {
        // Events without data print an empty payload; otherwise the data is serialised on one
        // line.
        String d = e.data() == null ? "" : PtFiles.GSON_LINE.toJson(e.data());
        // Long payloads are cut to 400 characters plus an ellipsis, so a 950-character JSON
        // becomes 401 characters.
        if (d.length() > 400) d = d.substring(0, 400) + "…";
        return HMS.format(new Date(e.t())) + "  " + e.type() + "  " + d;
    }

    private static String s(JsonObject o, String k) {
        // Missing object, missing key and JSON null all give "", so callers can use equals or
        // startsWith without null checks; primitives come back unquoted, objects and arrays as
        // JSON text.
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return "";
        JsonElement el = o.get(k);
        return el.isJsonPrimitive() ? el.getAsString() : el.toString();
    }

    private static double d(JsonObject o, String k) {
        // Gives 0 for a missing key and also for any value getAsDouble rejects, so a bad field
        // shows as $0 instead of sinking the row.
        try { return o == null || !o.has(k) ? 0 : o.get(k).getAsDouble(); } catch (Exception e) { return 0; }
    }

    private static void checks(StringBuilder b, List<EventLog.Event> ev, long now) {
        // TreeMaps keep each tally sorted by key, so the printed lists come out in alphabetical
        // order.
        Map<String, Integer> n = new TreeMap<>();
        Map<String, Integer> failWhy = new TreeMap<>();
        Map<String, Integer> dialogs = new TreeMap<>();
        Map<String, Integer> stops = new TreeMap<>();
        int unanswered = 0;
        // command -> did anything happen within 5 s after it (chat, screen, trade, dialog)
        List<long[]> cmds = new ArrayList<>();
        for (EventLog.Event e : ev) {
            n.merge(e.type(), 1, Integer::sum);
            switch (e.type()) {
                // Digit runs followed by "ms" become "Nms", so "timeout 812ms" and "timeout 940ms"
                // land under one reason.
                case "engine.fail" -> failWhy.merge(s(e.data(), "why").replaceAll("\\d+ms", "Nms"), 1, Integer::sum);
                case "screen.dialog", "sell.dialog", "passive.dialog" -> {
                    // Buy-popup verdicts and "no listing waiting" are left out of the popup tally;
                    // every other dialog counts by title and verdict.
                    if (!s(e.data(), "verdict").startsWith("buy popup") && !s(e.data(), "verdict").equals("no listing waiting"))
                        dialogs.merge(s(e.data(), "title") + " -> " + s(e.data(), "verdict"), 1, Integer::sum);
                }
                case "passive.stop" -> stops.merge(s(e.data(), "why"), 1, Integer::sum);
                // Each entry holds the command time and an answered flag, 0 or 1, set below.
                case "command" -> cmds.add(new long[]{e.t(), 0});
                default -> {}
            }
        }
        // answered = something happened within 5 s of the command
        for (long[] c : cmds) {
            // The scan starts over from the first event for every command; the break once past
            // 5000 ms relies on the events being in ascending time order.
            for (EventLog.Event e : ev) {
                if (e.t() <= c[0]) continue;
                if (e.t() > c[0] + 5000) break;
                String t = e.type();
                // Only chat, screen, trade and dialog events count as an answer; other event types
                // inside the window are ignored.
                if (t.startsWith("chat.") || t.startsWith("screen.") || t.startsWith("trade.") || t.endsWith(".dialog")) {
                    c[1] = 1;
                    break;
                }
            }
            if (c[1] == 0) unanswered++;
        }
        // count searches repeated within 2 min
        Map<String, Long> lastSearch = new HashMap<>();
        int dupSearch = 0;
        for (EventLog.Event e : ev) {
            if (!e.type().equals("command")) continue;
            // Only searches count: "ah " commands other than "ah sell", and "orders " commands.
            String c = s(e.data(), "cmd");
            if ((c.startsWith("ah ") && !c.startsWith("ah sell")) || c.startsWith("orders ")) {
                // The map remembers the last time of each exact command text; e.g. "ah diamond" at
                // 0 s, 90 s and 250 s counts one repeat, at 90 s, because 250 s is 160 s after the
                // previous one.
                Long prev = lastSearch.put(c, e.t());
                if (prev != null && e.t() - prev < 120_000) dupSearch++;
            }
        }
        // The flag needs at least five repeats within the three hours.
        flag(b, dupSearch >= 5, "REPEAT SEARCHES: " + dupSearch + " searches repeated within 2 min");
        int sends = n.getOrDefault("engine.send", 0);
        // Unconfirmed listings count as listed here.
        int listed = n.getOrDefault("engine.listed", 0) + n.getOrDefault("engine.listedUnconfirmed", 0);
        int clicks = n.getOrDefault("passive.click", 0);
        int bought = n.getOrDefault("passive.bought", 0);
        // Flags when fewer than half the sends listed: 6 sends with 2 listed gives 4 < 6 and
        // prints; 3 listed gives 6, which is not below 6.
        flag(b, sends > 3 && listed * 2 < sends, "LISTING: " + listed + " listed from " + sends + " \"/ah sell\" sends");
        // Flags when fewer than a third of clicks bought: 9 clicks with 2 bought gives 6 < 9; 3
        // bought gives 9 and stays quiet.
        flag(b, clicks > 3 && bought * 3 < clicks, "BUYING: " + bought + " bought from " + clicks + " clicks");
        flag(b, unanswered >= 5, "SERVER: " + unanswered + " of " + cmds.size()
                + " commands got no chat / screen / popup within 5 s");
        flag(b, n.getOrDefault("passive.timeout", 0) >= 3, "TIMEOUTS: " + n.getOrDefault("passive.timeout", 0)
                + " AH Scalp timeouts");
        // Any started reconnect raises this flag; the line then reports done, failed and skipped
        // beside it.
        flag(b, n.getOrDefault("reconnect.start", 0) > 0, "RECONNECTS: " + n.getOrDefault("reconnect.start", 0)
                + " started, " + n.getOrDefault("reconnect.done", 0) + " done, " + n.getOrDefault("reconnect.failed", 0)
                + " failed, " + n.getOrDefault("reconnect.skip", 0) + " skipped");
        flag(b, n.getOrDefault("engine.moveLost", 0) + n.getOrDefault("swap.skipped", 0) > 0,
                "MOVES: " + n.getOrDefault("engine.moveLost", 0) + " hotbar moves lost, "
                + n.getOrDefault("swap.skipped", 0) + " skipped (menu open)");
        flag(b, n.getOrDefault("chat.unmatched", 0) > 0, "CHAT: " + n.getOrDefault("chat.unmatched", 0)
                + " $ lines no rule matched (see report.txt)");
        flag(b, n.getOrDefault("passive.confirmRefused", 0) > 0, "REFUSED CONFIRMS: "
                + n.getOrDefault("passive.confirmRefused", 0));
        // Errors come from EventLog.errors(), not from the three-hour list, so the count may
        // include older entries.
        List<String> errs = EventLog.errors();
        flag(b, !errs.isEmpty(), "ERRORS: " + errs.size() + " (last: "
                + (errs.isEmpty() ? "" : errs.get(errs.size() - 1)) + ")");
        if (!failWhy.isEmpty()) {
            b.append("listing failures by reason:\n");
            failWhy.forEach((k, v) -> b.append("   ").append(v).append("x  ").append(k).append('\n'));
        }
        if (!dialogs.isEmpty()) {
            b.append("popups:\n");
            dialogs.forEach((k, v) -> b.append("   ").append(v).append("x  ").append(k).append('\n'));
        }
        if (!stops.isEmpty()) {
            b.append("passive stops:\n");
            stops.forEach((k, v) -> b.append("   ").append(v).append("x  ").append(k).append('\n'));
        }
        // The counts line is printed even when no flag fired.
        b.append("counts: sends ").append(sends).append(", listed ").append(listed)
                .append(", buy clicks ").append(clicks).append(", bought ").append(bought)
                .append(", sold ").append(n.getOrDefault("trade.sold", 0))
                .append(", commands ").append(cmds.size()).append(", unanswered ").append(unanswered).append('\n');
    }

    /**
     * The text is built by the caller whether or not it is printed; only a true condition writes
     * it with the "!!" marker.
     */
    private static void flag(StringBuilder b, boolean bad, String text) {
        if (bad) b.append("!! ").append(text).append('\n');
    }

    /** One row per listing attempt: what was put up, how often it was sent, what came of it. */
    private static void sells(StringBuilder b, List<EventLog.Event> ev) {
        // The header columns line up with the widths used in row.
        b.append("time          item                              price      inv  moved tries  outcome\n");
        EventLog.Event start = null;
        int tries = 0;
        String inv = "", moved = "";
        long lastSend = 0;
        int rows = 0;
        List<String> out = new ArrayList<>();
        for (EventLog.Event e : ev) {
            String t = e.type();
            if (t.equals("engine.send")) {
                // Consecutive sends with the same key are retries of one attempt; a send with a
                // different key closes the open attempt as "(no outcome logged)" and starts a new
                // one with tries reset.
                if (start == null || !s(start.data(), "key").equals(s(e.data(), "key"))) {
                    if (start != null) out.add(row(start, inv, moved, tries, "(no outcome logged)"));
                    start = e;
                    tries = 0;
                }
                tries++;
                // Each send overwrites inv and moved, so the row shows the values from the latest
                // try.
                inv = s(e.data(), "inv");
                moved = s(e.data(), "moved");
                lastSend = e.t();
            } else if (start != null && (t.equals("engine.listed") || t.equals("trade.listed")
                    || t.equals("engine.listedUnconfirmed") || t.equals("engine.fail")
                    || t.equals("engine.moveLost") || t.equals("engine.abort") || t.equals("sell.dialog"))) {
                String oc = switch (t) {
                    // The delay is measured from the last send, not from the first try.
                    case "engine.listed", "trade.listed" -> "LISTED after " + (e.t() - lastSend) + " ms";
                    case "engine.listedUnconfirmed" -> "listed? (item left the hand, no chat line)";
                    case "engine.fail" -> "FAILED: " + s(e.data(), "why");
                    case "engine.moveLost" -> "move lost -> re-planned";
                    case "sell.dialog" -> "popup: " + s(e.data(), "verdict");
                    default -> "aborted: " + s(e.data(), "why");
                };
                // A popup does not close the attempt, so one attempt can produce several rows, one
                // per non-ok popup, before its final outcome row.
                if (t.equals("sell.dialog")) {
                    // a popup only gets a row when it did not confirm; the attempt stays open either way
                    if (!"ok".equals(s(e.data(), "verdict"))) out.add(row(start, inv, moved, tries, oc));
                } else {
                    out.add(row(start, inv, moved, tries, oc));
                    // Clearing start makes later outcome events without a fresh send get ignored.
                    start = null;
                }
            }
        }
        // An attempt still open at the end of the window is printed as waiting.
        if (start != null) out.add(row(start, inv, moved, tries, "(still waiting)"));
        // only the last 80 attempts
        for (int i = Math.max(0, out.size() - 80); i < out.size(); i++) {
            // Only the last 80 rows are printed, so the oldest attempts drop out first.
            b.append(out.get(i)).append('\n');
            rows++;
        }
        if (rows == 0) b.append("(none)\n");
    }

    private static String row(EventLog.Event e, String inv, String moved, int tries, String outcome) {
        // The namespace prefix is stripped, then keys longer than 32 are cut to 31 characters plus
        // an ellipsis to fit the 33-wide column.
        String key = s(e.data(), "key").replace("minecraft:", "");
        if (key.length() > 32) key = key.substring(0, 31) + "…";
        // Locale.ROOT keeps the number formatting the same whatever the default locale is.
        return String.format(Locale.ROOT, "%s  %-33s %-10s %-4s %-5s %-5d  %s",
                HMS.format(new Date(e.t())), key, "$" + Money.fmt(d(e.data(), "total")),
                inv, "true".equals(moved) ? "yes" : "no", tries, outcome);
    }

    /** One row per buy attempt: price, what the click expected to profit, what came of it. */
    private static void buys(StringBuilder b, List<EventLog.Event> ev) {
        List<String> out = new ArrayList<>();
        EventLog.Event click = null;
        String dialog = "";
        for (EventLog.Event e : ev) {
            String t = e.type();
            if (t.equals("passive.click")) {
                // A new click before any outcome closes the previous one as "(no outcome)".
                if (click != null) out.add(buyRow(click, dialog, "(no outcome)"));
                click = e;
                dialog = "";
            } else if (click != null && t.equals("passive.dialog")) {
                // Only the latest popup verdict for the open click is kept.
                dialog = s(e.data(), "verdict");
            } else if (click != null && (t.equals("passive.bought") || t.equals("passive.unexpectedScreen")
                    || t.equals("passive.buyTimeout") || t.equals("trade.alreadyBought")
                    || t.equals("passive.confirmRefused") || t.equals("passive.gone"))) {
                String oc = switch (t) {
                    case "passive.bought" -> "BOUGHT for $" + Money.fmt(d(e.data(), "paid"))
                            + ("false".equals(s(e.data(), "sameAsAimed")) ? " (NOT what it aimed at)" : "");
                    case "passive.unexpectedScreen" -> "popup cancelled: " + s(e.data(), "title");
                    case "passive.buyTimeout" -> "no answer";
                    case "trade.alreadyBought" -> "someone was faster";
                    case "passive.confirmRefused" -> "confirm refused: " + s(e.data(), "why");
                    // The outer condition leaves passive.gone as the only type reaching default.
                    default -> "gone before the click";
                };
                out.add(buyRow(click, dialog, oc));
                click = null;
            }
        }
        if (click != null) out.add(buyRow(click, dialog, "(still going)"));
        // Only the last 60 buy rows are printed.
        for (int i = Math.max(0, out.size() - 60); i < out.size(); i++) b.append(out.get(i)).append('\n');
        if (out.isEmpty()) b.append("(none)\n");
    }

    private static String buyRow(EventLog.Event e, String dialog, String outcome) {
        // Shown as item name and lot, e.g. "Diamond x64", cut to 29 characters plus an ellipsis
        // past 30.
        String name = s(e.data(), "item") + " x" + s(e.data(), "lot");
        return String.format(Locale.ROOT, "%s  %-30s $%-9s exp %-8s popup %-6s %s",
                HMS.format(new Date(e.t())), name.length() > 30 ? name.substring(0, 29) + "…" : name,
                Money.fmt(d(e.data(), "price")), "+" + Money.fmt(d(e.data(), "profit")),
                dialog.isEmpty() ? "-" : dialog, outcome);
    }

    private static void pnl(StringBuilder b, long now) {
        // The array slots are sale count, revenue, summed known profit and count of sales with
        // unknown cost.
        Map<String, double[]> by = new LinkedHashMap<>(); // sold count, revenue, known profit, unknown
        List<Portfolio.Sale> worst = new ArrayList<>();
        for (Portfolio.Sale s : Portfolio.INSTANCE.salesSnapshot()) {
            // Sales older than 24 h are skipped.
            if (now - s.ts > 86_400_000L) continue;
            // Sales group by display name, falling back to the key when the name is null.
            double[] a = by.computeIfAbsent(s.name == null ? s.key : s.name, k -> new double[4]);
            a[0] += 1;
            a[1] += s.price;
            // A negative costBasis means unknown cost: the sale adds to revenue and the unknown
            // count, but not to profit or the loss list.
            if (s.costBasis >= 0) {
                a[2] += s.profit();
                if (s.profit() < 0) worst.add(s);
            } else a[3] += 1;
        }
        // the profitable head first - the bottom of the list carries the heaviest losers
        List<Map.Entry<String, double[]>> rows = new ArrayList<>(by.entrySet());
        // Sorted by known profit, highest first; an item whose sales all lack a cost sums to 0 and
        // sits between gainers and losers.
        rows.sort((x, y) -> Double.compare(y.getValue()[2], x.getValue()[2]));
        double tot = 0;
        for (Map.Entry<String, double[]> r : rows) {
            double[] a = r.getValue();
            tot += a[2];
            b.append(String.format(Locale.ROOT, "%-32s %3d sold  $%-9s P/L %s%s%n",
                    r.getKey().length() > 32 ? r.getKey().substring(0, 31) + "…" : r.getKey(),
                    (int) a[0], Money.fmt(a[1]), Portfolio.signed(a[2]).replaceAll("§.", ""),
                    a[3] > 0 ? "  (" + (int) a[3] + " with no known cost)" : ""));
        }
        // The total covers only sales with a known cost.
        b.append("total P/L (known costs): ").append(Portfolio.signed(tot).replaceAll("§.", "")).append('\n');
        // Ascending profit puts the largest loss first; the list then shows at most ten.
        worst.sort((x, y) -> Double.compare(x.profit(), y.profit()));
        if (!worst.isEmpty()) {
            b.append("losses:\n");
            for (Portfolio.Sale s : worst.stream().limit(10).toList())
                b.append("   ").append(DHM.format(new Date(s.ts))).append("  ").append(s.name == null ? s.key : s.name)
                        .append(" sold $").append(Money.fmt(s.price)).append(" cost $")
                        .append(Money.fmt(s.costBasis)).append(" -> ")
                        .append(Portfolio.signed(s.profit()).replaceAll("§.", "")).append('\n');
        }
    }

    private static void state(StringBuilder b) {
        class_310 mc = class_310.method_1551();
        class_746 p = mc.field_1724;
        class_437 sc = mc.field_1755;
        // Prints the screen's class name and title, or "none" when field_1755 is null.
        b.append("screen: ").append(sc == null ? "none" : sc.getClass().getSimpleName()
                + " \"" + (sc.method_25440() == null ? "" : sc.method_25440().getString()) + "\"")
                .append("  | capture type ").append(Capture.currentType)
                .append(", filter ").append(Capture.currentFilter).append('\n');
        // "connected" is printed as whether method_1562 returns a non-null value.
        b.append("connected: ").append(mc.method_1562() != null)
                .append("  | reconnect: ").append(Reconnect.busy() ? Reconnect.status() : "idle")
                .append("  | gate pending: ").append(Compat.actionsPending()).append('\n');
        b.append("passive: ").append(PassiveEngine.running() ? PassiveEngine.statusLine() : "off").append('\n');
        b.append("engine: ").append(SellEngine.statusLine()).append('\n');
        b.append("rich seller: ").append(RichSeller.running())
                .append("  | focus: ").append(PassiveEngine.focusMode() ? Config.INSTANCE.focusName : "off").append('\n');
        // Everything above needs no player object; the lines below dereference p, so they stop
        // here when it is null.
        if (p == null) {
            b.append("(not in a world)\n");
            return;
        }
        b.append("menu open server-side (as the client sees it): ")
                .append(p.field_7512 != p.field_7498).append('\n');
        b.append("selected hotbar slot: ").append(Compat.selectedSlot(p)).append(", in hand: ")
                .append(item(p.method_6047())).append('\n');
        Set<String> keep = AutoSell.keepList();
        // Walks slots 0 to 35 of method_31548, skips empty stacks, and marks the first nine slots
        // with "H".
        for (int i = 0; i < 36; i++) {
            class_1799 st = p.method_31548().method_5438(i);
            if (st.method_7960()) continue;
            String k = ItemInfo.key(st);
            // The bought count is shown only when above zero.
            long held = Portfolio.INSTANCE.passiveHeld(k);
            b.append(i < 9 ? "  H" : "   ").append(String.format(Locale.ROOT, "%-3d", i))
                    .append(item(st))
                    .append(held > 0 ? "  [bought: " + held + "]" : "")
                    .append(keep.contains(k) ? "  [KEEP]" : "")
                    .append('\n');
        }
    }

    private static String item(class_1799 st) {
        // A null or empty stack prints as "(empty)".
        if (st == null || st.method_7960()) return "(empty)";
        return ItemInfo.name(st) + " x" + st.method_7947() + "  " + ItemInfo.key(st);
    }

    /** Reads yesterday's and today's event files from disk and keeps the last 24 h. */
    static String timeline24h(int maxLines) {
        // The deque acts as a sliding window over the newest matching lines.
        ArrayDeque<String> out = new ArrayDeque<>();
        // A local formatter is used here instead of the shared DHM.
        SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm:ss");
        long since = System.currentTimeMillis() - 86_400_000L;
        try {
            // Yesterday is read before today so lines come out in file order; a missing file is
            // skipped, and BASIC_ISO_DATE gives names like events-yyyyMMdd.jsonl.
            for (LocalDate day : new LocalDate[]{LocalDate.now().minusDays(1), LocalDate.now()}) {
                Path f = PtFiles.logs().resolve("events-" + day.format(DateTimeFormatter.BASIC_ISO_DATE) + ".jsonl");
                if (!Files.exists(f)) continue;
                try (BufferedReader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                    String ln;
                    while ((ln = r.readLine()) != null) {
                        // cheap field scan instead of a JSON parse per line
                        int ti = ln.indexOf("\"type\":\"");
                        if (ti < 0) continue;
                        // The offset 8 is the length of the "type":" marker; lines without that
                        // marker are skipped.
                        int te = ln.indexOf('"', ti + 8);
                        String type = te > 0 ? ln.substring(ti + 8, te) : "";
                        if (NOISY.contains(type)) continue;
                        long t;
                        // The time is read from after "t": up to the first comma in the line; any
                        // line where that fails to parse is skipped.
                        try { t = Long.parseLong(ln.substring(ln.indexOf("\"t\":") + 4, ln.indexOf(','))); }
                        catch (Exception e) { continue; }
                        if (t < since) continue;
                        String data = ln.contains("\"data\":")
                                ? ln.substring(ln.indexOf("\"data\":") + 7, ln.length() - 1) : "";
                        if (data.length() > 300) data = data.substring(0, 300) + "…";
                        out.addLast(fmt.format(new Date(t)) + "  " + type + "  " + data);
                        // Once more than maxLines are held, the oldest is dropped, so with
                        // maxLines 500 the 501st line pushes out the first.
                        if (out.size() > maxLines) out.pollFirst();
                    }
                }
            }
        } catch (Throwable t) {
            // A read failure is appended after whatever lines were already collected.
            out.addLast("(reading the logs failed: " + t + ")");
        }
        // The result always ends with a newline, even when no lines were kept.
        return String.join("\n", out) + "\n";
    }
}
