import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 6 on stage 1-1 with the second hero: walking, the combo, the double-tap run and its dash into
 * a fighter, and the lunge, against the fighters the waves send.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    private static GameScreen screen;

    @BeforeClass
    public static void firstFighterArrives() throws Exception {
        screen = PlayHarness.newGame(1, 1);
        PlayHarness.waitDialog();
        PlayHarness.closeDialogs();
    }

    @Test
    public void a_arrowsAndDigitsMoveTheHero() throws Exception {
        int x = GameScreen.hero.x;
        int y = GameScreen.hero.y;
        PlayHarness.hold(GameHarness.RIGHT, 8);
        PlayHarness.hold(GameHarness.digit(2), 8);
        assertTrue(GameScreen.hero.x > x && GameScreen.hero.y < y);
    }

    @Test
    public void b_comboChainsOnlyWhileHitsLand() throws Exception {
        // A swing at nothing, well away from the fighter, ends after its first step.
        Fighter f = fighter();
        long end = System.currentTimeMillis() + 5000;
        while (Math.abs(f.x - GameScreen.hero.x) < 70 && System.currentTimeMillis() < end) {
            PlayHarness.tap(f.x > GameScreen.hero.x ? 1 : 3);
        }
        PlayHarness.Watch watch = new PlayHarness.Watch();
        PlayHarness.hold(GameHarness.FIRE, 4);
        PlayHarness.waitTicks(10);
        assertFalse(watch.end(), watch.saw("4"));
        long score = screen.score;
        PlayHarness.Watch strikes = new PlayHarness.Watch(new PlayHarness.Probe() {
            public String value() {
                return String.valueOf(GameScreen.hero.strikeCount);
            }
        });
        watch = new PlayHarness.Watch();
        end = System.currentTimeMillis() + 10000;
        while (!watch.saw("3 4 5 6") && System.currentTimeMillis() < end) {
            f = fighter();
            if (PlayHarness.lineUp(f.x, f.y, 4, 28)) {
                PlayHarness.hold(GameHarness.FIRE, 60);
            }
        }
        assertTrue(watch.end(), watch.saw("3 4 5 6"));
        assertTrue(strikes.end(), strikes.saw("1 2 3 4"));
        // 100 for the first hit and 10 more for each hit in the chain.
        assertTrue(screen.score >= score + 100 + 110 + 120 + 130);
    }

    @Test
    public void c_doubleTapRunsAndARunIntoAFighterDashes() throws Exception {
        PlayHarness.Watch watch = new PlayHarness.Watch();
        long end = System.currentTimeMillis() + 10000;
        while (!watch.saw("2 8") && System.currentTimeMillis() < end) {
            Fighter f = fighter();
            if (PlayHarness.lineUp(f.x, f.y, 20, 60)) {
                doubleTap(f.x > GameScreen.hero.x ? GameHarness.RIGHT : GameHarness.LEFT);
            }
        }
        assertTrue(watch.end(), watch.saw("2 8"));
    }

    @Test
    public void d_lungeHitsAFighter() throws Exception {
        PlayHarness.Watch watch = new PlayHarness.Watch();
        long end = System.currentTimeMillis() + 10000;
        boolean hit = false;
        while (!hit && System.currentTimeMillis() < end) {
            Fighter f = fighter();
            if (PlayHarness.lineUp(f.x, f.y, 4, 28)) {
                int health = f.health;
                long score = screen.score;
                PlayHarness.key(GameHarness.digit(f.x > GameScreen.hero.x ? 9 : 7));
                // The second hero's lunge takes 35.
                hit = f.health == Math.max(0, health - 35) && screen.score > score;
            }
        }
        assertTrue(watch.end(), watch.saw("7") && hit);
    }

    /**
     * The nearest live fighter; with none left the hero walks right into the next wave.
     */
    private static Fighter fighter() throws Exception {
        Fighter f;
        while ((f = PlayHarness.nearest()) == null) {
            PlayHarness.hold(GameHarness.RIGHT, 10);
            PlayHarness.closeDialogs();
        }
        return f;
    }

    /**
     * The second press comes two ticks after the release, inside the run's window; longer frames
     * make room to land it there.
     */
    private static void doubleTap(int code) throws Exception {
        screen.frameDelay = 40L;
        screen.keyPressed(code);
        PlayHarness.waitTicks(3);
        screen.keyReleased(code);
        PlayHarness.waitTicks(2);
        screen.keyPressed(code);
        PlayHarness.waitTicks(3);
        screen.keyReleased(code);
        screen.frameDelay = 10L;
    }
}
