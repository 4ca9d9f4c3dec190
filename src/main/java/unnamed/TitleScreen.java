/*
 * Runs the opening sequence as a small state machine. stageOrder lists the states visited in turn
 * (0, 3, 5), and stageIndex walks through it. advanceStage frees the current state's resources
 * through onShow before initialize loads those of the next state. State 0 shows the logo for a
 * fixed number of updates, state 3 asks for the sound choice through the game screen's settings,
 * and state 5 plays the frame sequence described by sequenceTable. After the last stage every
 * resource is released and control passes on through switchScene.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen extends Screen{

	/**
	 * Indexed by stageIndex; once stageIndex reaches its length, advanceStage ends the sequence.
	 */
	private byte[] stageOrder;

	private short stageIndex;

	/**
	 * Counts updates in the timed states; every advance resets it to 0.
	 */
	private short tickCount;

	// Game logo drawn in states 0 and 3
	private Image logoImage;

	// Clip image drawn beneath the logo (states 0, 3 and 6)
	private Image clipImage;

	// State 1: splash image
	private Image logo4Image;

	// State 2: animated logo
	private AnimSprite hornAnimation;

	// State 3: set once a sound choice has been made, so it is handled only once
	private boolean inputLocked;

	// Sequence animation state
	private Image        bgImage;
	/**
	 * Vertical offsets copied into sequenceTable when it is built.
	 */
	private int[]        noteKeys     = {16, 14,  5,  1, -3, -2,  2};
	/**
	 * Also used by drawSequence as markers for lane-type-5 cells, so this array must stay non-null
	 * while state 5 draws.
	 */
	private int[]        laneKeys     = {18, 15, -2,  0};
	/**
	 * Row of sequenceTable currently drawn.
	 */
	private int          frameIndex   = 0;
	/**
	 * 0 means the sequence has not started; the first loop pass in update only records the time.
	 */
	private long         lastFrameTime;
	private Image[]      logoFrames;
	private int[][]      sequenceTable;
	private boolean      animating    = true;
	/**
	 * Minimum time in milliseconds between sequence frames, and the delay of most rows.
	 */
	private int          frameDelay   = 40;

	private Image        askImage;
	private Image        logo51Image;
	private Image        logo52Image;
	private Image        fadeImage;
	/**
	 * Horizontal centres of the three columns, relative to the origin drawSequence is translated
	 * to.
	 */
	private int[]        laneX        = {35, 88, 140};


	public TitleScreen(Game game){

		super(game);

		// This sets the inherited Screen field, not the int frameDelay declared here, which paces
		// state 5.
		super.frameDelay = 1L;
		stageOrder = new byte[]{0, 3, 5};
		state      = 0;
		initialize();
		// Loads askImage and the sequence images up front, so state 3 can draw askImage although
		// initialize never loads it.
		initSequenceTable();
	}

	public void initialize() {
		
		switch(state){
		
			case 0:
				
				try{
					logoImage = Image.createImage("/Gplus/gamelogo.png");
					clipImage = Image.createImage("/Gplus/clip.png");	
				}catch(IOException e){
					e.printStackTrace();
				}
				break;
			
			case 1:
				
				try{
					logo4Image = Image.createImage("/Gplus/logo4.png");
				}catch(IOException e){
					e.printStackTrace();
				}
				break;

			case 2:

				try{
					hornAnimation = new AnimSprite(
						ResourceLoader.load("/logo/hornlogo.anu", false, this),
						0, 0);
					hornAnimation.setAction(0);
					hornAnimation.loopCount = -1;
				}catch(Exception e){
					e.printStackTrace();
				}
				break;

			// Opens the game screen's settings, which state 3 relies on for pointer input.
			case 3:
				// Paired with releaseSettings in onShow. Leaving state 3 through
				// advanceStage keeps the two balanced.
				game.gameScreen.openSettings();
				break;

			case 4:
				break;
		}
	}

	public void render(Graphics g) {
		
		switch(state){
		
			case 0:
				
				ImageLoader.drawBackground(g, 0);
				
				g.drawImage(logoImage, 320, 10, 17);
				// The clip image sits directly under the logo, 10 pixels from the top plus the
				// logo's height.
				g.drawImage(clipImage, 320, logoImage.getHeight() + 10, 17);
				
				break;
			
			case 1:
				
				ImageLoader.drawBackground(g, -1);
				g.drawImage(logo4Image, 320, 180, Graphics.HCENTER | Graphics.VCENTER);
				
				break;

			case 2:

				ImageLoader.drawBackground(g, -1);
				hornAnimation.draw(g, 320, 180);
				hornAnimation.nextFrame();
				break;
				
			case 3:
				
				ImageLoader.drawBackground(g, 0);

				g.drawImage(logoImage, 320, 10, 17);
				g.drawImage(clipImage, 320, logoImage.getHeight() + 10, 17);

				// The prompt is centred horizontally and rests on the bottom edge: a
				// 300-pixel-wide image gives x (640 - 300) >> 1 = 170.
				g.drawImage(askImage,  640 - askImage.getWidth() >> 1, 360 - askImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				break;

			case 5:

				// Run frame animation using drawSequence logic
				if (animating) {
					ImageLoader.drawBackground(g, 0);
					g.drawImage(fadeImage, 0, 76, Graphics.TOP | Graphics.LEFT);
					// drawSequence draws in coordinates relative to (232, 76); the translation is
					// undone right after.
					g.translate(232, 76);
					drawSequence(g);
					g.translate(-232, -76);
				} else {
					// Sequence done, draw black screen
					g.setColor(0x000000);
					g.fillRect(0, 0, 640, 360);
				}
				break;

			case 6:

				ImageLoader.drawBackground(g, 0);

				g.drawImage(clipImage, 320, 90, 17);
				TextRenderer.drawText(g, "\u624b\u673a\u6e38\u620f", -1, 320, 90 + clipImage.getHeight() + 10, 17);
				break;
		}
	}

	public void keyPressed(int key) {

		if (GameScreen.paused) { GameScreen.paused = false; return; }

		switch(state){
		case 3:
			switch(key){
			case -7:
				if (!inputLocked) {
					inputLocked = true;
					SoundManager.getInstance().mute();
				stageIndex++;
				tickCount = 0;
				advanceStage();
				}
				break;
			case -6:
				if (!inputLocked) {
					inputLocked = true;
					SoundManager.getInstance().play("/Gplus/sound1.mid", 1, 50);
				stageIndex++;
				tickCount = 0;
				advanceStage();
				}
				break;
			}
			break;

		case 4:
			stageIndex++;
			tickCount = 0;
			advanceStage();
			break;
		}
	}

	public void keyReleased(int key) {
	}

	public void update() {

		switch(state){
		
			case 0:
				
				tickCount++;
				
				break;
				
			case 1:
				
				tickCount++;
				
				break;
			
			case 2:

				tickCount++;

				break;

			case 4:

				tickCount++;

				break;

			case 5:

				// Run animation in state 5
				while (animating) {
					try {
						Thread.sleep(sequenceTable[frameIndex][6]);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					frameIndex++;
					
					// Control frame rate
					if (lastFrameTime == 0) {
						lastFrameTime = System.currentTimeMillis();
					} else {
						// Keeps at least frameDelay milliseconds between frames, measured from the
						// previous frame's end.
						long frameDuration = System.currentTimeMillis() - lastFrameTime;
						if (frameDuration < frameDelay) {
							try {
								Thread.sleep(frameDelay - frameDuration);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						lastFrameTime = System.currentTimeMillis();
					}
					
					// Check if sequence is complete
					if (frameIndex >= sequenceTable.length) {
						animating = false;
						// Animation done, advance to next stage immediately
						stageIndex++;
						tickCount = 0;
						advanceStage();
					}
					game.requestRepaint();
				}
				break;

			case 6:

				tickCount++;

				break;
		}

		if(state == 0 || state == 1 || state == 6){
			// Use timer to control stage timeout
			if(tickCount > 30){
				stageIndex++;
				tickCount = 0;
				advanceStage();
			}
		}else if(state == 2 && !hornAnimation.finished && tickCount > 30){
			stageIndex++;
			tickCount = 0;
			advanceStage();
		}
	}

	//------------------------------------------------------------------------------

	private void advanceStage() {

		// Must run before state changes, because onShow frees whatever belongs to the
		// current state.
		onShow();

		// More stages remain: switch state and load its resources.
		if (stageIndex < stageOrder.length) {
			state = stageOrder[stageIndex];
			initialize();
		} else {
			// Sequence over: everything is released and control passes on through switchScene.
			state      = 0;
			tickCount  = 0;
			stageOrder = null;
			releaseResources();
			System.gc();
			game.gameScreen.switchScene((byte) 1, (byte) 7,
				false, true);
		}
	}

	/**
	 * Despite its name, this frees only what the current state loaded. State 0 frees nothing, so
	 * the logo and clip images stay loaded for state 3, which draws them again.
	 */
	public void onShow(){
		
		switch(state){
		
			case 0:
				
				break;
			
			case 1:
				
				logo4Image = null;
				break;

			case 2:

				hornAnimation = null;
				break;

			case 3:

				game.gameScreen.releaseSettings();
				break;

			case 4:

				break;

			case 6:

				clipImage = null;
				break;
		}
	}

	public void onHide() {
	}

	public void pointerPressed(int x, int y) {

		if (GameScreen.paused) { GameScreen.paused = false; return; }

		switch (state) {
		case 3:
			// A press that the settings do not handle skips past the sound prompt. Unlike the
			// keys, this path does not set inputLocked.
			if (!game.gameScreen.handleSettingsPointer(x, y)) {
				stageIndex++;
				tickCount = 0;
				advanceStage();
			}
			break;

		default:
			break;
		}
	}

	public void pointerReleased(int x, int y) {

	}

	public String getImagePath(String path, int index) {

		String result = null;

		// Returns the image path for the horn logo animation, and null for any other path.
		if (path.equals("/logo/hornlogo.anu")) {
			result = "/logo/horngame.png";
		}

		return result;
	}

	//------------------------------------------------------------------------------

	private void initSequenceTable() {
		// Resetting lastFrameTime makes the first pass of the state-5 loop only record the time.
		lastFrameTime = 0L;
		logo51Image = null;
		logo52Image = null;
		bgImage = null;

		// Each row: three (image, offset) pairs for the lanes, then the frame delay
		sequenceTable = new int[][] {
			{2, noteKeys[6], 0, noteKeys[6], 1, noteKeys[6], 500},

			{2, noteKeys[2], 0, noteKeys[2], 1, noteKeys[2], frameDelay},
			{2, noteKeys[1], 0, noteKeys[1], 1, noteKeys[1], frameDelay},
			{2, noteKeys[0], 0, noteKeys[0], 1, noteKeys[0], frameDelay, 2},

			{-1, laneKeys[0], -1, laneKeys[0], -1, laneKeys[0], frameDelay},

			{-1, laneKeys[0],  5, laneKeys[0], -1, laneKeys[0], frameDelay},
			{-1, laneKeys[0],  5, laneKeys[1], -1, laneKeys[0], frameDelay},
			{-1, laneKeys[0],  5, laneKeys[2], -1, laneKeys[0], frameDelay},
			{-1, laneKeys[0],  5, laneKeys[3], -1, laneKeys[0], frameDelay},

			{-1, laneKeys[0],  5, laneKeys[0], -1, laneKeys[0], frameDelay},
			{-1, laneKeys[0],  5, laneKeys[1],  5, laneKeys[0], frameDelay, 1},
			{-1, laneKeys[0],  5, laneKeys[2],  5, laneKeys[1], frameDelay},

			{5, laneKeys[0], 5, laneKeys[3], 5, laneKeys[2], frameDelay},
			{5, laneKeys[1], 5, laneKeys[0], 5, laneKeys[3], frameDelay},
			{5, laneKeys[2], 5, laneKeys[1], 5, laneKeys[0], frameDelay},
			{5, laneKeys[3], 5, laneKeys[2], 5, laneKeys[1], frameDelay},
			{5, laneKeys[0], 5, laneKeys[3], 5, laneKeys[2], frameDelay},
			{5, laneKeys[1], 5, laneKeys[0], 5, laneKeys[3], frameDelay},

			{5, laneKeys[2], 2, noteKeys[0], 5, laneKeys[0], frameDelay},
			{5, laneKeys[3], 2, noteKeys[1], 5, laneKeys[1], frameDelay},
			{5, laneKeys[0], 2, noteKeys[2], 5, laneKeys[2], frameDelay},
			{5, laneKeys[1], 2, noteKeys[3], 5, laneKeys[3], frameDelay},
			{5, laneKeys[2], 2, noteKeys[4], 5, laneKeys[0], frameDelay},
			{5, laneKeys[3], 2, noteKeys[5], 5, laneKeys[1], frameDelay},

			{3, noteKeys[0], 2, noteKeys[6], 5, laneKeys[2], frameDelay},
			{3, noteKeys[1], 2, noteKeys[6], 5, laneKeys[3], frameDelay},
			{3, noteKeys[2], 2, noteKeys[6], 5, laneKeys[0], frameDelay},
			{3, noteKeys[3], 2, noteKeys[6], 5, laneKeys[1], frameDelay},
			{3, noteKeys[4], 2, noteKeys[6], 5, laneKeys[2], frameDelay},
			{3, noteKeys[5], 2, noteKeys[6], 5, laneKeys[3], frameDelay},

			{4, noteKeys[0], 2, noteKeys[6], 3, noteKeys[6], frameDelay},
			{4, noteKeys[1], 2, noteKeys[6], 3, noteKeys[6], frameDelay},
			{4, noteKeys[2], 2, noteKeys[6], 3, noteKeys[6], frameDelay},

			// Final frame, delay 1000
			{4, noteKeys[6], 2, noteKeys[6], 3, noteKeys[6], 1000}
		};
		// Load all required images
		loadImages();
	}


	private void loadImages() {
		// A failure stops at the first image that cannot be loaded, leaving it and all later
		// images null.
		try{
			askImage    = Image.createImage("/Gplus/soundAsk.png");
			bgImage     = Image.createImage("/Gplus/bg.png");
			logoFrames  = new Image[6];

			for (int i = 0; i < 6; i++) {
				logoFrames[i] = Image.createImage("/Gplus/logo" + i + ".png");
			}

			logo51Image = Image.createImage("/Gplus/logo51.png");
			logo52Image = Image.createImage("/Gplus/logo52.png");
			fadeImage   = Image.createImage("/Gplus/transbk.png");
		} catch (IOException e) {
			System.out.println("there is a error when init");
			e.printStackTrace();
		}
	}
	
	
	private void drawSequence(Graphics g) {
		
		// Draw background image
		g.drawImage(bgImage, 0, 0, 0);
		
		// Draw three columns
		for (int col = 0; col < 3; col++) {
			// Lane type -1 leaves this column empty.
			if (sequenceTable[frameIndex][col * 2] == -1) {
				continue; // Skip empty cell
			}
			
			int x = laneX[col];
			
			// Handle special column positions
			if (sequenceTable[frameIndex][col * 2] == 3) {
				x = laneX[0]; // Column 0
			} else if (sequenceTable[frameIndex][col * 2] == 4) {
				x = laneX[2]; // Column 2
			}
			
			// Lane type 5 draws one of the fixed logo images, chosen by the offset value
			if (sequenceTable[frameIndex][col * 2] == 5) {
                int[] xOffsets = {0, -1, -1};
                // Offset laneKeys[0] draws logo51 at y 73. laneKeys[1] draws logoFrames[5] centred
                // at y 100. laneKeys[2] draws logo52 at y 72. laneKeys[3] (0) draws nothing.
                if (sequenceTable[frameIndex][col * 2 + 1] == laneKeys[0]) {
                    g.drawImage(logo51Image, x + xOffsets[col], 73, Graphics.TOP | Graphics.HCENTER);
                } else if (sequenceTable[frameIndex][col * 2 + 1] == laneKeys[1]) {
                	 g.drawImage(logoFrames[sequenceTable[frameIndex][col * 2]], x, 100, g.HCENTER | g.VCENTER);
                } else if (sequenceTable[frameIndex][col * 2 + 1] == laneKeys[2]) {
                    g.drawImage(logo52Image, x + xOffsets[col], 72, Graphics.TOP | Graphics.HCENTER);
                }
			}else {
				// Other types draw logoFrames[type] centred at 100 plus the offset: row {2, 5,
				// ...} puts logoFrames[2] at (35, 105) in translated coordinates.
				g.drawImage(logoFrames[sequenceTable[frameIndex][col * 2]], x, sequenceTable[frameIndex][col * 2 + 1] + 100, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}
	
	
	/**
	 * Releases all images and tables, resets the animation state
	 * and releases the sound manager.
	 */
	private void releaseResources() {
		// Resetting frameIndex and lastFrameTime lets a later sequence start from its first row.
		frameIndex   = 0;
		lastFrameTime = 0;
		bgImage = null;
		noteKeys = null;
		laneKeys = null;
		logoFrames = null;
		sequenceTable = null;
		askImage = null;
		logo51Image = null;
		logo52Image = null;
		fadeImage = null;
		laneX = null;
		logoImage = null;
		clipImage = null;
		SoundManager.getInstance().release();
	}
}
