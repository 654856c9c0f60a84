/*
 * Shows the player's city plots in a six-row menu, where players can buy unowned plots and the
 * mayor can create new ones. open returns silently when the player has no city. Otherwise it draws
 * a plot-count header, a create button for the mayor only, one button per plot and a back arrow to
 * the city main menu. createPlot and purchasePlot change state through the city and economy
 * managers, send a locale message, then call open again so the menu shows the new state.
 */
package de.tormetia.gui;

import com.mojang.authlib.GameProfile;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.city.City;
import de.tormetia.city.CityPlot;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class PlotGUI {

    /**
     * Fixed slot positions within the 6-row menu built in open.
     */
    private static final int BACK_SLOT = 49;
    private static final int CREATE_SLOT = 22;
    /**
     * Price given to every plot created from this menu and shown on the create button.
     */
    private static final double DEFAULT_PLOT_PRICE = 250.0;

    private PlotGUI() {
    }

    public static void open(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.getUUID());
        if (city == null) {
            return;
        }
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.city.title.plots"), 6);

        gui.setItem(4, new ItemBuilder(Items.MAP).name(lm.legacy("gui.city.plots.info.name"))
                .loreLine(lm.legacy("gui.city.plots.info.count", "current", String.valueOf(city.getPlots().size()), "max", String.valueOf(city.getMaxPlots())))
                .build());

        // Mayor status is compared by UUID; only the mayor sees the create button, and createPlot
        // checks it again on click.
        boolean isMayor = city.getMayorUuid().equals(player.getUUID());
        if (isMayor) {
            gui.setItem(CREATE_SLOT, new ItemBuilder(Items.GRASS_BLOCK).name(lm.legacy("gui.city.plots.create.name"))
                    .loreLine(lm.legacy("gui.city.plots.create.lore-1"))
                    .loreLine(lm.legacy("gui.city.plots.create.lore-price", "price", plugin.getEconomyManager().formatBalance(DEFAULT_PLOT_PRICE)))
                    .loreLine(lm.legacy("gui.common.click")).build(), click -> createPlot(plugin, player));
        }

        // Plot buttons fill slots 9 through 44, so at most 36 plots are listed, in the order
        // getPlots returns them.
        int slot = 9;
        for (CityPlot plot : city.getPlots()) {
            if (slot > 44) {
                break;
            }
            // Owned plots show the owner's name from the server's profile cache and unowned ones a
            // localized placeholder; the block color also marks ownership, lime for owned and
            // yellow for free.
            String ownerName = plot.isOwned() ? resolveOwnerName(plugin, plot, lm) : lm.legacy("gui.city.plots.unowned");
            Item mat = plot.isOwned() ? Items.LIME_CONCRETE : Items.YELLOW_CONCRETE;
            // The click handler captures this plot instance, so a purchase acts on the object
            // fetched when the menu was built.
            gui.setItem(slot++, new ItemBuilder(mat).name(lm.legacy("gui.city.plots.entry.name", "id", String.valueOf(plot.getId())))
                            .loreLine(lm.legacy("gui.city.plots.entry.owner", "owner", ownerName))
                            .loreLine(lm.legacy("gui.city.plots.entry.type", "type", plot.getPlotType().name()))
                            .loreLine(lm.legacy("gui.city.plots.entry.price", "price", plugin.getEconomyManager().formatBalance(plot.getPrice())))
                            .loreLine(lm.legacy("gui.city.plots.entry.bounds", "minX", String.valueOf(plot.getMinX()), "minZ", String.valueOf(plot.getMinZ()), "maxX", String.valueOf(plot.getMaxX()), "maxZ", String.valueOf(plot.getMaxZ())))
                            .loreLine(plot.isOwned() ? lm.legacy("gui.city.plots.entry-owned") : lm.legacy("gui.city.plots.entry-buy")).build(),
                    click -> purchasePlot(plugin, player, plot));
        }

        gui.setItem(BACK_SLOT, new ItemBuilder(Items.ARROW).name(lm.legacy("gui.city.back"))
                .loreLine(lm.legacy("gui.common.click")).build(), click -> CityGUI.openMain(plugin, player));
        gui.open(player);
    }

    /**
     * Exposes the fixed creation price so other code can quote or charge the same amount.
     */
    public static double getDefaultPlotPrice() {
        return DEFAULT_PLOT_PRICE;
    }

    private static void createPlot(TormeTia plugin, ServerPlayer player) {
        // The city and mayor are looked up again at click time because membership or mayorship may
        // have changed since the menu opened.
        City city = plugin.getCityManager().getPlayerCity(player.getUUID());
        if (city == null || !city.getMayorUuid().equals(player.getUUID())) {
            return;
        }
        // A null plot from createPlot means no plot was created. Either way the menu is reopened
        // to show the current plots.
        CityPlot plot = plugin.getCityManager().createPlot(city, player, DEFAULT_PLOT_PRICE);
        if (plot != null) {
            plugin.getLocaleManager().send(player, "city.plots.created", "id", String.valueOf(plot.getId()));
        } else {
            plugin.getLocaleManager().send(player, "city.plots.create-failed");
        }
        open(plugin, player);
    }

    private static void purchasePlot(TormeTia plugin, ServerPlayer player, CityPlot plot) {
        UUID uuid = player.getUUID();
        // Clicking an owned plot only tells the player who holds it, separating the clicker's own
        // plot from someone else's.
        if (plot.isOwned()) {
            if (plot.getOwnerUuid().equals(uuid)) {
                plugin.getLocaleManager().send(player, "city.plots.already-yours");
            } else {
                plugin.getLocaleManager().send(player, "city.plots.owned-by-other");
            }
            return;
        }
        GameCharacter character = plugin.getCharacterManager().getActiveCharacter(uuid);
        if (character == null) {
            plugin.getLocaleManager().send(player, "character.no-active");
            return;
        }
        // Money is withdrawn from the active character before ownership is set, so a failed
        // withdrawal leaves the plot unowned and unsaved.
        if (!plugin.getEconomyManager().withdrawCharacter(character.getId(), plot.getPrice())) {
            plugin.getLocaleManager().send(player, "economy.not-enough");
            return;
        }
        // Ownership is recorded with the player's UUID, not the character id, and is saved through
        // savePlot before the refreshed menu opens.
        plot.setOwnerUuid(uuid);
        plugin.getCityManager().savePlot(plot);
        plugin.getLocaleManager().send(player, "city.plots.purchased", "id", String.valueOf(plot.getId()));
        open(plugin, player);
    }

    private static String resolveOwnerName(TormeTia plugin, CityPlot plot, LocaleManager lm) {
        // Falls back to the localized unknown label when the cache holds no profile for the owner.
        Optional<GameProfile> profile = plugin.getServer().getProfileCache().get(plot.getOwnerUuid());
        return profile.map(GameProfile::getName).orElse(lm.legacy("gui.common.unknown"));
    }
}
