/*
 * Tracks muted players in an in-memory set, filled once from the player_mutes table at
 * construction and kept in step with that table by mute and unmute. Each change also adds or
 * removes an entity tag on the player if they are online. applyMuteState restores the tag for a
 * player who was offline when muted.
 */
package de.tormetia.moderation;

import de.tormetia.TormeTia;
import de.tormetia.database.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class MuteManager {

    /** Entity tag applied to a player while muted. */
    private static final String MUTE_TAG = "tormetia_muted";

    private final TormeTia plugin;
    private final DatabaseManager db;
    private final Set<UUID> mutedPlayers = new HashSet<>();

    public MuteManager(TormeTia plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
        loadAll();
    }

    /**
     * Any failure stops the reading, including a stored value that is not a UUID; rows already
     * read stay in the set.
     */
    private void loadAll() {
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult q = db.executeQuery(conn,
                 "SELECT uuid FROM player_mutes");
             ResultSet rs = q.get()) {
            while (rs.next()) {
                mutedPlayers.add(UUID.fromString(rs.getString("uuid")));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load mutes: " + e.getMessage());
        }
    }

    /**
     * Re-applies the mute entity tag to a player if they are muted.
     */
    public void applyMuteState(ServerPlayer player) {
        // Only adds the tag, so a player who is not muted keeps any tag they already carry.
        if (isMuted(player.getUUID())) player.addTag(MUTE_TAG);
    }

    public boolean isMuted(UUID uuid) {
        return mutedPlayers.contains(uuid);
    }

    public void mute(UUID uuid) {
        mutedPlayers.add(uuid);
        // The two dialects spell insert-ignore differently; either way a repeated mute leaves a
        // single row.
        if (db.isMySql()) {
            db.executeUpdate("INSERT IGNORE INTO player_mutes (uuid) VALUES (?)", uuid.toString());
        } else {
            db.executeUpdate("INSERT OR IGNORE INTO player_mutes (uuid) VALUES (?)", uuid.toString());
        }
        // Apply the tag immediately if the player is currently online.
        ServerPlayer player = plugin.getServer()
            .getPlayerList().getPlayer(uuid);
        if (player != null) player.addTag(MUTE_TAG);
    }

    public void unmute(UUID uuid) {
        mutedPlayers.remove(uuid);
        db.executeUpdate("DELETE FROM player_mutes WHERE uuid = ?", uuid.toString());
        ServerPlayer player = plugin.getServer()
            .getPlayerList().getPlayer(uuid);
        if (player != null) player.removeTag(MUTE_TAG);
    }
}
