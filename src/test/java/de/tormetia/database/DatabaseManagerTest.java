/*
 * Runs the database manager against a real SQLite file in a JUnit temporary directory. Each test
 * gets a fresh manager from setUp, which loads the config and initializes the schema, and tearDown
 * closes it. The tests check that initialization creates one table per schema statement. They also
 * check that a failed transaction leaves nothing behind, while a committed one is visible to the
 * pool's other connections.
 */
package de.tormetia.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.tormetia.TormeTia;
import de.tormetia.config.ConfigManager;
import de.tormetia.platform.ServerScheduler;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseManagerTest {

    private static final String INSERT_SETTING = "INSERT INTO plugin_settings (setting_key, setting_value) VALUES (?, ?)";
    private static final String SELECT_SETTING = "SELECT setting_value FROM plugin_settings WHERE setting_key = ?";

    @TempDir
    Path tempDir;

    private DatabaseManager db;

    @BeforeEach
    void setUp() {
        // Points the loader paths at the temporary directory, so the config files and the SQLite
        // database land there and each test starts empty.
        FMLPaths.loadAbsolutePaths(tempDir);
        TormeTia plugin = new TormeTia(null, new ServerScheduler());
        ConfigManager cm = new ConfigManager(plugin);
        cm.loadAll();
        db = new DatabaseManager(plugin, cm);
        // initialize builds the schema, which the table-count test depends on.
        db.initialize();
    }

    @AfterEach
    void tearDown() {
        db.close();
    }

    @Test
    void createsEverySchemaTableOnSqlite() {
        // Counts user tables only; the LIKE filter drops SQLite's own internal tables.
        Integer tables = db.queryInt("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'");
        assertEquals(DatabaseSchema.createTableStatements(DatabaseType.SQLITE).size(), tables);
    }

    @Test
    void transactionRollsBackOnFailure() throws SQLException {
        // The second insert fails on a missing table, so the exception must leave runTransaction
        // and the first insert must be rolled back, as the null lookup below confirms.
        assertThrows(SQLException.class, () -> db.runTransaction(conn -> {
            db.executeUpdate(conn, INSERT_SETTING, "test", "rolled-back");
            db.executeUpdate(conn, "INSERT INTO no_such_table (x) VALUES (?)", 1);
        }));
        assertNull(db.queryString(SELECT_SETTING, "test"));

        // a second connection stays open meanwhile; the commit is seen from the pool's other connections
        try (Connection held = db.getConnection()) {
            db.runTransaction(conn -> db.executeUpdate(conn, INSERT_SETTING, "test", "committed"));
        }
        // The committed value must still be readable once the held connection is closed.
        assertEquals("committed", db.queryString(SELECT_SETTING, "test"));
    }
}
