/*
 * Gives each player a daily set of up to three quests, each measuring how far one player stat has
 * risen since the quest was assigned. ensureAssigned serves today's list from an in-memory cache
 * or else loads today's rows from the quests table. Only when no rows are found does it draw new
 * quests through assign, which records stat baselines and writes them asynchronously. progress and
 * isComplete compare the live stat with that baseline, onStat announces when a target is crossed,
 * and claim marks a completed quest and pays its reward.
 */
package de.tormetia.quest;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.database.DatabaseManager;
import de.tormetia.stats.StatType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public class QuestManager {

    public static final int QUESTS_PER_DAY = 3;

    /**
     * One quest for one player and day. baseline is the stat value at assignment, and claimed is
     * the only mutable field, set by claim.
     */
    public static final class QuestProgress {
        private final DailyQuest quest;
        private final long baseline;
        private boolean claimed;

        QuestProgress(DailyQuest quest, long baseline, boolean claimed) {
            this.quest = quest; this.baseline = baseline; this.claimed = claimed;
        }
        public DailyQuest quest() { return quest; }
        public boolean claimed()  { return claimed; }
    }

    private final TormeTia plugin;
    private final DatabaseManager db;

    /**
     * Cached quest lists and the day index they belong to, keyed by player. ensureAssigned sets
     * both together and unload clears both together.
     */
    private final Map<UUID, List<QuestProgress>> active = new ConcurrentHashMap<>();
    private final Map<UUID, Long> activeDay = new ConcurrentHashMap<>();

    public QuestManager(TormeTia plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    /** Current day index – rolls over automatically at midnight (UTC). */
    private static long today() {
        // Integer division of epoch milliseconds by the length of a day gives whole days since the
        // epoch, so 172,800,000 ms becomes day 2.
        return System.currentTimeMillis() / 86_400_000L;
    }

    /* ── Assignment & loading ─────────────────────────────────────────── */

    /** Returns today's quests for the player, assigning fresh ones if needed. */
    public List<QuestProgress> ensureAssigned(ServerPlayer player) {
        UUID uuid = player.getUUID();
        long day = today();

        List<QuestProgress> cached = active.get(uuid);
        // The cache counts only if it is non-empty and its stored day equals today. After the
        // rollover the first call reloads, so it picks up or assigns the new day's quests.
        if (cached != null && !cached.isEmpty() && Long.valueOf(day).equals(activeDay.get(uuid))) return cached;

        List<QuestProgress> loaded = new ArrayList<>();
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                     "SELECT quest_id, baseline, claimed FROM quests WHERE uuid = ? AND day = ?",
                     uuid.toString(), day);
             ResultSet rs = query.get()) {
            while (rs.next()) {
                try {
                    // Stored ids are upper-cased and matched to enum constant names. A row whose
                    // id matches no constant throws IllegalArgumentException and is skipped while
                    // the other rows are kept.
                    DailyQuest quest = DailyQuest.valueOf(rs.getString("quest_id").toUpperCase());
                    loaded.add(new QuestProgress(quest, rs.getLong("baseline"), rs.getInt("claimed") != 0));
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (Exception e) {
            // Database errors are only logged. loaded then stays empty or partial, and an empty
            // list falls through to fresh assignment below.
            plugin.getLogger().warning("Failed to load quests for " + uuid + ": " + e.getMessage());
        }

        if (loaded.isEmpty()) {
            loaded = assign(player, day);
        }
        active.put(uuid, loaded);
        activeDay.put(uuid, day);
        return loaded;
    }

    /** Picks today's quests deterministically (seeded by the day and the player). */
    private List<QuestProgress> assign(ServerPlayer player, long day) {
        UUID uuid = player.getUUID();
        List<DailyQuest> pool = new ArrayList<>(List.of(DailyQuest.values()));
        // Seeding with the day XOR both halves of the UUID makes the shuffle reproducible: the
        // same player gets the same order all day, and other days or other players get a different
        // order.
        Collections.shuffle(pool, new Random(day ^ uuid.getMostSignificantBits()
                ^ uuid.getLeastSignificantBits()));

        List<QuestProgress> result = new ArrayList<>();
        // Rows from any other day are deleted asynchronously, so only the current day's rows
        // remain for this player.
        db.executeAsync(() -> db.executeUpdate(
                "DELETE FROM quests WHERE uuid = ? AND day <> ?", uuid.toString(), day));

        // Takes the first QUESTS_PER_DAY entries of the shuffled pool, or the whole pool if the
        // enum has fewer constants.
        for (int i = 0; i < Math.min(QUESTS_PER_DAY, pool.size()); i++) {
            DailyQuest quest = pool.get(i);
            // The baseline is the stat's current total, so progress starts at zero however high
            // the stat already is.
            long baseline = plugin.getPlayerStatsManager().get(uuid, quest.statType());
            result.add(new QuestProgress(quest, baseline, false));
            db.executeAsync(() -> {
                // MySQL and the other dialect need different upsert syntax; both branches write
                // the row with claimed set to 0.
                if (db.isMySql()) {
                    db.executeUpdate(
                            "REPLACE INTO quests (uuid, quest_id, baseline, day, claimed) VALUES (?, ?, ?, ?, 0)",
                            uuid.toString(), quest.name(), baseline, day);
                } else {
                    db.executeUpdate(
                            "INSERT OR REPLACE INTO quests (uuid, quest_id, baseline, day, claimed) VALUES (?, ?, ?, ?, 0)",
                            uuid.toString(), quest.name(), baseline, day);
                }
            });
        }
        return result;
    }

    /* ── Progress & completion ────────────────────────────────────────── */

    /** Current progress of a quest (stat delta since the baseline). */
    public long progress(UUID uuid, QuestProgress qp) {
        long current = plugin.getPlayerStatsManager().get(uuid, qp.quest.statType());
        // The result is clamped to the range 0 to target. With baseline 40, target 20 and current
        // 65, the raw delta 25 becomes 20; a current value below the baseline gives 0.
        return Math.max(0, Math.min(qp.quest.target(), current - qp.baseline));
    }

    public boolean isComplete(UUID uuid, QuestProgress qp) {
        return progress(uuid, qp) >= qp.quest.target();
    }

    public void unload(UUID uuid) {
        active.remove(uuid);
        activeDay.remove(uuid);
    }

    /** Notifies the player the moment a quest completes. */
    public void onStat(ServerPlayer player, StatType type, long value) {
        List<QuestProgress> quests = active.get(player.getUUID());
        // Players with no cached list get no notifications, for example those not yet passed
        // through ensureAssigned or already unloaded.
        if (quests == null) return;
        for (QuestProgress qp : quests) {
            if (qp.quest.statType() != type || qp.claimed) continue;
            // value is taken as the stat's new total after a rise of one, so before is value − 1,
            // and the message fires only on the step that crosses the target. With baseline 10 and
            // target 5, value 15 gives current 5 and prev 4, so it fires; value 16 gives prev 5
            // and stays silent.
            long before = value - 1;
            long target = qp.quest.target();
            long current = value - qp.baseline;
            long prev    = before - qp.baseline;
            if (current >= target && prev < target) {
                plugin.getLocaleManager().send(player, "quest.completed",
                        "name", plugin.getLocaleManager().legacy("quest." + qp.quest.key() + ".name"));
            }
        }
    }

    /** Claims a completed quest and pays out its reward. Returns success. */
    public boolean claim(ServerPlayer player, DailyQuest quest) {
        UUID uuid = player.getUUID();
        // ensureAssigned is called rather than reading the cache, so a claim after midnight is
        // checked against the new day's quests.
        List<QuestProgress> quests = ensureAssigned(player);
        for (QuestProgress qp : quests) {
            if (qp.quest != quest) continue;
            // Returns false for a quest already claimed or still short of its target; a quest
            // missing from today's list falls through to the final false.
            if (qp.claimed || !isComplete(uuid, qp)) return false;
            // The in-memory flag is set before the asynchronous write, so a second claim in the
            // same session is refused even while that write is pending.
            qp.claimed = true;
            long day = today();
            db.executeAsync(() -> db.executeUpdate(
                    "UPDATE quests SET claimed = 1 WHERE uuid = ? AND quest_id = ? AND day = ?",
                    uuid.toString(), quest.name(), day));
            GameCharacter character = plugin.getCharacterManager().getActiveCharacter(uuid);
            if (character != null) {
                // The reward goes to the active character when there is one, otherwise to the
                // player's account.
                plugin.getEconomyManager().depositCharacter(character.getId(), quest.reward());
            } else {
                plugin.getEconomyManager().depositAccount(uuid, quest.reward());
            }
            return true;
        }
        return false;
    }
}
