/*
 * Runs character creation as four chest menus shown in sequence: era, race, class, then
 * profession. Each menu's click handler writes the choice into a per-player SetupState, kept in a
 * static map keyed by UUID, and then opens the next menu. openEraSelect is the only method that
 * creates that state, so it must run first; the later menus return without opening if no state or
 * era is present. The profession click starts finalization, which checks the choices and the
 * character limit, picks a free name, creates the character, loads its subsystems, removes the
 * state and schedules the main menu.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.character.CharacterClass;
import de.tormetia.character.GameCharacter;
import de.tormetia.character.Race;
import de.tormetia.era.Era;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;
import de.tormetia.profession.ProfessionType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * GUI flow for character creation: era → race → class → profession.
 * Each selection option shows a permanence warning.
 */
public final class CharacterGUI {

    private CharacterGUI() {}

    /**
     * Twenty-one slots in three rows of seven (10–16, 19–25, 28–34) in the six-row menus, leaving
     * the outer ring of slots empty; a step can show at most 21 options, and any further available
     * ones are dropped by the loop's break.
     */
    private static final int[] GRID = {10,11,12,13,14,15,16, 19,20,21,22,23,24,25, 28,29,30,31,32,33,34};
    /**
     * Entries stay until cleanupSetup removes them, which only finalization does here; a player
     * who never finishes keeps an entry.
     */
    private static final Map<UUID, SetupState> setupStates = new HashMap<>();

    /**
     * Fields are filled in step order and stay null until their menu's click sets them.
     */
    public static final class SetupState {
        public Era era;
        public Race race;
        public CharacterClass characterClass;
        public ProfessionType profession;
    }

    /**
     * Returns null when the player has no setup in progress.
     */
    public static SetupState getSetupState(UUID uuid) { return setupStates.get(uuid); }
    public static void cleanupSetup(UUID uuid) { setupStates.remove(uuid); }

    // ── Step 1: Era Selection ──────────────────────

    public static void openEraSelect(TormeTia plugin, ServerPlayer player) {
        // Putting a fresh state replaces any earlier one, so reopening this menu restarts the
        // whole flow from scratch.
        SetupState state = new SetupState();
        setupStates.put(player.getUUID(), state);
        LocaleManager lm = plugin.getLocaleManager();

        // Three rows give 27 slots; 11 and 15 sit symmetrically in the middle row.
        Gui gui = new Gui(lm.legacy("gui.character-setup.title.era"), 3);

        // Name and lore are passed as locale keys; item() translates those starting with "gui."
        // and turns the empty strings into blank spacer lines.
        gui.setItem(11, item(lm, Items.IRON_SWORD, "gui.character-setup.era.medieval.name",
                "gui.character-setup.era.medieval.lore-1",
                "gui.character-setup.era.medieval.lore-2",
                "", "gui.character-setup.permanent-warning", "",
                "gui.character-setup.click-select"),
            click -> selectEra(plugin, player, state, Era.MEDIEVAL));

        gui.setItem(15, item(lm, Items.SPYGLASS, "gui.character-setup.era.modern.name",
                "gui.character-setup.era.modern.lore-1",
                "gui.character-setup.era.modern.lore-2",
                "", "gui.character-setup.permanent-warning", "",
                "gui.character-setup.click-select"),
            click -> selectEra(plugin, player, state, Era.MODERN));

        gui.open(player);
    }

    /**
     * Stores the era in the captured state, then opens the race menu, which looks the state up
     * again by UUID and therefore needs the map to still hold this same object.
     */
    private static void selectEra(TormeTia plugin, ServerPlayer player, SetupState state, Era era) {
        state.era = era;
        plugin.getLocaleManager().send(player, "character-setup.selected.era", "era", era.getDisplayName());
        openRaceSelect(plugin, player);
    }

    // ── Step 2: Race Selection ─────────────────────

