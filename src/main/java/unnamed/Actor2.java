package unnamed;

import javax.microedition.lcdui.Graphics;

/** 战斗实体：state 0 为主角(HeroActor)，state 1 为敌人，由 LevelData 按 EnemyData 的模板与属性表生成。
 * 敌人走向主角，进入攻击距离后攻击，受主角攻击扣血，血量为 0 时播放死亡动作后消失。
 * 敌人动作(.aej)：0 站立、1 行走、2 攻击、3 受伤、4 死亡，面向右时加 5。
 */
public class Actor2 {
    public boolean active = false;
    public int state = 0;
    public Actor animation = null;

    // 位置(脚底)、生命、朝向(0 左、1 右)
    public int x = 0;
    public int y = 0;
    public int hp = 0;
    public int maxHp = 0;
    public int dir = 0;

    // 敌人：属性表行(/data/enemy.dat，行号即敌人 id)与动作
    private int[] stats = null;
    private int mode = 0;
    private int action = 0;
    private long actionStart = 0L;
    private long lastAttack = 0L;
    private boolean hitDone = false;

    public Actor2() {
    }

    /** 生成一个敌人：id 为属性表行，template 为 EnemyData.enemies 的下标。 */
    public Actor2(int id, int template, int x, int y, long time) {
        state = 1;
        active = true;
        animation = EnemyData.enemies[template];
        stats = EnemyData.statTable[id];
        this.x = x;
        this.y = y;
        hp = maxHp = stats[0];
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
        animation.drawFrame(g, action + 5 * dir, time - actionStart, x, y, action < 2);
    }

    /** 敌人行动。主角施法(actionState 2..6)时全场静止。 */
    public void update(long time, Actor2[] all) {
        if (state == 0) {
            return;
        }
        HeroActor hero = BattleScene.getCurrentActor();
        int t = (int) (time - actionStart);
        switch (mode) {
            case 3:
                // 死亡动作播完后消失
                if (animation == null || animation.isFinished(4 + 5 * dir, t)) {
                    active = false;
                }
                return;
            case 2:
                if (t >= 300) {
                    mode = 0;
                    setAction(0, time);
                }
                return;
            case 1:
                // 攻击动作开始 250 毫秒后判定一次
                if (!hitDone && t >= 250) {
                    hitDone = true;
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
        if (hero == null || hero.hp <= 0 || (hero.actionState >= 2 && hero.actionState <= 6)) {
            if (action != 0) {
                setAction(0, time);
            }
            return;
        }
        dir = hero.x >= x ? 1 : 0;
        if (inRange(hero)) {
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
            if (Math.abs(dx) > stats[7] * 2 / 3) {
                x += dx > 0 ? Math.min(stats[3], dx) : -Math.min(stats[3], -dx);
            }
            if (dy != 0) {
                y += dy > 0 ? Math.min((stats[3] + 1) >> 1, dy) : -Math.min((stats[3] + 1) >> 1, -dy);
            }
            if (action != 1) {
                setAction(1, time);
            }
        }
    }

    private boolean inRange(Actor2 other) {
        return Math.abs(other.x - x) <= stats[7] && Math.abs(other.y - y) <= 12;
    }

    /** 受到攻击力为 attack 的一击(减去防御，至少 1)：更新敌人血条(EnemyData)与 Boss 血条，血量为 0 时死亡并给主角金钱与击杀数。 */
    public void damage(int attack, long time) {
        if (mode == 3) {
            return;
        }
        hp = Math.max(0, hp - Math.max(1, attack - stats[2]));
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
            if (stats[6] == 1) {
                BattleScene.bossDefeated = true;
            }
        } else if (stats[6] != 1) {
            // 普通敌人被击退并硬直，Boss 不受影响
            mode = 2;
            x += dir == 1 ? -6 : 6;
            setAction(3, time);
        }
    }

    /** 还活着(未在死亡动作中)的敌人。 */
    public boolean isAlive() {
        return active && state != 0 && mode != 3;
    }

    public void release() {
        animation = null;
        stats = null;
    }
}
