/*
 * Manages a player's game characters stored in the characters table: it counts, lists, creates,
 * loads, switches, saves and deletes rows keyed by the player's UUID. An in-memory map holds one
 * active character per player, and the active column in the database mirrors it; creating or
 * switching clears that flag on all of the player's rows before setting it on one. Switching and
 * deleting also work with other managers reached through the plugin: skills, professions and
 * abilities are unloaded for the old character, then skills, professions, the wallet and abilities
 * are loaded for the new one. Its health, inventory, location and survival values are then applied
 * to the player. capturePlayerState copies live player state into a character object, and
 * saveCharacter writes that object to the database, so a save reflects the player only if a
 * capture ran first.
 */
package de.tormetia.character;

import de.tormetia.TormeTia;
import de.tormetia.config.ConfigManager;
import de.tormetia.database.DatabaseManager;
import de.tormetia.era.Era;
import de.tormetia.profession.ProfessionType;
import de.tormetia.survival.SurvivalData;
import de.tormetia.util.InventorySerializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public class CharacterManager {

    private final TormeTia plugin;
    private final DatabaseManager db;
    private final ConfigManager configManager;

    /**
     * Maps each player UUID to the character currently in play for them. Entries are added by
     * create, load, switch and loadAndApplyToPlayer, and removed by unloadCharacter and by
     * deleting the active character.
     */
    private final Map<UUID, GameCharacter> activeCharacters = new ConcurrentHashMap<>();

    public CharacterManager(TormeTia plugin, DatabaseManager db, ConfigManager configManager) {
        this.plugin = plugin;
        this.db = db;
        this.configManager = configManager;
    }

    /**
     * On an SQL error this logs and returns 0. As a result, canCreateCharacter answers true and
     * hasCharacter answers false while the database is failing.
     */
    public int getCharacterCount(UUID playerUuid) {
        try (Connection conn = db.getConnection();
                DatabaseManager.QueryResult query = db.executeQuery(conn,
                        "SELECT COUNT(*) FROM characters WHERE uuid = ?", playerUuid.toString());
                ResultSet rs = query.get()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to count characters: " + e.getMessage());
        }
        return 0;
    }

    public boolean canCreateCharacter(UUID playerUuid) {
        // The comparison is strict. With a maximum of 3, a player with 3 rows is refused and a
        // player with 2 may create another.
        return getCharacterCount(playerUuid) < configManager.getMaxCharacters();
    }

    /**
     * Rows come oldest first by created_at. On an error, whatever was read before the failure is
     * returned, which may be an empty list.
     */
    public List<GameCharacter> listCharacters(UUID playerUuid) {
        List<GameCharacter> characters = new ArrayList<>();
        try (Connection conn = db.getConnection();
                DatabaseManager.QueryResult query = db.executeQuery(conn,
                        "SELECT * FROM characters WHERE uuid = ? ORDER BY created_at ASC", playerUuid.toString());
                ResultSet rs = query.get()) {
            while (rs.next()) {
                characters.add(loadFromResultSet(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to list characters: " + e.getMessage());
        }
        return characters;
    }

    public GameCharacter createCharacter(UUID playerUuid, String name, Race race, CharacterClass characterClass, Era era,
            ProfessionType profession) {
        // A null result here means the limit was reached. Callers cannot tell this apart from the
        // database failures below, which also return null.
        if (!canCreateCharacter(playerUuid)) {
            return null;
        }

        GameCharacter character = new GameCharacter(playerUuid, name, race, characterClass, era, profession);

        try {
            // Both statements share one transaction connection. The deactivation runs before the
            // insert, so the new row, written with active TRUE, is the player's only active row.
            db.runTransaction(conn -> {
                db.executeUpdate(conn, "UPDATE characters SET active = FALSE WHERE uuid = ?", playerUuid.toString());
                try (PreparedStatement stmt = conn.prepareStatement(
                        "INSERT INTO characters (uuid, name, race, class_type, era, profession, active) VALUES (?, ?, ?, ?, ?, ?, TRUE)",
                        java.sql.Statement.RETURN_GENERATED_KEYS)) {
                    stmt.setString(1, playerUuid.toString());
                    stmt.setString(2, name);
                    stmt.setString(3, race.name());
                    stmt.setString(4, characterClass.name());
                    stmt.setString(5, era.name());
                    stmt.setString(6, profession.name());
                    stmt.executeUpdate();
                    // The generated key is the only way this object learns its row id. If no key
                    // comes back, setId is never called and the positive-id check below decides
                    // the result.
                    try (ResultSet rs = stmt.getGeneratedKeys()) {
                        if (rs.next())
                            character.setId(rs.getInt(1));
                    }
                }
            });
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to create character: " + e.getMessage());
            return null;
        }
        // Only characters with a positive row id reach the cache and the caller.
        if (character.getId() <= 0)
            return null;

        activeCharacters.put(playerUuid, character);
        return character;
    }

    /**
     * Reads the row flagged active, caches it and returns it. It does not load skills, professions
     * or the wallet and does not apply anything to the player; loadAndApplyToPlayer does that.
     * LIMIT 1 picks a single row if several are flagged.
     */
    public GameCharacter loadActiveCharacter(UUID playerUuid) {
        try (Connection conn = db.getConnection();
                DatabaseManager.QueryResult query = db.executeQuery(conn,
                        "SELECT * FROM characters WHERE uuid = ? AND active = TRUE LIMIT 1", playerUuid.toString());
                ResultSet rs = query.get()) {
            if (rs.next()) {
                GameCharacter c = loadFromResultSet(rs);
                activeCharacters.put(playerUuid, c);
                return c;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load character: " + e.getMessage());
        }
        return null;
    }

    /**
     * Convenience overload: resolve by name then delegate to
     * {@link #switchCharacter(ServerPlayer, int)}.
     */
    public GameCharacter switchCharacter(ServerPlayer player, String characterName) {
        // Find the character by name for this player
        GameCharacter byName = null;
        // The match ignores case, and the first hit in creation order wins. With both "Aria" and
        // "aria", the older one is used.
        for (GameCharacter c : listCharacters(player.getUUID())) {
            if (c.getName() != null && c.getName().equalsIgnoreCase(characterName)) {
                byName = c;
                break;
            }
        }
        if (byName == null) {
            plugin.getLogger().warning("switchCharacter: no character named '" + characterName + "' for " + player.getUUID());
            return null;
        }
        return switchCharacter(player, byName.getId());
    }

    public GameCharacter switchCharacter(ServerPlayer player, int characterId) {
        UUID uuid = player.getUUID();

        // Asking for the character already cached returns it at once, without re-reading the row
        // or re-applying it to the player.
        GameCharacter current = activeCharacters.get(uuid);
        if (current != null && current.getId() == characterId) {
            return current;
        }

        // The outgoing character's live state is captured and saved before anything changes. A
        // failure here is only logged, and the switch still goes ahead.
        if (current != null) {
            try {
                capturePlayerState(player, current);
                saveCharacter(current);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed saving previous character before switch: " + e.getMessage());
            }
        }

        try {
            GameCharacter character;
            try (Connection conn = db.getConnection()) {
                // Manual transaction: the ownership check by id and uuid, the clearing of every
                // active flag and the setting of the chosen one commit together. A missing row
                // rolls back and returns null, leaving the flags and the cache unchanged. The
                // finally block restores auto-commit before the connection closes.
                conn.setAutoCommit(false);
                try {
                    try (DatabaseManager.QueryResult query = db.executeQuery(conn,
                            "SELECT * FROM characters WHERE id = ? AND uuid = ? LIMIT 1",
                            characterId, uuid.toString());
                            ResultSet rs = query.get()) {
                        if (!rs.next()) {
                            conn.rollback();
                            plugin.getLogger().warning("switchCharacter: id=" + characterId
                                    + " not found for " + uuid);
                            return null;
                        }
                        character = loadFromResultSet(rs);
                    }
                    db.executeUpdate(conn,
                            "UPDATE characters SET active = FALSE WHERE uuid = ?",
                            uuid.toString());
                    db.executeUpdate(conn,
                            "UPDATE characters SET active = TRUE WHERE id = ?",
                            character.getId());
                    conn.commit();
                } catch (SQLException e) {
                    conn.rollback();
                    throw e;
                } finally {
                    conn.setAutoCommit(true);
                }
            }

            // The previous character is unloaded from the managers only after the commit
            // succeeded. If the database step fails, the old character stays fully loaded.
            if (current != null) {
                try {
                    plugin.getSkillManager().unloadSkills(current.getId());
                    plugin.getProfessionManager().unloadProfessions(current.getId());
                    plugin.getAbilityProgressionManager().unloadAbilities(current.getId());
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed unloading previous character after switch: " + e.getMessage());
                }
            }

            // The cache is updated once the commit succeeded. Even if the loading below throws,
            // this character stays cached and is returned, because the database already marks it
            // active.
            activeCharacters.put(uuid, character);

            try {
                // Loading order is skills, professions, wallet, then abilities (which need the
                // class), and finally the values applied to the player.
                plugin.getSkillManager().loadSkills(character.getId());
                plugin.getProfessionManager().loadProfessions(character.getId());
                plugin.getEconomyManager().loadCharacterWallet(character.getId(), uuid);
                plugin.getAbilityProgressionManager().loadAbilities(character.getId(), character.getCharacterClass());
                applyCharacterToPlayer(player, character);
                return character;
            } catch (Exception e) {
                plugin.getLogger().warning("Character switched in DB but post-load/apply failed: " + e.getMessage());
                e.printStackTrace();
                return character;
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to switch character id=" + characterId + ": " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Clears the active flag on every row the player owns. It uses the db overload without a
     * connection argument.
     */
    private void deactivateAllCharacters(UUID playerUuid) {
        db.executeUpdate("UPDATE characters SET active = FALSE WHERE uuid = ?", playerUuid.toString());
    }

    public boolean hasCharacter(UUID playerUuid) {
        return getCharacterCount(playerUuid) > 0;
    }

    /**
     * A cached entry answers true without a query. Otherwise the player's active rows are counted,
     * and an error yields false.
     */
    public boolean hasActiveCharacter(UUID playerUuid) {
        if (activeCharacters.containsKey(playerUuid))
            return true;

        try (Connection conn = db.getConnection();
                DatabaseManager.QueryResult query = db.executeQuery(conn,
                        "SELECT COUNT(*) FROM characters WHERE uuid = ? AND active = TRUE", playerUuid.toString());
                ResultSet rs = query.get()) {
            if (rs.next()) {
                return rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to check active character: " + e.getMessage());
        }
        return false;
    }

    public GameCharacter getActiveCharacter(UUID uuid) {
        return activeCharacters.get(uuid);
    }

    /**
     * Returns the currently-online player whose active character has the
     * given DB id, or null if no such player is online.
     */
    public ServerPlayer findOnlinePlayerForCharacter(int characterId) {
        // Only players in the server's player list are checked. A character whose player is
        // offline never matches, even if it is still cached.
        for (ServerPlayer player : plugin.getServer().getPlayerList().getPlayers()) {
            GameCharacter active = activeCharacters.get(player.getUUID());
            if (active != null && active.getId() == characterId) {
                return player;
            }
        }
        return null;
    }

    /**
     * Changes only the character object; nothing reaches the database until saveCharacter runs. A
     * null serialization keeps the previous value, and mana and stamina change only when survival
     * data exists.
     */
    public void capturePlayerState(ServerPlayer player, GameCharacter character) {
        character.setHealth(player.getHealth());

        String inventory = InventorySerializer.serializePlayerInventory(player);
        if (inventory != null)
            character.setSerializedInventory(inventory);

        String location = InventorySerializer.serializeLocation(player);
        if (location != null)
            character.setSerializedLocation(location);

        SurvivalData sd = plugin.getSurvivalManager().getData(player.getUUID());
        if (sd != null) {
            character.setMana(sd.getMana());
            character.setStamina(sd.getStamina());
        }
    }

    public void saveCharacter(GameCharacter character) {
        // Inventory and location are written only when both are non-null. If either is missing,
        // only level, experience and the three stats are updated, and both stored columns stay as
        // they were.
        if (character.getSerializedInventory() != null
                && character.getSerializedLocation() != null) {
            db.executeUpdate("""
                        UPDATE characters SET level = ?, experience = ?, health = ?, mana = ?,
                        stamina = ?, inventory = ?, location = ? WHERE id = ?
                    """,
                    character.getLevel(), character.getExperience(), character.getHealth(),
                    character.getMana(), character.getStamina(),
                    character.getSerializedInventory(),
                    character.getSerializedLocation(),
                    character.getId());
        } else {
            db.executeUpdate("""
                        UPDATE characters SET level = ?, experience = ?, health = ?, mana = ?,
                        stamina = ? WHERE id = ?
                    """,
                    character.getLevel(), character.getExperience(), character.getHealth(),
                    character.getMana(), character.getStamina(),
                    character.getId());
        }
    }

    /**
     * Works in two passes. First it captures state for each online player with a cached character,
     * then it saves every cached character; any cached character whose player is not listed is
     * saved with its last captured state.
     */
    public void saveAll() {
        for (ServerPlayer player : plugin.getServer().getPlayerList().getPlayers()) {
            GameCharacter character = activeCharacters.get(player.getUUID());
            if (character != null) {
                capturePlayerState(player, character);
            }
        }
        for (GameCharacter character : activeCharacters.values()) {
            saveCharacter(character);
        }
    }

    /**
     * Saves without capturing first, so a caller who wants live state kept must call
     * capturePlayerState beforehand. Skills, professions and abilities are not unloaded here.
     */
    public void unloadCharacter(UUID uuid) {
        GameCharacter character = activeCharacters.remove(uuid);
        if (character != null) {
            saveCharacter(character);
        }
    }

    public void applyCharacterToPlayer(ServerPlayer player, GameCharacter character) {
        // Health is capped at the maximum: a stored 30 with a maximum of 20 becomes 20. The food
        // level is set to 20 no matter what was saved.
        player.setHealth((float) Math.min(character.getHealth(), character.getMaxHealth()));
        player.getFoodData().setFoodLevel(20);

        InventorySerializer.deserializePlayerInventory(player, character.getSerializedInventory(),
                plugin.getLogger());

        InventorySerializer.applyLocation(player, character.getSerializedLocation(),
                plugin.getLogger());

        plugin.getSurvivalManager().syncFromCharacter(player.getUUID(), character);
    }

    /**
     * Unlike switchCharacter, this leaves the active column untouched, does not unload a previous
     * character and lets exceptions from the loaders propagate.
     */
    public void loadAndApplyToPlayer(ServerPlayer player, GameCharacter character) {
        UUID uuid = player.getUUID();
        activeCharacters.put(uuid, character);

        plugin.getSkillManager().loadSkills(character.getId());
        plugin.getProfessionManager().loadProfessions(character.getId());
        plugin.getEconomyManager().loadCharacterWallet(character.getId(), uuid);
        plugin.getAbilityProgressionManager().loadAbilities(character.getId(), character.getCharacterClass());

        applyCharacterToPlayer(player, character);
    }

    /**
     * Loads a specific character by id for the given player (any active flag).
     * Returns null if the character does not exist or doesn't belong to the
     * player.
     * Does NOT activate it.
     */
    public GameCharacter getCharacterById(UUID playerUuid, int characterId) {
        try (Connection conn = db.getConnection();
                DatabaseManager.QueryResult query = db.executeQuery(conn,
                        "SELECT * FROM characters WHERE id = ? AND uuid = ? LIMIT 1",
                        characterId, playerUuid.toString());
                ResultSet rs = query.get()) {
            if (rs.next()) {
                return loadFromResultSet(rs);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load character by id: " + e.getMessage());
        }
        return null;
    }

    /**
     * Deletes a character by id for the given player. Returns true on success.
     * Cascades to: skills, professions, ability_stats, economy.
     * Safe to call when the character is active (clears live managers first).
     */
    public boolean deleteCharacter(ServerPlayer player, int characterId) {
        // Ownership is checked through getCharacterById, so an id belonging to another player
        // returns false before anything is touched.
        UUID uuid = player.getUUID();
        GameCharacter target = getCharacterById(uuid, characterId);
        if (target == null) {
            return false;
        }

        // If this is the active one, tear down runtime state and scrub the player
        GameCharacter active = activeCharacters.get(uuid);
        // When the character being deleted is the one in play, its managers are unloaded and its
        // cache entry removed before the rows go. The player's inventory is also emptied so its
        // items do not carry over to the next character.
        if (active != null && active.getId() == characterId) {
            capturePlayerState(player, active);
            plugin.getSkillManager().unloadSkills(characterId);
            plugin.getProfessionManager().unloadProfessions(characterId);
            plugin.getAbilityProgressionManager().unloadAbilities(characterId);
            activeCharacters.remove(uuid);

            // Clear the inventory
            player.getInventory().clearContent();
        }

        try {
            // Child rows go first and the character row last, in one transaction. Only economy
            // rows with wallet_type 'character' are removed, and the final delete checks the uuid
            // again.
            db.runTransaction(conn -> {
                db.executeUpdate(conn, "DELETE FROM skills WHERE character_id = ?", characterId);
                db.executeUpdate(conn, "DELETE FROM professions WHERE character_id = ?", characterId);
                db.executeUpdate(conn, "DELETE FROM ability_stats WHERE character_id = ?", characterId);
                db.executeUpdate(conn, "DELETE FROM economy WHERE character_id = ? AND wallet_type = 'character'",
                        characterId);
                db.executeUpdate(conn, "DELETE FROM characters WHERE id = ? AND uuid = ?",
                        characterId, uuid.toString());
            });
            plugin.getLogger().info("Deleted character " + target.getName() + " (id=" + characterId + ") for "
                    + player.getGameProfile().getName());

            // If no rows remain, the flags are cleared. If rows remain but none is active, the
            // oldest is marked active, in the database only: the cache is not filled, so the
            // player gets no character in play until one is loaded. hasActiveCharacter checks the
            // cache first, so a different cached character skips this step.
            if (!hasCharacter(uuid)) {
                deactivateAllCharacters(uuid);
            } else if (!hasActiveCharacter(uuid)) {
                activateFirstCharacter(uuid);
            }
            return true;
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to delete character: " + e.getMessage());
            return false;
        }
    }

    /**
     * Picks the oldest character by created_at and sets its flag with a separate update, outside
     * any transaction.
     */
    private void activateFirstCharacter(UUID playerUuid) {
        try (Connection conn = db.getConnection();
                DatabaseManager.QueryResult query = db.executeQuery(conn,
                        "SELECT id FROM characters WHERE uuid = ? ORDER BY created_at ASC LIMIT 1",
                        playerUuid.toString());
                ResultSet rs = query.get()) {
            if (rs.next()) {
                db.executeUpdate("UPDATE characters SET active = TRUE WHERE id = ?", rs.getInt("id"));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to auto-activate character: " + e.getMessage());
        }
    }

    /**
     * Unknown or null enum text falls back to HUMAN, WARRIOR, MEDIEVAL and MINER. A malformed uuid
     * makes UUID.fromString throw an unchecked IllegalArgumentException, which the callers'
     * SQLException handlers do not catch.
     */
    private GameCharacter loadFromResultSet(ResultSet rs) throws SQLException {
        Race race = safeEnum(Race.class, rs.getString("race"), Race.HUMAN);
        CharacterClass charClass = safeEnum(CharacterClass.class, rs.getString("class_type"), CharacterClass.WARRIOR);
        Era era = safeEnum(Era.class, rs.getString("era"), Era.MEDIEVAL);
        ProfessionType profession = safeEnum(ProfessionType.class, rs.getString("profession"), ProfessionType.MINER);

        GameCharacter c = new GameCharacter(
                UUID.fromString(rs.getString("uuid")),
                rs.getString("name"),
                race, charClass, era, profession);
        c.setId(rs.getInt("id"));
        c.setLevel(rs.getInt("level"));
        c.setExperience(rs.getLong("experience"));
        c.setHealth(rs.getDouble("health"));
        c.setMana(rs.getDouble("mana"));
        c.setStamina(rs.getDouble("stamina"));
        c.setSerializedInventory(rs.getString("inventory"));
        c.setSerializedLocation(rs.getString("location"));
        return c;
    }

    /**
     * A null value returns the fallback without logging. Matching is exact and case-sensitive, so
     * "human" does not match HUMAN: the warning is logged and the fallback is returned.
     */
    private <E extends Enum<E>> E safeEnum(Class<E> type, String value, E fallback) {
        if (value == null)
            return fallback;
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid enum value '" + value + "' for " + type.getSimpleName());
            return fallback;
        }
    }
}
