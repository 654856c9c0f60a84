/*
 * Tracks one profession's level and experience for a character, starting at level 1 with no
 * experience. Experience follows the skill level curve, and leveling stops at the cap passed in,
 * where experience is cleared to zero.
 */
package de.tormetia.profession;

public class PlayerProfession {

    private final ProfessionType type;
    private int level;
    private long experience;

    public PlayerProfession(ProfessionType type) {
        this.type = type;
        this.level = 1;
        this.experience = 0;
    }

    public PlayerProfession(ProfessionType type, int level, long experience) {
        this.type = type;
        this.level = level;
        this.experience = experience;
    }

    public ProfessionType getType() { return type; }
    public int getLevel() { return level; }
    public long getExperience() { return experience; }

    public void addExperience(long amount, int maxLevel) {
        experience += amount;
        // The level check stops gains at the cap. For example at maxLevel 100 and level 99, a
        // large gain stops at 100, and the reset below drops the rest.
        while (experience >= getExpForNextLevel() && level < maxLevel) {
            experience -= getExpForNextLevel();
            level++;
        }
        if (level >= maxLevel) {
            experience = 0;
        }
    }

    public long getExpForNextLevel() {
        return de.tormetia.skill.PlayerSkill.expForNextLevel(level);
    }
}
