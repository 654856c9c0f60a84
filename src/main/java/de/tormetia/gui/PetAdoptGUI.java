/*
 * Offers one adoption button per pet type. On click it checks the pet limit, charges a flat fee,
 * creates the pet, and refunds the fee if creation fails. Limit and cost are constants exposed
 * through getters, so PetGUI can apply the same limit before opening this screen.
 */
package de.tormetia.gui;

import de.tormetia.TormeTia;
import de.tormetia.locale.LocaleManager;
import de.tormetia.pet.Pet;
import de.tormetia.pet.PetType;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Pet adoption screen. One slot per {@link PetType}; adopting deducts the
 * cost and caps at {@link #MAX_PETS}.
 */
public final class PetAdoptGUI {
    /**
     * Flat price charged per adoption, whatever the pet type.
     */
    private static final double ADOPT_COST = 500.0;
    /**
     * Upper bound on pets per player, checked before any money is taken.
     */
    private static final int MAX_PETS = 8;

    private PetAdoptGUI() {}

    public static double getAdoptCost() { return ADOPT_COST; }
    public static int getMaxPets() { return MAX_PETS; }

    public static void open(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.pet.adopt-title"), 6);

        // Eight fixed slots. The loop stops at the shorter of this array and PetType.values(), so
        // any extra type would get no button.
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19};
        PetType[] types = PetType.values();

        for (int i = 0; i < types.length && i < slots.length; i++) {
            PetType type = types[i];
            gui.setItem(slots[i], new ItemBuilder(petIcon(type))
                    .name("§e" + type.getDisplayName())
                    .loreLine("§7" + type.getDescription())
                    .loreLine("")
                    .loreLine(lm.legacy("gui.pet.adopt-cost",
                            "cost", plugin.getEconomyManager().formatBalance(ADOPT_COST)))
                    .loreLine(lm.legacy("gui.common.click"))
                    .build(), click -> adopt(plugin, player, type));
        }

        gui.setItem(49, new ItemBuilder(Items.ARROW).name(lm.legacy("gui.common.back-main"))
                .loreLine(lm.legacy("gui.common.click")).build(), click -> PetGUI.open(plugin, player));
        gui.open(player);
    }

    private static void adopt(TormeTia plugin, ServerPlayer player, PetType type) {
        // Checking the limit first means a player at the cap is never charged.
        if (plugin.getPetManager().getPlayerPets(player.getUUID()).size() >= MAX_PETS) {
            plugin.getLocaleManager().send(player, "pet.adopt-limit");
            return;
        }
        // When withdrawAccount returns false, no pet is created and nothing needs refunding.
        if (!plugin.getEconomyManager().withdrawAccount(player.getUUID(), ADOPT_COST)) {
            plugin.getLocaleManager().send(player, "economy.not-enough");
            return;
        }
        // Numbering uses the count before creation, so a player with 3 pets gets the type's
        // display name followed by " #4".
        String name = type.getDisplayName() + " #" + (plugin.getPetManager().getPlayerPets(player.getUUID()).size() + 1);
        Pet pet = plugin.getPetManager().createPet(player.getUUID(), name, type);
        if (pet != null) {
            plugin.getLocaleManager().send(player, "pet.adopted", "name", name, "type", type.getDisplayName());
            PetGUI.open(plugin, player);
        } else {
            // A null result from createPet pays the withdrawn fee back, leaving the balance as it
            // was before the click.
            plugin.getEconomyManager().depositAccount(player.getUUID(), ADOPT_COST);
            plugin.getLocaleManager().send(player, "pet.adopt-failed");
        }
    }

    /**
     * Switch expression over the enum with no default, so adding a PetType constant without a case
     * here stops compilation.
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
