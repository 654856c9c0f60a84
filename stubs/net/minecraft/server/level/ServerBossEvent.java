// Stand-in for Minecraft's ServerBossEvent (no registry serves Minecraft): a boss bar and the players who see it.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

/**
 * Progress changes send no packet here; Minecraft's ServerBossEvent sends one to each player.
 */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) { super(name, color, overlay); }

    public void addPlayer(ServerPlayer player) { if (players.add(player) && visible) player.connection.send(ClientboundBossEventPacket.createAddPacket(this)); }
    public void removePlayer(ServerPlayer player) { if (players.remove(player) && visible) player.connection.send(ClientboundBossEventPacket.createRemovePacket(getId())); }
    public void removeAllPlayers() { for (ServerPlayer p : Set.copyOf(players)) removePlayer(p); }

    @Override
    public void setName(Component name) {
        if (name.equals(getName())) return;
        super.setName(name);
        if (visible) for (ServerPlayer p : players) p.connection.send(ClientboundBossEventPacket.createUpdateNamePacket(this));
    }
    public Collection<ServerPlayer> getPlayers() { return Collections.unmodifiableSet(players); }
    public void setVisible(boolean visible) {
        if (visible == this.visible) return;
        this.visible = visible;
        for (ServerPlayer p : players) p.connection.send(visible ? ClientboundBossEventPacket.createAddPacket(this) : ClientboundBossEventPacket.createRemovePacket(getId()));
    }
}
