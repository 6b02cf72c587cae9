package dev.renvivex;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleConsumer;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Alerts: the global alert switches plus a watchlist of items you care about, each with a
 * price threshold given as a percentage of that item's regular price ("tell me when X is at
 * or under 50% of normal"). Adding an item is either "type its name" or "hold it in your hand".
 */
public final class AlertsScreen extends class_437 {

    private static final int ROW_H = 22;
    /** Y of the first watched-item row. */
    private static final int LIST_TOP = 134;
    /** Width reserved for an item's name in a watchlist row. */
    private static final int NAME_W = 110;
    private final class_437 parent;
    private class_342 search;
    /** What the name box holds — it is rebuilt (and re-seeded) with every page redraw. */
    private String query = "";
    /** Last action's feedback, shown near the bottom. */
    private String flash = "";
    /** Which page of the watched list is showing. */
    private int page = 0;

    public AlertsScreen(class_437 parent) {
        super(class_2561.method_43470("RenviVex — Alerts"));
        this.parent = parent;
    }

    private Config cfg() {
        return Config.INSTANCE;
    }

    private static String onOff(boolean b) {
        return b ? "§aON" : "§cOFF";
    }

    /** How many watched items fit on one page of the card. */
    private int rowsPerPage() {
        // Space left for rows after the header, the pager row (24), the recent-alerts band (55),
        // the Done row (26) and a 10px margin. Height 400 gives (400-134-26-55-10-24)/22 = 6 rows.
        // Never below 1, so page maths never divides by zero.
        return Math.max(1, (this.field_22790 - LIST_TOP - 26 - 55 - 10 - 24) / ROW_H);
    }

