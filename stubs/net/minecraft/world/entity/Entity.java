// Stand-in for Minecraft's Entity (no registry serves Minecraft): something with an id and a place in a level.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final UUID uuid;
    private Level level;
    private double x, y, z;
    private float yRot, xRot;
    private boolean removed;
    private final Set<String> tags = new HashSet<>();
    private final SynchedEntityData entityData = new SynchedEntityData();
    public boolean hurtMarked;

    protected Entity(UUID uuid, Level level) {
        this.uuid = uuid;
        this.level = level;
    }

    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    protected void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level instanceof ServerLevel sl ? sl.getServer() : null; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    /**
     * A fixed 0.6 by 1.8 box for every entity, while Minecraft sizes it from the entity's
     * dimensions.
     */
    public AABB getBoundingBox() { return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }
    public double distanceToSqr(Entity o) { return position().distanceToSqr(o.position()); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** The direction the entity looks in. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /**
     * Ignored here, while Minecraft sets the entity's velocity.
     */
    public void setDeltaMovement(Vec3 v) {}
    public void discard() { removed = true; }
    public boolean isRemoved() { return removed; }
    /**
     * Always false here, while Minecraft reads the sprinting flag.
     */
    public boolean isSprinting() { return false; }
    /**
     * Does nothing, nor does setNoGravity, while Minecraft sets both flags.
     */
    public void setInvisible(boolean invisible) {}
    public void setNoGravity(boolean noGravity) {}
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }
    public SynchedEntityData getEntityData() { return entityData; }
    public DamageSources damageSources() { return new DamageSources(); }
    public String getScoreboardName() { return uuid.toString(); }

    /** Entities that are not players hear nothing. */
    public void sendSystemMessage(Component message) {
    }
}
