/*
 * Keeps in-memory balances for two kinds of wallet, one per player UUID ("account") and one per
 * character id ("character"), backed by rows in an economy table. The load methods read a row or
 * create one, the balance, withdraw, deposit and transfer methods change only the maps, and
 * saveAll writes the maps back with an update-then-insert per entry. Account deposits and
 * withdrawals do nothing for a UUID that was not loaded, while character operations treat an
 * unloaded id as a zero balance. Tax rate and currency names are read once, in the constructor.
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

public class EconomyManager {

    private final TormeTia plugin;
    private final ConfigManager configManager;
    private final DatabaseManager db;
    /**
     * Balances keyed by player UUID; presence of a key marks the account as loaded.
     */
    private final Map<UUID, Double> accountWallets = new HashMap<>();
    /**
     * Balances keyed by character id; entries can also appear through depositCharacter without a
     * prior load.
     */
    private final Map<Integer, Double> characterWallets = new HashMap<>();
    private final double startingBalance;
    private double taxRate;
    private String currencyName;
    private String currencySymbol;

    public EconomyManager(TormeTia plugin, ConfigManager configManager, DatabaseManager db) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.db = db;
        this.startingBalance = configManager.getStartingBalance();
        this.taxRate = configManager.get("economy").getDouble("tax-rate", 0.05);
        this.currencyName = configManager.get("economy").getString("currency-name", "Gold");
        this.currencySymbol = configManager.get("economy").getString("currency-symbol", "G");
    }

    /**
     * A missing row creates an account at 0.0 both in memory and in the table at once; if the
     * query throws, the UUID stays absent and account operations on it are refused.
     */
    public void loadAccountWallet(UUID uuid) {
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult qr = db.executeQuery(conn,
                     "SELECT balance FROM economy WHERE uuid = ? AND wallet_type = 'account'",
                     uuid.toString());
             ResultSet rs = qr.get()) {
            if (rs.next()) {
                accountWallets.put(uuid, rs.getDouble("balance"));
            } else {
                accountWallets.put(uuid, 0.0);
                db.executeUpdate(
                        "INSERT INTO economy (uuid, wallet_type, balance) VALUES (?, 'account', 0.0)",
                        uuid.toString());
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load account wallet: " + e.getMessage());
        }
    }

    /**
     * Unlike accounts, a new character wallet starts at the configured starting balance, and the
     * uuid is stored on the row to tie the character to its owner.
     */
    public void loadCharacterWallet(int characterId, UUID uuid) {
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult qr = db.executeQuery(conn,
                     "SELECT balance FROM economy WHERE character_id = ? AND wallet_type = 'character'",
                     characterId);
             ResultSet rs = qr.get()) {
            if (rs.next()) {
                characterWallets.put(characterId, rs.getDouble("balance"));
            } else {
                characterWallets.put(characterId, startingBalance);
                db.executeUpdate(
                        "INSERT INTO economy (uuid, character_id, wallet_type, balance) VALUES (?, ?, 'character', ?)",
                        uuid.toString(), characterId, startingBalance);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load character wallet: " + e.getMessage());
        }
    }

    public double getAccountBalance(UUID uuid) {
        return accountWallets.getOrDefault(uuid, 0.0);
    }

    public double getCharacterBalance(int characterId) {
        return characterWallets.getOrDefault(characterId, 0.0);
    }

    /**
     * Balance 10 with amount 10 succeeds and leaves 0; amount 10.01 fails. An unloaded id reads as
     * 0, so any positive amount fails.
     */
    public boolean withdrawCharacter(int characterId, double amount) {
        double balance = getCharacterBalance(characterId);
        if (balance < amount) {
            return false;
        }
        characterWallets.put(characterId, balance - amount);
        return true;
    }

    /**
     * An unloaded id starts from 0, and the new entry is written by the next saveAll.
     */
    public void depositCharacter(int characterId, double amount) {
        double balance = getCharacterBalance(characterId);
        characterWallets.put(characterId, balance + amount);
    }

    public boolean withdrawAccount(UUID uuid, double amount) {
        // Unlike character wallets, an unloaded account is never treated as zero.
        if (!accountWallets.containsKey(uuid)) {
            return false;
        }
        double balance = getAccountBalance(uuid);
        if (balance < amount) {
            return false;
        }
        accountWallets.put(uuid, balance - amount);
        return true;
    }

    public void depositAccount(UUID uuid, double amount) {
        if (!accountWallets.containsKey(uuid)) {
            return;
        }
        double balance = getAccountBalance(uuid);
        accountWallets.put(uuid, balance + amount);
    }

    /**
     * Tax is taken from what the receiver gets, not added to what the sender pays: amount 100 at
     * rate 0.05 takes 100 from the sender and gives 95 to the receiver, and the 5 goes into no
     * wallet.
     */
    public boolean transfer(int fromCharacter, int toCharacter, double amount) {
        if (!withdrawCharacter(fromCharacter, amount)) {
            return false;
        }
        double tax = amount * taxRate;
        depositCharacter(toCharacter, amount - tax);
        return true;
    }

    public String formatBalance(double amount) {
        // Two decimals followed by the symbol, with no space between.
        return FormatUtil.format("%.2f%s", amount, currencySymbol);
    }

    /**
     * Writes every cached wallet; an update that matches no row falls back to an insert.
     */
    public void saveAll() {
        for (Map.Entry<UUID, Double> entry : accountWallets.entrySet()) {
            int updated = db.executeUpdateCount(
                    "UPDATE economy SET balance = ? WHERE uuid = ? AND wallet_type = 'account'",
                    entry.getValue(), entry.getKey().toString());
            if (updated == 0) {
                db.executeUpdate(
                        "INSERT INTO economy (uuid, wallet_type, balance) VALUES (?, 'account', ?)",
                        entry.getKey().toString(), entry.getValue());
            }
        }
        for (Map.Entry<Integer, Double> entry : characterWallets.entrySet()) {
            int updated = db.executeUpdateCount(
                    "UPDATE economy SET balance = ? WHERE character_id = ? AND wallet_type = 'character'",
                    entry.getValue(), entry.getKey());
            if (updated == 0) {
                // The uuid is copied from the characters row with that id, so no row is inserted
                // if no such character exists.
                db.executeUpdate(
                        "INSERT INTO economy (uuid, character_id, wallet_type, balance) SELECT uuid, id, 'character', ? FROM characters WHERE id = ?",
                        entry.getValue(), entry.getKey());
            }
        }
    }

    /**
     * Drops only the cached balance, so changes made since the last saveAll are not written.
     */
    public void removeCharacterWallet(int characterId) {
        characterWallets.remove(characterId);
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
