/*
 * Grants the active character skill and profession XP when it breaks ores, logs or fully grown
 * crops, or when it fishes. Each handler first needs the core instance and an active character. A
 * block break checks ore, then log, then crop, and the profession must have the matching skill.
 * Season points are added for every break or catch that gets that far, whether or not any XP was
 * given: 1 per block and 2 per catch.
 */
package de.tormetia.platform;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.profession.ProfessionType;
import de.tormetia.skill.SkillType;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Survival-side XP triggers: mining ores, chopping logs, harvesting crops and fishing grant the
 * active character skill and profession XP when the profession has the matching skill. Every
 * trigger also awards season points.
 */
public final class SurvivalListener {

	@SubscribeEvent
	public void onBlockBreak(BlockEvent.BreakEvent event) {
		// Cancelled breaks, non-server players and creative mode get nothing, not even season
		// points.
		if (event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer player) || player.isCreative()) {
			return;
		}
		TormeTia core = TormeTia.getInstance();
		if (core == null) {
			return;
		}
		GameCharacter character = core.getCharacterManager().getActiveCharacter(player.getUUID());
		if (character == null) {
			return;
		}
		BlockState state = event.getState();
		ProfessionType profession = character.getProfession();
		int characterId = character.getId();
		// At most one branch runs. Ores give 15 mining and 10 profession XP, logs 10 and 8, crops
		// 8 and 6. A CropBlock counts only at max age, such as wheat at age 7. Melons and pumpkins
		// are not CropBlocks, so they always count.
		if (isOre(state) && profession.hasSkill(SkillType.MINING)) {
			core.getSkillManager().addExperience(characterId, SkillType.MINING, 15);
			core.getProfessionManager().addExperience(characterId, profession, 10);
		} else if (state.is(BlockTags.LOGS) && profession.hasSkill(SkillType.WOODCUTTING)) {
			core.getSkillManager().addExperience(characterId, SkillType.WOODCUTTING, 10);
			core.getProfessionManager().addExperience(characterId, profession, 8);
		} else if (isCrop(state) && !(state.getBlock() instanceof CropBlock crop && !crop.isMaxAge(state))
				&& profession.hasSkill(SkillType.FARMING)) {
			core.getSkillManager().addExperience(characterId, SkillType.FARMING, 8);
			core.getProfessionManager().addExperience(characterId, profession, 6);
		}
		// Any block broken by a player with an active character, even stone, earns one season
		// point.
		core.getSeasonManager().addPoints(player.getUUID(), 1);
	}

	@SubscribeEvent
	public void onItemFished(ItemFishedEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		TormeTia core = TormeTia.getInstance();
		if (core == null) {
			return;
		}
		GameCharacter character = core.getCharacterManager().getActiveCharacter(player.getUUID());
		if (character == null) {
			return;
		}
		ProfessionType profession = character.getProfession();
		// A catch gives 20 fishing and 15 profession XP, but only for professions with the fishing
		// skill.
		if (profession.hasSkill(SkillType.FISHING)) {
			core.getSkillManager().addExperience(character.getId(), SkillType.FISHING, 20);
			core.getProfessionManager().addExperience(character.getId(), profession, 15);
		}
		// Two season points are given per catch, even without the fishing skill.
		core.getSeasonManager().addPoints(player.getUUID(), 2);
	}

	/**
	 * A block counts as an ore when its registry path contains "_ore", as in "deepslate_iron_ore"
	 * or "nether_gold_ore". The namespace is ignored, and ancient_debris is named because its path
	 * lacks that text.
	 */
	private static boolean isOre(BlockState state) {
		String path = net.minecraft.core.registries.BuiltInRegistries.BLOCK
				.getKey(state.getBlock()).getPath();
		return path.contains("_ore") || path.equals("ancient_debris");
	}

	/** Vanilla crop blocks plus melons and pumpkins. */
	static boolean isCrop(BlockState state) {
		// Matches these exact blocks only. Growth stage is not checked here; the break handler
		// applies that rule to CropBlocks.
		return state.is(net.minecraft.world.level.block.Blocks.WHEAT)
				|| state.is(net.minecraft.world.level.block.Blocks.CARROTS)
				|| state.is(net.minecraft.world.level.block.Blocks.POTATOES)
				|| state.is(net.minecraft.world.level.block.Blocks.BEETROOTS)
				|| state.is(net.minecraft.world.level.block.Blocks.MELON)
				|| state.is(net.minecraft.world.level.block.Blocks.PUMPKIN);
	}
}
