import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts GMIDlet once per test JVM in MicroEmulator's headless mode, with an in-memory record
 * store and the system class loader so the test sees the game's own statics, and drives it
 * through GameScreen's key handlers.
 */
final class GameHarness {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static GameScreen screen;
    private static Thread loop;

    private GameHarness() {
    }

    static GameScreen start() throws Exception {
        if (screen == null) {
            Headless.main(new String[] {"--resizableDevice", "320", "240", "--appclassloader", "system",
                                          "GMIDlet"});
            long end = System.currentTimeMillis() + 10000;
            while (Game.screen == null && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            screen = Game.screen;
            // Shorter frames; every counter in the game is in frames, not milliseconds.
            screen.frameDelay = 10L;
        }
        return screen;
    }

    /**
     * Holds the key until a frame has taken it in (or a state change cleared it) and that frame
     * is over, since its handlers may still read the held bits (the main menu reads slot 0); then
     * releases it until a frame has seen the release, so a slow frame neither loses nor merges
     * presses.
     */
    static void press(int code) throws Exception {
        screen.keyPressed(code);
        long end = System.currentTimeMillis() + 3000;
        while (Game.layout[1] == 0 && Game.layout[0] != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        awaitFrameEnd(end);
        screen.keyReleased(code);
        while (Game.layout[1] != 0 && !Game.quit && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        // A frame that changed state cleared the slots itself and may still be running.
        Thread.sleep(screen.frameDelay * 2);
    }

    /**
     * Waits until the game loop stands between frames: in GameScreen.run itself, yielding, with
     * no handler of a frame running. Returns at once once the loop has ended.
     */
    private static void awaitFrameEnd(long end) throws Exception {
        if (loop == null) {
            loop = MenuHarness.loopThread();
        }
        while (loop.isAlive() && System.currentTimeMillis() < end) {
            StackTraceElement[] stack = loop.getStackTrace();
            int k = 0;
            while (k < stack.length && stack[k].getClassName().equals("java.lang.Thread")) {
                k++;
            }
            if (k > 0 && k < stack.length && stack[k].getClassName().equals("GameScreen")
                && stack[k].getMethodName().equals("run")) {
                return;
            }
            Thread.sleep(1);
        }
    }

    static void hold(int code, long millis) throws Exception {
        screen.keyPressed(code);
        Thread.sleep(millis);
        screen.keyReleased(code);
        Thread.sleep(30);
    }

    /**
     * The digit keys' codes are their characters, '0' to '9'.
     */
    static int digit(int d) {
        return '0' + d;
    }

    static Object field(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field f = null;
        for (Class c = type; f == null && c != null; c = c.getSuperclass()) {
            try {
                f = c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                f = null;
            }
        }
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static int state() throws Exception {
        return ((Integer) field(screen, "state")).intValue();
    }

    static int subState() throws Exception {
        return ((Integer) field(screen, "subState")).intValue();
    }

    /**
     * Waits until the screen is in the state (and sub-state, unless -1) with no transition
     * running, failing after ten seconds.
     */
    static void waitFor(int state, int subState) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (state() == state && (subState < 0 || subState() == subState) && !Game.fading) {
                Thread.sleep(30);
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("state " + state() + "/" + subState() + ", wanted " + state + "/"
                                 + subState);
    }

    /**
     * The text, repeated until it is sure to need more than one page of a w x h text box with
     * Game.font, whatever font the machine measures with: one page holds at most h / line height
     * lines of at most w px each.
     */
    static String overflowing(String text, int w, int h) {
        int page = Math.max(1, h / Game.font.getHeight()) * w;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '\n') {
                width += Game.font.charWidth(text.charAt(i));
            }
        }
        StringBuffer result = new StringBuffer(text);
        for (int total = width; total <= page; total += width) {
            result.append(text);
        }
        return result.toString();
    }

    interface Condition {
        boolean holds() throws Exception;
    }
}
