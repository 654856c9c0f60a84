/*
 * Builds the pet menu and the adoption shop as clickable inventories that read from and write
 * through the plugin's pet manager. open lists up to 36 of the player's pets, where each click
 * toggles that pet, and adds a feed button when an active pet exists, an adoption button and a
 * return to MainMenu. openAdopt shows one entry per PetType with its cost and ownership, charges
 * the player's account on click and refunds it if creation fails, then switches to open. Lore
 * values are snapshots taken at draw time, so every click that changes state rebuilds the menu by
 * calling open again.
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
 * GUI for viewing, activating and adopting pets.
 */
public final class PetGUI {

    /**
     * Static-only holder with no instances.
     */
    private PetGUI() {}

    /**
     * Pets and the active pet are fetched once, so everything shown is current only as of this
     * call.
     */
    public static void open(TormeTia plugin, ServerPlayer player) {
        List<Pet> pets = plugin.getPetManager().getPlayerPets(player.m_20148_());
        Pet active     = plugin.getPetManager().getActivePet(player.m_20148_());
        LocaleManager lm = plugin.getLocaleManager();

        Gui gui = new Gui(lm.legacy("gui.pet.title"), 6);

        int slot = 0;
        for (Pet pet : pets) {
            // Pets past the 36th are not shown, which keeps slots 0 to 35 for pets and leaves the
            // feed (40), adopt (44) and back (49) buttons free.
            if (slot >= 36) break;
            // Inactive pets get an empty tag, so their name renders as only the yellow pet name.
            String activeTag = pet.isActive() ? lm.legacy("gui.pet.active-tag") : "";
            // Hunger uses %.0f%%, so 73.6 shows as 74%, damage uses one decimal and speed two. The
            // last lore line offers deactivate or activate depending on isActive.
            gui.setItem(slot, new ItemBuilder(petIcon(pet.getType()))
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
                            .build(),
                    c -> {
                        // The toggle happens before the redraw, so the rebuilt menu picks up the
                        // new active tag, the action line and whether the feed button exists.
                        plugin.getPetManager().togglePet(player.m_20148_(), pet);
                        open(plugin, player);
                    });
            slot++;
        }

        // The feed button appears only when the manager reports an active pet, and its label uses
        // that pet's name.
        if (active != null) {
            gui.setItem(40, new ItemBuilder(Items.f_42436_)
                            .name(lm.legacy("gui.pet.feed.name", "name", active.getName()))
                            .loreLine(lm.legacy("gui.pet.feed.lore-1"))
                            .loreLine(lm.legacy("gui.pet.feed.lore-2"))
                            .loreLine("")
                            .loreLine(lm.legacy("gui.pet.feed.lore-click"))
                            .build(),
                    c -> {
                        // Feeds a fixed 20.0 through the manager, which picks the pet from the
                        // player key alone, then redraws so the new hunger value shows.
                        plugin.getPetManager().feedPet(player.m_20148_(), 20.0);
                        open(plugin, player);
                    });
        }

        // Opens the shop without changing any state.
        gui.setItem(44, new ItemBuilder(Items.f_42007_)
                        .name(lm.legacy("gui.pet.adopt.name"))
                        .loreLine(lm.legacy("gui.pet.adopt.lore-1"))
                        .loreLine(lm.legacy("gui.pet.adopt.lore-2"))
                        .loreLine("")
                        .loreLine(lm.legacy("gui.pet.adopt.lore-types-1"))
                        .loreLine(lm.legacy("gui.pet.adopt.lore-types-2"))
                        .loreLine(lm.legacy("gui.pet.adopt.lore-types-3"))
                        .loreLine("")
                        .loreLine(lm.legacy("gui.pet.adopt.lore-click"))
                        .build(),
                c -> openAdopt(plugin, player));

        gui.setItem(49, new ItemBuilder(Items.f_42412_)
                        .name(lm.legacy("gui.common.back-main"))
                        .loreLine(lm.legacy("gui.common.click"))
                        .build(),
                c -> MainMenu.open(plugin, player));

        gui.open(player);
    }

