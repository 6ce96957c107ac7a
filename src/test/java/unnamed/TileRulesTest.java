package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * GameStage's tile rules on the shipped scene map0_0 (16 px tiles, ground line 2 px above a tile
 * bottom): floor row 11 of '1' (walking line y 190) over '#' rows, a ladder in column 14 with its
 * bottom 'B' (31) in row 11, middle 'H' (33) in rows 8..10 and top 'T' (32) in row 7 (line 126).
 * The shipped maps hold no slope or ceiling tiles, so those tests write them into the loaded grid.
 */
public class TileRulesTest {
    private int[][] tiles;

    @Before
    public void scene() throws Exception {
        Game.start();
        GameStage.camera = new Camera(Hud.getMapPrefix());
        GameStage.camera.loadScene(0, 0);
        Game.set(GameStage.class, "platforms", null); // no platforms of another scene
        tiles = (int[][]) Game.field(Camera.class, GameStage.camera, "tiles");
    }

    @Test
    public void tileAtReadsTheSceneAndClampsOffMapPointsToTheEdge() throws Exception {
        Player p = at(40, 190, 0, 1);
        assertEquals(1, GameStage.tileAt(p, 0, 0));
        assertEquals(31, GameStage.tileAt(p, 192, 0));
        assertEquals(32, GameStage.tileAt(p, 192, -64));
        assertEquals(33, GameStage.tileAt(p, 192, -40));
        assertEquals(-1, GameStage.tileAt(p, 0, -100));
        assertEquals(1, GameStage.tileAt(p, -56, 0)); // column -1 reads column 0
        assertEquals(1, GameStage.tileAt(p, 600, 0)); // column 40 reads the last, 39
        assertEquals(99, GameStage.tileAt(p, 0, 50)); // row 15 reads the last, 14
        // the unclamped read that moveEntity uses gives empty off the map
        assertEquals(-1, tileValue(-1, 2));
        assertEquals(-1, tileValue(11, 40));
    }

    @Test
    public void floorsAndLadderEndsAreLandedFromAboveOnly() {
        Player p = at(40, 180, 8, 3);
        fall(p);
        assertEquals(188, p.getY());
        assertFalse(p.isOnGround());
        fall(p); // 196 would pass the walking line: clipped onto it
        assertEquals(190, p.getY());
        assertTrue(p.isOnGround());

        p = at(232, 120, 8, 3); // ladder top is a floor
        fall(p);
        assertEquals(126, p.getY());
        assertTrue(p.isOnGround());

        p = at(232, 140, 8, 3); // ladder middle is not
        fall(p);
        assertEquals(148, p.getY());
        assertFalse(p.isOnGround());

        p = at(40, 191, 8, 3); // already below the walking line: falls on (and '#' is no floor)
        fall(p);
        assertEquals(199, p.getY());
        assertFalse(p.isOnGround());
    }

    @Test
    public void slopeTilesLandOnTheirSurfaceAtTheOffset() {
        tiles[10][5] = 4; // rising: surface 176 - offset
        tiles[10][7] = 6; // falling: surface 160 + offset
        tiles[10][9] = 8; // flat for the first stepHeight pixels, then rising
        Player p = at(85, 150, 24, 3);
        fall(p);
        assertEquals(171, p.getY());
        assertTrue(p.isOnGround());
        p = at(80, 150, 30, 3); // offset 0 stays inside the row
        fall(p);
        assertEquals(175, p.getY());
        p = at(117, 150, 16, 3);
        fall(p);
        assertEquals(165, p.getY());
        p = at(145, 160, 16, 3);
        fall(p);
        assertEquals(174, p.getY());
    }

    @Test
    public void walkingIntoARisingSlopeBelowItsSurfaceIsPushedOntoTheDiagonal() {
        tiles[10][5] = 4;
        Player p = at(82, 172, 0, 2);
        p.setVelocityX(4);
        GameStage.moveEntity(step(p));
        assertEquals(84, p.getX()); // moved to 86, the next point (90, 172) is under the slope
        p = at(82, 165, 0, 2);
        p.setVelocityX(4);
        GameStage.moveEntity(step(p));
        assertEquals(86, p.getX()); // (90, 165) is above it
    }

    @Test
    public void solidTileStopsARisingHeadBelowIt() {
        tiles[4][2] = 99;
        Player p = at(40, 128, -12, 3); // head 88 -> 76 reaches row 4
        fall(p);
        assertEquals(5 * 16 + p.height + 1, p.getY());
        assertEquals(0, p.getVelocityY());
    }

    // ---- helpers

    private static Player at(int x, int y, int vy, int state) {
        Player p = new Player();
        p.setState(state);
        p.setPosition(x, y);
        p.setVelocityY(vy);
        return p;
    }

    /** A new frame for the mover: its update() moves it once more. */
    private static Mover step(Mover m) {
        Mover.clock++;
        return m;
    }

    private static void fall(Mover m) {
        GameStage.moveEntity(step(m));
    }

    private static int tileValue(int row, int col) throws Exception {
        Method m = GameStage.class.getDeclaredMethod("tileValue", int.class, int.class);
        m.setAccessible(true);
        return ((Integer) m.invoke(null, row, col)).intValue();
    }
}
