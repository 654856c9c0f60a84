/*
 * Lists each trainable skill with its display name, category, the era it belongs to and an icon
 * item. The constant name is the key stored in the skills table, while the display name is what
 * the level-up log line and player message show.
 */
package de.tormetia.skill;

import de.tormetia.era.Era;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Constant names must match the skill_name values stored in the database; SkillManager resolves
 * them with valueOf and drops rows it cannot match.
 */
public enum SkillType {
    // Combat
    SWORDSMANSHIP("Swordsmanship", SkillCategory.COMBAT, Era.MEDIEVAL, Items.IRON_SWORD),
    ARCHERY("Archery", SkillCategory.COMBAT, Era.MEDIEVAL, Items.BOW),
    /**
     * A null era, as here, leaves the skill available in every era.
     */
    DEFENSE("Defense", SkillCategory.COMBAT, null, Items.SHIELD),
    FIREARMS("Firearms", SkillCategory.COMBAT, Era.MODERN, Items.CROSSBOW),
    MARTIAL_ARTS("Martial Arts", SkillCategory.COMBAT, null, Items.BLAZE_ROD),

    // Gathering
    MINING("Mining", SkillCategory.GATHERING, null, Items.IRON_PICKAXE),
    WOODCUTTING("Woodcutting", SkillCategory.GATHERING, null, Items.IRON_AXE),
    FISHING("Fishing", SkillCategory.GATHERING, null, Items.FISHING_ROD),
    FARMING("Farming", SkillCategory.GATHERING, null, Items.WHEAT),
    HERBALISM("Herbalism", SkillCategory.GATHERING, Era.MEDIEVAL, Items.FLOWERING_AZALEA),
    SCAVENGING("Scavenging", SkillCategory.GATHERING, Era.MODERN, Items.COMPASS),

    // Crafting
    SMITHING("Smithing", SkillCategory.CRAFTING, Era.MEDIEVAL, Items.ANVIL),
    ALCHEMY("Alchemy", SkillCategory.CRAFTING, Era.MEDIEVAL, Items.BREWING_STAND),
    COOKING("Cooking", SkillCategory.CRAFTING, null, Items.CAMPFIRE),
    ENGINEERING("Engineering", SkillCategory.CRAFTING, Era.MODERN, Items.PISTON),
    CHEMISTRY("Chemistry", SkillCategory.CRAFTING, Era.MODERN, Items.GLASS_BOTTLE),

    // Social
    TRADING("Trading", SkillCategory.SOCIAL, null, Items.EMERALD),
    LEADERSHIP("Leadership", SkillCategory.SOCIAL, null, Items.GOLDEN_HELMET),
    DIPLOMACY("Diplomacy", SkillCategory.SOCIAL, null, Items.WRITABLE_BOOK),

    // Magic
    ELEMENTAL("Elemental Magic", SkillCategory.MAGIC, Era.MEDIEVAL, Items.FIRE_CHARGE),
    HEALING("Healing Magic", SkillCategory.MAGIC, Era.MEDIEVAL, Items.GOLDEN_APPLE),
    ENCHANTING("Enchanting", SkillCategory.MAGIC, Era.MEDIEVAL, Items.ENCHANTING_TABLE),
    SUMMONING("Summoning", SkillCategory.MAGIC, Era.MEDIEVAL, Items.SPIDER_SPAWN_EGG),

    // Technology
    ELECTRONICS("Electronics", SkillCategory.TECHNOLOGY, Era.MODERN, Items.REDSTONE),
    PROGRAMMING("Programming", SkillCategory.TECHNOLOGY, Era.MODERN, Items.COMMAND_BLOCK),
    MECHANICS("Mechanics", SkillCategory.TECHNOLOGY, Era.MODERN, Items.IRON_BLOCK),
    /**
     * A constant added to this list needs no stored rows, because loadSkills gives every character
     * a default entry for each type it did not find.
     */
    ROBOTICS("Robotics", SkillCategory.TECHNOLOGY, Era.MODERN, Items.OBSERVER);

    private final String displayName;
    private final SkillCategory category;
    /**
     * Null means no era restriction.
     */
    private final Era requiredEra;
    private final Item icon;

    SkillType(String displayName, SkillCategory category, Era requiredEra, Item icon) {
        this.displayName = displayName;
        this.category = category;
        this.requiredEra = requiredEra;
        this.icon = icon;
    }

    public String getDisplayName() { return displayName; }
    public SkillCategory getCategory() { return category; }
    public Era getRequiredEra() { return requiredEra; }
    public Item getIcon() { return icon; }

    /**
     * True when the skill has no era or its era equals the given one: FIREARMS is available in
     * MODERN but not in MEDIEVAL, while DEFENSE passes for any era, null included.
     */
    public boolean isAvailableInEra(Era era) {
        return requiredEra == null || requiredEra == era;
    }
}
