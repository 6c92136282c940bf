/*
 * Starts the game in its default demo mode and checks the first menus. It checks that the sound
 * question opens first with music off, that continue and the level list hold the "!!!" literal,
 * that purchase and typed codes unlock nothing, and that the main menu labels come from table st0.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest
{
    static GameCanvas game;

    @BeforeClass
    public static void phone() throws Exception
    {
        game = Phone.start();
    }

    @Test
    public void keyFiveLeadsFromTheTitleToTheMainMenuInDemoMode()
    {
        assertEquals(0, game.state);
        assertEquals("st0", game.menu.screenId);
        // With sound files present the sound question comes first.
        assertEquals(0, Phone.firstMenu);
        // The default answer, entry 1, leaves the music off, and its label says so.
        assertFalse(GameCanvas.musicEnabled);
        assertEquals("No", game.menu.items[0][1]);
        assertTrue(game.demoMode);
        String[] main = game.menu.items[1];
        // assertSame checks the exact literal object, not just equal text.
        assertSame("!!!", main[1]);   // continue
        assertSame("!!!", main[2]);   // level list
        assertNotSame("!!!", main[3]); // purchase
    }

    @Test
    public void thePurchaseEntryBuysNothing() throws Exception
    {
        // Entry 3 is purchase; afterwards the game must be back at menu 1.
        Phone.selectEntry(3);
        Phone.press(Phone.KEY_5);
        Phone.waitForMenu("st0", 1);
        assertTrue(game.demoMode);
        assertSame("!!!", game.menu.items[1][1]);
        assertSame("!!!", game.menu.items[1][2]);
    }

    @Test
    public void keyCodesAreIgnoredInDemoMode() throws Exception
    {
        Phone.typeCodeOnCredits(Phone.KEY_2);
        // A code typed on the credits screen must leave highestLevel at 0.
        assertEquals(0, game.highestLevel);
        assertSame("!!!", game.menu.items[1][2]);
    }

    @Test
    public void menuShowsTheLabelsOfTableSt0()
    {
        // Row 1 of table st0 holds the main menu labels in entry order.
        String[] row = Assets.loader.readTable("st0")[1];
        assertEquals("New game", row[0]);
        assertEquals(row[0], game.menu.items[1][0]);
        assertEquals(row[9], game.menu.items[1][9]);
    }
}
