/*
 * Holds the Listing record, which carries one auction house row (its total-lot price range and
 * flags) into deal checks.
 */
package dev.renvivex;

/** An AH row as a flip candidate. */
public final class Flipper {
    private Flipper() {}

    /** price is the lot's total; expiresAt 0 = unknown. */
    public record Listing(String key, String name, int lot, Money.Range price, boolean shulker,
                          boolean ours, String search, long expiresAt) {}
}
