/*
 * Shows a three-row menu with the player's account balance, the active character's balance when
 * one exists, and a button back to the main menu. Both amounts are read from the economy manager
 * when the menu opens and shown with its balance formatting.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.economy.EconomyManager;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

public final class BalanceGUI {

    private BalanceGUI() {}

    public static void open(TormeTia plugin, ServerPlayer player) {
        // This may be null; unlike the other menus, the balance screen still opens and only the
        // character slot is left out.
        GameCharacter character =
                plugin.getCharacterManager().getActiveCharacter(player.getUUID());
        EconomyManager eco = plugin.getEconomyManager();
        LocaleManager lm = plugin.getLocaleManager();

        Gui gui = new Gui(lm.legacy("gui.balance.title"), 3);

        // The account balance is keyed by the player's UUID and is always shown, whether or not a
        // character is active.
        double accountBal = eco.getAccountBalance(player.getUUID());
        gui.setItem(
                11,
                new ItemBuilder(Items.GOLD_BLOCK)
                        .name(lm.legacy("gui.balance.account.name"))
                        .loreLine(
                                lm.legacy(
                                        "gui.balance.account.amount",
                                        "amount",
                                        eco.formatBalance(accountBal)))
                        .loreLine(" ")
                        .loreLine(lm.legacy("gui.balance.account.lore"))
                        .build());

        if (character != null) {
            // The character balance is keyed by the character's id, so each character of one
            // player shows its own amount.
            double charBal = eco.getCharacterBalance(character.getId());
            gui.setItem(
                    15,
                    new ItemBuilder(Items.GOLD_INGOT)
                            .name(lm.legacy("gui.balance.character.name", "name", character.getName()))
                            .loreLine(
                                    lm.legacy(
                                            "gui.balance.character.amount",
                                            "amount",
                                            eco.formatBalance(charBal)))
                            .loreLine(" ")
                            .loreLine(lm.legacy("gui.balance.character.lore"))
                            .build());
        }

        gui.setItem(
                22,
                new ItemBuilder(Items.ARROW)
                        .name(lm.legacy("gui.common.back-main"))
                        .loreLine(lm.legacy("gui.common.click"))
                        .build(),
                click -> MainMenu.open(plugin, player));

        gui.open(player);
    }
}
