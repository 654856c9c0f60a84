/*
 * Handles casting of class abilities for a player. tryUseAbility picks the unlocked ability whose
 * icon matches the held item and checks, in order, silencing, level, cooldown and mana. It then
 * charges mana, records the cooldown, counts the use, grants ability XP and hands off to
 * executeAbility. executeAbility switches over AbilityType and applies each effect through shared
 * helpers: they gather entities in a box around the caster, pick the nearest living entity or
 * other player, deal damage credited to the caster, heal with a cap, strip a fixed set of effects,
 * and spawn particles and sounds. All timing state lives in one in-memory map keyed by the player
 * key from m_20148_ plus a suffix, holding both last-use times and silence expiries. Delayed
 * effects are queued on the plugin scheduler and run after tryUseAbility has returned.
 */
package de.tormetia.combat;

import de.tormetia.TormeTia;
import de.tormetia.character.CharacterClass;
import de.tormetia.character.GameCharacter;
import de.tormetia.survival.SurvivalData;
import de.tormetia.util.FormatUtil;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

/**
 * Holds per-player timing state only in memory; nothing in this class stores or reloads it, so
 * cooldowns and silences start empty with each new instance.
 */
public class AbilityManager {

    /**
     * Gateway to every other manager used here: characters, ability progression, survival data,
     * localized messages and the scheduler.
     */
    private final TormeTia plugin;
    // "uuid:ABILITY_NAME" -> last use timestamp in ms; "uuid:HACKED" -> expiry timestamp in ms
    private final Map<String, Long> cooldowns = new HashMap<>();

    public AbilityManager(TormeTia plugin) {
        this.plugin = plugin;
    }

    /**
     * Scans CombatAbility constants in declaration order and returns the first whose required
     * class is the given one, compared by identity, or null when none matches.
     */
    public CombatAbility getAbility(CharacterClass characterClass) {
        for (CombatAbility ability : CombatAbility.values()) {
            if (ability.getRequiredClass() == characterClass)
                return ability;
        }
        return null;
    }

    /**
     * Returns the first AbilityType, in declaration order, that belongs to the character's class
     * and is unlocked. Unlike tryUseAbility it ignores the held item, so a class with several
     * unlocked abilities reports the earliest one. Returns null when none is unlocked.
     */
    public AbilityType getActiveAbilityType(GameCharacter character) {
        Map<AbilityType, PlayerAbility> abilities = plugin.getAbilityProgressionManager()
                .getAbilities(character.getId());
        for (AbilityType type : AbilityType.values()) {
            if (type.getRequiredClass() == character.getCharacterClass()) {
                PlayerAbility pa = abilities.get(type);
                if (pa != null && pa.isUnlocked())
                    return type;
            }
        }
        return null;
    }

