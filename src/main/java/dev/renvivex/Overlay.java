/*
 * Capture reports each new listing through onDeal, which puts a timestamped Tip at the head of a
 * shared deque and, if the config allows, sends a chat note and a sound. The render hooks call
 * renderHud and renderContainer every frame. The HUD reads tips through recent(), which drops
 * expired ones under the same lock and hands back a copy. The container view copies Capture's slot
 * tint and note maps, tints matching slots, and draws the note of the slot under the mouse as a
 * box beside the cursor.
 */
package dev.renvivex;

import net.minecraft.class_1707;
import net.minecraft.class_1735;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_476;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the deals Capture finds: a chat alert with a sound, a recent-deal tip list on the HUD, and in
 * an open chest menu the slot tints and the hovered slot's note. The start's render hooks call the
 * two render methods.
 */
public final class Overlay {
    private Overlay() {}

    /**
     * t is the epoch-ms arrival time that recent() and the HUD's age text measure against.
     */
    record Tip(long t, String name, int lot, Deals.Deal deal) {}

    /** Newest first, at most 20, none older than Tips.maxAgeMs(). */
    private static final ArrayDeque<Tip> RECENT = new ArrayDeque<>();
    private static final int HUD_ROWS = 5;

    /** Capture calls this once per new listing. */
    public static void onDeal(String name, int lot, Deals.Deal d) {
        Config cfg = Config.INSTANCE;
        long now = System.currentTimeMillis();
        // The lock is shared with recent(), so an add and a prune never interleave.
        synchronized (RECENT) {
            // The newest tip goes at the head and the oldest leaves from the tail, so a 21st deal
            // evicts the oldest one.
            RECENT.addFirst(new Tip(now, name, lot, d));
            while (RECENT.size() > 20) RECENT.pollLast();
        }
        if (cfg.dealAlertsInChat) Compat.say("§f" + name + " x" + lot + "\n" + Tips.note(d, lot));
        // The argument is 2.0 for deals that Tips.color marks GREEN and 1.0 for all others.
        if (cfg.dealSounds) Compat.ping(Tips.color(d) == Tips.GREEN ? 2.0f : 1.0f);
    }

    /** The tips still young enough to show, newest first. */
    static List<Tip> recent(long now) {
        synchronized (RECENT) {
            // Expiry happens only here, on read. With a max age of 60000 ms, a tip stamped 61000
            // ms before now is removed.
            RECENT.removeIf(t -> now - t.t() > Tips.maxAgeMs());
            // A copy, so callers can iterate outside the lock.
            return new ArrayList<>(RECENT);
        }
    }

    /** HUD: the newest deals, one line each, with their age. */
    public static void renderHud(class_332 ctx) {
        if (!Config.INSTANCE.hudEnabled) return;
        long now = System.currentTimeMillis();
        List<Tip> tips = recent(now);
        if (tips.isEmpty()) return;
        class_327 tr = class_310.method_1551().field_1772;
        int y = 4;
        ctx.method_25303(tr, "§6RenviVex deals", 4, y, 0xFFFFFFFF);
        // The title sits at y=4 and each row is 10 px lower, so five rows end at y=54.
        for (Tip t : tips.subList(0, Math.min(HUD_ROWS, tips.size()))) {
            y += 10;
            // Only the first line of the note is shown; the limit 2 stops the split after the
            // first newline.
            String head = Tips.note(t.deal(), t.lot()).split("\n", 2)[0];
            ctx.method_25303(tr, head + " §f" + t.name() + " x" + t.lot() + " §a+$" + Money.fmt(t.deal().profit())
                    + " §7" + Tips.ago(now - t.t()), 4, y, 0xFFFFFFFF);
        }
    }

    /** Chest menus: tint the deal slots and show the hovered slot's note. */
    public static void renderContainer(class_437 screen, class_332 ctx, int mouseX, int mouseY) {
        Config cfg = Config.INSTANCE;
        // Returns for any other screen type, or when both highlights and the note overlay are off.
        if (!(screen instanceof class_476 cs) || !(cfg.highlightsEnabled || cfg.overlayEnabled)) return;
        class_1707 menu = cs.method_17577();
        // Both maps are keyed by slot id (field_7874), and the loop looks them up on these copies.
        Map<Integer, Integer> tints = new HashMap<>(Capture.HIGHLIGHTS);
        Map<Integer, String> notes = new HashMap<>(Capture.SLOT_NOTES);
        // A chest screen is 176 wide and 114 + 18 per row high, centred; slot positions are relative to it.
        int rows = menu.method_17388();
        // For a 480×270 screen with 3 rows: left = (480−176)/2 = 152 and top = (270−168)/2 = 51.
        int left = (screen.field_22789 - 176) / 2, top = (screen.field_22790 - (114 + rows * 18)) / 2;
        String hovered = null;
        for (int id = 0; id < menu.field_7761.size(); id++) {
            class_1735 s = menu.field_7761.get(id);
            int x = left + s.field_7873, y = top + s.field_7872;
            Integer c = tints.get(s.field_7874);
            // An existing tint is skipped when highlights are off, but hover detection below still
            // runs.
            if (c != null && cfg.highlightsEnabled) {
                // Plain RGB tints get the same see-through alpha as Tips.GREEN/ORANGE.
                ctx.method_25294(x, y, x + 16, y + 16, (c >>> 24) == 0 ? 0x55000000 | c : c);
            }
            // The hover box reaches one pixel past each side of the 16 px slot. A later matching
            // slot overwrites hovered, even with null if it has no note.
            if (mouseX >= x - 1 && mouseX < x + 17 && mouseY >= y - 1 && mouseY < y + 17) hovered = notes.get(s.field_7874);
        }
        if (hovered == null || !cfg.overlayEnabled) return;
        class_327 tr = class_310.method_1551().field_1772;
        String[] lines = hovered.split("\n");
        int w = 0;
        // The width is measured with each § and the character after it stripped out, since those
        // are formatting codes and take no space.
        for (String l : lines) w = Math.max(w, tr.method_1727(l.replaceAll("§.", "")));
        int x = mouseX + 12, y = mouseY - 12;
        // The box starts 12 px right of the cursor. If it would cross the right edge, it flips to
        // the left side, clamped at 0. Example: width 480, w 100, mouseX 400 gives x = 412; 516 >
        // 480, so x = 284.
        if (x + w + 4 > screen.field_22789) x = Math.max(0, mouseX - 16 - w);
        // The background is padded 3 px around the text and 10 px per line; 0xE0 is its alpha.
        ctx.method_25294(x - 3, y - 3, x + w + 3, y + lines.length * 10 + 1, 0xE0100010);
        for (String l : lines) {
            ctx.method_25303(tr, l, x, y, 0xFFFFFFFF);
            y += 10;
        }
    }
}
