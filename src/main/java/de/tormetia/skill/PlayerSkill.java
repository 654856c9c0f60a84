/*
 * Holds one skill's level and its experience toward the next level, where each level costs more
 * than the last.
 */
package de.tormetia.skill;

public class PlayerSkill {

    private final SkillType type;
    private int level;
    private long experience;

    public PlayerSkill(SkillType type) {
        this.type = type;
        this.level = 1;
        this.experience = 0;
    }

    public PlayerSkill(SkillType type, int level, long experience) {
        this.type = type;
        this.level = level;
        this.experience = experience;
    }

    public SkillType getType() { return type; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public long getExperience() { return experience; }
    public void setExperience(long experience) { this.experience = experience; }

    public void addExperience(long amount, int maxLevel) {
        experience += amount;
        // Rolls surplus into successive levels: from level 1, adding 120 pays 50 to reach level 2,
        // then 56 to reach level 3, leaving 14 of the 62 needed next.
        while (experience >= getExpForNextLevel() && level < maxLevel) {
            experience -= getExpForNextLevel();
            level++;
        }
        // Experience is dropped to 0 once maxLevel is reached.
        if (level >= maxLevel) {
            experience = 0;
        }
    }

    public long getExpForNextLevel() {
        return expForNextLevel(level);
    }

    /** Escalating formula: base 50, multiplied by 1.12^(level - 1). */
    public static long expForNextLevel(int level) {
        // The cast truncates, so level 2 costs 56 and level 3 costs 62.
        return (long) (50 * Math.pow(1.12, level - 1));
    }

    public double getProgressPercentage() {
        // E.g. 14 of 62 gives about 22.6.
        return (double) experience / getExpForNextLevel() * 100.0;
    }
}
