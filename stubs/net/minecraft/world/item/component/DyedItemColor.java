// Stand-in for Minecraft's DyedItemColor (no registry serves Minecraft): the dye colour of leather gear.
package net.minecraft.world.item.component;

public record DyedItemColor(int rgb, boolean showInTooltip) {
}
