import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1 and 2: the sound question (its "no" starts VolumeTest), the white wipe, the loading
 * and "press any key".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void a_onlyTheSoftKeysAnswer() throws Exception {
        GameHarness.start();
        GameHarness.waitFor(0, -1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.digit(5));
        assertEquals(0, GameHarness.state());
        assertFalse(Game.musicOn);
    }

    @Test
    public void b_yesTurnsMusicOnAndTheWipeLeadsToPressAnyKey() throws Exception {
        // The clock runs on the question screen; the wipe must start it again from zero.
        long end = System.currentTimeMillis() + 5000;
        while (Game.time <= 25 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        GameHarness.screen.keyPressed(GameHarness.SOFT_LEFT);
        while (GameHarness.state() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        GameHarness.screen.keyReleased(GameHarness.SOFT_LEFT);
        assertTrue(Game.musicOn);
        assertEquals(3, GameHarness.state());
        assertTrue("wipe clock " + Game.time, Game.time < 10);

        GameHarness.waitFor(2, -1);
        // 16 px a tick over the 320 px screen.
        assertTrue("wipe ended at tick " + Game.time, Game.time >= 20);
        assertNotNull(Game.numberSprite);
        assertEquals(Boolean.FALSE, GameHarness.field(GameHarness.screen, "hasSave"));
        // "Press any key" waits, with no song yet.
        Thread.sleep(300);
        assertEquals(2, GameHarness.state());
        assertEquals(-1, MenuHarness.getInt("currentSong"));
    }
}
