/*
 * Collects the state of the mod's singletons (config, price book, portfolio, event log, engines,
 * rules) into text. healthLines builds the formatted status lines shown in game. reportText reuses
 * those lines with formatting codes stripped and appends labelled sections, most of them filled by
 * section from recent events of one type. exportBundle saves the stores, builds every text on the
 * calling thread, then writes the zip on the PtFiles.IO executor through put and copy. put and
 * copy log a failed entry and go on with the next one.
 */
package dev.renvivex;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Builds a debug bundle (.zip) in the exports folder: a summary, a text report, the 24h timeline,
 * the last hour of events, scan snapshots, and copies of the price, scalper, config, recipe,
 * journal and rule files. Also provides the health lines shown in game.
 */
public final class Report {
    private Report() {}

    /**
     * Looks up the mod container by id and returns its friendly version string. It returns "?"
     * when no container is present or when anything throws, so the header line in healthLines
     * always gets a value.
     */
    static String version(String modId) {
        try {
            return FabricLoader.getInstance().getModContainer(modId).map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?");
        } catch (Throwable t) { return "?"; }
    }

    /** Status lines describing what's actually going on: versions, rules, prices, engines, portfolio, errors. */
    public static List<String> healthLines(int maxErrors) {
        List<String> l = new ArrayList<>();
        // The whole body is guarded by one catch of Throwable. If a lookup fails, the lines
        // already added are kept and a single "health failed" line is appended, so callers always
        // get a list back.
        try {
            long now = System.currentTimeMillis();
            Config cfg = Config.INSTANCE;
            PriceBook pb = PriceBook.INSTANCE;
            Portfolio pf = Portfolio.INSTANCE;
            l.add("RenviVex " + version("renvivex") + "  |  Minecraft " + version("minecraft")
                + "  |  Fabric API " + version("fabric-api"));
            List<String> ce = Rules.compileErrors();
            // The tick or cross mark depends only on whether the compile error list is empty. For
            // example, two errors give the red mark and the text "rules: 2 compile errors".
            l.add((ce.isEmpty() ? "\u00a7a\u2714" : "\u00a7c\u2718") + "\u00a7r rules: " + ce.size() + " compile errors");
            // A lastScanAt of 0 means no scan has happened yet and maps to -1, which prints as
            // "never". Otherwise the age is whole seconds truncated, so now = 125,400 ms and last
            // scan = 120,000 ms give "5s ago".
            long scanAge = Capture.lastScanAt() == 0 ? -1 : (now - Capture.lastScanAt()) / 1000;
            l.add("\u00a7r price book: " + pb.askCount() + " asks in " + pb.books().size() + " books, "
                + pb.bidCount() + " bids, " + pb.instant.size() + " ~$ values  |  last scan "
                + (scanAge < 0 ? "never" : scanAge + "s ago") + " (" + Capture.currentType + ", filter " + Capture.currentFilter + ")");
            Map<String, Long> cc = EventLog.counters();
            l.add("\u00a7r market flow: "
                + cc.getOrDefault("market.vanished", 0L) + " authoritative page-1 reconciles with sales, "
                + cc.getOrDefault("reconcile.unsorted", 0L) + " unsorted pages"
                + (Capture.currentFilter.equals("unknown") ? "  \u00a7e(filter not detected \u2014 see filterOption rule)" : ""));
            l.add("\u00a7r engine: " + (cfg.autoSellArmed ? "\u00a7aARMED" : "\u00a77off") + "\u00a7r mode " + cfg.sellMode
                + (cfg.profitMode ? " +profit" : "") + "  |  " + SellEngine.statusLine());
            l.add("\u00a7r passive income: " + (PassiveEngine.running() ? "\u00a7aON\u00a7r " + PassiveEngine.statusLine()
                : "\u00a77off\u00a7r (F10 / /smpt scalp on)") + (cfg.passiveDryRun ? "  \u00a7e[dry run]" : ""));
            // The 24h P/L passes now minus 86,400,000 ms (24 hours) as the start of the window to
            // realizedProfit.
            l.add("\u00a7r portfolio: " + pf.slotsUsed() + "/" + cfg.maxAuctionSlots + " slots, "
                + pf.basis.size() + " cost-basis items, session net cash "
                + Portfolio.signed(Portfolio.sessionNetCash()) + "\u00a7r (spent "
                + Money.fmt(Portfolio.sessionSpent()) + ", received "
                + Money.fmt(Portfolio.sessionReceived()) + ", in stock "
                + Money.fmt(pf.stockCost()) + "), session P/L "
                + Portfolio.signed(pf.sessionProfit()) + "\u00a7r over "
                + Portfolio.sessionLength(now) + " ("
                + Portfolio.signed(pf.sessionProfitPerHour(now)) + "\u00a7r/hr), 24h P/L "
                + Money.fmt(pf.realizedProfit(now - 86400000L)) + ", sell list " + cfg.sellList.size() + " items");
            Map<String, Long> c = EventLog.counters();
            long unmatched = c.getOrDefault("chat.unmatched", 0L);
            // The total is the sum of every counter value. The unmatched-chat warning is appended
            // only when that counter is above zero.
            l.add("\u00a7r events: " + c.values().stream().mapToLong(Long::longValue).sum() + " total, deals "
                + c.getOrDefault("deal", 0L) + ", trades sold/bought "
                + c.getOrDefault("trade.sold", 0L) + "/" + c.getOrDefault("trade.bought", 0L)
                + (unmatched > 0 ? "  \u00a7e" + unmatched + " unmatched $ chat lines (tune rules/chat.json)" : ""));
            l.add("\u00a7r rule hits: " + Rules.hits());
            // actionable hints: state that most often explains "nothing is happening"
            if (cfg.profitMode && !cfg.profitModeSellsUntracked && pf.basis.isEmpty())
                l.add("\u00a7e hint: profit mode only sells items with a recorded cost basis and you have none."
                    + " Buy on /ah (chat confirms it), or /smpt cost <paid>.");
            if (cfg.sellList.isEmpty() && !cfg.profitMode)
                l.add("\u00a7e hint: nothing is armed to sell. start a mode (AH Scalp is F10).");
            List<String> errs = EventLog.errors();
            if (!errs.isEmpty()) {
                l.add("\u00a7c recent errors:");
                // The loop starts at max(0, size - maxErrors), so only the newest maxErrors
                // entries are printed, oldest first. With 10 errors and maxErrors 3, indices 7, 8
                // and 9 are printed. With maxErrors 0 nothing is printed after the heading.
                for (int i = Math.max(0, errs.size() - maxErrors); i < errs.size(); i++) l.add("\u00a77  " + errs.get(i));
            }
        } catch (Throwable t) { l.add("health failed: " + t); }
        return l;
    }

