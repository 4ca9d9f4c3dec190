package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one sequence of an .anu file, one nextFrame() per game frame. The usual call order is
 * draw, nextFrame, then a test of finished, which stays true while the sequence is still running
 * and turns false once a play-once sequence has ended.
 */
public class AnimSprite{

	private FontDialog data = null;

	public int currentSequence = 0;

	public int frameIndex = 0;

	public int frameTotal = 0;

	// -1 plays the sequence once and holds its last frame; 0 loops it forever; n > 0 plays n
	// more passes and then stops.
	public int loopCount = -1;

	// True while the sequence runs; false once it has stopped. Only AnimSprite writes it.
	public boolean finished = false;

	private int tickCount = 0;


	/**
	 * Starts idle on the first frame of sequence 0; setAction starts a sequence playing. (x, y) is
	 * only a starting position: every draw passes its own.
	 */
	public AnimSprite(FontDialog data, int x, int y){

		this.data = data;

		// Taking the length of sequence 0 lets draw and nextFrame work before any setAction.
		frameTotal = data.frames[0].length;
	}

	//------------------------------------------------------------------------------

	/** Selects sequence seq, goes to its first frame and starts playing it once. */
	public final void setAction(int seq){

		currentSequence = seq;

		frameTotal = data.frames[seq].length;

		loopCount = -1;

		// Set before play() so that play() restarts the sequence as a running one.
		finished = true;

		play();
	}

	/**
	 * Rewinds the current sequence to its first frame; a running sprite plays it again, a
	 * stopped one stays stopped until the next setAction, so a rewound effect plays only when
	 * asked.
	 */
	public final void play(){

		frameIndex = 0;

		tickCount = 0;
	}

	/**
	 * frame must be below frameTotal; it is not checked here.
	 */
	public final void setFrame(int frame){

		frameIndex = frame;

		tickCount = 0;
	}

	public final int getSequenceCount(){

		return data.frames.length;
	}

	//------------------------------------------------------------------------------

	/** Steps one game frame. A stopped sprite stays on its last frame. */
	public final void nextFrame(){

		if(!finished)
			return;

		// A frame lasts as many ticks as its duration column says (0 counts as 1).
		if(++tickCount < data.frames[currentSequence][frameIndex][0])
			return;

		tickCount = 0;

		// Example: a sequence started with loopCount 2 plays three passes; the counter goes 2, 1,
		// then -1, and the third end stops it.
		if(frameIndex + 1 < frameTotal){

			++frameIndex;
		}else if(loopCount == 0){

			frameIndex = 0;
		}else if(loopCount > 0){

			// The last extra pass plays like a -1 one.
			if(--loopCount == 0)
				loopCount = -1;

			frameIndex = 0;
		}else{

			// The sprite stops on its last frame, which draw keeps showing.
			finished = false;
		}
	}

	//------------------------------------------------------------------------------

	/** Draws the current frame with its anchor at (x, y), inside the caller's clip. */
	public final void draw(Graphics g, int x, int y){

		data.drawFrame(g, currentSequence, frameIndex, x, y);
	}
}
