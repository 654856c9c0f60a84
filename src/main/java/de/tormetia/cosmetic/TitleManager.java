/*
 * Shows a player's title as a coloured name prefix by placing the player in a scoreboard team of
 * their own, named from their UUID. Chosen titles are kept in memory by UUID. setTitle stores a
 * title and applies it at once if the player is online, and onJoin applies it again later. A
 * player with no stored title gets a default from their active character's level, which is applied
 * but never stored. removeTitle deletes the stored choice and the player's team.
 */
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

public class TitleManager {

    private final TormeTia plugin;
    /**
     * In-memory only, so stored choices last only as long as this instance.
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

        /**
         * The colour is built once from the RGB value given for each constant.
         */
        PlayerTitle(String displayName, int rgb, double cost) {
            this.displayName = displayName;
            this.color = TextColor.fromRgb(rgb);
            this.cost = cost;
        }

        public String getDisplayName() { return displayName; }
        public TextColor getColor() { return color; }
        public double getCost() { return cost; }
    }

    public TitleManager(TormeTia plugin) {
        this.plugin = plugin;
    }

    /**
     * The title is stored even when the player is offline, so onJoin can apply it later.
     */
    public void setTitle(UUID uuid, PlayerTitle title) {
        activeTitles.put(uuid, title);
        ServerPlayer player = plugin.getServer().getPlayerList().getPlayer(uuid);
        if (player != null) {
            applyTitle(player, title);
        }
    }

    public void removeTitle(UUID uuid) {
        activeTitles.remove(uuid);
        ServerPlayer player = plugin.getServer().getPlayerList().getPlayer(uuid);
        if (player != null) {
            try {
                Scoreboard scoreboard = player.getServer().getScoreboard();
                // The player's own team is looked up by name. Only if it exists is the player
                // taken out of their current team and the team deleted.
                PlayerTeam team = scoreboard.getPlayerTeam(teamName(uuid));
                if (team != null) {
                    scoreboard.removePlayerFromTeam(player.getScoreboardName());
                    scoreboard.removePlayerTeam(team);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to remove title team: " + e.getMessage());
            }
        }
    }

    /**
     * Reuses the player's team if it already exists and replaces its prefix, so calling this again
     * only changes the text and colour. Failures are logged and not rethrown.
     */
    public void applyTitle(ServerPlayer player, PlayerTitle title) {
        try {
            Scoreboard scoreboard = player.getServer().getScoreboard();
            String name = teamName(player.getUUID());

            // If the player is already in a team whose name starts with "pm", the naming pattern
            // of these title teams, they are taken out of it before joining their own team. Teams
            // with other names are not touched here.
            PlayerTeam existing = scoreboard.getPlayersTeam(player.getScoreboardName());
            if (existing != null && existing.getName().startsWith("pm")) {
                scoreboard.removePlayerFromTeam(player.getScoreboardName());
            }

            PlayerTeam team = scoreboard.getPlayerTeam(name);
            if (team == null) {
                team = scoreboard.addPlayerTeam(name);
            }
            team.setPlayerPrefix(Component.literal("[" + title.getDisplayName() + "] ")
                    .withStyle(style -> style.withColor(title.getColor())));
            scoreboard.addPlayerToTeam(player.getScoreboardName(), team);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to apply title team for " + player.getGameProfile().getName() + ": " + e.getMessage());
        }
    }

    /**
     * A stored title wins. Otherwise the level-based default is shown, but only when the player
     * has an active character.
     */
    public void onJoin(ServerPlayer player) {
        PlayerTitle title = activeTitles.get(player.getUUID());
        if (title != null) {
            applyTitle(player, title);
            return;
        }

        GameCharacter character = plugin.getCharacterManager().getActiveCharacter(player.getUUID());
        if (character != null) {
            applyTitle(player, getDefaultTitle(character.getLevel()));
        }
    }

    public PlayerTitle getActiveTitle(UUID uuid) {
        return activeTitles.get(uuid);
    }

    /**
     * Removes the dashes, prefixes "pm" and keeps the first 16 characters: "pm" plus the first 14
     * hex digits of the UUID.
     */
    private static String teamName(UUID uuid) {
        String hex = uuid.toString().replace("-", "");
        return ("pm" + hex).substring(0, 16);
    }

    /**
     * Thresholds are checked from highest to lowest, so the first match wins. For example, level
     * 60 gives EXPERT, level 5 gives APPRENTICE and level 4 gives NOVICE.
     */
    private PlayerTitle getDefaultTitle(int level) {
        if (level >= 90) return PlayerTitle.LEGEND;
        if (level >= 70) return PlayerTitle.MASTER;
        if (level >= 50) return PlayerTitle.EXPERT;
        if (level >= 30) return PlayerTitle.VETERAN;
        if (level >= 15) return PlayerTitle.ADVENTURER;
        if (level >= 5) return PlayerTitle.APPRENTICE;
        return PlayerTitle.NOVICE;
    }
}
