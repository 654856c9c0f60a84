/*
 * Serves a chest-style menu for a Gui, with the container's slots first and the player inventory
 * slots after them. Clicks on slot indices below the Gui's size go to Gui.handleClick and never
 * reach the parent click logic. Shift-clicks and swap clicks in the player area are refused. Other
 * player-area clicks fall through to ChestMenu. After a handled or refused click, set-slot packets
 * are sent so the client redraws the slot and the cursor stack (container -1, slot -1).
 */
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
 * Server-side {@link ChestMenu} for a registered {@link Gui}. Shift-clicks and hotkey
 * swaps in the player inventory are disabled; GUI slot clicks are routed to
 * {@link Gui#handleClick}.
 */
public final class GuiMenu extends ChestMenu {
    private final Gui gui;
    /**
     * Cached from gui.size(); any slot index below it belongs to the Gui container because
     * ChestMenu adds those slots before the player's.
     */
    private final int guiSlots;

    public GuiMenu(final int containerId, final Inventory playerInventory, final Gui gui) {
        super(menuType(gui.rows()), containerId, playerInventory, gui.container(), gui.rows());
        this.gui = gui;
        this.guiSlots = gui.size();
    }

    /**
     * Rows 1 to 5 pick their own type; every other value, such as 6, 0 or 7, falls to the last
     * constant.
     */
    private static MenuType<ChestMenu> menuType(final int rows) {
        return switch (rows) {
            case 1 -> MenuType.f_39957_;
            case 2 -> MenuType.f_39958_;
            case 3 -> MenuType.f_39959_;
            case 4 -> MenuType.f_39960_;
            case 5 -> MenuType.f_39961_;
            default -> MenuType.f_39962_;
        };
    }

    @Override
    public void m_150399_(final int slotId, final int button, final ClickType clickType, final Player player) {
        // Non-server players get no effect at all, not even the parent handling.
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        // click outside the window: ignore entirely, keeping the carried stack
        if (slotId < 0) {
            resyncCarried(serverPlayer);
            return;
        }

        // click inside the GUI inventory
        if (slotId < guiSlots) {
            // Shift is derived from QUICK_MOVE and right-click from button 1, while the raw button
            // is also passed on.
            boolean shift = clickType == ClickType.QUICK_MOVE;
            boolean isRight = button == 1;
            gui.handleClick(serverPlayer, slotId, button, shift, isRight);
            // Packets are sent only while the player's f_36096_ still refers to this menu, so a
            // handler that switched the player to another menu gets no redraw for this one.
            if (serverPlayer.f_36096_ == this) {
                m_142503_(ItemStack.f_41583_);
                resyncClick(serverPlayer, slotId);
            }
            return;
        }

        // click in player inventory via shift-click or hotkey: disabled
        if (clickType == ClickType.QUICK_MOVE || clickType == ClickType.SWAP) {
            m_142503_(ItemStack.f_41583_);
            // Ids inside the slot list get a slot redraw plus the cursor packet; larger ids get
            // only the cursor packet.
            if (slotId < this.f_38839_.size()) {
                resyncClick(serverPlayer, slotId);
            } else {
                resyncCarried(serverPlayer);
            }
            return;
        }

        // normal pickup or drop in player inventory area
        if (slotId >= guiSlots) {
            // Only plain clicks in the player inventory area reach the parent logic.
            super.m_150399_(slotId, button, clickType, player);
        }
    }

    private void resyncClick(final ServerPlayer player, final int slotId) {
        // Both packets carry the same value from m_182425_.
        int stateId = this.m_182425_();
        // An out-of-range id skips the slot packet but still sends the -1/-1 packet.
        if (slotId >= 0 && slotId < this.f_38839_.size()) {
            player.f_8906_.m_9829_(
                    new ClientboundContainerSetSlotPacket(this.f_38840_, stateId, slotId, this.m_38853_(slotId).m_7993_()));
        }
        player.f_8906_.m_9829_(
                new ClientboundContainerSetSlotPacket(-1, stateId, -1, this.m_142621_()));
    }

    private void resyncCarried(final ServerPlayer player) {
        int stateId = this.m_182425_();
        player.f_8906_.m_9829_(
                new ClientboundContainerSetSlotPacket(-1, stateId, -1, this.m_142621_()));
    }

    @Override
    public ItemStack m_7648_(final Player player, final int index) {
        // Returns the empty stack for every index.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_5882_(final ItemStack stack, final Slot slot) {
        // A slot must sit at or past guiSlots in f_38839_ and also pass the parent check; a slot
        // missing from the list gives indexOf -1 and is refused.
        return this.f_38839_.indexOf(slot) >= guiSlots && super.m_5882_(stack, slot);
    }

    @Override
    public boolean m_6875_(final Player player) {
        // Returns true for any player.
        return true;
    }
}
