/*
 * Runs one battle level, from loading through the result screen. initialize loads the level data,
 * enemy animations, map layers, HUD images and result animations in sequence, ticking a loading
 * transition between steps. Each frame, update advances the level clock, the level data, the
 * actors and the three effect arrays, or only reads result input once showResult is set. render
 * draws the sky, tile layers, actors and effects, then either the HUD or the result panel, then at
 * most one overlay. Touches become key codes passed through keyPressed into InputState, which
 * update reads, and onShow releases what initialize loaded.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 战斗场景：战斗逻辑与渲染、触摸数字键、各系统数据交互。
 */
public final class BattleScene extends Screen {
    // 地图:背景层、前景层
    private Image mapBackground = null;
    /**
     * Drawn after the actors and every effect array, so its tiles cover them. It stays null when
     * the level's foreground id is -1, and each render use is guarded by a null check.
     */
    private LevelMap foregroundLayer = null;
    /**
     * Drawn right after the sky and before any actor. It stays null when the level's background id
     * is -1.
     */
    private LevelMap backgroundLayer = null;

    // 水平滚动:背景滚动 X、背景滚动 Y、背景滚动速度、前景滚动 X、前景滚动 Y、前景滚动速度、天空滚动 X、天空 Y、天空滚动速度
    private int bgScrollX = 0;
    /**
     * Recomputed on every render as 40 - GameConfig.cameraY, so this layer follows the camera
     * vertically and sits 40 pixels lower than the sky.
     */
    private int bgLayerY = 0;

    /**
     * Pixels added to bgScrollX on each rendered frame while neither scrollFrozen nor paused is
     * set. Scrolling is therefore tied to the frame rate, not to elapsed time.
     */
    public int bgScrollSpeed = 0;
    /**
     * Horizontal offset of the foreground tiles. render wraps it back below the layer width
     * (tileCount * tileSize) once it reaches that width.
     */
    private int fgScrollX = 0;
    private int fgLayerY = 0;
    public int fgScrollSpeed = 0;
    /**
     * Horizontal offset of the sky image. render wraps it back below the image width, and it
     * indexes which parts of up to four sky copies are visible.
     */
    private int skyScrollX = 0;
    private int skyY = 0;
    /**
     * Added to skyScrollX under the same conditions as the other two speeds. Each layer can move
     * at its own rate to give a parallax effect.
     */
    public int skyScrollSpeed = 0;

    /**
     * Cached slot of the hero in actors. getCurrentActor checks this slot first and rescans the
     * array only when the slot no longer holds an active actor with state 0.
     */
    private static int currentActorIndex = 0; //当前角色
    /**
     * Fifty slots, created in the constructor. Slot 0 holds the hero with state 0, and every
     * render and update loop skips null and inactive entries. Render loops also skip state 0, so
     * the hero is drawn separately from the other actors.
     */
    public static Actor2[] actors = null;
    /**
     * Effect slots that render paints after the hero, ahead of midEffects and backEffects.
     * resetEffects deactivates them when the result screen starts.
     */
    public static Actor2[] frontEffects = null;
    public static Actor2[] backEffects = null;
    public static Actor2[] midEffects = null;

    // 当前关卡数据
    public LevelData levelData = null;

    /**
     * Set only at the end of initialize. update measures every delta from this point, so the level
     * clock counts from the end of loading and the load time is left out.
     */
    private long lastTickMillis = 0L;
    /**
     * Milliseconds since initialize finished, refreshed by update. It is passed to every paint
     * call and compared with EnemyData.lastHitMillis to time the enemy HP bar.
     */
    public long elapsedMillis = 0L;

    /**
     * When set, render shifts the whole frame by a random nonzero offset. The rank reveal on the
     * result screen sets it, and startDialog clears it.
     */
    public boolean shaking = false;
    /**
     * Stops scrolling and switches render to its paused path: a black fill, the ending dialog for
     * some hero actions, the non-hero actors, then only backEffects and the hero.
     */
    public boolean paused = false;

    /**
     * Each flash lasts a single frame, because render clears both flags right after drawing the
     * flash fill.
     */
    private boolean flashWhite = false;
    private boolean flashRed = false;
    /**
     * Stops all three scroll offsets from advancing. getBgScrollSpeed reports 0 while it is set.
     */
    public boolean scrollFrozen = false;
    /**
     * While set, update reads only result input, render draws the result panel in place of the
     * HUD, any touch is sent as key -5, and onHide only pauses the music.
     */
    public boolean showResult = false;

    /**
     * Used to frame the boss bar: a repeated 20-pixel slice runs along the bar, with a cap at each
     * end.
     */
    private Image bloodlineBoss = null;
    /**
     * The boss bar is drawn only while this is true and both bossDefeated and bossEnraged are
     * false. Leaving the result screen clears it, and initialize resets it.
     */
    public static boolean bossBarActive = false;
    public static boolean bossDefeated = false;
    public static boolean bossEnraged = false;
    /**
     * Read against bossMaxHp to split the boss bar into three stacked layers, each layer covering
     * one third of the maximum.
     */
    public static int bossHp = 0;
    public static int bossMaxHp = 0;
    /**
     * HUD frame animation, drawn centred at (320, 180) and advanced by one frame each time drawHud
     * runs.
     */
    private AnimSprite battleUi = null;
    /**
     * A single image clipped to draw the hero's HP, MP and EXP bars and the enemy HP bar. Each bar
     * picks its row through the image's y position and its length through the clip width.
     */
    private Image bloodlineImage = null;
    private Image igmBloodlineImage = null;
    /**
     * Digit strips handed to TextRenderer.drawNumber. The colour in each name matches the stat it
     * prints in drawHud.
     */
    private Image numberWhite = null;
    private Image numberBlue = null;
    private Image numberRed = null;
    private Image numberYellow = null;
    private Image enemyFaceBg = null;
    private Image enemyName = null;
    private Image heroFace = null;
    private Image hpMpExpBar = null;
    private Image softkeyBar = null;
    private Image miniMapIcons = null;
    /**
     * The starting values here are replaced by buildNodes with 230, 38 and 182 before the HUD is
     * first drawn.
     */
    public int statsX = 46;
    public int statsY = 43;
    public int statsWidth = 145;
    /**
     * Length of levelData.nodes. nodeSpacing is statsWidth / nodeCount, so with 7 nodes each step
     * of the progress track is 182 / 7 = 26 pixels.
     */
    public int nodeCount = 0;
    public int nodeSpacing = 0;
    /**
     * Copied from levelData.progress on every HUD frame. The target x of the progress marker is
     * currentNode * nodeSpacing.
     */
    public int currentNode = 0;
    /**
     * Pixel offset of the progress marker from statsX. It moves one pixel per frame toward the
     * target and snaps to the target once it reaches or passes it.
     */
    public int animatedNode = 0;
    /**
     * Index in visibleNodes of the last node whose position is below levelData.progress. Its icon
     * blinks when it changes.
     */
    private int highlightIndex = -1;
    /**
     * The highlight value whose blink has finished. While it differs from highlightIndex,
     * drawNodes keeps blinking.
     */
    private int lastHighlight = -1;
    /**
     * Counts blink frames: the icon is skipped on every third frame, and the blink ends after the
     * counter passes 15.
     */
    private int blinkCounter = 0;
    /**
     * Number of nodes whose flag column ([1]) equals 1. It gives the row count of visibleNodes.
     */
    public int visibleNodeCount = 0;
    /**
     * One row per shown node: [0] is the node's index in levelData.nodes and [1] is the icon type
     * passed to drawNodeIcon.
     */
    public int[][] visibleNodes = null;

    /**
     * Despite its type name, it is only used here to draw the backing panel behind the item
     * notices and the result table.
     */
    private AudioPlayer itemPanel = null;
    /**
     * Draws the dialogue and takes its keys and touches. Once its finished flag is set, endDialog
     * closes it.
     */
    private ChoiceMenu dialogMenu = null;
    private DialogScript dialogScript = null;
    /**
     * While true, update runs only dialogMenu.prepareLine instead of the level, and render draws
     * the dialogue over the scene.
     */
    public boolean inDialog = false;
    private AnimSprite resultPanel = null;
    private AnimSprite resultEffect = null;
    private AnimSprite levelUpEffect = null;
    private AnimSprite addDoneEffect = null;
    private Image numberLarge = null;
    private Image resultName = null;
    /**
     * Stage of the result screen. 0 counts up kills, 1 best combo, 2 HP, 3 the total; 4 moves
     * points into experience; 5 shakes the rank in; 6 handles the reward; 7 and above wait for the
     * exit key.
     */
    private int resultPhase = 0;
    /**
     * Per-phase counter. During count-ups it rises by 10 per frame, during the rank shake by 1,
     * and in phase 4 it holds the experience added toward the level currently being filled.
     */
    private int phaseTimer = 0;
    /**
     * Points already moved into experience. From phase 4 on, the total row shows total minus this,
     * and the rank is chosen from this value.
     */
    private int accumulatedScore = 0;
    /**
     * Experience still needed for the next level during the phase-4 animation. It starts at
     * stats[9] and is refilled with each new level's span minus the carry-over.
     */
    private int scoreRemainder = 0;
    /**
     * Hero level when startResult ran. The final level-up calculation counts gained levels from
     * here, not from the level reached during the animation.
     */
    private int startLevelIndex = 0;
    private int resultX = 0;
    /**
     * Y position of the result title. It slides up from 180 to 50 in 10-pixel steps.
     */
    private int resultY = 0;
    /**
     * Frames counted before the title starts to slide. Sliding begins once the counter passes 5.
     */
    private int titleDelay = 0;
    /**
     * Ensures the final experience and level calculation after phase 4 runs only once per result
     * screen.
     */
    private boolean levelUpPlayed = false;
    /**
     * Flipped each time the reward effect is restarted. The phase advances only when it flips back
     * to false, so on every second restart.
     */
    private boolean rewardToggle = false;
    private boolean resultSlidingIn = false;
    /**
     * Set once the reward has been granted on this result screen. On later frames it keeps the
     * granting branch selected, even though rewardFlags now reports the reward as owned.
     */
    private boolean rewardClaimed = false;
    /**
     * While open, keyPressed takes only key -7, and render draws the lose dialog over a black
     * fill.
     */
    public boolean loseDialogOpen = false;
    private DialogBox loseDialog = null;
    private Image arrowImage = null;
    private Image fireImage = null;
    /**
     * Two notice slots on the HUD. A slot is drawn and animated only while its flag is true, and
     * the slide-out clears the flag at the end.
     */
    public boolean[] slotFilled = null;
    /**
     * Used as the horizontal position of the slot's panel. It slides right to 0, holds, then
     * slides left in 5-pixel steps.
     */
    public int[] slotOffsetY = null;
    public int[] slotFrame = null;
    /**
     * Index into Game.langStrings for the text shown in the slot.
     */
    public int[] slotAnim = null;
    /**
     * Eight character widths, from TextRenderer.getCharWidth() << 3.
     */
    public int itemSlotWidth = 0;
    /**
     * Line height plus 10. It serves as both the panel height and the vertical step between the
     * two slots.
     */
    public int itemSlotSpacing = 0;
    /**
     * Five 16x14 touch rectangles in one row at y = arrowsY, starting at x = 279 and placed 16
     * pixels apart, so the last one starts at x = 343.
     */
    private int[][] buttonRects = null;
    /**
     * Shared y of the quick-slot icons in drawHud and of the touch buttons in buildHotspots.
     * Moving one without the other would misalign touches.
     */
    private int arrowsY = 342;
    /**
     * Four squares laid out as a cross around the point (60, 230), plus a fifth area sized to
     * twice the fire image, placed near the right edge.
     */
    private int[][] hotspotRects = null;
    /**
     * Top of the touch cross. With hudSize 40, the upper square spans y 170 to 210 and the lower
     * square starts at 250.
     */
    private int hudY = 170;
    private int hudSize = 40;
    /**
     * Drawn only on paused frames while the hero's actionState is 2 to 6. It is not set anywhere
     * in this class.
     */
    public DialogBox endingDialog = null;

