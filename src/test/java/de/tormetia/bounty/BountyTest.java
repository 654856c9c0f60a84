/*
 * Runs one server for the whole class, and each ordered test builds on the balances and bounties
 * left by the one before. Four characters are made at boot. Alex, Bob and Carl are medieval and
 * Dave is modern. Bounties are placed through the board menus or directly on BountyManager, then
 * read back from EconomyManager, BountyManager and the bounties tables. Changing an amount in an
 * earlier test shifts every later expected number.
 */
package de.tormetia.bounty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import de.tormetia.Server;
import de.tormetia.economy.EconomyManager;

/** Bounties: place, board, claim; in this order on one server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BountyTest {
    /**
     * The directory and server are static because the ordered tests share one server and its
     * database.
     */
    @TempDir static Path dir;
    static Server server;
    static UUID alex, bob, carl, dave;

    @BeforeAll
    static void boot() {
        server = new Server(dir);
        // Only Alex is an operator, so only he can run the /prommoadmin commands used below.
        server.newCharacter("Alex", true, 11, 10, 10, 10);
        server.newCharacter("Bob", false, 11, 11, 11, 11);
        server.newCharacter("Carl", false, 11, 12, 12, 12);
        // Era slot 15 makes Dave the one modern character.
        server.newCharacter("Dave", false, 15, 10, 10, 10);
        alex = uuid("Alex");
        bob = uuid("Bob");
        carl = uuid("Carl");
        dave = uuid("Dave");
        // Only Alex and Dave get money in their accounts. Bob and Carl start with none, which the
        // refusal checks rely on.
        server.run("as Alex", "/prommoadmin give Alex 2000", "/prommoadmin give Dave 1500");
    }

    @AfterAll
    static void stop() { server.run("stop"); }

    static UUID uuid(String name) { return server.core().getServer().getPlayerList().getPlayerByName(name).getUUID(); }

    static EconomyManager eco() { return server.core().getEconomyManager(); }

    /** Places a bounty through the board: target slot in the player list, amount slot 11/13/15. */
    static String place(String who, int targetSlot, int amountSlot) {
        // A leading "close" drops any menu still open from an earlier action, so the clicks land
        // on the board opened by /tormetia and slot 32.
        return server.run("as " + who, "close", "/tormetia", "click 32", "tick 2", "click 49", "click " + targetSlot,
                "click " + amountSlot, "tick 2");
    }

    @Test
    @Order(1)
    void placeTakesTheAmountFromTheAccountAndRefusesCooldownAndTooLittleMoney() {
        // Alex's target list: Bob, Carl, Dave (not Alex himself)
        String out = place("Alex", 0, 13);
        assertTrue(out.contains("[to Alex] [TormeTia] You placed a bounty of 500.00G on Bob."), out);
        assertEquals(1500.0, eco().getAccountBalance(alex));
        assertEquals(500.0, server.core().getBountyManager().getTotalBounty(bob));

        // A second placement right after the first is refused. Alex's balance stays at 1500 and
        // Carl gets no bounty.
        String again = place("Alex", 1, 11);
        assertTrue(again.contains("[to Alex] [TormeTia] Could not place the bounty"), again);
        assertEquals(1500.0, eco().getAccountBalance(alex));
        assertEquals(0.0, server.core().getBountyManager().getTotalBounty(carl));

        // Carl has no money in his account
        String poor = place("Carl", 0, 11);
        assertTrue(poor.contains("[to Carl] [TormeTia] Could not place the bounty"), poor);
        assertFalse(server.core().getBountyManager().hasBounty(alex));
    }

    @Test
    @Order(2)
    void placeRulesRefuseSelfAndLessThanTheMinimum() {
        BountyManager bounties = server.core().getBountyManager();
        // Self-targeting and 99.0 are both refused without touching Dave's 1500. No cooldown row
        // is written, which leaves Dave free to place in the next test.
        assertFalse(bounties.placeBounty(dave, dave, 100.0));
        assertFalse(bounties.placeBounty(dave, carl, 99.0));
        assertEquals(1500.0, eco().getAccountBalance(dave));
        assertEquals(null, server.core().getDatabaseManager().queryLong(
                "SELECT last_placed FROM bounty_cooldowns WHERE uuid = ?", dave.toString()));
    }

    @Test
    @Order(3)
    void boardListsTargetsByTotal() {
        // Dave's target list: Alex, Bob, Carl
        assertTrue(place("Dave", 2, 15).contains("You placed a bounty of 1000.00G on Carl."));
        // Carl needs 100 in his account for the direct placement. It raises Bob's total to 500 +
        // 100 = 600.
        eco().depositAccount(carl, 100.0);
        assertTrue(server.core().getBountyManager().placeBounty(carl, bob, 100.0));
        String board = server.run("as Alex", "close", "/tormetia", "click 32", "tick 2");
        // Board slots follow the totals from highest down: Carl with 1000 takes slot 10, then Bob
        // with 600 takes slot 11.
        assertTrue(board.contains("slot 10: player_head x1 \"Carl\" | Bounty: 1000.00G"), board);
        assertTrue(board.contains("slot 11: player_head x1 \"Bob\" | Bounty: 600.00G"), board);
    }

    @Test
    @Order(4)
    void killingATargetPaysTheKillerAndClosesTheBounty() {
        // Three hits of 8 exceed a player's default 20 health, so Bob dies to Alex.
        String out = server.run("as Alex", "close", "attack Bob 8", "attack Bob 8", "attack Bob 8", "tick 2");
        assertTrue(out.contains("[to Alex] [TormeTia] You claimed a bounty of 600.00G!"), out);
        // The killer gets the full 600 total, including Carl's share: 1500 + 600 = 2100.
        assertEquals(2100.0, eco().getAccountBalance(alex));
        assertFalse(server.core().getBountyManager().hasBounty(bob));
        assertEquals(0, server.core().getDatabaseManager().queryInt(
                "SELECT COUNT(*) FROM bounties WHERE target_uuid = ? AND active = TRUE", bob.toString()));
        // Claiming Bob's bounty leaves the bounty on Carl untouched.
        assertEquals(1000.0, server.core().getBountyManager().getTotalBounty(carl));

        // a second kill of Bob pays nothing
        String again = server.run("attack Bob 30", "tick 2");
        assertFalse(again.contains("claimed a bounty"), again);
        assertEquals(2100.0, eco().getAccountBalance(alex));
    }
}
