// Stand-in for Minecraft's ClientboundContainerClosePacket (no registry serves Minecraft): the open menu closes.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundContainerClosePacket(int containerId) implements Packet<Object> {
}
