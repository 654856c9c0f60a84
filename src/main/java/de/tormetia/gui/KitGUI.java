/*
 * Lists kit names from KitManager in a chest menu, one slot per kit. Each slot is annotated with
 * that kit's cooldown or claimed state for this player, and clicking it claims the kit. The bottom
 * row is kept free of kits for the back button. Only a granted claim reopens the menu; other
 * outcomes just send a message.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.kit.Kit;
import de.tormetia.kit.KitManager;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;

import java.util.ArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

/** GUI listing all available kits with their claim status and cooldown info. */
public final class KitGUI {

    private KitGUI() {}

    public static void open(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        KitManager km = plugin.getKitManager();
        // Copied into a list, keeping the order getKitNames returns.
        ArrayList<String> names = new ArrayList<>(km.getKitNames());

        // With no kits the player gets a message and is sent to MainMenu instead of seeing an
        // empty menu.
        if (names.isEmpty()) {
            lm.send(player, "kit.none");
            MainMenu.open(plugin, player);
            return;
        }

        // Row count is (n + 17) / 9 clamped to 3..6, which leaves a spare bottom row. Example: 10
        // kits give 27 / 9 = 3 rows. 20 kits give 37 / 9 = 4 rows (36 slots). 50 kits give 67 / 9
        // = 7, clamped to 6.
        int rows = Math.min(6, Math.max(3, (names.size() + 17) / 9));
        Gui gui = new Gui("§e§lKits", rows);

        int slot = 0;
        for (String name : names) {
            // Kits stop at the first slot of the last row, so a six-row menu shows at most 45 kits
            // and any further names are not listed.
            if (slot >= gui.size() - 9) break;
            Kit kit = km.getKit(name);
            // A missing kit counts as 0 remaining and gets no status line; a positive value is
            // shown as a cooldown in seconds, a negative one as already claimed.
            long remaining = kit != null ? km.cooldownRemaining(player, kit) : 0;

            ItemBuilder builder = new ItemBuilder(Items.CHEST)
                    .name("§e" + name)
                    .loreLine("§7Click to claim");
            if (remaining > 0) {
                builder.loreLine("§cCooldown: " + formatDuration(remaining));
            } else if (remaining < 0) {
                builder.loreLine("§8Already claimed");
            }

            String kitName = name;
            gui.setItem(slot, builder.build(), click -> {
                // Only GRANTED refreshes the menu; ON_COOLDOWN recomputes the remaining time at
                // click time rather than reusing the value shown in the lore, and any other result
                // does nothing.
                switch (km.claim(player, kitName)) {
                    case GRANTED -> {
                        lm.send(player, "kit.granted", "name", kitName);
                        open(plugin, player); // refresh
                    }
                    case UNKNOWN_KIT -> lm.send(player, "kit.unknown", "name", kitName);
                    case ALREADY_CLAIMED -> lm.send(player, "kit.already", "name", kitName);
                    case ON_COOLDOWN -> {
                        Kit k = km.getKit(kitName);
                        long secs = k != null ? km.cooldownRemaining(player, k) : 0;
                        lm.send(player, "kit.cooldown", "name", kitName, "time", formatDuration(secs));
                    }
                    default -> {
                    }
                }
            });
            slot++;
        }

        // size - 5 is the middle slot of the last row, for example 22 in a 27-slot menu.
        gui.setItem(gui.size() - 5, new ItemBuilder(Items.ARROW).name(lm.legacy("gui.common.back-main")).loreLine(lm.legacy("gui.common.click")).build(), click -> MainMenu.open(plugin, player));
        gui.open(player);
    }

    /**
     * Same formatting as in DailyGUI: 3725 gives "1h 2m" and anything at or below zero gives "0s".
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
        return sb.toString().trim();
    }
}
