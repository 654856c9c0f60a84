/*
 * Turns a character's skill levels and character level into four attribute modifiers on a server
 * player. The constructor schedules updateAll to repeat, so every online player is re-evaluated
 * periodically, and applyBonuses can also be called directly. Each modifier has a fixed UUID key,
 * and applyModifier removes that key before adding the new value, so refreshes replace rather than
 * stack. removeBonuses strips the same four keys.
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

public class SkillBonusManager {

    // Fixed UUIDs identifying this plugin's attribute modifiers
    private static final UUID KEY_DEFENSE = UUID.fromString("a1111111-1111-1111-1111-111111111111");
    private static final UUID KEY_COMBAT = UUID.fromString("a2222222-2222-2222-2222-222222222222");
    private static final UUID KEY_HEALTH = UUID.fromString("a3333333-3333-3333-3333-333333333333");
    private static final UUID KEY_SPEED = UUID.fromString("a4444444-4444-4444-4444-444444444444");

    private final TormeTia plugin;

    public SkillBonusManager(TormeTia plugin) {
        this.plugin = plugin;
        // Delay and period are both 200 in the scheduler's units, and refreshing starts as soon as
        // the manager is constructed.
        plugin.getScheduler().runTimer(this::updateAll, 200L, 200L);
    }

    private void updateAll() {
        for (ServerPlayer player : plugin.getOnlinePlayers()) {
            applyBonuses(player);
        }
    }

    public void applyBonuses(ServerPlayer player) {
        // With no active character nothing changes, so modifiers set earlier stay on the player.
        GameCharacter chara = plugin.getCharacterManager().getActiveCharacter(player.m_20148_());
        if (chara == null) return;

        // The health bonus uses chara.getLevel() at 0.2 per level: character level 20 gives +4.0.
        int charId = chara.getId();

        // Defense -> bonus armor
        PlayerSkill defense = plugin.getSkillManager().getSkillOrDefault(charId, SkillType.DEFENSE);
        // Half a point per level: defense level 10 gives +5.0.
        applyModifier(player, Attributes.f_22284_,
            KEY_DEFENSE, "tormetia_defense",
            defense.getLevel() * 0.5, AttributeModifier.Operation.ADDITION);

        // Combat skill -> attack damage multiplier
        SkillType combatSkill = getPrimaryCombatSkill(chara);
        PlayerSkill combat = plugin.getSkillManager().getSkillOrDefault(charId, combatSkill);
        // MULTIPLY_BASE at 0.02 per level: combat level 25 gives 0.5, adding half the base value.
        applyModifier(player, Attributes.f_22281_,
            KEY_COMBAT, "tormetia_combat",
            combat.getLevel() * 0.02, AttributeModifier.Operation.MULTIPLY_BASE);

        // Character level -> bonus max health
        applyModifier(player, Attributes.f_22276_,
            KEY_HEALTH, "tormetia_health",
            chara.getLevel() * 0.2, AttributeModifier.Operation.ADDITION);

        // Woodcutting + Mining -> movement speed bonus
        PlayerSkill wc = plugin.getSkillManager().getSkillOrDefault(charId, SkillType.WOODCUTTING);
        PlayerSkill mine = plugin.getSkillManager().getSkillOrDefault(charId, SkillType.MINING);
        // Woodcutting 30 plus Mining 40 gives 0.07, clamped to 0.05; the cap is reached once the
        // two levels sum to 50.
        double speedBonus = (wc.getLevel() + mine.getLevel()) * 0.001;
        applyModifier(player, Attributes.f_22279_,
            KEY_SPEED, "tormetia_speed",
            Math.min(speedBonus, 0.05), AttributeModifier.Operation.ADDITION);
    }

    private void applyModifier(ServerPlayer player, Attribute attribute,
                                UUID key, String name, double value,
                                AttributeModifier.Operation operation) {
        AttributeInstance attr = player.m_21051_(attribute);
        if (attr == null) return;
        // Remove first by UUID, then add fresh
        attr.m_22120_(key);
        // The value is recomputed from current levels each time, so a lower level also lowers the
        // modifier.
        attr.m_22118_(new AttributeModifier(key, name, value, operation));
    }

    private SkillType getPrimaryCombatSkill(GameCharacter chara) {
        // A switch expression without default must list every CharacterClass constant or it will
        // not compile. MEDIC maps to DEFENSE, so that skill drives both the armor and the attack
        // modifier for medics.
        return switch (chara.getCharacterClass()) {
            case WARRIOR, PALADIN    -> SkillType.SWORDSMANSHIP;
            case MAGE, HEALER, NECROMANCER -> SkillType.ELEMENTAL;
            case RANGER              -> SkillType.ARCHERY;
            case ROGUE               -> SkillType.MARTIAL_ARTS;
            case BARD                -> SkillType.DIPLOMACY;
            case SOLDIER, DEMOLISHER -> SkillType.FIREARMS;
            case ENGINEER, HACKER    -> SkillType.ELECTRONICS;
            case MEDIC               -> SkillType.DEFENSE;
            case SCOUT, PILOT        -> SkillType.FIREARMS;
        };
    }

    /**
     * If the player stays online with an active character, the next timed updateAll applies these
     * again.
     */
    public void removeBonuses(ServerPlayer player) {
        removeModifier(player, Attributes.f_22284_, KEY_DEFENSE);
        removeModifier(player, Attributes.f_22281_, KEY_COMBAT);
        removeModifier(player, Attributes.f_22276_, KEY_HEALTH);
        removeModifier(player, Attributes.f_22279_, KEY_SPEED);
    }

    private void removeModifier(ServerPlayer player, Attribute attribute, UUID key) {
        AttributeInstance attr = player.m_21051_(attribute);
        if (attr == null) return;
        attr.m_22120_(key);
    }
}
