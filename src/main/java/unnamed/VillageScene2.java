/*
 * Runs a side-scrolling village. initialize loads every sprite, image and table while ticking the
 * shared loading transition, then may start a story dialog chosen by GameConfig.storyStep. Each
 * frame, update repeats the held walk key, moves ten floating sprites and finds which NPC the
 * player stands at; render then draws the world and at most one modal panel on top. Keys and
 * touches both end in keyPressed or a panel handler, and touches become the same key codes through
 * rectangles built in layoutButtons. The panels share one set of cursor, sprite and text-scroll
 * fields and hand control back by reopening an NPC dialog through choiceMenu, and onShow drops
 * every reference and releases loaders and sound.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Village hub scene: the player walks a side-scrolling map and talks to NPCs, and some NPCs open a
 * weapon shop, a stat menu, a magic upgrade panel or a skill panel. Every menu is modal: inOverlay
 * must be true whenever one is open. Render and input then follow a fixed priority: pause, game
 * over, dialog, shop, stat, inCraft, inSkill, help.
 */
public final class VillageScene2 extends Screen {

    /**
     * Only stage 0 is handled. For it, initialize builds the NPCs, fires, floating sprites, map
     * and menu images, and keyPressed reacts to NPC choices only in that case. With any other
     * value those fields stay null. Because it is static, the value carries over from one scene
     * instance to the next.
     */
    public static int stage = 0;

    /**
     * Despite its type name, this object is the modal text box here. It is opened for pause, exit,
     * stat confirm and skill results, it draws those prompts and the wrapped description texts,
     * and its scroll is reset whenever the upgrade or skill selection changes.
     */
    private AudioPlayer dialogBox = null;
    /**
     * Besides being drawn, it supplies tileSize times tileCount, the map width in pixels, which
     * bounds how far scrollX may go when walking right.
     */
    private LevelMap levelMap = null;
    /**
     * Map offset added to every world x before drawing, kept between 640 minus the map width and
     * 0. For a map 1280 pixels wide it runs from -640 to 0, so an NPC at world x 540 is drawn at
     * 540 when scrollX is 0 and at -100 when it is -640.
     */
    private int scrollX = 0;
    private AnimSprite playerSprite = null;
    /**
     * Player sequence: 0 while walking right, 2 while walking left. On release, 0 or 1 becomes 1
     * and 2 or 3 becomes 3, so the idle pose keeps the last facing.
     */
    private int playerState = 1;
    /**
     * Ground line. It is the player's draw y, the base of the NPC rectangles and the y of the
     * probe point in update. The map is drawn at viewHeight - 256, which is 0 with the default.
     */
    private int viewHeight = 256;
    /**
     * Player's screen x, kept within 0..640. Unlike NPCs, fires and floaters, it is not offset by
     * scrollX.
     */
    private int playerX = 0;

    /**
     * npcSprites, npcRects and npcIds (declared below) share one index, selectedNpc. render,
     * update and keyPressed index them together, so the three arrays must keep the same length.
     */
    private AnimSprite[] npcSprites = null;
    /**
     * Each row is { worldX, top, width, height }. With viewHeight 256 the base y is 243, so a
     * normal row is { x, 243, w, 14 } and ends at y 256. The second NPC's row starts 19 higher at
     * 224 with height 33.
     */
    private int[][] npcRects = null;
    /**
     * Maps an NPC slot to the case used in keyPressed. It must stay parallel to npcSprites and
     * npcRects, which are indexed by selectedNpc.
     */
    private byte[] npcIds = null;
    /**
     * Index of the NPC whose rectangle holds the player probe, written by update each frame. It
     * also picks the pushSprite action, which is that NPC's label. It keeps its last value when no
     * NPC is near.
     */
    private int selectedNpc = 0;
    /**
     * Which entry of dialogTable[1] was shown last. When that dialog ends, 0 opens the shop and 1
     * or 2 return to walking. The shop sets 1 or 2 itself as it closes, so the closing dialog does
     * not reopen it.
     */
    private byte shopChoice = 0;
    private boolean inShop = false;
    /**
     * Same role for dialogTable[3]: 0 leads into the stat menu, and 1 and 2 are the closing lines
     * chosen by onStatKey.
     */
    private byte statChoice = 0;
    private boolean inStatMenu = false;
    /**
     * Same role for dialogTable[5]: 0 leads into the skill panel and 1 is the closing line.
     */
    private byte skillChoice = 0;
    private boolean inSkill = false;
    /**
     * Same role for dialogTable[2]: 0 leads into the magic upgrade panel and 1 is the closing
     * line.
     */
    private byte craftChoice = 0;
    private boolean inCraft = false;

    /**
     * Two sprite instances serve all five fires. render draws fireX[0] and fireX[1] with
     * fireSprites[1] and the rest with fireSprites[0], and it advances the shared sprite once for
     * each fire drawn with it.
     */
    private AnimSprite[] fireSprites = null;
    /**
     * World x of each fire. Each is drawn at y 360 plus scrollX, the same way as the NPCs.
     */
    private int[] fireX = null;

    // floating sprites above the village
    private AnimSprite[] effectSprites = null;
    /**
     * effectSprites (declared above) holds two sprites, and each of the ten floaters picks one
     * through this index. As with the fires, a sprite is advanced once for every floater that uses
     * it in a frame.
     */
    private int[] effectSpriteIdx = null;
    private int[] effectX = null;				// position
    private int[] effectY = null;
    /**
     * Random goal inside x 10..700 and y 30..150. update moves each floater toward it and draws a
     * new goal once the floater is within 10 pixels of it on both axes.
     */
    private int[] effectTargetX = null;
    private int[] effectTargetY = null;
    /**
     * Recomputed every frame as the remaining distance divided by a random divisor, so floaters
     * slow down as they close in.
     */
    private int[] effectStepX = null;			// move step
    private int[] effectStepY = null;
    /**
     * Set to -1 or 1 only when the position differs from the target. When they are equal the old
     * sign stays, and the step is then 0 anyway.
     */
    private byte[] effectDirX = null;			// move direction
    private byte[] effectDirY = null;

    // input
    private int pendingKey = 0;
    /**
     * Set together with pendingKey (declared above) when a walk key goes down, and cleared by any
     * key release while no overlay is open. While it is true, update feeds pendingKey back into
     * keyPressed every frame, so holding a key keeps the player moving.
     */
    private boolean leaving = false;

    /**
     * Master switch for input. While false, keys walk the player and touches go through hitRects.
     * While true, input goes to whichever flag below is set. Every path that opens a panel sets
     * it, and only the paths that return to walking clear it.
     */
    private boolean inOverlay = false;
    /**
     * True while the help pages from game.gameScreen are shown after the storyStep 2 script.
     * onOverlayKey and onOverlayPointer clear it together with inOverlay.
     */
    private boolean inTransition = false;
    /**
     * Set when the player walks past the right edge. It shows a prompt where back cancels and fire
     * saves and switches scene. Cancelling leaves playerX at 640.
     */
    private boolean gameOver = false;
    /**
     * Recomputed in update from the NPC rectangles. It gates talking in keyPressed and the prompt
     * drawn over the NPC.
     */
    private boolean showingPush = false;
    private boolean showingPause = false;
    private boolean inDialog = false;
    /**
     * Marks a dialog started by the story in initialize rather than by talking to an NPC. When
     * such a dialog ends, the DialogScript is closed and the NPC follow-up switch is skipped.
     */
    private boolean inDialogScript = false;
    /**
     * Plays the dialog given to open and is driven by handleKey, prepareLine and drawScript. Its
     * finished flag tells keyPressed that the dialog is over.
     */
    private ChoiceMenu choiceMenu = null;
    private DialogScript dialogPlayer = null;
    /**
     * Indexed as [npc id][variant]; each variant is the array passed to choiceMenu.open together
     * with textLines and headImages. Row lengths differ: id 4 has one variant, ids 2, 5 and 6 have
     * two, and the others have three.
     */
    private int[][][][] dialogTable = null;

    /**
     * Text lines loaded from /txt/village.data and shared by every NPC dialog.
     */
    private String[] textLines = null;    // dialog text for NPC
    /**
     * Portrait per NPC slot, null for NPCs without one. In the six-NPC branch only slot 2 has a
     * portrait.
     */
    private Image[] headImages = null;

    /**
     * Frame for all four panels. Its action selects the panel (3 shop, 1 stat, 2 magic upgrade, 4
     * skill), and setFrame switches between its frames in the shop and upgrade panels.
     */
    private AnimSprite shopUi = null;
    private int screenW = 0;
    private int screenH = 0;
    /**
     * Prompt drawn 68 pixels above the nearby NPC. Its action equals selectedNpc, so each NPC gets
     * its own frame sequence.
     */
    private AnimSprite pushSprite = null;
    /**
     * Animated cursor shared by all panels. Its action is 0 in the shop, 1 while a new weapon is
     * placed, 2 in the stat menu and 3 in the upgrade and skill panels. Each draw re-arms the
     * matching action.
     */
    private AnimSprite selectSprite = null;
    /**
     * Animation played over the shop while crafting runs. drawShop counts its completions in
     * craftTimer.
     */
    private AnimSprite stocktakingSprite = null;

    // ----- for shop ------
    private Image selectFrame = null;
    /**
     * Shop step: 0 picks the first weapon, 1 picks the second, and 2 shows the comparison, the
     * cost and the crafting result. selectFrame, declared above, marks picked slots and gives the
     * select button its size.
     */
    private int shopPage = 0;
    /**
     * True while the cursor walks the inventory slot row, false while it rests on the select
     * button of the current page.
     */
    private boolean selectingWeapon = false;
    /**
     * True from payment until the third completion of stocktakingSprite, when drawShop applies the
     * craft. Shop keys are ignored in the meantime.
     */
    private boolean crafting = false;
    /**
     * Set when gold is below the craft cost. Only the back key clears it.
     */
    private boolean craftFailed = false;
    /**
     * Set by drawShop once the craft is applied, and cleared by confirming on page 2, which also
     * closes the shop.
     */
    private boolean weaponCrafted = false;
    /**
     * Inventory index 0..17 across three pages of six slots, and cursorPage is always cursor / 6.
     * For cursor 13 the page is 2 and the highlighted slot is 13 % 6 = 1.
     */
    private int cursor = 0;
    private int cursorPage = 0;

    /**
     * Inventory entries picked on pages 0 and 1. Both are removed from the inventory when crafting
     * completes.
     */
    private SkillEntry selectedWeaponA = null;
    private SkillEntry selectedWeaponB = null;
    /**
     * Result of ItemData.craft for the two picks, computed when the second weapon is picked. Its
     * count sets the cost and its stats are compared in drawStats.
     */
    private SkillEntry craftedWeapon = null;

    /**
     * Inventory indexes of the two picks. They place the selection frames when their page is
     * shown, and pickedIndexA also keeps the cursor off the first pick on page 1.
     */
    private int pickedIndexA = 0;
    private int pickedIndexB = 0;
    /**
     * Number of completed stocktaking cycles; reaching 3 finishes the craft.
     */
    private byte craftTimer = 0;
    /**
     * True while the new weapon icon flies into slot 0. dragX and dragY are its top-left corner,
     * and dragTimer counts the waiting frames before the flight starts.
     */
    private boolean placing = false;
    private int dragX = 0;
    private int dragY = 0;
    private int dragTimer = 0;
    private Image arrowTiny = null;
    private Image newWeaponImage = null;
    private AnimSprite weaponDoneEffect = null;
    // ----- for shop ------

    // ----- for stat menu ------
    private int statIndex = 0;
    /**
     * True when any row has pending points; statIndex, declared above, is the selected row 0..7.
     * While statChanged is false, fire does not open the confirm prompt.
     */
    private boolean statChanged = false;
    /**
     * Set once a confirmed spend has been applied during this visit. Leaving with back then opens
     * dialog variant 1 instead of 2.
     */
    private boolean statPending = false;
    /**
     * Pending stat gain per row. One point adds 10 to pointsStr and 5 to pointsAgi but 1 to each
     * other row, so refunds divide by 10 and 5 again: pointsStr 20 and pointsAgi 5 give back 2 + 1
     * points.
     */
    private int pointsStr = 0;
    private int pointsAgi = 0;
    private int pointsInt = 0;
    private int pointsDef = 0;
    private int pointsLuck = 0;
    private int pointsVit = 0;
    private int pointsSpd = 0;
    private int pointsMp = 0;
    /**
     * Sheet for the plus and minus buttons. The left half is drawn for plus and the right half for
     * minus, and the lower half of each is drawn for the highlighted button.
     */
    private Image arrowButton = null;
    /**
     * True while the confirm prompt is up over the stat menu. Row, plus and minus keys are ignored
     * then.
     */
    private boolean confirming = false;
    /**
     * 1 highlights the plus button of the selected row, 2 the minus button and 0 neither.
     * keyReleased resets it to 0.
     */
    private int arrowDirection = 0;
    /**
     * While true, rows whose addedFlags entry is set hide their number and show addDoneEffect
     * instead. It is set by a confirm and cleared once the effect reports finished as false.
     */
    private boolean showingAddDone = false;
    private boolean[] addedFlags = { false, false, false, false, false, false, false, false };
    private AnimSprite addDoneEffect = null;
    // ----- for stat menu ------

    private int craftIdx = 0;
    /**
     * Row pitch of the five magic rows, used by both drawCraft and craftRects; craftIdx, declared
     * above, picks the row 0..4.
     */
    private byte rowHeight = 18;

    private Image magicLock = null;
    private Image hold5 = null;
    private Image magicName = null;
    private Image progressBar = null;

    // ----- for craft menu ------
    private int blinkTimer = 0;
    /**
     * blinkTimer, declared above, cycles 0..9 and shows the hold hint on 0..4, so the hint blinks
     * five frames on and five off. barProgress is the experience past the current level's
     * threshold.
     */
    private int barProgress = 0;
    /**
     * Set while fire is held on the upgrade panel. keyReleased with -5 or 53 clears it, and any
     * pointer release sends that.
     */
    private boolean upgrading = false;
    private boolean showingLevelUp = false;
    private AnimSprite levelUpEffect = null;
    /**
     * Gold spent per frame while upgrading: 1 for the first ten frames counted in holdCount, then
     * 10.
     */
    private int upgradeStep = 0;
    private int holdCount = 0;

    // ----- for skill menu ------
    private int skillIdx = 0;
    /**
     * Whether a learn result prompt is up; skillIdx, declared above, is 0 or 1. learnResult says
     * which prompt: 0 can learn, 1 refused by canLearn, 2 too little gold.
     */
    private boolean skillLearning = false;
    private byte learnResult = 0;
    /**
     * True while the learned icon flies from the cursor to its slot. skillDragX and skillDragY are
     * its top-left corner.
     */
    private boolean draggingSkill = false;
    /**
     * Holds the two entries added in initialize. get(skillIdx) is read as that skill's gold cost,
     * which is both drawn and subtracted.
     */
    private IconSheet skillList = null;
    private int skillDragX = 0;
    private int skillDragY = 0;

    /**
     * Digit sheets passed to TextRenderer.drawNumber for gold, stats, counts, gains, losses and
     * levels.
     */
    private Image numYellow = null;
    private Image numSmall = null;
    private Image numGreen = null;
    private Image numRed = null;
    private Image numWhite = null;
    private Image numBig = null;

    private Image arrowVillage = null;
    /**
     * Cycles 0..5, moving the exit arrow one pixel right each frame and then jumping back.
     */
    private int arrowOffset = 0;

    /**
     * Current x of the text drawn by drawText. setTextX resets it to the right edge, so a new long
     * line starts scrolling in from there.
     */
    private int textX = 0;
    private Image arrowImage = null;
    private Image fireImage = null;
    /**
     * Touch zones for the on-screen pad, built in layoutButtons. drawArrows draws the matching
     * images.
     */
    private int[][] hitRects = null;
    private int buttonY = 170;
    private int buttonSize = 40;
    /**
     * Left and right page arrows of the shop's slot row, rebuilt by layoutButtons.
     */
    private int[][] pageArrowRects = new int[2][];
    private int[][] weaponSlotRects = null;
    /**
     * Bounds of the shop's select button. setSelectRect rewrites it every frame the button is
     * drawn, and onShopPointer tests it.
     */
    private int[] selectRect = null;
    /**
     * Two rows that onSkillPointer hit-tests to pick or confirm a skill.
     */
    private int[][] statRects = null;
    /**
     * Covers the upgrade panel's progress bar, and touching it acts like fire. It is built only
     * while still null.
     */
    private int[] backRect = null;
    private int[][] craftRects = null;
    private int[][] statRowRects = null;

    /**
     * Only passes game to Screen; all loading happens in initialize.
     */
    public VillageScene2(Game def) {
        super(def);
    }

