// Stand-in for NeoForge's ServerStoppingEvent (no registry serves NeoForge).
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public class ServerStoppingEvent extends Event {
    /**
     * Server dropped; no getServer.
     */
    public ServerStoppingEvent(MinecraftServer server) {}
}
