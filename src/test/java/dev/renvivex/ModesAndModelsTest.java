/*
 * Covers the licence gate on starting modes, one mode stopping another, the one-time cheap-listing
 * alert with its tint and HUD line, licence-gated yield booking and the parsing of enchanted gear
 * keys. Each test starts and ends with no modules granted. tearDown also stops Rich Seller, so a
 * running seller never carries into the next test.
 */
package dev.renvivex;

import dev.renvivex.license.Module;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_332;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ModesAndModelsTest {
    class_310 mc;

    @BeforeEach
    void setUp() throws Exception {
        mc = class_310.reset();
        StartTest.grant();
    }

    @AfterEach
    void tearDown() throws Exception {
        RichSeller.stop("test over");
        StartTest.grant();
    }

    List<String> chat() {
        List<String> out = new ArrayList<>();
        // § codes are stripped so the lines can be compared to plain text.
        mc.field_1705.method_1743().messages.forEach(t -> out.add(t.getString().replaceAll("§.", "")));
        return out;
    }

    @Test
    void modeRefusedWithoutLicenceStopsNothing() throws Exception {
        StartTest.grant(Module.RICH_SELLER);
        RichSeller.start();
        // Order Flip is not licensed here, so the start is refused before it claims the mode,
        // leaving Rich Seller running.
        OrderFlip.start(100_000, null);
        assertFalse(OrderFlip.running());
        assertTrue(RichSeller.running(), "the licence is checked before the other modes stop");
        assertTrue(chat().contains("Order Flip is locked: not activated — /smpt activate <key>."), chat().toString());
    }

    @Test
    void licensedClaimStopsTheRunningMode() throws Exception {
        StartTest.grant(Module.RICH_SELLER, Module.ORDER_FLIP);
        RichSeller.start();
        assertTrue(RichSeller.running());
        // The claim stops the running Rich Seller and says in chat which mode took over.
        assertTrue(Modes.claim(Modes.Mode.ORDER_FLIP));
        assertFalse(RichSeller.running());
        assertTrue(chat().stream().anyMatch(l -> l.startsWith("Rich Seller OFF (Order Flip started)")), chat().toString());
    }

    @Test
    void dealOnAhPageAlertsOnceAcrossRefreshes() {
        List<class_1799> page = new ArrayList<>();
        // Five swords near $100K and one at $30K; the cheap one lands in slot 5.
        for (String p : new String[]{"100K", "101K", "102K", "103K", "104K", "30K"})
            page.add(new class_1799("minecraft:diamond_sword", 1).lore("Price: $" + p));
        mc.openContainer("Auction House (Page 1/5)", page);
        Capture.tick(mc);
        mc.openContainer("Auction House (Page 1/5)", page);      // the same listings after a refresh
        Capture.tick(mc);
        // The same page seen twice still gives one chat alert and one sound, so a refresh does not
        // repeat the deal.
        assertEquals(1, chat().stream().filter(l -> l.contains("Cheap listing")).count(), chat().toString());
        assertEquals(1, mc.method_1483().played.size());
        // The deal slot (the sixth) is tinted in the open menu, and the HUD tip list shows the deal.
        assertEquals(Map.of(5, Tips.ORANGE), Capture.HIGHLIGHTS);
        class_332 ctx = new class_332();
        Overlay.renderContainer(mc.field_1755, ctx, 0, 0);
        assertEquals(1, ctx.fills.size());
        Overlay.renderHud(ctx);
        assertTrue(ctx.drawn.stream().anyMatch(s -> s.contains("Cheap listing") && s.contains("s ago")), ctx.drawn.toString());
    }

    @Test
    void slotYieldBooksOnlyWhileLicensed() throws Exception {
        // Without the licence the sale is not booked; the same call books it once the module is
        // granted.
        SlotYield.onSale("minecraft:diamond", 1, 500, System.currentTimeMillis());
        assertEquals(0, EventLog.counter("yield.sale"));
        StartTest.grant(Module.SLOT_YIELD);
        SlotYield.onSale("minecraft:diamond", 1, 500, System.currentTimeMillis());
        assertEquals(1, EventLog.counter("yield.sale"));
    }

    @Test
    void enchantModelAcceptsOnlyEnchantedGearKeys() {
        assertNull(EnchantModel.parse(null));
        // Gear with no enchantments, written with or without empty braces, parses to null, and the
        // [dur2] and [name=...] suffixes are skipped when the item and enchantments are read.
        assertNull(EnchantModel.parse("minecraft:diamond_sword[dur2]"));
        assertNull(EnchantModel.parse("minecraft:diamond_sword{}[dur2]"));
        EnchantModel.Gear g = EnchantModel.parse("minecraft:diamond_pickaxe{efficiency=5,mending=1}[dur2][name=Big Pick]");
        assertEquals("minecraft:diamond_pickaxe", g.item());
        assertEquals(Map.of("efficiency", 5, "mending", 1), g.enchants());
    }
}
