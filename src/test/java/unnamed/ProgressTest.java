package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Level 0 scene 0 (map0_0): entry (24, 190), checkpoint at 320, a coin item on the platform, the
 * slingshot on the ground at 160, a monster near 420, a hanging trap at 496, the exit at 608.
 * Scene 1 has a water ball, a max health and a life on the ground. Objects are reached by placing
 * the player on them.
 */
public class ProgressTest {

    @AfterClass
    public static void backToMenu() throws Exception {
        Game.start();
    }

    @Test
    public void eachPickupAddsToItsHudValueOnce() throws Exception {
        Game.play();
        Player p = GameStage.player;
        Item coin = (Item) ((EventQueue) Game.field(GameStage.class, null, "pickups")).get(0);
        assertEquals(6, coin.getType());
        p.setPosition(coin.getX(), coin.getY());
        Game.frame();
        assertEquals(5, p.gold);
        assertFalse(coin.isActive());
        Game.until("its notice", 5, () -> DialogBox.isVisible());
        Game.closeNotices();
        Game.frames(3);
        assertEquals(5, p.gold);
        exit();
        Game.until("scene 1", 60, () -> Game.inPlay());
        assertEquals("获得水球！按0键可以投掷。", pickUp(4));
        assertEquals(11, p.energy);
        assertEquals("体力上限增加了！", pickUp(2));
        assertEquals(6, p.getMaxHealth());
        assertEquals(6, p.getHealth());
        assertEquals("获得了一条生命！", pickUp(3));
        assertEquals(4, p.getLives());
    }

    @Test
    public void aTrapHurtsAndADeathRespawnsAtTheCheckpoint() throws Exception {
        Game.play();
        Player p = GameStage.player;
        p.setPosition(320, 190); // standing on the checkpoint records it
        Game.frame();
        p.setPosition(504, 190); // into the trap
        Game.frame();
        assertEquals(4, p.getHealth());
        Game.closeNotices(); // the trap hint
        Game.until("hurt over", 60, () -> p.getInvulnerableTime() == 0);
        p.setHealth(1);
        p.setPosition(Game.monster().getX(), 190); // into the monster
        Game.until("death", 5, () -> p.isState(18));
        Game.until("respawn", 60, () -> !p.isState(18));
        assertEquals(2, p.getLives());
        assertEquals(5, p.getHealth());
        assertEquals(320, p.getX());
        assertEquals(190, p.getY());
        assertTrue(Game.inPlay());
    }

    @Test
    public void aHintShownAsThePlayerDiesDoesNotCancelTheDeath() throws Exception {
        Game.play();
        Player p = GameStage.player;
        p.setHealth(1);
        p.setPosition(Game.monster().getX(), 190); // into the monster, within the trap hint's range
        Game.until("death", 5, () -> p.isState(18) || p.getHealth() == 0);
        Game.closeNotices();
        Game.until("respawn", 60, () -> p.getLives() == 2);
        assertEquals(5, p.getHealth());
        // on a moving platform (onPlatform) too
        Game.closeNotices();
        Effect platform = ((Effect[]) Game.field(GameStage.class, null, "platforms"))[0];
        p.setPosition(platform.getX(), platform.top - 8);
        p.setState(3);
        Game.until("on the platform", 60, () -> p.onPlatform && p.getInvulnerableTime() == 0);
        p.changeHealth(-5);
        Game.screen.sceneManager.queueAction(7); // the platform's hint
        Game.until("respawn", 60, () -> p.getLives() == 1);
    }

    @Test
    public void exitsLeadThroughTheScenesToTheTallyAndTheNextLevel() throws Exception {
        Game.play();
        exit();
        Game.until("scene 1", 60, () -> Game.inPlay());
        assertEquals(0, GameStage.levelId);
        assertEquals(1, GameStage.subLevel);
        assertEquals(24, GameStage.player.getX());
        // its own one trap, and none of the scene before
        assertEquals(1, ((Hazard[]) Game.field(GameStage.class, Game.screen.sceneManager, "hazards")).length);
        exit(); // the last scene: the tally
        assertEquals(8, GameStage.state);
        assertTrue(GameScreen.score > 0);
        int lives = GameStage.player.getLives();
        Game.pressUntil(-6, "upload prompt", 100, () -> Game.get(GameStage.class, null, "queuedState") == 100);
        Game.until("upload prompt", 2, () -> GameStage.state == 100);
        assertTrue(GameStage.player.getLives() > lives); // the tally's reward
        Game.press(-7); // no upload
        Game.until("level 1", 100, () -> Game.inPlay());
        assertEquals(1, GameStage.levelId);
        assertEquals(0, GameStage.subLevel);
        assertEquals(24, GameStage.player.getX());
    }

