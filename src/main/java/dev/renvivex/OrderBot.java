/*
 * Runs one buy-order job at a time against the server's /orders menus, as a state machine advanced
 * by tick. Stage 0 sends the command and 1–2 wait for the orders menu and Your Orders. 3 reads a
 * page and picks the next matching row, and 4 waits for a page turn. 5 fills in the new-order
 * form, 6 waits for collected items and 7 for a cancel. place, cancelWhere and collectWhere only
 * set up the static job state through start. onChat turns server replies into flags. finish closes
 * any open menu and publishes the outcome. Waits are timed from stepAt, and JOB_MS bounds the
 * whole job.
 */
package dev.renvivex;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;

import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_490;

/**
 * Drives the server's /orders menus: places, cancels and collects buy orders as jobs that run over
 * ticks. A job never finishes inside the call that starts it; its result is left in lastOk,
 * lastMsg, lastOrders (and lastPlacedConfirmed), then lastFinishedAt.
 */
public final class OrderBot {
    private OrderBot() {}

    /** One row of Your Orders. each is the per-item price as shown. */
    public record OrderView(String key, String name, double each, int requested, int delivered,
                            boolean completed, int slot) {
        /** Is this row the order placed at this exact price and amount? */
        public boolean is(double price, int amount) {
            // A row whose progress couldn't be read (requested 0) still matches on price alone.
            return OrderFlip.priceShown(each, price) && (requested == amount || requested <= 0);
        }

        String sig() {
            // The row identity used to dedupe rows across pages and to mark rows as handled. It
            // uses the base key, so wear and custom names are ignored. Two identical orders share
            // one sig, so a job acts on only one of them.
            return ItemInfoBook.baseOf(key) + "|" + each + "|" + requested;
        }
    }

    /**
     * A place job refuses any non-empty extras. maxTotal caps the total shown on screen before
     * Confirm is pressed.
     */
    public record Spec(String name, Map<String, Integer> extras, int amount, double each, double maxTotal) {}

    /**
     * The outcome fields are written by start, onChat and finish, and read by callers polling for
     * a job's result.
     */
    public static volatile String lastMsg = "";
    public static volatile boolean lastOk;
    public static volatile long lastFinishedAt;
    public static volatile List<OrderView> lastOrders = List.of();
    public static volatile boolean lastPlacedConfirmed;

    private enum Kind { PLACE, CANCEL, COLLECT }

    /** The whole job gives up after this long. */
    static final long JOB_MS = 60_000;
    /** A screen counts as loaded once it has been open this long. */
    static final long SETTLE_MS = 200;

    /**
     * Job state shared by every method, all reset by start. kind is non-null exactly while a job
     * runs.
     */
    private static Kind kind;
    private static String why = "", step = "";
    private static Predicate<OrderView> which;
    private static Spec spec;
    private static int stage;
    /**
     * jobAt is when the job began, for JOB_MS (shifted while the player's menu is open). stepAt is
     * when the current step began. gainAt is the last time the collected count changed.
     */
    private static long jobAt, stepAt, gainAt;
    /**
     * retried allows one /orders retry. readBack marks that a place job is verifying in Your
     * Orders. pageRead means the current page's rows are in ROWS. picked means the item picker was
     * clicked once.
     */
    private static boolean retried, readBack, pageRead, picked;
    /**
     * A refusal ends the job on the next tick. busyRefusal carries a start that was refused
     * because another job was running.
     */
    private static String refusal, busyRefusal;
    /** Place: which form field waits for its value in chat (0 none, 1 amount, 2 price); which are set. */
    private static int input;
    private static boolean amountSet, priceSet, confirmSent;
    /**
     * ROWS holds every distinct row seen and becomes lastOrders; ROW_SIGS dedupes it. DONE holds
     * sigs already acted on. CLICKED_IN holds the sync ids of screens where a button was already
     * pressed, so each screen is clicked at most once.
     */
    private static final List<OrderView> ROWS = new ArrayList<>();
    private static final Set<String> ROW_SIGS = new HashSet<>();
    private static final Set<String> DONE = new HashSet<>();
    private static final Set<Integer> CLICKED_IN = new HashSet<>();
    private static OrderView cur;
    private static int before, gain, collected, fromOrders, cancelled, tried, pages;
    private static boolean chatCancelled;
    /**
     * The screen settled() is timing, by sync id and title. -1 means none seen yet.
     */
    private static int seenSync = -1;
    private static String seenTitle = "", pageSig = "";
    private static long seenAt, lastTick;

