/*
 * Keeps, for each named world, a type, an era and a spawn position in three maps. They are filled
 * from the "world" config when the object is built and written back to world.yml whenever
 * createWorld runs. A name that is not an existing dimension becomes a zone inside the overworld:
 * zones are spaced 10000 blocks apart along X, and a platform is built at each zone's spawn.
 * Teleporting resolves the name as a dimension and otherwise falls back to the overworld, using
 * the stored spawn when there is one.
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

public class WorldManager {

    private final TormeTia plugin;
    private final ConfigManager configManager;
    private final Map<String, WorldType> worldTypes = new HashMap<>();
    private final Map<String, Era> worldEras = new HashMap<>();
    private final Map<String, BlockPos> customSpawns = new HashMap<>();
    /**
     * Index of the next zone. Zone n is centred at x = n * 10000, z = 0.
     */
    private int nextZoneIndex = 0;

    public WorldManager(TormeTia plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        loadWorldConfig();
    }

    private void loadWorldConfig() {
        YamlConfig cfg = configManager.get("world");
        if (cfg == null) return;
        for (String worldName : cfg.getKeys("worlds")) {
            // Config keys are used as they stand, while createWorld stores names trimmed and
            // lowercased.
            String typeStr = cfg.getString("worlds." + worldName + ".type", "WILDERNESS");
            String eraStr = cfg.getString("worlds." + worldName + ".era", "MEDIEVAL");
            try {
                // The type is stored before the era. An invalid type therefore stores neither, and
                // an invalid era stores the type but not the era.
                worldTypes.put(worldName, WorldType.valueOf(typeStr.toUpperCase()));
                worldEras.put(worldName, Era.valueOf(eraStr.toUpperCase()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid world config for: " + worldName);
            }
            if (cfg.contains("worlds." + worldName + ".spawn-x")) {
                customSpawns.put(worldName, new BlockPos(
                    cfg.getInt("worlds." + worldName + ".spawn-x"),
                    cfg.getInt("worlds." + worldName + ".spawn-y", 100),
                    cfg.getInt("worlds." + worldName + ".spawn-z")));
                // Keeps new zones clear of loaded ones. A spawn-x of 20000 gives 20000 / 10000 + 1
                // = 3, so the next zone goes at x = 30000.
                nextZoneIndex = Math.max(nextZoneIndex,
                    Math.abs(cfg.getInt("worlds." + worldName + ".spawn-x")) / 10000 + 1);
            }
        }
    }

    /**
     * Erstellt/registriert ein Gamezone innerhalb der Hauptwelt (Overworld).
     */
    public boolean createWorld(String name, WorldType type, Era era) {
        if (name == null || name.isBlank()) return false;
        String key = name.trim().toLowerCase();
        ServerLevel existing = getLevel(key);
        // An existing dimension with this id (a bare name gets the "minecraft:" prefix) is
        // registered with its own shared spawn, and no platform is built.
        if (existing != null) {
            worldTypes.put(key, type);
            worldEras.put(key, era);
            customSpawns.put(key, existing.getSharedSpawnPos());
            persistWorld(key, type, era, existing.getSharedSpawnPos());
            return true;
        }

        ServerLevel overworld = plugin.getServer().overworld();
        if (overworld == null) return false;

        int zoneIndex = nextZoneIndex++;
        int zoneX = zoneIndex * 10000;
        int zoneZ = 0;
        // The spawn is one block above the surface but never below y 70. A surface height of 63
        // gives max(70, 64) = 70, and zone index 2 puts the spawn at (20000, 70, 0).
        int y = Math.max(70, overworld.getHeight(Heightmap.Types.WORLD_SURFACE, zoneX, zoneZ) + 1);
        BlockPos zoneSpawn = new BlockPos(zoneX, y, zoneZ);

        buildPlatform(overworld, zoneSpawn, type);

        worldTypes.put(key, type);
        worldEras.put(key, era);
        customSpawns.put(key, zoneSpawn);
        persistWorld(key, type, era, zoneSpawn);
        return true;
    }

    private void buildPlatform(ServerLevel level, BlockPos center, WorldType type) {
        // The half-width is 24 for CITYBUILD and 8 otherwise, giving a 49x49 or 17x17 square of
        // grass one block below the spawn, cleared of blocks for six blocks above.
        int size = type == WorldType.CITYBUILD ? 24 : 8;
        int baseY = center.getY() - 1;
        for (int dx = -size; dx <= size; dx++) {
            for (int dz = -size; dz <= size; dz++) {
                BlockPos pos = new BlockPos(center.getX() + dx, baseY, center.getZ() + dz);
                level.setBlock(pos, Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
                for (int i = 1; i <= 6; i++) {
                    level.setBlock(pos.above(i), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
                if (type == WorldType.CITYBUILD && baseY > 40) {
                    level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        // The default spawn is set only for a level other than the overworld, so the overworld's
        // own spawn is not moved.
        if (level != plugin.getServer().overworld()) {
            level.setDefaultSpawnPos(center, 0.0f);
        }
    }

    private void persistWorld(String name, WorldType type, Era era, BlockPos spawn) {
        YamlConfig cfg = configManager.get("world");
        if (cfg == null) return;
        cfg.set("worlds." + name + ".type", type.name());
        cfg.set("worlds." + name + ".era", era.name());
        cfg.set("worlds." + name + ".spawn-x", spawn.getX());
        cfg.set("worlds." + name + ".spawn-y", spawn.getY());
        cfg.set("worlds." + name + ".spawn-z", spawn.getZ());
        File f = new File(plugin.getDataFolder(), "world.yml");
        try {
            // If saving fails, only a warning is logged; the maps were already updated, so the
            // world stays usable until restart.
            cfg.save(f);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to save world.yml: " + e.getMessage());
        }
    }

    public boolean teleportToWorld(ServerPlayer player, String worldName) {
        String key = worldName.trim().toLowerCase();
        BlockPos spawn = customSpawns.get(key);
        // A zone name is normally not a dimension id, so this lookup is null and the overworld is
        // used together with the zone's stored spawn.
        ServerLevel level = getLevel(key);
        if (level == null) {
            level = plugin.getServer().overworld();
        }
        if (level == null) return false;
        if (spawn == null) {
            spawn = level.getSharedSpawnPos();
        }
        // Adding 0.5 centres the player on the spawn block. The player's current yaw and pitch are
        // kept.
        player.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5,
            player.getYRot(), player.getXRot());
        return true;
    }

    public boolean hasWorld(String name) {
        String key = name.trim().toLowerCase();
        // True for a managed name or for any loaded dimension with that id.
        return worldTypes.containsKey(key) || getLevel(key) != null;
    }

    public WorldType getWorldType(String worldName) {
        // The name is not normalized, so it must match the stored key exactly. Unknown names
        // report WILDERNESS, and getWorldEra reports MEDIEVAL.
        return worldTypes.getOrDefault(worldName, WorldType.WILDERNESS);
    }

    public Era getWorldEra(String worldName) {
        return worldEras.getOrDefault(worldName, Era.MEDIEVAL);
    }

    public boolean isEraWorld(String worldName, Era era) {
        return getWorldEra(worldName) == era;
    }

    public ServerLevel getLevel(String dimensionId) {
        // A bare id is prefixed with "minecraft:", so "the_nether" resolves to
        // minecraft:the_nether. Invalid ids, such as ones containing uppercase letters, yield
        // null.
        ResourceLocation id = ResourceLocation.tryParse(dimensionId.contains(":") ? dimensionId : "minecraft:" + dimensionId);
        if (id == null) return null;
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
        return plugin.getServer().getLevel(key);
    }

    public List<ServerLevel> getLoadedLevels() {
        List<ServerLevel> levels = new ArrayList<>();
        for (ServerLevel level : plugin.getServer().getAllLevels()) {
            levels.add(level);
        }
        return levels;
    }

    public List<String> getManagedWorldNames() {
        // Returns a copy of the names that have a type. A name whose type failed to parse on load
        // is not listed.
        return new ArrayList<>(worldTypes.keySet());
    }

    public BlockPos getSpawn(String dimensionId) {
        // The stored spawn wins; otherwise the level's shared spawn is used, and null is returned
        // when no level matches.
        BlockPos custom = customSpawns.get(dimensionId);
        if (custom != null) return custom;
        ServerLevel level = getLevel(dimensionId);
        return level != null ? level.getSharedSpawnPos() : null;
    }

    public void setSpawn(ServerLevel level, BlockPos pos, float angle) {
        // Changes only the level's own spawn, not customSpawns or the config, so teleportToWorld
        // keeps using a stored spawn for managed names.
        level.setDefaultSpawnPos(pos, angle);
    }

    /**
     * Constants are persisted by name(). Renaming one makes saved entries with the old name fail
     * to load, which only logs a warning.
     */
    public enum WorldType {
        WILDERNESS, CITYBUILD, DUNGEON, ARENA, HUB
    }
}
