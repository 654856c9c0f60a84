/*
 * Loads a fixed set of YAML files from the plugin data folder into a name-keyed map and serves
 * typed settings from them. loadAll must run first: before it the map is empty and the main config
 * is null, so get and every getter below would hit null. Each getter reads one dotted key from a
 * named file with a hard-coded default, and an unknown file name falls back to config.yml.
 */
package de.tormetia.config;

import de.tormetia.TormeTia;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Central manager for all YAML configuration files.
 * Loads config.yml, characters.yml, skills.yml, etc.
 */
public class ConfigManager {

    private final TormeTia plugin;
    /**
     * Keys are file base names without .yml, for example "cities" for cities.yml; the main file is
     * stored as "config".
     */
    private final Map<String, YamlConfig> configs = new HashMap<>();
    private YamlConfig mainConfig;

    public ConfigManager(TormeTia plugin) {
        this.plugin = plugin;
    }

    /**
     * Load all configuration files.
     */
    public void loadAll() {
        // Unlike loadConfig, no existence check comes before this call for config.yml.
        plugin.saveResource("config.yml", false);
        mainConfig = YamlConfig.loadConfiguration(new File(plugin.getDataFolder(), "config.yml"));
        // Registering under "config" lets get("config") and save("config") address the same
        // config.yml.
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
        if (!file.exists()) {
            plugin.saveResource(name + ".yml", false);
        }

        // put replaces any earlier entry, so a second loadAll reloads every file from disk instead
        // of adding duplicates.
        configs.put(name, YamlConfig.loadConfiguration(file));
    }

    /**
     * Get a configuration by name.
     */
    public YamlConfig get(String name) {
        // An unknown name returns the main config rather than null, so a misspelt file name
        // silently reads config.yml and usually yields each getter's default.
        return configs.getOrDefault(name, mainConfig);
    }

    /**
     * Get the main config.yml.
     */
    public YamlConfig getMain() {
        return mainConfig;
    }

    /**
     * Save a configuration.
     */
    public void save(String name) {
        YamlConfig cfg = configs.get(name);
        // Names that were never loaded are ignored without a log entry.
        if (cfg == null) return;

        File file = new File(plugin.getDataFolder(), name + ".yml");
        try {
            cfg.save(file);
        } catch (IOException e) {
            // The IOException is logged and swallowed, so callers get no signal that the write
            // failed.
            plugin.getLogger().warning("Could not save " + name + ".yml: " + e.getMessage());
        }
    }

    public String getDefaultLocale() {
        // Dotted keys such as database.type address nested YAML sections; each default applies
        // whenever the key is absent.
        return getMain().getString("locale", "en");
    }

    // ── Database ─────────

    public String getDatabaseType() {
        return getMain().getString("database.type", "sqlite");
    }

    public String getDatabaseHost() {
        return getMain().getString("database.host", "localhost");
    }

    public int getDatabasePort() {
        return getMain().getInt("database.port", 3306);
    }

    public String getDatabaseName() {
        return getMain().getString("database.name", "tormetia");
    }

    public String getDatabaseUser() {
        return getMain().getString("database.user", "root");
    }

    public String getDatabasePassword() {
        return getMain().getString("database.password", "");
    }

    /**
     * MySQL authentication plugin (defaults to "caching_sha2_password").
     */
    public String getMySqlAuthPlugin() {
        return getMain().getString("database.mysql.auth-plugin", "caching_sha2_password");
    }

    // ── Character / Skills ────

    public int getMaxCharacters() {
        return get("characters").getInt("max-characters", 5);
    }

    public int getMaxSkillLevel() {
        return get("skills").getInt("max-level", 100);
    }

    public double getExperienceMultiplier() {
        // XpMultiplierManager.loadFromConfig reads this value, so changing the key or file here
        // changes the global XP scaling.
        return get("characters").getDouble("experience-multiplier", 1.0);
    }

    public int getAutoSaveIntervalMinutes() {
        // Read from config.yml, not characters.yml, under the settings section.
        return getMain().getInt("settings.auto-save-interval", 5);
    }

    // ── Economy / Cities ─────────────────────────────────────────────────────

    public double getStartingBalance() {
        return get("economy").getDouble("starting-balance", 100.0);
    }

    public double getCityCreationCost() {
        return get("cities").getDouble("creation-cost", 5000.0);
    }

    public int getCityDefaultRadius() {
        return get("cities").getInt("default-radius", 100);
    }

    public int getCityMaxRadius() {
        return get("cities").getInt("max-radius", 500);
    }

    public int getCityMinDistance() {
        return get("cities").getInt("min-distance", 200);
    }

    public double getCityMinTaxRate() {
        return get("cities").getDouble("min-tax-rate", 0.0);
    }

    public double getCityMaxTaxRate() {
        // With both keys absent, the allowed tax range is 0.0 to 0.5; the two values are read
        // independently of each other.
        return get("cities").getDouble("max-tax-rate", 0.5);
    }

    // ── Technology / Power Grid ──────────────────────────────────────────────

    public int getPowerGridTickInterval() {
        // All technology and reactor values come from technology.yml, each with its own default
        // when missing.
        return get("technology").getInt("power-grid.tick-interval", 20);
    }

    public double getDefaultTariff() {
        return get("technology").getDouble("power-grid.default-tariff", 0.10);
    }

    public double getReactorMaxHeat() {
        return get("technology").getDouble("reactor.max-heat", 1000.0);
    }

    public double getReactorMaxEnergyOutput() {
        return get("technology").getDouble("reactor.max-energy-output", 500.0);
    }

    public double getCoolantEfficiency() {
        return get("technology").getDouble("reactor.coolant-efficiency", 0.3);
    }

    public int getFuelConsumptionRate() {
        return get("technology").getInt("reactor.fuel-consumption-rate", 1);
    }
}
