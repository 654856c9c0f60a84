// Stand-in for Minecraft's ServerGamePacketListenerImpl (no registry serves Minecraft): a player's connection.
// It keeps what was sent until the console host (or a test) takes it; a disconnected player is removed from the
// player list on the next server tick.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundDisconnectPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final List<Packet<?>> sent = new ArrayList<>();
    private boolean closed;

    public ServerGamePacketListenerImpl(ServerPlayer player) {}

    public synchronized void send(Packet<?> packet) { if (!closed) sent.add(packet); }

    public void disconnect(Component reason) {
        if (closed) return;
        send(new ClientboundDisconnectPacket(reason));
        closed = true;
    }

    public boolean isClosed() { return closed; }
    public boolean isAcceptingMessages() { return !closed; }

    /** Everything sent since the last call. */
    public synchronized List<Packet<?>> takeSent() {
        List<Packet<?>> out = new ArrayList<>(sent);
        sent.clear();
        return out;
    }
}
