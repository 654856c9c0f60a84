/*
 * Boots one server in a temporary directory, creates the characters Alex and Carl, lets Bob join,
 * and drives everything through text commands whose echoed output the assertions search. Both
 * tests share this server but use different owners, so Alex's eight pets never reach Carl's menu.
 * The helpers return the rendered pet menu, read the stored active column of a pet, and measure
 * the damage Bob takes, which lets a hit without a pet be compared with a hit while the wolf is
 * active.
 */
package de.tormetia.pet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.tormetia.Server;

/** Pets: adopt, activate and deactivate, feed; the active pet in combat and across a login. */
class PetTest {
    @TempDir static Path dir;
    static Server server;

    @BeforeAll
    static void boot() {
        server = new Server(dir);
        server.newCharacter("Alex", true, 11, 10, 10, 10);
        server.newCharacter("Carl", true, 11, 11, 11, 11);
        // Bob only joins, as the target of the hit helper; twenty ticks let the join finish before
        // the open menu is closed.
        server.run("join Bob", "tick 20", "close");
    }

    @AfterAll
    static void stop() { server.run("stop"); }

    static String pets() { return pets("Alex"); }

    /**
     * Opens the main menu, clicks slot 28 to reach the pet menu and waits two ticks so its
     * contents are in the returned output; the click commands that follow act on this menu.
     */
    static String pets(String name) { return server.run("as " + name, "close", "/tormetia", "click 28", "tick 2"); }

    static Integer activeFlag(String name) {
        // Pets are looked up by name, which the tests keep distinct; the tests expect 1 for the
        // active pet and 0 otherwise.
        return server.core().getDatabaseManager().queryInt("SELECT active FROM pets WHERE pet_name = ?", name);
    }

    /** Health Bob loses from a hit of 2 by Alex. */
    static float hitBob() {
        // Resetting to 20 first makes the difference the exact damage of this one hit, whatever
        // earlier hits did.
        server.player("Bob").setHealth(20.0F);
        server.run("as Alex", "close", "attack Bob 2");
        return 20.0F - server.player("Bob").getHealth();
    }

    @Test
    void adoptActivateDeactivateAndFeed() {
        UUID alex = server.player("Alex").getUUID();
        PetManager pets = server.core().getPetManager();
        // Exactly 1000 is granted; the zero balance after two adoptions shows they cost that much
        // together, so the third adoption must be refused.
        server.run("as Alex", "/prommoadmin give Alex 1000");
        pets();
        // Slot 44 opens the adoption choice and slots 10, 11 and 12 pick a type; pet names are
        // numbered in adoption order.
        String wolf = server.run("click 44", "click 10");
        assertTrue(wolf.contains("[to Alex] [TormeTia] You adopted Wolf #1 (Wolf)!"), wolf);
        String cat = server.run("click 44", "click 11");
        assertTrue(cat.contains("[to Alex] [TormeTia] You adopted Cat #2 (Cat)!"), cat);
        assertEquals(0.0, server.core().getEconomyManager().getAccountBalance(alex));
        String poor = server.run("click 44", "click 12");
        assertTrue(poor.contains("[to Alex] [TormeTia] You don't have enough money."), poor);
        assertEquals(2, pets.getPlayerPets(alex).size());

        pets();
        // Slot 0 holds the wolf and slot 1 the cat, in adoption order.
        assertTrue(server.run("click 0").contains("Wolf #1 is now your active pet."));
        // Activating the cat switches the wolf off, as the two stored flags below confirm, so at
        // most one pet is active at a time.
        String switched = server.run("click 1");
        assertTrue(switched.contains("slot 1: string x1 \"Cat #2 [Active]\""), switched);
        assertEquals(0, activeFlag("Wolf #1"));
        assertEquals(1, activeFlag("Cat #2"));

        // Clicking the active pet a second time deactivates it and removes the feed entry from the
        // menu.
        String resting = server.run("click 1");
        assertTrue(resting.contains("[to Alex] [TormeTia] Cat #2 is now resting."), resting);
        assertFalse(resting.contains("Feed Cat #2"), resting);
        assertNull(pets.getActivePet(alex));
        float plain = hitBob();

        pets();
        server.run("click 0");
        float withWolf = hitBob();
        // An active fed wolf must add about 3 damage; the 0.1 slack absorbs float rounding.
        assertTrue(withWolf >= plain + 2.9F, plain + " / " + withWolf);

        // Slot 40 feeds the active pet, which brings its hunger back to 100.
        String fed = pets() + server.run("click 40");
        assertTrue(fed.contains("slot 0: bone x1 \"Wolf #1 [Active]\" | Type: Wolf | Combat companion |  | Level: 1 | XP: 6/50"), fed);
        assertEquals(100.0, pets.getActivePet(alex).getHunger());

        // the limit of 8 pets
        for (int i = 3; i <= 8; i++) pets.createPet(alex, "Pet #" + i, PetType.GOLEM);
        // Two adopted plus six created pets make eight, so the adopt slot now refuses and no
        // longer carries its plain title.
        String limit = pets() + server.run("click 44");
        assertTrue(limit.contains("[to Alex] [TormeTia] You cannot own any more pets."), limit);
        assertFalse(limit.contains("Adopt a Pet\n"), limit);
    }

    @Test
    void anActivePetStaysActiveAcrossLogins() {
        UUID carl = server.player("Carl").getUUID();
        // Created straight through the manager, so Carl needs no money.
        server.core().getPetManager().createPet(carl, "Spirit #1", PetType.SPIRIT);
        assertTrue(pets("Carl").contains("slot 0: ender_pearl x1 \"Spirit #1\""));
        assertTrue(server.run("click 0").contains("Spirit #1 is now your active pet."));
        for (int login = 0; login < 2; login++) {
            // Each cycle leaves, rejoins as op, waits, clicks on the join menu and waits again
            // before the active pet is checked both in memory and in the menu.
            server.run("as Carl", "leave", "tick 2", "join Carl op", "tick 20", "click 10", "tick 2");
            assertEquals("Spirit #1", server.core().getPetManager().getActivePet(carl).getName());
            assertTrue(pets("Carl").contains("\"Spirit #1 [Active]\""));
        }
        server.run("as Carl", "leave", "tick 2");
        // After the last logout the stored flag of the pet is still 1.
        assertEquals(1, activeFlag("Spirit #1"));
    }
}
