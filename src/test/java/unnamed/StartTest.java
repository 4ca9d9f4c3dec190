package unnamed;

import static unnamed.Emulator.*;

import org.junit.Test;

/** Start-up: the intro runs, its sound prompt takes a soft key, and the main menu opens. */
public class StartTest {
    @Test
    public void introEndsInTheMainMenu() {
        toMainMenu();
    }
}