    /** Adoption shop — pay to adopt a new pet of the chosen type. */
    public static void openAdopt(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        Gui gui = new Gui(lm.legacy("gui.pet.adopt.title"), 3);
        int slot = 0;
        for (PetType type : PetType.values()) {
            if (slot >= 27) break;
            // Cost and ownership are read once per type here and captured by the click handler, so
            // changes made after drawing are only seen when the shop is reopened.
            double cost = plugin.getPetManager().adoptCost(type);
            boolean owned = plugin.getPetManager().ownsType(player.m_20148_(), type);
            // Preview stats show the base values plus 0.5 damage and 0.01 speed, so a base damage
            // of 2.0 is listed as 2.5 and a base speed of 0.10 as 0.11.
            ItemBuilder b = new ItemBuilder(petIcon(type))
                    .name((owned ? "§7" : "§e") + type.getDisplayName())
                    .loreLine("§7" + type.getDescription())
                    .loreLine("")
                    .loreLine(lm.legacy("gui.pet.lore.damage", "bonus", FormatUtil.format("%.1f", type.getBaseDamage() + 0.5)))
                    .loreLine(lm.legacy("gui.pet.lore.speed", "bonus", FormatUtil.format("%.2f", type.getBaseSpeed() + 0.01)))
                    .loreLine("")
                    .loreLine(lm.legacy("gui.pet.adopt.cost", "cost", plugin.getEconomyManager().formatBalance(cost)));
            if (owned) {
                b.loreLine(lm.legacy("gui.pet.adopt.owned"));
            } else {
                b.loreLine(lm.legacy("gui.pet.adopt.buy"));
            }
            gui.setItem(slot, b.build(), c -> {
                // An owned type is refused before any money moves.
                if (owned) {
                    plugin.getLocaleManager().send(player, "pet.already-owned");
                    return;
                }
                // Payment comes before creation, and a false return means nothing was charged.
                if (!plugin.getEconomyManager().withdrawAccount(player.m_20148_(), cost)) {
                    plugin.getLocaleManager().send(player, "pet.not-enough", "amount", plugin.getEconomyManager().formatBalance(cost));
                    return;
                }
                // The new pet is named after its type's display name.
                String name = type.getDisplayName();
                Pet pet = plugin.getPetManager().createPet(player.m_20148_(), name, type);
                // A null pet means creation failed after payment, so the exact cost is deposited
                // back before the failure message.
                if (pet == null) {
                    plugin.getEconomyManager().depositAccount(player.m_20148_(), cost);
                    plugin.getLocaleManager().send(player, "pet.adopt-failed");
                    return;
                }
                plugin.getLocaleManager().send(player, "pet.adopted", "name", name, "type", type.getDisplayName());
                // On success the shop is replaced by the pet list, which re-reads the manager.
                open(plugin, player);
            });
            slot++;
        }
        // This back button returns to the pet list through open, not to MainMenu.
        gui.setItem(22, new ItemBuilder(Items.f_42412_)
                        .name(lm.legacy("gui.common.back-main"))
                        .build(),
                c -> open(plugin, player));
        gui.open(player);
    }

    /**
     * The switch has no default and still compiles, so it covers every PetType constant. Adding a
     * constant therefore needs a case here, and the eight constants fill only slots 0 to 7 in the
     * shop, so they never reach the button at 22.
     */
    private static Item petIcon(PetType type) {
        return switch (type) {
            case WOLF    -> Items.f_42500_;
            case CAT     -> Items.f_42401_;
            case PARROT  -> Items.f_42402_;
            case HORSE   -> Items.f_42450_;
            case DRAGON  -> Items.f_42104_;
            case GOLEM   -> Items.f_41913_;
            case SPIRIT  -> Items.f_42584_;
            case DRONE   -> Items.f_42264_;
        };
    }
}
