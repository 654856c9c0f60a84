/*
 * Loads the shipped locale through the real config manager in a temporary directory and checks
 * three lookups. The legacy form keeps the section-sign formatting codes, while the component form
 * yields plain text with the same placeholder values. An unknown key comes back as the key itself.
 */
package de.tormetia.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.tormetia.TormeTia;
import de.tormetia.config.ConfigManager;
import de.tormetia.platform.ServerScheduler;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocaleManagerTest {

    @Test
    void resolvesShippedKeysWithPlaceholdersAndFallsBackToTheKey(@TempDir Path dir) {
        FMLPaths.loadAbsolutePaths(dir);
        TormeTia plugin = new TormeTia(null, new ServerScheduler());
        ConfigManager config = new ConfigManager(plugin);
        config.loadAll();
        LocaleManager locale = new LocaleManager(plugin, config);
        locale.load();
        // Placeholder arguments are given as name and value pairs.
        assertEquals("§6[TormeTia] §aMining reached level §e2§a!", locale.legacy("skill.level-up", "skill", "Mining", "level", "2"));
        assertEquals("[TormeTia] Mining reached level 2!", locale.get("skill.level-up", "skill", "Mining", "level", "2").getString());
        assertEquals("no.such.key", locale.legacy("no.such.key"));
    }
}
