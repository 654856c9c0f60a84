/*
 * Turns blocks into power-grid entries for cities. When a server player places a block inside a
 * city they belong to, a beacon creates the city's reactor if it has none. Another mapped block
 * becomes a PowerNode with default energy values and is added through the technology manager, and
 * the player gets a message. On a break by any server player inside a city with a grid, the first
 * node whose x, y and z match the broken block is removed. That match compares coordinates only,
 * and the break path does not check membership.
 */
package de.tormetia.platform;

import de.tormetia.TormeTia;
import de.tormetia.city.City;
import de.tormetia.technology.power.PowerGrid;
import de.tormetia.technology.power.PowerNode;
import de.tormetia.technology.power.PowerNodeType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * Auto-registers placed blocks as power nodes when a city member builds them within
 * the city territory, detecting the node type from the block.
 * Removes nodes on break.
 */
public final class TechnologyListener {

    @SubscribeEvent
    public void onPlace(final BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        final TormeTia core = TormeTia.getInstance();
        if (core == null) return;

        final BlockPos pos = event.getPos();
        final String world = player.serverLevel().dimension().location().toString();
        City city = core.getCityManager().getCityAt(world, pos.getX(), pos.getZ());
        // Placements outside any city, or by non-members, change nothing.
        if (city == null || !city.isMember(player.getUUID())) return;

        // Placing the reactor block creates the city's reactor if it has none yet
        Block block = event.getPlacedBlock().getBlock();
        // A beacon always returns here, so it never becomes a power node, even when a reactor
        // already exists.
        if (block == Blocks.BEACON) {
            if (core.getTechnologyManager().getReactor(city.getId()) == null) {
                core.getTechnologyManager().createReactor(city.getId());
                core.getLocaleManager().send(player, "technology.reactor.created",
                        "city", city.getName());
            }
            return;
        }

        PowerNodeType type = mapBlock(block);
        // Blocks with no mapping are left untouched, with no node and no message.
        if (type == null) return;

        PowerNode node = new PowerNode(world, pos.getX(), pos.getY(), pos.getZ(), type);
        // Defaults are set before the node is handed to the manager.
        applyDefaults(node, type);
        core.getTechnologyManager().addPowerNode(city.getId(), node);
        core.getLocaleManager().send(player, "technology.node.placed",
                "type", type.getDisplayName(), "city", city.getName());
    }

    @SubscribeEvent
    public void onBreak(final BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;

        final TormeTia core = TormeTia.getInstance();
        if (core == null) return;

        final BlockPos pos = event.getPos();
        final String world = player.serverLevel().dimension().location().toString();
        City city = core.getCityManager().getCityAt(world, pos.getX(), pos.getZ());
        if (city == null) return;

        PowerGrid grid = core.getTechnologyManager().getGrid(city.getId());
        if (grid == null) return;

        PowerNode toRemove = null;
        // Linear scan that stops at the first node with equal coordinates.
        for (PowerNode node : grid.getNodes()) {
            if (node.getX() == pos.getX() && node.getY() == pos.getY() && node.getZ() == pos.getZ()) {
                toRemove = node;
                break;
            }
        }

        // Breaking a block that is not a node sends no message.
        if (toRemove != null) {
            core.getTechnologyManager().removePowerNode(city.getId(), toRemove);
            core.getLocaleManager().send(player, "technology.node.removed",
                    "type", toRemove.getType().getDisplayName());
        }
    }

    /**
     * Exact block checks come first; the registry-path test only covers what they miss.
     * exposed_copper_bulb or waxed_copper_grate gives TRANSFORMER, while waxed_copper_block
     * contains neither word and gives null.
     */
    private static PowerNodeType mapBlock(final Block block) {
        if (block == Blocks.REDSTONE_BLOCK) return PowerNodeType.GENERATOR;
        if (block == Blocks.DAYLIGHT_DETECTOR) return PowerNodeType.SOLAR_PANEL;
        if (block == Blocks.COPPER_BLOCK) return PowerNodeType.CABLE;
        if (block == Blocks.EXPOSED_COPPER) return PowerNodeType.CABLE;
        if (block == Blocks.WEATHERED_COPPER) return PowerNodeType.CABLE;
        if (block == Blocks.OXIDIZED_COPPER) return PowerNodeType.CABLE;
        if (block == Blocks.CUT_COPPER) return PowerNodeType.CABLE;
        if (block == Blocks.BLAST_FURNACE || block == Blocks.FURNACE) return PowerNodeType.CONSUMER;
        if (block == Blocks.SMOKER || block == Blocks.BREWING_STAND) return PowerNodeType.FACTORY;
        if (block == Blocks.WATER_CAULDRON || block == Blocks.CAULDRON) return PowerNodeType.WATER_PUMP;
        if (block == Blocks.COMPARATOR) return PowerNodeType.TRANSFORMER;
        String id = BuiltInRegistries.BLOCK.getKey(block).getPath();
        if (id.contains("copper") && (id.contains("bulb") || id.contains("grate")))
            return PowerNodeType.TRANSFORMER;
        return null;
    }

    /**
     * Producers get only output and users only consumption; cables and transformers get zero for
     * both. A type without a case here keeps whatever values the node was built with.
     */
    private static void applyDefaults(final PowerNode node, final PowerNodeType type) {
        switch (type) {
            case GENERATOR -> { node.setEnergyOutput(50.0); node.setEnergyConsumption(0.0); }
            case SOLAR_PANEL -> { node.setEnergyOutput(20.0); node.setEnergyConsumption(0.0); }
            case CABLE, TRANSFORMER -> { node.setEnergyOutput(0.0); node.setEnergyConsumption(0.0); }
            case CONSUMER -> { node.setEnergyOutput(0.0); node.setEnergyConsumption(10.0); }
            case FACTORY -> { node.setEnergyOutput(0.0); node.setEnergyConsumption(40.0); }
            case WATER_PUMP -> { node.setEnergyOutput(0.0); node.setEnergyConsumption(15.0); }
        }
    }
}
