import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The full version, as only a test may switch the try-and-buy stand-in to "bought".
 */
public class BoughtTest
{
    static GameCanvas game;

    @BeforeClass
    public static void phone() throws Exception
    {
        Overlay.bought = true;
        game = Phone.start();
    }

    @Test
    public void boughtHidesThePurchaseEntryAndPlaysLevelOne() throws Exception
    {
        assertFalse(game.demoMode);
        assertSame("!!!", game.menu.items[1][3]);
        Phone.newGame();
        assertEquals(1, game.levelIndex);
    }
}
