/*
 * Keeps two kinds of balances in memory, per-player account wallets and per-character wallets, and
 * writes each change to the economy table straight away. Wallets load lazily: each withdraw or
 * deposit first calls an ensure-loaded helper, which reads the row or inserts a new one. The
 * operation then changes the map and calls the matching persist method, which updates the row or
 * inserts it when no row matched. Character rows also carry an owner UUID, so that owner is
 * remembered per character. Currency name, symbol, tax rate and starting balance are read once
 * from config in the constructor.
 */
package de.tormetia.economy;

import de.tormetia.TormeTia;
import de.tormetia.config.ConfigManager;
import de.tormetia.database.DatabaseManager;
import de.tormetia.util.FormatUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class EconomyManager {

    private final TormeTia plugin;
    private final ConfigManager configManager;
    private final DatabaseManager db;

    /** accountWallets keyed by player UUID */
    private final Map<UUID, Double> accountWallets = new HashMap<>();
    /** characterWallets keyed by character ID */
    private final Map<Integer, Double> characterWallets = new HashMap<>();
    /**
     * Owner UUID per character ID, needed to insert a character row and to reload a wallet whose
     * character has no online player; filled by loadCharacterWallet and cleared by
     * removeCharacterWallet.
     */
    private final Map<Integer, UUID> characterWalletOwners = new HashMap<>();

    /**
     * Initial balance for a character wallet that has no row yet; account wallets start at 0.0
     * instead.
     */
    private final double startingBalance;
    private double taxRate;
    private String currencyName;
    private String currencySymbol;

    public EconomyManager(TormeTia plugin, ConfigManager configManager, DatabaseManager db) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.db = db;
        this.startingBalance = configManager.getStartingBalance();
        // Defaults apply when the keys are absent: tax rate 0.05, name Gold, symbol G.
        this.taxRate = configManager.get("economy").getDouble("tax-rate", 0.05);
        this.currencyName = configManager.get("economy").getString("currency-name", "Gold");
        this.currencySymbol = configManager.get("economy").getString("currency-symbol", "G");
    }

    // ===================== Wallet Management =====================

    public void loadAccountWallet(UUID playerUuid) {
        // If this select fails, the warning below is logged and no map entry is made, so later
        // withdraw and deposit calls for this UUID find no wallet and do nothing.
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                     "SELECT balance FROM economy WHERE uuid = ? AND wallet_type = 'account'",
                     playerUuid.toString());
             ResultSet rs = query.get()) {
            if (rs.next()) {
                accountWallets.put(playerUuid, rs.getDouble("balance"));
            } else {
                // No row yet: cache 0.0 and insert the row on the same connection so later updates
                // find it.
                accountWallets.put(playerUuid, 0.0);
                db.executeUpdate(conn,
                        "INSERT INTO economy (uuid, wallet_type, balance) VALUES (?, 'account', 0.0)",
                        playerUuid.toString());
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load account wallet: " + e.getMessage());
        }
    }

    public void loadCharacterWallet(int characterId, UUID ownerUuid) {
        // Stored before querying, so the owner is known for later reloads and inserts even if this
        // query fails.
        characterWalletOwners.put(characterId, ownerUuid);
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                     "SELECT balance FROM economy WHERE character_id = ? AND wallet_type = 'character'",
                     characterId);
             ResultSet rs = query.get()) {
            if (rs.next()) {
                characterWallets.put(characterId, rs.getDouble("balance"));
            } else {
                // A new character wallet starts at the configured starting balance, and its row is
                // inserted at once.
                characterWallets.put(characterId, startingBalance);
                db.executeUpdate(conn,
                        "INSERT INTO economy (uuid, character_id, wallet_type, balance) VALUES (?, ?, 'character', ?)",
                        ownerUuid.toString(), characterId, startingBalance);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load character wallet: " + e.getMessage());
        }
    }

    // ===================== Balance API =====================

    public double getAccountBalance(UUID playerUuid) {
        // Reads only the cache; an account that was never loaded reads as 0.0, the same as an
        // empty one.
        return accountWallets.getOrDefault(playerUuid, 0.0);
    }

    public double getCharacterBalance(int characterId) {
        return characterWallets.getOrDefault(characterId, 0.0);
    }

    /**
     * True only once the wallet is in the cache, unlike getCharacterBalance, which returns 0.0 in
     * both cases.
     */
    public boolean hasCharacterWallet(int characterId) {
        return characterWallets.containsKey(characterId);
    }

    public boolean withdrawCharacter(int characterId, double amount) {
        // Loads on demand; the wallet can stay missing when no owner UUID is known, which the next
        // check turns into false.
        ensureCharacterLoaded(characterId);
        if (!characterWallets.containsKey(characterId)) return false;
        double balance = getCharacterBalance(characterId);
        // An exact balance is allowed (10 minus 10 leaves 0); any larger amount is refused with
        // nothing changed.
        if (balance < amount) return false;
        characterWallets.put(characterId, balance - amount);
        // Written through at once, so the table matches the cache after every successful
        // withdrawal.
        persistCharacterWallet(characterId);
        return true;
    }

    public void depositCharacter(int characterId, double amount) {
        // Zero and negative amounts return before any loading happens.
        if (amount <= 0) return;
        ensureCharacterLoaded(characterId);
        if (!characterWallets.containsKey(characterId)) return;
        double balance = getCharacterBalance(characterId);
        characterWallets.put(characterId, balance + amount);
        persistCharacterWallet(characterId);
    }

    public boolean withdrawAccount(UUID playerUuid, double amount) {
        ensureAccountLoaded(playerUuid);
        if (!accountWallets.containsKey(playerUuid)) return false;
        double balance = getAccountBalance(playerUuid);
        if (balance < amount) return false;
        accountWallets.put(playerUuid, balance - amount);
        persistAccountWallet(playerUuid);
        return true;
    }

    public void depositAccount(UUID playerUuid, double amount) {
        ensureAccountLoaded(playerUuid);
        if (!accountWallets.containsKey(playerUuid)) return;
        double balance = getAccountBalance(playerUuid);
        accountWallets.put(playerUuid, balance + amount);
        persistAccountWallet(playerUuid);
    }

    /**
     * The recipient wallet is loaded and checked before the withdrawal, so the sender is not
     * debited when the recipient cannot be credited.
     */
    public boolean transfer(int fromCharacter, int toCharacter, double amount) {
        ensureCharacterLoaded(toCharacter);
        if (!hasCharacterWallet(toCharacter)) return false;
        if (!withdrawCharacter(fromCharacter, amount)) return false;
        // Tax comes out of the credited amount: sending 100 at rate 0.05 takes 100 from the sender
        // and gives the recipient 95, and the other 5 is deposited nowhere in this class. If
        // amount minus tax is zero or less, depositCharacter ignores it but true is still
        // returned.
        double tax = amount * taxRate;
        depositCharacter(toCharacter, amount - tax);
        return true;
    }

    public String formatBalance(double amount) {
        // The pattern %.2f%s gives the amount with two decimals followed directly by the symbol,
        // so 12.5 becomes 12.50G with the default symbol.
        return FormatUtil.format("%.2f%s", amount, currencySymbol);
    }

    public void saveAll() {
        // Rewrites every cached wallet; each write is an update that falls back to an insert.
        for (UUID uuid : accountWallets.keySet()) {
            persistAccountWallet(uuid);
        }
        for (Integer characterId : characterWallets.keySet()) {
            persistCharacterWallet(characterId);
        }
    }

    // ===================== Helpers =====================

    private void ensureAccountLoaded(UUID playerUuid) {
        if (!accountWallets.containsKey(playerUuid)) {
            loadAccountWallet(playerUuid);
        }
    }

    private void ensureCharacterLoaded(int characterId) {
        // The owner is looked up first in the remembered owners, then through an online player
        // that the character manager finds for this character.
        if (characterWallets.containsKey(characterId)) return;
        UUID owner = characterWalletOwners.get(characterId);
        if (owner == null) {
            ServerPlayer online = plugin.getCharacterManager()
                    .findOnlinePlayerForCharacter(characterId);
            if (online != null) owner = online.m_20148_();
        }
        if (owner != null) {
            loadCharacterWallet(characterId, owner);
        } else {
            // Without an owner the wallet stays unloaded, so the calling withdraw, deposit or
            // transfer fails or does nothing.
            plugin.getLogger().warning("Cannot load character wallet " + characterId + ": missing owner uuid");
        }
    }

    private void persistAccountWallet(UUID playerUuid) {
        Double balance = accountWallets.get(playerUuid);
        if (balance == null) return;
        // Update first; zero affected rows means no row exists yet, so the insert below creates
        // one.
        int updated = db.executeUpdateCount(
                "UPDATE economy SET balance = ? WHERE uuid = ? AND wallet_type = 'account'",
                balance, playerUuid.toString());
        if (updated == 0) {
            db.executeUpdate(
                    "INSERT INTO economy (uuid, wallet_type, balance) VALUES (?, 'account', ?)",
                    playerUuid.toString(), balance);
        }
    }

    private void persistCharacterWallet(int characterId) {
        Double balance = characterWallets.get(characterId);
        if (balance == null) return;
        int updated = db.executeUpdateCount(
                "UPDATE economy SET balance = ? WHERE character_id = ? AND wallet_type = 'character'",
                balance, characterId);
        if (updated == 0) {
            UUID owner = characterWalletOwners.get(characterId);
            // A character row cannot be inserted without its owner UUID; the balance then stays
            // only in memory.
            if (owner == null) {
                plugin.getLogger().warning("Cannot persist character wallet " + characterId + ": missing owner uuid");
                return;
            }
            db.executeUpdate(
                    "INSERT INTO economy (uuid, character_id, wallet_type, balance) VALUES (?, ?, 'character', ?)",
                    owner.toString(), characterId, balance);
        }
    }

    /**
     * Drops only the cached balance and owner; no database statement is issued here, so the stored
     * row is left as it is.
     */
    public void removeCharacterWallet(int characterId) {
        characterWallets.remove(characterId);
        characterWalletOwners.remove(characterId);
    }

    public double getTaxRate() {
        return taxRate;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }
}
