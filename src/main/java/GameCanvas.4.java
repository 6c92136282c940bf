/*
 * Turns a level's packed map records and save bytes into a playable level, one loading step at a
 * time. advanceState walks state from 101 to 111, each step spaced by time: buildTiles expands
 * mapData into tile layers, item, coin, spawner and hazard tables plus an objects list;
 * buildSprites turns objects into Actor instances; loadSaveState then replays saved progress onto
 * animTable and sprites before state becomes 1. updateLoading keeps screen images in step with
 * state, loading them during loading and dropping them once state falls below 100. Save fields are
 * read from Storage.saveData only when a marker byte equals 31. The image loaders return null
 * instead of throwing on errors or OutOfMemoryError.
 */
import javax.microedition.lcdui.Image;

public final class GameCanvas extends ScreenCanvas implements Runnable {
    final short screenHeight;
    String message;
    static boolean soundOn;
    final short screenWidth;
    static boolean active;
    short state;
    int score;
    int timer;
    byte menuIndex;
    byte cursor;
    byte option;
    byte selectedItem;
    byte direction;
    byte frame;
    byte animStep;
    short targetX;
    short targetY;
    String[] menuItems;
    boolean visible;
    boolean loaded;
    byte language;
    boolean inputLocked;
    boolean vibrationOn;
    boolean showHints;
    boolean blinkOn;
    boolean hasBackground;
    boolean paused;
    boolean hardMode;
    boolean dropPending;
    boolean bossMode;
    boolean fastMode;
    boolean transitionPending;
    boolean finished;
    byte keyCount;
    byte chainLength;
    boolean dirtyFlag;
    boolean bonusEnabled;
    boolean overlayShown;
    Image headerImage;
    Image imageBuffer;
    short anchorX;
    boolean alternateSet;
    Image backdrop;
    /**
     * Shared reference used by updateLoading to call pauseBriefly.
     */
    static GameCanvas instance;
    byte baseMode;
    byte bgFallback;
    byte currentMode;
    Image[] hudImages;
    Image[] tileImages;
    Image backgroundImage;
    boolean showDecals;
    boolean hideIconThree;
    boolean showIconFive;
    boolean hasEnemies;
    /**
     * Reset to 0 by startLevel when a save-and-transition starts.
     */
    int levelTimer;
    byte levelIndex;
    byte startedLevel;
    byte levelCount;
    byte activeSlot;
    byte weapon;
    boolean hasOverlay;
    boolean needsRebuild;
    boolean failed;
    /**
     * Indexed [column][row] in buildTiles (sized mapCols by mapRows); zero cells are left empty by
     * the block stamping.
     */
    short[][] tileMap;
    short[][] decals;
    short[][] effectTable;
    short[][] tileProps;
    boolean[] flags;
    /**
     * Five 5x5 tile patterns copied from backData columns 380 to 404 before backData is released.
     */
    short[][][] patterns;
    byte drift;
    byte driftStep;
    /**
     * Six rows per hazard: x, y, a 0/1 choice, 27 or 7, a zero field and a start value of 5 or
     * more; trimmed to the number actually placed.
     */
    short[][] hazardData;
    short[] hazardTimers;
    short[] hazardLinks;
    /**
     * Six rows per spawner built from map types 220/221: x and y in pixels, +1 for 220 or -1 for
     * 221, then 7, 0 and 30.
     */
    short[][] spawners;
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
    short[][] animTable;
    short[][] coins;
    byte[] switchIds;
    short[][] decorTable;
    short mapCols;
    short mapRows;
    /**
     * 16.16 reciprocal of tileSize set at step 101, e.g. tileSize 16 gives 65536 / 16 = 4096;
     * scaleY does the same for rowHeight.
     */
    int scaleX;
    int scaleY;
    Actor[] sprites;
    byte spriteCount;
    MenuScreen menuOverlay;
    int moveDelay;
    boolean ended;
    short health;
    byte stage;
    int cameraTimer;
    boolean cleared;
    byte retryCount;
    static boolean audioEnabled;
    byte bgType;
    byte ammo;
    byte bonusCount;
    short bonusStep;
    static boolean saveEnabled;
    boolean musicOn;
    short[] counters;
    int energy;
    String[] labels;
    /**
     * Time of the previous loading step; 0 means no step has run yet.
     */
    long lastFrameMillis;
    byte lives;
    static boolean headerFlag;
    short cameraX;
    /**
     * Map width in pixels, mapCols times tileSize; used with screenWidth to clamp cameraX.
     */
    short mapPixelWidth;
    byte tileSize;
    short goalX;
    short cameraY;
    /**
     * Map height in pixels, mapRows times rowHeight, used to clamp cameraY and to bound the hazard
     * ground search.
     */
    short mapHeightTiles;
    byte rowHeight;

