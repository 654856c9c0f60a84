/*
 * Opens a six-row, view-only snapshot of another player's inventory for an admin. The main
 * inventory, hotbar, armour and offhand are copied into the menu, with a separator row and a back
 * button to the admin's player-edit screen. Each stack is copied when the menu opens, so later
 * changes to the target's inventory don't show until it is reopened.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.Text;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/** Inventar-Ansicht eines Spielers (nur Anschauen). */
public final class InvseeGUI {

    private InvseeGUI() {}

    public static void open(TormeTia plugin, ServerPlayer admin, ServerPlayer target) {
        LocaleManager lm = plugin.getLocaleManager();
        Inventory inv = target.getInventory();

        Gui gui = new Gui(lm.legacy("gui.admin.invsee.title", "player", target.getGameProfile().getName()), 6);

        ItemStack filler = new ItemBuilder(Items.GRAY_STAINED_GLASS_PANE).name(" ").build();
        // Slots 36 to 44 form a separator row between the inventory and the equipment. Each pane
        // is its own copy of the filler.
        for (int i = 36; i < 45; i++) gui.setItem(i, filler.copy());

        // Hauptinventar: inv 9-35 → GUI 0-26; Hotbar: inv 0-8 → GUI 27-35.
        for (int i = 9; i < 36; i++) gui.setItem(i - 9, inv.getItem(i).copy());
        // Placing the hotbar below the main inventory matches the order of the player's own
        // inventory screen.
        for (int i = 0; i < 9; i++) gui.setItem(27 + i, inv.getItem(i).copy());

        // Equipment row: armour in slots 45 to 48 and the offhand in 50, leaving 49 free.
        gui.setItem(45, labeled(lm, target.getItemBySlot(EquipmentSlot.HEAD).copy(), "gui.admin.invsee.helmet"));
        gui.setItem(46, labeled(lm, target.getItemBySlot(EquipmentSlot.CHEST).copy(), "gui.admin.invsee.chestplate"));
        gui.setItem(47, labeled(lm, target.getItemBySlot(EquipmentSlot.LEGS).copy(), "gui.admin.invsee.leggings"));
        gui.setItem(48, labeled(lm, target.getItemBySlot(EquipmentSlot.FEET).copy(), "gui.admin.invsee.boots"));
        gui.setItem(50, labeled(lm, target.getOffhandItem().copy(), "gui.admin.invsee.offhand"));

        gui.setItem(53, new ItemBuilder(Items.ARROW).name(lm.legacy("gui.admin.edit.back")).build(),
                click -> AdminGUI.openPlayerEdit(plugin, admin, target));

        gui.open(admin);
        lm.send(admin, "admin.invsee.success", "player", target.getGameProfile().getName());
    }

    /**
     * Turns one equipment stack into a labelled display item. An empty slot becomes a barrier
     * carrying the label; otherwise a copy is renamed to the label and gets two viewing lines
     * placed before its own lore.
     */
    private static ItemStack labeled(LocaleManager lm, ItemStack stack, String labelKey) {
        if (stack.isEmpty()) {
            return new ItemBuilder(Items.BARRIER)
                    .name(lm.legacy(labelKey))
                    .loreLine("§8—")
                    .build();
        }
        ItemStack copy = stack.copy();
        // Custom item names render in italics by default in Minecraft, so italics are switched off
        // to match normal item text.
        copy.set(DataComponents.CUSTOM_NAME, Text.parse(lm.legacy(labelKey))
                .withStyle(s -> s.withItalic(false)));

        // Vorhandene Lore sichern, Sichthinweise voranstellen.
        ItemLore existingLore = copy.get(DataComponents.LORE);
        List<Component> lines = new ArrayList<>();
        // The stack count goes first, so 16 arrows show "x16".
        lines.add(Text.parse("§7x" + copy.getCount()).withStyle(s -> s.withItalic(false)));
        lines.add(Text.parse("§8" + lm.legacy("gui.admin.invsee.view-only"))
                .withStyle(s -> s.withItalic(false)));
        // The item's existing lore is kept after the two added lines, so enchantment notes or
        // other lore stay visible.
        if (existingLore != null) lines.addAll(existingLore.lines());
        copy.set(DataComponents.LORE, new ItemLore(lines));
        return copy;
    }
}
