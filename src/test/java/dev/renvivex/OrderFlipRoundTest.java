/*
 * Runs Order Flip end to end against Server, a scripted game server that answers /orders, the New
 * Order form, /ah and Your Items through menus and chat. setUp clears all registered events before
 * running the client initializer, installs the server hook and sets the command gaps to zero, so
 * tickUntil sets the pace. Every reply to a command, chat line or click goes through later(), and
 * Server's open field says which menu the next click lands on. Tests then assert on the server's
 * fields, the chat lines and the state of OrderBot, OrderFlip and SellEngine.
 */
package dev.renvivex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dev.renvivex.license.Module;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Order Flip through OrderBot and SellEngine, joined by the start, against a scripted /orders and /ah server. */
class OrderFlipRoundTest {
    class_310 mc;
    Server srv;

    @BeforeEach
    void setUp() throws Exception {
        StartTest.grant();
        PtFiles.root = java.nio.file.Files.createTempDirectory("renvivex");   // no listing or order left by another test
        mc = class_310.reset();
        mc.join("play.example.org");
        // Cleared before the initializer registers its handlers, so handlers from earlier tests do
        // not also run.
        Event.clearAll();
        new RenviVex().onInitializeClient();
        srv = new Server();
        mc.server = srv;
        Config c = Config.INSTANCE;
        // With both gaps at zero the next command is ready at once, since commandReadyAt adds the
        // gap to the last command time, so the only waits are the server's one-tick replies.
        c.serverCommandGapMs = 0;
        c.passiveCommandGapMs = 0;
        c.commandWindowMax = 1000;
        c.passiveOpenTimeoutMs = 4000;
    }

    @AfterEach
    void tearDown() {
        // Stops without cancelling, so a test that failed midway does not leave Order Flip running
        // into the next one.
        if (OrderFlip.running()) OrderFlip.stop("test end", false);
    }

    /** Ticks the client (about 200 a second) until the condition holds; false after maxMs. */
    boolean tickUntil(long maxMs, BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time, and the check follows each tick, so even a condition
        // that is already met costs one tick.
        long end = System.currentTimeMillis() + maxMs;
        while (System.currentTimeMillis() < end) {
            mc.method_1574();
            if (done.getAsBoolean()) return true;
            Thread.sleep(5);
        }
        return false;
    }

    @Test
    void ordersThatNeverAnswerEndInNoAnswer() throws Exception {
        // With /orders unanswered and a 300 ms open timeout, the bot has to give up well within
        // the 3 s allowed below.
        srv.answerOrders = false;
        Config.INSTANCE.passiveOpenTimeoutMs = 300;
        long before = System.currentTimeMillis();
        OrderBot.collectWhere(v -> true, "test");
        // The job never finishes inside the call.
        assertTrue(OrderBot.busy());
        assertTrue(OrderBot.lastFinishedAt < before || OrderBot.lastFinishedAt == 0);
        assertTrue(tickUntil(3000, () -> !OrderBot.busy()), OrderBot.status());
        assertFalse(OrderBot.lastOk);
        assertTrue(OrderBot.lastMsg.startsWith("no answer"), OrderBot.lastMsg);
        assertTrue(OrderBot.lastFinishedAt >= before);
        // One retry after unsticking the menu, then it gives up.
        assertEquals(2, mc.sentCommands.stream().filter(s -> s.equals("orders")).count());
        assertTrue(OrderBot.lastOrders.isEmpty());
    }

    @Test
    void placementOverTheCapIsRefusedAndNeverConfirmed() throws Exception {
        // 64 × $12 is $768, and the cap passed is 768 × 1.001 + 1 ≈ $769.77; the form's $768 plus
        // the $500 fee shows $1,268, far over it.
        srv.fee = 500;   // the form shows $1,268 for 64 x $12
        OrderBot.place(new OrderBot.Spec("Diamond", java.util.Map.of(), 64, 12.0, 64 * 12.0 * 1.001 + 1));
        assertTrue(tickUntil(5000, () -> !OrderBot.busy()), OrderBot.status());
        assertFalse(OrderBot.lastOk);
        assertTrue(OrderBot.lastMsg.startsWith("refused: total"), OrderBot.lastMsg);
        // The refusal comes before Confirm, so the server never records a placement.
        assertFalse(srv.placed);
        assertFalse(OrderBot.lastPlacedConfirmed);
    }

