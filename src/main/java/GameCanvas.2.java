/*
 * Runs the game screen of a Java ME canvas: it turns touches and key steps into camera moves, menu
 * actions or player moves, answers tile queries for the map, and draws gradients, arrows and
 * shadows. The input handlers read `state`. In state 0 they forward to the `actor` menu and act on
 * what it returns. In state 1 they either pan the free camera or drive `sprites[0]`. Tile queries
 * turn world pixels into cells with the 16.16 factors `scaleX`/`scaleY` and read `tileProps`. The
 * follow methods ease `cameraX`/`cameraY` toward `sprites[0]` and clamp them to the map.
 * `loadAssets` blocks through the fade, the progress bar and the title prompt, then sets state 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: touch and key handling, camera, tile queries and rendering helpers.
 */
public final class GameCanvas extends ScreenCanvas implements Runnable {

    // ===== Screen Dimensions =====
    final short screenHeight;
    String statusText;
    /**
     * Shared by every instance; it gates drag scrolling and picks which label the title prompt
     * shows.
     */
    static boolean touchEnabled;
    final short screenWidth;

    // ===== Game State =====
    short state; // 0 = menu, 1 = in game
    /**
     * Camera drag step of the last frame; after release it is passed through clampDelta and
     * applied again each frame.
     */
    int deltaX;
    int deltaY;
    byte selectedItem;
    byte itemCount;
    byte scrollOffset;
    byte pageIndex;
    byte pageCount;
    byte cursorFrame;
    Image spriteSheet;
    byte levelIndex;
    boolean bonusShown;
    boolean paused;
    boolean running;
    boolean hasBackground;
    boolean quitRequested;
    /**
     * Set to 2 on every rightward player move.
     */
    byte comboCount;
    boolean waiting;
    boolean blinkFlag;
    boolean inputLocked;
    byte animFrame;
    Image arrowImage;
    /**
     * Set the first time the player sprite moves or jumps; never cleared in the shown code.
     */
    boolean hardMode;
    /**
     * While set, getTileProp answers 0 for property 8.
     */
    boolean blocked;
    boolean autoScroll;
    /**
     * Raised by the menu token "graph++" but kept below bgFallback, so its range is 0 to
     * bgFallback - 1.
     */
    byte baseMode;
    byte bgFallback;
    /**
     * Used in followTargetY as five quarters of its value when placing the vertical target.
     */
    short cullMargin;
    Image footerImage; // ld.png image

    // ===== Unlocked options =====
    boolean hasU20;
    boolean hasU17;
    boolean hasU24;
    boolean hasU23;
    boolean hasU22;
    /**
     * Multiplies goalX and speedY for each free-camera key step.
     */
    byte speedMul; // Speed multiplier
    /**
     * The title prompt loops until this equals 53.
     */
    int lastKeyCode;
    /**
     * Signed value kept by recordInput once it is nonzero; its sign picks which counter is raised.
     */
    byte bonusDelay;

    // ===== Loading Screen State =====
    Image logoImage;
    /**
     * Counts down from 255 to 0 during the opening fade.
     */
    int fadeLevel;
    int fadeStep;
    String bannerText;
    /**
     * Loading bar position; it rises to a quarter of screenWidth, then jumps to screenWidth.
     */
    short progress;

    // ===== Tile/Map Data =====
    // Tile map: [col][row] -> tile ID
    short[][] tileMap;
    // Tile properties: [property][tile ID]; [6] = tile height, [7] = stair step
    short[][] tileProps;
    /**
     * Only entry [2][1] is read here; followTargetY uses half of it as a vertical offset.
     */
    short[][] animFrames;
    /**
     * Slots hold cameraX, cameraY, goalX and speedY, in that order; only goalX and speedY are put
     * back.
     */
    short[] savedState; // Camera state saved while free scrolling
    short mapCols;
    short mapRows;
    // Fixed-point reciprocals (65536 / n), indexed by n
    int[] easeTable;
    /**
     * Bound on valid easeTable indexes; drawGradient divides directly past it.
     */
    short easeTableLength;
    /**
     * Multiplying a world coordinate and shifting right by 16 gives a cell index; with scaleX
     * 3276, x = 45 gives 147420 >> 16 = column 2.
     */
    int scaleX;
    int scaleY;

    // ===== World Objects =====
    Actor[] sprites;
    /**
     * Receives the up/right steps in state 0; menuId 30 switches updateScroll to full-screen
     * double taps.
     */
    MenuScreen actor;

    // ===== Banner =====
    Image bannerImage;
    /**
     * Slide offset of the title banner; bannerDY starts at the banner height and is stepped down
     * to -10.
     */
    int bannerDX;
    int bannerDY;
    byte bgType;

