/*
 * A timer calls updateScoreboard for each online player once a second. shownLines records both
 * whether the objective was already sent and how many lines went out last. That lets the objective
 * and display packets go out once, surplus lines be reset when the list shrinks, and removePlayer
 * send its remove packet only to players who were shown something.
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
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.numbers.BlankFormat;
import net.minecraft.network.protocol.game.ClientboundResetScorePacket;
import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetScorePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/**
 * Zeigt pro Spieler ein eigenes Sidebar-Scoreboard über das Packet-
 * Protokoll. Die Objective hängt an einem Dummy-{@link Scoreboard} und wird
 * nur an Spieler gesendet, die einen aktiven Charakter haben. Jedes Packet
 * geht per {@code player.connection.send(packet)} gezielt an einen Spieler.
 */
public class ScoreboardManager {

	private static final String OBJ_NAME = "tormetia_info";

	private final TormeTia plugin;
	private final Scoreboard dummy = new Scoreboard();
	/**
	 * Built once in the constructor, so the title text is read from the locale only at startup.
	 */
	private final Objective objective;

	/**
	 * Pro Spieler die Anzahl zuletzt gesendeter Zeilen, damit überzählige
	 * Zeilen gezielt entfernt werden können.
	 */
	private final Map<UUID, Integer> shownLines = new HashMap<>();

	public ScoreboardManager(TormeTia plugin) {
		this.plugin = plugin;

		// The blank number format keeps score numbers off the sidebar; scores only order the
		// lines.
		this.objective = new Objective(dummy, OBJ_NAME, ObjectiveCriteria.DUMMY,
				Text.parse(plugin.getLocaleManager().legacy("scoreboard.title")),
				ObjectiveCriteria.RenderType.INTEGER,
				false, BlankFormat.INSTANCE);

		startUpdateTask();
	}

	private void startUpdateTask() {
		// First run after 60 ticks, then every 20 ticks.
		plugin.getScheduler().runTimer(this::updateAll, 60L, 20L);
	}

	private void updateAll() {
		for (ServerPlayer player : plugin.getOnlinePlayers()) {
			updateScoreboard(player);
		}
	}

	/**
	 * Rebuilds the whole line list on every call and resends each line; nothing is diffed except
	 * the line count.
	 */
	private void updateScoreboard(ServerPlayer player) {
		UUID uuid = player.getUUID();
		GameCharacter character = plugin.getCharacterManager().getActiveCharacter(uuid);

		if (character == null) {
			// Kein Charakter — nur dann entfernen, wenn wir etwas dargestellt haben.
			if (shownLines.containsKey(uuid)) {
				removePlayer(uuid);
			}
			return;
		}

		// Absence from shownLines means the objective was never sent or was removed. The add and
		// display packets have to reach the client before the score packets that name OBJ_NAME.
		if (!shownLines.containsKey(uuid)) {
			// Objective an den Spieler senden und sidebar setzen.
			player.connection.send(new ClientboundSetObjectivePacket(objective, ClientboundSetObjectivePacket.METHOD_ADD));
			player.connection.send(new ClientboundSetDisplayObjectivePacket(DisplaySlot.SIDEBAR, objective));
		}

		LocaleManager lm = plugin.getLocaleManager();

		// Twelve lines, or fifteen when survival data exists and adds HP, mana and stamina.
		List<String> lines = new ArrayList<>();
		lines.add("§e" + character.getName());
		lines.add(lm.legacy("scoreboard.lines.race", "race", character.getRace().getDisplayName()));
		lines.add(lm.legacy("scoreboard.lines.class", "class", character.getCharacterClass().getDisplayName()));
		lines.add(lm.legacy("scoreboard.lines.era", "era", character.getEra().getDisplayName()));
		lines.add(lm.legacy("scoreboard.separator"));
		long nextLvl = character.getExpForNextLevel();
		lines.add(lm.legacy("scoreboard.lines.level", "level", String.valueOf(character.getLevel())));
		lines.add(lm.legacy("scoreboard.lines.xp", "current", String.valueOf(character.getExperience()), "next", String.valueOf(nextLvl)));
		lines.add(lm.legacy("scoreboard.separator"));
		// The profession record is used only for its level line below.
		PlayerProfession prof = plugin.getProfessionManager()
				.getProfession(character.getId(), character.getProfession());
		lines.add(lm.legacy("scoreboard.lines.profession", "profession", character.getProfession().getDisplayName()));
		lines.add(lm.legacy("scoreboard.lines.prof-level", "level", String.valueOf(prof.getLevel())));
		lines.add(lm.legacy("scoreboard.separator"));
		SurvivalData data = plugin.getSurvivalManager().getData(uuid);
		if (data != null) {
			// HP shows the entity's current health against the maximum stored on the character.
			lines.add(lm.legacy("scoreboard.lines.hp", "current", FormatUtil.format("%.0f", player.getHealth()), "max", FormatUtil.format("%.0f", character.getMaxHealth())));
			lines.add(lm.legacy("scoreboard.lines.mana", "current", FormatUtil.format("%.0f", data.getMana())));
			lines.add(lm.legacy("scoreboard.lines.stamina", "current", FormatUtil.format("%.0f", data.getStamina())));
		}
		double balance = plugin.getEconomyManager().getAccountBalance(uuid);
		lines.add(lm.legacy("scoreboard.lines.balance", "amount", plugin.getEconomyManager().formatBalance(balance)));

		// Zeilen senden; die oberste Zeile bekommt den höchsten Score
		int count = lines.size();
		for (int i = 0; i < count; i++) {
			// With 15 lines the name gets score 15 and the balance gets 1, so the sidebar, which
			// sorts by score from high to low, keeps list order.
			int score = count - i;
			player.connection.send(new ClientboundSetScorePacket(owner(i),
					OBJ_NAME, score, Optional.of(Text.parse(lines.get(i))),
					Optional.of(BlankFormat.INSTANCE)));
		}

		// überzählige Zeilen (z. B. wenn die Liste schrumpft) entfernen
		int previous = shownLines.getOrDefault(uuid, 0);
		// E.g. 15 lines last time and 12 now resets line12 through line14; on the first send
		// previous is 0 and nothing is reset.
		for (int i = count; i < previous; i++) {
			player.connection.send(new ClientboundResetScorePacket(owner(i), OBJ_NAME));
		}
		shownLines.put(uuid, count);
	}

	/**
	 * Fixed owner names per position, so each update overwrites the same entries instead of adding
	 * new ones.
	 */
	private static String owner(int index) {
		return "line" + index;
	}

	/** Alle Scoreboard-Zeilen eines Spielers entfernen. */
	public void removePlayer(UUID uuid) {
		// The map removal returns null for players never shown, making the call a no-op for them.
		// An offline player only loses the entry, with no packet sent.
		if (shownLines.remove(uuid) == null) return;
		ServerPlayer player = plugin.getServer().getPlayerList().getPlayer(uuid);
		if (player != null) {
			player.connection.send(new ClientboundSetObjectivePacket(objective, ClientboundSetObjectivePacket.METHOD_REMOVE));
		}
	}

	public void removeAll() {
		// Copies the keys because removePlayer removes from shownLines during the loop.
		for (UUID uuid : new ArrayList<>(shownLines.keySet())) {
			removePlayer(uuid);
		}
	}
}
