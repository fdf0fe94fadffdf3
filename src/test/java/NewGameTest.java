import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5: main menu entry 0, the difficulty and hero choices, and stage 1-1 loading with the hero
 * walking in under the title banner.
 */
public class NewGameTest {
    @Test
    public void menuDifficultyAndHeroLeadIntoStageOne() throws Exception {
        final GameScreen screen = MenuHarness.toMenu(false);
        PlayHarness.key(GameHarness.FIRE);
        GameHarness.waitFor(10, -1);
        // Left and right turn the three columns round both ways.
        int[] keys = {GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.LEFT, GameHarness.LEFT};
        int[] columns = {1, 2, 0, 2, 1};
        for (int i = 0; i < keys.length; i++) {
            PlayHarness.key(keys[i]);
            assertEquals(columns[i], screen.difficulty);
        }
        PlayHarness.key(GameHarness.digit(5));
        GameHarness.waitFor(9, -1);
        assertEquals(0, screen.side);
        PlayHarness.key(GameHarness.RIGHT);
        assertEquals(1, screen.side);
        // The chosen hero slides in from off screen and comes to rest in the centre.
        assertTrue(PlayHarness.until(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return MenuHarness.getInt("indicatorX") == Game.layout[8];
            }
        }, 2000));
        PlayHarness.key(GameHarness.FIRE);
        assertTrue(PlayHarness.until(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.state() == 6 && screen.introPhase < 5;
            }
        }, 5000));
        assertEquals(0, Game.stage);
        assertEquals(5, GameScreen.hero.type);
        assertEquals(1, screen.difficulty);
        // The hero enters from left of the view and walks in while the banner runs.
        assertEquals(16, GameScreen.hero.mode);
        assertTrue(GameScreen.hero.x < screen.camera.x);
        PlayHarness.waitPlayable();
        assertEquals(5, screen.introPhase);
        // The walk ends on the first 6 px step at least 32 px into the view.
        int inside = GameScreen.hero.x - screen.camera.x;
        assertTrue("x " + inside, inside >= 32 && inside < 38);
        assertEquals(143, GameScreen.hero.y);
        assertEquals(GameScreen.hero.maxHealth, GameScreen.hero.health);
    }
}
