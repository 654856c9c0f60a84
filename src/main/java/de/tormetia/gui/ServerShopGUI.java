/*
 * Opens a six-row chest menu that sells the goods listed under items in the shops config, paid
 * from the active character's wallet. Each usable entry takes the next free slot, counting up from
 * 0 and never past 44. Slot 49 holds an arrow back to the main menu. A click withdraws the price
 * first, then hands over a copy of the goods and drops whatever does not fit, then confirms the
 * purchase.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.config.YamlConfig;
import de.tormetia.economy.EconomyManager;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;
import de.tormetia.util.ItemUtil;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Server-Shop: die Waren aus shops.yml, bezahlt aus der Charakter-Geldbörse. */
public final class ServerShopGUI {

    private ServerShopGUI() {}

    public static void open(TormeTia plugin, ServerPlayer player) {
        GameCharacter character = plugin.getCharacterManager().getActiveCharacter(player.getUUID());
        // Without an active character there is no wallet to charge, so no menu opens.
        if (character == null) return;
        LocaleManager lm = plugin.getLocaleManager();
        EconomyManager eco = plugin.getEconomyManager();
        YamlConfig shop = plugin.getConfigManager().get("shops");

        Gui gui = new Gui(lm.legacy("gui.server-shop.title"), 6);
        int slot = 0;
        for (String key : shop.getKeys("items")) {
            // Slots 45 to 53 form the bottom row used for navigation, so entries after the 45th
            // shown one are cut off.
            if (slot >= 45) break;
            String base = "items." + key;
            ItemStack goods = ItemUtil.stack(shop.getString(base + ".item"), shop.getInt(base + ".amount", 1));
            // An empty stack is skipped without using a slot, so later goods move up.
            if (goods.isEmpty()) continue;
            double price = shop.getDouble(base + ".price", 0);
            // For example an amount of 16 bread gives "16× Bread"; the same text is reused in the
            // purchase message.
            String name = goods.getCount() + "× " + goods.getHoverName().getString();
            gui.setItem(slot++, new ItemBuilder(goods.getItem()).name("§f" + name)
                    .loreLine(lm.legacy("gui.server-shop.price", "price", eco.formatBalance(price)))
                    .loreLine(" ")
                    .loreLine(lm.legacy("gui.server-shop.click")).build(), click -> {
                // Nothing is handed out unless the withdrawal succeeds. A missing price defaults
                // to 0.
                if (!eco.withdrawCharacter(character.getId(), price)) {
                    lm.send(player, "economy.not-enough");
                    return;
                }
                // A fresh copy is taken on each click because goods is shared by every later click
                // and the inventory add consumes the stack it is given.
                ItemStack bought = goods.copy();
                // Whatever did not fit stays in bought and is dropped at the player's feet.
                if (!player.getInventory().add(bought) && !bought.isEmpty()) {
                    player.drop(bought, false);
                }
                lm.send(player, "server-shop.bought", "item", name, "price", eco.formatBalance(price));
            });
        }

        gui.setItem(49, new ItemBuilder(Items.ARROW).name(lm.legacy("gui.common.back-main")).build(),
                click -> MainMenu.open(plugin, player));
        gui.open(player);
    }
}
