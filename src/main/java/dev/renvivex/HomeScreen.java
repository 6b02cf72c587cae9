/*
 * A tabbed menu screen. A nav row opens the other screens, and a wrapping row of tabs picks
 * Styles, one settings page, Keys or Health. The chosen tab's widgets are built in method_25426
 * and its labels drawn in method_25394. Widget builders register hover areas in helps, which
 * render uses for the footer line unless flash holds the last action's message. Buttons that
 * change state call method_41843 to rebuild, so labels and highlights follow. Key capture state
 * lives in SettingsUi and is cancelled on every rebuild and when the screen is removed.
 */
package dev.renvivex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import dev.renvivex.SettingsUi.Kind;
import dev.renvivex.SettingsUi.Page;
import dev.renvivex.SettingsUi.S;
import dev.renvivex.SettingsUi.T;

/**
 * The mod's menu: the other screens, risk styles, the settings pages, key binds, health lines
 * and the debug export.
 */
public final class HomeScreen extends class_437 {

    /**
     * The row height for stacked rows. The help hit test in render assumes widgets 20 px tall.
     */
    private static final int ROW = 22;
    // The tab outlives the screen, like the market board's.
    private static int tab = 0;

    private final class_437 parent;
    /**
     * Built once per screen, but the lambdas read c() on every call, so they follow a reloaded
     * Config.
     */
    private final List<Page> pages = pages();
    private final List<Help> helps = new ArrayList<>();
    /**
     * Filled only when the Health tab is built.
     */
    private List<String> health = List.of();
    /**
     * Empty means no message. Button actions set it, and tab clicks clear it.
     */
    private String flash = "";
    /** Y of the first row under the tabs. */
    private int top;

    public HomeScreen(class_437 parent) {
        super(class_2561.method_43470("RenviVex"));
        this.parent = parent;
    }

    private static Config c() {
        return Config.INSTANCE;   // read at each use: Config.load replaces the instance
    }

