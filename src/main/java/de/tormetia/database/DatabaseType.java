/*
 * Names the two supported engines and hands out the SQL that differs between them: the column
 * types used by DatabaseSchema, a boolean literal, and ready statements for mail cleanup and
 * upserts.
 */
package de.tormetia.database;

/**
 * Supported database engines.
 */
public enum DatabaseType {
    SQLITE,
    MYSQL;

    public static DatabaseType fromConfig(String value) {
        // Any value other than mysql, in any letter case and including null, selects SQLITE.
        return "mysql".equalsIgnoreCase(value) ? MYSQL : SQLITE;
    }

    public boolean isMySql() {
        return this == MYSQL;
    }

    /** Auto-increment primary key column type. */
    public String pkColumn() {
        return isMySql() ? "INT AUTO_INCREMENT PRIMARY KEY" : "INTEGER PRIMARY KEY AUTOINCREMENT";
    }

    public String boolType() {
        return isMySql() ? "TINYINT(1)" : "BOOLEAN";
    }

    public String longTextType() {
        return isMySql() ? "LONGTEXT" : "TEXT";
    }

    public String trueLiteral() {
        return isMySql() ? "1" : "TRUE";
    }

    public String mailCleanupSql(int daysOld) {
        if (isMySql()) {
            return "DELETE FROM mail WHERE read_status = 1 AND sent_at < DATE_SUB(NOW(), INTERVAL " + daysOld + " DAY)";
        }
        // daysOld is joined into the text, so 30 gives INTERVAL 30 DAY on MySQL and '-30 days'
        // here; only read mail older than that is deleted.
        return "DELETE FROM mail WHERE read_status = TRUE AND sent_at < datetime('now', '-" + daysOld + " days')";
    }

    public String upsertSeasonPointsSql() {
        if (isMySql()) {
            // The fourth parameter is added to the stored total: with 10 points stored and
            // parameters (s, u, 5, 5), the row ends at 15, while a new row starts at the third
            // parameter.
            return "INSERT INTO season_points (season_id, uuid, points) VALUES (?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE points = points + ?";
        }
        return "INSERT INTO season_points (season_id, uuid, points) VALUES (?, ?, ?) "
                + "ON CONFLICT(season_id, uuid) DO UPDATE SET points = points + ?";
    }

    public String saveSeasonPointsSql() {
        if (isMySql()) {
            // Unlike the upsert above, this replaces the stored total with the new points value.
            return "INSERT INTO season_points (season_id, uuid, points) VALUES (?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE points = VALUES(points)";
        }
        return "INSERT INTO season_points (season_id, uuid, points) VALUES (?, ?, ?) "
                + "ON CONFLICT(season_id, uuid) DO UPDATE SET points = excluded.points";
    }

    public String pluginSettingUpsertSql() {
        if (isMySql()) {
            return "INSERT INTO plugin_settings (setting_key, setting_value) VALUES (?, ?) "
                    + "ON DUPLICATE KEY UPDATE setting_value = VALUES(setting_value)";
        }
        return "INSERT INTO plugin_settings (setting_key, setting_value) VALUES (?, ?) "
                + "ON CONFLICT(setting_key) DO UPDATE SET setting_value = excluded.setting_value";
    }
}
