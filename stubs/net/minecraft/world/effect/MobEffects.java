// Stand-in for Minecraft's MobEffects (no registry serves Minecraft): the effects TormeTia gives.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> BLINDNESS = of("blindness", false);
    public static final Holder<MobEffect> CONFUSION = of("nausea", false);
    public static final Holder<MobEffect> DAMAGE_BOOST = of("strength", true);
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = of("resistance", true);
    public static final Holder<MobEffect> DIG_SLOWDOWN = of("mining_fatigue", false);
    public static final Holder<MobEffect> DIG_SPEED = of("haste", true);
    public static final Holder<MobEffect> GLOWING = of("glowing", false);
    public static final Holder<MobEffect> HUNGER = of("hunger", false);
    public static final Holder<MobEffect> INVISIBILITY = of("invisibility", true);
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = of("slowness", false);
    public static final Holder<MobEffect> MOVEMENT_SPEED = of("speed", true);
    public static final Holder<MobEffect> NIGHT_VISION = of("night_vision", true);
    public static final Holder<MobEffect> POISON = of("poison", false);
    public static final Holder<MobEffect> REGENERATION = of("regeneration", true);
    public static final Holder<MobEffect> WEAKNESS = of("weakness", false);
    public static final Holder<MobEffect> WITHER = of("wither", false);

    private MobEffects() {}

    /**
     * Each effect is a direct holder outside any registry, unlike Minecraft, whose effects are
     * registered references.
     */
    private static Holder<MobEffect> of(String name, boolean beneficial) { return Holder.direct(new MobEffect(name, beneficial)); }
}
