/*
 * Keeps account balances by UUID and character balances by character id in memory, backed by rows
 * of the economy table that a wallet_type column tells apart. Wallets are read lazily: every
 * withdraw and deposit first loads the wallet if it is not cached, and writes the new balance back
 * at once. That write updates the row and inserts one when nothing was updated. Character rows
 * also need an owner UUID, which comes from the loader, an online player or the stored row.
 * transfer moves money between characters minus a tax.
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

    /**
     * Caches that hold only wallets loaded so far. A missing key means the wallet is not loaded,
     * which is different from a zero balance.
     */
    private final Map<UUID, Double> accountWallets = new HashMap<>();
    private final Map<Integer, Double> characterWallets = new HashMap<>();
    /**
     * Owner UUID per character id, needed to insert a new character row.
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
        // config lacks them.
        this.taxRate = configManager.get("economy").getDouble("tax-rate", 0.05);
        this.currencyName = configManager.get("economy").getString("currency-name", "Gold");
        this.currencySymbol = configManager.get("economy").getString("currency-symbol", "G");
    }

    /**
     * A missing row creates an account wallet with 0.0, cached and inserted. If the query throws
     * SQLException nothing is cached, so callers that check the cache treat the wallet as absent.
     */
    public void loadAccountWallet(UUID uuid) {
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                     "SELECT balance FROM economy WHERE uuid = ? AND wallet_type = 'account'",
                     uuid.toString());
             ResultSet rs = query.get()) {
            if (rs.next()) {
                accountWallets.put(uuid, rs.getDouble("balance"));
            } else {
                accountWallets.put(uuid, 0.0);
                db.executeUpdate(conn,
                        "INSERT INTO economy (uuid, wallet_type, balance) VALUES (?, 'account', 0.0)",
                        uuid.toString());
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load account wallet: " + e.getMessage());
        }
    }

    public void loadCharacterWallet(int characterId, UUID owner) {
        // The owner is recorded before the query, so it stays known even if loading fails.
        characterWalletOwners.put(characterId, owner);
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                     "SELECT balance FROM economy WHERE character_id = ? AND wallet_type = 'character'",
                     characterId);
             ResultSet rs = query.get()) {
            if (rs.next()) {
                characterWallets.put(characterId, rs.getDouble("balance"));
            } else {
                // New character wallets start with the configured starting balance, unlike account
                // wallets, which start at 0.0.
                characterWallets.put(characterId, startingBalance);
                db.executeUpdate(conn,
                        "INSERT INTO economy (uuid, character_id, wallet_type, balance) VALUES (?, ?, 'character', ?)",
                        owner.toString(), characterId, startingBalance);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load character wallet: " + e.getMessage());
        }
    }

    /**
     * Reads only the cache. An unloaded wallet shows 0.0 without being loaded.
     */
    public double getAccountBalance(UUID uuid) {
        return accountWallets.getOrDefault(uuid, 0.0);
    }

    public double getCharacterBalance(int characterId) {
        return characterWallets.getOrDefault(characterId, 0.0);
    }

    public boolean hasCharacterWallet(int characterId) {
        return characterWallets.containsKey(characterId);
    }

    /**
     * Fails without change when the wallet cannot be loaded or holds less than the amount. For
     * example, a balance of 100 and an amount of 30 leave 70 and return true, while an amount of
     * 120 returns false.
     */
    public boolean withdrawCharacter(int characterId, double amount) {
        ensureCharacterLoaded(characterId);
        if (!hasCharacterWallet(characterId)) return false;
        double balance = getCharacterBalance(characterId);
        if (balance < amount) return false;
        characterWallets.put(characterId, balance - amount);
        persistCharacterWallet(characterId);
        return true;
    }

    public void depositCharacter(int characterId, double amount) {
        // Zero and negative deposits are ignored before any loading happens.
        if (amount <= 0.0) {
            return;
        }
        ensureCharacterLoaded(characterId);
        if (!hasCharacterWallet(characterId)) {
            return;
        }
        double balance = getCharacterBalance(characterId);
        characterWallets.put(characterId, balance + amount);
        persistCharacterWallet(characterId);
    }

    public boolean withdrawAccount(UUID uuid, double amount) {
        ensureAccountLoaded(uuid);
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

    /**
     * The recipient is loaded and checked before the sender is charged, so a missing recipient
     * leaves the sender's balance untouched. The sender pays the full amount and the recipient
     * gets the amount less the tax. At a rate of 0.05, sending 100 takes 100 and credits 95, and
     * this method adds the 5 to no wallet.
     */
    public boolean transfer(int fromCharacter, int toCharacter, double amount) {
        ensureCharacterLoaded(toCharacter);
        if (!hasCharacterWallet(toCharacter)) return false;
        if (!withdrawCharacter(fromCharacter, amount)) return false;
        double tax = amount * taxRate;
        depositCharacter(toCharacter, amount - tax);
        return true;
    }

    public String formatBalance(double amount) {
        return FormatUtil.format("%.2f%s", amount, currencySymbol);
    }

    /**
     * Writes every cached wallet, accounts first.
     */
    public void saveAll() {
        for (UUID uuid : accountWallets.keySet()) {
            persistAccountWallet(uuid);
        }
        for (Integer characterId : characterWallets.keySet()) {
            persistCharacterWallet(characterId);
        }
    }

    private void ensureAccountLoaded(UUID uuid) {
        if (!accountWallets.containsKey(uuid)) {
            loadAccountWallet(uuid);
        }
    }

    /**
     * Finds the owner first in the recorded owners, then among online players through the
     * character manager. With an owner, the normal loader runs, which can create a new row.
     * Without one, only an existing row is read.
     */
    private void ensureCharacterLoaded(int characterId) {
        if (characterWallets.containsKey(characterId)) {
            return;
        }

        UUID owner = characterWalletOwners.get(characterId);
        if (owner == null) {
            ServerPlayer player = plugin.getCharacterManager().findOnlinePlayerForCharacter(characterId);
            if (player != null) {
                owner = player.getUUID();
            }
        }

        if (owner != null) {
            loadCharacterWallet(characterId, owner);
        } else {
            loadStoredCharacterWallet(characterId);
        }
    }

    /**
     * Restores both the owner and the balance from the stored row. With no row, a 0.0 wallet is
     * cached without an owner, and persistCharacterWallet can then only update, not insert, for
     * that id.
     */
    private void loadStoredCharacterWallet(int characterId) {
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                     "SELECT uuid, balance FROM economy WHERE character_id = ? AND wallet_type = 'character'",
                     characterId);
             ResultSet rs = query.get()) {
            if (rs.next()) {
                characterWalletOwners.put(characterId, UUID.fromString(rs.getString("uuid")));
                characterWallets.put(characterId, rs.getDouble("balance"));
            } else {
                characterWallets.put(characterId, 0.0);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load character wallet: " + e.getMessage());
        }
    }

    private void persistAccountWallet(UUID uuid) {
        Double balance = accountWallets.get(uuid);
        if (balance == null) {
            return;
        }

        // Update first and insert only when no row matched, so repeated saves keep one account row
        // per UUID.
        int updated = db.executeUpdateCount(
                "UPDATE economy SET balance = ? WHERE uuid = ? AND wallet_type = 'account'",
                balance, uuid.toString());
        if (updated == 0) {
            db.executeUpdate(
                    "INSERT INTO economy (uuid, wallet_type, balance) VALUES (?, 'account', ?)",
                    uuid.toString(), balance);
        }
    }

    private void persistCharacterWallet(int characterId) {
        Double balance = characterWallets.get(characterId);
        if (balance == null) {
            return;
        }

        int updated = db.executeUpdateCount(
                "UPDATE economy SET balance = ? WHERE character_id = ? AND wallet_type = 'character'",
                balance, characterId);
        // An insert needs the owner UUID. Without one, the balance stays only in memory and a
        // warning is logged.
        if (updated == 0) {
            UUID owner = characterWalletOwners.get(characterId);
            if (owner != null) {
                db.executeUpdate(
                        "INSERT INTO economy (uuid, character_id, wallet_type, balance) VALUES (?, ?, 'character', ?)",
                        owner.toString(), characterId, balance);
            } else {
                plugin.getLogger().warning("Cannot persist character wallet " + characterId + ": missing owner uuid");
            }
        }
    }

    /**
     * Drops the cached wallet and owner only. The stored row is left as it is and is read again on
     * next use.
     */
    public void removeCharacterWallet(int characterId) {
        characterWallets.remove(characterId);
        characterWalletOwners.remove(characterId);
    }

    /** Forgets every wallet held: they are read again from the tables when next needed. */
    public void clearWallets() {
        accountWallets.clear();
        characterWallets.clear();
        characterWalletOwners.clear();
    }

    public double getTaxRate() { return taxRate; }
    public String getCurrencyName() { return currencyName; }
    public String getCurrencySymbol() { return currencySymbol; }
}
