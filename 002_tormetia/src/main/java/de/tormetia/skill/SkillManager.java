/*
 * Holds each character's skill levels and experience in memory, keyed by character id, and syncs
 * them with the skills table. loadSkills fills the cache from the database and adds defaults for
 * absent skill types. addExperience gates and scales XP before raising a skill and announcing
 * level-ups. saveSkills and saveSkillsSync write the cache back by deleting and reinserting rows;
 * read methods never load, so unloaded characters see defaults or empty maps.
 */
package de.tormetia.skill;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.config.ConfigManager;
import de.tormetia.database.DatabaseManager;
import de.tormetia.era.Era;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/**
 * Manages per-character skill levels, experience, and progression.
 */
public class SkillManager {

    private final TormeTia plugin;
    private final ConfigManager configManager;
    private final DatabaseManager db;

    // characterId -> (SkillType -> PlayerSkill)
    private final Map<Integer, Map<SkillType, PlayerSkill>> characterSkills = new HashMap<>();
    /**
     * Read once from config at construction; later config changes do not reach addExperience.
     */
    private int maxLevel;

    public SkillManager(TormeTia plugin, ConfigManager configManager, DatabaseManager db) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.db = db;
        this.maxLevel = configManager.getMaxSkillLevel();
    }

    public void loadSkills(int characterId) {
        // EnumMap keeps skills in enum declaration order, which is also the order saveSkillsSync
        // inserts them in.
        Map<SkillType, PlayerSkill> skills = new EnumMap<>(SkillType.class);

        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                     "SELECT * FROM skills WHERE character_id = ?", characterId);
             ResultSet rs = query.get()) {

            while (rs.next()) {
                // Rows whose skill_name matches no current SkillType constant are skipped, so they
                // vanish from the table on the next save.
                try {
                    SkillType type = SkillType.valueOf(rs.getString("skill_name"));
                    PlayerSkill skill = new PlayerSkill(type, rs.getInt("level"), rs.getLong("experience"));
                    skills.put(type, skill);
                } catch (IllegalArgumentException ignored) {}
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load skills for character " + characterId + ": " + e.getMessage());
            // On a database error nothing is cached, so isLoaded stays false and a later
            // addExperience tries to load again.
            return;
        }

        // Fill in missing skills with defaults
        for (SkillType type : SkillType.values()) {
            skills.putIfAbsent(type, new PlayerSkill(type));
        }

        // Replaces any cached map for this character, discarding unsaved progress held in it.
        characterSkills.put(characterId, skills);
    }

    public void saveSkills(int characterId) {
        // Runs later on the database executor and reads the cache at that time; unloadSkills uses
        // the sync form because it removes the entry right after saving.
        db.executeAsync(() -> saveSkillsSync(characterId));
    }

    public void saveSkillsSync(int characterId) {
        Map<SkillType, PlayerSkill> skills = characterSkills.get(characterId);
        if (skills == null) return;

        // Delete existing and re-insert
        db.executeUpdate("DELETE FROM skills WHERE character_id = ?", characterId);
        for (PlayerSkill skill : skills.values()) {
            db.executeUpdate(
                "INSERT INTO skills (character_id, skill_name, level, experience) VALUES (?, ?, ?, ?)",
                characterId, skill.getType().name(), skill.getLevel(), skill.getExperience());
        }
    }

    /**
     * Returns true if skills for this character have been loaded.
     */
    public boolean isLoaded(int characterId) {
        return characterSkills.containsKey(characterId);
    }

    /**
     * Add experience to a skill by characterId.
     * XP only counts while the character is the owner's active character online,
     * has a profession, and the skill is available in the character's era.
     */
    public void addExperience(int characterId, SkillType type, long amount) {
        // Zero or negative amounts are ignored before any lookup.
        if (amount <= 0) return;

        // characterId may belong to any player; find the owner if they're online.
        ServerPlayer online =
                plugin.getCharacterManager().findOnlinePlayerForCharacter(characterId);
        GameCharacter character =
                online != null ? plugin.getCharacterManager().getActiveCharacter(online.m_20148_()) : null;
        // XP is dropped unless the owner is online and this id is their active character; an
        // offline owner or a switched character yields nothing.
        if (character == null || character.getId() != characterId) return;
        if (character.getProfession() == null) return;
        if (!type.isAvailableInEra(character.getEra())) return;

        // Lazy-load skills if they haven't been loaded yet.
        if (!isLoaded(characterId)) {
            loadSkills(characterId);
        }

        // Scale XP with the server's XpMultiplierManager
        amount = plugin.getXpMultiplierManager().apply(amount);

        // amount has already been scaled by the multiplier, after the gates so rejected XP is
        // never scaled; a load failure above leaves no map and the XP is discarded.
        Map<SkillType, PlayerSkill> skills = characterSkills.get(characterId);
        if (skills == null) return;

        PlayerSkill skill = skills.get(type);
        if (skill == null) return;

        int oldLevel = skill.getLevel();
        // The configured cap is handed to PlayerSkill along with the amount.
        skill.addExperience(amount, maxLevel);

        // Only before and after are compared, so gaining several levels at once sends a single
        // message naming the final level.
        if (skill.getLevel() > oldLevel) {
            plugin.getLogger().info("Character " + characterId + " leveled up " + type.getDisplayName() + " to level " + skill.getLevel());
            if (online != null) {
                plugin.getLocaleManager().send(online, "skill.level-up",
                    "skill", type.getDisplayName(), "level", String.valueOf(skill.getLevel()));
            }
        }
    }

    public PlayerSkill getSkill(int characterId, SkillType type) {
        Map<SkillType, PlayerSkill> skills = characterSkills.get(characterId);
        if (skills == null) return null;
        return skills.get(type);
    }

    public PlayerSkill getSkillOrDefault(int characterId, SkillType type) {
        PlayerSkill skill = getSkill(characterId, type);
        // The default is not stored in the cache, so changes made to it are lost.
        return skill != null ? skill : new PlayerSkill(type);
    }

    public Map<SkillType, PlayerSkill> getSkills(int characterId) {
        // For an unloaded character a new empty map is returned and not stored.
        return characterSkills.getOrDefault(characterId, new EnumMap<>(SkillType.class));
    }

    /** Returns only skills available for the given era. */
    public Map<SkillType, PlayerSkill> getSkillsForEra(int characterId, Era era) {
        // Filters the cached map only; an unloaded character yields an empty result.
        Map<SkillType, PlayerSkill> all = getSkills(characterId);
        Map<SkillType, PlayerSkill> filtered = new EnumMap<>(SkillType.class);
        for (Map.Entry<SkillType, PlayerSkill> entry : all.entrySet()) {
            if (entry.getKey().isAvailableInEra(era)) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        return filtered;
    }

    public void unloadSkills(int characterId) {
        // Saving on this thread before removal ensures the cached data still exists when it is
        // written.
        saveSkillsSync(characterId);
        characterSkills.remove(characterId);
    }

    public int getMaxLevel() {
        return maxLevel;
    }
}
