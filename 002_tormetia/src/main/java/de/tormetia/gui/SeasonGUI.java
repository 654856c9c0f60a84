/*
 * Shows one status item for the season manager's active season with the player's points, or a
 * placeholder item when no season is running, plus a button back to MainMenu. Only the back button
 * has a click handler, so the view itself changes nothing.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;
import de.tormetia.season.SeasonManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

/**
 * Season view - displays the currently active season and the player's
 * seasonal points, plus a button back to the main menu.
 */
public final class SeasonGUI {

    private SeasonGUI() {}

    public static void open(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        SeasonManager sm = plugin.getSeasonManager();
        SeasonManager.Season season = sm.getActiveSeason();

        // The title and the season texts are fixed strings, not locale keys, and only the back
        // button text is localized.
        Gui gui = new Gui("§a§lSeason", 3);

        // A null active season selects the placeholder, and points are fetched only when a season
        // exists.
        if (season != null) {
            int points = sm.getPoints(player.m_20148_());
            gui.setItem(13, new ItemBuilder(Items.f_42686_)
                    .name("§6" + season.getName())
                    .loreLine("§7Active season")
                    .loreLine("§7Your points: §e" + points)
                    .build());
        } else {
            gui.setItem(13, new ItemBuilder(Items.f_42127_)
                    .name("§cNo Active Season")
                    .loreLine("§7There is no season running right now")
                    .build());
        }

        gui.setItem(22, new ItemBuilder(Items.f_42412_)
                        .name(lm.legacy("gui.common.back-main"))
                        .loreLine(lm.legacy("gui.common.click"))
                        .build(),
                c -> MainMenu.open(plugin, player));
        gui.open(player);
    }
}
