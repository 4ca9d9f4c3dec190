package unnamed;

import java.util.Random;

/** Shared random numbers. */
public final class RandomUtil {

	/**
	 * A single generator shared by every caller.
	 */
	private static final Random random = new Random();

	/** A uniform number from min to max, both included. */
	public static int nextInt(int min, int max) {

		// max must not be below min. Example: nextInt(1, 6) takes a remainder from -5 to 5, abs
		// gives 0..5, and adding 1 gives 1..6.
		return min + Math.abs(random.nextInt() % (max - min + 1));
	}
}
