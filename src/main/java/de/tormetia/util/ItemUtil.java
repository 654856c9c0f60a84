package de.tormetia.util;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Helpers for resolving item IDs into Item objects and ItemStacks.
 */
public final class ItemUtil {

    private ItemUtil() {}

    /**
     * Resolve an item-id string to an {@link Item}. Returns null for unknown / blank ids.
     * Accepts both "minecraft:stone" and "stone" forms; defaults to the minecraft namespace.
     */
    public static Item resolve(String id) {
        if (id == null || id.isBlank()) return null;
        // Only ids without a colon are lowercased. "Stone" becomes "minecraft:stone", but
        // "Minecraft:Stone" is parsed unchanged.
        ResourceLocation rl = ResourceLocation.tryParse(id.contains(":") ? id : "minecraft:" + id.toLowerCase());
        if (rl == null) return null;
        Item item = BuiltInRegistries.ITEM.get(rl);
        // The item registry returns air for unknown ids, so "air" itself also yields null.
        return item == Items.AIR ? null : item;
    }

    /**
     * Build an ItemStack for an item-id with the given stack size (at least 1).
     * Returns {@link ItemStack#EMPTY} for unknown ids.
     */
    public static ItemStack stack(String id, int count) {
        Item item = resolve(id);
        if (item == null) return ItemStack.EMPTY;
        // Counts below 1 become 1, so 0 or -5 gives one item.
        return new ItemStack(item, Math.max(1, count));
    }
}
