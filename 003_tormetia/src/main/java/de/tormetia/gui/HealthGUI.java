/*
 * Shows one player's vitals and current diseases, with a back button to the main menu. Missing
 * survival data is created on demand, and the menu is built only if that lookup then succeeds.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;
import de.tormetia.survival.Disease;
import de.tormetia.survival.SurvivalData;
import de.tormetia.util.FormatUtil;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

/** Zeigt Gesundheit & Status inkl. aktueller Krankheiten in einer 4er-Reihen-GUI. */
public final class HealthGUI {

    private HealthGUI() {}

    public static void open(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        SurvivalData data = plugin.getSurvivalManager().getData(player.m_20148_());
        // A player without survival data is initialized once and looked up again. If the result is
        // still null, the no-active-character message is sent and no menu opens.
        if (data == null) {
            plugin.getSurvivalManager().initPlayer(player);
            data = plugin.getSurvivalManager().getData(player.m_20148_());
        }
        if (data == null) {
            lm.send(player, "character.no-active");
            return;
        }

        // Four rows give 36 slots: the overview is at 4, diseases fill the third row, and the back
        // button is at 31. Values are formatted with %.0f, so a thirst of 17.6 shows as 18.
        Gui gui = new Gui(lm.legacy("gui.health.title"), 4);

        // Übersicht-Item (HP + Vitalwerte)
        gui.setItem(4, new ItemBuilder(Items.f_42436_)
                .name(lm.legacy("gui.health.overview.name"))
                .loreLine(lm.legacy("gui.health.overview.hp",
                        "current", FormatUtil.format("%.0f", player.m_21223_()),
                        "max", FormatUtil.format("%.0f", player.m_21233_())))
                .loreLine(lm.legacy("gui.health.overview.thirst", "value", FormatUtil.format("%.0f", data.getThirst())))
                .loreLine(lm.legacy("gui.health.overview.stamina", "value", FormatUtil.format("%.0f", data.getStamina())))
                .loreLine(lm.legacy("gui.health.overview.mana", "value", FormatUtil.format("%.0f", data.getMana())))
                .loreLine(lm.legacy("gui.health.overview.temp", "value", FormatUtil.format("%.0f", data.getTemperature())))
                .loreLine(lm.legacy("gui.health.overview.hunger", "value", FormatUtil.format("%.0f", data.getHunger())))
                .build());

        // Maps each disease to its remaining ticks. Only the first seven entries in the map's
        // iteration order get a slot; the rest are not shown.
        Map<Disease, Integer> diseases = plugin.getDiseaseManager().getDiseases(player.m_20148_());
        if (!diseases.isEmpty()) {
            // Krankheiten: bis zu 7 Slots in der dritten Reihe
            int[] slots = {19, 20, 21, 22, 23, 24, 25};
            int i = 0;
            for (var entry : diseases.entrySet()) {
                if (i >= slots.length) break;
                Disease disease = entry.getKey();
                // Ticks become seconds at 20 per second, but never less than 1. For example, 45
                // ticks show 2, and 10 ticks give 0 and show 1.
                int remainingTicks = entry.getValue();
                // Locale keys use the lower-cased enum name, so a constant SOME_NAME reads
                // disease.some_name.name and disease.some_name.message.
                String key = disease.name().toLowerCase();
                gui.setItem(slots[i], new ItemBuilder(Items.f_42592_)
                        .name("§c" + lm.legacy("disease." + key + ".name"))
                        .loreLine("§7" + lm.legacy("disease." + key + ".message"))
                        .loreLine(lm.legacy("gui.health.diseases.remaining",
                                "seconds", String.valueOf(Math.max(1, remainingTicks / 20))))
                        .build());
                i++;
            }
        } else {
            // With no diseases, a single placeholder sits in the middle of the third row, slot 22.
            gui.setItem(22, new ItemBuilder(Items.f_42540_)
                    .name(lm.legacy("gui.health.diseases.none-name"))
                    .loreLine(lm.legacy("gui.health.diseases.none-lore"))
                    .loreLine(lm.legacy("gui.main.item.health.lore-hint"))
                    .build());
        }

        gui.setItem(31, new ItemBuilder(Items.f_42412_)
                .name(lm.legacy("gui.common.back-main"))
                .build(), click -> MainMenu.open(plugin, player));
        gui.open(player);
    }
}
