import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 8's special stages 5-2 (after its waves the hero walks to the door, event 6 plays and 5-3
 * follows) and 5-3 (the boat scrolls in a loop).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WarehouseAndBoatTest {
    private static GameScreen screen;

    @BeforeClass
    public static void game() throws Exception {
        screen = PlayHarness.newGame(0, 1);
    }

    @Test
    public void a_warehouseWalkPlaysEventSixAndLeadsToThePier() throws Exception {
        PlayHarness.loadStage(12);
        Fighter door = screen.pickups[0];
        assertEquals(43, door.type);
        // Play stops once the waves are beaten and the walk to the door starts, so that event 6's
        // text is not paged shut with the fights' dialogs.
        assertTrue(PlayHarness.playOn(new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.hero.mode == 97 || screen.flags[6];
            }
        }, 20000));
        assertTrue(PlayHarness.waitDialog());
        assertTrue(screen.flags[6]);
        assertEquals("仓库里一个人也没有……", Game.textPages[1][0][0]);
        // The walk ends 20 px to one side of the door at x 425, on line 120, and opens it.
        assertTrue("x " + GameScreen.hero.x, GameScreen.hero.x == 405 || GameScreen.hero.x == 445);
        assertEquals(120, GameScreen.hero.y);
        assertTrue(door.mode != 0);
        PlayHarness.closeDialogs();
        PlayHarness.waitPlayable();
        assertEquals(13, Game.stage);
    }

    @Test
    public void b_boatScrollsOnePixelAFrameAndLoops() throws Exception {
        PlayHarness.beatAll();
        long ticks = scroll();
        long time = Game.time;
        PlayHarness.waitTicks(30);
        long moved = scroll() - ticks;
        long frames = Game.time - time;
        assertTrue(moved + " px in " + frames + " frames", Math.abs(moved - frames) <= 1 || moved < 0);
        // Shorter frames bring the 528-frame loop round sooner.
        screen.frameDelay = 2L;
        final long[] seen = {0, 0};
        assertTrue(PlayHarness.until(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                long now = scroll();
                boolean wrapped = now < seen[0];
                seen[0] = now;
                seen[1] = Math.max(seen[1], now);
                return wrapped;
            }
        }, 10000));
        screen.frameDelay = 10L;
        assertTrue("highest " + seen[1], seen[1] <= 528 && seen[1] > 500);
    }

    private static long scroll() throws Exception {
        return ((Long) GameHarness.field(screen, "idleTicks")).longValue();
    }
}
