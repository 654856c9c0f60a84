/*
 * Shows one player's survival statistics and diseases in a menu and lets them pay to cure one
 * disease or all of them. open reads the survival data and the disease map, then places a stats
 * item when data exists, plus either up to seven clickable disease entries and a cure-all button
 * or a healthy marker when the map is empty. Cure clicks withdraw a fixed price from the active
 * character's account, call the disease manager, send a message and reopen the menu to show what
 * remains.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;
import de.tormetia.survival.Disease;
import de.tormetia.survival.SurvivalData;
import de.tormetia.util.FormatUtil;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

public final class HealthGUI {

    /**
     * Flat prices per single cure and per cure-all, regardless of which or how many diseases are
     * present; both are charged to the character's account, not the player account used by
     * cosmetic purchases.
     */
    private static final double CURE_COST = 100.0;
    private static final double CURE_ALL_COST = 500.0;

    private HealthGUI() {
    }

    public static void open(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        UUID uuid = player.getUUID();

        SurvivalData data = plugin.getSurvivalManager().getData(uuid);
        Map<Disease, Integer> diseases = plugin.getDiseaseManager().getDiseases(uuid);

        Gui gui = new Gui(lm.legacy("gui.health.title"), 6);

        // Without survival data the stats item at slot 4 is left out, and the rest of the menu is
        // still built.
        if (data != null) {
            gui.setItem(4, new ItemBuilder(Items.APPLE)
                    .name(lm.legacy("gui.health.stats.name"))
                    .loreLine(lm.legacy("gui.health.stats.thirst", "value", FormatUtil.format("%.0f", data.getThirst())))
                    .loreLine(lm.legacy("gui.health.stats.temperature", "value", FormatUtil.format("%.1f", data.getTemperature())))
                    .loreLine(lm.legacy("gui.health.stats.stamina", "value", FormatUtil.format("%.0f", data.getStamina())))
                    .loreLine(lm.legacy("gui.health.stats.mana", "value", FormatUtil.format("%.0f", data.getMana())))
                    .build());
        }

        if (!diseases.isEmpty()) {
            // Disease entries use slots 19 to 25 inclusive, so at most seven are shown; any
            // further diseases get no entry of their own but are still removed by cure-all.
            int slot = 19;
            for (Disease disease : diseases.keySet()) {
                if (slot > 25) {
                    break;
                }
                // The locale key is built from the lowercased constant name; for example, a
                // constant FOO_BAR reads disease.foo_bar.name.
                String typeKey = disease.name().toLowerCase();
                String name = lm.legacy("disease." + typeKey + ".name");

                gui.setItem(slot++, new ItemBuilder(Items.FERMENTED_SPIDER_EYE)
                        .name("§c" + name)
                        .loreLine(lm.legacy("gui.health.cure-lore", "cost", plugin.getEconomyManager().formatBalance(CURE_COST)))
                        .loreLine(lm.legacy("gui.common.click"))
                        .build(), click -> cureDisease(plugin, player, disease));
            }

            // The cure-all button appears only when at least one disease exists.
            gui.setItem(31, new ItemBuilder(Items.MILK_BUCKET)
                    .name(lm.legacy("gui.health.cure-all.name"))
                    .loreLine(lm.legacy("gui.health.cure-all.lore", "cost", plugin.getEconomyManager().formatBalance(CURE_ALL_COST)))
                    .loreLine(lm.legacy("gui.common.click"))
                    .build(), click -> cureAll(plugin, player));
        } else {
            gui.setItem(22, new ItemBuilder(Items.LIME_DYE)
                    .name(lm.legacy("gui.main.item.health.healthy"))
                    .loreLine(lm.legacy("gui.health.no-diseases"))
                    .build());
        }

        // The back arrow is always placed at slot 49 and returns to MainMenu.
        gui.setItem(49, new ItemBuilder(Items.ARROW)
                .name(lm.legacy("gui.common.back-main"))
                .loreLine(lm.legacy("gui.common.click"))
                .build(), click -> MainMenu.open(plugin, player));

        gui.open(player);
    }

    /**
     * Needs an active character because the price comes from that character's account; without
     * one, or if the withdrawal fails, it sends a message and returns without curing or reopening.
     */
    private static void cureDisease(TormeTia plugin, ServerPlayer player, Disease disease) {
        GameCharacter character = plugin.getCharacterManager().getActiveCharacter(player.getUUID());
        if (character == null) {
            plugin.getLocaleManager().send(player, "character.no-active");
            return;
        }

        // Payment comes before the cure, so a failed withdrawal leaves the disease in place.
        if (!plugin.getEconomyManager().withdrawCharacter(character.getId(), CURE_COST)) {
            plugin.getLocaleManager().send(player, "economy.not-enough");
            return;
        }

        plugin.getDiseaseManager().cureDisease(player.getUUID(), disease);
        String name = plugin.getLocaleManager().legacy("disease." + disease.name().toLowerCase() + ".name");
        plugin.getLocaleManager().send(player, "survival.disease.cured", "disease", name);

        // Reopened so the cured entry disappears and, if none remain, the healthy marker appears.
        open(plugin, player);
    }

    /**
     * Uses the same checks and order as cureDisease, with the higher flat price and a single call
     * that clears every disease.
     */
    private static void cureAll(TormeTia plugin, ServerPlayer player) {
        GameCharacter character = plugin.getCharacterManager().getActiveCharacter(player.getUUID());
        if (character == null) {
            plugin.getLocaleManager().send(player, "character.no-active");
            return;
        }

        if (!plugin.getEconomyManager().withdrawCharacter(character.getId(), CURE_ALL_COST)) {
            plugin.getLocaleManager().send(player, "economy.not-enough");
            return;
        }

        plugin.getDiseaseManager().cureAll(player.getUUID());
        plugin.getLocaleManager().send(player, "survival.diseases-cured");

        open(plugin, player);
    }
}
