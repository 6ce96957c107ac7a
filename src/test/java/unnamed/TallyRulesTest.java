package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * The stage tally: the hits and time bands, the rank, the reward row and score bonus of
 * applyQueuedState's state 8, and GameMenuPanel.drawRecordList's reveal that grants the reward.
 */
public class TallyRulesTest {
    private GameStage stage;

    @Before
    public void game() throws Exception {
        Game.start();
        stage = Game.screen.sceneManager; // init() made a new player and flags
    }

    @Test
    public void bandsSplitAtTheirThresholdsAndRankAveragesThem() throws Exception {
        assertEquals(2, band("timeBand", 2159)); // time in ticks: under 3 minutes
        assertEquals(1, band("timeBand", 2160));
        assertEquals(1, band("timeBand", 4319));
        assertEquals(0, band("timeBand", 4320));
        assertEquals(2, band("hitsBand", 0)); // hits: none
        assertEquals(0, band("hitsBand", 1));
        assertEquals(2, Candy.rank(2, 2));
        assertEquals(1, Candy.rank(2, 0));
        assertEquals(1, Candy.rank(0, 2));
        assertEquals(0, Candy.rank(0, 1));
    }

    @Test
    public void stageEndTallyRecordsTheBandsAndAddsTheRewardBonus() throws Exception {
        GameStage.player.addCoins(7);
        Game.set(GameStage.class, "time", 100);
        GameStage.levelId = 2;
        GameScreen.score = 0;
        stage.queueState(8);
        stage.applyQueuedState();
        assertEquals(8, GameStage.state);
        int[][] r = Game.screen.menu.records;
        assertArrayEquals(new int[] {7, 2}, r[0]);
        assertArrayEquals(new int[] {100, 2}, r[1]);
        assertArrayEquals(new int[] {2}, r[2]);
        assertArrayEquals(Candy.rewardTable[2][2], r[3]);
        int bonus = 0;
        for (int i = 1; i < r[3].length; i += 2) {
            bonus += r[3][i] * 5 + 2 * 220 + 200;
        }
        assertEquals(bonus, GameScreen.score);
    }

    /**
     * Rows reveal one element every 5 frames: 3 for a best band (2) or 2 otherwise, row 2 by the
     * rank, then the reward row. The reward is granted once, on the frame the reveal ends.
     */
    @Test
    public void recordListGrantsTheRewardOnceWhenTheRevealEnds() throws Exception {
        Player p = GameStage.player;
        GameMenuPanel menu = Game.screen.menu;
        // no hits (3), slow (2), rank 1 (2), one reward pair (3): 10 elements, 50 frames
        menu.setRecords(new int[][] {{0, 2}, {5000, 0}, {1}, {0, 10}});
        int balls = p.energy;
        for (int i = 0; i < 50; i++) {
            menu.drawRecordList(Device.screenGraphics, 0, 0, 0L);
        }
        assertEquals(balls, p.energy);
        menu.drawRecordList(Device.screenGraphics, 0, 0, 0L);
        assertEquals(balls + 10, p.energy);
        Device.keyCode = -6; // continue, once revealed: the upload prompt
        menu.drawRecordList(Device.screenGraphics, 0, 0, 0L);
        Device.keyCode = 0;
        assertEquals(balls + 10, p.energy);
        assertEquals(100, Game.get(GameStage.class, null, "queuedState"));
    }

    private static int band(String name, int value) throws Exception {
        Method m = GameStage.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return ((Integer) m.invoke(null, value)).intValue();
    }
}
