/*
 * Shows up to five skills of the active character's profession in a three-row menu, each with
 * level, experience, percentage and a twenty-mark text progress bar. Skill data comes from the
 * skill manager, which supplies defaults for untracked skills. The only click action returns to
 * the main menu. Without an active character it sends a message and opens nothing.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;
import de.tormetia.profession.ProfessionType;
import de.tormetia.skill.PlayerSkill;
import de.tormetia.skill.SkillType;
import de.tormetia.util.FormatUtil;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

public final class SkillGUI {

    private SkillGUI() {
    }

    public static void openSkillMenu(TormeTia plugin, ServerPlayer player) {
        GameCharacter character = plugin.getCharacterManager().getActiveCharacter(player.getUUID());
        if (character == null) {
            plugin.getLocaleManager().send(player, "character.no-active");
            return;
        }
        LocaleManager lm = plugin.getLocaleManager();
        ProfessionType profession = character.getProfession();
        List<SkillType> profSkills = profession.getProfessionSkills();

        Gui gui = new Gui(lm.legacy("gui.skill.title", "profession", profession.getDisplayName()), 3);

        // The loop stops at whichever runs out first, the profession's skill list or these five
        // slots.
        int[] slots = {10, 11, 12, 13, 14};
        for (int i = 0; i < profSkills.size() && i < slots.length; i++) {
            SkillType type = profSkills.get(i);
            PlayerSkill skill = plugin.getSkillManager().getSkillOrDefault(character.getId(), type);
            // Each bar stands for 5 percent. At 37.5% bars is 7, so marks 0 to 6 print green and
            // the color switches to gray at mark 7. At 100% or more, bars is 20 or higher, the
            // switch never happens and all twenty marks stay green.
            int bars = (int) (skill.getProgressPercentage() / 5);
            StringBuilder progress = new StringBuilder("§a");
            for (int j = 0; j < 20; j++) {
                if (j == bars) {
                    progress.append("§7");
                }
                progress.append("|");
            }
            gui.setItem(slots[i], new ItemBuilder(type.getIcon()).name("§e" + type.getDisplayName())
                    .loreLine(lm.legacy("gui.skill.lore.category", "category", type.getCategory().getDisplayName()))
                    .loreLine(lm.legacy("gui.skill.lore.level", "level", String.valueOf(skill.getLevel())))
                    .loreLine(lm.legacy("gui.skill.lore.xp", "current", String.valueOf(skill.getExperience()), "next", String.valueOf(skill.getExpForNextLevel())))
                    .loreLine(lm.legacy("gui.skill.lore.progress", "percent", FormatUtil.format("%.1f%%", skill.getProgressPercentage())))
                    .loreLine(progress.toString()).build());
        }

        gui.setItem(22, new ItemBuilder(Items.ARROW).name(lm.legacy("gui.common.back-main")).build(), click -> MainMenu.open(plugin, player));
        gui.open(player);
    }
}