    public static boolean busy() {
        return kind != null;
    }

    public static String status() {
        return kind == null ? "idle (last: " + lastMsg + ")" : why + ": " + step;
    }

    public static void place(Spec s) {
        // The refusal is set after start succeeds, so the job is created and then ends on its next
        // tick with this message instead of placing.
        if (start(Kind.PLACE, null, s, "placing the order") && s.extras() != null && !s.extras().isEmpty())
            refusal = "refused: extra order options aren't supported";
    }

    public static void cancelWhere(Predicate<OrderView> w, String why) {
        start(Kind.CANCEL, w, null, why);
    }

    public static void collectWhere(Predicate<OrderView> w, String why) {
        start(Kind.COLLECT, w, null, why);
    }

    private static boolean start(Kind k, Predicate<OrderView> w, Spec s, String reason) {
        // A second job while one runs is refused on the next tick; the running one carries on.
        if (kind != null) { busyRefusal = "busy: " + status(); return false; }
        long now = System.currentTimeMillis();
        kind = k;
        // Place passes no predicate, so it matches no row and never collects or cancels.
        which = w == null ? v -> false : w;
        spec = s;
        why = reason == null ? "" : reason;
        stage = 0;
        retried = readBack = pageRead = picked = false;
        refusal = null;
        input = 0;
        amountSet = priceSet = confirmSent = false;
        ROWS.clear();
        ROW_SIGS.clear();
        DONE.clear();
        CLICKED_IN.clear();
        cur = null;
        collected = fromOrders = cancelled = tried = pages = 0;
        lastOrders = List.of();
        // Only place jobs reset this, so a cancel or collect leaves the last place result
        // readable.
        if (k == Kind.PLACE) lastPlacedConfirmed = false;
        // lastTick starts at now, so the first tick counts no time as held.
        jobAt = stepAt = lastTick = now;
        step = "waiting to open /" + Config.INSTANCE.ordersCommand;
        EventLog.log("orders.job", "kind", k.name(), "why", why);
        return true;
    }

