/*
 * Drives battles of the emulated game by key presses and checks what the battle scene exposes: the
 * hero walking, enemy hp and death, the kill count, the lose dialog and its exit, and the boss
 * bar. Each test begins with toBattle, which also resets the hero of an earlier battle. play calls
 * step over and over until a condition holds or its deadline fails the test, and step picks one
 * key from the scene's state and holds it. enemy is shared by the tests and by step, and all of
 * them read static state of BattleScene and HeroActor.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Battle: enemies appear, the hero walks and fights, enemies die, the lose dialog, the boss bar. */
public class BattleTest {
    @Test
    public void enemiesAppearAndTheHeroWalksAndStrikesThemDead() {
        BattleScene battle = toBattle(1);
        HeroActor hero = BattleScene.getCurrentActor();
        int x = hero.x;
        hold(RIGHT, 600);
        assertTrue("the right arrow walks the hero right", hero.x > x);
        play("an enemy appears", () -> enemy() != null, 20000);
        assertEquals("an enemy is an Actor2 of state 1", 1, enemy().state);
        Actor2 target = null;
        int before = 0;
        // The loop ends only once a target exists and its hp differs from the hp recorded when it
        // became the target; when the nearest enemy changes, both are taken again, so a blow that
        // landed on an earlier enemy does not count.
        for (long end = System.currentTimeMillis() + 20000; target == null || target.hp == before; ) {
            assertTrue("timed out waiting until a blow lands", System.currentTimeMillis() < end);
            Actor2 e = enemy();
            if (e != null && e != target) {
                target = e;
                before = e.hp;
            }
            step();
        }
        assertTrue("fire takes hp off the enemy in front", target.hp < before);
        // An effectively final copy for the lambda, since target is reassigned in the loop above.
        Actor2 struck = target;
        play("the enemy dies", () -> !struck.active, 20000);
        assertTrue("the dead enemy is counted for the result", HeroActor.getKills() >= 1);
        assertFalse(battle.loseDialogOpen);
    }

    @Test
    public void aKilledHeroGetsTheLoseDialogWhoseRightSoftKeyLeavesToTheMapOrFromLevel0ToTheMainMenu() {
        loseAt(1);
        sceneIs(LevelMapScreen.class, 20000);
        // Level 1 left to the map; at level 0 the same key is expected to lead to the main menu.
        loseAt(0);
        sceneIs(MainMenuScreen2.class, 20000);
    }

    /** The hero, down to 1 hp, meets the level's last wave and is killed; the lose dialog's right soft key leaves. */
    private static void loseAt(int level) {
        BattleScene battle = toBattle(level);
        HeroActor hero = BattleScene.getCurrentActor();
        HeroActor.getStats()[7] = 100; // a fast walker
        // The last index of nodes, so the next wave the hero meets is the level's last one.
        battle.levelData.progress = battle.levelData.nodes.length - 1;
        hero.hp = 1;
        play("an enemy kills the hero", () -> hero.hp == 0, 30000);
        until("the hero dies and the screen fades to the lose dialog", () -> battle.loseDialogOpen, 20000);
        key(FIRE);
        assertTrue("other keys leave the lose dialog open", battle.loseDialogOpen);
        DialogBox banner = (DialogBox) field(battle, "loseDialog");
        until("the lose banner has played", () -> !banner.finished, 10000);
        key(RIGHT_SOFT);
        assertFalse(battle.loseDialogOpen);
    }

    @Test
    public void aBossShowsTheBossBarWhileItLives() {
        BattleScene battle = toBattle(2);
        HeroActor.getStats()[7] = 100; // a fast walker
        battle.levelData.progress = battle.levelData.nodes.length - 1; // straight on to the boss's wave
        assertFalse("no boss bar before the boss", BattleScene.bossBarActive);
        play("the boss bar comes on", () -> BattleScene.bossBarActive, 20000);
        assertFalse(BattleScene.bossDefeated);
        assertEquals("the bar starts full", BattleScene.bossMaxHp, BattleScene.bossHp);
        assertTrue(BattleScene.bossMaxHp > 0);
        battle.render(Image.createImage(640, 360).getGraphics()); // the HUD draws the bar
        HeroActor.getStats()[2] = 150; // a strong hitter
        play("the boss is hit", () -> BattleScene.bossHp < BattleScene.bossMaxHp, 20000);
        Actor2 boss = null;
        for (Actor2 a : BattleScene.actors) {
            // The boss is taken to be a state-1 actor whose maxHp equals the bar's maximum; if
            // several match, the last in the array wins.
            if (a != null && a.state == 1 && a.maxHp == BattleScene.bossMaxHp) {
                boss = a;
            }
        }
        assertEquals("the bar follows the boss's hp", boss.hp, BattleScene.bossHp);
        play("the boss dies", () -> BattleScene.bossDefeated, 30000);
        assertEquals(0, BattleScene.bossHp);
    }

    /** The living enemy nearest the hero, or null. */
    static Actor2 enemy() {
        HeroActor hero = BattleScene.getCurrentActor();
        Actor2 best = null;
        for (Actor2 a : BattleScene.actors) {
            // Only the x distance counts, and the strict comparison keeps the earlier actor on a
            // tie.
            if (a != null && a.isAlive() && (best == null || Math.abs(a.x - hero.x) < Math.abs(best.x - hero.x))) {
                best = a;
            }
        }
        return best;
    }

    /** Plays by keys until done: skips dialogue, walks right, turns to the nearest enemy and strikes. */
    static void play(String what, BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue("timed out fighting until " + what, System.currentTimeMillis() < end);
            step();
        }
    }

    /**
     * One key per call, in priority order: end a dialogue, walk right when no enemy lives, line up
     * within 15 px vertically, close to within 70 px horizontally, turn to face, then fire. For
     * example, an enemy 100 px to the right and 5 px lower passes the vertical check and gets
     * RIGHT for 150 ms.
     */
    private static void step() {
        BattleScene battle = (BattleScene) scene();
        HeroActor hero = BattleScene.getCurrentActor();
        Actor2 e = enemy();
        if (battle.inDialog) {
            hold(RIGHT_SOFT, 150); // the right soft key ends a dialogue
        } else if (e == null) {
            hold(RIGHT, 300);
        } else if (Math.abs(e.y - hero.y) > 15) {
            hold(e.y > hero.y ? DOWN : UP, 150);
        } else if (Math.abs(e.x - hero.x) > 70) {
            hold(e.x > hero.x ? RIGHT : LEFT, 150);
        } else if ((e.x >= hero.x) != (HeroActor.facing == 0)) {
            hold(e.x >= hero.x ? RIGHT : LEFT, 120);
        } else {
            hold(FIRE, 300);
        }
    }

    /** Holds a key for a few frames. */
    static void hold(int code, long ms) {
        game.keyPressed(code);
        sleep(ms);
        game.keyReleased(code);
        // The pause after the release keeps one hold apart from the next.
        sleep(120);
    }
}
