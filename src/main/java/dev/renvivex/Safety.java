/*
 * Decides whether new buying may go on by comparing realised profit over a sliding window with the
 * configured loss limit, and stores a pause in Config once the limit is reached. buyBlock reads
 * the pause and the window total, resume clears both, and windowPnl uses Config.safetyResumedAt as
 * a later start for the window.
 */
package dev.renvivex;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * The loss limit: once the realised P/L of the last 12 h (since the last resume) reaches
 * -dailyLossLimit, new buying pauses for 12 h. Selling is never blocked.
 */
public final class Safety {
    private Safety() {}

    static final long WINDOW_MS = 12 * 3_600_000L;

    /** Null when buying is allowed, else the reason. */
    public static synchronized String buyBlock() {
        Config cfg = Config.INSTANCE;
        long now = System.currentTimeMillis();
        // An active pause is answered first, so the P/L is not recomputed until the pause expires
        // or resume clears it.
        if (now < cfg.safetyPausedUntil) return reason(cfg.safetyPausedUntil);
        if (cfg.dailyLossLimit <= 0) return null;
        double pnl = windowPnl();
        // Example with a limit of 500: a window P/L of -400 passes, while -500 or -600 sets a
        // pause ending 12 h from now.
        if (pnl > -cfg.dailyLossLimit) return null;
        cfg.safetyPausedUntil = now + WINDOW_MS;
        Config.save();
        EventLog.log("safety.dailyStop", "pnl", pnl);
        return reason(cfg.safetyPausedUntil);
    }

    /** Realised P/L of the last 12 h, counted from the last resume when that is later. */
    public static double windowPnl() {
        return Portfolio.INSTANCE.realizedProfit(Math.max(System.currentTimeMillis() - WINDOW_MS,
                Config.INSTANCE.safetyResumedAt));
    }

    /** /smpt resume: lifts the pause; losses before now no longer count. */
    public static synchronized void resume() {
        Config cfg = Config.INSTANCE;
        cfg.safetyPausedUntil = 0;
        // Moving the window start to now keeps the losses that caused the pause from tripping it
        // again on the next check.
        cfg.safetyResumedAt = System.currentTimeMillis();
        Config.save();
        EventLog.log("safety.resumed");
    }

    private static String reason(long until) {
        return "loss limit reached — new buying paused until "
                + DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(until).atZone(ZoneId.systemDefault()))
                + " (/smpt resume)";
    }
}
