/*
 * Drives the start and pause menus with keys and taps in one session whose tests run in name
 * order. Setup opens the pause menu during play, and a2 leaves the level. Later tests move between
 * the main menu's groups (1 main, 2 settings, 7 confirmation, 30 text) and return to group 1 after
 * each. Each test relies on where the one before left the menu.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start menu (st0) and the pause menu (st1), driven with keys and taps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest
{
    static GameCanvas game;

    @BeforeClass
    public static void phone() throws Exception
    {
        // newGame leaves play running, and # then opens the pause menu (st1, group 0).
        game = Phone.newGame();
        Phone.press(Phone.KEY_POUND);
        Phone.waitForMenu("st1", 0);
    }

    @Test
    public void a1_dialogSpeedStepsWithinItsRangeAndZeroSwitchesHintsOff() throws Exception
    {
        Phone.selectEntry(3);
        for(int i = 0; i < 5; i++)
            Phone.press(Phone.KEY_6);
        // Five presses of 6 stop at 3 and five presses of 4 stop at 0, so the speed is clamped
        // rather than wrapped.
        assertEquals(3, game.dialogSpeed);
        for(int i = 0; i < 5; i++)
            Phone.press(Phone.KEY_4);
        assertEquals(0, game.dialogSpeed);
        // Speed 0 turns dialogs off, and one step up turns them on again.
        assertFalse(game.dialogsOn);
        Phone.press(Phone.KEY_6);
        assertEquals(1, game.dialogSpeed);
        assertTrue(game.dialogsOn);
    }

    @Test
    public void a1b_graphicsLevelStepsBetweenZeroAndTwo() throws Exception
    {
        Phone.selectEntry(4);
        for(int i = 0; i < 3; i++)
            Phone.press(Phone.KEY_6);
        assertEquals(2, game.graphicsMode);
        for(int i = 0; i < 3; i++)
            Phone.press(Phone.KEY_4);
        // Three steps each way show that the graphics level is held to the range 0 to 2.
        assertEquals(0, game.graphicsMode);
    }

    @Test
    public void a2_pauseMenuResumesAndLeavesTheLevel() throws Exception
    {
        // The player's posX is compared after resuming, so closing the menu must not move the
        // player.
        short x = game.sprites[0].posX;
        Phone.selectEntry(0);
        Phone.press(Phone.KEY_5);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds()
            {
                return game.state == 1 && game.menu == null;
            }
        }, 5000);
        assertEquals(x, game.sprites[0].posX);
        Phone.press(Phone.KEY_POUND);
        Phone.waitForMenu("st1", 0);
        Phone.selectEntry(6);
        Phone.press(Phone.KEY_5);
        // Entry 6 asks for confirmation in group 3; 5 there goes to the main menu, and state 0
        // shows that play has ended.
        Phone.waitForMenu("st1", 3);
        Phone.press(Phone.KEY_5);
        Phone.waitForMenu("st0", 1);
        assertEquals(0, game.state);
    }

    @Test
    public void a3_vibrationSettingToggles() throws Exception
    {
        // Main entry 6 opens the settings group, where entry 3 flips GameCanvas.vibrationOn.
        Phone.selectEntry(6);
        Phone.press(Phone.KEY_5);
        Phone.waitForMenu("st0", 2);
        Phone.selectEntry(3);
        boolean before = GameCanvas.vibrationOn;
        Phone.press(Phone.KEY_5);
        assertEquals(!before, GameCanvas.vibrationOn);
        Phone.press(Phone.KEY_POUND);
        Phone.waitForMenu("st0", 1);
    }

    @Test
    public void a3b_aSettingsListShortenedByHiddenEntriesIsDrawnToItsEnd() throws Exception
    {
        // As without music tracks: only "Vibration" and "Back" are left, fewer than the rows.
        String[] settings = (String[])game.menu.items[2].clone();
        // Blanking entries 0 to 2 leaves a list shorter than its rows. The finally restores the
        // list so that later tests see the full settings.
        game.menu.items[2][0] = game.menu.items[2][1] = game.menu.items[2][2] = "!!!";
        try
        {
            Phone.selectEntry(6);
            Phone.press(Phone.KEY_5);
            Phone.waitForMenu("st0", 2);
            // A drawn frame leaves the skip of the hidden entries undone.
            Phone.waitFor(new Phone.Condition() {
                public boolean holds()
                {
                    return game.menu.topIndex == game.menu.firstVisible;
                }
            }, 3000);
            Phone.press(Phone.KEY_POUND);
            Phone.waitForMenu("st0", 1);
        }
        finally
        {
            game.menu.items[2] = settings;
        }
    }

    @Test
    public void a4_helpTextOpensScrollsAndCloses() throws Exception
    {
        Phone.selectEntry(7);
        Phone.press(Phone.KEY_5);
        Phone.waitForMenu("st0", 30);
        // scrollX must change after four presses of 8, so the help text is taller than the screen.
        int top = game.menu.scrollX;
        for(int i = 0; i < 4; i++)
            Phone.press(Phone.KEY_8);
        assertTrue(game.menu.scrollX != top);
        Phone.press(Phone.KEY_5);
        Phone.waitForMenu("st0", 1);
    }

    @Test
    public void a5_selectOnAHiddenEntryActsOnTheShownOneBefore() throws Exception
    {
        // Main entry 1 is hidden, so selecting it must act as entry 0, whose confirmation is group
        // 7.
        assertSame("!!!", game.menu.items[1][1]);
        game.menu.selected = 1;
        Phone.press(Phone.KEY_5);
        Phone.waitForMenu("st0", 7);
        Phone.press(Phone.KEY_POUND);
        Phone.waitForMenu("st0", 1);
    }

    @Test
    public void a6_tapBelowTheListMovesTheHighlightDown() throws Exception
    {
        Phone.selectEntry(0);
        // A tap below the list moves the highlight without opening anything; the 300 ms gives the
        // loop time to take the tap.
        game.pointerPressed(64, 125);
        Thread.sleep(100);
        game.pointerReleased(64, 125);
        Thread.sleep(300);
        assertEquals(3, game.menu.selected);
    }

    @Test
    public void a6b_tapOnARowOpensIt() throws Exception
    {
        // The third shown row of the main menu is "Settings".
        game.pointerPressed(64, 90);
        Thread.sleep(100);
        game.pointerReleased(64, 90);
        Phone.waitForMenu("st0", 2);
        Phone.press(Phone.KEY_POUND);
        Phone.waitForMenu("st0", 1);
    }

    @Test
    public void a7_exitAfterConfirmationEndsTheGameThread() throws Exception
    {
        final Thread thread = game.gameThread;
        // Entry 9's confirmation opens on entry 1. Pressing 5 there ends the thread and clears
        // NET_Lizard.game, so this test must run last.
        Phone.selectEntry(9);
        Phone.press(Phone.KEY_5);
        Phone.waitForMenu("st0", 7);
        assertEquals(1, game.menu.selected);
        Phone.press(Phone.KEY_5);
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertFalse(game.running);
        assertNull(NET_Lizard.game);
    }
}
