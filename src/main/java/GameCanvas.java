/*
 * A game screen for the MIDP platform that holds the whole game's state in mutable fields and
 * turns key presses into changes of that state. The integer gameState picks which branch each key
 * handler runs. In state 0 the handlers drive a MenuScreen and act on the action string it
 * returns. In state 1 they move the player's unit or a free camera over the map. States 110 and
 * 111 belong to an intro step, and state 100 is entered while a level loads. A hint queue collects
 * hint and scroll-text requests, and pending-key counters simulate a two-tick press and release.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Key handlers do not exclude one another: a diagonal key may scroll text, switch an info tab and
 * move the camera in the same call, depending on which flags are set.
 */
public final class GameCanvas extends ScreenCanvas implements Runnable {
    /**
     * Both screen dimensions are read once in the constructor and stored as shorts. sizeClass and
     * edgeMargin are derived from the width.
     */
    final short screenHeight;
    int lineWidth;
    String statusText;
    String caption;
    static boolean resourcesReady;
    final short screenWidth;
    static boolean introShown;
    /**
     * Starts at -1, which matches no case in moveDown, moveLeft or onFireKey, so those handlers do
     * nothing until another state is set.
     */
    short gameState;
    int frameCounter;
    int tickCounter;
    /**
     * Starts at -1, as do sourceSlot, targetSlot and hoverSlot.
     */
    byte selectedSlot;
    byte hoverSlot;
    byte targetSlot;
    byte sourceSlot;
    byte pathStep;
    byte fadeStep;
    byte fadeLength;
    byte fadeTimer;
    byte hintIndex;
    byte hintCount;
    byte hintTimer;
    byte introFrame;
    byte blinkPhase;
    Image levelImage;
    byte backgroundType;
    short markerX;
    byte markerType;
    short markerY;
    short markerRadius;
    String[] menuLines;
    boolean saveExists;
    /**
     * Starts at 25 together with roundTicks at 0; resetRoundTimer restores both values.
     */
    short roundTime;
    short roundTicks;
    boolean hasBonus;
    byte bonusCount;
    boolean levelCleared;
    boolean firstRun;
    boolean running;
    boolean demoMode;
    boolean dialogsEnabled;
    boolean showHints;
    boolean playerWon;
    boolean playerLost;
    boolean timeUp;
    boolean paused;
    byte facing;
    boolean enterPending;
    boolean confirmPending;
    boolean showGrid;
    boolean showMinimap;
    byte pendingAction;
    boolean turnStart;
    byte turnPhase;
    boolean aiThinking;
    byte introStage;
    boolean introSkipped;
    boolean soundEffectsOn;
    boolean animationsOn;
    boolean hintVisible;
    boolean autoEndTurn;
    byte pendingStarKey;
    Image overlayImage;
    Image frameImage;
    short overlayTimer;
    boolean tutorialDone;
    boolean playerActed;
    boolean showCursor;
    boolean cheatMode;
    boolean fastMode;
    boolean needsSave;
    boolean needsRepaint;
    boolean gameOver;
    boolean loading;
    long lastTurnTime;
    Image backgroundImage;
    TextFont font;
    TextFont font2;
    static int frameCount;
    /**
     * Static reference used by the start_game path to call prepareScreenChange.
     */
    static GameCanvas instance;
    boolean musicStarted;
    /**
     * Menu actions keep this in the range 0 to graphicsLevelCount - 1: "graph++(-)" wraps from the
     * top back to 0, and "graph--" stops at 0.
     */
    byte graphicsLevel;
    byte graphicsLevelCount;
    byte defaultGraphicsLevel;
    short levelTime;
    byte animFrame;
    byte maxItems;
    byte menuColumns;
    byte menuRows;
    boolean imagesLoaded;
    /**
     * unloadLevel reallocates these three arrays as empty arrays of 17, 28 and 28 slots, so after
     * an unload the arrays exist and only their slots are null.
     */
    Image[] iconImages;
    Image[] unitImages;
    Image[] unitImagesFlipped;
    Image cursorImage;
    Image panelImage;
    byte lives;
    private short spawnCounter;
    boolean showMoveTip;
    boolean showAttackTip;
    boolean showCaptureTip;
    boolean showBuildTip;
    boolean showRepairTip;
    boolean showHealTip;
    boolean showSupplyTip;
    boolean showRetreatTip;
    boolean showTerrainTip;
    boolean showFogTip;
    boolean showRangeTip;
    boolean showMoraleTip;
    boolean showVictoryTip;
    boolean showBonusTip;
    boolean showSecretTip;
    /**
     * Multiplies both scroll steps. With the defaults the camera moves 8 * 2 = 16 pixels sideways
     * and 1 * 2 = 2 pixels vertically per key.
     */
    byte scrollSpeed;
    /**
     * processPendingKeys compares this with its value on entry to decide whether to set
     * keyStateChanged.
     */
    int pressedKey;
    boolean keyReleased;
    boolean keyRepeat;
    static byte statCount;
    static int bufferSize;
    /**
     * Starts at 1. In demo mode, starting a game forces it to 2. Together with episode it indexes
     * texts[81] as episode - 1 + levelIndex.
     */
    byte levelIndex;
    short bonusScore;
    byte selectionIndex;
    boolean nextRequested;
    /**
     * -1 means no level is loaded. start_game reuses the loaded level only when this equals
     * levelIndex.
     */
    byte loadedLevelIndex;
    byte turnNumber;
    boolean prevRequested;
    byte startMenuState;
    boolean cancelRequested;
    byte movesLeft;
    boolean firstTurn;
    boolean continuing;
    byte scoreMultiplier;
    boolean loadingLevel;
    Image mapPreview;
    int score;
    int highScore;
    String playerName;
    short zoom;
    short[][] terrainMap;
    short[][] unitMap;
    short[][] pathMap;
    short[][] costMap;
    short[][] rangeMap;
    boolean[] achievements;
    short[][] buildQueue;
    boolean[] unlockedEpisodes;
    short[][][] animFrames;
    boolean mapLoaded;
    byte mapLayer;
    byte layerCount;
    short[][] spawnPoints;
    short[][] waypoints;
    short[] tileIds;
    short[] tileFlags;
    short[][] objectMap;
    short[][] decorMap;
    short[][] effectMap;
    short[][] triggerMap;
    short[][] regionMap;
    short[][] overlayMap;
    short[][] pathCache;
    byte[] levelTeams;
    short[][] mapLayout;
    /**
     * Indexed by text index. A value of 100 or more makes queueHint accept the hint even when
     * dialogs are off.
     */
    byte[] hintPriorities;
    short[] messageOffsets;
    byte[] messageFlags;
    short mapColumns;
    short mapRows;
    static boolean debugMode = false;
    int[] palette;
    short energy;
    int viewOffsetX;
    int viewOffsetY;
    private Random random = new Random();
    /**
     * units[0] is the unit the handlers move and act with. resetLevelState sets the array to null,
     * so it must be filled again before play resumes.
     */
    Unit[] units;
    Effect[] effects;
    byte maxEffects;
    byte effectCount;
    MenuScreen menu;
    byte menuIndex;
    int selectedTarget;
    byte selectedTargetType;
    int dragStartX;
    int dragStartY;
    short progress;
    short progressMax;
    int bonusTimer;
    boolean bonusActive;
    byte alertLevel;
    short enemyCount;
    short allyCount;
    /**
     * Negative means no text view is open. queueHint works only while this is negative, and
     * queueScrollText only while it is zero or more.
     */
    byte textViewMode;
    static String backgroundName;
    byte tabIndex;
    byte tabColumns;
    byte tabRows;
    int turnCounter;
    boolean enemyTurn;
    boolean aiDone;
    boolean messageShown;
    boolean attackRequested;
    byte speedSetting;
    static boolean lowMemory;
    Image splashImage;
    int splashX;
    int splashY;
    byte menuDepth;
    short selectionX;
    short selectionY;
    short selectionWidth;
    short selectionHeight;
    byte attackDirection;
    static boolean musicLoaded;
    static boolean soundLoaded;
    static boolean vibraSupported;
    static boolean levelMusicEnabled;
    boolean promptVisible;
    int animTick;
    int flashX;
    int flashY;
    boolean waitingInput;
    boolean inputLocked;
    static boolean savedGame;
    short pointerX;
    short pointerY;
    short pointerStep;
    byte pointerCol;
    byte pointerRow;
    short hintDelay;
    /**
     * Ranges from 0 to 3. Any change through the menu sets dialogsEnabled to true exactly when
     * this is non-zero.
     */
    byte dialogSpeed;
    String[] dialogLines;
    long dialogStart;
    byte dialogType;
    // Row 0: hint ids, row 1: priorities, row 2: text indices.
    // Slot 0 holds the count, the current priority and the queue state.
    short[][] hintQueue;
    byte hintCursor;
    short popupX;
    short popupY;
    short popupWidth;
    short popupHeight;
    short popupTimer;
    int scrollOffsetX;
    int scrollOffsetY;
    byte gameMode;
    byte pendingMode;
    boolean unitFollowsCamera;
    boolean freeCamera;
    boolean mapViewMode;
    static boolean demoUnlocked;
    short cursorX;
    short cursorY;
    final int sizeClass;
    static int lastSoundId;
    static boolean musicEnabled;
    boolean soundEnabled;
    boolean touchEnabled;
    short[] stats;
    boolean statsDirty;
    /**
     * Ranges from 1 to 10 through the menu actions. SoundManager.volume is set to ten times this
     * value, capped at 100.
     */
    int volumeLevel;
    boolean saving;
    int panelWidth;
    int panelHeight;
    boolean endless;
    String[][] unitNames;
    byte[] dialogFlags;
    boolean infoPanelOpen;
    long panelOpenTime;
    long panelCloseTime;
    String[][] texts;
    byte episode;
    String[][] unitDescriptions;
    String[][] levelDescriptions;
    String[] credits;
    Thread gameThread;
    long lastFrameTime;
    long frameStart;
    long frameEnd;
    long frameDelay;
    long lastPaintTime;
    long pauseTime;
    static long startTime;
    static long playTime;
    long lastInputTime;
    /**
     * Counters stepped by processPendingKeys: 1 means queued, 2 means pressed this tick, and 0
     * means idle.
     */
    byte pendingDownKey;
    byte pendingLeftKey;
    byte pendingRightKey;
    byte pendingUpKey;
    byte pendingRightSoftKey;
    byte pendingLeftSoftKey;
    byte transitionTimer;
    int touchedItem;
    byte hoverIndex;
    static boolean paintPending;
    static boolean hidden;
    static boolean keyStateChanged;
    static boolean inBackground;
    static boolean vibrationEnabled;
    /**
     * Incremented each time the menu switches vibration on.
     */
    byte vibrateRequests;
    short shakeAmount;
    int shakeTime;
    boolean shaking;
    boolean flashing;
    short cameraX;
    int flashTime;
    short dragFromX;
    short dragFromY;
    short edgeMargin;
    short edgeSpeed;
    static int touchX;
    static int touchY;
    byte scrollMarginX;
    short scrollStepX;
    short cameraTargetX;
    short cameraY;
    short dragToX;
    short dragToY;
    short shakeOffset;
    short mapWidth;
    short mapHeight;
    static int pointerPressX;
    static int pointerPressY;
    byte scrollMarginY;
    short scrollStepY;

