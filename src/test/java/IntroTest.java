import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Job 3: any key on "press any key" starts the intro (state 6/7, script 0); paging its texts
 * with 5, Enter and the left soft key plays it to its end, the main menu.
 */
public class IntroTest {
    @Test
    public void introPagedToItsEndLeadsToTheMainMenu() throws Exception {
        GameHarness.start();
        GameHarness.waitFor(0, -1);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(2, -1);
        GameHarness.press('#');
        GameHarness.waitFor(6, 7);
        String[][] scripts = (String[][]) GameHarness.field(Music.class, "scripts");
        assertSame(scripts[0], GameHarness.field(Music.class, "current"));

        int[] keys = {GameHarness.FIRE, GameHarness.digit(5), GameHarness.SOFT_LEFT};
        int texts = 0;
        long end = System.currentTimeMillis() + 20000;
        while (GameHarness.state() != 5 && System.currentTimeMillis() < end) {
            if (Game.transitionType == 1) {
                if (texts == 0) {
                    // Other keys leave the text up.
                    String shown = Game.textPages[1][0][0];
                    GameHarness.press(GameHarness.LEFT);
                    assertSame(shown, Game.textPages[1][0][0]);
                }
                GameHarness.press(keys[texts % 3]);
                texts++;
            }
            Thread.sleep(2);
        }
        // Script 0 has seven texts: all were shown and paged.
        assertEquals(7, texts);
        GameHarness.waitFor(5, -1);
        assertEquals(0, Music.state);
        assertEquals(0, Game.transitionType);
        assertNull(GameHarness.field(GameHarness.screen, "layerSprites"));
    }
}
