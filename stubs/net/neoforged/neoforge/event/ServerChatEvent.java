// Stand-in for NeoForge's ServerChatEvent (no registry serves NeoForge): a chat line; cancelled, nobody sees it.
package net.neoforged.neoforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ServerChatEvent extends Event implements ICancellableEvent {
    private final ServerPlayer player;
    private final String rawText;

    /**
     * Ignores message; NeoForge exposes getMessage and setMessage.
     */
    public ServerChatEvent(ServerPlayer player, String rawText, Component message) {
        this.player = player;
        this.rawText = rawText;
    }

    public ServerPlayer getPlayer() { return player; }
    public String getRawText() { return rawText; }
}