    @Test
    void orderFlipPlacesCollectsListsRechecksAndCancels() throws Exception {
        StartTest.grant(Module.ORDER_FLIP);
        Config c = Config.INSTANCE;
        c.flipCollectSec = 60;
        // A top bid of $12 in the book matches the server's top order, which leads to the $12.01
        // price.
        PriceBook.INSTANCE.recordBid("minecraft:diamond", new Money.Range(12, 12, 12), 0, 640, "Diamond",
                System.currentTimeMillis());

        OrderFlip.start(2000, "Diamond");
        assertTrue(OrderFlip.running(), String.join("\n", srv.said()));
        // Reads /orders and /ah, then places 128 at $12.01 (one cent over the top order).
        assertTrue(tickUntil(8000, () -> OrderFlip.S.order != null), OrderFlip.status() + " " + OrderBot.lastMsg);
        // 128 is two 64-stacks at $12.01, $1,537.28 in all, within the $2,000 budget; a third
        // stack would make $2,305.92.
        assertEquals(128, srv.amount);
        assertEquals(12.01, srv.price, 1e-9);
        assertTrue(OrderBot.lastMsg.startsWith("order placed"), OrderBot.lastMsg);
        assertEquals(1, OrderBot.lastOrders.size());
        assertTrue(OrderBot.lastOrders.get(0).is(12.01, 128));

        // Half is delivered: it is collected and credited to the order.
        srv.delivered = 64;
        srv.chat("Steve delivered you 64 Diamond");
        assertTrue(tickUntil(5000, () -> OrderFlip.S.order != null && OrderFlip.S.order.collected == 64
                && !OrderBot.busy()),
                OrderFlip.status() + " " + OrderBot.lastMsg);
        assertTrue(OrderBot.lastMsg.startsWith("collected 64"), OrderBot.lastMsg);

        // The stack goes up on the AH, booked from the "listed" line; a relist asked for under the
        // floor goes up at the floor.
        SellEngine.flipRefresh("minecraft:diamond", 64, 100);
        assertTrue(tickUntil(5000, () -> !Portfolio.INSTANCE.active.isEmpty()), SellEngine.statusLine());
        Portfolio.Listing l = Portfolio.INSTANCE.active.get(0);
        assertEquals("engine", l.source);
        assertEquals(64, l.lot);
        // The floor is per unit, so the lot's price is floorUnit × 64 rounded up; Math.ceil makes
        // it whole, so the rounded price in the /ah sell command is the same number.
        assertEquals(Math.ceil(OrderFlip.floorUnit(System.currentTimeMillis()) * 64), l.price, 1e-9);
        assertEquals(List.of(l.price), srv.listed);
        assertTrue(mc.sentCommands.contains("ah sell " + Math.round(l.price)));

        // The listing is re-checked in Your Items (fresh, so nothing is taken back).
        assertTrue(tickUntil(5000, () -> srv.itemsOpened > 0), OrderFlip.status());

        // Stop with cancel: the open half of the order is cancelled.
        assertTrue(tickUntil(3000, () -> !OrderBot.busy() && !SellEngine.busy()));
        OrderFlip.stop("test", true);
        assertTrue(tickUntil(5000, () -> !OrderFlip.running()), OrderFlip.status() + " " + OrderBot.status());
        // Cancelling goes through Your Orders, Edit Order and Confirm Cancel, and the server
        // refunds the unfilled 64 × $12.01 = $768.64.
        assertTrue(srv.cancelled);
        assertTrue(OrderBot.lastOk && OrderBot.lastMsg.startsWith("cancelled 1"), OrderBot.lastMsg);
        assertTrue(OrderFlip.S.order == null);
        assertTrue(srv.said().stream().anyMatch(s -> s.contains("its buy order is closed")), String.join("\n", srv.said()));
    }

