/*
 * Defines the fixed set of skills, each carrying a display name, a category, an era it is tied to
 * and an icon item. A null era means the skill exists in every era; isAvailableInEra applies that
 * rule, and inCategory filters the constants by category in declaration order. Code such as
 * SkillBonusManager refers to these constants directly, so renaming or removing one affects those
 * callers.
 */
package de.tormetia.skill;

import de.tormetia.era.Era;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public enum SkillType {

    // ═══════════════════════════════════════════════════════════════
    // COMBAT
    // ═══════════════════════════════════════════════════════════════
    SWORDSMANSHIP("Swordsmanship",    SkillCategory.COMBAT, Era.MEDIEVAL,   Items.f_42383_),
    /**
     * Shares its icon item Items.f_42386_ with WOODCUTTING, so an icon alone does not identify a
     * skill.
     */
    AXESMANSHIP("Axesmanship",        SkillCategory.COMBAT, Era.MEDIEVAL,   Items.f_42386_),
    SPEARMANSHIP("Spearmanship",      SkillCategory.COMBAT, Era.MEDIEVAL,   Items.f_42713_),
    /**
     * RANGER's combat skill in SkillBonusManager, but it is only available in MEDIEVAL.
     */
    ARCHERY("Archery",                SkillCategory.COMBAT, Era.MEDIEVAL,   Items.f_42411_),
    /**
     * Null era makes it available everywhere; SkillBonusManager reads it for the armor bonus and
     * as MEDIC's combat skill.
     */
    DEFENSE("Defense",                SkillCategory.COMBAT, null,           Items.f_42740_), // shield
    SHIELD_MASTERY("Shield Mastery",  SkillCategory.COMBAT, Era.MEDIEVAL,   Items.f_42469_),
    DUAL_WIELDING("Dual Wielding",    SkillCategory.COMBAT, Era.MEDIEVAL,   Items.f_42425_),
    /**
     * Null era, so ROGUE's combat skill works in any era.
     */
    MARTIAL_ARTS("Martial Arts",      SkillCategory.COMBAT, null,           Items.f_42585_),
    /**
     * MODERN only: isAvailableInEra(Era.MEDIEVAL) is false. SkillBonusManager uses it as the
     * combat skill for SOLDIER, DEMOLISHER, SCOUT and PILOT.
     */
    FIREARMS("Firearms",              SkillCategory.COMBAT, Era.MODERN,     Items.f_42717_),
    TACTICS("Tactics",                SkillCategory.COMBAT, Era.MODERN,     Items.f_42676_),

    // ═══════════════════════════════════════════════════════════════
    // GATHERING
    // ═══════════════════════════════════════════════════════════════
    MINING("Mining",                  SkillCategory.GATHERING, null,        Items.f_42385_),
    /**
     * Summed with MINING into the capped speed bonus; both have null eras, so that bonus can grow
     * in any era.
     */
    WOODCUTTING("Woodcutting",        SkillCategory.GATHERING, null,        Items.f_42386_),
    FISHING("Fishing",                SkillCategory.GATHERING, null,        Items.f_42523_),
    FARMING("Farming",                SkillCategory.GATHERING, null,        Items.f_42405_),
    HERBALISM("Herbalism",            SkillCategory.GATHERING, Era.MEDIEVAL,Items.f_151013_),
    HUNTING("Hunting",                SkillCategory.GATHERING, null,        Items.f_42500_),
    QUARRYING("Quarrying",            SkillCategory.GATHERING, null,        Items.f_42594_),
    FORAGING("Foraging",              SkillCategory.GATHERING, Era.MEDIEVAL,Items.f_42780_),
    /**
     * The only gathering skill tied to MODERN.
     */
    SCAVENGING("Scavenging",          SkillCategory.GATHERING, Era.MODERN,  Items.f_42522_),

    // ═══════════════════════════════════════════════════════════════
    // CRAFTING
    // ═══════════════════════════════════════════════════════════════
    SMITHING("Smithing",              SkillCategory.CRAFTING, Era.MEDIEVAL, Items.f_42146_),
    CARPENTRY("Carpentry",            SkillCategory.CRAFTING, Era.MEDIEVAL, Items.f_42647_),
    TAILORING("Tailoring",            SkillCategory.CRAFTING, Era.MEDIEVAL, Items.f_42719_),
    JEWELCRAFT("Jewelcraft",          SkillCategory.CRAFTING, Era.MEDIEVAL, Items.f_42415_),
    MASONRY("Masonry",                SkillCategory.CRAFTING, Era.MEDIEVAL, Items.f_41995_),
    TANNING("Tanning",                SkillCategory.CRAFTING, Era.MEDIEVAL, Items.f_42454_),
    ALCHEMY("Alchemy",                SkillCategory.CRAFTING, Era.MEDIEVAL, Items.f_42543_),
    /**
     * The only crafting skill with a null era.
     */
    COOKING("Cooking",                SkillCategory.CRAFTING, null,         Items.f_42781_),
    ENGINEERING("Engineering",        SkillCategory.CRAFTING, Era.MODERN,   Items.f_41869_),
    CHEMISTRY("Chemistry",            SkillCategory.CRAFTING, Era.MODERN,   Items.f_42590_),

    // ═══════════════════════════════════════════════════════════════
    // SOCIAL
    // ═══════════════════════════════════════════════════════════════
    TRADING("Trading",                SkillCategory.SOCIAL, null,           Items.f_42616_),
    BARTERING("Bartering",            SkillCategory.SOCIAL, null,           Items.f_42587_),
    LEADERSHIP("Leadership",          SkillCategory.SOCIAL, null,           Items.f_42476_),
    /**
     * Listed under SOCIAL, yet SkillBonusManager uses it as BARD's combat skill.
     */
    DIPLOMACY("Diplomacy",            SkillCategory.SOCIAL, null,           Items.f_42614_),
    INTIMIDATION("Intimidation",      SkillCategory.SOCIAL, null,           Items.f_42468_),
    /**
     * The only social skill tied to an era; the other five have null eras.
     */
    PERFORMANCE("Performance",        SkillCategory.SOCIAL, Era.MEDIEVAL,   Items.f_41859_),

    // ═══════════════════════════════════════════════════════════════
    // MAGIC
    // ═══════════════════════════════════════════════════════════════
    ELEMENTAL("Elemental Magic",      SkillCategory.MAGIC, Era.MEDIEVAL,    Items.f_42613_),
    /**
     * All eight MAGIC skills require MEDIEVAL, so filtering inCategory(MAGIC) with
     * isAvailableInEra(MODERN) leaves an empty list.
     */
    HEALING("Healing Magic",          SkillCategory.MAGIC, Era.MEDIEVAL,    Items.f_42436_),
    ENCHANTING("Enchanting",          SkillCategory.MAGIC, Era.MEDIEVAL,    Items.f_42100_),
    SUMMONING("Summoning",            SkillCategory.MAGIC, Era.MEDIEVAL,    Items.f_42645_),
    NECROMANCY("Necromancy",          SkillCategory.MAGIC, Era.MEDIEVAL,    Items.f_42679_),
    ILLUSION("Illusion",              SkillCategory.MAGIC, Era.MEDIEVAL,    Items.f_42545_),
    RUNECRAFT("Runecraft",            SkillCategory.MAGIC, Era.MEDIEVAL,    Items.f_151049_),
    DIVINATION("Divination",          SkillCategory.MAGIC, Era.MEDIEVAL,    Items.f_42524_),

    // ═══════════════════════════════════════════════════════════════
    // TECHNOLOGY
    // ═══════════════════════════════════════════════════════════════
    ELECTRONICS("Electronics",        SkillCategory.TECHNOLOGY, Era.MODERN, Items.f_42451_),
    /**
     * Every TECHNOLOGY skill is MODERN only; ELECTRONICS also serves as the ENGINEER and HACKER
     * combat skill.
     */
    PROGRAMMING("Programming",        SkillCategory.TECHNOLOGY, Era.MODERN, Items.f_42116_),
    MECHANICS("Mechanics",            SkillCategory.TECHNOLOGY, Era.MODERN, Items.f_41913_),
    ROBOTICS("Robotics",              SkillCategory.TECHNOLOGY, Era.MODERN, Items.f_42264_),
    HACKING("Hacking",                SkillCategory.TECHNOLOGY, Era.MODERN, Items.f_42350_),
    ENERGY_SYSTEMS("Energy Systems",  SkillCategory.TECHNOLOGY, Era.MODERN, Items.f_42153_),
    /**
     * The semicolon closes the constant list. Inserting constants earlier in the list shifts
     * ordinal() and the values() order for the constants that follow.
     */
    CYBERNETICS("Cybernetics",        SkillCategory.TECHNOLOGY, Era.MODERN, Items.f_42418_);

    private final String displayName;
    private final SkillCategory category;
    /**
     * Null means no era restriction, not an unknown era; isAvailableInEra depends on this.
     */
    private final Era requiredEra;
    private final Item icon;

    SkillType(String displayName, SkillCategory category, Era requiredEra, Item icon) {
        this.displayName  = displayName;
        this.category     = category;
        this.requiredEra  = requiredEra;
        this.icon         = icon;
    }

    public String getDisplayName()  { return displayName; }
    public SkillCategory getCategory() { return category; }
    public Era getRequiredEra()     { return requiredEra; }
    public Item getIcon()           { return icon; }

    /**
     * Example: FIREARMS gives true for MODERN and false for MEDIEVAL, and MINING gives true for
     * any argument. A null argument passes only skills whose era is null.
     */
    public boolean isAvailableInEra(Era era) {
        return requiredEra == null || requiredEra == era;
    }

    /**
     * Scans every constant on each call and returns a new list in declaration order: COMBAT yields
     * ten entries starting with SWORDSMANSHIP, and a category with no skills yields an empty list,
     * not null.
     */
    public static List<SkillType> inCategory(SkillCategory cat) {
        List<SkillType> result = new ArrayList<>();
        for (SkillType t : values()) {
            if (t.category == cat) result.add(t);
        }
        return result;
    }
}
