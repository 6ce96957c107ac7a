package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: one full-screen GameScreen whose loop runs in its own thread.
 */
public final class GameMIDlet extends MIDlet {
    // The running MIDlet, for its application properties (Score-URL).
    public static MIDlet app;
    private GameScreen screen;

    public GameMIDlet() {
        app = this;
    }

    protected final void startApp() {
        if (screen != null) {
            GameScreen.resumeAll();
            return;
        }
        screen = new GameScreen();
        screen.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(screen);
        new Thread(screen).start();
    }

    protected final void pauseApp() {
        GameScreen.stopAll();
    }

    protected final void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.stop();
        }
        notifyDestroyed();
    }
}