    @Test
    void aNewStartByThePlayerReportsOnlyItsOwnRun() throws Exception {
        StartTest.grant(Module.ORDER_FLIP);
        PriceBook.INSTANCE.recordBid("minecraft:diamond", new Money.Range(12, 12, 12), 0, 640, "Diamond",
                System.currentTimeMillis());
        // Starts through the chat command, as a player would, with a 2k budget.
        mc.method_1562().method_45730("smpt flip start 2k Diamond");
        assertTrue(tickUntil(8000, () -> OrderFlip.S.order != null), OrderFlip.status());
        srv.delivered = 64;
        srv.chat("Steve delivered you 64 Diamond");
        // bought counts the 64 collected from this run's order.
        assertTrue(tickUntil(5000, () -> OrderFlip.S.bought == 64 && !OrderBot.busy()), OrderFlip.status());
        mc.method_1562().method_45730("smpt flip stop cancel");
        assertTrue(tickUntil(5000, () -> !OrderFlip.running()), OrderFlip.status());
        // A new start counts from zero: nothing bought yet, no round ordered.
        mc.method_1562().method_45730("smpt flip start 10k Diamond");
        // The bare status command prints the run's summary, which for the new run must read
        // "bought 0 for $0,".
        mc.method_1562().method_45730("smpt flip");
        assertTrue(srv.said().stream().anyMatch(s -> s.contains("bought 0 for $0,")), String.join("\n", srv.said()));
        assertEquals(0, OrderFlip.S.rounds);
    }

    @Test
    void theKeyOnAHeldItemWhoseFullStackIsUnder64OrdersLikeTheNameStart() throws Exception {
        StartTest.grant(Module.ORDER_FLIP);
        // Ender pearls: x16 lots on the AH at $400-$430, a top buy order of $15. The 16 held are
        // listed first, then the order is planned with x16 as the item's full stack.
        srv.id = "minecraft:ender_pearl";
        srv.name = "Ender Pearl";
        srv.top = 15;
        srv.ask = 400;
        srv.lot = 16;
        Config.INSTANCE.flipBudget = 2000;
        // One tick with the AH open, then the menu is closed, so the listings are read before the
        // key press and no menu is open when it comes.
        srv.openAh();                           // the player has seen the AH
        mc.method_1574();
        srv.closeMenu();
        // Sets the key to O, puts 16 pearls in the held slot and then presses the key.
        RenviVex.orderFlipKey.method_1422(class_3675.class_307.field_1668.method_1447(GLFW.GLFW_KEY_O));
        class_304.method_1426();
        mc.field_1724.method_31548().method_5447(mc.field_1724.method_31548().method_67532(), new class_1799(srv.id, 16));
        class_304.method_1420(class_3675.class_307.field_1668.method_1447(GLFW.GLFW_KEY_O));
        assertTrue(tickUntil(8000, () -> srv.placed), String.join("\n", srv.said()));
        assertEquals(15.01, srv.price, 1e-9);
        assertTrue(srv.said().stream().anyMatch(s -> s.contains("x16 sells")), String.join("\n", srv.said()));
    }

    @Test
    void aServerThatStopsAnsweringIsRejoinedAndTheFlipRunsAgain() throws Exception {
        StartTest.grant(Module.ORDER_FLIP, Module.AUTO_RECONNECT);
        Config c = Config.INSTANCE;
        // A 1 s reconnect delay leaves time to see the flip stop while the client is away.
        c.reconnectDelaySec = 1;
        c.reconnectResumeDelaySec = 0;
        srv.answerOrders = false;
        PriceBook.INSTANCE.recordBid("minecraft:diamond", new Money.Range(12, 12, 12), 0, 640, "Diamond",
                System.currentTimeMillis());
        mc.method_1562().method_45730("smpt flip start 2k Diamond");
        assertTrue(OrderFlip.running(), String.join("\n", srv.said()));
        // /orders is asked twice, then a reconnect: the flip stops while the player is away.
        assertTrue(tickUntil(12_000, () -> Reconnect.busy() && mc.method_1558() == null), OrderFlip.status());
        assertEquals("play.example.org", c.lastServerIp);
        assertTrue(tickUntil(2000, () -> !OrderFlip.running()), OrderFlip.status());
        assertTrue(tickUntil(5000, () -> !Reconnect.busy()), Reconnect.status());
        assertEquals("play.example.org", mc.method_1558().field_3761);
        assertEquals(1, EventLog.counter("reconnect.done"));
        assertTrue(OrderFlip.running(), String.join("\n", srv.said()));
        assertEquals("Diamond", OrderFlip.S.name);
    }