    /**
     * Each slider is bound to one Config field through a getter and a setter lambda, with its
     * range and scale kind. The INT setters cast to int, dropping any fraction. The order of the
     * Page list sets the tab order after Styles.
     */
    private static List<Page> pages() {
        return List.of(
                new Page("Order Flip", List.of(
                        new S("Budget", 100_000, 1_000_000_000, Kind.LOG, () -> c().flipBudget,
                                v -> c().flipBudget = v, SettingsUi.money(), "What Order Flip may put into its order"),
                        new S("Min margin", 0.02, 0.5, Kind.LINEAR, () -> c().flipMinMargin,
                                v -> c().flipMinMargin = v, SettingsUi.pct(), "Only flips at least this far between buy and sell"),
                        new S("Floor margin", 0, 0.3, Kind.LINEAR, () -> c().flipFloorMargin,
                                v -> c().flipFloorMargin = v, SettingsUi.pct(), "Never lists under cost plus this"),
                        new S("Collect every", 10, 300, Kind.INT, () -> c().flipCollectSec,
                                v -> c().flipCollectSec = (int) v, SettingsUi.sec(), "How often the order is collected"),
                        new S("Price check every", 1, 30, Kind.INT, () -> c().flipCheckMin,
                                v -> c().flipCheckMin = (int) v, SettingsUi.min(), "How often the order's price is checked"),
                        new S("Max order amount", 64, 100_000, Kind.LOG, () -> c().flipMaxOrderAmount,
                                v -> c().flipMaxOrderAmount = (int) v, SettingsUi.num(), "Items in one order at most"),
                        new S("Keep free slots", 0, 20, Kind.INT, () -> c().flipKeepFree,
                                v -> c().flipKeepFree = (int) v, SettingsUi.num(), "Inventory slots left empty")),
                        List.of(new T("Best stack sizes", () -> c().flipBestSizes,
                                () -> c().flipBestSizes = !c().flipBestSizes, "List in the stack sizes that pay most"))),
                new Page("Auto Flip", List.of(
                        new S("Budget per order", 1_000, 1_000_000_000, Kind.LOG, () -> c().autoFlipBudget,
                                v -> c().autoFlipBudget = v, SettingsUi.money(), "What Auto Flip may put into one order"),
                        new S("Rounds per item", 0, 20, Kind.INT, () -> c().flipMaxRounds,
                                v -> c().flipMaxRounds = (int) v, SettingsUi.num(), "Order rounds on one item, 0 = no limit"),
                        new S("Listings per size", 1, 10, Kind.INT, () -> c().flipListingsPerSize,
                                v -> c().flipListingsPerSize = (int) v, SettingsUi.num(), "Listings kept up per stack size")),
                        List.of()),
                new Page("Rich Seller", List.of(
                        new S("Min price", 10_000, 100_000_000, Kind.LOG, () -> c().richMinPrice,
                                v -> c().richMinPrice = v, SettingsUi.money(), "Lowest price an item goes up for"),
                        new S("Max price", 1_000_000, 1_000_000_000, Kind.LOG, () -> c().richMaxPrice,
                                v -> c().richMaxPrice = v, SettingsUi.money(), "Highest price an item goes up for"),
                        new S("Max item value", 1_000, 100_000_000, Kind.LOG, () -> c().richMaxItemValue,
                                v -> c().richMaxItemValue = v, SettingsUi.money(), "Only items worth up to this are listed"),
                        new S("Min multiple", 1, 20, Kind.LINEAR, () -> c().richMinMultiple,
                                v -> c().richMinMultiple = v, SettingsUi.times(), "Price at least this times the item's value"),
                        new S("Listed for", 5, 60, Kind.INT, () -> c().richListSec,
                                v -> c().richListSec = (int) v, SettingsUi.sec(), "How long each item stays up"),
                        new S("Rotate every", 1, 60, Kind.INT, () -> c().richRotateEveryMin,
                                v -> c().richRotateEveryMin = (int) v, SettingsUi.min(), "Change the listed item this often")),
                        List.of(new T("Rebuy sold", () -> c().richRebuy, () -> c().richRebuy = !c().richRebuy,
                                        "Buy back an item like the one that sold"),
                                new T("Rotate items", () -> c().richRotate, () -> c().richRotate = !c().richRotate,
                                        "Take turns between items"))),
                new Page("Tips", List.of(
                        new S("Deal min profit", 100, 10_000_000, Kind.LOG, () -> c().flipMinProfit,
                                v -> c().flipMinProfit = v, SettingsUi.money(), "Deals below this profit are not shown"),
                        new S("Deal min margin", 0, 0.5, Kind.LINEAR, () -> c().flipMinPct,
                                v -> c().flipMinPct = v, SettingsUi.pct(), "Deals below this margin are not shown"),
                        new S("Strong tip at", 0.05, 1, Kind.LINEAR, () -> c().tipStrongPct,
                                v -> c().tipStrongPct = v, SettingsUi.pct(), "Margin that turns a tip green"),
                        new S("Tips last", 1, 60, Kind.INT, () -> c().tipMaxAgeMin,
                                v -> c().tipMaxAgeMin = (int) v, SettingsUi.min(), "How long a tip stays on the list")),
                        List.of(new T("Deal alerts in chat", () -> c().dealAlertsInChat,
                                        () -> c().dealAlertsInChat = !c().dealAlertsInChat, "A chat line for each deal"),
                                new T("Deal sounds", () -> c().dealSounds, () -> c().dealSounds = !c().dealSounds,
                                        "A sound with each deal alert"),
                                new T("HUD tip list", () -> c().hudEnabled, () -> c().hudEnabled = !c().hudEnabled,
                                        "Recent deals on screen"),
                                new T("Slot tints", () -> c().highlightsEnabled,
                                        () -> c().highlightsEnabled = !c().highlightsEnabled, "Deals tinted in menus"),
                                new T("Slot notes", () -> c().overlayEnabled,
                                        () -> c().overlayEnabled = !c().overlayEnabled, "The hovered deal's note"),
                                new T("Relist tips", () -> c().tipShowRelist,
                                        () -> c().tipShowRelist = !c().tipShowRelist, "Also deals that need relisting"))),
                new Page("Loss limit", List.of(
                        new S("Loss limit (12h)", 100_000, 1_000_000_000, Kind.LOG, () -> c().dailyLossLimit,
                                v -> c().dailyLossLimit = v, SettingsUi.money(), "Buying pauses 12h once this is lost; /smpt resume lifts it"),
                        new S("Careful after losing", 10_000, 100_000_000, Kind.LOG, () -> c().carefulAfterLoss,
                                v -> c().carefulAfterLoss = v, SettingsUi.money(), "An item lost on this much is only bought with proof")),
                        List.of()));
    }

    /**
     * Index 0 is Styles, 1 to pages.size() are the pages, then Keys, then Health; method_25426 and
     * render both branch on this order.
     */
    private List<String> tabs() {
        List<String> t = new ArrayList<>();
        t.add("Styles");
        for (Page p : pages) t.add(p.name());
        t.add("Keys");
        t.add("Health");
        return t;
    }

