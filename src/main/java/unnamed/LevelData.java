package unnamed;

/** 关卡脚本：/data/lvN.dat 的节点表，随主角前进刷出敌人并统计进度。
 * 每个节点一行："距离 小地图显示 图标 类型 参数" 之后每 5 个数一个敌人 "id 模板 x y 延时"。
 * 距离为开始该节点时背景已滚动的像素；类型 0 为一波敌人(滚动冻结到全部消灭)，1 为剧情对话(参数为对话号)。
 * 敌人 id 为 /data/enemy.dat 的行，模板为 EnemyData.enemies 的下标，x、y 为出现的屏幕位置(脚底)，延时从节点开始计毫秒。
 */
public final class LevelData {
    public int[][] nodes = null;
    public int progress = 0;
    private Game game;
    private int distance = 0;
    private boolean nodeActive = false;
    private long nodeStart = 0L;
    private int spawned = 0;
    private boolean stopped = false;
    private long lastTime = 0L;

    public LevelData(Game game) {
        this.game = game;
    }

    public void load(String path) {
        nodes = Game.resources.readData(path);
        progress = 0;
    }

    /** 每帧在角色之前调用；time 为关卡时钟。 */
    public void update(long time, Actor2[] actors) {
        BattleScene scene = game.gameScreen.saveManager;
        // stop() 之后关卡时钟跳过了暂停的时间，节点计时随之顺延
        if (stopped) {
            nodeStart += time - lastTime;
            stopped = false;
        }
        lastTime = time;
        if (progress >= nodes.length) {
            if (!hasEnemies(actors) && BattleScene.getCurrentActor().hp > 0) {
                scene.startResult();
                scene.showResult = true;
            }
            return;
        }
        int[] node = nodes[progress];
        if (!nodeActive) {
            distance += scene.getBgScrollSpeed();
            if (distance >= node[0]) {
                nodeActive = true;
                nodeStart = time;
                spawned = 0;
                if (node[3] == 1) {
                    scene.startSkill(node[4]);
                } else {
                    scene.scrollFrozen = true;
                }
            }
            return;
        }
        if (node[3] == 0) {
            while (5 + spawned * 5 + 4 < node.length && time - nodeStart >= node[5 + spawned * 5 + 4]) {
                int r = 5 + spawned * 5;
                for (int i = 1; i < actors.length; ++i) {
                    if (actors[i] == null || !actors[i].active) {
                        actors[i] = new Actor2(node[r], node[r + 1], node[r + 2], node[r + 3], time);
                        break;
                    }
                }
                ++spawned;
            }
            if (5 + spawned * 5 < node.length || hasEnemies(actors)) {
                return;
            }
        }
        // 本节点完成
        ++progress;
        nodeActive = false;
        scene.scrollFrozen = false;
    }

    private static boolean hasEnemies(Actor2[] actors) {
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i] != null && actors[i].active && actors[i].state != 0) {
                return true;
            }
        }
        return false;
    }

    /** 关卡时钟将跳过一段时间(暂停、帮助、对话)，下次 update 时重新计时。 */
    public void stop() {
        stopped = true;
    }

    public void release() {
        nodes = null;
    }
}
