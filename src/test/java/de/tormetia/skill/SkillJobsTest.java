/*
 * Boots one server with the op Op, who starts a season at once so every test also collects season
 * points, then creates a new character per test and checks skill and profession XP from gathering,
 * fishing and hits, the damage modifiers of skills, gems, pets and city departments, the skill and
 * profession menus, the boss bar and the timed attribute bonuses. The helpers look up the active
 * character id and read XP and points; gather places and breaks blocks and hit measures damage.
 * Each test gathers on its own z row, so earlier blocks do not get in the way.
 */
package de.tormetia.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tormetia.Server;
import de.tormetia.city.City;
import de.tormetia.city.department.DepartmentType;
import de.tormetia.pet.Pet;
import de.tormetia.pet.PetType;
import de.tormetia.profession.ProfessionType;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Gathering, fishing and combat XP, level-ups, the skill and profession views, attribute bonuses. */
class SkillJobsTest {

    @TempDir
    static Path dir;
    static Server server;

    @BeforeAll
    static void boot() {
        server = new Server(dir);
        server.newCharacter("Op", true, 11, 10, 10, 10);
        server.run("close", "/prommoadmin season start Spring");
    }

    @AfterAll
    static void stop() {
        server.run("stop");
    }

    static int id(String name) {
        // The skill and profession managers are keyed by the active character id, not by the
        // player.
        return server.core().getCharacterManager().getActiveCharacter(server.player(name).getUUID()).getId();
    }

    static long xp(String name, SkillType type) {
        // Returns the default skill state when none is stored yet, so an untrained skill reads 0.
        return server.core().getSkillManager().getSkillOrDefault(id(name), type).getExperience();
    }

    static long professionXp(String name, ProfessionType type) {
        return server.core().getProfessionManager().getProfession(id(name), type).getExperience();
    }

    static int points(String name) {
        return server.core().getSeasonManager().getPoints(server.player(name).getUUID());
    }

    /** Breaks a freshly placed block of each kind at z, as the named player. */
    static void gather(String name, int z, String... blocks) {
        server.run("as " + name);
        for (int i = 0; i < blocks.length; i++) {
            // Block i goes to x = i, so the blocks of one call never share a position.
            server.run("place minecraft:" + blocks[i] + " " + i + " 64 " + z, "break " + i + " 64 " + z);
        }
    }

    /** The damage {@code victim} takes from one hit with the item (null: the one held), starting at full health. */
    static float hit(String attacker, String victim, String item, float damage) {
        // Starting at full health makes the health lost equal the damage of this one hit.
        server.player(victim).setHealth(server.player(victim).getMaxHealth());
        // With no item given a tick is run instead of a hold, so the attacker keeps the item held
        // before.
        server.run("as " + attacker, item == null ? "tick" : "hold " + item, "attack " + victim + " " + damage);
        return server.player(victim).getMaxHealth() - server.player(victim).getHealth();
    }

    @Test
    void gatheringGivesXpOnlyForTheProfessionsSkillsAndASeasonPointPerBlock() {
        server.newCharacter("Mia", false, 11, 10, 10, 10); // Miner
        server.newCharacter("Lou", false, 11, 10, 10, 15); // Lumberjack
        server.newCharacter("Fran", false, 11, 10, 10, 14); // Farmer
        gather("Mia", 1, "iron_ore", "coal_ore", "oak_log", "wheat", "stone");
        assertEquals(30, xp("Mia", SkillType.MINING));
        assertEquals(20, professionXp("Mia", ProfessionType.MINER));
        assertEquals(0, xp("Mia", SkillType.WOODCUTTING) + xp("Mia", SkillType.FARMING));
        // Each of the five broken blocks earns a season point, whatever its kind.
        assertEquals(5, points("Mia"));
        gather("Lou", 2, "oak_log", "diamond_ore");
        assertEquals(10, xp("Lou", SkillType.WOODCUTTING));
        assertEquals(8, professionXp("Lou", ProfessionType.LUMBERJACK));
        // The diamond ore gives Lou no Mining XP.
        assertEquals(0, xp("Lou", SkillType.MINING));
        gather("Fran", 3, "wheat[age=7]", "carrots[age=7]", "melon", "pumpkin");
        // The ripe wheat and carrots, the melon and the pumpkin add up to 32.
        assertEquals(32, xp("Fran", SkillType.FARMING));
        assertEquals(24, professionXp("Fran", ProfessionType.FARMER));
        gather("Fran", 5, "wheat", "carrots");
        // Unripe crops add no XP.
        assertEquals(32, xp("Fran", SkillType.FARMING));

        // In creative mode breaking blocks gives neither XP nor season points.
        server.run("as Op", "/prommoadmin gm Mia creative");
        gather("Mia", 4, "iron_ore");
        assertEquals(30, xp("Mia", SkillType.MINING));
        assertEquals(5, points("Mia"));
    }

