/*
 * Runs the in-game pause menu with five tabs: status, equipment, magic, items and system.
 * initialize loads the panel animations, glyph sheets and images, fixes the panel origin and
 * builds the touch rectangles from it. After that, render draws the panel and the sliding tab
 * arrows and then calls the painter for tabIndex. keyPressed and pointerPressed switch tabs unless
 * inSubMenu is set, then pass the input to the handler of the active tab. Handlers only set flags
 * and positions; the painters run the flying-icon and done-effect steps once per frame and write
 * the results back to the actor and HeroActor. onShow sets every asset and touch area to null, so
 * initialize must run again before the next render or input.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Passes itself to ResourceLoader.load, which resolves each .anu animation's images through
 * getImagePath at the end of the class.
 */
public final class MainMenuScreen extends Screen {


    /**
     * Panel animation drawn behind every tab. Its action is always tabIndex + 1, so action 1 is
     * the status header and action 5 is the system header; initialize and every tab switch keep
     * this pairing.
     */
    private AnimSprite pauseMenu  = null;
    // Text box used for descriptions and confirmation dialogs
    private AudioPlayer textBox = null;
    // Panel origin X
    private int panelX = 0;
    // Panel origin Y
    private int panelY = 0;
    // X column offset for tab contents
    private int baseX = 0;
    // Y row offset for tab contents
    private int baseY = 0;
    // Active tab index (0=status,1=equipment,2=magic,3=items,4=system)
    private int tabIndex = 0;
    // Wukong animation shown on the status and equipment tabs
    public Actor wukongAnim = null;
    // White number glyph sheet
    private Image numWhiteImage = null;
    // Red number glyph sheet
    private Image numRedImage = null;
    // Blue number glyph sheet
    private Image numBlueImage = null;
    // Green number glyph sheet
    private Image numGreenImage = null;
    // Yellow number glyph sheet
    private Image numYellowImage = null;
    // Small number glyph sheet
    private Image numSmallImage = null;
    // Big number glyph sheet
    private Image numBigImage = null;
    // HP/MP/EXP label icons
    private Image hpImage = null;
    // Bar fill image
    private Image expImage = null;
    // Tab bar arrow image
    private Image changeIconImage = null;
    // Tab bar arrow slide animation step counter
    private int iconOffset = 0;
    // Selected attribute cell on the status tab
    private int selectedIndex = 0;
    // Selection cursor animation
    private AnimSprite smallMenu = null;
    // Weapon name strip
    private Image weaponNameImage = null;
    // Equip completion animation
    private AnimSprite doneEffect = null;
    // Selected entry in the equipment list
    private int skillIndex = 0;
    /**
     * Page of six equipment slots. Every handler that changes skillIndex sets this to skillIndex /
     * 6, and paintSkillGrid uses it to pick which six inventory entries to draw.
     */
    private int pageIndex  = 0;
    // List index of the equipped entry
    private int selectedSkill = 0;
    // Whether the equip confirmation dialog is shown
    private boolean detailOpen  = false;
    /**
     * True while the chosen entry's icon flies toward the equipped box. Set when the equip dialog
     * is confirmed and cleared by paintSkillTab when the icon arrives.
     */
    private boolean skillDragging = false;
    /**
     * Shared by the equipment and magic tabs. Set when a flying icon lands, and cleared in the
     * painter once doneEffect.finished reads false after nextFrame. While it is set, the equipment
     * and quick-slot handlers ignore selection moves.
     */
    private boolean skillAnimating = false;
    // Position of the icon flying to the equipped slot
    private int dragX = 0;
    /**
     * Moves together with dragX, stepping toward the equipped box each frame.
     */
    private int dragY = 0;
    // Small arrow image
    private Image arrowImage = null;
    // Selected entry on the system tab
    private int subIndex   = 0;
    /**
     * Set by the system tab while help, settings or the return-to-title dialog is open. While
     * true, keyPressed and pointerPressed skip tab switching and send all input to handleSystemKey
     * or handleSystemPointer.
     */
    private boolean inSubMenu = false;
    // Whether the return-to-title confirmation is shown
    private boolean confirmFlag = false;
    // Item tab cursor column and page
    private int cursorCol  = 0;
    /**
     * Only 0 or 1 in the shown handlers. The visible item window is slots cursorPage to cursorPage
     * + 5, so page 1 shifts the window by one slot, not six, and the selected item is cursorCol +
     * cursorPage (0 to 6).
     */
    private int cursorPage = 0;
    // Selected magic row and quick slot
    private int tabRow     = 0;
    /**
     * Quick slot under the arrow, 0 to 2, wrapping. paintListTab maps 0, 1 and 2 to quickSlotLeft,
     * quickSlotMiddle and quickSlotRight.
     */
    private int rowCol     = 0;
    /**
     * Spacing of the magic rows. The row touch areas, the cursor, the lock icons and the flying
     * icon's start position all step by this amount, so these stay in line only if it changes
     * here.
     */
    private byte rowHeight  = 18;
    // Lock icon for locked magic
    private Image magicLockImage = null;
    // Magic name strip
    private Image magicNameImage = null;
    // Hint text image
    private Image textTempImage = null;
    /**
     * Counts 0 to 9 while the magic tab waits for confirmation. The hint shows for values below 5,
     * so it is visible five frames and hidden five.
     */
    private int blinkTimer = 0;
    // Choosing a quick slot for the selected magic
    private boolean listOpen = false;
    // Magic icon flying into a quick slot
    private boolean itemDragging   = false;
    /**
     * Start and current position of the magic icon flying to a quick slot; set by handleListKey
     * and stepped in paintListTab.
     */
    private int itemDragX     = 0;
    /**
     * Y coordinate of the flying magic icon; starts at the selected magic row.
     */
    private int itemDragY     = 0;
    // Touch areas of the left and right tab arrows
    private int[][] navRects = (int[][])null;
    // Touch areas of the tab headers
    private int[][] tabRects = (int[][])null;
    /**
     * Tab header layout in absolute screen coordinates. Header i spans x = 102 + 17 * i for 17
     * pixels, so header 4 covers x 170 to 187 at y 62, with height 18.
     */
    private int tabCount      = 5;
    /**
     * Left edge of the first tab header.
     */
    private int tabStartX     = 102;
    /**
     * Top of the tab header row.
     */
    private int tabY          = 62;
    /**
     * Horizontal distance between headers, equal to their width, so neighbouring headers touch.
     */
    private int tabStep       = 17;
    /**
     * Height of each tab header touch area.
     */
    private int tabHeight     = 18;
    /**
     * Vertical spacing of the system tab entries. Both the bouncing arrow and the touch rows use
     * it.
     */
    private int rowStep       = 22;
    // Touch areas of the magic rows
    private int[][] skillRects = (int[][])null;
    // Touch areas of the three quick slots
    private int[][] rowRects = (int[][])null;
    /**
     * buildHitRects overwrites this with 305 and rowBaseY with 256 before they are used, so these
     * starting values never reach a touch area.
     */
    private int rowBaseX    = 105;
    /**
     * Replaced by 282 - 26 in buildHitRects.
     */
    private int rowBaseY    = 238;
    /**
     * Width and height of each quick-slot touch square; the three squares sit side by side at this
     * step.
     */
    private int rowSize     = 15;
    // Touch areas of the status attribute cells
    private int[][] itemRects = (int[][])null;
    /**
     * Size of a status attribute cell. The green frame in paintStatus uses the same 85 by 18
     * numbers directly, so changes must be made in both places.
     */
    private int itemWidth     = 85;
    /**
     * Height of each attribute cell, which is also the row step of the grid.
     */
    private int itemHeight    = 18;
    // Touch areas of the equipment page arrows
    private int[][] pageRects = (int[][])null;
    // Touch areas of the six equipment slots
    private int[][] commandRects = (int[][])null;
    // Touch areas of the item page arrows
    private int[][] arrowRects = (int[][])null;
    // Touch areas of the six item slots
    private int[][] subTabRects  = (int[][])null;
    /**
     * Assets are not loaded here but in initialize.
     */
    public MainMenuScreen(Game game) { super(game); }

    /**
     * Loads in a fixed order and calls transition.tick after each group so the loading progress
     * advances; finish closes the transition. buildHitRects must stay after the image loads and
     * the baseX/baseY assignments, because it reads changeIconImage, arrowImage and the base
     * offsets.
     */
    @Override
    public final void initialize() {
        // Any exception stops loading at that step: later fields stay null and transition.finish
        // is not reached.
        try {
            // The boolean flag differs between the three animations (true, true, false). Each .anu
            // file resolves its images through getImagePath below.
            pauseMenu = (new AnimSprite(ResourceLoader.load("/menu/PauseMenu.anu", true, this), 320, 180));
            // Action 1 is the status header, which matches the tabIndex of 0 set below.
            this.pauseMenu.setAction(1);
            // loopCount = 0 on the panel, but -1 on the cursor and effect animations. The tab handlers
            // reset the panel to 0 after every setAction.
            this.pauseMenu.loopCount = 0;
            // Advances the loading transition after each animation is built.
            game.gameScreen.transition.tick();
            smallMenu = (new AnimSprite(ResourceLoader.load("/menu/slt_new.anu", true, this), 320, 180));
            this.smallMenu.setAction(0);
            this.smallMenu.loopCount = -1;
            game.gameScreen.transition.tick();
            doneEffect = (new AnimSprite(ResourceLoader.load("/menu/effect_AddDone.anu", false, this), 320, 180));
            this.doneEffect.setAction(0);
            this.doneEffect.loopCount = -1;
            game.gameScreen.transition.tick();
            // Wukong animation read through Game.resources and drawn on both the status and
            // equipment tabs.
            wukongAnim = new Actor(Game.resources.openAnimation("/Animation/wukong.aej"), 0, true);
            game.gameScreen.transition.tick();
            this.textBox = (new AudioPlayer(game));
            game.gameScreen.transition.tick();
            // Within this method only tabIndex is reset. Other cursors such as selectedIndex,
            // skillIndex and subIndex keep whatever values the object already holds.
            tabIndex = 0;
            hpImage = ImageLoader.load("/menu/hpmpexp.png");
            expImage = ImageLoader.load("/menu/igm_bloodline.png");
            changeIconImage = ImageLoader.load("/menu/igm_changeIcon.png");
            game.gameScreen.transition.tick();
            arrowImage = ImageLoader.load("/menu/Arrow_tiny.png");
            magicLockImage = ImageLoader.load("/menu/magiclock.png");
            magicNameImage = ImageLoader.load("/menu/magicName.png");
            textTempImage = ImageLoader.load("/menu/text_temp3.png");
            game.gameScreen.transition.tick();
            numWhiteImage = ImageLoader.load("/menu/g_num_7h_white.png");
            numRedImage = ImageLoader.load("/menu/g_num_7h_red.png");
            numBlueImage = ImageLoader.load("/menu/g_num_7h_blue.png");
            numGreenImage = ImageLoader.load("/menu/g_num_7h_green.png");
            game.gameScreen.transition.tick();
            numYellowImage = ImageLoader.load("/menu/g_num_yellow.png");
            numSmallImage = ImageLoader.load("/menu/g_num_5.png");
            numBigImage = ImageLoader.load("/menu/Num_Big.png");
            weaponNameImage = ImageLoader.load("/menu/Text_Weapon_Name.png");
            game.gameScreen.transition.tick();
            // Panel origin: with panelX 320 and panelY 282, baseX becomes 232 and baseY becomes
            // 78. Every tab painter and touch area below is offset from those two values.
            panelX = 320;
            panelY = 282;
            baseX = this.panelX - 88;
            this.baseY = this.panelY - 204;
            game.gameScreen.transition.tick();
            // Builds touch areas only after the arrow images are loaded and the base offsets are
            // set.
            buildHitRects();
            // Prepares the help and settings panels used by the system tab; onShow releases them
            // with unloadHelp and releaseSettings.
            game.gameScreen.loadHelp();
            game.gameScreen.transition.tick();
            game.gameScreen.loadSettings();
            game.gameScreen.transition.tick();
            // Closes the loading transition; this is reached only if every load above succeeded.
            game.gameScreen.transition.finish();
        } catch (Exception error) {
            // The exception is printed and swallowed, so the menu can be left half initialized.
            error.printStackTrace();
        }
    }

