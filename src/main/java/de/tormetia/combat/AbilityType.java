/*
 * Defines every active ability as an enum constant carrying fixed balance data: display text,
 * owning class, category, icon item, base mana cost, base cooldown, base damage, the character
 * level needed to unlock it, and damage added per ability level. The three level methods derive
 * per-level damage, mana cost and cooldown from that data. Declaration order matters, because
 * AbilityProgressionManager treats the first constant of each class as its free and default active
 * ability. Progress is persisted under each constant's name, so reordering or renaming constants
 * changes which abilities are granted and which saved progress loads.
 */
package de.tormetia.combat;

import de.tormetia.character.CharacterClass;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * All active abilities in TormeTia, 3 per class.
 * Each ability has a base damage, cooldown, mana cost, scaling, and icon item.
 */
public enum AbilityType {

    // ── WARRIOR ────────────────────────────────────────────────────────────────
    WHIRLWIND(
        "Whirlwind", "Spin attack hitting all nearby enemies",
        CharacterClass.WARRIOR, AbilityCategory.OFFENSIVE,
        Items.IRON_SWORD, 30, 15, 3.0, 5, 3.0
    ),
    /**
     * Zero base damage and zero scaling keep getDamageAtLevel at 0 for every level. Required level
     * 8 applies when unlocking with a point, since this is not the first warrior entry.
     */
    BATTLE_CRY(
        "Battle Cry", "Boost nearby allies' damage for 8s",
        CharacterClass.WARRIOR, AbilityCategory.SUPPORT,
        Items.GOAT_HORN, 25, 20, 0.0, 8, 0.0
    ),
    /**
     * Highest required level among the warrior entries. From ability level 21 on, its 25-second
     * cooldown stays at the floor of 25 × 0.4 = 10 seconds.
     */
    IRON_FORTRESS(
        "Iron Fortress", "Reduce incoming damage by 50% for 6s",
        CharacterClass.WARRIOR, AbilityCategory.DEFENSIVE,
        Items.IRON_CHESTPLATE, 35, 25, 0.0, 12, 0.0
    ),

    // ── MAGE ───────────────────────────────────────────────────────────────────
    FIREBALL(
        "Fireball", "Launch a fireball at your target",
        CharacterClass.MAGE, AbilityCategory.OFFENSIVE,
        Items.FIRE_CHARGE, 40, 10, 6.0, 3, 5.0
    ),
    /**
     * Mana 50 drops 2% per ability level to a floor of 25, reached at level 26 (1 - 0.02 × 24 =
     * 0.52 at level 25, 0.5 from 26).
     */
    ARCANE_BARRIER(
        "Arcane Barrier", "Shield yourself with magic energy",
        CharacterClass.MAGE, AbilityCategory.DEFENSIVE,
        Items.END_CRYSTAL, 50, 18, 0.0, 7, 0.0
    ),
    /**
     * With the free FIREBALL, a character at level 10 has the 2 points and the level needed to own
     * all three mage abilities.
     */
    MANA_SURGE(
        "Mana Surge", "Restore mana to nearby allies",
        CharacterClass.MAGE, AbilityCategory.SUPPORT,
        Items.EXPERIENCE_BOTTLE, 20, 25, 0.0, 10, 0.0
    ),

    // ── RANGER ─────────────────────────────────────────────────────────────────
    MULTI_SHOT(
        "Multi Shot", "Fire 3 arrows at once",
        CharacterClass.RANGER, AbilityCategory.OFFENSIVE,
        Items.SPECTRAL_ARROW, 25, 12, 2.5, 5, 2.0
    ),
    /**
     * Progress is stored under the constant name TRAP, not the display name. Base damage 1.0 with
     * zero scaling stays 1.0 at every ability level.
     */
    TRAP(
        "Bear Trap", "Place a trap that immobilizes enemies",
        CharacterClass.RANGER, AbilityCategory.CONTROL,
        Items.TRIPWIRE_HOOK, 20, 15, 1.0, 6, 0.0
    ),
    /**
     * Requires level 9, so a ranger at level 6 to 8 can spend its point only on TRAP.
     */
    EAGLE_EYE(
        "Eagle Eye", "Mark targets — next attacks deal extra damage",
        CharacterClass.RANGER, AbilityCategory.SUPPORT,
        Items.ENDER_EYE, 15, 20, 0.0, 9, 0.0
    ),

