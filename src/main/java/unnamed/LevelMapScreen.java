/*
 * Runs the world map screen, where a cursor moves between level nodes to pick a level.
 * initialize() loads the sprites, images and music while advancing the loading bar, then puts the
 * cursor on a start node. Each frame, update() repeats any held direction through keyPressed() and
 * hit-tests the cursor against the nodes, setting selectedNode, nodeSelected, nodeLocked,
 * firstNodeActive and scrollOffset. render() reads those fields to paint the nodes, the animated
 * dotted paths, the level-name panel, a sliding boss picture and the confirm or pause prompts. Key
 * and pointer handlers only move the cursor and toggle the menu flags, except that a confirm
 * inside the menu switches scene.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 世界地图界面 — 节点网格导航、关卡选择、地图滚动、Boss 揭露动画。
 */
public final class LevelMapScreen extends Screen {
    private Image hiddenStageIcon = null;             // 隐藏关卡标记图标
    /**
     * Used here only through draw, drawText, drawDialog, open and resetScroll, to paint the bottom
     * panel, the prompts and the pause dialog.
     */
    private AudioPlayer textBox = null;              // 文本框与对话框绘制
    private AnimSprite backgroundSprite = null; // 地图背景精灵
    private AnimSprite selectSprite = null; // 选中框精灵
    private AnimSprite bigMapSprite = null; // 大地图精灵
    private AnimSprite newPointSprite = null; // 新节点点精灵
    private AnimSprite levelNameSprite = null; // 关卡名精灵
    /**
     * Filled only by initNodeData(). The row count must equal GameConfig.levelFlags.length and the
     * number of level names that start at Game.langStrings[101].
     */
    private int[][] nodePositions = null; // 节点位置数据 [[x,y,type]]
    /**
     * This value is replaced by 235 in initialize() before anything is drawn.
     */
    private int mapOffsetX = 30; // 地图X偏移
    /**
     * Node y values are added to this. The text panel starts at mapOffsetY + mapHeight, which is
     * 250.
     */
    private int mapOffsetY = 35; // 地图Y偏移
    /**
     * Together with mapOffsetX this sets the pointer hit rectangle and the keyboard clamp. Cursor
     * x stays between 235 and 235 + 185 - 5 = 415.
     */
    private int mapWidth = 185; // 可视区域宽
    /**
     * Cursor y is clamped to the range 35 to 35 + 215 - 5 = 245.
     */
    private int mapHeight = 215; // 可视区域高
    /**
     * Either 0 or 20. update() sets it to 20 while a type 3 node is selected. It is subtracted
     * from every map x that is drawn, and render() slides in a boss picture only while it is above
     * 0.
     */
    private int scrollOffset = 0; // 滚动偏移
    private Image pointImage = null; // 节点与路径点图集
    /**
     * True only when the last update() found the cursor inside some node's hit box.
     */
    private boolean nodeSelected = false;
    private boolean dragging = false; // 拖动
    /**
     * Set by update() when the selected node's levelFlags[...][0] is false. Confirm is then
     * refused, and the panel shows a locked message instead of the menu.
     */
    private boolean nodeLocked = false; // 锁定(需先通关)
    /**
     * Set only when node 0 is selected and unlocked. Confirm then goes to scene 2 instead of
     * starting a level.
     */
    private boolean firstNodeActive = false;
    /**
     * True while the confirm prompt or the pause dialog is up. Cursor movement and map taps are
     * ignored while it is set.
     */
    private boolean menuOpen = false; // 选中菜单
    /**
     * Opened and closed by command -7. While it is set, confirm leaves the map through scene 1, 0.
     */
    private boolean pauseShown = false;
    /**
     * Replayed by update() every frame while dragging is true. A value of 0 matches no case in
     * keyPressed, so a held touch does not move the cursor.
     */
    private int lastCommand = 0; // 上次按键命令
    private int selectedNode = 0; // 选中节点
    private AnimSprite bossSprite = null; // Boss揭露精灵
    private int touchX = 0; // 触摸指针X
    private int touchY = 0; // 触摸指针Y
    /**
     * initNodeData() changes this to 70, so the panel covers y 250 to 320.
     */
    private int listHeight = 50; // 底部文本框高
    /**
     * Five boss pictures. render() picks one by selected node: 2, 7, 11, 16 and 19 use indexes 0
     * to 4.
     */
    private Image[] bossImages = null; // Boss图片数组
    /**
     * Grows by 20 each frame up to the width of bossImages[0], whichever boss is shown. It is
     * reset to 0 whenever no node is selected, so each new selection slides in again.
     */
    private int bossRevealWidth = 0;
    /**
     * Offset from 0 to 5 that lifts a type 3 path target, so it bobs up and down.
     */
    private int animFrame = 0;
    /**
     * False for the first render() after initialize(). That frame only computes the step values;
     * dots are drawn from the next frame on.
     */
    private boolean line1Started = false;
    /**
     * Number of dot positions along the path. It is at least 2 once computed, so the divisions
     * that follow never divide by zero.
     */
    private int segmentCount1 = 0; // 线1 点数
    /**
     * Pixels moved per dot along x and y. Direction is stored apart from these, in dirX1 and
     * dirY1.
     */
    private int stepX1 = 0;
    private int stepY1 = 0;
    /**
     * Grows by 2 each frame up to 2 * segmentCount1, then wraps to 0. This makes the dotted line
     * grow one dot per frame and then restart.
     */
    private int dotIndex1 = 0;
    /**
     * -1 when the target lies left of the source. Any other case gives +1, and the switch in
     * render() handles only these two values.
     */
    private int dirX1 = 1;
    private int dirY1 = 1;
    /**
     * The second path mirrors the first one. It runs from GameConfig.dialogSource to
     * GameConfig.dialogTrigger.
     */
    private boolean line2Started = false;
    private int segmentCount2 = 0;
    private int stepX2 = 0;
    private int stepY2 = 0;
    private int dotIndex2 = 0;
    private int dirX2 = 1;
    private int dirY2 = 1;

