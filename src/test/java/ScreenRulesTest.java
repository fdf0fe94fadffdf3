import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The transition rule under every screen change: the state changes only once the closing fade
 * has run, and each kind of nextScreen then comes to rest (fading false, nextScreen 0). Kind 2,
 * a sub-state, is GameOverTest's way to the game-over text.
 */
public class ScreenRulesTest {
    /**
     * Presses the key and follows the transition it starts from state "from" to state "to".
     */
    private static void transition(int key, int from, int to) throws Exception {
        GameHarness.screen.keyPressed(key);
        boolean closing = false;
        long end = System.currentTimeMillis() + 5000;
        while (GameHarness.state() == from && System.currentTimeMillis() < end) {
            closing |= Game.fading;
            Thread.sleep(1);
        }
        GameHarness.screen.keyReleased(key);
        assertTrue("the state waits for the closing fade", closing);
        GameHarness.waitFor(to, -1);
        assertEquals(0, Game.nextScreen);
    }

    @Test
    public void eachTransitionCompletesAndComesToRest() throws Exception {
        GameHarness.start();
        GameHarness.waitFor(0, -1);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(2, -1);
        // nextScreen 1 (a queued state) into the intro, then out of it to the menu.
        transition(GameHarness.FIRE, 2, 6);
        transition(GameHarness.SOFT_RIGHT, 6, 5);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(10, -1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(9, -1);
        // 3: the level load.
        transition(GameHarness.FIRE, 9, 6);
        assertEquals(0, Game.stage);
        // 1 again into the pause menu, 5 back out of it, then 6 to the main menu.
        transition(GameHarness.SOFT_LEFT, 6, 20);
        transition(GameHarness.FIRE, 20, 6);
        assertEquals(0, GameHarness.subState());
        transition(GameHarness.SOFT_LEFT, 6, 20);
        MenuHarness.turn(GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE);
        transition(GameHarness.SOFT_LEFT, 20, 5);
        assertEquals(null, GameHarness.screen.fighters);
    }
}
