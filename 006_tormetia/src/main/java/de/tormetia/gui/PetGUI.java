/*
 * Shows a player's pets as one item per pet with type, level, experience, hunger and bonus stats,
 * and lets the player switch pets, feed the active pet or go back to the main menu. Pet and feed
 * clicks call the pet manager and then rebuild the whole menu through open, so the lore shows the
 * changed state. The pet list and the active pet are read once at the top of open.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class PetGUI {

    private PetGUI() {
    }

    public static void open(TormeTia plugin, ServerPlayer player) {
        List<Pet> pets = plugin.getPetManager().getPlayerPets(player.getUUID());
        Pet activePet = plugin.getPetManager().getActivePet(player.getUUID());
        LocaleManager lm = plugin.getLocaleManager();

        Gui gui = new Gui(lm.legacy("gui.pet.title"), 6);

        // Pets fill slots 0-35, the first four rows. Pets past the 36th are not shown, which keeps
        // the bottom two rows free for the feed, adopt and back items.
        int slot = 0;
        for (Pet pet : pets) {
            if (slot >= 36) {
                break;
            }

            // The tag comes from the pet's own isActive flag, not from a comparison with
            // activePet.
            String activeTag = pet.isActive() ? lm.legacy("gui.pet.active-tag") : "";
            // Hunger is printed with no decimals and a literal percent sign, so 73.6 shows as 74%;
            // damage uses one decimal and speed two.
            ItemStack item = new ItemBuilder(petIcon(pet.getType()))
                    .name("§e" + pet.getName() + activeTag)
                    .loreLine(lm.legacy("gui.pet.lore.type", "type", pet.getType().getDisplayName()))
                    .loreLine("§7" + pet.getType().getDescription())
                    .loreLine("")
                    .loreLine(lm.legacy("gui.pet.lore.level", "level", String.valueOf(pet.getLevel())))
                    .loreLine(lm.legacy("gui.pet.lore.xp", "current", String.valueOf(pet.getExperience()), "next", String.valueOf(pet.getExpForNextLevel())))
                    .loreLine(lm.legacy("gui.pet.lore.hunger", "percent", FormatUtil.format("%.0f%%", pet.getHunger())))
                    .loreLine("")
                    .loreLine(lm.legacy("gui.pet.lore.damage", "bonus", FormatUtil.format("%.1f", pet.getDamageBonus())))
                    .loreLine(lm.legacy("gui.pet.lore.speed", "bonus", FormatUtil.format("%.2f", pet.getSpeedBonus())))
                    .loreLine("")
                    .loreLine(pet.isActive() ? lm.legacy("gui.pet.action.deactivate") : lm.legacy("gui.pet.action.activate"))
                    .build();

            // The handler calls activatePet with this pet whether the lore offers activate or
            // deactivate; the manager decides the outcome, then the menu is rebuilt.
            gui.setItem(slot, item, click -> {
                plugin.getPetManager().activatePet(player.getUUID(), pet);
                open(plugin, player);
            });
            slot++;
        }

        // The feed button appears only when the manager reports an active pet; it sits in slot 40,
        // the center of the fifth row.
        if (activePet != null) {
            ItemStack feed = new ItemBuilder(Items.GOLDEN_APPLE)
                    .name(lm.legacy("gui.pet.feed.name", "name", activePet.getName()))
                    .loreLine(lm.legacy("gui.pet.feed.lore-1"))
                    .loreLine(lm.legacy("gui.pet.feed.lore-2"))
                    .loreLine("")
                    .loreLine(lm.legacy("gui.pet.feed.lore-click"))
                    .build();
            gui.setItem(40, feed, click -> {
                // Passes a fixed amount of 20.0 to feedPet for the player's active pet.
                plugin.getPetManager().feedPet(player.getUUID(), 20.0);
                open(plugin, player);
            });
        }

        ItemStack shop = new ItemBuilder(Items.SPAWNER)
                .name(lm.legacy("gui.pet.adopt.name"))
                .loreLine(lm.legacy("gui.pet.adopt.lore-1"))
                .loreLine(lm.legacy("gui.pet.adopt.lore-2"))
                .loreLine("")
                .loreLine(lm.legacy("gui.pet.adopt.lore-types-1"))
                .loreLine(lm.legacy("gui.pet.adopt.lore-types-2"))
                .loreLine(lm.legacy("gui.pet.adopt.lore-types-3"))
                .build();
        // Added without a click handler, so the adopt item only displays its lore.
        gui.setItem(44, shop);

        ItemStack back = new ItemBuilder(Items.ARROW)
                .name(lm.legacy("gui.common.back-main"))
                .loreLine(lm.legacy("gui.common.click"))
                .build();
        // Slot 49 is the center of the bottom row.
        gui.setItem(49, back, click -> MainMenu.open(plugin, player));

        gui.open(player);
    }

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
