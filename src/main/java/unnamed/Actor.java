package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the actions of one .aej animation by time: the caller passes the action and the elapsed
 * milliseconds on every draw, so one Actor can be drawn many times per frame.
 *
 * An .aej is UTF-8 text. Lines starting with '/' name its images, in index order; blank lines and
 * lines starting with '#' are skipped; every other line is a row of integers. The first row is
 * "actionCount"; each action is a row "frameCount" followed by one row per frame, "durationMs"
 * and then any number of pieces "image srcX srcY w h dx dy", as in an .anu.
 */
public final class Actor{

	// Images by path, shared by every Actor that names the same file.
	private static Hashtable cache = new Hashtable();

	private Image[] images = null;

	// frames[action][frame] = {durationMs, image, srcX, srcY, w, h, dx, dy, image, ...}
	private int[][][] frames = null;


	public Actor(byte[] aejData, int group, boolean flag){

		Vector paths = new Vector();

		Vector rows = new Vector();

		String[] lines = SaveManager.lines(aejData);

		for(int i = 0; i < lines.length; ++i){

			String line = lines[i].trim();

			// Blank and '#' lines are dropped before the '/' test, so charAt(0) always has a
			// character to read.
			if(line.length() == 0 || line.charAt(0) == '#')
				continue;

			if(line.charAt(0) == '/')
				paths.addElement(line);
			else
				rows.addElement(SaveManager.row(line));
		}

		// The piece rows index images in the order the '/' lines appear.
		images = new Image[paths.size()];

		for(int i = 0; i < images.length; ++i)
			images[i] = loadImage((String)paths.elementAt(i));

		// Data rows are taken strictly in order: row 0 is the action count, then per action one
		// count row followed by that many frame rows.
		frames = new int[((int[])rows.elementAt(0))[0]][][];

		int row = 1;

		for(int a = 0; a < frames.length; ++a){

			frames[a] = new int[((int[])rows.elementAt(row++))[0]][];

			for(int f = 0; f < frames[a].length; ++f)
				frames[a][f] = (int[])rows.elementAt(row++);
		}
	}

	//------------------------------------------------------------------------------

	/**
	 * Draws the frame of action that is current timeMs after it started. With loop the time wraps
	 * around the action's length; without it the last frame is held.
	 */
	public final void drawFrame(Graphics g, int action, long timeMs, int x, int y, boolean loop){

		int length = duration(action);

		// An action whose durations are all 0 has length 0 and is not wrapped, which avoids a
		// modulo by zero.
		if(loop && length > 0)
			timeMs %= length;

		int[][] fs = frames[action];

		int f = 0;

		// t is the end time of frame f. With durations 100, 100, 200 and timeMs 150, frame 1 is
		// drawn; past the end f stays on the last frame.
		for(long t = fs[0][0]; f + 1 < fs.length && t <= timeMs; t += fs[f][0])
			++f;

		int[] p = fs[f];

		// Pieces of seven values follow the duration at index 1; values left over after the last
		// full piece are not drawn.
		for(int i = 1; i + 6 < p.length; i += 7){

			if(images[p[i]] != null)
				g.drawRegion(images[p[i]], p[i + 1], p[i + 2], p[i + 3], p[i + 4], 0, x + p[i + 5], y + p[i + 6], Graphics.TOP | Graphics.LEFT);
		}
	}

	/** True once timeMs has reached the end of action. */
	public final boolean isFinished(int action, int timeMs){

		return timeMs >= duration(action);
	}

	//------------------------------------------------------------------------------

	/** The image cache fills itself as Actors are made, so there is nothing to prepare. */
	public static void setCache(int group){

	}

	/** Drops the shared images; Actors already made keep their own. */
	public static void clearCache(int group){

		cache.clear();
	}

	//------------------------------------------------------------------------------

	private int duration(int action){

		int total = 0;

		for(int f = 0; f < frames[action].length; ++f)
			total += frames[action][f][0];

		return total;
	}

	private static Image loadImage(String path){

		// Only a successful load is cached, so a missing image is tried again by the next Actor
		// and stays null here; drawFrame skips null images.
		Image image = (Image)cache.get(path);

		if(image == null){

			try{

				image = Image.createImage(path);

				cache.put(path, image);
			}catch(Exception e){

				e.printStackTrace();
			}
		}

		return image;
	}
}
