/*
 * Keeps each player's home and last position in memory, and moves players to their home, back to
 * an earlier spot, or to a random surface point. Homes are loaded from the player_homes table
 * once, at construction. setHome writes to memory at once and to the database asynchronously,
 * while back locations live only in memory. Every teleport here first records the current position
 * as the back location, so teleportBack can return there. Locations are strings made and applied
 * by InventorySerializer.
 */
package de.tormetia.teleport;

import de.tormetia.TormeTia;
import de.tormetia.database.DatabaseManager;
import de.tormetia.util.InventorySerializer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class TeleportManager {

    private static final int RTP_MIN_RADIUS = 250;
    private static final int RTP_MAX_RADIUS = 5000;
    /**
     * After this many rejected candidate points, randomTeleport gives up and returns false.
     */
    private static final int RTP_ATTEMPTS = 24;

    private final TormeTia plugin;
    private final DatabaseManager db;
    private final Map<UUID, String> homes = new HashMap<>();
    private final Map<UUID, String> backLocations = new HashMap<>();

    public TeleportManager(TormeTia plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
        loadAll();
    }

    /**
     * A failure is logged and keeps whatever homes were read before it; the constructor still
     * finishes.
     */
    private void loadAll() {
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn,
                     "SELECT uuid, location FROM player_homes");
             ResultSet rs = query.get()) {
            while (rs.next()) {
                homes.put(UUID.fromString(rs.getString("uuid")), rs.getString("location"));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load homes: " + e.getMessage());
        }
    }

    public void setHome(ServerPlayer player) {
        String location = InventorySerializer.serializeLocation(player);
        homes.put(player.getUUID(), location);

        String uuid = player.getUUID().toString();
        // Runs asynchronously with values captured beforehand, so the in-memory home is usable
        // before the row is written. The upsert syntax differs between MySQL and the other
        // backend.
        db.executeAsync(() -> {
            if (db.isMySql()) {
                db.executeUpdate("REPLACE INTO player_homes (uuid, location) VALUES (?, ?)", uuid, location);
            } else {
                db.executeUpdate("INSERT OR REPLACE INTO player_homes (uuid, location) VALUES (?, ?)", uuid, location);
            }
        });
    }

    public boolean hasHome(UUID uuid) {
        return homes.containsKey(uuid);
    }

    public boolean teleportHome(ServerPlayer player) {
        String home = homes.get(player.getUUID());
        if (home == null) return false;
        recordBack(player);
        InventorySerializer.applyLocation(player, home, plugin.getLogger());
        return true;
    }

    public void recordBack(ServerPlayer player) {
        backLocations.put(player.getUUID(), InventorySerializer.serializeLocation(player));
    }

    public boolean teleportBack(ServerPlayer player) {
        String previous = backLocations.get(player.getUUID());
        if (previous == null) return false;
        // Saves the current position before moving, so calling back twice returns the player to
        // where they started.
        backLocations.put(player.getUUID(), InventorySerializer.serializeLocation(player));
        InventorySerializer.applyLocation(player, previous, plugin.getLogger());
        return true;
    }

    /**
     * Random teleport: picks a random surface location within
     * [RTP_MIN_RADIUS, RTP_MAX_RADIUS] of the player's current position.
     * Skips fluids and air ground.
     */
    public boolean randomTeleport(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // The cast truncates toward zero, so an X of -3.7 becomes -3.
        int centerX = (int) player.getX();
        int centerZ = (int) player.getZ();
        ThreadLocalRandom rng = ThreadLocalRandom.current();

        for (int attempt = 0; attempt < RTP_ATTEMPTS; attempt++) {
            double angle = rng.nextDouble() * Math.PI * 2.0;
            // The distance is uniform in [250, 5000) and the angle is uniform over the full
            // circle.
            double dist = RTP_MIN_RADIUS + rng.nextDouble() * (RTP_MAX_RADIUS - RTP_MIN_RADIUS);

            int x = centerX + (int) (Math.cos(angle) * dist);
            int z = centerZ + (int) (Math.sin(angle) * dist);

            // x >> 4 is floor division by 16, giving the chunk coordinate even for negatives; for
            // example, -1 >> 4 is -1.
            level.getChunk(x >> 4, z >> 4); // make sure the chunk is loaded before the heightmap query
            // In dimensions with a ceiling a surface heightmap would land on the roof, so those
            // are scanned downward for a floor instead.
            int y = level.dimensionType().hasCeiling()
                    ? findFloorBelowCeiling(level, x, z)
                    : level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);

            // Rejects heights at the build limits, which includes the min build height that
            // findFloorBelowCeiling returns when it finds no floor.
            if (y <= level.getMinBuildHeight() + 1 || y >= level.getMaxBuildHeight() - 1) continue;

            // The surface height is the first free block above the ground, so the ground is one
            // block below and the feet stand at y.
            BlockPos ground = new BlockPos(x, y - 1, z);
            BlockState groundState = level.getBlockState(ground);
            BlockPos feet = new BlockPos(x, y, z);
            BlockState feetState = level.getBlockState(feet);

            if (!groundState.getFluidState().isEmpty()) continue;
            if (!feetState.getFluidState().isEmpty()) continue;
            // Rejects fluid at the ground or the feet, and air as ground.
            if (groundState.isAir()) continue;

            recordBack(player);
            // Adding 0.5 centers the player on the block, and the player's facing is kept.
            player.teleportTo(level, x + 0.5, y, z + 0.5, player.getYRot(), player.getXRot());
            return true;
        }

        return false;
    }

    private static int findFloorBelowCeiling(ServerLevel level, int x, int z) {
        // Starts two below the logical height so that feet.above() stays inside it.
        int top = level.getMinBuildHeight() + level.dimensionType().logicalHeight() - 2;
        for (int y = top; y > level.getMinBuildHeight() + 1; y--) {
            BlockPos feet = new BlockPos(x, y, z);
            // A floor is two air blocks standing on a non-air block.
            if (level.getBlockState(feet).isAir() && level.getBlockState(feet.above()).isAir()
                    && !level.getBlockState(feet.below()).isAir()) return y;
        }
        return level.getMinBuildHeight();
    }
}