    /** The game server: /orders with Your Orders, the New Order form, /ah and Your Items. */
    class Server implements class_310.ServerHook {
        /** The item traded, its top buy order, and the lot and lowest price of Bob's AH listings. */
        String id = "minecraft:diamond", name = "Diamond";
        double top = 12, ask = 1000;
        int lot = 64;
        /**
         * placed, amount and price are set when Confirm is clicked on a filled form; the test sets
         * delivered, and Collect Items sets collected.
         */
        boolean answerOrders = true, placed, cancelled;
        int amount, delivered, collected, itemsOpened, fee;
        double price;
        /**
         * open names the menu on show and picks the branch in onClick; typing is the form field
         * waiting for a chat reply, or null.
         */
        String open = "", typing;
        int typedAmount;
        double typedPrice;
        /**
         * The held stack count and the price from the last /ah sell, kept until the listing is
         * confirmed.
         */
        int sellLot;
        double sellPrice;
        /**
         * Prices of confirmed listings; they show again on /ah as the player's own and in Your
         * Items.
         */
        final List<Double> listed = new ArrayList<>();

        List<String> said() {
            List<String> out = new ArrayList<>();
            for (class_2561 t : mc.field_1705.method_1743().messages) out.add(t.getString());
            return out;
        }

        void chat(String line) {
            mc.serverChat(class_2561.method_43470(line), false);
        }

        /** Server replies arrive on a later tick. */
        void later(Runnable r) {
            // mc.execute queues the reply instead of opening the menu inside the command or click
            // that caused it.
            mc.execute(r);
        }

        class_1799 button(String id, String name, String... lore) {
            return new class_1799(id, 1).name(name).lore(lore);
        }

        void show(String title, String what, List<class_1799> stacks) {
            open = what;
            mc.openContainer(title, stacks);
        }

        /**
         * Used both when a menu closes and before a chat prompt; with open empty, onClick ignores
         * clicks until a new menu is shown.
         */
        void closeMenu() {
            open = "";
            mc.field_1724.field_7512 = mc.field_1724.field_7498;
            mc.method_1507(null);
        }

        List<class_1799> slots(int n) {
            List<class_1799> s = new ArrayList<>();
            // Filled with the empty stack, which ItemInfo keys as minecraft:air.
            for (int i = 0; i < n; i++) s.add(class_1799.field_8037);
            return s;
        }

        void openOrders() {
            List<class_1799> s = slots(54);
            // Two rival orders, the top one and one $0.50 lower with 100 of 640 delivered; slot 49
            // opens Your Orders and slot 50 opens the New Order form.
            s.set(0, new class_1799(id, 1).lore("Each: $" + top, "Delivered: 0/640"));
            s.set(1, new class_1799(id, 1).lore("Each: $" + (top - 0.5), "Delivered: 100/640"));
            s.set(49, button("minecraft:chest", "Your Orders"));
            s.set(50, button("minecraft:oak_sign", "Create Order"));
            show("Orders (Page 1/1)", "orders", s);
        }

        void openYours() {
            List<class_1799> s = slots(54);
            // The player's order shows only after placement and until it is cancelled or fully
            // collected.
            if (placed && !cancelled && collected < amount)
                s.set(0, new class_1799(id, 1).lore("Each: $" + price, "Delivered: " + delivered + "/" + amount));
            show("Your Orders", "yours", s);
        }

        void openNew() {
            List<class_1799> s = slots(27);
            // The Total line appears only once both amount and price are typed, and it includes
            // the fee, so 64 × 12 + 500 reads "Total: $1,268.00".
            s.set(4, new class_1799(id, 1).lore(typedAmount > 0 && typedPrice > 0
                    ? new String[]{"Total: $" + String.format(java.util.Locale.ROOT, "%,.2f", typedAmount * typedPrice + fee)} : new String[0]));
            s.set(11, button("minecraft:paper", "Set Amount", "Amount: " + typedAmount));
            s.set(13, button("minecraft:gold_nugget", "Set Price", "Each: $" + typedPrice));
            s.set(15, button("minecraft:lime_wool", "Confirm"));
            show("New Order", "new", s);
        }

        void openAh() {
            List<class_1799> s = slots(54);
            // Four rival lots at ask, ask + 10, ask + 20 and ask + 30, then the player's own
            // listings from slot 4.
            for (int i = 0; i < 4; i++)
                s.set(i, new class_1799(id, lot).lore("Price: $" + (ask + 10 * i), "Seller: Bob"));
            for (int i = 0; i < listed.size(); i++)
                s.set(4 + i, new class_1799(id, lot).lore("Price: $" + Math.round(listed.get(i)), "Seller: Player"));
            s.set(51, button("minecraft:chest", "Your Items"));
            show("Auction House (Page 1/1)", "ah", s);
        }

