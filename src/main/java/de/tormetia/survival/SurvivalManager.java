/*
 * Holds each player's runtime survival values and updates them on two timers. Every 100 ticks it
 * drains thirst, sets temperature from the biome, moves stamina and mana, adds gem and
 * city-hospital bonuses and deals dehydration damage; every 20 ticks it shows the values on the
 * action bar. Data exists only after initPlayer or syncFromCharacter, and both timers skip players
 * without it. The sync methods copy mana and stamina to and from the character layer, and
 * DiseaseManager drains the same SurvivalData objects through getData.
 */
package de.tormetia.survival;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.city.City;
import de.tormetia.city.department.Department;
import de.tormetia.city.department.DepartmentType;
import de.tormetia.config.ConfigManager;
import de.tormetia.config.YamlConfig;
import de.tormetia.platform.Text;
import de.tormetia.util.FormatUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;

/**
 * SurvivalManager — thirst, stamina, mana, hospital healing, and biome temperature.
 */
public class SurvivalManager {

    private final TormeTia plugin;
    private final ConfigManager configManager;
    /**
     * One entry per player; the same objects are handed out by getData and changed by
     * DiseaseManager.
     */
    private final Map<UUID, SurvivalData> playerData;

    public SurvivalManager(TormeTia plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.playerData = new HashMap<>();
        startTickTask();
        startHudTask();
    }

    private void startTickTask() {
        plugin.getScheduler().runTimer(this::tick, 100L, 100L);
    }

    private void startHudTask() {
        // Starts after 40 ticks and repeats every 20, independent of the 100-tick stat timer.
        plugin.getScheduler().runTimer(this::updateHud, 40L, 20L);
    }

    private void tick() {
        YamlConfig survivalCfg = configManager.get("survival");
        // The config is read on every pass; disabling it stops all stat changes and dehydration
        // damage but not the HUD.
        if (!survivalCfg.getBoolean("enabled", true)) return;

        // Defaults apply when keys are missing; each value is an amount per 100-tick pass.
        double thirstDrain = survivalCfg.getDouble("thirst-drain", 0.1);
        double staminaRegen = survivalCfg.getDouble("stamina-regen", 1.5);
        double staminaSprintDrain = survivalCfg.getDouble("stamina-sprint-drain", 2.0);
        double manaRegen = survivalCfg.getDouble("mana-regen", 0.5);

        for (ServerPlayer player : plugin.getServer().getPlayerList().getPlayers()) {
            SurvivalData data = playerData.get(player.getUUID());
            if (data == null) continue;

            // Thirst drain
            data.decreaseThirst(thirstDrain);

            // Temperature
            data.setTemperature(calculateTemperature(player));

            // Stamina
            if (player.isSprinting()) {
                // By default sprinting costs 2.0 stamina per pass, otherwise stamina regains 1.5.
                data.decreaseStamina(staminaSprintDrain);
            } else {
                data.increaseStamina(staminaRegen);
            }

            // Character stat regens
            GameCharacter character = plugin.getCharacterManager().getActiveCharacter(player.getUUID());
            // Players without an active character get no gem bonuses, no caps and no hospital
            // healing here.
            if (character != null) {
                // Mana regen + Sapphire gem passive
                data.increaseMana(manaRegen + plugin.getSocketManager().getBonus(player, "mana") * 0.05);
                // The mana added just before is the regen plus the mana gem bonus × 0.05; e.g. a
                // sapphire's 10.0 adds 0.5, giving 1.0 per pass with the default regen before this
                // cap.
                data.capMana(character.getMaxMana());

                // Stamina regen + Topaz/Emerald passives
                double staminaBonus = plugin.getSocketManager().getBonus(player, "stamina") * 0.05
                        + plugin.getSocketManager().getBonus(player, "regen") * 0.1;
                // Example: topaz stamina 5.0 × 0.05 = 0.25 plus emerald regen 0.5 × 0.1 = 0.05
                // gives 0.3, added only while not sprinting.
                if (!player.isSprinting()) data.increaseStamina(staminaBonus);
                data.capStamina(character.getMaxStamina());

                // City hospital — members inside their city regain health and mana
                City city = plugin.getCityManager().getCityAt(player.serverLevel().dimension().location().toString(),
                        player.blockPosition().getX(), player.blockPosition().getZ());
                if (city != null && city.isMember(player.getUUID())) {
                    Department hospital = city.getDepartment(DepartmentType.HOSPITAL);
                    // Example: efficiency 4.0 heals 2.0 health and adds 1.0 mana per pass.
                    if (hospital != null && hospital.getLevel() > 0) {
                        float heal = (float) (hospital.getEfficiency() * 0.5);
                        player.heal(heal);
                        data.increaseMana(hospital.getEfficiency() * 0.25);
                    }
                }
            }

            // Health drain — extreme dehydration
            if (data.getThirst() <= 0) {
                // Dealt to every player with data, with or without a character, on top of any
                // ailment drains.
                player.hurt(
                        player.damageSources().starve(),
                        1.5f
                );
            }
        }
    }

