/*
 * Checks that one large experience gain carries through several level-ups and keeps the remainder
 * as progress toward the next level.
 */
package de.tormetia.character;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.tormetia.era.Era;
import de.tormetia.profession.ProfessionType;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class GameCharacterTest {

    @Test
    void bigExperienceGainLevelsUpSeveralTimesAndKeepsTheRest() {
        GameCharacter character = new GameCharacter(UUID.randomUUID(), "Test", Race.HUMAN,
                CharacterClass.WARRIOR, Era.MEDIEVAL, ProfessionType.MINER);

        // Curve 50 * 1.12^(level - 1): level 1 -> 2 needs 50, 2 -> 3 needs 56, 3 -> 4 needs 62.
        character.addExperience(50 + 56 + 62 + 10);

        assertEquals(4, character.getLevel());
        assertEquals(10, character.getExperience());
        // Level 4 to 5 needs 50 × 1.12^3 ≈ 70.2, rounded down to 70 like 62.7 became 62.
        assertEquals(70, character.getExpForNextLevel());
    }
}
