/*
 * Routes server-side block clicks to chest-shop behaviour. A click on a registered shop location
 * is handled by handleChestShopInteraction and always cancelled. A right-click on an unregistered
 * chest or barrel can instead begin shop setup, handing the position and main-hand item id to the
 * chat input manager, which collects the price. A trade reads the shop from the shop manager,
 * moves items between the player and the shop's stock, persists the stock with saveStock and moves
 * money through the active character's balance. Owners get a price and stock summary instead of a
 * trade.
 */
package de.tormetia.platform;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.economy.shop.ChestShop;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Chest shop interactions: players start creating a shop by right-clicking a chest or barrel with
 * the item to sell in the main hand while holding a gold ingot in the offhand (price is entered in
 * chat). Right-clicking a shop trades a single item, left-clicking trades up to a full stack.
 */
public final class ShopListener {

	/**
	 * The shop lookup runs before the creation check, so clicking an existing shop never restarts
	 * setup.
	 */
	@SubscribeEvent
	public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		if (event.getLevel().isClientSide()) {
			return;
		}
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		// Without a core instance there are no managers to consult, so the event passes through
		// unchanged.
		TormeTia core = TormeTia.getInstance();
		if (core == null) {
			return;
		}
		// Shops are keyed by dimension id plus block coordinates, for example
		// "minecraft:overworld" at 10, 64, -3.
		String world = worldId(player);
		BlockPos pos = event.getPos();
		if (core.getChestShopManager().isShopLocation(world, pos.getX(), pos.getY(), pos.getZ())) {
			handleChestShopInteraction(core, player, world, pos, false);
			// Suppress the container GUI.
			event.setCanceled(true);
			return;
		}
		// The event is cancelled only when setup actually started, so a chest clicked without the
		// gold ingot still opens normally.
		if (isShopContainer(event.getLevel(), pos) && tryStartChestShopCreation(core, player, world, pos)) {
			event.setCanceled(true);
		}
	}

	/** Left-click a shop chest to trade up to a full stack at once. */
	@SubscribeEvent
	public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
		if (event.getLevel().isClientSide()) {
			return;
		}
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		TormeTia core = TormeTia.getInstance();
		if (core == null) {
			return;
		}
		String world = worldId(player);
		BlockPos pos = event.getPos();
		if (core.getChestShopManager().isShopLocation(world, pos.getX(), pos.getY(), pos.getZ())) {
			// Only the START action trades, so one click makes one trade. Every action is
			// cancelled, which keeps players from mining the shop block.
			if (event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
				handleChestShopInteraction(core, player, world, pos, true);
			}
			event.setCanceled(true);
		}
	}

	/**
	 * Returns true only when the chat price prompt was started; the caller uses that to suppress
	 * the container GUI.
	 */
	private boolean tryStartChestShopCreation(TormeTia core, ServerPlayer player, String world, BlockPos pos) {
		if (player.getOffhandItem().getItem() != Items.GOLD_INGOT) {
			return false;
		}
		ItemStack hand = player.getMainHandItem();
		if (hand.isEmpty()) {
			return false;
		}
		// The registry key, such as "minecraft:diamond", is stored as the shop's item id and later
		// turned back into an Item by itemFor.
		String itemId = BuiltInRegistries.ITEM.getKey(hand.getItem()).toString();
		core.getChatInputManager().startChestShopPrice(player.getUUID(), world,
				pos.getX(), pos.getY(), pos.getZ(), itemId);
		core.getLocaleManager().send(player, "shop.setup.header");
		core.getLocaleManager().send(player, "shop.setup.item", "item", itemId);
		core.getLocaleManager().send(player, "shop.setup.prompt");
		core.getLocaleManager().send(player, "shop.setup.cancel-hint");
		return true;
	}

	/** Buys from or sells to a shop chest, updating its stock and the character's balance. */
	private void handleChestShopInteraction(TormeTia core, ServerPlayer player, String world,
											BlockPos pos, boolean bulk) {
		ChestShop shop = core.getChestShopManager().getShop(world, pos.getX(), pos.getY(), pos.getZ());
		if (shop == null) {
			return;
		}
		// Owners clicking their own shop get an info summary instead of a trade.
		if (shop.getOwnerUuid().equals(player.getUUID())) {
			// Owner interaction → shop info instead of a trade.
			core.getLocaleManager().send(player, "shop.info.header");
			core.getLocaleManager().send(player, "shop.info.item", "item", shop.getItemId());
			core.getLocaleManager().send(player, "shop.info.buy", "price",
					core.getEconomyManager().formatBalance(shop.getBuyPrice()));
			core.getLocaleManager().send(player, "shop.info.sell", "price",
					core.getEconomyManager().formatBalance(shop.getSellPrice()));
			core.getLocaleManager().send(player, "shop.info.stock", "stock",
					String.valueOf(shop.getStock()));
			return;
		}
		GameCharacter character = core.getCharacterManager().getActiveCharacter(player.getUUID());
		if (character == null) {
			core.getLocaleManager().send(player, "character.no-active");
			return;
		}
		Item item = itemFor(shop.getItemId());
		if (item == null) {
			return;
		}
		ItemStack hand = player.getMainHandItem();
		// Selling is chosen only when the hand holds the shop's item and the sell price is
		// positive. Otherwise the click is a purchase, even if the player holds the item.
		boolean selling = !hand.isEmpty() && hand.getItem() == item && shop.getSellPrice() > 0;
		if (selling) {
			// A bulk sale takes the whole hand stack up to 64. With 20 items in hand and a sell
			// price of 2.5, 20 items go and the payout is 50.
			int amount = bulk ? Math.min(64, hand.getCount()) : 1;
			if (amount <= 0) {
				return;
			}
			double payout = shop.getSellPrice() * amount;
			hand.shrink(amount);
			shop.addStock(amount);
			core.getChestShopManager().saveStock(shop);
			core.getEconomyManager().depositCharacter(character.getId(), payout);
			core.getLocaleManager().send(player, "shop.sold", "amount", String.valueOf(amount), "price",
					core.getEconomyManager().formatBalance(payout));
			return;
		}
		// A bulk purchase is exactly 64 items. With only 40 in stock it fails with shop.no-stock
		// rather than selling 40. At a buy price of 3 it costs 192.
		int amount = bulk ? 64 : 1;
		double totalPrice = shop.getBuyPrice() * amount;
		if (shop.getStock() < amount) {
			core.getLocaleManager().send(player, bulk ? "shop.no-stock" : "shop.out-of-stock");
			return;
		}
		// Stock is checked before any money is withdrawn, so an empty shop never charges. A failed
		// withdrawal leaves the stock untouched.
		if (!core.getEconomyManager().withdrawCharacter(character.getId(), totalPrice)) {
			core.getLocaleManager().send(player, "economy.not-enough");
			return;
		}
		shop.removeStock(amount);
		core.getChestShopManager().saveStock(shop);
		ItemStack bought = new ItemStack(item, amount);
		// Inventory.add shrinks the stack by what fits. Any remainder is dropped at the player, so
		// a full inventory never loses bought items.
		player.getInventory().add(bought);
		if (!bought.isEmpty()) {
			player.drop(bought, false);
		}
		if (bulk) {
			core.getLocaleManager().send(player, "shop.bought", "amount", String.valueOf(amount), "price",
					core.getEconomyManager().formatBalance(totalPrice));
		} else {
			core.getLocaleManager().send(player, "shop.bought-single", "price",
					core.getEconomyManager().formatBalance(totalPrice));
		}
	}

	/**
	 * Only vanilla chests and barrels can become shops.
	 */
	private static boolean isShopContainer(Level level, BlockPos pos) {
		Block block = level.getBlockState(pos).getBlock();
		return block == Blocks.CHEST || block == Blocks.BARREL;
	}

	/**
	 * A malformed id gives null, and the interaction then ends without a message.
	 */
	private static Item itemFor(String itemId) {
		ResourceLocation id = ResourceLocation.tryParse(itemId);
		return id == null ? null : BuiltInRegistries.ITEM.get(id);
	}

	private static String worldId(ServerPlayer player) {
		return player.level().dimension().location().toString();
	}
}
