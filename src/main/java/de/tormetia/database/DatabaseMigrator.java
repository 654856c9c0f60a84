/*
 * Copies the rows of a fixed list of tables from a SQLite file into the configured MySQL database,
 * counts those rows without touching MySQL, and adds missing schema pieces to a live connection. A
 * migration opens the SQLite file and a small Hikari pool, then turns off MySQL foreign-key
 * checks. It deletes the target tables in reverse TABLE_ORDER and copies each table present on
 * both sides in forward order. It then moves AUTO_INCREMENT past the copied ids, turns the checks
 * back on and commits. Existence checks read JDBC metadata with the connection's catalog first,
 * then with a null catalog.
 */
package de.tormetia.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.pool.HikariPool;

import de.tormetia.config.ConfigManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copies an existing SQLite file into the configured MySQL database,
 * and migrates schema on both backends (idempotent).
 */
public final class DatabaseMigrator {
    /** Copy order: parents before children (FK constraints). */
    private static final List<String> TABLE_ORDER = List.of(
            "characters", "skills", "professions", "economy",
            "cities", "city_members", "city_plots", "city_departments",
            "chest_shops", "mail", "bounties",
            "pets", "seasons", "season_points", "cosmetics",
            "ability_stats", "power_grid", "auction_listings", "reactors",
            "player_mutes", "player_homes", "bounty_cooldowns", "plugin_settings",
            "warps", "kit_claims", "daily_rewards", "player_stats",
            "achievements", "quests"
    );

    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private DatabaseMigrator() {}

    /**
     * Ensures optional columns exist on live databases (safe to run every startup).
     */
    public static void migrateExistingSchema(Connection conn, DatabaseType type, Logger logger) {
        // Each call checks metadata first, so running this on every startup leaves existing
        // columns alone.
        addColumnIfMissing(conn, "cities", "level", "INT DEFAULT 1", logger);
        addColumnIfMissing(conn, "cities", "max_plots", "INT DEFAULT 10", logger);
        ensureCityDepartmentsTable(conn, type, logger);
    }

    /**
     * Failures are logged as warnings and never thrown, so one bad column does not stop later
     * migration steps.
     */
    private static void addColumnIfMissing(Connection conn, String table, String column, String definition, Logger logger) {
        // columnExists answers false when metadata lookup fails, so the ALTER is still tried; if
        // it then fails too, only a warning is logged.
        if (columnExists(conn, table, column)) {
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
            logger.info("Schema migration: added " + table + "." + column);
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Could not add column " + table + "." + column, e);
        }
    }

