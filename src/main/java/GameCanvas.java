/*
 * A game screen for the MIDP platform that holds the whole game's state in mutable fields and
 * turns key presses into changes of that state. The integer state picks which branch each key
 * handler runs. In state 0 the handlers drive a MenuScreen and act on the action string it
 * returns. In state 1 they move the player's unit or a free camera over the map. States 110 and
 * 111 belong to an intro step, and state 100 is entered while a level loads. A hint queue collects
 * hint and scroll-text requests, and pending-key counters simulate a two-tick press and release.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Display;

/**
 * Key handlers do not exclude one another: a diagonal key may scroll text, switch an info tab and
 * move the camera in the same call, depending on which flags are set.
 */
public final class GameCanvas extends ScreenCanvas implements Runnable {
    /**
     * Both screen dimensions are read once in the constructor and stored as shorts. borderStyle and
     * offsetX are derived from the width.
     */
    // ===== Screen Dimensions =====
    final short screenHeight;
    int fireKey;
    String message;
    String hintText;
    /**
     * Shared by every instance; it gates drag scrolling and picks which label the title prompt
     * shows.
     */
    static boolean touchEnabled;
    final short screenWidth;
    static boolean touchDown;
    /**
     * Starts at -1, which matches no case in moveDown, moveLeft or onFireKey, so those handlers do
     * nothing until another state is set.
     */
    // ===== Game State =====
    /**
    * Values handled by drawScreen are -1 for the splash, 0 for the menu, 1 for gameplay and 101
    * upwards for the loading screen. Above 101 it also acts as a frame count that drives the
    * loader strip.
    */
    /**
     * Values 0 and 1 are tested in run(): state 1 clears the failed flag, and state 0 with a
     * loaded actor allows the per-frame sleep.
     */
    short state;
    // 0 = menu, 1 = in game
    /**
     * Camera drag step of the last frame; after release it is passed through clampDelta and
     * applied again each frame.
     */
    int deltaX;
    int deltaY;
    /**
     * Steps of the four key codes ('#', a digit three times, then 5) typed so far; -1 is disarmed.
     */
    byte unlockCodeStep;
    byte debugCodeStep;
    byte textCodeStep;
    byte cheatCodeStep;
    byte blinkCounter;
    byte actionRepeat;
    byte fadeLength;
    byte actionState;
    byte bounceOffset;
    byte bounceStep;
    /**
	 * Frames left before a held press latch (menu press, selectPending, dragging) is cleared outside
	 * state 1; it is reset to 3 whenever nothing is latched.
	 */
    byte moveDir;
    byte titleBlink;
    /**
    * Counts white frames still to paint; it only decreases on frames drawn outside the loading
    * screen.
    */
    byte flashTimer2;
    Image background;
    byte audioState;
    short barHeight;
    byte barState;
    short barSpeed;
    short barMinHeight;
    String[] levelEndLines;
    boolean hasSound;
    /**
     * Starts at 25 together with arrowSlide at 0; resetRoundTimer restores both values.
     */
    short roundTime;
    short arrowSlide;
    boolean bonusShown;
    byte arrowPulse;
    boolean gameOver;
    boolean darkBackground;
    boolean running;
    boolean demoMode;
    boolean dialogsOn;
    boolean showHints;
    boolean darkLevel;
    boolean dropPending;
    boolean bossLevel;
    boolean idleFlag;
    /**
     * Set to 2 on every rightward player move.
     */
    byte facing;
    boolean dragging;
    boolean selectPending;
    boolean hasDialogText;
    boolean finished;
    byte attackState;
    boolean turnStart;
    byte chainLength;
    boolean completionHandled;
    byte introStage;
    boolean introSkipped;
    boolean bonusEnabled;
    boolean animationsOn;
    boolean menuHidden;
    boolean autoEndTurn;
    byte pendingStarKey;
    Image headerImage;
    Image imageBuffer;
    short moverChaseTimer;
    boolean compact;
    /**
     * Set the first time the player sprite moves or jumps; never cleared in the shown code.
     */
    boolean playerActed;
    boolean continueAvailable;
    boolean gameComplete;
    boolean nightMode;
    /**
     * While set, getTileProp answers 0 for property 8.
     */
    boolean needsSave;
    boolean inputChanged;
    boolean extraDelayApplied;
    boolean scoreHighlight;
    /**
     * Passed to sleepFrame; any positive value forces the sleep after every frame, whatever the
     * state.
     */
    long lastTickTime;
    Image backdrop;
    TextFont font;
    TextFont dialogFont;
    /**
	 * Static, so every instance shares it; initFonts sets it to the default font's line spacing
	 * only for screen widths 176 to 239.
	 */
    /**
     * Added to the baseline of every banner line in drawTransitionBars.
     */
    static int fontYOffset;
    /**
     * Static reference used by the start_game path to call pauseBriefly.
     */
    /**
     * Shared reference used by updateLoading to call pauseBriefly.
     */
    static GameCanvas instance;
    boolean dialogActive;
    /**
     * Menu actions keep this in the range 0 to graphicsModeCount - 1: "graph++(-)" wraps from the
     * top back to 0, and "graph--" stops at 0.
     */
    /**
     * Raised by the menu token "graph++" but kept below graphicsModeCount, so its range is 0 to
     * graphicsModeCount - 1.
     */
    byte graphicsMode;
    byte graphicsModeCount;
    byte loadedGraphicsMode;
    /**
     * Used in followTargetY as five quarters of its value when placing the vertical target.
     */
    /**
	 * Half the screen height, used as the vertical offset from cameraY to the screen centre.
	 */
    short cullMargin;
    byte flashTimer;
    byte cc2Rows;
    byte llRows;
    byte obgRows;
    boolean interruptPending;
    /**
     * unloadLevel reallocates these three arrays as empty arrays of 17, 28 and 28 slots, so after
     * an unload the arrays exist and only their slots are null.
     */
    Image[] tileSheets;
    Image[] unitImages;
    Image[] unitImagesMirrored;
    Image footerImage;
    Image loaderImage;
    byte margin;
    /**
    * Vertical spacing for the loading screen, worked out on the first loading frame and reused to
    * place the title band and loader strip.
    */
    private short loaderGap;
    boolean hasC4;
    boolean hasMua25;
    boolean hasU13;
    boolean hasU10;
    boolean hasC3;
    boolean hasU8;
    // ld.png image

    // ===== Unlocked options =====
    boolean hasU20;
    boolean hasU17;
    boolean allowAll;
    boolean hasEnemies;
    boolean hasU24;
    boolean hasU23;
    boolean hasU22;
    boolean isNumberKey;
    boolean isFunctionKey;
    /**
     * Multiplies both scroll steps. With the defaults the camera moves 8 * 2 = 16 pixels sideways
     * and 1 * 2 = 2 pixels vertically per key.
     */
    /**
     * Multiplies goalX and speedY for each free-camera key step.
     */
    byte scrollSpeed;
    /**
     * processPendingKeys compares this with its value on entry to decide whether to set
     * keyVibration.
     */
    // Speed multiplier
    /**
     * The title prompt loops until this equals 53.
     */
    /**
     * Reset to 0 by startLevel when a save-and-transition starts.
     */
    /**
     * Holds the pending normalised key code; 0 means no key. keyConsumed and keyReleasedFlag
     * decide when the key callbacks and processInput clear it.
     */
    int lastKeyCode;
    boolean keyConsumed;
    boolean keyReleasedFlag;
    static byte effectTrackCount;
    static int bufferSize;
    /**
     * Starts at 1. In demo mode, starting a game forces it to 2. Together with episode it indexes
     * texts[81] as episode - 1 + levelIndex.
     */
    byte levelIndex;
    short introTimer;
    /**
     * How the level ended, kept by endLevel once it is nonzero: positive won, negative lost.
     */
    byte levelResult;
    boolean nextRequested;
    /**
     * -1 means no level is loaded. start_game reuses the loaded level only when this equals
     * levelIndex.
     */
    byte loadedLevelIndex;
    byte levelCount;
    boolean levelWon;
    byte highestLevel;
    boolean levelLost;
    byte lives;
    boolean hasOverlay;
    boolean continuing;
    byte musicState;
    boolean failed;
    // ===== Loading Screen State =====
    Image logoImage;
    /**
     * Counts down from 255 to 0 during the opening fade.
     */
    /**
    * While positive, the splash screen skips the progress line, banner and caption, and shows only
    * the optional fade overlay.
    */
    int fadeLevel;
    int fadeStep;
    String bannerText;
    /**
     * Loading bar position; it rises to a quarter of screenWidth, then jumps to screenWidth.
     */
    short progressWidth;
    // ===== Tile/Map Data =====
    // Tile map: [col][row] -> tile ID
    /**
     * Indexed [column][row] in buildTiles (sized mapCols by mapRows); zero cells are left empty by
     * the block stamping.
     */
    /**
     * Indexed [column][row], the same layout fillGrid writes, so lookups read
     * tileMap[gridX][gridY].
     */
    /**
     * Indexed [col][row] and holds tile ids, which index the second dimension of tileProps.
     */
    /**
    * Indexed [column][row]; zero means no tile is drawn.
    */
    short[][] tileMap;
    short[][] decals;
    /**
	 * Seven rows by one column per effect: rows 0 and 1 hold a position, row 6 a kind code from 13
	 * upward, and rows 2 to 5 per-effect values set in initSprites.
	 */
    /**
	 * Rows: 0 x, 1 y, 2 direction (0 to 11), 3 animation set, 4 frame, 5 steps left, 6 kind; each
	 * column is one roaming mover.
	 */
    short[][] movers;
    short[][] frameTable;
    short[][] playerFrames;
    boolean[] substates;
    // Tile properties: [property][tile ID]; [6] = tile height, [7] = stair step
    /**
     * Indexed [property][tile id]: property 8 is the tile type read by tileTypeAt and
     * centerOnTile, and property 6 is the vertical offset that tileTypeAt compares against.
     */
    /**
    * Per-tile-id tables indexed [field][tileId]; row 9 holds the type compared against 10 for the
    * wave effect.
    */
    short[][] tileProps;
    boolean[] flags;
    /**
     * Five 5x5 tile patterns copied from backData columns 380 to 404 before backData is released.
     */
    short[][][] patterns;
    boolean mapLoaded;
    byte drift;
    byte driftStep;
    /**
    * Same layout as tileProps for HUD tiles; row 2 is used as a tile width and row 3 as a height.
    */
    short[][] spriteTable;
    /**
     * Six rows per hazard: x, y, a 0/1 choice, 27 or 7, a zero field and a start value of 5 or
     * more; trimmed to the number actually placed.
     */
    short[][] hazardData;
    short[] hazardTimers;
    /**
	 * A non-negative value holds the partner's index; a negative value encodes partner j as -j -
	 * 10, so index 3 is stored as -13 and decoded back to 3.
	 */
    short[] hazardLinks;
    /**
     * Six rows per spawner built from map types 220/221: x and y in pixels, +1 for 220 or -1 for
     * 221, then 7, 0 and 30.
     */
    short[][] walkers;
    short[][] backData;
    short[][] mapData;
    /**
     * Three rows per actor record (tile x, tile y, raw type); filled by buildTiles, consumed and
     * then nulled by buildSprites.
     */
    short[][] objects;
    /**
     * Four rows per item: x and y in pixels, kind, and a field starting at 0; a negative kind
     * marks the item as already taken.
     */
    short[][] itemTable;
    /**
    * Row 0 holds each cloud's x, row 1 its y, and row 2 the index of its 5x5 shape in patterns.
    */
    short[][] clouds;
    /**
     * Only entry [2][1] is read here; followTargetY uses half of it as a vertical offset.
     */
    short[][] animFrames;
    byte[] switchIds;
    short[][] particles;
    /**
     * Indexed by text index. A value of 100 or more makes queueHint accept the hint even when
     * dialogs are off.
     */
    byte[] hintPriorities;
    /**
     * Slots hold cameraX, cameraY, goalX and speedY, in that order; only goalX and speedY are put
     * back.
     */
    short[] savedState;
    byte[] scriptBytes;
    // Camera state saved while free scrolling
    short mapCols;
    short mapRows;
    // map dimensions in tiles
    /**
     * While set, the main loop only sleeps in 333 ms steps; showNotify and every pointer press or
     * drag clear it.
     */
    static boolean hideRequested = false;
    // Fixed-point reciprocals (65536 / n), indexed by n
    /**
	 * Indexed by divisor; entry 0 is never filled and stays 0.
	 */
    /**
	 * 16.16 reciprocals: an entry at index i past lodThreshold holds 65536 / i, so multiplying by
	 * it and shifting right by 16 divides by i.
	 */
    /**
    * Values are multiplied in and the product is shifted right by 16, so easeTable[n] is used
    * as a 16.16 factor in place of dividing by n.
    */
    int[] easeTable;
    /**
     * Bound on valid easeTable indexes; drawGradient divides directly past it.
     */
    short lodThreshold;
    /**
     * Multiplying a world coordinate and shifting right by 16 gives a cell index; with scaleX
     * 3276, x = 45 gives 147420 >> 16 = column 2.
     */
    /**
     * 16.16 reciprocal of tileSize set at step 101, e.g. tileSize 16 gives 65536 / 16 = 4096;
     * scaleY does the same for rowHeight.
     */
    /**
     * 16.16 fixed-point factor: px * scaleX >> 16 gives the map column, and scaleY does the same
     * for rows.
     */
    /**
     * 16.16 fixed-point factor, so a cell is found as x * scaleX >> 16; with 4096, x = 37 gives
     * column 2.
     */
    /**
    * 16.16 factor that turns a camera pixel position into a tile column; scaleY does the same
    * for rows.
    */
    int scaleX;
    int scaleY;
    private Random random = new Random();
    /**
     * units[0] is the unit the handlers move and act with. resetLevelState sets the array to null,
     * so it must be filled again before play resumes.
     */
    // ===== World Objects =====
    /**
     * Slot 0 is treated as the player; saveState measures every other actor's distance from it.
     */
    Actor[] sprites;
    Sprite[] effects;
    byte maxEffects;
    byte spriteCount;
    /**
     * Receives the up/right steps in state 0; menuId 30 switches updateScroll to full-screen
     * double taps.
     */
    MenuScreen menu;
    byte menuIndex;
    int selectedTarget;
    byte levelTheme;
    int dragStartX;
    int dragStartY;
    short frameCounter;
    short progressMax;
    /**
    * Loader block position in 16.16 fixed point; zero means it has not been placed yet.
    */
    int loaderPosition;
    boolean loaderDone;
    byte comboTimer;
    short tileWidth;
    short flightFuel;
    /**
     * Negative means no text view is open. queueHint works only while this is negative, and
     * queueScrollText only while it is zero or more.
     */
    byte textViewMode;
    static String backgroundName;
    byte laneIndex;
    byte altThemeA;
    byte altThemeB;
    int cameraTimer;
    boolean ready;
    boolean busy;
    boolean messageShown;
    boolean altText;
    byte levelType;
    static boolean needsRedraw;
    // ===== Banner =====
    Image bannerImage;
    /**
     * Slide offset of the title banner; bannerDY starts at the banner height and is stepped down
     * to -10.
     */
    int bannerDX;
    int bannerDY;
    byte retryCount;
    short waveAmplitude;
    short waveTarget;
    short waveColumn;
    short waveRow;
    byte attackDirection;
    static boolean pointerActive;
    static boolean touchTracking;
    static boolean dragReady;
    static boolean levelMusicEnabled;
    boolean debugInfo;
    int progressValue;
    int barWidth;
    int barOffset;
    boolean vibrationAvailable;
    boolean inputLocked;
    static boolean pressHeld;
    short portraitOffset;
    short bubbleHeight;
    short bubblePadding;
    byte dialogSpeaker;
    // Side of the speech bubble: -1 left of the speaker, 1 right (mirrored).
    byte bubbleSide;
    short dialogTimer;
    /**
     * Ranges from 0 to 3. Any change through the menu sets dialogsOn to true exactly when
     * this is non-zero.
     */
    byte dialogSpeed;
    String[] bubbleLines;
    long dialogDuration;
    byte dialogColor;
    // Row 0: hint ids, row 1: priorities, row 2: text indices.
    // Slot 0 holds the count, the current priority and the queue state.
    //[0]-(head)number of data (tail)current state -1 ... choosing
	//[1]-(head)required quest xp for each 'say' (tail)count of current possible says
	//[2]-available 'say' messages contant
    short[][] hintQueue;
    byte portraitType;
    short bubbleWidth;
    short bubbleX;
    short speakerX;
    short bubbleY;
    short speakerY;
    // ===== Input State =====
    int dragX;
    int dragY;
    byte scriptPhase;
    byte completedPhase;
    /**
     * In free camera mode, keeps sprites[0] pinned to the centre of the view after each key step.
     */
    boolean unitFollowsCamera;
    boolean freeCamera;
    boolean scrolling;
    static boolean hasAudio;
    // Free camera mode
    /**
     * Vertical target shift used by followTargetY only when the player state is 7 or 17.
     */
    short bonusPoints;
    short bonusStep;
    /**
     * Passed to clampDelta with the leftover drag deltas.
     */
    final int borderStyle;
    /**
     * Vertical shift added to raw pointer y; handlePointerEvent adjusts it so the shifted y stays
     * between 0 and screenHeight - 1.
     */
    static int scrollOffset;
    static boolean musicEnabled;
    boolean musicOn;
    boolean hasMusicMid;
    /**
     * Only indexes 3 and 4 are touched here, by endLevel.
     */
    short[] counters;
    boolean hasMusicTrack;
    /**
     * Ranges from 1 to 10 through the menu actions. SoundManager.volume is set to ten times this
     * value, capped at 100.
     */
    /**
     * Kept between 0 and 10 by "muz++"; the sound volume is ten times this value.
     */
    int volumeLevel;
    boolean scriptedDialog;
    int dialogSize;
    int panelHeight;
    boolean isWaiting;
    String[][] levelNames;
    /**
     * One delay counter per itemTable entry, created on first use by drawAnimatedSprites.
     */
    byte[] frameDelay;
    boolean cheatActive;
    long logicTime;
    long paintTime;
    String[][] dialogText;
    byte dialogCol;
    String[][] st0Text;
    String[][] st1Text;
    String[] labels;
    Thread gameThread;
    /**
     * Time of the previous loading step; 0 means no step has run yet.
     */
    long lastFrameMillis;
    long frameStart;
    long frameEnd;
    long updateStartTime;
    long updateEndTime;
    long pauseTime;
    /**
     * Press and release timestamps; isTapInside accepts a gesture only when they are at most
     * 410 ms apart.
     */
    static long pressTime;
    static long releaseTime;
    long currentTime;
    /**
     * Counters stepped by processPendingKeys: 1 means queued, 2 means pressed this tick, and 0
     * means idle.
     */
    byte pendingDownKey;
    byte pendingLeftKey;
    byte pendingRightKey;
    byte pendingUpKey;
    /**
     * Action flags that a double tap sets to 1; updateScroll never resets them.
     */
    byte pendingRightSoftKey;
    /**
    * Set to 1 by pointer hits on full-screen or tap-area screens; pendingLeftKey, pendingRightKey,
    * pendingUpKey and pendingDownKey are set the same way by the on-screen arrows.
    */
    byte pendingLeftSoftKey;
    /**
     * Number of coming updateScroll calls that skip touch handling; loadAssets sets it to 2.
     */
    /**
    * Set when Device.isRestricted reports the Graphics unusable, and then nothing is painted.
    */
    byte cooldown;
    /**
     * Touch y while the touch is above the bottom control strip, otherwise -1.
     */
    int hoverIndex;
    byte flightMode;
    static boolean mediumVibration;
    static boolean shortVibration;
    static boolean keyVibration;
    static boolean longVibration;
    /**
     * Static, so it is shared by all instances; writeSettings stores it as byte 21.
     */
    static boolean vibrationOn;
    /**
     * Incremented each time the menu switches vibration on.
     */
    byte vibrateRequests;
    // Negative input counter

    // ===== Camera =====
    /**
	 * Half the screen width, used as the horizontal offset from cameraX to the screen centre.
	 */
    short camOffset;
    int shakeTime;
    boolean pauseAfterFrame;
    boolean pausing;
    /**
     * World x of the screen's left edge; every writer clamps it to 0..mapPixelWidth - screenWidth.
     */
    short cameraX;
    /**
     * One-shot shift added by followTargetX unless the camera sits at a map edge; it is zeroed on
     * every call.
     */
    int pendingScroll;
    short dragFromX;
    short dragFromY;
    /**
     * Horizontal lead; its sign follows the player's facing in followTargetX.
     */
    short offsetX;
    /**
     * Map width in pixels, mapCols times tileSize; used with screenWidth to clamp cameraX.
     */
    short mapPixelWidth;
    /**
     * Current touch position; pressX/pressY hold where the present drag began.
     */
    /**
     * Latest pointer position after the scroll shift, while pressX/pressY hold the position at the
     * most recent press.
     */
    static int touchX;
    static int pressX;
    /**
     * Sizes 20 and 40 take fast paths in toScreenUnit; 20 also drops the extra shadow padding.
     */
    byte tileSize;
    /**
     * Horizontal free-camera step; set to half a tile while free mode is on.
     */
    short goalX;
    short visibleColumns;
    short cameraY;
    short dragToX;
    short dragToY;
    /**
     * Vertical dead offset subtracted from the follow error in followTargetY.
     */
    short shakeOffset;
    short visibleRows;
    /**
     * Compared with pixel y values and with screenHeight, so it acts as the map's bottom in
     * pixels.
     */
    /**
     * Map height in pixels, mapRows times rowHeight, used to clamp cameraY and to bound the hazard
     * ground search.
     */
    short mapHeightTiles;
    static int touchY;
    static int pressY;
    /**
     * Pixel height of one map row in the tile surface tests.
     */
    byte rowHeight;
    /**
     * Vertical free-camera step; half a tile while free mode is on.
     */
    short speedY;

    static {
        // Static defaults shared by all instances. effectTrackCount must be set before any
        // constructor runs, because it sizes the counters array.
        effectTrackCount = 11;
        musicEnabled = true;
        vibrationOn = true;
        bufferSize = 512;
        backgroundName = "bkg1";
        hasAudio = false;
        levelMusicEnabled = true;
        touchEnabled = false;
        touchDown = false;
        needsRedraw = false;
        pressHeld = false;
        touchTracking = false;
        dragReady = false;
        pointerActive = false;
    }

    /**
     * The screen size is read first, because borderStyle and offsetX depend on it. Every other
     * field gets a fixed default.
     */
    public GameCanvas() {
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        // Buckets the width by thresholds: 128 gives 1, 176 gives 2, 240 gives 3, and 360 or more
        // gives 4.
        borderStyle = screenWidth < 176 ? 1 : screenWidth < 240 ? 2 : screenWidth < 360 ? 3 : 4;
        maxEffects = 30;
        needsSave = false;
        scoreHighlight = false;
        completionHandled = false;
        frameCounter = 0;
        progressMax = 25;
        gameComplete = false;
        scrollSpeed = 2;
        menuIndex = 0;
        unitFollowsCamera = false;
        counters = new short[effectTrackCount];
        margin = 3;
        levelIndex = 1;
        // Starting at -1 means the first start_game always goes through startLevelLoading.
        this.loadedLevelIndex = -1;
        highestLevel = 0;
        levelCount = 1;
        lives = 3;
        continueAvailable = true;
        showHints = true;
        levelType = 1;
        hasOverlay = true;
        waveColumn = 0;
        waveRow = 0;
        waveAmplitude = 0;
        waveTarget = 0;
        cheatCodeStep = -1;
        unlockCodeStep = -1;
        cheatActive = false;
        bonusPoints = 0;
        bonusStep = 0;
        freeCamera = false;
        scrolling = false;
        graphicsMode = 2;
        loadedGraphicsMode = 2;
        graphicsModeCount = 3;
        dialogsOn = true;
        tileSize = 20;
        rowHeight = 20;
        speedY = 1;
        goalX = 8;
        cameraY = 0;
        cameraX = 0;
        nightMode = false;
        message = "";
        // The width is divided by 16 through two shifts, then multiplied by 4 on screens at least
        // 176 wide or by 5 on narrower ones. A width of 240 gives 15 * 4 = 60, and a width of 128
        // gives 8 * 5 = 40.
        offsetX = (short) ((screenWidth >> 1 >> 3) * (screenWidth >= 176 ? 4 : 5));
        shakeOffset = 0;
        state = -1;
        lodThreshold = 200;
        llRows = 3;
        cc2Rows = 11;
        obgRows = 5;
        mapLoaded = false;
        drift = 0;
        driftStep = 2;
        substates = new boolean[14];
        spriteCount = 0;
        darkBackground = true;
        audioState = 0;
        titleBlink = 0;
        headerImage = null;
        imageBuffer = null;
        bounceOffset = 0;
        bounceStep = 3;
        loaderPosition = 0;
        loaderDone = false;
        pauseAfterFrame = false;
        blinkCounter = 0;
        barWidth = 0;
        barOffset = 0;
        musicState = 0;
        interruptPending = false;
        roundTime = 25;
        arrowSlide = 0;
        updateEndTime = 0L;
        flags = new boolean[5];
        finished = true;
        hasMusicMid = false;
        hasMusicTrack = false;
        vibrationAvailable = false;
        hasU8 = true;
        hasU10 = true;
        hasEnemies = true;
        hasU13 = true;
        hasU17 = true;
        hasU20 = true;
        hasU22 = true;
        hasU23 = true;
        hasU24 = true;
        hasMua25 = true;
        allowAll = true;
        hasC4 = true;
        hasC3 = false;
        bonusEnabled = true;
        animationsOn = true;
        hasDialogText = true;
        pendingScroll = 0;
        hasSound = false;
        running = true;
        extraDelayApplied = false;
        lastTickTime = 0L;
        chainLength = 0;
        retryCount = 3;
        vibrateRequests = 0;
        turnStart = true;
        levelResult = 0;
        nextRequested = false;
        altText = false;
        levelLost = false;
        levelWon = false;
        dialogActive = false;
        dialogCol = 1;
        introTimer = 0;
        demoMode = false;
        isWaiting = false;
        gameOver = false;
        cameraTimer = 0;
        pausing = false;
        continuing = false;
        idleFlag = false;
        extraDelayApplied = false;
        dropPending = false;
        darkLevel = false;
        bossLevel = false;
        attackState = -1;
        selectedTarget = -1;
        levelTheme = -1;
        attackDirection = 0;
        ready = false;
        busy = false;
        scriptPhase = 0;
        completedPhase = -1;
        comboTimer = 0;
        barSpeed = 0;
        barHeight = 0;
        barMinHeight = 0;
        barState = 0;
        dialogTimer = 7;
        dialogDuration = 0L;
        dialogSpeed = 1;
        dragStartX = 0;
        dragStartY = 0;
        textViewMode = -1;
        bubblePadding = 2;
        scriptedDialog = false;
        autoEndTurn = true;
        compact = false;
        playerActed = false;
        moverChaseTimer = 0;
        flightMode = -1;
        flightFuel = 0;
        dragFromX = -1;
        dragToX = -1;
        dragFromY = -1;
        dragToY = -1;
        flashTimer = 0;
        actionRepeat = 0;
        fadeLength = 16;
        actionState = 0;
        moveDir = 0;
        facing = 2;
        panelHeight = 26;
        altThemeA = 7;
        altThemeB = 8;
        laneIndex = 0;
        introStage = 0;
        introSkipped = false;
        // Integer division drops the remainder, so a volume of 75 gives level 7.
        volumeLevel = SoundManager.volume / 10;
        musicOn = true;
        dragging = false;
        selectPending = false;
        menuHidden = false;
        textCodeStep = -1;
        debugCodeStep = -1;
        debugInfo = false;
        flashTimer2 = 0;
        messageShown = false;
        byte[] widths = {31, 22, 33, 32, 35, 42, 35, 35, 47, 38, 41, 40, 35, 44, 36};
        fireKey = 35;
        isFunctionKey = false;
        isNumberKey = false;
        lastKeyCode = 0;
        keyConsumed = true;
        keyReleasedFlag = false;
        progressWidth = 2;
        fadeLevel = 0;
        fadeStep = 0;
        pauseTime = 0L;
        dialogSize = 40;
        dragX = 0;
        dragY = 0;
        deltaX = 0;
        deltaY = 0;
        pendingUpKey = 0;
        pendingDownKey = 0;
        pendingLeftSoftKey = 0;
        pendingRightSoftKey = 0;
        pendingLeftKey = 0;
        pendingRightKey = 0;
        pendingStarKey = 0;
        hoverIndex = -1;
        bonusShown = false;
        arrowPulse = 0;
        cooldown = 0;
    }

    /**
     * Adds a hint to hintQueue only when no text view is open, the hint's priority is not below
     * the queue's current priority, and the queue has room. Each accepted entry raises or lowers
     * the header priority to its own value.
     */
    final void queueHint(int hintId, int textIndex) {
        if (textViewMode >= 0) {
            return;
        }
        byte priority;
        // Priorities of 100 and more are shown even when dialogs are switched off.
        int forced = (priority = hintPriorities[textIndex]) >= 100 ? 1 : 0;
        // A hint is dropped when dialogs are off and it is not forced, or when its priority is
        // below the last accepted priority kept in hintQueue[1][0].
        if (!dialogsOn && forced == 0 || priority < hintQueue[1][0]) {
            return;
        }
        // A priority of 0 is never queued. A non-forced hint also needs dialogTimer to be 0 and
        // scriptPhase to be 1. The count must stay below length - 1, so with 50 columns at most 49
        // entries fit, and the text index must leave the last entry of texts unused.
        if (priority >= 1 && (hintQueue != null && dialogTimer == 0 && scriptPhase == 1 || forced != 0) && hintQueue[0][0] < hintQueue[0].length - 1
                && textIndex < dialogText.length - 1) {
            // A state of -1 marks a fresh queue from resetLevelState. The first forced hint sets
            // the header to count 0, priority 100 and state 1 before appending.
            if (forced != 0 && hintQueue[2][0] == -1) {
                hintQueue[0][0] = 0;
                hintQueue[1][0] = 100;
                hintQueue[2][0] = 1;
            }
            // Slot 0 is the header, so entries start at index 1. Example: with a count of 2, a
            // priority-5 hint goes to slot 3 and sets the header priority to 5, so later hints
            // below 5 are dropped.
            hintQueue[0][0]++;
            short slot = hintQueue[0][0];
            hintQueue[0][slot] = (short) hintId;
            hintQueue[1][slot] = (short) priority;
            hintQueue[2][slot] = (short) textIndex;
            hintQueue[1][0] = hintQueue[1][slot];
        }
    }

    /**
     * Appends a scroll-text entry while a text view is open and switches the view to mode. Each
     * entry has id 0 and priority 100, so it sets the header priority to 100.
     */
    private void queueScrollText(int textIndex, int mode) {
        if (textViewMode < 0) {
            return;
        }
        textViewMode = (byte) mode;
        // Header priorities above 100 can only come from forced hints, and this check leaves the
        // queue untouched while one of those is current.
        if (100 < hintQueue[1][0]) {
            return;
        }
        if (hintQueue[0][0] < hintQueue[0].length - 1 && textIndex < dialogText.length - 1) {
            if (hintQueue[2][0] == -1) {
                hintQueue[0][0] = 0;
                hintQueue[1][0] = 100;
                hintQueue[2][0] = 1;
            }
            hintQueue[0][0]++;
            short slot = hintQueue[0][0];
            hintQueue[0][slot] = 0;
            hintQueue[1][slot] = 100;
            hintQueue[2][slot] = (short) textIndex;
            hintQueue[1][0] = hintQueue[1][slot];
        }
    }

    // Moves value towards zero by the magnitude of step, never past zero.
    private static short stepTowardZero(int value, int step) {
        // A zero value or a zero step gives 0, not value. Example: value 10 with step -3 gives 10
        // - 3 = 7, while value -2 with step 5 gives -2 - (-2) = 0 because the step is larger than
        // the value's magnitude.
        if (value != 0 && step != 0) {
            int abs = Math.abs(step);
            return (short) (value - (Math.abs(value) > abs ? value > 0 ? abs : -abs : value));
        }
        return 0;
    }

