package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hero. What lasts between battles is static and is saved (level, experience, stats, gold,
 * magic, weapons, potions, quick slots, rewards); what belongs to one battle is per instance
 * (hp, pose, the death fade).
 */
public class HeroActor extends Actor2 {

    // ------------------------------------------------------------------------------ lasting state

    /**
     * Cumulative experience: going from level L to L + 1 takes expTable[L] - expTable[L - 1].
     * The last span is a cap nobody reaches, so expTable[level] is always in range.
     */
    public static final int[] expTable = new int[100];

    static {
        // expTable[L] = expTable[L - 1] + 100 L + 200. Example: [1] = 300, [2] = 700, [3] = 1200.
        for (int level = 1; level < expTable.length - 1; level++) {
            expTable[level] = expTable[level - 1] + 100 * level + 200;
        }
        // The last span is 9000000, far above any other step.
        expTable[expTable.length - 1] = expTable[expTable.length - 2] + 9000000;
    }

    /**
     * [0] max HP, [1] max MP, [2] attack, [3] hit, [4] defence, [5] dodge, [6] critical,
     * [7] speed, [8] level, [9] experience still needed for the next level, [10] free points,
     * [11] gold, [12] MP, [13..17] experience of the five magics.
     */
    private static final int[] stats = new int[18];

    /** Hero stats at a new game, [0..7]. */
    private static final int[] START_STATS = {100, 50, 10, 10, 5, 5, 5, 5};

    /**
     * One row per magic: {hero level that opens it, power, then the magic experience at which
     * magic levels 1, 2, 3 and 4 begin}.
     */
    private static final short[][] levelTable = {
        {1, 20, 0, 200, 600, 1500},
        {3, 30, 0, 300, 900, 2000},
        {6, 45, 0, 400, 1200, 2500},
        {10, 60, 0, 500, 1500, 3000},
        {15, 90, 0, 600, 1800, 4000}
    };

    /** MP cost of each magic. */
    public static final int[] magicCosts = {10, 15, 20, 30, 40};

    /** The magic in the three quick slots (keys '*', '0', '#'), -1 = empty. */
    public static byte quickSlotLeft = -1;
    public static byte quickSlotMiddle = 0;
    public static byte quickSlotRight = -1;

    /** The seven rewards of the special levels (texts 93..99). */
    public static final boolean[] rewardFlags = new boolean[7];

    /** Direction: 0 or 1, the block of 13 actions used in wukong.aej. */
    public static int facing = 0;

    /** Cell of Hero_Face (3 x 2) shown in the HUD, 0 = none. */
    public static int faceFrame = 0;

    /** The hero's weapons, and the one in hand (always one of them once placed). */
    public static ItemData inventory;
    public static SkillEntry equippedWeapon;

    /** The two potions of the village shop (keys '7' and '9'). */
    public static SkillBook skillBook;

    /** Result counters of the level being fought: scored x20 and x30 (set by the battle). */
    static int kills;
    static int bestCombo;

    // ------------------------------------------------------------------------------ battle state

    public Game game;

    /**
     * Pose: 0 free (standing or walking), 2..6 casting magic 0..4 (BattleScene is paused and
     * shows endingDialog), 7 attacking, 8 hurt, 9 drinking a potion, 12 dying, 13 dead (the
     * screen fades out, then the lose dialog opens).
     */
    public int actionState = 0;

    /** Death fade: the captured screen (ARGB 640 x 360) and its alpha 0..255. */
    public int[] fadeImage = null;
    public int fadeAlpha = 0;

    /** The five magic icons, one 14 px row each. */
    public Image magicIcons;

    /** The seven reward icons, 14 px cells, three per row. */
    public Image rewardIcons;

    // The action of wukong.aej being played (base of the block of 13, see facing) and its start on
    // the level clock; the swing's hit is dealt once; hits landed since the hero was last hurt; the
    // battle keys held on the previous frame (to act on presses only).
    private int action = 1;
    private long actionStart = 0L;
    private boolean hitDone = false;
    private int combo = 0;
    private int lastKeys = 0;

    public HeroActor(Game game) {
        this.game = game;
        try {
            // If an icon fails to load, it stays null and only a log line is written.
            magicIcons = Image.createImage("/menu/Icon_Magic.png");
            rewardIcons = Image.createImage("/menu/Icon_Reward.png");
        } catch (IOException e) {
            Game.log("HeroActor: " + e);
        }
    }

