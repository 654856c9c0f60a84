// Stand-in for Minecraft's DisplaySlot (no registry serves Minecraft).
package net.minecraft.world.scores;

/**
 * Only the sidebar exists here, while Minecraft also has list, below-name and team slots.
 */
public enum DisplaySlot { SIDEBAR }
