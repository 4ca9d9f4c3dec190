package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** A new game plays the prologue's dialogue line by line and then opens the first battle. */
public class PrologueTest {
    @Test
    public void newGameShowsThePrologueLineByLineThenTheFirstBattle() {
        toMainMenu();
        key(FIRE); // New game: no save, so it starts at once
        sceneIs(VillageScene.class, 20000);
        ChoiceMenu story = (ChoiceMenu) field(scene(), "story");
        // Up to 100 presses through the narration, until the dialogue opens.
        for (int i = 0; i < 100 && story.finished; i++) {
            key(FIRE); // the opening narration
        }
        assertFalse("the prologue's dialogue opens", story.finished);
        int line = story.lineIndex;
        // Fire is sent only once the line is written out and not waiting, so one press should move
        // lineIndex by exactly one.
        until("the line is written out", () -> game.util.isFinished() && !game.util.waiting, 10000);
        key(FIRE);
        assertEquals("fire shows the next line", line + 1, story.lineIndex);
        // Up to 200 presses through the rest of the dialogue.
        for (int i = 0; i < 200 && !(scene() instanceof BattleScene); i++) {
            key(FIRE);
        }
        sceneIs(BattleScene.class, 30000);
        assertEquals("the battle is level 0", 0, GameConfig.currentLevel);
        assertEquals(1, GameConfig.storyStep);
    }
}