    @Override
    protected void method_25426() {
        Config c = cfg();

        // ---- Global switches: three columns of toggles ----
        int x = 10;
        int g = 4;
        // Three equal columns inside at most 520px, each at least 90. Width 520 gives (520-20-8)/3
        // = 164.
        int col = Math.max(90, (Math.min(this.field_22789, 520) - 20 - 2 * g) / 3);
        toggle(x, 22, col, "Alerts: " + onOff(c.alertsEnabled), () -> c.alertsEnabled = !c.alertsEnabled);
        toggle(x + col + g, 22, col, "Listings: " + onOff(c.alertListings), () -> c.alertListings = !c.alertListings);
        toggle(x + 2 * (col + g), 22, col, "Sales: " + onOff(c.alertSales), () -> c.alertSales = !c.alertSales);
        toggle(x, 46, col, "Sound: " + onOff(c.alertSound), () -> c.alertSound = !c.alertSound);
        toggle(x + col + g, 46, col, "During AH Scalp: " + onOff(c.alertDuringPassive),
                () -> c.alertDuringPassive = !c.alertDuringPassive);
        toggle(x + 2 * (col + g), 46, col,
                "Money: " + ("SHORT".equalsIgnoreCase(c.alertMoneyStyle) ? "$19.9K" : "$19,900"),
                () -> c.alertMoneyStyle = "SHORT".equalsIgnoreCase(c.alertMoneyStyle) ? "FULL" : "SHORT");
        toggle(x, 70, col, "Any item: " + onOff(c.alertAnyItem), () -> c.alertAnyItem = !c.alertAnyItem);
        // Spans the two right columns plus the gap between them, so its right edge lines up with
        // the grid.
        this.method_37063(new PctSlider(x + col + g, 70, 2 * col + g, 20,
                "Any item at ≤ ",
                c.alertAnyThreshold, v -> c.alertAnyThreshold = v));

        // ---- Add row: name box, Add, Add item in hand ----
        int boxW = Math.max(100, 3 * col + 2 * g - 60 - 110 - 2 * g);
        search = new class_342(this.field_22793, x, 96, boxW, 20, class_2561.method_43470("item name"));
        search.method_1880(64);
        search.method_1852(query); // re-seed across page redraws
        // Keeps query current so the text survives the rebuild that every button triggers.
        search.method_1863(t -> query = t);
        this.method_37063(search);
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Add"), b -> addByName())
                .method_46434(x + boxW + g, 96, 60, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Add item in hand"), b -> addHeld())
                .method_46434(x + boxW + g + 60 + g, 96, 110, 20).method_46431());

        // ---- Watchlist (paged): on/off, threshold slider, sales toggle, remove ----
        List<Config.AlertItem> items = c.alertItems;
        int per = rowsPerPage();
        // Ceiling division, with at least one page even when the list is empty. 7 items at 6 per
        // page gives 2 pages.
        int pages = Math.max(1, (items.size() + per - 1) / per);
        // Pulls the page back after removals shrink the list below the current page.
        page = Math.min(page, pages - 1);
        int right = x + 3 * col + 2 * g;                 // right edge of the toggle grid
        int removeX = right - 20;
        int salesX = removeX - g - 64;
        // The slider fills the space between the name column and the Sales button. With col 164 it
        // is 274 wide and starts at x 144, just after the name.
        int sliderW = Math.max(110, salesX - g - (x + 24 + NAME_W));
        int sliderX = salesX - g - sliderW;
        for (int i = page * per; i < Math.min(items.size(), (page + 1) * per); i++) {
            Config.AlertItem it = items.get(i);
            int ry = LIST_TOP + (i - page * per) * ROW_H;

            this.method_37063(class_4185.method_46430(
                    class_2561.method_43470(it.enabled ? "§a✔" : "§c✖"),
                    b -> { it.enabled = !it.enabled; save(); this.method_41843(); })
                    .method_46434(x, ry, 20, 20).method_46431());

            // 5–100% of regular, in whole-percent steps. The label reports the % and how
            // much below price that is.
            this.method_37063(new PctSlider(sliderX, ry, sliderW, 20, "≤ ", it.threshold,
                    v -> it.threshold = v));

            // Per-item: also alert on sales.
            this.method_37063(class_4185.method_46430(
                    class_2561.method_43470("Sales " + onOff(it.sales)),
                    b -> { it.sales = !it.sales; save(); this.method_41843(); })
                    .method_46434(salesX, ry, 64, 20).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43470("§c✖"), b -> {
                        // Removes the captured entry rather than an index, so the row clicked is
                        // the one removed.
                        items.remove(it);
                        save();
                        this.method_41843();
                    }).method_46434(removeX, ry, 20, 20).method_46431());
        }
        if (pages > 1) {
            // The pager sits one row below a full page.
            int py = LIST_TOP + per * ROW_H;
            this.method_37063(class_4185.method_46430(class_2561.method_43470("◀"),
                    b -> { page = Math.max(0, page - 1); this.method_41843(); })
                    .method_46434(x, py, 20, 20).method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("▶"),
                    b -> { page = Math.min(pages - 1, page + 1); this.method_41843(); })
                    .method_46434(x + 24, py, 20, 20).method_46431());
        }

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Done"), b -> method_25419())
                .method_46434(this.field_22789 - 80, this.field_22790 - 26, 70, 20).method_46431());
    }

    private void toggle(int x, int y, int w, String label, Runnable flip) {
        this.method_37063(class_4185.method_46430(class_2561.method_43470(label),
                b -> { flip.run(); save(); this.method_41843(); })
                .method_46434(x, y, w, 20).method_46431());
    }

    private void addHeld() {
        // No player means there is no hand to read.
        if (this.field_22787 == null || this.field_22787.field_1724 == null) return;
        class_1799 held = this.field_22787.field_1724.method_6047();
        if (held.method_7960()) {
            flash = "§eHold the item you want alerts for.";
            return;
        }
        add(ItemInfo.key(held), ItemInfo.name(held));
    }

    private void addByName() {
        // The query and every name are normalized the same way before comparing.
        String q = ItemInfoBook.normalize(query);
        if (q.isEmpty()) {
            flash = "§eType an item name first (e.g. Totem of Undying), or hold it and use Add item in hand.";
            return;
        }
        String bestKey = null, bestName = null;
        int bestScore = Integer.MAX_VALUE;
        // Lower score wins. An exact name scores its id length, a prefix 1000+name length, and a
        // substring 2000+name length. So exact beats prefix and prefix beats substring, shorter
        // names win within a tier, and ties keep the first entry seen.
        for (Map.Entry<String, String> e : PriceBook.INSTANCE.names.entrySet()) {
            String n = ItemInfoBook.normalize(e.getValue());
            int score;
            if (n.equals(q)) score = e.getKey().length();              // exact name, prefer shortest id
            else if (n.startsWith(q)) score = 1_000 + n.length();
            else if (n.contains(q)) score = 2_000 + n.length();
            else continue;
            if (score < bestScore) { bestScore = score; bestKey = e.getKey(); bestName = e.getValue(); }
        }
        // Only when no known name matched. The raw trimmed text becomes both key and label.
        if (bestKey == null && query.trim().startsWith("minecraft:")) {
            bestKey = query.trim();                                     // a full id we never saw priced
            bestName = query.trim();
        }
        if (bestKey == null) {
            flash = "§eNo item called \"" + query + "\" seen on the AH yet. Browse /ah once, or hold it and use Add item in hand.";
            return;
        }
        // Cleared only on success, so a failed lookup leaves the text to edit.
        query = "";
        add(bestKey, bestName);
    }

    private void add(String key, String name) {
        // Duplicates are refused by key, and nothing is saved.
        if (cfg().findAlert(key) != null) {
            flash = "§e" + name + " is already on the list.";
            this.method_41843();
            return;
        }
        Config.AlertItem it = new Config.AlertItem();
        it.key = key;
        it.label = name;
        cfg().alertItems.add(it);
        flash = "§aAdded " + name + " §7(" + key + ")";
        save();
        // Index of the new last item over rows per page. The 7th item at 6 per page lands on page
        // 1.
        page = (cfg().alertItems.size() - 1) / rowsPerPage(); // jump to the page it landed on
        this.method_41843();
    }

    private static void save() {
        Config.save();
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float partialTick) {
        super.method_25394(ctx, mouseX, mouseY, partialTick);
        Config c = cfg();

        ctx.method_25300(this.field_22793, "§6Alerts§r — watched items, thresholds and what you get told about", this.field_22789 / 2, 8, -1);

        // Watchlist heading.
        int x = 10;
        ctx.method_25303(this.field_22793, "§7Watched items (" + c.alertItems.size() + ") · slider: alert at or below this % of regular price", x, LIST_TOP - 10, -1);
        if (c.alertItems.isEmpty())
            ctx.method_25303(this.field_22793, "§8None yet. Type a name above and press Add, or hold an item and press Add item in hand.", x, LIST_TOP + 6, -1);
        int per = rowsPerPage();
        for (int i = page * per; i < Math.min(c.alertItems.size(), (page + 1) * per); i++) {
            Config.AlertItem it = c.alertItems.get(i);
            int ry = LIST_TOP + (i - page * per) * ROW_H;
            // Items without a label show their key.
            String name = it.label == null ? it.key : it.label;
            double reg = regularUnit(it.key);
            // Names over 17 characters are cut to 16 plus an ellipsis.
            ctx.method_25303(this.field_22793, (it.enabled ? "§f" : "§8") + trim(name, 17), x + 24, ry + 1, -1);
            ctx.method_25303(this.field_22793, "§7" + (reg > 0 ? "reg " + Alerts.money(reg, c) + "/ea" : "reg: not seen yet"), x + 24, ry + 11, -1);
        }
        // Placeholder only while the box is empty and unfocused.
        if (search != null && query.isEmpty() && !search.method_25370())
            ctx.method_25303(this.field_22793, "§8type an item name…", search.method_46426() + 4, search.method_46427() + 6, -1);

        // Recent-alerts log, above the Done button.
        int y = this.field_22790 - 26 - 55 - 4;
        ctx.method_25303(this.field_22793, "§7Last alerts:", x, y, -1);
        y += 11;
        List<Alerts.Alert> recent = Alerts.recent(4);
        if (recent.isEmpty()) ctx.method_25303(this.field_22793, "§8(none yet)", x + 6, y, -1);
        for (Alerts.Alert a : recent) {
            // Seconds under a minute, then whole minutes (125s shows as "2m").
            long ago = (System.currentTimeMillis() - a.t()) / 1000;
            ctx.method_25303(this.field_22793, "§8" + (ago < 60 ? ago + "s" : (ago / 60) + "m") + " §r" + a.text(), x + 6, y, -1);
            y += 11;
        }
        if (!flash.isEmpty()) ctx.method_25303(this.field_22793, flash, x, this.field_22790 - 20, -1);
    }

    /** Per-item regular price for a key, taken from the book with the most asks that has a
     * regular price. -1 when none has. */
    private static double regularUnit(String key) {
        PriceBook pb = PriceBook.INSTANCE;
        long now = System.currentTimeMillis();
        double best = -1;
        int bestN = 0;
        for (String book : pb.booksOf(key)) {
            int lot = ItemInfoBook.lotOfBook(book);
            int n = pb.asksIn(book).size();
            // A book must have strictly more asks than the current best. Books without a regular
            // price never raise the bar.
            if (n <= bestN) continue;
            double r = Alerts.regularTotal(pb, key, lot, "", now, Config.INSTANCE);
            // The book's regular price is for a whole lot; dividing gives the per-item price.
            // 64000 for a lot of 64 is 1000/ea.
            if (r > 0) { best = r / lot; bestN = n; }
        }
        return best;
    }

    private static String trim(String s, int n) {
        // The result is at most n characters, so n must be at least 1.
        return s.length() <= n ? s : s.substring(0, n - 1) + "…";
    }

    @Override
    public void method_25432() {
        save();   // slider edits aren't saved as they happen — keep them when closed without Done
    }

    @Override
    public void method_25419() {
        save();
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    /** An alert threshold slider: 5–100% of the item's regular price, in whole percent. */
    static final class PctSlider extends class_357 {
        private final String prefix;
        private final DoubleConsumer set;

        PctSlider(int x, int y, int w, int h, String prefix, double pct, DoubleConsumer set) {
            // Maps a percentage in [0.05, 1] onto the slider's 0–1 position, clamping out-of-range
            // values first. 0.5 becomes 0.45/0.95 ≈ 0.4737.
            super(x, y, w, h, class_2561.method_43473(), (Math.max(0.05, Math.min(1, pct)) - 0.05) / 0.95);
            this.prefix = prefix;
            this.set = set;
            // Sets the label before the first drag. Otherwise it starts empty.
            this.method_25346();
        }

        /** The slider position mapped to [0.05, 1.0], rounded to whole percent. */
        private double pct() {
            // Inverse of the constructor mapping. Position 0 gives 0.05, 1 gives 1.0, and 0.4737
            // gives 0.50.
            return Math.round((0.05 + this.field_22753 * 0.95) * 100.0) / 100.0;
        }

        @Override
        protected void method_25346() {
            // 0.50 becomes 50, labelled "≤ 50% of regular (50% off)".
            long p = Math.round(pct() * 100);
            // The "(x% off)" part only rides along under 100%.
            method_25355(class_2561.method_43470(prefix + p + "% of regular"
                    + (p < 100 ? String.format(Locale.ROOT, " (%d%% off)", 100 - p) : "")));
        }

        @Override
        protected void method_25344() {
            // Writes into the config object only. Saving happens when the screen closes.
            set.accept(pct());
        }
    }
}
