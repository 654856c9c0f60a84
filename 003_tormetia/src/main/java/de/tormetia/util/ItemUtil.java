/*
 * Turns item id strings into Item and ItemStack through the built-in item registry. An id without
 * a colon is lowercased and gets the "minecraft:" namespace, while an id with a colon is used as
 * given, case unchanged.
 */
package de.tormetia.util;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Resolves item ids and creates stacks safely. */
public final class ItemUtil {
    private ItemUtil(){}

    /** Unknown/invalid ids return {@code null}. */
    public static Item resolve(String id) {
        if (id == null || id.isBlank()) return null;
        ResourceLocation key = ResourceLocation.m_135820_(
                id.contains(":") ? id : "minecraft:" + id.toLowerCase());
        if (key == null) return null;
        Item item = BuiltInRegistries.f_257033_.m_7745_(key);
        // A lookup that returns Items.f_41852_ is treated as not found and mapped to null.
        return item == Items.f_41852_ ? null : item;
    }

    public static ItemStack stack(String id, int count) {
        Item item = resolve(id);
        if (item == null) return ItemStack.f_41583_;
        // A count below 1 is raised to 1, so 0 or -5 gives a stack of 1, and there is no upper cap
        // here.
        return new ItemStack(item, Math.max(1, count));
    }
}