    // ===== Input State =====
    int dragX;
    int dragY;
    /**
     * In free camera mode, keeps sprites[0] pinned to the centre of the view after each key step.
     */
    boolean pulling;
    boolean highlight; // Free camera mode
    /**
     * Vertical target shift used by followTargetY only when the player state is 7 or 17.
     */
    short bonusPoints;
    /**
     * Passed to clampDelta with the leftover drag deltas.
     */
    final int borderStyle;
    /**
     * Only indexes 3 and 4 are touched here, by recordInput.
     */
    short[] counters;
    /**
     * Kept between 0 and 10 by "muz++"; the sound volume is ten times this value.
     */
    int energy;
    String[] labels;
    long lastTime;
    /**
     * Action flags that a double tap sets to 1; updateScroll never resets them.
     */
    byte flagEy;
    byte downFlag;
    /**
     * Number of coming updateScroll calls that skip touch handling; loadAssets sets it to 2.
     */
    byte cooldown;
    /**
     * Touch y while the touch is above the bottom control strip, otherwise -1.
     */
    int hoverIndex;
    byte negCount; // Negative input counter

    // ===== Camera =====
    short camOffset;
    /**
     * World x of the screen's left edge; every writer clamps it to 0..mapPixelWidth - screenWidth.
     */
    short cameraX;
    /**
     * One-shot shift added by followTargetX unless the camera sits at a map edge; it is zeroed on
     * every call.
     */
    int pendingScroll;
    /**
     * Horizontal lead; its sign follows the player's facing in followTargetX.
     */
    short offsetX;
    short mapPixelWidth;
    /**
     * Current touch position; pressX/pressY hold where the present drag began.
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
    short cameraY;
    /**
     * Vertical dead offset subtracted from the follow error in followTargetY.
     */
    short camMargin;
    /**
     * Compared with pixel y values and with screenHeight, so it acts as the map's bottom in
     * pixels.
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

    /**
     * Handles touch regions and free camera scrolling.
     */
    private void updateScroll() {
        // While the cooldown runs, the whole frame is spent clearing flags: no hover, no taps, no
        // scrolling.
        if (this.cooldown > 0) {
            this.cooldown--;
            clearPendingFlags();
            return;
        }

        // The bottom strip is 1.5 × MenuScreen.height tall (30 px when that height is 20); touches
        // there are not reported as hover.
        if (isTouchInside(0, 0, this.screenWidth, this.screenHeight - (MenuScreen.height * 3 >> 1))) {
            this.hoverIndex = touchY;
        } else {
            this.hoverIndex = -1;
        }

        // bonusShown selects a three-button layout: bottom-left, bottom-right and a centred cell
        // raised two heights.
        if (this.bonusShown) {
            if (isDoubleTapInside(0, this.screenHeight - (MenuScreen.height * 3 >> 1), MenuScreen.height * 3 >> 1, MenuScreen.height * 3 >> 1)) {
                this.animFrame = 1; // Left action
            }
            if (isDoubleTapInside(this.screenWidth - (MenuScreen.height * 3 >> 1), this.screenHeight - (MenuScreen.height * 3 >> 2), MenuScreen.height * 3 >> 1, MenuScreen.height * 3 >> 1)) {
                this.flagEy = 1; // Right action
            }
            if (isDoubleTapInside(this.screenWidth - MenuScreen.height >> 1, this.screenHeight - MenuScreen.height * 2, MenuScreen.height, MenuScreen.height)) {
                this.downFlag = 1; // Middle action
            }
        } else if (this.actor != null && this.actor.menuId == 30) {
            // Double-tap anywhere
            if (isDoubleTapInside(0, 0, this.screenWidth, this.screenHeight)) {
                this.downFlag = 1;
            }
        } else {
            if (isDoubleTapInside(0, this.screenHeight - (MenuScreen.height * 3 >> 1), MenuScreen.height * 3 >> 1, MenuScreen.height * 3 >> 1)) {
                this.downFlag = 1; // Left cell
            }
            if (isDoubleTapInside(this.screenWidth - (MenuScreen.height * 3 >> 1), this.screenHeight - (MenuScreen.height * 3 >> 1), MenuScreen.height * 3 >> 1, MenuScreen.height * 3 >> 1)) {
                this.flagEy = 1; // Right cell
            }
        }

        // Cleared on every call, so the three-button layout lasts one frame unless bonusShown is
        // set again.
        this.bonusShown = false;

        // Scroll the map
        if (touchEnabled && highlight) {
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
                deltaX = clampDelta((short) deltaX, borderStyle);
                cameraX += deltaX;
                deltaY = clampDelta((short) deltaY, borderStyle);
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
                    if ((actionpack = actor.onRight()) == "muz++") {
                        // The energy cap of 10 keeps the volume at 100 or less; the second check
                        // caps the volume again on its own.
                        if (energy < 10) {
                            energy++;
                        }
                        SoundManager.volume = energy * 10;
                        if (SoundManager.volume > 100) {
                            SoundManager.volume = 100;
                        }
                        SoundManager.applyVolume();
                    }
                    if (actionpack == "graph++" && baseMode < (bgFallback - 1)) {
                        baseMode++;
                    }
                    // bgType climbs to 3 and hasBackground follows it; this case returns without
                    // reaching the break.
                    if (actionpack == "dialog++") {
                        if (bgType < 3) {
                            bgType++;
                        }
                        hasBackground = bgType != 0;
                        return;
                    }
                    break;
                }

            case 1:
                // A free-camera step is goalX × speedMul; half of a 20 px tile with speedMul 2
                // moves 20 px. Only the right edge can be crossed, so only it is clamped.
                if (highlight) {
                    cameraX += goalX * speedMul;
                    if (cameraX > mapPixelWidth - this.screenWidth) {
                        cameraX = (short) (mapPixelWidth - this.screenWidth);
                    }
                    // Puts the player at the view centre so it travels with the camera.
                    if (pulling) {
                        sprites[0].posX = (short) (cameraX + (this.screenWidth >> 1));
                        sprites[0].posY = (short) (cameraY + (screenHeight >> 1));
                    }
                    return;
                }
                if (!hardMode) {
                    hardMode = true;
                }
                sprites[0].moveRight();
                comboCount = 2;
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
            if (highlight) {
                pulling = false;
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

            highlight = !highlight;
        }
    }

