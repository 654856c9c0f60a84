/*
 * Shows a ranked list for one category. Three tab buttons at the top reopen the same method with
 * another category, entries come from the leaderboard manager's top 10, and a back button leads to
 * the main menu. The two-argument open starts on the LEVEL category.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.leaderboard.LeaderboardManager;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Bestenliste nach Kategorie (Level, Geld, Kills) in einer 6er-Reihen-GUI. */
public final class LeaderboardGUI {

    private LeaderboardGUI() {}

    public static void open(TormeTia plugin, ServerPlayer player) {
        open(plugin, player, LeaderboardManager.Category.LEVEL);
    }

    public static void open(TormeTia plugin, ServerPlayer player, LeaderboardManager.Category category) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.leaderboard.title"), 6);

        // Tab-Leiste (Reihe 0): aktive Kategorie hervorgehoben
        gui.setItem(3, tab(Items.f_42612_, "gui.leaderboard.tab-level", lm, category == LeaderboardManager.Category.LEVEL),
                click -> open(plugin, player, LeaderboardManager.Category.LEVEL));
        gui.setItem(4, tab(Items.f_42417_, "gui.leaderboard.tab-money", lm, category == LeaderboardManager.Category.MONEY),
                click -> open(plugin, player, LeaderboardManager.Category.MONEY));
        gui.setItem(5, tab(Items.f_42383_, "gui.leaderboard.tab-kills", lm, category == LeaderboardManager.Category.KILLS),
                click -> open(plugin, player, LeaderboardManager.Category.KILLS));

        // Asks for the top 10 and places them from slot 19 with rank 1, so ten entries fill 19–28.
        // The check against 43 caps placement at 25 entries, before the bottom row, if more come
        // back.
        List<LeaderboardManager.Entry> entries = plugin.getLeaderboardManager().top(category, 10);
        int slot = 19, rank = 1;
        for (LeaderboardManager.Entry entry : entries) {
            if (slot > 43) break;
            gui.setItem(slot++, new ItemBuilder(Items.f_42516_)
                    .name("§e#" + rank++ + " §f" + entry.name())
                    .loreLine(lm.legacy("gui.leaderboard.lore-value", "value", formatValue(plugin, category, entry.value())))
                    .build());
        }

        gui.setItem(49, new ItemBuilder(Items.f_42412_).name(lm.legacy("gui.common.back-main")).build(),
                click -> MainMenu.open(plugin, player));
        gui.open(player);
    }

    /**
     * Money goes through the economy formatter. Other categories are truncated to a whole number,
     * so 12.9 shows as 12.
     */
    private static String formatValue(TormeTia plugin, LeaderboardManager.Category category, double value) {
        return category == LeaderboardManager.Category.MONEY
                ? plugin.getEconomyManager().formatBalance(value)
                : String.valueOf((long) value);
    }

    /**
     * The active tab is green and the rest are gray; every tab keeps its click handler.
     */
    private static ItemStack tab(Item icon, String key, LocaleManager lm, boolean active) {
        return new ItemBuilder(icon).name((active ? "§a" : "§7") + lm.legacy(key)).build();
    }
}
