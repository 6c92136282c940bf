/*
 * Short-lived moving object living in a GameCanvas. update moves it by its type, refusing any step
 * into a blocked cell, makes it fall once its lifetime runs out, then tests it against the actors
 * in game.sprites; it returns false once dead or blocked. Sprites with isBlinking set (ids 249,
 * 192, 160) ignore blocking and hits, die only when far outside the map, and draw as multi-part
 * animations; the rest draw one image, mirrored for right-moving types.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite
{

    /**
     * Movement type: 6, 3, 9 step right; 4, 1, 7 step left; 2, 1, 3 rise; 7, 8, 9 always fall;
     * every type falls once lifetime is 0 or less.
     */
    private byte type;
    private GameCanvas game;
    public short posY;
    private short spriteId;
    private boolean alive;
    /**
     * Counts down only below 50; at 0 or less the sprite falls, and under -20 a non-blinking
     * sprite dies.
     */
    private int lifetime;
    public short posX;
    private short speed;
    private short ownerKind;
    byte frame;
    boolean isBlinking;
    byte animKey;
    byte frameTick;

    public Sprite(short x, short y, short stepSize, short spare, byte moveType, short sprite, short owner, GameCanvas canvas)
    {
        isBlinking = false;
        animKey = 0;
        frame = 0;
        frameTick = 0;
        lifetime = 0;
        ownerKind = owner;
        spriteId = sprite;
        type = moveType;
        alive = true;
        game = canvas;
        isBlinking = false;
        // Lifetime is tileWidth, quartered when owner is 0; e.g. tileWidth 40 gives 10 ticks.
        lifetime = game.tileWidth >> (owner == 0 ? 2 : 0);
        // These three ids become animations with a fixed lifetime of 100, which never counts down
        // because it is not below 50.
        if(sprite == 249 || sprite == 192 || sprite == 160)
        {
            isBlinking = true;
            lifetime = 100;
            if(sprite == 249)
                animKey = 32;
            if(sprite == 192)
                animKey = 33;
            if(sprite == 160)
                animKey = 34;
        }
        posX = x;
        posY = y;
        speed = stepSize;
        updateCollision();
        // Tallies by owner: owner 0 with sprite 4 in counters[1], owner 2 in counters[2], all
        // others in counters[0].
        if(owner == 0 && sprite == 4)
            game.counters[1]++;
        else if(owner == 2)
            game.counters[2]++;
        else
            game.counters[0]++;
    }

    /**
     * A cell is free only when its tile is 0 and it is on screen; blinking sprites are never
     * blocked.
     */
    private final boolean isBlocked(short blockX, short blockY)
    {
        if(isBlinking)
            return false;
        if(0 == game.getTileAt(blockX, blockY, -1) && game.isOnScreen(blockX, blockY))
            return false;
        return true;
    }

    private boolean hitTest(short targetX, short targetY, short collisionWidth, short collisionHeight, short targetKind)
    {
        if(isBlinking)
            return false;
        // Hit box spans from half a width left to three quarters right of the actor, and from its
        // posY upward by the height. An actor of kind equal to ownerKind is never hit, so shots
        // skip their own side.
        if(targetKind != ownerKind && targetX - (collisionWidth >> 1) < posX && targetX + (collisionWidth >> 2) * 3 > posX && targetY > posY && targetY - collisionHeight < posY)
        {
            alive = false;
            return true;
        }
        return false;
    }

    private void updateCollision()
    {
        byte actorCount = game.spriteCount;
        Actor actors[] = game.sprites;
        Actor actor = game.sprites[0];
        if(isBlinking)
        {
            // Dies when more than four tiles above or below, or two tiles left or right, of the
            // map.
            if(posY <= -game.tileSize * 4 || posX <= -game.tileSize * 2 || posY >= game.mapHeightTiles + game.tileSize * 4 || posX >= game.mapPixelWidth + game.tileSize * 2)
                alive = false;
            return;
        }
        // Actor 0 is skipped while cheatActive is set.
        for(int i = 0; i < actorCount && actor != null; i++)
            if(i != 0 || !game.cheatActive)
            {
                actor = actors[i];
                // Height gets an extra tileSize>>3 except at tileSize 20; e.g. tileSize 16 adds 2.
                if(hitTest(actor.posX, actor.posY, (short)actor.width, (short)(actor.height + (game.tileSize != 20 ? game.tileSize >> 3 : 0)), (short)actor.kind))
                {
                    // A hit sets the actor's disabledTimer to 30 for kind 0 and 60 otherwise, sets
                    // stunTimer to 4, and counts a vibrate request.
                    alive = false;
                    game.vibrateRequests++;
                    actor.disabledTimer = 60 - (actor.kind != 0 ? 0 : 30);
                    actor.stunTimer = 4;
                }
            }

    }

    public final boolean update()
    {
        if(!alive)
            return false;
        if(lifetime < 50)
            lifetime--;
        if(lifetime < -20 && !isBlinking)
            alive = false;
        if(type == 6 || type == 3 || type == 9)
        {
            if(isBlocked((short)(posX + speed), posY))
                return false;
            posX += speed;
        }
        if(lifetime <= 0 || type == 8 || type == 7 || type == 9)
        {
            if(isBlocked(posX, (short)(posY + speed)))
                return false;
            // Falling accelerates with the square of the timer, capped at tileSize; e.g. timer -3
            // with tileSize 8 gives step (speed>>3)*8.
            int k = lifetime * lifetime;
            byte lim = game.tileSize;
            // k is 0 at lifetime 0, so the first falling tick moves nothing.
            posY += (speed >> 3) * (k > lim ? lim : k);
        }
        if(type == 4 || type == 1 || type == 7)
        {
            if(isBlocked((short)(posX - speed), posY))
                return false;
            posX -= speed;
        }
        if(type == 2 || type == 1 || type == 3)
        {
            if(isBlocked(posX, (short)(posY - speed)))
                return false;
            // The block test looks a full speed up while the move is only speed>>2; e.g. speed 8
            // checks 8 pixels and rises 2.
            posY -= speed >> 2;
            // Animated sprites also drift sideways by tileSize/8 toward the sign of game.drift,
            // rightward when it is 0.
            if(animKey != 0)
                posX += (game.drift >= 0 ? 1 : -1) * (game.tileSize >> 3);
        }
        updateCollision();
        return true;
    }

    public final void draw(Graphics g, short x, short y)
    {
        if(!alive)
            return;
        if(animKey != 0)
        {
            byte tile = game.tileSize;
            short viewWidth = game.screenWidth;
            short viewHeight = game.screenHeight;
            short animFrames[][] = game.animFrames;
            short frameTable[][] = game.frameTable;
            // Skips drawing when more than two tiles outside the view rectangle at (x, y).
            if(posX - tile * 2 >= x + viewWidth || posX + tile * 2 <= x || posY - tile * 2 >= y + viewHeight || posY + tile * 2 <= y)
                return;
            // Column animKey+1 of animFrames gives the first frame from rows 0 and 7, the frame
            // count in row 8 and the part size in rows 1 and 2.
            int animIdx = animFrames[0][animKey + 1] + animFrames[7][animKey + 1];
            short endFrame = animFrames[8][animKey + 1];
            // Advance the animation frame every second call, wrapping at the last frame
            if(frame < endFrame - 1)
            {
                if(frameTick > 0)
                {
                    frame++;
                    frameTick = 0;
                } else
                {
                    frameTick++;
                }
            } else
            {
                frame = 0;
            }
            animIdx += frame;
            // Up to eight parts per frame, each three frameTable rows: x offset, y offset and a
            // 1-based image index; an all-zero triple ends the list.
            for(int i = 0; i < 24; i += 3)
            {
                if(frameTable[i + 0][animIdx] == 0 && frameTable[i + 1][animIdx] == 0 && frameTable[i + 2][animIdx] == 0)
                    break;
                int imgIdx = frameTable[i + 2][animIdx] - 1;
                int width = animFrames[1][animKey + 1];
                int height = animFrames[2][animKey + 1];
                // Animation sets 33..37 flip the y offset and skip the spriteTable height
                // correction.
                byte flipped = (byte)(animKey + 1 >= 33 && animKey + 1 <= 37 ? 1 : 0);
                int xPos = (posX - x) + frameTable[i + 0][animIdx] + (width >> 1);
                int yPos = (posY - y) + frameTable[i + 1][animIdx] * (flipped != 0 ? -1 : 1) + (height >> 1) * 3 - game.spriteTable[3][frameTable[i + 2][animIdx] - 1] * (flipped != 0 ? 0 : 1);
                game.drawSpriteAt(g, imgIdx, xPos, yPos, game.spriteTable, game.unitImages);
            }

            return;
        }
        // Types 3, 6 and 9 move right and draw from the mirrored image set.
        if(type == 3 || type == 6 || type == 9)
            game.drawSpriteMirrored(g, spriteId, posX - x, posY - y, game.spriteTable, game.unitImagesMirrored);
        else
            game.drawSpriteAt(g, spriteId, posX - x, posY - y, game.spriteTable, game.unitImages);
    }
}
