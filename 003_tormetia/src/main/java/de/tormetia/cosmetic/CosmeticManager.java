/*
 * Keeps each player's cosmetics, and the one active cosmetic per type, in memory and mirrors them
 * to a cosmetics database table. loadCosmetics fills both maps from the table and must come before
 * the lookups, because hasCosmetic and the getters read only the maps; unloadCosmetics drops both
 * maps. Unlocking and activating write to the table first and then update the maps.
 * applyActiveCosmetics sends the active aura to the particle renderer and the active title to the
 * title manager. When no title is active, it falls back to the title manager's join logic.
 */
package de.tormetia.cosmetic;

import de.tormetia.TormeTia;
import de.tormetia.database.DatabaseManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class CosmeticManager {

    private final TormeTia plugin;
    private final DatabaseManager db;

    /**
     * Every cosmetic known for a player, unlocked or not, as loaded or unlocked during this
     * session.
     */
    private final Map<UUID, List<Cosmetic>> playerCosmetics = new HashMap<>();
    /**
     * At most one active cosmetic per type per player, matching the rows flagged active in the
     * table.
     */
    private final Map<UUID, Map<CosmeticType, Cosmetic>> activeCosmetics = new HashMap<>();

    public CosmeticManager(TormeTia plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    public void loadCosmetics(UUID uuid) {
        List<Cosmetic> cosmetics = new ArrayList<>();
        Map<CosmeticType, Cosmetic> active = new EnumMap<>(CosmeticType.class);

        // try-with-resources closes the connection, the query wrapper and the result set.
        try (var conn = db.getConnection();
             var query = db.executeQuery(conn, "SELECT * FROM cosmetics WHERE uuid = ?", uuid.toString());
             var rs = query.get()) {
            while (rs.next()) {
                // valueOf needs the stored type to be an exact CosmeticType constant name.
                Cosmetic cosmetic = new Cosmetic(
                        CosmeticType.valueOf(rs.getString("cosmetic_type")),
                        rs.getString("cosmetic_id"),
                        rs.getBoolean("unlocked")
                );
                // A row can be both listed and active. If several rows of one type are active, the
                // last row read wins.
                if (rs.getBoolean("active")) {
                    active.put(cosmetic.type(), cosmetic);
                }
                cosmetics.add(cosmetic);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load cosmetics: " + e.getMessage());
        }

        // Runs even after a SQL failure, storing whatever rows were read, possibly none, so this
        // player gets an empty entry rather than no entry.
        playerCosmetics.put(uuid, cosmetics);
        activeCosmetics.put(uuid, active);
    }

    public void unlockCosmetic(UUID uuid, CosmeticType type, String cosmeticId) {
        // Does nothing when the in-memory list already has an unlocked entry with this id.
        if (hasCosmetic(uuid, cosmeticId)) return;

        Cosmetic cosmetic = new Cosmetic(type, cosmeticId, true);
        playerCosmetics.computeIfAbsent(uuid, k -> new ArrayList<>()).add(cosmetic);

        db.executeUpdate("INSERT INTO cosmetics (uuid, cosmetic_type, cosmetic_id, unlocked) VALUES (?, ?, ?, TRUE)",
                uuid.toString(), type.name(), cosmeticId);
    }

    /**
     * First clears the active flag on every row of this type, so at most one row of the type stays
     * active, then flags the rows with this id. The in-memory map is updated whatever the database
     * reports.
     */
    public void activateCosmetic(UUID uuid, CosmeticType type, String cosmeticId) {
        // Deactivate current of same type
        db.executeUpdate("UPDATE cosmetics SET active = FALSE WHERE uuid = ? AND cosmetic_type = ?",
                uuid.toString(), type.name());

        // Activate new
        int updated = db.executeUpdateCount("UPDATE cosmetics SET active = TRUE WHERE uuid = ? AND cosmetic_id = ?",
                uuid.toString(), cosmeticId);

        // A count of zero means the player has no row with this id yet.
        if (updated == 0) {
            // Not unlocked yet — unlock + activate
            unlockCosmetic(uuid, type, cosmeticId);
            db.executeUpdate("UPDATE cosmetics SET active = TRUE WHERE uuid = ? AND cosmetic_id = ?",
                    uuid.toString(), cosmeticId);
        }

        // Replaces any earlier active cosmetic of the same type in the map.
        Cosmetic cosmetic = new Cosmetic(type, cosmeticId, true);
        activeCosmetics.computeIfAbsent(uuid, k -> new EnumMap<>(CosmeticType.class)).put(type, cosmetic);
    }

    public void deactivateCosmetic(UUID uuid, CosmeticType type) {
        db.executeUpdate("UPDATE cosmetics SET active = FALSE WHERE uuid = ? AND cosmetic_type = ?",
                uuid.toString(), type.name());

        Map<CosmeticType, Cosmetic> active = activeCosmetics.get(uuid);
        // A player with no loaded map is skipped, but the database update above has already run.
        if (active != null) active.remove(type);
    }

    public boolean hasCosmetic(UUID uuid, String cosmeticId) {
        List<Cosmetic> cosmetics = playerCosmetics.get(uuid);
        if (cosmetics == null) return false;
        // An entry counts only if its unlocked flag is true as well as its id matching.
        return cosmetics.stream().anyMatch(c -> c.id().equals(cosmeticId) && c.unlocked());
    }

    /**
     * With no aura active, the result is the first active type in CosmeticType declaration order,
     * because an EnumMap iterates in that order.
     */
    public Cosmetic getActiveCosmetic(UUID uuid) {
        Map<CosmeticType, Cosmetic> active = activeCosmetics.get(uuid);
        if (active == null || active.isEmpty()) return null;
        // Prefer the active aura, otherwise any active cosmetic
        Cosmetic a = active.get(CosmeticType.AURA);
        if (a != null) return a;
        return active.values().iterator().next();
    }

    public Cosmetic getActiveCosmetic(UUID uuid, CosmeticType type) {
        Map<CosmeticType, Cosmetic> active = activeCosmetics.get(uuid);
        if (active == null) return null;
        return active.get(type);
    }

    /** Restores the player's active cosmetics. */
    public void applyActiveCosmetics(UUID uuid) {
        // Does nothing for a player whose cosmetics were never loaded.
        Map<CosmeticType, Cosmetic> active = activeCosmetics.get(uuid);
        if (active == null) return;

        // Apply particle effect
        Cosmetic aura = active.get(CosmeticType.AURA);
        if (aura != null) {
            try {
                // The aura id must be a CosmeticParticle constant name such as FLAME_AURA. Any
                // other id is logged and skipped.
                plugin.getParticleEffect().setEffect(uuid, ParticleEffect.CosmeticParticle.valueOf(aura.id()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Unknown particle cosmetic: " + aura.id());
            }
        }

        // Apply title
        Cosmetic title = active.get(CosmeticType.TITLE);
        if (title != null) {
            try {
                // The title id must be a PlayerTitle constant name such as LEGEND.
                plugin.getTitleManager().setTitle(uuid, TitleManager.PlayerTitle.valueOf(title.id()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Unknown title cosmetic: " + title.id());
            }
        } else {
            // Default title based on level
            ServerPlayer player = plugin.getServer().m_6846_().m_11259_(uuid);
            if (player != null) plugin.getTitleManager().onJoin(player);
        }
    }

    public List<Cosmetic> getPlayerCosmetics(UUID uuid) {
        // The empty fallback list is not stored, so adding to it has no effect.
        return playerCosmetics.getOrDefault(uuid, new ArrayList<>());
    }

    public void unloadCosmetics(UUID uuid) {
        playerCosmetics.remove(uuid);
        activeCosmetics.remove(uuid);
    }

    public record Cosmetic(CosmeticType type, String id, boolean unlocked) {}
}