    // Builds the touch areas of all tabs
    private void buildHitRects() {
        // Two small arrows for tab bar switching
        this.navRects = new int[2][];
        // Each touch area is {x, y, width, height}. Width is half the arrow image, matching the
        // half drawn by render, and height is twice the image height so taps a little below still
        // hit. The left arrow starts at baseX - 10, which is 222.
        for (int index = 0; index < 2; index++) {
            this.navRects[index] = new int[]{this.baseX - 10, this.baseY, this.changeIconImage.getWidth() >> 1, this.changeIconImage.getHeight() << 1};
        }
        // Moves the second arrow to the right side: baseX + 165 = 397.
        this.navRects[1][0] = this.baseX + 165;
        // Tab headers
        this.tabRects = new int[this.tabCount][];
        for (int index = 0; index < this.tabCount; index++) {
            // Header i is {102 + 17 * i, 62, 17, 18}; these do not move with baseX.
            this.tabRects[index] = new int[]{this.tabStartX + index * this.tabStep, this.tabY, this.tabStep, this.tabHeight};
        }
        // Magic rows
        this.skillRects = new int[5][];
        for (int index = 0; index < this.skillRects.length; index++) {
            // Magic row i is an 18-pixel square at x baseX + 8 = 240 and y 137 + 18 * i. The
            // cursor in paintListTab is drawn from the same row step.
            this.skillRects[index] = new int[]{this.baseX + 8, this.baseY + 59 + index * this.rowHeight, this.rowHeight, this.rowHeight};
        }
        // Quick slots
        this.rowBaseX = 320 - 15;
        // Vertical position of the quick-slot squares.
        this.rowBaseY = 282 - 26;
        this.rowRects = new int[3][];
        for (int index = 0; index < 3; index++) {
            this.rowRects[index] = new int[]{this.rowBaseX + index * this.rowSize, this.rowBaseY, this.rowSize, this.rowSize};
        }
        // Status attribute cells, two per row
        this.itemRects = new int[6][];
        // Six cells, two per row, matching the grid drawn in paintStatus.
        for (int index = 0; index < 6; index++) {
            // Column 0 or 1 of the cell.
            int column = index % 2;
            // Shift binds looser than subtraction, so the row is (index - column) >> 1, which is
            // index / 2. For cell 5: column 1, row 2, x = baseX + 88 = 320, y = baseY + 164 = 242,
            // which matches the green frame.
            this.itemRects[index] = new int[]{this.baseX + 3 + column * this.itemWidth, this.baseY + 128 + (index - column >> 1) * this.itemHeight, this.itemWidth, this.itemHeight};
        }
        // Equipment slots
        this.commandRects = new int[6][];
        for (int index = 0; index < 6; index++) {
            // Slot i covers {baseX + 14 + 26 * i, baseY + 98, 22, 26}. This is the same 26-pixel
            // step paintSkillGrid uses to draw icons at baseX + 14.
            this.commandRects[index] = new int[]{this.baseX + 14 + index * 26, this.baseY + 105 - 7, 22, 26};
        }
        // Equipment page arrows
        this.pageRects = new int[2][];
        for (int index = 0; index < 2; index++) {
            // Equipment page arrows sit at baseY + 100. Width and height follow the same
            // half-width, double-height rule as the tab arrows.
            this.pageRects[index] = new int[]{this.baseX + 1, this.baseY + 100, this.arrowImage.getWidth() >> 1, this.arrowImage.getHeight() << 1};
        }
        // Right equipment arrow at baseX + 165.
        this.pageRects[1][0] = this.baseX + 165;
        // Item slots
        this.subTabRects = new int[6][];
        for (int index = 0; index < 6; index++) {
            // Item slot i starts at baseX + 11 + 26 * i and baseY + 155. It is 22 by 26, so it
            // covers the 14-pixel icon drawn at baseX + 16 + 26 * i.
            this.subTabRects[index] = new int[]{this.baseX + 11 + index * 26, this.baseY + 155, 22, 26};
        }
        // Item page arrows
        this.arrowRects = new int[2][];
        for (int index = 0; index < 2; index++) {
            // Item page arrows at baseY + 160, the row where paintItemTab draws its arrow.
            this.arrowRects[index] = new int[]{this.baseX + 1, this.baseY + 160, this.arrowImage.getWidth() >> 1, this.arrowImage.getHeight() << 1};
        }
        // Right item arrow at baseX + 165.
        this.arrowRects[1][0] = this.baseX + 165;
    }

    /**
     * Draws the background, then the panel animation at the panel origin, then the two tab arrows.
     * The active tab is painted last so it overlays both.
     */
    @Override
    public final void render(Graphics graphics) {
        ImageLoader.drawBackground(graphics, 0);
        this.pauseMenu.draw(graphics, this.panelX, this.panelY);
        int offset;
        // iconOffset runs 1, 2, 3, 4, 5, 0 and repeats, one step per render. The tab arrows slide
        // up to five pixels outward, and paintSystemTab reuses the same value for its bouncing
        // arrow.
        if (this.iconOffset >= 5) {
            offset = 0;
        } else {
            offset = this.iconOffset + 1;
        }
        this.iconOffset = offset;
        // Left arrow: clipped to the left half of the image and moved left by iconOffset.
        graphics.setClip(this.baseX - this.iconOffset, this.baseY + 6, this.changeIconImage.getWidth() >> 1, this.changeIconImage.getHeight());
        graphics.drawImage(this.changeIconImage, this.baseX - this.iconOffset, this.baseY + 6, 20);
        // Right arrow: the clip moves right by iconOffset.
        graphics.setClip(this.baseX + this.iconOffset + 160, this.baseY + 6, this.changeIconImage.getWidth() >> 1, this.changeIconImage.getHeight());
        // The image is drawn half its width to the left, so the right half of the sheet falls
        // inside the clip.
        graphics.drawImage(this.changeIconImage, this.baseX - (this.changeIconImage.getWidth() >> 1) + this.iconOffset + 160, this.baseY + 6, 20);
        // Painters run with whatever clip the right arrow left behind; those that draw outside it
        // reset the clip first.
        switch (tabIndex) {
            case 0:
                paintStatus(graphics);
                break;
            case 1:
                paintSkillTab(graphics);
                break;
            case 2:
                paintListTab(graphics);
                break;
            case 3:
                paintItemTab(graphics);
                break;
            case 4:
                paintSystemTab(graphics);
        }
    }

    /**
     * Touch input reacts on press only; pointerReleased does nothing.
     */
    @Override
    public final void pointerPressed(int x, int y) {
        // While the game is paused, the first tap only clears the pause and resumes sound; it is
        // not passed to any tab.
        if (GameScreen.paused) {
            GameScreen.paused = false;
            SoundManager.getInstance().resume();
            return;
        }
        // Tabs can only be switched while no sub-dialog is open
        if (!this.inSubMenu) {
            // Arrow taps are routed through keyPressed, so they switch tabs exactly like the
            // star and hash keys.
            if (HitTest.contains(x, y, this.navRects[0][0], this.navRects[0][1], this.navRects[0][2], this.navRects[0][3])) {
                // Arrow taps go through keyPressed as key 42 or 35. None of the tab key handlers
                // has a case for those codes, so only the tab changes. The tap's coordinates are
                // still passed to the new tab's pointer handler below.
                keyPressed(42);
            } else if (HitTest.contains(x, y, this.navRects[1][0], this.navRects[1][1], this.navRects[1][2], this.navRects[1][3])) {
                // Right arrow taps act as the hash key.
                keyPressed(35);
            } else {
                // Header taps set the tab directly. The headers have no gaps or overlaps, so at
                // most one of them normally matches.
                int length = this.tabRects.length;
                for (int index = 0; index < length; index++) {
                    if (HitTest.contains(x, y, this.tabRects[index][0], this.tabRects[index][1], this.tabRects[index][2], this.tabRects[index][3])) {
                        this.tabIndex = index;
                        // Show the header of the touched tab
                        this.pauseMenu.setAction(this.tabIndex + 1);
                        this.pauseMenu.loopCount = 0;
                        // Tabs 2 and 3 draw text through textBox.drawText, so its scroll state is
                        // reset on entering them.
                        if (this.tabIndex == 3) {
                            this.textBox.resetScroll();
                        } else if (this.tabIndex == 2) {
                            this.textBox.resetScroll();
                        }
                    }
                }
            }
        }
        // Forward to the active tab
        switch (tabIndex) {
            case 0:
                handleTabPointer(x, y);
                break;
            case 1:
                handleSkillPointer(x, y);
                break;
            case 2:
                handleListPointer(x, y);
                break;
            case 3:
                handleItemPointer(x, y);
                break;
            case 4:
                handleSystemPointer(x, y);
        }
    }

    /**
     * Releases are not used; every touch action happens in pointerPressed.
     */
    @Override
    public final void pointerReleased(int x, int y) {

    }

