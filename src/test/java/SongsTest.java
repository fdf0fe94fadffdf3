import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 20: the songs /res/date/0..2.mid. Headless MicroEmulator has no sound line: its MIDI
 * player sounds nothing, but its state follows the game's calls. The tests read the song
 * chosen (currentSong) and whether its player is started.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SongsTest {
    static void loaded(int stage, int song) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!(Game.stage == stage && GameHarness.state() == 6 && GameHarness.subState() == 0
                 && !Game.fading) && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        assertEquals(stage, Game.stage);
        assertEquals(song, MenuHarness.getInt("currentSong"));
        MenuHarness.playing(true);
    }

    @Test
    public void a_titleSongFromTheIntroOn() throws Exception {
        GameHarness.start();
        GameHarness.waitFor(0, -1);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(2, -1);
        assertEquals(-1, MenuHarness.getInt("currentSong"));
        GameHarness.press(GameHarness.digit(9));
        GameHarness.waitFor(6, 7);
        assertEquals(0, MenuHarness.getInt("currentSong"));
        MenuHarness.playing(true);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(5, -1);
        assertEquals(0, MenuHarness.getInt("currentSong"));
        MenuHarness.playing(true);
    }

    @Test
    public void b_eachStageLoadsItsSong() throws Exception {
        MenuHarness.toPlay();
        loaded(0, 1);
        GameHarness.screen.requestLevel(2, true);
        loaded(2, 0);
        GameHarness.screen.requestLevel(11, true);
        loaded(11, 2);
    }

    @Test
    public void c_theBossBringsSongTwo() throws Exception {
        GameScreen screen = GameHarness.screen;
        screen.requestLevel(2, true);
        loaded(2, 0);
        // Wave 1 counts as cleared, as updateStage leaves it (the banner still holds the waves
        // back); the boss comes with wave 2 once the camera gets there.
        ((boolean[][]) GameHarness.field(screen, "waveReleased"))[2][0] = true;
        screen.keyPressed(GameHarness.RIGHT);
        long end = System.currentTimeMillis() + 10000;
        while (screen.boss == null && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        screen.keyReleased(GameHarness.RIGHT);
        assertNotNull(screen.boss);
        assertEquals(30, screen.boss.type);
        assertEquals(2, MenuHarness.getInt("currentSong"));
        MenuHarness.playing(true);
    }
}
