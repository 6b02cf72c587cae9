/*
 * Shows money-making opportunities from Board's latest result as a scrollable table, filtered by
 * tab and search text and ordered by the chosen sort. Opening the screen builds the widgets and
 * asks Board to rebuild when there is no result or it is more than a minute old. Each frame calls
 * updateView, which rebuilds the visible list only when the result time, tab, sort or query
 * changes, then draws the rows and a step tooltip for the row under the mouse. Tab, sort and query
 * are static, while scroll belongs to the instance and is kept within the last full page by
 * rows().
 */
package dev.renvivex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The market board: every income channel we know about, ranked, on one screen.
 * Tabs filter the list, hovering a row shows its steps.
 */
public final class ScalperScreen extends class_437 {

    /**
     * Each tab maps to one or more Board.Kind values through match; ALL leaves out GATHER and
     * YOURS, and CRAFT also takes SMELT.
     */
    private enum Tab {
        ALL("All"), FLIP("Flip"), RESALE("Resale"), CRAFT("Craft"),
        ORDER("Orders"), SPLIT("Split"), GATHER("Gather"), YOURS("Yours");

        final String label;
        Tab(String l) { label = l; }
    }

    /**
     * The Sort button cycles through these in declaration order; EXPECTED applies no sort and
     * keeps the order Board produced.
     */
    private enum Sort {
        EXPECTED("expected"), PROFIT("profit"), MARGIN("margin"),
        PER_HOUR("per hour"), CAPITAL("cheapest");

        final String label;
        Sort(String l) { label = l; }
    }

    // UI state outlives the screen so it keeps its place across opens.
    private static Tab tab = Tab.ALL;
    private static Sort sort = Sort.EXPECTED;
    private static String query = "";
    // Min-profit presets the "Min" button cycles through.
    private static final double[] MINS = {0, 10_000, 25_000, 100_000, 250_000, 1_000_000};

    /**
     * Recreated on every init; its responder writes into the static query, so the text survives
     * the rebuild.
     */
    private class_342 search;
    private int scroll;

    /**
     * view holds what is drawn; shownFrom is the result it was built from, so the status line
     * describes the rows on screen; shownKey is the cache key for updateView.
     */
    private List<Board.Opp> view = new ArrayList<>();
    private Board.Result shownFrom;
    private String shownKey = "";

    public ScalperScreen() {
        super(class_2561.method_43470("Market board"));
    }

