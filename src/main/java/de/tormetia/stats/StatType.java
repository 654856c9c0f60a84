package de.tormetia.stats;

/** Counted player statistics; stored as {@code player_stats.stat_key}. */
public enum StatType {
    /**
     * Constant names are stored as stat_key. Renaming one orphans its rows, because load skips
     * keys it cannot parse.
     */
    KILLS,
    BLOCKS_MINED,
    BLOCKS_HARVESTED
}
