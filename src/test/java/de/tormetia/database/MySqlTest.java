/*
 * Runs the mod against a live MySQL-compatible server and checks the migration of an SQLite file
 * into it. The test empties the MySQL database, writes a config that points the mod at it, and
 * builds a filled SQLite file in the data folder. It then boots the server and plays a little so
 * MySQL holds its own rows, previews the migration and then confirms it. Last, it checks that
 * stopping the server does not write its earlier state over the migrated rows. Helpers open fresh
 * JDBC connections for each check, and the test is skipped when no database answers.
 */
package de.tormetia.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.tormetia.Server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Against the MariaDB server that .ci/run starts (.ci/mariadb): 127.0.0.1:3307, database and user tormetia. */
class MySqlTest {
    private static final String URL = "jdbc:mysql://127.0.0.1:3307/tormetia?useSSL=false&allowPublicKeyRetrieval=true";

    @Test
    void runsOnMySqlAndMigratesAnSqliteFile(@TempDir Path dir) throws Exception {
        try (Connection conn = mysql(); Statement st = conn.createStatement()) {
            // Foreign key checks are off for this session so the tables can be dropped in any
            // order.
            st.execute("SET FOREIGN_KEY_CHECKS = 0");
            for (String table : tables(conn)) st.execute("DROP TABLE " + table);
        }
        Path data = Files.createDirectories(dir.resolve("config/tormetia"));
        Files.writeString(data.resolve("config.yml"), "database:\n  type: mysql\n  host: 127.0.0.1\n  port: 3307\n"
                + "  user: tormetia\n  password: tormetia\nupdater:\n  enabled: false\n");
        // An SQLite file with rows in several tables, as an earlier SQLite server left it.
        String alex = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8)).toString();
        // The file takes the tormetia.db name that DatabaseManager opens for SQLite, in the data
        // folder, and gets the SQLite schema; the economy and season rows use Alex's offline-mode
        // UUID.
        try (Connection lite = DriverManager.getConnection("jdbc:sqlite:" + data.resolve("tormetia.db"));
             Statement st = lite.createStatement()) {
            for (String ddl : DatabaseSchema.createTableStatements(DatabaseType.SQLITE)) st.execute(ddl);
            st.execute("INSERT INTO characters (uuid, name, race, class_type, era) VALUES ('u1', 'Old', 'HUMAN', 'WARRIOR', 'MEDIEVAL')");
            st.execute("INSERT INTO economy (uuid, wallet_type, balance) VALUES ('" + alex + "', 'account', 750)");
            st.execute("INSERT INTO seasons (id, season_name, active) VALUES (1, 'Old', 1)");
            st.execute("INSERT INTO season_points (season_id, uuid, points) VALUES (1, '" + alex + "', 3)");
            st.execute("INSERT INTO player_mutes (uuid) VALUES ('u1')");
            st.execute("INSERT INTO warps (name, location) VALUES ('spawn', 'minecraft:overworld;0;64;0;0;0')");
        }

        Server server = new Server(dir);
        // SSL_CIPHER is empty for an unencrypted session, so a non-empty value shows the pool's
        // connection uses TLS.
        assertFalse(server.core().getDatabaseManager().queryString( // the server offers TLS, the mod uses it
                "SELECT VARIABLE_VALUE FROM information_schema.SESSION_STATUS WHERE VARIABLE_NAME = 'SSL_CIPHER'").isEmpty());
        try (Connection conn = mysql()) {
            // Startup created every table in the MySQL schema.
            assertEquals(DatabaseSchema.createTableStatements(DatabaseType.MYSQL).size(), tables(conn).size());
        }
        server.newCharacter("Alex", true, 11, 10, 10, 10);
        // Creating Alex, a mute, a season and two broken blocks gives MySQL a character wallet of
        // 100, one mute and 2 season points; migratedb without confirm only reports the six SQLite
        // rows.
        String out = server.run("/prommoadmin mute Alex", "/prommoadmin season start Spring", "break 0 63 0", "break 1 63 0",
                "/prommoadmin migratedb");
        assertTrue(out.contains("characters: 1 row(s)") && out.contains("Total: 6 row(s)"), out);
        assertEquals("100.0", query("SELECT balance FROM economy WHERE wallet_type = 'character'"));
        assertEquals("2", query("SELECT points FROM season_points"));
        assertEquals("1", query("SELECT COUNT(*) FROM player_mutes"));

        // The confirmed migration runs after Alex leaves; afterwards the tables hold the SQLite
        // values, and the old file is kept as a backup.
        out = server.run("leave", "/prommoadmin migratedb confirm", "tick");
        assertTrue(out.contains("[console] [TormeTia] Migration finished"), out);
        assertEquals("Old", query("SELECT name FROM characters"));
        assertEquals("750.0", query("SELECT balance FROM economy"));
        assertEquals("spawn", query("SELECT name FROM warps"));
        try (var files = Files.list(data)) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("tormetia.db.backup-")));
        }
        // what the server held from before the migration is not written over the migrated rows
        server.run("stop");
        // The SQLite values survive the shutdown: 750 and 3, not the 100 wallet and 2 points the
        // server held earlier.
        assertEquals("750.0", query("SELECT balance FROM economy WHERE wallet_type = 'account'"));
        assertEquals("3", query("SELECT points FROM season_points"));
    }

    private static Connection mysql() {
        try {
            return DriverManager.getConnection(URL, "tormetia", "tormetia");
        } catch (Exception e) {
            // assumeTrue(false) aborts the test, so JUnit reports it as skipped rather than failed
            // when the database is down.
            assumeTrue(false, "no MariaDB on 127.0.0.1:3307 (bash .ci/mariadb start): " + e.getMessage());
            return null;
        }
    }

    private static java.util.List<String> tables(Connection conn) throws Exception {
        java.util.List<String> out = new java.util.ArrayList<>();
        try (ResultSet rs = conn.createStatement().executeQuery("SHOW TABLES")) {
            while (rs.next()) out.add(rs.getString(1));
        }
        return out;
    }

    private static String query(String sql) throws Exception {
        // Opens a fresh connection for each call and returns the first column of the first row as
        // text, or null when there is no row.
        try (Connection conn = mysql(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
