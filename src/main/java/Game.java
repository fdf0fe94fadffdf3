import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared state and helpers for every file: the one GameScreen, screen metrics and key slots,
 * the clock, the text slots, screen transitions, drawing on GameScreen.drawGraphics, the image
 * and animation caches and the save streams.
 */
public final class Game {
    static GameScreen screen;
    /**
     * Slots 0..3 carry key state and 4..13 screen metrics; see GameScreen.initLayout.
     */
    static int[] layout = new int[14];
    static int stage;
    static long time;
    static long idleTime;
    /**
     * The clock gate in GameScreen.run. It stays open while the game runs: paint takes back a tick
     * on some screens, and timers, double-tap running and the pickup blink count on Game.time.
     */
    static boolean timing = true;
    static boolean quit;
    static boolean keyReady = true;
    static boolean musicOn;
    /**
     * 0 when no text overlay is up, 1 while dialog text is shown.
     */
    static int transitionType;
    /**
     * What GameScreen.run does when the running transition completes.
     */
    static int nextScreen;
    static boolean fading;
    /**
     * One step of computeStep, in 16.16 fixed point.
     */
    static int deltaX;
    static int deltaY;
    static Sprite numberSprite;
    static Font font;
    /**
     * The string table, one entry a line of /res/text.txt. Its first character is a full-width
     * one, whose width initLayout takes as the character width.
     */
    static char[] strings = readText("/res/text.txt").toCharArray();
    static StringBuffer aboutText = new StringBuffer(readText("/res/help.txt"));
    /**
     * x, y, w, h of each text slot; slot 1 is 4..7.
     */
    static int[] textBox = new int[8];
    /**
     * Per text slot: x, y, w, h, lines a page, line height, line count, and at [7] the page shown.
     */
    static int[][] textLayout = new int[2][8];
    /**
     * Per text slot, its pages, each an array of lines.
     */
    static String[][][] textPages = new String[2][0][];
    static Image[] images = new Image[200];
    static Animations[] animations = new Animations[46];
    static ByteArrayOutputStream outBytes;
    static DataOutputStream outStream;
    static ByteArrayInputStream inBytes;
    static DataInputStream inStream;

    private static final Random rng = new Random();
    /**
     * A transition runs from 0 to this in steps of transitionStep a frame.
     */
    private static final int TRANSITION_END = 16;
    private static int transitionKind;
    private static boolean transitionOpening;
    private static int transitionStep;
    private static int transitionColour;
    private static int transitionProgress;

    private Game() {
    }

    static int random(int n) {
        return rng.nextInt(n);
    }

    /**
     * low up to, but not including, high. Fighter's stage-9 floor row, 119 + randomRange(1, 6) *
     * 10, must stay above 176, the lowest y a sprite can reach, or its entry walk never ends.
     */
    static int randomRange(int low, int high) {
        return low + random(high - low);
    }

    static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    static boolean hitTest(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /**
     * One step of at most speed px from (x, y) toward (tx, ty) into deltaX and deltaY. The last
     * step is the exact remainder, because Sprite.moveTowardTarget waits for equality.
     */
    static void computeStep(int x, int y, int tx, int ty, int speed) {
        int dx = tx - x;
        int dy = ty - y;
        double distance = Math.sqrt((double) dx * dx + (double) dy * dy);
        if (distance <= speed) {
            deltaX = dx << 16;
            deltaY = dy << 16;
        } else {
            deltaX = (int) (dx * speed * 65536.0 / distance);
            deltaY = (int) (dy * speed * 65536.0 / distance);
        }
    }

    static void fillRect(int x, int y, int w, int h, int colour) {
        GameScreen.drawGraphics.setColor(colour);
        GameScreen.drawGraphics.fillRect(x, y, w, h);
    }

    static void drawText(Graphics g, String s, int x, int y, int anchor, int colour) {
        g.setFont(font);
        g.setColor(colour);
        g.drawString(s, x, y, anchor);
    }

    static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int outlineColour,
                                 int colour) {
        drawText(g, s, x - 1, y, anchor, outlineColour);
        drawText(g, s, x + 1, y, anchor, outlineColour);
        drawText(g, s, x, y - 1, anchor, outlineColour);
        drawText(g, s, x, y + 1, anchor, outlineColour);
        drawText(g, s, x, y, anchor, colour);
    }

