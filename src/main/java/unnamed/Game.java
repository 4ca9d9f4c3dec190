package unnamed;

import HG.Main.Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that buffers input and drives one frame per tick(): repaint, deliver input, update, then
 * pace.
 */
public final class Game extends Canvas{

	public Midlet	midlet;

	public TextRenderer	util;

	public static SaveManager resources;

	public static FontLoader fonts;

	public GameScreen gameScreen = null;

	// When set, tick() repaints the screen every frame.
	public boolean repaintEnabled = true;

	// Key events are stored here and forwarded to the active screen
	// from tick().
	public int pendingKey = 1024;

	/**
	 * 1024 means no event is pending. Each slot holds one event, so a later press or release
	 * before the next tick replaces an earlier one.
	 */
	public int pendingRelease = 1024;

	private int pressX = -1, pressY = -1;

	public static long elapsedMillis = 0L;
	public static long lastTickMillis = 0L;

	public static String[] langStrings = null;



	public Game(Midlet midlet){

		setFullScreenMode(true);

		this.midlet = midlet;
	}


	//------------------------------------------------------------------------------

	public final void initGame(){

		util = new TextRenderer();

		resources = new SaveManager();

		fonts = new FontLoader("/txt/font.dat");

		gameScreen = new GameScreen(this);

		langStrings = resources.loadLines("/txt/lang.data");
	}

	//------------------------------------------------------------------------------

	public final void paint(Graphics g){

		// Before initGame creates gameScreen, only the background is drawn.
		if(gameScreen != null){
			
			TextRenderer.prepare(g);
			
			gameScreen.render(g);
		}else
			ImageLoader.drawBackground(g, 0);
	}

	//------------------------------------------------------------------------------

	// Store key events; they are forwarded to the active screen
	// on the next tick().
	public synchronized final void keyPressed(int key){

		pendingKey = key;
	}

	//------------------------------------------------------------------------------

	public synchronized final void keyReleased(int key){

		pendingRelease = key;
	}

	//------------------------------------------------------------------------------

	// Forward the pending key event to the active screen on the
	// current game frame, then call update() for normal logic.
	public final void tick(){
		final long now = System.currentTimeMillis();
		final long delta = now - lastTickMillis;
		lastTickMillis = now;
		elapsedMillis += delta;

		if(repaintEnabled)
			requestRepaint();

		// Input is delivered before update() so the screen reacts within the same frame. The events
		// are taken and cleared under the lock of the input handlers, so one that comes in while
		// they are delivered waits for the next tick.
		final int key, release, x, y;
		synchronized(this){

			key = pendingKey; release = pendingRelease; x = pressX; y = pressY;

			// Cleared every tick so a single press is delivered once.
			clearInput();
		}

		if(key != 1024)
			gameScreen.keyPressed(key);

		if(release != 1024)
			gameScreen.keyReleased(release);

		if(x != -1 && y != -1)
			gameScreen.pointerPressed(x, y);

		gameScreen.update();

		// Paces ticks to about 100 ms apart. If this tick's work took 30 ms, it sleeps 70 ms.
		final long spent = System.currentTimeMillis() - now;
		if(spent < 100L)
			sleepMillis(100L - spent);
	}

	public final void clearInput(){
		pendingKey = 1024;
		pendingRelease = 1024;
		pressX = -1;
		pressY = -1;
	}

	//------------------------------------------------------------------------------

	public final void requestRepaint() {
		// serviceRepaints waits for the pending paint to finish, so the frame is drawn before this
		// returns.
		repaint();
		serviceRepaints();
	}

	//------------------------------------------------------------------------------

	public static void sleepMillis(long millis) {

		try{

			Thread.sleep(millis);
		}catch(InterruptedException e){

			e.printStackTrace();

			System.out.println("Thread sleep error!");
		}
	}

	//------------------------------------------------------------------------------

	public static void stopGame() {

		Midlet.is_gamerun = false;
	}

	//------------------------------------------------------------------------------

	public static void log(String msg) {

		System.out.println(msg);
	}

	//------------------------------------------------------------------------------

	public synchronized final void pointerPressed(int x, int y){

		// Taps in the bottom 20-pixel strip act as soft keys: x below 160 gives -6 and x above 480
		// gives -7. The middle stays a pointer press.
		if(y >= 340){

			if(x < 160) pendingKey = -6;
			else if(x <= 480){
				this.pressX = x;
				this.pressY = y;
				return;
			} else pendingKey = -7;
		} else {
			this.pressX = x;
			this.pressY = y;
		}
	}

	//------------------------------------------------------------------------------

	public final void pointerDragged(int x, int y) {

	}

	//------------------------------------------------------------------------------

	public synchronized final void pointerReleased(int x, int y){

		if(y >= 340){

			// Releases in the strip split at x 320 instead and always map to a soft key. Releases
			// elsewhere go straight to gameScreen rather than waiting for tick().
			if(x < 320) pendingRelease = -6;
			else pendingRelease = -7;
		} else gameScreen.pointerReleased(x, y);
	}

	//------------------------------------------------------------------------------

	public final void showNotify(){

	}

	//------------------------------------------------------------------------------

	public final void hideNotify(){

		gameScreen.onHide();
	}



}
