import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 8's special stages 3-1 (the train: the stage ends only while the train stands) and 4-2 (the
 * lift: a held camera, waves released floor by floor by the lift's sprite cycle).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainAndLiftTest {
    private static GameScreen screen;

    @BeforeClass
    public static void game() throws Exception {
        screen = PlayHarness.newGame(0, 1);
    }

    @Test
    public void a_trainStageEndsOnlyWhileTheTrainStands() throws Exception {
        PlayHarness.loadStage(5);
        PlayHarness.Watch watch = new PlayHarness.Watch(new PlayHarness.Probe() {
            public String value() throws Exception {
                return Game.stage + "/" + GameHarness.field(screen, "stageCleared");
            }
        });
        assertTrue(PlayHarness.playOn(PlayHarness.stageIs(6), 20000));
        PlayHarness.waitPlayable();
        String log = watch.end();
        // The train's loop comes round to its standing part, and stage 6 follows only then.
        assertTrue(log, log.indexOf(" 5/true ") >= 0);
        assertEquals(log, log.indexOf(" 6/"), log.indexOf(" 6/true "));
    }

    @Test
    public void b_liftReleasesWavesFromItsCycleWithTheCameraHeld() throws Exception {
        PlayHarness.loadStage(9);
        assertEquals(28, screen.fighters[99].type);
        // The camera stays at x 0, give or take the 2 px of a shake.
        PlayHarness.Watch camera = new PlayHarness.Watch(new PlayHarness.Probe() {
            public String value() {
                return Math.abs(screen.camera.x) <= 2 ? "held" : String.valueOf(screen.camera.x);
            }
        });
        // Waves come one at a time, each a floor (48 ticks of the lift's counter) after the last.
        PlayHarness.Watch waves = new PlayHarness.Watch(new PlayHarness.Probe() {
            public String value() throws Exception {
                return GameHarness.field(screen, "spawnCount") + "@" + GameHarness.field(screen, "idleTicks");
            }
        });
        assertTrue(PlayHarness.playOn(PlayHarness.stageIs(10), 12000));
        String log = waves.end();
        int[] counts = {1, 3, 6};
        long last = 0;
        for (int i = 0; i < counts.length; i++) {
            int at = log.indexOf(" " + counts[i] + "@");
            assertTrue(log, at >= 0);
            long ticks = Long.parseLong(log.substring(log.indexOf('@', at) + 1, log.indexOf(' ', at + 1)));
            assertTrue(log, ticks - last >= 48 && (i == 0 || (ticks - last) % 48 == 0));
            last = ticks;
        }
        assertEquals(" held ", camera.end());
    }

    @Test
    public void c_everyLiftFighterReachesItsFloorRow() throws Exception {
        PlayHarness.loadStage(9);
        // Each picks a floor row and walks down to it from (88, 88); none may stay in that walk,
        // where it cannot be fought.
        final Fighter[] riders = new Fighter[24];
        for (int i = 0; i < riders.length; i++) {
            riders[i] = PlayHarness.spawn(42130);
        }
        PlayHarness.until(new GameHarness.Condition() {
            public boolean holds() {
                return walking(riders) == 0;
            }
        }, 3000);
        assertEquals("riders still walking down", 0, walking(riders));
    }

    private static int walking(Fighter[] riders) {
        int count = 0;
        for (int i = 0; i < riders.length; i++) {
            if (riders[i].mode == 16) {
                count++;
            }
        }
        return count;
    }
}
