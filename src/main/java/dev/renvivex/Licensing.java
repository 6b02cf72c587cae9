/*
 * Passes paid-feature checks to LicenseManager.gate with Compat::say, so any refusal text appears
 * in chat, and returns gate's verdict.
 */
package dev.renvivex;

import dev.renvivex.license.LicenseManager;
import dev.renvivex.license.Module;

/** The licence check for a paid feature: true when licensed, else the lock message goes to chat. */
public final class Licensing {
    private Licensing() {}

    public static boolean allow(Module m, String what) {
        return LicenseManager.gate(m, what, Compat::say);
    }
}
