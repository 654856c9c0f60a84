// Stand-in for Minecraft's UserBanListEntry (no registry serves Minecraft).
package net.minecraft.server.players;

import java.util.Date;

import com.mojang.authlib.GameProfile;

public class UserBanListEntry {
    private final GameProfile user;
    private final String reason;

    /**
     * Created, source and expires are dropped; Minecraft keeps them.
     */
    public UserBanListEntry(GameProfile user, Date created, String source, Date expires, String reason) {
        this.user = user;
        this.reason = reason;
    }

    public GameProfile getUser() { return user; }
    public String getReason() { return reason; }
}
