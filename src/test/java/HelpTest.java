import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 13: the help screen (state 8) lays Game.aboutText out in pages, pages with up/down or
 * 2/8 and goes back with the right soft key.
 */
public class HelpTest {
    static void page(int key, int page) throws Exception {
        GameHarness.press(key);
        assertEquals(page, Game.textLayout[0][7]);
    }

    @Test
    public void helpTextPagesAndGoesBack() throws Exception {
        MenuHarness.toMenu(true);
        MenuHarness.turnTo("menuIndex", 3);
        // The help text grows, where the machine's font fits it on one page, until it cannot.
        String help = GameHarness.overflowing(Game.aboutText.toString(), Game.layout[4] - 10,
                                              Game.layout[11]);
        Game.aboutText.setLength(0);
        Game.aboutText.append(help);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(8, -1);

        // All of the text is on the pages, and each page fits its box.
        String[][] pages = Game.textPages[0];
        int last = pages.length - 1;
        assertTrue(last > 0);
        StringBuffer all = new StringBuffer();
        for (int p = 0; p < pages.length; p++) {
            assertTrue(pages[p].length * Game.font.getHeight() <= Game.layout[11]);
            for (int i = 0; i < pages[p].length; i++) {
                assertTrue(pages[p][i], Game.font.stringWidth(pages[p][i]) <= Game.layout[4] - 10);
                all.append(pages[p][i]);
            }
        }
        String text = Game.aboutText.toString();
        StringBuffer expected = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '\n') {
                expected.append(text.charAt(i));
            }
        }
        assertEquals(expected.toString(), all.toString());

        // Paging stops at both ends.
        assertEquals(0, Game.textLayout[0][7]);
        for (int i = 1; i <= last; i++) {
            page(i % 2 == 1 ? GameHarness.DOWN : GameHarness.digit(8), i);
        }
        page(GameHarness.digit(8), last);
        for (int i = last - 1; i >= 0; i--) {
            page(i % 2 == 0 ? GameHarness.UP : GameHarness.digit(2), i);
        }
        page(GameHarness.digit(2), 0);

        // Only the right soft key leaves; the text slot is released.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(8, GameHarness.state());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(5, -1);
        assertEquals(0, Game.textPages[0].length);
    }
}
