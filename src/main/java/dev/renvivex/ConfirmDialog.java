/*
 * Recognises server pop-up screens and reads their text and buttons with § codes removed. It then
 * judges whether a purchase confirm matches the intended buy. The methods chain through Seen: read
 * builds it, looksLikeConfirm and verify judge it, and pressYes acts on the same screen. describe
 * turns a Seen and its verdict into JSON, and playerMenu tells the player's own screens apart from
 * server ones.
 */
package dev.renvivex;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_339;
import net.minecraft.class_408;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_490;

/**
 * Server pop-up dialogs (screens that are not containers) and "is the player in a menu?".
 */
public final class ConfirmDialog {
    private ConfirmDialog() {}

    /** What a dialog shows: its title, body lines and button labels, colour codes removed. */
    public record Seen(String title, List<String> lines, List<String> buttons) {}

    /**
     * YES matches whole words only, so "buyer" doesn't count. NO matches "cancel" anywhere in a
     * label, and "no" only as a word.
     */
    private static final Pattern YES = Pattern.compile("(?i)\\b(confirm|yes|accept|buy|purchase)\\b");
    /** The same cancel words Capture never auto-clicks. */
    private static final Pattern NO = Pattern.compile("(?i)(cancel|deny|decline|abort|\\bno\\b)");
    /**
     * Unanchored stems, so "purchasing" and "confirmation" count too.
     */
    private static final Pattern ABOUT = Pattern.compile("(?i)(buy|purchas|confirm)");
    /** "Ender Pearl x16" or "16x Ender Pearl". */
    private static final Pattern ITEM_X = Pattern.compile("(?i)^(.+?)\\s+x\\s?(\\d{1,5})$|^(\\d{1,5})\\s?x\\s+(.+)$");
    /**
     * Captures the amount after $, digits with . or , and an optional suffix letter, for
     * Money.parseRangeToken.
     */
    private static final Pattern PRICE = Pattern.compile("\\$\\s?([0-9][0-9.,]*\\s?[kKmMbBtT]?)");

    /** True for a server-sent pop-up: a non-container screen with buttons that isn't chat, the pause menu or ours. */
    public static boolean isDialog(class_437 sc) {
        if (sc == null || sc instanceof class_465 || sc instanceof class_408 || sc instanceof class_433
                || sc instanceof ScalperScreen || sc instanceof HomeScreen || sc instanceof ActivityScreen
                || sc instanceof AlertsScreen || sc instanceof AutoFlipBudgetScreen) return false;
        for (Object o : sc.method_25396()) if (o instanceof class_4185) return true;
        return false;
    }

    public static Seen read(class_437 sc) {
        List<String> lines = new ArrayList<>();
        List<String> buttons = new ArrayList<>();
        for (Object o : sc.method_25396()) {
            // Only class_339 children count: class_4185 ones are buttons, the rest are body lines,
            // and empty labels are skipped.
            if (!(o instanceof class_339 w)) continue;
            String s = strip(w.method_25369().getString());
            if (s.isEmpty()) continue;
            (w instanceof class_4185 ? buttons : lines).add(s);
        }
        return new Seen(strip(sc.method_25440().getString()), List.copyOf(lines), List.copyOf(buttons));
    }

    /** A confirm button and a title or text about buying or confirming. */
    public static boolean looksLikeConfirm(Seen seen) {
        boolean button = false;
        // A confirm button alone isn't enough; the title or a body line must also mention buying
        // or confirming.
        for (String b : seen.buttons()) if (isYes(b)) { button = true; break; }
        if (!button) return false;
        if (ABOUT.matcher(seen.title()).find()) return true;
        for (String l : seen.lines()) if (ABOUT.matcher(l).find()) return true;
        return false;
    }

