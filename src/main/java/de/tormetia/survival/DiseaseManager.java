/*
 * Tracks ailments per player as countdowns and applies their stat drains on a repeating 100-tick
 * timer. Each pass walks the online players and reads their SurvivalData from the survival
 * manager. It first contracts or cures ailments from thirst, stamina and temperature, then counts
 * every active ailment down and applies its drains. Players without survival data are skipped and
 * keep their entries unchanged. A player's inner map is created on first infection and dropped
 * whole by cureAll or removePlayer.
 */
package de.tormetia.survival;

import de.tormetia.TormeTia;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * DiseaseManager — checks player stats and applies/removes diseases.
 * Diseases react to temperature, thirst and stamina.
 */
public class DiseaseManager {

    private final TormeTia plugin;
    /**
     * Values are remaining ticks, lowered by 100 per pass and removed at or below zero.
     */
    private final Map<UUID, Map<Disease, Integer>> activeDiseases; // UUID -> (Disease -> ticks remaining)

    public DiseaseManager(TormeTia plugin) {
        this.plugin = plugin;
        this.activeDiseases = new HashMap<>();
        startTickTask();
    }

    private void startTickTask() {
        // First run 100 ticks after construction, then every 100; the fixed decrement in
        // applyDiseaseEffects assumes this period.
        plugin.getScheduler().runTimer(this::tick, 100L, 100L);
    }

    private void tick() {
        for (ServerPlayer player : plugin.getServer().getPlayerList().getPlayers()) {
            SurvivalData data = plugin.getSurvivalManager().getData(player.getUUID());
            if (data == null) continue;

            // Runs before the countdown, so a newly contracted ailment is reduced and applied in
            // the same pass.
            checkForDiseases(player, data);
            applyDiseaseEffects(player, data);
        }
    }

    private void checkForDiseases(ServerPlayer player, SurvivalData data) {
        UUID uuid = player.getUUID();

        // Dehydration
        if (data.getThirst() <= 0) {
            infectIfNot(uuid, Disease.DEHYDRATION, player);
        }

        // Exhaustion
        if (data.getStamina() <= 0) {
            infectIfNot(uuid, Disease.EXHAUSTION, player);
        }

        // Hypothermia (at or below -10)
        if (data.getTemperature() <= Disease.HYPOTHERMIA.getTemperatureThreshold()) {
            // Example: a snowy biome gives 20 - 30 = -10, which meets this threshold, while a
            // desert's 40 exceeds the heatstroke one.
            infectIfNot(uuid, Disease.HYPOTHERMIA, player);
        }

        // Heatstroke (above 35)
        if (data.getTemperature() > Disease.HEATSTROKE.getTemperatureThreshold()) {
            infectIfNot(uuid, Disease.HEATSTROKE, player);
        }

        // Recovery checks — remove diseases when conditions improve
        if (data.getThirst() > 20) cureDisease(uuid, Disease.DEHYDRATION);
        // Both recovery cures send no message, unlike expiry; with thirst above 0 but at most 20,
        // dehydration stays until it expires.
        if (data.getStamina() > 5) cureDisease(uuid, Disease.EXHAUSTION);
    }

    private void infectIfNot(UUID uuid, Disease disease, ServerPlayer player) {
        Map<Disease, Integer> diseases = activeDiseases.computeIfAbsent(uuid, k -> new HashMap<>());
        // A repeat call while active neither resets the countdown nor repeats the message.
        if (!diseases.containsKey(disease)) {
            diseases.put(disease, disease.getDurationTicks());
            String typeKey = disease.name().toLowerCase();
            String name = plugin.getLocaleManager().legacy("disease." + typeKey + ".name");
            String message = plugin.getLocaleManager().legacy("disease." + typeKey + ".message");
            plugin.getLocaleManager().send(player, "survival.disease.contracted",
                    "message", message, "disease", name);
        }
    }

    private void applyDiseaseEffects(ServerPlayer player, SurvivalData data) {
        UUID uuid = player.getUUID();
        Map<Disease, Integer> diseases = activeDiseases.get(uuid);
        if (diseases == null || diseases.isEmpty()) return;

        Iterator<Map.Entry<Disease, Integer>> iterator = diseases.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Disease, Integer> entry = iterator.next();
            Disease disease = entry.getKey();
            // Example: EXHAUSTION starts at 1200 and reaches 0 on the 12th pass; if stamina is
            // still 0 then, checkForDiseases has already run, so it is removed now and contracted
            // again next pass.
            int remaining = entry.getValue() - 100; // checks run every 100 ticks

            if (remaining <= 0) {
                iterator.remove(); // safe removal during iteration
                String typeKey = disease.name().toLowerCase();
                String name = plugin.getLocaleManager().legacy("disease." + typeKey + ".name");
                plugin.getLocaleManager().send(player, "survival.disease.cured", "disease", name);
                continue;
            }

            entry.setValue(remaining);

            // Apply effects
            if (disease.getHealthDrain() > 0) {
                // Half the drain is dealt as starvation damage, e.g. INFECTION's 2.0 becomes 1.0.
                player.hurt(player.damageSources().starve(), (float) (disease.getHealthDrain() * 0.5));
            }
            if (disease.getThirstDrain() > 0) data.decreaseThirst(disease.getThirstDrain());
            if (disease.getStaminaDrain() > 0) data.decreaseStamina(disease.getStaminaDrain());
            if (disease.getManaDrain() > 0) data.decreaseMana(disease.getManaDrain());
        }
    }

    public boolean hasDisease(UUID uuid, Disease disease) {
        Map<Disease, Integer> diseases = activeDiseases.get(uuid);
        return diseases != null && diseases.containsKey(disease);
    }

    public void cureDisease(UUID uuid, Disease disease) {
        Map<Disease, Integer> diseases = activeDiseases.get(uuid);
        if (diseases != null) diseases.remove(disease);
    }

    public void cureAll(UUID uuid) {
        activeDiseases.remove(uuid);
    }

    /**
     * Returns the stored map when present, so callers can change active ailments; otherwise a new
     * empty map that is not kept.
     */
    public Map<Disease, Integer> getDiseases(UUID uuid) {
        return activeDiseases.getOrDefault(uuid, new HashMap<>());
    }

    public void removePlayer(UUID uuid) {
        activeDiseases.remove(uuid);
    }
}