    @Override
    protected void method_25426() {
        // Rebuilt widgets are new key buttons, so a capture armed on the old ones is dropped.
        SettingsUi.cancelCapture();
        helps.clear();
        int w = field_22789;
        // Four nav buttons share the width minus margins and gaps, capped at 100 each: a width of
        // 300 gives (300 - 29) / 4 = 67.
        int nav = Math.min(100, (w - 20 - 9) / 4);
        int x = 10;
        open(x, "Market board", ScalperScreen::new, nav);
        open(x + (nav + 3), "Activity", () -> new ActivityScreen(this), nav);
        open(x + 2 * (nav + 3), "Alerts", () -> new AlertsScreen(this), nav);
        open(x + 3 * (nav + 3), "Start Auto Flip", () -> new AutoFlipBudgetScreen(this), nav);

        List<String> tabs = tabs();
        // Clamps a stale tab index in case the tab list is now shorter.
        tab = Math.min(tab, tabs.size() - 1);
        // Each tab is as wide as its label plus a margin; a tab that doesn't fit starts a second row.
        int ty = 44;
        for (int i = 0, tx = x; i < tabs.size(); i++) {
            // n is a per-iteration copy of i for the click lambda; each tab is its label width
            // plus 10.
            int n = i, tw = field_22793.method_1727(tabs.get(i)) + 10;
            // At width 320, a tab whose right edge would pass 310 moves back to x 10, 19 px lower.
            if (tx + tw > w - 10) { tx = x; ty += 19; }
            method_37063(class_4185.method_46430(class_2561.method_43470((i == tab ? "§e§n" : "") + tabs.get(i)),
                    b -> { tab = n; flash = ""; method_41843(); }).method_46434(tx, ty, tw, 16).method_46431());
            tx += tw + 3;
        }
        // Content starts 26 px below the last tab row, so wrapped tabs push the content down.
        top = ty + 26;

        // Any index past Keys is Health, whose lines are fetched once per rebuild rather than
        // every frame.
        if (tab == 0) styles();
        else if (tab <= pages.size()) page(pages.get(tab - 1));
        else if (tab == pages.size() + 1) keys();
        else health = Report.healthLines(5);

        int by = field_22790 - 26;
        // The export's result message shows in the footer until the tab changes.
        method_37063(class_4185.method_46430(class_2561.method_43470("Debug export"), b -> flash = Report.exportBundle())
                .method_46434(10, by, 100, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Back"), b -> method_25419())
                .method_46434(w - 80, by, 70, 20).method_46431());
    }

    private void open(int x, String label, Supplier<class_437> to, int w) {
        method_37063(class_4185.method_46430(class_2561.method_43470(label), b -> {
            // The supplier builds a new screen on each click.
            if (field_22787 != null) field_22787.method_1507(to.get());
        }).method_46434(x, 20, w, 20).method_46431());
    }

    private void styles() {
        int y = top;
        for (Modes.Mode m : Modes.Mode.values()) {
            if (!Styles.has(m)) continue;
            styleRow(y, m);
            y += ROW;
        }
        // The last row sets every mode at once.
        styleRow(y, null);
    }

    /** One row of style buttons for a mode, or for every mode when m is null. */
    private void styleRow(int y, Modes.Mode m) {
        // On the all-modes row, no style is underlined while the modes are on different styles.
        Styles.Style cur = m != null ? Styles.current(m) : allCurrent();
        for (Styles.Style s : Styles.Style.values()) {
            // Columns start at x 110 and are spaced 94 px apart, so the third style sits at x 298.
            int x = 110 + s.ordinal() * 94;
            method_37063(class_4185.method_46430(class_2561.method_43470((s == cur ? "§e§n" : "") + s.title), b -> {
                if (m == null) Styles.applyAll(s);
                else Styles.apply(m, s);
                flash = "§a" + (m == null ? "All modes" : m.title) + ": " + s.title + "§7 — " + s.what;
                // Rebuilds so the underline moves to the chosen style.
                method_41843();
            }).method_46434(x, y, 90, 20).method_46431());
            help(x, y, 90, s.what);
        }
    }

    /** The style every mode with styles is on, or null when they differ. */
    private static Styles.Style allCurrent() {
        Styles.Style all = null;
        for (Modes.Mode m : Modes.Mode.values()) {
            if (!Styles.has(m)) continue;
            Styles.Style s = Styles.current(m);
            // A mode with no current style also makes the result null.
            if (s == null || (all != null && s != all)) return null;
            all = s;
        }
        // Also null when no mode has styles at all.
        return all;
    }

    private void page(Page p) {
        // Two columns of up to 200 px each, 4 px apart. i carries on from the sliders into the
        // toggles, so both fill the grid left to right.
        int colW = Math.min(200, (field_22789 - 24) / 2);
        int i = 0;
        for (S s : p.sliders()) {
            int x = 10 + (i % 2) * (colW + 4), y = top + (i / 2) * ROW;
            method_37063(new SettingsUi.ValueSlider(x, y, colW, 20, s, () -> { }));
            help(x, y, colW, s.help());
            i++;
        }
        for (T t : p.toggles()) {
            int x = 10 + (i % 2) * (colW + 4), y = top + (i / 2) * ROW;
            // Each toggle click saves the config and rebuilds, so the ON/OFF label updates.
            method_37063(class_4185.method_46430(class_2561.method_43470(t.label() + ": "
                            + (t.get().getAsBoolean() ? "§aON" : "§cOFF")),
                    b -> { t.flip().run(); Config.save(); method_41843(); }).method_46434(x, y, colW, 20).method_46431());
            help(x, y, colW, t.help());
            i++;
        }
    }

    private void keys() {
        String[] names = {"Order Flip", "Rich Seller", "Market board", "Stop all"};
        // Names pair with keys by index. A null key skips its row without leaving a gap.
        class_304[] keys = {RenviVex.orderFlipKey, RenviVex.richSellerKey, RenviVex.boardKey, RenviVex.stopAllKey};
        int y = top;
        for (int i = 0; i < keys.length; i++) {
            class_304 k = keys[i];
            if (k == null) continue;
            method_37063(SettingsUi.keyButton(10, y, 200, 20, names[i], k));
            // Clear unbinds the key and rebuilds, so the key button shows its new state.
            method_37063(class_4185.method_46430(class_2561.method_43470("Clear"), b -> {
                SettingsUi.unbind(k);
                method_41843();
            }).method_46434(214, y, 60, 20).method_46431());
            y += ROW;
        }
    }

    /** Where a row is, and the help line shown while the mouse is over it. */
    private record Help(int x, int y, int w, String text) {}

    private void help(int x, int y, int w, String text) {
        helps.add(new Help(x, y, w, text));
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);
        // Called once per frame while the screen renders.
        SettingsUi.pollCapture();
        ctx.method_25300(field_22793, "§6RenviVex§r — menu and settings", field_22789 / 2, 6, 0xFFFFFFFF);
        // Labels line up with the rows built in method_25426, 6 px below each row's top.
        int y = top;
        if (tab == 0) {
            for (Modes.Mode m : Modes.Mode.values()) {
                if (!Styles.has(m)) continue;
                ctx.method_25303(field_22793, m.title, 10, y + 6, 0xFFFFFFFF);
                y += ROW;
            }
            ctx.method_25303(field_22793, "§bAll modes", 10, y + 6, 0xFFFFFFFF);
        } else if (tab == pages.size() + 1) {
            ctx.method_25303(field_22793, SettingsUi.capturing() ? "§ePress a key (Esc or Backspace clears it)"
                    : "§7Click a key to rebind it", 280, y + 6, 0xFFFFFFFF);
        } else if (tab == pages.size() + 2) {
            for (String l : health) {
                // Each health line is cut to fit the screen width minus margins.
                ctx.method_25303(field_22793, field_22793.method_27523(l, field_22789 - 20), 10, y, 0xFFFFFFFF);
                y += 11;
            }
        }
        // The last action's message wins over the hovered row's help until the tab changes.
        String foot = flash;
        // The first hovered row wins, and each hit box is 20 px tall to match the widgets.
        for (Help h : helps)
            if (foot.isEmpty() && mouseX >= h.x() && mouseX < h.x() + h.w() && mouseY >= h.y() && mouseY < h.y() + 20)
                foot = "§7" + h.text();
        if (!foot.isEmpty())
            ctx.method_25303(field_22793, field_22793.method_27523(foot, field_22789 - 20), 10, field_22790 - 38, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // While a key button waits, every key (Escape too) belongs to the capture.
        return SettingsUi.capturing() || super.method_25404(key, scan, mods);
    }

    @Override
    public void method_25432() {
        // Removing the screen ends any capture, so it cannot outlive the key buttons.
        SettingsUi.cancelCapture();
    }

    @Override
    public void method_25419() {
        // Back and close both return to the parent screen.
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        // The game is not paused while this menu is open.
        return false;
    }
}
