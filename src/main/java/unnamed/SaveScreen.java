package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scene 7, opened by TitleScreen at the end of the intro. It reads the saved game, so that the
 * main menu offers Continue when a save exists, and then opens the main menu (scene 0).
 */
public final class SaveScreen extends Screen
{
	public SaveScreen(Game game)
	{
		super(game);
	}

	public final void initialize()
	{
		// The main menu reads this flag to decide whether to offer Continue.
		GameConfig.continueAvailable = SaveManager.hasSave();
		// This scene has nothing to load, so the loading bar ends at once.
		game.gameScreen.transition.finish();
	}

	public final void render(Graphics g)
	{
		g.setColor(0);
		// Fills the whole 640x360 screen.
		g.fillRect(0, 0, 640, 360);
	}

	/**
	 * Runs once GameScreen's "press a key" overlay is dismissed.
	 */
	public final void update()
	{
		// Runs only after a key or tap has cleared GameScreen.paused.
		game.gameScreen.switchScene((byte) 1, (byte) 0, false, false);
	}

	public final void keyPressed(int key)
	{
		// Any key or tap dismisses the overlay.
		GameScreen.paused = false;
	}

	public final void keyReleased(int key)
	{
	}

	public final void pointerPressed(int x, int y)
	{
		GameScreen.paused = false;
	}

	public final void pointerReleased(int x, int y)
	{
	}

	public final void onShow()
	{
	}

	public final void onHide()
	{
	}

	public final String getImagePath(String anu, int index)
	{
		return null;
	}
}
