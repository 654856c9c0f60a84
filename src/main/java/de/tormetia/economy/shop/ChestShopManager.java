/*
 * Keeps every chest shop in memory, keyed by the string ChestShop.key builds from world and block
 * coordinates, and mirrors it in the chest_shops table. The constructor fills the map from the
 * table at once, so lookups, location checks and per-owner listings read only the map. createShop,
 * stock saves and removal write through to the table, matching rows by the generated id. A shop
 * whose id is zero or below is held only in memory, and stock saves and deletes skip it.
 */
package de.tormetia.economy.shop;

import de.tormetia.TormeTia;
import de.tormetia.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChestShopManager {

    private final TormeTia plugin;
    private final DatabaseManager db;
    private final Map<String, ChestShop> shops = new HashMap<>();

    public ChestShopManager(TormeTia plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
        loadShops();
    }

    /**
     * Each row becomes a shop carrying its stored id and stock. On an SQL error the warning is
     * logged and the count line still runs, reporting only the rows read before the failure.
     */
    private void loadShops() {
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn, "SELECT * FROM chest_shops");
             ResultSet rs = query.get()) {
            while (rs.next()) {
                UUID owner = UUID.fromString(rs.getString("owner_uuid"));
                String world = rs.getString("world");
                int x = rs.getInt("x"), y = rs.getInt("y"), z = rs.getInt("z");
                ChestShop shop = new ChestShop(owner, world, x, y, z,
                        rs.getString("item_type"), rs.getDouble("buy_price"),
                        rs.getDouble("sell_price"));
                shop.setId(rs.getInt("id"));
                shop.setStock(rs.getInt("stock"));
                shops.put(shop.key(), shop);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load chest shops: " + e.getMessage());
        }
        plugin.getLogger().info("Loaded " + shops.size() + " chest shop(s)");
    }

    public ChestShop createShop(UUID owner, String world, int x, int y, int z,
                                String itemId, double buyPrice, double sellPrice) {
        String key = ChestShop.key(world, x, y, z);
        // An occupied location returns null without touching the table, so at most one shop exists
        // per block.
        if (shops.containsKey(key)) return null;
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "INSERT INTO chest_shops (owner_uuid, world, x, y, z, item_type, buy_price, sell_price, stock) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0)",
                     Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, owner.toString());
            stmt.setString(2, world);
            stmt.setInt(3, x);
            stmt.setInt(4, y);
            stmt.setInt(5, z);
            stmt.setString(6, itemId);
            stmt.setDouble(7, buyPrice);
            stmt.setDouble(8, sellPrice);
            stmt.executeUpdate();
            try (ResultSet rs = stmt.getGeneratedKeys()) {
                // The shop enters the map only once a key came back; if no key is returned, or the
                // insert throws, the method returns null and nothing is cached.
                if (rs.next()) {
                    ChestShop shop = new ChestShop(owner, world, x, y, z, itemId, buyPrice, sellPrice);
                    shop.setId(rs.getInt(1));
                    shops.put(key, shop);
                    return shop;
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to create chest shop: " + e.getMessage());
        }
        return null;
    }

    public void saveStock(ChestShop shop) {
        if (shop.getId() <= 0) return;
        db.executeUpdate("UPDATE chest_shops SET stock = ? WHERE id = ?", shop.getStock(), shop.getId());
    }

    /** Drops the shops held and reads them again from the tables (after a database migration). */
    public void reload() {
        // Clearing first matters: loadShops only adds, so without it removed rows would stay in
        // the map.
        shops.clear();
        loadShops();
    }

    /**
     * Only stock is written here; prices, owner and item are stored once, when the shop is
     * created.
     */
    public void saveAll() {
        for (ChestShop shop : shops.values()) {
            saveStock(shop);
        }
    }

    public ChestShop getShop(String world, int x, int y, int z) {
        return shops.get(ChestShop.key(world, x, y, z));
    }

    public void removeShop(String world, int x, int y, int z) {
        // The map entry goes even when there is no database row to delete.
        ChestShop shop = shops.remove(ChestShop.key(world, x, y, z));
        if (shop != null && shop.getId() > 0) {
            db.executeUpdate("DELETE FROM chest_shops WHERE id = ?", shop.getId());
        }
    }

    /**
     * Walks every shop on each call, building a new list that is empty when the owner has none.
     */
    public List<ChestShop> getPlayerShops(UUID uuid) {
        List<ChestShop> result = new ArrayList<>();
        for (ChestShop shop : shops.values()) {
            if (shop.getOwnerUuid().equals(uuid)) result.add(shop);
        }
        return result;
    }

    public boolean isShopLocation(String world, int x, int y, int z) {
        return shops.containsKey(ChestShop.key(world, x, y, z));
    }
}