    /** Parses a delivery count such as 64, 1,234, 1.5K or 2M; -1 when unreadable. */
    public static long count(String token) {
        try {
            double v = Money.parseToken(token);
            // Uses the price parser, so "1.5K" gives 1500 and fractional counts round to the
            // nearest whole.
            return v < 0 || Double.isNaN(v) ? -1 : Math.round(v);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Every chat line; only a running job listens. */
    public static void onChat(String text) {
        if (kind == null || text == null) return;
        String t = text.replaceAll("§.", "").trim();
        // A refusal is checked first and in every job kind. The cleaned line is kept in the
        // message.
        if (Rules.chat("orderRefused", t) != null) { refusal = "refused: " + t; return; }
        if (kind == Kind.PLACE && Rules.chat("orderPlaced", t) != null) { lastPlacedConfirmed = true; return; }
        if (kind == Kind.CANCEL && Rules.chat("orderCancelled", t) != null) { chatCancelled = true; return; }
    }

    public static void tick(class_310 mc) {
        long now = System.currentTimeMillis();
        // Reported before kind is checked, because a refused start never created a job.
        if (busyRefusal != null) {
            lastOk = false;
            lastMsg = busyRefusal;
            busyRefusal = null;
            lastFinishedAt = now;
        }
        if (kind == null) return;
        if (mc.field_1724 == null || mc.method_1562() == null) { finish(mc, false, "disconnected"); return; }
        if (refusal != null) { finish(mc, false, refusal); return; }
        // The player's own menu holds the job (and its limits) until it is closed.
        long held = now - lastTick;
        lastTick = now;
        if (ConfirmDialog.playerMenu(mc.field_1755)) { jobAt += held; stepAt += held; return; }
        if (now - jobAt > JOB_MS) { finish(mc, false, "stuck at " + step); return; }
        Config c = Config.INSTANCE;
        // The step timeout is the configured open timeout, floored at 300 ms.
        long t = Math.max(300, c.passiveOpenTimeoutMs);
        // Only container screens other than class_490 count as menus. Any other screen leaves cs
        // and type null.
        class_465<?> cs = mc.field_1755 instanceof class_465<?> h && !(mc.field_1755 instanceof class_490) ? h : null;
        Rules.ScreenType type = cs == null ? null : Rules.classify(cs.method_25440().getString());
        // Evaluated every tick, even where unused, so the current screen's open time stays
        // tracked.
        boolean settled = cs != null && settled(cs, now);
        try {
            switch (stage) {
                case 0 -> {                    // send /orders
                    // A container left open from before is closed first; the command goes out on a
                    // later tick.
                    if (cs != null) { Compat.closeContainer(mc.field_1724); return; }
                    // Waits until PassiveEngine allows the next command.
                    if (now < PassiveEngine.commandReadyAt(c)) return;
                    // A new order starts from the item's own order book.
                    Compat.sendCommand(kind == Kind.PLACE && !readBack ? c.ordersCommand + " " + spec.name() : c.ordersCommand);
                    // From stage 1 on, the menu that answers decides the path.
                    go(1, "opening /" + c.ordersCommand, now);
                }
                case 1, 2 -> {                 // wait for the orders menu, then Your Orders
                    boolean menu = type == Rules.ScreenType.ORDERS || type == Rules.ScreenType.YOUR_ORDERS;
                    if (menu && settled) {
                        // A place job that hasn't been confirmed presses create order. Every other
                        // job reads Your Orders once it is open.
                        if (kind == Kind.PLACE && !readBack) {
                            int create = button(cs, "createOrderButton");
                            if (create >= 0) {
                                click(cs, create);
                                go(5, "filling in the order form", now);
                                return;
                            }
                        } else if (type == Rules.ScreenType.YOUR_ORDERS) {
                            pageRead = false;
                            go(3, "reading Your Orders", now);
                            return;
                        }
                        if (stage == 1 && type == Rules.ScreenType.ORDERS) {
                            int yours = button(cs, "yourOrdersButton");
                            if (yours >= 0) {
                                click(cs, yours);
                                go(2, "opening Your Orders", now);
                                return;
                            }
                        }
                    }
                    // Once the menu shows, its buttons get their own time from when it opened.
                    if (now - (menu ? Math.max(stepAt, seenAt) : stepAt) < t) return;
                    if (stage == 1 && menu) step = kind == Kind.PLACE && !readBack ? "finding the create order button" : "opening Your Orders";
                    // A missing button, or Your Orders not opening after its button was clicked,
                    // ends the job. Only a menu that never appeared gets the one retry.
                    if (stage == 2 || menu) { finish(mc, false, "stuck at " + step); return; }
                    if (!retried) {           // one retry after unsticking the server's menu
                        retried = true;
                        Compat.unstickServerMenu("orders unanswered");
                        go(0, "opening /" + c.ordersCommand + " again", now);
                        return;
                    }
                    finish(mc, false, "no answer to /" + c.ordersCommand);
                }
                case 3 -> act(mc, cs, type, settled, now);
                case 4 -> {                    // wait for the next page
                    // A page counts as turned once its title and rows differ from the signature
                    // taken before the click.
                    if (type == Rules.ScreenType.YOUR_ORDERS && settled && !sigOf(cs).equals(pageSig)) {
                        pageRead = false;
                        go(3, "reading Your Orders", now);
                        return;
                    }
                    // A page that doesn't turn ends the reading with what was read.
                    if (now - stepAt > t) done(mc);
                }
                case 5 -> placing(mc, cs, type, t, now);
                case 6 -> collecting(mc, cs, type, settled, t, now);
                case 7 -> cancelling(mc, cs, type, settled, t, now);
                default -> finish(mc, false, "stuck at " + step);
            }
        } catch (Exception e) {
            EventLog.error("orders.tick", e.toString());
            finish(mc, false, "error: " + e);
        }
    }

    /** Reads the open Your Orders page and starts the next collect or cancel on it. */
    private static void act(class_310 mc, class_465<?> cs, Rules.ScreenType type, boolean settled, long now) {
        if (type != Rules.ScreenType.YOUR_ORDERS) {
            // The menu went away under us: open it again and carry on.
            if (now - stepAt > SETTLE_MS) go(0, "opening /" + Config.INSTANCE.ordersCommand + " again", now);
            return;
        }
        if (!settled) return;
        List<OrderView> rows = rows(cs);
        // Rows are kept as first read, before this job's clicks change them.
        if (!pageRead) {
            pageRead = true;
            for (OrderView v : rows) if (ROW_SIGS.add(v.sig())) ROWS.add(v);
        }
        // A place job reads rows only to find its own order, so it skips selection and just pages
        // through.
        if (kind == Kind.PLACE) { nextPage(mc, cs, now); return; }
        OrderView next = null;
        for (OrderView v : rows) {
            if (!DONE.contains(v.sig()) && which.test(v)) { next = v; break; }
        }
        if (next == null) { nextPage(mc, cs, now); return; }
        // Collecting stops early when the inventory has no free slot, reporting what was collected
        // so far.
        if (kind == Kind.COLLECT && CraftTrader.freeSlots(mc) <= 0) { done(mc); return; }   // no room left
        // The row is marked done before the click, so a failed attempt is not retried on this page
        // or a later one.
        DONE.add(next.sig());
        cur = next;
        CLICKED_IN.clear();
        // The Your Orders screen itself counts as already clicked, so the sub-steps never press a
        // button on it.
        CLICKED_IN.add(cs.method_17577().field_7763);
        click(cs, next.slot());
        if (kind == Kind.COLLECT) {
            // The base-item count before the click. Any rise afterwards is credited to this order.
            before = countBase(mc, next.key());
            gain = 0;
            gainAt = now;
            go(6, "collecting " + clean(next.name()), now);
        } else {
            tried++;
            chatCancelled = false;
            go(7, "cancelling " + clean(next.name()), now);
        }
    }

    private static void nextPage(class_310 mc, class_465<?> cs, long now) {
        int slot = Config.INSTANCE.nextPageSlot;
        var menu = cs.method_17577();
        // At most 10 page turns, and only when the configured slot exists and its item name
        // matches the nextPage rule.
        if (pages < 10 && slot >= 0 && slot < Capture.containerSize(menu)) {
            class_1799 st = menu.field_7761.get(slot).method_7677();
            if (!st.method_7960() && Rules.loreAny("nextPage", ItemInfo.name(st))) {
                pages++;
                pageSig = sigOf(cs);
                click(cs, slot);
                go(4, "turning to page " + (pages + 1), now);
                return;
            }
        }
        done(mc);
    }

    private static void collecting(class_310 mc, class_465<?> cs, Rules.ScreenType type, boolean settled, long t, long now) {
        // Recomputed every tick. gainAt moves whenever the count changes, so the 300 ms wait
        // restarts while items keep arriving.
        int g = countBase(mc, cur.key()) - before;
        if (g != gain) { gain = g; gainAt = now; }
        if (cs != null && settled) {
            // A confirm screen or a sub-menu with a collect button is pressed once.
            int id = cs.method_17577().field_7763;
            if (!CLICKED_IN.contains(id)) {
                // A confirm screen gets its confirm button and any other sub-menu its collect
                // button. Your Orders gets nothing.
                int b = type == Rules.ScreenType.CONFIRM ? button(cs, "confirmButton")
                        : type != Rules.ScreenType.YOUR_ORDERS ? button(cs, "collectButton") : -1;
                if (b >= 0) {
                    CLICKED_IN.add(id);
                    click(cs, b);
                    stepAt = now;
                    return;
                }
            }
        }
        // The items count once the inventory stops changing.
        if (gain > 0 && now - gainAt >= 300) {
            // Credits gain units at the row's per-item price: 64 collected at 12.5 each records
            // 800 spent.
            OrderFlip.onCollected(cur.key(), gain, cur.each());
            Portfolio.INSTANCE.onBought(cur.key(), gain, gain * cur.each());
            EventLog.log("orders.collected", "key", cur.key(), "qty", gain, "each", cur.each());
            collected += gain;
            fromOrders++;
            back(mc, type, now);
            return;
        }
        // Nothing came in: move on to the next row.
        if (now - stepAt > 2 * t && now - gainAt > 300) back(mc, type, now);
    }

    private static void cancelling(class_310 mc, class_465<?> cs, Rules.ScreenType type, boolean settled, long t, long now) {
        if (cs != null && settled) {
            int id = cs.method_17577().field_7763;
            if (type == Rules.ScreenType.YOUR_ORDERS) {
                boolean gone = true;
                // The row is looked up by sig among the page's current rows.
                for (OrderView v : rows(cs)) if (v.sig().equals(cur.sig())) { gone = false; break; }
                // The row is gone once the page shows without it (and nothing is held on the cursor).
                if (gone && cs.method_17577().method_34255().method_7960() || chatCancelled) {
                    cancelledOne(mc, type, now);
                    return;
                }
            } else if (!CLICKED_IN.contains(id)) {
                int b = button(cs, type == Rules.ScreenType.CONFIRM ? "confirmButton" : "cancelButton");
                if (b >= 0) {
                    CLICKED_IN.add(id);
                    click(cs, b);
                    stepAt = now;
                    return;
                }
            }
        }
        // A chat confirmation alone also ends the cancel once SETTLE_MS has passed since the last
        // click, even when no page shows.
        if (chatCancelled && now - stepAt > SETTLE_MS) { cancelledOne(mc, type, now); return; }
        // A stuck cancel ends the whole job, reporting how many of the tried rows went through.
        if (now - stepAt > 2 * t)
            finish(mc, false, "stuck at " + step + " (cancelled " + cancelled + " of " + tried + ")");
    }

    private static void cancelledOne(class_310 mc, Rules.ScreenType type, long now) {
        cancelled++;
        EventLog.log("orders.cancelled", "key", cur.key(), "each", cur.each(), "requested", cur.requested());
        back(mc, type, now);
    }

    /** Back to Your Orders for the next row: straight on when it is open, else through /orders. */
    private static void back(class_310 mc, Rules.ScreenType type, long now) {
        cur = null;
        if (type == Rules.ScreenType.YOUR_ORDERS) go(3, "reading Your Orders", now);
        else go(0, "opening /" + Config.INSTANCE.ordersCommand + " again", now);
    }

    /**
     * The order form: the item comes from the searched book (or a picker naming it), amount and
     * price are typed in chat after their buttons close the menu, and the total shown must stay
     * under the cap before Confirm is pressed.
     */
    private static void placing(class_310 mc, class_465<?> cs, Rules.ScreenType type, long t, long now) {
        // Confirmed in chat, or confirmed and no line came: read Your Orders again (the order may
        // already be full, or show up there as the only confirmation).
        if (lastPlacedConfirmed || confirmSent && now - stepAt > t) {
            // With readBack set, stage 0 sends the bare command and stages 1–3 read Your Orders
            // instead of pressing create.
            readBack = true;
            go(0, "reading Your Orders back", now);
            return;
        }
        // The amount and price buttons close the menu. Once no screen is open, the pending value
        // is sent as the chat reply.
        if (input != 0 && mc.field_1755 == null) {
            // The amount goes as a whole number and the price through plain(), e.g. 12.5 as
            // "12.5".
            mc.method_1562().method_45729(input == 1 ? Integer.toString(spec.amount()) : plain(spec.each()));
            if (input == 1) amountSet = true; else priceSet = true;
            input = 0;
            step = "filling in the order form";
            stepAt = now;
            return;
        }
        // Each screen, by sync id, gets at most one click, so each field needs the form to reopen
        // before the next.
        if (input == 0 && cs != null && settled(cs, now) && !CLICKED_IN.contains(cs.method_17577().field_7763)) {
            int id = cs.method_17577().field_7763;
            int b = -1;
            // Fields are filled in a fixed order: amount, then price, then the total check and
            // Confirm.
            if (type == Rules.ScreenType.ORDER_NEW && !amountSet && (b = button(cs, "orderAmountButton")) >= 0) {
                input = 1;
                step = "typing the amount";
            } else if (type == Rules.ScreenType.ORDER_NEW && !priceSet && (b = button(cs, "orderPriceButton")) >= 0) {
                input = 2;
                step = "typing the price";
            } else if (type == Rules.ScreenType.ORDER_NEW || type == Rules.ScreenType.CONFIRM) {
                double shown = shownTotal(cs);
                // Checked on every visit to the form or confirm screen before Confirm. With a cap
                // of 5000 and a shown total of 5,120 the job ends refused. A screen showing no
                // total reads 0 and passes.
                if (shown > spec.maxTotal()) {
                    finish(mc, false, "refused: total $" + Money.fmt(shown) + " over cap $" + Money.fmt(spec.maxTotal()));
                    return;
                }
                b = button(cs, "confirmButton");
                if (b >= 0) {
                    step = "confirming the order";
                    confirmSent = true;
                }
            } else if (type != Rules.ScreenType.ORDERS && type != Rules.ScreenType.YOUR_ORDERS && !picked) {
                // An item picker: the slot named like the order's item.
                String want = ItemInfoBook.normalize(spec.name());
                // Only the first slot whose normalized name equals the order's is clicked, and
                // picked stops a second pick.
                for (class_1735 s : Capture.contentSlots(cs.method_17577())) {
                    class_1799 st = s.method_7677();
                    if (!st.method_7960() && ItemInfoBook.normalize(ItemInfo.name(st)).equals(want)) {
                        b = s.field_7874;
                        picked = true;
                        step = "choosing " + spec.name();
                        break;
                    }
                }
            }
            if (b >= 0) {
                CLICKED_IN.add(id);
                click(cs, b);
                stepAt = now;
                return;
            }
        }
        // Four step timeouts leave room for the chat round trips of amount and price.
        if (now - stepAt > 4 * t) finish(mc, false, "stuck at " + step);
    }

    /** The largest total shown on a confirm screen, or 0 when none is shown. */
    private static double shownTotal(class_465<?> cs) {
        double max = 0;
        for (class_1735 s : Capture.contentSlotsAll(cs.method_17577())) {
            class_1799 st = s.method_7677();
            if (st.method_7960()) continue;
            Matcher m = Rules.lore("orderTotal", ItemInfo.lore(st));
            // Takes the largest match across all slots when more than one item shows a total.
            if (m != null && m.groupCount() >= 1) max = Math.max(max, Money.parseToken(m.group(1)));
        }
        return max;
    }

    private static void done(class_310 mc) {
        switch (kind) {
            case COLLECT -> finish(mc, true, "collected " + collected + " from " + fromOrders + " order(s)");
            // A cancel succeeds only when every tried row was cancelled. With none tried, 0 == 0
            // still counts as success.
            case CANCEL -> finish(mc, cancelled == tried, tried == 0 ? "cancelled 0 (no matching order)"
                    : "cancelled " + cancelled + " of " + tried + " order(s)");
            default -> {
                String want = ItemInfoBook.normalize(spec.name());
                // A Your Orders row with the same normalized name, price and amount confirms the
                // order, as does a chat confirmation alone.
                for (OrderView v : ROWS)
                    if (v.is(spec.each(), spec.amount()) && ItemInfoBook.normalize(v.name()).equals(want)) lastPlacedConfirmed = true;
                if (lastPlacedConfirmed) finish(mc, true, "order placed: " + spec.amount() + " x " + spec.name()
                        + " @ $" + Money.fmt(spec.each()));
                else finish(mc, false, "stuck at confirming the order (not in Your Orders)");
            }
        }
    }

    private static void finish(class_310 mc, boolean ok, String msg) {
        // Only a container screen that is not class_490 is closed; other screens are left as they
        // are.
        if (mc.field_1724 != null && mc.field_1755 instanceof class_465 && !(mc.field_1755 instanceof class_490))
            Compat.closeContainer(mc.field_1724);
        EventLog.log("orders.done", "kind", kind == null ? "-" : kind.name(), "ok", ok, "msg", msg,
                "rows", ROWS.size());
        kind = null;
        cur = null;
        lastOk = ok;
        lastMsg = msg == null ? "" : msg;
        // A copy, so the next job's clear leaves the published list intact.
        lastOrders = List.copyOf(ROWS);
        lastFinishedAt = System.currentTimeMillis();
    }

    private static void go(int s, String what, long now) {
        stage = s;
        step = what;
        stepAt = now;
    }

    /** True once this screen (by sync id and title) has been open for SETTLE_MS. */
    private static boolean settled(class_465<?> cs, long now) {
        int id = cs.method_17577().field_7763;
        String title = cs.method_25440().getString();
        // A change of sync id or title restarts the clock. The same screen keeps its first-seen
        // time across ticks.
        if (id != seenSync || !title.equals(seenTitle)) {
            seenSync = id;
            seenTitle = title;
            seenAt = now;
        }
        return now - seenAt >= SETTLE_MS;
    }

    private static String sigOf(class_465<?> cs) {
        StringBuilder b = new StringBuilder(cs.method_25440().getString());
        // Slots are included, so the same orders shifted to other slots still count as a changed
        // page.
        for (OrderView v : rows(cs)) b.append(';').append(v.sig()).append('@').append(v.slot());
        return b.toString();
    }

    /** The rows of a Your Orders page. */
    static List<OrderView> rows(class_465<?> cs) {
        List<OrderView> out = new ArrayList<>();
        for (class_1735 s : Capture.contentSlots(cs.method_17577())) {
            class_1799 st = s.method_7677();
            // Empty and filler slots are skipped. A row needs a positive per-item price from the
            // orderEach rule.
            if (st.method_7960() || Capture.isFiller(st)) continue;
            List<String> lore = ItemInfo.lore(st);
            Matcher e = Rules.lore("orderEach", lore);
            if (e == null || e.groupCount() < 1) continue;
            double each = Money.parseToken(e.group(1));
            if (!(each > 0)) continue;
            int delivered = 0;
            int requested = 0;
            Matcher p = Rules.lore("orderProgress", lore);
            // Progress needs both delivered and requested. When it can't be read both stay 0, and
            // only the orderComplete rule can mark the row complete.
            if (p != null && p.groupCount() >= 2) {
                delivered = (int) Math.max(0, Money.parseToken(p.group(1)));
                requested = (int) Math.max(0, Money.parseToken(p.group(2)));
            }
            boolean complete = Rules.lore("orderComplete", lore) != null
                    || requested > 0 && delivered >= requested;
            out.add(new OrderView(ItemInfo.key(st), ItemInfo.name(st), each, requested, delivered, complete, s.field_7874));
        }
        return out;
    }

    /** The first slot whose item name matches the rule, or -1. */
    private static int button(class_465<?> cs, String rule) {
        for (class_1735 s : Capture.contentSlotsAll(cs.method_17577())) {
            class_1799 st = s.method_7677();
            if (!st.method_7960() && Rules.loreAny(rule, ItemInfo.name(st))) return s.field_7874;
        }
        return -1;
    }

    private static void click(class_465<?> cs, int slot) {
        Compat.clickSlot(cs.method_17577().field_7763, slot);
    }

    /** Items in slots 0-35 of the same base item. */
    private static int countBase(class_310 mc, String key) {
        if (mc.field_1724 == null || key == null) return 0;
        String base = ItemInfoBook.baseOf(key);
        int n = 0;
        // Only slots 0–35 are counted. Keys are compared by base, so wear and custom names don't
        // matter but enchantments do.
        for (int i = 0; i < 36; i++) {
            class_1799 st = mc.field_1724.method_31548().method_5438(i);
            if (!st.method_7960() && ItemInfoBook.baseOf(ItemInfo.key(st)).equals(base)) n += st.method_7947();
        }
        return n;
    }

    private static String clean(String s) {
        return s == null ? "" : s.replaceAll("§.", "").trim();
    }

    /** A price as typed into the order form: plain digits with at most two decimals. */
    static String plain(double v) {
        // Rounded to cents first. toPlainString avoids scientific form, so 1500 is typed as
        // "1500", not "1.5E+3".
        return BigDecimal.valueOf(Math.round(v * 100) / 100.0).stripTrailingZeros().toPlainString()
                .toLowerCase(Locale.ROOT);
    }
}
