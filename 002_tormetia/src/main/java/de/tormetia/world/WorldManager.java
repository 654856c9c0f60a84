/*
 * Tracks a type, era and spawn for each named world, first loaded from the "world" config and then
 * updated by createWorld, which writes every change back to world.yml. A name that matches a
 * loaded dimension is registered with that dimension's spawn. Any other name becomes a zone inside
 * the main level, with a platform built at its spawn. getWorldType, getWorldEra and getSpawn look
 * names up exactly as passed, while createWorld, teleportToWorld and hasWorld trim and lowercase
 * them first.
 */
package de.tormetia.world;

import de.tormetia.TormeTia;
import de.tormetia.config.ConfigManager;
import de.tormetia.config.YamlConfig;
import de.tormetia.era.Era;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Manages world creation, world types, world-specific era settings and spawns.
 */
public class WorldManager {

    private final TormeTia plugin;
    private final ConfigManager configManager;
    private final Map<String, WorldType> worldTypes = new HashMap<>();
    private final Map<String, Era> worldEras = new HashMap<>();
    private final Map<String, BlockPos> customSpawns = new HashMap<>();
    /**
     * Slot for the next new zone; slot n has its spawn at x = n * 10000.
     */
    private int nextZoneIndex = 0;

    public WorldManager(TormeTia plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        loadWorldConfig();
    }

    /**
     * If the type fails to parse, neither type nor era is stored; if only the era fails, the type
     * stays. A spawn is still recorded in both cases, with spawn-y defaulting to 100.
     */
    private void loadWorldConfig() {
        YamlConfig cfg = configManager.get("world");
        if (cfg == null) return;

        for (String worldName : cfg.getKeys("worlds")) {
            String typeStr = cfg.getString("worlds." + worldName + ".type", "WILDERNESS");
            String eraStr = cfg.getString("worlds." + worldName + ".era", "MEDIEVAL");
            try {
                worldTypes.put(worldName, WorldType.valueOf(typeStr.toUpperCase()));
                worldEras.put(worldName, Era.valueOf(eraStr.toUpperCase()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid world config for: " + worldName);
            }
            if (cfg.contains("worlds." + worldName + ".spawn-x")) {
                customSpawns.put(worldName, new BlockPos(
                    cfg.getInt("worlds." + worldName + ".spawn-x"),
                    cfg.getInt("worlds." + worldName + ".spawn-y", 100),
                    cfg.getInt("worlds." + worldName + ".spawn-z")
                ));
                // Moves the zone counter past every configured spawn: spawn-x 25000 gives 25000 /
                // 10000 + 1 = 3, so the next zone lands at x = 30000; spawn-x -15000 gives 2.
                nextZoneIndex = Math.max(nextZoneIndex, Math.abs(cfg.getInt("worlds." + worldName + ".spawn-x")) / 10000 + 1);
            }
        }
    }

    public boolean createWorld(String worldName, WorldType type, Era era) {
        if (worldName == null || worldName.isBlank()) {
            return false;
        }
        String key = worldName.trim().toLowerCase();
        ServerLevel existing = getLevel(key);
        // An existing dimension only has its settings recorded, using its current shared spawn; no
        // platform is built.
        if (existing != null) {
            worldTypes.put(key, type);
            worldEras.put(key, era);
            customSpawns.put(key, existing.m_220360_());
            persistWorld(key, type, era, existing.m_220360_());
            return true;
        }

        ServerLevel base = plugin.getServer().m_129783_();
        if (base == null) {
            return false;
        }

        // New worlds are zones in the overworld, spaced 10000 blocks apart along the x axis
        int index = nextZoneIndex++;
        // Example: index 2 puts the spawn at x = 20000, z = 0.
        int x = index * 10000;
        int z = 0;
        // Spawn sits one block above the surface height at that column, but never below y = 70.
        int y = Math.max(70, base.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) + 1);
        BlockPos spawn = new BlockPos(x, y, z);

        buildPlatform(base, spawn, type);

        worldTypes.put(key, type);
        worldEras.put(key, era);
        customSpawns.put(key, spawn);
        persistWorld(key, type, era, spawn);

        return true;
    }

    private void buildPlatform(ServerLevel world, BlockPos spawn, WorldType type) {
        // Radius 24 gives a 49 by 49 floor; radius 8 gives 17 by 17.
        int radius = type == WorldType.CITYBUILD ? 24 : 8;
        int platformY = spawn.m_123342_() - 1;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                BlockPos floorPos = new BlockPos(spawn.m_123341_() + dx, platformY, spawn.m_123343_() + dz);
                world.m_7731_(floorPos, Blocks.f_50440_.m_49966_(), 3);
                // Clears six blocks above each floor block so the player has headroom.
                for (int air = 1; air <= 6; air++) {
                    world.m_7731_(floorPos.m_6630_(air), Blocks.f_50016_.m_49966_(), 3);
                }
                // Adds a second layer under the floor, only for CITYBUILD and only when the floor
                // is above y = 40.
                if (type == WorldType.CITYBUILD && platformY > 40) {
                    world.m_7731_(floorPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                }
            }
        }
        // The level's own spawn is moved only when the level is not the overworld, so carving a
        // zone leaves the overworld's spawn unchanged.
        if (world.m_46472_() != Level.f_46428_) {
            world.m_8733_(spawn, 0f);
        }
    }

