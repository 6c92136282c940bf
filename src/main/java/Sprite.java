import javax.microedition.lcdui.Graphics;

public final class Sprite
{

    private byte type;
    private GameCanvas mainThread;
    public short posY;
    private short spriteId;
    private boolean isDone;
    private int attackTimer;
    public short posX;
    private short span;
    private short textPtr;
    byte compPtr;
    boolean isBlinking;
    byte special;
    byte state;

    /**
     * A moving projectile or effect. Ids 249, 192 and 160 become blinking effects with animation
     * sets 32, 33 and 34 that ignore walls and actors. Each sprite bumps one of three counters by
     * kind.
     */
    public Sprite(short x, short y, short stepSize, short spare, byte moveType, short sprtIdx, short txtPtr, GameCanvas mainTh)
    {
        isBlinking = false;
        special = 0;
        compPtr = 0;
        state = 0;
        attackTimer = 0;
        textPtr = txtPtr;
        spriteId = sprtIdx;
        type = moveType;
        isDone = true;
        mainThread = mainTh;
        isBlinking = false;
        // Lifetime is tileWidth, quartered when txtPtr is 0; e.g. tileWidth 40 gives 10 ticks.
        attackTimer = mainThread.tileWidth >> (txtPtr == 0 ? 2 : 0);
        if(sprtIdx == 249 || sprtIdx == 192 || sprtIdx == 160)
        {
            isBlinking = true;
            attackTimer = 100;
            if(sprtIdx == 249)
                special = 32;
            if(sprtIdx == 192)
                special = 33;
            if(sprtIdx == 160)
                special = 34;
        }
        posX = x;
        posY = y;
        span = stepSize;
        updateCollision();
        if(txtPtr == 0 && sprtIdx == 4)
            mainThread.counters[1]++;
        else if(txtPtr == 2)
            mainThread.counters[2]++;
        else
            mainThread.counters[0]++;
    }

    /**
     * True when the target cell is solid or off screen; blinking effects are never blocked.
     */
    private final boolean isBlocked(short blockX, short blockY)
    {
        if(isBlinking)
            return false;
        if(0 == mainThread.getTileAt(blockX, blockY, -1) && mainThread.isOnScreen(blockX, blockY))
            return false;
        return true;
    }

    private boolean hitTest(short targetX, short columnY, short collisionWidth, short collisionHeight, short hitboxH)
    {
        if(isBlinking)
            return false;
        // Hit box spans from half a width left to three quarters right of the actor, and from its
        // posY upward by the height. An actor of kind equal to textPtr is never hit, so shots skip
        // their own side.
        if(hitboxH != textPtr && targetX - (collisionWidth >> 1) < posX && targetX + (collisionWidth >> 2) * 3 > posX && columnY > posY && columnY - collisionHeight < posY)
        {
            isDone = false;
            return true;
        }
        return false;
    }

    private void updateCollision()
    {
        byte enemyCount = mainThread.spriteCount;
        Actor enemies[] = mainThread.sprites;
        Actor enemy = mainThread.sprites[0];
        if(isBlinking)
        {
            if(posY <= -mainThread.tileSize * 4 || posX <= -mainThread.tileSize * 2 || posY >= mainThread.mapHeightTiles + mainThread.tileSize * 4 || posX >= mainThread.mapPixelWidth + mainThread.tileSize * 2)
                isDone = false;
            return;
        }
        // Index 0 is skipped while cheatActive. The loop stops once an actor slot is null, so the
        // array must be packed from the front.
        for(int i = 0; i < enemyCount && enemy != null; i++)
            if(i != 0 || !mainThread.infoPanelOpen)
            {
                enemy = enemies[i];
                // Height is padded by tileSize/8 except for 20-pixel tiles.
                if(hitTest(enemy.posX, enemy.posY, (short)enemy.width, (short)(enemy.height + (mainThread.tileSize != 20 ? mainThread.tileSize >> 3 : 0)), (short)enemy.kind))
                {
                    isDone = false;
                    mainThread.vibrateRequests++;
                    // A hit actor is disabled 60 ticks, or 30 for kind 0, and stunned 4.
                    enemy.disabledTimer = 60 - (enemy.kind != 0 ? 0 : 30);
                    enemy.stunTimer = 4;
                }
            }

    }

