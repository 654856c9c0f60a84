// Stand-in for Minecraft's UserBanList (no registry serves Minecraft): banned profiles.
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class UserBanList {
    private final Map<UUID, UserBanListEntry> entries = new LinkedHashMap<>();

    public void add(UserBanListEntry entry) { entries.put(entry.getUser().getId(), entry); }
    public void remove(GameProfile profile) { entries.remove(profile.getId()); }
    /**
     * Entries never expire here, while Minecraft drops expired ones.
     */
    public UserBanListEntry get(GameProfile profile) { return entries.get(profile.getId()); }
}
