/*
 * Runs city scenarios on one scripted server shared by every test of the class, pressing menu
 * slots and checking chat output, in-memory city state and database rows. found builds an operator
 * character and passes it to give6000AndFound, which pays, teleports and presses found; city
 * reopens the main city menu as a given player before further clicks. As the server and its data
 * outlive each test, every test uses its own player names.
 */
package de.tormetia.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tormetia.Server;
import de.tormetia.city.department.DepartmentType;

import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cities through the menus; every test founds its own city 1000 blocks from the others. */
class CityTest {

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

    /**
     * Only works for players currently online, since the lookup goes through the live player list.
     */
    static UUID uuid(String name) {
        return server.core().getServer().getPlayerList().getPlayerByName(name).getUUID();
    }

    static CityManager cities() {
        return server.core().getCityManager();
    }

    /** A new operator with a character and 6000 on the account founds a city at x 64 0. */
    static City found(String name, int x) {
        server.newCharacter(name, true, 15, 10, 10, 10);
        return give6000AndFound(name, x);
    }

    static City give6000AndFound(String name, int x) {
        // Slot 25 opens the city menu and slot 13 founds there; the 5000 founding cost leaves 1000
        // of the 6000.
        String out = server.run("/prommoadmin give " + name + " 6000", "tp " + x + " 64 0", "/tormetia", "click 25", "click 13");
        assertTrue(out.contains("City " + name + "s Stadt founded!"), out);
        return cities().getPlayerCity(uuid(name));
    }

    /** Opens the city main menu as {@code name}, then clicks the given slots. */
    static String city(String name, String... clicks) {
        // Opening runs separately so that only the clicks' output is returned.
        server.run("as " + name, "/tormetia", "click 25");
        return server.run(clicks);
    }

