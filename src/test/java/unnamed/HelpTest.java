package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Scene 5: help opened from a battle, its pages turned, and closed back into the same battle. */
public class HelpTest {
    @Test
    public void leftSoftKeyOpensHelpWhosePagesTurnAndClosingItGoesBackToTheSameBattle() {
        BattleScene battle = inBattle();
        HeroActor hero = BattleScene.getCurrentActor();
        LevelData level = battle.levelData;
        key(LEFT_SOFT);
        sceneIs(HelpScreen.class, 10000);
        assertEquals("help opens on its first page", 0, GameScreen.helpPage);
        key(RIGHT);
        key(RIGHT);
        assertEquals("right turns the page on", 2, GameScreen.helpPage);
        key(LEFT);
        assertEquals("left turns the page back", 1, GameScreen.helpPage);
        key(RIGHT_SOFT);
        sceneIs(BattleScene.class, 10000);
        assertGoesOn(battle, hero, level);
    }

    @Test
    public void theFirstKeyAfterTheGameWasHiddenOpensHelp() {
        BattleScene battle = inBattle();
        HeroActor hero = BattleScene.getCurrentActor();
        LevelData level = battle.levelData;
        MIDletBridge.getMIDletAccess().pauseApp(); // as the host does when the window is minimised
        assertTrue("the host's pause pauses the game", GameScreen.paused);
        // UP moves the hero in a running battle, so help opening here comes from the pause.
        key(UP);
        sceneIs(HelpScreen.class, 10000);
        assertFalse("the key ended the pause", GameScreen.paused);
        key(RIGHT_SOFT);
        sceneIs(BattleScene.class, 10000);
        assertGoesOn(battle, hero, level);
    }

    /** A battle of level 0, opened as the level map opens it, past its "press a key" prompt. */
    private static BattleScene inBattle() {
        // Both tests share one battle. Whichever runs first opens it, and the other finds it where
        // that test left it.
        if (game == null) {
            toBattle(0);
        }
        assertTrue("the battle is on (the test before left it)", scene() instanceof BattleScene);
        return (BattleScene) scene();
    }

    /** The battle kept in GameScreen is back, not loaded again, and plays on: the hero walks. */
    private static void assertGoesOn(BattleScene battle, HeroActor hero, LevelData level) {
        // assertSame, not equals: the very same objects must come back.
        assertSame("the same battle is back", battle, scene());
        assertSame(battle, game.gameScreen.battleScene);
        assertSame("the level was not loaded again", level, battle.levelData);
        assertSame("the hero is still there", hero, BattleScene.getCurrentActor());
        int x = hero.x;
        // One 250 ms press of RIGHT is enough to move the hero.
        key(RIGHT);
        assertTrue("the hero walks on", hero.x > x);
    }
}
