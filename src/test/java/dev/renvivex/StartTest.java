/*
 * Boots the whole program for each test the way the host would: reset the client, join an address,
 * call Event.clearAll, then run onInitializeClient. The program is then driven only through the
 * host's hooks, which are typed commands, server chat lines, key presses, ticks, container screens
 * and button presses. Each test checks what shows: chat lines, sent commands, EventLog counters,
 * saved files, Config, PriceBook and Portfolio. grant() writes LicenseManager's private module set
 * by reflection, boot() empties it so every module starts locked, and stopModes() stops the modes
 * and deletes the saved config so settings don't carry into the next test.
 */
package dev.renvivex;

import static org.junit.jupiter.api.Assertions.*;

import dev.renvivex.license.LicenseManager;
import dev.renvivex.license.Module;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3675;
import net.minecraft.class_4185;
import net.minecraft.class_476;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The joined program: the start initialised as the host does, then driven through the host's hooks. */
class StartTest {
    class_310 mc;

    @BeforeEach
    void boot() throws Exception {
        // No modules, so each test unlocks only what it grants itself.
        grant();
        mc = class_310.reset();
        // This address is what the reconnect test expects in lastServerIp and then rejoins.
        mc.join("play.example.org");
        Event.clearAll();
        new RenviVex().onInitializeClient();
    }

    @AfterEach
    void stopModes() throws Exception {
        // Auto Flip and Order Flip are stopped only if running; RichSeller.stop is always called,
        // and the config file with its .bak copy is deleted.
        if (AutoFlip.running()) AutoFlip.stop("test", true);
        if (OrderFlip.running()) OrderFlip.stop("test", false);
        RichSeller.stop("test");
        Capture.cooldownUntil = 0;
        Files.deleteIfExists(PtFiles.config());
        Files.deleteIfExists(PtFiles.root.resolve("config.json.bak"));
    }

    // ----- the host's side -----

    void type(String line) { mc.method_1562().method_45730(line.substring(1)); }

    /**
     * Feeds a line in as server chat, the way the program would receive it from the game.
     */
    void server(String line) { mc.serverChat(class_2561.method_43470(line), false); }

    void tick(int n) { for (int i = 0; i < n; i++) mc.method_1574(); }

    /**
     * Sends the press and then runs one tick, so the program sees the key on that tick.
     */
    void key(int glfw) { class_304.method_1420(class_3675.class_307.field_1668.method_1447(glfw)); tick(1); }

