// Stand-in for Minecraft's BuiltInRegistries (no registry serves Minecraft): the item and block registries.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Block> BLOCK = new DefaultedRegistry<>("air");
    public static final DefaultedRegistry<Item> ITEM = new DefaultedRegistry<>("air");

    /** Registers every block, then every item (block items refer to their block). */
    public static void bootStrap() {
        net.minecraft.world.level.block.Blocks.AIR.getClass();
        net.minecraft.world.item.Items.AIR.getClass();
    }

    private BuiltInRegistries() {}
}