    public static void openRaceSelect(TormeTia plugin, ServerPlayer player) {
        SetupState state = setupStates.get(player.getUUID());
        // Without an era the availability filter below cannot run, so the menu is not opened at
        // all.
        if (state == null || state.era == null) return;
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.character-setup.title.race"), 6);

        int idx = 0;
        // Options follow enum declaration order; idx counts only shown entries, so slots fill
        // without gaps, e.g. if the second race is unavailable in this era the third one lands in
        // slot 11.
        for (Race race : Race.values()) {
            if (!race.isAvailableInEra(state.era)) continue;
            if (idx >= GRID.length) break;

            int slot = GRID[idx];
            // Lore here is already translated with the bonus value filled in, and the name carries
            // a colour prefix, so item() uses them unchanged.
            gui.setItem(slot, item(lm, race.getIcon(), "§e" + race.getDisplayName(),
                    lm.legacy("gui.character-setup.bonus.hp", "bonus", String.valueOf(race.getHealthBonus())),
                    lm.legacy("gui.character-setup.bonus.mana", "bonus", String.valueOf(race.getManaBonus())),
                    lm.legacy("gui.character-setup.bonus.stamina", "bonus", String.valueOf(race.getStaminaBonus())),
                    "", lm.legacy("gui.character-setup.permanent-warning"),
                    "", lm.legacy("gui.character-setup.click-select")),
                click -> {
                    // Later choices in the state are not cleared here; they are overwritten when
                    // the player clicks in the following menus.
                    state.race = race;
                    lm.send(player, "character-setup.selected.race", "race", race.getDisplayName());
                    openClassSelect(plugin, player);
                });
            idx++;
        }
        gui.open(player);
    }

    // ── Step 3: Class Selection ────────────────────

    public static void openClassSelect(TormeTia plugin, ServerPlayer player) {
        SetupState state = setupStates.get(player.getUUID());
        // Class availability depends only on the era; the chosen race is not considered.
        if (state == null || state.era == null) return;
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.character-setup.title.class"), 6);

        int idx = 0;
        for (CharacterClass cc : CharacterClass.values()) {
            if (!cc.isAvailableInEra(state.era)) continue;
            if (idx >= GRID.length) break;

            int slot = GRID[idx];
            gui.setItem(slot, item(lm, cc.getIcon(), "§e" + cc.getDisplayName(),
                    lm.legacy("gui.character-setup.bonus.hp", "bonus", String.valueOf(cc.getHealthBonus())),
                    lm.legacy("gui.character-setup.bonus.mana", "bonus", String.valueOf(cc.getManaBonus())),
                    lm.legacy("gui.character-setup.bonus.stamina", "bonus", String.valueOf(cc.getStaminaBonus())),
                    "", lm.legacy("gui.character-setup.permanent-warning"),
                    "", lm.legacy("gui.character-setup.click-select")),
                click -> {
                    state.characterClass = cc;
                    lm.send(player, "character-setup.selected.class", "class", cc.getDisplayName());
                    openProfessionSelect(plugin, player);
                });
            idx++;
        }
        gui.open(player);
    }

    // ── Step 4: Profession Selection ───────────────

    public static void openProfessionSelect(TormeTia plugin, ServerPlayer player) {
        SetupState state = setupStates.get(player.getUUID());
        if (state == null || state.era == null) return;
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.character-setup.title.profession"), 6);

        int idx = 0;
        for (ProfessionType prof : ProfessionType.values()) {
            if (!prof.isAvailableInEra(state.era)) continue;
            if (idx >= GRID.length) break;

            int slot = GRID[idx];
            // The description goes in as a single grey lore line, untranslated.
            gui.setItem(slot, item(lm, professionIcon(prof), "§e" + prof.getDisplayName(),
                    "§7" + prof.getDescription(), "",
                    lm.legacy("gui.character-setup.permanent-warning"),
                    "", lm.legacy("gui.character-setup.click-select")),
                click -> {
                    state.profession = prof;
                    // No confirmation message is sent at this step; finalization reports the
                    // outcome instead.
                    finalizeCharacterSetup(plugin, player, state);
                });
            idx++;
        }
        gui.open(player);
    }

    // ── Finalize: Create Character ─────────────────

