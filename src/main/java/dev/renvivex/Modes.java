/*
 * Keeps trading modes mutually exclusive. claim runs when a mode starts: it checks the licence,
 * stops whichever other modes are running and logs the claim. Mode constant names double as
 * licence Module names through valueOf, so renaming a constant breaks that lookup.
 */
package dev.renvivex;

import dev.renvivex.license.Module;

/** The trading modes. One runs at a time: a mode that starts stops the others. */
public final class Modes {
    private Modes() {}

    /** Constant names are also licence Module names. Report lists them in this order. */
    public enum Mode {
        AH_SCALP("AH Scalp"), ORDER_FLIP("Order Flip"), AUTO_FLIP("Auto Flip"),
        CRAFT_TRADER("Craft Trader"), RICH_SELLER("Rich Seller");

        public final String title;

        Mode(String title) { this.title = title; }
    }

    /**
     * Licence check first (a refusal is said in chat), then every other running mode is stopped.
     * AH Scalp and Craft Trader have no start in this build, so there is nothing of theirs to stop.
     */
    public static boolean claim(Mode m) {
        // Module.valueOf throws if no Module has the same name as the Mode.
        if (!Licensing.allow(Module.valueOf(m.name()), m.title)) return false;
        String why = m.title + " started";
        // Auto Flip's stop also ends the Order Flip run it drives; its orders stay open.
        if (m != Mode.AUTO_FLIP && AutoFlip.running()) AutoFlip.stop(why, false);
        // An Auto Flip run of Order Flip is Auto Flip's to stop: a second stop would cut its cancel short.
        if (m != Mode.ORDER_FLIP && OrderFlip.running() && !OrderFlip.auto) OrderFlip.stop(why, false);
        // RichSeller's stop takes only the reason.
        if (m != Mode.RICH_SELLER && RichSeller.running()) RichSeller.stop(why);
        EventLog.log("mode.claim", "mode", m.name());
        return true;
    }
}
