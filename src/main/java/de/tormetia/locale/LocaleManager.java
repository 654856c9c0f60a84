/*
 * Loads the English and German message files and resolves message keys to text, filling {name} or
 * <name> placeholders from key/value argument pairs. load reads the default locale from
 * ConfigManager and must run before any lookup. Each locale file is created from the bundled
 * resource if absent, then topped up from the classpath defaults. Lookups fall back from the
 * requested locale to the default locale, then to English, then to the key itself. All sending and
 * string helpers use the default locale.
 */
package de.tormetia.locale;

import de.tormetia.TormeTia;
import de.tormetia.config.ConfigManager;
import de.tormetia.config.YamlConfig;
import de.tormetia.platform.Text;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class LocaleManager {

    private final TormeTia plugin;
    private final ConfigManager configManager;
    /**
     * Keyed by language code; holds only "en" and "de" after load.
     */
    private final Map<String, YamlConfig> locales = new HashMap<>();
    /**
     * Null until load runs, so lookups before that find no config and fall back to "en".
     */
    private String defaultLocale;

    public LocaleManager(TormeTia plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    public void load() {
        this.defaultLocale = configManager.getDefaultLocale();
        loadLocale("en");
        loadLocale("de");
        plugin.getLogger().info("Loaded " + locales.size() + " locale(s)");
    }

    private void loadLocale(String lang) {
        File file = new File(plugin.getDataFolder(), "locale/" + lang + ".yml");
        if (!file.exists()) {
            // The false flag means an existing file is never overwritten; the copy is only made
            // when the file is missing.
            plugin.saveResource("locale/" + lang + ".yml", false);
        }
        YamlConfig cfg = YamlConfig.loadConfiguration(file);
        try (InputStream in = de.tormetia.TormeTia.class.getResourceAsStream(
                "/tormetia_defaults/locale/" + lang + ".yml")) {
            if (in != null) {
                YamlConfig defaults = YamlConfig.loadFromStream(in);
                // Missing keys are filled from the classpath defaults; the block after that also
                // writes the cosmetic title keys back to disk when the loaded file still lacks the
                // main title.
                cfg.mergeMissingFrom(defaults);
                // Self-heal: restore cosmetic title keys missing from the file and save it.
                if (cfg.getString("gui.cosmetic.title.main") == null
                        && defaults.getString("gui.cosmetic.title.main") != null) {
                    for (String sub : List.of("main", "particles", "titles", "prefix",
                            "free", "cost", "active", "select")) {
                        String v = defaults.getString("gui.cosmetic.title." + sub);
                        if (v != null) cfg.set("gui.cosmetic.title." + sub, v);
                    }
                    cfg.save(file);
                    plugin.getLogger().info("Repaired cosmetic title locale keys in locale/" + lang + ".yml");
                }
            }
        } catch (Exception e) {
            // Any failure is only logged; the config read from disk is still stored below, so the
            // locale stays usable without the merged defaults.
            plugin.getLogger().warning("Locale merge failed for " + lang + ": " + e.getMessage());
        }
        locales.put(lang, cfg);
    }

    /** Raw locale template without placeholders applied; falls back to the key itself. */
    public String getRaw(String key) {
        return getRaw(key, defaultLocale);
    }

    public String getRaw(String key, String locale) {
        // Picks the requested locale, else the default locale, else "en", and returns the key
        // unchanged when none of them is loaded.
        YamlConfig cfg = locales.getOrDefault(locale, locales.get(defaultLocale));
        if (cfg == null) cfg = locales.get("en");
        if (cfg == null) return key;
        String value = cfg.getString(key);
        if (value != null) return value;
        // The English retry depends on the requested code, not on which config was used, e.g. a
        // request for "fr" with the key missing from the default config still tries "en".
        if (!"en".equals(locale)) {
            YamlConfig en = locales.get("en");
            if (en != null) {
                value = en.getString(key);
                if (value != null) return value;
            }
        }
        return key;
    }

    public Component get(String key, String... replacements) {
        return getWithLocale(key, defaultLocale, replacements);
    }

    public Component getWithLocale(String key, String locale, String... replacements) {
        return Text.parse(apply(getRaw(key, locale), replacements));
    }

    /** Template with placeholders applied, as a string via {@code Text.plain}. */
    public String legacy(String key, String... replacements) {
        // Always reads the default locale; Text.plain turns the filled template into a plain
        // string.
        return Text.plain(apply(getRaw(key), replacements));
    }

    public void send(ServerPlayer player, String key, String... replacements) {
        // The text comes from the server's default locale, not from any locale the player may have
        // chosen.
        player.sendSystemMessage(getWithLocale(key, defaultLocale, replacements));
    }

    public void send(CommandSourceStack sender, String key, String... replacements) {
        sender.sendSystemMessage(getWithLocale(key, defaultLocale, replacements));
    }

    public void sendList(CommandSourceStack sender, String key) {
        for (String line : getStringList(key)) {
            sender.sendSystemMessage(Text.parse(line));
        }
    }

    public List<String> getStringList(String key) {
        // A key that is absent or empty in the default locale falls back to the English list; if
        // that is also missing, the empty result is returned.
        YamlConfig cfg = locales.get(defaultLocale);
        List<String> lines = cfg != null ? cfg.getStringList(key) : List.of();
        if (lines.isEmpty() && !"en".equals(defaultLocale)) {
            YamlConfig en = locales.get("en");
            if (en != null) lines = en.getStringList(key);
        }
        return lines;
    }

    public Component title(String key, String... replacements) {
        // Wraps the flattened legacy text in a literal component, so the text is not run through
        // Text.parse a second time.
        return Component.literal(legacy(key, replacements));
    }

    private String apply(String raw, String... replacements) {
        // Arguments are read as name/value pairs and a trailing odd argument is ignored; e.g.
        // ("cost", "5") turns "Pay {cost}" or "Pay <cost>" into "Pay 5". Pairs are applied in
        // order, one after another.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            raw = raw.replace("{" + replacements[i] + "}", replacements[i + 1])
                    .replace("<" + replacements[i] + ">", replacements[i + 1]);
        }
        return raw;
    }

    public String getDefaultLocale() {
        return defaultLocale;
    }
}
