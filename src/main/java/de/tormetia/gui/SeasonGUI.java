/*
 * Shows the active season with the viewer's points, followed by a leaderboard of player heads, in
 * a six-row menu. The header is a nether star when a season is active and a barrier otherwise. The
 * leaderboard is drawn either way, and a paper note takes its place when it is empty. Names and
 * head skins come from the server's profile cache.
 */
package de.tormetia.gui;

import com.mojang.authlib.GameProfile;

import de.tormetia.TormeTia;
import de.tormetia.locale.LocaleManager;
import de.tormetia.platform.gui.Gui;
import de.tormetia.platform.gui.ItemBuilder;
import de.tormetia.season.SeasonManager;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

public final class SeasonGUI {

    private SeasonGUI() {
    }

    public static void open(TormeTia plugin, ServerPlayer player) {
        LocaleManager lm = plugin.getLocaleManager();
        SeasonManager sm = plugin.getSeasonManager();
        SeasonManager.Season season = sm.getActiveSeason();
        Gui gui = new Gui(lm.legacy("gui.season.title"), 6);

        if (season != null) {
            gui.setItem(4, new ItemBuilder(Items.NETHER_STAR)
                    .name(lm.legacy("gui.season.active.name", "name", season.getName()))
                    .loreLine(lm.legacy("gui.season.active.lore-points", "points", String.valueOf(sm.getPoints(player.getUUID()))))
                    .loreLine(lm.legacy("gui.season.active.lore-hint")).build());
        } else {
            gui.setItem(4, new ItemBuilder(Items.BARRIER).name(lm.legacy("gui.season.inactive.name"))
                    .loreLine(lm.legacy("gui.season.inactive.lore")).build());
        }

        // Entries fill slots from 19 onward, ranked from 1 in list order; the loop stops after
        // slot 43.
        List<Map.Entry<UUID, Integer>> leaderboard = sm.getLeaderboard(10);
        int slot = 19;
        int rank = 1;
        for (Map.Entry<UUID, Integer> entry : leaderboard) {
            if (slot > 43) {
                break;
            }
            String name = resolveName(plugin, entry.getKey(), lm);
            gui.setItem(slot++, new ItemBuilder(Items.PLAYER_HEAD)
                    .head(profile(plugin, entry.getKey()))
                    .name(lm.legacy("gui.season.leaderboard.entry", "rank", String.valueOf(rank), "name", name))
                    .loreLine(lm.legacy("gui.season.leaderboard.points", "points", String.valueOf(entry.getValue())))
                    .build());
            rank++;
        }

        // Slot 22 lies inside the leaderboard range, but this note is placed only when no entries
        // were drawn.
        if (leaderboard.isEmpty()) {
            gui.setItem(22, new ItemBuilder(Items.PAPER).name(lm.legacy("gui.season.leaderboard.empty")).build());
        }

        gui.setItem(49, new ItemBuilder(Items.ARROW).name(lm.legacy("gui.common.back-main"))
                .loreLine(lm.legacy("gui.common.click")).build(), click -> MainMenu.open(plugin, player));
        gui.open(player);
    }

    /**
     * Uses a profile with the literal name "Unknown" when the cache has none, so the head always
     * receives a profile.
     */
    private static GameProfile profile(TormeTia plugin, UUID uuid) {
        return plugin.getServer().getProfileCache().get(uuid).orElse(new GameProfile(uuid, "Unknown"));
    }

    /**
     * Unlike profile, this falls back to the localized unknown label, which is used for the
     * visible name.
     */
    private static String resolveName(TormeTia plugin, UUID uuid, LocaleManager lm) {
        Optional<GameProfile> profile = plugin.getServer().getProfileCache().get(uuid);
        return profile.map(GameProfile::getName).orElse(lm.legacy("gui.common.unknown"));
    }
}
