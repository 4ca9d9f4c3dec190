package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The soft-key labels: the left key (-6) at the bottom left, the right key (-7) at the bottom
 * right, white text outlined in the given colour. The touch rectangles are the 20-pixel strip
 * that Game.pointerPressed maps to the soft keys.
 */
public final class ButtonBar {

	/** Label texts by label id. */
	private static final String[] LABELS = {
		"",
		"OK",
		"Cancel",
		"Back",
		"",
		"Yes",
		"No",
		"",
		"Enter",
		"Buy",
		"Leave",
		"Apply",
		"Learn",
		"Equip"
	};

	/** Touch areas {x, y, w, h} of the left and right labels. */
	public static int[] leftButtonRect = null;
	public static int[] rightButtonRect = null;

	public static void init() {

		// The touch areas are the bottom 20 px, 160 px wide at each corner, under the labels drawn
		// at x 5 and x 635.
		leftButtonRect = new int[] { 0, 340, 160, 20 };
		rightButtonRect = new int[] { 480, 340, 160, 20 };
	}

	/** Draws the labels with the given ids; a false flag leaves that side empty. */
	public static void draw(Graphics g, int color, boolean showLeft, byte leftId, boolean showRight, byte rightId) {

		// The ids index LABELS and must be 0..13; ids 0, 4 and 7 are empty labels.
		drawButtons(g, null, color, showLeft, LABELS[leftId], showRight, LABELS[rightId]);
	}

	/** Draws the given label texts. */
	public static void drawButtons(Graphics g, TextRenderer text, int color, boolean showLeft, String left, boolean showRight, String right) {

		ImageLoader.resetClip(g);
		if(showLeft)
			TextRenderer.drawString(g, left, -1, color, 5, 358, Graphics.LEFT | Graphics.BOTTOM);
		if(showRight)
			TextRenderer.drawString(g, right, -1, color, 635, 358, Graphics.RIGHT | Graphics.BOTTOM);
	}
}
