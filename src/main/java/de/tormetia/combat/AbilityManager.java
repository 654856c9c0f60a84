/*
 * Turns a player's use of a held item into a class ability. tryUseAbility finds the ability from
 * the main-hand item and runs its checks: silence, level, cooldown and mana. It then charges the
 * cost, awards ability XP and hands off to executeAbility, whose switch applies the ability's
 * effect in the world. Cooldowns and the HACK silence share one in-memory map keyed by player UUID
 * strings, while menu selections are held per character id and read only by getActiveAbilityType.
 * The private helpers at the end supply the geometry (box search, look-ray targeting, nearest
 * player), damage, healing, cleansing, particles and sounds the switch cases use.
 */
package de.tormetia.combat;

import de.tormetia.TormeTia;
import de.tormetia.character.CharacterClass;
import de.tormetia.character.GameCharacter;
import de.tormetia.survival.SurvivalData;
import de.tormetia.util.FormatUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class AbilityManager {

    private final TormeTia plugin;
    /**
     * Keys of the form "<player uuid>:<ability enum name>" map to the millisecond time of the last
     * use. "<player uuid>:HACKED" maps to the millisecond time a silence ends. Both kinds share
     * the UUID prefix that clearCooldown and TACTICAL_RELOAD match on.
     */
    private final Map<String, Long> cooldowns = new HashMap<>();
    /**
     * Holds the menu choice per character id, not per player UUID. getActiveAbilityType reads it,
     * but tryUseAbility does not, because it picks the ability by the held item.
     */
    private final Map<Integer, AbilityType> selectedAbilities = new HashMap<>();

    public AbilityManager(TormeTia plugin) {
        this.plugin = plugin;
    }

    /**
     * Linear scan that returns the first CombatAbility in enum declaration order whose required
     * class matches, or null when no constant names that class.
     */
    public CombatAbility getAbility(CharacterClass characterClass) {
        for (CombatAbility ability : CombatAbility.values()) {
            if (ability.getRequiredClass() == characterClass) return ability;
        }
        return null;
    }

    /** Selects the ability the ability menu marks as active (see {@link #getActiveAbilityType}). */
    public void setSelectedAbility(int characterId, AbilityType type) {
        selectedAbilities.put(characterId, type);
    }

    /**
     * Falls back in two steps. The stored selection wins only while the progression data still
     * lists it as unlocked. Otherwise it returns the first unlocked AbilityType in enum order that
     * belongs to the character's class, or null when there is none.
     */
    public AbilityType getActiveAbilityType(GameCharacter character) {
        Map<AbilityType, PlayerAbility> abilities = plugin.getAbilityProgressionManager().getAbilities(character.getId());
        AbilityType selected = selectedAbilities.get(character.getId());
        if (selected != null && abilities.get(selected) != null && abilities.get(selected).isUnlocked()) return selected;
        for (AbilityType type : AbilityType.values()) {
            if (type.getRequiredClass() == character.getCharacterClass()) {
                PlayerAbility pa = abilities.get(type);
                if (pa != null && pa.isUnlocked()) return type;
            }
        }
        return null;
    }

    /**
     * Every check runs before any state changes, so a rejected use leaves mana, cooldown, usage
     * count and XP untouched. The order is character, held item, silence, ability lookup, level,
     * cooldown, then mana. Returns true only when the ability was executed.
     */
    public boolean tryUseAbility(ServerPlayer player) {
        GameCharacter character = plugin.getCharacterManager().getActiveCharacter(player.getUUID());
        if (character == null) return false;

        // An empty hand can never match an ability icon, so it is rejected before any map lookups.
        Item heldItem = player.getMainHandItem().getItem();
        if (heldItem == Items.AIR) return false;

        // The HACK ability stores the time until which the victim is silenced
        Long hackedUntil = cooldowns.get(player.getUUID() + ":HACKED");
        // Unlike the cooldown entries, this value is an expiry time, so it is compared with the
        // current time directly and no cooldown length is added.
        if (hackedUntil != null && hackedUntil > System.currentTimeMillis()) {
            plugin.getLocaleManager().send(player, "ability.silenced");
            return false;
        }

        AbilityProgressionManager apm = plugin.getAbilityProgressionManager();
        Map<AbilityType, PlayerAbility> abilities = apm.getAbilities(character.getId());

        AbilityType activeType = null;
        PlayerAbility activePA = null;
        // The held item selects the ability: the first enum constant of the character's class
        // whose icon is that item and which is unlocked. If two abilities of one class shared an
        // icon, the earlier constant would always win.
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

        if (activeType == null || activePA == null) return false;

        // Checked separately from unlock state, so an unlocked ability still refuses to fire below
        // its required level.
        if (character.getLevel() < activeType.getRequiredLevel()) {
            plugin.getLocaleManager().send(player, "ability.need-level-use", "level", String.valueOf(activeType.getRequiredLevel()), "ability", activeType.getDisplayName());
            return false;
        }

        String cdKey = player.getUUID() + ":" + activeType.name();
        long now = System.currentTimeMillis();
        Long lastUse = cooldowns.get(cdKey);
        double effectiveCooldown = activePA.getEffectiveCooldown();

        if (lastUse != null) {
            // Cooldown seconds are converted to milliseconds before elapsed time is subtracted.
            // For example, an 8.5 s cooldown used 3000 ms ago leaves 8500 - 3000 = 5500 ms, shown
            // as "5.5s". At zero or below, the use goes ahead.
            long remaining = (long)(effectiveCooldown * 1000) - (now - lastUse);
            if (remaining > 0) {
                plugin.getLocaleManager().send(player, "ability.cooldown", "time", FormatUtil.format("%.1fs", remaining / 1000.0));
                return false;
            }
        }

        SurvivalData data = plugin.getSurvivalManager().getData(player.getUUID());
        // Without survival data there is no mana pool to charge, so the use is refused without a
        // message.
        if (data == null) return false;
        double effectiveManaCost = activePA.getEffectiveManaCost();
        if (data.getMana() < effectiveManaCost) {
            plugin.getLocaleManager().send(player, "ability.not-enough-mana", "amount", FormatUtil.format("%.0f", effectiveManaCost));
            return false;
        }

        // The cooldown stamp is written before executeAbility runs, and TACTICAL_RELOAD relies on
        // that to keep its own fresh entry while clearing the rest. Mana and cooldown are spent
        // even if the effect then finds no target.
        data.decreaseMana(effectiveManaCost);
        cooldowns.put(cdKey, now);
        activePA.incrementUsage();
        // XP grows with ability level: a level 4 ability yields 15 + 4 * 2 = 23 XP per use.
        long xpGain = 15 + activePA.getLevel() * 2;
        apm.addAbilityXP(player, character.getId(), activeType, xpGain);

        executeAbility(player, activeType, activePA);
        return true;
    }

    /**
     * Plays the shared cast message and sound, then dispatches on the type. The damage is the
     * progression-scaled value from PlayerAbility, though a few cases compute their own from
     * AbilityType base values. Effect durations are in game ticks (20 per second), and amplifier 0
     * means level I.
     */
    private void executeAbility(ServerPlayer player, AbilityType type, PlayerAbility pa) {
        double damage = pa.getEffectiveDamage();
        player.sendSystemMessage(plugin.getLocaleManager().get("ability.used", "ability", type.getDisplayName()));
        sound(player, SoundEvents.ENDER_DRAGON_FLAP, 0.8f, 1.5f);

        switch (type) {
            case WHIRLWIND -> executeAOE(player, damage, 4.0);
            case BATTLE_CRY -> {
                particle(player, ParticleTypes.SONIC_BOOM, 0, 1, 0, 5, 1.0, 0.5, 1.0, 0);
                // nearby excludes the caster, so the caster's own buff is added separately below.
                // Only other players get the buff; mobs are skipped.
                for (var e : nearby(player, 6, 6, 6)) {
                    if (e instanceof ServerPlayer ally) {
                        ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 160, 0));
                    }
                }
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 160, 0));
            }
            case IRON_FORTRESS -> {
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 120, 1));
                particle(player, ParticleTypes.CRIT, 0, 1, 0, 15, 0.5, 0.5, 0.5, 0);
            }
            case FIREBALL -> {
                particle(player, ParticleTypes.FLAME, 0, 1, 0, 30, 0.5, 0.5, 0.5, 0.1);
                executeAOE(player, damage, 5.0);
            }
            case ARCANE_BARRIER -> {
                // Absorption scales with level: level 4 gives 8 + 4 * 0.5 = 10 points.
                player.setAbsorptionAmount((float)(8.0 + pa.getLevel() * 0.5));
                particle(player, ParticleTypes.ENCHANT, 0, 1, 0, 40, 1, 1, 1, 0.5);
                // The delayed reset sets absorption to zero outright, so it also removes
                // absorption gained from any other source in the meantime.
                plugin.getScheduler().runLater(() -> player.setAbsorptionAmount(0), 120);
            }
            case MANA_SURGE -> {
                particle(player, ParticleTypes.HAPPY_VILLAGER, 0, 1, 0, 20, 2.0, 1.0, 2.0, 0);
                // Level 2 restores 20 + 2 * 3 = 26 mana to each nearby player. The caster is not
                // in the nearby list and gets none.
                double restore = 20.0 + pa.getLevel() * 3.0;
                for (var e : nearby(player, 6, 6, 6)) {
                    if (e instanceof ServerPlayer ally) {
                        SurvivalData sd = plugin.getSurvivalManager().getData(ally.getUUID());
                        if (sd != null) sd.increaseMana(restore);
                    }
                }
            }
            // Reuses the area damage with the widest radius of the executeAOE cases here, 8
            // blocks.
            case MULTI_SHOT -> executeAOE(player, damage, 8.0);
            case TRAP -> {
                particle(player, ParticleTypes.CRIT, 0, 0.1, 0, 15, 0.5, 0.0, 0.5, 0);
                // A shallow box (3 blocks sideways, 2 up and down) so the trap only catches
                // entities near the caster. Each one is slowed at amplifier 3 for 80 ticks and
                // damaged.
                for (var e : nearby(player, 3, 2, 3)) {
                    if (e instanceof LivingEntity living) {
                        living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 3));
                        hurt(living, player, damage);
                    }
                }
            }
            case EAGLE_EYE -> {
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 100, 1));
                player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 200, 0));
                particle(player, ParticleTypes.END_ROD, 0, 2, 0, 10, 0.3, 0.3, 0.3, 0.05);
            }
            case DIVINE_SHIELD -> {
                player.setAbsorptionAmount((float)(10.0 + pa.getLevel() * 0.8));
                particle(player, ParticleTypes.END_ROD, 0, 1, 0, 20, 0.5, 1.0, 0.5, 0.05);
                plugin.getScheduler().runLater(() -> player.setAbsorptionAmount(0), 100);
            }
            case HOLY_SMITE -> {
                particle(player, ParticleTypes.WAX_ON, 0, 1, 0, 20, 0.5, 0.5, 0.5, 0.1);
                // getTargetEntity returns the closest living entity hit by the look ray within 6
                // blocks, or null. With no hit, only the cast particles appear.
                LivingEntity target = getTargetEntity(player, 6);
                if (target != null) {
                    hurt(target, player, damage);
                    particleAt(player, ParticleTypes.FLASH, target.getX(), target.getY()+1, target.getZ(), 3, 0, 0, 0, 0);
                }
            }
            case BLESSING -> {
                // Heals the nearest other player within 6 blocks, if there is one, and always
                // heals the caster a smaller amount. At level 2 the ally gets 7 and the caster
                // 4.6.
                ServerPlayer nearest = getNearestAlly(player, 6);
                if (nearest != null) {
                    double heal = 6.0 + pa.getLevel() * 0.5;
                    heal(nearest, heal);
                    nearest.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1));
                    particleAt(player, ParticleTypes.HEART, nearest.getX(), nearest.getY()+2, nearest.getZ(), 5, 0.3, 0.3, 0.3, 0);
                }
                heal(player, 4.0 + pa.getLevel() * 0.3);
            }
            case BACKSTAB -> {
                LivingEntity target = getTargetEntity(player, 3.0);
                if (target != null) {
                    // Triple damage, applied only within a 3-block reach.
                    hurt(target, player, damage * 3.0);
                    particleAt(player, ParticleTypes.CRIT, target.getX(), target.getY()+1, target.getZ(), 15, 0.3, 0.3, 0.3, 0.1);
                }
            }
            // The blindness box catches every living entity around the caster, other players
            // included, while the caster turns invisible.
            case SMOKE_BOMB -> {
                particle(player, ParticleTypes.CAMPFIRE_COSY_SMOKE, 0, 1, 0, 40, 2.0, 1.0, 2.0, 0.02);
                player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 160, 0));
                for (var e : nearby(player, 4, 3, 4)) {
                    if (e instanceof LivingEntity living) living.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0));
                }
            }
            case SHADOW_STEP -> {
                LivingEntity target = getTargetEntity(player, 10);
                if (target != null) {
                    // getLookAngle is a unit vector, so subtracting it places the caster one block
                    // behind the direction the target faces. The caster keeps its own yaw and
                    // pitch.
                    Vec3 behind = target.position().subtract(target.getLookAngle());
                    player.teleportTo(player.serverLevel(), behind.x, behind.y, behind.z, player.getYRot(), player.getXRot());
                    hurt(target, player, damage);
                    particle(player, ParticleTypes.PORTAL, 0, 0, 0, 20, 0.5, 0.5, 0.5, 0.5);
                }
            }
            case HEAL_WAVE -> {
                // The same amount, 6 + 0.5 per level, goes to each nearby player and then to the
                // caster.
                double heal = 6.0 + pa.getLevel() * 0.5;
                for (var e : nearby(player, 5, 5, 5)) {
                    if (e instanceof ServerPlayer ally) {
                        heal(ally, heal);
                        particleAt(player, ParticleTypes.HEART, ally.getX(), ally.getY()+2, ally.getZ(), 5, 0.3, 0.3, 0.3, 0);
                    }
                }
                heal(player, heal);
            }
            case PURIFY -> {
                for (var e : nearby(player, 5, 5, 5)) {
                    if (e instanceof ServerPlayer ally) cleanse(ally);
                }
                cleanse(player);
                particle(player, ParticleTypes.HAPPY_VILLAGER, 0, 1, 0, 20, 2.0, 1.0, 2.0, 0);
            }
            case SPIRIT_LINK -> {
                ServerPlayer nearest = getNearestAlly(player, 8);
                if (nearest != null) {
                    // The transfer is capped by both 30% of the caster's health and the ally's
                    // missing health. For example, with the caster at 20 and the ally at 12 of 20,
                    // min(6, 8) = 6, so the ally rises to 18 and the caster drops to 14. The
                    // caster never falls below 1.
                    double transfer = Math.min(player.getHealth() * 0.3, nearest.getMaxHealth() - nearest.getHealth());
                    heal(nearest, transfer);
                    player.setHealth((float) Math.max(1.0, player.getHealth() - transfer));
                    particle(player, ParticleTypes.ENCHANTED_HIT, 0, 1, 0, 10, 0.5, 0.5, 0.5, 0.1);
                }
            }
            case GRENADE -> {
                // The explosion visuals are drawn 3 blocks ahead, but executeAOE centres the
                // damage on the caster.
                Vec3 ahead = player.position().add(player.getLookAngle().scale(3));
                particleAt(player, ParticleTypes.EXPLOSION, ahead.x, ahead.y+1, ahead.z, 5, 1, 1, 1, 0);
                sound(player, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 1.0f);
                executeAOE(player, damage, 5.0);
            }
            case SUPPRESSIVE_FIRE -> {
                for (var e : nearby(player, 8, 4, 8)) {
                    if (e instanceof LivingEntity living) {
                        living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 1));
                        hurt(living, player, damage);
                    }
                }
                particle(player, ParticleTypes.SMOKE, 0, 1, 0, 30, 3.0, 0.5, 3.0, 0.05);
            }
            case TACTICAL_RELOAD -> {
                // Drops every cooldown entry keyed by this player's UUID except this ability's own
                var it = cooldowns.entrySet().iterator();
                while (it.hasNext()) {
                    String key = it.next().getKey();
                    // Matching on the UUID prefix also removes the "<uuid>:HACKED" entry, which
                    // ends any silence on the caster. The exact-key comparison keeps the stamp
                    // tryUseAbility just wrote for this ability, so the reload cannot reset
                    // itself.
                    if (key.startsWith(player.getUUID().toString()) && !key.equals(player.getUUID() + ":" + type.name()))
                        it.remove();
                }
                plugin.getLocaleManager().send(player, "ability.cooldowns-reset");
                sound(player, SoundEvents.ANVIL_USE, 0.8f, 1.5f);
            }
            case SHIELD_WALL -> {
                player.setAbsorptionAmount((float)(15.0 + pa.getLevel() * 1.0));
                particle(player, ParticleTypes.ENCHANT, 0, 1, 0, 30, 1, 1, 1, 0.5);
                plugin.getScheduler().runLater(() -> player.setAbsorptionAmount(0), 100);
            }
            case TURRET -> {
                // Fires ten shots; shot i is scheduled with delay 20 * i, so the delays run 0, 20,
                // ..., 180. Each shot re-aims along the caster's look direction at the moment it
                // fires, while the damage was fixed at cast time.
                for (int i = 0; i < 10; i++) {
                    plugin.getScheduler().runLater(() -> {
                        LivingEntity turretTarget = getTargetEntity(player, 8);
                        if (turretTarget != null) {
                            hurt(turretTarget, player, damage);
                            particleAt(player, ParticleTypes.ELECTRIC_SPARK, turretTarget.getX(), turretTarget.getY()+1, turretTarget.getZ(), 5, 0.2, 0.2, 0.2, 0.05);
                        }
                    }, 20L * i);
                }
            }
            case REPAIR -> {
                // The repaired item is the off-hand stack. Items that cannot take damage are
                // ignored without any message.
                ItemStack held = player.getOffhandItem();
                if (held.isDamageableItem()) {
                    // At level 3 this removes 50 + 30 = 80 damage points, clamped so the damage
                    // value never goes below 0.
                    int repairAmount = 50 + pa.getLevel() * 10;
                    held.setDamageValue(Math.max(0, held.getDamageValue() - repairAmount));
                    sound(player, SoundEvents.ANVIL_USE, 0.8f, 1.2f);
                    particle(player, ParticleTypes.HAPPY_VILLAGER, 0, 1, 0, 10, 0.5, 0.5, 0.5, 0);
                }
            }
            case SNIPE -> {
                LivingEntity target = getTargetEntity(player, 30);
                if (target != null) {
                    hurt(target, player, damage);
                    sound(player, SoundEvents.ARROW_HIT, 1.0f, 0.5f);
                }
            }
            case CAMOUFLAGE -> {
                // At level 4 both effects last 160 + 40 = 200 ticks, which is 10 seconds.
                int duration = 160 + pa.getLevel() * 10;
                player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, duration, 0));
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration, 0));
                particle(player, ParticleTypes.CLOUD, 0, 0, 0, 10, 0.3, 0.5, 0.3, 0.02);
            }
            case RECON -> {
                // Marks every living entity in a wide box, players included, with glowing for 200
                // ticks.
                for (var e : nearby(player, 15, 10, 15)) {
                    if (e instanceof LivingEntity living) {
                        living.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0));
                    }
                }
                particle(player, ParticleTypes.END_ROD, 0, 1, 0, 15, 3.0, 2.0, 3.0, 0.05);
            }
            case HACK -> {
                LivingEntity target = getTargetEntity(player, 10);
                // Only players can be silenced; if the ray selects a mob, nothing happens to it.
                if (target instanceof ServerPlayer victim) {
                    victim.sendSystemMessage(plugin.getLocaleManager().get("ability.hacked"));
                    // Silences the victim's abilities for five seconds
                    cooldowns.put(victim.getUUID() + ":HACKED", System.currentTimeMillis() + 5000);
                }
            }
            case VIRUS -> {
                for (var e : nearby(player, 5, 3, 5)) {
                    if (e instanceof LivingEntity living) {
                        living.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 1));
                        living.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0));
                    }
                }
                particle(player, ParticleTypes.ITEM_SLIME, 0, 1, 0, 20, 2.0, 1.0, 2.0, 0.05);
            }
            case FIREWALL -> {
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 2));
                particle(player, ParticleTypes.FLAME, 0, 1, 0, 30, 1.5, 1.5, 1.5, 0.05);
            }
            case ADRENALINE -> {
                int duration = 200 + pa.getLevel() * 10;
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration, 1));
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, duration, 0));
                player.setAbsorptionAmount((float)(4.0 + pa.getLevel() * 0.3));
                particle(player, ParticleTypes.HAPPY_VILLAGER, 0, 1, 0, 15, 0.5, 0.5, 0.5, 0);
                // The absorption reset uses the same duration as the buffs, so all three end
                // together.
                plugin.getScheduler().runLater(() -> player.setAbsorptionAmount(0), duration);
            }
            case DEFIBRILLATOR -> {
                ServerPlayer nearest = getNearestAlly(player, 6);
                // Falls back to the caster when no other player is within 6 blocks, so the heal
                // always lands on someone.
                ServerPlayer healTarget = nearest != null ? nearest : player;
                heal(healTarget, 10.0 + pa.getLevel() * 1.0);
                particleAt(player, ParticleTypes.ELECTRIC_SPARK, healTarget.getX(), healTarget.getY()+1, healTarget.getZ(), 20, 0.5, 0.5, 0.5, 0.1);
                sound(healTarget, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.5f, 1.5f);
            }
            case STIM_SHOT -> {
                int duration = 200 + pa.getLevel() * 10;
                player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, duration, 1));
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, duration, 0));
                particle(player, ParticleTypes.CRIT, 0, 1, 0, 15, 0.5, 0.5, 0.5, 0.1);
            }
            case OVERCHARGE -> {
                particle(player, ParticleTypes.ELECTRIC_SPARK, 0, 1, 0, 20, 0.3, 0.5, 0.3, 0.1);
                executeAOE(player, damage, 4.0);
            }
            case C4 -> {
                plugin.getLocaleManager().send(player, "ability.c4-planted");
                // Level and position are captured at cast, so the blast happens where the charge
                // was planted even after the caster moves away.
                final ServerLevel level = player.serverLevel();
                final Vec3 loc = player.position();
                plugin.getScheduler().runLater(() -> {
                    level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, loc.x, loc.y, loc.z, 3, 1, 1, 1, 0);
                    level.playSound(null, loc.x, loc.y, loc.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.0f, 0.5f);
                    // The 6-block box around the planted point includes the caster too. The damage
                    // source is an explosion with no attacker attached.
                    for (var e : level.getEntitiesOfClass(LivingEntity.class, new AABB(loc, loc).inflate(6, 6, 6))) {
                        e.hurt(player.damageSources().explosion(null, null), (float) damage);
                    }
                }, 60);
            }
            case BLAST_SHIELD -> {
                int duration = 100 + pa.getLevel() * 5;
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, duration, 3));
                particle(player, ParticleTypes.CRIT, 0, 1, 0, 15, 0.5, 0.5, 0.5, 0);
            }
            case SOUL_DRAIN -> {
                // Uses the AbilityType base damage plus per-level scaling instead of
                // PlayerAbility's effective damage. For example, base 6 and scaling 1.5 at level 2
                // give 9 damage and heal the caster 4.5.
                double dmg = type.getBaseDamage() + pa.getLevel() * type.getDamageScaling();
                LivingEntity target = getTargetEntity(player, 5);
                if (target != null) {
                    hurt(target, player, dmg);
                    heal(player, dmg * 0.5);
                    particleAt(player, ParticleTypes.SOUL, target.getX(), target.getY(), target.getZ(), 20, 0.5, 0.5, 0.5, 0.05);
                }
            }
            case RAISE_DEAD -> {
                particle(player, ParticleTypes.SOUL_FIRE_FLAME, 0, 0, 0, 30, 1.0, 1.0, 1.0, 0.05);
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200 + pa.getLevel() * 10, 1));
            }
            case DARK_PACT -> {
                // Costs 20% of current health, floored at 1. At 15 health the caster loses 3 and
                // drops to 12; at 1 health nothing is lost.
                double sacrifice = player.getHealth() * 0.2;
                player.setHealth((float) Math.max(1.0, player.getHealth() - sacrifice));
                double dmg = type.getBaseDamage() + pa.getLevel() * type.getDamageScaling();
                executeAOE(player, dmg, 5.0);
                particle(player, ParticleTypes.SMOKE, 0, 0, 0, 30, 1.0, 1.0, 1.0, 0.1);
            }
            case WAR_SONG -> {
                int duration = 200 + pa.getLevel() * 10;
                for (var e : nearby(player, 8, 8, 8)) {
                    if (e instanceof ServerPlayer ally) {
                        ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, duration, 0));
                    }
                }
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, duration, 0));
                particle(player, ParticleTypes.NOTE, 0, 2, 0, 15, 1.0, 0.5, 1.0, 0);
            }
            case LULLABY -> {
                int duration = 100 + pa.getLevel() * 5;
                for (var e : nearby(player, 6, 6, 6)) {
                    if (e instanceof LivingEntity living) {
                        living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, duration, 1));
                        living.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, duration, 0));
                    }
                }
                particle(player, ParticleTypes.NOTE, 0, 2, 0, 10, 1.0, 0.5, 1.0, 0);
            }
            case HEALING_MELODY -> {
                int duration = 100 + pa.getLevel() * 10;
                for (var e : nearby(player, 8, 8, 8)) {
                    if (e instanceof ServerPlayer ally) {
                        ally.addEffect(new MobEffectInstance(MobEffects.REGENERATION, duration, 1));
                    }
                }
                player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, duration, 1));
                particle(player, ParticleTypes.HEART, 0, 2, 0, 10, 1.0, 0.5, 1.0, 0);
            }
            case AIR_STRIKE -> {
                double dmg = type.getBaseDamage() + pa.getLevel() * type.getDamageScaling();
                executeAOE(player, dmg, 6.0);
                particle(player, ParticleTypes.EXPLOSION, 0, 0, 0, 5, 2.0, 0.5, 2.0, 0);
            }
            case EVASIVE_MANEUVER -> {
                // Launches the caster along its look direction at twice unit speed. Setting
                // hurtMarked makes the server send the new velocity to the client, without which
                // the dash would not show client-side.
                player.setDeltaMovement(player.getLookAngle().scale(2.0));
                player.hurtMarked = true;
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 4));
                particle(player, ParticleTypes.CLOUD, 0, 0, 0, 15, 0.3, 0.3, 0.3, 0.05);
            }
            case DRONE_RECON -> {
                int duration = 200 + pa.getLevel() * 10;
                for (var e : nearby(player, 15, 15, 15)) {
                    if (e instanceof LivingEntity living) {
                        living.addEffect(new MobEffectInstance(MobEffects.GLOWING, duration, 0));
                    }
                }
                particle(player, ParticleTypes.END_ROD, 0, 3, 0, 20, 1.0, 0.5, 1.0, 0.05);
            }
            default -> {}
        }
    }

    /**
     * Area damage around the caster: every living entity in the box reaching range blocks beyond
     * the caster's hitbox is hurt, players included.
     */
    private void executeAOE(ServerPlayer player, double damage, double range) {
        for (var e : nearby(player, range, range, range)) {
            if (e instanceof LivingEntity living) hurt(living, player, damage);
        }
    }

    /**
     * Grows the caster's bounding box by the given radius on each axis, so ranges are measured
     * from the hitbox edge and the area is a box, not a sphere. It returns all entity kinds except
     * the caster, and callers filter them with instanceof.
     */
    private List<Entity> nearby(ServerPlayer player, double rx, double ry, double rz) {
        AABB box = player.getBoundingBox().inflate(rx, ry, rz);
        return player.level().getEntities(player, box, e -> e != player);
    }

    /**
     * Casts a segment from the eye along the look direction for range blocks. Among living
     * entities in the surrounding box, it returns the one whose hitbox, grown by 0.3 on each side,
     * the segment enters closest to the eye. Returns null when nothing is hit.
     */
    private LivingEntity getTargetEntity(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(range));
        LivingEntity best = null;
        double closest = Double.MAX_VALUE;
        for (var e : nearby(player, range, range, range)) {
            if (e instanceof LivingEntity living) {
                var hit = living.getBoundingBox().inflate(0.3).clip(eye, end);
                if (hit.isPresent() && eye.distanceToSqr(hit.get()) < closest) {
                    closest = eye.distanceToSqr(hit.get());
                    best = living;
                }
            }
        }
        return best;
    }

    /**
     * Any other ServerPlayer counts as an ally. Squared distances are compared, which gives the
     * same order as real distances without a square root. Returns null when no player is in the
     * box.
     */
    private ServerPlayer getNearestAlly(ServerPlayer player, double range) {
        ServerPlayer nearest = null;
        double closest = Double.MAX_VALUE;
        for (var e : nearby(player, range, range, range)) {
            if (e instanceof ServerPlayer ally) {
                double dist = ally.distanceToSqr(player);
                if (dist < closest) {
                    closest = dist;
                    nearest = ally;
                }
            }
        }
        return nearest;
    }

    private void hurt(LivingEntity target, ServerPlayer source, double amount) {
        target.hurt(source.damageSources().playerAttack(source), (float) amount);
    }

    /**
     * Sets health directly, clamped to max health: 17 of 20 healed by 6 ends at 20.
     */
    private void heal(LivingEntity entity, double amount) {
        entity.setHealth((float) Math.min(entity.getMaxHealth(), entity.getHealth() + amount));
    }

    /**
     * Iterates over a copy because removeEffect changes the active-effect collection being walked,
     * which would otherwise throw a ConcurrentModificationException.
     */
    private void cleanse(LivingEntity entity) {
        for (var effect : List.copyOf(entity.getActiveEffects())) {
            if (isNegativeEffect(effect.getEffect())) entity.removeEffect(effect.getEffect());
        }
    }

    /**
     * Offsets are added to the caster's feet position. dx, dy and dz are the random spread per
     * axis and speed is the particle speed, in the order sendParticles takes them.
     */
    private void particle(ServerPlayer player, ParticleOptions particle, double ox, double oy, double oz,
                          int count, double dx, double dy, double dz, double speed) {
        particleAt(player, particle, player.getX() + ox, player.getY() + oy, player.getZ() + oz, count, dx, dy, dz, speed);
    }

    private void particleAt(ServerPlayer player, ParticleOptions particle, double x, double y, double z,
                            int count, double dx, double dy, double dz, double speed) {
        player.serverLevel().sendParticles(particle, x, y, z, count, dx, dy, dz, speed);
    }

    /**
     * The null player argument makes the server send the sound to everyone nearby, the caster
     * included.
     */
    private void sound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Only these eight effects count as harmful for PURIFY; any other effect survives cleansing.
     */
    private boolean isNegativeEffect(Holder<MobEffect> type) {
        return type.equals(MobEffects.POISON) || type.equals(MobEffects.WITHER) ||
               type.equals(MobEffects.MOVEMENT_SLOWDOWN) || type.equals(MobEffects.WEAKNESS) ||
               type.equals(MobEffects.BLINDNESS) || type.equals(MobEffects.HUNGER) ||
               type.equals(MobEffects.DIG_SLOWDOWN) || type.equals(MobEffects.CONFUSION);
    }

    /**
     * Removes every entry whose key starts with the UUID string, which covers both ability
     * cooldowns and an active HACK silence.
     */
    public void clearCooldown(UUID uuid) {
        cooldowns.entrySet().removeIf(e -> e.getKey().startsWith(uuid.toString()));
    }
}