    /**
     * Draws region (srcX, srcY, w, h) of images[image] at the screen point plus the offset. A
     * flipped piece is mirrored about screenX. No placeholder piece sets flags.
     */
    static void drawPiece(int screenX, int screenY, int offX, int offY, int srcX, int srcY, int w,
                          int h, int flags, int image, boolean flip) {
        if (images[image] == null) {
            loadImage(image);
        }
        if (flip) {
            GameScreen.drawGraphics.drawRegion(images[image], srcX, srcY, w, h,
                                               javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                                               screenX - offX - w, screenY + offY, 20);
        } else {
            GameScreen.drawGraphics.drawRegion(images[image], srcX, srcY, w, h, 0,
                                               screenX + offX, screenY + offY, 20);
        }
    }

    /**
     * Draws value with the sprite's current animation, frame d for digit d, zero-padded to digits
     * (-1 for as many as needed). Each digit advances by its first piece's width plus gap.
     */
    static void drawNumber(Sprite sprite, long value, int digits, int x, int y, int gap) {
        String text = Long.toString(value);
        while (text.length() < digits) {
            text = "0" + text;
        }
        for (int i = 0; i < text.length(); i++) {
            int frame = sprite.setFrameIndex(text.charAt(i) - '0');
            sprite.render(x, y);
            x += sprite.animation.pieceTable[sprite.animation.frames[frame][0] * 5 + 3] + gap;
        }
    }

