/*
 * Runs a tile-based game screen on a MIDP canvas. Key callbacks reduce every press to one pending
 * code, which handleKeys turns into a single action per tick and also feeds to four '#'-prefixed
 * key-sequence trackers. Tile queries turn pixel coordinates into clamped map cells through 16.16
 * fixed-point scales and read per-tile properties, and centerOnTile can move the player sprite
 * onto suitable cells. Text tables are parsed from '='-separated, CRLF-terminated records. paint
 * draws the frame and then clears the per-frame pointer flags.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends ScreenCanvas implements Runnable {

    int fireKey;
    String captionText;
    String infoText;
    static boolean touchSupported;
    static boolean muted2;
    short state;
    int frameCount;
    int elapsed;
    byte mode;
    byte codeProgress;
    byte lastStep;
    byte lives;
    byte selected;
    byte scroll;
    byte page;
    byte option;
    byte setting;
    byte choice;
    byte counter;
    byte flashTimer2;
    boolean started;
    boolean dialogOpen;
    byte snapCount;
    boolean dragging;
    boolean goRight;
    byte invulnTimer;
    boolean soundOn;
    boolean vibration;
    byte extraPress;
    Image footerImage;
    Image headerImage;
    short animFrame;
    boolean hardMode;
    boolean debugOverlay;
    boolean loaded;
    boolean compact;
    boolean compact2;
    boolean frozen;
    boolean inputChanged;
    boolean finished;
    long lastTickTime;
    Image backdrop;
    TextFont dialogFont;
    static GameCanvas instance;
    Image imageBuffer;
    boolean isNumberKey;
    boolean isFunctionKey;
    /**
     * Holds the pending normalised key code; 0 means no key. keyConsumed and keyReleasedFlag
     * decide when the key callbacks and processInput clear it.
     */
    int lastKeyCode;
    boolean keyConsumed;
    boolean keyReleasedFlag;
    static byte levelCount;
    byte levelCount2;
    byte activeSlot;
    boolean failed;
    /**
     * Indexed [col][row] and holds tile ids, which index the second dimension of tileProps.
     */
    short[][] tileMap;
    /**
     * Indexed [property][tile id]: property 8 is the tile type read by tileTypeAt and
     * centerOnTile, and property 6 is the vertical offset that tileTypeAt compares against.
     */
    short[][] tileProps;
    short[][] frameSizes;
    short mapCols, mapRows;     // map dimensions in tiles
    static boolean hideRequested = false;
    /**
     * 16.16 fixed-point factor, so a cell is found as x * colScale >> 16; with 4096, x = 37 gives
     * column 2.
     */
    int colScale;
    int rowScale;
    Actor[] sprites;
    MenuScreen actor;
    byte dropTimer;
    int cameraTimer;
    boolean altText;
    static boolean needsRedraw;
    static boolean pointerPressed;
    static boolean pointerDragged;
    static boolean dragReady;
    boolean cheatUnlocked;
    int barWidth;
    int barOffset;
    static boolean pressHeld;
    short dialogHeight;
    short dialogPadding;
    String[] dialogLines2;
    short dialogWidth;
    final int borderStyle;
    short[] counters;
    int dialogSize;
    /**
     * Value 20 returns i unchanged and 40 doubles it; any other size scales proportionally with
     * rounding, so dialogSize 30 and i = 7 give (210 + 10) / 20 = 11.
     */
    private final int scaleByDisplay(int i) {
        return dialogSize == 40 ? i * 2 : dialogSize == 20 ? i : (i * dialogSize + 10) / 20;
    }
    boolean isWaiting;
    boolean cheatActive;
    String[][] textTable;
    byte textOffset;
    Thread gameThread;
    long splashStart;
    byte upPress;
    byte downPress;
    byte leftPress;
    byte rightPress;
    byte firePress;
    byte softPress;
    boolean pausing;
    short mapPixelWidth;
    byte tileSize;
    short mapPixelHeight;
    byte tileHeight;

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
        if (x >= 0 && y >= 0 && x <= mapPixelWidth && y <= mapPixelHeight) {
            int col = x * colScale >> 16;
            int row;
            if ((row = y * rowScale >> 16) >= mapRows) {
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
                        snapCount--;
                    }
                    if (tileProps[8][tileMap[col - 1][row]] == 1 && tileProps[8][tileMap[col + 1][row]] != 1) {
                        int shift;
                        // Moves left back to this cell's left edge, and only if x is past it.
                        if ((shift = col * tileSize - x) < 0) {
                            sprites[0].posX += shift;
                        }
                        snapCount--;
                    }
                    return;
                }
                int offset;
                if ((offset = x - col * tileSize) < tileSize >> 1) {
                    sprites[0].posX += (tileSize >> 1) - offset;
                } else {
                    sprites[0].posX -= offset - (tileSize >> 1);
                }
                snapCount--;
            }
        }
    }

    /**
     * Returns 0 below the map or while frozen. A type-2 cell with no type 2 ten pixels ahead
     * counts as 0 when it also has none ten pixels behind. Otherwise the player's facing flips, so
     * the player turns back over the type-2 run.
     */
    public final byte tileAhead(short x, short y) {
        if (y >= mapPixelHeight) {
            return 0;
        }
        if (frozen) {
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
        if (x >= 0 && y >= 0 && x <= mapPixelWidth && y <= mapPixelHeight) {
            int col = x * colScale >> 16;
            int row;
            if ((row = y * rowScale >> 16) >= mapRows) {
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
            if (tileHeight * row + tileProps[6][tileMap[col][row]] > y && row >= 1) {
                return (byte) tileProps[8][tileMap[col][row - 1]];
            }
            return (byte) tileProps[8][tileMap[col][row]];
        }
        return 0;
    }

    // dropTimer == -1 picks a random variant of the row
    private final String pickText(int row) {
        // A fixed dropTimer selects column textOffset + dropTimer and gives "" when that column is
        // missing.
        if (dropTimer != -1) {
            if (textTable[row].length <= textOffset + dropTimer) {
                return "";
            }
            return textTable[row][dropTimer + textOffset];
        }
        if (textTable[row].length <= textOffset) {
            return "";
        }
        // With exactly one entry from textOffset on, it is returned directly. Otherwise randomInt
        // is given the count of entries from textOffset on.
        if (textTable[row].length < 2 + textOffset) {
            return textTable[row][0 + textOffset];
        }
        return textTable[row][textOffset + randomInt(textTable[row].length - textOffset)];
    }

    /**
     * The width is the widest line plus padding on both sides, doubled when tileSize is 40, and
     * never less than three halves of frameSizes[2][2]; 21 gives (21 >> 1) * 3 = 30. The height is
     * lines times lineHeight plus padding tripled at tileSize 40, minus one lineGap, plus 1 for
     * border style 3.
     */
    private void measureDialog() {
        int maxWidth = 0;
        for (int i = 0; i < dialogLines2.length; i++) {
            trim(dialogLines2[i]);
            if (dialogLines2[i] == "") {
                dialogLines2[i] = " ";
            }
            int width;
            if ((width = dialogFont.stringWidth(dialogLines2[i])) > maxWidth) {
                maxWidth = width;
            }
        }
        dialogWidth = (short) (maxWidth + dialogPadding * 2 * (tileSize == 40 ? 2 : 1));
        dialogWidth = (short) Math.max(dialogWidth, (frameSizes[2][2] >> 1) * 3);
        dialogHeight = (short) (dialogLines2.length * dialogFont.lineHeight() + dialogPadding * 2 * (tileSize == 40 ? 3 : 1) - dialogFont.lineGap + (borderStyle == 3 ? 1 : 0));
    }

    private final void detectTouch() {
        // Touch counts as supported only when both press and drag events are reported.
        touchSupported = hasPointerEvents() && hasPointerMotionEvents();
    }

    /**
     * Only the value 1 is reset; any other press value is kept.
     */
    private void clearPressed() {
        if (rightPress == 1) {
            rightPress = 0;
        }
        if (upPress == 1) {
            upPress = 0;
        }
        if (softPress == 1) {
            softPress = 0;
        }
        if (firePress == 1) {
            firePress = 0;
        }
        if (downPress == 1) {
            downPress = 0;
        }
        if (leftPress == 1) {
            leftPress = 0;
        }
        if (extraPress == 1) {
            extraPress = 0;
        }
    }

    // keeps the splash visible for at least 2.5 seconds
    private void waitSplash() {
        // Sleeps only for the remainder, so a splash shown 1000 ms ago waits another 1500 ms. An
        // interrupted sleep ends the wait early.
        long now;
        if ((now = System.currentTimeMillis()) - splashStart < 2500L) {
            try {
                Thread.sleep(2500L - (now - splashStart));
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
        imageBuffer = null;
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
            openStore();
            if (state == 1 && !Device.isIdle()) {
                handleMenuSelect();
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
        // On that screen, '0' or '*' raises soundOn; while it is raised, every key except those
        // two is ignored.
        if (!soundOn && backdrop != null && actor != null && actor.screenId == "st0" && actor.menuId == 1 && (key0 || star)) {
            soundOn = true;
            return;
        }
        if (soundOn) {
            if (key0 || star) {
                soundOn = false;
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
        // # or 5 during invulnTimer closes the active menu, returns to state 1 and clears failed
        // and actor.
        if (actor != null && invulnTimer > 0 && (pound || key5)) {
            actor.closed = true;
            waitFrame();
            if (actor != null) {
                actor.closeSubmenu();
            }
            state = 1;
            failed = false;
            actor = null;
            return;
        }
        if (dragging || goRight) {
            return;
        }
        if (state >= 100 && state != 110) {
            return;
        }
        if (actor != null && !dialogOpen) {
            // key sequences: '#', the same key three times, then '5'
            int n0 = this.codeProgress, t = this.mode, f = this.lives;
            // This menu re-arms any tracker that is disarmed at -1 back to 0.
            if (actor.menuId == 30 && actor.actionKey == "cr") {
                if (mode == -1) {
                    mode = 0;
                }
                if (lives == -1) {
                    lives = 0;
                }
                if (codeProgress == -1) {
                    codeProgress = 0;
                }
                if (lastStep == -1) {
                    lastStep = 0;
                }
            }
            // Sequence '#', 1, 1, 1, 5 sets dropTimer to 0, so pickText uses a fixed column. Any
            // wrong key sets the tracker to -1.
            if (lastStep == 0 && pound) {
                inputChanged = true;
                lastStep = 1;
            } else if (lastStep == 1 && key1) {
                inputChanged = true;
                lastStep = 2;
            } else if (lastStep == 2 && key1) {
                inputChanged = true;
                lastStep = 3;
            } else if (lastStep == 3 && key1) {
                inputChanged = true;
                lastStep = 4;
            } else if (lastStep == 4 && key5) {
                inputChanged = true;
                lastStep = -1;
                dropTimer = 0;
                // Each completed sequence increments counters[3] and sets flashTimer2 to 3.
                counters[3]++;
                flashTimer2 = 3;
            } else {
                lastStep = -1;
            }
            // Sequence '#', 7, 7, 7, 5 sets cheatUnlocked.
            if (this.codeProgress == 0 && pound) {
                inputChanged = true;
                this.codeProgress = 1;
            } else if (this.codeProgress == 1 && key7) {
                inputChanged = true;
                this.codeProgress = 2;
            } else if (this.codeProgress == 2 && key7) {
                inputChanged = true;
                this.codeProgress = 3;
            } else if (this.codeProgress == 3 && key7) {
                inputChanged = true;
                this.codeProgress = 4;
            } else if (this.codeProgress == 4 && key5) {
                inputChanged = true;
                this.codeProgress = -1;
                cheatUnlocked = true;
                counters[3]++;
                flashTimer2 = 3;
            } else {
                this.codeProgress = -1;
            }
            // Sequence '#', 2, 2, 2, 5 copies levelCount2 into activeSlot and refreshes the menu.
            if (mode == 0 && pound) {
                inputChanged = true;
                mode = 1;
            } else if (mode == 1 && key2) {
                inputChanged = true;
                mode = 2;
            } else if (mode == 2 && key2) {
                inputChanged = true;
                mode = 3;
            } else if (mode == 3 && key2) {
                inputChanged = true;
                mode = 4;
            } else if (mode == 4 && key5) {
                inputChanged = true;
                mode = -1;
                activeSlot = levelCount2;
                actor.refresh();
                counters[3]++;
                flashTimer2 = 3;
            } else {
                mode = -1;
            }
            // Sequence '#', 8, 8, 8, 5 sets cheatActive.
            if (lives == 0 && pound) {
                inputChanged = true;
                lives = 1;
            } else if (lives == 1 && key8) {
                inputChanged = true;
                lives = 2;
            } else if (lives == 2 && key8) {
                inputChanged = true;
                lives = 3;
            } else if (lives == 3 && key8) {
                inputChanged = true;
                lives = 4;
            } else if (lives == 4 && key5) {
                inputChanged = true;
                lives = -1;
                cheatActive = true;
                counters[3]++;
                flashTimer2 = 3;
            } else {
                lives = -1;
            }
            if (n0 == codeProgress) {
                codeProgress = -1;
            }
            if (t == mode) {
                mode = -1;
            }
            if (f == lives) {
                lives = -1;
            }
        }
        // Sequence keys still run their normal action below, so entering a sequence also moves
        // through menus.
        if (key0) {
            releaseFire();
        }
        if (key1) {
            onLeftPressed();
        }
        if (key3) {
            onRightPressed();
        }
        if (key7) {
            onDownPressed();
        }
        if (key9) {
            onUpPressed();
        }
        if (star) {
            toggleMode();
        }
        if (pound) {
            handleMenuSelect();
        }
        if (key6) {
            stepRight();
        }
        if (key4) {
            handleMenuBack();
        }
        if (key2) {
            stepUp();
        }
        if (key8) {
            updatePlayer();
        }
        if (key5) {
            handleMenuAction();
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

    public static final void reloadLevel() {
        loadScreen(levelCount, true);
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

            if (compact2) {
                g.setColor(0x0f0e1f);
            } else {
                g.setColor(0x0c7f4);
            }

            g.fillRect(0, 0, backdrop.getWidth(), backdrop.getHeight());
            // Anchor 20 is TOP | LEFT.
            g.drawImage(image, 0, 0, 20);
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
            pointerPressed = false;
        }
        pointerDragged = false;
        dragReady = false;
        needsRedraw = true;
        if (pressHeld) {
            muted2 = false;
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
}
