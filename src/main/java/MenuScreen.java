/*
 * Draws and drives list menus plus a scrolling text page for two kinds of screen, chosen by
 * screenId "st0" or "st1". The constructor copies item strings from the canvas through buildItems,
 * loads sprites and a layout grid, and sizes the rows. paint is called once per frame and does
 * drawing, touch hit-testing and scroll physics together. The key handlers (selectNext,
 * selectPrev, onSelect, onEnter, onLeft, onRight) change menuId, selected and topIndex, and return
 * action strings for the caller to carry out. menuId 30 is the text page filled by loadText, and
 * any entry equal to "!!!" is hidden and skipped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
   /**
    * Stays -1 until paint captures the scrollbar track length on a frame with a nonzero maxScroll.
    * dragScrollbar resets it to -1 when the touch leaves the scrollbar strip, so the next frame
    * captures it again.
    */
   int scrollTrackLength = -1;
   int scrollRange = -1;
   boolean draggingScrollbar;
   int scrollDelta;
   /**
    * Last touch Y seen while dragging the scrollbar, or -1 when there is no drag. In scroll mode
    * the automatic advance runs only while this is -1 or scrollDelta is nonzero.
    */
   int lastThumbY = -1;
   /**
    * Extra scroll speed for the auto-scrolling text page. paint moves it one step toward zero each
    * frame and clamps it to plus or minus one line height. selectNext and selectPrev add or
    * subtract 2.
    */
   int autoScrollBoost;
   /**
    * Cycles from 0 up to margin and back to 0, and is added to the arrow sprites' offset so they
    * bob.
    */
   byte blinkPhase;
   /**
    * Counts down once per paint from 7. requestPause acts only once it reaches 0, so button
    * presses are ignored during the first frames.
    */
   short menuTimer = 7;
   private byte frameTick;
   /**
    * Number of extra frames between steps of animState, so with 1 the state steps every second
    * frame.
    */
   private byte frameLimit = 1;
   /**
    * Decaying oscillation used for the entry animation. paint steps it 5, -4, 3, -2, 1, 0, and
    * startSelectAnim restarts it from 3.
    */
   private byte animState = 5;
   /**
    * Horizontal slide added to the selected row. It grows by one per frame up to twice the margin,
    * and startSelectAnim resets it to 0.
    */
   private byte selectOffset;
   private String title;
   /**
    * pressing and confirmFlag pick the pressed look of the right and left buttons, and either one
    * being set lets requestPause act.
    */
   boolean pressing;
   boolean confirmFlag;
   boolean inSubmenu;
   /**
    * Group that was showing when openSubmenu ran; closeSubmenu restores it.
    */
   short savedMenu;
   /**
    * When true, the text page scrolls on its own and wraps around at both ends instead of stopping
    * at its limits.
    */
   boolean scrollMode;
   private TextFont font;
   private GameCanvas game;
   /**
    * Shared by all instances and computed once on the first paint, as the height of sprite 4 plus
    * iconHeight. It is both the touch height of a row and the width of the side and bottom touch
    * margins.
    */
   static int itemHeight = 0;
   /**
    * Drag distance over the list not yet turned into row steps. Every half itemHeight of it moves
    * the view by one row.
    */
   int dragOffset;
   private short pad;
   private short height;
   /**
    * Holds the larger of the font line height and sprite 4's height, and is used as the body
    * height of each row.
    */
   private short maxTextWidth;
   private String[] lines;
   Image popupImage;
   Image[] images;
   Image backImage;
   /**
    * Gap between rows: the margin times 3 on portrait touch screens, times 2 on landscape touch
    * screens, and times 1 without touch.
    */
   private short iconHeight;
   /**
    * Offset that centres the block of visible rows vertically. It is recomputed in paint for the
    * current group.
    */
   private short startY;
   byte bounceCount;
   /**
    * Grid read from "cm.png" with 7 rows. Row 2 holds the width and row 3 the height of each
    * sprite, indexed by sprite number.
    */
   short[][] layout;
   /**
    * Number of text lines that fit between the top and bottom pads, computed in loadText.
    */
   private short textAreaWidth;
   /**
    * Number of shown entries in the group the constructor starts on. selectNext and selectPrev use
    * it as the row count.
    */
   private short itemCount;
   private byte pendingAction = -1;
   public String screenId;
   String actionKey;
   /**
    * savedPos and savedItems hold one slot per group. saveSelection(true) stores selected and
    * topIndex in them, and saveSelection(false) restores those values.
    */
   byte[] savedItems;
   byte[] savedPos;
   /**
    * The entry and group that led to confirmation group 7 or group 3. onSelect reads them there to
    * decide which action the confirmation performs.
    */
   byte prevItem;
   byte prevMenu;
   /**
    * Pixel offset of the text page. It is kept within 0..maxScroll in manual mode and within
    * -lineHeight..maxScroll in scroll mode.
    */
   short scrollX;
   /**
    * Visible text height in pixels: the lines that fit times the line height.
    */
   short scrollLimit;
   /**
    * Total text height minus the visible height. It is zero or less when the text fits, and then
    * no scrollbar is drawn.
    */
   short maxScroll;
   short scrollStep = 2;
   /**
    * Scroll speed in manual mode, clamped to -15..15. Each frame without touch it moves one step
    * toward 0.
    */
   short scrollVel;
   /**
    * Index of the first entry row shown in the list. maxFirstVisible is its upper bound for
    * drawing the down arrow.
    */
   short firstVisible = 0;
   short maxFirstVisible;
   short visibleRows = 4;
   /**
    * Working index into the current group while rows are drawn. The select methods set it as the
    * top of the view.
    */
   short topIndex;
   public short selected;
   /**
    * Text groups copied from the canvas, indexed by menuId. Several groups only supply value
    * strings and suffixes for other groups' rows.
    */
   String[][] items;
   /**
    * Set to -7 or 7 when the left or right half of a row is tapped, then decays toward 0 by one
    * per frame. onSelect uses its sign for entry 1 of the settings group.
    */
   byte wobble;
   /**
    * Centre Y of the selected row as last drawn. Drag handling compares the finger with it.
    */
   short selectedRowY;
   public short menuId;
   private short sideMargin;
   private short width;
   private short textBoxWidth;
   short offsetX;
   /**
    * touchMinY and touchMaxY span the centres of the rows drawn this frame. paint resets them and
    * drawItem widens them, and the result bounds the list drag area.
    */
   int touchMinY;
   int lastDragY = -1;
   int touchMaxY;
   /**
    * scrollStart and scrollEnd give the vertical band passed to drawBackground, and scrollStart
    * also shifts every row down.
    */
   short scrollStart;
   short scrollEnd;
   int lastTouchY = -1;

   /**
    * Order matters: buildItems runs first because itemCount and the sizes of savedPos and
    * savedItems depend on items, and layout must be read before pad and maxTextWidth use it.
    */
   public MenuScreen(short width, short height, String screenId, GameCanvas game) {
      this.screenId = screenId;
      this.game = game;
      this.game.resetRoundTimer();
      this.font = this.game.font;
      this.width = width;
      this.height = height;
      this.buildItems();
      this.images = null;
      this.backImage = null;
      // Loads m0.png to m6.png. A failure, including running out of memory, leaves that slot null,
      // and drawing then falls back to plain shapes (images[0] for rows, images[2] for buttons,
      // images[6] for the text page header).
      this.images = new Image[7];

      for (byte index = 0; index < this.images.length; ++index) {
         try {
            this.images[index] = Assets.loadImage("/m" + index + ".png");
         } catch (OutOfMemoryError e) {
         } catch (Exception e) {
         }
      }

      // The back image is loaded only for "st0". Its use in paint sits inside a try, so a null
      // image only skips that drawing.
      if (this.screenId == "st0") {
         try {
            this.backImage = Assets.loadImage("/nl.png");
         } catch (OutOfMemoryError e) {
         } catch (Exception e) {
         }
      }

      // The grid width is the byte count divided by 7. For example 140 bytes give 20 columns, and
      // any remainder bytes are ignored. A failed fill only sets the canvas message, and
      // construction goes on.
      byte[] data = Assets.loader.readBytes("cm.png", -1);
      byte rows = 7;
      int columns = data.length / rows;
      this.layout = new short[rows][columns];
      if (!GameCanvas.fillGrid(rows, columns, data, this.layout, 0)) {
         this.game.message = "Error read Level!!!";
      }

      // When the grid gives sprite 4 no width, sprites 4 and 5 get width 283 and sprite 9 gets
      // width 264, so rows and the title box still have a size.
      if (this.layout[2][4] == 0) {
         this.layout[2][5] = this.layout[2][4] = 283;
         this.layout[2][9] = 264;
      }

      this.savedPos = new byte[this.items.length];
      this.savedItems = new byte[this.items.length];
      this.sideMargin = (short)this.game.margin;
      // Without image 6 the pad equals the header bar height drawn in paint: the line height plus
      // two margins. Otherwise it is the taller of sprites 0 and 9 plus two margins, or three on a
      // dark background.
      this.pad = (short)(this.images[6] == null ? this.font.lineHeight() + this.game.margin * 2 : Math.max(this.layout[3][0], this.layout[3][9]) + this.game.margin * (this.game.darkBackground ? 3 : 2));
      this.selected = 0;
      this.menuId = 0;
      this.topIndex = 0;
      this.maxTextWidth = (short)Math.max(this.font.lineHeight(), this.layout[3][4]);
      // "st1" starts on group 0 at entry 0, and other screens start on group 1 at entry 1.
      // itemCount excludes hidden entries, so 8 entries with 2 hidden give 6.
      if (this.screenId == "st1") {
         this.offsetX = 0;
         this.itemCount = (short)this.items[0].length;

         for (byte index = 0; index < this.items[0].length; ++index) {
            if (this.items[0][index] == "!!!") {
               --this.itemCount;
            }
         }
      } else {
         this.selected = 1;
         this.itemCount = (short)this.items[1].length;

         for (byte index = 0; index < this.items[1].length; ++index) {
            if (this.items[1][index] == "!!!") {
               --this.itemCount;
            }
         }
      }

      // For example, a margin of 4 on a portrait touch screen gives 12.
      this.iconHeight = (short)(this.game.margin * (GameCanvas.touchEnabled ? (this.game.screenWidth < this.game.screenHeight ? 3 : 2) : 1));
      // Keeps at most 4 rows and fewer if they do not fit. For example, height 320, iconHeight 12
      // and a touch screen leave 284 pixels. With a row pitch of 12 + 30 = 42 that fits 6 rows, so
      // 4 remain.
      this.visibleRows = (short)Math.min(this.visibleRows, (height - this.iconHeight * (GameCanvas.touchEnabled ? 3 : 1)) / (this.iconHeight + this.maxTextWidth));
      // Subtraction binds before the shift, so this halves the unused height: (320 - 4 * 42) >> 1
      // = 76.
      this.startY = (short)(this.height - this.iconHeight * this.visibleRows - this.maxTextWidth * this.visibleRows >> 1);
      this.offsetX = 0;
      this.scrollStart = 0;
      this.scrollEnd = this.height;
      // A finished game opens its text in auto-scroll mode.
      this.scrollMode = this.game.gameComplete;
   }

   /**
    * Restarts the slide of the selected row and the 3, -2, 1, 0 animation sequence.
    */
   private final void startSelectAnim(short action) {
      this.selectOffset = 0;
      this.pendingAction = (byte)action;
      this.animState = 3;
   }

   /**
    * Also does touch handling for this row: it records the row span for list dragging, selects the
    * row on a tap or drag within itemHeight centred on y, and then draws sprite 4 or 5 or a
    * fallback box.
    */
   private void drawItem(int y, boolean isSelected, Graphics g, int index) {
      if (isSelected) {
         this.selectedRowY = (short)y;
      }

      if (this.touchMinY > y) {
         this.touchMinY = y;
      }

      if (this.touchMaxY < y) {
         this.touchMaxY = y;
      }

      int top = y - (itemHeight >> 1);
      // Hidden "!!!" entries and one-character headings do not react to touch.
      if (!this.items[this.menuId][index].equals("!!!") && !this.items[this.menuId][index].equals("!")) {
         if (GameCanvas.isTapInside(0, top, this.game.screenWidth, itemHeight)) {
            // startSelectAnim receives the old selection before it is replaced.
            if (index != this.selected) {
               this.startSelectAnim(this.selected);
            }

            this.selected = (short)index;
            // A tap sets pendingLeftSoftKey even when the row was already selected. A drag over a
            // row, below, does not.
            this.game.pendingLeftSoftKey = 1;
            // remember which half of the row was tapped
            if (GameCanvas.isTapInside(0, top, this.game.screenWidth >> 1, itemHeight)) {
               this.wobble = -7;
            }

            if (GameCanvas.isTapInside(this.game.screenWidth >> 1, top, this.game.screenWidth >> 1, itemHeight)) {
               this.wobble = 7;
            }
         } else if (GameCanvas.isDragInside(0, top, this.game.screenWidth, itemHeight)) {
            if (index != this.selected) {
               // Only a drag that changes the selection asks for vibration.
               GameCanvas.keyVibration = true;
               this.startSelectAnim(this.selected);
            }

            this.selected = (short)index;
         }
      }

      int sprite = isSelected ? 4 : 5;
      byte shift = isSelected ? this.selectOffset : (byte)0;
      // With the sprite sheet present the row is one sprite, so the fallback box below is skipped.
      if (this.images[0] != null) {
         this.game.drawSpriteAt(g, sprite, (this.game.screenWidth >> 1) - (this.layout[2][sprite] >> 1) + shift, y - (this.layout[3][sprite] >> 1), this.layout, this.images);
         return;
      }

      // The fallback box uses the same position and size as the sprite, including the slide of the
      // selected row.
      int boxX = (this.game.screenWidth >> 1) - (this.layout[2][sprite] >> 1) + shift;
      int boxY = y - (this.layout[3][sprite] >> 1);
      short boxWidth = this.layout[2][sprite];
      short boxHeight = this.layout[3][sprite];
      g.setClip(boxX, boxY, boxWidth, boxHeight);
      this.game.drawPanelGradient(g, boxX, boxY, boxWidth, boxHeight, 2, 46, 50);
      if (isSelected) {
         g.setColor(255, 255, 255);
      } else {
         g.setColor(0);
      }

      g.setClip(boxX, boxY, boxWidth, boxHeight);
      // Width and height minus one keep the outline inside the clip, white for the selected row
      // and black otherwise.
      g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
   }

   private void requestPause() {
      // Has an effect only after the first seven frames, once menuTimer has reached 0.
      if (this.menuTimer == 0) {
         this.game.pauseAfterFrame = true;
      }
   }

   public final void buildItems() {
      // Each group is copied into a new array, so writing "!!!" markers and rebuilding group 3
      // leave the canvas's st0Text and st1Text arrays unchanged.
      String[][] source = this.screenId == "st1" ? this.game.st1Text : this.game.st0Text;
      this.items = new String[source.length][];

      for (int group = 0; group < source.length; ++group) {
         this.items[group] = new String[source[group].length];

         for (int index = 0; index < source[group].length; ++index) {
            this.items[group][index] = source[group][index];
         }
      }

      // maxFirstVisible starts at group 0's length minus visibleRows, and several of the checks
      // below lower it by one for each entry of group 1 they hide.
      this.maxFirstVisible = (short)(this.items[0].length - this.visibleRows);
      if (this.screenId == "st0") {
         String levelPrefix = this.items[3][0];
         String backLabel = this.items[3][1];
         this.items[3] = null;
         // The level list is rebuilt with one entry per unlocked level and the back label last.
         // For example, highestLevel 3 gives prefix1, prefix2, prefix3 and back.
         this.items[3] = new String[this.game.highestLevel + 1];

         for (byte level = 1; level < this.game.highestLevel + 1; ++level) {
            this.items[3][level - 1] = levelPrefix + level;
         }

         this.items[3][this.game.highestLevel] = backLabel;
      }

      // hide the entries that are not available
      if (this.screenId == "st0") {
         if (!GameCanvas.hasAudio) {
            this.items[1][5] = "!!!";
            --this.maxFirstVisible;
         }

         if (this.game.demoMode) {
            this.items[1][1] = "!!!";
            this.items[1][2] = "!!!";
         }

         // With no positive save slot, entry 1 of group 1 is hidden.
         if (GameCanvas.readSaveSlot() <= 0) {
            this.items[1][1] = "!!!";
            --this.maxFirstVisible;
         }

         if (this.game.highestLevel == 0) {
            this.items[1][2] = "!!!";
            --this.maxFirstVisible;
         }

         if (!this.game.continueAvailable) {
            this.items[1][3] = "!!!";
            --this.maxFirstVisible;
         }

         if (!this.game.showHints) {
            this.items[1][4] = "!!!";
            --this.maxFirstVisible;
         }

         if (!this.game.hasMusicTrack || !this.game.hasMusicMid) {
            this.items[2][2] = "!!!";
         }

         if (!this.game.bonusEnabled) {
            this.items[2][0] = "!!!";
            this.items[2][1] = "!!!";
            this.items[2][2] = "!!!";
         }

         if (!this.game.vibrationAvailable) {
            GameCanvas.vibrationOn = false;
            this.items[2][3] = "!!!";
         }

         // The last entry of group 2 is left out of the check. If every other entry of group 2 is
         // hidden, entry 6 of group 1, which onSelect uses to open group 2, is hidden as well.
         boolean allHidden = true;

         for (int index = 0; index < this.items[2].length - 1; ++index) {
            if (this.items[2][index] != "!!!") {
               allHidden = false;
               break;
            }
         }

         if (allHidden) {
            this.items[1][6] = "!!!";
         }
      } else {
         // Group 0 entry 4 is hidden when graphicsModeCount is 1 or less. The later zero check
         // hides the same entry.
         if (this.game.graphicsModeCount <= 1) {
            this.items[0][4] = "!!!";
         }

         if (!this.game.bonusEnabled) {
            this.items[0][1] = "!!!";
         }

         if (this.game.graphicsModeCount == 0) {
            this.items[0][4] = "!!!";
         }

         if (!this.game.vibrationAvailable) {
            GameCanvas.vibrationOn = false;
            this.items[0][2] = "!!!";
         }

         if (!this.game.hasDialogText) {
            this.items[0][3] = "!!!";
         }
      }

      // The starting value is replaced below by the widest entry plus two margins. Hidden markers
      // count as entries, so with a margin of 4 and a widest text of 100 the box is 108 plus a
      // suffix width.
      this.textBoxWidth = this.width;
      short maxWidth = 0;
      short padding = (short)(this.game.margin * 2);

      for (byte group = 0; group < this.items.length; ++group) {
         for (byte index = 0; index < this.items[group].length; ++index) {
            if (this.font.stringWidth(this.items[group][index]) + padding > maxWidth) {
               maxWidth = (short)(this.font.stringWidth(this.items[group][index]) + padding);
            }
         }
      }

      this.textBoxWidth = maxWidth;
      // A different fixed string is measured as the suffix for each kind of screen.
      if (this.screenId == "st1") {
         this.textBoxWidth += this.font.stringWidth("\u0432\u043a\u043b");
      } else {
         this.textBoxWidth += this.font.stringWidth("?");
      }
   }

   /**
    * A non-empty text is shown as given. An empty text is read through actionKey, and for "hb" the
    * canvas hint text is added at the end.
    */
   private final void loadText(String text) {
      this.game.logoImage = null;
      String content;
      if (text != "") {
         content = text;
      } else {
         content = Assets.loader.readText(this.actionKey);
         if (this.actionKey == "hb") {
            content = content + this.game.hintText;
         }
      }

      // Wraps to the screen width minus both side margins and the width of the scrollbar sprite.
      String[] wrapped = Assets.loader.wrapText(content, this.font, this.width - this.sideMargin * 2 - this.sideWidth(), true);
      if (this.scrollMode) {
         // blank lines before and after so the text scrolls in and out of view
         int blankLines = (this.game.screenHeight - this.pad * 2) * this.game.easeTable[this.font.lineHeight()] >> 16;
         this.lines = new String[wrapped.length + blankLines * 2];

         for (short index = 0; index < blankLines; ++index) {
            this.lines[index] = new String(" ");
         }

         for (int index = blankLines; index < this.lines.length - blankLines; ++index) {
            this.lines[index] = new String(wrapped[index - blankLines]);
         }

         for (int index = this.lines.length - blankLines; index < this.lines.length; ++index) {
            this.lines[index] = new String(" ");
         }
      } else {
         this.lines = new String[wrapped.length];

         for (short index = 0; index < this.lines.length; ++index) {
            this.lines[index] = new String(wrapped[index]);
         }
      }

      // Using the same example, 13 lines fit, scrollLimit is 260 pixels, and 40 lines give
      // maxScroll 800 - 260 = 540.
      this.textAreaWidth = (short)((this.height - this.pad * 2) * this.game.easeTable[this.font.lineHeight()] >> 16);
      this.scrollLimit = (short)(this.textAreaWidth * this.font.lineHeight());
      this.scrollX = 0;
      this.maxScroll = (short)(this.lines.length * this.font.lineHeight() - this.scrollLimit);

      // Running out of memory just returns, which leaves popupImage null. paint checks for null
      // before drawing it.
      try {
         this.popupImage = this.game.loadImageCached("/fl.png", true);
         this.game.createBackdrop(this.popupImage);
      } catch (OutOfMemoryError e) {
         return;
      } catch (Exception e) {
      }
   }

   /**
    * Each frame first decays wobble, autoScrollBoost and menuTimer, then draws either the text
    * page (menuId 30, which returns early) or the list, and handles touch for whichever is shown.
    */
   public final void paint(Graphics g) {
      if (this.wobble != 0) {
         // Reduces the size by one while keeping the sign, so -7 becomes -6 and so on to 0.
         this.wobble = (byte)((Math.abs(this.wobble) - 1) * (this.wobble < 0 ? -1 : 1));
      }

      // Starts the span empty so drawItem can widen it from this frame's rows.
      this.touchMaxY = 0;
      this.touchMinY = this.game.screenHeight;
      if (itemHeight == 0) {
         itemHeight = this.layout[3][4] + this.iconHeight;
      }

      // Moves the boost one step toward zero, then clamps it to plus or minus one line height.
      if (this.autoScrollBoost != 0) {
         if (this.autoScrollBoost > 0) {
            --this.autoScrollBoost;
         }

         if (this.autoScrollBoost < 0) {
            ++this.autoScrollBoost;
         }

         if (this.autoScrollBoost > this.font.lineHeight()) {
            this.autoScrollBoost = this.font.lineHeight();
         }

         if (this.autoScrollBoost < -this.font.lineHeight()) {
            this.autoScrollBoost = -this.font.lineHeight();
         }
      }

      // menuTimer starts at 7 and counts down to 0, which opens button handling in
      // requestPause.
      if (this.menuTimer > 0) {
         --this.menuTimer;
      }

      // Nothing is drawn until loadText has filled lines.
      if (this.menuId == 30) {
         if (this.lines == null) {
            return;
         }

         if (!this.scrollMode) {
            // The drag area leaves out a strip of 1.5 itemHeight on the right and at the bottom,
            // where the scrollbar and buttons are.
            if (GameCanvas.isDragInside(0, 0, this.game.screenWidth - (itemHeight * 3 >> 1), this.game.screenHeight - (itemHeight * 3 >> 1))) {
               this.lastTouchY = GameCanvas.touchY;
            }

            if (GameCanvas.isTouchInside(0, 0, this.game.screenWidth - (itemHeight * 3 >> 1), this.game.screenHeight - (itemHeight * 3 >> 1))) {
               if (this.lastTouchY >= 0) {
                  // Moving the finger up gives a positive delta, which scrolls the text forward.
                  // The velocity is half the delta, so a 40 pixel move gives 20, clamped to 15.
                  int delta = -(GameCanvas.touchY - this.lastTouchY);
                  this.scrollX += delta;
                  this.scrollVel = (short)(delta >> 1);
                  if (this.scrollVel < -15) {
                     this.scrollVel = -15;
                  }

                  if (this.scrollVel > 15) {
                     this.scrollVel = 15;
                  }
               }

               this.lastTouchY = GameCanvas.touchY;
            } else {
               // After release the velocity loses one per frame. A velocity of 15 advances (15 >>
               // 1) * 2 = 14 pixels, plus any scrollbar scrollDelta.
               this.lastTouchY = -1;
               if (this.scrollVel != 0) {
                  this.scrollVel += this.scrollVel < 0 ? 1 : -1;
               }

               if (this.scrollVel < -15) {
                  this.scrollVel = -15;
               }

               if (this.scrollVel > 15) {
                  this.scrollVel = 15;
               }

               this.scrollX = (short)(this.scrollX + this.scrollDelta + (this.scrollVel >> 1) * this.scrollStep);
            }

            // The lower bound is applied before the upper bound.
            if (this.scrollX < 0) {
               this.scrollX = 0;
               this.scrollVel = 0;
            }

            if (this.scrollX > this.maxScroll) {
               this.scrollX = this.maxScroll;
               this.scrollVel = 0;
            }
         }

         g.setColor(77, 148, 94);
         g.fillRect(0, 0, this.width, this.height);
         // Counts up to 100 while the text page is shown.
         if (this.animState < 100) {
            ++this.animState;
         }

         g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
         int textTop;
         // Without image 6 a drawn header and footer frame the text, which starts below the
         // header. With image 6 the popup image, an optional dark panel, the title sprite and the
         // left button are used, and the text starts at pad.
         if (this.images[6] == null) {
            this.game.drawHeaderGradient(g, 0, 0, this.font.lineHeight() + this.game.margin * 2);
            this.game.drawHeaderGradient(g, 0, this.game.screenHeight - (this.font.lineHeight() + this.game.margin * 2), this.font.lineHeight() + this.game.margin * 2);
            g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
            g.setColor(1, 57, 223);
            g.fillRect(0, this.font.lineHeight() + this.game.margin * 2 - 2, this.game.screenWidth, this.height - (this.font.lineHeight() + this.game.margin * 2 - 2) * 2);
            g.setColor(255, 255, 255);
            g.drawRect(1, this.font.lineHeight() + this.game.margin * 2 - 2, this.game.screenWidth, this.game.screenHeight - (this.font.lineHeight() + this.game.margin * 2 - 2) * 2 - 1);
            g.drawRect(this.game.screenWidth - (this.sideWidth() + this.sideMargin >> 1), -1, 2, this.game.screenHeight + 5);
            g.setClip(0, 0, this.width, this.height);
            this.font.drawString(g, this.title, this.game.margin, this.game.margin - 1 + GameCanvas.fontYOffset, Graphics.TOP | Graphics.LEFT);
            if (!this.scrollMode) {
               // The footer label is shown only in manual scrolling mode.
               this.font.drawString(g, this.game.labels[4], this.game.margin, this.height - (this.game.margin - 1) - this.font.lineHeight() + GameCanvas.fontYOffset, Graphics.TOP | Graphics.LEFT);
            }

            textTop = this.game.margin * 2 + this.font.lineHeight() + 2;
         } else {
            byte titleY = this.game.margin;
            if (this.popupImage != null) {
               this.game.drawImageClipped(g, (this.game.screenWidth >> 1) - (this.popupImage.getWidth() >> 1), (this.game.screenHeight >> 1) - (this.popupImage.getHeight() >> 1), this.popupImage);
            }

            if (this.game.darkBackground) {
               g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
               byte inset = this.game.margin;
               GameCanvas.fillAlphaRect(g, 0, this.pad - inset, this.game.screenWidth - this.sideMargin - this.sideWidth(), this.game.screenHeight - (this.pad - inset) * 2, 0, 100);
            }

            this.game.drawSpriteAt(g, 9, this.game.margin, titleY, this.layout, this.images);
            this.font.drawString(g, this.title, this.game.margin + (this.layout[2][9] >> 1) - (this.font.stringWidth(this.title) >> 1), titleY + (this.layout[3][9] >> 1) - (this.font.lineHeight() >> 1) + GameCanvas.fontYOffset, Graphics.TOP | Graphics.LEFT);
            if (this.images[2] == null) {
               if (this.confirmFlag) {
                  this.requestPause();
               }

               this.drawButton(g, this.game.margin, this.game.screenHeight - this.layout[3][2] - this.game.margin, 3, this.confirmFlag);
            } else {
               // A pressed button uses the sprite two numbers lower, so sprite 1 replaces 3 while
               // confirmFlag is set.
               int pressedShift = 0;
               if (this.confirmFlag) {
                  this.requestPause();
                  pressedShift = -2;
               }

               this.game.drawSpriteAt(g, 3 + pressedShift, this.game.margin, this.game.screenHeight - this.layout[3][2 + pressedShift] - this.game.margin, this.layout, this.images);
            }

            g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
            // The inner line is 2 pixels wide above 230 pixels of screen width, 1 pixel for 171 to
            // 230, and 0 below that. The darker outer line is always 2 pixels wider.
            int lineWidth = this.game.screenWidth > 170 ? (this.game.screenWidth > 230 ? 2 : 1) : 0;
            int lineX = this.game.screenWidth - (this.sideWidth() + this.sideMargin >> 1);
            g.setColor(12, 175, 8);
            g.fillRect(lineX - 1, -1, lineWidth + 2, this.game.screenHeight + 5);
            if (lineWidth > 0) {
               g.setColor(136, 193, 5);
               g.fillRect(lineX, -1, lineWidth, this.game.screenHeight + 5);
            }

            textTop = this.pad;
         }

         short thumbY = 0;
         if (this.maxScroll != 0) {
            // The thumb moves along the track, which is the height minus the top and bottom insets
            // and the thumb. For example, 320 - 60 - 20 = 240, and scrollX 270 of 540 puts the
            // thumb at 120. The track and range are captured once for dragScrollbar.
            thumbY = (short)(this.scrollX * (this.height - textTop * 2 - this.layout[3][8]) / this.maxScroll);
            if (this.scrollRange <= 0) {
               this.scrollTrackLength = this.height - textTop * 2 - this.layout[3][8];
               this.scrollRange = this.maxScroll;
            }
         }

         // dragScrollbar runs inside this call before the thumb is drawn, and it is skipped when
         // maxScroll is 0 or less.
         this.drawScrollbar(this.maxScroll > 0, (short)(this.width - this.sideWidth() - (this.sideMargin >> 1)), (short)textTop, thumbY, g);
         g.setClip(0, this.pad, this.width, this.game.screenHeight - this.pad * 2);
         // The first line index is scrollX divided by the line height. A negative scrollX gives a
         // negative index, which is raised to 0 and counted in skipped. For example, scrollX -10
         // with line height 20 gives -1 and skipped 1, so the first line is drawn at -10 in manual
         // mode and at +10 in scroll mode, where skipped is cleared.
         int line = this.scrollX * this.game.easeTable[this.font.lineHeight()] >> 16;
         int skipped = 0;

         for (; line < 0; ++line) {
            ++skipped;
         }

         if (this.scrollMode) {
            skipped = 0;
         }

         // Stops one line past the visible height or at the end of the text. A failed drawString
         // is swallowed.
         for (int lineY = (line - skipped) * this.font.lineHeight() - this.scrollX; lineY <= this.scrollLimit + this.font.lineHeight() && line < this.lines.length; lineY += this.font.lineHeight()) {
            try {
               this.font.drawString(g, this.lines[line], this.sideMargin, this.pad + lineY + GameCanvas.fontYOffset, Graphics.TOP | Graphics.LEFT);
               ++line;
            } catch (Exception e) {
            }
         }

         // In scroll mode a drag moves the text and sets the boost. Otherwise the text advances by
         // at least one pixel per frame: with line height 20 and ascent 15, (20 - 15 + 1) >> 3 is
         // 0, so it moves 1 pixel, plus half the boost and any scrollbar delta.
         if (this.scrollMode) {
            if (GameCanvas.isTouchInside(0, 0, this.game.screenWidth - (itemHeight * 3 >> 1), this.game.screenHeight - (itemHeight * 3 >> 1))) {
               if (this.lastTouchY >= 0) {
                  int delta = -(GameCanvas.touchY - this.lastTouchY);
                  this.scrollX += delta;
                  this.autoScrollBoost = (short)(delta >> 1);
               }

               this.lastTouchY = GameCanvas.touchY;
            } else {
               this.lastTouchY = -1;
               if (this.lastThumbY == -1 || this.scrollDelta != 0) {
                  this.scrollX += this.scrollDelta + Math.max(this.font.lineHeight() - this.font.ascent + 1 >> 3, 1) + Math.abs(this.autoScrollBoost >> 1) * (this.autoScrollBoost < 0 ? -1 : 1);
               }
            }

            // At the end the text holds for 10 frames, then jumps to one line above the start to
            // run again. Scrolling back past the start does the same in reverse.
            if (this.scrollX > this.maxScroll) {
               if (this.bounceCount < 10) {
                  ++this.bounceCount;
                  this.scrollX = this.maxScroll;
                  this.scrollVel = 0;
               } else {
                  this.bounceCount = 0;
                  this.scrollX = (short)(-this.font.lineHeight());
               }
            }

            if (this.scrollX < -this.font.lineHeight()) {
               if (this.bounceCount < 10) {
                  ++this.bounceCount;
                  this.scrollVel = 0;
                  this.scrollX = (short)(-this.font.lineHeight());
                  return;
               }

               this.bounceCount = 0;
               this.scrollX = this.maxScroll;
            }
         }

         return;
      }

      // Cycles 0..margin so the arrows move a few pixels.
      if (this.blinkPhase < this.game.margin) {
         ++this.blinkPhase;
      } else {
         this.blinkPhase = 0;
      }

      this.maxFirstVisible = (short)(this.items[this.menuId].length - this.visibleRows);
      // On screens 240 or more wide the slide always advances. On narrower screens it advances
      // only while animState is nonzero.
      if (this.game.screenWidth >= 240 && this.selectOffset < this.game.margin * 2) {
         ++this.selectOffset;
      }

      if (this.animState != 0) {
         if (this.game.screenWidth < 240 && this.selectOffset < this.game.margin * 2) {
            ++this.selectOffset;
         }

         // Steps animState every frameLimit + 1 frames. Each step turns a into 1 - a for positive
         // values and -1 - a for negative ones: 5, -4, 3, -2, 1, 0.
         if (this.frameTick < this.frameLimit) {
            ++this.frameTick;
         } else {
            this.frameTick = 0;
            if (this.animState < 0) {
               this.animState -= this.animState * 2 + 1;
            } else if (this.animState > 0) {
               this.animState -= this.animState * 2 - 1;
            }
         }
      }

      // Any exception in the list drawing ends this frame's drawing and touch handling without
      // reaching the caller.
      try {
         g.setClip(0, 0, this.width, this.height);
         if (this.screenId != "st1") {
            this.game.drawBackground(this.offsetX, this.scrollStart, this.width, (short)(this.scrollEnd - this.scrollStart), g);
         } else if (this.game.darkBackground) {
            GameCanvas.fillAlphaRect(g, 0, 0, this.width, this.height, 0, 80);
         }

         g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
         if (this.screenId != "st1") {
            try {
               if (this.game.darkBackground) {
                  GameCanvas.fillAlphaRect(g, 0, this.height - this.backImage.getHeight() - this.game.margin, this.width, this.height, 12582810, 80);
               }

               g.drawImage(this.backImage, (this.width >> 1) - (this.backImage.getWidth() >> 1), this.height - this.backImage.getHeight() - (this.game.margin >> 1), Graphics.TOP | Graphics.LEFT);
            } catch (Exception e) {
            }
         }

         // With menuHidden set only the background is drawn, and touch on the list is not handled.
         if (this.game.menuHidden) {
            return;
         }

         // Right button: sprite 2, or sprite 0 while pressing. Left button: sprite 3, or sprite 1
         // while confirmFlag is set. Without image 2 the fallback draws a cross or a check for
         // them.
         if (this.images[2] == null) {
            if (this.pressing || this.confirmFlag) {
               this.requestPause();
            }

            this.drawButton(g, this.game.screenWidth - this.layout[2][3] - this.game.margin, this.game.screenHeight - this.layout[3][2] - this.game.margin, 2, this.pressing);
            this.drawButton(g, this.game.margin, this.game.screenHeight - this.layout[3][2] - this.game.margin, 3, this.confirmFlag);
         } else {
            int rightShift = 0;
            if (this.pressing) {
               this.requestPause();
               rightShift = -2;
            }

            this.game.drawSpriteAt(g, 2 + rightShift, this.game.screenWidth - this.layout[2][3 + rightShift] - this.game.margin, this.game.screenHeight - this.layout[3][2 + rightShift] - this.game.margin, this.layout, this.images);
            int leftShift = 0;
            if (this.confirmFlag) {
               this.requestPause();
               leftShift = -2;
            }

            this.game.drawSpriteAt(g, 3 + leftShift, 0 + this.game.margin, this.game.screenHeight - this.layout[3][3 + leftShift] - this.game.margin, this.layout, this.images);
         }

         // Shows at most visibleRows rows, or fewer if the group is shorter, and centres that
         // block again for the current group.
         short rows = (short)(this.visibleRows < this.items[this.menuId].length ? (int)this.visibleRows : this.items[this.menuId].length);
         this.startY = (short)(this.height - this.iconHeight * rows - this.maxTextWidth * rows >> 1);
         byte skipped = 0;
         g.setClip(this.offsetX, 0, this.width, this.height);
         this.topIndex = this.firstVisible;

         for (short row = 0; row < rows; ++row) {
            // Hidden entries are skipped by pushing topIndex forward. The count in skipped lets
            // topIndex be restored after the loop. A group with fewer shown entries than rows ends
            // the loop at its last entry.
            while (this.items[this.menuId].length > this.topIndex + row && this.items[this.menuId][this.topIndex + row] == "!!!") {
               ++this.topIndex;
               ++skipped;
            }

            if (this.topIndex + row >= this.items[this.menuId].length) {
               break;
            }

            String value = "";
            // Some rows show a current value after their label. "st1" group 0 entries 1 to 4 take
            // theirs from groups 2, 1 and 6. "st0" group 2 entries 0 to 3 take theirs from groups
            // 5, 12 and 13.
            if (this.screenId == "st1") {
               if (this.menuId == 0) {
                  if (this.topIndex + row == 1) {
                     value = "" + this.items[2][GameCanvas.musicEnabled ? 0 : 1];
                  }

                  if (this.topIndex + row == 2) {
                     value = "" + this.items[2][GameCanvas.vibrationOn ? 0 : 1];
                  }

                  if (this.topIndex + row == 3) {
                     // dialogSpeed is wrapped back to 1 once it reaches 4, so it indexes entries 1
                     // to 3 of group 1.
                     if (this.game.dialogSpeed >= 4) {
                        this.game.dialogSpeed = 1;
                     }

                     value = "" + this.items[1][this.game.dialogSpeed];
                  }

                  if (this.topIndex + row == 4) {
                     value = "" + this.items[6][this.game.graphicsMode];
                  }
               }
            } else if (this.menuId == 2) {
               if (this.topIndex + row == 2) {
                  value = "" + this.items[13][this.game.musicOn ? 0 : 1];
               }

               if (this.topIndex + row == 3) {
                  value = "" + this.items[5][GameCanvas.vibrationOn ? 0 : 1];
               }

               if (this.topIndex + row == 1) {
                  // volumeLevel is read as 1-based: level 1 shows entry 0 of group 12.
                  value = "" + this.items[12][this.game.volumeLevel - 1];
               }

               if (this.topIndex + row == 0) {
                  value = "" + this.items[5][GameCanvas.musicEnabled ? 0 : 1];
               }
            }

            String label;
            if (value != "") {
               // Joins the entry, a separator (group 4 for "st1", group 9 otherwise) and the
               // value.
               label = this.items[this.menuId][this.topIndex + row] + (this.screenId == "st1" ? this.items[4][0] : this.items[9][0]) + value;
            } else {
               label = this.items[this.menuId][this.topIndex + row];
            }

            this.font.stringWidth(label);
            // For example, with scrollStart 0, iconHeight 12, startY 76, row 1, maxTextWidth 30
            // and line height 20: 0 + 6 + 76 + 42 + 15 - 10 = 129.
            short rowY = (short)(this.scrollStart + (this.iconHeight >> 1) + this.startY + (this.iconHeight + this.maxTextWidth) * row + (this.maxTextWidth >> 1) - (this.font.lineHeight() >> 1));
            // The first row draws the up arrow (sprite 6) when rows are hidden above. A tap
            // anywhere above the row sets pendingUpKey.
            if (row == 0) {
               short arrowY = (short)(rowY - (this.layout[3][0] >> 1) + (this.font.lineHeight() >> 1));
               if (this.firstVisible > 0) {
                  this.game.drawSpriteAt(g, 6, (this.game.screenWidth >> 1) - (this.layout[2][6] >> 1), arrowY - this.game.margin - this.layout[3][6] - this.blinkPhase, this.layout, this.images);
               }

               if (GameCanvas.isTapInside(0, 0, this.game.screenWidth, arrowY)) {
                  this.game.pendingUpKey = 1;
               }
            }

            // Only a row at position visibleRows - 1 gets the down arrow (sprite 7), so a group
            // shorter than visibleRows has none. A tap below it, away from the side strips, sets
            // pendingDownKey.
            if (row == this.visibleRows - 1) {
               short arrowY = (short)(rowY + (this.layout[3][0] >> 1) + this.font.lineHeight() - (this.font.lineHeight() >> 1));
               if (this.firstVisible < this.maxFirstVisible) {
                  this.game.drawSpriteAt(g, 7, (this.game.screenWidth >> 1) - (this.layout[2][7] >> 1), arrowY + this.game.margin + this.blinkPhase, this.layout, this.images);
               }

               if (GameCanvas.isTapInside(itemHeight * 3 >> 1, arrowY, this.game.screenWidth - (itemHeight * 3 >> 1) * 2, this.game.screenHeight - arrowY)) {
                  this.game.pendingDownKey = 1;
               }
            }

            // drawItem may change selected from touch during this call, so rows after it in the
            // loop see the new selection.
            this.drawItem(rowY + (this.font.lineHeight() >> 1), this.topIndex + row == this.selected, g, this.topIndex + row);
            // Entries longer than one character are drawn as labels inside the row sprite. A
            // one-character entry instead shows the title plus a suffix from group 5 or 10,
            // centred as a heading.
            if (this.items[this.menuId][this.topIndex + row].length() != 1) {
               g.setClip(0, 0, this.width, this.height);
               byte shift = this.topIndex + row == this.selected ? this.selectOffset : (byte)0;
               // For example, a sprite 4 width of 283 and height 30 give 283 - 60 + 15 = 238.
               int labelWidth = this.layout[2][4] - this.layout[3][4] * 2 + (this.layout[3][4] >> 1);
               int labelX = (this.game.screenWidth >> 1) - (labelWidth >> 1) + shift;
               Assets.drawLabel(g, this.font, label, labelX, rowY + GameCanvas.fontYOffset - this.font.lineHeight(), labelWidth, this.font.lineHeight() * 3, this.topIndex + row == this.selected, (this.game.screenWidth >> 1) + shift, rowY + GameCanvas.fontYOffset + (this.game.screenWidth >= 240 ? 1 : 0), Graphics.TOP | Graphics.HCENTER);
            } else {
               g.setClip(0, 0, this.width, this.height);
               this.font.drawString(g, this.title + (this.screenId == "st1" ? this.items[5][0] : this.items[10][0]), this.offsetX - (this.layout[2][0] >> 2) * (this.images[0] != null ? 1 : 0) + (this.game.screenWidth >> 1) - (this.font.stringWidth(this.title + (this.screenId == "st1" ? this.items[5][0] : this.items[10][0])) >> 1), rowY + (this.font.ascent >> 1) + GameCanvas.fontYOffset, Graphics.TOP | Graphics.LEFT);
            }
         }

         // Removes the hidden entries skipped in the loop, so topIndex returns to firstVisible.
         this.topIndex -= skipped;
         // The same velocity scrolling as the text page also updates scrollX here, without the
         // clamping.
         if (GameCanvas.isTouchInside(0, 0, this.game.screenWidth - (itemHeight * 3 >> 1), this.game.screenHeight - (itemHeight * 3 >> 1))) {
            if (this.lastTouchY >= 0) {
               int delta = -(GameCanvas.touchY - this.lastTouchY);
               this.scrollX += delta;
               this.scrollVel = (short)(delta >> 1);
               if (this.scrollVel < -15) {
                  this.scrollVel = -15;
               }

               if (this.scrollVel > 15) {
                  this.scrollVel = 15;
               }
            }

            this.lastTouchY = GameCanvas.touchY;
         } else {
            this.lastTouchY = -1;
            if (this.scrollVel != 0) {
               this.scrollVel += this.scrollVel < 0 ? 1 : -1;
            }

            if (this.scrollVel < -15) {
               this.scrollVel = -15;
            }

            if (this.scrollVel > 15) {
               this.scrollVel = 15;
            }

            this.scrollX = (short)(this.scrollDelta + this.scrollX + (this.scrollVel >> 1) * this.scrollStep);
         }

         // dragging over the list moves the visible rows
         if (GameCanvas.isTouchInside(0, this.touchMinY, this.game.screenWidth, this.touchMaxY - this.touchMinY)) {
            if (this.lastDragY >= 0) {
               // Moving the finger up gives a positive delta.
               int delta = this.lastDragY - GameCanvas.touchY;
               this.dragOffset += delta;
            }

            this.lastDragY = GameCanvas.touchY;
            // Caps the outer and inner loops together at 50 steps, so a selection that cannot move
            // does not loop without end.
            int attempts = 50;

            while (Math.abs(this.dragOffset) > itemHeight >> 1) {
               --attempts;
               short keptSelection = this.selected;
               short first = this.firstVisible;

               // Steps the selection until the view shifts. If the view jumps back to the top, or
               // to the end in the other direction, firstVisible and topIndex are restored and the
               // step ends.
               while (attempts > 0 && first == this.firstVisible) {
                  --attempts;
                  if (this.dragOffset > 0) {
                     if (GameCanvas.touchY < this.selectedRowY) {
                        this.selectNext();
                     }

                     if (first <= this.firstVisible) {
                        continue;
                     }

                     this.firstVisible = first;
                     this.topIndex = first;
                  } else {
                     if (GameCanvas.touchY > this.selectedRowY) {
                        this.selectPrev();
                     }

                     if (first >= this.firstVisible) {
                        continue;
                     }

                     this.firstVisible = first;
                     this.topIndex = first;
                  }
                  break;
               }

               if (this.dragOffset > itemHeight >> 1 && Math.abs(this.dragOffset) > itemHeight >> 1) {
                  // Each row step removes itemHeight - 1 of the drag. For example, with itemHeight
                  // 42 a drag of 50 becomes 9.
                  this.dragOffset -= itemHeight - 1;
               }

               if (this.dragOffset < -(itemHeight >> 1) && Math.abs(this.dragOffset) > itemHeight >> 1) {
                  this.dragOffset += itemHeight - 1;
               }

               // The chosen entry is restored, so a drag scrolls the view without changing the
               // selection. The slide is set to its end so the row does not animate.
               this.selected = keptSelection;
               this.selectOffset = (byte)(this.game.margin * 2);
            }

            // Returning here keeps lastDragY for the next frame. Without touch the drag state is
            // cleared below.
            return;
         }

         this.lastDragY = -1;
         this.dragOffset = 0;
      } catch (Exception e) {
      }
   }

   /**
    * Fallback button: a gradient panel with a white outline when highlighted, plus a symbol drawn
    * from fractions of the sprite size.
    */
   private void drawButton(Graphics g, int x, int y, int sprite, boolean highlighted) {
      g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
      this.game.drawPanelGradient(g, x, y, this.layout[2][sprite], this.layout[3][sprite], 2, 46, 50);
      g.setColor(255, 255, 255);
      g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
      if (highlighted) {
         g.drawRect(x, y, this.layout[2][sprite], this.layout[3][sprite]);
      }

      // a cross on buttons 0 and 2, a check mark on buttons 1 and 3
      if (sprite == 0 || sprite == 2) {
         // For example, with a width of 40 the cross runs from x + 10 to x + 30.
         g.drawLine(x + (this.layout[2][sprite] >> 2), y + (this.layout[3][sprite] >> 2), x + this.layout[2][sprite] - (this.layout[2][sprite] >> 2), y + this.layout[3][sprite] - (this.layout[3][sprite] >> 2));
         g.drawLine(x + (this.layout[2][sprite] >> 2), y + this.layout[3][sprite] - (this.layout[3][sprite] >> 2), x + this.layout[2][sprite] - (this.layout[2][sprite] >> 2), y + (this.layout[3][sprite] >> 2));
      }

      if (sprite == 1 || sprite == 3) {
         // The check has a long stroke from seven eighths of the width at the top to the middle at
         // three quarters of the height, and a short stroke from a quarter of the width and height
         // to the same point.
         g.drawLine(x + this.layout[2][sprite] - (this.layout[2][sprite] >> 3), y + (this.layout[3][sprite] >> 3), x + this.layout[2][sprite] - (this.layout[2][sprite] >> 1), y + this.layout[3][sprite] - (this.layout[3][sprite] >> 2));
         g.drawLine(x + (this.layout[2][sprite] >> 2), y + (this.layout[3][sprite] >> 2), x + this.layout[2][sprite] - (this.layout[2][sprite] >> 1), y + this.layout[3][sprite] - (this.layout[3][sprite] >> 2));
      }
   }

   // value * range / divisor, using the reciprocal table when it covers the divisor
   private int scale(int value, int divisor, int range) {
      // Returns range exactly when value equals divisor, where the table product could fall one
      // short.
      if (value == divisor) {
         return range;
      }

      int result;
      if (this.game.easeTable != null && divisor < this.game.easeTable.length) {
         // For example, if the table entry for 240 is near 65536 / 240 = 273, then value 120 and
         // range 540 give 540 * 120 * 273 >> 16 = 269, close to the exact 270.
         result = range * value * this.game.easeTable[divisor] >> 16;
      } else {
         result = range * value / divisor;
      }

      return result;
   }

   /**
    * Remembers the current group for closeSubmenu. It clears actionKey, so an empty text reads
    * with an empty key. menuId becomes 30 only after loadText has filled lines.
    */
   public final void openSubmenu(boolean unused, String text) {
      this.scrollMode = true;
      this.inSubmenu = true;
      this.savedMenu = this.menuId;
      this.actionKey = "";
      this.title = this.game.labels[3] + "" + this.game.levelIndex;
      this.scrollVel = 0;
      this.animState = 0;
      this.loadText(text);
      this.topIndex = 0;
      this.menuId = 30;
   }

   /**
    * Keeps lines and scrollX as they are, so only the group and flags change.
    */
   public final void closeSubmenu() {
      this.scrollMode = false;
      this.menuId = this.savedMenu;
      this.inSubmenu = false;
   }

   /**
    * Draws the scrollbar thumb only when visible. The strip given to dragScrollbar is itemHeight
    * wide: itemHeight * 2 >> 1.
    */
   private void drawScrollbar(boolean visible, short x, short top, short thumbY, Graphics g) {
      if (visible) {
         this.dragScrollbar(top, thumbY, this.layout[3][8], itemHeight * 2 >> 1);
         this.game.drawSpriteAt(g, 8, x, top + thumbY, this.layout, this.images);
      }
   }

   private void closeIfOpen() {
      if (this.inSubmenu) {
         this.closeSubmenu();
      }
   }

   /**
    * Slides firstVisible so that selected lies in firstVisible..firstVisible + visibleRows - 1.
    * Hidden entries take no row, so for each hidden entry found going down from selected the
    * window moves back one, but no more than it moved forward. For example, with 4 rows and
    * selected 5 the window moves to 2, and if entry 3 is hidden it moves back to 1.
    */
   private void keepSelectionVisible() {
      int moved = 0;

      while (this.selected < this.firstVisible) {
         --this.firstVisible;
      }

      while (this.selected >= this.firstVisible + this.visibleRows) {
         ++this.firstVisible;
         ++moved;
      }

      int index = this.selected;
      if (moved > 0) {
         for (; index >= this.firstVisible && this.firstVisible > 0 && moved > 0; --index) {
            if (this.items[this.menuId][index] == "!!!") {
               --this.firstVisible;
               --moved;
            }
         }
      }
   }

   /**
    * On the text page this adds speed instead of moving a selection: 2 to the boost in scroll
    * mode, or 2 to the velocity in manual mode, 4 when starting from rest.
    */
   public final void selectNext() {
      if (this.menuId == 30) {
         if (this.scrollMode) {
            this.autoScrollBoost += 2;
            return;
         }

         if (this.scrollVel == 0) {
            this.scrollVel += 2;
         }

         this.scrollVel += 2;
         return;
      }

      this.startSelectAnim(this.selected);
      // Uses itemCount as the row count when it is smaller than the group length.
      short rows = (short)(this.itemCount < this.items[this.menuId].length ? (int)this.itemCount : this.items[this.menuId].length);
      // Moving past the last entry wraps to entry 0, and hidden entries are then skipped.
      this.selected = (short)(this.selected + 1 == this.items[this.menuId].length ? 0 : this.selected + 1);
      byte hidden = 0;

      while (this.items[this.menuId][this.selected] == "!!!" && this.items[this.menuId].length > this.selected) {
         ++this.selected;
      }

      for (byte index = 0; index < this.selected; ++index) {
         if (this.items[this.menuId][index] == "!!!") {
            ++hidden;
         }
      }

      if (this.selected == 0) {
         this.topIndex = 0;
      } else if (this.selected - hidden > this.topIndex + (rows - 1)) {
         this.topIndex = (short)(this.selected - hidden - (rows - 1));
      }

      // A one-character heading cannot be selected, so the selection steps past it.
      if (this.items[this.menuId][this.selected].length() == 1) {
         ++this.selected;
      }

      this.keepSelectionVisible();
   }

   /**
    * Returns an action string for the caller, or "" when only the menu state changed. If the
    * selected entry is hidden, selectPrev first moves off it. "st0" screens always return from the
    * first large block, and "st1" screens use the checks after it.
    */
   public final String onSelect() {
      try {
         if (this.menuId < this.items.length && this.selected < this.items[this.menuId].length && this.items[this.menuId][this.selected] != null && this.items[this.menuId][this.selected].startsWith("!!!")) {
            this.selectPrev();
         }
      } catch (Exception e) {
      }

      if (this.inSubmenu) {
         this.closeSubmenu();
         // Any confirm while a submenu is open closes it and returns "start_game".
         this.game.textViewMode = -1;
         return "start_game";
      }

      this.topIndex = this.firstVisible;
      this.game.inputChanged = true;
      if (this.screenId == "st0") {
         this.startSelectAnim((short)-1);
         // break settings skips the reset to the main list and reaches the settings switch below.
         // A plain break out of the switch, from groups 7 and 30, runs the reset instead.
         settings: {
            switch (this.menuId) {
            case 0: {
               this.menuId = 1;
               GameCanvas.musicEnabled = true;
               // Only entry 1 returns "muz_on_of_s". Any other entry plays the menu music here.
               // The new group 1 then starts on entry 1 if it is shown, and on 0 otherwise.
               String result = this.selected == 1 ? "muz_on_of_s" : "";
               if (result == "") {
                  GameCanvas.playMenuMusic();
               }

               this.selected = 0;
               if (this.items[1][1] != "!!!") {
                  this.selected = 1;
               }

               return result;
            }
            case 1:
               // Entry 0 opens confirmation group 7 and remembers the way back in prevItem and
               // prevMenu. The default choice is entry 2 once any level has been reached, and
               // entry 1 otherwise.
               if (this.selected == 0) {
                  this.saveSelection(true);
                  this.title = this.items[this.menuId][this.selected];
                  this.topIndex = 0;
                  this.prevItem = (byte)this.selected;
                  this.prevMenu = (byte)this.menuId;
                  this.menuId = 7;
                  this.selected = 1;
                  if (this.game.highestLevel > 0) {
                     this.selected = 2;
                  }

                  return "";
               }

               if (this.selected == 1) {
                  this.saveSelection(true);
                  this.title = this.items[this.menuId][this.selected];
                  this.topIndex = 0;
                  this.prevItem = (byte)this.selected;
                  this.prevMenu = (byte)this.menuId;
                  this.menuId = 7;
                  this.selected = 1;
                  return "";
               }

               if (this.selected == 2) {
                  this.saveSelection(true);
                  this.topIndex = 0;
                  this.menuId = 3;
                  // The level list opens on the current level, since level n is entry n - 1.
                  this.selected = (short)(byte)(this.game.levelIndex - 1);
                  return "UpDown";
               }

               if (this.selected == 3) {
                  this.openLevelSelect();
                  return "";
               }

               // Entry 5 of group 1 does nothing here.
               if (this.selected == 5) {
                  return "";
               }

               if (this.selected == 6) {
                  this.saveSelection(true);
                  this.topIndex = 0;
                  this.menuId = 2;
                  this.selected = 0;
                  if (!this.game.bonusEnabled) {
                     return "UpDown";
                  }

                  return "";
               }

               if (this.selected != 7 && this.selected != 8 && this.selected != 4) {
                  if (this.selected == 9) {
                     this.saveSelection(true);
                     this.title = this.items[this.menuId][this.selected];
                     this.topIndex = 0;
                     this.prevItem = (byte)this.selected;
                     this.prevMenu = (byte)this.menuId;
                     this.menuId = 7;
                     this.selected = 1;
                     return "";
                  }

                  break settings;
               }

               // Entries 7, 8 and 4 open the text page using keys "hl", "cr" and "hb". Entry 4
               // goes on only when openUrl returns true, which it does when platformRequest
               // throws.
               if (this.selected == 7) {
                  this.actionKey = "hl";
                  this.title = this.items[1][7];
               }

               if (this.selected == 8) {
                  this.actionKey = "cr";
                  this.title = this.items[1][8];
               }

               if (this.selected == 4) {
                  if (!this.openUrl()) {
                     return "";
                  }

                  this.actionKey = "hb";
                  this.title = this.items[1][4];
               }

               this.scrollVel = 0;
               this.animState = 0;
               this.saveSelection(true);
               this.loadText("");
               this.topIndex = 0;
               this.menuId = 30;
               return "";
            case 2:
               break settings;
            case 3:
               // A level entry sets levelIndex to its index plus 1 and opens confirmation group 7.
               // The last entry returns to group 1, and saveSelection(false) then restores group
               // 1's stored selection and topIndex over the values set just before it.
               if (this.selected + 1 < this.items[3].length) {
                  this.game.levelIndex = (byte)(this.selected + 1);
                  this.saveSelection(true);
                  this.title = this.items[this.menuId][this.selected];
                  this.topIndex = 0;
                  this.prevItem = (byte)this.selected;
                  this.prevMenu = (byte)this.menuId;
                  this.menuId = 7;
                  this.selected = 1;
                  return "start_gam_REDER";
               }

               this.topIndex = 0;
               this.menuId = 1;
               if (this.items[1][1] != "!!!") {
                  this.selected = 1;
               }

               this.selected = 0;
               this.title = null;
               this.saveSelection(false);
               return "";
            case 4:
               switch (this.selected) {
               case 0:
                  return "";
               // In group 4, only entry 2 changes anything: it opens the level list at entry 0.
               case 2:
                  this.topIndex = 0;
                  this.menuId = 3;
                  this.selected = 0;
                  this.saveSelection(false);
                  return "";
               default:
                  return "";
               }
            case 7:
               switch (this.selected) {
               // Entry 1 of group 7 confirms, and prevItem with prevMenu picks the action: a new
               // game (0, 1), "continue" (1, 1), "end" (9, 1), or group 4 after coming from group
               // 20.
               case 1:
                  this.title = null;
                  if (this.prevItem == 0 && this.prevMenu == 1) {
                     this.game.levelIndex = 1;
                     // Starting a new game resets the level to 1 and raises highestLevel to at
                     // least 1 before saving.
                     if (this.game.levelIndex > this.game.highestLevel) {
                        this.game.highestLevel = this.game.levelIndex;
                     }

                     this.game.saveSettings();
                     return "start_gam_REDER";
                  }

                  if (this.prevItem == 1 && this.prevMenu == 1) {
                     return "continue";
                  }

                  if (this.prevItem == 9 && this.prevMenu == 1) {
                     return "end";
                  }

                  if (this.prevMenu == 20) {
                     this.title = null;
                     this.topIndex = 0;
                     this.menuId = 4;
                     this.selected = 2;
                     this.saveSelection(false);
                  }

                  return "";
               // Entry 2 cancels back to the remembered group at entry 0. When that group is 20,
               // only an open submenu is closed.
               case 2:
                  if (this.prevMenu == 20) {
                     this.closeIfOpen();
                     return "";
                  }

                  this.topIndex = 0;
                  this.menuId = (short)this.prevMenu;
                  this.selected = 0;
                  this.title = null;
                  this.saveSelection(false);
                  return "";
               default:
                  break;
               }
               break;
            case 20:
               return this.onRight();
            case 30:
               break;
            default:
               return "";
            }

            // back to the main list
            this.popupImage = null;
            this.game.inputChanged = true;
            this.animState = 0;
            this.topIndex = 0;
            this.lines = null;
            this.menuId = 1;
            this.selected = 0;
            this.title = null;
            this.saveSelection(false);
            this.scrollMode = false;
            this.game.gameComplete = false;
            this.startSelectAnim(this.selected);
            return "";
         }

         // Settings actions, reached from group 2 and from group 1 entries not handled above.
         // Entry 1 follows the tapped half of the row through onLeft or onRight, and otherwise
         // returns "muz++(-)".
         switch (this.selected) {
         case 0:
            return "muz_on_of_m";
         case 1:
            if (this.wobble != 0) {
               if (this.wobble < 0) {
                  // Clearing wobble means the next confirm without a new tap gives the plain
                  // action.
                  this.wobble = 0;
                  return this.onLeft();
               }

               this.wobble = 0;
               return this.onRight();
            }

            return "muz++(-)";
         case 2:
            return "Sound_global_on_of";
         case 3:
            return "vibrator_on_of";
         case 4:
            this.topIndex = 0;
            this.menuId = 1;
            this.selected = 0;
            if (this.items[1][1] != "!!!") {
               this.selected = 1;
            }

            this.saveSelection(false);
            return "";
         default:
            return "";
         }
      }

      // "st1" group 0 entries 0 to 4 return actions directly. Entries 5 to 7 open group 3 as a
      // confirmation, with entry 2 preselected for entry 5 and entry 1 for entries 6 and 7.
      if (this.menuId == 0) {
         if (this.selected == 0) {
            return "exit_menu";
         }

         if (this.selected == 1) {
            return "muz_on_of";
         }

         if (this.selected == 2) {
            return "vibrator_on_of";
         }

         if (this.selected == 3) {
            return "dialog++(-)";
         }

         if (this.selected == 4) {
            return "graph++(-)";
         }

         if (this.selected == 5) {
            this.saveSelection(true);
            this.title = this.items[this.menuId][this.selected];
            this.topIndex = 0;
            this.prevMenu = (byte)this.menuId;
            this.menuId = 3;
            this.prevItem = (byte)this.selected;
            this.selected = 2;
            return "";
         }

         if (this.selected == 6) {
            this.saveSelection(true);
            this.title = this.items[this.menuId][this.selected];
            this.topIndex = 0;
            this.prevMenu = (byte)this.menuId;
            this.menuId = 3;
            this.prevItem = (byte)this.selected;
            this.selected = 1;
            return "";
         }

         if (this.selected == 7) {
            this.saveSelection(true);
            this.title = this.items[this.menuId][this.selected];
            this.topIndex = 0;
            this.prevMenu = (byte)this.menuId;
            this.menuId = 3;
            this.prevItem = (byte)this.selected;
            this.selected = 1;
            return "";
         }
      }

      if (this.menuId == 3) {
         switch (this.selected) {
         case 1:
            // Entry 1 confirms by origin: entry 6 gives "open_start_menu", entry 5 gives
            // "start_game", and the last entry of group 0 gives "end". State is saved first when
            // idleFlag is set. Entry 2, or an unmatched entry 1, returns to the remembered group.
            if (this.prevItem == 6 && this.prevMenu == 0) {
               this.saveSelection(false);
               if (GameCanvas.musicEnabled) {
                  GameCanvas.playMenuMusic();
               }

               if (this.game.idleFlag) {
                  this.game.saveState();
               }

               return "open_start_menu";
            }

            if (this.prevItem == 5 && this.prevMenu == 0) {
               this.saveSelection(false);
               if (this.game.idleFlag) {
                  this.game.saveState();
               }

               return "start_game";
            }

            if (this.prevItem == this.items[this.prevMenu].length - 1 && this.prevMenu == 0) {
               this.saveSelection(false);
               return "end";
            }
            break;
         case 2:
            break;
         default:
            return "";
         }

         this.topIndex = 0;
         this.menuId = (short)this.prevMenu;
         this.selected = 0;
         this.saveSelection(false);
         return "";
      }

      return "";
   }

   /**
    * For groups 1 to 4 and 7 the selection goes to the group's last entry. The selectPrev and
    * selectNext pair then reruns the hidden-entry skip and the topIndex update from there. Group
    * 20 opens confirmation group 7 titled from group 8.
    */
   public final String onEnter() {
      switch (this.menuId) {
      case 0:
         if (this.screenId == "st0") {
            this.selected = (short)(byte)(this.items[0].length - 1);
         } else {
            this.selected = 0;
         }

         return "SelectedEnter";
      case 1:
      case 2:
      case 3:
      case 4:
      case 7:
         this.selected = (short)(byte)(this.items[this.menuId].length - 1);
         this.selectPrev();
         this.selectNext();
         return "SelectedEnter";
      case 20:
         this.title = this.items[8][0];
         this.topIndex = 0;
         this.prevMenu = (byte)this.menuId;
         this.menuId = 7;
         this.selected = 1;
         return "";
      case 30:
         return "";
      default:
         return "";
      }
   }

   /**
    * Left lowers a value only for the listed entries. On the text page three selectPrev calls add
    * -6 of boost in scroll mode, or -8 of velocity from rest in manual mode.
    */
   public final String onLeft() {
      switch (this.menuId) {
      case 0:
         if (this.selected == 4 && this.screenId == "st1") {
            return "graph--";
         }

         if (this.selected == 3 && this.screenId == "st1") {
            return "dialog--";
         }
         break;
      case 2:
         if (this.selected == 1 && this.screenId == "st0") {
            return "muz--";
         }
         break;
      case 30:
         this.selectPrev();
         this.selectPrev();
         this.selectPrev();
         return "";
      default:
         break;
      }

      return "";
   }

   /**
    * Mirror of onLeft: raises the same values and speeds up the text page forward.
    */
   public final String onRight() {
      switch (this.menuId) {
      case 0:
         if (this.selected == 4 && this.screenId == "st1") {
            return "graph++";
         }

         if (this.selected == 3 && this.screenId == "st1") {
            return "dialog++";
         }
         break;
      case 2:
         if (this.selected == 1 && this.screenId == "st0") {
            return "muz++";
         }
         break;
      case 30:
         this.selectNext();
         this.selectNext();
         this.selectNext();
         return "";
      default:
         break;
      }

      return "";
   }

   public final void selectPrev() {
      if (this.menuId == 30) {
         if (this.scrollMode) {
            this.autoScrollBoost -= 2;
            return;
         }

         if (this.scrollVel == 0) {
            this.scrollVel -= 2;
         }

         this.scrollVel -= 2;
         return;
      }

      this.startSelectAnim(this.selected);
      short rows = (short)(this.itemCount < this.items[this.menuId].length ? (int)this.itemCount : this.items[this.menuId].length);
      // The selection wraps to the last entry when it steps back from the first selectable entry:
      // entry 1 when entry 0 is a one-character heading, and entry 0 otherwise.
      this.selected = (short)((this.items[this.menuId][0].length() == 1 ? this.selected == 1 : this.selected == 0) ? this.items[this.menuId].length - 1 : this.selected - 1);

      // Skips hidden entries downward, wrapping below 0 to the last entry.
      while (this.items[this.menuId][this.selected] == "!!!" && this.items[this.menuId].length > this.selected) {
         --this.selected;
         if (this.selected < 0) {
            this.selected = (short)(byte)(this.items[this.menuId].length - 1);
         }
      }

      byte hidden = 0;

      for (byte index = 0; index < this.selected; ++index) {
         if (this.items[this.menuId][index] == "!!!") {
            ++hidden;
         }
      }

      // Landing on the last entry puts the view so that the last shown rows fill it. For example,
      // a length of 10 with 4 rows and 1 hidden entry gives topIndex 5.
      if (this.selected == this.items[this.menuId].length - 1) {
         this.topIndex = (short)(this.items[this.menuId].length - rows - hidden);
      } else if (this.selected < this.topIndex) {
         this.topIndex = this.selected;
      }

      this.keepSelectionVisible();
   }

   /**
    * Works only after paint has captured the track. A touch in the right strip of touchWidth
    * pixels counts as a drag. The first drag frame only records lastThumbY.
    */
   private void dragScrollbar(int top, int thumbY, int thumbHeight, int touchWidth) {
      if (this.scrollRange >= 0 && this.scrollTrackLength >= 0) {
         short screenHeight = this.game.screenHeight;
         int trackLength = this.scrollTrackLength;
         this.scrollDelta = 0;
         if (!GameCanvas.isTouchInside(this.game.screenWidth - touchWidth, 0, touchWidth, screenHeight)) {
            this.lastThumbY = -1;
            this.draggingScrollbar = false;
            this.scrollRange = -1;
            this.scrollTrackLength = -1;
         } else {
            this.draggingScrollbar = true;
         }

         if (this.draggingScrollbar) {
            if (this.lastThumbY >= 0) {
               // The offset from the thumb centre to the finger is scaled from track pixels to
               // scroll pixels and negated. For example, a thumb centre at 150 and a touch at 170
               // give -20, then scale(-20, 240, 540) = -45, so scrollDelta is 45, and paint adds
               // it to scrollX each frame.
               this.scrollDelta = top + thumbY + (thumbHeight >> 1) - GameCanvas.touchY;
               this.scrollDelta = -this.scale(this.scrollDelta, trackLength, this.scrollRange);
            }

            this.lastThumbY = (short)GameCanvas.touchY;
            return;
         }

         this.lastThumbY = -1;
      }
   }

   /**
    * Each group has one slot. A menuId not below items.length is ignored, and values are stored as
    * bytes.
    */
   private void saveSelection(boolean store) {
      if (this.menuId < this.items.length) {
         if (store) {
            this.savedPos[this.menuId] = (byte)this.selected;
            this.savedItems[this.menuId] = (byte)this.topIndex;
            return;
         }

         this.selected = (short)this.savedPos[this.menuId];
         this.topIndex = (short)this.savedItems[this.menuId];
      }
   }

   /**
    * Width of sprite 8, the scrollbar thumb, which reserves a column on the right for text
    * wrapping and layout.
    */
   private short sideWidth() {
      return this.layout[2][8];
   }

   /**
    * Sets canvas state 0 with cooldown 5, clears the touch state, sets gameOver and calls
    * Device.release. onSelect then returns an empty action.
    */
   private final void openLevelSelect() {
      this.game.state = 0;
      this.game.cooldown = 5;
      GameCanvas.resetTouchState();
      this.game.gameOver = true;
      Device.release();
   }

   // returns false when the link could be opened
   private final boolean openUrl() {
      // platformRequest is given the canvas hint text. When it returns, the canvas's running flag
      // is cleared.
      try {
         NET_Lizard.instance.platformRequest(this.game.hintText);
         this.game.running = false;
         return false;
      } catch (Exception e) {
         return true;
      }
   }
}
