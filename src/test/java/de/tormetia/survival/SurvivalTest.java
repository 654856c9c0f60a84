/*
 * Checks the periodic vitals update for one shared character: thirst drain, stamina and mana
 * regeneration up to their maxima, biome temperature, damage at zero thirst, and the survival
 * on/off switch. It also checks diseases contracted from temperature and thirst thresholds and
 * healed over time or by food, and the vitals restored by eating and drinking. Before each test,
 * reset() puts the player back on plains, healthy and full, right after a vitals update. Because
 * of that, each test can count on exactly one update per "tick 100".
 */
package de.tormetia.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tormetia.Server;
import de.tormetia.config.YamlConfig;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Survival: the vitals tick and HUD, diseases, food buffs. */
class SurvivalTest {

    @TempDir
    static Path dir;
    static Server server;

    @BeforeAll
    static void boot() {
        server = new Server(dir);
        server.newCharacter("Alex", true, 11, 10, 11, 10); // Human Mage: max mana 130, max stamina 95
        server.run("close");
    }

    @AfterAll
    static void stop() {
        server.run("stop");
    }

    /**
     * Each helper looks the player up again by name; survival data is keyed by the player's UUID.
     */
    private static ServerPlayer player() { return server.core().getServer().getPlayerList().getPlayerByName("Alex"); }
    private static UUID uuid() { return player().getUUID(); }
    private static SurvivalData data() { return server.core().getSurvivalManager().getData(uuid()); }

    /** Back to plains, healthy and full, right after a vitals tick (the next one is 100 ticks away). */
    @BeforeEach
    void reset() {
        // The spawn plains read 20.0° in the HUD, which is the baseline the biome checks are
        // measured against.
        server.run("tp 0 64 0");
        server.core().getDiseaseManager().cureAll(uuid());
        // NaN marks the temperature as unset; ticking one at a time until a real value appears
        // stops the loop on the very tick of a vitals update.
        data().setTemperature(Double.NaN);
        while (Double.isNaN(data().getTemperature())) server.run("tick");
        // Cured again because the update that ended the wait may have given a disease.
        server.core().getDiseaseManager().cureAll(uuid());
        // Raises thirst to its cap, which the later numbers show is 100.
        data().increaseThirst(100);
        data().setStamina(50);
        data().setMana(50);
        player().setHealth(player().getMaxHealth());
    }

    @Test
    void vitalsTickDrainsRegensFollowsTheBiomeAndHurtsAtZeroThirst() {
        data().decreaseThirst(50);
        data().setStamina(10);
        data().setMana(10);
        player().setHealth(15.4f);
        // After one update: thirst 50 → 49.9, stamina 10 → 11.5, mana 10 → 10.5. The HUD rounds
        // them to 50, 12 and 11, and health 15.4 to 15.
        String hud = server.run("tick 100");
        assertEquals(49.9, data().getThirst(), 1e-9);
        assertEquals(11.5, data().getStamina(), 1e-9);
        assertEquals(10.5, data().getMana(), 1e-9);
        assertTrue(hud.contains("[actionbar Alex] ❤ 15 💧 50 ⚡ 12 ✦ 11 🌡 20.0°"), hud);

        data().setStamina(999);
        data().setMana(999);
        server.run("tick 100");
        // 999 is clamped to the character's maxima of 95 stamina and 130 mana.
        assertEquals(95, data().getStamina(), 1e-9);
        assertEquals(130, data().getMana(), 1e-9);

        // Going 1500 blocks from spawn in each direction gives a different fixed biome
        // temperature.
        String[][] biomes = {{"1500 64 0", "40.0"}, {"-1500 64 0", "-10.0"}, {"0 64 1500", "30.0"}, {"0 64 -1500", "10.0"}};
        for (String[] biome : biomes) {
            server.run("tp " + biome[0], "tick 100");
            assertEquals(Double.parseDouble(biome[1]), data().getTemperature(), 1e-9, biome[0]);
        }

        // reset() is called directly to bring back full thirst and spawn before the zero-thirst
        // check.
        reset();
        data().decreaseThirst(100);
        float health = player().getHealth();
        server.run("tick 100");
        // At zero thirst, one update costs 1.5 health.
        assertEquals(health - 1.5f, player().getHealth(), 1e-6);

        YamlConfig config = server.core().getConfigManager().get("survival");
        config.set("enabled", false);
        data().increaseThirst(50);
        server.run("tick 100");
        // Survival is switched back on before the assertion, so a failure cannot leave it off for
        // later tests.
        config.set("enabled", true);
        assertEquals(50, data().getThirst(), 1e-9, "disabled survival drains nothing");
    }

