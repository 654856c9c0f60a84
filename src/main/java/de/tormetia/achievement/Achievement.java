package de.tormetia.achievement;

import de.tormetia.stats.StatType;

import java.util.Locale;

/**
 * Achievements: reached when a stat counter (or, without a stat, the active character's
 * level) reaches the threshold. Texts: locale {@code achievement.<key>.name} / {@code .desc}.
 */
public enum Achievement {

    /**
     * Progress counts once it is greater than or equal to the threshold. The reward is paid
     * through the economy, and a reward of 0 or less pays nothing.
     */
    FIRST_BLOOD(StatType.KILLS, 1, 50.0),
    MONSTER_HUNTER(StatType.KILLS, 100, 500.0),
    SLAYER(StatType.KILLS, 1000, 2500.0),
    NOVICE_MINER(StatType.BLOCKS_MINED, 100, 100.0),
    MASTER_MINER(StatType.BLOCKS_MINED, 1000, 1000.0),
    NOVICE_FARMER(StatType.BLOCKS_HARVESTED, 100, 100.0),
    MASTER_FARMER(StatType.BLOCKS_HARVESTED, 1000, 1000.0),
    /**
     * No stat type, so the threshold is compared with the active character's level.
     */
    LEVEL_10(null, 10, 250.0),
    LEVEL_25(null, 25, 1000.0),
    LEVEL_50(null, 50, 5000.0);

    private final StatType statType;
    private final long threshold;
    private final double reward;

    Achievement(StatType statType, long threshold, double reward) {
        this.statType = statType;
        this.threshold = threshold;
        this.reward = reward;
    }

    /** The counted stat, or null for a level achievement. */
    public StatType statType() { return statType; }
    public long threshold() { return threshold; }
    public double reward() { return reward; }
    public boolean isLevelBased() { return statType == null; }

    /** Locale key part, e.g. {@code first-blood}. */
    public String key() {
        // FIRST_BLOOD becomes first-blood. The database stores name(), not this key.
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
