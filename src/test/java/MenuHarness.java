import javax.microedition.media.Player;

/**
 * Steps for the menu and music tests: presses no slow frame can lose, the way to the main
 * menu and to stage 1-1 through the keys, the sliding menus, the song player, the loop thread.
 */
final class MenuHarness {
    private MenuHarness() {
    }

    /**
     * Holds the key until a frame has taken it in (or a state change cleared it), then releases
     * it until a frame has seen the release, so a slow frame neither loses nor merges presses.
     */
    static void key(int code) throws Exception {
        GameHarness.screen.keyPressed(code);
        long end = System.currentTimeMillis() + 3000;
        while (Game.layout[1] == 0 && Game.layout[0] != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        GameHarness.screen.keyReleased(code);
        while (Game.layout[1] != 0 && !Game.quit && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        // A frame that changed state cleared the slots itself and may still be running.
        Thread.sleep(GameHarness.screen.frameDelay * 2);
    }

    /**
     * Answers the sound question and skips the intro at once: the main menu, entry 0.
     */
    static GameScreen toMenu(boolean music) throws Exception {
        GameScreen screen = GameHarness.start();
        GameHarness.waitFor(0, -1);
        key(music ? GameHarness.SOFT_LEFT : GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(2, -1);
        key(GameHarness.digit(0));
        GameHarness.waitFor(6, 7);
        key(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(5, -1);
        return screen;
    }

    /**
     * New game, first difficulty, first hero; waits until stage 1-1 is playable with its first
     * dialog closed, so the keys reach play.
     */
    static void toPlay() throws Exception {
        turnTo("menuIndex", 0);
        key(GameHarness.FIRE);
        GameHarness.waitFor(10, -1);
        key(GameHarness.FIRE);
        GameHarness.waitFor(9, -1);
        key(GameHarness.FIRE);
        final GameScreen screen = GameHarness.screen;
        until("stage 1-1 playable", new Condition() {
            public boolean holds() throws Exception {
                return GameHarness.state() == 6 && GameHarness.subState() == 0 && !Game.fading
                    && screen.introPhase >= 5 && screen.flags[1] && Game.transitionType == 0
                    && Music.state == 0;
            }
        }, 20000);
    }

    /**
     * One press on a sliding menu (state 5 or 20); waits until the slide rests again.
     */
    static void turn(int code) throws Exception {
        key(code);
        until("slide at rest", new Condition() {
            public boolean holds() throws Exception {
                return getInt("slideDir") == 0 && getInt("slideOffset") == -20;
            }
        }, 5000);
    }

    /**
     * Turns right until menuIndex or selectedItem shows the entry.
     */
    static void turnTo(String field, int entry) throws Exception {
        for (int i = 0; i < 6 && getInt(field) != entry; i++) {
            turn(GameHarness.RIGHT);
        }
        if (getInt(field) != entry) {
            throw new AssertionError(field + " " + getInt(field) + ", wanted " + entry);
        }
    }

    static int getInt(String name) throws Exception {
        return ((Integer) GameHarness.field(GameHarness.screen, name)).intValue();
    }

    static Player player() throws Exception {
        return (Player) GameHarness.field(GameScreen.class, "bgmPlayer");
    }

    /**
     * Waits until a song player is started, or none is; the loop may still be creating one.
     */
    static void playing(final boolean started) throws Exception {
        until(started ? "song started" : "no song started", new Condition() {
            public boolean holds() throws Exception {
                Player p = player();
                return (p != null && p.getState() == Player.STARTED) == started;
            }
        }, 5000);
    }

    static Thread loopThread() {
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        int n = Thread.enumerate(threads);
        for (int i = 0; i < n; i++) {
            StackTraceElement[] stack = threads[i].getStackTrace();
            for (int k = 0; k < stack.length; k++) {
                if (stack[k].getClassName().equals("GameScreen") && stack[k].getMethodName().equals("run")) {
                    return threads[i];
                }
            }
        }
        throw new AssertionError("no game loop thread");
    }

    /**
     * Polls the condition, failing after the time; a dialog that opens in play meanwhile is
     * paged shut with key 5.
     */
    static void until(String what, Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what + ": not reached, state " + GameHarness.state() + "/"
                                         + GameHarness.subState());
            }
            if (Game.transitionType == 1 && GameHarness.state() == 6 && GameHarness.subState() == 0) {
                key(GameHarness.digit(5));
            }
            Thread.sleep(2);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }
}