    /**
     * The first key during a pause is used up by resuming. Otherwise 42 and 35 switch tabs when no
     * sub-dialog is open, and every key is then passed to the active tab's handler.
     */
    @Override
    public final void keyPressed(int key) {
        if (GameScreen.paused) {
            GameScreen.paused = false;
            SoundManager.getInstance().resume();
            return;
        }

        // Tabs can only be switched while no sub-dialog is open
        if (!this.inSubMenu) {
            switch (key) {

                // 42 is the '*' character code. It steps back one tab, wrapping from 0 to 4; for
                // example, from status it goes to system.
                case 42: // ✱ key
                    int prevTab;
                    // Cycle backwards through tabs
                    if (this.tabIndex <= 0) {
                        prevTab = 4;
                    } else {
                        prevTab = this.tabIndex - 1;
                    }
                    this.tabIndex = prevTab;
                    // Show the header of the new tab
                    this.pauseMenu.setAction(this.tabIndex + 1);
                    this.pauseMenu.loopCount = 0;
                    if (this.tabIndex == 3) {
                        this.textBox.resetScroll();
                        break;
                    }
                    if (this.tabIndex == 2) {
                        this.textBox.resetScroll();
                    }
                    break;

                // 35 is the '#' character code. It steps forward, wrapping from 4 to 0.
                case 35: // # key
                    int nextTab;
                    // Cycle through tabs
                    if (this.tabIndex >= 4) {
                        nextTab = 0;
                    } else {
                        nextTab = this.tabIndex + 1;
                    }
                    this.tabIndex = nextTab;
                    // Show the header of the new tab
                    this.pauseMenu.setAction(this.tabIndex + 1);
                    this.pauseMenu.loopCount = 0;
                    if (this.tabIndex == 3) {
                        this.textBox.resetScroll();
                        break;
                    }
                    if (this.tabIndex == 2) {
                        this.textBox.resetScroll();
                    }
                    break;
            }
        }
        // Forward to the active tab
        switch (tabIndex) {
            case 0:
                handleTabKey(key);
                break;
            case 1:
                handleSkillKey(key);
                break;
            case 2:
                handleListKey(key);
                break;
            case 3:
                handleItemKey(key);
                break;
            case 4:
                handleSystemKey(key);
                break;
        }
    }

    /**
     * Releases are not used.
     */
    @Override
    public final void keyReleased(int key) {

    }

    /**
     * Called per frame. Sound is updated on every tab, but textBox.resume is driven only while the
     * equip dialog (tab 1) or return-to-title dialog (tab 4) is open and AudioPlayer.paused is
     * false. The icon flights and effects advance in the painters, not here, so their speed
     * follows the render rate.
     */
    @Override
    public final void update() {
        SoundManager.getInstance().update();
        switch (this.tabIndex) {
            case 1:
                // Advance the equip confirmation dialog
                if (!this.detailOpen || AudioPlayer.paused) {
                    return;
                }
                this.textBox.resume();
                return;
            case 2:
                return;
            case 4:
                if (!this.confirmFlag || AudioPlayer.paused) {
                    return;
                }
                this.textBox.resume();
        }
    }

    /**
     * Pairs with initialize: every field that initialize fills is set to null here.
     */
    @Override
    public final void onShow() {
        // Drops every menu asset and touch area. Any paint or input after this until the next
        // initialize would hit null fields.
        pauseMenu = null;
        textBox = null;
        wukongAnim = null;
        numWhiteImage = null;
        numRedImage = null;
        numBlueImage = null;
        numGreenImage = null;
        numYellowImage = null;
        numSmallImage = null;
        hpImage = null;
        expImage = null;
        changeIconImage = null;
        smallMenu = null;
        doneEffect = null;
        arrowImage = null;
        weaponNameImage = null;
        numBigImage = null;
        magicLockImage = null;
        magicNameImage = null;
        textTempImage = null;
        this.navRects = null;
        this.tabRects = null;
        this.skillRects = null;
        this.rowRects = null;
        this.pageRects = null;
        this.commandRects = null;
        this.arrowRects = null;
        this.subTabRects = null;
        // Releases what loadHelp and loadSettings prepared in initialize.
        game.gameScreen.unloadHelp();
        game.gameScreen.releaseSettings();
        // Also releases LevelMap and ResourceLoader data, then requests garbage collection so the
        // dropped images can be reclaimed.
        LevelMap.release();
        ResourceLoader.release();
        System.gc();
    }

    /**
     * Pauses sound; the paused checks in keyPressed and pointerPressed resume it.
     */
    @Override
    public final void onHide() {
        SoundManager.getInstance().pause();
    }

    // Closes the menu and returns to the game
    private void leaveMenu() {
        // Sets the GameScreen update and save flags before the scene switch. The current actor is
        // then resumed and unpaused so play continues where it stopped.
        GameScreen.pendingUpdate = true;
        GameScreen.saveRequested = true;
        game.gameScreen.switchScene((byte) 1, (byte) 3, false, false);
        BattleScene.getCurrentActor().resume();
        BattleScene.getCurrentActor().setPaused(false);
    }

