/*
 * Builds the teleport menu, wiring each button to a TeleportManager or warp manager call and
 * reporting the outcome through locale messages. Warps fill slots 28 to 34 but skip 31, which the
 * main-menu button takes. Only setting a home reopens the menu, and the other actions leave it as
 * drawn. Random teleport asks checkRtp first, so cooldown and limit denials are reported with a
 * formatted wait time before any search starts.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;
import de.tormetia.teleport.TeleportManager;

import java.util.ArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

/**
 * GUI for all teleportation options: home, random, back, and the
 * server warps.
 * Layout (4 rows):
 *   Slot 10 - Set home
 *   Slot 12 - Go home
 *   Slot 14 - Random Teleport
 *   Slot 16 - Back (to before last TP)
 *   Slots 28-34 (except 31) - Warps
 *   Slot 31 - Back to main menu
 */
public final class TeleportGUI {

    private TeleportGUI() {}

    public static void open(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        TeleportManager tm = plugin.getTeleportManager();

        Gui gui = new Gui("§b§lTeleport", 4);

        // ── Set home ──────────────────────────────────────────
        gui.setItem(10, new ItemBuilder(Items.f_42570_)
                        .name("§aSet Home")
                        .loreLine("§7Save your current location")
                        .loreLine("§eClick to set")
                        .build(),
                click -> {
                    tm.setHome(player);
                    lm.send(player, "home.set");
                    // The menu is reopened because the Go Home lore is computed from hasHome at
                    // draw time.
                    open(plugin, player);
                });

        // ── Go home ───────────────────────────────────────────
        gui.setItem(12, new ItemBuilder(Items.f_42522_)
                        .name("§aGo Home")
                        .loreLine(tm.hasHome(player.m_20148_()) ? "§7Home is set" : "§cNo home set")
                        .loreLine("§eClick to teleport")
                        .build(),
                click -> {
                    // Any false return from teleportHome is reported as home.none.
                    if (tm.teleportHome(player)) {
                        lm.send(player, "home.teleported");
                        player.m_6915_();
                    } else lm.send(player, "home.none");
                });

        // ── Random TP ────────────────────────────────────────
        gui.setItem(14, new ItemBuilder(Items.f_42584_)
                        .name("§dRandom Teleport")
                        .loreLine("§7Teleport to a random safe spot")
                        .loreLine("§eClick to RTP")
                        .build(),
                click -> {
                    // Pre-check so cooldown / daily-limit messages fire
                    // before the safe-spot search.
                    TeleportManager.RtpGate gate = tm.checkRtp(player.m_20148_());
                    if (!gate.allowed()) {
                        // Any deny reason other than COOLDOWN uses the limit message.
                        String key = gate.reason() == TeleportManager.RtpDenyReason.COOLDOWN
                                ? "rtp.cooldown" : "rtp.limit";
                        // A retryAfterSeconds of 125 is sent as 2m 5s.
                        lm.send(player, key, "time", formatDuration(gate.retryAfterSeconds()));
                        return;
                    }
                    lm.send(player, "rtp.searching");
                    if (tm.randomTeleport(player)) {
                        lm.send(player, "rtp.teleported");
                        player.m_6915_();
                    } else lm.send(player, "rtp.failed");
                });

        // ── Back ──────────────────────────────────────────────
        gui.setItem(16, new ItemBuilder(Items.f_42412_)
                        .name("§7Back")
                        .loreLine("§7Return to your previous location")
                        .loreLine("§eClick to go back")
                        .build(),
                click -> {
                    if (tm.teleportBack(player)) {
                        lm.send(player, "back.teleported");
                        player.m_6915_();
                    } else lm.send(player, "back.none");
                });

        // ── Warps ─────────────────────────────────────────────
        var warpNames = new ArrayList<>(plugin.getWarpManager().getWarpNames());
        // The usable slots are 28, 29, 30, 32, 33 and 34, so at most six warps are shown and the
        // rest are left out.
        int warpSlot = 28;
        for (String warp : warpNames) {
            // The skip is checked before the bound, so slot 31 is passed over and the next warp
            // goes to 32.
            if (warpSlot == 31) warpSlot++;
            if (warpSlot > 34) break;
            String finalWarp = warp;
            gui.setItem(warpSlot++, new ItemBuilder(Items.f_42545_)
                            .name("§b" + finalWarp)
                            .loreLine("§7Server warp")
                            .loreLine("§eClick to teleport")
                            .build(),
                    click -> {
                        // Any false result is reported as an unknown warp.
                        if (plugin.getWarpManager().warp(player, finalWarp)) {
                            lm.send(player, "warp.teleported", "name", finalWarp);
                            player.m_6915_();
                        } else lm.send(player, "warp.unknown", "name", finalWarp);
                    });
        }

        // ── Back-to-menu ─────────────────────────────────────
        gui.setItem(31, new ItemBuilder(Items.f_42412_).name(lm.legacy("gui.common.back-main")).loreLine(lm.legacy("gui.common.click")).build(),
                click -> MainMenu.open(plugin, player));

        gui.open(player);
    }

    /** Format a duration in seconds into a human-readable string. */
    private static String formatDuration(long seconds) {
        // Zero or negative input gives 0s.
        if (seconds <= 0) return "0s";
        long h = seconds / 3600; long m = (seconds % 3600) / 60; long s = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) sb.append(h).append("h ");
        if (m > 0) sb.append(m).append("m ");
        // Seconds are shown only when there are no hours. 3725 gives h=1, m=2, s=5 and prints 1h
        // 2m, while 125 prints 2m 5s. trim removes the trailing space, so 3600 prints 1h.
        if (s > 0 && h == 0) sb.append(s).append("s");
        return sb.toString().trim();
    }
}
