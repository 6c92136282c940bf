/*
 * Runs the per-frame game logic for a canvas game. updateGame branches on state; in state 1 it
 * runs AI, lane stepping, dialog, enemies, hazards and particles in a fixed order. It then hands
 * actor effects to free Sprite slots, handles level completion by driving the menu through
 * scripted selections, ticks each actor and finally moves the camera. Hazards and roaming movers
 * live in parallel short arrays whose rows hold x, y, direction, animation set, frame and
 * remaining steps. easeTable, which initBuffers extends, serves as a 16.16 reciprocal table when
 * updateDialog picks a weighted random line.
 */
import javax.microedition.lcdui.Image;

public final class GameCanvas extends ScreenCanvas implements Runnable {
	final short screenHeight;
	String message;
	String hintText;
	final short screenWidth;
	static boolean muted;
	short state;
	int tickCount;
	byte keyCode;
	byte actionRepeat;
	byte selection;
	byte actionState;
	/**
	 * Frames left before a held press latch (menu press, goRight, dragging) is cleared outside
	 * state 1; it is reset to 3 whenever nothing is latched.
	 */
	byte moveDir;
	byte lives;
	Image background;
	short bonusStep;
	boolean soundOn;
	byte lastKey;
	boolean gameOver;
	boolean menuVisible;
	boolean levelLoaded;
	boolean hasDialog;
	boolean hasBackground;
	boolean darkLevel;
	boolean extraHazards;
	boolean bossLevel;
	boolean idleFlag;
	byte bgIndex;
	boolean dragging;
	boolean goRight;
	boolean saveLoaded;
	byte attackState;
	boolean showHud;
	boolean vibrate;
	byte holdTimer;
	boolean holding;
	boolean repaintNeeded;
	short anchorX;
	boolean lava2;
	boolean exitRequested;
	boolean overlayEnabled;
	TextFont font;
	boolean pitFlag;
	/**
	 * Half the screen height, used as the vertical offset from cameraY to the screen centre.
	 */
	short far;
	byte flashTimer;
	byte levelIndex;
	byte bossPhase;
	byte exitIndex;
	boolean rightDone;
	byte maxUnlockedLevel;
	boolean leftDone;
	byte slot0;
	boolean paused;
	/**
	 * Rows: 0 x, 1 y, 2 direction (0 to 11), 3 animation set, 4 frame, 5 steps left, 6 kind; each
	 * column is one roaming mover.
	 */
	short[][] effectTable;
	short[][] hazardData;
	short[] hazardTimers;
	/**
	 * A non-negative value holds the partner's index; a negative value encodes partner j as -j -
	 * 10, so index 3 is stored as -13 and decoded back to 3.
	 */
	short[] hazardLinks;
	short[][] animFrames;
	byte[] randomBytes;
	/**
	 * 16.16 reciprocals: an entry at index i past lodThreshold holds 65536 / i, so multiplying by
	 * it and shifting right by 16 divides by i.
	 */
	int[] easeTable;
	short lodThreshold;
	Actor[] sprites;
	Sprite[] effects;
	byte spriteCount;
	MenuScreen menu;
	int targetIndex;
	byte levelTheme;
	short frameCounter;
	short frameLimit;
	byte comboTimer;
	byte faceDir;
	byte laneIndex;
	byte altThemeA;
	int cameraTimer;
	boolean ready;
	boolean busy;
	byte levelType;
	byte dropPending;
	static boolean sfxOn;
	byte dialogSpeaker;
	short dialogTimer;
	byte bgType;
	String[] dialogLines2;
	long dialogDuration;
	byte dialogColor;
	//[0]-(head)number of data (tail)current state -1 ... choosing
	//[1]-(head)required quest xp for each 'say' (tail)count of current possible says
	//[2]-available 'say' messages contant
	short[][] dialogData;
	byte difficulty;
	byte exitTile;
	boolean dirtyFlag;
	boolean scrolling;
	short bossPhase1;
	short bossPhase2;
	boolean musicOn;
	boolean scriptedDialog;
	long updateStartTime;
	long updateEndTime;
	long currentTime;
	byte cooldown;
	byte pendingAction;
	/**
	 * Half the screen width, used as the horizontal offset from cameraX to the screen centre.
	 */
	short cameraOffset;
	short cameraX;
	short mapW;
	byte tileW;
	short mapCols;
	short cameraY;
	short mapRows;
	short mapH;
	byte rowHeight;

