/*
 * Builds the core pieces without a running server, with the mod paths pointed at a temporary
 * directory, a real configuration and an initialised database, and checks that profession XP
 * written by one manager is read back by a fresh one. The character row is inserted by hand
 * because professions are keyed by the character id.
 */
package de.tormetia.profession;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.tormetia.TormeTia;
import de.tormetia.config.ConfigManager;
import de.tormetia.database.DatabaseManager;
import de.tormetia.platform.ServerScheduler;

import java.nio.file.Path;
import java.util.UUID;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfessionManagerTest {

    @TempDir
    Path tempDir;

    @Test
    void experienceSurvivesUnloadAndLoad() {
        FMLPaths.loadAbsolutePaths(tempDir);
        TormeTia plugin = new TormeTia(null, new ServerScheduler());
        ConfigManager config = new ConfigManager(plugin);
        config.loadAll();
        DatabaseManager db = new DatabaseManager(plugin, config);
        db.initialize();

        db.executeUpdate("INSERT INTO characters (uuid, name, race, class_type, era) VALUES (?, ?, ?, ?, ?)",
                UUID.randomUUID().toString(), "Test", "HUMAN", "WARRIOR", "MEDIEVAL");
        // The newest id is the row just inserted, since this test inserts only one.
        int characterId = db.queryInt("SELECT MAX(id) FROM characters");

        ProfessionManager manager = new ProfessionManager(plugin, config, db);
        manager.loadProfessions(characterId);
        // 120 XP = 50 (level 1 -> 2) + 56 (level 2 -> 3) + 14 left over
        manager.getProfession(characterId, ProfessionType.MINER).addExperience(120, 100);
        // Unloading writes the profession state to the database; the second manager only sees what
        // was stored.
        manager.unloadProfessions(characterId);

        ProfessionManager reloaded = new ProfessionManager(plugin, config, db);
        reloaded.loadProfessions(characterId);
        PlayerProfession miner = reloaded.getProfession(characterId, ProfessionType.MINER);
        assertEquals(3, miner.getLevel());
        assertEquals(14, miner.getExperience());
        // Professions never given XP load at level 1.
        assertEquals(1, reloaded.getProfession(characterId, ProfessionType.FISHER).getLevel());
        db.close();
    }
}
