// Stand-in for Minecraft's GameProfileCache (no registry serves Minecraft): the profiles of players seen before.
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class GameProfileCache {
    private final Map<String, GameProfile> byName = new LinkedHashMap<>();

    public void add(GameProfile profile) { byName.put(profile.getName().toLowerCase(Locale.ROOT), profile); }

    public Optional<GameProfile> get(String name) { return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT))); }

    public Optional<GameProfile> get(UUID id) {
        return byName.values().stream().filter(p -> p.getId().equals(id)).findFirst();
    }
}
