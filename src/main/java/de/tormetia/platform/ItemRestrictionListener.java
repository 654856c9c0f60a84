/*
 * Cancels item use, block clicks and entity attacks when the held item needs a higher character
 * level than the player's active character has, and tells the player the required level and item
 * name. Each event handler passes the relevant stack and a cancel callback to one shared check,
 * which looks the level up from the item's registry path.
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
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Blocks usage of weapons/tools/armor based on the player's active-character
 * level.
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
        // Left-click and attack events carry no stack of their own, so the main-hand item is
        // checked.
        check(event.getEntity(), event.getEntity().getMainHandItem(), () -> event.setCanceled(true));
    }

    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        check(event.getEntity(), event.getEntity().getMainHandItem(), () -> event.setCanceled(true));
    }

    private void check(Player rawPlayer, ItemStack item, Runnable cancel) {
        if (!(rawPlayer instanceof ServerPlayer player)) return;
        if (item.isEmpty()) return;
        TormeTia core = TormeTia.getInstance();
        if (core == null) return;

        int required = getRequiredLevel(item.getItem());
        // Unrestricted items return here before any character lookup.
        if (required <= 1) return;

        GameCharacter character = core.getCharacterManager().getActiveCharacter(player.getUUID());
        // With no active character the level counts as 1, so every restricted item is blocked;
        // e.g. a level 15 character using a diamond pickaxe (required 20) is cancelled.
        int playerLevel = character != null ? character.getLevel() : 1;
        if (playerLevel < required) {
            cancel.run();
            core.getLocaleManager().send(player, "restriction.message",
                    "level", String.valueOf(required),
                    "item", formatName(item.getItem()));
        }
    }

    /** Stable material-style name, e.g. minecraft:iron_sword -> IRON_SWORD. */
    private static String itemName(Item item) {
        // Only the registry path is used, so the namespace is dropped and an item from another
        // namespace with path iron_sword also maps to IRON_SWORD; Locale.ROOT keeps upper-casing
        // independent of the server locale.
        return BuiltInRegistries.ITEM.getKey(item).getPath().toUpperCase(Locale.ROOT);
    }

    /** Human-friendly item name for messages, e.g. iron_sword -> iron sword. */
    private static String formatName(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).getPath().replace('_', ' ');
    }

    /** Minimum character level required for this item (1 = unrestricted). */
    public static int getRequiredLevel(Item item) {
        String name = itemName(item);

        // Checks run top to bottom and the first match wins. Prefixed materials count only for
        // tools and armor, so NETHERITE_INGOT or GOLDEN_APPLE fall through to 1, while any
        // CHAINMAIL_ path needs level 5 without that check.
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
        return name.endsWith("_SWORD") || name.endsWith("_AXE") || name.endsWith("_PICKAXE")
                || name.endsWith("_SHOVEL") || name.endsWith("_HOE")
                || name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE")
                || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS");
    }
}
