package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Damage, death and lives: Player.changeHealth, then GameStage.update's death path in a loaded
 * scene (level 0, scene 0: respawn entry (24, 190), checkpoint at x 320 on the ground line 190).
 */
public class CombatRulesTest {

    @Test
    public void damageHurtsThenShieldsThenKillsAndHealingStopsAtMax() throws Exception {
        Emu.start();
        Player p = new Player();
        p.changeHealth(-1);
        assertEquals(4, p.getHealth());
        assertEquals(11, p.getState());
        assertEquals(36, p.getInvulnerableTime());
        assertEquals(1, p.getLevelHits()); // the tally's hit count
        p.changeHealth(-2); // shielded
        assertEquals(4, p.getHealth());
        p.changeHealth(9);
        assertEquals(5, p.getHealth());
        p.setFlashTime(0);
        p.changeHealth(-9);
        assertEquals(0, p.getHealth());
        assertEquals(18, p.getState());
        p = new Player();
        p.hazardHit = true; // a pit or water hit stuns instead
        p.changeHealth(-1);
        assertEquals(17, p.getState());
    }

    @Test
    public void deathCostsALifeUntilNoneAreLeftThenTheGameIsOver() throws Exception {
        play();
        Player p = GameStage.player;
        p.setLives(2);
        p.setPosition(200, 300); // below the world
        Game.frame();
        assertEquals(18, p.getState());
        assertEquals(0, p.getHealth());
        Game.until("respawn", 120, () -> p.getState() != 18);
        assertEquals(1, p.getState());
        assertEquals(1, p.getLives());
        assertEquals(p.getMaxHealth(), p.getHealth());
        assertEquals(24, p.getX()); // no checkpoint yet: the scene's respawn entry
        assertEquals(190, p.getY());
        assertTrue(p.getInvulnerableTime() > 0);

        p.setPosition(320, 190); // standing at the checkpoint records it
        Game.frame();
        p.setPosition(200, 300);
        Game.frame();
        Game.until("respawn", 120, () -> p.getState() != 18);
        assertEquals(0, p.getLives());
        assertEquals(320, p.getX());
        assertEquals(190, p.getY());

        boolean activated = GameScreen.isActivated;
        try {
            GameScreen.isActivated = true; // with the shop on, no lives left offers the relive purchase
            p.setPosition(200, 300);
            Game.frame();
            assertEquals(115, Game.screen());
            assertEquals(4, Game.screen.purchaseLevel);

            GameScreen.isActivated = false; // without it, the game is over
            GameScreen.setScreen(6);
            p.setPosition(24, 190);
            p.setHealth(5);
            p.setFlashTime(0);
            p.changeHealth(-5);
            assertEquals(18, p.getState());
            Game.until("game over", 120, () -> GameStage.state == 9);
            assertEquals(0, p.getLives());
        } finally {
            GameScreen.isActivated = activated;
            GameScreen.stopMusic(); // the jingle: closing it once it has ended stalls the emulator
        }
    }

    /** A fresh start-up, then level 0 scene 0 loaded and in play. */
    private static void play() throws Exception {
        Game.start();
        Game.screen.sceneManager.setLevel(0, 0);
        GameScreen.setScreen(6);
        Game.until("play", 200, () -> GameStage.state == 1 && !GameScreen.scriptActive);
    }
}