    /**
     * Returns true only when every check passes and the ability has run; each failed check returns
     * false, some after sending a localized message. All checks come before the first state
     * change, so a refused cast here costs no mana and starts no cooldown.
     */
    public boolean tryUseAbility(ServerPlayer player) {
        GameCharacter character = plugin.getCharacterManager().getActiveCharacter(player.m_20148_());
        if (character == null)
            return false;

        // The held item decides which ability fires: below it is compared by identity with each
        // ability's icon, so an item that is no icon of the class does nothing.
        Item heldItem = player.m_21205_().m_41720_();
        if (heldItem == Items.f_41852_)
            return false; // Empty hand does nothing

        // Check if player is hacked
        Long hackedUntil = cooldowns.get(player.m_20148_() + ":HACKED");
        // The silence entry holds an expiry time, not a last use, and is not removed when it
        // lapses; the time comparison alone decides. Example: silenced at 10,000 ms, the entry
        // holds 15,000, so a cast at 14,999 is refused and one at 15,000 goes on.
        if (hackedUntil != null && hackedUntil > System.currentTimeMillis()) {
            plugin.getLocaleManager().send(player, "ability.silenced");
            return false;
        }

        AbilityProgressionManager apm = plugin.getAbilityProgressionManager();
        Map<AbilityType, PlayerAbility> abilities = apm.getAbilities(character.getId());
        AbilityType activeType = null;
        PlayerAbility activePA = null;
        // Takes the first type in declaration order that belongs to the class, uses the held item
        // as icon and is unlocked; if two types of a class share an icon, only the earlier
        // unlocked one can be cast.
        for (AbilityType type : AbilityType.values()) {
            if (type.getRequiredClass() == character.getCharacterClass() && type.getIcon() == heldItem) {
                PlayerAbility pa = abilities.get(type);
                if (pa != null && pa.isUnlocked()) {
                    activeType = type;
                    activePA = pa;
                    break;
                }
            }
        }
        if (activeType == null || activePA == null)
            return false;

        // Check level requirement
        if (character.getLevel() < activeType.getRequiredLevel()) {
            plugin.getLocaleManager().send(player, "ability.need-level-use",
                    "level", String.valueOf(activeType.getRequiredLevel()),
                    "ability", activeType.getDisplayName());
            return false;
        }

        // Check cooldown
        String cdKey = player.m_20148_() + ":" + activeType.name();
        // One timestamp serves both the cooldown comparison and the stored last use, so the
        // recorded time is the one that was checked.
        long now = System.currentTimeMillis();
        Long lastUse = cooldowns.get(cdKey);
        double effectiveCooldown = activePA.getEffectiveCooldown();
        if (lastUse != null) {
            // The cooldown is in seconds and turned into milliseconds, dropping fractions of a
            // millisecond. Example: cooldown 8.0 and last use 3,000 ms ago give 8,000 - 3,000 =
            // 5,000 ms, shown as 5.0s; after exactly 8,000 ms remaining is 0 and the cast goes on.
            // The current effective cooldown is used, so a changed cooldown applies to time
            // already passed.
            long remaining = (long) (effectiveCooldown * 1000) - (now - lastUse);
            if (remaining > 0) {
                plugin.getLocaleManager().send(player, "ability.cooldown",
                        "time", FormatUtil.format("%.1fs", remaining / 1000.0));
                return false;
            }
        }

        // Check mana
        SurvivalData data = plugin.getSurvivalManager().getData(player.m_20148_());
        if (data == null)
            return false;
        // Only strictly less mana than the cost is refused, so mana equal to the cost is enough.
        double effectiveManaCost = activePA.getEffectiveManaCost();
        if (data.getMana() < effectiveManaCost) {
            plugin.getLocaleManager().send(player, "ability.not-enough-mana",
                    "amount", FormatUtil.format("%.0f", effectiveManaCost));
            return false;
        }

        // Use ability
        data.decreaseMana(effectiveManaCost);
        // The cooldown is stored before executeAbility runs; TACTICAL_RELOAD relies on this to
        // keep its own entry while clearing the rest. Mana, cooldown, usage count and XP are all
        // committed before the effect, so abilities that find no target still consume them.
        cooldowns.put(cdKey, now);
        // Track usage for progression
        activePA.incrementUsage();

        // Grant XP for using the ability
        long xpGain = 15 + activePA.getLevel() * 2L;
        // XP grows with the ability level read just above: at level 3 the grant is 15 + 3 * 2 =
        // 21.
        apm.addAbilityXP(player, character.getId(), activeType, xpGain);
        executeAbility(player, activeType, activePA);
        return true;
    }

