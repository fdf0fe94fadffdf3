import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 8 on the hard difficulty: waves released by the camera's position, wave codes decoded into
 * fighters, and stage 1-1 cleared into 1-2 with its autosave.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WaveTest {
    private static GameScreen screen;

    @BeforeClass
    public static void hardGame() throws Exception {
        screen = PlayHarness.newGame(0, 2);
    }

    @Test
    public void a_firstWaveComesWithTheStageAndHardAddsAFifth() throws Exception {
        // The first wave is released at once; its fighter's arrival opens event 1.
        assertTrue(PlayHarness.waitDialog());
        // Code 11130: type 25 alone, from the right on a random lane, no drop.
        Fighter f = screen.fighters[0];
        assertEquals(25, f.type);
        assertEquals(screen.camera.x + 208 - 32, f.x);
        assertTrue("y " + f.y, f.y == 125 || f.y == 145 || f.y == 165);
        assertEquals(-1, f.dropMode);
        assertNull(screen.fighters[1]);
        // Hard adds a fifth to every health, fighters and crates alike.
        assertEquals(60, f.maxHealth);
        assertEquals(42, screen.pickups[0].maxHealth);
    }

    @Test
    public void b_codeDigitsGiveTypeVariantSlotLaneAndDrop() throws Exception {
        // Released while event 1's text holds play still, so nothing moves before it is read.
        int camera = screen.camera.x;
        // 36221: type 27, variant 6 (the weak one: 10 health at any difficulty), slot 2 (two
        // places out on the left), lane 2, drop mode 0.
        Fighter weak = PlayHarness.spawn(36221);
        assertEquals(27, weak.type);
        assertEquals(10, weak.health);
        assertEquals(camera - 212, weak.x);
        assertEquals(165, weak.y);
        assertEquals(3, weak.facing);
        assertEquals(3, weak.targetSide);
        assertEquals(0, weak.dropMode);
        // 12310: type 25, variant 2, slot 3 (two places out on the right), lane 1, no drop.
        Fighter strong = PlayHarness.spawn(12310);
        assertEquals(60, strong.health);
        assertEquals(camera + 420, strong.x);
        assertEquals(145, strong.y);
        assertEquals(1, strong.facing);
        assertEquals(-1, strong.dropMode);
        assertEquals(1, Game.transitionType);
    }

    @Test
    public void c_weakLineAttackerRunsOffTheSideItFaces() throws Exception {
        // b's weak type 27 came in from the left, facing right, its target side.
        final Fighter weak = screen.fighters[1];
        PlayHarness.Watch watch = new PlayHarness.Watch(new PlayHarness.Probe() {
            public String value() {
                return String.valueOf(weak.mode);
            }
        });
        PlayHarness.closeDialogs();
        // The hero is healed as a pickup heals while the others fight it.
        assertTrue(PlayHarness.until(new GameHarness.Condition() {
            public boolean holds() {
                GameScreen.hero.applyDamage(GameScreen.hero.maxHealth, true);
                return weak.mode == 99;
            }
        }, 10000));
        // After its line attack it runs on to the right and is removed past the right edge.
        assertTrue(watch.end(), watch.saw("4 1"));
        assertTrue("x " + weak.x, weak.x > screen.camera.x + screen.camera.width);
    }

    @Test
    public void d_wavesOpenNearTheirKeyXAndTheLastLoadsTheNextStage() throws Exception {
        final boolean[] released = ((boolean[][]) GameHarness.field(screen, "waveReleased"))[0];
        final int[] cameraAt = {0, -1, -1, -1};
        assertTrue(PlayHarness.playOn(new GameHarness.Condition() {
            public boolean holds() {
                // The camera stands still while a wave is up, so it may be read after the release.
                for (int i = 0; i < cameraAt.length; i++) {
                    if (released[i] && cameraAt[i] < 0) {
                        cameraAt[i] = screen.camera.x;
                    }
                }
                return Game.stage == 1;
            }
        }, 20000));
        int[] keyX = {40, 110, 200, 312};
        for (int i = 1; i < keyX.length; i++) {
            assertTrue("wave " + i + " at " + cameraAt[i], Math.abs(cameraAt[i] - keyX[i]) <= 50);
        }
        PlayHarness.waitPlayable();
        assertEquals("1-2 某酒吧内", GameHarness.field(screen, "levelName"));
        long[] save = PlayHarness.readSave();
        long[] expected = {1, screen.score, 0, 2, GameScreen.hero.health};
        for (int i = 0; i < save.length; i++) {
            assertEquals("field " + i, expected[i], save[i]);
        }
    }
}
