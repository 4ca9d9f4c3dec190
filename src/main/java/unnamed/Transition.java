package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The loading screen shown between scenes. switchScene re-arms it; the incoming scene calls
 * tick() between its load steps, each of which moves the bar and repaints at once (loading runs
 * on the game thread, so no frame would be drawn otherwise), and finish() when it is done.
 */
public final class Transition {

	private Game game;

	/** 0: drawn over the previous scene; 1: a full black loading screen. */
	public int type = 1;

	/** True from switchScene until the new scene has been loaded. */
	public boolean active = false;

	/** 0 while loading, 1 when finished. */
	public int phase = 0;

	/** Load steps done so far. */
	private int steps = 0;

	public Transition(Game game) {

		this.game = game;
	}

	/** Re-arms the transition for a new scene. */
	public void reset() {

		active = true;
		phase = 0;
		steps = 0;
	}

	/** Starts the bar again for a reload of the current scene. */
	public void start() {

		phase = 0;
		steps = 0;
		game.requestRepaint();
	}

	/** One load step done. */
	public void tick() {

		steps++;
		game.requestRepaint();
	}

	/** Loading done: the bar is full. */
	public void finish() {

		phase = 1;
		game.requestRepaint();
	}

	/** The bar: it fills further with every step and is full once finished. */
	public void render(Graphics g) {

		if(type == 1)
			ImageLoader.drawBackground(g, 0);
		else
			ImageLoader.resetClip(g);

		// The bar approaches 400 but only reaches it on finish(). Example: 10 steps give 400 * 10
		// / 20 = 200 and 30 steps give 300; the +10 also avoids dividing by 0.
		int w = phase == 1 ? 400 : 400 * steps / (steps + 10);
		g.setColor(0x585858);
		// The frame covers x 119..520, one pixel around the 400 px fill at 120..519.
		g.drawRect(119, 319, 401, 9);
		g.setColor(-1);
		g.fillRect(120, 320, w, 8);
	}
}
