import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules under play on stage 1-1 (CombatTest has the run and combo themselves): a combo step
 * needs a fresh press after a hit, a late second tap only walks and the boss flags gate the run,
 * and damage grows with difficulty while a fallen boss holds the hero at 1 health. The direct
 * calls are made while play is hidden (right soft key) and stands still.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroRulesTest {
    static GameScreen screen;

    /**
     * Holds 5 with the hero kept just left of the fighter, facing it, until a swing lands; then
     * lets go and, when asked, presses 5 again while that swing still plays. Returns the modes.
     */
    private static String swingAndHit(Fighter target, boolean pressAgain) throws Exception {
        Fighter2 hero = GameScreen.hero;
        settle(40L);
        PlayHarness.Watch watch = new PlayHarness.Watch();
        screen.keyPressed(GameHarness.FIRE);
        long end = System.currentTimeMillis() + 3000;
        while (!(hero.mode == 3 && hero.hurt) && System.currentTimeMillis() < end) {
            hero.setPosition(target.x - 20, target.y);
            Thread.sleep(1);
        }
        screen.keyReleased(GameHarness.FIRE);
        assertTrue("no hit", hero.hurt);
        if (pressAgain) {
            // Once a frame has seen the release.
            while (Game.layout[1] != 0) {
                Thread.sleep(1);
            }
            GameHarness.press(GameHarness.FIRE);
        }
        settle(40L);
        return watch.end();
    }

    /**
     * Sets the frame length and waits for the hero to stand, and then past the double-tap window.
     */
    private static void settle(long frameDelay) throws Exception {
        screen.frameDelay = frameDelay;
        assertTrue(PlayHarness.until(new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.hero.mode == 0;
            }
        }, 5000));
        Thread.sleep(frameDelay * 4);
    }

    private static void hide() throws Exception {
        if (Boolean.FALSE.equals(GameHarness.field(screen, "hidden"))) {
            GameHarness.press(GameHarness.SOFT_RIGHT);
        }
        assertEquals(Boolean.TRUE, GameHarness.field(screen, "hidden"));
    }

    @Test
    public void a_aComboStepNeedsAFreshPressAfterTheHit() throws Exception {
        screen = PlayHarness.newGame(1, 2);
        assertTrue(PlayHarness.until(new GameHarness.Condition() {
            public boolean holds() {
                return Game.transitionType != 0;
            }
        }, 8000));
        PlayHarness.closeDialogs();
        Fighter enemy = screen.fighters[0];
        // A held swing may land several hits, so while this test swings the enemy has health
        // that two swings cannot end; then it falls, as those hits would have felled it, and the
        // next test walks with no enemy about.
        enemy.health = 1000;
        String modes = swingAndHit(enemy, false);
        assertTrue(modes, modes.indexOf(" 3 ") >= 0 && modes.indexOf(" 4 ") < 0);
        modes = swingAndHit(enemy, true);
        assertTrue(modes, modes.indexOf(" 3 4 ") >= 0);
        enemy.health = 0;
    }

    @Test
    public void b_aLateSecondTapWalksAndTheBossFlagGatesTheRun() throws Exception {
        // Frames long enough that a gap of five ticks is sure.
        settle(120L);
        GameHarness.hold(GameHarness.LEFT, 400);
        Thread.sleep(600);
        PlayHarness.Watch watch = new PlayHarness.Watch();
        GameHarness.hold(GameHarness.LEFT, 300);
        String modes = watch.end();
        assertTrue(modes, modes.indexOf(" 1 ") >= 0 && modes.indexOf(" 2 ") < 0);
        settle(10L);

        // A double tap in time, with the alley boss (type 30) about: it runs only with flag 2.
        hide();
        new Fighter(30, 0, 1);
        Fighter2 hero = GameScreen.hero;
        screen.keyPressed(GameHarness.LEFT);
        screen.keyReleased(GameHarness.LEFT);
        screen.keyPressed(GameHarness.LEFT);
        hero.setActionState(1, 1);
        hero.changeState(0);
        hero.selectAttack(1);
        assertEquals(1, hero.mode);
        hero.changeState(0);
        screen.flags[2] = true;
        hero.selectAttack(1);
        assertEquals(2, hero.mode);
        screen.keyReleased(GameHarness.LEFT);
    }

    @Test
    public void c_damageGrowsWithDifficultyAndAFallenBossHoldsTheHeroAtOne() throws Exception {
        hide();
        Fighter2 hero = GameScreen.hero;
        hero.changeState(0);
        // A fifth of the hit (rounded up, at least 1) per column step from column 1.
        int[][] cases = {
            {0, 60, 48}, {1, 60, 60}, {2, 60, 72}, {2, 7, 9}, {2, 3, 4}
        };
        for (int i = 0; i < cases.length; i++) {
            screen.difficulty = cases[i][0];
            hero.health = 150;
            hero.applyDamage(cases[i][1], false);
            assertEquals("case " + i, 150 - cases[i][2], hero.health);
        }

        Fighter boss = new Fighter(30, 0, 1);
        boss.takeDamage(boss.health, false);
        hero.health = 10;
        hero.applyDamage(60, false);
        assertEquals(1, hero.health);
        assertEquals(0, hero.mode);
        boss.health = 1;
        hero.applyDamage(60, false);
        assertEquals(0, hero.health);
        assertEquals(15, hero.mode);
    }
}
