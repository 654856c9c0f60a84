/*
 * Checks player teleporting on one shared server: homes, /back (also after death), random teleport
 * with its cooldown and usage limit, warps and their operator rights, TPA requests with expiry,
 * and the teleport menu. Each test joins its own players under new names. at() turns a position
 * into block coordinates for comparison. Instead of waiting real time, the tests use field() to
 * reach private maps in the teleport and TPA managers and move stored timestamps back.
 */
package de.tormetia.teleport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tormetia.Server;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Homes, back, random teleport, warps, TPA and the teleport menu. */
class TeleportJobsTest {

    @TempDir
    static Path dir;
    static Server server;

    @BeforeAll
    static void boot() {
        server = new Server(dir);
    }

    @AfterAll
    static void stop() {
        server.run("stop");
    }

    private static String join(String name) {
        // Each player joins, 20 ticks pass, and the screen that opens on join is closed.
        return server.run("join " + name, "tick 20", "close");
    }

    private static String at(String name) {
        ServerPlayer p = server.player(name);
        // Block coordinates round fractional positions down, so teleport targets compare as whole
        // blocks.
        return p.blockPosition().getX() + " " + p.blockPosition().getY() + " " + p.blockPosition().getZ();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    @Test
    void homeAndBackAlsoAfterDeath() {
        join("Ann");
        String out = server.run("/home", "/back");
        assertTrue(out.contains("You have no home yet"), out);
        assertTrue(out.contains("There is no previous location to return to."), out);

        out = server.run("tp 5 64 5", "/sethome", "tp 80 64 80", "/home");
        assertTrue(out.contains("Home set to your current location.") && out.contains("Welcome home!"), out);
        assertEquals("5 64 5", at("Ann"));
        assertTrue(server.core().getDatabaseManager().queryString("SELECT location FROM player_homes WHERE uuid = ?",
                server.player("Ann").getUUID().toString()) != null);
        // Each teleport records where it left from, so /back alternates between 80 64 80 and 5 64
        // 5.
        server.run("/back");
        assertEquals("80 64 80", at("Ann"));
        server.run("/back");
        assertEquals("5 64 5", at("Ann"));

        // death: the place of death becomes the back point
        join("Cid");
        // Cid kills Ann at 30 64 -30; after two ticks she has respawned at 0 64 0.
        server.run("as Ann", "tp 30 64 -30", "as Cid", "attack Ann 100", "tick 2");
        assertEquals("0 64 0", at("Ann"));
        out = server.run("as Ann", "/back");
        assertTrue(out.contains("Teleported to your previous location."), out);
        assertEquals("30 64 -30", at("Ann"));
    }

    @Test
    void randomTeleportWithCooldownAndLimit() throws Exception {
        join("Rex");
        String out = server.run("/rtp");
        assertTrue(out.contains("Searching for a safe location...") && out.contains("Teleported to a random location!"), out);
        // The horizontal distance from the world origin ignores y.
        double dist = Math.hypot(server.player("Rex").getX(), server.player("Rex").getZ());
        assertTrue(dist >= 249 && dist <= 5001, "distance " + dist);
        // The player must stand on a solid block after landing.
        assertTrue(server.player("Rex").serverLevel().getBlockState(server.player("Rex").blockPosition().below()).isSolid());

        out = server.run("/rtp");
        assertTrue(out.contains("Random teleport is on cooldown. Try again in 5m."), out);

        // past the cooldown each time: at most five in two hours
        Map<UUID, Long> lastUse = field(server.core().getTeleportManager(), "rtpLastUse");
        UUID uuid = server.player("Rex").getUUID();
        for (int i = 0; i < 4; i++) {
            // Moving the last use back by 5 minutes plus 1 ms puts it just past the cooldown; this
            // and the first use make five.
            lastUse.put(uuid, lastUse.get(uuid) - 5 * 60 * 1000L - 1);
            assertTrue(server.run("/rtp").contains("Teleported to a random location!"));
        }
        lastUse.put(uuid, lastUse.get(uuid) - 5 * 60 * 1000L - 1);
        // The sixth random teleport runs into the limit, not the cooldown.
        out = server.run("/rtp");
        assertTrue(out.contains("You have used up your random teleports for now. Try again in"), out);
        // /back still returns to the position before the last random teleport.
        out = server.run("/back");
        assertTrue(out.contains("Teleported to your previous location."), out);
    }

    @Test
    void randomTeleportInTheNetherLandsBelowItsRoof() {
        join("Ned");
        String out = server.run("tp 0 64 0 minecraft:the_nether", "/rtp");
        assertTrue(out.contains("Teleported to a random location!"), out);
        // In the Nether the landing point stays below the roof, at y 64.
        assertEquals(64, server.player("Ned").getY());
    }

    @Test
    void warpsSetListUseDeleteAndNonOpRefused() {
        server.run("join Wes op", "tick 20", "close");
        String out = server.run("tp 10 64 10", "/setwarp spawn", "tp 50 64 50", "/setwarp Mine", "/warps");
        assertTrue(out.contains("Warp spawn set to your position.") && out.contains("Warp Mine set to your position."), out);
        assertTrue(out.contains("Warps: Mine, spawn"), out);
        assertEquals(2L, server.core().getDatabaseManager().queryLong("SELECT COUNT(*) FROM warps"));

        // The lookup ignores case, while the message repeats the name as typed.
        out = server.run("/warp SPAWN");
        assertTrue(out.contains("Teleported to warp SPAWN."), out);
        assertEquals("10 64 10", at("Wes"));
        assertTrue(server.run("/warp nowhere").contains("Unknown warp: nowhere"));

        join("Nia");
        // Nia is no operator: /setwarp and /delwarp are unknown to her, yet "/warp mine" still
        // takes her to Mine.
        out = server.run("/setwarp x", "/delwarp spawn", "/warp mine");
        assertTrue(out.contains("Unknown or incomplete command"), out);
        assertFalse(server.core().getWarpManager().exists("x"));
        assertEquals("50 64 50", at("Nia"));

        // The second delete fails, so deletion also ignores case and removes the row.
        out = server.run("as Wes", "/delwarp mine", "/delwarp mine", "/warps");
        assertTrue(out.contains("Warp mine deleted.") && out.contains("Unknown warp: mine") && out.contains("Warps: spawn"), out);
        assertEquals(1L, server.core().getDatabaseManager().queryLong("SELECT COUNT(*) FROM warps"));
        out = server.run("/delwarp spawn", "/warps");
        assertTrue(out.contains("No warps have been set."), out);
    }

    @Test
    void tpaRequestAcceptDenyAndExpiry() throws Exception {
        join("Tom");
        join("Una");
        // Una waits at 40 64 40; Tom also tries himself and an unknown name.
        String out = server.run("as Una", "tp 40 64 40", "as Tom", "/tpa Una", "/tpa Tom", "/tpa Nobody");
        assertTrue(out.contains("[to Una] [TormeTia] Tom wants to teleport to you."), out);
        assertTrue(out.contains("[to Tom] [TormeTia] Teleport request sent to Una."), out);
        assertTrue(out.contains("You cannot send a teleport request to yourself.") && out.contains("Player not found."), out);

        // A request is held by its target, so Tom has nothing to accept while Una does, once.
        out = server.run("/tpaccept", "as Una", "/tpaccept", "/tpaccept");
        assertTrue(out.contains("[to Tom] [TormeTia] You have no pending teleport request."), out);
        assertTrue(out.contains("[to Una] [TormeTia] Teleport request accepted."), out);
        assertTrue(out.contains("[to Una] [TormeTia] You have no pending teleport request."), out);
        assertEquals("40 64 40", at("Tom"));
        // An accepted request also leaves a back point for the one who moved.
        assertTrue(server.run("as Tom", "/back").contains("Teleported to your previous location."));

        out = server.run("/tpa Una", "as Una", "/tpdeny", "/tpdeny");
        assertTrue(out.contains("Teleport request denied.") && out.contains("You have no pending teleport request."), out);

        // a request older than 60 seconds is gone
        server.run("as Tom", "tp 0 64 7", "/tpa Una");
        // pending maps the target's UUID to a private request record.
        Map<UUID, Object> pending = field(server.core().getTpaManager(), "pending");
        Object request = pending.get(server.player("Una").getUUID());
        // The request type has a constructor taking the requester's UUID and the creation time in
        // milliseconds; the copy built from it is 61 s old, past the 60 s limit.
        Constructor<?> make = request.getClass().getDeclaredConstructor(UUID.class, long.class);
        make.setAccessible(true);
        pending.put(server.player("Una").getUUID(), make.newInstance(server.player("Tom").getUUID(), System.currentTimeMillis() - 61_000L));
        out = server.run("as Una", "/tpaccept");
        assertTrue(out.contains("You have no pending teleport request."), out);
        // The expired request moves no one, so Tom stays at 0 64 7.
        assertEquals("0 64 7", at("Tom"));
    }

    @Test
    void teleportMenuFromTheMainMenu() {
        server.run("join Ivo op", "tick 20", "close");
        // Four warps are set at one spot; Eve is made as a non-operator.
        server.run("tp 10 64 10", "/setwarp gate", "/setwarp hill", "/setwarp lake", "/setwarp moor");
        server.newCharacter("Eve", false, 11, 10, 10, 10);
        String out = server.run("close", "tp 7 64 7", "/tormetia", "click 40", "tick 2");
        assertTrue(out.contains("[menu Eve] Teleport"), out);
        assertTrue(out.contains("slot 12: compass x1 \"Go Home\" | No home set"), out);
        // gate and moor are the first and last of the four warps, shown from slot 19 on.
        assertTrue(out.contains("slot 19: ender_eye x1 \"gate\"") && out.contains("slot 22: ender_eye x1 \"moor\""), out);

        // Slot 12 goes home, 16 goes back, and 10 sets the home; the refreshed menu then shows the
        // home as set.
        out = server.run("click 12", "click 16", "click 10");
        assertTrue(out.contains("You have no home yet") && out.contains("There is no previous location"), out);
        assertTrue(out.contains("Home set to your current location.") && out.contains("| Home is set |"), out);

        out = server.run("click 19");
        // A warp click teleports and closes the menu, so it is reopened before each later click.
        assertTrue(out.contains("Teleported to warp gate.") && out.contains("[menu Eve] closed"), out);
        assertEquals("10 64 10", at("Eve"));
        server.run("/tormetia", "click 40", "tick 2");
        assertTrue(server.run("click 12").contains("Welcome home!"));
        assertEquals("7 64 7", at("Eve"));
        server.run("/tormetia", "click 40", "tick 2");
        assertTrue(server.run("click 16").contains("Teleported to your previous location."));
        assertEquals("10 64 10", at("Eve"));
        server.run("/tormetia", "click 40", "tick 2");
        out = server.run("click 14");
        assertTrue(out.contains("Teleported to a random location!"), out);
        server.run("/tormetia", "click 40", "tick 2");
        assertTrue(server.run("click 14").contains("Random teleport is on cooldown."));
        // Slot 31 returns to the main menu.
        assertTrue(server.run("click 31", "tick 2").contains("[menu Eve] TormeTia"));
        // The warps are deleted because the warps test asserts the exact list and count, and the
        // run order of these tests is not fixed.
        server.run("as Ivo", "/delwarp gate", "/delwarp hill", "/delwarp lake", "/delwarp moor");
    }
}
