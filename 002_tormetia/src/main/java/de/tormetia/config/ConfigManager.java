/*
 * Loads config.yml and eleven other named YAML files from the plugin data folder into a map keyed
 * by file name, then serves typed values with built-in defaults. loadAll has to run before any
 * getter, because until then mainConfig is null and get has nothing to return. get falls back to
 * the main config for unknown names, and save writes a loaded file back under its own name.
 */
package de.tormetia.config;

import de.tormetia.TormeTia;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Verwaltet alle YAML-Konfigurationsdateien.
 * Kein Spigot API.
 */
public class ConfigManager {

    private final TormeTia plugin;
    /**
     * Keys are file names without ".yml"; the main file is stored under "config".
     */
    private final Map<String, YamlConfig> configs = new HashMap<>();
    private YamlConfig mainConfig;

    public ConfigManager(TormeTia plugin) {
        this.plugin = plugin;
    }

    public void loadAll() {
        // Unlike loadConfig, the main file goes through saveResource without first checking
        // whether it exists.
        plugin.saveResource("config.yml", false);
        mainConfig = YamlConfig.loadConfiguration(new File(plugin.getDataFolder(), "config.yml"));
        // Storing the main file under "config" lets save("config") write back to config.yml, since
        // save rebuilds the path from the key.
        configs.put("config", mainConfig);
        loadConfig("characters");
        loadConfig("skills");
        loadConfig("professions");
        loadConfig("economy");
        loadConfig("shops");
        loadConfig("cities");
        loadConfig("survival");
        loadConfig("technology");
        loadConfig("world");
        loadConfig("eras");
        loadConfig("kits");
    }

    private void loadConfig(String name) {
        File file = new File(plugin.getDataFolder(), name + ".yml");
        // Files already in the data folder are never passed to saveResource.
        if (!file.exists()) {
            plugin.saveResource(name + ".yml", false);
        }
        configs.put(name, YamlConfig.loadConfiguration(file));
    }

    public YamlConfig get(String name) {
        // Unknown names fall back to the main file, so get("foo").getInt("x", 5) reads "x" from
        // config.yml.
        return configs.getOrDefault(name, mainConfig);
    }

    public YamlConfig getMain() {
        return mainConfig;
    }

    public void save(String name) {
        YamlConfig cfg = configs.get(name);
        // Unknown names are silently ignored here, with no fallback to the main file as in get.
        if (cfg == null) {
            return;
        }
        File file = new File(plugin.getDataFolder(), name + ".yml");
        try {
            cfg.save(file);
        } catch (IOException e) {
            // A write failure is only logged; the caller cannot tell that the save failed.
            plugin.getLogger().warning("Could not save " + name + ".yml: " + e.getMessage());
        }
    }
    // ── Expose common getters ────────────────────────────────────────────

    public String getDefaultLocale() { return getMain().getString("locale", "en"); }
    /**
     * The database settings all come from config.yml, and each default applies only when its key
     * is absent, for example port 3306.
     */
    public String getDatabaseType() { return getMain().getString("database.type", "sqlite"); }
    public String getDatabaseHost() { return getMain().getString("database.host", "localhost"); }
    public int getDatabasePort() { return getMain().getInt("database.port", 3306); }
    public String getDatabaseName() { return getMain().getString("database.name", "tormetia"); }
    public String getDatabaseUser() { return getMain().getString("database.user", "root"); }
    public String getDatabasePassword() { return getMain().getString("database.password", ""); }
    public String getMySqlAuthPlugin() {
        return getMain().getString("database.mysql.auth-plugin", "caching_sha2_password");
    }

    /**
     * These read specific files through get, so a name that is not loaded would be read from
     * config.yml instead.
     */
    public int getMaxCharacters() { return get("characters").getInt("max-characters", 5); }
    public int getMaxSkillLevel() { return get("skills").getInt("max-level", 200); }
    public int getSkillPointsPerLevel() { return get("skills").getInt("skill-points-per-level", 1); }
    public double getExperienceMultiplier() { return get("characters").getDouble("experience-multiplier", 1.0); }
    public int getAutoSaveIntervalMinutes() { return getMain().getInt("settings.auto-save-interval", 5); }
    public double getStartingBalance() { return get("economy").getDouble("starting-balance", 100.0); }
}
