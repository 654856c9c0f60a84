// Stand-in for Minecraft's GameProfileCache (no registry serves Minecraft): the profiles of players seen before.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.authlib.GameProfile;

import net.neoforged.fml.loading.FMLPaths;

public class GameProfileCache {
    private static final Pattern ENTRY = Pattern.compile("\\{\"name\":\"([^\"]*)\",\"uuid\":\"([^\"]*)\"}");
    /**
     * Entries never expire in this stub, unlike Minecraft, whose cache entries carry an expiry
     * date and drop out after it.
     */
    private final Map<String, GameProfile> byName = new LinkedHashMap<>();
    /** Kept across restarts in usercache.json of the game directory, as the server does. */
    private final Path file = FMLPaths.GAMEDIR.get().resolve("usercache.json");

    public GameProfileCache() {
        try {
            if (!Files.exists(file)) return;
            Matcher m = ENTRY.matcher(Files.readString(file));
            while (m.find()) byName.put(m.group(1).toLowerCase(Locale.ROOT), new GameProfile(UUID.fromString(m.group(2)), m.group(1)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void add(GameProfile profile) {
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
        save();
    }

    public Optional<GameProfile> get(String name) { return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT))); }

    public Optional<GameProfile> get(UUID id) {
        return byName.values().stream().filter(p -> p.getId().equals(id)).findFirst();
    }

    private void save() {
        StringJoiner json = new StringJoiner(",", "[", "]");
        for (GameProfile p : byName.values()) json.add("{\"name\":\"" + p.getName() + "\",\"uuid\":\"" + p.getId() + "\"}");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, json.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
