/*
 * Defines the fixed set of professions. Each has a display name, a description, an optional era
 * restriction and the skills it trains. A null era makes the profession available in every era;
 * otherwise it is available only in that era. The skills vararg becomes an immutable list, which
 * hasSkill searches. ProfessionManager stores the constant's name in the database and reads it
 * back with valueOf, so renaming a constant makes its stored rows be skipped on load.
 */
package de.tormetia.profession;

import de.tormetia.era.Era;
import de.tormetia.skill.SkillType;

import java.util.List;

public enum ProfessionType {

    MINER("Miner", "Digs ores and stone from the depths", null,
            SkillType.MINING, SkillType.QUARRYING),
    FISHER("Fisher", "Lives from the catch of rivers and seas", null,
            SkillType.FISHING, SkillType.COOKING),
    BLACKSMITH("Blacksmith", "Forges weapons, armour and tools", Era.MEDIEVAL,
            SkillType.SMITHING, SkillType.MINING, SkillType.JEWELCRAFT),
    ALCHEMIST("Alchemist", "Brews potions from herbs and reagents", Era.MEDIEVAL,
            SkillType.ALCHEMY, SkillType.HERBALISM),
    FARMER("Farmer", "Grows and harvests crops", null,
            SkillType.FARMING, SkillType.COOKING),
    TECHNICIAN("Technician", "Builds and maintains machines", Era.MODERN,
            SkillType.MECHANICS, SkillType.ENGINEERING, SkillType.ROBOTICS),
    SCAVENGER("Scavenger", "Salvages useful goods from ruins", Era.MODERN,
            SkillType.SCAVENGING, SkillType.BARTERING),
    LUMBERJACK("Lumberjack", "Fells trees and supplies timber", null,
            SkillType.WOODCUTTING),
    HUNTER("Hunter", "Tracks and hunts wild animals", null,
            SkillType.HUNTING),
    ENCHANTER("Enchanter", "Binds magic into items", Era.MEDIEVAL,
            SkillType.ENCHANTING, SkillType.RUNECRAFT),
    ELECTRICIAN("Electrician", "Wires power grids and circuits", Era.MODERN,
            SkillType.ELECTRONICS, SkillType.ENERGY_SYSTEMS),
    CHEF("Chef", "Cooks meals that strengthen body and mind", null,
            SkillType.COOKING),
    MERCHANT("Merchant", "Buys cheap and sells dear", null,
            SkillType.TRADING, SkillType.BARTERING, SkillType.DIPLOMACY),
    MEDIC("Medic", "Treats wounds and diseases", Era.MODERN,
            SkillType.CHEMISTRY),
    HERBALIST("Herbalist", "Gathers healing plants and herbs", Era.MEDIEVAL,
            SkillType.HERBALISM, SkillType.FARMING, SkillType.ALCHEMY);

    private final String displayName;
    private final String description;
    /**
     * Null means the profession has no era restriction.
     */
    private final Era requiredEra;
    private final List<SkillType> professionSkills;

    ProfessionType(String displayName, String description, Era requiredEra, SkillType... professionSkills) {
        this.displayName = displayName;
        this.description = description;
        this.requiredEra = requiredEra;
        // List.of rejects null elements and returns an unmodifiable list, so the getter can hand
        // out the same list without copying it.
        this.professionSkills = List.of(professionSkills);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    /** @return whether this profession can be chosen in the given era. */
    public boolean isAvailableInEra(Era era) {
        // For example BLACKSMITH, restricted to MEDIEVAL, is true only for Era.MEDIEVAL. MINER,
        // with null, is true for any argument, including null.
        return requiredEra == null || requiredEra == era;
    }

    /** Skills trained by this profession (at most 5, the skill menu's slots). */
    public List<SkillType> getProfessionSkills() {
        return professionSkills;
    }

    public boolean hasSkill(SkillType skill) {
        return professionSkills.contains(skill);
    }
}
