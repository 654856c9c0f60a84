// Stand-in for Minecraft's Biome (no registry serves Minecraft).
package net.minecraft.world.level.biome;

public class Biome {
}
