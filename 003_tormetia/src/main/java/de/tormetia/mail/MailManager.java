/*
 * Stores player mail in the mail table and reads it back as MailMessage records, with a cap on the
 * number of stored messages per receiver. Every send first checks the receiver's count through
 * getMailCount. sendMail queues the insert on the database's async executor, while sendMailSync
 * and the item-return path write on the calling thread. An item attachment travels as a message
 * body of ITEM_PREFIX plus serialized item data. Claiming reads that body back from the database,
 * hands the item over and then overwrites the body. Each read opens its own connection and logs
 * SQL failures instead of throwing them.
 */
package de.tormetia.mail;

import de.tormetia.TormeTia;
import de.tormetia.database.DatabaseManager;
import de.tormetia.util.InventorySerializer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Manages the in-game mail system: sending, receiving, attaching items.
 */
public class MailManager {

    /** Sentinel UUID for system-generated messages (item returns). */
    public static final UUID SYSTEM_SENDER = UUID.fromString("00000000-0000-0000-0000-000000000000");

    /** Prefix marking a message body as a serialized item attachment. */
    public static final String ITEM_PREFIX = "ITEM:";

    private final TormeTia plugin;
    private final DatabaseManager db;
    /**
     * This counts every stored mail of the receiver, read or unread, because getMailCount does not
     * filter on read_status.
     */
    private static final int MAX_MAIL_PER_PLAYER = 50;

    public MailManager(TormeTia plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    /**
     * Sends mail from one player to another.
     */
    public boolean sendMail(UUID sender, UUID receiver, String subject, String message) {
        // The cap is checked here and again inside sendMailSync on the async task. The returned
        // true and the notification depend only on this first check, not on the later insert.
        int count = getMailCount(receiver);
        if (count >= MAX_MAIL_PER_PLAYER) {
            return false;
        }

        db.executeAsync(() -> sendMailSync(sender, receiver, subject, message));

        notifyReceiver(receiver);
        return true;
    }

    /**
     * Sends mail synchronously — use when the message must be persisted before
     * the system proceeds.
     */
    public boolean sendMailSync(UUID sender, UUID receiver, String subject, String message) {
        // Reaching the cap returns false without writing. With 50 stored messages, a 51st is
        // refused until one is deleted or cleaned up.
        int count = getMailCount(receiver);
        if (count >= MAX_MAIL_PER_PLAYER) {
            return false;
        }
        db.executeUpdate(
            "INSERT INTO mail (sender_uuid, receiver_uuid, subject, message) VALUES (?, ?, ?, ?)",
            sender.toString(), receiver.toString(), subject, message
        );
        return true;
    }

    /**
     * Sends a mail carrying a serialized item attachment. The stack is stored as a
     * string behind the ITEM_PREFIX marker and reconstructed on claim.
     */
    public boolean sendItemReturnMail(UUID receiver, String subject, ItemStack item) {
        // Returns false when serialization yields null, so no attachment mail without item data is
        // written.
        String data = InventorySerializer.serializeItem(item, plugin.getServer().m_206579_());
        if (data == null) return false;
        // The body is the prefix followed by the data, which claimItemAttachment later cuts at
        // ITEM_PREFIX.length().
        return sendMailSync(SYSTEM_SENDER, receiver, subject, ITEM_PREFIX + data);
    }

    /**
     * Claims an item attachment from a mail. Returns true if an item was handed over.
     * The item goes to the inventory, or is dropped if it doesn't fit; afterwards the
     * message body is replaced with "Item abgeholt." so the attachment is gone.
     */
    public boolean claimItemAttachment(ServerPlayer player, MailMessage mail) {
        // Only mail from SYSTEM_SENDER can carry an attachment, so mail from players is rejected
        // before any database read.
        if (!SYSTEM_SENDER.equals(mail.sender())) return false;
        // The body is read again from the table rather than taken from the passed record. A mail
        // whose attachment was already claimed no longer starts with ITEM_PREFIX, so it yields
        // false.
        String current = loadMessage(mail.id());
        if (current == null || !current.startsWith(ITEM_PREFIX)) return false;
        String data = current.substring(ITEM_PREFIX.length());
        ItemStack item = InventorySerializer.deserializeItem(
                data, plugin.getServer().m_206579_(), plugin.getLogger());
        // A null or m_41619_ result returns false before the player gets anything and before the
        // body is changed.
        if (item == null || item.m_41619_()) return false;
        if (!player.m_150109_().m_36054_(item)) {
            player.m_36176_(item, false);
        }
        // This runs only after the item was handed over, and the new text no longer begins with
        // ITEM_PREFIX.
        db.executeUpdate("UPDATE mail SET message = ? WHERE id = ?", "Item abgeholt.", mail.id());
        return true;
    }

    private String loadMessage(int mailId) {
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                     "SELECT message FROM mail WHERE id = ?", mailId);
             ResultSet rs = query.get()) {
            // Returns the first column of the matching row. It returns null after a SQL failure or
            // when no mail has that id.
            if (rs.next()) return rs.getString(1);
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load mail: " + e.getMessage());
        }
        return null;
    }

    private void notifyReceiver(UUID receiver) {
        // Only a receiver found in the server's player list gets the new-mail message. Receivers
        // who are not found get nothing here.
        ServerPlayer receiverPlayer = plugin.getServer().m_6846_().m_11259_(receiver);
        if (receiverPlayer != null) {
            plugin.getLocaleManager().send(receiverPlayer, "mail.new-mail");
        }
    }

    public List<MailMessage> getInbox(UUID uuid) {
        List<MailMessage> messages = new ArrayList<>();
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                     "SELECT * FROM mail WHERE receiver_uuid = ? ORDER BY sent_at DESC", uuid.toString());
             ResultSet rs = query.get()) {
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
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                     "SELECT * FROM mail WHERE receiver_uuid = ? AND read_status = FALSE ORDER BY sent_at DESC",
                     uuid.toString());
             ResultSet rs = query.get()) {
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
        // The receiver condition means a player can only delete mail addressed to them. A
        // non-matching owner deletes nothing.
        db.executeUpdate("DELETE FROM mail WHERE id = ? AND receiver_uuid = ?",
                mailId, ownerUuid.toString());
    }

    public void cleanupOldMail(int daysOld) {
        // The statement text comes from the database type for the given age. It runs on the async
        // executor, so the caller does not wait for it.
        String sql = db.getDatabaseType().mailCleanupSql(daysOld);
        db.executeAsync(() -> db.executeUpdate(sql));
    }

    public int getMailCount(UUID uuid) {
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                     "SELECT COUNT(*) FROM mail WHERE receiver_uuid = ?", uuid.toString());
             ResultSet rs = query.get()) {
            // The count is 0 when the query fails or returns no row.
            if (rs.next()) return rs.getInt(1);
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to count mail: " + e.getMessage());
        }
        return 0;
    }

    public int getUnreadCount(UUID uuid) {
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                     "SELECT COUNT(*) FROM mail WHERE receiver_uuid = ? AND read_status = FALSE",
                     uuid.toString());
             ResultSet rs = query.get()) {
            if (rs.next()) return rs.getInt(1);
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to count unread mail: " + e.getMessage());
        }
        return 0;
    }

    private MailMessage fromResultSet(ResultSet rs) throws SQLException {
        // sender_uuid and receiver_uuid must hold valid UUID strings, and sent_at is kept as the
        // raw column text.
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

    public record MailMessage(int id, UUID sender, UUID receiver,
                               String subject, String message,
                               boolean read, String sentAt) {}
}
