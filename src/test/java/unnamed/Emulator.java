package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts HG.Main.Midlet in MicroEmulator's headless host (one game per test JVM) and drives it by keys. */
final class Emulator {
    /**
     * Key codes are handed straight to Game.keyPressed. The arrows and soft keys are negative,
     * while SaveTest passes '*' as its char value.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Game game;

    /**
     * Synchronized and guarded by game, so the emulator starts once per JVM and every later call
     * returns the same Game.
     */
    static synchronized Game start() {
        if (game == null) {
            // 640 by 360 matches the image BattleTest renders into.
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "640", "360", "HG.Main.Midlet"});
            until("the game is shown", () -> MIDletBridge.getCurrentMIDlet() != null
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof Game, 10000);
            game = (Game) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            // No key is sent before gameScreen and the language strings exist.
            until("the game screen is up", () -> game.gameScreen != null && Game.langStrings != null, 10000);
        }
        return game;
    }

    static Screen scene() {
        return game.gameScreen.scene;
    }

    /** Waits until the current scene is of the given class and its loading has finished. */
    static void sceneIs(Class<?> type, long ms) {
        // The class can match while the scene is still fading in, so the transition must have
        // ended too.
        until(type.getSimpleName() + " is shown", () -> type.isInstance(scene()) && !game.gameScreen.transition.active, ms);
    }

    /** A key press and release, a few frames apart, as a player types it. */
    static void key(int code) {
        game.keyPressed(code);
        sleep(250);
        game.keyReleased(code);
        sleep(250);
    }

    /** From start-up through the intro to the main menu, as a player gets there. */
    static void toMainMenu() {
        start();
        until("the intro's sound prompt", () -> scene() instanceof TitleScreen && scene().state == 3, 20000);
        key(RIGHT_SOFT);
        sceneIs(SaveScreen.class, 20000);
        key(FIRE);
        sceneIs(MainMenuScreen2.class, 20000);
    }

    /**
     * Switches scenes as the program does (GameScreen.switchScene), with the game loop held (a
     * paused GameScreen skips its update) so that it never sees the switch half done.
     */
    static void switchTo(int id) {
        GameScreen.paused = true;
        // Gives an update already under way time to finish.
        sleep(300);
        game.gameScreen.switchScene((byte) 1, (byte) id, false, true);
        GameScreen.paused = false;
    }

    /** Puts a battle of the given level on, as the level map does, and dismisses its loading screen. */
    static BattleScene toBattle(int level) {
        // Only the first battle plays the whole start-up. Later ones reuse the running game, so
        // scene state from earlier tests stays.
        if (game == null) {
            toMainMenu();
        } else {
            BattleScene.getCurrentActor().resetStats(); // the hero of a new game
        }
        GameConfig.currentLevel = level;
        switchTo(3);
        sceneIs(BattleScene.class, 30000);
        key(FIRE);
        return (BattleScene) scene();
    }

    /** Reads a private field of a scene, for what the screen shows but keeps to itself. */
    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's own class, not at its superclasses.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void until(String what, BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is tested before the deadline, so one that is already true returns at
        // once. After that it is polled every 50 ms.
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private Emulator() {
    }
}
