package unnamed;

/** 敌人数据：属性表(/data/enemy.dat)、本关动画模板与敌人血条状态。
 */
public final class EnemyData {
    public static int[][] statTable = null;
    public static Actor[] enemies = null;
    public static int hpPercent = 100;
    public static long lastHitMillis = -1L;
    public static int nameFrame = 0;

    public static void reset() {
        lastHitMillis = -1L;
        hpPercent = 100;
        nameFrame = 0;
    }
}
