/*
 * Runs chest shops keyed by a world id plus block coordinates. Right-clicking a known shop
 * location runs handleChestShopInteraction in single mode, and the START action of a left-click
 * runs it in bulk mode. That method recounts stock from the real container, then either shows the
 * owner shop info or sells to a customer: price withdrawn, items removed and handed over, stock
 * saved, owner paid. Right-clicking an unregistered container of an allowed block type with the
 * setup item hands off to the chat input manager to collect a price. Container lookup, counting
 * and removal are shared static helpers.
 */
package de.tormetia.platform;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.economy.shop.ChestShop;
import de.tormetia.util.ItemUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles chest shops: starting the setup conversation when a container is
 * right-clicked with the setup item in the off hand, showing shop info to the
 * owner, and buying single items (right-click) or a stack (left-click).
 */
public final class ShopListener {

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        TormeTia core = TormeTia.getInstance();
        if (core == null) return;

        // The world id together with the block coordinates forms the key that the shop manager
        // looks shops up by.
        String world = worldId(player);
        BlockPos pos = event.getPos();

        // Existing shop: redirect to interact handler; a sneaking owner opens the container normally
        if (core.getChestShopManager().isShopLocation(world, pos.m_123341_(), pos.m_123342_(), pos.m_123343_())) {
            ChestShop shop = core.getChestShopManager()
                .getShop(world, pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            // Returning without cancelling leaves the event to its default handling. Everyone
            // else, including an owner who isn't sneaking, goes through the interaction handler,
            // which shows the owner the info lines instead of selling.
            if (shop != null && shop.getOwnerUuid().equals(player.m_20148_())
                && (player.m_6144_() || player.m_6047_())) {
                return;
            }
            handleChestShopInteraction(core, player, world, pos, false);
            // Cancelled after every customer or owner interaction, so the container's own handling
            // doesn't run.
            event.setCanceled(true);
            return;
        }

        // Setup: off-hand setup item on a shop container
        if (!isShopContainer(event.getLevel(), pos)) return;
        // Cancelled only when setup actually started, so a plain right-click on an ordinary
        // container keeps its default handling.
        if (tryStartChestShopCreation(core, player, world, pos)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        TormeTia core = TormeTia.getInstance();
        if (core == null) return;

        String world = worldId(player);
        BlockPos pos = event.getPos();
        if (core.getChestShopManager().isShopLocation(world, pos.m_123341_(), pos.m_123342_(), pos.m_123343_())) {
            // Only the START action buys, so the other actions of the same click don't repeat the
            // purchase; every action is cancelled, so the shop block isn't mined.
            if (event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
                handleChestShopInteraction(core, player, world, pos, true);
            }
            event.setCanceled(true);
        }
    }

    private boolean tryStartChestShopCreation(TormeTia core, ServerPlayer player, String world, BlockPos pos) {
        // Setup needs the m_21206_ stack to be Items.f_42417_ and a non-empty m_21205_ stack other
        // than Items.f_41852_; that stack's registry id becomes the shop's item.
        if (player.m_21206_().m_41720_() != Items.f_42417_) return false;
        ItemStack main = player.m_21205_();
        if (main.m_41619_() || main.m_41720_() == Items.f_41852_) return false;
        String itemId = BuiltInRegistries.f_257033_.m_7981_(main.m_41720_()).toString();

        // Registers a pending price entry for this location and item with the chat input manager;
        // the messages below prompt the player to continue in chat.
        core.getChatInputManager().startChestShopPrice(player.m_20148_(),
            world, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), itemId);

        core.getLocaleManager().send(player, "shop.setup.header");
        core.getLocaleManager().send(player, "shop.setup.item", "item", itemId);
        core.getLocaleManager().send(player, "shop.setup.prompt");
        core.getLocaleManager().send(player, "shop.setup.cancel-hint");
        return true;
    }

