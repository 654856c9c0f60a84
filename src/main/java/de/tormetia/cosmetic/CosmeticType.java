package de.tormetia.cosmetic;

/** Kind of a cosmetic; stored as {@code cosmetics.cosmetic_type}. */
public enum CosmeticType {
    /**
     * Constant names must fit cosmetics.cosmetic_type, a VARCHAR(32) column.
     */
    AURA,
    TRAIL,
    TITLE,
    HAT
}
