// Stand-in for Minecraft's PotionContents (no registry serves Minecraft): which potion a bottle holds.
package net.minecraft.world.item.alchemy;

import java.util.Optional;

import net.minecraft.core.Holder;

/**
 * Only the potion is kept here, while Minecraft's record also holds a custom colour and custom
 * effects.
 */
public record PotionContents(Optional<Holder<Potion>> potion) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty());

    public PotionContents(Holder<Potion> potion) {
        this(Optional.ofNullable(potion));
    }

    public boolean is(Holder<Potion> other) { return potion.isPresent() && potion.get() == other; }
}
