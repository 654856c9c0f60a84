// Stand-in for Minecraft's FluidState (no registry serves Minecraft): water in a block, or none.
package net.minecraft.world.level.material;

public record FluidState(boolean isEmpty) {
    public static final FluidState EMPTY = new FluidState(true);
    public static final FluidState WATER = new FluidState(false);
}
