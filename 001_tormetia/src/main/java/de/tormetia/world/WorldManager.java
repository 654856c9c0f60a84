/*
 * Keeps per-world type and era settings, read once from the "world" config at construction, and
 * offers lookups of loaded server dimensions and their spawn points. Type and era come from two
 * maps keyed by the config's world names. Names absent from the config fall back to WILDERNESS and
 * MEDIEVAL. The dimension helpers go straight to the server and take dimension ids, not those
 * config names.
 */
package de.tormetia.world;

import de.tormetia.TormeTia;
import de.tormetia.config.ConfigManager;
import de.tormetia.config.YamlConfig;
import de.tormetia.era.Era;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Verwaltet die Welten-Typen und deren Eigenschaften.
 */
public class WorldManager {
    
    private final TormeTia plugin;
    private final ConfigManager configManager;

    private final Map<String, WorldType> worldTypes = new HashMap<>();
    private final Map<String, Era> worldEras = new HashMap<>();

    public WorldManager(TormeTia plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        loadWorldConfig();
    }

    /**
     * Reads worlds.<name>.type and worlds.<name>.era case-insensitively, so "dungeon" maps to
     * DUNGEON. Both valueOf calls share one try: an invalid type stores nothing for that world,
     * while a valid type with an invalid era stores the type and leaves the era to the MEDIEVAL
     * fallback. A missing "world" config leaves both maps empty.
     */
    private void loadWorldConfig() {
        YamlConfig cfg = configManager.get("world");
        if (cfg == null) return;

        for (String worldName : cfg.getKeys("worlds")) {
            String typeName = cfg.getString("worlds." + worldName + ".type", "WILDERNESS");
            String eraName = cfg.getString("worlds." + worldName + ".era", "MEDIEVAL");

            try {
                worldTypes.put(worldName, WorldType.valueOf(typeName.toUpperCase()));
                worldEras.put(worldName, Era.valueOf(eraName.toUpperCase()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid world config for: " + worldName);
            }
        }
    }

    /**
     * Ermittelt den Welt-Typ eines Welt-Namens.
     */
    public WorldType getWorldType(String worldName) {
        return worldTypes.getOrDefault(worldName, WorldType.WILDERNESS);
    }

    /**
     * Ermittelt die Ära einer Welt (aus der Config).
     */
    public Era getWorldEra(String worldName) {
        return worldEras.getOrDefault(worldName, Era.MEDIEVAL);
    }

    /**
     * Prüft ob die Welt der angegebenen Ära entspricht.
     */
    public boolean isEraWorld(String worldName, Era era) {
        return getWorldEra(worldName) == era;
    }

    public ServerLevel getLevel(String dimensionId) {
        // Bare ids get the minecraft namespace, so "the_nether" becomes minecraft:the_nether.
        // Returns null for an unparsable id or for a dimension the server has not loaded.
        ResourceLocation id = ResourceLocation.tryParse(dimensionId.contains(":")
            ? dimensionId
            : "minecraft:" + dimensionId);
        if (id == null) {
            return null;
        }
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
        return plugin.getServer().getLevel(key);
    }

    /**
     * Copies into a new list, so callers can modify the result without affecting the server's own
     * collection.
     */
    public List<ServerLevel> getLoadedLevels() {
        List<ServerLevel> levels = new ArrayList<>();
        for (ServerLevel level : plugin.getServer().getAllLevels()) {
            levels.add(level);
        }
        return levels;
    }

    public BlockPos getSpawn(String dimensionId) {
        ServerLevel level = getLevel(dimensionId);
        // Null when the dimension id does not resolve to a loaded level.
        return level != null ? level.getSharedSpawnPos() : null;
    }

    public void setSpawn(ServerLevel level, BlockPos pos, float angle) {
        level.setDefaultSpawnPos(pos, angle);
    }

    public enum WorldType {
        WILDERNESS,
        CITYBUILD,
        DUNGEON,
        ARENA,
        HUB
    }
}