    // ── PALADIN ────────────────────────────────────────────────────────────────
    DIVINE_SHIELD(
        "Divine Shield", "Absorb damage for 5 seconds",
        CharacterClass.PALADIN, AbilityCategory.DEFENSIVE,
        Items.SHIELD, 50, 20, 0.0, 8, 0.0
    ),
    /**
     * Example: getDamageAtLevel(3) = 5.0 + 4.0 × 2 = 13.0.
     */
    HOLY_SMITE(
        "Holy Smite", "Smite enemies with divine power",
        CharacterClass.PALADIN, AbilityCategory.OFFENSIVE,
        Items.GOLDEN_SWORD, 40, 12, 5.0, 6, 4.0
    ),
    /**
     * Shares the GOLDEN_APPLE icon with HEAL_WAVE, so an icon alone does not identify an ability.
     */
    BLESSING(
        "Blessing", "Heal and buff a nearby ally",
        CharacterClass.PALADIN, AbilityCategory.SUPPORT,
        Items.GOLDEN_APPLE, 35, 18, 0.0, 10, 0.0
    ),

    // ── ROGUE ──────────────────────────────────────────────────────────────────
    BACKSTAB(
        "Backstab", "Deal 3x damage from behind",
        CharacterClass.ROGUE, AbilityCategory.OFFENSIVE,
        Items.IRON_SWORD, 20, 8, 4.5, 3, 3.5
    ),
    /**
     * No damage. Example: its 15-second cooldown at ability level 6 is 15 × 0.85 = 12.75 seconds.
     */
    SMOKE_BOMB(
        "Smoke Bomb", "Blind nearby enemies and go invisible",
        CharacterClass.ROGUE, AbilityCategory.CONTROL,
        Items.LINGERING_POTION, 25, 15, 0.0, 5, 0.0
    ),
    /**
     * Base damage 2.0 with zero scaling, so damage never grows with ability level.
     */
    SHADOW_STEP(
        "Shadow Step", "Teleport behind your target",
        CharacterClass.ROGUE, AbilityCategory.MOBILITY,
        Items.ENDER_PEARL, 30, 12, 2.0, 7, 0.0
    ),

    // ── HEALER ─────────────────────────────────────────────────────────────────
    HEAL_WAVE(
        "Heal Wave", "Heal all nearby allies",
        CharacterClass.HEALER, AbilityCategory.SUPPORT,
        Items.GOLDEN_APPLE, 60, 15, 0.0, 10, 0.0
    ),
    /**
     * Mana and cooldown still shrink with ability level, independent of the zero damage.
     */
    PURIFY(
        "Purify", "Remove all negative effects from allies",
        CharacterClass.HEALER, AbilityCategory.SUPPORT,
        Items.MILK_BUCKET, 40, 20, 0.0, 12, 0.0
    ),
    SPIRIT_LINK(
        "Spirit Link", "Share your HP with a low-health ally",
        CharacterClass.HEALER, AbilityCategory.DEFENSIVE,
        Items.CHAIN, 35, 18, 0.0, 8, 0.0
    ),

