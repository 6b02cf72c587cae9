package dev.renvivex.license;

/**
 * Constant names must match the token's module strings, which valueOf looks up.
 */
public enum Module {
    // Included with any tier.
    AUTO_RECONNECT, COST_TRACKING, DEBUG_EXPORT, SLOT_YIELD,
    // Copper tier.
    RICH_SELLER, CRAFT_TRADER,
    // Iron tier (AUTO_FLIP and AH_SCALP need Diamond).
    AUTOSELL, PRICE_KEEP, ORDER_FLIP, AUTO_FLIP, AH_SCALP
}
