/*
 * Boots one server with the op Alex and the players Bob and Cleo and checks season points, the
 * season menu and the admin start and end commands with the rewards for the top three. Each test
 * that starts a season ends it again, so every test begins without an active season whatever order
 * they run in. Points are read both from the manager and straight from the database; the helper
 * counts a missing row as 0.
 */
package de.tormetia.season;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tormetia.Server;
import de.tormetia.TormeTia;
import de.tormetia.database.DatabaseManager;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Seasons: points, the season menu, admin start/end with the top-three rewards. */
class SeasonTest {

    @TempDir
    static Path dir;
    static Server server;

    @BeforeAll
    static void boot() {
        server = new Server(dir);
        server.newCharacter("Alex", true, 11, 10, 10, 10);
        server.newCharacter("Bob", false, 11, 10, 10, 10);
        server.newCharacter("Cleo", false, 11, 10, 10, 10);
        server.run("as Alex", "close", "as Bob", "close", "as Cleo", "close");
    }

    @AfterAll
    static void stop() {
        server.run("stop");
    }

    private static UUID uuid(String name) {
        return server.core().getServer().getPlayerList().getPlayerByName(name).getUUID();
    }

    private static int stored(int seasonId, String name) {
        Integer points = server.core().getDatabaseManager().queryInt(
                "SELECT points FROM season_points WHERE season_id = ? AND uuid = ?", seasonId, uuid(name).toString());
        // A player without a row in this season has scored nothing, so null becomes 0.
        return points == null ? 0 : points;
    }

    @Test
    void breakingFishingAndPvpKillsEarnPointsUpsertedAndReloaded() {
        DatabaseManager db = server.core().getDatabaseManager();
        int rows = db.queryInt("SELECT COUNT(*) FROM season_points");
        server.run("as Alex", "break 1 63 1");
        // Before any season starts, a broken block adds no row.
        assertEquals(rows, db.queryInt("SELECT COUNT(*) FROM season_points"), "no season, no points");

        server.run("/prommoadmin season start Spring Cup", "break 2 63 2", "break 3 63 3",
                "as Bob", "fish", "attack Cleo 100", "tick 5");
        TormeTia core = server.core();
        int id = core.getSeasonManager().getActiveSeason().getId();
        assertEquals(2, stored(id, "Alex"));
        assertEquals(12, stored(id, "Bob"));
        // One row for Bob shows his two awards were added to the same row, not inserted twice.
        assertEquals(1, db.queryInt("SELECT COUNT(*) FROM season_points WHERE season_id = ? AND uuid = ?", id, uuid("Bob").toString()));
        assertEquals(12, core.getSeasonManager().getPoints(uuid("Bob")));

        // A new manager built on the same database must find the active season and the points
        // again.
        SeasonManager reloaded = new SeasonManager(core, core.getConfigManager(), db);
        assertEquals("Spring Cup", reloaded.getActiveSeason().getName());
        assertEquals(12, reloaded.getPoints(uuid("Bob")));
        assertEquals(2, reloaded.getPoints(uuid("Alex")));
        // Ending the season here keeps the other tests free of it.
        server.run("as Alex", "/prommoadmin season end");
    }

    @Test
    void seasonMenuShowsStatusOwnPointsAndTopPlayers() {
        // Slot 46 of the main menu is the season menu; with no season it shows the empty state.
        String none = server.run("as Cleo", "/tormetia", "click 46");
        assertTrue(none.contains("slot 4: barrier x1 \"No active season\""), none);
        assertTrue(none.contains("slot 22: paper x1 \"No points scored yet.\""), none);

        server.run("as Alex", "/prommoadmin season start Menu Cup", "as Bob", "fish", "as Alex", "break 4 63 4");
        String out = server.run("as Alex", "/tormetia", "click 46");
        assertTrue(out.contains("[menu Alex] Season"), out);
        // Alex's one broken block gives 1 point and Bob's one catch gives 2, so Bob ranks first.
        assertTrue(out.contains("\"Season: Menu Cup\" | Your points: 1"), out);
        assertTrue(out.contains("slot 19: player_head x1 \"#1 Bob\" | Points: 2"), out);
        assertTrue(out.contains("slot 20: player_head x1 \"#2 Alex\" | Points: 1"), out);
        // Only two players scored, so there is no third ranking entry.
        assertFalse(out.contains("slot 21: player_head"), out);
        // Slot 49 returns to the main menu.
        assertTrue(server.run("click 49").contains("[menu Alex] TormeTia"));
        server.run("close", "/prommoadmin season end");
    }

    @Test
    void adminStartsAndEndsTheSeasonAndPaysTheTopThree() {
        TormeTia core = server.core();
        server.run("as Alex");
        assertTrue(server.run("/prommoadmin season end").contains("[to Alex] [TormeTia] No season is active."));
        assertTrue(server.run("/prommoadmin season").contains("No season is active."));
        assertTrue(server.run("/prommoadmin season start Winter Games").contains("Season Winter Games started."));
        assertTrue(server.run("/prommoadmin season start Other").contains("A season is already active."));
        assertTrue(server.run("/prommoadmin season info").contains("Active season: Winter Games"));
        int id = core.getSeasonManager().getActiveSeason().getId();

        // Points in this season: Alex 1 from one block, Bob 2 from one catch, Cleo 4 from two
        // catches, so Cleo places first, Bob second and Alex third.
        server.run("break 5 63 5", "as Bob", "fish", "as Cleo", "fish", "fish");
        // Balances are taken just before the end, so the checks below test only the reward added.
        double alex = core.getEconomyManager().getAccountBalance(uuid("Alex"));
        double bob = core.getEconomyManager().getAccountBalance(uuid("Bob"));
        double cleo = core.getEconomyManager().getAccountBalance(uuid("Cleo"));
        String out = server.run("as Alex", "/prommoadmin season end");
        assertTrue(out.contains("[to Cleo] [TormeTia] The season is over! You placed #1 and received 5000.00G."), out);
        assertTrue(out.contains("[to Bob] [TormeTia] The season is over! You placed #2 and received 2500.00G."), out);
        assertTrue(out.contains("[to Alex] [TormeTia] The season is over! You placed #3 and received 1000.00G."), out);
        assertTrue(out.contains("The season has ended and the rewards were paid out."), out);
        assertEquals(cleo + 5000, core.getEconomyManager().getAccountBalance(uuid("Cleo")), 0.001);
        assertEquals(bob + 2500, core.getEconomyManager().getAccountBalance(uuid("Bob")), 0.001);
        assertEquals(alex + 1000, core.getEconomyManager().getAccountBalance(uuid("Alex")), 0.001);

        assertNull(core.getSeasonManager().getActiveSeason());
        // The ended season stays stored, marked inactive with an end date.
        assertEquals(0, core.getDatabaseManager().queryInt("SELECT active FROM seasons WHERE id = ?", id));
        assertNotNull(core.getDatabaseManager().queryString("SELECT end_date FROM seasons WHERE id = ?", id));
        assertTrue(server.run("/prommoadmin season end").contains("No season is active."));
        // Bob is not an op, so he cannot start a season.
        assertTrue(server.run("as Bob", "/prommoadmin season start Mine").contains("Unknown or incomplete command"));
    }
}
