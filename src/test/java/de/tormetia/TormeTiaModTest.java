/*
 * Boots the mod in a fresh temporary game directory and checks three things: the database file
 * exists, /tormetia opens the era menu for a joined operator, and migratedb refuses without MySQL.
 */
package de.tormetia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TormeTiaModTest {

    @Test
    void bootsThroughTheModAndRunsACommand(@TempDir Path dir) {
        Server server = new Server(dir);
        // Constructing the Server is enough to create the database file; no player has joined yet.
        assertTrue(Files.exists(dir.resolve("config/tormetia/tormetia.db")));
        String out = server.run("join Alex op", "/tormetia");
        assertTrue(out.contains("[menu Alex] Choose your Era"), out);
        out = server.run("/prommoadmin migratedb");
        assertTrue(out.contains("The migration needs MySQL as the active database."), out);
        server.run("stop");
    }
}
