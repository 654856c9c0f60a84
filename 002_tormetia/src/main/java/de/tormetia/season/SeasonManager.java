/*
 * Tracks one active season and each player's points for it, keeping an in-memory map that mirrors
 * the seasons and season_points tables. Construction loads the active season and its points, then
 * starts "Season 1" if none was loaded. addPoints updates memory and database together. endSeason
 * saves the totals, pays the top three places from config, deactivates the row and clears all
 * state; only after that can startSeason open a new season.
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

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Manages seasonal point tracking, leaderboards, and resets.
 */
public class SeasonManager {

    private final TormeTia plugin;
    private final ConfigManager configManager;
    private final DatabaseManager db;

    private Season activeSeason;
    /**
     * Points per player for the active season only; cleared whenever a season starts or ends, and
     * read by getPoints and getLeaderboard without touching the database.
     */
    private final Map<UUID, Integer> seasonPoints = new HashMap<>();

    public SeasonManager(TormeTia plugin, ConfigManager configManager, DatabaseManager db) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.db = db;

        // If loading fails with an SQLException the warning is logged and activeSeason stays null,
        // so a fresh "Season 1" is started just as when no row is active.
        loadActiveSeason();
        if (activeSeason == null) {
            startSeason("Season 1");
        }
    }

    private void loadActiveSeason() {
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                     "SELECT * FROM seasons WHERE active = TRUE LIMIT 1");
             ResultSet rs = query.get()) {

            // Only the first active row is used, since LIMIT 1 picks one if several are marked
            // active; its points are read over the same connection before the try block closes it.
            if (rs.next()) {
                activeSeason = new Season(
                    rs.getInt("id"),
                    rs.getString("season_name"),
                    rs.getBoolean("active")
                );
                loadSeasonPoints(conn, activeSeason.getId());
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load active season: " + e.getMessage());
        }
    }

    private void loadSeasonPoints(Connection conn, int seasonId) throws SQLException {
        try (DatabaseManager.QueryResult query = db.executeQuery(conn,
                "SELECT * FROM season_points WHERE season_id = ?", seasonId);
             ResultSet rs = query.get()) {
            while (rs.next()) {
                // put overwrites, so a uuid appearing in several rows keeps the points of the last
                // row read.
                seasonPoints.put(UUID.fromString(rs.getString("uuid")), rs.getInt("points"));
            }
        }
    }

    public boolean startSeason(String name) {
        // Every Season built here is active, so any loaded or started season blocks a new one
        // until endSeason sets the field to null.
        if (activeSeason != null && activeSeason.isActive()) {
            return false;
        }

        try (Connection conn = db.getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(
                    "INSERT INTO seasons (season_name, active) VALUES (?, TRUE)",
                    Statement.RETURN_GENERATED_KEYS)) {
                stmt.setString(1, name);
                stmt.executeUpdate();

                try (ResultSet rs = stmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        // The generated key becomes the season id used by addPoints, saveAll and
                        // endSeason; if no key comes back, memory is left unchanged and false is
                        // returned.
                        activeSeason = new Season(rs.getInt(1), name, true);
                        // Points from the previous season are dropped so the new leaderboard
                        // starts empty.
                        seasonPoints.clear();
                        plugin.getLogger().info("Season started: " + name);
                        broadcast("admin.season.started", "name", name);
                        return true;
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to start season: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns -1 with no active season, otherwise the number of places actually paid.
     */
    public int endSeason() {
        if (activeSeason == null) return -1;

        // Save current points before awarding
        saveAll();

        // Top 10 by season points
        List<Map.Entry<UUID, Integer>> board = getLeaderboard(10);
        // Only three places can be paid from the ten fetched; with rewards 100/75/50 and a board
        // of two players, the loop pays 100 and 75 and returns 2.
        double first = configManager.getMain().getDouble("season.rewards.first", 100);
        double second = configManager.getMain().getDouble("season.rewards.second", 75);
        double third = configManager.getMain().getDouble("season.rewards.third", 50);
        double[] rewards = {first, second, third};

        int paid = 0;
        for (int i = 0; i < board.size() && i < rewards.length; i++) {
            UUID uuid = board.get(i).getKey();
            double amount = rewards[i];
            // A place whose configured reward is zero or negative is skipped and not counted in
            // paid.
            if (amount <= 0) continue;
            // The deposit goes to the account whether or not the player is online; only the chat
            // message depends on finding them.
            plugin.getEconomyManager().depositAccount(uuid, amount);
            ServerPlayer online = plugin.getServer().m_6846_().m_11259_(uuid);
            if (online != null) {
                plugin.getLocaleManager().send(online, "admin.season.rewarded",
                    "place", String.valueOf(i + 1),
                    "amount", plugin.getEconomyManager().formatBalance(amount),
                    "season", activeSeason.getName());
            }
            paid++;
        }

        // The row is deactivated so a later load does not pick this season up again.
        db.executeUpdate("UPDATE seasons SET active = FALSE WHERE id = ?", activeSeason.getId());
        // The name is captured before activeSeason is nulled because the broadcast afterwards
        // still needs it.
        String endedName = activeSeason.getName();
        activeSeason = null;
        seasonPoints.clear();
        broadcast("admin.season.ended", "name", endedName);
        return paid;
    }

    /**
     * Resolves the localized message once and sends the same Component to every online player;
     * replacements are passed through as alternating key/value strings.
     */
    private void broadcast(String key, String... replacements) {
        Component msg = plugin.getLocaleManager().get(key, replacements);
        for (ServerPlayer p : plugin.getServer().m_6846_().m_11314_()) {
            p.m_213846_(msg);
        }
    }

    /**
     * Ignored with no active season. Memory is summed via merge, e.g. 40 held plus 15 gives 55,
     * while the database call passes the season id, uuid and the delta twice to the
     * dialect-specific upsert SQL.
     */
    public void addPoints(UUID uuid, int points) {
        if (activeSeason == null) return;
        seasonPoints.merge(uuid, points, Integer::sum);
        db.executeUpdate(
            db.getDatabaseType().upsertSeasonPointsSql(),
            activeSeason.getId(), uuid.toString(), points, points);
    }

    public int getPoints(UUID uuid) {
        return seasonPoints.getOrDefault(uuid, 0);
    }

    /**
     * Sorts a copy of all entries by points, highest first; ties keep HashMap iteration order,
     * which is unspecified. The result is a view of that copy cut to limit, which must not be
     * negative; with 5 entries and limit 10 all 5 come back.
     */
    public List<Map.Entry<UUID, Integer>> getLeaderboard(int limit) {
        List<Map.Entry<UUID, Integer>> entries = new ArrayList<>(seasonPoints.entrySet());
        entries.sort(Map.Entry.<UUID, Integer>comparingByValue(Comparator.reverseOrder()));
        if (entries.isEmpty()) return entries;
        return entries.subList(0, Math.min(limit, entries.size()));
    }

    public Season getActiveSeason() {
        return activeSeason;
    }

    /**
     * Writes each in-memory total with the dialect's save SQL, one statement per player; endSeason
     * calls it first so stored totals match what is paid out.
     */
    public void saveAll() {
        if (activeSeason == null) return;
        String sql = db.getDatabaseType().saveSeasonPointsSql();
        for (Map.Entry<UUID, Integer> entry : seasonPoints.entrySet()) {
            db.executeUpdate(sql, activeSeason.getId(), entry.getKey().toString(), entry.getValue());
        }
    }

    /**
     * Season data class.
     */
    public static class Season {
        /**
         * Immutable snapshot of a seasons row; active is fixed at creation, so a Season never
         * turns inactive in place and endSeason drops the reference instead.
         */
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
