package de.tormetia.platform.gui;

import de.tormetia.platform.Text;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * A virtual container menu (1-6 rows) with per-slot click handlers. Items are
 * managed directly in a {@link SimpleContainer} and clicks are intercepted by a
 * custom {@link GuiMenu}, so players cannot take items out of or put items into
 * the GUI slots.
 */
public final class Gui implements MenuProvider {

    private final int rows;
    private final Component title;
    private final SimpleContainer container;
    private final Map<Integer, ClickHandler> handlers = new HashMap<>();

    public Gui(String title, int rows) {
        // Out-of-range row counts are clamped to 1..6, so 0 becomes 1 and 9 becomes 6. The
        // container and size() both depend on this clamped value, e.g. 4 rows give 36 slots.
        this.rows = Math.max(1, Math.min(6, rows));
        this.title = Text.parse(title);
        this.container = new SimpleContainer(this.rows * 9);
    }

    public int size() {
        return rows * 9;
    }

    /** Places an item and an optional click handler in a slot. */
    public Gui setItem(int slot, ItemStack item, ClickHandler handler) {
        // Invalid slots are ignored without an error and still return this, so a chain of calls is
        // not broken.
        if (slot < 0 || slot >= size()) return this;
        container.setItem(slot, item);
        // A null handler keeps any handler already on that slot; there is no way to remove one.
        if (handler != null) handlers.put(slot, handler);
        return this;
    }

    public Gui setItem(int slot, ItemStack item) {
        return setItem(slot, item, null);
    }

    /** Invoked by {@link GuiMenu} when a player clicks a GUI slot. */
    void handleClick(ServerPlayer player, int slot, int button, boolean shiftClick, boolean rightClick) {
        // Clicks on slots without a handler do nothing.
        ClickHandler handler = handlers.get(slot);
        if (handler != null) {
            handler.onClick(new GuiClick(player, slot, button, shiftClick, rightClick));
        }
    }

    SimpleContainer container() {
        return container;
    }

    int rows() {
        return rows;
    }

    public void open(ServerPlayer player) {
        // Reset any stale carried item from a previously open menu, then open ours.
        if (player.containerMenu != null) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
        }
        player.openMenu(this);
    }

    @Override
    public Component getDisplayName() {
        return title;
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // Each opening builds a new GuiMenu over the same container and handlers, so every viewer
        // sees the same items.
        return new GuiMenu(containerId, playerInventory, this);
    }

    /** Click callback for a GUI slot. */
    @FunctionalInterface
    public interface ClickHandler {
        void onClick(GuiClick click);
    }

    /**
     * Everything a click handler needs to know about how the slot was clicked.
     *
     * @param slot       GUI slot index
     * @param button     0 = left, 1 = right
     * @param shift      quick-move click
     * @param rightClick right mouse button
     */
    public record GuiClick(ServerPlayer player, int slot, int button, boolean shift, boolean rightClick) {
    }
}
