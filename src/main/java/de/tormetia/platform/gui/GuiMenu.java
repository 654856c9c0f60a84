package de.tormetia.platform.gui;

import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A sealed container menu: every click inside the GUI area is cancelled.
 * Clicks on GUI slots are translated into handler callbacks; ordinary clicks
 * in the player's own inventory work as usual, but shift+click and hotbar
 * swaps are cancelled so nothing can be moved into the GUI.
 */
public final class GuiMenu extends ChestMenu {

    private final Gui gui;
    private final int guiSlots;

    public GuiMenu(int containerId, Inventory playerInventory, Gui gui) {
        // The menu type must match the row count so the client lays out exactly gui.size()
        // container slots before the player inventory.
        super(menuType(gui.rows()), containerId, playerInventory, gui.container(), gui.rows());
        this.gui = gui;
        this.guiSlots = gui.size();
    }

    private static MenuType<ChestMenu> menuType(int rows) {
        return switch (rows) {
            case 1 -> MenuType.GENERIC_9x1;
            case 2 -> MenuType.GENERIC_9x2;
            case 3 -> MenuType.GENERIC_9x3;
            case 4 -> MenuType.GENERIC_9x4;
            case 5 -> MenuType.GENERIC_9x5;
            // Gui clamps rows to 1..6, so the default branch only ever receives 6.
            default -> MenuType.GENERIC_9x6;
        };
    }

    /**
     * Cancels the vanilla click on GUI slots and reacts to them instead.
     * Shift+click and hotbar swaps are cancelled everywhere; other clicks in
     * the player's inventory are passed on to vanilla handling.
     */
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Clicks from anything but a ServerPlayer are dropped entirely.
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        if (slotId >= 0 && slotId < guiSlots) {
            boolean shift = clickType == ClickType.QUICK_MOVE;
            boolean right = button == 1;
            gui.handleClick(serverPlayer, slotId, button, shift, right);
            // Handlers may change GUI content/state — sync once to stay consistent.
            if (serverPlayer.containerMenu == this) {
                // The carried stack is cleared only while this menu is still open. A handler may
                // have opened another menu, and that menu's carried stack must not be touched.
                setCarried(ItemStack.EMPTY);
                resyncClick(serverPlayer, slotId);
            }
            return;
        }
        // Shift+click and hotbar swap are cancelled and resynced explicitly
        // because the client may have applied them optimistically.
        if (clickType == ClickType.QUICK_MOVE || clickType == ClickType.SWAP) {
            setCarried(ItemStack.EMPTY);
            // Negative ids, such as clicks outside the window, cannot be read as a slot, so only
            // the carried stack is resent.
            if (slotId >= 0 && slotId < slots.size()) {
                resyncClick(serverPlayer, slotId);
            } else {
                resyncCarried(serverPlayer);
            }
        } else if (slotId >= guiSlots) {
            // Only the player inventory reaches vanilla handling. Negative ids that are neither
            // quick-move nor swap fall through and are ignored.
            super.clicked(slotId, button, clickType, player);
        }
        // Other clicks outside any slot (empty space, outside window) are dropped.
    }

    /** Double-click collecting must never pull items out of the GUI slots. */
    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // GUI slots come first in the slot list, so any index below guiSlots belongs to the GUI.
        return slot.index >= guiSlots && super.canTakeItemForPickAll(stack, slot);
    }

    /** Pushes the authoritative state of the clicked slot and the carried stack. */
    private void resyncClick(ServerPlayer player, int slotId) {
        // Both packets share one new state id.
        int stateId = incrementStateId();
        ItemStack slotStack = (slotId >= 0 && slotId < slots.size()) ? getSlot(slotId).getItem() : ItemStack.EMPTY;
        player.connection.send(new ClientboundContainerSetSlotPacket(
                containerId, stateId, slotId, slotStack));
        player.connection.send(new ClientboundContainerSetSlotPacket(
                containerId, stateId, -1, getCarried()));
    }

    private void resyncCarried(ServerPlayer player) {
        player.connection.send(new ClientboundContainerSetSlotPacket(
                containerId, incrementStateId(), -1, getCarried()));
    }

    /** No shift-click movement ever. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Returning EMPTY means vanilla never moves a stack on shift-click.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu never closes by itself, for example because of distance.
        return true;
    }
}
