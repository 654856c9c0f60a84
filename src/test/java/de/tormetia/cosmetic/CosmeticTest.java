/*
 * Tests the cosmetic shop on one scripted server shared by the class: buying, equipping and
 * unequipping trails, auras, titles and hats, and restoring them after a rejoin or a character
 * switch. Each test creates its own operator character and reads prices from the refusal messages
 * and the account balance. Results are checked in the particle, title and hat managers, the
 * scoreboard team prefix, armour stands near the player and active rows of the cosmetics table.
 */
package de.tormetia.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tormetia.Server;
import de.tormetia.TormeTia;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cosmetic menu, trails and auras, titles, hats, restore on join and switch. */
class CosmeticTest {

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

    /** A fresh player with a character, standing in the cosmetic menu. */
    private static UUID player(String name) {
        server.newCharacter(name, true, 11, 10, 10, 10);
        // Creating the character leaves a menu open, which is closed here so each test starts from
        // none.
        server.run("close");
        return server.player(name).getUUID();
    }

    private static String open(int category) {
        // Slot 34 opens cosmetics; the category slot is 11 for trails, 13 for titles, 15 for auras
        // or 17 for hats.
        return server.run("/tormetia", "tick 2", "click 34", "tick 2", "click " + category, "tick 2");
    }

    private static double account(UUID uuid) {
        return server.core().getEconomyManager().getAccountBalance(uuid);
    }

    private static Integer activeRows(UUID uuid, String id) {
        return server.core().getDatabaseManager().queryInt(
                "SELECT COUNT(*) FROM cosmetics WHERE uuid = ? AND cosmetic_id = ? AND active = TRUE", uuid.toString(), id);
    }

    /** The armour stands within 3 blocks of the player. */
    private static List<ArmorStand> stands(ServerPlayer player) {
        Vec3 at = player.position();
        // The box reaches 3 blocks each way and only covers the player's current level.
        return player.serverLevel().getEntitiesOfClass(ArmorStand.class,
                new AABB(at.add(-3, -3, -3), at.add(3, 3, 3)));
    }

    @Test
    void menuShowsTrailsTitlesAurasAndHats() {
        player("Menu");
        String out = server.run("/tormetia", "tick 2", "click 34");
        assertTrue(out.contains("[menu Menu] Cosmetics"), out);
        for (String item : new String[] {"slot 11: blaze_powder", "slot 13: name_tag", "slot 15: amethyst_shard", "slot 17: leather_helmet"}) {
            assertTrue(out.contains(item), item + " in " + out);
        }
        out = server.run("tick 2", "click 17");
        assertTrue(out.contains("[menu Menu] Hats") && out.contains("\"Flower Crown\" | Price: 250.00G"), out);
        // Slot 31 leads from a category back to the cosmetics menu.
        out = server.run("tick 2", "click 31");
        assertTrue(out.contains("[menu Menu] Cosmetics"), out);
    }

    @Test
    void trailsAndAurasAreBoughtOnceThenToggledAndRendered() {
        UUID uuid = player("Trail");
        ParticleEffect particles = server.core().getParticleEffect();
        // A new character's account starts empty, so the 200.00G heart trail is refused and
        // nothing is shown.
        String out = open(11) + server.run("click 0");
        assertTrue(out.contains("You need 200.00G to unlock this."), out);
        assertNull(particles.getTrail(uuid));
        assertFalse(server.core().getCosmeticManager().hasCosmetic(uuid, "HEART_TRAIL"));

        server.run("/prommoadmin give Trail 1000");
        // Heart costs 200 and smoke 100; clicking the owned heart again re-equips it for free, so
        // 1000 − 300 = 700.
        out = server.run("click 0", "tick 2", "click 1", "tick 2", "click 0");
        assertTrue(out.contains("Trail equipped: Heart Trail") && out.contains("Trail equipped: Smoke Trail"), out);
        assertEquals(700.0, account(uuid), "the second click on the heart trail is free");
        assertEquals(ParticleEffect.CosmeticParticle.HEART_TRAIL, particles.getTrail(uuid));
        assertEquals(1, activeRows(uuid, "HEART_TRAIL"));
        // Only the equipped trail keeps an active row; equipping another clears the old flag.
        assertEquals(0, activeRows(uuid, "SMOKE_TRAIL"));

        // In auras, slot 12 costs 1500, more than the 700 left; slot 0's Flame Aura costs 500,
        // leaving 200.
        out = server.run("tick 2", "click 31", "tick 2", "click 15", "tick 2", "click 12", "tick 2", "click 0");
        assertTrue(out.contains("You need 1500.00G") && out.contains("Aura equipped: Flame Aura"), out);
        assertEquals(200.0, account(uuid));
        assertEquals(ParticleEffect.CosmeticParticle.FLAME_AURA, particles.getAura(uuid));
        assertEquals(ParticleEffect.CosmeticParticle.HEART_TRAIL, particles.getTrail(uuid), "aura and trail coexist");

        // the render timer (every 5 ticks) draws both without failing
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is captured for 20 ticks, four runs of the 5-tick timer, and is put back
        // in finally even if run throws.
        System.setErr(new PrintStream(log, true));
        try {
            server.run("tick 20");
        } finally {
            System.setErr(err);
        }
        assertFalse(log.toString().contains("Scheduled task failed"), log.toString());

        // Clicking the equipped aura again removes it.
        out = server.run("tick 2", "click 0");
        assertTrue(out.contains("Aura removed."), out);
        assertNull(particles.getAura(uuid));
        assertEquals(0, activeRows(uuid, "FLAME_AURA"));
    }

