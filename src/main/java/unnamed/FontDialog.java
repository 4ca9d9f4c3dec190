package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The data of one .anu file: its images and the frames of its sequences. The images come either
 * from the path list given here or, through ResourceLoader, from the host screen's getImagePath.
 *
 * An .anu is a text file read with SaveManager.readData: the first row is "imageCount
 * sequenceCount"; each sequence is a row "frameCount" followed by one row per frame, "ticks"
 * and then any number of pieces "image srcX srcY w h dx dy". A piece draws that region of the
 * image with its top left at (x + dx, y + dy) from the anchor passed to draw; a missing image is
 * skipped.
 */
public final class FontDialog{

	private String path = null;

	private String[] imagePaths = null;

	private Screen host = null;

	private Image[] images = null;

	// frames[sequence][frame] = {ticks, image, srcX, srcY, w, h, dx, dy, image, ...}; read by
	// AnimSprite.
	int[][][] frames = null;


	public FontDialog(String path, String[] imagePaths){

		this.path = path;

		this.imagePaths = imagePaths;
	}

	/**
	 * With a host, each image path is asked from host.getImagePath.
	 */
	FontDialog(String path, Screen host){

		this.path = path;

		this.host = host;
	}

	//------------------------------------------------------------------------------

	public final void load() throws IOException{

		int[][] rows = Game.resources.readData(path);

		// Row 0 is "imageCount sequenceCount"; the image and sequence rows follow in order.
		images = new Image[rows[0][0]];

		for(int i = 0; i < images.length; ++i){

			// A given path list wins over the host. A null path leaves that image null, and
			// drawFrame skips its pieces.
			String imagePath = imagePaths != null ? imagePaths[i] : host.getImagePath(path, i);

			if(imagePath != null)
				images[i] = Image.createImage(imagePath);
		}

		frames = new int[rows[0][1]][][];

		int row = 1;

		for(int s = 0; s < frames.length; ++s){

			frames[s] = new int[rows[row++][0]][];

			for(int f = 0; f < frames[s].length; ++f)
				frames[s][f] = rows[row++];
		}
	}

	//------------------------------------------------------------------------------

	final void drawFrame(Graphics g, int sequence, int frame, int x, int y){

		int[] p = frames[sequence][frame];

		// Pieces of seven values follow the ticks column; values left over after the last full
		// piece are ignored.
		for(int i = 1; i + 6 < p.length; i += 7){

			if(images[p[i]] != null)
				g.drawRegion(images[p[i]], p[i + 1], p[i + 2], p[i + 3], p[i + 4], 0, x + p[i + 5], y + p[i + 6], Graphics.TOP | Graphics.LEFT);
		}
	}
}
