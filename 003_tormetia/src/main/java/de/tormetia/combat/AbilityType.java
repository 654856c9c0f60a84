/*
 * Defines a fixed catalogue of class abilities, three for each of fifteen character classes. Each
 * constant carries its display text, owning class, category, icon and base numbers for mana,
 * cooldown, damage and level. The three level methods turn those base numbers into values for a
 * given ability level. Damage grows linearly with no cap, while mana cost and cooldown shrink by a
 * fixed percentage per level down to a floor. All fields are final and set once in the
 * constructor.
 */
package de.tormetia.combat;

import de.tormetia.character.CharacterClass;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Icons are not unique across constants, since several pairs reuse the same item, so an item
 * cannot identify an ability; look entries up by constant or by name().
 */
public enum AbilityType {

    // ═══════════════════════════════════════════════════
    // WARRIOR
    // ═══════════════════════════════════════════════════
    WHIRLWIND("Whirlwind", "Spin attack hitting all nearby enemies", CharacterClass.WARRIOR, AbilityCategory.OFFENSIVE, Items.f_42383_, 30, 15, 3.0, 5, 3.0),
    /**
     * Durations such as the 8s in a description are display text only; no field stores a duration,
     * so editing the text leaves the numbers unchanged and vice versa.
     */
    BATTLE_CRY("Battle Cry", "Boost nearby allies' damage for 8s", CharacterClass.WARRIOR, AbilityCategory.SUPPORT, Items.f_220219_, 25, 20, 0, 8, 0),
    IRON_FORTRESS("Iron Fortress", "Reduce incoming damage by 50% for 6s", CharacterClass.WARRIOR, AbilityCategory.DEFENSIVE, Items.f_42469_, 35, 25, 0, 12, 0),

    // ═══════════════════════════════════════════════════
    // MAGE
    // ═══════════════════════════════════════════════════
    FIREBALL("Fireball", "Launch a fireball at your target", CharacterClass.MAGE, AbilityCategory.OFFENSIVE, Items.f_42613_, 40, 10, 6.0, 3, 5.0),
    ARCANE_BARRIER("Arcane Barrier", "Shield yourself with magic energy", CharacterClass.MAGE, AbilityCategory.DEFENSIVE, Items.f_42729_, 50, 18, 0, 7, 0),
    MANA_SURGE("Mana Surge", "Restore mana to nearby allies", CharacterClass.MAGE, AbilityCategory.SUPPORT, Items.f_42612_, 20, 25, 0, 10, 0),

    // ═══════════════════════════════════════════════════
    // RANGER
    // ═══════════════════════════════════════════════════
    MULTI_SHOT("Multi Shot", "Fire 3 arrows at once", CharacterClass.RANGER, AbilityCategory.OFFENSIVE, Items.f_42737_, 25, 12, 2.5, 5, 2.0),
    /**
     * A nonzero base damage with zero scaling, as here, gives the same damage at every level: 1.0
     * + 0 * (level - 1) = 1.0.
     */
    TRAP("Bear Trap", "Place a trap that immobilizes enemies", CharacterClass.RANGER, AbilityCategory.CONTROL, Items.f_42109_, 20, 15, 1.0, 6, 0),
    EAGLE_EYE("Eagle Eye", "Mark targets — next attacks deal extra damage", CharacterClass.RANGER, AbilityCategory.SUPPORT, Items.f_42545_, 15, 20, 0, 9, 0),

    // ═══════════════════════════════════════════════════
    // PALADIN
    // ═══════════════════════════════════════════════════
    DIVINE_SHIELD("Divine Shield", "Absorb damage for 5 seconds", CharacterClass.PALADIN, AbilityCategory.DEFENSIVE, Items.f_42740_, 50, 20, 0, 8, 0),
    HOLY_SMITE("Holy Smite", "Smite enemies with divine power", CharacterClass.PALADIN, AbilityCategory.OFFENSIVE, Items.f_42430_, 40, 12, 5.0, 6, 4.0),
    BLESSING("Blessing", "Heal and buff a nearby ally", CharacterClass.PALADIN, AbilityCategory.SUPPORT, Items.f_42436_, 35, 18, 0, 10, 0),

