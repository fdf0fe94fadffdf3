import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 7 on stage 1-1: the crate at x 180 broken and its drop taken; then the death drop roll of
 * fighters, which follows the hero's health, and what a drop gives.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PickupTest {
    private static GameScreen screen;

    @BeforeClass
    public static void quietStage() throws Exception {
        screen = PlayHarness.newGame(0, 1);
        PlayHarness.waitDialog();
        PlayHarness.closeDialogs();
        PlayHarness.beatAll();
        PlayHarness.waitCleared();
    }

    @Test
    public void a_brokenCrateDropsAPickupThatScoresAtFullHealth() throws Exception {
        final Fighter crate = screen.pickups[0];
        assertEquals(37, crate.type);
        long score = screen.score;
        long end = System.currentTimeMillis() + 8000;
        // The crate's box reaches 6 px below its y: the hero climbs to its highest line (119).
        while (crate.health > 0 && System.currentTimeMillis() < end) {
            if (PlayHarness.lineUp(crate.x, crate.y + 6, 8, 26)) {
                PlayHarness.key(GameHarness.FIRE);
            }
        }
        // One punch of the first hero (60) breaks it (35) and scores 5.
        assertEquals(score + 5, screen.score);
        assertTrue(PlayHarness.until(new GameHarness.Condition() {
            public boolean holds() {
                return crate.type == 42;
            }
        }, 3000));
        int health = GameScreen.hero.health;
        PlayHarness.walkOnto(crate);
        assertEquals(99, crate.mode);
        assertEquals(score + 5 + 150, screen.score);
        assertEquals(health, GameScreen.hero.health);
    }

    @Test
    public void b_lowHealthDropsOneHealingPickupAtATime() throws Exception {
        quiet();
        Fighter2 hero = GameScreen.hero;
        hero.applyDamage(hero.health - 10, false);
        // Drop mode 0 (code 11011): at 10 of 150 health every body rolls a drop, but the first
        // drop blocks the others until it is taken.
        Fighter one = PlayHarness.spawn(11011);
        Fighter two = PlayHarness.spawn(11011);
        PlayHarness.beatAll();
        PlayHarness.waitCleared();
        Fighter drop = one.type == 42 ? one : two;
        assertEquals(42, drop.type);
        assertEquals(25, (drop == one ? two : one).type);
        assertTrue(screen.dropOnField);
        long score = screen.score;
        PlayHarness.walkOnto(drop);
        assertEquals(50, hero.health);
        assertEquals(score, screen.score);
        assertFalse(screen.dropOnField);
    }

    @Test
    public void c_dropModeAndHealthChooseTheDrop() throws Exception {
        quiet();
        // Drop mode 0 never drops at 30 % health or more (50 of 150).
        Fighter none = PlayHarness.spawn(11011);
        PlayHarness.beatAll();
        PlayHarness.waitCleared();
        assertEquals(25, none.type);
        // Drop mode 1 (code 11012) drops the level-1 pickup below 30 % (40 of 150).
        GameScreen.hero.applyDamage(10, false);
        Fighter big = PlayHarness.spawn(11012);
        PlayHarness.beatAll();
        PlayHarness.waitCleared();
        assertEquals(42, big.type);
        assertEquals(16, big.hitW);
        // Its picture too is level 1's, as with a crate's level-1 drop.
        assertEquals(1, big.animId);
    }

    /**
     * Fells whatever the walk released; no drop is left blocking.
     */
    private static void quiet() throws Exception {
        PlayHarness.beatAll();
        PlayHarness.waitCleared();
        assertFalse(screen.dropOnField);
    }
}
