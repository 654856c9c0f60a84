/*
 * Lists every learnable skill with its display name, category, an optional required era and a menu
 * icon item. A null required era marks a skill open in every era; isAvailableInEra checks that
 * rule and inCategory filters all constants by category. Within each category the constants appear
 * in the order that inCategory returns them.
 */
package de.tormetia.skill;

import de.tormetia.era.Era;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Declaration order matters, since values() follows it and inCategory returns skills in that
 * order.
 */
public enum SkillType {

    // --- Combat ---
    SWORDSMANSHIP("Swordsmanship", SkillCategory.COMBAT, Era.MEDIEVAL, Items.IRON_SWORD),
    AXESMANSHIP("Axesmanship", SkillCategory.COMBAT, Era.MEDIEVAL, Items.IRON_AXE),
    SPEARMANSHIP("Spearmanship", SkillCategory.COMBAT, Era.MEDIEVAL, Items.TRIDENT),
    ARCHERY("Archery", SkillCategory.COMBAT, Era.MEDIEVAL, Items.BOW),
    /**
     * A null era here and on other constants means the skill is not tied to one era and passes
     * isAvailableInEra for any argument.
     */
    DEFENSE("Defense", SkillCategory.COMBAT, null, Items.SHIELD),
    SHIELD_MASTERY("Shield Mastery", SkillCategory.COMBAT, Era.MEDIEVAL, Items.IRON_CHESTPLATE),
    DUAL_WIELDING("Dual Wielding", SkillCategory.COMBAT, Era.MEDIEVAL, Items.STONE_SWORD),
    MARTIAL_ARTS("Martial Arts", SkillCategory.COMBAT, null, Items.BLAZE_ROD),
    FIREARMS("Firearms", SkillCategory.COMBAT, Era.MODERN, Items.CROSSBOW),
    TACTICS("Tactics", SkillCategory.COMBAT, Era.MODERN, Items.MAP),

    // --- Gathering ---
    MINING("Mining", SkillCategory.GATHERING, null, Items.IRON_PICKAXE),
    /**
     * Shares IRON_AXE with AXESMANSHIP, so icons are not unique and cannot be used to look a skill
     * back up.
     */
    WOODCUTTING("Woodcutting", SkillCategory.GATHERING, null, Items.IRON_AXE),
    FISHING("Fishing", SkillCategory.GATHERING, null, Items.FISHING_ROD),
    FARMING("Farming", SkillCategory.GATHERING, null, Items.WHEAT),
    HERBALISM("Herbalism", SkillCategory.GATHERING, Era.MEDIEVAL, Items.FLOWERING_AZALEA),
    HUNTING("Hunting", SkillCategory.GATHERING, null, Items.BONE),
    QUARRYING("Quarrying", SkillCategory.GATHERING, null, Items.COBBLESTONE),
    FORAGING("Foraging", SkillCategory.GATHERING, Era.MEDIEVAL, Items.SWEET_BERRIES),
    SCAVENGING("Scavenging", SkillCategory.GATHERING, Era.MODERN, Items.COMPASS),

    // --- Crafting ---
    SMITHING("Smithing", SkillCategory.CRAFTING, Era.MEDIEVAL, Items.ANVIL),
    CARPENTRY("Carpentry", SkillCategory.CRAFTING, Era.MEDIEVAL, Items.OAK_PLANKS),
    TAILORING("Tailoring", SkillCategory.CRAFTING, Era.MEDIEVAL, Items.LOOM),
    JEWELCRAFT("Jewelcraft", SkillCategory.CRAFTING, Era.MEDIEVAL, Items.DIAMOND),
    MASONRY("Masonry", SkillCategory.CRAFTING, Era.MEDIEVAL, Items.BRICKS),
    TANNING("Tanning", SkillCategory.CRAFTING, Era.MEDIEVAL, Items.LEATHER),
    ALCHEMY("Alchemy", SkillCategory.CRAFTING, Era.MEDIEVAL, Items.BREWING_STAND),
    COOKING("Cooking", SkillCategory.CRAFTING, null, Items.CAMPFIRE),
    ENGINEERING("Engineering", SkillCategory.CRAFTING, Era.MODERN, Items.PISTON),
    CHEMISTRY("Chemistry", SkillCategory.CRAFTING, Era.MODERN, Items.GLASS_BOTTLE),