    /** Every level's exits, story triggers and boss fights lead on to the next level; the last level's story trigger ends the game. */
    @Test
    public void everyLevelLeadsToTheNextAndTheLastOneToTheEnd() throws Exception {
        Game.play();
        int highest = 0;
        for (int i = 0; i < 3000 && !(Game.screen() == 2 && GameStage.state == 3); i++) {
            highest = Math.max(highest, GameStage.levelId);
            if (DialogBox.isWaiting()) {
                Game.press(-5); // a notice (已自动存档！)
            } else if (Game.inPlay() && GameStage.activeBoss != null && GameStage.activeBoss.getHealth() > 0) {
                GameStage.activeBoss.changeHealth(-99); // a boss fight: the arena opens at its death
                Game.frame();
            } else if (Game.inPlay()) {
                Enemy[] triggers = (Enemy[]) Game.field(GameStage.class, null, "triggers");
                Enemy next = null; // walking right, the first exit or story trigger on the ground
                for (int k = 0; k < triggers.length; k++) {
                    if (triggers[k] != null && triggers[k].type == 1 && triggers[k].isActive() && triggers[k].getY() > 0
                            && (next == null || triggers[k].getX() < next.getX())) {
                        next = triggers[k];
                    }
                }
                GameStage.player.setPosition(next.getX() + 8, next.getY());
                Game.frames(2);
            } else if (GameStage.state == 100 || GameStage.state == 8
                    || Game.get(GameScreen.class, null, "scriptOverlay") != 0) {
                Game.press(GameStage.state == 100 ? -7 : GameStage.state == 8 ? -6 : -5);
            } else {
                Game.frame(); // loading, a fade, a scripted move
            }
        }
        assertEquals(12, highest);
        assertEquals(2, Game.screen()); // the end script unloads to the main menu
    }

    /** Level 10's scene 2 entered while the stage is not cleared (its story trigger asleep) still has its exit. */
    @Test
    public void aSceneWhoseStoryTriggerSleepsKeepsItsExit() throws Exception {
        enterLevel(10);
        GameStage.setPaused(false);
        GameStage.subLevel = 1;
        Game.screen.sceneManager.advanceFrame();
        Game.frame();
        Game.until("scene 2", 60, () -> Game.inPlay());
        exit();
        Game.until("scene 3", 60, () -> GameStage.subLevel == 3);
    }

    /** Level 3's story trigger (group 14, script 40): its two messages in order, then the next scene. */
    @Test
    public void aStoryTriggerShowsItsMessagesThenTheNextScene() throws Exception {
        enterLevel(3);
        exit(); // the story trigger stands where the exit was
        Game.until("a message", 40, () -> page() != null);
        assertEquals("前方道路危险，注意脚下。", page());
        Game.pressUntil(-5, "the message read", 10, () -> page() == null);
        Game.until("the next message", 10, () -> page() != null);
        assertEquals("跳过去就能到达下一个地方。", page());
        Game.pressUntil(-5, "scene 1", 20, () -> GameStage.subLevel == 1);
        Game.until("play", 60, () -> Game.inPlay());
        assertEquals(3, GameStage.levelId);
    }

    /**
     * Level 5's boss: its trigger leads into the arena, which locks; the boss track, name and bar;
     * the boss dies to water balls; the arena opens, the stage track comes back and it autosaves.
     */
    @Test
    public void aBossFightLocksTheArenaUntilTheBossDiesThenAutosaves() throws Exception {
        enterLevel(5);
        exit();
        readUntil("the fight", 300, () -> Game.inPlay()); // the walk in, the pan, two messages
        MenuPanel boss = GameStage.activeBoss;
        assertTrue(GameStage.bossFight);
        assertEquals("铁甲巨蟹", Strings.names[boss.getNameIndex() - 1]);
        assertEquals(224, Camera.getMinX());
        assertEquals(544, Camera.getMaxX());
        assertEquals(9, Game.get(GameScreen.class, null, "musicId"));
        Player p = GameStage.player;
        for (int i = 0; i < 10 && boss.getHealth() > 0; i++) {
            Game.until("the boss can be hurt", 30, () -> boss.getInvulnerableTime() == 0);
            p.setHealth(5);
            p.setPosition(boss.getX() - 60, 190);
            p.setDirection(2);
            Game.press(48); // a water ball
            Game.frames(6);
        }
        assertEquals(0, boss.getHealth());
        Game.until("its end", 20, () -> page() != null);
        assertEquals("敌人被击退了！", page());
        readUntil("the autosave", 40, () -> DialogBox.isWaiting());
        assertEquals("已自动存档！", Game.notice());
        assertFalse(GameStage.bossFight);
        assertEquals(0, Camera.getMinX());
        assertEquals(640, Camera.getMaxX());
        assertEquals(6, Game.get(GameScreen.class, null, "musicId"));
        assertEquals(5, GameStage.loadStage(0)); // the 自动存档 slot
    }