    /**
     * Clips to the rectangle, then fills it with a flat colour or draws backdrop centred.
     * When the image is smaller than the area in either dimension, the area is first filled with
     * black so no stale pixels show around it.
     */
    public final void drawBackground(short x, short y, short width, short height, Graphics graphics) {
        graphics.setClip(x, y, width, height);
        if (backdrop == null) {
            // With no image, the sign of audioState picks between the two flat colours.
            if (audioState < 0) {
                graphics.setColor(77, 148, 94);
            } else {
                graphics.setColor(52, 132, 230);
            }
            graphics.fillRect(x, y, width, height);
            return;
        }
        if (backdrop.getWidth() < width || backdrop.getHeight() < height) {
            graphics.setColor(0);
            graphics.fillRect(x, y, width, height);
        }
        // The offsets come from width and height alone. An area 240 wide with a 200-wide image
        // puts the image at x = 120 - 100 = 20.
        graphics.drawImage(backdrop, (width >> 1) - (backdrop.getWidth() >> 1), (height >> 1) - (backdrop.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
    }

    final void resetRoundTimer() {
        roundTime = 25;
        arrowSlide = 0;
    }

    /**
     * Drops every level resource so the next start_game has to load again. It also rebuilds the
     * per-level queues through resetLevelState.
     */
    private void unloadLevel() {
        // Clearing this first makes the loadedLevelIndex == levelIndex test in start_game fail, so
        // a later start loads instead of reusing.
        loadedLevelIndex = -1;
        resetLevelState();
        backdrop = null;
        background = null;
        spriteCount = 0;
        tileMap = null;
        decals = null;
        particles = null;
        hazardData = null;
        walkers = null;
        hazardLinks = null;
        hazardTimers = null;
        movers = null;
        backData = null;
        mapData = null;
        patterns = null;
        objects = null;
        itemTable = null;
        clouds = null;
        footerImage = null;
        tileSheets = null;
        unitImages = null;
        unitImagesMirrored = null;
        tileSheets = new Image[17];
        unitImages = new Image[28];
        unitImagesMirrored = new Image[28];
        tileProps = null;
        frameTable = null;
        playerFrames = null;
        animFrames = null;
        spriteTable = null;
        // Asks for a collection once all references are dropped. The 7 ms sleep follows it, and an
        // interruption during the sleep is ignored.
        System.gc();
        try {
            Thread.sleep(7L);
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Returns the per-level runtime state to its starting values without touching loaded images or
     * maps. It runs both from unloadLevel and from the start_game path that reuses a loaded level.
     */
    private void resetLevelState() {
        messageShown = false;
        turnStart = true;
        hintQueue = null;
        // The new queue has 50 columns per row. The header state -1 makes the first forced hint
        // reset the header. Header priority 0 lets any priority pass the comparison in queueHint.
        hintQueue = new short[3][50];
        hintQueue[2][0] = -1;
        hintQueue[0][0] = 0;
        hintQueue[1][0] = 0;
        bubbleLines = null;
        nextRequested = false;
        frameDelay = null;
        facing = 2;
        lives = 3;
        levelResult = 0;
        nextRequested = false;
        levelWon = false;
        levelLost = false;
        effects = null;
        // Effects get a fresh array of maxEffects slots (30 by default).
        effects = new Sprite[maxEffects];
        sprites = null;
    }

    /**
     * Clearing dialogTimer lets queueHint accept non-forced hints again in scriptPhase 1. The unit
     * is attached to the camera only when the free camera and the cheat are both active, and
     * in play state it is moved up by one unit of posY.
     */
    private final void attachUnitToCamera() {
        dialogTimer = 0;
        if (freeCamera && cheatActive) {
            unitFollowsCamera = true;
            if (state == 1) {
                sprites[0].posY--;
            }
        }
    }

    private final void onUpLeftKey() {
        // In a text view this key scrolls by +1. Its opposite, onUpRightKey, scrolls by -1, and
        // the down diagonals scroll by +20 and -20.
        if (textViewMode >= 0) {
            scrollText(1);
        }
        if (cheatActive) {
            inputChanged = true;
            // Tabs run from 0 to 4. Setting 4 to -1 before adding one wraps the next tab back to
            // 0.
            if (laneIndex == 4) {
                laneIndex = -1;
            }
            advanceState(laneIndex + 1, true, true);
        }
        if (freeCamera) {
            stepUp();
            moveLeft();
        }
    }

    private final void onUpRightKey() {
        if (textViewMode >= 0) {
            scrollText(-1);
        }
        if (cheatActive) {
            inputChanged = true;
            if (laneIndex == 4) {
                laneIndex = -1;
            }
            // Same tab cycling as onUpLeftKey, but with false as the third argument to
            // advanceState.
            advanceState(laneIndex + 1, true, false);
        }
        if (freeCamera) {
            stepUp();
            stepRight();
        }
    }

    private final void onDownLeftKey() {
        if (textViewMode >= 0) {
            scrollText(20);
        }
        if (freeCamera) {
            moveDown();
            moveLeft();
        }
        // Runs even after the free-camera move above, so in free-camera mode this key both moves
        // the camera and sets nextRequested.
        if (state == 1 && cheatActive) {
            inputChanged = true;
            nextRequested = true;
        }
    }

    private final void onDownRightKey() {
        if (textViewMode >= 0) {
            scrollText(-20);
        }
        if (freeCamera) {
            moveDown();
            stepRight();
            // Unlike onDownLeftKey, this return means levelWon is never set while the free
            // camera is on.
            return;
        }
        if (state == 1 && cheatActive) {
            inputChanged = true;
            levelWon = true;
        }
    }

    private final void moveDown() {
        switch (state) {
            case 0:
                menu.selectNext();
                return;
            case 1:
                if (freeCamera) {
                    // Default step is 1 * 2 = 2 pixels. Only the lower edge is clamped, so cameraY
                    // stays at most mapHeightTiles - screenHeight.
                    cameraY += speedY * scrollSpeed;
                    if (cameraY > mapHeightTiles - screenHeight) {
                        cameraY = (short) (mapHeightTiles - screenHeight);
                    }
                    // Keeps the attached unit at the screen centre in map coordinates. For
                    // example, cameraX 100 on a 240-wide screen puts posX at 220.
                    if (unitFollowsCamera) {
                        sprites[0].posX = (short) (cameraX + (screenWidth >> 1));
                        sprites[0].posY = (short) (cameraY + (screenHeight >> 1));
                    }
                    return;
                }
                sprites[0].pressDown();
                return;
            case 3:
                inputChanged = true;
                break;
            default:
                break;
        }
    }

    /**
     * Always leaves free-camera mode first. It then skips the intro, opens the in-game menu, or
     * handles a two-press enter on an open menu.
     */
    private final void onSelectKey() {
        freeCamera = false;
        // In the intro state, scriptPhase 0 marks the intro as skipped. onFireKey then advances
        // state 110 to 111.
        if (state == 110) {
            if (scriptPhase == 0) {
                introStage = 3;
                introSkipped = true;
            }
            onFireKey();
            return;
        }
        if (menu == null) {
            if (introStage > 0) {
                actionState = 0;
                actionRepeat = 0;
            }
            // Without an intro stage, or outside scriptPhase 0, the screen change is prepared and
            // menu "st1" opens already ended. Otherwise "st1" opens only when texts[81] has an
            // entry for episode - 1 + levelIndex (episode 1 and level 1 give index 1).
            if (introStage <= 0 || scriptPhase != 0) {
                pauseBriefly();
                enterLevel("st1");
                menu.pressing = true;
                return;
            }
            if (dialogText != null && dialogText.length > 81 && dialogText[81].length > dialogCol - 1 + levelIndex) {
                enterLevel("st1");
                menu.pressing = true;
            }
        } else {
            // The first press only marks the menu ended and arms dragging. The second press
            // clears both and runs onEnter, and "SelectedEnter" passes control on to onFireKey.
            if (!dragging) {
                menu.pressing = true;
                dragging = true;
                return;
            }
            dragging = false;
            menu.pressing = false;
            String result;
            if ((result = menu.onEnter()) == "SelectedEnter") {
                onFireKey();
            }
        }
    }

    /**
     * Dispatches the fire key by state: menu actions in state 0, unit action or camera
     * confirmation in state 1, and the end of the intro in state 110.
     */
    private final void onFireKey() {
        switch (state) {
            case 0:
                {
                    // Menu selection takes two calls. The first sets selectPending, and
                    // confirmFlag too if the menu is not pressing, then returns. The second clears
                    // both and runs onSelect.
                    if (!selectPending) {
                        if (!menu.pressing) {
                            menu.confirmFlag = true;
                        }
                        selectPending = true;
                        return;
                    }
                    selectPending = false;
                    menu.confirmFlag = false;
                    inputChanged = true;
                    String action = menu.onSelect();
                    // Restores the first visible row to the menu's view top after the selection
                    // has been handled.
                    menu.firstVisible = menu.topIndex;
                    if (action == "Sound_global_on_of") {
                        musicOn = !musicOn;
                        return;
                    }
                    if (action == "sel_fire") {
                        // The recursive call sees selectPending false, so it only arms
                        // confirmation for item 1 and does not select it.
                        menu.selected = 1;
                        onFireKey();
                        return;
                    }
                    if (action == "UpDown") {
                        moveDown();
                        stepUp();
                    }
                    if (action == "exit_menu") {
                        state = 1;
                        failed = false;
                        menu = null;
                        return;
                    }
                    if (action == "open_start_menu") {
                        pauseBriefly();
                        unloadLevel();
                        // highestLevel only moves from 0 to 1 here. Any other value is kept.
                        if (highestLevel == 0) {
                            highestLevel = 1;
                        }
                        menu = null;
                        enterLevel("st0");
                        menu.menuId = 1;
                        // Item 1 gets focus unless its text equals the "!!!" marker. In that case
                        // the code breaks out without setting focus.
                        if (menu.items[1][1] != "!!!") {
                            menu.selected = 1;
                            return;
                        }
                        break;
                    }
                    if (action == "continue") {
                        // After loading the saved level index, this replays a fixed navigation:
                        // down, select, down, select, select. Setting selectPending to true
                        // before each call makes onFireKey select at once instead of arming.
                        levelIndex = readSaveSlot();
                        continuing = true;
                        moveDown();
                        selectPending = true;
                        onFireKey();
                        moveDown();
                        selectPending = true;
                        onFireKey();
                        selectPending = true;
                        onFireKey();
                        return;
                    }
                    if (action == "start_gam_REDER") {
                        if (demoMode) {
                            levelIndex = 2;
                        }
                        // When texts[81] has no entry for this level, action is rewritten so the
                        // start_game test just below runs in the same call.
                        if (dialogText[81].length > dialogCol - 1 + levelIndex) {
                            menu.openSubmenu(introSkipped, dialogText[81][dialogCol - 1 + levelIndex]);
                        } else {
                            action = "start_game";
                        }
                    }
                    if (action == "start_game") {
                        if (demoMode) {
                            levelIndex = 2;
                        }
                        // The level is already loaded: reset it instead of loading again.
                        if (loadedLevelIndex == levelIndex) {
                            instance.pauseBriefly();
                            resetLevelState();
                            loadLevelTiles();
                            initLevelMode();
                            buildTiles();
                            initBuffers();
                            buildSprites();
                            state = 1;
                            failed = false;
                            menu = null;
                            return;
                        }
                        // Otherwise loading starts and the state becomes 100, with failed
                        // marking the load in progress.
                        startLevelLoading();
                        failed = true;
                        state = 100;
                        return;
                    }
                    if (action == "end") {
                        running = false;
                    }
                    if (action == "graph++(-)") {
                        graphicsMode++;
                        if (graphicsMode >= graphicsModeCount) {
                            graphicsMode = 0;
                        }
                    }
                    // Switching music off always stops it. Switching it on plays menu music for
                    // "muz_on_of_m", and level music for plain "muz_on_of" only when
                    // levelMusicEnabled is set. "muz_on_of_s" starts nothing.
                    if (action == "muz_on_of" || action == "muz_on_of_m" || action == "muz_on_of_s") {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopSounds();
                        } else if (action == "muz_on_of_m") {
                            playMenuMusic();
                        } else if (action == "muz_on_of" && levelMusicEnabled) {
                            playLevelMusic(levelIndex);
                        }
                    }
                    if (action == "muz++(-)") {
                        // Cycles the level 1 to 10 and wraps 10 back to 1. Level 10 gives volume
                        // 100, which the cap leaves unchanged.
                        if (volumeLevel < 10) {
                            volumeLevel++;
                        } else {
                            volumeLevel = 1;
                        }
                        SoundManager.volume = volumeLevel * 10;
                        if (SoundManager.volume > 100) {
                            SoundManager.volume = 100;
                        }
                        SoundManager.applyVolume();
                    }
                    // "muz++" stops at 10 and "muz--" stops at 1 instead of wrapping. Both
                    // recompute the volume and apply it.
                    if (action == "muz++") {
                        if (volumeLevel < 10) {
                            volumeLevel++;
                        }
                        SoundManager.volume = volumeLevel * 10;
                        if (SoundManager.volume > 100) {
                            SoundManager.volume = 100;
                        }
                        SoundManager.applyVolume();
                    }
                    if (action == "muz--") {
                        if (volumeLevel > 1) {
                            volumeLevel--;
                        }
                        SoundManager.volume = volumeLevel * 10;
                        if (SoundManager.volume > 100) {
                            SoundManager.volume = 100;
                        }
                        SoundManager.applyVolume();
                    }
                    if (action == "vibrator_on_of") {
                        vibrationOn = !vibrationOn;
                        if (vibrationOn) {
                            vibrateRequests++;
                        }
                    }
                    if (action == "dialog++(-)") {
                        // Cycles the speed 0, 1, 2, 3 and back to 0. Reaching 0 switches dialogs
                        // off.
                        if (dialogSpeed < 3) {
                            dialogSpeed++;
                        } else {
                            dialogSpeed = 0;
                        }
                        dialogsOn = dialogSpeed != 0;
                        return;
                    }
                    break;
                }
            case 1:
                // Outside free-camera mode, the first action sets playerActed and units[0]
                // performs its action. In free-camera mode the camera position is confirmed
                // instead.
                if (!freeCamera) {
                    if (!playerActed) {
                        playerActed = true;
                    }
                    sprites[0].attack();
                    return;
                }
                inputChanged = true;
                toggleMode();
                break;
            case 110:
                // Ends the intro: state 111 with a transition timer of 5, touch state reset and
                // introFrame rewound to 0.
                introStage = 3;
                state = 111;
                cooldown = 5;
                resetTouchState();
                titleBlink = 0;
                inputChanged = true;
                return;
            default:
                break;
        }
    }

    private final void moveLeft() {
        switch (state) {
            case 0:
                {
                    String action;
                    // The menu's left action can lower the volume to a minimum of 1, lower the
                    // graphics level to a minimum of 0, or lower the dialog speed to a minimum of
                    // 0, which switches dialogs off.
                    if ((action = menu.onLeft()) == "muz--") {
                        if (volumeLevel > 1) {
                            volumeLevel--;
                        }
                        SoundManager.volume = volumeLevel * 10;
                        if (SoundManager.volume > 100) {
                            SoundManager.volume = 100;
                        }
                        SoundManager.applyVolume();
                    }
                    if (action == "graph--" && graphicsMode > 0) {
                        graphicsMode--;
                    }
                    if (action == "dialog--") {
                        if (dialogSpeed > 0) {
                            dialogSpeed--;
                        }
                        dialogsOn = dialogSpeed != 0;
                        return;
                    }
                    break;
                }
            case 1:
                if (freeCamera) {
                    // Default step is 8 * 2 = 16 pixels, clamped at 0 so the camera never moves
                    // past the left edge.
                    cameraX -= goalX * scrollSpeed;
                    if (cameraX < 0) {
                        cameraX = 0;
                    }
                    if (unitFollowsCamera) {
                        sprites[0].posX = (short) (cameraX + (screenWidth >> 1));
                        sprites[0].posY = (short) (cameraY + (screenHeight >> 1));
                    }
                    return;
                }
                if (!playerActed) {
                    playerActed = true;
                }
                // Direct unit movement also sets facing to 2, the same value the constructor and
                // resetLevelState assign.
                sprites[0].moveLeft();
                facing = 2;
                break;
            default:
                break;
        }
    }

    // Each pending key is pressed on its first tick and released on the next one.
    private void processPendingKeys() {
        // Counters are handled in a fixed order: star, left, right, up, down, left soft, right
        // soft. When several are pending, a release of one may run after the press of another in
        // the same call.
        int previousKey = this.lastKeyCode;
        if (pendingStarKey > 0) {
            pendingStarKey++;
            // A counter set to 1 reaches 2 here and applies its key code. On the next tick it
            // reaches 3, which releases the key and resets the counter to 0.
            if (pendingStarKey == 2) {
                applyKey(42);
            } else {
                releaseKey();
                pendingStarKey = 0;
            }
        }
        if (pendingLeftKey > 0) {
            pendingLeftKey++;
            if (pendingLeftKey == 2) {
                applyKey(-3);
            } else {
                releaseKey();
                pendingLeftKey = 0;
            }
        }
        if (pendingRightKey > 0) {
            pendingRightKey++;
            if (pendingRightKey == 2) {
                applyKey(-4);
            } else {
                releaseKey();
                pendingRightKey = 0;
            }
        }
        if (pendingUpKey > 0) {
            pendingUpKey++;
            if (pendingUpKey == 2) {
                applyKey(-1);
            } else {
                releaseKey();
                pendingUpKey = 0;
            }
        }
        if (pendingDownKey > 0) {
            pendingDownKey++;
            if (pendingDownKey == 2) {
                applyKey(-2);
            } else {
                releaseKey();
                pendingDownKey = 0;
            }
        }
        if (pendingLeftSoftKey > 0) {
            pendingLeftSoftKey++;
            if (pendingLeftSoftKey == 2) {
                applyKey(-6);
            } else {
                releaseKey();
                pendingLeftSoftKey = 0;
            }
        }
        if (pendingRightSoftKey > 0) {
            pendingRightSoftKey++;
            if (pendingRightSoftKey == 2) {
                applyKey(-7);
            } else {
                releaseKey();
                pendingRightSoftKey = 0;
            }
        }
        // keyVibration depends only on lastKeyCode compared with its value on entry, so a press
        // and release that restore the same value leave it unset.
        if (previousKey != this.lastKeyCode) {
            keyVibration = true;
        }
    }

    /*
     * Runs the game screen of a Java ME canvas: it turns touches and key steps into camera moves, menu
     * actions or player moves, answers tile queries for the map, and draws gradients, arrows and
     * shadows. The input handlers read `state`. In state 0 they forward to the `actor` menu and act on
     * what it returns. In state 1 they either pan the free camera or drive `sprites[0]`. Tile queries
     * turn world pixels into cells with the 16.16 factors `scaleX`/`scaleY` and read `tileProps`. The
     * follow methods ease `cameraX`/`cameraY` toward `sprites[0]` and clamp them to the map.
     * `loadAssets` blocks through the fade, the progress bar and the title prompt, then sets state 0.
     */
    /**
     * Main game canvas: touch and key handling, camera, tile queries and rendering helpers.
     */

    /**
     * Handles touch regions and free camera scrolling.
     */
    private void updateScroll() {
        // While the cooldown runs, the whole frame is spent clearing flags: no hover, no taps, no
        // scrolling.
        if (this.cooldown > 0) {
            this.cooldown--;
            clearPressed();
            return;
        }

        // The bottom strip is 1.5 × MenuScreen.height tall (30 px when that height is 20); touches
        // there are not reported as hover.
        if (isTouchInside(0, 0, this.screenWidth, this.screenHeight - (MenuScreen.itemHeight * 3 >> 1))) {
            this.hoverIndex = touchY;
        } else {
            this.hoverIndex = -1;
        }

        // bonusShown selects a three-button layout: bottom-left, bottom-right and a centred cell
        // raised two heights.
        if (this.bonusShown) {
            if (isTapInside(0, this.screenHeight - (MenuScreen.itemHeight * 3 >> 1), MenuScreen.itemHeight * 3 >> 1, MenuScreen.itemHeight * 3 >> 1)) {
                this.pendingStarKey = 1; // Left action
            }
            if (isTapInside(this.screenWidth - (MenuScreen.itemHeight * 3 >> 1), this.screenHeight - (MenuScreen.itemHeight * 3 >> 1), MenuScreen.itemHeight * 3 >> 1, MenuScreen.itemHeight * 3 >> 1)) {
                this.pendingRightSoftKey = 1; // Right action
            }
            if (isTapInside(this.screenWidth - MenuScreen.itemHeight >> 1, this.screenHeight - MenuScreen.itemHeight * 2, MenuScreen.itemHeight, MenuScreen.itemHeight)) {
                this.pendingLeftSoftKey = 1; // Middle action
            }
        } else if (this.menu != null && this.menu.menuId == 30) {
            // Double-tap anywhere
            if (isTapInside(0, 0, this.screenWidth, this.screenHeight)) {
                this.pendingLeftSoftKey = 1;
            }
        } else {
            if (isTapInside(0, this.screenHeight - (MenuScreen.itemHeight * 3 >> 1), MenuScreen.itemHeight * 3 >> 1, MenuScreen.itemHeight * 3 >> 1)) {
                this.pendingLeftSoftKey = 1; // Left cell
            }
            if (isTapInside(this.screenWidth - (MenuScreen.itemHeight * 3 >> 1), this.screenHeight - (MenuScreen.itemHeight * 3 >> 1), MenuScreen.itemHeight * 3 >> 1, MenuScreen.itemHeight * 3 >> 1)) {
                this.pendingRightSoftKey = 1; // Right cell
            }
        }

        // Cleared on every call, so the three-button layout lasts one frame unless bonusShown is
        // set again.
        this.bonusShown = false;

        // Scroll the map
        if (touchEnabled && freeCamera) {
            // A new drag moves the anchor to the press point, so the first delta is measured from
            // where the finger went down.
            if (isDragInside(0, 0, this.screenWidth, this.screenHeight)) {
                dragX = pressX; // Start of drag
                dragY = pressY;
            }

            if (isTouchInside(0, 0, this.screenWidth, this.screenHeight)) {
                // The delta is anchor minus finger, so the camera moves against the finger: a 10
                // px drag to the right moves cameraX 10 px left and the map follows the finger.
                deltaX = dragX - touchX;
                cameraX += deltaX;
                dragX = touchX;
                deltaY = dragY - touchY;
                cameraY += deltaY;
                dragY = touchY;
            } else {
                // With no touch, the last deltas go through clampDelta and are applied again, so a
                // flick can keep the view moving.
                deltaX = stepTowardZero((short) deltaX, borderStyle);
                cameraX += deltaX;
                deltaY = stepTowardZero((short) deltaY, borderStyle);
                cameraY += deltaY;
            }

            // Clamp camera to map bounds
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraX > mapPixelWidth - this.screenWidth) {
                cameraX = (short) (mapPixelWidth - this.screenWidth);
            }
            if (cameraY < 0) {
                cameraY = 0;
            }
            if (cameraY > mapHeightTiles - this.screenHeight) {
                cameraY = (short) (mapHeightTiles - this.screenHeight);
            }
        }
    }

    /**
     * Right step. In state 0 it reads the token returned by actor.onRight and raises a setting. In
     * state 1 it pans the free camera or moves the player right.
     */
    private final void stepRight() {

        switch (state) {

            case 0:
                {
                    String actionpack;
                    if ((actionpack = menu.onRight()) == "muz++") {
                        // The energy cap of 10 keeps the volume at 100 or less; the second check
                        // caps the volume again on its own.
                        if (volumeLevel < 10) {
                            volumeLevel++;
                        }
                        SoundManager.volume = volumeLevel * 10;
                        if (SoundManager.volume > 100) {
                            SoundManager.volume = 100;
                        }
                        SoundManager.applyVolume();
                    }
                    if (actionpack == "graph++" && graphicsMode < (graphicsModeCount - 1)) {
                        graphicsMode++;
                    }
                    // dialogSpeed climbs to 3 and dialogsOn follows it; this case returns without
                    // reaching the break.
                    if (actionpack == "dialog++") {
                        if (dialogSpeed < 3) {
                            dialogSpeed++;
                        }
                        dialogsOn = dialogSpeed != 0;
                        return;
                    }
                    break;
                }

            case 1:
                // A free-camera step is goalX × speedMul; half of a 20 px tile with speedMul 2
                // moves 20 px. Only the right edge can be crossed, so only it is clamped.
                if (freeCamera) {
                    cameraX += goalX * scrollSpeed;
                    if (cameraX > mapPixelWidth - this.screenWidth) {
                        cameraX = (short) (mapPixelWidth - this.screenWidth);
                    }
                    // Puts the player at the view centre so it travels with the camera.
                    if (unitFollowsCamera) {
                        sprites[0].posX = (short) (cameraX + (this.screenWidth >> 1));
                        sprites[0].posY = (short) (cameraY + (screenHeight >> 1));
                    }
                    return;
                }
                if (!playerActed) {
                    playerActed = true;
                }
                sprites[0].moveRight();
                facing = 2;
                break;

            default:
                break;
        }
    }

    /**
     * Switches free camera mode in game only. Entering saves the camera and step values and sets
     * half-tile steps. Leaving puts back only goalX and speedY and drops the save, so the camera
     * stays where it was panned. Each call flips highlight, so the enter and leave paths alternate
     * and savedState is always set when the leave path runs.
     */
    private final void toggleMode() {
        if (state == 1) {
            if (freeCamera) {
                unitFollowsCamera = false;
                goalX = savedState[2];
                speedY = savedState[3];
                savedState = null;
            } else {
                savedState = new short[4];
                savedState[0] = cameraX;
                savedState[1] = cameraY;
                savedState[2] = goalX;
                savedState[3] = speedY;

                goalX = (short) (tileSize >> 1);
                speedY = (short) (tileSize >> 1);
            }

            freeCamera = !freeCamera;
        }
    }

    /**
     * Up step. In state 0 it selects the previous menu entry. In state 1 it pans the free camera
     * up by speedY × speedMul, clamped at 0, or makes the player jump.
     */
    private final void stepUp() {

        switch (state) {

            case 0:
                this.menu.selectPrev();
                return;

            case 1:

                if (freeCamera) {
                    cameraY -= speedY * scrollSpeed;
                    if (cameraY < 0) {
                        cameraY = 0;
                    }
                    if (unitFollowsCamera) {
                        this.sprites[0].posX = (short) (cameraX + (this.screenWidth >> 1));
                        this.sprites[0].posY = (short) (cameraY + (screenHeight >> 1));
                    }
                    return;
                }
                if (!playerActed) {
                    playerActed = true;
                }
                this.sprites[0].jump();
                break;

            default:
                break;
        }
    }

    /**
     * Scales a length to the current tile size.
     * Tile size 40 doubles it, 20 keeps it, any other size uses easeTable.
     */
    public final short toScreenUnit(int extent) {
        // Exact multiples for the two usual tile sizes; any other size falls through to a fixed
        // 26/20 ratio.
        if (this.tileSize == 40) {
            return (short) (extent * 2);
        }
        if (this.tileSize == 20) {
            return (short) extent;
        }

        // The sign is taken off first so that the right shift rounds the size toward zero for both
        // signs.
        int sign;
        if ((sign = extent < 0 ? 1 : 0) != 0) {
            extent = -extent;
        }
        int result;
        // easeTable[20] is about 65536/20, so the result is extent × 26 / 20 truncated; extent 10
        // gives 10 × 3276 × 26 >> 16 = 12, and -10 gives -12.
        return (short) ((result = extent * this.easeTable[20] * 26 >> 16) * (sign != 0 ? -1 : 1));
    }

    /**
     * Returns the tile height at a world point, or 0 where the point lies above the tile.
     */
    public final short getTileAt(int x, int y, int p3) {
        // Points at or below the map bottom count as having no tile.
        if (y >= mapHeightTiles) {
            return 0;
        }

        // The cell indexes are clamped into the map, so points off the sides read the edge column.
        short col = (short) (x * this.scaleX >> 16);
        short row;
        if ((row = (short) (y * this.scaleY >> 16)) >= this.mapRows) {
            row = (short) (this.mapRows - 1);
        }
        if (col >= this.mapCols) {
            col = (short) (this.mapCols - 1);
        }
        if (row < 0) {
            row = 0;
        }
        if (col < 0) {
            col = 0;
        }
        // t0 comes from clampDelta for this cell and point; it is compared with the tile's top
        // below.
        int t0 = this.clampDelta(col, row, x, y);
        // When p3 is 0, a tile of nonzero height in the row above gives 1 without looking at this
        // cell.
        if (row > 0 && p3 == 0 && this.tileProps[6][this.tileMap[col][row - 1]] != 0) {
            return 1;
        }
        byte b;
        // The height is cut to a byte; a height of 0 means an empty cell.
        if ((b = (byte) this.tileProps[6][this.tileMap[col][row]]) == 0) {
            return 0;
        }
        // If the row's top plus the height lies below t0, the point counts as above the tile; with
        // rowHeight 20, row 3 and height 8, that is 68, so t0 = 60 returns 0.
        if (this.rowHeight * row + b > t0) {
            return 0;
        }
        return (short) b;
    }

    /**
     * Gets a tile property at a world point.
     * Property 8 is always 0 while blocked.
     */
    public final byte getTileProp(short x, short y, short property, byte p4) {
        if (y >= this.mapHeightTiles) {
            return 0;
        }
        if (property == 8 && this.needsSave) {
            return 0;
        }

        // Same cell lookup and clamping as getTileAt.
        int col = x * this.scaleX >> 16;
        int row;
        if ((row = y * this.scaleY >> 16) >= this.mapRows) {
            row = this.mapRows - 1;
        }
        if (col >= this.mapCols) {
            col = this.mapCols - 1;
        }
        if (row < 0) {
            row = 0;
        }
        if (col < 0) {
            col = 0;
        }
        short t0 = (short) this.clampDelta(col, row, x, y);
        // Point above the tile surface: use the tile one row up
        if (this.rowHeight * row + this.tileProps[6][this.tileMap[col][row]] > t0 && row >= 1) {
            return (byte) this.tileProps[property][this.tileMap[col][row - 1]];
        }
        // Property values are cut to a byte.
        return (byte) this.tileProps[property][this.tileMap[col][row]];
    }

    /**
     * Fills a clipped area with stripes fading from one color to another.
     * Direction 46/64 stripes horizontally, 28/82 vertically.
     */
    private void drawGradient(Graphics graphics, int x, int y, int width, int height, int step, int r1, int g1,
            int b1, int r2, int g2, int b2, int direction) {
        // The clip is set to the exact rectangle before it grows by one pixel on each side, so the
        // stripes cover the edges without drawing outside.
        graphics.setClip(x, y, width, height);
        x--;
        width += 2;
        y--;
        height += 2;
        // Directions other than the four known ones keep 3 stripes and draw nothing.
        int count = 3;
        if (direction == 46 || direction == 64) {
            // The stripe count is the length divided by step, read from the reciprocal table: a
            // 242 px span with step 1 gives 242.
            count = width * easeTable[step] >> 16;
        }
        if (direction == 28 || direction == 82) {
            count = height * easeTable[step] >> 16;
        }
        int stepR;
        int stepG;
        int stepB;
        // Channels use six fractional bits (×64). For red going from 144 to 247 over 242 stripes,
        // the step is 103 × 64 / 242 = 27.
        if (count < lodThreshold) {
            stepR = Math.abs(r2 - r1) * 16 * 4 * easeTable[count] >> 16;
            stepG = Math.abs(g2 - g1) * 16 * 4 * easeTable[count] >> 16;
            stepB = Math.abs(b2 - b1) * 16 * 4 * easeTable[count] >> 16;
        } else {
            stepR = Math.abs(r2 - r1) * 16 * 4 / count;
            stepG = Math.abs(g2 - g1) * 16 * 4 / count;
            stepB = Math.abs(b2 - b1) * 16 * 4 / count;
        }
        // A step of at least 1 keeps each channel changing even for tiny color differences.
        if (stepR <= 0) {
            stepR = 1;
        }
        if (stepG <= 0) {
            stepG = 1;
        }
        if (stepB <= 0) {
            stepB = 1;
        }
        // Each channel starts at the brighter of its two ends and only falls, so the draw order
        // runs from bright to dark whatever the argument order.
        int r = Math.max(r2, r1) * 16 * 4;
        int g = Math.max(g2, g1) * 16 * 4;
        int b = Math.max(b2, b1) * 16 * 4;
        // Directions 46 and 28 start at the far edge and move back, so the bright end is right or
        // bottom. 64 and 82 start at the near edge and stop before the last stripe.
        for (short s = 0; s <= count; s++) {
            r -= stepR;
            g -= stepG;
            b -= stepB;
            if (r < 0) {
                r = 0;
            }
            if (g < 0) {
                g = 0;
            }
            if (b < 0) {
                b = 0;
            }
            // Shifting right by 6 drops the fractional bits and gives 0..255 channels.
            graphics.setColor(r >> 6, g >> 6, b >> 6);
            if (direction == 46) {
                graphics.fillRect(x + (width - s * step), y, step, height);
            }
            if (direction == 28) {
                graphics.fillRect(x, y + (height - s * step), width, step);
            }
            if (direction == 64) {
                if (s >= count) {
                    return;
                }
                graphics.fillRect(x + s * step, y, step, height);
            }
            if (direction == 82) {
                if (s >= count) {
                    return;
                }
                graphics.fillRect(x, y + s * step, width, step);
            }
        }
    }

    public final void drawHeaderGradient(Graphics graphics, int x, int y, int height) {
        // Full screen width, step 1, fixed orange-brown colors; direction 46 puts the bright end
        // at the right.
        drawGradient(graphics, x, y, screenWidth, height, 1, 144, 59, 0, 247, 128, 1, 46);
    }

    /**
     * Draws two gradients meeting at percent of the area: first color to middle color, then back.
     */
    private void drawSplitGradient(Graphics graphics, int x, int y, int width, int height, int step, int r1, int g1,
            int b1, int r2, int g2, int b2, int r3, int g3, int b3, int direction, int percent) {
        int offset = 0;
        if (direction == 46 || direction == 64) {
            // easeTable[100] is about 65536/100, so split is about width × percent / 100; width
            // 200 at 30 gives 200 × 30 × 655 >> 16 = 59.
            int split = width * percent * easeTable[100] >> 16;
            // Each half picks its side by comparing red alone. For a dark–bright–dark set both
            // halves are brightest at the seam; the direction argument only chooses the axis.
            drawGradient(graphics, x, y, split, height, step, r1, g1, b1, r2, g2, b2, r1 < r2 ? 46 : 64);
            drawGradient(graphics, x + split, y, width - split, height, step, r2, g2, b2, r3, g3, b3, r1 > r2 ? 46 : 64);
        }
        if (direction == 28 || direction == 82) {
            int split = height * percent * easeTable[100] >> 16;
            drawGradient(graphics, x, y, width, split, step, r1, g1, b1, r2, g2, b2, r1 < r2 ? 28 : 82);
            drawGradient(graphics, x, y + split, width, height - split, step, r2, g2, b2, r3, g3, b3, r1 > r2 ? 28 : 82);
        }
    }

    public final void drawPanelGradient(Graphics graphics, int x, int y, int width, int height, int step,
            int direction, int percent) {
        // Both ends use the same dark color and the middle the bright one, so the panel peaks at
        // the split.
        drawSplitGradient(graphics, x, y, width, height, step, 144, 59, 0, 247, 128, 1, 144, 59, 0, direction, percent);
    }

    /**
     * Draws a filled arrow; direction follows the keypad (2 up, 4 left, 6 right, 8 down).
     */
    private static void drawArrow(Graphics graphics, int x, int y, int color, int size, int direction) {
        graphics.setColor(color);
        // Sizes below 2 are raised to 2; unknown directions only set the color.
        int max = Math.max(2, size);
        switch (direction) {
            case 2:
                {
                    // The base sits half a size past the point and the tip a full size beyond it;
                    // only the up arrow is one pixel wider on each side.
                    int base = y + (max >> 1);
                    graphics.fillTriangle(x - max - 1, base, x + max + 1, base, x, base - max - 1);
                    return;
                }
            case 4:
                {
                    int base = x + (max >> 1);
                    graphics.fillTriangle(base, y - max, base, y + max, base - max, y);
                    return;
                }
            case 6:
                {
                    int base = x - (max >> 1);
                    graphics.fillTriangle(base, y - max, base, y + max, base + max, y);
                    return;
                }
            case 8:
                {
                    int base = y - (max >> 1);
                    graphics.fillTriangle(x - max, base, x + max, base, x, base + max);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Draws a shadow on the ground below a point; it shrinks with the distance to the ground.
     */
    public final void drawShadow(Graphics graphics, int x, int y, int width, int range, int layer) {
        // shadowWidth shrinks as the ground gets farther; the original width stays for the height
        // offset.
        int shadowWidth = (short) width;
        // The ground search stops at range pixels down or at the map bottom, whichever comes
        // first.
        short bottom = (short) Math.min(mapHeightTiles, y + range);
        int offset = 0;
        // The search moves down in steps of half a tile minus one, 9 px for 20 px tiles, and each
        // step shrinks the shadow by 2 px.
        int stepY = (tileSize >> 1) - 1;
        int groundY;
        // It steps while isBlockedVertical reports the point open; a 16 px shadow runs out after 8
        // open steps and nothing is drawn.
        for (groundY = y; groundY < bottom && isBlockedVertical((short) x, (short) groundY, (byte) layer); groundY += stepY) {
            shadowWidth -= 2;
            if (shadowWidth <= 0) {
                return;
            }
        }
        // Tile sizes other than 20 get a taller, rounder shadow.
        int extra = tileSize == 20 ? 0 : 2;
        if (shadowWidth > 1) {
            int surfaceY;
            // It backs up half a tile and scans down one pixel at a time, so the surface is found
            // to the pixel and not to the coarse step.
            for (surfaceY = groundY - (tileSize >> 1); isBlockedVertical((short) x, (short) surfaceY, (byte) layer) && surfaceY <= mapHeightTiles; surfaceY++) {}
            if (surfaceY >= mapHeightTiles) {
                return;
            }
            int onWater = 0;
            // Property 9 equal to 1 just below the surface picks the other color and a smaller
            // vertical offset.
            if (getTileProp((short) x, (short) (surfaceY + 1), (short) 9, (byte) layer) == 1) {
                graphics.setColor(96);
                onWater = 1;
            } else {
                graphics.setColor(16384);
            }
            surfaceY -= 5;
            // The shadow rises by a quarter of the width it has lost.
            int top = surfaceY - (width - shadowWidth >> 2);
            // The full screen clip is set again because the gradient helpers leave a narrower
            // clip.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // World coordinates become screen coordinates by subtracting the camera position.
            graphics.fillRoundRect(x - (shadowWidth >> 1) - cameraX, top - cameraY + (onWater != 0 ? tileSize >> 4 : tileSize >> 3) - extra * 2, shadowWidth,
                    6 + extra * 2, 6 + 12 * (extra >> 1), 12 + 24 * (extra >> 1));
        }
    }

    /**
     * Walks from the cell holding (x, y) up to maxCells - 1 cells in the dirStep direction. It
     * stops at the map edge or at the first cell whose height is 1 or less. It follows stair tiles
     * up or down a row. It returns the world x of the first cell where the sprite in spriteSlot
     * overlaps, keeping the starting offset inside the cell. Otherwise it returns -1, and also
     * when a stair leads off the map.
     */
    public final int findTileRun(int x, int y, int tileWidth, int tileHeight, int spriteSlot, int maxCells,
            int dirStep) {

        short tileX = (short) (x * this.scaleX >> 16);
        short tileY;
        if ((tileY = (short) (y * this.scaleY >> 16)) >= this.mapRows) {
            tileY = (short) (this.mapRows - 1);
        }
        if (tileX >= this.mapCols) {
            tileX = (short) (this.mapCols - 1);
        }
        if (tileY < 0) {
            tileY = 0;
        }
        if (tileX < 0) {
            tileX = 0;
        }
        // Offsets inside the cell use tileSize, while the cell indexes above come from the scale
        // factors.
        int cellOffX = x - tileX * this.tileSize;
        int cellOffY = y - tileY * this.tileSize;
        int stairSkip = 0;
        for (int i = 1; i < maxCells; i++) {
            if (tileX + i * dirStep >= 0 && tileX + i * dirStep < this.tileMap.length) {
                if (this.tileProps[6][this.tileMap[tileX + i * dirStep][tileY]] <= 1) {
                    break;
                }
                // Stair Y-offset tracking
                if (stairSkip > 0) {
                    stairSkip--;
                }
                // After a stair changes the row, the next two cells cannot change it again.
                if (stairSkip == 0 && this.tileProps[7][this.tileMap[tileX + i * dirStep][tileY]] != 0) {
                    tileY += this.tileProps[7][this.tileMap[tileX + i * dirStep][tileY]] * dirStep;
                    if (tileY < 0 || tileY >= this.tileMap[0].length) {
                        return -1;
                    }
                    stairSkip = 2;
                }
                // Check sprite at this cell
                if (this.hitsSprite((tileX + i * dirStep) * this.tileSize + cellOffX,
                        tileY * this.tileSize + cellOffY + (tileHeight >> 2), tileWidth, tileHeight, spriteSlot)) {
                    return (tileX + i * dirStep) * this.tileSize + cellOffX;
                }
            } else {
                break;
            }
        }
        return -1;
    }

    /**
     * Horizontal camera follow: moves by error/8 per frame, at least 1 px.
     */
    private void followTargetX() {
        // Without sprites there is nothing to follow, and pendingScroll keeps its value.
        if (this.sprites == null) {
            return;
        }
        // The queued shift is skipped at either map edge, but it is thrown away in every case.
        if (cameraX != 0 && cameraX != mapPixelWidth - this.screenWidth) {
            cameraX += this.pendingScroll;
        }
        this.pendingScroll = 0;
        int activeX = this.sprites[0].posX;
        // The target puts the player offsetX ahead of the camera on the side it faces, plus
        // camOffset.
        int error = activeX - (cameraX - this.offsetX * (this.sprites[0].facingRight ? 1 : -1) + this.camOffset);
        // Clamp error to one screen width
        if (Math.abs(error) > this.screenWidth) {
            error = this.screenWidth * (error < 0 ? -1 : 1);
        }
        // The camera moves an eighth of the error and then 1 px more while it is still off target:
        // an error of 40 moves 6, and an error of 5 moves 1.
        if (error != 0) {
            cameraX += (Math.abs(error) >> 3) * (error < 0 ? -1 : 1);
            if (this.sprites[0].posX - (cameraX - this.offsetX * (this.sprites[0].facingRight ? 1 : -1) + this.camOffset) != 0) {
                cameraX += 1 * (error < 0 ? -1 : 1);
            }
        }

        // Clamp to map bounds
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > mapPixelWidth - this.screenWidth) {
            cameraX = (short) (mapPixelWidth - this.screenWidth);
        }

    }

    /**
     * Vertical camera follow: moves by a quarter of the error beyond shakeOffset per frame.
     */
    private void followTargetY() {
        // Both the frame table and the sprites are needed to place the target.
        if (this.animFrames == null || this.sprites == null) {
            return;
        }

        short activeY = this.sprites[0].posY;
        // States 7 and 17 shift the target by bonusPoints
        short yOffset = this.sprites[0].state != 7 && this.sprites[0].state != 17 ? 0 : this.bonusPoints;
        int targetCam;

        // The target height adds five quarters of cullMargin and half of animFrames[2][1], less
        // the state offset.
        targetCam = activeY - (cameraY + 0 + (this.cullMargin >> 2) * 5
                        - yOffset + (this.animFrames[2][1] >> 1));

        int error = targetCam - this.shakeOffset;

        // An arithmetic shift rounds toward minus infinity: an error of 3 gives no move, but -3
        // moves the camera up 1 and -10 moves it up 3.
        if (error > 0) {
            cameraY += error >> 2;
        }
        if (error < 0) {
            cameraY -= -(error >> 2);
        }

        // Clamp to map bounds
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY + this.screenHeight > mapHeightTiles) {
            cameraY = (short) (mapHeightTiles - this.screenHeight);
            return;
        } else {
            return;
        }

    }

    /**
     * Overlap test against the sprite in spriteSlot. The x distance must be at most spriteW
     * (inclusive). y must lie within half of spriteH of the sprite's centre, taken as posY plus
     * half of spriteH (exclusive).
     */
    public final boolean hitsSprite(int x, int y, int spriteW, int spriteH, int spriteSlot) {
        if (Math.abs(this.sprites[spriteSlot].posX - x) <= spriteW) {
            if (Math.abs((this.sprites[spriteSlot].posY + (spriteH >> 1)) - y) < spriteH >> 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Key codes 200, 201, 204 and 205 each need their unlock flag; every other code is allowed.
     */
    private boolean isKeyAllowed(int keyCode) {
        if (!hasU17 && keyCode == 200) {
            return false;
        }
        if (!hasU20 && keyCode == 201) {
            return false;
        }
        if (!hasU22 && keyCode == 204) {
            return false;
        }
        return hasU24 || keyCode != 205;
    }

    /**
     * Codes 170 and 171 both need hasU23; every other code is allowed.
     */
    private boolean isSoftKeyAllowed(int keyCode) {
        if (!hasU23 && keyCode == 170) {
            return false;
        }
        if (hasU23 || keyCode != 171) {
            return true;
        }
        return false;
    }

    /**
     * Blocking startup sequence run on the caller's thread: logo fade-in, a progress bar of about
     * seven seconds, then the title screen with a sliding banner and a blinking prompt. It always
     * ends in state 0 with the images released, even when a phase fails.
     */
    private final void loadAssets() {
        detectDarkScreen();
        try {
            this.logoImage = null;
            // The loop runs once: a load clears pending and an exception returns at once, skipping
            // the later phases.
            int pending = 1;
            String data = "lz";
            while (pending != 0) {
                try {
                    this.logoImage = Assets.loadImage(data);
                    // A null logo only clears running; the code still goes on to createBackdrop.
                    if (this.logoImage == null) {
                        running = false;
                    }
                    this.logoImage = createBackdrop(this.logoImage);
                    pending = 0;
                    try {
                        // The footer image is optional; a failed load leaves it as it was.
                        this.footerImage = Assets.loadImage("ld.png");
                    } catch (Exception e5) {
                    }
                } catch (Exception e) {
                    running = false;
                    return;
                }
            }

            if (this.logoImage == null) {
                return;
            }

            // ===== Phase 1: Fade from black =====
            // fadeLevel: 255 -> 0
            fadeStep = 0;
            fadeLevel = 255;
            // Frames last at least 55 ms and the fade drops 256 × elapsed / 900 per frame: 15 at
            // 55 ms, so about 17 frames, just under a second.
            long t1 = 55L;
            long t2 = 900L;
            while (fadeLevel > 0) {
                long t = System.currentTimeMillis();
                waitFrame();
                long elapsed;
                if ((elapsed = System.currentTimeMillis() - t) < t1) {
                    try {
                        Thread.sleep(t1 - elapsed);
                    } catch (Exception e7) {
                    }
                    elapsed = t1;
                }

                int divisor;
                // At least 1, so slow devices still finish the fade.
                if ((divisor = (int) (256L * elapsed / t2)) < 1) {
                    divisor = 1;
                }
                fadeLevel -= divisor;
            }
            waitFrame();
            try {
                Thread.sleep(40L);
            } catch (Exception e8) {
            }
            // ===== Phase 2: Progress bar fill over about 7 seconds =====
            long t = System.currentTimeMillis();
            // The 7000 ms are shared out over the steps left: 240 px of width gives 60 steps of
            // 116 ms each.
            int interval = 7000 / ((this.screenWidth >> 2) - progressWidth);
            while (progressWidth < (this.screenWidth >> 2)) {
                waitFrame();
                progressWidth++;
                long tt;
                if ((tt = System.currentTimeMillis()) - t < interval) {
                    try {
                        Thread.sleep(interval - (tt - t));
                    } catch (Exception e1) {
                    }
                }
                t = System.currentTimeMillis();
            }
            // When the bar has filled, progress jumps to the full screen width.
            progressWidth = this.screenWidth;
            this.footerImage = null;
        } catch (Exception e17) {
        }

        try {
            this.logoImage = null;
            String backgroundFile = "/or.png";
            long t, tt;
            try {
                this.logoImage = Assets.loadImage(backgroundFile);
                // The background is scaled to the screen before the backdrop is built from it.
                this.logoImage = Assets.scaleImage(this.logoImage, this.screenWidth, this.screenHeight);
                this.logoImage = createBackdrop(this.logoImage);

                bannerDX = 0;
                bannerDY = 0;
                bannerImage = Assets.loadImage("/or_f.png");

                // If the background didn't load, show the banner image instead
                if (this.logoImage == null && bannerImage != null) {
                    this.logoImage = bannerImage;
                    bannerImage = null;
                }

                if (bannerImage != null) {
                    // The banner starts one banner-height down and slides to -10 in quarter-height
                    // steps at least 94 ms apart, about five frames.
                    bannerDY = bannerImage.getHeight();
                }

                t = System.currentTimeMillis();
                if (this.logoImage != null) {
                    waitFrame();
                    this.lastFrameMillis = System.currentTimeMillis();
                }
                long lim;
                if (bannerImage != null && bannerDY > (-10)) {

                    int step = bannerDY >> 2;
                    if (step < 1) {
                        step = 1;
                    }
                    while (bannerDY > (-10)) {
                        bannerDY -= step;
                        if (bannerDY < (-10)) {
                            bannerDY = -10;
                        }
                        tt = System.currentTimeMillis();
                        lim = 94L;
                        if (tt - t < lim) {
                            try {
                                Thread.sleep(lim - (tt - t));
                            } catch (Exception e2) {
                            }
                        }
                        t = System.currentTimeMillis();
                        waitFrame();
                    }
                }
                // The key is cleared and touches are ignored for two updates, so an earlier press
                // cannot end the prompt at once.
                resetKey();
                cooldown = 2;
                resetTouchState();
                // Blink the prompt until key 5 is pressed
                while ((this.logoImage != null && lastKeyCode != 53)) {
                    tt = System.currentTimeMillis();
                    lim = 220L;
                    if (this.bannerText == null || this.bannerText.length() <= 0) {
                        lim = 360L;
                    }
                    if (tt - t < lim) {
                        try {
                            Thread.sleep(lim - (tt - t));
                        } catch (Exception e3) {
                        }
                    }
                    t = System.currentTimeMillis();
                    waitFrame();
                    if (this.bannerText != null && this.bannerText.length() > 0) {
                        this.bannerText = null;
                        continue;
                    }
                    this.loadTextLines();
                    this.bannerText = labels[touchEnabled && labels.length > 7 ? 7 : 6];
                }
                this.resetKey();

                this.bannerText = null;
            } catch (Exception e18) {
            }

            if (this.logoImage != null) {
                waitFrame();
                this.lastFrameMillis = System.currentTimeMillis();
            }
        } catch (Exception e19) {
        }

        // Reached whether or not the phases succeeded, so the game always enters the menu with the
        // images released.
        this.state = 0;
        this.logoImage = null;
        this.footerImage = null;
    }

    /**
     * Records how the level ended and updates the counters once.
     */
    final void endLevel(int result) {
        // Only the first nonzero result is kept until something else clears levelResult.
        if (levelResult == 0) {
            levelResult = (byte) result;
        }
        // turnStart makes the count happen once: a negative result raises counters[4] and
        // vibrateRequests, a positive one counters[3], and zero neither.
        if (turnStart) {
            turnStart = false;
            if (levelResult < 0) {
                counters[4]++;
                vibrateRequests++;
            }
            if (levelResult > 0) {
                counters[3]++;
            }
        }
    }

    /*
     * Loads a game screen's assets and runs a timed text bar. initResources probes which resource
     * files exist and sets the feature flags, tile size, dialog tables and lookup tables that the
     * other loaders read, so it must run before them. The loaders then read their data: level grids
     * from byte files, a background that steps down to cheaper modes on failure, per-unit images with
     * one retry, fonts sized by screen width, and a list of randomly placed effects near the first
     * sprite. updateLevelEndText is called repeatedly; it counts a delay, picks and wraps one line
     * of text, and once the bar reaches phase 3 it pauses and resets for the next round.
     */
	
	/**
	 * Each call makes one step; the delay, the text choice and the reset all depend on introTimer,
	 * barState and barHeight keeping their values between calls.
	 */
	private void updateLevelEndText() {
		// With levelResult at -1 the countdown is skipped: the calling thread blocks for 1.5 s and
		// the text is chosen in this same call.
		if (introTimer < 11 && levelResult == -1) {
			try {
				Thread.sleep(1500);
			} catch (Exception ex) {
			}
			introTimer = 11;
		}
		// Otherwise introTimer rises by one per call, so starting from 0 the text is chosen on the
		// twelfth call.
		if (introTimer < 11) {
			introTimer++;
			return;
		} 
		String s = null;
		// A new line is picked only while the bar is idle; setting barHeight to 1 below stops this
		// block from running again until the reset.
		if (barState == 0 && barHeight == 0) {
			if (levelResult < 0) {
				byte captorKind = 0;
				// If several sprites are in state 21 or 23, the one with the highest index
				// supplies the kind.
				for (int i = 1; i < sprites.length; i++) {
					if (sprites[i].state == 21 || sprites[i].state == 23)
						captorKind = sprites[i].kind;
				}
				if (captorKind != 0) {
					// every fourth line of table 76 belongs to this captor kind
					int[] candidates = new int[20];
					int count = 0;
					// Starts at dialogCol + kind - 2, with 22 more taken off for kind 26, and
					// steps by 4; e.g. dialogCol 1 and kind 3 give indices 2, 6, 10 and so on.
					for (int i = dialogCol + captorKind - (captorKind == 26 ? 22 : 0) - 2; i < dialogText[76].length; i += 4) {
						candidates[count] = i;
						count++;
					}
					s = dialogText[76][candidates[randomBelow(count)]];
				} else if (dialogCol + (levelIndex >> 1) < dialogText[75].length)
					s = dialogText[75][dialogCol + (levelIndex == 2 ? 0 : levelIndex >> 1)];
				else
					s = dialogText[75][dialogCol];
			} else if (dialogCol + levelIndex - 1 < dialogText[77].length)
				s = dialogText[77][dialogCol + levelIndex - 1];
			else
				s = dialogText[77][dialogText[77].length - 1];
			// Wrapped to the screen width less a margin on each side.
			levelEndLines = Assets.loader.wrapText(s, font, screenWidth - margin * 2, true);
			dialogActive = true;
			barHeight = 1;
			// Centres the text block vertically: with a 320 px screen, 16 px font and 3 lines the
			// limit is 160 - 24 - margin.
			barMinHeight = (short) ((screenHeight >> 1) - (font.lineHeight() * levelEndLines.length >> 1) - margin);
		}
		// Phase 3 is reached outside this method; the pause is 1 s plus 100 ms per line, so 3
		// lines block for 1.3 s.
		if (barState == 3) {
			try {
				Thread.sleep(1000 + 100 * levelEndLines.length);
			} catch (Exception ex) {
			}
			isWaiting = true;
			// The sign of levelResult decides whether the level is lost or won; at zero, neither.
			if (levelResult < 0)
				levelLost = true;
			if (levelResult > 0)
				levelWon = true;
			altText = true;
			barState = 0;
			barHeight = 0;
			dialogActive = false;
			barSpeed = 0;
			// Clearing introTimer restarts the countdown, so the next line waits another eleven
			// calls.
			introTimer = 0;
		}
	}
	
	/**
	 * Mode 1 draws a gradient strip and mode 2 loads an image. If either fails, the method calls
	 * itself one mode lower and records the failing mode in graphicsModeCount. Mode 0 ends the
	 * descent, so the recursion runs at most three times.
	 */
	private void loadBackground() {
		background = null;
		levelTheme = (byte) (nightMode ? 1 : 0);
		try
		{
			// The inner try catches OutOfMemoryError, which is not an Exception, and the outer one
			// catches everything else; both leave background null, which triggers the fallback.
			try
			{
				if (graphicsMode == 1)	{
					// Only one eighth of the screen width, e.g. 30 px on a 240 px screen, at full
					// height.
					Image tmpBg = Image.createImage(screenWidth >> 3, screenHeight);
					Graphics tmpGraphics = tmpBg.getGraphics();
					if (levelTheme == 1) {
						drawGradient(tmpGraphics, 0, 0, tmpBg.getWidth(), tmpBg.getHeight(), 2, 0x10, 0, 0, 0x0f, 0x1d, 0x3f, 28);
					} else {
						drawGradient(tmpGraphics, 0, 0, tmpBg.getWidth(), tmpBg.getHeight(), 2, 0x00, 0x8f, 0xff, 0x00, 0xff, 0xea, 28);
					}
					background = tmpBg;
				}
				if (graphicsMode == 2) {
					background = Assets.loadImage("/bg" + levelTheme + ".png");
					background = createBackdrop(background);
				}
			} catch (OutOfMemoryError ex) {}
		} catch (Exception ex) {}
		// fall back to a cheaper background mode when loading failed
		if (background == null && graphicsMode > 0) {
			graphicsModeCount = graphicsMode;
			graphicsMode--;
			loadBackground();
		}
		// True only when the descent ended at mode 0, that is, with no background image.
		mapLoaded = (graphicsMode == 0);
	}
	
private final void initSprites() {
	advanceState(4, true, true);
	// Without flag 0, the first set flag i moves state i - 1; later flags are ignored.
	if (!flags[0]) {
		for (int i = 1; i < flags.length; i++) {
			if (flags[i]) {
				advanceState(i - 1, true, false);
				break;
			}
		}
	} else
		advanceState(0, true, true);
	if (hasU8 || hasU10 || hasU13) {
		clearMove();
		int cnt = 0;
		byte small = 0;
		byte medium = 0;
		byte big = 0;
		int maxStars;
		// The screen area sets the reserved count and the cap: 240x320 = 76800 gives 3 and 10,
		// 176x208 = 36608 gives 1 and 6, and anything smaller gives 2 and 4.
		if (screenWidth * screenHeight >= 70000) {
			cnt = 3;
			maxStars = 10;
		} else if (screenWidth * screenHeight >= 30000) {
			cnt = 1;
			maxStars = 6;
		} else {
			cnt = 2;
			maxStars = 4;
		}
		compact = false;
		playerActed = true;
		if (laneIndex < 3 && !nightMode) {
			compact = true;
			playerActed = false;
			small = (byte)cnt;
		}
		if (walkers != null && walkers[0].length > 0)
			medium = (byte)cnt;
		// Any spare room up to maxStars is filled with a random number of extra effects.
		if (maxStars - small - medium > 0)
			big = (byte)randomBelow(maxStars - small - medium);
		cnt = small + medium + big;
		byte blueCnt = 0;
		byte pinkCnt = 0;
		movers = new short[7][cnt];
		for (int i = 0; i < movers[0].length; i++) {
			// The fallback kind follows the last flag present, checked in the order u13, u8, u10.
			byte small13 = 15;
			if (hasU13) {
				small13 = 16;
			}
			if (hasU8) {
				small13 = 13;
			}
			if (hasU10) {
				small13 = 15;
			}
			movers[6][i] = (short) ((nightMode ? 15 : 13) + randomInRange(3));
			// Kinds whose unit image is missing are replaced: above 15 needs u13, below 15 needs
			// u8, and exactly 15 needs u10.
			if (!hasU13 && movers[6][i] > 15) {
				movers[6][i] = small13;
			}
			if (!hasU8 && movers[6][i] < 15) {
				movers[6][i] = small13;
			}
			if (!hasU10 && movers[6][i] == 15) {
				movers[6][i] = small13;
			}
			// Positions are set only when all three images exist; otherwise rows 0 and 1 stay 0.
			if (hasU8 && hasU10 && hasU13) {
				if (compact && movers[6][i] != 15
						&& movers[6][i] != 16
						&& movers[6][i] != 17) {
					int halfWidth = sprites[0].width >> 1;
					movers[0][i] = (short) (sprites[0].posX
							- halfWidth + randomInRange(halfWidth * 2));
					movers[1][i] = (short) (sprites[0].posY
							- halfWidth + randomInRange(halfWidth * 2));
				} else {
					movers[0][i] = (short) (sprites[0].posX
							- screenWidth + randomInRange(screenWidth * 2));
					movers[1][i] = (short) (sprites[0].posY
							- screenHeight + randomInRange(screenHeight * 2));
				}

			}
			if (movers[6][i] == 15) {
				blueCnt++;
			} else {
				pinkCnt++;
			}
			if (movers[6][i] == 15) {
				// Row 2 depends on the index quarter; e.g. with cnt 8, kind 15 gives 1 for i 0 to
				// 1, 5 for i 2 to 3 and 7 for i 4 to 7.
				if (i >= cnt >> 2) {
					if (i < cnt >> 1) {
						movers[2][i] = 5;
					} else if (i < (cnt >> 1) * 3) {
						movers[2][i] = 7;
					} else {
						movers[2][i] = 1;
					}
				} else {
					movers[2][i] = 1;
				}
			} else if (i < cnt >> 2) {
				movers[2][i] = 8;
			} else if (i < cnt >> 1) {
				movers[2][i] = 0;
			} else if (i < (cnt >> 1) * 3) {
				movers[2][i] = 1;
			} else {
				movers[2][i] = 4;
			}

			movers[3][i] = (short) (randomInRange(100) < 50 ? 27
					: 7);
			movers[4][i] = 0;
			// Effects are grouped by four: i 0 to 3 get 10 and i 4 to 7 get 12.
			movers[5][i] = (short) ((i >> 2) * 2 + 10);
		}
		// make sure the reserved counts of each kind are present
		if (blueCnt < medium) {
			for (int i = 0; i < movers[0].length
					&& blueCnt < medium; i++) {
				if (movers[6][i] != 15) {
					movers[6][i] = 15;
					blueCnt++;
				}
			}
		}
		if (pinkCnt < small) {
			// Scans from the end, so the entries changed to kind 15 near the front are mostly left
			// alone.
			for (int i = movers[0].length - 1; i >= 0
					&& pinkCnt < small; i--) {
				if (movers[6][i] != 13
						&& movers[6][i] != 14) {
					movers[6][i] = (short) (randomBelow(100) < 50 ? 13
							: 14);
					pinkCnt++;
				}
			}
		}
	} else
		movers = null;
}

/**
 * Each file becomes a grid with a fixed row count and length / rows columns; e.g. a 4800-byte
 * ca.png gives 24 x 200. A failed read only sets message and loading goes on.
 */
private void loadLevelData() {
	int pw = 0;
	byte[] tmpData = null;
	tmpData = Assets.loader.readBytes("ca.png", -1);
	pw = tmpData.length / 24;
	frameTable = null;
	frameTable = new short[24][pw];
	boolean ro = fillGrid(24, pw, tmpData, frameTable, 2);
	if (!ro)
		message = "Error read Level!!!";
	if (tileSize == 40) {
		// For tile size 40, row 7 values below -5 in columns 233 to 251 are raised by 255, so -10
		// becomes 245.
		for (int j = 233; j <= 251; j++)
			if (frameTable[7][j] < -5) {
				frameTable[7][j] += 255;
			}

	}
	if (tileSize != 40) {
		// Rows come in triples; only the first two of each triple are scaled and the third is left
		// as read.
		for (int i = 0; i < frameTable[0].length; i++) {
			for (int n = 0; n < frameTable.length; n += 3) {
				frameTable[n][i] = (short)scaleByDisplay(frameTable[n][i]);
				frameTable[n + 1][i] = (short)scaleByDisplay(frameTable[n + 1][i]);
			}

		}

	}
	tmpData = Assets.loader.readBytes("cah.png", -1);
	pw = tmpData.length / 42;
	playerFrames = null;
	playerFrames = new short[42][pw];
	ro = fillGrid(42, pw, tmpData, playerFrames, 2);
	if (!ro)
		message = "Error read Level!!!";
	if (tileSize == 40) {
		for (int i = 0; i < playerFrames[0].length; i++) {
			for (int n = 0; n < playerFrames.length; n += 3)
				if (playerFrames[n + 1][i] < -5)
					playerFrames[n + 1][i] += 255;

		}

		for (int i = 39; i <= 42; i++)
			playerFrames[4][i] = -258;

	}
	if (tileSize != 40) {
		for (int i = 0; i < playerFrames[0].length; i++) {
			for (int n = 0; n < playerFrames.length; n += 3) {
				playerFrames[n][i] = (short)scaleByDisplay(playerFrames[n][i]);
				playerFrames[n + 1][i] = (short)scaleByDisplay(playerFrames[n + 1][i]);
			}

		}

	}
	tmpData = Assets.loader.readBytes("cu2.png", -1);
	pw = tmpData.length / 7;
	spriteTable = null;
	spriteTable = new short[7][pw];
	ro = fillGrid(7, pw, tmpData, spriteTable, 0);
	if (!ro)
		message = "Error read Level!!!";	
	for (int i = 0; i < spriteTable[0].length; i++) {
		spriteTable[4][i] = (short)scaleByDisplay(spriteTable[4][i]);
		spriteTable[5][i] = (short)scaleByDisplay(spriteTable[5][i]);

	}

	// Without u25, column 160 is moved down and copied to columns 249 and 192, and each copy is
	// then shifted by 5 and -11 units.
	if (!hasMua25) { 
		spriteTable[5][160] += toScreenUnit(20);
		for (int i = 0; i < spriteTable.length; i++) {
			spriteTable[i][249] = spriteTable[i][160];
			spriteTable[i][192] = spriteTable[i][160];
		}

		spriteTable[4][249] += toScreenUnit(5);
		spriteTable[5][249] += toScreenUnit(-11);
		spriteTable[4][192] += toScreenUnit(5);
		spriteTable[5][192] += toScreenUnit(-11);
	}
	tmpData = Assets.loader.readBytes("mua.png", -1);
	pw = tmpData.length / 41;
	animFrames = null;
	animFrames = new short[41][pw];
	ro = fillGrid(41, pw, tmpData, animFrames, 1);
	if (!ro)
		message = "Error read Level!!!";

    // Applied before conversion, so the -2 is in source units.
    if (touchEnabled) {
        for (int n = 2; n < 7; n++)
            animFrames[3][n] -= 2;
    }

	for (int i = 0; i < animFrames[2].length; i++) {
		animFrames[1][i] = (short)toScreenUnit(animFrames[1][i]);
		animFrames[2][i] = (short)toScreenUnit(animFrames[2][i]);
		animFrames[3][i] = (short)toScreenUnit(animFrames[3][i]);
		animFrames[4][i] = (short)toScreenUnit(animFrames[4][i]);
	}
}

private void loadLevelTiles() {
	byte[] tmpData = null;
	tmpData = Assets.loader.readBytes("ll" + levelIndex + ".png", -1);
	// Byte 2 of the raw file selects the background variant and is read before the grid is built.
	levelTheme = tmpData[2];
	int pw = tmpData.length / llRows;
	mapData = null;
	mapData = new short[llRows][pw];
	boolean ro = fillGrid(llRows, pw, tmpData, mapData, 0);
	if (!ro)
		message = "Error read Level!!!";
	// backData and tileProps are read only once and reused for every level.
	if (backData == null) {
		tmpData = Assets.loader.readBytes("obg0.png", -1);
		pw = tmpData.length / obgRows;
		backData = null;
		backData = new short[obgRows][pw];
		ro = fillGrid(obgRows, pw, tmpData, backData, 5);
		if (!ro)
			message = "Error read Level!!!";
	}
	if (tileProps == null) {
		tmpData = Assets.loader.readBytes("cc2_0.png", -1);
		pw = tmpData.length / cc2Rows;
		tileProps = null;
		tileProps = new short[cc2Rows][pw];
		ro = fillGrid(cc2Rows, pw, tmpData, tileProps, 3);
		if (!ro)
			message = "Error read Level!!!";
		// When neither u9 nor c12 exists, each entry flagged 1 in row 9 takes column 72's row 6
		// value and loses its flag.
		if (Assets.loader.resourceSize("u9.png") <= 0
				&& Assets.loader.resourceSize("c12.png") <= 0) {
			for (int i = 0; i < tileProps[0].length; i++) {
				if (tileProps[9][i] == 1) {
					tileProps[6][i] = tileProps[6][72];
					tileProps[9][i] = 0;
				}
			}

		}
		
		// Inside the null check, so scaling is applied once and never compounds on later levels.
		for (int i = 0; i < tileProps[0].length; i++) {
			tileProps[4][i] = (short)scaleByDisplay(tileProps[4][i]);
			tileProps[5][i] = (short)scaleByDisplay(tileProps[5][i]);
			tileProps[6][i] = (short)scaleByDisplay(tileProps[6][i]);
		}
	}
}

private void loadUnitImages()
{
	if (unitImages == null) {
		unitImages = new Image[28];
	}
	if (unitImagesMirrored == null) {
		unitImagesMirrored = new Image[28];
	}
	int i = 0;
	// Each of the 28 slots gets up to two attempts; a retry happens while the main image is
	// missing, or while the derived tile is missing for any slot other than 8 and 9.
	for (byte ns = 0; ns < 28; ns++) {
		i = 0;
		do {
			try {
				try {
					unitImages[ns] = Assets.loadImage("/u" + ns + ".png");
					Image image = unitImages[ns];
					if (ns != 6 && ns != 11 && ns != 15) {
						unitImagesMirrored[ns] = ScreenCanvas.mirrorImage(image, ns);
					}
				} catch (OutOfMemoryError ex) {
				}
			} catch (Exception ex) {
			}
			i++;
		} while ((unitImages[ns] == null
			|| unitImagesMirrored[ns] == null && ns != 8 && ns != 9)
			&& i < 2);
	}
}

private void initFonts() {
	detectTouch();
	if (font == null) {
		font = TextFont.createDefault();
		// Narrow screens drop character spacing; line spacing is 2 from width 176 and 3 from width
		// 240.
		if (screenWidth < 240)
			font.charSpacing = 0;
		if (screenWidth >= 176)
			font.lineSpacing = 2;
		if (screenWidth >= 240)
			font.lineSpacing = 3;
	}
	if (dialogFont == null) {
		// The second font is built only when both of its resource files exist; otherwise dialog
		// text uses the default font.
		if (Assets.loader.resourceSize("cf1") > 0
			&& Assets.loader.resourceSize("fnt1") > 0) {
			dialogFont = font;
			dialogFont = TextFont.create("1", "1");
			if (screenWidth < 176) {
				dialogFont.charSpacing = -1;
				dialogFont.lineSpacing = -1;
			}
			// Widths of 230 and up get one more unit of both spacings, except a width of exactly
			// 299.
			if (screenWidth >= 230 && screenWidth != 299) {
				dialogFont.charSpacing = dialogFont.charSpacing + 1;
				dialogFont.lineSpacing = dialogFont.lineSpacing + 1;
			}
			// If the second font's image is the same size as the default's, its character spacing
			// is reset and both fonts get wider line spacing.
			if (screenWidth >= 230
				&& dialogFont.fontImage.getHeight() == font.fontImage
						.getHeight()
				&& dialogFont.fontImage.getWidth() == font.fontImage
						.getWidth()) {
				dialogFont.charSpacing = 0;
				dialogFont.lineSpacing = dialogFont.lineSpacing + 2;
				font.lineSpacing = 7;
			}
		} else
			dialogFont = font;
	}
	if (screenWidth >= 176 && screenWidth < 240)
		fontYOffset = font.lineSpacing;
}

private void initResources() {
loadedLevelIndex = -1;
musicState = 1;
// Resolved only once: any non-zero audioState is kept.
if (audioState == 0) {
	if (Assets.loader.resourceSize("m6.png") <= 0)
		audioState = 1;
	else
		audioState = -1;
}
Image tmpImage = null;
try {
	tmpImage = Assets.loadImage("c0.png");
} catch (Exception ex) {
}
// The width of c0 sets the tile size: 200 or more gives 40, 130 or more gives 26, and otherwise,
// or without c0, the current tileSize is kept.
if (tmpImage != null && tmpImage.getWidth() >= 200) {
	tileSize = 40;
	rowHeight = tileSize;
	dialogSize = 40;
} else if (tmpImage != null && tmpImage.getWidth() >= 130) {
	tileSize = 26;
	rowHeight = tileSize;
	dialogSize = 26;
} else {
	dialogSize = tileSize;
	}
hasC4 = Assets.loader.resourceSize("c4.png") > 0;
hasU8 = Assets.loader.resourceSize("u8.png") > 0;
hasU10 = Assets.loader.resourceSize("u10.png") > 0;
hasEnemies = Assets.loader.resourceSize("u12.png") > 0;
hasU13 = Assets.loader.resourceSize("u13.png") > 0;
hasU17 = Assets.loader.resourceSize("u17.png") > 0;
hasU20 = Assets.loader.resourceSize("u20.png") > 0;
hasU22 = Assets.loader.resourceSize("u22.png") > 0;
hasU23 = Assets.loader.resourceSize("u23.png") > 0;
hasU24 = Assets.loader.resourceSize("u24.png") > 0;
hasMua25 = Assets.loader.resourceSize("u25.png") > 0;
allowAll = Assets.loader.resourceSize("c5.png") > 0;
hasC3 = Assets.loader.resourceSize("c3.png") > 0;
// If any of these images is missing, the background is forced to mode 0 with fallback 1.
if (!hasC4 || !hasU8 || !hasU10 || !hasEnemies || !hasU13
	|| !allowAll) {
		graphicsModeCount = 1;
		graphicsMode = 0;
}
vibrationAvailable = true;
finished = Assets.loader.resourceSize("u4.png") > 0;
Assets.loader.resourceSize("u5.png");
bubblePadding = (short) (screenWidth >= 170 ? 2 : 1);
hasMusicMid = Assets.loader.resourceSize("mm0.mid") > 0;
if (!hasMusicMid)
	hasMusicMid = Assets.loader.resourceSize("mm0.amr") > 0;
hasMusicTrack = false;
// Checks tracks 0 to 10 except 3 and 4, in .mid then .amr form, and stops at the first one found.
for (int i = 0; i < 11 && !hasMusicTrack; i++) {
	if (i == 3 || i == 4)
		continue;
	if (Assets.loader.resourceSize(i + ".mid") > 0)
		hasMusicTrack = true;
	else if (Assets.loader.resourceSize(i + ".amr") > 0)
		hasMusicTrack = true;
}
bonusEnabled = hasMusicMid || hasMusicTrack;
// musicOn is set only when setting 20 is not 31.
if (Assets.saveData[20] != 31) {
	musicOn = !hasMusicTrack || hasMusicMid;
}
levelNames = Assets.loader.readTable("lstr.png");
st1Text = Assets.loader.readTable("st1");
st0Text = Assets.loader.readTable("st0");
setProgress(2);
try {

    barOffset = 0;
    barWidth = 30;
    dialogText = parseRecords(Assets.loader.readText("tlk0.png"), true);
} catch (Exception ex) {
}
if (dialogText != null) {
	// dialogCol is 1 when table 0 has more than one entry; text lookups in updateLevelEndText are
	// offset by it.
	if (dialogText[0].length <= 1)
		dialogCol = 0;
	else
		dialogCol = 1;
	String npctext[][] = null;
	if (dialogText == null)
		hasDialogText = false;
	else if (Assets.loader.resourceSize("tlk2.png") > 0) {
		// append the lines of tlk1 and tlk2 to the base dialog table
		for (int n = 1; n < 3; n++) {
			try {

				if (n == 1) {
					barOffset = 30;
					barWidth = 25;
				}
				if (n == 2) {
					barOffset = 55;
					barWidth = 30;
				}
				npctext = parseRecords(Assets.loader.readText("tlk" + n + ".png"), true);
				if (npctext != null) {

					// Each row keeps its base lines first and appends the tlk lines after them, so
					// indices computed from dialogCol still point at base text; rows past the base
					// table hold tlk lines alone.
					String text[][] = new String[Math.max(npctext.length, dialogText.length)][];
					for (int j = 0; j < npctext.length || j < dialogText.length; j++) {
						int baseLength = j < dialogText.length ? dialogText[j].length : 0;
						text[j] = new String[(npctext.length > j ? npctext[j].length : 0) + baseLength];
						for (int i = 0; i < baseLength; i++)
							text[j][i] = dialogText[j][i];

						if (j < npctext.length) {
							for (int i = 0; i < npctext[j].length; i++)
								text[j][baseLength + i] = npctext[j][i];

						}
					}

					dialogText = text;
				}
			} catch (Exception ex) {
			}
		}

	} else if (randomBelow(100) < 50) {
		// replace the base dialog lines with the tlk1 variant
		try {
			barOffset = 30;
			barWidth = 55;
			npctext = parseRecords(Assets.loader.readText("tlk1.png"), true);
			if (npctext != null) {
				for (int i = 0; i < npctext.length; i++) {
					for (int j = 0; j < npctext[i].length
						&& j < dialogText[i].length; j++)
						dialogText[i][j] = npctext[i][j];
				}

			}
		} catch (Exception ex) {
		}
	}
	setProgress(95);
	byte tmpData[] = null;
	tmpData = Assets.loader.readBytes("vt.png", -1);
	scriptBytes = Assets.loader.readBytes("vs.png", -1);
	// Entries come from vt.png; rows other than 0 with no line at dialogCol get 0, and positions
	// past vt's length get 100. E.g. vt with 5 bytes and 8 rows fills entries 5 to 7 with 100.
	hintPriorities = new byte[Math.max(tmpData.length,	dialogText.length)];
	for (int j = 0; j < hintPriorities.length; j++)
		if (j < tmpData.length) {
			if (j != 0 && dialogText[j].length <= dialogCol) {
				hintPriorities[j] = 0;
			} else {
				hintPriorities[j] = tmpData[j];
			}
		} else {
			hintPriorities[j] = 100;
		}

}
// Tile columns that fit, less one; e.g. 240 / 40 - 1 = 5.
tileWidth = (short)(screenWidth / tileSize - 1);
rowHeight = tileSize;
if (labels == null)
	loadTextLines();
// e.g. a 240 px screen gives a 5 px margin.
margin = (byte)(screenWidth / 45);
// Counts ll1, ll2 and so on, stopping at the first missing file, so a gap hides all later levels.
for (levelCount = 0; Assets.loader
		.resourceSize("ll" + (levelCount + 1) + ".png") > 0; levelCount++);
if (hasOverlay) {
	backdrop = null;
	backdrop = loadScaledImage("or.png", true);
}
setProgress(98);
setProgress(100);
// reciprocal table in 16.16 fixed point
easeTable = new int[lodThreshold];
// Entry 0 is skipped to avoid dividing by zero; e.g. i = 4 gives 0x4000, which is 0.25.
for (int i = 1; i < easeTable.length; i++)
	easeTable[i] = 0x10000 / i;
}

    /*
     * Turns a level's packed map records and save bytes into a playable level, one loading step at a
     * time. advanceState walks state from 101 to 111, each step spaced by time: buildTiles expands
     * mapData into tile layers, item, coin, spawner and hazard tables plus an objects list;
     * buildSprites turns objects into Actor instances; loadSaveState then replays saved progress onto
     * itemTable and sprites before state becomes 1. updateLoading keeps screen images in step with
     * state, loading them during loading and dropping them once state falls below 100. Save fields are
     * read from Storage.saveData only when a marker byte equals 31. The image loaders return null
     * instead of throwing on errors or OutOfMemoryError.
     */

    // Restores collected items, actor positions and player stats from the save block of this level.
    private void loadSaveState() {
        try {
            // The block applies only if its marker byte is 31 and it was written for the current
            // levelIndex; otherwise nothing changes.
            if (Assets.saveData[34] == 31 && levelIndex == Assets.saveData[35]) {
                int count, i;
                // Counts are stored as signed bytes, so a negative value is read back as unsigned,
                // e.g. -56 becomes 200.
                if ((count = Assets.saveData[36]) < 0) {
                    count += 256;
                }
                for (i = 0; i < count; i++) {
                    // Each listed index names an itemTable item; a positive kind is negated to
                    // mark it taken, and one already negative is left alone.
                    if (Assets.saveData[37 + i] < itemTable[2].length && itemTable[2][Assets.saveData[37 + i]] > 0) {
                        itemTable[2][Assets.saveData[37 + i]] -= itemTable[2][Assets.saveData[37 + i]] * 2;
                    }
                }
                if ((count = Assets.saveData[136]) < 0) {
                    count += 256;
                }
                // The count at 136 is in bytes, not actors: each record is eight bytes (actor
                // index, x high, x low, y high, y low, facing, disabledTimer, knockbackTimer), and
                // the body advances i seven times besides the loop step.
                for (i = 0; i < count; i++) {
                    if (Assets.saveData[137 + i] < sprites.length) {
                        Actor actor = sprites[Assets.saveData[137 + i]];
                        i++;
                        // Coordinates are rebuilt as high byte times 32 plus low byte, e.g. high 3
                        // and low 10 give 96 + 10 = 106.
                        actor.posX = (short) ((Assets.saveData[137 + i] & 0xFF) << 5);
                        i++;
                        actor.posX += (short) Assets.saveData[137 + i];
                        i++;
                        actor.posY = (short) ((Assets.saveData[137 + i] & 0xFF) << 5);
                        i++;
                        actor.posY += (short) Assets.saveData[137 + i];
                        i++;
                        actor.facingRight = Assets.saveData[137 + i] != 0;
                        i++;
                        actor.disabledTimer = Assets.saveData[137 + i];
                        i++;
                        actor.knockbackTimer = Assets.saveData[137 + i];
                    }
                }
                flightMode = Assets.saveData[387];
                // Fuel is saved divided by four with its sign kept, so a stored 25 restores 100
                // and -5 restores -20.
                flightFuel = (short) ((Math.abs(Assets.saveData[388]) << 2) * (Assets.saveData[388] < 0 ? -1 : 1));
                scriptPhase = Assets.saveData[389];
                sprites[0].state = (short) Assets.saveData[390];
                lives = Assets.saveData[391];
                laneIndex = Assets.saveData[392];
                completedPhase = Assets.saveData[393];
                // Needs stage to be set first, since it is passed in along with the flag byte at
                // 394.
                resetStage(laneIndex, Assets.saveData[394] == 1);
                attackState = Assets.saveData[395];
                // Centers the camera on the player (sprite 0), then clamps it so the view stays
                // inside the map; the return on the left edge just ends the method.
                cameraX = (short) (sprites[0].posX - (screenWidth >> 1));
                cameraY = (short) (sprites[0].posY - (screenHeight >> 1));
                if (cameraY < 0) {
                    cameraY = 0;
                } else if (cameraY + screenHeight > mapHeightTiles) {
                    cameraY = (short) (mapHeightTiles - screenHeight);
                }
                if (cameraX < 0) {
                    cameraX = 0;
                    return;
                }
                if (cameraX + screenWidth > mapPixelWidth) {
                    cameraX = (short) (mapPixelWidth - screenWidth);
                }
            }
        } catch (Exception e) {
            // Any exception, such as an index past an array end from a bad save, clears the marker
            // byte and writes the save, so the same block is not applied again, then sets failed
            // and state 100.
            Assets.saveData[34] = 0;
            Assets.saveDirty = true;
            Assets.writeSave();
            failed = true;
            state = 100;
            return;
        }
    }

    /**
     * Returns the saved level index, or -1 when the save block marker is not 31.
     */
    public static byte readSaveSlot() {
        if (Assets.saveData[34] != 31) {
            return (byte) -1;
        }
        return Assets.saveData[35];
    }

    private final void updateLoading() {
        // Runs once after step 107 sets chainLength to 1: only while playing (state 1) with no
        // tile image and no menu overlay, and it resets chainLength so it does not repeat.
        if (chainLength > 0 && state == 1 && unitImages[0] == null && menu == null) {
            instance.pauseBriefly();
            if (hasOverlay) {
                loadBackground();
            }
            chainLength = 0;
        }
        if (loadedGraphicsMode != graphicsMode) {
            releaseImages();
        }
        // Preloads the scaled backdrop while the "st0" menu shows; each failed try uses up one of
        // retryCount, so at most that many attempts are made.
        if (menu != null && menu.screenId == "st0" && menu.menuId != 30 && hasOverlay && backdrop == null && retryCount > 0) {
            backdrop = loadScaledImage("or.png", true);
            if (backdrop == null) {
                retryCount--;
            }
        }
        // Only during the first loading step are the level screen images loaded; failures of any
        // kind leave the images as they are.
        if (state == 101) {
            try {
                try {
                    loaderImage = Assets.loadImage("/l.png");
                    if (hasOverlay) {
                        byte logoCount;
                        // Counts how many numbered images /l1.png, /l2.png ... exist, stopping at
                        // the first missing one or after levelCount; the empty body is intended.
                        for (logoCount = 1; logoCount <= levelCount && Assets.loader.resourceSize("/l" + logoCount + ".png") > 0; logoCount++) {
                        }
                        logoCount--;
                        byte logoIndex = levelIndex;
                        if (logoCount > 0) {
                            // Wraps levelIndex into the found range by repeated subtraction, e.g.
                            // with 3 images, level 7 becomes 4 and then 1, loading /l1.png.
                            while (logoIndex > logoCount) {
                                logoIndex -= logoCount;
                            }
                            if (logoIndex < 0) {
                                logoIndex = 0;
                            }
                            try {
                                headerImage = Assets.loadImage("/l" + logoIndex + ".png");
                            } catch (Exception e3) {
                            }
                        }
                        if (Assets.loader.resourceSize("fl.png") > 0 || Assets.loader.resourceSize("fl.jpg") > 0) {
                            unloadLevel();
                            if (backdrop != null) {
                                // Reuses the backdrop preloaded earlier instead of reading it
                                // again, handing ownership to imageBuffer, and rearms three
                                // retries.
                                imageBuffer = backdrop;
                                backdrop = null;
                            } else {
                                imageBuffer = null;
                                imageBuffer = loadScaledImage("or.png", true);
                            }
                            retryCount = 3;
                        }
                    }
                } catch (Exception e4) {
                }
            } catch (OutOfMemoryError e5) {
            }
        } else {
            if (headerImage != null) {
                headerImage = null;
            }
        }
        // From step 101 on, retries the background image whenever an earlier load failed.
        if (state >= 101 && loaderImage == null) {
            try {
                try {
                    loaderImage = Assets.loadImage("/l.png");
                } catch (OutOfMemoryError e6) {
                }
            } catch (Exception e7) {
            }
        }
        // Back below state 100 the loading-screen images are dropped so their memory can be
        // reclaimed.
        if (state < 100 && (headerImage != null || loaderImage != null || imageBuffer != null)) {
            headerImage = null;
            loaderImage = null;
            imageBuffer = null;
        }
    }

    /**
     * Reads through Assets.loadImage, adding a leading slash when missing and optionally passing
     * the image through createBackdrop; returns null on any exception or OutOfMemoryError.
     */
    private Image loadImage(String path, boolean scaled) {
        Image image = null;
        try {
            try {
                if (path.startsWith("/")) {
                    image = Assets.loadImage(path);
                } else {
                    image = Assets.loadImage("/" + path);
                }
                if (scaled) {
                    image = createBackdrop(image);
                }
            } catch (OutOfMemoryError e) {
            }
        } catch (Exception e2) {
        }
        return image;
    }

    /**
     * Same contract as loadImage but reads through Storage.createImage.
     */
    public final Image loadImageCached(String path, boolean scaled) {
        Image image = null;
        try {
            try {
                if (path.startsWith("/")) {
                    image = Assets.loadImage(path);
                } else {
                    image = Assets.loadImage("/" + path);
                }
                if (scaled) {
                    image = createBackdrop(image);
                }
            } catch (OutOfMemoryError e) {
            }
        } catch (Exception e2) {
        }
        return image;
    }

    /**
     * Like loadImageCached, then scales the result to screenWidth by screenHeight; a failure at
     * any point returns whatever was built so far or null.
     */
    private Image loadScaledImage(String path, boolean scaled) {
        Image i = null;
        try {
            try {
                if (path.startsWith("/")) {
                    i = Assets.loadImage(path);
                } else {
                    i = Assets.loadImage("/" + path);
                }
                if (scaled) {
                    i = createBackdrop(i);
                }
                i = Assets.scaleImage(i, screenWidth, screenHeight);
            } catch (OutOfMemoryError e) {
            }
        } catch (Exception e2) {
        }
        return i;
    }

    // Runs one loading step per call, each step taking at least 300 ms.
    private void advanceState() {
        if (state < 110) {
            state++;
            // On the very first step the timestamp is set just now, so elapsed time is 0 and no
            // sleep happens.
            if (lastFrameMillis == 0) {
                lastFrameMillis = System.currentTimeMillis();
            }
            long j = System.currentTimeMillis() - lastFrameMillis;
            // Pads short steps up to 300 ms, e.g. 120 ms elapsed gives a 180 ms sleep; steps
            // already longer than 300 ms do not sleep.
            if (j != 0 && j < 300) {
                try {
                    Thread.sleep(300 - j);
                } catch (Exception e) {
                }
            }
            lastFrameMillis = System.currentTimeMillis();
        }
        // state was incremented before this switch, so a call with state 100 runs case 101; steps
        // 108 and 110 do nothing, and 110 moves to 111, which hands over to state 1.
        switch (state) {
            case 101:
                loadedGraphicsMode = graphicsMode;
                loaderPosition = 0;
                loaderDone = false;
                // rowHeight and tileSize must be nonzero here, or the division throws.
                scaleY = 65536 / rowHeight;
                scaleX = 65536 / tileSize;
                bonusStep = (short) tileSize;
                menu = null;
                return;
            case 102:
                unloadLevel();
                return;
            case 103:
                loadLevelTiles();
                initLevelMode();
                return;
            case 104:
                // Must follow step 103 and precede 106: it fills objects and itemTable from
                // mapData, and buildSprites reads objects.
                buildTiles();
                Assets.saveDirty = true;
                Assets.writeSave();
                initBuffers();
                return;
            case 105:
                loadImages();
                return;
            case 106:
                loadLevelData();
                buildSprites();
                loadUnitImages();
                return;
            case 107:
                cameraTimer = 0;
                resetRoundTimer();
                loadedLevelIndex = levelIndex;
                System.gc();
                // goalX takes the player's speed, so sprites must already exist from step 106.
                goalX = sprites[0].speed;
                if (hasOverlay) {
                    loadBackground();
                }
                // Signals updateLoading to load the background once play begins.
                chainLength = 1;
                System.gc();
                try {
                    Thread.sleep(7);
                    return;
                } catch (Exception e) {
                    return;
                }
            case 109:
                introSkipped = false;
                for (byte i = 0; i < counters.length; i++) {
                    counters[i] = 0;
                }
                // Saved progress is replayed last, because it needs both itemTable from step 104
                // and sprites from step 106.
                if (continuing) {
                    loadSaveState();
                    continuing = false;
                }
                if (musicEnabled && levelMusicEnabled) {
                    playLevelMusic(levelIndex);
                }
                return;
            case 111:
                state = 1;
                return;
            default:
                return;
        }
    }

    private void buildSprites() {
        int px, py;
        sprites = null;
        int enemyCount = 0;
        int coinCount = 0;
        // First pass sizes the actor array: types 150 to 155 and 199 to 205 each take a slot, and
        // types 200 and 201 also take a switchIds entry.
        for (int i = 0; i < objects[0].length; i++) {
            short type;
            if ((type = objects[2][i]) >= 150 && type <= 155 || type >= 199 && type <= 205) {
                enemyCount++;
            }
            if (type == 200 || type == 201) {
                coinCount++;
            }
        }
        switchIds = new byte[coinCount];
        int coinIndex = 0;
        sprites = new Actor[enemyCount];
        spriteCount = 0;
        // Slot 0 is reserved for the type 150 record, so the others start at 1; sprites[0] must be
        // filled, as the camera setup below dereferences it.
        spriteCount = 1;
        for (int i = 0; i < objects[0].length; i++) {
            px = objects[0][i] * tileSize;
            py = objects[1][i] * tileSize;
            short type;
            if ((type = objects[2][i]) == 150) {
                int t = type - 150;
                sprites[0] = new Actor((short) px, (short) py, (short) t, (byte) 0, this, t);
                // Drops the actor down pixel by pixel while getTileAt reports 0 beneath it, so it
                // ends up standing on ground.
                while (getTileAt(sprites[0].posX, sprites[0].posY + 1, sprites[0].kind) == 0) {
                    sprites[0].posY = (short) (sprites[0].posY + 1);
                }
            }
            if ((type >= 151 && type <= 155) || (type >= 199 && type <= 205)) {
                // Maps map types to actor kinds: 151 to 155 become 1 to 5, 199 becomes 26, and 200
                // to 205 become 19 to 24.
                int t = type - 150;
                if (type == 199) {
                    t = type - 199 + 26;
                }
                if (type >= 200 && type <= 205) {
                    t = type - 200 + 20 - 1;
                }
                // Kinds 19 and 20 record their sprite index in switchIds, in map order.
                if (t == 19 || t == 20) {
                    switchIds[coinIndex] = spriteCount;
                    coinIndex++;
                }
                int realType = t;
                // Until finished is set, kinds 4, 5 and 26 are created as kind 3, while realType
                // still passes the kind from the map.
                if (!finished && (t == 4 || t == 26)) {
                    t = 3;
                }
                if (!finished && t == 5) {
                    t = 3;
                }
                sprites[spriteCount] = new Actor((short) px, (short) py, (short) t, spriteCount, this, realType);
                while (getTileAt(sprites[spriteCount].posX, sprites[spriteCount].posY + 1, sprites[spriteCount].kind) == 0) {
                    sprites[spriteCount].posY = (short) (sprites[spriteCount].posY + 1);
                }
                // Non-player actors end one pixel above the first supporting tile.
                sprites[spriteCount].posY = (short) (sprites[spriteCount].posY - 1);
                spriteCount++;
            }
        }
        // objects and mapData are released here, so this method can run only once per build of the
        // tables.
        objects = null;
        cameraX = (short) (sprites[0].posX - (screenWidth >> 1));
        cameraY = (short) (sprites[0].posY - (screenHeight >> 1));
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY + screenHeight > mapHeightTiles) {
            cameraY = (short) (mapHeightTiles - screenHeight);
        }
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX + screenWidth > mapPixelWidth) {
            cameraX = (short) (mapPixelWidth - screenWidth);
        }
        mapData = null;
        initSprites();
    }

    // Expands the map records into tile layers, object tables and the randomly placed hazards.
    private void buildTiles() {
        int i;
        int px, py;
        // Record 0 holds the map size in tiles; placement records start at index 1, each with tile
        // x, tile y and type.
        mapCols = mapData[0][0];
        mapRows = mapData[1][0];
        particles = new short[3][10];
        for (int row = 0; row < particles.length; row++) {
            for (int col = 0; col < particles[row].length; col++) {
                particles[row][col] = 0;
            }
        }
        tileMap = null;
        decals = null;
        tileMap = new short[mapCols][mapRows];
        decals = new short[mapCols][mapRows];
        mapPixelWidth = (short) (mapCols * tileSize);
        mapHeightTiles = (short) (mapRows * rowHeight);
        int totalMapRecords = mapData[0].length;
        int countSprites = 0;
        int countObjects = 0;
        int countParticles = 0;
        int countEnemies = 0;
        // First pass only counts records per table so each array gets its exact size.
        for (i = 0; i < mapData[0].length; i++) {
            short type;
            if (((type = mapData[2][i]) >= 150 && type <= 155 || type >= 199 && type <= 205) && isKeyAllowed(type)) {
                countSprites++;
            }
            if ((type >= 156 && type <= 161 || type >= 162 && type <= 171) && isSoftKeyAllowed(type)) {
                countObjects++;
            }
            if (type >= 77 && type <= 81) {
                countParticles++;
            }
            if (type == 220 || type == 221) {
                countEnemies++;
            }
        }
        walkers = null;
        walkers = new short[6][countEnemies];
        countEnemies = 0;
        objects = null;
        itemTable = null;
        clouds = null;
        objects = new short[3][countSprites];
        itemTable = new short[4][countObjects];
        clouds = new short[3][countParticles];
        countParticles = 0;
        countObjects = 0;
        countSprites = 0;
        altText = true;
        boolean firstDowm = true;
        for (i = 0; i < flags.length; i++) {
            flags[i] = false;
        }
        for (int j = 1; j < totalMapRecords; j++) {
            px = mapData[0][j];
            py = mapData[1][j];
            short type;
            if (((type = mapData[2][j]) == 220 || type == 221) && countEnemies < walkers[0].length) {
                walkers[0][countEnemies] = (short) (px * tileSize);
                walkers[1][countEnemies] = (short) (py * tileSize);
                walkers[2][countEnemies] = (short) (type == 220 ? 1 : -1);
                walkers[3][countEnemies] = 7;
                walkers[4][countEnemies] = 0;
                walkers[5][countEnemies] = 30;
                countEnemies++;
            }
            // Types 1 to 76 stamp a 5x5 block from backData, starting at column (type - 1) * 5,
            // e.g. type 3 reads columns 10 to 14; zero cells and cells past the map edge are
            // skipped.
            if (type > 0 && type <= 76) {
                short o = (short) ((type - 1) * 5);
                for (int row = 0; row < 5; row++) {
                    for (int tile = 0; tile < 5; tile++) {
                        if (backData[row][o + tile] != 0 && px + row < tileMap.length && py + tile < tileMap[0].length) {
                            tileMap[px + row][py + tile] = backData[row][o + tile];
                        }
                    }
                }
            } else if (type >= 77 && type <= 81) {
                clouds[0][countParticles] = (short) (px * tileSize);
                clouds[1][countParticles] = (short) (py * tileSize);
                clouds[2][countParticles] = (short) (type - 77);
                countParticles++;
            } else {
                // Types 82 to 95 stamp decals the same way as tiles, but only when hasC4 is
                // set; otherwise the decal layer is dropped.
                if (type >= 82 && type <= 95) {
                    if (hasC4) {
                        short o = (short) ((type - 1) * 5);
                        for (int row = 0; row < 5; row++) {
                            for (int tile = 0; tile < 5; tile++) {
                                if (backData[row][o + tile] != 0 && px + row < decals.length && py + tile < decals[0].length) {
                                    decals[px + row][py + tile] = backData[row][o + tile];
                                }
                            }
                        }
                    } else {
                        if (decals != null) {
                            decals = null;
                        }
                    }
                } else {
                    // Types 156 to 161 become items of kinds 7 to 12; any kind 7 leaves cleared
                    // false.
                    if (type >= 156 && type <= 161) {
                        itemTable[0][countObjects] = (short) (px * tileSize);
                        itemTable[1][countObjects] = (short) (py * tileSize);
                        itemTable[2][countObjects] = (short) (type - 156 + 7);
                        if (itemTable[2][countObjects] == 7) {
                            altText = false;
                        }
                        itemTable[3][countObjects] = 0;
                        countObjects++;
                    } else {
                        if (type >= 162 && type <= 171 && isSoftKeyAllowed(type)) {
                            itemTable[0][countObjects] = (short) (px * tileSize);
                            itemTable[1][countObjects] = (short) (py * tileSize);
                            // Types 167 to 169 sit a quarter tile higher than their cell.
                            if (type >= 167 && type <= 169) {
                                itemTable[1][countObjects] = (short) (itemTable[1][countObjects] - (tileSize >> 2));
                            }
                            // Types 162 to 171 become kinds 28 to 37; kinds 32 down to 28 set
                            // flags[0] to flags[4].
                            itemTable[2][countObjects] = (short) (type - 162 + 28);
                            if (itemTable[2][countObjects] == 32) {
                                flags[0] = true;
                            }
                            if (itemTable[2][countObjects] == 31) {
                                flags[1] = true;
                            }
                            if (itemTable[2][countObjects] == 30) {
                                flags[2] = true;
                            }
                            if (itemTable[2][countObjects] == 29) {
                                flags[3] = true;
                            }
                            if (itemTable[2][countObjects] == 28) {
                                flags[4] = true;
                            }
                            // A negative type marks an item that is already taken.
                            if ((dropPending && firstDowm && itemTable[2][countObjects] == 34) || (darkLevel && itemTable[2][countObjects] == 28) || (bossLevel && itemTable[2][countObjects] == 30)) {
                                // Only the first kind 34 item is pre-taken when dropPending is
                                // set, while hardMode and bossMode pre-take every kind 28 or kind
                                // 30 item.
                                if (dropPending && firstDowm && itemTable[2][countObjects] == 34) {
                                    firstDowm = false;
                                }
                                itemTable[2][countObjects] = (short) (itemTable[2][countObjects] - 2 * itemTable[2][countObjects]);
                            }
                            itemTable[3][countObjects] = 0;
                            countObjects++;
                        } else {
                            // Actor records are kept in raw tile units; buildSprites converts them
                            // to pixels.
                            if (((type >= 150 && type <= 155) || (type >= 199 && type <= 205)) && countSprites < objects[0].length && isKeyAllowed(mapData[2][j])) {
                                objects[0][countSprites] = mapData[0][j];
                                objects[1][countSprites] = mapData[1][j];
                                objects[2][countSprites] = mapData[2][j];
                                countSprites++;
                            }
                        }
                    }
                }
            }
        }
        hazardData = null;
        hazardLinks = null;
        hazardTimers = null;
        movers = null;
        if (hasEnemies) {
            hazardData = new short[6][100];
            countEnemies = 0;
            // Hazard chance per cell in percent: 5, plus randomInRange(30) unless nightMode,
            // plus randomInRange(20) more once it exceeds 25.
            int f = 5;
            if (!nightMode) {
                f += randomInRange(30);
            }
            if (f > 25) {
                f += randomInRange(20);
            }
            for (px = 0; px < tileMap[0].length; px++) {
                for (py = 1; py < tileMap.length - 3; py++) {
                    // A cell qualifies when its tile's property 6 is at least 5, property 9 is not
                    // 1, and the next two columns share the same property 6 value.
                    if (countEnemies < hazardData[0].length && randomInRange(100) < f && tileProps[6][tileMap[py][px]] >= 5 && tileProps[9][tileMap[py][px]] != 1 && tileProps[6][tileMap[py][px]] == tileProps[6][tileMap[py + 1][px]] && tileProps[6][tileMap[py][px]] == tileProps[6][tileMap[py + 2][px]]) {
                        // x is the middle of the next column over; y is found below by walking
                        // down from the row top while getTileAt reports 0, bounded by the map
                        // height.
                        hazardData[0][countEnemies] = (short) ((py + 1) * tileSize + (tileSize >> 1));
                        hazardData[1][countEnemies] = (short) (px * tileSize);
                        int t;
                        for (t = hazardData[1][countEnemies]; getTileAt(hazardData[0][countEnemies], t, -1) == 0 && t < mapHeightTiles; t++) {
                        }
                        // Steps back onto the last empty pixel, then adds a random offset under an
                        // eighth of a tile.
                        t--;
                        t += randomInRange(tileSize >> 3);
                        hazardData[1][countEnemies] = (short) t;
                        hazardData[2][countEnemies] = (short) (randomInRange(100) < 50 ? 0 : 1);
                        hazardData[3][countEnemies] = (short) (randomInRange(100) < 50 ? 27 : 7);
                        hazardData[4][countEnemies] = 0;
                        hazardData[5][countEnemies] = (short) (5 + randomInRange(25));
                        countEnemies++;
                    }
                }
            }
            // Trims the 100-slot table to the hazards actually placed, keeping their order.
            if (countEnemies < hazardData[0].length) {
                short[][] hazardData2 = new short[6][countEnemies];
                for (px = 0; px < hazardData2[0].length; px++) {
                    for (py = 0; py < hazardData2.length; py++) {
                        hazardData2[py][px] = hazardData[py][px];
                    }
                }
                hazardData = null;
                hazardData = hazardData2;
            }
            // hazardLinks and hazardTimers get one zeroed entry per placed hazard.
            hazardLinks = new short[hazardData[0].length];
            hazardTimers = new short[hazardData[0].length];
            for (px = 0; px < hazardLinks.length; px++) {
                hazardLinks[px] = 0;
                hazardTimers[px] = 0;
            }
        } else {
            hazardData = null;
        }
        // drift starts at driftStep; afterwards two separate random draws decide whether it grows
        // or shrinks by twice driftStep, compared against plus and minus a quarter tile.
        if (drift == 0) {
            drift = driftStep;
        } else if ((randomInRange(100) >= 50 && drift < -(tileSize >> 2)) || (randomInRange(100) < 50 && drift < (tileSize >> 2))) {
            drift += driftStep * 2;
        } else {
            drift -= driftStep * 2;
        }
        patterns = new short[5][5][5];
        for (i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                for (int k = 0; k < 5; k++) {
                    patterns[i][j][k] = backData[j][380 + i * 5 + k];
                }
            }
        }
        // backData is released after its last use, so readers after this point find null.
        backData = null;
    }

    private void startLevel(String str, boolean save) {
        failed = false;
        state = 0;
        menu = new MenuScreen(screenWidth, screenHeight, str, this);
        // A "st0" menu without bonusEnabled starts the transition at once and never saves.
        if (menu.screenId == "st0" && !bonusEnabled) {
            selectPending = true;
            onFireKey();
            return;
        }
        // When saving, progress is written only if saveEnabled, but the transition and levelTimer
        // reset happen either way.
        if (save) {
            if (musicEnabled) {
                playMenuMusic();
            }
            selectPending = true;
            onFireKey();
            lastKeyCode = 0;
        }
    }

    /**
     * Passing false means only the "st0" case above starts a transition.
     */
    private void enterLevel(String str) {
        startLevel(str, false);
    }

    private void loadImages() {
        int length;
        if (tileSheets == null) {
            tileSheets = new Image[17];
        }
        // Slots 0 to 16 are tried, or only 0 to 12 when touch is off; slot 5 needs allowAll
        // and slot 3 is skipped under hasU13.
        for (byte i = 0; i < 17 - (touchEnabled ? 0 : 4); i++) {
            if ((allowAll || i != 5) && (!hasU13 || i != 3)) {
                // With nightMode, slots 0 to 5 except 3 read files six numbers higher, e.g.
                // slot 4 loads c10.png.
                length = nightMode && i <= 5 && i != 3 ? 6 : 0;
                byte j = 0;
                do {
                    if (tileSheets[i] == null) {
                        // Already loaded slots are kept; slots 0 to 2 go through createBackdrop
                        // only when graphicsMode is 0.
                        tileSheets[i] = loadImage("c" + (i + length) + ".png", graphicsMode == 0 && i <= 2);
                    }
                } while ((++j < 2 && tileSheets[i] == null) && i < 9);
            }
        }
    }

    private void readHeader() {
        // Without the marker byte 31 at 20, every field keeps its current value.
        if (Assets.saveData[20] != 31) {
            return;
        }
        vibrationOn = Assets.saveData[21] == 1;
        levelIndex = Assets.saveData[22];
        highestLevel = Assets.saveData[23];
        dialogSpeed = Assets.saveData[24];
        dialogsOn = dialogSpeed != 0;
        graphicsMode = Assets.saveData[25];
        // graphicsModeCount becomes 2 when neither bg0.png nor bg0.jpg exists, and is left
        // unchanged otherwise.
        if (Assets.loader.resourceSize("/bg0.png") <= 0 && Assets.loader.resourceSize("/bg0.jpg") <= 0) {
            graphicsModeCount = 2;
        }
        loadedGraphicsMode = graphicsMode;
        musicOn = Assets.saveData[27] != 0;
        volumeLevel = Assets.saveData[28];
    }

    private final void loadTextLines() {
        try {
            String[][] table = Assets.loader.readTable("tm.png");
            byte count = 0;
            // First pass counts all cells so labels can be sized before copying.
            for (byte row = 0; row < table.length; row++) {
                for (byte cell = 0; cell < table[row].length; cell++) {
                    count++;
                }
            }
            labels = null;
            labels = new String[count];
            byte index = 0;
            // Flattens the table row by row, so labels keeps the order rows and cells appear in.
            for (byte row = 0; row < table.length; row++) {
                for (byte cell = 0; cell < table[row].length; cell++) {
                    labels[index] = table[row][cell];
                    index++;
                }
            }
        } catch (Exception e) {
        }
    }

    /*
     * Runs the per-frame game logic for a canvas game. updateGame branches on state; in state 1 it
     * runs AI, lane stepping, dialog, enemies, hazards and particles in a fixed order. It then hands
     * actor effects to free Sprite slots, handles level completion by driving the menu through
     * scripted selections, ticks each actor and finally moves the camera. Hazards and roaming movers
     * live in parallel short arrays whose rows hold x, y, direction, animation set, frame and
     * remaining steps. easeTable, which initBuffers extends, serves as a 16.16 reciprocal table when
     * updateDialog picks a weighted random line.
     */

	/**
	 * Resets per-level AI and dialog progress, then derives levelTheme and the overlay, hazard,
	 * dark and boss flags from levelIndex; cases 6 to 8, 10 and the default leave levelTheme
	 * unchanged.
	 */
	private final void initLevelMode() {
		idleFlag = true;
		flightMode = -1;
		attackState = -1;
		selectedTarget = -1;
		scriptPhase = 0;
		completedPhase = -1;
		attackDirection = 0;
		comboTimer = 0;
		levelType = levelIndex;
		nightMode = false;
		dropPending = false;
		darkLevel = false;
		bossLevel = false;
		switch (levelType) {
			// Level 2 gets the overlay and then shares theme 1 with levels 1 and 12.
			case 2:
				nightMode = true;
				// falls through
			case 1:
			case 12:
				levelTheme = 1;
				break;
			case 3:
				levelTheme = 22;
				nightMode = true;
				dropPending = true;
				break;
			case 4:
				levelTheme = 22;
				bossLevel = true;
				darkLevel = true;
				break;
			case 5:
				levelTheme = 21;
				darkLevel = true;
				break;
			case 6:
			case 7:
			case 8:
				nightMode = true;
				break;
			case 9:
				levelTheme = 22;
				break;
			case 11:
				levelTheme = 26;
				break;
			default:
				break;
		}
		// the overlay needs its image resource
		if (Assets.loader.resourceSize("/c6.png") <= 0) {
			nightMode = false;
		}
	}

	private void initBuffers() {
		message = "";
		// Rounds up to whole tiles and adds one more when the size divides evenly: with tileSize 16,
		// a width of 180 gives (180 + 12) / 16 = 12, and a width of 176 also gives 12.
		visibleColumns = (short) ((screenWidth + (tileSize - screenWidth % tileSize)) / tileSize);
		visibleRows = (short) ((screenHeight + (rowHeight - screenHeight % rowHeight)) / rowHeight);
		cullMargin = (short) (screenHeight >> 1);
		camOffset = (short) (screenWidth >> 1);
		try {
			// extend the reciprocal table to the larger map dimension
			short m = (short) Math.max(mapPixelWidth, mapHeightTiles);
			// The table is only replaced when a map side exceeds its current length; entries below
			// lodThreshold are copied unchanged. If lodThreshold is 0, index 0 divides by zero,
			// and the catch keeps the old table.
			if (m > lodThreshold) {
				int[] tmp = new int[m];
				for (int i = 0; i < m; i++) {
					if (i < lodThreshold) tmp[i] = easeTable[i];
					else tmp[i] = 65536 / i;
				}
				// gc hint
				easeTable = null;
				easeTable = tmp;
			}
		} catch (Exception e) {
			// keep the old table
		}
	}

	/**
	 * Only hazards within one tile of the visible camera rectangle are animated or moved, so
	 * off-screen hazards freeze in place.
	 */
	private final void updateHazards() {
		if (hazardData == null) return;

		// While flashTimer runs, event 50 is recorded for the player each frame, but only when no
		// dialog is counting.
		if (flashTimer > 0) {
			flashTimer--;
			if (dialogTimer == 0) queueHint(0, 50);
		}

		for (int i = 0; i < hazardData[0].length; i++) {
			if (hazardData[0][i] - 1 * tileSize < cameraX + screenWidth && hazardData[0][i] + 1 * tileSize > cameraX && hazardData[1][i] - 1 * tileSize < cameraY + screenHeight && hazardData[1][i] + 1 * tileSize > cameraY) {
				int s = tileSize >> 3;

				// advance animation frame
				if (hazardData[4][i] < animFrames[hazardData[3][i] + 1][18] - 1) hazardData[4][i]++;
				else hazardData[4][i] = 0;

				// A walking hazard (set 27) keeps its step count only while the tile property
				// ahead matches the one under it, which stops it at ground changes; other sets
				// simply count down.
				if (hazardData[5][i] > 0 && (getTileProp((short) (hazardData[0][i] + (animFrames[1][18] + s) * (hazardData[2][i] == 1 ? -1 : 1)), (short) (hazardData[1][i] + 2), (short) 6, (byte) 0xFF) == getTileProp(hazardData[0][i], (short) (hazardData[1][i] + 2), (short) 6, (byte) 0xFF) || hazardData[3][i] != 27)) {
					hazardData[5][i]--;
					if (hazardData[3][i] == 27) {
						int nextX = hazardData[0][i] + s * (hazardData[2][i] == 1 ? -1 : 1);
						// Stops the walk when the next step would put half a tile past the left or
						// right map edge in the direction faced.
						if (nextX - (tileSize >> 1) <= 0 && hazardData[2][i] != 0 || nextX + (tileSize >> 1) >= mapPixelWidth && hazardData[2][i] != 1) {
							hazardData[5][i] = 0;
						} else hazardData[0][i] += s * (hazardData[2][i] == 1 ? -1 : 1);
					}
				} else {
					// unlink a linked pair
					if (hazardData[3][i] == 21) {
						int link = hazardLinks[i];
						if (hazardLinks[i] < 0) link = -hazardLinks[i] - 10;
						hazardLinks[i] = 0;
						hazardTimers[i] = 12;
						// A partner that ended first has cleared this link to 0, so the partner is
						// unlinked only while its own link still points back here.
						if (hazardLinks[link] == i || hazardLinks[link] == -i - 10) {
							hazardLinks[link] = 0;
							hazardTimers[link] = 12;
						}
					}
					int ry = randomInRange(25);
					// About a quarter of draws flip facing and shift x by animFrames[1][18] to
					// keep the sprite aligned; a draw below 12 idles (set 7), otherwise it walks,
					// and the draw becomes the step count.
					if (ry < 6) {
						hazardData[2][i] = (short) (hazardData[2][i] == 1 ? 0 : 1);
						hazardData[0][i] -= animFrames[1][18] * (hazardData[2][i] == 1 ? -1 : 1);
					}
					hazardData[3][i] = (short) (ry < 12 ? 7 : 27);
					hazardData[4][i] = 0;
					hazardData[5][i] = (short) ry;

					if (hazardData[3][i] != 21) {
						if (hazardTimers[i] <= 0) {
							// link with a neighbour beside or above/below
							for (int j = 0; j < hazardData[0].length; j++) {
								// Pairs with the first unlinked hazard within s horizontally and
								// 2s vertically; both switch to set 21 and share the doubled
								// duration.
								if (hazardData[3][j] != 21 && j != i && Math.abs(hazardData[0][i] - hazardData[0][j]) <= s && Math.abs(hazardData[1][i] - hazardData[1][j]) <= s * 2) {
									hazardData[3][i] = 21;
									hazardData[3][j] = 21;
									hazardData[5][i] *= 2;
									hazardData[5][j] = hazardData[5][i];
									hazardData[4][j] = 0;
									hazardLinks[j] = (short) i;
									hazardLinks[i] = (short) (-j - 10); // negative link: partner index stored with -10 offset
									// The flash lasts half the pair's duration and starts only
									// when the player overlaps the pair within two widths and one
									// height.
									if (Math.abs(sprites[0].posX - hazardData[0][i]) < sprites[0].width * 2 && Math.abs(sprites[0].posY - hazardData[1][i]) < sprites[0].height) {
										flashTimer = (byte) (hazardData[5][i] >> 1);
									}
									break;
								}
							}
						} else hazardTimers[i]--;
					}
				}
			}
		}
	}

	private final void updateGame() {
		// Press latches outside state 1 survive for moveDir frames so a short press is still seen
		// by the next menu updates.
		if (state != 1) {
			if (menu != null && (menu.pressing || menu.confirmFlag) || selectPending || dragging) {
				if (moveDir > 0) moveDir--;
				else {
					if (menu != null) {
						menu.pressing = false;
						menu.confirmFlag = false;
					}
					selectPending = false;
					dragging = false;
				}
			} else moveDir = 3;
		}

		// introSkipped stays true only while introStage counts down with no menu open.
		if (introStage > 0 && menu == null) --introStage;
		else introSkipped = false;

		if (musicOn != levelMusicEnabled) {
			levelMusicEnabled = musicOn;
		}
		switch (state) {
			case 0:
			default:
				break;
			case 1: // progress
				// Returning while paused also skips the camera follow and timing at the end.
				if (failed) {
					return;
				}
				if (freeCamera) {
					// With freeCamera set only the camera runs; scrolling switches off on the first
					// frame the camera no longer moves.
					if (scrolling) {
						short oldCamX = cameraX;
						short oldCamY = cameraY;
						followTargetX();
						followTargetY();
						// bonusPoints decays by half of bonusStep per frame and is clamped at
						// zero.
						if (bonusPoints > 0) bonusPoints -= bonusStep >> 1;
						if (bonusPoints < 0) bonusPoints = 0;
						updateEndTime = System.currentTimeMillis();
						if (oldCamX == cameraX && oldCamY == cameraY) {
							scrolling = !scrolling;
						}
					}
					break;
				}
				if (levelResult != 0) updateLevelEndText();
				if (dialogActive) return;
				if (lives <= -2) endLevel(-2);

				if (textViewMode < 0) {
					updateAi();
					updateScriptPhase();
				}
				updateLane();

				updateDialog();

				// frameCounter counts frames spent in actor state 7 or 27, up to frameLimit, and
				// resets to 0 once it reaches the limit or the state changes.
				if ((sprites[0].state == 7 || sprites[0].state == 27) && frameCounter < progressMax) {
					++frameCounter;
				} else {
					frameCounter = 0;
				}
				updateWalkers();
				updateMovers();
				updateHazards();
				pickUpItems();
				updateParticles();
				{
					// hand pending actor effects to free effect slots, drop finished ones
					int j = 0;
					// j carries across empty slots, so each actor with a pending target fills at
					// most one slot per frame; clearing the target and setting needsInit stops a
					// second spawn.
					for (int i = effects.length - 1; i >= 0; --i) {
						if (effects[i] == null) {
							for (; j < sprites.length; ++j) {
								if (sprites[j] != null && (sprites[j].targetX != 0 || sprites[j].targetY != 0)) {
									effects[i] = new Sprite(sprites[j].targetX, sprites[j].targetY, (short) tileSize, (short) 1, sprites[j].pendingEffect, sprites[j].pendingEffectId, (short) sprites[j].kind, this);
									sprites[j].needsInit = true;
									sprites[j].targetY = sprites[j].targetX = 0;
									j++;
									break;
								}
							}
						} else if (!effects[i].update()) {
							effects[i] = null;
						}
					}
				}
				// Level won: past levelCount the game returns to level 1 and replays a fixed menu
				// path; with demoMode it ends the session and goes to state 0; otherwise it
				// unlocks the level and reloads through menu entries 6, 1 and 2.
				if (levelWon) {
					levelIndex++;
					if (demoMode) {
						levelIndex = 2;
					}
					if (levelIndex > levelCount) {
						gameComplete = true;
						levelIndex = 1;

						onSelectKey();
						menu.selectPrev();
						menu.selectPrev();
						// Each onFireKey is preceded by setting selectPending, the same latch the
						// top of this method clears.
						selectPending = true;
						onFireKey();

						selectPending = true;
						onFireKey();
						menu.selectPrev();
						menu.selectPrev();
						menu.selectPrev();
						selectPending = true;
						onFireKey();
						break;
					} else if (demoMode) {
						levelWon = false;
						levelIndex = 1;
						gameOver = true;
						cooldown = 5;
						resetTouchState();
						Session.end();
						state = 0;
						break;
					}
					if (levelIndex > highestLevel) highestLevel = levelIndex;
					{
						onSelectKey();
						menu.selected = 6;
						menu.onSelect();
						menu.selected = 1;
						selectPending = true;
						onFireKey();
						menu.selected = 2;
						selectPending = true;
						onFireKey();
						selectPending = true;
						onFireKey();
					}
					cooldown = 5;
					cameraTimer = 20;
					break;
				}
				// Level lost: the same dialog exit as above, otherwise menu entry 5 followed by
				// entry 1.
				if (levelLost) {
					if (demoMode) {
						levelWon = false;
						levelIndex = 1;
						gameOver = true;
						cooldown = 5;
						resetTouchState();
						Session.end();
						state = 0;
						break;
					}
					{
						onSelectKey();
						menu.selected = 5;
						menu.onSelect();
						menu.selected = 1;

						selectPending = true;
						onFireKey();
					}
					break;
				}
				updateStartTime = System.currentTimeMillis();
				for (byte i = 0; i < spriteCount; i++) {
					if (sprites[i] != null && sprites[i].step(true)) {
						sprites[i].update();
						short posX = sprites[i].posX;
						short posY = sprites[i].posY;
						// only the player and actors near the screen centre interact
						if (i == 0 || Math.abs(posX - (cameraX + camOffset)) < (camOffset >> 2) * 3 && Math.abs(posY - (cameraY + cullMargin)) < (cullMargin >> 2) * 3) {
							checkSpriteEvents(i);
						}
					}
				}

				// The camera follows only after all actors have moved, so it tracks their new
				// positions this frame.
				followTargetX();
				followTargetY();
				if (bonusPoints > 0) bonusPoints -= bonusStep >> 1;
				if (bonusPoints < 0) bonusPoints = 0;
				updateEndTime = System.currentTimeMillis();
				break;
		}
	}

	/* Interaction between an actor and the player */
	private final void checkSpriteEvents(int i) {
		// No interactions are recorded without a background or while a dialog timer is nonzero.
		if (!dialogsOn || dialogTimer != 0) {
			return;
		}
		Actor fA = sprites[i];
		Actor fB = sprites[0];

		byte kind = fA.kind;
		// Kind 26 is scored as group 4, and it counts as an enemy together with kinds 0 to 5.
		byte group = kind;
		if (kind == 26) group = 4;
		boolean casting = fA.state == 11;
		boolean heroHit = fB.contactType >= 1;
		boolean enemy = kind == 26 || kind >= 0 && kind <= 5;
		short s1_x = sprites[0].posX;
		short s1_y = sprites[0].posY;
		short s2_x = sprites[i].posX;
		short s2_y = sprites[i].posY;
		// close means within a quarter screen on both axes.
		boolean close = Math.abs(s1_x - s2_x) < camOffset >> 1 && Math.abs(s1_y - s2_y) < cullMargin >> 1;

		// The same condition records one event for the actor (71 + group - 2) and one for the
		// player (31 + group - 2).
		if (close && group >= 2 && enemy && fA.stunTimer > 0 && (fA.state == 21 || fA.state == 23)) {
			queueHint(i, 71 + group - 2);
		}
		if (close && group >= 2 && enemy && fA.stunTimer > 0 && (fA.state == 21 || fA.state == 23)) {
			queueHint(0, 31 + group - 2);
		}
		if (enemy && fA.stunTimer > 0 && fA.state == 25) {
			queueHint(i, 25 + group);
		}
		if (heroHit && laneIndex <= 3 && enemy) {
			queueHint(i, 1 + group);
		}
		if (close && kind >= 19 && kind <= 24) {
			queueHint(0, 35 + kind - 19);
		}
		// Kinds 19 to 41 except 26 map to events 41 + kind - 19; for kinds 19 and 20, whose codes
		// are 41 and 42, the code instead depends on whether the actor is in state 29.
		if (close && kind >= 19 && kind <= 41 && kind != 26 && fA.state != 25) {
			if (41 + kind - 19 != 42 && 41 + kind - 19 != 41) {
				queueHint(i, 41 + kind - 19);
			} else {
				queueHint(i, sprites[i].state == 29 ? 41 : 42);
			}
		}
		if (fA.state != 25 && laneIndex <= 3 && enemy && casting && (casting || i == 0)) {
			queueHint(i, 7 + group);
		}
		if (!casting && close && laneIndex == 4 && i != 0 && enemy && fA.state != 25) {
			queueHint(i, 13 + group);
			queueHint(0, 13);
		}
		if (enemy) {
			queueHint(i, 19 + group);
		}
		if (laneIndex < 4 && kind == 22 && fA.state == 31 && fA.stunTimer > 0) {
			queueHint(i, 49);
		}
		// For the player, overlapping a mover records 51 for kind 15, 52 for kinds 16 and 17, and
		// 53 for kinds 13 and 14.
		if (i == 0 && movers != null && movers[0].length > 0) {
			for (int j = 0; j < movers[0].length; j++) {
				if (Math.abs(fA.posX - movers[0][j]) < fA.width && Math.abs(fA.posY - (fA.height >> 1) - movers[1][j]) < fA.height >> 1) {
					if (movers[6][j] == 15) queueHint(i, 51);
					if (movers[6][j] == 16 || movers[6][j] == 17) queueHint(i, 52);
					if (movers[6][j] == 13 || movers[6][j] == 14) queueHint(i, 53);
				}
			}
		}
		if (kind == 0 && (levelIndex == 2 || levelIndex == 3) && laneIndex < 3) {
			queueHint(i, 55);
		}
	}

	/* dynamic enemies / objects */
	private final void updateMovers() {
		// moverChaseTimer counts down each frame; while it is nonzero, kind-15 movers chase the player
		// and move at double speed.
		if (moverChaseTimer >= 1) --moverChaseTimer;
		if (movers == null) return;
		for (int i = 0; i < movers[0].length; i++) {
			// With tileSize 16 the base step is 4, or 8 while chasing; columns 5 and 6 add 2 and
			// columns above 6 add 1.
			int sp = (tileSize >> (moverChaseTimer != 0 && movers[6][i] == 15 ? 1 : 2)) + (i > 4 ? (i > 6 ? 1 : 2) : 0);
			short kind = movers[6][i];
			int h = movers[4][i]; // animation frame
			if (h < animFrames[movers[3][i] + 1][kind] - 1) movers[4][i]++;
			else movers[4][i] = 0;

			if (movers[5][i] > 0) {
				movers[5][i] -= 1;
				// Set 7 never moves, and kinds 13 and 14 move only when lava2 is set.
				if (movers[3][i] != 7 && (playerActed || movers[6][i] != 13 && movers[6][i] != 14)) {
					short dir;
					// Directions form a 12-position clock with 0 up, 3 right, 6 down and 9 left;
					// odd neighbours add a half step on the other axis.
					if (((dir = movers[2][i]) == 11) || dir == 0 || dir == 1) movers[1][i] -= sp; // up
					if ((dir == 8) || dir == 9 || dir == 10) movers[0][i] -= sp; // left
					if ((dir == 2) || dir == 3 || dir == 4) movers[0][i] += sp; // right
					if ((dir == 5) || dir == 6 || dir == 7) movers[1][i] += sp; // down
					// diagonal
					if (((dir == 10) || dir == 2)) movers[1][i] -= sp >> 1;
					if (((dir == 7) || dir == 11)) movers[0][i] -= sp >> 1;
					if (((dir == 1) || dir == 5)) movers[0][i] += sp >> 1;
					if (((dir == 8) || dir == 4)) movers[1][i] += sp >> 1;
					// wrap around the player's screen
					if (movers[0][i] < sprites[0].posX - screenWidth) movers[0][i] = (short) (sprites[0].posX + screenWidth);
					if (movers[0][i] > sprites[0].posX + screenWidth) movers[0][i] = (short) (sprites[0].posX - screenWidth);
					if (movers[1][i] < sprites[0].posY - screenHeight) movers[1][i] = (short) (sprites[0].posY + screenHeight);
					if (movers[1][i] > sprites[0].posY + screenHeight) movers[1][i] = (short) (sprites[0].posY - screenHeight);
				}
			} else {
				// pick a new move
				int run = randomInRange(25);
				int dirRandom = randomInRange(11);
				movers[3][i] = (short) (moverChaseTimer < 1 ? run > 6 ? 27 : 7 : 27);
				if (movers[3][i] == 27) {
					// head towards the player
					if (moverChaseTimer >= 1 && movers[6][i] == 15) {
						// When chasing, the dominant axis picks 0/6 or 9/3, and horizontal choices
						// are then tilted by one position toward the player's side.
						if (Math.abs(sprites[0].posX - movers[0][i]) < Math.abs(sprites[0].posY - (sprites[0].height >> 1) - movers[1][i])) {
							if (sprites[0].posY < movers[1][i]) movers[2][i] = 0;
							else movers[2][i] = 6;
						} else {
							if (sprites[0].posX < movers[0][i]) movers[2][i] = 9;
							else movers[2][i] = 3;
							if (sprites[0].posY < movers[1][i]) movers[2][i] -= movers[2][i] == 9 ? -1 : +1;
							else movers[2][i] += movers[2][i] == 9 ? -1 : +1;
						}
					} else movers[2][i] = (short) dirRandom;
				}
				movers[4][i] = 0;
				// Chase moves last a quarter of the drawn length, so the heading is recomputed
				// more often.
				movers[5][i] = (short) (run >> (moverChaseTimer >= 1 ? 2 : 0));
			}
		}
	}

	/**
	 * Starting from actionState 1 with actionRepeat 0, one advanceState(laneIndex + 1) call is
	 * made and actionState returns to 0. Each extra repeat adds calls that alternate between
	 * laneIndex - 1 and laneIndex + 1.
	 */
	private final void updateLane() {
		if (actionRepeat != 0 || actionState != 0) {
			if (actionState == -1) {
				advanceState(this.laneIndex - 1, true, altThemeA == 7);
			}
			if (actionState == 1) {
				advanceState(this.laneIndex + 1, true, altThemeA == 7);
			}
			// alternate between stepping and pausing
			actionState *= -1;
			if (actionRepeat == 0 && actionState == -1) {
				actionState = 0;
			}
			if (actionRepeat > 0) {
				--actionRepeat;
			}
		}
	}

	/**
	 * Stops any lane stepping at once, since updateLane skips its work when both are zero.
	 */
	private final void clearMove() {
		actionRepeat = 0;
		actionState = 0;
	}

	private final void updateDialog() {
		// A negative dialogTimer is a cooldown that counts up to 0 before a random line may start.
		if (this.dialogTimer < 0) this.dialogTimer++;
		if ((this.hintQueue != null) && (this.bubbleLines == null) &&
				((this.dialogTimer == 0) || (this.hintQueue[2][0] != -1)) && (this.hintQueue[0][0] > 0)) {
			String line = "";
			int id = 1;
			// With a script index in hintQueue[2][0], lines play in order; otherwise one of the
			// highest-weighted entries is drawn.
			if ((this.hintQueue[0][0] >= 1) && (this.hintQueue[2][0] != -1)) {
				this.scriptedDialog = true;
				id = this.hintQueue[2][0];
				line = pickText(this.hintQueue[2][id]);
			} else {
				this.scriptedDialog = false;
				// collect the entries with the highest weight and pick one at random
				int topCount = 0;
				short topWeight = 0;
				int[] topEntries = new int[this.hintQueue[0][0]];
				for (int i = 1; (i < this.hintQueue[0].length) && (i <= this.hintQueue[0][0]); i++) {
					if (this.hintQueue[1][i] > topWeight) {
						topWeight = this.hintQueue[1][i];
						topCount = 0;
					}
					if (this.hintQueue[1][i] == topWeight) {
						topEntries[topCount] = i;
						topCount++;
					}
				}
				// A draw is accepted only below topCount * topWeight and then divided by topWeight
				// through easeTable: with two entries of weight 4, the value 65536 / 4 = 16384 and a
				// draw of 7 give index 7 * 16384 >> 16 = 1. Otherwise no line starts this frame.
				int draw = randomBelow(this.hintPriorities[0] * 15 * topCount);
				if ((draw < topCount * topWeight) && ((draw = draw * this.easeTable[topWeight] >> 16) < topCount)) {
					line = pickText(this.hintQueue[2][topEntries[draw]]);
					id = topEntries[draw];
				}
			}
			if (line != "") {
				this.dialogSpeaker = ((byte) this.hintQueue[0][id]);
				// A negative speaker shows colour -1; otherwise the colour is the speaking actor's
				// kind.
				if (this.dialogSpeaker < 0) this.dialogColor = -1;
				else this.dialogColor = this.sprites[this.dialogSpeaker].kind;
				int w = this.screenWidth >> 1;
				this.bubbleLines = Assets.loader.wrapText(line, this.dialogFont, w, true);
				// Each wrapped line adds 1155 to a base of 1155, so two lines give 3465; with
				// dialogs on, each dialogSpeed step above 2 adds a quarter. The result becomes a
				// deadline on currentTime.
				this.dialogDuration = (77 * 15 + 77 * 15 * this.bubbleLines.length);
				if (this.dialogsOn) this.dialogDuration += (this.dialogSpeed - 2) * (this.dialogDuration >> 2);
				this.dialogDuration += this.currentTime;
				this.dialogTimer = 1;
				measureDialog();
			}
		}
		// Once the deadline passes, the timer drops from 1 to 0 and the shown line is finished
		// below.
		if (this.dialogDuration < this.currentTime && this.dialogTimer > 0) this.dialogTimer--;
		if ((this.bubbleLines != null) && (this.dialogTimer == 0)) {
			// A script index still in range advances to the next line; otherwise the scriptPhase
			// chain advances one step when completedPhase equals the current scriptPhase.
			if ((this.hintQueue[2][0] >= 0) && (this.hintQueue[2][0] < this.hintQueue[0][0])) {
				if (this.scriptedDialog) {
					this.hintQueue[2][0] += 1;
					this.dialogTimer = 0;
				}
			} else {
				if ((this.scriptPhase == 0) && (this.scriptPhase == this.completedPhase)) {
					this.idleFlag = true;
					this.scriptPhase = 1;
					this.attackState = 0;
				}
				if ((this.scriptPhase == 1) && (this.scriptPhase == this.completedPhase)) {
					this.scriptPhase = 2;
					this.attackState = (byte) (this.comboTimer > 2 ? 0 : 1);
				}
				if ((this.scriptPhase == 2) && (this.scriptPhase == this.completedPhase)) {
					this.scriptPhase = 3;
					this.attackState = 1;
				}
				this.hintQueue[2][0] = -1;
				// Sets a cooldown of 15 plus randomBelow(35) frames before another random line.
				this.dialogTimer -= 15 + randomBelow(35);
			}
			if ((this.bubbleLines != null) && (this.hintQueue[1][0] >= 100) && (this.hintQueue[0][0] == 0)) {
				this.scriptPhase = ((byte) (this.scriptPhase + 1));
				this.ready = false;
				this.busy = false;
			}
			this.bubbleLines = null;
		}
		// With index -1, the columns from 0 to hintQueue.length - 1 of all three rows are zeroed
		// and the -1 marker is restored, so hintQueue[0][0] is 0 until new data arrives.
		if (this.hintQueue[2][0] == -1) {
			for (int i = 0; i < this.hintQueue.length; i++) {
				this.hintQueue[0][i] = 0;
				this.hintQueue[1][i] = 0;
				this.hintQueue[2][i] = 0;
			}
			this.hintQueue[2][0] = -1;
		}
	}

    /*
     * Draws a tile-based level one frame at a time and keeps its collision, progression and save
     * state. Every world table is laid out as [field][entry]. The effect, hazard, enemy and animated
     * tables all build a frame from frameTable and animFrames, then draw it through spriteTable
     * with unitImages or unitImagesMirrored, culled against cameraX and cameraY. waitFrame drives
     * the loop: it repaints, updates timers, sleeps out a 77 ms slice and then calls
     * playVibrations. The collision tests map pixels to tileMap cells with 16.16 fixed-point scales
     * and read slope and surface values from tileProps. advanceState sets the substates flags,
     * while saveState and writeSettings pack fields into Assets.saveData at fixed byte offsets.
     */


    /**
     * barState is a small state machine: 0 opens the bars toward half the screen, 1 shrinks them
     * back to barMinHeight, 2 draws one last frame with the banner and 3 draws nothing. For
     * example, with screenHeight 320 the bars grow by 10 px (320>>5) per call up to 160, then
     * shrink by 5 px (320>>6) per call.
     */
    private final void drawTransitionBars(Graphics g) {

        // A zero height means no transition is running, so the banner text is released.
        if (barHeight == 0) {
            levelEndLines = null;
        } else {
            // A zero speed means a new transition; the opening speed is derived from the screen
            // height.
            if (barSpeed == 0) {
                barSpeed = (short) (screenHeight >> 5);
            }

            // State 1 is tested before state 0, so the call that switches from opening to closing
            // does not shrink the bars until the next call.
            if (barState == 1) {
                barHeight -= barSpeed;
                if (barHeight < barMinHeight) {
                    barHeight = barMinHeight;
                    barState = 2;
                }
            }

            if (barState == 0) {
                if (barHeight < screenHeight >> 1) {
                    barHeight += barSpeed;
                } else {
                    barHeight = (short) (screenHeight >> 1);
                    barState = 1;

                    // Closing runs at half the opening speed.
                    barSpeed = (short) (screenHeight >> 6);
                }
            }

            if (barState != 3) {
                // The clip is reset to the full screen because other draw calls leave their own
                // clip behind.
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, barHeight);
                g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);

                // In states 1 and 2 the band between the bars gets a gradient, white edge lines
                // and the banner text, so levelEndLines must be non-null here.
                if (barState == 2 || barState == 1) {
                    g.setClip(0, barHeight, screenWidth, screenHeight - barHeight * 2 + 1);
                    drawPanelGradient(g, 0, barHeight, screenWidth, screenHeight - barHeight * 2, 2, 46, 50);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(255, 255, 255);
                    g.drawLine(0, barHeight, screenWidth, barHeight);
                    g.drawLine(0, screenHeight - barHeight, screenWidth, screenHeight - barHeight);
                    // The clip keeps the text inside the band, inset by margin on both sides, so
                    // lines are cut off as the bars close.
                    g.setClip(0, barHeight + margin, screenWidth, screenHeight - (barHeight + margin) * 2);

                    for (int i = 0; i < levelEndLines.length; i++) {
                        // Each line is centred horizontally. Its y is anchored at barMinHeight
                        // rather than the moving barHeight, so the text stays still while the bars
                        // slide.
                        font.drawString(g, levelEndLines[i], (screenWidth >> 1) - (font.stringWidth(levelEndLines[i]) >> 1), barMinHeight + margin + i * font.lineHeight() + (font.charHeight >> 1) + fontYOffset, Graphics.TOP | Graphics.LEFT);

                    }
                }
                // State 2 is drawn exactly once. State 3 stops drawing, but barHeight stays
                // nonzero, so levelEndLines is kept.
                if (barState == 2) {
                    barState = 3;
                }

            }

        }
    }

    /**
     * Draws the entries of the effect table that lie near the visible area.
     */
    private final void drawEffects(Graphics g) {
        if (movers == null) {
            return;
        }

        // Rows used: 0 and 1 hold world x and y, 2 a direction code, 3 the animFrames row, 4 the
        // frame offset and 6 the animation key. An entry is drawn if it lies within one tile of
        // the view.
        for (int j = 0; j < movers[0].length; j++) {
            // Only draw entries near the screen
            if (movers[0][j] - 1 * tileSize < cameraX + screenWidth
                    && movers[0][j] + 1 * tileSize > cameraX
                    && movers[1][j] - 1 * tileSize < cameraY + screenHeight
                    && movers[1][j] + 1 * tileSize > cameraY) {
                short key = movers[6][j];
                // base frame index = animFrames[0][key] + offset + current frame
                int baseFrame = animFrames[0][key] + animFrames[movers[3][j]][key] + movers[4][j];

                // frameTable holds up to eight parts per frame as triples of (x offset, y offset,
                // sprite number + 1). The first all-zero triple ends the frame.
                for (int part = 0; part < 24; part += 3) {
                    if (frameTable[0 + part][baseFrame] == 0
                            && frameTable[1 + part][baseFrame] == 0
                            && frameTable[2 + part][baseFrame] == 0) {
                        break;
                    }

                    // Determine sprite index for this part
                    int spriteIdx = frameTable[2 + part][baseFrame] - 1;

                    // Key 15 is drawn unmirrored for direction codes 7 to 11. Every other key is
                    // drawn unmirrored for codes 8 to 11 or 0. All remaining codes use the
                    // mirrored path and unitImagesMirrored.
                    if (key != 15
                            && (movers[2][j] <= 11 && movers[2][j] >= 8 || movers[2][j] == 0)
                            || key == 15
                            && movers[2][j] >= 7 && movers[2][j] <= 11) {
                        // Normal orientation
                        int dx = movers[0][j] - cameraX + frameTable[0 + part][baseFrame];
                        // Subtracting the sprite's spriteTable row 3 value (the row drawDecorations
                        // halves to centre vertically) makes the frame's y offset mark the
                        // sprite's bottom edge.
                        int dy = movers[1][j] - cameraY + frameTable[1 + part][baseFrame]
                                - spriteTable[3][spriteIdx];

                        drawSpriteAt(g, spriteIdx, dx, dy, spriteTable, unitImages);
                    } else {
                        // Mirrored (horizontally flipped)
                        int dx = movers[0][j] - cameraX + frameTable[0 + part][baseFrame];
                        int dy = movers[1][j] - cameraY + frameTable[1 + part][baseFrame]
                                - spriteTable[3][spriteIdx];

                        drawSpriteMirrored(g, spriteIdx, dx, dy, spriteTable, unitImagesMirrored);
                    }
                } // end for parts
            }
        } // end for entries
    }

    /**
     * Draws the linked entries of the hazard table that lie near the visible area.
     */
    private final void drawProjectiles(Graphics g) {
        if (hazardData == null) {
            return;
        }

        // Entries whose hazardLinks value is negative are skipped, as are entries more than one
        // tile outside the view. Every hazard uses animation key 18.
        for (int j = 0; j < hazardData[0].length; j++) {
            // Skip unlinked entries or those off-screen
            if (hazardLinks[j] < 0
                    || hazardData[0][j] - 1 * tileSize >= cameraX + screenWidth
                    || hazardData[0][j] + 1 * tileSize <= cameraX
                    || hazardData[1][j] - 1 * tileSize >= cameraY + screenHeight
                    || hazardData[1][j] + 1 * tileSize <= cameraY) {
                continue;
            }

            int baseFrame = animFrames[0][18] + animFrames[hazardData[3][j]][18] + hazardData[4][j];

            for (int part = 0; part < 24; part += 3) {
                if (frameTable[0 + part][baseFrame] == 0
                        && frameTable[1 + part][baseFrame] == 0
                        && frameTable[2 + part][baseFrame] == 0) {
                    break;
                }

                int spriteIdx = frameTable[2 + part][baseFrame] - 1;

                // Direction 1 adds the part's x offset and draws from unitImages. Any other value
                // subtracts it and draws mirrored from unitImagesMirrored. Both paths shift left by
                // half of animFrames[1][18].
                if (hazardData[2][j] == 1) {
                    // Forward direction
                    int dx = hazardData[0][j] - cameraX + frameTable[0 + part][baseFrame] * 1 - (animFrames[1][18] >> 1);
                    int dy = hazardData[1][j] - cameraY + frameTable[1 + part][baseFrame] - spriteTable[3][spriteIdx];

                    drawSpriteAt(g, spriteIdx, dx, dy, spriteTable, unitImages);
                } else // Mirrored entry
                {
                    int dx = hazardData[0][j] - cameraX + frameTable[0 + part][baseFrame] * -1 - (animFrames[1][18] >> 1);
                    int dy = hazardData[1][j] - cameraY + frameTable[1 + part][baseFrame] - spriteTable[3][spriteIdx];

                    drawSpriteMirrored(g, spriteIdx, dx, dy, spriteTable, unitImagesMirrored);
                }
            }
        }
    }

    /**
     * Draws the enemy table entries, flipped horizontally depending on their
     * direction.
     */
    private void drawHazards(Graphics g) {
        if (walkers == null) {
            return;
        }

        for (int j = 0; j < walkers[0].length; j++) {
            // Only draw if visible
            if (walkers[0][j] - 1 * tileSize < cameraX + screenWidth
                    && walkers[0][j] + 1 * tileSize > cameraX
                    && walkers[1][j] - 1 * tileSize < cameraY + screenHeight
                    && walkers[1][j] + 1 * tileSize > cameraY) {
                // Every enemy uses animation key 26.
                int baseFrame = animFrames[0][26] + animFrames[walkers[3][j]][26] + walkers[4][j];

                for (int part = 0; part < 24; part += 3) {
                    if (frameTable[0 + part][baseFrame] == 0
                            && frameTable[1 + part][baseFrame] == 0
                            && frameTable[2 + part][baseFrame] == 0) {
                        break;
                    }

                    int spriteIdx = frameTable[2 + part][baseFrame] - 1;
                    // Direction -1 flips the sign of each part's x offset and drops the half-width
                    // shift taken from spriteTable[2][201]. Every other value keeps both.
                    int horizontalScale = walkers[2][j] != -1 ? 1 : -1;
                    int horizontalOffset = (spriteTable[2][201] >> 1) * (walkers[2][j] != -1 ? 1 : 0);

                    int dx = walkers[0][j] - cameraX + frameTable[0 + part][baseFrame] * horizontalScale + horizontalOffset;
                    // Unlike the other tables, the part's y offset is subtracted here rather than
                    // added.
                    int dy = walkers[1][j] - cameraY - frameTable[1 + part][baseFrame];

                    // Only direction exactly 1 draws from unitImages. Direction 0 keeps the
                    // unflipped offsets but still uses the mirrored image.
                    if (walkers[2][j] == 1) {
                        drawSpriteAt(g, spriteIdx, dx, dy, spriteTable, unitImages);
                    } else {
                        drawSpriteMirrored(g, spriteIdx, dx, dy, spriteTable, unitImagesMirrored);
                    }
                }
            }
        }
    }

    /**
     * Draws the non-empty decoration entries relative to the top-right screen
     * corner and returns the negated number of entries drawn.
     */
    private final int drawDecorations(Graphics g) {
        if (particles == null) {
            return 0;
        }

        int countVisible = 0;

        // Entries with both coordinates zero are empty slots. Coordinates carry 4 fractional bits,
        // so a value of 320 places the sprite 20 px from the right edge.
        for (int j = 0; j < particles[0].length; j++) {
            // Skip empty decoration entries
            if (particles[0][j] == 0 && particles[1][j] == 0) {
                continue;
            }
            // The counter counts downward, which is why the result is negative.
            countVisible--;

            // Decoration sprites start at slot 168
            int spriteIdx = 168 + particles[2][j];

            // Compute final screen position (including margin and width offsets)
            int dx = screenWidth
                    - (particles[0][j] >> 4)
                    - (spriteTable[2][spriteIdx] >> 1)
                    - (spriteTable[2][172] >> 1)
                    - margin;
            // Each sprite is centred on its point using half of its own spriteTable size, then
            // shifted by half of sprite 172's size plus margin.
            int dy = (particles[1][j] >> 4)
                    - (spriteTable[3][spriteIdx] >> 1)
                    + (spriteTable[3][172] >> 1)
                    + margin;

            drawSpriteAt(g, spriteIdx, dx, dy, spriteTable, unitImages);
        }

        return countVisible;
    }

    /**
     * Draws the speaker portrait, the speech bubble and its text lines.
     */
    private final void drawDialog(Graphics g) {
        // With no lines to show, the dialog is reported closed and nothing is drawn.
        if (bubbleLines == null) {
            autoEndTurn = true;
            return;
        }

        // measureDialog recomputes the bubble layout when flagged, before any of those fields are
        // read below.
        if (messageShown) {
            measureDialog();
        }

        // The camera is updated first because every position below is made screen-relative with
        // cameraX and cameraY.
        placeBubble();

        // Portrait
        int portraitIdx = (portraitType == 1) ? 1 : 2;

        // When bubbleSide is -1 the portrait sits left of the speaker by sprite 2's width plus
        // portraitOffset. Otherwise it starts portraitOffset to the right.
        int portraitX = speakerX - cameraX + (bubbleSide == -1 ? (-spriteTable[2][2] - portraitOffset) : (0 + portraitOffset));

        // portraitType -1 lifts the portrait by sprite 2's height. Every type is also raised by
        // half of portraitOffset.
        int portraitY = speakerY - cameraY - (portraitType == -1 ? spriteTable[3][2] : (short) 0) - (portraitOffset >> 1);

        // Side 1 draws from unitImagesMirrored with the mirror flag set; the other side uses
        // unitImages.
        drawSprite(g, portraitIdx, portraitX, portraitY, 0, 0, screenWidth, screenHeight, spriteTable, bubbleSide == 1 ? unitImagesMirrored : unitImages, bubbleSide == 1);

        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(255, 255, 255);
        // The corner arcs are four times the padding.
        g.fillRoundRect(bubbleX - cameraX, bubbleY - cameraY, bubbleWidth,
                bubbleHeight, bubblePadding * 4, bubblePadding * 4);

        switch (dialogColor) {
            case 1: // blue
                // A single-int setColor takes 0xRRGGBB, so 255 is pure blue.
                g.setColor(255);
                break;
            case 0: //red
                g.setColor(0xFF0000);
                break;
            case 5: //light grey
                g.setColor(0xF0F0F0);
                break;
            default:  //green
                g.setColor(0x00FF00);
                break;
        }
        g.drawRoundRect(bubbleX - cameraX, bubbleY - cameraY, bubbleWidth,
                bubbleHeight, bubblePadding * 4, bubblePadding * 4);

        // Draw each line of the dialog
        for (int i = 0; i < bubbleLines.length; i++) {
            // The line is centred on the bubble's middle, shifted right by half the padding.
            int baseX = bubbleX - cameraX + (bubblePadding >> 1) + (bubbleWidth >> 1);
            int textWidth = dialogFont.stringWidth(bubbleLines[i]);
            // Tiles of size 40 get extra top padding (twice bubblePadding), and a borderStyle of 3
            // adds one pixel.
            int lineY = bubbleY - cameraY + bubblePadding + (tileSize == 40 ? bubblePadding * 2 : 0) + (borderStyle == 3 ? 1 : 0);

            dialogFont.drawString(g, bubbleLines[i],
                    baseX - (textWidth >> 1),
                    lineY + i * dialogFont.lineHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Advances and draws the animated table entries near the screen and
     * returns how many entries have type 7.
     */
    private final int drawAnimatedSprites(Graphics g) {
        if (itemTable == null) {
            return 0;
        }

        // Initialize per-entry frame delay if needed
        if (frameDelay == null) {
            // Allocated once at the size of itemTable at that moment, with every counter starting
            // at zero.
            frameDelay = new byte[itemTable[0].length];
            for (int i = 0; i < itemTable[0].length; i++) {
                frameDelay[i] = (byte) 0;
            }
        }

        int markedCount = 0;

        for (int j = 0; j < itemTable[0].length; j++) {
            // Count entries of type 7
            if (itemTable[2][j] == 7) {
                markedCount++;
            }

            // Only draw valid sprites within view
            if (itemTable[2][j] < 0
                    || itemTable[0][j] - tileSize * 2 >= cameraX + screenWidth
                    || itemTable[0][j] + tileSize * 2 <= cameraX
                    || itemTable[1][j] - tileSize * 2 >= cameraY + screenHeight
                    || itemTable[1][j] + tileSize * 2 <= cameraY) {
                continue;
            }

            // Compute base frame index
            int key = itemTable[2][j];
            // Row 7 of animFrames gives this key's start offset and row 8 its frame count.
            int baseFrame = animFrames[0][key] + animFrames[7][key];
            short numAnimFrames = animFrames[8][key];

            // Advance the frame every second call, wrapping at the last frame
            if (itemTable[3][j] < numAnimFrames - 1) {
                if (frameDelay[j] > 0) {
                    itemTable[3][j]++;
                    frameDelay[j] = 0;
                } else {
                    frameDelay[j]++;
                }
            } else {
                itemTable[3][j] = 0;
            }

            int currentFrame = baseFrame + itemTable[3][j];
            // Keys 33 to 37 negate the parts' y offsets and skip the height subtraction.
            boolean mirror = (key >= 33 && key <= 37);

            for (int part = 0; part < 24; part += 3) {
                // Break if all zero (no more sprites in this frame)
                if (frameTable[0 + part][currentFrame] == 0
                        && frameTable[1 + part][currentFrame] == 0
                        && frameTable[2 + part][currentFrame] == 0) {
                    break;
                }

                int spriteIdx = frameTable[2 + part][currentFrame] - 1;

                // Each part is shifted right by half of animFrames[1][key] and down by one and a
                // half times half of animFrames[2][key].
                int dx = itemTable[0][j] - cameraX + frameTable[0 + part][currentFrame]
                        + (animFrames[1][key] >> 1);
                int dy = itemTable[1][j] - cameraY + frameTable[1 + part][currentFrame] * (mirror ? -1 : 1)
                        - spriteTable[3][spriteIdx] * (mirror ? 0 : 1)
                        + (animFrames[2][key] >> 1) * 3;

                drawSpriteAt(g, spriteIdx, dx, dy, spriteTable, unitImages);
            }
        }

        return markedCount;
    }

    /**
     * Tile collision test for a world point, based on the tile's top offset
     * (property 6).
     */

    public final boolean isBlockedVertical(short px, short py, byte addH) {
        // A point at or beyond mapHeightTiles counts as blocked, so anything below the map stands
        // on solid ground.
        if (py >= mapHeightTiles) {
            return true;
        }
        if (px < 0 || py < 0 || px > mapPixelWidth || py > mapHeightTiles) {
            return false;
        }

        // Convert pixel to map grid indices
        int gridX = px * scaleX >> 16;
        int gridY = py * scaleY >> 16;

        // Safety clamp
        if (gridY >= mapRows) {
            gridY = mapRows - 1;
        }
        if (gridX >= mapCols) {
            gridX = mapCols - 1;
        }
        if (gridY < 0) {
            gridY = 0;
        }
        if (gridX < 0) {
            gridX = 0;
        }

        // Apply slope correction
        py = (short) clampDelta(gridX, gridY, px, py);

        // If the top of this tile lies below the point, test the tile above
        if (rowHeight * gridY + tileProps[6][tileMap[gridX][gridY]] > py) {
            if (gridY >= 1 && tileProps[6][tileMap[gridX][gridY - 1]] == 0) {
                return true;
            } else {
                return false;
            }
        } else if (tileProps[6][tileMap[gridX][gridY]] == 0) {
            return true;
        }

        return false;
    }

    /**
     * Tile passability test for a world point, based on tile properties 6 and 8.
     */
    public final boolean isPassable(short px, short py, byte addH) {
        if (py >= mapHeightTiles) {
            return true;
        }
        if (px < 0 || py < 0 || px > mapPixelWidth || py > mapHeightTiles) {
            return false;
        }

        // Convert pixel to map grid indices
        int gridX = px * scaleX >> 16;
        int gridY = py * scaleY >> 16;

        // Safety clamp
        if (gridY >= mapRows) {
            gridY = mapRows - 1;
        }
        if (gridX >= mapCols) {
            gridX = mapCols - 1;
        }
        if (gridY < 0) {
            gridY = 0;
        }
        if (gridX < 0) {
            gridX = 0;
        }

        // Apply slope correction
        py = (short) clampDelta(gridX, gridY, px, py);

        // If the top of this tile lies below the point, test the tile above
        if (rowHeight * gridY + tileProps[6][tileMap[gridX][gridY]] > py && gridY >= 1) {
            // A cell is impassable when property 8 is zero and property 6 is nonzero. Every other
            // combination lets the point through.
            if (tileProps[8][tileMap[gridX][gridY - 1]] == 0 && tileProps[6][tileMap[gridX][gridY - 1]] != 0) {
                return false;
            }
            return true;
        }
        if (tileProps[8][tileMap[gridX][gridY]] == 0 && tileProps[6][tileMap[gridX][gridY]] != 0) {
            return false;
        }
        return true;
    }

    /**
     * Fills a 2D grid row by row from a byte array, reading selected bytes as
     * unsigned depending on the layer type.
     *
     * @param w Number of columns.
     * @param h Number of rows.
     * @param src Source byte array (1D).
     * @param dst Destination 2D short array, indexed [column][row].
     * @param layerType Selects which entries are read as unsigned.
     * @return true if successful, false if the source ran out of bytes.
     */
    public static boolean fillGrid(int w, int h, byte[] src,
            short[][] dst, int layerType) {
        // The source is read row by row, so the byte for (x, y) is at y * w + x. dst must be at
        // least [w][h].
        int idx = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (idx >= src.length) {
                    // When the source runs short, the cells already written stay written.
                    return false;
                }
                // The cast sign-extends, so a byte of 0xC8 arrives as -56. Adding 256 turns it
                // into 200.
                dst[x][y] = (short) src[idx];

                // Read as unsigned, except for type 2 and columns from 4 on in type 3
                if (layerType != 2 && (layerType != 3 || x < 4) && dst[x][y] < 0) {
                    dst[x][y] += 256;
                }
                // Type 5 is always read as unsigned
                if (layerType == 5 && dst[x][y] < 0) {
                    dst[x][y] += 256;
                }

                idx++;
            }
            // For layerType 2, every third column starting at 2 is unsigned
            if (layerType == 2) {
                for (int k = 2; k < w; k += 3) {
                    if (dst[k][y] < 0) {
                        dst[k][y] += 256;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Moves laneIndex to the given step and sets the substate flags for it.
     *
     * @param newRank Target step (1-based).
     * @param force If true, jump to the step; otherwise it must be the next one.
     * @param gender Selects the alternate theme slots when newRank is 1.
     * @return true if the step was applied.
     */
    private boolean advanceState(int newRank, boolean force, boolean gender) {
        // Forced steps jump directly, others must be the next one
        if (force) {
            laneIndex = (byte) (newRank - 1);
        } else {
            // An unforced step must be exactly one past the current laneIndex. Anything else is
            // refused with no change.
            if (newRank != laneIndex + 1) {
                return false;
            }
        }

        laneIndex++;
        if (newRank == 1) {
            // Choose the alternate theme slots
            swapState(gender);
        }

        // Steps above 4 are clamped, so every step of 4 or more uses case 4.
        if (laneIndex > 4) {
            laneIndex = 4;
        }

        // Reset all substate flags
        for (int i = 0; i < substates.length; i++) {
            // substates needs at least 11 entries, since indices up to 10 are set.
            substates[i] = false;
        }
        // altThemeB is set before the switch, so it stays on for every step.
        substates[altThemeB] = true;

        // Enable flags depending on laneIndex
        switch (laneIndex) {
            case 0:
                substates[10] = true;
                substates[9] = true;
                substates[5] = true;
                substates[6] = true;
                substates[altThemeA] = true;
                break;
            case 1:
                substates[10] = true;
                substates[9] = true;
                substates[5] = true;
                substates[6] = true;
                break;
            case 2:
                substates[10] = true;
                substates[9] = true;
                substates[5] = true;
                break;
            case 3:
                substates[10] = true;
                substates[8] = true;
                substates[7] = true;
                substates[6] = true;
                break;
            case 4:
                substates[8] = true;
                substates[7] = true;
                substates[6] = true;
                break;
            default:
                break;
        }

        // Leave the idle action state once a step has been reached
        if (actionState == 0 && laneIndex != 0) {
            actionState = -1;
            actionRepeat = fadeLength;
        }

        return true;
    }

    /**
     * Forces laneIndex to the given step and clears the action state.
     */
    private void resetStage(int mineLevel, boolean gender) {
        // advanceState may move actionState to -1; the two lines below always return it to 0 with
        // lives2 cleared.
        advanceState(mineLevel, true, gender);

        actionState = 0;
        actionRepeat = 0;
    }

    /**
     * Sets the two alternate theme slots depending on the flag.
     */
    private void swapState(boolean female) {
        // saveState records the choice as byte 394 (1 when altThemeA is 7).
        if (female) {
            altThemeA = 7;
            altThemeB = 8;
        } else {
            altThemeA = 8;
            altThemeB = 7;
        }
    }

    /**
     * Replaces or drops the backdrop images for the current mode and reloads
     * the image sets.
     */
    private void releaseImages() {
        if (tileSheets != null) {
            this.pauseBriefly();
            // The background reference is dropped before the backdrops are rebuilt and
            // loadBackground runs again.
            background = null; // Clear background image reference

            // In mode 0 each of the first three backdrops is replaced by createBackdrop's result.
            // A null result keeps the old image.
            if (graphicsMode == 0 && tileSheets != null) {
                Image replaced;

                // Replace the first three backdrops where a replacement exists
                if ((replaced = this.createBackdrop(tileSheets[0])) != null) {
                    tileSheets[0] = replaced;
                }
                if ((replaced = this.createBackdrop(tileSheets[1])) != null) {
                    tileSheets[1] = replaced;
                }
                if ((replaced = this.createBackdrop(tileSheets[2])) != null) {
                    tileSheets[2] = replaced;
                }

            }

            // In every other mode the first three backdrops are released.
            if (graphicsMode != 0) {
                tileSheets[0] = null;
                tileSheets[1] = null;
                tileSheets[2] = null;
            }

            // Reload images based on new mode
            loadImages();
            loadBackground();
        }

        // loadedGraphicsMode is updated even when nothing was loaded, because tileSheets was null.
        loadedGraphicsMode = graphicsMode;
    }

    /**
     * Renders one frame, updates timers and sleeps so that a frame takes at
     * least 77 ms unless an overlay image is set.
     */
    private final void waitFrame() {
        frameStart = System.currentTimeMillis();

        // serviceRepaints blocks until paint has finished, so the measured time includes drawing.
        this.repaint();
        this.serviceRepaints();

        processPendingKeys();

        frameEnd = System.currentTimeMillis();
        long elapsed = frameEnd - frameStart;
        // A 77 ms slice gives at most about 13 frames per second.
        long slice = 66 + 11; // 77

        // Sleep for the rest of the frame time
        if (elapsed < slice) {
            // While an overlay image is set, frames run without sleeping. For example, a 30 ms
            // frame otherwise sleeps 47 ms.
            if (this.logoImage == null) {
                try {
                    Thread.sleep(slice - elapsed);
                } catch (Exception e) { /* ignore */               }
            }
        }

        // The slot is saved after every frame, sleep included.
        playVibrations();
    }

    /**
     * Writes the current level state into the shared save array.
     */
    public final void saveState() {

        // Lives of -2 or less skip saving entirely.
        if (this.lives <= -2) {
            return;
        }

        // Header and level
        Assets.saveData[34] = 31;
        Assets.saveData[35] = levelIndex;

        // Removed animated entries are listed from byte 37, at most 96 indices. Byte 36 holds
        // their count; count starts at 1, so count - 1 is the number stored.
        byte count = 1;
        // Indices of removed animated entries
        for (int i = 0; i < itemTable[0].length; i++) {
            if (itemTable[2][i] < 0) {
                Assets.saveData[36 + count] = (byte) i;
                if (++count >= 97) {
                    break;
                }
            }
        }
        Assets.saveData[36] = (byte) (count - 1);

        // Actor records: actors near the player first, then the rest
        int commonCount = 1;
        // Actors within at least 220 px of the player on both axes are near.
        int rangeX = Math.max(this.screenWidth, 220);
        int rangeY = Math.max(this.screenHeight, 220);
        Actor player = sprites[0];

        // Pass 0 writes actors near the player and pass 1 the rest. The two conditions are
        // complementary, so each actor is written once, with near actors first. Records start at
        // byte 137.
        for (int pass = 0; pass < 2 && commonCount < 248; pass++) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] == null) {
                    continue;
                }
                Actor t = sprites[i];

                boolean takeCommon = pass == 0
                        && Math.abs(t.posX - player.posX) < rangeX
                        && Math.abs(t.posY - player.posY) < rangeY;
                boolean takeRare = pass == 1
                        && (Math.abs(t.posX - player.posX) >= rangeX
                        || Math.abs(t.posY - player.posY) >= rangeY);

                if (takeCommon || takeRare) {
                    // Index, position split into high and low parts, facing, disabled and knockback
                    // timers
                    Assets.saveData[136 + commonCount] = (byte) i;
                    commonCount++;
                    // A coordinate is split into pos >> 5 and the remainder 0 to 31. For example,
                    // 1000 becomes 31 and 1000 - 992 = 8.
                    Assets.saveData[136 + commonCount] = (byte) (t.posX >> 5);
                    commonCount++;
                    Assets.saveData[136 + commonCount] = (byte) (t.posX & 31);
                    commonCount++;
                    Assets.saveData[136 + commonCount] = (byte) (t.posY >> 5);
                    commonCount++;
                    Assets.saveData[136 + commonCount] = (byte) (t.posY & 31);
                    commonCount++;
                    Assets.saveData[136 + commonCount] = (byte) (t.facingRight ? 1 : 0);
                    commonCount++;

                    // The saved disabled timer is clamped to fit into a byte; the actor keeps its own.
                    Assets.saveData[136 + commonCount] = (byte) Math.max(-127, Math.min(127, t.disabledTimer));
                    commonCount++;
                    Assets.saveData[136 + commonCount] = (byte) t.knockbackTimer;

                    // Writing stops once the offset reaches 240. That limit ends only the inner
                    // loop; the outer test stops pass 1 from starting at 248.
                    if (++commonCount >= 240) {
                        break;
                    }
                }
            }
        }
        Assets.saveData[136] = (byte) (commonCount - 1);

        // Miscellaneous state
        Assets.saveData[387] = flightMode;
        // A magnitude above 2 is saved quartered with its sign kept; the live value stays. For
        // example, -10 becomes -2, while 2 stays 2.
        Assets.saveData[388] = (byte) ((Math.abs(flightFuel) >> (Math.abs(flightFuel) > 2 ? 2 : 0)) * (flightFuel < 0 ? -1 : 1));

        // The script phase is saved capped at 1.
        Assets.saveData[389] = (byte) (scriptPhase > 1 ? 1 : scriptPhase);
        // Player states below 25 are saved as 7.
        Assets.saveData[390] = (byte) (player.state >= 25 ? player.state : 7);
        Assets.saveData[391] = lives;
        // An action state of 1 is folded into the saved step as one extra.
        Assets.saveData[392] = (byte) (laneIndex + (actionState == 1 ? 1 : 0));
        Assets.saveData[393] = completedPhase;
        Assets.saveData[394] = (byte) (altThemeA == 7 ? 1 : 0);
        Assets.saveData[395] = attackState;

        // Byte 386 is written last, after every other field of the record.
        Assets.saveData[386] = 9;
    }

    /**
     * Writes the settings bytes into the shared save array unless clear is set.
     */
    private void writeSettings(boolean clear) {
        if (!clear) {
            // Bytes 20 to 28 hold the settings, starting with the same 31 marker the level record
            // writes at byte 34.
            Assets.saveData[20] = 31; // 0x1F

            Assets.saveData[21] = (byte) (vibrationOn ? 1 : 0);
            Assets.saveData[22] = levelIndex;
            Assets.saveData[23] = highestLevel;
            Assets.saveData[24] = dialogSpeed;
            Assets.saveData[25] = graphicsMode;
            Assets.saveData[26] = 3;
            Assets.saveData[27] = (byte) (musicOn ? 1 : 0);
            // volumeLevel is truncated to a single byte.
            Assets.saveData[28] = (byte) (volumeLevel);
        }
    }

    /**
     * Writes the settings bytes into the shared save array.
     */
    public final void saveSettings() {
        writeSettings(false);
    }

    /**
     * Checks if world coords (px, py) lie within the current viewport plus
     * its margins.
     */
    public final boolean isOnScreen(short px, short py) {

        // The bounds are strict. The margin is camOffset horizontally and cullMargin vertically.
        return (px > cameraX - camOffset
                && px < cameraX + screenWidth + camOffset
                && py > cameraY - cullMargin
                && py < screenHeight + cullMargin + cameraY);
    }

    /**
     * Adjusts vertical coordinate 'py' for the slope of the tile at the given
     * grid cell.
     */
    private int clampDelta(int gridX, int gridY, int px, int py) {
        // If the tile is a slope
        if (tileProps[7][tileMap[gridX][gridY]] != 0) {
            // A nonzero property 7 is the tile's slope factor.
            int deltaFactor = tileProps[7][tileMap[gridX][gridY]];
            // Calculate horizontal offset from tile center
            int offset = -(gridX * tileSize
                    + (tileSize >> 1)
                    - px) * deltaFactor;
            // Adjust py by half the offset
            py -= (Math.abs(offset) >> 1) * (offset < 0 ? -1 : 1);
        }
        return py;
    }

    /*
     * Runs a tile-based game screen on a MIDP canvas. Key callbacks reduce every press to one pending
     * code, which handleKeys turns into a single action per tick and also feeds to four '#'-prefixed
     * key-sequence trackers. Tile queries turn pixel coordinates into clamped map cells through 16.16
     * fixed-point scales and read per-tile properties, and centerOnTile can move the player sprite
     * onto suitable cells. Text tables are parsed from '='-separated, CRLF-terminated records. paint
     * draws the frame and then clears the per-frame pointer flags.
     */
    /**
     * Value 20 returns i unchanged and 40 doubles it; any other size scales proportionally with
     * rounding, so dialogSize 30 and i = 7 give (210 + 10) / 20 = 11.
     */
    private final int scaleByDisplay(int i) {
        return dialogSize == 40 ? i * 2 : dialogSize == 20 ? i : (i * dialogSize + 10) / 20;
    }

    /**
     * Fields end at '=' and records end at '\r', with the character after it skipped;
     * "a=b\r\nc=\r\n" yields [["a","b"],["c"]]. When skipFirst is set, the first non-empty field
     * of every record is dropped.
     */
    private final String[][] parseRecords(String text, boolean skipFirst) {
        // Holds at most 170 records of 50 fields each; any text after the 170th record is not
        // read.
        String[][] temp = new String[170][];
        int tIndx = 0; // text index
        String val = "";
        int rows = 0;
        char c = ' ';
        for (int i = 0; i < temp.length; i++) {
            // The bar moves from 5 + barOffset across barWidth over the 170 slots, so barWidth 40
            // at record 85 adds 20.
            setProgress(5 + barOffset + i * barWidth / temp.length);
            boolean skip = skipFirst;
            int len = 0;
            temp[i] = new String[50];
            rows++;
            int lIndx = 0; // line idx
            fields:
            while (lIndx < temp[i].length) {
                // If the previous slot stayed empty, the index steps back to reuse it, which keeps
                // stored fields contiguous so that the first len entries can be copied.
                if (lIndx > 0 && (temp[i][lIndx - 1] == null || temp[i][lIndx - 1] == "")) {
                    lIndx--;
                }
                if (tIndx >= text.length()) {
                    break;
                }
                while (true) {
                    if (tIndx >= text.length()) {
                        if (val != "") {
                            if (skip) {
                                skip = false;
                            } else {
                                temp[i][lIndx] = val;
                                len++;
                                val = "";
                            }
                        }
                    } else {
                        c = text.charAt(tIndx++);
                        if (c == '\r') {
                            // Skips the character after '\r', so records are expected to end in
                            // CRLF; a lone '\r' would swallow the next record's first character.
                            tIndx++;
                            if (val != "") {
                                if (skip) {
                                    skip = false;
                                } else {
                                    temp[i][lIndx] = val;
                                    len++;
                                }
                            }
                            val = "";
                        } else {
                            if (c != '=') {
                                // '#' stands for a line break inside a value
                                if (c == '#') {
                                    val += "\r";
                                } else {
                                    val += c;
                                }
                                continue;
                            }
                            if (val != "") {
                                if (skip) {
                                    skip = false;
                                } else {
                                    temp[i][lIndx] = val;
                                    len++;
                                }
                                val = "";
                            }
                        }
                    }
                    // After an '=' the next field goes into the next slot. A '\r' or the end of
                    // the text ends the record instead.
                    if (tIndx < text.length() && c != '\r') {
                        lIndx++;
                        continue fields;
                    }
                    break;
                }
                break;
            }
            // Shrinks the record to the exact number of stored fields.
            String[] tLines = new String[len];
            for (int idx = 0; idx < tLines.length; idx++) {
                tLines[idx] = temp[i][idx];
            }
            temp[i] = null;               // Clear value
            temp[i] = tLines;
            // rows already counts this record, so the copy below keeps every record read,
            // including the last one.
            if (tIndx >= text.length()) {
                break;
            }
        }
        String[][] r = new String[rows][];
        for (int ix = 0; ix < r.length; ix++) {
            r[ix] = temp[ix];
        }
        return r;
    }

    // Pulls the player horizontally onto a tile whose property 8 is 1
    public final void centerOnTile(int x, int y) {
        // The point is clamped into the map, and nothing happens on the outer ring of cells. With
        // a type-1 neighbour on one side only, the sprite moves to the shared edge. With one on
        // both sides, it does not move and snapCount is left alone. With none, the sprite moves to
        // the cell centre: tileSize 16, x = 37 gives offset 5, so posX gains 3, reaching 40.
        if (x >= 0 && y >= 0 && x <= mapPixelWidth && y <= mapHeightTiles) {
            int col = x * scaleX >> 16;
            int row;
            if ((row = y * scaleY >> 16) >= mapRows) {
                row = mapRows - 1;
            }
            if (col >= mapCols) {
                col = mapCols - 1;
            }
            if (row < 0) {
                row = 0;
            }
            if (col < 0) {
                col = 0;
            }
            if (tileProps[8][tileMap[col][row]] == 1 && col >= 1 && row >= 1 && row < mapRows - 1 && col < mapCols - 1) {
                // Both neighbours exist here because border cells were excluded above, so col - 1
                // and col + 1 are in range.
                if (col + 1 < tileMap.length && (tileProps[8][tileMap[col + 1][row]] == 1 || col - 1 >= 0 && tileProps[8][tileMap[col - 1][row]] == 1)) {
                    if (tileProps[8][tileMap[col + 1][row]] == 1 && tileProps[8][tileMap[col - 1][row]] != 1) {
                        int shift;
                        // Moves right by the distance to the right neighbour's left edge, and only
                        // if that edge lies ahead of x.
                        if ((shift = (col + 1) * tileSize - x) > 0) {
                            sprites[0].posX += shift;
                        }
                        facing--;
                    }
                    if (tileProps[8][tileMap[col - 1][row]] == 1 && tileProps[8][tileMap[col + 1][row]] != 1) {
                        int shift;
                        // Moves left back to this cell's left edge, and only if x is past it.
                        if ((shift = col * tileSize - x) < 0) {
                            sprites[0].posX += shift;
                        }
                        facing--;
                    }
                    return;
                }
                int offset;
                if ((offset = x - col * tileSize) < tileSize >> 1) {
                    sprites[0].posX += (tileSize >> 1) - offset;
                } else {
                    sprites[0].posX -= offset - (tileSize >> 1);
                }
                facing--;
            }
        }
    }

    /**
     * Returns 0 below the map or while frozen. A type-2 cell with no type 2 ten pixels ahead
     * counts as 0 when it also has none ten pixels behind. Otherwise the player's facing flips, so
     * the player turns back over the type-2 run.
     */
    public final byte tileAhead(short x, short y) {
        if (y >= mapHeightTiles) {
            return 0;
        }
        if (needsSave) {
            return 0;
        }
        byte type;
        if ((type = tileTypeAt(x, y)) == 2 && tileTypeAt((short) (x + (sprites[0].facingRight ? 10 : -10)), y) != 2) {
            if (tileTypeAt((short) (x + (sprites[0].facingRight ? -10 : 10)), y) != 2) {
                type = 0;
            } else {
                sprites[0].facingRight = !sprites[0].facingRight;
            }
        }
        return type;
    }

    /**
     * Coordinates outside the map give 0. Within a cell, a y above tileHeight * row + property 6
     * reads the cell above, for example tileHeight 16, row 3 and offset 4 send y 48 to 51 to row
     * 2. Row 0 always reads itself.
     */
    private byte tileTypeAt(short x, short y) {
        if (x >= 0 && y >= 0 && x <= mapPixelWidth && y <= mapHeightTiles) {
            int col = x * scaleX >> 16;
            int row;
            if ((row = y * scaleY >> 16) >= mapRows) {
                row = mapRows - 1;
            }
            if (col >= mapCols) {
                col = mapCols - 1;
            }
            if (row < 0) {
                row = 0;
            }
            if (col < 0) {
                col = 0;
            }
            if (rowHeight * row + tileProps[6][tileMap[col][row]] > y && row >= 1) {
                return (byte) tileProps[8][tileMap[col][row - 1]];
            }
            return (byte) tileProps[8][tileMap[col][row]];
        }
        return 0;
    }

    // textViewMode == -1 picks a random variant of the row
    private final String pickText(int row) {
        // A fixed textViewMode selects column dialogCol + textViewMode and gives "" when that
        // column is missing.
        if (textViewMode != -1) {
            if (dialogText[row].length <= dialogCol + textViewMode) {
                return "";
            }
            return dialogText[row][textViewMode + dialogCol];
        }
        if (dialogText[row].length <= dialogCol) {
            return "";
        }
        // With exactly one entry from dialogCol on, it is returned directly. Otherwise
        // randomInRange is given the count of entries from dialogCol on.
        if (dialogText[row].length < 2 + dialogCol) {
            return dialogText[row][0 + dialogCol];
        }
        return dialogText[row][dialogCol + randomInRange(dialogText[row].length - dialogCol)];
    }

    /**
     * The width is the widest line plus padding on both sides, doubled when tileSize is 40, and
     * never less than three halves of spriteTable[2][2]; 21 gives (21 >> 1) * 3 = 30. The height is
     * lines times lineHeight plus padding tripled at tileSize 40, minus one lineGap, plus 1 for
     * border style 3.
     */
    private void measureDialog() {
        int maxWidth = 0;
        for (int i = 0; i < bubbleLines.length; i++) {
            bubbleLines[i] = trim(bubbleLines[i]);
            if (bubbleLines[i] == "") {
                bubbleLines[i] = " ";
            }
            int width;
            if ((width = dialogFont.stringWidth(bubbleLines[i])) > maxWidth) {
                maxWidth = width;
            }
        }
        bubbleWidth = (short) (maxWidth + bubblePadding * 2 * (tileSize == 40 ? 2 : 1));
        bubbleWidth = (short) Math.max(bubbleWidth, (spriteTable[2][2] >> 1) * 3);
        bubbleHeight = (short) (bubbleLines.length * dialogFont.lineHeight() + bubblePadding * 2 * (tileSize == 40 ? 3 : 1) - dialogFont.lineGap + (borderStyle == 3 ? 1 : 0));
    }

    private final void detectTouch() {
        // Touch counts as supported only when both press and drag events are reported.
        touchEnabled = hasPointerEvents() && hasPointerMotionEvents();
    }

    /**
     * Only the value 1 is reset; any other press value is kept.
     */
    private void clearPressed() {
        if (pendingUpKey == 1) {
            pendingUpKey = 0;
        }
        if (pendingDownKey == 1) {
            pendingDownKey = 0;
        }
        if (pendingLeftSoftKey == 1) {
            pendingLeftSoftKey = 0;
        }
        if (pendingRightSoftKey == 1) {
            pendingRightSoftKey = 0;
        }
        if (pendingLeftKey == 1) {
            pendingLeftKey = 0;
        }
        if (pendingRightKey == 1) {
            pendingRightKey = 0;
        }
        if (pendingStarKey == 1) {
            pendingStarKey = 0;
        }
    }

    // keeps the splash visible for at least 2.5 seconds
    private void waitSplash() {
        // Sleeps only for the remainder, so a splash shown 1000 ms ago waits another 1500 ms. An
        // interrupted sleep ends the wait early.
        long now;
        if ((now = System.currentTimeMillis()) - lastFrameMillis < 2500L) {
            try {
                Thread.sleep(2500L - (now - lastFrameMillis));
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Does nothing at states 100 and above. pausing is true across the waited frame and the 10 ms
     * sleep, and the image buffer is dropped afterwards.
     */
    private void pauseBriefly() {
        if (state >= 100) {
            return;
        }
        pausing = true;
        waitFrame();
        try {
            Thread.sleep(10L);
        } catch (Exception e) { }
        footerImage = null;
        pausing = false;
    }

    /**
     * Strips only space characters from both ends; tabs stay, and null is returned as null.
     */
    private static String trim(String s) {
        if (s != null) {
            for (; s.length() > 0 && s.charAt(0) == ' '; s = s.substring(1, s.length())) { }
            for (; s.length() > 0 && s.charAt(s.length() - 1) == ' '; s = s.substring(0, s.length() - 1)) { }
        }
        return s;
    }

    /**
     * instance is assigned before the thread starts, so run already sees it.
     */
    final void startThread() {
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        instance = NET_Lizard.game;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Exceptions from saving or the menu call are swallowed, so super.hideNotify always runs.
     * keyPressed clears hideRequested again.
     */
    public final void hideNotify() {
        hideRequested = true;
        try {
            stopSounds();
            if (state == 1 && !Device.isIdle()) {
                onSelectKey();
            }
        } catch (Exception e) { }
        super.hideNotify();
    }

    /**
     * Directional and select game codes map to their digit equivalents (-1 '2', -2 '8', -3 '4', -4
     * '6', -5 or -6 '5') and -7 maps to fireKey, so handleKeys only deals with characters. A true
     * result from Device.clearFlag drops the press.
     */
    protected final void keyPressed(int keycode) {
        hideRequested = false;
        int id;
        if (Device.clearFlag(id = ScreenCanvas.identity(keycode))) {
            return;
        }
        if (id == -1) {
            id = '2';
        }
        if (id == -2) {
            id = '8';
        }
        if (id == -3) {
            id = '4';
        }
        if (id == -4) {
            id = '6';
        }
        if (id == -6 || id == -5) {
            id = '5';
        }
        if (id == -7) {
            id = fireKey;
        }
        // isNumberKey is set only for '*', '0' and fireKey; every other key is treated as a
        // function key.
        if (id == '*' || id == fireKey || id == '0') {
            isNumberKey = true;
            isFunctionKey = false;
        } else {
            isNumberKey = false;
            isFunctionKey = true;
        }
        keyConsumed = false;
        keyReleasedFlag = false;
        lastKeyCode = id;
    }

    /**
     * Uses the same mapping as keyPressed but without the Device check, so code can inject a
     * press.
     */
    private void applyKey(int key) {
        if (key == -1) key = '2';
        if (key == -2) key = '8';
        if (key == -3) key = '4';
        if (key == -4) key = '6';
        if (key == -6 || key == -5) key = '5';
        if (key == -7) key = fireKey;
        if (key == '*' || key == fireKey || key == '0') {
            isNumberKey = true;
            isFunctionKey = false;
        } else {
            isNumberKey = false;
            isFunctionKey = true;
        }

        keyConsumed = false;
        lastKeyCode = key;
    }

    /**
     * If the key was already handled, release clears it at once. Otherwise the flag lets
     * processInput clear it after one handling, so a quick tap still acts once.
     */
    protected final void keyReleased(int keycode) {
        if (Device.ignoreRelease()) {
            return;
        }

        if (keyConsumed) {
            lastKeyCode = 0;
            return;
        }
        keyReleasedFlag = true;
    }

    private void releaseKey() {
        if (keyConsumed) {
            lastKeyCode = 0;
            return;
        }
        keyReleasedFlag = true;
    }

    private final void resetKey() {
        lastKeyCode = 0;
        keyConsumed = true;

        keyReleasedFlag = false;
    }

    /**
     * Decodes the pending code into one flag and then passes it through guards in order. Each of
     * the sound toggle, the wait prompt, the camera, the closing menu, movement, and states of 100
     * or more other than 110 can swallow the key before dispatch.
     */
    private final void handleKeys() {
        lastTickTime = 0L;
        inputChanged = false;
        keyConsumed = true;
        boolean key4 = false, key6 = false, key2 = false, key8 = false;
        boolean pound = false, key5 = false, star = false;
        boolean key7 = false, key9 = false, key3 = false, key1 = false, key0 = false;
        switch (lastKeyCode) {
            case '#': {
                pound = true;
                break;
            }
            case '*': {
                star = true;
                break;
            }
            case '0': {
                key0 = true;
                break;
            }
            case '1': {
                key1 = true;
                break;
            }
            case '2': {
                key2 = true;
                break;
            }
            case '3': {
                key3 = true;
                break;
            }
            case '4': {
                key4 = true;
                break;
            }
            case '5': {
                key5 = true;
                break;
            }
            case '6': {
                key6 = true;
                break;
            }
            case '7': {
                key7 = true;
                break;
            }
            case '8': {
                key8 = true;
                break;
            }
            case '9': {
                key9 = true;
                break;
            }
            default:
                break;
        }
        // On that screen, '0' or '*' raises menuHidden; while it is raised, every key except those
        // two is ignored.
        if (!menuHidden && backdrop != null && menu != null && menu.screenId == "st0" && menu.menuId == 1 && (key0 || star)) {
            menuHidden = true;
            return;
        }
        if (menuHidden) {
            if (key0 || star) {
                menuHidden = false;
            }
            return;
        }
        if (isWaiting && (key5 || pound)) {
            isWaiting = false;
            if (altText) {
                pauseBriefly();
            }
            return;
        }
        if (cameraTimer > 0 && key5) {
            return;
        }
        // # or 5 during introStage closes the active menu, returns to state 1 and clears failed
        // and actor.
        if (menu != null && introStage > 0 && (pound || key5)) {
            menu.confirmFlag = true;
            waitFrame();
            if (menu != null) {
                menu.closeSubmenu();
            }
            state = 1;
            failed = false;
            menu = null;
            return;
        }
        if (dragging || selectPending) {
            return;
        }
        if (state >= 100 && state != 110) {
            return;
        }
        if (menu != null && !demoMode) {
            // key sequences: '#', the same key three times, then '5'
            int debugBefore = this.debugCodeStep, unlockBefore = this.unlockCodeStep, cheatBefore = this.cheatCodeStep;
            // This menu re-arms any tracker that is disarmed at -1 back to 0.
            if (menu.menuId == 30 && menu.actionKey == "cr") {
                if (unlockCodeStep == -1) {
                    unlockCodeStep = 0;
                }
                if (cheatCodeStep == -1) {
                    cheatCodeStep = 0;
                }
                if (debugCodeStep == -1) {
                    debugCodeStep = 0;
                }
                if (textCodeStep == -1) {
                    textCodeStep = 0;
                }
            }
            // Sequence '#', 1, 1, 1, 5 sets textViewMode to 0, so pickText uses a fixed column. Any
            // wrong key sets the tracker to -1.
            if (textCodeStep == 0 && pound) {
                inputChanged = true;
                textCodeStep = 1;
            } else if (textCodeStep == 1 && key1) {
                inputChanged = true;
                textCodeStep = 2;
            } else if (textCodeStep == 2 && key1) {
                inputChanged = true;
                textCodeStep = 3;
            } else if (textCodeStep == 3 && key1) {
                inputChanged = true;
                textCodeStep = 4;
            } else if (textCodeStep == 4 && key5) {
                inputChanged = true;
                textCodeStep = -1;
                textViewMode = 0;
                // Each completed sequence increments counters[3] and sets flashTimer2 to 3.
                counters[3]++;
                flashTimer2 = 3;
            } else {
                textCodeStep = -1;
            }
            // Sequence '#', 7, 7, 7, 5 sets debugInfo.
            if (this.debugCodeStep == 0 && pound) {
                inputChanged = true;
                this.debugCodeStep = 1;
            } else if (this.debugCodeStep == 1 && key7) {
                inputChanged = true;
                this.debugCodeStep = 2;
            } else if (this.debugCodeStep == 2 && key7) {
                inputChanged = true;
                this.debugCodeStep = 3;
            } else if (this.debugCodeStep == 3 && key7) {
                inputChanged = true;
                this.debugCodeStep = 4;
            } else if (this.debugCodeStep == 4 && key5) {
                inputChanged = true;
                this.debugCodeStep = -1;
                debugInfo = true;
                counters[3]++;
                flashTimer2 = 3;
            } else {
                this.debugCodeStep = -1;
            }
            // Sequence '#', 2, 2, 2, 5 copies levelCount into highestLevel and refreshes the menu.
            if (unlockCodeStep == 0 && pound) {
                inputChanged = true;
                unlockCodeStep = 1;
            } else if (unlockCodeStep == 1 && key2) {
                inputChanged = true;
                unlockCodeStep = 2;
            } else if (unlockCodeStep == 2 && key2) {
                inputChanged = true;
                unlockCodeStep = 3;
            } else if (unlockCodeStep == 3 && key2) {
                inputChanged = true;
                unlockCodeStep = 4;
            } else if (unlockCodeStep == 4 && key5) {
                inputChanged = true;
                unlockCodeStep = -1;
                highestLevel = levelCount;
                menu.buildItems();
                counters[3]++;
                flashTimer2 = 3;
            } else {
                unlockCodeStep = -1;
            }
            // Sequence '#', 8, 8, 8, 5 sets cheatActive.
            if (cheatCodeStep == 0 && pound) {
                inputChanged = true;
                cheatCodeStep = 1;
            } else if (cheatCodeStep == 1 && key8) {
                inputChanged = true;
                cheatCodeStep = 2;
            } else if (cheatCodeStep == 2 && key8) {
                inputChanged = true;
                cheatCodeStep = 3;
            } else if (cheatCodeStep == 3 && key8) {
                inputChanged = true;
                cheatCodeStep = 4;
            } else if (cheatCodeStep == 4 && key5) {
                inputChanged = true;
                cheatCodeStep = -1;
                cheatActive = true;
                counters[3]++;
                flashTimer2 = 3;
            } else {
                cheatCodeStep = -1;
            }
            if (debugBefore == debugCodeStep) {
                debugCodeStep = -1;
            }
            if (unlockBefore == unlockCodeStep) {
                unlockCodeStep = -1;
            }
            if (cheatBefore == cheatCodeStep) {
                cheatCodeStep = -1;
            }
        }
        // Sequence keys still run their normal action below, so entering a sequence also moves
        // through menus.
        if (key0) {
            attachUnitToCamera();
        }
        if (key1) {
            onUpLeftKey();
        }
        if (key3) {
            onUpRightKey();
        }
        if (key7) {
            onDownLeftKey();
        }
        if (key9) {
            onDownRightKey();
        }
        if (star) {
            toggleMode();
        }
        if (pound) {
            onSelectKey();
        }
        if (key6) {
            stepRight();
        }
        if (key4) {
            moveLeft();
        }
        if (key2) {
            stepUp();
        }
        if (key8) {
            moveDown();
        }
        if (key5) {
            onFireKey();
        }
    }

    /**
     * A held key keeps lastKeyCode and is handled again on the next tick. A release seen during
     * handling clears it here.
     */
    private final void processInput() {
        handleKeys();
        if (keyReleasedFlag) {
            lastKeyCode = 0;
            keyReleasedFlag = false;
        }
    }

    public static final void playMenuMusic() {
        playSound(effectTrackCount, true);
    }

    /**
     * Draws the image over an opaque fill, so transparent pixels take the fill colour chosen by
     * compact2. The result is null for a null image or when memory runs out.
     */
    final Image createBackdrop(Image image) {
        if (image == null) {
            return null;
        }
        Image backdrop = null;
        try{
            backdrop = Image.createImage(image.getWidth(), image.getHeight());
            Graphics g = backdrop.getGraphics();

            if (nightMode) {
                g.setColor(0x0f0e1f);
            } else {
                g.setColor(0x0c7f4);
            }

            g.fillRect(0, 0, backdrop.getWidth(), backdrop.getHeight());
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        } catch (OutOfMemoryError err) {
            backdrop = null;
        }
        return backdrop;
    }
    /**
     * pointerPressed is cleared only when dragReady is set, while the drag flags always reset, so
     * they last a single frame.
     */
    private static void endFrame() {
        if (dragReady) {
            pointerActive = false;
        }
        touchTracking = false;
        dragReady = false;
        needsRedraw = true;
        if (pressHeld) {
            touchDown = false;
        }
    }
    /**
     * endFrame runs after drawing, so the pointer flags stay visible for the whole draw and scroll
     * update.
     */
    public final void paint(Graphics graphics) {
        drawScreen(graphics);
        updateScroll();
        endFrame();
    }
    /**
     * Collects garbage first, so the figure is closer to live memory than to allocated memory.
     */
    private static long usedMemory() {
        System.gc();
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    /*
     * Paints one frame of the game canvas, choosing what to draw from the numeric state and a set of
     * one-shot flags. Several early exits run first: a restricted device, a prompt-only overlay, a
     * pending interrupt screen, white flash frames, a wait for a tap, and a not-ready canvas. After
     * those come the loading screen (state 101 and above), the splash screen (state -1) and the menu
     * or gameplay scene (states 0 and 1). The pass also polls pointer hits and turns them into the
     * tapped and touch direction flags, which the rest of the class reads. It mutates animation
     * counters as it draws, so each call advances those animations by one frame.
     */
    /**
     * The canvas holds both rendering state and per-frame animation counters; drawScreen reads and
     * advances them on every paint.
     */

   /**
    * Assumes font is non-null whenever a branch that draws text is reached, since only the
    * prompt-only branch tests it. Failures inside the big try are swallowed, so a broken frame
    * simply stops partway.
    */
   private void drawScreen(Graphics g) {
      if(Device.isRestricted(g)) {
         this.cooldown = (byte)5;
      } else {
         try {
            // Prompt-only mode draws just one prompt in a band three quarters of the way down,
            // then returns without touching the rest of the screen.
            if(this.pausing) {
               g.setClip(0, 0, this.screenWidth, this.screenHeight);
               if(this.font != null && this.labels != null && 5 < this.labels.length) {
                  String text = this.labels[5];
                  if(this.messageShown) {
                     // Index 7 is used only on touch screens and only when the array is long
                     // enough; otherwise index 6 is used.
                     text = this.labels[touchEnabled && this.labels.length > 7?7:6];
                  }

                  g.setColor(0, 180, 0);
                  // The band is one line high plus a pixel of padding above and below, centred on
                  // the same y the text uses next.
                  ScreenCanvas.fillAlphaRect(g, 0, this.screenHeight - (this.screenHeight >> 2) - (this.font.lineHeight() >> 1) - 1, this.screenWidth, this.font.lineHeight() + 2, 9846016, 148);
                  this.font.drawString(g, text, (this.screenWidth >> 1) - (this.font.stringWidth(text) >> 1), this.screenHeight - (this.screenHeight >> 2) - (this.font.lineHeight() >> 1) + (this.font.ascent >> 1) + fontYOffset, Graphics.TOP | Graphics.LEFT);
               }
               return;
            }

            // The interrupt screen is painted once and the flag cleared, so the next frame goes
            // back to normal drawing.
            if(this.interruptPending) {
               this.drawStatusBar(g);
               this.interruptPending = false;
               return;
            }

            // white flash frames, only outside the loading screen
            if(this.flashTimer2 > 0) {
               // Returning before the decrement keeps the remaining flash frames pending until the
               // loading screen is left.
               if(this.state >= 100) {
                  return;
               }

               --this.flashTimer2;
               g.setClip(0, 0, this.screenWidth, this.screenHeight);
               g.setColor(255, 255, 255);
               g.fillRect(0, 0, this.screenWidth, this.screenHeight);
               return;
            }

            if(this.isWaiting) {
               // The tap area excludes a band of one and a half button sizes at the bottom, so
               // taps on buttons there do not count as the awaited tap.
               if(this.isTouchInside(0, 0, this.screenWidth, this.screenHeight - (MenuScreen.itemHeight * 3 >> 1))) {
                  this.pendingLeftSoftKey = 1;
               }

               return;
            }

            if(this.cameraTimer > 0 && !this.isWaiting) {
               --this.cameraTimer;
            }

            if(!this.running) {
               return;
            }

            // first frame of the loading screen: background and logo
            if(this.state == 101) {
               // Zero keeps the title visible; it only starts blinking once the loader has
               // finished.
               this.titleBlink = 0;
               this.loaderGap = (short)(this.screenWidth >> 3);
               short logoY = (short)this.margin;

               try {
                  if(this.loaderImage != null && this.headerImage != null) {
                     // Free height left after the logo, loader, two and a half text lines and four
                     // margins. If that is under four margins the gap falls back to one margin;
                     // otherwise a quarter of it is used as both the gap and the logo's top
                     // offset. For example, a height of 320 with a 60 pixel logo, 16 pixel loader,
                     // 12 pixel lines and a 4 pixel margin leaves 320-60-16-30-16 = 198, so the
                     // gap and logoY become 49.
                     this.loaderGap = (short)(this.screenHeight - this.headerImage.getHeight() - this.loaderImage.getHeight() - this.font.lineHeight() * 2 - (this.font.lineHeight() >> 1) - 4 * this.margin);
                     if(this.loaderGap < this.margin * 4) {
                        this.loaderGap = (short)this.margin;
                     } else {
                        this.loaderGap >>= 2;
                        logoY = this.loaderGap;
                     }
                  } else {
                     // Without both images the gap is a sixteenth of the smaller screen side.
                     this.loaderGap = (short)Math.min(this.screenWidth >> 4, this.screenHeight >> 4);
                  }

                  g.setClip(0, 0, this.screenWidth, this.screenHeight);
                  g.setColor(0);
                  g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                  if(this.imageBuffer != null) {
                     g.drawImage(this.imageBuffer, (this.screenWidth >> 1) - (this.imageBuffer.getWidth() >> 1), (this.screenHeight >> 1) - (this.imageBuffer.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                  } else {
                     g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                  }

                  if(this.headerImage != null) {
                     g.drawImage(this.headerImage, (this.screenWidth >> 1) - (this.headerImage.getWidth() >> 1), logoY, Graphics.TOP | Graphics.LEFT);
                  }
               } catch (Exception ex) {
               }

               // The gap grows by half after the logo is placed, so the band and loader sit lower
               // than the logo offset alone would put them.
               this.loaderGap += this.loaderGap >> 1;
               this.state = 101;
            }

            // Every loading frame accepts a tap anywhere and drops the splash background, which is
            // no longer needed once painted.
            if(this.state >= 101) {
               if(this.isTouchInside(0, 0, this.screenWidth, this.screenHeight)) {
                  this.pendingLeftSoftKey = 1;
               }

               this.imageBuffer = null;
               // Five margins stand in for the loader height when there is no loader image.
               int loaderHeight = this.margin * 5;
               if(this.loaderImage != null) {
                  loaderHeight = this.loaderImage.getHeight();
               }

               // Top of the title band: it sits above the loader, three gaps and two and a half
               // text lines, measured up from the bottom of the screen.
               int bandY = this.screenHeight - loaderHeight - this.loaderGap * 3 - this.font.lineHeight() * 2 - (this.font.lineHeight() >> 1);
               g.setClip(0, 0, this.screenWidth, this.screenHeight);
               this.drawPanelGradient(g, 0, bandY - this.margin, this.screenWidth, this.font.lineHeight() * 2 + this.margin * 2, 2, 46, 50);
               g.setClip(0, 0, this.screenWidth, this.screenHeight);
               g.setColor(255, 255, 255);
               g.drawLine(0, bandY - this.margin, this.screenWidth, bandY - this.margin);
               g.drawLine(0, bandY + this.font.lineHeight() * 2 + this.margin, this.screenWidth, bandY + this.font.lineHeight() * 2 + this.margin);
               // titleBlink runs -2, -1, 0, 1, 2, 3 and then back to -2, so after loading the
               // title shows on three of every six frames.
               if(this.titleBlink <= 1 && this.titleBlink >= -1) {
                  // The first line joins the label at levelNames[0][0] with the level number. Its
                  // extra one pixel offset applies only outside widths 176 to 240.
                  this.font.drawString(g, this.levelNames[0][0] + this.levelIndex, (this.screenWidth >> 1) - (this.font.stringWidth(this.levelNames[0][0] + this.levelIndex) >> 1), bandY + (this.font.ascent >> 1) + fontYOffset + (this.screenWidth >= 176 && this.screenWidth <= 240?0:1), Graphics.TOP | Graphics.LEFT);
                  int nameY = bandY + this.font.lineHeight();
                  // The name at the level's own index is drawn only if the table has that many
                  // entries; index 0 is the label, not a name.
                  if(this.levelIndex < this.levelNames[0].length) {
                     this.font.drawString(g, this.levelNames[0][this.levelIndex], (this.screenWidth >> 1) - (this.font.stringWidth(this.levelNames[0][this.levelIndex]) >> 1), nameY + (this.font.ascent >> 1) + fontYOffset + 1, Graphics.TOP | Graphics.LEFT);
                  }
               }

               if(!this.loaderDone) {
                  // number of animation frames laid side by side in the loader image
                  int frames = 1;
                  // Frames are square, each as wide as the image is tall. For example, a 16 pixel
                  // high image 48 wide passes both tests (30 < 48 and 46 < 48) and gives 3 frames.
                  if(this.loaderImage != null) {
                     if(this.loaderImage.getHeight() * 2 - 2 < this.loaderImage.getWidth()) {
                        frames = 2;
                     }

                     if(this.loaderImage.getHeight() * 3 - 2 < this.loaderImage.getWidth()) {
                        frames = 3;
                     }
                  }

                  int edge = Math.max(this.screenWidth >> 4, this.screenHeight >> 4);
                  // Blocks are spaced three quarters of their height apart, so neighbours overlap
                  // by a quarter.
                  int step = loaderHeight - (loaderHeight >> 2);
                  // The strip starts so that a whole number of steps, fitted between edge margins
                  // of a sixteenth of the larger screen side, is centred horizontally.
                  int startX = (this.screenWidth - step * ((this.screenWidth - edge * 2 - (loaderHeight - step)) * this.easeTable[step] >> 16) >> 1) - 1;
                  int stepFixed = step << 16;
                  int startFixed = startX << 16;
                  // Distance per loading frame: the strip's usable width scaled by
                  // easeTable[9], so the strip spans in about nine frames past 101.
                  int speed = (this.screenWidth - loaderHeight - (startFixed >> 16) * 2) * this.easeTable[9];
                  // The first block is placed one step before the start, so the loop's first
                  // advance lands exactly on startX.
                  if(this.loaderPosition == 0) {
                     this.loaderPosition = startFixed - stepFixed;
                  }

                  // Only the blocks needed to catch up with the target for the current frame are
                  // drawn, so a late frame draws several at once.
                  while(this.loaderPosition < startFixed + speed * (this.state - 101) && !this.loaderDone) {
                     this.loaderPosition += stepFixed;
                     // Reaching the right end mirrored from startX marks the loader done, which
                     // stops the loop and starts the title blink.
                     if(this.loaderPosition >= (this.screenWidth - loaderHeight << 16) - startFixed) {
                        this.loaderDone = true;
                     }

                     if(this.loaderImage != null) {
                        // Half of each requested range is subtracted, so the random jitter spreads
                        // around the block's base position rather than one way.
                        int jitterY = this.nextRandomByte(this.margin) - (this.margin >> 1);
                        int jitterX = this.randomInRange(this.margin >> 1) - (this.margin >> 2);
                        int frame = this.randomInRange(frames);
                        // Clipping to one square frame, then shifting the image left by frame
                        // times its height, shows only the randomly chosen frame.
                        g.setClip((this.loaderPosition >> 16) - jitterX, this.screenHeight - ((startFixed >> 16) + this.loaderImage.getHeight() - jitterY), this.loaderImage.getHeight(), this.loaderImage.getHeight());
                        g.drawImage(this.loaderImage, (this.loaderPosition >> 16) - jitterX - frame * this.loaderImage.getHeight(), this.screenHeight - ((startFixed >> 16) + this.loaderImage.getHeight() - jitterY), Graphics.TOP | Graphics.LEFT);
                        continue;
                     }

                     g.setClip(0, 0, this.screenWidth, this.screenHeight);
                     g.setColor(1, 51, 201);
                     // Without a loader image each block is an outlined round rectangle whose arc
                     // equals its size.
                     g.drawRoundRect(this.loaderPosition >> 16, this.screenHeight - ((startFixed >> 16) + loaderHeight), loaderHeight, loaderHeight, loaderHeight, loaderHeight);
                  }
               } else if(this.titleBlink > 2) {
                  this.titleBlink = -2;
               } else {
                  ++this.titleBlink;
               }
            }

            switch(this.state) {
            case -1:
               try {
                  if(this.isTouchInside(0, 0, this.screenWidth, this.screenHeight)) {
                     this.pendingLeftSoftKey = 1;
                  }

                  g.setClip(0, 0, this.screenWidth, this.screenHeight);
                  g.setColor(0);
                  g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                  // Until progressWidth reaches the screen width, the splash sits three eighths of
                  // the way down with a footer and progress line; after that it is centred alone.
                  if(this.progressWidth < this.screenWidth) {
                     g.drawImage(this.logoImage, (this.screenWidth >> 1) - (this.logoImage.getWidth() >> 1), (this.screenHeight >> 3) * 3 - (this.logoImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                     if(this.footerImage != null) {
                        g.drawImage(this.footerImage, (this.screenWidth >> 1) - (this.footerImage.getWidth() >> 1), this.screenHeight - (this.screenHeight >> 3) - (this.footerImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                     }

                     if(this.fadeLevel > 0) {
                        if(this.darkBackground) {
                           ScreenCanvas.fillAlphaRect(g, 0, 0, this.screenWidth, this.screenHeight, this.fadeStep, this.fadeLevel);
                        }
                        // Leaving the switch here also skips the banner and caption below.
                        break;
                     }

                     // progress line fading out to both sides
                     g.setColor(185, 185, 185);
                     // A flat grey bar one and a half progressWidth wide, one pixel high up to
                     // width 240 and two above, sits a sixteenth of the height up from the bottom.
                     g.fillRect((this.screenWidth >> 1) - (this.progressWidth >> 1) - (this.progressWidth >> 2), this.screenHeight - (this.screenHeight >> 4), this.progressWidth + (this.progressWidth >> 1), this.screenWidth <= 240?1:2);
                     // Each colour channel loses 640/progressWidth per step starting from 740, and
                     // is shown shifted right by 2. For example, progressWidth 64 gives steps of
                     // 10, so the colour runs from 730>>2 = 182 down to 100>>2 = 25 at the far
                     // ends.
                     int stepRed = 640 / this.progressWidth;
                     int stepGreen = 640 / this.progressWidth;
                     int stepBlue = 640 / this.progressWidth;
                     int red = 740;
                     int green = 740;
                     int blue = 740;

                     // Each pass draws one pixel column on each side, moving outward from both
                     // ends of the bar.
                     for(short step = 0; step < this.progressWidth; ++step) {
                        red -= stepRed;
                        green -= stepGreen;
                        blue -= stepBlue;
                        g.setColor(red >> 2, green >> 2, blue >> 2);
                        g.fillRect((this.screenWidth >> 1) - (this.progressWidth >> 1) - step - 1, this.screenHeight - (this.screenHeight >> 4), 1, this.screenWidth <= 240?1:2);
                        g.fillRect((this.screenWidth >> 1) + (this.progressWidth >> 1) + step, this.screenHeight - (this.screenHeight >> 4), 1, this.screenWidth <= 240?1:2);
                     }
                  } else {
                     g.drawImage(this.logoImage, (this.screenWidth >> 1) - (this.logoImage.getWidth() >> 1), (this.screenHeight >> 1) - (this.logoImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                  }
               } catch (Exception ex) {
               }

               try {
                  if(this.bannerImage != null) {
                     try {
                        if(this.bannerImage != null) {
                           // The anchor centres the banner horizontally at its top edge; the
                           // offsets move it from the bottom centre.
                           g.drawImage(this.bannerImage, (this.screenWidth >> 1) + this.bannerDX, this.screenHeight - this.bannerImage.getHeight() + this.bannerDY, Graphics.TOP | Graphics.HCENTER);
                        }
                     } catch (Exception ex) {
                     }
                  }

                  if(this.bannerText != null) {
                     try {
                        TextFont captionFont = this.font;
                        // The box and text use lineHeight minus ascent as the text height, with 2
                        // pixels of padding above and below.
                        int textHeight = captionFont.lineHeight() - captionFont.ascent;
                        int boxHeight = textHeight + 4;
                        // The caption box is centred vertically on the screen.
                        int boxY = this.screenHeight - boxHeight >> 1;
                        ScreenCanvas.fillAlphaRect(g, 0, boxY, this.screenWidth, boxHeight, 9846016, 128);
                        int textY = boxY + (boxHeight - textHeight >> 1);
                        if(this.screenWidth >= 240) {
                           --textY;
                        }

                        // The baseline adjustment uses half the ascent when borderStyle is 3 and
                        // a quarter otherwise; the anchor centres the text on screenWidth/2.
                        captionFont.drawString(g, this.bannerText, this.screenWidth >> 1, textY + fontYOffset + (captionFont.ascent >> (this.borderStyle == 3?1:2)), Graphics.TOP | Graphics.HCENTER);
                     } catch (Exception ex) {
                     }
                  }
                  break;
               } catch (Exception ex) {
                  break;
               }
            case 0:
               // In menu state "st0" the menu alone is painted. Any other menu state falls through
               // into the gameplay drawing, and the menu is then painted on top at the end of the
               // case.
               if(this.menu.screenId == "st0") {
                  this.menu.paint(g);
                  break;
               }
            case 1:
               // The text box is drawn while barHeight is non-zero; once it reaches zero the
               // lines are released.
               if(this.barHeight != 0) {
                  this.drawTransitionBars(g);
               } else {
                  this.levelEndLines = null;
               }

               // A frozen gameplay frame shows only the text box and leaves the rest of the scene
               // as it was.
               if(this.state == 1 && this.dialogActive) {
                  return;
               }

               try {
                  // Menu screen 30 hides the whole world, HUD and arrows.
                  if(this.menu == null || this.menu.menuId != 30) {
                     g.setClip(0, 0, this.screenWidth, this.screenHeight);
                     if(this.background != null) {
                        // enough copies of the background to cover the screen while scrolling
                        byte copies = (byte)(this.mapPixelWidth <= this.background.getWidth() * 2?1:2);
                        while(copies * this.background.getWidth() < this.screenWidth) {
                           ++copies;
                        }

                        // A background shorter than the screen leaves bare strips, so black is
                        // painted first.
                        if(this.background.getHeight() < this.screenHeight) {
                           g.setColor(0);
                           g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        }

                        for(byte copy = 0; copy < copies; ++copy) {
                           // Parallax: the copies' overflow beyond the screen is scaled by the
                           // camera's fraction of its scroll range, so the background moves slower
                           // than the tiles. For example, 300 pixels of copies on a 240 screen
                           // with the camera halfway shifts them 30 pixels left.
                           int backX = this.background.getWidth() * copy - ((this.background.getWidth() * copies - this.screenWidth) * this.cameraX * this.easeTable[this.mapPixelWidth - this.screenWidth] >> 16);
                           int backY = -((this.background.getHeight() - this.screenHeight) * this.cameraY * this.easeTable[this.mapHeightTiles - this.screenHeight] >> 16);
                           // Copies wholly off-screen are skipped.
                           if(backX < this.screenWidth && backX + this.background.getWidth() > 0) {
                              g.drawImage(this.background, backX, backY, Graphics.TOP | Graphics.LEFT);
                           }
                        }
                     } else {
                        if(this.nightMode) {
                           g.setColor(15, 14, 31);
                        } else {
                           g.setColor(0, 199, 244);
                        }

                        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                     }

                     // Each cloud is a 5x5 block of tiles; it is drawn only if that block overlaps
                     // the camera view, though every cloud moves each frame.
                     if(!this.mapLoaded) {
                        for(int cloud = 0; cloud < this.clouds[0].length; ++cloud) {
                           if(this.clouds[0][cloud] < this.cameraX + this.screenWidth && this.clouds[0][cloud] + 5 * this.tileSize > this.cameraX && this.clouds[1][cloud] < this.cameraY + this.screenHeight && this.clouds[1][cloud] + 5 * this.tileSize > this.cameraY) {
                              for(int column = 0; column < 5; ++column) {
                                 for(int row = 0; row < 5; ++row) {
                                    if(this.patterns[this.clouds[2][cloud]][column][row] != 0) {
                                       // The tile width is used for both axes of the cloud grid.
                                       this.drawSpriteAt(g, this.patterns[this.clouds[2][cloud]][column][row], this.clouds[0][cloud] + column * this.tileSize - this.cameraX, this.clouds[1][cloud] + row * this.tileSize - this.cameraY, this.tileProps, this.tileSheets);
                                    }
                                 }
                              }
                           }

                           this.clouds[0][cloud] += this.drift;
                           // A cloud drifting right past the world edge jumps back to seven tiles
                           // before the left edge. For example, with 16 pixel tiles and an 800
                           // pixel world, x 801 becomes 801 - 912 = -111.
                           if(this.drift > 0 && this.clouds[0][cloud] > this.mapPixelWidth) {
                              this.clouds[0][cloud] -= this.mapPixelWidth + this.tileSize * 7;
                           }

                           // A cloud drifting left past nine tiles off the left edge jumps forward
                           // by the world width plus ten tiles.
                           if(this.drift < 0 && this.clouds[0][cloud] < -this.tileSize * 9) {
                              this.clouds[0][cloud] += this.mapPixelWidth + this.tileSize * 10;
                           }
                        }
                     }

                     // The wave amplitude eases toward waveTarget by one per frame until both are
                     // zero.
                     if(this.waveAmplitude != 0 || this.waveTarget != 0) {
                        if(this.waveAmplitude < this.waveTarget) {
                           ++this.waveAmplitude;
                        }

                        if(this.waveAmplitude > this.waveTarget) {
                           --this.waveAmplitude;
                        }
                     }

                     // The visible tile range starts at the camera's tile. Only the far end is
                     // clamped to the map, so cameraX and cameraY must stay non-negative.
                     int firstColumn = this.cameraX * this.scaleX >> 16;
                     int firstRow = this.cameraY * this.scaleY >> 16;
                     int lastColumn = firstColumn + this.visibleColumns;
                     int lastRow = firstRow + this.visibleRows;
                     if(lastRow >= this.mapRows) {
                        lastRow = this.mapRows - 1;
                     }

                     if(lastColumn >= this.mapCols) {
                        lastColumn = this.mapCols - 1;
                     }

                     for(int column = firstColumn; column <= lastColumn; ++column) {
                        for(int row = firstRow; row <= lastRow; ++row) {
                           try {
                              // tiles of type 10 on the wave row are shifted near the wave column
                              byte lift;
                              // On the wave row, type 10 tiles drop by the amplitude minus their
                              // column distance from waveColumn. For example, amplitude 3 at
                              // distance 1 gives a lift of 2 pixels, and at distance 4 or more
                              // nothing moves.
                              if(this.waveAmplitude != 0 && this.waveRow == row && this.tileProps[9][this.tileMap[column][row]] == 10) {
                                 int distance = Math.abs(column - this.waveColumn);
                                 if(distance <= this.waveAmplitude) {
                                    lift = (byte)(this.waveAmplitude - distance);
                                 } else {
                                    lift = 0;
                                 }
                              } else {
                                 lift = 0;
                              }

                              if(this.tileMap[column][row] != 0) {
                                 // The base tile and the overlay tile at the same cell share the
                                 // same position and lift.
                                 this.drawSpriteAt(g, this.tileMap[column][row], column * this.tileSize - this.cameraX, row * this.rowHeight - this.cameraY + lift, this.tileProps, this.tileSheets);
                              }

                              if(this.decals != null && this.decals[column][row] != 0) {
                                 this.drawSpriteAt(g, this.decals[column][row], column * this.tileSize - this.cameraX, row * this.rowHeight - this.cameraY + lift, this.tileProps, this.tileSheets);
                              }
                           } catch (Exception ex) {
                              this.message = "error";
                           }
                        }
                     }
                  }

                  // In the menu state the layers and HUD draw only once HUD images 2, 3 and 6 are
                  // loaded.
                  if((this.state != 0 || this.unitImages[6] != null && this.unitImages[3] != null && this.unitImages[2] != null) && (this.menu == null || this.menu.menuId != 30)) {
                     this.drawEffects(g);
                     // The count returned here is the base of the score shown in the HUD and sets
                     // nextRequested once it reaches zero.
                     int remaining = this.drawAnimatedSprites(g);
                     this.drawProjectiles(g);
                     Actor player = this.sprites[0];
                     // In phase 0 of action 39 the player's shadow moves half a width toward the
                     // facing side.
                     this.drawShadow(g, player.posX + (player.kind == 0 && player.state == 39?(player.width >> 1) * (player.facingRight?-1:1):0), player.posY, player.width, player.height * 2, 0);
                     boolean playerBehind = this.sprites[0].knockbackTimer != 0;
                     // A player with a knockbackTimer is drawn before the other actors and sprites,
                     // and the rest after them, so the player appears behind or in front.
                     if(playerBehind) {
                        // When tiles are not 20 pixels wide the player is drawn one pixel higher,
                        // and y is restored right after so its logical position is unchanged.
                        if(this.tileSize != 20) {
                           --this.sprites[0].posY;
                        }

                        this.sprites[0].paint(g);
                        if(this.tileSize != 20) {
                           ++this.sprites[0].posY;
                        }
                     }

                     if(this.state != 3) {
                        if(!this.nextRequested) {
                           if(remaining == 0) {
                              this.nextRequested = true;
                              this.message = "GAME END! YOU IS GOOD!";
                           }
                        } else {
                           if(!this.completionHandled) {
                              this.completionHandled = true;
                           }

                           this.message = "BAD!!! BOY!!!";
                        }
                     }

                     // Index 0 is the player and is drawn separately, either before or after this
                     // pass.
                     for(int index = 0; index < this.spriteCount; ++index) {
                        if(this.sprites[index] != null && this.sprites[index].step(false) && index != 0) {
                           this.sprites[index].paint(g);
                        }
                     }

                     for(int index = 0; index < this.effects.length; ++index) {
                        if(this.effects[index] != null) {
                           this.effects[index].draw(g, this.cameraX, this.cameraY);
                        }
                     }

                     if(!playerBehind) {
                        if(this.tileSize != 20) {
                           --this.sprites[0].posY;
                        }

                        this.sprites[0].paint(g);
                        if(this.tileSize != 20) {
                           ++this.sprites[0].posY;
                        }
                     }

                     this.drawHazards(g);
                     // The score is the collectable count minus the value drawDecorations returns.
                     int score = remaining - this.drawDecorations(g);
                     g.setClip(0, 0, this.screenWidth, this.screenHeight);
                     // The debug lines show the logic and paint timings and used memory in
                     // kilobytes.
                     if(this.debugInfo) {
                        this.font.drawString(g, " Log:" + this.logicTime, 0, this.font.lineHeight() * 3, Graphics.TOP | Graphics.LEFT);
                        this.font.drawString(g, "Graf:" + this.paintTime, 0, this.font.lineHeight() * 4, Graphics.TOP | Graphics.LEFT);
                        this.font.drawString(g, "Mem: " + (usedMemory() >> 10) + " kb", 0, this.font.lineHeight() * 5, Graphics.TOP | Graphics.LEFT);
                        if(this.cheatActive) {
                           this.message = "super_men";
                           this.font.drawString(g, this.message, 0, this.screenHeight - this.font.lineHeight() * 2, Graphics.TOP | Graphics.LEFT);
                        }

                        this.message = "";
                     }

                     if(this.freeCamera) {
                        g.setClip(0, 0, this.screenWidth, this.screenHeight);
                        g.setColor(228, 202, 31);
                        g.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
                     }

                     // HUD tile 177 at the top-left corner is the reference for the lives row
                     // below.
                     this.drawSpriteAt(g, 177, 0, 0, this.spriteTable, this.unitImages);
                     if(!this.altText) {
                        // the score icon blinks once the level is complete
                        if(this.nextRequested && this.blinkCounter < 7) {
                           ++this.blinkCounter;
                        } else {
                           this.blinkCounter = 0;
                        }

                        // scoreHighlight swaps to icon 172 for a single frame and is then cleared.
                        int icon = this.scoreHighlight?172:166;
                        this.scoreHighlight = false;
                        if(this.blinkCounter < 4) {
                           // Both icons are centred in a slot sized by tile 172, so swapping
                           // between them does not shift the icon.
                           this.drawSpriteAt(g, icon, this.screenWidth - this.margin - (this.spriteTable[2][172] >> 1) - (this.spriteTable[2][icon] >> 1), (this.spriteTable[2][172] >> 1) - (this.spriteTable[2][icon] >> 1) + this.margin, this.spriteTable, this.unitImages);
                        }

                        g.setClip(0, 0, this.screenWidth, this.screenHeight);
                        // The number is right-aligned against the icon slot and vertically centred
                        // on its height.
                        this.font.drawString(g, "" + score, this.screenWidth - this.margin * 2 - this.spriteTable[2][172] - this.font.stringWidth("" + score), this.margin + (this.spriteTable[3][172] >> 1) - (this.font.lineHeight() >> 1) + (this.font.ascent >> 1) + fontYOffset, Graphics.TOP | Graphics.LEFT);
                     }

                     if(this.levelResult <= 0) {
                        boolean flying = this.sprites[0].state == 21 || this.sprites[0].state == 23;

                        // One icon is drawn per life plus one, with an extra while the player's
                        // action is 21 or 23. For example, 2 lives give slots 0 to 2; only slot 2
                        // uses tile 167, and the others use 181.
                        for(byte slot = 0; slot < this.lives + 1 + (flying?1:0); ++slot) {
                           int iconX = this.spriteTable[2][177] + this.margin + slot * (this.spriteTable[2][181] + (this.margin >> 1));
                           int iconY = this.spriteTable[3][177] >> 1;
                           if(slot == this.lives + 1 - 1 + (flying?1:0)) {
                              if(flying) {
                                 // last icon is drawn split in two halves that move apart and back
                                 if(this.bounceStep < 0 && this.bounceOffset > 0 || this.bounceStep > 0 && this.bounceOffset < 5) {
                                    this.bounceOffset += this.bounceStep;
                                 } else {
                                    this.bounceStep *= -1;
                                 }

                                 if(this.bounceOffset < 0) {
                                    this.bounceOffset = 0;
                                 }

                                 short iconWidth = this.spriteTable[2][167];
                                 short iconHeight = this.spriteTable[3][167];
                                 int iconTop = iconY - (iconHeight >> 1);
                                 // The left half stays put while the right half shifts by
                                 // bounceOffset.
                                 this.drawSprite(g, 167, iconX, iconTop, iconX, iconTop, iconWidth >> 1, iconHeight, this.spriteTable, this.unitImages, false);
                                 this.drawSprite(g, 167, iconX + this.bounceOffset, iconTop, iconX + (iconWidth >> 1) + this.bounceOffset, iconTop, (iconWidth >> 1) + 1, iconHeight, this.spriteTable, this.unitImages, false);

                                 // The gap between the halves is filled one pixel column at a
                                 // time, so the icon stretches rather than splitting.
                                 for(int gap = 0; gap < this.bounceOffset; ++gap) {
                                    this.drawSprite(g, 167, iconX + gap, iconTop, iconX + (iconWidth >> 1) + gap, iconTop, 1, iconHeight, this.spriteTable, this.unitImages, false);
                                 }
                                 continue;
                              }

                              this.drawSpriteAt(g, 167, iconX, iconY - (this.spriteTable[3][167] >> 1), this.spriteTable, this.unitImages);
                           } else {
                              this.drawSpriteAt(g, 181, iconX, iconY - (this.spriteTable[3][181] >> 1), this.spriteTable, this.unitImages);
                           }
                        }
                     }

                     this.drawDialog(g);
                  }

                  // on-screen arrows for touch devices
                  if(this.menu == null && touchEnabled && this.tileSheets[13] != null && this.tileSheets[14] != null && this.tileSheets[15] != null) {
                     this.bonusShown = true;
                     g.setClip(0, 0, this.screenWidth, this.screenHeight);
                     // The anchors place image 13 bottom-left, image 14 centred a button and a
                     // half above the bottom, and image 15 bottom-right.
                     g.drawImage(this.tileSheets[13], 0, this.screenHeight, 36);
                     g.drawImage(this.tileSheets[14], this.screenWidth >> 1, this.screenHeight - MenuScreen.itemHeight - (MenuScreen.itemHeight >> 1), 3);
                     g.drawImage(this.tileSheets[15], this.screenWidth, this.screenHeight, 40);
                     byte arrowSize = this.margin;
                     // arrowPulse cycles from 0 to two margins, and a quarter of it nudges each
                     // arrow inward.
                     if(this.arrowPulse < this.margin * 2) {
                        ++this.arrowPulse;
                     } else {
                        this.arrowPulse = 0;
                     }

                     int pulse = this.arrowPulse >> 2;
                     // reach is the half-size of each hit square: half of image 16 plus a margin,
                     // or half a button without that image.
                     int reach = this.tileSheets[16] != null?(this.tileSheets[16].getWidth() >> 1) + this.margin:MenuScreen.itemHeight >> 1;
                     boolean showArrows = true;
                     // While roundTime counts down the arrows stay fully in. After it reaches
                     // zero they slide outward one pixel per frame until arrowSlide reaches
                     // reach*2, and then they are no longer drawn.
                     if(this.roundTime > 0) {
                        --this.roundTime;
                        this.arrowSlide = 0;
                     } else if(this.arrowSlide < reach * 2) {
                        ++this.arrowSlide;
                     } else {
                        showArrows = false;
                     }

                     if(showArrows && this.tileSheets[16] != null) {
                        g.drawImage(this.tileSheets[16], this.margin - this.arrowSlide, this.screenHeight >> 1, 6);
                     }

                     if(showArrows) {
                        this.drawArrow(g, reach - pulse - this.arrowSlide, this.screenHeight >> 1, 16777006, arrowSize, 4);
                     }

                     // The hit areas stay active even after the arrows slide away. clearPressed
                     // runs before each flag is set, so the last direction hit in this pass is the
                     // one left set.
                     if(this.isTouchInside(0, (this.screenHeight >> 1) - reach, reach * 2, reach * 2)) {
                        this.clearPressed();
                        this.pendingLeftKey = 1;
                     }

                     if(showArrows && this.tileSheets[16] != null) {
                        g.drawImage(this.tileSheets[16], this.screenWidth - this.margin + this.arrowSlide, this.screenHeight >> 1, 10);
                     }

                     if(showArrows) {
                        this.drawArrow(g, this.screenWidth - reach + pulse + this.arrowSlide, this.screenHeight >> 1, 16777006, arrowSize, 6);
                     }

                     if(this.isTouchInside(this.screenWidth - reach * 2, (this.screenHeight >> 1) - reach, reach * 2, reach * 2)) {
                        this.clearPressed();
                        this.pendingRightKey = 1;
                     }

                     if(showArrows && this.tileSheets[16] != null) {
                        g.drawImage(this.tileSheets[16], this.screenWidth >> 1, this.screenHeight - this.margin + this.arrowSlide, 33);
                     }

                     if(showArrows) {
                        this.drawArrow(g, this.screenWidth >> 1, this.screenHeight - reach + pulse + this.arrowSlide, 16777006, arrowSize, 8);
                     }

                     // The down hit area is a single button square at the bottom centre rather
                     // than a reach-sized square.
                     if(this.isTouchInside((this.screenWidth >> 1) - (MenuScreen.itemHeight >> 1), this.screenHeight - MenuScreen.itemHeight, MenuScreen.itemHeight, MenuScreen.itemHeight)) {
                        this.clearPressed();
                        this.pendingDownKey = 1;
                     }

                     if(showArrows && this.tileSheets[16] != null) {
                        g.drawImage(this.tileSheets[16], this.screenWidth >> 1, this.margin - this.arrowSlide, Graphics.TOP | Graphics.HCENTER);
                     }

                     if(showArrows) {
                        this.drawArrow(g, this.screenWidth >> 1, reach - pulse - this.arrowSlide, 16777006, arrowSize, 2);
                     }

                     if(this.isTouchInside((this.screenWidth >> 1) - reach, 0, reach * 2, reach * 2)) {
                        this.clearPressed();
                        this.pendingUpKey = 1;
                     }
                  }
               } catch (Exception ex) {
                  this.message = "error";
               }

               // Menu states other than "st0" reach here through the fall-through and paint the
               // menu over the scene.
               if(this.state == 0) {
                  try {
                     if(this.menu.screenId != "st0") {
                        this.menu.paint(g);
                     }
                  } catch (Exception ex) {
                     this.message = "error";
                  }
               }
               break;
            default:
               break;
            }

            try {
               // The debug readout is drawn after the switch for every state, whether or not the
               // gameplay branch also drew it.
               if(this.debugInfo) {
                  this.font.drawString(g, " Log:" + this.logicTime, 0, this.font.lineHeight() * 3, Graphics.TOP | Graphics.LEFT);
                  this.font.drawString(g, "Graf:" + this.paintTime, 0, this.font.lineHeight() * 4, Graphics.TOP | Graphics.LEFT);
                  this.font.drawString(g, "Mem: " + (usedMemory() >> 10) + " kb", 0, this.font.lineHeight() * 5, Graphics.TOP | Graphics.LEFT);
                  if(this.cheatActive) {
                     this.message = "super_men";
                     this.font.drawString(g, this.message, 0, this.screenHeight - this.font.lineHeight() * 2, Graphics.TOP | Graphics.LEFT);
                  }

                  this.message = "";
               }
            } catch (Exception ex) {
            }
         } catch (Exception ex) {
         }
      }
   }

    /*
     * Runs the game's main loop on its own thread and supplies the drawing, random-number, touch and
     * sound helpers used by the rest of the game. run() sets up fonts, dialogs, settings and assets,
     * enters the first level, and then repeats a frame cycle: pending menu actions and key input are
     * applied, the game and loading state are advanced, the frame is waited for, and the thread
     * sleeps. When the loop ends, settings are written and saved. The pointer callbacks only record
     * coordinates and timestamps in static fields, which the static hit-test methods read later, so
     * touch results depend on the order of press, drag and release events. Sound starts lazily: the
     * first screen or track request creates the sound manager and its players.
     */

    /**
     * Starts the song for the given screen, first creating the sound manager (after a brief pause)
     * and its players if none exist yet.
     */
    private static void playLevelMusic(int screen) {
        if (SoundManager.instance == null) {
            instance.pauseBriefly();
            SoundManager.init(NET_Lizard.game);
            if (SoundManager.players == null) {
                SoundManager.start();
            }
        }
        SoundManager.playSong(screen);
    }

    /**
     * The three pointer callbacks all go to handlePointerEvent with exactly one of the pressed,
     * released and dragged flags set.
     */
    protected final void pointerDragged(int x, int y) {
        handlePointerEvent(x, y, false, false, true);
    }

    protected final void pointerPressed(int x, int y) {
        handlePointerEvent(x, y, true, false, false);
    }

    protected final void pointerReleased(int x, int y) {
        handlePointerEvent(x, y, false, true, false);
    }

    /**
     * Draws the whole image with its top-left corner at (x, y), clipped to the part on screen; a
     * null image or one entirely off screen draws nothing.
     */
    public final void drawImageClipped(Graphics g, int x, int y, Image image) {
        if (image == null) {
            return;
        }
        // Uses the same row layout as a sprite frame table (source x, source y, width, height, x
        // offset, y offset), with the source and offsets fixed at zero.
        int[][] box = new int[6][1];
        box[0][0] = 0;
        box[1][0] = 0;
        box[2][0] = image.getWidth();
        box[3][0] = image.getHeight();
        box[4][0] = 0;
        box[5][0] = 0;
        if (x <= screenWidth && y <= screenHeight && x + box[2][0] >= 0 && y + box[3][0] >= 0) {
            int left = x + box[4][0];
            int top = y + box[5][0];
            short right = (short) (left + box[2][0]);
            short bottom = (short) (top + box[3][0]);
            if (left <= screenWidth && top <= screenHeight && right >= 0 && bottom >= 0) {
                if (right > screenWidth) {
                    right = screenWidth;
                }
                if (bottom > screenHeight) {
                    bottom = screenHeight;
                }
                // An image that starts left of or above the screen has its clip origin moved to 0
                // and its far edge shortened by the overhang. For example, x = -10 with width 30
                // gives right 20, then right 10, so the clip width right - left is 20 and covers
                // screen columns 0 to 19.
                short clipX = (short) left;
                short clipY = (short) top;
                if (clipX < 0) {
                    right += clipX;
                    clipX = 0;
                }
                if (clipY < 0) {
                    bottom += clipY;
                    clipY = 0;
                }
                g.setClip(clipX, clipY, right - left, bottom - top);
                // (left, top) is the image's top-left corner.
                g.drawImage(image, left - box[0][0], top - box[1][0], Graphics.TOP | Graphics.LEFT);
                return;
            }
            return;
        }
    }

    /**
     * Frame rows are indexed by sprite: rows 0-1 hold the source position inside the sheet, rows
     * 2-3 the width and height, rows 4-5 the offset from the base point, and the last row the
     * sheet index. A sprite with a negative sheet index instead stores two child sprite numbers in
     * rows 0 and 1.
     */
    public final void drawSprite(Graphics g, int sprite, int baseX, int baseY, int clipX, int clipY, int clipW, int clipH, short[][] frame, Image[] sheets, boolean mirror) {
        int imageIndex;
        if (0 <= (imageIndex = frame[frame.length - 1][sprite])) {
            Image image = sheets[imageIndex];
            if (sprite == 136 || sprite == 137) {
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            int drawY = baseY + frame[5][sprite];
            int drawX;
            // Mirroring flips only the horizontal offset, so the sprite is placed on the other
            // side of baseX.
            if (mirror) {
                drawX = baseX - frame[4][sprite];
            } else {
                drawX = baseX + frame[4][sprite];
            }
            if (image == null) {
                return;
            }
            // The caller's clip rectangle limits the far edges, but the visibility test just below
            // still compares against the screen bounds.
            int maxX = clipW + clipX;
            int maxY = clipH + clipY;
            short right = (short) (drawX + frame[2][sprite]);
            short bottom = (short) (drawY + frame[3][sprite]);
            if (drawX <= screenWidth && drawY <= screenHeight && right >= 0 && bottom >= 0) {
                if (right > maxX) {
                    right = (short) maxX;
                }
                if (bottom > maxY) {
                    bottom = (short) maxY;
                }
                short left = (short) drawX;
                short top = (short) drawY;
                // Cuts the part before the clip rectangle's left or top edge in the same way
                // drawImageClipped does for the screen edge.
                if (left < clipX) {
                    right += left - clipX;
                    left = (short) clipX;
                }
                if (top < clipY) {
                    bottom += top - clipY;
                    top = (short) clipY;
                }
                // Returns early only when both the width and the height have collapsed to zero.
                if (right - drawX == 0 && bottom - drawY == 0) {
                    return;
                }
                // The clip width and height are measured from the unclipped draw position, not
                // from the moved left and top.
                g.setClip(left, top, right - drawX, bottom - drawY);
                if (mirror) {
                    // The source column is counted from the image's right edge: for a 100-wide
                    // image, a 20-wide region at source x 10 is taken from column 100 - 20 - 10 =
                    // 70.
                    g.drawImage(image, drawX - (image.getWidth() - frame[2][sprite] - frame[0][sprite]), drawY - frame[1][sprite], Graphics.TOP | Graphics.LEFT);
                    return;
                } else {
                    g.drawImage(image, drawX - frame[0][sprite], drawY - frame[1][sprite], Graphics.TOP | Graphics.LEFT);
                    return;
                }
            }
            return;
        }
        // A negative image index marks a composite sprite made of two child sprites
        drawSprite(g, frame[0][sprite], baseX, baseY, clipX, clipY, clipW, clipH, frame, sheets, mirror);
        // Both children share the base point, clip rectangle and mirror flag, and the second is
        // drawn last, so it appears on top where they overlap.
        drawSprite(g, frame[1][sprite], baseX, baseY, clipX, clipY, clipW, clipH, frame, sheets, mirror);
    }

    /**
     * Draws a sprite unmirrored, with the full screen as its clip rectangle.
     */
    public final void drawSpriteAt(Graphics g, int sprite, int x, int y, short[][] frame, Image[] sheets) {
        drawSprite(g, sprite, x, y, 0, 0, screenWidth, screenHeight, frame, sheets, false);
    }

    /**
     * Same as drawSpriteAt, but with the horizontal offsets mirrored.
     */
    public final void drawSpriteMirrored(Graphics g, int sprite, int x, int y, short[][] frame, Image[] sheets) {
        drawSprite(g, sprite, x, y, 0, 0, screenWidth, screenHeight, frame, sheets, true);
    }

    /**
     * Paints a 9-pixel black band across the bottom and, 4 pixels into it, a 1-pixel line
     * progressWidth wide, centred horizontally; nothing is drawn while musicState is negative.
     */
    private final void drawStatusBar(Graphics g) {
        if (musicState >= 0) {
            g.setColor(0);
            g.fillRect(0, screenHeight - 9, screenWidth, 9);
            g.setColor(9846016);
            g.fillRect(screenWidth - shakeTime >> 1, (screenHeight - 9) + 4, shakeTime, 1);
        }
    }

    /**
     * Repaints only when the value has moved by 2 or more, which limits forced repaints while
     * loading. With screenWidth 176 and value 50, the width is (176 - (11 - 2)) * 50 / 100 = 83.
     */
    private void setProgress(int value) {
        if (Math.abs(value - progressValue) >= 2) {
            interruptPending = true;
            shakeTime = ((screenWidth - ((screenWidth >> 4) - 2)) * value) / 100;
            // serviceRepaints blocks until the paint finishes, so interruptPending is true for
            // exactly that one paint.
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(3L);
            } catch (Exception e) {
            }
            interruptPending = false;
            progressValue = value;
        }
    }

    private byte nextRandomByte(byte n) {
        return (byte) randomInRange(n);
    }

    /**
     * Returns 0 for zero; otherwise the absolute value of the remainder, which is below the
     * magnitude of i.
     */
    public final int randomBelow(int i) {
        if (i == 0) {
            return 0;
        }
        return Math.abs(random.nextInt() % i);
    }

    /**
     * Returns 0 for zero, and for positive i keeps drawing until the value lies in 0..i-1.
     */
    public final int randomInRange(int i) {
        if (i == 0) {
            return 0;
        }
        int result = Math.abs(random.nextInt() % i);
        while (result >= i || result < 0) {
            result = Math.abs(random.nextInt() % i);
        }
        return result;
    }

    public final void run() {
        int lastMenuState;
        initFonts();
        running = true;
        Overlay.init(this, font);
        // The overlay may change demoMode or ask for an exit before anything is loaded.
        demoMode = Overlay.resolveDialog(demoMode);
        if (Overlay.shouldExit()) {
            NET_Lizard.quit();
            return;
        }
        hintText = Overlay.getHint();
        hasAudio = Overlay.isAudioEnabled();
        Overlay.pointerSupported = hasPointerSupport();
        // -1000 means that no repeated key has been remembered yet.
        lastMenuState = -1000;
        if (running) {
            loadAssets();
        }
        Assets.loadFlag = true;
        Assets.load();
        // A stored value of 7 in settings slot 12 clears demoMode before it is copied into
        // continueAvailable.
        if (Assets.saveData[12] == 7) {
            demoMode = false;
        }
        continueAvailable = demoMode;
        showHints = hintText != null;
        readHeader();
        if (running) {
            initResources();
        }
        lastKeyCode = 0;
        enterLevel("st0");
        waitSplash();
        int consecutiveHiddenFrames = 0;
        // The outer loop is re-entered after a restart breaks the inner loop, and it reloads st0
        // if no actor is present.
        while (running) {
            if (menu == null) {
                enterLevel("st0");
            }
            while (running) {
                if (hideRequested) {
                    try {
                        Thread.sleep(333L);
                    } catch (Exception ignored) {
                    }
                    continue;
                }
                // A restart drops the actor and reloads st0 from scratch, discarding pending input
                // and the waiting state.
                if (demoMode && Overlay.checkRestart(!gameOver && state == 0)) {
                    continueAvailable = demoMode;
                    menu = null;
                    barState = (byte) 0;
                    startLevel("st0", true);
                    isWaiting = false;
                    lastKeyCode = 0;
                    break;
                } else if (Overlay.isBusy()) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(7L);
                    } catch (Exception e) {
                    }
                } else {
                    flushSounds();
                    currentTime = System.currentTimeMillis();
                    boolean isSelectedForMusic = false;
                    if (dragging) {
                        onSelectKey();
                        lastKeyCode = 0;
                    }
                    if (selectPending) {
                        onFireKey();
                        lastKeyCode = 0;
                    }
                    // Key code 35 (the MIDP pound key) keeps hasSound set; any other key clears it
                    // and the input flags, which swallows that key.
                    if (hasSound && lastKeyCode != 35) {
                        hasSound = false;
                        inputChanged = false;
                        lastKeyCode = 0;
                    } else if (lastKeyCode != 0) {
                        if (isNumberKey || isFunctionKey) {
                            processInput();
                            isNumberKey = false;
                        }
                        isSelectedForMusic = true;
                    } else {
                        extraDelayApplied = false;
                    }
                    // A frame handled by the overlay skips the game update, the frame wait and the
                    // sleep.
                    if (Overlay.handleFrame()) {
                        continue;
                    }
                    if (gameOver) {
                        barState = (byte) 0;
                        isWaiting = false;
                        lastKeyCode = 0;
                    }
                    gameOver = false;
                    // Repeat detection: a frame with no key sets isFunctionKey and forgets the
                    // last key, while a key different from the remembered one is stored; in both
                    // key cases isFunctionKey is cleared.
                    if (inputChanged) {
                        if (!isSelectedForMusic) {
                            isFunctionKey = true;
                            lastMenuState = -1000;
                        } else if (lastKeyCode == lastMenuState) {
                            isFunctionKey = false;
                        } else {
                            lastMenuState = lastKeyCode;
                            isFunctionKey = false;
                        }
                    }
                    // advanceState keeps running on each frame while failed is set, until state
                    // reaches 1.
                    if (!isWaiting) {
                        if (failed) {
                            advanceState();
                            if (state == 1) {
                                failed = false;
                            }
                        }
                        updateGame();
                        updateLoading();
                    }
                    waitFrame();
                    if (pauseAfterFrame) {
                        try {
                            Thread.sleep(150L);
                        } catch (Exception e2) {
                        }
                        pauseAfterFrame = false;
                    }
                    if (state == 0 && menu != null && menu.menuId != 30 || lastTickTime > 0L) {
                        sleepFrame(isSelectedForMusic, lastTickTime);
                    }
                    // The timings come from frame fields that waitFrame and sleepFrame are
                    // expected to fill.
                    logicTime = updateEndTime - updateStartTime;
                    paintTime = frameEnd - frameStart;
                }
            }
        }
        // Settings are written before the store is shut down and before the final save and quit.
        writeSettings(false);
        shutdownSound();
        Assets.saveDirty = true;
        Assets.writeSave();
        NET_Lizard.quit();
    }

    /**
     * Clearing hideRequested lets the main loop resume; any failure of the frame wait is ignored
     * here.
     */
    public final void showNotify() {
        hideRequested = false;
        super.showNotify();
        try {
            waitFrame();
        } catch (Exception ignored) {
        }
    }

    /**
     * With music false, track numbers at or above effectTrackCount are refused, and with progress
     * below 1, those below effectTrackCount are refused, so in that case nothing is queued.
     */
    private static void playSound(int i, boolean music) {
        if (Assets.progress < 1 && i < effectTrackCount) {
            return;
        }
        if (!music && i >= effectTrackCount) {
            return;
        }
        if (SoundManager.instance == null) {
            instance.pauseBriefly();
            SoundManager.init(NET_Lizard.game);
            if (SoundManager.players == null) {
                SoundManager.start();
            }
        }
        // lastTrack is reset to 0 when levelMusicEnabled is set, and to -1 otherwise.
        if (levelMusicEnabled) {
            SoundManager.lastTrack = 0;
        } else {
            SoundManager.lastTrack = -1;
        }
        // A music request always maps to track effectTrackCount.
        if (music) {
            i = effectTrackCount;
        }
        // Track effectTrackCount is played directly once while its player has not been created;
        // errors there are ignored and the track is still queued.
        if (i == effectTrackCount && SoundManager.players != null && SoundManager.players[i] == null) {
            try {
                stopSounds();
                SoundManager.closePlayer(0);
                SoundManager.loadPlayer(i);
            } catch (Exception e) {
            }
        }
        SoundManager.queueTrack(i);
    }

    /**
     * When levelMusicEnabled is set and i is not 0, only tracks 3, 4 or those at or above
     * effectTrackCount reach playSound.
     */
    private static void playEffect(int i) {
        if (levelMusicEnabled && i != 0) {
            if (!(i == 3 || i == 4)) {
                if (i < effectTrackCount) {
                    return;
                }
            }
        }
        playSound(i, false);
    }

    /**
     * Called once, after the main loop ends.
     */
    private static void shutdownSound() {
        SoundManager.shutdown();
    }

    /**
     * Stops every sound before playSound plays a track directly.
     */
    private static void stopSounds() {
        SoundManager.stopAll();
    }

    // Draws a half-transparent black pixel over white to check whether alpha blending works
    private void detectDarkScreen() {
        darkBackground = false;
        try {
            Image image = Image.createImage(1, 1);
            Graphics g = image.getGraphics();
            g.setColor(16777215);
            g.fillRect(0, 0, 1, 1);
            ScreenCanvas.fillAlphaRect(g, 0, 0, 1, 1, 0, 127);
            int[] rgb = new int[1];
            image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
            // The blue channel of the blended pixel: a value of 96 to 160 means white and black
            // were mixed about halfway, so the alpha fill really blends.
            int intensity = rgb[0] & 255;
            if (intensity > 96 && intensity < 160) {
                darkBackground = true;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * True while touchDown is set and the latest point lies in the half-open rectangle, so x +
     * width itself is outside.
     */
    static final boolean isTouchInside(int x, int y, int width, int height) {
        return touchDown && touchX >= x && touchX < x + width && touchY >= y && touchY < y + height;
    }

    /**
     * Needs both the press point and the latest point inside the rectangle, at most 10 pixels
     * apart on each axis, and released within 410 ms. For example, a press at (50, 50) released at
     * (58, 47) after 300 ms passes.
     */
    static final boolean isTapInside(int x, int y, int width, int height) {
        return dragReady
                && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height
                && touchX >= x && touchX < x + width && touchY >= y && touchY < y + height
                && Math.abs(touchX - pressX) <= 10 && Math.abs(touchY - pressY) <= 10
                && releaseTime - pressTime <= 410L;
    }

    /**
     * Tests the press point, not the latest point, so a drag counts for the rectangle where it
     * started.
     */
    static final boolean isDragInside(int x, int y, int width, int height) {
        return touchDown && touchTracking && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height;
    }

    /**
     * Any exception or error raised by the query counts as no pointer support.
     */
    private boolean hasPointerSupport() {
        try {
            return hasPointerEvents();
        } catch (Exception ignored) {
            return false;
        } catch (Throwable ignored2) {
            return false;
        }
    }

    /**
     * Only the flags are cleared; coordinates and timestamps stay, so the hit tests rely on these
     * flags to ignore them.
     */
    static void resetTouchState() {
        touchDown = false;
        needsRedraw = false;
        pressHeld = false;
        touchTracking = false;
        dragReady = false;
        pointerActive = false;
    }

    /**
     * A drag with no active pointer is treated as a new press, so press position, time and
     * tracking flags are always set first.
     */
    private static final void handlePointerEvent(int x, int y, boolean pressed, boolean released, boolean dragged) {
        if (pressed || dragged) {
            if (!pointerActive) {
                pressed = true;
            }
            pointerActive = true;
            hideRequested = false;
            touchX = x;
            // Shifts scrollOffset so the adjusted y never goes below 0: raw y -5 with offset 0
            // makes the offset 5 and touchY 0.
            touchY = y + scrollOffset;
            if (touchY < 0) {
                scrollOffset += -touchY;
                touchY = y + scrollOffset;
            }
            try {
                // The upper clamp is skipped when the static game reference is unavailable,
                // because the exception is caught.
                int maxY = NET_Lizard.game.screenHeight - 1;
                if (maxY > 0 && touchY > maxY) {
                    scrollOffset -= touchY - maxY;
                    touchY = y + scrollOffset;
                }
            } catch (Exception ignored) {
            }
            if (pressed) {
                touchDown = true;
                needsRedraw = false;
                pressHeld = false;
                touchTracking = true;
            }
            if (pressed) {
                pressX = touchX;
                pressY = touchY;
                pressTime = System.currentTimeMillis();
            }
        }
        // A release always arms dragReady and stamps releaseTime; touchDown stays set unless
        // needsRedraw was raised during the touch.
        if (released) {
            dragReady = true;
            releaseTime = System.currentTimeMillis();
            if (needsRedraw) {
                touchDown = false;
            } else {
                pressHeld = true;
            }
        }
    }

    /**
     * Vibrates only when vibrationOn is set; failures are ignored.
     */
    private static void vibrate() {
        if (!vibrationOn) {
            return;
        }
        try {
            SoundManager.vibrateDefault();
        } catch (Exception ignored) {
        }
    }

    /**
     * The vibration value is 36 by default, 77 for a checkpoint and 130 for longVibration,
     * which takes priority. All four flags are cleared even when vibrationOn is off and nothing
     * vibrates.
     */
    private static void playVibrations() {
        if (keyVibration || shortVibration || mediumVibration || longVibration) {
            int i = 36;
            if (mediumVibration) {
                i = 77;
            }
            if (longVibration) {
                i = 130;
            }
            if (vibrationOn) {
                try {
                    SoundManager.vibrate(i);
                } catch (Exception ignored) {
                }
            }
            longVibration = false;
            mediumVibration = false;
            shortVibration = false;
            keyVibration = false;
        }
    }

    /*
     * The level script, the flying mode's end, the speech bubble's place, the text browser, the
     * walkers, item pickup, HUD particles, feedback output and frame pacing.
     */

    // Row of dialogText shown by the text browser (scrollText).
    int textRow;

    /**
     * Ends the flying mode: the actor drops back to airborne (13) or idle (7) state.
     */
    final void endFlight(int actor) {
        flightMode = -1;
        flightFuel = 0;
        Actor a = sprites[actor];
        if (a.state >= 33) {
            a.state = (short) (getTileAt(a.posX, a.posY + 1, a.kind) == 0 ? 13 : 7);
            a.frame = 0;
            a.frameTick = 0;
        }
    }

    /**
     * Places the speech bubble beside the speaker, on the side with more room, inside the view.
     */
    private void placeBubble() {
        Actor speaker = sprites[dialogSpeaker > 0 ? dialogSpeaker : 0];
        portraitOffset = bubblePadding;
        portraitType = (byte) (dialogSpeaker > 0 ? -1 : 1);
        speakerX = speaker.posX;
        speakerY = (short) (speaker.posY - speaker.height);
        bubbleSide = (byte) (speakerX - cameraX < screenWidth >> 1 ? 1 : -1);
        int side = spriteTable[2][2] + portraitOffset;
        int x = bubbleSide == 1 ? speakerX + side : speakerX - side - bubbleWidth;
        int y = speakerY - spriteTable[3][2] - bubbleHeight;
        bubbleX = (short) Math.max(cameraX, Math.min(x, cameraX + screenWidth - bubbleWidth - 1));
        bubbleY = (short) Math.max(cameraY, Math.min(y, cameraY + screenHeight - bubbleHeight - 1));
    }

    /**
     * Moves the text browser's row by step and queues that row at once.
     */
    private void scrollText(int step) {
        textRow = Math.max(0, Math.min(textRow + step, dialogText.length - 2));
        dialogDuration = 0;
        queueScrollText(textRow, textViewMode);
    }

    /**
     * Stops the menu music; advanceState steps 101 to 111 then load the level.
     */
    private void startLevelLoading() {
        stopSounds();
    }

    /**
     * Starts the movers' chase: while the timer moverChaseTimer is 0 and a kind-15 mover is within
     * two tiles of the player, sets it to about two seconds of 77 ms frames; updateMovers counts it
     * down and steers the movers at the player meanwhile.
     */
    private void updateAi() {
        if (moverChaseTimer != 0 || movers == null) return;
        for (int i = 0; i < movers[0].length; i++) {
            if (movers[6][i] == 15 && Math.abs(sprites[0].posX - movers[0][i]) < tileSize * 2
                    && Math.abs(sprites[0].posY - (sprites[0].height >> 1) - movers[1][i]) < tileSize * 2) {
                moverChaseTimer = 26;
            }
        }
    }

    /**
     * Leaves the intro phase for play, and ends the level as won once no collectible is left.
     */
    private void updateScriptPhase() {
        if (scriptPhase == 0) {
            scriptPhase = 1;
            attackState = 0;
        }
        if (nextRequested && levelResult == 0) {
            endLevel(1);
        }
    }

    /**
     * Walkers step along their ground, turning at walls, ledges and the map edges, and pick a new
     * idle or walk phase when their steps run out.
     */
    private void updateWalkers() {
        if (walkers == null) {
            return;
        }
        int s = tileSize >> 3;
        for (int i = 0; i < walkers[0].length; i++) {
            if (walkers[4][i] < animFrames[walkers[3][i] + 1][26] - 1) walkers[4][i]++;
            else walkers[4][i] = 0;
            if (walkers[5][i] > 0) {
                walkers[5][i]--;
                if (walkers[3][i] == 27) {
                    int nextX = walkers[0][i] + s * walkers[2][i];
                    int ahead = nextX + (walkers[2][i] == 1 ? tileSize - 1 : 0);
                    if (nextX < 0 || nextX + tileSize > mapPixelWidth
                            || getTileAt(ahead, walkers[1][i] + (tileSize >> 1), -1) != 0
                            || getTileAt(ahead, walkers[1][i] + tileSize + (tileSize >> 1), -1) == 0) {
                        walkers[2][i] = (short) -walkers[2][i];
                    } else {
                        walkers[0][i] = (short) nextX;
                    }
                }
            } else {
                walkers[3][i] = (short) (randomInRange(3) == 0 ? 7 : 27);
                walkers[4][i] = 0;
                walkers[5][i] = (short) (20 + randomInRange(40));
                if (randomInRange(2) == 0) {
                    walkers[2][i] = (short) -walkers[2][i];
                }
            }
        }
    }

    /**
     * The player takes every item he touches; a collectible (kind 7) flies to the HUD.
     */
    private void pickUpItems() {
        if (itemTable == null) {
            return;
        }
        Actor p = sprites[0];
        for (int j = 0; j < itemTable[0].length; j++) {
            int kind = itemTable[2][j];
            if (kind <= 0) {
                continue;
            }
            int w = Math.max(animFrames[1][kind], tileSize >> 1);
            int h = Math.max(animFrames[2][kind], tileSize >> 1);
            int x = itemTable[0][j];
            int y = itemTable[1][j];
            if (Math.abs(p.posX - (x + (w >> 1))) < w && p.posY > y && p.posY - p.height < y + h) {
                itemTable[2][j] = (short) -kind;
                if (kind == 7) {
                    for (int i = 0; i < particles[0].length; i++) {
                        if (particles[0][i] == 0 && particles[1][i] == 0) {
                            particles[0][i] = (short) Math.max(screenWidth - (x - cameraX) << 4, 16);
                            particles[1][i] = (short) Math.max(y - cameraY << 4, 16);
                            particles[2][i] = 0;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * HUD particles close a quarter of their distance to the score icon each frame, at least one
     * pixel; on arrival the slot is freed and the icon flashes.
     */
    private void updateParticles() {
        for (int i = 0; i < particles[0].length; i++) {
            if (particles[0][i] == 0 && particles[1][i] == 0) {
                continue;
            }
            for (int row = 0; row < 2; row++) {
                int v = particles[row][i];
                particles[row][i] = (short) (v - Math.min(v, Math.max(v >> 2, 16)));
            }
            if (particles[0][i] == 0 && particles[1][i] == 0) {
                scoreHighlight = true;
            }
        }
    }

    /**
     * Turns the vibration requests of the last frame into one vibration.
     */
    private void flushSounds() {
        if (vibrateRequests > 0) {
            vibrate();
            vibrateRequests = 0;
        }
    }

    /**
     * Sleeps delay ms, or 30 ms; in a menu the first frame of a held key waits 200 ms before the
     * key repeats.
     */
    private void sleepFrame(boolean keyHandled, long delay) {
        long ms = delay > 0 ? delay : 30;
        if (state == 0 && keyHandled && !extraDelayApplied) {
            ms = 200;
            extraDelayApplied = true;
        }
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }
}
