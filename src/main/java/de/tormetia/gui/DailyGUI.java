/*
 * Shows one daily reward button, whose icon and text depend on whether the reward manager reports
 * it available, plus a back button to MainMenu. A click always calls claim and reports either the
 * granted amount and streak or the remaining cooldown. It then reopens the menu so the button
 * reflects the new state.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;
import de.tormetia.reward.DailyRewardManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

/**
 * GUI for the daily reward system. Shows a reward slot the player can claim
 * once it is off cooldown.
 */
public final class DailyGUI {

    private DailyGUI() {}

    public static void open(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        DailyRewardManager drm = plugin.getDailyRewardManager();
        // Availability is read once while the menu is built and only shapes the button's look; the
        // click handler asks claim, which decides whether anything is granted.
        boolean available = drm.isAvailable(player);

        Gui gui = new Gui("§6§lDaily Reward", 3);
        gui.setItem(13, new ItemBuilder(available ? Items.GOLD_INGOT : Items.CLOCK)
                .name(available ? "§aClaim Daily Reward" : "§cOn Cooldown")
                .loreLine(available ? "§7Your reward is ready!" : "§7Come back later")
                .loreLine("§eClick to claim")
                .build(), click -> {
            DailyRewardManager.ClaimResult result = drm.claim(player);
            if (result.granted()) {
                lm.send(player, "daily.claimed",
                        "amount", plugin.getEconomyManager().formatBalance(result.amount()),
                        "streak", String.valueOf(result.streak()));
            } else {
                // secondsUntilNext is rendered by formatDuration below.
                lm.send(player, "daily.cooldown", "time", formatDuration(result.secondsUntilNext()));
            }
            open(plugin, player); // refresh
        });
        gui.setItem(22, new ItemBuilder(Items.ARROW).name(lm.legacy("gui.common.back-main")).loreLine(lm.legacy("gui.common.click")).build(), click -> MainMenu.open(plugin, player));
        gui.open(player);
    }

    /**
     * Shows hours, minutes and seconds, but drops the seconds once there is at least one hour.
     * Example: 3725 gives "1h 2m", 125 gives "2m 5s" and 3600 gives "1h". Zero or negative input
     * gives "0s".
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
