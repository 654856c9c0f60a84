package de.tormetia.platform;

import de.tormetia.TormeTia;
import de.tormetia.survival.Disease;
import de.tormetia.survival.FoodBuff;
import de.tormetia.survival.SurvivalData;
import de.tormetia.util.FormatUtil;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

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

        SurvivalData data = core.getSurvivalManager().getData(player.m_20148_());
        if (data == null) return;

        ItemStack stack = event.getItem();

        if (stack.m_150930_(Items.f_42589_) && isWaterBottle(stack)) {
            double amount = core.getSurvivalManager().getWaterBottleHydration();
            core.getSurvivalManager().hydratePlayer(player.m_20148_(), amount);
            player.m_5661_(core.getLocaleManager().get("survival.food-buff",
                "buffs", FormatUtil.format("%.0f\uD83D\uDCA7", amount)), true);
            return;
        }
        if (stack.m_150930_(Items.f_42455_)) {
            double amount = core.getSurvivalManager().getMilkHydration();
            core.getSurvivalManager().hydratePlayer(player.m_20148_(), amount);
            player.m_5661_(core.getLocaleManager().get("survival.food-buff",
                "buffs", FormatUtil.format("%.0f\uD83D\uDCA7", amount)), true);
            return;
        }

        FoodBuff buff = FoodBuff.fromMaterial(stack.m_41720_());
        if (buff == null) return;

        data.increaseThirst(buff.getThirstRestore());
        data.increaseMana(buff.getManaRestore());
        data.increaseStamina(buff.getStaminaRestore());

        if (buff.getThirstRestore() > 0 && data.getThirst() > 15) {
            core.getDiseaseManager().cureDisease(player.m_20148_(), Disease.DEHYDRATION);
        }
        if (buff.getHealthRestore() > 0) {
            player.m_21153_((float) Math.min(player.m_21233_(), player.m_21223_() + buff.getHealthRestore()));
        }

        if (buff == FoodBuff.GOLDEN_APPLE || buff == FoodBuff.ENCHANTED_GOLDEN_APPLE || buff == FoodBuff.GOLDEN_CARROT) {
            core.getDiseaseManager().cureAll(player.m_20148_());
            core.getLocaleManager().send(player, "survival.diseases-cured");
        }

        StringBuilder buffs = new StringBuilder();
        if (buff.getThirstRestore() > 0) buffs.append(FormatUtil.format("%.0f\uD83D\uDCA7", buff.getThirstRestore()));
        if (buff.getManaRestore() > 0) buffs.append(FormatUtil.format(" %.0f\u2726", buff.getManaRestore()));
        if (buff.getStaminaRestore() > 0) buffs.append(FormatUtil.format(" %.0f\u26A1", buff.getStaminaRestore()));
        if (buff.getHealthRestore() > 0) buffs.append(FormatUtil.format(" %.0f\u2764", buff.getHealthRestore()));
        if (!buffs.isEmpty()) {
            player.m_5661_(core.getLocaleManager().get("survival.food-buff", "buffs", buffs.toString().trim()), true);
        }
    }

    private static boolean isWaterBottle(ItemStack stack) {
        return PotionUtils.m_43579_(stack) == Potions.f_43599_;
    }
}
