package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saving: with a saved game the main menu offers Continue, which brings back the hero and the map. */
public class SaveTest {
    /**
     * Both tests share the one emulator and start from the main menu it reached.
     */
    @BeforeClass
    public static void mainMenu() {
        toMainMenu();
    }

    @Test
    public void continueBringsBackLevelGoldStatsAndMap() {
        game.gameScreen.battleScene = new BattleScene(game); // the hero, as a game in progress has it
        HeroActor.setLevel(5);
        HeroActor.setGold(1234);
        HeroActor.getStats()[2] = 33;
        HeroActor.setPoints(4);
        GameConfig.currentLevel = 3;
        GameConfig.levelFlags[3][0] = true;
        GameConfig.storyStep = 4;
        switchTo(2); // the village saves on story step 4
        sceneIs(VillageScene2.class, 20000);
        key(FIRE); // the "press a key" prompt
        key(RIGHT_SOFT); // skip the story scene
        assertEquals(5, GameConfig.storyStep);

        // play on without saving
        HeroActor.setLevel(9);
        HeroActor.setGold(0);
        HeroActor.getStats()[2] = 1;
        HeroActor.setPoints(0);
        GameConfig.currentLevel = 0;
        GameConfig.levelFlags[3][0] = false;
        // Level 4 is flagged too, so an unsaved flag surviving Continue would show.
        GameConfig.levelFlags[4][0] = true;
        GameConfig.storyStep = 6;
        key(RIGHT_SOFT); // pause
        key(FIRE); // to the main menu
        sceneIs(MainMenuScreen2.class, 20000);

        key(FIRE); // the first entry, with a saved game, asks: Continue or New Game
        assertEquals("Continue is offered first", 22, field(scene(), "confirmChoice"));
        key(FIRE);
        sceneIs(LevelMapScreen.class, 20000);
        assertEquals("level", 5, HeroActor.getLevel());
        assertEquals("gold", 1234, HeroActor.getGold());
        assertEquals("attack", 33, HeroActor.getStats()[2]);
        assertEquals("free points", 4, HeroActor.getPoints());
        // 5, not 4: the saved step is the one after the skipped scene.
        assertEquals("story step", 5, GameConfig.storyStep);
        assertEquals("map cursor", 3, GameConfig.currentLevel);
        assertTrue("level 3 cleared", GameConfig.levelFlags[3][0]);
        assertFalse("level 4 not yet", GameConfig.levelFlags[4][0]);
    }

    @Test
    public void quitToTitleGoesBackToTheSaveAndNewGameWipesIt() {
        game.gameScreen.battleScene = new BattleScene(game);
        HeroActor.setGold(500);
        GameConfig.storyStep = 7;
        GameConfig.currentLevel = 5;
        GameConfig.levelFlags[5][0] = true;
        SaveManager.save(); // as a level's result does

        // Changed after the save and never saved, so quitting to the title must drop them.
        HeroActor.setGold(9999);
        GameConfig.storyStep = 8;
        GameConfig.levelFlags[5][0] = false;
        switchTo(3); // level 5, as the map starts it
        sceneIs(BattleScene.class, 30000);
        key(FIRE); // the "press a key" prompt
        key(RIGHT_SOFT); // the in-battle menu
        sceneIs(MainMenuScreen.class, 20000);
        // '*' is sent as its char value, not as a negative code.
        key('*'); // its system tab
        key(UP); // return to title
        key(FIRE);
        key(FIRE); // confirmed
        sceneIs(MainMenuScreen2.class, 20000);
        // 500, not 9999, because quitting to the title brings back the saved state.
        assertEquals("unsaved gold is dropped", 500, HeroActor.getGold());
        assertEquals(7, GameConfig.storyStep);
        assertTrue(GameConfig.levelFlags[5][0]);
        assertTrue("Continue is still offered", GameConfig.continueAvailable);

        key(FIRE); // Continue or New Game
        key(DOWN); // New Game
        key(FIRE); // it asks again, as it wipes the progress
        key(FIRE);
        sceneIs(VillageScene.class, 20000);
        // New Game clears the story, the map cursor, the cleared levels and the Continue offer.
        assertEquals(0, GameConfig.storyStep);
        assertEquals(0, GameConfig.currentLevel);
        assertFalse("the map starts over", GameConfig.levelFlags[5][0]);
        assertFalse(GameConfig.continueAvailable);
    }
}
