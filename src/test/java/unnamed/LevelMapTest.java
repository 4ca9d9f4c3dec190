package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** The level map: fire on a node asks to enter, Back closes only that prompt, F2 on the bare map pauses, a held finger holds the cursor. */
public class LevelMapTest {
    @Test
    public void backClosesTheEnterPromptAndTheRightSoftKeyOnTheMapTogglesThePauseDialog() {
        toMainMenu();
        switchTo(1);
        sceneIs(LevelMapScreen.class, 20000);
        key(FIRE); // past the loading screen's "press a key"
        until("the cursor is on a node", () -> (Boolean) field(scene(), "nodeSelected"), 10000);
        key(FIRE);
        assertTrue("fire on a node asks to enter it", (Boolean) field(scene(), "menuOpen"));
        // Three presses of the right soft key: the first closes only the prompt, the second opens
        // the pause dialog, and the third closes it.
        key(RIGHT_SOFT);
        assertFalse("Back closes the prompt", (Boolean) field(scene(), "menuOpen"));
        assertFalse("and opens no pause dialog", (Boolean) field(scene(), "pauseShown"));
        key(RIGHT_SOFT);
        assertTrue("on the bare map it pauses", (Boolean) field(scene(), "pauseShown"));
        key(RIGHT_SOFT);
        assertFalse("and again goes on", (Boolean) field(scene(), "pauseShown"));
        key(RIGHT); // the cursor steps off the node
        int[][] nodes = (int[][]) field(scene(), "nodePositions");
        // The screen point is the map offset plus the node's stored position plus 8 on each axis.
        int x = (Integer) field(scene(), "mapOffsetX") + nodes[0][0] + 8;
        int y = (Integer) field(scene(), "mapOffsetY") + nodes[0][1] + 8;
        game.pointerPressed(x, y); // a finger held on the node
        // A second of frames with the finger down gives the cursor time to drift if it would.
        sleep(1000);
        assertEquals("the held finger keeps the cursor under it", x, field(scene(), "touchX"));
        game.pointerReleased(x, y);
        // Asks to enter node 0 and then accepts, which leads to the village.
        key(FIRE);
        key(FIRE);
        sceneIs(VillageScene2.class, 30000);
    }
}