    /**
     * Unlike RichSellerCycleTest's waitFor, this one asserts nothing on timeout, so callers check
     * the result themselves.
     */
    void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) { tick(1); Thread.sleep(20); }
    }

    String chat() {
        StringBuilder b = new StringBuilder();
        for (class_2561 t : mc.field_1705.method_1743().messages) b.append(t.getString().replaceAll("§.", "")).append('\n');
        return b.toString();
    }

    /**
     * Presses the first class_4185 whose label contains the text, or fails the test naming the
     * current screen.
     */
    void button(String label) {
        for (Object w : mc.field_1755.method_25396())
            if (w instanceof class_4185 b && ((class_339) b).method_25369().getString().contains(label)) { b.method_25306(); return; }
        fail("no button " + label + " on " + mc.field_1755);
    }

    /** Puts modules into LicenseManager's private module set, in the tests only. */
    static void grant(Module... m) throws Exception {
        // EnumSet.of(first, rest...) needs at least one element, hence the empty case; m[0]
        // appears again in m, which the set simply holds once.
        Field f = LicenseManager.class.getDeclaredField("modules");
        f.setAccessible(true);
        f.set(null, m.length == 0 ? EnumSet.noneOf(Module.class) : EnumSet.of(m[0], m));
    }

    static class_1799 ah(String id, int n, String price) { return new class_1799(id, n).lore("Price: $" + price); }

    /** Eight emeralds at $100K-$107K and one at $40K. */
    static List<class_1799> emeraldPage() {
        List<class_1799> page = new ArrayList<>();
        for (int i = 0; i < 8; i++) page.add(ah("minecraft:emerald", 1, (100 + i) + "K"));
        page.add(ah("minecraft:emerald", 1, "40K"));
        return page;
    }

    /**
     * Opens the board with F7 and then its RenviVex menu button.
     */
    void menu() { key(GLFW.GLFW_KEY_F7); button("RenviVex menu"); }

    // ----- start, daily card -----

    @Test
    void startSavesConfigLoadsFilesAndPostsTheRecoveryNoteOnce() throws Exception {
        assertTrue(Files.exists(PtFiles.config()));
        assertTrue(Files.exists(PtFiles.recipes()));
        // prices.json is corrupted and the program started again, so the recovery note must show
        // once even though ticks run in two batches.
        Files.writeString(PtFiles.prices(), "{ not json");
        Event.clearAll();
        new RenviVex().onInitializeClient();
        tick(3);
        tick(3);
        String c = chat();
        // Splitting on the note and subtracting one counts its occurrences: one note gives two
        // parts.
        assertEquals(1, c.split("prices.json couldn't be read").length - 1, c);
        Files.deleteIfExists(PtFiles.prices());
        // The start records today's date as lastReportDay.
        assertEquals(java.time.LocalDate.now().toString(), Config.INSTANCE.lastReportDay);
    }

    // ----- update notice -----

    @Test
    void updateNoticeAsksOnJoiningAndStaysSilentWhenUnreachable() throws Exception {
        // UpdateCheck's private done flag is reset so the check on joining runs again on the next
        // tick.
        Field done = UpdateCheck.class.getDeclaredField("done");
        done.setAccessible(true);
        done.set(null, false);
        tick(1);
        assertTrue(done.getBoolean(null));
        UpdateCheck.check(true);   // a second, verbose ask tells when the server's (missing) answer is in
        waitFor(() -> chat().contains("Couldn't check"));
        tick(2);
        // Only one line with the [SMPT+] tag may be in chat after both asks.
        assertEquals(1, chat().split("\\[SMPT\\+]").length - 1, chat());
    }

    // ----- /smpt, licence, Order Flip locked -----

    @Test
    void smptIsAnsweredByTheModAndNeverSent() {
        type("/smpt");
        type("/smpt bogus");
        type("/smpt license");
        type("/smpt flip start lots");
        type("/smpt flip start 100k");
        type("/smpt cost 5k");
        String c = chat();
        // Exactly two of the six replies carry the usage line.
        assertEquals(2, c.split("/smpt activate <key> \\| license").length - 1, c);
        assertTrue(c.contains("no key"), c);
        assertTrue(c.contains("Usage: /smpt flip start <budget>"), c);
        assertTrue(c.contains("Order Flip is locked: not activated — /smpt activate <key>."), c);
        assertTrue(c.contains("Cost tracking is locked"), c);
        // Six commands, six chat lines, so no command answers twice.
        assertEquals(6, c.split("\n").length, c);   // one line each
        // Neither flip start changed flipBudget from 100,000.
        assertEquals(100_000, Config.INSTANCE.flipBudget);
        // /smpt lines are handled locally, so nothing reaches sentCommands.
        assertTrue(mc.sentCommands.isEmpty(), mc.sentCommands.toString());
    }

    @Test
    void wrongArgumentsAndIdleStopsGetOneClearLine() throws Exception {
        grant(Module.COST_TRACKING);
        type("/smpt cost 5k");
        type("/smpt cost");
        type("/smpt order");
        type("/smpt flip stop");
        type("/smpt flip");
        // F9 with nothing running is included in the chat count below.
        key(GLFW.GLFW_KEY_F9);
        String c = chat();
        assertTrue(c.contains("hold the stack you paid for"), c);
        assertTrue(c.contains("Usage: /smpt cost <paid>"), c);
        assertTrue(c.contains("Usage: /smpt order cancelall"), c);
        assertTrue(c.contains("Order Flip: not running."), c);
        assertTrue(c.contains("Order Flip off"), c);
        assertTrue(c.contains("nothing is running"), c);
        assertEquals(7, c.split("\n").length, c);
    }

    // ----- commands counted once, cooldown replies and limbo -----

    @Test
    void commandsReachCaptureOnceAndServerMannersAreKept() {
        int gap = Config.INSTANCE.serverCommandGapMs;
        // Both a typed command and Compat.sendCommand must raise the "command" counter by exactly
        // one each, so neither path is counted twice.
        long before = EventLog.counter("command");
        type("/ah Diamond");
        Compat.sendCommand("orders");
        assertEquals(List.of("ah Diamond", "orders"), mc.sentCommands);
        assertEquals(before + 2, EventLog.counter("command"));
        server("Please wait 2 seconds before using this command again.");
        // A "please wait" reply must widen the gap kept between server commands.
        assertTrue(Config.INSTANCE.serverCommandGapMs > gap);
        server("You are in limbo! Type /leave to go back.");
        // The limbo line must make "leave" the last command sent.
        assertEquals("leave", mc.sentCommands.get(mc.sentCommands.size() - 1));
    }

    // ----- an /ah page read, one deal alert, a watch alert, tints drawn, prices saved, a click paired -----

    @Test
    void ahPageFillsThePriceBookAlertsOnceAndIsSaved() throws Exception {
        List<class_1799> page = emeraldPage();
        Config.AlertItem watch = new Config.AlertItem();   // a watched item
        watch.key = "minecraft:emerald";
        Config.INSTANCE.alertItems.add(watch);
        // The same page is read twice: the first read fills the price book, and after the second
        // the deal counter must still be 1.
        mc.openContainer("Auction House (Page 1/5)", page);
        tick(1);
        assertFalse(PriceBook.INSTANCE.freshUnits("minecraft:emerald", 1, System.currentTimeMillis(), 600_000, "").isEmpty());
        mc.openContainer("Auction House (Page 1/5)", page);
        tick(2);
        assertEquals(1, EventLog.counter("deal"), chat());
        assertTrue(chat().contains("Emerald x1 listed for $40,000"), chat());
        // Index 8 is the 40K emerald.
        assertTrue(Capture.HIGHLIGHTS.containsKey(8));
        class_332 ctx = new class_332();
        mc.field_1755.render(ctx, 0, 0);
        HudRenderCallback.EVENT.invoker().onHudRender(ctx, null);
        assertFalse(ctx.fills.isEmpty());
        assertFalse(ctx.drawn.isEmpty());
        // The flush ticks run first, then an empty task on PtFiles.IO is waited on before
        // prices.json is read.
        tick(RenviVex.FLUSH_TICKS);
        PtFiles.IO.submit(() -> {}).get();
        assertTrue(Files.readString(PtFiles.prices()).contains("minecraft:emerald"));
        // the click on the deal (the mixin's call, then the screen's own) pairs with the bought line
        class_476 open = (class_476) mc.field_1755;
        class_1735 slot = open.method_17577().field_7761.get(8);
        Capture.onSlotClick(open, slot, 8, 0, class_1713.field_7790);
        open.method_2383(slot, 8, 0, class_1713.field_7790);
        // The recorded click ends with slot 8, button 0 and PICKUP.
        assertTrue(mc.clicks.get(mc.clicks.size() - 1).endsWith(":8:0:PICKUP"), mc.clicks.toString());
        server("You bought Emerald x1 for $40K");
        // The bought line pairs with that click, giving a unit cost of 40,000 within 1.
        assertEquals(40_000, Portfolio.INSTANCE.unitCost("minecraft:emerald"), 1);
    }

    // ----- order book, /sell values, Your Items -----

    @Test
    void ordersSellValuesAndYourItemsPagesAreRead() {
        // A /sell value in the lore of an inventory stack must fill PriceBook.instant for
        // iron_ingot.
        mc.field_1724.method_31548().method_5447(0, new class_1799("minecraft:iron_ingot", 64).lore("Sell value: $1.2K"));
        mc.openContainer("Orders (Page 1/3)", List.of(new class_1799("minecraft:gold_ingot", 1)
                .lore("Each: $12.35", "Delivered: 10/64")));
        tick(1);
        assertFalse(PriceBook.INSTANCE.bidsFor("minecraft:gold_ingot", System.currentTimeMillis()).isEmpty());
        assertNotNull(PriceBook.INSTANCE.instant.get("minecraft:iron_ingot"));
        mc.openContainer("Your Items", List.of(ah("minecraft:diamond", 64, "12.5K")));
        tick(1);
        // One Your Items listing gives exactly one active portfolio entry, keyed by its item.
        assertEquals(1, Portfolio.INSTANCE.active.size());
        assertEquals("minecraft:diamond", Portfolio.INSTANCE.active.get(0).key);
    }

    // ----- trade chat, cost basis -----

    @Test
    void costBasisIsBookedAndASoldLineBooksTheSale() throws Exception {
        grant(Module.COST_TRACKING);
        // The stack goes in the selected slot, which /smpt cost reads.
        mc.field_1724.method_31548().method_5447(mc.field_1724.method_31548().method_67532(), new class_1799("minecraft:diamond", 64));
        type("/smpt cost 5k");
        // $5K for 64 diamonds is 5000 / 64 = 78.125 per unit.
        assertEquals(5000.0 / 64, Portfolio.INSTANCE.unitCost("minecraft:diamond"), 1e-6, chat());
        server("Steve bought your Diamond x64 for $12.5K");
        assertEquals(1, Portfolio.INSTANCE.sales.size());
        assertEquals(1, EventLog.counter("trade.sold"));
    }

    // ----- loss limit, activity -----

    @Test
    void resumeLiftsTheLossLimitAndActivityTellsIt() {
        // A pause one hour ahead makes buyBlock non-null; resume must clear it, log once and show
        // in ActivityScreen.
        Config.INSTANCE.safetyPausedUntil = System.currentTimeMillis() + 3_600_000L;
        assertNotNull(Safety.buyBlock());
        type("/smpt resume");
        assertNull(Safety.buyBlock());
        assertEquals(1, EventLog.counter("safety.resumed"));
        mc.method_1507(new ActivityScreen(null));
        class_332 ctx = new class_332();
        mc.field_1755.render(ctx, 0, 0);
        assertTrue(String.join("\n", ctx.drawn).contains("Buying resumed"), ctx.drawn.toString());
    }

    // ----- board, risk styles, Auto Flip -----

    @Test
    void f7OpensTheBoardWhoseMenuSetsStylesAndStartsAutoFlip() {
        key(GLFW.GLFW_KEY_F7);
        assertInstanceOf(ScalperScreen.class, mc.field_1755);
        button("RenviVex menu");
        assertInstanceOf(HomeScreen.class, mc.field_1755);
        button("Styles");
        button("Bold");   // the first row: AH Scalp
        assertEquals(Styles.Style.BOLD, Styles.current(Modes.Mode.AH_SCALP));
        // Choosing Bold for AH Scalp sets passiveMinMargin to 0.05.
        assertEquals(0.05, Config.INSTANCE.passiveMinMargin, 1e-9);
        button("Start Auto Flip");
        assertInstanceOf(AutoFlipBudgetScreen.class, mc.field_1755);
        // The second press is on the budget screen; without AUTO_FLIP granted it only reports the
        // lock.
        button("Start Auto Flip");
        String c = chat();
        assertTrue(c.contains("Auto Flip is locked"), c);
        assertFalse(AutoFlip.running());
    }

    // ----- Order Flip by its key, Rich Seller and F9, reconnect -----

    @Test
    void orderFlipKeyStartsAndStopsTheFlip() throws Exception {
        grant(Module.ORDER_FLIP);
        RenviVex.orderFlipKey.method_1422(class_3675.class_307.field_1668.method_1447(GLFW.GLFW_KEY_O));
        class_304.method_1426();
        // Sixteen ender pearls are put in the selected slot before the key is pressed.
        mc.field_1724.method_31548().method_5447(mc.field_1724.method_31548().method_67532(), new class_1799("minecraft:ender_pearl", 16));
        key(GLFW.GLFW_KEY_O);
        assertTrue(OrderFlip.running(), chat());
        waitFor(() -> mc.sentCommands.stream().anyMatch(c -> c.startsWith("orders")));
        // Asserted again because waitFor does not fail on timeout.
        assertTrue(mc.sentCommands.stream().anyMatch(c -> c.startsWith("orders")), mc.sentCommands.toString());
        key(GLFW.GLFW_KEY_O);
        assertFalse(OrderFlip.running());
        assertTrue(chat().contains("Order Flip OFF"), chat());
    }

    @Test
    void flipStopWhileOffCancelsTheOrderStillOpen() {
        OrderFlip.S.key = "minecraft:ender_pearl";
        OrderFlip.S.order = new OrderFlip.Rec();   // what flip.json remembers after "Order Flip OFF"
        type("/smpt flip stop");
        // /smpt flip stop with a key and an order set while off must move Order Flip into closing.
        assertTrue(OrderFlip.isClosing(), chat());
        OrderFlip.stop("test", false);
        OrderFlip.S = new OrderFlip.Store();
    }

    @Test
    void f9StopsRichSellerAtOnce() throws Exception {
        grant(Module.RICH_SELLER);
        RenviVex.richSellerKey.method_1422(class_3675.class_307.field_1668.method_1447(GLFW.GLFW_KEY_R));
        class_304.method_1426();
        key(GLFW.GLFW_KEY_R);
        assertTrue(RichSeller.running(), chat());
        key(GLFW.GLFW_KEY_F9);
        assertFalse(RichSeller.running());
        assertTrue(chat().contains("Rich Seller OFF (F9)"), chat());
    }

    @Test
    void aReconnectRejoinsThePlayersServerAndResumesRichSeller() throws Exception {
        // Without AUTO_RECONNECT the request is refused, says so, and leaves the connection in
        // place.
        assertFalse(Reconnect.request("test"));
        assertTrue(chat().contains("Auto reconnect is locked"), chat());
        assertNotNull(mc.method_1562());
        grant(Module.RICH_SELLER, Module.AUTO_RECONNECT);
        // Zero delays let the rejoin and resume finish within tick(5).
        Config.INSTANCE.reconnectDelaySec = 0;
        Config.INSTANCE.reconnectResumeDelaySec = 0;
        RichSeller.start();
        assertTrue(Reconnect.request("test"));
        // mc.method_1562() is null as soon as the request is accepted.
        assertNull(mc.method_1562());
        assertEquals("play.example.org", Config.INSTANCE.lastServerIp);
        tick(5);
        assertNotNull(mc.method_1562());
        assertEquals("play.example.org", mc.method_1558().field_3761);
        assertEquals(1, EventLog.counter("reconnect.done"));
        assertTrue(RichSeller.running(), chat());
        RichSeller.stop("test");
    }

    @Test
    void f9StopsAutoFlipWithoutCancellingItsOrders() throws Exception {
        grant(Module.AUTO_FLIP);
        long now = System.currentTimeMillis();
        // A bid and an ask for ender pearls are recorded so Auto Flip has prices to work from when
        // started.
        PriceBook.INSTANCE.recordBid("minecraft:ender_pearl", new Money.Range(10, 10, 10), 0, 6400, "Ender Pearl", now);
        PriceBook.INSTANCE.recordAsk("minecraft:ender_pearl", 64, new Money.Range(1000, 1000, 1000), "Ender Pearl", now);
        menu();
        button("Start Auto Flip");
        button("Start Auto Flip");
        assertTrue(AutoFlip.running() && OrderFlip.running(), chat());
        // An order is noted as placed, so F9 stops with an order on record and the chat must not
        // say "cancelling".
        AutoFlip.notePlaced("minecraft:ender_pearl", 10.01, 64);
        key(GLFW.GLFW_KEY_F9);
        assertFalse(AutoFlip.running() || OrderFlip.running() || OrderFlip.isClosing());
        assertTrue(chat().contains("Auto Flip OFF (F9)"), chat());
        assertFalse(chat().contains("cancelling"), chat());
    }

    // ----- cancel all orders -----

    @Test
    void cancelAllTellsTheResult() throws Exception {
        // "orders" opens an Orders page with Your Orders at slot 0; clicking it opens an empty
        // Your Orders.
        mc.server = new class_310.ServerHook() {
            @Override public void onCommand(String c) {
                if (c.startsWith("orders")) mc.openContainer("Orders (Page 1/3)", List.of(new class_1799("minecraft:chest", 1).name("Your Orders")));
            }
            @Override public void onClick(int syncId, int slotId, int button, class_1713 type) {
                if (slotId == 0 && mc.field_1755.method_25440().getString().startsWith("Orders")) mc.openContainer("Your Orders", List.of());
            }
        };
        type("/smpt order cancelall");
        // Busy right after the command; after it finishes, one more tick runs before chat is
        // checked for the result line.
        assertTrue(OrderBot.busy());
        waitFor(() -> !OrderBot.busy());
        tick(1);
        assertTrue(OrderBot.lastOk, OrderBot.lastMsg);
        assertTrue(chat().contains("Orders: " + OrderBot.lastMsg), chat());
    }

    // ----- library calls -----

    @Test
    void libraryCallsGiveTheirDocumentedResults() {
        Config c = Config.INSTANCE;
        mc.openContainer("Auction House (Page 1/5)", emeraldPage());
        tick(1);
        long now = System.currentTimeMillis();
        assertTrue(Scalper.findPlays(PriceBook.INSTANCE, Portfolio.INSTANCE, c, now).stream()
                .anyMatch(p -> p.type().equals("SNIPE") && p.key().equals("minecraft:emerald")));
        mc.openContainer("Your Items", List.of(ah("minecraft:emerald", 1, "110K")));
        tick(1);
        Scalper.Undercut u = Scalper.undercuts(PriceBook.INSTANCE, Portfolio.INSTANCE, c, now).get(0);
        // All nine page emeralds (100K-107K and 40K) are below the 110K listing.
        assertEquals(9, u.ahead());
        assertEquals(40_000, u.cheapest(), 1);
        // 6000 against 100 is 60x, over the 50x cap; with true instead of false the same call
        // returns null.
        assertEquals("scam: resale 60x what /sell pays for it (max 50x)", ScamGuard.block(200, 6000, 100, false, c));
        assertNull(ScamGuard.block(200, 6000, 100, true, c));
        // 1d 2h is 26 × 3,600,000 = 93,600,000 ms.
        assertEquals(93_600_000, TimedItems.remainingMs(List.of("§7Self-destructs in 1d 2h")));
        // 725 minutes is 12h 5m; 420,000 ms is 7 minutes.
        assertEquals("12h 5m", TimedItems.left(725 * 60_000L));
        assertEquals("7 min ago", Tips.ago(420_000));
    }

    // ----- shutdown -----

    @Test
    void stoppingSavesEverything() throws Exception {
        Portfolio.INSTANCE.onBought("minecraft:stone", 1, 5);
        // The stopping event alone must write the stone purchase to the scalper file and leave
        // prices.json in place.
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        assertTrue(Files.readString(PtFiles.scalper()).contains("minecraft:stone"));
        assertTrue(Files.exists(PtFiles.prices()));
    }
}
