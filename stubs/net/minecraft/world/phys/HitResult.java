// Stand-in for Minecraft's HitResult (no registry serves Minecraft): what a player's look ray hits.
package net.minecraft.world.phys;

public class HitResult {
    private final Type type;

    /**
     * The location is dropped here and there is no entity type, unlike Minecraft's HitResult.
     */
    public HitResult(Type type, Vec3 location) {
        this.type = type;
    }

    public Type getType() { return type; }

    public enum Type { MISS, BLOCK }
}
