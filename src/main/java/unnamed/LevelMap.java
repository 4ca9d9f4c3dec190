package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map layer: one row of tiles, tileCount columns of tileSize pixels. The file dataPrefix + id +
 * ".dat" (SaveManager.readData) has the row "tileSize tileHeight offsetY" and then one tile number
 * per column (-1 = empty). The tiles are cells of tileSize pixels side by side in dir + "/tile" +
 * id + ".png", drawn offsetY below the layer's top. Tile images are kept in a shared cache that
 * release() empties.
 */
public final class LevelMap {
    /**
     * Keyed by image path and shared by every layer. release only clears the cache; layers keep
     * the images they already hold.
     */
    private static Hashtable cache = new Hashtable();

    public int tileCount = 0;
    public int tileSize = 0;
    private int tileHeight = 0;
    private int offsetY = 0;
    private int[] tiles = null;
    private Image tileImage = null;

    /** A battle layer: /map/layerN.dat and /map/tileN.png. */
    public LevelMap(Game game, int id, boolean flag) {
        this(game, "/map/layer", "/map", id, flag);
    }

    public LevelMap(Game game, String dataPrefix, String dir, int id, boolean flag) {
        int[][] rows = Game.resources.readData(dataPrefix + id + ".dat");
        // Row 0 is the header, and row 1 holds one tile number per column, so the file sets
        // tileCount.
        tileSize = rows[0][0];
        tileHeight = rows[0][1];
        offsetY = rows[0][2];
        tiles = rows[1];
        tileCount = tiles.length;
        String path = dir + "/tile" + id + ".png";
        tileImage = (Image) cache.get(path);
        if (tileImage == null) {
            try {
                tileImage = Image.createImage(path);
                cache.put(path, tileImage);
            } catch (IOException e) {
                // When loading fails, tileImage stays null and draw does nothing.
                e.printStackTrace();
            }
        }
    }

    /** Draws the visible tiles with the layer's top left at (x, y); the clip is restored. */
    public void draw(Graphics g, int x, int y) {
        if (tileImage == null) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        for (int i = 0; i < tileCount; ++i) {
            int tx = x + i * tileSize;
            // Skips empty cells and columns wholly off the 640 px screen. A 32 px tile at tx = -32
            // ends at 0 and is skipped.
            if (tiles[i] < 0 || tx + tileSize <= 0 || tx >= 640) {
                continue;
            }
            // setClip replaces the caller's clip rather than narrowing it, so tiles can draw
            // outside a smaller caller clip.
            g.setClip(tx, y + offsetY, tileSize, tileHeight);
            // Shifting the sheet left by the tile number in cells puts that cell under the clip:
            // tile 3 of 32 px is drawn at tx - 96.
            g.drawImage(tileImage, tx - tiles[i] * tileSize, y + offsetY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Frees the shared tile images. */
    public static void release() {
        cache.clear();
    }
}
