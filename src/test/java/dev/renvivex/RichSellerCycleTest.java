/*
 * Runs the Rich Seller cycle end to end. The inner Server hook answers each sent command by
 * opening a container and each click by moving items, so the loop of sell, confirm, take back,
 * relist and rebuy runs with no real server. start() grants the module, resets the client, runs
 * onInitializeClient, installs the hook and sends the key press; each test then polls with
 * waitFor, which keeps calling mc.method_1574 so the program's steps advance. The prices list,
 * keepsListing and takeClicks are shared between the hook and the assertions: the hook writes them
 * and the tests read them.
 */
package dev.renvivex;

import static org.junit.jupiter.api.Assertions.*;

import dev.renvivex.license.Module;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1661;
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

/** Rich Seller through the joined program: a scripted server answers Rich Seller's commands and clicks. */
class RichSellerCycleTest {
    class_310 mc;
    /**
     * Every price parsed from an "ah sell <n>" command, in send order; listedAt(n) reads the n-th,
     * and the hook's listing lore and listed line use the last.
     */
    final List<Long> prices = new ArrayList<>();
    boolean keepsListing;   // the server ignores a take-back click and shows the listing again
    /**
     * Counts every click made while a "Your Items" container is open, whatever the slot; the retry
     * test expects exactly three.
     */
    int takeClicks;

    /** The joined program with Rich Seller granted, a $5K diamond in slot 12, and its key pressed. */
    @BeforeEach
    void start() throws Exception {
        StartTest.grant(Module.RICH_SELLER);
        PtFiles.root = java.nio.file.Files.createTempDirectory("renvivex");   // no listing left by another test
        mc = class_310.reset();
        Event.clearAll();
        new RenviVex().onInitializeClient();
        mc.server = new Server();
        // Five seconds before a listing is taken back; the first test checks that at least 4000 ms
        // pass between seeing the listing and the second sell.
        Config.INSTANCE.richListSec = 5;
        inv().method_5447(12, new class_1799("minecraft:diamond", 1));
        // One diamond at a known $5000; the rebuy limit of 6250 asserted later is 1.25 × 5000, and
        // the rebuy is expected at 5000.
        PriceBook.INSTANCE.recordInstant("minecraft:diamond", 1, new Money.Range(5000, 5000, 5000), System.currentTimeMillis());

        // The key is bound to R before the press is sent, so the press reaches richSellerKey and
        // the cycle starts with no further input.
        RenviVex.richSellerKey.method_1422(class_3675.class_307.field_1668.method_1447(GLFW.GLFW_KEY_R));
        class_304.method_1426();
        class_304.method_1420(class_3675.class_307.field_1668.method_1447(GLFW.GLFW_KEY_R));
    }

    /**
     * Rich Seller is stopped after every test so its loop stops sending commands.
     */
    @AfterEach
    void off() { RichSeller.stop("test"); }

    class_1661 inv() { return mc.field_1724.method_31548(); }

    /**
     * Gives an empty string when no screen is open, so the hook's string comparisons never meet
     * null.
     */
    String title() { return mc.field_1755 == null ? "" : mc.field_1755.method_25440().getString(); }

    static class_1799 confirm() { return new class_1799("minecraft:lime_stained_glass_pane", 1).name("Confirm"); }

    static class_1799 diamond(String price) { return new class_1799("minecraft:diamond", 1).lore("Price: $" + price); }

