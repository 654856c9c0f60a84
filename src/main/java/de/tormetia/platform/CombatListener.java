/*
 * Reshapes incoming damage and rewards kills. onHurt first lets fire damage to a player in their
 * own city overwrite the event amount, then reads that amount and applies the victim's gem defense
 * and police scaling. If the source entity is a server player, it then applies the attacker's
 * swordsmanship, gem and pet bonuses and grants skill XP. onDeath records the dead player's back
 * location, credits the killer with a kill stat, character XP and achievements, and for player
 * victims settles bounties and season points. combatSkillFor classifies the main-hand item for
 * both the multiplier check and the XP grant.
 */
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
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.bus.api.SubscribeEvent;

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
    public void onHurt(final LivingIncomingDamageEvent event) {
        final TormeTia core = TormeTia.getInstance();
        if (core == null) return;

        // --- fire protection for city members ---
        if (event.getEntity() instanceof ServerPlayer victim
                && event.getSource().is(DamageTypeTags.IS_FIRE)) {
            // The city is found by dimension id and block x/z, so height does not matter.
            City city = core.getCityManager().getCityAt(
                    victim.serverLevel().dimension().location().toString(), victim.blockPosition().getX(),
                    victim.blockPosition().getZ());
            if (city != null && city.isMember(victim.getUUID())) {
                Department fire = city.getDepartment(DepartmentType.FIRE_DEPARTMENT);
                if (fire != null && fire.getLevel() > 0) {
                    // Efficiency 0.4 gives a factor of 0.8, turning 10 into 8; efficiency 2 would
                    // reach zero, which the final 0.5 floor later lifts.
                    event.setAmount((float) (event.getAmount() * (1.0 - fire.getEfficiency() * 0.5)));
                }
            }
        }

        // Read after the fire step, so the fire reduction feeds into every later adjustment.
        float amount = event.getAmount();

        // --- gem stat bonuses ---
        if (event.getEntity() instanceof ServerPlayer victim) {
            // Defense subtracts flatly and resistance at half weight: 10 damage with defense 2 and
            // resistance 2 becomes 7. The result may go negative until the floor applies.
            amount -= (float) core.getSocketManager().getBonus(victim, "defense");
            amount -= (float) (core.getSocketManager().getBonus(victim, "resistance") * 0.5);

            // --- police protection for city members ---
            City city = core.getCityManager().getCityAt(
                    victim.serverLevel().dimension().location().toString(), victim.blockPosition().getX(),
                    victim.blockPosition().getZ());
            if (city != null && city.isMember(victim.getUUID())) {
                Department police = city.getDepartment(DepartmentType.POLICE);
                if (police != null && police.getLevel() > 0) {
                    // Efficiency 0.5 gives a factor of 0.825, turning 7 into 5.775.
                    amount = (float) (amount * (1.0 - police.getEfficiency() * 0.35));
                }
            }
        }

        // The causing entity of the damage source, so the player gets credit only when it is a
        // ServerPlayer.
        final Entity attacker = event.getSource().getEntity();
        if (attacker instanceof ServerPlayer player) {
            final GameCharacter character = core.getCharacterManager().getActiveCharacter(player.getUUID());
            if (character == null) {
                // Without an active character all attacker bonuses and XP are skipped, and only
                // the floor is applied.
                event.setAmount(Math.max(0.5F, amount));
                return;
            }
            if (core.getSkillManager().isLoaded(character.getId())
                    && combatSkillFor(player.getMainHandItem()) == SkillType.SWORDSMANSHIP) {
                final PlayerSkill skill = core.getSkillManager().getSkill(character.getId(), SkillType.SWORDSMANSHIP);
                if (skill != null) {
                    // Each level adds 2%, so level 10 multiplies by 1.2. This applies only when
                    // skills are loaded and the held item classifies as swordsmanship.
                    amount = (float) (amount * (1.0 + skill.getLevel() * 0.02));
                }
            }

            // --- gem damage + strength ---
            amount += (float) core.getSocketManager().getBonus(player, "damage");
            // Gem damage adds fully and strength at half: damage 3 and strength 4 add 5.
            amount += (float) (core.getSocketManager().getBonus(player, "strength") * 0.5);

            // --- pet damage ---
            Pet pet = core.getPetManager().getActivePet(player.getUUID());
            // The pet helps only above 10 hunger; each boosted hit gives it 1 XP and costs 0.2
            // hunger.
            if (pet != null && pet.getHunger() > 10.0) {
                amount += (float) pet.getDamageBonus();
                pet.addExperience(1L);
                pet.decreaseHunger(0.2);
            }

            // Damage is never set below 0.5, even when the bonuses drove it negative.
            event.setAmount(Math.max(0.5F, amount));
            final SkillType combatSkill = combatSkillFor(player.getMainHandItem());
            // Per hit, the attacker's character gains 5 XP in the held item's skill and 2 in
            // DEFENSE, whether or not the swordsmanship check passed.
            core.getSkillManager().addExperience(character.getId(), combatSkill, 5L);
            core.getSkillManager().addExperience(character.getId(), SkillType.DEFENSE, 2L);
        } else {
            // Hits without a player attacker also get the floor, so even 0 damage becomes 0.5.
            event.setAmount(Math.max(0.5F, amount));
        }
    }

    @SubscribeEvent
    public void onDeath(final LivingDeathEvent event) {
        final TormeTia core = TormeTia.getInstance();
        if (core == null) return;
        if (event.getEntity() instanceof ServerPlayer dead) {
            // The back location is recorded for every dead player, before and regardless of kill
            // credit.
            core.getTeleportManager().recordBack(dead);
        }
        final LivingEntity killer = event.getEntity().getKillCredit();
        if (killer instanceof ServerPlayer player) {
            // The kill stat counts even when the killer has no active character, since that check
            // comes after.
            core.getPlayerStatsManager().increment(player, StatType.KILLS, 1L);
            final GameCharacter character = core.getCharacterManager().getActiveCharacter(player.getUUID());
            if (character == null) return;

            // --- xp with multipliers ---
            long xp = 10L;
            xp = core.getXpMultiplierManager().apply(xp);
            double xpBonus = core.getSocketManager().getBonus(player, "xp_bonus");
            if (xpBonus > 0) {
                // A base of 10 doubled by the multiplier to 20, with xp_bonus 0.25, rounds to 25.
                xp = Math.round(xp * (1.0 + xpBonus));
            }
            character.addExperience(xp);
            core.getAchievementManager().checkAll(player);

            // --- bounty on player kill ---
            if (event.getEntity() instanceof ServerPlayer victim) {
                if (core.getBountyManager().hasBounty(victim.getUUID())) {
                    // The total is read before claiming so the message can show the amount.
                    double amount = core.getBountyManager().getTotalBounty(victim.getUUID());
                    core.getBountyManager().claimBounty(victim.getUUID(), player.getUUID());
                    core.getLocaleManager().send(player, "bounty.claimed",
                            "amount", core.getEconomyManager().formatBalance(amount));
                }
                // --- season points for PvP kill ---
                core.getSeasonManager().addPoints(player.getUUID(), 10);
            }
        }
    }

    /**
     * Classifies by the uppercased registry path. CROSSBOW is tested before BOW because the word
     * contains BOW. For example, diamond_sword gives SWORDSMANSHIP, bow gives ARCHERY, and air or
     * any other item gives MARTIAL_ARTS.
     */
    private static SkillType combatSkillFor(final ItemStack item) {
        final String id = BuiltInRegistries.ITEM.getKey(item.getItem()).getPath().toUpperCase();
        if (id.contains("CROSSBOW")) return SkillType.FIREARMS;
        if (id.contains("SWORD")) return SkillType.SWORDSMANSHIP;
        if (id.contains("BOW")) return SkillType.ARCHERY;
        return SkillType.MARTIAL_ARTS;
    }
}
