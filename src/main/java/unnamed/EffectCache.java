package unnamed;

import java.io.IOException;

/**
 * The battle's effect data: the magic effect (/game/Magic.anu) that BattleScene.endingDialog plays
 * at the screen centre while the hero casts.
 */
public final class EffectCache {
    public static FontDialog magic = null;

    public static void load() throws IOException {
        // Magic.anu image 0 is Magic.png. load() must have run before a cast, because the
        // DialogBox reads frames.
        magic = new FontDialog("/game/Magic.anu", new String[]{"/game/Magic.png"});
        magic.load();
    }

    public static void release() {
        magic = null;
    }
}
