package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers for the fixed 640x360 screen: image loading, clipping, screen fills,
 * image regions, translucent masks and the black fade buffer.
 */
public final class ImageLoader {

	/** A 64x64 tile of the translucent mask colour, black at 60 % opacity. */
	private static Image maskTile = null;

	/** Loads an image resource. Nothing releases images, so nothing is cached. */
	public static Image load(String path) throws IOException {

		return Image.createImage(path);
	}

	/** Sets the clip back to the whole screen. */
	public static void resetClip(Graphics g) {

		g.setClip(0, 0, 640, 360);
	}

	/** Fills the whole screen with one colour. */
	public static void drawBackground(Graphics g, int color) {

		resetClip(g);
		g.setColor(color);
		g.fillRect(0, 0, 640, 360);
	}

	public static void setClip(Graphics g, int x, int y, int w, int h) {

		g.setClip(x, y, w, h);
	}

	/** An opaque filled bar. */
	public static void fillBar(Graphics g, int color, int x, int y, int w, int h) {

		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/** A rectangle outline. */
	public static void drawRect(Graphics g, int color, int x, int y, int w, int h) {

		g.setColor(color);
		g.drawRect(x, y, w, h);
	}

	/** Darkens a rectangle with a translucent black fill; two calls darken it twice. */
	public static void drawMask(Graphics g, int x, int y, int w, int h) {

		// Built once on first use. Alpha 0x99 is 153 of 255, the 60 % opacity.
		if(maskTile == null)
			maskTile = createTile(0x99000000);
		drawTiled(g, maskTile, x, y, w, h);
	}

	/** A 64x64 image of one ARGB colour, for translucent fills. */
	static Image createTile(int argb) {

		int[] rgb = new int[64 * 64];
		for(int i = rgb.length - 1; i >= 0; i--)
			rgb[i] = argb;
		return Image.createRGBImage(rgb, 64, 64, true);
	}

	/** Covers a rectangle with copies of a tile, inside the current clip. */
	static void drawTiled(Graphics g, Image tile, int x, int y, int w, int h) {

		// Saved so the caller's clip can be put back after clipRect narrows it to the rectangle.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		// Whole tiles are drawn and the clip cuts the overhang: a 100 px wide area takes tiles at
		// x and x + 64, and the second is cut at x + 100.
		for(int ty = y; ty < y + h; ty += 64)
			for(int tx = x; tx < x + w; tx += 64)
				g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	/** Draws a part of an image with a transform, clamped to the image bounds. */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int dx, int dy, int anchor) {

		// Trimming an edge shrinks the size by the same amount: sx = -3, sw = 10 becomes sx = 0,
		// sw = 7.
		if(sx < 0){ sw += sx; sx = 0; }
		if(sy < 0){ sh += sy; sy = 0; }
		if(sx + sw > img.getWidth()) sw = img.getWidth() - sx;
		if(sy + sh > img.getHeight()) sh = img.getHeight() - sy;
		// After clamping, the region lies inside the image, so Graphics.drawRegion never gets a
		// region past the image bounds, which it rejects with IllegalArgumentException.
		if(sw <= 0 || sh <= 0) return;

		g.drawRegion(img, sx, sy, sw, sh, transform, dx, dy, anchor);
	}

	/** Draws a part of an image untransformed. */
	public static void drawRegion(Graphics g, int sx, int sy, int sw, int sh, Image img, int dx, int dy, int anchor) {

		// Transform 0 is Sprite.TRANS_NONE.
		drawRegion(g, img, sx, sy, sw, sh, 0, dx, dy, anchor);
	}

	/**
	 * Returns the buffer for a fade to black over the area. A Canvas cannot be read back, so the
	 * buffer is plain black; applyAlpha sets how much of the live scene it hides.
	 */
	public static int[] captureScreen(int x, int y, int w, int h) {

		// A new int array is all zero, so every pixel is black and fully transparent until
		// applyAlpha sets its alpha.
		return new int[w * h];
	}

	/** Sets the alpha (0..255) of every pixel in the buffer. */
	public static void applyAlpha(int[] buf, int alpha, int w, int h) {

		// alpha must be 0..255. For example, 153 gives 0xFF000000 & 0x99000000, the mask's 60 %.
		int a = alpha << 24;
		// Keeps the low 24 colour bits and replaces only the alpha byte. buf must hold at least w
		// * h entries.
		for(int i = w * h - 1; i >= 0; i--)
			buf[i] = a | (buf[i] & 0xFFFFFF);
	}

	/** Draws an ARGB buffer blended by its alpha. */
	public static void drawBuffer(Graphics g, int[] buf, int x, int y, int w, int h) {

		// A new image is built from the buffer on every call.
		g.drawImage(Image.createRGBImage(buf, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
