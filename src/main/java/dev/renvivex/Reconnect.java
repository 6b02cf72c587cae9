/*
 * A small state machine, driven by tick, that rejoins the last server and then restarts the modes
 * that were running. request records the server entry and which modes were on, disconnects, and
 * moves OFF to WAIT. tick waits out the delay, connects (CONNECTING), allows 30 s for the join and
 * retries with a doubling delay up to three tries. In JOINED it waits the resume delay, then
 * restarts the modes. All state is static, so only one reconnect can run at a time. STARTS is a
 * rolling window that caps how many reconnects may begin in 30 minutes.
 */
package dev.renvivex;

import java.util.ArrayDeque;

import dev.renvivex.license.Module;
import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_442;
import net.minecraft.class_639;
import net.minecraft.class_642;

/**
 * Rejoins the server when it stops answering (AUTO_RECONNECT), then turns Rich Seller and a
 * player-started Order Flip back on. Auto Flip stays on across the rejoin and carries on by itself.
 */
public final class Reconnect {
    private Reconnect() {}

    /**
     * WAIT counts down waitMs before a connect, CONNECTING waits for the join, and JOINED waits
     * the resume delay.
     */
    private enum Stage { OFF, WAIT, CONNECTING, JOINED }

    private static Stage stage = Stage.OFF;
    /**
     * stageAt is the wall-clock ms at which the current stage began. waitMs is the WAIT length,
     * taken from reconnectDelaySec or from the back-off.
     */
    private static long stageAt, waitMs;
    /**
     * Connect attempts for the current request: reset in request and raised on every WAIT to
     * CONNECTING step.
     */
    private static int tries;
    private static String why = "";
    /** What to turn back on after the rejoin. */
    private static boolean resumeRich, resumeFlip;
    /**
     * A snapshot of OrderFlip.S taken at request time, so the restart uses that budget and item. A
     * null flipName means the flip is not restarted.
     */
    private static double flipBudget;
    private static String flipName;
    /** The server entry the player was on, for the rejoin. */
    private static class_642 server;
    /** Start times of the last 30 minutes, for reconnectMaxPer30Min. */
    private static final ArrayDeque<Long> STARTS = new ArrayDeque<>();
    private static final int MAX_TRIES = 3;
    private static final long JOIN_TIMEOUT_MS = 30_000;

    public static boolean busy() {
        return stage != Stage.OFF;
    }

    public static String status() {
        long now = System.currentTimeMillis();
        Config c = Config.INSTANCE;
        return switch (stage) {
            case OFF -> "idle";
            // Seconds are rounded up by adding 999 before dividing, so 1500 ms left shows "2s" and
            // 1 ms shows "1s". max(0) hides negative values once the wait has passed but tick has
            // not yet moved on.
            case WAIT -> "rejoining " + c.lastServerName + " in " + Math.max(0, (stageAt + waitMs - now + 999) / 1000) + "s";
            case CONNECTING -> "connecting (try " + tries + ")";
            case JOINED -> "rejoined — resuming in " + Math.max(0, (stageAt + c.reconnectResumeDelaySec * 1000L - now + 999) / 1000) + "s";
        };
    }

    /** Asks for a reconnect; true when one is now under way (the caller then leaves it to this). */
    public static boolean request(String why) {
        // A reconnect is already under way, so the caller is still told to back off, and the first
        // request's reason and snapshot stand.
        if (busy()) return true;
        Config c = Config.INSTANCE;
        long now = System.currentTimeMillis();
        if (!c.autoReconnect) {
            EventLog.log("reconnect.skip", "why", why, "reason", "autoReconnect off");
            return false;
        }
        if (!Licensing.allow(Module.AUTO_RECONNECT, "Auto reconnect")) {
            EventLog.log("reconnect.skip", "why", why, "reason", "locked");
            return false;
        }
        while (!STARTS.isEmpty() && now - STARTS.peekFirst() >= 30 * 60_000L) STARTS.pollFirst();
        // A cap of 0 or less means no cap, as for the command window.
        if (c.reconnectMaxPer30Min > 0 && STARTS.size() >= c.reconnectMaxPer30Min) {
            // STARTS was just pruned to the last 30 minutes. With a cap of 3 and starts at 0, 10
            // and 20 min, a request at 25 min is refused, while one at 31 min is allowed because
            // the 0-min start has dropped out.
            EventLog.log("reconnect.limit", "why", why, "starts", STARTS.size());
            Compat.say("§cRenviVex:§r not reconnecting again (" + STARTS.size() + " tries in 30 min) — " + why + ".");
            return false;
        }
        class_310 mc = class_310.method_1551();
        // Without both field_1724 and method_1562() there is nothing to leave, so it returns false
        // without a log line.
        if (mc.field_1724 == null || mc.method_1562() == null) return false;
        class_642 entry = mc.method_1558();
        if (entry == null) {
            EventLog.log("reconnect.skip", "why", why, "reason", "no server to rejoin");
            return false;
        }
        // Kept in Config because status and tick read the address and name from there.
        c.lastServerIp = entry.field_3761;
        c.lastServerName = entry.field_3752;
        Config.save();
        server = entry;
        resumeRich = RichSeller.running();
        // resumeFlip stays false when OrderFlip.auto is set, so JOINED leaves that flip to
        // AutoFlip.
        resumeFlip = OrderFlip.running() && !OrderFlip.auto;
        flipBudget = OrderFlip.S.budget;
        flipName = OrderFlip.S.name;
        // The start is counted before disconnecting, so a rejoin that later fails still uses up
        // one of the 30-minute slots.
        STARTS.addLast(now);
        Reconnect.why = why;
        tries = 0;
        // The whole state is set before disconnect(mc), so the next tick finds WAIT with inWorld
        // false.
        stage = Stage.WAIT;
        stageAt = now;
        waitMs = c.reconnectDelaySec * 1000L;
        EventLog.log("reconnect.start", "why", why, "server", c.lastServerIp);
        Compat.say("§eRenviVex:§r " + why + " — reconnecting to " + c.lastServerName + "…");
        disconnect(mc);
        return true;
    }

