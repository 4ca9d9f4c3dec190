package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The title font for names (speaker and skill names). The font file holds one data row,
 * "face style size", with the javax.microedition.lcdui.Font constants.
 */
public final class FontLoader {

	private Font font;

	public FontLoader(String path) {

		int[][] rows = Game.resources.readData(path);
		// A missing file or a row shorter than three values falls back to the default font.
		if(rows != null && rows.length > 0 && rows[0].length >= 3)
			font = Font.getFont(rows[0][0], rows[0][1], rows[0][2]);
		else
			font = Font.getDefaultFont();
	}

	/** Draws in the current colour; VCENTER is turned into TOP, half a line higher. */
	public void drawString(Graphics g, String s, int x, int y, int anchor) {

		if((anchor & Graphics.VCENTER) != 0){

			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
			// Moving up half the font height centres the text on y: a 20 px font moves up 10 px.
			y -= font.getHeight() >> 1;
		}
		Font old = g.getFont();
		g.setFont(font);
		g.drawString(s, x, y, anchor);
		// The caller's font is restored, so other drawing is not affected.
		g.setFont(old);
	}
}
