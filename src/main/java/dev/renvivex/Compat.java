/*
 * Wraps the client calls the rest of the mod relies on: chat output, sending commands, reading
 * click actions, queued inventory clicks, closing screens, reading colours, a sound and opening a
 * folder. A call made where method_18854 is false re-posts itself through mc.execute. Clicks go
 * through the gate: enqueue adds a group of steps under one op id, and post and runOne run one
 * step per posted task. A failed step drops the rest of its group, and closeContainer and
 * unstickServerMenu empty the gate.
 */
package dev.renvivex;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_156;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2815;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_746;

/** Version-sensitive client actions: chat, commands, gated clicks, inventory moves, sound, files. */
public final class Compat {
    private Compat() {
    }

    /** Set when the player clicks a slot (Capture). */
    public static volatile long userActiveAt;

    // The action gate: one queued step per client tick, posted with mc.execute. A step belongs to
    // an operation and to the player it was queued for; when its check fails, the rest of that
    // operation is dropped.
    private record Step(int op, class_746 player, java.util.function.Predicate<class_310> run) {
    }

    /**
     * All gate fields are read and written under GATE's monitor; the steps themselves run outside
     * it.
     */
    private static final ArrayDeque<Step> GATE = new ArrayDeque<>();
    private static boolean stepRunning;
    private static class_310 pumpOn; // the client a pump is posted to, or null
    /**
     * Each enqueue call takes the next value, so runOne can drop exactly the steps of a failed
     * group.
     */
    private static int nextOp;

    // ---------------------------------------------------------------- chat and commands

    public static void say(String s) {
        say(class_2561.method_43470(s));
    }

    public static void say(class_2561 t) {
        class_310 mc = class_310.method_1551();
        if (mc == null || t == null) return;
        // When method_18854 is false the message is re-posted; on the re-run, a missing field_1705
        // drops it silently.
        if (!mc.method_18854()) {
            mc.execute(() -> say(t));
            return;
        }
        if (mc.field_1705 == null) return;
        mc.field_1705.method_1743().method_1812(t);
    }

    /** Sends a command (no slash needed); the Fabric COMMAND event feeds Capture.onCommand. */
    public static void sendCommand(String cmd) {
        if (cmd == null) return;
        String c = cmd.trim();
        // A leading slash and surrounding spaces are removed, and a blank command is ignored.
        if (c.startsWith("/")) c = c.substring(1).trim();
        if (c.isBlank()) return;
        class_310 mc = class_310.method_1551();
        if (!mc.method_18854()) {
            String fc = c;
            mc.execute(() -> sendCommand(fc));
            return;
        }
        if (mc.method_1562() == null) return;
        mc.method_1562().method_45730(c);
    }

    /** The run-command actions behind the clickable parts of a chat line, in order, without duplicates. */
    public static List<String> clickCommands(class_2561 msg) {
        List<String> out = new ArrayList<>();
        if (msg == null) return out;
        // Returning Optional.empty() keeps method_27658 visiting every segment, so every
        // run-command action is collected.
        msg.method_27658((style, text) -> {
            if (style.method_10970() instanceof class_2558.class_10609 rc && rc.comp_3506() != null
                    && !out.contains(rc.comp_3506())) out.add(rc.comp_3506());
            return Optional.empty();
        }, class_2583.field_24360);
        return out;
    }

    /** Capture.onCommand's note of every outgoing command; nothing here needs it. */
    public static void onAnyCommand(String c) {
    }

    // ---------------------------------------------------------------- the action gate

    public static boolean actionsPending() {
        synchronized (GATE) {
            return !GATE.isEmpty() || stepRunning;
        }
    }

    private static void clearGate() {
        synchronized (GATE) {
            GATE.clear();
        }
    }

    @SafeVarargs
    private static void enqueue(java.util.function.Predicate<class_310>... steps) {
        class_310 mc = class_310.method_1551();
        // Nothing is queued without mc.field_1724.
        if (mc.field_1724 == null) return;
        boolean runNow;
        synchronized (GATE) {
            GATE.removeIf(x -> x.player() != mc.field_1724); // left over from an earlier player
            int op = ++nextOp;
            for (var s : steps) GATE.add(new Step(op, mc.field_1724, s));
            // The first step runs inline only when no pump is posted, no step is running and
            // method_18854 holds. Otherwise a post is made unless one is already pending, so at
            // most one pump is in flight per client.
            runNow = pumpOn != mc && !stepRunning && mc.method_18854();
            if (!runNow && pumpOn != mc) post(mc);
        }
        // runOne runs the step outside the GATE lock; it takes the lock only to poll and for its
        // bookkeeping.
        if (runNow) runOne(mc);
    }

    private static void post(class_310 mc) {
        // pumpOn marks a post in flight. The task clears it before running, so runOne's finally
        // block can post the next pump.
        pumpOn = mc;
        mc.execute(() -> {
            synchronized (GATE) {
                if (pumpOn == mc) pumpOn = null;
            }
            runOne(mc);
        });
    }

