package unnamed;

/**
 * The keys held in battle as one bit mask. Directions -1..-4 are bits 0-3, the digits '0'..'9'
 * bits 4-13, '*' and '#' bits 14 and 15, the left soft key (-6) 65536, the right soft key (-7)
 * 131072 and fire (-5) 262144.
 */
public final class InputState {

	private static int held = 0;

	public static void press(int keyCode) {

		held |= bit(keyCode);
	}

	public static void release(int keyCode) {

		held &= ~bit(keyCode);
	}

	public static void clear() {

		held = 0;
	}

	/**
	 * Called once a frame before the keys are read. Presses and releases change the mask at
	 * once, so nothing is carried over between frames.
	 */
	public static void update() {
	}

	public static boolean isHeld(int mask) {

		// True when any key of the mask is held, not only when all of them are.
		return (held & mask) != 0;
	}

	private static int bit(int keyCode) {

		// -1 gives bit 0 and -4 gives bit 3.
		if(keyCode >= -4 && keyCode <= -1) return 1 << (-keyCode - 1);
		// '5' gives 1 << 9.
		if(keyCode >= '0' && keyCode <= '9') return 1 << (4 + keyCode - '0');
		switch(keyCode){
			case '*': return 1 << 14;
			case '#': return 1 << 15;
			case -6: return 1 << 16;
			case -7: return 1 << 17;
			case -5: return 1 << 18;
		}
		// Other key codes map to 0, so press and release leave the mask unchanged.
		return 0;
	}
}
