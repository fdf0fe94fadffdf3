import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The autosave on entering a stage after 0: one record of 24 bytes (int stage, long score, int
 * side, int difficulty, int health), overwritten by the next stage's save.
 */
public class SaveRecordTest {
    @Test
    public void eachStageOverwritesTheOneRecord() throws Exception {
        GameScreen screen = PlayHarness.newGame(1, 2);
        PlayHarness.loadStage(1);
        // A score past 32 bits shows the long; stage 2 keeps the hero's health on entry.
        screen.score = 0x123456789L;
        screen.requestLevel(2, true);
        GameScreen.hero.health = 77;
        PlayHarness.waitPlayable();

        RecordStore store = RecordStore.openRecordStore("xiha", false);
        assertEquals(1, store.getNumRecords());
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        byte[] record = store.getRecord(records.nextRecordId());
        records.destroy();
        store.closeRecordStore();
        assertEquals(24, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        assertEquals(2, in.readInt());
        assertEquals(0x123456789L, in.readLong());
        assertEquals(1, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals(77, in.readInt());
    }
}