    /**
     * Allocates fresh static actor and effect arrays and places the hero in slot 0. The hero's
     * state is set to 0 so that getCurrentActor can find it and the non-hero render loops skip it.
     */
    public BattleScene(Game game) {
        super(game);
        frameDelay = 4L;

        // These arrays are static, so building a new scene replaces any arrays a previous scene
        // left behind.
        actors = new Actor2[50];
        frontEffects = new Actor2[50];
        backEffects = new Actor2[50];
        midEffects = new Actor2[50];

        actors[0] = new HeroActor(game);
        actors[0].state = 0;
        actors[0].active = true;
        actors[0].animation = new Actor(Game.resources.openAnimation("/Animation/wukong.aej"), 0, true);
        // resetStats runs through getCurrentActor, which needs slot 0 to be active with state 0 as
        // set on the lines just above.
        getCurrentActor().resetStats();

        // The middle quick slot starts on magic 0. The other two start at -1, which drawHud reads
        // as empty.
        HeroActor.quickSlotMiddle = 0;
        HeroActor.quickSlotLeft = -1;
        HeroActor.quickSlotRight = -1;
    }

    /**
     * Loading must follow this order: level data before buildNodes, which reads its nodes; images
     * before buildHotspots, which measures fireImage; and the clock reset last, so loading time is
     * left out of the level clock. Any exception ends the remaining steps, including
     * transition.finish, and is only printed.
     */
    public final void initialize() {
        try {
            getCurrentActor().initPosition(0L, 0);

            // Each transition.tick() advances the loading transition between steps, and
            // transition.finish() at the end finishes it.
            game.gameScreen.transition.tick();
            // Loaded from "/data/lv<level>.dat", so each GameConfig.currentLevel value needs its
            // own data file.
            levelData = new LevelData(game);
            levelData.load("/data/lv" + GameConfig.currentLevel + ".dat");

            game.gameScreen.transition.tick();
            // Needs levelData.nodes from the load just above. It also resets the progress marker
            // and the blink state.
            buildNodes();
            game.gameScreen.transition.tick();

            EnemyData.statTable = Game.resources.readData("/data/enemy.dat");
            game.gameScreen.transition.tick();

            // One animation per enemy id listed for this level. createActor returns null for ids
            // outside 1 to 45, so an entry can stay null.
            EnemyData.enemies = new Actor[GameConfig.actorIds[GameConfig.currentLevel].length];
            for (int i = 0; i < EnemyData.enemies.length; i++) {
                EnemyData.enemies[i] = createActor(GameConfig.actorIds[GameConfig.currentLevel][i]);
            }

            game.gameScreen.transition.tick();
            loadResources();
            Actor.setCache(0);

            game.gameScreen.transition.tick();
            // getImagePath in this class has entries for this .anu path and for each of the other
            // .anu paths loaded below.
            battleUi = new AnimSprite(ResourceLoader.load("/menu/battleUI.anu", true, this), 0, 0);
            battleUi.setAction(0);
            battleUi.loopCount = 0;

            game.gameScreen.transition.tick();
            resultPanel = new AnimSprite(ResourceLoader.load("/menu/LevelResult.anu", true, this), 0, 0);
            resultPanel.setAction(0);
            resultPanel.loopCount = -1;

            game.gameScreen.transition.tick();
            resultEffect = new AnimSprite(ResourceLoader.load("/menu/LevelResultFont.anu", false, this), 0, 0);
            resultEffect.setAction(0);
            resultEffect.loopCount = -1;
            game.gameScreen.transition.tick();
            levelUpEffect = new AnimSprite(ResourceLoader.load("/menu/effect_levelup.anu", false, this), 0, 0);
            levelUpEffect.play();
            game.gameScreen.transition.tick();
            addDoneEffect = new AnimSprite(ResourceLoader.load("/menu/effect_AddDone.anu", false, this), 0, 0);
            addDoneEffect.play();

            game.gameScreen.transition.tick();
            // The lose dialog is built and started here, at load time, so that opening it
            // mid-battle needs only loseDialogOpen to be set.
            String[] loseImages = {"/game/UI_lose.png"};
            FontDialog loseFont = new FontDialog("/game/UI_Lose_Font.anu", loseImages);
            loseFont.load();
            loseDialog = new DialogBox(loseFont);
            loseDialog.start(0, 1);

            game.gameScreen.transition.tick();
            itemPanel = new AudioPlayer(game);

            game.gameScreen.transition.tick();
            dialogMenu = new ChoiceMenu(this, itemPanel);
            game.gameScreen.transition.tick();
            dialogScript = new DialogScript(game);

            game.gameScreen.transition.tick();
            // Both notice slots start empty and at rest.
            slotFilled = new boolean[]{false, false};
            slotOffsetY = new int[]{0, 0};
            slotFrame = new int[]{0, 0};
            slotAnim = new int[]{0, 0};
            // Fixed here because drawItemPanel and the slot animation in drawHud both depend on
            // these two sizes.
            itemSlotWidth = TextRenderer.getCharWidth() << 3;
            itemSlotSpacing = TextRenderer.getLineHeight() + 10;
            loseDialogOpen = false;
            // The boss fields are static, and the flags persist across levels, so a previous
            // battle's values would carry over without this reset.
            bossBarActive = false;
            bossEnraged = false;
            bossHp = 0;
            bossMaxHp = 0;
            EnemyData.reset();
            showResult = false;
            bgScrollX = 0;
            bgScrollSpeed = 0;
            fgScrollX = 0;
            fgScrollSpeed = 0;
            skyScrollX = 0;
            skyScrollSpeed = 0;
            scrollFrozen = false;
            paused = false;
            shaking = false;
            flashWhite = false;
            flashRed = false;
            game.gameScreen.transition.tick();

            arrowImage = ImageLoader.load("/game/arrow.png");
            fireImage = ImageLoader.load("/game/fire.png");

            buildHotspots();
            SoundManager.getInstance().play("/music/mission.mid");
            game.gameScreen.transition.tick();
            // Taken after every load step, so the first update sees a delta of about one frame.
            lastTickMillis = System.currentTimeMillis();
            elapsedMillis = 0L;
            game.gameScreen.transition.finish();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GameConfig.mapIds for the current level gives three ids: the sky image, the background tile
     * layer and the foreground tile layer. A value of -1 leaves that tile layer out.
     */
    public final void loadResources() throws IOException {
        loadMap(GameConfig.mapIds[GameConfig.currentLevel][0], GameConfig.mapIds[GameConfig.currentLevel][1], GameConfig.mapIds[GameConfig.currentLevel][2]);
        EffectCache.load();
        bloodlineImage = ImageLoader.load("/menu/bloodline.png");
        igmBloodlineImage = ImageLoader.load("/menu/igm_bloodline.png");
        numberWhite = ImageLoader.load("/menu/g_num_7h_white.png");
        numberBlue = ImageLoader.load("/menu/g_num_7h_blue.png");
        numberRed = ImageLoader.load("/menu/g_num_7h_red.png");
        numberYellow = ImageLoader.load("/menu/g_num_yellow.png");
        numberLarge = ImageLoader.load("/menu/imgNumber3.png");
        resultName = ImageLoader.load("/menu/Result_name.png");
        hpMpExpBar = ImageLoader.load("/menu/hpmpexp.png");
        softkeyBar = ImageLoader.load("/menu/gameSoftkey.png");
        miniMapIcons = ImageLoader.load("/menu/MiniMap_Icon.png");
        bloodlineBoss = ImageLoader.load("/game/bossbloodline.png");
        heroFace = ImageLoader.load("/menu/Hero_Face.png");
        enemyFaceBg = ImageLoader.load("/menu/EnemyFace_Bg.png");
        enemyName = ImageLoader.load("/game/enemyName.png");
    }

    /**
     * Builds the touch areas that pointerPressed maps to key codes, so it must run after
     * fireImage is loaded.
     */
    private void buildHotspots() {
        // Index i of buttonRects and index i of hotspotRects are tested together in
        // pointerPressed, so both arrays must keep five entries.
        buttonRects = new int[5][];

        for (int i = 0; i < 5; i++) {
            buttonRects[i] = new int[]{279 + i * 16, arrowsY, 16, 14};
        }

        hotspotRects = new int[5][];
        // Upper square at (40, 170). Index 1 is the square below at y 250, index 2 the square to
        // the left at x 0, and index 3 the square to the right at x 80.
        hotspotRects[0] = new int[]{hudSize, hudY, hudSize, hudSize};
        hotspotRects[1] = new int[]{hudSize, hudY + (hudSize << 1), hudSize, hudSize};
        hotspotRects[2] = new int[]{0, hudY + hudSize, hudSize, hudSize};
        hotspotRects[3] = new int[]{hudSize << 1, hudY + hudSize, hudSize, hudSize};
        // Starts at x = 640 - 80 = 560, twice the fire image's size, which covers the fire image
        // drawn by drawPromptArrows at x 580.
        hotspotRects[4] = new int[]{640 - (hudSize << 1), hudY + hudSize, fireImage.getWidth() << 1, fireImage.getHeight() << 1};
    }

    /**
     * Draws in a fixed order: the sky copies, the background tiles, the actors, the effects and
     * the foreground tiles, then the HUD or result panel, then at most one overlay. The shake
     * offset applied at the start is removed at the end.
     */
    public final void render(Graphics g) {
        ImageLoader.drawBackground(g, 0);
        // The tile layers sit 40 pixels below the sky, and all three follow GameConfig.cameraY.
        fgLayerY = 40 - GameConfig.cameraY;
        bgLayerY = 40 - GameConfig.cameraY;
        skyY = -GameConfig.cameraY;
        int offsetX = 0;
        int offsetY = 0;
        // RandomUtil.nextInt(-1,1) can return 0, so each offset is pushed away from zero: -1 becomes
        // -2, 0 becomes 1 and 1 becomes 2. This way a shaking frame is always displaced.
        if (shaking) {
            offsetX = RandomUtil.nextInt(-1, 1);
            offsetY = RandomUtil.nextInt(-1, 1);
            if (offsetX < 0) {
                --offsetX;
            } else {
                ++offsetX;
            }

            if (offsetY < 0) {
                --offsetY;
            } else {
                ++offsetY;
            }

            g.translate(offsetX, offsetY);
        }

        // Scroll advances here, in render, once per drawn frame.
        if (!scrollFrozen && !paused) {
            skyScrollX += skyScrollSpeed;
            // The test is true only when the offset is at least the image width, and that case
            // wraps it. For example, with width 480, an offset of 485 becomes 5. A negative offset
            // is left as it is, since -5 % 480 is -5.
            if (skyScrollX % mapBackground.getWidth() != skyScrollX) {
                skyScrollX %= mapBackground.getWidth();
            }

            if (backgroundLayer != null) {
                bgScrollX += bgScrollSpeed;
                if (bgScrollX % (backgroundLayer.tileCount * backgroundLayer.tileSize) != bgScrollX) {
                    bgScrollX %= backgroundLayer.tileCount * backgroundLayer.tileSize;
                }
            }

            if (foregroundLayer != null) {
                fgScrollX += fgScrollSpeed;
                if (fgScrollX % (foregroundLayer.tileCount * foregroundLayer.tileSize) != fgScrollX) {
                    fgScrollX %= foregroundLayer.tileCount * foregroundLayer.tileSize;
                }
            }
        }

        ImageLoader.resetClip(g);
        // Up to four sky copies cover the 640-pixel screen. With width 480 and offset 200, copies
        // land at -200 and 280, the third copy at 760 is always drawn, and the fourth is skipped
        // because 960 - 200 is not below 640.
        g.drawImage(mapBackground, -skyScrollX, skyY, 20);
        if (mapBackground.getWidth() - skyScrollX < 640) {
            g.drawImage(mapBackground, -skyScrollX + mapBackground.getWidth(), skyY, 20);
        }

        g.drawImage(mapBackground, -skyScrollX + mapBackground.getWidth() * 2, skyY, 20);
        if (mapBackground.getWidth() * 2 - skyScrollX < 640) {
            g.drawImage(mapBackground, -skyScrollX + mapBackground.getWidth() * 3, skyY, 20);
        }

        if (backgroundLayer != null) {
            backgroundLayer.draw(g, -bgScrollX, bgLayerY);
            // A second copy of the layer is drawn when fewer than 640 pixels of the first copy
            // remain on screen, so no gap shows while the layer wraps.
            if (backgroundLayer.tileCount * backgroundLayer.tileSize - bgScrollX < 640) {
                backgroundLayer.draw(g, -bgScrollX + backgroundLayer.tileCount * backgroundLayer.tileSize, bgLayerY);
            }
        }

        int i;
        // The black fill covers the sky and background already drawn, so a paused frame shows only
        // the dialog and the characters.
        if (paused) {
            ImageLoader.drawBackground(g, 0);
            int heroAction = getCurrentActor().actionState;
            // The ending dialog appears only for these five hero actionState values.
            if (heroAction == 2 || heroAction == 4 || heroAction == 3 || heroAction == 5 || heroAction == 6) {
                ImageLoader.resetClip(g);
                endingDialog.draw(g, 320, 180);
                endingDialog.nextFrame();
                if (!endingDialog.finished) {
                    endingDialog.start(0, 1);
                }
            }

            // Actor slots are walked from the last to the first, so lower slots end up drawn on
            // top.
            for (i = actors.length - 1; i >= 0; --i) {
                if (actors[i] != null && actors[i].active && actors[i].state != 0) {
                    actors[i].paint(g, elapsedMillis);
                }
            }
        }

        // Because this block clears both flags, the check below still takes the normal branch on a
        // flash frame, and that pass draws over the flash fill.
        if (flashWhite || flashRed) {
            if (flashWhite) {
                ImageLoader.drawBackground(g, 16777215);
            }

            if (flashRed) {
                // 16711680 is 0xFF0000, which is red.
                ImageLoader.drawBackground(g, 16711680);
            }

            for (i = actors.length - 1; i >= 0; --i) {
                if (actors[i] != null && actors[i].active && actors[i].state != 0) {
                    actors[i].paint(g, elapsedMillis);
                }
            }

            flashWhite = false;
            flashRed = false;
        }

        if (!flashWhite && !flashRed && !paused) {
            for (i = actors.length - 1; i >= 0; --i) {
                if (actors[i] != null && actors[i].active && actors[i].state != 0) {
                    actors[i].paint(g, elapsedMillis);
                }
            }

            // The hero is drawn after every other actor, then the front, mid and back effect
            // arrays in that order, each effect drawn over the ones before it.
            getCurrentActor().paint(g, elapsedMillis);

            for (i = 0; i < frontEffects.length; ++i) {
                if (frontEffects[i] != null && frontEffects[i].active) {
                    frontEffects[i].paint(g, elapsedMillis);
                }
            }

            for (i = 0; i < midEffects.length; ++i) {
                if (midEffects[i] != null && midEffects[i].active) {
                    midEffects[i].paint(g, elapsedMillis);
                }
            }

            for (i = 0; i < backEffects.length; ++i) {
                if (backEffects[i] != null && backEffects[i].active) {
                    backEffects[i].paint(g, elapsedMillis);
                }
            }

            // Foreground tiles are drawn after the effects, so they cover both the actors and the
            // effects.
            if (foregroundLayer != null) {
                foregroundLayer.draw(g, -fgScrollX, fgLayerY);
                if (foregroundLayer.tileCount * foregroundLayer.tileSize - fgScrollX < 640) {
                    foregroundLayer.draw(g, -fgScrollX + foregroundLayer.tileCount * foregroundLayer.tileSize, fgLayerY);
                }
            }
        } else {
            // Reached only on paused frames, since the flash flags are always false by the time of
            // the check above.
            for (i = 0; i < backEffects.length; ++i) {
                if (backEffects[i] != null && backEffects[i].active) {
                    backEffects[i].paint(g, elapsedMillis);
                }
            }

            getCurrentActor().paint(g, elapsedMillis);
        }

        // The result panel replaces the HUD entirely, so the HUD bars and the boss bar are hidden
        // during the result screen.
        if (showResult) {
            drawResult(g);
        } else {
            drawHud(g);
        }

        // Only one overlay is drawn per frame, in priority order: dialogue, the lose dialog, the
        // fade for hero action 13, then the touch arrows when no result is showing.
        if (inDialog) {
            ImageLoader.setClip(g, 0, 0, 640, 360);
            dialogMenu.drawScript(g);
        } else if (loseDialogOpen) {
            ImageLoader.drawBackground(g, 0);
            loseDialog.draw(g, 320, 200);
            loseDialog.nextFrame();
            if (!loseDialog.finished) {
                ButtonBar.draw(g, 16711680, false, (byte) 1, true, (byte) 3);
            }
        } else if (getCurrentActor().actionState == 13) {
            // Alpha rises by 6 per frame and is capped at 255. Starting from 0 it reaches 252
            // after 42 frames and 255 on the 43rd.
            getCurrentActor().fadeAlpha = getCurrentActor().fadeAlpha + 6 >= 255 ? 255 : getCurrentActor().fadeAlpha + 6;
            ImageLoader.applyAlpha(getCurrentActor().fadeImage, getCurrentActor().fadeAlpha, 640, 360);
            ImageLoader.drawBuffer(g, getCurrentActor().fadeImage, 0, 0, 640, 360);
        } else if (!showResult) {
            drawPromptArrows(g);
        }

        // drawResult can clear shaking partway through a frame, after the frame was already
        // shifted, so the else branch removes any leftover translation instead of assuming there
        // is none.
        if (shaking) {
            g.translate(-offsetX, -offsetY);
        } else {
            if (g.getTranslateX() != 0) {
                g.translate(-g.getTranslateX(), 0);
            }

            if (g.getTranslateY() != 0) {
                g.translate(0, -g.getTranslateY());
            }
        }

    }

    /**
     * A touch is handled in this order: leave the pause state, then the dialogue, then the
     * result screen (any touch acts as fire), then translate on-screen buttons into key codes.
     */
    public final void pointerPressed(int x, int y) {
        // Leaving the pause either switches scene during battle or resumes the music when the
        // result screen is showing.
        if (GameScreen.paused) {
            GameScreen.paused = false;
            if (!showResult) {
                game.gameScreen.switchScene((byte) 1, (byte) 5, false, false);
            } else {
                SoundManager.getInstance().resume();
            }

        } else if (inDialog) {
            // The dialogue receives only the y coordinate of the touch.
            dialogMenu.onLowPointer(y);
            if (dialogMenu.finished) {
                endDialog();
            }

        } else if (showResult) {
            keyPressed(-5);
        } else {
            // 999 marks that no area was hit. If several areas contain the point, the last one
            // tested sets the key.
            int len = buttonRects.length;
            int keyCode = 999;

            // For each i, the button is tested first, and the hotspot with the same index is
            // tested only when the button misses.
            for (int i = 0; i < len; i++) {
                if (HitTest.contains(x, y, buttonRects[i][0], buttonRects[i][1], buttonRects[i][2], buttonRects[i][3])) {
                    // These five buttons send the character codes of '7', '*', '0', '#' and '9'.
                    switch (i) {
                        case 0:
                            keyCode = 55;
                            break;
                        case 1:
                            keyCode = 42;
                            break;
                        case 2:
                            keyCode = 48;
                            break;
                        case 3:
                            keyCode = 35;
                            break;
                        case 4:
                            keyCode = 57;
                    }
                } else if (HitTest.contains(x, y, hotspotRects[i][0], hotspotRects[i][1], hotspotRects[i][2], hotspotRects[i][3])) {
                    switch (i) {
                        case 0:
                            keyCode = -1;
                            break;
                        case 1:
                            keyCode = -2;
                            break;
                        case 2:
                            keyCode = -3;
                            break;
                        case 3:
                            keyCode = -4;
                            break;
                        case 4:
                            keyCode = -5;
                    }
                }
            }

            if (keyCode != 999) {
                keyPressed(keyCode);
            }

        }
    }

    /**
     * Every held input is cleared whatever was touched, so lifting the finger ends any key a touch
     * produced.
     */
    public final void pointerReleased(int x, int y) {
        InputState.clear();
    }

    public final void keyPressed(int keyCode) {
        if (GameScreen.paused) {
            GameScreen.paused = false;
            if (!showResult) {
                game.gameScreen.switchScene((byte) 1, (byte) 5, false, false);
            } else {
                SoundManager.getInstance().resume();
            }

        } else if (inDialog) {
            dialogMenu.handleKey(keyCode);
            if (dialogMenu.finished) {
                endDialog();
            }

        } else {
            // With the lose dialog open, every key is consumed. Only -7 acts, and only while
            // loseDialog.finished is false: it clears the fade and stops the music, then leaves to
            // scene 0 from level 0 and to scene 1 from any other level.
            if (loseDialogOpen) {
                switch (keyCode) {
                    case -7:
                        if (!loseDialog.finished) {
                            loseDialogOpen = false;
                            getCurrentActor().fadeAlpha = 0;
                            getCurrentActor().fadeImage = null;
                            SoundManager.getInstance().stop();
                            if (GameConfig.currentLevel == 0) {
                                game.gameScreen.switchScene((byte) 1, (byte) 0, false, true);
                            } else {
                                game.gameScreen.switchScene((byte) 1, (byte) 1, false, true);
                            }
                        }
                        break;
                }
                return;
            }

            // Clearing before pressing leaves only one key held at a time, so a new press drops
            // any key still held.
            InputState.clear();
            InputState.press(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        InputState.release(keyCode);
    }

    /**
     * Sound and input are updated first, so the rest of the frame sees this frame's key state.
     */
    public final void update() {
        SoundManager.getInstance().update();
        InputState.update();
        if (showResult) {
            handleResultInput();
        } else {
            // delta is the time since initialize, not since the last frame. For example, with
            // elapsedMillis at 1000 and delta at 1040, totalMillis grows by 40 and elapsedMillis
            // becomes 1040.
            long delta = System.currentTimeMillis() - lastTickMillis;
            GameConfig.totalMillis += delta - elapsedMillis;
            elapsedMillis = delta;
            // An open dialogue freezes the level: the level data, actors and effects are not
            // updated.
            if (inDialog) {
                dialogMenu.prepareLine();
            } else {
                // Level data runs before the actors, so anything it changes in actors this frame
                // is updated in the same frame.
                levelData.update(elapsedMillis, actors);
                int i;
                for (i = 0; i < actors.length; ++i) {
                    if (actors[i] != null && actors[i].active) {
                        actors[i].update(delta, actors);
                    }
                }

                for (i = 0; i < frontEffects.length; ++i) {
                    if (frontEffects[i] != null && frontEffects[i].active) {
                        frontEffects[i].update(delta, actors);
                    }
                }

                for (i = 0; i < midEffects.length; ++i) {
                    if (midEffects[i] != null && midEffects[i].active) {
                        midEffects[i].update(delta, actors);
                    }
                }

                for (i = 0; i < backEffects.length; ++i) {
                    if (backEffects[i] != null && backEffects[i].active) {
                        backEffects[i].update(delta, actors);
                    }
                }

                // The hero also sits in actors, so it gets update in the loop above and updateHero
                // here.
                getCurrentActor().updateHero(delta, actors);
            }

            // These two held keys leave the battle only while the hero is alive and no dialogue
            // is open. 131072 also frees the level assets before switching scenes, while 65536
            // stops the music and resets the game screen state.
            if (InputState.isHeld(131072) && !inDialog && getCurrentActor().hp > 0) {
                releaseLevelAssets();
                levelData.stop();
                game.gameScreen.switchScene((byte) 1, (byte) 4, false, false);
            } else if (InputState.isHeld(65536) && !inDialog && getCurrentActor().hp > 0) {
                levelData.stop();
                SoundManager.getInstance().stop();
                GameScreen.resetState();
                game.gameScreen.switchScene((byte) 1, (byte) 5, false, false);
            }
        }
    }

    /**
     * Releases all actors except state-0 ones, which are released but kept in their slots. It
     * empties the effect arrays, drops the level data, images and menus, and clears EnemyData.
     * initialize must run again before update or render, since levelData and the images are null
     * afterwards.
     */
    public final void onShow() {
        int i;
        for (i = 0; i < actors.length; ++i) {
            if (actors[i] != null && actors[i].state != 0) {
                actors[i].release();
                actors[i] = null;
            } else if (actors[i] != null && actors[i].state == 0) {
                actors[i].release();
            }
        }

        for (i = 0; i < frontEffects.length; ++i) {
            if (frontEffects[i] != null) {
                frontEffects[i].release();
                frontEffects[i] = null;
            }
        }

        for (i = 0; i < backEffects.length; ++i) {
            if (backEffects[i] != null) {
                backEffects[i].release();
                backEffects[i] = null;
            }
        }

        for (i = 0; i < midEffects.length; ++i) {
            if (midEffects[i] != null) {
                midEffects[i].release();
                midEffects[i] = null;
            }
        }

        // The static tile data is released before the map fields are dropped.
        LevelMap.release();
        mapBackground = null;
        foregroundLayer = null;
        backgroundLayer = null;
        levelData.release();
        levelData = null;
        bloodlineBoss = null;
        battleUi = null;
        bloodlineImage = null;
        igmBloodlineImage = null;
        numberWhite = null;
        numberBlue = null;
        numberRed = null;
        numberYellow = null;
        enemyFaceBg = null;
        enemyName = null;
        heroFace = null;
        hpMpExpBar = null;
        softkeyBar = null;
        miniMapIcons = null;
        arrowImage = null;
        fireImage = null;
        visibleNodes = null;
        itemPanel = null;
        dialogScript = null;
        resultPanel = null;
        levelUpEffect = null;
        addDoneEffect = null;
        numberLarge = null;
        resultName = null;
        loseDialog = null;
        slotFilled = null;
        slotOffsetY = null;
        slotFrame = null;
        slotAnim = null;
        buttonRects = null;
        hotspotRects = null;
        endingDialog = null;
        // The menu's script is released before the menu reference is dropped, since nothing can
        // reach it afterwards.
        dialogMenu.releaseScript();
        dialogMenu = null;
        EnemyData.statTable = null;

        // The entries are nulled before the array is dropped.
        for (i = 0; i < EnemyData.enemies.length; ++i) {
            EnemyData.enemies[i] = null;
        }

        EnemyData.enemies = null;
        EffectCache.release();
        Actor.clearCache(0);
        ResourceLoader.release();
        // Explicitly requests garbage collection after the bulk release.
        System.gc();
    }

    /**
     * Frees only map and HUD images. Actors, level data and menus stay, so this is lighter than
     * onShow.
     */
    private void releaseLevelAssets() {
        LevelMap.release();
        mapBackground = null;
        foregroundLayer = null;
        backgroundLayer = null;
        bloodlineImage = null;
        igmBloodlineImage = null;
        numberWhite = null;
        numberBlue = null;
        numberRed = null;
        numberYellow = null;
        numberLarge = null;
        resultName = null;
        enemyFaceBg = null;
        enemyName = null;
        heroFace = null;
        hpMpExpBar = null;
        softkeyBar = null;
        miniMapIcons = null;
        bloodlineBoss = null;
        // Actors, levelData, dialogMenu and the effect arrays are kept. The map and HUD images
        // stay null until loadResources runs again.
        EffectCache.release();
        System.gc();
    }

    /**
     * On the result screen only the music is paused, and the result state is kept. During battle
     * an open dialogue is cancelled with -7 first, then the level and music are stopped.
     */
    public final void onHide() {
        if (showResult) {
            SoundManager.getInstance().pause();
        } else {
            if (inDialog) {
                dialogMenu.handleKey(-7);
                if (dialogMenu.finished) {
                    endDialog();
                }
            }

            levelData.stop();
            SoundManager.getInstance().stop();
            GameScreen.resetState();
        }
    }

    /**
     * The panel is itemSlotWidth by itemSlotSpacing in size. The text is centred in it, then moved
     * 10 pixels left and 5 pixels down.
     */
    private void drawItemPanel(Graphics g, int index, int x, int y) {
        itemPanel.draw(g, x, y, itemSlotWidth, itemSlotSpacing);
        // For example, with a panel width of 80 and text width 40, the text starts at x + 20 - 10
        // = x + 10.
        TextRenderer.drawText(g, Game.langStrings[index], -1, x + (itemSlotWidth - TextRenderer.textWidth(Game.langStrings[index])) / 2 - 10, y + 5, 20);
    }

    /**
     * Draws the HUD frame, the level number, the face, the HP, MP and EXP bars with their numbers,
     * gold, the progress track, the notice slots, the quick slots, the enemy info, the boss bar
     * and the soft-key bar. Most parts clip a region out of a shared sheet.
     */
    private void drawHud(Graphics g) {
        ImageLoader.resetClip(g);
        battleUi.draw(g, 320, 180);
        battleUi.nextFrame();
        TextRenderer.drawNumber(g, numberYellow, 10, false, HeroActor.getLevel(), 38, 45);
        // Hero_Face is a grid of 3 columns and 2 rows, and frame f uses column f % 3 and row f /
        // 3, so frame 4 is column 1, row 1. Frame 0 draws nothing.
        if (HeroActor.faceFrame != 0) {
            g.setClip(22, 14, heroFace.getWidth() / 3, heroFace.getHeight() >> 1);
            g.drawImage(heroFace, 22 - HeroActor.faceFrame % 3 * (heroFace.getWidth() / 3), 14 - HeroActor.faceFrame / 3 * (heroFace.getHeight() >> 1), 20);
        }

        // The bar length is hp * 82 / maxHp, so 50 of 200 HP gives 20 pixels. The MP bar below
        // uses the same image, moved up to show a different row.
        g.setClip(54, 20, getCurrentActor().hp * 82 / getCurrentActor().maxHp, 3);
        g.drawImage(bloodlineImage, 54, 15, 20);
        g.setClip(54, 27, HeroActor.getMp() * 82 / HeroActor.getMaxMp(), 3);
        g.drawImage(bloodlineImage, 54, 19, 20);
        // stats[9] is the experience still needed for the next level, so the filled part is span
        // minus stats[9]. With expTable values 300 and 100 and stats[9] of 50, the span is 200,
        // the gain 150 and the bar 67 pixels of 90.
        int expSpan = HeroActor.expTable[HeroActor.getLevel()] - HeroActor.expTable[HeroActor.getLevel() - 1];
        int expGained = expSpan - HeroActor.getStats()[9];
        g.setClip(60, 35, expGained * 90 / expSpan, 5);
        g.drawImage(bloodlineImage, 60, 35, 20);
        TextRenderer.drawNumber(g, numberRed, 15, getCurrentActor().hp, 55, 17);
        TextRenderer.drawNumber(g, numberBlue, 15, HeroActor.getMp(), 55, 24);
        TextRenderer.drawNumber(g, numberWhite, 15, HeroActor.getStats()[9], 55, 33);
        TextRenderer.drawNumber(g, numberYellow, 10, HeroActor.getGold(), 165, 18);
        drawNodes(g);

        // Each slot slides right in 5-pixel steps until its x reaches 0, holds for 20 frames, then
        // slides left until x + width - 5 is at most 5. The flag is then cleared.
        for (int i = 0; i < 2; ++i) {
            if (slotFilled[i]) {
                drawItemPanel(g, slotAnim[i], slotOffsetY[i], 55 + i * itemSlotSpacing);
                if (slotFrame[i] <= 0) {
                    if (slotOffsetY[i] + 5 < 0) {
                        slotOffsetY[i] += 5;
                    } else {
                        ++slotFrame[i];
                        slotOffsetY[i] = 0;
                    }
                } else if (slotFrame[i] <= 20) {
                    ++slotFrame[i];
                } else if (slotOffsetY[i] + itemSlotWidth - 5 > 5) {
                    slotOffsetY[i] -= 5;
                } else {
                    slotFrame[i] = 0;
                    slotOffsetY[i] = 0;
                    slotFilled[i] = false;
                }
            }
        }

        int potionCount;
        // A count of -1 hides the icon. Item 0 shows the first 14-pixel cell of IconSheet at x
        // 279, and item 1 shows the second cell, since 347 - 333 = 14.
        if ((potionCount = getCurrentActor().skillBook.getCount(0)) != -1) {
            g.setClip(279, arrowsY, 14, 14);
            g.drawImage(IconSheet.image, 279, arrowsY, 20);
            TextRenderer.drawNumber(g, numberWhite, 15, false, potionCount, 285, 360 - numberWhite.getHeight() - 2);
        }

        if ((potionCount = getCurrentActor().skillBook.getCount(1)) != -1) {
            g.setClip(347, arrowsY, 14, 14);
            g.drawImage(IconSheet.image, 333, arrowsY, 20);
            TextRenderer.drawNumber(g, numberWhite, 15, false, potionCount, 352, 360 - numberWhite.getHeight() - 2);
        }

        // magicIcons is a vertical strip with one row per magic. Each equipped slot shows its
        // 14x14 row through a clip.
        int magicRowHeight = getCurrentActor().magicIcons.getHeight() / HeroActor.magicCosts.length;
        // With quickSlotLeft at 2 and a row height of 14, the strip is drawn 28 pixels higher,
        // which brings row 2 into the clip.
        if (HeroActor.quickSlotLeft != -1) {
            g.setClip(295, arrowsY, 14, 14);
            g.drawImage(getCurrentActor().magicIcons, 295, arrowsY - HeroActor.quickSlotLeft * magicRowHeight, 20);
        }

        if (HeroActor.quickSlotMiddle != -1) {
            g.setClip(312, arrowsY, 14, 14);
            g.drawImage(getCurrentActor().magicIcons, 312, arrowsY - HeroActor.quickSlotMiddle * magicRowHeight, 20);
        }

        if (HeroActor.quickSlotRight != -1) {
            g.setClip(329, arrowsY, 14, 14);
            g.drawImage(getCurrentActor().magicIcons, 329, arrowsY - HeroActor.quickSlotRight * magicRowHeight, 20);
        }

        // The enemy portrait background is drawn at x 590, then drawn again through
        // ImageLoader.drawRegion with transform 2 starting at 590 plus its width, directly to the
        // right.
        g.setClip(590, 17, enemyFaceBg.getWidth(), enemyFaceBg.getHeight());
        g.drawImage(enemyFaceBg, 590, 17, 20);
        ImageLoader.drawRegion(g, enemyFaceBg, 0, 0, enemyFaceBg.getWidth(), enemyFaceBg.getHeight(),
                2, enemyFaceBg.getWidth() + 212 + 378, 17, 20);

        // The enemy bar and name show for 1000 ms after the last hit. A lastHitMillis of -1 hides
        // them.
        if (EnemyData.lastHitMillis != -1L && elapsedMillis - EnemyData.lastHitMillis <= 1000L) {
            // The clip's left edge moves right as hpPercent falls: 60 percent gives 39 - 23 = 16,
            // so 23 of the bar's 39 pixels stay visible.
            g.setClip(177 + (39 - EnemyData.hpPercent * 39 / 100) + 378, 37, 39, 5);
            g.drawImage(bloodlineImage, 555, 26, 20);
            // enemyName holds 16 rows, and nameFrame picks the row that shows at y 21.
            int nameHeight = enemyName.getHeight() / 16;
            g.setClip(553, 21, enemyName.getWidth(), nameHeight);
            g.drawImage(enemyName, 553, 12 - EnemyData.nameFrame * nameHeight + 9, 20);
        }

        // Each third of bossMaxHp fills the full 612-pixel bar once, in three layers drawn one
        // over another. With a max of 300 and 250 HP, the first two layers are full and the third
        // covers (250 - 200) * 612 / 100 = 306 pixels.
        if (bossBarActive && !bossDefeated && !bossEnraged) {
            int third = bossMaxHp / 3;
            int twoThirds = bossMaxHp * 2 / 3;
            if (third != 0) {
                if (bossHp < third) {
                    ImageLoader.fillBar(g, 16711680, 14, 319, bossHp * 612 / third, 12);
                } else if (bossHp > 0) {
                    ImageLoader.fillBar(g, 16711680, 14, 319, 612, 12);
                }

                if (bossHp >= third && bossHp < twoThirds) {
                    ImageLoader.fillBar(g, 65280, 14, 319, (bossHp - third) * 612 / third, 12);
                } else if (bossHp >= third) {
                    ImageLoader.fillBar(g, 65280, 14, 319, 612, 12);
                }

                if (bossHp >= twoThirds) {
                    ImageLoader.fillBar(g, 255, 14, 319, (bossHp - twoThirds) * 612 / third, 12);
                }
            } else {
                ImageLoader.fillBar(g, 255, 14, 319, 612, 12);
            }

            // Thirty 20-pixel slices cover x 19 to 619. Each shows the image's columns from x 22,
            // and the two caps show its left end and its part from x 43.
            for (int i = 0; i < 30; ++i) {
                g.setClip(19 + i * 20, 319, 20, 12);
                g.drawImage(bloodlineBoss, 19 + i * 20 - 22, 315, 20);
            }

            g.setClip(0, 315, 21, 20);
            g.drawImage(bloodlineBoss, 0, 315, 20);
            g.setClip(619, 315, 21, 20);
            g.drawImage(bloodlineBoss, 576, 315, 20);
        }

        // The bar image is split in half and the halves are swapped: its right half shows at the
        // screen's left edge and its left half at the right edge.
        int softkeyY = 360 - softkeyBar.getHeight();
        int halfWidth = softkeyBar.getWidth() >> 1;
        g.setClip(0, softkeyY, halfWidth, softkeyBar.getHeight());
        g.drawImage(softkeyBar, -halfWidth, softkeyY, 20);
        g.setClip(640 - halfWidth, softkeyY, halfWidth, softkeyBar.getHeight());
        g.drawImage(softkeyBar, 640 - halfWidth, softkeyY, 20);
    }

    /**
     * The arrows and the fire image mark the touch areas: four arrows 15 pixels from the centre
     * (60, 230) of the cross and the fire image at x 580.
     */
    private void drawPromptArrows(Graphics g) {
        ImageLoader.resetClip(g);
        int width = arrowImage.getWidth();
        int height = arrowImage.getHeight();
        int halfHud = hudSize >> 1;
        int centerX = hudSize + halfHud;
        int centerY = hudY + hudSize + halfHud;
        int halfWidth = width >> 1;
        g.drawImage(fireImage, 640 - centerX, centerY, 20);
        // Anchor 33 pins the arrow's bottom centre 15 pixels above the centre point. The other
        // three are transformed copies placed below, left and right.
        g.drawImage(arrowImage, centerX, centerY - 15, 33);
        ImageLoader.drawRegion(g, arrowImage, 0, 0, width, height, 3, centerX - halfWidth, centerY + 15, 20);
        ImageLoader.drawRegion(g, arrowImage, 0, 0, width, height, 6, centerX - 15 - height, centerY - halfWidth, 20);
        ImageLoader.drawRegion(g, arrowImage, 0, 0, width, height, 5, centerX + 15, centerY - halfWidth, 20);
    }

    /**
     * Runs two passes over levelData.nodes, one to count the shown nodes and one to fill
     * visibleNodes. For example, flags 1, 0, 1 produce rows for node 0 and node 2, in that order.
     */
    private void buildNodes() {
        statsX = 230;
        statsWidth = 182;
        statsY = 38;
        nodeCount = levelData.nodes.length;
        nodeSpacing = statsWidth / nodeCount;
        visibleNodeCount = 0;

        for (int i = 0; i < nodeCount; ++i) {
            if (levelData.nodes[i][1] == 1) {
                ++visibleNodeCount;
            }
        }

        visibleNodes = new int[visibleNodeCount][2];
        int count = 0;

        for (int i = 0; i < nodeCount; ++i) {
            if (levelData.nodes[i][1] == 1) {
                visibleNodes[count][0] = i;
                visibleNodes[count][1] = levelData.nodes[i][2];
                ++count;
            }
        }

        currentNode = 0;
        animatedNode = 0;
        highlightIndex = -1;
        lastHighlight = -1;
    }

    /**
     * Nodes at or beyond the progress value are drawn, and passed nodes are hidden. The newest
     * passed node blinks once, then the marker glides toward the current node.
     */
    private void drawNodes(Graphics g) {
        for (int i = 0; i < visibleNodeCount; ++i) {
            if (visibleNodes[i][0] >= levelData.progress) {
                drawNodeIcon(g, visibleNodes[i][1], statsX + visibleNodes[i][0] * nodeSpacing, statsY - 8);
            } else {
                highlightIndex = i;
            }
        }

        // The blink runs over 16 frames and skips counter values 3, 6, 9, 12 and 15, so the icon
        // shows on 11 frames. After that the passed node is no longer drawn.
        if (highlightIndex != lastHighlight) {
            ++blinkCounter;
            if (blinkCounter % 3 != 0) {
                drawNodeIcon(g, visibleNodes[highlightIndex][1], statsX + visibleNodes[highlightIndex][0] * nodeSpacing, statsY - 8);
            }

            if (blinkCounter > 15) {
                lastHighlight = highlightIndex;
                blinkCounter = 0;
            }
        }

        currentNode = levelData.progress;

        // With progress 3 and a spacing of 26, the marker needs 78 frames to travel from 0 to 78.
        if (animatedNode >= currentNode * nodeSpacing) {
            animatedNode = currentNode * nodeSpacing;
        } else {
            ++animatedNode;
        }

        drawNodeIcon(g, 4, statsX + animatedNode, statsY + 5);
    }

    /**
     * miniMapIcons holds types 0 to 3 as 12x12 cells in the top row at x 0, 12, 24 and 36. Type 4
     * is a 13x14 cell at (0, 12) and type 5 a 16x16 cell at (13, 12). Any other type draws
     * nothing.
     */
    private void drawNodeIcon(Graphics g, int type, int x, int y) {
        switch (type) {
            case 0:
                g.setClip(x, y, 12, 12);
                g.drawImage(miniMapIcons, x, y, 20);
                break;
            case 1:
                g.setClip(x, y, 12, 12);
                g.drawImage(miniMapIcons, x - 12, y, 20);
                break;
            case 2:
                g.setClip(x, y, 12, 12);
                g.drawImage(miniMapIcons, x - 24, y, 20);
                break;
            case 3:
                g.setClip(x, y, 12, 12);
                g.drawImage(miniMapIcons, x - 36, y, 20);
                break;
            case 4:
                g.setClip(x, y, 13, 14);
                g.drawImage(miniMapIcons, x, y - 12, 20);
                break;
            case 5:
                g.setClip(x, y, 16, 16);
                g.drawImage(miniMapIcons, x - 13, y - 12, 20);
        }

    }

    /**
     * Must run before showResult is used for drawing. It captures the starting level and the
     * remaining experience, deactivates the front effects and centres the result title for its
     * slide.
     */
    public final void startResult() {
        resetEffects();
        startLevelIndex = HeroActor.getLevel();
        scoreRemainder = HeroActor.getStats()[9];
        resultPhase = 0;
        phaseTimer = 0;
        accumulatedScore = 0;
        titleDelay = 0;
        resultX = 320;
        resultY = 180;
        resultSlidingIn = true;
        levelUpPlayed = false;
        rewardToggle = false;
        rewardClaimed = false;
        resultEffect.setAction(0);
        resultEffect.loopCount = -1;
    }

    private void drawResult(Graphics g) {
        // While the title slides up, nothing else of the result screen is drawn.
        if (resultSlidingIn) {
            ImageLoader.setClip(g, 0, resultY - 25, 640, 25);
            ImageLoader.resetClip(g);

            resultEffect.draw(g, resultX, resultY);
            resultEffect.nextFrame();
            // Sliding begins after titleDelay passes 5 and stops at y 50, which also ends the
            // slide state.
            if (!resultEffect.finished) {
                ++titleDelay;
                if (titleDelay > 5) {
                    resultY -= 10;
                    if (resultY <= 50) {
                        resultY = 50;
                        resultSlidingIn = false;
                    }
                }
            }

        } else {
            ImageLoader.setClip(g, 0, resultY - 25, 640, 25);
            ImageLoader.resetClip(g);
            resultEffect.draw(g, resultX, resultY);
            resultEffect.nextFrame();
            // The panel is revealed downward as phases advance: phase 2 gives a clip height of 60
            // + 90 = 150.
            itemPanel.draw(g, 10, 60, 620, 280);
            // The panel is revealed downward as phases advance, using getResultPanelHeight.
            g.setClip(0, 0, 640, 60 + getResultPanelHeight(60));
            resultPanel.draw(g, 320, 180);

            // Each count-up adds 10 per frame: 7 kills give 140 points, shown over 14 frames
            // before the phase advances. Later phases draw the final values straight away.
            int strScore = HeroActor.getKills() * 20;
            if (resultPhase <= 0) {
                TextRenderer.drawNumber(g, numberLarge, 11, false, HeroActor.getKills(), 335, 102);
                TextRenderer.drawNumber(g, numberWhite, 15, false, 20, 368, 105);
                phaseTimer += 10;
                if (phaseTimer < strScore) {
                    TextRenderer.drawNumber(g, numberLarge, 11, false, phaseTimer, 408, 102);
                } else {
                    TextRenderer.drawNumber(g, numberLarge, 11, false, strScore, 408, 102);
                    phaseTimer = 0;
                    ++resultPhase;
                }
            } else {
                TextRenderer.drawNumber(g, numberLarge, 11, false, HeroActor.getKills(), 335, 102);
                TextRenderer.drawNumber(g, numberWhite, 15, false, 20, 368, 105);
                TextRenderer.drawNumber(g, numberLarge, 11, false, strScore, 408, 102);
            }

            int agiScore = HeroActor.getBestCombo() * 30;
            // This condition holds only in phase 1. The same pattern marks the HP row for phase 2
            // and the total for phase 3.
            if (resultPhase > 0 && resultPhase <= 1) {
                TextRenderer.drawNumber(g, numberLarge, 11, false, HeroActor.getBestCombo(), 335, 119);
                TextRenderer.drawNumber(g, numberWhite, 15, false, 30, 368, 122);
                phaseTimer += 10;
                if (phaseTimer < agiScore) {
                    TextRenderer.drawNumber(g, numberLarge, 11, false, phaseTimer, 408, 119);
                } else {
                    TextRenderer.drawNumber(g, numberLarge, 11, false, agiScore, 408, 119);
                    phaseTimer = 0;
                    ++resultPhase;
                }
            } else if (resultPhase > 1) {
                TextRenderer.drawNumber(g, numberLarge, 11, false, HeroActor.getBestCombo(), 335, 119);
                TextRenderer.drawNumber(g, numberWhite, 15, false, 30, 368, 122);
                TextRenderer.drawNumber(g, numberLarge, 11, false, agiScore, 408, 119);
            }

            // HP counts one point each, so this row's score equals the hero's current HP.
            int hpScore = getCurrentActor().hp;
            if (resultPhase > 1 && resultPhase <= 2) {
                TextRenderer.drawNumber(g, numberLarge, 11, false, getCurrentActor().hp, 335, 136);
                TextRenderer.drawNumber(g, numberWhite, 15, false, 1, 368, 139);
                phaseTimer += 10;
                if (phaseTimer < hpScore) {
                    TextRenderer.drawNumber(g, numberLarge, 11, false, phaseTimer, 408, 136);
                } else {
                    TextRenderer.drawNumber(g, numberLarge, 11, false, hpScore, 408, 136);
                    phaseTimer = 0;
                    ++resultPhase;
                }
            } else if (resultPhase > 2) {
                TextRenderer.drawNumber(g, numberLarge, 11, false, getCurrentActor().hp, 335, 136);
                TextRenderer.drawNumber(g, numberWhite, 15, false, 1, 368, 139);
                TextRenderer.drawNumber(g, numberLarge, 11, false, hpScore, 408, 136);
            }

            int totalScore = strScore + agiScore + hpScore;
            if (resultPhase > 2 && resultPhase <= 3) {
                phaseTimer += 10;
                if (phaseTimer < totalScore) {
                    TextRenderer.drawNumber(g, numberLarge, 11, false, phaseTimer, 408, 153);
                } else {
                    TextRenderer.drawNumber(g, numberLarge, 11, false, totalScore, 408, 153);
                    phaseTimer = 0;
                    ++resultPhase;
                }
            } else if (resultPhase > 3) {
                // After phase 3, the total row shows the points not yet moved into experience, so
                // it drains toward 0 during phase 4.
                TextRenderer.drawNumber(g, numberLarge, 11, false, totalScore - accumulatedScore, 408, 153);
            }

            int leftover = 0;

            int expSpan;
            // Each frame moves 10 points from the total into experience. When the added amount
            // reaches scoreRemainder, the level goes up and the excess carries over: with a
            // remainder of 25 and a step reaching 30, 5 carries, and a 200 span leaves 195 still
            // needed.
            if (resultPhase > 3 && resultPhase <= 4) {
                phaseTimer += 10;
                accumulatedScore += 10;
                if (totalScore - accumulatedScore > 0) {
                    if (scoreRemainder <= phaseTimer) {
                        leftover = phaseTimer - scoreRemainder;
                        HeroActor.setLevel(HeroActor.getLevel() + 1);
                        scoreRemainder = HeroActor.expTable[HeroActor.getLevel()] - HeroActor.expTable[HeroActor.getLevel() - 1] - leftover;
                        phaseTimer = 0;
                        if (!levelUpEffect.finished) {
                            levelUpEffect.setAction(0);
                            levelUpEffect.loopCount = -1;
                        }
                    }

                    // The bar shows the span minus what is still needed, plus what this frame has
                    // added.
                    expSpan = HeroActor.expTable[HeroActor.getLevel()] - HeroActor.expTable[HeroActor.getLevel() - 1];
                    int filled = expSpan - scoreRemainder + phaseTimer;
                    g.setClip(345, 191, filled * 69 / expSpan, 3);
                    g.drawImage(igmBloodlineImage, 345, 185, 20);
                } else {
                    // Once the total is spent, the accumulated amount is set to exactly the total,
                    // so a total that is not a multiple of 10 still ranks correctly.
                    accumulatedScore = totalScore;
                    phaseTimer = 0;
                    ++resultPhase;
                }
            } else if (resultPhase > 4) {
                // stats[9] is untouched by the phase-4 animation, so the final result is computed
                // again here from stats[9] and startLevelIndex. Skipping phase 4 with a key still
                // grants the right levels.
                accumulatedScore = totalScore;
                if (!levelUpPlayed) {
                    // With stats[9] of 50, a total of 300 and spans of 200 and 300 above the
                    // starting level L, the leftover is 250. One span of 200 is used, leaving 50,
                    // which is below 300, so the hero ends at L + 2 needing 250 more.
                    if ((leftover = totalScore - HeroActor.getStats()[9]) >= 0) {
                        int gained = 1;
                        while (leftover >= HeroActor.expTable[startLevelIndex + gained] - HeroActor.expTable[startLevelIndex + gained - 1]) {
                            leftover -= HeroActor.expTable[startLevelIndex + gained] - HeroActor.expTable[startLevelIndex + gained - 1];
                            ++gained;
                            if (!levelUpEffect.finished) {
                                levelUpEffect.setAction(0);
                                levelUpEffect.loopCount = -1;
                            }

                            if (leftover < HeroActor.expTable[startLevelIndex + gained] - HeroActor.expTable[startLevelIndex + gained - 1]) {
                                break;
                            }
                        }

                        // The level is set from startLevelIndex, replacing any level the animation
                        // set. stats[8] mirrors it, and each gained level adds 2 points.
                        HeroActor.setLevel(startLevelIndex + gained);
                        HeroActor.getStats()[8] = HeroActor.getLevel();
                        HeroActor.setPoints(HeroActor.getPoints() + gained * 2);
                        HeroActor.getStats()[9] = HeroActor.expTable[HeroActor.getLevel()] - HeroActor.expTable[HeroActor.getLevel() - 1] - leftover;
                    } else {
                        // When the total does not reach the next level, it is only subtracted from
                        // the experience still needed.
                        HeroActor.getStats()[9] -= totalScore;
                    }

                    levelUpPlayed = true;
                }

                expSpan = HeroActor.expTable[HeroActor.getLevel()] - HeroActor.expTable[HeroActor.getLevel() - 1];
                g.setClip(345, 191, (expSpan - HeroActor.getStats()[9]) * 69 / expSpan, 3);
                g.drawImage(igmBloodlineImage, 345, 185, 20);
            }

            // From phase 4 on, the level number and the EXP label are shown above the experience
            // bar.
            if (resultPhase >= 4) {
                TextRenderer.drawNumber(g, numberYellow, 10, false, HeroActor.getLevel(), 393, 177);
                g.setClip(338, 188, 22, 8);
                g.drawImage(hpMpExpBar, 307, 188, 20);
                if (levelUpEffect.finished) {
                    ImageLoader.resetClip(g);
                    levelUpEffect.draw(g, 393, 188);
                    levelUpEffect.nextFrame();
                }
            }

            // 按关卡得分评级(0-6)
            int rank = 0;
            // accumulatedScore equals the full total only after phase 4, and the rank image is
            // drawn from phase 5, so it always uses the final score.
            int score = accumulatedScore;
            switch (GameConfig.currentLevel) {
                case 0:
                    if (score >= 500) {
                        rank = 6;
                    } else if (score >= 400 && score < 500) {
                        rank = 5;
                    } else if (score >= 350 && score < 400) {
                        rank = 4;
                    } else if (score >= 300 && score < 350) {
                        rank = 3;
                    } else if (score >= 200 && score < 300) {
                        rank = 2;
                    } else if (score >= 100 && score < 200) {
                        rank = 1;
                    }
                    break;
                case 1:
                    if (score >= 1800) {
                        rank = 6;
                    } else if (score >= 1300 && score < 1800) {
                        rank = 5;
                    } else if (score >= 1000 && score < 1300) {
                        rank = 4;
                    } else if (score >= 700 && score < 1000) {
                        rank = 3;
                    } else if (score >= 500 && score < 700) {
                        rank = 2;
                    } else if (score >= 300 && score < 500) {
                        rank = 1;
                    }
                    break;
                case 2:
                    if (score >= 1600) {
                        rank = 6;
                    } else if (score >= 1200 && score < 1600) {
                        rank = 5;
                    } else if (score >= 900 && score < 1200) {
                        rank = 4;
                    } else if (score >= 600 && score < 900) {
                        rank = 3;
                    } else if (score >= 400 && score < 600) {
                        rank = 2;
                    } else if (score >= 250 && score < 400) {
                        rank = 1;
                    }
                    break;
                case 3:
                    if (score >= 1500) {
                        rank = 6;
                    } else if (score >= 1100 && score < 1500) {
                        rank = 5;
                    } else if (score >= 800 && score < 1100) {
                        rank = 4;
                    } else if (score >= 650 && score < 800) {
                        rank = 3;
                    } else if (score >= 400 && score < 650) {
                        rank = 2;
                    } else if (score >= 250 && score < 500) {
                        rank = 1;
                    }
                    break;
                case 4:
                    if (score >= 2000) {
                        rank = 6;
                    } else if (score >= 1400 && score < 2000) {
                        rank = 5;
                    } else if (score >= 1250 && score < 1400) {
                        rank = 4;
                    } else if (score >= 1000 && score < 1250) {
                        rank = 3;
                    } else if (score >= 800 && score < 1000) {
                        rank = 2;
                    } else if (score >= 500 && score < 800) {
                        rank = 1;
                    }
                    break;
                case 5:
                    if (score >= 1400) {
                        rank = 6;
                    } else if (score >= 1200 && score < 1400) {
                        rank = 5;
                    } else if (score >= 1000 && score < 1200) {
                        rank = 4;
                    } else if (score >= 800 && score < 1000) {
                        rank = 3;
                    } else if (score >= 600 && score < 800) {
                        rank = 2;
                    } else if (score >= 400 && score < 600) {
                        rank = 1;
                    }
                    break;
                case 6:
                    if (score >= 1400) {
                        rank = 6;
                    } else if (score >= 1200 && score < 1400) {
                        rank = 5;
                    } else if (score >= 1000 && score < 1200) {
                        rank = 4;
                    } else if (score >= 900 && score < 1000) {
                        rank = 3;
                    } else if (score >= 700 && score < 900) {
                        rank = 2;
                    } else if (score >= 500 && score < 700) {
                        rank = 1;
                    }
                    break;
                case 7:
                    if (score >= 1800) {
                        rank = 6;
                    } else if (score >= 1500 && score < 1800) {
                        rank = 5;
                    } else if (score >= 1300 && score < 1500) {
                        rank = 4;
                    } else if (score >= 1000 && score < 1300) {
                        rank = 3;
                    } else if (score >= 800 && score < 1000) {
                        rank = 2;
                    } else if (score >= 600 && score < 800) {
                        rank = 1;
                    }
                    break;
                case 8:
                    if (score >= 1800) {
                        rank = 6;
                    } else if (score >= 1600 && score < 1800) {
                        rank = 5;
                    } else if (score >= 1250 && score < 1600) {
                        rank = 4;
                    } else if (score >= 1100 && score < 1250) {
                        rank = 3;
                    } else if (score >= 900 && score < 1100) {
                        rank = 2;
                    } else if (score >= 700 && score < 900) {
                        rank = 1;
                    }
                    break;
                case 9:
                    if (score >= 600) {
                        rank = 6;
                    } else if (score >= 500 && score < 600) {
                        rank = 5;
                    } else if (score >= 400 && score < 500) {
                        rank = 4;
                    } else if (score >= 300 && score < 400) {
                        rank = 3;
                    } else if (score >= 200 && score < 300) {
                        rank = 2;
                    } else if (score >= 100 && score < 200) {
                        rank = 1;
                    }
                    break;
                case 10:
                    if (score >= 2000) {
                        rank = 6;
                    } else if (score >= 1800 && score < 2000) {
                        rank = 5;
                    } else if (score >= 1600 && score < 1800) {
                        rank = 4;
                    } else if (score >= 1400 && score < 1600) {
                        rank = 3;
                    } else if (score >= 1200 && score < 1400) {
                        rank = 2;
                    } else if (score >= 1000 && score < 1200) {
                        rank = 1;
                    }
                    break;
                case 11:
                    if (score >= 1200) {
                        rank = 6;
                    } else if (score >= 1000 && score < 1200) {
                        rank = 5;
                    } else if (score >= 800 && score < 1000) {
                        rank = 4;
                    } else if (score >= 600 && score < 800) {
                        rank = 3;
                    } else if (score >= 500 && score < 600) {
                        rank = 2;
                    } else if (score >= 350 && score < 500) {
                        rank = 1;
                    }
                    break;
                case 12:
                    if (score >= 1200) {
                        rank = 6;
                    } else if (score >= 1050 && score < 1200) {
                        rank = 5;
                    } else if (score >= 900 && score < 1050) {
                        rank = 4;
                    } else if (score >= 750 && score < 900) {
                        rank = 3;
                    } else if (score >= 600 && score < 750) {
                        rank = 2;
                    } else if (score >= 500 && score < 600) {
                        rank = 1;
                    }
                    break;
                case 13:
                    if (score >= 1800) {
                        rank = 6;
                    } else if (score >= 1600 && score < 1800) {
                        rank = 5;
                    } else if (score >= 1400 && score < 1600) {
                        rank = 4;
                    } else if (score >= 1200 && score < 1400) {
                        rank = 3;
                    } else if (score >= 1000 && score < 1200) {
                        rank = 2;
                    } else if (score >= 800 && score < 1000) {
                        rank = 1;
                    }
                    break;
                case 14:
                    if (score >= 1800) {
                        rank = 6;
                    } else if (score >= 1550 && score < 1800) {
                        rank = 5;
                    } else if (score >= 1200 && score < 1550) {
                        rank = 4;
                    } else if (score >= 1000 && score < 1200) {
                        rank = 3;
                    } else if (score >= 800 && score < 1000) {
                        rank = 2;
                    } else if (score >= 600 && score < 800) {
                        rank = 1;
                    }
                    break;
                case 15:
                    if (score >= 1500) {
                        rank = 6;
                    } else if (score >= 1200 && score < 1500) {
                        rank = 5;
                    } else if (score >= 1000 && score < 1200) {
                        rank = 4;
                    } else if (score >= 800 && score < 1000) {
                        rank = 3;
                    } else if (score >= 600 && score < 800) {
                        rank = 2;
                    } else if (score >= 500 && score < 600) {
                        rank = 1;
                    }
                    break;
                case 16:
                    if (score >= 800) {
                        rank = 6;
                    } else if (score >= 700 && score < 800) {
                        rank = 5;
                    } else if (score >= 650 && score < 700) {
                        rank = 4;
                    } else if (score >= 600 && score < 650) {
                        rank = 3;
                    } else if (score >= 550 && score < 600) {
                        rank = 2;
                    } else if (score >= 500 && score < 550) {
                        rank = 1;
                    }
                    break;
                case 17:
                    if (score >= 1400) {
                        rank = 6;
                    } else if (score >= 1200 && score < 1400) {
                        rank = 5;
                    } else if (score >= 1000 && score < 1200) {
                        rank = 4;
                    } else if (score >= 800 && score < 1000) {
                        rank = 3;
                    } else if (score >= 600 && score < 800) {
                        rank = 2;
                    } else if (score >= 500 && score < 600) {
                        rank = 1;
                    }
                    break;
                case 18:
                    if (score >= 1500) {
                        rank = 6;
                    } else if (score >= 1100 && score < 1500) {
                        rank = 5;
                    } else if (score >= 900 && score < 1100) {
                        rank = 4;
                    } else if (score >= 800 && score < 900) {
                        rank = 3;
                    } else if (score >= 750 && score < 800) {
                        rank = 2;
                    } else if (score >= 700 && score < 750) {
                        rank = 1;
                    }
                    break;
                case 19:
                    if (score >= 1000) {
                        rank = 6;
                    } else if (score >= 800 && score < 1000) {
                        rank = 5;
                    } else if (score >= 600 && score < 800) {
                        rank = 4;
                    } else if (score >= 500 && score < 600) {
                        rank = 3;
                    } else if (score >= 400 && score < 500) {
                        rank = 2;
                    } else if (score >= 200 && score < 400) {
                        rank = 1;
                    }
            }

            // The rank image shakes the screen for 9 frames. resultName holds 7 rows, one per rank
            // 0 to 6, and anchor 17 centres it horizontally at x 378.
            if (resultPhase > 4 && resultPhase <= 5) {
                shaking = true;
                g.setClip(0, 210, 640, resultName.getHeight() / 7);
                g.drawImage(resultName, 378, 210 - rank * (resultName.getHeight() / 7) + 0, 17);
                ++phaseTimer;
                if (phaseTimer > 8) {
                    shaking = false;
                    phaseTimer = 0;
                    ++resultPhase;
                }
            } else if (resultPhase > 5) {
                shaking = false;
                g.setClip(0, 210, 640, resultName.getHeight() / 7);
                g.drawImage(resultName, 378, 210 - rank * (resultName.getHeight() / 7) + 0, 17);
            }

            // The reward block also runs in later phases. When nothing is granted, phase 7 is set
            // at once; otherwise the phase advances on every second restart of the reward effect.
            if (resultPhase >= 6) {
                int rewardIcon = -1;
                int textIndex = 100;
                // levelFlags[n][2] is set for a level when its result screen is left, and
                // levelFlags[n][0] when a path or dialogue trigger marks it. The reward checks
                // read both.
                switch (GameConfig.currentLevel) {
                    case 2:
                        if (rank >= 1) {
                            rewardIcon = 0;
                            // A reward already owned from an earlier completion of this level is
                            // not shown again. If rank is 0 here, nothing sets the phase, so it
                            // stays at 6 until input advances it.
                            if (HeroActor.rewardFlags[0] && GameConfig.levelFlags[2][2] && !rewardClaimed) {
                                rewardIcon = -1;
                                resultPhase = 7;
                            } else {
                                rewardClaimed = true;
                                HeroActor.rewardFlags[0] = true;
                                textIndex = 93;
                                if (!addDoneEffect.finished) {
                                    rewardToggle = !rewardToggle;
                                    if (!rewardToggle) {
                                        ++resultPhase;
                                    }

                                    addDoneEffect.setAction(0);
                                    addDoneEffect.loopCount = -1;
                                }
                            }

                            // Level 2 arms dialogue trigger 3, and levels 7, 11 and 14 arm
                            // triggers 9, 12 and 15. Completing those target levels clears the
                            // trigger again.
                            if (!GameConfig.levelFlags[3][0] || !GameConfig.levelFlags[3][2]) {
                                GameConfig.dialogTrigger = 3;
                                GameConfig.dialogSource = GameConfig.currentLevel;
                                GameConfig.levelFlags[3][0] = true;
                            }
                        }
                        break;
                    case 3:
                    case 15:
                    case 18:
                        if (GameConfig.dialogTrigger == 3 || GameConfig.dialogTrigger == 15 || GameConfig.dialogTrigger == 18) {
                            GameConfig.dialogTrigger = -1;
                            GameConfig.dialogSource = -1;
                        }

                        resultPhase = 7;
                        break;
                    case 7:
                        rewardIcon = 1;
                        // The reward needs at least half the maximum HP: with a max of 301, that
                        // is 150 or more.
                        if (getCurrentActor().hp >= getCurrentActor().maxHp >> 1 && (!HeroActor.rewardFlags[1] || !GameConfig.levelFlags[7][2] || rewardClaimed)) {
                            rewardClaimed = true;
                            HeroActor.rewardFlags[1] = true;
                            textIndex = 94;
                            if (!addDoneEffect.finished) {
                                rewardToggle = !rewardToggle;
                                if (!rewardToggle) {
                                    ++resultPhase;
                                }

                                addDoneEffect.setAction(0);
                                addDoneEffect.loopCount = -1;
                            }
                        } else {
                            rewardIcon = -1;
                            resultPhase = 7;
                        }

                        // The trigger is armed only after reward 1 has been granted, now or on an
                        // earlier run.
                        if (HeroActor.rewardFlags[1] && (!GameConfig.levelFlags[9][0] || !GameConfig.levelFlags[9][2])) {
                            GameConfig.dialogTrigger = 9;
                            GameConfig.dialogSource = GameConfig.currentLevel;
                            GameConfig.levelFlags[9][0] = true;
                        }
                        break;
                    case 9:
                        rewardIcon = 2;
                        // Rank 2 or higher is required. Unlike levels 2, 11, 12 and 14, a failed
                        // check here always ends the phase.
                        if (rank >= 2 && (!HeroActor.rewardFlags[2] || !GameConfig.levelFlags[9][2] || rewardClaimed)) {
                            rewardClaimed = true;
                            HeroActor.rewardFlags[2] = true;
                            textIndex = 95;
                            if (!addDoneEffect.finished) {
                                rewardToggle = !rewardToggle;
                                if (!rewardToggle) {
                                    ++resultPhase;
                                }

                                addDoneEffect.setAction(0);
                                addDoneEffect.loopCount = -1;
                            }
                        } else {
                            rewardIcon = -1;
                            resultPhase = 7;
                        }

                        if (GameConfig.dialogTrigger == 9) {
                            GameConfig.dialogTrigger = -1;
                            GameConfig.dialogSource = -1;
                        }
                        break;
                    case 11:
                        rewardIcon = 4;
                        // Rank below 4, or a reward already owned from an earlier completion,
                        // skips the reward. Level 14 below uses the same rule for reward 5.
                        if (rank < 4 || HeroActor.rewardFlags[4] && GameConfig.levelFlags[11][2] && !rewardClaimed) {
                            rewardIcon = -1;
                            resultPhase = 7;
                        } else {
                            rewardClaimed = true;
                            HeroActor.rewardFlags[4] = true;
                            textIndex = 97;
                            if (!addDoneEffect.finished) {
                                rewardToggle = !rewardToggle;
                                if (!rewardToggle) {
                                    ++resultPhase;
                                }

                                addDoneEffect.setAction(0);
                                addDoneEffect.loopCount = -1;
                            }
                        }

                        // A rank of 4 or more arms dialogue trigger 12, even when the reward was
                        // already owned.
                        if (rank >= 4 && (!GameConfig.levelFlags[12][0] || !GameConfig.levelFlags[12][2])) {
                            GameConfig.dialogTrigger = 12;
                            GameConfig.dialogSource = GameConfig.currentLevel;
                            GameConfig.levelFlags[12][0] = true;
                        }
                        break;
                    case 12:
                        rewardIcon = 3;
                        if (HeroActor.rewardFlags[3] && GameConfig.levelFlags[12][2] && !rewardClaimed) {
                            rewardIcon = -1;
                            resultPhase = 7;
                        } else {
                            rewardClaimed = true;
                            HeroActor.rewardFlags[3] = true;
                            textIndex = 96;
                            if (!addDoneEffect.finished) {
                                rewardToggle = !rewardToggle;
                                if (!rewardToggle) {
                                    ++resultPhase;
                                }

                                addDoneEffect.setAction(0);
                                addDoneEffect.loopCount = -1;
                            }
                        }

                        if (GameConfig.dialogTrigger == 12) {
                            GameConfig.dialogTrigger = -1;
                            GameConfig.dialogSource = -1;
                        }
                        break;
                    case 14:
                        rewardIcon = 5;
                        if (rank < 4 || HeroActor.rewardFlags[5] && GameConfig.levelFlags[14][2] && !rewardClaimed) {
                            rewardIcon = -1;
                            resultPhase = 7;
                        } else {
                            rewardClaimed = true;
                            HeroActor.rewardFlags[5] = true;
                            textIndex = 98;
                            if (!addDoneEffect.finished) {
                                rewardToggle = !rewardToggle;
                                if (!rewardToggle) {
                                    ++resultPhase;
                                }

                                addDoneEffect.setAction(0);
                                addDoneEffect.loopCount = -1;
                            }
                        }

                        if (HeroActor.rewardFlags[5] && (!GameConfig.levelFlags[15][0] || !GameConfig.levelFlags[15][2])) {
                            GameConfig.dialogTrigger = 15;
                            GameConfig.dialogSource = GameConfig.currentLevel;
                            GameConfig.levelFlags[15][0] = true;
                        }
                        break;
                    case 16: {
                        rewardIcon = 6;
                        int unlocked = 0;
                        // This needs all four flags set by the triggers at levels 2, 7, 11 and 14.
                        if (GameConfig.levelFlags[3][0] && GameConfig.levelFlags[9][0] && GameConfig.levelFlags[12][0] && GameConfig.levelFlags[15][0]) {
                            unlocked = 1;
                        }

                        // Rank 5 or more is required, on top of the four flags above.
                        if (rank < 5 || unlocked == 0 || HeroActor.rewardFlags[6] && GameConfig.levelFlags[16][2] && !rewardClaimed) {
                            rewardIcon = -1;
                            resultPhase = 7;
                        } else {
                            rewardClaimed = true;
                            HeroActor.rewardFlags[6] = true;
                            textIndex = 99;
                            if (!addDoneEffect.finished) {
                                rewardToggle = !rewardToggle;
                                if (!rewardToggle) {
                                    ++resultPhase;
                                }

                                addDoneEffect.setAction(0);
                                addDoneEffect.loopCount = -1;
                            }
                        }
                        break;
                    }
                    default:
                        resultPhase = 7;
                        break;
                }

                // Once every reward flag is true, dialogue trigger 18 is armed with source 17,
                // except when level 18 itself is being completed.
                boolean allRewards = true;

                for (int i = 0; i < HeroActor.rewardFlags.length; ++i) {
                    if (!HeroActor.rewardFlags[i]) {
                        allRewards = false;
                        break;
                    }
                }

                if (allRewards && GameConfig.currentLevel != 18 && (!GameConfig.levelFlags[18][0] || !GameConfig.levelFlags[18][2])) {
                    GameConfig.dialogTrigger = 18;
                    GameConfig.dialogSource = 17;
                    GameConfig.levelFlags[18][0] = true;
                }

                // textIndex keeps 100 when no reward text applies.
                ChoiceMenu.drawCenteredText(g, Game.langStrings[textIndex], -1, 20, 290, 600);
                if (rewardIcon != -1) {
                    g.setClip(374, 252, 14, 14);
                    // rewardIcons uses 14-pixel cells, 3 per row, indexed by rewardIcon.
                    g.drawImage(getCurrentActor().rewardIcons, 374 - rewardIcon % 3 * 14, 252 - rewardIcon / 3 * 14 + 0, 20);
                }

                // The reward effect is drawn only in phase 6, at the reward icon's position.
                if (resultPhase == 6 && addDoneEffect.finished) {
                    ImageLoader.resetClip(g);
                    addDoneEffect.draw(g, 380, 260);
                    addDoneEffect.nextFrame();
                }
            }

            // The button bar appears only once the result can be left.
            if (resultPhase >= 7) {
                ButtonBar.draw(g, -1, true, (byte) 1, false, (byte) 3);
            }

        }
    }

    /**
     * The clip height grows with each phase so that each new row comes into view. Phases 7 and
     * above use the full 250.
     */
    private int getResultPanelHeight(int offset) {
        int height;
        switch (resultPhase) {
            case 0:
                height = 52;
                break;
            case 1:
                height = 70;
                break;
            case 2:
                height = 90;
                break;
            case 3:
                height = 115;
                break;
            case 4:
                height = 140;
                break;
            case 5:
                height = 170;
                break;
            case 6:
                height = 220;
                break;
            default:
                height = 250;
        }

        return height;
    }

    /**
     * Reads keys only after the title has finished sliding.
     */
    private void handleResultInput() {
        if (resultSlidingIn) return;
        // Either mask skips to the next phase and resets its counter. The skipped count-up is then
        // shown at its final value by the later-phase branches.
        if (InputState.isHeld(512) || InputState.isHeld(262144)) {
            if (resultPhase < 7) {
                ++resultPhase;
                phaseTimer = 0;
                return;
            }
        } else if (InputState.isHeld(65536)) {
            if (resultPhase >= 7) {
                resultPhase = 0;
                bossBarActive = false;
                GameConfig.levelFlags[GameConfig.currentLevel][2] = true;
                // A value of -1 ends a branch without unlocking anything.
                int nextLevel;
                switch (GameConfig.currentLevel) {
                    case 0:
                        nextLevel = 1;
                        break;
                    case 1:
                        nextLevel = 2;
                        break;
                    case 2:
                        nextLevel = 4;
                        break;
                    case 3:
                    case 9:
                    case 12:
                    case 15:
                    case 18:
                    case 19:
                        nextLevel = -1;
                        break;
                    case 4:
                        nextLevel = 5;
                        break;
                    case 5:
                        nextLevel = 6;
                        break;
                    case 6:
                        nextLevel = 7;
                        break;
                    case 7:
                        nextLevel = 8;
                        break;
                    case 8:
                        nextLevel = 10;
                        break;
                    case 10:
                        nextLevel = 11;
                        break;
                    case 11:
                        nextLevel = 13;
                        break;
                    case 13:
                        nextLevel = 14;
                        break;
                    case 14:
                        nextLevel = 16;
                        break;
                    case 16:
                        nextLevel = 17;
                        break;
                    case 17:
                        nextLevel = 19;
                        break;
                    default:
                        nextLevel = 0;
                }

                // The next level is unlocked only when it does not already have both flag [0] and
                // flag [2] set.
                if (nextLevel != -1 && (!GameConfig.levelFlags[nextLevel][0] || !GameConfig.levelFlags[nextLevel][2])) {
                    GameConfig.pathTarget = nextLevel;
                    GameConfig.pathFrom = GameConfig.currentLevel;
                    GameConfig.levelFlags[nextLevel][0] = true;
                } else if (GameConfig.currentLevel == 19) {
                    GameConfig.pathFrom = -1;
                    GameConfig.pathTarget = -1;
                }

                SoundManager.getInstance().stop();
                // At levels 0, 2, 7, 11, 16 and 19, a matching storyStep advances by one and goes
                // to a story scene. Otherwise the player returns to scene 1.
                switch (GameConfig.currentLevel) {
                    case 0:
                        if (GameConfig.storyStep == 1) {
                            GameConfig.storyStep = 2;
                            game.gameScreen.switchScene((byte) 1, (byte) 2, false, true);
                        } else {
                            game.gameScreen.switchScene((byte) 1, (byte) 1, false, true);
                        }
                        break;
                    case 2:
                        if (GameConfig.storyStep == 3) {
                            GameConfig.storyStep = 4;
                            game.gameScreen.switchScene((byte) 1, (byte) 2, false, true);
                        } else {
                            game.gameScreen.switchScene((byte) 1, (byte) 1, false, true);
                        }
                        break;
                    case 7:
                        if (GameConfig.storyStep == 5) {
                            GameConfig.storyStep = 6;
                            game.gameScreen.switchScene((byte) 1, (byte) 2, false, true);
                        } else {
                            game.gameScreen.switchScene((byte) 1, (byte) 1, false, true);
                        }
                        break;
                    case 11:
                        if (GameConfig.storyStep == 7) {
                            GameConfig.storyStep = 8;
                            game.gameScreen.switchScene((byte) 1, (byte) 2, false, true);
                        } else {
                            game.gameScreen.switchScene((byte) 1, (byte) 1, false, true);
                        }
                        break;
                    case 16:
                        if (GameConfig.storyStep == 8) {
                            GameConfig.storyStep = 9;
                            game.gameScreen.switchScene((byte) 1, (byte) 2, false, true);
                        } else {
                            game.gameScreen.switchScene((byte) 1, (byte) 1, false, true);
                        }
                        break;
                    case 19:
                        if (GameConfig.storyStep == 10) {
                            GameConfig.storyStep = 11;
                            game.gameScreen.switchScene((byte) 1, (byte) 8, false, true);
                        } else {
                            game.gameScreen.switchScene((byte) 1, (byte) 1, false, true);
                        }
                        break;
                    default:
                        game.gameScreen.switchScene((byte) 1, (byte) 1, false, true);
                }

                // Saves only after the scene switch has been requested, so the updated flags and
                // story step are included in the save.
                SaveManager.save();
            }
        }

    }

    /**
     * A failed sky image load is only printed, and mapBackground keeps its previous value. A tile
     * layer id of -1 leaves that layer null, so render skips it.
     */
    public final void loadMap(int mapId, int backId, int fgId) {
        try {
            mapBackground = ImageLoader.load("/map/map_" + mapId + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (backId != -1) {
            backgroundLayer = new LevelMap(game, backId, false);
        } else {
            backgroundLayer = null;
        }

        if (fgId != -1) {
            foregroundLayer = new LevelMap(game, fgId, false);
        } else {
            foregroundLayer = null;
        }

    }

    /**
     * Checks the cached slot first. Otherwise it scans from the last slot down for an active actor
     * with state 0, caches that slot and returns it, and returns null when none is found or actors
     * is null.
     */
    public static HeroActor getCurrentActor() {
        if (actors == null) {
            return null;
        } else {
            if (actors[currentActorIndex] != null && actors[currentActorIndex].active && actors[currentActorIndex].state == 0) {
                return (HeroActor) actors[currentActorIndex];
            } else {
                for (int i = actors.length - 1; i >= 0; --i) {
                    if (actors[i] != null && actors[i].active && actors[i].state == 0) {
                        currentActorIndex = i;
                        return (HeroActor) actors[i];
                    }
                }

                return null;
            }
        }
    }

    /**
     * Selects the script first, because the menu reads the script's current table and its
     * anchor.
     */
    public final void startDialog(int scriptIndex) {
        // Shaking is stopped so the dialogue is not drawn at a shifted position.
        shaking = false;
        inDialog = true;
        dialogScript.play(scriptIndex);
        dialogMenu.open(dialogScript.scenes[DialogScript.sceneIndex], dialogScript.texts, dialogScript.portraits);
    }

    /**
     * Clearing inDialog lets update run the level again from the next frame.
     */
    private void endDialog() {
        inDialog = false;
        levelData.stop();
        dialogScript.close();
        dialogMenu.releaseScript();
    }

    /**
     * Reports 0 while scrolling is frozen, matching render, which does not advance the scroll in
     * that state.
     */
    public final int getBgScrollSpeed() {
        if (scrollFrozen) {
            return 0;
        } else {
            return bgScrollSpeed;
        }
    }

    /**
     * Maps each enemy id to its animation, with several ids sharing one file. Ids outside 1 to 45
     * return null.
     */
    private static Actor createActor(int id) {
        switch (id) {
            case 1:
            case 2:
            case 3:
            case 4:
                return new Actor(Game.resources.openAnimation("/Animation/niutou.aej"), 0, true);
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                return new Actor(Game.resources.openAnimation("/Animation/baiwuchang.aej"), 0, true);
            case 10:
            case 11:
            case 12:
            case 13:
                return new Actor(Game.resources.openAnimation("/Animation/hunv.aej"), 0, true);
            case 14:
            case 15:
            case 26:
                return new Actor(Game.resources.openAnimation("/Animation/wuya.aej"), 0, true);
            case 16:
            case 17:
            case 18:
            case 19:
                return new Actor(Game.resources.openAnimation("/Animation/xiaogui.aej"), 0, true);
            case 20:
                return new Actor(Game.resources.openAnimation("/Animation/Tie.aej"), 0, true);
            case 21:
            case 22:
                return new Actor(Game.resources.openAnimation("/Animation/Lion.aej"), 0, true);
            case 23:
            case 24:
            case 27:
            case 28:
                return new Actor(Game.resources.openAnimation("/Animation/Wugong.aej"), 0, true);
            case 25:
                return new Actor(Game.resources.openAnimation("/Animation/bajie.aej"), 0, true);
            case 29:
                return new Actor(Game.resources.openAnimation("/Animation/QuestionsMark.aej"), 0, true);
            case 30:
            case 31:
            case 32:
            case 33:
                return new Actor(Game.resources.openAnimation("/Animation/snake.aej"), 0, true);
            case 34:
            case 35:
            case 36:
            case 37:
                return new Actor(Game.resources.openAnimation("/Animation/acaleph.aej"), 0, true);
            case 38:
            case 39:
            case 40:
            case 41:
                return new Actor(Game.resources.openAnimation("/Animation/xiejiang.aej"), 0, true);
            case 42:
                return new Actor(Game.resources.openAnimation("/Animation/bonelady.aej"), 0, true);
            case 43:
                return new Actor(Game.resources.openAnimation("/Animation/honghaier.aej"), 0, true);
            case 44:
                return new Actor(Game.resources.openAnimation("/Animation/bullKing.aej"), 0, true);
            case 45:
                return new Actor(Game.resources.openAnimation("/Animation/rulaifo.aej"), 0, true);
            default:
                return null;
        }
    }

    /**
     * Only clears the active flag: the objects stay in their slots, and onShow releases them
     * later.
     */
    public static void resetEffects() {
        for (int i = 0; i < frontEffects.length; ++i) {
            if (frontEffects[i] != null && frontEffects[i].active) {
                frontEffects[i].active = false;
            }
        }

    }

    /**
     * Returns the image file for a given .anu path and image index. Any path or index not listed
     * returns null.
     */
    public final String getImagePath(String path, int index) {
        String image = null;
        if (path.equals("/menu/battleUI.anu")) {
            switch (index) {
                case 0:
                    image = "/menu/UI_01.png";
                    break;
                case 1:
                    image = "/menu/UI_InFighting.png";
                    break;
                case 2:
                    image = "/menu/Hero_Face.png";
                    break;
                case 3:
                    image = "/menu/Tower_Lv.png";
            }
        } else if (path.equals("/menu/LevelResult.anu")) {
            switch (index) {
                case 0:
                    image = "/menu/UI_01.png";
                    break;
                case 1:
                    image = "/menu/g_num_7h_white.png";
                    break;
                case 2:
                    image = "/menu/text_result.png";
                    break;
                case 3:
                    image = "/menu/text_result2.png";
                    break;
                case 4:
                    image = "/menu/Tower_Lv.png";
            }
        } else if (path.equals("/menu/LevelResultFont.anu")) {
            image = "/menu/Result_title.png";
        } else if (path.equals("/menu/effect_EatItem.anu")) {
            switch (index) {
                case 0:
                    image = "/menu/Icon_Bottle.png";
                    break;
                case 1:
                    image = "/menu/Effect_newskill1.png";
                    break;
                case 2:
                    image = "/menu/Pop_Frame.png";
            }
        } else if (path.equals("/menu/effect_levelup.anu")) {
            image = "/menu/Effect_levelup.png";
        } else if (path.equals("/menu/effect_AddDone.anu")) {
            image = "/menu/Effect_newskill1.png";
        } else if (path.equals("/menu/Levelup.anu")) {
            image = "/menu/levelupbg.png";
        } else if (path.equals("/game/Dizzy.anu")) {
            image = "/game/Status_Dizzy.png";
        } else if (path.equals("/game/Confuse.anu")) {
            image = "/game/Status_Confuse.png";
        } else if (path.equals("/game/UI_Lose_Role.anu")) {
            image = "/game/UI_WK_Gray.png";
        } else if (path.equals("/menu/dialog.anu")) {
            image = "/menu/dialog_material.png";
        } else if (path.equals("/menu/Text_skip.anu")) {
            switch (index) {
                case 0:
                    image = "/menu/text_skip.png";
                    break;
                case 1:
                    image = "/menu/dialog_material.png";
            }
        } else if (path.equals("/menu/DialogPush5.anu")) {
            image = "/menu/UI_PhoneKey.png";
        }

        return image;
    }
}
