// Stand-in for Minecraft's ClientboundSetObjectivePacket (no registry serves Minecraft): an objective added or removed.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.scores.Objective;

public record ClientboundSetObjectivePacket(Objective objective, int method) implements Packet<Object> {
    public static final int METHOD_ADD = 0;
    public static final int METHOD_REMOVE = 1;
}
