package HG.Main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import unnamed.Game;

/** The start class the host runs: creates the Game, shows it and runs its loop on a thread of its own. */
public class Midlet extends MIDlet implements Runnable {
    public static boolean is_gamerun;
    private Game game;

    protected void startApp() {
        // startApp runs again after every pause; the null test keeps a resume from making a second
        // Game and a second loop thread.
        if (game == null) {
            game = new Game(this);
            is_gamerun = true;
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    public void run() {
        game.initGame();
        while (is_gamerun) {
            game.tick();
        }
        // The loop stops only when destroyApp clears is_gamerun; the MIDlet then tells the host it
        // has ended.
        notifyDestroyed();
    }

    protected void pauseApp() {
        game.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        is_gamerun = false;
    }

    /** Opens a URL through the host (the main menu's more-games entry). */
    public void WebRequest(String url) {
        try {
            platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
