/*
 * Builds a six-row admin view of another player's inventory. The 27 main slots fill rows 1–3 and
 * the hotbar fills row 4. A filler row separates these from the equipment row, and a back button
 * returns to the player edit screen. Inventory items are placed without click handlers. Equipment
 * goes through labeled, which names each piece after its slot and adds a view-only note.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.Text;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Invsee-Viewer für Admins: zeigt fremdes Inventar und Rüstung in einer 6er-Reihen-GUI. */
public final class InvseeGUI {

    private InvseeGUI() {}

    public static void open(TormeTia plugin, ServerPlayer admin, ServerPlayer target) {
        LocaleManager lm = plugin.getLocaleManager();
        Inventory inv = target.m_150109_();
        Gui gui = new Gui(lm.legacy("gui.admin.invsee.title", "player", target.m_36316_().getName()), 6);

        // Trennreihe (Reihe 5/6)
        ItemStack filler = new ItemBuilder(Items.f_42183_).name(" ").build();
        // Slots 36–44 (row 5) are filler, and each slot gets its own m_41777_ result rather than
        // the shared filler stack.
        for (int i = 36; i < 45; i++) gui.setItem(i, filler.m_41777_());

        // Hauptinventar: MC-Index 9..35 → GUI 0..26
        for (int i = 9; i < 36; i++) gui.setItem(i - 9, inv.m_8020_(i).m_41777_());
        // Hotbar: MC-Index 0..8 → GUI 27..35
        for (int i = 0; i < 9; i++) gui.setItem(27 + i, inv.m_8020_(i).m_41777_());

        // Slots 45–48 hold head through feet and 50 holds the offhand; slots 49, 51 and 52 stay
        // unset.
        gui.setItem(45, labeled(lm, target.m_6844_(EquipmentSlot.HEAD).m_41777_(), "gui.admin.invsee.helmet"));
        gui.setItem(46, labeled(lm, target.m_6844_(EquipmentSlot.CHEST).m_41777_(), "gui.admin.invsee.chestplate"));
        gui.setItem(47, labeled(lm, target.m_6844_(EquipmentSlot.LEGS).m_41777_(), "gui.admin.invsee.leggings"));
        gui.setItem(48, labeled(lm, target.m_6844_(EquipmentSlot.FEET).m_41777_(), "gui.admin.invsee.boots"));
        gui.setItem(50, labeled(lm, target.m_21206_().m_41777_(), "gui.admin.invsee.offhand"));

        gui.setItem(53, new ItemBuilder(Items.f_42412_).name(lm.legacy("gui.admin.edit.back")).build(),
                click -> AdminGUI.openPlayerEdit(plugin, admin, target));
        gui.open(admin);
        lm.send(admin, "admin.invsee.success", "player", target.m_36316_().getName());
    }

    private static ItemStack labeled(LocaleManager lm, ItemStack stack, String labelKey) {
        // When m_41619_ is true, a placeholder item carries the slot label and a dash, so the slot
        // is still identified.
        if (stack.m_41619_()) {
            return new ItemBuilder(Items.f_42127_).name(lm.legacy(labelKey)).loreLine("§8\u2014").build();
        }
        ItemStack copy = stack.m_41777_();
        // The label replaces the item's name, and italics are switched off on it and on each added
        // lore line.
        copy.m_41714_(Text.parse(lm.legacy(labelKey)).m_6881_()
                .m_130938_(s -> s.m_131155_(false)));
        List<Component> lines = new ArrayList<>();
        // The new lore starts with the stack count (for example x16), then the view-only note,
        // then any lore the item already had.
        lines.add(Text.parse("§7x" + copy.m_41613_()).m_6881_().m_130938_(s -> s.m_131155_(false)));
        lines.add(Text.parse("§8" + lm.legacy("gui.admin.invsee.view-only")).m_6881_().m_130938_(s -> s.m_131155_(false)));
        lines.addAll(ItemBuilder.getLore(copy));
        ItemBuilder.setLore(copy, lines);
        return copy;
    }
}
