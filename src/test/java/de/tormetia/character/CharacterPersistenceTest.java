/*
 * Checks that each character's stored state survives both a leave and rejoin and a full stop and
 * restart of a server on the same directory. Items, position and skill or profession progress are
 * all covered. The second Server built on the same temporary directory reads what the first saved.
 * After a join, slot 10 of the selection list is the first character and slot 11 the second.
 */
package de.tormetia.character;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tormetia.Server;
import de.tormetia.profession.PlayerProfession;
import de.tormetia.profession.ProfessionType;
import de.tormetia.skill.PlayerSkill;
import de.tormetia.skill.SkillType;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The per-character state survives leave and join, and a stop and start (with skills and professions). */
class CharacterPersistenceTest {

    @Test
    void stateOfEachCharacterSurvivesLeaveJoinAndARestart(@TempDir Path dir) {
        Server s = new Server(dir);
        // Alex, the first character, holds coal 6 at 12 64 -8 when the menu clicks create the
        // modern Alex-2, which then gets paper 2 at -5 64 9.
        s.newCharacter("Alex", false, 11, 10, 10, 10);
        s.run("hold coal 6", "tp 12 64 -8", "/pm", "click 49", "tick 3", "click 49", "tick 3", "click 15", "tick 3",
                "click 10", "tick 3", "click 10", "tick 3", "click 10", "tick 12", "hold paper 2", "tp -5 64 9");

        String out = s.run("leave", "join Alex", "tick 20");
        assertTrue(out.contains("Choose the character you want to play."), out);
        // After the rejoin, slot 11 selects Alex-2, and its paper and position come back.
        out = s.run("click 11", "tick 3", "inv");
        assertTrue(out.contains("You are now playing Alex-2.") && out.contains("paper x2")
                && out.contains("at minecraft:overworld -5 64 9"), out);
        // The server stops while Alex-2 is online with new items and a new position. These must be
        // saved at the stop.
        s.run("hold gold_nugget 3", "tp 3 64 3", "stop");

        // A new server on the same directory has only the saved data to go on.
        s = new Server(dir);
        out = s.run("join Alex", "tick 20", "click 11", "tick 3", "inv");
        assertTrue(out.contains("slot 0: gold_nugget x3") && out.contains("at minecraft:overworld 3 64 3"), out);
        // Switching to Alex in slot 10 restores the coal and position saved before the restart.
        out = s.run("/pm", "click 49", "tick 3", "click 10", "tick 3", "inv");
        assertTrue(out.contains("You are now playing Alex.") && out.contains("slot 0: coal x6")
                && out.contains("at minecraft:overworld 12 64 -8"), out);
        s.run("stop");
    }

    @Test
    void skillAndProfessionProgressOfAPlayerOnlineAtStopIsSaved(@TempDir Path dir) {
        Server s = new Server(dir);
        s.newCharacter("Mia", false, 11, 10, 10, 10); // Miner
        // Twelve rounds of placing and breaking coal ore build mining and miner progress.
        for (int i = 0; i < 12; i++) s.run("place minecraft:coal_ore 1 64 1", "break 1 64 1");
        String reached = progress(s, "Mia");
        // The mining skill must have left level 1, so the comparison after the restart is not
        // trivially met.
        assertFalse(reached.startsWith("MINING 1/"), reached);
        s.run("stop");

        s = new Server(dir);
        s.run("join Mia", "tick 20", "click 10", "tick 3");
        // The whole string must match, so both levels and both experience values must survive the
        // stop.
        assertEquals(reached, progress(s, "Mia"));
        s.run("stop");
    }

    /**
     * Packs the mining skill and miner profession levels and experience of the active character
     * into one comparable string.
     */
    static String progress(Server s, String name) {
        int id = s.character(name).getId();
        PlayerSkill mining = s.core().getSkillManager().getSkill(id, SkillType.MINING);
        PlayerProfession miner = s.core().getProfessionManager().getProfession(id, ProfessionType.MINER);
        return "MINING " + mining.getLevel() + "/" + mining.getExperience() + " MINER " + miner.getLevel() + "/" + miner.getExperience();
    }
}
