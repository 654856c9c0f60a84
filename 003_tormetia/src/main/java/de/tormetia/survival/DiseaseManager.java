/*
 * Tracks timed diseases for each player UUID and applies their drains on a repeating scheduler
 * task. On each run, tick walks every ServerPlayer that has SurvivalData from the SurvivalManager.
 * It first infects or cures based on thirst, temperature and stamina, then counts down each active
 * disease and applies its drains. The map holds the ticks left for each Disease, and an entry
 * leaves it by expiry, cureDisease, cureAll or removePlayer.
 */
package de.tormetia.survival;

import de.tormetia.TormeTia;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class DiseaseManager {

    private final TormeTia plugin;
    /**
     * The outer key is the player UUID and the inner value is the ticks left for each Disease; an
     * inner map is created on first infection.
     */
    private final Map<UUID, Map<Disease, Integer>> activeDiseases = new HashMap<>();

    public DiseaseManager(TormeTia plugin) {
        this.plugin = plugin;
        startTickTask();
    }

    private void startTickTask() {
        // Runs tick every 100 ticks after an initial 100, which is why applyDiseaseEffects takes
        // 100 off per run.
        plugin.getScheduler().runTimer(this::tick, 100, 100);
    }

    private void tick() {
        for (ServerPlayer player : plugin.getServer().m_6846_().m_11314_()) {
            SurvivalData data = plugin.getSurvivalManager().getData(player.m_20148_());
            if (data == null) continue;
            checkForDiseases(player, data);
            applyDiseaseEffects(player, data);
        }
    }

    private void checkForDiseases(ServerPlayer player, SurvivalData data) {
        UUID uuid = player.m_20148_();
        // Thirst above 20 clears dehydration, while infection needs thirst at or below 0, so both
        // checks never fire on the same run; the other diseases only leave by expiry or the public
        // methods.
        if (data.getThirst() > 20) cureDisease(uuid, Disease.DEHYDRATION);
        if (data.getTemperature() < Disease.HYPOTHERMIA.getTemperatureThreshold()) infectIfNot(uuid, Disease.HYPOTHERMIA, player);
        if (data.getTemperature() > Disease.HEATSTROKE.getTemperatureThreshold()) infectIfNot(uuid, Disease.HEATSTROKE, player);
        if (data.getThirst() <= 0) infectIfNot(uuid, Disease.DEHYDRATION, player);
        if (data.getStamina() <= 0) infectIfNot(uuid, Disease.EXHAUSTION, player);
    }

    private void infectIfNot(UUID uuid, Disease disease, ServerPlayer player) {
        Map<Disease, Integer> diseases = activeDiseases.computeIfAbsent(uuid, k -> new HashMap<>());
        // An existing entry is left alone, so a player who stays cold keeps the original
        // countdown; after expiry, the next run infects again if the condition still holds.
        if (!diseases.containsKey(disease)) {
            diseases.put(disease, disease.getDurationTicks());
            // Locale keys are built from the lower-cased enum name, so HEATSTROKE reads
            // disease.heatstroke.name and disease.heatstroke.message.
            String diseaseName = disease.name().toLowerCase();
            String diseaseLabel = plugin.getLocaleManager().legacy("disease." + diseaseName + ".name");
            String message = plugin.getLocaleManager().legacy("disease." + diseaseName + ".message");
            plugin.getLocaleManager().send(player, "survival.disease.contracted",
                    "message", message, "disease", diseaseLabel);
        }
    }

    private void applyDiseaseEffects(ServerPlayer player, SurvivalData data) {
        UUID uuid = player.m_20148_();
        Map<Disease, Integer> diseases = activeDiseases.get(uuid);
        if (diseases == null || diseases.isEmpty()) return;

        Iterator<Map.Entry<Disease, Integer>> it = diseases.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Disease, Integer> entry = it.next();
            Disease disease = entry.getKey();
            // each run accounts for 100 ticks of the remaining duration
            int ticksLeft = entry.getValue() - 100;

            // A disease is counted down in the same run that infected it: with 600 ticks it
            // applies drains on five runs (500 down to 100 left) and is cured on the sixth, when 0
            // remains.
            if (ticksLeft <= 0) {
                // Removing through the iterator keeps the loop valid while the map is being
                // walked.
                it.remove();
                String diseaseName = disease.name().toLowerCase();
                String diseaseLabel = plugin.getLocaleManager().legacy("disease." + diseaseName + ".name");
                plugin.getLocaleManager().send(player, "survival.disease.cured", "disease", diseaseLabel);
            } else {
                entry.setValue(ticksLeft);
                // Each drain applies only when positive, and health drain is halved, so a drain of
                // 3 passes 1.5f to m_6469_.
                if (disease.getHealthDrain() > 0)
                    player.m_6469_(player.m_269291_().m_269064_(), (float)(disease.getHealthDrain() * 0.5));
                if (disease.getThirstDrain() > 0)
                    data.decreaseThirst(disease.getThirstDrain());
                if (disease.getStaminaDrain() > 0)
                    data.decreaseStamina(disease.getStaminaDrain());
                if (disease.getManaDrain() > 0)
                    data.decreaseMana(disease.getManaDrain());
            }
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

    public Map<Disease, Integer> getDiseases(UUID uuid) {
        // A missing player gets a fresh empty map that is not stored, so changes to it are lost; a
        // known player gets the live map.
        return activeDiseases.getOrDefault(uuid, new HashMap<>());
    }

    public void removePlayer(UUID uuid) {
        activeDiseases.remove(uuid);
    }
}
