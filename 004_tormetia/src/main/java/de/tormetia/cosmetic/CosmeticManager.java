/*
 * Keeps two per-player caches keyed by UUID, the list of owned cosmetics and the active cosmetic
 * per type, filled from the cosmetics table by loadCosmetics and dropped by unloadCosmetics.
 * Unlock, activate and deactivate write to the database and then update the caches. hasCosmetic,
 * both getActiveCosmetic overloads and getPlayerCosmetics read only the caches, so a player who
 * was never loaded appears to own nothing. applyActiveCosmetics hands the active aura and title to
 * the particle effect and title manager by matching each cosmetic id to an enum constant name.
 */
package de.tormetia.cosmetic;

import de.tormetia.TormeTia;
import de.tormetia.database.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Manages cosmetics for all players.
 * Handles loading, saving, activating/deactivating cosmetics.
 */
public class CosmeticManager {
    
    private final TormeTia plugin;
    private final DatabaseManager db;
    
    // Player UUID -> List of the player's cosmetics
    private final Map<UUID, List<Cosmetic>> playerCosmetics = new HashMap<>();
    
    // Player UUID -> Currently active cosmetic per type
    private final Map<UUID, Map<CosmeticType, Cosmetic>> activeCosmetics = new HashMap<>();
    
    public CosmeticManager(TormeTia plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }
    
