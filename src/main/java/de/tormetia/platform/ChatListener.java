/*
 * Intercepts each chat line on the server. If the player has an open chat-input session, the line
 * is swallowed and routed by session type to an auction listing, a chest-shop setup or an admin
 * broadcast command, and the word cancel ends the session. Otherwise a muted player's line is
 * cancelled with a notice. Prices accept a comma or a dot as the decimal separator. A rejected
 * price keeps the session open, while an accepted one ends it before the action runs.
 */
package de.tormetia.platform;

import de.tormetia.TormeTia;
import de.tormetia.locale.LocaleManager;
import de.tormetia.util.ChatInputManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * Chat: a line typed while a chat-input prompt is open answers it (auction price,
 * chest-shop prices, admin broadcast) and reaches nobody else; a muted player's
 * chat is kept from the others.
 */
public final class ChatListener {

    @SubscribeEvent
    public void onChat(ServerChatEvent event) {
        TormeTia core = TormeTia.getInstance();
        // Events that arrive before the core instance exists pass through untouched.
        if (core == null) {
            return;
        }
        ServerPlayer player = event.getPlayer();
        LocaleManager lm = core.getLocaleManager();
        // An invalid price leaves the prompt open for the next line: each answer ends it once accepted.
        ChatInputManager.Session session = core.getChatInputManager().peekSession(player.getUUID());
        if (session != null) {
            // The event is cancelled first, so the answer never reaches public chat whichever
            // branch follows.
            event.setCanceled(true);
            String text = event.getRawText().trim();
            // The text is trimmed and compared without case, so " Cancel " also ends the prompt.
            if (text.equalsIgnoreCase("cancel")) {
                core.getChatInputManager().cancel(player.getUUID());
                lm.send(player, "chat-input.cancelled");
                return;
            }
            switch (session.type()) {
                case AUCTION_PRICE -> listAuction(core, player, text);
                case CHEST_SHOP_PRICE -> createShop(core, player, (ChatInputManager.ChestShopContext) session.context(), text);
                case ADMIN_BROADCAST -> {
                    // The session ends before the command runs. The text is appended unchanged as
                    // the broadcast argument and run with the player's own command source, so the
                    // player's permissions apply.
                    core.getChatInputManager().cancel(player.getUUID());
                    core.getServer().getCommands()
                            .performPrefixedCommand(player.createCommandSourceStack(), "prommoadmin broadcast " + text);
                }
            }
            return;
        }
        if (core.getMuteManager().isMuted(player.getUUID())) {
            event.setCanceled(true);
            lm.send(player, "chat.muted");
        }
    }

    private static void listAuction(TormeTia core, ServerPlayer player, String text) {
        Double price = parsePrice(text);
        // Zero, negative, non-numeric and non-finite prices are refused, and the session stays
        // open for another try.
        if (price == null || price <= 0) {
            core.getLocaleManager().send(player, "auction.invalid-price");
            return;
        }
        // From here on the session is over even if the hand turns out to be empty, so the player
        // must start a new listing.
        core.getChatInputManager().cancel(player.getUUID());
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            core.getLocaleManager().send(player, "auction.need-item");
            return;
        }
        // The listing receives a copy, and the held stack is emptied only on success, so a failed
        // listing leaves the item in hand.
        if (core.getAuctionHouse().createListing(player.getUUID(), player.getGameProfile().getName(), held.copy(), price)) {
            held.setCount(0);
            core.getLocaleManager().send(player, "auction.listed", "price", core.getEconomyManager().formatBalance(price));
        } else {
            core.getLocaleManager().send(player, "auction.list-failed");
        }
    }

    /** "buy [sell]": the price a buyer pays, and what the shop pays for one (0 = it does not buy). */
    private static void createShop(TormeTia core, ServerPlayer player, ChatInputManager.ChestShopContext ctx, String text) {
        // Only the first two words count. For example "12,5 3" gives buy 12.5 and sell 3.0, "12"
        // alone gives sell 0, and an empty line fails to parse and is refused.
        String[] parts = text.split("\\s+");
        Double buy = parsePrice(parts[0]);
        Double sell = parts.length > 1 ? parsePrice(parts[1]) : Double.valueOf(0);
        // Unlike auctions, zero is allowed for both prices.
        if (buy == null || sell == null || buy < 0 || sell < 0) {
            core.getLocaleManager().send(player, "shop.setup.invalid-price");
            return;
        }
        core.getChatInputManager().cancel(player.getUUID());
        if (core.getChestShopManager().createShop(player.getUUID(), ctx.world(), ctx.x(), ctx.y(), ctx.z(),
                ctx.itemId(), buy, sell) == null) {
            core.getLocaleManager().send(player, "shop.setup.failed");
            return;
        }
        core.getLocaleManager().send(player, "shop.setup.created", "item", ctx.itemId(),
                "buy", core.getEconomyManager().formatBalance(buy), "sell", core.getEconomyManager().formatBalance(sell));
    }

    private static Double parsePrice(String text) {
        try {
            // The comma becomes a dot, so "2,50" parses as 2.5. NaN and the infinities that
            // parseDouble accepts are turned into null.
            double value = Double.parseDouble(text.replace(',', '.'));
            return Double.isFinite(value) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
