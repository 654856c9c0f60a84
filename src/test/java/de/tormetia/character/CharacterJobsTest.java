/*
 * Drives one shared server through scripted player commands and menu clicks to check the character
 * system end to end: first join and hub routing, the creation wizard for each era, switching and
 * deleting characters, level-gated gear and the health menu. The server is started once in boot
 * and stopped in stop, so all tests share its world, config and database. Each test therefore uses
 * its own player name and ends with leave. Assertions search the text that run returns and also
 * read state directly from the managers reached through core().
 */
package de.tormetia.character;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tormetia.Server;
import de.tormetia.era.Era;
import de.tormetia.platform.ItemRestrictionListener;
import de.tormetia.survival.Disease;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Hub, creation wizard, select/switch, delete, per-character state, level gates, health menu. */
class CharacterJobsTest {

    /**
     * JUnit creates this folder once for the class and it becomes the server's root;
     * creationOverTheLimitIsRefused edits config/tormetia/characters.yml beneath it.
     */
    @TempDir
    static Path dir;
    /**
     * Static because it is built once in boot and reused by every test; run takes a series of
     * commands and returns the output they produce, which the assertions search.
     */
    static Server s;

    @BeforeAll
    static void boot() {
        s = new Server(dir);
    }

    @AfterAll
    static void stop() {
        s.run("stop");
    }

    /** From the main menu: characters (49), new character (49), then the four wizard steps. */
    private static String anotherCharacter(int era, int race, int characterClass, int profession) {
        // The slot numbers pass straight through to the wizard steps: in these tests 11 picks
        // Medieval and 15 picks Modern, as the wizard test asserts.
        return s.run("/pm", "click 49", "tick 3", "click 49", "tick 3", "click " + era, "tick 3", "click " + race,
                "tick 3", "click " + characterClass, "tick 3", "click " + profession, "tick 12");
    }

    /** From the main menu: characters (49), then a click on the head in {@code slot}. */
    private static String characterHead(int slot, String... then) {
        // Opening the list runs on its own, so the returned text starts with the click's output,
        // which holds the switch message, followed by the output of the then steps such as inv.
        s.run("/pm", "click 49", "tick 3");
        String out = s.run("click " + slot);
        return out + s.run(then);
    }

    @Test
    void hubRoutesByCharacterStateAndRefusesTheConsole() {
        // A player with no character is greeted and sent toward the wizard.
        String out = s.run("join Hana", "tick 20");
        assertTrue(out.contains("Welcome! Let's create your first character."), out);
        // Closing the menu and running /tormetia reopens the wizard at the era step.
        assertTrue(s.run("close", "/tormetia").contains("[menu Hana] Choose your Era"));
        // Finishes the wizard: era 11, then slot 10 for race, class and profession, then waits for
        // the character to be created.
        s.run("click 11", "tick 3", "click 10", "tick 3", "click 10", "tick 3", "click 10", "tick 12");
        assertTrue(s.run("close", "/pm").contains("[menu Hana] TormeTia"));

        // After a rejoin with a stored character, the hub routes to the character list instead of
        // the wizard.
        out = s.run("leave", "join Hana", "tick 20");
        assertTrue(out.contains("Choose the character you want to play."), out);
        assertTrue(s.run("close", "/tormetia").contains("[menu Hana] Your Characters"));

        // Issues /tormetia from the server's own command source, which is not a player; the
        // refusal shows up on the next tick with the console prefix.
        s.host.server().getCommands().performPrefixedCommand(s.host.server().createCommandSourceStack(), "/tormetia");
        assertTrue(s.run("tick").contains("[console] [TormeTia] Only players can use this command."));
        s.run("leave");
    }

