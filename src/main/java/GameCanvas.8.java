/*
 * Paints one frame of the game canvas, choosing what to draw from the numeric state and a set of
 * one-shot flags. Several early exits run first: a restricted device, a prompt-only overlay, a
 * pending interrupt screen, white flash frames, a wait for a tap, and a not-ready canvas. After
 * those come the loading screen (state 101 and above), the splash screen (state -1) and the menu
 * or gameplay scene (states 0 and 1). The pass also polls pointer hits and turns them into the
 * tapped and touch direction flags, which the rest of the class reads. It mutates animation
 * counters as it draws, so each call advances those animations by one frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas holds both rendering state and per-frame animation counters; drawScreen reads and
 * advances them on every paint.
 */
public final class GameCanvas extends ScreenCanvas implements Runnable {
   final short screenHeight;
   String debugText;
   String extraText;
   static boolean touchScreen;
   final short screenWidth;
   static boolean extraFlag;
   /**
    * Values handled by drawScreen are -1 for the splash, 0 for the menu, 1 for gameplay and 101
    * upwards for the loading screen. Above 101 it also acts as a frame count that drives the
    * loader strip.
    */
   short state;
   byte subState;
   byte blinkCounter;
   byte stepCount;
   byte bounceOffset;
   byte bounceStep;
   byte titleBlink;
   /**
    * Counts white frames still to paint; it only decreases on frames drawn outside the loading
    * screen.
    */
   byte flashFrames;
   Image background;
   short messageTimer;
   String[] messageLines;
   short arrowHideTimer;
   short arrowSlide;
   boolean touchControlsShown;
   byte arrowPulse;
   boolean locked;
   boolean fadeEnabled;
   boolean ready;
   boolean restarting;
   boolean waiting;
   boolean completionHandled;
   Image logoImage;
   Image splashBackground;
   boolean nightMode;
   boolean scoreHighlight;
   TextFont font;
   static int fontYOffset;
   boolean frozen;
   boolean interruptPending;
   Image[] tileImages;
   Image[] hudImages;
   Image footerImage;
   Image loaderImage;
   byte margin;
   /**
    * Vertical spacing for the loading screen, worked out on the first loading frame and reused to
    * place the title band and loader strip.
    */
   private short loaderGap;
   byte levelNumber;
   byte livesHideTimer;
   boolean levelComplete;
   byte lives;
   Image splashImage;
   /**
    * While positive, the splash screen skips the progress line, banner and caption, and shows only
    * the optional fade overlay.
    */
   int fadeAlpha;
   int fadeColor;
   String caption;
   short progressWidth;
   /**
    * Indexed [column][row]; zero means no tile is drawn.
    */
   short[][] tileMap;
   short[][] overlayMap;
   /**
    * Per-tile-id tables indexed [field][tileId]; row 9 holds the type compared against 10 for the
    * wave effect.
    */
   short[][] tileInfo;
   short[][][] cloudShapes;
   boolean cloudsHidden;
   byte cloudSpeed;
   /**
    * Same layout as tileInfo for HUD tiles; row 2 is used as a tile width and row 3 as a height.
    */
   short[][] hudTileInfo;
   /**
    * Row 0 holds each cloud's x, row 1 its y, and row 2 the index of its 5x5 shape in cloudShapes.
    */
   short[][] clouds;
   short mapColumns;
   short mapRows;
   /**
    * Values are multiplied in and the product is shifted right by 16, so inverseTable[n] is used
    * as a 16.16 factor in place of dividing by n.
    */
   int[] inverseTable;
   /**
    * 16.16 factor that turns a camera pixel position into a tile column; rowScale does the same
    * for rows.
    */
   int columnScale;
   int rowScale;
   Actor[] actors;
   Sprite[] sprites;
   byte actorCount;
   Menu menu;
   /**
    * Loader block position in 16.16 fixed point; zero means it has not been placed yet.
    */
   int loaderPosition;
   boolean loaderDone;
   int inputDelay;
   boolean altPrompt;
   boolean scoreHidden;
   Image bannerImage;
   int bannerOffsetX;
   int bannerOffsetY;
   short waveAmplitude;
   short waveTarget;
   short waveColumn;
   short waveRow;
   boolean debugInfo;
   boolean showFrame;
   final int fontSizeMode;
   boolean awaitingTap;
   String[][] levelNames;
   boolean godMode;
   long logicTime;
   long paintTime;
   String[] prompts;
   byte touchDown;
   byte touchLeft;
   byte touchRight;
   byte touchUp;
   /**
    * Set to 1 by pointer hits on full-screen or tap-area screens; touchLeft, touchRight, touchUp
    * and touchDown are set the same way by the on-screen arrows.
    */
   byte tapped;
   /**
    * Set when Device.isRestricted reports the Graphics unusable, and then nothing is painted.
    */
   byte suspendCode;
   boolean promptOnly;
   short cameraX;
   short worldWidth;
   byte tileWidth;
   short visibleColumns;
   short cameraY;
   short visibleRows;
   short worldHeight;
   byte tileHeight;

