/*
 * Shows the active character's level, experience and progress in every profession type in a
 * six-row menu, with a back arrow to the main menu. Without an active character it sends a message
 * and opens nothing.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;
import de.tormetia.profession.PlayerProfession;
import de.tormetia.profession.ProfessionType;
import de.tormetia.util.FormatUtil;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

public final class ProfessionGUI {

    private ProfessionGUI() {
    }

    public static void open(TormeTia plugin, ServerPlayer player) {
        GameCharacter character = plugin.getCharacterManager().getActiveCharacter(player.getUUID());
        if (character == null) {
            plugin.getLocaleManager().send(player, "character.no-active");
            return;
        }
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.profession.title"), 6);

        gui.setItem(4, new ItemBuilder(Items.NETHER_STAR)
                .name(lm.legacy("gui.profession.main.name", "profession", character.getProfession().getDisplayName()))
                .loreLine(lm.legacy("gui.profession.main.lore")).build());

        Map<ProfessionType, PlayerProfession> professions = plugin.getProfessionManager().getProfessions(character.getId());
        int slot = 19;
        // One anvil per ProfessionType, in enum order, placed in slots 19 through 43, so up to 25
        // types fit.
        for (ProfessionType type : ProfessionType.values()) {
            if (slot > 43) {
                break;
            }
            // A type with no record for this character is shown from a fresh PlayerProfession,
            // which is not put into the map.
            PlayerProfession prof = professions.getOrDefault(type, new PlayerProfession(type));
            // Progress is experience divided by the next-level requirement, as a percentage: 30 of
            // 120 gives 25.0. A requirement of zero or less shows 0.0 instead of dividing by it.
            double pct = prof.getExpForNextLevel() > 0 ? ((double) prof.getExperience() / prof.getExpForNextLevel()) * 100.0 : 0.0;
            gui.setItem(slot++, new ItemBuilder(Items.ANVIL).name("§e" + type.getDisplayName())
                    .loreLine(lm.legacy("gui.profession.lore.level", "level", String.valueOf(prof.getLevel())))
                    .loreLine(lm.legacy("gui.profession.lore.xp", "current", String.valueOf(prof.getExperience()), "next", String.valueOf(prof.getExpForNextLevel())))
                    .loreLine(lm.legacy("gui.profession.lore.progress", "percent", FormatUtil.format("%.1f%%", pct))).build());
        }

        gui.setItem(49, new ItemBuilder(Items.ARROW).name(lm.legacy("gui.common.back-main"))
                .loreLine(lm.legacy("gui.common.click")).build(), click -> MainMenu.open(plugin, player));
        gui.open(player);
    }
}
