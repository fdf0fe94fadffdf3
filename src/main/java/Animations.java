import java.util.Vector;

/**
 * One sprite type's frames, read by Sprite. The data is a text file, /res/anim/<type>.txt, one
 * record a line, numbered in order within its kind:
 *
 *   p image x y w h               a piece: a region of image /res/<image>.png
 *   f piece dx dy flags ...       a frame: one or more parts, four numbers each
 *   a ticks frame frame ...       an animation: its frames in order, each shown ticks ticks;
 *                                 a frame written as frame:ticks overrides the line's ticks
 *
 * Lines starting with # are comments. Frames carry no commands, hitboxes or specials, so those
 * tables hold one empty array a frame.
 */
public class Animations {
    short[][] sequences;
    private short[][] durations;
    short[][] frames;
    short[] pieceTable;
    short[][] frameCommands;
    short[][] frameHitboxes;
    short[][] frameSpecials;

    Animations(Vector lines) {
        Vector pieces = new Vector();
        Vector frameList = new Vector();
        Vector animList = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            String[] words = split(((String) lines.elementAt(i)).trim());
            if (words.length == 0 || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("p")) {
                pieces.addElement(words);
            } else if (words[0].equals("f")) {
                frameList.addElement(words);
            } else if (words[0].equals("a")) {
                animList.addElement(words);
            }
        }
        pieceTable = new short[pieces.size() * 5];
        for (int i = 0; i < pieces.size(); i++) {
            String[] words = (String[]) pieces.elementAt(i);
            for (int k = 0; k < 5; k++) {
                pieceTable[i * 5 + k] = Short.parseShort(words[k + 1]);
            }
        }
        frames = new short[frameList.size()][];
        frameCommands = new short[frames.length][0];
        frameHitboxes = new short[frames.length][0];
        frameSpecials = new short[frames.length][0];
        for (int i = 0; i < frames.length; i++) {
            String[] words = (String[]) frameList.elementAt(i);
            frames[i] = new short[words.length - 1];
            for (int k = 1; k < words.length; k++) {
                frames[i][k - 1] = Short.parseShort(words[k]);
            }
        }
        sequences = new short[animList.size()][];
        durations = new short[sequences.length][];
        for (int i = 0; i < sequences.length; i++) {
            String[] words = (String[]) animList.elementAt(i);
            short ticks = Short.parseShort(words[1]);
            sequences[i] = new short[words.length - 2];
            durations[i] = new short[words.length - 2];
            for (int k = 2; k < words.length; k++) {
                int colon = words[k].indexOf(':');
                if (colon < 0) {
                    sequences[i][k - 2] = Short.parseShort(words[k]);
                    durations[i][k - 2] = ticks;
                } else {
                    sequences[i][k - 2] = Short.parseShort(words[k].substring(0, colon));
                    durations[i][k - 2] = Short.parseShort(words[k].substring(colon + 1));
                }
            }
        }
    }

    /**
     * Splits on runs of spaces and tabs; CLDC has no String.split.
     */
    private static String[] split(String s) {
        Vector words = new Vector();
        int start = -1;
        for (int i = 0; i <= s.length(); i++) {
            boolean blank = i == s.length() || s.charAt(i) == ' ' || s.charAt(i) == '\t';
            if (blank && start >= 0) {
                words.addElement(s.substring(start, i));
                start = -1;
            } else if (!blank && start < 0) {
                start = i;
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    final int frameAt(int anim, int i) {
        return sequences[anim][i];
    }

    final int durationAt(int anim, int i) {
        return durations[anim][i];
    }
}
