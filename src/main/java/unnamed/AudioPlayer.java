package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Window and dialog painter (the name is historical; it plays no sound): translucent window
 * panels, a text box that scrolls a long text slowly upwards, and the confirm dialog that opens
 * over a few frames and then shows its text and soft keys.
 */
public final class AudioPlayer {

	/** True once the open dialog is fully shown; open() clears it, resume() sets it. */
	public static boolean paused = true;

	private static Image panelTile = null;

	/** Frames a dialog takes to open. */
	private static final int OPEN_FRAMES = 4;

	/** Frames the text box rests at the top and at the bottom of a long text. */
	private static final int SCROLL_REST = 15;

	private int openFrame = OPEN_FRAMES;

	private String boxText = null;
	private int boxWidth = 0;
	private String[] boxLines = null;
	private int scroll = 0;

	public AudioPlayer(Game game) {
	}

	//------------------------------------------------------------------------------

	/** A translucent dark blue band. */
	public static void fillRect(Graphics g, int x, int y, int w, int h) {

		// Built on first use and kept for every later panel.
		if(panelTile == null)
			panelTile = ImageLoader.createTile(0xB0182848);
		// Cleared so a clip left by earlier drawing cannot cut the band.
		ImageLoader.resetClip(g);
		ImageLoader.drawTiled(g, panelTile, x, y, w, h);
	}

	/** A window: a translucent dark blue panel with a light frame. */
	public void draw(Graphics g, int x, int y, int w, int h) {

		fillRect(g, x, y, w, h);
		g.setColor(0xC8B070);
		// The frame sits one pixel inside the panel; w - 3 puts its right edge at x + w - 2.
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	/** A full-screen window. */
	public void render(Graphics g) {

		draw(g, 0, 0, 640, 360);
	}

	//------------------------------------------------------------------------------

	/**
	 * Text wrapped to width w inside an h-high box at (x, y). A text too long for the box scrolls
	 * up one pixel a frame, rests at its end and starts over.
	 */
	public void drawText(Graphics g, String text, int color, int x, int y, int w, int h) {

		// Compared by reference: a new String with the same text still re-wraps and starts the
		// scroll again.
		if(text != boxText || w != boxWidth){

			boxText = text;
			boxWidth = w;
			boxLines = TextRenderer.wrap(text, w);
			scroll = 0;
		}

		int lh = TextRenderer.getLineHeight();
		// Example with over = 40: the text rests for 15 frames, rises 1 px a frame up to offset 40
		// at scroll 55, rests until 70, then starts over.
		int over = boxLines.length * lh - h;
		int offset = 0;
		if(over > 0){

			scroll++;
			offset = scroll - SCROLL_REST;
			if(offset < 0) offset = 0;
			if(offset > over) offset = over;
			if(scroll > over + 2 * SCROLL_REST) scroll = 0;
		}

		// The clip keeps scrolled lines inside the box; it is reset after drawing.
		g.setClip(x, y, w, h);
		for(int i = 0; i < boxLines.length; i++)
			TextRenderer.drawText(g, boxLines[i], color, x, y + i * lh - offset, Graphics.TOP | Graphics.LEFT);
		ImageLoader.resetClip(g);
	}

	/** The text box starts its text from the top again. */
	public void resetScroll() {

		scroll = 0;
	}

	//------------------------------------------------------------------------------

	/** Starts opening a dialog. */
	public void open() {

		openFrame = 0;
		paused = false;
	}

	/** One frame of the opening dialog. */
	public void resume() {

		// Clamped at OPEN_FRAMES, so extra calls leave the dialog open.
		if(++openFrame >= OPEN_FRAMES){

			openFrame = OPEN_FRAMES;
			paused = true;
		}
	}

	/**
	 * A modal message over a darkened screen: a light box with the text centred in color, and the
	 * soft keys. An animated dialog grows while it opens and shows its text once open.
	 */
	public void drawDialog(Graphics g, boolean animated, String text, int color, boolean showLeft, byte leftId, boolean showRight, byte rightId) {

		// Text is wrapped to 380 px, leaving 10 px on each side of the 400 px box; h adds 12 px
		// above and below the lines.
		String[] lines = TextRenderer.wrap(text, 380);
		int lh = TextRenderer.getLineHeight();
		int w = 400, h = lines.length * lh + 24;
		boolean shown = !animated || paused;
		if(!shown){

			// The box grows in fifths: openFrame 0 gives 80 px wide, 3 gives 320; it reaches the
			// full 400 only once shown.
			w = w * (openFrame + 1) / (OPEN_FRAMES + 1);
			h = h * (openFrame + 1) / (OPEN_FRAMES + 1);
		}
		// Centred on the 640 x 360 screen.
		int x = 320 - (w >> 1), y = 180 - (h >> 1);

		ImageLoader.resetClip(g);
		ImageLoader.drawMask(g, 0, 0, 640, 360);
		g.setColor(0xE8DCB8);
		g.fillRect(x, y, w, h);
		g.setColor(0x6B4A1E);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 2, y + 2, w - 5, h - 5);

		if(shown){

			for(int i = 0; i < lines.length; i++)
				TextRenderer.drawText(g, lines[i], color, 320, y + 12 + i * lh, Graphics.TOP | Graphics.HCENTER);
			ButtonBar.draw(g, color, showLeft, leftId, showRight, rightId);
		}
	}
}
