/*
 * Keeps the mod's YAML files in step with bundled defaults, and looks for, downloads and installs
 * a newer jar for the running loader. start merges config keys, resumes any download recorded in
 * updates/pending.txt, and then, if enabled, runs the check on a background thread. checkForUpdate
 * fills the volatile latest* fields that downloadLatest reads, so a download only works after a
 * check has picked a file. A downloaded jar goes to a .part file, is moved into updates/ and
 * recorded in the marker, and is copied over the running jar only in onDisable. Admin messages go
 * through runSync, while network work stays on runAsync.
 */
package de.tormetia.update;

import de.tormetia.TormeTia;
import de.tormetia.config.YamlConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/**
 * Built-in updater + safe config merge.
 *
 * <ul>
 *   <li>Checks CurseForge via cfwidget API (mc-mods)</li>
 *   <li>Optionally downloads the jar matching the current loader in the background</li>
 *   <li>Merges missing default keys into player-edited YAML files without overwriting</li>
 * </ul>
 */
public final class UpdaterManager {

    /**
     * Each constant pairs the tag looked for in a file's versions list with the one game version
     * that build targets; CfFile.matches needs both to appear as quoted entries.
     */
    public enum Loader {
        FORGE("Forge", "1.20.1"),
        NEOFORGE("NeoForge", "1.21.1");

        private final String curseTag;
        private final String gameVersion;

        Loader(String curseTag, String gameVersion) {
            this.curseTag = curseTag;
            this.gameVersion = gameVersion;
        }

        public String curseTag() { return curseTag; }
        public String gameVersion() { return gameVersion; }
    }

    /**
     * find() takes the leftmost triple, so "TormeTia-1.1.5-1.20.1.jar" yields 1.1.5 and not the
     * game version that follows it.
     */
    private static final Pattern VERSION_IN_NAME = Pattern.compile("(\\d+\\.\\d+\\.\\d+)");

    private static final String CFWIDGET = "https://api.cfwidget.com/minecraft/mc-mods/";
    /**
     * Takes the project id and then the file id; FORGECDN takes the file id split into thousands
     * and remainder, plus the file name.
     */
    private static final String CF_DOWNLOAD = "https://www.curseforge.com/api/v1/mods/%d/files/%d/download";
    private static final String FORGECDN = "https://edge.forgecdn.net/files/%d/%d/%s";

    private final TormeTia plugin;
    private final Loader loader;

    /**
     * Written by the background check and read later by downloads and admin messages; null until a
     * check selects a file or a pending marker is resumed.
     */
    private volatile String latestVersion;
    private volatile String latestFileName;
    /**
     * Boxed so that null can mean no file has been selected yet; downloadLatest returns false
     * while it is null.
     */
    private volatile Long latestFileId;
    /**
     * Set together with pendingJar by a successful download or by applyPendingOnStartup; onDisable
     * installs only when both are set and the file still exists.
     */
    private volatile boolean updateReady;
    private File pendingJar;

    public UpdaterManager(TormeTia plugin, Loader loader) {
        this.plugin = plugin;
        this.loader = loader;
    }

    /** Merges configs, then checks for updates in the background. */
    public void start() {
        // Runs first so that updater.* keys missing from an older config.yml are added and
        // reloaded before they are read below.
        migrateConfigs();
        // Handled before any new check, so a jar downloaded in an earlier run is either cleaned up
        // or set up again for install on shutdown.
        applyPendingOnStartup();

        YamlConfig cfg = plugin.getConfigManager().getMain();
        if (!cfg.getBoolean("updater.enabled", true)) {
            plugin.getLogger().info("Updater disabled in config.yml");
            return;
        }
        if (!cfg.getBoolean("updater.check-on-startup", true)) return;

        plugin.runAsync(this::checkAndMaybeDownload);
    }