    // ── SOLDIER ────────────────────────────────────────────────────────────────
    GRENADE(
        "Grenade", "Throw an explosive grenade",
        CharacterClass.SOLDIER, AbilityCategory.OFFENSIVE,
        Items.FIRE_CHARGE, 35, 12, 8.0, 5, 6.0
    ),
    /**
     * Uses the same CROSSBOW icon as SNIPE. Its base damage of 2.0 does not scale.
     */
    SUPPRESSIVE_FIRE(
        "Suppressive Fire", "Slow all enemies in a cone",
        CharacterClass.SOLDIER, AbilityCategory.CONTROL,
        Items.CROSSBOW, 30, 15, 2.0, 8, 0.0
    ),
    /**
     * Longest base cooldown in the enum (30 s). From ability level 21 on it stays at the 12-second
     * floor. Requires character level 15.
     */
    TACTICAL_RELOAD(
        "Tactical Reload", "Instantly reset all cooldowns",
        CharacterClass.SOLDIER, AbilityCategory.SUPPORT,
        Items.GUNPOWDER, 50, 30, 0.0, 15, 0.0
    ),

    // ── ENGINEER ───────────────────────────────────────────────────────────────
    SHIELD_WALL(
        "Shield Wall", "Deploy a temporary barrier",
        CharacterClass.ENGINEER, AbilityCategory.DEFENSIVE,
        Items.IRON_BLOCK, 45, 18, 0.0, 10, 0.0
    ),
    /**
     * Example: at ability level 4, damage is 3.0 + 2.5 × 3 = 10.5.
     */
    TURRET(
        "Turret", "Deploy an auto-attacking turret for 10s",
        CharacterClass.ENGINEER, AbilityCategory.OFFENSIVE,
        Items.DISPENSER, 40, 25, 3.0, 12, 2.5
    ),
    REPAIR(
        "Repair", "Restore durability of held item",
        CharacterClass.ENGINEER, AbilityCategory.SUPPORT,
        Items.ANVIL, 20, 20, 0.0, 8, 0.0
    ),

    // ── SCOUT ──────────────────────────────────────────────────────────────────
    SNIPE(
        "Snipe", "Long-range precision shot",
        CharacterClass.SCOUT, AbilityCategory.OFFENSIVE,
        Items.CROSSBOW, 30, 10, 10.0, 5, 8.0
    ),
    CAMOUFLAGE(
        "Camouflage", "Go invisible for 8 seconds",
        CharacterClass.SCOUT, AbilityCategory.MOBILITY,
        Items.GLASS_PANE, 25, 20, 0.0, 7, 0.0
    ),
    RECON(
        "Recon", "Reveal all nearby hidden enemies",
        CharacterClass.SCOUT, AbilityCategory.SUPPORT,
        Items.SPYGLASS, 15, 15, 0.0, 10, 0.0
    ),

    // ── HACKER ─────────────────────────────────────────────────────────────────
    HACK(
        "Hack", "Disable target's abilities for 5s",
        CharacterClass.HACKER, AbilityCategory.CONTROL,
        Items.COMMAND_BLOCK, 50, 15, 0.0, 8, 0.0
    ),
    /**
     * Example: mana at ability level 11 is 35 × 0.8 = 28.0.
     */
    VIRUS(
        "Virus", "Deal damage over time to enemies in area",
        CharacterClass.HACKER, AbilityCategory.OFFENSIVE,
        Items.FERMENTED_SPIDER_EYE, 35, 12, 3.0, 6, 2.5
    ),
    FIREWALL(
        "Firewall", "Block incoming projectiles for 5s",
        CharacterClass.HACKER, AbilityCategory.DEFENSIVE,
        Items.MAGENTA_STAINED_GLASS_PANE, 40, 20, 0.0, 10, 0.0
    ),

    // ── MEDIC ──────────────────────────────────────────────────────────────────
    ADRENALINE(
        "Adrenaline", "Speed and strength boost",
        CharacterClass.MEDIC, AbilityCategory.SUPPORT,
        Items.POTION, 40, 20, 0.0, 12, 0.0
    ),
    /**
     * Requires character level 15, whatever points are spare.
     */
    DEFIBRILLATOR(
        "Defibrillator", "Instantly restore HP to critical ally",
        CharacterClass.MEDIC, AbilityCategory.SUPPORT,
        Items.LIGHTNING_ROD, 50, 25, 0.0, 15, 0.0
    ),
    /**
     * Offensive category but zero damage and scaling, so getDamageAtLevel returns 0 at every
     * level.
     */
    STIM_SHOT(
        "Stim Shot", "Boost your attack speed for 10s",
        CharacterClass.MEDIC, AbilityCategory.OFFENSIVE,
        Items.ARROW, 30, 15, 0.0, 8, 0.0
    ),

