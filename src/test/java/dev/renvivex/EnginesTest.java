/*
 * Exercises Auto Flip's item picking and its hand-off to Order Flip, the reconnect flow with Rich
 * Seller, reading and pressing a server confirm dialog, and small helpers in CraftTrader and
 * PassiveEngine. The tick methods of AutoFlip and Reconnect are hooked to the end-of-tick event
 * once for the whole class, so each mc.method_1574() call in a test also runs them. Each test gets
 * a reset client and a licence with no modules until it grants some. A start time t0 limits which
 * logged events the test counts.
 */
package dev.renvivex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import dev.renvivex.license.Module;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_490;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EnginesTest {
    static class_310 mc;
    static long t0;

    @BeforeAll
    static void hooks() {
        ClientTickEvents.END_CLIENT_TICK.register(AutoFlip::tick);
        ClientTickEvents.END_CLIENT_TICK.register(Reconnect::tick);
    }

    @BeforeEach
    void setUp() throws Exception {
        mc = class_310.reset();
        StartTest.grant();
        t0 = System.currentTimeMillis();
    }

    /**
     * Filters the log since t0 to one event type and returns just the data payloads, so events
     * from earlier tests are never counted.
     */
    static List<com.google.gson.JsonObject> events(String type) {
        return EventLog.since(t0).stream().filter(e -> e.type().equals(type)).map(EventLog.Event::data).toList();
    }

    static String chat() {
        StringBuilder b = new StringBuilder();
        for (class_2561 t : mc.field_1705.method_1743().messages) b.append(t.getString()).append('\n');
        return b.toString();
    }

    /**
     * Records a per-unit bid and a 64-stack ask for one item; the gap between the bid and the
     * stack price over 64 is the margin the picks rank on, for example pearls at 10 against 1,000
     * / 64 ≈ 15.63.
     */
    static void seed(String key, String name, double bid, double stack, long now) {
        PriceBook.INSTANCE.recordBid(key, new Money.Range(bid, bid, bid), 0, 6400, name, now);
        PriceBook.INSTANCE.recordAsk(key, 64, new Money.Range(stack, stack, stack), name, now);
    }

    @Test
    void autoFlipMovesToTheNextItem() throws Exception {
        StartTest.grant(Module.AUTO_FLIP);
        Config.INSTANCE.autoFlipBudget = 100_000;
        long now = System.currentTimeMillis();
        seed("minecraft:ender_pearl", "Ender Pearl", 10, 1000, now);      // best margin per item
        // Blaze rods gain about 3.44 a unit (23.44 against 20) and slime balls about 0.94 (5.94
        // against 5), which is the order the picks follow after the pearl.
        seed("minecraft:blaze_rod", "Blaze Rod", 20, 1500, now);
        seed("minecraft:slime_ball", "Slime Ball", 5, 380, now);
        // Gold's stack works out to 1,900 / 64 ≈ 29.69 a unit, below its bid of 30.
        seed("minecraft:gold_ingot", "Gold Ingot", 30, 1900, now);         // under the 15% margin

        AutoFlip.begin();
        assertTrue(AutoFlip.running());
        assertTrue(OrderFlip.running());
        assertEquals("minecraft:ender_pearl", OrderFlip.S.key);
        assertEquals("Ender Pearl", events("aflip.pick").get(0).get("name").getAsString());

        // Order Flip finds it doesn't pay: the item is skipped and the next one starts on a tick.
        OrderFlip.stop("doesn't pay right now: test", false);
        assertFalse(OrderFlip.running());
        mc.method_1574();
        assertEquals("minecraft:blaze_rod", OrderFlip.S.key);
        assertEquals(30, events("aflip.skip").get(0).get("forMin").getAsInt());

        // Moving on: wind down while its stock is listed, then switch once.
        AutoFlip.moveOnSoon("minecraft:blaze_rod", "no deliveries in 10 min");
        // atRoundEnd reads the count still listed: 3 units up gives WIND_DOWN and none gives
        // SWITCH, but the SWITCH is handed out once, so the next empty round answers AGAIN.
        assertEquals(AutoFlip.Next.WIND_DOWN, AutoFlip.atRoundEnd("minecraft:blaze_rod", 3, now));
        assertEquals(AutoFlip.Next.SWITCH, AutoFlip.atRoundEnd("minecraft:blaze_rod", 0, now));
        assertEquals(AutoFlip.Next.AGAIN, AutoFlip.atRoundEnd("minecraft:blaze_rod", 0, now));
        assertEquals(1, events("aflip.moveOn").size());
        OrderFlip.endSegment("auto flip: next item");
        mc.method_1574();
        assertEquals("minecraft:slime_ball", OrderFlip.S.key);
        assertTrue(events("aflip.pick").stream().noneMatch(o -> o.get("key").getAsString().equals("minecraft:gold_ingot")));

        // Stopping: off first, so Order Flip stops for good and cancels its orders.
        AutoFlip.notePlaced("minecraft:slime_ball", 5.01, 64);
        AutoFlip.stop("test over", true);
        assertFalse(AutoFlip.running());
        // Stopping Auto Flip leaves Order Flip closing rather than stopped; it stops running only
        // after its own stop.
        assertTrue(OrderFlip.isClosing());
        OrderFlip.stop("test over", false);       // a second stop ends the closing
        assertFalse(OrderFlip.running());
    }

    @Test
    void reconnectNeedsAServerAndRunsOnceAtATime() throws Exception {
        StartTest.grant(Module.AUTO_RECONNECT, Module.RICH_SELLER);
        Config c = Config.INSTANCE;
        // Zero delays let the whole reconnect finish within the few ticks the loop below allows.
        c.reconnectDelaySec = 0;
        c.reconnectResumeDelaySec = 0;
        RichSeller.start();
        assertTrue(RichSeller.running());
        assertFalse(Reconnect.request("Rich Seller: no answer"), "no server entry: no server to rejoin");
        assertEquals(1, events("reconnect.skip").size());
        assertNotNull(mc.method_1562());

        mc.join("play.example");
        assertTrue(Reconnect.request("Rich Seller: no answer"));
        assertTrue(Reconnect.busy());
        assertNull(mc.field_1724);
        RichSeller.tick(mc);                 // the seller sees the disconnect and pauses
        assertFalse(RichSeller.running());
        assertTrue(Reconnect.request("again"), "a second request joins the one under way");

        for (int i = 0; i < 5 && Reconnect.busy(); i++) mc.method_1574();
        assertFalse(Reconnect.busy());
        assertEquals("play.example", mc.method_1558().field_3761);
        assertNotNull(mc.field_1724);
        assertTrue(RichSeller.running());
        // Exactly one of each event shows that the second request joined the running reconnect
        // instead of starting another.
        for (String ev : new String[]{"reconnect.start", "reconnect.connect", "reconnect.joined", "reconnect.done"})
            assertEquals(1, events(ev).size(), ev);
    }

    /** A server dialog: a title, a body line and two buttons. */
    static final class Dialog extends class_437 {
        /**
         * Set by the button callbacks, so the test can tell which button the code pressed.
         */
        boolean confirmed, cancelled;

        Dialog() { super(class_2561.method_43470("§6Confirm Purchase")); }

        @Override
        protected void method_25426() {
            method_37063(new class_339(0, 0, 100, 10, class_2561.method_43470("Ender Pearl x16")) {});
            method_37063(new class_339(0, 10, 100, 10, class_2561.method_43470("Price: $1,200")) {});
            // Cancel comes first in the widget order, so pressing the first button would press
            // Cancel; the assertions below check that Confirm was pressed.
            method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> cancelled = true).method_46434(0, 20, 50, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("§aConfirm"), b -> confirmed = true).method_46434(50, 20, 50, 20).method_46431());
        }
    }

    @Test
    void confirmDialogReadVerifiedAndPressed() {
        Dialog d = new Dialog();
        mc.method_1507(d);
        assertTrue(ConfirmDialog.isDialog(d));
        assertFalse(ConfirmDialog.playerMenu(d), "a server dialog isn't the player's menu");
        assertTrue(ConfirmDialog.playerMenu(new class_490(mc.field_1724)));
        assertFalse(ConfirmDialog.playerMenu(null));

        ConfirmDialog.Seen seen = ConfirmDialog.read(d);
        assertEquals("Confirm Purchase", seen.title());
        assertEquals(List.of("Cancel", "Confirm"), seen.buttons());
        assertTrue(ConfirmDialog.looksLikeConfirm(seen));
        Config c = Config.INSTANCE;
        // Against the shown Ender Pearl x16 at $1,200, the right item, count 16 and a $1,500 limit
        // pass with null, while count 32, a $1,000 limit or another item each return a reason
        // string.
        assertNull(ConfirmDialog.verify(seen, "minecraft:ender_pearl", "Ender Pearl", 16, 1500, c));
        assertEquals("it's Ender Pearl x16", ConfirmDialog.verify(seen, "minecraft:ender_pearl", "Ender Pearl", 32, 1500, c));
        assertTrue(ConfirmDialog.verify(seen, "minecraft:ender_pearl", "Ender Pearl", 16, 1000, c).startsWith("price $"));
        assertTrue(ConfirmDialog.verify(seen, "minecraft:blaze_rod", "Blaze Rod", 16, 1500, c).startsWith("it's Ender Pearl"));

        assertTrue(ConfirmDialog.pressYes(d, seen));
        assertTrue(d.confirmed);
        assertFalse(d.cancelled);
        assertEquals("ok", ConfirmDialog.describe(seen, null).get("verdict").getAsString());
    }

    @Test
    void helpersEdgeCases() {
        // Our own order shows rounded down; a rival shown one step above is not ours.
        assertTrue(CraftTrader.near(12, 12.35));
        assertFalse(CraftTrader.near(13, 12.35));
        // A server that truncates shows 1,299 as 1.29K.
        assertTrue(PassiveEngine.shortDisplayMatches(Money.bucketOf(1290), 1299));
        assertFalse(PassiveEngine.shortDisplayMatches(Money.bucketOf(1290), 1310));
        assertFalse(PassiveEngine.shortDisplayMatches(Money.bucketOf(1290), 0));

        var inv = mc.field_1724.method_31548();
        inv.method_5447(0, new class_1799("minecraft:ender_pearl", 16));
        inv.method_5447(35, new class_1799("minecraft:ender_pearl", 5));
        inv.method_5447(7, new class_1799("minecraft:blaze_rod", 3));
        // Slots 0 and 35 hold 16 and 5 pearls, 21 in all; an empty key matches nothing.
        assertEquals(21, CraftTrader.countInv(mc, "minecraft:ender_pearl"));
        assertEquals(0, CraftTrader.countInv(mc, ""));
        // Three of the 36 counted slots are filled, leaving 33 free.
        assertEquals(33, CraftTrader.freeSlots(mc));

        // The gate: the larger of the set and learned gaps, and the server's cooldown when later.
        Config c = Config.INSTANCE;
        long now = System.currentTimeMillis();
        Capture.lastCommandAt = now;
        Capture.cooldownUntil = 0;
        c.serverCommandGapMs = 900;
        // A cooldownUntil of 0 is already past, so the ready time is lastCommandAt plus the 900 ms
        // gap.
        assertEquals(now + 900, PassiveEngine.commandReadyAt(c));
        Capture.cooldownUntil = now + 5000;
        assertEquals(now + 5000, PassiveEngine.commandReadyAt(c));
    }
}
