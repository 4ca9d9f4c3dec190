package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text with the system font. The static part measures and draws strings and image digits. An
 * instance (Game.util) is the shared text box: a paged dialogue text that reveals itself a few
 * characters per frame, which can also be scrolled line by line.
 */
public final class TextRenderer {

	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/** Characters revealed per frame by drawText. */
	private static final int REVEAL_STEP = 2;

	//------------------------------------------------------------------------------

	public static int getLineHeight() {

		return font.getHeight();
	}

	public static int textWidth(String s) {

		return font.stringWidth(s);
	}

	/** The horizontal margin kept on each side of a text. */
	public static int getSpacing() {

		return 4;
	}

	/** Width of one CJK character. */
	public static int getCharWidth() {

		// One CJK character's width, used as a layout cell width.
		return font.charWidth('\u4e2d');
	}

	/** The number of whole text lines that fit into a height in pixels. */
	public static int linesIn(int height) {

		return height / getLineHeight();
	}

	public static void prepare(Graphics g) {

		g.setFont(font);
	}

	//------------------------------------------------------------------------------

	public static void drawText(Graphics g, String s, int color, int x, int y, int anchor) {

		g.setColor(color);
		drawString(g, s, x, y, anchor);
	}

	/** Draws in the current colour. VCENTER is turned into TOP, half a line higher. */
	public static void drawString(Graphics g, String s, int x, int y, int anchor) {

		// MIDP drawString rejects VCENTER, so it becomes TOP moved up half a line. Example: line
		// height 20 and y 100 give a top at 90.
		if((anchor & Graphics.VCENTER) != 0){

			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
			y -= getLineHeight() >> 1;
		}
		// MIDP needs one horizontal and one vertical anchor bit once any bit is set. The missing
		// ones default to LEFT and TOP.
		if((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0)
			anchor |= Graphics.LEFT;
		if((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
			anchor |= Graphics.TOP;

		g.setFont(font);
		g.drawString(s, x, y, anchor);
	}

	/** Text with a one-pixel outline in outlineColor. */
	public static void drawString(Graphics g, String s, int color, int outlineColor, int x, int y, int anchor) {

		g.setColor(outlineColor);
		// The four one-pixel offsets make the outline. The text in color is drawn last, on top of
		// it.
		drawString(g, s, x - 1, y, anchor);
		drawString(g, s, x + 1, y, anchor);
		drawString(g, s, x, y - 1, anchor);
		drawString(g, s, x, y + 1, anchor);
		g.setColor(color);
		drawString(g, s, x, y, anchor);
	}

	//------------------------------------------------------------------------------

	public static void drawNumber(Graphics g, Image strip, int cellCount, int value, int x, int y) {

		drawNumber(g, strip, cellCount, false, value, x, y);
	}

	/**
	 * Draws from a strip of cellCount equal cells, right-aligned at x with its top at y. Without
	 * glyph the decimal digits of |value| are drawn with cells 0-9; with glyph the single cell
	 * value is drawn (10 "/", 13 "+", 14 "-").
	 */
	public static void drawNumber(Graphics g, Image strip, int cellCount, boolean glyph, int value, int x, int y) {

		// All cells have the same width. Example: a 110 px strip with 11 cells gives 10 px cells.
		int cw = strip.getWidth() / cellCount;
		int ch = strip.getHeight();
		// drawCell narrows the clip, so the caller's clip is saved here and restored at the end.
		int cx = g.getClipX(), cy = g.getClipY(), cwid = g.getClipWidth(), chei = g.getClipHeight();

		if(glyph){

			drawCell(g, strip, cw, ch, value, x - cw, y);
		}else{

			// The sign is dropped; a minus has to be drawn separately with glyph cell 14.
			if(value < 0) value = -value;
			// do-while makes 0 draw one digit. Example: 305 draws 5, 0, then 3, right to left,
			// ending three cells left of x.
			do{
				x -= cw;
				drawCell(g, strip, cw, ch, value % 10, x, y);
				value /= 10;
			}while(value > 0);
		}
		g.setClip(cx, cy, cwid, chei);
	}

	private static void drawCell(Graphics g, Image strip, int cw, int ch, int cell, int x, int y) {

		g.setClip(x, y, cw, ch);
		// Shifts the strip left by cell widths so the chosen cell lands at x; the clip shows only
		// that cell.
		g.drawImage(strip, x - cell * cw, y, Graphics.TOP | Graphics.LEFT);
	}

	//------------------------------------------------------------------------------
	// The shared text box (Game.util)

	/** True while the shown page is still being revealed; nextLine() or the full reveal clears it. */
	public boolean waiting = false;

	private String[] lines = null;

	private int boxX, boxY, boxWidth, rows;

	/** First line of the shown page. */
	private int top = 0;

	/** Characters of the page revealed so far. */
	private int revealed = 0;

	/** Scroll offset in pixels used by draw, and the held scroll direction (-1, 0, 1). */
	private int scrollY = 0;
	private int held = 0;

	/** Sets a new text, wrapped to width, shown rows lines at a time from (x, y). */
	public void show(String text, int x, int y, int width, int rows) {

		this.lines = wrap(text, width);
		this.boxX = x;
		this.boxY = y;
		this.boxWidth = width;
		// At least one row, so a page always holds a line and nextLine() moves forward.
		this.rows = rows < 1 ? 1 : rows;
		top = 0;
		revealed = 0;
		scrollY = 0;
		held = 0;
		waiting = true;
	}

	/** Drops the text; nothing is drawn until the next show. */
	public void hide() {

		lines = null;
		held = 0;
		waiting = false;
	}

	/** Ends a held scroll. */
	public void clear() {

		held = 0;
	}

	/**
	 * Draws the current page, revealing it a few characters per frame, in color. When the page is
	 * fully shown a small marker in markerColor asks for the next key press.
	 */
	public void drawText(Graphics g, int color, int markerColor) {

		if(lines == null) return;

		int lh = getLineHeight();
		int left = revealed;
		g.setFont(font);
		g.setColor(color);
		// revealed counts characters across the page's lines, with no line breaks counted. Drawing
		// stops at the page's last row or when the count runs out.
		for(int i = top; i < top + rows && i < lines.length && left > 0; i++){

			String s = lines[i];
			if(left < s.length()) s = s.substring(0, left);
			left -= s.length();
			g.drawString(s, boxX, boxY + (i - top) * lh, Graphics.TOP | Graphics.LEFT);
		}

		if(waiting){

			// The step is added after drawing, so new characters appear on the next frame.
			revealed += REVEAL_STEP;
			if(revealed >= pageLength())
				waiting = false;
		}else{

			// The marker sits 8 px right of the box, level with its last row.
			int mx = boxX + boxWidth + 8, my = boxY + rows * lh - 8;
			g.setColor(markerColor);
			g.fillTriangle(mx - 5, my - 4, mx + 5, my - 4, mx, my + 2);
		}
	}

	/** True when the last page is shown. */
	public boolean isFinished() {

		// True once the shown page includes the last line.
		return lines == null || top + rows >= lines.length;
	}

	/** Shows the rest of the page at once, or else moves on to the next page. */
	public void nextLine() {

		if(lines == null) return;

		if(waiting){

			revealed = pageLength();
			waiting = false;
		}else if(!isFinished()){

			// Moves a whole page. The last page may hold fewer than rows lines.
			top += rows;
			revealed = 0;
			waiting = true;
		}
	}

	/**
	 * Draws the whole text in the current colour as a scrolling view, rows lines high. While a
	 * scroll key is held the view moves speed pixels per frame.
	 */
	public void draw(Graphics g, int speed) {

		if(lines == null) return;

		int lh = getLineHeight();
		scrollY += held * speed;
		// With fewer lines than rows, max is negative; the clamp to 0 runs second, so the view
		// stays at the top.
		int max = (lines.length - rows) * lh;
		if(scrollY > max) scrollY = max;
		if(scrollY < 0) scrollY = 0;

		g.setFont(font);
		g.setClip(boxX, boxY, boxWidth, rows * lh);
		// Starts at the first line the offset reaches and stops once a line would fall below the
		// box.
		for(int i = scrollY / lh; i < lines.length && i * lh - scrollY < rows * lh; i++)
			g.drawString(lines[i], boxX, boxY + i * lh - scrollY, Graphics.TOP | Graphics.LEFT);
		ImageLoader.resetClip(g);
	}

	/** Scrolls up one line, or with hold keeps scrolling until clear(). */
	public void moveUp(boolean hold) {

		// A single step is not clamped here; the next draw() clamps it.
		if(hold) held = -1;
		else scrollY -= getLineHeight();
	}

	/** Scrolls down one line, or with hold keeps scrolling until clear(). */
	public void moveDown(boolean hold) {

		if(hold) held = 1;
		else scrollY += getLineHeight();
	}

	private int pageLength() {

		int n = 0;
		// Counts the same lines drawText reveals, so the reveal ends exactly at the page's end.
		for(int i = top; i < top + rows && i < lines.length; i++)
			n += lines[i].length();
		return n;
	}

	/** Splits the text into lines no wider than width; '\n' also breaks a line. */
	static String[] wrap(String text, int width) {

		Vector v = new Vector();
		// A null text is shown as one empty line.
		if(text == null) text = "";
		int start = 0, w = 0;
		for(int i = 0; i < text.length(); i++){

			char c = text.charAt(i);
			if(c == '\n'){

				v.addElement(text.substring(start, i));
				start = i + 1;
				w = 0;
				continue;
			}
			int cw = font.charWidth(c);
			// i > start keeps at least one character per line, even one wider than width. Breaks
			// fall between characters, not words.
			if(w + cw > width && i > start){

				v.addElement(text.substring(start, i));
				// The character that overflowed begins the next line.
				start = i;
				w = 0;
			}
			w += cw;
		}
		// A trailing '\n' adds no empty line, but empty text still gives one line.
		if(start < text.length() || v.size() == 0)
			v.addElement(text.substring(start));

		String[] out = new String[v.size()];
		v.copyInto(out);
		return out;
	}
}