    /**
     * Builds the plain-text report.txt for the bundle. Only the safety block has its own catch, so
     * an exception in any other section propagates to the catch in exportBundle.
     */
    private static String reportText() {
        StringBuilder b = new StringBuilder();
        b.append("RENVIVEX DEBUG REPORT  ").append(LocalDateTime.now()).append("\n\n");
        // Reuses the health lines with up to 200 errors. The regex removes each section sign
        // together with the character after it, so formatting codes do not end up in the text
        // file.
        for (String s : healthLines(200)) b.append(s.replaceAll("\u00a7.", "")).append('\n');
        b.append("\n== rule compile errors ==\n");
        Rules.compileErrors().forEach(s -> b.append(s).append('\n'));
        b.append("\n== learning (how each kind of trade has actually done) ==\n");
        for (String line : Learner.summary(Config.INSTANCE, System.currentTimeMillis()))
            b.append(line).append('\n');
        b.append("\n== model markup (enchanted gear list price vs what similar items go for, learned from sell speed) ==\n");
        for (String line : ModelMarkup.report()) b.append(line).append('\n');
        b.append("\n== focus mode ==\n");
        for (String line : Focus.report()) b.append(line).append('\n');
        b.append("\n== rich seller ==\n");
        for (String line : RichSeller.report()) b.append(line.replaceAll("\u00a7.", "")).append('\n');
        b.append("\n== safety & trust ==\n");
        // This block gets its own catch so one unreadable value becomes a single "(couldn't read
        // ...)" line and the sections after it are still written.
        try {
            long now = System.currentTimeMillis();
            Config cfg = Config.INSTANCE;
            Portfolio pf = Portfolio.INSTANCE;
            b.append("status: ").append(Health.now().line().replaceAll("\u00a7.", "")).append('\n');
            b.append("loss limit: $").append(Money.fmt(cfg.dailyLossLimit)).append(" per 12h, last 12h result ")
                .append(Money.signed(Safety.windowPnl()).replaceAll("\u00a7.", ""))
                .append(now < cfg.safetyPausedUntil ? ", PAUSED for " + (cfg.safetyPausedUntil - now) / 60000 + " min" : "").append('\n');
            String today = ReportCard.today();
            b.append("today: ").append(today == null ? "nothing sold" : today.replaceAll("\u00a7.", "")).append('\n');
            // Iterates the careful and unsold maps while holding the Portfolio's monitor, so code
            // that synchronizes on the same instance cannot change them during the loop.
            synchronized (pf) {
                for (Map.Entry<String, Long> e : pf.careful.entrySet())
                    if (e.getValue() > now) b.append("careful: ").append(e.getKey()).append(" for ").append((e.getValue() - now) / 60000).append(" min\n");
                for (Map.Entry<String, List<double[]>> e : pf.unsold.entrySet()) {
                    double f = pf.unsoldFloor(e.getKey(), now);
                    // A floor of zero or below is not printed, so only items with a positive
                    // unsold floor appear.
                    if (f > 0) b.append("ours didn't sell: ").append(e.getKey()).append(" at $").append(Money.fmt(f)).append(" each\n");
                }
            }
            // Writes a style line only for modes where Styles.has is true. A null current style is
            // shown as "custom".
            for (Modes.Mode m : Modes.Mode.values())
                if (Styles.has(m)) {
                    Styles.Style st = Styles.current(m);
                    b.append("style ").append(m.title).append(": ").append(st == null ? "custom" : st.title).append('\n');
                }
            b.append("setup done: ").append(cfg.setupDone).append(", all settings shown: ").append(cfg.showAllSettings).append('\n');
        } catch (Throwable t) {
            b.append("(couldn't read: ").append(t).append(")\n");
        }
        b.append("\n== counters ==\n");
        EventLog.counters().forEach((k, v) -> b.append(k).append(" = ").append(v).append('\n'));
        // Each call writes one titled section holding at most the given number of events of that
        // exact type.
        section(b, "sell decisions (why each item was / wasn't sold)", "sell.decision", 60);
        section(b, "engine sends", "engine.send", 30);
        section(b, "engine failures", "engine.fail", 30);
        section(b, "engine unconfirmed listings (add a 'listed' chat rule)", "engine.listedUnconfirmed", 20);
        section(b, "unmatched chat lines containing $ (use these to fix rules/chat.json)", "chat.unmatched", 40);
        section(b, "deals", "deal", 30);
        section(b, "listings that vanished from page 1 (sales signal)", "market.vanished", 30);
        section(b, "trades: bought", "trade.bought", 20);
        section(b, "trades: sold", "trade.sold", 20);
        // substring(5) drops the five-character "rich." prefix from the title, so
        // "rich.flashListed" is shown as "rich seller: flashListed".
        for (String ev : new String[]{"rich.sold", "rich.listed", "rich.flash",
                "rich.flashListed", "rich.reclaimed", "rich.fail", "rich.notFound", "rich.stop"})
            section(b, "rich seller: " + ev.substring(5), ev, 20);
        section(b, "trades: delivered to orders", "trade.delivered", 20);
        section(b, "trades: already bought (someone was faster)", "trade.alreadyBought", 20);
        section(b, "trades: listed", "trade.listed", 20);
        section(b, "engine refreshes (/ah <item> before listing)", "engine.refresh", 20);
        section(b, "engine refresh failures", "engine.refreshFailed", 10);
        section(b, "engine filter clicks", "engine.filterClick", 10);
        section(b, "alerts shown (last 40)", "alert", 40);
        b.append("\n== alert watch list ==\n");
        for (Config.AlertItem a : Config.INSTANCE.alertItems)
            b.append(a.enabled ? "on  " : "off ").append(a.label).append(" (").append(a.key)
                .append(") at <= ").append(Math.round(a.threshold * 100)).append("% of regular, sales ")
                .append(a.sales ? "on" : "off").append('\n');
        section(b, "ALL server chat / action bar (last 120)", "chat.line", 120);
        section(b, "server cooldowns detected", "chat.cooldown", 20);
        section(b, "chat [CONFIRM] links clicked", "chat.autoConfirm", 20);
        section(b, "popups (server dialogs) seen", "screen.dialog", 20);
        section(b, "listing confirmation popups answered", "sell.dialog", 20);
        section(b, "buy confirmation popups answered", "passive.dialog", 20);
        section(b, "passive: refused to start", "passive.refused", 10);
        section(b, "passive: start / stop", "passive.start", 10);
        section(b, "passive: stops", "passive.stop", 10);
        section(b, "autosell: runs", "autosell.start", 10);
        section(b, "autosell: results", "autosell.done", 10);
        // substring(10) drops the ten-character "reconnect." prefix, so "reconnect.retry" is shown
        // as "reconnect: retry".
        for (String ev : new String[]{"reconnect.start", "reconnect.connect", "reconnect.joined",
                "reconnect.done", "reconnect.retry", "reconnect.failed", "reconnect.limit",
                "reconnect.cancel"})
            section(b, "reconnect: " + ev.substring(10), ev, 10);
        section(b, "passive: buy clicks", "passive.click", 40);
        section(b, "passive: confirmed buys (key = what actually arrived)", "passive.bought", 40);
        section(b, "passive: sold to the server via /sell", "passive.serverSale", 30);
        section(b, "passive: /sell problems", "passive.sellButtonMissing", 10);
        section(b, "passive: /sell window never opened", "passive.sellGuiMissing", 10);
        section(b, "passive: dry-run would-buys", "passive.wouldBuy", 40);
        section(b, "passive: deals skipped (and why)", "passive.skipDeal", 30);
        section(b, "passive: listings gone before the click", "passive.gone", 20);
        section(b, "passive: research lookups", "passive.research", 30);
        section(b, "passive: timeouts", "passive.timeout", 30);
        section(b, "passive: buy timeouts (no chat line)", "passive.buyTimeout", 20);
        section(b, "passive: filter problems", "passive.filterUnknown", 10);
        section(b, "passive: list phases", "passive.list", 20);
        section(b, "passive: sweep found bought stacks it couldn't list (and why)", "passive.sweepStuck", 20);
        section(b, "orders checks (buy orders read for /sell pricing)", "passive.orders", 20);
        section(b, "orders check problems", "passive.ordersFailed", 10);
        section(b, "reprice: stale listings found", "passive.stale", 30);
        section(b, "reprice: listings taken back to relist cheaper", "passive.reclaimed", 30);
        section(b, "reprice: problems", "passive.repriceFailed", 20);
        b.append("\n== scalper board (last build; not rebuilt for the export) ==\n");
        // Board.latest() returns null until a board has been built. Otherwise the cached result is
        // used, and at most the first 30 plays are written in the order opps() returns them.
        Board.Result br = Board.latest();
        if (br == null) b.append("(not built yet \u2014 open it with F7)\n");
        else {
            b.append("built ").append(Board.ago(System.currentTimeMillis() - br.at())).append(" in ")
                .append(br.tookMs()).append("ms, ").append(br.opps().size()).append(" plays\n");
            // Confidence is a fraction written as a rounded percent, so 0.634 prints as "63%".
            for (Board.Opp o : br.opps().stream().limit(30).toList())
                b.append(o.kind().label).append("  ").append(o.name()).append("  +")
                    .append(Money.fmt(o.profit())).append("  conf ")
                    .append(Math.round(o.confidence() * 100)).append("%  ").append(o.how()).append('\n');
        }
        section(b, "screen scans", "screen.scan", 30);
        // The engine states and the whole Config are serialized with the shared PtFiles.GSON
        // instance.
        b.append("\n== engine state ==\n").append(PtFiles.GSON.toJson(SellEngine.stateJson())).append('\n');
        b.append("\n== order flip state ==\n").append(PtFiles.GSON.toJson(OrderFlip.stateJson())).append('\n');
        b.append("\n== auto flip state ==\n").append(PtFiles.GSON.toJson(AutoFlip.stateJson())).append('\n');
        b.append("\n== passive state ==\n").append(PtFiles.GSON.toJson(PassiveEngine.stateJson())).append('\n');
        b.append("\n== config ==\n").append(PtFiles.GSON.toJson(Config.INSTANCE)).append('\n');
        return b.toString();
    }

