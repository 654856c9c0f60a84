/*
 * Shows a colored title in brackets before a player's name by putting the player on their own
 * scoreboard team with that prefix. Chosen titles are kept in memory per UUID. setTitle stores the
 * title and applies it at once if the player lookup returns a player. onJoin applies the stored
 * title or, if there is none, a default based on the active character's level, which it does not
 * store. removeTitle forgets the title and removes the player's team.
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
     * Holds only titles set explicitly; level-based defaults never go in here.
     */
    private final Map<UUID, PlayerTitle> activeTitles = new HashMap<>();

    public TitleManager(TormeTia plugin) {
        this.plugin = plugin;
    }

    public void setTitle(UUID uuid, PlayerTitle title) {
        activeTitles.put(uuid, title);
        ServerPlayer player = plugin.getServer().m_6846_().m_11259_(uuid);
        // The title is stored even when no player is returned, so onJoin can apply it later.
        if (player != null) applyTitle(player, title);
    }

    public void removeTitle(UUID uuid) {
        activeTitles.remove(uuid);
        ServerPlayer player = plugin.getServer().m_6846_().m_11259_(uuid);
        if (player != null) {
            Scoreboard scoreboard = player.m_9236_().m_6188_();
            PlayerTeam team = scoreboard.m_83489_(teamName(player));
            // Acts only if this player's own team already exists.
            if (team != null) {
                scoreboard.m_6519_(player.m_6302_(), team);
                scoreboard.m_83475_(team);
            }
        }
    }

    /** Apply a colored prefix team to a player. */
    public void applyTitle(ServerPlayer player, PlayerTitle title) {
        Scoreboard scoreboard = player.m_9236_().m_6188_();
        String name = teamName(player);
        PlayerTeam team = scoreboard.m_83489_(name);
        // The team is created on first use; later calls reuse it and only replace its prefix.
        if (team == null) team = scoreboard.m_83492_(name);

        // Bracketed colored tag before the player name, e.g. "[Legend] Player"
        team.m_83360_(Component.m_237113_("[" + title.getDisplayName() + "] ")
                .m_130938_(style -> style.m_131148_(title.getColor())));

        scoreboard.m_6546_(player.m_6302_(), team);
    }

    /** Re-apply the saved title (or a level-based default) — called on player join. */
    public void onJoin(ServerPlayer player) {
        PlayerTitle title = activeTitles.get(player.m_20148_());
        if (title != null) {
            applyTitle(player, title);
            return;
        }
        GameCharacter character = plugin.getCharacterManager().getActiveCharacter(player.m_20148_());
        if (character != null) {
            applyTitle(player, getDefaultTitle(character.getLevel()));
        }
    }

    public PlayerTitle getActiveTitle(UUID uuid) {
        return activeTitles.get(uuid);
    }

    private static String teamName(ServerPlayer player) {
        // One team per player, named from the UUID with its dashes removed: "pmt_" plus 32 hex
        // digits, 36 characters in total.
        return "pmt_" + player.m_20148_().toString().replace("-", "");
    }

    /**
     * Thresholds are checked from highest to lowest, so level 49 gives VETERAN, 50 gives EXPERT,
     * and anything below 5 gives NOVICE. Only the seven titles listed here can come from a level.
     */
    private PlayerTitle getDefaultTitle(int level) {
        if (level >= 90) return PlayerTitle.LEGEND;
        if (level >= 70) return PlayerTitle.MASTER;
        if (level >= 50) return PlayerTitle.EXPERT;
        if (level >= 30) return PlayerTitle.VETERAN;
        if (level >= 15) return PlayerTitle.ADVENTURER;
        if (level >= 5)  return PlayerTitle.APPRENTICE;
        return PlayerTitle.NOVICE;
    }

    /**
     * Each RGB int is turned into a TextColor once, when the constant is built. The cost is stored
     * next to it.
     */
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
}
