// Stand-in for Minecraft's SynchedEntityData (no registry serves Minecraft): an entity's synced values.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    /**
     * Ignores the value, unlike Minecraft.
     */
    public <T> void set(EntityDataAccessor<T> key, T value) {}
}