    // --- Social ---
    TRADING("Trading", SkillCategory.SOCIAL, null, Items.EMERALD),
    BARTERING("Bartering", SkillCategory.SOCIAL, null, Items.GOLD_NUGGET),
    LEADERSHIP("Leadership", SkillCategory.SOCIAL, null, Items.GOLDEN_HELMET),
    DIPLOMACY("Diplomacy", SkillCategory.SOCIAL, null, Items.WRITABLE_BOOK),
    INTIMIDATION("Intimidation", SkillCategory.SOCIAL, null, Items.IRON_HELMET),
    PERFORMANCE("Performance", SkillCategory.SOCIAL, Era.MEDIEVAL, Items.NOTE_BLOCK),

    // --- Magic ---
    ELEMENTAL("Elemental Magic", SkillCategory.MAGIC, Era.MEDIEVAL, Items.FIRE_CHARGE),
    HEALING("Healing Magic", SkillCategory.MAGIC, Era.MEDIEVAL, Items.GOLDEN_APPLE),
    ENCHANTING("Enchanting", SkillCategory.MAGIC, Era.MEDIEVAL, Items.ENCHANTING_TABLE),
    SUMMONING("Summoning", SkillCategory.MAGIC, Era.MEDIEVAL, Items.SPIDER_SPAWN_EGG),
    NECROMANCY("Necromancy", SkillCategory.MAGIC, Era.MEDIEVAL, Items.WITHER_SKELETON_SKULL),
    ILLUSION("Illusion", SkillCategory.MAGIC, Era.MEDIEVAL, Items.ENDER_EYE),
    RUNECRAFT("Runecraft", SkillCategory.MAGIC, Era.MEDIEVAL, Items.AMETHYST_SHARD),
    DIVINATION("Divination", SkillCategory.MAGIC, Era.MEDIEVAL, Items.CLOCK),

    // --- Technology ---
    ELECTRONICS("Electronics", SkillCategory.TECHNOLOGY, Era.MODERN, Items.REDSTONE),
    PROGRAMMING("Programming", SkillCategory.TECHNOLOGY, Era.MODERN, Items.COMMAND_BLOCK),
    MECHANICS("Mechanics", SkillCategory.TECHNOLOGY, Era.MODERN, Items.IRON_BLOCK),
    ROBOTICS("Robotics", SkillCategory.TECHNOLOGY, Era.MODERN, Items.OBSERVER),
    HACKING("Hacking", SkillCategory.TECHNOLOGY, Era.MODERN, Items.REPEATER),
    ENERGY_SYSTEMS("Energy Systems", SkillCategory.TECHNOLOGY, Era.MODERN, Items.REDSTONE_BLOCK),
    CYBERNETICS("Cybernetics", SkillCategory.TECHNOLOGY, Era.MODERN, Items.NETHERITE_INGOT);

    private final String displayName;
    private final SkillCategory category;
    /**
     * May be null; callers reading it directly must handle that instead of assuming an era is set.
     */
    private final Era requiredEra;
    private final Item icon;

    SkillType(String displayName, SkillCategory category, Era requiredEra, Item icon) {
        this.displayName = displayName;
        this.category = category;
        this.requiredEra = requiredEra;
        this.icon = icon;
    }

    public String getDisplayName() {
        return displayName;
    }

    public SkillCategory getCategory() {
        return category;
    }

    public Era getRequiredEra() {
        return requiredEra;
    }

    public Item getIcon() {
        return icon;
    }

    /** @return whether this skill can be learned in the given era. */
    public boolean isAvailableInEra(Era era) {
        // Exact match only: FIREARMS requires MODERN, so isAvailableInEra(MEDIEVAL) is false,
        // while DEFENSE has no era and returns true even for a null argument.
        return requiredEra == null || requiredEra == era;
    }

    public static List<SkillType> inCategory(SkillCategory category) {
        // Builds a fresh list on each call, so callers may modify it without affecting other
        // callers.
        List<SkillType> result = new ArrayList<>();
        for (SkillType type : values()) {
            // Compared by identity, which suits enum constants; since every constant has a
            // non-null category, a null argument yields an empty list.
            if (type.category == category) {
                result.add(type);
            }
        }
        return result;
    }
}
