/*
 * Shows up to three of the player's assigned daily quests in a three-row menu, with their
 * progress, reward and claim state, plus a back button. ensureAssigned is called first, so opening
 * the menu also fetches or creates the assignment. Clicking a quest asks the quest manager to
 * claim it, and only a successful claim sends the reward message and refreshes the view.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;
import de.tormetia.quest.DailyQuest;
import de.tormetia.quest.QuestManager.QuestProgress;
import de.tormetia.stats.StatType;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class QuestGUI {

    private QuestGUI() {
    }

    public static void open(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.quest.title"), 3);

        List<QuestProgress> quests = plugin.getQuestManager().ensureAssigned(player);
        int[] slots = {11, 13, 15};
        // Both bounds apply: fewer than three quests leave slots empty, and quests beyond the
        // third are not shown.
        for (int i = 0; i < quests.size() && i < slots.length; i++) {
            QuestProgress qp = quests.get(i);
            long progress = plugin.getQuestManager().progress(player.getUUID(), qp);
            boolean complete = plugin.getQuestManager().isComplete(player.getUUID(), qp);

            // The display name comes from a locale key built from the quest key, so a key
            // kill_zombies reads quest.kill_zombies.name.
            ItemBuilder builder = new ItemBuilder(icon(qp.quest().statType()))
                    .name(lm.legacy("quest." + qp.quest().key() + ".name"))
                    .loreLine(lm.legacy("gui.quest.lore-progress", "progress", String.valueOf(progress), "target", String.valueOf(qp.quest().target())))
                    .loreLine(lm.legacy("gui.quest.lore-reward", "reward", plugin.getEconomyManager().formatBalance(qp.quest().reward())))
                    .loreLine("");

            // Claimed is checked before complete, so a finished and already claimed quest shows
            // the claimed line.
            if (qp.claimed()) {
                builder.loreLine(lm.legacy("gui.quest.lore-claimed"));
            } else if (complete) {
                builder.loreLine(lm.legacy("gui.quest.lore-claim"));
            } else {
                builder.loreLine(lm.legacy("gui.quest.lore-incomplete"));
            }

            // Pulled into a local so the handler captures the quest itself rather than the
            // progress record.
            DailyQuest quest = qp.quest();
            gui.setItem(slots[i], builder.build(), click -> {
                // A failed claim does nothing visible: no message and no refresh.
                if (plugin.getQuestManager().claim(player, quest)) {
                    lm.send(player, "quest.claimed", "reward", plugin.getEconomyManager().formatBalance(quest.reward()));
                    open(plugin, player);
                }
            });
        }

        gui.setItem(22, new ItemBuilder(Items.ARROW)
                .name(lm.legacy("gui.common.back-main"))
                .build(), click -> MainMenu.open(plugin, player));
        gui.open(player);
    }

    /**
     * The switch has no default, so every StatType constant needs a case here or compilation
     * fails.
     */
    private static Item icon(StatType type) {
        return switch (type) {
            case KILLS -> Items.IRON_SWORD;
            case BLOCKS_MINED -> Items.IRON_PICKAXE;
            case BLOCKS_HARVESTED -> Items.WHEAT;
        };
    }
}