    @Test
    void fishingGivesFishingXpToFishersOnly() {
        server.newCharacter("Finn", false, 11, 10, 10, 11); // Fisher
        server.newCharacter("Max", false, 11, 10, 10, 10); // Miner
        String out = server.run("as Finn", "fish", "fish", "fish");
        // Three catches bring Fishing to level 2, with 10 XP left over.
        assertTrue(out.contains("[to Finn] [TormeTia] Fishing reached level 2!"), out);
        assertEquals(2, server.core().getSkillManager().getSkill(id("Finn"), SkillType.FISHING).getLevel());
        assertEquals(10, xp("Finn", SkillType.FISHING));
        assertEquals(45, professionXp("Finn", ProfessionType.FISHER));
        // Each catch earns 2 season points, 6 for three.
        assertEquals(6, points("Finn"));
        server.run("as Max", "fish");
        // Max is no fisher, so his catch gives no fishing XP but still 2 season points.
        assertEquals(0, xp("Max", SkillType.FISHING));
        assertEquals(0, professionXp("Max", ProfessionType.FISHER));
        assertEquals(2, points("Max"));
    }

    @Test
    void hitsTrainTheWeaponSkillAndDefenseAndApplyTheDamageModifiers() {
        server.newCharacter("Cara", false, 11, 10, 10, 10);
        server.newCharacter("Dan", false, 11, 10, 10, 10);
        server.newCharacter("Eve", false, 11, 10, 10, 10);
        assertEquals(4.08f, hit("Cara", "Dan", "wooden_sword", 4), 1e-4); // Swordsmanship level 1: +2 %
        // A hit of 0.1 is raised to the 0.5 minimum.
        assertEquals(0.5f, hit("Cara", "Dan", "bread", 0.1f), 1e-4); // minimum damage
        assertEquals(5, xp("Cara", SkillType.SWORDSMANSHIP));
        assertEquals(5, xp("Cara", SkillType.MARTIAL_ARTS));
        assertEquals(4, xp("Cara", SkillType.DEFENSE));

        // attacker: ruby in the weapon (+2 damage, +0.5 × 1 strength) and a fed pet (+3, it gains XP and gets hungrier)
        server.run("as Cara", "hold wooden_sword");
        server.core().getSocketManager().insertGem(server.player("Cara").getMainHandItem(), "ruby");
        Pet wolf = server.core().getPetManager().createPet(server.player("Cara").getUUID(), "Rex", PetType.WOLF);
        server.core().getPetManager().activatePet(server.player("Cara").getUUID(), wolf);
        // 4.08 with the sword bonus, plus 2.5 from the ruby, plus 3 from the fed wolf gives 9.58.
        assertEquals(4.08f + 2.5f + 3f, hit("Cara", "Dan", null, 4), 1e-4);
        assertEquals(1, wolf.getExperience());
        // One hit costs the pet 0.2 hunger, from 100 down to 99.8.
        assertEquals(wolf.getHunger(), 99.8, 1e-9);
        wolf.setHunger(10);
        assertEquals(4.08f + 2.5f, hit("Cara", "Dan", null, 4), 1e-4); // a hungry pet does not help

        // victim: fire and police departments of his own city, a diamond (−3 defense, −0.5 × 1 resistance) in his armour
        City city = server.core().getCityManager().createCity("Dantown", server.player("Dan").getUUID(), "minecraft:overworld", 0, 0);
        city.getDepartment(DepartmentType.FIRE_DEPARTMENT).setLevel(1);
        city.getDepartment(DepartmentType.POLICE).setLevel(1);
        server.player("Dan").setHealth(20);
        server.player("Dan").hurt(server.player("Dan").damageSources().onFire(), 10);
        // 10 fire damage times 0.7 times 0.79 gives 5.53.
        assertEquals(10 * 0.7f * 0.79f, 20 - server.player("Dan").getHealth(), 1e-4); // efficiency 0.6: −30 % fire, −21 % police
        server.core().getSocketManager().insertGem(server.player("Dan").getInventory().armor.get(2), "diamond");
        // 10 minus 3.5 gives 6.5, times 0.79 gives 5.135; the police factor applies here too, the
        // fire factor does not.
        assertEquals((10 - 3.5f) * 0.79f, hit("Eve", "Dan", "bread", 10), 1e-4); // no sword, no Swordsmanship bonus
        // 3 minus 3.5 falls below the minimum, so 0.5 is dealt.
        assertEquals(0.5f, hit("Eve", "Dan", "bread", 3), 1e-4);
    }

