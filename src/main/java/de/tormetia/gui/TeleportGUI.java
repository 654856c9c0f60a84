/*
 * Builds a four-row teleport menu: buttons to set and use a home, random teleport, return to a
 * previous location, up to seven server warps, and a link back to the main menu. Each button
 * delegates to TeleportManager or the warp manager, and the returned boolean picks the locale
 * message. Successful teleports close the menu, failures leave it open. Setting a home rebuilds
 * the menu so the home-status lore is refreshed.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;
import de.tormetia.teleport.TeleportManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

/**
 * §b§lTeleport — exposes home, random teleport, back and warps.
 */
public final class TeleportGUI {

    private TeleportGUI() {}

    public static void open(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        TeleportManager tm = plugin.getTeleportManager();

        // Four rows give 36 slots; the layout uses 10 to 16 for actions, 19 to 25 for warps and 31
        // for the main-menu link.
        Gui gui = new Gui("§b§lTeleport", 4);

        gui.setItem(10, new ItemBuilder(Items.RED_BED).name("§aSet Home")
                .loreLine("§7Save your current location").loreLine("§eClick to set").build(),
                click -> {
                    tm.setHome(player);
                    lm.send(player, "home.set");
                    // Reopening rebuilds every item, so the Go Home lore switches from "No home
                    // set" to "Home is set" straight away.
                    open(plugin, player);
                });

        gui.setItem(12, new ItemBuilder(Items.COMPASS).name("§aGo Home")
                .loreLine(tm.hasHome(player.getUUID()) ? "§7Home is set" : "§cNo home set")
                .loreLine("§eClick to teleport").build(),
                click -> {
                    if (tm.teleportHome(player)) {
                        lm.send(player, "home.teleported");
                        player.closeContainer();
                    } else {
                        lm.send(player, "home.none");
                    }
                });

        gui.setItem(14, new ItemBuilder(Items.ENDER_PEARL).name("§dRandom Teleport")
                .loreLine("§7Teleport to a random safe spot").loreLine("§eClick to RTP").build(),
                click -> {
                    // The gate is checked before any search; a denial of reason COOLDOWN selects
                    // rtp.cooldown and any other reason selects rtp.limit, both showing the wait
                    // through formatDuration.
                    TeleportManager.RtpGate gate = tm.checkRtp(player.getUUID());
                    if (!gate.allowed()) {
                        String key = gate.reason() == TeleportManager.RtpDenyReason.COOLDOWN
                                ? "rtp.cooldown" : "rtp.limit";
                        lm.send(player, key, "time", formatDuration(gate.retryAfterSeconds()));
                        return;
                    }
                    // The searching message is sent before randomTeleport runs, so the player sees
                    // it whether or not a spot is found.
                    lm.send(player, "rtp.searching");
                    if (tm.randomTeleport(player)) {
                        lm.send(player, "rtp.teleported");
                        player.closeContainer();
                    } else {
                        lm.send(player, "rtp.failed");
                    }
                });

        gui.setItem(16, new ItemBuilder(Items.ARROW).name("§7Back")
                .loreLine("§7Return to your previous location").loreLine("§eClick to go back").build(),
                click -> {
                    if (tm.teleportBack(player)) {
                        lm.send(player, "back.teleported");
                        player.closeContainer();
                    } else {
                        lm.send(player, "back.none");
                    }
                });

        // Warps take slots 19 to 25 in the order getWarpNames gives, so only the first seven get
        // buttons.
        List<String> warpNames = new ArrayList<>(plugin.getWarpManager().getWarpNames());
        int slot = 19;
        for (String name : warpNames) {
            if (slot > 25) break;
            gui.setItem(slot++, new ItemBuilder(Items.ENDER_EYE).name("§b" + name)
                            .loreLine("§7Server warp").loreLine("§eClick to teleport").build(),
                    click -> {
                        // The name is captured per button and looked up again on click, so a warp
                        // deleted after the menu opened yields warp.unknown.
                        if (plugin.getWarpManager().warp(player, name)) {
                            lm.send(player, "warp.teleported", "name", name);
                            player.closeContainer();
                        } else {
                            lm.send(player, "warp.unknown", "name", name);
                        }
                    });
        }

        gui.setItem(31, new ItemBuilder(Items.ARROW)
                .name(lm.legacy("gui.common.back-main"))
                .loreLine(lm.legacy("gui.common.click")).build(),
                click -> MainMenu.open(plugin, player));

        gui.open(player);
    }

    /**
     * Renders whole hours and minutes, plus seconds only when under an hour: 3725 gives "1h 2m",
     * 45 gives "45s", 120 gives "2m", and zero or negative gives "0s".
     */
    private static String formatDuration(long seconds) {
        if (seconds <= 0) return "0s";
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) sb.append(h).append("h ");
        if (m > 0) sb.append(m).append("m ");
        if (s > 0 && h == 0) sb.append(s).append("s");
        // trim drops the trailing space left after "h " or "m " when no later unit is appended,
        // e.g. 3600 gives "1h".
        return sb.toString().trim();
    }
}
