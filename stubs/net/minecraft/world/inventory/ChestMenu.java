// Stand-in for Minecraft's ChestMenu (no registry serves Minecraft): rows×9 container slots, then the player's
// 27 inventory slots and 9 hotbar slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows) {
        super(type, containerId);
        for (int i = 0; i < rows * 9; i++) addSlot(new Slot(container, i, 0, 0));
        for (int i = 9; i < 36; i++) addSlot(new Slot(playerInventory, i, 0, 0));
        for (int i = 0; i < 9; i++) addSlot(new Slot(playerInventory, i, 0, 0));
    }

    /**
     * This moves nothing and is always valid in the stub; Minecraft shifts stacks between chest
     * and player.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override
    public boolean stillValid(Player player) { return true; }
}