    private static void finalizeCharacterSetup(TormeTia plugin, ServerPlayer player, SetupState state) {
        UUID uuid = player.getUUID();

        // All four choices must be set; otherwise it returns silently and keeps the state.
        if (state.race == null || state.characterClass == null ||
            state.era == null || state.profession == null) return;

        // On hitting the limit the state is dropped, so any new attempt must start again at era
        // selection.
        if (!plugin.getCharacterManager().canCreateCharacter(uuid)) {
            plugin.getLocaleManager().send(player, "character.limit-reached");
            cleanupSetup(uuid);
            return;
        }

        // Generate character name (player name + number if multiple)
        String baseName = player.getGameProfile().getName();
        String charName = baseName;
        int existing = plugin.getCharacterManager().getCharacterCount(uuid);
        if (existing > 0) {
            // The next number that no character of this player has (an earlier one may have been deleted)
            List<String> taken = plugin.getCharacterManager().listCharacters(uuid).stream()
                .map(GameCharacter::getName).toList();
            // Example: with 2 existing characters named "Alex" and "Alex-3", the number starts at
            // 3, which is taken, so it rises to 4 and the name becomes "Alex-4"; a player's first
            // character keeps the bare name.
            int number = existing + 1;
            while (taken.contains(baseName + "-" + number)) number++;
            charName = baseName + "-" + number;
        }

        GameCharacter character = plugin.getCharacterManager().createCharacter(
            uuid, charName, state.race, state.characterClass, state.era, state.profession);

        // A null result means creation failed; the state is removed and nothing is loaded or
        // applied.
        if (character == null) {
            plugin.getLocaleManager().send(player, "character.create-failed");
            cleanupSetup(uuid);
            return;
        }

        // Initialize all subsystems for the new character
        plugin.getSkillManager().loadSkills(character.getId());
        plugin.getProfessionManager().loadProfessions(character.getId());
        plugin.getEconomyManager().loadCharacterWallet(character.getId(), uuid);
        plugin.getAbilityProgressionManager().loadAbilities(character.getId(), character.getCharacterClass());

        // Apply to player and open main menu
        plugin.getCharacterManager().applyCharacterToPlayer(player, character);
        cleanupSetup(uuid);

        plugin.getLocaleManager().send(player, "character.setup-complete");
        // The main menu is opened through the plugin scheduler with a delay of 10, not directly
        // inside this click handler.
        plugin.getScheduler().runLater(() -> MainMenu.open(plugin, player), 10L);
    }

    // ── Helpers ────────────────────────────────────

    private static Item professionIcon(ProfessionType prof) {
        // A switch expression over the enum with no default: every ProfessionType constant must
        // appear here, so a new constant will not compile until it is given an icon.
        return switch (prof) {
            case MINER -> Items.IRON_PICKAXE;
            case FISHER -> Items.FISHING_ROD;
            case BLACKSMITH -> Items.ANVIL;
            case ALCHEMIST -> Items.BREWING_STAND;
            case FARMER -> Items.WHEAT;
            case TECHNICIAN -> Items.REDSTONE;
            case SCAVENGER -> Items.COMPASS;
            case LUMBERJACK -> Items.IRON_AXE;
            case HUNTER -> Items.BOW;
            case ENCHANTER -> Items.ENCHANTING_TABLE;
            case ELECTRICIAN -> Items.REDSTONE_LAMP;
            case CHEF -> Items.CAMPFIRE;
            case MERCHANT -> Items.EMERALD;
            case MEDIC -> Items.GOLDEN_APPLE;
            case HERBALIST -> Items.FLOWERING_AZALEA;
        };
    }

    /**
     * Any name or lore line starting with "gui." is treated as a locale key and translated; an
     * empty lore line becomes a single space, and all other text is used as given.
     */
    private static ItemStack item(LocaleManager lm, Item icon, String name, String... lore) {
        ItemBuilder builder = new ItemBuilder(icon)
            .name(name.startsWith("gui.") ? lm.legacy(name) : name);
        for (String line : lore) {
            builder.loreLine(line.isEmpty() ? " " : line.startsWith("gui.") ? lm.legacy(line) : line);
        }
        return builder.build();
    }
}
