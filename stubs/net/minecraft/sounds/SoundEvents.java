// Stand-in for Minecraft's SoundEvents (no registry serves Minecraft): the sounds TormeTia plays.
package net.minecraft.sounds;

public final class SoundEvents {
    public static final SoundEvent ANVIL_USE = SoundEvent.of("block.anvil.use");
    public static final SoundEvent ARROW_HIT = SoundEvent.of("entity.arrow.hit");
    public static final SoundEvent ENDER_DRAGON_FLAP = SoundEvent.of("entity.ender_dragon.flap");
    public static final net.minecraft.core.Holder<SoundEvent> GENERIC_EXPLODE = net.minecraft.core.Holder.direct(SoundEvent.of("entity.generic.explode"));
    public static final SoundEvent LIGHTNING_BOLT_IMPACT = SoundEvent.of("entity.lightning_bolt.impact");
    public static final SoundEvent PLAYER_LEVELUP = SoundEvent.of("entity.player.levelup");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = SoundEvent.of("ui.toast.challenge_complete");
    public static final SoundEvent WOODEN_DOOR_CLOSE = SoundEvent.of("block.wooden_door.close");
    public static final SoundEvent WOODEN_DOOR_OPEN = SoundEvent.of("block.wooden_door.open");

    private SoundEvents() {}
}
