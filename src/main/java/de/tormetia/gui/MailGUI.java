/*
 * Drives the player's mail screens: an inbox listing, a single-mail view, a picker of online
 * recipients and a template picker that sends a fixed message. Each screen is a new Gui built from
 * MailManager data when it opens. Click handlers move between screens by calling the other open
 * methods, so every return path rebuilds its view from current data. Sending, marking as read and
 * attachment claims go through MailManager; this class only chooses which call to make and which
 * message key to show the player.
 */
package de.tormetia.gui;

import com.mojang.authlib.GameProfile;

import de.tormetia.TormeTia;
import de.tormetia.locale.LocaleManager;
import de.tormetia.mail.MailManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Inbox / read / compose views for the in-game mail system. The sender name
 * lookup uses the online player list and then the server profile cache.
 */
public final class MailGUI {
    private MailGUI() {}

    public static void openInbox(TormeTia plugin, ServerPlayer player) {
        List<MailManager.MailMessage> inbox = plugin.getMailManager().getInbox(player.getUUID());
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.mail.title.inbox"), 6);

        // Inbox entries fill slots 0 to 44 in list order. With 60 mails, entries 45 to 59 get no
        // slot and cannot be reached from this screen.
        for (int i = 0; i < Math.min(45, inbox.size()); i++) {
            final MailManager.MailMessage mail = inbox.get(i);
            // The read flag picks both the icon and the name prefix, so unread mail is marked in
            // two ways.
            Item mat = mail.read() ? Items.PAPER : Items.WRITABLE_BOOK;
            String prefix = mail.read() ? lm.legacy("gui.mail.inbox.read-prefix")
                    : lm.legacy("gui.mail.inbox.new-prefix");

            // The mail captured by the handler is a snapshot from when the inbox was built. After
            // acting on it, the handler fetches the inbox again and matches by id; if no match is
            // found, the old snapshot is shown instead.
            gui.setItem(i, new ItemBuilder(mat)
                    .name(prefix + mail.subject())
                    .loreLine(lm.legacy("gui.mail.inbox.from", "sender", resolveName(plugin, mail.sender(), lm)))
                    .loreLine(lm.legacy("gui.mail.inbox.date", "date", mail.sentAt()))
                    .loreLine("")
                    .loreLine(lm.legacy("gui.mail.inbox.click-read"))
                    .build(), click -> {
                // Marking as read runs before the refetch, so the view that opens already carries
                // read status. The claim is tried only for messages beginning with "ITEM:". The
                // claimed notice is sent only when claimItemAttachment returns true, and the read
                // view opens even after a failed claim.
                if (!mail.read()) plugin.getMailManager().markAsRead(mail.id());
                // One-click attachment claim for mails whose message starts with "ITEM:".
                if (mail.message() != null && mail.message().startsWith("ITEM:")
                        && plugin.getMailManager().claimItemAttachment(player, mail)) {
                    plugin.getLocaleManager().send(player, "mail.item-claimed");
                }
                // Read the mail again: a claim has changed its text.
                openRead(plugin, player, plugin.getMailManager().getInbox(player.getUUID()).stream()
                        .filter(m -> m.id() == mail.id()).findFirst().orElse(mail));
            });
        }

        gui.setItem(49, new ItemBuilder(Items.FEATHER)
                .name(lm.legacy("gui.mail.compose.name"))
                .loreLine(lm.legacy("gui.mail.compose.lore-1"))
                .loreLine("")
                .loreLine(lm.legacy("gui.mail.compose.lore-click"))
                .build(), click -> openComposePlayerSelect(plugin, player));

        gui.open(player);
    }

    public static void openRead(TormeTia plugin, ServerPlayer player, MailManager.MailMessage mail) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.mail.title.read"), 3);

        // Slot 4 of this three-row view holds the whole mail, with the body as one truncated lore
        // line.
        gui.setItem(4, new ItemBuilder(Items.WRITABLE_BOOK)
                .name("§e" + mail.subject())
                .loreLine(lm.legacy("gui.mail.inbox.from", "sender", resolveName(plugin, mail.sender(), lm)))
                .loreLine(lm.legacy("gui.mail.inbox.date", "date", mail.sentAt()))
                .loreLine("")
                .loreLine(truncate(mail.message(), 80))
                .build());

        // Despite the label key, the arrow returns to the inbox, which is rebuilt and so shows
        // current read state.
        gui.setItem(22, new ItemBuilder(Items.ARROW).name(lm.legacy("gui.common.back-main")).build(),
                click -> openInbox(plugin, player));

