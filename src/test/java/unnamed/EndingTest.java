package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** Scene 8: winning level 19 at the story's last step shows the ending, then the main menu. */
public class EndingTest {
    @Test
    public void winningTheLastLevelShowsTheEndingThenTheMainMenu() {
        // Set before the battle, so the win moves the story from 10 to 11.
        GameConfig.storyStep = 10;
        BattleScene battle = toBattle(19);
        battle.levelData.progress = battle.levelData.nodes.length; // every wave of the level is beaten
        until("the result screen", () -> battle.showResult, 5000);
        // At most 40 presses, stopping as soon as the tally reaches phase 7.
        for (int i = 0; i < 40 && (Integer) field(battle, "resultPhase") < 7; i++) {
            key(FIRE); // fire skips the tally on
        }
        assertEquals("the tally is done", 7, field(battle, "resultPhase"));
        key(LEFT_SOFT); // confirm
        sceneIs(BattleScreen.class, 20000);
        assertEquals("the story is at its end", 11, GameConfig.storyStep);
        // Zeroed first, so an 11 after loading can only come from the save.
        GameConfig.storyStep = 0;
        SaveManager.loadSave();
        assertEquals("the end of the story was saved", 11, GameConfig.storyStep);
        key(FIRE); // the "press a key" prompt
        key(FIRE);
        sceneIs(MainMenuScreen2.class, 20000);
    }
}
