/*
 * Keeps an in-memory cache of each character's ability progress, keyed by character id, and moves
 * it to and from the ability_stats table. loadAbilities must run first, because the methods that
 * read the cache return early, false, null or an empty map for a character with no entry. Saving
 * rewrites all of a character's rows from the cache, and unloadAbilities saves before dropping the
 * entry. Unlocking spends points earned at one per five character levels. The class's first
 * ability in enum order is granted free at load time. XP only goes to unlocked abilities, and
 * level-ups are announced to the player.
 */
package de.tormetia.combat;

import de.tormetia.TormeTia;
import de.tormetia.character.CharacterClass;
import de.tormetia.character.GameCharacter;
import de.tormetia.database.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Manages ability progression for each character:
 *   - Unlocking abilities with ability points (earned every 5 levels)
 *   - Ability XP → level up (each level improves damage, reduces cooldown/mana cost)
 *   - Persistence to database
 */
public class AbilityProgressionManager {

    private final TormeTia plugin;
    private final DatabaseManager db;

    /** characterId → Map<AbilityType, PlayerAbility> */
    private final Map<Integer, Map<AbilityType, PlayerAbility>> characterAbilities = new HashMap<>();

    // ── Constructor ────────────────────────────────────────────────────────────

    public AbilityProgressionManager(TormeTia plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db     = db;
    }

    // ── Load / Save ────────────────────────────────────────────────────────────