    /** Manual check in the background; results are broadcast to admins. */
    public void checkNow(boolean download) {
        // Unlike the startup path, this ignores updater.auto-download, reports an up-to-date
        // result to admins, and reports check errors to them as well as to the log.
        plugin.runAsync(() -> {
            try {
                if (!checkForUpdate()) {
                    broadcastAdmins("updater.up-to-date", "version", plugin.getVersion());
                    return;
                }
                broadcastAdmins("updater.available",
                        "current", plugin.getVersion(),
                        "latest", latestVersion,
                        "file", latestFileName != null ? latestFileName : "?");
                // downloadLatest runs only when download is true; the else branch then reports its
                // failure, while a check-only call ends after the availability message.
                if (download && downloadLatest()) {
                    broadcastAdmins("updater.downloaded",
                            "version", latestVersion,
                            "path", pendingJar != null ? pendingJar.getAbsolutePath() : "");
                    broadcastAdmins("updater.restart-required");
                } else if (download) {
                    broadcastAdmins("updater.download-failed");
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Updater check failed: " + e.getMessage());
                // String.valueOf turns a null exception message into the text "null", so the
                // replacement value is never null.
                broadcastAdmins("updater.check-failed", "error", String.valueOf(e.getMessage()));
            }
        });
    }

    public void onDisable() {
        // Does nothing unless a jar was downloaded or resumed during this run and is still on
        // disk.
        if (!updateReady || pendingJar == null || !pendingJar.exists()) return;
        tryInstallPending();
    }

    /** Merge new default YAML keys on startup (safe, insert missing keys only). */
    public void migrateConfigs() {
        // config.yml is merged and reloaded unconditionally because the merge-configs switch read
        // next lives in it; the other files are merged only when that switch is true, which is the
        // default.
        int added = mergeMissingKeys("config.yml");
        if (added > 0) {
            plugin.getConfigManager().loadAll();
        }
        if (!plugin.getConfigManager().getMain().getBoolean("updater.merge-configs", true)) return;

        String[] configs = {
                "characters.yml", "skills.yml", "professions.yml", "economy.yml",
                "shops.yml", "cities.yml", "survival.yml", "technology.yml",
                "world.yml", "eras.yml", "kits.yml", "locale/en.yml", "locale/de.yml"
        };
        // Starts from the config.yml count so the log line reports every key added in this pass.
        int totalAdded = added;
        for (String name : configs) {
            totalAdded += mergeMissingKeys(name);
        }
        if (totalAdded > 0) {
            plugin.getLogger().info("Config migration: added " + totalAdded + " missing key(s) from defaults.");
            plugin.getConfigManager().loadAll();
        }
    }

    /**
     * Returns how many keys were added to one file, as counted by mergeMissingFrom. A file that
     * does not exist yet is created from the bundled resource and counts as 0; defaults come from
     * /tormetia_defaults/<name> on the classpath, and a missing default resource or any exception
     * also gives 0.
     */
    private int mergeMissingKeys(String resourceName) {
        File target = new File(plugin.getDataFolder(), resourceName);
        if (!target.exists()) {
            plugin.saveResource(resourceName, false);
            return 0;
        }
        try {
            try (InputStream in = TormeTia.class.getResourceAsStream("/tormetia_defaults/" + resourceName)) {
                if (in == null) return 0;
                YamlConfig defaults = YamlConfig.loadFromStream(in);
                YamlConfig current = YamlConfig.loadConfiguration(target);
                int added = current.mergeMissingFrom(defaults);
                // Saved only when something was added, so files that are already complete are not
                // rewritten.
                if (added > 0) current.save(target);
                return added;
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Config merge failed for " + resourceName + ": " + e.getMessage());
            return 0;
        }
    }

    // ------------------------------------------------------------------
    // Check + download
    // ------------------------------------------------------------------

    private void checkAndMaybeDownload() {
        // Startup path: results go to the log, availability goes to admins, and a download happens
        // only when updater.auto-download is true, which is the default; check errors are only
        // logged here.
        try {
            if (!checkForUpdate()) {
                plugin.getLogger().info("Updater: TormeTia is up to date (" + plugin.getVersion() + ").");
                return;
            }
            plugin.getLogger().info("Updater: new version " + latestVersion
                    + " available (current " + plugin.getVersion() + ").");
            broadcastAdmins("updater.available",
                    "current", plugin.getVersion(),
                    "latest", latestVersion,
                    "file", latestFileName != null ? latestFileName : "?");

            if (plugin.getConfigManager().getMain().getBoolean("updater.auto-download", true)) {
                if (downloadLatest()) {
                    plugin.getLogger().info("Updater: downloaded " + pendingJar.getName()
                            + " — restart the server to apply.");
                    broadcastAdmins("updater.downloaded",
                            "version", latestVersion,
                            "path", pendingJar.getAbsolutePath());
                    broadcastAdmins("updater.restart-required");
                } else {
                    plugin.getLogger().warning("Updater: download failed.");
                    broadcastAdmins("updater.download-failed");
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Updater check failed: " + e.getMessage());
        }
    }

    /**
     * Fetches the widget JSON for the slug (default "tormetia") from widget-url plus slug, picks
     * the highest-versioned file that matches the loader, and stores its label, name and id.
     * Returns false when the API gives nothing or no file matches; in that case the fields keep
     * whatever an earlier check stored.
     */
    private boolean checkForUpdate() {
        YamlConfig cfg = plugin.getConfigManager().getMain();
        String slug = cfg.getString("updater.curseforge.slug", "tormetia");
        String json = httpGet(cfg.getString("updater.curseforge.widget-url", CFWIDGET) + slug);
        if (json == null || json.isBlank()) {
            plugin.getLogger().warning("Updater: could not reach CurseForge widget API.");
            return false;
        }

        List<CfFile> files = parseFiles(json);
        CfFile best = files.stream()
                .filter(f -> f.matches(loader))
                .max(Comparator.comparing(f -> parseVersion(f.versionLabel()), UpdaterManager::compareVersionArrays))
                .orElse(null);

        if (best == null) {
            plugin.getLogger().warning("Updater: no " + loader.curseTag()
                    + " file found for MC " + loader.gameVersion());
            return false;
        }

        latestVersion = best.versionLabel();
        latestFileName = best.name;
        latestFileId = best.id;
        // Only a strictly newer version counts: label 1.2.0 against running 1.1.5 compares [1,2,0]
        // with [1,1,5], and index 1 decides 2 > 1, so the result is true; equal versions give 0
        // and false.
        return compareVersions(latestVersion, plugin.getVersion()) > 0;
    }

    private boolean downloadLatest() {
        if (latestFileId == null || latestFileName == null) return false;
        YamlConfig cfg = plugin.getConfigManager().getMain();
        // The project id comes from config, with the built-in number used when the key is absent.
        long projectId = cfg.getLong("updater.curseforge.project-id", 1585720L);

        File updatesDir = new File(plugin.getDataFolder(), "updates");
        if (!updatesDir.exists() && !updatesDir.mkdirs()) return false;
        File target = new File(updatesDir, latestFileName);
        // The body is streamed into the .part file, and only a body that httpDownload accepted is
        // moved onto the real name, so a broken transfer does not sit under the final jar name.
        File partial = new File(updatesDir, latestFileName + ".part");

        String primary = String.format(cfg.getString("updater.curseforge.download-url", CF_DOWNLOAD), projectId, latestFileId);
        String[] urls = {
                primary,
                String.format(cfg.getString("updater.curseforge.cdn-url", FORGECDN), latestFileId / 1000, latestFileId % 1000, latestFileName)
        };

        for (String url : urls) {
            if (httpDownload(url, partial)) {
                try {
                    Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    plugin.getLogger().warning("Download error: " + e.getMessage());
                    return false;
                }
                // Set only after the move succeeds, so a failed move leaves no pending jar for
                // onDisable.
                pendingJar = target;
                updateReady = true;
                writePendingMarker();
                return true;
            }
        }
        // Reached only when every URL failed; the leftover .part file is removed.
        partial.delete();
        return false;
    }

    /**
     * Writes version, the absolute path of the downloaded jar, and the running jar's path (empty
     * when it cannot be found) as key=value lines. Errors are ignored, so the download still
     * counts as a success without a marker.
     */
    private void writePendingMarker() {
        try {
            File marker = new File(plugin.getDataFolder(), "updates/pending.txt");
            File self = findSelfJar();
            String body = "version=" + latestVersion + "\n"
                    + "file=" + pendingJar.getAbsolutePath() + "\n"
                    + "replace=" + (self != null ? self.getAbsolutePath() : "") + "\n";
            Files.writeString(marker.toPath(), body, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    /** If a previous run downloaded a jar but couldn't install, finish on shutdown. Also catches already-installed updates. */
    private void applyPendingOnStartup() {
        // If the jar named in the marker is gone, the marker is deleted. If the version in the
        // jar's name is not above the running one (pending 1.1.5 while 1.1.5 runs), the update is
        // treated as installed, and the jar, the marker and the .old backup are deleted. Otherwise
        // the fields are restored so onDisable installs it; a name without a version skips cleanup
        // and leaves latestVersion null.
        File marker = new File(plugin.getDataFolder(), "updates/pending.txt");
        if (!marker.exists()) return;
        try {
            List<String> lines = Files.readAllLines(marker.toPath(), StandardCharsets.UTF_8);
            String pendingPath = null;
            // Of the marker's lines, only file= is read, and the last such line wins.
            for (String line : lines) {
                if (line.startsWith("file=")) pendingPath = line.substring(5).trim();
            }
            if (pendingPath == null) return;
            File pending = new File(pendingPath);
            if (!pending.exists()) {
                marker.delete();
                return;
            }
            Matcher m = VERSION_IN_NAME.matcher(pending.getName());
            String pendingVer = m.find() ? m.group(1) : null;
            if (pendingVer != null && compareVersions(pendingVer, plugin.getVersion()) <= 0) {
                plugin.getLogger().info("Updater: running " + plugin.getVersion() + " — cleaning pending update files.");
                pending.delete();
                marker.delete();
                File self = findSelfJar();
                if (self != null) {
                    File oldBackup = new File(self.getParentFile(), self.getName() + ".old");
                    if (oldBackup.exists()) oldBackup.delete();
                }
                return;
            }
            plugin.getLogger().warning("Updater: pending jar " + pending.getName()
                    + " is ready. It will be installed on server shutdown, "
                    + "or copy it into mods/ manually.");
            pendingJar = pending;
            updateReady = true;
            latestFileName = pending.getName();
            latestVersion = pendingVer;
        } catch (Exception e) {
            plugin.getLogger().warning("Updater: could not read pending marker: " + e.getMessage());
        }
    }

    /**
     * Backs up the running jar to <name>.old, then copies the pending jar over it when the names
     * match ignoring case, or next to it under its own name otherwise. In the second case the old
     * jar is then moved onto the .old backup, leaving only the new jar under a .jar name. The
     * marker is deleted only after these steps succeed.
     */
    private void tryInstallPending() {
        File self = findSelfJar();
        if (self == null || pendingJar == null || !pendingJar.exists()) return;
        try {
            File backup = new File(self.getParentFile(), self.getName() + ".old");
            // The backup copy comes first so the current jar survives if the following copy fails.
            Files.copy(self.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            File dest = self;
            if (!self.getName().equalsIgnoreCase(pendingJar.getName())) {
                dest = new File(self.getParentFile(), pendingJar.getName());
            }
            Files.copy(pendingJar.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (!dest.equals(self) && self.exists() && !self.getName().equals(dest.getName())) {
                Files.move(self.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            plugin.getLogger().info("Updater: installed " + pendingJar.getName() + " — start the server again to run the new version.");
            new File(plugin.getDataFolder(), "updates/pending.txt").delete();
        } catch (Exception e) {
            plugin.getLogger().warning("Updater: could not replace jar while shutting down ("
                    + e.getMessage() + "). Manually copy " + pendingJar.getAbsolutePath() + " into your mods folder.");
        }
    }

    /**
     * Resolves where the TormeTia class was loaded from and returns it only if it is a regular
     * file ending in .jar in any case; running from a class directory, or any error, gives null,
     * which stops both install and backup cleanup.
     */
    private File findSelfJar() {
        try {
            java.net.URL loc = TormeTia.class.getProtectionDomain().getCodeSource().getLocation();
            File f = Path.of(loc.toURI()).toFile();
            if (f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".jar")) return f;
        } catch (Exception ignored) {
        }
        return null;
    }

    // ------------------------------------------------------------------
    // JSON / version helpers
    // ------------------------------------------------------------------

    private List<CfFile> parseFiles(String json) {
        // Scans the raw JSON with a regex: a match needs "id", "name", "type" and "versions":[ in
        // that order, with gaps of at most 80, 120 and 80 characters that contain no '{'. The
        // versions array is then cut out by bracket matching. Entries repeating an earlier id are
        // dropped, keeping the first and the original order.
        List<CfFile> out = new ArrayList<>();
        Pattern entry = Pattern.compile(
                "\"id\":(\\d+)[^\\{]{0,80}?\"name\":\"([^\"]+)\"[^\\{]{0,120}?\"type\":\"([^\"]+)\"[^\\{]{0,80}?\"versions\":\\[",
                Pattern.DOTALL);
        Matcher m = entry.matcher(json);
        while (m.find()) {
            long id = Long.parseLong(m.group(1));
            String name = m.group(2);
            String type = m.group(3);
            // m.end() - 1 is the index of the '[' that closes the match.
            int versionsStart = m.end() - 1;
            int versionsEnd = findMatchingBracket(json, versionsStart);
            // An array that never closes gives -1, leaving an empty versions block that
            // CfFile.matches can never accept.
            String versions = versionsEnd > versionsStart ? json.substring(versionsStart, versionsEnd + 1) : "";
            out.add(new CfFile(id, name, type, versions));
        }
        // Deduplicate by id
        List<CfFile> unique = new ArrayList<>();
        for (CfFile f : out) {
            boolean seen = false;
            for (CfFile u : unique) {
                if (u.id == f.id) {
                    seen = true;
                    break;
                }
            }
            if (!seen) unique.add(f);
        }
        return unique;
    }

    /**
     * Counts depth from the opening '[' and returns the index where it falls back to 0; for
     * "[[1],2]" with openIdx 0, the inner ']' brings depth to 1 and the last ']' to 0, so the
     * result is 6. Returns -1 for an out-of-range start or an array that never closes.
     */
    private static int findMatchingBracket(String s, int openIdx) {
        if (openIdx < 0 || openIdx >= s.length()) return -1;
        int depth = 0;
        for (int i = openIdx; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '[') depth++;
            else if (c == ']') {
                depth--;
                if (depth == 0) return i;
            }
        }
        return -1;
    }

    /**
     * Returns the body, or null on status 400 or higher or any exception. Lines are joined without
     * separators, which leaves JSON content intact. Redirects are followed by the connection
     * itself.
     */
    private String httpGet(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = URI.create(urlStr).toURL();
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            conn.setRequestProperty("User-Agent", "TormeTia-Updater/" + plugin.getVersion());
            conn.setInstanceFollowRedirects(true);
            if (conn.getResponseCode() >= 400) return null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                return sb.toString();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Redirects are handled here: on 301, 302, 303, 307 or 308 the Location header is fetched by a
     * recursive call. Success needs a status below 400 and a saved file larger than 1000 bytes, so
     * a small error body counts as failure. The file is still left at target for the caller.
     */
    private boolean httpDownload(String urlStr, File target) {
        HttpURLConnection conn = null;
        try {
            URL url = URI.create(urlStr).toURL();
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(120_000);
            conn.setRequestProperty("User-Agent", "TormeTia-Updater/" + plugin.getVersion());
            conn.setInstanceFollowRedirects(false);
            int code = conn.getResponseCode();
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String loc = conn.getHeaderField("Location");
                // The connection is released before recursing, so each hop holds only one open
                // connection.
                conn.disconnect();
                return loc != null && httpDownload(loc, target);
            }
            if (code >= 400) return false;
            try (InputStream in = conn.getInputStream()) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return target.length() > 1000;
        } catch (Exception e) {
            plugin.getLogger().warning("Download error: " + e.getMessage());
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void broadcastAdmins(String key, String... replacements) {
        // Runs on the server thread. The key and its replacements, passed as name, value pairs by
        // callers, go to online players at the gamemaster permission level; the key is logged even
        // when no locale manager exists.
        plugin.runSync(() -> {
            if (plugin.getLocaleManager() != null) {
                for (net.minecraft.server.level.ServerPlayer player : plugin.getOnlinePlayers()) {
                    if (player.hasPermissions(Commands.LEVEL_GAMEMASTERS)) {
                        plugin.getLocaleManager().send(player, key, replacements);
                    }
                }
            }
            plugin.getLogger().info("[Updater] " + key);
        });
    }

    /** Parses MAJOR.MINOR.PATCH from strings like "TormeTia-1.1.5-1.20.1.jar". */
    static int[] parseVersion(String v) {
        // Null input or a string without a triple gives {0, 0, 0}. Parts are compared as numbers,
        // so "2.10.3" becomes [2, 10, 3] and ranks above 2.9.9, unlike a plain string comparison.
        if (v == null) return new int[]{0, 0, 0};
        Matcher m = VERSION_IN_NAME.matcher(v);
        if (!m.find()) return new int[]{0, 0, 0};
        String[] p = m.group(1).split("\\.");
        int[] out = new int[3];
        for (int i = 0; i < 3 && i < p.length; i++) {
            try {
                out[i] = Integer.parseInt(p[i]);
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    static int compareVersionArrays(int[] a, int[] b) {
        // Compare only MAJOR.MINOR.PATCH — ignore build numbers
        for (int i = 0; i < 3; i++) {
            // The first differing part decides: [1, 2, 0] against [1, 1, 9] returns 1 at index 1.
            // Both arrays need at least three elements, as parseVersion always returns.
            if (a[i] != b[i]) return Integer.compare(a[i], b[i]);
        }
        return 0;
    }

    static int compareVersions(String a, String b) {
        // Two strings without a version triple both become 0.0.0 and compare as equal.
        return compareVersionArrays(parseVersion(a), parseVersion(b));
    }

    /**
     * One file entry from the widget JSON; versionsBlock holds the raw text of its versions array,
     * brackets included.
     */
    private static final class CfFile {
        final long id;
        final String name;
        final String type;
        final String versionsBlock;

        CfFile(long id, String name, String type, String versionsBlock) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.versionsBlock = versionsBlock;
        }

        /**
         * Matching is case-insensitive and needs exact quoted entries, so a block listing
         * "1.20.10" does not satisfy game version 1.20.1. For NeoForge, files whose name contains
         * "-all" are rejected; for Forge they are allowed.
         */
        boolean matches(Loader loader) {
            String block = versionsBlock.toLowerCase(Locale.ROOT);
            String nameLower = name.toLowerCase(Locale.ROOT);
            boolean loaderOk = block.contains("\"" + loader.curseTag().toLowerCase(Locale.ROOT) + "\"");
            boolean gameOk = block.contains("\"" + loader.gameVersion().toLowerCase(Locale.ROOT) + "\"");
            if (loader == Loader.FORGE) {
                return loaderOk && gameOk && (nameLower.contains("-all") || block.contains("\"forge\""));
            }
            return loaderOk && gameOk && !nameLower.contains("-all");
        }

        /**
         * Falls back to the whole name when it holds no triple, which parseVersion then ranks as
         * 0.0.0.
         */
        String versionLabel() {
            Matcher m = VERSION_IN_NAME.matcher(name);
            return m.find() ? m.group(1) : name;
        }
    }
}