    // ── DEMOLISHER ─────────────────────────────────────────────────────────────
    OVERCHARGE(
        "Overcharge", "Supercharge your next attack",
        CharacterClass.DEMOLISHER, AbilityCategory.OFFENSIVE,
        Items.REDSTONE, 35, 10, 5.0, 6, 4.0
    ),
    /**
     * Largest base damage and scaling in the enum. At ability level 3, damage is 12.0 + 10.0 × 2 =
     * 32.0.
     */
    C4(
        "C4 Charge", "Place a timed explosive with huge AOE",
        CharacterClass.DEMOLISHER, AbilityCategory.OFFENSIVE,
        Items.TNT, 45, 20, 12.0, 10, 10.0
    ),
    BLAST_SHIELD(
        "Blast Shield", "Reduce explosion damage by 80% for 5s",
        CharacterClass.DEMOLISHER, AbilityCategory.DEFENSIVE,
        Items.NETHERITE_CHESTPLATE, 30, 18, 0.0, 8, 0.0
    ),

    // ── NECROMANCER ────────────────────────────────────────────────────────────
    SOUL_DRAIN(
        "Soul Drain", "Drain life force from enemies, healing yourself",
        CharacterClass.NECROMANCER, AbilityCategory.OFFENSIVE,
        Items.WITHER_SKELETON_SKULL, 45, 12, 5.0, 5, 4.0
    ),
    /**
     * Its 55 mana reaches the floor of 27.5 at ability level 26.
     */
    RAISE_DEAD(
        "Raise Dead", "Summon undead minions to fight for you",
        CharacterClass.NECROMANCER, AbilityCategory.SUPPORT,
        Items.SKELETON_SKULL, 55, 25, 0.0, 10, 0.0
    ),
    /**
     * Example: at ability level 5, damage is 8.0 + 6.0 × 4 = 32.0. Requires character level 12.
     */
    DARK_PACT(
        "Dark Pact", "Sacrifice HP to boost damage massively",
        CharacterClass.NECROMANCER, AbilityCategory.OFFENSIVE,
        Items.NETHER_STAR, 30, 20, 8.0, 12, 6.0
    ),

    // ── BARD ───────────────────────────────────────────────────────────────────
    WAR_SONG(
        "War Song", "Inspire allies with increased strength",
        CharacterClass.BARD, AbilityCategory.SUPPORT,
        Items.NOTE_BLOCK, 30, 18, 0.0, 5, 0.0
    ),
    LULLABY(
        "Lullaby", "Slow and weaken nearby enemies",
        CharacterClass.BARD, AbilityCategory.CONTROL,
        Items.JUKEBOX, 35, 15, 0.0, 8, 0.0
    ),
    /**
     * Shares the GOAT_HORN icon with BATTLE_CRY.
     */
    HEALING_MELODY(
        "Healing Melody", "Play a melody that heals all nearby allies",
        CharacterClass.BARD, AbilityCategory.SUPPORT,
        Items.GOAT_HORN, 40, 20, 0.0, 10, 0.0
    ),

