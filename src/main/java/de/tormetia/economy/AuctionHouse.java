/*
 * Runs an auction house whose listings live in a list that mirrors the auction_listings table. The
 * constructor loads the stored listings and then starts a repeating task that expires old ones.
 * createListing writes a row and adds the listing under its generated id. buyListing,
 * cancelListing and removeExpired each remove a listing from both the list and the table and hand
 * the item to someone. Those three share buyLock, so a listing that one of them removed fails the
 * membership check in the others. Purchases move money through the account wallets of the plugin's
 * EconomyManager.
 */
package de.tormetia.economy;

import de.tormetia.TormeTia;
import de.tormetia.database.DatabaseManager;
import de.tormetia.util.InventorySerializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class AuctionHouse {

    private final TormeTia plugin;
    private final DatabaseManager db;
    /**
     * getListings hands this live list out, and iterating it works on a snapshot, so readers are
     * not disturbed by concurrent adds and removes.
     */
    private final List<AuctionListing> listings = new CopyOnWriteArrayList<>();
    /**
     * Makes each membership check and the removal that follows one atomic step across buy, cancel
     * and expiry.
     */
    private final Object buyLock = new Object();

    public AuctionHouse(TormeTia plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
        loadListings();
        startExpiryTask();
    }

    /**
     * Rows whose item cannot be turned back into a non-empty stack are skipped and stay in the
     * table. If the query fails, whatever was read so far is kept and the count is still logged.
     */
    private void loadListings() {
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult qr = db.executeQuery(conn,
                     "SELECT * FROM auction_listings ORDER BY listed_at DESC");
             ResultSet rs = qr.get()) {
            while (rs.next()) {
                String itemData = rs.getString("item_data");
                ItemStack item = InventorySerializer.deserializeItem(itemData,
                        plugin.getServer().registryAccess(), plugin.getLogger());
                if (item == null || item.isEmpty()) {
                    continue;
                }
                listings.add(new AuctionListing(
                        rs.getInt("id"),
                        UUID.fromString(rs.getString("seller_uuid")),
                        rs.getString("seller_name"),
                        item,
                        rs.getDouble("price"),
                        rs.getLong("listed_at")
                ));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load auction listings: " + e.getMessage());
        }
        plugin.getLogger().info("Loaded " + listings.size() + " auction listing(s)");
    }

    private void startExpiryTask() {
        plugin.getScheduler().runTimer(this::removeExpired, 6000L, 6000L);
    }

    /**
     * Sorts a copy newest first by listedAt, and the sort is stable, so equal times keep their
     * list order.
     */
    public List<AuctionListing> getSortedListings() {
        List<AuctionListing> sorted = new ArrayList<>(listings);
        sorted.sort(Comparator.comparingLong(AuctionListing::getListedAt).reversed());
        return sorted;
    }

    /**
     * Rejects a null or empty item, a price of zero or less, and an item that fails to serialize.
     * The method does not take the item out of anyone's inventory. The stored listing holds a
     * copy, so later changes to the caller's stack do not alter it.
     */
    public boolean createListing(UUID sellerUuid, String sellerName, ItemStack item, double price) {
        if (item == null || item.isEmpty()) {
            return false;
        }
        if (price <= 0) {
            return false;
        }
        String itemData = InventorySerializer.serializeItem(item, plugin.getServer().registryAccess());
        if (itemData == null) {
            return false;
        }
        // One timestamp in milliseconds goes into both the row and the listing, so expiry and
        // sorting agree with the table.
        long listedAt = System.currentTimeMillis();

        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "INSERT INTO auction_listings (seller_uuid, seller_name, item_data, price, listed_at) VALUES (?, ?, ?, ?, ?)",
                     PreparedStatement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, sellerUuid.toString());
            stmt.setString(2, sellerName);
            stmt.setString(3, itemData);
            stmt.setDouble(4, price);
            stmt.setLong(5, listedAt);
            stmt.executeUpdate();
            // The database id becomes the listing id that later DELETEs use. Without a returned
            // key, no listing is added and false is returned.
            try (ResultSet rs = stmt.getGeneratedKeys()) {
                if (rs.next()) {
                    listings.add(new AuctionListing(
                            rs.getInt(1), sellerUuid, sellerName, item.copy(), price, listedAt));
                    return true;
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to create auction listing: " + e.getMessage());
        }
        return false;
    }

    public boolean buyListing(ServerPlayer buyer, AuctionListing listing) {
        synchronized (buyLock) {
            // AuctionListing does not override equals, so contains matches by identity. The caller
            // must pass the same instance obtained from this house, and one already sold,
            // cancelled or expired fails here.
            if (listing == null || !listings.contains(listing)) {
                return false;
            }
            if (listing.getSellerUuid().equals(buyer.getUUID())) {
                return false;
            }
            EconomyManager eco = plugin.getEconomyManager();
            // Charges the buyer's account wallet, not a character wallet.
            if (!eco.withdrawAccount(buyer.getUUID(), listing.getPrice())) {
                plugin.getLocaleManager().send(buyer, "economy.not-enough");
                return false;
            }
            // Deleting the row confirms the sale. If no row was deleted, the price is refunded and
            // nothing else happens.
            int deleted = db.executeUpdateCount(
                    "DELETE FROM auction_listings WHERE id = ?", listing.getId());
            if (deleted == 0) {
                eco.depositAccount(buyer.getUUID(), listing.getPrice());
                return false;
            }
            listings.remove(listing);
            // For example, a price of 200 at a tax rate of 0.05 credits the seller 190. The credit
            // goes to the cached wallet even when the seller is offline.
            eco.depositAccount(listing.getSellerUuid(), listing.getPrice() * (1.0 - eco.getTaxRate()));
            giveItem(buyer, listing.getItem().copy());
            plugin.getLocaleManager().send(buyer, "auction.purchased",
                    "amount", eco.formatBalance(listing.getPrice()));
            ServerPlayer seller = plugin.getServer().getPlayerList().getPlayer(listing.getSellerUuid());
            if (seller != null) {
                plugin.getLocaleManager().send(seller, "auction.sold-notify",
                        "buyer", buyer.getGameProfile().getName(),
                        "item", itemName(listing.getItem()));
            }
            return true;
        }
    }

    /**
     * Only the seller may cancel. The listing leaves the list before the row is deleted, and the
     * item goes back to the seller.
     */
    public boolean cancelListing(ServerPlayer player, AuctionListing listing) {
        synchronized (buyLock) {
            if (listing == null || !listings.contains(listing)) {
                return false;
            }
            if (!listing.getSellerUuid().equals(player.getUUID())) {
                return false;
            }
            listings.remove(listing);
            db.executeUpdate("DELETE FROM auction_listings WHERE id = ?", listing.getId());
            giveItem(player, listing.getItem().copy());
            return true;
        }
    }

    /**
     * A listing expires when strictly more than 86,400,000 ms (24 × 60 × 60 × 1000, one day) have
     * passed since listedAt. Each expired listing has its row deleted and its item returned inside
     * the removal predicate.
     */
    private void removeExpired() {
        long now = System.currentTimeMillis();
        long maxAge = 24L * 60 * 60 * 1000;
        synchronized (buyLock) {
            listings.removeIf(l -> {
                if (now - l.getListedAt() > maxAge) {
                    db.executeUpdate("DELETE FROM auction_listings WHERE id = ?", l.getId());
                    returnItemToSeller(l);
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * An online seller gets the item at once along with a message. An offline seller receives it
     * by mail instead.
     */
    private void returnItemToSeller(AuctionListing listing) {
        String itemName = itemName(listing.getItem());
        ServerPlayer seller = plugin.getServer().getPlayerList().getPlayer(listing.getSellerUuid());
        if (seller != null) {
            giveItem(seller, listing.getItem().copy());
            plugin.getLocaleManager().send(seller, "auction.expired", "item", itemName);
        } else {
            plugin.getMailManager().sendItemReturnMail(listing.getSellerUuid(),
                    "Auktion abgelaufen: " + itemName, listing.getItem());
        }
    }

    /**
     * When the inventory does not accept the whole stack, the stack is dropped in the world at the
     * player instead.
     */
    private static void giveItem(ServerPlayer player, ItemStack item) {
        if (!player.getInventory().add(item)) {
            player.drop(item, false);
        }
    }

    /**
     * Drops the registry namespace and turns underscores into spaces, so an item keyed
     * "diamond_sword" reads "diamond sword".
     */
    private static String itemName(ItemStack item) {
        return BuiltInRegistries.ITEM.getKey(item.getItem()).getPath().replace('_', ' ');
    }

    /**
     * Returns the live list rather than a copy, so changes made through it bypass the table and
     * buyLock.
     */
    public List<AuctionListing> getListings() {
        return listings;
    }

    /**
     * All fields are final, and with no equals override, two listings are equal only when they are
     * the same object.
     */
    public static class AuctionListing {
        private final int id;
        private final UUID sellerUuid;
        private final String sellerName;
        private final ItemStack item;
        private final double price;
        private final long listedAt;

        public AuctionListing(int id, UUID sellerUuid, String sellerName,
                              ItemStack item, double price, long listedAt) {
            this.id = id;
            this.sellerUuid = sellerUuid;
            this.sellerName = sellerName;
            this.item = item;
            this.price = price;
            this.listedAt = listedAt;
        }

        public int getId() {
            return id;
        }

        public UUID getSellerUuid() {
            return sellerUuid;
        }

        public String getSellerName() {
            return sellerName;
        }

        public ItemStack getItem() {
            return item;
        }

        public double getPrice() {
            return price;
        }

        public long getListedAt() {
            return listedAt;
        }
    }
}
