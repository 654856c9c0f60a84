/*
 * Builds the admin menus from localized titles and labels. The main menu lists online players and
 * starts a broadcast through chat input. A player's menu offers buttons that each run a
 * prommoadmin subcommand with the admin as the command source. resetCharacter changes the target's
 * active character in place and saves it through the character manager.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** Admin-Menü: Online-Spieler, pro Spieler die Admin-Befehle, Zurücksetzen eines Charakters. */
public final class AdminGUI {

    private AdminGUI() {}

    /** Online-Spieler (Klick: Spieler-Menü) und eine Rundnachricht per Chat-Eingabe. */
    public static void openMain(TormeTia plugin, ServerPlayer admin) {
        LocaleManager lm = plugin.getLocaleManager();
        // Six rows give 54 slots: heads take the first five rows, and the broadcast bell sits in
        // the bottom row.
        Gui gui = new Gui(lm.legacy("gui.admin.main.title"), 6);

        int slot = 0;
        for (ServerPlayer target : plugin.getOnlinePlayers()) {
            // Only the first 45 online players get a head; any beyond that are not shown.
            if (slot >= 45) break;
            // The click handler captures this target, so each head opens the menu for its own
            // player.
            gui.setItem(slot++, new ItemBuilder(Items.PLAYER_HEAD).head(target.getGameProfile())
                    .name("§e" + target.getGameProfile().getName())
                    .loreLine(lm.legacy("gui.admin.main.player-lore")).build(),
                    click -> openPlayerEdit(plugin, admin, target));
        }

        gui.setItem(49, new ItemBuilder(Items.BELL).name(lm.legacy("gui.admin.main.broadcast"))
                .loreLine(lm.legacy("gui.admin.main.broadcast-lore")).build(), click -> {
            // Chat input is armed for the admin before the menu closes, so the next chat line is
            // taken as the broadcast text after the prompt.
            plugin.getChatInputManager().startAdminBroadcast(admin.getUUID());
            admin.closeContainer();
            lm.send(admin, "admin.broadcast.prompt");
        });
        gui.open(admin);
    }

    /** Was die Admin-Befehle für einen Spieler tun, als Knöpfe; jeder führt den Befehl aus. */
    public static void openPlayerEdit(TormeTia plugin, ServerPlayer admin, ServerPlayer target) {
        LocaleManager lm = plugin.getLocaleManager();
        String name = target.getGameProfile().getName();
        // Four rows give 36 slots: action buttons sit in rows two and three, and the back arrow is
        // at 31.
        Gui gui = new Gui(lm.legacy("gui.admin.edit.title", "player", name), 4);

        action(plugin, gui, admin, 10, Items.GOLDEN_APPLE, "heal", "heal " + name);
        action(plugin, gui, admin, 11, Items.CHEST, "invsee", "invsee " + name);
        // Teleports the admin to the target, not the other way round.
        action(plugin, gui, admin, 12, Items.ENDER_PEARL, "teleport", "tp " + admin.getGameProfile().getName() + " " + name);
        action(plugin, gui, admin, 13, Items.GRASS_BLOCK, "survival", "gm " + name + " survival");
        action(plugin, gui, admin, 14, Items.COMMAND_BLOCK, "creative", "gm " + name + " creative");
        action(plugin, gui, admin, 15, Items.PAPER, "mute", "mute " + name);
        action(plugin, gui, admin, 16, Items.WRITABLE_BOOK, "unmute", "unmute " + name);
        action(plugin, gui, admin, 19, Items.EXPERIENCE_BOTTLE, "reset-xp", "reset " + name + " xp");
        action(plugin, gui, admin, 20, Items.ANVIL, "reset-level", "reset " + name + " level");
        action(plugin, gui, admin, 21, Items.TNT, "reset-all", "reset " + name + " all");
        action(plugin, gui, admin, 24, Items.LEATHER_BOOTS, "kick", "kick " + name);
        action(plugin, gui, admin, 25, Items.BARRIER, "ban", "ban " + name);

        gui.setItem(31, new ItemBuilder(Items.ARROW).name(lm.legacy("gui.admin.edit.back")).build(),
                click -> openMain(plugin, admin));
        gui.open(admin);
    }

    /**
     * The lore shows the exact subcommand, and a click runs prommoadmin through the server's
     * command dispatcher with the admin's own command source, so the normal command handling
     * decides the outcome.
     */
    private static void action(TormeTia plugin, Gui gui, ServerPlayer admin, int slot, Item icon, String key, String command) {
        gui.setItem(slot, new ItemBuilder(icon).name(plugin.getLocaleManager().legacy("gui.admin.edit." + key))
                .loreLine("§8/prommoadmin " + command).build(), click -> plugin.getServer().getCommands()
                .performPrefixedCommand(admin.createCommandSourceStack(), "prommoadmin " + command));
    }

    /**
     * Setzt den aktiven Charakter zurück: {@code level} auf Stufe 1, {@code xp} auf 0 XP,
     * {@code all} beides und die Werte auf das Maximum. false ohne aktiven Charakter.
     */
    public static boolean resetCharacter(TormeTia plugin, ServerPlayer target, String type) {
        GameCharacter character = plugin.getCharacterManager().getActiveCharacter(target.getUUID());
        if (character == null) return false;
        // Any type other than "xp" resets the level to 1, so "level", "all" and unknown strings
        // alike do this; experience is zeroed on every call.
        if (!type.equals("xp")) character.setLevel(1);
        character.setExperience(0);
        // Only "all" refills health, mana and stamina, using the maximums that come from race and
        // class.
        if (type.equals("all")) {
            character.setHealth(character.getMaxHealth());
            character.setMana(character.getMaxMana());
            character.setStamina(character.getMaxStamina());
        }
        // The character is changed in memory first and then saved once with every change applied.
        plugin.getCharacterManager().saveCharacter(character);
        return true;
    }
}
