import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 15: the hero's health reaching 0 leads through modes 15 and 11 to the game-over text; the
 * left soft key retries and the right soft key goes back to the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest {
    /**
     * Empties the hero's health as a hit would, watching the modes it passes through, and waits
     * for the game-over sub-state.
     */
    private static void die() throws Exception {
        final Fighter2 hero = GameScreen.hero;
        final boolean[] seen = new boolean[2];
        hero.health = 0;
        assertTrue(PlayHarness.until(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                seen[0] |= hero.mode == 15;
                if (hero.mode == 11) {
                    seen[1] |= seen[0] && hero.deathTimer > 0;
                }
                return GameHarness.subState() == 1 && !Game.fading;
            }
        }, 10000));
        assertTrue("knock-down mode 15, then mode 11 counting down", seen[1]);
        assertEquals(Game.textOf(1), join(Game.textPages[1]));
    }

    private static String join(String[][] pages) {
        StringBuffer text = new StringBuffer();
        for (int p = 0; p < pages.length; p++) {
            for (int i = 0; i < pages[p].length; i++) {
                text.append(pages[p][i]);
            }
        }
        return text.toString();
    }

    @Test
    public void a_retryWithoutSaveStartsANewGame() throws Exception {
        final GameScreen screen = PlayHarness.newGame(0, 1);
        // Stage 0's hint dialog comes with the first fighter; it holds play until closed.
        assertTrue(PlayHarness.until(new GameHarness.Condition() {
            public boolean holds() {
                return screen.flags[1];
            }
        }, 10000));
        PlayHarness.closeDialogs();
        Fighter2 dead = GameScreen.hero;
        screen.score = 900L;
        die();
        GameHarness.press(GameHarness.SOFT_LEFT);
        PlayHarness.waitPlayable();
        assertEquals(0, Game.stage);
        assertEquals(0L, screen.score);
        assertNotSame(dead, GameScreen.hero);
    }

    @Test
    public void b_retryWithSaveReloadsTheStageAtFullHealth() throws Exception {
        GameScreen screen = GameHarness.screen;
        screen.score = 4321L;
        // Stage 4 keeps the hero's health on entry; its autosave holds 60.
        GameScreen.hero.health = 60;
        PlayHarness.loadStage(4);
        PlayHarness.closeDialogs();
        screen.score = 9999L;
        die();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(6, 0);
        assertEquals(4, Game.stage);
        assertEquals(4321L, screen.score);
        assertEquals(150, GameScreen.hero.health);
    }

    @Test
    public void c_rightSoftKeyReturnsToTheMainMenu() throws Exception {
        PlayHarness.waitPlayable();
        die();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(5, -1);
    }
}