    /**
     * Loads all assets in a fixed order and calls transition.tick after each step. Any exception
     * is printed and skips the remaining loads, which leaves later fields null. transition.finish
     * runs in either case.
     */
    public final void initialize() {
        try {
            // Every panel is placed from screenW - 88 = 232 and screenH - 204 = 78, and shopUi
            // itself is drawn at (320, 282).
            screenW = 320;
            screenH = 282;
            shopUi = new AnimSprite(ResourceLoader.load("/menu/shopUI.anu", true, this), screenW, screenH);
            shopUi.setAction(0);
            shopUi.loopCount = -1;
            game.gameScreen.transition.tick();
            pushSprite = new AnimSprite(ResourceLoader.load("/village/Push5.anu", true, this), screenW, screenH);
            pushSprite.setAction(selectedNpc);
            pushSprite.loopCount = -1;
            game.gameScreen.transition.tick();
            stocktakingSprite = new AnimSprite(ResourceLoader.load("/menu/stocktaking.anu", false, this), 320, 180);
            stocktakingSprite.setAction(0);
            stocktakingSprite.loopCount = -1;
            game.gameScreen.transition.tick();
            selectSprite = new AnimSprite(ResourceLoader.load("/menu/slt_new.anu", true, this), 320, 180);
            selectSprite.setAction(0);
            selectSprite.loopCount = -1;
            game.gameScreen.transition.tick();
            dialogBox = new AudioPlayer(game);
            game.gameScreen.transition.tick();
            choiceMenu = new ChoiceMenu(this, dialogBox);
            game.gameScreen.transition.tick();
            dialogPlayer = new DialogScript(game);
            game.gameScreen.transition.tick();
            // The player starts at playerX 0, standing on the ground line viewHeight.
            playerSprite = new AnimSprite(ResourceLoader.load("/village/player.anu", false, this), playerX, viewHeight);
            playerSprite.setAction(playerState);
            playerSprite.loopCount = -1;
            game.gameScreen.transition.tick();
            // loadHelp runs before the NPC data is built. What follows depends only on
            // GameConfig and stage.
            game.gameScreen.loadHelp();
            game.gameScreen.transition.tick();
            // Only stage 0 loads NPCs, fires, floaters, map, digit sheets and panel images. Other
            // stages go straight to the story check.
            switch (stage) {
            case 0: {
                // load npc
                if (GameConfig.storyStep >= 9 && GameConfig.storyStep <= 10) {
                    npcSprites = new AnimSprite[] {
                        new AnimSprite(ResourceLoader.load("/village/Earth.anu", false, this), 320, 180),
                        new AnimSprite(ResourceLoader.load("/village/Dragon.anu", false, this), 320, 180),
                        new AnimSprite(ResourceLoader.load("/village/Guanyin.anu", false, this), 320, 180),
                        new AnimSprite(ResourceLoader.load("/village/EarthGod.anu", false, this), 320, 180),
                        new AnimSprite(ResourceLoader.load("/village/Longnv.anu", false, this), 320, 180),
                        new AnimSprite(ResourceLoader.load("/village/Laozi.anu", false, this), 320, 180) };
                    for (int i = 0; i < npcSprites.length; ++i) {
                        // Each NPC starts on a random sequence, so they do not animate in step.
                        npcSprites[i].setAction(RandomUtil.nextInt(0, npcSprites[i].getSequenceCount() - 1));
                        npcSprites[i].loopCount = -1;
                    }
                    game.gameScreen.transition.tick();
                    npcIds = new byte[] { 0, 1, 2, 3, 4, 5 };
                    game.gameScreen.transition.tick();
                    // 256 - 13 = 243, and a height of viewHeight + 1 - top makes every row end at
                    // y 256 whatever its top.
                    int baseY1 = viewHeight - 13;
                    npcRects = new int[][] {
                        { 78, baseY1, 35, viewHeight + 1 - baseY1 }, { 162, baseY1 - 19, 39, viewHeight + 1 - (baseY1 - 19) },
                        { 270, baseY1, 35, viewHeight + 1 - baseY1 }, { 368, baseY1, 50, viewHeight + 1 - baseY1 },
                        { 444, baseY1, 27, viewHeight + 1 - baseY1 }, { 540, baseY1, 35, viewHeight + 1 - baseY1 } };
                    game.gameScreen.transition.tick();
                    textLines = Game.resources.loadLines("/txt/village.data");
                    game.gameScreen.transition.tick();
                    dialogTable = new int[][][][] {
                        { { { 0, 0, 10, 144 } }, { { 0, 0, 11, 144 } }, { { 0, 0, 12, 144 } } },
                        { { { 1, 0, 0, 145 } }, { { 1, 0, 1, 145 } }, { { 1, 0, 2, 145 } } },
                        { { { 2, 0, 3, 146 } }, { { 2, 0, 4, 146 } } },
                        { { { 3, 0, 5, 147 } }, { { 3, 0, 6, 147 } }, { { 3, 0, 7, 147 } } },
                        { { { 4, 0, 13, 149 } } },
                        { { { 5, 0, 8, 148 } }, { { 5, 0, 9, 148 } } } };
                    game.gameScreen.transition.tick();
                    headImages = new Image[] {
                        null,
                        null,
                        ImageLoader.load("/village/head_guanyin.png"),
                        null,
                        null,
                        null };
                    game.gameScreen.transition.tick();
                } else {
                    npcSprites = new AnimSprite[] {
                        new AnimSprite(ResourceLoader.load("/village/Earth.anu", false, this), 320, 180),
                        new AnimSprite(ResourceLoader.load("/village/Dragon.anu", false, this), 320, 180),
                        new AnimSprite(ResourceLoader.load("/village/Guanyin.anu", false, this), 320, 180),
                        new AnimSprite(ResourceLoader.load("/village/EarthGod.anu", false, this), 320, 180),
                        new AnimSprite(ResourceLoader.load("/village/Longnv.anu", false, this), 320, 180),
                        new AnimSprite(ResourceLoader.load("/village/Laozi.anu", false, this), 320, 180),
                        new AnimSprite(ResourceLoader.load("/village/Sanzang.anu", false, this), 320, 180) };
                    for (int i = 0; i < npcSprites.length; ++i) {
                        npcSprites[i].setAction(RandomUtil.nextInt(0, npcSprites[i].getSequenceCount() - 1));
                        npcSprites[i].loopCount = -1;
                    }
                    game.gameScreen.transition.tick();
                    npcIds = new byte[] { 0, 1, 2, 3, 4, 5, 6 };
                    game.gameScreen.transition.tick();
                    int baseY2 = viewHeight - 13;
                    npcRects = new int[][] {
                        { 78, baseY2, 35, viewHeight + 1 - baseY2 }, { 162, baseY2 - 19, 39, viewHeight + 1 - (baseY2 - 19) },
                        { 270, baseY2, 35, viewHeight + 1 - baseY2 }, { 368, baseY2, 50, viewHeight + 1 - baseY2 },
                        { 444, baseY2, 27, viewHeight + 1 - baseY2 }, { 540, baseY2, 35, viewHeight + 1 - baseY2 },
                        { 611, baseY2, 35, viewHeight + 1 - baseY2 } };
                    game.gameScreen.transition.tick();
                    textLines = Game.resources.loadLines("/txt/village.data");
                    game.gameScreen.transition.tick();
                    dialogTable = new int[][][][] {
                        { { { 0, 0, 10, 144 } }, { { 0, 0, 11, 144 } }, { { 0, 0, 12, 144 } } },
                        { { { 1, 0, 0, 145 } }, { { 1, 0, 1, 145 } }, { { 1, 0, 2, 145 } } },
                        { { { 2, 0, 3, 146 } }, { { 2, 0, 4, 146 } } },
                        { { { 3, 0, 5, 147 } }, { { 3, 0, 6, 147 } }, { { 3, 0, 7, 147 } } },
                        { { { 4, 0, 13, 149 } } },
                        { { { 5, 0, 8, 148 } }, { { 5, 0, 9, 148 } } },
                        { { { 6, 1, 14, 139 } }, { { 6, 1, 15, 139 } } } };
                    game.gameScreen.transition.tick();
                    headImages = new Image[] {
                        null,
                        null,
                        ImageLoader.load("/village/head_guanyin.png"),
                        null,
                        null,
                        null,
                        ImageLoader.load("/game/SanZang.png") };
                    game.gameScreen.transition.tick();
                }

                // The same file is loaded twice so the two fire styles can run as actions 0 and 1
                // with separate frame counters.
                fireSprites = new AnimSprite[] {
                    new AnimSprite(ResourceLoader.load("/village/Fire_Village.anu", false, this), 320, 180),
                    new AnimSprite(ResourceLoader.load("/village/Fire_Village.anu", false, this), 320, 180) };
                for (int i = 0; i < fireSprites.length; ++i) {
                    fireSprites[i].setAction(i);
                    fireSprites[i].loopCount = -1;
                }
                game.gameScreen.transition.tick();
                // Five fire positions. The first two use sprite 1 and the other three use sprite 0
                // in render.
                fireX = new int[] { 66, 322, 580, 190, 680 };
                game.gameScreen.transition.tick();

                effectSprites = new AnimSprite[2];
                for (int i = 0; i < effectSprites.length; ++i) {
                    effectSprites[i] = new AnimSprite(ResourceLoader.load("/village/Sprite_Village.anu", false, this), 320, 180);
                    effectSprites[i].setAction(i);
                    // These two use loopCount 0, while the other sprites in this file use -1.
                    effectSprites[i].loopCount = 0;
                }
                game.gameScreen.transition.tick();
                effectSpriteIdx = new int[10];
                effectX = new int[10];
                effectY = new int[10];
                effectTargetX = new int[10];
                effectTargetY = new int[10];
                effectStepX = new int[10];
                effectStepY = new int[10];
                effectDirX = new byte[10];
                effectDirY = new byte[10];
                game.gameScreen.transition.tick();
                // Each of the ten floaters gets a random sprite, start and first target in the
                // same box it later retargets within.
                for (int i = 0; i < 10; ++i) {
                    effectSpriteIdx[i] = RandomUtil.nextInt(0, 1);
                    effectX[i] = RandomUtil.nextInt(10, 700);
                    effectY[i] = RandomUtil.nextInt(30, 150);
                    effectTargetX[i] = RandomUtil.nextInt(10, 700);
                    effectTargetY[i] = RandomUtil.nextInt(30, 150);
                }
                game.gameScreen.transition.tick();
                levelMap = new LevelMap(game, "/village/level", "/village", 0, false);
                game.gameScreen.transition.tick();

                numYellow = ImageLoader.load("/menu/g_num_yellow.png");
                numSmall = ImageLoader.load("/menu/g_num_5.png");
                numGreen = ImageLoader.load("/menu/g_num_7h_green.png");
                numRed = ImageLoader.load("/menu/g_num_7h_red.png");
                numWhite = ImageLoader.load("/menu/g_num_7h_white.png");
                numBig = ImageLoader.load("/menu/Num_Big.png");
                game.gameScreen.transition.tick();
                selectFrame = ImageLoader.load("/menu/sltweaponlock.png");
                game.gameScreen.transition.tick();
                arrowTiny = ImageLoader.load("/menu/Arrow_tiny.png");
                game.gameScreen.transition.tick();
                arrowVillage = ImageLoader.load("/village/Arrow_Village.png");
                game.gameScreen.transition.tick();
                newWeaponImage = ImageLoader.load("/menu/new_weapon_done.png");
                game.gameScreen.transition.tick();
                weaponDoneEffect = new AnimSprite(ResourceLoader.load("/menu/effect_WeaponDone.anu", false, this), 320, 180);
                weaponDoneEffect.setAction(0);
                weaponDoneEffect.loopCount = -1;
                game.gameScreen.transition.tick();
                arrowButton = ImageLoader.load("/menu/arrowbutton.png");
                game.gameScreen.transition.tick();
                addDoneEffect = new AnimSprite(ResourceLoader.load("/menu/effect_AddDone.anu", false, this), 320, 180);
                addDoneEffect.setAction(0);
                addDoneEffect.loopCount = -1;
                game.gameScreen.transition.tick();
                magicLock = ImageLoader.load("/menu/magiclock.png");
                hold5 = ImageLoader.load("/menu/Hold5.png");
                magicName = ImageLoader.load("/menu/magicName.png");
                progressBar = ImageLoader.load("/menu/g_progress_bar.png");
                game.gameScreen.transition.tick();
                levelUpEffect = new AnimSprite(ResourceLoader.load("/menu/effect_levelup.anu", false, this), 320, 180);
                levelUpEffect.setAction(0);
                levelUpEffect.loopCount = -1;
                game.gameScreen.transition.tick();
                // Two entries, whose values get(0) and get(1) are later read as the skill costs.
                skillList = new IconSheet();
                skillList.add(0);
                skillList.add(1);
                break;
            }
            default:
                break;
            }

            // check for storyline
            switch (GameConfig.storyStep) {
            case 2:
                inDialogScript = true;
                inOverlay = true;
                inDialog = true;
                // dialogPlayer.play sets DialogScript.sceneIndex, so it has to run before the
                // scenes array is indexed.
                dialogPlayer.play(6);
                choiceMenu.open(dialogPlayer.scenes[DialogScript.sceneIndex], dialogPlayer.texts, dialogPlayer.portraits);
                break;
            case 4:
                inDialogScript = true;
                inOverlay = true;
                inDialog = true;
                dialogPlayer.play(7);
                choiceMenu.open(dialogPlayer.scenes[DialogScript.sceneIndex], dialogPlayer.texts, dialogPlayer.portraits);
                GameConfig.storyStep = 5;
                SaveManager.save();
                break;
            case 6:
                inDialogScript = true;
                inOverlay = true;
                inDialog = true;
                dialogPlayer.play(15);
                choiceMenu.open(dialogPlayer.scenes[DialogScript.sceneIndex], dialogPlayer.texts, dialogPlayer.portraits);
                GameConfig.storyStep = 7;
                SaveManager.save();
                break;
            case 9:
                inDialogScript = true;
                inOverlay = true;
                inDialog = true;
                dialogPlayer.play(24);
                choiceMenu.open(dialogPlayer.scenes[DialogScript.sceneIndex], dialogPlayer.texts, dialogPlayer.portraits);
                GameConfig.storyStep = 10;
                SaveManager.save();
                break;
            default:
                break;
            }
            game.gameScreen.transition.tick();
            // layoutButtons reads fireImage for the fire zone, so both images load first. It also
            // reads arrowTiny and progressBar, which only the stage 0 branch loads.
            arrowImage = ImageLoader.load("/game/arrow.png");
            fireImage = ImageLoader.load("/game/fire.png");
            layoutButtons();
            game.gameScreen.transition.tick();
            SoundManager.getInstance().play("/music/village.mid");
            game.gameScreen.transition.tick();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the catch as well, so the loading transition completes even when a load
        // fails.
        game.gameScreen.transition.finish();
    }

    /**
     * Builds every hit rectangle from the panel origin (232, 78) and the pad constants, so the
     * rectangles must match the draw positions used by the panels and drawArrows. Worked values:
     * page arrows at (233, 183) and (398, 183), slots from (246, 176), skill rows at (240, 174 +
     * 21i), upgrade rows at (240, 137 + 18i) and stat rows at (240, 124 + 17i).
     */
    private void layoutButtons() {
        int offsetX = screenW - 88;
        int offsetY = screenH - 204;

        pageArrowRects = new int[2][];
        for (int i = 0; i < 2; ++i) {
            pageArrowRects[i] = new int[] { offsetX + 1, offsetY + 105, arrowTiny.getWidth() >> 1, arrowTiny.getHeight() };
        }
        // Both arrows start from the same values, and only the second moves its x to the right
        // end, 232 + 166 = 398. Each is half the arrowTiny width, because that image holds both
        // arrow directions side by side.
        pageArrowRects[1][0] = offsetX + 166;

        weaponSlotRects = new int[6][];
        for (int i = 0; i < 6; ++i) {
            // Slot i covers x 246 + 26i at y 176, so the six 26-pixel slots span x 246 to 402.
            weaponSlotRects[i] = new int[] { offsetX + 14 + i * 26, offsetY + 105 - 7, 26, 26 };
        }

        statRects = new int[2][];
        for (int i = 0; i < 2; ++i) {
            // Two 21-pixel rows at y 174 and 195, matching the skill cursor pitch of 21 in
            // drawSkill.
            statRects[i] = new int[] { offsetX + 8, offsetY + 96 + i * 21, 21, 21 };
        }

        if (backRect == null) {
            // Sized to the progress bar image and drawn at the same (304, 151) where drawCraft
            // clips the bar.
            backRect = new int[] { offsetX + 72, offsetY + 73, progressBar.getWidth(), progressBar.getHeight() };
        }

        craftRects = new int[5][];
        for (int i = 0; i < 5; ++i) {
            // Row i of the upgrade panel sits at y 137 + 18i, the same pitch that drawCraft uses
            // for locks and the cursor.
            craftRects[i] = new int[] { offsetX + 8, offsetY + 59 + i * rowHeight, rowHeight, rowHeight };
        }

        statRowRects = new int[8][];
        for (int i = 0; i < 8; ++i) {
            // Eight rows 17 pixels apart from y 124, matching the stat cursor at y 132 + 17i and
            // the values at y 126 + 17i in drawStatUpgrade.
            statRowRects[i] = new int[] { offsetX + 8, offsetY + 46 + i * 17, 160, 16 };
        }

        hitRects = new int[5][];
        // Order gives the key mapping in pointerPressed: 0 is up (-1), 1 is down (-2), 2 is left
        // (-3), 3 is right (-4) and 4 is fire (-5). The centre square at (40, 210) has no hit
        // rectangle.
        hitRects[0] = new int[] { buttonSize, buttonY, buttonSize, buttonSize };
        // With buttonSize 40 and buttonY 170 the zones are up (40, 170), down (40, 250), left (0,
        // 210) and right (80, 210), each 40 pixels square around the pad centre (60, 230).
        hitRects[1] = new int[] { buttonSize, buttonY + (buttonSize << 1), buttonSize, buttonSize };
        hitRects[2] = new int[] { 0, buttonY + buttonSize, buttonSize, buttonSize };
        hitRects[3] = new int[] { buttonSize << 1, buttonY + buttonSize, buttonSize, buttonSize };
        // 640 - 40 - 20 = 580 and 170 + 40 + 20 = 230, the same spot where drawArrows draws
        // fireImage, sized to that image.
        hitRects[4] = new int[] { 640 - buttonSize - (buttonSize >> 1), buttonY + buttonSize + (buttonSize >> 1), fireImage.getWidth(), fireImage.getHeight() };
    }

    /**
     * Draws from back to front: background, map, floaters, exit arrow, NPCs, push prompt, player,
     * fires, and then either the pad with its button bar or one overlay. Sprites advance here, so
     * animation speed follows the render rate.
     */
    public final void render(Graphics g) {
        ImageLoader.drawBackground(g, 0);
        // map layer
        levelMap.draw(g, scrollX, viewHeight - 256);
        ImageLoader.resetClip(g);

        for (int i = 0; i < 10; ++i) {
            int spriteIdx = effectSpriteIdx[i];
            // Floaters are drawn with scrollX added, so they scroll with the map rather than
            // staying on screen.
            effectSprites[spriteIdx].draw(g, effectX[i] + scrollX, effectY[i]);
            effectSprites[spriteIdx].nextFrame();
        }

        // dangling arrow
        if (arrowOffset >= 5) {
            arrowOffset = 0;
        } else {
            ++arrowOffset;
        }
        // The clip limits drawing to the arrow image, placed at world x 660 plus the bob offset
        // and resting 15 pixels above the ground line.
        g.setClip(arrowOffset + 660 + scrollX, viewHeight - arrowVillage.getHeight() - 15,
                arrowVillage.getWidth(), arrowVillage.getHeight());
        g.drawImage(arrowVillage, arrowOffset + 660 + scrollX, viewHeight - arrowVillage.getHeight() - 15, Graphics.LEFT | Graphics.TOP);

        // npc
        for (int i = 0; i < npcSprites.length; ++i) {
            // The clip is reset before each NPC because the exit arrow above left a narrow clip
            // set.
            ImageLoader.resetClip(g);
            npcSprites[i].draw(g, npcRects[i][0] + scrollX, npcRects[i][1]);
            npcSprites[i].nextFrame();
            // When finished is false after nextFrame, the NPC is given a new random sequence. The
            // same re-arm pattern is used for every looping sprite here.
            if (!npcSprites[i].finished) {
                npcSprites[i].setAction(RandomUtil.nextInt(0, npcSprites[i].getSequenceCount() - 1));
                npcSprites[i].loopCount = -1;
            }
        }

        if (showingPush) {
            // The prompt is drawn above the rectangle of selectedNpc, so it follows the map with
            // scrollX like the NPC itself.
            pushSprite.draw(g, npcRects[selectedNpc][0] + scrollX, npcRects[selectedNpc][1] - 68);
            pushSprite.nextFrame();
            if (!pushSprite.finished) {
                pushSprite.setAction(selectedNpc);
                pushSprite.loopCount = -1;
            }
            // The push button bar is drawn only when nothing modal is open, because keys then go
            // to the panel instead.
            if (!inOverlay) ButtonBar.draw(g, 0, true, (byte) 1, true, (byte) 3);
        }
        // player
        ImageLoader.resetClip(g);
        // Drawn after the NPCs, so the player overlaps them, and before the fires, which overlap
        // the player.
        playerSprite.draw(g, playerX, viewHeight);
        // fires
        for (int i = 0; i < fireX.length; ++i) {
            ImageLoader.resetClip(g);
            int spriteIdx = 0;
            // Fires 0 and 1 use sprite 1 and the rest use sprite 0, as set up in initialize.
            if (i < 2) spriteIdx = 1;
            fireSprites[spriteIdx].draw(g, fireX[i] + scrollX, 360);
            fireSprites[spriteIdx].nextFrame();
            if (!fireSprites[spriteIdx].finished) {
                fireSprites[spriteIdx].setAction(spriteIdx);
                fireSprites[spriteIdx].loopCount = -1;
            }
        }
        // overlay
        if (inOverlay) {
            // Each branch returns, so exactly one overlay is drawn per frame. If inOverlay is true
            // while none of these flags is set, nothing is drawn on top.
            if (showingPause) {
                dialogBox.drawDialog(g, true, Game.langStrings[26] + Game.langStrings[23], 0, true, (byte) 1, true, (byte) 2);
                return;
            } else if (gameOver) {
                dialogBox.drawDialog(g, true, Game.langStrings[55], 0, true, (byte) 1, true, (byte) 2);
                return;
            } else if (inDialog) {
                ImageLoader.setClip(g, 0, 0, 640, 360);
                choiceMenu.drawScript(g);
                return;
            } else if (inShop) {
                drawShop(g);
                return;
            } else if (inStatMenu) {
                drawStatUpgrade(g);
                return;
            } else if (inCraft) {
                drawCraft(g);
                return;
            } else if (inSkill) {
                drawSkill(g);
                return;
            } else if (inTransition) {
                drawOverlayHelp(g);
                return;
            }
        } else {
            // Outside overlays the pad is drawn, matching pointerPressed, which tests hitRects
            // only in this mode.
            drawArrows(g);
            ButtonBar.draw(g, 0, false, (byte) 1, true, (byte) 3);
        }
    }

    /**
     * Turns touches into the key codes keyPressed understands, or passes them to the open panel's
     * pointer handler. The paused check comes first, so a touch that unpauses is consumed.
     */
    public final void pointerPressed(int x, int y) {
        // When the game is paused, the first touch only unpauses and resumes the sound. It is never
        // passed on as input.
        if (GameScreen.paused) {
            GameScreen.paused = false;
            SoundManager.getInstance().resume();
            return;
        }

        if (!inOverlay) {
            int len = hitRects.length;
            int keyCode = 999;
            // Every rectangle is tested, so if two overlapped the later one's key would win. 999
            // marks no hit.
            for (int i = 0; i < len; ++i) {
                if (HitTest.contains(x, y, hitRects[i][0], hitRects[i][1], hitRects[i][2], hitRects[i][3])) {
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
                        break;
                    default:
                        break;
                    }
                }
            }
            if (keyCode != 999) {
                keyPressed(keyCode);
            }
            // A touch outside every zone does nothing, and this mode never reaches the panel
            // handlers below.
            return;
        }
        // Touches are ignored on the exit prompt, so it needs keys.
        if (gameOver) {
            return;
        }
        if (inDialog) {
            // While a dialog runs, only touches below y 306 advance it, as fire.
            if (y > 306) {
                keyPressed(-5);
                return;
            }
        } else {
            if (inShop) {
                onShopPointer(x, y);
                return;
            }
            if (inStatMenu) {
                onStatPointer(x, y);
                return;
            }
            if (inCraft) {
                // inCraft goes to the upgrade panel handler and inSkill goes to the skill panel
                // handler, matching render.
                onCraftPointer(x, y);
                return;
            }
            if (inSkill) {
                onSkillPointer(x, y);
                return;
            }
            if (inTransition) {
                onOverlayPointer(x, y);
            }
        }
    }