    // ═══════════════════════════════════════════════════
    // ROGUE
    // ═══════════════════════════════════════════════════
    BACKSTAB("Backstab", "Deal 3x damage from behind", CharacterClass.ROGUE, AbilityCategory.OFFENSIVE, Items.f_42383_, 20, 8, 4.5, 3, 3.5),
    SMOKE_BOMB("Smoke Bomb", "Blind nearby enemies and go invisible", CharacterClass.ROGUE, AbilityCategory.CONTROL, Items.f_42739_, 25, 15, 0, 5, 0),
    SHADOW_STEP("Shadow Step", "Teleport behind your target", CharacterClass.ROGUE, AbilityCategory.MOBILITY, Items.f_42584_, 30, 12, 2.0, 7, 0),

    // ═══════════════════════════════════════════════════
    // HEALER
    // ═══════════════════════════════════════════════════
    HEAL_WAVE("Heal Wave", "Heal all nearby allies", CharacterClass.HEALER, AbilityCategory.SUPPORT, Items.f_42436_, 60, 15, 0, 10, 0),
    PURIFY("Purify", "Remove all negative effects from allies", CharacterClass.HEALER, AbilityCategory.SUPPORT, Items.f_42455_, 40, 20, 0, 12, 0),
    SPIRIT_LINK("Spirit Link", "Share your HP with a low-health ally", CharacterClass.HEALER, AbilityCategory.DEFENSIVE, Items.f_42026_, 35, 18, 0, 8, 0),

    // ═══════════════════════════════════════════════════
    // SOLDIER
    // ═══════════════════════════════════════════════════
    GRENADE("Grenade", "Throw an explosive grenade", CharacterClass.SOLDIER, AbilityCategory.OFFENSIVE, Items.f_42613_, 35, 12, 8.0, 5, 6.0),
    SUPPRESSIVE_FIRE("Suppressive Fire", "Slow all enemies in a cone", CharacterClass.SOLDIER, AbilityCategory.CONTROL, Items.f_42717_, 30, 15, 2.0, 8, 0),
    TACTICAL_RELOAD("Tactical Reload", "Instantly reset all cooldowns", CharacterClass.SOLDIER, AbilityCategory.SUPPORT, Items.f_42403_, 50, 30, 0, 15, 0),

    // ═══════════════════════════════════════════════════
    // ENGINEER
    // ═══════════════════════════════════════════════════
    SHIELD_WALL("Shield Wall", "Deploy a temporary barrier", CharacterClass.ENGINEER, AbilityCategory.DEFENSIVE, Items.f_41913_, 45, 18, 0, 10, 0),
    TURRET("Turret", "Deploy an auto-attacking turret for 10s", CharacterClass.ENGINEER, AbilityCategory.OFFENSIVE, Items.f_41855_, 40, 25, 3.0, 12, 2.5),
    REPAIR("Repair", "Restore durability of held item", CharacterClass.ENGINEER, AbilityCategory.SUPPORT, Items.f_42146_, 20, 20, 0, 8, 0),

    // ═══════════════════════════════════════════════════
    // SCOUT
    // ═══════════════════════════════════════════════════
    SNIPE("Snipe", "Long-range precision shot", CharacterClass.SCOUT, AbilityCategory.OFFENSIVE, Items.f_42717_, 30, 10, 10.0, 5, 8.0),
    CAMOUFLAGE("Camouflage", "Go invisible for 8 seconds", CharacterClass.SCOUT, AbilityCategory.MOBILITY, Items.f_42027_, 25, 20, 0, 7, 0),
    RECON("Recon", "Reveal all nearby hidden enemies", CharacterClass.SCOUT, AbilityCategory.SUPPORT, Items.f_151059_, 15, 15, 0, 10, 0),

