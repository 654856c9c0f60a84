// Stand-in for Minecraft's DamageSources (no registry serves Minecraft): the damage sources TormeTia deals.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource starve() { return new DamageSource(new DamageType("starve"), null, Set.of()); }
    public DamageSource onFire() { return new DamageSource(new DamageType("onFire"), null, Set.of(DamageTypeTags.IS_FIRE)); }
    /**
     * The direct source is dropped here, while Minecraft keeps it as the direct entity.
     */
    public DamageSource explosion(net.minecraft.world.entity.Entity source, net.minecraft.world.entity.Entity attacker) {
        return new DamageSource(new DamageType("explosion"), attacker, Set.of());
    }

    public DamageSource playerAttack(Player attacker) { return new DamageSource(new DamageType("player"), attacker, Set.of()); }
}
