import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

/**
 * Shared play steps: a new game started as the hero choice starts it, stage loads through
 * requestLevel, dialogs closed, the hero steered with the keys, and a value recorder.
 */
final class PlayHarness {
    private static boolean digitTap;

    private PlayHarness() {
    }

    /**
     * Boots to "press any key", starts a new game as state 9 does with this hero side and
     * difficulty, and waits until stage 1-1 is playable.
     */
    static GameScreen newGame(int side, int difficulty) throws Exception {
        GameScreen screen = GameHarness.start();
        GameHarness.waitFor(0, -1);
        key(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(2, -1);
        screen.side = side;
        screen.difficulty = difficulty;
        screen.startNewGame();
        waitPlayable();
        return screen;
    }

    static void loadStage(int stage) throws Exception {
        GameHarness.screen.requestLevel(stage, true);
        waitPlayable();
    }

    // Play on a loaded stage: no fade, the walk-in over and the title banner gone.
    static void waitPlayable() throws Exception {
        if (!until(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.state() == 6 && GameHarness.subState() == 0 && !Game.fading
                    && GameHarness.screen.introPhase >= 5 && GameScreen.hero.mode != 16;
            }
        }, 15000)) {
            throw new AssertionError("stage " + Game.stage + " not playable: " + GameHarness.state() + "/"
                                     + GameHarness.subState());
        }
    }

    // Pages dialogs shut with key 5 for as long as event scripts open them.
    static void closeDialogs() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while ((Game.transitionType != 0 || Music.state != 0) && System.currentTimeMillis() < end) {
            if (Game.transitionType != 0) {
                key(GameHarness.digit(5));
            } else {
                Thread.sleep(10);
            }
        }
    }

    static boolean waitDialog() throws Exception {
        return until(new GameHarness.Condition() {
            public boolean holds() {
                return Game.transitionType == 1;
            }
        }, 10000);
    }

    static GameHarness.Condition stageIs(final int stage) {
        return new GameHarness.Condition() {
            public boolean holds() {
                return Game.stage == stage;
            }
        };
    }

    // A press held for two frames of the loop, so that a slow frame cannot miss it.
    static void key(int code) throws Exception {
        hold(code, 2);
    }

    static void hold(int code, int ticks) throws Exception {
        GameHarness.screen.keyPressed(code);
        waitTicks(ticks);
        GameHarness.screen.keyReleased(code);
        waitTicks(2);
    }

    // Waits for the loop's clock to advance, for at most a second (some screens stop it).
    static void waitTicks(int ticks) throws Exception {
        long time = Game.time + ticks;
        long end = System.currentTimeMillis() + 1000;
        while (Game.time < time && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
    }

    static boolean until(GameHarness.Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(2);
        }
        return c.holds();
    }

    // The live fighter nearest the hero (drops and bodies aside), or null.
    static Fighter nearest() {
        Fighter[] fighters = GameHarness.screen.fighters;
        Fighter best = null;
        for (int i = 0; fighters != null && i < fighters.length; i++) {
            Fighter f = fighters[i];
            if (f != null && f.type < 42 && f.health > 0 && f.mode != 99
                    && (best == null || Math.abs(f.x - GameScreen.hero.x) < Math.abs(best.x - GameScreen.hero.x))) {
                best = f;
            }
        }
        return best;
    }

    /**
     * One short step, direction 0 up, 1 left, 2 down or 3 right. Taps alternate arrow and digit
     * keys, so that two taps never make the double tap that starts a run.
     */
    static void tap(int direction) throws Exception {
        int[] arrows = {GameHarness.UP, GameHarness.LEFT, GameHarness.DOWN, GameHarness.RIGHT};
        int[] digits = {2, 4, 8, 6};
        digitTap = !digitTap;
        hold(digitTap ? GameHarness.digit(digits[direction]) : arrows[direction], 2);
    }

    /**
     * One step toward standing on line y (within 3 px), facing x from near to far px away; true
     * when already there.
     */
    static boolean lineUp(int x, int y, int near, int far) throws Exception {
        Fighter2 hero = GameScreen.hero;
        int dx = x - hero.x;
        if (Math.abs(y - hero.y) > 3) {
            tap(y < hero.y ? 0 : 2);
        } else if (Math.abs(dx) > far || (dx > 0) != (hero.facing == 3)) {
            tap(dx > 0 ? 3 : 1);
        } else if (Math.abs(dx) < near) {
            tap(dx > 0 ? 1 : 3);
        } else {
            return true;
        }
        return false;
    }

    static void walkOnto(Fighter drop) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (drop.mode != 99 && System.currentTimeMillis() < end) {
            if (!lineUp(drop.x, drop.y, 0, 6)) {
                continue;
            }
            Thread.sleep(5);
        }
    }

    // Releases one fighter from a five-digit wave code, as checkWaveTrigger does.
    static Fighter spawn(int code) throws Exception {
        Class[] types = new Class[5];
        Object[] digits = new Object[5];
        for (int i = 0; i < 5; i++) {
            types[i] = Integer.TYPE;
            digits[i] = new Integer(code / (int) Math.pow(10, 4 - i) % 10);
        }
        Method spawn = GameScreen.class.getDeclaredMethod("spawnFighter", types);
        spawn.setAccessible(true);
        int slot = ((Integer) GameHarness.field(GameHarness.screen, "spawnCount")).intValue();
        spawn.invoke(GameHarness.screen, digits);
        return GameHarness.screen.fighters[slot];
    }

    // Waits until no fighter is left but drops and the boss.
    static void waitCleared() throws Exception {
        if (!until(new GameHarness.Condition() {
            public boolean holds() {
                Fighter[] fighters = GameHarness.screen.fighters;
                for (int i = 0; i < fighters.length; i++) {
                    if (fighters[i] != null && fighters[i].type != 42 && fighters[i].mode != 99
                            && fighters[i] != GameHarness.screen.boss) {
                        return false;
                    }
                }
                return true;
            }
        }, 5000)) {
            throw new AssertionError("fighters left on stage " + Game.stage);
        }
    }

    /**
     * Lowers every live fighter's health but a boss's to 0 through its own takeDamage; the loop
     * then fells them as it fells any beaten fighter.
     */
    static void beatAll() {
        Fighter[] fighters = GameHarness.screen.fighters;
        for (int i = 0; fighters != null && i < fighters.length; i++) {
            Fighter f = fighters[i];
            if (f != null && (f.type < 30 || f.type > 33 && f.type < 42)) {
                f.takeDamage(f.health, false);
            }
        }
    }

    /**
     * Plays on through the stage's waves, felling each as it comes and walking right between
     * them, until the condition holds.
     */
    static boolean playOn(GameHarness.Condition done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.holds() && System.currentTimeMillis() < end) {
            closeDialogs();
            Fighter f = GameHarness.screen.fighters == null || Game.fading ? null : nearest();
            if (f != null && f != GameHarness.screen.boss) {
                beatAll();
            } else if (GameHarness.screen.fighters != null && !Game.fading) {
                hold(GameHarness.RIGHT, 6);
            } else {
                Thread.sleep(10);
            }
        }
        return done.holds();
    }

    // The autosave record: stage, score, side, difficulty, health.
    static long[] readSave() throws Exception {
        RecordStore store = RecordStore.openRecordStore("xiha", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        long[] save = {in.readInt(), in.readLong(), in.readInt(), in.readInt(), in.readInt()};
        store.closeRecordStore();
        return save;
    }

    interface Probe {
        String value() throws Exception;
    }

    // Samples a value every millisecond and records each change, as " 0 1 0 3 4 ".
    static final class Watch extends Thread {
        private final Probe probe;
        private final StringBuffer values = new StringBuffer(" ");
        private volatile boolean running = true;

        // Records the hero's modes.
        Watch() {
            this(new Probe() {
                public String value() {
                    return String.valueOf(GameScreen.hero.mode);
                }
            });
        }

        Watch(Probe probe) {
            this.probe = probe;
            setDaemon(true);
            start();
        }

        public void run() {
            String last = null;
            try {
                while (running) {
                    String value = probe.value();
                    if (!value.equals(last)) {
                        values.append(value).append(' ');
                        last = value;
                    }
                    Thread.sleep(1);
                }
            } catch (Exception e) {
                values.append(e);
            }
        }

        boolean saw(String sequence) {
            return values.toString().indexOf(" " + sequence + " ") >= 0;
        }

        String end() {
            running = false;
            return values.toString();
        }
    }
}
