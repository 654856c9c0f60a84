// Stand-in for Minecraft's ClientboundResetScorePacket (no registry serves Minecraft): a score line is removed.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundResetScorePacket(String owner, String objectiveName) implements Packet<Object> {
}
