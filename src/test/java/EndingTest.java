import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 16: removing stage 13's boss plays event 8, whose flag opens the ending text; 2 and 8 page
 * it and the left soft key goes back to the main menu.
 */
public class EndingTest {
    @Test
    public void lastBossRemovedShowsTheEnding() throws Exception {
        final GameScreen screen = PlayHarness.newGame(0, 1);
        PlayHarness.loadStage(13);
        // The ending text (entry 0) grows, where the machine's font fits it on one page, until
        // it cannot.
        String table = new String(Game.strings);
        int end = table.indexOf('\n');
        Game.strings = (GameHarness.overflowing(table.substring(0, end), Game.layout[4] - 10,
                                                Game.layout[11]) + table.substring(end)).toCharArray();
        // Hidden (right soft key), play stands still while the boss is made and removed as its
        // wave and its defeat would.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(Boolean.TRUE, GameHarness.field(screen, "hidden"));
        new Fighter(33, 0, 1).setState(99);
        screen.frameDelay = 10L;
        GameHarness.press(GameHarness.SOFT_RIGHT);
        PlayHarness.closeDialogs();
        GameHarness.waitFor(6, 2);
        assertTrue(screen.flags[8]);

        StringBuffer text = new StringBuffer();
        int pages = Game.textPages[1].length;
        for (int p = 0; p < pages; p++) {
            for (int i = 0; i < Game.textPages[1][p].length; i++) {
                text.append(Game.textPages[1][p][i]);
            }
        }
        assertEquals(Game.textOf(0), text.toString());
        // 8 pages down to the last page and no further, 2 back to the first and no further.
        assertTrue(pages > 1);
        for (int i = 0; i <= pages; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(pages - 1, Game.textLayout[1][7]);
        for (int i = 0; i <= pages; i++) {
            GameHarness.press(GameHarness.UP);
        }
        assertEquals(0, Game.textLayout[1][7]);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(5, -1);
    }
}
