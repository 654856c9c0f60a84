/*
 * Builds and shows the six-row hub menu for one player. It first covers every slot with a
 * glass-pane filler. It then overwrites chosen slots with a profile header, buttons that each hand
 * off to another screen's open method, and a season status item, and finally opens the finished
 * Gui. Account balance and season data are read once while building, so the item texts are a
 * snapshot and do not change while the menu stays open.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.Text;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;
import de.tormetia.season.SeasonManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The main menu. Every entry opens the corresponding GUI class.
 */
public final class MainMenu {
    /**
     * Static-only holder; the private constructor stops instances.
     */
    private MainMenu() {}

    /**
     * Every click handler captures plugin and player, so each button opens its target screen for
     * the player this menu was built for.
     */
    public static void open(TormeTia plugin, ServerPlayer player) {
        LocaleManager locale = plugin.getLocaleManager();
        Gui gui = new Gui(locale.legacy("gui.main.title"), 6);

        // Decorative filler.
        ItemStack filler = new ItemBuilder(Items.GRAY_STAINED_GLASS_PANE).name(" ").build();
        // Each slot gets its own copy of the pane rather than one shared stack. The filler must be
        // placed first because the later setItem calls replace it in the slots they use.
        for (int i = 0; i < gui.size(); i++) gui.setItem(i, filler.copy());

        // Header — player profile.
        double balance = plugin.getEconomyManager().getAccountBalance(player.getUUID());
        // The balance read just above is reused here and in the gold ingot button's lore, so both
        // show the same value from one lookup.
        gui.setItem(4, new ItemBuilder(Items.PLAYER_HEAD)
                .name("§6§l" + player.getGameProfile().getName())
                .loreLine("§7" + locale.legacy("gui.main.item.balance.lore-account",
                        "amount", plugin.getEconomyManager().formatBalance(balance)))
                .build());

        // Row 2 — core systems.
        gui.setItem(20, button(Items.IRON_SWORD, "gui.main.item.skills.name", locale),
                click -> SkillGUI.openSkillMenu(plugin, player));
        gui.setItem(21, button(Items.IRON_PICKAXE, "gui.main.item.profession.name", locale),
                click -> ProfessionGUI.open(plugin, player));
        // Unlike the other buttons, this one passes click.player() from the click event instead of
        // the captured player.
        gui.setItem(22, new ItemBuilder(Items.GOLD_INGOT)
                .name(locale.legacy("gui.main.item.balance.name"))
                .loreLine(locale.legacy("gui.main.item.balance.lore-account",
                        "amount", plugin.getEconomyManager().formatBalance(balance)))
                .build(), click -> BalanceGUI.open(plugin, click.player()));
        gui.setItem(23, button(Items.BRICKS, "gui.main.item.city.name", locale),
                click -> CityGUI.openEntry(plugin, player));
        gui.setItem(24, button(Items.BONE, "gui.main.item.pets.name", locale),
                click -> PetGUI.open(plugin, player));

        // Row 3 — social / economy.
        gui.setItem(29, button(Items.WRITABLE_BOOK, "gui.main.item.mail.name", locale),
                click -> MailGUI.openInbox(plugin, player));
        gui.setItem(30, button(Items.SKELETON_SKULL, "gui.main.item.bounty.name", locale),
                click -> BountyGUI.openBoard(plugin, player));
        gui.setItem(31, button(Items.AMETHYST_SHARD, "gui.main.item.cosmetics.name", locale),
                click -> CosmeticGUI.openMain(plugin, player));
        gui.setItem(32, button(Items.EMERALD, "gui.main.item.auction.name", locale),
                click -> AuctionGUI.open(plugin, player));
        gui.setItem(33, button(Items.DIAMOND, "gui.main.item.socket.name", locale),
                click -> SocketGUI.open(plugin, player));

        // Row 4 — advanced features.
        gui.setItem(38, button(Items.BLAZE_ROD, "gui.main.item.abilities.name", locale),
                click -> AbilityGUI.open(plugin, player));
        gui.setItem(40, button(Items.GOLDEN_APPLE, "gui.main.item.health.name", locale),
                click -> HealthGUI.open(plugin, player));
        gui.setItem(42, button(Items.PLAYER_HEAD, "gui.main.item.characters.name", locale),
                click -> CharacterSelectGUI.open(plugin, player));

        // Seasonal event status + points (bottom row).
        SeasonManager season = plugin.getSeasonManager();
        // getActiveSeason is called twice. A null result selects the inactive lore line; otherwise
        // the season's name fills the name placeholder.
        ItemBuilder seasonItem = new ItemBuilder(Items.NETHER_STAR)
                .name(locale.legacy("gui.main.item.season.name"));
        if (season.getActiveSeason() != null) {
            seasonItem.loreLine(locale.legacy("gui.main.item.season.lore-active",
                    "name", season.getActiveSeason().getName()));
        } else {
            seasonItem.loreLine(locale.legacy("gui.main.item.season.lore-inactive"));
        }
        // Points are shown whether or not a season is active; the empty lore line only separates
        // the click hint from the status lines.
        seasonItem.loreLine(locale.legacy("gui.main.item.season.lore-points",
                        "points", String.valueOf(season.getPoints(player.getUUID()))))
                .loreLine("")
                .loreLine(locale.legacy("gui.main.item.season.lore-click"));
        gui.setItem(45, seasonItem.build(), click -> SeasonGUI.open(plugin, player));

        // Opening comes last, so the player sees the grid only after every slot is set.
        gui.open(player);
    }

    /**
     * Shared shape for the plain buttons: an icon plus a localized name, with no lore.
     */
    private static ItemStack button(Item icon, String nameKey, LocaleManager locale) {
        return new ItemBuilder(icon).name(locale.legacy(nameKey)).build();
    }

    /**
     * Placeholder click handler for menu entries that are not available yet;
     * it only tells the player that the system is being ported.
     */
    private static Gui.ClickHandler wip(TormeTia plugin, ServerPlayer player) {
        return click -> click.player().sendSystemMessage(Text.parse(
                "§6[TormeTia] §7Dieses System wird gerade nach NeoForge portiert."));
    }
}
