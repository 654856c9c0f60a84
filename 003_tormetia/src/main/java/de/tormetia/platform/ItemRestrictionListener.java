/*
 * Blocks the use of gear whose level requirement exceeds the active character's level. Four event
 * handlers all funnel into check, each passing a callback that cancels its own event. check
 * derives the requirement from the item's registry path through getRequiredLevel and, when the
 * level is too low, cancels and sends a localized message naming the level and the item. The
 * right-click handlers check the event's stack, while block left-click and attack check the stack
 * from m_21205_.
 */
package de.tormetia.platform;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Cancels item use, block interaction and attacks when the active character's
 * level is below the level required for the held item.
 */
public final class ItemRestrictionListener {

    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        check(event.getEntity(), event.getItemStack(), () -> event.setCanceled(true));
    }

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        check(event.getEntity(), event.getItemStack(), () -> event.setCanceled(true));
    }

    @SubscribeEvent
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        check(event.getEntity(), event.getEntity().m_21205_(), () -> event.setCanceled(true));
    }

    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        check(event.getEntity(), event.getEntity().m_21205_(), () -> event.setCanceled(true));
    }

    private void check(Player rawPlayer, ItemStack stack, Runnable cancel) {
        if (!(rawPlayer instanceof ServerPlayer player)) return;
        // Empty stacks carry no requirement, so nothing is blocked.
        if (stack.m_41619_()) return;
        TormeTia core = TormeTia.getInstance();
        if (core == null) return;

        int required = getRequiredLevel(stack.m_41720_());
        // Level 1 is the baseline, so such items skip the character lookup entirely.
        if (required <= 1) return;

        GameCharacter character = core.getCharacterManager().getActiveCharacter(player.m_20148_());
        // A player without an active character counts as level 1, so any item requiring more is
        // blocked.
        int playerLevel = character != null ? character.getLevel() : 1;

        if (playerLevel < required) {
            cancel.run();
            core.getLocaleManager().send(player, "restriction.message",
                "level", String.valueOf(required),
                "item", formatName(stack.m_41720_()));
        }
    }

    private static String itemName(Item item) {
        // Locale.ROOT keeps upper-casing independent of the server's default locale, so the
        // constant comparisons in getRequiredLevel still match.
        return BuiltInRegistries.f_257033_.m_7981_(item).m_135815_().toUpperCase(Locale.ROOT);
    }

    private static String formatName(Item item) {
        return BuiltInRegistries.f_257033_.m_7981_(item).m_135815_().replace('_', ' ');
    }

    /** Returns the minimum level required to use {@code item}. */
    public static int getRequiredLevel(Item item) {
        // Checked top to bottom, and the first match wins. Material prefixes count only for tools
        // and armour: "IRON_PICKAXE" needs 10, but "IRON_INGOT" falls through to 1. CHAINMAIL_
        // items need 5 without the equipment test.
        String name = itemName(item);
        if (name.equals("ELYTRA")) return 35;
        if (name.startsWith("NETHERITE_") && isEquipment(name)) return 30;
        if (name.equals("MACE")) return 25;
        if (name.startsWith("DIAMOND_") && isEquipment(name)) return 20;
        if (name.equals("TRIDENT") || name.equals("CROSSBOW")) return 15;
        if (name.startsWith("IRON_") && isEquipment(name)) return 10;
        if (name.equals("SHIELD") || name.equals("BOW")) return 10;
        if (name.startsWith("STONE_") && isEquipment(name)) return 5;
        if (name.startsWith("CHAINMAIL_")) return 5;
        if (name.startsWith("GOLDEN_") && isEquipment(name)) return 3;
        return 1;
    }

    private static boolean isEquipment(String name) {
        return name.endsWith("_SWORD") || name.endsWith("_AXE")
            || name.endsWith("_PICKAXE") || name.endsWith("_SHOVEL")
            || name.endsWith("_HOE") || name.endsWith("_HELMET")
            || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS")
            || name.endsWith("_BOOTS");
    }
}
