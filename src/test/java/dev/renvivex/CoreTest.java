/*
 * Tests the parsing and persistence core against real files under PtFiles: lore and chat rules,
 * rule fallback on broken files, config migration, backup recovery, the licence gate, Money
 * formatting and parsing, and the event log. Each test leaves the rules folder and the Money flags
 * at their defaults, so later tests start from the same state.
 */
package dev.renvivex;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.renvivex.license.Module;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CoreTest {
    @AfterEach
    void defaults() throws Exception {
        // Deleting the rule files and reloading restores the built-in rules, since a test may have
        // written broken ones.
        for (String f : new String[]{"chat.json", "lore.json"}) Files.deleteIfExists(PtFiles.rules().resolve(f));
        Rules.reload();
        Money.truncate = false;
        Money.sig3 = true;
    }

    @Test
    void priceBookReadsAnAuctionPageThroughTheLoreRule() {
        // The price rule must find the price among the other lore lines and strip colour codes.
        List<String> lore = List.of("§7Seller: Steve", "§6Price: §e$12.5K", "§7Time left: 1d 2h");
        Money.Range r = Capture.loreRange("price", lore);
        // An abbreviated price is a range of half a display step either way: 12.5K with a step of
        // 100 means 12,450 to 12,550.
        assertEquals(12450, r.lo(), 1e-6);
        assertEquals(12550, r.hi(), 1e-6);
        assertFalse(Capture.loreRange("price", List.of("Price: ask the seller")).valid());
        // For a written range, lo comes from the lower end: 1.2K gives 1,150.
        assertEquals(1150, Capture.loreRange("price", List.of("Price: $1.2K - $1.3K")).lo(), 1e-6);

        PriceBook pb = new PriceBook();
        pb.recordPage(List.of(new PriceBook.Seen("minecraft:diamond", "Diamond", 64, r),
                new PriceBook.Seen("minecraft:diamond", "Diamond", 64, Capture.loreRange("price", List.of("Price: $13,000")))), 1000);
        var asks = pb.asks.get(ItemInfoBook.book("minecraft:diamond", 64));
        assertEquals(2, asks.size());
        assertTrue(asks.values().stream().anyMatch(a -> a.lo == 13000 && a.hi == 13000));
        // The progress rule has two groups: delivered and wanted.
        var m = Rules.lore("orderProgress", List.of("Each: $12.35", "§7Delivered: §a10§7/64"));
        assertEquals("10", m.group(1));
        assertEquals("64", m.group(2));
    }

    @Test
    void defaultChatRulesReadTradeLines() {
        Rules.ChatHit s = Rules.chat("sold", "§aSteve bought your Diamond x64 for $12.5K");
        assertEquals("Steve", s.g("player"));
        assertEquals("Diamond", s.g("item"));
        assertEquals(64, s.qty());
        // 12.5K in chat reads as a range whose midpoint is 12,500.
        assertEquals(12500, s.priceRange().mid(), 1e-6);
        // No qty shown counts as one; a group the rule lacks is null.
        assertEquals(1, Rules.chat("sold", "Steve bought your Totem of Undying for $9,500").qty());
        assertNull(Rules.chat("alreadyBought", "This item has already been bought!").g("item"));
        // A delivery to us is not our delivery into an order.
        assertNull(Rules.chat("delivered", "Steve delivered you 64 Diamond"));
        // A line about our own purchase must not match the sold rule.
        assertNull(Rules.chat("sold", "You bought Diamond x64 for $12.5K"));
        // Screens are classified by title after colour codes are removed, and a title without a
        // page counts as page 1.
        assertEquals(Rules.ScreenType.YOUR_ORDERS, Rules.classify("§8Your Orders"));
        assertEquals(Rules.ScreenType.ORDERS, Rules.classify("Orders (Page 2/3)"));
        assertEquals(2, Rules.page("Orders (Page 2/3)"));
        assertEquals(1, Rules.page("Your Items"));
        assertTrue(Rules.compileErrors().isEmpty());
        assertTrue(Files.exists(PtFiles.rules().resolve("chat.json")), "defaults are copied for tuning");
        // Each successful match counts a hit under its rule name.
        assertTrue(Rules.hits().get("sold") >= 1);
    }

    @Test
    void badRuleFilesFallBackToTheDefaults() throws Exception {
        Files.createDirectories(PtFiles.rules());
        Files.writeString(PtFiles.rules().resolve("chat.json"),
                "{\"sold\": \"(?<player>\\\\w+ bought\", \"listed\": \"^Auctioned (?<item>.+) for \\\\$(?<price>\\\\S+)\"}");
        // A truncated JSON object makes the whole lore file fall back.
        Files.writeString(PtFiles.rules().resolve("lore.json"), "{\"price\": ");
        Rules.reload();
        List<String> errs = Rules.compileErrors();
        assertTrue(errs.stream().anyMatch(e -> e.startsWith("chat.json sold: Unclosed group")), errs.toString());
        assertTrue(errs.stream().anyMatch(e -> e.startsWith("lore.json: bad JSON")), errs.toString());
        // Only the broken rule falls back to its default; the valid listed override stays in use.
        assertNotNull(Rules.chat("sold", "Steve bought your Diamond for $5"));
        assertEquals("Diamond", Rules.chat("listed", "Auctioned Diamond for $5").g("item"));
        assertTrue(Capture.loreRange("price", List.of("Price: $5")).valid());
    }

    @Test
    void configLoadMigratesOldFilesAndClamps() throws Exception {
        Files.createDirectories(PtFiles.root);
        // A version 1 file holds percent values and an old field, which load must convert and
        // clamp before saving the current version.
        Files.writeString(PtFiles.config(), "{\"configVersion\":1,\"stepMaxPct\":5,\"priceDisplay\":\"ROUND\","
                + "\"passiveCommandGapMs\":500,\"serverCommandGapMs\":9000,\"dailyLossLimit\":-5,"
                + "\"focusHoldPrice\":250,\"learnBlockBelow\":0.5,\"minMarginPct\":8}");
        Config.load();
        Config c = Config.INSTANCE;
        // Percentages become fractions: 5 becomes 0.05 and 8 becomes 0.08.
        assertEquals(0.05, c.stepMaxPct, 1e-9);
        // The old ROUND display maps to SIG3, which also sets Money.sig3.
        assertEquals("SIG3", c.priceDisplay);
        assertTrue(Money.sig3);
        // Out-of-range values are clamped: the gaps 500 and 9000 become 32 and 2000, and a
        // negative loss limit becomes 0, which Safety treats as off.
        assertEquals(32, c.passiveCommandGapMs);
        assertEquals(2000, c.serverCommandGapMs);
        assertEquals(0, c.dailyLossLimit);
        // The single focus hold price moves into the lot map under key 1.
        assertEquals(250.0, c.focusHoldLots.get("1"));
        // 0.5 is clamped down to 0.25.
        assertEquals(0.25, c.learnBlockBelow, 1e-9);
        assertEquals(0.08, c.minMarginPct, 1e-9);
        JsonObject saved = JsonParser.parseString(Files.readString(PtFiles.config())).getAsJsonObject();
        assertEquals(24, saved.get("configVersion").getAsInt());
    }

    @Test
    void brokenStateFileIsRestoredFromItsBackup() throws Exception {
        Path p = PtFiles.root.resolve("flip-test.json");
        // The second write must keep the first content as a backup, which read returns once the
        // main file is broken.
        PtFiles.write(p, List.of(1, 2));
        PtFiles.write(p, List.of(3));
        Files.writeString(p, "{broken");
        // Gson reads the numbers back as doubles.
        assertEquals(List.of(1.0, 2.0), PtFiles.read(p, List.class, List.of()));
        assertTrue(PtFiles.recoveryNote.contains("restored the last good copy"));
    }

    @Test
    void lockedFeatureSaysWhyAndPassesOnlyWithTheModule() throws Exception {
        // The locked case prints one chat message naming the feature and the activation command.
        class_310 mc = class_310.reset();
        var chat = mc.field_1705.method_1743().messages;
        assertFalse(Licensing.allow(Module.DEBUG_EXPORT, "Debug export"));
        assertEquals("§cDebug export is locked:§r not activated — /smpt activate <key>.", chat.get(chat.size() - 1).getString());
        StartTest.grant(Module.AUTO_FLIP);
        int n = chat.size();
        assertTrue(Licensing.allow(Module.AUTO_FLIP, "Auto Flip"));
        // An allowed module adds no chat message.
        assertEquals(n, chat.size());
        StartTest.grant();
    }

    @Test
    void moneyFormatsParsesAndUndercuts() {
        assertEquals("12.35", Money.fmt(12.35));
        // 999,999 rounds to three significant figures, giving 1m.
        assertEquals("1m", Money.fmt(999_999));
        assertEquals("-1.5k", Money.fmt(-1500));
        for (double v : new double[]{1000, 12_345, 987_654, 2.5e9}) {
            double back = Money.parse("$" + Money.fmt(v));
            // Formatting and then parsing stays within 1% for values from a thousand to billions.
            assertTrue(back >= 1000 && Math.abs(back - v) / v < 0.01, v + " -> " + back);
        }
        assertEquals(19_900, Money.parse("costs $19,900 today"));
        // A value without a dollar sign is not parsed and gives -1.
        assertEquals(-1, Money.parse("500k"));
        Money.truncate = true;
        // With truncate on, 1299 shows as 1.29k and that token's range starts at 1290, so the
        // bucket still contains the true value.
        assertEquals("1.29k", Money.fmt(1299));
        assertEquals(1290, Money.parseRangeToken("1.29k").lo(), 1e-6);
        assertTrue(Money.bucketOf(1299).contains(1299));
        Money.truncate = false;
        // AUTO undercuts one display step while that costs at most stepMaxPct, else one coin.
        Money.Range ref = Money.parseRangeToken("12.5K");
        assertEquals(12_449, Money.beat(ref, "AUTO", 0.02), 1e-6);
        Money.Range exact = new Money.Range(1_000_000, 1_000_000, 1_000_000);
        // An exact million has no display step to undercut within 0.1%, so AUTO takes one coin
        // off.
        assertEquals(999_999, Money.beat(exact, "AUTO", 0.001), 1e-6);
        // No reference price gives -1.
        assertEquals(-1, Money.beat(Money.Range.NONE, "AUTO", 0.02));
        // Combining a shown range with an exact amount inside it yields the exact amount.
        Money.Range paid = Money.both(Money.parseRangeToken("1.2K"), new Money.Range(1234, 1234, 1234));
        assertEquals(1234, paid.mid(), 1e-6);
    }

    @Test
    void eventLinesKeepTypesAndReachTheDailyFileOnFlush() throws Exception {
        // The trailing key without a value is stored as JSON null.
        EventLog.log("trade.sold", "price", 12.5, "ok", true, "type", Rules.ScreenType.AUCTION, "odd");
        EventLog.log("trade.sold", "price", 99);
        EventLog.count("reconcile.unsorted");
        // flush writes pending lines to today's file, named with the basic ISO date.
        EventLog.flush();
        Path f = PtFiles.logs().resolve("events-" + java.time.LocalDate.now()
                .format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE) + ".jsonl");
        List<String> lines = Files.readAllLines(f);
        String ln = lines.stream().filter(l -> l.contains("12.5")).findFirst().orElseThrow();
        assertTrue(ln.startsWith("{\"t\":") && ln.contains("\"type\":\"trade.sold\""), ln);
        JsonObject d = JsonParser.parseString(ln.substring(ln.indexOf("\"data\":") + 7, ln.length() - 1)).getAsJsonObject();
        assertTrue(d.get("ok").getAsBoolean());
        assertEquals("AUCTION", d.get("type").getAsString());
        assertEquals(2, EventLog.counter("trade.sold"));
        assertEquals(1, EventLog.counter("reconcile.unsorted"));
        // count only bumps a counter and writes no line.
        assertFalse(lines.stream().anyMatch(l -> l.contains("reconcile.unsorted")));
        var last = EventLog.lastOfType("trade.sold", 5);
        // lastOfType lists the newest event first.
        assertEquals(99, last.get(0).data().get("price").getAsInt());
        assertTrue(last.get(1).data().get("odd").isJsonNull());
    }
}