    public LevelMapScreen(Game game) {
        super(game);
    }

    /**
     * Each transition.tick() moves the loading bar forward. finish() must come last, so the screen
     * becomes visible only when every field it paints has been set. Any exception while loading
     * resources is only printed, and the method continues with the fields that were filled.
     */
    public final void initialize() {
        try {
            // Must run first, because the cursor placement below indexes nodePositions.
            this.initNodeData();
            this.game.gameScreen.transition.tick();
            // getImagePath() below supplies the image sheet for each .anu path loaded here.
            this.backgroundSprite = new AnimSprite(ResourceLoader.load("/levelmap/BackGround.anu", false, this), 320, 360);
            this.backgroundSprite.setAction(0);
            this.backgroundSprite.loopCount = -1;
            this.game.gameScreen.transition.tick();
            this.selectSprite = new AnimSprite(ResourceLoader.load("/levelmap/select.anu", false, this), 320, 180);
            this.selectSprite.setAction(0);
            this.selectSprite.loopCount = -1;
            this.game.gameScreen.transition.tick();
            this.bigMapSprite = new AnimSprite(ResourceLoader.load("/levelmap/bigmap.anu", false, this), 320, 180);
            this.bigMapSprite.setAction(0);
            this.bigMapSprite.loopCount = -1;
            this.game.gameScreen.transition.tick();
            this.newPointSprite = new AnimSprite(ResourceLoader.load("/levelmap/newPoint.anu", true, this), 320, 180);
            this.newPointSprite.setAction(0);
            this.newPointSprite.loopCount = -1;
            this.game.gameScreen.transition.tick();
            this.levelNameSprite = new AnimSprite(ResourceLoader.load("/levelmap/levelname.anu", false, this), 320, 180);
            this.levelNameSprite.setAction(0);
            this.levelNameSprite.loopCount = -1;
            this.game.gameScreen.transition.tick();
            this.bossSprite = new AnimSprite(ResourceLoader.load("/levelmap/BossBG.anu", false, this), 320, 180);
            this.bossSprite.setAction(0);
            this.bossSprite.loopCount = -1;
            this.game.gameScreen.transition.tick();
            this.pointImage = ImageLoader.load("/levelmap/UI_map1.png");
            this.hiddenStageIcon = ImageLoader.load("/menu/Icon_HiddenStage.png");
            this.game.gameScreen.transition.tick();
            this.bossImages = new Image[]{ImageLoader.load("/levelmap/B_bajie.png"), ImageLoader.load("/levelmap/B_baigujing.png"), ImageLoader.load("/levelmap/B_honghaier.png"),
                    ImageLoader.load("/levelmap/B_niumowang.png"), ImageLoader.load("/levelmap/B_rulai.png")};
            this.game.gameScreen.transition.tick();
            // Music starts last inside the try block, so if any earlier load throws, the music is
            // not started.
            SoundManager.getInstance().play("/music/bigmap.mid");
            this.game.gameScreen.transition.tick();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Created outside the try block, so the panel renderer exists even when resource loading
        // failed.
        this.game.gameScreen.transition.tick();
        this.textBox = new AudioPlayer(this.game);
        this.game.gameScreen.transition.tick();
        this.mapOffsetX = 235;
        // The cursor starts on the dialog target first, then on the path target, then on the
        // current level. Adding 8 centres it on the 16-pixel node icon; node 0 at (12,168), for
        // example, gives a cursor at (255,211).
        if (GameConfig.dialogTrigger != -1) {
            this.touchX = this.mapOffsetX + this.nodePositions[GameConfig.dialogTrigger][0] + 8;
            this.touchY = this.mapOffsetY + this.nodePositions[GameConfig.dialogTrigger][1] + 8;
        } else if (GameConfig.pathTarget != -1) {
            this.touchX = this.mapOffsetX + this.nodePositions[GameConfig.pathTarget][0] + 8;
            this.touchY = this.mapOffsetY + this.nodePositions[GameConfig.pathTarget][1] + 8;
        } else {
            this.touchX = this.mapOffsetX + this.nodePositions[GameConfig.currentLevel][0] + 8;
            this.touchY = this.mapOffsetY + this.nodePositions[GameConfig.currentLevel][1] + 8;
        }

        this.game.gameScreen.transition.tick();
        // Clearing both flags makes render() compute the path steps again for the new targets.
        this.line1Started = false;
        this.line2Started = false;
        this.game.gameScreen.transition.tick();
        this.game.gameScreen.transition.finish();
    }

    public final void render(Graphics g) {
        // drawNode() and the path dots shrink the clip to small windows, so the clip is reset
        // before each full sprite is drawn.
        ImageLoader.resetClip(g);
        this.backgroundSprite.draw(g, 320, 360);
        // Draws the map centred at x = 235 + 92 - scrollOffset, with its bottom at y = 250.
        this.bigMapSprite.draw(g, this.mapOffsetX + (this.mapWidth >> 1) - this.scrollOffset, this.mapOffsetY + this.mapHeight);
        int i;
        // A type 3 path target gets no newPointSprite marker. It is shown bobbing in the node loop
        // instead.
        if (GameConfig.pathTarget != -1 && this.nodePositions[GameConfig.pathTarget][2] != 3) {
            ImageLoader.resetClip(g);
            this.newPointSprite.draw(g, this.mapOffsetX + this.nodePositions[GameConfig.pathTarget][0] - this.scrollOffset + 8, this.mapOffsetY + this.nodePositions[GameConfig.pathTarget][1] + 8);
            this.newPointSprite.nextFrame();
            if (!this.newPointSprite.finished) {
                this.newPointSprite.setAction(0);
                this.newPointSprite.loopCount = -1;
            }
        }

        if (GameConfig.dialogTrigger != -1) {
            ImageLoader.resetClip(g);
            this.newPointSprite.draw(g, this.mapOffsetX + this.nodePositions[GameConfig.dialogTrigger][0] - this.scrollOffset + 8, this.mapOffsetY + this.nodePositions[GameConfig.dialogTrigger][1] + 8);
            this.newPointSprite.nextFrame();
            if (!this.newPointSprite.finished) {
                this.newPointSprite.setAction(0);
                this.newPointSprite.loopCount = -1;
            }
        }

        // 新关卡标记的上下跳动帧 (0..5 循环)
        if (this.animFrame >= 5) {
            i = 0;
        } else {
            i = this.animFrame + 1;
        }

        this.animFrame = i;

        // Only nodes whose levelFlags[i][1] is set are drawn. Type 2 always uses icon 2. Type 3
        // bobs when it is the path target, and otherwise is drawn only while levelFlags[i][0] is
        // false. Every other type uses icon 1 when levelFlags[i][0] is set and icon 0 when it is
        // not.
        for(i = 0; i < this.nodePositions.length; ++i) {
            if (GameConfig.levelFlags[i][1]) {
                switch (this.nodePositions[i][2]) {
                    case 2:
                        this.drawNode(g, (byte)2, this.mapOffsetX + this.nodePositions[i][0] - this.scrollOffset, this.mapOffsetY + this.nodePositions[i][1]);
                        break;
                    case 3:
                        if (GameConfig.pathTarget == i) {
                            this.drawNode(g, (byte)3, this.mapOffsetX + this.nodePositions[i][0] - this.scrollOffset, this.mapOffsetY + this.nodePositions[i][1] - this.animFrame);
                        } else if (!GameConfig.levelFlags[i][0]) {
                            this.drawNode(g, (byte)3, this.mapOffsetX + this.nodePositions[i][0] - this.scrollOffset, this.mapOffsetY + this.nodePositions[i][1]);
                        }
                        break;
                    default:
                        if (GameConfig.levelFlags[i][0]) {
                            this.drawNode(g, (byte)1, this.mapOffsetX + this.nodePositions[i][0] - this.scrollOffset, this.mapOffsetY + this.nodePositions[i][1]);
                        } else {
                            this.drawNode(g, (byte)0, this.mapOffsetX + this.nodePositions[i][0] - this.scrollOffset, this.mapOffsetY + this.nodePositions[i][1]);
                        }
                }
            }
        }

        int fromNode;
        int y;
        int dx;
        int dy;
        // The path target is read here, but the node loop above has already drawn it.
        if (GameConfig.pathTarget != -1) {
            fromNode = GameConfig.pathFrom;
            // The first frame only measures the path; no dots appear on it.
            if (!this.line1Started) {
                this.line1Started = true;
                // The sign of the raw x difference picks the direction. The span is then measured
                // from the facing edges of the two 16-pixel icons.
                dx = this.nodePositions[GameConfig.pathTarget][0] - this.nodePositions[fromNode][0];
                dy = 0;
                if (dx < 0) {
                    this.dirX1 = -1;
                    // Leftward, the span runs from the source's left edge to the target's right
                    // edge. Example: source x 73 and target x 41 give 73 - 57 = 16. If the icons
                    // overlap, the raw difference is used.
                    dy = this.nodePositions[fromNode][0] - (this.nodePositions[GameConfig.pathTarget][0] + 16);
                    if (dy < 0) {
                        dy = this.nodePositions[fromNode][0] - this.nodePositions[GameConfig.pathTarget][0];
                    }
                } else {
                    this.dirX1 = 1;
                    dy = this.nodePositions[GameConfig.pathTarget][0] - (this.nodePositions[fromNode][0] + 16);
                    if (dy < 0) {
                        dy = this.nodePositions[GameConfig.pathTarget][0] - this.nodePositions[fromNode][0];
                    }
                }

                // Both centres add 8, so this is just the y difference, made positive below with
                // its sign kept in dirY1.
                y = this.nodePositions[GameConfig.pathTarget][1] + 8 - (this.nodePositions[fromNode][1] + 8);
                if (y < 0) {
                    this.dirY1 = -1;
                    y = -y;
                } else {
                    this.dirY1 = 1;
                }

                // One dot per 8 pixels of horizontal span. A mostly vertical path counts by its
                // height instead, with at least 2 dots. Example: source (41,173) and target
                // (73,170) give span 16, so 2 segments, stepX1 = 8, y = 3 and stepY1 = 1.
                this.segmentCount1 = dy / 8;
                if (this.segmentCount1 <= 1) {
                    this.segmentCount1 = y / 8;
                    if (this.segmentCount1 <= 0) {
                        this.segmentCount1 = 2;
                    }
                }

                this.stepX1 = dy / this.segmentCount1;
                this.stepY1 = y / this.segmentCount1;
            } else {
                // With 2 segments, dotIndex1 goes 0, 2, 4, 0, and so on. Every dot disappears for
                // one frame each cycle.
                if (this.dotIndex1 >= this.segmentCount1 * 2) {
                    this.dotIndex1 = 0;
                } else {
                    this.dotIndex1 += 2;
                }

                // dx / 2 makes each dot position be drawn twice. Rightward paths start at the
                // source's right edge (x + 16); leftward paths start at its left edge.
                for(dx = 0; dx < this.dotIndex1; ++dx) {
                    switch (this.dirX1) {
                        case -1:
                            // The 5x5 clip with the atlas shifted by -60 and -18 shows a single
                            // small region of pointImage. Anchor 20 is Graphics.TOP |
                            // Graphics.LEFT.
                            g.setClip(this.mapOffsetX + this.nodePositions[fromNode][0] - this.scrollOffset + dx / 2 * this.stepX1 * this.dirX1, this.mapOffsetY + this.nodePositions[fromNode][1] + 8 + dx / 2 * this.stepY1 * this.dirY1, 5, 5);
                            g.drawImage(this.pointImage, this.mapOffsetX + this.nodePositions[fromNode][0] - this.scrollOffset + dx / 2 * this.stepX1 * this.dirX1 - 60, this.mapOffsetY + this.nodePositions[fromNode][1] + 8 + dx / 2 * this.stepY1 * this.dirY1 - 18, 20);
                            break;
                        case 1:
                            g.setClip(this.mapOffsetX + this.nodePositions[fromNode][0] - this.scrollOffset + 16 + dx / 2 * this.stepX1 * this.dirX1, this.mapOffsetY + this.nodePositions[fromNode][1] + 8 + dx / 2 * this.stepY1 * this.dirY1, 5, 5);
                            g.drawImage(this.pointImage, this.mapOffsetX + this.nodePositions[fromNode][0] - this.scrollOffset + 16 + dx / 2 * this.stepX1 * this.dirX1 - 60, this.mapOffsetY + this.nodePositions[fromNode][1] + 8 + dx / 2 * this.stepY1 * this.dirY1 - 18, 20);
                            break;
                        default:
                    }
                }
            }
        }

        // Same method as the first path. The only difference is that a vertical count of 1 is also
        // raised to 2 here.
        if (GameConfig.dialogTrigger != -1) {
            fromNode = GameConfig.dialogSource;
            if (!this.line2Started) {
                this.line2Started = true;
                dx = this.nodePositions[GameConfig.dialogTrigger][0] - this.nodePositions[fromNode][0];
                dy = 0;
                if (dx < 0) {
                    this.dirX2 = -1;
                    dy = this.nodePositions[fromNode][0] - (this.nodePositions[GameConfig.dialogTrigger][0] + 16);
                    if (dy < 0) {
                        dy = this.nodePositions[fromNode][0] - this.nodePositions[GameConfig.dialogTrigger][0];
                    }
                } else {
                    this.dirX2 = 1;
                    dy = this.nodePositions[GameConfig.dialogTrigger][0] - (this.nodePositions[fromNode][0] + 16);
                    if (dy < 0) {
                        dy = this.nodePositions[GameConfig.dialogTrigger][0] - this.nodePositions[fromNode][0];
                    }
                }

                y = this.nodePositions[GameConfig.dialogTrigger][1] + 8 - (this.nodePositions[fromNode][1] + 8);
                if (y < 0) {
                    this.dirY2 = -1;
                    y = -y;
                } else {
                    this.dirY2 = 1;
                }

                this.segmentCount2 = dy / 8;
                if (this.segmentCount2 <= 1) {
                    this.segmentCount2 = y / 8;
                    if (this.segmentCount2 <= 1) {
                        this.segmentCount2 = 2;
                    }
                }

                this.stepX2 = dy / this.segmentCount2;
                this.stepY2 = y / this.segmentCount2;
            } else {
                if (this.dotIndex2 >= this.segmentCount2 * 2) {
                    this.dotIndex2 = 0;
                } else {
                    this.dotIndex2 += 2;
                }

                for(dx = 0; dx < this.dotIndex2; ++dx) {
                    switch (this.dirX2) {
                        case -1:
                            g.setClip(this.mapOffsetX + this.nodePositions[fromNode][0] - this.scrollOffset + dx / 2 * this.stepX2 * this.dirX2, this.mapOffsetY + this.nodePositions[fromNode][1] + 8 + dx / 2 * this.stepY2 * this.dirY2, 5, 5);
                            g.drawImage(this.pointImage, this.mapOffsetX + this.nodePositions[fromNode][0] - this.scrollOffset + dx / 2 * this.stepX2 * this.dirX2 - 60, this.mapOffsetY + this.nodePositions[fromNode][1] + 8 + dx / 2 * this.stepY2 * this.dirY2 - 18, 20);
                            break;
                        case 1:
                            g.setClip(this.mapOffsetX + this.nodePositions[fromNode][0] - this.scrollOffset + 16 + dx / 2 * this.stepX2 * this.dirX2, this.mapOffsetY + this.nodePositions[fromNode][1] + 8 + dx / 2 * this.stepY2 * this.dirY2, 5, 5);
                            g.drawImage(this.pointImage, this.mapOffsetX + this.nodePositions[fromNode][0] - this.scrollOffset + 16 + dx / 2 * this.stepX2 * this.dirX2 - 60, this.mapOffsetY + this.nodePositions[fromNode][1] + 8 + dx / 2 * this.stepY2 * this.dirY2 - 18, 20);
                            break;
                        default:
                    }
                }
            }
        }

        // The cursor is kept in unscrolled map coordinates, so scrollOffset is subtracted only
        // when it is drawn.
        ImageLoader.resetClip(g);
        this.selectSprite.draw(g, this.touchX - this.scrollOffset, this.touchY);
        this.selectSprite.nextFrame();
        if (!this.selectSprite.finished) {
            this.selectSprite.setAction(0);
            this.selectSprite.loopCount = -1;
        }

        // levelNameSprite's action was set to the node index in update(), so it shows that node's
        // name.
        if (this.nodeSelected) {
            ImageLoader.resetClip(g);
            this.levelNameSprite.draw(g, 320, 21);
            if (this.nodePositions[this.selectedNode][2] == 2) {
                // Placed 5 pixels from the right edge of the 640-wide screen, only for type 2
                // nodes.
                g.drawImage(this.hiddenStageIcon, 640 - this.hiddenStageIcon.getWidth() - 5, 6, 20);
            }

            // Boss pictures slide in from the right edge, because x = 640 - bossRevealWidth.
            // Example: with a width of 200 they are fully in after 10 frames.
            if (this.scrollOffset > 0) {
                this.bossRevealWidth = this.bossRevealWidth + 20 >= this.bossImages[0].getWidth() ? this.bossImages[0].getWidth() : this.bossRevealWidth + 20;
                this.bossSprite.draw(g, 640 + (this.bossImages[0].getWidth() >> 1) + 10 - this.bossRevealWidth, this.mapOffsetY + this.mapHeight);
                this.bossSprite.nextFrame();
                if (!this.bossSprite.finished) {
                    this.bossSprite.setAction(0);
                    this.bossSprite.loopCount = -1;
                }

                // These five indexes are exactly the type 3 rows of initNodeData(). Two of the
                // pictures get an extra x shift of 20 and 15.
                switch (this.selectedNode) {
                    case 2:
                        g.drawImage(this.bossImages[0], 640 - this.bossRevealWidth, this.mapOffsetY + this.mapHeight - this.bossImages[0].getHeight(), 20);
                        break;
                    case 7:
                        g.drawImage(this.bossImages[1], 640 - this.bossRevealWidth, this.mapOffsetY + this.mapHeight - this.bossImages[1].getHeight(), 20);
                        break;
                    case 11:
                        g.drawImage(this.bossImages[2], 640 - this.bossRevealWidth + 20, this.mapOffsetY + this.mapHeight - this.bossImages[2].getHeight(), 20);
                        break;
                    case 16:
                        g.drawImage(this.bossImages[3], 640 - this.bossRevealWidth, this.mapOffsetY + this.mapHeight - this.bossImages[3].getHeight(), 20);
                        break;
                    case 19:
                        g.drawImage(this.bossImages[4], 640 - this.bossRevealWidth + 15, this.mapOffsetY + this.mapHeight - this.bossImages[4].getHeight(), 20);
                        break;
                    default:
                }
            }

            this.textBox.draw(g, 0, this.mapOffsetY + this.mapHeight, 640, this.listHeight);
            String text;
            // Type 2 nodes 3, 9, 12, 15 and 18 map to strings 129 to 133. Any other type 2 node
            // uses 129. Type 3 shows its name with string 53 added. Other types show only string
            // 53, centred in red (0xFF0000).
            if (this.nodeLocked) {
                dx = this.mapOffsetY + this.mapHeight + 5;
                text = null;
                switch (this.nodePositions[this.selectedNode][2]) {
                    case 2:
                        y = 0;
                        switch (this.selectedNode) {
                            case 3:
                                y = 0;
                                break;
                            case 9:
                                y = 1;
                                break;
                            case 12:
                                y = 2;
                                break;
                            case 15:
                                y = 3;
                                break;
                            case 18:
                                y = 4;
                        }

                        text = Game.langStrings[129 + y];
                        this.textBox.drawText(g, text, -1, 5, dx, 630, this.listHeight - 10);
                        break;
                    case 3:
                        text = Game.langStrings[101 + this.selectedNode] + "(" + Game.langStrings[53] + ")";
                        this.textBox.drawText(g, text, -1, 5, dx, 630, this.listHeight - 10);
                        break;
                    default:
                        TextRenderer.drawText(g, Game.langStrings[53], 16711680, 320, this.mapOffsetY + this.mapHeight + this.listHeight / 2, 3);
                }
            } else {
                // Unlocked: shows the level name. With the menu open, the prompt is string 54 for
                // node 0 and string 52 for other nodes; the pause dialog replaces it when
                // pauseShown is set.
                dx = this.mapOffsetY + this.mapHeight + 5;
                text = Game.langStrings[101 + this.selectedNode];
                this.textBox.drawText(g, text, -1, 5, dx, 630, this.listHeight - 10);
                if (this.menuOpen) {
                    if (this.firstNodeActive) {
                        ImageLoader.drawMask(g, 0, 0, 640, 360);
                        this.textBox.draw(g, 0, 180 - TextRenderer.getLineHeight(), 640, TextRenderer.getLineHeight() * 2);
                        TextRenderer.drawText(g, Game.langStrings[54], -1, 320, 180, 3);
                        ButtonBar.draw(g, 0, true, (byte)1, true, (byte)3);
                    } else if (!this.pauseShown) {
                        ImageLoader.drawMask(g, 0, 0, 640, 360);
                        this.textBox.draw(g, 0, 180 - TextRenderer.getLineHeight(), 640, TextRenderer.getLineHeight() * 2);
                        TextRenderer.drawText(g, Game.langStrings[52], -1, 320, 180, 3);
                        ButtonBar.draw(g, 0, true, (byte)1, true, (byte)3);
                    }
                } else {
                    ButtonBar.draw(g, 255, true, (byte)8, true, (byte)3);
                }
            }
        }

        // Drawn last, so the pause dialog covers the map and the panel.
        if (this.pauseShown) {
            this.textBox.drawDialog(g, false, Game.langStrings[26] + Game.langStrings[23], 0, true, (byte)1, true, (byte)2);
        } else {
            ButtonBar.draw(g, 255, false, (byte)8, true, (byte)3);
        }

    }

    /**
     * While the game is paused, a tap only resumes play and sound and is otherwise ignored.
     */
    public final void pointerPressed(int x, int y) {
        if (GameScreen.paused) {
            GameScreen.paused = false;
            SoundManager.getInstance().resume();
        } else {
            if (this.menuOpen) {
                // With the menu open, the soft-button areas stand in for keys -6 and -7.
                if (HitTest.contains(x, y, ButtonBar.leftButtonRect[0], ButtonBar.leftButtonRect[1], ButtonBar.leftButtonRect[2], ButtonBar.leftButtonRect[3])) {
                    this.keyPressed(-6);
                    return;
                }

                if (HitTest.contains(x, y, ButtonBar.rightButtonRect[0], ButtonBar.rightButtonRect[1], ButtonBar.rightButtonRect[2], ButtonBar.rightButtonRect[3])) {
                    this.keyPressed(-7);
                    return;
                }
            } else if (!this.menuOpen && HitTest.contains(x, y, this.mapOffsetX - this.scrollOffset, this.mapOffsetY, this.mapWidth, this.mapHeight)) {
                this.dragging = true;
                this.lastCommand = 0;
                this.touchX = x + this.scrollOffset;
                this.touchY = y;
            }

        }
    }

    public final void pointerReleased(int x, int y) {
        this.dragging = false;
    }

    /**
     * Each command code comes in pairs: a negative soft or arrow code and an ASCII digit ('2',
     * '4', '5', '6', '8'). Both codes in a pair act the same. lastCommand is stored so that
     * update() can repeat a held direction every frame; a touch on the map clears it.
     */
    public final void keyPressed(int cmd) {
        if (GameScreen.paused) {
            GameScreen.paused = false;
            SoundManager.getInstance().resume();
        } else {
            this.lastCommand = cmd;
            int limit;
            switch (cmd) {
                // -7 works as a toggle. It closes an open confirm prompt, closes the pause dialog,
                // or else opens the pause dialog and sets menuOpen as well.
                case -7:
                    if (this.nodeSelected && !this.nodeLocked && this.menuOpen && !this.pauseShown) {
                        this.menuOpen = false;
                        return;
                    }

                    if (this.pauseShown) {
                        this.menuOpen = false;
                        this.pauseShown = false;
                        return;
                    }

                    this.menuOpen = true;
                    this.pauseShown = true;
                    this.textBox.open();
                    return;
                case -6:
                case -5:
                case 53:
                    // While paused, confirm leaves through scene 1, 0. Otherwise it needs an
                    // unlocked selection: the first press opens the prompt, and the second starts
                    // node 0's scene or stores selectedNode in GameConfig.currentLevel before
                    // switching.
                    if (this.pauseShown) {
                        this.game.gameScreen.switchScene((byte)1, (byte)0, false, false);
                    } else {
                        if (!this.nodeSelected || this.nodeLocked) {
                            return;
                        }

                        if (this.menuOpen) {
                            if (this.firstNodeActive) {
                                VillageScene2.stage = 0;
                                this.game.gameScreen.switchScene((byte)1, (byte)2, false, true);
                            } else {
                                GameConfig.currentLevel = this.selectedNode;
                                this.game.gameScreen.switchScene((byte)1, (byte)3, false, true);
                            }
                        } else {
                            this.menuOpen = true;
                        }
                    }
                    break;
                case -4:
                case 54:
                    // Moves the cursor 5 pixels per call, clamped to the map rectangle. Example: x
                    // 413 moving right becomes min(418, 415) = 415. dragging is set so update()
                    // repeats the move each frame until release.
                    if (!this.menuOpen) {
                        this.dragging = true;
                        limit = this.mapOffsetX + this.mapWidth - 5;
                        this.touchX = this.touchX + 5 >= limit ? limit : this.touchX + 5;
                    }
                    break;
                case -3:
                case 52:
                    if (!this.menuOpen) {
                        this.dragging = true;
                        limit = this.mapOffsetX;
                        this.touchX = this.touchX - 5 <= limit ? limit : this.touchX - 5;
                    }
                    break;
                case -2:
                case 56:
                    if (!this.menuOpen) {
                        this.dragging = true;
                        limit = this.mapOffsetY + this.mapHeight - 5;
                        this.touchY = this.touchY + 5 >= limit ? limit : this.touchY + 5;
                    }
                    break;
                case -1:
                case 50:
                    if (!this.menuOpen) {
                        this.dragging = true;
                        limit = this.mapOffsetY;
                        this.touchY = this.touchY - 5 <= limit ? limit : this.touchY - 5;
                    }
            }

        }
    }

    public final void keyReleased(int key) {
        this.dragging = false;
    }

    public final void update() {
        SoundManager.getInstance().update();
        // A held key repeats its move once per frame. The panel text scroll is reset while moving.
        if (this.dragging) {
            this.keyPressed(this.lastCommand);
            this.textBox.resetScroll();
        }

        int node;
        // Hit box is 26 x 26: the 16-pixel icon plus 5 pixels on each side. The first matching
        // node wins. Every node tested before it clears the selection state, so when no node
        // matches the state ends cleared and scrollOffset is 0.
        for(node = 0; node < this.nodePositions.length; ++node) {
            if (GameConfig.levelFlags[node][1] && HitTest.contains(this.touchX, this.touchY, this.mapOffsetX + this.nodePositions[node][0] - 5, this.mapOffsetY + this.nodePositions[node][1] - 5, 26, 26)) {
                this.selectedNode = node;
                this.nodeSelected = true;
                this.levelNameSprite.setAction(node);
                // When the key or pointer is released, the cursor snaps to the node centre. While
                // moving, it stays where it is so it can leave the node.
                if (!this.dragging) {
                    this.touchX = this.mapOffsetX + this.nodePositions[node][0] + 8;
                    this.touchY = this.mapOffsetY + this.nodePositions[node][1] + 8;
                }

                // Selecting a type 3 node shifts the map 20 pixels left and switches the
                // background to action 1, which makes room for the boss picture.
                if (this.nodePositions[node][2] == 3) {
                    this.scrollOffset = 20;
                    this.backgroundSprite.setAction(1);
                }
                break;
            }

            this.nodeSelected = false;
            this.nodeLocked = false;
            this.firstNodeActive = false;
            this.scrollOffset = 0;
            this.backgroundSprite.setAction(0);
        }

        if (this.nodeSelected) {
            // A locked node returns early, so firstNodeActive stays false for it.
            if (!GameConfig.levelFlags[this.selectedNode][0]) {
                this.nodeLocked = true;
                return;
            }

            if (!GameConfig.levelFlags[this.selectedNode][1]) {
                this.nodeSelected = false;
                return;
            }

            // Node 0 is the only node that sets firstNodeActive, and it always resets the scroll
            // and background.
            if (this.selectedNode == 0) {
                this.backgroundSprite.setAction(0);
                this.scrollOffset = 0;
                this.nodeLocked = false;
                this.firstNodeActive = true;
                return;
            }
        } else {
            // Nothing is selected, so the boss slide starts from 0 on the next selection.
            this.bossRevealWidth = 0;
        }
    }

    /**
     * Drops every reference and clears the resource cache, so the next screen can reclaim the
     * memory. initialize() must run again before this screen is painted.
     */
    public final void onShow() {
        this.nodePositions = null;
        this.textBox = null;
        this.hiddenStageIcon = null;
        this.backgroundSprite = null;
        this.selectSprite = null;
        this.bigMapSprite = null;
        this.levelNameSprite = null;
        this.newPointSprite = null;
        this.pointImage = null;
        this.bossSprite = null;
        this.bossImages = null;
        ResourceLoader.release();
        SoundManager.getInstance().release();
        System.gc();
    }

    public final void onHide() {
        // Pauses only the music. The resource fields stay loaded.
        SoundManager.getInstance().pause();
    }

    /**
     * Each type shows a fixed window of the pointImage atlas by moving the image under the clip.
     * Types 0 to 2 use a 16 x 16 window at atlas x 17, 0 and 59; type 3 uses a 13 x 12 window at
     * atlas (34, 2).
     */
    private void drawNode(Graphics g, byte type, int x, int y) {
        switch (type) {
            case 0:
                g.setClip(x, y, 16, 16);
                g.drawImage(this.pointImage, x - 17, y, 20);
                break;
            case 1:
                g.setClip(x, y, 16, 16);
                g.drawImage(this.pointImage, x, y, 20);
                break;
            case 2:
                g.setClip(x, y, 16, 16);
                g.drawImage(this.pointImage, x - 59, y, 20);
                break;
            case 3:
                g.setClip(x, y, 13, 12);
                g.drawImage(this.pointImage, x - 34, y - 2, 20);
        }

    }

    private void initNodeData() {
        // Each row is {x, y, type}, measured from (mapOffsetX, mapOffsetY). render(), update() and
        // the boss and hidden-stage tables index these 20 rows by position.
        this.nodePositions = new int[][]{{12, 168, 1}, {41, 173, 0}, {73, 170, 3}, {70, 190, 2}, {105, 170, 0}, {137, 173, 0}, {156, 150, 0}, {147, 130, 3}, {108, 130, 0}, {107, 105, 2}, {71, 134, 0}, {36, 124, 3}, {32, 84, 2}, {77, 96, 0}, {115, 78, 0}, {147, 78, 2}, {137, 51, 3}, {99, 44, 0}, {70, 37, 2}, {34, 30, 3}};
        // 另一套节点坐标，未被使用
        int[][] altNodePositions = new int[][]{{12, 138, 1}, {41, 143, 0}, {70, 130, 3}, {70, 145, 2}, {105, 140, 0}, {137, 143, 0}, {156, 120, 0}, {140, 100, 3}, {108, 105, 0}, {107, 82, 2}, {75, 104, 0}, {36, 94, 3}, {32, 60, 2}, {70, 75, 0}, {115, 60, 0}, {145, 58, 2}, {142, 32, 3}, {100, 25, 0}, {70, 10, 2}, {34, 28, 3}};
        // Taller panel; it is used as the box height and, less 10, as the text height.
        this.listHeight = 70;
    }

    /**
     * Called with an animation path and a variant index, it returns the image sheet to use. Any
     * other path or variant gives null; for example, bigmap.anu with variant 1 gives UI_map2.png.
     */
    public final String getImagePath(String originalPath, int variant) {
        String resolvedPath = null;
        if (originalPath.equals("/levelmap/BackGround.anu")) {
            switch (variant) {
                case 0:
                    resolvedPath = "/levelmap/UI_map3.png";
                    break;
                case 1:
                    resolvedPath = "/menu/UI_01.png";
            }
        } else if (originalPath.equals("/levelmap/select.anu")) {
            resolvedPath = "/levelmap/UI_Map4.png";
        } else if (originalPath.equals("/levelmap/BossBG.anu")) {
            resolvedPath = "/levelmap/UI_map3_fire.png";
        } else if (originalPath.equals("/levelmap/newPoint.anu")) {
            resolvedPath = "/levelmap/UI_map1.png";
        } else if (originalPath.equals("/levelmap/bigmap.anu")) {
            switch (variant) {
                case 0:
                    resolvedPath = "/levelmap/UI_map_bg.png";
                    break;
                case 1:
                    resolvedPath = "/levelmap/UI_map2.png";
            }
        } else if (originalPath.equals("/levelmap/levelname.anu")) {
            switch (variant) {
                case 0:
                    resolvedPath = "/levelmap/text_map_name.png";
                    break;
                case 1:
                    resolvedPath = "/menu/g_num_5.png";
            }
        } else if (originalPath.equals("/menu/dialog.anu")) {
            resolvedPath = "/menu/dialog_material.png";
        }

        return resolvedPath;
    }
}
