/*
 * Builds the chest menus through which a city's members view and a mayor controls the city's power
 * grid, reactor and power nodes. Every entry point first resolves the player's city and returns
 * after a message when there is none. The overview ticks the grid with the reactor's output before
 * reading any figures, so the numbers shown come after that tick. Each changing click goes through
 * requireMayor and then reopens the menu it came from, so the items are rebuilt from the new
 * state. Placing a node charges the city treasury, and the city is saved before the node is added.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.city.City;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;
import de.tormetia.technology.power.PowerGrid;
import de.tormetia.technology.power.PowerNode;
import de.tormetia.technology.power.PowerNodeType;
import de.tormetia.technology.reactor.Reactor;
import de.tormetia.util.FormatUtil;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class TechnologyGUI {

    /**
     * Price of one node, taken from the city treasury in placeNode and shown in each node button's
     * lore through the economy formatter.
     */
    private static final double NODE_PLACE_COST = 250.0;

    private TechnologyGUI() {
    }

    /**
     * Shows grid and reactor status with buttons for the reactor menu, the node menu, the grid
     * toggle and going back; any member of a city may open it.
     */
    public static void open(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.getUUID());
        if (city == null) {
            plugin.getLocaleManager().send(player, "technology.no-city");
            return;
        }
        // The getOrCreate calls mean a city's first visit still gets a grid and a reactor to show.
        PowerGrid grid = plugin.getTechnologyManager().getOrCreateGrid(city.getId());
        Reactor reactor = plugin.getTechnologyManager().getOrCreateReactor(city.getId());
        // Opening this menu is not read-only: tick receives the reactor's current output before
        // production, consumption and load are read. Every reopen after a toggle ticks again.
        grid.tick(reactor.getEnergyOutput());

        LocaleManager lm = plugin.getLocaleManager();
        // Legacy colour prefix for the load line only, green when the grid has enough power and
        // red when it does not.
        String statusColor = grid.hasSufficientPower() ? "§a" : "§c";
        // Scram is checked first, so a scrammed reactor reads as scrammed even if isActive is also
        // true; otherwise the status is running or offline.
        String reactorStatus = reactor.isScrammed()
                ? lm.legacy("gui.technology.reactor.scrammed")
                : reactor.isActive()
                ? lm.legacy("gui.technology.reactor.running")
                : lm.legacy("gui.technology.reactor.offline");

        // Six rows give slots 0 to 53; slot 49 is the middle of the bottom row.
        Gui gui = new Gui(lm.legacy("gui.technology.title"), 6);
        gui.setItem(4, new ItemBuilder(Items.REDSTONE_LAMP)
                .name(lm.legacy("gui.technology.grid.name"))
                .loreLine(lm.legacy("gui.technology.grid.status",
                        "status", grid.isActive()
                                ? lm.legacy("gui.technology.grid.active")
                                : lm.legacy("gui.technology.grid.inactive")))
                .loreLine(lm.legacy("gui.technology.grid.production",
                        "value", FormatUtil.format("%.1f", grid.getTotalProduction())))
                .loreLine(lm.legacy("gui.technology.grid.consumption",
                        "value", FormatUtil.format("%.1f", grid.getTotalConsumption())))
                .loreLine(statusColor + lm.legacy("gui.technology.grid.load",
                        "percent", FormatUtil.format("%.0f", grid.getLoadPercentage())))
                .loreLine(lm.legacy("gui.technology.grid.nodes",
                        "count", String.valueOf(grid.getNodes().size())))
                .build());

        gui.setItem(13, new ItemBuilder(Items.BEACON)
                .name(lm.legacy("gui.technology.reactor.name"))
                .loreLine(lm.legacy("gui.technology.reactor.status", "status", reactorStatus))
                .loreLine(lm.legacy("gui.technology.reactor.heat",
                        "percent", FormatUtil.format("%.0f", reactor.getHeatPercentage())))
                .loreLine(lm.legacy("gui.technology.reactor.stability",
                        "percent", FormatUtil.format("%.0f", reactor.getCoreStability())))
                .loreLine(lm.legacy("gui.technology.reactor.output",
                        "value", FormatUtil.format("%.1f", reactor.getEnergyOutput())))
                .loreLine(lm.legacy("gui.technology.reactor.fuel",
                        "current", String.valueOf(reactor.getFuelLevel()),
                        "max", String.valueOf(reactor.getMaxFuel())))
                .build());

        gui.setItem(21, new ItemBuilder(Items.BEACON)
                .name(lm.legacy("gui.technology.menu.reactor"))
                .loreLine(lm.legacy("gui.common.click"))
                .build(), click -> openReactor(plugin, player));

        gui.setItem(23, new ItemBuilder(Items.FURNACE)
                .name(lm.legacy("gui.technology.menu.nodes"))
                .loreLine(lm.legacy("gui.common.click"))
                .build(), click -> openNodes(plugin, player));

        // The dye colour and hint follow the grid's state when the menu is built; a click flips
        // that state.
        gui.setItem(31, new ItemBuilder(grid.isActive() ? Items.LIME_DYE : Items.GRAY_DYE)
                .name(lm.legacy("gui.technology.menu.toggle-grid"))
                .loreLine(grid.isActive()
                        ? lm.legacy("gui.technology.grid.deactivate-hint")
                        : lm.legacy("gui.technology.grid.activate-hint"))
                .loreLine(lm.legacy("gui.common.click"))
                .build(), click -> {
                    // Anyone who is not the mayor gets a message and the grid is left as it was.
                    if (requireMayor(plugin, player) == null) return;
                    grid.setActive(!grid.isActive());
                    // Reopening rebuilds the dye and lore from the new state.
                    open(plugin, player);
                });

        gui.setItem(49, new ItemBuilder(Items.ARROW)
                .name(lm.legacy("gui.common.back-main"))
                .build(), click -> CityGUI.openMain(plugin, player));
        gui.open(player);
    }

    /**
     * Reactor control panel; every button except back routes through reactorAction, so only the
     * mayor can change anything.
     */
    public static void openReactor(TormeTia plugin, ServerPlayer player) {
        City city = requireCity(plugin, player);
        if (city == null) {
            return;
        }
        Reactor reactor = plugin.getTechnologyManager().getOrCreateReactor(city.getId());
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.technology.reactor.title"), 4);
        gui.setItem(4, new ItemBuilder(Items.NETHER_STAR)
                .name(lm.legacy("gui.technology.reactor.name"))
                .loreLine(lm.legacy("gui.technology.reactor.heat",
                        "percent", FormatUtil.format("%.0f", reactor.getHeatPercentage())))
                .loreLine(lm.legacy("gui.technology.reactor.stability",
                        "percent", FormatUtil.format("%.0f", reactor.getCoreStability())))
                .loreLine(lm.legacy("gui.technology.reactor.fuel",
                        "current", String.valueOf(reactor.getFuelLevel()),
                        "max", String.valueOf(reactor.getMaxFuel())))
                .build());

        // The method references are bound to the reactor fetched when this menu was built, so
        // clicks act on that same object.
        gui.setItem(11, action(Items.LIME_DYE, lm.legacy("gui.technology.reactor.startup")).build(),
                click -> reactorAction(plugin, player, reactor, reactor::startup));
        gui.setItem(13, action(Items.RED_DYE, lm.legacy("gui.technology.reactor.shutdown")).build(),
                click -> reactorAction(plugin, player, reactor, reactor::shutdown));
        gui.setItem(15, action(Items.TNT, lm.legacy("gui.technology.reactor.scram")).build(),
                click -> reactorAction(plugin, player, reactor, reactor::scram));
        gui.setItem(20, action(Items.COAL, lm.legacy("gui.technology.reactor.refuel")).build(),
                click -> reactorAction(plugin, player, reactor, reactor::refuel));
        gui.setItem(22, action(Items.REPEATER, lm.legacy("gui.technology.reactor.reset-scram")).build(),
                click -> reactorAction(plugin, player, reactor, reactor::resetScram));
        // Each click adds 10 to the current coolant flow, for example 30 becomes 40; any limit is
        // left to setCoolantFlow.
        gui.setItem(24, action(Items.BLAZE_POWDER, lm.legacy("gui.technology.reactor.coolant")).build(),
                click -> reactorAction(plugin, player, reactor,
                        () -> reactor.setCoolantFlow(reactor.getCoolantFlow() + 10.0)));
        // The three output buttons set fixed levels of 25, 50 and 100 rather than stepping from
        // the current value.
        gui.setItem(29, action(Items.IRON_INGOT, lm.legacy("gui.technology.reactor.output-25")).build(),
                click -> reactorAction(plugin, player, reactor, () -> reactor.setOutputLevel(25.0)));
        gui.setItem(31, action(Items.GOLD_INGOT, lm.legacy("gui.technology.reactor.output-50")).build(),
                click -> reactorAction(plugin, player, reactor, () -> reactor.setOutputLevel(50.0)));
        gui.setItem(33, action(Items.DIAMOND, lm.legacy("gui.technology.reactor.output-100")).build(),
                click -> reactorAction(plugin, player, reactor, () -> reactor.setOutputLevel(100.0)));

        // Back returns to the technology overview, not to the city main menu.
        gui.setItem(27, new ItemBuilder(Items.ARROW)
                .name(lm.legacy("gui.common.back-main"))
                .build(), click -> open(plugin, player));
        gui.open(player);
    }

    /**
     * Lists one buy button per node type and, below them, the city's existing nodes, which a
     * shift-click removes.
     */
    public static void openNodes(TormeTia plugin, ServerPlayer player) {
        City city = requireCity(plugin, player);
        if (city == null) {
            return;
        }
        PowerGrid grid = plugin.getTechnologyManager().getOrCreateGrid(city.getId());
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.technology.nodes.title"), 6);

        // Seven slots in the second row; the loop stops at whichever runs out first, so a type
        // beyond the seventh would get no button.
        int[] slots = {10, 11, 12, 13, 14, 15, 16};
        PowerNodeType[] types = PowerNodeType.values();
        for (int i = 0; i < types.length && i < slots.length; i++) {
            PowerNodeType type = types[i];
            gui.setItem(slots[i], new ItemBuilder(nodeIcon(type))
                    .name("§e" + type.getDisplayName())
                    .loreLine("§7" + type.getDescription())
                    .loreLine("")
                    .loreLine(lm.legacy("gui.technology.nodes.place-hint"))
                    .loreLine(lm.legacy("gui.technology.nodes.cost",
                            "cost", plugin.getEconomyManager().formatBalance(NODE_PLACE_COST)))
                    .loreLine(lm.legacy("gui.common.click"))
                    .build(), click -> {
                        // The menu is rebuilt only after a successful placement; on failure
                        // placeNode has already sent the reason and the menu stays as it is.
                        if (placeNode(plugin, player, type)) {
                            openNodes(plugin, player);
                        }
                    });
        }

        // Existing nodes are listed in slots 28..43; removal needs a shift-click
        List<PowerNode> nodes = grid.getNodes();
        int listSlot = 28;
        // At most 16 nodes fit in slots 28 through 43; with 20 nodes only the first 16 in list
        // order are shown.
        for (int i = 0; i < nodes.size() && listSlot <= 43; i++) {
            PowerNode node = nodes.get(i);
            // A final copy of the loop index for the lambda, holding the node's position in the
            // list when the menu was built.
            int index = i;
            gui.setItem(listSlot++, new ItemBuilder(Items.MAP)
                    .name("§f" + node.getType().getDisplayName())
                    .loreLine(lm.legacy("gui.technology.nodes.location",
                            "x", String.valueOf(node.getX()),
                            "y", String.valueOf(node.getY()),
                            "z", String.valueOf(node.getZ())))
                    .loreLine(lm.legacy("gui.technology.nodes.remove-hint"))
                    .build(), click -> {
                        // A plain click on a listed node does nothing.
                        if (click.shift()) {
                            removeNodeAt(plugin, player, index);
                        }
                    });
        }

        gui.setItem(49, new ItemBuilder(Items.ARROW)
                .name(lm.legacy("gui.common.back-main"))
                .build(), click -> open(plugin, player));
        gui.open(player);
    }

    /**
     * Runs a reactor change for the mayor only, saves the reactor so the change is stored, then
     * reopens the panel to show the new values.
     */
    private static void reactorAction(TormeTia plugin, ServerPlayer player,
            Reactor reactor, Runnable action) {
        if (requireMayor(plugin, player) == null) {
            return;
        }
        action.run();
        plugin.getTechnologyManager().saveReactor(reactor);
        openReactor(plugin, player);
    }

    /**
     * Places a node of the given type at the player's block position and returns true only when
     * every check passes: mayor, inside the city, no node at that spot, and enough treasury.
     */
    private static boolean placeNode(TormeTia plugin, ServerPlayer player, PowerNodeType type) {
        City city = requireMayor(plugin, player);
        if (city == null) {
            return false;
        }

        // The dimension id string is used both for the city boundary check and as the node's
        // stored world.
        String world = player.level().dimension().location().toString();
        int x = player.blockPosition().getX();
        int y = player.blockPosition().getY();
        int z = player.blockPosition().getZ();
        // The boundary check takes only x and z, so standing at any height above or below the city
        // still counts as inside.
        if (!city.isInside(world, x, z)) {
            plugin.getLocaleManager().send(player, "technology.outside-city");
            return false;
        }

        PowerGrid grid = plugin.getTechnologyManager().getOrCreateGrid(city.getId());
        for (PowerNode existing : grid.getNodes()) {
            // A duplicate is a node with equal x, y and z; the first match stops placement with a
            // message.
            if (existing.getX() == x && existing.getY() == y && existing.getZ() == z) {
                plugin.getLocaleManager().send(player, "technology.node-exists");
                return false;
            }
        }
        // A treasury of 249.99 is refused; exactly 250 is accepted and leaves 0.
        if (city.getTreasury() < NODE_PLACE_COST) {
            plugin.getLocaleManager().send(player, "city.insufficient-funds",
                    "amount", plugin.getEconomyManager().formatBalance(NODE_PLACE_COST));
            return false;
        }

        // The treasury is reduced and the city saved before the node is added to the grid.
        city.addTreasury(-NODE_PLACE_COST);
        plugin.getCityManager().saveCity(city);
        PowerNode node = new PowerNode(world, x, y, z, type);
        plugin.getTechnologyManager().addPowerNode(city.getId(), node);
        plugin.getLocaleManager().send(player, "technology.node-placed",
                "type", type.getDisplayName());
        return true;
    }

    /**
     * Removes the node at a list position captured when the node menu was built; only the mayor
     * may do it.
     */
    private static void removeNodeAt(TormeTia plugin, ServerPlayer player, int index) {
        City city = requireMayor(plugin, player);
        if (city == null) {
            return;
        }
        // getGrid does not create a grid, so a city without one returns here without a message.
        PowerGrid grid = plugin.getTechnologyManager().getGrid(city.getId());
        if (grid == null) {
            return;
        }
        List<PowerNode> nodes = grid.getNodes();
        // The position is checked again against the current list; when it is out of range nothing
        // is removed and the menu is not refreshed.
        if (index >= 0 && index < nodes.size()) {
            plugin.getTechnologyManager().removePowerNode(city.getId(), nodes.get(index));
            plugin.getLocaleManager().send(player, "technology.node-removed");
            openNodes(plugin, player);
        }
    }

    /**
     * Returns the player's city, or null after telling the player they have none; callers only
     * need to check for null.
     */
    private static City requireCity(TormeTia plugin, ServerPlayer player) {
        City city = plugin.getCityManager().getPlayerCity(player.getUUID());
        if (city == null) {
            plugin.getLocaleManager().send(player, "technology.no-city");
        }
        return city;
    }

    /** The player's city if the player is its mayor; otherwise null, and the player is told why. */
    private static City requireMayor(TormeTia plugin, ServerPlayer player) {
        City city = requireCity(plugin, player);
        // With no city the mayor check is skipped and null is returned with only the no-city
        // message sent.
        if (city != null && !city.getMayorUuid().equals(player.getUUID())) {
            plugin.getLocaleManager().send(player, "technology.mayor-only");
            return null;
        }
        return city;
    }

    /**
     * Starts a button with the given icon, name and a single fixed lore line, leaving build to the
     * caller.
     */
    private static ItemBuilder action(Item icon, String name) {
        return new ItemBuilder(icon).name(name).loreLine("§eKlicken");
    }

    /**
     * A switch expression over an enum must cover every constant, so a new node type will not
     * compile until it gets an icon here.
     */
    private static Item nodeIcon(PowerNodeType type) {
        return switch (type) {
            case GENERATOR -> Items.FURNACE;
            case SOLAR_PANEL -> Items.DAYLIGHT_DETECTOR;
            case CABLE -> Items.COPPER_BLOCK;
            case CONSUMER -> Items.REDSTONE_LAMP;
            case FACTORY -> Items.BLAST_FURNACE;
            case WATER_PUMP -> Items.WATER_BUCKET;
            case TRANSFORMER -> Items.IRON_BLOCK;
        };
    }
}