    private void updateHud(){
        for (ServerPlayer player : plugin.getServer().getPlayerList().getPlayers()) {
            SurvivalData data = playerData.get(player.getUUID());
            if (data == null) continue;
            sendHud(player, data);
        }
    }

    /**
     * Temperature based on the biome at the player's position.
     */
    private double calculateTemperature(ServerPlayer player) {
        Holder<Biome> biome = player.level().getBiome(player.blockPosition());
        double base = 20.0;
        // The first matching list wins, so snowy_taiga matches the snowy list and gives -10 rather
        // than 10; results are 40 for the desert group, -10 snowy, 30 jungle, 10 taiga and 20
        // otherwise.
        if (isBiome(biome, "desert", "badlands", "eroded_badlands", "wooded_badlands")) return base + 20.0;
        if (isBiome(biome, "snowy_plains", "frozen_ocean", "deep_frozen_ocean", "ice_spikes", "snowy_taiga")) return base - 30.0;
        if (isBiome(biome, "jungle", "bamboo_jungle", "sparse_jungle", "mangrove_swamp", "swamp")) return base + 10.0;
        if (isBiome(biome, "taiga", "old_growth_spruce_taiga", "old_growth_pine_taiga", "snowy_taiga")) return base - 10.0;
        return base;
    }

    private boolean isBiome(Holder<Biome> biome, String... keys) {
        // Compares only the path of the biome key; a biome without a key gives false and falls
        // through to the base.
        return biome.unwrapKey().map(key -> Arrays.asList(keys).contains(key.location().getPath())).orElse(false);
    }

    private void sendHud(ServerPlayer player, SurvivalData data) {
        String raw = plugin.getLocaleManager().getRaw("survival.hud");
        // A lookup that returns the key itself is treated as missing, and the built-in template is
        // used instead.
        if (raw.equals("survival.hud")) {
            raw = "§c❤ {health} §b💧 {thirst} §a⚡ {stamina} §d✦ {mana} §f🌡 {temperature}°";
        }
        // Health, thirst, stamina and mana are rounded to whole numbers, temperature to one
        // decimal.
        String hud = raw
                .replace("{health}", FormatUtil.format("%.0f", player.getHealth()))
                .replace("{thirst}", FormatUtil.format("%.0f", data.getThirst()))
                .replace("{stamina}", FormatUtil.format("%.0f", data.getStamina()))
                .replace("{mana}", FormatUtil.format("%.0f", data.getMana()))
                .replace("{temperature}", FormatUtil.format("%.1f", data.getTemperature()));
        // The true flag shows the text on the action bar rather than in chat.
        player.displayClientMessage(
                Text.parse(hud),
                true
        );
    }

    public void initPlayer(ServerPlayer player) {
        // Replaces any existing data with fresh defaults.
        playerData.put(player.getUUID(), new SurvivalData());
    }

    /**
     * Pull stats from the character layer into the runtime data.
     * Health is capped at 20; missing mana/stamina fall back to the character's maximum.
     */
    public void syncFromCharacter(UUID uuid, GameCharacter character) {
        SurvivalData data = playerData.get(uuid);
        // Creates data when absent, so this also registers a player who never went through
        // initPlayer.
        if (data == null) { data = new SurvivalData(); playerData.put(uuid, data); }
        data.setHealth(Math.min(character.getHealth(), 20.0));
        data.setMana(character.getMana() > 0 ? character.getMana() : character.getMaxMana());
        double stamina = character.getStamina();
        // Unlike the mana fallback, the stamina fallback is also written back to the character.
        if (stamina <= 0) { stamina = character.getMaxStamina(); character.setStamina(stamina); }
        data.setStamina(stamina);
    }

    /** Push runtime mana and stamina back into the character layer. */
    public void syncToCharacter(UUID uuid, GameCharacter character) {
        SurvivalData data = playerData.get(uuid);
        if (data == null) return;
        // Health, thirst and temperature stay runtime-only and are not copied back.
        character.setMana(data.getMana());
        character.setStamina(data.getStamina());
    }

    public void removePlayer(UUID uuid) { playerData.remove(uuid); }
    public SurvivalData getData(UUID uuid) { return playerData.get(uuid); }

    public void hydratePlayer(UUID uuid, double amount) {
        SurvivalData data = playerData.get(uuid);
        if (data == null) return;
        data.increaseThirst(amount);
        // Cures at thirst above 15, below the 20 that DiseaseManager's pass needs, so a drink can
        // cure dehydration between passes.
        if (data.getThirst() > 15.0) {
            plugin.getDiseaseManager().cureDisease(uuid, Disease.DEHYDRATION);
        }
    }

    public double getWaterBottleHydration() {
        // Defaults of 40.0 here and 25.0 for milk apply when the keys are missing.
        return configManager.get("survival").getDouble("hydration.water-bottle", 40.0);
    }

    public double getMilkHydration() {
        return configManager.get("survival").getDouble("hydration.milk-bucket", 25.0);
    }
}
