import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Job 3: the right soft key skips the intro while its first text is up; the text closes too,
 * so the main menu gets the keys. (MenuHarness.toMenu skips it before any text.)
 */
public class IntroSkipTest {
    @Test
    public void rightSoftKeySkipsTheIntroToTheMainMenu() throws Exception {
        GameHarness.start();
        GameHarness.waitFor(0, -1);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(2, -1);
        GameHarness.press(GameHarness.digit(3));
        GameHarness.waitFor(6, 7);
        long end = System.currentTimeMillis() + 5000;
        while (Game.transitionType != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        assertEquals(1, Game.transitionType);

        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(5, -1);
        assertEquals(0, Game.transitionType);
        assertEquals(0, Music.state);
        assertNull(GameHarness.field(GameHarness.screen, "layerSprites"));
        MenuHarness.turn(GameHarness.RIGHT);
        assertEquals(1, MenuHarness.getInt("menuIndex"));
    }
}
