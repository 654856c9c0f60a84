// Stand-in for NeoForge's AttackEntityEvent (no registry serves NeoForge): a player attacks; cancelling stops it.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class AttackEntityEvent extends PlayerEvent implements ICancellableEvent {
    /**
     * Ignores target; NeoForge has getTarget.
     */
    public AttackEntityEvent(Player player, Entity target) {
        super(player);
    }
}