    /**
     * Every pointer lift is reported as fire released, whatever was touched. That ends a held
     * upgrade and, outside overlays, stops walking.
     */
    public final void pointerReleased(int x, int y) {
        keyReleased(-5);
    }

    /**
     * Handles keys in two modes. Outside overlays -7 pauses, -6, -5 and 53 talk, -4 and 54 walk
     * right, and -3 and 52 walk left. Inside overlays the key goes to the topmost open state in
     * the same order that render checks them.
     */
    public final void keyPressed(int keyCode) {
        if (GameScreen.paused) {
            GameScreen.paused = false;
            SoundManager.getInstance().resume();
            return;
        }

        if (!inOverlay) {
            switch (keyCode) {
            case -7:
                inOverlay = true;
                showingPause = true;
                dialogBox.open();
                break;
            case -6:
            case -5:
            case 53:
                // Talking works only next to an NPC. It first stops walking and sets the idle pose
                // the same way keyReleased does, then opens the NPC's dialog.
                if (showingPush) {
                    leaving = false;
                    if (playerState != 0 && playerState != 1) {
                        playerState = 3;
                    } else {
                        playerState = 1;
                    }
                    playerSprite.setAction(playerState);
                    playerSprite.loopCount = -1;
                    inOverlay = true;
                    switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        switch (stage) {
                        case 0:
                            // NPCs 0 and 6 pick a random line, NPC 4 has its only one, and NPCs 1,
                            // 2, 3 and 5 open variant 0, which later leads into their panel.
                            switch (npcIds[selectedNpc]) {
                            case 0:
                                inDialog = true;
                                choiceMenu.open(dialogTable[0][RandomUtil.nextInt(0, 2)], textLines, headImages);
                                break;
                            case 1:
                                inDialog = true;
                                shopChoice = 0;
                                choiceMenu.open(dialogTable[1][shopChoice], textLines, headImages);
                                break;
                            case 2:
                                inDialog = true;
                                craftChoice = 0;
                                choiceMenu.open(dialogTable[2][craftChoice], textLines, headImages);
                                break;
                            case 3:
                                inDialog = true;
                                statChoice = 0;
                                choiceMenu.open(dialogTable[3][statChoice], textLines, headImages);
                                break;
                            case 4:
                                inDialog = true;
                                choiceMenu.open(dialogTable[4][0], textLines, headImages);
                                break;
                            case 5:
                                inDialog = true;
                                skillChoice = 0;
                                choiceMenu.open(dialogTable[5][skillChoice], textLines, headImages);
                                break;
                            case 6:
                                inDialog = true;
                                choiceMenu.open(dialogTable[6][RandomUtil.nextInt(0, 1)], textLines, headImages);
                                break;
                            default:
                                break;
                            }
                            break;
                        default:
                            break;
                        }
                        break;
                    default:
                        break;
                    }
                }
                break;
            case -4:
            case 54:
                pendingKey = keyCode;
                leaving = true;
                playerState = 0;
                // Below x 480 (640 / 4 * 3) the player moves 8 pixels. From there the map scrolls
                // 8 instead, and once scrollX reaches its minimum the player walks on. Reaching x
                // 640 opens the exit prompt.
                if (playerX >= 640 / 4 * 3) {
                    scrollX -= 8;
                    // The minimum is 640 minus the map width: a map of 80 tiles of 16 pixels gives
                    // -640.
                    if (scrollX <= 640 - levelMap.tileSize * levelMap.tileCount) {
                        scrollX = 640 - levelMap.tileSize * levelMap.tileCount;
                        playerX += 8;
                        if (playerX >= 640) {
                            playerX = 640;
                            leaving = false;
                            playerState = 1;
                            inOverlay = true;
                            gameOver = true;
                            dialogBox.open();
                        }
                    }
                } else {
                    playerX += 8;
                }
                // The sequence restarts only when it changes, because update resends this key
                // every frame and would otherwise reset the walk animation.
                if (playerSprite.currentSequence != playerState) {
                    playerSprite.setAction(playerState);
                    playerSprite.loopCount = -1;
                }
                break;
            case -3:
            case 52:
                pendingKey = keyCode;
                leaving = true;
                // Left works the same way, mirrored at x 160. At scrollX 0 the player walks down
                // to x 0 and stops there, and no prompt opens on this side.
                if (playerX <= 640 / 4) {
                    scrollX += 8;
                    if (scrollX >= 0) {
                        scrollX = 0;
                        playerX -= 8;
                        if (playerX <= 0) {
                            playerX = 0;
                        }
                    }
                } else {
                    playerX -= 8;
                }
                playerState = 2;
                if (playerSprite.currentSequence != playerState) {
                    playerSprite.setAction(playerState);
                    playerSprite.loopCount = -1;
                }
                break;
            default:
                break;
            }
            return;
        }

        // -7 closes the pause prompt. Fire leaves through switchScene without saving.
        if (showingPause) {
            switch (keyCode) {
            case -7:
                inOverlay = false;
                showingPause = false;
                break;
            case -6:
            case -5:
            case 53:
                inOverlay = false;
                game.gameScreen.switchScene((byte) 1, (byte) 0, false, false);
                break;
            default:
                break;
            }
            return;
        }

        // -7 dismisses the exit prompt with the player still at x 640. Fire saves first and then
        // switches scene.
        if (gameOver) {
            switch (keyCode) {
            case -7:
                inOverlay = false;
                gameOver = false;
                break;
            case -6:
            case -5:
            case 53:
                SaveManager.save();
                game.gameScreen.switchScene((byte) 1, (byte) 1, false, true);
                break;
            default:
                break;
            }
            return;
        }