    @Test
    void wizardFiltersByEraStoresTheCharacterOpensItsWalletAndGivesTheKit() {
        // Era slot 15 is Modern; race, class and profession all take slot 11.
        String out = s.newCharacter("Mia", false, 15, 11, 11, 11);
        assertTrue(out.contains("Era chosen: Modern"), out);
        // Keeps only the class step's output, so names from the profession menu cannot affect the
        // check.
        String classes = out.substring(out.indexOf("Choose your Class"), out.indexOf("Choose your Profession"));
        assertTrue(classes.contains("\"Soldier\"") && !classes.contains("\"Warrior\""), classes);
        assertTrue(out.contains("Your character is ready."), out);

        GameCharacter c = s.character("Mia");
        // Reads back through the character manager: exactly one stored character, with the same id
        // as the active one, the Modern era and the player's name.
        List<GameCharacter> stored = s.core().getCharacterManager().listCharacters(s.player("Mia").getUUID());
        assertEquals(1, stored.size());
        assertEquals(c.getId(), stored.get(0).getId());
        assertEquals(Era.MODERN, stored.get(0).getEra());
        assertEquals("Mia", stored.get(0).getName());
        assertEquals(100.0, s.core().getEconomyManager().getCharacterBalance(c.getId()));
        out = s.run("inv");
        assertTrue(out.contains("bread x16") && out.contains("slot 38: leather_chestplate"), out);

        // Medieval offers its own classes and professions, not the modern ones.
        out = s.run("/pm", "click 49", "tick 3", "click 49", "tick 3", "click 11", "tick 3", "click 10", "tick 3");
        // Reopening the wizard with era 11 and race 10 lists only medieval classes at the class
        // step.
        assertTrue(out.contains("\"Warrior\"") && !out.contains("\"Soldier\""), out);
        out = s.run("click 10", "tick 3");
        assertTrue(out.contains("\"Miner\"") && !out.contains("\"Electrician\""), out);
        s.run("leave");
    }

    @Test
    void newCharacterWhilePlayingStartsWithTheKitOnlyAndTheOldOneKeepsItsItems() {
        s.newCharacter("Nils", false, 11, 10, 10, 10);
        int first = s.character("Nils").getId();
        // The diamonds and the position belong to Nils and must stay with that character, not move
        // to the next one.
        s.run("hold diamond 3", "tp 10 64 10");
        // Creating a character while playing switches to it as Nils-2, carrying only the starting
        // kit with a wooden sword in slot 0.
        anotherCharacter(15, 10, 10, 10);
        assertEquals("Nils-2", s.character("Nils").getName());
        String out = s.run("inv");
        assertFalse(out.contains("diamond"), out);
        assertTrue(out.contains("slot 0: wooden_sword"), out);

        // The head in slot 10 is the first character; selecting it restores its id, its diamonds
        // and its saved position 10 64 10.
        out = characterHead(10, "tick 3", "inv");
        assertTrue(out.contains("You are now playing Nils."), out);
        assertEquals(first, s.character("Nils").getId());
        assertTrue(out.contains("diamond x3") && out.contains("at minecraft:overworld 10 64 10"), out);
        s.run("leave");
    }

    @Test
    void creationOverTheLimitIsRefused() throws Exception {
        s.newCharacter("Olaf", true, 11, 10, 10, 10);
        Path yml = dir.resolve("config/tormetia/characters.yml");
        // The original text is kept so the finally block can put back the limit of 5 for the other
        // tests on the shared server.
        String config = Files.readString(yml);
        // The wizard is taken up to the profession step before the limit is lowered, so the limit
        // is checked while the wizard is already open.
        s.run("/pm", "click 49", "tick 3", "click 49", "tick 3", "click 11", "tick 3", "click 10", "tick 3", "click 10",
                "tick 3");
        try {
            // With one character stored, a limit of 1 is already reached; the reload picks up the
            // edited file and click 10 chooses the profession, where creation is refused.
            Files.writeString(yml, config.replace("max-characters: 5", "max-characters: 1"));
            String out = s.run("/prommoadmin reload", "click 10", "tick 12");
            assertTrue(out.contains("You have reached the maximum number of characters."), out);
            assertEquals(1, s.core().getCharacterManager().getCharacterCount(s.player("Olaf").getUUID()));
            out = s.run("/pm", "click 49", "tick 3");
            // The character list now shows a barrier in place of the new-character button at slot
            // 49.
            assertTrue(out.contains("slot 49: barrier x1 \"Character limit reached\""), out);
        } finally {
            Files.writeString(yml, config);
            s.run("/prommoadmin reload", "leave");
        }
    }

