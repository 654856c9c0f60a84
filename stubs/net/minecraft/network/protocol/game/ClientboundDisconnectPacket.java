// Stand-in for Minecraft's ClientboundDisconnectPacket (no registry serves Minecraft): the connection is closed.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundDisconnectPacket(net.minecraft.network.chat.Component reason) implements Packet<Object> {
}
