package unnamed;

/**
 * A sprite over a FontDialog that plays a sequence a given number of times, such as the lose
 * banner.
 */
public final class DialogBox extends AnimSprite{


	public DialogBox(FontDialog data){

		super(data, 0, 0);
	}

	//------------------------------------------------------------------------------

	/** Plays sequence seq from its first frame, passes times in all; finished turns false after. */
	public final void start(int seq, int passes){

		setAction(seq);

		// passes 3 sets loopCount 2, which plays three passes; 1 or less plays once.
		loopCount = passes > 1 ? passes - 1 : -1;
	}
}
