/*
 * Keeps player attribute bonuses in step with a character's skills, level and socketed gear. A
 * repeating scheduler task passes every online player to applyBonuses. That method reads the
 * active character's skills from the skill manager and gem totals from the socket manager, then
 * replaces one transient modifier per key on armor, attack damage, max health and movement speed.
 * Fixed keys make repeated runs overwrite rather than stack, and removeBonuses strips the same six
 * key and attribute pairs.
 */
package de.tormetia.skill;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Applies skill-based stat bonuses to players.
 * Every ~10s, recalculates and applies attribute bonuses based on skill levels.
 */
public class SkillBonusManager {

    /**
     * KEY_SOCKET is used on both max health and movement speed; modifier ids only need to be
     * distinct within one attribute instance.
     */
    private static final ResourceLocation KEY_DEFENSE = ResourceLocation.fromNamespaceAndPath("tormetia", "defense_armor");
    private static final ResourceLocation KEY_COMBAT = ResourceLocation.fromNamespaceAndPath("tormetia", "combat_damage");
    private static final ResourceLocation KEY_HEALTH = ResourceLocation.fromNamespaceAndPath("tormetia", "health_bonus");
    private static final ResourceLocation KEY_SPEED = ResourceLocation.fromNamespaceAndPath("tormetia", "speed_bonus");
    private static final ResourceLocation KEY_SOCKET = ResourceLocation.fromNamespaceAndPath("tormetia", "socket");

    private final TormeTia plugin;

    public SkillBonusManager(TormeTia plugin) {
        this.plugin = plugin;
        // Apply bonuses every 10 seconds
        plugin.getScheduler().runTimer(this::updateAll, 200L, 200L);
    }

    private void updateAll() {
        for (ServerPlayer player : plugin.getOnlinePlayers()) {
            applyBonuses(player);
        }
    }

    public void applyBonuses(ServerPlayer player) {
        GameCharacter ch = plugin.getCharacterManager().getActiveCharacter(player.getUUID());
        // With no active character nothing changes, so modifiers from an earlier run stay until
        // removeBonuses is called.
        if (ch == null) return;
        int charId = ch.getId();

        // Defense skill: +0.5 armor per level
        PlayerSkill defSkill = plugin.getSkillManager().getSkillOrDefault(charId, SkillType.DEFENSE);
        // Level 10 gives 10 * 0.5 = 5.0 armor, added flat.
        applyModifier(player, Attributes.ARMOR, KEY_DEFENSE,
                defSkill.getLevel() * 0.5, AttributeModifier.Operation.ADD_VALUE);

        // Primary combat skill: +2% base attack damage per level
        SkillType primaryCombat = getPrimaryCombatSkill(ch);
        PlayerSkill combatSkill = plugin.getSkillManager().getSkillOrDefault(charId, primaryCombat);
        // ADD_MULTIPLIED_BASE scales the base value: level 25 gives 0.5, meaning base damage plus
        // 50% of base.
        applyModifier(player, Attributes.ATTACK_DAMAGE, KEY_COMBAT,
                combatSkill.getLevel() * 0.02, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);

        // Character level health: +0.2 per level
        applyModifier(player, Attributes.MAX_HEALTH, KEY_HEALTH,
                ch.getLevel() * 0.2, AttributeModifier.Operation.ADD_VALUE);

        // Socket stat gems: health bonus
        applyModifier(player, Attributes.MAX_HEALTH, KEY_SOCKET,
                plugin.getSocketManager().getBonus(player, "health"), AttributeModifier.Operation.ADD_VALUE);

        // Woodcutting / Mining: +0.001 movement speed per combined level, capped at 0.05
        PlayerSkill woodcutting = plugin.getSkillManager().getSkillOrDefault(charId, SkillType.WOODCUTTING);
        PlayerSkill mine = plugin.getSkillManager().getSkillOrDefault(charId, SkillType.MINING);
        // Woodcutting 30 plus mining 40 gives 0.07, which the cap below cuts to 0.05; 20 plus 10
        // gives 0.03, unchanged. Gem speed uses its own modifier, so it is not capped.
        double speedBonus = (woodcutting.getLevel() + mine.getLevel()) * 0.001;
        applyModifier(player, Attributes.MOVEMENT_SPEED, KEY_SPEED,
                Math.min(speedBonus, 0.05), AttributeModifier.Operation.ADD_VALUE);

        // Socket stat gems: speed bonus
        applyModifier(player, Attributes.MOVEMENT_SPEED, KEY_SOCKET,
                plugin.getSocketManager().getBonus(player, "speed"), AttributeModifier.Operation.ADD_VALUE);
    }

    private void applyModifier(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation key, double amount, AttributeModifier.Operation operation) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst == null) return;
        // Remove existing modifier with same key
        inst.removeModifier(key);
        // Removing first lets each run re-apply the same key with a new amount instead of
        // colliding with the old modifier. Transient modifiers are not saved with the player, so
        // they must be re-created.
        inst.addTransientModifier(new AttributeModifier(key, amount, operation));
    }

    private SkillType getPrimaryCombatSkill(GameCharacter ch) {
        // An enum switch expression with no default fails to compile if a class lacks a case.
        // MEDIC maps to DEFENSE, so that skill drives both armor and damage.
        return switch (ch.getCharacterClass()) {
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
     * Mirrors the six key and attribute pairs set in applyBonuses; a missing attribute instance is
     * skipped.
     */
    public void removeBonuses(ServerPlayer player) {
        removeModifier(player, Attributes.ARMOR, KEY_DEFENSE);
        removeModifier(player, Attributes.ATTACK_DAMAGE, KEY_COMBAT);
        removeModifier(player, Attributes.MAX_HEALTH, KEY_HEALTH);
        removeModifier(player, Attributes.MAX_HEALTH, KEY_SOCKET);
        removeModifier(player, Attributes.MOVEMENT_SPEED, KEY_SPEED);
        removeModifier(player, Attributes.MOVEMENT_SPEED, KEY_SOCKET);
    }

    private void removeModifier(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation key) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst == null) return;
        inst.removeModifier(key);
    }
}
