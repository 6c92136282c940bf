/*
 * Runs the full version: Overlay.bought is set before the phone starts, so demoMode stays off. The
 * tests run in name order on one game. The credits code opens the level list, level 2 starts from
 * that list, and a new game from the main menu then plays level 1.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The full version, as only a test may switch the try-and-buy stand-in to "bought".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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
    public void a1_boughtHidesThePurchaseEntry() throws Exception
    {
        assertFalse(game.demoMode);
        // An entry reading "!!!" is hidden; here that is the purchase entry.
        assertSame("!!!", game.menu.items[1][3]);
    }

    @Test
    public void a2_theUnlockCodeOnTheCreditsOpensTheLevelList() throws Exception
    {
        Phone.typeCodeOnCredits(Phone.KEY_2);
        assertEquals(game.levelCount, game.highestLevel);
        assertNotSame("!!!", game.menu.items[1][2]);
    }

    @Test
    public void a3_theLevelListStartsTheChosenLevel() throws Exception
    {
        Phone.selectEntry(2);
        Phone.press(Phone.KEY_5);
        Phone.waitForMenu("st0", 3);
        Phone.selectEntry(1);
        Phone.pressFiveUntilPlay();
        assertEquals(2, game.levelIndex);
    }

    @Test
    public void a4_newGamePlaysLevelOne() throws Exception
    {
        Phone.pauseMenuChoice(6);
        Phone.newGame();
        assertEquals(1, game.levelIndex);
    }
}
