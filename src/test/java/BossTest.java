import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 9: the alley boss of stage 1-3 arrives with event 2, shows its bar when hit, and its defeat
 * plays event 3 and moves on to 2-1; then the story flags that end stages 2-2, 4-3 and 5-3.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
    private static GameScreen screen;

    @Test
    public void a_alleyBossArrivesFightsAndEndsTheStage() throws Exception {
        screen = PlayHarness.newGame(0, 0);
        PlayHarness.loadStage(2);
        // The second wave's code 63110 is the boss, type 30, which becomes the screen's boss.
        assertTrue(PlayHarness.playOn(new GameHarness.Condition() {
            public boolean holds() {
                return screen.boss != null;
            }
        }, 15000));
        final Fighter boss = screen.boss;
        assertEquals(30, boss.type);
        // Easy takes a fifth off its 400 health.
        assertEquals(320, boss.maxHealth);
        assertTrue(PlayHarness.waitDialog());
        assertEquals("小子，敢在我的地盘闹事？", Game.textPages[1][0][0]);
        assertTrue(screen.flags[2]);
        PlayHarness.closeDialogs();
        // Its followers go first: a fighter that is hit takes the bar over for a while.
        PlayHarness.beatAll();
        PlayHarness.waitCleared();
        // The fight is kept short: the boss is left three punches from defeat.
        boss.takeDamage(boss.health - 60, false);
        fight(boss, 59);
        assertTrue(PlayHarness.until(new GameHarness.Condition() {
            public boolean holds() {
                return screen.targetMaxHealth == 320 && screen.targetHealth == boss.health;
            }
        }, 1000));
        fight(boss, 0);
        // Its removal plays event 3, whose flag ends the stage once the text is closed. The game
        // slows its frames for the last blow; the test shortens them again.
        assertTrue(PlayHarness.until(new GameHarness.Condition() {
            public boolean holds() {
                screen.frameDelay = 10L;
                return Game.transitionType == 1;
            }
        }, 10000));
        assertEquals(99, boss.mode);
        assertTrue(screen.bossDefeated);
        assertEquals("别打了……人被带去中央公园了。", Game.textPages[1][0][0]);
        PlayHarness.closeDialogs();
        assertTrue(screen.flags[3]);
        PlayHarness.waitPlayable();
        assertEquals(3, Game.stage);
        assertFalse(screen.bossDefeated);
    }

    @Test
    public void b_storyFlagsEndTheBossStages() throws Exception {
        // Set as the scripts of events 9, 10 and 8 set them.
        int[] stages = {4, 10};
        int[] flags = {9, 10};
        for (int i = 0; i < stages.length; i++) {
            PlayHarness.loadStage(stages[i]);
            screen.flags[flags[i]] = true;
            assertTrue(PlayHarness.until(PlayHarness.stageIs(stages[i] + 1), 3000));
            PlayHarness.waitPlayable();
        }
        PlayHarness.loadStage(13);
        screen.flags[8] = true;
        GameHarness.waitFor(6, 2);
        assertTrue(Game.textPages[1][0][0].startsWith("恭喜通关"));
    }

    /**
     * Punches until the boss's health is down to the given value. Eight px off its row the punch
     * still reaches, while the boss charges and grabs only along its own row; it cannot be hit
     * while it attacks (modes 3 to 8). The hero is healed as a pickup heals, so that a slow
     * machine's longer fight cannot end in game over.
     */
    private static void fight(Fighter boss, int health) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (boss.health > health && System.currentTimeMillis() < end) {
            GameScreen.hero.applyDamage(GameScreen.hero.maxHealth, true);
            if (PlayHarness.lineUp(boss.x, boss.y - 8, 4, 30) && (boss.mode < 3 || boss.mode > 8)) {
                PlayHarness.hold(GameHarness.FIRE, 4);
            }
        }
    }
}