    static {
        // Static defaults shared by all instances. statCount must be set before any constructor
        // runs, because it sizes the stats array.
        statCount = 11;
        musicEnabled = true;
        vibrationEnabled = true;
        bufferSize = 512;
        backgroundName = "bkg1";
        demoUnlocked = false;
        levelMusicEnabled = true;
        resourcesReady = false;
        introShown = false;
        lowMemory = false;
        savedGame = false;
        soundLoaded = false;
        vibraSupported = false;
        musicLoaded = false;
    }

    /**
     * The screen size is read first, because sizeClass and edgeMargin depend on it. Every other
     * field gets a fixed default.
     */
    public GameCanvas() {
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        // Buckets the width by thresholds: 128 gives 1, 176 gives 2, 240 gives 3, and 360 or more
        // gives 4.
        sizeClass = screenWidth < 176 ? 1 : screenWidth < 240 ? 2 : screenWidth < 360 ? 3 : 4;
        maxEffects = 30;
        needsSave = false;
        loading = false;
        aiThinking = false;
        progress = 0;
        progressMax = 25;
        cheatMode = false;
        scrollSpeed = 2;
        menuIndex = 0;
        unitFollowsCamera = false;
        stats = new short[statCount];
        lives = 3;
        levelIndex = 1;
        // Starting at -1 means the first start_game always goes through startLevelLoading.
        this.loadedLevelIndex = -1;
        startMenuState = 0;
        turnNumber = 1;
        movesLeft = 3;
        showCursor = true;
        showHints = true;
        speedSetting = 1;
        firstTurn = true;
        selectionWidth = 0;
        selectionHeight = 0;
        selectionX = 0;
        selectionY = 0;
        sourceSlot = -1;
        selectedSlot = -1;
        infoPanelOpen = false;
        cursorX = 0;
        cursorY = 0;
        freeCamera = false;
        mapViewMode = false;
        graphicsLevel = 2;
        defaultGraphicsLevel = 2;
        graphicsLevelCount = 3;
        dialogsEnabled = true;
        scrollMarginX = 20;
        scrollMarginY = 20;
        scrollStepY = 1;
        scrollStepX = 8;
        cameraY = 0;
        cameraX = 0;
        fastMode = false;
        statusText = "";
        // The width is divided by 16 through two shifts, then multiplied by 4 on screens at least
        // 176 wide or by 5 on narrower ones. A width of 240 gives 15 * 4 = 60, and a width of 128
        // gives 8 * 5 = 40.
        edgeMargin = (short) ((screenWidth >> 1 >> 3) * (screenWidth >= 176 ? 4 : 5));
        shakeOffset = 0;
        gameState = -1;
        energy = 200;
        menuColumns = 3;
        maxItems = 11;
        menuRows = 5;
        mapLoaded = false;
        mapLayer = 0;
        layerCount = 2;
        achievements = new boolean[14];
        effectCount = 0;
        firstRun = true;
        backgroundType = 0;
        introFrame = 0;
        overlayImage = null;
        frameImage = null;
        hintIndex = 0;
        hintCount = 3;
        bonusTimer = 0;
        bonusActive = false;
        shaking = false;
        pathStep = 0;
        flashX = 0;
        flashY = 0;
        scoreMultiplier = 0;
        imagesLoaded = false;
        roundTime = 25;
        roundTicks = 0;
        lastPaintTime = 0L;
        unlockedEpisodes = new boolean[5];
        showMinimap = true;
        touchEnabled = false;
        statsDirty = false;
        waitingInput = false;
        showHealTip = true;
        showBuildTip = true;
        showFogTip = true;
        showCaptureTip = true;
        showRetreatTip = true;
        showSupplyTip = true;
        showVictoryTip = true;
        showMoraleTip = true;
        showRangeTip = true;
        showAttackTip = true;
        showTerrainTip = true;
        showMoveTip = true;
        showRepairTip = false;
        soundEffectsOn = true;
        animationsOn = true;
        showGrid = true;
        flashTime = 0;
        saveExists = false;
        running = true;
        gameOver = false;
        lastTurnTime = 0L;
        turnPhase = 0;
        menuDepth = 3;
        vibrateRequests = 0;
        turnStart = true;
        selectionIndex = 0;
        nextRequested = false;
        attackRequested = false;
        cancelRequested = false;
        prevRequested = false;
        musicStarted = false;
        episode = 1;
        bonusScore = 0;
        demoMode = false;
        endless = false;
        levelCleared = false;
        turnCounter = 0;
        flashing = false;
        continuing = false;
        paused = false;
        gameOver = false;
        playerLost = false;
        playerWon = false;
        timeUp = false;
        pendingAction = -1;
        selectedTarget = -1;
        selectedTargetType = -1;
        attackDirection = 0;
        enemyTurn = false;
        aiDone = false;
        gameMode = 0;
        pendingMode = -1;
        alertLevel = 0;
        markerY = 0;
        markerX = 0;
        markerRadius = 0;
        markerType = 0;
        hintDelay = 7;
        dialogStart = 0L;
        dialogSpeed = 1;
        dragStartX = 0;
        dragStartY = 0;
        textViewMode = -1;
        pointerStep = 2;
        saving = false;
        autoEndTurn = true;
        tutorialDone = false;
        playerActed = false;
        overlayTimer = 0;
        hoverIndex = -1;
        allyCount = 0;
        dragFromX = -1;
        dragToX = -1;
        dragFromY = -1;
        dragToY = -1;
        animFrame = 0;
        fadeStep = 0;
        fadeLength = 16;
        fadeTimer = 0;
        hintTimer = 0;
        facing = 2;
        panelHeight = 26;
        tabColumns = 7;
        tabRows = 8;
        tabIndex = 0;
        introStage = 0;
        introSkipped = false;
        // Integer division drops the remainder, so a volume of 75 gives level 7.
        volumeLevel = SoundManager.volume / 10;
        soundEnabled = true;
        enterPending = false;
        confirmPending = false;
        hintVisible = false;
        targetSlot = -1;
        hoverSlot = -1;
        promptVisible = false;
        blinkPhase = 0;
        messageShown = false;
        byte[] widths = {31, 22, 33, 32, 35, 42, 35, 35, 47, 38, 41, 40, 35, 44, 36};
        lineWidth = 35;
        showSecretTip = false;
        showBonusTip = false;
        pressedKey = 0;
        keyReleased = true;
        keyRepeat = false;
        zoom = 2;
        score = 0;
        highScore = 0;
        pauseTime = 0L;
        panelWidth = 40;
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        frameCounter = 0;
        tickCounter = 0;
        pendingUpKey = 0;
        pendingDownKey = 0;
        pendingLeftSoftKey = 0;
        pendingRightSoftKey = 0;
        pendingLeftKey = 0;
        pendingRightKey = 0;
        pendingStarKey = 0;
        touchedItem = -1;
        hasBonus = false;
        bonusCount = 0;
        transitionTimer = 0;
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
        if (!dialogsEnabled && forced == 0 || priority < hintQueue[1][0]) {
            return;
        }
        // A priority of 0 is never queued. A non-forced hint also needs hintDelay to be 0 and
        // gameMode to be 1. The count must stay below length - 1, so with 50 columns at most 49
        // entries fit, and the text index must leave the last entry of texts unused.
        if (priority >= 1 && (hintQueue != null && hintDelay == 0 && gameMode == 1 || forced != 0) && hintQueue[0][0] < hintQueue[0].length - 1
                && textIndex < texts.length - 1) {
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
        if (hintQueue[0][0] < hintQueue[0].length - 1 && textIndex < texts.length - 1) {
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
     * Clips to the rectangle, then fills it with a flat colour or draws backgroundImage centred.
     * When the image is smaller than the area in either dimension, the area is first filled with
     * black so no stale pixels show around it.
     */
    public final void drawBackground(short x, short y, short width, short height, Graphics graphics) {
        graphics.setClip(x, y, width, height);
        if (backgroundImage == null) {
            // With no image, the sign of backgroundType picks between the two flat colours.
            if (backgroundType < 0) {
                graphics.setColor(77, 148, 94);
            } else {
                graphics.setColor(52, 132, 230);
            }
            graphics.fillRect(x, y, width, height);
            return;
        }
        if (backgroundImage.getWidth() < width || backgroundImage.getHeight() < height) {
            graphics.setColor(0);
            graphics.fillRect(x, y, width, height);
        }
        // The offsets come from width and height alone. An area 240 wide with a 200-wide image
        // puts the image at x = 120 - 100 = 20. Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(backgroundImage, (width >> 1) - (backgroundImage.getWidth() >> 1), (height >> 1) - (backgroundImage.getHeight() >> 1), 20);
    }

    final void resetRoundTimer() {
        roundTime = 25;
        roundTicks = 0;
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
        backgroundImage = null;
        levelImage = null;
        effectCount = 0;
        terrainMap = null;
        unitMap = null;
        mapLayout = null;
        waypoints = null;
        objectMap = null;
        tileFlags = null;
        tileIds = null;
        pathMap = null;
        decorMap = null;
        effectMap = null;
        animFrames = null;
        triggerMap = null;
        regionMap = null;
        overlayMap = null;
        cursorImage = null;
        iconImages = null;
        unitImages = null;
        unitImagesFlipped = null;
        iconImages = new Image[17];
        unitImages = new Image[28];
        unitImagesFlipped = new Image[28];
        buildQueue = null;
        costMap = null;
        rangeMap = null;
        pathCache = null;
        spawnPoints = null;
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
        dialogLines = null;
        nextRequested = false;
        dialogFlags = null;
        facing = 2;
        movesLeft = 3;
        selectionIndex = 0;
        nextRequested = false;
        prevRequested = false;
        cancelRequested = false;
        effects = null;
        // Effects get a fresh array of maxEffects slots (30 by default), and effectCount is not
        // touched here.
        effects = new Effect[maxEffects];
        units = null;
    }

    /**
     * Clearing hintDelay lets queueHint accept non-forced hints again in gameMode 1. The unit is
     * attached to the camera only when the free camera and the info panel are both active, and in
     * play state it is moved up by one unit of posY.
     */
    private final void attachUnitToCamera() {
        hintDelay = 0;
        if (freeCamera && infoPanelOpen) {
            unitFollowsCamera = true;
            if (gameState == 1) {
                units[0].posY--;
            }
        }
    }

    private final void onUpLeftKey() {
        // In a text view this key scrolls by +1. Its opposite, onUpRightKey, scrolls by -1, and
        // the down diagonals scroll by +20 and -20.
        if (textViewMode >= 0) {
            scrollText(1);
        }
        if (infoPanelOpen) {
            needsRepaint = true;
            // Tabs run from 0 to 4. Setting 4 to -1 before adding one wraps the next tab back to
            // 0.
            if (tabIndex == 4) {
                tabIndex = -1;
            }
            showTab(tabIndex + 1, true, true);
        }
        if (freeCamera) {
            moveUp();
            moveLeft();
        }
    }

    private final void onUpRightKey() {
        if (textViewMode >= 0) {
            scrollText(-1);
        }
        if (infoPanelOpen) {
            needsRepaint = true;
            if (tabIndex == 4) {
                tabIndex = -1;
            }
            // Same tab cycling as onUpLeftKey, but with false as the third argument to showTab.
            showTab(tabIndex + 1, true, false);
        }
        if (freeCamera) {
            moveUp();
            moveRight();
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
        if (gameState == 1 && infoPanelOpen) {
            needsRepaint = true;
            nextRequested = true;
        }
    }

    private final void onDownRightKey() {
        if (textViewMode >= 0) {
            scrollText(-20);
        }
        if (freeCamera) {
            moveDown();
            moveRight();
            // Unlike onDownLeftKey, this return means prevRequested is never set while the free
            // camera is on.
            return;
        }
        if (gameState == 1 && infoPanelOpen) {
            needsRepaint = true;
            prevRequested = true;
        }
    }

    private final void moveDown() {
        switch (gameState) {
            case 0:
                menu.selectNext();
                return;
            case 1:
                if (freeCamera) {
                    // Default step is 1 * 2 = 2 pixels. Only the lower edge is clamped, so cameraY
                    // stays at most mapHeight - screenHeight.
                    cameraY += scrollStepY * scrollSpeed;
                    if (cameraY > mapHeight - screenHeight) {
                        cameraY = (short) (mapHeight - screenHeight);
                    }
                    // Keeps the attached unit at the screen centre in map coordinates. For
                    // example, cameraX 100 on a 240-wide screen puts posX at 220.
                    if (unitFollowsCamera) {
                        units[0].posX = (short) (cameraX + (screenWidth >> 1));
                        units[0].posY = (short) (cameraY + (screenHeight >> 1));
                    }
                    return;
                }
                units[0].moveDown();
                return;
            case 3:
                needsRepaint = true;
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
        // In the intro state, gameMode 0 marks the intro as skipped. onFireKey then advances state
        // 110 to 111.
        if (gameState == 110) {
            if (gameMode == 0) {
                introStage = 3;
                introSkipped = true;
            }
            onFireKey();
            return;
        }
        if (menu == null) {
            if (introStage > 0) {
                fadeTimer = 0;
                fadeStep = 0;
            }
            // Without an intro stage, or outside gameMode 0, the screen change is prepared and
            // menu "st1" opens already ended. Otherwise "st1" opens only when texts[81] has an
            // entry for episode - 1 + levelIndex (episode 1 and level 1 give index 1).
            if (introStage <= 0 || gameMode != 0) {
                prepareScreenChange();
                openMenu("st1");
                menu.ended = true;
                return;
            }
            if (texts != null && texts.length > 81 && texts[81].length > episode - 1 + levelIndex) {
                openMenu("st1");
                menu.ended = true;
            }
        } else {
            // The first press only marks the menu ended and arms enterPending. The second press
            // clears both and runs onEnter, and "SelectedEnter" passes control on to onFireKey.
            if (!enterPending) {
                menu.ended = true;
                enterPending = true;
                return;
            }
            enterPending = false;
            menu.ended = false;
            String result;
            if ((result = menu.onEnter()) == "SelectedEnter") {
                onFireKey();
            }
        }
    }

    /**
     * Dispatches the fire key by gameState: menu actions in state 0, unit action or camera
     * confirmation in state 1, and the end of the intro in state 110.
     */
    private final void onFireKey() {
        switch (gameState) {
            case 0:
                {
                    // Menu selection takes two calls. The first sets confirmPending, and
                    // confirmFlag too if the menu is not ended, then returns. The second clears
                    // both and runs onSelect.
                    if (!confirmPending) {
                        if (!menu.ended) {
                            menu.confirmFlag = true;
                        }
                        confirmPending = true;
                        return;
                    }
                    confirmPending = false;
                    menu.confirmFlag = false;
                    needsRepaint = true;
                    String action = menu.onSelect();
                    // Restores the first visible row to the menu's view top after the selection
                    // has been handled.
                    menu.firstVisible = menu.viewTop;
                    if (action == "Sound_global_on_of") {
                        soundEnabled = !soundEnabled;
                        return;
                    }
                    if (action == "sel_fire") {
                        // The recursive call sees confirmPending false, so it only arms
                        // confirmation for item 1 and does not select it.
                        menu.focusedItem = 1;
                        onFireKey();
                        return;
                    }
                    if (action == "UpDown") {
                        moveDown();
                        moveUp();
                    }
                    if (action == "exit_menu") {
                        gameState = 1;
                        loadingLevel = false;
                        menu = null;
                        return;
                    }
                    if (action == "open_start_menu") {
                        prepareScreenChange();
                        unloadLevel();
                        // startMenuState only moves from 0 to 1 here. Any other value is kept.
                        if (startMenuState == 0) {
                            startMenuState = 1;
                        }
                        menu = null;
                        openMenu("st0");
                        menu.selected = 1;
                        // Item 1 gets focus unless its text equals the "!!!" marker. In that case
                        // the code breaks out without setting focus.
                        if (menu.itemTexts[1][1] != "!!!") {
                            menu.focusedItem = 1;
                            return;
                        }
                        break;
                    }
                    if (action == "continue") {
                        // After loading the saved level index, this replays a fixed navigation:
                        // down, select, down, select, select. Setting confirmPending to true
                        // before each call makes onFireKey select at once instead of arming.
                        levelIndex = readSavedLevelIndex();
                        continuing = true;
                        moveDown();
                        confirmPending = true;
                        onFireKey();
                        moveDown();
                        confirmPending = true;
                        onFireKey();
                        confirmPending = true;
                        onFireKey();
                        return;
                    }
                    if (action == "start_gam_REDER") {
                        if (demoMode) {
                            levelIndex = 2;
                        }
                        // When texts[81] has no entry for this level, action is rewritten so the
                        // start_game test just below runs in the same call.
                        if (texts[81].length > episode - 1 + levelIndex) {
                            menu.openSubmenu(introSkipped, texts[81][episode - 1 + levelIndex]);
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
                            instance.prepareScreenChange();
                            resetLevelState();
                            resetUnits();
                            resetMap();
                            resetObjects();
                            resetEffects();
                            resetCamera();
                            gameState = 1;
                            loadingLevel = false;
                            menu = null;
                            return;
                        }
                        // Otherwise loading starts and the state becomes 100, with loadingLevel
                        // marking the load in progress.
                        startLevelLoading();
                        loadingLevel = true;
                        gameState = 100;
                        return;
                    }
                    if (action == "end") {
                        running = false;
                    }
                    if (action == "graph++(-)") {
                        graphicsLevel++;
                        if (graphicsLevel >= graphicsLevelCount) {
                            graphicsLevel = 0;
                        }
                    }
                    // Switching music off always stops it. Switching it on plays menu music for
                    // "muz_on_of_m", and level music for plain "muz_on_of" only when
                    // levelMusicEnabled is set. "muz_on_of_s" starts nothing.
                    if (action == "muz_on_of" || action == "muz_on_of_m" || action == "muz_on_of_s") {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopMusic();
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
                        vibrationEnabled = !vibrationEnabled;
                        if (vibrationEnabled) {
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
                        dialogsEnabled = dialogSpeed != 0;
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
                    units[0].act();
                    return;
                }
                needsRepaint = true;
                confirmCameraPosition();
                break;
            case 110:
                // Ends the intro: state 111 with a transition timer of 5, touch state reset and
                // introFrame rewound to 0.
                introStage = 3;
                gameState = 111;
                transitionTimer = 5;
                resetTouchState();
                introFrame = 0;
                needsRepaint = true;
                return;
            default:
                break;
        }
    }

    private final void moveLeft() {
        switch (gameState) {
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
                    if (action == "graph--" && graphicsLevel > 0) {
                        graphicsLevel--;
                    }
                    if (action == "dialog--") {
                        if (dialogSpeed > 0) {
                            dialogSpeed--;
                        }
                        dialogsEnabled = dialogSpeed != 0;
                        return;
                    }
                    break;
                }
            case 1:
                if (freeCamera) {
                    // Default step is 8 * 2 = 16 pixels, clamped at 0 so the camera never moves
                    // past the left edge.
                    cameraX -= scrollStepX * scrollSpeed;
                    if (cameraX < 0) {
                        cameraX = 0;
                    }
                    if (unitFollowsCamera) {
                        units[0].posX = (short) (cameraX + (screenWidth >> 1));
                        units[0].posY = (short) (cameraY + (screenHeight >> 1));
                    }
                    return;
                }
                if (!playerActed) {
                    playerActed = true;
                }
                // Direct unit movement also sets facing to 2, the same value the constructor and
                // resetLevelState assign.
                units[0].moveLeft();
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
        int previousKey = this.pressedKey;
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
        // keyStateChanged depends only on pressedKey compared with its value on entry, so a press
        // and release that restore the same value leave it unset.
        if (previousKey != this.pressedKey) {
            keyStateChanged = true;
        }
    }
}
