package de.tormetia.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages pending chat-input prompts. When a player is supposed to type a value
 * (e.g. auction price, chest shop price) into the chat, we open a session for
 * them that expires after a timeout.
 */
public class ChatInputManager {

    public enum InputType { AUCTION_PRICE, CHEST_SHOP_PRICE }

    /** Extra metadata for chest shop price input so the handler knows which shop it's for. */
    public record ChestShopContext(String world, int x, int y, int z, String itemId) {}

    /**
     * context is null for AUCTION_PRICE and a ChestShopContext for CHEST_SHOP_PRICE.
     */
    public record Session(InputType type, Object context, long expiresAtMs) {}

    private static final long TIMEOUT_MS = 60_000L;
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    public void startAuctionPrice(UUID playerUuid) {
        // Replaces any pending prompt of this player, so each player holds at most one session.
        sessions.put(playerUuid, new Session(InputType.AUCTION_PRICE, null,
            System.currentTimeMillis() + TIMEOUT_MS));
    }

    public void startChestShopPrice(UUID playerUuid, String world, int x, int y, int z, String itemId) {
        sessions.put(playerUuid, new Session(InputType.CHEST_SHOP_PRICE,
            new ChestShopContext(world, x, y, z, itemId),
            System.currentTimeMillis() + TIMEOUT_MS));
    }

    /** Consume and return the session, if present and not expired. */
    public Session consumeSession(UUID playerUuid) {
        // Removing before the expiry check also clears an expired session, and hands any session
        // out at most once.
        Session s = sessions.remove(playerUuid);
        if (s == null) return null;
        // Still valid at exactly expiresAtMs.
        if (System.currentTimeMillis() > s.expiresAtMs()) return null;
        return s;
    }

    /** Peek without consuming. Returns null on expiry (and cleans up). */
    public Session peekSession(UUID playerUuid) {
        Session s = sessions.get(playerUuid);
        if (s == null) return null;
        if (System.currentTimeMillis() > s.expiresAtMs()) {
            sessions.remove(playerUuid);
            return null;
        }
        return s;
    }

    public void cancel(UUID playerUuid) {
        sessions.remove(playerUuid);
    }

    public boolean hasSession(UUID playerUuid) {
        // Like peekSession, this removes an expired entry.
        return peekSession(playerUuid) != null;
    }
}
