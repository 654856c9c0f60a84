// Stand-in for Minecraft's ClientboundOpenScreenPacket (no registry serves Minecraft): a menu opens.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundOpenScreenPacket(int containerId, net.minecraft.world.inventory.MenuType<?> type, net.minecraft.network.chat.Component title) implements Packet<Object> {
}
