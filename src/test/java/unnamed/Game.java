package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Test helper: the real game driven one frame at a time on the test's thread, started and looped
 * as GameScreen.run() does, with no threads or sleeps. Random numbers get a fixed seed.
 */
public final class Game {
    public static GameScreen screen;
    private static Method frame;
    private static Player stopped;

    public interface Check {
        boolean ok() throws Exception;
    }

    /**
     * A fresh start-up at the main menu: what run() does before its loop, with the statics a new
     * JVM starts with and the save buffer read back from the record store.
     */
    public static void start() throws Exception {
        Emu.start();
        stopOtherLoops();
        GameMIDlet.app = Emu.midlet;
        Arrays.fill((byte[]) field(Device.class, null, "store"), (byte) 0);
        ((Random) field(Device.class, null, "rand")).setSeed(1);
        set(GameScreen.class, "currentScreen", 2);
        set(GameScreen.class, "pendingScreen", -1);
        set(GameScreen.class, "fadeType", 0);
        set(GameScreen.class, "scriptOverlay", 0);
        set(GameScreen.class, "scriptWait", 0);
        set(GameStage.class, "queuedState", -1);
        GameScreen.scriptActive = false;
        GameScreen.isPaused = false;
        GameScreen.isRelive = false;
        GameScreen.score = 0;
        GameStage.state = 0;
        GameStage.setGameMode(0);
        GameMenuPanel.active = false;
        GameMenuPanel.resetAll();
        DialogBox.dismiss();
        // run()
        screen = new GameScreen();
        Device.init();
        screen.sceneManager = new GameStage(screen);
        screen.sceneManager.init();
        screen.sceneManager.loadSaveSlots();
        screen.menu = new GameMenuPanel(screen);
        screen.promo = new PromoLinks();
        GameScreen.setScreen(2);
        GameScreen.resetInputState();
        if (frame == null) {
            frame = GameScreen.class.getDeclaredMethod("frame", Graphics.class);
            frame.setAccessible(true);
        }
        frame();
    }

    /** One pass of the loop: the frame, then the key pressed since becomes next frame's key. */
    public static void frame() throws Exception {
        silenceEffects();
        try {
            frame.invoke(screen, Device.screenGraphics);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        Device.endFrame();
        Player music = (Player) field(GameScreen.class, null, "music");
        if (music != null && music != stopped) {
            stopped = music;
            music.stop(); // silent music: a looping clip takes long to close
        }
    }

    /**
     * Sound effects play silent stand-ins (resetAudio drops them, so each frame refills): on a
     * headless host clips that play at once hold each other up for up to half a second.
     */
    private static void silenceEffects() throws Exception {
        Object[] effects = (Object[]) field(GameScreen.class, null, "effects");
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null) {
                effects[i] = Proxy.newProxyInstance(Game.class.getClassLoader(), new Class[] {Player.class},
                        (p, m, a) -> m.getReturnType() == long.class ? Long.valueOf(0)
                                : m.getReturnType() == int.class ? Integer.valueOf(0) : null);
            }
        }
    }

    public static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Pressed during one frame, then held through the frame that reads it (keyCode, isKeyDown), released. */
    public static void press(int key) throws Exception {
        screen.keyPressed(key);
        frames(2);
        screen.keyReleased(key);
    }

    public static void hold(int key, int n) throws Exception {
        screen.keyPressed(key);
        frames(n);
        screen.keyReleased(key);
    }

    /** Runs frames until c holds; fails the test after maxFrames. */
    public static void until(String what, int maxFrames, Check c) throws Exception {
        for (int i = 0; !c.ok(); i++) {
            if (i >= maxFrames) {
                fail("no " + what + " after " + maxFrames + " frames: screen " + screen() + ", state "
                        + GameStage.state + ", level " + GameStage.levelId + "/" + GameStage.subLevel);
            }
            frame();
        }
    }

    /** Presses key (see press) until c holds: menus and panels take keys only once open. */
    public static void pressUntil(int key, String what, int maxPresses, Check c) throws Exception {
        for (int i = 0; !c.ok(); i++) {
            if (i >= maxPresses) {
                fail("no " + what + " after " + maxPresses + " presses: screen " + screen() + ", state "
                        + GameStage.state + ", level " + GameStage.levelId + "/" + GameStage.subLevel);
            }
            press(key);
        }
    }

    /** Waits until the menu panel or dialog (GameMenuPanel) is open, then presses key. */
    public static void answer(int key) throws Exception {
        until("panel open", 30, () -> (Boolean) field(GameMenuPanel.class, null, "opened"));
        press(key);
    }

    /** From main menu row 0: the new-game dialog confirmed, the intro read through with fire, to play. */
    public static void newGame() throws Exception {
        for (int i = 0; !inPlay(); i++) {
            if (i >= 300) {
                fail("no level 0 in play: screen " + screen() + ", state " + GameStage.state);
            }
            press(GameScreen.scriptActive ? -5 : -6);
        }
    }

    /** A fresh start and a new game: level 0, scene 0 in play. */
    public static void play() throws Exception {
        start();
        newGame();
    }

    /** The scene's first monster. */
    public static MenuPanel monster() throws Exception {
        return (MenuPanel) ((EventQueue) field(GameStage.class, null, "monsters")).get(0);
    }

    /** The scene's first map item of a kind (its sprite column + 1); fails if the map has none. */
    public static Item item(int kind) throws Exception {
        EventQueue items = (EventQueue) field(GameStage.class, null, "pickups");
        for (int i = 0; i < items.size; i++) {
            if (((Item) items.get(i)).getType() == kind) {
                return (Item) items.get(i);
            }
        }
        fail("no item of kind " + kind + " in level " + GameStage.levelId + "/" + GameStage.subLevel);
        return null;
    }

    /** The game screen in play (state 1) with no script running. */
    public static boolean inPlay() throws Exception {
        return screen() == 6 && GameStage.state == 1 && !GameScreen.scriptActive;
    }

    /** Closes notices (a pickup, a hint, "saved") with fire, pressed only while one waits for it. */
    public static void closeNotices() throws Exception {
        until("notices closed", 100, () -> {
            if (DialogBox.isWaiting()) {
                press(-5);
            }
            return !DialogBox.isVisible() && !DialogBox.isAnimating() && !DialogBox.isPending();
        });
    }

    /** The text of the notice box (DialogBox). */
    public static String notice() throws Exception {
        return (String) field(TextBox.class, field(DialogBox.class, null, "text"), "text");
    }

    public static int screen() throws Exception {
        return get(GameScreen.class, null, "currentScreen");
    }

    public static int get(Class c, Object owner, String name) throws Exception {
        return ((Number) field(c, owner, name)).intValue();
    }

    public static Object field(Class c, Object owner, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    public static void set(Class c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A GameScreen looping on its own thread (another test class) is stopped first. */
    private static void stopOtherLoops() throws Exception {
        Object old = field(GameScreen.class, null, "self");
        if (old == null || old == screen) {
            return;
        }
        ((GameScreen) old).stop();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals(GameScreen.class.getName()) && e.getMethodName().equals("run")) {
                    t.join(2000);
                    break;
                }
            }
        }
    }
}