    /**
     * Always writes the heading, then either "(none)" or up to max events. The events are written
     * as JSON lines in the reverse of the order lastOfType returns them.
     */
    private static void section(StringBuilder b, String title, String type, int max) {
        b.append("\n== ").append(title).append(" ==\n");
        List<EventLog.Event> ev = EventLog.lastOfType(type, max);
        if (ev.isEmpty()) b.append("(none)\n");
        for (int i = ev.size() - 1; i >= 0; i--) b.append(EventLog.toJsonLine(ev.get(i))).append('\n');
    }

    /** Export a zip bundle in the background. Returns a status message. */
    public static String exportBundle() {
        // The licence gate runs before anything is saved or written. When it fails, only the
        // message is returned and no file is created.
        if (!Licensing.allow(dev.renvivex.license.Module.DEBUG_EXPORT, "Debug export"))
            return "Debug export needs an active SMPT+ key (/smpt activate <key>)";
        try {
            // The stores are saved and the event log flushed first, so the file copies made later
            // in the zip match the in-memory state at the time of export.
            PriceBook.INSTANCE.save();
            Portfolio.INSTANCE.save();
            Config.save();
            EventLog.flush();
            // The name uses local time to the second, so two exports started within the same
            // second resolve to the same path.
            String name = "smpt-debug-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".zip";
            Path zip = PtFiles.exports().resolve(name);
            // report, summary, events and snapshots are all built here on the calling thread and
            // captured as finals before the IO task runs. Only the timeline and the file copies
            // are read later, on the IO thread.
            String report = reportText();
            String summary;
            // A failing summary is replaced by its error text, so summary.txt is still written.
            try { summary = Digest.summary(); } catch (Throwable t) { summary = "summary failed: " + t; }
            final String sum = summary;
            StringBuilder ev = new StringBuilder();
            // Takes every event from the last 3,600,000 ms (one hour), one JSON line each.
            for (EventLog.Event e : EventLog.since(System.currentTimeMillis() - 3600_000L)) ev.append(EventLog.toJsonLine(e)).append('\n');
            final String events = ev.toString();
            final String snaps = PtFiles.GSON.toJson(Capture.snapshots());
            // Zipping runs on the IO thread so the game thread isn't blocked.
            PtFiles.IO.submit(() -> {
                // try-with-resources closes the stream even when a step throws. The catch below
                // then logs the failure and reports it in chat.
                try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
                put(z, "summary.txt", sum);
                put(z, "report.txt", report);
                put(z, "timeline_24h.txt", Digest.timeline24h(40000));
                put(z, "events_last_60m.jsonl", events);
                put(z, "snapshots_full.json", snaps);
                copy(z, PtFiles.prices(), "prices.json");
                copy(z, PtFiles.scalper(), "scalper.json");
                copy(z, PtFiles.config(), "config.json");
                copy(z, PtFiles.recipes(), "recipes.json");
                // journal.json is optional and is included only when it exists in the root folder.
                if (Files.exists(PtFiles.root.resolve("journal.json"))) copy(z, PtFiles.root.resolve("journal.json"), "journal.json");
                // Each file in the rules folder is stored under the "rules/" prefix. If listing
                // the folder throws, control jumps to the catch, so finish and the success message
                // are skipped.
                try (Stream<Path> s = Files.list(PtFiles.rules())) {
                    for (Path p : s.toList()) copy(z, p, "rules/" + p.getFileName());
                }
                z.finish(); // the archive is complete before it is reported or opened
                EventLog.log("export", "file", name);
                // The success message and the optional file opening are handed to the executor
                // returned by class_310.method_1551() rather than run on the IO thread. The file
                // is opened only when exportOpen is set.
                class_310.method_1551().execute(() -> {
                    Compat.say("Exported " + name + " \u2192 renvivex/exports/");
                    if (Config.INSTANCE.exportOpen) Compat.showFile(zip);
                });
                } catch (Throwable t) {
                    EventLog.error("export", t.toString());
                    class_310.method_1551().execute(() ->
                        Compat.say("\u00a7cExport failed: " + t.getMessage()));
                }
            });
            // Returns as soon as the task is queued. This text does not mean the zip was written;
            // the chat message reports the outcome.
            return "Exporting " + name + " in the background\u2026";
        } catch (Throwable t) {
            EventLog.error("export", t.toString());
            return "Export failed: " + t.getMessage();
        }
    }

    /**
     * Writes one in-memory text as a UTF-8 entry. A failure is logged under "export.put" with the
     * entry name, and the remaining entries are still attempted.
     */
    private static void put(ZipOutputStream z, String name, String content) {
        try {
            z.putNextEntry(new ZipEntry(name));
            z.write(content.getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        } catch (Exception e) { EventLog.error("export.put", name + ": " + e); }
    }

    /**
     * A missing source file is skipped silently and produces no entry. Otherwise the file is
     * streamed into a new entry, and any error is logged under "export.copy" without stopping the
     * export.
     */
    private static void copy(ZipOutputStream z, Path p, String name) {
        try {
            if (!Files.exists(p)) return;
            z.putNextEntry(new ZipEntry(name));
            Files.copy(p, z);
            z.closeEntry();
        } catch (Exception e) { EventLog.error("export.copy", name + ": " + e); }
    }
}
