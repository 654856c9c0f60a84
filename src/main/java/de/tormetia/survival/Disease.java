/*
 * Fixed set of six ailments, each carrying a display name, a message, a temperature threshold, a
 * duration in ticks and five per-check stat drains, all passed in constructor order.
 */
package de.tormetia.survival;

/**
 * Disease — survival ailments with a temperature threshold, a duration and
 * stat drains applied on each check.
 */
public enum Disease {

    /**
     * Compared with <=, so a temperature of -10.0 or lower triggers it.
     */
    HYPOTHERMIA(
        "Hypothermia",
        "You're freezing!",
        -10.0,    // temperature threshold
        1200,     // duration ticks (60 seconds)
        0, 0, 1.0, 2.0, 0  // stat drains: health, thirst, hunger, stamina, mana
    ),

    /**
     * Compared with >, so only temperatures above 35.0 trigger it.
     */
    HEATSTROKE(
        "Heatstroke",
        "You're overheating!",
        35.0,
        1200,
        0, 2.0, 0, 1.5, 0
    ),

    /**
     * Zero threshold here and on the later constants; only the HYPOTHERMIA and HEATSTROKE
     * thresholds are compared in DiseaseManager.
     */
    STARVATION(
        "Starvation",
        "Severely malnourished!",
        0,
        2400,     // 2 minutes
        1.0, 0, 0, 0.5, 1.0
    ),

    DEHYDRATION(
        "Dehydration",
        "Critically dehydrated!",
        0,
        1800,     // 90 seconds
        0, 1.5, 0, 1.0, 0.5
    ),

    EXHAUSTION(
        "Exhaustion",
        "Completely exhausted!",
        0,
        1200,     // 1 minute
        0, 0, 0, 0.5, 0
    ),

    INFECTION(
        "Infection",
        "Wound infection!",
        0,
        3600,     // 3 minutes
        2.0, 0, 0, 0, 0.5
    );

    private final String displayName;
    private final String message;
    private final double temperatureThreshold;
    /**
     * Counted down by 100 on each check, so 1200 gives effects on 11 checks and removal on the
     * 12th.
     */
    private final int durationTicks;
    /**
     * Halved before being dealt as damage, e.g. 2.0 becomes 1.0 per check.
     */
    private final double healthDrain;
    private final double thirstDrain;
    private final double hungerDrain;
    private final double staminaDrain;
    private final double manaDrain;

    /**
     * Argument order must match the drain order noted on HYPOTHERMIA, or drains land on the wrong
     * stat.
     */
    Disease(String displayName, String message, double temperatureThreshold, int durationTicks,
            double healthDrain, double thirstDrain, double hungerDrain, double staminaDrain, double manaDrain) {
        this.displayName = displayName;
        this.message = message;
        this.temperatureThreshold = temperatureThreshold;
        this.durationTicks = durationTicks;
        this.healthDrain = healthDrain;
        this.thirstDrain = thirstDrain;
        this.hungerDrain = hungerDrain;
        this.staminaDrain = staminaDrain;
        this.manaDrain = manaDrain;
    }

    public String getDisplayName() { return displayName; }
    public String getMessage() { return message; }
    public double getTemperatureThreshold() { return temperatureThreshold; }
    public int getDurationTicks() { return durationTicks; }
    public double getHealthDrain() { return healthDrain; }
    public double getThirstDrain() { return thirstDrain; }
    public double getHungerDrain() { return hungerDrain; }
    public double getStaminaDrain() { return staminaDrain; }
    public double getManaDrain() { return manaDrain; }
}
