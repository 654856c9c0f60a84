/*
 * Adjusts combat for players who have an active character. On a hit, onHurt scales the damage by
 * the SWORDSMANSHIP level when the held item maps to that skill, then grants 5 XP to the weapon's
 * skill and 2 to DEFENSE. On a death, onDeath saves the dying player's back location, then counts
 * a kill, grants multiplied character XP and checks achievements; for player victims it also
 * claims any bounty and adds 10 season points. combatSkillFor is the one item-to-skill mapping
 * that both steps of onHurt use.
 */
package de.tormetia.platform;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.skill.PlayerSkill;
import de.tormetia.skill.SkillType;
import de.tormetia.stats.StatType;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Applies the swordsmanship damage bonus and awards combat skill XP on hits;
 * on kills, records stats, grants character XP (through the XP multiplier),
 * claims bounties and adds season points.
 */
public final class CombatListener {

    @SubscribeEvent
    public void onHurt(LivingHurtEvent event) {
        TormeTia core = TormeTia.getInstance();
        // Events can fire before the core instance exists, and both handlers do nothing then.
        if (core == null) return;

        Entity attacker = event.getSource().m_7639_();
        if (attacker instanceof ServerPlayer attackPlayer) {
            GameCharacter character = core.getCharacterManager()
                .getActiveCharacter(attackPlayer.m_20148_());
            // Without an active character there is no id to attach skill data to, so neither the
            // bonus nor any XP is applied.
            if (character == null) return;

            if (core.getSkillManager().isLoaded(character.getId())
                    && combatSkillFor(attackPlayer.m_21205_()) == SkillType.SWORDSMANSHIP) {
                PlayerSkill sword = core.getSkillManager()
                    .getSkill(character.getId(), SkillType.SWORDSMANSHIP);
                if (sword != null) {
                    // Each level adds 2%: at level 10 the factor is 1.2, so a 5.0 hit becomes 6.0.
                    // Level 0 leaves the damage unchanged.
                    double bonusFactor = 1.0 + sword.getLevel() * 0.02;
                    event.setAmount((float) (event.getAmount() * bonusFactor));
                }
            }

            SkillType combatSkill = combatSkillFor(attackPlayer.m_21205_());
            // XP is granted even when the skill data isn't loaded and for any weapon; with no name
            // match it goes to MARTIAL_ARTS.
            core.getSkillManager().addExperience(character.getId(), combatSkill, 5L);
            core.getSkillManager().addExperience(character.getId(), SkillType.DEFENSE, 2L);
            return;
        }
    }

    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return;

        if (event.getEntity() instanceof ServerPlayer dying) {
            // Recorded for every player death, before the killer check and whether or not a
            // killing player exists.
            core.getTeleportManager().recordBack(dying);
        }

        LivingEntity killer = event.getEntity().m_21232_();
        if (killer instanceof ServerPlayer killerPlayer) {
            core.getPlayerStatsManager().increment(killerPlayer, StatType.KILLS, 1L);

            GameCharacter character = core.getCharacterManager()
                .getActiveCharacter(killerPlayer.m_20148_());
            if (character == null) return;

            long rawXp = 10L;
            // The flat 10 XP passes through the multiplier manager, so the amount credited depends
            // on that manager's current setting.
            long finalXp = core.getXpMultiplierManager().apply(rawXp);
            character.addExperience(finalXp);

            core.getAchievementManager().checkAll(killerPlayer);

            if (event.getEntity() instanceof ServerPlayer killedPlayer) {
                if (core.getBountyManager().hasBounty(killedPlayer.m_20148_())) {
                    // The total is read before claiming so the message can still show the amount.
                    double amount = core.getBountyManager().getTotalBounty(killedPlayer.m_20148_());
                    core.getBountyManager().claimBounty(killedPlayer.m_20148_(), killerPlayer.m_20148_());
                    core.getLocaleManager().send(killerPlayer, "bounty.claimed",
                        "amount", core.getEconomyManager().formatBalance(amount));
                }
                core.getSeasonManager().addPoints(killerPlayer.m_20148_(), 10);
            }
            return;
        }
    }

    private static SkillType combatSkillFor(ItemStack item) {
        String name = BuiltInRegistries.f_257033_.m_7981_(item.m_41720_()).m_135815_().toUpperCase();
        // CROSSBOW must be tested before BOW, since "CROSSBOW" also contains "BOW"; a name
        // matching none of the three, such as "IRON_AXE", falls back to MARTIAL_ARTS.
        if (name.contains("CROSSBOW")) return SkillType.FIREARMS;
        if (name.contains("SWORD")) return SkillType.SWORDSMANSHIP;
        if (name.contains("BOW")) return SkillType.ARCHERY;
        return SkillType.MARTIAL_ARTS;
    }
}
