/*
 * Keeps each loaded character's profession progress in memory, keyed by character id, and mirrors
 * it in the professions table. loadProfessions must run before a character can gain experience; it
 * reads the stored rows and adds a level-1 entry for every profession without a row.
 * unloadProfessions saves synchronously and then drops the entry. Experience gains are scaled by
 * the global multiplier and capped at the configured max level.
 */
package de.tormetia.profession;

import de.tormetia.TormeTia;
import de.tormetia.config.ConfigManager;
import de.tormetia.database.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Profession levels per character, kept in the {@code professions} table the way
 * {@link de.tormetia.skill.SkillManager} keeps skills.
 */
public class ProfessionManager {

    private final TormeTia plugin;
    private final DatabaseManager db;
    private final Map<Integer, Map<ProfessionType, PlayerProfession>> characterProfessions = new HashMap<>();
    private final int maxLevel;

    public ProfessionManager(TormeTia plugin, ConfigManager configManager, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
        // Read once at construction from the professions config, defaulting to 100, so later
        // config changes do not reach this instance.
        this.maxLevel = configManager.get("professions").getInt("max-level", 100);
    }

    public void loadProfessions(int characterId) {
        Map<ProfessionType, PlayerProfession> professions = new EnumMap<>(ProfessionType.class);

        try (Connection conn = db.getConnection();
             var query = db.executeQuery(conn, "SELECT * FROM professions WHERE character_id = ?", characterId);
             ResultSet rs = query.get()) {
            while (rs.next()) {
                try {
                    // A row whose name matches no constant is skipped instead of aborting the
                    // load.
                    ProfessionType type = ProfessionType.valueOf(rs.getString("profession_name"));
                    professions.put(type, new PlayerProfession(type, rs.getInt("level"), rs.getLong("experience")));
                } catch (IllegalArgumentException ignored) {}
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load professions for character " + characterId + ": " + e.getMessage());
            // On a database error the character stays unloaded. It then gains no experience, and
            // the save returns early instead of replacing the stored rows with defaults.
            return;
        }

        for (ProfessionType type : ProfessionType.values()) {
            professions.putIfAbsent(type, new PlayerProfession(type));
        }

        characterProfessions.put(characterId, professions);
    }

    /**
     * Synchronous persist — called from {@link #unloadProfessions} so the final save
     * completes before the professions are unloaded.
     */
    public void saveProfessionsSync(int characterId) {
        Map<ProfessionType, PlayerProfession> professions = characterProfessions.get(characterId);
        if (professions == null) return;

        // The rows are rewritten in full: the old set is deleted, then one row is inserted per
        // loaded profession, so the table matches memory.
        db.executeUpdate("DELETE FROM professions WHERE character_id = ?", characterId);

        for (PlayerProfession prof : professions.values()) {
            db.executeUpdate("INSERT INTO professions (character_id, profession_name, level, experience) VALUES (?, ?, ?, ?)",
                    characterId, prof.getType().name(), prof.getLevel(), prof.getExperience());
        }
    }

    public void addExperience(int characterId, ProfessionType type, long amount) {
        if (amount <= 0) return;
        // Only loaded (= active) characters gain XP; they are loaded when a character becomes active.
        Map<ProfessionType, PlayerProfession> professions = characterProfessions.get(characterId);
        if (professions == null) return;

        // Apply the global XP multiplier.
        amount = plugin.getXpMultiplierManager().apply(amount);

        // Not null once loaded, because loading fills every profession type.
        PlayerProfession prof = professions.get(type);
        int oldLevel = prof.getLevel();
        prof.addExperience(amount, maxLevel);

        if (prof.getLevel() > oldLevel) {
            plugin.getLogger().info("Character " + characterId + " leveled up " + type.getDisplayName() + " to level " + prof.getLevel());
        }
    }

    /** The character's progress in a profession; a fresh level-1 entry if none is loaded. */
    public PlayerProfession getProfession(int characterId, ProfessionType type) {
        Map<ProfessionType, PlayerProfession> professions = characterProfessions.get(characterId);
        PlayerProfession prof = professions != null ? professions.get(type) : null;
        // The fallback entry is not stored in the map, so changes made to it are not kept.
        return prof != null ? prof : new PlayerProfession(type);
    }

    public Map<ProfessionType, PlayerProfession> getProfessions(int characterId) {
        // The empty fallback map is not stored either.
        return characterProfessions.getOrDefault(characterId, new EnumMap<>(ProfessionType.class));
    }

    public void unloadProfessions(int characterId) {
        // Synchronous final save before unloading.
        saveProfessionsSync(characterId);
        characterProfessions.remove(characterId);
    }
}
