/*
 * Applies survival effects when a server player finishes using an item. Water bottles and milk
 * only hydrate by configured amounts and return early. Any other item is looked up in FoodBuff:
 * its thirst, mana and stamina values feed the player's SurvivalData, and its health value heals
 * the player directly. Golden foods also cure all diseases, and an action-bar summary lists the
 * positive restores.
 */
package de.tormetia.platform;

import de.tormetia.TormeTia;
import de.tormetia.survival.Disease;
import de.tormetia.survival.FoodBuff;
import de.tormetia.survival.SurvivalData;
import de.tormetia.util.FormatUtil;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * Hydrates on water bottles and milk, otherwise looks up the consumed item in
 * the {@link FoodBuff} table, applies the configured thirst / mana / stamina /
 * health restoration, and cures diseases for the golden foods.
 */
public final class FoodListener {

    @SubscribeEvent
    public void onFinishUsing(LivingEntityUseItemEvent.Finish event) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        SurvivalData data = core.getSurvivalManager().getData(player.getUUID());
        // Without survival data nothing is applied, not even hydration.
        if (data == null) return;

        ItemStack stack = event.getItem();

        // Only potions whose contents are WATER count; other potions fall through to the FoodBuff
        // lookup. A stack with no potion contents is treated as EMPTY, not water.
        if (stack.is(Items.POTION) && isWaterBottle(stack)) {
            double amount = core.getSurvivalManager().getWaterBottleHydration();
            core.getSurvivalManager().hydratePlayer(player.getUUID(), amount);
            player.displayClientMessage(core.getLocaleManager().get("survival.food-buff",
                "buffs", FormatUtil.format("%.0f\uD83D\uDCA7", amount)), true);
            return;
        }
        if (stack.is(Items.MILK_BUCKET)) {
            double amount = core.getSurvivalManager().getMilkHydration();
            core.getSurvivalManager().hydratePlayer(player.getUUID(), amount);
            player.displayClientMessage(core.getLocaleManager().get("survival.food-buff",
                "buffs", FormatUtil.format("%.0f\uD83D\uDCA7", amount)), true);
            return;
        }

        FoodBuff buff = FoodBuff.fromMaterial(stack.getItem());
        if (buff == null) return;

        data.increaseThirst(buff.getThirstRestore());
        data.increaseMana(buff.getManaRestore());
        data.increaseStamina(buff.getStaminaRestore());

        // Dehydration is cured only when thirst, after this increase, exceeds 15.
        if (buff.getThirstRestore() > 0 && data.getThirst() > 15) {
            core.getDiseaseManager().cureDisease(player.getUUID(), Disease.DEHYDRATION);
        }
        if (buff.getHealthRestore() > 0) {
            // Capped at max health: at 18 of 20 with a restore of 4, the player ends at 20, not
            // 22.
            player.setHealth((float) Math.min(player.getMaxHealth(), player.getHealth() + buff.getHealthRestore()));
        }

        if (buff == FoodBuff.GOLDEN_APPLE || buff == FoodBuff.ENCHANTED_GOLDEN_APPLE || buff == FoodBuff.GOLDEN_CARROT) {
            core.getDiseaseManager().cureAll(player.getUUID());
            core.getLocaleManager().send(player, "survival.diseases-cured");
        }

        // Each positive value adds a number and a symbol, all but the first prefixed by a space.
        // trim removes that space when thirst is absent, and with no positive value no message is
        // shown.
        StringBuilder buffs = new StringBuilder();
        if (buff.getThirstRestore() > 0) buffs.append(FormatUtil.format("%.0f\uD83D\uDCA7", buff.getThirstRestore()));
        if (buff.getManaRestore() > 0) buffs.append(FormatUtil.format(" %.0f\u2726", buff.getManaRestore()));
        if (buff.getStaminaRestore() > 0) buffs.append(FormatUtil.format(" %.0f\u26A1", buff.getStaminaRestore()));
        if (buff.getHealthRestore() > 0) buffs.append(FormatUtil.format(" %.0f\u2764", buff.getHealthRestore()));
        if (!buffs.isEmpty()) {
            player.displayClientMessage(core.getLocaleManager().get("survival.food-buff", "buffs", buffs.toString().trim()), true);
        }
    }

    private static boolean isWaterBottle(ItemStack stack) {
        return stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).is(Potions.WATER);
    }
}
