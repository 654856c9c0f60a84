/*
 * Holds one player character: its identity, fixed at creation, plus its changeable level,
 * experience, resource values and serialized inventory and location strings. Experience enters
 * through addExperience, which turns it into levels using the requirement from
 * PlayerSkill.expForNextLevel for the current level. Maximum health, mana and stamina are worked
 * out on each call from the base constants plus the race and class bonuses. The current values are
 * plain fields set from outside.
 */
package de.tormetia.character;

import de.tormetia.era.Era;
import de.tormetia.profession.ProfessionType;

import java.util.UUID;

/**
 * One character of a player: a row of the {@code characters} table.
 */
public class GameCharacter {

    // Base values, same as the defaults of the characters table.
    private static final double BASE_HEALTH = 20.0;
    private static final double BASE_MANA = 100.0;
    private static final double BASE_STAMINA = 100.0;

    /**
     * Zero until setId is called; the constructor does not set it.
     */
    private int id;
    private final UUID owner;
    private final String name;
    private final Race race;
    private final CharacterClass characterClass;
    private final Era era;
    private final ProfessionType profession;
    private int level = 1;
    private long experience;
    /**
     * Current values start at the base constants, not at getMaxHealth and its siblings, so a race
     * or class bonus leaves a new character below its maximum until a setter raises it.
     */
    private double health = BASE_HEALTH;
    private double mana = BASE_MANA;
    private double stamina = BASE_STAMINA;
    private String serializedInventory;
    private String serializedLocation;

    public GameCharacter(UUID owner, String name, Race race, CharacterClass characterClass, Era era,
            ProfessionType profession) {
        this.owner = owner;
        this.name = name;
        this.race = race;
        this.characterClass = characterClass;
        this.era = era;
        this.profession = profession;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public Race getRace() { return race; }
    public CharacterClass getCharacterClass() { return characterClass; }
    public Era getEra() { return era; }
    public ProfessionType getProfession() { return profession; }

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public long getExperience() { return experience; }
    public void setExperience(long experience) { this.experience = experience; }

    /** Adds XP and levels up as often as it reaches the next level; the rest is kept. */
    public void addExperience(long amount) {
        experience += amount;
        // The requirement is read again on each pass because the level changes inside the loop.
        // With requirements of 100 and then 150, experience 40 plus 200 gives 240; minus 100
        // leaves 140 at the next level, which is below 150, so one level is gained and 140 is
        // kept. A negative amount lowers experience but never lowers the level.
        while (experience >= getExpForNextLevel()) {
            experience -= getExpForNextLevel();
            level++;
        }
    }

    public long getExpForNextLevel() {
        return de.tormetia.skill.PlayerSkill.expForNextLevel(level);
    }

    public double getHealth() { return health; }
    public void setHealth(double health) { this.health = health; }
    public double getMana() { return mana; }
    public void setMana(double mana) { this.mana = mana; }
    public double getStamina() { return stamina; }
    public void setStamina(double stamina) { this.stamina = stamina; }

    /**
     * Worked out on each call from the race and class, which are both final; with bonuses of 4 and
     * 6 the result is 20 + 4 + 6 = 30.
     */
    public double getMaxHealth() {
        return BASE_HEALTH + race.getHealthBonus() + characterClass.getHealthBonus();
    }

    public double getMaxMana() {
        return BASE_MANA + race.getManaBonus() + characterClass.getManaBonus();
    }

    public double getMaxStamina() {
        return BASE_STAMINA + race.getStaminaBonus() + characterClass.getStaminaBonus();
    }

    public String getSerializedInventory() { return serializedInventory; }
    public void setSerializedInventory(String serializedInventory) { this.serializedInventory = serializedInventory; }
    public String getSerializedLocation() { return serializedLocation; }
    public void setSerializedLocation(String serializedLocation) { this.serializedLocation = serializedLocation; }
}
