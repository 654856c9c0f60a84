package de.tormetia.platform;

import de.tormetia.TormeTia;
import de.tormetia.stats.StatType;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Counts broken blocks for quests and achievements: crops, melons and pumpkins as
 * {@link StatType#BLOCKS_HARVESTED}, every other block as {@link StatType#BLOCKS_MINED}.
 */
public final class BlockListener {

	@SubscribeEvent
	public void onBlockBreak(BlockEvent.BreakEvent event) {
		// Cancelled breaks, breaks by anything but a server player, and creative-mode breaks are
		// never counted.
		if (event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer player) || player.isCreative()) {
			return;
		}
		TormeTia core = TormeTia.getInstance();
		if (core == null) {
			return;
		}
		// Each counted break adds one to exactly one of the two stats.
		StatType stat = SurvivalListener.isCrop(event.getState()) ? StatType.BLOCKS_HARVESTED : StatType.BLOCKS_MINED;
		core.getPlayerStatsManager().increment(player, stat, 1L);
	}
}