    static int slotOf(String out, String item) {
        // Quoting makes quotes and pipes in the item text match literally; a missing item fails
        // the test here.
        Matcher m = Pattern.compile("slot (\\d+): " + Pattern.quote(item)).matcher(out);
        assertTrue(m.find(), out);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void foundCityPaysCostAndKeepsMinDistance() {
        server.newCharacter("Anna", true, 15, 10, 10, 10);
        // Anna has been given no money yet, so founding is refused with its price.
        String first = city("Anna", "click 13");
        assertTrue(first.contains("You need 5000.00G to found a city."), first);

        City city = give6000AndFound("Anna", 0);
        assertEquals(1000.0, server.core().getEconomyManager().getAccountBalance(uuid("Anna")), 0.001);
        assertEquals(100, city.getRadius());
        assertEquals("MAYOR", server.core().getDatabaseManager().queryString(
                "SELECT role FROM city_members WHERE uuid = ?", uuid("Anna").toString()));

        server.newCharacter("Ben", true, 15, 10, 10, 10);
        // x 150 is 150 blocks from Anna's city at x 0, under the 200 minimum, so founding is
        // refused and Ben keeps all 6000.
        String out = server.run("/prommoadmin give Ben 6000", "tp 150 64 0", "/tormetia", "click 25", "click 13");
        assertTrue(out.contains("Too close to another city. Keep at least 200 blocks away."), out);
        assertNull(cities().getPlayerCity(uuid("Ben")));
        assertEquals(6000.0, server.core().getEconomyManager().getAccountBalance(uuid("Ben")), 0.001);
        // 50000 blocks away: the squared distance does not fit an int
        out = server.run("tp 50000 64 0", "/tormetia", "click 25", "click 13");
        assertNotNull(cities().getPlayerCity(uuid("Ben")), out);
    }

    @Test
    void mayorInvitesListsAndRemovesMembers() {
        City city = found("Dora", 1000);
        server.newCharacter("Eve", false, 15, 10, 10, 10);
        // The menu stays open so that Eve can click it again after she has joined.
        server.run("/tormetia", "click 25"); // Eve keeps the create menu open

        String out = city("Dora", "click 30");
        // Eve's head slot is read from the output rather than fixed.
        out = server.run("click " + slotOf(out, "player_head x1 \"Eve\""));
        assertTrue(out.contains("[to Dora] [TormeTia] Eve is now a citizen of your city."), out);
        assertTrue(out.contains("[to Eve] [TormeTia] You are now a citizen of Doras Stadt!"), out);
        assertEquals(CityRole.CITIZEN, city.getMembers().get(uuid("Eve")));
        // the create menu Eve still has open refuses a member
        assertTrue(server.run("as Eve", "click 13").contains("You are already a member of a city."));

        out = city("Dora", "click 19");
        assertTrue(out.contains("slot 0: golden_helmet x1 \"Dora\" | Role: MAYOR"), out);
        assertTrue(out.contains("slot 1: iron_helmet x1 \"Eve\" | Role: CITIZEN | Online: Yes"), out);
        server.run("click 1");
        assertTrue(city.isMember(uuid("Eve")), "a plain click removes nobody");
        // Removal needs a shift-click, and even then the mayor's own entry is refused.
        assertTrue(server.run("click 0 shift").contains("The mayor cannot remove themselves."));
        assertTrue(server.run("click 1 shift").contains("Eve was removed from the city."));
        assertFalse(city.isMember(uuid("Eve")));
        assertEquals(0, server.core().getDatabaseManager().queryInt(
                "SELECT COUNT(*) FROM city_members WHERE uuid = ?", uuid("Eve").toString()));
    }

    @Test
    void treasuryDepositAndMayorOnlyWithdraw() {
        City city = found("Finn", 2000);
        server.newCharacter("Gus", false, 15, 10, 10, 10);
        cities().addMember(city, uuid("Gus"), CityRole.CITIZEN);

        // Slot 21 is the treasury, slot 11 deposits 100 and slot 15 withdraws 100: two deposits
        // and one withdrawal leave 100 in the treasury and 1000 − 200 + 100 = 900 with Finn.
        String out = city("Finn", "click 21", "click 11", "click 11", "click 15");
        assertTrue(out.contains("slot 13: paper x1 \"Taxes\" | Current rate: 5%"), out);
        assertTrue(out.contains("You deposited 100G into the city treasury."), out);
        assertTrue(out.contains("You withdrew 100G from the city treasury."), out);
        assertEquals(100.0, city.getTreasury(), 0.001);
        assertEquals(900.0, server.core().getEconomyManager().getAccountBalance(uuid("Finn")), 0.001);
        // The first withdrawal empties the treasury; the second finds too little.
        assertTrue(server.run("click 15", "click 15").contains("The treasury does not have enough money."));
        assertEquals(1, server.core().getDatabaseManager().queryInt(
                "SELECT COUNT(*) FROM cities WHERE id = ? AND treasury = 0", city.getId()));

        // Gus, a citizen never given money, is refused the withdrawal as a non-mayor and the
        // deposit for lack of funds.
        out = city("Gus", "click 21", "click 15", "click 11");
        assertTrue(out.contains("Only the mayor can withdraw from the treasury."), out);
        assertTrue(out.contains("You don't have enough money."), out);
        assertEquals(0.0, city.getTreasury(), 0.001);
    }

    @Test
    void departmentsAreBoughtFromTheTreasuryAndStored() {
        City city = found("Hana", 3000);
        city.setTreasury(1000);
        // Slot 23 lists departments; slot 15 first establishes Treasury, then upgrades it, taking
        // 750 of the 1000.
        String out = city("Hana", "click 23", "click 15", "click 15");
        assertTrue(out.contains("Department established: Treasury"), out);
        assertTrue(out.contains("Treasury upgraded to level 2."), out);
        assertEquals(250.0, city.getTreasury(), 0.001); // 500 + 1 x 250
        assertEquals(2, server.core().getDatabaseManager().queryInt(
                "SELECT level FROM city_departments WHERE city_id = ? AND department_type = 'TREASURY'", city.getId()));
        // Police in slot 9 costs 500 with only 250 left, so it stays at level 0.
        assertTrue(server.run("click 9").contains("The city treasury needs 500.00G."));
        assertEquals(0, city.getDepartment(DepartmentType.POLICE).getLevel());
        city.setTreasury(500);
        assertTrue(server.run("click 17").contains("Department established: Utilities"));
        city.setTreasury(250);

        // TREASURY at level 2 (efficiency 0.7) credits 100 x (1 + 0.15 x 0.7)
        server.run("click 22", "click 21", "click 11");
        assertEquals(360.5, city.getTreasury(), 0.001);
    }

    @Test
    void upgradesAndTaxRateStayWithinLimits() {
        City city = found("Ivan", 4000);
        city.setTreasury(2500);
        // Of the 2500, the successful upgrades spend 2250; the refused one would cost 4000, more
        // than the 250 left.
        String out = city("Ivan", "click 25", "click 10", "click 12", "click 14", "click 16");
        assertTrue(out.contains("Plot limit raised to 11."), out);
        assertTrue(out.contains("City expanded! New radius: 110 blocks."), out);
        assertTrue(out.contains("The city treasury needs 4000.00G."), out); // level 2 now
        assertEquals(11, city.getMaxPlots());
        // The rate is multiplied by 0.95, not lowered by a point: 5% becomes 4.75%.
        assertEquals(0.05 * 0.95, city.getTaxRate(), 1e-9);
        assertEquals(2, city.getLevel());
        assertEquals(250.0, city.getTreasury(), 0.001); // 500 + 1000 + 750
        city.setRadius(495);
        // A radius step is 10 blocks (100 to 110); from 495 the next step is refused at the 500
        // cap.
        assertTrue(server.run("click 14").contains("The city has reached its maximum radius of 500 blocks."));
        city.setTreasury(4000);
        // No department was ever established in this city, so nothing is upgraded and nothing is
        // charged.
        assertTrue(server.run("click 16").contains("No department could be upgraded"));
        assertEquals(4000.0, city.getTreasury(), 0.001);

        server.run("click 22", "click 31");
        // Each click adds one point; 50 clicks from 4.75% would pass 50%, so the rate stops at the
        // 0.5 cap.
        for (int i = 0; i < 50; i++) server.run("click 15");
        assertEquals(0.5, city.getTaxRate(), 1e-9);
        // Each click removes a point; 60 clicks from 50% clamp at 0 instead of going negative.
        for (int i = 0; i < 60; i++) server.run("click 11");
        assertEquals(0.0, city.getTaxRate(), 1e-9);
        assertEquals(1, server.core().getDatabaseManager().queryInt(
                "SELECT COUNT(*) FROM cities WHERE id = ? AND tax_rate = 0 AND max_plots = 11 AND level = 2", city.getId()));
    }

    @Test
    void mayorCreatesPlotsAndCitizenBuysWithCharacterWallet() {
        City city = found("Jan", 5000);
        city.setMaxPlots(2);
        server.newCharacter("Kai", false, 15, 10, 10, 10);
        cities().addMember(city, uuid("Kai"), CityRole.CITIZEN);

        // overlapping the first plot and over the limit of 2 are refused
        String out = city("Jan", "click 29", "click 22", "tp 5005 64 5", "click 22", "tp 5020 64 0", "click 22",
                "tp 5040 64 0", "click 22");
        assertEquals(2, out.split("Plot #\\d+ created\\.").length - 1, out);
        assertEquals(2, out.split("No plot created: limit reached, outside the city or overlapping another plot\\.").length - 1, out);
        city.setMaxPlots(3);
        // x 5200 is 200 blocks from the centre, beyond the radius of 100, so even the raised limit
        // of 3 does not help.
        assertTrue(server.run("tp 5200 64 0", "click 22").contains("No plot created"));
        assertEquals(2, city.getPlots().size());
        CityPlot first = city.getPlots().get(0);
        // The plot reaches 4 blocks to either side of x 5000, where Jan stood.
        assertEquals(4996, first.getMinX());
        assertEquals(5004, first.getMaxX());

        out = city("Kai", "click 29", "click 9");
        assertTrue(out.contains("You don't have enough money."), out);
        int character = server.core().getCharacterManager().getActiveCharacter(uuid("Kai")).getId();
        // Plots are paid from the character wallet, not from the account.
        server.core().getEconomyManager().depositCharacter(character, 200);
        out = server.run("click 9", "click 9");
        assertTrue(out.contains("You bought plot #" + first.getId() + "."), out);
        assertTrue(out.contains("You already own this plot."), out);
        // 200 − 50 means the plot cost 150, and the repeated click charged nothing.
        assertEquals(50.0, server.core().getEconomyManager().getCharacterBalance(character), 0.001);
        assertEquals(uuid("Kai").toString(), server.core().getDatabaseManager().queryString(
                "SELECT owner_uuid FROM city_plots WHERE id = ?", first.getId()));
        // Even the mayor cannot buy a plot that Kai already owns.
        assertTrue(city("Jan", "click 29", "click 9").contains("This plot belongs to someone else."));
    }
}
