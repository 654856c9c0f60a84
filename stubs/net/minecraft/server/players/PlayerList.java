// Stand-in for Minecraft's PlayerList (no registry serves Minecraft): who is online, logins refused to banned
// profiles, chat and system broadcasts; login and logout post NeoForge's player events.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundDisconnectPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final UserBanList bans = new UserBanList();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }
    public UserBanList getBans() { return bans; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Logs a player in at the world spawn, unless the profile is banned (then the connection is refused). */
    public boolean placeNewPlayer(ServerPlayer player) {
        // The ban is checked here in this stub, while Minecraft refuses a banned login earlier,
        // before the player is placed.
        UserBanListEntry ban = bans.get(player.getGameProfile());
        if (ban != null) {
            player.connection.send(new ClientboundDisconnectPacket(Component.literal(
                    "You are banned from this server." + (ban.getReason() != null ? "\nReason: " + ban.getReason() : ""))));
            return false;
        }
        server.getProfileCache().add(player.getGameProfile());
        // Always the world spawn here, unlike Minecraft, which puts a returning player where their
        // saved data says.
        var spawn = server.overworld().getSharedSpawnPos();
        player.teleportTo(server.overworld(), spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
        players.add(player);
        broadcastSystemMessage(Component.literal(player.getGameProfile().getName() + " joined the game"), false);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return true;
    }

    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.doCloseContainer();
        players.remove(player);
        broadcastSystemMessage(Component.literal(player.getGameProfile().getName() + " left the game"), false);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : List.copyOf(players)) p.sendSystemMessage(message, overlay);
    }
}
