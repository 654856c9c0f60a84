/*
 * Keeps the maintenance flag in memory and mirrors it to the plugin_settings table so it survives
 * restarts; the constructor reads it once, and later changes write through.
 */
package de.tormetia.config;

import de.tormetia.database.DatabaseManager;

/**
 * Server-wide state that must survive restarts (database-backed).
 */
public class ServerState {

    private static final String MAINTENANCE_KEY = "maintenance_mode";

    private final DatabaseManager db;
    private boolean maintenanceMode;

    public ServerState(DatabaseManager db) {
        this.db = db;
        String value = db.queryString("SELECT setting_value FROM plugin_settings WHERE setting_key = ?",
                MAINTENANCE_KEY);
        // A missing row, or any value other than true in any letter case, gives false.
        this.maintenanceMode = "true".equalsIgnoreCase(value);
    }

    public boolean isMaintenanceMode() {
        return maintenanceMode;
    }

    /**
     * Sets the maintenance flag, persisting it across restarts.
     */
    public void setMaintenanceMode(boolean maintenanceMode) {
        this.maintenanceMode = maintenanceMode;
        // The upsert SQL text is chosen by the configured database type; its two parameters are
        // the key and the flag as "true" or "false".
        db.executeUpdate(
                db.getDatabaseType().pluginSettingUpsertSql(),
                MAINTENANCE_KEY,
                Boolean.toString(maintenanceMode));
    }
}
