/*
 * Builds the six-row main hub once the player has an active character. It fills every slot with a
 * glass pane, then overlays a header with the player's name and balance. On top of that it places
 * buttons that each open another GUI. Every button click goes through defer, which hands the
 * opening of the target menu to the plugin's scheduler instead of doing it inside the click
 * callback. Most labels come from LocaleManager keys; a few entries use fixed text.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;
import de.tormetia.survival.Disease;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MainMenu {
    private MainMenu() {}

    public static void open(TormeTia plugin, ServerPlayer player) {
        // Without an active character the menu is not built at all; the player is told and sent to
        // character selection.
        if (plugin.getCharacterManager().getActiveCharacter(player.getUUID()) == null) {
            plugin.getLocaleManager().send(player, "character.no-active");
            CharacterSelectGUI.open(plugin, player);
            return;
        }

        LocaleManager locale = plugin.getLocaleManager();
        // 54 slots (6 rows).
        Gui gui = new Gui(locale.legacy("gui.main.title"), 6);

        ItemStack filler = new ItemBuilder(Items.GRAY_STAINED_GLASS_PANE).name(" ").build();
        // Each slot gets its own copy of the pane; later setItem calls on the same slots overwrite
        // the filler, so slots without a button keep the pane.
        for (int i = 0; i < gui.size(); i++) gui.setItem(i, filler.copy());

        // The account balance is only the fallback; when an active character exists, that
        // character's balance replaces it, so both the header and the balance button show it.
        double balance = plugin.getEconomyManager().getAccountBalance(player.getUUID());
        GameCharacter activeCharacter = plugin.getCharacterManager().getActiveCharacter(player.getUUID());
        if (activeCharacter != null) {
            balance = plugin.getEconomyManager().getCharacterBalance(activeCharacter.getId());
        }
        // Slot 4 is the middle of the top row; this header has no click handler, so clicking it
        // does nothing.
        gui.setItem(4, new ItemBuilder(Items.PLAYER_HEAD)
                .name("§6§l" + player.getGameProfile().getName())
                .loreLine("§7" + locale.legacy("gui.main.item.balance.lore-account",
                        "amount", plugin.getEconomyManager().formatBalance(balance)))
                .build());

        // Buttons are not set in slot order; by index they sit at 16, 19 and 21 to 25, then 28 to
        // 34, 37 to 43, and 46 and 49 in the bottom row.
        gui.setItem(19, new ItemBuilder(Items.ENCHANTED_BOOK)
                .name(locale.legacy("gui.skill.tree-title"))
                .loreLine(locale.legacy("gui.skill.tree-info.hint"))
                .loreLine(locale.legacy("gui.main.item.skills.lore-2"))
                .loreLine(" ")
                .loreLine(locale.legacy("gui.main.item.skills.lore-click"))
                .build(), click -> defer(plugin, () -> SkillGUI.openSkillMenu(plugin, player)));
        gui.setItem(16, new ItemBuilder(Items.CHEST).name("§e📦 Kits").loreLine("§7Claim starter and cooldown kits").loreLine("§eClick to open").build(), click -> defer(plugin, () -> KitGUI.open(plugin, player)));
        gui.setItem(21, button(Items.IRON_PICKAXE, "gui.main.item.profession.name", locale),
                click -> defer(plugin, () -> ProfessionGUI.open(plugin, player)));
        gui.setItem(22, new ItemBuilder(Items.EMERALD)
                .name(locale.legacy("gui.main.item.server-shop.name"))
                .loreLine(locale.legacy("gui.main.item.server-shop.lore-1"))
                .loreLine(locale.legacy("gui.main.item.server-shop.lore-2"))
                .loreLine(" ")
                .loreLine(locale.legacy("gui.main.item.server-shop.lore-click"))
                .build(), click -> defer(plugin, () -> ServerShopGUI.open(plugin, player)));
        // This button passes click.player() to BalanceGUI, while every other button uses the
        // player captured when the menu was built.
        gui.setItem(23, new ItemBuilder(Items.GOLD_INGOT)
                .name(locale.legacy("gui.main.item.balance.name"))
                .loreLine(locale.legacy("gui.main.item.balance.lore-account",
                        "amount", plugin.getEconomyManager().formatBalance(balance)))
                .build(), click -> defer(plugin, () -> BalanceGUI.open(plugin, click.player())));
        gui.setItem(25, button(Items.BRICKS, "gui.main.item.city.name", locale),
                click -> defer(plugin, () -> CityGUI.openEntry(plugin, player)));

        gui.setItem(28, button(Items.BONE, "gui.main.item.pets.name", locale),
                click -> defer(plugin, () -> PetGUI.open(plugin, player)));
        gui.setItem(30, button(Items.WRITABLE_BOOK, "gui.main.item.mail.name", locale),
                click -> defer(plugin, () -> MailGUI.openInbox(plugin, player)));
        gui.setItem(32, button(Items.SKELETON_SKULL, "gui.main.item.bounty.name", locale),
                click -> defer(plugin, () -> BountyGUI.openBoard(plugin, player)));
        gui.setItem(34, button(Items.AMETHYST_SHARD, "gui.main.item.cosmetics.name", locale),
                click -> defer(plugin, () -> CosmeticGUI.openMain(plugin, player)));

        gui.setItem(37, button(Items.EMERALD, "gui.main.item.auction.name", locale),
                click -> defer(plugin, () -> AuctionGUI.open(plugin, player)));
        gui.setItem(39, button(Items.DIAMOND, "gui.main.item.socket.name", locale),
                click -> defer(plugin, () -> SocketGUI.open(plugin, player)));
        gui.setItem(41, button(Items.BLAZE_ROD, "gui.main.item.abilities.name", locale),
                click -> defer(plugin, () -> AbilityGUI.open(plugin, player)));
        gui.setItem(29, button(Items.BOOK, "gui.main.item.quests.name", locale),
                click -> defer(plugin, () -> QuestGUI.open(plugin, player)));
        gui.setItem(33, button(Items.NETHER_STAR, "gui.main.item.achievements.name", locale),
                click -> defer(plugin, () -> AchievementGUI.open(plugin, player)));
        gui.setItem(38, button(Items.GOLD_INGOT, "gui.main.item.leaderboard.name", locale),
                click -> defer(plugin, () -> LeaderboardGUI.open(plugin, player)));
        // Only the number of diseases is shown; an empty map gives the healthy label instead of a
        // count.
        Map<Disease, Integer> menuDiseases = plugin.getDiseaseManager().getDiseases(player.getUUID());
        String diseaseStatus = menuDiseases.isEmpty()
                ? locale.legacy("gui.main.item.health.healthy")
                : locale.legacy("gui.main.item.health.active-count", "count", String.valueOf(menuDiseases.size()));
        gui.setItem(43, new ItemBuilder(Items.GOLDEN_APPLE)
                .name(locale.legacy("gui.main.item.health.name"))
                .loreLine(locale.legacy("gui.main.item.health.lore-diseases", "status", diseaseStatus))
                .loreLine(" ")
                .loreLine(locale.legacy("gui.main.item.health.lore-hint"))
                .build(), click -> defer(plugin, () -> HealthGUI.open(plugin, player)));
        gui.setItem(40, new ItemBuilder(Items.ENDER_PEARL).name("§b🌀 Teleport").loreLine("§7Home, RTP, back and warps").loreLine("§eClick to open").build(), click -> defer(plugin, () -> TeleportGUI.open(plugin, player)));
        gui.setItem(42, new ItemBuilder(Items.SUNFLOWER).name("§6☀ Daily Reward").loreLine("§7Claim your daily login bonus").loreLine("§eClick to claim").build(), click -> defer(plugin, () -> DailyGUI.open(plugin, player)));
        gui.setItem(46, new ItemBuilder(Items.NETHER_STAR).name("§a🏆 Season").loreLine("§7View the active season").loreLine("§eClick to open").build(), click -> defer(plugin, () -> SeasonGUI.open(plugin, player)));

        gui.setItem(49, button(Items.PLAYER_HEAD, "gui.main.item.characters.name", locale),
                click -> defer(plugin, () -> CharacterSelectGUI.open(plugin, player)));

        gui.open(player);
    }

    /**
     * Passes the action to the scheduler's runLater with a delay of 1L rather than calling it
     * directly from the click callback.
     */
    private static void defer(TormeTia plugin, Runnable action) {
        plugin.getScheduler().runLater(action, 1L);
    }

    /**
     * Builds a name-only button with no lore, for entries whose locale key supplies just the
     * label.
     */
    private static ItemStack button(Item icon, String nameKey, LocaleManager locale) {
        return new ItemBuilder(icon).name(locale.legacy(nameKey)).build();
    }
}
