/*
 * Keeps SurvivalData for each player UUID and updates it from two scheduler timers. The slow tick
 * drains thirst, sets temperature from the biome and moves stamina and mana, while the faster
 * timer renders the values into a HUD string. Data exists only after initPlayer or
 * syncFromCharacter, every loop skips players without it, and DiseaseManager reads the same
 * objects through getData. Character values come in through syncFromCharacter and go back through
 * syncToCharacter, and hydratePlayer raises thirst and may cure dehydration.
 */
package de.tormetia.survival;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.config.ConfigManager;
import de.tormetia.platform.Text;
import de.tormetia.util.FormatUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;

public class SurvivalManager {

    private final TormeTia plugin;
    private final ConfigManager configManager;
    /**
     * Shared with DiseaseManager through getData, which returns null for unknown players.
     */
    private final Map<UUID, SurvivalData> playerData = new HashMap<>();

    public SurvivalManager(TormeTia plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        startTickTask();
        startHudTask();
    }

    private void startTickTask() {
        plugin.getScheduler().runTimer(this::tick, 100, 100);
    }

    private void startHudTask() {
        // The HUD refreshes every 20 ticks, starting after 40, so it redraws five times for each
        // survival tick at 100.
        plugin.getScheduler().runTimer(this::updateHud, 40, 20);
    }

    private void tick() {
        // Read on every run, so a changed config value takes effect on the next tick; 0.8 is used
        // when the key is absent.
        double thirstDrain = configManager.get("survival").getDouble("thirst-drain", 0.8);

        for (ServerPlayer player : plugin.getServer().m_6846_().m_11314_()) {
            SurvivalData data = playerData.get(player.m_20148_());
            if (data == null) continue;
            data.decreaseThirst(thirstDrain);
            double tempOffset = calculateTemperature(player);
            // Temperature is overwritten, not adjusted, so it jumps straight to the biome value,
            // for example 40 in a desert.
            data.setTemperature(tempOffset);
            if (player.m_20142_()) {
                data.decreaseStamina(2);
            } else {
                data.increaseStamina(1);
            }
            GameCharacter character = plugin.getCharacterManager().getActiveCharacter(player.m_20148_());
            if (character != null) {
                // Mana regen and both caps run only with an active character, so the limits come
                // from that character's maxima; without one, mana stays unchanged and stamina is
                // not capped.
                data.increaseMana(0.5);
                data.capMana(character.getMaxMana());
                data.capStamina(character.getMaxStamina());
            }
            if (data.getThirst() <= 0) {
                // Passes 1.5f to the same call DiseaseManager uses for health drain, on every run
                // while thirst is at or below 0.
                player.m_6469_(player.m_269291_().m_269064_(), 1.5f);
            }
        }
    }

    private void updateHud() {
        for (ServerPlayer player : plugin.getServer().m_6846_().m_11314_()) {
            SurvivalData data = playerData.get(player.m_20148_());
            if (data == null) continue;
            sendHud(player, data);
        }
    }

    private double calculateTemperature(ServerPlayer player) {
        Holder<Biome> biome = player.m_9236_().m_204166_(player.m_20183_());
        double base = 20.0;
        // Checks run in order and the first match wins: snowy_taiga is in both the cold list and
        // the taiga list, so it gets 20 - 30 = -10, not 10.
        if (isBiome(biome, "desert", "badlands", "eroded_badlands", "wooded_badlands")) return base + 20;
        if (isBiome(biome, "snowy_plains", "frozen_ocean", "deep_frozen_ocean", "ice_spikes", "snowy_taiga")) return base - 30;
        if (isBiome(biome, "jungle", "bamboo_jungle", "sparse_jungle", "mangrove_swamp", "swamp")) return base + 10;
        if (isBiome(biome, "taiga", "old_growth_spruce_taiga", "old_growth_pine_taiga", "snowy_taiga")) return base - 10;
        return base;
    }

    private boolean isBiome(Holder<Biome> biome, String... keys) {
        // A biome whose holder yields no key falls through orElse to false and ends at the base
        // 20.
        return biome.m_203543_().map(k -> Arrays.asList(keys).contains(k.m_135782_().m_135815_())).orElse(false);
    }

    private void sendHud(ServerPlayer player, SurvivalData data) {
        String hudTemplate = plugin.getLocaleManager().getRaw("survival.hud");
        // fall back to a built-in layout when the locale has no entry
        if (hudTemplate.equals("survival.hud")) {
            hudTemplate = "§c❤ {health} §b💧 {thirst} §a⚡ {stamina} §d✦ {mana} §f🌡 {temperature}°";
        }
        // Stats are rounded to whole numbers and temperature to one decimal, so 39.96 thirst shows
        // as 40 and -10 shows as -10.0.
        String hud = hudTemplate
                .replace("{health}", FormatUtil.format("%.0f", data.getHealth()))
                .replace("{thirst}", FormatUtil.format("%.0f", data.getThirst()))
                .replace("{stamina}", FormatUtil.format("%.0f", data.getStamina()))
                .replace("{mana}", FormatUtil.format("%.0f", data.getMana()))
                .replace("{temperature}", FormatUtil.format("%.1f", data.getTemperature()));
        player.m_5661_(Text.parse(hud), true);
    }

    public void initPlayer(ServerPlayer player) {
        playerData.put(player.m_20148_(), new SurvivalData());
    }

    public void syncFromCharacter(UUID uuid, GameCharacter character) {
        SurvivalData data = playerData.get(uuid);
        // Unlike the other methods, this creates the data when it is missing, so syncing alone
        // puts the player into both timer loops.
        if (data == null) {
            data = new SurvivalData();
            playerData.put(uuid, data);
        }
        // Health is capped at 20, so a character with 35 health starts at 20; syncToCharacter does
        // not write health back.
        data.setHealth(Math.min(character.getHealth(), 20.0));
        data.setMana(character.getMana());
        data.setStamina(character.getStamina());
    }

    public void syncToCharacter(UUID uuid, GameCharacter character) {
        SurvivalData data = playerData.get(uuid);
        if (data == null) return;
        character.setMana(data.getMana());
        character.setStamina(data.getStamina());
    }

    public void removePlayer(UUID uuid) {
        playerData.remove(uuid);
    }

    public SurvivalData getData(UUID uuid) {
        return playerData.get(uuid);
    }

    public void hydratePlayer(UUID uuid, double amount) {
        SurvivalData data = playerData.get(uuid);
        if (data == null) return;
        data.increaseThirst(amount);
        // Cures dehydration above 15, a lower bar than the 20 DiseaseManager uses on its own runs,
        // so a drink can cure it sooner.
        if (data.getThirst() > 15) {
            plugin.getDiseaseManager().cureDisease(uuid, Disease.DEHYDRATION);
        }
    }

    public double getWaterBottleHydration() {
        // Both hydration amounts are read from config on each call, with defaults of 40 for a
        // water bottle and 25 for a milk bucket.
        return configManager.get("survival").getDouble("hydration.water-bottle", 40.0);
    }

    public double getMilkHydration() {
        return configManager.get("survival").getDouble("hydration.milk-bucket", 25.0);
    }
}