        if (inDialog) {
            // Keys go to choiceMenu until it reports finished, and only then does the follow-up
            // below run.
            choiceMenu.handleKey(keyCode);
            if (!choiceMenu.finished) {
                return;
            }
            inDialog = false;
            choiceMenu.releaseScript();

            if (inDialogScript) {
                inDialogScript = false;
                dialogPlayer.close();
                // Only story step 2 moves on to the help pages and keeps inOverlay set. Other
                // scripts return straight to walking.
                if (GameConfig.storyStep == 2) {
                    GameConfig.storyStep = 3;
                    SaveManager.save();
                    game.gameScreen.setHelpPage(7);
                    inTransition = true;
                    return;
                }
                inOverlay = false;
                return;
            }
            // After an NPC dialog, variant 0 of NPCs 1, 2, 3 and 5 opens their panel and sets
            // shopUi and selectSprite to that panel's actions. Every other case returns to
            // walking.
            switch (stage) {
            case 0:
                switch (npcIds[selectedNpc]) {
                case 0:
                case 4:
                case 6:
                    inOverlay = false;
                    break;
                case 1:
                    switch (shopChoice) {
                    case 0:
                        inShop = true;
                        shopUi.setAction(3);
                        shopUi.loopCount = -1;
                        selectSprite.setAction(0);
                        selectSprite.loopCount = -1;
                        break;
                    case 1:
                    case 2:
                        inOverlay = false;
                        break;
                    default:
                        break;
                    }
                    break;
                case 2:
                    switch (craftChoice) {
                    case 0:
                        inCraft = true;
                        craftIdx = 0;
                        // barProgress is the experience past the current level's threshold. With
                        // stats[13] at 150, level 2 and levelTable[0][3] at 100, it is 50.
                        barProgress = HeroActor.getStats()[13 + craftIdx] - HeroActor.getLevelTable()[craftIdx][2 + HeroActor.getLevel(craftIdx) - 1];
                        shopUi.setAction(2);
                        shopUi.loopCount = -1;
                        selectSprite.setAction(3);
                        selectSprite.loopCount = -1;
                        break;
                    case 1:
                        inOverlay = false;
                        break;
                    default:
                        break;
                    }
                    break;
                case 3:
                    switch (statChoice) {
                    case 0:
                        inStatMenu = true;
                        shopUi.setAction(1);
                        shopUi.loopCount = -1;
                        selectSprite.setAction(2);
                        selectSprite.loopCount = -1;
                        // Pending points and the selected row start fresh on every visit.
                        statIndex = 0;
                        statChanged = false;
                        pointsStr = 0;
                        pointsAgi = 0;
                        pointsInt = 0;
                        pointsDef = 0;
                        pointsLuck = 0;
                        pointsVit = 0;
                        pointsSpd = 0;
                        pointsMp = 0;
                        break;
                    case 1:
                    case 2:
                        inOverlay = false;
                        break;
                    default:
                        break;
                    }
                    break;
                case 5:
                    switch (skillChoice) {
                    case 0:
                        inSkill = true;
                        skillIdx = 0;
                        shopUi.setAction(4);
                        shopUi.loopCount = -1;
                        selectSprite.setAction(3);
                        selectSprite.loopCount = -1;
                        break;
                    case 1:
                        inOverlay = false;
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            return;
        }

        // Panels are tried in the same order that render draws them, so at most one handles the
        // key.
        if (inShop) {
            onShopKey(keyCode);
            return;
        }

        if (inStatMenu) {
            onStatKey(keyCode);
            return;
        }

        if (inCraft) {
            onCraftKey(keyCode);
            return;
        }

        if (inSkill) {
            onSkillKey(keyCode);
            return;
        }

        if (inTransition) {
            onOverlayKey(keyCode);
        }
    }

    /**
     * Outside overlays any release stops walking and turns the walk pose into the matching idle
     * pose. In the stat menu it clears the button highlight, and in the upgrade panel a fire
     * release stops spending gold.
     */
    public final void keyReleased(int keyCode) {
        if (!inOverlay) {
            leaving = false;
            // Pose 0 becomes 1 and pose 2 becomes 3, so the player keeps facing the last
            // direction.
            if (playerState != 0 && playerState != 1) {
                playerState = 3;
            } else {
                playerState = 1;
            }
            playerSprite.setAction(playerState);
            playerSprite.loopCount = -1;
            return;
        }

        if (inStatMenu) {
            arrowDirection = 0;
            return;
        }

        // Releasing fire ends the hold that drawCraft turns into gold spending. Other keys leave
        // it running.
        if (inCraft) {
            switch (keyCode) {
            case -5:
            case 53:
                upgrading = false;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Runs once per frame: sound, held walking, floater motion, player animation, NPC proximity,
     * and finally keeping the dialog box resumed for the prompts that need it.
     */
    public final void update() {
        SoundManager.getInstance().update();
        if (leaving) {
            // Resending the walk key here gives an 8-pixel move every frame for as long as the key
            // is held.
            keyPressed(pendingKey);
        }

        for (int i = 0; i < 10; ++i) {
            if (effectX[i] > effectTargetX[i]) {
                effectDirX[i] = -1;
            } else if (effectX[i] < effectTargetX[i]) {
                effectDirX[i] = 1;
            }
            if (effectY[i] > effectTargetY[i]) {
                effectDirY[i] = -1;
            } else if (effectY[i] < effectTargetY[i]) {
                effectDirY[i] = 1;
            }
            // The divisor is RandomUtil.nextInt(8, 15) + 1. With a distance of 100 and a divisor
            // of 10, the floater moves 10 this frame, and the step shrinks as it nears the target.
            // Steps round down, so very close to the target a move can be 0.
            int k = RandomUtil.nextInt(8, 15) + 1;
            effectStepX[i] = Math.abs(effectTargetX[i] - effectX[i]) / k;
            effectStepY[i] = Math.abs(effectTargetY[i] - effectY[i]) / k;
            effectX[i] += effectStepX[i] * effectDirX[i];
            effectY[i] += effectStepY[i] * effectDirY[i];
            // Once the floater is inside a 20-pixel box centred on its target, a new target is
            // drawn from the same range.
            if (HitTest.contains(effectX[i], effectY[i], effectTargetX[i] - 10, effectTargetY[i] - 10, 20, 20)) {
                effectTargetX[i] = RandomUtil.nextInt(10, 700);
                effectTargetY[i] = RandomUtil.nextInt(30, 150);
            }
        }

        // As elsewhere, finished being false after nextFrame re-arms the current pose.
        playerSprite.nextFrame();
        if (!playerSprite.finished) {
            playerSprite.setAction(playerState);
            playerSprite.loopCount = -1;
        }

        for (int i = 0; i < npcRects.length; ++i) {
            // The probe is the player's feet (playerX, viewHeight) against each rectangle moved by
            // scrollX and 10 pixels left. For the first NPC at scrollX 0 the zone starts at x 68
            // and is 35 wide. The first hit wins, and misses before it have already cleared
            // showingPush.
            if (!HitTest.contains(playerX, viewHeight, npcRects[i][0] + scrollX - 10, npcRects[i][1], npcRects[i][2], npcRects[i][3])) {
                showingPush = false;
            } else {
                showingPush = true;
                selectedNpc = i;
                if (selectedNpc != pushSprite.currentSequence) {
                    pushSprite.setAction(selectedNpc);
                    pushSprite.loopCount = -1;
                }
                break;
            }
        }

        // The dialog box is resumed for the pause prompt, and again for the exit prompt, the stat
        // confirm and a skill result whenever AudioPlayer.paused is false. Running dialogs instead
        // get prepareLine and return early.
        if (inOverlay) {
            if (showingPause && !AudioPlayer.paused) {
                dialogBox.resume();
            }
            if (!gameOver || AudioPlayer.paused) {
                if (inDialog) {
                    choiceMenu.prepareLine();
                    return;
                }
                if ((!inStatMenu || !confirming || AudioPlayer.paused) && (!inSkill || !skillLearning || AudioPlayer.paused)) {
                    return;
                }
            }
            dialogBox.resume();
        }
    }

    /**
     * Drops every loaded sprite, image, table and rectangle so they can be collected, then unloads
     * help, clears the loader and sound caches and requests a collection.
     */
    public final void onShow() {
        LevelMap.release();
        levelMap = null;
        arrowVillage = null;
        // numbers
        numYellow = null;
        numSmall = null;
        numGreen = null;
        numRed = null;
        numWhite = null;
        numBig = null;

        playerSprite = null;
        npcRects = null;
        npcIds = null;
        npcSprites = null;
        fireSprites = null;
        fireX = null;
        choiceMenu = null;
        dialogTable = null;
        textLines = null;
        dialogBox = null;
        headImages = null;
        shopUi = null;
        selectSprite = null;
        pushSprite = null;
        stocktakingSprite = null;
        selectFrame = null;
        selectedWeaponA = null;
        selectedWeaponB = null;
        craftedWeapon = null;
        arrowTiny = null;
        newWeaponImage = null;
        weaponDoneEffect = null;
        arrowButton = null;
        addedFlags = null;
        addDoneEffect = null;
        magicLock = null;
        hold5 = null;
        magicName = null;
        progressBar = null;
        levelUpEffect = null;
        skillList = null;
        effectSprites = null;
        effectSpriteIdx = null;
        effectX = null;
        effectY = null;
        effectTargetX = null;
        effectTargetY = null;
        effectStepX = null;
        effectStepY = null;
        effectDirX = null;
        effectDirY = null;
        pageArrowRects = null;
        weaponSlotRects = null;
        craftRects = null;
        selectRect = null;
        statRowRects = null;
        backRect = null;
        statRects = null;
        hitRects = null;
        fireImage = null;
        arrowImage = null;

        game.gameScreen.unloadHelp();
        ResourceLoader.release();
        SoundManager.getInstance().release();
        System.gc();
    }

    /**
     * Only pauses the music. The next key or touch resumes it when GameScreen.paused is set.
     */
    public final void onHide() {
        SoundManager.getInstance().pause();
    }

    /**
     * Draws the pad around the centre (60, 230). posX = 40 + 20 and posY = 170 + 40 + 20, with
     * each arrow 15 pixels from the centre, and the fire image at (580, 230), the same spots as
     * hitRects. One arrow image is reused with different transform values for the four directions.
     */
    private void drawArrows(Graphics g) {
        ImageLoader.resetClip(g);
        int bw = arrowImage.getWidth();
        int bh = arrowImage.getHeight();
        int baseOffset = buttonSize >> 1;
        int posX = buttonSize + baseOffset;
        int posY = buttonY + buttonSize + baseOffset;
        int offCenterX = bw >> 1;
        // fire button
        g.drawImage(fireImage, 640 - posX, posY, Graphics.TOP | Graphics.LEFT);
        // up
        g.drawImage(arrowImage, posX, posY - 15, Graphics.BOTTOM | Graphics.HCENTER);
        // down
        ImageLoader.drawRegion(g, arrowImage, 0, 0, bw, bh, 3, posX - offCenterX, posY + 15, Graphics.TOP | Graphics.LEFT);
        // left
        ImageLoader.drawRegion(g, arrowImage, 0, 0, bw, bh, 6, posX - 15 - bh, posY - offCenterX, Graphics.TOP | Graphics.LEFT);
        // right
        ImageLoader.drawRegion(g, arrowImage, 0, 0, bw, bh, 5, posX + 15, posY - offCenterX, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the shop panel for the current shopPage. The panel origin is (232, 78), and item names
     * scroll at (234, 146) within 168 pixels. Page 2 also applies a finished craft here, on the
     * frame the animation completes.
     */
    private void drawShop(Graphics g) {
        ImageLoader.setClip(g, 0, 0, 640, 360);
        shopUi.draw(g, screenW, screenH);
        int x = screenW - 88;
        int y = screenH - 204;
        int tx = x + 2;
        int ty = y + 68;

        switch (shopPage) {
        case 0:
            for (int i = 0; i < 3; ++i) {
                // Three numbers along the top, 43 pixels apart, at x 273, 316 and 359.
                TextRenderer.drawNumber(g, numSmall, 12, true, 10, screenW - 47 + i * 43, screenH - 169);
            }
            if (selectingWeapon) {
                ImageLoader.setClip(g, x + 34, y + 29, selectFrame.getWidth(), selectFrame.getHeight());
                g.setClip(x + 34, y + 29, selectFrame.getWidth(), selectFrame.getHeight());
                g.drawImage(selectFrame, x + 34, y + 29, Graphics.TOP | Graphics.LEFT);
                ImageLoader.resetClip(g);
                // The cursor x is 254 + (cursor % 6) * 26, so it follows the slot within the shown
                // page.
                selectSprite.draw(g, x + 22 + cursor % 6 * 26, y + 111);
                selectSprite.nextFrame();
                if (!selectSprite.finished) {
                    selectSprite.setAction(0);
                    selectSprite.loopCount = -1;
                }
                // The name and the enabled left button appear only when the cursor is on a real
                // item. Empty slots past the inventory end show neither.
                if (cursor < BattleScene.getCurrentActor().inventory.items.size()) {
                    drawText(g, ItemData.names[BattleScene.getCurrentActor().inventory.get(cursor).itemId], -1, tx, ty, 168);
                }
                if (cursor < BattleScene.getCurrentActor().inventory.items.size()) {
                    ButtonBar.draw(g, 0, true, (byte) 1, true, (byte) 3);
                } else {
                    ButtonBar.draw(g, 0, false, (byte) 1, true, (byte) 3);
                }
            } else {
                ImageLoader.resetClip(g);
                // The select button's bounds are refreshed here on every frame, so a touch hits
                // where the button is actually drawn.
                setSelectRect(x + 45, y + 40);
                selectSprite.draw(g, x + 45, y + 40);
                selectSprite.nextFrame();
                if (!selectSprite.finished) {
                    selectSprite.setAction(0);
                    selectSprite.loopCount = -1;
                }
                drawText(g, Game.langStrings[59], -1, tx, ty, 168);
                ButtonBar.draw(g, 0, true, (byte) 9, true, (byte) 10);
            }
            drawWeaponSlots(g, x + 14, y + 105);
            // Page arrows: page 0 shows only the right one, page 1 both, and page 2 only the left
            // one, matching three pages of six.
            switch (cursorPage) {
            case 0:
                ImageLoader.drawRegion(g, arrowTiny, 0, 0, arrowTiny.getWidth() >> 1, arrowTiny.getHeight(), 2, x + 166, y + 107, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.setClip(x + 1, y + 107, arrowTiny.getWidth() >> 1, arrowTiny.getHeight());
                g.drawImage(arrowTiny, x + 1, y + 107, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawRegion(g, arrowTiny, 0, 0, arrowTiny.getWidth() >> 1, arrowTiny.getHeight(), 2, x + 166, y + 107, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.setClip(x + 1, y + 107, arrowTiny.getWidth() >> 1, arrowTiny.getHeight());
                g.drawImage(arrowTiny, x + 1, y + 107, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
            }
            drawStats(g, false);
            return;
        case 1:
            for (int i = 0; i < 2; ++i) {
                TextRenderer.drawNumber(g, numSmall, 12, true, 10, screenW - 4 + i * 43, screenH - 169);
            }
            if (selectingWeapon) {
                g.setClip(x + 37, y + 32, 14, 14);
                // Icons sit on a sheet of 14-pixel cells, three per row, at column itemId % 3 and
                // row itemId / 3. For itemId 7 the sheet is drawn at (x + 37 - 14, y + 32 - 28)
                // inside a 14-pixel clip.
                g.drawImage(ItemData.icons, x + 37 - selectedWeaponA.itemId % 3 * 14, y + 32 - selectedWeaponA.itemId / 3 * 14, Graphics.TOP | Graphics.LEFT);
                ImageLoader.setClip(g, x + 77, y + 29, selectFrame.getWidth(), selectFrame.getHeight());
                g.setClip(x + 77, y + 29, selectFrame.getWidth(), selectFrame.getHeight());
                g.drawImage(selectFrame, x + 77, y + 29, Graphics.TOP | Graphics.LEFT);
                ImageLoader.resetClip(g);
                selectSprite.draw(g, x + 22 + cursor % 6 * 26, y + 111);
                selectSprite.nextFrame();
                if (!selectSprite.finished) {
                    selectSprite.setAction(0);
                    selectSprite.loopCount = -1;
                }
                if (cursor < BattleScene.getCurrentActor().inventory.items.size()) {
                    drawText(g, ItemData.names[BattleScene.getCurrentActor().inventory.get(cursor).itemId], -1, tx, ty, 168);
                }
                if (cursor < BattleScene.getCurrentActor().inventory.items.size()) {
                    ButtonBar.draw(g, 0, true, (byte) 1, true, (byte) 3);
                } else {
                    ButtonBar.draw(g, 0, false, (byte) 1, true, (byte) 3);
                }
            } else {
                g.setClip(x + 37, y + 32, 14, 14);
                g.drawImage(ItemData.icons, x + 37 - selectedWeaponA.itemId % 3 * 14, y + 32 - selectedWeaponA.itemId / 3 * 14, Graphics.TOP | Graphics.LEFT);
                ImageLoader.resetClip(g);
                setSelectRect(x + 88, y + 40);
                selectSprite.draw(g, x + 88, y + 40);
                selectSprite.nextFrame();
                if (!selectSprite.finished) {
                    selectSprite.setAction(0);
                    selectSprite.loopCount = -1;
                }
                drawText(g, Game.langStrings[60], -1, tx, ty, 168);
                ButtonBar.draw(g, 0, true, (byte) 9, true, (byte) 3);
            }
            drawWeaponSlots(g, x + 14, y + 105);
            // The first pick's frame is drawn only when its page is the one shown.
            if (cursorPage == pickedIndexA / 6) {
                ImageLoader.setClip(g, x + 11 + pickedIndexA % 6 * 26, y + 100, selectFrame.getWidth(), selectFrame.getHeight());
                g.setClip(x + 11 + pickedIndexA % 6 * 26, y + 100, selectFrame.getWidth(), selectFrame.getHeight());
                g.drawImage(selectFrame, x + 11 + pickedIndexA % 6 * 26, y + 100, Graphics.TOP | Graphics.LEFT);
            }
            switch (cursorPage) {
            case 0:
                ImageLoader.drawRegion(g, arrowTiny, 0, 0, arrowTiny.getWidth() >> 1, arrowTiny.getHeight(), 2, x + 166, y + 107, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.setClip(x + 1, y + 107, arrowTiny.getWidth() >> 1, arrowTiny.getHeight());
                g.drawImage(arrowTiny, x + 1, y + 107, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawRegion(g, arrowTiny, 0, 0, arrowTiny.getWidth() >> 1, arrowTiny.getHeight(), 2, x + 166, y + 107, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.setClip(x + 1, y + 107, arrowTiny.getWidth() >> 1, arrowTiny.getHeight());
                g.drawImage(arrowTiny, x + 1, y + 107, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
            }
            drawStats(g, false);
            return;
        case 2:
            // After crafting, the banner and the new equipped weapon are shown. The icon first
            // flies in from the right of the banner if placing is set.
            if (weaponCrafted) {
                g.setClip(x + 10, y + 32, newWeaponImage.getWidth(), newWeaponImage.getHeight());
                g.drawImage(newWeaponImage, x + 10, y + 32, Graphics.TOP | Graphics.LEFT);
                if (placing) {
                    g.setClip(dragX, dragY, 14, 14);
                    g.drawImage(ItemData.icons, dragX - BattleScene.getCurrentActor().equippedWeapon.itemId % 3 * 14, dragY - BattleScene.getCurrentActor().equippedWeapon.itemId / 3 * 14, Graphics.TOP | Graphics.LEFT);
                    ImageLoader.resetClip(g);
                    selectSprite.draw(g, dragX + 14 + 5, dragY);
                    selectSprite.nextFrame();
                    if (!selectSprite.finished) {
                        selectSprite.setAction(1);
                        selectSprite.loopCount = -1;
                    }
                    // While weaponDoneEffect reports finished as false, frames are only counted.
                    // Otherwise the effect is drawn and advanced.
                    if (!weaponDoneEffect.finished) {
                        ++dragTimer;
                    } else {
                        ImageLoader.resetClip(g);
                        weaponDoneEffect.draw(g, x + 90, y + 35);
                        weaponDoneEffect.nextFrame();
                    }
                    // fly the new weapon icon into the first slot
                    if (dragTimer > 15) {
                        int destX = x + 14;
                        int destY = y + 103;
                        int velX = Math.abs(dragX - destX) / 5 + 1;
                        int velY = Math.abs(dragY - destY) / 5 + 1;
                        if (dragX > destX) {
                            velX *= -1;
                        }
                        if (dragY > destY) {
                            velY *= -1;
                        }
                        dragX += velX;
                        dragY += velY;
                        // Arrival is a 14-pixel box starting 10 pixels before the slot. Landing
                        // also re-arms the effect for the next craft.
                        if (HitTest.contains(dragX, dragY, destX - 10, destY - 10, 14, 14)) {
                            placing = false;
                            dragTimer = 0;
                            weaponDoneEffect.setAction(0);
                            weaponDoneEffect.loopCount = -1;
                        }
                    }
                } else {
                    g.setClip(x + 14, y + 103, 14, 14);
                    g.drawImage(ItemData.icons, x + 14 - BattleScene.getCurrentActor().equippedWeapon.itemId % 3 * 14,
                            y + 103 - BattleScene.getCurrentActor().equippedWeapon.itemId / 3 * 14, Graphics.TOP | Graphics.LEFT);
                }
                drawText(g, ItemData.names[BattleScene.getCurrentActor().equippedWeapon.itemId], -1, tx, ty, 168);
                // Slot 0 shows the equipped weapon, and slots 1 to 5 show the first five inventory
                // entries. A right arrow is added when the inventory holds more.
                if (BattleScene.getCurrentActor().inventory.items.size() <= 5) {
                    for (int i = 0; i < BattleScene.getCurrentActor().inventory.items.size(); ++i) {
                        SkillEntry entry;
                        if ((entry = BattleScene.getCurrentActor().inventory.get(i)) != null) {
                            g.setClip(x + 14 + (i + 1) * 26, y + 103, 14, 14);
                            g.drawImage(ItemData.icons, x + 14 - entry.itemId % 3 * 14 + (i + 1) * 26, y + 103 - entry.itemId / 3 * 14, Graphics.TOP | Graphics.LEFT);
                            TextRenderer.drawNumber(g, numWhite, 15, false, entry.count, x + 14 + (i + 1) * 26, y + 103 + 14 - 5);
                        }
                    }
                } else {
                    for (int i = 0; i < 5; ++i) {
                        SkillEntry entry;
                        if ((entry = BattleScene.getCurrentActor().inventory.get(i)) != null) {
                            g.setClip(x + 14 + (i + 1) * 26, y + 103, 14, 14);
                            g.drawImage(ItemData.icons, x + 14 - entry.itemId % 3 * 14 + (i + 1) * 26, y + 103 - entry.itemId / 3 * 14, Graphics.TOP | Graphics.LEFT);
                            TextRenderer.drawNumber(g, numWhite, 15, false, entry.count, x + 14 + (i + 1) * 26, y + 103 + 14 - 5);
                        }
                    }
                    ImageLoader.drawRegion(g, arrowTiny, 0, 0, arrowTiny.getWidth() >> 1, arrowTiny.getHeight(), 2, x + 166, y + 107, Graphics.TOP | Graphics.LEFT);
                }
                drawStats(g, false);
                // The continue button appears only once the icon has landed. While it flies, the
                // break below ends the method.
                if (!placing) {
                    ButtonBar.draw(g, 0, true, (byte) 11, false, (byte) 3);
                    return;
                }
                // This break ends drawShop; the code after the switch-in-switch only runs on page
                // 2 before the craft is done.
                break;
            }
            // Page 2 before crafting shows both picks, frames for both on the current page, the
            // select button and the stat comparison with cost.
            TextRenderer.drawNumber(g, numSmall, 12, true, 10, screenW + 39, screenH - 169);
            g.setClip(x + 37, y + 32, 14, 14);
            g.drawImage(ItemData.icons, x + 37 - selectedWeaponA.itemId % 3 * 14, y + 32 - selectedWeaponA.itemId / 3 * 14, Graphics.TOP | Graphics.LEFT);
            g.setClip(x + 80, y + 32, 14, 14);
            g.drawImage(ItemData.icons, x + 80 - selectedWeaponB.itemId % 3 * 14, y + 32 - selectedWeaponB.itemId / 3 * 14, Graphics.TOP | Graphics.LEFT);
            ImageLoader.resetClip(g);
            setSelectRect(x + 131, y + 40);
            selectSprite.draw(g, x + 131, y + 40);
            selectSprite.nextFrame();
            if (!selectSprite.finished) {
                selectSprite.setAction(0);
                selectSprite.loopCount = -1;
            }
            drawWeaponSlots(g, x + 14, y + 105);
            if (cursorPage == pickedIndexA / 6) {
                ImageLoader.setClip(g, x + 11 + pickedIndexA % 6 * 26, y + 100, selectFrame.getWidth(), selectFrame.getHeight());
                g.setClip(x + 11 + pickedIndexA % 6 * 26, y + 100, selectFrame.getWidth(), selectFrame.getHeight());
                g.drawImage(selectFrame, x + 11 + pickedIndexA % 6 * 26, y + 100, Graphics.TOP | Graphics.LEFT);
            }
            if (cursorPage == pickedIndexB / 6) {
                ImageLoader.setClip(g, x + 11 + pickedIndexB % 6 * 26, y + 100, selectFrame.getWidth(), selectFrame.getHeight());
                g.setClip(x + 11 + pickedIndexB % 6 * 26, y + 100, selectFrame.getWidth(), selectFrame.getHeight());
                g.drawImage(selectFrame, x + 11 + pickedIndexB % 6 * 26, y + 100, Graphics.TOP | Graphics.LEFT);
            }
            drawStats(g, true);
            // Each time stocktakingSprite reports finished as false, craftTimer counts one cycle
            // and the sprite is re-armed. The third cycle applies the craft. Otherwise the break
            // skips the prompt text for that frame.
            if (crafting) {
                ImageLoader.setClip(g, x, y, 176, 204);
                stocktakingSprite.draw(g, 320, 180);
                stocktakingSprite.nextFrame();
                if (!stocktakingSprite.finished) {
                    ++craftTimer;
                    if (craftTimer >= 3) {
                        craftTimer = 0;
                        crafting = false;
                        weaponCrafted = true;
                        shopUi.setFrame(1);
                        // Both picks leave the inventory and craftedWeapon is equipped here,
                        // during drawing. The gold was already taken when fire was pressed in
                        // onShopKey.
                        BattleScene.getCurrentActor().inventory.remove(selectedWeaponA);
                        BattleScene.getCurrentActor().inventory.remove(selectedWeaponB);
                        selectedWeaponA = null;
                        selectedWeaponB = null;
                        BattleScene.getCurrentActor().equippedWeapon = craftedWeapon;
                        placing = true;
                        dragTimer = 0;
                        // The flight starts just right of the banner, at the banner's y, with the
                        // new-item cursor action.
                        dragX = x + 10 + newWeaponImage.getWidth();
                        dragY = y + 32;
                        selectSprite.setAction(1);
                        selectSprite.loopCount = -1;
                        return;
                    }
                    stocktakingSprite.setAction(0);
                    stocktakingSprite.loopCount = -1;
                    return;
                }
                break;
            }
            // Too little gold shows the failure text with only the back button enabled. Otherwise
            // the craft prompt is shown.
            if (craftFailed) {
                drawText(g, Game.langStrings[62], -1, tx, ty, 168);
                ButtonBar.draw(g, 0, false, (byte) 5, true, (byte) 3);
                return;
            }
            drawText(g, Game.langStrings[61], -1, tx, ty, 168);
            ButtonBar.draw(g, 0, true, (byte) 5, true, (byte) 6);
            break;
        default:
            break;
        }
    }

    /**
     * Centres a selectFrame-sized rectangle on the given point and stores it as selectRect for
     * onShopPointer.
     */
    private void setSelectRect(int centerX, int centerY) {
        int x = centerX - (selectFrame.getWidth() >> 1);
        int y = centerY - (selectFrame.getHeight() >> 1);
        selectRect = new int[] { x, y, selectFrame.getWidth(), selectFrame.getHeight() };
    }

    /**
     * Key handler for the shop, split by shopPage and then by whether the cursor is in the slot
     * row. Every step that changes what is shown calls setTextX, so the new text starts scrolling
     * from the right edge.
     */
    private void onShopKey(int keyCode) {
        switch (shopPage) {
        case 0:
            if (selectingWeapon) {
                switch (keyCode) {
                case -7:
                    selectingWeapon = false;
                    break;
                case -6:
                case -5:
                case 53:
                    // Only a real item can be picked. Fire on an empty slot is ignored.
                    if (cursor < BattleScene.getCurrentActor().inventory.items.size()) {
                        selectingWeapon = false;
                        shopPage = 1;
                        pickedIndexA = cursor;
                        selectedWeaponA = BattleScene.getCurrentActor().inventory.get(pickedIndexA);
                        cursorPage = 0;
                        cursor = 0;
                        setTextX(screenW - 86, 168);
                    }
                    break;
                case -4:
                case 54:
                    cursor++;
                    // The cursor stops at 17, the last of three pages of six. cursorPage follows
                    // it.
                    if (cursor >= 17) {
                        cursor = 17;
                    }
                    cursorPage = cursor / 6;
                    setTextX(screenW - 86, 168);
                    break;
                case -3:
                case 52:
                    cursor--;
                    if (cursor < 0) {
                        cursor = 0;
                    }
                    cursorPage = cursor / 6;
                    setTextX(screenW - 86, 168);
                    break;
                default:
                    break;
                }
                return;
            }
            switch (keyCode) {
            // Leaving the shop from page 0 opens closing dialog variant 2, which returns to
            // walking when it ends.
            case -7:
                inShop = false;
                setTextX(screenW - 86, 168);
                inDialog = true;
                shopChoice = 2;
                choiceMenu.open(dialogTable[1][shopChoice], textLines, headImages);
                break;
            case -6:
            case -5:
            case 53:
                selectingWeapon = true;
                cursorPage = 0;
                cursor = 0;
                setTextX(screenW - 86, 168);
                break;
            default:
                break;
            }
            return;
        case 1:
            if (selectingWeapon) {
                switch (keyCode) {
                case -7:
                    selectingWeapon = false;
                    setTextX(screenW - 86, 168);
                    break;
                case -6:
                case -5:
                case 53:
                    if (cursor < BattleScene.getCurrentActor().inventory.items.size()) {
                        selectingWeapon = false;
                        shopPage = 2;
                        pickedIndexB = cursor;
                        selectedWeaponB = BattleScene.getCurrentActor().inventory.get(pickedIndexB);
                        // The result is computed as soon as both picks are known, so page 2 can
                        // show its stats and cost before paying.
                        craftedWeapon = ItemData.craft(selectedWeaponA, selectedWeaponB);
                        cursorPage = 0;
                        cursor = 0;
                        setTextX(screenW - 86, 168);
                    }
                    break;
                case -4:
                case 54:
                    cursor++;
                    // Moving right skips the first pick. With pickedIndexA 4, cursor 3 goes to 5.
                    // When skipping would pass 17 it steps back two, so with pickedIndexA 17
                    // cursor 16 stays at 16.
                    if (cursor == pickedIndexA) {
                        cursor++;
                        if (cursor >= 17) {
                            cursor -= 2;
                        }
                    } else if (cursor >= 17) {
                        cursor = 17;
                    }
                    cursorPage = cursor / 6;
                    setTextX(screenW - 86, 168);
                    break;
                case -3:
                case 52:
                    cursor--;
                    // Mirror of the right move. With pickedIndexA 0, cursor 1 goes to 0, then -1,
                    // then back up to 1, so it never rests on the first pick.
                    if (cursor == pickedIndexA) {
                        cursor--;
                        if (cursor < 0) {
                            cursor += 2;
                        }
                    } else if (cursor < 0) {
                        cursor = 0;
                    }
                    cursorPage = cursor / 6;
                    setTextX(screenW - 86, 168);
                    break;
                default:
                    break;
                }
                return;
            }
            switch (keyCode) {
            // Back from page 1 drops the first pick and returns to page 0.
            case -7:
                shopPage = 0;
                pickedIndexA = 0;
                selectedWeaponA = null;
                cursorPage = 0;
                cursor = 0;
                setTextX(screenW - 86, 168);
                break;
            case -6:
            case -5:
            case 53:
                selectingWeapon = true;
                cursor = 0;
                // The slot row opens on the first index that is not the first pick.
                while (cursor == pickedIndexA) {
                    cursor++;
                }
                cursorPage = cursor / 6;
                setTextX(screenW - 86, 168);
                break;
            default:
                break;
            }
            return;
        case 2:
            if (weaponCrafted) {
                if (!placing) {
                    switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        weaponCrafted = false;
                        inShop = false;
                        inDialog = true;
                        shopChoice = 1;
                        choiceMenu.open(dialogTable[1][shopChoice], textLines, headImages);
                        // Confirming closes the shop with dialog variant 1 and also adds
                        // craftedWeapon to the inventory, after drawShop already made it the
                        // equipped weapon.
                        BattleScene.getCurrentActor().inventory.add(craftedWeapon);
                        craftedWeapon = null;
                        selectingWeapon = false;
                        shopPage = 0;
                        pickedIndexA = 0;
                        pickedIndexB = 0;
                        cursorPage = 0;
                        cursor = 0;
                        setTextX(screenW - 86, 168);
                        break;
                    default:
                        break;
                    }
                    return;
                }
                break;
            }
            // While crafting runs, or the icon is still flying, keys reach none of the cases below
            // and are ignored.
            if (!crafting) {
                if (craftFailed) {
                    switch (keyCode) {
                    case -7:
                        craftFailed = false;
                        shopPage = 1;
                        pickedIndexB = 0;
                        selectedWeaponB = null;
                        craftedWeapon = null;
                        cursorPage = 0;
                        cursor = 0;
                        setTextX(screenW - 86, 168);
                        break;
                    default:
                        break;
                    }
                    return;
                }
                switch (keyCode) {
                case -7:
                    shopPage = 1;
                    pickedIndexB = 0;
                    selectedWeaponB = null;
                    craftedWeapon = null;
                    cursorPage = 0;
                    cursor = 0;
                    setTextX(screenW - 86, 168);
                    break;
                case -6:
                case -5:
                case 53:
                    // The cost is count squared times 200: a count of 3 costs 1800 gold. Payment
                    // happens now, and the craft is applied later in drawShop.
                    if (HeroActor.getGold() - craftedWeapon.count * craftedWeapon.count * 200 >= 0) {
                        HeroActor.setGold(HeroActor.getGold() - craftedWeapon.count * craftedWeapon.count * 200);
                        crafting = true;
                        stocktakingSprite.setAction(0);
                        stocktakingSprite.loopCount = -1;
                    } else {
                        craftFailed = true;
                    }
                    setTextX(screenW - 86, 168);
                    return;
                default:
                    break;
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Touch handler for the shop. Page arrows jump the cursor to the start of the previous or next
     * page. Slot touches select on the first tap and act as fire on a second tap of the same slot.
     * A touch on the select button acts as fire.
     */
    private void onShopPointer(int x, int y) {
        if (HitTest.contains(x, y, pageArrowRects[0][0], pageArrowRects[0][1], pageArrowRects[0][2], pageArrowRects[0][3])) {
            // The cursor first drops to its page start and then moves by six. Cursor 8 goes to 6,
            // then 0 for the left arrow or 12 for the right one.
            cursor -= cursor % 6;
            cursor -= 6;
            switch (shopPage) {
            case 0:
                if (cursor < 0) {
                    cursor = 0;
                }
                break;
            case 1:
                // On page 1, landing on the first pick moves one step further, as in onShopKey.
                if (cursor == pickedIndexA) {
                    --cursor;
                    if (cursor < 0) {
                        cursor += 2;
                    }
                    break;
                }
                if (cursor < 0) {
                    cursor = 0;
                }
                break;
            default:
                break;
            }
            cursorPage = cursor / 6;
            setTextX(screenW - 86, 168);
            return;
        }

        if (HitTest.contains(x, y, pageArrowRects[1][0], pageArrowRects[1][1], pageArrowRects[1][2], pageArrowRects[1][3])) {
            cursor -= cursor % 6;
            cursor += 6;
            switch (shopPage) {
            case 0:
                if (cursor >= 17) {
                    cursor = 17;
                }
                break;
            case 1:
                if (cursor == pickedIndexA) {
                    ++cursor;
                    if (cursor >= 17) {
                        cursor -= 2;
                    }
                    break;
                }
                if (cursor >= 17) {
                    cursor = 17;
                }
                break;
            default:
                break;
            }
            cursorPage = cursor / 6;
            setTextX(screenW - 86, 168);
            return;
        }

        // The page start is taken before any slot changes the cursor, so all six slot tests map to
        // the same page.
        int initialPosInPage = cursor - cursor % 6;
        switch (shopPage) {
        case 0:
        case 1:
            if (selectingWeapon) {
                for (int i = 0; i < 6; ++i) {
                    if (HitTest.contains(x, y, weaponSlotRects[i][0], weaponSlotRects[i][1], weaponSlotRects[i][2], weaponSlotRects[i][3])) {
                        // A second tap on the already selected slot confirms it through
                        // onShopKey(-5).
                        if (cursor == initialPosInPage + i) {
                            onShopKey(-5);
                        } else {
                            cursor = initialPosInPage + i;
                        }
                    }
                }
                return;
            }
            if (HitTest.contains(x, y, selectRect[0], selectRect[1], selectRect[2], selectRect[3])) {
                onShopKey(-5);
                return;
            }
            break;
        case 2:
            if (HitTest.contains(x, y, selectRect[0], selectRect[1], selectRect[2], selectRect[3])) {
                onShopKey(-5);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Draws the six visible inventory slots. With six items or fewer only page 0 shows them, and
     * with more the six entries from 6 * cursorPage are drawn. Each slot shows the icon cell and
     * the entry's count, and null entries are skipped.
     */
    private void drawWeaponSlots(Graphics g, int x, int y) {
        ItemData inv = BattleScene.getCurrentActor().inventory;
        if (inv.items.size() <= 6 && cursorPage == 0) {
            for (int i = 0; i < inv.items.size(); ++i) {
                SkillEntry entry;
                if ((entry = BattleScene.getCurrentActor().inventory.get(i)) != null) {
                    g.setClip(x + i * 26, y, 14, 14);
                    g.drawImage(ItemData.icons, x - entry.itemId % 3 * 14 + i * 26, y - entry.itemId / 3 * 14, Graphics.TOP | Graphics.LEFT);
                    TextRenderer.drawNumber(g, numWhite, 15, false, entry.count, x + i * 26, y + 14 - 5);
                }
            }
            return;
        }
        if (inv.items.size() > 6) {
            for (int i = 0; i < 6; ++i) {
                SkillEntry entry;
                if ((entry = BattleScene.getCurrentActor().inventory.get(6 * cursorPage + i)) != null) {
                    g.setClip(x + i * 26, y, 14, 14);
                    g.drawImage(ItemData.icons, x - entry.itemId % 3 * 14 + i * 26, y - entry.itemId / 3 * 14, Graphics.TOP | Graphics.LEFT);
                    TextRenderer.drawNumber(g, numWhite, 15, false, entry.count, x + i * 26, y + 14 - 5);
                }
            }
        }
    }

    /**
     * Draws gold and the equipped weapon's six stats: atk, def and spd at x + 75, and mag, mdef
     * and hit at x + 160, on rows y + 150, 167 and 185. With showingWeapon it also draws the craft
     * cost and each stat's change to the crafted weapon.
     */
    private void drawStats(Graphics g, boolean showingWeapon) {
        ImageLoader.resetClip(g);
        int x = screenW - 88;
        int y = screenH - 204;
        if (showingWeapon) {
            TextRenderer.drawNumber(g, numYellow, 10, false, HeroActor.getGold(), x + 115, y + 130);
            TextRenderer.drawNumber(g, numRed, 15, true, 14, x + 125, y + 133);
            // The cost is the same count * count * 200 that onShopKey charges.
            TextRenderer.drawNumber(g, numRed, 15, false, craftedWeapon.count * craftedWeapon.count * 200, x + 160, y + 133);
            // Each stat follows one pattern: an equal value is drawn at its usual column;
            // otherwise it shifts 10 pixels left and the difference follows in green when positive
            // or red when negative. atk 12 against 15 shows 12 and then a green 3.
            if (craftedWeapon.atk - BattleScene.getCurrentActor().equippedWeapon.atk == 0) {
                TextRenderer.drawNumber(g, numSmall, 13, false, BattleScene.getCurrentActor().equippedWeapon.atk, x + 75, y + 150);
            } else {
                TextRenderer.drawNumber(g, numSmall, 13, false, BattleScene.getCurrentActor().equippedWeapon.atk, x + 65, y + 150);
                int delta;
                if ((delta = craftedWeapon.atk - BattleScene.getCurrentActor().equippedWeapon.atk) > 0) {
                    TextRenderer.drawNumber(g, numGreen, 15, true, 13, x + 72, y + 152);
                    TextRenderer.drawNumber(g, numGreen, 15, false, delta, x + 80, y + 152);
                } else {
                    TextRenderer.drawNumber(g, numRed, 15, true, 14, x + 72, y + 152);
                    TextRenderer.drawNumber(g, numRed, 15, false, delta, x + 80, y + 152);
                }
            }
            if (craftedWeapon.def - BattleScene.getCurrentActor().equippedWeapon.def == 0) {
                TextRenderer.drawNumber(g, numSmall, 13, false, BattleScene.getCurrentActor().equippedWeapon.def, x + 75, y + 167);
            } else {
                TextRenderer.drawNumber(g, numSmall, 13, false, BattleScene.getCurrentActor().equippedWeapon.def, x + 65, y + 167);
                int delta;
                if ((delta = craftedWeapon.def - BattleScene.getCurrentActor().equippedWeapon.def) > 0) {
                    TextRenderer.drawNumber(g, numGreen, 15, true, 13, x + 72, y + 169);
                    TextRenderer.drawNumber(g, numGreen, 15, false, delta, x + 80, y + 169);
                } else {
                    TextRenderer.drawNumber(g, numRed, 15, true, 14, x + 72, y + 169);
                    TextRenderer.drawNumber(g, numRed, 15, false, delta, x + 80, y + 169);
                }
            }
            if (craftedWeapon.spd - BattleScene.getCurrentActor().equippedWeapon.spd == 0) {
                TextRenderer.drawNumber(g, numSmall, 13, false, BattleScene.getCurrentActor().equippedWeapon.spd, x + 75, y + 185);
            } else {
                TextRenderer.drawNumber(g, numSmall, 13, false, BattleScene.getCurrentActor().equippedWeapon.spd, x + 65, y + 185);
                int delta;
                if ((delta = craftedWeapon.spd - BattleScene.getCurrentActor().equippedWeapon.spd) > 0) {
                    TextRenderer.drawNumber(g, numGreen, 15, true, 13, x + 72, y + 187);
                    TextRenderer.drawNumber(g, numGreen, 15, false, delta, x + 80, y + 187);
                } else {
                    TextRenderer.drawNumber(g, numRed, 15, true, 14, x + 72, y + 187);
                    TextRenderer.drawNumber(g, numRed, 15, false, delta, x + 80, y + 187);
                }
            }
            if (craftedWeapon.mag - BattleScene.getCurrentActor().equippedWeapon.mag == 0) {
                TextRenderer.drawNumber(g, numSmall, 13, false, BattleScene.getCurrentActor().equippedWeapon.mag, x + 160, y + 150);
            } else {
                TextRenderer.drawNumber(g, numSmall, 13, false, BattleScene.getCurrentActor().equippedWeapon.mag, x + 150, y + 150);
                int delta;
                if ((delta = craftedWeapon.mag - BattleScene.getCurrentActor().equippedWeapon.mag) > 0) {
                    TextRenderer.drawNumber(g, numGreen, 15, true, 13, x + 158, y + 152);
                    TextRenderer.drawNumber(g, numGreen, 15, false, delta, x + 165, y + 152);
                } else {
                    TextRenderer.drawNumber(g, numRed, 15, true, 14, x + 158, y + 152);
                    TextRenderer.drawNumber(g, numRed, 15, false, delta, x + 165, y + 152);
                }
            }
            if (craftedWeapon.mdef - BattleScene.getCurrentActor().equippedWeapon.mdef == 0) {
                TextRenderer.drawNumber(g, numSmall, 13, false, BattleScene.getCurrentActor().equippedWeapon.mdef, x + 160, y + 167);
            } else {
                TextRenderer.drawNumber(g, numSmall, 13, false, BattleScene.getCurrentActor().equippedWeapon.mdef, x + 150, y + 167);
                int delta;
                if ((delta = craftedWeapon.mdef - BattleScene.getCurrentActor().equippedWeapon.mdef) > 0) {
                    TextRenderer.drawNumber(g, numGreen, 15, true, 13, x + 158, y + 169);
                    TextRenderer.drawNumber(g, numGreen, 15, false, delta, x + 165, y + 169);
                } else {
                    TextRenderer.drawNumber(g, numRed, 15, true, 14, x + 158, y + 169);
                    TextRenderer.drawNumber(g, numRed, 15, false, delta, x + 165, y + 169);
                }
            }
            if (craftedWeapon.hit - BattleScene.getCurrentActor().equippedWeapon.hit == 0) {
                TextRenderer.drawNumber(g, numSmall, 13, false, BattleScene.getCurrentActor().equippedWeapon.hit, x + 160, y + 185);
                return;
            }
            TextRenderer.drawNumber(g, numSmall, 13, false, BattleScene.getCurrentActor().equippedWeapon.hit, x + 150, y + 185);
            int delta;
            if ((delta = craftedWeapon.hit - BattleScene.getCurrentActor().equippedWeapon.hit) > 0) {
                TextRenderer.drawNumber(g, numGreen, 15, true, 13, x + 158, y + 187);
                TextRenderer.drawNumber(g, numGreen, 15, false, delta, x + 165, y + 187);
                return;
            }
            TextRenderer.drawNumber(g, numRed, 15, true, 14, x + 158, y + 187);
            TextRenderer.drawNumber(g, numRed, 15, false, delta, x + 165, y + 187);
        } else {
            TextRenderer.drawNumber(g, numYellow, 10, false, HeroActor.getGold(), x + 115, y + 130);
            TextRenderer.drawNumber(g, numSmall, 13, false, BattleScene.getCurrentActor().equippedWeapon.atk, x + 75, y + 150);
            TextRenderer.drawNumber(g, numSmall, 13, false, BattleScene.getCurrentActor().equippedWeapon.def, x + 75, y + 167);
            TextRenderer.drawNumber(g, numSmall, 13, false, BattleScene.getCurrentActor().equippedWeapon.spd, x + 75, y + 185);
            TextRenderer.drawNumber(g, numSmall, 13, false, BattleScene.getCurrentActor().equippedWeapon.mag, x + 160, y + 150);
            TextRenderer.drawNumber(g, numSmall, 13, false, BattleScene.getCurrentActor().equippedWeapon.mdef, x + 160, y + 167);
            TextRenderer.drawNumber(g, numSmall, 13, false, BattleScene.getCurrentActor().equippedWeapon.hit, x + 160, y + 185);
        }
    }

    /**
     * Draws the stat menu. The eight rows are 17 pixels apart from (310, 126), with the cursor at
     * (320, 132 + 17 * statIndex), spendable points at (382, 106) and the description of the
     * selected row at the bottom.
     */
    private void drawStatUpgrade(Graphics g) {
        ImageLoader.setClip(g, 0, 0, 640, 360);
        shopUi.draw(g, screenW, screenH);
        int x = screenW - 88;
        int y = screenH - 204;

        ImageLoader.resetClip(g);
        selectSprite.draw(g, screenW, y + 54 + statIndex * 17);
        selectSprite.nextFrame();
        if (!selectSprite.finished) {
            selectSprite.setAction(2);
            selectSprite.loopCount = -1;
        }

        int valueX = x + 78;
        int valueY = y + 48;
        int minusX = x + 121;
        int minusY = y + 50;
        int plusX = minusX + 24;
        int plusY = minusY;

        TextRenderer.drawNumber(g, numYellow, 10, false, HeroActor.getPoints(), x + 150, y + 28);
        // Rows map to stat slots out of order: rows 2 and 3 show slots 3 and 2, and rows 4 and 5
        // show slots 5 and 4. onStatKey writes back with the same mapping. Rows with addedFlags
        // set are hidden while their effect plays.
        if (!addedFlags[0]) {
            TextRenderer.drawNumber(g, numSmall, 13, false, HeroActor.getStats()[0], valueX, valueY);
        }
        if (!addedFlags[1]) {
            TextRenderer.drawNumber(g, numSmall, 13, false, HeroActor.getStats()[1], valueX, valueY + 17);
        }
        if (!addedFlags[2]) {
            TextRenderer.drawNumber(g, numSmall, 13, false, HeroActor.getStats()[3], valueX, valueY + 34);
        }
        if (!addedFlags[3]) {
            TextRenderer.drawNumber(g, numSmall, 13, false, HeroActor.getStats()[2], valueX, valueY + 51);
        }
        if (!addedFlags[4]) {
            TextRenderer.drawNumber(g, numSmall, 13, false, HeroActor.getStats()[5], valueX, valueY + 68);
        }
        if (!addedFlags[5]) {
            TextRenderer.drawNumber(g, numSmall, 13, false, HeroActor.getStats()[4], valueX, valueY + 85);
        }
        if (!addedFlags[6]) {
            TextRenderer.drawNumber(g, numSmall, 13, false, HeroActor.getStats()[6], valueX, valueY + 102);
        }
        if (!addedFlags[7]) {
            TextRenderer.drawNumber(g, numSmall, 13, false, HeroActor.getStats()[7], valueX, valueY + 119);
        }
        // The description index is 63 + statIndex, so the eight rows use strings 63 to 70.
        drawText(g, Game.langStrings[63 + statIndex], -1, x + 10, y + 182, 155);
        // With points left, every row gets a plus button, and rows with pending points also get a
        // minus button and their green gain.
        if (HeroActor.getPoints() != 0) {
            g.setClip(plusX, plusY, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
            g.drawImage(arrowButton, plusX, plusY, Graphics.TOP | Graphics.LEFT);
            if (pointsStr != 0) {
                g.setClip(minusX, minusY, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
                g.drawImage(arrowButton, minusX - (arrowButton.getWidth() >> 1), minusY, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawNumber(g, numGreen, 15, true, 13, x + 88, y + 50);
                TextRenderer.drawNumber(g, numGreen, 15, false, pointsStr, x + 108, y + 50);
            }
            g.setClip(plusX, plusY + 17, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
            g.drawImage(arrowButton, plusX, plusY + 17, Graphics.TOP | Graphics.LEFT);
            if (pointsAgi != 0) {
                g.setClip(minusX, minusY + 17, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
                g.drawImage(arrowButton, minusX - (arrowButton.getWidth() >> 1), minusY + 17, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawNumber(g, numGreen, 15, true, 13, x + 88, y + 50 + 17);
                TextRenderer.drawNumber(g, numGreen, 15, false, pointsAgi, x + 108, y + 50 + 17);
            }
            g.setClip(plusX, plusY + 34, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
            g.drawImage(arrowButton, plusX, plusY + 34, Graphics.TOP | Graphics.LEFT);
            if (pointsInt != 0) {
                g.setClip(minusX, minusY + 34, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
                g.drawImage(arrowButton, minusX - (arrowButton.getWidth() >> 1), minusY + 34, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawNumber(g, numGreen, 15, true, 13, x + 88, y + 50 + 34);
                TextRenderer.drawNumber(g, numGreen, 15, false, pointsInt, x + 108, y + 50 + 34);
            }
            g.setClip(plusX, plusY + 51, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
            g.drawImage(arrowButton, plusX, plusY + 51, Graphics.TOP | Graphics.LEFT);
            if (pointsDef != 0) {
                g.setClip(minusX, minusY + 51, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
                g.drawImage(arrowButton, minusX - (arrowButton.getWidth() >> 1), minusY + 51, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawNumber(g, numGreen, 15, true, 13, x + 88, y + 50 + 51);
                TextRenderer.drawNumber(g, numGreen, 15, false, pointsDef, x + 108, y + 50 + 51);
            }
            g.setClip(plusX, plusY + 68, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
            g.drawImage(arrowButton, plusX, plusY + 68, Graphics.TOP | Graphics.LEFT);
            if (pointsLuck != 0) {
                g.setClip(minusX, minusY + 68, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
                g.drawImage(arrowButton, minusX - (arrowButton.getWidth() >> 1), minusY + 68, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawNumber(g, numGreen, 15, true, 13, x + 88, y + 50 + 68);
                TextRenderer.drawNumber(g, numGreen, 15, false, pointsLuck, x + 108, y + 50 + 68);
            }
            g.setClip(plusX, plusY + 85, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
            g.drawImage(arrowButton, plusX, plusY + 85, Graphics.TOP | Graphics.LEFT);
            if (pointsVit != 0) {
                g.setClip(minusX, minusY + 85, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
                g.drawImage(arrowButton, minusX - (arrowButton.getWidth() >> 1), minusY + 85, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawNumber(g, numGreen, 15, true, 13, x + 88, y + 50 + 85);
                TextRenderer.drawNumber(g, numGreen, 15, false, pointsVit, x + 108, y + 50 + 85);
            }
            g.setClip(plusX, plusY + 102, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
            g.drawImage(arrowButton, plusX, plusY + 102, Graphics.TOP | Graphics.LEFT);
            if (pointsSpd != 0) {
                g.setClip(minusX, minusY + 102, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
                g.drawImage(arrowButton, minusX - (arrowButton.getWidth() >> 1), minusY + 102, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawNumber(g, numGreen, 15, true, 13, x + 88, y + 50 + 102);
                TextRenderer.drawNumber(g, numGreen, 15, false, pointsSpd, x + 108, y + 50 + 102);
            }
            g.setClip(plusX, plusY + 119, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
            g.drawImage(arrowButton, plusX, plusY + 119, Graphics.TOP | Graphics.LEFT);
            if (pointsMp != 0) {
                g.setClip(minusX, minusY + 119, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
                g.drawImage(arrowButton, minusX - (arrowButton.getWidth() >> 1), minusY + 119, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawNumber(g, numGreen, 15, true, 13, x + 88, y + 50 + 119);
                TextRenderer.drawNumber(g, numGreen, 15, false, pointsMp, x + 108, y + 50 + 119);
            }
            // The pressed arrow of the selected row is drawn from the lower half of the sheet,
            // shifted up half its height inside the same clip.
            if (arrowDirection == 1) {
                g.setClip(plusX, plusY + 17 * statIndex, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
                g.drawImage(arrowButton, plusX, plusY + 17 * statIndex - (arrowButton.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            } else if (arrowDirection == 2) {
                g.setClip(minusX, minusY + 17 * statIndex, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
                g.drawImage(arrowButton, minusX - (arrowButton.getWidth() >> 1), minusY + 17 * statIndex - (arrowButton.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            }
            if (statChanged) {
                if (confirming) {
                    dialogBox.drawDialog(g, true, Game.langStrings[71], 0, true, (byte) 1, true, (byte) 2);
                } else {
                    ButtonBar.draw(g, 0, true, (byte) 11, true, (byte) 10);
                }
            } else {
                ButtonBar.draw(g, 0, false, (byte) 11, true, (byte) 10);
            }
        } else if (statChanged) {
            if (pointsStr != 0) {
                g.setClip(minusX, minusY, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
                g.drawImage(arrowButton, minusX - (arrowButton.getWidth() >> 1), minusY, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawNumber(g, numGreen, 15, true, 13, x + 88, y + 50);
                TextRenderer.drawNumber(g, numGreen, 15, false, pointsStr, x + 108, y + 50);
            }
            if (pointsAgi != 0) {
                g.setClip(minusX, minusY + 17, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
                g.drawImage(arrowButton, minusX - (arrowButton.getWidth() >> 1), minusY + 17, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawNumber(g, numGreen, 15, true, 13, x + 88, y + 50 + 17);
                TextRenderer.drawNumber(g, numGreen, 15, false, pointsAgi, x + 108, y + 50 + 17);
            }
            if (pointsInt != 0) {
                g.setClip(minusX, minusY + 34, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
                g.drawImage(arrowButton, minusX - (arrowButton.getWidth() >> 1), minusY + 34, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawNumber(g, numGreen, 15, true, 13, x + 88, y + 50 + 34);
                TextRenderer.drawNumber(g, numGreen, 15, false, pointsInt, x + 108, y + 50 + 34);
            }
            if (pointsDef != 0) {
                g.setClip(minusX, minusY + 51, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
                g.drawImage(arrowButton, minusX - (arrowButton.getWidth() >> 1), minusY + 51, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawNumber(g, numGreen, 15, true, 13, x + 88, y + 50 + 51);
                TextRenderer.drawNumber(g, numGreen, 15, false, pointsDef, x + 108, y + 50 + 51);
            }
            if (pointsLuck != 0) {
                g.setClip(minusX, minusY + 68, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
                g.drawImage(arrowButton, minusX - (arrowButton.getWidth() >> 1), minusY + 68, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawNumber(g, numGreen, 15, true, 13, x + 88, y + 50 + 68);
                TextRenderer.drawNumber(g, numGreen, 15, false, pointsLuck, x + 108, y + 50 + 68);
            }
            if (pointsVit != 0) {
                g.setClip(minusX, minusY + 85, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
                g.drawImage(arrowButton, minusX - (arrowButton.getWidth() >> 1), minusY + 85, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawNumber(g, numGreen, 15, true, 13, x + 88, y + 50 + 85);
                TextRenderer.drawNumber(g, numGreen, 15, false, pointsVit, x + 108, y + 50 + 85);
            }
            if (pointsSpd != 0) {
                g.setClip(minusX, minusY + 102, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
                g.drawImage(arrowButton, minusX - (arrowButton.getWidth() >> 1), minusY + 102, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawNumber(g, numGreen, 15, true, 13, x + 88, y + 50 + 102);
                TextRenderer.drawNumber(g, numGreen, 15, false, pointsSpd, x + 108, y + 50 + 102);
            }
            if (pointsMp != 0) {
                g.setClip(minusX, minusY + 119, arrowButton.getWidth() >> 1, arrowButton.getHeight() >> 1);
                g.drawImage(arrowButton, minusX - (arrowButton.getWidth() >> 1), minusY + 119, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawNumber(g, numGreen, 15, true, 13, x + 88, y + 50 + 119);
                TextRenderer.drawNumber(g, numGreen, 15, false, pointsMp, x + 108, y + 50 + 119);
            }
            if (confirming) {
                dialogBox.drawDialog(g, true, Game.langStrings[71], 0, true, (byte) 1, true, (byte) 2);
            } else {
                ButtonBar.draw(g, 0, true, (byte) 11, true, (byte) 10);
            }
        } else {
            ButtonBar.draw(g, 0, false, (byte) 11, true, (byte) 10);
        }
        // The done effect is drawn once per flagged row and advanced once per frame. When it
        // reports finished as false, the rows reappear and the flags clear.
        if (showingAddDone) {
            ImageLoader.resetClip(g);
            for (int i = 0; i < addedFlags.length; ++i) {
                if (addedFlags[i]) {
                    addDoneEffect.draw(g, x + 82, y + 55 + i * 17);
                }
            }
            addDoneEffect.nextFrame();
            if (!addDoneEffect.finished) {
                showingAddDone = false;
                addDoneEffect.setAction(0);
                addDoneEffect.loopCount = -1;
                for (int i = 0; i < addedFlags.length; ++i) {
                    addedFlags[i] = false;
                }
            }
        }
    }

    /**
     * Key handler for the stat menu. -7 cancels the confirm or leaves, fire confirms or asks to
     * confirm, right and left add or remove a point on the selected row, and up and down move the
     * row with wrap-around.
     */
    private void onStatKey(int keyCode) {
        switch (keyCode) {
        case -7:
            if (confirming) {
                confirming = false;
                // Cancelling the confirm refunds all pending points at once: pointsStr / 10 +
                // pointsAgi / 5 + the other rows. pointsStr 20, pointsAgi 0 and pointsInt 1 give
                // back 3.
                HeroActor.setPoints(HeroActor.getPoints() + pointsStr / 10 + pointsAgi / 5 + pointsInt + pointsDef + pointsLuck + pointsVit + pointsSpd + pointsMp);
                statChanged = false;
                pointsStr = 0;
                pointsAgi = 0;
                pointsInt = 0;
                pointsDef = 0;
                pointsLuck = 0;
                pointsVit = 0;
                pointsSpd = 0;
                pointsMp = 0;
                return;
            }
            // Leaving also refunds whatever is still pending, then opens variant 1 if a confirm
            // was applied this visit or variant 2 if not.
            HeroActor.setPoints(HeroActor.getPoints() + pointsStr / 10 + pointsAgi / 5 + pointsInt + pointsDef + pointsLuck + pointsVit + pointsSpd + pointsMp);
            if (statPending) {
                statPending = false;
                inStatMenu = false;
                inDialog = true;
                statChoice = 1;
                choiceMenu.open(dialogTable[3][statChoice], textLines, headImages);
            } else {
                inStatMenu = false;
                inDialog = true;
                statChoice = 2;
                choiceMenu.open(dialogTable[3][statChoice], textLines, headImages);
            }
            showingAddDone = false;
            addDoneEffect.setAction(0);
            addDoneEffect.loopCount = -1;
            for (int i = 0; i < addedFlags.length; ++i) {
                addedFlags[i] = false;
            }
            break;
        case -6:
        case -5:
        case 53:
            if (confirming) {
                confirming = false;
                // The pending gains go into the stat slots with the same row-to-slot mapping that
                // drawStatUpgrade reads.
                HeroActor.getStats()[0] += pointsStr;
                HeroActor.getStats()[1] += pointsAgi;
                HeroActor.getStats()[3] += pointsInt;
                HeroActor.getStats()[2] += pointsDef;
                HeroActor.getStats()[5] += pointsLuck;
                HeroActor.getStats()[4] += pointsVit;
                HeroActor.getStats()[6] += pointsSpd;
                HeroActor.getStats()[7] += pointsMp;
                statChanged = false;
                if (pointsStr > 0) {
                    addedFlags[0] = true;
                    pointsStr = 0;
                }
                if (pointsAgi > 0) {
                    addedFlags[1] = true;
                    pointsAgi = 0;
                }
                if (pointsInt > 0) {
                    addedFlags[2] = true;
                    pointsInt = 0;
                }
                if (pointsDef > 0) {
                    addedFlags[3] = true;
                    pointsDef = 0;
                }
                if (pointsLuck > 0) {
                    addedFlags[4] = true;
                    pointsLuck = 0;
                }
                if (pointsVit > 0) {
                    addedFlags[5] = true;
                    pointsVit = 0;
                }
                if (pointsSpd > 0) {
                    addedFlags[6] = true;
                    pointsSpd = 0;
                }
                if (pointsMp > 0) {
                    addedFlags[7] = true;
                    pointsMp = 0;
                }
                // statPending records the applied spend for the exit dialog, and showingAddDone
                // starts the effect on the flagged rows.
                statPending = true;
                showingAddDone = true;
                return;
            }
            if (statChanged) {
                confirming = true;
                dialogBox.open();
                return;
            }
            break;
        case -4:
        case 54:
            // Each press spends one point: pointsStr grows by 10, pointsAgi by 5 and the other
            // rows by 1. Adding is blocked with no points left, during the confirm or while the
            // done effect plays.
            if (HeroActor.getPoints() != 0 && !confirming && !showingAddDone) {
                switch (statIndex) {
                case 0:
                    statChanged = true;
                    arrowDirection = 1;
                    pointsStr += 10;
                    HeroActor.setPoints(HeroActor.getPoints() - 1);
                    break;
                case 1:
                    statChanged = true;
                    arrowDirection = 1;
                    pointsAgi += 5;
                    HeroActor.setPoints(HeroActor.getPoints() - 1);
                    break;
                case 2:
                    statChanged = true;
                    arrowDirection = 1;
                    ++pointsInt;
                    HeroActor.setPoints(HeroActor.getPoints() - 1);
                    break;
                case 3:
                    statChanged = true;
                    arrowDirection = 1;
                    ++pointsDef;
                    HeroActor.setPoints(HeroActor.getPoints() - 1);
                    break;
                case 4:
                    statChanged = true;
                    arrowDirection = 1;
                    ++pointsLuck;
                    HeroActor.setPoints(HeroActor.getPoints() - 1);
                    break;
                case 5:
                    statChanged = true;
                    arrowDirection = 1;
                    ++pointsVit;
                    HeroActor.setPoints(HeroActor.getPoints() - 1);
                    break;
                case 6:
                    statChanged = true;
                    arrowDirection = 1;
                    ++pointsSpd;
                    HeroActor.setPoints(HeroActor.getPoints() - 1);
                    break;
                case 7:
                    statChanged = true;
                    arrowDirection = 1;
                    ++pointsMp;
                    HeroActor.setPoints(HeroActor.getPoints() - 1);
                    break;
                default:
                    break;
                }
                return;
            }
            break;
        case -3:
        case 52:
            // A row with nothing pending is left unchanged. Once every row is back to 0,
            // statChanged clears and fire no longer asks to confirm.
            if (statChanged && !confirming && !showingAddDone) {
                arrowDirection = 2;
                switch (statIndex) {
                case 0:
                    if (pointsStr > 0) {
                        pointsStr -= 10;
                        HeroActor.setPoints(HeroActor.getPoints() + 1);
                    }
                    break;
                case 1:
                    if (pointsAgi > 0) {
                        pointsAgi -= 5;
                        HeroActor.setPoints(HeroActor.getPoints() + 1);
                    }
                    break;
                case 2:
                    if (pointsInt > 0) {
                        --pointsInt;
                        HeroActor.setPoints(HeroActor.getPoints() + 1);
                    }
                    break;
                case 3:
                    if (pointsDef > 0) {
                        --pointsDef;
                        HeroActor.setPoints(HeroActor.getPoints() + 1);
                    }
                    break;
                case 4:
                    if (pointsLuck > 0) {
                        --pointsLuck;
                        HeroActor.setPoints(HeroActor.getPoints() + 1);
                    }
                    break;
                case 5:
                    if (pointsVit > 0) {
                        --pointsVit;
                        HeroActor.setPoints(HeroActor.getPoints() + 1);
                    }
                    break;
                case 6:
                    if (pointsSpd > 0) {
                        --pointsSpd;
                        HeroActor.setPoints(HeroActor.getPoints() + 1);
                    }
                    break;
                case 7:
                    if (pointsMp > 0) {
                        --pointsMp;
                        HeroActor.setPoints(HeroActor.getPoints() + 1);
                    }
                    break;
                default:
                    break;
                }
                if (pointsStr == 0 && pointsAgi == 0 && pointsInt == 0 && pointsDef == 0 && pointsLuck == 0 && pointsVit == 0 && pointsSpd == 0 && pointsMp == 0) {
                    statChanged = false;
                    return;
                }
            }
            break;
        case -2:
        case 56:
            if (!confirming && !showingAddDone) {
                // Down goes from row 7 back to 0, and up goes from row 0 to 7.
                statIndex = (statIndex >= 7) ? 0 : (statIndex + 1);
                return;
            }
            break;
        case -1:
        case 50:
            if (!confirming && !showingAddDone) {
                statIndex = (statIndex <= 0) ? 7 : (statIndex - 1);
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * The first tap on a row selects it. A tap on the selected row acts as minus for x 353..375
     * and as plus for x 379..401, the button spots minusX 353 and plusX 377 of drawStatUpgrade.
     */
    private void onStatPointer(int x, int y) {
        int len = statRowRects.length;
        for (int i = 0; i < len; ++i) {
            if (HitTest.contains(x, y, statRowRects[i][0], statRowRects[i][1], statRowRects[i][2], statRowRects[i][3])) {
                if (statIndex == i) {
                    if (x > 352 && x < 376) {
                        onStatKey(-3);
                    } else if (x > 378 && x < 402) {
                        onStatKey(-4);
                    }
                } else {
                    statIndex = i;
                }
            }
        }
    }

    /**
     * Magic upgrade panel, open while inCraft is true. It shows the selected magic's level,
     * experience and cost, and holding fire turns gold into experience.
     */
    private void drawCraft(Graphics g) {
        ImageLoader.setClip(g, 0, 0, 640, 360);
        shopUi.draw(g, screenW, screenH);
        int x = screenW - 88;
        int y = screenH - 204;
        TextRenderer.drawNumber(g, numYellow, 10, false, HeroActor.getGold(), x + 150, y + 30);
        ImageLoader.resetClip(g);
        // The cursor sits at (250, 147 + 18 * craftIdx), on the same rows as craftRects.
        selectSprite.draw(g, x + 18, y + 69 + craftIdx * rowHeight);
        selectSprite.nextFrame();
        if (!selectSprite.finished) {
            selectSprite.setAction(3);
            selectSprite.loopCount = -1;
        }

        for (int i = 0; i < 5; ++i) {
            // Locked magic rows get a lock image over their icon.
            if (HeroActor.isMagicLocked(i)) {
                g.setClip(x + 18, y + 67 + i * rowHeight, magicLock.getWidth(), magicLock.getHeight());
                g.drawImage(magicLock, x + 18, y + 67 + i * rowHeight, Graphics.TOP | Graphics.LEFT);
            }
        }

        int px = x + 40;
        int py = y + 50;
        // magicName stacks five names vertically. The clip shows one fifth of the sheet, and the
        // image moves up by craftIdx fifths to bring the selected name into it.
        g.setClip(px, py, magicName.getWidth(), magicName.getHeight() / 5);
        g.drawImage(magicName, px, py - magicName.getHeight() / 5 * craftIdx, Graphics.TOP | Graphics.LEFT);
        TextRenderer.drawNumber(g, numSmall, 12, false, HeroActor.magicCosts[craftIdx], x + 155, y + 152);
        dialogBox.drawText(g, Game.langStrings[72 + craftIdx], 0, x + 40, y + 102, 122, 46);

        int skill;
        // Unlocked magic shows its levels, experience and bar, and can be upgraded. Locked magic
        // only shows a message and the second panel frame.
        if (!HeroActor.isMagicLocked(skill = craftIdx)) {
            shopUi.setFrame(0);
            TextRenderer.drawNumber(g, numBig, 5, false, HeroActor.getLevel(skill), x + 65, y + 146);   // level
            TextRenderer.drawNumber(g, numBig, 5, false, HeroActor.getLevel(skill), x + 45, y + 65);
            // The next level is drawn only while it is below 5.
            if (HeroActor.getLevel(skill) + 1 < 5) {
                TextRenderer.drawNumber(g, numBig, 5, false, HeroActor.getLevel(skill) + 1, x + 135, y + 65);
            }

            // Gold can be spent only below level 4. At level 4 the numbers are replaced and the
            // bar is drawn full.
            if (HeroActor.getLevel(skill) < 4) {
                ++blinkTimer;
                blinkTimer %= 10;
                // blink the hold hint
                if (blinkTimer < 5 && HeroActor.getGold() > 0) {
                    g.setClip(0, y + 82, 640, hold5.getHeight());
                    g.drawImage(hold5, screenW + 10, y + 82, Graphics.TOP | Graphics.HCENTER);
                }
                int currentExp = HeroActor.getStats()[13 + skill];
                // levelTable[skill][2 + level] is the next threshold and [2 + level - 1] the
                // current one.
                short nextLevelExp = HeroActor.getLevelTable()[skill][2 + HeroActor.getLevel(skill)];
                TextRenderer.drawNumber(g, numWhite, 15, false, currentExp, x + 122, y + 55);
                TextRenderer.drawNumber(g, numWhite, 15, true, 10, x + 129, y + 55);
                TextRenderer.drawNumber(g, numWhite, 15, false, nextLevelExp, x + 157, y + 55);

                // The bar width is barProgress times the image width over the gap between
                // thresholds. A gap of 100, progress 50 and a 96-pixel bar show 48 pixels.
                g.setClip(x + 72, y + 73,
                        barProgress * progressBar.getWidth() / (HeroActor.getLevelTable()[skill][2 + HeroActor.getLevel(skill)] - HeroActor.getLevelTable()[skill][2 + HeroActor.getLevel(skill) - 1]),
                        progressBar.getHeight());
                g.drawImage(progressBar, x + 72, y + 73 - (progressBar.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                // While fire is held and gold covers the step, one step of gold turns into the
                // same amount of experience each frame, on stats[13 + skill] and on barProgress.
                if (upgrading && HeroActor.getGold() - upgradeStep >= 0) {
                    ++holdCount;
                    if (holdCount > 10) {
                        upgradeStep = 10;
                        int offset;
                        // When the step becomes 10, gold not divisible by 10 is first adjusted by
                        // its remainder. Gold 37 and experience 120 become 44 and 113, then 34 and
                        // 123 after the step.
                        if ((offset = HeroActor.getGold() % 10) != 0) {
                            HeroActor.setGold(HeroActor.getGold() + offset);
                            barProgress -= offset;
                            currentExp -= offset;
                            HeroActor.getStats()[13 + skill] -= offset;
                        }
                    } else {
                        upgradeStep = 1;
                    }
                    HeroActor.setGold(HeroActor.getGold() - upgradeStep);
                    barProgress += upgradeStep;
                    int newExp = currentExp + upgradeStep;
                    HeroActor.getStats()[13 + skill] += upgradeStep;
                    // Passing the threshold ends the hold and starts the level-up effect. The
                    // overshoot goes back to gold, so experience lands on the threshold: 195 + 10
                    // = 205 against 200 returns 5 gold.
                    if (newExp >= nextLevelExp) {
                        barProgress = 0;
                        holdCount = 0;
                        upgrading = false;
                        showingLevelUp = true;
                        int gold = newExp - nextLevelExp;
                        HeroActor.setGold(HeroActor.getGold() + gold);
                        HeroActor.getStats()[13 + skill] -= gold;
                    }
                } else if (upgrading && HeroActor.getGold() - upgradeStep < 0) {
                    int gold = HeroActor.getGold();
                    HeroActor.setGold(0);
                    barProgress += gold;
                    int newExp = currentExp + gold;
                    HeroActor.getStats()[13 + skill] += gold;
                    if (newExp >= nextLevelExp) {
                        barProgress = 0;
                        showingLevelUp = true;
                    }
                    holdCount = 0;
                    upgrading = false;
                } else {
                    holdCount = 0;
                    upgradeStep = 1;
                }
            } else {
                TextRenderer.drawNumber(g, numWhite, 15, true, 14, x + 122, y + 55);
                TextRenderer.drawNumber(g, numWhite, 15, true, 10, x + 140, y + 55);
                TextRenderer.drawNumber(g, numWhite, 15, true, 14, x + 157, y + 55);
                g.setClip(x + 72, y + 73, progressBar.getWidth(), progressBar.getHeight());
                g.drawImage(progressBar, x + 72, y + 73 - (progressBar.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            }
            if (showingLevelUp) {
                ImageLoader.resetClip(g);
                levelUpEffect.draw(g, x + 100, y + 75);
                levelUpEffect.nextFrame();
                // The effect plays until it reports finished as false, then is reset for the next
                // level-up.
                if (!levelUpEffect.finished) {
                    showingLevelUp = false;
                    levelUpEffect.setAction(0);
                    levelUpEffect.loopCount = -1;
                }
            }
        } else {
            shopUi.setFrame(1);
            g.setClip(0, y + 82, 640, TextRenderer.getLineHeight());
            TextRenderer.drawString(g, Game.langStrings[153], -1, 0, screenW + 10, y + 82, Graphics.TOP | Graphics.HCENTER);
        }
        ButtonBar.draw(g, 0, false, (byte) 11, true, (byte) 10);
    }

    /**
     * Key handler for the upgrade panel. -7 resets the hold state and the effect and leaves with
     * variant 1. Fire only starts the hold, and drawCraft spends the gold each frame. Up and down
     * move the row with wrap-around.
     */
    private void onCraftKey(int keyCode) {
        switch (keyCode) {
        case -7:
            upgrading = false;
            holdCount = 0;
            upgradeStep = 1;
            inCraft = false;
            showingLevelUp = false;
            levelUpEffect.setAction(0);
            levelUpEffect.loopCount = -1;
            dialogBox.resetScroll();
            inDialog = true;
            craftChoice = 1;
            choiceMenu.open(dialogTable[2][craftChoice], textLines, headImages);
            break;
        case -5:
        case 53:
            upgrading = true;
            return;
        case -2:
        case 56:
            dialogBox.resetScroll();
            // Row 4 wraps to 0 and row 0 to 4. barProgress is recomputed for the new row, as when
            // the panel opens.
            craftIdx = (craftIdx >= 4) ? 0 : (craftIdx + 1);
            barProgress = HeroActor.getStats()[13 + craftIdx] - HeroActor.getLevelTable()[craftIdx][2 + HeroActor.getLevel(craftIdx) - 1];
            return;
        case -1:
        case 50:
            dialogBox.resetScroll();
            craftIdx = (craftIdx <= 0) ? 4 : (craftIdx - 1);
            barProgress = HeroActor.getStats()[13 + craftIdx] - HeroActor.getLevelTable()[craftIdx][2 + HeroActor.getLevel(craftIdx) - 1];
            return;
        default:
            break;
        }
    }

    /**
     * A touch on the bar area acts as fire. A touch on a row selects it first and acts as fire on
     * the selected row. The hold started this way lasts until pointerReleased.
     */
    private void onCraftPointer(int x, int y) {
        if (HitTest.contains(x, y, backRect[0], backRect[1], backRect[2], backRect[3])) {
            onCraftKey(-5);
            return;
        }
        int len = craftRects.length;
        for (int i = 0; i < len; ++i) {
            if (HitTest.contains(x, y, craftRects[i][0], craftRects[i][1], craftRects[i][2], craftRects[i][3])) {
                if (craftIdx == i) {
                    onCraftKey(-5);
                } else {
                    // Selecting by touch recomputes barProgress, as the up and down keys do.
                    craftIdx = i;
                    barProgress = HeroActor.getStats()[13 + craftIdx] - HeroActor.getLevelTable()[craftIdx][2 + HeroActor.getLevel(craftIdx) - 1];
                }
            }
        }
    }

    /**
     * Skill panel, open while inSkill is true. There are two skills with their name, text, cost
     * and icon. After learning, the icon flies into its slot.
     */
    private void drawSkill(Graphics g) {
        ImageLoader.setClip(g, 0, 0, 640, 360);
        shopUi.draw(g, screenW, screenH);
        int x = screenW - 88;
        int y = screenH - 204;

        TextRenderer.drawNumber(g, numYellow, 10, false, HeroActor.getGold(), x + 150, y + 30);

        g.setColor(0xFFFF00);
        ImageLoader.resetClip(g);
        Game.fonts.drawString(g, Game.langStrings[77], x + 8, y + 49, Graphics.TOP | Graphics.LEFT);

        ImageLoader.resetClip(g);
        // The cursor sits at (250, 184 + 21 * skillIdx), on the statRects rows used by
        // onSkillPointer.
        selectSprite.draw(g, x + 18, y + 106 + skillIdx * 21);
        selectSprite.nextFrame();
        if (!selectSprite.finished) {
            selectSprite.setAction(3);
            selectSprite.loopCount = -1;
        }
        g.setColor(-1);
        ImageLoader.resetClip(g);
        // The name and text of skill i are strings 79 + i and 81 + i, and the cost comes from
        // skillList.
        Game.fonts.drawString(g, Game.langStrings[79 + skillIdx], x + 48, y + 74, Graphics.TOP | Graphics.LEFT);
        dialogBox.drawText(g, Game.langStrings[81 + skillIdx], 0xFF, x + 40, y + 90, 122, 55);
        TextRenderer.drawNumber(g, numSmall, 12, false, skillList.get(skillIdx), x + 130, y + 152);

        int posx = x + 85;
        int posy = y + 181;
        // Slot i starts at x 317 + 17i, and the sheet shifts by 14i so cell i shows. For skill 1
        // the clip is at 334 and the image is drawn at 320.
        g.setClip(posx + skillIdx * 17, posy, 14, 14);
        g.drawImage(IconSheet.image, posx + skillIdx * 17 - skillIdx * 14, posy, Graphics.TOP | Graphics.LEFT);

        int count;
        // A getCount of -1 is shown as 0.
        if ((count = BattleScene.getCurrentActor().skillBook.getCount(skillIdx)) == -1) {
            TextRenderer.drawNumber(g, numSmall, 12, false, 0, x + 155, y + 75);
        } else {
            TextRenderer.drawNumber(g, numSmall, 12, false, count, x + 155, y + 75);
        }

        // fly the learned skill icon into its slot
        if (draggingSkill) {
            int destX = posx + skillIdx * 17;
            int destY = posy;
            int velX = Math.abs(skillDragX - destX) / 5 + 1;
            int velY = Math.abs(skillDragY - destY) / 5 + 1;
            if (skillDragX > destX) {
                velX *= -1;
            }
            if (skillDragY > destY) {
                velY *= -1;
            }
            skillDragX += velX;
            skillDragY += velY;
            if (HitTest.contains(skillDragX, skillDragY, destX - 10, destY - 10, 14, 14)) {
                draggingSkill = false;
            }
            g.setClip(skillDragX, skillDragY, 14, 14);
            g.drawImage(IconSheet.image, skillDragX - skillIdx * 14, skillDragY, Graphics.TOP | Graphics.LEFT);
        }

        // Result 0 asks to confirm with both buttons. Results 1 and 2 show a message with only
        // fire enabled, and the normal button bar is hidden.
        if (skillLearning) {
            switch (learnResult) {
            case 0:
                dialogBox.drawDialog(g, true, Game.langStrings[83], 0, true, (byte) 5, true, (byte) 6);
                return;
            case 1:
                dialogBox.drawDialog(g, true, Game.langStrings[84], 0, true, (byte) 1, false, (byte) 6);
                return;
            case 2:
                dialogBox.drawDialog(g, true, Game.langStrings[62], 0, true, (byte) 1, false, (byte) 6);
                break;
            default:
                break;
            }
            return;
        }
        ButtonBar.draw(g, 0, true, (byte) 12, true, (byte) 10);
    }

    /**
     * Key handler for the skill panel. Fire opens a result prompt, and fire again on result 0
     * learns, pays and starts the icon flight. -7 cancels only the result 0 prompt or, with no
     * prompt, leaves. Up and down switch between the two skills.
     */
    private void onSkillKey(int keyCode) {
        switch (keyCode) {
        case -7:
            if (skillLearning) {
                // On results 1 and 2 back does nothing, and only fire closes the message.
                if (learnResult == 0) {
                    skillLearning = false;
                    return;
                }
                break;
            }
            inSkill = false;
            draggingSkill = false;
            dialogBox.resetScroll();
            inDialog = true;
            skillChoice = 1;
            choiceMenu.open(dialogTable[5][skillChoice], textLines, headImages);
            break;
        case -6:
        case -5:
        case 53:
            // Keys are ignored during the flight, so a second learn cannot start until the icon
            // lands.
            if (skillLearning && !draggingSkill) {
                skillLearning = false;
                if (learnResult == 0) {
                    draggingSkill = true;
                    skillDragX = screenW - 70;
                    skillDragY = screenH - 98 + skillIdx * 21;
                    // The skill is learned and its cost paid only here, after the player confirms
                    // the result 0 prompt.
                    BattleScene.getCurrentActor().skillBook.learn(skillIdx);
                    HeroActor.setGold(HeroActor.getGold() - skillList.get(skillIdx));
                    return;
                }
                break;
            }
            if (!draggingSkill) {
                skillLearning = true;
                // Checked in this order: too little gold gives 2, canLearn false gives 1, and
                // anything else gives 0. Only 0 goes on to learn.
                if (HeroActor.getGold() < skillList.get(skillIdx)) {
                    learnResult = 2;
                } else if (!BattleScene.getCurrentActor().skillBook.canLearn(skillIdx)) {
                    learnResult = 1;
                } else {
                    learnResult = 0;
                }
                dialogBox.open();
                return;
            }
            break;
        case -2:
        case 56:
            if (!skillLearning) {
                // With only two skills, up and down both toggle skillIdx.
                skillIdx = (skillIdx == 1) ? 0 : 1;
                dialogBox.resetScroll();
                return;
            }
            break;
        case -1:
        case 50:
            if (!skillLearning) {
                skillIdx = (skillIdx == 0) ? 1 : 0;
                dialogBox.resetScroll();
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * A touch on the selected row acts as fire when no prompt or flight is active. A touch on the
     * other row selects it when no prompt is open.
     */
    private void onSkillPointer(int x, int y) {
        int len = statRects.length;
        for (int i = 0; i < len; ++i) {
            if (HitTest.contains(x, y, statRects[i][0], statRects[i][1], statRects[i][2], statRects[i][3])) {
                if (skillIdx == i) {
                    if (!skillLearning && !draggingSkill) {
                        onSkillKey(-5);
                    }
                } else if (!skillLearning) {
                    skillIdx = i;
                }
            }
        }
    }

    // draws a line of text, scrolling it when it does not fit the width
    private void drawText(Graphics g, String text, int color, int x, int y, int width) {
        int tw = TextRenderer.textWidth(text);
        boolean longLine = false;
        // A line is scrolled when its width plus twice the spacing reaches the box width, and
        // centred otherwise.
        if (tw + (TextRenderer.getSpacing() << 1) >= width) {
            longLine = true;
        }
        if (longLine) {
            // Long text moves 3 pixels left per frame and restarts at the right edge once fully
            // past. In a 168-pixel box at x 234, 200-pixel text runs from 402 down to 34.
            textX = (textX - 3 > x - tw) ? (textX - 3) : (x + width);
        } else {
            // Subtraction binds before the shift, so this is (width - tw) / 2: 100-pixel text in
            // the 168-pixel box starts at 234 + 34 = 268.
            textX = x + (width - tw >> 1);
        }
        g.setClip(x, y, width, TextRenderer.getLineHeight() << 1);
        g.setColor(color);
        g.drawString(text, textX, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Puts textX at the right edge, where a long line then starts scrolling in. The shop calls it
     * on every change of what is shown.
     */
    private void setTextX(int x, int width) {
        textX = x + width;
    }

    private void drawOverlayHelp(Graphics g) {
        game.gameScreen.renderHelp(g);
    }

    /**
     * The help keeps the key while handleHelpKey returns true. A false return closes the help and
     * returns to walking.
     */
    private void onOverlayKey(int keyCode) {
        if (!game.gameScreen.handleHelpKey(keyCode)) {
            inTransition = false;
            inOverlay = false;
        }
    }

    /**
     * Same rule for touches, through handleHelpPointer.
     */
    private void onOverlayPointer(int x, int y) {
        if (!game.gameScreen.handleHelpPointer(x, y)) {
            inTransition = false;
            inOverlay = false;
        }
    }

    /**
     * Resolves the image file for an animation file and its source sequence, for the loads that
     * pass this scene to ResourceLoader. An unknown sequence of a known file gives null, and an
     * unknown file logs an error and also gives null.
     */
    public final String getImagePath(String aniFilePath, int srcSequenceId) {
		String src = null;
        if (aniFilePath.equals("/village/player.anu")) {
        	src = "/village/Ani_WK_Run.png";
		} else if (aniFilePath.equals("/village/building_0.anu")) {
            switch (srcSequenceId) {
            case 0:
            	src = "/village/building_0.png";
                break;
            case 1:
            	src = "/village/building_1.png";
                break;
            default:
                break;
            }
		} else if (aniFilePath.equals("/menu/shopUI.anu")) {
            switch (srcSequenceId) {
            case 0:
            	src = "/menu/UI_01.png";
                break;
            case 1:
            	src = "/menu/UI_03_icon.png";
                break;
            case 2:
            	src = "/menu/text_02.png";
                break;
            case 3:
            	src = "/menu/text_03.png";
                break;
            case 4:
            	src = "/menu/text_04.png";
                break;
            case 5:
            	src = "/menu/UI_02_icon.png";
                break;
            case 6:
            	src = "/menu/text_05.png";
                break;
            case 7:
            	src = "/menu/g_progress_bar.png";
                break;
            case 8:
            	src = "/menu/Tower_Lv.png";
                break;
            case 9:
            	src = "/menu/Hold5.png";
                break;
            case 10:
            	src = "/menu/g_num_7h_white.png";
                break;
            case 11:
            	src = "/menu/text_temp5.png";
                break;
            case 12:
            	src = "/menu/Icon_Bottle.png";
                break;
            default:
                break;
            }
		} else if (aniFilePath.equals("/menu/stocktaking.anu")) {
        	src = "/menu/WeaponMixing.png";
		} else if (aniFilePath.equals("/menu/slt_new.anu")) {
            switch (srcSequenceId) {
            case 0:
            	src = "/menu/UI_01.png";
                break;
            case 1:
            	src = "/menu/new_icon.png";
                break;
            default:
                break;
            }
		} else if (aniFilePath.equals("/menu/effect_levelup.anu")) {
        	src = "/menu/Effect_levelup.png";
		} else if (aniFilePath.equals("/menu/effect_AddDone.anu")) {
        	src = "/menu/Effect_newskill1.png";
		} else if (aniFilePath.equals("/menu/effect_WeaponDone.anu")) {
            switch (srcSequenceId) {
            case 0:
            	src = "/menu/star.png";
                break;
            case 1:
            	src = "/menu/Effect_newskill1.png";
                break;
            default:
                break;
            }
		} else if (aniFilePath.equals("/menu/dialog.anu")) {
        	src = "/menu/dialog_material.png";
		} else if (aniFilePath.equals("/village/Dragon.anu")) {
        	src = "/village/Dragon.png";
		} else if (aniFilePath.equals("/village/Earth.anu")) {
        	src = "/village/Earth.png";
		} else if (aniFilePath.equals("/village/EarthGod.anu")) {
        	src = "/village/EarthGod.png";
		} else if (aniFilePath.equals("/village/Guanyin.anu")) {
        	src = "/village/Guanyin.png";
		} else if (aniFilePath.equals("/village/Laozi.anu")) {
        	src = "/village/Laozi.png";
		} else if (aniFilePath.equals("/village/Longnv.anu")) {
        	src = "/village/Longnv.png";
		} else if (aniFilePath.equals("/village/Sanzang.anu")) {
        	src = "/village/Sanzang.png";
		} else if (aniFilePath.equals("/village/Sprite_Village.anu")) {
        	src = "/village/sprite_Village.png";
		} else if (aniFilePath.equals("/village/Fire_Village.anu")) {
        	src = "/village/Fire_Village.png";
		} else if (aniFilePath.equals("/village/Push5.anu")) {
            switch (srcSequenceId) {
            case 0:
            	src = "/menu/UI_PhoneKey.png";
                break;
            case 1:
            	src = "/menu/text_04.png";
                break;
            case 2:
            	src = "/village/Text_ImmortalName.png";
                break;
            default:
                break;
            }
		} else if (aniFilePath.equals("/menu/Text_skip.anu")) {
            switch (srcSequenceId) {
            case 0:
            	src = "/menu/text_skip.png";
                break;
            case 1:
            	src = "/menu/dialog_material.png";
                break;
            default:
                break;
            }
		} else if (aniFilePath.equals("/menu/DialogPush5.anu")) {
        	src = "/menu/UI_PhoneKey.png";
		} else {
			// Unknown files end here, are logged, and get null back.
			Game.log("error! villageScene sImgName null");
		}
	    return src;
	}
}
