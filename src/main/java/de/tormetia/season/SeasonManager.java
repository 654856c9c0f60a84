/*
 * Keeps the one active season and its per-player point totals in memory, loaded from the seasons
 * and season_points tables at construction and again on reload. addPoints changes the map and
 * writes to the database at once, while saveAll writes every held total. startSeason and endSeason
 * switch the active row and clear the map. endSeason pays fixed rewards to the top three before
 * closing the season.
 */
package de.tormetia.season;

import de.tormetia.TormeTia;
import de.tormetia.config.ConfigManager;
import de.tormetia.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class SeasonManager {

    private final TormeTia plugin;
    private final ConfigManager configManager;
    private final DatabaseManager db;

    /**
     * Null whenever no season is active; addPoints, endSeason and saveAll all return early on
     * null.
     */
    private Season activeSeason;
    /**
     * Totals for the active season only, cleared whenever the season changes or is reloaded.
     */
    private final Map<UUID, Integer> seasonPoints = new HashMap<>();

    public SeasonManager(TormeTia plugin, ConfigManager configManager, DatabaseManager db) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.db = db;
        loadActiveSeason();
    }

    /**
     * Without an active row, activeSeason stays null and no points load. An SQLException is
     * logged, not thrown.
     */
    private void loadActiveSeason() {
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn, "SELECT * FROM seasons WHERE active = TRUE LIMIT 1");
             ResultSet rs = query.get()) {
            if (rs.next()) {
                activeSeason = new Season(
                    rs.getInt("id"),
                    rs.getString("season_name"),
                    rs.getBoolean("active")
                );
                // Reuses the open connection, so points load before the try block closes it.
                loadSeasonPoints(conn, activeSeason.getId());
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load active season: " + e.getMessage());
        }
    }

    private void loadSeasonPoints(Connection conn, int seasonId) throws SQLException {
        try (DatabaseManager.QueryResult query = db.executeQuery(conn, "SELECT * FROM season_points WHERE season_id = ?", seasonId);
             ResultSet rs = query.get()) {
            while (rs.next()) {
                seasonPoints.put(UUID.fromString(rs.getString("uuid")), rs.getInt("points"));
            }
        }
    }

    public void addPoints(UUID uuid, int points) {
        if (activeSeason == null) return;
        // merge adds to an existing total or starts a new one at points.
        seasonPoints.merge(uuid, points, Integer::sum);
        db.executeUpdate(db.getDatabaseType().upsertSeasonPointsSql(), activeSeason.getId(), uuid.toString(), points, points);
    }

    public int getPoints(UUID uuid) {
        return seasonPoints.getOrDefault(uuid, 0);
    }

    /**
     * Sorts a copy of the entries by points, highest first; ties keep the HashMap's iteration
     * order, which is unspecified. A limit larger than the list returns all entries, e.g. limit 3
     * with two players returns both.
     */
    public List<Map.Entry<UUID, Integer>> getLeaderboard(int limit) {
        List<Map.Entry<UUID, Integer>> entries = new ArrayList<>(seasonPoints.entrySet());
        entries.sort(Map.Entry.comparingByValue(Comparator.reverseOrder()));
        if (entries.isEmpty()) return entries;
        return entries.subList(0, Math.min(limit, entries.size()));
    }

    public boolean startSeason(String name) {
        // Refuses while a season is held in memory or for a null or blank name. The name is
        // trimmed before it is stored.
        if (activeSeason != null || name == null || name.isBlank()) return false;

        // Clears any row still marked active, so the insert below leaves a single active row.
        db.executeUpdate("UPDATE seasons SET active = FALSE WHERE active = TRUE");

        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement("INSERT INTO seasons (season_name, active, start_date) VALUES (?, TRUE, CURRENT_TIMESTAMP)", Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, name.trim());
            stmt.executeUpdate();

            try (ResultSet rs = stmt.getGeneratedKeys()) {
                if (rs.next()) {
                    // The generated key becomes the new season's id, and the season starts with an
                    // empty points map.
                    activeSeason = new Season(rs.getInt(1), name.trim(), true);
                    seasonPoints.clear();
                    return true;
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to start season: " + e.getMessage());
        }
        return false;
    }

    public boolean endSeason() {
        if (activeSeason == null) return false;

        List<Map.Entry<UUID, Integer>> top = getLeaderboard(3);

        // First place gets 5000, second 2500, third 1000; with fewer than three players only those
        // present are paid.
        double[] rewards = {5000.0, 2500.0, 1000.0};

        for (int i = 0; i < top.size() && i < rewards.length; i++) {
            UUID uuid = top.get(i).getKey();
            // The deposit goes to the account whether or not the player is online; only the chat
            // message needs them online.
            plugin.getEconomyManager().depositAccount(uuid, rewards[i]);

            ServerPlayer player = plugin.getServer().getPlayerList().getPlayer(uuid);
            if (player != null) {
                plugin.getLocaleManager().send(player, "season.reward",
                        "place", String.valueOf(i + 1),
                        "amount", plugin.getEconomyManager().formatBalance(rewards[i]));
            }
        }

        // Rewards are paid before the row is closed and the in-memory state dropped.
        db.executeUpdate("UPDATE seasons SET active = FALSE, end_date = CURRENT_TIMESTAMP WHERE id = ?", activeSeason.getId());

        activeSeason = null;
        seasonPoints.clear();
        return true;
    }

    public Season getActiveSeason() {
        return activeSeason;
    }

    /** Drops the season held and reads it again from the tables (after a database migration). */
    public void reload() {
        // If loading fails, the manager is left with no active season.
        activeSeason = null;
        seasonPoints.clear();
        loadActiveSeason();
    }

    public void saveAll() {
        if (activeSeason == null) return;
        // Writes each held total as it stands, one update per player, using the statement for the
        // configured database type.
        String sql = db.getDatabaseType().saveSeasonPointsSql();
        for (Map.Entry<UUID, Integer> entry : seasonPoints.entrySet()) {
            db.executeUpdate(sql, activeSeason.getId(), entry.getKey().toString(), entry.getValue());
        }
    }

    /**
     * Immutable copy of one seasons row.
     */
    public static class Season {
        private final int id;
        private final String name;
        private final boolean active;

        public Season(int id, String name, boolean active) {
            this.id = id;
            this.name = name;
            this.active = active;
        }

        public int getId() { return id; }
        public String getName() { return name; }
        public boolean isActive() { return active; }
    }
}
