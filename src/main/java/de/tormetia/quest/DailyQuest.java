package de.tormetia.quest;

import de.tormetia.stats.StatType;

import java.util.Locale;

/**
 * Daily quests: raise a stat counter by the target within the day.
 * Text: locale {@code quest.<key>.name}.
 */
public enum DailyQuest {

    /**
     * Each constant pairs a stat with the rise needed and its payout. QuestManager stores the
     * constant name and skips unknown names when loading, so renaming a constant drops stored
     * quests.
     */
    SLAY_MOBS(StatType.KILLS, 10, 100.0),
    SLAY_MANY_MOBS(StatType.KILLS, 30, 250.0),
    MINE_BLOCKS(StatType.BLOCKS_MINED, 64, 100.0),
    MINE_MANY_BLOCKS(StatType.BLOCKS_MINED, 256, 250.0),
    HARVEST_CROPS(StatType.BLOCKS_HARVESTED, 32, 100.0),
    HARVEST_MANY_CROPS(StatType.BLOCKS_HARVESTED, 128, 250.0);

    private final StatType statType;
    private final long target;
    private final double reward;

    DailyQuest(StatType statType, long target, double reward) {
        this.statType = statType;
        this.target = target;
        this.reward = reward;
    }

    public StatType statType() { return statType; }
    public long target() { return target; }
    public double reward() { return reward; }

    /** Locale key part, e.g. {@code slay-mobs}. */
    public String key() {
        // For example, SLAY_MANY_MOBS becomes slay-many-mobs.
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
