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
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends ScreenCanvas implements Runnable {
    final short screenHeight;
    String titleText;
    String hintText;
    final short screenWidth;
    static boolean muted2;
    /**
     * Values 0 and 1 are tested in run(): state 1 clears the failed flag, and state 0 with a
     * loaded actor allows the per-frame sleep.
     */
    short state;
    byte menuByte;
    byte pageByte;
    byte itemByte;
    byte stepByte;
    byte levelByte;
    byte slotByte;
    Image backImage;
    byte modeByte;
    byte barPhase;
    boolean hasSound;
    short posX;
    short posY;
    byte phaseByte;
    boolean gameOver;
    boolean darkBackground;
    boolean running;
    boolean dialogOpen;
    boolean ready;
    boolean complete;
    boolean updatePending;
    boolean dragging;
    boolean goRight;
    boolean loaded;
    boolean visible;
    Image menuImage;
    boolean continueAvailable;
    boolean redrawAll;
    boolean inputChanged;
    boolean extraDelayApplied;
    boolean keyHeld;
    /**
     * Passed to sleepFrame; any positive value forces the sleep after every frame, whatever the
     * state.
     */
    long lastTickTime;
    Image splashImage;
    GameFont font;
    static GameCanvas instance;
    boolean needsIntro;
    boolean isNumberKey;
    boolean isFunctionKey;
    int lastKeyCode;
    static byte levelCount;
    byte musicState;
    boolean failed;
    /**
     * While set, the main loop only sleeps in 333 ms steps; showNotify and every pointer press or
     * drag clear it.
     */
    static boolean hideRequested = false;
    private Random random = new Random();
    Actor actor;
    static boolean needsRedraw;
    static boolean pointerActive;
    static boolean touchTracking;
    static boolean dragReady;
    static boolean audioOn;
    int progressValue;
    static boolean pressHeld;
    static boolean hasAudio;
    /**
     * Vertical shift added to raw pointer y; handlePointerEvent adjusts it so the shifted y stays
     * between 0 and screenHeight - 1.
     */
    static int scrollOffset;
    boolean isWaiting;
    long frameTime;
    long frameDelta;
    long frameStart;
    long frameEnd;
    long frameStart2;
    long frameEnd2;
    /**
     * Press and release timestamps; isDoubleTapInside accepts a gesture only when they are at most
     * 410 ms apart.
     */
    static long pressTime;
    static long releaseTime;
    long frameStart3;
    static boolean saveCheckpoint;
    static boolean saveMenu;
    static boolean saveBoost;
    static boolean pendingSaveLarge;
    static boolean hardMode2;
    int progressWidth;
    boolean pauseAfterFrame;
    /**
     * Latest pointer position after the scroll shift, while pressX/pressY hold the position at the
     * most recent press.
     */
    static int anchorX2;
    static int pressX;
    static int anchorY;
    static int pressY;

    /**
     * Starts the song for the given screen, first creating the sound manager (after a brief pause)
     * and its players if none exist yet.
     */
    private static void showScreen(int screen) {
        if (SoundManager.instance == null) {
            instance.pauseBriefly();
            SoundManager.init(NET_Lizard.game);
            if (SoundManager.players == null) {
                SoundManager.createPlayers();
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
    public final void drawImage2(Graphics g, int x, int y, Image image) {
        Image img = image;
        if (image == null) {
            return;
        }
        // Uses the same row layout as a sprite frame table (source x, source y, width, height, x
        // offset, y offset), with the source and offsets fixed at zero.
        int[][] box = new int[6][1];
        box[0][0] = 0;
        box[1][0] = 0;
        box[2][0] = img.getWidth();
        box[3][0] = img.getHeight();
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
                    right = (short) (right + clipX);
                    clipX = 0;
                }
                if (clipY < 0) {
                    bottom = (short) (bottom + clipY);
                    clipY = 0;
                }
                g.setClip(clipX, clipY, right - left, bottom - top);
                g.setClip(clipX, clipY, right - left, bottom - top);
                // Anchor 20 is TOP | LEFT in MIDP Graphics, so (left, top) is the image's top-left
                // corner.
                g.drawImage(img, left - box[0][0], top - box[1][0], 20);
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
                // drawImage2 does for the screen edge.
                if (left < clipX) {
                    right = (short) (right + (left - clipX));
                    left = (short) clipX;
                }
                if (top < clipY) {
                    bottom = (short) (bottom + (top - clipY));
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
                    g.drawImage(image, drawX - (image.getWidth() - frame[2][sprite] - frame[0][sprite]), drawY - frame[1][sprite], 20);
                    return;
                } else {
                    g.drawImage(image, drawX - frame[0][sprite], drawY - frame[1][sprite], 20);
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
            g.fillRect(screenWidth - progressWidth >> 1, (screenHeight - 9) + 4, progressWidth, 1);
        }
    }

    /**
     * Repaints only when the value has moved by 2 or more, which limits forced repaints while
     * loading. With screenWidth 176 and value 50, the width is (176 - (11 - 2)) * 50 / 100 = 83.
     */
    private void setProgress(int value) {
        if (Math.abs(value - progressValue) >= 2) {
            needsIntro = true;
            progressWidth = ((screenWidth - ((screenWidth >> 4) - 2)) * value) / 100;
            // serviceRepaints blocks until the paint finishes, so needsIntro is true for exactly
            // that one paint.
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(3L);
            } catch (Exception e) {
            }
            needsIntro = false;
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
        // The overlay may change dialogOpen or ask for an exit before anything is loaded.
        dialogOpen = Overlay.resolveDialog(dialogOpen);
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
        Settings.loadFlag = true;
        Settings.load();
        // A stored value of 7 in settings slot 12 clears dialogOpen before it is copied into
        // continueAvailable.
        if (Settings.values[12] == 7) {
            dialogOpen = false;
        }
        continueAvailable = dialogOpen;
        complete = hintText != null;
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
            if (actor == null) {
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
                if (dialogOpen && Overlay.checkRestart(!gameOver && state == 0)) {
                    continueAvailable = dialogOpen;
                    actor = null;
                    barPhase = (byte) 0;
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
                    frameStart3 = System.currentTimeMillis();
                    boolean isSelectedForMusic = false;
                    if (dragging) {
                        handleMenuSelect();
                        lastKeyCode = 0;
                    }
                    if (goRight) {
                        handleMenuAction();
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
                        barPhase = (byte) 0;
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
                    if (state == 0 && actor != null && actor.menuId != 30 || lastTickTime > 0L) {
                        sleepFrame(isSelectedForMusic, lastTickTime);
                    }
                    // The timings come from frame fields that waitFrame and sleepFrame are
                    // expected to fill.
                    frameTime = frameEnd2 - frameStart2;
                    frameDelta = frameEnd - frameStart;
                }
            }
        }
        // Settings are written before the store is shut down and before the final save and quit.
        writeSettings(false);
        shutdownStore();
        Settings.saveFlag = true;
        Settings.save();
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
     * With source false, track numbers at or above levelCount are refused, and with progress below
     * 1, those below levelCount are refused, so in that case nothing is queued.
     */
    private static void loadScreen(int i, boolean source) {
        if (Settings.progress < 1 && i < levelCount) {
            return;
        }
        if (!source && i >= levelCount) {
            return;
        }
        if (SoundManager.instance == null) {
            instance.pauseBriefly();
            SoundManager.init(NET_Lizard.game);
            if (SoundManager.players == null) {
                SoundManager.createPlayers();
            }
        }
        // lastTrack is reset to 0 when audioOn is set, and to -1 otherwise.
        if (audioOn) {
            SoundManager.lastTrack = 0;
        } else {
            SoundManager.lastTrack = -1;
        }
        // A source request always maps to track levelCount.
        if (source) {
            i = levelCount;
        }
        // Track levelCount is played directly once while its player has not been created; errors
        // there are ignored and the track is still queued.
        if (i == levelCount && SoundManager.players != null && SoundManager.players[i] == null) {
            try {
                openStore();
                SoundManager.closePlayer(0);
                SoundManager.playTrack(i);
            } catch (Exception e) {
            }
        }
        SoundManager.queueTrack(i);
    }

    /**
     * When audioOn is set and i is not 0, only tracks 3, 4 or those at or above levelCount reach
     * loadScreen.
     */
    private static void loadLevelIfAllowed(int i) {
        if (audioOn && i != 0) {
            if (!(i == 3 || i == 4)) {
                if (i < levelCount) {
                    return;
                }
            }
        }
        loadScreen(i, false);
    }

    /**
     * Called once, after the main loop ends.
     */
    private static void shutdownStore() {
        SoundManager.shutdown();
    }

    /**
     * Stops every sound before loadScreen plays a track directly.
     */
    private static void openStore() {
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
     * True while muted2 is set and the latest point lies in the half-open rectangle, so x + width
     * itself is outside.
     */
    static final boolean isTouchInside(int x, int y, int width, int height) {
        return muted2 && anchorX2 >= x && anchorX2 < x + width && anchorY >= y && anchorY < y + height;
    }

    /**
     * Needs both the press point and the latest point inside the rectangle, at most 10 pixels
     * apart on each axis, and released within 410 ms. For example, a press at (50, 50) released at
     * (58, 47) after 300 ms passes.
     */
    static final boolean isDoubleTapInside(int x, int y, int width, int height) {
        return dragReady
                && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height
                && anchorX2 >= x && anchorX2 < x + width && anchorY >= y && anchorY < y + height
                && Math.abs(anchorX2 - pressX) <= 10 && Math.abs(anchorY - pressY) <= 10
                && releaseTime - pressTime <= 410L;
    }

    /**
     * Tests the press point, not the latest point, so a drag counts for the rectangle where it
     * started.
     */
    static final boolean isDragInside(int x, int y, int width, int height) {
        return muted2 && touchTracking && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height;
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
        muted2 = false;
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
            anchorX2 = x;
            // Shifts scrollOffset so the adjusted y never goes below 0: raw y -5 with offset 0
            // makes the offset 5 and anchorY 0.
            anchorY = y + scrollOffset;
            if (anchorY < 0) {
                scrollOffset += -anchorY;
                anchorY = y + scrollOffset;
            }
            try {
                // The upper clamp is skipped when the static game reference is unavailable,
                // because the exception is caught.
                int maxY = NET_Lizard.game.screenHeight - 1;
                if (maxY > 0 && anchorY > maxY) {
                    scrollOffset -= anchorY - maxY;
                    anchorY = y + scrollOffset;
                }
            } catch (Exception ignored) {
            }
            if (pressed) {
                muted2 = true;
                needsRedraw = false;
                pressHeld = false;
                touchTracking = true;
            }
            if (pressed) {
                pressX = anchorX2;
                pressY = anchorY;
                pressTime = System.currentTimeMillis();
            }
        }
        // A release always arms dragReady and stamps releaseTime; muted2 stays set unless
        // needsRedraw was raised during the touch.
        if (released) {
            dragReady = true;
            releaseTime = System.currentTimeMillis();
            if (needsRedraw) {
                muted2 = false;
            } else {
                pressHeld = true;
            }
        }
    }

    /**
     * Vibrates only when hardMode2 is set; failures are ignored.
     */
    private static void saveGame() {
        if (!hardMode2) {
            return;
        }
        try {
            SoundManager.vibrateDefault();
        } catch (Exception ignored) {
        }
    }

    /**
     * The vibration value is 36 by default, 77 for a checkpoint and 130 for pendingSaveLarge,
     * which takes priority. All four flags are cleared even when hardMode2 is off and nothing
     * vibrates.
     */
    private static void saveSlot() {
        if (saveBoost || saveMenu || saveCheckpoint || pendingSaveLarge) {
            int i = 36;
            if (saveCheckpoint) {
                i = 77;
            }
            if (pendingSaveLarge) {
                i = 130;
            }
            if (hardMode2) {
                try {
                    SoundManager.vibrate(i);
                } catch (Exception ignored) {
                }
            }
            pendingSaveLarge = false;
            saveCheckpoint = false;
            saveMenu = false;
            saveBoost = false;
        }
    }
}
