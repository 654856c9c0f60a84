/*
 * Founds a city on a scripted server, raises its tax by one point, adds two funded citizens and
 * advances 6000 ticks, then restarts the server on the same directory to check what was kept. Off
 * leaves before the collection, so the 6.00G comes only from Mayor and Cit at 3G each.
 */
package de.tormetia.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tormetia.Server;
import de.tormetia.economy.EconomyManager;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every 6000 ticks the online members pay the city tax into the treasury. */
class CityTaxTest {

    @Test
    void onlineMembersPayTheTaxEvery6000Ticks(@TempDir Path dir) {
        Server s = new Server(dir);
        s.newCharacter("Mayor", true, 15, 10, 10, 10);
        s.run("close", "/prommoadmin give Mayor 6000", "tp 0 64 0", "/tormetia", "click 25", "click 13");
        UUID mayor = s.player("Mayor").getUUID();
        City city = s.core().getCityManager().getPlayerCity(mayor);
        s.run("click 31", "click 15"); // settings: 5 % + 1 %
        for (String name : new String[] {"Cit", "Off"}) {
            s.newCharacter(name, false, 15, 10, 10, 10);
            s.core().getCityManager().addMember(city, s.player(name).getUUID(), CityRole.CITIZEN);
            s.run("as Mayor", "/prommoadmin give " + name + " 1000");
        }
        UUID cit = s.player("Cit").getUUID(), off = s.player("Off").getUUID();
        // Off is offline when the collection runs, so its 1000 must stay untouched.
        s.run("as Off", "leave");

        String out = s.run("tick 6000");
        assertTrue(out.contains("[to Mayor] [TormeTia] Taxes collected: 6.00G went into the city treasury."), out);
        EconomyManager eco = s.core().getEconomyManager();
        // The Mayor had 1000 left after founding took 5000 of the 6000.
        assertEquals(997.0, eco.getAccountBalance(mayor), 0.001); // 6 % x 50
        assertEquals(997.0, eco.getAccountBalance(cit), 0.001);
        assertEquals(6.0, city.getTreasury(), 0.001);
        s.run("stop");

        s = new Server(dir);
        assertEquals(6.0, s.core().getCityManager().getPlayerCity(mayor).getTreasury(), 0.001);
        // After the restart Off rejoins and 20 ticks pass, and the collection it missed while
        // offline is not charged afterwards.
        s.run("join Off", "tick 20");
        assertEquals(1000.0, s.core().getEconomyManager().getAccountBalance(off), 0.001);
        s.run("stop");
    }
}