    // ═══════════════════════════════════════════════════
    // HACKER
    // ═══════════════════════════════════════════════════
    HACK("Hack", "Disable target's abilities for 5s", CharacterClass.HACKER, AbilityCategory.CONTROL, Items.f_42116_, 50, 15, 0, 8, 0),
    VIRUS("Virus", "Deal damage over time to enemies in area", CharacterClass.HACKER, AbilityCategory.OFFENSIVE, Items.f_42592_, 35, 12, 3.0, 6, 2.5),
    FIREWALL("Firewall", "Block incoming projectiles for 5s", CharacterClass.HACKER, AbilityCategory.DEFENSIVE, Items.f_42178_, 40, 20, 0, 10, 0),

    // ═══════════════════════════════════════════════════
    // MEDIC
    // ═══════════════════════════════════════════════════
    ADRENALINE("Adrenaline", "Speed and strength boost", CharacterClass.MEDIC, AbilityCategory.SUPPORT, Items.f_42589_, 40, 20, 0, 12, 0),
    DEFIBRILLATOR("Defibrillator", "Instantly restore HP to critical ally", CharacterClass.MEDIC, AbilityCategory.SUPPORT, Items.f_151041_, 50, 25, 0, 15, 0),
    /**
     * Category is independent of damage: this OFFENSIVE entry has 0 base damage and 0 scaling, so
     * getDamageAtLevel returns 0 at any level.
     */
    STIM_SHOT("Stim Shot", "Boost your attack speed for 10s", CharacterClass.MEDIC, AbilityCategory.OFFENSIVE, Items.f_42412_, 30, 15, 0, 8, 0),

    // ═══════════════════════════════════════════════════
    // DEMOLISHER
    // ═══════════════════════════════════════════════════
    OVERCHARGE("Overcharge", "Supercharge your next attack", CharacterClass.DEMOLISHER, AbilityCategory.OFFENSIVE, Items.f_42451_, 35, 10, 5.0, 6, 4.0),
    /**
     * Largest base damage and scaling in the table, so it grows fastest: level 3 gives 12.0 + 10.0
     * * 2 = 32.0.
     */
    C4("C4 Charge", "Place a timed explosive with huge AOE", CharacterClass.DEMOLISHER, AbilityCategory.OFFENSIVE, Items.f_41996_, 45, 20, 12.0, 10, 10.0),
    BLAST_SHIELD("Blast Shield", "Reduce explosion damage by 80% for 5s", CharacterClass.DEMOLISHER, AbilityCategory.DEFENSIVE, Items.f_42481_, 30, 18, 0, 8, 0),

    // ═══════════════════════════════════════════════════
    // NECROMANCER
    // ═══════════════════════════════════════════════════
    SOUL_DRAIN("Soul Drain", "Drain life force from enemies, healing yourself", CharacterClass.NECROMANCER, AbilityCategory.OFFENSIVE, Items.f_42679_, 45, 12, 5.0, 5, 4.0),
    RAISE_DEAD("Raise Dead", "Summon undead minions to fight for you", CharacterClass.NECROMANCER, AbilityCategory.SUPPORT, Items.f_42678_, 55, 25, 0, 10, 0),
    DARK_PACT("Dark Pact", "Sacrifice HP to boost damage massively", CharacterClass.NECROMANCER, AbilityCategory.OFFENSIVE, Items.f_42686_, 30, 20, 8.0, 12, 6.0),

    // ═══════════════════════════════════════════════════
    // BARD
    // ═══════════════════════════════════════════════════
    WAR_SONG("War Song", "Inspire allies with increased strength", CharacterClass.BARD, AbilityCategory.SUPPORT, Items.f_41859_, 30, 18, 0, 5, 0),
    LULLABY("Lullaby", "Slow and weaken nearby enemies", CharacterClass.BARD, AbilityCategory.CONTROL, Items.f_41984_, 35, 15, 0, 8, 0),
    HEALING_MELODY("Healing Melody", "Play a melody that heals all nearby allies", CharacterClass.BARD, AbilityCategory.SUPPORT, Items.f_220219_, 40, 20, 0, 10, 0),