    /**
     * Up step. In state 0 it selects the previous menu entry. In state 1 it pans the free camera
     * up by speedY × speedMul, clamped at 0, or makes the player jump.
     */
    private final void stepUp() {

        switch (state) {

            case 0:
                this.actor.selectPrev();
                return;

            case 1:

                if (highlight) {
                    cameraY -= speedY * speedMul;
                    if (cameraY < 0) {
                        cameraY = 0;
                    }
                    if (pulling) {
                        this.sprites[0].posX = (short) (cameraX + (this.screenWidth >> 1));
                        this.sprites[0].posY = (short) (cameraY + (screenHeight >> 1));
                    }
                    return;
                }
                if (!hardMode) {
                    hardMode = true;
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
        // t0 comes from tileSurfaceY for this cell and point; it is compared with the tile's top
        // below.
        int t0 = this.tileSurfaceY(col, row, x, y);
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
        if (property == 8 && this.blocked) {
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
        short t0 = (short) this.tileSurfaceY(col, row, x, y);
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
        if (count < easeTableLength) {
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
        // It steps while isOpenAt reports the point open; a 16 px shadow runs out after 8 open
        // steps and nothing is drawn.
        for (groundY = y; groundY < bottom && isOpenAt((short) x, (short) groundY, (byte) layer); groundY += stepY) {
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
            for (surfaceY = groundY - (tileSize >> 1); isOpenAt((short) x, (short) surfaceY, (byte) layer) && surfaceY <= mapHeightTiles; surfaceY++) {}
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
     * Vertical camera follow: moves by a quarter of the error beyond camMargin per frame.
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

        int error = targetCam - this.camMargin;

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
                    this.logoImage = AssetLoader.loadImage(data);
                    // A null logo only clears running; the code still goes on to createBackdrop.
                    if (this.logoImage == null) {
                        running = false;
                    }
                    this.logoImage = createBackdrop(this.logoImage);
                    pending = 0;
                    try {
                        // The footer image is optional; a failed load leaves it as it was.
                        this.footerImage = AssetLoader.createImage("ld.png");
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
            int interval = 7000 / ((this.screenWidth >> 2) - progress);
            while (progress < (this.screenWidth >> 2)) {
                waitFrame();
                progress++;
                long tt;
                if ((tt = System.currentTimeMillis()) - t < interval) {
                    try {
                        Thread.sleep(interval - (tt - t));
                    } catch (Exception e1) {
                    }
                }
                t = tt;
            }
            // When the bar has filled, progress jumps to the full screen width.
            progress = this.screenWidth;
            this.footerImage = null;
        } catch (Exception e17) {
        }

        try {
            this.logoImage = null;
            String backgroundFile = "/or.png";
            long t, tt;
            try {
                this.logoImage = AssetLoader.loadImage(backgroundFile);
                // The background is scaled to the screen before the backdrop is built from it.
                this.logoImage = AssetLoader.scale(this.logoImage, this.screenWidth, this.screenHeight);
                this.logoImage = createBackdrop(this.logoImage);

                bannerDX = 0;
                bannerDY = 0;
                bannerImage = AssetLoader.loadImage("/or_f.png");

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
                    this.lastTime = System.currentTimeMillis();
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
                this.lastTime = System.currentTimeMillis();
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
     * Records the result of an input and updates the counters once.
     */
    final void recordInput(int timer) {
        // Only the first nonzero timer is kept until something else clears bonusDelay.
        if (bonusDelay == 0) {
            bonusDelay = (byte) timer;
        }
        // blinkFlag makes the count happen once: a negative delay raises counters[4] and negCount,
        // a positive one counters[3], and zero neither.
        if (blinkFlag) {
            blinkFlag = false;
            if (bonusDelay < 0) {
                counters[4]++;
                negCount++;
            }
            if (bonusDelay > 0) {
                counters[3]++;
            }
        }
    }
}
