package unnamed;

/**
 * Enemy data: the stat table (/data/enemy.dat, one row per enemy id), the animation templates of
 * the level (one per GameConfig.actorIds entry) and the enemy bar of the HUD: hp percent, name row
 * and level-clock time of the last hit (-1 = none).
 */
public final class EnemyData {
    public static int[][] statTable = null;
    public static Actor[] enemies = null;
    public static int hpPercent = 100;
    public static long lastHitMillis = -1L;
    public static int nameFrame = 0;

    public static void reset() {
        // Back to no hit, a full bar and name row 0.
        lastHitMillis = -1L;
        hpPercent = 100;
        nameFrame = 0;
    }
}
