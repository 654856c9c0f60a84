/*
 * Grants a currency reward once per 24 hours, and the amount grows with a streak of consecutive
 * claims. Each call reads the last claim time and the streak from the daily_rewards table. claim
 * checks the cooldown, works out the streak and the reward, pays the active character or the
 * account, and writes the new state back.
 */
package de.tormetia.reward;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.config.ConfigManager;
import de.tormetia.database.DatabaseManager;

import net.minecraft.server.level.ServerPlayer;

public class DailyRewardManager {

    private static final long DAY_MS = 86_400_000L;

    private final TormeTia plugin;
    private final DatabaseManager db;
    /**
     * These reward settings are read once from the main config, with defaults of 100, 25 and 7
     * when the keys are absent.
     */
    private final double baseReward;
    private final double perStreak;
    private final int maxStreak;

    public DailyRewardManager(TormeTia plugin, ConfigManager configManager, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
        this.baseReward = configManager.getMain().getDouble("daily-reward.base", 100);
        this.perStreak  = configManager.getMain().getDouble("daily-reward.per-streak", 25);
        this.maxStreak  = configManager.getMain().getInt("daily-reward.max-streak", 7);
    }

    public boolean isAvailable(ServerPlayer player) {
        Long last = lastClaim(player);
        // The cooldown is a rolling 24 hours from the last claim, not a calendar day; a player
        // with no row counts as available.
        return last == null || System.currentTimeMillis() - last >= DAY_MS;
    }

    private Long lastClaim(ServerPlayer player) {
        return db.queryLong("SELECT last_claim FROM daily_rewards WHERE uuid = ?",
                player.getUUID().toString());
    }

    private int currentStreak(ServerPlayer player) {
        Integer streak = db.queryInt("SELECT streak FROM daily_rewards WHERE uuid = ?",
                player.getUUID().toString());
        return streak == null ? 0 : streak;
    }

    public record ClaimResult(boolean granted, double amount, int streak, long secondsUntilNext) {}

    public ClaimResult claim(ServerPlayer player) {
        Long last = lastClaim(player);
        long now = System.currentTimeMillis();
        if (last != null && now - last < DAY_MS) {
            // Remaining cooldown in whole seconds: a claim made 20 hours ago leaves (86,400,000 −
            // 72,000,000) / 1000 = 14,400 seconds.
            long secondsLeft = (DAY_MS - (now - last)) / 1000;
            return new ClaimResult(false, 0, currentStreak(player), secondsLeft);
        }

        // Streak continues if claimed within two days, otherwise it resets.
        int streak = 1;
        if (last != null && now - last < DAY_MS * 2) {
            // The stored streak is incremented and capped, so once it reaches maxStreak it stays
            // there on every further timely claim.
            streak = Math.min(maxStreak, currentStreak(player) + 1);
        }
        // With the defaults, streak 1 pays 100, streak 3 pays 100 + 25 × 2 = 150, and the cap of 7
        // limits the reward to 250.
        double reward = baseReward + perStreak * (streak - 1);

        deposit(player, reward);
        String uuid = player.getUUID().toString();
        // Written at once: the cooldown is read back from the table (menu refresh, next claim).
        if (db.isMySql()) {
            db.executeUpdate(
                    "REPLACE INTO daily_rewards (uuid, last_claim, streak) VALUES (?, ?, ?)",
                    uuid, now, streak);
        } else {
            db.executeUpdate(
                    "INSERT OR REPLACE INTO daily_rewards (uuid, last_claim, streak) VALUES (?, ?, ?)",
                    uuid, now, streak);
        }
        return new ClaimResult(true, reward, streak, 0);
    }

    private void deposit(ServerPlayer player, double amount) {
        // The payout goes to the active character's balance if one is selected, otherwise to the
        // player's account.
        GameCharacter character = plugin.getCharacterManager().getActiveCharacter(player.getUUID());
        if (character != null) {
            plugin.getEconomyManager().depositCharacter(character.getId(), amount);
        } else {
            plugin.getEconomyManager().depositAccount(player.getUUID(), amount);
        }
    }
}
