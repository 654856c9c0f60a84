/*
 * Tracks teleport requests keyed by the target player, so each target holds at most one, and a
 * newer request replaces an older one. Requests expire after 60 seconds, and accept and
 * getRequester both treat expired entries as absent.
 */
package de.tormetia.teleport;

import de.tormetia.TormeTia;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public class TpaManager {

    private static final long EXPIRY_MS = 60_000L;

    private final TormeTia plugin;
    private final Map<UUID, Request> pending = new ConcurrentHashMap<>();

    public TpaManager(TormeTia plugin) {
        this.plugin = plugin;
    }

    public void request(ServerPlayer requester, ServerPlayer target) {
        pending.put(target.getUUID(), new Request(requester.getUUID(), System.currentTimeMillis()));
    }

    public boolean accept(ServerPlayer target) {
        // Removed before the checks, so an expired request, or one whose requester is offline, is
        // used up too.
        Request request = pending.remove(target.getUUID());
        // A request exactly 60000 ms old is still accepted; at 60001 ms it is rejected.
        if (request == null || System.currentTimeMillis() - request.createdAt > EXPIRY_MS) return false;

        ServerPlayer requester = plugin.getServer().getPlayerList().getPlayer(request.requester);
        if (requester == null) return false;

        // The requester is the one who moves, so the requester's position is saved for back.
        plugin.getTeleportManager().recordBack(requester);
        requester.teleportTo(target.serverLevel(), target.getX(), target.getY(), target.getZ(),
                target.getYRot(), target.getXRot());
        return true;
    }

    public boolean deny(ServerPlayer target) {
        return pending.remove(target.getUUID()) != null;
    }

    public UUID getRequester(UUID target) {
        Request request = pending.get(target);
        if (request == null || System.currentTimeMillis() - request.createdAt > EXPIRY_MS) {
            // Expired entries are removed lazily, here.
            pending.remove(target);
            return null;
        }
        return request.requester;
    }

    private record Request(UUID requester, long createdAt) {}
}