    @Test
    void switchSavesTheCurrentCharacterAndRestoresTheOther() {
        s.newCharacter("Pia", false, 11, 10, 10, 10);
        anotherCharacter(15, 10, 10, 10);
        s.run("hold coal 5", "tp 7 64 -3");
        // Pia-2 is the active character; the coal, the position and a mana of 30 are its state,
        // which the switch must store.
        s.core().getSurvivalManager().getData(s.player("Pia").getUUID()).setMana(30);

        // Switching to Pia shows none of Pia-2's coal, and mana is back at 100.
        String out = characterHead(10, "tick 3", "inv");
        assertTrue(out.contains("You are now playing Pia."), out);
        assertFalse(out.contains("coal"), out);
        assertEquals(100.0, s.core().getSurvivalManager().getData(s.player("Pia").getUUID()).getMana());

        // Switching back restores the coal, the position 7 64 -3 and the mana of 30.
        out = characterHead(11, "tick 3", "inv");
        assertTrue(out.contains("You are now playing Pia-2."), out);
        assertTrue(out.contains("coal x5") && out.contains("at minecraft:overworld 7 64 -3"), out);
        assertEquals(30.0, s.core().getSurvivalManager().getData(s.player("Pia").getUUID()).getMana());

        // Picking the character already played opens the main menu and keeps the live state.
        s.run("hold gold_ingot 2", "tp 4 64 4");
        // Pia-2 is already being played, so the click opens the main menu and neither saves nor
        // reloads: the gold and the position set after the last switch are still there.
        out = characterHead(11, "tick 3", "inv");
        assertTrue(out.contains("[menu Pia] TormeTia"), out);
        assertTrue(out.contains("gold_ingot x2") && out.contains("at minecraft:overworld 4 64 4"), out);
        s.run("leave");
    }

    @Test
    void deleteAsksFirstThenRemovesTheCharacterAndItsData() {
        s.newCharacter("Rolf", false, 11, 10, 10, 10);
        int first = s.character("Rolf").getId();
        anotherCharacter(15, 10, 10, 10);
        int second = s.character("Rolf").getId();

        s.run("/pm", "click 49", "tick 3");
        // A right click on a head opens a confirmation instead of selecting the character.
        String out = s.run("click 10 right", "tick 3");
        assertTrue(out.contains("[menu Rolf] Delete Character?"), out);
        // Slot 15 of the confirmation goes back to the list, and the character is still stored.
        assertTrue(s.run("click 15").contains("[menu Rolf] Your Characters"));
        assertNotNull(s.core().getCharacterManager().getCharacterById(s.player("Rolf").getUUID(), first));

        // Deleting the other character keeps the one being played as it is.
        s.run("close", "hold coal 4");
        // Rolf-2 is active and holding coal while the first character, in slot 10, is deleted
        // through slot 11 of the confirmation.
        s.run("/pm", "click 49", "tick 3", "click 10 right", "tick 3");
        out = s.run("click 11", "tick 3", "inv");
        assertTrue(out.contains("Character Rolf was deleted.") && out.contains("coal x4"), out);
        assertNull(s.core().getCharacterManager().getCharacterById(s.player("Rolf").getUUID(), first));
        // The deleted character's rows in the economy table are gone as well.
        assertEquals(0, s.core().getDatabaseManager().queryInt(
                "SELECT COUNT(*) FROM economy WHERE character_id = ?", first).intValue());

        // Deleting the last (active) character clears the inventory and starts the wizard.
        s.run("/pm", "click 49", "tick 3", "click 10 right", "tick 3");
        out = s.run("click 11", "tick 3", "inv");
        assertTrue(out.contains("Character Rolf-2 was deleted.") && out.contains("[menu Rolf] Choose your Era"), out);
        assertFalse(out.contains("coal"), out);
        assertNull(s.character("Rolf"));
        assertEquals(0, s.core().getDatabaseManager().queryInt("SELECT COUNT(*) FROM skills WHERE character_id = ?",
                second).intValue());
        s.run("leave");
    }

    @Test
    void deletingThePlayedCharacterActivatesAnother() {
        s.newCharacter("Sven", false, 11, 10, 10, 10);
        s.run("hold diamond 2");
        anotherCharacter(15, 10, 10, 10);
        // Sven-2, in slot 11, is the one being played; deleting it switches to Sven and brings
        // back the diamonds Sven held.
        s.run("/pm", "click 49", "tick 3", "click 11 right", "tick 3");
        String out = s.run("click 11", "tick 3", "inv");
        assertTrue(out.contains("Character Sven-2 was deleted.") && out.contains("[menu Sven] TormeTia"), out);
        assertEquals("Sven", s.character("Sven").getName());
        assertTrue(out.contains("diamond x2"), out);
        s.run("leave");
    }

    @Test
    void aNewCharacterAfterADeletionGetsANameNotInUse() {
        s.newCharacter("Uwe", false, 11, 10, 10, 10);
        anotherCharacter(15, 10, 10, 10);
        // Deletes the first character, leaving only Uwe-2.
        s.run("/pm", "click 49", "tick 3", "click 10 right", "tick 3", "click 11", "tick 3"); // deletes Uwe
        anotherCharacter(15, 10, 10, 10);
        // With Uwe-2 still stored, the next name is Uwe-3, not a second Uwe-2.
        assertEquals(List.of("Uwe-2", "Uwe-3"), s.core().getCharacterManager().listCharacters(s.player("Uwe").getUUID())
                .stream().map(GameCharacter::getName).toList());
        s.run("leave");
    }