   /**
    * Assumes font is non-null whenever a branch that draws text is reached, since only the
    * prompt-only branch tests it. Failures inside the big try are swallowed, so a broken frame
    * simply stops partway.
    */
   private void drawScreen(Graphics g) {
      if(Device.isRestricted(g)) {
         this.suspendCode = (byte)5;
      } else {
         try {
            // Prompt-only mode draws just one prompt in a band three quarters of the way down,
            // then returns without touching the rest of the screen.
            if(this.promptOnly) {
               g.setClip(0, 0, this.screenWidth, this.screenHeight);
               if(this.font != null && this.prompts != null && 5 < this.prompts.length) {
                  String text = this.prompts[5];
                  if(this.altPrompt) {
                     // Index 7 is used only on touch screens and only when the array is long
                     // enough; otherwise index 6 is used.
                     text = this.prompts[touchScreen && this.prompts.length > 7?7:6];
                  }

                  g.setColor(0, 180, 0);
                  // The band is one line high plus a pixel of padding above and below, centred on
                  // the same y the text uses next.
                  ScreenCanvas.fillAlphaRect(g, 0, this.screenHeight - (this.screenHeight >> 2) - (this.font.lineHeight() >> 1) - 1, this.screenWidth, this.font.lineHeight() + 2, 9846016, 148);
                  this.font.drawString(g, text, (this.screenWidth >> 1) - (this.font.stringWidth(text) >> 1), this.screenHeight - (this.screenHeight >> 2) - (this.font.lineHeight() >> 1) + (this.font.ascent >> 1) + fontYOffset, 20);
               }
               return;
            }

            // The interrupt screen is painted once and the flag cleared, so the next frame goes
            // back to normal drawing.
            if(this.interruptPending) {
               this.paintInterruptScreen(g);
               this.interruptPending = false;
               return;
            }

            // white flash frames, only outside the loading screen
            if(this.flashFrames > 0) {
               // Returning before the decrement keeps the remaining flash frames pending until the
               // loading screen is left.
               if(this.state >= 100) {
                  return;
               }

               --this.flashFrames;
               g.setClip(0, 0, this.screenWidth, this.screenHeight);
               g.setColor(255, 255, 255);
               g.fillRect(0, 0, this.screenWidth, this.screenHeight);
               return;
            }

            if(this.awaitingTap) {
               // The tap area excludes a band of one and a half button sizes at the bottom, so
               // taps on buttons there do not count as the awaited tap.
               if(this.isPointerIn(0, 0, this.screenWidth, this.screenHeight - (Menu.buttonSize * 3 >> 1))) {
                  this.tapped = 1;
               }

               return;
            }

            if(this.inputDelay > 0 && !this.awaitingTap) {
               --this.inputDelay;
            }

            if(!this.ready) {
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
                  if(this.loaderImage != null && this.logoImage != null) {
                     // Free height left after the logo, loader, two and a half text lines and four
                     // margins. If that is under four margins the gap falls back to one margin;
                     // otherwise a quarter of it is used as both the gap and the logo's top
                     // offset. For example, a height of 320 with a 60 pixel logo, 16 pixel loader,
                     // 12 pixel lines and a 4 pixel margin leaves 320-60-16-30-16 = 198, so the
                     // gap and logoY become 49.
                     this.loaderGap = (short)(this.screenHeight - this.logoImage.getHeight() - this.loaderImage.getHeight() - this.font.lineHeight() * 2 - (this.font.lineHeight() >> 1) - 4 * this.margin);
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
                  if(this.splashBackground != null) {
                     g.drawImage(this.splashBackground, (this.screenWidth >> 1) - (this.splashBackground.getWidth() >> 1), (this.screenHeight >> 1) - (this.splashBackground.getHeight() >> 1), 20);
                  } else {
                     g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                  }

                  if(this.logoImage != null) {
                     g.drawImage(this.logoImage, (this.screenWidth >> 1) - (this.logoImage.getWidth() >> 1), logoY, 20);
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
               if(this.isPointerIn(0, 0, this.screenWidth, this.screenHeight)) {
                  this.tapped = 1;
               }

               this.splashBackground = null;
               // Five margins stand in for the loader height when there is no loader image.
               int loaderHeight = this.margin * 5;
               if(this.loaderImage != null) {
                  loaderHeight = this.loaderImage.getHeight();
               }

               // Top of the title band: it sits above the loader, three gaps and two and a half
               // text lines, measured up from the bottom of the screen.
               int bandY = this.screenHeight - loaderHeight - this.loaderGap * 3 - this.font.lineHeight() * 2 - (this.font.lineHeight() >> 1);
               g.setClip(0, 0, this.screenWidth, this.screenHeight);
               this.fillGradientBand(g, 0, bandY - this.margin, this.screenWidth, this.font.lineHeight() * 2 + this.margin * 2, 2, 46, 50);
               g.setClip(0, 0, this.screenWidth, this.screenHeight);
               g.setColor(255, 255, 255);
               g.drawLine(0, bandY - this.margin, this.screenWidth, bandY - this.margin);
               g.drawLine(0, bandY + this.font.lineHeight() * 2 + this.margin, this.screenWidth, bandY + this.font.lineHeight() * 2 + this.margin);
               // titleBlink runs -2, -1, 0, 1, 2, 3 and then back to -2, so after loading the
               // title shows on three of every six frames.
               if(this.titleBlink <= 1 && this.titleBlink >= -1) {
                  // The first line joins the label at levelNames[0][0] with the level number. Its
                  // extra one pixel offset applies only outside widths 176 to 240.
                  this.font.drawString(g, this.levelNames[0][0] + this.levelNumber, (this.screenWidth >> 1) - (this.font.stringWidth(this.levelNames[0][0] + this.levelNumber) >> 1), bandY + (this.font.ascent >> 1) + fontYOffset + (this.screenWidth >= 176 && this.screenWidth <= 240?0:1), 20);
                  int nameY = bandY + this.font.lineHeight();
                  // The name at the level's own index is drawn only if the table has that many
                  // entries; index 0 is the label, not a name.
                  if(this.levelNumber < this.levelNames[0].length) {
                     this.font.drawString(g, this.levelNames[0][this.levelNumber], (this.screenWidth >> 1) - (this.font.stringWidth(this.levelNames[0][this.levelNumber]) >> 1), nameY + (this.font.ascent >> 1) + fontYOffset + 1, 20);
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
                  int startX = (this.screenWidth - step * ((this.screenWidth - edge * 2 - (loaderHeight - step)) * this.inverseTable[step] >> 16) >> 1) - 1;
                  int stepFixed = step << 16;
                  int startFixed = startX << 16;
                  // Distance per loading frame: the strip's usable width scaled by
                  // inverseTable[9], so the strip spans in about nine frames past 101.
                  int speed = (this.screenWidth - loaderHeight - (startFixed >> 16) * 2) * this.inverseTable[9];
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
                        int jitterY = this.nextRandom(this.margin) - (this.margin >> 1);
                        int jitterX = this.randomIndex(this.margin >> 1) - (this.margin >> 2);
                        int frame = this.randomIndex(frames);
                        // Clipping to one square frame, then shifting the image left by frame
                        // times its height, shows only the randomly chosen frame.
                        g.setClip((this.loaderPosition >> 16) - jitterX, this.screenHeight - ((startFixed >> 16) + this.loaderImage.getHeight() - jitterY), this.loaderImage.getHeight(), this.loaderImage.getHeight());
                        g.drawImage(this.loaderImage, (this.loaderPosition >> 16) - jitterX - frame * this.loaderImage.getHeight(), this.screenHeight - ((startFixed >> 16) + this.loaderImage.getHeight() - jitterY), 20);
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
                  if(this.isPointerIn(0, 0, this.screenWidth, this.screenHeight)) {
                     this.tapped = 1;
                  }

                  g.setClip(0, 0, this.screenWidth, this.screenHeight);
                  g.setColor(0);
                  g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                  // Until progressWidth reaches the screen width, the splash sits three eighths of
                  // the way down with a footer and progress line; after that it is centred alone.
                  if(this.progressWidth < this.screenWidth) {
                     g.drawImage(this.splashImage, (this.screenWidth >> 1) - (this.splashImage.getWidth() >> 1), (this.screenHeight >> 3) * 3 - (this.splashImage.getHeight() >> 1), 20);
                     if(this.footerImage != null) {
                        g.drawImage(this.footerImage, (this.screenWidth >> 1) - (this.footerImage.getWidth() >> 1), this.screenHeight - (this.screenHeight >> 3) - (this.footerImage.getHeight() >> 1), 20);
                     }

                     if(this.fadeAlpha > 0) {
                        if(this.fadeEnabled) {
                           ScreenCanvas.fillAlphaRect(g, 0, 0, this.screenWidth, this.screenHeight, this.fadeColor, this.fadeAlpha);
                        }
                        // Leaving the switch here also skips the banner and caption below.
                        break;
                     }

                     // progress line fading out to both sides
                     g.setColor(185, 185, 185);
                     // A flat grey bar one and a half progressWidths wide, one pixel high up to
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
                     g.drawImage(this.splashImage, (this.screenWidth >> 1) - (this.splashImage.getWidth() >> 1), (this.screenHeight >> 1) - (this.splashImage.getHeight() >> 1), 20);
                  }
               } catch (Exception ex) {
               }

               try {
                  if(this.bannerImage != null) {
                     try {
                        if(this.bannerImage != null) {
                           // Anchor 17 centres the banner horizontally at its top edge; the
                           // offsets move it from the bottom centre.
                           g.drawImage(this.bannerImage, (this.screenWidth >> 1) + this.bannerOffsetX, this.screenHeight - this.bannerImage.getHeight() + this.bannerOffsetY, 17);
                        }
                     } catch (Exception ex) {
                     }
                  }

                  if(this.caption != null) {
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

                        // The baseline adjustment uses half the ascent when fontSizeMode is 3 and
                        // a quarter otherwise; anchor 17 centres the text on screenWidth/2.
                        captionFont.drawString(g, this.caption, this.screenWidth >> 1, textY + fontYOffset + (captionFont.ascent >> (this.fontSizeMode == 3?1:2)), 17);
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
               if(this.menu.stateName == "st0") {
                  this.menu.paint(g);
                  break;
               }
            case 1:
               // The text box is drawn while messageTimer is non-zero; once it reaches zero the
               // lines are released.
               if(this.messageTimer != 0) {
                  this.drawTextBox(g);
               } else {
                  this.messageLines = null;
               }

               // A frozen gameplay frame shows only the text box and leaves the rest of the scene
               // as it was.
               if(this.state == 1 && this.frozen) {
                  return;
               }

               try {
                  // Menu screen 30 hides the whole world, HUD and arrows.
                  if(this.menu == null || this.menu.screenId != 30) {
                     g.setClip(0, 0, this.screenWidth, this.screenHeight);
                     if(this.background != null) {
                        // enough copies of the background to cover the screen while scrolling
                        byte copies = (byte)(this.worldWidth <= this.background.getWidth() * 2?1:2);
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
                           int backX = this.background.getWidth() * copy - ((this.background.getWidth() * copies - this.screenWidth) * this.cameraX * this.inverseTable[this.worldWidth - this.screenWidth] >> 16);
                           int backY = -((this.background.getHeight() - this.screenHeight) * this.cameraY * this.inverseTable[this.worldHeight - this.screenHeight] >> 16);
                           // Copies wholly off-screen are skipped.
                           if(backX < this.screenWidth && backX + this.background.getWidth() > 0) {
                              g.drawImage(this.background, backX, backY, 20);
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
                     if(!this.cloudsHidden) {
                        for(int cloud = 0; cloud < this.clouds[0].length; ++cloud) {
                           if(this.clouds[0][cloud] < this.cameraX + this.screenWidth && this.clouds[0][cloud] + 5 * this.tileWidth > this.cameraX && this.clouds[1][cloud] < this.cameraY + this.screenHeight && this.clouds[1][cloud] + 5 * this.tileWidth > this.cameraY) {
                              for(int column = 0; column < 5; ++column) {
                                 for(int row = 0; row < 5; ++row) {
                                    if(this.cloudShapes[this.clouds[2][cloud]][column][row] != 0) {
                                       // The tile width is used for both axes of the cloud grid.
                                       this.drawTile(g, this.cloudShapes[this.clouds[2][cloud]][column][row], this.clouds[0][cloud] + column * this.tileWidth - this.cameraX, this.clouds[1][cloud] + row * this.tileWidth - this.cameraY, this.tileInfo, this.tileImages);
                                    }
                                 }
                              }
                           }

                           this.clouds[0][cloud] += this.cloudSpeed;
                           // A cloud drifting right past the world edge jumps back to seven tiles
                           // before the left edge. For example, with 16 pixel tiles and an 800
                           // pixel world, x 801 becomes 801 - 912 = -111.
                           if(this.cloudSpeed > 0 && this.clouds[0][cloud] > this.worldWidth) {
                              this.clouds[0][cloud] -= this.worldWidth + this.tileWidth * 7;
                           }

                           // A cloud drifting left past nine tiles off the left edge jumps forward
                           // by the world width plus ten tiles.
                           if(this.cloudSpeed < 0 && this.clouds[0][cloud] < -this.tileWidth * 9) {
                              this.clouds[0][cloud] += this.worldWidth + this.tileWidth * 10;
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
                     int firstColumn = this.cameraX * this.columnScale >> 16;
                     int firstRow = this.cameraY * this.rowScale >> 16;
                     int lastColumn = firstColumn + this.visibleColumns;
                     int lastRow = firstRow + this.visibleRows;
                     if(lastRow >= this.mapRows) {
                        lastRow = this.mapRows - 1;
                     }

                     if(lastColumn >= this.mapColumns) {
                        lastColumn = this.mapColumns - 1;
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
                              if(this.waveAmplitude != 0 && this.waveRow == row && this.tileInfo[9][this.tileMap[column][row]] == 10) {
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
                                 this.drawTile(g, this.tileMap[column][row], column * this.tileWidth - this.cameraX, row * this.tileHeight - this.cameraY + lift, this.tileInfo, this.tileImages);
                              }

                              if(this.overlayMap != null && this.overlayMap[column][row] != 0) {
                                 this.drawTile(g, this.overlayMap[column][row], column * this.tileWidth - this.cameraX, row * this.tileHeight - this.cameraY + lift, this.tileInfo, this.tileImages);
                              }
                           } catch (Exception ex) {
                              this.debugText = "error";
                           }
                        }
                     }
                  }

                  // In the menu state the layers and HUD draw only once HUD images 2, 3 and 6 are
                  // loaded.
                  if((this.state != 0 || this.hudImages[6] != null && this.hudImages[3] != null && this.hudImages[2] != null) && (this.menu == null || this.menu.screenId != 30)) {
                     this.drawBackLayer(g);
                     // The count returned here is the base of the score shown in the HUD and sets
                     // levelComplete once it reaches zero.
                     int remaining = this.drawCollectables(g);
                     this.drawMidLayer(g);
                     Actor player = this.actors[0];
                     // In phase 0 of action 39 the player's shadow moves half a width toward the
                     // facing side.
                     this.drawShadow(g, player.x + (player.phase == 0 && player.action == 39?(player.width >> 1) * (player.facingLeft?-1:1):0), player.y, player.width, player.halfHeight * 2, 0);
                     boolean playerBehind = this.actors[0].drawBehind != 0;
                     // Actors flagged drawBehind are drawn before the other actors and sprites,
                     // and the rest after them, so the player appears behind or in front.
                     if(playerBehind) {
                        // When tiles are not 20 pixels wide the player is drawn one pixel higher,
                        // and y is restored right after so its logical position is unchanged.
                        if(this.tileWidth != 20) {
                           --this.actors[0].y;
                        }

                        this.actors[0].draw(g);
                        if(this.tileWidth != 20) {
                           ++this.actors[0].y;
                        }
                     }

                     if(this.state != 3) {
                        if(!this.levelComplete) {
                           if(remaining == 0) {
                              this.levelComplete = true;
                              this.debugText = "GAME END! YOU IS GOOD!";
                           }
                        } else {
                           if(!this.completionHandled) {
                              this.completionHandled = true;
                           }

                           this.debugText = "BAD!!! BOY!!!";
                        }
                     }

                     // Index 0 is the player and is drawn separately, either before or after this
                     // pass.
                     for(int index = 0; index < this.actorCount; ++index) {
                        if(this.actors[index] != null && this.actors[index].isVisible(false) && index != 0) {
                           this.actors[index].draw(g);
                        }
                     }

                     for(int index = 0; index < this.sprites.length; ++index) {
                        if(this.sprites[index] != null) {
                           this.sprites[index].draw(g, this.cameraX, this.cameraY);
                        }
                     }

                     if(!playerBehind) {
                        if(this.tileWidth != 20) {
                           --this.actors[0].y;
                        }

                        this.actors[0].draw(g);
                        if(this.tileWidth != 20) {
                           ++this.actors[0].y;
                        }
                     }

                     this.drawFrontLayer(g);
                     // The score is the collectable count minus the value drawBonuses returns.
                     int score = remaining - this.drawBonuses(g);
                     g.setClip(0, 0, this.screenWidth, this.screenHeight);
                     // The debug lines show the logic and paint timings and used memory in
                     // kilobytes.
                     if(this.debugInfo) {
                        this.font.drawString(g, " Log:" + this.logicTime, 0, this.font.lineHeight() * 3, 20);
                        this.font.drawString(g, "Graf:" + this.paintTime, 0, this.font.lineHeight() * 4, 20);
                        this.font.drawString(g, "Mem: " + (usedMemory() >> 10) + " kb", 0, this.font.lineHeight() * 5, 20);
                        if(this.godMode) {
                           this.debugText = "super_men";
                           this.font.drawString(g, this.debugText, 0, this.screenHeight - this.font.lineHeight() * 2, 20);
                        }

                        this.debugText = "";
                     }

                     if(this.showFrame) {
                        g.setClip(0, 0, this.screenWidth, this.screenHeight);
                        g.setColor(228, 202, 31);
                        g.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
                     }

                     // HUD tile 177 at the top-left corner is the reference for the lives row
                     // below.
                     this.drawTile(g, 177, 0, 0, this.hudTileInfo, this.hudImages);
                     if(!this.scoreHidden) {
                        // the score icon blinks once the level is complete
                        if(this.levelComplete && this.blinkCounter < 7) {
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
                           this.drawTile(g, icon, this.screenWidth - this.margin - (this.hudTileInfo[2][172] >> 1) - (this.hudTileInfo[2][icon] >> 1), (this.hudTileInfo[2][172] >> 1) - (this.hudTileInfo[2][icon] >> 1) + this.margin, this.hudTileInfo, this.hudImages);
                        }

                        g.setClip(0, 0, this.screenWidth, this.screenHeight);
                        // The number is right-aligned against the icon slot and vertically centred
                        // on its height.
                        this.font.drawString(g, "" + score, this.screenWidth - this.margin * 2 - this.hudTileInfo[2][172] - this.font.stringWidth("" + score), this.margin + (this.hudTileInfo[3][172] >> 1) - (this.font.lineHeight() >> 1) + (this.font.ascent >> 1) + fontYOffset, 20);
                     }

                     if(this.livesHideTimer <= 0) {
                        boolean flying = this.actors[0].action == 21 || this.actors[0].action == 23;

                        // One icon is drawn per life plus one, with an extra while the player's
                        // action is 21 or 23. For example, 2 lives give slots 0 to 2; only slot 2
                        // uses tile 167, and the others use 181.
                        for(byte slot = 0; slot < this.lives + 1 + (flying?1:0); ++slot) {
                           int iconX = this.hudTileInfo[2][177] + this.margin + slot * (this.hudTileInfo[2][181] + (this.margin >> 1));
                           int iconY = this.hudTileInfo[3][177] >> 1;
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

                                 short iconWidth = this.hudTileInfo[2][167];
                                 short iconHeight = this.hudTileInfo[3][167];
                                 int iconTop = iconY - (iconHeight >> 1);
                                 // The left half stays put while the right half shifts by
                                 // bounceOffset.
                                 this.drawTileRegion(g, 167, iconX, iconTop, iconX, iconTop, iconWidth >> 1, iconHeight, this.hudTileInfo, this.hudImages, false);
                                 this.drawTileRegion(g, 167, iconX + this.bounceOffset, iconTop, iconX + (iconWidth >> 1) + this.bounceOffset, iconTop, (iconWidth >> 1) + 1, iconHeight, this.hudTileInfo, this.hudImages, false);

                                 // The gap between the halves is filled one pixel column at a
                                 // time, so the icon stretches rather than splitting.
                                 for(int gap = 0; gap < this.bounceOffset; ++gap) {
                                    this.drawTileRegion(g, 167, iconX + gap, iconTop, iconX + (iconWidth >> 1) + gap, iconTop, 1, iconHeight, this.hudTileInfo, this.hudImages, false);
                                 }
                                 continue;
                              }

                              this.drawTile(g, 167, iconX, iconY - (this.hudTileInfo[3][167] >> 1), this.hudTileInfo, this.hudImages);
                           } else {
                              this.drawTile(g, 181, iconX, iconY - (this.hudTileInfo[3][181] >> 1), this.hudTileInfo, this.hudImages);
                           }
                        }
                     }

                     this.drawHudExtras(g);
                  }

                  // on-screen arrows for touch devices
                  if(this.menu == null && touchScreen && this.tileImages[13] != null && this.tileImages[14] != null && this.tileImages[15] != null) {
                     this.touchControlsShown = true;
                     g.setClip(0, 0, this.screenWidth, this.screenHeight);
                     // The anchors place image 13 bottom-left, image 14 centred a button and a
                     // half above the bottom, and image 15 bottom-right.
                     g.drawImage(this.tileImages[13], 0, this.screenHeight, 36);
                     g.drawImage(this.tileImages[14], this.screenWidth >> 1, this.screenHeight - Menu.buttonSize - (Menu.buttonSize >> 1), 3);
                     g.drawImage(this.tileImages[15], this.screenWidth, this.screenHeight, 40);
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
                     int reach = this.tileImages[16] != null?(this.tileImages[16].getWidth() >> 1) + this.margin:Menu.buttonSize >> 1;
                     boolean showArrows = true;
                     // While arrowHideTimer counts down the arrows stay fully in. After it reaches
                     // zero they slide outward one pixel per frame until arrowSlide reaches
                     // reach*2, and then they are no longer drawn.
                     if(this.arrowHideTimer > 0) {
                        --this.arrowHideTimer;
                        this.arrowSlide = 0;
                     } else if(this.arrowSlide < reach * 2) {
                        ++this.arrowSlide;
                     } else {
                        showArrows = false;
                     }

                     if(showArrows && this.tileImages[16] != null) {
                        g.drawImage(this.tileImages[16], this.margin - this.arrowSlide, this.screenHeight >> 1, 6);
                     }

                     if(showArrows) {
                        this.drawArrow(g, reach - pulse - this.arrowSlide, this.screenHeight >> 1, 16777006, arrowSize, 4);
                     }

                     // The hit areas stay active even after the arrows slide away. releaseKeys
                     // runs before each flag is set, so the last direction hit in this pass is the
                     // one left set.
                     if(this.isPointerIn(0, (this.screenHeight >> 1) - reach, reach * 2, reach * 2)) {
                        this.releaseKeys();
                        this.touchLeft = 1;
                     }

                     if(showArrows && this.tileImages[16] != null) {
                        g.drawImage(this.tileImages[16], this.screenWidth - this.margin + this.arrowSlide, this.screenHeight >> 1, 10);
                     }

                     if(showArrows) {
                        this.drawArrow(g, this.screenWidth - reach + pulse + this.arrowSlide, this.screenHeight >> 1, 16777006, arrowSize, 6);
                     }

                     if(this.isPointerIn(this.screenWidth - reach * 2, (this.screenHeight >> 1) - reach, reach * 2, reach * 2)) {
                        this.releaseKeys();
                        this.touchRight = 1;
                     }

                     if(showArrows && this.tileImages[16] != null) {
                        g.drawImage(this.tileImages[16], this.screenWidth >> 1, this.screenHeight - this.margin + this.arrowSlide, 33);
                     }

                     if(showArrows) {
                        this.drawArrow(g, this.screenWidth >> 1, this.screenHeight - reach + pulse + this.arrowSlide, 16777006, arrowSize, 8);
                     }

                     // The down hit area is a single button square at the bottom centre rather
                     // than a reach-sized square.
                     if(this.isPointerIn((this.screenWidth >> 1) - (Menu.buttonSize >> 1), this.screenHeight - Menu.buttonSize, Menu.buttonSize, Menu.buttonSize)) {
                        this.releaseKeys();
                        this.touchDown = 1;
                     }

                     if(showArrows && this.tileImages[16] != null) {
                        g.drawImage(this.tileImages[16], this.screenWidth >> 1, this.margin - this.arrowSlide, 17);
                     }

                     if(showArrows) {
                        this.drawArrow(g, this.screenWidth >> 1, reach - pulse - this.arrowSlide, 16777006, arrowSize, 2);
                     }

                     if(this.isPointerIn((this.screenWidth >> 1) - reach, 0, reach * 2, reach * 2)) {
                        this.releaseKeys();
                        this.touchUp = 1;
                     }
                  }
               } catch (Exception ex) {
                  this.debugText = "error";
               }

               // Menu states other than "st0" reach here through the fall-through and paint the
               // menu over the scene.
               if(this.state == 0) {
                  try {
                     if(this.menu.stateName != "st0") {
                        this.menu.paint(g);
                     }
                  } catch (Exception ex) {
                     this.debugText = "error";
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
                  this.font.drawString(g, " Log:" + this.logicTime, 0, this.font.lineHeight() * 3, 20);
                  this.font.drawString(g, "Graf:" + this.paintTime, 0, this.font.lineHeight() * 4, 20);
                  this.font.drawString(g, "Mem: " + (usedMemory() >> 10) + " kb", 0, this.font.lineHeight() * 5, 20);
                  if(this.godMode) {
                     this.debugText = "super_men";
                     this.font.drawString(g, this.debugText, 0, this.screenHeight - this.font.lineHeight() * 2, 20);
                  }

                  this.debugText = "";
               }
            } catch (Exception ex) {
            }
         } catch (Exception ex) {
         }
      }
   }

}
