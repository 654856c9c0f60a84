/*
 * Tracks one pending chat prompt per player, each with a type, an optional context and an expiry
 * one minute after it starts. Starting any prompt replaces that player's previous one. Expired
 * sessions are not swept; they are dropped only when peeked, consumed, cancelled or replaced.
 */
package de.tormetia.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Verwaltet chatbasierte Eingaben (z.B. für Auktionen und Preise).
 */
public class ChatInputManager {

    private static final long TIMEOUT_MS = 60_000L;

    public enum InputType {
        AUCTION_PRICE,
        CHEST_SHOP_PRICE,
        ADMIN_BROADCAST
    }

    public record ChestShopContext(String world, int x, int y, int z, String itemId) {
    }

    /**
     * context is a ChestShopContext for CHEST_SHOP_PRICE and null for the other types.
     */
    public record Session(InputType type, Object context, long expiresAtMs) {
    }

    /**
     * A concurrent map, so sessions can be started and read from different threads without
     * corrupting it.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    public void startAuctionPrice(UUID playerUuid) {
        sessions.put(playerUuid, new Session(InputType.AUCTION_PRICE, null, System.currentTimeMillis() + TIMEOUT_MS));
    }

    public void startChestShopPrice(UUID playerUuid, String world, int x, int y, int z, String itemId) {
        sessions.put(playerUuid, new Session(InputType.CHEST_SHOP_PRICE,
            new ChestShopContext(world, x, y, z, itemId),
            System.currentTimeMillis() + TIMEOUT_MS));
    }

    public void startAdminBroadcast(UUID playerUuid) {
        sessions.put(playerUuid, new Session(InputType.ADMIN_BROADCAST,
            null,
            System.currentTimeMillis() + TIMEOUT_MS));
    }

    public Session consumeSession(UUID playerUuid) {
        // Removes the session before checking expiry, so an expired session is discarded as well
        // and the caller gets null.
        Session session = sessions.remove(playerUuid);
        if (session == null) {
            return null;
        }
        if (System.currentTimeMillis() > session.expiresAtMs()) {
            return null;
        }
        return session;
    }

    public Session peekSession(UUID playerUuid) {
        Session session = sessions.get(playerUuid);
        if (session == null) {
            return null;
        }
        if (System.currentTimeMillis() > session.expiresAtMs()) {
            sessions.remove(playerUuid);
            return null;
        }
        return session;
    }

    public void cancel(UUID playerUuid) {
        sessions.remove(playerUuid);
    }

    public boolean hasSession(UUID playerUuid) {
        // Through peekSession, this also removes an expired session.
        return peekSession(playerUuid) != null;
    }
}
