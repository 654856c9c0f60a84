/*
 * Shows each player who has an active character a sidebar of character, profession, survival and
 * balance lines, rebuilt once per second by a timer started in the constructor. The objective
 * belongs to a standalone Scoreboard object and reaches clients only through packets. Each line is
 * a score entry whose owner string is the visible text behind an invisible colour-code prefix.
 * shownOwners records the owners last sent to each player. updateScoreboard uses it to detect a
 * first showing and to find stale entries, and removePlayer uses it to clear them; removePlayer
 * and removeAll also retract the objective from clients.
 */
package de.tormetia.scoreboard;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.Text;
import de.tormetia.profession.PlayerProfession;
import de.tormetia.survival.SurvivalData;
import de.tormetia.util.FormatUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetScorePacket;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class ScoreboardManager {

    private static final String OBJ_NAME = "tormetia_info";

    private final TormeTia plugin;
    /**
     * The objective is created on this detached instance rather than on the server scoreboard, so
     * clients learn of it only from the packets this class sends.
     */
    private final net.minecraft.world.scores.Scoreboard dummy =
            new net.minecraft.world.scores.Scoreboard();
    private final net.minecraft.world.scores.Objective objective;

    /** Lines currently shown per player (so they can be removed again). */
    private final Map<UUID, List<String>> shownOwners = new HashMap<>();

    public ScoreboardManager(TormeTia plugin) {
        this.plugin = plugin;
        // The objective must be assigned before startUpdateTask runs, because every update sends
        // it.
        this.objective = dummy.m_83436_(
                OBJ_NAME, ObjectiveCriteria.f_83588_,
                Text.parse(plugin.getLocaleManager().legacy("scoreboard.title")),
                ObjectiveCriteria.RenderType.INTEGER);
        startUpdateTask();
    }

    private void startUpdateTask() {
        plugin.getScheduler().runTimer(this::updateAll, 60L, 20L); // every second (20 ticks)
    }

    private void updateAll() {
        for (ServerPlayer player : plugin.getOnlinePlayers()) {
            updateScoreboard(player);
        }
    }

    private void updateScoreboard(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        GameCharacter character = plugin.getCharacterManager().getActiveCharacter(uuid);

        // Because removePlayer also drops the shownOwners entry, a later character selection takes
        // the first-showing path again and re-creates the objective on the client.
        if (character == null) {
            // No character -> clear old scoreboard
            if (shownOwners.containsKey(uuid)) {
                removePlayer(uuid);
            }
            return;
        }

        // Send the objective + display when shown for the first time
        if (!shownOwners.containsKey(uuid)) {
            player.f_8906_.m_9829_(new ClientboundSetObjectivePacket(objective, 0));
            player.f_8906_.m_9829_(new ClientboundSetDisplayObjectivePacket(1, objective));
        }

        // Build lines (unique owner key + visible text)
        LocaleManager lm = plugin.getLocaleManager();
        List<String> lines = new ArrayList<>();
        lines.add(owner(0,  "§e" + character.getName()));
        lines.add(owner(1,  lm.legacy("scoreboard.lines.race",
                "race", character.getRace().getDisplayName())));
        lines.add(owner(2,  lm.legacy("scoreboard.lines.class",
                "class", character.getCharacterClass().getDisplayName())));
        lines.add(owner(3,  lm.legacy("scoreboard.lines.era",
                "era", character.getEra().getDisplayName())));
        lines.add(owner(4,  lm.legacy("scoreboard.separator")));

        long nextLvl = character.getExpForNextLevel();
        lines.add(owner(5,  lm.legacy("scoreboard.lines.level",
                "level", String.valueOf(character.getLevel()))));
        lines.add(owner(6,  lm.legacy("scoreboard.lines.xp",
                "current", String.valueOf(character.getExperience()),
                "next", String.valueOf(nextLvl))));
        lines.add(owner(7,  lm.legacy("scoreboard.separator")));

        PlayerProfession prof = plugin.getProfessionManager()
                .getProfession(character.getId(), character.getProfession());
        lines.add(owner(8,  lm.legacy("scoreboard.lines.profession",
                "profession", character.getProfession().getDisplayName())));
        lines.add(owner(9,  lm.legacy("scoreboard.lines.prof-level",
                "level", String.valueOf(prof.getLevel()))));
        lines.add(owner(10, lm.legacy("scoreboard.separator")));

        SurvivalData data = plugin.getSurvivalManager().getData(uuid);
        // Line indices continue from 11. With survival data the three stats take 11 to 13 and the
        // balance takes 14, giving 15 lines; without it the balance sits at 11. Indices stay below
        // 16, so every prefix built in owner is distinct.
        int idx = 11;
        if (data != null) {
            lines.add(owner(idx++, lm.legacy("scoreboard.lines.hp",
                    "current", FormatUtil.format("%.0f", player.m_21223_()),
                    "max", FormatUtil.format("%.0f", character.getMaxHealth()))));
            lines.add(owner(idx++, lm.legacy("scoreboard.lines.mana",
                    "current", FormatUtil.format("%.0f", data.getMana()))));
            lines.add(owner(idx++, lm.legacy("scoreboard.lines.stamina",
                    "current", FormatUtil.format("%.0f", data.getStamina()))));
        }

        double balance = plugin.getEconomyManager().getAccountBalance(uuid);
        lines.add(owner(idx, lm.legacy("scoreboard.lines.balance",
                "amount", plugin.getEconomyManager().formatBalance(balance))));

        // Remove old entries first
        List<String> previous = shownOwners.getOrDefault(uuid, List.of());
        for (String old : previous) {
            if (!lines.contains(old)) {
                player.f_8906_.m_9829_(new ClientboundSetScorePacket(
                        ServerScoreboard.Method.REMOVE, OBJ_NAME, old, 0));
            }
        }

        // Send new lines (higher score = top)
        int count = lines.size();
        for (int i = 0; i < count; i++) {
            player.f_8906_.m_9829_(new ClientboundSetScorePacket(
                    ServerScoreboard.Method.CHANGE, OBJ_NAME, lines.get(i), count - i));
        }

        // The stored list becomes previous on the next tick and is what removePlayer retracts.
        shownOwners.put(uuid, lines);
    }

    /**
     * Builds a unique owner key: a section code (§0-§f) runs first, which
     * is not rendered as text — so the prefix keeps lines unique but stays invisible.
     */
    private static String owner(int index, String text) {
        String entry = "§" + Integer.toHexString(index % 16) + text;
        // Owner names are limited to 40 chars in the packet
        if (entry.length() > 40) entry = entry.substring(0, 40);
        return entry;
    }

    /** Removes the scoreboard from the individual player. */
    public void removePlayer(UUID uuid) {
        // The entry is removed before the online lookup, so an offline player's record is dropped
        // even though no packets can be sent.
        List<String> previous = shownOwners.remove(uuid);
        ServerPlayer player = plugin.getServer().m_6846_().m_11259_(uuid);
        if (player == null) return;
        if (previous != null) {
            for (String old : previous) {
                player.f_8906_.m_9829_(new ClientboundSetScorePacket(
                        ServerScoreboard.Method.REMOVE, OBJ_NAME, old, 0));
            }
        }
        // Once the score entries are gone, mode 1 of the objective packet removes the objective
        // itself from the client.
        player.f_8906_.m_9829_(new ClientboundSetObjectivePacket(objective, 1));
    }

    public void removeAll() {
        // The keys are copied because removePlayer removes from shownOwners during the loop;
        // iterating the live key set would throw ConcurrentModificationException.
        for (UUID uuid : new ArrayList<>(shownOwners.keySet())) {
            removePlayer(uuid);
        }
    }
}
