/*
 * Hosts the active scene, runs the transitions between scenes, and adds a help overlay and a
 * volume-settings overlay on top of them. switchScene stores the outgoing scene in previousScene,
 * builds or reuses the incoming one and arms the transition. The next update initializes the new
 * scene and releases the old one. render draws the old scene, the transition or the new scene
 * depending on that state. Rendering, updating and input all stop while the display is narrower
 * than 640 pixels, or while paused is set. Input also stops during a transition, and a key or tap
 * during the post-transition overlay only dismisses it. loadHelp must run before any help render
 * or input handler, and loadSettings (called from initialize) before settings are drawn.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen
{
	/**
	 * Receives render, update, key and pointer calls only when no transition is active and no
	 * overlay is showing.
	 */
	public Screen scene = null;
	/**
	 * The outgoing scene from the last switchScene. It is drawn during type 0 transitions and
	 * under scene when keepPrevious is set, and update drops it once the transition completes.
	 */
	public Screen previousScene = null;
	/**
	 * Shared by all switches: switchScene changes its type and resets it instead of creating a new
	 * one.
	 */
	public Transition transition = null;

	/**
	 * Created on the first switch to scene id 3 and reused by every later one, so its state
	 * survives leaving and re-entering the battle.
	 */
	public BattleScene battleScene = null;

	/**
	 * Static flag: when set, the next transition update calls transition.start and finish instead
	 * of scene.initialize, then clears the flag.
	 */
	public static boolean pendingUpdate = false;
	/**
	 * Only checked inside the pendingUpdate branch, where it makes battleScene reload its
	 * resources once before the flag is cleared.
	 */
	public static boolean saveRequested = false;

	/**
	 * When set, previousScene is drawn beneath scene and is never released by update.
	 */
	private boolean keepPrevious = false;
	/**
	 * After a transition, blocks scene updates and input until any key press or pointer press
	 * clears it.
	 */
	private boolean showOverlay = false;
	/**
	 * Counts 0 to 9 while the overlay shows; drives the blinking prompt.
	 */
	private int frameCounter = 0;
	/**
	 * Cleared for scene ids 4 and 5 so update keeps previousScene alive.
	 */
	private boolean releasePrevious = true;

	// game help
	public static boolean paused = false;
	public static boolean helpVisible = true;
	/**
	 * Current help page, kept within 0 to 10 by handleHelpKey.
	 */
	public static int helpPage = 0;
	/**
	 * Panel animation whose action follows the page group: pages 0–2 use actions 0–2, pages 3–6
	 * action 3, pages 7–9 action 4, page 10 action 5.
	 */
	private AnimSprite helpPanel = null;
	private Actor helpAnimation = null;
	private AnimSprite dragonSprite = null;
	private AnimSprite guanyinSprite = null;
	private AnimSprite earthGodSprite = null;
	private AnimSprite laoziSprite = null;
	private AnimSprite eatItemEffect = null;

	private Image helpImage = null;
	/**
	 * Horizontal strip of 15 equal-width digit cells; renderHelpNumbers clips one cell at a time.
	 */
	private Image numberImage = null;

	private int centerX = 0;
	private int centerY = 0;
	private int panelX = 0;
	private int panelY = 0;

	/**
	 * Width of one cell of numberImage. For example, a 150-pixel-wide strip gives 10.
	 */
	private int digitWidth = 0;
	private int digitX = 0;
	private int digitY = 0;
	private int pageY = 0;
	private int iconX = 128;
	private int iconY = 225;
	private int iconWidth = 384;

	/**
	 * Animation index passed to helpAnimation. Each HeroActor.facing value owns a block of 13
	 * indices, so facing 1 turns index 4 into 17.
	 */
	private static int animTime = 0;
	private long animStartTime = 0;
	private static int animX = 0;

	/**
	 * Vertical offset added to the y of 180 when drawing help animations.
	 */
	private static int animYOffset = 15;

	private int helpImageWidth = 0;
	private int helpImageFrameHeight = 0;

	/**
	 * Two {x, y, width, height} hit boxes on the page-number row: the left one goes to the
	 * previous page and the right one to the next.
	 */
	private int[][] buttonRects = null;

	private AnimSprite settingsSprite = null;
	private Image volumeImage = null;
	/**
	 * Working copy of the volume (0 to 100 in steps of 25); it reaches SoundManager only in
	 * closeSettings.
	 */
	private int volumeLevel = 0;

	public static boolean settingsVisible = false;
	private static boolean soundOn = false;

	/**
	 * Static {x, y, width, height} tap area, centred on (320, 180) and sized to volumeImage.
	 */
	private static int[] volumeRect = null;

	public GameScreen(Game pGame)
	{
		super(pGame);
		initialize();
	}

	/**
	 * ButtonBar and the transition are set up before the title scene is created. Settings assets
	 * load here, so they exist before any settings overlay opens.
	 */
	public final void initialize()
	{
		ButtonBar.init();
		transition = new Transition(game);
		scene = new TitleScreen(game);
		loadSettings();
		GameConfig.continueAvailable = SaveManager.hasSave();
	}

	/**
	 * Saves the current scene as previousScene and rearms the transition. Unknown ids leave scene
	 * unchanged while the transition still runs. Scene ids 4 and 5 clear releasePrevious, so the
	 * outgoing scene is never notified or released when they open.
	 */
	public final void switchScene(byte transType, byte sceneId, boolean keepPrev, boolean overlay)
	{
		previousScene = scene;
		transition.type = transType;
		transition.reset();
		keepPrevious = keepPrev;
		showOverlay = overlay;
		releasePrevious = true;
		frameCounter = 0;

		switch(sceneId)
		{
			case 0:
				scene = new MainMenuScreen2(game);
				break;
			case 1:
				scene = new LevelMapScreen(game);
				break;
			case 2:
				scene = new VillageScene2(game);
				break;
			case 3:
				// Only the battle scene is cached; every other id builds a fresh instance on each
				// switch.
				if(battleScene == null)
				{
					battleScene = new BattleScene(game);
				}
				scene = battleScene;
				break;
			case 4:
				scene = new MainMenuScreen(game);
				releasePrevious = false;
				break;
			case 5:
				scene = new HelpScreen(game);
				releasePrevious = false;
				break;
			case 6:
				scene = new VillageScene(game);
				break;
			case 7:
				scene = new SaveScreen(game);
				break;
			case 8:
				scene = new BattleScreen(game);
				break;
			default:
				break;
		}
	}

	public final void render(Graphics g)
	{
		// With a width under 640 the screen shows a fixed black 360x640 area with a centred
		// notice. Update and every input handler return on the same check, so nothing advances
		// until the width reaches 640.
		if(game.getWidth() < 640)
		{
			g.setClip(0, 0, 360, 640);
			g.setColor(0);
			g.fillRect(0, 0, 360, 640);
			g.setColor(-1);
			g.drawString("游戏不支持竖屏", 180, 320, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		
		if(paused)
		{
			ImageLoader.drawBackground(g, 0);
			// The band starts lineHeight+5 above y=180 and is twice that tall, so it covers both
			// text lines at 180-lineHeight and 180.
			AudioPlayer.fillRect(g, 0, 180 - TextRenderer.getLineHeight() - 5, 640, (TextRenderer.getLineHeight() + 5) << 1);
			g.setColor(-1);
			TextRenderer.drawString(g, "游戏暂停", 320, 180 - TextRenderer.getLineHeight(), Graphics.HCENTER | Graphics.TOP);
			TextRenderer.drawString(g, "任意键解锁", 320, 180, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		// Type 0 falls through: it draws previousScene and then the transition over it. Type 1
		// draws only the transition.
		if(transition.active)
		{
			switch(transition.type)
			{
				case 0:
					previousScene.render(g);
				case 1:
					transition.render(g);
					break;
			}
			return;
		}
		// Reached after update clears transition.active. The last transition frame stays on screen
		// until the overlay is dismissed.
		if(showOverlay)
		{
			switch(transition.type)
			{
				case 0:
					if(previousScene != null)
					{
						previousScene.render(g);
					}
					transition.render(g);
					break;
				case 1:
					transition.render(g);
					break;
			}
			// frameCounter cycles 0–9, so the prompt is visible on frames 6–9, which is 4 of every
			// 10, and only while transition.phase is 1.
			frameCounter++;
			frameCounter = (frameCounter % 10);
			if(frameCounter > 5 && transition.phase == 1)
			{
				TextRenderer.drawString(g, Game.langStrings[40], -1, 5789784, 320 + TextRenderer.getSpacing(), 285, Graphics.HCENTER | Graphics.TOP);
			}
			return;
		}
		// A kept previous scene is painted first so the current scene draws over it.
		if(keepPrevious)
		{
			previousScene.render(g);
		}
		scene.render(g);
	}

	public final void update()
	{
		if(game.getWidth() < 640)
		{
			return;
		}
		
		if(paused)
		{
			return;
		}
		if(transition.active)
		{
			// For any transition type except 0, the outgoing scene is notified and dropped before
			// the new scene initializes. Type 0 still draws previousScene during the transition,
			// so for type 0 the release waits until after initialization, further below. Both
			// checks skip the release when keepPrevious is set, or when releasePrevious was cleared
			// by scene ids 4 and 5.
			if(!keepPrevious && releasePrevious && previousScene != null && transition.type != 0)
			{
				previousScene.onShow();
				previousScene = null;
			}
			// A normal switch initializes the new scene here, on the first update after
			// switchScene, before the new scene is ever updated.
			if(!pendingUpdate)
			{
				scene.initialize();
			}
			else
			{
				// The pending branch skips scene.initialize. start and finish bracket the optional
				// battle resource reload.
				transition.start();
				if(saveRequested)
				{
					saveRequested = false;
					try
					{
						battleScene.loadResources();
					}
					catch(IOException ex)
					{
						ex.printStackTrace();
					}
				}
				transition.finish();
			}
			if(!keepPrevious && releasePrevious && previousScene != null && transition.type == 0)
			{
				previousScene.onShow();
				previousScene = null;
			}
			pendingUpdate = false;
			// The transition is opened and closed within this single update call. From the next
			// frame on, render and update reach the scene, or the overlay when showOverlay is set.
			transition.active = false;
			return;
		}
		// While the overlay shows, the scene is frozen. keyPressed or pointerPressed clear the
		// flag.
		if(showOverlay)
		{
			return;
		}
		scene.update();
	}

	public final void keyPressed(int key)
	{
		if(game.getWidth() < 640)
		{
			return;
		}
		
		// Input is forwarded only in the idle state. During a transition keys are dropped without
		// effect.
		if(!transition.active && !showOverlay)
		{
			scene.keyPressed(key);
		}
		else if(showOverlay)
		{
			// The key that dismisses the overlay is consumed and never reaches the scene.
			showOverlay = false;
		}
	}

	public final void keyReleased(int key)
	{
		if(game.getWidth() < 640)
		{
			return;
		}
		
		// Releases are never used to dismiss the overlay; they are dropped while it shows or a
		// transition runs.
		if(!transition.active && !showOverlay)
		{
			scene.keyReleased(key);
		}
	}

	public final void pointerPressed(int x, int y)
	{
		if(game.getWidth() < 640)
		{
			return;
		}
		
		if(!transition.active && !showOverlay)
		{
			scene.pointerPressed(x, y);
		}
		else if(showOverlay)
		{
			showOverlay = false;
		}
	}

	public final void pointerReleased(int x, int y)
	{
		if(game.getWidth() < 640)
		{
			return;
		}
		
		if(!transition.active && !showOverlay)
		{
			scene.pointerReleased(x, y);
		}
	}

	public final void onShow()
	{
		scene.onShow();
	}

	public final void onHide()
	{
		scene.onHide();
		// paused is static and makes render draw the pause screen and update return early. None of
		// the handlers here clear it.
		paused = true;
		// Copies the active scene's state into this screen's own state field.
		state = scene.state;
	}

	/**
	 * Puts the help back on its first page, open. BattleScene calls it on its ways into scene 5.
	 */
	public static void resetState()
	{
		helpPage = 0;
		helpVisible = true;
	}

	// HELP
	public final void loadHelp()
	{
		helpVisible = true;
		helpPage = 0;
		// Starts on the hero animation index 4 of the current facing block, the same index page 4
		// begins with.
		animTime = 4 + HeroActor.facing * 13;
		try
		{
			ImageLoader.load("/menu/UI_PhoneKey.png");
			numberImage = ImageLoader.load("/menu/g_num_7h_red.png");
			helpImage = ImageLoader.load("/menu/Text_HelpUI.png");
			game.resources.loader.reset();
			centerX = 320;
			centerY = 282;
			panelX = centerX - 88;
			panelY = centerY - 204;
			// numberImage holds 15 cells side by side, so each cell is the width divided by 15.
			digitWidth = numberImage.getWidth() / 15;
			// Resources loaded with this screen as the argument get their image paths from
			// getImagePath.
			helpPanel = new AnimSprite(ResourceLoader.load("/menu/GW_UI_Help.anu", true, this), 320, 180);
			game.resources.loader.reset();
			dragonSprite = new AnimSprite(ResourceLoader.load("/village/Dragon.anu", false, this), 320, 180);
			guanyinSprite = new AnimSprite(ResourceLoader.load("/village/Guanyin.anu", false, this), 320, 180);
			earthGodSprite = new AnimSprite(ResourceLoader.load("/village/EarthGod.anu", false, this), 320, 180);
			laoziSprite = new AnimSprite(ResourceLoader.load("/village/Laozi.anu", false, this), 320, 180);
			game.resources.loader.reset();
			eatItemEffect = new AnimSprite(ResourceLoader.load("/menu/effect_EatItem.anu", false, this), 0, 0);
			// Without a current battle actor, a standalone wukong animation is loaded. Otherwise
			// the actor's own animation is shared.
			if(BattleScene.getCurrentActor() == null)
			{
				helpAnimation = new Actor(Game.resources.openAnimation("/Animation/wukong.aej"), 0, true);
			}
			else
			{
				helpAnimation = BattleScene.getCurrentActor().animation;
			}
			game.resources.loader.reset();
			helpImageWidth = helpImage.getWidth();
			// helpImage is a vertical stack of 12 equal frames; renderHelp shows frames 8 to 11 on
			// pages 7 to 10.
			helpImageFrameHeight = helpImage.getHeight() / 12;
			// With panelX = 232 and panelY = 78, this gives digitX 312, digitY 254, pageY 115,
			// iconX 248, iconY 213 and animX 322.
			digitX = panelX + 80;
			digitY = panelY + 176;
			pageY = panelY + 37;
			iconX = panelX + 16;
			iconY = panelY + 135;
			animX = panelX + 90;
			iconWidth = 142;
			// Both boxes are 20x15 on the digit row: the left at x = 245, the right at x = 375 for
			// the panel position above.
			buttonRects = new int[][]
			{
				{
					panelX + 13, digitY, 20, 15
				},
				{
					panelX + 143, digitY, 20, 15
				}
			};
		}
		catch(Exception ex)
		{
			// A failed load skips the remaining assignments in the block. Earlier fields keep what
			// was already set.
			ex.printStackTrace();
		}
	}

	public final void unloadHelp()
	{
		helpPage = 0;
		animTime = 0;
		helpPanel = null;
		helpAnimation = null;
		eatItemEffect = null;
		dragonSprite = null;
		guanyinSprite = null;
		earthGodSprite = null;
		laoziSprite = null;
		numberImage = null;
		helpImage = null;
		ResourceLoader.release();
	}

	public final boolean handleHelpKey(int key)
	{
		// When help is hidden no key is handled, and the false return tells the caller help did
		// not take it.
		if(helpVisible)
		{
			switch(key)
			{
				case -7:
					helpPage = 0;
					helpVisible = false;
					break;
				case -4:
				case 54:
					// selectHelpPage runs even when the clamp leaves the page unchanged. Pressing
					// next on page 10 restarts its animations.
					helpPage++;
					if(helpPage > 10)
					{
						helpPage = 10;
					}
					selectHelpPage(helpPage);
					break;
				case -3:
				case 52:
					helpPage--;
					if(helpPage < 0)
					{
						helpPage = 0;
					}
					selectHelpPage(helpPage);
					break;
			}
		}
		// Returns whether help is still open after the key; only -7 closes it.
		return helpVisible;
	}

	public final boolean handleHelpPointer(int x, int y)
	{
		if(helpVisible)
		{
			// Taps only turn pages. Closing help takes key -7.
			if(HitTest.contains(x, y, buttonRects[0][0], buttonRects[0][1], buttonRects[0][2], buttonRects[0][3]))
			{
				handleHelpKey(-3);
			}
			else
			{
				if(HitTest.contains(x, y, buttonRects[1][0], buttonRects[1][1], buttonRects[1][2], buttonRects[1][3]))
				{
					handleHelpKey(-4);
				}
			}
		}
		return helpVisible;
	}

	public final void renderHelp(Graphics g)
	{
		if(helpVisible)
		{
			ImageLoader.resetClip(g);
			g.setColor(0);
			g.fillRect(0, 0, 640, 360);
			g.setColor(16777215);
			renderHelpPanel(g);
			// Pages 0–2 show only the panel and page number. Pages 3–6 add the hero animation and
			// caption strings 121–124. Pages 7–10 add a village sprite, captions 125–128 and one
			// helpImage frame.
			switch(helpPage)
			{
				case 0:
					renderHelpNumbers(g);
					break;
				case 1:
					renderHelpNumbers(g);
					break;
				case 2:
					renderHelpNumbers(g);
					break;
				case 3:
					renderHelpNumbers(g);
					renderHelpEffect(g);
					ChoiceMenu.drawCenteredText(g, Game.langStrings[121], 16777215, iconX, iconY, iconWidth);
					break;
				case 4:
					renderHelpNumbers(g);
					renderHelpEffect(g);
					ChoiceMenu.drawCenteredText(g, Game.langStrings[122], 16777215, iconX, iconY, iconWidth);
					break;
				case 5:
					renderHelpNumbers(g);
					renderHelpEffect(g);
					ChoiceMenu.drawCenteredText(g, Game.langStrings[123], 16777215, iconX, iconY, iconWidth);
					break;
				case 6:
					renderHelpNumbers(g);
					renderHelpEffect(g);
					ChoiceMenu.drawCenteredText(g, Game.langStrings[124], 16777215, iconX, iconY, iconWidth);
					break;
				case 7:
					renderHelpNumbers(g);
					dragonSprite.draw(g, 320, 180 + animYOffset);
					dragonSprite.nextFrame();
					if(!dragonSprite.finished)
					{
						dragonSprite.setAction(0);
						dragonSprite.loopCount = -1;
					}
					ChoiceMenu.drawCenteredText(g, Game.langStrings[125], 16777215, iconX, iconY, iconWidth);
					// The clip is one frame tall at pageY, and the image is shifted up by 8 frame
					// heights so frame 8 lands in it. For example, 20-pixel frames put the image
					// at pageY-160.
					g.setClip(320 - (helpImageWidth >> 1), pageY, helpImageWidth, helpImageFrameHeight);
					g.drawImage(helpImage, 320 - (helpImageWidth >> 1), pageY - helpImageFrameHeight * 8, 20);
					break;
				case 8:
					renderHelpNumbers(g);
					guanyinSprite.draw(g, 320, 180 + animYOffset);
					guanyinSprite.nextFrame();
					if(!guanyinSprite.finished)
					{
						guanyinSprite.setAction(0);
						guanyinSprite.loopCount = -1;
					}
					ChoiceMenu.drawCenteredText(g, Game.langStrings[126], 16777215, iconX, iconY, iconWidth);
					g.setClip(320 - (helpImageWidth >> 1), pageY, helpImageWidth, helpImageFrameHeight);
					g.drawImage(helpImage, 320 - (helpImageWidth >> 1), pageY - helpImageFrameHeight * 9, 20);
					break;
				case 9:
					renderHelpNumbers(g);
					earthGodSprite.draw(g, 320, 180 + animYOffset);
					earthGodSprite.nextFrame();
					if(!earthGodSprite.finished)
					{
						earthGodSprite.setAction(0);
						earthGodSprite.loopCount = -1;
					}
					ChoiceMenu.drawCenteredText(g, Game.langStrings[127], 16777215, iconX, iconY, iconWidth);
					g.setClip(320 - (helpImageWidth >> 1), pageY, helpImageWidth, helpImageFrameHeight);
					g.drawImage(helpImage, 320 - (helpImageWidth >> 1), pageY - helpImageFrameHeight * 10, 20);
					break;
				case 10:
					renderHelpNumbers(g);
					laoziSprite.draw(g, 320, 180 + animYOffset);
					laoziSprite.nextFrame();
					if(!laoziSprite.finished)
					{
						laoziSprite.setAction(0);
						laoziSprite.loopCount = -1;
					}
					ChoiceMenu.drawCenteredText(g, Game.langStrings[128], 16777215, iconX, iconY, iconWidth);
					g.setClip(320 - (helpImageWidth >> 1), pageY, helpImageWidth, helpImageFrameHeight);
					g.drawImage(helpImage, 320 - (helpImageWidth >> 1), pageY - helpImageFrameHeight * 11, 20);
					break;

			}
			// The soft-key bar is drawn last so it sits over every page.
			ButtonBar.draw(g, 0, false, (byte) 11, true, (byte) 3);
		}
	}

	private void selectHelpPage(int page)
	{
		// Mirrors the page-to-action grouping that renderHelpPanel keeps each frame.
		if(page < 3)
		{
			helpPanel.setAction(page);
		}
		else if(page > 6)
		{
			if(page == 10)
			{
				helpPanel.setAction(5);
			}
			else
			{
				helpPanel.setAction(4);
			}
			switch(page)
			{
				case 7:
					dragonSprite.setAction(0);
					dragonSprite.play();
					break;
				case 8:
					guanyinSprite.setAction(0);
					guanyinSprite.play();
					break;
				case 9:
					earthGodSprite.setAction(0);
					earthGodSprite.play();
					break;
				case 10:
					laoziSprite.setAction(0);
					laoziSprite.play();
					break;
			}
		}
		else
		{
			// Pages 3–5 restart the clock that renderHelpEffect measures from. Page 6 leaves
			// animStartTime as it was.
			switch(page)
			{
				case 3:
					animStartTime = System.currentTimeMillis();
					animTime = 10 + HeroActor.facing * 13;
					break;
				case 4:
					animStartTime = System.currentTimeMillis();
					animTime = 4 + HeroActor.facing * 13;
					break;
				case 5:
					animStartTime = System.currentTimeMillis();
					animTime = 11 + HeroActor.facing * 13;
					break;
				case 6:
					eatItemEffect.setAction(0);
					eatItemEffect.play();
					animTime = 1 + HeroActor.facing * 13;
					break;
			}
			helpPanel.setAction(3);
		}
		helpPanel.play();
	}

	private void renderHelpPanel(Graphics g)
	{
		// The panel is drawn and advanced every frame. Each branch below re-applies the same
		// page-group action as selectHelpPage.
		helpPanel.draw(g, 320, 180);
		helpPanel.nextFrame();
		if(helpPage < 3)
		{
			if(!helpPanel.finished)
			{
				helpPanel.setAction(helpPage);
				helpPanel.loopCount = -1;
				return;
			}
		}
		else if(helpPage > 6)
		{
			if(!helpPanel.finished)
			{
				if(helpPage == 10)
				{
					helpPanel.setAction(5);
				}
				else
				{
					helpPanel.setAction(4);
				}
				helpPanel.loopCount = -1;
				return;
			}
		}
		else if(!helpPanel.finished)
		{
			helpPanel.setAction(3);
			helpPanel.loopCount = -1;
		}
	}

	private void renderHelpEffect(Graphics g)
	{
		// Elapsed time since the page's animation started. It decides which frame drawFrame shows
		// and when isFinished reports the end.
		long elapsed = System.currentTimeMillis() - animStartTime;
		boolean loopAnim = true;
		if(helpPage == 4)
		{
			loopAnim = false;
		}
		helpAnimation.drawFrame(g, animTime, elapsed, animX, 180 + animYOffset, loopAnim);
		// Each page chooses its next animation only after the current one ends.
		if(helpAnimation.isFinished(animTime, (int) elapsed))
		{
			switch(helpPage)
			{
				case 3:
					animTime = 10 + HeroActor.facing * 13;
					break;
				case 4:
					// Page 4 steps through indices 4 to 9 of the facing block and wraps to 4,
					// restarting the clock for each. For facing 1 that is 17 to 22.
					animTime++;
					animStartTime = System.currentTimeMillis();
					if(animTime > 9 + HeroActor.facing * 13)
					{
						animTime = 4 + HeroActor.facing * 13;
					}
					break;
				case 5:
					// Page 5 moves to 12 and is sent back to 11, so it stays on index 11 of the
					// block.
					animTime++;
					if(animTime >= 12 + HeroActor.facing * 13)
					{
						animTime = 11 + HeroActor.facing * 13;
					}
					break;
				case 6:
					// The eat effect is drawn at (animX, 190) only in the frames where the hero
					// animation reports finished.
					eatItemEffect.draw(g, animX, 190);
					eatItemEffect.nextFrame();
					if(!eatItemEffect.finished)
					{
						eatItemEffect.setAction(0);
						eatItemEffect.loopCount = -1;
					}
					animTime = 1 + HeroActor.facing * 13;
					break;
			}
		}
	}

	private void renderHelpNumbers(Graphics g)
	{
		// Pages 0–10 display as 1–11. In both branches the cell showing digit d is column d of the
		// strip.
		int pageNum = helpPage + 1;
		if(pageNum < 10)
		{
			g.setClip(digitX - digitWidth, digitY, digitWidth, 10);
			// The clip is the single cell ending at digitX. Shifting the image left by (n+1) cells
			// puts column n in it. Page 4 shows 5, so the image starts 6 cells left of digitX.
			g.drawImage(numberImage, digitX - digitWidth * (pageNum + 1), digitY, 20);
		}
		else
		{
			// Two digits use two cells: the tens cell ends one cell left of digitX, and the image
			// is shifted by tens+2 cells so column tens lands there. For 11 both cells show column
			// 1.
			int ones = pageNum % 10;
			int tensIndex = (pageNum - ones) / 10;
			g.setClip(digitX - (digitWidth << 1), digitY, digitWidth, 10);
			g.drawImage(numberImage, digitX - digitWidth * (tensIndex + 2), digitY, 20);
			g.setClip(digitX - digitWidth, digitY, digitWidth, 10);
			g.drawImage(numberImage, digitX - digitWidth * (ones + 1), digitY, 20);
		}
		// Restores the full clip that the digit draws narrowed.
		ImageLoader.resetClip(g);
	}

	public final void setHelpPage(int pPage)
	{
		// Sets the page directly without restarting animations. Only page 7 also switches the
		// panel to its village action.
		helpPage = pPage;
		if(helpPage == 7)
		{
			helpPanel.setAction(4);
		}
	}

	// GAME SETTINGS

	public final void loadSettings()
	{
		try
		{
			volumeImage = ImageLoader.load("/menu/Volunm_Iocn.png");
			settingsSprite = new AnimSprite(ResourceLoader.load("/menu/GW_UI_Set.anu", true, this), 0, 0);
			settingsSprite.setAction(0);
			// Starts on action 0 with loopCount 0, before the overlay is first opened.
			settingsSprite.loopCount = 0;
			int volWidth = volumeImage.getWidth();
			int volHeight = volumeImage.getHeight();
			// The tap box is centred on (320, 180). For example, a 32x64 image gives {304, 148,
			// 32, 64}.
			volumeRect = new int[]
			{
				320 - (volWidth >> 1), 180 - (volHeight >> 1), volWidth, volHeight
			};
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public final void openSettings()
	{
		// Text offset for the settings layout; the volume is copied below, and edits stay local
		// until closeSettings.
		settingsVisible = true;
		ChoiceMenu.setTextOffset(267, 100);
		volumeLevel = SoundManager.getInstance().volume;
	}

	public final void renderSettings(Graphics g)
	{
		ImageLoader.drawBackground(g, 0);
		settingsSprite.draw(g, 320, 282);
		// At 0, the clip shows the image region starting 32 pixels down (rows 32–63) at y 180. Any
		// other level shows part of the top row instead.
		if(volumeLevel == 0)
		{
			g.setClip(308, 180, 32, 32);
			g.drawImage(volumeImage, 308, 148, 20);
		}
		else
		{
			// Integer steps: 25, 50, 75 and 100 reveal 8, 16, 24 and 32 pixels of the bar. A value
			// between steps is truncated, so 30 also shows 8.
			g.setClip(304, 164, volumeLevel / 25 * 8, 32);
			g.drawImage(volumeImage, 304, 164, 20);
		}
		ChoiceMenu.drawCenteredText(g, Game.langStrings[160], -1, 272, 220, 90);
		// In scene state 1 the overlay shows the confirm-style bar and closes on -6, -5 or 53. In
		// other states it shows the back-style bar and closes on -7.
		if(scene.state == 1L)
		{
			ButtonBar.draw(g, 0, true, (byte) 1, false, (byte) 3);
		}
		else
		{
			ButtonBar.draw(g, 0, false, (byte) 11, true, (byte) 3);
		}
	}

	public final boolean handleSettingsKey(int key)
	{
		if(settingsVisible)
		{
			switch(key)
			{
				case -6:
				case -5:
				case 53:
					if(scene.state == 1L)
					{
						closeSettings();
					}
					break;
				case -7:
					if(scene.state != 1L)
					{
						closeSettings();
					}
					break;
				case -4:
				case 54:
					// Steps of 25 capped at 100. From 75, one press gives 100 and further presses
					// keep 100.
					volumeLevel = volumeLevel >= 100 ? 100 : volumeLevel + 25;
					break;
				case -3:
				case 52:
					volumeLevel = volumeLevel <= 0 ? 0 : volumeLevel - 25;
					break;
			}
		}
		return settingsVisible;
	}

	public final boolean handleSettingsPointer(int x, int y)
	{
		// The && stops volumeRect from being read once releaseSettings has cleared both it and
		// settingsVisible.
		if(settingsVisible && HitTest.contains(x, y, volumeRect[0], volumeRect[1], volumeRect[2], volumeRect[3]))
		{
			// Taps cycle 0, 25, 50, 75, 100 and then wrap back to 0 instead of clamping.
			volumeLevel += 25;
			if(volumeLevel > 100)
			{
				volumeLevel = 0;
			}
		}
		return settingsVisible;
	}

	/**
	 * The volume is applied only when settings close. A volume of 0 also mutes and forces
	 * soundOn to false; any other level re-evaluates it.
	 */
	private void closeSettings()
	{
		settingsVisible = false;
		SoundManager.getInstance().setVolume(volumeLevel);
		if(volumeLevel == 0)
		{
			SoundManager.getInstance().mute();
			soundOn = false;
		}
		else
		{
			updateSoundOn();
		}
	}

	public final void releaseSettings()
	{
		settingsVisible = false;
		// Only settings assets are dropped. A later openSettings followed by renderSettings needs
		// loadSettings first.
		volumeImage = null;
		settingsSprite = null;
		volumeRect = null;
	}

	/**
	 * soundOn ends up true only when the sound manager is not muted.
	 */
	public static void updateSoundOn()
	{
		soundOn = false;
		if(!SoundManager.getInstance().isMuted())
		{
			soundOn = true;
		}
	}

	public static boolean isSoundOn()
	{
		return soundOn;
	}

	public final String getImagePath(String base, int index)
	{
		// Maps an animation resource and image index to a PNG path. Unknown resources or indices
		// return null.
		String path = null;
		if(base.equals("/menu/GW_UI_Help.anu"))
		{
			switch(index)
			{
				case 0:
					path = "/menu/UI_01.png";
					break;
				case 1:
					path = "/menu/text_03.png";
					break;
				case 2:
					path = "/menu/EnemyFace_Bg.png";
					break;
				case 3:
					path = "/menu/Hero_Face.png";
					break;
				case 4:
					path = "/menu/MiniMap_Icon.png";
					break;
				case 5:
					path = "/menu/UI_InFighting.png";
					break;
				case 6:
					path = "/menu/g_num_7h_white.png";
					break;
				case 7:
					path = "/menu/g_num_7h_blue.png";
					break;
				case 8:
					path = "/menu/g_num_7h_red.png";
					break;
				case 9:
					path = "/menu/g_num_yellow.png";
					break;
				case 10:
					path = "/menu/bloodline.png";
					break;
				case 11:
					path = "/menu/Text_HelpUI.png";
					break;
				case 12:
					path = "/menu/gameSoftkey.png";
					break;
				case 13:
					path = "/menu/UI_03_icon.png";
					break;
				case 14:
					path = "/menu/Icon_Bottle.png";
					break;
				case 15:
					path = "/menu/Tower_Lv.png";
					break;
			}
		}
		else if(base.equals("/village/Dragon.anu"))
		{
			switch(index)
			{
				case 0:
					path = "/village/Dragon.png";
					break;
			}
		}
		else if(base.equals("/village/Guanyin.anu"))
		{
			switch(index)
			{
				case 0:
					path = "/village/Guanyin.png";
					break;
			}
		}
		else if(base.equals("/village/EarthGod.anu"))
		{
			switch(index)
			{
				case 0:
					path = "/village/EarthGod.png";
					break;
			}
		}
		else if(base.equals("/village/Laozi.anu"))
		{
			// Laozi has a single image, so every index gets the same path.
			path = "/village/Laozi.png";
		}
		else if(base.equals("/menu/effect_EatItem.anu"))
		{
			switch(index)
			{
				case 0:
					path = "/menu/Icon_Bottle.png";
					break;
				case 1:
					path = "/menu/Effect_newskill1.png";
					break;
				case 2:
					path = "/menu/Pop_Frame.png";
					break;
			}
		}
		else if(base.equals("/menu/GW_UI_Set.anu"))
		{
			switch(index)
			{
				case 0:
					path = "/menu/UI_01.png";
					break;
				case 1:
					path = "/menu/text_03.png";
					break;
			}
		}
		// The returned path is null when no case matched.
		return path;
	}
}
