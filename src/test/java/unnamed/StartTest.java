package unnamed;

import static unnamed.Emulator.*;

import org.junit.Test;

/** Start-up: the intro runs, its sound prompt takes a soft key, and the main menu opens. */
public class StartTest {
    @Test
    public void introEndsInTheMainMenu() {
        start();
        until("the intro's sound prompt", () -> scene() instanceof TitleScreen && ((TitleScreen) scene()).state == 3, 20000);
        key(RIGHT_SOFT);
        sceneIs(SaveScreen.class, 20000);
        key(FIRE);
        sceneIs(MainMenuScreen2.class, 20000);
    }
}
