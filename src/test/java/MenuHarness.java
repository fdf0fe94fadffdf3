import javax.microedition.media.Player;

/**
 * Steps for the menu and music tests: the way to the main menu and to stage 1-1 through the
 * keys, the sliding menus, the song player, the loop thread.
 */
final class MenuHarness {
    private MenuHarness() {
    }

    /**
     * Answers the sound question and skips the intro at once: the main menu, entry 0.
     */
    static GameScreen toMenu(boolean music) throws Exception {
        GameScreen screen = GameHarness.start();
        GameHarness.waitFor(0, -1);
        GameHarness.press(music ? GameHarness.SOFT_LEFT : GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(2, -1);
        GameHarness.press(GameHarness.digit(0));
        GameHarness.waitFor(6, 7);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(5, -1);
        return screen;
    }

    /**
     * New game, first difficulty, first hero; waits until stage 1-1 is playable with its first
     * dialog closed, so the keys reach play.
     */
    static void toPlay() throws Exception {
        turnTo("menuIndex", 0);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(10, -1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(9, -1);
        GameHarness.press(GameHarness.FIRE);
        final GameScreen screen = GameHarness.screen;
        until("stage 1-1 playable", new GameHarness.Condition() {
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
        GameHarness.press(code);
        until("slide at rest", new GameHarness.Condition() {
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
        until(started ? "song started" : "no song started", new GameHarness.Condition() {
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
    static void until(String what, GameHarness.Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what + ": not reached, state " + GameHarness.state() + "/"
                                         + GameHarness.subState());
            }
            if (Game.transitionType == 1 && GameHarness.state() == 6 && GameHarness.subState() == 0) {
                GameHarness.press(GameHarness.digit(5));
            }
            Thread.sleep(2);
        }
    }
}
