/*
 * Holds game-wide settings and progress as static fields, together with fixed lookup tables that
 * each have 20 rows.
 */
package unnamed;

public final class GameConfig{

	public static boolean continueAvailable = false;

	public static int storyStep = 0;

	public static int pathFrom = 0;

	public static int dialogSource = 0;

	public static int difficulty = 1;

	public static int currentLevel = 0;

	public static int pathTarget = -1;

	public static int dialogTrigger = -1;

	public static long totalMillis = 0L;

	public static int cameraY = 0;

	public static final byte[][] mapIds = {
		{1, 2, -1}, {0, 0, 1}, {3, 5, 6}, {1, 2, -1},
		{2, 3, 4}, {2, 3, 4}, {3, 5, 6}, {0, 0, 1},
		{1, 2, -1}, {3, 5, 6}, {2, 3, 4}, {3, 5, 6},
		{2, 3, 4}, {4, 7, 8}, {4, 7, 8}, {1, 2, -1},
		{3, 5, 6}, {2, 3, 4}, {5, -1, 9}, {5, -1, 9}
	};

	/**
	 * The first eleven entries rise in steps of 5 from 10 to 60; the remaining nine are -1.
	 */
	public static final byte[] laneTypes = {10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, -1, -1, -1, -1, -1, -1, -1, -1, -1};

	/**
	 * Rows differ in length, from two to six ids, so code reading them must use each row's own
	 * length.
	 */
	public static final int[][] actorIds = {
		{1, 20, 16, 14, 29}, {14, 10, 20, 1, 5}, {14, 5, 23, 25}, {14, 5, 20, 16, 23},
		{21, 22, 14, 1, 23}, {14, 21, 22, 5, 10, 30}, {30, 20, 14, 16, 23}, {14, 34, 20, 42},
		{10, 20, 34, 30}, {14, 5, 20, 16, 23, 42}, {14, 1, 23}, {1, 16, 21, 22, 43},
		{23, 21, 22, 20}, {14, 5, 34, 20, 38}, {30, 10, 21, 22, 14}, {20, 1, 43},
		{38, 30, 23, 44}, {34, 10, 21, 22, 20}, {38, 23, 34, 42}, {45, 34}
	};

	/**
	 * Twenty rows of three flags. Unlike the tables above, this field is not final, so the whole
	 * table can be replaced at run time.
	 */
	public static boolean[][] levelFlags = {
		{true, true, true}, {true, true, false}, {false, true, false}, {false, true, false},
		{false, true, false}, {false, true, false}, {false, true, false}, {false, true, false},
		{false, true, false}, {false, true, false}, {false, true, false}, {false, true, false},
		{false, true, false}, {false, true, false}, {false, true, false}, {false, true, false},
		{false, true, false}, {false, true, false}, {false, true, false}, {false, true, false}
	};

}
