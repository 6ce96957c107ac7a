package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.Test;

import scoreserver.ScoreServer;

/**
 * Purchases (screen 122) answer unpaid through the billing stand-in and grant nothing; only the
 * paid test sets the stand-in to paid. The score upload (screen 35) reaches the score-server
 * stand-in on loopback.
 */
public class PurchaseAndUploadTest {

    @AfterClass
    public static void backToMenu() throws Exception {
        Game.start();
    }

    @Test
    public void aShopPurchaseAnswersUnpaidAndGrantsNothing() throws Exception {
        Game.play();
        int[] before = goods();
        openShopRow(0); // the power slingshot
        payAndLeave(2);
        assertArrayEquals(before, goods());
        // a tap moves to a row (codes 4096 + row); a tap on the selected row buys it
        Game.pressUntil(-7, "shop", 5, () -> GameStage.state == 99);
        Game.press(4096 + 2);
        Game.press(4096 + 2);
        assertEquals(122, Game.screen());
        assertEquals(3, Game.screen.purchaseLevel);
        payAndLeave(2);
        assertArrayEquals(before, goods());
    }

    @Test
    public void purchasePromptsAnswerUnpaidAndGrantNothing() throws Exception {
        Game.play();
        assertTrue(GameScreen.isActivated);
        int[] before = goods();
        Game.press(-5); // fire without a slingshot: dialog 7
        Game.answer(-6);
        Game.until("purchase screen", 10, () -> Game.screen() == 122);
        assertEquals(1, Game.screen.purchaseLevel);
        payAndLeave(2);
        assertArrayEquals(before, goods());
    }

    @Test
    public void aPaidPurchaseGrantsItsGoods() throws Exception {
        Game.play();
        int balls = GameStage.player.energy;
        Billing.paid = true; // test code only
        try {
            openShopRow(1); // thirty water balls
            payAndLeave(1);
        } finally {
            Billing.paid = false;
        }
        assertEquals(balls + 30, GameStage.player.energy);
    }

    @Test
    public void theUploadReachesTheScoreServerThenTheNextLevel() throws Exception {
        ScoreServer server = ScoreServer.start(0);
        try {
            String host = InetAddress.getLoopbackAddress().getHostAddress();
            Emu.PROPS.put("Score-URL", "http://" + host + ":" + server.port() + "/score");
            Game.play();
            GameScreen.score = 1234;
            Game.screen.sceneManager.queueState(100); // the tally's last step
            Game.until("upload prompt", 5, () -> GameStage.state == 100);
            Game.press(-6);
            assertEquals(35, Game.screen());
            // the upload runs on its own thread: frames with a short sleep between them
            for (int i = 0; i < 200 && Game.get(GameScreen.class, null, "uploadStep") < 2; i++) {
                Thread.sleep(10);
                Game.frame();
            }
            assertEquals(2, Game.get(GameScreen.class, null, "uploadStep"));
            assertEquals("[score=1234]", server.received().toString());
            Game.press(-6);
            assertEquals(33, Game.screen());
            Game.press(-6);
            Game.until("level 1", 100, () -> Game.inPlay());
            assertEquals(1, GameStage.levelId);
        } finally {
            Emu.PROPS.remove("Score-URL");
            server.stop();
        }
    }

    /** -7 in play opens the shop (state 99); down moves to the row, confirm opens screen 122. */
    private static void openShopRow(int row) throws Exception {
        Game.pressUntil(-7, "shop", 5, () -> GameStage.state == 99);
        Game.pressUntil(-2, "shop row", 5, () -> Game.get(GameMenuPanel.class, Game.screen.menu, "selected") == row);
        Game.press(-6);
        assertEquals(122, Game.screen());
        assertEquals(row + 1, Game.screen.purchaseLevel);
    }

    /** Confirms the purchase, sees its step (1 paid, 2 not paid), continues back to play. */
    private static void payAndLeave(int step) throws Exception {
        Game.press(-6);
        assertEquals(step, Game.get(GameScreen.class, Game.screen, "purchaseStep"));
        Game.press(-6);
        // play once the queued state 1 is applied (it forgets held keys)
        Game.until("play", 10, () -> Game.inPlay() && Game.get(GameStage.class, null, "queuedState") < 0);
    }

    /** Water balls, lives, the bought slingshot (isRelive) and its buff. */
    private static int[] goods() {
        Player p = GameStage.player;
        return new int[] {p.energy, p.getLives(), GameScreen.isRelive ? 1 : 0, p.isBuffed ? 1 : 0};
    }
}
