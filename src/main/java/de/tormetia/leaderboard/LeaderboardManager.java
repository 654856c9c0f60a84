/*
 * Builds ranked top lists for character level, character wallet balance and kill count, each as a
 * list of name and numeric value. top dispatches to one query per category. The kills query yields
 * player UUIDs, which resolveName turns into names through the online player list and the server's
 * profile cache. Each query binds the limit as a parameter. On failure it logs the error and
 * returns whatever rows it read before.
 */
package de.tormetia.leaderboard;

import com.mojang.authlib.GameProfile;

import de.tormetia.TormeTia;
import de.tormetia.database.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class LeaderboardManager {

    public enum Category { LEVEL, MONEY, KILLS }

    /**
     * value is a double for every category, so integer levels and long kill counts are widened
     * into one type.
     */
    public record Entry(String name, double value) {}

    private final TormeTia plugin;
    private final DatabaseManager db;

    public LeaderboardManager(TormeTia plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    public List<Entry> top(Category category, int limit) {
        return switch (category) {
            case LEVEL -> topLevel(limit);
            case MONEY -> topMoney(limit);
            case KILLS -> topKills(limit);
        };
    }

    private List<Entry> topLevel(int limit) {
        List<Entry> result = new ArrayList<>();
        // Characters with equal levels are ordered by experience, highest first.
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                     "SELECT name, level FROM characters ORDER BY level DESC, experience DESC LIMIT ?",
                     limit);
             ResultSet rs = query.get()) {
            while (rs.next()) {
                result.add(new Entry(rs.getString("name"), rs.getInt("level")));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load level leaderboard: " + e.getMessage());
        }
        return result;
    }

    private List<Entry> topMoney(int limit) {
        List<Entry> result = new ArrayList<>();
        // Only rows with wallet_type 'character' count, and the join supplies the character name
        // for each balance. Wallets without a matching character row are left out.
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                     "SELECT c.name AS name, e.balance AS balance FROM economy e " +
                     "JOIN characters c ON e.character_id = c.id " +
                     "WHERE e.wallet_type = 'character' " +
                     "ORDER BY e.balance DESC LIMIT ?",
                     limit);
             ResultSet rs = query.get()) {
            while (rs.next()) {
                result.add(new Entry(rs.getString("name"), rs.getDouble("balance")));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load money leaderboard: " + e.getMessage());
        }
        return result;
    }

    private List<Entry> topKills(int limit) {
        List<Entry> result = new ArrayList<>();
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                     "SELECT uuid, value FROM player_stats WHERE stat_key = 'KILLS' " +
                     "ORDER BY value DESC LIMIT ?",
                     limit);
             ResultSet rs = query.get()) {
            while (rs.next()) {
                // Names are resolved one row at a time, in ranking order.
                result.add(new Entry(resolveName(rs.getString("uuid")), rs.getLong("value")));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load kills leaderboard: " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns "?" for a malformed UUID string, a missing profile cache, or a player who is neither
     * online nor cached with a name.
     */
    private String resolveName(String uuidString) {
        try {
            UUID uuid = UUID.fromString(uuidString);
            // An online player's name is taken first, so the cache is consulted only for players
            // not currently online.
            ServerPlayer online = plugin.getServer().getPlayerList().getPlayer(uuid);
            if (online != null) return online.getGameProfile().getName();
            if (plugin.getServer().getProfileCache() == null) return "?";
            Optional<GameProfile> cached = plugin.getServer().getProfileCache().get(uuid);
            return cached.isPresent() && cached.get().getName() != null ? cached.get().getName() : "?";
        } catch (IllegalArgumentException e) {
            return "?";
        }
    }
}
