// Stand-in for Minecraft's Potion (no registry serves Minecraft).
package net.minecraft.world.item.alchemy;

/**
 * This holds no name or effects, unlike Minecraft's Potion.
 */
public class Potion {
}
