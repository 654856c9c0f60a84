/*
 * Builds a six-row menu that lists socket gems and inserts the clicked gem into the item in the
 * player's main hand. open places an info anvil, a back arrow to the main menu, and one button for
 * each gem in the socket manager's gem map. Each gem button's click calls socket with that gem's
 * id. socket checks the held item, hands the insertion to the socket manager and reports the
 * result through locale messages.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;
import de.tormetia.socket.SocketManager;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class SocketGUI {

    private SocketGUI() {
    }

    public static void open(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.socket.title"), 6);

        gui.setItem(4, new ItemBuilder(Items.ANVIL).name(lm.legacy("gui.socket.info.name"))
                .loreLine(lm.legacy("gui.socket.info.lore-1"))
                .loreLine(lm.legacy("gui.socket.info.lore-2"))
                .loreLine(lm.legacy("gui.socket.info.lore-3"))
                .loreLine("")
                .loreLine(lm.legacy("gui.socket.info.lore-tiers"))
                .loreLine(lm.legacy("gui.socket.info.lore-tier-list"))
                .loreLine(lm.legacy("gui.socket.info.lore-tier-other")).build());

        gui.setItem(22, new ItemBuilder(Items.ARROW).name(lm.legacy("gui.common.back-main"))
                .loreLine(lm.legacy("gui.common.click")).build(), click -> MainMenu.open(plugin, player));

        // Gem buttons fill slots 37 through 43, so at most seven gems appear, taken in the map's
        // iteration order; later entries are skipped.
        int slot = 37;
        for (Map.Entry<String, SocketManager.GemType> entry : plugin.getSocketManager().getAllGems().entrySet()) {
            if (slot > 43) {
                break;
            }
            String gemId = entry.getKey();
            SocketManager.GemType gem = entry.getValue();
            // The color character from colorChar goes after a section sign in front of the
            // localized name, so a gem named "Ruby" gets "§c" before its text.
            ItemBuilder builder = new ItemBuilder(gem.material())
                    .name("§" + colorChar(gem) + lm.legacy("gui.socket.gem.name", "gem", gem.name()))
                    .loreLine(lm.legacy("gui.socket.gem.bonuses"));
            for (Map.Entry<String, Double> bonus : gem.bonuses().entrySet()) {
                builder.loreLine(lm.legacy("gui.socket.gem.bonus-line", "value", String.valueOf(bonus.getValue()), "stat", capitalize(bonus.getKey())));
            }
            builder.loreLine("").loreLine(lm.legacy("gui.socket.gem.click"));
            // gemId is captured separately on each pass, so each button inserts its own gem.
            gui.setItem(slot, builder.build(), click -> socket(plugin, player, gemId));
            slot++;
        }

        gui.open(player);
    }

    private static void socket(TormeTia plugin, ServerPlayer player, String gemId) {
        ItemStack mainHand = player.getMainHandItem();
        if (!plugin.getSocketManager().canSocket(mainHand)) {
            plugin.getLocaleManager().send(player, "socket.need-item");
            return;
        }
        // canSocket is checked before insertGem. A false result only sends the failure message and
        // leaves the menu open, while success closes it.
        if (plugin.getSocketManager().insertGem(mainHand, gemId)) {
            SocketManager.GemType gem = plugin.getSocketManager().getGemType(gemId);
            plugin.getLocaleManager().send(player, "socket.success", "gem", gem.name());
            player.closeContainer();
        } else {
            plugin.getLocaleManager().send(player, "socket.failed");
        }
    }

    /**
     * Matches the gem name case-insensitively against six known names; any other name yields 'f'.
     */
    private static char colorChar(SocketManager.GemType gem) {
        return switch (gem.name().toLowerCase()) {
            case "ruby" -> 'c';
            case "emerald" -> 'a';
            case "sapphire" -> '9';
            case "diamond" -> 'b';
            case "topaz" -> 'e';
            case "amethyst" -> 'd';
            default -> 'f';
        };
    }

    /**
     * Upper-cases the first character and turns underscores into spaces, so "crit_chance" becomes
     * "Crit chance"; the key must be non-empty or substring throws.
     */
    private static String capitalize(String s) {
        return s.substring(0, 1).toUpperCase() + s.substring(1).replace('_', ' ');
    }
}
