package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The pause menu (rows: continue, load, save, help, main menu), the save and load lists, continue,
 * the autosave and help. The record store lives for the whole JVM; Game.start() reads it back as
 * a fresh start does.
 */
public class MenuAndSaveTest {

    @AfterClass
    public static void backToMenu() throws Exception {
        Game.start();
    }

    @Test
    public void eachPauseMenuChoice() throws Exception {
        Game.play();
        pauseMenu(0); // continue
        Game.until("play", 20, () -> Game.inPlay());
        Player p = GameStage.player;
        p.setHealth(1);
        p.setPosition(Game.monster().getX(), 190);
        Game.until("death", 5, () -> p.isState(18));
        Game.pressUntil(-6, "pause menu", 5, () -> GameStage.state == 7);
        choose(2); // a dying player is not saved: the menu comes back
        choose(0);
        Game.until("respawn", 80, () -> p.getLives() == 2 && p.isState(1));
        Game.closeNotices();
        pauseMenu(1); // load list
        Game.until("load list", 20, () -> Game.screen() == 18);
        Game.press(-7);
        Game.until("play", 20, () -> Game.inPlay());
        pauseMenu(2); // save list
        Game.until("save list", 20, () -> Game.screen() == 16);
        Game.press(-7);
        Game.until("play", 20, () -> Game.inPlay());
        pauseMenu(3); // help, then back to the menu
        Game.until("help", 20, () -> Game.screen() == 3);
        Game.press(-6);
        assertEquals(6, Game.screen());
        assertEquals(7, GameStage.state);
        pauseMenu(4); // main menu: asked first; back keeps the game
        Game.until("asked", 20, () -> GameMenuPanel.active);
        Game.answer(-7);
        Game.until("answered", 20, () -> !GameMenuPanel.active);
        Game.frames(10);
        assertEquals(7, GameStage.state);
        assertEquals(6, Game.screen());
        choose(4); // the menu is back: main menu again, yes
        Game.until("asked", 20, () -> GameMenuPanel.active);
        Game.answer(-6);
        Game.until("main menu", 60, () -> Game.screen() == 2);
        bonusMode(); // there the load and save rows bring the menu back
        pauseMenu(1);
        choose(2);
        choose(0);
        Game.until("play", 20, () -> Game.inPlay());
        GameScreen.score = 5;
        toMainMenu();
        Game.screen.sceneManager.getSaveSlots()[0] = 0; // an empty slot, whatever earlier tests saved
        Game.press(-2);
        Game.press(-2);
        Game.press(-6); // load list
        Game.press(-6); // slot 0
        Game.answer(-6); // start anew: a story game from nothing
        Game.pressUntil(-5, "level 0", 300, () -> Game.inPlay());
        assertFalse(GameStage.isBonusMode());
        assertEquals(0, GameStage.levelId);
        assertEquals(0, GameScreen.score);
    }

    @Test
    public void fireOnTheCheckpointOpensTheSaveList() throws Exception {
        Game.play();
        GameStage.player.setPosition(320, 190); // map0_0's checkpoint
        Game.frame();
        Game.press(-5);
        Game.until("save list", 20, () -> Game.screen() == 16);
        assertFalse(GameMenuPanel.active); // no slingshot offer
    }

    @Test
    public void aSavedSlotLoadsTheSameGameAfterAFreshStart() throws Exception {
        Game.play();
        Player p = GameStage.player;
        Item coin = item();
        p.setPosition(coin.getX(), coin.getY());
        Game.frame();
        Game.closeNotices();
        toScene1();
        MenuPanel m = Game.monster();
        m.setPosition(200, 190); // away from the trap's hint
        p.setHealth(1);
        p.setPosition(200, 190);
        Game.until("respawn", 80, () -> p.getLives() == 2 && p.isState(1));
        Item heart = item();
        m.setPosition(100, 300); // out of the way
        p.setPosition(heart.getX(), heart.getY());
        Game.frame();
        Game.closeNotices();
        Game.until("shield over", 60, () -> p.getInvulnerableTime() == 0);
        p.setPosition(504, 190); // the trap
        Game.frame();
        Game.closeNotices();
        Game.until("landed", 60, () -> Game.inPlay() && p.isState(1));
        p.setPosition(300, 190);
        Game.press(48);
        Game.frames(10);
        assertEquals(4, p.getHealth());
        assertEquals(9, p.energy);
        save(1);

        Game.start();
        bonusMode(); // a bonus game left for the load list
        toMainMenu();
        Game.press(-2);
        Game.press(-2);
        Game.press(-6); // load list
        Game.until("load list", 10, () -> Game.screen() == 18);
        Game.press(-2);
        Game.press(-6);
        Game.answer(-6); // load it
        Game.until("loading", 30, () -> Game.screen() == 6);
        Game.until("play", 60, () -> Game.inPlay());
        Player q = GameStage.player;
        assertFalse(GameStage.isBonusMode());
        assertEquals(0, GameStage.levelId);
        assertEquals(1, GameStage.subLevel);
        assertEquals(300, q.getX());
        assertEquals(190, q.getY());
        assertEquals(2, q.getLives());
        assertEquals(4, q.getHealth());
        assertEquals(9, q.energy);
        assertEquals(5, q.gold);
        assertFalse(item().isActive()); // the heart stays taken
    }