    @Test
    void aSkillLevelUpIsAnnouncedSavedOnLogoutAndShownInTheReadOnlySkillMenu() {
        server.newCharacter("Gina", false, 11, 10, 10, 10);
        int id = id("Gina");
        gather("Gina", 5, "iron_ore", "iron_ore", "iron_ore");
        // The fourth ore brings Mining to level 2; leaving stores the skill so the database check
        // sees it.
        String out = server.run("place minecraft:iron_ore 3 64 5", "break 3 64 5", "leave");
        assertTrue(out.contains("[to Gina] [TormeTia] Mining reached level 2!"), out);
        assertEquals(2, server.core().getDatabaseManager().queryInt(
                "SELECT level FROM skills WHERE character_id = ? AND skill_name = 'MINING'", id));
        assertEquals(10, server.core().getDatabaseManager().queryInt(
                "SELECT experience FROM skills WHERE character_id = ? AND skill_name = 'MINING'", id));

        // Gina rejoins and picks her character, and the wait lets her data load before the menu is
        // opened.
        server.run("join Gina", "tick 20", "click 10", "tick 12");
        out = server.run("/tormetia", "click 19");
        assertTrue(out.contains("[menu Gina] Skills: Miner"), out);
        // 10 of 56 XP gives 17.857 %, shown rounded as 17.9 %.
        assertTrue(out.contains("slot 10: iron_pickaxe x1 \"Mining\" | Category: Gathering | Level: 2 | XP: 10/56 | Progress: 17.9%"), out);
        assertTrue(out.contains("slot 11: cobblestone x1 \"Quarrying\" | Category: Gathering | Level: 1 | XP: 0/50"), out);
        // The skill menu is read-only: clicking a skill opens no further menu.
        assertFalse(server.run("click 10").contains("[menu"));
        assertTrue(server.run("click 22").contains("[menu Gina] TormeTia"));
    }

    @Test
    void theProfessionMenuAndBossBarShowTheProfessionsProgress() {
        server.newCharacter("Hal", false, 11, 10, 10, 10);
        gather("Hal", 6, "iron_ore");
        String out = server.run("tick 40");
        // One iron ore gives 10 profession XP of the 50 needed for level 2.
        assertTrue(out.contains("[bossbar Hal] ⚒ Miner — Level 1 (10/50 XP)"), out);
        out = server.run("/tormetia", "click 21", "tick 2");
        assertTrue(out.contains("[menu Hal] Professions"), out);
        assertTrue(out.contains("slot 4: nether_star x1 \"Your profession: Miner\""), out);
        // 10 of 50 XP shows as 20.0 %.
        assertTrue(out.contains("slot 19: anvil x1 \"Miner\" | Level: 1 | XP: 10/50 | Progress: 20.0%"), out);
        assertTrue(out.contains("slot 33: anvil x1 \"Herbalist\" | Level: 1 | XP: 0/50"), out);
        assertTrue(server.run("click 49").contains("[menu Hal] TormeTia"));

        gather("Hal", 7, "iron_ore", "iron_ore", "iron_ore", "iron_ore");
        out = server.run("tick 40");
        // Four more ores bring the total to 50, which is exactly level 2 with 0 of 56 XP.
        assertTrue(out.contains("[bossbar Hal] ⚒ Miner — Level 2 (0/56 XP)"), out);
        // Leaving removes the boss bar.
        assertTrue(server.run("leave").contains("[bossbar Hal] removed"));
    }

    @Test
    void skillAndLevelBonusesAreAppliedEvery200TicksAndRemovedOnLogout() {
        server.newCharacter("Ivy", false, 11, 10, 10, 10);
        ServerPlayer ivy = server.player("Ivy");
        gather("Ivy", 8, "iron_ore", "iron_ore", "iron_ore", "iron_ore"); // Mining level 2
        // Bonuses are applied on a 200-tick cycle, so the attributes are checked only after 200
        // ticks.
        server.run("tick 200");
        assertEquals(20.2f, ivy.getMaxHealth(), 1e-4); // +0.2 per character level
        assertEquals(0.5, ivy.getAttribute(Attributes.ARMOR).getValue(), 1e-9); // Defense level 1
        assertEquals(0.103, ivy.getAttribute(Attributes.MOVEMENT_SPEED).getValue(), 1e-9); // (1 + 2) × 0.001
        server.run("as Op", "/prommoadmin setlevel Ivy 10", "tick 200");
        // At level 10 the bonus is 10 × 0.2, so 22.
        assertEquals(22f, ivy.getMaxHealth(), 1e-4);
        server.run("as Ivy", "leave");
        // After the logout the base values 20, 0 and 0.1 are back.
        assertEquals(20f, ivy.getMaxHealth(), 1e-4);
        assertEquals(0, ivy.getAttribute(Attributes.ARMOR).getValue(), 1e-9);
        assertEquals(0.1, ivy.getAttribute(Attributes.MOVEMENT_SPEED).getValue(), 1e-9);
    }
}