    /**
     * Wraps text with the font into lines no wider than w, breaking at '\n', and groups them into
     * pages of as many lines as fit in h. The slot then shows its first page.
     */
    static void setText(int slot, String text, int x, int y, int w, int h) {
        int lineHeight = font.getHeight();
        int perPage = Math.max(1, h / lineHeight);
        Vector lines = new Vector();
        int start = 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                width = 0;
                continue;
            }
            int cw = font.charWidth(c);
            if (width + cw > w && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                width = 0;
            }
            width += cw;
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        int pages = Math.max(1, (lines.size() + perPage - 1) / perPage);
        textPages[slot] = new String[pages][];
        for (int p = 0; p < pages; p++) {
            int count = Math.max(0, Math.min(perPage, lines.size() - p * perPage));
            textPages[slot][p] = new String[count];
            for (int k = 0; k < count; k++) {
                textPages[slot][p][k] = (String) lines.elementAt(p * perPage + k);
            }
        }
        textBox[slot * 4] = x;
        textBox[slot * 4 + 1] = y;
        textBox[slot * 4 + 2] = w;
        textBox[slot * 4 + 3] = h;
        textLayout[slot] = new int[] {x, y, w, h, perPage, lineHeight, lines.size(), 0};
    }

    /**
     * Turns to the next page; false when the last page is shown, which closes a dialog.
     */
    static boolean stepDown(int slot) {
        if (textLayout[slot][7] >= textPages[slot].length - 1) {
            return false;
        }
        textLayout[slot][7]++;
        return true;
    }

    static void stepUp(int slot) {
        if (textLayout[slot][7] > 0) {
            textLayout[slot][7]--;
        }
    }

    /**
     * Draws the slot's current page, outlined in black when asked.
     */
    static void drawTextBox(int slot, int colour, boolean outlined) {
        if (textLayout[slot][7] >= textPages[slot].length) {
            return;
        }
        String[] page = textPages[slot][textLayout[slot][7]];
        for (int i = 0; i < page.length; i++) {
            int y = textLayout[slot][1] + i * textLayout[slot][5];
            if (outlined) {
                drawOutlinedText(GameScreen.drawGraphics, page[i], textLayout[slot][0], y, Graphics.TOP | Graphics.LEFT, 0, colour);
            } else {
                drawText(GameScreen.drawGraphics, page[i], textLayout[slot][0], y, Graphics.TOP | Graphics.LEFT, colour);
            }
        }
    }

    /**
     * Releases the slot: it has no pages until setText fills it again.
     */
    static void fadeTo(int slot) {
        textPages[slot] = new String[0][];
        textLayout[slot][7] = 0;
    }

    /**
     * Entry n of the string table: 0 ending text, 1 game-over text, 7 resume label, 11 pause
     * title, 17 volume title, 20..22 the difficulty names.
     */
    static String textOf(int n) {
        int start = 0;
        for (int i = 0; i < n; i++) {
            while (start < strings.length && strings[start] != '\n') {
                start++;
            }
            start++;
        }
        int end = start;
        while (end < strings.length && strings[end] != '\n') {
            end++;
        }
        return start >= strings.length ? "" : new String(strings, start, end - start);
    }

    /**
     * Starts a transition. Kind 0..3 picks the pattern, opening false covers the screen and true
     * uncovers it, step is the progress a frame and colour the cover's colour.
     */
    static void requestScreen(int kind, boolean opening, int step, int colour) {
        transitionKind = kind;
        transitionOpening = opening;
        transitionStep = step;
        transitionColour = colour;
        transitionProgress = 0;
        fading = true;
    }

    /**
     * Advances the running transition one frame; true once it is complete.
     */
    static boolean fadeDone() {
        transitionProgress = Math.min(TRANSITION_END, transitionProgress + transitionStep);
        return transitionProgress >= TRANSITION_END;
    }

    /**
     * Ends a paint: draws the running transition's cover over the frame.
     */
    static void flush() {
        if (!fading) {
            return;
        }
        int covered = transitionOpening ? TRANSITION_END - transitionProgress : transitionProgress;
        int w = layout[4];
        int h = layout[5];
        GameScreen.drawGraphics.setClip(0, 0, w, h);
        switch (transitionKind) {
        case 0:
            fillRect(0, 0, w * covered / TRANSITION_END, h, transitionColour);
            break;
        case 1:
            fillRect(0, 0, w, h * covered / TRANSITION_END, transitionColour);
            break;
        case 2:
            // Eight blinds, each closing downward.
            for (int i = 0; i < 8; i++) {
                fillRect(0, i * h / 8, w, (h / 8 + 1) * covered / TRANSITION_END, transitionColour);
            }
            break;
        default:
            // A frame closing from all four edges toward the centre.
            int bx = (w / 2) * covered / TRANSITION_END;
            int by = (h / 2) * covered / TRANSITION_END;
            fillRect(0, 0, w, by, transitionColour);
            fillRect(0, h - by, w, by, transitionColour);
            fillRect(0, 0, bx, h, transitionColour);
            fillRect(w - bx, 0, bx, h, transitionColour);
            if (covered == TRANSITION_END) {
                fillRect(0, 0, w, h, transitionColour);
            }
            break;
        }
    }

    /**
     * Ends a completed transition that leads nowhere further.
     */
    static void drawTextBoxDone() {
        fading = false;
    }

    /**
     * Called once a second of play. Nothing reads a timing mode, and the clock gate must stay
     * open (see timing), so this changes nothing.
     */
    static void setTimingMode(boolean on) {
    }

    static void loadImage(int n) {
        try {
            images[n] = Image.createImage("/res/" + n + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void loadAnimation(int type) {
        try {
            animations[type] = new Animations(readLines("/res/anim/" + type + ".txt"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops every cached image and animation; they load again on first use.
     */
    static void clearAll() {
        images = new Image[images.length];
        animations = new Animations[animations.length];
        System.gc();
    }

    /**
     * The lines of a UTF-8 text resource, without their line ends.
     */
    static Vector readLines(String name) {
        String text = readText(name);
        Vector lines = new Vector();
        for (int start = 0; start <= text.length(); ) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        return lines;
    }

    private static String readText(String name) {
        StringBuffer text = new StringBuffer();
        try {
            InputStream in = Game.class.getResourceAsStream(name);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c;
            while ((c = reader.read()) != -1) {
                if (c != '\r') {
                    text.append((char) c);
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text.toString();
    }
}
