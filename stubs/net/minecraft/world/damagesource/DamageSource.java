// Stand-in for Minecraft's DamageSource (no registry serves Minecraft): what caused damage, and who.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity entity;
    private final Set<TagKey<DamageType>> tags;

    public DamageSource(DamageType type, Entity entity, Set<TagKey<DamageType>> tags) {
        this.entity = entity;
        this.tags = tags;
    }

    public Entity getEntity() { return entity; }
    /**
     * Tags come from the constructor in this stub; Minecraft reads them from the damage type.
     */
    public boolean is(TagKey<DamageType> tag) { return tags.contains(tag); }
}
