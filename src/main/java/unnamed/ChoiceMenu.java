/*
 * Plays a scripted dialogue: open stores a script whose rows each name an image, a side (0 or 1),
 * a text line and an optional speaker name, and the host game's TextRenderer shows the text. Each
 * time a row becomes current, layoutPending is set, and prepareLine must run before drawScript
 * draws anything. prepareLine queues the row's text and places the dialog box and the image's
 * start point for that side. drawScript then slides the image in and draws the box, name, text and
 * a blinking skip icon. handleKey moves through the rows and sets finished after the last one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceMenu{

	private Screen host = null;

	private AnimSprite dialogAnim = null;

	private AnimSprite skipAnim = null;

	/**
	 * Used only to blink the skip icon; drawScript keeps it in 0..9.
	 */
	private int tickCount = 0;

	private AnimSprite pushAnim = null;

	private int dialogX = 0;

	private int dialogY = 0;

	private int boxX = 0;

	private int boxY = 0;

	/**
	 * clipX and clipY are the current top-left corner of the sliding image, used both as its clip
	 * rectangle and as its draw point.
	 */
	private int clipX = 0;

	private int clipY = 0;

	private int textLeft = 0;

	private int textTop = 0;

	/**
	 * Each row holds: [0] an index into images (out of range or a null entry means no image), [1]
	 * side 0 or 1, [2] an index into lines, and [3] an index into Game.langStrings for the name,
	 * or -1 for no name.
	 */
	private int[][] script = null;

	public String[] lines = null;

	private Image[] images = null;

	public int lineIndex = 0;

	private boolean slidingIn = false;

	/**
	 * True from open or a row change until prepareLine lays the row out; drawScript draws nothing
	 * while it is set.
	 */
	public boolean layoutPending = false;

	/**
	 * Starts true, so the menu counts as done until open is called.
	 */
	public boolean finished = true;


	public ChoiceMenu(Screen host, AudioPlayer ap){

		try{

			this.host = host;

			// If any load throws, the exception is printed and every sprite after it stays null.
			dialogAnim = new AnimSprite(ResourceLoader.load("/menu/dialog.anu", false, this.host), 0, 0);
			
			dialogAnim.setAction(0);
			dialogAnim.loopCount = -1;

			skipAnim = new AnimSprite(ResourceLoader.load("/menu/Text_skip.anu", false, this.host), 0, 0);
			
			skipAnim.setAction(0);
			skipAnim.loopCount = -1;

			pushAnim = new AnimSprite(ResourceLoader.load("/menu/DialogPush5.anu", false, this.host), 0, 0);
			
			pushAnim.setAction(0);
			pushAnim.loopCount = -1;
		}catch(Exception e){

			e.printStackTrace();
		}
	}

	//------------------------------------------------------------------------------

	public final void open(int[][] script, String[] lines, Image[] images){

		this.script = script;

		this.lines = lines;

		this.images = images;

		finished = false;

		layoutPending = true;

		// handleKey only advances a row once this renderer flag is false again.
		host.game.util.waiting = true;

		lineIndex = 0;
		
		tickCount = 0;

		// prepareLine moves boxX and boxY for each row, but dialogX, dialogY and the text origin
		// keep these values.
		dialogX = 320;
		
		dialogY = 360;
		
		boxX = 10;
		
		boxY = 288;

		textLeft = 7;
		
		textTop = 311;
	}

	//------------------------------------------------------------------------------

	public final void drawScript(Graphics g){

		if(!layoutPending){

			if(slidingIn){

				// The image slides 10 pixels per drawn frame. Side 0 enters from the left and
				// stops at x 0. Side 1 enters from the right and stops flush with the right edge:
				// a 200-pixel-wide image goes 640, 630, ... down to 440.
				switch(script[lineIndex][1]){

					case 0:
						
						clipX = (clipX + 10) >= 0 ? 0 : clipX + 10;
						
						break;
					
					case 1:
						
						clipX = (clipX - 10) <= 640 - images[script[lineIndex][0]].getWidth() ? 640 - images[script[lineIndex][0]].getWidth() : clipX - 10;
						
						break;
				}

				g.setClip(clipX, clipY, images[script[lineIndex][0]].getWidth(), images[script[lineIndex][0]].getHeight());
				
				g.drawImage(images[script[lineIndex][0]], clipX, clipY, 20);
			}
			
			ImageLoader.resetClip(g);
			
			// The strip starts at y 306, which is also the line prepareLine aligns the image's
			// bottom to (clipY = 306 - height).
			ImageLoader.drawMask(g, 0, 306, 640, 360);
			
			dialogAnim.draw(g, dialogX, dialogY);
			
			dialogAnim.nextFrame();

			int nameIdx = script[lineIndex][3];
			
			if(nameIdx != -1){

				g.setColor(-1);
				
				Game.fonts.drawString(g, Game.langStrings[nameIdx], boxX + 25, boxY, 17);
			}

			TextRenderer.prepare(g);
			
			host.game.util.drawText(g, -1, 0xFFFF00);
			
			// tickCount cycles 0..9, so the skip icon shows on 5 of every 10 frames.
			++tickCount;
			
			tickCount %= 10;
			
			if(tickCount >= 5){
				
				ImageLoader.resetClip(g);
				
				skipAnim.draw(g, 620, 358);
			}
		}
	}

	//------------------------------------------------------------------------------

	public final void prepareLine(){

		if(layoutPending){

			// Queues the row's text in a 530-pixel-wide area at the fixed text origin.
			host.game.util.show(lines[script[lineIndex][2]], textLeft, textTop, 530, 2);

			// The image slides in only when the row's index is in range and its entry is not null;
			// otherwise only the box is repositioned.
			if(images != null && script[lineIndex][0] >= 0 && script[lineIndex][0] < images.length && images[script[lineIndex][0]] != null){

				slidingIn = true;

				switch(script[lineIndex][1]){

					case 0:
						
						dialogAnim.setAction(0);
						dialogAnim.loopCount = -1;
						
						boxX = 576;
						boxY = 295;

						// Starts the image just off-screen on the side it will slide in from.
						clipX = -images[script[lineIndex][0]].getWidth();
						clipY = 306 - images[script[lineIndex][0]].getHeight();

						break;

					case 1:
						
						dialogAnim.setAction(1);
						dialogAnim.loopCount = -1;
						
						boxX = 14;
						boxY = 295;
						
						clipX = 640;
						clipY = 306 - images[script[lineIndex][0]].getHeight();
						
						break;
				}
			}else{

				slidingIn = false;

				switch(script[lineIndex][1]){

					case 0:
						
						dialogAnim.setAction(0);
						dialogAnim.loopCount = -1;
						
						boxX = 578;
						boxY = 295;
						
						break;

					case 1:
						
						dialogAnim.setAction(1);
						dialogAnim.loopCount = -1;
						
						boxX = 14;
						boxY = 295;
						
						break;
				}
			}

			layoutPending = false;
		}
	}

	//------------------------------------------------------------------------------

	public final void handleKey(int key){

		switch(key){

			// -7 ends the dialogue at once.
			case -7:
				
				finished = true;
				
				break;

			case -5:
			case -2:
			case 53:
				
				// Confirm keys advance only when the current text has fully shown and the renderer
				// is not waiting; nextLine is called in every case.
				if(host.game.util.isFinished() && !host.game.util.waiting){

					++lineIndex;

					// Past the last row, finished is set instead of laying out a row beyond the
					// end of script.
					if(lineIndex < script.length)
						layoutPending = true;
					else
						finished = true;
				}

				host.game.util.nextLine();
				
				break;
		}
	}

	/**
	 * Taps below y 306, the dialog strip, act as the confirm key 53.
	 */
	public final void onLowPointer(int y){

		if(y > 306)

			handleKey(53);
	}

	/**
	 * Drops the script data; open must be called again before drawScript or prepareLine runs.
	 */
	public final void releaseScript(){

		script = null;

		lines = null;

		images = null;
	}

	//------------------------------------------------------------------------------

	private static int textCursorX = 0;

	/**
	 * Draws one line in a clip box two line-heights tall. If the text plus twice the spacing does
	 * not fit, the text scrolls left 3 pixels per call and restarts at x + width once it has left
	 * the box. With x 0, width 100 and text width 150, the cursor runs 100, 97, ... until the next
	 * step would reach -150, then jumps back to 100. Otherwise the text is centred: width 100 and
	 * text width 60 give x + 20.
	 */
	public static void drawCenteredText(Graphics g, String text, int color, int x, int y, int width) {

		int textWidth = TextRenderer.textWidth(text);
		
		boolean needsScroll = false;

		needsScroll = textWidth + (TextRenderer.getSpacing() << 1) >= width;

		if(needsScroll)
			textCursorX = textCursorX - 3 <= x - textWidth ? x + width : textCursorX - 3;
		else
			textCursorX = x + (width - textWidth >> 1);

		g.setClip(x, y, width, TextRenderer.getLineHeight() << 1);
		
		g.setColor(color);
		
		g.drawString(text, textCursorX, y, 20);
	}

	//------------------------------------------------------------------------------

	public static void setTextOffset(int base, int offset){

		// Sets the single static cursor that every drawCenteredText call shares and scrolls from.
		textCursorX = base + offset;
	}



}
