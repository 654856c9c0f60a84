/*
 * Pages the auction house's sorted listings into a six-row menu, 45 per page in slots 0–44, with
 * the bottom row holding the previous, sell and next buttons. Clicking a listing cancels it when
 * the clicker is its seller and buys it otherwise, then closes the menu. The sell button requires
 * a non-empty held item, closes the menu, registers the player with the chat input manager for a
 * price entry and sends a prompt. Each listing is shown as its item with a price, seller and buy
 * hint appended to the existing lore.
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

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Auction browser and seller flow. The listings area shows up to 45 listings
 * per page; other players' listings are buyable, your own are cancellable.
 * Selling starts with the held item and continues via chat for the price.
 */
public final class AuctionGUI {

    /**
     * Equals the five upper rows (5 × 9), which leaves the sixth row for navigation.
     */
    private static final int PAGE_SIZE = 45;

    private AuctionGUI() {}

    public static void open(TormeTia plugin, ServerPlayer player) {
        open(plugin, player, 0);
    }

    public static void open(TormeTia plugin, ServerPlayer player, int page) {
        LocaleManager lm = plugin.getLocaleManager();
        AuctionHouse house = plugin.getAuctionHouse();
        // Pages are zero-based internally; the title shows the page number plus one.
        Gui gui = new Gui(lm.legacy("gui.auction.title-page", "page", String.valueOf(page + 1)), 6);

        List<AuctionHouse.AuctionListing> sorted = house.getSortedListings();
        // For example, page 2 starts at index 90 and shows indices 90–134 at most. A page past the
        // end of the list shows only the bottom-row buttons.
        int start = page * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && (start + i) < sorted.size(); i++) {
            AuctionHouse.AuctionListing listing = sorted.get(start + i);
            gui.setItem(i, listingItem(plugin, listing),
                    c -> clickListing(plugin, player, listing, page));
        }

        // Bottom row navigation.
        if (page > 0) {
            gui.setItem(45, new ItemBuilder(Items.f_42412_).name(lm.legacy("gui.auction.nav.previous")).build(),
                    c -> open(plugin, player, page - 1));
        }
        gui.setItem(49, new ItemBuilder(Items.f_42616_)
                .name(lm.legacy("gui.auction.sell.name"))
                .loreLine(lm.legacy("gui.auction.sell.lore-1"))
                .loreLine(lm.legacy("gui.auction.sell.lore-2"))
                .build(), c -> startSell(plugin, player));
        // The next button appears only when listings remain beyond this page. Page 0 with 46
        // listings gives 45 < 46, so it shows; with exactly 45 listings it does not.
        if ((page + 1) * PAGE_SIZE < sorted.size()) {
            gui.setItem(53, new ItemBuilder(Items.f_42412_).name(lm.legacy("gui.auction.nav.next")).build(),
                    c -> open(plugin, player, page + 1));
        }
        gui.open(player);
    }

    private static void clickListing(TormeTia plugin, ServerPlayer player, AuctionHouse.AuctionListing listing, int page) {
        // Ownership is decided by comparing the seller's UUID with the clicking player's.
        if (listing.getSellerUuid().equals(player.m_20148_())) {
            plugin.getAuctionHouse().cancelListing(player, listing);
        } else {
            plugin.getAuctionHouse().buyListing(player, listing);
        }
        // Close the menu once the buy or cancel has been handled.
        player.m_6915_();
    }

    private static void startSell(TormeTia plugin, ServerPlayer player) {
        ItemStack held = player.m_21205_();
        // With an empty hand the player gets a message and the menu stays open, so no price input
        // is started.
        if (held.m_41619_()) {
            plugin.getLocaleManager().send(player, "auction.need-item");
            return;
        }
        player.m_6915_();
        plugin.getChatInputManager().startAuctionPrice(player.m_20148_());
        plugin.getLocaleManager().send(player, "auction.price-prompt");
    }

    private static ItemStack listingItem(TormeTia plugin, AuctionHouse.AuctionListing listing) {
        LocaleManager lm = plugin.getLocaleManager();
        ItemStack display = listing.getItem().m_41777_();
        // The listing item's existing lore is kept. A blank separator, the price, the seller,
        // another blank and a buy hint are added below it.
        List<Component> lore = new ArrayList<>(ItemBuilder.getLore(display));
        lore.add(Component.m_237119_());
        lore.add(line(lm.legacy("gui.auction.listing.price",
                "price", plugin.getEconomyManager().formatBalance(listing.getPrice()))));
        lore.add(line(lm.legacy("gui.auction.listing.seller", "seller", listing.getSellerName())));
        lore.add(Component.m_237119_());
        lore.add(line(lm.legacy("gui.auction.listing.buy")));
        ItemBuilder.setLore(display, lore);
        return display;
    }

    private static Component line(String styled) {
        // Each appended line is parsed from the localized text into a component and then restyled
        // before it joins the lore.
        return Text.parse(styled).m_130938_(s -> s.m_131155_(false));
    }
}
