/*
 * Plays a demo-mode game through tests that run in name order on one shared level. A new game
 * loads level 2. Then the player moves by key and tap, and the free camera, pause and app
 * lifecycle are tried. A mover is made to chase the player. The level is won by taking every
 * collectible, and a second new game is lost by falling off the map. The waits poll the running
 * game loop within timeouts.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game in demo mode: level 2 loads and plays, and ends won or lost.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    /**
     * Assigned by a1 and again by a4.
     */
    static GameCanvas game;

    @Test
    public void a1_newGameLoadsLevelTwoInDemoMode() throws Exception
    {
        game = Phone.newGame();
        // Without Overlay.bought, a new game starts at level 2, and that is also the level loaded.
        assertEquals(2, game.levelIndex);
        assertEquals(2, game.loadedLevelIndex);
        assertNotNull(game.sprites[0]);
    }

    @Test
    public void a1b_walkersWalk() throws Exception
    {
        // Only a change of the first walkers[0] value is awaited, so walkers move without input.
        final short x = game.walkers[0][0];
        Phone.waitFor(new Phone.Condition() {
            public boolean holds()
            {
                return game.walkers[0][0] != x;
            }
        }, 30000);
    }

    @Test
    public void a2_walkingRightMovesThePlayer() throws Exception
    {
        int x = game.sprites[0].posX;
        game.keyPressed(Phone.KEY_6);
        // Holding 6 for 600 ms spans several frames of the loop.
        Thread.sleep(600);
        game.keyReleased(Phone.KEY_6);
        Thread.sleep(200);
        assertTrue(game.sprites[0].posX > x);
    }

    @Test
    public void a2_1_theOnScreenRightArrowWalksRight() throws Exception
    {
        int x = game.sprites[0].posX;
        // The right arrow plate sits at the right edge, halfway down.
        game.pointerPressed(115, 65);
        Thread.sleep(600);
        game.pointerReleased(115, 65);
        Thread.sleep(200);
        assertTrue(game.sprites[0].posX > x);
    }

    @Test
    public void a2_2_aSpokenLineSitsInABubbleInsideTheView() throws Exception
    {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds()
            {
                return game.bubbleLines != null && game.bubbleWidth > 0 && game.bubbleSide != 0;
            }
        }, 30000);
        Thread.sleep(200);
        // The bubble's left, right and top edges must lie inside the view that starts at cameraX
        // and cameraY.
        assertTrue(game.bubbleX >= game.cameraX);
        assertTrue(game.bubbleX + game.bubbleWidth < game.cameraX + game.screenWidth);
        assertTrue(game.bubbleY >= game.cameraY);
        // The bubble is on the side of the speaker with more room.
        assertEquals(game.speakerX - game.cameraX < game.screenWidth >> 1 ? 1 : -1, game.bubbleSide);
    }

    @Test
    public void a2a_starAndArrowsMoveTheFreeCamera() throws Exception
    {
        // While the free camera is on, arrows move cameraX instead of the player.
        Phone.press('*');
        assertTrue(game.freeCamera);
        short x = game.cameraX;
        Phone.press(Phone.KEY_6);
        assertTrue(game.cameraX > x);
        Phone.press(Phone.KEY_4);
        Phone.press(Phone.KEY_4);
        // If each press moves the camera by (tileSize >> 1) * scrollSpeed (tileSize 16 and
        // scrollSpeed 2 give 16), then from x 40 key 6 gives 56 and key 4 twice gives 24. The
        // camera does not go below 0.
        assertEquals(Math.max(0, x - (game.tileSize >> 1) * game.scrollSpeed), game.cameraX);
        Phone.press('*');
        assertFalse(game.freeCamera);
    }

    @Test
    public void a2b_hidingTheGameDuringPlayOpensThePauseMenu() throws Exception
    {
        game.hideNotify();
        Phone.waitForMenu("st1", 0);
        game.showNotify();
        Phone.press(Phone.KEY_5);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds()
            {
                return game.state == 1 && game.menu == null;
            }
        }, 5000);
    }

    @Test
    public void a2b_1_aTapOnTheTopOfTheBottomRightButtonOpensThePauseMenu() throws Exception
    {
        // button is one and a half menu rows. With itemHeight 16 it is 24, so the tap lands 12 px
        // from the right edge and 22 px above the bottom.
        int button = MenuScreen.itemHeight * 3 >> 1;
        game.pointerPressed(game.screenWidth - (button >> 1), game.screenHeight - button + 2);
        Thread.sleep(100);
        game.pointerReleased(game.screenWidth - (button >> 1), game.screenHeight - button + 2);
        Phone.waitForMenu("st1", 0);
        Phone.press(Phone.KEY_5);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds()
            {
                return game.state == 1 && game.menu == null;
            }
        }, 5000);
    }

    @Test
    public void a2c_pauseAppAndStartAppKeepTheGameThread() throws Exception
    {
        // The thread, the level and the player's x must all survive pauseApp and startApp.
        Thread thread = game.gameThread;
        short x = game.sprites[0].posX;
        NET_Lizard.instance.pauseApp();
        NET_Lizard.instance.startApp();
        Thread.sleep(300);
        assertSame(thread, game.gameThread);
        assertTrue(thread.isAlive());
        assertEquals(2, game.levelIndex);
        assertEquals(x, game.sprites[0].posX);
    }

    @Test
    public void a2d_aMoverBesideThePlayerStartsTheChase() throws Exception
    {
        // In movers the first index picks the field and the second the mover: [0] x, [1] y, [2]
        // heading, [5] at 0 when a move is due, [6] kind.
        final short[][] m = game.movers;
        // No mover may start a chase: all become kind 13, and a running chase ends.
        for(int i = 0; i < m[0].length; i++)
            m[6][i] = 13;
        Phone.waitFor(new Phone.Condition() {
            public boolean holds()
            {
                return game.moverChaseTimer == 0;
            }
        }, 5000);
        // Mover 0 becomes a kind-15 mover a tile and a half right of the player's middle.
        m[6][0] = 15;
        placeBesideThePlayer(m);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds()
            {
                return game.moverChaseTimer > 0;
            }
        }, 5000);
        // Heading right (3) and due for a new move: the chase turns it left and down, at the
        // player's feet below it.
        placeBesideThePlayer(m);
        m[2][0] = 3;
        m[5][0] = 0;
        Phone.waitFor(new Phone.Condition() {
            public boolean holds()
            {
                return m[2][0] != 3;
            }
        }, 5000);
        assertEquals(8, m[2][0]);
    }

    static void placeBesideThePlayer(short[][] m)
    {
        // With tileSize 16, sprite height 24 and the player at (100, 200), the mover goes to (124,
        // 188).
        m[0][0] = (short)(game.sprites[0].posX + game.tileSize * 3 / 2);
        m[1][0] = (short)(game.sprites[0].posY - (game.sprites[0].height >> 1));
    }

    @Test
    public void a3_takingTheLastCollectibleWinsTheLevel() throws Exception
    {
        // Session.ended is sampled first, so this level's end can be told apart from earlier ones.
        final int ended = Session.ended;
        for(int j = 0; j < game.itemTable[0].length; j++)
        {
            // Kind 7 is a collectible. Standing the player half a tile in and a tile down on its
            // cell must turn it into -7 and launch a particle.
            if(game.itemTable[2][j] == 7)
            {
                game.sprites[0].posX = (short)(game.itemTable[0][j] + (game.tileSize >> 1));
                game.sprites[0].posY = (short)(game.itemTable[1][j] + game.tileSize);
                Thread.sleep(300);
                assertEquals(-7, game.itemTable[2][j]);
                assertTrue(particlesInFlight() > 0);
                // Once nextRequested is set, the particle is not awaited.
                if(game.nextRequested)
                    continue;
                // The particle flies to the score icon, where its slot is freed.
                Phone.waitFor(new Phone.Condition() {
                    public boolean holds()
                    {
                        return particlesInFlight() == 0;
                    }
                }, 5000);
            }
        }
        Phone.waitFor(new Phone.Condition() {
            public boolean holds()
            {
                return Session.ended > ended && game.state == 0 && game.menu != null && game.menu.screenId == "st0";
            }
        }, 15000);
    }

    static int particlesInFlight()
    {
        int n = 0;
        // A slot counts while either of its first two values is non-zero.
        for(int i = 0; i < game.particles[0].length; i++)
            if(game.particles[0][i] != 0 || game.particles[1][i] != 0)
                n++;
        return n;
    }

    @Test
    public void a4_fallingOffTheMapLosesTheLevel() throws Exception
    {
        game = Phone.newGame();
        final int ended = Session.ended;
        // The ground ends at column 25; past it there is nothing to stand on.
        game.sprites[0].posX = (short)(27 * game.tileSize);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds()
            {
                return game.levelLost || Session.ended > ended;
            }
        }, 10000);
        // A negative levelResult marks the loss, and the game then returns to the main menu.
        assertTrue(game.levelResult < 0);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds()
            {
                return game.state == 0 && game.menu != null && game.menu.screenId == "st0";
            }
        }, 15000);
    }
}
