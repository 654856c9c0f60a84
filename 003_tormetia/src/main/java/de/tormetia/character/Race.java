/*
 * Defines the selectable character races, each constant carrying a display name, an icon item and
 * five stat bonuses stored as doubles. isAvailableInEra limits which races can be picked in a
 * given Era.
 */
package de.tormetia.character;

import de.tormetia.era.Era;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public enum Race {
    /**
     * Constructor arguments run in this order: display name, icon, then health, mana, stamina,
     * magic and tech bonus, so DWARF gives +5 health, -5 mana, +10 stamina and no magic or tech
     * bonus.
     */
    HUMAN("Human", Items.f_42680_, 0, 0, 0, 0, 5),
    DWARF("Dwarf", Items.f_42146_, 5, -5, 10, 0, 0),
    GOBLIN("Goblin", Items.f_42518_, -5, 0, 5, 0, 10),
    ELF("Elf", Items.f_42402_, -2, 20, 0, 5, 0),
    ORC("Orc", Items.f_42500_, 10, -10, 5, -5, 5),
    UNDEAD("Undead", Items.f_42679_, 3, 10, -5, 5, -3),
    HALFLING("Halfling", Items.f_42572_, -5, 5, 5, 5, 0),
    VAMPIRE("Vampire", Items.f_42451_, 8, 15, -3, 10, -5),
    DRAGONBORN("Dragonborn", Items.f_42683_, 12, 5, 5, 8, -5),
    FAIRY("Fairy", Items.f_151049_, -8, 25, -5, 15, 0),
    CYBORG("Cyborg", Items.f_42416_, 5, 0, 10, 0, 0),
    ANDROID("Android", Items.f_42415_, 0, 0, 15, -10, 5),
    MUTANT("Mutant", Items.f_42591_, 15, -5, 8, 0, 5),
    CLONE("Clone", Items.f_41904_, 3, 3, 3, 0, 8),
    SYNTH("Synth", Items.f_42417_, -3, 5, 5, -5, 15);

    private final String displayName;
    private final Item icon;
    /**
     * Bonuses may be negative and are written as whole numbers but kept as double.
     */
    private final double healthBonus;
    private final double manaBonus;
    private final double staminaBonus;
    private final double magicBonus;
    private final double techBonus;

    Race(String displayName, Item icon, double healthBonus, double manaBonus, double staminaBonus, double magicBonus, double techBonus) {
        this.displayName = displayName;
        this.icon = icon;
        this.healthBonus = healthBonus;
        this.manaBonus = manaBonus;
        this.staminaBonus = staminaBonus;
        this.magicBonus = magicBonus;
        this.techBonus = techBonus;
    }

    public String getDisplayName() { return displayName; }
    public Item getIcon() { return icon; }
    public double getHealthBonus() { return healthBonus; }
    public double getManaBonus() { return manaBonus; }
    public double getStaminaBonus() { return staminaBonus; }
    public double getMagicBonus() { return magicBonus; }
    public double getTechBonus() { return techBonus; }

    /**
     * Five races (CYBORG to SYNTH) are MODERN-only and seven (ELF to FAIRY) are MEDIEVAL-only.
     * HUMAN, DWARF and GOBLIN reach the default branch and are available in every era. For the
     * restricted races a null era returns false.
     */
    public boolean isAvailableInEra(Era era) {
        return switch (this) {
            case CYBORG, ANDROID, MUTANT, CLONE, SYNTH ->
                era == Era.MODERN;
            case ELF, ORC, UNDEAD, HALFLING, VAMPIRE, DRAGONBORN, FAIRY ->
                era == Era.MEDIEVAL;
            default -> true;
        };
    }
}
