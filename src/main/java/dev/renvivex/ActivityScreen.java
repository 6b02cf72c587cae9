/*
 * Turns the last hour of EventLog entries into coloured one-line descriptions and shows them as a
 * scrollable list. method_25426 rebuilds the lines through build() and adds four buttons.
 * Rendering and the mouse wheel both draw on the shared scroll offset and on rows(). Event types
 * without a case here add no line, and a session counter of refused buys is placed above the
 * timeline.
 */
package dev.renvivex;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * A plain-words timeline of the last hour — what the tool did, newest first. Drawn
 * from the event log only.
 */
public final class ActivityScreen extends class_437 {
    private final class_437 parent;
    /**
     * Rebuilt by each method_25426 call and never empty after build(), which adds a placeholder
     * when there is nothing to show.
     */
    private List<String> lines = new ArrayList<>();
    /**
     * Index of the first visible line. The buttons and the wheel keep it at or above 0.
     */
    private int scroll;
    /**
     * Times are formatted in the machine's default zone, so the same event shows a different clock
     * time on differently configured machines.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());

    public ActivityScreen(class_437 parent) {
        super(class_2561.method_43470("Activity"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        lines = build();
        int y = this.field_22790 - 26;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("▲"),
                b -> scroll = Math.max(0, scroll - rows())).method_46434(10, y, 20, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("▼"),
                b -> scroll = Math.max(0, Math.min(lines.size() - rows(), scroll + rows()))).method_46434(34, y, 20, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Refresh"),
                b -> {
                    // Zeroed before method_41843 so the window starts at the top.
                    scroll = 0;
                    this.method_41843();
                }).method_46434(this.field_22789 / 2 - 104, y, 100, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"),
                b -> method_25419()).method_46434(this.field_22789 / 2 + 4, y, 100, 20).method_46431());
    }

    private int rows() {
        // Leaves 34 px above and below, at 11 px per line. A height of 300 gives (300 − 68) / 11 =
        // 21 rows; very small heights still give 1.
        return Math.max(1, (this.field_22790 - 34 - 34) / 11);
    }

    private static String str(JsonObject o, String k) {
        // A missing key, a JSON null or a null object all yield "", so the caller never handles
        // null.
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static double num(JsonObject o, String k) {
        try {
            // A missing key or a value that cannot be read as a number gives 0 rather than an
            // exception.
            return o != null && o.has(k) ? o.get(k).getAsDouble() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static String name(String key) {
        // An empty key shows as "?" instead of being looked up in PriceBook.
        return key.isEmpty() ? "?" : PriceBook.INSTANCE.nameOf(key);
    }

    static List<String> build() {
        List<String> out = new ArrayList<>();
        // Covers only events from the past 3,600,000 ms (one hour).
        List<EventLog.Event> ev = EventLog.since(System.currentTimeMillis() - 3600_000L);
        // Walks the list from its end, so the output is in reverse of the order since() returns.
        for (int i = ev.size() - 1; i >= 0; i--) {
            EventLog.Event e = ev.get(i);
            JsonObject o = e.data();
            // A grey HH:mm prefix, followed by § codes that reset the colour for the text after
            // it.
            String t = "\u00A78" + TIME.format(Instant.ofEpochMilli(e.t())) + " \u00A7r";
            String s = null;
            switch (e.type()) {
                case "passive.click" ->
                        s = "\u00A7eBuying\u00A7r " + str(o, "item") + " for $" + Money.fmt(num(o, "price")) + " \u00A77\u2014 " + str(o, "why");
                case "trade.bought" ->
                        s = "\u00A7aBought\u00A7r " + str(o, "item") + " for $" + Money.fmt(num(o, "price"));
                case "trade.sold" ->
                        s = "\u00A7aSold\u00A7r " + str(o, "item") + " for $" + Money.fmt(num(o, "price"))
                                + (o != null && o.has("profit") ? " \u00A77(" + Money.signed(num(o, "profit")).replaceAll("\u00A7.", "") + ")" : "");
                case "engine.listed" ->
                        s = "\u00A7bListed\u00A7r " + name(str(o, "key")) + " for $" + Money.fmt(num(o, "total"));
                case "passive.reclaimed" ->
                        s = "\u00A7bTook back\u00A7r " + name(str(o, "key")) + " (was $" + Money.fmt(num(o, "wasPrice")) + ") to reprice";
                case "passive.serverSale" ->
                        s = "\u00A79/sell\u00A7r " + str(o, "items") + " for $" + Money.fmt(num(o, "proceeds"));
                case "flip.ordered" ->
                        s = "\u00A7dOrdered\u00A7r " + (long) num(o, "amount") + "x " + name(str(o, "item")) + " at $" + Money.fmt(num(o, "price")) + " each";
                case "flip.stop" -> {
                    // Stops that carry an "auto" key leave s null, so they add no line.
                    if (o == null || !o.has("auto"))
                        s = "\u00A77Order Flip stopped: " + str(o, "why");
                }
                case "aflip.pick" ->
                        s = "\u00A7dAuto Flip " + (o != null && o.has("explore") && o.get("explore").getAsBoolean() ? "trying " : "flipping ") + str(o, "name") + " \u00A77\u2014 " + str(o, "why");
                case "aflip.research" ->
                        s = "\u00A7dAuto Flip looking up\u00A7r " + (long) num(o, "items") + " item(s), starting with " + str(o, "first");
                case "aflip.skip" ->
                        s = "\u00A7eAuto Flip skipped\u00A7r " + name(str(o, "item")) + " for " + (long) num(o, "forMin") + " min \u00A77\u2014 " + str(o, "why");
                case "aflip.moveOn" ->
                        s = "\u00A7dAuto Flip moving on\u00A7r from " + name(str(o, "item")) + " ($" + Money.fmt(Math.max(0, num(o, "ratePerHour"))) + "/hour)";
                case "craft.sold" ->
                        s = "\u00A7dCraft Trader sold\u00A7r " + (long) num(o, "qty") + "x " + str(o, "recipe") + " for $" + Money.fmt(num(o, "proceeds"));
                case "craft.ordered" ->
                        s = "\u00A7dCraft Trader ordered\u00A7r " + (long) num(o, "amount") + "x " + name(str(o, "item")) + " at $" + Money.fmt(num(o, "price"));
                case "careful.marked" ->
                        s = "\u00A76Careful:\u00A7r lost $" + Money.fmt(num(o, "loss")) + " on " + name(str(o, "key")) + " \u2014 only bought again with proof (24h)";
                case "safety.dailyStop" ->
                        s = "\u00A7cLoss limit reached\u00A7r \u2014 lost $" + Money.fmt(-num(o, "pnl")) + " in 12 hours, buying paused 12h (selling goes on)";
                case "safety.resumed" ->
                        s = "\u00A7aBuying resumed\u00A7r by /smpt resume";
                case "passive.noAnvil" ->
                        s = "\u00A7eNo anvil button seen\u00A7r \u2014 refreshing by turning pages";
                case "passive.start" -> s = "\u00A7aAH Scalp started";
                case "passive.stop" -> s = "\u00A77AH Scalp stopped: " + str(o, "why");
                case "error" -> s = "\u00A7cProblem\u00A7r in " + str(o, "where") + ": " + str(o, "msg");
                default -> {
                }
            }
            // Both unknown types and filtered stops are dropped here.
            if (s != null)
                out.add(t + s);
        }
        // Adds the three refusal counters. The total goes at index 0, above even the newest event.
        long blocked = EventLog.counter("passive.blocked.unproven") + EventLog.counter("passive.blocked.learned")
                + EventLog.counter("passive.blocked.careful");
        if (blocked > 0)
            out.add(0, "\u00A77Risky buys refused this session: \u00A7f" + blocked + " \u00A77(prices never seen to sell, trades like it went badly, or lost on it lately)");
        if (out.isEmpty())
            out.add("\u00A77Nothing yet in the last hour \u2014 start a mode and its buys, listings and sales show up here.");
        return out;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);
        ctx.method_25300(this.field_22793, "\u00A76Activity \u00A77\u2014 the last hour, newest first",
                this.field_22789 / 2, 10, 0xFFFFFFFF);
        int y = 30;
        int max = this.field_22789 - 20;
        // Draws at most rows() lines from scroll onward, starting at y = 30 and 11 px apart, which
        // matches the spacing used in rows().
        for (int i = scroll; i < Math.min(lines.size(), scroll + rows()); i++) {
            ctx.method_25303(this.field_22793, this.field_22793.method_27523(lines.get(i), max), 10, y,
                    0xFFFFFFFF);
            y += 11;
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A positive scrollY moves up by 3 lines and a negative one moves down by 3. The result is
        // clamped to the range 0 to size − rows; at scroll 0 with scrollY = 1, −3 becomes 0.
        scroll = (int) Math.max(0, Math.min(Math.max(0, lines.size() - rows()), scroll - Math.signum(scrollY) * 3));
        return true;
    }

    @Override
    public void method_25419() {
        // Returns to the parent screen, only when field_22787 is set.
        if (this.field_22787 != null)
            this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
