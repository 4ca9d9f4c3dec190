package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The story's dialogue tables, played by ChoiceMenu.open(scenes[sceneIndex], texts,
 * portraits). A script row is {portrait index into portraits or -1, side 0 or 1, index into texts,
 * index into Game.langStrings for the name or -1, expression sequence for VillageScene's faces}.
 *
 * /txt/dialog.dat holds the scripts in order, each a row "rowCount" followed by its rows;
 * /txt/dialog.txt holds the texts, one a line.
 */
public final class DialogScript{

	// The script selected by the last play(); shared by every DialogScript.
	public static int sceneIndex = 0;

	public int[][][] scenes = null;

	public String[] texts = null;

	public Image[] portraits = null;


	public DialogScript(Game game) throws IOException{

		texts = Game.resources.loadLines("/txt/dialog.txt");

		int[][] rows = Game.resources.readData("/txt/dialog.dat");

		int count = 0;

		// The first pass only counts scripts, stepping over each count row and its rows. With
		// counts 2 and 3, the scripts start at rows 0 and 3.
		for(int row = 0; row < rows.length; row += rows[row][0] + 1)
			++count;

		scenes = new int[count][][];

		int row = 0;

		for(int s = 0; s < count; ++s){

			// Script rows are the arrays readData returned, not copies.
			scenes[s] = new int[rows[row++][0]][];

			for(int r = 0; r < scenes[s].length; ++r)
				scenes[s][r] = rows[row++];
		}

		// A script's portrait index 0, 1 or 2 refers to this order.
		portraits = new Image[]{Image.createImage("/game/WuKong.png"), Image.createImage("/game/SanZang.png"), Image.createImage("/village/head_guanyin.png")};
	}

	//------------------------------------------------------------------------------

	/** Selects script n; the caller then hands scenes[sceneIndex] to ChoiceMenu. */
	public final void play(int n){

		// sceneIndex is static, so every DialogScript sees the last script selected.
		sceneIndex = n;
	}

	/** Ends the current script; the object can play the next one. */
	public final void close(){

		sceneIndex = 0;
	}
}