        void openItems() {
            // Counted so a test can tell that the re-check reached Your Items.
            itemsOpened++;
            List<class_1799> s = slots(54);
            for (int i = 0; i < listed.size(); i++)
                s.set(i, new class_1799(id, lot).lore("Price: $" + Math.round(listed.get(i)), "Listed: 0m ago"));
            show("Your Items", "items", s);
        }

        void confirm(String title, String what) {
            List<class_1799> s = slots(27);
            s.set(11, button("minecraft:lime_wool", "Confirm"));
            s.set(15, button("minecraft:red_wool", "Cancel"));
            show(title, what, s);
        }

        @Override
        public void onCommand(String command) {
            // "ah sell " is tested before plain "ah", since every /ah sell command also starts
            // with "ah".
            if (command.startsWith("orders")) {
                if (answerOrders) later(this::openOrders);
            } else if (command.startsWith("ah sell ")) {
                int sel = mc.field_1724.method_31548().method_67532();
                class_1799 hand = mc.field_1724.method_31548().method_5438(sel);
                // substring(8) skips the "ah sell " prefix; the lot and price wait for Confirm.
                sellLot = hand.method_7947();
                sellPrice = Double.parseDouble(command.substring(8));
                later(() -> confirm("Confirm Listing", "confirmList"));
            } else if (command.startsWith("ah")) {
                later(this::openAh);
            }
        }

        @Override
        public void onChat(String message) {
            // Chat counts only while a form field waits for it; the reply reopens the form with
            // the new value and clears typing.
            if ("amount".equals(typing)) typedAmount = Integer.parseInt(message.trim());
            else if ("price".equals(typing)) typedPrice = Double.parseDouble(message.trim());
            if (typing != null) later(this::openNew);
            typing = null;
        }

        @Override
        public void onClose(int syncId) {
            open = "";
        }

        @Override
        public void onClick(int syncId, int slot, int button, class_1713 type) {
            // Clicks go to the menu named by open; slots with no meaning there, and any click
            // after closeMenu, do nothing.
            switch (open) {
                case "orders" -> {
                    if (slot == 49) later(this::openYours);
                    if (slot == 50) later(this::openNew);
                }
                case "yours" -> {
                    if (slot == 0) later(() -> {
                        List<class_1799> s = slots(27);
                        s.set(11, button("minecraft:hopper", "Collect Items"));
                        s.set(15, button("minecraft:barrier", "Cancel Order"));
                        show("Edit Order", "edit", s);
                    });
                }
                case "edit" -> {
                    if (slot == 11) later(() -> {
                        // Collect gives only the part of the delivery not yet collected, then
                        // marks all of it collected and redraws Your Orders.
                        mc.field_1724.method_31548().method_7394(new class_1799(id, delivered - collected));
                        collected = delivered;
                        openYours();
                    });
                    if (slot == 15) later(() -> confirm("Confirm Cancel", "confirmCancel"));
                }
                case "confirmCancel" -> {
                    if (slot == 11) later(() -> {
                        cancelled = true;
                        // The refund covers the undelivered amount at the order price.
                        chat("You cancelled your order for " + name + " and got $" + (amount - delivered) * price + " back.");
                        openYours();
                    });
                }
                // The whole branch, slot check included, runs on the later tick.
                case "new" -> later(() -> {
                    if (slot == 11 || slot == 13) {
                        typing = slot == 11 ? "amount" : "price";
                        closeMenu();
                        chat("Type the " + typing + " in chat.");
                    } else if (slot == 15 && typedAmount > 0 && typedPrice > 0) {
                        placed = true;
                        amount = typedAmount;
                        price = typedPrice;
                        closeMenu();
                        chat("You placed an order for " + amount + " " + name + " at $" + price + " each.");
                    }
                });
                case "confirmList" -> {
                    if (slot == 11) later(() -> {
                        int sel = mc.field_1724.method_31548().method_67532();
                        // Listing empties the held slot, records the price for /ah and Your Items,
                        // and reports the held lot size.
                        mc.field_1724.method_31548().method_5447(sel, class_1799.field_8037);
                        listed.add(sellPrice);
                        closeMenu();
                        chat("You listed " + name + " x" + sellLot + " for $" + Math.round(sellPrice));
                    });
                }
                case "ah" -> {
                    if (slot == 51) later(this::openItems);
                }
                default -> { }
            }
        }
    }
}
