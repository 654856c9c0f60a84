/*
 * Keeps two kinds of balances in memory, one per player UUID (the account) and one per character
 * id, loaded from the economy table and written back after each change. Loading runs a query and
 * creates a row when none exists: an account starts at 0.0, a character at the configured starting
 * balance. Withdraw and deposit calls update the cached value and then persist it with an update,
 * falling back to an insert when no row matched. Inserting a character row needs the owner UUID
 * recorded at load time, so a character wallet should be loaded before it is used.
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

/**
 * Economy system with two wallet types:
 * - Account wallet: per player, shared across characters
 * - Character wallet: per character
 */
public class EconomyManager {

    private final TormeTia plugin;
    private final ConfigManager configManager;
    private final DatabaseManager db;

    private final Map<UUID, Double> accountWallets = new HashMap<>();
    private final Map<Integer, Double> characterWallets = new HashMap<>();
    /**
     * Records the owning player for each loaded character; persisting and reloading a character
     * wallet read the UUID from here.
     */
    private final Map<Integer, UUID> characterWalletOwners = new HashMap<>();

    private final double startingBalance;
    private double taxRate;
    private String currencyName;
    private String currencySymbol;

    public EconomyManager(TormeTia plugin, ConfigManager configManager, DatabaseManager db) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.db = db;
        this.startingBalance = configManager.getStartingBalance();
        // Tax rate, currency name and symbol fall back to 0.05, "Gold" and "G" when the economy
        // section lacks the keys.
        this.taxRate = configManager.get("economy").getDouble("tax-rate", 0.05);
        this.currencyName = configManager.get("economy").getString("currency-name", "Gold");
        this.currencySymbol = configManager.get("economy").getString("currency-symbol", "G");
    }

    // ---- Wallet loading ----

    public void loadAccountWallet(UUID uuid) {
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                     "SELECT balance FROM economy WHERE uuid = ? AND wallet_type = 'account'",
                     uuid.toString());
             ResultSet rs = query.get()) {
            // A matching row supplies the cached balance; with no row, a new account is cached at
            // 0.0 and a row is inserted.
            if (rs.next()) {
                accountWallets.put(uuid, rs.getDouble("balance"));
            } else {
                accountWallets.put(uuid, 0.0);
                db.executeUpdate("INSERT INTO economy (uuid, wallet_type, balance) VALUES (?, 'account', 0.0)", uuid.toString());
            }
        } catch (SQLException e) {
            // On a database error no entry is put, so callers that check the map, such as
            // withdrawAccount, treat the wallet as unavailable.
            plugin.getLogger().warning("Failed to load account wallet: " + e.getMessage());
        }
    }

    public void loadCharacterWallet(int characterId, UUID uuid) {
        // The owner is stored before the query so it is kept even when loading fails, letting
        // depositCharacter retry the load later.
        characterWalletOwners.put(characterId, uuid);
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                     "SELECT balance FROM economy WHERE character_id = ? AND wallet_type = 'character'",
                     characterId);
             ResultSet rs = query.get()) {
            if (rs.next()) {
                characterWallets.put(characterId, rs.getDouble("balance"));
            } else {
                // New characters start with the configured starting balance, unlike accounts,
                // which start at zero.
                characterWallets.put(characterId, startingBalance);
                db.executeUpdate("INSERT INTO economy (uuid, character_id, wallet_type, balance) VALUES (?, ?, 'character', ?)",
                        uuid.toString(), characterId, startingBalance);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load character wallet: " + e.getMessage());
        }
    }

    // ---- Balance queries ----

    public double getAccountBalance(UUID uuid) {
        return accountWallets.getOrDefault(uuid, 0.0);
    }

    public double getCharacterBalance(int characterId) {
        return characterWallets.getOrDefault(characterId, 0.0);
    }

    // ---- Character wallet operations ----

    public boolean withdrawCharacter(int characterId, double amount) {
        double balance = getCharacterBalance(characterId);
        // A balance exactly equal to the amount passes, leaving the wallet at 0.0.
        if (balance < amount) return false;
        characterWallets.put(characterId, balance - amount);
        persistCharacterWallet(characterId);
        return true;
    }

    public void depositCharacter(int characterId, double amount) {
        UUID owner = characterWalletOwners.get(characterId);
        // Reloads an unloaded wallet when its owner is known; if loading still fails, the deposit
        // is dropped instead of overwriting the stored balance.
        if (owner != null && !characterWallets.containsKey(characterId)) {
            loadCharacterWallet(characterId, owner);
            if (!characterWallets.containsKey(characterId)) return;
        }
        // With no owner recorded, the deposit starts from the default 0.0, and persisting logs a
        // missing-owner warning when no row exists to update.
        double balance = getCharacterBalance(characterId);
        characterWallets.put(characterId, balance + amount);
        persistCharacterWallet(characterId);
    }

    // ---- Account wallet operations ----

    public boolean withdrawAccount(UUID uuid, double amount) {
        ensureAccountLoaded(uuid);
        // Stops here when ensureAccountLoaded could not read the wallet from the database.
        if (!accountWallets.containsKey(uuid)) return false;
        double balance = getAccountBalance(uuid);
        if (balance < amount) return false;
        accountWallets.put(uuid, balance - amount);
        persistAccountWallet(uuid);
        return true;
    }

    public void depositAccount(UUID uuid, double amount) {
        ensureAccountLoaded(uuid);
        if (!accountWallets.containsKey(uuid)) return;
        double balance = getAccountBalance(uuid);
        accountWallets.put(uuid, balance + amount);
        persistAccountWallet(uuid);
    }

    // ---- Transfer (character-to-character) ----

    public boolean transfer(int fromCharacter, int toCharacter, double amount) {
        // Withdrawing first means a failed withdrawal leaves the recipient untouched and returns
        // false.
        if (!withdrawCharacter(fromCharacter, amount)) return false;
        // The recipient receives the amount minus tax: with amount 100 and rate 0.05, tax is 5 and
        // 95 is deposited.
        double tax = amount * taxRate;
        depositCharacter(toCharacter, amount - tax);
        return true;
    }

    // ---- Formatting ----

    public String formatBalance(double amount) {
        // Passes a two-decimal pattern followed by the currency symbol to FormatUtil.
        return FormatUtil.format("%.2f%s", amount, currencySymbol);
    }

    // ---- Save all ----

    public void saveAll() {
        // Writes every cached wallet, account wallets before character wallets.
        for (UUID uuid : accountWallets.keySet()) {
            persistAccountWallet(uuid);
        }
        for (Integer characterId : characterWallets.keySet()) {
            persistCharacterWallet(characterId);
        }
    }

    // ---- Internal ----

    private void ensureAccountLoaded(UUID uuid) {
        if (!accountWallets.containsKey(uuid)) {
            loadAccountWallet(uuid);
        }
    }

    /**
     * Update-then-insert: an update that matches no account row is followed by an insert carrying
     * the current balance.
     */
    private void persistAccountWallet(UUID uuid) {
        Double balance = accountWallets.get(uuid);
        if (balance == null) return;
        int updated = db.executeUpdateCount("UPDATE economy SET balance = ? WHERE uuid = ? AND wallet_type = 'account'",
                balance, uuid.toString());
        // A count of 0 means no row matched, so a new row is created.
        if (updated == 0) {
            db.executeUpdate("INSERT INTO economy (uuid, wallet_type, balance) VALUES (?, 'account', ?)", uuid.toString(), balance);
        }
    }

    private void persistCharacterWallet(int characterId) {
        Double balance = characterWallets.get(characterId);
        if (balance == null) return;
        int updated = db.executeUpdateCount("UPDATE economy SET balance = ? WHERE character_id = ? AND wallet_type = 'character'",
                balance, characterId);
        if (updated == 0) {
            UUID owner = characterWalletOwners.get(characterId);
            // The insert needs the owner UUID; without it, the balance stays only in memory and a
            // warning is logged.
            if (owner == null) {
                plugin.getLogger().warning("Cannot persist character wallet " + characterId + ": missing owner uuid");
                return;
            }
            db.executeUpdate("INSERT INTO economy (uuid, character_id, wallet_type, balance) VALUES (?, ?, 'character', ?)",
                    owner.toString(), characterId, balance);
        }
    }

    /**
     * Only drops the cached balance and owner; each change was already persisted when it was made,
     * so nothing is written here.
     */
    public void removeCharacterWallet(int characterId) {
        characterWallets.remove(characterId);
        characterWalletOwners.remove(characterId);
    }

    // ---- Getters ----

    public double getTaxRate() { return taxRate; }

    public String getCurrencyName() { return currencyName; }

    public String getCurrencySymbol() { return currencySymbol; }
}
