/*
 * Draws a tile-based level one frame at a time and keeps its collision, progression and save
 * state. Every world table is laid out as [field][entry]. The effect, hazard, enemy and animated
 * tables all build a frame from frameTable and animFrames, then draw it through hudLayout with
 * leftImage or rightImage, culled against cameraX and cameraY. waitFrame drives the loop: it
 * repaints, updates timers, sleeps out a 77 ms slice and then calls saveSlot. The collision tests
 * map pixels to tileMap cells with 16.16 fixed-point scales and read slope and surface values from
 * tileProps. advanceState sets the substates flags, while saveState and writeSettings pack fields
 * into Assets.saveData at fixed byte offsets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends ScreenCanvas implements Runnable {

    final short screenHeight;
    String infoText;
    String statusText;
    final short screenWidth;
    short tickCount;
    byte lives2;
    byte speed;
    byte actionState;
    Image backgroundImage;
    short barHeight;
    byte barState;
    short barSpeed;
    short barMinHeight;
    String[] bannerLines;
    boolean ready;
    boolean loaded;
    byte attackState;
    boolean running;
    boolean initialized;
    boolean dialogClosed;
    short idleTicks;
    BitmapFont font;
    BitmapFont dialogFont;
    /**
     * Added to the baseline of every banner line in drawTransitionBars.
     */
    static int fontBox;
    byte currentMode;
    byte loadedMode;
    short cullMargin;
    Image[] backdropImages;
    Image[] leftImage;
    Image[] rightImage;
    byte margin;
    byte levelIndex;
    byte subLevel;
    byte activeSlot;
    byte coinCount;
    Image overlayImage;
    /**
     * Indexed [column][row], the same layout fillGrid writes, so lookups read
     * tileMap[gridX][gridY].
     */
    short[][] tileMap;
    short[][] effectTable;
    short[][] frameTable;
    boolean[] substates;
    short[][] tileProps;
    short[][] hudLayout;
    short[][] hazardData;
    short[] hazardLinks;
    short[][] enemyData;
    short[][] animTable;
    short[][] animFrames;
    short[][] decorTable;
    short mapCols;
    short mapRows;
    /**
     * 16.16 fixed-point factor: px * scaleX >> 16 gives the map column, and scaleY does the same
     * for rows.
     */
    int scaleX;
    int scaleY;
    /**
     * Slot 0 is treated as the player; saveState measures every other actor's distance from it.
     */
    Actor[] sprites;
    short fireCooldown;
    byte laneIndex;
    byte altThemeA;
    byte altThemeB;
    boolean needsRefresh;
    short portraitOffset;
    short bubbleHeight;
    short bubblePadding;
    byte facing;
    byte bgType;
    String[] dialogLines;
    byte speakerType;
    byte portraitType;
    short bubbleWidth;
    short bubbleX;
    short speakerX;
    short bubbleY;
    short speakerY;
    byte difficulty;
    byte exitTile;
    final int fontHeight;
    boolean musicOn;
    int energy;
    /**
     * One delay counter per animTable entry, created on first use by drawAnimatedSprites.
     */
    byte[] frameDelay;
    long frameStart;
    long frameEnd;
    byte cameraMode;
    /**
     * Static, so it is shared by all instances; writeSettings stores it as byte 21.
     */
    static boolean hardMode2;
    short camOffset;
    short cameraX;
    short mapPixelWidth;
    byte tileSize;
    short cameraY;
    short mapHeightTiles;
    byte rowHeight;


    /**
     * barState is a small state machine: 0 opens the bars toward half the screen, 1 shrinks them
     * back to barMinHeight, 2 draws one last frame with the banner and 3 draws nothing. For
     * example, with screenHeight 320 the bars grow by 10 px (320>>5) per call up to 160, then
     * shrink by 5 px (320>>6) per call.
     */
    private final void drawTransitionBars(Graphics g) {

        // A zero height means no transition is running, so the banner text is released.
        if (barHeight == 0) {
            bannerLines = null;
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
                // and the banner text, so bannerLines must be non-null here.
                if (barState == 2 || barState == 1) {
                    g.setClip(0, barHeight, screenWidth, screenHeight - barHeight * 2 + 1);
                    drawGradientRect(g, 0, barHeight, screenWidth, screenHeight - barHeight * 2, 2, 46, 50);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(255, 255, 255);
                    g.drawLine(0, barHeight, screenWidth, barHeight);
                    g.drawLine(0, screenHeight - barHeight, screenWidth, screenHeight - barHeight);
                    // The clip keeps the text inside the band, inset by margin on both sides, so
                    // lines are cut off as the bars close.
                    g.setClip(0, barHeight + margin, screenWidth, screenHeight - (barHeight + margin) * 2);

                    for (int i = 0; i < bannerLines.length; i++) {
                        // Each line is centred horizontally. Its y is anchored at barMinHeight
                        // rather than the moving barHeight, so the text stays still while the bars
                        // slide. Anchor 20 is TOP|LEFT.
                        font.drawString(g, bannerLines[i], (screenWidth >> 1) - (font.stringWidth(bannerLines[i]) >> 1), barMinHeight + margin + i * font.lineHeight() + (font.charHeight >> 1) + fontBox, 20);

                    }
                }
                // State 2 is drawn exactly once. State 3 stops drawing, but barHeight stays
                // nonzero, so bannerLines is kept.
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
        if (effectTable == null) {
            return;
        }

        // Rows used: 0 and 1 hold world x and y, 2 a direction code, 3 the animFrames row, 4 the
        // frame offset and 6 the animation key. An entry is drawn if it lies within one tile of
        // the view.
        for (int j = 0; j < effectTable[0].length; j++) {
            // Only draw entries near the screen
            if (effectTable[0][j] - 1 * tileSize < cameraX + screenWidth
                    && effectTable[0][j] + 1 * tileSize > cameraX
                    && effectTable[1][j] - 1 * tileSize < cameraY + screenHeight
                    && effectTable[1][j] + 1 * tileSize > cameraY) {
                short key = effectTable[6][j];
                // base frame index = animFrames[0][key] + offset + current frame
                int baseFrame = animFrames[0][key] + animFrames[effectTable[3][j]][key] + effectTable[4][j];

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
                    // mirrored path and rightImage.
                    if (key != 15
                            && (effectTable[2][j] <= 11 && effectTable[2][j] >= 8 || effectTable[2][j] == 0)
                            || key == 15
                            && effectTable[2][j] >= 7 && effectTable[2][j] <= 11) {
                        // Normal orientation
                        int dx = effectTable[0][j] - cameraX + frameTable[0 + part][baseFrame];
                        // Subtracting the sprite's hudLayout row 3 value (the row drawDecorations
                        // halves to centre vertically) makes the frame's y offset mark the
                        // sprite's bottom edge.
                        int dy = effectTable[1][j] - cameraY + frameTable[1 + part][baseFrame]
                                - hudLayout[3][spriteIdx];

                        drawSpriteAt(g, spriteIdx, dx, dy, hudLayout, leftImage);
                    } else {
                        // Mirrored (horizontally flipped)
                        int dx = effectTable[0][j] - cameraX + frameTable[0 + part][baseFrame];
                        int dy = effectTable[1][j] - cameraY + frameTable[1 + part][baseFrame]
                                - hudLayout[3][spriteIdx];

                        drawSpriteMirrored(g, spriteIdx, dx, dy, hudLayout, rightImage);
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

                // Direction 1 adds the part's x offset and draws from leftImage. Any other value
                // subtracts it and draws mirrored from rightImage. Both paths shift left by half
                // of animFrames[1][18].
                if (hazardData[2][j] == 1) {
                    // Forward direction
                    int dx = hazardData[0][j] - cameraX + frameTable[0 + part][baseFrame] * 1 - (animFrames[1][18] >> 1);
                    int dy = hazardData[1][j] - cameraY + frameTable[1 + part][baseFrame] - hudLayout[3][spriteIdx];

                    drawSpriteAt(g, spriteIdx, dx, dy, hudLayout, leftImage);
                } else // Mirrored entry
                {
                    int dx = hazardData[0][j] - cameraX + frameTable[0 + part][baseFrame] * -1 - (animFrames[1][18] >> 1);
                    int dy = hazardData[1][j] - cameraY + frameTable[1 + part][baseFrame] - hudLayout[3][spriteIdx];

                    drawSpriteMirrored(g, spriteIdx, dx, dy, hudLayout, rightImage);
                }
            }
        }
    }

    /**
     * Draws the enemy table entries, flipped horizontally depending on their
     * direction.
     */
    private void drawHazards(Graphics g) {
        if (enemyData == null) {
            return;
        }

        for (int j = 0; j < enemyData[0].length; j++) {
            // Only draw if visible
            if (enemyData[0][j] - 1 * tileSize < cameraX + screenWidth
                    && enemyData[0][j] + 1 * tileSize > cameraX
                    && enemyData[1][j] - 1 * tileSize < cameraY + screenHeight
                    && enemyData[1][j] + 1 * tileSize > cameraY) {
                // Every enemy uses animation key 26.
                int baseFrame = animFrames[0][26] + animFrames[enemyData[3][j]][26] + enemyData[4][j];

                for (int part = 0; part < 24; part += 3) {
                    if (frameTable[0 + part][baseFrame] == 0
                            && frameTable[1 + part][baseFrame] == 0
                            && frameTable[2 + part][baseFrame] == 0) {
                        break;
                    }

                    int spriteIdx = frameTable[2 + part][baseFrame] - 1;
                    // Direction -1 flips the sign of each part's x offset and drops the half-width
                    // shift taken from hudLayout[2][201]. Every other value keeps both.
                    int horizontalScale = enemyData[2][j] != -1 ? 1 : -1;
                    int horizontalOffset = (hudLayout[2][201] >> 1) * (enemyData[2][j] != -1 ? 1 : 0);

                    int dx = enemyData[0][j] - cameraX + frameTable[0 + part][baseFrame] * horizontalScale + horizontalOffset;
                    // Unlike the other tables, the part's y offset is subtracted here rather than
                    // added.
                    int dy = enemyData[1][j] - cameraY - frameTable[1 + part][baseFrame];

                    // Only direction exactly 1 draws from leftImage. Direction 0 keeps the
                    // unflipped offsets but still uses the mirrored image.
                    if (enemyData[2][j] == 1) {
                        drawSpriteAt(g, spriteIdx, dx, dy, hudLayout, leftImage);
                    } else {
                        drawSpriteMirrored(g, spriteIdx, dx, dy, hudLayout, rightImage);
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
        if (decorTable == null) {
            return 0;
        }

        int countVisible = 0;

        // Entries with both coordinates zero are empty slots. Coordinates carry 4 fractional bits,
        // so a value of 320 places the sprite 20 px from the right edge.
        for (int j = 0; j < decorTable[0].length; j++) {
            // Skip empty decoration entries
            if (decorTable[0][j] == 0 && decorTable[1][j] == 0) {
                continue;
            }
            // The counter counts downward, which is why the result is negative.
            countVisible--;

            // Decoration sprites start at slot 168
            int spriteIdx = 168 + decorTable[2][j];

            // Compute final screen position (including margin and width offsets)
            int dx = screenWidth
                    - (decorTable[0][j] >> 4)
                    - (hudLayout[2][spriteIdx] >> 1)
                    - (hudLayout[2][172] >> 1)
                    - margin;
            // Each sprite is centred on its point using half of its own hudLayout size, then
            // shifted by half of sprite 172's size plus margin.
            int dy = (decorTable[1][j] >> 4)
                    - (hudLayout[3][spriteIdx] >> 1)
                    + (hudLayout[3][172] >> 1)
                    + margin;

            drawSpriteAt(g, spriteIdx, dx, dy, hudLayout, leftImage);
        }

        return countVisible;
    }

    /**
     * Draws the speaker portrait, the speech bubble and its text lines.
     */
    private final void drawDialog(Graphics g) {
        // With no lines to show, the dialog is reported closed and nothing is drawn.
        if (dialogLines == null) {
            dialogClosed = true;
            return;
        }

        // measureLabels recomputes the bubble layout when flagged, before any of those fields are
        // read below.
        if (needsRefresh) {
            measureLabels();
        }

        // The camera is updated first because every position below is made screen-relative with
        // cameraX and cameraY.
        updateCamera();

        // Portrait
        int portraitIdx = (portraitType == 1) ? 1 : 2;

        // When facing is -1 the portrait sits left of the speaker by sprite 2's width plus
        // portraitOffset. Otherwise it starts portraitOffset to the right.
        int portraitX = speakerX - cameraX + (facing == -1 ? (-hudLayout[2][2] - portraitOffset) : (0 + portraitOffset));

        // portraitType -1 lifts the portrait by sprite 2's height. Every type is also raised by
        // half of portraitOffset.
        int portraitY = speakerY - cameraY - (portraitType == -1 ? hudLayout[3][2] : (short) 0) - (portraitOffset >> 1);

        // Facing 1 draws from rightImage with the mirror flag set; every other facing uses
        // leftImage.
        drawSprite(g, portraitIdx, portraitX, portraitY, 0, 0, screenWidth, screenHeight, hudLayout, facing == 1 ? rightImage : leftImage, facing == 1);

        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(255, 255, 255);
        // The corner arcs are four times the padding.
        g.fillRoundRect(bubbleX - cameraX, bubbleY - cameraY, bubbleWidth,
                bubbleHeight, bubblePadding * 4, bubblePadding * 4);

        switch (speakerType) {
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
        for (int i = 0; i < dialogLines.length; i++) {
            // The line is centred on the bubble's middle, shifted right by half the padding.
            int baseX = bubbleX - cameraX + (bubblePadding >> 1) + (bubbleWidth >> 1);
            int textWidth = dialogFont.stringWidth(dialogLines[i]);
            // Tiles of size 40 get extra top padding (twice bubblePadding), and a fontHeight of 3
            // adds one pixel.
            int lineY = bubbleY - cameraY + bubblePadding + (tileSize == 40 ? bubblePadding * 2 : 0) + (fontHeight == 3 ? 1 : 0);

            dialogFont.drawString(g, dialogLines[i],
                    baseX - (textWidth >> 1),
                    lineY + i * dialogFont.lineHeight(), 20);
        }
    }

    /**
     * Advances and draws the animated table entries near the screen and
     * returns how many entries have type 7.
     */
    private final int drawAnimatedSprites(Graphics g) {
        if (animTable == null) {
            return 0;
        }

        // Initialize per-entry frame delay if needed
        if (frameDelay == null) {
            // Allocated once at the size of animTable at that moment, with every counter starting
            // at zero.
            frameDelay = new byte[animTable[0].length];
            for (int i = 0; i < animTable[0].length; i++) {
                frameDelay[i] = (byte) 0;
            }
        }

        int markedCount = 0;

        for (int j = 0; j < animTable[0].length; j++) {
            // Count entries of type 7
            if (animTable[2][j] == 7) {
                markedCount++;
            }

            // Only draw valid sprites within view
            if (animTable[2][j] < 0
                    || animTable[0][j] - tileSize * 2 >= cameraX + screenWidth
                    || animTable[0][j] + tileSize * 2 <= cameraX
                    || animTable[1][j] - tileSize * 2 >= cameraY + screenHeight
                    || animTable[1][j] + tileSize * 2 <= cameraY) {
                continue;
            }

            // Compute base frame index
            int key = animTable[2][j];
            // Row 7 of animFrames gives this key's start offset and row 8 its frame count.
            int baseFrame = animFrames[0][key] + animFrames[7][key];
            short numAnimFrames = animFrames[8][key];

            // Advance the frame every second call, wrapping at the last frame
            if (animTable[3][j] < numAnimFrames - 1) {
                if (frameDelay[j] > 0) {
                    animTable[3][j]++;
                    frameDelay[j] = 0;
                } else {
                    frameDelay[j]++;
                }
            } else {
                animTable[3][j] = 0;
            }

            int currentFrame = baseFrame + animTable[3][j];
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
                int dx = animTable[0][j] - cameraX + frameTable[0 + part][currentFrame]
                        + (animFrames[1][key] >> 1);
                int dy = animTable[1][j] - cameraY + frameTable[1 + part][currentFrame] * (mirror ? -1 : 1)
                        - hudLayout[3][spriteIdx] * (mirror ? 0 : 1)
                        + (animFrames[2][key] >> 1) * 3;

                drawSpriteAt(g, spriteIdx, dx, dy, hudLayout, leftImage);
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
            lives2 = speed;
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
        lives2 = 0;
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
        if (backdropImages != null) {
            this.pauseBriefly();
            // The background reference is dropped before the backdrops are rebuilt and
            // loadBackground runs again.
            backgroundImage = null; // Clear background image reference

            // In mode 0 each of the first three backdrops is replaced by createBackdrop's result.
            // A null result keeps the old image.
            if (currentMode == 0 && backdropImages != null) {
                Image replaced;

                // Replace the first three backdrops where a replacement exists
                if ((replaced = this.createBackdrop(backdropImages[0])) != null) {
                    backdropImages[0] = replaced;
                }
                if ((replaced = this.createBackdrop(backdropImages[1])) != null) {
                    backdropImages[1] = replaced;
                }
                if ((replaced = this.createBackdrop(backdropImages[2])) != null) {
                    backdropImages[2] = replaced;
                }

            }

            // In every other mode the first three backdrops are released.
            if (currentMode != 0) {
                backdropImages[0] = null;
                backdropImages[1] = null;
                backdropImages[2] = null;
            }

            // Reload images based on new mode
            loadImages();
            loadBackground();
        }

        // loadedMode is updated even when nothing was loaded, because backdropImages was null.
        loadedMode = currentMode;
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

        updateTimers();

        frameEnd = System.currentTimeMillis();
        long elapsed = frameEnd - frameStart;
        // A 77 ms slice gives at most about 13 frames per second.
        long slice = 66 + 11; // 77

        // Sleep for the rest of the frame time
        if (elapsed < slice) {
            // While an overlay image is set, frames run without sleeping. For example, a 30 ms
            // frame otherwise sleeps 47 ms.
            if (this.overlayImage == null) {
                try {
                    Thread.sleep(slice - elapsed);
                } catch (Exception e) { /* ignore */               }
            }
        }

        // The slot is saved after every frame, sleep included.
        saveSlot();
    }

    /**
     * Writes the current level state into the shared save array.
     */
    public final void saveState() {

        // A coinCount of -2 or less skips saving entirely.
        if (this.coinCount <= -2) {
            return;
        }

        // Header and level
        Assets.saveData[34] = (byte) (31);
        Assets.saveData[35] = (byte) (levelIndex);

        // Removed animated entries are listed from byte 37, at most 96 indices. Byte 36 holds
        // their count; count starts at 1, so count - 1 is the number stored.
        byte count = 1;
        // Indices of removed animated entries
        for (int i = 0; i < animTable[0].length; i++) {
            if (animTable[2][i] < 0) {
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
                    // Index, position split into high and low parts, flag, velocity and frame
                    Assets.saveData[136 + commonCount] = (byte) i;
                    commonCount++;
                    // A coordinate is split into pos >> 5 and the remainder 0 to 31. For example,
                    // 1000 becomes 31 and 1000 - 992 = 8.
                    Assets.saveData[136 + commonCount] = (byte) (t.posX >> 5);
                    commonCount++;
                    Assets.saveData[136 + commonCount] = (byte) (t.posX - (Assets.saveData[136 + commonCount - 1] << 5));
                    commonCount++;
                    Assets.saveData[136 + commonCount] = (byte) (t.posY >> 5);
                    commonCount++;
                    Assets.saveData[136 + commonCount] = (byte) (t.posY - (Assets.saveData[136 + commonCount - 1] << 5));
                    commonCount++;
                    Assets.saveData[136 + commonCount] = (byte) (t.flipped ? 1 : 0);
                    commonCount++;

                    // Clamp velocity to fit into a byte
                    if (Math.abs(t.velocity) > 127) {
                        // The clamp changes the actor's own velocity, not only the saved byte.
                        t.velocity = (byte) (127 * (t.velocity < 0 ? -1 : 1));
                    }
                    Assets.saveData[136 + commonCount] = (byte) t.velocity;
                    commonCount++;
                    Assets.saveData[136 + commonCount] = (byte) t.frame;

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
        Assets.saveData[387] = (byte) (cameraMode);
        // A magnitude above 2 is quartered with its sign kept, and the result is stored back into
        // fireCooldown. For example, -10 becomes -2, while 2 stays 2.
        fireCooldown = (short) (byte) ((Math.abs(fireCooldown) >> (Math.abs(fireCooldown) > 2 ? 2 : 0)) * (fireCooldown < 0 ? -1 : 1));
        Assets.saveData[388] = (byte) fireCooldown;

        // Difficulty is saved capped at 1.
        Assets.saveData[389] = (byte) (difficulty > (byte) 1 ? 1 : difficulty);
        // Player states below 25 are saved as 7.
        Assets.saveData[390] = (byte) (player.state >= 25 ? player.state : (short) 7);
        Assets.saveData[391] = (byte) (coinCount);
        // An action state of 1 is folded into the saved step as one extra.
        Assets.saveData[392] = (byte) (laneIndex + (actionState == 1 ? 1 : 0));
        Assets.saveData[393] = (byte) (exitTile);
        Assets.saveData[394] = (byte) (altThemeA == 7 ? 1 : 0);
        Assets.saveData[395] = (byte) (attackState);

        // Byte 386 is written last, after every other field of the record.
        Assets.saveData[386] = (byte) (9);
    }

    /**
     * Writes the settings bytes into the shared save array unless clear is set.
     */
    private void writeSettings(boolean clear) {
        if (!clear) {
            // Bytes 20 to 28 hold the settings, starting with the same 31 marker the level record
            // writes at byte 34.
            Assets.saveData[20] = (byte) (31); // 0x1F

            Assets.saveData[21] = (byte) (hardMode2 ? 1 : 0);
            Assets.saveData[22] = (byte) (levelIndex);
            Assets.saveData[23] = (byte) (activeSlot);
            Assets.saveData[24] = (byte) (bgType);
            Assets.saveData[25] = (byte) (currentMode);
            Assets.saveData[26] = (byte) (3);
            Assets.saveData[27] = (byte) (musicOn ? 1 : 0);
            // energy is truncated to a single byte.
            Assets.saveData[28] = (byte) (energy);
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

}
