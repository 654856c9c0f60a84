/*
 * Caches statistic counters for each player, loaded from the player_stats table, and writes
 * changes back. load must run before get or increment have any effect. increment updates the
 * cache, queues a write of the new total and notifies the quest and achievement managers. save and
 * unload write asynchronously from a snapshot, while saveAll writes on the calling thread.
 */
package de.tormetia.stats;

import de.tormetia.TormeTia;
import de.tormetia.database.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public class PlayerStatsManager {

    private final TormeTia plugin;
    private final DatabaseManager db;
    /**
     * Inner EnumMaps hold only the stat types read at load or incremented since, and absent types
     * read as 0.
     */
    private final Map<UUID, Map<StatType, Long>> cache = new ConcurrentHashMap<>();

    public PlayerStatsManager(TormeTia plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    public void load(UUID uuid) {
        Map<StatType, Long> stats = new EnumMap<>(StatType.class);
        try (Connection conn = db.getConnection();
             var query = db.executeQuery(conn, "SELECT stat_key, value FROM player_stats WHERE uuid = ?", uuid.toString());
             ResultSet rs = query.get()) {
            while (rs.next()) {
                try {
                    // Catching per row keeps the remaining rows when one stored key has no
                    // matching StatType.
                    stats.put(StatType.valueOf(rs.getString("stat_key")), rs.getLong("value"));
                } catch (IllegalArgumentException ignored) {
                    // unknown stat keys are skipped
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load stats for " + uuid + ": " + e.getMessage());
            // On failure nothing is cached, so get returns 0 and increment and save do nothing for
            // this player until a later load succeeds.
            return;
        }
        cache.put(uuid, stats);
    }

    public void save(UUID uuid) {
        save(uuid, true);
    }

    private void save(UUID uuid, boolean async) {
        Map<StatType, Long> stats = cache.get(uuid);
        if (stats == null) return;
        String uuidStr = uuid.toString();
        // The copy fixes the values at call time, so the queued writer never iterates the live map
        // while increment changes it or after unload removes it.
        Map<StatType, Long> snapshot = new EnumMap<>(stats);
        Runnable write = () -> {
            for (Map.Entry<StatType, Long> e : snapshot.entrySet()) write(uuidStr, e.getKey(), e.getValue());
        };
        if (async) db.executeAsync(write); else write.run();
    }

    private void write(String uuidStr, StatType type, long value) {
        // MySQL gets REPLACE INTO and any other database the INSERT OR REPLACE form; both
        // overwrite an existing row only when a unique key covers uuid and stat_key.
        if (db.isMySql()) {
            db.executeUpdate("REPLACE INTO player_stats (uuid, stat_key, value) VALUES (?, ?, ?)",
                    uuidStr, type.name(), value);
        } else {
            db.executeUpdate("INSERT OR REPLACE INTO player_stats (uuid, stat_key, value) VALUES (?, ?, ?)",
                    uuidStr, type.name(), value);
        }
    }

    public void unload(UUID uuid) {
        save(uuid);
        // save takes its snapshot before the cache entry is removed, so the final values are still
        // written.
        cache.remove(uuid);
    }

    public void saveAll() {
        // At shutdown the database is closed right after: write on this thread.
        for (UUID uuid : cache.keySet()) save(uuid, false);
    }

    public long get(UUID uuid, StatType type) {
        Map<StatType, Long> stats = cache.get(uuid);
        if (stats == null) return 0L;
        return stats.getOrDefault(type, 0L);
    }

    public void increment(ServerPlayer player, StatType type, long amount) {
        UUID uuid = player.getUUID();
        Map<StatType, Long> stats = cache.get(uuid);
        if (stats == null) return;
        // merge returns the new total, for example 7 plus 3 gives 10, and that total is written,
        // not the increment.
        long value = stats.merge(type, amount, Long::sum);
        db.executeAsync(() -> write(uuid.toString(), type, value));
        plugin.getQuestManager().onStat(player, type, stats.get(type));
        plugin.getAchievementManager().onStat(player, type, stats.get(type));
    }
}
