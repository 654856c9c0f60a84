/*
 * Lets a player pay character gold to insert a gem into the item in the main hand. open draws an
 * info item, a center slot holding either a placeholder or a given stack, and up to seven gem
 * buttons. A gem button runs attemptSocket and then takes one matching gem item from the
 * inventory. A center click sockets the gem type matching the off-hand item and takes one from the
 * off hand, or redraws the menu with the main-hand item shown. attemptSocket checks the item, the
 * active character and the gem type, withdraws the cost and refunds it if insertion fails.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;
import de.tormetia.socket.SocketManager;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * GUI for socketing gems into the item in the player's main hand.
 *
 * Layout:
 *   - Center (slot 22): preview of the item being socketed
 *   - Bottom row (slots 37-43): available gem types
 *
 * Socketing a gem costs gold, withdrawn from the currently active character.
 */
public final class SocketGUI {

    private SocketGUI() {}

    public static void open(TormeTia plugin, ServerPlayer player) {
        // The public entry always starts with the placeholder center slot, and a preview is passed
        // only from handleCenterSlot.
        open(plugin, player, null);
    }

    private static void open(TormeTia plugin, ServerPlayer player, ItemStack preview) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.socket.title"), 6);

        gui.setItem(4, new ItemBuilder(Items.f_42146_)
                        .name(lm.legacy("gui.socket.info.name"))
                        .loreLine(lm.legacy("gui.socket.info.lore-1"))
                        .loreLine(lm.legacy("gui.socket.info.lore-2"))
                        .loreLine(lm.legacy("gui.socket.info.lore-3"))
                        .loreLine("")
                        .loreLine(lm.legacy("gui.socket.info.lore-tiers"))
                        .loreLine(lm.legacy("gui.socket.info.lore-tier-list"))
                        .loreLine(lm.legacy("gui.socket.info.lore-tier-other"))
                        .build());

        // The stack is shown only when it is non-null and its m_41619_() check is false, otherwise
        // the placeholder is used. Both variants send clicks to handleCenterSlot.
        if (preview != null && !preview.m_41619_()) {
            gui.setItem(22, preview.m_41777_(), c -> handleCenterSlot(plugin, player));
        } else {
            gui.setItem(22, new ItemBuilder(Items.f_42184_)
                            .name(lm.legacy("gui.socket.slot.name"))
                            .loreLine(lm.legacy("gui.socket.slot.lore-1"))
                            .loreLine(lm.legacy("gui.socket.slot.lore-2"))
                            .build(),
                    c -> handleCenterSlot(plugin, player));
        }

        // Gems fill slots 37 to 43, so at most seven appear, in the iteration order of the map
        // from getAllGems.
        int slot = 37;
        for (var entry : plugin.getSocketManager().getAllGems().entrySet()) {
            if (slot > 43) break;
            String gemId = entry.getKey();
            SocketManager.GemType gem = entry.getValue();

            // The name starts with a § color code from colorChar, so a gem named Ruby gets §c in
            // front of the localized name.
            ItemBuilder b = new ItemBuilder(gem.material())
                    .name("§" + colorChar(gem) + lm.legacy("gui.socket.gem.name", "gem", gem.name()))
                    .loreLine(lm.legacy("gui.socket.gem.bonuses"));
            for (var bonus : gem.bonuses().entrySet()) {
                // Each stat key goes through capitalize, so attack_speed is listed as Attack
                // speed.
                b.loreLine(lm.legacy("gui.socket.gem.bonus-line", "value", String.valueOf(bonus.getValue()), "stat", capitalize(bonus.getKey())));
            }
            // The cost is cast to int for display, which drops any fraction, so 12.9 shows as 12
            // while the full double is what gets withdrawn.
            b.loreLine("")
                    .loreLine(lm.legacy("gui.socket.gem.cost", "cost", String.valueOf((int) gem.cost())))
                    .loreLine(lm.legacy("gui.socket.gem.click"));

            // Each button captures its own gemId from this iteration.
            gui.setItem(slot, b.build(), c -> socket(plugin, player, gemId));
            slot++;
        }