    /**
     * Load cosmetics for a player.
     */
    public void loadCosmetics(UUID uuid) {
        // Fresh collections are built on each call, so a reload replaces the cached entries
        // instead of merging with them.
        List<Cosmetic> cosmetics = new ArrayList<>();
        Map<CosmeticType, Cosmetic> active = new EnumMap<>(CosmeticType.class);
        
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                "SELECT * FROM cosmetics WHERE uuid = ?",
                uuid.toString());
             ResultSet rs = query.get()) {
            
            while (rs.next()) {
                // The stored cosmetic_type must spell a CosmeticType constant name exactly,
                // because valueOf is used to read it.
                Cosmetic cosmetic = new Cosmetic(
                    CosmeticType.valueOf(rs.getString("cosmetic_type")),
                    rs.getString("cosmetic_id"),
                    rs.getBoolean("unlocked")
                );
                
                // If several rows of one type are marked active, the row read last is the one kept
                // in the map.
                if (rs.getBoolean("active")) {
                    active.put(cosmetic.type(), cosmetic);
                }
                
                cosmetics.add(cosmetic);
            }
        } catch (SQLException e) {
            // Both caches are still stored below, so after a failure the player holds whatever
            // rows were read before the error, possibly none.
            plugin.getLogger().warning("Failed to load cosmetics: " + e.getMessage());
        }
        
        playerCosmetics.put(uuid, cosmetics);
        activeCosmetics.put(uuid, active);
    }
    
    /**
     * Unlock a cosmetic for a player.
     */
    public void unlockCosmetic(UUID uuid, CosmeticType type, String cosmeticId) {
        // The duplicate check looks only at the cache and counts only unlocked entries. For a
        // player who was never loaded it returns false, and the insert runs.
        if (hasCosmetic(uuid, cosmeticId)) {
            return;
        }
        
        Cosmetic cosmetic = new Cosmetic(type, cosmeticId, true);
        playerCosmetics.computeIfAbsent(uuid, k -> new ArrayList<>()).add(cosmetic);
        
        // Only the unlocked column is set here, so the active column takes whatever value the
        // table gives it.
        db.executeUpdate(
            "INSERT INTO cosmetics (uuid, cosmetic_type, cosmetic_id, unlocked) " +
            "VALUES (?, ?, ?, TRUE)",
            uuid.toString(),
            type.name(),
            cosmeticId
        );
    }
    
    /**
     * Activate a cosmetic for a player.
     */
    public void activateCosmetic(UUID uuid, CosmeticType type, String cosmeticId) {
        // Deactivate current cosmetic of this type
        db.executeUpdate(
            "UPDATE cosmetics SET active = FALSE WHERE uuid = ? AND cosmetic_type = ?",
            uuid.toString(),
            type.name()
        );

        // Activate the new cosmetic
        int updated = db.executeUpdateCount(
            "UPDATE cosmetics SET active = TRUE WHERE uuid = ? AND cosmetic_id = ?",
            uuid.toString(),
            cosmeticId
        );

        // No row was updated: unlock the cosmetic first, then activate it again
        if (updated == 0) {
            // When no row has this id, unlockCosmetic inserts one and the update is repeated so
            // the new row becomes active.
            unlockCosmetic(uuid, type, cosmeticId);
            db.executeUpdate(
                "UPDATE cosmetics SET active = TRUE WHERE uuid = ? AND cosmetic_id = ?",
                uuid.toString(),
                cosmeticId
            );
        }

        // Update in-memory
        Cosmetic cosmetic = new Cosmetic(type, cosmeticId, true);
        // The cache entry is rebuilt as unlocked whatever the updates returned, and it replaces
        // any earlier active cosmetic of this type.
        activeCosmetics.computeIfAbsent(uuid, k -> new EnumMap<>(CosmeticType.class))
            .put(type, cosmetic);
    }
    
    /**
     * Deactivate a cosmetic type.
     */
    public void deactivateCosmetic(UUID uuid, CosmeticType type) {
        // Every row of this type is cleared in the database first, then the type is removed from
        // the cache if the player is loaded.
        db.executeUpdate(
            "UPDATE cosmetics SET active = FALSE WHERE uuid = ? AND cosmetic_type = ?",
            uuid.toString(),
            type.name()
        );
        
        Map<CosmeticType, Cosmetic> active = activeCosmetics.get(uuid);
        if (active != null) {
            active.remove(type);
        }
    }
    
    /**
     * Check if a player has a specific cosmetic unlocked.
     */
    public boolean hasCosmetic(UUID uuid, String cosmeticId) {
        List<Cosmetic> cosmetics = playerCosmetics.get(uuid);
        if (cosmetics == null) {
            return false;
        }
        
        // Matches by id across all types. An entry with the same id that is still locked does not
        // count.
        return cosmetics.stream()
            .anyMatch(c -> c.id().equals(cosmeticId) && c.unlocked());
    }
    
    /**
     * Get the active cosmetic for a player.
     */
    public Cosmetic getActiveCosmetic(UUID uuid) {
        Map<CosmeticType, Cosmetic> active = activeCosmetics.get(uuid);
        if (active == null || active.isEmpty()) {
            return null;
        }
        
        // Return the aura if present, otherwise the first active cosmetic
        Cosmetic aura = active.get(CosmeticType.AURA);
        if (aura != null) {
            return aura;
        }
        
        // EnumMap iterates in CosmeticType declaration order, so without an aura this returns the
        // active cosmetic of the earliest declared type.
        return active.values().iterator().next();
    }
    
    /**
     * Get the active cosmetic for a specific type.
     */
    public Cosmetic getActiveCosmetic(UUID uuid, CosmeticType type) {
        Map<CosmeticType, Cosmetic> active = activeCosmetics.get(uuid);
        if (active == null) {
            return null;
        }
        
        // Null both for a player who is not loaded and for a type with nothing active.
        return active.get(type);
    }
    
    /**
     * Apply all active cosmetics (particles, title) for a player.
     */
    public void applyActiveCosmetics(UUID uuid) {
        Map<CosmeticType, Cosmetic> active = activeCosmetics.get(uuid);
        if (active == null) {
            return;
        }

        Cosmetic aura = active.get(CosmeticType.AURA);
        if (aura != null) {
            try {
                // The aura id must equal a CosmeticParticle constant name. A mismatch is only
                // logged, and the title step below still runs.
                plugin.getParticleEffect().setEffect(uuid,
                    de.tormetia.cosmetic.ParticleEffect.CosmeticParticle.valueOf(aura.id()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Unknown particle cosmetic: " + aura.id());
            }
        }

        Cosmetic title = active.get(CosmeticType.TITLE);
        if (title != null) {
            try {
                plugin.getTitleManager().setTitle(uuid,
                    de.tormetia.cosmetic.TitleManager.PlayerTitle.valueOf(title.id()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Unknown title cosmetic: " + title.id());
            }
        } else {
            // No cosmetic title — let the title manager's join handling set the title
            ServerPlayer player = plugin.getServer().getPlayerList().getPlayer(uuid);
            // getPlayer returns null for a player who is not online, so the fallback title is only
            // set for connected players.
            if (player != null) {
                plugin.getTitleManager().onJoin(player);
            }
        }
    }

    /**
     * Get all cosmetics for a player.
     */
    public List<Cosmetic> getPlayerCosmetics(UUID uuid) {
        // A loaded player gets the cached list itself, so changes to it alter the cache. Others
        // get a new list that is not stored.
        return playerCosmetics.getOrDefault(uuid, new ArrayList<>());
    }
    
    /**
     * Unload cosmetics when player leaves.
     */
    public void unloadCosmetics(UUID uuid) {
        // After this call, queries for the UUID behave as for a player who was never loaded.
        playerCosmetics.remove(uuid);
        activeCosmetics.remove(uuid);
    }
    
    // Data class
    public record Cosmetic(CosmeticType type, String id, boolean unlocked) {}
}
