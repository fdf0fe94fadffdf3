import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 19: from state 2 on, hideNotify (the platform covering the screen) stops the music and
 * shows the pause screen until the right soft key; in play that key hides too. The platform
 * calls showNotify when the screen is back; until then the loop does nothing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HideTest {
    static boolean hidden() throws Exception {
        return ((Boolean) GameHarness.field(GameHarness.screen, "hidden")).booleanValue();
    }

    static void coverAndShow() {
        GameHarness.screen.hideNotify();
        GameHarness.screen.showNotify();
    }

    @Test
    public void a_nothingPausesBeforeLoading() throws Exception {
        GameHarness.start();
        GameHarness.waitFor(0, -1);
        coverAndShow();
        assertFalse(hidden());
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(2, -1);
    }

    @Test
    public void b_pressAnyKeyHidesUntilTheRightSoftKey() throws Exception {
        coverAndShow();
        assertTrue(hidden());
        // Other keys neither resume nor reach "press any key".
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.digit(1));
        assertTrue(hidden());
        assertEquals(2, GameHarness.state());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertFalse(hidden());
        assertEquals(2, GameHarness.state());
        GameHarness.press(GameHarness.digit(1));
        GameHarness.waitFor(6, 7);
    }

    @Test
    public void c_rightSoftKeyInPlayHidesAndResumes() throws Exception {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(5, -1);
        MenuHarness.toPlay();
        MenuHarness.playing(true);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(hidden());
        // Play, its clock and the music stand still. Each hidden frame takes its tick back only
        // after paint, so a reading may fall one tick short.
        long time = Game.time;
        Thread.sleep(200);
        assertTrue(Game.time <= time + 1);
        assertNull(MenuHarness.player());

        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertFalse(hidden());
        assertEquals(6, GameHarness.state());
        MenuHarness.playing(true);
        assertEquals(1, MenuHarness.getInt("currentSong"));
        Thread.sleep(100);
        assertTrue(Game.time > time);
    }
}
