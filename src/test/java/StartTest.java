import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Job 1: the first screen asks about sound; job 2: the wipe and loading lead to "press any key".
 */
public class StartTest {
    @Test
    public void soundQuestionThenWipeAndLoading() throws Exception {
        GameHarness.start();
        GameHarness.waitFor(0, -1);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertFalse(Game.musicOn);
        GameHarness.waitFor(2, -1);
        assertEquals(0, Game.stage);
    }
}
