import java.util.Vector;

/**
 * The event script player. GameScreen starts script n with playEffect(n): 0 is the intro scene,
 * 1..10 the story events that Fighter raises through playEventOnce. While state is 1, GameScreen
 * suspends play and calls update(), which runs commands until one that waits for something;
 * GameScreen calls clear() when that thing has happened, and the script goes on.
 *
 * The scripts are data, /res/script.txt (UTF-8), one command a line. A line "script n" starts
 * script n; blank lines and lines starting with # are skipped. Each command is named after the
 * GameScreen method it calls, with its arguments as numbers (booleans as 0 or 1):
 *
 *   showText id portrait text    waits until the text is closed; text is the rest of the line
 *   placeSprite i x y speed move waits for the arrival when move is 1
 *   setSpriteFrame i anim
 *   setSpriteVisible i visible
 *   captureLayer x y w h kind
 *   startFade toGray             waits for the fade; needs a capture (captureLayer) first
 *   startBlend                   waits for the blend; needs captures of kinds 1 and 0 first
 *   stopFade
 *   releaseCaptures
 *   setFlag index value
 *   resetScene                   ends the intro; stops the script
 *   delay frames                 waits that many frames (GameScreen counts Music.delay down)
 */
public class Music {
    /**
     * 0 idle, 1 running (GameScreen calls update), 2 waiting for an action to finish, 3 waiting
     * for delay to run out.
     */
    static int state;
    /**
     * Frames left in a delay command. GameScreen counts it down and calls clear at 0 in state 3.
     */
    static int delay;

    /**
     * Command lines by script number; a number with no script is null.
     */
    private static String[][] scripts;
    private static String[] current;
    /**
     * Index of the next command in current.
     */
    private static int next;

    /**
     * Called while state 2 loads. The scripts are read once; later calls only reset the player.
     */
    static void init() {
        state = 0;
        delay = 0;
        current = null;
        next = 0;
        if (scripts == null) {
            load();
        }
    }

    /**
     * Starts script n. The commands run from the next frame on, when GameScreen sees state 1, so
     * a scene started during a screen fade waits for the fade. A second request in the same frame
     * (several fighters arriving together) restarts the script, which is harmless: every event
     * script sets its own flag first, so playEventOnce asks for it no more once it has run.
     */
    static void playEffect(int n) {
        if (scripts == null) {
            load();
        }
        if (n < 0 || n >= scripts.length || scripts[n] == null) {
            return;
        }
        current = scripts[n];
        next = 0;
        delay = 0;
        state = 1;
    }

    /**
     * Runs commands until one waits (state 2 or 3), the script ends (state 0) or a command stops
     * it (resetScene calls stop).
     */
    static void update() {
        while (state == 1) {
            if (current == null || next >= current.length) {
                state = 0;
                current = null;
                return;
            }
            run(current[next++]);
        }
    }

    /**
     * The awaited action is over: text closed, a sprite arrived, a fade or blend ended, or the
     * delay ran out. GameScreen also calls this when nothing waits (a dialog closed outside a
     * script, resetScene while running), so only a waiting script is moved on.
     */
    static void clear() {
        if (state == 2 || state == 3) {
            delay = 0;
            state = 1;
        }
    }

    /**
     * Aborts the script: the scene was skipped or has ended.
     */
    static void stop() {
        state = 0;
        delay = 0;
        current = null;
        next = 0;
    }

    /**
     * Runs one command. A waiting command sets its state before the call, so an action that
     * finished at once (and called clear) would still leave the script running.
     */
    private static void run(String line) {
        GameScreen screen = Game.screen;
        String name = word(line, 0);
        if (name.equals("showText")) {
            state = 2;
            screen.showText(number(line, 1), rest(line, 3), number(line, 2) == 1);
        } else if (name.equals("placeSprite")) {
            boolean move = number(line, 5) == 1;
            if (move) {
                state = 2;
            }
            screen.placeSprite(number(line, 1), number(line, 2), number(line, 3), number(line, 4), move);
        } else if (name.equals("setSpriteFrame")) {
            screen.setSpriteFrame(number(line, 1), number(line, 2));
        } else if (name.equals("setSpriteVisible")) {
            screen.setSpriteVisible(number(line, 1), number(line, 2) == 1);
        } else if (name.equals("captureLayer")) {
            screen.captureLayer(number(line, 1), number(line, 2), number(line, 3), number(line, 4),
                               number(line, 5));
        } else if (name.equals("startFade")) {
            state = 2;
            GameScreen.startFade(number(line, 1) == 1);
        } else if (name.equals("startBlend")) {
            state = 2;
            GameScreen.startBlend();
        } else if (name.equals("stopFade")) {
            GameScreen.stopFade();
        } else if (name.equals("releaseCaptures")) {
            screen.releaseCaptures();
        } else if (name.equals("setFlag")) {
            screen.setFlag(number(line, 1), number(line, 2));
        } else if (name.equals("resetScene")) {
            screen.resetScene();
        } else if (name.equals("delay")) {
            delay = number(line, 1);
            state = 3;
        } else {
            // A misspelt command would otherwise pass unnoticed and leave the scene short.
            System.out.println("Music: unknown command: " + line);
        }
    }

    /**
     * Reads /res/script.txt into scripts. Lines before the first "script n" are ignored.
     */
    private static void load() {
        Vector numbers = new Vector();
        Vector bodies = new Vector();
        Vector body = null;
        int highest = -1;
        Vector text = Game.readLines("/res/script.txt");
        for (int i = 0; i < text.size(); i++) {
            String line = ((String) text.elementAt(i)).trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            if (word(line, 0).equals("script")) {
                int n = number(line, 1);
                body = new Vector();
                numbers.addElement(new Integer(n));
                bodies.addElement(body);
                highest = Math.max(highest, n);
            } else if (body != null) {
                body.addElement(line);
            }
        }
        scripts = new String[highest + 1][];
        for (int i = 0; i < numbers.size(); i++) {
            Vector lines = (Vector) bodies.elementAt(i);
            String[] commands = new String[lines.size()];
            lines.copyInto(commands);
            scripts[((Integer) numbers.elementAt(i)).intValue()] = commands;
        }
    }

    /**
     * Index of the first character of word k of the line (words are split by spaces), or the
     * line's length when it has fewer words.
     */
    private static int wordStart(String line, int k) {
        int i = 0;
        int length = line.length();
        for (int w = 0; ; w++) {
            while (i < length && line.charAt(i) == ' ') {
                i++;
            }
            if (w == k || i == length) {
                return i;
            }
            while (i < length && line.charAt(i) != ' ') {
                i++;
            }
        }
    }

    private static String word(String line, int k) {
        int start = wordStart(line, k);
        int end = line.indexOf(' ', start);
        return line.substring(start, end < 0 ? line.length() : end);
    }

    private static int number(String line, int k) {
        return Integer.parseInt(word(line, k));
    }

    /**
     * The line from word k on, so a text may contain spaces.
     */
    private static String rest(String line, int k) {
        return line.substring(wordStart(line, k));
    }
}
