package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scene 5: the game help, opened from battle (left soft key, or the first input after the game
 * was hidden). The battle stays loaded underneath; closing help with -7 returns to it.
 */
public final class HelpScreen extends Screen
{
	public HelpScreen(Game game)
	{
		super(game);
	}

	public final void initialize()
	{
		// The help is loaded before the transition finishes, so it appears complete.
		game.gameScreen.loadHelp();
		game.gameScreen.transition.finish();
	}

	public final void render(Graphics g)
	{
		game.gameScreen.renderHelp(g);
	}

	public final void update()
	{
	}

	public final void keyPressed(int key)
	{
		// A key press while paused only clears the pause.
		if(GameScreen.paused)
		{
			GameScreen.paused = false;
		}
		else if(!game.gameScreen.handleHelpKey(key))
		{
			backToBattle();
		}
	}

	public final void keyReleased(int key)
	{
	}

	public final void pointerPressed(int x, int y)
	{
		if(GameScreen.paused)
		{
			GameScreen.paused = false;
		}
		else
		{
			game.gameScreen.handleHelpPointer(x, y);
		}
	}

	public final void pointerReleased(int x, int y)
	{
	}

	public final void onShow()
	{
		game.gameScreen.unloadHelp();
	}

	public final void onHide()
	{
	}

	/**
	 * Goes back to the battle that is still loaded: with pendingUpdate set, GameScreen does not
	 * load the level again, and play goes on with the stage music. The held keys are cleared, as
	 * the release of the soft key that opened help never reached the battle.
	 */
	private void backToBattle()
	{
		InputState.clear();
		GameScreen.pendingUpdate = true;
		game.gameScreen.switchScene((byte) 1, (byte) 3, false, false);
		// The stage music is restarted for the battle.
		SoundManager.getInstance().play("/music/mission.mid");
	}

	/**
	 * The help loads its animations with GameScreen as the host, so GameScreen resolves them.
	 */
	public final String getImagePath(String anu, int index)
	{
		return game.gameScreen.getImagePath(anu, index);
	}
}
