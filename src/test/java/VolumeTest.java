import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 12: the volume screen (state 7) steps GameScreen.volumeLevel between 0 and 5. With music
 * off (job 1's "no") raising turns music on; leaving at 0 turns it off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VolumeTest {
    static void step(int key, int level) throws Exception {
        GameHarness.press(key);
        assertEquals(level, GameScreen.volumeLevel);
        assertEquals(7, GameHarness.state());
    }

    @Test
    public void a_withMusicOffLoweringOnlyStepsTheLevel() throws Exception {
        MenuHarness.toMenu(false);
        assertFalse(Game.musicOn);
        // The title song is chosen but not played.
        assertEquals(0, MenuHarness.getInt("lastSong"));
        MenuHarness.playing(false);
        MenuHarness.turnTo("menuIndex", 2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(7, -1);
        assertEquals(3, GameScreen.volumeLevel);
        step(GameHarness.LEFT, 2);
        assertFalse(Game.musicOn);
    }

    @Test
    public void b_raisingWithMusicOffTurnsItOnUpToFive() throws Exception {
        // From silence the first step is to level 1, and the song starts.
        step(GameHarness.RIGHT, 1);
        assertTrue(Game.musicOn);
        MenuHarness.playing(true);
        step(GameHarness.digit(6), 2);
        step(GameHarness.RIGHT, 3);
        step(GameHarness.RIGHT, 4);
        step(GameHarness.RIGHT, 5);
        step(GameHarness.RIGHT, 5);
        // Leaving above 0 keeps the music.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(5, -1);
        assertTrue(Game.musicOn);
    }

    @Test
    public void c_leavingAtZeroTurnsMusicOff() throws Exception {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(7, -1);
        step(GameHarness.digit(4), 4);
        for (int level = 3; level >= 0; level--) {
            step(GameHarness.LEFT, level);
        }
        step(GameHarness.LEFT, 0);
        assertTrue(Game.musicOn);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(5, -1);
        assertFalse(Game.musicOn);
        // Stopped, and the loop does not start it again.
        Thread.sleep(200);
        assertNull(MenuHarness.player());
    }
}
