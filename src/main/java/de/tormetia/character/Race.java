/*
 * Holds the fixed set of playable races, each with a display name, an icon item and five flat stat
 * modifiers, and decides which races can be picked in a given era. Each constant's numbers are
 * handed to the constructor in the order health, mana, stamina, magic, tech, and the getters read
 * them back. `isAvailableInEra` limits selection by comparing the given era to `Era` constants.
 */
package de.tormetia.character;

import de.tormetia.era.Era;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public enum Race {

    // ── Races available in every era ─────────────────────────────────────────
    HUMAN    ("Human",    Items.PLAYER_HEAD,        0,  0,  0,  0,  5),
    /**
     * For example, DWARF gets +5 health, -5 mana, +10 stamina, and nothing for magic or tech.
     */
    DWARF    ("Dwarf",    Items.ANVIL,             5, -5, 10,  0,  0),
    GOBLIN   ("Goblin",   Items.SLIME_BALL,        -5,  0,  5,  0, 10),

    // ── Medieval era races ───────────────────────────────────────────────────
    ELF      ("Elf",      Items.FEATHER,           -2, 20,  0,  5,  0),
    ORC      ("Orc",      Items.BONE,               10,-10,  5, -5,  5),
    UNDEAD   ("Undead",   Items.WITHER_SKELETON_SKULL,  3, 10, -5,  5, -3),
    HALFLING ("Halfling", Items.COOKIE,            -5,  5,  5,  5,  0),
    VAMPIRE  ("Vampire",  Items.REDSTONE,           8, 15, -3, 10, -5),
    DRAGONBORN("Dragonborn", Items.DRAGON_HEAD,   12,  5,  5,  8, -5),
    FAIRY    ("Fairy",    Items.AMETHYST_SHARD,    -8, 25, -5, 15,  0),

    // ── Modern era races ─────────────────────────────────────────────────────
    CYBORG   ("Cyborg",   Items.IRON_INGOT,          5, 0, 10,  0,  0),
    ANDROID  ("Android",  Items.DIAMOND,             0, 0, 15, -10,  5),
    MUTANT   ("Mutant",   Items.SPIDER_EYE,         15,-5,  8,  0,  5),
    CLONE    ("Clone",    Items.GLASS,               3,  3,  3,  0,  8),
    SYNTH    ("Synth",    Items.GOLD_INGOT,         -3,  5,  5, -5, 15);

    // ── Fields ───────────────────────────────────────────────────────────────

    private final String displayName;
    private final Item icon;
    /**
     * The modifiers are written as whole numbers but stored as doubles, and a negative value is a
     * penalty.
     */
    private final double healthBonus;
    private final double manaBonus;
    private final double staminaBonus;
    private final double magicBonus;
    private final double techBonus;

    /**
     * The order of these parameters must match the positional numbers in every constant above. All
     * five modifiers are doubles, so swapped values still compile and would quietly move stats
     * between attributes.
     */
    Race(String displayName, Item icon, double healthBonus, double manaBonus,
         double staminaBonus, double magicBonus, double techBonus) {
        this.displayName  = displayName;
        this.icon         = icon;
        this.healthBonus  = healthBonus;
        this.manaBonus    = manaBonus;
        this.staminaBonus = staminaBonus;
        this.magicBonus   = magicBonus;
        this.techBonus    = techBonus;
    }

    // ── Getters ──────────────────────────────────────────────────────────────

    public String getDisplayName() { return displayName; }
    public Item   getIcon()        { return icon; }

    public double getHealthBonus()   { return healthBonus; }
    public double getManaBonus()     { return manaBonus; }
    public double getStaminaBonus()  { return staminaBonus; }
    public double getMagicBonus()    { return magicBonus; }
    public double getTechBonus()     { return techBonus; }

    /**
     * Returns true if this race is selectable in the given era.
     * Human, Dwarf and Goblin are available in every era.
     */
    public boolean isAvailableInEra(Era era) {
        // This switch expression has no default, so it must cover every constant. A new race that
        // is not listed here fails to compile.
        return switch (this) {
            case HUMAN, DWARF, GOBLIN -> true;
            // These races are available only when the era is MEDIEVAL. A null era gives false here
            // rather than an exception.
            case ELF, ORC, UNDEAD, HALFLING, VAMPIRE, DRAGONBORN, FAIRY -> era == Era.MEDIEVAL;
            // These races are available only when the era is MODERN.
            case CYBORG, ANDROID, MUTANT, CLONE, SYNTH -> era == Era.MODERN;
        };
    }
}
