// Stand-in for Minecraft's ClickType (no registry serves Minecraft).
package net.minecraft.world.inventory;

/**
 * Minecraft also has CLONE, THROW, QUICK_CRAFT and PICKUP_ALL.
 */
public enum ClickType { PICKUP, QUICK_MOVE, SWAP }
