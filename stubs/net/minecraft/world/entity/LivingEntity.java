// Stand-in for Minecraft's LivingEntity (no registry serves Minecraft): health, effects, attributes, equipment;
// damage goes through NeoForge's LivingIncomingDamageEvent and death posts LivingDeathEvent.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private float health = 20f;
    private float absorption;
    private LivingEntity lastAttacker;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    protected LivingEntity(UUID uuid, Level level) { super(uuid, level); }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0f, Math.min(getMaxHealth(), health)); }
    public float getMaxHealth() { return (float) getAttribute(Attributes.MAX_HEALTH).getValue(); }
    /**
     * Posts no heal event here, unlike NeoForge, which lets listeners change or cancel healing.
     */
    public void heal(float amount) { if (health > 0) setHealth(health + amount); }
    public boolean isDeadOrDying() { return health <= 0; }
    public void setAbsorptionAmount(float amount) { absorption = Math.max(0f, amount); }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public boolean addEffect(MobEffectInstance effect) {
        // Replaces any instance of the same effect outright, while Minecraft merges into the
        // existing one and only takes a stronger or longer effect.
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect) != null; }
    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }

    /** One tick of effect time. */
    public void tickEffects() {
        for (Iterator<MobEffectInstance> it = effects.values().iterator(); it.hasNext();) {
            if (!it.next().tick()) it.remove();
        }
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    /** Takes damage after listeners had their say; absorption first, then health; dies at zero. */
    public boolean hurt(DamageSource source, float amount) {
        if (isDeadOrDying() || isRemoved()) return false;
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled() || event.getAmount() <= 0) return false;
        if (source.getEntity() instanceof LivingEntity attacker) lastAttacker = attacker;
        float left = event.getAmount();
        float absorbed = Math.min(absorption, left);
        absorption -= absorbed;
        left -= absorbed;
        // No armour, resistance or hurt cooldown lowers the amount here, unlike Minecraft.
        setHealth(health - left);
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Who gets the kill: the last living attacker. */
    public LivingEntity getKillCredit() { return lastAttacker; }

    protected void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            if (health <= 0) health = 1f;
            return;
        }
        onDeath();
    }

    /** What happens after death: the body goes away (players respawn instead). */
    protected void onDeath() {
        // Only discards here, while Minecraft also drops loot and plays a death animation before
        // removing the body.
        discard();
    }
}
