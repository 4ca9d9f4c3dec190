package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A battle entity: state 0 is the hero (HeroActor), state 1 an enemy that LevelData makes from a
 * template of EnemyData.enemies and a row of EnemyData.statTable. An enemy walks up to the hero,
 * attacks in range, loses hp to the hero's blows and, at 0 hp, plays its death and disappears.
 * Enemy actions in the .aej: 0 idle, 1 walk, 2 attack, 3 hurt, 4 die; plus 5 when facing right.
 */
public class Actor2 {
    public boolean active = false;
    public int state = 0;
    public Actor animation = null;

    // Feet position on the screen, hp, and facing (0 left, 1 right).
    public int x = 0;
    public int y = 0;
    public int hp = 0;
    public int maxHp = 0;
    public int dir = 0;

    // Enemy: its row of /data/enemy.dat (maxHp attack defence speed gold nameFrame boss range
    // cooldownMs dropWeaponId dropChancePercent), mode (0 free, 1 attacking, 2 hurt, 3 dying), action and timers.
    private int[] stats = null;
    private int mode = 0;
    private int action = 0;
    private long actionStart = 0L;
    private long lastAttack = 0L;
    private boolean hitDone = false;

    public Actor2() {
    }

    /** An enemy of row id of the stat table, drawn with EnemyData.enemies[template]. A boss shows the boss bar. */
    public Actor2(int id, int template, int x, int y, long time) {
        state = 1;
        active = true;
        animation = EnemyData.enemies[template];
        stats = EnemyData.statTable[id];
        this.x = x;
        this.y = y;
        // Enemies always start at full hp, stats[0].
        hp = maxHp = stats[0];
        // The first attack waits a full cooldown, stats[8], from the enemy's creation.
        lastAttack = time;
        setAction(0, time);
        if (stats[6] == 1) {
            BattleScene.bossBarActive = true;
            BattleScene.bossDefeated = false;
            BattleScene.bossHp = hp;
            BattleScene.bossMaxHp = maxHp;
        }
    }

    private void setAction(int a, long time) {
        action = a;
        actionStart = time;
    }

    public void paint(Graphics g, long time) {
        if (animation == null) {
            return;
        }
        g.setClip(0, 0, 640, 360);
        // Only idle and walk (actions 0 and 1) loop; attack, hurt and die hold their last frame.
        animation.drawFrame(g, action + 5 * dir, time - actionStart, x, y, action < 2);
    }

    /** The enemy's turn. Everything stands still while the hero casts magic (actionState 2..6). */
    public void update(long time, Actor2[] all) {
        if (state == 0) {
            return;
        }
        HeroActor hero = BattleScene.getCurrentActor();
        int t = (int) (time - actionStart);
        switch (mode) {
            case 3:
                // Gone once the death has played.
                if (animation == null || animation.isFinished(4 + 5 * dir, t)) {
                    active = false;
                }
                return;
            case 2:
                // A hurt enemy is stunned for 300 ms, then returns to the free mode.
                if (t >= 300) {
                    mode = 0;
                    setAction(0, time);
                }
                return;
            case 1:
                // The blow lands once, 250 ms into the attack.
                if (!hitDone && t >= 250) {
                    hitDone = true;
                    // Range is tested again when the blow lands, so a hero who steps away during
                    // the first 250 ms is missed.
                    if (hero != null && hero.hp > 0 && inRange(hero)) {
                        hero.damage(stats[1], time);
                    }
                }
                if (animation == null || animation.isFinished(2 + 5 * dir, t)) {
                    mode = 0;
                    lastAttack = time;
                    setAction(0, time);
                }
                return;
        }
        // With no living hero, or while the hero casts, enemies stand idle and their cooldowns
        // keep running.
        if (hero == null || hero.hp <= 0 || (hero.actionState >= 2 && hero.actionState <= 6)) {
            if (action != 0) {
                setAction(0, time);
            }
            return;
        }
        dir = hero.x >= x ? 1 : 0;
        // Enemies that appear off the screen walk onto it first.
        boolean onScreen = x >= 30 && x <= 610;
        if (onScreen && inRange(hero)) {
            // An enemy with attack 0 never attacks. The cooldown counts from the end of the last
            // attack, because lastAttack is set when mode 1 ends.
            if (stats[1] > 0 && time - lastAttack >= stats[8]) {
                mode = 1;
                hitDone = false;
                setAction(2, time);
            } else if (action != 0) {
                setAction(0, time);
            }
        } else if (stats[3] > 0) {
            int dx = hero.x - x;
            int dy = hero.y - y;
            // The enemy stops closing in horizontally at two thirds of its range (range 90 stops
            // at 60 px) but keeps lining up on y.
            if (!onScreen || Math.abs(dx) > stats[7] * 2 / 3) {
                // The step is at most the remaining distance, so the enemy never overshoots the
                // hero.
                x += dx > 0 ? Math.min(stats[3], dx) : -Math.min(stats[3], -dx);
            }
            if (dy != 0) {
                // Vertical speed is half the speed, rounded up: speed 5 gives 3.
                y += dy > 0 ? Math.min((stats[3] + 1) >> 1, dy) : -Math.min((stats[3] + 1) >> 1, -dy);
            }
            if (action != 1) {
                setAction(1, time);
            }
        }
    }