    /**
     * Applies one ability's effect. Damage is read once from getEffectiveDamage and shared by the
     * damage cases. SOUL_DRAIN, DARK_PACT and AIR_STRIKE instead compute base damage plus level
     * times scaling themselves. Many heal, duration and shield values grow linearly with the
     * ability level. A type with no case gets only the message and activation sound.
     */
    private void executeAbility(ServerPlayer player, AbilityType type, PlayerAbility pa) {
        double damage = pa.getEffectiveDamage();

        // The message and sound come before the switch, so they play even when the chosen case
        // finds no target.
        player.m_213846_(plugin.getLocaleManager().get("ability.used", "ability", type.getDisplayName()));
        // Ability activation sound
        sound(player, SoundEvents.f_11893_, 0.8f, 1.5f);

        switch (type) {
            case WHIRLWIND -> executeAOE(player, damage, 4.0);
            case BATTLE_CRY -> {
                particle(player, ParticleTypes.f_235902_, 0, 1, 0, 5, 1, 0.5, 1, 0);
                // Only other players in the box get the effect; the caster is given it separately
                // below because nearby leaves the caster out.
                for (Entity e : nearby(player, 6, 6, 6)) {
                    if (e instanceof ServerPlayer ally)
                        ally.m_7292_(
                                new MobEffectInstance(MobEffects.f_19600_, 160, 0));
                }
                player.m_7292_(
                        new MobEffectInstance(MobEffects.f_19600_, 160, 0));
            }
            case IRON_FORTRESS -> {
                player.m_7292_(
                        new MobEffectInstance(MobEffects.f_19606_, 120, 1));
                particle(player, ParticleTypes.f_123797_, 0, 1, 0, 15, 0.5, 0.5, 0.5, 0);
            }

            case FIREBALL -> {
                particle(player, ParticleTypes.f_123744_, 0, 1, 0, 30, 0.5, 0.5, 0.5, 0.1);
                executeAOE(player, damage, 5.0);
            }
            case ARCANE_BARRIER -> {
                // Level-scaled: at level 4 the value is 8.0 + 4 * 0.5 = 10.0. The scheduled task
                // sets it to 0 after a delay of 120, whatever is left of it and whatever set it in
                // the meantime.
                player.m_7911_((float) (8.0 + pa.getLevel() * 0.5));
                particle(player, ParticleTypes.f_123809_, 0, 1, 0, 40, 1, 1, 1, 0.5);
                plugin.getScheduler().runLater(() -> player.m_7911_(0), 120L);
            }
            case MANA_SURGE -> {
                particle(player, ParticleTypes.f_123748_, 0, 1, 0, 20, 2, 1, 2, 0);
                // Restore is 20 plus 3 per level, e.g. 35 at level 5. Only other players with
                // survival data gain mana; the caster is not in the nearby list and gets none.
                double restore = 20.0 + pa.getLevel() * 3.0;
                for (Entity e : nearby(player, 6, 6, 6)) {
                    if (e instanceof ServerPlayer ally) {
                        SurvivalData sd = plugin.getSurvivalManager().getData(ally.m_20148_());
                        if (sd != null)
                            sd.increaseMana(restore);
                    }
                }
            }

            case MULTI_SHOT -> executeAOE(player, damage, 8.0);
            case TRAP -> {
                particle(player, ParticleTypes.f_123797_, 0, 0.1, 0, 15, 0.5, 0, 0.5, 0);
                for (Entity e : nearby(player, 3, 2, 3)) {
                    // Every living entity in the box other than the caster, other players
                    // included, both gets the effect and is hurt.
                    if (e instanceof LivingEntity living) {
                        living.m_7292_(
                                new MobEffectInstance(MobEffects.f_19597_, 80, 3));
                        hurt(living, player, damage);
                    }
                }
            }
            case EAGLE_EYE -> {
                player.m_7292_(
                        new MobEffectInstance(MobEffects.f_19600_, 100, 1));
                player.m_7292_(
                        new MobEffectInstance(MobEffects.f_19611_, 200, 0));
                particle(player, ParticleTypes.f_123810_, 0, 2, 0, 10, 0.3, 0.3, 0.3, 0.05);
            }

            case DIVINE_SHIELD -> {
                player.m_7911_((float) (10.0 + pa.getLevel() * 0.8));
                particle(player, ParticleTypes.f_123810_, 0, 1, 0, 20, 0.5, 1, 0.5, 0.05);
                plugin.getScheduler().runLater(() -> player.m_7911_(0), 100L);
            }
            case HOLY_SMITE -> {
                particle(player, ParticleTypes.f_175828_, 0, 1, 0, 20, 0.5, 0.5, 0.5, 0.1);
                // The target is the nearest living entity in the box, not the one the player is
                // looking at, and it may be another player.
                LivingEntity target = getTargetEntity(player, 6);
                if (target != null) {
                    hurt(target, player, damage);
                    // Visual at the target
                    particleAt(player, ParticleTypes.f_123747_, target.m_20185_(), target.m_20186_() + 1,
                            target.m_20189_(), 3, 0, 0, 0, 0);
                }
            }
            case BLESSING -> {
                ServerPlayer nearest = getNearestAlly(player, 6);
                if (nearest != null) {
                    // At level 4 the ally gets 6.0 + 2.0 = 8.0; the caster is healed 4.0 + 1.2 =
                    // 5.2 below even when no ally is found.
                    double heal = 6.0 + pa.getLevel() * 0.5;
                    heal(nearest, heal);
                    nearest.m_7292_(
                            new MobEffectInstance(MobEffects.f_19605_, 100, 1));
                    // Light particles above the ally
                    particleAt(player, ParticleTypes.f_123750_,
                            nearest.m_20185_(), nearest.m_20186_() + 2, nearest.m_20189_(), 5, 0.3, 0.3, 0.3, 0);
                }
                heal(player, 4.0 + pa.getLevel() * 0.3);
            }

            case BACKSTAB -> {
                LivingEntity target = getTargetEntity(player, 3);
                if (target != null) {
                    // Triple damage at short reach: with 10 effective damage, the nearest living
                    // entity within the 3-block box takes 30.
                    hurt(target, player, damage * 3.0);
                    // Blood splatter at target
                    particleAt(player, ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + 1,
                            target.m_20189_(), 15, 0.3, 0.3, 0.3, 0.1);
                }
            }
            case SMOKE_BOMB -> {
                particle(player, ParticleTypes.f_123777_, 0, 1, 0, 40, 2, 1, 2, 0.02);
                player.m_7292_(
                        new MobEffectInstance(MobEffects.f_19609_, 160, 0));
                for (Entity e : nearby(player, 4, 3, 4)) {
                    if (e instanceof LivingEntity living) {
                        living.m_7292_(
                                new MobEffectInstance(MobEffects.f_19610_, 60, 0));
                    }
                }
            }
            case SHADOW_STEP -> {
                // Teleport behind the target
                LivingEntity target = getTargetEntity(player, 10);
                if (target != null) {
                    // Position 1 block behind the target, against its look direction
                    net.minecraft.world.phys.Vec3 behind = target.m_20182_()
                            .m_82546_(target.m_20154_());
                    // The caster keeps its own two rotation values from m_146908_ and m_146909_,
                    // and the target is hurt only after the move.
                    player.m_8999_(player.m_284548_(), behind.f_82479_, behind.f_82480_,
                            behind.f_82481_,
                            player.m_146908_(), player.m_146909_());
                    hurt(target, player, damage);
                    particle(player, ParticleTypes.f_123760_, 0, 0, 0, 20, 0.5, 0.5, 0.5, 0.5);
                }
            }

            case HEAL_WAVE -> {
                double heal = 6.0 + pa.getLevel() * 0.5;
                // Each other player in range gets the same heal, and the caster gets it once more
                // after the loop; e.g. 6.0 + 3 * 0.5 = 7.5 at level 3.
                for (Entity e : nearby(player, 5, 5, 5)) {
                    if (e instanceof ServerPlayer ally) {
                        heal(ally, heal);
                        // Green healing particles over each healed ally
                        particleAt(player, ParticleTypes.f_123750_,
                                ally.m_20185_(), ally.m_20186_() + 2, ally.m_20189_(), 5, 0.3, 0.3, 0.3, 0);
                    }
                }
                heal(player, heal);
            }
            case PURIFY -> {
                // cleanse strips only the effects listed in isNegativeEffect, so all other effects
                // stay on allies and caster.
                for (Entity e : nearby(player, 5, 5, 5)) {
                    if (e instanceof ServerPlayer ally)
                        cleanse(ally);
                }
                cleanse(player);
                particle(player, ParticleTypes.f_123748_, 0, 1, 0, 20, 2, 1, 2, 0);
            }
            case SPIRIT_LINK -> {
                // Transfer 30% of own HP to nearest ally, capped at the ally's missing health
                ServerPlayer nearest = getNearestAlly(player, 8);
                if (nearest != null) {
                    // Example: caster at 20, ally at 15 of 20: min(6.0, 5.0) = 5.0 moves and the
                    // caster drops to 15. The floor of 1 below only binds when the caster is under
                    // about 1.43, and then the caster loses less than the ally gains.
                    double transfer = Math.min(player.m_21223_() * 0.3, nearest.m_21233_() - nearest.m_21223_());
                    heal(nearest, transfer);
                    player.m_21153_((float) Math.max(1, player.m_21223_() - transfer));
                    // Soul link particles around the caster
                    particle(player, ParticleTypes.f_123808_, 0, 1, 0, 10, 0.5, 0.5, 0.5, 0.1);
                }
            }

            case GRENADE -> {
                // Explosion visual 3 blocks ahead; damage hits everything around the player
                net.minecraft.world.phys.Vec3 ahead = player.m_20182_()
                        .m_82549_(player.m_20154_().m_82490_(3));
                particleAt(player, ParticleTypes.f_123813_, ahead.f_82479_, ahead.f_82480_ + 1, ahead.f_82481_, 5, 1, 1,
                        1, 0);
                sound(player, SoundEvents.f_11913_, 1f, 1f);
                executeAOE(player, damage, 5.0);
            }
            case SUPPRESSIVE_FIRE -> {
                for (Entity e : nearby(player, 8, 4, 8)) {
                    if (e instanceof LivingEntity living) {
                        living.m_7292_(
                                new MobEffectInstance(MobEffects.f_19597_, 100, 1));
                        hurt(living, player, damage);
                    }
                }
                particle(player, ParticleTypes.f_123762_, 0, 1, 0, 30, 3, 0.5, 3, 0.05);
            }
            case TACTICAL_RELOAD -> {
                // Removes every entry whose key starts with the caster's key except this ability's
                // own, so all other abilities come off cooldown while TACTICAL_RELOAD keeps the
                // timestamp tryUseAbility just stored. A silence entry for the caster matches the
                // prefix too and is removed.
                cooldowns.entrySet().removeIf(e -> e.getKey().startsWith(player.m_20148_().toString())
                        && !e.getKey().equals(player.m_20148_() + ":" + type.name()));
                plugin.getLocaleManager().send(player, "ability.cooldowns-reset");
                sound(player, SoundEvents.f_11671_, 0.8f, 1.5f);
            }
            case SHIELD_WALL -> {
                player.m_7911_((float) (15.0 + pa.getLevel() * 1.0));
                particle(player, ParticleTypes.f_123809_, 0, 1, 0, 30, 1, 1, 1, 0.5);
                plugin.getScheduler().runLater(() -> player.m_7911_(0), 100L);
            }
            case TURRET -> {
                // Deploy turret: attacks a nearby entity every second for 10 seconds
                for (int i = 0; i < 10; i++) {
                    // Ten shots are queued at delays i * 20, that is 0, 20, up to 180. Each shot
                    // picks its own nearest living entity around the caster when it fires, so it
                    // follows the caster rather than a fixed spot.
                    final double turretDmg = damage;
                    plugin.getScheduler().runLater(() -> {
                        LivingEntity nearest = getTargetEntity(player, 8);
                        if (nearest != null) {
                            hurt(nearest, player, turretDmg);
                            // Turret bullet particles
                            particleAt(player, ParticleTypes.f_175830_,
                                    nearest.m_20185_(), nearest.m_20186_() + 1, nearest.m_20189_(), 5, 0.2, 0.2, 0.2,
                                    0.05);
                        }
                    }, (long) i * 20L);
                }
            }

            case REPAIR -> {
                ItemStack held = player.m_21206_();
                if (held.m_41763_()) {
                    // At level 2 the value from m_41773_ drops by 50 + 20 = 70, floored at 0: 30
                    // becomes 0 and 200 becomes 130. The stack comes from m_21206_, not the
                    // m_21205_ stack that chose the ability.
                    int repairAmount = 50 + pa.getLevel() * 10;
                    held.m_41721_(Math.max(0, held.m_41773_() - repairAmount));
                    sound(player, SoundEvents.f_11671_, 0.8f, 1.2f);
                    particle(player, ParticleTypes.f_123748_, 0, 1, 0, 10, 0.5, 0.5, 0.5, 0);
                }
            }
            case SNIPE -> {
                // A 30-block box is the widest search in this class, but it still takes the
                // nearest living entity, not an aimed one.
                LivingEntity target = getTargetEntity(player, 30);
                if (target != null) {
                    hurt(target, player, damage);
                    sound(player, SoundEvents.f_11685_, 1f, 0.5f);
                }
            }
            case CAMOUFLAGE -> {
                // Both effects last 160 plus 10 per level, e.g. 200 at level 4.
                int duration = 160 + pa.getLevel() * 10;
                player.m_7292_(
                        new MobEffectInstance(MobEffects.f_19609_, duration, 0));
                player.m_7292_(
                        new MobEffectInstance(MobEffects.f_19596_, duration, 0));
                particle(player, ParticleTypes.f_123796_, 0, 0, 0, 10, 0.3, 0.5, 0.3, 0.02);
            }
            case RECON -> {
                for (Entity e : nearby(player, 15, 10, 15)) {
                    if (e instanceof LivingEntity living) {
                        living.m_7292_(
                                new MobEffectInstance(MobEffects.f_19619_, 200, 0));
                    }
                }
                particle(player, ParticleTypes.f_123810_, 0, 1, 0, 15, 3, 2, 3, 0.05);
            }

            case HACK -> {
                LivingEntity target = getTargetEntity(player, 10);
                if (target instanceof ServerPlayer victim) {
                    victim.m_213846_(plugin.getLocaleManager().get("ability.hacked"));
                    // Silences only when the nearest living entity is a player. The entry is the
                    // victim's key with the HACKED suffix and an expiry 5,000 ms ahead, read at
                    // the start of tryUseAbility; a second hack overwrites the expiry rather than
                    // adding to it.
                    cooldowns.put(victim.m_20148_() + ":HACKED", System.currentTimeMillis() + 5000);
                }
            }
            case VIRUS -> {
                for (Entity e : nearby(player, 5, 3, 5)) {
                    if (e instanceof LivingEntity living) {
                        living.m_7292_(
                                new MobEffectInstance(MobEffects.f_19614_, 100, 1));
                        living.m_7292_(
                                new MobEffectInstance(MobEffects.f_19615_, 60, 0));
                    }
                }
                particle(player, ParticleTypes.f_123753_, 0, 1, 0, 20, 2, 1, 2, 0.05);
            }
            case FIREWALL -> {
                player.m_7292_(
                        new MobEffectInstance(MobEffects.f_19606_, 100, 2));
                particle(player, ParticleTypes.f_123744_, 0, 1, 0, 30, 1.5, 1.5, 1.5, 0.05);
            }

            case ADRENALINE -> {
                int duration = 200 + pa.getLevel() * 10;
                player.m_7292_(
                        new MobEffectInstance(MobEffects.f_19596_, duration, 1));
                player.m_7292_(
                        new MobEffectInstance(MobEffects.f_19600_, duration, 0));
                player.m_7911_((float) (4.0 + pa.getLevel() * 0.3));
                particle(player, ParticleTypes.f_123748_, 0, 1, 0, 15, 0.5, 0.5, 0.5, 0);
                // The reset delay reuses the effect duration: at level 3 both effects get 230 and
                // the value 4.9 set above is set to 0 after a delay of 230.
                plugin.getScheduler().runLater(() -> player.m_7911_(0), duration);
            }
            case DEFIBRILLATOR -> {
                // Heal the nearest ally, or the caster if no ally is nearby
                ServerPlayer nearest = getNearestAlly(player, 6);
                ServerPlayer target = nearest != null ? nearest : player;
                heal(target, 10.0 + pa.getLevel() * 1.0);
                particleAt(player, ParticleTypes.f_175830_,
                        target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 20, 0.5, 0.5, 0.5, 0.1);
                // The sound plays at the healed target's position, which is the caster when no
                // ally is near.
                sound(target, SoundEvents.f_12089_, 0.5f, 1.5f);
            }
            case STIM_SHOT -> {
                int duration = 200 + pa.getLevel() * 10;
                player.m_7292_(
                        new MobEffectInstance(MobEffects.f_19598_, duration, 1));
                player.m_7292_(
                        new MobEffectInstance(MobEffects.f_19600_, duration, 0));
                particle(player, ParticleTypes.f_123797_, 0, 1, 0, 15, 0.5, 0.5, 0.5, 0.1);
            }
            case OVERCHARGE -> {
                particle(player, ParticleTypes.f_175830_, 0, 1, 0, 20, 0.3, 0.5, 0.3, 0.1);
                executeAOE(player, damage, 4.0);
            }
            case C4 -> {
                // Plant at feet, explode after 3 seconds
                plugin.getLocaleManager().send(player, "ability.c4-planted");
                final double c4Dmg = damage;
                // Level and position are captured at cast time, so the blast happens where the
                // charge was planted even if the caster moves away.
                final net.minecraft.server.level.ServerLevel level = player.m_284548_();
                final net.minecraft.world.phys.Vec3 loc = player.m_20182_();
                plugin.getScheduler().runLater(() -> {
                    level.m_8767_(
                            ParticleTypes.f_123812_, loc.f_82479_, loc.f_82480_, loc.f_82481_, 3, 1, 1, 1, 0);
                    level.m_6263_(
                            null, loc.f_82479_, loc.f_82480_, loc.f_82481_, SoundEvents.f_11913_,
                            net.minecraft.sounds.SoundSource.PLAYERS, 2f, 0.5f);
                    // The box is the planted point grown by 6 on each axis and is not filtered
                    // like nearby, so the caster is hit too if still inside. The damage source
                    // comes from m_269036_ called with two null arguments.
                    net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(loc, loc).m_82377_(6, 6, 6);
                    for (LivingEntity living : level.m_45976_(LivingEntity.class, box)) {
                        living.m_6469_(player.m_269291_().m_269036_(null, null), (float) c4Dmg);
                    }
                }, 60L);
            }
            case BLAST_SHIELD -> {
                int duration = 100 + pa.getLevel() * 5;
                player.m_7292_(
                        new MobEffectInstance(MobEffects.f_19606_, duration, 3));
                particle(player, ParticleTypes.f_123797_, 0, 1, 0, 15, 0.5, 0.5, 0.5, 0);
            }

            case SOUL_DRAIN -> {
                // Own damage formula: with base 10, scaling 2 and level 3 it gives 16, and the
                // caster is healed 8 only when a target is found.
                double dmg = type.getBaseDamage() + pa.getLevel() * type.getDamageScaling();
                LivingEntity target = getTargetEntity(player, 5);
                if (target != null) {
                    hurt(target, player, dmg);
                    heal(player, dmg * 0.5); // Heal for half of damage dealt
                    particleAt(player, ParticleTypes.f_123746_,
                            target.m_20185_(), target.m_20186_(), target.m_20189_(), 20, 0.5, 0.5, 0.5, 0.05);
                }
            }
            case RAISE_DEAD -> {
                // Grants strength with particles; nothing is summoned
                particle(player, ParticleTypes.f_123745_, 0, 0, 0, 30, 1, 1, 1, 0.05);
                player.m_7292_(
                        new MobEffectInstance(MobEffects.f_19600_, 200 + pa.getLevel() * 10, 1));
            }
            case DARK_PACT -> {
                // Sacrifice 20% HP for an AOE blast
                double sacrifice = player.m_21223_() * 0.2;
                // Costs 20% of current health, floored at 1: a caster at 20 drops to 16. The blast
                // damage does not depend on the amount sacrificed.
                player.m_21153_((float) Math.max(1, player.m_21223_() - sacrifice));
                double dmg = type.getBaseDamage() + pa.getLevel() * type.getDamageScaling();
                executeAOE(player, dmg, 5.0);
                particle(player, ParticleTypes.f_123762_, 0, 0, 0, 30, 1, 1, 1, 0.1);
            }

            case WAR_SONG -> {
                int duration = 200 + pa.getLevel() * 10;
                for (Entity e : nearby(player, 8, 8, 8)) {
                    if (e instanceof ServerPlayer ally) {
                        ally.m_7292_(
                                new MobEffectInstance(MobEffects.f_19600_, duration, 0));
                    }
                }
                player.m_7292_(
                        new MobEffectInstance(MobEffects.f_19600_, duration, 0));
                particle(player, ParticleTypes.f_123758_, 0, 2, 0, 15, 1, 0.5, 1, 0);
            }
            case LULLABY -> {
                int duration = 100 + pa.getLevel() * 5;
                for (Entity e : nearby(player, 6, 6, 6)) {
                    if (e instanceof LivingEntity living) {
                        living.m_7292_(
                                new MobEffectInstance(MobEffects.f_19597_, duration, 1));
                        living.m_7292_(
                                new MobEffectInstance(MobEffects.f_19613_, duration, 0));
                    }
                }
                particle(player, ParticleTypes.f_123758_, 0, 2, 0, 10, 1, 0.5, 1, 0);
            }
            case HEALING_MELODY -> {
                int duration = 100 + pa.getLevel() * 10;
                for (Entity e : nearby(player, 8, 8, 8)) {
                    if (e instanceof ServerPlayer ally) {
                        ally.m_7292_(
                                new MobEffectInstance(MobEffects.f_19605_, duration, 1));
                    }
                }
                player.m_7292_(
                        new MobEffectInstance(MobEffects.f_19605_, duration, 1));
                particle(player, ParticleTypes.f_123750_, 0, 2, 0, 10, 1, 0.5, 1, 0);
            }

            case AIR_STRIKE -> {
                // Air strike around the player — AOE damage
                double dmg = type.getBaseDamage() + pa.getLevel() * type.getDamageScaling();
                executeAOE(player, dmg, 6.0);
                particle(player, ParticleTypes.f_123813_, 0, 0, 0, 5, 2, 0.5, 2, 0);
            }
            case EVASIVE_MANEUVER -> {
                // Dodge: dash forward + brief strong resistance
                player.m_20256_(player.m_20154_().m_82490_(2.0));
                player.f_19864_ = true;
                player.m_7292_(
                        new MobEffectInstance(MobEffects.f_19606_, 40, 4));
                particle(player, ParticleTypes.f_123796_, 0, 0, 0, 15, 0.3, 0.3, 0.3, 0.05);
            }
            case DRONE_RECON -> {
                // Mark all nearby living entities (glowing)
                int duration = 200 + pa.getLevel() * 10;
                for (Entity e : nearby(player, 15, 15, 15)) {
                    if (e instanceof LivingEntity living) {
                        living.m_7292_(
                                new MobEffectInstance(MobEffects.f_19619_, duration, 0));
                    }
                }
                particle(player, ParticleTypes.f_123810_, 0, 3, 0, 20, 1, 0.5, 1, 0.05);
            }
        }
    }

