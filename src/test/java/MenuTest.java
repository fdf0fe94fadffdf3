/*
 * Exercises the main menu through the keys alone. The tests run in name order and share one
 * screen, so test a boots to the menu with music on and b and c start wherever the previous test
 * left it. turn presses once and checks menuIndex once the slide rests; open presses and waits for
 * the state the entry leads to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 4: the main menu (state 5) turns its six entries with left/right or 4/6 and opens one
 * with 5, Enter or the left soft key. Entry 4 is in MoreGamesTest, the exit in ExitTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static void turn(int key, int entry) throws Exception {
        MenuHarness.turn(key);
        assertEquals(entry, MenuHarness.getInt("menuIndex"));
    }

    static void open(int key, int state) throws Exception {
        GameHarness.press(key);
        GameHarness.waitFor(state, -1);
    }

    @Test
    public void a_turnsBothWaysAndWraps() throws Exception {
        MenuHarness.toMenu(true);
        turn(GameHarness.RIGHT, 1);
        turn(GameHarness.digit(6), 2);
        turn(GameHarness.LEFT, 1);
        turn(GameHarness.digit(4), 0);
        // Left from entry 0 wraps to 5, and right from 5 wraps back to 0.
        turn(GameHarness.LEFT, 5);
        turn(GameHarness.RIGHT, 0);
    }

    @Test
    public void b_continueWithoutASaveReturnsToEntryZero() throws Exception {
        MenuHarness.turnTo("menuIndex", 1);
        GameHarness.press(GameHarness.FIRE);
        // With no saved game, entry 1 leaves no new state or hero and moves the menu back to entry
        // 0.
        assertEquals(5, GameHarness.state());
        assertEquals(0, MenuHarness.getInt("menuIndex"));
        assertNull(GameScreen.hero);
    }

    @Test
    public void c_eachEntryOpensItsScreen() throws Exception {
        MenuHarness.turnTo("menuIndex", 2);
        open(GameHarness.digit(5), 7);
        open(GameHarness.SOFT_RIGHT, 5);
        MenuHarness.turnTo("menuIndex", 3);
        open(GameHarness.SOFT_LEFT, 8);
        open(GameHarness.SOFT_RIGHT, 5);
        MenuHarness.turnTo("menuIndex", 5);
        open(GameHarness.FIRE, 90);
        open(GameHarness.SOFT_RIGHT, 5);
        // Coming back from state 90 keeps the entry that opened it.
        assertEquals(5, MenuHarness.getInt("menuIndex"));
        MenuHarness.turnTo("menuIndex", 0);
        open(GameHarness.FIRE, 10);
        // The difficulty choice in state 10 starts on column 0.
        assertEquals(0, GameHarness.screen.difficulty);
    }
}
