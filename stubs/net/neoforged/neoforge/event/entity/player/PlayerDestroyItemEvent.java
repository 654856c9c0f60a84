// Stand-in for NeoForge's PlayerDestroyItemEvent (no registry serves NeoForge): a tool broke in the hand.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class PlayerDestroyItemEvent extends PlayerEvent {
    private final ItemStack original;

    /**
     * Ignores hand; NeoForge offers getHand.
     */
    public PlayerDestroyItemEvent(Player player, ItemStack original, InteractionHand hand) {
        super(player);
        this.original = original;
    }

    public ItemStack getOriginal() { return original; }
}