    // === Helper methods ===

    private void executeAOE(ServerPlayer player, double damage, double range) {
        // Hits every living entity in the box, other players included, with the same damage each.
        for (Entity e : nearby(player, range, range, range)) {
            if (e instanceof LivingEntity living)
                hurt(living, player, damage);
        }
    }

    /**
     * Grows the caster's bounding box by the given amounts on each axis and returns entities
     * inside it in the caster's level, with the predicate leaving out the caster. The box is
     * axis-aligned, so along a diagonal its corners reach past the range.
     */
    private java.util.List<Entity> nearby(ServerPlayer player, double rx, double ry, double rz) {
        AABB box = player.m_20191_().m_82377_(rx, ry, rz);
        return player.m_9236_().m_6249_(player, box, (e) -> e != player);
    }

    /**
     * Picks the living entity with the smallest value from m_20280_ among those in the box. The
     * strict comparison keeps the first one found on a tie, and the result is null when the box
     * holds no living entity. Where the player looks plays no part.
     */
    private LivingEntity getTargetEntity(ServerPlayer player, double range) {
        LivingEntity nearest = null;
        double closest = Double.MAX_VALUE;
        for (Entity e : nearby(player, range, range, range)) {
            if (e instanceof LivingEntity living) {
                double dist = living.m_20280_(player);
                if (dist < closest) {
                    closest = dist;
                    nearest = living;
                }
            }
        }
        return nearest;
    }

