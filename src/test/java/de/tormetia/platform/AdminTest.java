/*
 * Boots one server with the op character Admin and checks the admin command set by running
 * commands and searching the echoed chat, kick, menu and broadcast lines. The tests share this
 * server, so players that join under other names leave again, or are kicked, before their test
 * ends, and the world test teleports back to the overworld. Beyond commands it checks the admin
 * and inventory menus, and two helpers that act without any command: hotbar refilling after
 * eating, and doors that open when a player is near.
 */
package de.tormetia.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tormetia.Server;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.DoorBlock;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Moderation, admin tools, world management and the always-on helpers, on one booted server. */
class AdminTest {
    @TempDir
    static Path dir;
    static Server server;

    @BeforeAll
    static void boot() {
        server = new Server(dir);
        server.newCharacter("Admin", true, 11, 10, 10, 10);
        // Closes the menu left open after the character was created, so later commands start with
        // no menu.
        server.run("close");
    }

    @AfterAll
    static void stop() {
        server.run("stop");
    }

    @Test
    void helpVersionReloadAndNonOpsRefused() {
        String out = server.run("as Admin", "/prommoadmin", "/prommoadmin version", "/prommoadmin reload");
        assertTrue(out.contains("/prommoadmin ban <player> [reason]") && out.contains("Version 1.1.0")
                && out.contains("Configuration reloaded."), out);
        // Nemo joins without op, so the admin command is unknown to him.
        out = server.run("join Nemo", "/prommoadmin version", "leave");
        assertTrue(out.contains("[to Nemo] Unknown or incomplete command"), out);
    }

    @Test
    void banKeepsAPlayerOutUntilUnbanned() {
        // The tick lets the ban kick take effect before Bert tries to rejoin.
        String out = server.run("join Bert", "as Admin", "/prommoadmin ban Bert griefing", "tick", "join Bert");
        assertTrue(out.contains("[kick Bert] You are banned from this server. | Reason: griefing"), out);
        assertTrue(server.run("as Admin", "/prommoadmin ban Ghost").contains("does not know a player"));
        // Unbanning lets the same name join normally, proven by the join message.
        out = server.run("/prommoadmin unban Bert", "join Bert", "leave");
        assertTrue(out.contains("[to Bert] Bert joined the game"), out);
    }

    @Test
    void muteKeepsChatFromOthersAcrossRejoin() {
        // Leaving and rejoining checks that the mute is kept on the player as a tag, not only in
        // the current session.
        server.run("join Mia", "as Admin", "/prommoadmin mute Mia", "as Mia", "leave", "join Mia");
        assertTrue(server.player("Mia").getTags().contains("tormetia_muted"));
        String out = server.run("chat hello");
        // A muted player's chat reaches nobody, so no line with his message appears.
        assertFalse(out.contains("<Mia> hello"), out);
        out = server.run("as Admin", "/prommoadmin unmute Mia", "as Mia", "chat hello", "leave");
        assertTrue(out.contains("[to Admin] <Mia> hello"), out);
    }

    @Test
    void kickAndBroadcast() {
        String out = server.run("join Kai", "as Admin", "/prommoadmin kick Kai spamming", "tick",
                "/prommoadmin broadcast Restart soon");
        assertTrue(out.contains("[kick Kai] spamming") && out.contains("[to Admin] [Broadcast] Restart soon"), out);
        // A kicked player is no longer in the player list.
        assertEquals(null, server.player("Kai"));
    }

    @Test
    void maintenanceKicksAndKeepsOutNonOps() {
        // Max is already online and is kicked when maintenance starts; Nia is refused when she
        // joins afterwards.
        String out = server.run("join Max", "as Admin", "/prommoadmin maintenance on", "tick", "join Nia", "tick");
        assertTrue(out.contains("[kick Max] The server is under maintenance.") && out.contains("[kick Nia]"), out);
        assertTrue(server.core().getServerState().isMaintenanceMode());
        // Once maintenance is off, Nia joins without being kicked.
        out = server.run("as Admin", "/prommoadmin maintenance off", "join Nia", "tick", "leave");
        assertFalse(out.contains("[kick Nia]"), out);
    }

    @Test
    void levelXpHealTeleportAndGameMode() {
        server.newCharacter("Lea", false, 15, 10, 10, 10);
        // Lea is first moved away from Admin so the later teleport has a distance to cover.
        server.run("close", "tp 50 64 50", "as Admin", "/prommoadmin setlevel Lea 7", "/prommoadmin addxp Lea 60");
        assertEquals(7, server.character("Lea").getLevel());
        assertEquals(60, server.character("Lea").getExperience());
        // Levels above 100 are refused, and the level of 7 set before stays.
        assertTrue(server.run("/prommoadmin setlevel Lea 500").contains("must not be more than 100"));
        server.player("Lea").setHealth(3);
        server.character("Lea").setMana(1);
        // One heal restores both health and mana to their maxima.
        server.run("/prommoadmin heal Lea", "/prommoadmin tp Lea Admin", "/prommoadmin gm Lea creative");
        assertEquals(server.player("Lea").getMaxHealth(), server.player("Lea").getHealth());
        assertEquals(server.character("Lea").getMaxMana(), server.character("Lea").getMana());
        assertEquals(server.player("Admin").blockPosition(), server.player("Lea").blockPosition());
        assertEquals(GameType.CREATIVE, server.player("Lea").gameMode());
        // A game mode name the command does not know is refused.
        assertTrue(server.run("/prommoadmin gm Lea flying").contains("Unknown game mode"));
        server.run("as Lea", "leave");
    }

