// Stand-in for Minecraft's ClientboundSetDisplayObjectivePacket (no registry serves Minecraft): where an objective shows.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetDisplayObjectivePacket(net.minecraft.world.scores.DisplaySlot slot, net.minecraft.world.scores.Objective objective) implements Packet<Object> {
}
