// Stand-in for Minecraft's ItemEntity (no registry serves Minecraft): an item lying in the world.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    /**
     * The stack is not kept in this stub, unlike Minecraft.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(UUID.randomUUID(), level);
        setPos(x, y, z);
    }
}
