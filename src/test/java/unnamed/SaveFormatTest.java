/*
 * Tests that saveState and loadState copy each saved GameStage and Player field per slot, and that
 * a saved slot's marker, the last-slot pointer and its level and date outlive a restart. Each test
 * begins with Game.start, which gives a new player and flags. fill then writes seed-derived values
 * into every saved field, and snapshot reads them back in a fixed order so that whole states
 * compare as arrays.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

/**
 * The save store: GameStage's save fields, slot markers, the last-slot pointer (key 113 index 3)
 * and the time stamp.
 */
public class SaveFormatTest {
    /**
     * The live GameStage; snapshot and fill read its flagBits array, so it is taken again after
     * each Game.start.
     */
    private GameStage stage;

    @Before
    public void game() throws Exception {
        Game.start();
        stage = Game.screen.sceneManager; // init() made a new player and flags
    }

    @Test
    public void slotsRoundTripEveryFieldWithoutTouchingEachOther() throws Exception {
        fill(1);
        stage.saveState(1);
        int[] one = snapshot();
        fill(2);
        stage.saveState(2);
        int[] two = snapshot();
        // Seed 7 overwrites every field, so the loads below must restore the saved values; a load
        // that changed nothing would then fail.
        fill(7);
        stage.loadState(1);
        assertArrayEquals(one, snapshot());
        stage.loadState(2);
        assertArrayEquals(two, snapshot());

        GameScreen.unlockAll = true; // a global unlock gives the saved upgrade on any load
        try {
            stage.loadState(1);
            // Slot 1 was filled with seed 1, which is odd, so extraMode was saved false; true here
            // can only come from unlockAll.
            assertTrue(GameStage.player.extraMode);
        } finally {
            GameScreen.unlockAll = false;
        }
    }

    @Test
    public void savedSlotSurvivesReopeningTheStore() throws Exception {
        GameStage.levelId = 5;
        GameStage.storeSaveSlot(2); // the menu's save: pointer, then the slot
        stage.saveState(2);
        // The slot marker reads 1 once slot 2 holds a save.
        assertEquals(1, stage.getSaveSlots()[2]);
        assertEquals(2, Device.readInt(113, 3));
        assertEquals(5, GameStage.loadStage(2));
        Calendar now = Calendar.getInstance();
        int[] stamp = GameStage.loadTimestamp(2);
        // Calendar.MONTH counts from 0, so the stamp's month is one higher.
        assertEquals(now.get(Calendar.YEAR), stamp[0]);
        assertEquals(now.get(Calendar.MONTH) + 1, stamp[1]);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), stamp[2]);

        Device.writeInt(0, 113, 2); // unsaved changes to the buffer are lost on reopening
        Device.writeInt(0, 113, 3);
        Device.writeInt(9, 6708, 2);
        Game.start(); // start-up: Device.init reopens the store, then loadSaveSlots
        assertEquals(1, Game.screen.sceneManager.getSaveSlots()[2]);
        assertEquals(2, Device.readInt(113, 3));
        assertEquals(5, GameStage.loadStage(2));
    }

    // ---- helpers

    /** Distinct values (from seed s) in every saved field. */
    private void fill(int s) throws Exception {
        Player p = GameStage.player;
        // For example, seed 1 gives stageCleared true, time 1001, position (102, 13) and
        // checkpoint (-1, 24); seed 2 gives a different value in each field.
        GameStage.stageCleared = s % 2 == 1;
        Game.set(GameStage.class, "time", 1000 * s + 1);
        p.setPosition(100 * s + 2, 10 * s + 3);
        Game.set(GameStage.class, "checkpointX", -s);
        Game.set(GameStage.class, "checkpointY", 20 * s + 4);
        p.setLives(s + 5);
        p.energy = s + 6;
        p.setMaxHealth(s + 7);
        p.setHealth(s + 8);
        p.level = s + 9;
        p.gold = 300 * s + 10;
        p.setExtraMode(s % 2 == 0);
        GameStage.levelId = s + 11;
        GameStage.subLevel = s + 12;
        byte[] flags = (byte[]) Game.field(GameStage.class, stage, "flagBits");
        // Flag index 0 is neither written here nor compared in snapshot; only indexes 1 to 19 are
        // checked.
        for (int i = 1; i < 20; i++) {
            flags[i] = (byte) (s * 3 + i);
        }
        int[] items = (int[]) Game.field(GameStage.class, null, "itemFlags");
        for (int i = 0; i < 40; i++) {
            items[i] = s * 40 + i; // byte-wide key: under 128
        }
    }

    private int[] snapshot() throws Exception {
        Player p = GameStage.player;
        // The fields take indexes 0 to 14. n then jumps to 17, so the 19 flags take 17 to 35 and
        // the 40 item flags take 36 to 75, while indexes 15 and 16 stay 0.
        int[] v = new int[17 + 19 + 40];
        int n = 0;
        v[n++] = GameStage.stageCleared ? 1 : 0;
        v[n++] = Game.get(GameStage.class, null, "time");
        v[n++] = p.getX();
        v[n++] = p.getY();
        v[n++] = Game.get(GameStage.class, null, "checkpointX");
        v[n++] = Game.get(GameStage.class, null, "checkpointY");
        v[n++] = p.getLives();
        v[n++] = p.energy;
        v[n++] = p.getMaxHealth();
        v[n++] = p.getHealth();
        v[n++] = p.level;
        v[n++] = p.gold;
        v[n++] = p.extraMode ? 1 : 0;
        v[n++] = GameStage.levelId;
        v[n++] = GameStage.subLevel;
        n = 17;
        byte[] flags = (byte[]) Game.field(GameStage.class, stage, "flagBits");
        for (int i = 1; i < 20; i++) {
            v[n++] = flags[i];
        }
        int[] items = (int[]) Game.field(GameStage.class, null, "itemFlags");
        for (int i = 0; i < 40; i++) {
            v[n++] = items[i];
        }
        return v;
    }
}
