/*
 * Shows a player's pets with their stats, lets each be toggled active, feeds the active pet, and
 * links to adoption and the main menu. The pet list and active pet are read once when the screen
 * opens. Every state-changing click calls open again, so the view is rebuilt from current manager
 * data. The adoption button repeats PetAdoptGUI's limit check, so a player at the limit gets the
 * message without seeing the adoption screen.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.locale.LocaleManager;
import de.tormetia.pet.Pet;
import de.tormetia.pet.PetType;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;
import de.tormetia.util.FormatUtil;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * The player's pet overview.
 */
public final class PetGUI {
    private PetGUI() {}

    public static void open(TormeTia plugin, ServerPlayer player) {
        List<Pet> pets = plugin.getPetManager().getPlayerPets(player.getUUID());
        Pet activePet = plugin.getPetManager().getActivePet(player.getUUID());
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.pet.title"), 6);

        // Pet entries (up to 4 rows).
        int slot = 0;
        // Pets take slots 0 to 35 in list order, leaving the lower rows for controls.
        for (Pet pet : pets) {
            // With more than 36 pets, the rest are simply not listed.
            if (slot >= 36) break;
            // Inactive pets get an empty tag, so their name stays bare.
            String activeTag = pet.isActive() ? lm.legacy("gui.pet.active-tag") : "";
            // Hunger uses "%.0f%%", meaning no decimals plus a literal percent sign, so 72.6 would
            // read "73%". Damage shows one decimal and speed shows two.
            gui.setItem(slot, new ItemBuilder(petIcon(pet.getType()))
                    .name("§e" + pet.getName() + activeTag)
                    .loreLine(lm.legacy("gui.pet.lore.type", "type", pet.getType().getDisplayName()))
                    .loreLine("§7" + pet.getType().getDescription())
                    .loreLine("")
                    .loreLine(lm.legacy("gui.pet.lore.level", "level", String.valueOf(pet.getLevel())))
                    .loreLine(lm.legacy("gui.pet.lore.xp", "current", String.valueOf(pet.getExperience()),
                            "next", String.valueOf(pet.getExpForNextLevel())))
                    .loreLine(lm.legacy("gui.pet.lore.hunger", "percent",
                            FormatUtil.format("%.0f%%", pet.getHunger())))
                    .loreLine("")
                    .loreLine(lm.legacy("gui.pet.lore.damage", "bonus",
                            FormatUtil.format("%.1f", pet.getDamageBonus())))
                    .loreLine(lm.legacy("gui.pet.lore.speed", "bonus",
                            FormatUtil.format("%.2f", pet.getSpeedBonus())))
                    .loreLine("")
                    .loreLine(pet.isActive() ? lm.legacy("gui.pet.action.deactivate")
                            : lm.legacy("gui.pet.action.activate"))
                    .build(), click -> {
                        // Deactivation flips the flag on the pet object directly, while activation
                        // goes through the manager with the player's UUID.
                        if (pet.isActive()) {
                            pet.setActive(false);
                            plugin.getLocaleManager().send(player, "pet.deactivated", "name", pet.getName());
                        } else {
                            plugin.getPetManager().activatePet(player.getUUID(), pet);
                            plugin.getLocaleManager().send(player, "pet.activated", "name", pet.getName());
                        }
                        // Reopening rebuilds every item, so the tag, the action line and the feed
                        // button reflect the new state.
                        open(plugin, player);
                    });
            slot++;
        }

        // Feed control for the active pet.
        if (activePet != null) {
            // Placed only when the screen opened with an active pet; otherwise slot 40 holds
            // nothing from this method.
            gui.setItem(40, new ItemBuilder(Items.GOLDEN_APPLE)
                    .name(lm.legacy("gui.pet.feed.name", "name", activePet.getName()))
                    .loreLine(lm.legacy("gui.pet.feed.lore-1"))
                    .loreLine(lm.legacy("gui.pet.feed.lore-2"))
                    .loreLine("")
                    .loreLine(lm.legacy("gui.pet.feed.lore-click"))
                    .build(), click -> {
                // Feeds by player UUID with a fixed amount of 20.0, leaving it to the manager to
                // pick the pet.
                plugin.getPetManager().feedPet(player.getUUID(), 20.0);
                open(plugin, player);
            });
        }

        // Adoption entry.
        gui.setItem(44, new ItemBuilder(Items.SPAWNER)
                .name(lm.legacy("gui.pet.adopt.name"))
                .loreLine(lm.legacy("gui.pet.adopt.lore-1"))
                .loreLine(lm.legacy("gui.pet.adopt.lore-2"))
                .loreLine("")
                .loreLine(lm.legacy("gui.pet.adopt.lore-types-1"))
                .loreLine(lm.legacy("gui.pet.adopt.lore-types-2"))
                .loreLine(lm.legacy("gui.pet.adopt.lore-types-3"))
                .loreLine("")
                .loreLine(lm.legacy("gui.common.click"))
                .build(), click -> {
                    // Counts pets fresh from the manager at click time instead of reusing the list
                    // read on open.
                    if (plugin.getPetManager().getPlayerPets(player.getUUID()).size() >= PetAdoptGUI.getMaxPets()) {
                        plugin.getLocaleManager().send(player, "pet.adopt-limit");
                        return;
                    }
                    PetAdoptGUI.open(plugin, player);
                });

        gui.setItem(49, new ItemBuilder(Items.ARROW).name(lm.legacy("gui.common.back-main"))
                .loreLine(lm.legacy("gui.common.click")).build(), click -> MainMenu.open(plugin, player));
        gui.open(player);
    }

    /**
     * Same type-to-icon mapping as in PetAdoptGUI; a change to one switch needs the same change in
     * the other.
     */
    private static Item petIcon(PetType type) {
        return switch (type) {
            case WOLF -> Items.BONE;
            case CAT -> Items.STRING;
            case PARROT -> Items.FEATHER;
            case HORSE -> Items.SADDLE;
            case DRAGON -> Items.DRAGON_EGG;
            case GOLEM -> Items.IRON_BLOCK;
            case SPIRIT -> Items.ENDER_PEARL;
            case DRONE -> Items.OBSERVER;
        };
    }
}
