/*
 * Checks the ability menu and ability casting end to end on one shared server started in boot and
 * stopped in stop, with each test creating its own character. Tests open the menu with /tormetia
 * and slot 41, raise the level with /prommoadmin setlevel, cast by holding an ability's icon item
 * and using it, and check the chat text together with state read from the survival, ability and
 * progression managers and from the ability_stats table.
 */
package de.tormetia.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tormetia.Server;
import de.tormetia.survival.SurvivalData;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ability menu (points, unlocking, selecting) and casting. Healers: Heal Wave, Purify, Spirit Link. */
class AbilityJobsTest {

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

    @Test
    void theMenuUnlocksWithAPointAndTheLevelAndSelectsAnUnlockedAbility() {
        // Class slot 15 gives the Healer, as the menu header shows.
        server.newCharacter("Hana", true, 11, 10, 15, 10);
        String out = server.run("/tormetia", "click 41", "tick 2");
        // At level 1 there are no points at all; Heal Wave is already unlocked, while Spirit Link
        // shows a gray dye because it is locked.
        assertTrue(out.contains("slot 4: nether_star x1 \"Ability Points\" | Class: Healer | Character level: 1 |   | Total points: 0 | Spent: 0 | Available: 0"), out);
        assertTrue(out.contains("slot 10: golden_apple x1 \"Heal Wave\""), out); // the first one is free
        assertTrue(out.contains("slot 12: gray_dye x1 \"Spirit Link\""), out);
        assertTrue(server.run("click 12").contains("[to Hana] [TormeTia] You have no ability points left."));

        // Level 10 brings 2 points in total, but Purify in slot 11 still needs level 12.
        server.run("/prommoadmin setlevel Hana 10", "/tormetia", "click 41", "tick 2");
        assertTrue(server.run("click 11").contains("[to Hana] [TormeTia] You need level 12 to unlock Purify."));
        // Unlocking Spirit Link spends 1 of the 2 points and changes its icon to a chain.
        out = server.run("click 12");
        assertTrue(out.contains("[to Hana] [TormeTia] Ability unlocked: Spirit Link"), out);
        assertTrue(out.contains("Total points: 2 | Spent: 1 | Available: 1"), out);
        assertTrue(out.contains("slot 12: chain x1 \"Spirit Link\""), out);

        // A second click on an unlocked ability makes it the active one, and Heal Wave now offers
        // to become active.
        out = server.run("click 12");
        assertTrue(out.contains("[to Hana] [TormeTia] Active ability: Spirit Link"), out);
        assertTrue(out.matches("(?s).*slot 12: chain [^\n]*✔ Active ability.*"), out);
        assertTrue(out.matches("(?s).*slot 10: golden_apple [^\n]*Click to make it your active ability.*"), out);
        assertEquals(AbilityType.SPIRIT_LINK, server.core().getAbilityManager().getActiveAbilityType(server.character("Hana")));
    }

    @Test
    void castingTheHeldAbilitySpendsManaStartsItsCooldownAndTrainsIt() {
        server.newCharacter("Ida", true, 11, 10, 15, 10);
        ServerPlayer ida = server.player("Ida");
        int id = server.character("Ida").getId();
        // At level 1, holding Heal Wave's icon is refused; the next line raises the level to 15
        // and unlocks Purify and Spirit Link.
        assertTrue(server.run("close", "hold golden_apple", "useitem").contains("[to Ida] [TormeTia] You need level 10 to use Heal Wave."));
        server.run("/prommoadmin setlevel Ida 15", "/tormetia", "click 41", "tick 2", "click 11", "click 12", "close");

        SurvivalData data = server.core().getSurvivalManager().getData(ida.getUUID());
        double mana = data.getMana();
        ida.setHealth(10);
        // Heal Wave costs 60 mana and heals from 10 to 16.5.
        String out = server.run("useitem");
        assertTrue(out.contains("[to Ida] [TormeTia] You used Heal Wave."), out);
        assertEquals(mana - 60, data.getMana(), 0.5);
        assertEquals(16.5f, ida.getHealth(), 1e-4); // 6 + 0.5 × ability level
        // A second cast during the cooldown is refused and costs no mana.
        assertTrue(server.run("useitem").contains("[to Ida] [TormeTia] Ability on cooldown: "));
        assertEquals(mana - 60, data.getMana(), 0.5);
        assertTrue(server.run("hold milk_bucket", "useitem").contains("[to Ida] [TormeTia] You used Purify."));
        // After Heal Wave and Purify, the remaining mana is below the 35 that Spirit Link needs.
        assertTrue(server.run("hold chain", "useitem").contains("[to Ida] [TormeTia] Not enough mana (35 needed)."));
        assertFalse(server.run("hold bread", "useitem").contains("[TormeTia]")); // no ability of the class has this icon

        AbilityProgressionManager apm = server.core().getAbilityProgressionManager();
        assertEquals(1, apm.getPlayerAbility(id, AbilityType.HEAL_WAVE).getUsageCount());
        assertEquals(0, apm.getPlayerAbility(id, AbilityType.SPIRIT_LINK).getUsageCount());
        // One cast gave 17 XP, so 63 more make the 80 that reach level 2.
        apm.addAbilityXP(ida, id, AbilityType.HEAL_WAVE, 63);
        assertEquals(2, apm.getPlayerAbility(id, AbilityType.HEAL_WAVE).getLevel()); // 17 + 63 = 80 XP
        server.run("leave");
        // After leave, the stored rows hold Heal Wave at level 2 with its single use, and Purify
        // unlocked with the 17 experience from its one cast.
        assertEquals(2, server.core().getDatabaseManager().queryInt(
                "SELECT level FROM ability_stats WHERE character_id = ? AND ability_name = 'HEAL_WAVE' AND usage_count = 1", id));
        assertEquals(17, server.core().getDatabaseManager().queryInt(
                "SELECT experience FROM ability_stats WHERE character_id = ? AND ability_name = 'PURIFY' AND unlocked", id));
    }

    @Test
    void tacticalReloadKeepsItsOwnCooldown() {
        // Era slot 15 with class slot 10 gives a Soldier.
        server.newCharacter("Sol", true, 15, 10, 10, 10); // Soldier
        server.run("/prommoadmin setlevel Sol 15", "/tormetia", "click 41", "tick 2", "click 11", "click 12", "close");
        assertTrue(server.run("hold gunpowder", "useitem").contains("[to Sol] [TormeTia] You used Tactical Reload."));
        // The second use is refused by the cooldown.
        assertTrue(server.run("useitem").contains("[to Sol] [TormeTia] Ability on cooldown: "));
    }

    @Test
    void repairMendsTheItemInTheOtherHand() {
        server.newCharacter("Eda", true, 15, 10, 11, 10); // Engineer
        // Engineer's ability in slot 12 is Repair, unlocked here at level 15.
        server.run("/prommoadmin setlevel Eda 15", "/tormetia", "click 41", "tick 2", "click 12", "close");
        // The anvil is Repair's icon in the main hand; the offhand sword starts at damage 100, and
        // 60 of it is mended at ability level 1.
        server.run("hold anvil", "offhand iron_sword[damage=100]");
        assertTrue(server.run("useitem").contains("[to Eda] [TormeTia] You used Repair."));
        assertEquals(40, server.player("Eda").getOffhandItem().getDamageValue()); // 50 + 10 × ability level
    }
}
