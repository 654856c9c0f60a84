package de.tormetia.platform;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.city.City;
import de.tormetia.city.department.Department;
import de.tormetia.city.department.DepartmentType;
import de.tormetia.pet.Pet;
import de.tormetia.skill.PlayerSkill;
import de.tormetia.skill.SkillType;
import de.tormetia.stats.StatType;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Applies all combat-related RPG systems:
 * <ul>
 *   <li>police protection (damage reduction for city members inside their city)</li>
 *   <li>fire protection (fire damage reduction)</li>
 *   <li>gem stats: defense, resistance, strength, damage boost</li>
 *   <li>pet damage bonus</li>
 *   <li>combat skill progression, death handling, kill stats</li>
 * </ul>
 */
public final class CombatListener {

    @SubscribeEvent
    public void onHurt(final LivingHurtEvent event) {
        final TormeTia core = TormeTia.getInstance();
        if (core == null) return;

        // --- fire protection for city members ---
        if (event.getEntity() instanceof ServerPlayer victim
                && event.getSource().m_269533_(DamageTypeTags.f_268745_)) {
            City city = core.getCityManager().getCityAt(
                    victim.m_284548_().m_46472_().m_135782_().toString(), victim.m_20183_().m_123341_(),
                    victim.m_20183_().m_123343_());
            if (city != null && city.isMember(victim.m_20148_())) {
                Department fire = city.getDepartment(DepartmentType.FIRE_DEPARTMENT);
                if (fire != null && fire.getLevel() > 0) {
                    event.setAmount((float) (event.getAmount() * (1.0 - fire.getEfficiency() * 0.5)));
                }
            }
        }

        float amount = event.getAmount();

        // --- gem stat bonuses ---
        if (event.getEntity() instanceof ServerPlayer victim) {
            amount -= (float) core.getSocketManager().getBonus(victim, "defense");
            amount -= (float) (core.getSocketManager().getBonus(victim, "resistance") * 0.5);

            // --- police protection for city members ---
            City city = core.getCityManager().getCityAt(
                    victim.m_284548_().m_46472_().m_135782_().toString(), victim.m_20183_().m_123341_(),
                    victim.m_20183_().m_123343_());
            if (city != null && city.isMember(victim.m_20148_())) {
                Department police = city.getDepartment(DepartmentType.POLICE);
                if (police != null && police.getLevel() > 0) {
                    amount = (float) (amount * (1.0 - police.getEfficiency() * 0.35));
                }
            }
        }

        final Entity attacker = event.getSource().m_7639_();
        if (attacker instanceof ServerPlayer player) {
            final GameCharacter character = core.getCharacterManager().getActiveCharacter(player.m_20148_());
            if (character == null) {
                event.setAmount(Math.max(0.5F, amount));
                return;
            }
            if (core.getSkillManager().isLoaded(character.getId())) {
                final PlayerSkill skill = core.getSkillManager().getSkill(character.getId(), SkillType.SWORDSMANSHIP);
                if (skill != null) {
                    amount = (float) (amount * (1.0 + skill.getLevel() * 0.02));
                }
            }

            // --- gem damage + strength ---
            amount += (float) core.getSocketManager().getBonus(player, "damage");
            amount += (float) (core.getSocketManager().getBonus(player, "strength") * 0.5);

            // --- pet damage ---
            Pet pet = core.getPetManager().getActivePet(player.m_20148_());
            if (pet != null && pet.getHunger() > 10.0) {
                amount += (float) pet.getDamageBonus();
                pet.addExperience(1L);
                pet.decreaseHunger(0.2);
            }

            event.setAmount(Math.max(0.5F, amount));
            final SkillType combatSkill = combatSkillFor(player.m_21205_());
            core.getSkillManager().addExperience(character.getId(), combatSkill, 5L);
            core.getSkillManager().addExperience(character.getId(), SkillType.DEFENSE, 2L);
        } else {
            event.setAmount(Math.max(0.5F, amount));
        }
    }

    @SubscribeEvent
    public void onDeath(final LivingDeathEvent event) {
        final TormeTia core = TormeTia.getInstance();
        if (core == null) return;
        if (event.getEntity() instanceof ServerPlayer dead) {
            core.getTeleportManager().recordBack(dead);
        }
        final LivingEntity killer = event.getEntity().m_21232_();
        if (killer instanceof ServerPlayer player) {
            core.getPlayerStatsManager().increment(player, StatType.KILLS, 1L);
            final GameCharacter character = core.getCharacterManager().getActiveCharacter(player.m_20148_());
            if (character == null) return;

            // --- xp with multipliers ---
            long xp = 10L;
            xp = core.getXpMultiplierManager().apply(xp);
            double xpBonus = core.getSocketManager().getBonus(player, "xp_bonus");
            if (xpBonus > 0) {
                xp = Math.round(xp * (1.0 + xpBonus));
            }
            character.addExperience(xp);
            core.getAchievementManager().checkAll(player);

            // --- bounty on player kill ---
            if (event.getEntity() instanceof ServerPlayer victim) {
                if (core.getBountyManager().hasBounty(victim.m_20148_())) {
                    double amount = core.getBountyManager().getTotalBounty(victim.m_20148_());
                    core.getBountyManager().claimBounty(victim.m_20148_(), player.m_20148_());
                    core.getLocaleManager().send(player, "bounty.claimed",
                            "amount", core.getEconomyManager().formatBalance(amount));
                }
                // --- season points for PvP kill ---
                core.getSeasonManager().addPoints(player.m_20148_(), 10);
            }
        }
    }

    private static SkillType combatSkillFor(final ItemStack item) {
        final String id = BuiltInRegistries.f_257033_.m_7981_(item.m_41720_()).m_135815_().toUpperCase();
        if (id.contains("CROSSBOW")) return SkillType.FIREARMS;
        if (id.contains("SWORD")) return SkillType.SWORDSMANSHIP;
        if (id.contains("BOW")) return SkillType.ARCHERY;
        return SkillType.MARTIAL_ARTS;
    }
}
