/*
 * Polls every online player on a timer and opens closed doors near them, together with an adjacent
 * door of the same block type. It then closes a door 30 ticks after its player moves more than 4
 * blocks away, provided no one is within 4 blocks at that moment. openedDoors holds at most one
 * lower-half position per player UUID, and opening another door hands the previous one to
 * scheduleClose. All block changes go through setDoorOpen, which writes both halves.
 */
package de.tormetia.platform;

import de.tormetia.TormeTia;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

/**
 * Öffnet Türen automatisch für den Spieler (2,5 m) und schließt sie nach
 * 1,5 s wieder (wenn niemand in 4 m Nähe). Tür-Paare werden synchron behandelt.
 */
public final class AutoDoorManager {

    private static final double OPEN_RANGE = 2.5;
    private static final double CLOSE_RANGE = 4.0;
    private static final int CLOSE_DELAY_TICKS = 30;

    private final TormeTia plugin;
    private final Map<UUID, BlockPos> openedDoors = new HashMap<>();

    public AutoDoorManager(TormeTia plugin) {
        this.plugin = plugin;
        // Polling starts in the constructor, first after 5 ticks and then every 5 ticks.
        plugin.getScheduler().runTimer(this::tick, 5L, 5L);
    }

    private void tick() {
        for (ServerPlayer player : plugin.getOnlinePlayers()) {
            ServerLevel level = player.serverLevel();
            Vec3 loc = player.position();
            BlockPos base = player.blockPosition();
            // Scans a 5x4x5 box reaching one block below and two above the player's block, so both
            // halves of a door at foot level are seen.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = -1; dy <= 2; dy++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        BlockPos pos = base.offset(dx, dy, dz);
                        BlockState state = level.getBlockState(pos);
                        if (!(state.getBlock() instanceof DoorBlock)) {
                            continue;
                        }
                        double dist = center(pos).distanceTo(loc);
                        // After the first half found opens the door, the other half reads OPEN as
                        // true and is skipped.
                        if (dist <= OPEN_RANGE && !state.getValue(DoorBlock.OPEN)) {
                            BlockPos lower = lowerHalf(level, pos, state);
                            setDoorOpen(level, lower, true);
                            setDoubleDoorOpen(level, lower, true);
                            BlockPos previous = openedDoors.put(player.getUUID(), lower);
                            if (previous != null && !previous.equals(lower)) {
                                scheduleClose(level, previous);
                            }
                            level.playSound(null, lower, SoundEvents.WOODEN_DOOR_OPEN,
                                    SoundSource.BLOCKS, 0.5f, 1.0f);
                        }
                    }
                }
            }

            BlockPos opened = openedDoors.get(player.getUUID());
            // Release needs more than 4 blocks, wider than the 2.5 needed to open, so moving
            // between the two radii does nothing.
            if (opened != null && center(opened).distanceTo(loc) > CLOSE_RANGE) {
                openedDoors.remove(player.getUUID());
                scheduleClose(level, opened);
            }
        }
    }

    /**
     * The door is checked once when the delay runs out. If it is no longer a door, or any player
     * in that level is near, it stays as it is.
     */
    private void scheduleClose(ServerLevel level, BlockPos lower) {
        plugin.getScheduler().runLater(() -> {
            BlockState state = level.getBlockState(lower);
            if (!(state.getBlock() instanceof DoorBlock)) {
                return;
            }
            if (anyPlayerNear(level, lower)) {
                return;
            }
            setDoorOpen(level, lower, false);
            setDoubleDoorOpen(level, lower, false);
            level.playSound(null, lower, SoundEvents.WOODEN_DOOR_CLOSE,
                    SoundSource.BLOCKS, 0.5f, 1.0f);
        }, CLOSE_DELAY_TICKS);
    }

    private boolean anyPlayerNear(ServerLevel level, BlockPos pos) {
        Vec3 center = center(pos);
        for (ServerPlayer p : level.players()) {
            if (p.position().distanceTo(center) <= CLOSE_RANGE) {
                return true;
            }
        }
        return false;
    }

    private void setDoubleDoorOpen(ServerLevel level, BlockPos lower, boolean open) {
        BlockState state = level.getBlockState(lower);
        if (!(state.getBlock() instanceof DoorBlock)) {
            return;
        }
        // A partner door is any of the four horizontal neighbours of the lower half with the same
        // block type. Only partners in the other state are switched.
        for (BlockPos neighbor : new BlockPos[]{lower.north(), lower.south(), lower.east(), lower.west()}) {
            BlockState ns = level.getBlockState(neighbor);
            if (ns.getBlock() == state.getBlock() && ns.getValue(DoorBlock.OPEN) != open) {
                setDoorOpen(level, neighbor, open);
            }
        }
    }

    private void setDoorOpen(ServerLevel level, BlockPos lower, boolean open) {
        BlockState lowerState = level.getBlockState(lower);
        if (!(lowerState.getBlock() instanceof DoorBlock)) {
            return;
        }
        // The upper half is written separately so both halves end up with the same OPEN value.
        level.setBlock(lower, lowerState.setValue(DoorBlock.OPEN, open), 10);
        BlockPos upper = lower.above();
        BlockState upperState = level.getBlockState(upper);
        if (upperState.getBlock() == lowerState.getBlock()
                && upperState.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
            level.setBlock(upper, upperState.setValue(DoorBlock.OPEN, open), 10);
        }
    }

    private BlockPos lowerHalf(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
            return pos.below();
        }
        return pos;
    }

    private static Vec3 center(BlockPos pos) {
        // The centre is taken in x and z but at the bottom in y, matching the player's feet
        // position that it is compared with.
        return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }
}