    public static void tick(class_310 mc) {
        if (stage == Stage.OFF) return;
        Config c = Config.INSTANCE;
        long now = System.currentTimeMillis();
        boolean inWorld = mc.field_1724 != null && mc.method_1562() != null;
        // Turning autoReconnect off cancels at any stage and drops the resume flags.
        if (!c.autoReconnect) { cancel("auto reconnect turned off"); return; }
        switch (stage) {
            case WAIT -> {
                // Being in a world during WAIT means a join happened outside this code, so the
                // rejoin is dropped.
                if (inWorld) { cancel("joined a server yourself"); return; }
                if (now - stageAt < waitMs) return;
                // Counted before connecting, so the first connect is try 1.
                tries++;
                EventLog.log("reconnect.connect", "server", c.lastServerIp, "try", tries);
                // The stage changes before connect so that stageAt marks the start of the 30 s
                // join timeout.
                go(Stage.CONNECTING, now);
                connect(mc, c.lastServerIp);
            }
            case CONNECTING -> {
                if (inWorld) {
                    EventLog.log("reconnect.joined", "server", c.lastServerIp, "try", tries);
                    go(Stage.JOINED, now);
                    return;
                }
                if (now - stageAt < JOIN_TIMEOUT_MS) return;
                // After the third timed-out connect it goes straight to OFF, reporting the failure
                // without calling cancel().
                if (tries >= MAX_TRIES) {
                    EventLog.log("reconnect.failed", "tries", tries, "why", why);
                    Compat.say("§cRenviVex:§r couldn't rejoin " + c.lastServerName + " after " + tries + " tries.");
                    stage = Stage.OFF;
                    return;
                }
                EventLog.log("reconnect.retry", "try", tries, "why", "no join in " + JOIN_TIMEOUT_MS / 1000 + "s");
                // Backs off: the delay doubles with every try.
                waitMs = Math.max(1, c.reconnectDelaySec) * 1000L << tries;
                go(Stage.WAIT, now);
            }
            case JOINED -> {
                // Dropped again after joining, so it waits the plain delay and reconnects. tries
                // is not reset and keeps counting toward MAX_TRIES.
                if (!inWorld) { go(Stage.WAIT, now); waitMs = c.reconnectDelaySec * 1000L; return; }
                if (now - stageAt < c.reconnectResumeDelaySec * 1000L) return;
                // OFF is set first, so a start that throws is not retried on the next tick.
                stage = Stage.OFF;
                StringBuilder resumed = new StringBuilder();
                // A mode is restarted only if it was running at request time and is not running
                // again already, so one restarted by hand is not started twice.
                if (resumeRich && !RichSeller.running()) { RichSeller.start(); resumed.append("rich "); }
                if (resumeFlip && !OrderFlip.running() && flipName != null) { OrderFlip.start(flipBudget, flipName); resumed.append("flip"); }
                resumeRich = resumeFlip = false;
                EventLog.log("reconnect.done", "resumed", resumed.toString().trim(), "tries", tries);
                Compat.say("§aRenviVex:§r rejoined " + c.lastServerName + ".");
            }
            default -> { }
        }
    }

    private static void go(Stage s, long now) {
        stage = s;
        stageAt = now;
    }

    private static void cancel(String reason) {
        EventLog.log("reconnect.cancel", "why", reason);
        stage = Stage.OFF;
        resumeRich = resumeFlip = false;
    }

    /** Leaves the server as the pause menu's Disconnect button does. */
    private static void disconnect(class_310 mc) {
        if (mc.field_1687 != null) mc.field_1687.method_8525();
        mc.method_18099();
    }

    /** Joins the server again through ConnectScreen, from the title screen. */
    private static void connect(class_310 mc, String ip) {
        // Connects to the address saved in Config, parsed by class_639.method_2950, together with
        // the server entry that request kept.
        class_412.method_36877(new class_442(), mc, class_639.method_2950(ip), server, false, null);
    }
}