    /**
     * The id column definition comes from type.pkColumn(), so the same DDL text serves both
     * backends.
     */
    private static void ensureCityDepartmentsTable(Connection conn, DatabaseType type, Logger logger) {
        try {
            // If the existence check itself fails, creation is skipped rather than guessed at.
            if (tableExists(conn, "city_departments")) {
                return;
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Could not check city_departments table", e);
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("""
                CREATE TABLE IF NOT EXISTS city_departments (
                    id %s,
                    city_id INT NOT NULL,
                    department_type VARCHAR(32) NOT NULL,
                    level INT DEFAULT 0,
                    budget DOUBLE DEFAULT 0.0,
                    head_uuid VARCHAR(36),
                    UNIQUE(city_id, department_type),
                    FOREIGN KEY (city_id) REFERENCES cities(id) ON DELETE CASCADE
                )
                """.formatted(type.pkColumn()));
            logger.info("Schema migration: created city_departments table");
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Could not create city_departments table", e);
        }
    }

    /**
     * The first lookup uses the current catalog; the second, with a null catalog, covers drivers
     * that report columns outside it.
     */
    private static boolean columnExists(Connection conn, String table, String column) {
        try {
            String catalog = conn.getCatalog();
            try (ResultSet rs = conn.getMetaData().getColumns(catalog, null, table, column)) {
                if (rs.next()) {
                    return true;
                }
            }
            try (ResultSet rs = conn.getMetaData().getColumns(null, null, table, column)) {
                return rs.next();
            }
        } catch (SQLException e) {
            // Any metadata error counts as "missing", which hands the decision to the ALTER
            // attempt in addColumnIfMissing.
            return false;
        }
    }

    /**
     * rowCounts keeps TABLE_ORDER order; tables that were skipped appear with 0.
     */
    public record MigrationResult(boolean success, String message, Map<String, Integer> rowCounts, List<String> warnings) {}

    /**
     * Migrates {@code sqliteFile} into the MySQL database described by {@code config}.
     * Target tables should already exist.
     * Existing MySQL data is cleared before import.
     */
    public static MigrationResult migrateSqliteFileToMySql(File sqliteFile, ConfigManager config, Logger logger) {
        // A missing file returns early with empty counts and warnings, before any connection is
        // opened.
        if (!sqliteFile.exists()) {
            return new MigrationResult(false, "SQLite-Datei nicht gefunden: " + sqliteFile.getAbsolutePath(), Map.of(), List.of());
        }

        List<String> warnings = new ArrayList<>();
        Map<String, Integer> counts = new LinkedHashMap<>();

        // Both the SQLite connection and the temporary pool are closed when this block exits, on
        // success or failure. Pool start-up errors surface as PoolInitializationException and are
        // caught with the SQL errors below.
        try (Connection sqlite = openSqlite(sqliteFile);
             HikariDataSource mysqlPool = createMySqlPool(config)) {

            // Missing 'characters' only adds a warning, so an empty or unrelated file still runs
            // and reports zero rows.
            verifySqliteReadable(sqlite, warnings);

            try (Connection mysql = mysqlPool.getConnection()) {
                // Deletes, inserts and the id reset share one transaction that is committed only
                // after every table is processed.
                mysql.setAutoCommit(false);
                try (Statement stmt = mysql.createStatement()) {
                    // With checks off, the delete and insert order cannot trip foreign keys,
                    // whatever data the SQLite file holds.
                    stmt.execute("SET FOREIGN_KEY_CHECKS=0");
                }

                clearTargetTables(mysql, warnings);

                for (String table : TABLE_ORDER) {
                    // A table missing on either side is recorded with 0 and a warning instead of
                    // failing the whole run.
                    if (!tableExists(sqlite, table)) {
                        warnings.add("Tabelle '" + table + "' fehlt in SQLite — übersprungen.");
                        counts.put(table, 0);
                        continue;
                    }
                    if (!tableExists(mysql, table)) {
                        warnings.add("Tabelle '" + table + "' fehlt in MySQL — übersprungen.");
                        counts.put(table, 0);
                        continue;
                    }
                    int copied = copyTable(sqlite, mysql, table, logger);
                    counts.put(table, copied);
                }

                // Must come after the copy, since the next id is derived from the copied rows.
                resetAutoIncrements(mysql);

                try (Statement stmt = mysql.createStatement()) {
                    stmt.execute("SET FOREIGN_KEY_CHECKS=1");
                }
                mysql.commit();
            }

            // The message counts every entry in counts, skipped ones included; for example, 29
            // tables with 2 skipped still reports "in 29 Tabellen".
            int total = counts.values().stream().mapToInt(Integer::intValue).sum();
            return new MigrationResult(true,
                    "Migration abgeschlossen: " + total + " Zeilen in " + counts.size() + " Tabellen.",
                    counts,
                    warnings);

        } catch (SQLException | HikariPool.PoolInitializationException e) {
            logger.log(Level.SEVERE, "Database migration failed", e);
            // counts and warnings hold whatever was gathered before the failure, so the caller can
            // see which tables were reached.
            return new MigrationResult(false, "Migration fehlgeschlagen: " + e.getMessage(), counts, warnings);
        }
    }

    /**
     * Reads row counts from a SQLite file without connecting to MySQL.
     */
    public static MigrationPreview previewSqliteFile(File sqliteFile) {
        // The preview only reads; it never opens a MySQL connection or writes anything.
        Map<String, Integer> counts = new LinkedHashMap<>();
        List<String> warnings = new ArrayList<>();
        if (!sqliteFile.exists()) {
            return new MigrationPreview(false, counts, List.of("SQLite-Datei nicht gefunden: " + sqliteFile.getAbsolutePath()));
        }
        try (Connection sqlite = openSqlite(sqliteFile)) {
            verifySqliteReadable(sqlite, warnings);
            for (String table : TABLE_ORDER) {
                // Tables absent from the file show 0, so the map always holds one entry per
                // TABLE_ORDER name.
                counts.put(table, tableExists(sqlite, table) ? countRows(sqlite, table) : 0);
            }
            return new MigrationPreview(true, counts, warnings);
        } catch (SQLException e) {
            return new MigrationPreview(false, counts, List.of("Vorschau fehlgeschlagen: " + e.getMessage()));
        }
    }

    /**
     * readable is false only when the file is missing or a SQL error occurred; warnings may still
     * be present when it is true.
     */
    public record MigrationPreview(boolean readable, Map<String, Integer> rowCounts, List<String> warnings) {
        public int totalRows() {
            return rowCounts.values().stream().mapToInt(Integer::intValue).sum();
        }
    }

    /**
     * Opened by absolute path so the result does not depend on the working directory.
     */
    private static Connection openSqlite(File sqliteFile) throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + sqliteFile.getAbsolutePath());
    }

    private static HikariDataSource createMySqlPool(ConfigManager config) {
        HikariConfig hikari = new HikariConfig();
        hikari.setJdbcUrl("jdbc:mysql://" + config.getDatabaseHost() + ":" + config.getDatabasePort()
                + "/" + config.getDatabaseName() + "?characterEncoding=utf8");
        hikari.setUsername(config.getDatabaseUser());
        hikari.setPassword(config.getDatabasePassword());
        // At most three connections; the migration itself borrows only one.
        hikari.setMaximumPoolSize(3);
        hikari.setPoolName("TormeTia-Migration");
        return new HikariDataSource(hikari);
    }

    /**
     * Throws only if the metadata lookup fails; a missing table just adds a warning.
     */
    private static void verifySqliteReadable(Connection sqlite, List<String> warnings) throws SQLException {
        if (!tableExists(sqlite, "characters")) {
            warnings.add("Keine 'characters'-Tabelle in SQLite — möglicherweise leere oder falsche Datei.");
        }
    }

    /**
     * Runs child tables first by walking TABLE_ORDER backwards, and only for tables that exist in
     * MySQL.
     */
    private static void clearTargetTables(Connection mysql, List<String> warnings) throws SQLException {
        try (Statement stmt = mysql.createStatement()) {
            for (int i = TABLE_ORDER.size() - 1; i >= 0; i--) {
                String table = TABLE_ORDER.get(i);
                if (tableExists(mysql, table)) {
                    stmt.executeUpdate("DELETE FROM " + table);
                }
            }
        }
    }

    /**
     * Columns are taken from the SQLite source, so every one of them must also exist in the MySQL
     * table or the insert fails.
     */
    private static int copyTable(Connection source, Connection target, String table, Logger logger) throws SQLException {
        List<String> columns = getColumns(source, table);
        if (columns.isEmpty()) {
            return 0;
        }
        String columnList = String.join(", ", columns);
        // One placeholder per column; three columns give "?, ?, ?".
        String placeholders = String.join(", ", columns.stream().map(c -> "?").toList());
        String insertSql = "INSERT INTO " + table + " (" + columnList + ") VALUES (" + placeholders + ")";
        String selectSql = "SELECT " + columnList + " FROM " + table;

        int count = 0;
        try (PreparedStatement select = source.prepareStatement(selectSql);
             ResultSet rs = select.executeQuery();
             PreparedStatement insert = target.prepareStatement(insertSql)) {
            while (rs.next()) {
                for (int i = 0; i < columns.size(); i++) {
                    bindColumn(insert, i + 1, rs, columns.get(i));
                }
                insert.addBatch();
                count++;
                // Sends a batch every 500 rows to bound memory; with 1203 rows, batches go out at
                // 500 and 1000 and the final call sends 203.
                if (count % 500 == 0) {
                    insert.executeBatch();
                }
            }
            // Flushes the last partial batch; with zero rows this sends an empty batch and the
            // method returns 0.
            insert.executeBatch();
        }
        logger.info("Migrated " + count + " row(s) in table '" + table + "'");
        return count;
    }

    /** Boolean flag columns are written as 0/1, text columns are read back as strings. */
    private static void bindColumn(PreparedStatement insert, int paramIndex, ResultSet rs, String column) throws SQLException {
        // Values are read by column name, matching the order used to build the INSERT.
        Object value = rs.getObject(column);
        if (value == null) {
            // A null needs no type mapping, so it is bound as SQL NULL before the column switch.
            insert.setNull(paramIndex, Types.NULL);
            return;
        }
        switch (column) {
            // SQLite may hand these flags back as Boolean or number; any nonzero number becomes 1,
            // so a stored 5 is written as 1.
            case "active", "read_status", "unlocked", "scrammed" -> {
                if (value instanceof Boolean b) {
                    insert.setInt(paramIndex, b ? 1 : 0);
                } else if (value instanceof Number n) {
                    insert.setInt(paramIndex, n.intValue() != 0 ? 1 : 0);
                } else {
                    insert.setObject(paramIndex, value);
                }
            }
            // These columns are re-read with getString so the target receives text regardless of
            // how the driver typed the value.
            case "inventory", "location", "message", "item_data" ->
                    insert.setString(paramIndex, rs.getString(column));
            default -> insert.setObject(paramIndex, value);
        }
    }

    /**
     * The null-catalog retry runs only when a catalog was set and the first lookup found nothing.
     */
    private static List<String> getColumns(Connection conn, String table) throws SQLException {
        List<String> columns = new ArrayList<>();
        String catalog = conn.getCatalog();
        try (ResultSet rs = conn.getMetaData().getColumns(catalog, null, table, null)) {
            while (rs.next()) {
                columns.add(rs.getString("COLUMN_NAME"));
            }
        }
        if (columns.isEmpty() && catalog != null) {
            try (ResultSet rs = conn.getMetaData().getColumns(null, null, table, null)) {
                while (rs.next()) {
                    columns.add(rs.getString("COLUMN_NAME"));
                }
            }
        }
        return columns;
    }

    /**
     * Only objects of type TABLE count, so views with a listed name are treated as missing.
     */
    private static boolean tableExists(Connection conn, String table) throws SQLException {
        String catalog = conn.getCatalog();
        try (ResultSet rs = conn.getMetaData().getTables(catalog, null, table, new String[]{"TABLE"})) {
            if (rs.next()) {
                return true;
            }
        }
        // Retried with a null catalog for drivers that do not match the current catalog name.
        try (ResultSet rs = conn.getMetaData().getTables(null, null, table, new String[]{"TABLE"})) {
            return rs.next();
        }
    }

    /**
     * A result with no row is reported as 0.
     */
    private static int countRows(Connection conn, String table) throws SQLException {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Every existing listed table is tried; tables without an id column fail the query, and that
     * error is swallowed per table.
     */
    private static void resetAutoIncrements(Connection mysql) throws SQLException {
        try (Statement stmt = mysql.createStatement()) {
            for (String table : TABLE_ORDER) {
                if (!tableExists(mysql, table)) {
                    continue;
                }
                try (ResultSet rs = stmt.executeQuery(
                        "SELECT COALESCE(MAX(id), 0) + 1 AS next_id FROM " + table)) {
                    if (rs.next()) {
                        long nextId = rs.getLong("next_id");
                        // Only raised when rows exist; a max id of 41 gives next_id 42, while an
                        // empty table (next_id 1) is left untouched.
                        if (nextId > 1) {
                            stmt.executeUpdate("ALTER TABLE " + table + " AUTO_INCREMENT = " + nextId);
                        }
                    }
                } catch (SQLException ignored) {
                    // Table may not have AUTO_INCREMENT id
                }
            }
        }
    }
}
