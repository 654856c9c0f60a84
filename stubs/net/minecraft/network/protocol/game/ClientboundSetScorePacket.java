// Stand-in for Minecraft's ClientboundSetScorePacket (no registry serves Minecraft): one score line of an objective.
package net.minecraft.network.protocol.game;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.BlankFormat;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetScorePacket(String owner, String objectiveName, int score, Optional<Component> display,
                                        Optional<BlankFormat> numberFormat) implements Packet<Object> {
}