    // Restores collected items, actor positions and player stats from the save block of this level.
    private void loadSaveState() {
        try {
            // The block applies only if its marker byte is 31 and it was written for the current
            // levelIndex; otherwise nothing changes.
            if (Storage.saveData[34] == 31 && levelIndex == Storage.saveData[35]) {
                int i1, i4;
                // Counts are stored as signed bytes, so a negative value is read back as unsigned,
                // e.g. -56 becomes 200.
                if ((i1 = Storage.saveData[36]) < 0) {
                    i1 += 256;
                }
                for (i4 = 0; i4 < i1; i4++) {
                    // Each listed index names an animTable item; a positive kind is negated to
                    // mark it taken, and one already negative is left alone.
                    if (Storage.saveData[37 + i4] < animTable[2].length && animTable[2][Storage.saveData[37 + i4]] > 0) {
                        animTable[2][Storage.saveData[37 + i4]] -= animTable[2][Storage.saveData[37 + i4]] * 2;
                    }
                }
                if ((i1 = Storage.saveData[136]) < 0) {
                    i1 += 256;
                }
                // The count at 136 is in bytes, not actors: each record is eight bytes (actor
                // index, x high, x low, y high, y low, facing, disabledTimer, knockbackTimer), and
                // the body advances i4 seven times besides the loop step.
                for (i4 = 0; i4 < i1; i4++) {
                    if (Storage.saveData[137 + i4] < sprites.length) {
                        Actor e1 = sprites[Storage.saveData[137 + i4]];
                        i4++;
                        // Coordinates are rebuilt as high byte times 32 plus low byte, e.g. high 3
                        // and low 10 give 96 + 10 = 106.
                        e1.posX = (short) (Storage.saveData[137 + i4] << 5);
                        i4++;
                        if (e1.posX < 0) {
                            e1.posX += 256;
                        }
                        e1.posX += (short) Storage.saveData[137 + i4];
                        i4++;
                        e1.posY = (short) (Storage.saveData[137 + i4] << 5);
                        i4++;
                        if (e1.posY < 0) {
                            e1.posY += 256;
                        }
                        e1.posY += (short) Storage.saveData[137 + i4];
                        i4++;
                        e1.facingLeft = Storage.saveData[137 + i4] != 0;
                        i4++;
                        e1.disabledTimer = Storage.saveData[137 + i4];
                        i4++;
                        e1.knockbackTimer = Storage.saveData[137 + i4];
                    }
                }
                lives = Storage.saveData[387];
                // Health is saved divided by four with its sign kept, so a stored 25 restores 100
                // and -5 restores -20.
                health = (short) ((Math.abs(Storage.saveData[388]) << 2) * (Storage.saveData[388] < 0 ? -1 : 1));
                ammo = Storage.saveData[389];
                sprites[0].state = (short) Storage.saveData[390];
                weapon = Storage.saveData[391];
                stage = Storage.saveData[392];
                bonusCount = Storage.saveData[393];
                // Needs stage to be set first, since it is passed in along with the flag byte at
                // 394.
                resetStage(stage, Storage.saveData[394] == 1);
                keyCount = Storage.saveData[395];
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
            Storage.saveData[34] = 0;
            Storage.saveDirty = true;
            Storage.writeSave();
            failed = true;
            state = 100;
            return;
        }
    }

    /**
     * Returns the saved level index, or -1 when the save block marker is not 31.
     */
    public static byte readSaveSlot() {
        if (Storage.saveData[34] != 31) {
            return (byte) -1;
        }
        return Storage.saveData[35];
    }

    private final void updateLoading() {
        // Runs once after step 107 sets chainLength to 1: only while playing (state 1) with no
        // tile image and no menu overlay, and it resets chainLength so it does not repeat.
        if (chainLength > 0 && state == 1 && tileImages[0] == null && menuOverlay == null) {
            instance.pauseBriefly();
            if (hasOverlay) {
                loadBackground();
            }
            chainLength = 0;
        }
        if (currentMode != baseMode) {
            applyImageMode();
        }
        // Preloads the scaled backdrop while the "st0" menu shows; each failed try uses up one of
        // retryCount, so at most that many attempts are made.
        if (menuOverlay != null && menuOverlay.screenId == "st0" && menuOverlay.menuId != 30 && hasOverlay && backdrop == null && retryCount > 0) {
            backdrop = loadScaledImage("or.png", true);
            if (backdrop == null) {
                retryCount = (byte) (retryCount - 1);
            }
        }
        // Only during the first loading step are the level screen images loaded; failures of any
        // kind leave the images as they are.
        if (state == 101) {
            try {
                try {
                    backgroundImage = Storage.readImage("/l.png");
                    if (hasOverlay) {
                        byte n2;
                        // Counts how many numbered images /l1.png, /l2.png ... exist, stopping at
                        // the first missing one or after levelCount; the empty body is intended.
                        for (n2 = 1; n2 <= levelCount && Storage.resources.sizeOf(new StringBuffer().append("/l").append(n2).append(".png").toString()) > 0; n2 = (byte) (n2 + 1)) {
                        }
                        n2 = (byte) (n2 - 1);
                        byte i2 = levelIndex;
                        if (n2 > 0) {
                            // Wraps levelIndex into the found range by repeated subtraction, e.g.
                            // with 3 images, level 7 becomes 4 and then 1, loading /l1.png.
                            while (i2 > n2) {
                                i2 -= n2;
                            }
                            if (i2 < 0) {
                                i2 = 0;
                            }
                            try {
                                headerImage = Storage.readImage(new StringBuffer().append("/l").append(i2).append(".png").toString());
                            } catch (Exception e3) {
                            }
                        }
                        if (Storage.resources.sizeOf("fl.png") > 0 || Storage.resources.sizeOf("fl.jpg") > 0) {
                            clearLevel();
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
        if (state >= 101 && backgroundImage == null) {
            try {
                try {
                    backgroundImage = Storage.readImage("/l.png");
                } catch (OutOfMemoryError e6) {
                }
            } catch (Exception e7) {
            }
        }
        // Back below state 100 the loading-screen images are dropped so their memory can be
        // reclaimed.
        if (state < 100 && (headerImage != null || backgroundImage != null || imageBuffer != null)) {
            headerImage = null;
            backgroundImage = null;
            imageBuffer = null;
        }
    }

    /**
     * Reads through Storage.readImage, adding a leading slash when missing and optionally passing
     * the image through createBackdrop; returns null on any exception or OutOfMemoryError.
     */
    private Image loadImage(String path, boolean scaled) {
        Image image = null;
        try {
            try {
                if (path.startsWith("/")) {
                    image = Storage.readImage(path);
                } else {
                    image = Storage.readImage("/" + path);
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
                    image = Storage.createImage(path);
                } else {
                    image = Storage.createImage("/" + path);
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
                    i = Storage.createImage(path);
                } else {
                    i = Storage.createImage("/" + path);
                }
                if (scaled) {
                    i = createBackdrop(i);
                }
                i = Storage.scaleImage(i, screenWidth, screenHeight);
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
                currentMode = baseMode;
                moveDelay = 0;
                ended = false;
                // rowHeight and tileSize must be nonzero here, or the division throws.
                scaleY = 65536 / rowHeight;
                scaleX = 65536 / tileSize;
                bonusStep = (short) tileSize;
                menuOverlay = null;
                return;
            case 102:
                clearLevel();
                return;
            case 103:
                loadStageData();
                prepareStage();
                return;
            case 104:
                // Must follow step 103 and precede 106: it fills objects and animTable from
                // mapData, and buildSprites reads objects.
                buildTiles();
                Storage.saveDirty = true;
                Storage.writeSave();
                finishTileSetup();
                return;
            case 105:
                loadImages();
                return;
            case 106:
                prepareSprites();
                buildSprites();
                finishSprites();
                return;
            case 107:
                cameraTimer = 0;
                resetRound();
                startedLevel = levelIndex;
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
                dirtyFlag = false;
                for (byte i = 0; i < counters.length; i++) {
                    counters[i] = 0;
                }
                // Saved progress is replayed last, because it needs both animTable from step 104
                // and sprites from step 106.
                if (needsRebuild) {
                    loadSaveState();
                    needsRebuild = false;
                }
                if (saveEnabled && audioEnabled) {
                    showScreen(levelIndex);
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
                spriteCount = (byte) (spriteCount + 1);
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
        decorTable = new short[3][10];
        for (int row = 0; row < decorTable.length; row++) {
            for (int col = 0; col < decorTable[row].length; col++) {
                decorTable[row][col] = 0;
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
        spawners = null;
        spawners = new short[6][countEnemies];
        countEnemies = 0;
        objects = null;
        animTable = null;
        coins = null;
        objects = new short[3][countSprites];
        animTable = new short[4][countObjects];
        coins = new short[3][countParticles];
        countParticles = 0;
        countObjects = 0;
        countSprites = 0;
        cleared = true;
        boolean firstDowm = true;
        for (i = 0; i < flags.length; i++) {
            flags[i] = false;
        }
        for (int j = 1; j < totalMapRecords; j++) {
            px = mapData[0][j];
            py = mapData[1][j];
            short type;
            if (((type = mapData[2][j]) == 220 || type == 221) && countEnemies < spawners[0].length) {
                spawners[0][countEnemies] = (short) (px * tileSize);
                spawners[1][countEnemies] = (short) (py * tileSize);
                spawners[2][countEnemies] = (short) (type == 220 ? 1 : -1);
                spawners[3][countEnemies] = 7;
                spawners[4][countEnemies] = 0;
                spawners[5][countEnemies] = 30;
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
                coins[0][countParticles] = (short) (px * tileSize);
                coins[1][countParticles] = (short) (py * tileSize);
                coins[2][countParticles] = (short) (type - 77);
                countParticles++;
            } else {
                // Types 82 to 95 stamp decals the same way as tiles, but only when showDecals is
                // set; otherwise the decal layer is dropped.
                if (type >= 82 && type <= 95) {
                    if (showDecals) {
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
                        animTable[0][countObjects] = (short) (px * tileSize);
                        animTable[1][countObjects] = (short) (py * tileSize);
                        animTable[2][countObjects] = (short) (type - 156 + 7);
                        if (animTable[2][countObjects] == 7) {
                            cleared = false;
                        }
                        animTable[3][countObjects] = 0;
                        countObjects++;
                    } else {
                        if (type >= 162 && type <= 171 && isSoftKeyAllowed(type)) {
                            animTable[0][countObjects] = (short) (px * tileSize);
                            animTable[1][countObjects] = (short) (py * tileSize);
                            // Types 167 to 169 sit a quarter tile higher than their cell.
                            if (type >= 167 && type <= 169) {
                                animTable[1][countObjects] = (short) (animTable[1][countObjects] - (tileSize >> 2));
                            }
                            // Types 162 to 171 become kinds 28 to 37; kinds 32 down to 28 set
                            // flags[0] to flags[4].
                            animTable[2][countObjects] = (short) (type - 162 + 28);
                            if (animTable[2][countObjects] == 32) {
                                flags[0] = true;
                            }
                            if (animTable[2][countObjects] == 31) {
                                flags[1] = true;
                            }
                            if (animTable[2][countObjects] == 30) {
                                flags[2] = true;
                            }
                            if (animTable[2][countObjects] == 29) {
                                flags[3] = true;
                            }
                            if (animTable[2][countObjects] == 28) {
                                flags[4] = true;
                            }
                            // A negative type marks an item that is already taken.
                            if ((dropPending && firstDowm && animTable[2][countObjects] == 34) || (hardMode && animTable[2][countObjects] == 28) || (bossMode && animTable[2][countObjects] == 30)) {
                                // Only the first kind 34 item is pre-taken when dropPending is
                                // set, while hardMode and bossMode pre-take every kind 28 or kind
                                // 30 item.
                                if (dropPending && firstDowm && animTable[2][countObjects] == 34) {
                                    firstDowm = false;
                                }
                                animTable[2][countObjects] = (short) (animTable[2][countObjects] - 2 * animTable[2][countObjects]);
                            }
                            animTable[3][countObjects] = 0;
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
        effectTable = null;
        if (hasEnemies) {
            hazardData = new short[6][100];
            countEnemies = 0;
            // Hazard chance per cell in percent: 5, plus randomInRange(30) unless alternateSet,
            // plus randomInRange(20) more once it exceeds 25.
            int f = 5;
            if (!alternateSet) {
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
        menuOverlay = new MenuScreen(screenWidth, screenHeight, str, this);
        // A "st0" menu without bonusEnabled starts the transition at once and never saves.
        if (menuOverlay.screenId == "st0" && !bonusEnabled) {
            transitionPending = true;
            beginTransition();
            return;
        }
        // When saving, progress is written only if saveEnabled, but the transition and levelTimer
        // reset happen either way.
        if (save) {
            if (saveEnabled) {
                saveProgress();
            }
            transitionPending = true;
            beginTransition();
            levelTimer = 0;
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
        if (hudImages == null) {
            hudImages = new Image[17];
        }
        // Slots 0 to 16 are tried, or only 0 to 12 when sound is off; slot 5 needs showIconFive
        // and slot 3 is skipped under hideIconThree.
        for (byte i = 0; i < 17 - (soundOn ? 0 : 4); i++) {
            if ((showIconFive || i != 5) && (!hideIconThree || i != 3)) {
                // With alternateSet, slots 0 to 5 except 3 read files six numbers higher, e.g.
                // slot 4 loads c10.png.
                length = alternateSet && i <= 5 && i != 3 ? 6 : 0;
                byte j = 0;
                do {
                    if (hudImages[i] == null) {
                        // Already loaded slots are kept; slots 0 to 2 go through createBackdrop
                        // only when baseMode is 0.
                        hudImages[i] = loadImage(new StringBuffer().append("c").append(i + length).append(".png").toString(), baseMode == 0 && i <= 2);
                    }
                } while (((j = (byte) (j + 1)) < 2 && hudImages[i] == null) && i < 9);
            }
        }
    }

    private void readHeader() {
        // Without the marker byte 31 at 20, every field keeps its current value.
        if (Storage.saveData[20] != 31) {
            return;
        }
        headerFlag = Storage.saveData[21] == 1;
        levelIndex = Storage.saveData[22];
        activeSlot = Storage.saveData[23];
        bgType = Storage.saveData[24];
        hasBackground = bgType != 0;
        baseMode = Storage.saveData[25];
        // bgFallback becomes 2 when neither bg0.png nor bg0.jpg exists, and is left unchanged
        // otherwise.
        if (Storage.resources.sizeOf("/bg0.png") <= 0 && Storage.resources.sizeOf("/bg0.jpg") <= 0) {
            bgFallback = 2;
        }
        currentMode = baseMode;
        musicOn = Storage.saveData[27] != 0;
        energy = Storage.saveData[28];
    }

    private final void loadTextLines() {
        try {
            String[][] strArr = Storage.resources.readTable("tm.png");
            byte length = 0;
            // First pass counts all cells so labels can be sized before copying.
            for (byte length2 = 0; length2 < strArr.length; length2 = (byte) (length2 + 1)) {
                for (byte length3 = 0; length3 < strArr[length2].length; length3 = (byte) (length3 + 1)) {
                    length = (byte) (length + 1);
                }
            }
            labels = null;
            labels = new String[length];
            byte length5 = 0;
            // Flattens the table row by row, so labels keeps the order rows and cells appear in.
            for (byte length6 = 0; length6 < strArr.length; length6 = (byte) (length6 + 1)) {
                for (byte length7 = 0; length7 < strArr[length6].length; length7 = (byte) (length7 + 1)) {
                    labels[length5] = strArr[length6][length7];
                    length5 = (byte) (length5 + 1);
                }
            }
        } catch (Exception e) {
        }
    }
}