    // Status tab
    private void paintStatus(Graphics graphics) {
        // render leaves the clip on the right tab arrow; without this reset the Wukong frame would
        // be cut to that small area.
        ImageLoader.resetClip(graphics);
        // Frame index 1 + facing * 13: facing 0 gives frame 1, facing 1 gives frame 14.
        this.wukongAnim.drawFrame(graphics, 1 + HeroActor.facing * 13, System.currentTimeMillis(), this.baseX + 38, this.baseY + 80, true);
        // HP bar length
        int hpWidth = BattleScene.getCurrentActor().hp * 75 / BattleScene.getCurrentActor().maxHp;
        // The clip width is the bar length, so only that part of the full bar image shows.
        graphics.setClip(this.baseX + 89, this.baseY + 35, hpWidth, 3);
        // HP bar image
        graphics.drawImage(this.expImage, this.baseX + 89, this.baseY + 35, 20);
        // A 15 by 8 clip shows only the HP label from the label sheet.
        graphics.setClip(this.baseX + 80, this.baseY + 32, 15, 8);
        graphics.drawImage(this.hpImage, this.baseX + 80, this.baseY + 32, 20);
        // Draw current HP value
        TextRenderer.drawNumber(graphics, this.numWhiteImage, 16, false, BattleScene.getCurrentActor().hp, this.baseX + 125, this.baseY + 25);
        // Draw "/" separator
        TextRenderer.drawNumber(graphics, this.numWhiteImage, 16, true, 10, this.baseX + 135, this.baseY + 25);
        // Draw max HP value (red)
        TextRenderer.drawNumber(graphics, this.numRedImage, 15, false, BattleScene.getCurrentActor().maxHp, this.baseX + 160, this.baseY + 25);
        // MP bar length
        int mpWidth = HeroActor.getMp() * 74 / HeroActor.getMaxMp();
        graphics.setClip(this.baseX + 89, this.baseY + 51, mpWidth, 3);
        // MP bar image
        graphics.drawImage(this.expImage, this.baseX + 89, this.baseY + 48, 20);
        // MP bar icon
        graphics.setClip(this.baseX + 80, this.baseY + 48, 16, 8);
        // Drawing the label sheet 15 pixels left of the clip brings a different part of it into
        // the 16 by 8 window for the MP label.
        graphics.drawImage(this.hpImage, this.baseX + 65, this.baseY + 48, 20);
        // Draw current MP value
        TextRenderer.drawNumber(graphics, this.numWhiteImage, 16, false, HeroActor.getMp(), this.baseX + 125, this.baseY + 41);
        // Draw the separator
        TextRenderer.drawNumber(graphics, this.numWhiteImage, 16, true, 10, this.baseX + 135, this.baseY + 41);
        // Draw the maximum MP value (blue)
        TextRenderer.drawNumber(graphics, this.numBlueImage, 15, false, HeroActor.getMaxMp(), this.baseX + 160, this.baseY + 41);
        // EXP bar
        int expBarWidth = (HeroActor.expTable[HeroActor.getLevel()] - HeroActor.expTable[HeroActor.getLevel() - 1] - HeroActor.getStats()[9]) * 69 / (HeroActor.expTable[HeroActor.getLevel()] - HeroActor.expTable[HeroActor.getLevel() - 1]);
        // The clip shows 5 rows starting 6 pixels into the bar image, which is drawn at baseY +
        // 61.
        graphics.setClip(this.baseX + 95, this.baseY + 67, expBarWidth, 5);
        // EXP bar image
        graphics.drawImage(this.expImage, this.baseX + 95, this.baseY + 61, 20);
        // EXP bar icon
        graphics.setClip(this.baseX + 80, this.baseY + 63, 22, 8);
        // The label sheet sits 31 pixels left of the clip so the EXP label falls inside it.
        graphics.drawImage(this.hpImage, this.baseX + 49, this.baseY + 63, 20);
        // Draw current EXP value
        TextRenderer.drawNumber(graphics, this.numWhiteImage, 16, false, HeroActor.expTable[HeroActor.getLevel()] - (HeroActor.expTable[HeroActor.getLevel()] - HeroActor.getStats()[9]), this.baseX + 155, this.baseY + 58);
        // Draw player level
        TextRenderer.drawNumber(graphics, this.numYellowImage, 10, false, HeroActor.getLevel(), this.baseX + 50, this.baseY + 112);
        // Draw attack stat
        TextRenderer.drawNumber(graphics, this.numRedImage, 15, false, HeroActor.getAttack(), this.baseX + 162, this.baseY + 80);
        // Draw defense stat
        TextRenderer.drawNumber(graphics, this.numYellowImage, 10, false, HeroActor.getDefense(), this.baseX + 162, this.baseY + 94);
        // Draw crit stat
        TextRenderer.drawNumber(graphics, this.numYellowImage, 10, false, HeroActor.getCritical(), this.baseX + 162, this.baseY + 112);
        // Attribute grid
        int statX = this.baseX + 75;
        int statY = this.baseY + 132;
        // Cell 0, top left.
        TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, HeroActor.getStats()[2], statX, statY);
        // Cell 1, top right.
        TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, HeroActor.getStats()[4], statX + 85, statY);
        // Cell 2, second row left.
        TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, HeroActor.getStats()[3], statX, statY + 18);
        // Cell 3, second row right.
        TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, HeroActor.getStats()[5], statX + 85, statY + 18);
        // Cell 4, bottom left.
        TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, HeroActor.getStats()[6], statX, statY + 36);
        // Cell 5, bottom right.
        TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, HeroActor.getStats()[7], statX + 85, statY + 36);
        // Green frame around the selected attribute cell
        ImageLoader.drawRect(graphics, 65280, this.baseX + this.selectedIndex % 2 * 85 + 3, this.baseY + this.selectedIndex / 2 * 18 + 128, 85, 18);
        ImageLoader.drawRect(graphics, 65280, this.baseX + this.selectedIndex % 2 * 85 + 2, this.baseY + this.selectedIndex / 2 * 18 + 127, 87, 20);
        // Print attribute short explanation
        ChoiceMenu.drawCenteredText(graphics, Game.langStrings[selectedIndex + 85], -1, this.baseX + 10, this.baseY + 180, 160);
        // Button label
        ButtonBar.draw(graphics, 0, false, (byte) 11, true, (byte) 3);
    }

    /**
     * Moves the selection over the six-cell grid. Every move wraps within 0 to 5, and only -7
     * leaves the menu.
     */
    private void handleTabKey(int key) {
        switch (key) {

            // Same leave code on every tab.
            case -7: // leave menu
                leaveMenu();
                break;

            // -4 and 54 (the '6' character) go to the next cell, wrapping 5 to 0.
            case -4:
            case 54:
                int next;
                // Next attribute cell
                if (this.selectedIndex >= 5) {
                    next = 0;
                } else {
                    next = this.selectedIndex + 1;
                }
                this.selectedIndex = next;
                break;

            // -3 and 52 (the '4' character) go to the previous cell, wrapping 0 to 5.
            case -3:
            case 52:
                int prev;
                // Previous attribute cell
                if (this.selectedIndex <= 0) {
                    prev = 5;
                } else {
                    prev = this.selectedIndex - 1;
                }
                this.selectedIndex = prev;
                break;

            // -2 and 56 (the '8' character) move one row down: 4 becomes (4 + 2) % 6 = 0, back to
            // the top row.
            case -2:
            case 56:
                // Navigate grid downward (+2)
                this.selectedIndex = (this.selectedIndex + 2) % 6;
                break;

            // -1 and 50 (the '2' character) move one row up: adding 4 mod 6 is subtracting 2, so 1
            // becomes 5.
            case -1:
            case 50:
                // Navigate grid upward (+4)
                this.selectedIndex = (this.selectedIndex + 4) % 6;
                break;

        }

    }

    /**
     * Taps outside all cells leave the selection unchanged. The loop has no break, so if cells
     * overlapped the last match would win.
     */
    private void handleTabPointer(int x, int y) {
        int length = this.itemRects.length;
        for (int index = 0; index < length; index++) {

            // Check if click lands on a cell
            if (HitTest.contains(x, y, this.itemRects[index][0], this.itemRects[index][1], this.itemRects[index][2], this.itemRects[index][3])) {
                // Update selection
                this.selectedIndex = index;
            }
        }
    }

    // Draw equipment panel
    private void paintSkillTab(Graphics graphics) {
        // Reset clip
        ImageLoader.resetClip(graphics);
        // Draw Wukong
        this.wukongAnim.drawFrame(graphics, 1 + HeroActor.facing * 13, System.currentTimeMillis(), this.baseX + 38, this.baseY + 80, true);
        // Draw the list row
        paintSkillGrid(graphics, this.baseX + 14, this.baseY + 102);
        // Equipped icon: the icon sheet has three 14-pixel icons per row. For itemId 7 (column 1,
        // row 2) the sheet is moved 14 pixels left and 28 up, so that cell lands in the 14 by 14
        // clip at the equipped box.
        graphics.setClip(this.baseX + 94, this.baseY + 58, 14, 14);
        graphics.drawImage(ItemData.icons,           // Icon sheet, three icons per row
                this.baseX + 94 - BattleScene.getCurrentActor().equippedWeapon.itemId % 3 * 14,   // 计算图标在图标表中的 X 坐标
                this.baseY + 58 - BattleScene.getCurrentActor().equippedWeapon.itemId / 3 * 14,   // 计算图标在图标表中的 Y 坐标
                20);

        // Level of the equipped entry
        TextRenderer.drawNumber(graphics, this.numYellowImage, 10, false, BattleScene.getCurrentActor().equippedWeapon.count, this.baseX + 152, this.baseY + 70);
        // The name strip holds 18 names stacked vertically; lineHeight is one name's height.
        int lineHeight = this.weaponNameImage.getHeight() / 18;
        // A full-width clip one name tall shows only row itemId of the strip, centred on baseX +
        // 116 by anchor 17.
        graphics.setClip(0, this.baseY + 30, 640, lineHeight);
        graphics.drawImage(this.weaponNameImage, this.baseX + 116, this.baseY + 30 - lineHeight * BattleScene.getCurrentActor().equippedWeapon.itemId, 17);
        // Reset so the cursor and the dialog below are not limited to the name row.
        ImageLoader.resetClip(graphics);

        // Draw selection cursor // 绘制选中光标
        this.smallMenu.draw(graphics, this.baseX + 22 + this.skillIndex % 6 * 26, this.baseY + 108);
        // Whenever finished reads false after nextFrame, the cursor goes back to action 0 with
        // loopCount -1. The item and magic tabs use the same pattern.
        this.smallMenu.nextFrame();
        if (!this.smallMenu.finished) {
            this.smallMenu.setAction(0);      // reset
            this.smallMenu.loopCount = -1;
        }
        // Only one of dialog, flight or done effect is drawn per frame, in that order of priority.
        if (this.detailOpen) {
            // Equip confirmation dialog
            this.textBox.drawDialog(graphics, true, Game.langStrings[91], 0, true, (byte) 1, true, (byte) 2);
        } else if (this.skillDragging) {
            // Calculate icon target/current position
            int targetX = this.baseX + 94;
            int targetY = this.baseY + 58;
            // Each frame moves a fifth of the remaining distance plus one pixel. From dragX 246 to
            // target 326 the step is 80 / 5 + 1 = 17, then 63 / 5 + 1 = 13, and so on. The +1
            // keeps it moving when it is close.
            int stepX = Math.abs(dragX - targetX) / 5 + 1;
            int stepY = Math.abs(dragY - targetY) / 5 + 1;
            // The sign of the step points toward the target.
            if (dragX > targetX) {
                stepX *= -1;
            }
            if (dragY > targetY) {
                stepY *= -1;
            }
            this.dragX += stepX;
            this.dragY += stepY;
            // Render the flying icon
            graphics.setClip(this.dragX, this.dragY, 14, 14);
            // The inventory entry at skillIndex must be non-null here; the dialog that starts the
            // flight opens only for an existing entry.
            graphics.drawImage(ItemData.icons,
                    this.dragX - BattleScene.getCurrentActor().inventory.get(skillIndex).itemId % 3 * 14,
                    this.dragY - BattleScene.getCurrentActor().inventory.get(skillIndex).itemId / 3 * 14, 20);
            // Equip once the icon reaches the target
            if (HitTest.contains(this.dragX, this.dragY, targetX - 10, targetY - 10, 14, 14)) {
                this.skillDragging = false;
                this.skillAnimating = true;
                BattleScene.getCurrentActor().equippedWeapon = BattleScene.getCurrentActor().inventory.get(skillIndex);
                // Store the equipped id on the hero
                HeroActor.setSkill(BattleScene.getCurrentActor().equippedWeapon.itemId);
            }
        } else if (this.skillAnimating) {
            // Show equip finished animation
            this.doneEffect.draw(graphics, this.baseX + 100, this.baseY + 65);
            this.doneEffect.nextFrame();
            // Ends the effect and re-arms it with action 0 and loopCount -1 for the next use.
            if (!this.doneEffect.finished) {
                this.skillAnimating = false;
                this.doneEffect.setAction(0);
                this.doneEffect.loopCount = -1;
            }
        }

        // Display properties of the selected entry
        SkillEntry entry;
        // An empty slot gives null, and only the button bar is drawn.
        if ((entry = BattleScene.getCurrentActor().inventory.get(this.skillIndex)) != null) {
            // Print the description // 打印说明
            ChoiceMenu.drawCenteredText(graphics, ItemData.descriptions[entry.itemId], -1, this.baseX + 10, this.baseY + 124, 155);
            int entryX = this.baseX + 76;
            int entryY = this.baseY + 150;

            int offset = 0;

            // selectedSkill is set by paintSkillGrid when it draws the equipped entry. When the
            // selection is the equipped slot, the six stats are drawn plainly.
            if (this.skillIndex == selectedSkill) {
                TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, entry.atk, entryX, entryY);
                TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, entry.def, entryX + 85, entryY);
                TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, entry.hit, entryX, entryY + 18);
                TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, entry.dodge, entryX + 85, entryY + 18);
                TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, entry.critical, entryX, entryY + 36);
                TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, entry.spd, entryX + 85, entryY + 36);
                ButtonBar.draw(graphics, 0, false, (byte) 13, true, (byte) 3);
            } else {
                // Compare against the equipped entry: green up, red down
                SkillEntry currentEntry = BattleScene.getCurrentActor().equippedWeapon;

                int deltaAttack;
                if ((deltaAttack = entry.atk - currentEntry.atk) > 0) {
                    TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, currentEntry.atk, entryX - 12, entryY);
                    TextRenderer.drawNumber(graphics, this.numGreenImage, 15, true, 13, entryX - 12 + 7, entryY + 2);
                    // A one-digit delta starts 14 pixels after the shifted value, a longer one 20.
                    // For atk 12 against 8, delta 4 is drawn at entryX + 2; a delta of 15 is drawn
                    // at entryX + 8.
                    if (deltaAttack / 10 == 0) {
                        TextRenderer.drawNumber(graphics, this.numGreenImage, 15, false, deltaAttack, entryX - 12 + 14, entryY + 2);
                    } else {
                        TextRenderer.drawNumber(graphics, this.numGreenImage, 15, false, deltaAttack, entryX - 12 + 20, entryY + 2);
                    }
                } else if (deltaAttack < 0) {
                    TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, currentEntry.atk, entryX - 12, entryY);
                    TextRenderer.drawNumber(graphics, this.numRedImage, 15, true, 14, entryX - 12 + 7, entryY + 2);
                    // Same digit test on the negated delta.
                    if (-deltaAttack / 10 == 0) {
                        TextRenderer.drawNumber(graphics, this.numRedImage, 15, false, -deltaAttack, entryX - 12 + 14, entryY + 2);
                    } else {
                        TextRenderer.drawNumber(graphics, this.numRedImage, 15, false, -deltaAttack, entryX - 12 + 20, entryY + 2);
                    }
                } else {
                    TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, currentEntry.atk, entryX, entryY);
                }

                // Defence comparison, right column (+85), first row.
                int deltaDefense;
                if ((deltaDefense = entry.def - currentEntry.def) > 0) {
                    TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, currentEntry.def, entryX + 85 - 12, entryY);
                    TextRenderer.drawNumber(graphics, this.numGreenImage, 15, true, 13, entryX + 85 - 12 + 7, entryY + 2);
                    // For defence 9 against 3, delta 6 is one digit and is drawn at entryX + 87.
                    if (deltaDefense / 10 == 0) {
                        TextRenderer.drawNumber(graphics, this.numGreenImage, 15, false, deltaDefense, entryX + 85 - 12 + 14, entryY + 2);
                    } else {
                        TextRenderer.drawNumber(graphics, this.numGreenImage, 15, false, deltaDefense, entryX + 85 - 12 + 20, entryY + 2);
                    }
                } else if (deltaDefense < 0) {
                    TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, currentEntry.def, entryX + 85 - 12, entryY);
                    TextRenderer.drawNumber(graphics, this.numRedImage, 15, true, 14, entryX + 85 - 12 + 7, entryY + 2);
                    if (-deltaDefense / 10 == 0) {
                        TextRenderer.drawNumber(graphics, this.numRedImage, 15, false, -deltaDefense, entryX + 85 - 12 + 14, entryY + 2);
                    } else {
                        TextRenderer.drawNumber(graphics, this.numRedImage, 15, false, -deltaDefense, entryX + 85 - 12 + 20, entryY + 2);
                    }
                } else {
                    TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, currentEntry.def, entryX + 85, entryY);
                }

                // Hit comparison, left column, second row (+18).
                int deltaHit;
                if ((deltaHit = entry.hit - currentEntry.hit) > 0) {
                    TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, currentEntry.hit, entryX - 12, entryY + 18);
                    TextRenderer.drawNumber(graphics, this.numGreenImage, 15, true, 13, entryX - 12 + 7, entryY + 18 + 2);
                    if (deltaHit / 10 == 0) {
                        TextRenderer.drawNumber(graphics, this.numGreenImage, 15, false, deltaHit, entryX - 12 + 14, entryY + 18 + 2);
                    } else {
                        TextRenderer.drawNumber(graphics, this.numGreenImage, 15, false, deltaHit, entryX - 12 + 20, entryY + 18 + 2);
                    }
                } else if (deltaHit < 0) {
                    TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, currentEntry.hit, entryX - 12, entryY + 18);
                    TextRenderer.drawNumber(graphics, this.numRedImage, 15, true, 14, entryX - 12 + 7, entryY + 18 + 2);
                    if (-deltaHit / 10 == 0) {
                        TextRenderer.drawNumber(graphics, this.numRedImage, 15, false, -deltaHit, entryX - 12 + 14, entryY + 18 + 2);
                    } else {
                        TextRenderer.drawNumber(graphics, this.numRedImage, 15, false, -deltaHit, entryX - 12 + 20, entryY + 18 + 2);
                    }
                } else {
                    TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, currentEntry.hit, entryX, entryY + 18);
                }

                // Dodge comparison, right column, second row.
                int deltaDodge;
                if ((deltaDodge = entry.dodge - currentEntry.dodge) > 0) {
                    TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, currentEntry.dodge, entryX + 85 - 12, entryY + 18);
                    TextRenderer.drawNumber(graphics, this.numGreenImage, 15, true, 13, entryX + 85 - 12 + 7, entryY + 18 + 2);
                    if (deltaDodge / 10 == 0) {
                        TextRenderer.drawNumber(graphics, this.numGreenImage, 15, false, deltaDodge, entryX + 85 - 12 + 14, entryY + 18 + 2);
                    } else {
                        TextRenderer.drawNumber(graphics, this.numGreenImage, 15, false, deltaDodge, entryX + 85 - 12 + 20, entryY + 18 + 2);
                    }
                } else if (deltaDodge < 0) {
                    TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, currentEntry.dodge, entryX + 85 - 12, entryY + 18);
                    TextRenderer.drawNumber(graphics, this.numRedImage, 15, true, 14, entryX + 85 - 12 + 7, entryY + 18 + 2);
                    if (-deltaDodge / 10 == 0) {
                        TextRenderer.drawNumber(graphics, this.numRedImage, 15, false, -deltaDodge, entryX + 85 - 12 + 14, entryY + 18 + 2);
                    } else {
                        TextRenderer.drawNumber(graphics, this.numRedImage, 15, false, -deltaDodge, entryX + 85 - 12 + 20, entryY + 18 + 2);
                    }
                } else {
                    TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, currentEntry.dodge, entryX + 85, entryY + 18);
                }

                // Critical comparison, left column, third row (+36).
                int deltaCritical;
                if ((deltaCritical = entry.critical - currentEntry.critical) > 0) {
                    TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, currentEntry.critical, entryX - 12, entryY + 36);
                    TextRenderer.drawNumber(graphics, this.numGreenImage, 15, true, 13, entryX - 12 + 7, entryY + 36 + 2);
                    if (deltaCritical / 10 == 0) {
                        TextRenderer.drawNumber(graphics, this.numGreenImage, 15, false, deltaCritical, entryX - 12 + 14, entryY + 36 + 2);
                    } else {
                        TextRenderer.drawNumber(graphics, this.numGreenImage, 15, false, deltaCritical, entryX - 12 + 20, entryY + 36 + 2);
                    }
                } else if (deltaCritical < 0) {
                    TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, currentEntry.critical, entryX - 12, entryY + 36);
                    TextRenderer.drawNumber(graphics, this.numRedImage, 15, true, 14, entryX - 12 + 7, entryY + 36 + 2);
                    if (-deltaCritical / 10 == 0) {
                        TextRenderer.drawNumber(graphics, this.numRedImage, 15, false, -deltaCritical, entryX - 12 + 14, entryY + 36 + 2);
                    } else {
                        TextRenderer.drawNumber(graphics, this.numRedImage, 15, false, -deltaCritical, entryX - 12 + 20, entryY + 36 + 2);
                    }
                } else {
                    TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, currentEntry.critical, entryX, entryY + 36);
                }

                // Speed comparison, right column, third row.
                int deltaSpeed;
                if ((deltaSpeed = entry.spd - currentEntry.spd) > 0) {
                    TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, currentEntry.spd, entryX + 85 - 12, entryY + 36);
                    TextRenderer.drawNumber(graphics, this.numGreenImage, 15, true, 13, entryX + 85 - 12 + 7, entryY + 36 + 2);
                    if (deltaSpeed / 10 == 0) {
                        TextRenderer.drawNumber(graphics, this.numGreenImage, 15, false, deltaSpeed, entryX + 85 - 12 + 14, entryY + 36 + 2);
                    } else {
                        TextRenderer.drawNumber(graphics, this.numGreenImage, 15, false, deltaSpeed, entryX + 85 - 12 + 20, entryY + 36 + 2);
                    }
                } else if (deltaSpeed < 0) {
                    TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, currentEntry.spd, entryX + 85 - 12, entryY + 36);
                    TextRenderer.drawNumber(graphics, this.numRedImage, 15, true, 14, entryX + 85 - 12 + 7, entryY + 36 + 2);
                    if (-deltaSpeed / 10 == 0) {
                        TextRenderer.drawNumber(graphics, this.numRedImage, 15, false, -deltaSpeed, entryX + 85 - 12 + 14, entryY + 36 + 2);
                    } else {
                        TextRenderer.drawNumber(graphics, this.numRedImage, 15, false, -deltaSpeed, entryX + 85 - 12 + 20, entryY + 36 + 2);
                    }
                } else {
                    // Here entry.spd equals currentEntry.spd, so the same number is drawn.
                    TextRenderer.drawNumber(graphics, this.numSmallImage, 13, false, entry.spd, entryX + 85, entryY + 36);
                }

                // The comparison button bar is drawn only when no confirmation dialog is showing.
                if (!this.detailOpen) {
                    ButtonBar.draw(graphics, 0, true, (byte) 13, true, (byte) 3);
                    return;
                }
            }
        } else {
            // Button label
            ButtonBar.draw(graphics, 0, false, (byte) 13, true, (byte) 3);
        }
    }


    // Keys on the equipment tab
    private void handleSkillKey(int key) {
        // Two modes: without the dialog, keys move the selection, confirm or leave. With the
        // dialog open, only -7 (cancel) and the confirm keys are used.
        if (!this.detailOpen) {
            switch (key) {

                case -7: // leave menu
                    leaveMenu();
                    break;

                case -6:
                case -5:
                case 53: // 5
                    // Ask for confirmation to equip the selected entry
                    // The dialog opens only for an existing, not yet equipped entry, and only when
                    // no fly or done animation is running.
                    if (BattleScene.getCurrentActor().inventory.get(this.skillIndex) != null && skillIndex != selectedSkill && !skillDragging && !skillAnimating) {
                        // The dialog is drawn by paintSkillTab and advanced by update while
                        // detailOpen is true.
                        detailOpen = true;
                        textBox.open();
                        return;
                    }
                    break;

                case -4:
                case 54:
                    if (this.skillDragging) {
                        break;
                    }
                    // The selection is kept within 0 to 17, three pages of six. Moving right from
                    // 17 stays at 17, which is page 2.
                    this.skillIndex++;
                    // 限制在最后一个槽位之内
                    if (this.skillIndex >= 17) {
                        this.skillIndex = 17;
                    }
                    // Keeps the page in step with the selection; for example, 12 is page 2.
                    this.pageIndex = this.skillIndex / 6;
                    // Called with the same arguments after every selection change on this tab.
                    ChoiceMenu.setTextOffset(this.baseX + 10, 155);
                    break;

                case -3:
                case 52:
                    if (this.skillDragging) {
                        break;
                    }
                    // Moving left stops at slot 0 and does not wrap.
                    this.skillIndex--;
                    if (this.skillIndex < 0) {
                        this.skillIndex = 0;
                    }
                    this.pageIndex = this.skillIndex / 6;
                    ChoiceMenu.setTextOffset(this.baseX + 10, 155);
                    break;

            }
            return;
        }
        // Confirmation dialog is open
        switch (key) {

            // Cancel only closes the dialog; the selection is kept.
            case -7: // cancel
                this.detailOpen = false;
                break;

            case -6:
            case -5:
            case 53: // 5
                // Close the dialog and start the flying icon
                this.detailOpen = false;
                this.skillDragging = true;
                // The flight starts at the slot's own column (the x of commandRects) so the icon
                // leaves from where it was drawn.
                this.dragX = this.baseX + 14 + this.skillIndex % 6 * 26;
                this.dragY = this.baseY + 100;
                break;
        }
    }

    /**
     * Pointer input on this tab has no effect while the dialog is open; only keys close it. Page
     * arrows also wait for any flight or done effect to end.
     */
    private void handleSkillPointer(int x, int y) {
        // Left page arrow: previous page
        if (!this.detailOpen && !this.skillDragging && !this.skillAnimating && HitTest.contains(x, y, this.pageRects[0][0], this.pageRects[0][1], this.pageRects[0][2], this.pageRects[0][3])) {
            // Snaps to the first slot of the page, then goes back one page: 14 becomes 12 and then
            // 6 (page 1). On page 0, 3 becomes 0, then -6, which is clamped to 0.
            this.skillIndex -= this.skillIndex % 6;
            this.skillIndex -= 6;
            if (this.skillIndex < 0) {
                this.skillIndex = 0;
            }
            this.pageIndex = this.skillIndex / 6;
            ChoiceMenu.setTextOffset(baseX + 10, 155);
        }
        // Right page arrow: next page
        else if (!this.detailOpen && !this.skillDragging && !this.skillAnimating && HitTest.contains(x, y, this.pageRects[1][0], this.pageRects[1][1], this.pageRects[1][2], this.pageRects[1][3])) {
            // Forward one page: 4 becomes 6, while 14 becomes 12, then 18, which is clamped to 17.
            this.skillIndex -= this.skillIndex % 6;
            this.skillIndex += 6;
            if (this.skillIndex >= 17) {
                this.skillIndex = 17;
            }
            this.pageIndex = this.skillIndex / 6;
            ChoiceMenu.setTextOffset(baseX + 10, 155);
        } else {
            // Slots of the current page
            for (int index = 0; index < 6; index++) {
                // Slot taps work within the current page; slot index maps to rowStart + index.
                if (!this.detailOpen && HitTest.contains(x, y, this.commandRects[index][0], this.commandRects[index][1], this.commandRects[index][2], this.commandRects[index][3])) {
                    int rowStart = this.skillIndex - this.skillIndex % 6;
                    // Tapping the selected slot goes through handleSkillKey(-5), which applies its
                    // own checks before opening the dialog.
                    if (this.skillIndex == rowStart + index) {
                        // Tapping the selected slot acts like the confirm key
                        handleSkillKey(-5);
                    } else if (!this.skillDragging && !this.skillAnimating) {
                        this.skillIndex = rowStart + index;
                        this.pageIndex = this.skillIndex / 6;
                        ChoiceMenu.setTextOffset(this.baseX + 10, 155);
                    }
                }
            }
        }
    }


    /**
     * The arrow marks entry subIndex at y baseY + 75 + 22 * subIndex and moves sideways with
     * iconOffset from render.
     */
    private void paintSystemTab(Graphics graphics) {
        // Bouncing arrow at the selected entry
        ImageLoader.drawRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth() >> 1, this.arrowImage.getHeight(), 2, this.baseX + this.iconOffset + 50, this.baseY + this.subIndex * this.rowStep + 75, 20);
        // With no sub-panel open, only the arrow and the button bar are drawn.
        if (!this.inSubMenu) {
            ButtonBar.draw(graphics, 0, true, (byte) 1, true, (byte) 3);
            return;
        }
        // Entry 0 never opens a sub-panel, because handleSystemKey leaves the menu at once for it.
        switch (this.subIndex) {
            case 0:
                break;
            case 1:
                game.gameScreen.renderHelp(graphics);
                break;
            case 2:
                game.gameScreen.renderSettings(graphics);
                break;
            case 3:
                // Return-to-title confirmation dialog
                this.textBox.drawDialog(graphics, true, Game.langStrings[29], 0, true, (byte) 1, true, (byte) 2);
                break;
            default:
        }
    }

    /**
     * Four entries, 0 to 3: 0 calls leaveMenu, 1 opens help, 2 opens settings and 3 asks to return
     * to the title. Once a sub-panel is open, keys go to it until it reports that it has closed.
     */
    private void handleSystemKey(int key) {
        if (!this.inSubMenu) {
            switch (key) {

                case -7: // leave menu
                    leaveMenu();
                    break;

                case -6:
                case -5:
                case 53: // 5
                    // enter submenu
                    switch (this.subIndex) {
                        case 0:
                            leaveMenu();
                            break;

                        case 1:
                            // helpVisible and inSubMenu are set together and cleared together when
                            // help closes.
                            GameScreen.helpVisible = true;
                            inSubMenu = true;
                            break;

                        case 2:
                            inSubMenu = true;
                            game.gameScreen.openSettings();
                            break;

                        case 3:
                            // confirmFlag lets update advance the dialog. textBox.open starts it.
                            inSubMenu = true;
                            confirmFlag = true;
                            textBox.open();

                            break;

                    }
                    break;

                case -2:
                case 56:
                    // next entry
                    int next;
                    // Down wraps 3 to 0.
                    if (this.subIndex >= 3) {
                        next = 0;
                    } else {
                        next = this.subIndex + 1;
                    }
                    this.subIndex = next;
                    break;

                case -1:
                case 50:
                    // previous entry
                    int prev;
                    // Up wraps 0 to 3.
                    if (this.subIndex <= 0) {
                        prev = 3;
                    } else {
                        prev = this.subIndex - 1;
                    }
                    this.subIndex = prev;
                    break;

            }
            return;
        }
        // The help and settings handlers return false when their panel should close; that is the
        // only way out of those two sub-panels.
        switch (this.subIndex) {

            case 1:
                // help panel
                if (!game.gameScreen.handleHelpKey(key)) {
                    GameScreen.helpVisible = false;
                    inSubMenu = false;
                }
                break;

            case 2:
                // system settings
                if (!game.gameScreen.handleSettingsKey(key)) {
                    // isSoundOn is read after the settings panel closes, so it reflects any change
                    // made there.
                    inSubMenu = false;
                    // Restart the stage music
                    if (GameScreen.isSoundOn()) {
                        SoundManager.getInstance().play("/music/mission.mid");
                    }
                }
                break;

            case 3:
                // return-to-title confirmation
                switch (key) {

                    // Back closes the confirmation and stays on the system tab.
                    case -7: // back
                        inSubMenu = false;
                        confirmFlag = false;
                        break;

                    case -6:
                    case -5:
                    case 53: // 5

                        // confirm: return to the title
                        inSubMenu = false;
                        confirmFlag = false;
                        // Order matters: sound stops, the battle scene releases its data through
                        // onShow before its reference is dropped, the save is loaded, and only
                        // then is the scene switched.
                        SoundManager.getInstance().stop();
                        game.gameScreen.battleScene.onShow();
                        game.gameScreen.battleScene = null;
                        SaveManager.loadSave();
                        game.gameScreen.switchScene((byte) 1, (byte) 0, false, false);
                        break;

                }
                break;

        }
    }

    /**
     * Entry rows are absolute: x 80, width 320, y 151 + 22 * i, height 22. Entry 2, for example,
     * covers y 195 to 216.
     */
    private void handleSystemPointer(int x, int y) {
        if (!this.inSubMenu) {
            for (int index = 0; index < 4; index++) {
                if (HitTest.contains(x, y, 80, 151 + index * rowStep, 320, rowStep)) {
                    // Tapping the selected row goes through the whole keyPressed path as -5. That
                    // code is not a tab key, so it reaches handleSystemKey's confirm case.
                    if (this.subIndex == index) {
                        // activate selected
                        keyPressed(-5);
                    } else {
                        this.subIndex = index;
                    }
                }
            }
            return;
        }

        // Only help and settings take touch. The return-to-title dialog (entry 3) has no pointer
        // case, so it is answered with keys.
        switch (this.subIndex) {

            case 1:
                // help panel
                if (!game.gameScreen.handleHelpPointer(x, y)) {
                    GameScreen.helpVisible = false;
                    inSubMenu = false;
                }
                break;

            case 2:
                // system settings
                if (!game.gameScreen.handleSettingsPointer(x, y)) {
                    inSubMenu = false;
                    // Restart the stage music
                    if (GameScreen.isSoundOn()) {
                        SoundManager.getInstance().play("/music/mission.mid");
                    }
                }
                break;
        }
    }

    /**
     * The objective text sits at baseX + 16 and baseY + 35 (248, 113) in a 135 by 80 box.
     */
    private void paintItemTab(Graphics graphics) {
        int listX           = baseX + 16;
        int listY           = baseY + 35;

        int iconImageIndex;
        // The story step picks the objective text: steps 1, 3, 5, 7, 8 and 10 map to texts 154..159,
        // and any other step uses 154.
        switch (GameConfig.storyStep) {
            case 1:
                iconImageIndex = 154;
                break;
            case 3:
                iconImageIndex = 155;
                break;
            case 5:
                iconImageIndex = 156;
                break;
            case 7:
                iconImageIndex = 157;
                break;
            case 8:
                iconImageIndex = 158;
                break;
            case 10:
                iconImageIndex = 159;
                break;
            default:
                iconImageIndex = 154;
                break;
        }

        // Language strings 154 to 159 hold the objective texts chosen above.
        this.textBox.drawText(graphics,
                Game.langStrings[iconImageIndex],
                16776960, listX, listY, 135, 80);

        // Draws the six visible slots. With cursorPage 1 this reads rewardFlags[1] to
        // rewardFlags[6], so the flags array must hold at least seven entries.
        for (int slot = this.cursorPage; slot < 6 + this.cursorPage; slot++) {
            // Draw owned items only
            if (HeroActor.rewardFlags[slot]) {
                // Slot position on screen is slot - cursorPage. The icon sheet has three 14-pixel
                // icons per row, so slot 4 is taken from column 1, row 1.
                graphics.setClip(baseX + 16 + (slot - this.cursorPage) * 26, baseY + 158, 14, 14);
                graphics.drawImage(BattleScene.getCurrentActor().rewardIcons,
                        (baseX + 16) - slot % 3 * 14 + (slot - this.cursorPage) * 26,
                        (baseY + 158) - slot / 3 * 14, 20);
            }
        }

        ImageLoader.resetClip(graphics);
        // Cursor over column cursorCol; it uses the same re-arm pattern as the equipment tab.
        this.smallMenu.draw(graphics, this.baseX + 22 + this.cursorCol * 26, this.baseY + 165);
        this.smallMenu.nextFrame();
        if (!this.smallMenu.finished) {
            this.smallMenu.setAction(0);
            this.smallMenu.loopCount = -1;
        }
        // The description appears only for an owned item, using string 93 + item index; item 6
        // (column 5 on page 1) uses string 99.
        if (HeroActor.rewardFlags[this.cursorCol + this.cursorPage]) {
            ChoiceMenu.drawCenteredText(graphics, Game.langStrings[93 + this.cursorCol + this.cursorPage], -1, this.baseX + 10, this.baseY + 180, 155);
        }
        // The arrow sheet holds two halves; one half is drawn.
        int arrowWidth = this.arrowImage.getWidth() >> 1;

        // Page 1 shows a left arrow at baseX + 2. Page 0 shows the other arrow at 640 - baseX -
        // arrowWidth - 2, which is 406 - arrowWidth for baseX 232.
        if (this.cursorPage > 0) {
            graphics.setClip(baseX + 2, baseY + 160, arrowWidth, this.arrowImage.getHeight());
            graphics.drawImage(this.arrowImage, baseX + 2, baseY + 160, 20);
        } else {
            ImageLoader.drawRegion(graphics, this.arrowImage, 0, 0, arrowWidth, this.arrowImage.getHeight(), 2, 640 - baseX - arrowWidth - 2, baseY + 160, 20);
        }
        // The button bar here has no highlight, as on the status tab.
        ButtonBar.draw(graphics,
                0,
                false,
                (byte) 1,
                true,
                (byte) 3);
    }

    /**
     * The selected item is cursorCol + cursorPage. Going right from column 0 on page 0 gives items
     * 0 to 5, then 6 on page 1, then back to 0. Going left from 0 jumps to item 6 on page 1, then
     * runs 5, 4 down to 1 while staying on page 1, then back to 0 on page 0.
     */
    private void handleItemKey(int key) {
        switch (key) {
            case -7:
                leaveMenu();
                break;
            case -4:
            case 54:
                // At the right edge of page 0 the window shifts and the column stays 5, so the
                // cursor now points at item 6.
                if (this.cursorPage == 0 && this.cursorCol == 5) {
                    this.cursorPage = 1;
                    return;
                } else {
                    // From item 6 the right key wraps to item 0.
                    if (this.cursorPage == 1 && this.cursorCol == 5) {
                        this.cursorCol = 0;
                        this.cursorPage = 0;
                        return;
                    }
                    this.cursorCol++;
                }
                break;
            case -3:
            case 52:
                // From item 1 on page 1 the left key goes to item 0 on page 0.
                if (this.cursorPage == 1 && this.cursorCol == 0) {
                    this.cursorCol = 0;
                    this.cursorPage = 0;
                    return;
                } else {
                    // From item 0 the left key wraps to item 6.
                    if (this.cursorPage == 0 && this.cursorCol == 0) {
                        this.cursorCol = 5;
                        this.cursorPage = 1;
                        return;
                    }
                    this.cursorCol--;
                }
                break;
        }
    }

    /**
     * The left arrow works only on page 1 and the right arrow only on page 0; both set the column
     * to 0. A slot tap is checked afterwards and can change the column in the same press.
     */
    private void handleItemPointer(int x, int y) {
        if (this.cursorPage == 1 && HitTest.contains(x, y, this.arrowRects[0][0], this.arrowRects[0][1], this.arrowRects[0][2], this.arrowRects[0][3])) {
            this.cursorCol = 0;
            this.cursorPage = 0;
        } else if (this.cursorPage == 0 && HitTest.contains(x, y, this.arrowRects[1][0], this.arrowRects[1][1], this.arrowRects[1][2], this.arrowRects[1][3])) {
            this.cursorCol = 0;
            this.cursorPage = 1;
        }
        // A slot tap only moves the cursor; the item tab has no confirm action.
        int length = this.subTabRects.length;
        for (int index = 0; index < length; index++) {
            if (HitTest.contains(x, y, this.subTabRects[index][0], this.subTabRects[index][1], this.subTabRects[index][2], this.subTabRects[index][3])) {
                this.cursorCol = index;
            }
        }
    }

    /**
     * The MP bar is the same 74-pixel scale as on the status tab, but one row higher: bar rows 35
     * to 37, with the label sheet drawn 15 pixels left of its clip.
     */
    private void paintListTab(Graphics graphics) {
        int mpWidth = HeroActor.getMp() * 74 / HeroActor.getMaxMp();
        graphics.setClip(this.baseX + 89, this.baseY + 35, mpWidth, 3);
        graphics.drawImage(this.expImage, this.baseX + 89, this.baseY + 32, 20);
        graphics.setClip(this.baseX + 80, this.baseY + 32, 16, 8);
        graphics.drawImage(this.hpImage, this.baseX + 65, this.baseY + 32, 20);
        TextRenderer.drawNumber(graphics, this.numWhiteImage,
                16, false, HeroActor.getMp(),
                this.baseX + 125,
                this.baseY + 25);
        TextRenderer.drawNumber(graphics, this.numWhiteImage,
                16, true, 10,
                this.baseX + 135,
                this.baseY + 25);
        TextRenderer.drawNumber(graphics, this.numBlueImage,
                15, false, HeroActor.getMaxMp(),
                this.baseX + 160,
                this.baseY + 25);
        // Reset so the cursor and the lock icons are not limited to the MP label clip.
        ImageLoader.resetClip(graphics);
        // Cursor at row tabRow: y = baseY + 69 + 18 * tabRow. This tab re-arms action 3, not 0.
        this.smallMenu.draw(graphics, this.baseX + 18, this.baseY + 69 + this.tabRow * this.rowHeight);
        this.smallMenu.nextFrame();
        if (!this.smallMenu.finished) {
            this.smallMenu.setAction(3);
            this.smallMenu.loopCount = -1;
        }


        // Lock icons over magic that is not yet available
        for (int row = 0; row < 5; row++) {
            // A lock icon is drawn over each of the five rows that HeroActor reports as locked.
            if (HeroActor.isMagicLocked(row)) {
                graphics.setClip(baseX + 18, baseY + 67 + row * this.rowHeight, this.magicLockImage.getWidth(), this.magicLockImage.getHeight());
                graphics.drawImage(this.magicLockImage, baseX + 18, baseY + 67 + row * this.rowHeight, 20);
            }
        }
        int nameX = baseX + 40;
        int nameY = baseY + 50;


        // The name strip holds five names stacked vertically; the clip shows one row and the image
        // is raised by tabRow rows. A 100-pixel strip gives 20-pixel rows, so row 2 is raised 40
        // pixels.
        graphics.setClip(nameX, nameY, this.magicNameImage.getWidth(), this.magicNameImage.getHeight() / 5);
        graphics.drawImage(this.magicNameImage, nameX, nameY - this.magicNameImage.getHeight() / 5 * this.tabRow, 20);
        // Cost of the selected magic.
        TextRenderer.drawNumber(graphics, this.numSmallImage,
                12, false, HeroActor.magicCosts[this.tabRow],
                this.baseX + 155,
                this.baseY + 152);
        int textX = baseX + 40;
        int textY = baseY + 70;

        // Magic rows 0 to 4 use language strings 72 to 76, in a 122 by 46 box.
        this.textBox.drawText(graphics,
                Game.langStrings[72 + this.tabRow], 0, textX, textY, 122, 46);
        // magicIcons stacks one icon per magic, so each icon is the sheet height divided by the
        // number of magic costs. A quick slot holds a magic row index, or -1 for empty, and the
        // three slots are drawn 16 pixels apart starting at baseX + 73.
        int iconHeight = BattleScene.getCurrentActor().magicIcons.getHeight() / HeroActor.magicCosts.length;
        if (HeroActor.quickSlotLeft != -1) {
            graphics.setClip(this.baseX + 73, this.baseY + 180, BattleScene.getCurrentActor().magicIcons.getWidth(), iconHeight);
            graphics.drawImage(BattleScene.getCurrentActor().magicIcons, this.baseX + 73, this.baseY + 180 - HeroActor.quickSlotLeft * iconHeight, 20);
        }

        // Middle quick slot, 16 pixels right of the left one.
        if (HeroActor.quickSlotMiddle != -1) {
            graphics.setClip(this.baseX + 89, this.baseY + 180, BattleScene.getCurrentActor().magicIcons.getWidth(), iconHeight);
            graphics.drawImage(BattleScene.getCurrentActor().magicIcons, this.baseX + 89, this.baseY + 180 - HeroActor.quickSlotMiddle * iconHeight, 20);
        }

        // Right quick slot.
        if (HeroActor.quickSlotRight != -1) {
            graphics.setClip(this.baseX + 105, this.baseY + 180, BattleScene.getCurrentActor().magicIcons.getWidth(), iconHeight);
            graphics.drawImage(BattleScene.getCurrentActor().magicIcons, this.baseX + 105, this.baseY + 180 - HeroActor.quickSlotRight * iconHeight, 20);
        }

        // Locked magic skips the level, the hint and the quick-slot choice and shows string 153
        // instead.
        if (!HeroActor.isMagicLocked(this.tabRow)) {

            // Magic level
            TextRenderer.drawNumber(graphics, this.numBigImage, 5, false, HeroActor.getLevel(this.tabRow), this.baseX + 65, this.baseY + 146);
            // Before a quick slot is being chosen: blinking hint and highlighted button bar.
            if (!this.listOpen) {
                ++this.blinkTimer;
                this.blinkTimer %= 10;
                if (this.blinkTimer < 5) {
                    // The top half of textTempImage is the hint shown while waiting.
                    graphics.setClip(textX, textY + 46 + 5, this.textTempImage.getWidth(), this.textTempImage.getHeight() >> 1);
                    graphics.drawImage(this.textTempImage, textX, textY + 46 + 5, 20);
                }
                ButtonBar.draw(graphics, 0, true, (byte) 13, true, (byte) 3);
                return;
            }

            // Arrow over the selected quick slot
            graphics.setClip(this.baseX + 78 + this.rowCol * 16,
                    this.baseY + 194, this.arrowImage.getWidth() >> 1, this.arrowImage.getHeight());

            graphics.drawImage(this.arrowImage, baseX + 78 - (this.arrowImage.getWidth() >> 1) + this.rowCol * 16, this.baseY + 194, 20);
            // Quick slot hint
            graphics.setClip(textX, textY + 46 + 5, this.textTempImage.getWidth(), this.textTempImage.getHeight() >> 1);
            // Drawing the hint image half its height higher shows its bottom half while a slot is
            // being chosen.
            graphics.drawImage(this.textTempImage, textX, textY + 46 + 5 - (this.textTempImage.getHeight() >> 1), 20);


            // Same step rule as the equipment flight. Started with tabRow 2 and rowCol 1, the icon
            // goes from (247, 179) to the target (321, 258), first stepping by 74 / 5 + 1 = 15 and
            // 79 / 5 + 1 = 16.
            if (this.itemDragging) {
                int targetX = this.baseX + 73 + this.rowCol * 16;
                int targetY = this.baseY + 180;
                int stepX = Math.abs(this.itemDragX - targetX) / 5 + 1;
                int stepY = Math.abs(this.itemDragY - targetY) / 5 + 1;
                if (this.itemDragX > targetX) {
                    stepX *= -1;
                }
                if (this.itemDragY > targetY) {
                    stepY *= -1;
                }

                this.itemDragX += stepX;
                this.itemDragY += stepY;
                graphics.setClip(this.itemDragX, this.itemDragY, 16, 16);
                // The flying icon shows the selected magic, row tabRow of the sheet.
                graphics.drawImage(BattleScene.getCurrentActor().magicIcons, this.itemDragX, this.itemDragY - this.tabRow * iconHeight, 20);
                // On arrival the selected quick slot gets tabRow. Nothing clears other slots that
                // already hold the same magic, so one magic can appear in several slots.
                if (HitTest.contains(this.itemDragX, this.itemDragY, targetX - 10, targetY - 10, 16, 16)) {
                    this.itemDragging = false;
                    this.skillAnimating = true;
                    switch (this.rowCol) {
                        case 0:
                            HeroActor.quickSlotLeft = (byte) this.tabRow;
                            break;
                        case 1:
                            HeroActor.quickSlotMiddle = (byte) this.tabRow;
                            break;
                        case 2:
                            HeroActor.quickSlotRight = (byte) this.tabRow;
                    }
                }
                // During the flight the button bar is not drawn.
                return;
            }

            // While choosing a slot and not animating, the plain button bar is drawn.
            if (!this.skillAnimating) {
                ButtonBar.draw(graphics, 0, true, (byte) 1, true, (byte) 3);
                return;
            }
            ImageLoader.resetClip(graphics);
            // The done effect plays over the chosen slot. When it ends, listOpen is cleared as
            // well, returning to row selection.
            this.doneEffect.draw(graphics, this.baseX + 80 + this.rowCol * 16, this.baseY + 188);
            this.doneEffect.nextFrame();
            if (!this.doneEffect.finished) {
                this.skillAnimating = false;
                this.doneEffect.setAction(0);
                this.doneEffect.loopCount = -1;
                this.listOpen = false;
            }
        } else {
            // Locked magic // 未开放
            graphics.setClip(0, textY + 46 + 5, 640, TextRenderer.getLineHeight());
            TextRenderer.drawString(graphics, Game.langStrings[153], -1, 0,
                    this.baseX + 100,
                    textY + 46 + 5,
                    17);

            ButtonBar.draw(graphics, 0, false, (byte) 1, true, (byte) 3);
        }


    }

    // Keys on the magic tab: choose a magic, then one of the three quick slots
    private void handleListKey(int key) {
        // Two modes: choosing a magic row, then (listOpen) choosing one of three quick slots. In
        // the second mode all keys are ignored while the icon flies or the done effect plays, so
        // -7 cannot cancel then.
        if (!this.listOpen) {
            switch (key) {

                case -7: // leave menu
                    leaveMenu();
                    break;

                case -6:
                case -5:
                case 53: // 5
                    // Locked magic cannot be assigned; the key is ignored.
                    if (!HeroActor.isMagicLocked(this.tabRow)) {
                        // start choosing a quick slot
                        listOpen = true;
                    }
                    break;

                case -2:
                case 56:
                    // next row
                    textBox.resetScroll();
                    int next;
                    // Down wraps 4 to 0.
                    if (this.tabRow >= 4) {
                        next = 0;
                    } else {
                        next = this.tabRow + 1;
                    }
                    tabRow = next;
                    break;

                case -1:
                case 50:
                    // previous row
                    textBox.resetScroll();
                    int prev;
                    // Up wraps 0 to 4.
                    if (this.tabRow <= 0) {
                        prev = 4;
                    } else {
                        prev = this.tabRow - 1;
                    }
                    tabRow = prev;
                    break;

            }
            return;
        }
        if (this.listOpen && !this.itemDragging && !this.skillAnimating) {
            switch (key) {

                // Back returns to row selection without assigning anything.
                case -7: // back
                    this.listOpen = false;
                    break;

                case -6:
                case -5:
                case 53: // 5
                    // 5 assigns the magic to the selected slot
                    this.itemDragging = true;

                    // Start position of the flying icon
                    this.itemDragX = baseX + 15;
                    // The flight starts at the left of the selected row, at the same 18-pixel row
                    // step as the cursor.
                    this.itemDragY = this.baseY + 65 + this.tabRow * this.rowHeight;
                    break;

                case -4:
                case 54:
                    // Move the quick slot arrow right
                    int next;
                    // Slot arrow wraps 2 to 0.
                    if (this.rowCol >= 2) {
                        next = 0;
                    } else {
                        next = this.rowCol + 1;
                    }
                    this.rowCol = next;
                    break;

                case -3:
                case 52:
                    // Move the quick slot arrow left
                    int prev;
                    // Slot arrow wraps 0 to 2.
                    if (this.rowCol <= 0) {
                        prev = 2;
                    } else {
                        prev = this.rowCol - 1;
                    }
                    this.rowCol = prev;
                    break;

            }
        }
    }

    /**
     * First tap on a row selects it; a second tap on the same unlocked row opens the quick-slot
     * choice. In slot mode, taps are ignored during the flight or effect.
     */
    private void handleListPointer(int x, int y) {
        if (!this.listOpen) {
            int length = this.skillRects.length;
            for (int index = 0; index < length; index++) {
                if (HitTest.contains(x, y, this.skillRects[index][0], this.skillRects[index][1], this.skillRects[index][2], this.skillRects[index][3])) {
                    int clicked = index;
                    // Tapping the selected row opens the quick slot choice
                    if (this.tabRow == clicked) {
                        if (!HeroActor.isMagicLocked(this.tabRow)) {
                            this.listOpen = true;
                        }
                    } else {
                        // Selecting a new row resets the text scroll, as the keys do.
                        this.textBox.resetScroll();
                        this.tabRow = clicked;
                    }
                }
            }
            return;
        }
        if (this.listOpen && !this.itemDragging && !this.skillAnimating) {
            int length = this.rowRects.length;
            for (int index = 0; index < length; index++) {
                if (HitTest.contains(x, y, this.rowRects[index][0], this.rowRects[index][1], this.rowRects[index][2], this.rowRects[index][3])) {
                    // Tapping the slot under the arrow goes through handleListKey(-5) and starts
                    // the flight.
                    if (this.rowCol == index) {
                        // double tap
                        handleListKey(-5);
                    } else {
                        this.rowCol = index;
                    }
                }
            }
        }
    }

    /**
     * Draws one page of inventory icons and, as a side effect, sets selectedSkill to the list
     * index of the equipped entry when that entry is drawn. If the equipped entry is on another
     * page, selectedSkill keeps its earlier value.
     */
    private void paintSkillGrid(Graphics graphics, int x, int y) {
        ItemData items;
        // With six entries or fewer, only page 0 is drawn; pageIndex 1 or 2 then shows no icons.
        if ((items = BattleScene.getCurrentActor().inventory).items.size() <= 6 && this.pageIndex == 0) {
            for (int index = 0; index < items.items.size(); index++) {
                SkillEntry entry;
                if ((entry = BattleScene.getCurrentActor().inventory.get(index)) != null) {

                    graphics.setClip(x + index * 26, y, 14, 14);

                    // Icon cell from the three-per-row sheet, placed at slot index * 26.
                    graphics.drawImage(ItemData.icons, x - entry.itemId % 3 * 14 + index * 26, y - entry.itemId / 3 * 14, 20);

                    // Matched by itemId, not by identity, so several entries with the same id each
                    // get the marker and the last one drawn sets selectedSkill.
                    if (entry.itemId == BattleScene.getCurrentActor().equippedWeapon.itemId) {
                        this.selectedSkill = index;
                        // Marker next to the equipped entry
                        ImageLoader.drawRegion(graphics, this.numWhiteImage, this.numWhiteImage.getWidth() * 3 / 16, 0, this.numWhiteImage.getWidth() / 16, this.numWhiteImage.getHeight(), 2,
                                x + index * 26 + 10, y, 20);
                    }
                }
            }
        } else if (items.items.size() > 6) {
            for (int index = 0; index < 6; index++) {
                SkillEntry entry;
                if ((entry = items.get(this.pageIndex * 6 + index)) != null) {

                    graphics.setClip(x + index * 26, y, 14, 14);
                    graphics.drawImage(ItemData.icons, x - entry.itemId % 3 * 14 + index * 26, y - entry.itemId / 3 * 14, 20);
                    if (entry.itemId == BattleScene.getCurrentActor().equippedWeapon.itemId) {

                        // The list index includes the page offset; for example, page 2, slot 3
                        // gives 15.
                        this.selectedSkill = this.pageIndex * 6 + index;
                        // Marker next to the equipped entry
                        ImageLoader.drawRegion(graphics, this.numWhiteImage, this.numWhiteImage.getWidth() * 3 / 16, 0, this.numWhiteImage.getWidth() / 16, this.numWhiteImage.getHeight(), 2,
                                x + index * 26 + 10, y, 20);
                    }
                }
            }
        }
    }

    /**
     * Maps an .anu file and image index to a PNG path. Any other combination returns null; the
     * AddDone effect maps every index to one image.
     */
    @Override
    public final String getImagePath(String path, int index) {
        String resolved = null;
        // The panel animation uses image indices 0 to 9.
        if (path.equals("/menu/PauseMenu.anu")) {
            switch (index) {
                case 0:
                    resolved = "/menu/UI_01.png";
                    break;
                case 1:
                    resolved = "/menu/UI_03_icon.png";
                    break;
                case 2:
                    resolved = "/menu/text_01.png";
                    break;
                case 3:
                    resolved = "/menu/text_03.png";
                    break;
                case 4:
                    resolved = "/menu/text_05.png";
                    break;
                case 5:
                    resolved = "/menu/text_02.png";
                    break;
                case 6:
                    resolved = "/menu/text_temp2.png";
                    break;
                case 7:
                    resolved = "/menu/Tower_Lv.png";
                    break;
                case 8:
                    resolved = "/menu/UI_02_icon.png";
                    break;
                case 9:
                    resolved = "/menu/Text_WK_Name.png";
                    break;
            }
        } else if (path.equals("/menu/slt_new.anu")) {
            switch (index) {
                case 0:
                    resolved = "/menu/UI_01.png";
                    break;
                case 1:
                    resolved = "/menu/new_icon.png";
                    break;
            }
        } else if (path.equals("/menu/effect_AddDone.anu")) {
            // The effect animation has a single image, whatever the index.
            resolved = "/menu/Effect_newskill1.png";
        }
        return resolved;
    }
}
