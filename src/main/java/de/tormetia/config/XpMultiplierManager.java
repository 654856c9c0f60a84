package de.tormetia.config;

/**
 * Global experience multiplier.
 *
 * <p>The value is loaded from {@code experience-multiplier} in
 * {@code characters.yml} ({@link ConfigManager#getExperienceMultiplier()}).
 * Non-positive XP requests yield zero so callers cannot accidentally turn
 * rejected grants into XP gains.
 */
public class XpMultiplierManager {

    /**
     * Stays 1.0 until loadFromConfig or setMultiplier is called.
     */
    private double multiplier = 1.0;

    public void loadFromConfig(ConfigManager configManager) {
        // The config value is used as is. Only setMultiplier clamps at zero.
        this.multiplier = configManager.getExperienceMultiplier();
    }

    /** Returns the currently configured multiplier. */
    public double getMultiplier() {
        return multiplier;
    }

    /** Sets the runtime multiplier (never below zero) without changing persisted configuration. */
    public void setMultiplier(double multiplier) {
        this.multiplier = Math.max(0.0, multiplier);
    }

    /**
     * Returns {@code baseXp * multiplier}, rounded and clamped to a minimum
     * of one so a positive grant never penalises the player. A non-positive
     * input yields zero.
     */
    public long apply(long baseXp) {
        if (baseXp <= 0) return 0;
        // Example: 3 XP at 0.1 rounds 0.3 to 0, which is then lifted to 1, and 10 XP at 1.5 gives
        // 15. Even a zero multiplier grants 1 for positive input.
        return Math.max(1L, Math.round(baseXp * multiplier));
    }
}
