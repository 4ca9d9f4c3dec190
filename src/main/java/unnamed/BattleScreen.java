package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene 8, the ending: BattleScene opens it after the last level at the story's last step. It
 * shows the game logo and that the game is finished; any key or tap returns to the main menu.
 */
public final class BattleScreen extends Screen
{
	private Image logoImage = null;

	public BattleScreen(Game game)
	{
		super(game);
	}

	public final void initialize()
	{
		try
		{
			logoImage = Image.createImage("/Gplus/gamelogo.png");
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		// The scene only appears once the transition is finished; the logo is loaded first.
		game.gameScreen.transition.finish();
	}

	public final void render(Graphics g)
	{
		g.setClip(0, 0, 640, 360);
		g.setColor(0);
		g.fillRect(0, 0, 640, 360);
		g.drawImage(logoImage, 320, 10, Graphics.HCENTER | Graphics.TOP);
		g.setColor(-1);
		TextRenderer.drawString(g, Game.langStrings[150], 320, 200, Graphics.HCENTER | Graphics.TOP);
		TextRenderer.drawString(g, Game.langStrings[40], 320, 285, Graphics.HCENTER | Graphics.TOP);
	}

	public final void update()
	{
	}

	public final void keyPressed(int key)
	{
		toMainMenu();
	}

	public final void keyReleased(int key)
	{
	}

	public final void pointerPressed(int x, int y)
	{
		toMainMenu();
	}

	public final void pointerReleased(int x, int y)
	{
	}

	public final void onShow()
	{
		logoImage = null;
	}

	public final void onHide()
	{
	}

	/**
	 * A press while paused only clears the pause; otherwise it leaves for the main menu.
	 */
	private void toMainMenu()
	{
		// A press that clears the pause is used up and does not also leave the screen.
		if(GameScreen.paused)
		{
			GameScreen.paused = false;
		}
		else
		{
			// Scene 1 is the main menu.
			game.gameScreen.switchScene((byte) 1, (byte) 0, false, false);
		}
	}

	public final String getImagePath(String anu, int index)
	{
		// Nothing is loaded with this screen as its host.
		return null;
	}
}
