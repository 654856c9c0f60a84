package de.tormetia.cosmetic;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * Player title system: each title is a colored prefix rendered through
 * Minecraft's scoreboard team system so it appears above the player's head.
 */
public class TitleManager {

    private final TormeTia plugin;
    /**
     * Titles live only in this map. A plain HashMap assumes all calls come from one thread.
     */
    private final Map<UUID, PlayerTitle> activeTitles = new HashMap<>();

    public enum PlayerTitle {
        NOVICE("Novice", 0xAAAAAA, 0),
        APPRENTICE("Apprentice", 0xFFFFFF, 0),
        ADVENTURER("Adventurer", 0x55FF55, 100),
        VETERAN("Veteran", 0x55FFFF, 300),
        EXPERT("Expert", 0x5555FF, 500),
        MASTER("Master", 0xFFAA00, 1000),
        LEGEND("Legend", 0xFF55FF, 2000),
        CHAMPION("Champion", 0xFF5555, 5000),
        CONQUEROR("Conqueror", 0xAA0000, 8000),
        DEMIGOD("Demigod", 0xFFD700, 15000),
        GUILD_LEADER("Guild Leader", 0xFFFF55, 0),
        MAYOR("Mayor", 0x00AAAA, 0),
        BOUNTY_HUNTER("Bounty Hunter", 0xAA0000, 0);

        private final String displayName;
        private final TextColor color;
        private final double cost;

        PlayerTitle(String displayName, int rgb, double cost) {
            this.displayName = displayName;
            this.color = TextColor.m_131266_(rgb);
            this.cost = cost;
        }

        public String getDisplayName() { return displayName; }
        public TextColor getColor() { return color; }
        public double getCost() { return cost; }
    }

    public TitleManager(TormeTia plugin) {
        this.plugin = plugin;
    }

    /** Assigns the given title, keeps it in memory, and renders it. */
    public void setTitle(UUID uuid, PlayerTitle title) {
        // The title is stored even for offline players and is drawn by onJoin when they connect.
        activeTitles.put(uuid, title);
        ServerPlayer player = plugin.getServer().m_6846_().m_11259_(uuid);
        if (player != null) {
            applyTitle(player, title);
        }
    }

    /** Clears the custom title and tears down the prefix team. */
    public void removeTitle(UUID uuid) {
        activeTitles.remove(uuid);
        ServerPlayer player = plugin.getServer().m_6846_().m_11259_(uuid);
        if (player != null) {
            try {
                Scoreboard scoreboard = player.m_20194_().m_129896_();
                PlayerTeam team = scoreboard.m_83489_(teamName(uuid));
                if (team != null) {
                    // The player leaves the team before the team is removed, so no other team
                    // membership is touched.
                    scoreboard.m_83495_(player.m_6302_());
                    scoreboard.m_83475_(team);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to remove title team: " + e.getMessage());
            }
        }
    }

    /**
     * Renders a player's title on join. Uses the stored title if one was
     * set, otherwise a level-based default for the active character.
     */
    public void onJoin(ServerPlayer player) {
        // A stored title wins. The level-based default is never stored, so it is recomputed on
        // every join.
        PlayerTitle title = activeTitles.get(player.m_20148_());
        if (title != null) {
            applyTitle(player, title);
            return;
        }
        // Fall back to a level-based title.
        GameCharacter character = plugin.getCharacterManager().getActiveCharacter(player.m_20148_());
        // Without an active character, no title is applied.
        if (character != null) {
            applyTitle(player, getDefaultTitle(character.getLevel()));
        }
    }

    /** Draws the prefix above the player's head via a personal scoreboard team. */
    public void applyTitle(ServerPlayer player, PlayerTitle title) {
        try {
            // Uses the server's main scoreboard
            Scoreboard scoreboard = player.m_20194_().m_129896_();
            String name = teamName(player.m_20148_());
            
            // Remove the player from any currently managed title team (pm...)
            PlayerTeam existing = scoreboard.m_83500_(player.m_6302_());
            // Only "pm" teams are cleared here. Membership in teams from any other source is left
            // as it is.
            if (existing != null && existing.m_5758_().startsWith("pm")) {
                scoreboard.m_83495_(player.m_6302_());
            }
            
            // The team is reused if it exists, and its prefix is overwritten on every call, so
            // changing a title needs no teardown.
            PlayerTeam team = scoreboard.m_83489_(name);
            if (team == null) {
                team = scoreboard.m_83492_(name);
            }
            // The prefix has the form "[Veteran] " with a trailing space that separates it from
            // the name.
            team.m_83360_(Component.m_237113_("[" + title.getDisplayName() + "] ")
                .m_130938_(style -> style.m_131148_(title.getColor())));
            
            // Join the player to the team for rendering above their head
            scoreboard.m_6546_(player.m_6302_(), team);
            
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to apply title team for " + player.m_36316_().getName() + ": " + e.getMessage());
        }
    }

    public PlayerTitle getActiveTitle(UUID uuid) {
        return activeTitles.get(uuid);
    }

    /**
     * Builds the per-player team name: a "pm" prefix followed by the hex
     * UUID, truncated to 16 chars. The prefix makes plugin teams easy to
     * identify.
     */
    private static String teamName(UUID uuid) {
        String hex = uuid.toString().replace("-", "");
        // "pm" plus 32 hex digits makes 34 characters, cut to 16, so only the first 14 hex digits
        // are used. For example, 123e4567-e89b-12d3-a456-426614174000 becomes "pm123e4567e89b12".
        return ("pm" + hex).substring(0, 16);
    }

    private PlayerTitle getDefaultTitle(int level) {
        // Level defaults stop at LEGEND. CHAMPION and higher, and the role titles, are only
        // reached through setTitle. Example: level 49 gives VETERAN, and level 4 gives NOVICE.
        if (level >= 90) return PlayerTitle.LEGEND;
        if (level >= 70) return PlayerTitle.MASTER;
        if (level >= 50) return PlayerTitle.EXPERT;
        if (level >= 30) return PlayerTitle.VETERAN;
        if (level >= 15) return PlayerTitle.ADVENTURER;
        if (level >= 5) return PlayerTitle.APPRENTICE;
        return PlayerTitle.NOVICE;
    }
}
