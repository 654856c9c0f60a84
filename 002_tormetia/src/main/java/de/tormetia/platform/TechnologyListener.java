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
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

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
        final String world = player.m_284548_().m_46472_().m_135782_().toString();
        City city = core.getCityManager().getCityAt(world, pos.m_123341_(), pos.m_123343_());
        if (city == null || !city.isMember(player.m_20148_())) return;

        // Placing the reactor block creates the city's reactor if it has none yet
        Block block = event.getPlacedBlock().m_60734_();
        if (block == Blocks.f_50273_) {
            if (core.getTechnologyManager().getReactor(city.getId()) == null) {
                core.getTechnologyManager().createReactor(city.getId());
                core.getLocaleManager().send(player, "technology.reactor.created",
                        "city", city.getName());
            }
            return;
        }

        PowerNodeType type = mapBlock(block);
        if (type == null) return;

        PowerNode node = new PowerNode(world, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), type);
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
        final String world = player.m_284548_().m_46472_().m_135782_().toString();
        City city = core.getCityManager().getCityAt(world, pos.m_123341_(), pos.m_123343_());
        if (city == null) return;

        PowerGrid grid = core.getTechnologyManager().getGrid(city.getId());
        if (grid == null) return;

        PowerNode toRemove = null;
        for (PowerNode node : grid.getNodes()) {
            if (node.getX() == pos.m_123341_() && node.getY() == pos.m_123342_() && node.getZ() == pos.m_123343_()) {
                toRemove = node;
                break;
            }
        }

        if (toRemove != null) {
            core.getTechnologyManager().removePowerNode(city.getId(), toRemove);
            core.getLocaleManager().send(player, "technology.node.removed",
                    "type", toRemove.getType().getDisplayName());
        }
    }

    private static PowerNodeType mapBlock(final Block block) {
        if (block == Blocks.f_50330_) return PowerNodeType.GENERATOR;
        if (block == Blocks.f_50329_) return PowerNodeType.SOLAR_PANEL;
        if (block == Blocks.f_152504_) return PowerNodeType.CABLE;
        if (block == Blocks.f_152503_) return PowerNodeType.CABLE;
        if (block == Blocks.f_152502_) return PowerNodeType.CABLE;
        if (block == Blocks.f_152501_) return PowerNodeType.CABLE;
        if (block == Blocks.f_152510_) return PowerNodeType.CABLE;
        if (block == Blocks.f_50620_ || block == Blocks.f_50094_) return PowerNodeType.CONSUMER;
        if (block == Blocks.f_50619_ || block == Blocks.f_50255_) return PowerNodeType.FACTORY;
        if (block == Blocks.f_152476_ || block == Blocks.f_50256_) return PowerNodeType.WATER_PUMP;
        if (block == Blocks.f_50328_) return PowerNodeType.TRANSFORMER;
        String id = BuiltInRegistries.f_256975_.m_7981_(block).m_135815_();
        if (id.contains("copper") && (id.contains("bulb") || id.contains("grate")))
            return PowerNodeType.TRANSFORMER;
        return null;
    }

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
