/*
 * Exercises mail on a shared test server booted once with three characters and stopped after all
 * tests. It covers inbox order and the one-time claim of an item attachment, and checks that item
 * data sent by a player cannot be claimed. It also covers composing from a template, the 50-mail
 * limit, and admin cleanup by age and read state. Menus are driven by slot clicks, and the mail
 * table is then checked directly through the database manager.
 */
package de.tormetia.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.tormetia.Server;
import de.tormetia.database.DatabaseManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Mail: inbox and claim, compose, cleanup. */
class MailTest {
    @TempDir static Path dir;
    static Server server;
    static UUID alex, bob, carl;

    @BeforeAll
    static void boot() {
        server = new Server(dir);
        server.newCharacter("Alex", true, 11, 10, 10, 10);
        server.newCharacter("Bob", false, 11, 11, 11, 11);
        server.newCharacter("Carl", false, 11, 12, 12, 12);
        alex = uuid("Alex");
        bob = uuid("Bob");
        carl = uuid("Carl");
    }

    @AfterAll
    static void stop() { server.run("stop"); }

    static UUID uuid(String name) { return server.core().getServer().getPlayerList().getPlayerByName(name).getUUID(); }

    static DatabaseManager db() { return server.core().getDatabaseManager(); }

    /**
     * Switches to the player, closes any open menu and opens the inbox from main menu slot 30.
     */
    static String openInbox(String name) { return server.run("as " + name, "close", "/tormetia", "click 30", "tick 2"); }

    @Test
    void inboxShowsNewestFirstAndAnAttachmentIsClaimedOnce() {
        MailManager mail = server.core().getMailManager();
        // both in the same second: the later one must still come first
        assertTrue(mail.sendItemReturnMail(alex, "Auktion abgelaufen: diamond", new ItemStack(Items.DIAMOND, 3)));
        assertTrue(mail.sendItemReturnMail(alex, "Auktion abgelaufen: emerald", new ItemStack(Items.EMERALD, 2)));
        String inbox = openInbox("Alex");
        assertTrue(inbox.contains("slot 0: writable_book x1 \"✉ Auktion abgelaufen: emerald\" | From: Server"), inbox);
        assertTrue(inbox.contains("slot 1: writable_book x1 \"✉ Auktion abgelaufen: diamond\""), inbox);

        // Opening the unread emerald mail claims its attachment: the message text is replaced,
        // read_status becomes 1 and the emeralds go to the inventory.
        String read = server.run("click 0", "tick 2");
        assertTrue(read.contains("[to Alex] [TormeTia] You received the attached item."), read);
        assertTrue(read.contains("| Item abgeholt.") && !read.contains("ITEM:"), "the read view after the claim: " + read);
        String first = server.run("inv");
        assertTrue(first.contains(": emerald x2"), first);
        assertEquals("Item abgeholt.", db().queryString(
                "SELECT message FROM mail WHERE subject = 'Auktion abgelaufen: emerald'"));
        assertEquals(1, db().queryInt("SELECT read_status FROM mail WHERE subject = 'Auktion abgelaufen: emerald'"));

        // Slot 22 leads from the read view back to the inbox; the same mail, now shown as paper,
        // gives nothing when opened again.
        String again = server.run("click 22", "tick 1", "click 0", "tick 2");
        assertTrue(again.contains("slot 0: paper x1 \"Auktion abgelaufen: emerald\""), again);
        assertFalse(again.contains("received the attached item"), again);
        String inv = server.run("inv");
        // Exactly one inventory line may mention emeralds.
        assertEquals(1, inv.split("emerald").length - 1, inv);
    }

    @Test
    void anItemMailFromAPlayerIsNotClaimable() {
        // The message has the same ITEM: prefix and serialized item as a return mail, but the
        // sender is a player, so opening it must give no item.
        String data = "ITEM:" + de.tormetia.util.InventorySerializer.serializeItem(new ItemStack(Items.GOLD_INGOT, 5),
                server.core().getServer().registryAccess());
        assertTrue(server.core().getMailManager().sendMailSync(carl, bob, "Geschenk", data));
        openInbox("Bob");
        String out = server.run("click 0", "tick 2", "inv");
        assertFalse(out.contains("received the attached item"), out);
        assertFalse(out.contains("gold_ingot"), out);
    }

