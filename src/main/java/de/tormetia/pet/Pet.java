/*
 * Holds a pet's level, experience, hunger and active flag, plus an id assigned once it is stored.
 * Experience carries over across level-ups on the same curve as player skills. Hunger is clamped
 * to 0 to 100 by feed and decreaseHunger, but not by setHunger. The damage and speed bonuses grow
 * linearly with level from the pet type's base values.
 */
package de.tormetia.pet;

import java.util.UUID;

/** A player's pet; a row of the {@code pets} table. */
public class Pet {

    private static final double MAX_HUNGER = 100.0;

    /**
     * Zero until setId assigns the database id.
     */
    private int id;
    private final UUID owner;
    private final String name;
    private final PetType type;
    private int level = 1;
    private long experience;
    private double hunger = MAX_HUNGER;
    private boolean active;

    public Pet(UUID owner, String name, PetType type) {
        this.owner = owner;
        this.name = name;
        this.type = type;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public PetType getType() { return type; }

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public long getExperience() { return experience; }
    public void setExperience(long experience) { this.experience = experience; }

    /**
     * Several levels can be gained from one call. Each pass subtracts the cost of the current
     * level and then raises the level, so the next pass checks the higher cost. There is no level
     * cap here.
     */
    public void addExperience(long amount) {
        experience += amount;
        while (experience >= getExpForNextLevel()) {
            experience -= getExpForNextLevel();
            level++;
        }
    }

    public long getExpForNextLevel() {
        return de.tormetia.skill.PlayerSkill.expForNextLevel(level);
    }

    /** Hunger (satiation) in percent: 100 = full, 0 = starving. */
    public double getHunger() { return hunger; }
    public void setHunger(double hunger) { this.hunger = hunger; }
    /**
     * Feeding past full stops at 100.
     */
    public void feed(double amount) { hunger = Math.min(MAX_HUNGER, hunger + amount); }
    public void decreaseHunger(double amount) { hunger = Math.max(0.0, hunger - amount); }

    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    /** Extra damage the active pet adds to its owner's hits: base damage +10 % per level above 1. */
    public double getDamageBonus() {
        // Level 1 gives exactly the base value. At level 6 with a base of 2.0, the result is 2.0 ×
        // 1.5 = 3.0.
        return type.getBaseDamage() * (1.0 + (level - 1) * 0.1);
    }

    /** Speed bonus: base speed +10 % per level above 1. */
    public double getSpeedBonus() {
        return type.getBaseSpeed() * (1.0 + (level - 1) * 0.1);
    }
}
