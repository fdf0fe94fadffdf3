/*
 * Writes a save record to the game's record store, then walks the screens from state 0 through 2
 * and the sub-state 7 screen of state 6 to the main menu (state 5), picks entry 1 and checks that
 * play resumes with each value from the record. The record must exist before state 2 is entered.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 14: main menu entry 1 (continue) loads the save record and resumes its stage.
 */
public class ContinueTest {
    @Test
    public void continueResumesTheSavedStage() throws Exception {
        GameScreen screen = GameHarness.start();
        GameHarness.waitFor(0, -1);
        // The record as loadStage's autosave writes it; written before state 2 looks for a save.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The record's order is stage, score, side, difficulty, hero health.
        out.writeInt(7);
        out.writeLong(123456L);
        out.writeInt(1);
        out.writeInt(2);
        out.writeInt(77);
        RecordStore store = RecordStore.openRecordStore("xiha", true);
        // 24 bytes is the whole record: four ints of 4 bytes plus one long of 8.
        store.addRecord(bytes.toByteArray(), 0, 24);
        store.closeRecordStore();

        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(2, -1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(6, 7);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(5, -1);
        MenuHarness.turnTo("menuIndex", 1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(6, 0);

        assertEquals(7, Game.stage);
        assertEquals(123456L, screen.score);
        assertEquals(1, screen.side);
        assertEquals(5, GameScreen.hero.type);
        assertEquals(2, screen.difficulty);
        assertEquals(77, GameScreen.hero.health);
    }
}
