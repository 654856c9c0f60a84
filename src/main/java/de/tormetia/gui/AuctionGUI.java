/*
 * Lists auction house listings 45 per page in the order getSortedListings returns them, with the
 * bottom row holding previous and next arrows around a sell button. Clicking a listing cancels it
 * when the viewer is its seller and buys it otherwise, then closes the menu. The sell button needs
 * an item in the main hand and hands over to chat input for the price. Each page is built from a
 * fresh read of the listings, so page bounds follow the current listing count.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.economy.AuctionHouse;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.Text;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/** Paginated auction house. Price and seller are appended to each listing's lore. */
public final class AuctionGUI {

    private static final int PAGE_SIZE = 45;

    private AuctionGUI() {}

    public static void open(TormeTia plugin, ServerPlayer player) {
        open(plugin, player, 0);
    }

    public static void open(TormeTia plugin, ServerPlayer player, int page) {
        LocaleManager lm = plugin.getLocaleManager();
        AuctionHouse house = plugin.getAuctionHouse();
        Gui gui = new Gui(lm.legacy("gui.auction.title-page", "page", String.valueOf(page + 1)), 6);

        List<AuctionHouse.AuctionListing> sorted = house.getSortedListings();
        // Page n starts at index n times 45: page 0 covers 0 to 44 and page 1 covers 45 to 89; the
        // loop stops early at the end of the list.
        int start = page * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && start + i < sorted.size(); i++) {
            AuctionHouse.AuctionListing listing = sorted.get(start + i);
            gui.setItem(i, listingItem(plugin, listing),
                    click -> clickListing(plugin, player, listing, page));
        }

        if (page > 0) {
            gui.setItem(45, new ItemBuilder(Items.ARROW)
                            .name(lm.legacy("gui.auction.nav.previous"))
                            .build(),
                    click -> open(plugin, player, page - 1));
        }
        gui.setItem(49, new ItemBuilder(Items.EMERALD)
                        .name(lm.legacy("gui.auction.sell.name"))
                        .loreLine(lm.legacy("gui.auction.sell.lore-1"))
                        .loreLine(lm.legacy("gui.auction.sell.lore-2"))
                        .build(),
                click -> startSell(plugin, player));
        // The next arrow appears only when items remain past this page: with 46 listings, page 0
        // shows it because 45 is less than 46, and page 1 does not because 90 is not.
        if ((page + 1) * PAGE_SIZE < sorted.size()) {
            gui.setItem(53, new ItemBuilder(Items.ARROW)
                            .name(lm.legacy("gui.auction.nav.next"))
                            .build(),
                    click -> open(plugin, player, page + 1));
        }
        gui.open(player);
    }

    private static void clickListing(
            TormeTia plugin, ServerPlayer player, AuctionHouse.AuctionListing listing, int page) {
        if (listing.getSellerUuid().equals(player.getUUID())) {
            plugin.getAuctionHouse().cancelListing(player, listing);
        } else {
            plugin.getAuctionHouse().buyListing(player, listing);
        }
        // The menu closes after either action, so the player does not see a page with the changed
        // listing still on it.
        player.closeContainer();
    }

    private static void startSell(TormeTia plugin, ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        // An empty hand ends the flow with a message before the menu is closed or any chat prompt
        // begins.
        if (held.isEmpty()) {
            plugin.getLocaleManager().send(player, "auction.need-item");
            return;
        }
        // The menu is closed before the prompt so the player can type the price in chat.
        player.closeContainer();
        plugin.getChatInputManager().startAuctionPrice(player.getUUID());
        plugin.getLocaleManager().send(player, "auction.price-prompt");
    }

    /** The listed stack with price, seller and a purchase hint added to its lore. */
    private static ItemStack listingItem(TormeTia plugin, AuctionHouse.AuctionListing listing) {
        LocaleManager lm = plugin.getLocaleManager();
        // Lore is added to a copy, so the stored listing item keeps its own lore; existing lore
        // lines stay above the added ones.
        ItemStack display = listing.getItem().copy();
        List<Component> lore = new ArrayList<>(display
                .getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines());
        lore.add(Component.empty());
        lore.add(line(lm.legacy("gui.auction.listing.price", "price",
                plugin.getEconomyManager().formatBalance(listing.getPrice()))));
        lore.add(line(lm.legacy("gui.auction.listing.seller", "seller", listing.getSellerName())));
        lore.add(Component.empty());
        lore.add(line(lm.legacy("gui.auction.listing.buy")));
        display.set(DataComponents.LORE, new ItemLore(lore));
        return display;
    }

    private static Component line(String styled) {
        // Item lore is drawn in italics unless a line says otherwise, so each added line turns
        // italics off.
        return Text.parse(styled).withStyle(s -> s.withItalic(false));
    }
}
