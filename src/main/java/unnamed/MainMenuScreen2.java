/*
 * Runs the title menu. initialize loads images, help and settings data and the menu music,
 * advancing the loading transition between steps. render, update, keyPressed and pointerPressed
 * then branch on screenState, and within that on menuId or subMenuId: 0 shows the item list, 1
 * shows the page of the chosen item, and 2 shows a follow-up prompt. drawMenuList both paints the
 * rows and refills hitBoxes, so pointer handling tests the rectangles from the last paint. Snow
 * particles are spawned and moved while the list is drawn, and they share a static Random with
 * Particle.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen2 extends Screen {
    /**
     * Picks the layer on screen: 0 is the item list, 1 is the page of the item in menuId, and 2 is
     * the prompt named by subMenuId.
     */
    private byte screenState = 0;
    /**
     * Kept equal to menuTable[0][selectedIndex] whenever selectedIndex changes; in state 1 it
     * picks which page is painted and which input handler runs.
     */
    private int menuId = 0;
    /**
     * 22 when the first row of the two-item prompt is highlighted and 11 for the second; the
     * confirm key in handleOptionsKey branches on it.
     */
    private int confirmChoice = 0;
    /**
     * Set to 13 when the second prompt row is confirmed; only read in state 2.
     */
    private int subMenuId = 0;
    /**
     * Holds a single row of item ids, and resetToMainMenu indexes it by screenState, which it has
     * just set to 0.
     */
    private int[][] menuTable = null;
    /**
     * Index into menuTable[0], clamped by handleMainKey to 0..length-1 with no wrap-around.
     */
    private int selectedIndex = 0;
    /**
     * Highlighted row of the two-item prompt, held at 0 or 1; handleMainKey sets it back to 0 each
     * time an item is opened.
     */
    private int dialogChoice = 0;
    /**
     * Only used as a drawing and dialog helper here, through draw, drawDialog, open and resume.
     */
    private AudioPlayer menuView = null;
    private Image background = null;
    private boolean pending = false;
    private boolean hasPending = false;
    private Image selectedItemImage = null;
    private Image unselectedItemImage = null;
    /**
     * Each strip image stacks 8 item rows vertically, so a 400-pixel-high selected strip gives an
     * itemHeight of 50 and the unselected rows are measured the same way.
     */
    private int itemWidth = 0;
    private int itemHeight = 0;
    private int unselectedItemHeight = 0;
    private Image characterImage = null;
    /**
     * The character slides in from x 640 toward characterTargetX, and characterSpeed grows by one
     * per painted frame, so the slide accelerates.
     */
    private int characterX = 0;
    private int characterTargetX = 0;
    private int characterSpeed = 20;
    /**
     * One row per visible list slot, laid out as {x, y, width, height, list index}, and rewritten
     * on every paint by drawMenuList.
     */
    private int[][] hitBoxes;
    private Image arrowImage = null;
    /**
     * On page 10, false shows the title dialog; the confirm key sets it to true, after which the
     * promo page is shown.
     */
    private boolean promoShown = false;
    private Image promoImage = null;
    private Particle currentParticle;
    private Vector particles;
    private Random random;
    /**
     * Static so Particle can reach it through getSharedRandom. It is null between onShow
     * and the next initialize.
     */
    private static Random sharedRandom;
    private Image snowImage1;
    private Image snowImage2;
    /**
     * Counts drawParticles calls so that a particle spawns on every third one; initialize and
     * onShow reset it.
     */
    private static int frameCounter;

    public MainMenuScreen2(final Game game) {
        super(game);
        this.frameDelay = 3L;
    }

    /**
     * The repeated transition.tick calls sit between load steps, so the loading bar advances
     * after each slow step. finish is called only when every step succeeds; any exception
     * skips the rest and only prints the trace.
     */
    public final void initialize() {
        this.game.gameScreen.loadHelp();
        this.game.gameScreen.transition.tick();
        this.game.gameScreen.loadSettings();
        this.game.gameScreen.transition.tick();
        try {
            this.background = ImageLoader.load("/menu/mainmenu_bg.png");
            this.game.gameScreen.transition.tick();
            this.selectedItemImage = ImageLoader.load("/menu/Text_mainmenu_sele.png");
            this.unselectedItemImage = ImageLoader.load("/menu/Text_mainmenu_unsele.png");
            this.arrowImage = ImageLoader.load("/menu/Arrow_tiny.png");
            this.game.gameScreen.transition.tick();
            this.characterImage = ImageLoader.load("/menu/mainmenu_char_1.png");
            this.characterX = 640;
            // The image is drawn with its left edge at characterX, so it starts just off the right
            // edge and stops when its right edge meets x 640; an image 200 wide gives a target of
            // 440.
            this.characterTargetX = 640 - this.characterImage.getWidth();
            this.game.gameScreen.transition.tick();
            this.menuView = new AudioPlayer(this.game);
            this.game.gameScreen.transition.tick();
            this.menuTable = new int[][] {
                {0, 8, 9, 127, 3, 10}
            };
            this.itemWidth = this.selectedItemImage.getWidth();
            // Dividing by 8 gives one row of the strip; the same rule is applied to the unselected
            // strip, whose rows may be shorter.
            this.itemHeight = this.selectedItemImage.getHeight() / 8;
            this.unselectedItemHeight = this.unselectedItemImage.getHeight() / 8;
            this.game.gameScreen.transition.tick();
            // Sized for the full list; drawMenuList replaces the array when it draws a different
            // number of rows, as it does for the two-row prompt.
            this.hitBoxes = new int[this.menuTable[0].length][5];
            this.game.gameScreen.transition.tick();
            this.particles = new Vector();
            this.random = new Random();
            // A separate Random from this.random, kept static so Particle can use it for start
            // points and speeds.
            sharedRandom = new Random();
            this.game.gameScreen.transition.tick();
            this.snowImage1 = ImageLoader.load("/menu/menu_feihua1.png");
            this.snowImage2 = ImageLoader.load("/menu/menu_feihua2.png");
            this.game.gameScreen.transition.tick();
            frameCounter = 0;
            this.screenState = 0;
            // selectedIndex is not reset here, so the highlight stays where it was when this
            // object last ran initialize.
            this.menuId = this.menuTable[this.screenState][this.selectedIndex];
            this.game.gameScreen.transition.tick();
            SoundManager.getInstance().play("/music/mainmenu.mid");
            this.game.gameScreen.transition.tick();
            this.game.gameScreen.transition.finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Paints according to screenState. States 1 and 2 draw the full background first and then the
     * page for menuId or subMenuId, so an id with no case shows only the background.
     */
    public final void render(final Graphics graphics) {
        switch (this.screenState) {
            case 0: {
                this.paintMainMenu(graphics);
                break;
            }
            case 1: {
                ImageLoader.drawRegion(graphics, 0, 0, this.background.getWidth(), this.background.getHeight(), this.background, 0, 0, 20);
                switch (this.menuId) {
                    case 0: {
                        this.paintOptionsMenu(graphics);
                        break;
                    }
                    case 8: {
                        this.game.gameScreen.renderHelp(graphics);
                        break;
                    }
                    case 3: {
                        this.game.gameScreen.renderSettings(graphics);
                        break;
                    }
                    case 9: {
                        // Text page: the panel, then the text in game.util that handleMainKey set
                        // up with show, then the button bar.
                        this.menuView.draw(graphics, 0, 0, 640, 360);
                        graphics.setColor( -1);
                        this.game.util.draw(graphics, 2);
                        ButtonBar.draw(graphics, 16711680, false, (byte) 1, true, (byte) 3);
                        break;
                    }
                    case 46: {
                        this.menuView.draw(graphics, 0, 0, 640, 360);
                        graphics.setColor( -1);
                        this.game.util.draw(graphics, 2);
                        ButtonBar.drawButtons(graphics, this.game.util, 0, false, Game.langStrings[24], true, Game.langStrings[41]);
                        break;
                    }
                    case 127: {
                        // The promo image loads on the first frame that needs it, and that frame
                        // shows only the background. A failed load leaves promoImage null, so the
                        // load is tried again on the next frame.
                        if (this.promoImage == null) {
                            try {
                                this.promoImage = ImageLoader.load("/Gplus/last.png");
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            ImageLoader.resetClip(graphics);
                            graphics.drawImage(this.promoImage, 0, 0, 20);
                            // Anchor 17 is TOP|HCENTER, so these lines are centred on x 320; they
                            // sit one line height above y 180 and at y 180, the middle of the
                            // 360-pixel-high screen.
                            TextRenderer.drawText(graphics, "\u4f60\u786e\u5b9a\u8981\u8bbf\u95ee\u6e38\u620f\u9891\u9053", -1, 320, 180 - TextRenderer.getLineHeight(), 17);
                            TextRenderer.drawText(graphics, "\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f", -1, 320, 180, 17);
                            // The soft-key labels sit in the bottom corners; the right-hand one is
                            // measured with textWidth so that it ends 5 pixels from the right
                            // edge.
                            TextRenderer.drawText(graphics, "\u786e\u5b9a", -1, 5, 360 - TextRenderer.getLineHeight(), 20);
                            TextRenderer.drawText(graphics, "\u8fd4\u56de", -1, 640 - TextRenderer.textWidth("\u8fd4\u56de") - 5, 360 - TextRenderer.getLineHeight(), 20);
                        }
                        break;
                    }
                    case 10: {
                        // Item 10 shows in two stages: the dialog until promoShown is set, then
                        // the promo image with its text and a third line of text below the middle.
                        if (!this.promoShown) {
                            this.menuView.drawDialog(graphics, true, Game.langStrings[29], 0, true, (byte) 1, true, (byte) 3);
                        } else if (this.promoImage == null) {
                            try {
                                this.promoImage = ImageLoader.load("/Gplus/last.png");
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            ImageLoader.resetClip(graphics);
                            graphics.drawImage(this.promoImage, 0, 0, 20);
                            TextRenderer.drawText(graphics, "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", -1, 320, 180 - TextRenderer.getLineHeight(), 17);
                            TextRenderer.drawText(graphics, "\u5c3d\u5728\u6e38\u620f\u9891\u9053", -1, 320, 180, 17);
                            TextRenderer.drawText(graphics, "wap.games.example", -1, 320, 180 + TextRenderer.getLineHeight(), 17);
                            TextRenderer.drawText(graphics, "\u786e\u5b9a", -1, 5, 360 - TextRenderer.getLineHeight(), 20);
                            TextRenderer.drawText(graphics, "\u9000\u51fa", -1, 640 - TextRenderer.textWidth("\u9000\u51fa") - 5, 360 - TextRenderer.getLineHeight(), 20);
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                ImageLoader.drawRegion(graphics, 0, 0, this.background.getWidth(), this.background.getHeight(), this.background, 0, 0, 20);
                switch (this.subMenuId) {
                    case 13: {
                        // The prompt dialog for the second option of the two-item prompt; its keys
                        // are handled in keyPressed under state 2.
                        this.menuView.drawDialog(graphics, true, Game.langStrings[13], 0, true, (byte) 1, true, (byte) 3);
                        break;
                    }
                    case 46: {
                        this.menuView.draw(graphics, 0, 0, 640, 360);
                        graphics.setColor( -1);
                        this.game.util.draw(graphics, 2);
                        ButtonBar.drawButtons(graphics, this.game.util, 0, false, Game.langStrings[24], true, Game.langStrings[41]);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * While GameScreen.paused is set, a press only unpauses and resumes the sound and goes no
     * further. Otherwise state 0 sends it to the list hit test and state 1 to the handler of the
     * open page; state 2 ignores touches.
     */
    public final void pointerPressed(final int x, final int y) {
        if (GameScreen.paused) {
            GameScreen.paused = false;
            SoundManager.getInstance().resume();
        } else {
            switch (this.screenState) {
                case 0: {
                    this.handleMainPointer(x, y);
                    break;
                }
                case 1: {
                    switch (this.menuId) {
                        case 9: {
                            // On the text page, a press in the top half (y below 180) scrolls up
                            // and any other press scrolls down.
                            if (y < 180) {
                                this.game.util.moveUp(true);
                                return;
                            }
                            this.game.util.moveDown(true);
                            break;
                        }
                        case 0: {
                            // The two-item prompt takes touches only while continueAvailable is
                            // set; when it is false, the press is ignored.
                            if (!GameConfig.continueAvailable) {
                                break;
                            }
                            this.handleOptionsPointer(x, y);
                            break;
                        }
                        case 8: {
                            // A true result ends the handling here; a false result is taken as
                            // leaving help, and the list comes back.
                            if (this.game.gameScreen.handleHelpPointer(x, y)) {
                                return;
                            }
                            this.resetToMainMenu();
                            break;
                        }
                        case 3: {
                            if (this.game.gameScreen.handleSettingsPointer(x, y)) {
                                return;
                            }
                            this.resetToMainMenu();
                            // After settings close, the menu music is restarted only when sound is
                            // on.
                            if (GameScreen.isSoundOn()) {
                                SoundManager.getInstance().play("/music/mainmenu.mid");
                                return;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    public final void pointerReleased(final int x, final int y) {
    }

    /**
     * Uses the same pause rule as pointerPressed. 50, 56 and 53 are the Canvas KEY_NUM2, KEY_NUM8
     * and KEY_NUM5 codes, handled alongside -1, -2 and -5/-6 for up, down and confirm, while -7
     * backs out on every page that handles it.
     */
    public final void keyPressed(final int keyCode) {
        if (GameScreen.paused) {
            GameScreen.paused = false;
            SoundManager.getInstance().resume();
        } else {
            switch (this.screenState) {
                case 0: {
                    this.handleMainKey(keyCode);
                    break;
                }
                case 1: {
                    switch (this.menuId) {
                        case 9: {
                            switch (keyCode) {
                                // On the text page, up and down scroll the text in game.util, and
                                // -7 returns to the list.
                                case -1:
                                case 50: {
                                    this.game.util.moveUp(true);
                                    return;
                                }
                                case -2:
                                case 56: {
                                    this.game.util.moveDown(true);
                                    return;
                                }
                                case -7: {
                                    this.resetToMainMenu();
                                    break;
                                }
                            }
                            break;
                        }
                        case 127: {
                            switch (keyCode) {
                                case -6:
                                case -5:
                                case 53: {
                                    // Confirming opens a web request through the platform.
                                    // Game.stopGame is then called, and the menu state is left
                                    // unchanged.
                                    this.game.midlet.WebRequest("http://portal.example/gamecms/go/jpgd");
                                    Game.stopGame();
                                    return;
                                }
                                case -7: {
                                    this.resetToMainMenu();
                                    break;
                                }
                            }
                            break;
                        }
                        case 10: {
                            switch (keyCode) {
                                case -6:
                                case -5:
                                case 53: {
                                    if (!this.promoShown) {
                                        this.promoShown = true;
                                        return;
                                    }
                                    this.game.midlet.WebRequest("http://portal.example/gamecms/go/jpgd");
                                    break;
                                }
                                case -7: {
                                    // Back returns to the list only from the title stage. On the
                                    // promo page it falls through to Game.stopGame, like the
                                    // confirm key.
                                    if (!this.promoShown) {
                                        this.resetToMainMenu();
                                        return;
                                    }
                                    break;
                                }
                                // Any other key returns without calling Game.stopGame.
                                default: {
                                    return;
                                }
                            }
                            // Reached from the confirm key, after the web request, and from -7
                            // once promoShown is set; both paths stop the game.
                            Game.stopGame();
                            break;
                        }
                        case 0: {
                            // The same gate as in pointerPressed: without a save to continue, keys
                            // on this page are ignored.
                            if (!GameConfig.continueAvailable) {
                                break;
                            }
                            this.handleOptionsKey(keyCode);
                            break;
                        }
                        case 8: {
                            if (this.game.gameScreen.handleHelpKey(keyCode)) {
                                return;
                            }
                            this.resetToMainMenu();
                            break;
                        }
                        case 3: {
                            if (this.game.gameScreen.handleSettingsKey(keyCode)) {
                                return;
                            }
                            this.resetToMainMenu();
                            if (GameScreen.isSoundOn()) {
                                SoundManager.getInstance().play("/music/mainmenu.mid");
                                return;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    switch (this.subMenuId) {
                        case 13: {
                            switch (keyCode) {
                                case -6:
                                case -5:
                                case 53: {
                                    // Confirming the second prompt hides the text helper, resets
                                    // all progress through resetGameSettings and switches scene
                                    // with the same arguments as a new game started from
                                    // handleMainKey.
                                    this.game.util.hide();
                                    this.resetGameSettings();
                                    this.game.gameScreen.switchScene((byte) 1, (byte) 6, false, true);
                                    break;
                                }
                                case -7: {
                                    // Backing out of the prompt returns to the list, not to the
                                    // two-item prompt.
                                    this.resetToMainMenu();
                                    break;
                                }
                            }
                            break;
                        }
                        case 46: {
                            switch (keyCode) {
                                case -7: {
                                    this.game.util.hide();
                                    this.game.gameScreen.switchScene((byte) 1, (byte) 3, false, true);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    public final void keyReleased(final int keyCode) {
        // Every key release calls game.util.clear, whatever the screen state.
        this.game.util.clear();
    }

    /**
     * Sound is updated every frame in all states. For page 10 in state 1 and prompt 13 in state 2,
     * menuView.resume runs on each frame that AudioPlayer.paused is false; the list and the help,
     * settings, text and two-item pages do no work here.
     */
    public final void update() {
        SoundManager.getInstance().update();
        switch (this.screenState) {
            case 0: {
                break;
            }
            case 1: {
                switch (this.menuId) {
                    case 8:
                    case 3:
                    case 0:
                    case 9: {
                        break;
                    }
                    case 10: {
                        if (!AudioPlayer.paused) {
                            this.menuView.resume();
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (this.pending) {
                            if (!AudioPlayer.paused) {
                                this.menuView.resume();
                                break;
                            }
                            break;
                        } else {
                            if (this.hasPending) {
                                break;
                            }
                            break;
                        }
                    }
                    case 1: {
                        if (this.pending) {
                            if (!AudioPlayer.paused) {
                                this.menuView.resume();
                                break;
                            }
                            break;
                        } else {
                            if (this.hasPending) {
                                break;
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case 2: {
                switch (this.subMenuId) {
                    case 13: {
                        if (!AudioPlayer.paused) {
                            this.menuView.resume();
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Drops every image and table loaded by initialize so memory can be reclaimed before
     * System.gc. Painting this screen after this call, without reloading, would hit nulls.
     */
    public final void onShow() {
        frameCounter = 0;
        this.menuTable = null;
        this.menuView = null;
        this.background = null;
        this.selectedItemImage = null;
        this.unselectedItemImage = null;
        this.characterImage = null;
        this.particles = null;
        this.random = null;
        sharedRandom = null;
        this.snowImage1 = null;
        this.snowImage2 = null;
        this.hitBoxes = null;
        this.promoImage = null;
        // Data loaded through other classes is released as well: the level map, help and settings.
        LevelMap.release();
        this.game.gameScreen.unloadHelp();
        this.game.gameScreen.releaseSettings();
        // Sound is only stopped here; onHide releases the player.
        SoundManager.getInstance().stop();
        System.gc();
    }

    public final void onHide() {
        // Releases the sound player that onShow only stopped.
        SoundManager.getInstance().release();
    }

    /**
     * Draws the background, the panel, the list from strip rows 0 onward, the sliding character,
     * the snow and the button bar, in that order. The clip is reset after the list because
     * drawMenuList leaves a one-row clip set.
     */
    private void paintMainMenu(final Graphics graphics) {
        ImageLoader.drawRegion(graphics, 0, 0, this.background.getWidth(), this.background.getHeight(), this.background, 0, 0, 20);
        this.menuView.draw(graphics, -5, 90, 640, 180);
        this.drawMenuList(graphics, 90, 0);
        ImageLoader.resetClip(graphics);
        // Moves left by the current speed and then adds one to it: from 640 at speed 20, x goes
        // 620, 599, 577 and so on until it is clamped at characterTargetX.
        this.characterX -= this.characterSpeed++;
        if (this.characterX < this.characterTargetX) {
            this.characterX = this.characterTargetX;
        }
        // Anchor 36 is BOTTOM|LEFT, so the image stands on the bottom edge at y 360 with its left
        // edge at characterX.
        graphics.drawImage(this.characterImage, this.characterX, 360, 36);
        this.drawParticles(graphics);
        ButtonBar.draw(graphics, 16711680, true, (byte) 1, false, (byte) 3);
    }

    /**
     * Up and down move selectedIndex without wrapping and keep menuId in step. Confirm moves to
     * state 1 and prepares the page for menuId; ids with no case here, such as 127, need no setup
     * and are drawn by render alone.
     */
    private void handleMainKey(final int keyCode) {
        switch (keyCode) {
            case -1:
            case 50: {
                if (this.selectedIndex <= 0) {
                    this.selectedIndex = 0;
                } else {
                    --this.selectedIndex;
                }
                this.menuId = this.menuTable[0][this.selectedIndex];
                break;
            }
            case -2:
            case 56: {
                if (this.selectedIndex >= this.menuTable[0].length - 1) {
                    this.selectedIndex = this.menuTable[0].length - 1;
                } else {
                    ++this.selectedIndex;
                }
                this.menuId = this.menuTable[0][this.selectedIndex];
                break;
            }
            case -6:
            case -5:
            case 53: {
                this.dialogChoice = 0;
                this.screenState = 1;
                switch (this.menuId) {
                    case 10: {
                        this.menuView.open();
                        break;
                    }
                    case 9: {
                        // The text area spans the full width from y 5, with as many lines as fit
                        // above the bottom bar: 360 less one line height and one pixel.
                        this.game.util.show(Game.langStrings[21], 0, 5, 640, TextRenderer.linesIn(360 - TextRenderer.getLineHeight() - 1));
                        break;
                    }
                    case 8: {
                        GameScreen.helpVisible = true;
                        break;
                    }
                    case 0: {
                        // With a save to continue, the two-item prompt opens with its first row
                        // selected; without one, progress is reset and a new game starts at once.
                        if (GameConfig.continueAvailable) {
                            this.confirmChoice = 22;
                            break;
                        }
                        this.resetGameSettings();
                        this.game.gameScreen.switchScene((byte) 1, (byte) 6, false, true);
                        break;
                    }
                    case 3: {
                        this.game.gameScreen.openSettings();
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * A tap on the highlighted row confirms it, as the confirm key does, while a tap on any other
     * row only moves the highlight, so choosing a new row takes two taps.
     */
    private void handleMainPointer(final int x, final int y) {
        for (int length = this.hitBoxes.length, i = 0; i < length; ++i) {
            if (HitTest.contains(x, y, this.hitBoxes[i][0], this.hitBoxes[i][1], this.hitBoxes[i][2], this.hitBoxes[i][3])) {
                if (this.selectedIndex == this.hitBoxes[i][4]) {
                    this.handleMainKey(-6);
                } else {
                    this.selectedIndex = this.hitBoxes[i][4];
                    this.menuId = this.menuTable[0][this.selectedIndex];
                }
            }
        }
    }

    private void resetToMainMenu() {
        this.screenState = 0;
        // screenState has to be 0 before this line, because menuTable has only row 0.
        this.menuId = this.menuTable[this.screenState][this.selectedIndex];
    }

    /**
     * The same layout as paintMainMenu, except that the list shows the two prompt rows (strip rows
     * 6 and 7) with dialogChoice highlighted, and one button-bar flag differs.
     */
    private void paintOptionsMenu(final Graphics graphics) {
        ImageLoader.drawRegion(graphics, 0, 0, this.background.getWidth(), this.background.getHeight(), this.background, 0, 0, 20);
        this.menuView.draw(graphics, -5, 90, 640, 180);
        this.drawMenuList(graphics, 90, 6);
        ImageLoader.resetClip(graphics);
        this.characterX -= this.characterSpeed++;
        if (this.characterX < this.characterTargetX) {
            this.characterX = this.characterTargetX;
        }
        graphics.drawImage(this.characterImage, this.characterX, 360, 36);
        this.drawParticles(graphics);
        ButtonBar.draw(graphics, 16711680, true, (byte) 1, true, (byte) 3);
    }

    /**
     * Up selects row 0 with confirmChoice 22 and down selects row 1 with 11, keeping dialogChoice
     * within 0..1. Confirm moves to state 2: 22 builds a new BattleScene, loads the save, resets
     * and activates the current actor and then switches scene, while 11 opens the subMenuId 13
     * dialog.
     */
    private void handleOptionsKey(final int keyCode) {
        switch (keyCode) {
            case -1:
            case 50: {
                if (this.dialogChoice <= 0) {
                    this.dialogChoice = 0;
                } else {
                    --this.dialogChoice;
                }
                this.confirmChoice = 22;
                break;
            }
            case -2:
            case 56: {
                if (this.dialogChoice >= 1) {
                    this.dialogChoice = 1;
                } else {
                    ++this.dialogChoice;
                }
                this.confirmChoice = 11;
                break;
            }
            case -6:
            case -5:
            case 53: {
                this.screenState = 2;
                switch (this.confirmChoice) {
                    case 22: {
                        // The flag is checked again here, so the save is loaded only when a
                        // continue is available; the scene switch runs either way.
                        if (GameConfig.continueAvailable) {
                            this.game.gameScreen.battleScene = new BattleScene(this.game);
                            SaveManager.loadSave();
                            BattleScene.getCurrentActor().reset();
                            BattleScene.getCurrentActor().setActive(true);
                        }
                        this.game.gameScreen.switchScene((byte) 1, (byte) 1, false, true);
                        break;
                    }
                    case 11: {
                        this.subMenuId = 13;
                        this.menuView.open();
                        break;
                    }
                }
                break;
            }
            case -7: {
                this.resetToMainMenu();
                break;
            }
        }
    }

    /**
     * Slots are walked in order, and a tap on the highlighted row confirms it. A tap on the other
     * row selects it and sets confirmChoice from the slot position: 22 for the first slot and 11
     * for the second.
     */
    private void handleOptionsPointer(final int x, final int y) {
        for (int length = this.hitBoxes.length, i = 0; i < length; ++i) {
            if (HitTest.contains(x, y, this.hitBoxes[i][0], this.hitBoxes[i][1], this.hitBoxes[i][2], this.hitBoxes[i][3])) {
                if (this.dialogChoice == this.hitBoxes[i][4]) {
                    this.handleOptionsKey(-6);
                } else {
                    switch (i) {
                        case 0: {
                            this.dialogChoice = this.hitBoxes[i][4];
                            this.confirmChoice = 22;
                            break;
                        }
                        case 1: {
                            this.dialogChoice = this.hitBoxes[i][4];
                            this.confirmChoice = 11;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts GameConfig back into a new-game state and drops the battle scene. continueAvailable
     * ends up false, so afterwards item 0 starts a new game directly instead of opening the
     * two-item prompt.
     */
    private void resetGameSettings() {
        GameConfig.continueAvailable = false;
        GameConfig.storyStep = 0;
        GameConfig.difficulty = 1;
        GameConfig.currentLevel = 0;
        GameConfig.pathTarget = -1;
        GameConfig.dialogTrigger = -1;
        // One row of three flags per level; every row after the first two is {false, true, false}.
        GameConfig.levelFlags = new boolean[][] { { true, true, true }, { true, true, false }, { false, true, false }, { false, true, false }, { false, true, false }, { false, true, false }, { false, true, false }, { false, true, false }, { false, true, false }, { false, true, false }, { false, true, false }, { false, true, false }, { false, true, false }, { false, true, false }, { false, true, false }, { false, true, false }, { false, true, false }, { false, true, false }, { false, true, false }, { false, true, false } };
        GameConfig.totalMillis = 0;
        this.game.gameScreen.battleScene = null;
    }

    /**
     * Maps an animation file and an image index to an image path. Only index 0 of
     * /menu/Mainmenu_skull.anu has one, and every other pair returns null.
     */
    public final String getImagePath(final String anu, final int index) {
        String path = null;
        if (anu.equals("/menu/Mainmenu_skull.anu")) {
            switch (index) {
                case 0: {
                    path = "/menu/mainmenu_char_2.png";
                    break;
                }
            }
        }
        return path;
    }

    /**
     * top is the top y and rowOffset the row offset into the strip images: 0 for the main list,
     * 6 for the two-item prompt, where rows 6 and 7 hold its items.
     */
    private void drawMenuList(final Graphics graphics, int top, int rowOffset) {
        final int barHeight = this.itemHeight / 3;
        final int firstRowY = top + 15;
        // How much taller a selected row is than an unselected one; half of it is taken off the y
        // of the selected row so the taller row stays centred on the slot.
        final int heightDiff = this.itemHeight - this.unselectedItemHeight;
        // Rows are placed 2 pixels apart.
        final int rowStep = this.itemHeight + 2;
        int length = this.menuTable[0].length;
        int selected = this.selectedIndex;
        if (rowOffset == 6) {
            length = 2;
            selected = this.dialogChoice;
        }
        // number of rows that fit in the visible area
        int visibleCount = length;
        for (int i = 0; i < length; ++i) {
            // A row is hidden when its bottom would pass y = top*3. With top 90, that limit is 270.
            // visibleCount ends at the first row index that overflows.
            if (firstRowY + i * rowStep + this.itemHeight > top * 3) {
                visibleCount = i;
                break;
            }
        }
        // With top 90 and itemHeight 50, firstRowY is 105 and rowStep is 52, and row bottoms fall
        // at 155, 207, 259 and 311, so visibleCount is 3. Selecting index 4 then gives pageRow 1
        // and pageStart 3, so indices 3 to 5 are shown with the selection in slot 1.
        for (int j = 0; j < visibleCount; ++j) {
            final int pageRow = selected % visibleCount;
            final int pageStart = selected - pageRow;
            // Shifts the strip up so that strip row pageStart lands on slot 0; adding j*2 below
            // accounts for the gaps, so strip row pageStart+j falls at firstRowY + j*rowStep
            // inside the clip.
            final int stripY = firstRowY - pageStart * this.itemHeight;
            if (j == pageRow) {
                // The highlight bar spans the full 640 width and is centred on the row, then
                // raised by half of heightDiff like the row itself.
                ImageLoader.fillBar(graphics, 4790050, 0, firstRowY + j * rowStep + (this.itemHeight - barHeight) / 2 - (heightDiff >> 1), 640, barHeight);
                graphics.setClip(this.itemWidth / 4, firstRowY + j * rowStep - (heightDiff >> 1), this.itemWidth, this.itemHeight);
                graphics.drawImage(this.selectedItemImage, this.itemWidth / 4, stripY + j * 2 - (heightDiff >> 1) - rowOffset * this.itemHeight, 20);
            } else if (pageStart + j < length) {
                graphics.setClip(this.itemWidth / 4, firstRowY + j * rowStep, this.itemWidth, this.unselectedItemHeight);
                graphics.drawImage(this.unselectedItemImage, this.itemWidth / 4, stripY + j * (heightDiff + 2) - rowOffset * this.unselectedItemHeight, 20);
            }
            // When the row count has changed, as between the six-item list and the two prompt
            // rows, the array is replaced instead of filled, and the remaining boxes are written
            // on the next paint.
            if (this.hitBoxes.length == length) {
                this.hitBoxes[j][0] = this.itemWidth / 4;
                this.hitBoxes[j][1] = firstRowY + j * rowStep;
                this.hitBoxes[j][2] = this.itemWidth;
                this.hitBoxes[j][3] = this.itemHeight;
                // Holds the list index, not the slot number, so the pointer handlers can compare
                // it directly with selectedIndex or dialogChoice.
                this.hitBoxes[j][4] = pageStart + j;
            } else {
                this.hitBoxes = new int[length][5];
            }
        }
        // The main list only: when items do not all fit, one arrow is drawn from the right half of
        // arrowImage, above the first row once the selection is past the first page and below the
        // last visible row otherwise.
        if (rowOffset != 6 && this.menuTable[0].length > visibleCount) {
            if (this.selectedIndex > visibleCount - 1) {
                ImageLoader.drawRegion(graphics, this.arrowImage, this.arrowImage.getWidth() / 2, 0, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight(), 0, 10, top + 7, 20);
            } else {
                ImageLoader.drawRegion(graphics, this.arrowImage, this.arrowImage.getWidth() / 2, 0, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight(), 3, 10, top + 7 + (visibleCount - 1) * rowStep + rowStep / 2, 20);
            }
        }
    }

    /**
     * Every third call spawns a particle with one of the two snow images picked at random, and the
     * Particle constructor adds itself to the list. Every particle is then drawn and moved, and
     * one whose x or y has gone below 0 is removed.
     */
    private void drawParticles(final Graphics graphics) {
        ++frameCounter;
        if (frameCounter % 3 == 0) {
            if (this.random.nextInt() % 2 == 0) {
                new Particle(this, this.particles, this.snowImage1);
            } else {
                new Particle(this, this.particles, this.snowImage2);
            }
        }
        for (int i = 0; i < this.particles.size(); ++i) {
            (this.currentParticle = (Particle)this.particles.elementAt(i)).draw(graphics);
            if (this.currentParticle.x < 0 || this.currentParticle.y < 0) {
                this.currentParticle = null;
                this.particles.removeElementAt(i);
            }
        }
    }

    public static Random getSharedRandom() {
        return MainMenuScreen2.sharedRandom;
    }

    public static Random setSharedRandom(final Random sharedRandom) {
        // Returns the value it has just stored.
        return MainMenuScreen2.sharedRandom = sharedRandom;
    }
}
