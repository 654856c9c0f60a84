/*
 * Fixed catalogue of combat abilities, each tied to one character class and carrying display text,
 * a mana cost, a cooldown, an icon item, base damage and a minimum level. The enum only holds
 * these values and hands them out through plain getters; none of them is checked or combined here.
 */
package de.tormetia.combat;

import de.tormetia.character.CharacterClass;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Combat abilities available to players.
 */
public enum CombatAbility {
    /**
     * Arguments run name, description, class, mana cost, cooldown seconds, icon, damage, required
     * level: WHIRLWIND costs 30 mana, waits 15 seconds, deals 3 and needs level 5.
     */
    WHIRLWIND("Whirlwind", "Spin attack hitting all nearby enemies", CharacterClass.WARRIOR, 30, 15, Items.IRON_SWORD, 3, 5),
    FIREBALL("Fireball", "Launch a fireball at your target", CharacterClass.MAGE, 40, 10, Items.FIRE_CHARGE, 6, 3),
    MULTI_SHOT("Multi Shot", "Fire 3 arrows at once", CharacterClass.RANGER, 25, 12, Items.SPECTRAL_ARROW, 2.5, 5),
    /**
     * Entries with damage 0, such as this one, HEAL_WAVE, SHIELD_WALL, HACK, ADRENALINE and
     * WAR_SONG, carry their effect only in the description text; no field holds the 5-second
     * duration.
     */
    DIVINE_SHIELD("Divine Shield", "Absorb damage for 5 seconds", CharacterClass.PALADIN, 50, 20, Items.SHIELD, 0, 8),
    /**
     * Icons repeat across constants (IRON_SWORD here and on WHIRLWIND, FIRE_CHARGE on FIREBALL and
     * GRENADE), so an icon does not identify an ability.
     */
    BACKSTAB("Backstab", "Deal 3x damage from behind", CharacterClass.ROGUE, 20, 8, Items.IRON_SWORD, 4.5, 3),
    HEAL_WAVE("Heal Wave", "Heal all nearby allies", CharacterClass.HEALER, 60, 15, Items.GOLDEN_APPLE, 0, 10),
    GRENADE("Grenade", "Throw an explosive grenade", CharacterClass.SOLDIER, 35, 12, Items.FIRE_CHARGE, 8, 5),
    SHIELD_WALL("Shield Wall", "Deploy a temporary barrier", CharacterClass.ENGINEER, 45, 18, Items.IRON_BLOCK, 0, 10),
    SNIPE("Snipe", "Long-range precision shot", CharacterClass.SCOUT, 30, 10, Items.CROSSBOW, 10, 5),
    HACK("Hack", "Disable target's abilities for 5s", CharacterClass.HACKER, 50, 15, Items.COMMAND_BLOCK, 0, 8),
    ADRENALINE("Adrenaline", "Speed and strength boost", CharacterClass.MEDIC, 40, 20, Items.POTION, 0, 12),
    OVERCHARGE("Overcharge", "Supercharge your next attack", CharacterClass.DEMOLISHER, 35, 10, Items.REDSTONE, 5, 6),
    SOUL_DRAIN("Soul Drain", "Drain life force from enemies", CharacterClass.NECROMANCER, 45, 12, Items.WITHER_SKELETON_SKULL, 5, 5),
    WAR_SONG("War Song", "Inspire allies with a powerful melody", CharacterClass.BARD, 30, 18, Items.NOTE_BLOCK, 0, 5),
    /**
     * Each of the fifteen constants names a different class, so every class listed here has
     * exactly one ability.
     */
    AIR_STRIKE("Air Strike", "Call in a drone strike on the area", CharacterClass.PILOT, 40, 15, Items.ELYTRA, 7, 5);

    private final String displayName;
    private final String description;
    private final CharacterClass requiredClass;
    /**
     * Mana cost and damage are doubles, as MULTI_SHOT's 2.5 damage shows, while cooldown and
     * required level are whole numbers.
     */
    private final double manaCost;
    private final int cooldownSeconds;
    private final Item icon;
    private final double damage;
    private final int requiredLevel;

    CombatAbility(String displayName, String description, CharacterClass requiredClass,
                  double manaCost, int cooldownSeconds, Item icon, double damage, int requiredLevel) {
        this.displayName = displayName;
        this.description = description;
        this.requiredClass = requiredClass;
        this.manaCost = manaCost;
        this.cooldownSeconds = cooldownSeconds;
        this.icon = icon;
        this.damage = damage;
        this.requiredLevel = requiredLevel;
    }

    public String getDisplayName() { return displayName; }
    public String getDescription() { return description; }
    public CharacterClass getRequiredClass() { return requiredClass; }
    public double getManaCost() { return manaCost; }
    public int getCooldownSeconds() { return cooldownSeconds; }
    public Item getIcon() { return icon; }
    public double getDamage() { return damage; }
    public int getRequiredLevel() { return requiredLevel; }
}