        gui.open(player);
    }

    public static void openComposePlayerSelect(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.mail.title.compose"), 6);

        // slot counts placed heads only, so skipping the viewer leaves no gap in the grid.
        int slot = 0;
        for (ServerPlayer target : plugin.getOnlinePlayers()) {
            if (target.getUUID().equals(player.getUUID())) continue;
            // The check stops after 45 heads, keeping recipients in slots 0 to 44 and clear of the
            // arrow at 49.
            if (slot >= 45) break;
            // Captured for the click handler so the template screen knows which recipient was
            // chosen.
            final UUID targetUuid = target.getUUID();
            gui.setItem(slot++, new ItemBuilder(Items.PLAYER_HEAD)
                    .head(target.getGameProfile())
                    .name("§e" + target.getGameProfile().getName())
                    .loreLine(lm.legacy("gui.common.click-select"))
                    .build(), click -> openTemplateSelect(plugin, player, targetUuid));
        }

        gui.setItem(49, new ItemBuilder(Items.ARROW).name(lm.legacy("gui.common.back-main")).build(),
                click -> openInbox(plugin, player));
        gui.open(player);
    }

    /**
     * Offers three fixed templates whose subjects and bodies are hard-coded German text rather
     * than locale keys. Clicking one sends it at once, with no confirmation step.
     */
    private static void openTemplateSelect(TormeTia plugin, ServerPlayer player, UUID target) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.mail.title.template"), 3);

        gui.setItem(11, new ItemBuilder(Items.PAPER)
                .name(lm.legacy("gui.mail.template.greetings.name"))
                .loreLine(lm.legacy("gui.mail.template.greetings.lore"))
                .loreLine(lm.legacy("gui.common.click"))
                .build(), click -> send(plugin, player, target, "Grüße", "Hallo! Ich wollte mich kurz melden."));

        gui.setItem(13, new ItemBuilder(Items.MAP)
                .name(lm.legacy("gui.mail.template.trade.name"))
                .loreLine(lm.legacy("gui.mail.template.trade.lore"))
                .loreLine(lm.legacy("gui.common.click"))
                .build(), click -> send(plugin, player, target, "Handelsanfrage", "Hast du Interesse an einem Handel?"));

        gui.setItem(15, new ItemBuilder(Items.BELL)
                .name(lm.legacy("gui.mail.template.help.name"))
                .loreLine(lm.legacy("gui.mail.template.help.lore"))
                .loreLine(lm.legacy("gui.common.click"))
                .build(), click -> send(plugin, player, target, "Hilfe", "Kannst du mir bitte helfen?"));

        // Going back rebuilds the recipient list, so players who have left in the meantime drop
        // out of it.
        gui.setItem(22, new ItemBuilder(Items.ARROW).name(lm.legacy("gui.common.back-main")).build(),
                click -> openComposePlayerSelect(plugin, player));
        gui.open(player);
    }

    /**
     * A false return from sendMail is reported as a full inbox. Either way, the sender ends up
     * back on their own inbox.
     */
    private static void send(TormeTia plugin, ServerPlayer player, UUID target, String subject, String message) {
        if (plugin.getMailManager().sendMail(player.getUUID(), target, subject, message)) {
            plugin.getLocaleManager().send(player, "mail.sent");
        } else {
            plugin.getLocaleManager().send(player, "mail.inbox-full");
        }
        openInbox(plugin, player);
    }

    /**
     * Tries the system sender constant first, then an online player, then the server profile cache
     * if the server has one, and finally the localized unknown label.
     */
    private static String resolveName(TormeTia plugin, UUID uuid, LocaleManager lm) {
        if (MailManager.SYSTEM_SENDER.equals(uuid)) return lm.legacy("gui.mail.system-sender");
        ServerPlayer online = plugin.getServer().getPlayerList().getPlayer(uuid);
        if (online != null) return online.getGameProfile().getName();
        Optional<GameProfile> cached = plugin.getServer().getProfileCache() != null
                ? plugin.getServer().getProfileCache().get(uuid) : Optional.empty();
        return cached.map(GameProfile::getName).orElse(lm.legacy("gui.common.unknown"));
    }

    /**
     * Null becomes an empty string; longer text is cut to max characters plus "...". For example,
     * a 100-character message shows its first 80 characters followed by "...", while an
     * 80-character one is shown unchanged.
     */
    private static String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max) + "...";
    }
}
