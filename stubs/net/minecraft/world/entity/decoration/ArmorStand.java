// Stand-in for Minecraft's ArmorStand (no registry serves Minecraft).
package net.minecraft.world.entity.decoration;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public static final EntityDataAccessor<Byte> DATA_CLIENT_FLAGS = new EntityDataAccessor<>(15);
    public static final byte CLIENT_FLAG_SMALL = 1;
    public static final byte CLIENT_FLAG_NO_BASEPLATE = 8;
    public static final byte CLIENT_FLAG_MARKER = 16;
    private boolean showArms;

    public ArmorStand(Level level, double x, double y, double z) {
        super(UUID.randomUUID(), level);
        setPos(x, y, z);
    }

    public void setShowArms(boolean showArms) { this.showArms = showArms; }
    public boolean isShowArms() { return showArms; }
}