    // ------------------------------------------------------------------------------ level, stats

    public static int[] getStats() {
        return stats;
    }

    public static int getLevel() {
        return stats[8];
    }

    public static void setLevel(int level) {
        stats[8] = level;
    }

    public static int getPoints() {
        return stats[10];
    }

    public static void setPoints(int points) {
        stats[10] = points;
    }

    public static int getGold() {
        return stats[11];
    }

    public static void setGold(int gold) {
        stats[11] = gold;
    }

    public static int getMp() {
        return stats[12];
    }

    public static void setMp(int mp) {
        // MP is always kept within 0..max MP.
        stats[12] = Math.max(0, Math.min(mp, getMaxMp()));
    }

    public static int getMaxMp() {
        return stats[1];
    }

    public static int getKills() {
        return kills;
    }

    public static int getBestCombo() {
        return bestCombo;
    }

    /** Attack, defence and critical with the weapon in hand. */
    public static int getAttack() {
        // equippedWeapon must be set; resetStats and read always set it.
        return stats[2] + equippedWeapon.atk;
    }

    public static int getDefense() {
        return stats[4] + equippedWeapon.def;
    }

    public static int getCritical() {
        return stats[6] + equippedWeapon.critical;
    }

    // ------------------------------------------------------------------------------ magic

    public static short[][] getLevelTable() {
        return levelTable;
    }

    /** Level 1..4 of magic m, from its experience stats[13 + m]. */
    public static int getLevel(int m) {
        int level = 1;
        // Column 2 is never tested; level 1 is the start. Example: magic 0 with 650 experience is
        // level 3 (650 >= 600, but below 1500).
        while (level < 4 && stats[13 + m] >= levelTable[m][2 + level]) {
            level++;
        }
        return level;
    }

    /** Magic m opens at the hero level in column 0 of its row. */
    public static boolean isMagicLocked(int m) {
        return getLevel() < levelTable[m][0];
    }

    // ------------------------------------------------------------------------------ weapons

    /** Records the weapon put in hand (equippedWeapon is already set to it). */
    public static void setSkill(int itemId) {
        // An id that is not in the inventory leaves the weapon in hand unchanged.
        if (equippedWeapon != null && equippedWeapon.itemId == itemId) {
            return;
        }
        for (int i = 0; i < inventory.items.size(); i++) {
            if (inventory.get(i).itemId == itemId) {
                equippedWeapon = inventory.get(i);
                return;
            }
        }
    }

    // ------------------------------------------------------------------------------ new game, save

    /** A new hero: level 1, the start stats, the first weapon in hand, no potions, no rewards. */
    public void resetStats() {
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        // Everything is zeroed first, so stats 8..17 do not keep values from an earlier game.
        System.arraycopy(START_STATS, 0, stats, 0, START_STATS.length);
        stats[8] = 1;
        // Experience needed to reach level 2: 300.
        stats[9] = expTable[1] - expTable[0];
        stats[12] = stats[1];
        inventory = new ItemData();
        equippedWeapon = new SkillEntry(0);
        // The starting weapon is in the inventory, so write() finds its index.
        inventory.add(equippedWeapon);
        skillBook = new SkillBook();
        quickSlotLeft = -1;
        quickSlotMiddle = 0;
        quickSlotRight = -1;
        for (int i = 0; i < rewardFlags.length; i++) {
            rewardFlags[i] = false;
        }
        facing = 0;
        faceFrame = 0;
        reset();
    }

    /** Writes the lasting state (SaveManager.save). */
    static void write(DataOutputStream out) throws IOException {
        // The save layout must match read() exactly: 18 stat ints, 3 slot bytes, 7 reward
        // booleans, the weapon count and ids, the hand index, the hand id, then the potion counts.
        for (int i = 0; i < stats.length; i++) {
            out.writeInt(stats[i]);
        }
        out.writeByte(quickSlotLeft);
        out.writeByte(quickSlotMiddle);
        out.writeByte(quickSlotRight);
        for (int i = 0; i < rewardFlags.length; i++) {
            out.writeBoolean(rewardFlags[i]);
        }
        out.writeInt(inventory.items.size());
        for (int i = 0; i < inventory.items.size(); i++) {
            out.writeInt(inventory.get(i).itemId);
        }
        // indexOf gives -1 when the weapon in hand is not in the inventory; its id is written next
        // so read() can rebuild it.
        out.writeInt(inventory.items.indexOf(equippedWeapon));
        out.writeInt(equippedWeapon.itemId);
        for (int i = 0; i < skillBook.counts.length; i++) {
            out.writeInt(skillBook.counts[i]);
        }
    }

