// Stand-in for Minecraft's ClientboundSystemChatPacket (no registry serves Minecraft): a chat or action-bar message.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(net.minecraft.network.chat.Component content, boolean overlay) implements Packet<Object> {
}
