/*
 * Plays a scripted village cutscene over a live backdrop: a tile map, ten villagers wandering
 * toward random targets, and looping fires. initialize loads the sprites, dialogue script and
 * music, ticking the loading transition after each step. update moves the villagers and lets the
 * dialogue prepare its line. render draws the backdrop, then advances a two-level state machine:
 * i_phase picks renderIntro or renderOutro, and i_phase_sub picks the step inside it. Its steps
 * open dialogue scenes 9, 10 and 11 and wait on the ChoiceMenu's finished flag, and the last one
 * leaves through exitToMenu. The shared counter i_count times most steps and is zeroed whenever a
 * step that counted it moves on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class VillageScene extends Screen
{
    /**
     * True while a dialogue scene is open. It routes keys to story, makes update call prepareLine,
     * and makes render draw the script instead of the blinking skip prompt.
     */
    private boolean b_storyMode = false;
    /**
     * Frame counter shared by the timed cutscene steps. Each step that uses it zeroes it before
     * advancing, so the next step counts from 0.
     */
    private int i_count = 0;
    /**
     * Opened on the fully dark frames and rendered on the black screen under the caption. The same
     * object is handed to the ChoiceMenu constructor.
     */
    private AudioPlayer window = null;
    /**
     * Dialogue driver. open starts a scene and handleKey advances it; finished and lineIndex are
     * polled by the cutscene steps and the portrait code.
     */
    private ChoiceMenu story = null;
    /**
     * Dialogue tables. scenes[scene][line] rows are read at column 1 for the portrait side and
     * column 4 for the portrait action, and texts supplies captions 43 and 48.
     */
    private DialogScript data = null;
    private LevelMap tileMap = null;
    /**
     * Two shared fire sprites, one per action; every fire position on screen draws one of these
     * two.
     */
    private AnimSprite[] fires = null;
    private int[] fire_x = null;
    /**
     * Two shared sprites indexed by action; each of the ten villagers picks one through
     * villager_action.
     */
    private AnimSprite[] villagers = null;
    /**
     * Parallel arrays of length 10, one slot per villager: chosen action, position, current
     * target, per-frame step size and step sign.
     */
    private int[] villager_action = null;
    private int[] villager_x = null;
    private int[] villager_y = null;
    private int[] villager_targetx = null;
    private int[] villager_targety = null;
    private int[] villager_dx = null;
    private int[] villager_dy = null;
    /**
     * Step signs of -1 or 1. They start at 0 and keep their last value while the villager sits
     * exactly on the target coordinate, where the step is 0 anyway.
     */
    private byte[] villager_dirx = null;
    private byte[] villager_diry = null;
    /**
     * Outer state: 0 runs renderIntro, 1 runs renderOutro, and other values draw no cutscene.
     * i_phase_sub is the step inside the current phase and is set back to 0 when the phase
     * changes.
     */
    private int i_phase = 0;
    private int i_phase_sub = 0;
    /**
     * Baseline y for the walkers, trailer, citizens and gods. The tile map is drawn at groundY -
     * 256, which is 0 for the default.
     */
    private int groundY = 256;
    private AnimSprite player = null;
    /**
     * Set to 25 in initialize. During the cloud ride it grows in steps of 20 until it reaches 660.
     */
    private int playerX = 0;
    private int playerY = 0;
    private AnimSprite trailer = null;
    /**
     * Set to playerX + 55, which is 80 once initialize has placed the player; the circle, pong,
     * citizens and gods are positioned as offsets from it.
     */
    private int trailerX = 0;
    private AnimSprite jump = null;
    private AnimSprite circle = null;
    private AnimSprite pong = null;
    private AnimSprite jindou = null;
    private AnimSprite hahaha = null;
    /**
     * Set once the rise onto the cloud reaches its height; afterwards the jump sprite holds action
     * 1 and the ride moves right.
     */
    private boolean jumpFinished = false;
    /**
     * False while the circle plays at the player. It becomes true once the pong step switches the
     * circle to action 1, and the circle is then drawn at the trailer.
     */
    private boolean circleFinished = false;
    /**
     * True once the cloud has reached playerX. It switches intro step 3 from the approach to the
     * rise.
     */
    private boolean b_running = false;
    /**
     * Cloud x during its approach: starts at -50 and moves 10 per frame.
     */
    private int jindouX = 0;
    /**
     * 206 with groundY at 256. It is recomputed in initialize so it stays tied to groundY.
     */
    private int jindou_y = groundY - 50;
    /**
     * Six villagers who walk in during the outro. citizenX holds their x, staggered from 640 in
     * initialize.
     */
    private AnimSprite[] citezens = null;
    private int[] citizenX = null;
    /**
     * Two animated actors drawn in several copies during the last outro steps. They are timed by
     * milliseconds since godTime rather than by frames.
     */
    private Actor[] gods = null;
    private long godTime = 0;
    /**
     * Fade level from 0 to 255 in steps of 6, applied to dark_img each frame. b_dark tells the
     * outro whether the screen is currently faded out.
     */
    public int i_darkness = 0;
    /**
     * Pixels captured from the 640 by 360 screen just before each fade. applyAlpha is given this
     * array and the current level before every draw of it.
     */
    public int[] dark_img = null;
    public boolean b_dark = false;
    private AnimSprite imgWukong = null;
    private AnimSprite imgTangSeng = null;
    /**
     * Portrait x. keyPressed puts it off screen at -120 or 760 for each new line, and render
     * slides it 15 per frame toward 60 or 580.
     */
    private int imgPosX = 0;
    private AnimSprite skip = null;
    /**
     * Cycles 0 to 9 in render. The skip prompt shows on values 5 to 9, so it blinks with a
     * ten-frame period.
     */
    private int skip_count = 0;

    public VillageScene(Game game)
    {
        super(game);
    }

    /**
     * Each step calls transition.tick() so the loading bar advances. finish() runs after the
     * try block, so it is reached even when a load throws and the exception is only printed.
     */
    public final void initialize()
    {
        jindou_y = groundY - 50;

        try
        {
            // A failure skips every later step in this block, so fields assigned after the failing
            // load keep their default null.
            this.window = new AudioPlayer(game);
            game.gameScreen.transition.tick();

            this.story = new ChoiceMenu(this, window);
            game.gameScreen.transition.tick();

            this.data = new DialogScript(game);
            game.gameScreen.transition.tick();

            // Both entries load the same file; the loop then gives entry i action i, so fires[0]
            // and fires[1] differ only by action.
            this.fires = new AnimSprite[]{
                    new AnimSprite(
                            ResourceLoader.load("/village/Fire_Village.anu", false, this), 320, 180),
                    new AnimSprite(
                            ResourceLoader.load("/village/Fire_Village.anu", false, this), 320, 180)};

            for (int i = 0; i < fires.length; ++i)
            {
                this.fires[i].setAction(i);
                // -1 is set for every continuously cycling sprite here, while villagers, citizens
                // and the laugh sprite start with 0.
                this.fires[i].loopCount = -1;
            }
            game.gameScreen.transition.tick();

            // Five positions share the two fire sprites; render maps indices 0 and 1 to action 1
            // and the rest to action 0.
            this.fire_x = new int[]{66, 322, 580, 190, 680};
            game.gameScreen.transition.tick();

            // Only two villager sprite objects exist. The ten villagers share them, so a sprite
            // advances once for each villager drawn with it.
            this.villagers = new AnimSprite[2];
            for (int i = 0; i < villagers.length; ++i)
            {
                this.villagers[i] = new AnimSprite(
                        ResourceLoader.load("/village/Sprite_Village.anu", false, this), 320, 180);
                this.villagers[i].setAction(i);
                this.villagers[i].loopCount = 0;
            }
            game.gameScreen.transition.tick();

            this.villager_action = new int[10];
            this.villager_x = new int[10];
            this.villager_y = new int[10];
            this.villager_targetx = new int[10];
            this.villager_targety = new int[10];
            this.villager_dx = new int[10];
            this.villager_dy = new int[10];
            this.villager_dirx = new byte[10];
            this.villager_diry = new byte[10];
            game.gameScreen.transition.tick();

            // Each villager gets a random start and a random target in the band given to
            // RandomUtil.nextInt: x from 10 to 700 and y from 30 to 150.
            for (int i = 0; i < 10; ++i)
            {
                this.villager_action[i] = RandomUtil.nextInt(0, 1);
                this.villager_x[i] = RandomUtil.nextInt(10, 700);
                this.villager_y[i] = RandomUtil.nextInt(30, 150);
                this.villager_targetx[i] = RandomUtil.nextInt(10, 700);
                this.villager_targety[i] = RandomUtil.nextInt(30, 150);
            }
            game.gameScreen.transition.tick();

            this.tileMap = new LevelMap(game, "/village/level", "/village", 0, false);
            game.gameScreen.transition.tick();

            // The sprites are built at playerX, which is still 0 here. render passes explicit
            // coordinates on every draw.
            this.player = new AnimSprite(ResourceLoader.load(
                    "/village/player.anu", false, this), playerX, groundY);
            this.player.setAction(1);
            this.player.loopCount = -1;
            game.gameScreen.transition.tick();

            this.trailer = new AnimSprite(ResourceLoader.load(
                    "/village/Trailer_TangSeng.anu", false, this), playerX, groundY);
            this.trailer.setAction(0);
            this.trailer.loopCount = -1;
            game.gameScreen.transition.tick();

            this.jump = new AnimSprite(ResourceLoader.load(
                    "/village/WuKongJump.anu", false, this), playerX, groundY);
            this.jump.setAction(0);
            this.jump.loopCount = -1;
            game.gameScreen.transition.tick();

            this.circle = new AnimSprite(ResourceLoader.load(
                    "/village/Circle.anu", false, this), playerX, groundY);
            this.circle.setAction(0);
            this.circle.loopCount = -1;
            game.gameScreen.transition.tick();

            this.pong = new AnimSprite(ResourceLoader.load(
                    "/village/Pong.anu", false, this), playerX, groundY);
            this.pong.setAction(0);
            this.pong.loopCount = -1;
            game.gameScreen.transition.tick();

            this.jindou = new AnimSprite(ResourceLoader.load(
                    "/village/JinDouYun.anu", false, this), playerX, groundY);
            this.jindou.setAction(0);
            this.jindou.loopCount = -1;
            game.gameScreen.transition.tick();

            this.hahaha = new AnimSprite(ResourceLoader.load(
                    "/village/Hahaha.anu", false, this), playerX, groundY);
            this.hahaha.setAction(0);
            // The laugh starts with loopCount 0; outro step 6 moves it to action 3 with -1 through
            // the re-select path.
            this.hahaha.loopCount = 0;
            game.gameScreen.transition.tick();

            this.imgWukong = new AnimSprite(ResourceLoader.load(
                    "/village/face_wukong.anu", false, this), 0, 0);
            this.imgWukong.setAction(0);
            this.imgWukong.loopCount = -1;
            game.gameScreen.transition.tick();

            this.imgTangSeng = new AnimSprite(ResourceLoader.load(
                    "/village/face_tangseng.anu", false, this), 0, 0);
            this.imgTangSeng.setAction(0);
            this.imgTangSeng.loopCount = -1;
            game.gameScreen.transition.tick();

            this.skip = new AnimSprite(ResourceLoader.load(
                    "/menu/Text_skip.anu", false, this), 0, 0);
            this.skip.setAction(0);
            this.skip.loopCount = -1;
            game.gameScreen.transition.tick();

            // All six are built at x 640 on groundY; the spaced x values used when drawing live in
            // citizenX.
            this.citezens = new AnimSprite[]{
                    new AnimSprite(ResourceLoader.load(
                            "/village/CunMin_Leader.anu", false, this), 640, groundY),
                    new AnimSprite(ResourceLoader.load(
                            "/village/CunMin_Food_Female.anu", false, this), 640, groundY),
                    new AnimSprite(ResourceLoader.load(
                            "/village/CunMin_HengFu.anu", false, this), 640, groundY),
                    new AnimSprite(ResourceLoader.load(
                            "/village/CunMin_Food_Male.anu", false, this), 640, groundY),
                    new AnimSprite(ResourceLoader.load(
                            "/village/CunMin_Female.anu", false, this), 640, groundY),
                    new AnimSprite(ResourceLoader.load(
                            "/village/CunMin_Male.anu", false, this), 640, groundY)};
            game.gameScreen.transition.tick();

            // Offsets of 30, 15, 25, 30 and 20 give x values 640, 670, 685, 710, 740 and 760, so
            // the leader at index 0 arrives first.
            this.citizenX = new int[citezens.length];
            this.citizenX[0] = 640;
            this.citizenX[1] = this.citizenX[0] + 30;
            this.citizenX[2] = this.citizenX[1] + 15;
            this.citizenX[3] = this.citizenX[2] + 25;
            this.citizenX[4] = this.citizenX[3] + 30;
            this.citizenX[5] = this.citizenX[4] + 20;
            game.gameScreen.transition.tick();

            // Action 1 while walking in. The outro switches all of them to action 0 when they
            // stop.
            for (int i = 0; i < citezens.length; ++i)
            {
                this.citezens[i].setAction(1);
                this.citezens[i].loopCount = 0;
            }
            game.gameScreen.transition.tick();

            // The gods are loaded through Game.resources.openAnimation, not ResourceLoader, and
            // are drawn with Actor.drawFrame.
            gods = new Actor[2];
            gods[0] = new Actor(Game.resources.openAnimation("/Animation/niutou.aej"), 0, true);
            gods[1] = new Actor(Game.resources.openAnimation("/Animation/xiaogui.aej"), 0, true);
            game.gameScreen.transition.tick();

            SoundManager.getInstance().play("/music/begin_story.mid");
            game.gameScreen.transition.tick();

            // Positions are set last because trailerX depends on playerX: 25 + 55 gives 80.
            i_phase = 0;
            i_phase_sub = 0;
            playerX = 25;
            playerY = groundY;
            trailerX = playerX + 55;
            game.gameScreen.transition.tick();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        game.gameScreen.transition.finish();
    }

    public final void render(Graphics g)
    {
        // Layer order: background, tile map, villagers, fires, the cutscene step, then the
        // dialogue or skip prompt on top.
        ImageLoader.drawBackground(g, 0);
        tileMap.draw(g, 0, groundY - 256);
        ImageLoader.resetClip(g);

        // Because the two villager sprites are shared, a sprite advances once per villager using
        // it. For example, six villagers on action 0 advance that sprite six frames in one render.
        for (int i = 0; i < 10; ++i)
        {
            int action = villager_action[i];
            this.villagers[action].draw(g, villager_x[i], villager_y[i]);
            this.villagers[action].nextFrame();
        }

        // Indices 0 and 1 draw fires[1] and the other three draw fires[0], all at y 360. Because
        // the sprites are shared, fires[1] advances twice and fires[0] three times per render.
        for (int i = 0; i < fire_x.length; ++i)
        {
            ImageLoader.resetClip(g);
            int act = 0;
            if (i < 2)
            {
                act = 1;
            }
            this.fires[act].draw(g, fire_x[i], 360);
            this.fires[act].nextFrame();
            // When finished is false, the same action is selected again with loopCount -1. This
            // draw, nextFrame, re-select sequence repeats for every looping sprite in the class.
            if (!this.fires[act].finished)
            {
                this.fires[act].setAction(act);
                this.fires[act].loopCount = -1;
            }
        }

        switch (i_phase)
        {
            case 0:
                renderIntro(g);
                break;
            case 1:
                renderOutro(g);
                break;
            default:
                break;
        }

        if (b_storyMode)
        {
            story.drawScript(g);
            // Column 1 of the current line's row chooses the slide direction; any other value
            // leaves imgPosX where it is.
            switch (data.scenes[DialogScript.sceneIndex][story.lineIndex][1])
            {
                case 0:
                    // From the -120 start set in keyPressed, the portrait needs 12 steps of 15 to reach
                    // 60.
                    imgPosX = imgPosX >= 60 ? 60 : imgPosX + 15;
                    break;

                case 1:
                    // From the 760 start set in keyPressed, the portrait needs 12 steps of 15 to reach
                    // 580.
                    imgPosX = imgPosX <= 580 ? 580 : imgPosX - 15;
                    break;
            }
            ImageLoader.resetClip(g);
            // Only these scene and line pairs draw a portrait; other lines show the script alone.
            // Column 4 of the row gives the portrait's action.
            switch (DialogScript.sceneIndex)
            {
                case 9:
                    switch (story.lineIndex)
                    {
                        case 0: //wukong
                        case 2: //wukong
                        case 4: //wukong
                        case 6: //wukong
                        case 7: //wukong
                            imgWukong.setAction(data.scenes[DialogScript.sceneIndex][story.lineIndex][4]);
                            this.imgWukong.draw(g, imgPosX, 306);
                            break;

                        case 1: //tangseng
                        case 3: //tangseng
                        case 5: //tangseng
                            imgTangSeng.setAction(data.scenes[DialogScript.sceneIndex][story.lineIndex][4]);
                            this.imgTangSeng.draw(g, imgPosX, 306);
                            break;
                    }
                    break;

                case 10:
                case 11:
                    switch (story.lineIndex)
                    {
                        case 1: //tangseng
                            imgTangSeng.setAction(data.scenes[DialogScript.sceneIndex][story.lineIndex][4]);
                            this.imgTangSeng.draw(g, imgPosX, 306);
                            break;
                    }
                    break;
            }
        }
        else
        {
            // Outside dialogue, the skip prompt is drawn at (620, 358) only on the upper half of
            // the ten-frame cycle.
            skip_count++;
            skip_count %= 10;
            if (skip_count >= 5)
            {
                this.skip.draw(g, 620, 358);
            }
        }
    }

    public final void pointerPressed(int x, int y)
    {
        // While paused, the first touch or key only resumes the sound. It is not passed
        // on.
        if (GameScreen.paused)
        {
            GameScreen.paused = false;
            SoundManager.getInstance().resume();
            return;
        }

        // Touches below y 306, the band where portraits are drawn, act like key -5 and go through
        // keyPressed.
        if (y > 306)
        {
            keyPressed(-5);
        }
    }

    public final void pointerReleased(int x, int y)
    {
    }

    /**
     * Dialogue mode takes every key. Outside dialogue, only key -7 does anything, and it leaves
     * for the menu.
     */
    public final void keyPressed(int key)
    {
        if (GameScreen.paused)
        {
            GameScreen.paused = false;
            SoundManager.getInstance().resume();
            return;
        }

        if (b_storyMode)
        {
            story.handleKey(key);

            // After handleKey, a finished dialogue ends dialogue mode and releases the script.
            // Otherwise a pending layout marks a new line, so the portrait is moved to its
            // off-screen start for the slide in render.
            if (story.finished)
            {
                b_storyMode = false;
                story.releaseScript();
            }
            else if (story.layoutPending)
            {
                switch (data.scenes[DialogScript.sceneIndex][story.lineIndex][1])
                {
                    case 0:
                        imgPosX = -120;
                        break;

                    case 1:
                        imgPosX = 760;
                        break;
                }
            }
        }
        else
        {
            switch (key)
            {
                case -7:
                    exitToMenu();
                    break;
            }
        }
    }

    public final void keyReleased(int key)
    {
    }

    /**
     * Pumps the sound manager and eases each villager toward its target. In dialogue mode it also
     * lets the ChoiceMenu prepare its line.
     */
    public final void update()
    {
        SoundManager.getInstance().update();

        for (int i = 0; i < 10; ++i)
        {
            // When x equals the target, the sign keeps its previous value; the zero distance makes
            // the step 0 regardless.
            if (this.villager_x[i] > this.villager_targetx[i])
            {
                this.villager_dirx[i] = -1;
            }
            else if (this.villager_x[i] < this.villager_targetx[i])
            {
                this.villager_dirx[i] = 1;
            }

            if (this.villager_y[i] > this.villager_targety[i])
            {
                this.villager_diry[i] = -1;
            }
            else if (this.villager_y[i] < this.villager_targety[i])
            {
                this.villager_diry[i] = 1;
            }

            // Each villager moves a random fraction of its remaining distance. d is one more than
            // RandomUtil.nextInt(8, 15), and integer division of the distance by d gives the step.
            // For example, 300 px away with d = 10 moves 30 px, so movement slows as the target
            // nears.
            int d = RandomUtil.nextInt(8, 15) + 1;

            this.villager_dx[i] = Math.abs(this.villager_targetx[i] - this.villager_x[i]) / d;
            this.villager_dy[i] = Math.abs(this.villager_targety[i] - this.villager_y[i]) / d;
            this.villager_x[i] += this.villager_dx[i] * this.villager_dirx[i];
            this.villager_y[i] += this.villager_dy[i] * this.villager_diry[i];
            // Arrival means landing inside a 20 by 20 box whose corner is 10 px left of and above
            // the target. A new random target is then drawn from the same band as in initialize.
            if (HitTest.contains(this.villager_x[i], this.villager_y[i],
                    this.villager_targetx[i] - 10, this.villager_targety[i] - 10, 20, 20))
            {
                this.villager_targetx[i] = RandomUtil.nextInt(10, 700);
                this.villager_targety[i] = RandomUtil.nextInt(30, 150);
            }
        }
        if (b_storyMode)
        {
            story.prepareLine();
        }
    }

    /**
     * Drops the references to the map, dialogue objects, villager and fire arrays, fade buffer,
     * gods and skip sprite. It then calls the release methods of LevelMap, ResourceLoader and
     * SoundManager and asks for garbage collection. The player, trailer, effect, citizen and
     * portrait sprites keep their references.
     */
    public final void onShow()
    {
        LevelMap.release();
        this.tileMap = null;

        this.window = null;
        this.story = null;
        this.data = null;
        this.fires = null;
        this.villagers = null;
        this.villager_action = null;
        this.villager_x = null;
        this.villager_y = null;
        this.villager_targetx = null;
        this.villager_targety = null;
        this.villager_dx = null;
        this.villager_dy = null;
        this.villager_dirx = null;
        this.villager_diry = null;
        this.dark_img = null;
        this.gods = null;
        this.skip = null;

        ResourceLoader.release();
        SoundManager.getInstance().release();
        System.gc();
    }

    /**
     * Only pauses the sound. Resuming happens in pointerPressed or keyPressed when
     * GameScreen.paused is set.
     */
    public final void onHide()
    {
        SoundManager.getInstance().pause();
    }

    /**
     * Intro steps: 0 shows the walkers for 11 frames, then opens scene 9; 1 waits for it to end; 2
     * plays the circle and pong effects; 3 brings the cloud and rides the player off to the right;
     * 4 fades to black, shows caption 43 and hands over to phase 1.
     */
    private void renderIntro(Graphics g)
    {
        switch (i_phase_sub)
        {
            case 0:
                this.player.draw(g, playerX, playerY);
                this.player.nextFrame();
                if (!this.player.finished)
                {
                    this.player.setAction(1);
                    this.player.loopCount = -1;
                }

                this.trailer.draw(g, trailerX, groundY);
                this.trailer.nextFrame();
                if (!this.trailer.finished)
                {
                    this.trailer.setAction(0);
                    this.trailer.loopCount = -1;
                }

                // i_count passes 10 on the 11th frame. The rows given to story.open are read
                // through DialogScript.sceneIndex right after data.play(9).
                i_count++;
                if (i_count > 10)
                {
                    i_count = 0;
                    b_storyMode = true;
                    data.play(9);
                    story.open(data.scenes[DialogScript.sceneIndex], data.texts, data.portraits);
                    i_phase_sub++;
                }
                break;

            case 1:
                this.player.draw(g, playerX, playerY);
                this.player.nextFrame();
                if (!this.player.finished)
                {
                    this.player.setAction(1);
                    this.player.loopCount = -1;
                }
                this.trailer.draw(g, trailerX, groundY);
                this.trailer.nextFrame();
                if (!this.trailer.finished)
                {
                    this.trailer.setAction(0);
                    this.trailer.loopCount = -1;
                }
                if (story.finished)
                {
                    // circleFinished is cleared here, so step 2 starts with the circle at the
                    // player.
                    circleFinished = false;
                    i_phase_sub++;
                }
                break;

            case 2:
                this.trailer.draw(g, trailerX, groundY);
                this.trailer.nextFrame();
                if (!this.trailer.finished)
                {
                    this.trailer.setAction(0);
                    this.trailer.loopCount = -1;
                }
                // First branch: the circle plays at the player and pong at the trailer. Once
                // pong's re-select path runs, the circle switches to action 1, and later frames
                // draw it at the trailer with the player drawn over it.
                if (!circleFinished)
                {
                    this.circle.draw(g, playerX, playerY);
                    this.circle.nextFrame();
                    if (!this.circle.finished)
                    {
                        this.pong.draw(g, trailerX, groundY);
                        this.pong.nextFrame();
                        if (!this.pong.finished)
                        {
                            this.pong.setAction(0);
                            this.pong.loopCount = -1;

                            circle.setAction(1);
                            circle.loopCount = -1;
                            circleFinished = true;
                        }
                    }
                }
                else
                {
                    this.circle.draw(g, trailerX, groundY);
                    this.circle.nextFrame();
                    if (!this.circle.finished)
                    {
                        this.circle.setAction(1);
                        this.circle.loopCount = -1;
                    }
                    this.player.draw(g, playerX, playerY);
                    this.player.nextFrame();
                    if (!this.player.finished)
                    {
                        this.player.setAction(1);
                        this.player.loopCount = -1;
                    }

                    // After the switch the scene holds for 11 frames, then the cloud is placed off
                    // screen at -50 for step 3.
                    i_count++;
                    if (i_count > 10)
                    {
                        i_count = 0;
                        jindouX = -50;
                        b_running = false;
                        i_phase_sub++;
                    }
                }
                break;

            case 3:
                this.trailer.draw(g, trailerX, groundY);
                this.trailer.nextFrame();
                if (!this.trailer.finished)
                {
                    this.trailer.setAction(0);
                    this.trailer.loopCount = -1;
                }
                this.circle.draw(g, trailerX, groundY);
                this.circle.nextFrame();
                if (!this.circle.finished)
                {
                    this.circle.setAction(1);
                    this.circle.loopCount = -1;
                }

                // Approach: starting from -50 with playerX at 25, eight steps of 10 reach 30,
                // which is clamped to 25 and starts the rise.
                if (!b_running)
                {
                    this.jindouX += 10;
                    if (this.jindouX >= playerX)
                    {
                        this.jindouX = playerX;
                        b_running = true;
                    }

                    this.jindou.draw(g, jindouX, jindou_y);
                    this.jindou.nextFrame();
                    if (!this.jindou.finished)
                    {
                        this.jindou.setAction(0);
                        this.jindou.loopCount = -1;
                    }
                    this.player.draw(g, playerX, playerY);
                    this.player.nextFrame();
                    if (!this.player.finished)
                    {
                        this.player.setAction(1);
                        this.player.loopCount = -1;
                    }
                }
                else
                {
                    // Rise: playerY drops by 10 per frame from groundY 256. After six steps it
                    // reaches 196, which is 10 above jindou_y 206, so it snaps to 206 and the jump
                    // sprite switches to action 1.
                    if (!jumpFinished)
                    {
                        this.playerY -= 10;
                        if (this.playerY <= jindou_y - 10)
                        {
                            this.playerY = jindou_y;
                            jumpFinished = true;

                            this.jump.setAction(1);
                            this.jump.loopCount = -1;
                        }
                        this.jindou.draw(g, playerX, jindou_y);
                        this.jindou.nextFrame();
                        if (!this.jindou.finished)
                        {
                            this.jindou.setAction(0);
                            this.jindou.loopCount = -1;
                        }
                        this.jump.draw(g, playerX, playerY);
                        this.jump.nextFrame();
                        if (!this.jump.finished)
                        {
                            this.jump.setAction(0);
                            this.jump.loopCount = -1;
                        }
                    }
                    else
                    {
                        this.jump.draw(g, playerX, playerY);
                        this.jump.nextFrame();
                        if (!this.jump.finished)
                        {
                            this.jump.setAction(1);
                            this.jump.loopCount = -1;
                        }
                        // Ride: once i_count passes 5, playerX grows by 20 every frame, because
                        // i_count is not reset. From 25, 32 steps reach 665, the first value at or
                        // past 660, and the screen is captured for the fade.
                        i_count++;
                        if (i_count > 5)
                        {
                            this.playerX += 20;

                            if (this.playerX >= 660)
                            {
                                i_count = 0;
                                i_darkness = 0;
                                dark_img = ImageLoader.captureScreen(0, 0, 640, 360);
                                i_phase_sub++;
                            }
                        }
                    }
                }
                break;

            case 4:
                if (!b_dark)
                {
                    this.trailer.draw(g, trailerX, groundY);
                    this.trailer.nextFrame();
                    if (!this.trailer.finished)
                    {
                        this.trailer.setAction(0);
                        this.trailer.loopCount = -1;
                    }
                    this.circle.draw(g, trailerX, groundY);
                    this.circle.nextFrame();
                    if (!this.circle.finished)
                    {
                        this.circle.setAction(1);
                        this.circle.loopCount = -1;
                    }

                    // Fade in: 0 + 6k stays below 255 through 252 after 42 frames. The 43rd frame
                    // gives 258, which is clamped to 255.
                    i_darkness += 6;
                    if (i_darkness < 255)
                    {
                        ImageLoader.applyAlpha(dark_img, i_darkness, 640, 360);
                        ImageLoader.drawBuffer(g, dark_img, 0, 0, 640, 360);
                    }
                    else
                    {
                        i_darkness = 255;
                        ImageLoader.applyAlpha(dark_img, i_darkness, 640, 360);
                        ImageLoader.drawBackground(g, 0);
                        // The fully dark frame shows text 43 and opens the window. b_dark
                        // keeps the next frames on the black screen.
                        game.util.show(this.data.texts[43], 10, 90, 620, TextRenderer.linesIn(320));
                        window.open();
                        b_dark = true;
                    }
                }
                else
                {
                    // The black screen with the window and caption is held for 51 frames. The
                    // outro then starts at step 0 with b_dark still true, so it opens with the
                    // reverse fade.
                    ImageLoader.drawBackground(g, 0);
                    this.window.render(g);
                    this.game.util.draw(g, 2);
                    i_count++;
                    if (i_count > 50)
                    {
                        i_count = 0;
                        i_phase = 1;
                        i_phase_sub = 0;
                    }
                }
                break;
        }
    }

    /**
     * Outro steps: 0 fades back in, then walks the citizens to the trailer and opens scene 10; 1
     * waits for it; 2 and 3 play the trailer and pong effects; 4 brings in the gods and opens
     * scene 11; 5 waits for it; 6 shows the laugh and fades to black with caption 48; 7 holds,
     * then exits to the menu.
     */
    private void renderOutro(Graphics g)
    {
        switch (i_phase_sub)
        {
            case 0:
                if (b_dark)
                {
                    this.trailer.draw(g, trailerX, groundY);
                    this.trailer.nextFrame();
                    if (!this.trailer.finished)
                    {
                        this.trailer.setAction(0);
                        this.trailer.loopCount = -1;
                    }
                    this.circle.draw(g, trailerX, groundY);
                    this.circle.nextFrame();
                    if (!this.circle.finished)
                    {
                        this.circle.setAction(1);
                        this.circle.loopCount = -1;
                    }

                    // Fade out from 255 in steps of 6: 3 is reached after 42 frames, and the 43rd
                    // gives -3. That is clamped to 0, which clears b_dark.
                    i_darkness -= 6;
                    if (i_darkness > 0)
                    {
                        ImageLoader.applyAlpha(dark_img, i_darkness, 640, 360);
                        ImageLoader.drawBuffer(g, dark_img, 0, 0, 640, 360);
                    }
                    else
                    {
                        i_darkness = 0;
                        ImageLoader.applyAlpha(dark_img, i_darkness, 640, 360);
                        b_dark = false;
                    }
                }
                else
                {
                    this.trailer.draw(g, trailerX, groundY);
                    this.trailer.nextFrame();
                    if (!this.trailer.finished)
                    {
                        this.trailer.setAction(0);
                        this.trailer.loopCount = -1;
                    }
                    this.circle.draw(g, trailerX, groundY);
                    this.circle.nextFrame();
                    if (!this.circle.finished)
                    {
                        this.circle.setAction(1);
                        this.circle.loopCount = -1;
                    }

                    for (int i = 0; i < citezens.length; ++i)
                    {
                        this.citezens[i].draw(g, citizenX[i], groundY);
                        this.citezens[i].nextFrame();
                        // Each citizen walks 5 px left per frame. The stop test looks only at the
                        // leader: going from 640 to trailerX + 35 = 115 takes 105 frames, and the
                        // others keep their spacing behind it.
                        citizenX[i] -= 5;
                    }
                    if (citizenX[0] <= trailerX + 35)
                    {
                        for (int i = 0; i < citezens.length; ++i)
                        {
                            this.citezens[i].setAction(0);
                            this.citezens[i].loopCount = 0;
                        }
                        this.trailer.setAction(1);
                        this.trailer.loopCount = -1;

                        // The citizens switch to action 0 and the trailer to action 1 before scene
                        // 10 opens.
                        b_storyMode = true;
                        data.play(10);
                        story.open(data.scenes[DialogScript.sceneIndex], data.texts, data.portraits);
                        i_phase_sub++;
                    }
                }
                break;

            case 1:
                this.trailer.draw(g, trailerX, groundY);
                this.trailer.nextFrame();
                if (!this.trailer.finished)
                {
                    this.trailer.setAction(1);
                    this.trailer.loopCount = -1;
                }
                this.circle.draw(g, trailerX, groundY);
                this.circle.nextFrame();
                if (!this.circle.finished)
                {
                    this.circle.setAction(1);
                    this.circle.loopCount = -1;
                }

                for (int i = 0; i < citezens.length; ++i)
                {
                    this.citezens[i].draw(g, citizenX[i], groundY);
                    this.citezens[i].nextFrame();
                }

                // Action 2 starts the trailer sequence that step 2 watches.
                if (story.finished)
                {
                    this.trailer.setAction(2);
                    this.trailer.loopCount = -1;
                    i_phase_sub++;
                }
                break;

            case 2:
                for (int i = 0; i < citezens.length; ++i)
                {
                    this.citezens[i].draw(g, citizenX[i], groundY);
                    this.citezens[i].nextFrame();
                }
                // Draw order swaps at the halfway frame. Before it the circle is drawn over the
                // trailer; after it the trailer is drawn over the circle. The step advances when
                // the trailer's re-select check sees finished false.
                if (this.trailer.frameIndex < (this.trailer.frameTotal / 2))
                {
                    this.trailer.draw(g, trailerX, groundY);
                    this.trailer.nextFrame();
                    this.circle.draw(g, trailerX, groundY);
                    this.circle.nextFrame();
                    if (!this.circle.finished)
                    {
                        this.circle.setAction(1);
                        this.circle.loopCount = -1;
                    }
                }
                else
                {
                    this.circle.draw(g, trailerX, groundY);
                    this.circle.nextFrame();
                    if (!this.circle.finished)
                    {
                        this.circle.setAction(1);
                        this.circle.loopCount = -1;
                    }
                    this.trailer.draw(g, trailerX, groundY);
                    this.trailer.nextFrame();
                    if (!this.trailer.finished)
                    {
                        this.trailer.setAction(1);
                        this.trailer.loopCount = -1;
                        i_phase_sub++;
                    }
                }
                break;

            case 3:
                // Frames 1 to 15 keep the citizens and trailer moving. From frame 16 the trailer
                // is frozen on frame 0 under a doubled mask, with four pong sprites at 115, 145,
                // 175 and 205 for trailerX 80. Frame 31 moves on and starts the gods' clock.
                i_count++;
                if (i_count <= 15)
                {
                    for (int i = 0; i < citezens.length; ++i)
                    {
                        this.citezens[i].draw(g, citizenX[i], groundY);
                        this.citezens[i].nextFrame();
                    }
                    this.trailer.draw(g, trailerX, groundY);
                    this.trailer.nextFrame();
                    if (!this.trailer.finished)
                    {
                        this.trailer.setAction(1);
                        this.trailer.loopCount = -1;
                    }
                }
                else
                {
                    this.trailer.setFrame(0);
                    this.trailer.draw(g, trailerX, groundY);

                    ImageLoader.drawMask(g, 0, 0, 640, 360);
                    ImageLoader.drawMask(g, 0, 0, 640, 360);
                    for (int i = 0; i < 4; ++i)
                    {
                        this.pong.draw(g, trailerX + 35 + (i * 30), groundY);
                    }
                    this.pong.nextFrame();
                    if (!this.pong.finished)
                    {
                        this.pong.setAction(0);
                        this.pong.loopCount = -1;
                    }

                    if (i_count > 30)
                    {
                        i_count = 0;
                        trailer.setAction(3);
                        trailer.loopCount = -1;
                        godTime = System.currentTimeMillis();
                        i_phase_sub++;
                    }
                }
                break;

            case 4:
                // Two copies of gods[0] stand on the ground at trailerX + 80 and + 140. Three
                // copies of gods[1] are raised 50 or 60 px, all drawn from the elapsed
                // milliseconds since godTime. After 21 frames, scene 11 opens.
                this.gods[0].drawFrame(g, 0, System.currentTimeMillis() - this.godTime, trailerX + 80, groundY, true);
                this.gods[0].drawFrame(g, 0, System.currentTimeMillis() - this.godTime, trailerX + 140, groundY, true);

                this.gods[1].drawFrame(g, 1, System.currentTimeMillis() - this.godTime, trailerX + 60, groundY - 50, true);
                this.gods[1].drawFrame(g, 1, System.currentTimeMillis() - this.godTime, trailerX + 100, groundY - 60, true);
                this.gods[1].drawFrame(g, 1, System.currentTimeMillis() - this.godTime, trailerX + 140, groundY - 50, true);

                this.trailer.draw(g, trailerX, groundY);
                this.trailer.nextFrame();
                if (!this.trailer.finished)
                {
                    this.trailer.setAction(3);
                    this.trailer.loopCount = -1;
                }
                i_count++;
                if (i_count > 20)
                {
                    i_count = 0;
                    b_storyMode = true;
                    data.play(11);
                    story.open(data.scenes[DialogScript.sceneIndex], data.texts, data.portraits);
                    i_phase_sub++;
                }
                break;

            case 5:
                this.gods[0].drawFrame(g, 0, System.currentTimeMillis() - this.godTime, trailerX + 80, groundY, true);
                this.gods[0].drawFrame(g, 0, System.currentTimeMillis() - this.godTime, trailerX + 140, groundY, true);

                this.gods[1].drawFrame(g, 1, System.currentTimeMillis() - this.godTime, trailerX + 60, groundY - 50, true);
                this.gods[1].drawFrame(g, 1, System.currentTimeMillis() - this.godTime, trailerX + 100, groundY - 60, true);
                this.gods[1].drawFrame(g, 1, System.currentTimeMillis() - this.godTime, trailerX + 140, groundY - 50, true);

                this.trailer.draw(g, trailerX, groundY);
                this.trailer.nextFrame();
                if (!this.trailer.finished)
                {
                    this.trailer.setAction(3);
                    this.trailer.loopCount = -1;
                }
                // The fade in step 6 needs a fresh capture, taken on the frame the dialogue ends.
                if (story.finished)
                {
                    i_darkness = 0;
                    dark_img = ImageLoader.captureScreen(0, 0, 640, 360);
                    i_phase_sub++;
                }
                break;

            case 6:
                this.gods[0].drawFrame(g, 0, System.currentTimeMillis() - this.godTime, trailerX + 80, groundY, true);
                this.gods[0].drawFrame(g, 0, System.currentTimeMillis() - this.godTime, trailerX + 140, groundY, true);

                this.gods[1].drawFrame(g, 1, System.currentTimeMillis() - this.godTime, trailerX + 60, groundY - 50, true);
                this.gods[1].drawFrame(g, 1, System.currentTimeMillis() - this.godTime, trailerX + 100, groundY - 60, true);
                this.gods[1].drawFrame(g, 1, System.currentTimeMillis() - this.godTime, trailerX + 140, groundY - 50, true);

                this.trailer.draw(g, trailerX, groundY);
                this.trailer.nextFrame();
                if (!this.trailer.finished)
                {
                    this.trailer.setAction(3);
                    this.trailer.loopCount = -1;
                }
                this.hahaha.draw(g, 320, 180);
                this.hahaha.nextFrame();
                if (!this.hahaha.finished)
                {
                    this.hahaha.setAction(3);
                    this.hahaha.loopCount = -1;
                }
                // The laugh plays alone for 15 frames. From the 16th frame i_darkness rises by 6
                // per frame, as in the intro fade, taking 43 more frames before caption 48 and the
                // window appear.
                i_count++;
                if (i_count > 15)
                {
                    i_darkness += 6;
                    if (i_darkness < 255)
                    {
                        ImageLoader.applyAlpha(dark_img, i_darkness, 640, 360);
                        ImageLoader.drawBuffer(g, dark_img, 0, 0, 640, 360);
                    }
                    else
                    {
                        i_count = 0;
                        i_darkness = 255;
                        ImageLoader.applyAlpha(dark_img, i_darkness, 640, 360);
                        ImageLoader.drawBackground(g, 0);
                        // Same caption call as the intro fade, but with text 48 and
                        // TextRenderer.linesIn(270).
                        game.util.show(data.texts[48], 10, 90, 620, TextRenderer.linesIn(270));
                        window.open();
                        i_phase_sub++;
                    }
                }
                break;

            case 7:
                ImageLoader.drawBackground(g, 0);
                window.render(g);
                game.util.draw(g, 2);

                // Held for 51 frames, then exitToMenu ends the scene.
                i_count++;
                if (i_count > 50)
                {
                    i_count = 0;
                    exitToMenu();
                }
                break;
        }
    }

    /**
     * Reached from key -7 outside dialogue and from the last outro step.
     */
    private void exitToMenu()
    {
        // storyStep is set before switchScene so the destination is known when the switch is
        // handled.
        GameConfig.storyStep = 1;
        game.gameScreen.switchScene((byte) 1, (byte) 3, false, true);
    }

    /**
     * Maps an animation file and an image index to the image sheet to load. Several files share
     * sheets; for example, Trailer_Others.png serves the trailer, jump index 1, circle index 0 and
     * three citizen files at index 1. An unknown file is logged and returns null, and a known file
     * with an unlisted typeIdx returns null without logging. file must not be null, since equals
     * is called on it.
     */
    public final String getImagePath(String file, int typeIdx)
    {
        String path = null;
        // Files with a single sheet return the same path whatever typeIdx is.
        if (file.equals("/village/player.anu"))
        {
            path = "/village/Ani_WK_Run.png";
        }
        else if (file.equals("/village/building_0.anu"))
        {
            switch (typeIdx)
            {
                case 0:
                    path = "/village/building_0.png";
                    break;
                case 1:
                    path = "/village/building_1.png";
                    break;
            }
        }
        else if (file.equals("/menu/dialog.anu"))
        {
            path = "/menu/dialog_material.png";
        }
        else if (file.equals("/village/Sprite_Village.anu"))
        {
            path = "/village/sprite_Village.png";
        }
        else if (file.equals("/village/Fire_Village.anu"))
        {
            path = "/village/Fire_Village.png";
        }
        else if (file.equals("/village/Trailer_TangSeng.anu"))
        {
            path = "/village/Trailer_Others.png";
        }
        else if (file.equals("/village/WuKongJump.anu"))
        {
            switch (typeIdx)
            {
                case 0:
                    path = "/village/trailer_leader.png";
                    break;
                case 1:
                    path = "/village/Trailer_Others.png";
                    break;
            }
        }
        else if (file.equals("/village/JinDouYun.anu"))
        {
            path = "/village/trailer_leader.png";
        }
        else if (file.equals("/village/Pong.anu"))
        {
            path = "/village/Pong.png";
        }
        else if (file.equals("/village/CunMin_Leader.anu"))
        {
            path = "/village/trailer_leader.png";
        }
        else if (file.equals("/village/Hahaha.anu"))
        {
            path = "/village/Trailer_hahaha.png";
        }
        else if (file.equals("/village/face_tangseng.anu"))
        {
            switch (typeIdx)
            {
                case 0:
                    path = "/village/face_tangseng.png";
                    break;
                case 1:
                    path = "/game/SanZang.png";
                    break;
            }
        }
        else if (file.equals("/village/face_wukong.anu"))
        {
            switch (typeIdx)
            {
                case 0:
                    path = "/village/face_wukong.png";
                    break;
                case 1:
                    path = "/game/WuKong.png";
                    break;
            }
        }
        else if (file.equals("/village/Circle.anu"))
        {
            switch (typeIdx)
            {
                case 0:
                    path = "/village/Trailer_Others.png";
                    break;
                case 1:
                    path = "/village/Trailer_Circle.png";
                    break;
                case 2:
                    path = "/village/Ani_WK_Run.png";
                    break;
            }
        }
        else if (file.equals("/menu/Text_skip.anu"))
        {
            switch (typeIdx)
            {
                case 0:
                    path = "/menu/text_skip.png";
                    break;
                case 1:
                    path = "/menu/dialog_material.png";
                    break;
            }
        }
        else if (file.equals("/menu/DialogPush5.anu"))
        {
            path = "/menu/UI_PhoneKey.png";
        }
        else if (file.equals("/village/CunMin_Food_Female.anu") || file.equals("/village/CunMin_Food_Male.anu") || file.equals("/village/CunMin_HengFu.anu"))
        {
            switch (typeIdx)
            {
                case 0:
                    path = "/village/Citizen.png";
                    break;
                case 1:
                    path = "/village/Trailer_Others.png";
                    break;
            }
        }
        else if (file.equals("/village/CunMin_Female.anu") || file.equals("/village/CunMin_Male.anu"))
        {
            path = "/village/Citizen.png";
        }
        else
        {
            Game.log("error! villageScene sImgName null");
        }
        return path;
    }
}
