/*
 * Drives a shared in-process test server through scripted player actions. It checks wallets,
 * menus, auctions, chest shops, the server shop and admin money against both the managers'
 * in-memory state and the SQLite tables. One server with an operator named Admin is booted once
 * for the class. Each test creates its own characters by fresh names, so tests sharing the server
 * do not see each other's balances. The helper as switches the acting player before running
 * actions, and the menu helpers click fixed slots of the main and auction menus.
 */
package de.tormetia.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.tormetia.Server;
import de.tormetia.database.DatabaseManager;
import de.tormetia.util.ChatInputManager;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Wallets, balance menu, auction house, chest shops, server shop, admin money. */
class EconomyJobsTest {

    @TempDir
    static Path dir;
    static Server server;
    static EconomyManager eco;
    static DatabaseManager db;

    @BeforeAll
    static void boot() {
        server = new Server(dir);
        server.run("join Admin op", "tick 20", "close");
        eco = server.core().getEconomyManager();
        db = server.core().getDatabaseManager();
    }

    /** Saved at stop: a wallet the DB lost track of is written back by the shutdown save. */
    @AfterAll
    static void savedAtStop() throws Exception {
        int id = newPlayer("Stopper");
        eco.depositCharacter(id, 11);
        // Zeroing the row behind the manager's back leaves only the in-memory wallet (starting 100
        // plus 11 = 111), so the 111 read after stop can only come from the shutdown save.
        db.executeUpdate("UPDATE economy SET balance = 0 WHERE character_id = ?", id);
        server.run("stop");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("config/tormetia/tormetia.db"));
             ResultSet rs = c.createStatement().executeQuery(
                     "SELECT balance FROM economy WHERE wallet_type = 'character' AND character_id = " + id)) {
            assertTrue(rs.next());
            assertEquals(111.0, rs.getDouble(1));
        }
    }

    /** Creates a character for {@code name} (joined, main menu closed); returns its id. */
    static int newPlayer(String name) {
        String out = server.newCharacter(name, false, 11, 10, 10, 10);
        assertTrue(out.contains("Your character is ready"), out);
        server.run("close");
        // The id is that of the active character for the player's UUID, which the character-wallet
        // and shop checks are keyed on.
        return server.core().getCharacterManager().getActiveCharacter(server.player(name).getUUID()).getId();
    }

    static String as(String name, String... actions) {
        server.run("as " + name);
        return server.run(actions);
    }

    static double account(String name) {
        return eco.getAccountBalance(server.player(name).getUUID());
    }

    /** The slot of the open menu whose line contains {@code text}. */
    static int slotOf(String out, String text) {
        // Matches a menu line such as "slot 12: ... Price: 50.00G" and returns its slot number;
        // the text is quoted so characters like '|' and '.' match literally.
        Matcher m = Pattern.compile("slot (\\d+): [^\\n]*" + Pattern.quote(text)).matcher(out);
        assertTrue(m.find(), text + " in\n" + out);
        return Integer.parseInt(m.group(1));
    }

    static String openAuction(String name) {
        // Slot 37 of the main menu opens the auction house; the returned output lists its slots
        // for slotOf.
        return as(name, "/tormetia", "click 37", "tick 2");
    }

    static String sell(String name, String item, String price) {
        openAuction(name);
        // Slot 49 of the auction menu starts a sale of the main-hand item with a chat prompt, so
        // the chat line is taken as the price.
        return as(name, "hold " + item, "click 49", "chat " + price);
    }

    @Test
    void walletsOpenAtLoginAndCreationAndAutoSave() {
        int id = newPlayer("Wally");
        UUID uuid = server.player("Wally").getUUID();
        // A new player starts with an empty account and a character wallet of 100, formatted with
        // two decimals and the G suffix.
        assertEquals(0.0, account("Wally"));
        assertEquals(100.0, eco.getCharacterBalance(id));
        assertEquals("100.00G", eco.formatBalance(eco.getCharacterBalance(id)));
        assertEquals(1, db.queryInt("SELECT COUNT(*) FROM economy WHERE uuid = ? AND wallet_type = 'account'", uuid.toString()));

        // auto-save (settings.auto-save-interval 5 minutes) writes the wallets the DB lost
        eco.depositAccount(uuid, 7);
        // Zeroes the rows keyed on this UUID while memory keeps 7 in the account. 6000 ticks are
        // five minutes at 20 ticks per second, one auto-save interval, after which the table must
        // hold the in-memory values again.
        db.executeUpdate("UPDATE economy SET balance = 0 WHERE uuid = ?", uuid.toString());
        server.run("tick 6000");
        assertEquals("7.0", db.queryString("SELECT balance FROM economy WHERE uuid = ? AND wallet_type = 'account'", uuid.toString()));
        assertEquals("100.0", db.queryString("SELECT balance FROM economy WHERE character_id = ?", id));
    }

    @Test
    void balanceMenuShowsAccountAndCharacterWallet() {
        newPlayer("Bal");
        as("Admin", "/prommoadmin setmoney Bal 42");
        String out = as("Bal", "/tormetia", "click 23", "tick 2");
        // setmoney writes the account, so the account shows 42 while the character wallet keeps
        // its starting 100.
        assertTrue(out.contains("slot 11: gold_block x1 \"Account\" | Balance: 42.00G"), out);
        assertTrue(out.contains("slot 15: gold_ingot x1 \"Wallet of Bal\" | Balance: 100.00G"), out);
        // Slot 22 of the balance menu leads back to the main menu.
        assertTrue(as("Bal", "click 22", "tick 2").contains("[menu Bal] TormeTia"));
    }

    @Test
    void auctionBuyPaysSellerLessTaxAndCancelReturnsItem() {
        newPlayer("Sella");
        newPlayer("Buyer");
        sell("Sella", "diamond 5", "50");
        sell("Sella", "emerald 3", "12");

        // the buyer's account is empty: refused, the listing stays
        String out = openAuction("Buyer");
        // The buyer still has 100 in the character wallet, yet the purchase is refused, so auction
        // purchases are paid from the account, which is empty here.
        out = as("Buyer", "click " + slotOf(out, "Price: 50.00G | Seller: Sella"));
        assertTrue(out.contains("[to Buyer] [TormeTia] You don't have enough money."), out);
        assertEquals(2, listingsOf("Sella"));

        // 80 goes to the account, so the 50.00G purchase leaves 30.
        as("Admin", "/prommoadmin give Buyer 80");
        out = openAuction("Buyer");
        out = as("Buyer", "click " + slotOf(out, "Price: 50.00G | Seller: Sella"), "inv");
        assertTrue(out.contains("[to Buyer] [TormeTia] Purchase complete. You paid 50.00G."), out);
        assertTrue(out.contains("[to Sella] [TormeTia] Buyer bought your diamond."), out);
        assertTrue(out.contains("diamond x5"), out);
        assertEquals(30.0, account("Buyer"));
        assertEquals(47.5, account("Sella"));  // 50 less tax-rate 0.05

        // clicking one's own listing cancels it and gives the item back
        out = openAuction("Sella");
        // A zero-count hold empties the main hand first; after the cancel no listing of this
        // seller remains in memory or in the table, since the diamond listing was already sold.
        out = as("Sella", "hold bread 0", "click " + slotOf(out, "Price: 12.00G | Seller: Sella"), "inv");
        assertTrue(out.contains("emerald x3"), out);
        assertEquals(0, listingsOf("Sella"));
        assertEquals(0, db.queryInt("SELECT COUNT(*) FROM auction_listings WHERE seller_name = 'Sella'"));
    }

    @Test
    void auctionPagesHold45Listings() {
        UUID seller = UUID.randomUUID();
        // 46 listings, one more than a page holds, so a second page exists.
        for (int i = 0; i < 46; i++) {
            assertTrue(server.core().getAuctionHouse().createListing(seller, "Pager", new ItemStack(Items.BREAD, 1), 1));
        }
        newPlayer("Browser");
        String out = openAuction("Browser");
        // Slot 53 pages forward and slot 45 pages back.
        assertTrue(out.contains("slot 53: arrow x1 \"Next page »\""), out);
        out = as("Browser", "click 53", "tick 2");
        assertTrue(out.contains("Auction House (page 2)") && out.contains("slot 45: arrow x1 \"« Previous page\""), out);
        assertTrue(as("Browser", "click 45", "tick 2").contains("Auction House (page 1)"));
        // The listings are removed from the live list afterwards so other tests sharing the server
        // do not see them.
        server.core().getAuctionHouse().getListings().removeIf(l -> l.getSellerUuid().equals(seller));
    }

    @Test
    void auctionSellTakesThePriceFromChat() {
        newPlayer("Lister");
        openAuction("Lister");
        String out = as("Lister", "hold bread 0", "click 49");
        assertTrue(out.contains("Hold the item you want to sell in your main hand."), out);

        // Non-numeric text, NaN and a negative number are each rejected; every pass re-opens the
        // menu and holds four diamonds again.
        for (String bad : new String[] {"abc", "NaN", "-3"}) {
            out = sell("Lister", "diamond 4", bad);
            assertTrue(out.contains("[to Lister] [TormeTia] Invalid price. Please type a number greater than 0."), bad + out);
        }
        assertEquals(0, listingsOf("Lister"));
        // an invalid price leaves the prompt open: the next line is the price
        out = as("Lister", "chat 12,5");
        // A comma is accepted as the decimal separator, so 12,5 becomes 12.50G. The missing chat
        // line shows the prompt consumed the price instead of broadcasting it.
        assertTrue(out.contains("listed in the auction house for 12.50G.") && !out.contains("<Lister>"), out);
        assertEquals(1, listingsOf("Lister"));

        out = sell("Lister", "diamond 4", "12,5");
        assertTrue(out.contains("listed in the auction house for 12.50G."), out);
        assertTrue(server.player("Lister").getMainHandItem().isEmpty());
        out = sell("Lister", "emerald 2", "3");
        assertTrue(out.contains("for 3.00G."), out);
        assertEquals(3, listingsOf("Lister"));
        // Three listings now, the one made after the rejected prices and the two above, each also
        // written to the table.
        assertEquals(3, db.queryInt("SELECT COUNT(*) FROM auction_listings WHERE seller_name = 'Lister'"));

        // "cancel" aborts; after the session timed out the price is plain chat
        openAuction("Lister");
        out = as("Lister", "hold gold_ingot 2", "click 49", "chat cancel");
        assertTrue(out.contains("Input cancelled."), out);
        openAuction("Lister");
        as("Lister", "click 49");
        // Only the sell button is clicked, which leaves a price prompt open that is then expired.
        expireSession(server.player("Lister").getUUID());
        out = as("Lister", "chat 30");
        // With the session run out, 30 goes out as ordinary chat seen by Admin; no listing is made
        // and the two gold ingots stay in hand.
        assertTrue(out.contains("[to Admin] <Lister> 30"), out);
        assertEquals(3, listingsOf("Lister"));
        assertEquals(2, server.player("Lister").getMainHandItem().getCount());
    }

    @Test
    void expiredAuctionsGoBackOnlineOrByMail() {
        newPlayer("Keeper");
        newPlayer("Leaver");
        sell("Keeper", "diamond 2", "9");
        sell("Leaver", "emerald 6", "8");
        UUID leaver = server.player("Leaver").getUUID();
        as("Leaver", "leave");
        List<AuctionHouse.AuctionListing> listings = server.core().getAuctionHouse().getListings();
        // Each listing of the two sellers is swapped for a copy with the same fields but a
        // creation time 25 hours in the past. The loop walks a copy because it changes the live
        // list.
        for (AuctionHouse.AuctionListing l : List.copyOf(listings)) {
            if (!l.getSellerName().equals("Keeper") && !l.getSellerName().equals("Leaver")) continue;
            listings.remove(l);
            listings.add(new AuctionHouse.AuctionListing(l.getId(), l.getSellerUuid(), l.getSellerName(),
                    l.getItem(), l.getPrice(), System.currentTimeMillis() - 25L * 3600 * 1000));
        }
        // Within 6000 ticks the backdated listings count as expired, and the online seller gets
        // the item back directly.
        String out = as("Keeper", "hold bread 0", "tick 6000", "inv");
        assertTrue(out.contains("Your auction for diamond expired. The item was returned to you."), out);
        assertTrue(out.contains("diamond x2"), out);
        assertEquals(0, listingsOf("Keeper") + listingsOf("Leaver"));
        // The offline seller instead gets a mail whose message carries the item with the ITEM:
        // prefix, and both sellers' rows are gone from the table.
        assertEquals("Auktion abgelaufen: emerald",
                db.queryString("SELECT subject FROM mail WHERE receiver_uuid = ? AND message LIKE 'ITEM:%'", leaver.toString()));
        assertEquals(0, db.queryInt("SELECT COUNT(*) FROM auction_listings WHERE seller_name IN ('Keeper', 'Leaver')"));
    }

    @Test
    void chestShopSetupTakesThePricesFromChat() {
        newPlayer("Owner");
        // The gold ingot in the off hand is what makes a chest click start shop setup, as the end
        // of this test shows; the main-hand diamond becomes the shop item.
        as("Owner", "place chest 20 64 20", "place barrel 22 64 20", "hold diamond 10", "offhand gold_ingot 1");
        // "ten" is no number, so the prompt reports an invalid price and stays open until the
        // following cancel.
        String out = as("Owner", "useblock 20 64 20", "chat ten");
        assertTrue(out.contains("Item: minecraft:diamond") && out.contains("Type cancel to abort"), out);
        assertTrue(out.contains("[to Owner] [TormeTia] Invalid price. Type the buy price and the sell price"), out);
        out = as("Owner", "chat cancel");
        assertTrue(out.contains("Input cancelled."), out);
        assertNull(server.core().getChestShopManager().getShop("minecraft:overworld", 20, 64, 20));

        // Two numbers set the buy price and the sell price, here 20 and 5.
        out = as("Owner", "useblock 20 64 20", "chat 20 5");
        assertTrue(out.contains("Chest shop for minecraft:diamond created. Buy: 20.00G, sell: 5.00G."), out);
        // With a single number the sell price is 0.00G, and the shop row records the emerald as
        // its item.
        out = as("Owner", "hold emerald 1", "useblock 22 64 20", "chat 7");
        assertTrue(out.contains("Chest shop for minecraft:emerald created. Buy: 7.00G, sell: 0.00G."), out);
        assertEquals("minecraft:emerald", db.queryString("SELECT item_type FROM chest_shops WHERE x = 22 AND z = 20"));

        // a plain chest click without the gold ingot starts nothing
        out = as("Owner", "offhand bread 1", "place chest 24 64 20", "useblock 24 64 20", "chat 3");
        // The 3 appears as ordinary chat because no setup prompt was opened.
        assertTrue(out.contains("<Owner> 3"), out);
    }

    @Test
    void chestShopTrade() {
        UUID owner = server.player("Admin").getUUID();
        // Two admin-owned shops without stock: diamonds bought at 2 and sold at 1, emeralds bought
        // at 500 and sold at 1.
        server.core().getChestShopManager().createShop(owner, "minecraft:overworld", 30, 64, 30, "minecraft:diamond", 2, 1);
        server.core().getChestShopManager().createShop(owner, "minecraft:overworld", 32, 64, 30, "minecraft:emerald", 500, 1);
        int id = newPlayer("Trader");

        assertTrue(as("Trader", "hold bread 0", "useblock 30 64 30").contains("This shop is out of stock."));
        // Holding the shop's item, a use sells one and a hit sells a stack of 64. The 65 held
        // cover both, so the wallet goes from 100 to 165 and the stock to 65.
        String out = as("Trader", "hold diamond 65", "useblock 30 64 30", "hitblock 30 64 30");
        assertTrue(out.contains("You sold 1x for 1.00G.") && out.contains("You sold 64x for 64.00G."), out);
        assertEquals(165.0, eco.getCharacterBalance(id));

        // Holding something else, a hit buys a stack: 64 at 2.00G is 128, leaving 37 and one
        // diamond in stock.
        out = as("Trader", "hold bread 0", "hitblock 30 64 30");
        assertTrue(out.contains("You bought 64x for 128.00G."), out);
        // A use buys the last diamond (35 left), the next hit fails for lack of a full stack, and
        // the final use finds the stock empty.
        out = as("Trader", "hold bread 0", "useblock 30 64 30", "hold bread 0", "hitblock 30 64 30", "useblock 30 64 30");
        assertTrue(out.contains("You bought 1 item for 2.00G."), out);
        assertTrue(out.contains("This shop does not have a full stack of 64 in stock."), out);
        assertTrue(out.contains("This shop is out of stock."), out);
        assertEquals(35.0, eco.getCharacterBalance(id));
        assertEquals(0, db.queryInt("SELECT stock FROM chest_shops WHERE x = 30 AND z = 30"));

        // Selling one emerald earns 1.00G and makes the stock 1, but buying it at 500 is refused
        // with 36 in the wallet, so the stock stays 1.
        out = as("Trader", "hold emerald 1", "useblock 32 64 30", "hold bread 0", "useblock 32 64 30");
        assertTrue(out.contains("You don't have enough money."), out);
        assertEquals(1, db.queryInt("SELECT stock FROM chest_shops WHERE x = 32 AND z = 30"));

        out = as("Admin", "useblock 30 64 30");
        assertTrue(out.contains("Your chest shop") && out.contains("Buy price: 2.00G") && out.contains("Stock: 0"), out);

        // a full inventory: the bought diamond is dropped at the buyer's feet
        server.core().getChestShopManager().getShop("minecraft:overworld", 30, 64, 30).addStock(1);
        // Fills all 36 main inventory slots with full stacks, so the bought item has nowhere to
        // go.
        for (int i = 0; i < 36; i++) server.player("Trader").getInventory().setItem(i, new ItemStack(Items.BREAD, 64));
        assertTrue(as("Trader", "useblock 30 64 30").contains("You bought 1 item for 2.00G."));
        assertEquals(1, server.player("Trader").serverLevel().getEntitiesOfClass(ItemEntity.class, server.player("Trader").getBoundingBox()).size());
    }

    @Test
    void serverShopSellsForTheCharacterWallet() {
        int id = newPlayer("Shopper");
        String out = as("Shopper", "/tormetia", "click 22", "tick 2");
        assertTrue(out.contains("[menu Shopper] Server Shop"), out);
        assertTrue(out.contains("slot 0: bread x1 \"16× Bread\" | Price: 20.00G"), out);
        assertTrue(out.contains("slot 5: iron_ingot x1 \"8× Iron Ingot\" | Price: 60.00G"), out);
        // Bread for 20 and iron for 60 come out of the starting 100. The second iron purchase
        // needs 60 with only 20 left and is refused.
        out = as("Shopper", "click 0", "click 5", "click 5", "inv");
        assertTrue(out.contains("You bought 16× Bread for 20.00G.") && out.contains("You bought 8× Iron Ingot for 60.00G."), out);
        assertTrue(out.contains("You don't have enough money."), out);
        assertTrue(out.contains("iron_ingot x8"), out);
        assertEquals(20.0, eco.getCharacterBalance(id));
    }

    @Test
    void adminMoneyCommands() {
        newPlayer("Rich");
        // 250 set, 30 taken and 10.5 given leave 230.50; taking 500 is then refused and leaves it
        // unchanged.
        String out = as("Admin", "/prommoadmin setmoney Rich 250", "/prommoadmin takemoney Rich 30",
                "/prommoadmin give Rich 10.5");
        assertTrue(out.contains("Set the balance of Rich to 250.00G.") && out.contains("Took 30.00G from Rich.")
                && out.contains("Gave 10.50G to Rich."), out);
        assertEquals(230.5, account("Rich"));
        assertTrue(as("Admin", "/prommoadmin takemoney Rich 500").contains("Rich has only 230.50G."));
        assertEquals(230.5, account("Rich"));
        out = as("Admin", "/prommoadmin give Nobody 5", "/prommoadmin setmoney Rich -5");
        assertTrue(out.contains("Player not found or not online.") && out.contains("must not be less than 0"), out);
        // Run by Rich himself, the command is not available and the balance stays the same.
        assertTrue(as("Rich", "/prommoadmin give Rich 1000").contains("Unknown or incomplete command"));
        assertEquals(230.5, account("Rich"));
    }

    static int listingsOf(String seller) {
        return (int) server.core().getAuctionHouse().getListings().stream()
                .filter(l -> l.getSellerName().equals(seller)).count();
    }

    /** Lets the open chat-input session of {@code uuid} run out (its 60 seconds are past). */
    @SuppressWarnings("unchecked")
    static void expireSession(UUID uuid) {
        try {
            java.lang.reflect.Field f = ChatInputManager.class.getDeclaredField("sessions");
            f.setAccessible(true);
            Map<UUID, ChatInputManager.Session> sessions = (Map<UUID, ChatInputManager.Session>) f.get(server.core().getChatInputManager());
            ChatInputManager.Session s = sessions.get(uuid);
            // Reflection reaches the private session map. The session is rebuilt with its type and
            // context but a time value one millisecond before now, which the manager treats as run
            // out.
            sessions.put(uuid, new ChatInputManager.Session(s.type(), s.context(), System.currentTimeMillis() - 1));
        } catch (ReflectiveOperationException e) {
            // A missing field or denied access fails the test instead of leaving the session open.
            throw new AssertionError(e);
        }
    }
}
