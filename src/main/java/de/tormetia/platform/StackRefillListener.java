package de.tormetia.platform;

import de.tormetia.TormeTia;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Stack refill: when the selected hotbar stack is used up, broken or placed away, a matching stack
 * from the main inventory is moved into that hotbar slot one tick later.
 */
public final class StackRefillListener {

	/** Finished using an item: refill the selected slot with the same item type. */
	@SubscribeEvent
	public void onFinishUsing(LivingEntityUseItemEvent.Finish event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// The slot is captured now, so a later hotbar switch does not redirect the refill.
			scheduleRefill(player, player.getInventory().selected, event.getItem().getItem());
		}
	}

	/** The held item broke ({@code original} holds the broken stack type). */
	@SubscribeEvent
	public void onToolBreak(PlayerDestroyItemEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			scheduleRefill(player, player.getInventory().selected, event.getOriginal().getItem());
		}
	}

	/** A block was placed from the held stack: refill the matching block stack. */
	@SubscribeEvent
	public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			Item placed = event.getPlacedBlock().getBlock().asItem();
			scheduleRefill(player, player.getInventory().selected, placed);
		}
	}

	private void scheduleRefill(ServerPlayer player, int slot, net.minecraft.world.item.Item type) {
		TormeTia core = TormeTia.getInstance();
		if (core == null) {
			return;
		}
		// The one-tick delay lets the use, break or place empty the slot first; refillSlot skips
		// any slot that is not empty.
		core.getScheduler().runLater(() -> refillSlot(player, slot, type), 1L);
	}

	/** Pulls one matching stack from the non-hotbar inventory into the empty selected slot. */
	private static void refillSlot(ServerPlayer player, int slot, net.minecraft.world.item.Item type) {
		// The player may have left during the delay, and only hotbar slots 0 to 8 are refilled.
		if (player.hasDisconnected() || slot < 0 || slot > 8) {
			return;
		}
		Inventory inv = player.getInventory();
		if (!inv.getItem(slot).isEmpty()) {
			return; // something already refilled it
		}
		// Slots 9 to 35 are the main inventory; the first stack of the same item moves whole,
		// whatever its components.
		for (int i = 9; i < 36; i++) {
			ItemStack candidate = inv.getItem(i);
			if (!candidate.isEmpty() && candidate.is(type)) {
				inv.setItem(slot, candidate.copy());
				inv.setItem(i, ItemStack.EMPTY);
				return;
			}
		}
	}

	/**
	 * Fills every partially-used stackable hotbar stack to its maximum from the main inventory.
	 */
	public static void topOff(ServerPlayer player) {
		Inventory inv = player.getInventory();
		for (int slot = 0; slot < 9; slot++) { // hotbar only
			ItemStack hotbar = inv.getItem(slot);
			if (hotbar.isEmpty() || hotbar.getMaxStackSize() <= 1) {
				continue;
			}
			// For example, a max of 64 with 20 held gives 44 needed.
			int needed = hotbar.getMaxStackSize() - hotbar.getCount();
			if (needed <= 0) {
				continue;
			}
			for (int i = 9; i < 36; i++) {
				ItemStack candidate = inv.getItem(i);
				// Item and components must both match, so differently named or enchanted stacks
				// never merge.
				if (candidate.isEmpty() || !ItemStack.isSameItemSameComponents(candidate, hotbar)) {
					continue;
				}
				int take = Math.min(needed, candidate.getCount());
				hotbar.grow(take);
				candidate.shrink(take);
				if (candidate.isEmpty()) {
					inv.setItem(i, ItemStack.EMPTY);
				}
				needed -= take;
				if (needed <= 0) {
					break;
				}
			}
		}
	}
}
