package de.tormetia.mail;

import de.tormetia.TormeTia;
import de.tormetia.database.DatabaseManager;
import de.tormetia.util.InventorySerializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Manages in-game mail between players.
 */
public class MailManager {

    /** Sender UUID used for system mail. */
    public static final UUID SYSTEM_SENDER = UUID.fromString("00000000-0000-0000-0000-000000000000");
    /** Message prefix identifying an item-attachment mail (body = serialized item data). */
    public static final String ITEM_PREFIX = "ITEM:";

    private final TormeTia plugin;
    private final DatabaseManager db;
    /**
     * Counted against all stored mail of the receiver, read or unread.
     */
    private static final int MAX_MAIL_PER_PLAYER = 50;

    public MailManager(TormeTia plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    /**
     * Returns true once the insert is queued, not once it is stored. The asynchronous sendMailSync
     * checks the limit again and may still drop the mail. The receiver is notified before the
     * insert has run.
     */
    public boolean sendMail(UUID sender, UUID receiver, String subject, String message) {
        // Check mailbox limit
        if (getMailCount(receiver) >= MAX_MAIL_PER_PLAYER) return false;

        db.executeAsync(() -> sendMailSync(sender, receiver, subject, message));
        notifyReceiver(receiver);
        return true;
    }

    /**
     * Inserts a mail row on the calling thread, after verifying the recipient
     * still has inbox space. Use when the caller needs to know the outcome
     * immediately.
     *
     * @return true if the mail was stored, false if the recipient's inbox is full
     */
    public boolean sendMailSync(UUID sender, UUID receiver, String subject, String message) {
        // Checked again here because the asynchronous path from sendMail reaches this call some
        // time after its own check.
        if (getMailCount(receiver) >= MAX_MAIL_PER_PLAYER) return false;
        db.executeUpdate("INSERT INTO mail (sender_uuid, receiver_uuid, subject, message) VALUES (?, ?, ?, ?)",
            sender.toString(), receiver.toString(), subject, message);
        return true;
    }

    /**
     * Mails an item to a player as a system mail. The item is serialized and
     * stored in {@code message} with the {@link #ITEM_PREFIX} prefix.
     * Recipients claim it via {@link #claimItemAttachment}.
     *
     * @return true if the mail was stored, false if the item could not be
     *         serialized or the recipient's inbox is full
     */
    public boolean sendItemReturnMail(UUID receiver, String subject, ItemStack item) {
        String data = InventorySerializer.serializeItem(item, plugin.getServer().registryAccess());
        // A null result means serialization failed, and nothing is stored.
        if (data == null) return false;
        // Item attachments are always sent as system mail, which is what claimItemAttachment
        // requires.
        return sendMailSync(SYSTEM_SENDER, receiver, subject, ITEM_PREFIX + data);
    }

    /**
     * Claims an item attachment of a system mail: deserializes it, replaces the
     * attachment marker so it cannot be claimed again, then gives it to the player.
     * @return true if the item has been given to the player.
     */
    public boolean claimItemAttachment(ServerPlayer player, MailMessage mail) {
        // Only system mail carries claimable items. A player-sent message that starts with the
        // prefix is refused here.
        if (!SYSTEM_SENDER.equals(mail.sender())) return false;
        if (mail.message() == null || !mail.message().startsWith(ITEM_PREFIX)) return false;
        String data = mail.message().substring(ITEM_PREFIX.length());
        // Deserializing before the claim is recorded leaves an unreadable or empty attachment
        // untouched in the database.
        ItemStack item = InventorySerializer.deserializeItem(data, plugin.getServer().registryAccess(), plugin.getLogger());
        if (item == null || item.isEmpty()) return false;

        // Neutralize the attachment so it can only be claimed once.
        if (!markAttachmentClaimed(mail)) return false;

        // The claim is already recorded at this point, so the item must reach the player either
        // way. Dropping it at the player is the fallback.
        if (!player.getInventory().add(item)) {
            // Inventory full — drop it at the player instead.
            player.drop(item, false);
        }
        return true;
    }

    /**
     * Compare-and-set: the update matches only while the row still holds the original attachment
     * text. Of two claims on the same mail, only one updates a row and gets true. A database error
     * also returns false, so nothing is handed out.
     */
    private boolean markAttachmentClaimed(MailMessage mail) {
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "UPDATE mail SET message = ? WHERE id = ? AND sender_uuid = ? AND message = ?")) {
            // The replacement text does not start with ITEM_PREFIX, so the mail cannot be claimed
            // again.
            stmt.setString(1, "Item abgeholt.");
            stmt.setInt(2, mail.id());
            stmt.setString(3, SYSTEM_SENDER.toString());
            stmt.setString(4, mail.message());
            return stmt.executeUpdate() == 1;
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to claim mail attachment: " + e.getMessage());
            return false;
        }
    }

    private void notifyReceiver(UUID receiver) {
        ServerPlayer receiverPlayer = plugin.getServer().getPlayerList().getPlayer(receiver);
        if (receiverPlayer != null) {
            plugin.getLocaleManager().send(receiverPlayer, "mail.new-mail");
        }
    }

    public List<MailMessage> getInbox(UUID uuid) {
        List<MailMessage> messages = new ArrayList<>();
        // Newest first, with id breaking ties between mails that have the same sent_at. On a query
        // error the list holds whatever was read before the failure.
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult q = db.executeQuery(conn,
                 "SELECT * FROM mail WHERE receiver_uuid = ? ORDER BY sent_at DESC, id DESC",
                 uuid.toString());
             ResultSet rs = q.get()) {
            while (rs.next()) {
                messages.add(fromResultSet(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load inbox: " + e.getMessage());
        }
        return messages;
    }

    public List<MailMessage> getUnreadMail(UUID uuid) {
        List<MailMessage> messages = new ArrayList<>();
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult q = db.executeQuery(conn,
                 "SELECT * FROM mail WHERE receiver_uuid = ? AND read_status = FALSE ORDER BY sent_at DESC",
                 uuid.toString());
             ResultSet rs = q.get()) {
            while (rs.next()) {
                messages.add(fromResultSet(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load unread mail: " + e.getMessage());
        }
        return messages;
    }

    public void markAsRead(int mailId) {
        db.executeUpdate("UPDATE mail SET read_status = TRUE WHERE id = ?", mailId);
    }

    public void deleteMail(int mailId, UUID ownerUuid) {
        // Bind the receiver too so a player can only delete their own mail.
        db.executeUpdate("DELETE FROM mail WHERE id = ? AND receiver_uuid = ?", mailId, ownerUuid.toString());
    }

    /**
     * The statement is built by the database type for the given age in days. It runs
     * asynchronously, so the caller gets no result.
     */
    public void cleanupOldMail(int daysOld) {
        String sql = db.getDatabaseType().mailCleanupSql(daysOld);
        db.executeAsync(() -> db.executeUpdate(sql));
    }

    /**
     * A failed query yields 0, so the inbox limit check lets mail through when counting fails.
     */
    public int getMailCount(UUID uuid) {
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult q = db.executeQuery(conn,
                 "SELECT COUNT(*) FROM mail WHERE receiver_uuid = ?",
                 uuid.toString());
             ResultSet rs = q.get()) {
            if (rs.next()) return rs.getInt(1);
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to count mail: " + e.getMessage());
        }
        return 0;
    }

    public int getUnreadCount(UUID uuid) {
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult q = db.executeQuery(conn,
                 "SELECT COUNT(*) FROM mail WHERE receiver_uuid = ? AND read_status = FALSE",
                 uuid.toString());
             ResultSet rs = q.get()) {
            if (rs.next()) return rs.getInt(1);
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to count unread mail: " + e.getMessage());
        }
        return 0;
    }

    /**
     * sent_at is kept as the text the database returns.
     */
    private MailMessage fromResultSet(ResultSet rs) throws SQLException {
        return new MailMessage(
            rs.getInt("id"),
            UUID.fromString(rs.getString("sender_uuid")),
            UUID.fromString(rs.getString("receiver_uuid")),
            rs.getString("subject"),
            rs.getString("message"),
            rs.getBoolean("read_status"),
            rs.getString("sent_at")
        );
    }

    public record MailMessage(
        int id,
        UUID sender,
        UUID receiver,
        String subject,
        String message,
        boolean read,
        String sentAt
    ) {}
}
