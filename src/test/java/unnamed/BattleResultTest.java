/*
 * Drives a level to its result screen through the shared battle helpers, then checks the hero's
 * level, free points, experience still needed and the scene that follows. The expected values
 * replay the score: 20 per kill, 30 per best combo and the hero's remaining hp. The score is read
 * before confirm(), since confirming applies it.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.BattleTest.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** Battle result: a won level scores, gives experience and level-ups, then goes on as BattleScene codes it. */
public class BattleResultTest {
    @Test
    public void theFirstWonLevelLevelsTheHeroUpAndGoesOnToTheVillage() {
        GameConfig.storyStep = 1;
        BattleScene battle = toBattle(0);
        HeroActor.getStats()[2] = 100; // a strong hitter
        HeroActor.getStats()[7] = 100; // a fast walker
        HeroActor.getStats()[9] = 50; // 50 experience short of level 2
        // Only the final wave is left, so play() reaches the result quickly.
        battle.levelData.progress = battle.levelData.nodes.length - 1; // on to the last wave
        play("the level is won", () -> battle.showResult, 30000);
        assertTrue("the fight is scored", HeroActor.getKills() > 0);
        int exp = HeroActor.getKills() * 20 + HeroActor.getBestCombo() * 30 + BattleScene.getCurrentActor().hp;
        int level = 1;
        int points = HeroActor.getPoints();
        int need = 50;
        // Spends the score level by level. For example, a score of 40 against the 50 still needed
        // stays at level 1 with 10 left.
        while (exp >= need) {
            exp -= need;
            level++;
            points += 2;
            need = HeroActor.expTable[level] - HeroActor.expTable[level - 1];
        }
        confirm(battle);
        assertEquals("the score levels the hero up", level, HeroActor.getLevel());
        assertEquals("two free points a level", points, HeroActor.getPoints());
        // After the loop, exp is the part of the score already put towards the next level.
        assertEquals("the rest of the score counts towards the next level", need - exp, HeroActor.getStats()[9]);
        sceneIs(VillageScene2.class, 20000);
        assertEquals(2, GameConfig.storyStep);
        assertTrue("the level is marked won", GameConfig.levelFlags[0][2]);
    }

    @Test
    public void aReplayedLevelGivesExperienceShortOfALevelAndGoesBackToTheMap() {
        GameConfig.storyStep = 2;
        BattleScene battle = toBattle(0);
        HeroActor.getStats()[9] = 5000;
        // No wave is left, so the result screen appears without any fighting.
        battle.levelData.progress = battle.levelData.nodes.length; // every wave already beaten
        until("the result screen", () -> battle.showResult, 10000);
        int exp = HeroActor.getKills() * 20 + HeroActor.getBestCombo() * 30 + BattleScene.getCurrentActor().hp;
        confirm(battle);
        assertEquals(1, HeroActor.getLevel());
        assertEquals(0, HeroActor.getPoints());
        // 5000 needed is more than the score can reach, so the level stays 1.
        assertEquals("the score only takes off experience still needed", 5000 - exp, HeroActor.getStats()[9]);
        sceneIs(LevelMapScreen.class, 20000);
        assertEquals(2, GameConfig.storyStep);
    }

    /** Fire runs the result screen's tally to its end; the left soft key confirms it. */
    private static void confirm(BattleScene battle) {
        // The loop is capped at 20 presses, so a tally that never ends fails the assertion instead
        // of looping forever.
        for (int i = 0; i < 20 && (Integer) field(battle, "resultPhase") < 7; i++) {
            key(FIRE);
        }
        assertEquals("fire skips to the end of the tally", 7, field(battle, "resultPhase"));
        key(LEFT_SOFT);
    }
}