    /**
     * Advances one tick; false means the sprite is finished or blocked and should be removed. Type
     * selects which of the four moves apply.
     */
    public final boolean update()
    {
        if(!isDone)
            return false;
        // Timers started at 50 or more, such as the blinking value 100, never count down.
        if(attackTimer < 50)
            attackTimer--;
        // Non-blinking sprites expire 20 ticks after their timer crosses zero.
        if(attackTimer < -20 && !isBlinking)
            isDone = false;
        if(type == 6 || type == 3 || type == 9)
        {
            if(isBlocked((short)(posX + span), posY))
                return false;
            posX += span;
        }
        if(attackTimer <= 0 || type == 8 || type == 7 || type == 9)
        {
            if(isBlocked(posX, (short)(posY + span)))
                return false;
            // Falling accelerates with the square of the timer, capped at tileSize; e.g. timer -3
            // with tileSize 8 gives step (span>>3)*8.
            int k = attackTimer * attackTimer;
            byte lim = mainThread.tileSize;
            posY += (span >> 3) * (k > lim ? lim : k);
        }
        if(type == 4 || type == 1 || type == 7)
        {
            if(isBlocked((short)(posX - span), posY))
                return false;
            posX -= span;
        }
        if(type == 2 || type == 1 || type == 3)
        {
            if(isBlocked(posX, (short)(posY - span)))
                return false;
            posY -= span >> 2;
            // Rising effects drift sideways by tileSize/8 toward the sign of drift.
            if(special != 0)
                posX += (mainThread.drift >= 0 ? 1 : -1) * (mainThread.tileSize >> 3);
        }
        updateCollision();
        return true;
    }

    public final void draw(Graphics g, short x, short y)
    {
        if(!isDone)
            return;
        if(special != 0)
        {
            byte receiver = mainThread.tileSize;
            short grnd = mainThread.screenWidth;
            short bottomY = mainThread.screenHeight;
            short animFrames[][] = mainThread.animFrames;
            short hitParams[][] = mainThread.frameTable;
            // Skips effects more than two tiles outside the view.
            if(posX - receiver * 2 >= x + grnd || posX + receiver * 2 <= x || posY - receiver * 2 >= y + bottomY || posY + receiver * 2 <= y)
                return;
            int animIdx = animFrames[0][special + 1] + animFrames[7][special + 1];
            short endFrame = animFrames[8][special + 1];
            // Advance the animation frame every second call, wrapping at the last frame
            if(compPtr < endFrame - 1)
            {
                if(state > 0)
                {
                    compPtr++;
                    state = 0;
                } else
                {
                    state++;
                }
            } else
            {
                compPtr = 0;
            }
            animIdx += compPtr;
            // Up to eight parts, three table rows each (x, y, image+1); an all-zero triple ends
            // the list.
            for(int i = 0; i < 24; i += 3)
            {
                if(hitParams[i + 0][animIdx] == 0 && hitParams[i + 1][animIdx] == 0 && hitParams[i + 2][animIdx] == 0)
                    break;
                int imgIdx = hitParams[i + 2][animIdx] - 1;
                int animTbl = animFrames[1][special + 1];
                int frameTbl = animFrames[2][special + 1];
                // Animation sets 33..37 flip the y offset and skip the hudLayout height
                // correction.
                byte blinkTmp = (byte)(special + 1 >= 33 && special + 1 <= 37 ? 1 : 0);
                int xPos = (posX - x) + hitParams[i + 0][animIdx] + (animTbl >> 1);
                int yPos = (posY - y) + hitParams[i + 1][animIdx] * (blinkTmp != 0 ? -1 : 1) + (frameTbl >> 1) * 3 - mainThread.hudLayout[3][hitParams[i + 2][animIdx] - 1] * (blinkTmp != 0 ? 0 : 1);
                mainThread.drawSpriteAt(g, imgIdx, xPos, yPos, mainThread.hudLayout, mainThread.tileImages);
            }

            return;
        }
        // Types moving right use the mirrored tile set.
        if(type == 3 || type == 6 || type == 9)
            mainThread.drawSpriteMirrored(g, spriteId, posX - x, posY - y, mainThread.hudLayout, mainThread.tileImagesB);
        else
            mainThread.drawSpriteAt(g, spriteId, posX - x, posY - y, mainThread.hudLayout, mainThread.tileImages);
    }
}
