package de.tormetia.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import de.tormetia.TormeTia;
import de.tormetia.config.ConfigManager;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Connection pool (SQLite or MySQL) and small JDBC helpers for all managers.
 * Both engines use a HikariCP pool, since callers hold one connection while opening another.
 */
public class DatabaseManager {

    /** Scheduler has 4 async threads plus the server thread, each may hold two connections at once. */
    private static final int POOL_SIZE = 10;
    private static final int SQLITE_BUSY_TIMEOUT_MS = 10000;

    private final TormeTia plugin;
    private final ConfigManager configManager;
    private DatabaseType databaseType;
    private HikariDataSource dataSource;

    public DatabaseManager(TormeTia plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    /**
     * Opens the pool and creates/migrates the schema.
     *
     * @throws RuntimeException if the database cannot be opened or the schema cannot be created
     */
    public void initialize() {
        databaseType = DatabaseType.fromConfig(configManager.getDatabaseType());
        HikariConfig hikari = new HikariConfig();
        if (databaseType.isMySql()) {
            hikari.setJdbcUrl("jdbc:mysql://" + configManager.getDatabaseHost() + ":" + configManager.getDatabasePort()
                    + "/" + configManager.getDatabaseName() + "?characterEncoding=utf8");
            hikari.setUsername(configManager.getDatabaseUser());
            hikari.setPassword(configManager.getDatabasePassword());
            String authPlugin = configManager.getMySqlAuthPlugin();
            if (authPlugin != null && !authPlugin.isBlank()) {
                // Connector/J 9 takes the protocol name (e.g. caching_sha2_password) or a plugin class name
                hikari.addDataSourceProperty("defaultAuthenticationPlugin", authPlugin);
            }
        } else {
            File file = new File(plugin.getDataFolder(), "tormetia.db");
            hikari.setJdbcUrl("jdbc:sqlite:" + file.getAbsolutePath());
            // sqlite-jdbc applies these pragmas to every new connection
            hikari.addDataSourceProperty("journal_mode", "WAL");
            hikari.addDataSourceProperty("busy_timeout", String.valueOf(SQLITE_BUSY_TIMEOUT_MS));
            hikari.addDataSourceProperty("foreign_keys", "true");
        }
        hikari.setMaximumPoolSize(POOL_SIZE);
        hikari.setPoolName("TormeTia");
        dataSource = new HikariDataSource(hikari);

        try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {
            for (String sql : DatabaseSchema.createTableStatements(databaseType)) {
                stmt.executeUpdate(sql);
            }
            DatabaseMigrator.migrateExistingSchema(conn, databaseType, plugin.getLogger());
        } catch (SQLException e) {
            throw new RuntimeException("Could not create the database schema: " + e.getMessage(), e);
        }
        plugin.getLogger().info("Database connected (" + databaseType + ")");
    }

    /** Closes the pool; safe to call more than once. */
    public void close() {
        if (dataSource != null) {
            dataSource.close();
        }
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    public boolean isMySql() {
        return databaseType.isMySql();
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    /** Runs a query on {@code conn}; close the result (try-with-resources) to release the statement. */
    public QueryResult executeQuery(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement stmt = prepare(conn, sql, params);
        try {
            return new QueryResult(stmt, stmt.executeQuery());
        } catch (SQLException e) {
            stmt.close();
            throw e;
        }
    }

    /** Runs an update on its own connection; failures are logged. */
    public void executeUpdate(String sql, Object... params) {
        executeUpdateCount(sql, params);
    }

    public void executeUpdate(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement stmt = prepare(conn, sql, params)) {
            stmt.executeUpdate();
        }
    }

    /** Runs an update on its own connection; returns the affected rows, 0 on failure (logged). */
    public int executeUpdateCount(String sql, Object... params) {
        try (Connection conn = getConnection(); PreparedStatement stmt = prepare(conn, sql, params)) {
            return stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("SQL update failed (" + sql + "): " + e.getMessage());
            return 0;
        }
    }

    /** Runs {@code task} off the server thread. */
    public void executeAsync(Runnable task) {
        plugin.runAsync(task);
    }

    /**
     * Runs {@code work} on one connection in a transaction: commits, or rolls back and rethrows on failure.
     */
    public void runTransaction(SqlConsumer<Connection> work) throws SQLException {
        try (Connection conn = getConnection()) {
            boolean autoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try {
                work.accept(conn);
                conn.commit();
            } catch (SQLException | RuntimeException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(autoCommit);
            }
        }
    }

    /** First column of the first row, or null if there is no row (or the query failed, logged). */
    public Integer queryInt(String sql, Object... params) {
        return queryFirst(sql, params, rs -> {
            int value = rs.getInt(1);
            return rs.wasNull() ? null : value;
        });
    }

    public Long queryLong(String sql, Object... params) {
        return queryFirst(sql, params, rs -> {
            long value = rs.getLong(1);
            return rs.wasNull() ? null : value;
        });
    }

    public String queryString(String sql, Object... params) {
        return queryFirst(sql, params, rs -> rs.getString(1));
    }

    private <T> T queryFirst(String sql, Object[] params, SqlFunction<ResultSet, T> reader) {
        try (Connection conn = getConnection();
             QueryResult query = executeQuery(conn, sql, params);
             ResultSet rs = query.get()) {
            return rs.next() ? reader.apply(rs) : null;
        } catch (SQLException e) {
            plugin.getLogger().warning("SQL query failed (" + sql + "): " + e.getMessage());
            return null;
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
        } catch (SQLException e) {
            stmt.close();
            throw e;
        }
        return stmt;
    }

    /** A query's ResultSet; closing it closes the statement. */
    public static final class QueryResult implements AutoCloseable {
        private final PreparedStatement statement;
        private final ResultSet resultSet;

        private QueryResult(PreparedStatement statement, ResultSet resultSet) {
            this.statement = statement;
            this.resultSet = resultSet;
        }

        public ResultSet get() {
            return resultSet;
        }

        @Override
        public void close() throws SQLException {
            statement.close();
        }
    }

    /** Consumer whose body may throw SQLException (JDBC calls inside {@link #runTransaction}). */
    @FunctionalInterface
    public interface SqlConsumer<T> {
        void accept(T t) throws SQLException;
    }

    @FunctionalInterface
    private interface SqlFunction<T, R> {
        R apply(T t) throws SQLException;
    }
}