    @Test
    void gearAboveTheCharacterLevelIsRefused() {
        s.newCharacter("Tara", true, 11, 10, 10, 10);
        // Udo is the target for attacks; the as command points the following commands back at
        // Tara.
        s.run("join Udo", "tick 20", "as Tara");
        String out = s.run("hold iron_sword", "useitem", "attack Udo 4");
        // Splitting with limit -1 gives one more piece than there are matches, so 2 means both the
        // use and the attack were refused; Udo's health of 20 shows the attack did no damage.
        assertEquals(2, out.split("You need character level 10 to use iron sword.", -1).length - 1, out);
        assertEquals(20.0f, s.player("Udo").getHealth());
        // The gate also covers using an item on a block and hitting a block.
        assertTrue(s.run("hold bow", "useblock 0 63 0").contains("You need character level 10 to use bow."));
        assertTrue(s.run("hold stone_sword", "hitblock 0 63 0").contains("You need character level 5 to use stone sword."));

        // At level 10 the iron sword passes and the hit lands, while the diamond sword still needs
        // level 20.
        s.run("/prommoadmin setlevel Tara 10", "hold iron_sword");
        out = s.run("useitem", "attack Udo 4");
        assertFalse(out.contains("You need character level"), out);
        assertTrue(s.player("Udo").getHealth() < 20.0f);
        assertTrue(s.run("hold diamond_sword", "attack Udo 4").contains("level 20 to use diamond sword"));

        // Required levels come straight from the static table; items without a gate, such as the
        // iron ingot, report level 1.
        assertEquals(3, ItemRestrictionListener.getRequiredLevel(Items.GOLDEN_SWORD));
        assertEquals(15, ItemRestrictionListener.getRequiredLevel(Items.TRIDENT));
        assertEquals(30, ItemRestrictionListener.getRequiredLevel(Items.NETHERITE_CHESTPLATE));
        assertEquals(35, ItemRestrictionListener.getRequiredLevel(Items.ELYTRA));
        assertEquals(1, ItemRestrictionListener.getRequiredLevel(Items.GOLDEN_APPLE));
        assertEquals(1, ItemRestrictionListener.getRequiredLevel(Items.IRON_INGOT));
        s.run("leave", "as Udo", "leave");
    }

    @Test
    void healthMenuShowsDiseasesAndCuresThemFromTheCharacterWallet() {
        s.newCharacter("Vera", false, 11, 10, 10, 10);
        // After thirst is drained and 200 ticks pass at x 1500, the health menu, opened from slot
        // 43, lists two diseases in slots 19 and 20.
        s.core().getSurvivalManager().getData(s.player("Vera").getUUID()).decreaseThirst(100);
        s.run("tp 1500 64 0", "tick 200");
        String out = s.run("/pm", "click 43", "tick 2");
        assertTrue(out.contains("[menu Vera] Health") && out.contains("slot 19: fermented_spider_eye")
                && out.contains("slot 20: fermented_spider_eye") && out.contains("Cure All"), out);
        int id = s.character("Vera").getId();

        // Curing the disease in slot 19 uses the whole starting balance, 100 down to 0, and one
        // disease remains.
        out = s.run("click 19", "tick 2");
        assertTrue(out.contains("You recovered from"), out);
        assertEquals(0.0, s.core().getEconomyManager().getCharacterBalance(id));
        assertEquals(1, s.core().getDiseaseManager().getDiseases(s.player("Vera").getUUID()).size());

        // With a balance of 0, neither a single cure nor Cure All in slot 31 goes through, and the
        // disease stays.
        out = s.run("click 19", "tick 2");
        assertTrue(out.contains("You don't have enough money."), out);
        assertEquals(1, s.core().getDiseaseManager().getDiseases(s.player("Vera").getUUID()).size());
        assertTrue(s.run("click 31", "tick 2").contains("You don't have enough money."));

        s.core().getEconomyManager().depositCharacter(id, 600);
        // 0 plus the 600 deposit leaves 100 after Cure All, so curing the last disease cost 500,
        // and heatstroke is gone.
        out = s.run("click 31", "tick 2");
        assertTrue(out.contains("All your diseases were cured.") && out.contains("You are not suffering"), out);
        assertEquals(100.0, s.core().getEconomyManager().getCharacterBalance(id));
        assertFalse(s.core().getDiseaseManager().hasDisease(s.player("Vera").getUUID(), Disease.HEATSTROKE));
        s.run("leave");
    }
}
