/*
 * Shows a six-row leaderboard with three category tabs along the top and the top entries of the
 * chosen category as ranked paper items. Each tab click reopens the whole menu with that category,
 * and the overload without a category starts on LEVEL.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.leaderboard.LeaderboardManager.Category;
import de.tormetia.leaderboard.LeaderboardManager.Entry;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class LeaderboardGUI {

    private LeaderboardGUI() {
    }

    public static void open(TormeTia plugin, ServerPlayer player) {
        open(plugin, player, Category.LEVEL);
    }

    public static void open(TormeTia plugin, ServerPlayer player, Category category) {
        var lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.leaderboard.title"), 6);

        // The tab for the current category is colored green and the others gray; tab puts the
        // color code in front of the localized name.
        gui.setItem(3, tab(Items.EXPERIENCE_BOTTLE, "gui.leaderboard.tab-level", lm, category == Category.LEVEL),
                click -> open(plugin, player, Category.LEVEL));
        gui.setItem(4, tab(Items.GOLD_INGOT, "gui.leaderboard.tab-money", lm, category == Category.MONEY),
                click -> open(plugin, player, Category.MONEY));
        gui.setItem(5, tab(Items.IRON_SWORD, "gui.leaderboard.tab-kills", lm, category == Category.KILLS),
                click -> open(plugin, player, Category.KILLS));

        // Ten entries are requested. Ranks start at 1 and count up with the slot, so the third
        // entry lands in slot 21 labelled #3.
        List<Entry> entries = plugin.getLeaderboardManager().top(category, 10);
        int slot = 19;
        int rank = 1;
        for (Entry entry : entries) {
            // Stops after slot 43, so entries never spill into the bottom row that holds the back
            // button.
            if (slot > 43) {
                break;
            }
            gui.setItem(slot++, new ItemBuilder(Items.PAPER)
                    .name("§e#" + rank++ + " §f" + entry.name())
                    .loreLine(lm.legacy("gui.leaderboard.lore-value", "value", formatValue(plugin, category, entry.value())))
                    .build());
        }

        gui.setItem(49, new ItemBuilder(Items.ARROW)
                .name(lm.legacy("gui.common.back-main"))
                .build(), click -> MainMenu.open(plugin, player));

        gui.open(player);
    }

    /**
     * Money goes through the economy formatter. Other categories are cast to long, which drops the
     * fraction, so 1234.9 shows as 1234.
     */
    private static String formatValue(TormeTia plugin, Category category, double value) {
        return category == Category.MONEY ? plugin.getEconomyManager().formatBalance(value) : String.valueOf((long) value);
    }

    private static ItemStack tab(Item icon, String key,
                                 LocaleManager lm, boolean active) {
        return new ItemBuilder(icon)
                .name((active ? "§a" : "§7") + lm.legacy(key))
                .build();
    }
}