    @Test
    void invseeIsReadOnlyAndLeadsToThePlayerMenu() {
        server.run("join Ivo", "hold bread 5", "as Admin");
        // Slot 27 of the inventory view shows Ivo's first inventory slot; clicking it must not
        // take the bread.
        String out = server.run("/prommoadmin invsee Ivo", "click 27");
        assertTrue(out.contains("[menu Admin] Inventory: Ivo") && out.contains("slot 27: bread x5"), out);
        assertEquals(5, server.player("Ivo").getInventory().getItem(0).getCount());
        // Slot 53 leads from the inventory view to the admin menu for the same player.
        out = server.run("click 53");
        assertTrue(out.contains("[menu Admin] Admin: Ivo") && out.contains("/prommoadmin heal Ivo"), out);
        server.run("close", "as Ivo", "leave");
    }

    @Test
    void adminMenuAndReset() {
        server.newCharacter("Rex", false, 11, 10, 10, 10);
        server.run("close", "as Admin", "/prommoadmin setlevel Rex 9", "/prommoadmin addxp Rex 20");
        String out = server.run("/prommoadmin gui");
        assertTrue(out.contains("[menu Admin] Admin Panel") && out.contains("\"Rex\""), out);
        // Reads Rex's slot from the menu text: a line such as slot 12: player_head x1 "Rex",
        // trimmed and split on spaces and colons, gives "12" as its second part.
        int rex = out.lines().filter(l -> l.contains("\"Rex\"")).findFirst().map(l -> l.trim().split("[ :]")[1])
                .map(Integer::parseInt).orElseThrow();
        // Slot 19 of Rex's admin menu resets only his XP; the level of 9 stays.
        out = server.run("click " + rex, "click 19");
        assertTrue(out.contains("Reset the XP of Rex's character."), out);
        assertEquals(9, server.character("Rex").getLevel());
        assertEquals(0, server.character("Rex").getExperience());
        // Slot 20 resets the level to 1.
        server.run("click 20");
        assertEquals(1, server.character("Rex").getLevel());
        // An unknown reset type and an unknown player name are both refused.
        out = server.run("/prommoadmin reset Rex everything", "/prommoadmin reset Nemo all", "close");
        assertTrue(out.contains("Unknown reset type") && out.contains("Player not found"), out);
        server.run("as Rex", "leave");
    }

    @Test
    void adminBroadcastTypedInChat() {
        // Slot 49 of the admin panel makes the next chat line from Admin a broadcast instead of a
        // chat message.
        String out = server.run("as Admin", "/prommoadmin gui", "click 49", "chat Event at the arena!");
        assertTrue(out.contains("[to Admin] [Broadcast] Event at the arena!") && out.contains("[TormeTia] Broadcast sent."), out);
    }

    @Test
    void spawnAndWorlds() {
        // Admin stands at 10 70 -5 so setspawn has a known position to store.
        String out = server.run("as Admin", "tp 10 70 -5", "/prommoadmin setspawn", "/prommoadmin world list",
                "/prommoadmin world tp the_nether", "/prommoadmin world tp nowhere",
                "/prommoadmin createworld arena1 ARENA MODERN");
        assertEquals(new BlockPos(10, 70, -5), server.host.server().overworld().getSharedSpawnPos());
        assertTrue(out.contains("minecraft:the_end [WILDERNESS, MEDIEVAL]") && out.contains("World not found: nowhere")
                && out.contains("The world could not be created."), out);
        // Returning to the overworld keeps other tests, which place blocks and doors there,
        // unaffected by this one.
        server.run("/prommoadmin world tp overworld");
    }

    @Test
    void emptiedHotbarSlotIsRefilledAndPartialStacksToppedOff() {
        server.run("join Sam", "tick 20", "close");
        Inventory inv = server.player("Sam").getInventory();
        // Slots 0 and 1 are hotbar slots; slots 20 to 22 hold the reserve stacks.
        inv.setItem(0, new ItemStack(Items.BREAD, 1));
        inv.setItem(1, new ItemStack(Items.COD, 10));
        inv.setItem(20, new ItemStack(Items.BREAD, 7));
        inv.setItem(21, new ItemStack(Items.COD, 30));
        inv.setItem(22, new ItemStack(Items.APPLE, 3));
        // Eating the single bread empties slot 0, which is refilled by the 7 bread from slot 20;
        // the 10 cod in slot 1 are topped off by the 30 from slot 21 to 40.
        server.run("eat", "tick 20");
        assertEquals(7, inv.getItem(0).getCount());
        assertTrue(inv.getItem(20).isEmpty());
        assertEquals(40, inv.getItem(1).getCount());
        // The apples match no hotbar stack, so they stay where they are.
        assertEquals(3, inv.getItem(22).getCount());
        server.run("leave");
    }

    @Test
    void doorsOpenNearAPlayerAndCloseAfterHeLeft() {
        // Dan stands about 1.6 blocks from the first door and about 7.8 blocks from the second.
        server.run("join Dan", "tick 20", "close", "tp 200.5 64 0.5", "place oak_door 202 64 0", "place oak_door 206 64 6", "tick 10");
        var level = server.host.server().overworld();
        assertTrue(level.getBlockState(new BlockPos(202, 64, 0)).getValue(DoorBlock.OPEN));
        assertFalse(level.getBlockState(new BlockPos(206, 64, 6)).getValue(DoorBlock.OPEN));
        // After moving about 19 blocks away and 40 ticks, the first door is shut again.
        server.run("tp 220 64 0", "tick 40");
        assertFalse(level.getBlockState(new BlockPos(202, 64, 0)).getValue(DoorBlock.OPEN));
        server.run("leave");
    }
}
