/*
 * Covers the city technology features: the reactor control menu, power nodes made from placed
 * blocks or bought through the menu, and the timed grid and reactor simulation with saving to
 * SQLite. The tests run in @Order order on one shared server, because the last one stops it. Each
 * test founds its own city at a distant x coordinate. A technology.yml is written before the
 * server boots so the tariff, heat and output numbers are fixed. found() makes a mayor and a city,
 * and tech() opens the technology menu and then runs clicks.
 */
package de.tormetia.technology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tormetia.Server;
import de.tormetia.TormeTia;
import de.tormetia.city.City;
import de.tormetia.city.CityRole;
import de.tormetia.technology.power.PowerGrid;
import de.tormetia.technology.reactor.Reactor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Technology: menus, block nodes and the timed simulation; every test has its own city.
 * technology.yml: grid update every 10 ticks, tariff 10, max heat 100 and no coolant effect.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TechnologyTest {

    @TempDir
    static Path dir;
    static Server server;

    @BeforeAll
    static void boot() throws Exception {
        // Written before the server is created so the values are in place when it boots.
        Path config = Files.createDirectories(dir.resolve("config/tormetia"));
        Files.writeString(config.resolve("technology.yml"), "power-grid:\n  tick-interval: 10\n  default-tariff: 10.0\n"
                + "reactor:\n  max-heat: 100.0\n  max-energy-output: 500.0\n  coolant-efficiency: 0.0\n  fuel-consumption-rate: 1\n");
        server = new Server(dir);
    }

    static TormeTia core() {
        return server.core();
    }

    /** A new operator with a character founds a city at x 64 0. */
    static City found(String name, int x) {
        server.newCharacter(name, true, 15, 10, 10, 10);
        // The new character gets 5000 through the admin command, moves to x, and founds the city
        // through the main menu (slot 25, then 13).
        server.run("/prommoadmin give " + name + " 5000", "tp " + x + " 64 0", "/tormetia", "click 25", "click 13");
        // The city is looked up again through the founder's UUID rather than taken from the menu
        // output.
        return core().getCityManager().getPlayerCity(core().getServer().getPlayerList().getPlayerByName(name).getUUID());
    }

    /** Opens the technology menu as {@code name}, then clicks; returns all that was printed. */
    static String tech(String name, String... clicks) {
        // The menu is opened in one run and the clicks run in a second; both outputs are joined so
        // callers can search them all.
        return server.run("as " + name, "/tormetia", "click 25", "click 28") + server.run(clicks);
    }

    @Test
    @Order(1)
    void reactorControlFromTheMenu() {
        City city = found("Lea", 0);
        String out = tech("Lea");
        assertTrue(out.contains("\"Reactor\" | Status: Offline | Heat: 0% | Core stability: 100% | Output: 0.0 | Fuel: 100/100"), out);
        Reactor reactor = core().getTechnologyManager().getReactor(city.getId());

        // The startup output of 250 is half of the configured max-energy-output of 500.
        server.run("click 21", "click 11");
        assertTrue(reactor.isActive());
        assertEquals(250.0, reactor.getEnergyOutput(), 0.001);
        server.run("click 33", "click 15", "click 11"); // no startup while scrammed
        assertTrue(reactor.isScrammed());
        assertFalse(reactor.isActive());
        assertTrue(server.run("click 27").contains("Status: SCRAM"));

        // After 40 ticks the SCRAM is reset and coolant, fuel and output are changed through the
        // panel; the reactor ends inactive at coolant 60 and full fuel.
        server.run("tick 40", "click 21", "click 22", "click 11", "click 29", "click 13", "click 24", "click 20");
        assertFalse(reactor.isScrammed());
        assertFalse(reactor.isActive());
        assertEquals(60.0, reactor.getCoolantFlow(), 0.001);
        assertEquals(100, reactor.getFuelLevel());
        // The database row already matches the in-memory reactor, so these menu actions are saved
        // without a stop.
        assertEquals(1, core().getDatabaseManager().queryInt("SELECT COUNT(*) FROM reactors WHERE city_id = ? "
                + "AND active = 0 AND scrammed = 0 AND coolant_flow = 60 AND fuel_level = 100", city.getId()));
    }

    @Test
    @Order(2)
    void nodesFromBlocksAndFromTheMenu() {
        // x 1000 keeps this city clear of the one founded at 0.
        City city = found("Max", 1000);
        server.newCharacter("Nina", false, 15, 10, 10, 10);
        core().getCityManager().addMember(city, core().getServer().getPlayerList().getPlayerByName("Nina").getUUID(), CityRole.CITIZEN);

        // The beacon becomes the reactor; the redstone block, furnace and Nina's daylight detector
        // become grid nodes. The stone and the redstone block at 1300, outside the city, add
        // nothing, so the grid holds three nodes.
        String out = server.run("as Max", "place beacon 1002 64 2", "place redstone_block 1003 64 3", "place furnace 1004 64 4",
                "place stone 1005 64 5", "place redstone_block 1300 64 0", "as Nina", "place daylight_detector 1006 64 6");
        assertTrue(out.contains("A reactor was built for Maxs Stadt!"), out);
        assertTrue(out.contains("Generator connected to the power grid of Maxs Stadt."), out);
        assertTrue(out.contains("Consumer connected"), out);
        assertTrue(out.contains("[to Nina] [TormeTia] Solar Panel connected"), out);
        assertNotNull(core().getTechnologyManager().getReactor(city.getId()));
        PowerGrid grid = core().getTechnologyManager().getGrid(city.getId());
        assertEquals(3, grid.getNodes().size());

        // The first break still runs as Nina, so a citizen can remove the generator; only the
        // solar panel row stays in power_grid.
        out = server.run("break 1003 64 3", "as Max", "break 1004 64 4", "break 1005 64 5");
        assertTrue(out.contains("[to Nina] [TormeTia] Generator removed from the power grid."), out);
        assertTrue(out.contains("Consumer removed"), out);
        assertEquals(1, core().getDatabaseManager().queryInt("SELECT COUNT(*) FROM power_grid WHERE city_id = ?", city.getId()));

        // 600 covers two purchases, which take 500. The second click at 1010 hits an occupied
        // position, the buy at 1014 lacks funds with 100 left, and the one at 1300 is outside the
        // city.
        city.setTreasury(600);
        out = tech("Max", "click 23", "tp 1010 64 0", "click 10", "click 10", "tp 1012 64 0", "click 11", "tp 1014 64 0", "click 12",
                "tp 1300 64 0", "click 12");
        assertEquals(2, out.split("placed at your position\\.").length - 1, out);
        assertTrue(out.contains("There is already a power node at this position."), out);
        assertTrue(out.contains("The city treasury needs 250.00G."), out);
        assertTrue(out.contains("You must stand inside your city."), out);
        assertEquals(100.0, city.getTreasury(), 0.001);
        assertEquals(3, grid.getNodes().size());

        // The citizen is refused for buying, for slot 31 and for starting the reactor, and the
        // reactor stays off.
        assertTrue(tech("Nina", "click 23", "click 10").contains("Only the mayor can manage power nodes."));
        assertTrue(tech("Nina", "click 31").contains("Only the mayor can manage power nodes."));
        assertTrue(tech("Nina", "click 21", "click 11").contains("Only the mayor can manage power nodes."));
        assertFalse(core().getTechnologyManager().getReactor(city.getId()).isActive());
        // A shift-click on a node in the node list removes it, leaving two rows.
        assertTrue(tech("Max", "click 23", "click 28 shift").contains("Power node removed."));
        assertEquals(2, core().getDatabaseManager().queryInt("SELECT COUNT(*) FROM power_grid WHERE city_id = ?", city.getId()));
    }

    @Test
    @Order(3)
    void simulationChargesTariffHeatsReactorAndSavesAtStop() throws Exception {
        City city = found("Olga", 2000);
        city.setTreasury(1000);
        server.run("place furnace 2004 64 4", "place smoker 2005 64 5"); // 10 + 40 consumption
        PowerGrid grid = core().getTechnologyManager().getGrid(city.getId());
        // The treasury is set after placing so the charges start from a known 35.
        city.setTreasury(35);
        server.run("tick 10"); // one update: 50 x 10 x 0.02
        assertEquals(25.0, city.getTreasury(), 0.001);
        server.run("tick 30"); // 15, 5, then unpaid: the grid goes off
        assertEquals(5.0, city.getTreasury(), 0.001);
        assertFalse(grid.isActive());

        // a reactor loaded from the database runs with technology.yml (no coolant effect: +20 heat at 100%)
        Reactor reactor = core().getTechnologyManager().getOrCreateReactor(city.getId());
        reactor.startup();
        reactor.setOutputLevel(100);
        core().getTechnologyManager().saveReactor(reactor);
        // A second TechnologyManager reads the saved reactor back from the database, using the
        // same config.
        Reactor loaded = new TechnologyManager(core(), core().getConfigManager(), core().getDatabaseManager()).getReactor(city.getId());
        loaded.tick();
        assertEquals(20.0, loaded.getHeat(), 0.001);

        // 60 ticks are six grid updates; 5 × 20 heat reaches the max heat of 100.
        server.run("tick 60"); // +20 heat per update until max heat: SCRAM
        assertTrue(reactor.isScrammed());
        assertEquals(0.0, reactor.getEnergyOutput(), 0.001);
        int fuel = reactor.getFuelLevel();
        assertTrue(fuel < 100);

        server.run("stop");
        // The server is stopped first, and then the SQLite file is read directly to see what the
        // shutdown saved.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("config/tormetia/tormetia.db"));
             ResultSet rs = c.createStatement().executeQuery("SELECT r.scrammed, r.active, r.fuel_level, c.treasury "
                     + "FROM reactors r JOIN cities c ON c.id = r.city_id WHERE r.city_id = " + city.getId())) {
            assertTrue(rs.next());
            assertTrue(rs.getBoolean(1));
            assertFalse(rs.getBoolean(2));
            assertEquals(fuel, rs.getInt(3));
            // The treasury saved for the city is the 5 left after the unpaid update.
            assertEquals(5.0, rs.getDouble(4), 0.001);
        }
    }
}
