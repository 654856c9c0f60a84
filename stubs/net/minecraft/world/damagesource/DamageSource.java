// Stand-in for Minecraft's DamageSource (no registry serves Minecraft): what caused damage, and who.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final DamageType type;
    private final Entity entity;
    private final Set<TagKey<DamageType>> tags;

    public DamageSource(DamageType type, Entity entity, Set<TagKey<DamageType>> tags) {
        this.type = type;
        this.entity = entity;
        this.tags = tags;
    }

    public DamageType type() { return type; }
    public String getMsgId() { return type.msgId(); }
    public Entity getEntity() { return entity; }
    public Entity getDirectEntity() { return entity; }
    public boolean is(TagKey<DamageType> tag) { return tags.contains(tag); }
}
