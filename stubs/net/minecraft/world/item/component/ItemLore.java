// Stand-in for Minecraft's ItemLore (no registry serves Minecraft): the lore lines of an item.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Styled lines are not kept here, unlike Minecraft's ItemLore, which stores them beside the plain
 * lines.
 */
public record ItemLore(List<Component> lines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());

    public ItemLore {
        lines = List.copyOf(lines);
    }
}
