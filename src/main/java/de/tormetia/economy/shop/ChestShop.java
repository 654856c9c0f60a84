/*
 * Describes one chest shop: its owner, block position, item id and fixed buy and sell prices, plus
 * a mutable stock count and database id. The static key builds the string used to index shops by
 * block, and the instance key builds the same string from the shop's own position.
 */
package de.tormetia.economy.shop;

import java.util.UUID;

/** A player's chest shop at one block; a row of the {@code chest_shops} table. */
public class ChestShop {

    private int id;
    private final UUID ownerUuid;
    private final String world;
    private final int x;
    private final int y;
    private final int z;
    private final String itemId;
    private final double buyPrice;
    private final double sellPrice;
    /**
     * Starts at 0; addStock and removeStock change it by exactly the given amount.
     */
    private int stock;

    public ChestShop(UUID ownerUuid, String world, int x, int y, int z, String itemId,
                     double buyPrice, double sellPrice) {
        this.ownerUuid = ownerUuid;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.itemId = itemId;
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
    }

    /** Map key of the shop block. */
    public static String key(String world, int x, int y, int z) {
        // Joins the world and coordinates with colons, e.g. world, 10, 64, -5 gives
        // world:10:64:-5; both key methods depend on this one format.
        return world + ":" + x + ":" + y + ":" + z;
    }

    public String key() {
        return key(world, x, y, z);
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getOwnerUuid() { return ownerUuid; }
    public String getItemId() { return itemId; }
    public double getBuyPrice() { return buyPrice; }
    public double getSellPrice() { return sellPrice; }
    public int getStock() { return stock; }
    public void setStock(int stock) { this.stock = stock; }
    public void addStock(int amount) { stock += amount; }
    public void removeStock(int amount) { stock -= amount; }
}