    @Test
    void diseasesAreContractedByTheirThresholdsAndCured() {
        DiseaseManager diseases = server.core().getDiseaseManager();
        String cold = server.run("tp -1500 64 0", "tick 100");
        assertTrue(cold.contains("[to Alex] [TormeTia] You caught Hypothermia! You're freezing!"), cold);
        String hot = server.run("tp 1500 64 0", "tick 100");
        assertTrue(hot.contains("[to Alex] [TormeTia] You caught Heatstroke! You're overheating!"), hot);
        // The later update at the hot spot must not report Hypothermia a second time.
        assertFalse(hot.contains("caught Hypothermia"), hot);

        server.run("tp 0 64 1500");
        data().decreaseThirst(100);
        String dry = server.run("tick 100");
        assertTrue(dry.contains("You caught Dehydration! Critically dehydrated!"), dry);
        assertTrue(diseases.hasDisease(uuid(), Disease.DEHYDRATION));
        // 0 + 21 − 0.1 drain = 20.9 after the next update, which is above the threshold of 20.
        data().increaseThirst(21);
        server.run("tick 100");
        assertFalse(diseases.hasDisease(uuid(), Disease.DEHYDRATION), "thirst above 20 cures dehydration");

        // 1100 ticks are eleven updates on the plains, enough for both temperature diseases to
        // wear off.
        String over = server.run("tp 0 64 0", "tick 1100");
        assertTrue(over.contains("[to Alex] [TormeTia] You recovered from Hypothermia."), over);
        assertTrue(over.contains("[to Alex] [TormeTia] You recovered from Heatstroke."), over);
        assertTrue(diseases.getDiseases(uuid()).isEmpty());
    }

    @Test
    void eatingAndDrinkingRestoreVitalsAndGoldenFoodsCureDiseases() {
        // Starts from thirst 10 and health 10 so every gain shows.
        data().decreaseThirst(90);
        player().setHealth(10);

        String bread = server.run("hold bread 2", "eat", "eat");
        // Each bread gives +4 thirst and +3 health: thirst 10 → 18 and health 10 → 16 after two.
        assertEquals(2, bread.split("\\[actionbar Alex] \\+ 4💧 3❤", -1).length - 1, bread);
        assertEquals(18, data().getThirst(), 1e-9);
        assertEquals(16, player().getHealth(), 1e-6);

        assertTrue(server.run("hold milk_bucket", "eat").contains("[actionbar Alex] + 25💧"));
        server.run("hold potion");
        // A plain potion item only counts as water once its contents are set; milk then takes
        // thirst 18 → 43 and water 43 → 83.
        player().getMainHandItem().set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.WATER));
        assertTrue(server.run("eat").contains("[actionbar Alex] + 40💧"));
        assertEquals(83, data().getThirst(), 1e-9);

        String other = server.run("hold potion", "eat", "hold cod", "eat");
        assertFalse(other.contains("[actionbar Alex] +"), "an unknown potion or a food without a buff restores nothing");
        assertEquals(83, data().getThirst(), 1e-9);

        // A single update in the hot biome is enough to catch Heatstroke.
        server.run("tp 1500 64 0", "tick 100", "tp 0 64 0");
        assertTrue(server.core().getDiseaseManager().hasDisease(uuid(), Disease.HEATSTROKE));
        String golden = server.run("hold golden_carrot", "eat");
        assertTrue(golden.contains("[to Alex] [TormeTia] All your diseases were cured."), golden);
        // The golden carrot also restores 8 thirst, 10 mana and 3 health.
        assertTrue(golden.contains("[actionbar Alex] + 8💧 10✦ 3❤"), golden);
        assertTrue(server.core().getDiseaseManager().getDiseases(uuid()).isEmpty());
    }
}
