/*
 * Persists player characters in a characters table and keeps one in-memory active character per
 * player UUID in a concurrent map, which other systems read through getActiveCharacter. Creation
 * and switching both clear the active flag on all of the owner's rows before setting it on one
 * row. A switch runs in a fixed order: capture the live player state into the outgoing character,
 * save it, and unload its skills, professions and abilities; then flip the active flags in a
 * transaction, load the target's systems and wallet, and apply its stored state to the player.
 * Query failures in the lookup, create, switch and delete paths are logged and reported as null,
 * false or zero rather than thrown.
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
     * Keyed by owner UUID. An entry is added when a character is created, loaded or switched in,
     * and it is removed by unloadCharacter or by deleteCharacter on the active character.
     */
    private final Map<UUID, GameCharacter> activeCharacters = new ConcurrentHashMap<>();

    public CharacterManager(TormeTia plugin, DatabaseManager db, ConfigManager configManager) {
        this.plugin = plugin;
        this.db = db;
        this.configManager = configManager;
    }

    /**
     * Returns 0 both when the player has no rows and when the query fails, so callers cannot tell
     * an error from an empty account.
     */
    public int getCharacterCount(UUID playerUuid) {
        try (Connection conn = db.getConnection()) {
            try (var qr = db.executeQuery(conn, "SELECT COUNT(*) FROM characters WHERE uuid = ?", playerUuid.toString());
                 ResultSet rs = qr.get()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to count characters: " + e.getMessage());
        }
        return 0;
    }

    public boolean canCreateCharacter(UUID playerUuid) {
        // Uses a strict less-than: with a configured maximum of 3, a player with 2 characters may
        // create one more and a player with 3 may not. A failed count reads as 0, which permits
        // creation.
        return getCharacterCount(playerUuid) < configManager.getMaxCharacters();
    }

    public List<GameCharacter> listCharacters(UUID playerUuid) {
        List<GameCharacter> characters = new ArrayList<>();
        // Rows come back oldest first by created_at. If an error occurs partway through, the rows
        // already read are still returned.
        try (Connection conn = db.getConnection();
             var qr = db.executeQuery(conn, "SELECT * FROM characters WHERE uuid = ? ORDER BY created_at ASC",
                     playerUuid.toString());
             ResultSet rs = qr.get()) {
            while (rs.next()) characters.add(loadFromResultSet(rs));
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to list characters: " + e.getMessage());
        }
        return characters;
    }

    public GameCharacter createCharacter(UUID playerUuid, String name, Race race,
                                         CharacterClass characterClass, Era era, ProfessionType profession) {
        // Returns null at the limit without touching the database.
        if (!canCreateCharacter(playerUuid)) return null;

        // The object receives its id only from the generated key inside the transaction below.
        GameCharacter character = new GameCharacter(playerUuid, name, race, characterClass, era, profession);

        try {
            db.runTransaction(tx -> {
                // Deactivation uses the same transaction handle tx as the insert, so both
                // statements belong to one unit of work.
                db.executeUpdate(tx, "UPDATE characters SET active = FALSE WHERE uuid = ?", playerUuid.toString());
                try (PreparedStatement stmt = tx.prepareStatement(
                        "INSERT INTO characters (uuid, name, race, class_type, era, profession, active) "
                                + "VALUES (?, ?, ?, ?, ?, ?, TRUE)",
                        java.sql.Statement.RETURN_GENERATED_KEYS)) {
                    stmt.setString(1, playerUuid.toString());
                    stmt.setString(2, name);
                    stmt.setString(3, race.name());
                    stmt.setString(4, characterClass.name());
                    stmt.setString(5, era.name());
                    stmt.setString(6, profession.name());
                    stmt.executeUpdate();
                    try (var keys = stmt.getGeneratedKeys()) {
                        // If the driver returns no generated key, the id is never set and the
                        // check below returns null even though the insert ran.
                        if (keys.next()) character.setId(keys.getInt(1));
                    }
                }
            });
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to create character: " + e.getMessage());
            return null;
        }

        // Only a positive id counts as success. The new character becomes the cached active one
        // without its skills, professions or wallet being loaded, unlike in loadAndApplyToPlayer.
        if (character.getId() <= 0) return null;
        activeCharacters.put(playerUuid, character);
        return character;
    }

    /**
     * Caches the row flagged active. When no such row exists or the query fails, the cache is left
     * unchanged and null is returned.
     */
    public GameCharacter loadActiveCharacter(UUID playerUuid) {
        try (Connection conn = db.getConnection();
             var qr = db.executeQuery(conn, "SELECT * FROM characters WHERE uuid = ? AND active = TRUE LIMIT 1",
                     playerUuid.toString());
             ResultSet rs = qr.get()) {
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

    public GameCharacter switchCharacter(ServerPlayer player, String characterName) {
        GameCharacter found = null;
        // The match ignores case and takes the oldest matching character, because listCharacters
        // orders by created_at; rows with a null name are skipped.
        for (GameCharacter c : listCharacters(player.m_20148_())) {
            if (c.getName() != null && c.getName().equalsIgnoreCase(characterName)) {
                found = c;
                break;
            }
        }
        if (found == null) {
            plugin.getLogger().warning("switchCharacter: no character named '" + characterName + "' for " + player.m_20148_());
            return null;
        }
        // Delegates to the id overload, which checks ownership again and performs the switch.
        return switchCharacter(player, found.getId());
    }

    public GameCharacter switchCharacter(ServerPlayer player, int characterId) {
        UUID playerUuid = player.m_20148_();
        GameCharacter current = activeCharacters.get(playerUuid);
        // Switching to the character that is already active returns it without saving or reloading
        // anything.
        if (current != null && current.getId() == characterId) return current;
        // Checks ownership before any state is captured, so an unknown id leaves the current
        // character loaded and untouched.
        if (getCharacterById(playerUuid, characterId) == null) {
            plugin.getLogger().warning("switchCharacter: id=" + characterId + " not found for " + playerUuid);
            return null;
        }

        // The outgoing character is saved and its systems unloaded before the target is read. A
        // failure here is only logged, and the switch still proceeds.
        if (current != null) {
            try {
                capturePlayerState(player, current);
                saveCharacter(current);
                plugin.getSkillManager().unloadSkills(current.getId());
                plugin.getProfessionManager().unloadProfessions(current.getId());
                plugin.getAbilityProgressionManager().unloadAbilities(current.getId());
            } catch (Exception e) {
                plugin.getLogger().warning("Failed saving previous character before switch: " + e.getMessage());
            }
        }

        try {
            GameCharacter target;
            try (Connection conn = db.getConnection()) {
                // Manual transaction: the read of the target and both flag updates commit or roll
                // back together. Autocommit is restored in finally, so the connection is closed in
                // its default mode.
                conn.setAutoCommit(false);
                try {
                    try (var qr = db.executeQuery(conn, "SELECT * FROM characters WHERE id = ? AND uuid = ? LIMIT 1",
                            characterId, playerUuid.toString());
                         ResultSet rs = qr.get()) {
                        // If this returns null, the previous character has already been saved and
                        // unloaded above, while the cache still points to it.
                        if (!rs.next()) {
                            conn.rollback();
                            plugin.getLogger().warning("switchCharacter: id=" + characterId + " not found for " + playerUuid);
                            return null;
                        }
                        target = loadFromResultSet(rs);
                    }
                    // Clears every flag, then sets the target's, as createCharacter does, so after
                    // commit the target is the only active row of this owner.
                    db.executeUpdate(conn, "UPDATE characters SET active = FALSE WHERE uuid = ?", playerUuid.toString());
                    db.executeUpdate(conn, "UPDATE characters SET active = TRUE WHERE id = ?", target.getId());
                    conn.commit();
                } catch (SQLException e) {
                    conn.rollback();
                    throw e;
                } finally {
                    conn.setAutoCommit(true);
                }
            }

            // The cache is updated only after the commit succeeds.
            activeCharacters.put(playerUuid, target);
            try {
                // Load order is skills, professions, wallet, abilities (which need the class),
                // then player state. If any step throws, the remaining steps are skipped, but the
                // target is still returned because the database switch already committed.
                plugin.getSkillManager().loadSkills(target.getId());
                plugin.getProfessionManager().loadProfessions(target.getId());
                plugin.getEconomyManager().loadCharacterWallet(target.getId(), playerUuid);
                plugin.getAbilityProgressionManager().loadAbilities(target.getId(), target.getCharacterClass());
                applyCharacterToPlayer(player, target);
                return target;
            } catch (Exception e) {
                plugin.getLogger().warning("Character switched in DB but post-load/apply failed: " + e.getMessage());
                e.printStackTrace();
                return target;
            }
        } catch (Exception e) {
            // Reached for connection or transaction errors; the cache keeps its old entry,
            // although the previous character may already have been unloaded above.
            plugin.getLogger().warning("Failed to switch character id=" + characterId + ": " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the overload without a connection argument, so it runs outside any transaction.
     */
    private void deactivateAllCharacters(UUID playerUuid) {
        db.executeUpdate("UPDATE characters SET active = FALSE WHERE uuid = ?", playerUuid.toString());
    }

    public boolean hasCharacter(UUID playerUuid) {
        return getCharacterCount(playerUuid) > 0;
    }

    public boolean hasActiveCharacter(UUID playerUuid) {
        // A cache hit answers true without a query; otherwise the database flag decides, and a
        // failed query yields false.
        if (activeCharacters.containsKey(playerUuid)) return true;
        try (Connection conn = db.getConnection()) {
            try (var qr = db.executeQuery(conn,
                    "SELECT COUNT(*) FROM characters WHERE uuid = ? AND active = TRUE", playerUuid.toString());
                 ResultSet rs = qr.get()) {
                if (rs.next()) return rs.getInt(1) > 0;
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
     * Linear scan of online players, comparing each one's cached active character id; returns null
     * when no online player has that character active.
     */
    public ServerPlayer findOnlinePlayerForCharacter(int characterId) {
        for (ServerPlayer p : plugin.getServer().m_6846_().m_11314_()) {
            GameCharacter c = activeCharacters.get(p.m_20148_());
            if (c != null && c.getId() == characterId) return p;
        }
        return null;
    }

    /** Captures the player's current health, inventory, location and mana/stamina into the character. */
    public void capturePlayerState(ServerPlayer player, GameCharacter character) {
        character.setHealth(player.m_21223_());
        String inv = InventorySerializer.serializePlayerInventory(player);
        // A null serialization is skipped, so the previously held inventory or location is kept
        // rather than overwritten with null.
        if (inv != null) character.setSerializedInventory(inv);
        String loc = InventorySerializer.serializeLocation(player);
        if (loc != null) character.setSerializedLocation(loc);
        SurvivalData sd = plugin.getSurvivalManager().getData(player.m_20148_());
        // Mana and stamina stay as they were when the survival manager has no data for the player.
        if (sd != null) {
            character.setMana(sd.getMana());
            character.setStamina(sd.getStamina());
        }
    }

    public void saveCharacter(GameCharacter character) {
        // Inventory and location are written only when both are present. If either is null, the
        // shorter statement updates only the numeric fields and leaves those two columns as the
        // row already holds them.
        if (character.getSerializedInventory() != null && character.getSerializedLocation() != null) {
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

    public void saveAll() {
        // Capture live state for every online player first (so the saved snapshot is current).
        for (ServerPlayer p : plugin.getServer().m_6846_().m_11314_()) {
            GameCharacter c = activeCharacters.get(p.m_20148_());
            if (c != null) capturePlayerState(p, c);
        }
        // Saves every cached character, including any whose player was not in the online list,
        // using whatever state was last captured.
        for (GameCharacter c : activeCharacters.values()) saveCharacter(c);
    }

    public void unloadCharacter(UUID uuid) {
        // Saves without capturing live state, so only what was last captured reaches the database.
        GameCharacter c = activeCharacters.remove(uuid);
        if (c != null) saveCharacter(c);
    }

    /**
     * Applies a {@link GameCharacter}'s state (health, inventory, location, mana/stamina) to a player
     * and fills the food level, without touching skills/professions/wallet or persistence.
     */
    public void applyCharacterToPlayer(ServerPlayer player, GameCharacter character) {
        // Stored health is capped at the character's maximum; a stored 30 with a maximum of 20 is
        // applied as 20.
        player.m_21153_((float) Math.min(character.getHealth(), character.getMaxHealth()));
        player.m_36324_().m_38705_(20);
        InventorySerializer.deserializePlayerInventory(player, character.getSerializedInventory(), plugin.getLogger());
        InventorySerializer.applyLocation(player, character.getSerializedLocation(), plugin.getLogger());
        // Restore mana/stamina from the character.
        plugin.getSurvivalManager().syncFromCharacter(player.m_20148_(), character);
    }

    /** Registers a character as active, loads all its systems and applies state. */
    public void loadAndApplyToPlayer(ServerPlayer player, GameCharacter character) {
        UUID uuid = player.m_20148_();
        // Runs the same sequence as the post-commit part of switchCharacter, but sets no database
        // flags and unloads no previous character; any exception reaches the caller.
        activeCharacters.put(uuid, character);
        plugin.getSkillManager().loadSkills(character.getId());
        plugin.getProfessionManager().loadProfessions(character.getId());
        plugin.getEconomyManager().loadCharacterWallet(character.getId(), uuid);
        plugin.getAbilityProgressionManager().loadAbilities(character.getId(), character.getCharacterClass());
        applyCharacterToPlayer(player, character);
    }

    /** Loads a character by id, scoped to its owner. */
    public GameCharacter getCharacterById(UUID playerUuid, int characterId) {
        // Filtering on uuid as well as id means rows of other owners never match. Returns null
        // when the row is absent or the query fails.
        try (Connection conn = db.getConnection();
             var qr = db.executeQuery(conn, "SELECT * FROM characters WHERE id = ? AND uuid = ? LIMIT 1",
                     characterId, playerUuid.toString());
             ResultSet rs = qr.get()) {
            if (rs.next()) return loadFromResultSet(rs);
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load character by id: " + e.getMessage());
        }
        return null;
    }

    /**
     * Deletes a character owned by {@code player}. If it's the active one, its state is captured,
     * it is evicted from memory and the player's inventory is cleared first. Returns true if the
     * deletion succeeded.
     */
    public boolean deleteCharacter(ServerPlayer player, int characterId) {
        UUID playerUuid = player.m_20148_();
        // Ownership is checked first: an id the player does not own returns false with nothing
        // changed.
        GameCharacter target = getCharacterById(playerUuid, characterId);
        if (target == null) return false;

        GameCharacter active = activeCharacters.get(playerUuid);
        // The active character is evicted before the delete, so the cache no longer refers to a
        // row that is about to be removed. Its state is captured but not saved.
        if (active != null && active.getId() == characterId) {
            capturePlayerState(player, active);
            plugin.getSkillManager().unloadSkills(characterId);
            plugin.getProfessionManager().unloadProfessions(characterId);
            plugin.getAbilityProgressionManager().unloadAbilities(characterId);
            activeCharacters.remove(playerUuid);
            player.m_150109_().m_6211_();
        }

        try {
            // Dependent rows in skills, professions, ability_stats and the character wallet are
            // deleted before the character row, all in one transaction. The final statement
            // filters on uuid again.
            db.runTransaction(tx -> {
                db.executeUpdate(tx, "DELETE FROM skills WHERE character_id = ?", characterId);
                db.executeUpdate(tx, "DELETE FROM professions WHERE character_id = ?", characterId);
                db.executeUpdate(tx, "DELETE FROM ability_stats WHERE character_id = ?", characterId);
                db.executeUpdate(tx,
                        "DELETE FROM economy WHERE character_id = ? AND wallet_type = 'character'", characterId);
                db.executeUpdate(tx, "DELETE FROM characters WHERE id = ? AND uuid = ?",
                        characterId, playerUuid.toString());
            });
            plugin.getLogger().info("Deleted character " + target.getName() + " (id=" + characterId
                    + ") for " + player.m_36316_().getName());
        } catch (SQLException e) {
            // When false is returned here, an active character has already been evicted and its
            // inventory cleared above.
            plugin.getLogger().warning("Failed to delete character: " + e.getMessage());
            return false;
        }

        // If none remain, clear all active flags; otherwise activate the oldest one if none is active.
        if (!hasCharacter(playerUuid)) {
            deactivateAllCharacters(playerUuid);
        } else if (!hasActiveCharacter(playerUuid)) {
            // Promotes the oldest remaining character in the database only; it is neither cached
            // nor applied to the player.
            activateFirstCharacter(playerUuid);
        }
        return true;
    }

    private void activateFirstCharacter(UUID playerUuid) {
        try (Connection conn = db.getConnection();
             var qr = db.executeQuery(conn,
                     "SELECT id FROM characters WHERE uuid = ? ORDER BY created_at ASC LIMIT 1",
                     playerUuid.toString());
             ResultSet rs = qr.get()) {
            if (rs.next()) {
                // Only the database flag changes; activeCharacters is not touched.
                db.executeUpdate("UPDATE characters SET active = TRUE WHERE id = ?", rs.getInt("id"));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to auto-activate character: " + e.getMessage());
        }
    }

    private GameCharacter loadFromResultSet(ResultSet rs) throws SQLException {
        // Unknown or null names fall back to HUMAN, WARRIOR, MEDIEVAL and MINER respectively, so a
        // row whose stored name no longer matches a constant still loads.
        Race race = safeEnum(Race.class, rs.getString("race"), Race.HUMAN);
        CharacterClass charClass = safeEnum(CharacterClass.class, rs.getString("class_type"), CharacterClass.WARRIOR);
        Era era = safeEnum(Era.class, rs.getString("era"), Era.MEDIEVAL);
        ProfessionType profession = safeEnum(ProfessionType.class, rs.getString("profession"), ProfessionType.MINER);

        GameCharacter c = new GameCharacter(UUID.fromString(rs.getString("uuid")),
                rs.getString("name"), race, charClass, era, profession);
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

    private <E extends Enum<E>> E safeEnum(Class<E> type, String value, E fallback) {
        // Enum.valueOf is case-sensitive and matches the stored name(): "MAGE" resolves, while
        // "mage" falls back with a warning. A null value falls back without logging.
        if (value == null) return fallback;
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid enum value '" + value + "' for " + type.getSimpleName());
            return fallback;
        }
    }
}