    @Test
    public void aScriptWaitsOnItsMessagesAndAWalkUntilArrival() throws Exception {
        Game.play();
        Game.screen.switchScript(40, true); // two messages, then the next scene
        Game.frames(20);
        assertEquals(2, Game.get(GameScreen.class, null, "scriptOverlay")); // a message page waits
        assertTrue(GameScreen.scriptActive);
        Game.pressUntil(-5, "next scene", 100, () -> GameStage.subLevel == 1);
        Game.until("play", 60, () -> Game.inPlay());
        // a portrait that table 24 lacks loads nothing, and the script goes on
        Game.screen.switchScript(-1, true);
        Game.set(GameScreen.class, "script", new int[][] {{43, 2, 0, 0, 0}, {44, 99, 99, 0, 0}});
        Game.until("script end", 5, () -> !GameScreen.scriptActive);
        // a walk command holds the script until the player arrives
        Game.screen.switchScript(-1, true);
        Game.set(GameScreen.class, "script", new int[][] {{15, 200, 6, 0, 0}, {1, 7, 0, 0, 0}});
        Game.frame();
        assertTrue(GameScreen.scriptActive);
        assertTrue(GameStage.player.getX() < 200);
        Game.until("arrival", 60, () -> GameStage.state == 7); // the command after the walk
        assertEquals(200, GameStage.player.getX());
    }

    @Test
    public void outOfLivesIsGameOverAndItsPanelLeadsToLoadOrTheMainMenu() throws Exception {
        gameOver();
        Game.answer(-6);
        Game.until("load list", 20, () -> Game.screen() == 18);
        Game.press(-7);
        Game.until("main menu", 60, () -> Game.screen() == 2);
        gameOver();
        Game.answer(-7);
        Game.until("main menu", 60, () -> Game.screen() == 2);
    }

    @Test
    public void bonusModeStartsTheFirstWaveThenCreaturesComeFromTheEdges() throws Exception {
        Game.start();
        Game.set(GameStage.class, "time", 500); // the clock and scene a quit game left
        GameStage.subLevel = 1;
        Game.press(-1); // the last row, wrapping up
        Game.press(-6);
        Game.until("bonus play", 60, () -> Game.inPlay());
        assertTrue(GameStage.isBonusMode());
        assertTrue(Game.get(GameStage.class, null, "time") < 100);
        assertTrue(GameStage.isWaveBannerShowing()); // the wave banner holds the world
        int x = GameStage.player.getX();
        Game.hold(-4, 5);
        assertEquals(x, GameStage.player.getX());
        Game.until("the wave", 40, () -> !GameStage.isWaveBannerShowing());
        Game.until("a creature", 600, () -> {
            if (DialogBox.isWaiting()) {
                Game.press(-5); // the trap's hint
            }
            return GameStage.creatures != null && GameStage.creatures.size > 0;
        });
        Sprite s = (Sprite) GameStage.creatures.get(0);
        int left = Camera.getScrollX() - Camera.getViewX();
        assertTrue(s.getX() < left || s.getX() > left + Camera.viewWidth()); // off the view's edge
    }

    /** Puts the player on the scene's item of a kind (on the ground); its hint, closed. */
    private static String pickUp(int kind) throws Exception {
        Item item = Game.item(kind);
        GameStage.player.setPosition(item.getX(), 190);
        Game.frame();
        assertFalse(item.isActive());
        Game.until("its hint", 5, () -> DialogBox.isVisible());
        String hint = Game.notice();
        Game.closeNotices();
        return hint;
    }

    /** From a new game, as the tally before level n leads on to it. */
    private static void enterLevel(int n) throws Exception {
        Game.play();
        GameStage.levelId = n - 1;
        Game.screen.menu.startNextLevel();
        Game.until("level " + n, 100, () -> Game.inPlay());
    }

    /** Runs frames until c holds, reading with fire each text page a script waits on. */
    private static void readUntil(String what, int maxFrames, Game.Check c) throws Exception {
        Game.until(what, maxFrames, () -> {
            if (page() != null) {
                Game.press(-5);
            }
            return c.ok();
        });
    }

    /** The text page a script waits on, or null. */
    private static String page() throws Exception {
        if (Game.get(GameScreen.class, null, "scriptOverlay") != 2) {
            return null;
        }
        return (String) Game.field(TextBox.class, Game.field(GameStage.class, Game.screen.sceneManager, "dialog"), "text");
    }

    private static void exit() throws Exception {
        GameStage.player.setPosition(600, 190);
        Game.frames(2);
    }

    /** Dies with no lives left, declines the relive offer (screen 115): state 9. */
    private static void gameOver() throws Exception {
        Game.play();
        Player p = GameStage.player;
        p.setLives(0);
        p.setHealth(1);
        Game.monster().setPosition(200, 190); // away from the trap and its hint
        p.setPosition(200, 190);
        Game.until("relive offer", 60, () -> Game.screen() == 115);
        Game.press(-7);
        Game.until("game over", 5, () -> GameStage.state == 9);
        assertEquals(6, Game.screen());
    }
}
