package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * List selection wrap (Device.nextIndex / previousIndex) and the in-game pause menu
 * (GameMenuPanel.drawMain): five rows whose actions are the nibbles of 0x53271.
 */
public class MenuWrapTest {
    private GameMenuPanel menu;

    @Before
    public void game() throws Exception {
        Game.start();
        menu = Game.screen.menu;
    }

    @Test
    public void indexStepsWrapAroundOrStopAtTheEnds() {
        assertEquals(2, Device.nextIndex(1, 5, true));
        assertEquals(0, Device.nextIndex(4, 5, true));
        assertEquals(4, Device.nextIndex(4, 5, false));
        assertEquals(4, Device.previousIndex(0, 5, true));
        assertEquals(0, Device.previousIndex(0, 5, false));
    }

    @Test
    public void pauseMenuSelectionWrapsBothWays() throws Exception {
        open();
        key(-1);
        assertEquals(4, Game.get(GameMenuPanel.class, menu, "selected"));
        key(-2);
        assertEquals(0, Game.get(GameMenuPanel.class, menu, "selected"));
        key(50);
        key(56);
        key(56);
        assertEquals(1, Game.get(GameMenuPanel.class, menu, "selected"));
        assertEquals(0, Game.get(GameMenuPanel.class, menu, "scrollOffset"));
    }

    /** Row 0 resumes, 1 opens the load list, 2 the save list, 3 help, 4 asks to leave for the main menu. */
    @Test
    public void pauseMenuRowsRunTheirActionsOnceClosed() throws Exception {
        int[] screens = {6, 18, 16, 3, 6};
        for (int row = 0; row < 5; row++) {
            GameScreen.setScreen(6);
            Game.set(GameStage.class, "lastEventId", -1);
            open();
            for (int i = 0; i < row; i++) {
                key(-2);
            }
            key(-6);
            for (int i = 0; i < 10 && (Boolean) Game.field(GameMenuPanel.class, null, "closing"); i++) {
                key(0);
            }
            assertEquals("row " + row, screens[row], Game.screen());
            assertEquals("row " + row, row == 0 ? 1 : -1, Game.get(GameStage.class, null, "lastEventId"));
        }
        assertTrue(GameMenuPanel.active); // the leave-game confirm dialog
        assertTrue(GameScreen.isPaused);
        GameScreen.switchScreen(3);
        GameMenuPanel.active = false;
    }

    /** The pause menu as state 7 starts it, drawn until its panel has opened. */
    private void open() throws Exception {
        GameMenuPanel.active = false;
        menu.resetState();
        for (int i = 0; i < 10 && !(Boolean) Game.field(GameMenuPanel.class, null, "opened"); i++) {
            key(0);
        }
        assertTrue((Boolean) Game.field(GameMenuPanel.class, null, "opened"));
    }

    /** One drawMain frame with this key. */
    private void key(int code) {
        Device.keyCode = code;
        menu.drawMain(Device.screenGraphics);
        Device.keyCode = 0;
    }
}
