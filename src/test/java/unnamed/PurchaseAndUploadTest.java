package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetAddress;

import org.junit.BeforeClass;
import org.junit.Test;

import scoreserver.ScoreServer;

/**
 * Purchases answer unpaid through the billing stand-in and grant nothing; only this test sets the
 * stand-in to paid. The score upload reaches the score-server stand-in on loopback.
 */
public class PurchaseAndUploadTest {
    private static GameScreen screen;

    @BeforeClass
    public static void startGame() throws Exception {
        Emu.start();
        GameMIDlet.app = Emu.midlet;
        screen = new GameScreen();
        new Thread(screen).start();
        waitFor("game start-up", () -> screen.menu != null && currentScreen() == 2);
    }

    @Test
    public void shopPurchaseAnswersUnpaidAndReturnsToPlayWithNothingGranted() throws Exception {
        enterPlay();
        int balls = GameStage.player.energy;
        int lives = GameStage.player.getLives();
        boolean buffed = GameStage.player.isBuffed;
        openShopRow(1);
        press(-6); // confirm on the purchase screen: the billing stand-in answers unpaid
        waitFor("not paid shown", () -> field(screen, "purchaseStep") == 2);
        press(-6);
        waitFor("back to play", () -> currentScreen() == 6 && GameStage.state == 1);
        assertEquals(balls, GameStage.player.energy);
        assertEquals(lives, GameStage.player.getLives());
        assertEquals(buffed, GameStage.player.isBuffed);
        assertFalse(GameScreen.isRelive);
    }

    @Test
    public void paidStandInReachesTheGrant() throws Exception {
        enterPlay();
        int balls = GameStage.player.energy;
        Billing.paid = true; // test code only
        try {
            openShopRow(1);
            press(-6);
            waitFor("paid shown", () -> field(screen, "purchaseStep") == 1);
            press(-6);
            waitFor("back to play", () -> currentScreen() == 6 && GameStage.state == 1);
        } finally {
            Billing.paid = false;
        }
        assertEquals(balls + 30, GameStage.player.energy);
    }

    @Test
    public void uploadReachesScoreServerThenNextLevel() throws Exception {
        ScoreServer server = ScoreServer.start(0);
        try {
            String host = InetAddress.getLoopbackAddress().getHostAddress();
            Emu.PROPS.put("Score-URL", "http://" + host + ":" + server.port() + "/score");
            enterPlay();
            GameScreen.score = 1234;
            int level = GameStage.levelId;
            screen.sceneManager.queueState(100);
            waitFor("upload prompt", () -> GameStage.state == 100);
            press(-6);
            waitFor("sent", () -> field(null, "uploadStep") == 2);
            assertTrue(server.received().contains("score=1234"));
            press(-6);
            waitFor("score screen", () -> currentScreen() == 33);
            press(-6);
            waitFor("next level", () -> currentScreen() == 6 && GameStage.levelId == level + 1);
        } finally {
            server.stop();
        }
    }

    // ---- helpers ----

    /** Bonus mode from the main menu (its last row) puts the player in play quickly. */
    private static void enterPlay() throws Exception {
        if (currentScreen() == 6 && GameStage.state == 1 && GameStage.player != null) {
            return;
        }
        waitFor("main menu", () -> currentScreen() == 2);
        press(-1);
        press(-6);
        waitFor("play", () -> currentScreen() == 6 && GameStage.state == 1 && GameStage.player != null);
    }

    /**
     * -7 opens the shop (isActivated); rows below 0 are reached with down. A hint notice that
     * pops up in play takes the key first, so -7 is pressed again until the shop is open.
     */
    private static void openShopRow(int row) throws Exception {
        waitFor("shop", () -> {
            press(-7);
            return waitUntil(2000, () -> GameStage.state == 99);
        });
        Thread.sleep(300); // the shop's first frame clears keys
        Field selected = GameMenuPanel.class.getDeclaredField("selected");
        selected.setAccessible(true);
        waitFor("shop row", () -> {
            if (selected.getInt(screen.menu) == row) {
                return true;
            }
            press(-2);
            return false;
        });
        press(-6);
        waitFor("purchase screen", () -> currentScreen() == 122);
        assertEquals(row + 1, screen.purchaseLevel);
    }

    /** Presses and releases a key, then waits until the frame that reads it is over. */
    private static void press(int code) throws Exception {
        screen.keyPressed(code);
        screen.keyReleased(code);
        Field pressed = Device.class.getDeclaredField("pressed");
        pressed.setAccessible(true);
        waitFor("key taken", () -> pressed.getInt(null) == 0);
        waitFor("key read", () -> Device.keyCode != code);
    }

    private static int currentScreen() throws Exception {
        return field(null, "currentScreen");
    }

    private static int field(Object owner, String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(owner);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    private static void waitFor(String what, Check c) throws Exception {
        if (!waitUntil(20000, c)) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    private static boolean waitUntil(long ms, Check c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
        return true;
    }
}