	/**
	 * Resets per-level AI and dialog progress, then derives levelTheme and the overlay, hazard,
	 * dark and boss flags from levelIndex; cases 6 to 8, 10 and the default leave levelTheme
	 * unchanged.
	 */
	private final void initLevelMode() {
		idleFlag = true;
		pendingAction = -1;
		attackState = -1;
		targetIndex = -1;
		difficulty = 0;
		exitTile = -1;
		dropPending = 0;
		comboTimer = 0;
		levelType = levelIndex;
		overlayEnabled = false;
		extraHazards = false;
		darkLevel = false;
		bossLevel = false;
		switch (levelType) {
			// Level 2 gets the overlay and then shares theme 1 with levels 1 and 12.
			case 2:
				overlayEnabled = true;
				// falls through
			case 1:
			case 12:
				levelTheme = 1;
				break;
			case 3:
				levelTheme = 22;
				overlayEnabled = true;
				extraHazards = true;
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
				overlayEnabled = true;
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
		if (GameMidlet.instance.resourceSize("/c6.png") <= 0) {
			overlayEnabled = false;
		}
	}

	private void initBuffers() {
		message = "";
		// Rounds up to whole tiles and adds one more when the size divides evenly: with tileW 16,
		// a width of 180 gives (180 + 12) / 16 = 12, and a width of 176 also gives 12.
		mapCols = (short) ((screenWidth + (tileW - screenWidth % tileW)) / tileW);
		mapRows = (short) ((screenHeight + (rowHeight - screenHeight % rowHeight)) / rowHeight);
		far = (short) (screenHeight >> 1);
		cameraOffset = (short) (screenWidth >> 1);
		try {
			// extend the reciprocal table to the larger map dimension
			short m = (short) Math.max(mapW, mapH);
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
			if (dialogTimer == 0) recordInput(0, 50);
		}

		for (int i = 0; i < hazardData[0].length; i++) {
			if (hazardData[0][i] - 1 * tileW < cameraX + screenWidth && hazardData[0][i] + 1 * tileW > cameraX && hazardData[1][i] - 1 * tileW < cameraY + screenHeight && hazardData[1][i] + 1 * tileW > cameraY) {
				int s = tileW >> 3;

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
						if (nextX - (tileW >> 1) <= 0 && hazardData[2][i] != 0 || nextX + (tileW >> 1) >= mapW && hazardData[2][i] != 1) {
							hazardData[5][i] = 0;
						} else hazardData[0][i] += s * (hazardData[2][i] == 1 ? -1 : 1);
					}
				} else {
					// unlink a linked pair
					if (hazardData[3][i] == 21) {
						int link = hazardLinks[i];
						if (hazardLinks[i] < 0) link = -hazardLinks[i] - 10;
						hazardLinks[i] = 0;
						hazardLinks[link] = 0;
						hazardTimers[i] = 12;
						hazardTimers[link] = 12;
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
								// Pairs with any unlinked hazard within s horizontally and 2s
								// vertically; both switch to set 21 and share the doubled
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
			if (menu != null && (menu.pressing || menu.confirmFlag) || goRight || dragging) {
				if (moveDir > 0) moveDir--;
				else {
					if (menu != null) {
						menu.pressing = false;
						menu.confirmFlag = false;
					}
					goRight = false;
					dragging = false;
				}
			} else moveDir = 3;
		}

		// holding stays true only while holdTimer counts down with no menu open.
		if (holdTimer > 0 && menu == null) --holdTimer;
		else holding = false;

		if (musicOn != sfxOn) {
			sfxOn = musicOn;
		}
		switch (state) {
			case 0:
			default:
				break;
			case 1: // progress
				// Returning while paused also skips the camera follow and timing at the end.
				if (paused) {
					return;
				}
				if (dirtyFlag) {
					// With dirtyFlag set only the camera runs; scrolling switches off on the first
					// frame the camera no longer moves.
					if (scrolling) {
						short oldCamX = cameraX;
						short oldCamY = cameraY;
						followTargetX();
						followTargetY();
						// bossPhase1 decays by half of bossPhase2 per frame and is clamped at
						// zero.
						if (bossPhase1 > 0) bossPhase1 -= bossPhase2 >> 1;
						if (bossPhase1 < 0) bossPhase1 = 0;
						updateEndTime = System.currentTimeMillis();
						if (oldCamX == cameraX && oldCamY == cameraY) {
							scrolling = !scrolling;
						}
					}
					break;
				}
				if (bossPhase != 0) updateDialog2();
				if (pitFlag) return;
				if (slot0 <= -2) setMode(-2);

				if (faceDir < 0) {
					updateAi();
					updateScriptPhase();
				}
				updateLane();

				updateDialog();

				// frameCounter counts frames spent in actor state 7 or 27, up to frameLimit, and
				// resets to 0 once it reaches the limit or the state changes.
				if ((sprites[0].state == 7 || sprites[0].state == 27) && frameCounter < frameLimit) {
					++frameCounter;
				} else {
					frameCounter = 0;
				}
				updateEnemies2();
				updateEnemies();
				updateHazards();
				updateHazards2();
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
									effects[i] = new Sprite(sprites[j].targetX, sprites[j].targetY, (short) tileW, (short) 1, sprites[j].pendingEffect, sprites[j].pendingEffectId, (short) sprites[j].kind, this);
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
				// Level won: past exitIndex the game returns to level 1 and replays a fixed menu
				// path; with hasDialog it ends the session and goes to state 0; otherwise it
				// unlocks the level and reloads through menu entries 6, 1 and 2.
				if (rightDone) {
					levelIndex++;
					if (hasDialog) {
						levelIndex = 2;
					}
					if (levelIndex > exitIndex) {
						exitRequested = true;
						levelIndex = 1;

						handleMenuSelect();
						menu.selectPrev();
						menu.selectPrev();
						// Each handleMenuAction is preceded by setting goRight, the same latch the
						// top of this method clears.
						goRight = true;
						handleMenuAction();

						goRight = true;
						handleMenuAction();
						menu.selectPrev();
						menu.selectPrev();
						menu.selectPrev();
						goRight = true;
						handleMenuAction();
						break;
					} else if (hasDialog) {
						rightDone = false;
						levelIndex = 1;
						gameOver = true;
						cooldown = 5;
						resetTouchState();
						Session.end();
						state = 0;
						break;
					}
					if (levelIndex > maxUnlockedLevel) maxUnlockedLevel = levelIndex;
					{
						handleMenuSelect();
						menu.selected = 6;
						menu.onSelect();
						menu.selected = 1;
						goRight = true;
						handleMenuAction();
						menu.selected = 2;
						goRight = true;
						handleMenuAction();
						goRight = true;
						handleMenuAction();
					}
					cooldown = 5;
					cameraTimer = 20;
					break;
				}
				// Level lost: the same dialog exit as above, otherwise menu entry 5 followed by
				// entry 1.
				if (leftDone) {
					if (hasDialog) {
						rightDone = false;
						levelIndex = 1;
						gameOver = true;
						cooldown = 5;
						resetTouchState();
						Session.end();
						state = 0;
						break;
					}
					{
						handleMenuSelect();
						menu.selected = 5;
						menu.onSelect();
						menu.selected = 1;

						goRight = true;
						handleMenuAction();
					}
					break;
				}
				updateStartTime = System.currentTimeMillis();
				for (byte i = 0; i < spriteCount; i++) {
					if (sprites[i] != null && sprites[i].tick(true)) {
						sprites[i].updateBehavior();
						short posX = sprites[i].posX;
						short posY = sprites[i].posY;
						// only the player and actors near the screen centre interact
						if (i == 0 || Math.abs(posX - (cameraX + cameraOffset)) < (cameraOffset >> 2) * 3 && Math.abs(posY - (cameraY + far)) < (far >> 2) * 3) {
							checkSpriteEvents(i);
						}
					}
				}

				// The camera follows only after all actors have moved, so it tracks their new
				// positions this frame.
				followTargetX();
				followTargetY();
				if (bossPhase1 > 0) bossPhase1 -= bossPhase2 >> 1;
				if (bossPhase1 < 0) bossPhase1 = 0;
				updateEndTime = System.currentTimeMillis();
				break;
		}
	}

	/* Interaction between an actor and the player */
	private final void checkSpriteEvents(int i) {
		// No interactions are recorded without a background or while a dialog timer is nonzero.
		if (!hasBackground || dialogTimer != 0) {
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
		boolean close = Math.abs(s1_x - s2_x) < cameraOffset >> 1 && Math.abs(s1_y - s2_y) < far >> 1;

		// The same condition records one event for the actor (71 + group - 2) and one for the
		// player (31 + group - 2).
		if (close && group >= 2 && enemy && fA.health > 0 && (fA.state == 21 || fA.state == 23)) {
			recordInput(i, 71 + group - 2);
		}
		if (close && group >= 2 && enemy && fA.health > 0 && (fA.state == 21 || fA.state == 23)) {
			recordInput(0, 31 + group - 2);
		}
		if (enemy && fA.health > 0 && fA.state == 25) {
			recordInput(i, 25 + group);
		}
		if (heroHit && laneIndex <= 3 && enemy) {
			recordInput(i, 1 + group);
		}
		if (close && kind >= 19 && kind <= 24) {
			recordInput(0, 35 + kind - 19);
		}
		// Kinds 19 to 41 except 26 map to events 41 + kind - 19; for kinds 19 and 20, whose codes
		// are 41 and 42, the code instead depends on whether the actor is in state 29.
		if (close && kind >= 19 && kind <= 41 && kind != 26 && fA.state != 25) {
			if (41 + kind - 19 != 42 && 41 + kind - 19 != 41) {
				recordInput(i, 41 + kind - 19);
			} else {
				recordInput(i, sprites[i].state == 29 ? 41 : 42);
			}
		}
		if (fA.state != 25 && laneIndex <= 3 && enemy && casting && (casting || i == 0)) {
			recordInput(i, 7 + group);
		}
		if (!casting && close && laneIndex == 4 && i != 0 && enemy && fA.state != 25) {
			recordInput(i, 13 + group);
			recordInput(0, 13);
		}
		if (enemy) {
			recordInput(i, 19 + group);
		}
		if (laneIndex < 4 && kind == 22 && fA.state == 31 && fA.health > 0) {
			recordInput(i, 49);
		}
		// For the player, overlapping a mover records 51 for kind 15, 52 for kinds 16 and 17, and
		// 53 for kinds 13 and 14.
		if (i == 0 && effectTable != null && effectTable[0].length > 0) {
			for (int j = 0; j < effectTable[0].length; j++) {
				if (Math.abs(fA.posX - effectTable[0][j]) < fA.width && Math.abs(fA.posY - (fA.height >> 1) - effectTable[1][j]) < fA.height >> 1) {
					if (effectTable[6][j] == 15) recordInput(i, 51);
					if (effectTable[6][j] == 16 || effectTable[6][j] == 17) recordInput(i, 52);
					if (effectTable[6][j] == 13 || effectTable[6][j] == 14) recordInput(i, 53);
				}
			}
		}
		if (kind == 0 && (levelIndex == 2 || levelIndex == 3) && laneIndex < 3) {
			recordInput(i, 55);
		}
	}

	/* dynamic enemies / objects */
	private final void updateEnemies() {
		// anchorX counts down each frame; while it is nonzero, kind-15 movers chase the player and
		// move at double speed.
		if (anchorX >= 1) --anchorX;
		if (effectTable == null) return;
		for (int i = 0; i < effectTable[0].length; i++) {
			// With tileW 16 the base step is 4, or 8 while chasing; columns 5 and 6 add 2 and
			// columns above 6 add 1.
			int sp = (tileW >> (anchorX != 0 && effectTable[6][i] == 15 ? 1 : 2)) + (i > 4 ? (i > 6 ? 1 : 2) : 0);
			short kind = effectTable[6][i];
			int h = effectTable[4][i]; // animation frame
			if (h < animFrames[effectTable[3][i] + 1][kind] - 1) effectTable[4][i]++;
			else effectTable[4][i] = 0;

			if (effectTable[5][i] > 0) {
				effectTable[5][i] -= 1;
				// Set 7 never moves, and kinds 13 and 14 move only when lava2 is set.
				if (effectTable[3][i] != 7 && (lava2 || effectTable[6][i] != 13 && effectTable[6][i] != 14)) {
					short dir;
					// Directions form a 12-position clock with 0 up, 3 right, 6 down and 9 left;
					// odd neighbours add a half step on the other axis.
					if (((dir = effectTable[2][i]) == 11) || dir == 0 || dir == 1) effectTable[1][i] -= sp; // up
					if ((dir == 8) || dir == 9 || dir == 10) effectTable[0][i] -= sp; // left
					if ((dir == 2) || dir == 3 || dir == 4) effectTable[0][i] += sp; // right
					if ((dir == 5) || dir == 6 || dir == 7) effectTable[1][i] += sp; // down
					// diagonal
					if (((dir == 10) || dir == 2)) effectTable[1][i] -= sp >> 1;
					if (((dir == 7) || dir == 11)) effectTable[0][i] -= sp >> 1;
					if (((dir == 1) || dir == 5)) effectTable[0][i] += sp >> 1;
					if (((dir == 8) || dir == 4)) effectTable[1][i] += sp >> 1;
					// wrap around the player's screen
					if (effectTable[0][i] < sprites[0].posX - screenWidth) effectTable[0][i] = (short) (sprites[0].posX + screenWidth);
					if (effectTable[0][i] > sprites[0].posX + screenWidth) effectTable[0][i] = (short) (sprites[0].posX - screenWidth);
					if (effectTable[1][i] < sprites[0].posY - screenHeight) effectTable[1][i] = (short) (sprites[0].posY + screenHeight);
					if (effectTable[1][i] > sprites[0].posY + screenHeight) effectTable[1][i] = (short) (sprites[0].posY - screenHeight);
				}
			} else {
				// pick a new move
				int run = randomInRange(25);
				int dirRandom = randomInRange(11);
				effectTable[3][i] = (short) (anchorX < 1 ? run > 6 ? 27 : 7 : 27);
				if (effectTable[3][i] == 27) {
					// head towards the player
					if (anchorX >= 1 && effectTable[6][i] == 15) {
						// When chasing, the dominant axis picks 0/6 or 9/3, and horizontal choices
						// are then tilted by one position according to the vertical side.
						if (Math.abs(sprites[0].posX - effectTable[0][i]) < Math.abs(sprites[0].posY - (sprites[0].height >> 1) - effectTable[1][i])) {
							if (sprites[0].posY < effectTable[1][i]) effectTable[2][i] = 0;
							else effectTable[2][i] = 6;
						} else {
							if (sprites[0].posX < effectTable[0][i]) effectTable[2][i] = 9;
							else effectTable[2][i] = 3;
							if (sprites[0].posY >= effectTable[1][i]) effectTable[2][i] -= effectTable[2][i] == 9 ? -1 : +1;
							else effectTable[2][i] += effectTable[2][i] == 9 ? -1 : +1;
						}
					} else effectTable[2][i] = (short) dirRandom;
				}
				effectTable[4][i] = 0;
				// Chase moves last a quarter of the drawn length, so the heading is recomputed
				// more often.
				effectTable[5][i] = (short) (run >> (anchorX >= 1 ? 2 : 0));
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
		if ((this.dialogData != null) && (this.dialogLines2 == null) &&
				((this.dialogTimer == 0) || (this.dialogData[2][0] != -1)) && (this.dialogData[0][0] > 0)) {
			String ok = "";
			int id = 1;
			// With a script index in dialogData[2][0], lines play in order; otherwise one of the
			// highest-weighted entries is drawn.
			if ((this.dialogData[0][0] >= 1) && (this.dialogData[2][0] != -1)) {
				this.scriptedDialog = true;
				id = this.dialogData[2][0];
				ok = rowText(this.dialogData[2][id]);
			} else {
				this.scriptedDialog = false;
				// collect the entries with the highest weight and pick one at random
				int aux0 = 0;
				short aux1 = 0;
				int[] auxRand = new int[this.dialogData[0][0]];
				for (int i = 1; (i < this.dialogData[0].length) && (i <= this.dialogData[0][0]); i++) {
					if (this.dialogData[1][i] > aux1) {
						aux1 = this.dialogData[1][i];
						aux0 = 0;
					}
					if (this.dialogData[1][i] == aux1) {
						auxRand[aux0] = i;
						aux0++;
					}
				}
				// A draw is accepted only below aux0 * aux1 and then divided by aux1 through
				// easeTable: with two entries of weight 4, the value 65536 / 4 = 16384 and a draw
				// of 7 give index 7 * 16384 >> 16 = 1. Otherwise no line starts this frame.
				int tmpRnd = randomBelow(this.randomBytes[0] * 15 * aux0);
				if ((tmpRnd < aux0 * aux1) && ((tmpRnd = tmpRnd * this.easeTable[aux1] >> 16) < aux0)) {
					ok = rowText(this.dialogData[2][auxRand[tmpRnd]]);
					id = auxRand[tmpRnd];
				}
			}
			if (ok != "") {
				this.dialogSpeaker = ((byte) this.dialogData[0][id]);
				// A negative speaker shows colour -1; otherwise the colour is the speaking actor's
				// kind.
				if (this.dialogSpeaker < 0) this.dialogColor = -1;
				else this.dialogColor = this.sprites[this.dialogSpeaker].kind;
				int w = this.screenWidth >> 1;
				this.dialogLines2 = GameMidlet.instance.wrapText(ok, this.font, w, true);
				// Each wrapped line adds 1155 to a base of 1155, so two lines give 3465; a
				// background adds a quarter per bgType step above 2. The result becomes a deadline
				// on currentTime.
				this.dialogDuration = (77 * 15 + 77 * 15 * this.dialogLines2.length);
				if (this.hasBackground) this.dialogDuration += (this.bgType - 2) * (this.dialogDuration >> 2);
				this.dialogDuration += this.currentTime;
				this.dialogTimer = 1;
				measureLabels();
			}
		}
		// Once the deadline passes, the timer drops from 1 to 0 and the shown line is finished
		// below.
		if (this.dialogDuration < this.currentTime && this.dialogTimer > 0) this.dialogTimer--;
		if ((this.dialogLines2 != null) && (this.dialogTimer == 0)) {
			// A script index still in range advances to the next line; otherwise the difficulty
			// chain advances one step when exitTile equals the current difficulty.
			if ((this.dialogData[2][0] >= 0) && (this.dialogData[2][0] < this.dialogData[0][0])) {
				if (this.scriptedDialog) {
					this.dialogData[2][0] += 1;
					this.dialogTimer = 0;
				}
			} else {
				if ((this.difficulty == 0) && (this.difficulty == this.exitTile)) {
					this.idleFlag = true;
					this.difficulty = 1;
					this.attackState = 0;
				}
				if ((this.difficulty == 1) && (this.difficulty == this.exitTile)) {
					this.difficulty = 2;
					this.attackState = (byte) (this.comboTimer > 2 ? 0 : 1);
				}
				if ((this.difficulty == 2) && (this.difficulty == this.exitTile)) {
					this.difficulty = 3;
					this.attackState = 1;
				}
				this.dialogData[2][0] = -1;
				// Sets a cooldown of 15 plus randomBelow(35) frames before another random line.
				this.dialogTimer -= 15 + randomBelow(35);
			}
			if ((this.dialogLines2 != null) && (this.dialogData[1][0] >= 100) && (this.dialogData[0][0] == 0)) {
				this.difficulty = ((byte) (this.difficulty + 1));
				this.ready = false;
				this.busy = false;
			}
			this.dialogLines2 = null;
		}
		// With index -1, the columns from 0 to dialogData.length - 1 of all three rows are zeroed
		// and the -1 marker is restored, so dialogData[0][0] is 0 until new data arrives.
		if (this.dialogData[2][0] == -1) {
			for (int i = 0; i < this.dialogData.length; i++) {
				this.dialogData[0][i] = 0;
				this.dialogData[1][i] = 0;
				this.dialogData[2][i] = 0;
			}
			this.dialogData[2][0] = -1;
		}
	}
}
