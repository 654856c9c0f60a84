/*
 * Keeps named warp points in a case-insensitive sorted map that is loaded once from the warps
 * table, and moves players to them. setWarp and deleteWarp change the map at once and save to the
 * database in the background. warp records the player's back location before teleporting.
 */
package de.tormetia.teleport;

import de.tormetia.TormeTia;
import de.tormetia.database.DatabaseManager;
import de.tormetia.util.InventorySerializer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.server.level.ServerPlayer;

public class WarpManager {

    private final TormeTia plugin;
    private final DatabaseManager db;
    /**
     * Names are compared ignoring case, so "Spawn" and "spawn" are the same warp, and getWarpNames
     * lists names alphabetically regardless of case.
     */
    private final TreeMap<String, String> warps = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public WarpManager(TormeTia plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
        loadAll();
    }

    private void loadAll() {
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                     "SELECT name, location FROM warps");
             ResultSet rs = query.get()) {
            while (rs.next()) {
                warps.put(rs.getString("name"), rs.getString("location"));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load warps: " + e.getMessage());
        }
    }

    public boolean exists(String name) {
        return warps.containsKey(name);
    }

    public Set<String> getWarpNames() {
        // A read-only view of the live key set, so it shows later changes.
        return Collections.unmodifiableSet(warps.keySet());
    }

    public void setWarp(String name, ServerPlayer player) {
        String location = InventorySerializer.serializeLocation(player);
        // Overwriting a warp under a different case keeps the first spelling as the map key,
        // because TreeMap keeps the existing key.
        warps.put(name, location);
        db.executeAsync(() -> {
            if (db.isMySql()) {
                db.executeUpdate("REPLACE INTO warps (name, location) VALUES (?, ?)", name, location);
            } else {
                db.executeUpdate("INSERT OR REPLACE INTO warps (name, location) VALUES (?, ?)", name, location);
            }
        });
    }

    public boolean deleteWarp(String name) {
        if (warps.remove(name) == null) return false;
        // LOWER on both sides matches the map's case-insensitive lookup when deleting the row.
        db.executeAsync(() -> db.executeUpdate("DELETE FROM warps WHERE LOWER(name) = LOWER(?)", name));
        return true;
    }

    public boolean warp(ServerPlayer player, String name) {
        String location = warps.get(name);
        if (location == null) return false;
        plugin.getTeleportManager().recordBack(player);
        InventorySerializer.applyLocation(player, location, plugin.getLogger());
        return true;
    }
}
