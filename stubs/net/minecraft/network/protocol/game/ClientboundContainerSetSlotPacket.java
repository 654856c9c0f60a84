// Stand-in for Minecraft's ClientboundContainerSetSlotPacket (no registry serves Minecraft): one slot of a menu (-1: the cursor).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, net.minecraft.world.item.ItemStack item) implements Packet<Object> {
}
