/*
 * Turns a character's skill levels, character level and socketed gems into attribute modifiers on
 * the player. Bonuses are applied for every online player on a repeating timer and also on direct
 * calls to applyBonuses. Each bonus owns a fixed key, and applyModifier removes the old modifier
 * under that key before adding the new one, so repeated runs replace values instead of stacking
 * them. removeBonuses strips all eight keys again.
 */
package de.tormetia.skill;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class SkillBonusManager {

    /**
     * Skill and gem bonuses use separate keys even where they target the same attribute (armor,
     * attack damage, max health, speed), so both modifiers can sit on it at once without one
     * replacing the other.
     */
    private static final ResourceLocation KEY_DEFENSE = ResourceLocation.fromNamespaceAndPath("tormetia", "defense_armor");
    private static final ResourceLocation KEY_COMBAT = ResourceLocation.fromNamespaceAndPath("tormetia", "combat_damage");
    private static final ResourceLocation KEY_HEALTH = ResourceLocation.fromNamespaceAndPath("tormetia", "health_bonus");
    private static final ResourceLocation KEY_SPEED = ResourceLocation.fromNamespaceAndPath("tormetia", "speed_bonus");
    // Socket-Boni als eigene Modifikatoren
    private static final ResourceLocation KEY_GEM_DAMAGE = ResourceLocation.fromNamespaceAndPath("tormetia", "gem_damage");
    private static final ResourceLocation KEY_GEM_ARMOR = ResourceLocation.fromNamespaceAndPath("tormetia", "gem_armor");
    private static final ResourceLocation KEY_GEM_HEALTH = ResourceLocation.fromNamespaceAndPath("tormetia", "gem_health");
    private static final ResourceLocation KEY_GEM_SPEED = ResourceLocation.fromNamespaceAndPath("tormetia", "gem_speed");

    private final TormeTia plugin;

    public SkillBonusManager(TormeTia plugin) {
        this.plugin = plugin;
        // The first run waits the same 200 ticks as the period, so until then bonuses come only
        // from direct applyBonuses calls.
        plugin.getScheduler().runTimer(this::updateAll, 200L, 200L); // Update every 10 seconds
    }

    private void updateAll() {
        for (ServerPlayer player : plugin.getOnlinePlayers()) {
            applyBonuses(player);
        }
    }

    /**
     * Recomputes every bonus from scratch on each call. With no active character it returns early
     * and leaves any modifiers already on the player untouched; taking them off is left to
     * removeBonuses.
     */
    public void applyBonuses(ServerPlayer player) {
        GameCharacter character = plugin.getCharacterManager().getActiveCharacter(player.getUUID());
        if (character == null) return;

        int characterId = character.getId();

        // Defense skill → Armor attribute
        PlayerSkill defense = plugin.getSkillManager().getSkillOrDefault(characterId, SkillType.DEFENSE);
        // Half an armor point per level, e.g. defense level 10 gives +5 armor.
        double armorBonus = defense.getLevel() * 0.5;
        applyModifier(player, Attributes.ARMOR, KEY_DEFENSE,
                armorBonus, AttributeModifier.Operation.ADD_VALUE);

        // Combat skill → Damage multiplier
        SkillType primaryCombat = getPrimaryCombatSkill(character);
        PlayerSkill combatSkill = plugin.getSkillManager().getSkillOrDefault(characterId, primaryCombat);
        // Two percent per level, applied as ADD_MULTIPLIED_BASE, which scales the base value only:
        // level 25 gives 0.5, raising base damage by half.
        double damageBonus = combatSkill.getLevel() * 0.02;
        applyModifier(player, Attributes.ATTACK_DAMAGE, KEY_COMBAT,
                damageBonus, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);

        // Character level → Max health
        double healthBonus = character.getLevel() * 0.2;
        applyModifier(player, Attributes.MAX_HEALTH, KEY_HEALTH,
                healthBonus, AttributeModifier.Operation.ADD_VALUE);

        // Movement speed from woodcutting and mining, capped at 0.05
        PlayerSkill woodcutting = plugin.getSkillManager().getSkillOrDefault(characterId, SkillType.WOODCUTTING);
        PlayerSkill mining = plugin.getSkillManager().getSkillOrDefault(characterId, SkillType.MINING);
        // One thousandth per combined level: woodcutting 20 plus mining 30 gives 0.05, exactly the
        // cap, while 40 plus 40 gives 0.08 and is cut to 0.05.
        double speedBonus = (woodcutting.getLevel() + mining.getLevel()) * 0.001;
        applyModifier(player, Attributes.MOVEMENT_SPEED, KEY_SPEED,
                Math.min(speedBonus, 0.05), AttributeModifier.Operation.ADD_VALUE);

        // Socketed gem effects
        Map<String, Double> gems = plugin.getSocketManager().getEquippedBonuses(player);
        // Missing gem keys count as 0, so a modifier is still written with amount 0. Damage sums
        // the damage and strength entries, and armor sums defense and resistance.
        applyModifier(player, Attributes.ATTACK_DAMAGE, KEY_GEM_DAMAGE,
                gems.getOrDefault("damage", 0d) + gems.getOrDefault("strength", 0d),
                AttributeModifier.Operation.ADD_VALUE);
        applyModifier(player, Attributes.ARMOR, KEY_GEM_ARMOR,
                gems.getOrDefault("defense", 0d) + gems.getOrDefault("resistance", 0d),
                AttributeModifier.Operation.ADD_VALUE);
        applyModifier(player, Attributes.MAX_HEALTH, KEY_GEM_HEALTH,
                gems.getOrDefault("health", 0d), AttributeModifier.Operation.ADD_VALUE);
        applyModifier(player, Attributes.MOVEMENT_SPEED, KEY_GEM_SPEED,
                gems.getOrDefault("speed", 0d), AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Skips attributes the player has no instance of; otherwise swaps the modifier under the key.
     * The modifier is transient, so it is not kept in the player's saved data and is set again by
     * the next timer run or applyBonuses call.
     */
    private void applyModifier(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation key,
                               double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;

        // Remove existing modifier with same key
        instance.removeModifier(key);

        // Add new modifier
        instance.addTransientModifier(new AttributeModifier(key, amount, operation));
    }

    /**
     * Picks the skill that drives the combat damage bonus. Several classes share one skill, and
     * MEDIC maps to DEFENSE, so a medic's defense level feeds both armor and damage.
     */
    private SkillType getPrimaryCombatSkill(GameCharacter character) {
        return switch (character.getCharacterClass()) {
            case WARRIOR, PALADIN -> SkillType.SWORDSMANSHIP;
            case MAGE, NECROMANCER, HEALER -> SkillType.ELEMENTAL;
            case RANGER -> SkillType.ARCHERY;
            case ROGUE -> SkillType.MARTIAL_ARTS;
            case BARD -> SkillType.DIPLOMACY;
            case SOLDIER, DEMOLISHER -> SkillType.FIREARMS;
            case ENGINEER, HACKER -> SkillType.ELECTRONICS;
            case MEDIC -> SkillType.DEFENSE;
            case SCOUT, PILOT -> SkillType.FIREARMS;
        };
    }

    /**
     * Works on a player who never received bonuses, since each removal only acts on a key that is
     * present.
     */
    public void removeBonuses(ServerPlayer player) {
        removeModifier(player, Attributes.ARMOR, KEY_DEFENSE);
        removeModifier(player, Attributes.ATTACK_DAMAGE, KEY_COMBAT);
        removeModifier(player, Attributes.MAX_HEALTH, KEY_HEALTH);
        removeModifier(player, Attributes.MOVEMENT_SPEED, KEY_SPEED);
        removeModifier(player, Attributes.ATTACK_DAMAGE, KEY_GEM_DAMAGE);
        removeModifier(player, Attributes.ARMOR, KEY_GEM_ARMOR);
        removeModifier(player, Attributes.MAX_HEALTH, KEY_GEM_HEALTH);
        removeModifier(player, Attributes.MOVEMENT_SPEED, KEY_GEM_SPEED);
    }

    private void removeModifier(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation key) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance != null) {
            instance.removeModifier(key);
        }
    }
}
