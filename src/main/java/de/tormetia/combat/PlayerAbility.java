package de.tormetia.combat;

/**
 * Represents a player's progress on a specific ability.
 */
public class PlayerAbility {

    private final AbilityType type;
    private int level;
    private long experience;
    private boolean unlocked;
    private int usageCount;

    public static final int MAX_LEVEL = 25;

    public PlayerAbility(AbilityType type) {
        this.type = type;
        this.level = 1;
        this.experience = 0;
        this.unlocked = false;
        this.usageCount = 0;
    }

    /**
     * Values are stored as given, with no clamping to MAX_LEVEL or to the current threshold.
     */
    public PlayerAbility(AbilityType type, int level, long experience, boolean unlocked, int usageCount) {
        this.type = type;
        this.level = level;
        this.experience = experience;
        this.unlocked = unlocked;
        this.usageCount = usageCount;
    }

    // Getters and setters
    public AbilityType getType() { return type; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public long getExperience() { return experience; }
    public void setExperience(long experience) { this.experience = experience; }
    public boolean isUnlocked() { return unlocked; }
    public void setUnlocked(boolean unlocked) { this.unlocked = unlocked; }
    public int getUsageCount() { return usageCount; }
    public void incrementUsage() { this.usageCount++; }

    /**
     * Add experience and check for level up.
     */
    public void addExperience(long amount) {
        // At the cap, grants are ignored entirely, so experience stays 0.
        if (level >= MAX_LEVEL) return;

        experience += amount;
        // One grant can cross several levels. The threshold is recomputed on each pass because it
        // grows with level. Example: 200 XP from level 1 with 0 stored goes 200-80 to level 2,
        // then 120-94 to level 3, keeping 26.
        while (experience >= getExpForNextLevel() && level < MAX_LEVEL) {
            experience -= getExpForNextLevel();
            level++;
        }

        // Cap at max level
        if (level >= MAX_LEVEL) {
            experience = 0;
        }
    }

    /**
     * Experience needed for the next level.
     * Formula: 80 * 1.18^(level-1)
     */
    public long getExpForNextLevel() {
        // The cast truncates. Level 2 needs (long)94.4 = 94, and level 24 needs roughly 3,600.
        return (long) (80 * Math.pow(1.18, level - 1));
    }

    /**
     * Get progress toward next level as a percentage.
     */
    public double getProgressPercentage() {
        if (level >= MAX_LEVEL) return 100;
        // Can exceed 100 if setExperience stored more than the threshold.
        return (double) experience / getExpForNextLevel() * 100;
    }

    /**
     * Get the damage at the current level.
     */
    public double getEffectiveDamage() {
        return type.getDamageAtLevel(level);
    }

    /**
     * Get the mana cost at the current level.
     */
    public double getEffectiveManaCost() {
        return type.getManaCostAtLevel(level);
    }

    /**
     * Get the cooldown at the current level.
     */
    public double getEffectiveCooldown() {
        return type.getCooldownAtLevel(level);
    }
}
