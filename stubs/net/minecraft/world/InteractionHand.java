// Stand-in for Minecraft's InteractionHand (no registry serves Minecraft).
package net.minecraft.world;

/**
 * Only the main hand exists in this stub; Minecraft also has OFF_HAND.
 */
public enum InteractionHand { MAIN_HAND }
