package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 地图图层：一行图块，横向可滚动。
 * 图层文件 dataPrefix + id + ".dat"(SaveManager.readData)：第一行 "tileSize tileHeight offsetY"，
 * 第二行每列一个图块序号(-1 为空)。图块图片 dir + "/tile" + id + ".png" 为一行横排的 tileSize 宽图块。
 * 图片放在共享缓存中，release() 释放。
 */
public final class LevelMap {
    private static Hashtable cache = new Hashtable();

    public int tileCount = 0;
    public int tileSize = 0;
    private int tileHeight = 0;
    private int offsetY = 0;
    private int[] tiles = null;
    private Image tileImage = null;

    /** 战斗图层：/map/layerN.dat 与 /map/tileN.png。 */
    public LevelMap(Game game, int id, boolean flag) {
        this(game, "/map/layer", "/map", id, flag);
    }

    public LevelMap(Game game, String dataPrefix, String dir, int id, boolean flag) {
        int[][] rows = Game.resources.readData(dataPrefix + id + ".dat");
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
                e.printStackTrace();
            }
        }
    }

    /** 以 (x, y) 为图层左上角绘制可见的图块，绘制后恢复原裁剪区。 */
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
            if (tiles[i] < 0 || tx + tileSize <= 0 || tx >= 640) {
                continue;
            }
            g.setClip(tx, y + offsetY, tileSize, tileHeight);
            g.drawImage(tileImage, tx - tiles[i] * tileSize, y + offsetY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** 释放共享的图块图片缓存。 */
    public static void release() {
        cache.clear();
    }
}
