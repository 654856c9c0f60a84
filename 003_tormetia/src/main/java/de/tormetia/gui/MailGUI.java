/*
 * Builds the chest-style mail screens and chains them together through click handlers. The inbox
 * shows up to 45 messages and opens a read view for any of them. The compose flow lists online
 * recipients, then offers three fixed templates, and sending always ends back in the inbox. Each
 * screen is a new Gui built from what the mail manager returns at that moment, so nothing is
 * carried between screens except the player, the plugin and, while composing, the chosen
 * recipient's UUID.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MailGUI {

    /**
     * Only static screen builders live here, so instances are blocked.
     */
    private MailGUI() {}

    /**
     * Uses a six-row screen of 54 slots. Messages fill slots 0 to 44 in the order getInbox returns
     * them, and slot 49 holds the compose button.
     */
    public static void openInbox(TormeTia plugin, ServerPlayer player) {
        List<MailManager.MailMessage> inbox = plugin.getMailManager().getInbox(player.m_20148_());
        var lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.mail.title.inbox"), 6);
        // The cap of 45 keeps messages out of the bottom row. With 60 messages, only the first 45
        // in inbox order appear and the rest are not reachable from this screen.
        for (int i = 0; i < Math.min(45, inbox.size()); i++) {
            MailManager.MailMessage mail = inbox.get(i);
            // Read state picks both the icon and the name prefix. It is read when the screen is
            // built, so an icon only changes once the inbox is rebuilt.
            Item mat = mail.read() ? Items.f_42516_ : Items.f_42614_;
            String prefix = mail.read() ? lm.legacy("gui.mail.inbox.read-prefix") : lm.legacy("gui.mail.inbox.new-prefix");

            ItemStack item = new ItemBuilder(mat)
                    .name(prefix + mail.subject())
                    .loreLine(lm.legacy("gui.mail.inbox.from", "sender", resolveName(plugin, mail.sender(), lm)))
                    .loreLine(lm.legacy("gui.mail.inbox.date", "date", mail.sentAt()))
                    .loreLine("")
                    .loreLine(lm.legacy("gui.mail.inbox.click-read"))
                    .build();

            // The handler uses the message as it was when the inbox was built. It marks the
            // message read only if it was unread. For bodies starting with "ITEM:" it tries to
            // claim the attachment, reporting success only, since a failed claim shows no message.
            // It then always opens the read view.
            gui.setItem(i, item, click -> {
                if (!mail.read()) plugin.getMailManager().markAsRead(mail.id());
                if (mail.message() != null && mail.message().startsWith("ITEM:")) {
                    if (plugin.getMailManager().claimItemAttachment(player, mail)) {
                        plugin.getLocaleManager().send(player, "mail.item-claimed");
                    }
                }
                openRead(plugin, player, mail);
            });
        }

        gui.setItem(49, new ItemBuilder(Items.f_42402_)
                        .name(lm.legacy("gui.mail.compose.name"))
                        .loreLine(lm.legacy("gui.mail.compose.lore-1"))
                        .loreLine("")
                        .loreLine(lm.legacy("gui.mail.compose.lore-click"))
                        .build(),
                click -> openComposePlayerSelect(plugin, player));

        gui.open(player);
    }

    /**
     * Uses a three-row screen with the message at slot 4. The body is cut to 80 characters for a
     * single lore line, and slot 22 returns to the inbox.
     */
    public static void openRead(TormeTia plugin, ServerPlayer player, MailManager.MailMessage mail) {
        var lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.mail.title.read"), 3);
        gui.setItem(4, new ItemBuilder(Items.f_42614_)
                .name("§e" + mail.subject())
                .loreLine(lm.legacy("gui.mail.inbox.from", "sender", resolveName(plugin, mail.sender(), lm)))
                .loreLine(lm.legacy("gui.mail.inbox.date", "date", mail.sentAt()))
                .loreLine("")
                .loreLine(truncate(mail.message(), 80))
                .build());
        gui.setItem(22, new ItemBuilder(Items.f_42412_).name(lm.legacy("gui.common.back-main")).build(),
                click -> openInbox(plugin, player));
        gui.open(player);
    }

    /**
     * Lists online players other than the viewer as heads in slots 0 to 44. The target's UUID is
     * copied per loop pass so each click handler keeps its own recipient.
     */
    public static void openComposePlayerSelect(TormeTia plugin, ServerPlayer player) {
        var lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.mail.title.compose"), 6);
        int slot = 0;
        for (ServerPlayer target : plugin.getOnlinePlayers()) {
            if (target.m_20148_().equals(player.m_20148_())) continue;
            // The self check runs before this cap and before slot++, so skipping the viewer leaves
            // no gap and uses up no slot.
            if (slot >= 45) break;

            UUID targetUuid = target.m_20148_();
            ItemStack head = new ItemBuilder(Items.f_42680_)
                    .head(target.m_36316_())
                    .name("§e" + target.m_36316_().getName())
                    .loreLine(lm.legacy("gui.common.click-select"))
                    .build();

            gui.setItem(slot++, head, click -> openTemplateSelect(plugin, player, targetUuid));
        }

        gui.setItem(49, new ItemBuilder(Items.f_42412_).name(lm.legacy("gui.common.back-main")).build(),
                click -> openInbox(plugin, player));
        gui.open(player);
    }

    /**
     * Three templates sit at slots 11, 13 and 15, each sending a fixed subject and body at once on
     * click. Slot 22 goes back to the recipient list, not the inbox.
     */
    private static void openTemplateSelect(TormeTia plugin, ServerPlayer player, UUID target) {
        var lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.mail.title.template"), 3);

        gui.setItem(11, new ItemBuilder(Items.f_42516_)
                        .name(lm.legacy("gui.mail.template.greetings.name"))
                        .loreLine(lm.legacy("gui.mail.template.greetings.lore"))
                        .loreLine(lm.legacy("gui.common.click"))
                        .build(),
                click -> send(plugin, player, target, "Grüße", "Hallo! Ich wollte mich kurz melden."));

        gui.setItem(13, new ItemBuilder(Items.f_42676_)
                        .name(lm.legacy("gui.mail.template.trade.name"))
                        .loreLine(lm.legacy("gui.mail.template.trade.lore"))
                        .loreLine(lm.legacy("gui.common.click"))
                        .build(),
                click -> send(plugin, player, target, "Handelsanfrage", "Hast du Interesse an einem Handel?"));

        gui.setItem(15, new ItemBuilder(Items.f_42777_)
                        .name(lm.legacy("gui.mail.template.help.name"))
                        .loreLine(lm.legacy("gui.mail.template.help.lore"))
                        .loreLine(lm.legacy("gui.common.click"))
                        .build(),
                click -> send(plugin, player, target, "Hilfe", "Kannst du mir bitte helfen?"));

        gui.setItem(22, new ItemBuilder(Items.f_42412_).name(lm.legacy("gui.common.back-main")).build(),
                click -> openComposePlayerSelect(plugin, player));
        gui.open(player);
    }

    /**
     * Every false result from sendMail is reported as a full inbox. Either way the inbox is
     * reopened afterwards.
     */
    private static void send(TormeTia plugin, ServerPlayer player, UUID target, String subject, String message) {
        if (plugin.getMailManager().sendMail(player.m_20148_(), target, subject, message)) {
            plugin.getLocaleManager().send(player, "mail.sent");
        } else {
            plugin.getLocaleManager().send(player, "mail.inbox-full");
        }
        openInbox(plugin, player);
    }

    /**
     * Resolves a sender in this order: the system sender constant, then an online player with that
     * UUID, then the server's profile cache, then the localized unknown text. An offline player
     * whose profile is cached shows the cached name.
     */
    private static String resolveName(TormeTia plugin, UUID uuid, LocaleManager lm) {
        if (MailManager.SYSTEM_SENDER.equals(uuid)) return lm.legacy("gui.mail.system-sender");
        ServerPlayer online = plugin.getServer().m_6846_().m_11259_(uuid);
        if (online != null) return online.m_36316_().getName();
        // The profile cache can be null, and in that case the lookup is skipped and the name falls
        // through to unknown.
        Optional<GameProfile> cached = plugin.getServer().m_129927_() != null
                ? plugin.getServer().m_129927_().m_11002_(uuid)
                : Optional.empty();
        return cached.map(GameProfile::getName).orElse(lm.legacy("gui.common.unknown"));
    }

    /**
     * A null body gives an empty line. A 100-character text with max 80 becomes its first 80
     * characters plus "...", which is 83 characters. Text of exactly 80 characters is returned
     * unchanged.
     */
    private static String truncate(String text, int max) {
        if (text == null) return "";
        return text.length() <= max ? text : text.substring(0, max) + "...";
    }
}