    /**
     * Saves the whole config to world.yml in the data folder. A failure is only logged, and the
     * in-memory maps have already been updated by then.
     */
    private void persistWorld(String worldName, WorldType type, Era era, BlockPos spawn) {
        YamlConfig cfg = configManager.get("world");
        if (cfg == null) return;
        cfg.set("worlds." + worldName + ".type", type.name());
        cfg.set("worlds." + worldName + ".era", era.name());
        cfg.set("worlds." + worldName + ".spawn-x", spawn.m_123341_());
        cfg.set("worlds." + worldName + ".spawn-y", spawn.m_123342_());
        cfg.set("worlds." + worldName + ".spawn-z", spawn.m_123343_());
        File file = new File(plugin.getDataFolder(), "world.yml");
        try {
            cfg.save(file);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to save world.yml: " + e.getMessage());
        }
    }

    /**
     * A managed zone is not a dimension, so getLevel returns null and the main level is used with
     * the zone's stored spawn. Without a stored spawn the level's own spawn is used. Adding 0.5
     * centres the player on the block, and the player keeps their current yaw and pitch.
     */
    public boolean teleportToWorld(ServerPlayer player, String worldName) {
        String key = worldName.trim().toLowerCase();
        BlockPos target = customSpawns.get(key);
        ServerLevel level = getLevel(key);
        if (level == null) {
            level = plugin.getServer().m_129783_();
        }
        if (level == null) {
            return false;
        }
        if (target == null) {
            target = level.m_220360_();
        }
        player.m_8999_(level, target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
        return true;
    }

    public boolean hasWorld(String worldName) {
        String key = worldName.trim().toLowerCase();
        // True for names this class manages and for any loaded dimension.
        return worldTypes.containsKey(key) || getLevel(key) != null;
    }

    public WorldType getWorldType(String worldName) {
        return worldTypes.getOrDefault(worldName, WorldType.WILDERNESS);
    }

    public Era getWorldEra(String worldName) {
        return worldEras.getOrDefault(worldName, Era.MEDIEVAL);
    }

    public boolean isEraWorld(String worldName, Era era) {
        return getWorldEra(worldName) == era;
    }

    public ServerLevel getLevel(String worldId) {
        // A name without a namespace gets "minecraft:" prepared, e.g. "the_nether" becomes
        // "minecraft:the_nether"; a parse that yields null ends the lookup.
        ResourceLocation dim = ResourceLocation.m_135820_(worldId.contains(":") ? worldId : ("minecraft:" + worldId));
        if (dim == null) {
            return null;
        }
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, dim);
        return plugin.getServer().m_129880_(key);
    }

    public List<ServerLevel> getLoadedLevels() {
        List<ServerLevel> worlds = new ArrayList<>();
        for (ServerLevel world : plugin.getServer().m_129785_()) {
            worlds.add(world);
        }
        return worlds;
    }

    public List<String> getManagedWorldNames() {
        return new ArrayList<>(worldTypes.keySet());
    }

    public BlockPos getSpawn(String worldName) {
        // A stored spawn wins over the level spawn; null when there is neither.
        BlockPos custom = customSpawns.get(worldName);
        if (custom != null) return custom;
        ServerLevel level = getLevel(worldName);
        return level != null ? level.m_220360_() : null;
    }

    public void setSpawn(ServerLevel world, BlockPos pos, float angle) {
        world.m_8733_(pos, angle);
    }

    public enum WorldType {
        WILDERNESS,
        CITYBUILD,
        DUNGEON,
        ARENA,
        HUB
    }
}