    // ── PILOT ──────────────────────────────────────────────────────────────────
    AIR_STRIKE(
        "Air Strike", "Call in a drone strike on the area",
        CharacterClass.PILOT, AbilityCategory.OFFENSIVE,
        Items.ELYTRA, 40, 15, 7.0, 5, 5.5
    ),
    EVASIVE_MANEUVER(
        "Evasive Maneuver", "Dash forward and gain brief invulnerability",
        CharacterClass.PILOT, AbilityCategory.MOBILITY,
        Items.FIREWORK_ROCKET, 25, 12, 0.0, 7, 0.0
    ),
    DRONE_RECON(
        "Drone Recon", "Deploy a scout drone revealing enemies",
        CharacterClass.PILOT, AbilityCategory.SUPPORT,
        Items.OBSERVER, 20, 18, 0.0, 10, 0.0
    );

    private final String        displayName;
    private final String        description;
    private final CharacterClass requiredClass;
    private final AbilityCategory category;
    private final Item          icon;
    /**
     * Held as a double even though each constant passes a whole number, since getManaCostAtLevel
     * scales it by a fractional factor.
     */
    private final double        baseManaCost;
    /**
     * Whole seconds. getCooldownAtLevel returns a fractional number of seconds.
     */
    private final int           baseCooldownSeconds;
    private final double        baseDamage;
    /**
     * Checked only when unlocking with a point, not for the free first ability granted at load.
     */
    private final int           requiredLevel;
    private final double        damageScaling;  // extra damage per ability level

    /**
     * The numeric arguments run in the order mana cost, cooldown, base damage, required level,
     * scaling. Integer literals fit both the int and double parameters, so a swapped pair still
     * compiles.
     */
    AbilityType(String displayName, String description, CharacterClass requiredClass,
                AbilityCategory category, Item icon,
                double baseManaCost, int baseCooldownSeconds,
                double baseDamage, int requiredLevel, double damageScaling) {
        this.displayName          = displayName;
        this.description          = description;
        this.requiredClass        = requiredClass;
        this.category             = category;
        this.icon                 = icon;
        this.baseManaCost         = baseManaCost;
        this.baseCooldownSeconds  = baseCooldownSeconds;
        this.baseDamage           = baseDamage;
        this.requiredLevel        = requiredLevel;
        this.damageScaling        = damageScaling;
    }

    public String         getDisplayName()          { return displayName; }
    public String         getDescription()          { return description; }
    public CharacterClass getRequiredClass()        { return requiredClass; }
    public AbilityCategory getCategory()            { return category; }
    public Item           getIcon()                 { return icon; }
    public double         getBaseManaCost()         { return baseManaCost; }
    public int            getBaseCooldownSeconds()  { return baseCooldownSeconds; }
    public double         getBaseDamage()           { return baseDamage; }
    public int            getRequiredLevel()        { return requiredLevel; }
    public double         getDamageScaling()        { return damageScaling; }

    /**
     * Compute damage at a given ability level (scales above base).
     * Formula: baseDamage + damageScaling * (level - 1)
     */
    public double getDamageAtLevel(int abilityLevel) {
        // Level 1 returns baseDamage exactly. Example: FIREBALL at level 5 gives 6.0 + 5.0 × 4 =
        // 26.0. Level 0 gives baseDamage - damageScaling, because the input is used as given.
        return baseDamage + damageScaling * (abilityLevel - 1);
    }

    /** Mana cost reduces as ability levels up (max -50%). */
    public double getManaCostAtLevel(int abilityLevel) {
        // Takes 2% off per level past 1, with the 0.5 floor reached at level 26. Example: FIREBALL
        // at level 11 costs 40 × 0.8 = 32.0.
        double reduction = 1.0 - 0.02 * (abilityLevel - 1);
        return baseManaCost * Math.max(0.5, reduction);
    }

    /** Cooldown reduces as ability levels up (max -60%). */
    public double getCooldownAtLevel(int abilityLevel) {
        // Takes 3% off per level past 1, with the 0.4 floor reached at level 21. Example: FIREBALL
        // at level 11 has a cooldown of 10 × 0.7 = 7.0 seconds.
        double reduction = 1.0 - 0.03 * (abilityLevel - 1);
        return baseCooldownSeconds * Math.max(0.4, reduction);
    }
}
