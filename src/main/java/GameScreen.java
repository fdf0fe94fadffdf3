/*
 * Runs a side-scrolling fighting game on one full-screen canvas. A thread started by the
 * constructor loops in run: it turns raw key state into fresh presses, handles input for the
 * current state, finishes a pending screen change once Game reports its fade done, then repaints
 * synchronously and pads the frame to frameDelay. paint draws the current state; in play it draws
 * the stage, shadows, the sprite list from updateStage and the HUD, and updateStage also runs the
 * hero's moves against fighters released from wave tables. State changes go through changeState
 * and changeSubState, music through one MMAPI Player, and saves through a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also the frame loop, as a Runnable started by its own constructor, and the
 * listener of the background music player, so playerUpdate is called by that player while run and
 * paint share the same fields.
 */
public final class GameScreen extends FullCanvas
    implements Runnable, PlayerListener {
    /**
     * Scratch bit for the key being handled by keyPressed; it is only read there, when it is ORed
     * into keyState[0].
     */
    private int keyBits;
    /**
     * Game.time of the latest press; keyReleased subtracts it from the release time to store the
     * hold length in keyState[2].
     */
    private long keyPressTime;
    /**
     * Game.time of the latest release; keyPressed subtracts it from the press time to store the
     * gap since the release in keyState[3], which pressGap returns.
     */
    private long keyReleaseTime;
    /**
     * Four key slots: [0] bits held now, set by keyPressed and cleared by keyReleased, [1] the
     * bits held at the start of the previous frame, copied in run, [2] the last hold length and
     * [3] the last gap between a release and the next press, both counted in Game.time ticks.
     */
    private int[] keyState;
    /**
     * Set by showNotify. run advances frames only while it is true, and hideNotify clears it only
     * once the game is past the splash (state 2 and up).
     */
    private boolean shown;
    /**
     * Pause overlay flag. While it is set, paint draws only the paused screen, and run holds
     * Game.time still and waits for a fresh press of bit 131072 to restart the music and clear it.
     */
    private boolean hidden;
    /**
     * Minimum milliseconds per frame, enforced by the busy wait at the end of run; 83 ms gives
     * about 12 frames a second.
     */
    long frameDelay = 83L;
    /**
     * Valid only while paint runs and cleared on both of its exits. captureLayer and
     * checkWaveTrigger point it at an off-screen Graphics temporarily and restore it from
     * savedGraphics.
     */
    static Graphics drawGraphics;
    /**
     * Holds the canvas Graphics while drawGraphics points at layerGraphics or bufferGraphics, so
     * the canvas can be put back afterwards.
     */
    private static Graphics savedGraphics;
    /**
     * Running score. paint clamps it to 999999 before drawing six digits, and saveOrLoad stores it
     * as a long.
     */
    long score;
    /**
     * State history as bytes, eight entries. pushState and popState use it, and setState(5)
     * empties it, so the main menu is always the bottom screen.
     */
    private byte[] stackBytes;
    /**
     * Index of the top entry, -1 when the stack is empty; popState then returns the current state
     * unchanged.
     */
    private int stackTop = -1;
    /**
     * The player's fighter, static so other classes reach it as GameScreen.hero. It is rebuilt by
     * startNewGame and by both continue paths, with type 4 when side is 0 and type 5 otherwise.
     */
    public static Fighter2 hero;
    /**
     * Non-null while a boss fight is on. It lets the camera scroll backwards, keeps the camera
     * clear of the level end, stops paint from using the backdrop snapshot, and enables the
     * refills in spawnWaves.
     */
    Fighter boss;
    /**
     * Draw list of the play screen. updateStage rebuilds it each frame from live fighters, nearby
     * pickups and the hero, then sorts it by originY; paint sets origins, draws shadows and
     * updates each entry in that order.
     */
    private Vector sprites;
    /**
     * World width in pixels of each of the 14 stages, indexed by Game.stage. levelNames,
     * waveTriggerX, waveCodes and spawnData use the same index and must keep 14 rows.
     */
    final int[] levelWidths = {
        520, 531, 352, 511, 453, 472, 368, 472, 404, 208, 356, 528, 500, 528
    };
    /**
     * Top-level screen: 0 initial MainMenu, 2 splash, 5 main menu carousel, 6 play, 7 volume, 8
     * about text, 9 side select, 10 difficulty, 20 pause carousel, 90 quit confirm, 95 closing
     * image. States 1 and 3 are short steps of the splash load, and 100 ends the loop.
     */
    private int state;
    /**
     * Sub-screen of state 6: 0 stage play, 1 the screen opened when the hero's death timer runs
     * out, 2 paged text, 7 the star-field cutscene.
     */
    private int subState = 0;
    /**
     * Item 0..5 of the main menu carousel; run acts on it only once the slide has come to rest.
     */
    private int menuIndex;
    /**
     * Item 0..3 of the pause carousel in state 20.
     */
    private int selectedItem;
    private MainMenu menu;
    /**
     * Code of the last released key; isRepeatPress compares it with the last pressed code.
     */
    private int lastKey;
    private int keyCode;
    /**
     * Bits newly pressed this frame, computed at the top of each run frame as held now but not
     * held last frame. isKeyPressed reads it, so a key kept down counts only once.
     */
    private static int pressedKeys;
    /**
     * Difficulty 0..2, chosen on state 10 and saved; its marker is drawn at x 25 + 45 *
     * difficulty, which lands on the three labels at 25, 70 and 115.
     */
    int difficulty;
    /**
     * Hero choice, 0 or 1: 0 builds hero type 4 and 1 type 5. It also sets the damage of the
     * hero's blows, such as 20 on side 0 and 15 on side 1 for combo hits.
     */
    int side;
    /**
     * True once a game has started; showText then places the dialog box at the bottom of the play
     * view and paint draws image 89 behind it.
     */
    private boolean inGame;
    /**
     * Visible part of the world, 208 by 176, rebuilt by loadStage. moveCamera sets its x and y,
     * and every in-play draw subtracts them from world positions.
     */
    Rect camera;
    /**
     * Point the camera centres on; moveCamera steps it toward a target and then rewrites it to the
     * centre of the clamped camera.
     */
    private Rect focus;
    /**
     * Range the camera's left edge may take, levelBounds.x to levelBounds.x + width. loadStage
     * makes the height 0, so camera.y stays at levelBounds.y.
     */
    private Rect levelBounds;
    /**
     * Camera mode read in run: 0 follows the hero, 1 holds on focus. It is 1 while a wave is live
     * without a boss and always on stage 9.
     */
    private int mode;
    /**
     * Frames of screen shake left; shakeX and shakeY choose the axes that shake.
     */
    int shakeTimer;
    /**
     * Sign of the next shake offset, flipped after each shaken frame.
     */
    private int shakeSign = 2;
    boolean shakeX;
    boolean shakeY;
    /**
     * Stage that the level transition (nextScreen 3) loads once its fade out is done.
     */
    private int targetLevel;
    /**
     * Whether a save record exists; set at the splash from the record store and again after each
     * save or load.
     */
    private boolean hasSave = false;
    /**
     * Hero health read from the save record; the continue item of the main menu copies it into the
     * new hero.
     */
    private int savedHealth;
    /**
     * State to enter when the deferred transition (nextScreen 1) finishes, or -1 after an
     * immediate change.
     */
    private int pendingState;
    /**
     * Sub-state to enter when nextScreen 2 finishes, or -1 after an immediate change.
     */
    private int pendingSubState;
    /**
     * Speaker id of the open dialog, or -1 after closeText; showText uses it to pick portrait side
     * and text colour.
     */
    private static int textId = -1;
    private boolean withPortrait;
    private int portrait;
    private int textColor;
    /**
     * False from the first frame a fade is seen running until Game.fadeDone returns true. Stage
     * 9's paint holds Game.time still while it is false.
     */
    private boolean transitionActive;
    /**
     * Sprite set 0 used by every menu screen for banner, cards, arrows, strips and soft key
     * labels; recreated by resetMenu.
     */
    private Sprite menuSprites;
    /**
     * Sprite set 2 for the side-select cards, created on the way from difficulty to side select.
     */
    private Sprite cursorSprites;
    /**
     * Six (x, y) points read in pairs by drawBanner and by the volume meter in drawVolumeScreen.
     * Entries 9 and 11 (both 99) average to the shared bottom vertex y.
     */
    private int[] triangleCoords = {
        0, 28, 104, -1, 108, 25, 147, 17, 162, 99, 0, 99
    };
    /**
     * Hero health bar: x, y, full width and height. The filled part is health * 101 / maxHealth
     * wide, so 40 of 80 fills 50 px.
     */
    private int[] barRect = {
        56, 180, 101, 10
    };
    /**
     * Scroll of the far strip drawn by moveFarLayer, counting from 0 down to -174 by one pixel a
     * frame.
     */
    private int farScrollX = 0;
    /**
     * Scroll of the near strip drawn by scrollNearLayer, even values from 0 down to -172, two
     * pixels a frame.
     */
    private int nearScrollX = 0;
    /**
     * Bob offset 0..4 shared by arrows, markers and soft key labels. Each screen steps it by
     * bobDir and turns at the ends, so it runs 0,1,2,3,4,3,2,1,0 and repeats.
     */
    private int bobPhase = 0;
    private int bobDir = 1;
    /**
     * Horizontal offset of the carousel card. It rests at -20; a move slides it out by 70 a frame
     * to -160, changes the item, then slides back to -20, three frames each way.
     */
    private int slideOffset;
    /**
     * Carousel slide: -1 or -2 slide out toward the previous or next item, +1 or +2 slide back in,
     * 0 is at rest.
     */
    private int slideDir;
    /**
     * x of the chosen side's card on state 9. It slides toward the screen centre, and the other
     * card is drawn 240 px away in the slide direction.
     */
    private int indicatorX;
    private int indicatorDir;
    /**
     * Pause screen step: 0 shows the carousel, 1 asks to confirm returning to the main menu.
     */
    private int confirmStage = 0;
    /**
     * True from requestLevel until loadStage ends; while it is set, play neither updates nor draws
     * the stage.
     */
    private boolean loading;
    /**
     * True while any fighter other than type 42 is alive, as counted by updateStage, and set by
     * checkWaveTrigger when a wave is released. It holds wave progress back and lets paint use the
     * backdrop snapshot.
     */
    private boolean busy;
    /**
     * Whether any fighter below type 30 is alive; spawnWaves counts idle frames only while it is
     * false.
     */
    private boolean enemyPresent;
    /**
     * Stage-end condition that updateStage checks on stages 5 and 12; set by the stage 5 and 7
     * prop timeline and by stage 9 reaching floor 99.
     */
    private boolean stageCleared;
    /**
     * Backdrop snapshot, 320 by 110, that checkWaveTrigger draws into. It is created when
     * sub-state 0 is entered and dropped by loadStage.
     */
    private Image bufferImage;
    private Graphics bufferGraphics;
    /**
     * Per-stage frame counter. It drives the stage 5 and 7 prop timeline, stage 9's floor count
     * and stage 13's scroll; loadStage sets it to 1.
     */
    private long idleTicks;
    /**
     * HUD sprite (set 3), created on its first use in paint.
     */
    private Sprite hudSprite;
    /**
     * Health shown in the small target bar; the bar appears only while targetMaxHealth is above 0.
     */
    int targetHealth;
    int targetMaxHealth;
    /**
     * Main scenery sprite of the stage. Its animation 0 is the ground layer, and animation 1 a
     * front layer drawn over the fighters on stages 0 and 12.
     */
    private Sprite stageSprite;
    /**
     * Extra scenery sprites whose roles differ by stage; paint updates each non-null one every
     * play frame after drawing the stage.
     */
    private Sprite propSprite1;
    private Sprite propSprite2;
    private Sprite propSprite3;
    Sprite propSprite4;
    private Sprite propSprite5;
    /**
     * Cutscene layer step; only step 0 is ever set and handled.
     */
    private int layerState;
    /**
     * Number of cutscene sprites, 5 while the cutscene is built and 0 after clearSprites, which
     * makes the sprite setters ignore their calls.
     */
    private static int layerCount;
    /**
     * Cutscene sprites, all from sprite set 35. Sprites 0..2 sit under any faded capture and 3..4
     * over it.
     */
    private Sprite[] layerSprites;
    /**
     * Off-screen image, full screen width by 128, that the cutscene is drawn into before it is
     * copied to the canvas.
     */
    private Image layerImage;
    private int layerWidth;
    private int layerHeight;
    private Graphics layerGraphics;
    /**
     * Stars in the cutscene sky; starData keeps x, y and grey colour for each one in three
     * consecutive ints.
     */
    private static int starCount = 18;
    private int[] starData = new int[starCount * 3];
    /**
     * Pixels in the captured region, blitW * blitH.
     */
    private static int layerPixelCount;
    /**
     * Captured region of layerImage, set by captureLayer; paint draws layerRgb back at the same
     * place.
     */
    private static int blitX;
    private static int blitY;
    private static int blitW;
    private static int blitH;
    /**
     * Direction of the grey fade: true runs from colour to grey, false from grey back to colour.
     */
    private static boolean fadeIn;
    /**
     * Fade effect: 0 none, 1 grey fade, 2 cross-fade between the two captures.
     */
    private static int fadeMode;
    /**
     * True after captureLayer; startFade and startBlend do nothing until then.
     */
    private static boolean layerActive = false;
    /**
     * Step 0..10 of the current fade; updateLayer computes one frame per step and stops once it
     * passes 10.
     */
    private static int fadeStep;
    /**
     * Pixels drawn over the cutscene while a fade is on. captureLayer fills it with the fresh
     * capture and updateLayer rewrites it each step.
     */
    private int[] layerRgb;
    /**
     * The two captures: slot 0 is the source of the grey fade and the end of a cross-fade, slot 1
     * the start of a cross-fade.
     */
    private int[][] layerPixels = new int[2][];
    /**
     * Music volume step. The volume screen keeps it within 0..5, and the player receives
     * volumeLevel * 12, so step 5 gives 60 on the 0..100 VolumeControl scale.
     */
    public static int volumeLevel = 3;
    /**
     * Index of the song last passed to playSound, -1 before any. run uses it to recreate a player
     * that stopMusic closed.
     */
    private int currentSong = -1;
    /**
     * Song to restart after a pause, a mute or a failure; resumeFromHide plays it.
     */
    private int lastSong = -1;
    /**
     * Repeat count read by playerUpdate: above 0 rewinds and counts down, below 0 restarts every
     * time. playSound always sets -1.
     */
    private int loopCount = 0;
    /**
     * Songs are the files 0.mid to 2.mid; playSound ignores other indices.
     */
    private int songCount = 3;
    /**
     * Set when creating or starting the player throws, or when the player reports an error or a
     * lost device; playSound does nothing while it is set.
     */
    private boolean musicFailed;
    /**
     * Cleared when the player reports the device unavailable; run retries the music once it is
     * true again and a failure is pending.
     */
    private boolean musicReady;
    /**
     * The single shared player. stopMusic closes and nulls it, and playSound or run recreate it on
     * demand.
     */
    private static Player bgmPlayer;
    /**
     * Live fighters, 100 slots. spawnFighter fills them in order from slot 0, stage 9 keeps a
     * fixed fighter in slot 99, and updateStage nulls any whose mode reaches 99.
     */
    Fighter[] fighters;
    /**
     * Stage objects placed from spawnData, 10 slots; only those within 64 px of the view are
     * updated and drawn.
     */
    Fighter[] pickups;
    /**
     * Next free fighter slot this stage. It never goes back down, so a stage can release at most
     * 100 fighters in total.
     */
    private int spawnCount;
    /**
     * Index of the next wave of the current stage in waveTriggerX and waveCodes. It equals the row
     * length once every wave is done.
     */
    private int waveIndex;
    /**
     * Per stage and wave, whether that wave has been released; rebuilt for every stage on each
     * loadStage.
     */
    private boolean[][] waveReleased;
    /**
     * Camera x at which each wave of a stage is released; checkWaveTrigger fires within 50 px.
     * The 999 entries for stage 9 never match because that stage's camera is held at x 0 (level
     * width 208 minus view width 208). Its waves are released from paint instead.
     */
    private int[][] waveTriggerX = {
        {40, 110, 200, 312}, {0, 180, 323}, {0, 144}, {40, 180, 303},
        {0, 60, 150, 245, 245}, {40, 120, 180, 264}, {0, 95, 160},
        {20, 20, 40, 100, 110, 120, 180, 264}, {0, 100, 196}, {999, 999, 999},
        {0, 75, 148}, {40, 120, 220, 320}, {0, 160, 292}, {0, 180, 320}
    };
    /**
     * One array per wave per stage, holding one five-digit code per fighter. The digits are handed
     * to spawnFighter from most to least significant. Each stage's wave count must equal the
     * length of the same stage's waveTriggerX row.
     */
    private int[][][] waveCodes = {
        {{11130}, {11030, 11130}, {11000, 11130, 21021},
            {11100, 11010, 12120, 21020}},
        {{12030, 31130}, {21110, 11000, 11120, 12010},
            {36101, 36221, 31400, 21411, 12510, 12520}
        },
        {{21101, 21010, 12020, 12120}, {63110, 21101, 12120}},
        {{12100, 11120, 12010, 11020}, {36101, 36221, 36521, 36601},
            {32100, 32030, 21120}
        },
        {{52030}, {32130, 31031}, {12000, 22130, 12010},
            {22100, 12010, 22020, 36511}, {12031, 11100, 72110}
        },
        {{22100, 22030, 21120}, {32100, 31030, 11120}, {36101, 36121}, {53130}},
        {{22100, 22030, 31120}, {32100, 31030, 31112},
            {32101, 21000, 31121, 22010, 32021}
        },
        {{12130}, {12030}, {11130}, {22130}, {21030}, {21130},
            {36001, 36121, 36221, 36301}, {53101, 53121}
        },
        {{42130, 42030}, {32031, 42100, 42120}, {13100, 13010, 13120, 13020}},
        {{42130}, {43100, 42120}, {43101, 53111, 53120}},
        {{12100, 12030, 23100}, {23000, 22020}, {83110, 43100, 43121}},
        {{56000, 56110, 56020}, {13000, 13010, 12020},
            {36400, 36100, 36220, 36720}, {53031, 53131}
        },
        {{12100, 12030, 23110, 23120}, {33101, 33011, 33121, 33021},
            {53100, 43110, 43122}
        },
        {{13120, 12100, 12010, 12020}, {36101, 36121, 56201, 56221},
            {93110, 34100, 34121}}
    };
    /**
     * Banner text for the current stage, taken from levelNames.
     */
    private String levelName;
    /**
     * x of the banner text. It slides from half the text width left of the screen to the centre,
     * waits, then slides off the right edge.
     */
    private int levelNameX;
    private int levelNameY;
    /**
     * Title banner phase 0..5, stepped by paint. Wave triggers and the hero's special keys wait
     * for phase 5.
     */
    int introPhase;
    /**
     * Height of the black band behind the banner, growing to 30 and shrinking back to 0 by 4 px a
     * frame.
     */
    private int bannerHeight;
    /**
     * Frames the banner text holds at the centre; 12 gives 13 frames, because the test decrements
     * after comparing.
     */
    private int bannerTimer;
    /**
     * One banner string per stage, indexed by Game.stage.
     */
    private String[] levelNames = {"1-1 酒吧街前", "1-2 某酒吧内", "1-3 酒吧后巷",
                                   "2-1 中央公园 外", "2-2 中央公园 内", "3-1 市西地铁站",
                                   "3-2 前往市东的地铁内", "3-3 市东地铁站", "4-1 [英皇]大厦大厅",
                                   "4-2 总裁办公室电梯", "4-3 [英皇]总裁办公室", "5-1 码头仓库 外",
                                   "5-2 码头仓库", "5-3 游船码头"};
    /**
     * Stage 0 tutorial step: 0 not started, 1 and 2 show a key digit above the hero, 3 or more
     * done. loadStage sets 3 on every later stage.
     */
    int hintStep;
    /**
     * Frames counted by spawnWaves while no fighter below type 30 is alive; reset after each
     * refill.
     */
    int idleCounter;
    /**
     * Objects placed when a stage loads, in groups of four: type, x, y and the third Fighter
     * constructor argument. Stages 6 and 9 have none, and a row may hold at most 10 groups, the
     * size of pickups.
     */
    private int[][] spawnData = {
        {37, 180, 110, 0, 39, 370, 110, 1},
        {40, 365, 110, 2, 41, 385, 110, -1, 41, 345, 110, -1},
        {36, 230, 170, 2}, {39, 380, 110, 1, 37, 220, 170, -1},
        {37, 220, 170, 0, 39, 315, 110, 3}, {37, 135, 170, -1, 39, 360, 170, 2},
        new int[0], {39, 135, 170, 1, 37, 360, 170, 0},
        {45, 50, 110, 1, 45, 350, 110, 2}, new int[0],
        {44, 88, 110, 2, 44, 256, 110, 3},
        {37, 110, 110, 0, 38, 225, 110, 2, 37, 460, 110, 3},
        {43, 425, 110, -1, 38, 185, 110, 3}, {38, 475, 110, 3}
    };
    /**
     * Size of flags; resetFlags clears all of them when a stage loads or a new game starts.
     */
    private static int flagCount = 50;
    /**
     * Event flags set through setFlag. updateStage watches flags 3, 9, 10, 8 and 6 to end stages,
     * flag 1 starts the tutorial hint, and playEventOnce skips an event whose flag is set.
     */
    boolean[] flags = new boolean[flagCount];
    boolean bossDefeated;
    /**
     * Portrait sprite for in-game dialogs (set 1), created whenever a game starts or continues.
     */
    private Sprite dialogSprite;
    boolean dropOnField;
    /**
     * Frames left in the wave-cleared blink; updateStage starts it at 25.
     */
    private int clearBlinkTicks;
    /**
     * Set while fighters are alive; once they are gone and no blink is running, updateStage turns
     * it into a new blink.
     */
    private boolean clearBlinkPending;
    /**
     * Address that openMoreGame asks the platform to open.
     */
    private static String moreGameUrl = "http://games.example/more";
    /**
     * Set when the closing image is left with key 65536; run then opens the more-games page after
     * its loop ends.
     */
    private static boolean exitRequested = false;
    /**
     * Closing image, loaded once on entering state 95.
     */
    private static Image moreGameImage;

    /**
     * Builds the screen and starts its loop. Game.screen, the layout and the first state are all
     * in place before the thread starts, since run reads keyState and state from its first frame.
     */
    public GameScreen() {
        inGame = false;
        Game.screen = this;
        initLayout();
        setState(0);
        // Both counters restart at zero; Game.time is the tick count that the splash wipe, banner
        // and prop timers read.
        Game.idleTime = 0L;
        Game.time = 0L;
        // Making the canvas current leads to showNotify, which sets shown and lets run start
        // drawing frames.
        Display.getDisplay(GMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Fills Game.layout with screen metrics: [4] and [5] the size 320 by 240, [6] a character
     * width, [7] font height, [8]..[10] half, a third and two thirds of the width, and [11]..[13]
     * the same of the height. Slots 0..3 stay zero for the key state.
     */
    private void initLayout() {
        Game.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        for (int i = 0; i < Game.layout.length; i++) {
            Game.layout[i] = 0;
        }
        Game.layout[4] = 320;
        Game.layout[5] = 240;
        Game.layout[6] = Game.font.charWidth(Game.strings[0]);
        Game.layout[7] = Game.font.getHeight();
        // Centres used everywhere: 160 across and, below, 120 down; two thirds of the width is
        // (320 << 1) / 3 = 213.
        Game.layout[8] = Game.layout[4] / 2;
        Game.layout[9] = Game.layout[4] / 3;
        Game.layout[10] = (Game.layout[4] << 1) / 3;
        Game.layout[11] = Game.layout[5] / 2;
        Game.layout[12] = Game.layout[5] / 3;
        Game.layout[13] = (Game.layout[5] << 1) / 3;
        // From here on keyState and Game.layout are the same array. Writing key state through
        // keyState (slots 0..3) also writes the layout, so clearKeys, the key handlers and the
        // layout code all share those four slots.
        keyState = Game.layout;
        // Eight entries bound the state stack used by pushState.
        stackBytes = new byte[8];
    }

    /**
     * Stops the music and shows the pause overlay when the canvas is hidden, but only past the
     * splash; earlier states are left as they are.
     */
    protected final void hideNotify() {
        if (state >= 2) {
            stopMusic();
            shown = false;
            hidden = true;
        }
    }

    /**
     * Lets run resume frames; hidden stays set, so the pause overlay is what comes back.
     */
    protected final void showNotify() {
        shown = true;
    }

    /**
     * Maps a device key code to one bit and ORs it into keyState[0]. Game.keyReady blocks
     * further mapping until keyReleased, so one key is tracked per press; the timing fields still
     * update on every press.
     */
    protected final void keyPressed(int code) {
        if (Game.keyReady) {
            int held = keyState[0];
            // A key with no mapping adds no bit.
            keyBits = 0;
            // FullCanvas reports arrow and soft keys as negative codes, and Math.abs folds them
            // into the small values handled by the first switch.
            int key = Math.abs(code);
            if (key < KEY_POUND) {
                // Codes 1..4 pair with digits in the masks run uses: 4100 is '2' or code 1, 16640
                // '8' or code 2, 32784 '4' or code 3, and 8256 '6' or code 4.
                switch (key) {
                case 1:
                    keyBits = 4096;
                    break;
                case 2:
                    keyBits = 16384;
                    break;
                case 3:
                    keyBits = 32768;
                    break;
                case 4:
                    keyBits = 8192;
                    break;
                // Code 5 shares its role with '5' (bit 32): run tests 262144 or 32 for confirm and
                // attack.
                case 5:
                    keyBits = 262144;
                    break;
                // Codes 6 and 7 give 65536 and 131072, the pair tested for confirm and back on
                // menus; in play 65536 pauses and 131072 hides.
                case 6:
                    keyBits = 65536;
                    break;
                case 7:
                    keyBits = 131072;
                    break;
                case 11:
                    keyBits = 524288;
                    break;
                default:
                    break;
                }
            } else if (key < KEY_NUM0) {
                switch (key) {
                case KEY_POUND:
                    keyBits = 2048;
                    break;
                case KEY_STAR:
                    keyBits = 1024;
                    break;
                default:
                    break;
                }
            } else if (key <= KEY_NUM9) {
                keyBits = 1 << key - KEY_NUM0;
            }
            // Adds to the bits already held rather than replacing them.
            keyState[0] = held | keyBits;
            Game.keyReady = false;
        }
        // The timing fields are updated even while keyReady blocks the bit mapping.
        keyPressTime = Game.time;
        // Ticks between the last release and this press, returned by pressGap.
        keyState[3] = (int) (keyPressTime - keyReleaseTime);
        keyCode = code;
    }

    /**
     * True when the latest press used the same code as the latest release.
     */
    final boolean isRepeatPress() {
        return keyCode == lastKey;
    }

    /**
     * Any release clears every held bit, not only the released key's, and re-arms keyPressed.
     * keyState[2] receives how many ticks the key was down.
     */
    protected final void keyReleased(int code) {
        keyState[0] = 0;
        Game.keyReady = true;
        keyReleaseTime = Game.time;
        keyState[2] = (int) (keyReleaseTime - keyPressTime);
        lastKey = code;
    }

    /**
     * Ticks from the previous release to the latest press, as stored by keyPressed.
     */
    final int pressGap() {
        return keyState[3];
    }

    /**
     * Edge test: true only on the frame a bit in keyMask first appears held. Masks may combine
     * keys, so 32784 accepts '4' or code 3, and -1 accepts any key.
     */
    public static boolean isKeyPressed(int keyMask) {
        return (pressedKeys & keyMask) != 0;
    }

    /**
     * Level test against the bits held at the start of this frame; true on every frame a matching
     * key stays down.
     */
    public final boolean isKeyDown(int keyMask) {
        return (keyState[1] & keyMask) != 0;
    }

    /**
     * Drops all key state, so a key held across a screen change is not read as a press. It writes
     * Game.layout directly, which keyState aliases.
     */
    public static void clearKeys() {
        pressedKeys = 0;
        Game.layout[3] = 0;
        Game.layout[2] = 0;
        Game.layout[1] = 0;
        Game.layout[0] = 0;
    }

    /**
     * Stores the state as a byte, so state codes must fit in a byte; the largest one used here is
     * 100.
     */
    private void pushState(int state) {
        stackBytes[++stackTop] = (byte) state;
    }

    /**
     * With an empty stack the current state is returned, so a back key on the bottom screen leaves
     * it unchanged.
     */
    private int popState() {
        if (stackTop == -1) {
            return this.state;
        }
        return stackBytes[stackTop--];
    }

    /**
     * Draws one frame of the current state through drawGraphics, then the dialog overlay, then
     * Game.flush. Several branches also advance scroll, bob and prop counters, so each call is one
     * animation tick. Any exception is printed, and drawGraphics is cleared on every exit.
     */
    protected final void paint(Graphics g) {
        drawGraphics = g;
        try {
            // Paused overlay: black screen with one centred text and one in the bottom right
            // corner, both from Game.textOf.
            if (hidden) {
                Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 0);
                Game.drawText(drawGraphics, Game.textOf(11),
                              Game.layout[8], Game.layout[11], Graphics.TOP | Graphics.HCENTER, 16777215);
                Game.drawText(drawGraphics, Game.textOf(7), Game.layout[4] - 2,
                              Game.layout[5] - 2, Graphics.BOTTOM | Graphics.RIGHT, 16777215);
            } else {
                stateSwitch:
                switch (state) {
                // Initial state, drawn by MainMenu when it exists.
                case 0:
                    if (menu != null) {
                        menu.draw(g);
                    }
                    break;
                case 2:
                    Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 0);
                    if (Game.images[62] == null) {
                        Game.loadImage(62);
                    } else {
                        drawGraphics.drawImage(Game.images[62], 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    Game.drawText(drawGraphics, "按任意键继续", Game.layout[8],
                                  Game.layout[5] - 24, Graphics.TOP | Graphics.HCENTER, 16777215);
                    break;
                // Load wipe: the clip grows 16 px per Game.time tick, so the full 320 px is
                // covered at tick 20, when state becomes 1. It is painted by the refresh inside
                // setState(2).
                case 3: {
                    drawGraphics.setColor(16777215);
                    drawGraphics.fillRect(0, 0, Game.layout[4], Game.layout[5]);
                    drawGraphics.setClip(0, 0, (int) Game.time << 4, Game.layout[5]);
                    int top = Game.layout[5] - 10;
                    int width = Game.layout[4];
                    int[] rgb = new int[width << 2];
                    // Four identical rows of a horizontal alpha gradient
                    for (int col = 0; col < width; col++) {
                        // After precedence the alpha is (255 - col) << 24, fully opaque at column
                        // 0 and clear at column 255.
                        int argb = 16647145 | 128 - (col - 127) << 24;
                        rgb[col] = argb;
                        rgb[col + width] = argb;
                        rgb[col + (width << 1)] = argb;
                        rgb[col + width * 3] = argb;
                    }
                    // Draws the 10 px band in strips of 4, 4 and 2 rows, all taken from the one
                    // 4-row buffer.
                    for (int row = top; row < top + 10; row += 4) {
                        int rows = 10 - (row - top);
                        drawGraphics.drawRGB(rgb, 0, width, 0, row, width, rows > 4 ? 4 : rows, true);
                    }
                    if (Game.time << 4 >= Game.layout[4]) {
                        state = 1;
                    }
                    break;
                }
                // Main menu carousel: fixed banner, the card of menuIndex drawn at slideOffset,
                // arrows either side and the bobbing soft key label.
                case 5:
                    Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 16777215);
                    drawGraphics.setColor(16772096);
                    moveFarLayer();
                    drawBanner();
                    menuSprites.setAnimation(6);
                    menuSprites.render(0, Game.layout[11]);
                    drawArrow(true, 128, 80);
                    drawArrow(false, 128, 80);
                    if (bobPhase == 4) {
                        bobDir = -1;
                    }
                    if (bobPhase == 0) {
                        bobDir = 1;
                    }
                    bobPhase += bobDir;
                    // Card animations 8..13 are the six menu items, in menuIndex order.
                    menuSprites.setAnimation(menuIndex + 8);
                    menuSprites.render(slideOffset, Game.layout[11]);
                    scrollNearLayer();
                    menuSprites.setAnimation(16);
                    menuSprites.render(5, Game.layout[5] - 5 + bobPhase);
                    break;
                // Play screens; subState picks which one is drawn.
                case 6:
                    switch (subState) {
                    case 0:
                        // No stage drawing happens while a stage is loading.
                        if (!loading) {
                            drawGraphics.setClip(0, 0, Game.layout[4], Game.layout[5]);
                            // Per-stage backdrop: fill colour, tiled background, then the stage
                            // sprite or its snapshot, and any stage-specific props.
                            int stage = Game.stage;
                            switch (stage) {
                            case 0:
                                Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 0);
                                drawBackground(stage);
                                // While a wave is up, with no boss and no shake, the backdrop
                                // saved by checkWaveTrigger is copied instead of redrawing the
                                // stage sprite.
                                if (busy && boss == null && shakeTimer == 0) {
                                    drawGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    stageSprite.setAnimation(0);
                                    stageSprite.render(-camera.x, -camera.y + 110);
                                }
                                // Stage 0 props sit at fixed world positions shifted by the
                                // camera; propSprite5 is drawn twice.
                                propSprite3.render(-camera.x + 461, -camera.y + 55);
                                propSprite4.render(-camera.x + 102, -camera.y + 50);
                                propSprite5.render(-camera.x + 216, -camera.y + 110);
                                propSprite5.render(-camera.x + 368, -camera.y + 110);
                                propSprite2.render(-camera.x + 207, -camera.y + 42);
                                propSprite1.render(-camera.x + 248, -camera.y + 55);
                                break;
                            case 1:
                            case 2:
                                Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 2097152);
                                drawBackground(stage);
                                stageSprite.setAnimation(0);
                                stageSprite.render(-camera.x, -camera.y + 110);
                                break;
                            case 3:
                            case 4:
                                Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 131328);
                                drawBackground(stage);
                                stageSprite.setAnimation(0);
                                stageSprite.render(-camera.x, -camera.y + 110);
                                break;
                            case 5:
                            case 7:
                                Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 0);
                                drawBackground(stage);
                                if (busy && boss == null && shakeTimer == 0) {
                                    drawGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    stageSprite.setAnimation(0);
                                    stageSprite.render(-camera.x, -camera.y + 110);
                                }
                                // Stages 5 and 7 share a timed prop at world x levelWidths[5] +
                                // 6000 - 20 * idleTicks up to tick 350. It stops at 472 - 1000 =
                                // -528 until tick 450, then moves on at the same speed until tick
                                // 550, when the cycle restarts. stageCleared is true only during
                                // the stop and the second move.
                                idleTicks += 1L;
                                if (idleTicks < 350L) {
                                    stageCleared = false;
                                    propSprite1.render(
                                        (int) (-camera.x + levelWidths[5] + 6000 - idleTicks * 20L),
                                        -camera.y + 110);
                                    break;
                                }
                                if (idleTicks < 450L) {
                                    stageCleared = true;
                                    propSprite1.render(-camera.x + levelWidths[5] + 6000 - 7000,
                                                        -camera.y + 110);
                                    break;
                                }
                                if (idleTicks < 550L) {
                                    stageCleared = true;
                                    propSprite1.render(
                                        (int) (-camera.x + levelWidths[5] + 8000 - idleTicks * 20L),
                                        -camera.y + 110);
                                    break;
                                }
                                stageCleared = false;
                                idleTicks = 0L;
                                break;
                            // Stage 6 draws image 94 eight times, 30 px apart, shifted by
                            // (Game.time % 20) << 6, so the pattern repeats every 20 ticks; the
                            // image loads on first use.
                            case 6:
                                Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 0);
                                for (int k = 0; k < 8; k++) {
                                    long shift = Game.time % 20L << 6;
                                    if (Game.images[94] != null) {
                                        drawGraphics.drawImage(Game.images[94], (int) (k * 30 - shift), 70,
                                                               Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        Game.loadImage(94);
                                    }
                                }
                                drawBackground(stage);
                                stageSprite.setAnimation(0);
                                stageSprite.render(-camera.x, -camera.y + 110);
                                break;
                            // Stages 8 and 10 fill and tile, then use the snapshot under the same
                            // condition as stage 0.
                            case 8:
                            case 10:
                                Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 3812887);
                                drawBackground(stage);
                                if (busy && boss == null && shakeTimer == 0) {
                                    drawGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }
                                stageSprite.setAnimation(0);
                                stageSprite.render(-camera.x, -camera.y + 110);
                                break;
                            // Stage 9 is a fixed 208 px room whose props cycle: propSprite3 idles
                            // until Game.time passes 48, propSprite4 plays once and shakes,
                            // propSprite1 runs and counts idleTicks, and at each multiple of 48
                            // ticks with a wave waiting, propSprite2 plays and then releases that
                            // wave.
                            case 9: {
                                // Game.time is held still while a transition runs, so the
                                // propSprite3 timer does not advance during a fade.
                                if (!transitionActive) {
                                    Game.time -= 1L;
                                }
                                Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 1386813);
                                // idleTicks grows only while propSprite1 runs, so the floor count
                                // stops during the other phases.
                                if (!propSprite1.paused) {
                                    idleTicks += 1L;
                                    propSprite1.render(-camera.x + 16, -camera.y + 110);
                                }
                                if (!propSprite2.paused) {
                                    propSprite1.setPaused(1);
                                    propSprite3.setPaused(1);
                                    propSprite4.setPaused(1);
                                    propSprite2.update();
                                    propSprite2.render(-camera.x + 16, -camera.y + 110);
                                    if (propSprite2.finished) {
                                        propSprite2.setPaused(1);
                                        propSprite3.setPaused(0);
                                        // Finishing propSprite2 while the counter reads floor 99
                                        // moves on to the next stage.
                                        if (idleTicks / 48L + 1L == 99L) {
                                            Game.stage++;
                                            requestLevel(Game.stage, true);
                                        }
                                        // The same wave release as checkWaveTrigger, but timed by
                                        // the sprite cycle instead of camera position.
                                        if (waveIndex <= waveTriggerX[Game.stage].length - 1
                                                && !waveReleased[Game.stage][waveIndex]) {
                                            waveReleased[Game.stage][waveIndex] = true;
                                            int length = waveCodes[Game.stage][waveIndex].length;
                                            for (int a2 = 0; a2 < length; a2++) {
                                                spawnFighter(
                                                    waveCodes[Game.stage][waveIndex][a2] / 10000,
                                                    waveCodes[Game.stage][waveIndex][a2] % 10000 / 1000,
                                                    waveCodes[Game.stage][waveIndex][a2] % 1000 / 100,
                                                    waveCodes[Game.stage][waveIndex][a2] % 100 / 10,
                                                    waveCodes[Game.stage][waveIndex][a2] % 10);
                                            }
                                            Game.time = 0L;
                                            // Clamped so waveIndex stays a valid index after the
                                            // last wave on this stage.
                                            waveIndex = Math.min(waveTriggerX[Game.stage].length - 1,
                                                                  waveIndex + 1);
                                        }
                                    }
                                }
                                if (!propSprite4.paused) {
                                    propSprite1.setPaused(1);
                                    propSprite2.setPaused(1);
                                    propSprite3.setPaused(1);
                                    propSprite4.update();
                                    propSprite4.render(-camera.x + 16, -camera.y + 110);
                                    if (propSprite4.finished) {
                                        shakeTimer = 2;
                                        shakeX = false;
                                        shakeY = true;
                                        propSprite4.setPaused(1);
                                        propSprite1.setPaused(0);
                                        Game.time = 0L;
                                    }
                                }
                                if (!propSprite3.paused) {
                                    propSprite3.render(-camera.x + 16, -camera.y + 110);
                                    if (Game.time > 48L) {
                                        Game.time = 0L;
                                        propSprite3.setPaused(1);
                                        propSprite4.setPaused(0);
                                    }
                                }
                                // Starts propSprite2 and a vertical shake when idleTicks is a
                                // multiple of 48, the next wave is unreleased and the room is
                                // empty. loadStage sets idleTicks to 1, so the first chance comes
                                // at tick 48.
                                if (waveIndex <= waveTriggerX[Game.stage].length - 1 && idleTicks % 48L == 0L
                                        && !waveReleased[Game.stage][waveIndex] && !busy) {
                                    propSprite2.setPaused(0);
                                    shakeTimer = 2;
                                    shakeX = false;
                                    shakeY = true;
                                    Game.time = 0L;
                                }
                                stageSprite.setAnimation(0);
                                stageSprite.render(-camera.x, -camera.y + 110);
                                // Shown count is idleTicks / 48 + 1, capped at 99. At 99 the stage
                                // is marked cleared and propSprite2 restarts, which leads to the
                                // stage change above.
                                int floor = Math.min(99, (int) (idleTicks / 48L + 1L));
                                if (floor == 99) {
                                    stageCleared = true;
                                    propSprite2.setPaused(0);
                                    shakeTimer = 2;
                                    shakeX = false;
                                    shakeY = true;
                                    Game.time = 0L;
                                }
                                // Two digits of the floor count, drawn through propSprite5.
                                Game.drawNumber(propSprite5, floor, 2, -camera.x + 124 + 16,
                                                -camera.y + 65, 2);
                                break;
                            }
                            case 11:
                                Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 8438000);
                                drawBackground(stage);
                                if (busy && boss == null && shakeTimer == 0) {
                                    drawGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }
                                stageSprite.setAnimation(0);
                                stageSprite.render(-camera.x, -camera.y + 110);
                                break;
                            case 12:
                                Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 0);
                                drawBackground(stage);
                                if (busy && boss == null && shakeTimer == 0) {
                                    drawGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }
                                stageSprite.setAnimation(0);
                                stageSprite.render(-camera.x, -camera.y + 110);
                                break;
                            // Stage 13 scrolls its scenery left one pixel per tick using two
                            // copies levelWidths[13] apart; idleTicks wraps to 0 at 528, so the
                            // copies join.
                            case 13: {
                                idleTicks += 1L;
                                Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 4078299);
                                stageSprite.setAnimation(0);
                                stageSprite.render((int) (-camera.x - idleTicks),
                                                  -camera.y + 110);
                                stageSprite.render(
                                    (int) (-camera.x + levelWidths[13] - idleTicks),
                                    -camera.y + 110);
                                propSprite1.render((int) (-camera.x - idleTicks),
                                                    -camera.y + 110);
                                propSprite1.render(
                                    (int) (-camera.x + levelWidths[13] - idleTicks),
                                    -camera.y + 110);
                                // bob runs 0..9 twice every 20 ticks, and bob / 4 gives offsets of
                                // 0..2 px, downward in the first half and upward in the second.
                                int bob = (int) (idleTicks % 20L);
                                if (bob > 9) {
                                    bob -= 10;
                                    propSprite2.render(-camera.x, -camera.y + 120 - bob / 4);
                                } else {
                                    propSprite2.render(-camera.x, -camera.y + 120 + bob / 4);
                                }
                                // Here the tiled background is drawn after the moving layers, then
                                // animation 3 of the stage sprite on top of it.
                                drawBackground(stage);
                                stageSprite.setAnimation(3);
                                stageSprite.render(-camera.x, -camera.y + 110);
                                if (idleTicks >= levelWidths[13]) {
                                    idleTicks = 0L;
                                }
                                break;
                            }
                            default:
                                break;
                            }
                            // Every prop advances one frame per paint, after it has been drawn.
                            if (propSprite1 != null) {
                                propSprite1.update();
                            }
                            if (propSprite2 != null) {
                                propSprite2.update();
                            }
                            if (propSprite3 != null) {
                                propSprite3.update();
                            }
                            if (propSprite4 != null) {
                                propSprite4.update();
                            }
                            if (propSprite5 != null) {
                                propSprite5.update();
                            }
                            stageSprite.update();
                            // First pass sets each sprite's ground origin and draws its shadow, so
                            // every shadow lies under every sprite.
                            int size = sprites.size();
                            for (int a2 = 0; a2 < size; a2++) {
                                Sprite sprite = (Sprite) sprites.elementAt(a2);
                                // The origin is the ground point used for the shadow and the depth
                                // sort. Types 4 and 5 are the two hero choices, and 25..33 come
                                // from waveCodes (first digit + 24). In these modes, once phase
                                // reaches 1, the origin is pushed forward by a per-type distance
                                // whose sign follows mirroring.
                                if (sprite.mode >= 11 && sprite.mode <= 15 && sprite.mode != 12) {
                                    switch (sprite.type) {
                                    case 4:
                                    case 5:
                                        sprite.originX = sprite.x + (sprite.phase < 1 ?
                                                                     0 : !sprite.mirrored ? -30 : 30);
                                        break;
                                    case 25:
                                    case 26:
                                    case 27:
                                    case 28:
                                    case 29:
                                        sprite.originX = sprite.x + (sprite.phase < 1 ?
                                                                     0 : sprite.mirrored ? -22 : 22);
                                        break;
                                    case 30:
                                        sprite.originX = sprite.x + (sprite.phase < 1 ?
                                                                     0 : sprite.mirrored ? -35 : 35);
                                        break;
                                    case 31:
                                        sprite.originX = sprite.x + (sprite.phase < 1 ?
                                                                     0 : sprite.mirrored ? -15 : 15);
                                        break;
                                    case 32:
                                        sprite.originX = sprite.x + (sprite.phase < 1 ?
                                                                     0 : sprite.mirrored ? -22 : 22);
                                        break;
                                    case 33:
                                        sprite.originX = sprite.x + (sprite.phase < 1 ?
                                                                     0 : sprite.mirrored ? -30 : 30);
                                        break;
                                    default:
                                        break;
                                    }
                                } else if (sprite.mode != 17 && sprite.mode != 4) {
                                    if (sprite.mode == 12) {
                                        sprite.originY = sprite.groundY;
                                        switch (sprite.type) {
                                        case 4:
                                            if (sprite.frameIndex < 3) {
                                                sprite.originX = sprite.x + (sprite.facing == 1 ? 30 : -30);
                                                break;
                                            }
                                            if (sprite.frameIndex < 6) {
                                                sprite.originX = sprite.x + (sprite.facing == 1 ? 40 : -40);
                                                break;
                                            }
                                            if (sprite.frameIndex < 8) {
                                                sprite.originX = sprite.x + (sprite.facing == 1 ? 30 : -30);
                                                break;
                                            }
                                            sprite.originX = sprite.x;
                                            break;
                                        case 5:
                                            if (sprite.frameIndex >= 5 && sprite.frameIndex != 6) {
                                                if (sprite.frameIndex == 5) {
                                                    sprite.originX = sprite.x + (sprite.facing == 1 ? 28 : -28);
                                                    break;
                                                }
                                                sprite.originX = sprite.x;
                                                break;
                                            }
                                            sprite.originX = sprite.x + (sprite.facing == 1 ? 20 : -20);
                                            break;
                                        case 25:
                                            sprite.originX = sprite.x + (sprite.mirrored ? -22 : 22);
                                            break;
                                        case 26:
                                            sprite.originX = sprite.x + (sprite.frameIndex > 3 ?
                                                                         0 : sprite.mirrored ? -22 : 22);
                                            break;
                                        case 27:
                                            sprite.originX = sprite.x + (sprite.frameIndex > 4 ?
                                                                         0 : sprite.mirrored ? -22 : 22);
                                            break;
                                        case 28:
                                            sprite.originX = sprite.x + (sprite.frameIndex > 3 ?
                                                                         0 : sprite.mirrored ? -22 : 22);
                                            break;
                                        case 29:
                                            sprite.originX = sprite.x + (sprite.frameIndex > 4 ?
                                                                         0 : sprite.mirrored ? -20 : 20);
                                            break;
                                        case 30:
                                            switch (sprite.frameIndex) {
                                            case 0:
                                            case 1:
                                                sprite.originX = sprite.x + (sprite.mirrored ? -35 : 35);
                                                break;
                                            case 2:
                                                sprite.originX = sprite.x + (sprite.mirrored ? 10 : -10);
                                                break;
                                            default:
                                                break;
                                            }
                                            break;
                                        default:
                                            sprite.originX = sprite.x;
                                            sprite.originY = sprite.y;
                                            break;
                                        }
                                    } else {
                                        sprite.originX = sprite.x;
                                        sprite.originY = sprite.y;
                                    }
                                } else {
                                    // Modes 17 and 4 keep the origin on groundY at the sprite's x.
                                    sprite.originY = sprite.groundY;
                                    sprite.originX = sprite.x;
                                }
                                // Shadow ellipse of bodyWidth by bodyHeight centred on the origin,
                                // skipped for modes 11 and 99, on stage 9 and for types 36 and up.
                                // Only x is shifted by the camera.
                                if (sprite.mode != 11 && sprite.mode != 99 && Game.stage != 9
                                        && sprite.type < 36) {
                                    drawGraphics.setColor(4210752);
                                    drawGraphics.fillArc(
                                        sprite.originX - Game.screen.camera.x - sprite.bodyWidth / 2,
                                        sprite.originY - sprite.bodyHeight / 2, sprite.bodyWidth,
                                        sprite.bodyHeight, 0, 360);
                                }
                            }
                            // Second pass calls update on each sprite in the depth order built by
                            // updateStage.
                            for (int a2 = 0; a2 < size; a2++) {
                                Sprite sprite = (Sprite) sprites.elementAt(a2);
                                sprite.update();
                            }
                            // Front layer drawn over the fighters on stages 0 and 12.
                            switch (Game.stage) {
                            case 0:
                                stageSprite.setAnimation(1);
                                stageSprite.render(-camera.x, 239);
                                break;
                            case 12:
                                stageSprite.setAnimation(1);
                                stageSprite.render(-camera.x, 191);
                                break;
                            default:
                                break;
                            }
                            if (hudSprite == null) {
                                hudSprite = new Sprite(3, 0);
                            }
                            // Hero bar: dark fill of the whole barRect, then the yellow part
                            // scaled to health.
                            Game.fillRect(barRect[0], barRect[1], barRect[2], barRect[3],
                                          7667712);
                            Game.fillRect(barRect[0], barRect[1],
                                          hero.health * barRect[2] / hero.maxHealth,
                                          barRect[3], 16763904);
                            hudSprite.setAnimation(11);
                            hudSprite.render(0, Game.layout[5]);
                            // Capped here so six digits always suffice.
                            if (score > 999999L) {
                                score = 999999L;
                            }
                            Game.drawNumber(Game.numberSprite, score, 6, 50, Game.layout[5] + 5, 2);
                            // Hit counter, shown from the second hit while a target bar is up. It
                            // sits at x 155 when hero.x is past 88, else at 5, and its label moves
                            // 8 px left per digit under three, so one digit puts the label at 179
                            // - 16 = 163.
                            if (hero.strikeCount > 1 && targetMaxHealth > 0) {
                                int digits;
                                if (hero.strikeCount < 10) {
                                    digits = 1;
                                } else if (hero.strikeCount < 100) {
                                    digits = 2;
                                } else {
                                    digits = 3;
                                }
                                Game.drawNumber(Game.numberSprite, hero.strikeCount, -1,
                                                hero.x > 88 ? 155 : 5, 100, 2);
                                hudSprite.setAnimation(10);
                                hudSprite.render((hero.x > 88 ? 179 : 30) - (3 - digits << 3), 91);
                            }
                            // Draws targetHealth / targetMaxHealth as a bar up to 32 px wide, so 3
                            // of 4 fills 24 px. loadStage sets targetMaxHealth to -1, which hides
                            // it.
                            if (targetMaxHealth > 0) {
                                Game.fillRect(156, 197, 36, 10, 21367);
                                Game.fillRect(157, 198, 34, 8, 29862);
                                Game.fillRect(158, 199, 32, 6, 7667712);
                                Game.fillRect(158, 199, (targetHealth << 5) / targetMaxHealth, 6, 16763904);
                            }
                            // Portrait frame 13 for hero type 4, 14 for type 5.
                            hudSprite.setAnimation(hero.type == 4 ? 13 : 14);
                            hudSprite.render(0, Game.layout[5]);
                            // Banner phases: 0 band grows 4 px a frame to 30 in eight frames, 1
                            // text slides in 10 px a frame to the centre, 2 holds, 3 slides off to
                            // the right edge plus half the text width, 4 band shrinks to 0, 5
                            // done.
                            switch (introPhase) {
                            case 0:
                                Game.fillRect(0, Game.layout[11] - bannerHeight / 2, Game.layout[4],
                                              bannerHeight, 0);
                                bannerHeight = Math.min(30, bannerHeight + 4);
                                if (bannerHeight == 30) {
                                    introPhase = 1;
                                }
                                break;
                            case 1:
                                Game.fillRect(0, Game.layout[11] - bannerHeight / 2, Game.layout[4],
                                              bannerHeight, 0);
                                Game.drawText(drawGraphics, levelName, levelNameX, levelNameY, Graphics.BOTTOM | Graphics.HCENTER,
                                              16777215);
                                levelNameX = Math.min(levelNameX + 10, Game.layout[8]);
                                if (levelNameX == Game.layout[8]) {
                                    introPhase = 2;
                                    bannerTimer = 12;
                                }
                                break;
                            case 2:
                                Game.fillRect(0, Game.layout[11] - bannerHeight / 2, Game.layout[4],
                                              bannerHeight, 0);
                                Game.drawText(drawGraphics, levelName, levelNameX, levelNameY, Graphics.BOTTOM | Graphics.HCENTER,
                                              16777215);
                                if (bannerTimer-- == 0) {
                                    introPhase = 3;
                                }
                                break;
                            case 3:
                                Game.fillRect(0, Game.layout[11] - bannerHeight / 2, Game.layout[4],
                                              bannerHeight, 0);
                                Game.drawText(drawGraphics, levelName, levelNameX, levelNameY, Graphics.BOTTOM | Graphics.HCENTER,
                                              16777215);
                                levelNameX = Math.min(levelNameX + 10,
                                                      Game.layout[4] + (Game.font.stringWidth(levelName) >> 1));
                                if (levelNameX == Game.layout[4] + (Game.font.stringWidth(levelName) >> 1)) {
                                    introPhase = 4;
                                }
                                break;
                            case 4:
                                Game.fillRect(0, Game.layout[11] - bannerHeight / 2, Game.layout[4],
                                              bannerHeight, 0);
                                bannerHeight = Math.max(0, bannerHeight - 4);
                                if (bannerHeight == 0) {
                                    introPhase = 5;
                                }
                                break;
                            default:
                                break;
                            }
                            // The tutorial starts once flag 1 is set.
                            if (flags[1] && hintStep == 0) {
                                hintStep = 1;
                            }
                            // On stage 0 draws 5 above the hero at step 1, then 7 or 9 by facing
                            // at step 2, the digits of the attack key and the two special-move
                            // keys read in updateStage. Shown only while the hero's mode is 8 or
                            // below.
                            if (hintStep > 0 && hintStep < 3 && Game.stage == 0 && hero.mode <= 8) {
                                switch (hintStep) {
                                case 1:
                                    Game.drawNumber(Game.numberSprite, 5L, -1,
                                                    hero.x - camera.x, hero.y - 40, 2);
                                    break;
                                case 2:
                                    Game.drawNumber(Game.numberSprite,
                                                    hero.facing == 1 ? 7L : 9L, -1,
                                                    hero.x - camera.x, hero.y - 40, 2);
                                    break;
                                default:
                                    break;
                                }
                            }
                            // The blink applies only while a wave of the stage is still pending,
                            // and never on stage 9.
                            if (introPhase >= 5 && waveIndex <= waveTriggerX[Game.stage].length - 1
                                    && Game.stage != 9) {
                                // After a wave clears, image 93 blinks for 25 frames, visible on 2
                                // of every 5 (clearBlinkTicks % 5 of 3 or 4). It is freed once the
                                // count runs out.
                                if (clearBlinkTicks > 0) {
                                    clearBlinkTicks--;
                                    if (Game.images[93] == null) {
                                        Game.loadImage(93);
                                    }
                                    if (clearBlinkTicks % 5 > 2) {
                                        drawGraphics.drawImage(Game.images[93],
                                                               Game.layout[4], Game.layout[8], Graphics.BOTTOM | Graphics.RIGHT);
                                    }
                                } else if (Game.images[93] != null) {
                                    Game.images[93] = null;
                                }
                            }
                        }
                        break;
                    // Sub-state 1: text page 1 over the menu strips, with both soft key labels
                    // bobbing.
                    case 1:
                        Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 16777215);
                        moveFarLayer();
                        scrollNearLayer();
                        Game.drawTextBox(1, 0, false);
                        if (bobPhase == 4) {
                            bobDir = -1;
                        }
                        if (bobPhase == 0) {
                            bobDir = 1;
                        }
                        bobPhase += bobDir;
                        menuSprites.setAnimation(16);
                        menuSprites.render(5, Game.layout[5] - 5 + bobPhase);
                        menuSprites.setAnimation(15);
                        menuSprites.render(Game.layout[4] - 57, Game.layout[5] - 5 + bobPhase);
                        break;
                    // Sub-state 2: paged text with up and down arrows while earlier or later pages
                    // exist; textLayout[1][7] is the current page.
                    case 2:
                        Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 16777215);
                        moveFarLayer();
                        scrollNearLayer();
                        Game.drawTextBox(1, 0, false);
                        if (bobPhase == 4) {
                            bobDir = -1;
                        }
                        if (bobPhase == 0) {
                            bobDir = 1;
                        }
                        bobPhase += bobDir;
                        menuSprites.setAnimation(16);
                        menuSprites.render(5, Game.layout[5] - 5 + bobPhase);
                        if (Game.textLayout[1][7] > 0) {
                            menuSprites.setAnimation(21);
                            menuSprites.render(Game.layout[4] - 18, Game.layout[11] + 35 - bobPhase);
                        }
                        if (Game.textLayout[1][7] < Game.textPages[1].length - 1) {
                            menuSprites.setAnimation(14);
                            menuSprites.render(Game.layout[4] - 18, Game.layout[11] + 35 + bobPhase);
                        }
                        break;
                    // Cutscene: drawn into layerImage through drawGraphics, then copied to the
                    // screen under three black bars and two outlined labels.
                    case 7:
                        if (layerGraphics != null) {
                            Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 0);
                            savedGraphics = drawGraphics;
                            drawGraphics = layerGraphics;
                            switch (layerState) {
                            case 0:
                                drawLayer(drawGraphics);
                                if (layerCount >= 5) {
                                    for (int a2 = 0; a2 < 3; a2++) {
                                        layerSprites[a2].render(layerSprites[a2].x, layerSprites[a2].y);
                                    }
                                    // An active capture with a fade covers sprites 0..2 with
                                    // layerRgb, while sprites 3 and 4 stay above it.
                                    if (layerActive && layerRgb != null && fadeMode != 0) {
                                        drawGraphics.drawRGB(layerRgb, 0, blitW, blitX, blitY, blitW, blitH, false);
                                    }
                                    layerSprites[3].render(layerSprites[3].x, layerSprites[3].y);
                                    layerSprites[4].render(layerSprites[4].x, layerSprites[4].y);
                                    break;
                                }
                                // With fewer than five cutscene sprites the rest of paint,
                                // including the overlay and flush, is skipped for this frame.
                                break stateSwitch;
                            default:
                                break;
                            }
                            // The canvas Graphics is restored before the finished layer is copied
                            // onto it.
                            drawGraphics = savedGraphics;
                            savedGraphics = null;
                            drawGraphics.drawImage(layerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            Game.fillRect(0, 0, 208, 16, 0);
                            Game.fillRect(0, 0, 16, 208, 0);
                            Game.fillRect(192, 0, 16, 208, 0);
                            drawGraphics.setClip(0, 0, Game.layout[4], Game.layout[5]);
                            Game.drawOutlinedText(drawGraphics, "跳过", Game.layout[4] - 4, Game.layout[5] - 4,
                                                  Graphics.BOTTOM | Graphics.RIGHT, 0, 16777215);
                            Game.drawOutlinedText(drawGraphics, "翻页", 4, Game.layout[5] - 4, Graphics.BOTTOM | Graphics.LEFT, 0, 16777215);
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                // Volume screen.
                case 7:
                    drawVolumeScreen();
                    break;
                // About text, with Game.time held still; its pages use textLayout[0].
                case 8:
                    Game.time -= 1L;
                    Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 16777215);
                    moveFarLayer();
                    scrollNearLayer();
                    Game.drawTextBox(0, 0, false);
                    if (Game.textLayout[0][7] > 0) {
                        menuSprites.setAnimation(21);
                        menuSprites.render(Game.layout[4] - 18, Game.layout[11] + 35 - bobPhase);
                    }
                    if (Game.textLayout[0][7] < Game.textPages[0].length - 1) {
                        menuSprites.setAnimation(14);
                        menuSprites.render(Game.layout[4] - 18, Game.layout[11] + 35 + bobPhase);
                    }
                    if (bobPhase == 4) {
                        bobDir = -1;
                    }
                    if (bobPhase == 0) {
                        bobDir = 1;
                    }
                    bobPhase += bobDir;
                    menuSprites.setAnimation(15);
                    menuSprites.render(Game.layout[4] - 57, Game.layout[5] - 5 + bobPhase);
                    break;
                // Side select: two background wedges coloured by side, the sliding cards, and the
                // chosen pair of portraits once the slide has ended.
                case 9:
                    Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 16777215);
                    moveFarLayer();
                    scrollNearLayer();
                    drawGraphics.setColor(side == 0 ? 4434904 : 16740721);
                    drawGraphics.fillTriangle(0, 0, 0, 81, 200, 0);
                    drawGraphics.fillTriangle(110, 0, 208, 0, 208, 59);
                    drawGraphics.fillTriangle(0, -110, 0, 234, 66, 234);
                    drawGraphics.fillTriangle(0, 183, 0, 234, 220, 234);
                    if (indicatorX != Game.layout[8]) {
                        // A quarter of the screen a frame, so the slide from one screen width off
                        // centre lands on the centre in four frames.
                        indicatorX += indicatorDir * (Game.layout[4] / 4);
                    } else {
                        cursorSprites.setAnimation(2);
                        cursorSprites.render(Game.layout[10],
                                             side == 0 ? -60 : Game.layout[12] - 50);
                        cursorSprites.setAnimation(side == 0 ? 3 : 4);
                        cursorSprites.render(Game.layout[10] - 10,
                                             side == 0 ? -60 : Game.layout[12] - 50);
                    }
                    // The chosen side's card uses animation 0 and the other card animation 1.
                    cursorSprites.setAnimation(side == 0 ? 0 : 1);
                    cursorSprites.render(indicatorX, Game.layout[13]);
                    cursorSprites.setAnimation(side == 1 ? 0 : 1);
                    cursorSprites.render(indicatorX + indicatorDir * 240, Game.layout[13]);
                    drawArrow(true, 20, 20);
                    drawArrow(false, 20, 20);
                    if (bobPhase == 4) {
                        bobDir = -1;
                    }
                    if (bobPhase == 0) {
                        bobDir = 1;
                    }
                    bobPhase += bobDir;
                    menuSprites.setAnimation(16);
                    menuSprites.render(5, Game.layout[5] - 5 + bobPhase);
                    menuSprites.setAnimation(15);
                    menuSprites.render(Game.layout[4] - 57, Game.layout[5] - 5 + bobPhase);
                    break;
                // Difficulty: three labels at x 25, 70 and 115, with a bobbing marker over the
                // chosen one.
                case 10:
                    Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 16777215);
                    moveFarLayer();
                    drawBanner();
                    menuSprites.setAnimation(6);
                    menuSprites.render(0, Game.layout[11]);
                    Game.drawText(drawGraphics, Game.textOf(20), 25, Game.layout[11] - 25, Graphics.BOTTOM | Graphics.HCENTER, 0);
                    Game.drawText(drawGraphics, Game.textOf(21), 70, Game.layout[11] - 25, Graphics.BOTTOM | Graphics.HCENTER, 0);
                    Game.drawText(drawGraphics, Game.textOf(22), 115, Game.layout[11] - 25, Graphics.BOTTOM | Graphics.HCENTER, 0);
                    menuSprites.setAnimation(14);
                    menuSprites.render(25 + difficulty * 45, Game.layout[13] - 95 + bobPhase);
                    if (bobPhase == 4) {
                        bobDir = -1;
                    }
                    if (bobPhase == 0) {
                        bobDir = 1;
                    }
                    bobPhase += bobDir;
                    scrollNearLayer();
                    menuSprites.setAnimation(16);
                    menuSprites.render(5, Game.layout[5] - 5 + bobPhase);
                    menuSprites.setAnimation(15);
                    menuSprites.render(Game.layout[4] - 57, Game.layout[5] - 5 + bobPhase);
                    break;
                // Pause: carousel while confirmStage is 0, otherwise a plain confirm page.
                case 20:
                    if (confirmStage == 0) {
                        Game.time -= 1L;
                        Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 16777215);
                        drawGraphics.setColor(16772096);
                        moveFarLayer();
                        drawBanner();
                        menuSprites.setAnimation(6);
                        menuSprites.render(0, Game.layout[11]);
                        drawArrow(true, 128, 80);
                        drawArrow(false, 128, 80);
                        if (bobPhase == 4) {
                            bobDir = -1;
                        }
                        if (bobPhase == 0) {
                            bobDir = 1;
                        }
                        bobPhase += bobDir;
                        int animation = 0;
                        // Pause item animations 22, 10, 11 and 23 for items 0..3; 10 and 11 are
                        // the same cards the main menu shows for volume and about.
                        switch (selectedItem) {
                        case 0:
                            animation = 22;
                            break;
                        case 1:
                            animation = 10;
                            break;
                        case 2:
                            animation = 11;
                            break;
                        case 3:
                            animation = 23;
                            break;
                        default:
                            break;
                        }
                        menuSprites.setAnimation(animation);
                        menuSprites.render(slideOffset, Game.layout[11]);
                        scrollNearLayer();
                        menuSprites.setAnimation(16);
                        menuSprites.render(5, Game.layout[5] - 5 + bobPhase);
                        break;
                    }
                    Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 16777215);
                    Game.drawText(drawGraphics, "返回主菜单", Game.layout[8],
                                  Game.layout[11] + 30, Graphics.TOP | Graphics.HCENTER, 0);
                    Game.drawText(drawGraphics, "确定", 2, Game.layout[5] - 2, Graphics.BOTTOM | Graphics.LEFT, 0);
                    Game.drawText(drawGraphics, "返回", Game.layout[4] - 2, Game.layout[5] - 2, Graphics.BOTTOM | Graphics.RIGHT, 0);
                    break;
                // Quit confirm page.
                case 90:
                    Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 0);
                    Game.drawText(g, "确定要退出游戏吗？", Game.layout[8], Game.layout[11], Graphics.TOP | Graphics.HCENTER,
                                  16711680);
                    Game.drawText(g, "确定", 2, Game.layout[5] - 2, Graphics.BOTTOM | Graphics.LEFT, 16777215);
                    Game.drawText(g, "返回", Game.layout[4] - 2, Game.layout[5] - 2, Graphics.BOTTOM | Graphics.RIGHT, 16777215);
                    break;
                // Closing image, centred; its keys are handled in run.
                case 95:
                    if (moreGameImage != null) {
                        g.drawImage(moreGameImage, Game.layout[8], Game.layout[11], Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                default:
                    break;
                }

                // The clip is reset before overlays, since branches above narrow it.
                drawGraphics.setClip(0, 0, Game.layout[4], Game.layout[5]);
                // Dialog overlay: outside play the text box area is cleared to black; in play the
                // portrait advances and image 89 is drawn under the text from y = camera.height.
                if (Game.transitionType != 0) {
                    switch (Game.transitionType) {
                    case 1:
                        if (!inGame) {
                            Game.fillRect(Game.textBox[4], Game.textBox[5], Game.textBox[6], Game.textBox[7], 0);
                        } else {
                            dialogSprite.update();
                            drawGraphics.drawImage(Game.images[89], 0, camera.height, Graphics.TOP | Graphics.LEFT);
                        }
                        Game.drawTextBox(1, textColor, true);
                        break;
                    default:
                        break;
                    }
                }
                Game.flush();
            }
        } catch (Exception e) {
            // Errors are only printed, so a failing frame still clears drawGraphics below.
            System.out.println(e);
        }
        drawGraphics = null;
    }

    /**
     * Frame loop: while the game has not quit and the canvas is shown, each pass reads input,
     * finishes transitions, repaints synchronously and updates timing, padded to frameDelay ms. On
     * exit it releases the music, opens the more-games page if asked, and then calls
     * GMIDlet.shutdown.
     */
    public final void run() {
        while (!Game.quit) {
            // Yields on every pass, including while not shown, so the spin does not starve other
            // threads.
            Thread.yield();
            if (shown) {
                long startTime = System.currentTimeMillis();
                try {
                    // New presses are bits held now but not at the previous frame: with '5' held
                    // and '7' just added, (32 ^ 160) & 160 = 128.
                    pressedKeys = (keyState[1] ^ keyState[0]) & keyState[0];
                    // This frame's held bits become the reference for the next frame and for
                    // isKeyDown.
                    keyState[1] = keyState[0];
                    frame: {
                        // Paused: the tick added at the end of the frame is cancelled, so timers
                        // stay still.
                        if (hidden) {
                            Game.time -= 1L;
                            if (isKeyPressed(131072)) {
                                resumeFromHide();
                                hidden = false;
                            }
                        } else {
                            // Retries after a music failure once the device is back, but not
                            // during the splash screens.
                            if (musicFailed && musicReady && state >= 5) {
                                musicFailed = false;
                                resumeFromHide();
                            }
                            if (Game.musicOn && currentSong >= 0) {
                                if (bgmPlayer == null) {
                                    musicFailed = false;
                                    musicReady = true;
                                    // Recreated here when stopMusic has closed it. A player not in
                                    // the STARTED state is restarted through resumeFromHide.
                                    bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream(
                                            "/res/date/" + currentSong + ".mid"), "audio/midi");
                                    bgmPlayer.realize();
                                    bgmPlayer.addPlayerListener(this);
                                }
                                // Restarts the song when the player exists but is not playing,
                                // such as after a pause.
                                if (bgmPlayer != null && bgmPlayer.getState() != Player.STARTED) {
                                    resumeFromHide();
                                }
                            }
                            input: {
                                // No input is read while a fade runs.
                                if (!Game.fading) {
                                    // An open dialog (any overlay type but 0 and 3) takes the
                                    // input instead of the screen under it.
                                    if (Game.transitionType != 0 && Game.transitionType != 3) {
                                        // During the cutscene, back skips it, and 65536 turns a
                                        // page, closing the text on the last page.
                                        if (state == 6 && subState == 7) {
                                            if (isKeyPressed(131072)) {
                                                resetScene();
                                                break input;
                                            }
                                            if (isKeyPressed(65536) && !Game.stepDown(1)) {
                                                closeText(1);
                                            }
                                        }
                                        switch (Game.transitionType) {
                                        case 1:
                                            // Confirm turns a page of a type 1 dialog.
                                            // Game.stepDown is called only when confirm was
                                            // pressed, and its false result on the last page
                                            // closes the text.
                                            if (!isKeyPressed(262144) && !isKeyPressed(32) || Game.stepDown(1)) {
                                                break;
                                            }
                                            closeText(1);
                                            break;
                                        // A type 4 dialog closes on the first confirm.
                                        case 4:
                                            if (!isKeyPressed(262144) && !isKeyPressed(32)) {
                                                break;
                                            }
                                            closeText(1);
                                            break;
                                        default:
                                            break;
                                        }
                                    } else {
                                        switch (state) {
                                        case 0:
                                            if (menu != null) {
                                                menu.update();
                                            }
                                            break;
                                        // State 1, left by the load wipe, moves straight on to the
                                        // splash.
                                        case 1:
                                            changeState(2, -1);
                                            break;
                                        // Any fresh key on the splash builds the cutscene layer,
                                        // its five sprites and the stars, then starts the game
                                        // screen.
                                        case 2:
                                            if (isKeyPressed(-1)) {
                                                playSound(0, -1);
                                                menu = null;
                                                layerState = 0;
                                                switch (layerState) {
                                                case 0:
                                                    layerWidth = Game.layout[4];
                                                    layerHeight = 128;
                                                    layerImage = Image.createImage(layerWidth, layerHeight);
                                                    layerGraphics = layerImage.getGraphics();
                                                    layerCount = 5;
                                                    layerSprites = new Sprite[layerCount];
                                                    layerSprites[0] = new Sprite(35, 0);
                                                    layerSprites[0].setPosition(Game.layout[8], layerHeight);
                                                    layerSprites[1] = new Sprite(35, 1);
                                                    layerSprites[1].setPosition(0, layerHeight);
                                                    layerSprites[2] = new Sprite(35, 4);
                                                    layerSprites[2].setPosition(Game.layout[4], layerHeight);
                                                    layerSprites[3] = new Sprite(35, 5);
                                                    layerSprites[3].setPosition(Game.layout[4], 0);
                                                    layerSprites[4] = new Sprite(35, 6);
                                                    layerSprites[4].setPosition(Game.layout[8] + 60,
                                                                                layerHeight >> 1);
                                                    layerSprites[4].visible = false;
                                                    initStars();
                                                    break;
                                                default:
                                                    break;
                                                }
                                                // changeState(6, 2) takes over the transition as
                                                // nextScreen 1, and the immediate changeSubState(7,
                                                // -1) sets subState 7 now, so the transition ends on
                                                // state 6 with the cutscene already selected.
                                                changeSubState(7, 2);
                                                changeState(6, 2);
                                                changeSubState(7, -1);
                                                Music.playEffect(0);
                                            }
                                            break;
                                        // Main menu: advance any slide first, then read keys only
                                        // at rest.
                                        case 5:
                                            if (slideDir < 0) {
                                                if (slideOffset > -160) {
                                                    slideOffset -= 70;
                                                } else {
                                                    if (slideDir == -1) {
                                                        // (menuIndex + 5) % 6 steps back one item with wrap,
                                                        // 0 to 5; the + 1 form steps forward.
                                                        menuIndex = (menuIndex + 5) % 6;
                                                    } else if (slideDir == -2) {
                                                        menuIndex = (menuIndex + 1) % 6;
                                                    }
                                                    slideDir = -slideDir;
                                                }
                                            } else if (slideDir > 0) {
                                                if (slideOffset < -20) {
                                                    slideOffset += 70;
                                                } else {
                                                    slideDir = 0;
                                                }
                                            }
                                            // Keys are read only when the card is at rest (-20)
                                            // and some key is held.
                                            if (slideOffset == -20) {
                                                if (keyState[0] == 0) {
                                                    break;
                                                }
                                                // 32784 is '4' or code 3 and 8256 is '6' or code 4;
                                                // each starts a slide.
                                                if (isKeyPressed(32784)) {
                                                    slideDir = -1;
                                                    break;
                                                }
                                                if (isKeyPressed(8256)) {
                                                    slideDir = -2;
                                                    break;
                                                }
                                                // Confirm is 65536, code 5 or '5'.
                                                if (!isKeyPressed(65536) && !isKeyPressed(262144)
                                                        && !isKeyPressed(32)) {
                                                    break;
                                                }
                                                if (slideOffset == -20) {
                                                    switch (menuIndex) {
                                                    case 0:
                                                        difficulty = 0;
                                                        changeState(10, -1);
                                                        break;
                                                    case 1:
                                                        // Continue: loads stage, score, side and difficulty,
                                                        // rebuilds the hero with the saved health and loads
                                                        // the stage through a transition.
                                                        if (hasSave) {
                                                            saveOrLoad(false);
                                                            inGame = true;
                                                            dialogSprite = new Sprite(1, 0);
                                                            hero = new Fighter2(side == 0 ? 4 : 5, 0);
                                                            hero.health = savedHealth;
                                                            requestLevel(Game.stage, true);
                                                            break;
                                                        }
                                                        // Without a save the carousel jumps back to the
                                                        // first card.
                                                        menuIndex = 0;
                                                        break;
                                                    case 2:
                                                        changeState(7, -1);
                                                        break;
                                                    case 3:
                                                        changeState(8, -1);
                                                        break;
                                                    case 4:
                                                        openMoreGame();
                                                        break;
                                                    case 5:
                                                        changeState(90, -1);
                                                        break;
                                                    default:
                                                        break;
                                                    }
                                                    break;
                                                }
                                            }
                                            // Leaves the frame block, so a transition started here
                                            // is first checked on the next frame.
                                            break frame;
                                        case 6:
                                            // Back during the cutscene skips it.
                                            if (subState == 7 && isKeyPressed(131072)) {
                                                resetScene();
                                                break frame;
                                            }
                                            // While Music is in state 1, only pause and hide are
                                            // read and Music.update runs; play does not advance.
                                            if (Music.state == 1) {
                                                if (isKeyPressed(65536) && subState != 7) {
                                                    changeState(20, -1);
                                                } else if (isKeyPressed(131072) && subState != 7) {
                                                    stopMusic();
                                                    hidden = true;
                                                }
                                                Music.update();
                                                break;
                                            }
                                            // Counts Music.delay down one a frame; Music in state
                                            // 3 is cleared once the delay is 0.
                                            if (Music.delay > 0) {
                                                Music.delay = Math.max(0, Music.delay - 1);
                                            } else if (Music.state == 3 && Music.delay == 0) {
                                                Music.clear();
                                            }
                                            switch (subState) {
                                            case 0:
                                                // In play, 65536 opens the pause menu through a
                                                // transition and 131072 stops the music and shows
                                                // the pause overlay.
                                                if (isKeyPressed(65536)) {
                                                    changeState(20, 2);
                                                    break;
                                                }
                                                if (isKeyPressed(131072)) {
                                                    stopMusic();
                                                    hidden = true;
                                                    break;
                                                }
                                                // Order per frame: stage rules and hero, wave
                                                // triggers, camera, shake, then boss-fight refills.
                                                if (!loading) {
                                                    updateStage();
                                                    checkWaveTrigger();
                                                    // Mode 1 targets focus itself, so no step toward a
                                                    // new point is requested.
                                                    switch (mode) {
                                                    case 0:
                                                        moveCamera(hero.x, hero.y);
                                                        break;
                                                    case 1:
                                                        moveCamera(focus.x, focus.y);
                                                        break;
                                                    default:
                                                        break;
                                                    }
                                                    // Screen shake
                                                    if (shakeTimer != 0) {
                                                        // Each frame the camera moves by Game.random(2) *
                                                        // shakeSign and the sign flips, so the jitter
                                                        // alternates. moveCamera recomputes the camera from
                                                        // focus every frame, so the offsets do not build up.
                                                        shakeTimer = Math.max(0, shakeTimer - 1);
                                                        if (shakeX) {
                                                            camera.x += Game.random(2) * shakeSign;
                                                        }
                                                        if (shakeY) {
                                                            camera.y += Game.random(2) * shakeSign;
                                                        }
                                                        shakeSign = -shakeSign;
                                                    }
                                                    spawnWaves();
                                                }
                                                break;
                                            // After the hero's death: back returns to the main
                                            // menu and 65536 retries. A save on a stage past 0
                                            // reloads that stage at full health; otherwise a new
                                            // game starts.
                                            case 1:
                                                if (isKeyPressed(131072)) {
                                                    Game.nextScreen = 6;
                                                    Game.requestScreen(2, false, 2, 0);
                                                    break;
                                                }
                                                if (isKeyPressed(65536)) {
                                                    if (hasSave && Game.stage != 0) {
                                                        saveOrLoad(false);
                                                        inGame = true;
                                                        dialogSprite = new Sprite(1, 0);
                                                        hero = new Fighter2(side == 0 ? 4 : 5, 0);
                                                        hero.health = hero.maxHealth;
                                                        requestLevel(Game.stage, true);
                                                    } else {
                                                        startNewGame();
                                                    }
                                                }
                                                break;
                                            // Paged text: '2' or code 1 and '8' or code 2 turn
                                            // pages, 65536 returns to the main menu.
                                            case 2:
                                                if (isKeyPressed(4100)) {
                                                    Game.stepUp(1);
                                                    break;
                                                }
                                                if (isKeyPressed(16640)) {
                                                    Game.stepDown(1);
                                                    break;
                                                }
                                                if (isKeyPressed(65536)) {
                                                    Game.nextScreen = 6;
                                                    Game.requestScreen(2, false, 2, 0);
                                                }
                                                break;
                                            case 7:
                                                updateLayer();
                                                break;
                                            default:
                                                break;
                                            }
                                            break;
                                        // Volume: left lowers the level, right raises it up to 5.
                                        // With music off, right turns it on at level 1 and
                                        // restarts the last song instead.
                                        case 7:
                                            if (keyState[0] != 0) {
                                                if (isKeyPressed(32784)) {
                                                    if (volumeLevel > 0) {
                                                        adjustVolume(false);
                                                    }
                                                    break;
                                                }
                                                if (isKeyPressed(8256)) {
                                                    if (volumeLevel < 5) {
                                                        if (!Game.musicOn) {
                                                            Game.musicOn = true;
                                                            volumeLevel = 1;
                                                            if (lastSong >= 0) {
                                                                playSound(lastSong, -1);
                                                            }
                                                            break;
                                                        }
                                                        adjustVolume(true);
                                                    }
                                                    break;
                                                }
                                                // Any of the confirm or back keys pops the previous
                                                // screen; leaving at level 0 also stops the music
                                                // and turns it off.
                                                if (!isKeyPressed(65536) && !isKeyPressed(262144)
                                                        && !isKeyPressed(131072)) {
                                                    break;
                                                }
                                                state = popState();
                                                if (volumeLevel == 0) {
                                                    stopMusic();
                                                    Game.musicOn = false;
                                                }
                                            }
                                            break;
                                        // About text: up and down turn pages, back returns with
                                        // Game.fadeTo(0).
                                        case 8:
                                            if (isKeyPressed(4100)) {
                                                Game.stepUp(0);
                                                break;
                                            }
                                            if (isKeyPressed(16640)) {
                                                Game.stepDown(0);
                                                break;
                                            }
                                            if (isKeyPressed(131072)) {
                                                state = popState();
                                                Game.fadeTo(0);
                                            }
                                            break;
                                        // Side select: left starts the new card from the right
                                        // (indicatorX 480) and right from the left (-160); each
                                        // slides to 160.
                                        case 9:
                                            if (isKeyPressed(32784)) {
                                                side = 1 - side;
                                                indicatorDir = -1;
                                                indicatorX = Game.layout[4] + Game.layout[8];
                                                break;
                                            }
                                            if (isKeyPressed(8256)) {
                                                side = 1 - side;
                                                indicatorDir = 1;
                                                indicatorX = -Game.layout[8];
                                                break;
                                            }
                                            if (!isKeyPressed(262144) && !isKeyPressed(32) && !isKeyPressed(65536)) {
                                                if (isKeyPressed(131072)) {
                                                    state = popState();
                                                }
                                                break;
                                            }
                                            // Confirm starts a new game with the chosen side.
                                            startNewGame();
                                            break;
                                        case 10:
                                            if (isKeyPressed(32784)) {
                                                // (difficulty + 2) % 3 is one step back with wrap.
                                                difficulty = (difficulty + 2) % 3;
                                                break;
                                            }
                                            if (isKeyPressed(8256)) {
                                                difficulty = (difficulty + 1) % 3;
                                                break;
                                            }
                                            if (!isKeyPressed(262144) && !isKeyPressed(32) && !isKeyPressed(65536)) {
                                                if (isKeyPressed(131072)) {
                                                    state = popState();
                                                }
                                                break;
                                            }
                                            // Confirm goes to side select with side 0 and its card
                                            // already centred.
                                            side = 0;
                                            indicatorDir = -1;
                                            indicatorX = Game.layout[8];
                                            if (cursorSprites == null) {
                                                cursorSprites = new Sprite(2, 0);
                                            }
                                            changeState(9, -1);
                                            break;
                                        case 20:
                                            // The same slide logic as the main menu, over four
                                            // items.
                                            if (confirmStage == 0) {
                                                if (slideDir < 0) {
                                                    if (slideOffset > -160) {
                                                        slideOffset -= 70;
                                                    } else {
                                                        if (slideDir == -1) {
                                                            selectedItem = (selectedItem + 3) % 4;
                                                        } else if (slideDir == -2) {
                                                            selectedItem = (selectedItem + 1) % 4;
                                                        }
                                                        slideDir = -slideDir;
                                                    }
                                                } else if (slideDir > 0) {
                                                    if (slideOffset < -20) {
                                                        slideOffset += 70;
                                                    } else {
                                                        slideDir = 0;
                                                    }
                                                }
                                                if (slideOffset == -20) {
                                                    if (keyState[0] != 0) {
                                                        if (isKeyPressed(32784)) {
                                                            slideDir = -1;
                                                            break;
                                                        }
                                                        if (isKeyPressed(8256)) {
                                                            slideDir = -2;
                                                            break;
                                                        }
                                                        if (!isKeyPressed(65536) && !isKeyPressed(262144)
                                                                && !isKeyPressed(32)) {
                                                            // Back at rest resumes the game through nextScreen
                                                            // 5, which pops the state below.
                                                            if (isKeyPressed(131072)) {
                                                                Game.nextScreen = 5;
                                                                Game.requestScreen(2, false, 2, 0);
                                                            }
                                                            break;
                                                        }
                                                        switch (selectedItem) {
                                                        case 0:
                                                            Game.nextScreen = 5;
                                                            Game.requestScreen(2, false, 2, 0);
                                                            break;
                                                        case 1:
                                                            changeState(7, -1);
                                                            break;
                                                        case 2:
                                                            changeState(8, -1);
                                                            break;
                                                        case 3:
                                                            confirmStage = 1;
                                                            break;
                                                        default:
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                }
                                                break frame;
                                            }
                                            // Confirm page: 65536 or code 5 returns to the main
                                            // menu and resets the stage to 0; back returns to the
                                            // carousel.
                                            if (!isKeyPressed(65536) && !isKeyPressed(262144)) {
                                                if (isKeyPressed(131072)) {
                                                    confirmStage = 0;
                                                }
                                                break;
                                            }
                                            Game.nextScreen = 6;
                                            Game.requestScreen(2, false, 2, 0);
                                            Game.stage = 0;
                                            break;
                                        case 90:
                                            // A held 65536, not only a fresh press, confirms; the
                                            // transition style is Game.random(4).
                                            if (isKeyDown(65536)) {
                                                changeState(95, Game.random(4));
                                                break;
                                            }
                                            if (isKeyPressed(131072)) {
                                                state = popState();
                                            }
                                            break;
                                        case 95:
                                            // 65536 quits and opens the more-games page after the
                                            // loop; back only quits.
                                            if (isKeyPressed(65536)) {
                                                Game.quit = true;
                                                exitRequested = true;
                                                break;
                                            }
                                            if (isKeyPressed(131072)) {
                                                Game.quit = true;
                                            }
                                            break;
                                        case 100:
                                            Game.quit = true;
                                            break;
                                        default:
                                            break;
                                        }
                                    }
                                }
                            }
                            // Transition completion: nextScreen says what to do once Game.fadeDone
                            // reports the fade out finished, and most cases then start the fade in
                            // with requestScreen(3, ...).
                            if (Game.fading) {
                                transitionActive = false;
                                if (Game.fadeDone()) {
                                    transitionActive = true;
                                    switch (Game.nextScreen) {
                                    // 0: a text box transition has finished.
                                    case 0:
                                        Game.drawTextBoxDone();
                                        break;
                                    case 1:
                                        changeState(pendingState, -1);
                                        Game.requestScreen(3, true, 2, 0);
                                        break;
                                    case 2:
                                        changeState(6, -1);
                                        changeSubState(pendingSubState, -1);
                                        Game.requestScreen(3, true, 2, 0);
                                        break;
                                    // Level load: place the hero, free the old level, build the
                                    // new one, then show play sub-state 0, which creates the
                                    // backdrop buffer after loadStage dropped it.
                                    case 3:
                                        Game.stage = targetLevel;
                                        hero.setPosition(30, 136);
                                        clearLevel();
                                        loadStage();
                                        changeState(6, -1);
                                        changeSubState(0, -1);
                                        Game.requestScreen(3, true, 2, 0);
                                        break;
                                    case 4:
                                        changeState(6, -1);
                                        changeSubState(7, -1);
                                        Game.requestScreen(3, true, 2, 0);
                                        break;
                                    // Return from pause to the state before it.
                                    case 5:
                                        Game.fadeTo(1);
                                        Game.fadeTo(0);
                                        state = popState();
                                        Game.nextScreen = 0;
                                        Game.requestScreen(3, true, 2, 0);
                                        break;
                                    // Back to the main menu; clearLevel frees fighters and the
                                    // cutscene layer.
                                    case 6:
                                        Game.fadeTo(1);
                                        Game.fadeTo(0);
                                        clearLevel();
                                        changeState(5, -1);
                                        Game.nextScreen = 0;
                                        Game.requestScreen(3, true, 2, 0);
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Repaint and wait for it, so paint never overlaps the update above.
                    refresh();
                    // Game.time advances once per frame only while Game.timing is on; the branches
                    // that subtract 1 earlier cancel this.
                    if (Game.timing) {
                        Game.time += 1L;
                        // idleTime counts play frames with no overlay; past 12, timing mode is
                        // switched off and the count restarts.
                        if (state == 6 && Game.transitionType == 0) {
                            Game.idleTime += 1L;
                        }
                        if (Game.idleTime > 12L) {
                            Game.setTimingMode(false);
                            Game.idleTime = 0L;
                        }
                    }
                    long elapsed;
                    // Yields until frameDelay ms have passed since the frame began; a negative
                    // elapsed time, such as the clock going back, also ends the wait.
                    do {
                        Thread.yield();
                    } while ((elapsed = System.currentTimeMillis() - startTime) < frameDelay && elapsed >= 0L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // After the loop: release the player and its loop state.
        try {
            if (bgmPlayer != null) {
                stopMusic();
                loopCount = 0;
                bgmPlayer = null;
            }
        } catch (Exception e) {
        }
        // GMIDlet.shutdown runs through finally even when opening the page fails.
        try {
            if (exitRequested) {
                openMoreGame();
            }
        } catch (Exception e) {
            return;
        } finally {
            GMIDlet.shutdown();
        }
    }

    /**
     * Queues a repaint and blocks until paint has run.
     */
    private void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * Fresh game: clears flags and score, builds the hero for the chosen side and loads stage 0
     * through a transition.
     */
    final void startNewGame() {
        inGame = true;
        dialogSprite = new Sprite(1, 0);
        resetFlags();
        score = 0L;
        hero = new Fighter2(side == 0 ? 4 : 5, 0);
        requestLevel(0, true);
    }

    /**
     * Moves focus toward (x, y) through Game.computeStep and recentres the camera on it within
     * levelBounds. Returns true when focus moved this frame.
     */
    private boolean moveCamera(int x, int y) {
        // Steps from focus.x toward x at the hero's speed; the y arguments are both 0.
        Game.computeStep(focus.x, 0, x, 0, hero.speed);
        // Without a boss the scroll is never negative.
        if (boss == null && Game.deltaX < 0) {
            Game.deltaX = 0;
        }
        // Game.deltaX and Game.deltaY are read as 16.16 fixed point: >> 16 keeps the whole
        // pixels, so 0x28000 gives 2.
        int focusX = focus.x + (Game.deltaX >> 16);
        int focusY = focus.y + (Game.deltaY >> 16);
        int halfWidth = camera.width >> 1;
        int halfHeight = camera.height >> 1;
        // Left edge from focus minus half the view, kept within levelBounds. On stage 0 (bounds
        // 0..312) a focus of 300 gives 196, and a focus of 450 gives 312.
        camera.x = Math.min(levelBounds.x + levelBounds.width,
                            Math.max(levelBounds.x, focusX - halfWidth));
        if (boss != null) {
            // With a boss the camera is kept at least two view widths short of the level end,
            // which is 104 or more on stage 0.
            camera.x = Math.max(camera.x,
                                levelWidths[Game.stage] - camera.width - camera.width);
        }
        // levelBounds.height is 0, so camera.y always ends at levelBounds.y.
        camera.y = Math.min(levelBounds.y + levelBounds.height,
                            Math.max(levelBounds.y, focusY - halfHeight));
        int centerX = camera.x + halfWidth;
        int centerY = camera.y + halfHeight;
        // An unchanged centre reports no movement; updateStage uses the result to stop early.
        if (focus.x == centerX && focus.y == centerY) {
            return false;
        }
        focus.x = centerX;
        focus.y = centerY;
        return true;
    }

    /**
     * Whether a world point lies inside the camera rectangle, as decided by Game.hitTest.
     */
    final boolean isInView(int x, int y) {
        return Game.hitTest(x, y, camera.x, camera.y, camera.width, camera.height);
    }

    /**
     * Drops every fighter, pickup and the boss, and frees the cutscene layer. The arrays are
     * nulled, so loadStage must rebuild them before play updates again.
     */
    private void clearLevel() {
        sprites.removeAllElements();
        if (fighters != null) {
            for (int i = 0; i < fighters.length; i++) {
                fighters[i] = null;
            }
            fighters = null;
        }
        if (pickups != null) {
            for (int i = 0; i < pickups.length; i++) {
                pickups[i] = null;
            }
            pickups = null;
        }
        boss = null;
        clearSprites();
    }

    /**
     * Marks loading and starts the fade out; the stage is built when run sees nextScreen 3 finish.
     */
    final void requestLevel(int level, boolean load) {
        loading = true;
        targetLevel = level;
        Game.nextScreen = 3;
        Game.requestScreen(2, false, 2, 0);
    }

    /**
     * True when the record store, created if missing, has any record; any failure reads as no
     * save.
     */
    private static boolean hasSaveRecord() {
        boolean found = false;
        try {
            RecordStore store = RecordStore.openRecordStore("xiha", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            found = enumeration.hasNextElement();
            enumeration.destroy();
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return found;
    }

    /**
     * Record layout is int stage, long score, int side, int difficulty, int health: 24 bytes,
     * written and read in this same order. Loading puts the health into savedHealth, not into the
     * hero.
     */
    private void saveOrLoad(boolean save) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("xiha", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                Game.outBytes = new ByteArrayOutputStream();
                Game.outStream = new DataOutputStream(Game.outBytes);
                Game.outStream.writeInt(Game.stage);
                Game.outStream.writeLong(score);
                Game.outStream.writeInt(side);
                Game.outStream.writeInt(difficulty);
                Game.outStream.writeInt(hero.health);
                Game.outStream.flush();
                byte[] saveData = Game.outBytes.toByteArray();
                // An existing save is overwritten as record 1, so repeated saves keep a single
                // record.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, saveData, 0, saveData.length);
                } else {
                    store.addRecord(saveData, 0, saveData.length);
                }
                hasSave = true;
                Game.outBytes.close();
                Game.outStream.close();
                Game.outBytes = null;
                Game.outStream = null;
            } else if (enumeration.hasNextElement()) {
                // Loading reads the first record the enumeration returns.
                byte[] saveData = store.getRecord(enumeration.nextRecordId());
                Game.inBytes = new ByteArrayInputStream(saveData);
                Game.inStream = new DataInputStream(Game.inBytes);
                Game.stage = Game.inStream.readInt();
                score = Game.inStream.readLong();
                side = Game.inStream.readInt();
                difficulty = Game.inStream.readInt();
                savedHealth = Game.inStream.readInt();
                hasSave = true;
                Game.inStream.close();
                Game.inBytes.close();
                Game.inStream = null;
                Game.inBytes = null;
            }
            enumeration.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The store is closed even when reading or writing threw.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * fade < 0 switches at once and cancels a pending state change; otherwise newState waits in
     * pendingState until the fade out started here completes as nextScreen 1.
     */
    final void changeState(int newState, int fade) {
        if (fade < 0) {
            if (Game.nextScreen == 1) {
                Game.nextScreen = 0;
            }
            pendingState = -1;
            setState(newState);
            return;
        }
        Game.nextScreen = 1;
        pendingState = newState;
        Game.requestScreen(fade, false, 2, 0);
    }

    /**
     * Enters newState at once: pushes the old state when it differs, runs per-state setup, then
     * clears all key state and re-arms keyPressed, so keys held across the change are ignored. An
     * exception is printed and leaves state unchanged.
     */
    final void setState(int newState) {
        try {
            if (state != newState) {
                pushState(state);
            }
            switch (newState) {
            case 0:
                menu = new MainMenu(this);
                break;
            case 2:
                if (Game.images[62] == null) {
                    Game.loadImage(62);
                }
                // Splash setup: state is set to 3 and repainted to show the load wipe while Game
                // data, music and the sprite list are prepared. This push and the pop below are
                // balanced, so only the push at the top remains.
                pushState(state);
                state = 3;
                refresh();
                Game.clearAll();
                Music.init();
                sprites = new Vector();
                Game.numberSprite = new Sprite(3, 0);
                // Text box outside play: x 5, y 130, width 310, and height 240 - 130 - 30 = 80.
                Game.textBox[4] = 5;
                Game.textBox[5] = 130;
                Game.textBox[6] = Game.layout[4] - 10;
                Game.textBox[7] = Game.layout[5] - Game.textBox[5] - 30;
                hasSave = hasSaveRecord();
                musicReady = true;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                state = popState();
                break;
            case 5:
                // Main menu: fresh menu sprites, an empty state stack and song 0.
                resetMenu();
                stackTop = -1;
                playSound(0, -1);
                break;
            case 8:
                // About text fills the width less 10 px and the top half of the screen.
                Game.setText(0, Game.aboutText.toString(), 5, 5, Game.layout[4] - 10, Game.layout[11]);
                break;
            case 20:
                GameScreen.clearKeys();
                resetMenu();
                selectedItem = 0;
                confirmStage = 0;
                break;
            // The closing image is loaded once; a failure only prints and leaves it null, so paint
            // draws nothing.
            case 95:
                try {
                    if (moreGameImage == null) {
                        moreGameImage = Image.createImage("/res/moregame.png");
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            default:
                break;
            }
            pressedKeys = 0;
            keyState[3] = 0;
            keyState[2] = 0;
            keyState[1] = 0;
            keyState[0] = 0;
            Game.keyReady = true;
            state = newState;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like changeState for subState. An immediate change keeps nextScreen 1 while a state change
     * is pending, so a deferred state change still completes, but it cancels a deferred sub-state
     * change.
     */
    final void changeSubState(int newSubState, int fade) {
        if (fade < 0) {
            if (Game.nextScreen != 1) {
                Game.nextScreen = 0;
            }
            pendingSubState = -1;
            switch (newSubState) {
            case 0:
                // Backdrop buffer, 320 x 110, that checkWaveTrigger draws into.
                bufferImage = Image.createImage(Game.layout[4], 110);
                bufferGraphics = bufferImage.getGraphics();
                break;
            // Sub-states 1 and 2 load text page 1 from Game.textOf(1) over the full height or from
            // Game.textOf(0) over the top half.
            case 1:
                Game.setText(1, Game.textOf(1), 5, 5, Game.layout[4] - 10, Game.layout[5]);
                break;
            case 2:
                Game.setText(1, Game.textOf(0), 5, 5, Game.layout[4] - 10, Game.layout[11]);
                break;
            default:
                break;
            }
            subState = newSubState;
            return;
        }
        Game.nextScreen = 2;
        pendingSubState = newSubState;
        Game.requestScreen(fade, false, 2, 0);
    }

    /**
     * Opens the dialog overlay (transitionType 1); withPortrait says whether a portrait is
     * shown. Ids 2..6 sit at the right of the view and 0, 1 and 7 at the left. Id 7 takes the
     * portrait and colour of the current hero type.
     */
    public final boolean showText(int id, String msg, boolean withPortrait) {
        this.withPortrait = withPortrait;
        textId = id;
        if (inGame) {
            Game.textBox[4] = 5;
            Game.textBox[5] = 178;
            Game.textBox[6] = Game.layout[4] - 10;
            // Loaded on every call, since closeText frees image 89.
            Game.loadImage(89);
            Game.textBox[7] = Game.images[89].getHeight() - 4;
        }
        if (withPortrait) {
            if (textId != 7 && textId >= 2) {
                setPortrait(textId);
                dialogSprite.setPosition(camera.x + camera.width, camera.height);
            } else {
                if (textId == 7) {
                    setPortrait(hero.type == 4 ? 0 : 1);
                } else {
                    setPortrait(textId);
                }
                dialogSprite.setPosition(camera.x, camera.height);
            }
        }
        // Colour by speaker: id 0 and id 7 with hero type 4 share one colour, id 1 and id 7 with
        // type 5 another, ids 2..6 a third, and any other id is white.
        textColor = 16777215;
        switch (textId) {
        case 0:
            textColor = 3454440;
            break;
        case 1:
            textColor = 12335166;
            break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            textColor = 10979147;
            break;
        case 7:
            if (hero.type == 4) {
                textColor = 3454440;
                break;
            }
            textColor = 12335166;
            break;
        default:
            break;
        }
        Game.setText(1, msg, Game.textBox[4], Game.textBox[5], Game.textBox[6], Game.textBox[7]);
        // transitionType 1 makes run send keys to the dialog and paint draw the box.
        Game.transitionType = 1;
        return true;
    }

    /**
     * Closes the dialog: input returns to the screen, the speaker and Music are cleared, and the
     * box image that showText loads is freed.
     */
    private void closeText(int unused) {
        Game.fadeTo(1);
        Game.transitionType = 0;
        textId = -1;
        withPortrait = false;
        Music.clear();
        Game.images[89] = null;
    }

    /**
     * The left arrow (animation 20) moves left and the right arrow (17) moves right by bobPhase,
     * so the pair pulses outward.
     */
    private void drawArrow(boolean left, int x, int y) {
        menuSprites.setAnimation(left ? 20 : 17);
        menuSprites.render(x + (left ? -bobPhase : bobPhase), y);
    }

    /**
     * Frees the splash image and puts the menu carousel on item 0 at rest, with both strips back
     * at 0.
     */
    private void resetMenu() {
        if (Game.images[62] != null) {
            Game.images[62] = null;
            System.gc();
        }
        menuSprites = new Sprite(0, 0);
        menuIndex = 0;
        farScrollX = 0;
        nearScrollX = 0;
        slideOffset = -20;
    }

    /**
     * Three copies of animation 5, 175 px apart, scrolled one pixel a frame; wrapping at -175 puts
     * the second copy where the first began, so the strip looks endless.
     */
    private void moveFarLayer() {
        menuSprites.setAnimation(5);
        menuSprites.render(farScrollX, Game.layout[5] - 20);
        menuSprites.render(farScrollX + 175, Game.layout[5] - 20);
        menuSprites.render(farScrollX + 350, Game.layout[5] - 20);
        farScrollX--;
        if (farScrollX == -175) {
            farScrollX = 0;
        }
    }

    /**
     * The same with animation 18, 174 px apart and two pixels a frame; 174 is even, so the value
     * reaches -174 exactly and wraps.
     */
    private void scrollNearLayer() {
        menuSprites.setAnimation(18);
        menuSprites.render(nearScrollX, Game.layout[5] + 15);
        menuSprites.render(nearScrollX + 174, Game.layout[5] + 15);
        menuSprites.render(nearScrollX + 348, Game.layout[5] + 15);
        nearScrollX -= 2;
        if (nearScrollX == -174) {
            nearScrollX = 0;
        }
    }

    /**
     * Volume screen: Game.time held, menu sprites made if absent, and one wedge per volume step
     * fanned around (52, 99) and (126, 99), coloured from yellow toward red.
     */
    private void drawVolumeScreen() {
        Game.time -= 1L;
        if (menuSprites == null) {
            menuSprites = new Sprite(0, 0);
        }
        Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 16777215);
        drawGraphics.setColor(16772096);
        moveFarLayer();
        // Volume meter built from one wedge per level
        switch (volumeLevel) {
        case 1:
            drawGraphics.setColor(16776960);
            drawGraphics.fillTriangle(triangleCoords[0], triangleCoords[1], triangleCoords[10],
                                      triangleCoords[11], 52, triangleCoords[9] + triangleCoords[11] >> 1);
            break;
        case 2:
            drawGraphics.setColor(16776960);
            drawGraphics.fillTriangle(triangleCoords[0], triangleCoords[1], triangleCoords[10],
                                      triangleCoords[11], 52, triangleCoords[9] + triangleCoords[11] >> 1);
            drawGraphics.setColor(16768256);
            drawGraphics.fillTriangle(triangleCoords[0], triangleCoords[1], triangleCoords[2],
                                      triangleCoords[3], 52, triangleCoords[9] + triangleCoords[11] >> 1);
            break;
        case 3:
            drawGraphics.setColor(16776960);
            drawGraphics.fillTriangle(triangleCoords[0], triangleCoords[1], triangleCoords[10],
                                      triangleCoords[11], 52, triangleCoords[9] + triangleCoords[11] >> 1);
            drawGraphics.setColor(16768256);
            drawGraphics.fillTriangle(triangleCoords[0], triangleCoords[1], triangleCoords[2],
                                      triangleCoords[3], 52, triangleCoords[9] + triangleCoords[11] >> 1);
            drawGraphics.setColor(16755200);
            drawGraphics.fillTriangle(triangleCoords[2], triangleCoords[3], 52,
                                      triangleCoords[9] + triangleCoords[11] >> 1, 126,
                                      triangleCoords[9] + triangleCoords[11] >> 1);
            break;
        case 4:
            drawGraphics.setColor(16776960);
            drawGraphics.fillTriangle(triangleCoords[0], triangleCoords[1], triangleCoords[10],
                                      triangleCoords[11], 52, triangleCoords[9] + triangleCoords[11] >> 1);
            drawGraphics.setColor(16768256);
            drawGraphics.fillTriangle(triangleCoords[0], triangleCoords[1], triangleCoords[2],
                                      triangleCoords[3], 52, triangleCoords[9] + triangleCoords[11] >> 1);
            drawGraphics.setColor(16755200);
            drawGraphics.fillTriangle(triangleCoords[2], triangleCoords[3], 52,
                                      triangleCoords[9] + triangleCoords[11] >> 1, 126,
                                      triangleCoords[9] + triangleCoords[11] >> 1);
            drawGraphics.setColor(16737792);
            drawGraphics.fillTriangle(triangleCoords[4], triangleCoords[5], triangleCoords[6],
                                      triangleCoords[7], 126, triangleCoords[9] + triangleCoords[11] >> 1);
            break;
        case 5:
            drawGraphics.setColor(16776960);
            drawGraphics.fillTriangle(triangleCoords[0], triangleCoords[1], triangleCoords[10],
                                      triangleCoords[11], 52, triangleCoords[9] + triangleCoords[11] >> 1);
            drawGraphics.setColor(16768256);
            drawGraphics.fillTriangle(triangleCoords[0], triangleCoords[1], triangleCoords[2],
                                      triangleCoords[3], 52, triangleCoords[9] + triangleCoords[11] >> 1);
            drawGraphics.setColor(16755200);
            drawGraphics.fillTriangle(triangleCoords[2], triangleCoords[3], 52,
                                      triangleCoords[9] + triangleCoords[11] >> 1, 126,
                                      triangleCoords[9] + triangleCoords[11] >> 1);
            drawGraphics.setColor(16737792);
            drawGraphics.fillTriangle(triangleCoords[4], triangleCoords[5], triangleCoords[6],
                                      triangleCoords[7], 126, triangleCoords[9] + triangleCoords[11] >> 1);
            drawGraphics.setColor(16711680);
            drawGraphics.fillTriangle(triangleCoords[8], triangleCoords[9], triangleCoords[6],
                                      triangleCoords[7], 126, triangleCoords[9] + triangleCoords[11] >> 1);
            break;
        default:
            break;
        }
        // Arrows appear only for directions that can still change: at 0 only the right one, at 5
        // only the left one.
        switch (volumeLevel) {
        case 0:
            drawArrow(false, 128, 80);
            break;
        case 5:
            drawArrow(true, 128, 80);
            break;
        default:
            drawArrow(true, 128, 80);
            drawArrow(false, 128, 80);
            break;
        }
        if (bobPhase == 4) {
            bobDir = -1;
        }
        if (bobPhase == 0) {
            bobDir = 1;
        }
        bobPhase += bobDir;
        Game.drawText(drawGraphics, Game.textOf(17), Game.layout[8] - 32, Game.layout[12], Graphics.TOP | Graphics.HCENTER, 0);
        menuSprites.setAnimation(6);
        menuSprites.render(0, Game.layout[11]);
        scrollNearLayer();
        menuSprites.setAnimation(16);
        menuSprites.render(5, Game.layout[5] - 5 + bobPhase);
        menuSprites.setAnimation(15);
        menuSprites.render(Game.layout[4] - 57, Game.layout[5] - 5 + bobPhase);
    }

    /**
     * Yellow fan of four triangles sharing the vertex (108, 25), filling the banner outline given
     * by triangleCoords.
     */
    private void drawBanner() {
        drawGraphics.setColor(16772096);
        drawGraphics.fillTriangle(triangleCoords[0], triangleCoords[1],
                                  triangleCoords[2], triangleCoords[3], triangleCoords[4],
                                  triangleCoords[5]);
        drawGraphics.fillTriangle(triangleCoords[0], triangleCoords[1],
                                  triangleCoords[10], triangleCoords[11], triangleCoords[4],
                                  triangleCoords[5]);
        drawGraphics.fillTriangle(triangleCoords[8], triangleCoords[9],
                                  triangleCoords[10], triangleCoords[11], triangleCoords[4],
                                  triangleCoords[5]);
        drawGraphics.fillTriangle(triangleCoords[8], triangleCoords[9],
                                  triangleCoords[6], triangleCoords[7], triangleCoords[4],
                                  triangleCoords[5]);
    }

    /**
     * One play update: stage exit rules, wave progress and camera when the field is clear, then
     * rebuilds the sprite list from fighters and pickups, runs the hero's state machine, and
     * depth-sorts the list.
     */
    private void updateStage() {
        // Flag-driven exits: stage 2 with flag 3 goes to 3, stage 4 with flag 9 to 5, stage 10
        // with flag 10 to 11, and stage 13 with flag 8 opens paged text through a transition.
        switch (Game.stage) {
        case 2:
            if (flags[3]) {
                requestLevel(3, true);
                return;
            }
            break;
        case 4:
            if (flags[9]) {
                requestLevel(5, true);
                return;
            }
            break;
        case 10:
            if (flags[10]) {
                requestLevel(11, true);
                return;
            }
            break;
        case 13:
            if (flags[8]) {
                changeSubState(2, 2);
                return;
            }
            break;
        default:
            break;
        }
        if (!busy) {
            // The blink starts only after fighters have been seen and none remain.
            if (clearBlinkTicks == 0 && clearBlinkPending) {
                clearBlinkTicks = 25;
                clearBlinkPending = false;
            }
            // Stage 9 keeps the camera held.
            if (Game.stage != 9) {
                mode = 0;
            } else {
                mode = 1;
            }
            // waveIndex moves past a released wave only once no fighters remain. Reaching the row
            // length ends the stage, except on stages 5 and 12, which also need stageCleared or
            // flag 6.
            if (waveIndex < waveTriggerX[Game.stage].length) {
                if (waveReleased[Game.stage][waveIndex]) {
                    waveIndex = Math.min(waveIndex + 1, waveReleased[Game.stage].length);
                }
            } else if (Game.stage != 12 && Game.stage != 5) {
                if (waveIndex == waveTriggerX[Game.stage].length) {
                    Game.stage++;
                    requestLevel(Game.stage, true);
                }
            } else {
                if (!stageCleared) {
                    // Stage 5 jumps its prop timeline forward to tick 290; past 300 the hero is
                    // walked to 40 px inside the right edge of the view.
                    if (Game.stage == 5) {
                        if (idleTicks < 290L) {
                            idleTicks = 290L;
                        }
                        if (idleTicks > 300L) {
                            hero.facing = hero.horizontalFacing = hero.compareX(camera.x + camera.width - 40);
                            hero.mirrored = hero.facing == 1;
                            hero.chargeTo(camera.x + camera.width - 40, 120, 6);
                        }
                    } else if (Game.stage == 6 && idleTicks < 250L) {
                        idleTicks = 250L;
                    }
                }
                // Stages 5 and 12 end once every wave is done and stageCleared is set.
                if (waveIndex == waveTriggerX[Game.stage].length && stageCleared) {
                    Game.stage++;
                    requestLevel(Game.stage, true);
                }
                // Stage 12 walks the hero toward x 425 from whichever side it is on, and flag 6
                // moves on to stage 13.
                if (Game.stage == 12) {
                    hero.facing = hero.horizontalFacing = hero.compareX(425);
                    hero.mirrored = hero.facing == 1;
                    hero.chargeTo(hero.facing != 1 ? 445 : 405, 120, 6);
                    if (flags[6]) {
                        requestLevel(13, true);
                    }
                }
            }
            // While the field is clear and the camera moved this frame, the method ends here, so
            // fighters, pickups and the hero are updated only on frames when the camera stays
            // still.
            if (Game.stage != 9 && moveCamera(hero.x, hero.y)) {
                return;
            }
        } else if (boss == null) {
            mode = 1;
        }
        // The draw list is rebuilt from scratch, and busy and enemyPresent are recomputed from the
        // fighters below.
        sprites.removeAllElements();
        busy = false;
        enemyPresent = false;
        for (int i = 0; i < fighters.length; i++) {
            if (fighters[i] != null) {
                // Mode 99 marks a finished fighter, which is freed here.
                if (fighters[i].mode == 99) {
                    fighters[i] = null;
                } else {
                    if (fighters[i].type < 30) {
                        enemyPresent = true;
                    }
                    // Type 42 runs updateAi and does not count as busy; every other type runs
                    // updateBehaviour and holds the wave.
                    if (fighters[i].type != 42) {
                        clearBlinkPending = true;
                        busy = true;
                        fighters[i].updateBehaviour();
                    } else {
                        fighters[i].updateAi();
                    }
                    sprites.addElement(fighters[i]);
                }
            }
        }
        // Pickups more than 64 px outside the view are neither updated nor drawn this frame.
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i] != null && pickups[i].x >= camera.x - 64
                    && pickups[i].x <= camera.x + camera.width + 64) {
                if (pickups[i].mode == 99) {
                    pickups[i] = null;
                } else {
                    pickups[i].updateAi();
                    sprites.addElement(pickups[i]);
                }
            }
        }
        Fighter2 player = hero;
        // While the shadow sprite is on animation 4, homeX and homeY follow the hero's position.
        if (player.shadow != null && player.shadow.animId == 4) {
            player.homeX = player.x;
            player.homeY = player.y;
        }
        // Stage 9's floor is a trapezoid: the x limits widen by 45 * (originY - 110) / 65 px as
        // the hero moves down. At originY 175 that is 45, so x may run from 16 to 192; at 110 it
        // runs from 61 to 147.
        if (Game.stage == 9) {
            player.minX = 66 - (Game.screen.camera.x + (45 << 16) * (player.originY - 110) / 65 >> 16) + 15 - 20;
            player.maxX = 142 + ((45 << 16) * (player.originY - 110) / 65 >> 16) - 15 + 20;
            // groundOffset is 66 in the middle band and falls toward the sides: x * 65 / 45 on the
            // left, so x 30 gives 43.
            if (player.x >= 66 && player.x <= 142) {
                player.groundOffset = 66;
            } else if (player.x < 66) {
                player.groundOffset = Math.min(player.x * 65 / 45, 66);
            } else if (player.x > 142) {
                player.groundOffset = Math.min((208 - player.x) * 65 / 45, 66);
            }
        } else {
            // Elsewhere the hero is kept inside the view.
            player.minX = Game.screen.camera.x;
            player.maxX = Game.screen.camera.x + Game.screen.camera.width;
            player.groundOffset = 66;
        }
        heroUpdate: {
            // Out of health in any mode below 11: start mode 15.
            if (player.health == 0 && player.mode < 11) {
                player.changeState(15);
            } else if (player.mode == 97) {
                if (player.moveTowardTarget()) {
                    player.changeState(0);
                    if (Game.stage == 12) {
                        for (int i = 0; i < Game.screen.pickups.length; i++) {
                            if (Game.screen.pickups[i] != null && Game.screen.pickups[i].type == 43) {
                                Game.screen.pickups[i].setState(1);
                            }
                        }
                        Game.screen.playEventOnce(6);
                    }
                }
                player.update();
            } else {
                player.mirrored = player.facing == 1;
                // Both timers count down to 0; deathTimer reaching 0 opens sub-state 1 through a
                // transition.
                if (player.blinkTimer != 0) {
                    player.blinkTimer = Math.max(0, player.blinkTimer - 1);
                }
                if (player.deathTimer != 0) {
                    player.deathTimer = Math.max(0, player.deathTimer - 1);
                    if (player.deathTimer == 0) {
                        Game.screen.changeSubState(1, 2);
                    }
                }
                if (player.shaking && player.blinkTimer == 0) {
                    player.shaking = false;
                }
                // A finished animation with a queued mode switches to it before any other
                // handling.
                if (player.finished && player.nextMode != -1) {
                    player.changeState(player.nextMode);
                } else {
                    int count = Game.screen.fighters.length;
                    switch (player.mode) {
                    case 0:
                    case 1:
                    case 2:
                        // Mode 2 touching a standing fighter (mode below 10, or 9999) or a mode 14
                        // one through collidesWith(..., true) turns into the mode 8 lunge, scoring
                        // 5 + 10 for each strike beyond the first.
                        if (player.mode == 2) {
                            for (int i = 0; i < count; i++) {
                                if (Game.screen.fighters[i] != null) {
                                    if (Game.screen.fighters[i].mode >= 10 && Game.screen.fighters[i].mode != 9999) {
                                        if (Game.screen.fighters[i].mode == 14
                                                && player.collidesWith(Game.screen.fighters[i], true)) {
                                            Game.screen.score += 5 + 10 * Math.max(player.strikeCount - 1, 0);
                                            player.changeState(8);
                                            break heroUpdate;
                                        }
                                    } else if (player.collidesWith(Game.screen.fighters[i], false)) {
                                        Game.screen.score += 5 + 10 * Math.max(player.strikeCount - 1, 0);
                                        player.changeState(8);
                                        break heroUpdate;
                                    }
                                }
                            }
                            // When mode 2's animation ends, the shadow is reset to animation 3,
                            // reused if already on 3, and anchored at the hero.
                            if (player.finished) {
                                if (player.shadow != null && player.shadow.animId != 4) {
                                    if (player.shadow.animId != 3) {
                                        player.shadow = null;
                                        System.gc();
                                    } else {
                                        player.shadow.frameIndex = 0;
                                    }
                                }
                                if (player.shadow == null) {
                                    player.shadow = new Sprite(34, 3);
                                }
                                player.homeX = player.x;
                                player.homeY = player.y;
                            }
                        }
                        player.update();
                        break;
                    // Modes 3, 4 and 5 chain into 4, 5 and 6. A hit scores 100 + 10 * (strikeCount
                    // - 1), which is 120 at strikeCount 3, caps strikeCount at 999 and sets
                    // hurt. With hurt, a fresh press of key '5' or bit 262144, or either one
                    // held when the animation ends, queues the next mode. Without a hit,
                    // strikeCount resets.
                    case 3:
                        // Hits are tested only while the animation is playing and not paused.
                        if (!player.finished && !player.paused) {
                            for (int i = 0; i < count; i++) {
                                if (Game.screen.fighters[i] != null) {
                                    if (Game.screen.fighters[i].mode >= 10 && Game.screen.fighters[i].mode != 9999) {
                                        if (Game.screen.fighters[i].mode == 14) {
                                            if (player.collidesWith(Game.screen.fighters[i], true)) {
                                                Game.screen.score += 100 + 10 * Math.max(0, player.strikeCount - 1);
                                                player.strikeCount = Math.min(999, player.strikeCount + 1);
                                                player.hurt = true;
                                                Game.screen.fighters[i].heldInAir = true;
                                                Game.screen.fighters[i].takeDamage(Game.screen.side == 0 ? 20 : 15, false);
                                                player.setHold(3);
                                            } else {
                                                Game.screen.fighters[i].heldInAir = false;
                                            }
                                        }
                                    } else if (player.collidesWith(Game.screen.fighters[i], false)) {
                                        // Type 28 blocks when Game.random(100) exceeds 60: it
                                        // takes state 5, is pushed 6 px, and the hit neither
                                        // scores nor counts.
                                        if (Game.screen.fighters[i].type == 28) {
                                            if (Game.random(100) > 60) {
                                                Game.screen.fighters[i].setState(5);
                                                player.hurt = false;
                                                player.setHold(3);
                                                Game.screen.fighters[i].nudgeX(player.facing, 6);
                                            } else {
                                                Game.screen.score += 100 + 10 * Math.max(0, player.strikeCount - 1);
                                                player.strikeCount = Math.min(999, player.strikeCount + 1);
                                                player.hurt = true;
                                                Game.screen.fighters[i].approachY(player);
                                                Game.screen.fighters[i].hitChain++;
                                                // A hit while hitChain is above 3 knocks the fighter
                                                // down (state 3) unless it is type 27 or has no
                                                // health; earlier hits stagger it (state 9) and deal
                                                // 20, or 15 on side 1.
                                                if (Game.screen.fighters[i].hitChain > 3) {
                                                    if (Game.screen.fighters[i].type != 27 && Game.screen.fighters[i].health > 0) {
                                                        Game.screen.fighters[i].setState(3);
                                                    }
                                                } else {
                                                    Game.screen.fighters[i].setState(9);
                                                    Game.screen.fighters[i].takeDamage(Game.screen.side == 0 ? 20 : 15, false);
                                                }
                                                player.setHold(3);
                                            }
                                        } else {
                                            Game.screen.score += 100 + 10 * Math.max(0, player.strikeCount - 1);
                                            player.strikeCount = Math.min(999, player.strikeCount + 1);
                                            player.hurt = true;
                                            Game.screen.fighters[i].approachY(player);
                                            Game.screen.fighters[i].hitChain++;
                                            if (Game.screen.fighters[i].hitChain > 3) {
                                                if (Game.screen.fighters[i].type != 27 && Game.screen.fighters[i].health > 0) {
                                                    Game.screen.fighters[i].setState(3);
                                                }
                                            } else {
                                                Game.screen.fighters[i].setState(9);
                                                Game.screen.fighters[i].takeDamage(Game.screen.side == 0 ? 20 : 15, false);
                                            }
                                            player.setHold(3);
                                        }
                                    }
                                }
                            }
                            player.checkHits();
                        }
                        if (player.hurt) {
                            if (!isKeyPressed(32) && !isKeyPressed(262144)) {
                                if (player.finished && !player.paused
                                        && (Game.screen.isKeyDown(32) || Game.screen.isKeyDown(262144))) {
                                    player.nextMode = 4;
                                }
                                break;
                            }
                            player.nextMode = 4;
                            break;
                        }
                        // A miss ends the chain: hold 1 tick for type 4 or none for type 5, and
                        // the strike count resets.
                        player.setHold(player.type == 4 ? 1 : 0);
                        player.strikeCount = 0;
                        break;
                    // Mode 4 repeats mode 3's hits, but grounded hits score only while hitChain is
                    // 3 or less.
                    case 4:
                        if (!player.finished && !player.paused) {
                            for (int i = 0; i < count; i++) {
                                if (Game.screen.fighters[i] != null) {
                                    if (Game.screen.fighters[i].mode >= 10 && Game.screen.fighters[i].mode != 9999) {
                                        if (Game.screen.fighters[i].mode == 14) {
                                            if (player.collidesWith(Game.screen.fighters[i], true)) {
                                                Game.screen.score += 100 + 10 * Math.max(0, player.strikeCount - 1);
                                                player.strikeCount = Math.min(999, player.strikeCount + 1);
                                                player.hurt = true;
                                                Game.screen.fighters[i].heldInAir = true;
                                                Game.screen.fighters[i].takeDamage(Game.screen.side == 0 ? 20 : 15, false);
                                                player.setHold(3);
                                            } else {
                                                Game.screen.fighters[i].heldInAir = false;
                                            }
                                        }
                                    } else if (player.collidesWith(Game.screen.fighters[i], false)) {
                                        player.strikeCount = Math.min(999, player.strikeCount + 1);
                                        player.hurt = true;
                                        Game.screen.fighters[i].approachY(player);
                                        Game.screen.fighters[i].hitChain++;
                                        if (Game.screen.fighters[i].hitChain > 3) {
                                            if (Game.screen.fighters[i].type != 27 && Game.screen.fighters[i].health > 0) {
                                                Game.screen.fighters[i].setState(3);
                                            }
                                        } else {
                                            Game.screen.score += 100 + 10 * Math.max(0, player.strikeCount - 1);
                                            Game.screen.fighters[i].setState(9);
                                            Game.screen.fighters[i].takeDamage(Game.screen.side == 0 ? 20 : 15, false);
                                        }
                                        player.setHold(3);
                                    }
                                }
                            }
                            player.checkHits();
                        }
                        if (player.hurt) {
                            if (!isKeyPressed(32) && !isKeyPressed(262144)) {
                                if (player.finished && !player.paused
                                        && (Game.screen.isKeyDown(32) || Game.screen.isKeyDown(262144))) {
                                    player.nextMode = 5;
                                }
                                break;
                            }
                            player.nextMode = 5;
                            break;
                        }
                        player.setHold(player.type == 4 ? 1 : 0);
                        player.strikeCount = 0;
                        break;
                    // Mode 5 sends every grounded fighter it hits to state 10, whatever its
                    // hitChain.
                    case 5:
                        if (!player.finished && !player.paused) {
                            for (int i = 0; i < count; i++) {
                                if (Game.screen.fighters[i] != null) {
                                    if (Game.screen.fighters[i].mode >= 10 && Game.screen.fighters[i].mode != 9999) {
                                        if (Game.screen.fighters[i].mode == 14) {
                                            if (player.collidesWith(Game.screen.fighters[i], true)) {
                                                Game.screen.score += 100 + 10 * Math.max(0, player.strikeCount - 1);
                                                player.strikeCount = Math.min(999, player.strikeCount + 1);
                                                player.hurt = true;
                                                Game.screen.fighters[i].heldInAir = true;
                                                Game.screen.fighters[i].takeDamage(Game.screen.side == 0 ? 20 : 15, false);
                                                player.setHold(3);
                                            } else {
                                                Game.screen.fighters[i].heldInAir = false;
                                            }
                                        }
                                    } else if (player.collidesWith(Game.screen.fighters[i], false)) {
                                        player.strikeCount = Math.min(999, player.strikeCount + 1);
                                        player.hurt = true;
                                        Game.screen.fighters[i].approachY(player);
                                        Game.screen.fighters[i].hitChain++;
                                        Game.screen.score += 100 + 10 * Math.max(0, player.strikeCount - 1);
                                        Game.screen.fighters[i].setState(10);
                                        Game.screen.fighters[i].takeDamage(Game.screen.side == 0 ? 20 : 15, false);
                                        player.setHold(3);
                                    }
                                }
                            }
                            player.checkHits();
                        }
                        if (player.hurt) {
                            if (!isKeyPressed(32) && !isKeyPressed(262144)) {
                                if (player.finished && !player.paused
                                        && (Game.screen.isKeyDown(32) || Game.screen.isKeyDown(262144))) {
                                    player.nextMode = 6;
                                }
                                break;
                            }
                            player.nextMode = 6;
                            break;
                        }
                        player.strikeCount = 0;
                        break;
                    // Mode 6 ends the chain: airborne targets go to state 15, placed 15 px from
                    // the hero; grounded ones to state 14. hitChain resets and the hero holds 6
                    // ticks. The airborne test is mode above 10 here, so mode 10 fighters count as
                    // grounded.
                    case 6:
                        if (!player.finished && !player.paused) {
                            for (int i = 0; i < count; i++) {
                                if (Game.screen.fighters[i] != null) {
                                    if (Game.screen.fighters[i].mode > 10 && Game.screen.fighters[i].mode != 9999) {
                                        if (Game.screen.fighters[i].mode == 14) {
                                            if (player.collidesWith(Game.screen.fighters[i], true)) {
                                                Game.screen.fighters[i].facing = 4 - player.facing;
                                                player.strikeCount = Math.min(999, player.strikeCount + 1);
                                                player.hurt = true;
                                                Game.screen.score += 100 + 10 * Math.max(0, player.strikeCount - 1);
                                                Game.screen.fighters[i].x = player.facing == 1 ? player.x - 15 : player.x + 15;
                                                Game.screen.fighters[i].setState(15);
                                                Game.screen.fighters[i].takeDamage(Game.screen.side == 0 ? 20 : 15, false);
                                                Game.screen.fighters[i].heldInAir = false;
                                                player.setHold(6);
                                            } else {
                                                Game.screen.fighters[i].heldInAir = false;
                                            }
                                            Game.screen.fighters[i].hitChain = 0;
                                        }
                                    } else if (player.collidesWith(Game.screen.fighters[i], false)) {
                                        Game.screen.score += 100 + 10 * Math.max(0, player.strikeCount - 1);
                                        Game.screen.fighters[i].facing = 4 - player.facing;
                                        player.strikeCount = Math.min(999, player.strikeCount + 1);
                                        player.hurt = true;
                                        Game.screen.fighters[i].approachY(player);
                                        Game.screen.fighters[i].setState(14);
                                        Game.screen.fighters[i].takeDamage(Game.screen.side == 0 ? 20 : 15, false);
                                        Game.screen.fighters[i].hitChain = 0;
                                        player.setHold(6);
                                    }
                                }
                            }
                            player.checkHits();
                        }
                        // At frame 1 with 4 hold ticks left, a shadow on animation 1 is placed 30
                        // px back from the hero.
                        if (player.frameIndex == 1 && player.getHoldTicks() == 4) {
                            if (player.shadow != null) {
                                if (player.shadow.animId != 1) {
                                    player.shadow = null;
                                    System.gc();
                                } else {
                                    player.shadow.frameIndex = 0;
                                }
                            }
                            if (player.shadow == null) {
                                player.shadow = new Sprite(34, 1);
                            }
                            player.homeX = player.x + (player.facing == 1 ? -30 : 30);
                            player.homeY = player.y;
                        }
                        if (!player.hurt) {
                            player.strikeCount = 0;
                        }
                        break;
                    // Mode 7 moves forward every frame. At frame 1 it places a shadow 30 px back
                    // and 25 or 35 px up, hits standing and mode 14 fighters for 40 (35 on side 1)
                    // into state 13, and holds 2 ticks; frame 2 holds 4 after a hit.
                    case 7:
                        player.moveInDirection(player.facing, player.stepX, 0, false, -1);
                        if (player.frameIndex == 1) {
                            if (player.shadow != null) {
                                if (player.shadow.animId != 0) {
                                    player.shadow = null;
                                } else {
                                    player.shadow.update();
                                }
                            }
                            if (player.shadow == null) {
                                player.shadow = new Sprite(34, 0);
                            }
                            player.homeX = player.x + (player.facing == 1 ? -30 : 30);
                            player.homeY = player.y - (player.type == 5 ? 25 : 35);
                            for (int i = 0; i < count; i++) {
                                if (Game.screen.fighters[i] != null) {
                                    if (Game.screen.fighters[i].mode < 11) {
                                        if (player.collidesWith(Game.screen.fighters[i], false)) {
                                            Game.screen.score += 5 + 10 * Math.max(0, player.strikeCount - 1);
                                            Game.screen.fighters[i].facing = 4 - player.facing;
                                            Game.screen.fighters[i].setState(13);
                                            Game.screen.fighters[i].takeDamage(Game.screen.side == 0 ? 40 : 35, false);
                                            player.setHold(4);
                                            player.strikeCount = Math.min(999, player.strikeCount + 1);
                                            player.hurt = true;
                                            Game.screen.fighters[i].hitChain = 0;
                                        }
                                    } else if (Game.screen.fighters[i].mode == 14
                                            && player.collidesWith(Game.screen.fighters[i], true)) {
                                        Game.screen.score += 5 + 10 * Math.max(0, player.strikeCount - 1);
                                        Game.screen.fighters[i].facing = 4 - player.facing;
                                        Game.screen.fighters[i].setState(13);
                                        Game.screen.fighters[i].takeDamage(Game.screen.side == 0 ? 40 : 35, false);
                                        player.setHold(4);
                                        player.strikeCount = Math.min(999, player.strikeCount + 1);
                                        player.hurt = true;
                                        Game.screen.fighters[i].hitChain = 0;
                                    }
                                }
                            }
                            player.checkHits();
                            player.setHold(2);
                        }
                        if (player.frameIndex == 2) {
                            player.setHold(!player.hurt ? 2 : 4);
                        }
                        if (!player.hurt) {
                            player.strikeCount = 0;
                        }
                        break;
                    case 8:
                        // Mode 8 lunges in action's direction at twice normal speed for 60 or 50
                        // damage. With a hit it returns to mode 0 once blinkTimer is 0.
                        player.setPaused(player.blinkTimer == 0 ? 1 : 0);
                        if (player.frameIndex == 0) {
                            switch (player.action) {
                            case 0:
                            case 2:
                                player.moveInDirection(player.action, 0, player.stepY << 1, false, -1);
                                break;
                            case 1:
                            case 3:
                                player.moveInDirection(player.action, player.stepX << 1, 0, false, -1);
                                break;
                            default:
                                break;
                            }
                            for (int i = 0; i < count; i++) {
                                if (Game.screen.fighters[i] != null) {
                                    if (Game.screen.fighters[i].mode < 11) {
                                        if (player.collidesWith(Game.screen.fighters[i], false)) {
                                            Game.screen.score += 5 + 10 * Math.max(0, player.strikeCount - 1);
                                            Game.screen.fighters[i].facing = 4 - player.facing;
                                            Game.screen.fighters[i].setState(13);
                                            Game.screen.fighters[i].takeDamage(Game.screen.side == 0 ? 60 : 50, false);
                                            player.strikeCount = Math.min(999, player.strikeCount + 1);
                                            player.hurt = true;
                                            Game.screen.fighters[i].hitChain = 0;
                                        }
                                    } else if (Game.screen.fighters[i].mode == 14
                                            && player.collidesWith(Game.screen.fighters[i], true)) {
                                        Game.screen.score += 5 + 10 * Math.max(0, player.strikeCount - 1);
                                        Game.screen.fighters[i].facing = 4 - player.facing;
                                        Game.screen.fighters[i].setState(13);
                                        Game.screen.fighters[i].takeDamage(Game.screen.side == 0 ? 60 : 50, false);
                                        player.strikeCount = Math.min(999, player.strikeCount + 1);
                                        player.hurt = true;
                                        Game.screen.fighters[i].hitChain = 0;
                                    }
                                }
                            }
                            player.checkHits();
                        }
                        if (!player.hurt) {
                            player.strikeCount = 0;
                            break;
                        }
                        if (player.blinkTimer == 0) {
                            player.changeState(0);
                        }
                        break;
                    // Modes 9 and 10 hold 2 ticks at their end and then return to mode 0.
                    case 9:
                    case 10:
                        if (player.finished && !player.paused) {
                            player.setHold(2);
                            player.nextMode = 0;
                        }
                        break;
                    case 11:
                        player.update();
                        break;
                    case 12:
                        if (player.finished && !player.paused) {
                            player.changeState(0);
                        }
                        break;
                    // Modes 13 and 15 play out a knockback; at phase 4 with no wait left the hero
                    // gets up (mode 12) or stays down (mode 11) by health.
                    case 13:
                        player.speed = 40;
                        player.updateWindup();
                        if (player.phase == 4 && player.waitTimer == 0) {
                            if (player.health > 0) {
                                player.changeState(12);
                                break;
                            }
                            player.changeState(11);
                        }
                        break;
                    case 15:
                        player.updateDash(2, 28, 10, 3, 15);
                        if (player.phase == 4 && player.waitTimer == 0) {
                            if (player.health > 0) {
                                player.changeState(12);
                                break;
                            }
                            player.changeState(11);
                        }
                        break;
                    // Mode 16 is the stage entrance set by loadStage: walk down to 143 px below
                    // the camera top, then forward until 32 px past minX, then mode 0 with the
                    // camera following again. Stage 9 also starts propSprite4 here.
                    case 16:
                        if (player.y < Game.screen.camera.y + 143) {
                            player.moveInDirection(2, 0, player.stepY, false, -1);
                        } else if (player.x < player.minX + 32) {
                            player.moveInDirection(player.facing, player.stepX, 0, false, -1);
                        } else {
                            if (Game.stage == 9) {
                                Game.screen.propSprite4.setPaused(0);
                            }
                            player.changeState(0);
                            Game.screen.mode = 0;
                        }
                        player.update();
                        break;
                    // Mode 17 pauses the hero while the boss is in sub-state 1 or 2 and releases
                    // it at 0.
                    case 17:
                        switch (Game.screen.boss.subState) {
                        case 0:
                            player.setPaused(0);
                            break;
                        case 1:
                        case 2:
                            player.setPaused(1);
                            break;
                        default:
                            break;
                        }
                        break;
                    default:
                        break;
                    }
                    // Keys '7' (128) and '9' (512) call setActionState(1, 7) or (3, 7). In mode 2
                    // they restart mode 8 in action's direction with a fresh after-image
                    // instead.
                    if (!player.fleeing && Game.screen.introPhase >= 5 && player.mode <= 10) {
                        if (isKeyPressed(128)) {
                            if (player.mode == 2) {
                                player.setActionState(player.action, 8);
                                if (player.shadow != null) {
                                    if (player.shadow.animId != 3) {
                                        player.shadow = null;
                                        System.gc();
                                    } else {
                                        player.shadow.frameIndex = 0;
                                    }
                                }
                                if (player.shadow == null) {
                                    player.shadow = new Sprite(34, 3);
                                }
                                player.homeX = player.x;
                                player.homeY = player.y;
                            } else {
                                player.setActionState(1, 7);
                            }
                        } else if (isKeyPressed(512)) {
                            if (player.mode == 2) {
                                player.setActionState(player.action, 8);
                                if (player.shadow != null) {
                                    if (player.shadow.animId != 3) {
                                        player.shadow = null;
                                        System.gc();
                                    } else {
                                        player.shadow.frameIndex = 0;
                                    }
                                }
                                if (player.shadow == null) {
                                    player.shadow = new Sprite(34, 3);
                                }
                                player.homeX = player.x;
                                player.homeY = player.y;
                            } else {
                                player.setActionState(3, 7);
                            }
                        }
                        // Movement and attacks need no hold ticks left, a mode below 9 or equal to
                        // 16, and no blink unless shaking.
                        if (player.getHoldTicks() == 0 && (player.mode < 9 || player.mode == 16)
                                && (player.blinkTimer == 0 || player.shaking)) {
                            switch (player.mode) {
                            case 0:
                            case 1:
                            case 2:
                                // With no key held, mode 2 gets 8 frames of coasting in its
                                // current direction, counted by pendingAction; once that reaches 0
                                // the hero goes idle facing horizontalFacing.
                                if (keyState[0] == 0) {
                                    if (player.mode == 2 && player.pendingAction == -1) {
                                        player.pendingAction = 8;
                                    }
                                    if (player.pendingAction <= 0) {
                                        player.setActionState(player.horizontalFacing, 0);
                                    }
                                    if (player.pendingAction > 0) {
                                        player.pendingAction = Math.max(0, player.pendingAction - 1);
                                        switch (player.action) {
                                        case 0:
                                        case 2:
                                            player.moveInDirection(player.action, 0, player.stepY, false, -1);
                                            break;
                                        case 1:
                                        case 3:
                                            player.moveInDirection(player.action, player.stepX, 0, false, -1);
                                            break;
                                        default:
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // Held directions pick the action and move one step: up and down
                                // by stepY, left and right by stepX.
                                if (Game.screen.isKeyDown(4100)) {
                                    player.selectAttack(0);
                                    player.moveInDirection(player.action, 0, player.stepY, false, -1);
                                    break;
                                }
                                if (Game.screen.isKeyDown(16640)) {
                                    player.selectAttack(2);
                                    player.moveInDirection(player.action, 0, player.stepY, false, -1);
                                    break;
                                }
                                if (Game.screen.isKeyDown(32784)) {
                                    player.selectAttack(1);
                                    player.moveInDirection(player.action, player.stepX, 0, false, -1);
                                    break;
                                }
                                if (Game.screen.isKeyDown(8256)) {
                                    player.selectAttack(3);
                                    player.moveInDirection(player.action, player.stepX, 0, false, -1);
                                    break;
                                }
                                // Without attack held, fresh '7' or '9' presses are checked again
                                // here.
                                if (!Game.screen.isKeyDown(32) && !Game.screen.isKeyDown(262144)) {
                                    if (isKeyPressed(128)) {
                                        if (player.mode == 2) {
                                            player.setActionState(player.action, 8);
                                            if (player.shadow != null) {
                                                if (player.shadow.animId != 3) {
                                                    player.shadow = null;
                                                    System.gc();
                                                } else {
                                                    player.shadow.frameIndex = 0;
                                                }
                                            }
                                            if (player.shadow == null) {
                                                player.shadow = new Sprite(34, 3);
                                            }
                                            player.homeX = player.x;
                                            player.homeY = player.y;
                                            break;
                                        }
                                        player.setActionState(1, 7);
                                        break;
                                    }
                                    if (isKeyPressed(512)) {
                                        if (player.mode == 2) {
                                            player.setActionState(player.action, 8);
                                            if (player.shadow != null) {
                                                if (player.shadow.animId != 3) {
                                                    player.shadow = null;
                                                    System.gc();
                                                } else {
                                                    player.shadow.frameIndex = 0;
                                                }
                                            }
                                            if (player.shadow == null) {
                                                player.shadow = new Sprite(34, 3);
                                            }
                                            player.homeX = player.x;
                                            player.homeY = player.y;
                                            break;
                                        }
                                        player.setActionState(3, 7);
                                    }
                                    break;
                                }
                                // Attack held, '5' or code 5: the combo starts in mode 3.
                                player.setActionState(player.action, 3);
                                break;
                            default:
                                break;
                            }
                        }
                    }
                    // Each frame ends by syncing the mirror flag and counting hold ticks; a
                    // finished animation in modes up to 10 moves to the queued mode or back to 0.
                    player.setMirrored(player.facing == 1);
                    player.tickHold();
                    if (player.finished && !player.paused) {
                        if (player.mode > 10) {
                            break heroUpdate;
                        }
                        if (player.nextMode != -1) {
                            player.changeState(player.nextMode);
                        } else {
                            player.changeState(0);
                        }
                    }
                    // The shadow is dropped when its animation ends.
                    if (player.shadow != null && player.shadow.finished) {
                        player.shadow = null;
                    }
                }
            }
        }
        sprites.addElement(hero);
        // Depth sort by foot position
        int size = sprites.size();
        // Selection sort: after pass i1 the element at i1 has the smallest originY of the rest, so
        // sprites lower on screen come later in the list.
        for (int i1 = 0; i1 < size; i1++) {
            Sprite first = (Sprite) sprites.elementAt(i1);
            for (int i2 = i1 + 1; i2 < size; i2++) {
                Sprite other = (Sprite) sprites.elementAt(i2);
                if (other.originY < first.originY) {
                    Sprite swapped = (Sprite) sprites.elementAt(i1);
                    sprites.setElementAt(sprites.elementAt(i2), i1);
                    sprites.setElementAt(swapped, i2);
                    first = (Sprite) sprites.elementAt(i1);
                }
            }
        }
    }

    /**
     * Tiles the stage's background image across the level width at y 110 - camera.y, drawing only
     * tiles near the view; stages 3 and 4 add an overlay tiled the same way from y -camera.y.
     * Images load on first use.
     */
    private void drawBackground(int stage) {
        int image = 0;
        switch (stage) {
        case 0:
            image = 29;
            break;
        case 1:
            image = 49;
            break;
        case 2:
            image = 23;
            break;
        case 3:
            image = 20;
            break;
        case 4:
            image = 15;
            break;
        case 5:
            image = 11;
            break;
        case 6:
            image = 90;
            break;
        case 7:
            image = 11;
            break;
        case 8:
            image = 91;
            break;
        case 10:
            image = 92;
            break;
        case 11:
            image = 3;
            break;
        case 12:
            image = 1;
            break;
        case 13:
            image = 7;
            break;
        default:
            break;
        }
        if (Game.images[image] == null) {
            Game.loadImage(image);
        }
        int width = Game.images[image].getWidth();
        // One tile more than the width needs, so a 100 px image over 520 px gives 6 tiles.
        int tiles = levelWidths[stage] / width + 1;
        int offset = 0;
        for (int i = 0; i < tiles; i++) {
            // Only tiles whose left edge is within one tile width of the view are drawn.
            if (i * width >= camera.x - width && i * width <= camera.x + width + camera.width) {
                drawGraphics.drawImage(Game.images[image], -camera.x + offset, 110 - camera.y, Graphics.TOP | Graphics.LEFT);
            }
            offset += width;
        }
        int overlay = -1;
        switch (stage) {
        case 3:
            overlay = 19;
            break;
        case 4:
            overlay = 13;
            break;
        default:
            break;
        }
        if (overlay > 0) {
            if (Game.images[overlay] == null) {
                Game.loadImage(overlay);
            }
            int overlayWidth = Game.images[overlay].getWidth();
            int overlayTiles = levelWidths[stage] / overlayWidth + 1;
            int overlayOffset = 0;
            for (int i = 0; i < overlayTiles; i++) {
                if (i * overlayWidth >= camera.x - overlayWidth
                        && i * overlayWidth <= camera.x + overlayWidth + camera.width) {
                    drawGraphics.drawImage(Game.images[overlay], -camera.x + overlayOffset, -camera.y, Graphics.TOP | Graphics.LEFT);
                }
                overlayOffset += overlayWidth;
            }
        }
    }

    /**
     * Builds stage Game.stage: resets flags and per-stage state, creates camera and bounds,
     * allocates fighters, pickups and wave flags, places spawnData objects and the hero, creates
     * the stage sprites, sets up the banner and song, and autosaves on every stage after the
     * first.
     */
    private void loadStage() {
        resetFlags();
        bufferImage = null;
        clearBlinkPending = true;
        clearBlinkTicks = 0;
        busy = false;
        targetMaxHealth = -1;
        hero.strikeCount = 0;
        clearSprites();
        hero.ally = null;
        bossDefeated = false;
        boss = null;
        stageCleared = false;
        Game.time = 0L;
        // Starts at 1, so stage 9's first multiple-of-48 test waits for tick 48 instead of firing
        // at once.
        idleTicks = 1L;
        camera = new Rect(0, 0, 208, 176);
        focus = new Rect(camera.width >> 1, camera.height >> 1);
        levelBounds = new Rect();
        levelBounds.x = 0;
        levelBounds.y = 0;
        // Level width minus view width: 312 on stage 0 and 0 on stage 9, where the camera cannot
        // scroll.
        levelBounds.width = Math.max(0, levelWidths[Game.stage] - camera.width);
        levelBounds.height = 0;
        moveCamera(focus.x, focus.y);
        fighters = null;
        fighters = new Fighter[100];
        pickups = null;
        pickups = new Fighter[10];
        waveReleased = null;
        // Wave flags for every stage are sized from waveCodes, though only the current stage's row
        // is used.
        waveReleased = new boolean[waveCodes.length][];
        waveIndex = 0;
        for (int i = 0; i < waveReleased.length; i++) {
            waveReleased[i] = new boolean[waveCodes[i].length];
        }
        spawnCount = 0;
        GameScreen.clearKeys();
        stageSprite = null;
        propSprite1 = null;
        propSprite2 = null;
        propSprite3 = null;
        propSprite4 = null;
        propSprite5 = null;
        System.gc();
        // The spawnData row length divided by 4 gives the object count.
        for (int i = 0; i < spawnData[Game.stage].length >> 2; i++) {
            pickups[i] = new Fighter(spawnData[Game.stage][i << 2], 0, spawnData[Game.stage][(i << 2) + 3]);
            pickups[i].resetState(0);
            pickups[i].setPosition(spawnData[Game.stage][(i << 2) + 1], spawnData[Game.stage][(i << 2) + 2]);
            sprites.addElement(pickups[i]);
        }
        // The hero enters above the middle of stage 9's room, elsewhere 30 px left of the view,
        // and walks in through mode 16.
        if (Game.stage == 9) {
            hero.setPosition(camera.x + 104, 88);
        } else {
            hero.setPosition(camera.x - 30, 143);
        }
        hero.setActionState(3, 16);
        switch (Game.stage) {
        case 0:
            stageSprite = new Sprite(8, 0);
            propSprite1 = new Sprite(7, 0);
            propSprite2 = new Sprite(21, 0);
            propSprite3 = new Sprite(22, 0);
            propSprite4 = new Sprite(23, 0);
            propSprite5 = new Sprite(24, 0);
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 6:
            // Sprite sets by stage: stage + 8 for stages 1..4 and 6, stage + 7 for 8 and 10..12.
            stageSprite = new Sprite(Game.stage + 8, 0);
            break;
        case 5:
        case 7:
            propSprite1 = new Sprite(13, 1);
            stageSprite = new Sprite(13, 0);
            break;
        case 8:
        case 10:
        case 11:
        case 12:
            stageSprite = new Sprite(Game.stage + 8 - 1, 0);
            break;
        case 9:
            propSprite1 = new Sprite(16, 2);
            propSprite2 = new Sprite(16, 1);
            propSprite3 = new Sprite(16, 3);
            propSprite4 = new Sprite(16, 4);
            propSprite5 = new Sprite(6, 0);
            propSprite1.setPaused(1);
            propSprite2.setPaused(1);
            propSprite4.setPaused(1);
            stageSprite = new Sprite(16, 0);
            // Stage 9 keeps a type 28 fighter in the last slot from the start.
            fighters[99] = new Fighter(28, 0, 2);
            fighters[99].setPosition(88, 176);
            sprites.addElement(fighters[99]);
            break;
        case 13:
            stageSprite = new Sprite(20, 0);
            propSprite1 = new Sprite(20, 1);
            propSprite2 = new Sprite(20, 2);
            break;
        default:
            break;
        }
        // Full health at the first stage of each chapter, the ones named 1-1, 2-1, 3-1, 4-1 and
        // 5-1.
        if (Game.stage == 0 || Game.stage == 3 || Game.stage == 5
                || Game.stage == 8 || Game.stage == 11) {
            hero.health = hero.maxHealth;
        }
        loading = false;
        levelName = levelNames[Game.stage];
        // The banner text starts fully off the left edge.
        levelNameX = -(Game.font.stringWidth(levelName) >> 1);
        levelNameY = Game.layout[11] + Game.layout[7] / 2;
        introPhase = 0;
        bannerHeight = 0;
        hero.fleeing = false;
        // Song 1, 0 or 2, by stage.
        switch (Game.stage) {
        case 0:
        case 1:
        case 7:
        case 8:
        case 9:
        case 13:
            playSound(1, -1);
            break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 10:
        case 12:
            playSound(0, -1);
            break;
        case 11:
            playSound(2, -1);
            break;
        default:
            break;
        }
        // Later stages skip the tutorial and autosave the stage just entered with the current
        // score and health.
        if (Game.stage > 0) {
            flags[1] = true;
            hintStep = 3;
            saveOrLoad(true);
        }
    }

    /**
     * Cutscene update: moves sprites given a target by placeSprite(..., true), clearing Music when
     * one arrives, advances every sprite, then steps the active fade.
     */
    private void updateLayer() {
        for (int i = 0; i < layerCount; i++) {
            if (layerSprites[i].mode == 97 && layerSprites[i].moveTowardTarget()) {
                Music.clear();
            }
            layerSprites[i].update();
        }
        switch (layerState) {
        case 0:
            // Fade between grayscale and color
            if (layerActive && fadeMode == 1 && fadeStep <= 10) {
                for (int i = 0; i < layerPixelCount; i++) {
                    int source = layerPixels[0][i];
                    // Grey value (3r + 6g + b) / 20: the weights total 10, so white gives 127,
                    // half brightness.
                    int gray = ((source >> 16 & 0xff) * 3 + (source >> 8 & 0xff) * 6 + (source & 0xff)) / 20;
                    int red = source >> 16 & 0xff;
                    int green = source >> 8 & 0xff;
                    int blue = source & 0xff;
                    // Weight 10 is full colour and 0 grey. With r 200, grey 100 and weight 4, the
                    // channel is 100 + 100 * 4 / 10 = 140.
                    int weight = fadeIn ? 10 - fadeStep : fadeStep;
                    layerRgb[i] = gray + (red - gray) * weight / 10 << 16 | gray + (green - gray) * weight / 10 << 8
                            | gray + (blue - gray) * weight / 10;
                }
                if (++fadeStep > 10) {
                    Music.clear();
                    // Fading back to colour ends by turning the effect off, so the live sprites
                    // show again.
                    if (!fadeIn) {
                        fadeMode = 0;
                    }
                }
            }
            // Cross-fade between the two captured images
            if (layerActive && fadeMode == 2) {
                if (fadeStep <= 10) {
                    for (int i = 0; i < layerPixelCount; i++) {
                        int from = layerPixels[0][i];
                        int to = layerPixels[1][i];
                        // Each channel is (from * step + to * (10 - step)) / 10, so step 0 shows
                        // capture 1 and step 10 capture 0.
                        layerRgb[i] = ((from & 0xff0000) * fadeStep + (to & 0xff0000) * (10 - fadeStep)) / 10 & 0xff0000
                                | ((from & 0xff00) * fadeStep + (to & 0xff00) * (10 - fadeStep)) / 10 & 0xff00
                                | ((from & 0xff) * fadeStep + (to & 0xff) * (10 - fadeStep)) / 10 & 0xff;
                    }
                    // Music.clear runs after the last step, as in the grey fade.
                    if (++fadeStep > 10) {
                        Music.clear();
                    }
                }
                break;
            }
            return;
        default:
            break;
        }
    }

    /**
     * Random star positions kept 10 px from the left, 5 px from the top and clear of the lower 35
     * px, each a grey of brightness from Game.randomRange(180, 255).
     */
    private void initStars() {
        for (int i = 0; i < starCount; i++) {
            starData[i * 3] = Game.randomRange(10, layerWidth - 20);
            starData[i * 3 + 1] = Game.randomRange(5, layerHeight - 35);
            int k = Game.randomRange(180, 255);
            starData[i * 3 + 2] = k << 16 | k << 8 | k;
        }
    }

    /**
     * Dark blue sky (0x000820) with each star as one pixel.
     */
    private void drawLayer(Graphics g) {
        g.setColor(2080);
        g.fillRect(0, 0, layerWidth, layerHeight);
        for (int i = 0; i < starCount; i++) {
            g.setColor(starData[i * 3 + 2]);
            g.fillRect(starData[i * 3], starData[i * 3 + 1], 1, 1);
        }
    }

    /**
     * Skips or ends the cutscene: closes the dialog, stops Music, frees the layer and returns to
     * the main menu through a transition.
     */
    final void resetScene() {
        closeText(1);
        Music.stop();
        clearSprites();
        if (layerState == 0) {
            changeState(5, 2);
        }
    }

    /**
     * Frees the cutscene; layerCount 0 turns the sprite setters into no-ops, and a null
     * layerGraphics stops paint from drawing it.
     */
    private void clearSprites() {
        for (int i = 0; i < layerCount; i++) {
            layerSprites[i] = null;
        }
        layerSprites = null;
        layerCount = 0;
        layerImage = null;
        layerGraphics = null;
    }

    /**
     * These setters ignore indices out of range, including every index once the cutscene is freed.
     */
    final void setSpriteVisible(int i, boolean visible) {
        if (i >= 0 && i < layerCount) {
            layerSprites[i].visible = visible;
        }
    }

    /**
     * With move set, the sprite walks to (x, y) at speed through mode 97 in updateLayer; otherwise
     * it jumps there.
     */
    final void placeSprite(int i, int x, int y, int speed, boolean move) {
        if (i >= 0 && i < layerCount) {
            if (move) {
                layerSprites[i].targetX = x;
                layerSprites[i].targetY = y;
                layerSprites[i].mode = 97;
                layerSprites[i].speed = speed;
                return;
            }
            layerSprites[i].x = x;
            layerSprites[i].y = y;
        }
    }

    final void setSpriteFrame(int i, int animation) {
        if (i >= 0 && i < layerCount) {
            layerSprites[i].setAnimation(animation);
        }
    }

    /**
     * Renders the cutscene into layerImage and copies the region (x, y, width, height): kind 1
     * fills slot 1, others slot 0, and kind 2 stops after sprite 0. The copy also becomes
     * layerRgb, so the first faded frame matches the capture.
     */
    final void captureLayer(int x, int y, int width, int height, int kind) {
        int slot = kind == 1 ? 1 : 0;
        blitX = x;
        blitY = y;
        blitW = width;
        blitH = height;
        layerPixelCount = blitW * blitH;
        layerRgb = new int[layerPixelCount];
        layerPixels[slot] = new int[layerPixelCount];
        savedGraphics = drawGraphics;
        drawGraphics = layerGraphics;
        drawLayer(drawGraphics);
        for (int i = 0; i < layerCount; i++) {
            layerSprites[i].render(layerSprites[i].x, layerSprites[i].y);
            if (kind == 2 && i == 0) {
                break;
            }
        }
        drawGraphics = savedGraphics;
        savedGraphics = null;
        layerImage.getRGB(layerPixels[slot], 0, blitW, blitX, blitY, blitW, blitH);
        System.arraycopy(layerPixels[slot], 0, layerRgb, 0, layerPixelCount);
        layerActive = true;
    }

    /**
     * Drops both captures and the output buffer and turns fades off; startFade and startBlend do
     * nothing until the next capture.
     */
    final void releaseCaptures() {
        layerRgb = null;
        layerPixels[0] = null;
        layerPixels[1] = null;
        layerActive = false;
        fadeMode = 0;
        layerPixelCount = 0;
        blitH = 0;
        blitW = 0;
        blitY = 0;
        blitX = 0;
    }

    /**
     * Ignored until captureLayer has captured a region. true runs colour to gray; false runs gray
     * back to colour.
     */
    static void startFade(boolean toGray) {
        if (!layerActive) {
            return;
        }
        fadeIn = toGray;
        fadeStep = 0;
        fadeMode = 1;
    }

    /**
     * Starts the cross-fade from capture 1 to capture 0 over 11 steps; ignored with no capture.
     */
    static void startBlend() {
        if (!layerActive) {
            return;
        }
        fadeStep = 0;
        fadeMode = 2;
    }

    /**
     * Stops drawing layerRgb over the cutscene.
     */
    static void stopFade() {
        fadeMode = 0;
    }

    /**
     * Steps volumeLevel within 0..8 and applies level * 12 to the player while a valid song is
     * current.
     */
    private void adjustVolume(boolean up) {
        if (up) {
            volumeLevel = Math.min(8, volumeLevel + 1);
        } else {
            volumeLevel = Math.max(0, volumeLevel - 1);
        }
        if (currentSong >= 0 && currentSong < songCount) {
            ((VolumeControl) ((Controllable) bgmPlayer).getControl("VolumeControl")).setLevel(volumeLevel * 12);
        }
    }

    /**
     * Plays song 0..2, repeating. A different song closes the old player first, and a new player
     * is created, realized and listened to when none exists. With music off it stops instead. Any
     * exception marks musicFailed but still records the song for a retry.
     */
    final void playSound(int song, int looping) {
        if (!musicFailed && musicReady) {
            try {
                if (song < 0 || song >= songCount) {
                    return;
                }
                if (song != lastSong && lastSong >= 0) {
                    stopMusic();
                }
                if (bgmPlayer == null) {
                    bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream(
                            "/res/date/" + song + ".mid"), "audio/midi");
                    bgmPlayer.realize();
                    bgmPlayer.addPlayerListener(this);
                }
                // playerUpdate restarts the song at every end while loopCount is below 0.
                loopCount = -1;
                if (Game.musicOn && loopCount != 0) {
                    ((VolumeControl) ((Controllable) bgmPlayer).getControl("VolumeControl")).setLevel(volumeLevel * 12);
                    bgmPlayer.prefetch();
                    bgmPlayer.start();
                } else {
                    stopMusic();
                }
                currentSong = song;
                lastSong = song;
            } catch (Exception e) {
                musicFailed = true;
                currentSong = song;
                lastSong = song;
            }
        }
    }

    /**
     * Releases the player. STARTED falls through to deallocate like PREFETCHED, then
     * the player is closed and nulled so the next play recreates it. Nothing happens before a song
     * has been set.
     */
    private void stopMusic() {
        if (bgmPlayer != null && currentSong >= 0) {
            try {
                switch (bgmPlayer.getState()) {
                case Player.STARTED:
                    bgmPlayer.stop();
                case Player.PREFETCHED:
                    bgmPlayer.deallocate();
                    break;
                default:
                    break;
                }
                bgmPlayer.close();
                bgmPlayer = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Restarts the last song; used after pauses and failed playback.
     */
    private void resumeFromHide() {
        playSound(lastSong, -1);
    }

    /**
     * A device-available event sets musicReady, which run uses to retry after a failure.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        try {
            if (event.equals(END_OF_MEDIA)) {
                // A positive loopCount rewinds to the start and counts down; a negative one calls
                // start again with no count.
                if (loopCount > 0) {
                    player.setMediaTime(0L);
                    player.start();
                    loopCount--;
                    return;
                }
                if (loopCount < 0) {
                    player.start();
                    return;
                }
            } else {
                // An error or a lost device blocks playSound until run retries; a lost device also
                // waits for DEVICE_AVAILABLE.
                if (event.equals(ERROR)) {
                    musicFailed = true;
                    return;
                }
                if (event.equals(DEVICE_UNAVAILABLE)) {
                    musicReady = false;
                    musicFailed = true;
                    return;
                }
                if (event.equals(DEVICE_AVAILABLE)) {
                    musicReady = true;
                }
            }
        } catch (Exception e) {
            // A failure inside the handler releases the player and marks the failure.
            stopMusic();
            musicFailed = true;
        }
    }

    /**
     * Releases the current wave once, when the camera is within 50 px of its waveTriggerX entry.
     * Stage 0's first wave at x 40 fires for a camera anywhere from 0 to 90. Waits for the title
     * sequence to end.
     */
    private void checkWaveTrigger() {
        if (introPhase < 5) {
            return;
        }
        if (waveIndex > waveTriggerX[Game.stage].length - 1) {
            return;
        }
        if (Math.abs(camera.x - waveTriggerX[Game.stage][waveIndex]) <= 50
                && !waveReleased[Game.stage][waveIndex]) {
            waveReleased[Game.stage][waveIndex] = true;
            int length = waveCodes[Game.stage][waveIndex].length;
            for (int j = 0; j < length; j++) {
                busy = true;
                // Digits are taken from highest to lowest: 21021 gives type digit 2, variant 1,
                // slot 0, lane 2 and last digit 1.
                spawnFighter(waveCodes[Game.stage][waveIndex][j] / 10000,
                             waveCodes[Game.stage][waveIndex][j] % 10000 / 1000,
                             waveCodes[Game.stage][waveIndex][j] % 1000 / 100,
                             waveCodes[Game.stage][waveIndex][j] % 100 / 10,
                             waveCodes[Game.stage][waveIndex][j] % 10);
            }
            if (length > 0) {
                busy = true;
                // Without a boss, and except on stage 6, the camera is held and the backdrop at
                // the current camera is drawn once into bufferImage; paint copies it instead of
                // rendering the stage sprite while the wave lasts.
                if (boss == null && Game.stage != 6) {
                    mode = 1;
                    savedGraphics = drawGraphics;
                    drawGraphics = bufferGraphics;
                    // The fill matches the backdrop colour paint uses on each stage that takes the
                    // snapshot; stages not listed use black.
                    int color = 0;
                    switch (Game.stage) {
                    case 1:
                    case 2:
                        color = 2097152;
                        break;
                    case 8:
                    case 10:
                        color = 3812887;
                        break;
                    case 11:
                        color = 8438000;
                        break;
                    default:
                        break;
                    }
                    Game.fillRect(0, 0, Game.layout[4], 110, color);
                    stageSprite.setAnimation(0);
                    stageSprite.render(-camera.x, 110);
                    drawGraphics = savedGraphics;
                }
            }
        }
    }

    // Event codes pack type, variant, entry slot, lane and a fifth value as decimal digits.
    private void spawnFighter(int spriteType, int index, int baseX, int lane, int arrayIndex) {
        // Worked example, code 36221. The type is 3 + 24 = 27, and variant 6 becomes -1. Slot 2 is
        // even, so x = -32 - 2 * 90 = -212 relative to the camera, left of the view. Lane is 2,
        // and the last digit gives 1 - 1 = 0 into dropMode. Odd slots start to the right at 240 +
        // 90 * (slot - 1). The call returns silently once every fighter slot has been used this
        // stage.
        if (spawnCount > fighters.length - 1) {
            return;
        }
        spriteType += 24;
        if (index == 6) {
            index = -1;
        }
        int posX;
        if (baseX % 2 == 0) {
            posX = -32 - baseX * 90;
        } else {
            posX = 240 + 90 * (baseX - 1);
        }
        int posY;
        // Lane 3 picks one of the first three LookupTable.values at random; other lanes index it
        // directly.
        if (lane == 3) {
            posY = LookupTable.values[Game.random(3)];
        } else {
            posY = LookupTable.values[lane];
        }
        // The last digit minus 1 becomes dropMode, so 0 gives -1.
        arrayIndex--;
        fighters[spawnCount] = new Fighter(spriteType, 0, index);
        fighters[spawnCount].dropMode = arrayIndex;
        if (index < 0) {
            fighters[spawnCount].targetSide = posX <= -32 ? 3 : 1;
        }
        // On stage 9 every fighter appears at (88, 88).
        if (Game.stage == 9) {
            fighters[spawnCount].setPosition(88, 88);
        } else {
            fighters[spawnCount].setPosition(posX + camera.x, posY);
        }
        // Entries from the left face 3 and entries from the right face 1.
        fighters[spawnCount].horizontalFacing = fighters[spawnCount].facing = posX <= -32 ? 3 : 1;
        spawnCount++;
        System.gc();
    }

    /**
     * Runs only while a boss has health left. After more than 360 frames counted with no
     * fighter below type 30, slots 0..2 are refilled where empty. The new fighters take random
     * types from the wave two before the current one and enter just outside either side of the
     * view.
     */
    private void spawnWaves() {
        if (boss != null) {
            if (boss.health <= 0) {
                return;
            }
            if (!enemyPresent) {
                idleCounter++;
            }
            if (idleCounter > 360) {
                boolean enemy = false;
                for (int i = 0; i < fighters.length; i++) {
                    if (fighters[i] != null && fighters[i].type < 30) {
                        enemy = true;
                    }
                }
                if (enemy) {
                    return;
                }
                // Refills use the wave two before waveIndex, or wave 0 near the start; with
                // waveIndex 3 they draw from wave 1.
                int index = Math.max(0, waveIndex - 2);
                for (int i = 0; i < 3; i++) {
                    if (fighters[i] == null) {
                        int type = waveCodes[Game.stage][index][Game.random(waveCodes[Game.stage][index].length)] / 10000
                                + 24;
                        // dir 1 enters 32 px right of the view and dir 3 enters 32 px left of it.
                        int dir = Game.random(2) == 1 ? 1 : 3;
                        fighters[i] = new Fighter(type, 0, 0);
                        int x = dir == 1 ? camera.x + camera.width + 32 : camera.x - 32;
                        // y is 110 + 10 * Game.random(6), kept at least half the body height below
                        // 110 and at most 176.
                        int y = Math.min(Math.max(110 + Game.random(6) * 10, 110 + fighters[i].bodyHeight / 2), 176);
                        fighters[i].setPosition(x, y);
                        fighters[i].facing = dir;
                        fighters[i].horizontalFacing = dir;
                    }
                }
                idleCounter = 0;
            }
        }
    }

    /**
     * Clears every flag.
     */
    private void resetFlags() {
        for (int i = 0; i < flagCount; i++) {
            flags[i] = false;
        }
    }

    /**
     * Plays the event through Music unless flags holds true at the same index; it does not set the
     * flag.
     */
    final void playEventOnce(int event) {
        if (flags[event]) {
            return;
        }
        Music.playEffect(event);
    }

    /**
     * 1 sets the flag; any other value clears it.
     */
    final void setFlag(int index, int value) {
        flags[index] = value == 1;
    }

    /**
     * Negative ids show animation 7.
     */
    private void setPortrait(int portrait) {
        this.portrait = portrait;
        if (this.portrait <= -1) {
            dialogSprite.setAnimation(7);
            return;
        }
        dialogSprite.setAnimation(this.portrait);
    }

    /**
     * Asks the platform to open the more-games page; a ConnectionNotFoundException is ignored.
     */
    private static void openMoreGame() {
        try {
            ((MIDlet) GMIDlet.instance).platformRequest(moreGameUrl);
        } catch (ConnectionNotFoundException e) {
        }
    }
}
