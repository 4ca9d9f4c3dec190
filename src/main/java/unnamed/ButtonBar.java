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
		"\u786e\u5b9a",	// 1 OK
		"\u53d6\u6d88",	// 2 cancel
		"\u8fd4\u56de",	// 3 back
		"",
		"\u5408\u6210",	// 5 craft
		"\u53d6\u6d88",	// 6 cancel
		"",
		"\u8fdb\u5165",	// 8 enter
		"\u8d2d\u4e70",	// 9 buy
		"\u79bb\u5f00",	// 10 leave
		"\u786e\u8ba4",	// 11 apply
		"\u5b66\u4e60",	// 12 learn
		"\u88c5\u5907"	// 13 equip
	};

	/** Touch areas {x, y, w, h} of the left and right labels. */
	public static int[] leftButtonRect = null;
	public static int[] rightButtonRect = null;

	public static void init() {

		leftButtonRect = new int[] { 0, 340, 160, 20 };
		rightButtonRect = new int[] { 480, 340, 160, 20 };
	}

	/** Draws the labels with the given ids; a false flag leaves that side empty. */
	public static void draw(Graphics g, int color, boolean showLeft, byte leftId, boolean showRight, byte rightId) {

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
