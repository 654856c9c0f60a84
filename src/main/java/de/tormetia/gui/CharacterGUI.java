/*
 * Walks a player through four chained inventory menus (era, race, class, profession) and builds a
 * character from the choices. Each pick is written into a per-player SetupState held in a shared
 * map keyed by UUID. Era selection creates a fresh state, and each later menu reads it back and
 * does nothing if it is missing or has no era. Every click records its choice, closes the
 * container and schedules the next step through deferNext. The last step validates the state,
 * swaps out any active character, creates and loads the new one, hands out a starter kit and
 * removes the state.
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

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Character creation/selection GUI.
 * Era → Race → Class → Profession selection with permanent decision warnings.
 */
public final class CharacterGUI {

    private CharacterGUI() {}

    /**
     * Slot indices for the 6-row menus: three rows of seven inner slots (10–16, 19–25, 28–34),
     * which leaves the edge columns empty. That gives 21 positions, and any option past the 21st
     * is not shown.
     */
    private static final int[] GRID = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34};
    /**
     * Holds at most one in-progress setup per player UUID. openEraSelect replaces the entry and
     * cleanupSetup removes it. The concurrent map allows reads and writes from click handlers and
     * scheduled tasks without extra locking.
     */
    private static final Map<UUID, SetupState> setupStates = new ConcurrentHashMap<>();

    /**
     * Every field stays null until its menu is clicked. The click lambdas capture and mutate this
     * same instance.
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
    public static SetupState getSetupState(UUID uuid) {
        return setupStates.get(uuid);
    }

    /**
     * Removing a UUID that has no entry is a no-op.
     */
    public static void cleanupSetup(UUID uuid) {
        setupStates.remove(uuid);
    }

    // ===== ERA SELECTION =====

    public static void openEraSelect(TormeTia plugin, ServerPlayer player) {
        // Starting here discards any earlier half-finished choices, because put replaces the old
        // state for this UUID.
        SetupState state = new SetupState();
        setupStates.put(player.getUUID(), state);

        LocaleManager lm = plugin.getLocaleManager();
        // This menu has 3 rows (27 slots). Slots 11 and 15 sit symmetrically in the middle row.
        Gui gui = new Gui(lm.legacy("gui.character-setup.title.era"), 3);
        // The name and lore are locale keys, so item() resolves them. The empty strings become
        // blank spacer lines.
        gui.setItem(11, item(lm, Items.IRON_SWORD, "gui.character-setup.era.medieval.name",
                "gui.character-setup.era.medieval.lore-1",
                "gui.character-setup.era.medieval.lore-2",
                "",
                "gui.character-setup.permanent-warning",
                "",
                "gui.character-setup.click-select"),
                click -> selectEra(plugin, player, state, Era.MEDIEVAL));
        gui.setItem(15, item(lm, Items.SPYGLASS, "gui.character-setup.era.modern.name",
                "gui.character-setup.era.modern.lore-1",
                "gui.character-setup.era.modern.lore-2",
                "",
                "gui.character-setup.permanent-warning",
                "",
                "gui.character-setup.click-select"),
                click -> selectEra(plugin, player, state, Era.MODERN));
        gui.open(player);
    }

    private static void selectEra(TormeTia plugin, ServerPlayer player, SetupState state, Era era) {
        state.era = era;
        plugin.getLocaleManager().send(player, "character-setup.selected.era", "era", era.getDisplayName());
        // The choice is already stored before the menu closes, so the race menu opened later can
        // read state.era.
        deferNext(plugin, player, () -> openRaceSelect(plugin, player));
    }

    // ===== RACE SELECTION =====

    public static void openRaceSelect(TormeTia plugin, ServerPlayer player) {
        SetupState state = setupStates.get(player.getUUID());
        // Opening this menu without a stored era, for example directly, returns without showing
        // anything.
        if (state == null || state.era == null) return;

        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.character-setup.title.race"), 6);
        int idx = 0;
        for (Race race : Race.values()) {
            // idx counts only races that were actually placed, so unavailable races leave no gaps.
            // For example, if only the first and third races fit the era, they land in slots 10
            // and 11. Once 21 are placed, the rest are skipped.
            if (!race.isAvailableInEra(state.era) || idx >= GRID.length) continue;
            // The lore lines are localized here before item() sees them. The "§e" prefix on the
            // name keeps item() from treating it as a key.
            gui.setItem(GRID[idx], item(lm, race.getIcon(),
                    "§e" + race.getDisplayName(),
                    lm.legacy("gui.character-setup.bonus.hp", "bonus", String.valueOf(race.getHealthBonus())),
                    lm.legacy("gui.character-setup.bonus.mana", "bonus", String.valueOf(race.getManaBonus())),
                    lm.legacy("gui.character-setup.bonus.stamina", "bonus", String.valueOf(race.getStaminaBonus())),
                    "",
                    lm.legacy("gui.character-setup.permanent-warning"),
                    "",
                    lm.legacy("gui.character-setup.click-select")), click -> {
                // This writes into the state instance that was looked up when the menu opened.
                state.race = race;
                lm.send(player, "character-setup.selected.race", "race", race.getDisplayName());
                deferNext(plugin, player, () -> openClassSelect(plugin, player));
            });
            idx++;
        }
        gui.open(player);
    }

    // ===== CLASS SELECTION =====

    public static void openClassSelect(TormeTia plugin, ServerPlayer player) {
        SetupState state = setupStates.get(player.getUUID());
        if (state == null || state.era == null) return;

        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.character-setup.title.class"), 6);
        int idx = 0;
        for (CharacterClass cc : CharacterClass.values()) {
            // This uses the same filtering and gap-free grid placement as the race menu, with
            // class bonuses in the lore.
            if (!cc.isAvailableInEra(state.era) || idx >= GRID.length) continue;
            gui.setItem(GRID[idx], item(lm, cc.getIcon(),
                    "§e" + cc.getDisplayName(),
                    lm.legacy("gui.character-setup.bonus.hp", "bonus", String.valueOf(cc.getHealthBonus())),
                    lm.legacy("gui.character-setup.bonus.mana", "bonus", String.valueOf(cc.getManaBonus())),
                    lm.legacy("gui.character-setup.bonus.stamina", "bonus", String.valueOf(cc.getStaminaBonus())),
                    "",
                    lm.legacy("gui.character-setup.permanent-warning"),
                    "",
                    lm.legacy("gui.character-setup.click-select")), click -> {
                state.characterClass = cc;
                lm.send(player, "character-setup.selected.class", "class", cc.getDisplayName());
                deferNext(plugin, player, () -> openProfessionSelect(plugin, player));
            });
            idx++;
        }
        gui.open(player);
    }

    // ===== PROFESSION SELECTION =====

    public static void openProfessionSelect(TormeTia plugin, ServerPlayer player) {
        SetupState state = setupStates.get(player.getUUID());
        if (state == null || state.era == null) return;

        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.character-setup.title.profession"), 6);
        int idx = 0;
        for (ProfessionType prof : ProfessionType.values()) {
            if (!prof.isAvailableInEra(state.era) || idx >= GRID.length) continue;
            gui.setItem(GRID[idx], item(lm, professionIcon(prof),
                    "§e" + prof.getDisplayName(),
                    "§7" + prof.getDescription(),
                    "",
                    lm.legacy("gui.character-setup.permanent-warning"),
                    "",
                    lm.legacy("gui.character-setup.click-select")), click -> {
                // Unlike the other steps, this one sends no chat confirmation.
                state.profession = prof;
                // The captured state is passed directly, so finalize uses this instance rather
                // than looking the map up again.
                deferNext(plugin, player, () -> finalizeCharacterSetup(plugin, player, state));
            });
            idx++;
        }
        gui.open(player);
    }

    // ===== FINALIZE =====

    private static void finalizeCharacterSetup(TormeTia plugin, ServerPlayer player, SetupState state) {
        UUID uuid = player.getUUID();
        // If any choice is missing, the player gets a failure message. Unlike the later failure
        // paths, this one does not remove the setup entry.
        if (state.race == null || state.characterClass == null || state.era == null || state.profession == null) {
            plugin.getLocaleManager().send(player, "character.create-failed");
            return;
        }
        // The limit is checked before any existing character is touched. If it fails, the player's
        // current state is left as it was.
        if (!plugin.getCharacterManager().canCreateCharacter(uuid)) {
            plugin.getLocaleManager().send(player, "character.limit-reached");
            cleanupSetup(uuid);
            return;
        }
        try {
            String baseName = player.getGameProfile().getName();
            String charName = baseName;
            int existing = plugin.getCharacterManager().getCharacterCount(uuid);
            // The first character takes the plain profile name, and later ones get a numeric
            // suffix. For example, "Alex" owns "Alex" and "Alex-3": existing is 2, so the count
            // starts at 3, "Alex-3" is taken, and the result is "Alex-4".
            if (existing > 0) {
                // The next number that no character of this player has (an earlier one may have been deleted)
                List<String> taken = plugin.getCharacterManager().listCharacters(uuid).stream()
                        .map(GameCharacter::getName).toList();
                int number = existing + 1;
                while (taken.contains(baseName + "-" + number)) number++;
                charName = baseName + "-" + number;
            }

            // The character played so far keeps its state; the new one starts with an empty inventory.
            GameCharacter previous = plugin.getCharacterManager().getActiveCharacter(uuid);
            // The previous character's state is captured before anything is unloaded. The
            // inventory is cleared only after that capture, so the saved inventory is taken from
            // the live one.
            if (previous != null) {
                plugin.getCharacterManager().capturePlayerState(player, previous);
                plugin.getCharacterManager().unloadCharacter(uuid);
                plugin.getSkillManager().unloadSkills(previous.getId());
                plugin.getProfessionManager().unloadProfessions(previous.getId());
                plugin.getAbilityProgressionManager().unloadAbilities(previous.getId());
                player.getInventory().clearContent();
            }

            GameCharacter character = plugin.getCharacterManager().createCharacter(
                    uuid, charName, state.race, state.characterClass, state.era, state.profession);
            // By this point the previous character has already been captured and unloaded, and
            // this branch only reports the failure and clears the setup.
            if (character == null) {
                plugin.getLocaleManager().send(player, "character.create-failed");
                cleanupSetup(uuid);
                return;
            }
            // The per-character subsystems are loaded under the new character id before the
            // character is applied to the player. Ability loading also needs the chosen class.
            plugin.getSkillManager().loadSkills(character.getId());
            plugin.getProfessionManager().loadProfessions(character.getId());
            plugin.getEconomyManager().loadCharacterWallet(character.getId(), uuid);
            plugin.getAbilityProgressionManager().loadAbilities(character.getId(), character.getCharacterClass());
            plugin.getCharacterManager().applyCharacterToPlayer(player, character);
            // The kit comes after applyCharacterToPlayer, so the items go into the new character's
            // inventory.
            giveStarterKit(player);
            cleanupSetup(uuid);
            plugin.getLocaleManager().send(player, "character.setup-complete");
            // The main menu reopens 10 ticks later, after the setup message.
            plugin.getScheduler().runLater(() -> MainMenu.open(plugin, player), 10L);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE,
                    "Character setup failed for " + player.getGameProfile().getName(), e);
            plugin.getLocaleManager().send(player, "character.create-failed");
            cleanupSetup(uuid);
        }
    }

    // ===== HELPERS =====

    private static void deferNext(TormeTia plugin, ServerPlayer player, Runnable action) {
        // The current menu closes first. The next step runs 2 ticks later on the scheduler instead
        // of inside the click handler that is still executing.
        player.closeContainer();
        plugin.getScheduler().runLater(action, 2L);
    }

    /**
     * Tools, water and 16 bread go into the inventory. Each armour piece is worn only if its slot
     * is empty.
     */
    private static void giveStarterKit(ServerPlayer player) {
        giveItem(player, new ItemStack(Items.WOODEN_SWORD));
        giveItem(player, new ItemStack(Items.WOODEN_PICKAXE));
        giveItem(player, new ItemStack(Items.WOODEN_AXE));
        giveItem(player, new ItemStack(Items.WOODEN_SHOVEL));
        equipOrGive(player, EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
        equipOrGive(player, EquipmentSlot.CHEST, new ItemStack(Items.LEATHER_CHESTPLATE));
        equipOrGive(player, EquipmentSlot.LEGS, new ItemStack(Items.LEATHER_LEGGINGS));
        equipOrGive(player, EquipmentSlot.FEET, new ItemStack(Items.LEATHER_BOOTS));
        giveItem(player, new ItemStack(Items.WATER_BUCKET));
        giveItem(player, new ItemStack(Items.BREAD, 16));
    }

    private static void equipOrGive(ServerPlayer player, EquipmentSlot slot, ItemStack stack) {
        // Armour already worn is kept, and the new piece goes to the inventory instead.
        if (player.getItemBySlot(slot).isEmpty()) {
            player.setItemSlot(slot, stack);
        } else {
            giveItem(player, stack);
        }
    }

    private static void giveItem(ServerPlayer player, ItemStack stack) {
        // Inventory.add returns false when the stack did not fully fit. In that case the stack is
        // dropped into the world at the player.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    private static Item professionIcon(ProfessionType prof) {
        // This switch expression has no default, so adding a ProfessionType constant without an
        // icon here fails to compile.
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

    private static ItemStack item(LocaleManager lm, Item icon, String name, String... lore) {
        // A name starting with "gui." is treated as a locale key and resolved. Any other name is
        // used as given.
        ItemBuilder builder = new ItemBuilder(icon).name(name.startsWith("gui.") ? lm.legacy(name) : name);
        for (String line : lore) {
            // An empty lore entry becomes a single space, which renders as a blank line. Entries
            // starting with "gui." are resolved as keys, and all others pass through unchanged.
            builder.loreLine(line.isEmpty() ? " " : line.startsWith("gui.") ? lm.legacy(line) : line);
        }
        return builder.build();
    }
}
