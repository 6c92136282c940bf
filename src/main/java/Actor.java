/*
 * Holds the position, movement, animation and AI state of one unit that moves in a tile world read
 * through GameCanvas. Input calls (pressDown, attack, moveLeft, moveRight, jump) set moveDir and
 * state or nudge posY. step then applies horizontal motion before vertical motion, update runs the
 * timers and the AI, and paint draws the current frame and advances the animation. Kind 0 gets the
 * input-driven behaviour, and world.sprites[0] is the actor that other kinds grab, chase and copy
 * positions to. Many GameCanvas fields are read and written in place, among them dialogTimer,
 * flightFuel, cameraY, pendingScroll and the pending key flags.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
   /**
    * Index into the animation tables. animFrames[state] holds the start offset of that state's
    * frames and animFrames[state + 1] holds their count, so states are spaced two rows apart.
    */
   short state;
   short prevFrame;
   short prevAction;
   /**
    * Set to 3 on every update tick with contact and counted down after contact ends. pressDown
    * only starts state 17 once it reaches 0.
    */
   byte coyoteTimer;
   boolean needsInit;
   byte chaseTimer;
   /**
    * Direction code handed out after an attack animation: 6 when facing right, 4 when facing left.
    * It is reset to -1 on the first paint.
    */
   byte pendingEffect;
   short pendingEffectId;
   boolean locked;
   /**
    * Result of tileAhead at the actor's feet, as taken by updateContact: 0 means none. Values 1, 2
    * and 3 each pick their own state and movement rules below.
    */
   byte contactType;
   boolean sticky;
   byte stunTimer = 0;
   private GameCanvas world;
   int pushX;
   byte height;
   short frame;
   boolean enabled;
   byte frameTick;
   private byte extraDelay;
   private short[][] animFrames;
   byte attackCounter;
   byte targetIndex;
   int turnTimer = 0;
   short attackTimer;
   int knockbackTimer = 0;
   short decisionTimer;
   byte interactCooldown;
   int cooldown;
   byte playerIndex;
   int flashFrame;
   int damageFlash;
   boolean showFlash;
   boolean frozen;
   int disabledTimer = 0;
   byte effectFrame = 0;
   boolean isGroundUnit;
   int halfSize;
   byte stepCount;
   boolean jumping;
   public byte kind;
   byte width;
   public short posX;
   short targetX;
   short lastX;
   short turnCount;
   short moveDir;
   public boolean facingRight;
   /**
    * Shared by every actor. It is copied from the first world passed to a constructor and is not
    * refreshed afterwards.
    */
   static short tileSize = 0;
   short speed;
   short spawnX;
   short lastPosX;
   public short posY;
   short targetY;
   public short verticalSpeed;
   private short stepY;
   private short moveSpeed;
   short lastPosY;
   boolean snapped;

   /**
    * Width and height come from rows 1 and 2 indexed by kind, but speed and moveSpeed come from
    * rows 3 and 4 indexed by variant. Two actors of one kind can therefore move at different
    * rates.
    */
   public Actor(short posX, short posY, short kind, byte playerIndex, GameCanvas world, int variant) {
      this.needsInit = true;
      this.targetX = 0;
      this.targetY = 0;
      this.pendingEffectId = -1;
      this.pendingEffect = -1;
      this.jumping = false;
      this.stepCount = 0;
      this.damageFlash = 0;
      this.showFlash = false;
      this.flashFrame = 0;
      this.snapped = false;
      this.lastX = 0;
      this.turnCount = 0;
      this.sticky = false;
      this.decisionTimer = 10;
      this.attackTimer = 10;
      this.targetIndex = -1;
      this.spawnX = this.posX;
      this.interactCooldown = 0;
      this.attackCounter = 0;
      this.coyoteTimer = 0;
      this.prevAction = -1;
      this.prevFrame = -1;
      this.lastPosX = 0;
      this.lastPosY = 0;
      this.chaseTimer = 0;
      this.pushX = 0;
      this.cooldown = 0;
      this.playerIndex = playerIndex;
      this.frozen = false;
      this.facingRight = false;
      this.enabled = true;
      this.frameTick = 0;
      this.extraDelay = 0;
      this.world = world;
      // Column kind + 1 of every row belongs to this kind, so column 0 is never read by this
      // class.
      this.animFrames = this.world.animFrames;
      this.kind = (byte)kind;
      this.speed = this.animFrames[3][variant + 1];
      this.moveSpeed = this.animFrames[4][variant + 1];
      this.width = (byte)this.animFrames[1][this.kind + 1];
      this.height = (byte)this.animFrames[2][this.kind + 1];
      this.stepY = 1;
      this.verticalSpeed = 1;
      this.moveDir = 0;
      this.frame = 0;
      this.posX = posX;
      if(tileSize == 0) {
         tileSize = (short)this.world.tileSize;
      }

      // posY is stored as the bottom edge, one tile below the given y. paint and the collision
      // probes treat posY - height as the top.
      this.posY = (short)(posY + tileSize);
      this.state = 7;
      this.locked = false;

      // Only playerIndex 0 picks its facing here: it faces right when it starts in the left half
      // of the map.
      if(this.playerIndex == 0) {
         if(this.posX < this.world.mapPixelWidth >> 1) {
            this.facingRight = true;
         } else {
            this.facingRight = false;
         }
      }

      this.halfSize = tileSize >> 1;
      // Ground units are kind 0 and kinds 19 to 24. They use the wandering and grabbing AI in
      // update and draw part offsets flipped in paint.
      this.isGroundUnit = this.kind == 0 || this.kind >= 19 && this.kind <= 24;
      this.spawnX = this.posX;
      // The random value doubles as the first decision delay and as the walk direction for kinds 1
      // to 5 and 26, which start in walking state 9.
      this.decisionTimer = (short)this.world.randomBelow(15);
      if(this.kind >= 1 && this.kind <= 5 || this.kind == 26) {
         // Values below 13 start moving left and the rest start moving right.
         this.moveDir = (short)(this.decisionTimer < 13?-1:1);
         this.state = 9;
      }

   }

   /**
    * Down input. In flight states 33 to 37 it sinks the actor, with contact 3 it drops out of that
    * contact, and otherwise kind 0 climbs down or enters state 17.
    */
   public final void pressDown() {
      // The player ignores input while the world is busy. Other kinds still run this method and
      // are stopped further down.
      if(this.kind == 0 && this.world.busy) {
         return;
      }

      // No input is taken during knockback, in grab states 21 and 23, or while disabled.
      if(this.knockbackTimer <= 0 && this.state != 21 && this.state != 23 && this.disabledTimer == 0) {
         if(!this.frozen && this.enabled) {
            // Each input moves a negative dialogTimer 5 toward zero and clamps it there. For
            // example -12 becomes -7, and -3 becomes 0.
            if(this.kind == 0 && this.world.dialogTimer < 0) {
               this.world.dialogTimer += 5;
               if(this.world.dialogTimer > 0) {
                  this.world.dialogTimer = 0;
               }
            }

            if(this.state >= 33 && this.state <= 37) {
               if(this.posY > 0) {
                  // Sinks 1.5 times moveSpeed and refills 6 fuel. With moveSpeed 4, posY grows by
                  // 4 + 2 = 6.
                  this.posY += this.moveSpeed + (this.moveSpeed >> 1);
                  this.world.flightFuel += 6;
               }

               return;
            }

            // Contact 3 is left by stepping stepY down, and the rest of the climb logic is
            // skipped.
            if(this.contactType == 3 && this.kind == 0) {
               this.posY += this.stepY;
               this.contactType = 0;
               return;
            }

            if(this.kind != 0) {
               return;
            }

            if((this.contactType == 0 || this.contactType == 1) && this.world.facing > 0) {
               this.world.centerOnTile(this.posX, this.posY + (tileSize >> 1));
            }

            // Samples the contact just below the feet, since stepY is 1 in every constructor.
            this.updateContact((byte)this.stepY, false);
            this.advanceClimbFrame();
            // The descent loop runs when some contact exists, or when the state is not 7 or 17.
            // The coyote branch below is reached only from states 7 and 17 with no contact.
            if(this.state != 7 && this.state != 17 || this.contactType != 0) {
               this.world.tileAhead(this.posX, this.posY);

               // climb down one pixel at a time while all three probe points stay on the ladder
               for(byte step = 0; step < this.moveSpeed; step++) {
                  // Also stops once neither the feet nor the mid-body point, one step lower, has a
                  // nonzero tileAhead. The descent is at most moveSpeed pixels per call.
                  if(!this.world.isPassable((short)(this.posX - (this.width >> 1)), (short)(this.posY + 1), this.kind) || !this.world.isPassable(this.posX, (short)(this.posY + 1), this.kind) || !this.world.isPassable((short)(this.posX + (this.width >> 1)), (short)(this.posY + 1), this.kind) || this.world.tileAhead(this.posX, (short)(this.posY + this.stepY)) == 0 && this.world.tileAhead(this.posX, (short)(this.posY - (this.height >> 1) + this.stepY)) == 0) {
                     return;
                  }

                  this.posY++;
               }

               return;
            }

            // bonusPoints grows by bonusStep per press and is capped at four tiles. With tileSize
            // 16 the cap is 64, so an overshoot from 60 + 8 is cut back to 64.
            if(this.kind == 0 && this.contactType == 0 && this.coyoteTimer == 0) {
               if(this.world.bonusPoints < this.world.tileSize * 4) {
                  this.world.bonusPoints += this.world.bonusStep;
               }

               if(this.world.bonusPoints >= this.world.tileSize * 4) {
                  this.world.bonusPoints = (short)(this.world.tileSize * 4);
               }

               this.state = 17;
               this.frame = 0;
               this.frameTick = 0;
            }
         }
      }
   }

   /**
    * Fire input. With a flightMode set it ends the player's flight instead. State 39 is cancelled
    * back to idle. Otherwise state 19 starts, at most once per 5 paints because paint counts
    * cooldown down.
    */
   public final void attack() {
      // The player is locked out while world.busy. Other kinds, such as kind 2 firing from update,
      // pass.
      if(this.kind != 0 || !this.world.busy) {
         if(this.kind == 0 && this.world.dialogTimer < 0) {
            this.world.dialogTimer += 5;
            if(this.world.dialogTimer > 0) {
               this.world.dialogTimer = 0;
            }
         }

         if(this.kind == 0 && this.world.flightMode != -1) {
            this.world.endFlight(this.kind);
         } else {
            // State 39 is left on the first fire press, before the knockback and disabled checks.
            if(this.state == 39) {
               this.state = 7;
               this.frame = 0;
               this.frameTick = 0;
               this.world.inputChanged = true;
               return;
            }

            if(this.knockbackTimer <= 0 && this.state != 21 && this.state != 23 && this.disabledTimer == 0) {
               // cooldown is decremented in paint, so the 5 counts paints, not update ticks.
               if(this.state != 19 && this.cooldown <= 0) {
                  this.world.inputChanged = true;
                  this.state = 19;
                  this.frame = 0;
                  this.frameTick = 0;
                  this.cooldown = 5;
               }
            }
         }

      }
   }

   /**
    * Sets moveDir to -1. The actual movement happens later in applyHorizontal through step, except
    * with contact 2, where it moves at once.
    */
   public final void moveLeft() {
      if(this.kind != 0 || !this.world.busy) {
         if(this.knockbackTimer <= 0 && this.state != 21 && this.state != 23 && this.disabledTimer == 0 && this.state != 39) {
            if(!this.frozen && this.enabled) {
               if(this.kind == 0 && this.world.dialogTimer < 0) {
                  this.world.dialogTimer += 5;
                  if(this.world.dialogTimer > 0) {
                     this.world.dialogTimer = 0;
                  }
               }

               this.moveDir = -1;
               if(this.facingRight) {
                  this.facingRight = false;
                  // Turning while on contact 1 advances the climb frame, so a turn shows as
                  // movement.
                  if(this.contactType == 1) {
                     this.advanceClimbFrame();
                  }
               }

               // With contact 2 the move is all or nothing. Each applyHorizontal call decays
               // moveDir back to 0 through stepLeft, so it is set again for a second step. If the
               // two steps did not cover 2 * speed pixels, posX reverts. With speed 3 and startX
               // 100, posX must reach 94 or less, or it goes back to 100.
               if(this.contactType == 2) {
                  short startX = this.posX;
                  this.applyHorizontal();
                  --this.moveDir;
                  this.applyHorizontal();
                  if(startX - this.speed * 2 < this.posX) {
                     this.posX = startX;
                  }
               }

               // Never lower than -2. stepLeft moves steps * |moveDir| pixels per call, so this
               // limits one call to twice the base step.
               if(this.moveDir < -2) {
                  this.moveDir = -2;
               }

            }
         }
      }
   }

   /**
    * Mirror of moveLeft: sets moveDir to +1, moves at once only with contact 2 and caps moveDir at
    * +2.
    */
   public final void moveRight() {
      if(this.kind != 0 || !this.world.busy) {
         if(this.knockbackTimer <= 0 && this.state != 21 && this.state != 23 && this.disabledTimer == 0 && this.state != 39) {
            if(!this.frozen && this.enabled) {
               if(this.kind == 0 && this.world.dialogTimer < 0) {
                  this.world.dialogTimer += 5;
                  if(this.world.dialogTimer > 0) {
                     this.world.dialogTimer = 0;
                  }
               }

               this.moveDir = 1;
               if(!this.facingRight) {
                  this.facingRight = true;
                  if(this.contactType == 1) {
                     this.advanceClimbFrame();
                  }
               }

               if(this.contactType == 2) {
                  short startX = this.posX;
                  this.applyHorizontal();
                  ++this.moveDir;
                  this.applyHorizontal();
                  // The same all-or-nothing rule as moveLeft. With speed 3 and startX 100, posX
                  // must reach 106, or it reverts.
                  if(startX + this.speed * 2 > this.posX) {
                     this.posX = startX;
                  }
               }

               if(this.moveDir > 2) {
                  this.moveDir = 2;
               }

            }
         }
      }
   }

   /**
    * Up input. It leaves contact 3 with a strong upward speed, jumps from the ground for kind 0,
    * or climbs up while a contact is present.
    */
   public final void jump() {
      if(this.kind != 0 || !this.world.busy) {
         if(this.knockbackTimer <= 0 && this.state != 21 && this.state != 23 && this.disabledTimer == 0) {
            if(!this.frozen && this.enabled) {
               if(this.kind == 0 && this.world.dialogTimer < 0) {
                  this.world.dialogTimer += 5;
                  if(this.world.dialogTimer > 0) {
                     this.world.dialogTimer = 0;
                  }
               }

               if(this.kind == 0 && (this.verticalSpeed <= 1 || this.contactType == 1) && this.world.facing > 0) {
                  this.world.centerOnTile(this.posX, this.posY - (this.height >> 2));
               }

               if(this.contactType == 3 && this.kind == 0) {
                  this.posY -= this.stepY;
                  // Leaving contact 3 upward uses -17 screen units, more than the -13 of a normal
                  // jump.
                  this.verticalSpeed = this.world.toScreenUnit(-17);
                  this.contactType = 0;
               } else {
                  // Only kind 0 gets the ground jump and the upward climb below.
                  if(this.kind > 0) {
                     return;
                  }

                  // checkCurrent is true, so while contactType is 0 or 1 the sample is taken at
                  // the feet, not at the mid-body offset.
                  this.updateContact((byte)(-(this.height >> 1)), true);
                  if(this.contactType == 0) {
                     this.updateContact((byte)(-(this.height >> 1)), true);
                  }

                  if(this.contactType == 0) {
                     // Standing still (verticalSpeed 1) with a solid tile one step below the feet
                     // and none at the feet starts jump state 13, unless locked, in attack state
                     // 19, or above 27.
                     if(this.verticalSpeed == 1 && 0 != this.world.getTileAt(this.posX, this.posY + this.stepY, this.kind) && 0 == this.world.getTileAt(this.posX, this.posY, this.kind)) {
                        if(!this.locked && this.state != 13 && this.state <= 27 && this.state != 19) {
                           this.stepCount = 0;
                           this.frame = 0;
                           this.state = 13;
                           this.frameTick = 0;
                        }

                        // A second boost in the same call when tile property 8 just above the feet
                        // is 0. Both boosts share the limit of 5 on stepCount.
                        if(this.world.getTileProp(this.posX, (short)(this.posY - this.stepY), (short)8, this.kind) == 0 && this.stepCount < 5) {
                           ++this.stepCount;
                           this.jumping = true;
                           this.verticalSpeed = this.world.toScreenUnit(-13);
                        }
                     }

                     // stepCount limits a held jump to 5 boosted calls. applyVertical sets it to 5
                     // on any tick without a jump, so the chain cannot resume in mid-air.
                     if(this.stepCount < 5) {
                        ++this.stepCount;
                        this.jumping = true;
                        this.verticalSpeed = this.world.toScreenUnit(-13);
                     }

                     return;
                  }

                  // Climbs up at most moveSpeed pixels, 1 per step, while tileAhead is nonzero
                  // above the head, at the mid-body point, or at the feet over a solid tile. Only
                  // the first pixel advances the climb frame.
                  for(byte step = 0; step < this.moveSpeed && (this.world.tileAhead(this.posX, (short)(this.posY - this.height - 1)) != 0 || this.world.tileAhead(this.posX, this.posY) != 0 && this.world.getTileAt(this.posX, this.posY, this.kind) != 0 || this.world.tileAhead(this.posX, (short)(this.posY - (this.height >> 1))) != 0); ++step) {
                     --this.posY;
                     if(step == 0) {
                        this.advanceClimbFrame();
                     }
                  }

               }
            }
         }
      }
   }

   /**
    * Picks walking state 9 or standing state 7 from moveDir and verticalSpeed. It acts only
    * without contact, or during attack state 19, and only in states up to 27.
    */
   private void updateWalkState() {
      if(this.enabled) {
         if((this.contactType == 0 || this.state == 19) && this.state <= 27) {
            // Non-ground units and kind 0 that stop while walking return to state 7. Other ground
            // units keep state 9, which their AI sets itself.
            if(this.moveDir == 0 && this.verticalSpeed == 1 && this.state == 9 && (!this.isGroundUnit || this.kind == 0)) {
               this.state = 7;
            }

            // Only standing or just-landed actors (verticalSpeed 1 or 0) switch into walking.
            // State 11 is kept, so chasing is not reset to plain walking.
            if(!this.locked && (this.verticalSpeed == 1 || this.verticalSpeed == 0) && this.moveDir != 0) {
               if(this.moveDir == 0) {
                  this.frame = 0;
                  this.state = 7;
                  this.frameTick = 0;
               }

               if(this.state != 9 && this.state != 11) {
                  this.frame = 0;
                  this.state = 9;
                  this.frameTick = 0;
               }

            }
         }
      }
   }

   /**
    * Draws the actor and advances its animation by one frame tick. Off-screen actors are neither
    * drawn nor animated, so their frames and their frame-driven knockback countdown pause.
    */
   public final void paint(Graphics g) {
      if(this.cooldown > 0) {
         --this.cooldown;
      }

      // On the first paint the target point and the pending effect from any earlier attack are
      // cleared.
      if(this.needsInit) {
         this.targetX = 0;
         this.targetY = 0;
         this.needsInit = false;
         this.pendingEffect = -1;
         this.pendingEffectId = -1;
      }

      short[][] anim = this.world.animFrames;
      // Without unitImages[9] the flash mode is not used, so damageFlash is forced to 0 and the
      // normal draw path is taken.
      if(this.damageFlash > 0 && this.world.unitImages[9] == null) {
         this.damageFlash = 0;
      }

      // only draw and animate while on screen
      if(this.posX + (this.width >> 1) >= this.world.cameraX && this.posX - (this.width >> 1) <= this.world.cameraX + this.world.screenWidth && this.posY >= this.world.cameraY && this.posY - this.height <= this.world.cameraY + this.world.screenHeight) {
         // Queues hint (0, 54) when kind 1 is far from sprites[0] on both axes: more than
         // camOffset / 2 horizontally and more than 1.5 heights vertically. With height 20 the
         // vertical limit is 30.
         if(this.kind == 1 && this.world.dialogTimer == 0) {
            short playerX = this.world.sprites[0].posX;
            short playerY = this.world.sprites[0].posY;
            short ownX = this.posX;
            short ownY = this.posY;
            if(Math.abs(playerX - ownX) > this.world.camOffset >> 1 && Math.abs(playerY - ownY) > (this.height >> 1) * 3) {
               this.world.queueHint(0, 54);
            }
         }

         if(this.kind == 0) {
            if(this.contactType != 0) {
               // On contact 2, if the frame has not changed since the last paint but the position
               // has, the climb frame advances so the animation follows the movement.
               if(this.contactType == this.prevAction && this.contactType == 2 && this.prevFrame == this.frame && (this.lastPosX != this.posX || this.lastPosY != this.posY)) {
                  this.advanceClimbFrame();
               }
            } else {
               this.prevAction = -1;
            }

            this.prevAction = (short)this.contactType;
            this.prevFrame = this.frame;
            this.lastPosX = this.posX;
            this.lastPosY = this.posY;
         } else if(this.state == 21 || this.state == 23) {
            this.world.sprites[0].posX = this.posX;
            this.world.sprites[0].posY = this.posY;
         }

         short[][] layout = this.world.spriteTable;
         int partCount;
         short[][] frames;
         // Each body part takes three columns (x offset, y offset, tile + 1). The player table has
         // 14 parts in 42 columns and other kinds have 8 parts in 24.
         if(this.kind == 0) {
            partCount = 42;
            frames = this.world.playerFrames;
         } else {
            partCount = 24;
            frames = this.world.frameTable;
         }

         Image[] images = this.world.unitImages;
         Image[] mirroredImages = this.world.unitImagesMirrored;
         if(this.kind > 0) {
            // In state 31, except for kind 22, the shadow is moved one width against the facing,
            // as are the disabled overlay parts below.
            this.world.drawShadow(g, this.posX + (this.kind != 22 && this.state == 31?this.width * (this.facingRight?-1:1):0), this.posY, (this.width >> 2) * 3, this.height, this.kind);
         }

         // Contact 2 snaps posX once per contact to 3 pixels inside the nearer tile edge. With
         // tileSize 16, posX 37 (offset 5) becomes 35, and posX 45 (offset 13) stays at 45, which
         // is 48 - 3. snapped is cleared when the contact ends.
         if(this.contactType == 2) {
            if(!this.snapped) {
               byte offset;
               if((offset = (byte)(this.posX % tileSize)) < tileSize >> 1) {
                  this.posX -= offset - 3;
               } else {
                  this.posX += tileSize - 3 - offset;
               }

               this.snapped = true;
            }
         } else if(this.snapped) {
            this.snapped = false;
         }

         // A frame past the state's count is clamped to the last frame. This happens when a state
         // changes without resetting frame.
         if(this.frame >= anim[this.state + 1][this.kind + 1]) {
            this.frame = (short)(anim[this.state + 1][this.kind + 1] - 1);
         }

         if(this.frame < 0) {
            this.frame = 0;
         }

         int clipInset = tileSize >> 3;
         // Kind base offset, plus the state's start, plus the frame. For example base 10, state
         // start 4 and frame 2 give column 16 of every part row.
         int frameIndex = anim[0][this.kind + 1] + anim[this.state][this.kind + 1] + this.frame;
         if(frameIndex < frames[0].length) {
            // waveAmplitude is added for drawing only and subtracted again at the end of the
            // drawing block, so the stored position is unchanged.
            if(this.kind == 0 && this.world.waveAmplitude > 0) {
               this.posY += this.world.waveAmplitude;
            }

            int part = -1;

            // part counts parts and col counts columns, so substates is indexed per part, not per
            // column.
            for(int col = 0; col < partCount; col += 3) {
               ++part;
               // For the player, parts whose substates entry is set are hidden. For other kinds
               // an all-zero part ends the list.
               if(this.kind != 0 || !this.world.substates[part]) {
                  if(frames[col + 0][frameIndex] == 0 && frames[col + 1][frameIndex] == 0 && frames[col + 2][frameIndex] == 0) {
                     if(this.kind != 0) {
                        break;
                     }
                  } else {
                     // Tile numbers are stored plus one, so an all-zero triple means no part.
                     int tile = frames[col + 2][frameIndex] - 1;
                     // Kinds 21 and 22 hide particular tiles unless their allow flags are set.
                     // Kind 22 also hides parts from column 8 on unless dropPending is set.
                     if(this.kind == 21 && !this.world.darkLevel && tile == 250) {
                        continue;
                     }

                     if(this.kind == 22 && !this.world.bossLevel && tile == 253) {
                        continue;
                     }

                     if(this.kind != 22 || this.world.dropPending || col < 8) {
                        // Contact 2 flips the mirroring rule, so the normal image is used when
                        // facing right.
                        if(this.contactType == 2?this.facingRight:!this.facingRight) {
                           int drawX = this.posX - this.world.cameraX + frames[col + 0][frameIndex];
                           // Ground units flip part y offsets upward (except tile 160) and skip
                           // the per-tile height lift from spriteTable row 3.
                           int drawY = this.posY - this.world.cameraY + frames[col + 1][frameIndex] * (this.isGroundUnit && tile != 160?-1:1) - (this.isGroundUnit?(short)0:layout[3][frames[col + 2][frameIndex] - 1]);
                           // With damageFlash set, the general drawSprite call clips the image at
                           // clipInset, an eighth of a tile, above the actor's bottom edge.
                           if(this.damageFlash == 0) {
                              this.world.drawSpriteAt(g, tile, drawX, drawY + (tileSize >> 3), layout, images);
                           } else {
                              this.world.drawSprite(g, tile, drawX, drawY + (tileSize >> 3), 0, 0, this.world.screenWidth, Math.min(this.world.screenHeight, this.posY - this.world.cameraY - clipInset), layout, images, false);
                           }
                        } else {
                           // Mirrored parts subtract the x offset and the tile width (spriteTable
                           // row 2) so they sit on the other side of the anchor.
                           int drawX = this.posX - this.world.cameraX - frames[col + 0][frameIndex] - layout[2][tile];
                           int drawY = this.posY - this.world.cameraY + frames[col + 1][frameIndex] * (this.isGroundUnit && tile != 160?-1:1) - (this.isGroundUnit?(short)0:layout[3][frames[col + 2][frameIndex] - 1]);
                           if(this.damageFlash == 0) {
                              this.world.drawSpriteMirrored(g, tile, drawX, drawY + (tileSize >> 3), layout, mirroredImages);
                           } else {
                              this.world.drawSprite(g, tile, drawX, drawY + (tileSize >> 3), 0, 0, this.world.screenWidth, Math.min(this.world.screenHeight, this.posY - this.world.cameraY - clipInset), layout, mirroredImages, true);
                           }
                        }
                     }
                  }
               }
            }

            // touch steering: ignore touches on the on-screen buttons
            if(!this.world.freeCamera && this.world.state == 1 && this.playerIndex == 0 && GameCanvas.touchX != 0 && !GameCanvas.isTouchInside(0, this.world.screenHeight - (MenuScreen.itemHeight * 3 >> 1), MenuScreen.itemHeight * 3 >> 1, MenuScreen.itemHeight * 3 >> 1) && !GameCanvas.isTouchInside(this.world.screenWidth - (MenuScreen.itemHeight * 3 >> 1), this.world.screenHeight - (MenuScreen.itemHeight * 3 >> 1), MenuScreen.itemHeight * 3 >> 1, MenuScreen.itemHeight * 3 >> 1) && !GameCanvas.isTouchInside((this.world.screenWidth >> 1) - (MenuScreen.itemHeight >> 1), 0, MenuScreen.itemHeight, MenuScreen.itemHeight) && !GameCanvas.isTouchInside((this.world.screenWidth >> 1) - (MenuScreen.itemHeight * 3 >> 1 >> 1), this.world.screenHeight - MenuScreen.itemHeight * 2, MenuScreen.itemHeight * 3 >> 1, MenuScreen.itemHeight * 2) && GameCanvas.isTouchInside(0, 0, this.world.screenWidth, this.world.screenHeight)) {
               // The touch is compared with the body centre, half a height above posY, in screen
               // coordinates.
               int screenX = this.posX - this.world.cameraX;
               int screenY = this.posY - (this.height >> 1) - this.world.cameraY;
               int dx = GameCanvas.touchX - screenX;
               int dy = GameCanvas.touchY - screenY;
               // Touches within one tile on both axes are ignored. Outside that, the larger axis
               // decides: vertical sets a pending up or down key and turns toward the touch,
               // horizontal sets a pending left or right key.
               if(Math.abs(dx) > tileSize || Math.abs(dy) > tileSize) {
                  if(Math.abs(dx) < Math.abs(dy)) {
                     if(dy < 0) {
                        this.world.pendingUpKey = 1;
                     } else {
                        this.world.pendingDownKey = 1;
                     }

                     if(dx < 0 && this.facingRight) {
                        this.facingRight = !this.facingRight;
                     }

                     if(dx > 0 && !this.facingRight) {
                        this.facingRight = !this.facingRight;
                     }
                  } else {
                     // pushX keeps the touch's world x and is negated for leftward touches. For
                     // example, a touch 40 pixels left and 10 down of the centre gives a left key
                     // and a negative pushX.
                     this.pushX = GameCanvas.touchX + this.world.cameraX;
                     if(dx < 0) {
                        this.world.pendingLeftKey = 1;
                        this.pushX *= -1;
                     } else {
                        this.world.pendingRightKey = 1;
                     }
                  }
               }
            }

            // While disabled, an overlay animation from animFrames column 19 (rows 7 and 8) is
            // drawn over the body. effectFrame cycles one frame per paint.
            if(this.disabledTimer > 0) {
               if(this.effectFrame < anim[8][19] - 1) {
                  ++this.effectFrame;
               } else {
                  this.effectFrame = 0;
               }

               int effectIndex = anim[0][19] + anim[7][19] + this.effectFrame;
               int offsetX = 0;
               int offsetY = 0;
               if(this.state == 39) {
                  offsetX = 0 + (this.width >> 1) * (this.facingRight?-1:1);
                  offsetY = 0 + (this.height >> 2);
               }

               // Parts are drawn until the first all-zero triple or until partCount columns have
               // been read.
               for(int col = 0; col < partCount && (this.world.frameTable[col + 0][effectIndex] != 0 || this.world.frameTable[col + 1][effectIndex] != 0 || this.world.frameTable[col + 2][effectIndex] != 0); col += 3) {
                  int tile = this.world.frameTable[col + 2][effectIndex] - 1;
                  int drawX = this.posX + offsetX + (this.kind != 22 && this.state == 31?this.width * (this.facingRight?-1:1):0) + (this.kind == 0 && this.state == 39?(this.width >> 1) * (this.facingRight?-1:1):0) - this.world.cameraX + this.world.frameTable[col + 0][effectIndex];
                  int drawY = this.posY + offsetY - this.height - this.world.cameraY + this.world.frameTable[col + 1][effectIndex] - layout[3][this.world.frameTable[col + 2][effectIndex] - 1];
                  this.world.drawSpriteAt(g, tile, drawX, drawY + (tileSize >> 3), layout, images);
               }
            } else if(this.damageFlash != 0 && this.showFlash && this.state != 25) {
               this.showFlash = false;
               this.world.drawSpriteAt(g, this.flashFrame + 170, this.posX - this.world.cameraX, this.posY - this.world.cameraY, this.world.tileProps, this.world.tileSheets);
               ++this.flashFrame;
               if(this.flashFrame >= 4) {
                  this.flashFrame = 0;
               }

               // Flight fuel cancels the flash state.
               if(this.world.flightFuel > 0 && this.damageFlash != 0) {
                  this.damageFlash = 0;
               }
            }

            if(this.kind == 0 && this.world.waveAmplitude > 0) {
               this.posY -= this.world.waveAmplitude;
            }
         }

         // Disabled actors are drawn but their animation does not advance.
         if(!this.enabled) {
            return;
         }

         if(this.contactType == 0 || this.state == 19) {
            // A frame advances once frameTick reaches extraDelay plus extra ticks per kind and
            // state. For kind 0 in states 7 or 27, frame 2 waits 14 ticks and other frames wait 1.
            // Kind 0 in states 33 and up, kind 23 walking, kind 26 in states 7 or 27, and kind 22
            // in states 7 or 13 each add 1.
            if(this.frameTick >= this.extraDelay + (this.state != 27 && this.state != 7 || this.kind != 0?0:(this.frame == 2?14:1)) + (this.kind == 0 && this.state >= 33?1:0) + (this.kind == 23 && this.state == 9?1:0) + (this.kind == 26 && (this.state == 7 || this.state == 27)?1:0) + (this.kind == 22 && (this.state == 7 || this.state == 13)?1:0)) {
               if(this.frame + 1 < anim[this.state + 1][this.kind + 1]) {
                  // In state 13 and not rising (verticalSpeed 1 or less), the frame jumps to the
                  // second to last when the point a quarter row below is passable or the point
                  // just above is blocked, and tileAhead below is 0.
                  if(this.state == 13 && this.verticalSpeed <= 1 && this.frame + 1 < anim[this.state + 1][this.kind + 1] && (this.world.isPassable(this.posX, (short)(this.posY + (this.world.rowHeight >> 2)), this.kind) || !this.world.isPassable(this.posX, (short)(this.posY - 1), this.kind)) && this.world.tileAhead(this.posX, (short)(this.posY + (this.world.rowHeight >> 2))) == 0) {
                     this.frame = (short)(anim[this.state + 1][this.kind + 1] - 2);
                  } else if(this.contactType == 0 || this.state == 19) {
                     ++this.frame;
                  }
               } else {
                  this.frame = 0;
                  boolean overEmpty = this.world.tileAhead(this.posX, (short)(this.posY + (this.world.rowHeight >> 2))) == 0;
                  // At the end of state 13 the cycle restarts from 0 after landing (below blocked
                  // and above open) or over a nonzero tileAhead. Otherwise it holds the last
                  // frame.
                  if(this.state == 13) {
                     if(!this.world.isPassable(this.posX, (short)(this.posY + (this.world.rowHeight >> 2)), this.kind) && this.world.isPassable(this.posX, (short)(this.posY - 1), this.kind) || !overEmpty) {
                        this.frame = 0;
                     } else {
                        this.frame = (short)(anim[this.state + 1][this.kind + 1] - 1);
                     }
                  } else {
                     this.frame = 0;
                  }

                  // The end of an attack by kind 0 or 2 records a target point ahead of and above
                  // the actor, plus an effect id (4 or 81) and a direction for other code to use,
                  // then returns to state 7.
                  if(this.state == 19 && (this.kind == 0 || this.kind == 2)) {
                     short reach = 0;
                     short rise = 0;
                     if(this.kind == 0) {
                        reach = this.world.toScreenUnit(31);
                        rise = this.world.toScreenUnit(45);
                     }

                     if(this.kind == 2) {
                        reach = this.world.toScreenUnit(44);
                        rise = this.world.toScreenUnit(37);
                     }

                     this.targetX = (short)(this.posX + (this.facingRight?1:-1) * reach);
                     this.targetY = (short)(this.posY - rise);
                     this.pendingEffectId = (short)(this.kind == 0?4:81);
                     this.pendingEffect = (byte)(this.facingRight?6:4);
                     this.state = 7;
                     this.frame = 0;
                     this.frameTick = 0;
                  }
               }

               if(this.frame == 0 && this.state <= 27) {
                  if(this.contactType == 0) {
                     // A positive knockbackTimer counts down once per completed animation cycle,
                     // not per tick.
                     if(this.knockbackTimer > 0) {
                        --this.knockbackTimer;
                     }

                     if(this.knockbackTimer <= 0) {
                        // Leaving a grab sets knockbackTimer to -26. update counts it back up to
                        // 0, one per tick, before new catches are possible. A non-player grabber
                        // also releases sprites[0] the same way.
                        if(this.state == 21 || this.state == 23) {
                           this.knockbackTimer = -26;
                           if(this.kind != 0 && (this.world.sprites[0].state == 23 || this.world.sprites[0].state == 21)) {
                              Actor player = this.world.sprites[0];
                              player.state = 7;
                              player.frame = 0;
                              player.frameTick = 0;
                              player.knockbackTimer = -26;
                           }
                        }

                        this.state = 7;
                        // Once frameCounter passes half of progressMax the player switches to
                        // state 27. progressMax is then renewed as 5 plus a random value and
                        // frameCounter restarts.
                        if(this.kind == 0 && this.world.frameCounter > this.world.progressMax >> 1) {
                           int idleDelay = this.world.randomInRange(50);
                           this.world.progressMax = (short)(5 + idleDelay);
                           this.world.frameCounter = 0;
                           this.state = 27;
                        }

                        this.locked = false;
                     }
                  } else {
                     // With contact present, the cycle end picks the contact state: 1 gives 15, 2
                     // gives 17 and 3 gives 11.
                     if(this.contactType == 1) {
                        this.state = 15;
                     }

                     if(this.contactType == 2) {
                        this.state = 17;
                     }

                     if(this.contactType == 3) {
                        this.state = 11;
                     }

                     this.locked = false;
                  }
               }

               this.frameTick = 0;
               return;
            }

            ++this.frameTick;
         }

      }
   }

   /**
    * Moves left one pixel per step for steps * |moveDir| steps. Each step is checked with its own
    * probes, so it can stop part way at a wall or edge.
    */
   private void stepLeft() {
      short startX = this.posX;
      // The step count is halved while airborne (verticalSpeed not 1). Speed 4 gives 2 pixels per
      // unit of moveDir.
      int steps = this.speed >> (this.verticalSpeed != 1?1:0);

      for(int step = 0; step < -steps * this.moveDir; ++step) {
         int half = tileSize >> 1;
         boolean canMove;
         if(this.kind != 0) {
            // For non-player kinds the step is refused at a wall two tiles high, at a drop with no
            // floor within one tile ahead, at a blocked point ahead, or where tileAhead ahead is
            // nonzero. This keeps them on their platform.
            canMove = !(this.world.getTileAt(this.posX - half, this.posY - half, this.kind) != 0 && this.world.getTileAt(this.posX - half, this.posY - half * 2, this.kind) != 0 || this.world.getTileAt(this.posX - half, this.posY + half, this.kind) == 0 && this.world.getTileAt(this.posX - half, this.posY + half * 2, this.kind) == 0 || !this.world.isPassable((short)(this.posX - (tileSize >> 1) - 1 - 0), (short)(this.posY - (tileSize == 20?0:1) - (tileSize >> 1)), this.kind) || this.world.tileAhead((short)(this.posX - half), (short)(this.posY + half)) != 0);
         } else {
            // The player is blocked only when the point just past its left edge at foot level is
            // not passable while the point 2 pixels lower is.
            canMove = !(!this.world.isPassable((short)(this.posX - (this.width >> 1) - 1 - 0), (short)(this.posY - (tileSize == 20?0:1)), this.kind) && this.world.isPassable((short)(this.posX - (this.width >> 1) - 1 - 0), (short)(this.posY - (tileSize == 20?0:1) + 2), this.kind));
         }

         // Keeps the whole width inside x > 0.
         if(this.posX + 1 > 0 && canMove && this.posX - 1 - (this.width >> 1) > 0) {
            this.facingRight = false;
            if(this.contactType != 0 && startX == this.posX) {
               this.advanceClimbFrame();
            }

            --this.posX;
            if(this.kind == 0) {
               // pendingScroll collects the player's net horizontal pixels.
               --this.world.pendingScroll;
            }
         }

         if(this.kind == 0 && canMove && this.posX < this.world.mapPixelWidth - this.world.camOffset + this.world.offsetX && this.facingRight) {
            this.facingRight = !this.facingRight;
         }
      }

      // moveDir decays one step toward 0 per call, so -2 needs two calls to stop and a single
      // press moves for one call.
      if(this.moveDir < 0) {
         ++this.moveDir;
      }

   }

   /**
    * Applies one tick of horizontal motion with slope following and snapping to the ground. It is
    * skipped while frozen, disabled or in grab states 21 and 23.
    */
   private void applyHorizontal() {
      if(!this.frozen && this.state != 21 && this.disabledTimer == 0 && this.state != 23) {
         if(this.kind == 0 && this.state == 17 && this.moveDir != 0) {
            this.world.lastTickTime = 10L;
         }

         this.updateWalkState();
         short startX = this.posX;
         byte slopeBefore = 0;
         // The slope property of the tile below is read before moving only when the mid-body point
         // is blocked and the point below the feet is not.
         if(this.moveDir != 0 && this.world.isBlockedVertical(this.posX, (short)(this.posY - (tileSize >> 1)), this.kind) && !this.world.isBlockedVertical(this.posX, (short)(this.posY + 1), this.kind)) {
            slopeBefore = this.world.getTileProp(this.posX, (short)(this.posY + 1), (short)7, this.kind);
         }

         // States above 31, the flight states, do not walk here, and their moveDir is cleared.
         // applyVertical moves them instead.
         if(this.state <= 31) {
            if(this.moveDir < 0) {
               this.stepLeft();
            } else if(this.moveDir > 0) {
               this.stepRight();
            }
         } else {
            this.moveDir = 0;
         }

         byte slopeAfter = this.world.getTileProp(this.posX, (short)(this.posY + 1), (short)7, this.kind);
         // follow slopes: rise half the horizontal distance travelled
         if((slopeBefore != 0 || slopeAfter != 0) && startX != this.posX) {
            // For example, moving 4 pixels left (startX - posX = 4) with slope 1 gives rise 4 and
            // posY -= 2. Slope -1 gives posY += 2 instead.
            int rise = (startX - this.posX) * (slopeBefore != 0 ? slopeBefore : slopeAfter);
            this.posY -= (Math.abs(rise) >> 1) * (rise < 0?-1:1);
         }

         // Ground snap: lift by half a tile, then drop pixel by pixel until a solid tile is below.
         // The search is at most 2 * halfSize pixels, so steps up to half a tile are climbed and
         // the actor otherwise settles back.
         if(this.contactType == 0 && this.verticalSpeed == 1 && this.world.getTileAt(this.posX, this.posY - this.halfSize, this.kind) == 0 && this.state <= 31) {
            this.posY -= this.halfSize;

            for(int step = 0; step < this.halfSize * 2 && this.world.getTileAt(this.posX, this.posY + 1, this.kind) == 0; ++step) {
               ++this.posY;
            }
         }

         // Contact 3 ends once tile property 8 near the head is no longer 3.
         if(this.contactType == 3 && this.world.getTileProp(this.posX, (short)(this.posY - this.height + 1), (short)8, this.kind) != 3) {
            this.contactType = 0;
         }

      }
   }

   private void stepRight() {
      short startX = this.posX;
      int steps = this.speed >> (this.verticalSpeed != 1?1:0);

      for(int step = 0; step < steps * this.moveDir; ++step) {
         int half = tileSize >> 1;
         boolean canMove;
         if(this.kind != 0) {
            canMove = !(this.world.getTileAt(this.posX + half, this.posY - half, this.kind) != 0 && this.world.getTileAt(this.posX + half, this.posY - half * 2, this.kind) != 0 || this.world.getTileAt(this.posX + half, this.posY + half, this.kind) == 0 && this.world.getTileAt(this.posX + half, this.posY + half * 2, this.kind) == 0 || !this.world.isPassable((short)(this.posX + (tileSize >> 1) + 1 + 0), (short)(this.posY - (tileSize == 20?0:1) - (tileSize >> 1)), this.kind) || this.world.tileAhead((short)(this.posX + half), (short)(this.posY + half)) != 0);
         } else {
            canMove = !(!this.world.isPassable((short)(this.posX + (this.width >> 1) + 1 + 0), (short)(this.posY - (tileSize == 20?0:1)), this.kind) && this.world.isPassable((short)(this.posX + (this.width >> 1) + 1 + 0), (short)(this.posY - (tileSize == 20?0:1) + 2), this.kind));
         }

         if(this.posX + 1 < this.world.mapPixelWidth && canMove && this.posX + 1 + (this.width >> 1) < this.world.mapPixelWidth) {
            this.facingRight = true;
            if(this.contactType != 0 && startX == this.posX) {
               this.advanceClimbFrame();
            }

            ++this.posX;
            if(this.kind == 0) {
               ++this.world.pendingScroll;
            }
         }

         if(this.kind == 0 && this.posX > this.world.camOffset - this.world.offsetX && canMove && !this.facingRight) {
            this.facingRight = !this.facingRight;
         }
      }

      if(this.moveDir > 0) {
         --this.moveDir;
      }

   }

   /**
    * Applies one tick of vertical motion: held-jump speed, flight drift, a pixel-by-pixel fall or
    * rise with landing, gravity, and the player's contact checks.
    */
   private void applyVertical() {
      if(this.jumping) {
         this.verticalSpeed = this.world.toScreenUnit(-13);
      } else {
         // Without a jump this tick the boost chain ends and upward speed is limited to -5 units,
         // so a released jump rises less.
         this.stepCount = 5;
         if(this.verticalSpeed < this.world.toScreenUnit(-5)) {
            this.verticalSpeed = this.world.toScreenUnit(-5);
         }
      }

      this.jumping = false;
      if(this.frozen) {
         return;
      }

      if(this.contactType == 3) {
         return;
      }

      // Flight states rise moveSpeed per tick while above the top edge, and move half the speed in
      // the facing direction plus a quarter speed with the drift sign. Speed 8, facing right,
      // negative drift gives 4 - 2 = 2.
      if(this.state >= 33 && this.state <= 37) {
         if(this.posY > this.height) {
            this.posY -= this.moveSpeed;
         }

         if(this.disabledTimer == 0 && (!this.facingRight || this.posX + ((this.width >> 1) + this.speed) < this.world.mapPixelWidth) && (this.facingRight || this.posX - ((this.width >> 1) + this.speed) > 0)) {
            this.posX += (this.speed >> 1) * (this.facingRight?1:-1) + (this.world.drift < 0?-(this.speed >> 2):this.speed >> 2);
         }

         return;
      }

      // needsSave is set while the player is disabled, which keeps falling physics running for it
      // even with a contact.
      if(this.contactType == 0 || this.world.needsSave) {
         this.world.tileAhead(this.posX, (short)(this.posY + this.stepY));
         if(this.verticalSpeed == 1) {
            this.world.isBlockedVertical(this.posX, (short)(this.posY + this.stepY), this.kind);
         }

         short step = this.stepY;
         // endY = posY + stepY * verticalSpeed. The loop walks one stepY at a time toward it, so
         // thin floors are not skipped.
         int endY = step * this.verticalSpeed + this.posY;
         boolean falling = false;
         if(this.verticalSpeed > 0) {
            falling = true;
         }

         boolean airborne = true;
         int y = this.posY;

         while(y <= endY && falling || y >= endY && !falling) {
            boolean onGround = this.world.tileAhead(this.posX, (short)(this.posY + step)) != 0 && this.world.getTileAt(this.posX, (short)(this.posY + step), this.kind) != 0;
            // Landing needs downward motion, the next pixel blocked or on ground, and the point
            // half a tile above open. verticalSpeed 1 then marks the actor as standing.
            if(this.verticalSpeed > 0 && (!this.world.isPassable(this.posX, (short)(this.posY + step), this.kind) || onGround) && this.world.isPassable(this.posX, (short)(this.posY - this.halfSize), this.kind)) {
               this.verticalSpeed = 1;
               airborne = false;
               break;
            }

            // Fast vertical motion (2 or more) outside attack, locked and jump states switches to
            // state 13 at its last frame, when there is no tile half a tile below or there is a
            // tile just above.
            if(this.state != 19 && !this.locked && this.state != 13 && Math.abs(this.verticalSpeed) >= 2 && (this.world.getTileAt(this.posX, this.posY + (tileSize >> 1), 0) == 0 || this.world.getTileAt(this.posX, this.posY - 1, 0) != 0) && this.state <= 27) {
               this.state = 13;
               this.frame = (short)(this.animFrames[this.state + 1][this.kind + 1] - 1);
            }

            // Positions below mapHeightTiles plus one body and one tile count as off the map. For
            // the player that ends the level with -1 and stops the fall.
            if(y < this.world.mapHeightTiles + this.height + tileSize) {
               this.posY = (short)y;
               // The camera follows a fast player fall once the player is more than 1.5 camOffset
               // below the camera top.
               if(this.kind == 0 && this.verticalSpeed > this.world.toScreenUnit(7) && this.posY - this.world.cameraY > (this.world.camOffset >> 1) * 3) {
                  this.world.cameraY += step;
               }

               if(falling) {
                  y += step;
               } else {
                  y -= step;
               }
               continue;
            }

            // fell below the map
            if(this.kind == 0) {
               this.world.endLevel(-1);
            }
            break;
         }

         // Gravity adds 2 per tick up to 20 units. In the air the actor also moves its full speed
         // in the facing direction, as long as its width stays inside the map.
         if(airborne) {
            if(this.verticalSpeed < this.world.toScreenUnit(20)) {
               this.verticalSpeed += 2;
            }

            if(this.disabledTimer == 0 && this.posX + ((this.width >> 1) + this.speed) < this.world.mapPixelWidth && this.posX - ((this.width >> 1) + this.speed) > 0) {
               this.posX += (this.facingRight?1:-1) * this.speed;
            }
         }
      }

      // The player's contact is rechecked unless tile property 9 below is 2. The probe is three
      // quarters of the height up when tileAhead there is 3.
      if(this.world.getTileProp(this.posX, (short)(this.posY + 1), (short)9, this.kind) != 2 && this.kind == 0) {
         this.world.getTileAt(this.posX, (short)(this.posY + (tileSize - 1)), this.kind);
         if(this.contactType != 3 && this.world.tileAhead(this.posX, (short)(this.posY - (this.height >> 2) * 3)) == 3) {
            this.updateContact((byte)(-(this.height >> 2) * 3), false);
         } else {
            this.updateContact((byte)0, false);
         }

         // On contact 1 or 2 with nothing solid at the feet and nothing one tile up, the player
         // drops a whole tile and rechecks. If no contact is left, it enters state 13 at frame 3.
         if((this.contactType == 2 || this.contactType == 1) && this.world.getTileAt(this.posX, this.posY, this.kind) == 0 && this.world.tileAhead(this.posX, (short)(this.posY - this.world.tileSize)) == 0) {
            this.posY += this.world.tileSize;
            if(this.contactType != 3 && this.world.tileAhead(this.posX, (short)(this.posY - (this.height >> 2) * 3)) == 3) {
               this.updateContact((byte)(-(this.height >> 2) * 3), false);
            } else {
               this.updateContact((byte)0, false);
            }

            if(this.state != 19 && this.contactType == 0 && this.state <= 27) {
               this.state = 13;
               this.frame = 3;
            }
         }
      }
   }

   /**
    * Per-tick logic: timers, flying modes, disabled handling, then ground-unit
    * wandering and grabbing, or flying/chasing AI.
    */
   public final void update() {
      if(this.kind == 0 && this.world.busy) {
         return;
      }

      if(this.world.failed) {
         return;
      }

      if(this.contactType != 0) {
         this.coyoteTimer = 3;
      } else if(this.coyoteTimer > 0) {
         --this.coyoteTimer;
      }

      if(this.stunTimer > 0) {
         --this.stunTimer;
      }

      if(this.state == 31 && this.kind != 22) {
         return;
      }

      // With a flightMode set, the player ends the flight every fourth tick and enters flying state
      // 31 + 2*mode. Mode 3 gets 1.5 times the fuel: 225 + 112 = 337.
      if(this.kind == 0 && this.world.flightMode != -1 && this.state <= 31) {
         // interactCooldown counts 0 to 3 and calls endFlight on the fourth tick.
         if(this.interactCooldown < 3) {
            ++this.interactCooldown;
         } else {
            this.interactCooldown = 0;
            this.world.endFlight(0);
         }
      } else {
         this.interactCooldown = 0;
      }

      if(this.kind == 0 && this.world.flightMode != -1 && this.state <= 31) {
         this.state = (short)(31 + this.world.flightMode * 2);
         this.frame = 0;
         this.frameTick = 0;
         this.world.flightFuel = 225;
         if(this.world.flightMode == 3) {
            this.world.flightFuel += this.world.flightFuel >> 1;
         }

         this.damageFlash = 0;
      }

      // Flying burns 5 fuel per tick, e.g. 225 lasts 45 ticks; at 0 the flight ends.
      if(this.state >= 33) {
         if(this.world.flightFuel > 0) {
            this.world.flightFuel -= 5;
         } else {
            this.world.flightFuel = 0;
            this.world.endFlight(0);
         }
      }

      // While disabled the actor is held in state 25 (state 39 is kept) and the rest of the AI is
      // skipped.
      if(this.disabledTimer > 0 && this.state != 25 && this.state != 39) {
         this.state = 25;
         this.frame = 0;
         this.frameTick = 0;
      }

      if(this.disabledTimer > 0) {
         if(this.kind == 0) {
            this.world.needsSave = true;
         }

         --this.disabledTimer;
         return;
      }

      if(this.kind == 0) {
         this.world.needsSave = false;
      }

      // The first tick after the disabled time ends returns state 25 to 7.
      if(this.state == 25 && this.state <= 27) {
         this.frame = 0;
         this.state = 7;
         this.frameTick = 0;
         return;
      }

      // Wandering and grabbing AI for ground units other than kind 0.
      if(this.isGroundUnit && this.kind != 0) {
         // showFlash is requested except when standing in state 7, or mid-way through state 13.
         if(this.state != 7 && (this.state != 13 || this.frame == 0 || this.frame == this.world.animFrames[this.state + 1][this.kind + 1] - 1)) {
            this.showFlash = true;
         }

         if(this.attackTimer == 0 && this.world.bubbleLines == null && Math.abs(this.posX - this.world.sprites[0].posX) <= tileSize * 3 && Math.abs(this.posY - this.world.sprites[0].posY) <= tileSize * 2) {
            this.world.randomInRange(100);
         }

         if(this.attackTimer > 0) {
            --this.attackTimer;
         }

         if(this.attackTimer <= 0) {
            // release the held actor
            if(this.targetIndex != -1 && this.decisionTimer <= 0) {
               // Both actors get attackTimer 20, so neither can grab again for 20 ticks. Both are
               // set to walking state 9, and the target faces away.
               this.attackTimer = 20;
               Actor target = this.world.sprites[this.targetIndex];
               target.attackTimer = 20;
               this.state = 9;
               this.frame = 0;
               this.frameTick = 0;
               this.targetIndex = -1;
               this.decisionTimer = 10;
               target.state = this.state;
               target.frame = 0;
               target.frameTick = 0;
               target.facingRight = !this.facingRight;
               target.decisionTimer = this.decisionTimer;
               target.targetIndex = -1;
            }

            // look for a nearby actor to grab
            if(this.targetIndex == -1 && this.attackTimer == 0 && (this.kind == 19 || this.kind == 20 || this.kind == 22) && this.state != 31 && this.state != 29 && this.disabledTimer <= 0 && (this.kind != 22 || !this.world.bossLevel)) {
               byte found = -1;
               byte[] ids = this.world.switchIds;

               // switchIds is scanned from the end. Zero entries and an entry equal to this
               // actor's playerIndex are skipped. A match must be within one width horizontally
               // and half a height vertically.
               for(int index = ids.length - 1; index >= 0; --index) {
                  if(ids[index] != 0 && ids[index] != this.playerIndex && Math.abs(this.posX - this.world.sprites[ids[index]].posX) <= this.width && Math.abs(this.posY - this.world.sprites[ids[index]].posY) <= this.height >> 1) {
                     found = ids[index];
                     break;
                  }
               }

               if(found != -1) {
                  // Kind 22 uses state 31 and the others use state 29, and the target is set to
                  // the same state. attackTimer exceeds decisionTimer by 20. Both count down in
                  // these states, so a hold of decisionTimer 8 ends when attackTimer reaches 0
                  // after 28 ticks.
                  this.state = (short)(this.kind == 22?31:29);
                  this.stunTimer = 4;
                  this.frame = 0;
                  this.frameTick = 0;
                  this.targetIndex = found;
                  this.decisionTimer = (short)(3 + this.world.randomInRange(10));
                  this.attackTimer = (short)(this.decisionTimer + 20);
                  Actor target = this.world.sprites[found];
                  this.facingRight = target.posX < this.posX;
                  target.state = this.state;
                  target.frame = 0;
                  target.frameTick = 0;
                  target.facingRight = !this.facingRight;
                  target.decisionTimer = this.decisionTimer;
                  target.attackTimer = this.attackTimer;
                  target.targetIndex = -1;
               }
            }
         }

         // Rolls of 66 or less stand still for roll / 8 ticks (40 gives 5). Higher rolls walk for
         // roll / 2 ticks (80 gives 40) and turn around when the roll is 88 or less.
         if(this.decisionTimer <= 0 && this.state != 31 && this.state != 29) {
            this.frame = 0;
            this.frameTick = 0;
            int roll;
            if((roll = this.world.randomInRange(100)) <= 66) {
               this.decisionTimer = (short)(roll >> 3);
               this.state = 7;
            } else {
               this.decisionTimer = (short)(roll >> 1);
               this.state = 9;
               if(roll <= 88) {
                  this.facingRight = !this.facingRight;
               }
            }
         } else {
            --this.decisionTimer;
         }

         // head back when wandering too far from the spawn point
         int fromSpawn;
         // More than 100 pixels from spawnX turns the actor toward it.
         if(Math.abs(fromSpawn = this.spawnX - this.posX) > 100) {
            if(fromSpawn > 0) {
               this.facingRight = true;
            } else {
               this.facingRight = false;
            }
         }

         if(this.state == 9 || this.state == 31 && this.kind == 22) {
            // turnCount counts walking ticks without any x progress. After 3 the actor turns
            // around.
            if(this.turnCount < 3) {
               if(this.facingRight) {
                  this.moveDir = 1;
               } else {
                  this.moveDir = -1;
               }

               if(this.posX == this.lastX) {
                  ++this.turnCount;
               }
            } else {
               this.facingRight = !this.facingRight;
               this.turnCount = 0;
            }
         }

         this.lastX = this.posX;
         // The held target is moved onto the grabber every tick.
         if(this.targetIndex != -1) {
            Actor target = this.world.sprites[this.targetIndex];
            if(this.state == 29) {
               int dx = (this.facingRight?1:-1) * 1;
               // In state 29 the grabber moves 1 pixel per tick only while the point ahead at the
               // feet is empty, the point half a tile further is solid just below and empty just
               // above.
               if(this.world.getTileAt(this.posX + dx, this.posY, this.kind) == 0 && this.world.getTileAt(this.posX + dx + (tileSize >> 1), this.posY + 2, this.kind) != 0 && this.world.getTileAt(this.posX + dx + (tileSize >> 1), this.posY - 2, this.kind) == 0) {
                  this.posX += dx;
               }
            }

            target.posX = this.posX;
            target.posY = this.posY;
            // Kind 22 keeps the target facing the same way, and the others make it face away.
            target.facingRight = this.kind == 22?this.facingRight:!this.facingRight;
         }
      }

      // AI for kinds that are not ground units: catching sprites[0], chasing, firing and idle/walk
      // cycling.
      if(!this.isGroundUnit && this.kind != 0 && this.knockbackTimer <= 0 && this.state != 19) {
         if(this.turnTimer > 0) {
            --this.turnTimer;
         }

         // A negative knockbackTimer is the lockout after a grab, counting up to 0 before catches
         // are checked again.
         if(this.knockbackTimer < 0) {
            ++this.knockbackTimer;
         } else if((this.world.laneIndex != 4 || this.world.sprites[0].disabledTimer != 0) && this.knockbackTimer == 0 && this.kind > 1 && this.world.sprites[0].knockbackTimer == 0) {
            short range = this.world.tileWidth;
            // caught the player
            if(!this.world.cheatActive && this.world.hitsSprite(this.posX, this.posY + (this.height >> 2), this.width >> 1, this.height, 0)) {
               // A per-kind counter is bumped: kind 2 to 6, kind 3 to 7, kinds 4 and 26 to 8, kind
               // 5 to 5.
               if(this.kind == 2) {
                  ++this.world.counters[6];
               }

               if(this.kind == 3) {
                  ++this.world.counters[7];
               }

               if(this.kind == 4 || this.kind == 26) {
                  ++this.world.counters[8];
               }

               if(this.kind == 5) {
                  ++this.world.counters[5];
               }

               ++this.world.vibrateRequests;
               this.sticky = false;
               this.world.endFlight(0);
               this.chaseTimer = 0;
               // Both actors get 6 knockback ticks and the player is moved onto this actor. The
               // player's state is 21 or 23, with 50/50 odds if randomInRange(100) spans 0 to 99.
               int grabState = this.world.randomInRange(100) < 50?21:23;
               Actor player = this.world.sprites[0];
               this.stunTimer = 4;
               player.stunTimer = 4;
               this.world.facing = 2;
               --this.world.lives;
               player.disabledTimer = 0;
               player.moveDir = 0;
               player.verticalSpeed = 1;
               player.contactType = 0;
               player.posX = this.posX;
               player.posY = this.posY;
               player.state = (short)grabState;
               player.frame = 0;
               player.frameTick = 0;
               player.knockbackTimer = 6;
               this.knockbackTimer = 6;
               this.state = 21;
               this.frame = 0;
               this.frameTick = 0;
               return;
            }

            // While sprites[0] is in the air, turnTimer stays at 16 so the search behind is kept
            // up.
            if(this.world.sprites[0].verticalSpeed != 1) {
               this.turnTimer = 16;
            }

            // Searches ahead for up to tileWidth. If that fails while turnTimer runs, it searches
            // behind for half the distance and turns around on a hit.
            int found = this.world.findTileRun(this.posX, this.posY, this.width >> 1, this.height, 0, range, this.facingRight?1:-1);
            if(this.turnTimer > 0 && found == -1 && (found = this.world.findTileRun(this.posX, this.posY, this.width >> 1, this.height, 0, range >> 1, !this.facingRight?1:-1)) != -1) {
               this.facingRight = !this.facingRight;
            }

            if(found != -1) {
               // Kind 2 fires instead of chasing when sprites[0] is at about its height or above
               // it, and more than 1.5 widths away.
               if(this.kind == 2 && this.world.sprites[0].disabledTimer == 0 && (Math.abs(this.posY - this.world.sprites[0].posY) < tileSize >> 1 || this.posY - this.world.sprites[0].posY > 0) && Math.abs(this.posX - this.world.sprites[0].posX) > (this.width >> 1) * 3) {
                  this.attack();
                  return;
               }

               // A hit keeps the actor in chasing state 11 for 5 more ticks.
               this.chaseTimer = 5;
               if(this.state != 11) {
                  this.state = 11;
                  this.frame = 0;
                  this.frameTick = 0;
                  this.turnTimer = 16;
               }
            }
         }

         if(this.attackCounter < 0) {
            ++this.attackCounter;
         }

         short reach = this.world.toScreenUnit(150);
         // Kind 2 fires up to 4 times in a row at a player it faces within 150 units, then waits
         // 40 ticks while attackCounter counts up from -40.
         if(this.attackCounter >= 0 && this.kind == 2 && this.world.sprites[0].disabledTimer == 0 && this.world.flightMode != -1 && Math.abs(this.posY - this.world.sprites[0].posY) < this.height && (this.posX - this.world.sprites[0].posX >= 0) != this.facingRight && Math.abs(this.posX - this.world.sprites[0].posX) < reach) {
            ++this.attackCounter;
            if(this.attackCounter > 3) {
               this.attackCounter = -40;
            }

            this.attack();
            return;
         }

         if(this.chaseTimer > 0) {
            --this.chaseTimer;
            if(this.state != 21 && this.state != 25 && this.state != 11) {
               this.state = 11;
               this.frame = 0;
               this.frameTick = 0;
            }
         }

         // When the delay runs out, idle becomes walking (non-sticky) for kind * 20 ticks and
         // walking becomes idle (sticky) for kind * 3 ticks. Kind 3 walks 60 ticks and rests 9.
         if(this.decisionTimer > 0) {
            --this.decisionTimer;
         } else if(this.state != 21 && this.state != 11) {
            this.frame = 0;
            this.frameTick = 0;
            if(this.state == 7) {
               this.sticky = false;
               this.decisionTimer += this.kind * 20;
               this.state = 9;
            } else {
               this.decisionTimer += this.kind * 3;
               this.state = 7;
               this.sticky = true;
            }

            this.turnCount = 0;
         }

         // Non-sticky or chasing actors push moveDir toward their facing each tick. After 2 ticks
         // without progress they turn around.
         if(!this.sticky || this.state == 11) {
            if(this.turnCount < 2) {
               if(this.facingRight) {
                  ++this.moveDir;
               } else {
                  --this.moveDir;
               }

               if(this.posX == this.lastX) {
                  ++this.turnCount;
               }
            } else {
               this.facingRight = !this.facingRight;
               this.turnCount = 0;
            }
         }

         this.lastX = this.posX;
         return;
      }

      // Ground units and kind 0 skip the block above, so their negative knockbackTimer counts back
      // up here.
      if(this.knockbackTimer < 0) {
         ++this.knockbackTimer;
      }
   }

   /**
    * Recomputes contactType from tileAhead and sets the matching state. Contact 3 is never changed
    * here, only by input and applyHorizontal.
    */
   private final void updateContact(byte offset, boolean checkCurrent) {
      if(this.contactType == 3) {
         return;
      }

      byte contact = 0;
      // Contact is sampled only when the left edge, centre and right edge at the feet are all
      // passable. Otherwise it becomes 0.
      if(this.world.isPassable((short)(this.posX - (this.width >> 1)), this.posY, this.kind) && this.world.isPassable(this.posX, this.posY, this.kind) && this.world.isPassable((short)(this.posX + (this.width >> 1)), this.posY, this.kind)) {
         if(checkCurrent && this.contactType <= 1) {
            contact = this.world.tileAhead(this.posX, this.posY);
         } else {
            contact = this.world.tileAhead(this.posX, (short)(this.posY + offset));
         }
      }

      // In states above 27 a changed contact is ignored, so contactType keeps its old value.
      if(this.contactType != contact && this.state <= 27) {
         this.contactType = contact;
         // Entering contact stops vertical motion. Unless locked, contact 1 enters state 15 and
         // contact 2 enters state 17, and contact 3 keeps its state.
         if(this.contactType != 0) {
            this.verticalSpeed = 1;
            if(!this.locked) {
               this.frame = 0;
               if(this.contactType == 1) {
                  this.state = 15;
               }

               if(this.contactType == 2) {
                  this.state = 17;
               }

               this.frameTick = 0;
            }
         }

         // Leaving contact outside attack state 19 falls into state 13 at frame 1 when tile
         // property 6 half a row below is 0. Otherwise it stands in state 7.
         if(this.contactType == 0 && this.state != 19) {
            if(this.world.getTileProp(this.posX, (short)(this.posY + (this.world.rowHeight >> 1)), (short)6, this.kind) == 0 && !this.locked && this.state != 13) {
               this.state = 13;
               this.frame = 1;
               return;
            }

            this.state = 7;
            this.frame = 0;
         }
      }
   }

   /**
    * Runs one tick of physics when active: horizontal, then vertical. It always returns true.
    */
   public final boolean step(boolean active) {
      if(active) {
         int motion;
         if((motion = this.moveDir) == 0) {
            // With no horizontal input, motion is verticalSpeed - 1, which is 0 only when standing
            // (verticalSpeed 1).
            motion = this.verticalSpeed - 1;
         }

         this.applyHorizontal();
         this.applyVertical();
         if(motion != 0 || this.knockbackTimer > 0) {
            // While moving or in knockback over tile property 9 equal to 1, damageFlash counts the
            // ticks spent there, starting at 1. Moving off such a tile resets it to 0.
            if(this.world.getTileProp(this.posX, (short)(this.posY + (tileSize >> 2)), (short)9, this.kind) == 1) {
               this.showFlash = true;
               if(this.damageFlash == 0) {
                  this.flashFrame = 0;
                  this.damageFlash = 1;
               } else {
                  ++this.damageFlash;
               }
            } else {
               this.damageFlash = 0;
            }
         }
      }

      return true;
   }

   /**
    * Steps the frame of the current state, wrapping to 0 after the last one, and only while some
    * contact is present.
    */
   private void advanceClimbFrame() {
      if(this.contactType != 0) {
         if(this.frame + 1 < this.animFrames[this.state + 1][this.kind + 1]) {
            ++this.frame;
            return;
         }

         this.frame = 0;
      }

   }
}
