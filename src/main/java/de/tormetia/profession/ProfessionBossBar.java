/*
 * Keeps one boss bar per player that shows the active character's profession, level and experience
 * progress. A repeating task built in the constructor runs updateAll, which reads the character
 * and profession managers for each online player and then creates, refreshes or removes that
 * player's bar. Bars are stored by player UUID, so each player has at most one bar. updateAll only
 * visits online players, so bars of players who have left stay in the map until removePlayer or
 * removeAll is called.
 */
package de.tormetia.profession;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;

/** Shows the active character's current profession as a boss bar at the top of the screen. */
public class ProfessionBossBar {

    private final TormeTia plugin;
    /**
     * Owned bars keyed by player UUID; each bar is created once and then changed in place rather
     * than replaced.
     */
    private final Map<UUID, ServerBossEvent> activeBars = new HashMap<>();

    public ProfessionBossBar(TormeTia plugin) {
        this.plugin = plugin;
        // Starts the refresh loop at once with a delay and period of 40 in the scheduler's units,
        // so bars lag changes by up to one period.
        plugin.getScheduler().runTimer(this::updateAll, 40L, 40L);
    }

    private void updateAll() {
        for (ServerPlayer player : plugin.getOnlinePlayers()) {
            GameCharacter character = plugin.getCharacterManager().getActiveCharacter(player.getUUID());
            if (character == null) {
                removePlayer(player.getUUID());
                continue;
            }
            ProfessionType profType = character.getProfession();
            if (profType == null) {
                removePlayer(player.getUUID());
                continue;
            }

            PlayerProfession prof = plugin.getProfessionManager().getProfession(character.getId(), profType);
            // Clamped to at least 1 so the division below can never divide by zero, e.g. an
            // exp-for-next-level of 0 becomes 1.
            long needed = Math.max(1L, prof.getExpForNextLevel());
            // Capped at 1.0 because a boss bar accepts progress only from 0 to 1; with 150 XP and
            // 100 needed, 1.5 becomes 1.0.
            float progress = (float) Math.min(1.0, (double) prof.getExperience() / needed);

            Component name = Component.literal("\u2692 " + profType.getDisplayName()
                            + " \u2014 Level " + prof.getLevel() + " (" + prof.getExperience() + "/" + needed + " XP)")
                    .withStyle(ChatFormatting.GOLD);

            ServerBossEvent bar = activeBars.get(player.getUUID());
            if (bar == null) {
                bar = new ServerBossEvent(name, getBarColor(profType), BossEvent.BossBarOverlay.PROGRESS);
                bar.setProgress(progress);
                bar.setVisible(true);
                bar.addPlayer(player);
                activeBars.put(player.getUUID(), bar);
            } else {
                bar.setName(name);
                bar.setProgress(progress);
                bar.setColor(getBarColor(profType));
                bar.setVisible(true);
                // Adds the player again if the existing bar no longer lists them.
                if (!bar.getPlayers().contains(player)) {
                    bar.addPlayer(player);
                }
            }
        }
    }

    private BossEvent.BossBarColor getBarColor(ProfessionType type) {
        // A switch expression over the enum must cover every constant, so a new ProfessionType
        // without a case here will not compile.
        return switch (type) {
            case BLACKSMITH, HUNTER -> BossEvent.BossBarColor.RED;
            case ALCHEMIST, ENCHANTER -> BossEvent.BossBarColor.PURPLE;
            case MINER, FISHER -> BossEvent.BossBarColor.BLUE;
            case FARMER, LUMBERJACK, HERBALIST -> BossEvent.BossBarColor.GREEN;
            case TECHNICIAN, SCAVENGER, ELECTRICIAN, MERCHANT -> BossEvent.BossBarColor.YELLOW;
            case CHEF -> BossEvent.BossBarColor.WHITE;
            case MEDIC -> BossEvent.BossBarColor.PINK;
        };
    }

    /**
     * Detaches all viewers before dropping the bar; an unknown UUID is a no-op.
     */
    public void removePlayer(UUID uuid) {
        ServerBossEvent bar = activeBars.remove(uuid);
        if (bar != null) {
            bar.removeAllPlayers();
        }
    }

    public void removeAll() {
        for (ServerBossEvent bar : activeBars.values()) {
            bar.removeAllPlayers();
        }
        activeBars.clear();
    }
}
