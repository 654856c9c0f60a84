// Stand-in for Minecraft's ClientboundBossEventPacket (no registry serves Minecraft): a boss bar shown to a player
// (name and progress as sent), its name changed, or removed (name null).
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.BossEvent;

public record ClientboundBossEventPacket(UUID id, Component name, float progress) implements Packet<Object> {
    public static ClientboundBossEventPacket createAddPacket(BossEvent event) { return new ClientboundBossEventPacket(event.getId(), event.getName(), event.getProgress()); }
    /**
     * Unlike Minecraft, this gives the same packet as an add.
     */
    public static ClientboundBossEventPacket createUpdateNamePacket(BossEvent event) { return createAddPacket(event); }
    public static ClientboundBossEventPacket createRemovePacket(UUID id) { return new ClientboundBossEventPacket(id, null, 0f); }
}