    private boolean inRange(Actor2 other) {
        // Same line means within 12 px vertically.
        return Math.abs(other.x - x) <= stats[7] && Math.abs(other.y - y) <= 12;
    }

    /**
     * A blow of the given attack, less this enemy's defence (at least 1). Updates the enemy bar
     * (EnemyData) and the boss bar; at 0 hp the enemy dies and gives the hero its gold, a kill and,
     * by chance, its weapon.
     */
    public void damage(int attack, long time) {
        // A dying enemy ignores further blows, so its gold, kill and drop are given only once.
        if (mode == 3) {
            return;
        }
        // Every blow does at least 1: attack 10 against defence 15 still takes 1 hp.
        hp = Math.max(0, hp - Math.max(1, attack - stats[2]));
        // Integer percent: 33 hp of 120 shows 27.
        EnemyData.hpPercent = hp * 100 / maxHp;
        EnemyData.lastHitMillis = time;
        EnemyData.nameFrame = stats[5];
        if (stats[6] == 1) {
            BattleScene.bossHp = hp;
        }
        if (hp == 0) {
            mode = 3;
            setAction(4, time);
            HeroActor.setGold(HeroActor.getGold() + stats[4]);
            HeroActor.addKill();
            // stats[9] below 0 means no drop; otherwise the weapon drops when the
            // RandomUtil.nextInt(1, 100) roll is not above stats[10].
            if (stats[9] >= 0 && RandomUtil.nextInt(1, 100) <= stats[10]) {
                dropWeapon(stats[9]);
            }
            if (stats[6] == 1) {
                BattleScene.bossDefeated = true;
            }
        } else if (stats[6] != 1 && mode != 1) {
            // Knocked back and stunned, but not a boss nor an enemy in the middle of its attack.
            mode = 2;
            // Knocked 6 px away from the side it faces; the move is skipped if it would leave the
            // 30..610 band.
            int nx = x + (dir == 1 ? -6 : 6);
            if (nx >= 30 && nx <= 610) {
                x = nx;
            }
            setAction(3, time);
        }
    }

    /** The hero gets weapon id, and a free item banner of the HUD says so. */
    private static void dropWeapon(int id) {
        HeroActor.inventory.add(new SkillEntry(id));
        BattleScene scene = BattleScene.getCurrentActor().game.gameScreen.battleScene;
        // The first free banner slot is used; with every slot full the weapon is still added, but
        // no banner shows.
        for (int i = 0; i < scene.slotFilled.length; ++i) {
            if (!scene.slotFilled[i]) {
                scene.slotFilled[i] = true;
                scene.slotAnim[i] = 46;
                scene.slotOffsetY[i] = -scene.itemSlotWidth;
                scene.slotFrame[i] = 0;
                return;
            }
        }
    }

    /** An enemy that is not dead or dying. */
    public boolean isAlive() {
        return active && state != 0 && mode != 3;
    }

    /** Drops the enemy's data. The hero's animation stays: the hero lives on into the next level. */
    public void release() {
        stats = null;
    }
}