    /** Runs the next step, then keeps the gate busy until the next tick. */
    private static void runOne(class_310 mc) {
        Step s;
        synchronized (GATE) {
            s = GATE.poll();
            if (s == null) return;
            stepRunning = true;
        }
        boolean ok = false;
        try {
            // A step runs only if field_1724 is still the one it was queued for and field_1761 is
            // present. A false result, a changed field_1724 or an exception all count as failure.
            ok = mc.field_1724 != null && mc.field_1724 == s.player() && mc.field_1761 != null && s.run().test(mc);
        } catch (RuntimeException e) {
            EventLog.error("compat.gate", e.toString());
        } finally {
            synchronized (GATE) {
                stepRunning = false;
                // On failure every remaining step of the same op is removed, so a multi-click move
                // never continues halfway.
                if (!ok) GATE.removeIf(x -> x.op() == s.op());
                // Another pump is posted after every step, even with an empty queue; that later
                // runOne finds nothing and stops, which keeps each step one post apart from the
                // next.
                if (pumpOn != mc) post(mc);
            }
        }
    }

    /** A plain left click on a slot of the open menu, if it is still the menu with this syncId. */
    public static void clickSlot(int syncId, int slot) {
        enqueue(mc -> {
            class_746 p = mc.field_1724;
            class_1703 h = p.field_7512;
            // The step fails, and its op is dropped, when the open handler's field_7763 no longer
            // equals syncId or the slot is out of range.
            if (h.field_7763 != syncId || slot < 0 || slot >= h.field_7761.size()) return false;
            mc.field_1761.method_2906(syncId, slot, 0, class_1713.field_7790, p);
            return true;
        });
    }

    /** Handler slot id of player-inventory index i (0-8 hotbar), or -1. */
    private static int slotOf(class_746 p, int i) {
        // Scans the open handler's slots; a -1 result makes the invClick step fail.
        for (class_1735 s : p.field_7512.field_7761) {
            if (s.field_7871 == p.method_31548() && s.field_7875 == i) return s.field_7874;
        }
        return -1;
    }

    /** A click on the slot of inventory index inv, in the handler that was current when queued. */
    private static java.util.function.Predicate<class_310> invClick(int syncId, int inv, int button, class_1713 type, boolean onlyWithCursor) {
        return mc -> {
            class_746 p = mc.field_1724;
            if (p.field_7512.field_7763 != syncId) return false;
            // With onlyWithCursor set, the step succeeds without clicking when
            // method_34255().method_7960() is true; the three-click moves use this for their last
            // click.
            if (onlyWithCursor && p.field_7512.method_34255().method_7960()) return true;
            int slot = slotOf(p, inv);
            if (slot < 0) return false;
            mc.field_1761.method_2906(syncId, slot, button, type, p);
            return true;
        };
    }

    public static void swapToHotbar(class_746 p, int invIndex, int hotbar) {
        if (p == null || hotbar < 0 || hotbar > 8) return;
        // The hotbar index is passed as the button of a field_7791 click.
        enqueue(invClick(p.field_7512.field_7763, invIndex, hotbar, class_1713.field_7791, false));
    }

    public static void moveInventorySlot(class_746 p, int from, int to) {
        if (p == null || from == to) return;
        int sync = p.field_7512.field_7763;
        // If either end is 0-8, a single field_7791 click does the move, with that index as the
        // button; moving 20 to 3 clicks 20's slot with button 3. Otherwise it takes three
        // field_7790 clicks, on from, to and from again.
        if (to < 9) enqueue(invClick(sync, from, to, class_1713.field_7791, false));
        else if (from < 9) enqueue(invClick(sync, to, from, class_1713.field_7791, false));
        else enqueue(invClick(sync, from, 0, class_1713.field_7790, false), invClick(sync, to, 0, class_1713.field_7790, false),
                invClick(sync, from, 0, class_1713.field_7790, true));
    }

    /** Puts exactly size items from src into the empty dst: pick up, size right-clicks, put the rest back. */
    public static void splitStack(class_746 p, int src, int dst, int size) {
        // Does nothing when size is 0 or not below the source count. A source of 64 with size 16
        // gives one click on src, 16 button-1 clicks on dst and a final click on src: 18 steps in
        // one op.
        if (p == null || size <= 0 || size >= p.method_31548().method_5438(src).method_7947()) return;
        int sync = p.field_7512.field_7763;
        List<java.util.function.Predicate<class_310>> steps = new ArrayList<>();
        steps.add(invClick(sync, src, 0, class_1713.field_7790, false));
        for (int i = 0; i < size; i++) steps.add(invClick(sync, dst, 1, class_1713.field_7790, false));
        steps.add(invClick(sync, src, 0, class_1713.field_7790, false));
        enqueueAll(steps);
    }

