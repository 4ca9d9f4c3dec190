package unnamed;

/**
 * The level's script: the nodes of /data/lvN.dat, one a row, "distance show icon kind param" and
 * then five numbers per enemy, "id template x y delayMs". A node starts once the map has scrolled
 * distance pixels. Kind 0 is a wave: the scroll stops until its enemies are gone. Kind 1 is a
 * dialogue (param = DialogScript number). show and icon are the top bar's mini map. An enemy's id
 * is its row of /data/enemy.dat, template its index in EnemyData.enemies, (x, y) the screen point
 * where it appears (feet), delayMs the time after the node starts. Once the last node is passed
 * and no enemy is left, the level ends in the result screen.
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

    /** Once a frame, before the actors; time is the level clock. */
    public void update(long time, Actor2[] actors) {
        BattleScene scene = game.gameScreen.battleScene;
        // After stop() the level clock has jumped over the pause: the node's timer moves with it.
        if (stopped) {
            nodeStart += time - lastTime;
            stopped = false;
        }
        lastTime = time;
        if (progress >= nodes.length) {
            // The level ends only while the current actor still has hp. This check repeats every
            // frame after the last node.
            if (!hasEnemies(actors) && BattleScene.getCurrentActor().hp > 0) {
                scene.startResult();
                scene.showResult = true;
            }
            return;
        }
        int[] node = nodes[progress];
        if (!nodeActive) {
            // Distance only grows while waiting for a node and keeps adding across nodes, so
            // node[0] is a total from the start, not a gap.
            distance += scene.getBgScrollSpeed();
            if (distance >= node[0]) {
                nodeActive = true;
                nodeStart = time;
                spawned = 0;
                // A dialogue node does not freeze the scroll, and the next update passes it at
                // once.
                if (node[3] == 1) {
                    scene.startDialog(node[4]);
                } else {
                    scene.scrollFrozen = true;
                }
            }
            return;
        }
        if (node[3] == 0) {
            // Enemy k's five numbers start at 5 + 5k, and field 4 is its delay. With two enemies
            // the row has 15 numbers, with delays at 9 and 14. Enemies spawn in file order, so a
            // later enemy with a shorter delay waits for the one before it.
            while (5 + spawned * 5 + 4 < node.length && time - nodeStart >= node[5 + spawned * 5 + 4]) {
                int r = 5 + spawned * 5;
                // Slot 0 never receives an enemy. When no slot is free, the enemy is still counted
                // as spawned and never appears.
                for (int i = 1; i < actors.length; ++i) {
                    if (actors[i] == null || !actors[i].active) {
                        actors[i] = new Actor2(node[r], node[r + 1], node[r + 2], node[r + 3], time);
                        break;
                    }
                }
                ++spawned;
            }
            // A wave holds until all its enemies have spawned and none is left.
            if (5 + spawned * 5 < node.length || hasEnemies(actors)) {
                return;
            }
        }
        // This node is passed.
        ++progress;
        nodeActive = false;
        // This also lifts a wave's freeze. For a dialogue node it was never set.
        scene.scrollFrozen = false;
    }

    private static boolean hasEnemies(Actor2[] actors) {
        for (int i = 0; i < actors.length; ++i) {
            // An active actor in state 0 counts as gone.
            if (actors[i] != null && actors[i].active && actors[i].state != 0) {
                return true;
            }
        }
        return false;
    }

    /** The level clock is about to jump (pause menu, help, dialogue): re-time on the next update. */
    public void stop() {
        stopped = true;
    }

    public void release() {
        nodes = null;
    }
}
