/*
 * Checks that nested YAML keys can be read from a file and that missing defaults merge into a
 * loaded configuration without overwriting existing values.
 */
package de.tormetia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YamlConfigTest {

    @TempDir
    Path tempDir;

    @Test
    void readsNestedKeysFromFile() throws IOException {
        File file = tempDir.resolve("config.yml").toFile();
        Files.writeString(file.toPath(), """
                database:
                  type: mysql
                  port: "3307"
                worlds:
                  beta: {era: MODERN}
                  alpha: {era: MEDIEVAL}
                gui:
                  common:
                    yes: Ja
                """);
        YamlConfig cfg = YamlConfig.loadConfiguration(file);

        assertEquals("mysql", cfg.getString("database.type"));
        // The quoted port is the string "3307", which getInt still parses; the default 3306 is not
        // used.
        assertEquals(3307, cfg.getInt("database.port", 3306));
        assertNull(cfg.getString("database.user"));
        // Keys keep file order, beta before alpha, rather than being sorted.
        assertEquals(List.of("beta", "alpha"), List.copyOf(cfg.getKeys("worlds")));
        // A bare yes, which YAML 1.1 may read as boolean true, must still work as the key yes.
        assertEquals("Ja", cfg.getString("gui.common.yes"));
    }

    @Test
    void mergesMissingDefaultsAndKeepsExistingValues() {
        YamlConfig cfg = load("database:\n  type: mysql\n");
        YamlConfig defaults = load("""
                database:
                  type: sqlite
                  user: root
                  mysql:
                    auth-plugin: caching_sha2_password
                locale: en
                """);

        // Three entries are missing: database.user, database.mysql.auth-plugin and locale; the
        // existing database.type is not counted.
        assertEquals(3, cfg.mergeMissingFrom(defaults));
        assertEquals("mysql", cfg.getString("database.type"));
        assertEquals("caching_sha2_password", cfg.getString("database.mysql.auth-plugin"));
        // Once merged nothing is missing, so a second merge adds 0.
        assertEquals(0, cfg.mergeMissingFrom(defaults));
    }

    private static YamlConfig load(String yaml) {
        // The text is encoded as UTF-8 to feed the stream loader.
        return YamlConfig.loadFromStream(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)));
    }
}
