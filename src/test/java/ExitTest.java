import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Job 18: entry 5, its confirm (state 90), the last screen (95) and its right soft key: the
 * loop ends and GMIDlet.shutdown calls notifyDestroyed. MicroEmulator then calls destroyApp and
 * starts its launcher, and calls System.exit only with --quit, which the harness does not pass.
 */
public class ExitTest {
    @Test
    public void confirmedExitEndsTheLoopAndTheMIDlet() throws Exception {
        final Vector messages = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                messages.addElement(text);
            }
        });
        MenuHarness.toMenu(true);
        MenuHarness.playing(true);
        Thread loop = MenuHarness.loopThread();
        assertSame(GMIDlet.instance, MIDletBridge.getCurrentMIDlet());

        // The left soft key that opens the entry, still held, does not confirm.
        MenuHarness.turn(GameHarness.LEFT);
        GameHarness.hold(GameHarness.SOFT_LEFT, 300);
        assertEquals(90, GameHarness.state());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(5, -1);
        assertEquals(5, MenuHarness.getInt("menuIndex"));

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(90, -1);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(95, -1);
        assertTrue(loop.isAlive());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertNull(MenuHarness.player());
        assertNotSame(GMIDlet.instance, MIDletBridge.getCurrentMIDlet());
        // This way out opens no page.
        Thread.sleep(200);
        assertEquals(0, messages.size());
    }
}
