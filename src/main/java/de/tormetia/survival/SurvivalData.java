package de.tormetia.survival;

/**
 * Runtime survival values of an online player (not persisted; mana and stamina
 * are synced to and from the character by {@link SurvivalManager}).
 */
public class SurvivalData {

    /**
     * Only thirst is capped by this class. Stamina and mana are bounded above only when capStamina
     * or capMana is called.
     */
    private static final double MAX_THIRST = 100.0;

    private double thirst = MAX_THIRST;
    private double temperature = 20.0;
    private double stamina = 100.0;
    private double mana = 100.0;
    private double health = 20.0;

    public double getThirst() { return thirst; }
    /**
     * Thirst always stays within 0 to 100.
     */
    public void increaseThirst(double amount) { thirst = Math.min(MAX_THIRST, thirst + amount); }
    public void decreaseThirst(double amount) { thirst = Math.max(0.0, thirst - amount); }

    public double getTemperature() { return temperature; }
    public void setTemperature(double temperature) { this.temperature = temperature; }

    public double getStamina() { return stamina; }
    /**
     * The setters do not clamp. A negative or oversized value is stored as given.
     */
    public void setStamina(double stamina) { this.stamina = stamina; }
    /**
     * There is no upper bound here. SurvivalManager caps stamina only while a character is active.
     */
    public void increaseStamina(double amount) { stamina += amount; }
    public void decreaseStamina(double amount) { stamina = Math.max(0.0, stamina - amount); }
    /** Caps stamina at the character's maximum. */
    public void capStamina(double max) { stamina = Math.min(stamina, max); }

    public double getMana() { return mana; }
    public void setMana(double mana) { this.mana = mana; }
    public void increaseMana(double amount) { mana += amount; }
    public void decreaseMana(double amount) { mana = Math.max(0.0, mana - amount); }
    /** Caps mana at the character's maximum. */
    public void capMana(double max) { mana = Math.min(mana, max); }

    public double getHealth() { return health; }
    public void setHealth(double health) { this.health = health; }
}
