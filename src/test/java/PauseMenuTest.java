import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 11: the left soft key in play opens the pause menu (state 20): resume, volume, help, and
 * return to the main menu after a yes/no.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
    static void open(int key, int state) throws Exception {
        GameHarness.press(key);
        GameHarness.waitFor(state, -1);
    }

    @Test
    public void a_pauseFreezesPlayUntilResume() throws Exception {
        MenuHarness.toMenu(true);
        MenuHarness.toPlay();
        open(GameHarness.SOFT_LEFT, 20);
        assertEquals(0, MenuHarness.getInt("selectedItem"));
        // Play and its clock stand still. The pause screen takes each frame's tick back in its
        // paint, so a reading may fall one tick short.
        long time = Game.time;
        Thread.sleep(200);
        assertTrue(Game.time <= time + 1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(6, 0);
    }

    @Test
    public void b_volumeAndHelpComeBackToIt() throws Exception {
        open(GameHarness.SOFT_LEFT, 20);
        MenuHarness.turnTo("selectedItem", 1);
        open(GameHarness.FIRE, 7);
        open(GameHarness.SOFT_RIGHT, 20);
        MenuHarness.turnTo("selectedItem", 2);
        open(GameHarness.digit(5), 8);
        open(GameHarness.SOFT_RIGHT, 20);
        // The right soft key resumes too.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(6, 0);
    }

    @Test
    public void c_returnToTheMainMenuAsksFirst() throws Exception {
        open(GameHarness.SOFT_LEFT, 20);
        MenuHarness.turn(GameHarness.LEFT);
        assertEquals(3, MenuHarness.getInt("selectedItem"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, MenuHarness.getInt("confirmStage"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, MenuHarness.getInt("confirmStage"));
        assertEquals(20, GameHarness.state());
        GameHarness.press(GameHarness.FIRE);
        open(GameHarness.SOFT_LEFT, 5);
        assertEquals(0, Game.stage);
        assertNull(GameHarness.screen.fighters);
        assertEquals(0, MenuHarness.getInt("currentSong"));
        MenuHarness.playing(true);
    }
}