    @Test
    void composeSendsATemplateAndAFullInboxIsRefused() {
        server.run("as Bob", "close", "/tormetia", "click 30", "tick 2");
        // Slot 49 of the inbox opens the recipient picker, which lists the other players as heads
        // and leaves out the sender.
        String picker = server.run("click 49");
        assertTrue(picker.contains("slot 0: player_head x1 \"Alex\""), picker);
        assertFalse(picker.contains("\"Bob\""), picker);
        // Picks the first head, Alex, then the template at slot 13, whose text is stored as the
        // message.
        String sent = server.run("click 0", "click 13", "tick 2");
        assertTrue(sent.contains("[to Bob] [TormeTia] Mail sent."), sent);
        assertTrue(sent.contains("[to Alex] [TormeTia] You have new mail!"), sent);
        assertEquals("Hast du Interesse an einem Handel?", db().queryString(
                "SELECT message FROM mail WHERE sender_uuid = ? AND receiver_uuid = ?", bob.toString(), alex.toString()));

        // Carl's inbox is filled up to the limit of 50
        for (int i = server.core().getMailManager().getMailCount(carl); i < 50; i++) {
            db().executeUpdate("INSERT INTO mail (sender_uuid, receiver_uuid, subject, message) VALUES (?, ?, 'x', 'x')",
                    alex.toString(), carl.toString());
        }
        // Picker slot 1 is Carl this time and slot 11 another template; the send is refused and
        // the count stays at the limit.
        String full = server.run("as Bob", "close", "/tormetia", "click 30", "tick 2", "click 49", "click 1", "click 11",
                "tick 2");
        assertTrue(full.contains("[to Bob] [TormeTia] The recipient's mailbox is full."), full);
        assertFalse(full.contains("[to Carl] [TormeTia] You have new mail"), full);
        assertEquals(50, server.core().getMailManager().getMailCount(carl));
    }

    @Test
    void cleanupDeletesOnlyReadMailOlderThanTheDays() {
        UUID dave = UUID.randomUUID();
        // sent_at uses SQLite's datetime modifier, so each row can be backdated by days, for a
        // random receiver no other test uses.
        String insert = "INSERT INTO mail (sender_uuid, receiver_uuid, subject, message, read_status, sent_at) "
                + "VALUES (?, ?, ?, 'x', ?, datetime('now', ?))";
        db().executeUpdate(insert, alex.toString(), dave.toString(), "read-40", true, "-40 days");
        db().executeUpdate(insert, alex.toString(), dave.toString(), "unread-40", false, "-40 days");
        db().executeUpdate(insert, alex.toString(), dave.toString(), "read-10", true, "-10 days");
        String count = "SELECT COUNT(*) FROM mail WHERE receiver_uuid = ? AND subject = ?";

        // Without an argument cleanup uses 30 days, so only the read mail older than that goes
        // while the 10-day one stays.
        String out = server.run("as Alex", "/prommoadmin cleanup", "tick 2");
        assertTrue(out.contains("[to Alex] [TormeTia] Deleted mail older than 30 days."), out);
        assertEquals(0, db().queryInt(count, dave.toString(), "read-40"));
        assertEquals(1, db().queryInt(count, dave.toString(), "read-10"));

        // With 5 days the 10-day read mail goes too, while the 40-day unread one stays.
        server.run("/prommoadmin cleanup 5", "tick 2");
        assertEquals(0, db().queryInt(count, dave.toString(), "read-10"));
        assertEquals(1, db().queryInt(count, dave.toString(), "unread-40"));

        // Run as Bob with 0 days, the command is rejected and nothing more is deleted.
        assertTrue(server.run("as Bob", "/prommoadmin cleanup 0").contains("Unknown or incomplete command"));
        assertEquals(1, db().queryInt(count, dave.toString(), "unread-40"));
    }
}
