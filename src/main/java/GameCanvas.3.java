/*
 * Loads a game screen's assets and runs a timed text bar. initResources probes which resource
 * files exist and sets the feature flags, tile size, dialog tables and lookup tables that the
 * other loaders read, so it must run before them. The loaders then read their data: level grids
 * from byte files, a background that steps down to cheaper modes on failure, per-unit images with
 * one retry, fonts sized by screen width, and a list of randomly placed effects near the first
 * sprite. updateDialog2 is called repeatedly; it counts a delay, picks and wraps one line of text,
 * and once the bar reaches phase 3 it pauses and resets for the next round.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends ScreenCanvas implements Runnable{
	final short screenHeight;
	String message;
	String hintText;
	static boolean soundOn;
	final short screenWidth;
	short state;
	byte mode;
	byte lastStep;
	byte speed;
	Image background;
	byte audioState;
	short barHeight;
	byte barPhase;
	short barStep;
	short barLimit;
	String[] dialogLines;
	boolean hasSound;
	short cursorX;
	short cursorY;
	boolean pointerDown;
	boolean complete;
	boolean hasDialog;
	boolean finished;
	boolean bonusEnabled;
	byte animFrame;
	boolean compact;
	boolean hardMode;
	boolean compact2;
	Image backdrop;
	TextFont font;
	TextFont dialogFont;
	/**
	 * Static, so every instance shares it; initFonts sets it to the default font's line spacing
	 * only for screen widths 176 to 239.
	 */
	static int baselineOffset;
	boolean dialogActive;
	byte baseMode;
	byte bgFallback;
	byte cc2Rows;
	byte llRows;
	byte obgRows;
	Image[] tileImages;
	Image[] tileImagesB;
	byte margin;
	boolean hasC4;
	boolean hasMua25;
	boolean hasU13;
	boolean hasU10;
	boolean hasC3;
	boolean hasU8;
	boolean hasU20;
	boolean hasU17;
	boolean allowAll;
	boolean hasEnemies;
	boolean hasU24;
	boolean hasU23;
	boolean hasU22;
	byte levelIndex;
	short introTimer;
	byte bonusDelay;
	byte lifeCount;
	byte levelCount2;
	boolean rightDone;
	boolean leftDone;
	boolean hasOverlay;
	byte musicState;
	/**
	 * Seven rows by one column per effect: rows 0 and 1 hold a position, row 6 a kind code from 13
	 * upward, and rows 2 to 5 per-effect values set in initSprites.
	 */
	short[][] effectTable;
	short[][] frameTable;
	short[][] levelLayoutB;
	short[][] tileProps;
	boolean[] flags;
	boolean bgLoaded;
	short[][] hudLayout;
	short[][] enemyData;
	short[][] backData;
	short[][] mapData;
	short[][] animFrames;
	byte[] randomBytes;
	byte[] scriptBytes;
	/**
	 * Indexed by divisor; entry 0 is never filled and stays 0.
	 */
	int[] easeTable;
	short lodThreshold;
	Actor[] sprites;
	byte bgVariant;
	short tileWidth;
	byte laneIndex;
	boolean altText;
	int barWidth;
	int barOffset;
	boolean initialized;
	short camMarginX;
	boolean musicOn;
	boolean hasMusicMid;
	boolean hasMusicTrack;
	int dialogSize;
	boolean isWaiting;
	String[][] lstrRecords;
	String[][] dialogText;
	byte dialogCol;
	String[][] st0Text;
	String[][] st1Text;
	String[] labels;
	byte tileSize;
	byte rowHeight;
	
	/**
	 * Each call makes one step; the delay, the text choice and the reset all depend on introTimer,
	 * barPhase and barHeight keeping their values between calls.
	 */
	private void updateDialog2() {
		// With bonusDelay at -1 the countdown is skipped: the calling thread blocks for 1.5 s and
		// the text is chosen in this same call.
		if (introTimer < 11 && bonusDelay == -1) {
			try {
				Thread.sleep(1500);
			} catch (Exception ex) {
			}
			introTimer = 11;
		}
		// Otherwise introTimer rises by one per call, so starting from 0 the text is chosen on the
		// twelfth call.
		if (introTimer < 11) {
			introTimer = (short) (introTimer + 1);
			return;
		} 
		String s = null;
		// A new line is picked only while the bar is idle; setting barHeight to 1 below stops this
		// block from running again until the reset.
		if (barPhase == 0 && barHeight == 0) {
			if (bonusDelay < 0) {
				byte bonusGid = 0;
				// If several sprites are in state 21 or 23, the one with the highest index
				// supplies the kind.
				for (int i = 1; i < sprites.length; i++) {
					if (sprites[i].state == 21 || sprites[i].state == 23)
						bonusGid = sprites[i].kind;
				}
				if (bonusGid != 0) {
					// every fourth line of table 76 belongs to this bonus kind
					int[] candidates = new int[20];
					int count = 0;
					// Starts at dialogCol + kind - 2, with 22 more taken off for kind 26, and
					// steps by 4; e.g. dialogCol 1 and kind 3 give indices 2, 6, 10 and so on.
					for (int i = dialogCol + bonusGid - (bonusGid == 26 ? 22 : 0) - 2; i < dialogText[76].length; i += 4) {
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
			dialogLines = Resources.loader.wrapText(s, font, screenWidth - margin * 2, true);
			dialogActive = true;
			barHeight = 1;
			// Centres the text block vertically: with a 320 px screen, 16 px font and 3 lines the
			// limit is 160 - 24 - margin.
			barLimit = (short) ((screenHeight >> 1) - (font.getHeight() * dialogLines.length >> 1) - margin);
		}
		// Phase 3 is reached outside this method; the pause is 1 s plus 100 ms per line, so 3
		// lines block for 1.3 s.
		if (barPhase == 3) {
			try {
				Thread.sleep(1000 + 100 * dialogLines.length);
			} catch (Exception ex) {
			}
			isWaiting = true;
			// The sign of bonusDelay decides which side is marked done; at zero, neither is.
			if (bonusDelay < 0)
				leftDone = true;
			if (bonusDelay > 0)
				rightDone = true;
			altText = true;
			barPhase = 0;
			barHeight = 0;
			dialogActive = false;
			barStep = 0;
			// Clearing introTimer restarts the countdown, so the next line waits another eleven
			// calls.
			introTimer = 0;
		}
	}
	
	/**
	 * Mode 1 draws a gradient strip and mode 2 loads an image. If either fails, the method calls
	 * itself one mode lower and records the failing mode in bgFallback. Mode 0 ends the descent,
	 * so the recursion runs at most three times.
	 */
	private void loadBackground() {
		background = null;
		bgVariant = (byte) (compact2 ? 1 : 0);
		try
		{
			// The inner try catches OutOfMemoryError, which is not an Exception, and the outer one
			// catches everything else; both leave background null, which triggers the fallback.
			try
			{
				if (baseMode == 1)	{
					// Only one eighth of the screen width, e.g. 30 px on a 240 px screen, at full
					// height.
					Image tmpBg = Image.createImage(screenWidth >> 3, screenHeight);
					Graphics tmpGraphics = tmpBg.getGraphics();
					if (bgVariant == 1) {
						drawGradientBar(tmpGraphics, 0, 0, tmpBg.getWidth(), tmpBg.getHeight(), 2, 0x10, 0, 0, 0x0f, 0x1d, 0x3f, 28);
					} else {
						drawGradientBar(tmpGraphics, 0, 0, tmpBg.getWidth(), tmpBg.getHeight(), 2, 0x00, 0x8f, 0xff, 0x00, 0xff, 0xea, 28);
					}
					background = tmpBg;
				}
				if (baseMode == 2) {
					background = Resources.readImage("/bg" + bgVariant + ".png");
					background = createBackdrop(background);
				}
			} catch (OutOfMemoryError ex) {}
		} catch (Exception ex) {}
		// fall back to a cheaper background mode when loading failed
		if (background == null && baseMode > 0) {
			bgFallback = baseMode;
			baseMode = (byte) (baseMode - 1);
			loadBackground();
		}
		// True only when the descent ended at mode 0, that is, with no background image.
		bgLoaded = (baseMode == 0);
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
		hardMode = true;
		if (laneIndex < 3 && !compact2) {
			compact = true;
			hardMode = false;
			small = (byte)cnt;
		}
		if (enemyData != null && enemyData[0].length > 0)
			medium = (byte)cnt;
		// Any spare room up to maxStars is filled with a random number of extra effects.
		if (maxStars - small - medium > 0)
			big = (byte)randomBelow(maxStars - small - medium);
		cnt = small + medium + big;
		byte blueCnt = 0;
		byte pinkCnt = 0;
		effectTable = new short[7][cnt];
		for (int i = 0; i < effectTable[0].length; i++) {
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
			effectTable[6][i] = (short) ((compact2 ? 15 : 13) + randomInRange(3));
			// Kinds whose unit image is missing are replaced: above 15 needs u13, below 15 needs
			// u8, and exactly 15 needs u10.
			if (!hasU13 && effectTable[6][i] > 15) {
				effectTable[6][i] = small13;
			}
			if (!hasU8 && effectTable[6][i] < 15) {
				effectTable[6][i] = small13;
			}
			if (!hasU10 && effectTable[6][i] == 15) {
				effectTable[6][i] = small13;
			}
			// Positions are set only when all three images exist; otherwise rows 0 and 1 stay 0.
			if (hasU8 && hasU10 && hasU13) {
				if (compact && effectTable[6][i] != 15
						&& effectTable[6][i] != 16
						&& effectTable[6][i] != 17) {
					int halfWidth = sprites[0].width >> 1;
					effectTable[0][i] = (short) (sprites[0].posX
							- halfWidth + randomInRange(halfWidth * 2));
					effectTable[1][i] = (short) (sprites[0].posY
							- halfWidth + randomInRange(halfWidth * 2));
				} else {
					effectTable[0][i] = (short) (sprites[0].posX
							- screenWidth + randomInRange(screenWidth * 2));
					effectTable[1][i] = (short) (sprites[0].posY
							- screenHeight + randomInRange(screenHeight * 2));
				}

			}
			if (effectTable[6][i] == 15) {
				blueCnt = (byte)(blueCnt + 1);
			} else {
				pinkCnt = (byte)(pinkCnt + 1);
			}
			if (effectTable[6][i] == 15) {
				// Row 2 depends on the index quarter; e.g. with cnt 8, kind 15 gives 1 for i 0 to
				// 1, 5 for i 2 to 3 and 7 for i 4 to 7.
				if (i >= cnt >> 2) {
					if (i < cnt >> 1) {
						effectTable[2][i] = 5;
					} else if (i < (cnt >> 1) * 3) {
						effectTable[2][i] = 7;
					} else {
						effectTable[2][i] = 1;
					}
				} else {
					effectTable[2][i] = 1;
				}
			} else if (i < cnt >> 2) {
				effectTable[2][i] = 8;
			} else if (i < cnt >> 1) {
				effectTable[2][i] = 0;
			} else if (i < (cnt >> 1) * 3) {
				effectTable[2][i] = 1;
			} else {
				effectTable[2][i] = 4;
			}

			effectTable[3][i] = (short) (randomInRange(100) < 50 ? 27
					: 7);
			effectTable[4][i] = 0;
			// Effects are grouped by four: i 0 to 3 get 10 and i 4 to 7 get 12.
			effectTable[5][i] = (short) ((i >> 2) * 2 + 10);
		}
		// make sure the reserved counts of each kind are present
		if (blueCnt < medium) {
			for (int i = 0; i < effectTable[0].length
					&& blueCnt < medium; i++) {
				if (effectTable[6][i] != 15) {
					effectTable[6][i] = 15;
					blueCnt = (byte)(blueCnt + 1);
				}
			}
		}
		if (pinkCnt < small) {
			// Scans from the end, so the entries changed to kind 15 near the front are mostly left
			// alone.
			for (int i = effectTable[0].length - 1; i >= 0
					&& pinkCnt < small; i--) {
				if (effectTable[6][i] != 13
						&& effectTable[6][i] != 14) {
					effectTable[6][i] = (short) (randomBelow(100) < 50 ? 13
							: 14);
					pinkCnt = (byte)(pinkCnt + 1);
				}
			}
		}
	} else
		effectTable = null;
}

/**
 * Each file becomes a grid with a fixed row count and length / rows columns; e.g. a 4800-byte
 * ca.png gives 24 x 200. A failed read only sets message and loading goes on.
 */
private void loadLevelData() {
	int pw = 0;
	byte[] tmpData = null;
	tmpData = Resources.loader.readBytes("ca.png", -1);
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
	tmpData = Resources.loader.readBytes("cah.png", -1);
	pw = tmpData.length / 42;
	levelLayoutB = null;
	levelLayoutB = new short[42][pw];
	ro = fillGrid(42, pw, tmpData, levelLayoutB, 2);
	if (!ro)
		message = "Error read Level!!!";
	if (tileSize == 40) {
		for (int i = 0; i < levelLayoutB[0].length; i++) {
			for (int n = 0; n < levelLayoutB.length; n += 3)
				if (levelLayoutB[n + 1][i] < -5)
					levelLayoutB[n + 1][i] += 255;

		}

		for (int i = 39; i <= 42; i++)
			levelLayoutB[4][i] = -258;

	}
	if (tileSize != 40) {
		for (int i = 0; i < levelLayoutB[0].length; i++) {
			for (int n = 0; n < levelLayoutB.length; n += 3) {
				levelLayoutB[n][i] = (short)scaleByDisplay(levelLayoutB[n][i]);
				levelLayoutB[n + 1][i] = (short)scaleByDisplay(levelLayoutB[n + 1][i]);
			}

		}

	}
	tmpData = Resources.loader.readBytes("cu2.png", -1);
	pw = tmpData.length / 7;
	hudLayout = null;
	hudLayout = new short[7][pw];
	ro = fillGrid(7, pw, tmpData, hudLayout, 0);
	if (!ro)
		message = "Error read Level!!!";	
	for (int i = 0; i < hudLayout.length; i++) {
		hudLayout[4][i] = (short)scaleByDisplay(hudLayout[4][i]);
		hudLayout[5][i] = (short)scaleByDisplay(hudLayout[5][i]);

	}

	// Without u25, column 160 is moved down and copied to columns 249 and 192, and each copy is
	// then shifted by 5 and -11 units.
	if (!hasMua25) { 
		hudLayout[5][160] += toScreenUnit(20);
		for (int i = 0; i < hudLayout.length; i++) {
			hudLayout[i][249] = hudLayout[i][160];
			hudLayout[i][192] = hudLayout[i][160];
		}

		hudLayout[4][249] += toScreenUnit(5);
		hudLayout[5][249] += toScreenUnit(-11);
		hudLayout[4][192] += toScreenUnit(5);
		hudLayout[5][192] += toScreenUnit(-11);
	}
	tmpData = Resources.loader.readBytes("mua.png", -1);
	pw = tmpData.length / 41;
	animFrames = null;
	animFrames = new short[41][pw];
	ro = fillGrid(41, pw, tmpData, animFrames, 1);
	if (!ro)
		message = "Error read Level!!!";

    // Applied before conversion, so the -2 is in source units.
    if (soundOn) {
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
	tmpData = Resources.loader.readBytes("ll" + levelIndex + ".png", -1);
	// Byte 2 of the raw file selects the background variant and is read before the grid is built.
	bgVariant = tmpData[2];
	int pw = tmpData.length / llRows;
	mapData = null;
	mapData = new short[llRows][pw];
	boolean ro = fillGrid(llRows, pw, tmpData, mapData, 0);
	if (!ro)
		message = "Error read Level!!!";
	// backData and tileProps are read only once and reused for every level.
	if (backData == null) {
		tmpData = Resources.loader.readBytes("obg0.png", -1);
		pw = tmpData.length / obgRows;
		backData = null;
		backData = new short[obgRows][pw];
		ro = fillGrid(obgRows, pw, tmpData, backData, 5);
		if (!ro)
			message = "Error read Level!!!";
	}
	if (tileProps == null) {
		tmpData = Resources.loader.readBytes("cc2_0.png", -1);
		pw = tmpData.length / cc2Rows;
		tileProps = null;
		tileProps = new short[cc2Rows][pw];
		ro = fillGrid(cc2Rows, pw, tmpData, tileProps, 3);
		if (!ro)
			message = "Error read Level!!!";
		// When neither u9 nor c12 exists, each entry flagged 1 in row 9 takes column 72's row 6
		// value and loses its flag.
		if (Resources.loader.resourceSize("u9.png") <= 0
				&& Resources.loader.resourceSize("c12.png") <= 0) {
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
	if (tileImages == null) {
		tileImages = new Image[28];
	}
	if (tileImagesB == null) {
		tileImagesB = new Image[28];
	}
	int i = 0;
	// Each of the 28 slots gets up to two attempts; a retry happens while the main image is
	// missing, or while the derived tile is missing for any slot other than 8 and 9.
	for (byte ns = 0; ns < 28; ns++) {
		i = 0;
		do {
			try {
				try {
					tileImages[ns] = Resources.loadImage("/u" + ns + ".png");
					Image image = tileImages[ns];
					if (ns != 6 && ns != 11 && ns != 15) {
						tileImagesB[ns] = ScreenCanvas.loadTile(image, ns);
					}
				} catch (OutOfMemoryError ex) {
				}
			} catch (Exception ex) {
			}
			i++;
		} while ((tileImages[ns] == null
			|| tileImagesB[ns] == null && ns != 8 && ns != 9)
			&& i < 2);
	}
}

private void initFonts() {
	initPointerSupport();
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
		if (Resources.loader.resourceSize("cf1") > 0
			&& Resources.loader.resourceSize("fnt1") > 0) {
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
		baselineOffset = font.lineSpacing;
}

private void initResources() {
lifeCount = -1;
musicState = 1;
// Resolved only once: any non-zero audioState is kept.
if (audioState == 0) {
	if (Resources.loader.resourceSize("m6.png") <= 0)
		audioState = 1;
	else
		audioState = -1;
}
Image tmpImage = null;
try {
	tmpImage = Resources.loadImage("c0.png");
} catch (Exception ex) {
}
// The width of c0 sets the tile size: 200 or more gives 40, 130 or more gives 26, and otherwise
// the current tileSize is kept.
if (tmpImage.getWidth() >= 200) {
	tileSize = 40;
	rowHeight = tileSize;
	dialogSize = 40;
} else if (tmpImage.getWidth() >= 130) {
	tileSize = 26;
	rowHeight = tileSize;
	dialogSize = 26;
} else {
	dialogSize = tileSize;
	}
hasC4 = Resources.loader.resourceSize("c4.png") > 0;
hasU8 = Resources.loader.resourceSize("u8.png") > 0;
hasU10 = Resources.loader.resourceSize("u10.png") > 0;
hasEnemies = Resources.loader.resourceSize("u12.png") > 0;
hasU13 = Resources.loader.resourceSize("u13.png") > 0;
hasU17 = Resources.loader.resourceSize("u17.png") > 0;
hasU20 = Resources.loader.resourceSize("u20.png") > 0;
hasU22 = Resources.loader.resourceSize("u22.png") > 0;
hasU23 = Resources.loader.resourceSize("u23.png") > 0;
hasU24 = Resources.loader.resourceSize("u24.png") > 0;
hasMua25 = Resources.loader.resourceSize("u25.png") > 0;
allowAll = Resources.loader.resourceSize("c5.png") > 0;
hasC3 = Resources.loader.resourceSize("c3.png") > 0;
// If any of these images is missing, the background is forced to mode 0 with fallback 1.
if (!hasC4 || !hasU8 || !hasU10 || !hasEnemies || !hasU13
	|| !allowAll) {
		bgFallback = 1;
		baseMode = 0;
}
initialized = true;
finished = Resources.loader.resourceSize("u4.png") > 0;
Resources.loader.resourceSize("u5.png");
camMarginX = (short) (screenWidth >= 170 ? 2 : 1);
hasMusicMid = false;
hasMusicMid = Resources.loader.resourceSize("mm0.mid") > 0 ? true : false;
if (!hasMusicMid)
	hasMusicMid = Resources.loader.resourceSize("mm0.amr") > 0 ? true : false;
hasMusicTrack = false;
// Checks tracks 0 to 10 except 3 and 4, in .mid then .amr form, and stops at the first one found.
for (int i = 0; i < 11 && !hasMusicTrack; i++) {
	if (i == 3 || i == 4)
		continue;
	if (Resources.loader.resourceSize(i + ".mid") > 0)
		hasMusicTrack = true;
	else if (Resources.loader.resourceSize(i + ".amr") > 0)
		hasMusicTrack = true;
}
bonusEnabled = hasMusicMid || hasMusicTrack;
// musicOn is set only when setting 20 is not 31.
if (Resources.settings[20] != 31) {
	musicOn = !hasMusicTrack || hasMusicMid;
}
lstrRecords = Resources.loader.readTable("lstr.png");
st1Text = Resources.loader.readTable("st1");
st0Text = Resources.loader.readTable("st0");
setProgress(2);
try {

    barOffset = 0;
    barWidth = 30;
    dialogText = parseRecords(Resources.loader.readText("tlk0.png"), true);
} catch (Exception ex) {
}
if (dialogText != null) {
	// dialogCol is 1 when table 0 has more than one entry; text lookups in updateDialog2 are
	// offset by it.
	if (dialogText[0].length <= 1)
		dialogCol = 0;
	else
		dialogCol = 1;
	String npctext[][] = null;
	if (dialogText == null)
		hasDialog = false;
	else if (Resources.loader.resourceSize("tlk2.png") > 0) {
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
				npctext = parseRecords(Resources.loader.readText("tlk" + n + ".png"), true);
				if (npctext != null) {

					// Each row keeps its base lines first and appends the tlk lines after them, so
					// indices computed from dialogCol still point at base text.
					String text[][] = new String[dialogText.length][];
					for (int j = 0; j < npctext.length || j < dialogText.length; j++) {
						text[j] = new String[(npctext.length > j ? npctext[j].length : 0) + dialogText[j].length];
						for (int i = 0; i < dialogText[j].length; i++)
							text[j][i] = dialogText[j][i];

						if (j < npctext.length) {
							for (int i = 0; i < npctext[j].length; i++)
								text[j][dialogText[j].length + i] = npctext[j][i];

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
			npctext = parseRecords(Resources.loader.readText("tlk1.png"), true);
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
	tmpData = Resources.loader.readBytes("vt.png", -1);
	scriptBytes = Resources.loader.readBytes("vs.png", -1);
	// Entries come from vt.png; rows other than 0 with no line at dialogCol get 0, and positions
	// past vt's length get 100. E.g. vt with 5 bytes and 8 rows fills entries 5 to 7 with 100.
	randomBytes = new byte[Math.max(tmpData.length,	dialogText.length)];
	for (int j = 0; j < randomBytes.length; j++)
		if (j < tmpData.length) {
			if (j != 0 && dialogText[j].length <= dialogCol) {
				randomBytes[j] = 0;
			} else {
				randomBytes[j] = tmpData[j];
			}
		} else {
			randomBytes[j] = 100;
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
for (levelCount2 = 0; Resources.loader
		.resourceSize("ll" + (levelCount2 + 1) + ".png") > 0; levelCount2++);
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
	
}