    // ═══════════════════════════════════════════════════
    // PILOT
    // ═══════════════════════════════════════════════════
    AIR_STRIKE("Air Strike", "Call in a drone strike on the area", CharacterClass.PILOT, AbilityCategory.OFFENSIVE, Items.f_42741_, 40, 15, 7.0, 5, 5.5),
    EVASIVE_MANEUVER("Evasive Maneuver", "Dash forward and gain brief invulnerability", CharacterClass.PILOT, AbilityCategory.MOBILITY, Items.f_42688_, 25, 12, 0, 7, 0),
    DRONE_RECON("Drone Recon", "Deploy a scout drone revealing enemies", CharacterClass.PILOT, AbilityCategory.SUPPORT, Items.f_42264_, 20, 18, 0, 10, 0);

    private final String displayName;
    private final String description;
    private final CharacterClass requiredClass;
    private final AbilityCategory category;
    private final Item icon;
    /**
     * Mana cost at ability level 1; getManaCostAtLevel scales it down from here.
     */
    private final double baseManaCost;
    /**
     * Whole seconds at level 1; getCooldownAtLevel derives a fractional value from it.
     */
    private final int baseCooldownSeconds;
    private final double baseDamage;
    /**
     * A level threshold stored per constant; the level methods below take their level as an
     * argument and never read this field.
     */
    private final int requiredLevel;
    /**
     * Damage added per ability level above 1. It is zero for every entry whose base damage is
     * zero, and also for a few fixed-damage entries such as TRAP.
     */
    private final double damageScaling;

    /**
     * Arguments run name, description, class, category, icon, mana, cooldown, damage, required
     * level, scaling. Mana, damage and scaling are doubles, so integer literals such as 0 in the
     * table are widened without complaint.
     */
    AbilityType(String displayName, String description, CharacterClass requiredClass,
                AbilityCategory category, Item icon, double baseManaCost,
                int baseCooldownSeconds, double baseDamage, int requiredLevel, double damageScaling) {
        this.displayName = displayName;
        this.description = description;
        this.requiredClass = requiredClass;
        this.category = category;
        this.icon = icon;
        this.baseManaCost = baseManaCost;
        this.baseCooldownSeconds = baseCooldownSeconds;
        this.baseDamage = baseDamage;
        this.requiredLevel = requiredLevel;
        this.damageScaling = damageScaling;
    }

    public String getDisplayName() { return displayName; }
    public String getDescription() { return description; }
    public CharacterClass getRequiredClass() { return requiredClass; }
    public AbilityCategory getCategory() { return category; }
    public Item getIcon() { return icon; }
    public double getBaseManaCost() { return baseManaCost; }
    public int getBaseCooldownSeconds() { return baseCooldownSeconds; }
    public double getBaseDamage() { return baseDamage; }
    public int getRequiredLevel() { return requiredLevel; }
    public double getDamageScaling() { return damageScaling; }

    /**
     * Linear growth with no clamp: FIREBALL (6.0 base, 5.0 scaling) at level 3 is 6.0 + 5.0 * 2 =
     * 16.0. Level 1 returns the base, while level 0 drops below it to 1.0 and lower levels go
     * negative.
     */
    public double getDamageAtLevel(int abilityLevel) {
        return baseDamage + (damageScaling * (abilityLevel - 1));
    }

    public double getManaCostAtLevel(int abilityLevel) {
        // Each level past 1 removes 2% of the base cost: level 6 gives a factor of 0.9, so
        // FIREBALL costs 40 * 0.9 = 36.0.
        double reduction = 1.0 - (0.02 * (abilityLevel - 1));
        // The 0.5 floor is reached at level 26 (1 - 0.02 * 25). At level 30 the raw factor 0.42 is
        // clamped, giving 40 * 0.5 = 20.0. There is no upper clamp, so level 0 yields 1.02 and a
        // cost above base.
        return baseManaCost * Math.max(0.5, reduction);
    }

    public double getCooldownAtLevel(int abilityLevel) {
        // Each level past 1 removes 3%: WHIRLWIND's 15s at level 11 gives 15 * 0.7 = 10.5s.
        double reduction = 1.0 - (0.03 * (abilityLevel - 1));
        // The 0.4 floor applies from level 21 (1 - 0.03 * 20) onward, so the 30s TACTICAL_RELOAD
        // never drops under 12.0s. Levels below 1 lengthen the cooldown past its base.
        return baseCooldownSeconds * Math.max(0.4, reduction);
    }
}
