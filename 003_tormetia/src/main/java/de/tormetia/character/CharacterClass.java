/*
 * Fixed catalogue of playable classes, each bound to a display name, an icon item, three additive
 * bonuses for health, mana and stamina, and one era. Every constant names a non-null era, and
 * isAvailableInEra matches only that era, so a medieval class is never offered in the modern era.
 */
package de.tormetia.character;

import de.tormetia.era.Era;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public enum CharacterClass {
    /**
     * Bonuses may be negative: MAGE, for example, gives up 5 health and 5 stamina for 30 mana.
     */
    WARRIOR("Warrior", Items.f_42383_, 10, 0, 5, Era.MEDIEVAL),
    MAGE("Mage", Items.f_42585_, -5, 30, -5, Era.MEDIEVAL),
    RANGER("Ranger", Items.f_42411_, 0, 5, 10, Era.MEDIEVAL),
    PALADIN("Paladin", Items.f_42477_, 8, 15, 2, Era.MEDIEVAL),
    ROGUE("Rogue", Items.f_42749_, -2, 0, 15, Era.MEDIEVAL),
    HEALER("Healer", Items.f_42436_, 0, 25, 0, Era.MEDIEVAL),
    NECROMANCER("Necromancer", Items.f_42679_, -3, 28, -3, Era.MEDIEVAL),
    BARD("Bard", Items.f_41859_, 0, 20, 5, Era.MEDIEVAL),

    /**
     * Modern-era classes start here; CharacterManager stores name() rather than ordinal(), so
     * persisted rows depend on these constant names.
     */
    SOLDIER("Soldier", Items.f_42717_, 10, 0, 5, Era.MODERN),
    ENGINEER("Engineer", Items.f_42451_, 0, 10, 10, Era.MODERN),
    MEDIC("Medic", Items.f_42589_, 5, 15, 0, Era.MODERN),
    HACKER("Hacker", Items.f_42116_, -5, 20, 5, Era.MODERN),
    SCOUT("Scout", Items.f_151059_, -2, 0, 15, Era.MODERN),
    DEMOLISHER("Demolisher", Items.f_41996_, 15, -5, 5, Era.MODERN),
    PILOT("Pilot", Items.f_42741_, 0, 5, 12, Era.MODERN);

    private final String displayName;
    private final Item icon;
    private final double healthBonus;
    private final double manaBonus;
    private final double staminaBonus;
    private final Era era;

    CharacterClass(String displayName, Item icon, double healthBonus,
                   double manaBonus, double staminaBonus, Era era) {
        this.displayName = displayName;
        this.icon = icon;
        this.healthBonus = healthBonus;
        this.manaBonus = manaBonus;
        this.staminaBonus = staminaBonus;
        this.era = era;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Item getIcon() {
        return icon;
    }

    public double getHealthBonus() {
        return healthBonus;
    }

    public double getManaBonus() {
        return manaBonus;
    }

    public double getStaminaBonus() {
        return staminaBonus;
    }

    public Era getEra() {
        return era;
    }

    /**
     * Compares enum constants by reference; because each constant holds a non-null era, a null
     * target returns false.
     */
    public boolean isAvailableInEra(Era targetEra) {
        return this.era == targetEra;
    }
}