    /**
     * Load abilities for a character and initialize any missing class abilities as locked.
     */
    public void loadAbilities(int characterId, CharacterClass charClass) {
        // EnumMap iterates in AbilityType declaration order and rejects null keys.
        Map<AbilityType, PlayerAbility> abilities = new EnumMap<>(AbilityType.class);
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                "SELECT * FROM ability_stats WHERE character_id = ?", characterId);
             ResultSet rs = query.get()) {
            while (rs.next()) {
                try {
                    // valueOf throws IllegalArgumentException for a stored name with no matching
                    // constant, and the empty catch skips that row. Because saving deletes all
                    // rows first, a renamed constant loses its saved progress at the next save.
                    AbilityType type = AbilityType.valueOf(rs.getString("ability_name"));
                    PlayerAbility pa = new PlayerAbility(type,
                        rs.getInt("level"),
                        rs.getLong("experience"),
                        rs.getBoolean("unlocked"),
                        rs.getInt("usage_count")
                    );
                    abilities.put(type, pa);
                } catch (IllegalArgumentException ignored) {}
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING,
                "Failed to load abilities for character " + characterId, e);
            // Returning here leaves any earlier cache entry untouched. With no entry, later saves
            // return early instead of replacing the stored rows with a fresh set.
            return;
        }

        // Ensure all class abilities exist (start locked)
        for (AbilityType type : AbilityType.values()) {
            if (type.getRequiredClass() == charClass) {
                // computeIfAbsent only fills gaps, so a loaded row keeps its stored unlocked flag.
                // The free unlock applies only when the first ability has no row yet, and it
                // ignores that ability's required level.
                abilities.computeIfAbsent(type, t -> {
                    PlayerAbility pa = new PlayerAbility(t);
                    // First ability is unlocked by default
                    if (isFirstAbility(t, charClass)) pa.setUnlocked(true);
                    return pa;
                });
            }
        }
        // Replaces any previous cache entry for this character id.
        characterAbilities.put(characterId, abilities);
    }

    public void saveAbilities(int characterId) {
        // Hands the work to db.executeAsync. The cached map is read when the task runs, not copied
        // now, so changes made in between are included.
        db.executeAsync(() -> saveAbilitiesSync(characterId));
    }

    public void saveAbilitiesSync(int characterId) {
        Map<AbilityType, PlayerAbility> abilities = characterAbilities.get(characterId);
        if (abilities == null) return;
        // Delete-then-insert makes the table mirror the cache exactly, including dropping rows for
        // types that are no longer cached.
        db.executeUpdate("DELETE FROM ability_stats WHERE character_id = ?", characterId);
        for (PlayerAbility pa : abilities.values()) {
            db.executeUpdate(
                "INSERT INTO ability_stats (character_id, ability_name, level, experience, unlocked, usage_count) VALUES (?, ?, ?, ?, ?, ?)",
                characterId,
                pa.getType().name(),
                pa.getLevel(),
                pa.getExperience(),
                pa.isUnlocked(),
                pa.getUsageCount()
            );
        }
    }

    public void unloadAbilities(int characterId) {
        // Saving must come before removal, because saveAbilitiesSync reads the cache and returns
        // early once the entry is gone.
        saveAbilitiesSync(characterId);
        characterAbilities.remove(characterId);
    }

    // ── XP gain ────────────────────────────────────────────────────────────────

    /** Add XP to a specific unlocked ability. */
    public void addAbilityXP(ServerPlayer player, int characterId, AbilityType type, long amount) {
        Map<AbilityType, PlayerAbility> abilities = characterAbilities.get(characterId);
        if (abilities == null) return;
        PlayerAbility pa = abilities.get(type);
        if (pa == null || !pa.isUnlocked()) return;

        // Comparing the level before and after addExperience detects a level-up. A gain spanning
        // several levels still sends one message, naming the final level.
        int oldLevel = pa.getLevel();
        pa.addExperience(amount);

        if (pa.getLevel() > oldLevel) {
            plugin.getLocaleManager().send(player, "ability.level-up",
                "ability", type.getDisplayName(),
                "level", String.valueOf(pa.getLevel()));
            player.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1f, 1.2f);
        }
    }

    // ── Unlocking ──────────────────────────────────────────────────────────────

    /**
     * Try to unlock an ability using an ability point.
     * Ability points = floor(characterLevel / 5) - (already spent abilities - guaranteed 1)
     */
    public boolean tryUnlockAbility(ServerPlayer player, int characterId, AbilityType type) {
        Map<AbilityType, PlayerAbility> abilities = characterAbilities.get(characterId);
        if (abilities == null) return false;

        PlayerAbility pa = abilities.get(type);
        if (pa == null || pa.isUnlocked()) return false;

        GameCharacter character = plugin.getCharacterManager()
            .getActiveCharacter(player.getUUID());
        // The character is looked up by player UUID rather than by characterId, so both arguments
        // must describe the same character for the point check to mean anything.
        if (character == null) return false;

        // Check ability points available
        int pointsAvailable = getAbilityPoints(character);
        int pointsSpent     = getAbilityPointsSpent(characterId, character.getCharacterClass());
        // Example: a level 5 character with only the free ability unlocked has 1 point and 0
        // spent, so one unlock is allowed. After that, spent becomes 1 and 1 - 1 = 0 refuses the
        // next. Points are checked before the level requirement, so this message wins when both
        // fail.
        if (pointsAvailable - pointsSpent <= 0) {
            plugin.getLocaleManager().send(player, "ability.not-enough-points");
            return false;
        }

        // Check level requirement
        if (character.getLevel() < type.getRequiredLevel()) {
            plugin.getLocaleManager().send(player, "ability.need-level-unlock",
                "level",   String.valueOf(type.getRequiredLevel()),
                "ability", type.getDisplayName());
            return false;
        }

        // Only the cached flag changes here. It reaches the database on the next save.
        pa.setUnlocked(true);
        plugin.getLocaleManager().send(player, "ability.unlocked",
            "ability", type.getDisplayName());
        player.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.8f, 1.0f);
        return true;
    }

    /**
     * Get total ability points available at this level.
     * 1 point every 5 levels.
     */
    public int getAbilityPoints(GameCharacter character) {
        // Integer division: levels 0 to 4 give 0 points, levels 5 to 9 give 1, and level 12 gives
        // 2.
        return character.getLevel() / 5;
    }

    /**
     * Count abilities that have been spent on (unlocked beyond the first freebie).
     */
    public int getAbilityPointsSpent(int characterId, CharacterClass charClass) {
        Map<AbilityType, PlayerAbility> abilities = characterAbilities.get(characterId);
        if (abilities == null) return 0;
        int unlocked = 0;
        for (PlayerAbility pa : abilities.values()) {
            // Only abilities of the given class count, so unlocked entries of another class
            // consume no points.
            if (pa.isUnlocked() && pa.getType().getRequiredClass() == charClass) unlocked++;
        }
        // The first ability is free — don't count it as spent
        return Math.max(0, unlocked - 1);
    }

    // ── Queries ────────────────────────────────────────────────────────────────

    public PlayerAbility getPlayerAbility(int characterId, AbilityType type) {
        Map<AbilityType, PlayerAbility> abilities = characterAbilities.get(characterId);
        if (abilities == null) return null;
        return abilities.get(type);
    }

    public Map<AbilityType, PlayerAbility> getAbilities(int characterId) {
        // For a loaded character this returns the live cached map. The fallback
        // Collections.emptyMap() is immutable, so callers must not write to it.
        return characterAbilities.getOrDefault(characterId, Collections.emptyMap());
    }

    /** Get class abilities in enum order. */
    public List<AbilityType> getClassAbilities(CharacterClass charClass) {
        List<AbilityType> list = new ArrayList<>();
        for (AbilityType type : AbilityType.values()) {
            if (type.getRequiredClass() == charClass) list.add(type);
        }
        return list;
    }

    private boolean isFirstAbility(AbilityType type, CharacterClass charClass) {
        // First ability per class in enum order
        for (AbilityType t : AbilityType.values()) {
            // Returns at the first constant of the class, so only that constant yields true.
            // Returns false when the class owns no constant.
            if (t.getRequiredClass() == charClass) return t == type;
        }
        return false;
    }

    // ── Active ability selection ───────────────────────────────────────────────

    /**
     * Returns the first unlocked ability of the given class.
     */
    public AbilityType getActiveAbility(int characterId, CharacterClass charClass) {
        Map<AbilityType, PlayerAbility> abilities = characterAbilities.get(characterId);
        if (abilities == null) return null;
        for (AbilityType type : AbilityType.values()) {
            if (type.getRequiredClass() == charClass) {
                PlayerAbility pa = abilities.get(type);
                // The first unlocked class ability in enum order wins. Returns null when none is
                // unlocked or nothing is cached.
                if (pa != null && pa.isUnlocked()) return type;
            }
        }
        return null;
    }
}
