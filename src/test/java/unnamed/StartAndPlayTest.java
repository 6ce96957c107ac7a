package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** Start-up, a new game into level 0, and the player's moves in scene 0 of level 0. */
public class StartAndPlayTest {

    @AfterClass
    public static void backToMenu() throws Exception {
        Game.start();
    }

    @Test
    public void startShowsTheMainMenuThatTakesKeys() throws Exception {
        Game.start();
        assertEquals(2, Game.screen());
        int[] px = new int[1];
        Device.buffer.getRGB(px, 0, 1, 104, 100, 1, 1);
        assertEquals(0xF8FFAA, px[0] & 0xFFFFFF); // the menu panel is drawn
        Game.press(-2);
        assertEquals(1, Game.get(GameScreen.class, null, "menuIndex"));
    }

    @Test
    public void newGameRunsTheIntroIntoLevelZero() throws Exception {
        Game.start();
        Game.press(-6);
        Game.answer(-6); // the new-game dialog
        Game.until("the intro film", 10, () -> offset() == 10);
        Game.frames(20);
        assertEquals(10, offset()); // the film plays on
        Game.press(-7); // 跳过
        assertTrue(offset() != 10);
        Game.pressUntil(-5, "the question", 30, () -> offset() == 11); // the dialogue with its answers
        assertEquals(6, Game.screen());
        Game.newGame();
        assertEquals(0, GameStage.levelId);
        assertEquals(0, GameStage.subLevel);
        assertEquals(24, GameStage.player.getX()); // the scene's level-start entry
        assertEquals(190, GameStage.player.getY());
        assertEquals(3, GameStage.player.getLives());
        assertEquals(5, GameStage.player.getHealth());
    }

    private static int offset() throws Exception {
        return Game.get(GameScreen.class, null, "scriptOverlay");
    }

    @Test
    public void rightWalksAndUpJumps() throws Exception {
        Game.play();
        Player p = GameStage.player;
        Game.hold(-4, 10);
        assertTrue(p.getX() >= 24 + 50);
        assertEquals(2, p.getDirection());
        Game.frames(2);
        int x = p.getX();
        Game.press(-1);
        assertFalse(p.isOnGround());
        assertTrue(p.getY() < 190);
        Game.until("landing", 40, () -> p.isOnGround());
        assertEquals(190, p.getY());
        assertEquals(x, p.getX());
    }

    /** Up on the ladder (column 14 of map0_0) climbs to its top, down climbs back. */
    @Test
    public void upAndDownClimbTheLadder() throws Exception {
        Game.play();
        Player p = GameStage.player;
        p.setPosition(232, 190);
        Game.frames(2);
        Game.screen.keyPressed(-1);
        Game.frames(3);
        assertEquals(12, p.getState()); // climbing, not jumping
        Game.until("climbed up", 20, () -> p.getY() == 126 && p.getState() == 1); // the top's line
        Game.screen.keyReleased(-1);
        Game.screen.keyPressed(-2);
        Game.until("climbed down", 20, () -> p.getY() == 190);
        Game.screen.keyReleased(-2);
    }

    /** The slingshot on map0_0's ground: fire then shoots instead of offering one, until a death. */
    @Test
    public void aWaterBallAndThePickedUpSlingshotHurtAMonster() throws Exception {
        Game.play();
        Player p = GameStage.player;
        MenuPanel m = Game.monster();
        p.setPosition(200, 190);
        Game.press(48); // '0': throw a water ball
        Game.until("shot", 10, () -> p.getProjectiles()[0] != null);
        Missile shot = p.getProjectiles()[0];
        assertEquals(9, p.energy);
        m.setPosition(shot.getX() + 10, 190); // the monster steps into its path
        Game.until("hit", 3, () -> m.getHealth() < 3);
        assertEquals(1, m.getHealth()); // 3 - 2
        m.setPosition(400, 190); // out of the way
        Game.until("its blink over", 20, () -> m.getInvulnerableTime() == 0);
        Item slingshot = Game.item(5);
        p.setPosition(slingshot.getX(), 190);
        Game.frame();
        assertTrue(p.clearsPickups);
        assertFalse(slingshot.isActive());
        Game.until("its hint", 5, () -> DialogBox.isVisible());
        assertEquals("获得弹弓！按5键可以射击。", Game.notice());
        Game.closeNotices();
        p.setPosition(200, 190);
        Game.press(-5); // fire: a slingshot shot, no offer
        assertFalse(GameMenuPanel.active);
        assertEquals(31, p.getState());
        Game.until("shot", 10, () -> p.getProjectiles()[0] != null);
        Missile stone = p.getProjectiles()[0];
        m.setPosition(stone.getX() + 10, 190);
        Game.until("hit", 3, () -> m.getHealth() < 1);
        assertEquals(0, m.getHealth()); // 1 - 1
        p.setHealth(1);
        p.setPosition(504, 190); // into the trap
        Game.until("death", 5, () -> p.isState(18));
        Game.until("respawn", 60, () -> !p.isState(18));
        assertFalse(p.clearsPickups); // lost with the death
        assertTrue(slingshot.isActive()); // and its item is back
        Game.closeNotices(); // the trap hint
        Game.press(-5);
        Game.until("the slingshot offer", 10, () -> GameMenuPanel.active);
    }

    @Test
    public void landingOnAMonsterStompsIt() throws Exception {
        Game.play();
        Player p = GameStage.player;
        MenuPanel m = Game.monster();
        p.setPosition(200, 190);
        Game.press(-1);
        Game.until("the fall", 20, () -> p.getVelocityY() > 0);
        m.setPosition(200, 190); // the monster walks in under the player
        Game.until("stomp", 20, () -> p.isState(7));
        assertEquals(6, m.getState());
        assertTrue(p.getVelocityY() < 0); // bounced off
        assertEquals(5, p.getHealth());
    }
}
