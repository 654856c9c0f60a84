/*
 * Produces the CREATE TABLE IF NOT EXISTS statements for the plugin's 29 tables as a list, filling
 * the backend-specific id, boolean and long-text column types from DatabaseType. Each table with a
 * foreign key appears after the table it references, so running the list in order finds every
 * parent already created. Because of IF NOT EXISTS, rerunning leaves existing tables as they are,
 * so columns added later reach older databases only through
 * DatabaseMigrator.migrateExistingSchema. Running the statements is left to the caller.
 */
package de.tormetia.database;

import java.util.ArrayList;
import java.util.List;

final class DatabaseSchema {
    private DatabaseSchema() {}

    /**
     * The %s placeholders are filled positionally, so the argument order in each formatted call
     * must follow the column order: for characters it is id, inventory, location, active,
     * created_at.
     */
    static List<String> createTableStatements(DatabaseType type) {
        String pk = type.pkColumn();
        String bool = type.boolType();
        String text = type.longTextType();
        // Fixed across backends; created_at and sent_at default to insertion time.
        String ts = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP";
        List<String> statements = new ArrayList<>();

        // Parent of skills, professions, economy and ability_stats; inventory and location use the
        // long-text type, which DatabaseMigrator.bindColumn copies as strings.
        statements.add("""
            CREATE TABLE IF NOT EXISTS characters (
                id %s,
                uuid VARCHAR(36) NOT NULL,
                name VARCHAR(32) NOT NULL,
                race VARCHAR(32) NOT NULL,
                class_type VARCHAR(32) NOT NULL,
                era VARCHAR(16) NOT NULL,
                profession VARCHAR(32) NOT NULL DEFAULT 'MINER',
                level INT DEFAULT 1,
                experience BIGINT DEFAULT 0,
                health DOUBLE DEFAULT 20.0,
                mana DOUBLE DEFAULT 100.0,
                stamina DOUBLE DEFAULT 100.0,
                inventory %s,
                location %s,
                active %s DEFAULT 0,
                created_at %s
            )
            """.formatted(pk, text, text, bool, ts));

        // ON DELETE CASCADE removes a character's skills with the character when foreign keys are
        // enforced.
        statements.add("""
            CREATE TABLE IF NOT EXISTS skills (
                id %s,
                character_id INT NOT NULL,
                skill_name VARCHAR(32) NOT NULL,
                level INT DEFAULT 1,
                experience BIGINT DEFAULT 0,
                FOREIGN KEY (character_id) REFERENCES characters(id) ON DELETE CASCADE
            )
            """.formatted(pk));

        statements.add("""
            CREATE TABLE IF NOT EXISTS professions (
                id %s,
                character_id INT NOT NULL,
                profession_name VARCHAR(32) NOT NULL,
                level INT DEFAULT 1,
                experience BIGINT DEFAULT 0,
                FOREIGN KEY (character_id) REFERENCES characters(id) ON DELETE CASCADE
            )
            """.formatted(pk));

        // character_id may be null, so a wallet can exist with only a uuid; wallet_type defaults
        // to character.
        statements.add("""
            CREATE TABLE IF NOT EXISTS economy (
                id %s,
                uuid VARCHAR(36) NOT NULL,
                character_id INT,
                balance DOUBLE DEFAULT 0.0,
                wallet_type VARCHAR(16) DEFAULT 'character',
                FOREIGN KEY (character_id) REFERENCES characters(id) ON DELETE CASCADE
            )
            """.formatted(pk));

        // Already includes level and max_plots, so on a fresh database the migrator finds both
        // columns and adds nothing.
        statements.add("""
            CREATE TABLE IF NOT EXISTS cities (
                id %s,
                name VARCHAR(64) NOT NULL UNIQUE,
                mayor_uuid VARCHAR(36) NOT NULL,
                treasury DOUBLE DEFAULT 0.0,
                tax_rate DOUBLE DEFAULT 0.05,
                world VARCHAR(64) NOT NULL,
                center_x INT NOT NULL,
                center_z INT NOT NULL,
                radius INT DEFAULT 100,
                level INT DEFAULT 1,
                max_plots INT DEFAULT 10,
                created_at %s
            )
            """.formatted(pk, ts));

        statements.add("""
            CREATE TABLE IF NOT EXISTS city_members (
                id %s,
                city_id INT NOT NULL,
                uuid VARCHAR(36) NOT NULL,
                role VARCHAR(32) DEFAULT 'citizen',
                department VARCHAR(32),
                FOREIGN KEY (city_id) REFERENCES cities(id) ON DELETE CASCADE
            )
            """.formatted(pk));

        statements.add("""
            CREATE TABLE IF NOT EXISTS city_plots (
                id %s,
                city_id INT NOT NULL,
                owner_uuid VARCHAR(36),
                min_x INT NOT NULL,
                min_z INT NOT NULL,
                max_x INT NOT NULL,
                max_z INT NOT NULL,
                plot_type VARCHAR(32) DEFAULT 'residential',
                price DOUBLE DEFAULT 0.0,
                FOREIGN KEY (city_id) REFERENCES cities(id) ON DELETE CASCADE
            )
            """.formatted(pk));

        // Definition kept identical to DatabaseMigrator.ensureCityDepartmentsTable; the unique
        // pair allows one row per department type per city.
        statements.add("""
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
            """.formatted(pk));

        statements.add("""
            CREATE TABLE IF NOT EXISTS chest_shops (
                id %s,
                owner_uuid VARCHAR(36) NOT NULL,
                world VARCHAR(64) NOT NULL,
                x INT NOT NULL,
                y INT NOT NULL,
                z INT NOT NULL,
                item_type VARCHAR(64) NOT NULL,
                buy_price DOUBLE DEFAULT 0.0,
                sell_price DOUBLE DEFAULT 0.0,
                stock INT DEFAULT 0
            )
            """.formatted(pk));

        // message uses the long-text type and read_status the boolean type, both handled specially
        // during the SQLite copy.
        statements.add("""
            CREATE TABLE IF NOT EXISTS mail (
                id %s,
                sender_uuid VARCHAR(36) NOT NULL,
                receiver_uuid VARCHAR(36) NOT NULL,
                subject VARCHAR(128),
                message %s,
                read_status %s DEFAULT 0,
                sent_at %s
            )
            """.formatted(pk, text, bool, ts));

        // Unlike the other flags, active defaults to 1, so a new bounty starts active.
        statements.add("""
            CREATE TABLE IF NOT EXISTS bounties (
                id %s,
                target_uuid VARCHAR(36) NOT NULL,
                issuer_uuid VARCHAR(36) NOT NULL,
                amount DOUBLE NOT NULL,
                active %s DEFAULT 1,
                created_at %s
            )
            """.formatted(pk, bool, ts));

        statements.add("""
            CREATE TABLE IF NOT EXISTS pets (
                id %s,
                owner_uuid VARCHAR(36) NOT NULL,
                pet_name VARCHAR(32) NOT NULL,
                pet_type VARCHAR(32) NOT NULL,
                level INT DEFAULT 1,
                experience BIGINT DEFAULT 0,
                hunger DOUBLE DEFAULT 100.0,
                active %s DEFAULT 0
            )
            """.formatted(pk, bool));

        // Both dates are declared explicitly nullable with no default.
        statements.add("""
            CREATE TABLE IF NOT EXISTS seasons (
                id %s,
                season_name VARCHAR(32) NOT NULL,
                start_date TIMESTAMP NULL,
                end_date TIMESTAMP NULL,
                active %s DEFAULT 0
            )
            """.formatted(pk, bool));

        // The unique pair keeps one points row per player per season.
        statements.add("""
            CREATE TABLE IF NOT EXISTS season_points (
                id %s,
                season_id INT NOT NULL,
                uuid VARCHAR(36) NOT NULL,
                points INT DEFAULT 0,
                UNIQUE(season_id, uuid),
                FOREIGN KEY (season_id) REFERENCES seasons(id) ON DELETE CASCADE
            )
            """.formatted(pk));

        // Two boolean columns, so the boolean type is passed twice.
        statements.add("""
            CREATE TABLE IF NOT EXISTS cosmetics (
                id %s,
                uuid VARCHAR(36) NOT NULL,
                cosmetic_type VARCHAR(32) NOT NULL,
                cosmetic_id VARCHAR(64) NOT NULL,
                unlocked %s DEFAULT 1,
                active %s DEFAULT 0
            )
            """.formatted(pk, bool, bool));

        statements.add("""
            CREATE TABLE IF NOT EXISTS ability_stats (
                id %s,
                character_id INT NOT NULL,
                ability_name VARCHAR(64) NOT NULL,
                level INT DEFAULT 1,
                experience BIGINT DEFAULT 0,
                unlocked %s DEFAULT 0,
                usage_count INT DEFAULT 0,
                FOREIGN KEY (character_id) REFERENCES characters(id) ON DELETE CASCADE
            )
            """.formatted(pk, bool));

        statements.add("""
            CREATE TABLE IF NOT EXISTS power_grid (
                id %s,
                city_id INT NOT NULL,
                block_x INT NOT NULL,
                block_y INT NOT NULL,
                block_z INT NOT NULL,
                block_type VARCHAR(32) NOT NULL,
                energy_output DOUBLE DEFAULT 0.0,
                energy_consumption DOUBLE DEFAULT 0.0,
                FOREIGN KEY (city_id) REFERENCES cities(id) ON DELETE CASCADE
            )
            """.formatted(pk));

        // listed_at is a plain BIGINT rather than a TIMESTAMP, and item_data may not be null.
        statements.add("""
            CREATE TABLE IF NOT EXISTS auction_listings (
                id %s,
                seller_uuid VARCHAR(36) NOT NULL,
                seller_name VARCHAR(32) NOT NULL,
                item_data %s NOT NULL,
                price DOUBLE NOT NULL,
                listed_at BIGINT NOT NULL
            )
            """.formatted(pk, text));

        // Presence of a row is the whole record; with no id column, the AUTO_INCREMENT reset query
        // fails for this table and is skipped.
        statements.add("""
            CREATE TABLE IF NOT EXISTS player_mutes (
                uuid VARCHAR(36) PRIMARY KEY
            )
            """);

        statements.add("""
            CREATE TABLE IF NOT EXISTS bounty_cooldowns (
                uuid VARCHAR(36) PRIMARY KEY,
                last_placed BIGINT NOT NULL
            )
            """);

        // Key-value store; values use the long-text type and may not be null.
        statements.add("""
            CREATE TABLE IF NOT EXISTS plugin_settings (
                setting_key VARCHAR(64) PRIMARY KEY,
                setting_value %s NOT NULL
            )
            """.formatted(text));

        // city_id is the primary key, so each city has at most one reactor row, deleted with its
        // city.
        statements.add("""
            CREATE TABLE IF NOT EXISTS reactors (
                city_id INT PRIMARY KEY,
                heat DOUBLE DEFAULT 0,
                max_heat DOUBLE DEFAULT 1000,
                core_stability DOUBLE DEFAULT 100,
                energy_output DOUBLE DEFAULT 0,
                max_energy_output DOUBLE DEFAULT 500,
                active %s DEFAULT 0,
                scrammed %s DEFAULT 0,
                fuel_level INT DEFAULT 100,
                max_fuel INT DEFAULT 100,
                coolant_flow DOUBLE DEFAULT 50,
                FOREIGN KEY (city_id) REFERENCES cities(id) ON DELETE CASCADE
            )
            """.formatted(bool, bool));

        // One home per player; location is a VARCHAR(128) rather than long text.
        statements.add("""
            CREATE TABLE IF NOT EXISTS player_homes (
                uuid VARCHAR(36) NOT NULL PRIMARY KEY,
                location VARCHAR(128) NOT NULL
            )
            """);

        statements.add("""
            CREATE TABLE IF NOT EXISTS warps (
                name VARCHAR(64) NOT NULL PRIMARY KEY,
                location VARCHAR(128) NOT NULL
            )
            """);

        // The composite key allows one claim row per player and kit.
        statements.add("""
            CREATE TABLE IF NOT EXISTS kit_claims (
                uuid VARCHAR(36) NOT NULL,
                kit_name VARCHAR(64) NOT NULL,
                last_claim BIGINT NOT NULL,
                PRIMARY KEY (uuid, kit_name)
            )
            """);

        // streak starts at 1 for a first claim.
        statements.add("""
            CREATE TABLE IF NOT EXISTS daily_rewards (
                uuid VARCHAR(36) NOT NULL PRIMARY KEY,
                last_claim BIGINT NOT NULL,
                streak INT DEFAULT 1
            )
            """);

        statements.add("""
            CREATE TABLE IF NOT EXISTS player_stats (
                uuid VARCHAR(36) NOT NULL,
                stat_key VARCHAR(32) NOT NULL,
                value BIGINT DEFAULT 0,
                PRIMARY KEY (uuid, stat_key)
            )
            """);

        // Only whether the pair exists is stored; there is no timestamp or progress.
        statements.add("""
            CREATE TABLE IF NOT EXISTS achievements (
                uuid VARCHAR(36) NOT NULL,
                achievement_id VARCHAR(48) NOT NULL,
                PRIMARY KEY (uuid, achievement_id)
            )
            """);

        // day is part of the key, so the same quest can have a separate row per day; claimed is an
        // INT, not the boolean type.
        statements.add("""
            CREATE TABLE IF NOT EXISTS quests (
                uuid VARCHAR(36) NOT NULL,
                quest_id VARCHAR(48) NOT NULL,
                baseline BIGINT DEFAULT 0,
                day BIGINT NOT NULL,
                claimed INT DEFAULT 0,
                PRIMARY KEY (uuid, quest_id, day)
            )
            """);

        // A new list is built on each call, so callers may modify the result.
        return statements;
    }
}
