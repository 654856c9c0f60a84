/*
 * Shows the player's pets as up to 36 icons with type, level, XP, hunger and bonuses, plus feed,
 * adopt and back buttons. After a pet click or a feed, the screen is rebuilt by calling open
 * again, so the values shown come from the pet manager after the change. The feed button appears
 * only while getActivePet returns a pet.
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

    private PetGUI() {}

    public static void open(TormeTia plugin, ServerPlayer player) {
        // The pet list and the active pet are fetched separately. The tag and action line on each
        // icon use pet.isActive(), while the feed button depends on getActivePet.
        List<Pet> pets = plugin.getPetManager().getPlayerPets(player.m_20148_());
        Pet activePet = plugin.getPetManager().getActivePet(player.m_20148_());
        LocaleManager lm = plugin.getLocaleManager();

        Gui gui = new Gui(lm.legacy("gui.pet.title"), 6);

        int slot = 0;
        for (Pet pet : pets) {
            // A limit of 36 keeps pets in slots 0 to 35, clear of the feed (40), adopt (44) and
            // back (49) slots.
            if (slot >= 36) break;

            // Empty for inactive pets, so their name carries no suffix.
            String activeTag = pet.isActive() ? lm.legacy("gui.pet.active-tag") : "";
            // Hunger is shown with no decimals, so 73.6 becomes "74%". Damage uses one decimal and
            // speed uses two.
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

            // The same activatePet call runs whether the pet is active or not. What happens to an
            // already active pet is left to the pet manager.
            gui.setItem(slot++, item, click -> {
                plugin.getPetManager().activatePet(player.m_20148_(), pet);
                open(plugin, player);
            });
        }

        if (activePet != null) {
            gui.setItem(40, new ItemBuilder(Items.f_42436_)
                    .name(lm.legacy("gui.pet.feed.name", "name", activePet.getName()))
                    .loreLine(lm.legacy("gui.pet.feed.lore-1"))
                    .loreLine(lm.legacy("gui.pet.feed.lore-2"))
                    .loreLine("")
                    .loreLine(lm.legacy("gui.pet.feed.lore-click"))
                    .build(), click -> {
                // Feeds by the player's UUID with an amount of 20.0, not through the activePet
                // object, so the manager picks which pet is fed.
                plugin.getPetManager().feedPet(player.m_20148_(), 20.0);
                open(plugin, player);
            });
        }

        // The adopt item is set without a click handler, so here it only shows its lore lines.
        gui.setItem(44, new ItemBuilder(Items.f_42007_)
                .name(lm.legacy("gui.pet.adopt.name"))
                .loreLine(lm.legacy("gui.pet.adopt.lore-1"))
                .loreLine(lm.legacy("gui.pet.adopt.lore-2"))
                .loreLine("")
                .loreLine(lm.legacy("gui.pet.adopt.lore-types-1"))
                .loreLine(lm.legacy("gui.pet.adopt.lore-types-2"))
                .loreLine(lm.legacy("gui.pet.adopt.lore-types-3"))
                .build());

        gui.setItem(49, new ItemBuilder(Items.f_42412_).name(lm.legacy("gui.common.back-main"))
                        .loreLine(lm.legacy("gui.common.click"))
                        .build(),
                click -> MainMenu.open(plugin, player));

        gui.open(player);
    }

    /**
     * This switch expression over the enum has no default. A new PetType constant without a case
     * here will not compile.
     */
    private static Item petIcon(PetType type) {
        return switch (type) {
            case WOLF -> Items.f_42500_;
            case CAT -> Items.f_42401_;
            case PARROT -> Items.f_42402_;
            case HORSE -> Items.f_42450_;
            case DRAGON -> Items.f_42104_;
            case GOLEM -> Items.f_41913_;
            case SPIRIT -> Items.f_42584_;
            case DRONE -> Items.f_42264_;
        };
    }
}
