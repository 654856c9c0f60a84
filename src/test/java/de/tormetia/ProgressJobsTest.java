/*
 * Runs end-to-end checks of kits, daily rewards, quests, achievements, leaderboards, stats and the
 * sidebar on one simulated server shared by all tests. The server starts once in a temporary
 * directory with a player Vic, whom the kill steps attack. Each test makes its own character with
 * scripted commands and checks the text output, wallet balances and database rows. Only
 * statsSavedAtStop has an explicit order, forcing it last because it stops the server and reads
 * the SQLite file directly.
 */
package de.tormetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tormetia.database.DatabaseManager;
import de.tormetia.quest.DailyQuest;
import de.tormetia.quest.QuestManager.QuestProgress;
import de.tormetia.stats.StatType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Kits, daily reward, quests, achievements, leaderboards, player stats, scoreboard. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProgressJobsTest {

    /**
     * The field is static so that JUnit creates the directory before the BeforeAll method and the
     * single server can use it for every test.
     */
    @TempDir
    static Path dir;
    static Server server;

    @BeforeAll
    static void boot() {
        server = new Server(dir);
        // Vic joins first and stays online as the target of the attack steps. Twenty ticks pass
        // before the open screen is closed.
        server.run("join Vic", "tick 20", "close");
    }

    @AfterAll
    static void stop() {
        // This also runs after statsSavedAtStop has already stopped the server.
        server.run("stop");
    }

    private static DatabaseManager db() {
        return server.core().getDatabaseManager();
    }

    /**
     * Reads the wallet of the player's active character, which is the purse that rewards pay into.
     */
    private static double wallet(String name) {
        return server.core().getEconomyManager().getCharacterBalance(
                server.core().getCharacterManager().getActiveCharacter(server.player(name).getUUID()).getId());
    }

    private static String uuid(String name) {
        return server.player(name).getUUID().toString();
    }

    @Test
    void kitsByCommandAndMenuWithCooldownAndOneTime() {
        server.newCharacter("Kai", false, 11, 10, 10, 10);
        String out = server.run("close", "/kits", "/kit");
        // Both /kits and /kit without a name print the list, so it must appear exactly twice.
        // Splitting with limit -1 keeps trailing empty parts, so the count stays right even when
        // the list ends the output.
        assertEquals(2, out.split("Kits: starter, tools", -1).length - 1, out);

        // The second tools claim is refused as one-time only. The lowercase starter claim after
        // "Starter" hits the 24-hour cooldown, which shows that kit names match without case.
        out = server.run("/kit tools", "/kit tools", "/kit Starter", "/kit starter", "/kit bogus", "inv");
        assertTrue(out.contains("You received the kit tools!") && out.contains("You received the kit starter!"), out);
        assertTrue(out.contains("You have already claimed the kit tools."), out);
        assertTrue(out.contains("The kit starter is on cooldown: 24h"), out);
        assertTrue(out.contains("Unknown kit: bogus"), out);
        for (String item : List.of("iron_pickaxe x1", "iron_axe x1", "iron_shovel x1", "stone_sword x1", "bread x32", "torch x32")) {
            assertTrue(out.contains(item), item + "\n" + out);
        }

        // the cooldown ran out: the menu offers the kit, and shows the cooldown again after the claim
        db().executeUpdate("UPDATE kit_claims SET last_claim = last_claim - 86400000 WHERE uuid = ? AND kit_name = 'starter'", uuid("Kai"));
        // Slot 16 of the main menu opens the kit menu, and two ticks let it render.
        out = server.run("/tormetia", "click 16", "tick 2");
        // The trailing newline proves the starter line carries nothing after "Click to claim".
        assertTrue(out.contains("slot 0: chest x1 \"starter\" | Click to claim\n"), out);
        assertTrue(out.contains("slot 1: chest x1 \"tools\" | Click to claim | Already claimed"), out);
        out = server.run("click 0");
        assertTrue(out.contains("You received the kit starter!"), out);
        assertTrue(out.contains("slot 0: chest x1 \"starter\" | Click to claim | Cooldown: 24h"), out);
        // Clicking in the menu gives the same refusals as the command.
        assertTrue(server.run("click 0", "click 1").contains("The kit starter is on cooldown")
                && server.run("click 1").contains("You have already claimed the kit tools."));
    }

    @Test
    void dailyRewardStreakCooldownMenuAndJoinHint() {
        // newCharacter returns the output, which must already hold the join hint because nothing
        // has been claimed yet.
        String out = server.newCharacter("Dot", false, 11, 10, 10, 10);
        assertTrue(out.contains("Your daily reward is ready! Use /daily."), out);
        out = server.run("close", "/daily", "/daily");
        assertTrue(out.contains("Daily reward: 100.00G (streak: 1 days)"), out);
        assertTrue(out.contains("You already claimed your daily reward. Next one in 23h 59m."), out);
        // A new character starts with 100, so one reward of 100 gives 200 and the second /daily
        // paid nothing.
        assertEquals(200.0, wallet("Dot"), 0.001);

        String age = "UPDATE daily_rewards SET last_claim = last_claim - ? WHERE uuid = ?";
        // Moving the claim 25 hours back counts as the next day: the streak rises to 2 and pays
        // 125, which is 25 more per streak day.
        db().executeUpdate(age, 25 * 3_600_000L, uuid("Dot"));
        assertTrue(server.run("/daily").contains("Daily reward: 125.00G (streak: 2 days)"));
        // A gap of 49 hours breaks the streak, so it resets to 1 and pays 100 again.
        db().executeUpdate(age, 49 * 3_600_000L, uuid("Dot"));
        assertTrue(server.run("/daily").contains("Daily reward: 100.00G (streak: 1 days)"));
        // With the streak set to 7 and a day passed, the reward is 100 + 6 × 25 = 250, and the
        // wallet reaches 200 + 125 + 100 + 250 = 675.
        db().executeUpdate("UPDATE daily_rewards SET streak = 7 WHERE uuid = ?", uuid("Dot"));
        db().executeUpdate(age, 25 * 3_600_000L, uuid("Dot"));
        assertTrue(server.run("/daily").contains("Daily reward: 250.00G (streak: 7 days)"));
        assertEquals(675.0, wallet("Dot"), 0.001);

        db().executeUpdate(age, 25 * 3_600_000L, uuid("Dot"));
        // Slot 42 of the main menu opens the daily-reward menu.
        out = server.run("/tormetia", "click 42", "tick 2");
        assertTrue(out.contains("[menu Dot] Daily Reward") && out.contains("slot 13: gold_ingot x1 \"Claim Daily Reward\""), out);
        out = server.run("click 13");
        assertTrue(out.contains("Daily reward: 250.00G (streak: 7 days)"), out);
        assertTrue(out.contains("slot 13: clock x1 \"On Cooldown\""), out);
        assertTrue(server.run("click 13").contains("You already claimed your daily reward."));

        // After claiming today, rejoining must not show the ready hint.
        out = server.run("leave", "join Dot", "tick 60");
        assertFalse(out.contains("Your daily reward is ready!"), out);
    }

    @Test
    void questProgressFromStatsAndClaim() {
        server.newCharacter("Qin", false, 11, 10, 10, 10);
        String out = server.run("close", "/quests");
        assertTrue(out.contains("[menu Qin] Daily Quests") && !out.contains("quest."), out);

        // The three assigned quests map, by list position, to menu slots 11, 13 and 15.
        List<QuestProgress> quests = server.core().getQuestManager().ensureAssigned(server.player("Qin"));
        assertEquals(3, quests.size());
        // Picks the quickest quest to finish, counting harvest targets double because each harvest
        // needs a place and a break. For example targets of 10 kills, 64 mined blocks and 32
        // harvests weigh 10, 64 and 64, so the kill quest is chosen.
        QuestProgress qp = quests.stream().min(Comparator.comparingLong(
                q -> q.quest().target() * (q.quest().statType() == StatType.BLOCKS_HARVESTED ? 2 : 1))).orElseThrow();
        DailyQuest quest = qp.quest();
        String slot = "click " + new int[] {11, 13, 15}[quests.indexOf(qp)];
        double before = wallet("Qin");
        // Clicking an unfinished quest must neither claim it nor pay.
        assertFalse(server.run(slot).contains("Quest reward claimed"));
        assertEquals(before, wallet("Qin"), 0.001);

        List<String> actions = new ArrayList<>();
        for (int i = 0; i < quest.target(); i++) {
            switch (quest.statType()) {
                case KILLS -> actions.add("attack Vic 100");
                // Each break uses a different x at height 60, so every action hits a separate
                // block.
                case BLOCKS_MINED -> actions.add("break " + i + " 60 20");
                // Wheat is placed and broken at the same spot in each step, which counts as one
                // harvest.
                case BLOCKS_HARVESTED -> actions.addAll(List.of("place wheat " + i + " 64 20", "break " + i + " 64 20"));
            }
        }
        out = server.run(actions.toArray(String[]::new));
        String name = server.core().getLocaleManager().legacy("quest." + quest.key() + ".name");
        // The completion message must appear exactly once over the whole run.
        assertEquals(1, out.split(Pattern.quote("Quest complete: " + name + "! Claim your reward with /quests."), -1).length - 1, out);

        out = server.run("/quests");
        assertTrue(out.contains(name + "\" | Progress: " + quest.target() + "/" + quest.target()) && out.contains("Click to claim your reward"), out);
        before = wallet("Qin");
        out = server.run(slot);
        assertTrue(out.contains("Quest reward claimed: " + server.core().getEconomyManager().formatBalance(quest.reward())), out);
        assertTrue(out.contains("Reward claimed"), out);
        assertEquals(before + quest.reward(), wallet("Qin"), 0.001);
        // A second click must not pay again, and the row stays marked as claimed with the value 1.
        server.run(slot);
        assertEquals(before + quest.reward(), wallet("Qin"), 0.001);
        assertEquals(1, db().queryInt("SELECT claimed FROM quests WHERE uuid = ? AND quest_id = ?", uuid("Qin"), quest.name()));
    }

    @Test
    void achievementsOnStatAndLevelOnceWithReward() {
        server.newCharacter("Ach", true, 11, 10, 10, 10);
        double before = wallet("Ach");
        // One attack of 100 on Vic counts as a kill and unlocks First Blood with a 50 reward.
        String out = server.run("close", "attack Vic 100");
        assertTrue(out.contains("[to Ach] [TormeTia] Achievement unlocked: First Blood (+50.00G)"), out);
        assertEquals(before + 50, wallet("Ach"), 0.001);
        // A second kill must not unlock it again.
        assertFalse(server.run("attack Vic 100").contains("Achievement unlocked"));

        out = server.run("/prommoadmin setlevel Ach 10", "attack Vic 100");
        assertTrue(out.contains("Achievement unlocked: Level 10 (+250.00G)"), out);
        out = server.run("/achievements");
        assertTrue(out.contains("lime_dye x1 \"First Blood\" | Defeat your first enemy |  | Progress: 1/1"), out);
        // Three kills so far: the two attacks above and the one after setlevel.
        assertTrue(out.contains("gray_dye x1 \"Monster Hunter\" | Defeat 100 enemies |  | Progress: 3/100"), out);
        assertTrue(out.contains("lime_dye x1 \"Level 10\"") && out.contains("gray_dye x1 \"Level 25\""), out);
        // Only the two unlocked achievements are stored.
        assertEquals(2, db().queryInt("SELECT COUNT(*) FROM achievements WHERE uuid = ?", uuid("Ach")));

        // kept over a new login: not paid again
        out = server.run("close", "leave", "join Ach op", "tick 20", "close", "attack Vic 100");
        // After the rejoin, another kill must not report any achievement.
        assertFalse(out.contains("Achievement unlocked"), out);
    }

    @Test
    void leaderboardTabsAndStatsSavedOnLogout() {
        server.newCharacter("Lea", true, 11, 10, 10, 10);
        String out = server.run("close", "/prommoadmin setlevel Lea 7", "/top");
        assertTrue(out.contains("[menu Lea] Leaderboard") && out.contains("slot 5: iron_sword x1 \"Most Kills\""), out);
        // Lea's level is 7 on the default tab. The rank depends on the other test characters,
        // hence #\d+.
        assertTrue(Pattern.compile("#\\d+ Lea\" \\| Score: 7\n").matcher(out).find(), out);
        assertTrue(Pattern.compile("#\\d+ Lea\" \\| Score: 100.00G\n").matcher(server.run("/top money")).find());

        out = server.run("close", "attack Vic 100", "attack Vic 100", "/top kills");
        // Kills appear in the ranking while Lea is still online, before any save.
        assertTrue(Pattern.compile("#\\d+ Lea\" \\| Score: 2\n").matcher(out).find(), "at once, while online: " + out);
        server.run("close", "leave");
        // This is the offline-mode UUID derived from the name, needed because Lea has left.
        // Leaving saved the two kills.
        assertEquals(2L, db().queryLong("SELECT value FROM player_stats WHERE uuid = ? AND stat_key = 'KILLS'",
                UUID.nameUUIDFromBytes("OfflinePlayer:Lea".getBytes(StandardCharsets.UTF_8)).toString()));
        out = server.run("join Lea op", "tick 20", "close", "/top kills");
        assertTrue(Pattern.compile("#\\d+ Lea\" \\| Score: 2\n").matcher(out).find(), out);
        // Slot 4 is the money tab: Lea has 150, the starting 100 plus the 50 for First Blood.
        assertTrue(Pattern.compile("#\\d+ Lea\" \\| Score: 150.00G\n").matcher(server.run("click 4")).find());
        // Slot 3 shows the level tab again with the score 7.
        assertTrue(Pattern.compile("#\\d+ Lea\" \\| Score: 7\n").matcher(server.run("click 3")).find());
    }

    @Test
    void scoreboardWithTheCharacterRemovedWithoutOneAndOnLogout() {
        String out = server.run("join Sco op", "tick 80");
        // No sidebar is shown while the player has no character.
        assertFalse(out.contains("[sidebar Sco]"), out);
        // The clicks create a character, which later shows as a Human Warrior in the Medieval era
        // with the Miner profession.
        out = server.run("click 11", "tick 3", "click 10", "tick 3", "click 10", "tick 3", "click 10", "tick 12", "close", "tick 20");
        assertTrue(out.contains("[sidebar Sco] Sco | Race: Human | Class: Warrior | Era: Medieval | ---------------- | Level: 1 | XP: 0/50 | "
                + "---------------- | Profession: Miner | Profession level: 1 | ---------------- | ❤ 20/"), out);
        // The balance here is 0.00G, unlike the 100 that characters made by newCharacter start
        // with.
        assertTrue(out.contains("| Balance: 0.00G\n"), out);
        // The sidebar picks up the new level within 20 ticks.
        assertTrue(server.run("/prommoadmin setlevel Sco 5", "tick 20").contains("| Level: 5 | XP: 0/"));

        // logout drops the sidebar, a new login shows it again
        out = server.run("leave", "join Sco op", "tick 20", "click 10", "tick 25");
        assertTrue(out.contains("[sidebar Sco] Sco | Race: Human"), out);

        // This menu path deletes the character, after which the sidebar must be reported as
        // removed.
        out = server.run("close", "/tormetia", "click 49", "tick 2", "click 10 right", "tick 2", "click 11", "tick 20");
        assertTrue(out.contains("Character Sco was deleted.") && out.contains("[sidebar Sco] removed"), out);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void statsSavedAtStop() throws Exception {
        // Min mines two blocks and harvests one wheat, while Max mines one. Neither leaves, so
        // only the stop can save these counts.
        server.run("join Min", "tick 20", "close", "break 0 60 30", "break 1 60 30", "place wheat 0 64 31", "break 0 64 31");
        server.run("join Max", "tick 20", "close", "break 0 60 32");
        // The UUIDs are read before the stop, while the players still exist.
        String min = uuid("Min"), max = uuid("Max");
        server.run("stop");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("config/tormetia/tormetia.db"));
             ResultSet rs = c.createStatement().executeQuery("SELECT uuid, stat_key, value FROM player_stats WHERE uuid IN ('"
                     + min + "', '" + max + "') ORDER BY uuid = '" + max + "', stat_key")) {
            StringBuilder rows = new StringBuilder();
            while (rs.next()) rows.append(rs.getString(1).equals(min) ? "Min " : "Max ").append(rs.getString(2)).append(' ').append(rs.getLong(3)).append(';');
            // BLOCKS_HARVESTED sorts before BLOCKS_MINED, and the wheat break counts only as
            // harvested, not as mined.
            assertEquals("Min BLOCKS_HARVESTED 1;Min BLOCKS_MINED 2;Max BLOCKS_MINED 1;", rows.toString());
        }
    }
}