    /**
     * Polls for up to 20 seconds, calling mc.method_1574 and sleeping 20 ms each round; on timeout
     * the assertion message shows every sent command and the chat.
     */
    void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) { mc.method_1574(); Thread.sleep(20); }
        assertTrue(done.getAsBoolean(), mc.sentCommands + "\n" + chat());
    }

    String chat() {
        StringBuilder b = new StringBuilder();
        // Removes each section sign and the character after it, so colour codes don't break the
        // plain-text contains checks.
        for (class_2561 t : mc.field_1705.method_1743().messages) b.append(t.getString().replaceAll("§.", "")).append('\n');
        return b.toString();
    }

    int diamonds() {
        int n = 0;
        // Sums stack sizes over the 36 slots 0-35 only.
        for (int i = 0; i < 36; i++) if (ItemInfo.key(inv().method_5438(i)).equals("minecraft:diamond")) n += inv().method_5438(i).method_7947();
        return n;
    }

    /** The ledger holds one rich listing, at the price of the n-th sell command. */
    boolean listedAt(int n) {
        var a = Portfolio.INSTANCE.active;
        // True only with exactly one active entry, from source "rich", priced at the n-th recorded
        // sell; prices.size() > n guards the get.
        return prices.size() > n && a.size() == 1 && "rich".equals(a.get(0).source) && a.get(0).price == prices.get(n);
    }

    long sells() { return mc.sentCommands.stream().filter(c -> c.startsWith("ah sell ")).count(); }

    /** The game server: menus for /ah sell, /ah, Your Items and a search; a clicked item goes where the server puts it. */
    class Server implements class_310.ServerHook {
        /**
         * "ah sell <n>" records n from character 8 onward and opens Confirm Listing with a copy of
         * the selected slot's stack and Confirm at slot 1; "ah" opens 54 slots with Your Items at
         * 51; "ah Diamond" opens one diamond at 5K; any other command opens nothing.
         */
        @Override public void onCommand(String c) {
            if (c.startsWith("ah sell ")) {
                prices.add(Long.parseLong(c.substring(8)));
                mc.openContainer("Confirm Listing", List.of(inv().method_5438(inv().method_67532()).method_7972(), confirm()));
            } else if (c.equals("ah")) {
                List<class_1799> page = new ArrayList<>();
                for (int i = 0; i < 54; i++) page.add(i == 51 ? new class_1799("minecraft:chest", 1).name("Your Items") : class_1799.field_8037);
                mc.openContainer("Auction House (Page 1/3)", page);
            } else if (c.equals("ah Diamond")) {
                mc.openContainer("Auction House (Page 1/1)", List.of(diamond("5K")));
            }
        }

        @Override public void onClick(int syncId, int slotId, int button, class_1713 type) {
            String t = title();
            // Whatever the click put on the cursor is kept as took before the cursor is emptied,
            // so a clicked listing can be shown again in Confirm Purchase.
            class_1799 took = mc.field_1724.field_7512.method_34255();
            mc.field_1724.field_7512.method_34254(class_1799.field_8037);   // the server keeps what was clicked
            if (t.equals("Your Items")) takeClicks++;
            // Confirming empties the selected slot, closes the screen and posts the listed line
            // with the latest price, which is when the diamond leaves the inventory.
            if (t.equals("Confirm Listing") && slotId == 1) {
                inv().method_5447(inv().method_67532(), class_1799.field_8037);
                mc.field_1724.method_7346();
                server("You listed Diamond for $" + prices.get(prices.size() - 1));
            } else if (t.startsWith("Auction House (Page 1/3)") && slotId == 51 || t.equals("Your Items") && keepsListing) {
                mc.openContainer("Your Items", List.of(diamond(String.valueOf(prices.get(prices.size() - 1)))));
            } else if (t.equals("Your Items") && slotId == 0) {
                inv().method_7394(new class_1799("minecraft:diamond", 1));
                mc.openContainer("Your Items", List.of());
            } else if (t.equals("Auction House (Page 1/1)") && slotId == 0) {
                // Confirm Purchase shows the clicked diamond beside Confirm; confirming at slot 1
                // adds a diamond and posts the bought line at $5K.
                mc.openContainer("Confirm Purchase", List.of(took, confirm()));
            } else if (t.equals("Confirm Purchase") && slotId == 1) {
                inv().method_7394(new class_1799("minecraft:diamond", 1));
                mc.field_1724.method_7346();
                server("You bought Diamond for $5K");
            }
        }
    }

    void server(String line) { mc.serverChat(class_2561.method_43470(line), false); }

    @Test
    void listsAtARichPriceTakesItBackAndRebuysTheSoldOne() throws Exception {
        waitFor(() -> listedAt(0));
        // The first price must lie within richMinPrice to richMaxPrice, both ends included.
        assertTrue(prices.get(0) >= Config.INSTANCE.richMinPrice && prices.get(0) <= Config.INSTANCE.richMaxPrice, prices.toString());
        assertEquals(0, diamonds(), "the diamond is on the AH");
        long listedAt = System.currentTimeMillis();

        // its time is over: /ah -> Your Items -> taken back to its own slot, then listed again
        waitFor(() -> sells() == 2);
        // With richListSec at 5, the second sell must not come less than about four seconds after
        // the first listing was seen.
        assertTrue(System.currentTimeMillis() - listedAt >= 4000);
        // Exactly three commands: the first sell, one "ah" to reach Your Items, then the relist.
        assertEquals(List.of("ah sell " + prices.get(0), "ah", "ah sell " + prices.get(1)), mc.sentCommands);
        assertEquals(1, EventLog.counter("rich.homed"));   // it went back to slot 12 before its next turn
        waitFor(() -> listedAt(1));

        // it sells: announced, and the same item bought back under its value limit
        server("Steve bought your Diamond for $" + prices.get(1));
        // The buy limit shown must be 6250, that is 5000 × 1.25.
        assertTrue(chat().contains("buying another Diamond x1 (max $" + Money.fmt(6250) + ")"), chat());
        waitFor(() -> chat().contains("bought another Diamond x1 for $" + Money.fmt(5000)));
        assertTrue(mc.sentCommands.contains("ah Diamond"), mc.sentCommands.toString());
        waitFor(() -> ItemInfo.key(inv().method_5438(12)).equals("minecraft:diamond"));   // back in its own slot
    }

    @Test
    void aTakeBackThatNeverArrivesIsRetriedTwiceThenCountedAsAFailure() throws Exception {
        // Every later Your Items click reopens the listing, so the diamond never comes back.
        keepsListing = true;
        waitFor(() -> listedAt(0));
        waitFor(() -> takeClicks == 1);   // its time is over: taken back
        waitFor(() -> EventLog.counter("rich.fail") == 1);
        // A fourth click would mean more than two retries.
        assertEquals(3, takeClicks);   // the first click and two retries, then the step gives up
    }
}
