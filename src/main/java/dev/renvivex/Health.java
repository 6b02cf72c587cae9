/*
 * Picks one status line by priority. A buy block from Safety comes first, then a licence state
 * other than active or offline-cached, then a count of stored error lines, and otherwise OK. Any
 * throwable while checking gives a grey unknown line instead of breaking the report.
 */
package dev.renvivex;

import dev.renvivex.license.LicenseManager;

/** A one-line traffic light for the report: buying paused, licence, recent errors, or OK. */
public record Health(String line) {
    public static Health now() {
        try {
            String block = Safety.buyBlock();
            if (block != null) return new Health("§c● buying paused — " + block);
            LicenseManager.State st = LicenseManager.state();
            if (st != LicenseManager.State.ACTIVE && st != LicenseManager.State.OFFLINE_CACHED)
                return new Health("§e● licence: " + st);
            // This counts every stored error line, up to EventLog's cap of 500, however old each
            // line is.
            int errors = EventLog.errors().size();
            if (errors > 0) return new Health("§e● " + errors + " recent errors");
            return new Health("§a● OK");
        } catch (Throwable t) {
            return new Health("§7● unknown");
        }
    }
}
