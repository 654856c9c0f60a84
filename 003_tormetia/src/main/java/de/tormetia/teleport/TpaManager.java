/*
 * Holds at most one pending teleport request per target, keyed by the target's UUID, so a newer
 * request to the same target replaces the older one. A request expires 60 s after creation, and
 * expiry is checked only when accept or getRequester reads it. accept moves the requester to the
 * target's current level, position and rotation, after storing the requester's back location.
 */
package de.tormetia.teleport;

import de.tormetia.TormeTia;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public class TpaManager {
    private static final long EXPIRY_MS = 60_000;
    private record Request(UUID requester, long createdAt) {}
    private final Map<UUID, Request> pending = new ConcurrentHashMap<>();
    private final TormeTia plugin;
    public TpaManager(TormeTia plugin) { this.plugin = plugin; }

    public void request(ServerPlayer requester, ServerPlayer target) { pending.put(target.m_20148_(), new Request(requester.m_20148_(), System.currentTimeMillis())); }
    public boolean accept(ServerPlayer target) {
        // The request is removed before any check, so it is used up even when it has expired or
        // the requester cannot be found.
        Request request = pending.remove(target.m_20148_());
        if (request == null || System.currentTimeMillis() - request.createdAt() > EXPIRY_MS) return false;
        ServerPlayer requester = plugin.getServer().m_6846_().m_11259_(request.requester());
        if (requester == null) return false;
        plugin.getTeleportManager().recordBack(requester);
        // The target's rotation is copied too, so the requester ends up facing the same way as the
        // target.
        requester.m_8999_(target.m_284548_(), target.m_20185_(), target.m_20186_(), target.m_20189_(), target.m_146908_(), target.m_146909_());
        return true;
    }
    public boolean deny(ServerPlayer target) { return pending.remove(target.m_20148_()) != null; }
    public UUID getRequester(UUID target) {
        Request request = pending.get(target);
        if (request == null || System.currentTimeMillis() - request.createdAt() > EXPIRY_MS) {
            pending.remove(target);
            return null;
        }
        return request.requester();
    }
}
