/*
 * Logs a yield.sale event for each reported sale, but only when the SLOT_YIELD module is licensed;
 * otherwise onSale does nothing.
 */
package dev.renvivex;

import dev.renvivex.license.LicenseManager;
import dev.renvivex.license.Module;

/** Yield ledger (a licensed feature): each sale with a known cost, booked as a "yield.sale" event. */
public final class SlotYield {
    private SlotYield() {}

    public static void onSale(String key, int qty, double profit, long now) {
        if (!LicenseManager.has(Module.SLOT_YIELD)) return;
        EventLog.log("yield.sale", "key", key, "qty", qty, "profit", profit);
    }
}
