import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Job 17: menu entry 4 calls MIDlet.platformRequest for the more-games page. MicroEmulator's
 * headless mode opens nothing and touches no network: it reports the URL as an info message
 * from a thread of its own. The left soft key on the exit's last screen (state 95) asks for
 * the page again once the loop has ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {
    static final Vector messages = new Vector();

    static void requested(int count) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (messages.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(count, messages.size());
        assertEquals("MIDlet requests that the device handle the following URL: "
                     + "http://games.example/more", messages.lastElement());
    }

    @Test
    public void a_entryFourRequestsThePage() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                messages.addElement(text);
            }
        });
        MenuHarness.toMenu(true);
        MenuHarness.turnTo("menuIndex", 4);
        GameHarness.press(GameHarness.FIRE);
        requested(1);
        assertEquals(5, GameHarness.state());
    }

    @Test
    public void b_quittingWithTheLeftSoftKeyRequestsItAgain() throws Exception {
        Thread loop = MenuHarness.loopThread();
        MenuHarness.turn(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(90, -1);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(95, -1);
        assertEquals(1, messages.size());
        GameHarness.press(GameHarness.SOFT_LEFT);
        loop.join(5000);
        assertFalse(loop.isAlive());
        requested(2);
        assertNotSame(GMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
