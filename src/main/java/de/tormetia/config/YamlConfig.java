/*
 * Reads a YAML file into nested insertion-ordered maps with string keys, then reads and writes
 * values through dotted paths. The private get walks one map level per path segment, and the typed
 * getters convert what it finds or return the default. The custom resolver keeps unquoted
 * yes/no/on/off as strings, while getBoolean still reads those strings as booleans.
 * mergeMissingFrom fills in absent keys from a defaults config, and save writes the whole tree
 * back in block style.
 */
package de.tormetia.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.NodeId;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * A YAML file as nested maps, addressed by dotted paths ("database.mysql.auth-plugin").
 * Replaces Bukkit's YamlConfiguration (no Spigot API).
 */
public class YamlConfig {

    /** yes/no/on/off stay strings (YAML 1.2), so keys like "gui.common.yes" keep their name. */
    private static final Pattern YES_NO_ON_OFF = Pattern.compile("^(?:yes|Yes|YES|no|No|NO|on|On|ON|off|Off|OFF)$");

    /**
     * Nested maps whose keys section() has turned into strings; values are scalars, lists or
     * further maps, and set may store any object.
     */
    private final Map<String, Object> root;

    private YamlConfig(Map<String, Object> root) {
        this.root = root;
    }

    /** Loads {@code file}; a missing, empty or unreadable file gives an empty config. */
    public static YamlConfig loadConfiguration(File file) {
        // A missing path or a directory gives an empty config without logging.
        if (!file.isFile()) {
            return new YamlConfig(new LinkedHashMap<>());
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return loadFromStream(in);
        } catch (IOException | RuntimeException e) {
            // The RuntimeException branch also catches SnakeYAML parse errors, so a malformed file
            // is logged and treated as empty.
            Logger.getLogger("TormeTia").log(Level.SEVERE, "Cannot load " + file, e);
            return new YamlConfig(new LinkedHashMap<>());
        }
    }

    public static YamlConfig loadFromStream(InputStream in) {
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        // An empty document loads as null, and section(null) gives an empty map; a top-level list
        // or scalar also ends up as an empty map.
        return new YamlConfig(section(yaml().load(reader)));
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        // Sections and lists fall back to def; numbers and booleans become their string form, e.g.
        // 5 becomes "5".
        return value == null || value instanceof Map || value instanceof List ? def : String.valueOf(value);
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        Number value = number(path);
        // intValue drops any fraction, so a value of "2.9" reads as 2.
        return value != null ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        Number value = number(path);
        return value != null ? value.longValue() : def;
    }

    public double getDouble(String path, double def) {
        Number value = number(path);
        return value != null ? value.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        // Because the resolver keeps yes/on/no/off as strings, this switch maps them back to
        // booleans after trimming and lower-casing; "Yes" gives true and "maybe" gives def.
        if (value instanceof Boolean b) return b;
        if (value instanceof String s) {
            return switch (s.trim().toLowerCase(Locale.ROOT)) {
                case "true", "yes", "on" -> true;
                case "false", "no", "off" -> false;
                default -> def;
            };
        }
        return def;
    }

    /** List entries as strings; empty list if absent. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        // A missing or non-list value gives an empty list; null entries are skipped.
        if (get(path) instanceof List<?> values) {
            for (Object value : values) {
                if (value != null) list.add(String.valueOf(value));
            }
        }
        return list;
    }

    /** Direct child keys of {@code path}, in file order; empty if absent. */
    public Set<String> getKeys(String path) {
        Object value = get(path);
        // Returns a copy, so changes to the set do not touch the config.
        return value instanceof Map<?, ?> map ? new LinkedHashSet<>(cast(map).keySet()) : new LinkedHashSet<>();
    }

    public boolean contains(String path) {
        // A key that is present but has a null value, such as "key:" with nothing after it, counts
        // as absent.
        return get(path) != null;
    }

    /** Sets {@code value} at {@code path}, creating intermediate sections. */
    public void set(String path, Object value) {
        // Splits on every dot, so a key that itself contains a dot cannot be addressed; "a.b.c"
        // walks sections a and b and sets c.
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.get(keys[i]);
            // Anything in the way that is not a map is replaced by a new section, so set("a.b", 1)
            // when a is 5 turns a into {b: 1}.
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                section.put(keys[i], child);
            }
            section = cast(child);
        }
        section.put(keys[keys.length - 1], value);
    }

    public void save(File file) throws IOException {
        // The absolute form is used so that a bare relative file name still has a parent directory
        // to create.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            yaml().dump(root, writer);
        }
    }

    /**
     * Copies every key of {@code defaults} that this config lacks; existing values are kept.
     *
     * @return number of leaf keys added
     */
    public int mergeMissingFrom(YamlConfig defaults) {
        return merge(root, defaults.root);
    }

    /**
     * A default section recurses into the matching target section, creating it when absent; if the
     * target holds a scalar there, that scalar is kept and nothing is counted. Only missing leaves
     * are counted: defaults {db: {host, port}} against {db: {host}} add port and return 1.
     */
    private static int merge(Map<String, Object> target, Map<String, Object> defaults) {
        int added = 0;
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            Object current = target.get(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> defaultSection) {
                if (current == null) {
                    current = new LinkedHashMap<String, Object>();
                    target.put(entry.getKey(), current);
                }
                if (current instanceof Map<?, ?> section) {
                    added += merge(cast(section), cast(defaultSection));
                }
            } else if (current == null) {
                target.put(entry.getKey(), entry.getValue());
                added++;
            }
        }
        return added;
    }

    private Object get(String path) {
        Object current = root;
        for (String key : path.split("\\.")) {
            // A path that runs into a non-map, such as "a.b" when a is 5, gives null.
            if (!(current instanceof Map<?, ?> map)) return null;
            current = map.get(key);
        }
        return current;
    }

    /** Number at {@code path}; numeric strings convert, anything else is null. */
    private Number number(String path) {
        Object value = get(path);
        if (value instanceof Number n) return n;
        if (value instanceof String s) {
            try {
                // BigDecimal accepts forms such as "-2.5" and "1e3" once surrounding whitespace is
                // trimmed.
                return new BigDecimal(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** Copies a loaded mapping with all keys as strings (YAML may give numbers as keys). */
    private static Map<String, Object> section(Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> loaded) {
            for (Map.Entry<?, ?> entry : loaded.entrySet()) {
                Object child = entry.getValue();
                // Only nested maps are copied recursively, so a key 1 becomes "1" at every map
                // level, while maps inside lists keep their loaded keys.
                map.put(String.valueOf(entry.getKey()), child instanceof Map ? section(child) : child);
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object map) {
        return (Map<String, Object>) map;
    }

    /**
     * A new Yaml is built on each call and used for both loading and saving; block flow style
     * writes sections as indented lines.
     */
    private static Yaml yaml() {
        LoaderOptions loaderOptions = new LoaderOptions();
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Resolver resolver = new Resolver() {
            @Override
            public Tag resolve(NodeId kind, String value, boolean implicit) {
                // Only unquoted scalars are affected; quoted values are already strings, and
                // true/false still resolve as booleans.
                if (kind == NodeId.scalar && implicit && YES_NO_ON_OFF.matcher(value).matches()) {
                    return Tag.STR;
                }
                return super.resolve(kind, value, implicit);
            }
        };
        // SafeConstructor builds only standard YAML types (maps, lists, strings, numbers and
        // similar), not arbitrary Java classes.
        return new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions,
                loaderOptions, resolver);
    }
}