    @Test
    void titlesAreBoughtAndShownThroughTheScoreboardTeam() {
        UUID uuid = player("Titled");
        String out = open(13) + server.run("click 2");
        assertTrue(out.contains("You need 100.00G to unlock this."), out);

        // Novice is set although no money was given, so it costs nothing.
        out = server.run("tick 2", "click 0");
        assertTrue(out.contains("Title set: Novice"), out);
        PlayerTeam team = server.core().getServer().getScoreboard().getPlayersTeam("Titled");
        // The title shows as the prefix of the player's scoreboard team.
        assertEquals("[Novice] ", team.getPlayerPrefix().getString());

        server.run("/prommoadmin give Titled 500");
        out = server.run("click 3");
        assertTrue(out.contains("Title set: Veteran"), out);
        // Veteran takes 300 of the 500, leaving 200.
        assertEquals(200.0, account(uuid));
        assertEquals("[Veteran] ", server.core().getServer().getScoreboard().getPlayersTeam("Titled").getPlayerPrefix().getString());

        out = server.run("tick 2", "click 3");
        // Clicking the active title again clears it and removes the player's team.
        assertTrue(out.contains("Title removed."), out);
        assertNull(server.core().getServer().getScoreboard().getPlayersTeam("Titled"));
        assertNull(server.core().getTitleManager().getActiveTitle(uuid));
    }

    @Test
    void hatStandFollowsThePlayerAndIsRemovedOnLogout() {
        UUID uuid = player("Hatter");
        ServerPlayer player = server.player("Hatter");
        server.run("/prommoadmin give Hatter 1100", "tp 40 64 -20");
        // The Crown takes 800 of the 1100, so slot 4's 1200 hat is then out of reach.
        String out = open(17) + server.run("click 0", "tick 2", "click 4");
        assertTrue(out.contains("Hat equipped: Crown") && out.contains("You need 1200.00G to unlock this."), out);
        List<ArmorStand> stands = stands(player);
        assertEquals(1, stands.size());
        assertTrue(stands.get(0).getItemBySlot(EquipmentSlot.HEAD).is(Items.GOLDEN_HELMET));

        server.run("tp 45 64 -20", "tick 2");
        // The stand follows to x 45 and sits 1.75 above the player's feet at y 64.
        assertEquals(45.0, stands.get(0).getX());
        assertEquals(65.75, stands.get(0).getY());

        out = server.run("click 5");
        assertTrue(out.contains("Hat equipped: Flower Crown"), out);
        // 1100 − 800 − 250 = 50 after the Flower Crown replaces the Crown.
        assertEquals(50.0, account(uuid));
        assertEquals(1, stands(player).size(), "the crown's stand is gone");
        assertTrue(stands(player).get(0).getItemBySlot(EquipmentSlot.HEAD).is(Items.POPPY));
        server.run("close", "tp 0 64 0 minecraft:the_nether", "tick 2");
        // stands() searches the player's current level, so a match in the nether means the stand
        // changed level with the player.
        assertEquals(1, stands(player).size(), "the hat follows into the nether");

        server.run("leave");
        // Logging out removes the stand and forgets the hat.
        assertTrue(stands(player).isEmpty());
        assertNull(server.core().getHatManager().getHat(uuid));
    }

    @Test
    void activeCosmeticsAreRestoredOnJoinAndAfterASwitch() {
        UUID uuid = player("Restore");
        server.run("/prommoadmin give Restore 2000");
        open(11);
        // Equips Cloud Trail, Enchant Aura, the Expert title and the Santa hat through their
        // category slots, then leaves.
        server.run("click 3", "tick 2", "click 31", "tick 2", "click 15", "tick 2", "click 1", "tick 2",
                "click 31", "tick 2", "click 13", "tick 2", "click 4", "tick 2", "click 31", "tick 2", "click 17",
                "tick 2", "click 2", "tick 2", "leave", "tick 2");
        TormeTia core = server.core();
        // Leaving drops the trail and the hat from memory, so what follows proves a restore.
        assertNull(core.getParticleEffect().getTrail(uuid));
        assertNull(core.getHatManager().getHat(uuid));

        // After rejoining, 20 ticks and a click on slot 10 must bring back all four cosmetics.
        server.run("join Restore op", "tick 20", "click 10", "tick 2");
        assertRestored(core, uuid);

        // a second character, then back to the first one
        server.run("close", "/tormetia", "tick 2", "click 49", "tick 3", "click 49", "tick 20", "click 15", "tick 3",
                "click 11", "tick 3", "click 11", "tick 3", "click 11", "tick 12", "close");
        // Clearing them by hand makes sure the switch back, not leftover state, restores them.
        core.getParticleEffect().removeEffect(uuid);
        core.getHatManager().removeHat(uuid);
        core.getTitleManager().removeTitle(uuid);
        String out = server.run("/tormetia", "tick 2", "click 49", "tick 3", "click 10", "tick 2");
        assertTrue(out.contains("You are now playing Restore."), out);
        assertRestored(core, uuid);
        // Exactly one stand is found, so the restore did not add a second hat.
        assertEquals(1, stands(server.player("Restore")).size());
    }

    private static void assertRestored(TormeTia core, UUID uuid) {
        assertEquals(ParticleEffect.CosmeticParticle.CLOUD_TRAIL, core.getParticleEffect().getTrail(uuid));
        assertEquals(ParticleEffect.CosmeticParticle.ENCHANT_AURA, core.getParticleEffect().getAura(uuid));
        assertEquals(TitleManager.PlayerTitle.EXPERT, core.getTitleManager().getActiveTitle(uuid));
        assertEquals("[Expert] ", core.getServer().getScoreboard().getPlayersTeam("Restore").getPlayerPrefix().getString());
        assertEquals(HatManager.PlayerHat.SANTA, core.getHatManager().getHat(uuid));
    }
}
