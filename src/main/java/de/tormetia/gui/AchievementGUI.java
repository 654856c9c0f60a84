/*
 * Shows every achievement as a dye item in a six-row menu, with one dye for completed achievements
 * and another for the rest. Each item lists the description, progress capped at its threshold, the
 * reward and a status line. A back-to-main-menu button sits at slot 49.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.achievement.Achievement;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

public final class AchievementGUI {

    private AchievementGUI() {}

    public static void open(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.achievement.title"), 6);
        int slot = 10;
        for (Achievement achievement : Achievement.values()) {
            if (slot > 43) break;
            // When the slot lands on a right-edge column (8 mod 9), it jumps two places to the
            // second column of the next row: 17→19, 26→28, 35→37. Items therefore fill 10–16,
            // 19–25, 28–34 and 37–43, 28 at most; the check above stops at slot 44, so any later
            // achievements are not shown.
            if ((slot + 1) % 9 == 0) slot += 2;
            boolean done = plugin.getAchievementManager().isCompleted(player.getUUID(), achievement);
            // Progress is capped at the threshold, so 150 of a 100 target displays as 100.
            long progress = Math.min(achievement.threshold(), plugin.getAchievementManager().progress(player, achievement));
            gui.setItem(slot++, new ItemBuilder(done ? Items.LIME_DYE : Items.GRAY_DYE)
                    .name((done ? "§a" : "§7") + lm.legacy("achievement." + achievement.key() + ".name"))
                    .loreLine(lm.legacy("achievement." + achievement.key() + ".desc"))
                    .loreLine("")
                    .loreLine(lm.legacy("gui.achievement.lore-progress",
                            "progress", String.valueOf(progress),
                            "target", String.valueOf(achievement.threshold())))
                    .loreLine(lm.legacy("gui.achievement.lore-reward",
                            "reward", plugin.getEconomyManager().formatBalance(achievement.reward())))
                    .loreLine(done ? lm.legacy("gui.achievement.lore-done")
                            : lm.legacy("gui.achievement.lore-locked"))
                    .build());
        }
        gui.setItem(49, new ItemBuilder(Items.ARROW).name(lm.legacy("gui.common.back-main")).build(),
                c -> MainMenu.open(plugin, player));
        gui.open(player);
    }
}
