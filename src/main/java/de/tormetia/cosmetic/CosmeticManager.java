/*
 * Caches, per player UUID, every owned cosmetic and at most one active cosmetic per type, loading
 * them from the cosmetics table and writing each unlock and activation change through to it.
 * loadCosmetics fills both caches and unloadCosmetics drops them; hasCosmetic, and so the
 * duplicate check in unlockCosmetic, only sees what was loaded. Applying a look hands each active
 * cosmetic id to the particle, title or hat manager by matching it to a constant name of their
 * enums.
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
 * Manages player cosmetics: particle effects, trails, titles, hats.
 */
public class CosmeticManager {

    private final TormeTia plugin;
    private final DatabaseManager db;
    private final Map<UUID, List<Cosmetic>> playerCosmetics = new HashMap<>();
    /**
     * Each player's EnumMap keeps one slot per type, so activating a second cosmetic of a type
     * replaces the first in memory.
     */
    private final Map<UUID, Map<CosmeticType, Cosmetic>> activeCosmetics = new HashMap<>();

    public CosmeticManager(TormeTia plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    public void loadCosmetics(UUID uuid) {
        List<Cosmetic> cosmetics = new ArrayList<>();
        Map<CosmeticType, Cosmetic> active = new EnumMap<>(CosmeticType.class);

        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                            "SELECT * FROM cosmetics WHERE uuid = ?", uuid.toString());
             ResultSet rs = query.get()) {
            while (rs.next()) {
                // The stored type string must equal a CosmeticType constant name exactly.
                CosmeticType type = CosmeticType.valueOf(rs.getString("cosmetic_type"));
                Cosmetic cosmetic = new Cosmetic(
                        type,
                        rs.getString("cosmetic_id"),
                        rs.getBoolean("unlocked")
                );
                if (rs.getBoolean("active")) {
                    active.put(type, cosmetic);
                }
                cosmetics.add(cosmetic);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load cosmetics: " + e.getMessage());
        }

        // The list is stored even after a failed query, so the player gets an empty or partial
        // list instead of no entry.
        playerCosmetics.put(uuid, cosmetics);
        // No entry is kept for a player with nothing active; readers treat a missing map as no
        // active cosmetics.
        if (!active.isEmpty()) activeCosmetics.put(uuid, active);
    }

    /** Restores all active cosmetics of an online player. */
    public void applyActiveCosmetics(UUID uuid) {
        ServerPlayer player = plugin.getServer().getPlayerList().getPlayer(uuid);
        if (player != null) applyCosmeticsToPlayer(player);
    }

    public void applyCosmeticsToPlayer(ServerPlayer player) {
        UUID uuid = player.getUUID();
        Map<CosmeticType, Cosmetic> active = activeCosmetics.get(uuid);
        if (active == null) return;

        // Apply aura/trail
        Cosmetic aura = active.get(CosmeticType.AURA);
        if (aura != null) applyParticleCosmetic(uuid, aura.id());

        Cosmetic trail = active.get(CosmeticType.TRAIL);
        // Both slots route through applyParticleCosmetic, which picks aura or trail from the
        // particle itself, not from the slot type.
        if (trail != null) applyParticleCosmetic(uuid, trail.id());

        // Apply title
        Cosmetic title = active.get(CosmeticType.TITLE);
        if (title != null) {
            try {
                // The title id must be a PlayerTitle constant name; an unknown id is ignored and
                // the remaining cosmetics still apply.
                plugin.getTitleManager().setTitle(uuid, de.tormetia.cosmetic.TitleManager.PlayerTitle.valueOf(title.id()));
            } catch (IllegalArgumentException ignored) {}
        }

        // Apply hat
        Cosmetic hat = active.get(CosmeticType.HAT);
        if (hat != null) {
            try {
                plugin.getHatManager().setHat(player, de.tormetia.cosmetic.HatManager.PlayerHat.valueOf(hat.id()));
            } catch (IllegalArgumentException ignored) {}
        }
    }

