package unnamed;

import java.io.IOException;

/** 战斗特效资源缓存：法术施放时屏幕中央的特效(/game/Magic.anu)，由 BattleScene.endingDialog 播放。
 */
public final class EffectCache {
    public static FontDialog magic = null;

    public static void load() throws IOException {
        magic = new FontDialog("/game/Magic.anu", new String[]{"/game/Magic.png"});
        magic.load();
    }

    public static void release() {
        magic = null;
    }
}
