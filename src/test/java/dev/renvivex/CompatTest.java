/*
 * Tests Compat against a fresh client stub from class_310.reset: reading click commands and
 * colours from text, sending commands, and queued inventory clicks that run one per tick and stop
 * when the screen changes.
 */
package dev.renvivex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.List;

import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CompatTest {
    class_310 mc;

    @BeforeEach
    void setUp() {
        mc = class_310.reset();
    }

    @Test
    void clickCommandsKeepsRunCommandsInOrderWithoutDuplicates() {
        var yes = class_2561.method_43470("[Yes]").method_27694(s -> s.method_10958(new class_2558.class_10609("/ah confirm")));
        // The child adds no click event of its own but inherits the parent's, and this must not
        // produce a second entry.
        yes.method_10852(class_2561.method_43470(" inherits")); // same command through the parent style
        var msg = class_2561.method_43470("Buy it? ").method_10852(yes)
                .method_10852(class_2561.method_43470("[Site]").method_27694(s -> s.method_10958(new class_2558.class_10608(URI.create("https://x.example")))))
                .method_10852(class_2561.method_43470("[No]").method_27694(s -> s.method_10958(new class_2558.class_10609("ah cancel"))));
        // The URL click is skipped, and each command keeps its slash as written.
        assertEquals(List.of("/ah confirm", "ah cancel"), Compat.clickCommands(msg));
        assertEquals(List.of(), Compat.clickCommands(class_2561.method_43470("plain")));
    }

    @Test
    void colorOfPrefersLegacyCodeThenInheritedStyle() {
        // A legacy § code wins over the style colour, and the last one before the text counts: §7
        // then §f gives white.
        assertEquals(0xFFFFFF, Compat.colorOf(class_2561.method_43470("§7» §fLowest Price")));
        assertEquals(0xAAAAAA, Compat.colorOf(class_2561.method_43470("» Recent").color(0xAAAAAA)));
        // Colour set on an empty parent, text in a child: the child inherits it.
        assertEquals(0xFFFFFF, Compat.colorOf(class_2561.method_43473().color(0xFFFFFF).method_10852(class_2561.method_43470("Lowest"))));
        // §r drops the legacy colour; the style colour is used.
        assertEquals(0x55FF55, Compat.colorOf(class_2561.method_43470("§7§rHigh").color(0x55FF55)));
        // -1 means no colour was found at all.
        assertEquals(-1, Compat.colorOf(class_2561.method_43470("no colour")));
    }

    @Test
    void sendCommandStripsSlashAndSendsOnce() {
        // Surrounding spaces and a leading slash are stripped, and a blank command is dropped.
        Compat.sendCommand("  /ah sell 5 ");
        Compat.sendCommand("   ");
        assertEquals(List.of("ah sell 5"), mc.sentCommands);
        mc.method_18099();
        Compat.sendCommand("leave");
        // After method_18099, no further command is recorded.
        assertEquals(1, mc.sentCommands.size());
    }

    @Test
    void splitStackMovesExactlySizeOneStepPerTick() {
        class_746 p = mc.field_1724;
        class_1661 inv = p.method_31548();
        inv.method_5447(9, new class_1799("diamond", 64));
        // Splitting 5 off a stack of 64 in slot 9 into slot 10 queues seven clicks that drain over
        // ticks, leaving 59 and 5 and an empty cursor.
        Compat.splitStack(p, 9, 10, 5);
        assertTrue(Compat.actionsPending());
        for (int i = 0; i < 10; i++) mc.method_1574();
        assertFalse(Compat.actionsPending());
        assertEquals(59, inv.method_5438(9).method_7947());
        assertEquals(5, inv.method_5438(10).method_7947());
        assertTrue(p.field_7512.method_34255().method_7960());
        assertEquals(7, mc.clicks.size());
        // size >= count: nothing to do
        Compat.splitStack(p, 10, 11, 5);
        assertFalse(Compat.actionsPending());
    }

    @Test
    void gateDropsTheRestWhenTheMenuChanged() {
        class_746 p = mc.field_1724;
        p.method_31548().method_5447(9, new class_1799("diamond", 10));
        p.method_31548().method_5447(10, new class_1799("diamond", 60));
        // The merge is queued as clicks, and opening a container partway through must drop the
        // rest.
        Compat.mergeStacks(p, 9, 10); // first click runs at once
        mc.openContainer("Auction House", List.of(new class_1799("stone", 1)));
        for (int i = 0; i < 5; i++) mc.method_1574();
        assertFalse(Compat.actionsPending());
        assertEquals(1, mc.clicks.size());
        // Only the first click ran, so the 10 items from slot 9 stay on the cursor of field_7498's
        // handler.
        assertEquals(10, p.field_7498.method_34255().method_7947());
    }
}