    @Test
    public void continueLoadsTheLastSlotUsed() throws Exception {
        Game.play();
        GameStage.player.setPosition(150, 190);
        save(2);
        toScene1();
        GameStage.player.setPosition(250, 190);
        save(1);
        Game.start();
        Game.press(-2);
        Game.press(-6); // continue
        Game.until("play", 60, () -> Game.inPlay());
        assertEquals(1, GameStage.subLevel);
        assertEquals(250, GameStage.player.getX());
    }

    @Test
    public void enteringLevel2AutosavesForContinue() throws Exception {
        Game.play();
        finishLevel(); // into level 1: no autosave
        finishLevel(); // into level 2
        assertEquals(2, GameStage.levelId);
        Game.start();
        Game.press(-2);
        Game.press(-6); // continue
        Game.until("play", 60, () -> Game.inPlay());
        assertEquals(2, GameStage.levelId);
        assertEquals(0, GameStage.subLevel);
    }

    @Test
    public void helpFromTheMainMenuAndBack() throws Exception {
        Game.start();
        for (int i = 0; i < 3; i++) {
            Game.press(-2);
        }
        Game.press(-6);
        assertEquals(3, Game.screen());
        Game.press(-7);
        assertEquals(2, Game.screen());
    }

    /** From the main menu: bonus mode in play, its trap's hint closed. */
    private static void bonusMode() throws Exception {
        Game.press(-1); // the last row
        Game.press(-6);
        Game.until("bonus play", 100, () -> Game.inPlay() && !GameStage.isWaveBannerShowing());
        Game.until("the trap's hint", 20, () -> DialogBox.isVisible());
        Game.closeNotices();
    }

    /** Pause menu, main menu, yes. */
    private static void toMainMenu() throws Exception {
        pauseMenu(4);
        Game.answer(-6);
        Game.until("main menu", 60, () -> Game.screen() == 2);
    }

    /** Opens the pause menu with the left soft key and confirms row n once it is open. */
    private static void pauseMenu(int row) throws Exception {
        Game.press(-6);
        Game.until("pause menu", 5, () -> GameStage.state == 7);
        choose(row);
    }

    private static void choose(int row) throws Exception {
        Game.until("menu open", 20, () -> (Boolean) Game.field(GameMenuPanel.class, null, "opened"));
        for (int i = 0; i < row; i++) {
            Game.press(-2);
        }
        Game.press(-6);
    }

    /** Pause menu, save list, slot n, confirm (new or overwrite), back to play. */
    private static void save(int slot) throws Exception {
        pauseMenu(2);
        Game.until("save list", 20, () -> Game.screen() == 16);
        for (int i = 0; i < slot; i++) {
            Game.press(-2);
        }
        Game.press(-6);
        Game.answer(-6); // save (over) it
        Game.until("saved", 30, () -> DialogBox.isVisible());
        Game.closeNotices();
        Game.press(-7);
        Game.until("play", 20, () -> Game.inPlay());
    }

    private static void toScene1() throws Exception {
        GameStage.player.setPosition(600, 190);
        Game.until("loading", 5, () -> GameStage.state == 3);
        Game.until("scene 1", 60, () -> Game.inPlay());
    }

    /** Both scenes, the tally, no upload: the next level in play. */
    private static void finishLevel() throws Exception {
        int level = GameStage.levelId;
        toScene1();
        GameStage.player.setPosition(600, 190);
        Game.until("tally", 5, () -> GameStage.state == 8);
        Game.pressUntil(-6, "upload prompt", 100, () -> Game.get(GameStage.class, null, "queuedState") == 100);
        Game.until("upload prompt", 2, () -> GameStage.state == 100);
        Game.press(-7);
        Game.until("next level", 100, () -> GameStage.levelId == level + 1 && Game.inPlay());
    }

    private static Item item() throws Exception {
        return (Item) ((EventQueue) Game.field(GameStage.class, null, "pickups")).get(0);
    }
}
