/*
 * Entry point that registers this object and the gameplay listeners on the NeoForge game bus when
 * the mod is constructed, then ties one TormeTia core to each server run. On server starting, a
 * fresh core is built over the shared scheduler and enabled. On server stopping, the core is
 * disabled and dropped before the scheduler is shut down. Between those two events, the tick
 * handler advances the scheduler once per server tick.
 */
package de.tormetia;

import com.mojang.logging.LogUtils;

import de.tormetia.platform.BlockListener;
import de.tormetia.platform.ChatListener;
import de.tormetia.platform.CombatListener;
import de.tormetia.platform.FishingListener;
import de.tormetia.platform.FoodListener;
import de.tormetia.platform.ItemRestrictionListener;
import de.tormetia.platform.ModEvents;
import de.tormetia.platform.ServerScheduler;
import de.tormetia.platform.ShopListener;
import de.tormetia.platform.StackRefillListener;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * NeoForge entry point. Bootstraps the {@link de.tormetia.TormeTia} core on server
 * start and shuts it down on server stop, driving {@link ServerScheduler} off
 * {@link ServerTickEvent}.
 */
@Mod(TormeTiaMod.MOD_ID)
public final class TormeTiaMod {
    public static final String MOD_ID = "tormetia";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * One scheduler per mod instance, handed to every core this class creates, so it outlives each
     * core.
     */
    private final ServerScheduler scheduler = new ServerScheduler();
    private TormeTia core;

    public TormeTiaMod(IEventBus modEventBus) {
        LOGGER.info("TormeTia (NeoForge) bootstrap");
        // Registering this instance lets the three @SubscribeEvent methods below receive server
        // events; the listeners are registered here too, before any server or core exists.
        NeoForge.EVENT_BUS.register(this);
        NeoForge.EVENT_BUS.register(new ModEvents());
        NeoForge.EVENT_BUS.register(new FoodListener());
        NeoForge.EVENT_BUS.register(new CombatListener());
        NeoForge.EVENT_BUS.register(new ChatListener());
        NeoForge.EVENT_BUS.register(new ShopListener());
        NeoForge.EVENT_BUS.register(new BlockListener());
        NeoForge.EVENT_BUS.register(new FishingListener());
        NeoForge.EVENT_BUS.register(new ItemRestrictionListener());
        NeoForge.EVENT_BUS.register(new StackRefillListener());
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // A new core is built on every server start, so no manager state carries over from a
        // previous run in the same process.
        core = new de.tormetia.TormeTia(event.getServer(), scheduler);
        core.enable();
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        if (core != null) {
            core.disable();
            core = null;
        }
        // Runs after disable, so the core's shutdown still sees a live scheduler; the scheduler is
        // shut down even when no core was created.
        scheduler.shutdown();
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Hooked to the Post phase, so scheduled tasks run after the server's own work for that
        // tick.
        scheduler.tick();
    }
}
