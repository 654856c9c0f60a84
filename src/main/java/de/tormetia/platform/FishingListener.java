/*
 * Rewards a server player's catch. When at least one item is fished up and the player has an
 * active character, that character gets 20 FISHING skill XP and 15 FISHER profession XP, and the
 * player gets 2 season points.
 */
package de.tormetia.platform;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.profession.ProfessionType;
import de.tormetia.skill.SkillType;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * Awards fishing skill XP, fisher profession XP and season points when a
 * player fishes up at least one item.
 */
public final class FishingListener {

    @SubscribeEvent
    public void onItemFished(ItemFishedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A catch with no drops earns nothing.
        if (event.getDrops().isEmpty()) return;

        TormeTia core = TormeTia.getInstance();
        if (core == null) return;

        GameCharacter character = core.getCharacterManager().getActiveCharacter(player.getUUID());
        if (character == null) return;

        core.getSkillManager().addExperience(character.getId(), SkillType.FISHING, 20L);
        core.getProfessionManager().addExperience(character.getId(), ProfessionType.FISHER, 15L);
        core.getSeasonManager().addPoints(player.getUUID(), 2);
    }
}