    private void handleChestShopInteraction(TormeTia core, ServerPlayer player,
                                             String world, BlockPos pos, boolean bulk) {
        ChestShop shop = core.getChestShopManager().getShop(world, pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        if (shop == null) return;

        Container container = resolveContainer(player.m_284548_(), pos);
        // Stock is recounted from the physical container on every interaction, so items added or
        // removed by hand are reflected before any sale.
        int chestStock = countStock(container, shop.getItemId());
        shop.setStock(chestStock);

        // The owner never buys from their own shop; they get the info lines instead.
        if (shop.getOwnerUuid().equals(player.m_20148_())) {
            core.getLocaleManager().send(player, "shop.info.header");
            core.getLocaleManager().send(player, "shop.info.item", "item", shop.getItemId());
            core.getLocaleManager().send(player, "shop.info.buy", "price", core.getEconomyManager().formatBalance(shop.getBuyPrice()));
            core.getLocaleManager().send(player, "shop.info.sell", "price", core.getEconomyManager().formatBalance(shop.getSellPrice()));
            core.getLocaleManager().send(player, "shop.info.stock", "stock", String.valueOf(chestStock));
            core.getLocaleManager().send(player, "shop.info.stock-hint");
            return;
        }

        GameCharacter character = core.getCharacterManager().getActiveCharacter(player.m_20148_());
        if (character == null) {
            core.getLocaleManager().send(player, "character.no-active");
            return;
        }
        Item target = ItemUtil.resolve(shop.getItemId());
        if (target == null || target == Items.f_41852_) {
            core.getLocaleManager().send(player, "shop.invalid-item");
            return;
        }
        // A right-click buys 1; a left-click buys up to 64: with 10 in stock bulk buys 10, with
        // 100 it buys 64. Empty stock gives an amount of 0 in bulk mode and fails the stock test
        // in single mode.
        int amount = bulk ? Math.min(64, chestStock) : 1;
        if (amount < 1 || chestStock < amount) {
            core.getLocaleManager().send(player, bulk ? "shop.no-stock" : "shop.out-of-stock");
            return;
        }
        // For example, a buy price of 2.5 and an amount of 10 withdraws 25.0 in one go.
        double totalPrice = shop.getBuyPrice() * amount;
        // Money is taken before any items are removed. If removal then fails, the same sum is
        // deposited back.
        if (!core.getEconomyManager().withdrawCharacter(character.getId(), totalPrice)) {
            core.getLocaleManager().send(player, "economy.not-enough");
            return;
        }
        List<ItemStack> taken = new ArrayList<>();
        if (!removeFromContainer(container, shop.getItemId(), amount, taken)) {
            core.getEconomyManager().depositCharacter(character.getId(), totalPrice);
            core.getLocaleManager().send(player, "shop.no-stock");
            return;
        }
        // Stock is recounted after removal and persisted, and only then is the owner paid.
        shop.setStock(countStock(container, shop.getItemId()));
        core.getChestShopManager().saveStock(shop);
        core.getEconomyManager().depositAccount(shop.getOwnerUuid(), totalPrice);

        for (ItemStack give : taken) {
            // Stacks that the inventory call doesn't accept are passed to m_36176_ instead.
            if (!player.m_150109_().m_36054_(give)) {
                player.m_36176_(give, false);
            }
        }

        if (bulk) {
            core.getLocaleManager().send(player, "shop.bought",
                "amount", String.valueOf(amount),
                "price", core.getEconomyManager().formatBalance(totalPrice));
        } else {
            core.getLocaleManager().send(player, "shop.bought-single",
                "price", core.getEconomyManager().formatBalance(totalPrice));
        }
    }

    // ─── helpers ──────────────────────────────────────────────────────────────

    private static Container resolveContainer(ServerLevel level, BlockPos pos) {
        // For a chest with a chest block entity, the combined container is used, so stock in both
        // halves of a double chest counts. Otherwise any block entity that is a Container is used;
        // anything else yields null, which countStock treats as 0 stock.
        BlockState state = level.m_8055_(pos);
        BlockEntity be = level.m_7702_(pos);
        if (state.m_60734_() instanceof ChestBlock chestBlock
            && be instanceof ChestBlockEntity) {
            Container combined = ChestBlock.m_51511_(chestBlock, state, level, pos, true);
            if (combined != null) return combined;
        }
        if (be instanceof Container container) return container;
        return null;
    }

    private static int countStock(Container container, String itemId) {
        if (container == null) return 0;
        Item item = ItemUtil.resolve(itemId);
        if (item == null) return 0;
        int total = 0;
        // Sums the stack counts of every non-empty slot holding the shop's item; an unresolvable
        // item id counts as 0.
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack slot = container.m_8020_(i);
            if (!slot.m_41619_() && slot.m_150930_(item)) total += slot.m_41613_();
        }
        return total;
    }

    private static boolean removeFromContainer(Container container, String itemId, int amount) {
        return removeFromContainer(container, itemId, amount, null);
    }

    private static boolean removeFromContainer(Container container, String itemId, int amount, List<ItemStack> out) {
        if (container == null || amount <= 0) return false;
        Item item = ItemUtil.resolve(itemId);
        if (item == null) return false;
        // The total is checked first, so the loop never removes part of an order that cannot be
        // filled.
        if (countStock(container, itemId) < amount) return false;
        int remaining = amount;
        for (int i = 0; i < container.m_6643_() && remaining > 0; i++) {
            ItemStack slot = container.m_8020_(i);
            if (slot.m_41619_() || !slot.m_150930_(item)) continue;
            // Takes only what is still owed from this slot: for 10 wanted from slots holding 6 and
            // 64, it takes 6 and then 4. The split-off stacks go to out so they can be handed to
            // the buyer.
            int take = Math.min(remaining, slot.m_41613_());
            ItemStack removed = slot.m_41620_(take);
            if (out != null) out.add(removed);
            remaining -= take;
            container.m_6596_();
        }
        return remaining == 0;
    }

    private static boolean isShopContainer(Level level, BlockPos pos) {
        Block block = level.m_8055_(pos).m_60734_();
        // Only these three block types can become shops through setup; existing shops are found by
        // location regardless of block.
        return block == Blocks.f_50087_ || block == Blocks.f_50618_ || block == Blocks.f_50325_;
    }

    private static String worldId(ServerPlayer player) {
        // The key comes from the player's level, so the same coordinates in different worlds are
        // distinct shops.
        return player.m_9236_().m_46472_().m_135782_().toString();
    }
}
