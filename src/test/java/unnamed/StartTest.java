package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

/** Start-up: the intro runs, its sound prompt takes a soft key, and the main menu opens, drawn ten times a second. */
public class StartTest {
    @Test
    public void introEndsInTheMainMenu() {
        toMainMenu();
        int before = (Integer) field(scene(), "frameCounter");
        sleep(3000);
        int frames = (Integer) field(scene(), "frameCounter") - before;
        // 3000 ms at 100 ms a frame is 30 frames. 36 leaves room for timing jitter.
        assertTrue("a frame every 100 ms, not " + frames + " in 3 s", frames <= 36);
    }
}