    private void applyParticleCosmetic(UUID uuid, String cosmeticId) {
        try {
            de.tormetia.cosmetic.ParticleEffect.CosmeticParticle particle =
                    de.tormetia.cosmetic.ParticleEffect.CosmeticParticle.valueOf(cosmeticId);
            if (particle.isAura()) {
                plugin.getParticleEffect().setAura(uuid, particle);
            } else {
                plugin.getParticleEffect().setTrail(uuid, particle);
            }
        } catch (IllegalArgumentException ignored) {}
    }

    public void unlockCosmetic(UUID uuid, CosmeticType type, String cosmeticId) {
        // The duplicate check uses only the in-memory list and matches by id regardless of type.
        if (hasCosmetic(uuid, cosmeticId)) return;

        Cosmetic cosmetic = new Cosmetic(type, cosmeticId, true);
        playerCosmetics.computeIfAbsent(uuid, k -> new ArrayList<>()).add(cosmetic);

        // The active column is not set here, so a new row keeps whatever default the table gives
        // it.
        db.executeUpdate(
                        "INSERT INTO cosmetics (uuid, cosmetic_type, cosmetic_id, unlocked) VALUES (?, ?, ?, TRUE)",
                uuid.toString(), type.name(), cosmeticId
        );
    }

    public void activateCosmetic(UUID uuid, CosmeticType type, String cosmeticId) {
        // Clearing every row of this type first leaves at most one active row per type once the
        // next update runs.
        db.executeUpdate(
                        "UPDATE cosmetics SET active = FALSE WHERE uuid = ? AND cosmetic_type = ?",
                uuid.toString(), type.name()
        );
        // This update matches by id only; a count of zero means the player has no row for that id.
        int updated = db.executeUpdateCount(
                        "UPDATE cosmetics SET active = TRUE WHERE uuid = ? AND cosmetic_id = ?",
                uuid.toString(), cosmeticId
        );
        if (updated == 0) {
            // Cosmetic row doesn't exist yet — create it and activate.
            unlockCosmetic(uuid, type, cosmeticId);
            // Needed because the row that unlockCosmetic inserts does not set active.
            db.executeUpdate(
                            "UPDATE cosmetics SET active = TRUE WHERE uuid = ? AND cosmetic_id = ?",
                    uuid.toString(), cosmeticId
            );
        }

        activeCosmetics.computeIfAbsent(uuid, k -> new EnumMap<>(CosmeticType.class))
                .put(type, new Cosmetic(type, cosmeticId, true));
    }

    public void deactivateCosmetic(UUID uuid, CosmeticType type) {
        db.executeUpdate(
                        "UPDATE cosmetics SET active = FALSE WHERE uuid = ? AND cosmetic_type = ?",
                uuid.toString(), type.name()
        );
        Map<CosmeticType, Cosmetic> active = activeCosmetics.get(uuid);
        if (active != null) {
            active.remove(type);
            // Dropping the emptied map keeps the rule that a player with nothing active has no
            // entry.
            if (active.isEmpty()) activeCosmetics.remove(uuid);
        }
    }

    public boolean hasCosmetic(UUID uuid, String cosmeticId) {
        List<Cosmetic> cosmetics = playerCosmetics.get(uuid);
        if (cosmetics == null) return false;
        // A cached entry counts only when its unlocked flag is true.
        return cosmetics.stream().anyMatch(c -> c.id().equals(cosmeticId) && c.unlocked());
    }

    public Cosmetic getActiveCosmetic(UUID uuid, CosmeticType type) {
        Map<CosmeticType, Cosmetic> active = activeCosmetics.get(uuid);
        return active != null ? active.get(type) : null;
    }

    public List<Cosmetic> getPlayerCosmetics(UUID uuid) {
        // The fallback list is fresh and not stored, so items added to it are lost.
        return playerCosmetics.getOrDefault(uuid, new ArrayList<>());
    }

    public void unloadCosmetics(UUID uuid) {
        playerCosmetics.remove(uuid);
        activeCosmetics.remove(uuid);
    }

    public record Cosmetic(CosmeticType type, String id, boolean unlocked) {}
}
