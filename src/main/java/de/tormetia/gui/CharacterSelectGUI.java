/*
 * Drives the character roster menu. It is a six-row list of the player's characters where
 * right-click asks for deletion and any other click switches, plus either a create button or a
 * limit notice, and a back button when a character is active. Switching re-applies active
 * cosmetics and opens the main menu; a failed switch reopens the roster. Deletion passes through a
 * confirm menu. After a delete, the code picks the next screen: the main menu if a character is
 * still active or can be loaded, the roster if characters remain, or otherwise era selection for a
 * new character.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

public final class CharacterSelectGUI {

    /**
     * Ten slots in two rows of five, columns 1 to 5 of rows two and three. Characters past the
     * tenth are not shown.
     */
    private static final int[] CHARACTER_SLOTS = {10, 11, 12, 13, 14, 19, 20, 21, 22, 23};

    private CharacterSelectGUI() {}

    public static void open(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        List<GameCharacter> characters = plugin.getCharacterManager().listCharacters(player.getUUID());
        GameCharacter active = plugin.getCharacterManager().getActiveCharacter(player.getUUID());
        // The configured maximum only feeds the labels. Whether creation is offered is decided by
        // canCreateCharacter.
        int max = plugin.getConfigManager().getMaxCharacters();

        Gui gui = new Gui(lm.legacy("gui.character-select.title"), 6);

        gui.setItem(4, new ItemBuilder(Items.BOOK)
                .name(lm.legacy("gui.character-select.info.name"))
                .loreLine(lm.legacy("gui.character-select.info.slots",
                        "current", String.valueOf(characters.size()),
                        "max", String.valueOf(max)))
                .loreLine(" ")
                .loreLine(lm.legacy("gui.character-select.info.lore-switch"))
                .loreLine(lm.legacy("gui.character-select.info.lore-delete"))
                .build());

        for (int i = 0; i < characters.size() && i < CHARACTER_SLOTS.length; i++) {
            GameCharacter character = characters.get(i);
            // Matching by id means a listed character is recognised as active even when it is a
            // different object from the active one.
            boolean isActive = active != null && active.getId() == character.getId();

            String prefix = isActive ? "§a✔ " : "§e";
            ItemBuilder head = new ItemBuilder(Items.PLAYER_HEAD)
                    .name(prefix + character.getName())
                    .loreLine(lm.legacy("gui.character-select.lore.level", "level", String.valueOf(character.getLevel())))
                    .loreLine(lm.legacy("gui.character-select.lore.era", "era", character.getEra().getDisplayName()))
                    .loreLine(lm.legacy("gui.character-select.lore.class", "class", character.getCharacterClass().getDisplayName()))
                    .loreLine(lm.legacy("gui.character-select.lore.profession", "profession", character.getProfession().getDisplayName()))
                    .loreLine(" ");

            if (isActive) {
                head.loreLine(lm.legacy("gui.character-select.active"));
            } else {
                head.loreLine(lm.legacy("gui.character-select.action-switch"));
                head.loreLine(lm.legacy("gui.character-select.action-delete"));
            }

            // Both actions are scheduled one tick later instead of running inside the click
            // callback. Right-click opens delete confirmation, and every other click type selects.
            gui.setItem(CHARACTER_SLOTS[i], head.build(), click -> {
                if (click.rightClick()) {
                    plugin.getScheduler().runLater(() -> openDeleteConfirm(plugin, player, character), 1L);
                } else {
                    plugin.getScheduler().runLater(() -> handleSelect(plugin, player, character), 1L);
                }
            });
        }

        // Slot 49 is the centre of the bottom row. The emerald starts creation at era selection,
        // while the barrier has no click handler.
        if (plugin.getCharacterManager().canCreateCharacter(player.getUUID())) {
            gui.setItem(49, new ItemBuilder(Items.EMERALD)
                    .name(lm.legacy("gui.character-select.new.name"))
                    .loreLine(lm.legacy("gui.character-select.new.lore"))
                    .loreLine(" ")
                    .loreLine(lm.legacy("gui.character-select.new.click"))
                    .build(), click -> CharacterGUI.openEraSelect(plugin, player));
        } else {
            gui.setItem(49, new ItemBuilder(Items.BARRIER)
                    .name(lm.legacy("gui.character-select.limit.name"))
                    .loreLine(lm.legacy("gui.character-select.limit.lore", "max", String.valueOf(max)))
                    .build());
        }

        // The back button appears only with an active character, so a player without one has no
        // way to the main menu from here.
        if (active != null) {
            gui.setItem(45, new ItemBuilder(Items.ARROW)
                    .name(lm.legacy("gui.common.back-main"))
                    .loreLine(lm.legacy("gui.common.click"))
                    .build(), click -> MainMenu.open(plugin, player));
        }

        gui.open(player);
    }

    /**
     * The active character is read again here because this runs a tick after the click was
     * handled.
     */
    private static void handleSelect(TormeTia plugin, ServerPlayer player, GameCharacter character) {
        LocaleManager lm = plugin.getLocaleManager();
        GameCharacter active = plugin.getCharacterManager().getActiveCharacter(player.getUUID());

        // Selecting the character already in play skips the switch; it only re-applies cosmetics
        // and opens the main menu.
        if (active != null && active.getId() == character.getId()) {
            plugin.getCosmeticManager().applyActiveCosmetics(player.getUUID());
            MainMenu.open(plugin, player);
            return;
        }

        // A null result means the switch failed; the player is told so and the roster is rebuilt.
        GameCharacter switched = plugin.getCharacterManager().switchCharacter(player, character.getId());
        if (switched != null) {
            plugin.getCosmeticManager().applyActiveCosmetics(player.getUUID());
            lm.send(player, "character.switched", "name", switched.getName());
            MainMenu.open(plugin, player);
        } else {
            lm.send(player, "character.switch-failed");
            open(plugin, player);
        }
    }

    /**
     * A three-row confirmation menu. Slot 11 confirms and slot 15 cancels back to the roster; the
     * head in slot 4 only displays.
     */
    public static void openDeleteConfirm(TormeTia plugin, ServerPlayer player, GameCharacter character) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.character-select.delete-title"), 3);

        gui.setItem(4, new ItemBuilder(Items.PLAYER_HEAD)
                .name("§c" + character.getName())
                .loreLine(lm.legacy("gui.character-select.lore.level", "level", String.valueOf(character.getLevel())))
                .loreLine(lm.legacy("gui.character-select.lore.era", "era", character.getEra().getDisplayName()))
                .loreLine(" ")
                .loreLine(lm.legacy("gui.character-select.delete.warning-header"))
                .loreLine(lm.legacy("gui.character-select.delete.warning-1"))
                .loreLine(lm.legacy("gui.character-select.delete.warning-2"))
                .loreLine(lm.legacy("gui.character-select.delete.warning-3"))
                .build());

        gui.setItem(11, new ItemBuilder(Items.LIME_WOOL)
                .name(lm.legacy("gui.character-select.delete.confirm"))
                .loreLine(lm.legacy("gui.character-select.delete.confirm-lore"))
                .build(), click -> confirmDelete(plugin, player, character));

        gui.setItem(15, new ItemBuilder(Items.RED_WOOL)
                .name(lm.legacy("gui.character-select.delete.cancel"))
                .loreLine(lm.legacy("gui.character-select.delete.cancel-lore"))
                .build(), click -> open(plugin, player));

        gui.open(player);
    }

    /**
     * Deletes the character and then decides which menu to show, based on what the character
     * manager reports afterwards.
     */
    private static void confirmDelete(TormeTia plugin, ServerPlayer player, GameCharacter character) {
        LocaleManager lm = plugin.getLocaleManager();

        if (plugin.getCharacterManager().deleteCharacter(player, character.getId())) {
            // The wallet is removed only when the delete reports success, so a failed delete
            // leaves the balance untouched.
            plugin.getEconomyManager().removeCharacterWallet(character.getId());
            lm.send(player, "character.deleted", "name", character.getName());
        } else {
            lm.send(player, "character.delete-failed");
        }

        // A character still being played keeps its live state (no reload from the database).
        if (plugin.getCharacterManager().getActiveCharacter(player.getUUID()) != null) {
            MainMenu.open(plugin, player);
            return;
        }

        // With no character held live but one marked active, it is loaded and applied to the
        // player before the main menu opens. A null load falls through to the checks below.
        if (plugin.getCharacterManager().hasActiveCharacter(player.getUUID())) {
            GameCharacter loaded = plugin.getCharacterManager().loadActiveCharacter(player.getUUID());
            if (loaded != null) {
                plugin.getCharacterManager().loadAndApplyToPlayer(player, loaded);
                MainMenu.open(plugin, player);
                return;
            }
        }

        // Otherwise the roster opens if any characters remain, or era selection if creation is
        // allowed. If neither holds, no menu is opened.
        if (plugin.getCharacterManager().hasCharacter(player.getUUID())) {
            open(plugin, player);
        } else if (plugin.getCharacterManager().canCreateCharacter(player.getUUID())) {
            CharacterGUI.openEraSelect(plugin, player);
        }
    }
}