    /**
     * Checks the dialog against the buy: null when it is this item and amount at no more than
     * maxPrice, else the reason (worded as on the chest-style confirm screen).
     */
    public static String verify(Seen seen, String key, String name, int lot, double maxPrice, Config cfg) {
        List<String> want = new ArrayList<>();
        // Both the given name and the price book's name for key are normalised, and either one can
        // match.
        if (name != null && !name.isBlank()) want.add(ItemInfoBook.normalize(strip(name)));
        if (key != null) want.add(ItemInfoBook.normalize(strip(PriceBook.INSTANCE.nameOf(key))));
        List<String> texts = new ArrayList<>();
        texts.add(seen.title());
        texts.addAll(seen.lines());
        boolean sawItem = false, sawPrice = false;
        for (String t : texts) {
            Matcher m = ITEM_X.matcher(t);
            // A line of the form "name x count" must name the item and show exactly lot. With lot
            // 16, "Ender Pearl x8" returns "it's Ender Pearl x8".
            if (m.find()) {
                String item = (m.group(1) != null ? m.group(1) : m.group(4)).trim();
                int qty = Integer.parseInt(m.group(2) != null ? m.group(2) : m.group(3));
                sawItem = true;
                if (!names(item, want) || qty != lot) return "it's " + item + " x" + qty;
            } else if (names(t, want)) {
                sawItem = true;
            }
            Matcher p = PRICE.matcher(t);
            if (p.find()) {
                // Invalid prices are ignored. A valid one fails only when its low end is more than
                // 0.5 over maxPrice: with maxPrice 100, a low of 100.4 passes and 100.6 fails.
                Money.Range pr = Money.parseRangeToken(p.group(1));
                if (!pr.valid()) continue;
                sawPrice = true;
                if (pr.lo() > maxPrice + 0.5)
                    return "price $" + Money.fmt(pr.mid()) + " is over the $" + Money.fmt(maxPrice) + " limit";
            }
        }
        // Seeing neither item nor price fails unless dialogConfirmBlind is set; seeing only one of
        // them passes.
        if (!sawItem && !sawPrice && !cfg.dialogConfirmBlind) return "couldn't see which item it's for";
        return null;
    }

    private static boolean names(String text, List<String> want) {
        String t = ItemInfoBook.normalize(text);
        // A substring match on normalised text, with empty wanted names skipped.
        for (String w : want) if (!w.isEmpty() && t.contains(w)) return true;
        return false;
    }

    /** Presses the dialog's confirm button (never one with a cancel word); false when there is none. */
    public static boolean pressYes(class_437 sc, Seen seen) {
        for (Object o : sc.method_25396()) {
            // Presses the first button whose stripped label passes isYes; seen is not used.
            if (o instanceof class_4185 b && isYes(strip(b.method_25369().getString()))) {
                b.method_25306();
                return true;
            }
        }
        return false;
    }

    private static boolean isYes(String label) {
        // A cancel word vetoes a label even when it also matches YES or the confirmButton lore
        // rule.
        return !NO.matcher(label).find() && (YES.matcher(label).find() || Rules.loreAny("confirmButton", label));
    }

    public static JsonObject describe(Seen seen, String bad) {
        JsonObject o = new JsonObject();
        o.addProperty("title", seen.title());
        JsonArray lines = new JsonArray();
        seen.lines().forEach(lines::add);
        o.add("lines", lines);
        JsonArray buttons = new JsonArray();
        seen.buttons().forEach(buttons::add);
        o.add("buttons", buttons);
        o.addProperty("verdict", bad == null ? "ok" : bad);
        return o;
    }

    /**
     * The player has a menu of their own open (engines wait): the inventory, chat, settings, this
     * mod's screens. Not the pause menu, server containers or server dialogs.
     */
    public static boolean playerMenu(class_437 s) {
        // The pause menu and server dialogs never count, and a container screen counts only when
        // it is a class_490.
        return s != null && !(s instanceof class_433) && !isDialog(s)
                && (!(s instanceof class_465) || s instanceof class_490);
    }

    private static String strip(String s) {
        return s == null ? "" : s.replaceAll("§.", "").trim();
    }
}
