/*
 * Caches each character's skills in memory by character id and persists them to the skills table.
 * loadSkills builds a map with one entry per SkillType, using defaults for rows the table lacks.
 * saveSkillsSync rewrites the rows from that map, and unloadSkills saves and then drops it.
 * addExperience checks that the character is an online player's active one with a profession and
 * era access to the skill, loads skills if needed, scales the amount, and announces level gains.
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

public class SkillManager {

    private final TormeTia plugin;
    private final ConfigManager configManager;
    private final DatabaseManager db;
    /**
     * Entries exist only after a successful loadSkills and are removed by unloadSkills.
     */
    private final Map<Integer, Map<SkillType, PlayerSkill>> characterSkills = new HashMap<>();
    /**
     * Read once at construction; used as the cap in every PlayerSkill.addExperience call.
     */
    private int maxLevel;

    public SkillManager(TormeTia plugin, ConfigManager configManager, DatabaseManager db) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.db = db;
        this.maxLevel = configManager.getMaxSkillLevel();
    }

    public void loadSkills(int characterId) {
        Map<SkillType, PlayerSkill> skills = new EnumMap<>(SkillType.class);

        try (Connection conn = db.getConnection();
             var query = db.executeQuery(conn, "SELECT * FROM skills WHERE character_id = ?", characterId);
             ResultSet rs = query.get()) {
            while (rs.next()) {
                try {
                    // An unknown stored name makes valueOf throw, and the catch below skips that
                    // row.
                    SkillType type = SkillType.valueOf(rs.getString("skill_name"));
                    PlayerSkill skill = new PlayerSkill(type,
                            rs.getInt("level"),
                            rs.getLong("experience"));
                    skills.put(type, skill);
                } catch (IllegalArgumentException ignored) {}
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load skills for character " + characterId + ": " + e.getMessage());
            // On failure nothing is cached, so isLoaded stays false and any earlier map is kept.
            return;
        }

        // After a successful load, getSkill returns non-null for every type.
        for (SkillType type : SkillType.values()) {
            skills.putIfAbsent(type, new PlayerSkill(type));
        }

        characterSkills.put(characterId, skills);
    }

    public void saveSkills(int characterId) {
        db.executeAsync(() -> saveSkillsSync(characterId));
    }

    /**
     * Synchronous persist — called from {@link #unloadSkills} so the final save
     * completes before the skills are unloaded.
     */
    public void saveSkillsSync(int characterId) {
        Map<SkillType, PlayerSkill> skills = characterSkills.get(characterId);
        if (skills == null) return;

        // Delete then insert makes the rows match the cached map; the null check above prevents
        // wiping rows of an unloaded character.
        db.executeUpdate("DELETE FROM skills WHERE character_id = ?", characterId);

        for (PlayerSkill skill : skills.values()) {
            db.executeUpdate("INSERT INTO skills (character_id, skill_name, level, experience) VALUES (?, ?, ?, ?)",
                    characterId, skill.getType().name(), skill.getLevel(), skill.getExperience());
        }
    }

    /**
     * Whether this character's skills are loaded into {@link #characterSkills}.
     */
    public boolean isLoaded(int characterId) {
        return characterSkills.containsKey(characterId);
    }

    public void addExperience(int characterId, SkillType type, long amount) {
        // Only award XP for the active character — a stray hook must not grant
        // skill progress to a non-active character.
        if (amount <= 0) return;
        // Offline characters give null here and return below.
        ServerPlayer onlinePlayer = plugin.getCharacterManager().findOnlinePlayerForCharacter(characterId);
        GameCharacter active = onlinePlayer != null
                ? plugin.getCharacterManager().getActiveCharacter(onlinePlayer.getUUID()) : null;
        if (active == null || active.getId() != characterId) return;

        if (active.getProfession() == null) return;
        // Block XP for a skill the character hasn't reached in their era yet.
        if (!type.isAvailableInEra(active.getEra())) return;

        // Skills not loaded yet: load them now so the XP isn't lost.
        if (!isLoaded(characterId)) loadSkills(characterId);

        // Apply the global XP multiplier.
        amount = plugin.getXpMultiplierManager().apply(amount);
        // Apply the gear xp_bonus from socketed gems.
        amount = (long) (amount * (1.0 + plugin.getSocketManager().getBonus(onlinePlayer, "xp_bonus")));

        // Example: 100 XP left at 100 by the global step, with one amethyst's 0.1 xp_bonus,
        // becomes (long) 110.0 = 110, with fractions truncated. skills is null only if the load
        // above failed, and the XP is then lost.
        Map<SkillType, PlayerSkill> skills = characterSkills.get(characterId);
        if (skills == null) return;

        PlayerSkill skill = skills.get(type);
        if (skill == null) return;

        int oldLevel = skill.getLevel();
        skill.addExperience(amount, maxLevel);

        // A gain of several levels in one call sends a single message with the final level.
        if (skill.getLevel() > oldLevel) {
            plugin.getLogger().info("Character " + characterId + " leveled up " + type.getDisplayName() + " to level " + skill.getLevel());
            // Level-up notification — onlinePlayer already resolved above this
            // gate, so reuse it.
            if (onlinePlayer != null) {
                plugin.getLocaleManager().send(onlinePlayer, "skill.level-up",
                        "skill", type.getDisplayName(),
                        "level", String.valueOf(skill.getLevel()));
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
        // The default is not cached, so changes to it are lost.
        return skill != null ? skill : new PlayerSkill(type);
    }

    public Map<SkillType, PlayerSkill> getSkills(int characterId) {
        // Returns the live map when loaded, else an uncached empty map.
        return characterSkills.getOrDefault(characterId, new EnumMap<>(SkillType.class));
    }

    /**
     * Skills a character can train in the given era, as a map ordered by skill type.
     */
    public Map<SkillType, PlayerSkill> getSkillsForEra(int characterId, Era era) {
        Map<SkillType, PlayerSkill> all = getSkills(characterId);
        Map<SkillType, PlayerSkill> visible = new EnumMap<>(SkillType.class);
        for (Map.Entry<SkillType, PlayerSkill> e : all.entrySet()) {
            if (e.getKey().isAvailableInEra(era)) visible.put(e.getKey(), e.getValue());
        }
        return visible;
    }

    public void unloadSkills(int characterId) {
        // Synchronous final save before unloading.
        saveSkillsSync(characterId);
        // Must follow the save, since saveSkillsSync writes nothing once the entry is gone.
        characterSkills.remove(characterId);
    }

    public int getMaxLevel() { return maxLevel; }
}