    /**
     * Same nearest search as getTargetEntity, limited to other players; null when none is in the
     * box.
     */
    private ServerPlayer getNearestAlly(ServerPlayer player, double range) {
        ServerPlayer nearest = null;
        double closest = Double.MAX_VALUE;
        for (Entity e : nearby(player, range, range, range)) {
            if (e instanceof ServerPlayer ally) {
                double dist = ally.m_20280_(player);
                if (dist < closest) {
                    closest = dist;
                    nearest = ally;
                }
            }
        }
        return nearest;
    }

    /**
     * Single damage path for the abilities; the source is built by m_269075_ from the caster, so
     * hits are credited to the caster. The double amount is narrowed to float.
     */
    private void hurt(LivingEntity target, ServerPlayer source, double amount) {
        target.m_6469_(source.m_269291_().m_269075_(source), (float) amount);
    }

    /**
     * Sets health to current plus amount, capped at the value from m_21233_: at 15 of 20, healing
     * 8 gives 20, not 23.
     */
    private void heal(LivingEntity entity, double amount) {
        entity.m_21153_((float) Math.min(entity.m_21233_(), entity.m_21223_() + amount));
    }

    /**
     * Walks a copy of the effect collection so that removals through m_21195_ do not change the
     * collection being iterated.
     */
    private void cleanse(LivingEntity entity) {
        for (MobEffectInstance effect : java.util.List.copyOf(entity.m_21220_()))
            if (isNegativeEffect(effect.m_19544_()))
                entity.m_21195_(effect.m_19544_());
    }

