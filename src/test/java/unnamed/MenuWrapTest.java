package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The in-game pause menu (GameMenuPanel.drawMain): its five rows' selection wraps both ways.
 */
public class MenuWrapTest {
    private GameMenuPanel menu;

    @Before
    public void game() throws Exception {
        Game.start();
        menu = Game.screen.menu;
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
