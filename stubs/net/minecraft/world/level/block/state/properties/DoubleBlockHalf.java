// Stand-in for Minecraft's DoubleBlockHalf (no registry serves Minecraft).
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER
}
