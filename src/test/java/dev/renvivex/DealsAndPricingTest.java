/*
 * Checks deal spotting on auction and order pages, the daily loss stop and the safe listing price,
 * all against a price book where /sell pays 6,400 for 64 diamonds. Each test starts from new
 * Config, PriceBook and Portfolio singletons built in fresh(). It then either feeds a menu through
 * Capture.tick or calls Safety and Pricer directly. Results are read back from Capture's static
 * maps, the event log and the saved config file.
 */
package dev.renvivex;

import net.minecraft.class_1799;
import net.minecraft.class_310;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DealsAndPricingTest {
    static final String DIA = "minecraft:diamond";
    long now;

    @BeforeEach
    void fresh() {
        // The singletons are replaced rather than cleared, so no price, sale or pause set by an
        // earlier test reaches this one.
        Config.INSTANCE = new Config();
        PriceBook.INSTANCE = new PriceBook();
        Portfolio.INSTANCE = new Portfolio();
        now = System.currentTimeMillis();
        // /sell pays 100 a diamond, and has paid that to us lately.
        PriceBook.INSTANCE.recordInstant(DIA, 64, new Money.Range(6400, 6400, 6400), now);
        PriceBook.INSTANCE.names.put(DIA, "Diamond");
        Portfolio.INSTANCE.sellPaid.put(DIA, new double[]{100, now});
    }

    @Test
    void auctionPageShowsFlipAndShulkerDeals() {
        class_310 mc = class_310.reset();
        mc.openContainer("Auction House", List.of(
                new class_1799(DIA, 64).lore("Price: $3,000"),
                new class_1799(DIA, 64).lore("Price: $6,300"),
                new class_1799("minecraft:shulker_box", 1).lore("Diamond x32", "Gold Ingot x5", "and 3 more...", "Price: $500")));
        Capture.tick(mc);

        // Slot 0 holds 64 diamonds at $3,000 against $6,400 from /sell, a $3,400 gap, so it gets a
        // flip note and the green tint.
        String flip = Capture.SLOT_NOTES.get(0);
        assertNotNull(flip, "a 3k stack that /sell buys for 6.4k is a flip");
        assertTrue(flip.contains("buy here for about $" + Money.fmt(3000)) && flip.contains("then /sell for $" + Money.fmt(6400)), flip);
        assertEquals(Tips.GREEN, Capture.HIGHLIGHTS.get(0));
        assertNull(Capture.SLOT_NOTES.get(1), "100 profit is under flipMinProfit");
        // The shulker lore prices 32 diamonds at $100 each for the $3,200 lower bound; gold has no
        // price in this book and the "3 more" line adds three, which makes the "4 unpriced" in the
        // deal's why text.
        String box = Capture.SLOT_NOTES.get(2);
        assertNotNull(box);
        assertTrue(box.contains("contents worth at least $" + Money.fmt(3200)), box);
        // Only the flip and the shulker count as deals; slot 1's $100 gap adds neither a recent
        // deal nor a deal event.
        assertEquals(2, Capture.RECENT_DEALS.size());
        assertEquals("FLIP", Capture.RECENT_DEALS.get(0).get("kind").getAsString());
        assertTrue(Capture.RECENT_DEALS.get(1).get("why").getAsString().contains("lower bound, 4 unpriced"));
        assertEquals(2, EventLog.lastOfType("deal", 10).size());
    }

    @Test
    void ordersPageMarksAFillFromTheCheapestAsk() {
        PriceBook.INSTANCE.recordAsk("minecraft:gold_ingot", 64, new Money.Range(640, 640, 640), "Gold Ingot", now);
        class_310 mc = class_310.reset();
        // The ask above makes gold $10 a unit, and this order still wants all 64 at $50, so
        // filling it gains (50 − 10) × 64 = $2,560.
        mc.openContainer("Orders (Page 1/3)", List.of(new class_1799("minecraft:gold_ingot", 1).lore("Each: $50", "Delivered: 0/64")));
        Capture.tick(mc);
        String note = Capture.SLOT_NOTES.get(0);
        assertNotNull(note, "64 bought at $10 fill an order paying $50");
        assertTrue(note.contains("buy on the AH for about $" + Money.fmt(10)) && note.contains("this order pays $" + Money.fmt(50))
                && note.contains("+$" + Money.fmt(2560)), note);
    }

    @Test
    void lossLimitPausesBuyingUntilResumed() {
        Config cfg = Config.INSTANCE;
        cfg.dailyLossLimit = 1000;
        Portfolio.Sale s = new Portfolio.Sale();
        // Price and cost basis are totals for the whole sale: 1,000 − 2,500 gives the −1,500
        // window P&L, past the 1,000 limit, and a timestamp one minute back keeps the sale inside
        // the window.
        s.key = DIA; s.qty = 64; s.price = 1000; s.costBasis = 2500; s.ts = now - 60_000;
        Portfolio.INSTANCE.sales.add(s);
        assertEquals(-1500, Safety.windowPnl(), 1e-9);

        String why = Safety.buyBlock();
        assertNotNull(why);
        assertEquals(why, Safety.buyBlock(), "the second call answers the same");
        assertEquals(1, EventLog.lastOfType("safety.dailyStop", 10).size(), "the stop is logged once");
        assertEquals(-1500, EventLog.lastOfType("safety.dailyStop", 1).get(0).data().get("pnl").getAsDouble(), 1e-9);
        // The pause runs more than 11 hours past the stop, and rereading the config file shows it
        // was saved, not only set in memory.
        assertTrue(cfg.safetyPausedUntil > now + 11 * 3_600_000L);
        assertEquals(cfg.safetyPausedUntil, PtFiles.read(PtFiles.config(), Config.class, new Config()).safetyPausedUntil);

        // Resuming clears the pause and stamps safetyResumedAt, which is also written to the
        // config file.
        Safety.resume();
        assertEquals(0, cfg.safetyPausedUntil);
        assertTrue(cfg.safetyResumedAt >= now);
        assertEquals(cfg.safetyResumedAt, PtFiles.read(PtFiles.config(), Config.class, new Config()).safetyResumedAt);
        assertEquals(1, EventLog.lastOfType("safety.resumed", 10).size());
        // Losses before the resume no longer count, so buying is allowed again.
        assertEquals(0, Safety.windowPnl(), 1e-9);
        assertNull(Safety.buyBlock());
    }

    @Test
    void safePriceUndercutsTheBookAndKeepsTheFloor() {
        PriceBook pb = PriceBook.INSTANCE;
        Config cfg = Config.INSTANCE;
        String key = "minecraft:emerald";
        for (double p : new double[]{100, 101, 102})
            pb.recordAsk(key, 1, new Money.Range(p, p, p), "Emerald", now);
        // With zeros in the two trailing arguments, the result is the undercut of the book's
        // cheapest ask, made whole by Math.floor.
        Pricer.Decision d = Pricer.safePrice(pb, key, 1, now, List.of(), cfg, 0, 0);
        assertTrue(d.ok());
        assertEquals(Pricer.Route.AH, d.route());
        assertEquals(Math.floor(Money.beat(new Money.Range(100, 100, 100), cfg.undercutStyle, cfg.stepMaxPct)), d.total());
        assertTrue(d.total() < 100, "one step under the cheapest supported ask");

        // Bought at 98 a unit with a 5% floor margin: the undercut price is under the floor.
        Pricer.Decision low = Pricer.safePrice(pb, key, 1, now, List.of(), cfg, 98, 0.0, 0.05, 0.0, 180);
        assertFalse(low.ok());

        // /sell within the AH premium wins.
        pb.recordInstant(key, 1, new Money.Range(97, 97, 97), now);
        Pricer.Decision o = Pricer.safePrice(pb, key, 1, now, List.of(), cfg, 0, 0);
        assertEquals(Pricer.Route.ORDERS, o.route());
        assertEquals(97, o.total(), 1e-9);
        assertEquals(97, o.ordersTotal(), 1e-9);

        // A book with no asks and no /sell value has no safe price.
        Pricer.Decision none = Pricer.safePrice(pb, "minecraft:stone", 1, now, List.of(), cfg, 0, 0);
        assertFalse(none.ok());
        // A total of −1 marks the missing price.
        assertEquals(-1, none.total());
    }
}