    @SuppressWarnings("unchecked")
    private static void enqueueAll(List<java.util.function.Predicate<class_310>> steps) {
        // A generic array can't be created, so the list goes through a raw Predicate array, hence
        // the unchecked suppression.
        enqueue(steps.toArray(new java.util.function.Predicate[0]));
    }

    /** Merges the partial stack at from into the one at into; what does not fit goes back. */
    public static void mergeStacks(class_746 p, int from, int into) {
        if (p == null || from == into) return;
        int sync = p.field_7512.field_7763;
        enqueue(invClick(sync, from, 0, class_1713.field_7790, false), invClick(sync, into, 0, class_1713.field_7790, false),
                invClick(sync, from, 0, class_1713.field_7790, true));
    }

    public static int selectedSlot(class_746 p) {
        return p == null ? -1 : p.method_31548().method_67532();
    }

    public static void selectHotbar(class_746 p, int i) {
        if (p == null || i < 0 || i >= 9) return;
        p.method_31548().method_61496(i);
    }

    // ---------------------------------------------------------------- closing menus

    public static void closeContainer(class_746 p) {
        if (p == null) return;
        class_310 mc = class_310.method_1551();
        if (!mc.method_18854()) {
            mc.execute(() -> closeContainer(p));
            return;
        }
        // The gate is emptied before the close, so no queued click runs afterwards.
        clearGate();
        p.method_7346();
    }

    /** Closes a stray screen or dialog without confirming anything. */
    public static void closeScreen(class_437 sc) {
        class_310 mc = class_310.method_1551();
        // Container screens go through closeContainer, which also empties the gate. The current
        // screen is asked to close itself, and any other screen is replaced with null through
        // method_1507.
        if (sc instanceof class_465 && mc.field_1724 != null) closeContainer(mc.field_1724);
        else if (sc != null && sc == mc.field_1755) sc.method_25419();
        else mc.method_1507(null);
    }

    /** A price read got no answer: make sure no menu stays open server-side. */
    public static void unstickServerMenu(String why) {
        clearGate();
        class_310 mc = class_310.method_1551();
        class_746 p = mc.field_1724;
        int id = -1;
        // If a non-default handler or any screen is open, it is closed client-side. Otherwise,
        // when Capture saw a container id, a class_2815 carrying that id is sent directly. The id
        // logged is -1 when neither applies.
        if (p != null && (p.field_7512 != p.field_7498 || mc.field_1755 != null)) {
            id = p.field_7512.field_7763;
            closeContainer(p);
        } else if (Capture.lastOpenedContainerId > 0 && mc.method_1562() != null) {
            id = Capture.lastOpenedContainerId;
            mc.method_1562().method_52787(new class_2815(id));
        }
        EventLog.log("compat.unstick", "why", why, "syncId", id);
    }

    // ---------------------------------------------------------------- misc

    private static final int[] LEGACY = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    /** RGB of the first segment with a letter or digit: a leading legacy § colour code wins over the style. -1 if none. */
    public static int colorOf(class_2561 line) {
        if (line == null) return -1;
        return line.<Integer>method_27658((style, text) -> {
            int firstAlnum = -1;
            // The first pass finds the first letter or digit, skipping each § together with the
            // character after it.
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '§') {
                    i++;
                    continue;
                }
                if (Character.isLetterOrDigit(text.charAt(i))) {
                    firstAlnum = i;
                    break;
                }
            }
            if (firstAlnum < 0) return Optional.empty();
            int code = -1;
            // The second pass applies the § codes before that character, in order: a hex digit
            // sets the index, r clears it, and any other code leaves it unchanged. "§c§lHi" ends
            // with index 12, so LEGACY[12] is returned.
            for (int i = 0; i + 1 < firstAlnum; i++) {
                if (text.charAt(i) != '§') continue;
                char f = Character.toLowerCase(text.charAt(i + 1));
                int d = Character.digit(f, 16);
                if (d >= 0) code = d;
                else if (f == 'r') code = -1;
                i++;
            }
            // A segment with no letter or digit is passed over. The first segment that has one
            // decides the result, falling back to its style colour, or -1.
            if (code >= 0) return Optional.of(LEGACY[code]);
            return Optional.of(style.method_10973() == null ? -1 : style.method_10973().method_27716());
        }, class_2583.field_24360).orElse(-1);
    }

    public static void ping(float pitch) {
        class_310 mc = class_310.method_1551();
        class_1144 sm = mc == null ? null : mc.method_1483();
        if (sm == null) return;
        sm.method_4873(class_1109.method_4758(class_3417.field_14622.comp_349(), pitch));
    }

    public static void showFile(Path p) {
        try {
            // Opens the file's parent folder, or the path itself when it has no parent; failures
            // are logged, not thrown.
            class_156.method_668().method_60932(p.getParent() != null ? p.getParent() : p);
        } catch (Exception e) {
            EventLog.error("compat.showFile", e.toString());
        }
    }
}
