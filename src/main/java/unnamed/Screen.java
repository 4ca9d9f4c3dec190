package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scene GameScreen drives: initialize() loads it inside the loading transition, render/update
 * run every frame, the input handlers get the keys and taps, onShow() releases the scene when
 * GameScreen leaves it and onHide() pauses it when the application is hidden.
 */
public abstract class Screen
{
	/**
	 * Scenes reach GameScreen and its transition through this reference.
	 */
	public Game game;

	/** A constant each scene may set in its constructor (title 1, main menu 3, battle 4). */
	public long frameDelay = 0L;

	/** The scene's current state; GameScreen copies it on hide and its settings panel tests it. */
	public int state = 0;

	public Screen(Game game)
	{
		this.game = game;
	}

	/** Loads the scene; runs once per switchScene, inside the loading transition. */
	public abstract void initialize();

	/**
	 * Called every frame; a scene draws its whole screen, as SaveScreen fills all 640x360.
	 */
	public abstract void render(Graphics g);

	/**
	 * Called every frame. While GameScreen's "press a key" overlay is up, it does not run until
	 * the overlay is dismissed.
	 */
	public abstract void update();

	public abstract void keyPressed(int key);

	public abstract void keyReleased(int key);

	public abstract void pointerPressed(int x, int y);

	public abstract void pointerReleased(int x, int y);

	/** Releases the scene's resources; GameScreen calls it on the scene it leaves. */
	public abstract void onShow();

	/** Pauses the scene when the application is hidden. */
	public abstract void onHide();

	/** Gives the image file behind image index of an .anu file this scene loads, or null. */
	public abstract String getImagePath(String anu, int index);
}