    @Override
    protected void method_25426() {
        Board.Result r = Board.latest();
        // Skipped while Board reports busy; otherwise it rebuilds when there is no result or the
        // latest result is over 60 000 ms old.
        if (!Board.busy() && (r == null || System.currentTimeMillis() - r.at() > 60_000)) {
            Board.refresh();                     // stale or missing data: rebuild on open
        }

        // Tab width fills the screen less 20px of margin and 3px gaps, capped at 64; at width 480
        // that is (480-20-21)/8 = 54, and x0 = (480-453)/2 = 13 centres the row.
        int tabW = Math.min(64, (field_22789 - 20 - 3 * (Tab.values().length - 1)) / Tab.values().length);
        int x0 = (field_22789 - (tabW * Tab.values().length + 3 * (Tab.values().length - 1))) / 2;
        for (int i = 0; i < Tab.values().length; i++) {
            Tab t = Tab.values()[i];
            // The active tab gets the yellow underline codes; a click resets scroll and rebuilds
            // the widgets so the highlight moves.
            method_37063(class_4185.method_46430(
                            class_2561.method_43470((t == tab ? "§e§n" : "") + t.label),
                            b -> { tab = t; scroll = 0; method_41843(); })
                    .method_46434(x0 + i * (tabW + 3), 18, tabW, 16).method_46431());
        }

        int ctlY = 38;
        search = new class_342(field_22793, 10, ctlY, Math.max(80, field_22789 / 3), 16,
                class_2561.method_43470("search"));
        search.method_1880(48);
        search.method_1852(query);
        search.method_47404(class_2561.method_43470("§8search item…"));
        // Only updates state; the changed query alters the cache key, so the next frame rebuilds
        // the view.
        search.method_1863(s -> { query = s; scroll = 0; });
        method_37063(search);

        // Places the Sort button 4px past the right edge of the search field (10 + its width).
        int bx = 14 + Math.max(80, field_22789 / 3);
        method_37063(class_4185.method_46430(class_2561.method_43470("Sort: " + sort.label), b -> {
            sort = Sort.values()[(sort.ordinal() + 1) % Sort.values().length];
            scroll = 0; method_41843();
        }).method_46434(bx, ctlY, 110, 16).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Min: $" + Money.fmt(Config.INSTANCE.boardMinProfit)), b -> {
            // step through the presets; off-preset values snap to the next one up
            double cur = Config.INSTANCE.boardMinProfit;
            int i = 0;
            while (i < MINS.length && MINS[i] <= cur + 1) i++;
            Config.INSTANCE.boardMinProfit = MINS[i % MINS.length];
            Config.save();
            // The view key omits the min profit, so the new threshold reaches the rows through
            // Board's rebuild and its new result time.
            Board.refresh();
            method_41843();
        }).method_46434(bx + 114, ctlY, 80, 16).method_46431());

        int by = field_22790 - 24;
        method_37063(class_4185.method_46430(class_2561.method_43470("Refresh"), b -> Board.refresh())
                .method_46434(10, by, 70, 20).method_46431());
        // Moves up one page; the down button below moves one page and stops at the start of the
        // last full page.
        method_37063(class_4185.method_46430(class_2561.method_43470("▲"), b -> scroll = Math.max(0, scroll - rows()))
                .method_46434(84, by, 22, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("▼"),
                        b -> scroll = Math.min(Math.max(0, view.size() - rows()), scroll + rows()))
                .method_46434(108, by, 22, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("RenviVex menu"), b -> {
            if (field_22787 != null) field_22787.method_1507(new HomeScreen(this));
        }).method_46434(134, by, 100, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Close"), b -> method_25419())
                .method_46434(field_22789 - 80, by, 70, 20).method_46431());
        shownKey = "";                            // force a rebuild against current data
    }

    private static final int TOP = 58, ROW = 12;

    private int rows() {
        // Rows that fit below the table top, its 14px header and 30px for the bottom bar; height
        // 300 gives (300-58-14-30)/12 = 16, never fewer than 4.
        return Math.max(4, (field_22790 - TOP - 14 - 30) / ROW);
    }

    /** Rebuild the filtered/sorted view when inputs change. */
    private void updateView() {
        Board.Result r = Board.latest();
        // A missing result counts as time 0, so the first real result always changes the key.
        String key = (r == null ? 0 : r.at()) + "|" + tab + "|" + sort + "|" + query;
        if (key.equals(shownKey)) return;
        shownKey = key;
        shownFrom = r;

        List<Board.Opp> v = new ArrayList<>();
        if (r != null) {
            // Lower-casing with Locale.ROOT keeps the case-insensitive match the same whatever the
            // default locale; a row passes if the name or the how text contains the query.
            String q = query.trim().toLowerCase(Locale.ROOT);
            for (Board.Opp o : r.opps()) {
                if (!match(o)) continue;
                if (!q.isEmpty() && !o.name().toLowerCase(Locale.ROOT).contains(q)
                        && !o.how().toLowerCase(Locale.ROOT).contains(q)) continue;
                v.add(o);
            }
        }
        switch (sort) {
            // List.sort is stable, so rows with equal values keep Board's order; CAPITAL sorts
            // ascending so the cheapest comes first, the others descending.
            case PROFIT -> v.sort((a, b) -> Double.compare(b.profit(), a.profit()));
            case MARGIN -> v.sort((a, b) -> Double.compare(b.margin(), a.margin()));
            case PER_HOUR -> v.sort((a, b) -> Double.compare(b.perHour(), a.perHour()));
            case CAPITAL -> v.sort((a, b) -> Double.compare(a.capital(), b.capital()));
            default -> { } // keep the board's own order
        }
        view = v;
        // Pulls scroll back when the new view is shorter than before, so the page never starts
        // past the last full page.
        scroll = Math.min(scroll, Math.max(0, view.size() - rows()));
    }

    private static boolean match(Board.Opp o) {
        // A switch expression over the enum must cover every Tab, so a new tab fails to compile
        // until it gets a case here.
        return switch (tab) {
            case ALL -> o.kind() != Board.Kind.GATHER && o.kind() != Board.Kind.YOURS;
            case FLIP -> o.kind() == Board.Kind.FLIP;
            case RESALE -> o.kind() == Board.Kind.RESALE;
            case CRAFT -> o.kind() == Board.Kind.CRAFT || o.kind() == Board.Kind.SMELT;
            case ORDER -> o.kind() == Board.Kind.ORDER;
            case SPLIT -> o.kind() == Board.Kind.SPLIT;
            case GATHER -> o.kind() == Board.Kind.GATHER;
            case YOURS -> o.kind() == Board.Kind.YOURS;
        };
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);
        updateView();

        long now = System.currentTimeMillis();
        // Uses shownFrom rather than Board.latest so the status line matches the rows drawn this
        // frame.
        Board.Result r = shownFrom;
        String status = Board.busy() ? "§ebuilding…"
                : r == null ? "§7no data yet"
                : "§7built " + Board.ago(now - r.at()) + " in " + r.tookMs() + "ms from " + r.items()
                + " items" + (r.note().isEmpty() ? "" : " §c" + r.note());
        ctx.method_25300(field_22793,
                "§6Market board§r — every way to make money we can see, best first  " + status,
                field_22789 / 2, 5, 0xFFFFFFFF);

        // Column positions are fixed pixels; only the HOW column adapts to the screen width.
        final int X_KIND = 10, X_ITEM = 50, X_PROFIT = 176, X_MARGIN = 226, X_CAP = 262, X_CONF = 310,
                X_HOW = 344;
        int y = TOP;
        ctx.method_25303(field_22793, "§7TYPE", X_KIND, y, 0xFFFFFFFF);
        ctx.method_25303(field_22793, "§7ITEM", X_ITEM, y, 0xFFFFFFFF);
        ctx.method_25303(field_22793, tab == Tab.YOURS ? "§7WORTH" : "§7PROFIT", X_PROFIT, y, 0xFFFFFFFF);
        ctx.method_25303(field_22793, "§7MARGIN", X_MARGIN, y, 0xFFFFFFFF);
        ctx.method_25303(field_22793, "§7NEEDS", X_CAP, y, 0xFFFFFFFF);
        ctx.method_25303(field_22793, "§7CONF", X_CONF, y, 0xFFFFFFFF);
        ctx.method_25303(field_22793, "§7HOW (hover for steps)", X_HOW, y, 0xFFFFFFFF);
        y += 14;

        if (view.isEmpty()) {
            String msg = Board.busy() ? "§7Working it out…"
                    : r == null ? "§7No market data yet: leave AH Scalp running a while (or browse /ah and /orders), then Refresh."
                    : "§7Nothing here" + (query.isBlank() ? "" : " matching \"" + query + "\"")
                    + " at min profit $" + Money.fmt(Config.INSTANCE.boardMinProfit) + ".";
            ctx.method_25303(field_22793, msg, 10, y, 0xFFFFFFFF);
        }

        Board.Opp hovered = null;
        int nameLen = 21;
        // Assumes about 6px per character; at width 480 the HOW text gets (480-344-10)/6 = 21
        // characters.
        int howRoom = Math.max(10, (field_22789 - X_HOW - 10) / 6);   // whatever width remains
        int end = Math.min(view.size(), scroll + rows());
        for (int i = scroll; i < end; i++) {
            Board.Opp o = view.get(i);
            // The hover band runs the full row width between the 8px margins; the last row matched
            // wins the tooltip.
            if (mouseY >= y - 1 && mouseY < y + ROW - 1 && mouseX >= 8 && mouseX < field_22789 - 8) {
                ctx.method_25294(8, y - 2, field_22789 - 8, y + ROW - 2, 0x40FFFFFF);
                hovered = o;
            }
            ctx.method_25303(field_22793, o.kind().color + o.kind().label, X_KIND, y, 0xFFFFFFFF);
            ctx.method_25303(field_22793, trim(o.name(), nameLen), X_ITEM, y, 0xFFFFFFFF);
            ctx.method_25303(field_22793, (o.profit() >= 0 ? "§a+" : "§c") + Money.fmt(o.profit()),
                    X_PROFIT, y, 0xFFFFFFFF);
            // Margin is a fraction shown as a rounded percent (0.234 becomes 23%); GATHER rows
            // show a dash instead.
            ctx.method_25303(field_22793, o.kind() == Board.Kind.GATHER ? "§8—"
                            : "§7" + Math.round(o.margin() * 100) + "%", X_MARGIN, y, 0xFFFFFFFF);
            ctx.method_25303(field_22793, o.capital() <= 0 ? "§8$0" : "§7$" + Money.fmt(o.capital()),
                    X_CAP, y, 0xFFFFFFFF);
            // Confidence 0..1 as a percent: 75 and up green, 50 to 74 yellow, below red.
            int conf = (int) Math.round(o.confidence() * 100);
            ctx.method_25303(field_22793, (conf >= 75 ? "§a" : conf >= 50 ? "§e" : "§c") + conf + "%",
                    X_CONF, y, 0xFFFFFFFF);
            ctx.method_25303(field_22793, "§7" + trim(o.how(), howRoom), X_HOW, y, 0xFFFFFFFF);
            y += ROW;
        }
        if (view.size() > rows()) {
            ctx.method_25303(field_22793,
                    "§8" + (scroll + 1) + "–" + Math.min(view.size(), scroll + rows()) + " of " + view.size()
                            + "  (mouse wheel to scroll)", 10, y + 2, 0xFFFFFFFF);
        }

        // Drawn after every row so the tooltip sits on top of them.
        if (hovered != null) drawSteps(ctx, hovered, mouseX, mouseY);
    }

    private void drawSteps(class_332 ctx, Board.Opp o, int mouseX, int mouseY) {
        List<String> lines = new ArrayList<>();
        lines.add(o.kind().color + o.kind().label + "§r  " + o.name());
        lines.addAll(o.steps());
        lines.add(String.format(Locale.ROOT,
                "§7cost $%s → $%s  =  %s%s§7  (confidence %d%%, expected %s)",
                Money.fmt(o.cost()), Money.fmt(o.revenue()),
                o.profit() >= 0 ? "§a+" : "§c", Money.fmt(o.profit()),
                Math.round(o.confidence() * 100), Money.fmt(o.expected())));
        if (o.perHour() > 0) lines.add("§7~$" + Money.fmt(o.perHour()) + " per hour at the market's pace");

        int w = 0;
        // Formatting codes are stripped before measuring so the § pairs don't widen the box.
        for (String l : lines) w = Math.max(w, field_22793.method_1727(l.replaceAll("§.", "")));
        w += 8;
        int h = lines.size() * 10 + 6;
        // Opens 12px right of and below the cursor, pulled back to fit on screen; only x has a
        // floor of 4, so a tooltip taller than the screen can start above the top edge.
        int x = Math.min(mouseX + 12, field_22789 - w - 4);
        int yy = Math.min(mouseY + 12, field_22790 - h - 4);
        if (x < 4) x = 4;
        ctx.method_25294(x, yy, x + w, yy + h, 0xF0100010);
        ctx.method_25294(x, yy, x + w, yy + 1, 0xFF5000A0);
        ctx.method_25294(x, yy + h - 1, x + w, yy + h, 0xFF5000A0);
        for (int i = 0; i < lines.size(); i++)
            ctx.method_25303(field_22793, lines.get(i), x + 4, yy + 4 + i * 10, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double hAmount, double vAmount) {
        // Each wheel event moves three rows whatever its size, positive vAmount scrolling up,
        // clamped to 0 and the last full page; returning true consumes the event.
        scroll = (int) Math.max(0, Math.min(Math.max(0, view.size() - rows()), scroll - Math.signum(vAmount) * 3));
        return true;
    }

    private static String trim(String s, int n) {
        if (s == null) return "";
        // Cuts to n-1 characters plus an ellipsis so the result is n characters long; a
        // 30-character name at n = 21 keeps 20, and at least one character is always kept.
        return s.length() <= n ? s : s.substring(0, Math.max(1, n - 1)) + "…";
    }

    @Override
    public boolean method_25421() {
        return false;
    }

}
