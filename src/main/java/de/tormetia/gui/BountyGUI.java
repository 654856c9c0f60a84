/*
 * Provides three linked menus for bounties: a board of the highest bounties, a picker of online
 * players as targets, and a choice of three fixed amounts. Choosing an amount asks the bounty
 * manager to place the bounty, sends a success or failure message, and returns to the board. Names
 * and head skins come from the online player, then from the server's profile cache, and fall back
 * to a localized unknown name.
 */
package de.tormetia.gui;

import com.mojang.authlib.GameProfile;

import de.tormetia.TormeTia;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

/** Board of active bounties plus the placement flow (target, then amount). */
public final class BountyGUI {

    private BountyGUI() {}

    public static void openBoard(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.bounty.title.board"), 6);

        // Up to 21 bounties are requested; heads fill consecutive slots from 10, and the check
        // below stops drawing past slot 34 whatever the list returns.
        List<Map.Entry<UUID, Double>> top = plugin.getBountyManager().getTopBounties(21);
        int slot = 10;
        for (Map.Entry<UUID, Double> entry : top) {
            if (slot > 34) break;
            String name = resolveName(plugin, entry.getKey(), lm);
            // Board heads have no click handler, so they only display target and amount.
            gui.setItem(slot++, new ItemBuilder(Items.PLAYER_HEAD)
                            .head(profile(plugin, entry.getKey()))
                            .name("§c" + name)
                            .loreLine(lm.legacy("gui.bounty.lore.amount", "amount",
                                    plugin.getEconomyManager().formatBalance(entry.getValue())))
                            .build());
        }

        gui.setItem(49, new ItemBuilder(Items.EMERALD)
                        .name(lm.legacy("gui.bounty.place.name"))
                        .loreLine(lm.legacy("gui.bounty.place.lore-1"))
                        .loreLine("")
                        .loreLine(lm.legacy("gui.bounty.place.lore-click"))
                        .build(),
                click -> openPlaceTarget(plugin, player));
        gui.open(player);
    }

    public static void openPlaceTarget(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.bounty.title.place"), 6);

        int slot = 0;
        for (ServerPlayer target : plugin.getOnlinePlayers()) {
            // The viewer is skipped, so a player cannot pick themselves as a target.
            if (target.getUUID().equals(player.getUUID())) continue;
            // Only the first 36 other online players are offered, in slots 0 to 35, keeping the
            // bottom rows free for the back arrow at 49.
            if (slot >= 36) break;
            // The UUID is copied out so the handler refers to the target by id rather than to the
            // player object.
            UUID targetUuid = target.getUUID();
            gui.setItem(slot++, new ItemBuilder(Items.PLAYER_HEAD)
                            .head(target.getGameProfile())
                            .name("§e" + target.getGameProfile().getName())
                            .loreLine(lm.legacy("gui.bounty.target.select"))
                            .build(),
                    click -> openPlaceAmount(plugin, player, targetUuid));
        }
        gui.setItem(49, new ItemBuilder(Items.ARROW)
                        .name(lm.legacy("gui.common.back-main"))
                        .build(),
                click -> openBoard(plugin, player));
        gui.open(player);
    }

    public static void openPlaceAmount(TormeTia plugin, ServerPlayer player, UUID targetUuid) {
        LocaleManager lm = plugin.getLocaleManager();
        // The name is resolved once when the menu opens, for the title item; place resolves it
        // again for its message.
        String name = resolveName(plugin, targetUuid, lm);
        Gui gui = new Gui(lm.legacy("gui.bounty.title.place"), 3);

        gui.setItem(4, new ItemBuilder(Items.SKELETON_SKULL)
                .name(lm.legacy("gui.bounty.amount.target", "name", name))
                .loreLine(lm.legacy("gui.bounty.amount.hint"))
                .build());

        gui.setItem(
                11,
                new ItemBuilder(Items.GOLD_NUGGET)
                        .name(lm.legacy("gui.bounty.amount.option-100"))
                        .loreLine(lm.legacy("gui.common.click"))
                        .build(),
                click -> place(plugin, player, targetUuid, 100.0));
        gui.setItem(
                13,
                new ItemBuilder(Items.GOLD_INGOT)
                        .name(lm.legacy("gui.bounty.amount.option-500"))
                        .loreLine(lm.legacy("gui.common.click"))
                        .build(),
                click -> place(plugin, player, targetUuid, 500.0));
        gui.setItem(
                15,
                new ItemBuilder(Items.GOLD_BLOCK)
                        .name(lm.legacy("gui.bounty.amount.option-1000"))
                        .loreLine(lm.legacy("gui.common.click"))
                        .build(),
                click -> place(plugin, player, targetUuid, 1000.0));

        gui.setItem(
                22,
                new ItemBuilder(Items.ARROW)
                        .name(lm.legacy("gui.common.back-main"))
                        .build(),
                click -> openPlaceTarget(plugin, player));
        gui.open(player);
    }

    private static void place(TormeTia plugin, ServerPlayer player, UUID targetUuid, double amount) {
        // Success is decided by the bounty manager alone; this method only picks which message to
        // send.
        if (plugin.getBountyManager().placeBounty(player.getUUID(), targetUuid, amount)) {
            plugin.getLocaleManager().send(player, "bounty.placed-self",
                    "amount", plugin.getEconomyManager().formatBalance(amount),
                    "target", resolveName(plugin, targetUuid, plugin.getLocaleManager()));
        } else {
            plugin.getLocaleManager().send(player, "bounty.place-failed");
        }
        // The board reopens after both success and failure, so a placed bounty appears there right
        // away.
        openBoard(plugin, player);
    }

    private static GameProfile profile(TormeTia plugin, UUID uuid) {
        // An online player's profile is used first, since it carries the current name and skin.
        ServerPlayer online = plugin.getServer().getPlayerList().getPlayer(uuid);
        if (online != null) return online.getGameProfile();
        // The cache is checked only when the server has one; otherwise the result is empty and
        // null is returned.
        Optional<GameProfile> cached = plugin.getServer().getProfileCache() != null
                ? plugin.getServer().getProfileCache().get(uuid)
                : Optional.empty();
        return cached.orElse(null);
    }

    private static String resolveName(TormeTia plugin, UUID uuid, LocaleManager lm) {
        GameProfile p = profile(plugin, uuid);
        // Either a missing profile or a profile without a name gives the localized unknown text.
        return p != null && p.getName() != null ? p.getName() : lm.legacy("gui.common.unknown");
    }
}
