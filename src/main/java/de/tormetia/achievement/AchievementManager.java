/*
 * Tracks which achievements each player has unlocked, caching them in memory per UUID and
 * persisting new unlocks to an achievements table. tryComplete decides whether an unlock is new
 * from the cached set, which load fills from the database and unload drops. Progress comes either
 * from the active character's level or from a stat counter, and checkAll and onStat pass it to
 * tryComplete. tryComplete records each unlock once per cached set, writes it asynchronously, pays
 * any reward, and sends a localized message.
 */
package de.tormetia.achievement;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.database.DatabaseManager;
import de.tormetia.stats.StatType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public class AchievementManager {

    private final TormeTia plugin;
    private final DatabaseManager db;
    private final Map<UUID, Set<Achievement>> completed = new ConcurrentHashMap<>();

    public AchievementManager(TormeTia plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    public void load(UUID uuid) {
        Set<Achievement> set = EnumSet.noneOf(Achievement.class);
        try (Connection c = db.getConnection();
             var q = db.executeQuery(c, "SELECT achievement_id FROM achievements WHERE uuid = ?", uuid.toString());
             ResultSet rs = q.get()) {
            while (rs.next()) {
                // Stored ids are upper-cased before lookup, so a lower-case row still matches its
                // constant; unknown ids are skipped without logging.
                try { set.add(Achievement.valueOf(rs.getString("achievement_id").toUpperCase())); }
                catch (IllegalArgumentException ignored) {}
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load achievements for " + uuid + ": " + e.getMessage());
        }
        // The set is stored even after a failed query, leaving the player with an empty cached
        // set.
        completed.put(uuid, set);
    }

    public void unload(UUID uuid) { completed.remove(uuid); }

    public boolean isCompleted(UUID uuid, Achievement a) {
        Set<Achievement> s = completed.get(uuid);
        return s != null && s.contains(a);
    }

    /** Live progress, from character state for levels and the stat counter otherwise. */
    public long progress(ServerPlayer player, Achievement a) {
        if (a.isLevelBased()) {
            var c = plugin.getCharacterManager().getActiveCharacter(player.getUUID());
            // Level-based achievements read the active character's level; with no active
            // character, progress is 0.
            return c == null ? 0 : c.getLevel();
        }
        return plugin.getPlayerStatsManager().get(player.getUUID(), a.statType());
    }

    /** Re-checks every achievement against current progress. */
    public void checkAll(ServerPlayer player) {
        for (Achievement a : Achievement.values()) tryComplete(player, a, progress(player, a));
    }

    /** Checks the achievements tied to the given stat against its new value. */
    public void onStat(ServerPlayer player, StatType type, long newValue) {
        for (Achievement a : Achievement.values()) {
            if (a.statType() == type) tryComplete(player, a, newValue);
        }
    }

    private void tryComplete(ServerPlayer player, Achievement a, long value) {
        UUID uuid = player.getUUID();
        // The threshold is inclusive: with a threshold of 10, a value of 10 completes the
        // achievement.
        if (value < a.threshold()) return;
        Set<Achievement> s = completed.computeIfAbsent(uuid, k -> EnumSet.noneOf(Achievement.class));
        // The in-memory mark comes before the database write, so a repeated call returns here even
        // if that write has not run or has failed.
        if (!s.add(a)) return;   // already done

        // The write goes through db.executeAsync, choosing MySQL's REPLACE or INSERT OR REPLACE
        // otherwise; both replace an existing row only where the table has a matching unique key.
        db.executeAsync(() -> {
            if (db.isMySql())
                db.executeUpdate("REPLACE INTO achievements (uuid, achievement_id) VALUES (?, ?)", uuid.toString(), a.name());
            else
                db.executeUpdate("INSERT OR REPLACE INTO achievements (uuid, achievement_id) VALUES (?, ?)", uuid.toString(), a.name());
        });

        // The reward goes to the active character's wallet when one is cached, and otherwise to
        // the player's account.
        if (a.reward() > 0) {
            GameCharacter active = plugin.getCharacterManager().getActiveCharacter(uuid);
            if (active != null) plugin.getEconomyManager().depositCharacter(active.getId(), a.reward());
            else plugin.getEconomyManager().depositAccount(uuid, a.reward());
        }
        // The message is sent even when the reward is 0; the reward is formatted with
        // formatBalance.
        plugin.getLocaleManager().send(player, "achievement.unlocked",
                "name", plugin.getLocaleManager().legacy("achievement." + a.key() + ".name"),
                "reward", plugin.getEconomyManager().formatBalance(a.reward()));
    }
}
