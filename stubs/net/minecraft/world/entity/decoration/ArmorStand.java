// Stand-in for Minecraft's ArmorStand (no registry serves Minecraft).
package net.minecraft.world.entity.decoration;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public static final EntityDataAccessor<Byte> DATA_CLIENT_FLAGS = new EntityDataAccessor<>(15);

    public ArmorStand(Level level, double x, double y, double z) {
        super(UUID.randomUUID(), level);
        setPos(x, y, z);
    }

    /**
     * Empty here; Minecraft's sets the show-arms bit in DATA_CLIENT_FLAGS.
     */
    public void setShowArms(boolean showArms) {}
}