        gui.open(player);
    }

    // If the off hand holds a gem, socket it into the main-hand item;
    // otherwise show the main-hand item as preview.
    private static void handleCenterSlot(TormeTia plugin, ServerPlayer player) {
        // The main hand is read at click time, not taken from the preview, so the item may differ
        // from what the menu shows.
        ItemStack hand = player.m_21205_();
        SocketManager sockets = plugin.getSocketManager();

        if (hand.m_41619_()) {
            plugin.getLocaleManager().send(player, "socket.need-item");
            return;
        }

        ItemStack offHand = player.m_21206_();
        String offGemId = null;
        // The off-hand gem is found by comparing its item with each gem's material, and the first
        // match in map order wins.
        if (!offHand.m_41619_()) {
            for (var e : sockets.getAllGems().entrySet()) {
                if (e.getValue().material() == offHand.m_41720_()) {
                    offGemId = e.getKey();
                    break;
                }
            }
        }
        if (offGemId != null) {
            // false is passed so the inventory is not also searched for a gem. The off-hand stack
            // loses one item only after a successful socket and only when
            // player.m_150110_().f_35937_ is false.
            if (attemptSocket(plugin, player, offGemId, false) && !player.m_150110_().f_35937_) {
                offHand.m_41774_(1);
            }
            return;
        }

        // With no off-hand gem the menu is redrawn with the main-hand stack in the center, and
        // clicking it repeats this check.
        open(plugin, player, hand);
    }

    private static void socket(TormeTia plugin, ServerPlayer player, String gemId) {
        // Gem buttons ask attemptSocket to take one gem item from the inventory after a successful
        // socket.
        attemptSocket(plugin, player, gemId, true);
    }

    private static boolean attemptSocket(TormeTia plugin, ServerPlayer player, String gemId, boolean consumeMaterial) {
        ItemStack hand = player.m_21205_();
        SocketManager sockets = plugin.getSocketManager();

        // These checks run before any withdrawal, so a missing item, a missing character or an
        // unknown gem type costs nothing.
        if (!sockets.canSocket(hand)) {
            plugin.getLocaleManager().send(player, "socket.need-item");
            return false;
        }

        GameCharacter gc = plugin.getCharacterManager().getActiveCharacter(player.m_20148_());
        if (gc == null) {
            plugin.getLocaleManager().send(player, "character.no-active");
            return false;
        }

        SocketManager.GemType gem = sockets.getGemType(gemId);
        // An unknown gem id returns false without sending any message.
        if (gem == null) return false;

        double cost = gem.cost();
        // Gold comes from the active character's account, not from the account that PetGUI's
        // adoption charges.
        if (!plugin.getEconomyManager().withdrawCharacter(gc.getId(), cost)) {
            plugin.getLocaleManager().send(player, "socket.need-gold", "amount", plugin.getEconomyManager().formatBalance(cost));
            return false;
        }

        if (!sockets.insertGem(hand, gemId)) {
            // Item rejected the gem — refund the gold.
            plugin.getEconomyManager().depositCharacter(gc.getId(), cost);
            plugin.getLocaleManager().send(player, "socket.failed");
            return false;
        }

        // The gem item is taken only after payment and insertion, and the socket still counts as
        // done when no matching stack is found.
        if (consumeMaterial) consumeGemMaterial(player, gem);

        plugin.getLocaleManager().send(player, "socket.paid", "gem", gem.name(), "amount", plugin.getEconomyManager().formatBalance(cost));
        plugin.getLocaleManager().send(player, "socket.success", "gem", gem.name());
        player.m_6915_();
        return true;
    }

    private static void consumeGemMaterial(ServerPlayer player, SocketManager.GemType gem) {
        // Nothing is removed when the player's f_35937_ flag is set. Otherwise one item is taken
        // from the first matching slot, scanning from index 0.
        if (player.m_150110_().f_35937_) return;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_() && stack.m_41720_() == gem.material()) {
                stack.m_41774_(1);
                return;
            }
        }
    }

    private static char colorChar(SocketManager.GemType gem) {
        // Matching ignores case through toLowerCase, and unknown names fall back to 'f'.
        return switch (gem.name().toLowerCase()) {
            case "ruby"      -> 'c';
            case "emerald"   -> 'a';
            case "sapphire"  -> '9';
            case "topaz"     -> 'e';
            case "diamond"   -> 'b';
            case "amethyst"  -> 'd';
            default          -> 'f';
        };
    }

    private static String capitalize(String s) {
        // Needs a non-empty string. Only the first character is upper-cased, the rest keeps its
        // case, and underscores become spaces.
        return s.substring(0, 1).toUpperCase() + s.substring(1).replace('_', ' ');
    }
}
