/*
 * Turns a character's skill levels, character level and socket bonuses into player attribute
 * modifiers, each under its own fixed UUID so it can be found and replaced. The constructor
 * schedules updateAll on a repeating timer, which reapplies the bonuses to every online player.
 * applyBonuses can also be called directly, and removeBonuses strips the same six keys. Values are
 * read afresh from SkillManager, the active character and SocketManager on each run, so changes
 * take effect on the next one.
 */
package de.tormetia.skill;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Applies skill level bonuses to player attributes.
 */
public class SkillBonusManager {

    /**
     * Each key marks one modifier of this class; both health keys share one attribute and both
     * speed keys share another, so they must stay distinct for skill and socket bonuses to
     * coexist.
     */
    private static final UUID KEY_DEFENSE = UUID.fromString("a1111111-1111-1111-1111-111111111111");
    private static final UUID KEY_COMBAT = UUID.fromString("a2222222-2222-2222-2222-222222222222");
    private static final UUID KEY_HEALTH = UUID.fromString("a3333333-3333-3333-3333-333333333333");
    private static final UUID KEY_SPEED = UUID.fromString("a4444444-4444-4444-4444-444444444444");
    private static final UUID KEY_SOCKET_HEALTH = UUID.fromString("b5555555-5555-5555-5555-555555555555");
    private static final UUID KEY_SOCKET_SPEED  = UUID.fromString("b5555555-5555-5555-5555-555555555556");

    private final TormeTia plugin;

    public SkillBonusManager(TormeTia plugin) {
        this.plugin = plugin;
        // First run after 200 and then every 200 in the scheduler's units; between runs, level-ups
        // are not yet reflected in attributes.
        plugin.getScheduler().runTimer(this::updateAll, 200L, 200L);
    }

    private void updateAll() {
        for (ServerPlayer player : plugin.getOnlinePlayers()) {
            applyBonuses(player);
        }
    }

    /**
     * Apply skill-based attribute modifiers to a player.
     * Skill bonuses are: Defense → armor, PrimaryCombatSkill → damage, character level → max health,
     * Woodcutting+Mining → speed, plus socket health and speed bonuses.
     */
    public void applyBonuses(ServerPlayer player) {
        // Players without an active character keep whatever modifiers an earlier run left on them;
        // nothing is removed here.
        GameCharacter character = plugin.getCharacterManager().getActiveCharacter(player.m_20148_());
        if (character == null) return;

        int characterId = character.getId();

        // Defense skill → armor (+1 per 2 levels)
        PlayerSkill defense = plugin.getSkillManager().getSkillOrDefault(characterId, SkillType.DEFENSE);
        // Level 10 gives +5.0; a skill not yet loaded comes back as a default PlayerSkill from
        // getSkillOrDefault.
        applyModifier(player, Attributes.f_22284_, KEY_DEFENSE, "tormetia_defense",
                defense.getLevel() * 0.5, AttributeModifier.Operation.ADDITION);

        // Class-specific combat skill → attack damage (+2% per level)
        SkillType primaryCombat = getPrimaryCombatSkill(character);
        PlayerSkill combatSkill = plugin.getSkillManager().getSkillOrDefault(characterId, primaryCombat);
        // Multiplies the base value, so level 25 gives 0.5, adding half the base on top.
        applyModifier(player, Attributes.f_22281_, KEY_COMBAT, "tormetia_combat",
                combatSkill.getLevel() * 0.02, AttributeModifier.Operation.MULTIPLY_BASE);

        // Character level → flat max health (+0.2 per level)
        applyModifier(player, Attributes.f_22276_, KEY_HEALTH, "tormetia_health",
                character.getLevel() * 0.2, AttributeModifier.Operation.ADDITION);

        // Socket health bonus
        applyModifier(player, Attributes.f_22276_, KEY_SOCKET_HEALTH, "tormetia_socket",
                plugin.getSocketManager().getBonus(player, "health"), AttributeModifier.Operation.ADDITION);

        // Woodcutting + Mining → movement speed (+0.001 per combined level, capped at 0.05)
        PlayerSkill woodcutting = plugin.getSkillManager().getSkillOrDefault(characterId, SkillType.WOODCUTTING);
        PlayerSkill mining = plugin.getSkillManager().getSkillOrDefault(characterId, SkillType.MINING);
        // Worked case: woodcutting 30 and mining 40 give 70 * 0.001 = 0.07, which the min below
        // caps at 0.05; at 20 and 10 the bonus stays 0.03.
        double speedBonus = (woodcutting.getLevel() + mining.getLevel()) * 0.001;
        applyModifier(player, Attributes.f_22279_, KEY_SPEED, "tormetia_speed",
                Math.min(speedBonus, 0.05), AttributeModifier.Operation.ADDITION);

        // Socket speed bonus
        applyModifier(player, Attributes.f_22279_, KEY_SOCKET_SPEED, "tormetia_socket",
                plugin.getSocketManager().getBonus(player, "speed"), AttributeModifier.Operation.ADDITION);
    }

    /**
     * The key is removed before the new modifier is added, so repeated timer runs keep one
     * modifier per key carrying the latest amount rather than stacking. Attributes the player
     * lacks are skipped.
     */
    private void applyModifier(ServerPlayer player, Attribute attribute, UUID key,
                                String name, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;

        // Remove existing with same key
        instance.m_22120_(key);

        // Add new modifier
        instance.m_22118_(new AttributeModifier(key, name, amount, operation));
    }

    /**
     * A switch expression over the class enum with no default, so adding a class without a case
     * here stops compilation; several classes share a skill, e.g. SCOUT and PILOT both map to
     * FIREARMS.
     */
    private SkillType getPrimaryCombatSkill(GameCharacter character) {
        return switch (character.getCharacterClass()) {
            case WARRIOR, PALADIN -> SkillType.SWORDSMANSHIP;
            case MAGE, HEALER, NECROMANCER -> SkillType.ELEMENTAL;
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
     * Remove all modifiers from a player.
     */
    public void removeBonuses(ServerPlayer player) {
        // Must list the same attribute/key pairs as applyBonuses; a pair missing here would leave
        // that bonus on the player.
        removeModifier(player, Attributes.f_22284_, KEY_DEFENSE);
        removeModifier(player, Attributes.f_22281_, KEY_COMBAT);
        removeModifier(player, Attributes.f_22276_, KEY_HEALTH);
        removeModifier(player, Attributes.f_22276_, KEY_SOCKET_HEALTH);
        removeModifier(player, Attributes.f_22279_, KEY_SPEED);
        removeModifier(player, Attributes.f_22279_, KEY_SOCKET_SPEED);
    }

    private void removeModifier(ServerPlayer player, Attribute attribute, UUID key) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;
        instance.m_22120_(key);
    }
}
