package de.tormetia;

import com.mojang.logging.LogUtils;

import de.tormetia.platform.BlockListener;
import de.tormetia.platform.ChatListener;
import de.tormetia.platform.CombatListener;
import de.tormetia.platform.FoodListener;
import de.tormetia.platform.ItemRestrictionListener;
import de.tormetia.platform.ModEvents;
import de.tormetia.platform.ServerScheduler;
import de.tormetia.platform.ShopListener;
import de.tormetia.platform.StackRefillListener;
import de.tormetia.platform.SurvivalListener;
import de.tormetia.platform.TechnologyListener;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Mod entrypoint for the NeoForge port.
 *
 * Boots the {@link TormeTia} core on server start and tears it down on stop.
 * This class and the gameplay listeners are registered on the game bus.
 */
@Mod(TormeTiaMod.MOD_ID)
public final class TormeTiaMod {

    public static final String MOD_ID = "tormetia";
    public static final Logger LOGGER = LogUtils.getLogger();

    /** Main-thread scheduler pumped once per server tick (bound to the server at start). */
    private final ServerScheduler scheduler = new ServerScheduler();

    /** The bootstrapped core; alive only between {@link ServerStartingEvent} and {@link ServerStoppingEvent}. */
    private TormeTia core;

    /**
     * Listeners are registered once when the mod loads, independent of any server. Code they call
     * must handle TormeTia.getInstance() returning null when no server is running.
     */
    public TormeTiaMod(IEventBus modEventBus) {
        LOGGER.info("TormeTia (NeoForge) bootstrap");

        // Registering this subscribes the start, stop and tick handlers below.
        NeoForge.EVENT_BUS.register(this);
        // Gameplay listeners — kept off the @Mod class so each stays focused.
        NeoForge.EVENT_BUS.register(new ModEvents());
        NeoForge.EVENT_BUS.register(new FoodListener());
        NeoForge.EVENT_BUS.register(new CombatListener());
        NeoForge.EVENT_BUS.register(new ChatListener());
        NeoForge.EVENT_BUS.register(new ShopListener());
        NeoForge.EVENT_BUS.register(new BlockListener());
        NeoForge.EVENT_BUS.register(new SurvivalListener());
        NeoForge.EVENT_BUS.register(new ItemRestrictionListener());
        NeoForge.EVENT_BUS.register(new StackRefillListener());
        NeoForge.EVENT_BUS.register(new TechnologyListener());
    }

    // ---- Lifecycle ---------------------------------------------------------

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Boot the core against the live MinecraftServer; it binds the scheduler.
        core = new TormeTia(event.getServer(), scheduler);
        // If enable fails, core stays assigned, so stopping still calls disable, which skips the
        // managers that were never built.
        core.enable();
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Persist data and close the database before the server tears down.
        if (core != null) {
            core.disable();
            core = null;
        }
        // Shut down after disable so disable can still use the scheduler. It runs even when no
        // core was started.
        scheduler.shutdown();
    }

    // ---- Tick pump ---------------------------------------------------------

    /**
     * Drains due scheduled tasks on the server thread once per tick.
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Without this pump, no scheduled task or timer ever runs, including auto-save and the
        // stack refill.
        scheduler.tick();
    }
}
