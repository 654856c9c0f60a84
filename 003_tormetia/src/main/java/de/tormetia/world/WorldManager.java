/*
 * Keeps a world type and an era for each world name listed under "worlds" in the "world" config,
 * read once at construction, and resolves dimension ids to server levels through the plugin's
 * server. Type and era lookups for names missing from the config fall back to WILDERNESS and
 * MEDIEVAL, so those getters never return null. The spawn helpers build on getLevel.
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

public class WorldManager {

    private final TormeTia plugin;
    private final ConfigManager configManager;
    /**
     * Keyed by world name as it appears in the config; only loadWorldConfig fills these maps.
     */
    private final Map<String, WorldType> worldTypes = new HashMap<>();
    private final Map<String, Era> worldEras = new HashMap<>();

    public enum WorldType {
        WILDERNESS, CITYBUILD, DUNGEON, ARENA, HUB
    }

    public WorldManager(TormeTia plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        loadWorldConfig();
    }

    private void loadWorldConfig() {
        YamlConfig cfg = configManager.get("world");
        // Without a "world" config both maps stay empty, so every name gets the defaults.
        if (cfg == null) return;

        for (String worldName : cfg.getKeys("worlds")) {
            String typeName = cfg.getString("worlds." + worldName + ".type", "WILDERNESS");
            String eraName = cfg.getString("worlds." + worldName + ".era", "MEDIEVAL");
            try {
                // The type is stored before the era is parsed, so with type "dungeon" and era
                // "bogus" the world keeps DUNGEON while getWorldEra falls back to MEDIEVAL.
                worldTypes.put(worldName, WorldType.valueOf(typeName.toUpperCase()));
                worldEras.put(worldName, Era.valueOf(eraName.toUpperCase()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid world config for: " + worldName);
            }
        }
    }

    public WorldType getWorldType(String worldName) {
        return worldTypes.getOrDefault(worldName, WorldType.WILDERNESS);
    }

    public Era getWorldEra(String worldName) {
        return worldEras.getOrDefault(worldName, Era.MEDIEVAL);
    }

    public boolean isEraWorld(String worldName, Era era) {
        // An unlisted world counts as MEDIEVAL here because the defaulted era is compared.
        return getWorldEra(worldName) == era;
    }

    public ServerLevel getLevel(String dimensionId) {
        // Ids without a namespace default to "minecraft"
        ResourceLocation loc = ResourceLocation.m_135820_(dimensionId.contains(":") ? dimensionId : "minecraft:" + dimensionId);
        if (loc == null) return null;
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, loc);
        return plugin.getServer().m_129880_(key);
    }

    public List<ServerLevel> getLoadedLevels() {
        List<ServerLevel> levels = new ArrayList<>();
        // Copied into a new list, so callers can change it without touching the server's
        // collection.
        for (ServerLevel level : plugin.getServer().m_129785_()) levels.add(level);
        return levels;
    }

    public BlockPos getSpawn(String dimensionId) {
        ServerLevel level = getLevel(dimensionId);
        // Null when getLevel yields no level for the id.
        return level != null ? level.m_220360_() : null;
    }

    public void setSpawn(ServerLevel level, BlockPos pos, float angle) {
        level.m_8733_(pos, angle);
    }
}