    /** Reads what write() wrote (SaveManager.loadSave). */
    static void read(DataInputStream in) throws IOException {
        for (int i = 0; i < stats.length; i++) {
            stats[i] = in.readInt();
        }
        quickSlotLeft = in.readByte();
        quickSlotMiddle = in.readByte();
        quickSlotRight = in.readByte();
        for (int i = 0; i < rewardFlags.length; i++) {
            rewardFlags[i] = in.readBoolean();
        }
        inventory = new ItemData();
        for (int i = in.readInt(); i > 0; i--) {
            inventory.add(new SkillEntry(in.readInt()));
        }
        int equipped = in.readInt();
        int equippedId = in.readInt();
        // With an index, the hand weapon is the inventory object itself, so the next save's
        // indexOf finds it again.
        equippedWeapon = equipped >= 0 ? inventory.get(equipped) : new SkillEntry(equippedId);
        skillBook = new SkillBook();
        for (int i = 0; i < skillBook.counts.length; i++) {
            skillBook.counts[i] = in.readInt();
        }
    }

    // ------------------------------------------------------------------------------ battle

    /** Battle values rebuilt from the lasting state: full HP and MP, no pose, no fade. */
    public void reset() {
        maxHp = stats[0];
        hp = maxHp;
        // MP is refilled with every reset, not only on a new game.
        stats[12] = getMaxMp();
        actionState = 0;
        fadeAlpha = 0;
        fadeImage = null;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Places the hero at the start of a level and clears the level's result counters and the keys
     * still held from the last screen (the key that confirmed a result is released elsewhere).
     */
    public void initPosition(long time, int position) {
        InputState.clear();
        x = 120 + position;
        // Starts inside the hero's walking band, 235..295.
        y = 265;
        facing = 0;
        faceFrame = 0;
        setAction(1, time);
        combo = 0;
        lastKeys = 0;
        maxHp = stats[0];
        hp = maxHp;
        actionState = 0;
        fadeAlpha = 0;
        fadeImage = null;
        kills = 0;
        bestCombo = 0;
    }

    // The battle keys as InputState masks: the arrows (and 2, 8, 4, 6) and fire (and 5).
    private static final int UP = 1 | 64;
    private static final int DOWN = 2 | 4096;
    private static final int LEFT = 4 | 256;
    private static final int RIGHT = 8 | 1024;
    private static final int FIRE = 262144 | 512;

    /**
     * Input, movement, attacks, magic, potions and death of the hero, once a frame. Fire held
     * attacks and chains the combo (actions 4..9); '*', '0' and '#' cast the magic of the left,
     * middle and right quick slot; '7' and '9' drink potion 0 (half the HP) and 1 (half the MP).
     * Walking right past the middle of the screen scrolls the map instead, unless a wave holds it.
     */
    public void updateHero(long time, Actor2[] actors) {
        BattleScene scene = game.gameScreen.battleScene;
        // Scroll speeds are zeroed every frame; they are set again only while the hero walks right
        // past the middle.
        scene.bgScrollSpeed = 0;
        scene.fgScrollSpeed = 0;
        scene.skyScrollSpeed = 0;
        // Bits: 1 fire, 2/4/8 the magic keys '*', '0', '#', 16/32 the potion keys '7', '9'.
        int held = (InputState.isHeld(FIRE) ? 1 : 0) | (InputState.isHeld(16384) ? 2 : 0) | (InputState.isHeld(16) ? 4 : 0)
                | (InputState.isHeld(32768) ? 8 : 0) | (InputState.isHeld(2048) ? 16 : 0) | (InputState.isHeld(8192) ? 32 : 0);
        // pressed holds only the keys that went down this frame. Magic and potions act on a press;
        // fire acts while held.
        int pressed = held & ~lastKeys;
        lastKeys = held;
        int t = (int) (time - actionStart);
        // Tested for the current action of the hero's facing block, before the pose changes.
        boolean done = animation.isFinished(action + 13 * facing, t);
        switch (actionState) {
            case 13:
                // The lose dialog opens only once fadeAlpha reaches 255.
                if (fadeAlpha >= 255) {
                    scene.loseDialogOpen = true;
                }
                return;
            case 12:
                if (done) {
                    actionState = 13;
                    // The screen is captured once, when the death animation ends.
                    fadeImage = ImageLoader.captureScreen(0, 0, 640, 360);
                    fadeAlpha = 0;
                }
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if (done) {
                    // The magic hits only when the cast animation ends; then the scene is
                    // unpaused.
                    castMagic(actionState - 2, time, actors);
                    scene.paused = false;
                    stand(time);
                }
                return;
            case 7:
                // The swing's hit lands once, 100 ms in.
                if (!hitDone && t >= 100) {
                    hitDone = true;
                    strike(time, actors);
                }
                if (!done) {
                    return;
                }
                // While fire is held, the swing chains from action 4 to action 9, at most six
                // hits; after 9 the hero stands.
                if ((held & 1) != 0 && action < 9) {
                    hitDone = false;
                    setAction(action + 1, time);
                    return;
                }
                stand(time);
                // Falls through to the free-pose code, so a held or pressed key acts on this same
                // frame.
                break;
            case 8:
            case 9:
                if (!done) {
                    return;
                }
                stand(time);
                break;
        }

        if ((held & 1) != 0) {
            actionState = 7;
            hitDone = false;
            setAction(4, time);
            return;
        }
        for (int i = 0; i < 3; ++i) {
            int m = i == 0 ? quickSlotLeft : i == 1 ? quickSlotMiddle : quickSlotRight;
            // Bits 2, 4 and 8 are the three slots. A cast needs a set slot, an unlocked magic and
            // enough MP, which is spent at the start; only the first slot that qualifies casts.
            if ((pressed & (2 << i)) != 0 && m != -1 && !isMagicLocked(m) && getMp() >= magicCosts[m]) {
                setMp(getMp() - magicCosts[m]);
                actionState = 2 + m;
                faceFrame = 3;
                setAction(11, time);
                scene.paused = true;
                scene.endingDialog = new DialogBox(EffectCache.magic);
                scene.endingDialog.start(0, 1);
                return;
            }
        }
        for (int i = 0; i < 2; ++i) {
            // Both -1 (never bought) and 0 fail the test.
            if ((pressed & (16 << i)) != 0 && skillBook.counts[i] > 0) {
                skillBook.counts[i]--;
                if (i == 0) {
                    // Heals half the max HP, capped: with max 100 and 70 hp, the hero is back at
                    // 100.
                    hp = Math.min(maxHp, hp + maxHp / 2);
                } else {
                    setMp(getMp() + getMaxMp() / 2);
                }
                actionState = 9;
                setAction(3, time);
                return;
            }
        }

        int dx = (InputState.isHeld(RIGHT) ? 1 : 0) - (InputState.isHeld(LEFT) ? 1 : 0);
        int dy = (InputState.isHeld(DOWN) ? 1 : 0) - (InputState.isHeld(UP) ? 1 : 0);
        // Example: speed stat 5 and weapon spd 0 give 6 + 5 / 3 = 7.
        int speed = 6 + (stats[7] + equippedWeapon.spd) / 3;
        if (dx != 0) {
            // facing 0 is right, 1 is left.
            facing = dx > 0 ? 0 : 1;
        }
        // Past x 320, walking right moves the layers instead: at speed 7 the ground moves 7, the
        // foreground 10 and the sky 3.
        if (dx > 0 && x >= 320 && !scene.scrollFrozen) {
            scene.bgScrollSpeed = speed;
            scene.fgScrollSpeed = speed + (speed >> 1);
            scene.skyScrollSpeed = speed >> 1;
        } else {
            x = Math.max(30, Math.min(610, x + dx * speed));
        }
        // Vertical speed is half the speed, rounded up.
        y = Math.max(235, Math.min(295, y + dy * ((speed + 1) >> 1)));
        int walk = dx != 0 || dy != 0 ? 10 : 1;
        // The action is only set when it changes, so the looping walk is not restarted every
        // frame.
        if (action != walk) {
            setAction(walk, time);
        }
    }

    private void setAction(int a, long time) {
        action = a;
        actionStart = time;
    }

    private void stand(long time) {
        actionState = 0;
        faceFrame = 0;
        setAction(1, time);
    }

    /**
     * The swing's hit: every living enemy just ahead on the hero's line takes the hero's attack,
     * stronger for the later hits of the combo and doubled on a critical.
     */
    private void strike(long time, Actor2[] actors) {
        boolean landed = false;
        for (int i = 0; i < actors.length; ++i) {
            Actor2 e = actors[i];
            if (e == null || !e.isAlive()) {
                continue;
            }
            int ahead = facing == 0 ? e.x - x : x - e.x;
            // Reach is from 10 px behind to 90 px ahead, within 20 px vertically.
            if (ahead >= -10 && ahead <= 90 && Math.abs(e.y - y) <= 20) {
                // Later hits are stronger: action 4 deals 100 % of the attack, action 9 deals 150
                // % (an attack of 20 gives 20, then 30).
                int attack = getAttack() * (6 + action) / 10;
                // The critical stat works as a percent chance to double the hit.
                if (RandomUtil.nextInt(1, 100) <= getCritical()) {
                    attack <<= 1;
                }
                e.damage(attack, time);
                landed = true;
            }
        }
        // The combo counts swings that hit, not the number of enemies hit.
        if (landed) {
            ++combo;
            if (combo > bestCombo) {
                bestCombo = combo;
            }
        }
    }

    /**
     * Magic m strikes with the hero's attack plus its power times its level: magic 2 (whirlwind)
     * the enemies around the hero, magic 4 (giant form) every enemy, the others those ahead.
     */
    private void castMagic(int m, long time, Actor2[] actors) {
        // Example: attack 20 plus power 20 at magic level 2 gives 60.
        int attack = getAttack() + levelTable[m][1] * getLevel(m);
        for (int i = 0; i < actors.length; ++i) {
            Actor2 e = actors[i];
            if (e == null || !e.isAlive()) {
                continue;
            }
            int ahead = facing == 0 ? e.x - x : x - e.x;
            // The other magics hit every enemy ahead of the hero, with no distance limit, and up
            // to 10 px behind.
            if (m == 4 || (m == 2 ? Math.abs(e.x - x) <= 160 : ahead >= -10)) {
                e.damage(attack, time);
            }
        }
    }

    /** An enemy's blow: its attack against the hero's defence. Casting is not interrupted. */
    public void damage(int attack, long time) {
        // A dead or casting hero takes no damage.
        if (hp <= 0 || (actionState >= 2 && actionState <= 6)) {
            return;
        }
        hp = Math.max(0, hp - Math.max(1, attack - getDefense()));
        // Any blow that gets through breaks the combo.
        combo = 0;
        if (hp == 0) {
            actionState = 12;
            faceFrame = 2;
            setAction(2, time);
        } else {
            actionState = 8;
            faceFrame = 1;
            setAction(0, time);
        }
    }

    /** An enemy died: the level's kill count, scored x20 on the result screen. */
    static void addKill() {
        ++kills;
    }

    /** The hero acts in updateHero, after the other actors. */
    public void update(long time, Actor2[] all) {
    }

    public void paint(Graphics g, long time) {
        g.setClip(0, 0, 640, 360);
        // Only standing (1) and walking (10) loop.
        animation.drawFrame(g, action + 13 * facing, time - actionStart, x, y, action == 1 || action == 10);
    }

    /** Leaving the pause menu: the key that opened it is still held in InputState. */
    public void resume() {
        InputState.clear();
    }

    public void setPaused(boolean paused) {
    }

    // ------------------------------------------------------------------------------ potions

    /**
     * The two potions sold by the village: how many the hero carries, -1 = never bought.
     */
    public static final class SkillBook {

        /** Most of one potion the hero can carry. */
        static final int MAX_COUNT = 9;

        /**
         * -1 means never bought, which is not the same as 0, bought and used up.
         */
        final int[] counts = {-1, -1};

        /** The count of potion i (-1 = never bought). */
        public int getCount(int i) {
            return counts[i];
        }

        /** Buys one potion i. */
        public void learn(int i) {
            // The first purchase goes from -1 straight to 1.
            counts[i] = counts[i] < 0 ? 1 : counts[i] + 1;
        }

        /** True while potion i is not full, so one more can be bought. */
        public boolean canLearn(int i) {
            // -1 is below the cap, so a potion that was never bought can be bought.
            return counts[i] < MAX_COUNT;
        }
    }
}
