/*
 * Three linked menus handle bounties. openBoard lists the top bounties as heads with their amounts
 * and links to openPlaceTarget. openPlaceTarget lists the other online players, and picking one
 * opens openPlaceAmount, which offers three fixed amounts. place asks the bounty manager to place
 * the bounty, reports success or failure and returns to the board. Heads and names come from
 * profile, which checks online players first and then the server's profile cache.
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

/**
 * Bounty GUI: a top-bounties board plus a placement sub-GUI that walks the
 * player through target + amount selection.
 */
public final class BountyGUI {

    private BountyGUI() {}

    public static void openBoard(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.bounty.title.board"), 6);
        // Slots are taken one after another from 10, edge columns included. 21 entries end at slot
        // 30, and the guard stops at 34 if more entries come back.
        List<Map.Entry<UUID, Double>> top = plugin.getBountyManager().getTopBounties(21);
        int slot = 10;
        for (Map.Entry<UUID, Double> entry : top) {
            if (slot > 34) break;
            String name = resolveName(plugin, entry.getKey(), lm);
            gui.setItem(slot++, new ItemBuilder(Items.f_42680_)
                    .head(profile(plugin, entry.getKey()))
                    .name("§c" + name)
                    .loreLine(lm.legacy("gui.bounty.lore.amount",
                            "amount", plugin.getEconomyManager().formatBalance(entry.getValue())))
                    .build());
        }
        // Place bounty entry button.
        gui.setItem(49, new ItemBuilder(Items.f_42616_)
                .name(lm.legacy("gui.bounty.place.name"))
                .loreLine(lm.legacy("gui.bounty.place.lore-1"))
                .loreLine("")
                .loreLine(lm.legacy("gui.bounty.place.lore-click"))
                .build(), c -> openPlaceTarget(plugin, player));
        gui.open(player);
    }

    public static void openPlaceTarget(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.bounty.title.place"), 6);
        int slot = 0;
        for (ServerPlayer target : plugin.getOnlinePlayers()) {
            // The viewing player is skipped, so they never appear as a target in this list.
            if (target.m_20148_().equals(player.m_20148_())) continue;
            // At most 36 targets fit, in slots 0–35; any further online players are not listed.
            if (slot >= 36) break;
            // The UUID is captured so the click handler refers to this target even after the loop
            // variable moves on.
            final UUID targetUuid = target.m_20148_();
            gui.setItem(slot++, new ItemBuilder(Items.f_42680_)
                    .head(target.m_36316_())
                    .name("§e" + target.m_36316_().getName())
                    .loreLine(lm.legacy("gui.bounty.target.select"))
                    .build(), c -> openPlaceAmount(plugin, player, targetUuid));
        }
        // The button uses the back-main label but returns to the bounty board, not the main menu.
        gui.setItem(49, new ItemBuilder(Items.f_42412_).name(lm.legacy("gui.common.back-main")).build(),
                c -> openBoard(plugin, player));
        gui.open(player);
    }

    public static void openPlaceAmount(TormeTia plugin, ServerPlayer player, UUID targetUuid) {
        LocaleManager lm = plugin.getLocaleManager();
        String name = resolveName(plugin, targetUuid, lm);
        Gui gui = new Gui(lm.legacy("gui.bounty.title.place"), 3);
        gui.setItem(4, new ItemBuilder(Items.f_42678_)
                .name(lm.legacy("gui.bounty.amount.target", "name", name))
                .loreLine(lm.legacy("gui.bounty.amount.hint"))
                .build());

        gui.setItem(11, new ItemBuilder(Items.f_42587_)
                .name(lm.legacy("gui.bounty.amount.option-100"))
                .loreLine(lm.legacy("gui.common.click"))
                .build(), c -> place(plugin, player, targetUuid, 100.0));
        gui.setItem(13, new ItemBuilder(Items.f_42417_)
                .name(lm.legacy("gui.bounty.amount.option-500"))
                .loreLine(lm.legacy("gui.common.click"))
                .build(), c -> place(plugin, player, targetUuid, 500.0));
        gui.setItem(15, new ItemBuilder(Items.f_41912_)
                .name(lm.legacy("gui.bounty.amount.option-1000"))
                .loreLine(lm.legacy("gui.common.click"))
                .build(), c -> place(plugin, player, targetUuid, 1000.0));
        // Back from the amount menu returns to the target list.
        gui.setItem(22, new ItemBuilder(Items.f_42412_).name(lm.legacy("gui.common.back-main")).build(),
                c -> openPlaceTarget(plugin, player));
        gui.open(player);
    }

    private static void place(TormeTia plugin, ServerPlayer player, UUID targetUuid, double amount) {
        // The amount is always one of the three fixed values 100, 500 or 1000. Whether placement
        // succeeds is decided by the bounty manager's return value.
        if (plugin.getBountyManager().placeBounty(player.m_20148_(), targetUuid, amount)) {
            plugin.getLocaleManager().send(player, "bounty.placed-self",
                    "amount", plugin.getEconomyManager().formatBalance(amount),
                    "target", resolveName(plugin, targetUuid, plugin.getLocaleManager()));
        } else {
            plugin.getLocaleManager().send(player, "bounty.place-failed");
        }
        // The board reopens after both success and failure, so the player sees the current
        // bounties.
        openBoard(plugin, player);
    }

    private static GameProfile profile(TormeTia plugin, UUID uuid) {
        // An online player's profile is used first. Otherwise the server's profile cache is asked
        // when it exists, and null is returned when neither has the UUID.
        ServerPlayer online = plugin.getServer().m_6846_().m_11259_(uuid);
        if (online != null) return online.m_36316_();
        Optional<GameProfile> cached = plugin.getServer().m_129927_() != null
                ? plugin.getServer().m_129927_().m_11002_(uuid)
                : Optional.empty();
        return cached.orElse(null);
    }

    private static String resolveName(TormeTia plugin, UUID uuid, LocaleManager lm) {
        GameProfile p = profile(plugin, uuid);
        // Falls back to the localized unknown label when no profile is found or the profile has no
        // name.
        return p != null && p.getName() != null ? p.getName() : lm.legacy("gui.common.unknown");
    }
}
