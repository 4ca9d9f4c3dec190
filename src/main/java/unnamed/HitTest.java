package unnamed;

/** Point-in-rectangle test for touch input. */
public final class HitTest {

	/** True when (px, py) lies inside the rectangle (x, y, w, h). */
	public static boolean contains(int px, int py, int x, int y, int w, int h) {

		// Half-open: px == x + w or py == y + h is outside, so neighbouring rectangles never both
		// match.
		return px >= x && px < x + w && py >= y && py < y + h;
	}
}
