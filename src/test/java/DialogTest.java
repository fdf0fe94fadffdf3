import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 10: event 1 at stage 1-1, opened by the first fighter's arrival, paged and closed with 5 and
 * Enter while play waits; then a text longer than the box.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogTest {
    private static GameScreen screen;

    @Test
    public void a_eventOnePagesWhilePlayWaits() throws Exception {
        screen = PlayHarness.newGame(0, 1);
        assertTrue(PlayHarness.waitDialog());
        String[] lines = {"小心，那帮混混追来了！", "按5键出拳，连按打出连招。", "按7键向左、按9键向右冲拳。",
                          "明白，放马过来吧！"};
        int[] keys = {GameHarness.digit(5), GameHarness.FIRE, GameHarness.digit(5), GameHarness.FIRE};
        final Fighter fighter = screen.fighters[0];
        final int fighterX = fighter.x;
        int heroX = GameScreen.hero.x;
        for (int i = 0; i < lines.length; i++) {
            assertEquals(1, Game.transitionType);
            assertEquals(lines[i], Game.textPages[1][0][0]);
            // Arrows do nothing while the text is up, and the fighter stands still.
            PlayHarness.hold(GameHarness.RIGHT, 8);
            assertEquals(heroX, GameScreen.hero.x);
            assertEquals(fighterX, fighter.x);
            PlayHarness.key(keys[i]);
        }
        assertEquals(0, Game.transitionType);
        assertEquals(0, Music.state);
        assertTrue(screen.flags[1]);
        // Play resumes, and flag 1 starts the key hints.
        assertTrue(PlayHarness.until(new GameHarness.Condition() {
            public boolean holds() {
                return fighter.x != fighterX;
            }
        }, 2000));
        assertEquals(1, screen.hintStep);
    }

    @Test
    public void b_longTextTurnsItsPagesBeforeClosing() throws Exception {
        // Box 1 as showText lays it out for play; the text overflows it with any font.
        String text = GameHarness.overflowing("小雪，等着我，我一定会救你出来！", Game.textBox[6],
                                              Game.textBox[7]);
        // As a script's showText line opens it.
        screen.showText(7, text, true);
        int pages = Game.textPages[1].length;
        assertTrue("pages " + pages, pages > 1);
        for (int page = 0; page < pages; page++) {
            assertEquals(1, Game.transitionType);
            assertEquals(page, Game.textLayout[1][7]);
            PlayHarness.key(GameHarness.digit(5));
        }
        assertEquals(0, Game.transitionType);
    }
}
