/*
 * Reports that BigFlip holds no key.
 */
package dev.renvivex;

/** Big-ticket flips. Nothing starts a BigFlip run in this build, so it holds no keys. */
public final class BigFlip {
    private BigFlip() {}

    /** Whether a running BigFlip holds this key (never, while none runs). */
    public static boolean owns(String key) {
        return false;
    }
}
