// Stand-in for Minecraft's DimensionType (no registry serves Minecraft): whether a dimension has a roof, and how far up
// from its bottom the game's logic reaches.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasCeiling, int logicalHeight) {
}