    /** Spawn particles at the player's position, shifted by the given offset. */
    private void particle(ServerPlayer player, ParticleOptions particle,
            double ox, double oy, double oz, int count, double dx, double dy, double dz, double speed) {
        particleAt(player, particle,
                player.m_20185_() + ox, player.m_20186_() + oy, player.m_20189_() + oz,
                count, dx, dy, dz, speed);
    }

    /** Spawn particles at an absolute position in the player's level. */
    private void particleAt(ServerPlayer player, ParticleOptions particle,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        player.m_284548_().m_8767_(particle, x, y, z, count, dx, dy, dz, speed);
    }

    /** Play a sound at the player's position for the player's level. */
    private void sound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Identity check against a fixed set of eight effect constants; any other effect counts as not
     * negative and survives cleanse.
     */
    private boolean isNegativeEffect(net.minecraft.world.effect.MobEffect type) {
        return type == MobEffects.f_19614_ || type == MobEffects.f_19615_ ||
                type == MobEffects.f_19597_ || type == MobEffects.f_19613_ ||
                type == MobEffects.f_19610_ || type == MobEffects.f_19612_ ||
                type == MobEffects.f_19599_ || type == MobEffects.f_19604_;
    }

    /** Reset all cooldowns for a player. */
    public void clearCooldown(java.util.UUID uuid) {
        // The prefix match on the key string removes every ability timestamp and any silence entry
        // for that player.
        cooldowns.entrySet().removeIf(e -> e.getKey().startsWith(uuid.toString()));
    }
}
