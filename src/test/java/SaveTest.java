/*
 * Runs the full version against a file record store rooted in a fresh directory, then plays one
 * save cycle across restarts. The tests run in name order and share the static game, takenItem and
 * savedX fields: a1 switches vibration off, takes an item, leaves the level and quits; a2
 * continues and checks what came back; a3 restarts, corrupts the loaded record and checks that
 * continue drops it.
 */
import static org.junit.Assert.*;

import java.io.File;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Progress and settings kept in a file record store across two starts of the full version.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
    /**
     * Replaced by each restart, so tests must read it after startAgain rather than cache it.
     */
    static GameCanvas game;
    /**
     * Column of the taken item in itemTable, found in a1 and checked again in a2.
     */
    static int takenItem;
    static short savedX;

    @BeforeClass
    public static void phone() throws Exception
    {
        // Deleting and recreating the directory that becomes user.home means no records from an
        // earlier run exist at start.
        File home = new File("target/rms-home");
        delete(home);
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        Phone.arguments = new String[] {"--rms", "file", "--appclassloader", "system", "NET_Lizard"};
        // Overlay.resolveDialog returns !bought, so this makes it answer false before the game
        // starts.
        Overlay.bought = true;
        game = Phone.start();
    }

    static void delete(File f)
    {
        // listFiles gives null for a plain or missing file, which ends the recursion; children go
        // first because a non-empty directory is not deleted.
        File[] inside = f.listFiles();
        for(int i = 0; inside != null && i < inside.length; i++)
            delete(inside[i]);
        f.delete();
    }

    static void startAgain(Thread thread) throws Exception
    {
        // Waits up to ten seconds for the old game thread to finish before starting a new game.
        thread.join(10000);
        assertNull(NET_Lizard.game);
        // What the new start knows must come from the record store.
        Assets.saveData = null;
        // Set opposite to the value saved in a1, so a false reading after the restart can only
        // come from the store.
        GameCanvas.vibrationOn = true;
        game = Phone.start();
    }

    @Test
    public void a1_leavingALevelSavesItAndSettingsSurviveARestart() throws Exception
    {
        Phone.selectEntry(6);
        Phone.press(Phone.KEY_5);
        Phone.waitForMenu("st0", 2);
        Phone.selectEntry(3);
        if(GameCanvas.vibrationOn)
            Phone.press(Phone.KEY_5);
        assertFalse(GameCanvas.vibrationOn);
        Phone.press(Phone.KEY_POUND);
        Phone.waitForMenu("st0", 1);

        Phone.newGame();
        // Scans row 2 for the first entry equal to 7; that column holds the item's data in the
        // other rows.
        for(takenItem = 0; game.itemTable[2][takenItem] != 7; takenItem++)
            ;
        // Puts the player on the item's centre: with an item x of 96 and a tileSize of 16, posX
        // becomes 96 + 8 = 104.
        game.sprites[0].posX = (short)(game.itemTable[0][takenItem] + (game.tileSize >> 1));
        Phone.waitFor(new Phone.Condition() {
            public boolean holds()
            {
                // A negative row-2 value marks the item as taken.
                return game.itemTable[2][takenItem] < 0;
            }
        }, 3000);
        savedX = game.sprites[0].posX;
        Phone.pauseMenuChoice(6);
        Phone.waitForMenu("st0", 1);
        // Leaving the level through pause entry 6 must write save slot 1.
        assertEquals(1, GameCanvas.readSaveSlot());

        // Taken before quitting, because startAgain joins this thread.
        Thread thread = game.gameThread;
        Phone.selectEntry(9);
        Phone.press(Phone.KEY_5);
        Phone.waitForMenu("st0", 7);
        Phone.press(Phone.KEY_5);
        startAgain(thread);
        assertFalse(GameCanvas.vibrationOn);
        // After the restart, the continue label must differ from the "!!!" literal that a start
        // without a save shows.
        assertNotSame("!!!", game.menu.items[1][1]);
    }

    static void continueGame() throws Exception
    {
        Phone.selectEntry(1);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception
            {
                // Presses 5 through any screens in between until menu 7 appears, then
                // pressFiveUntilPlay starts play.
                if(game.state == 0 && game.menu != null && game.menu.menuId != 7)
                    Phone.press(Phone.KEY_5);
                return game.state == 0 && game.menu != null && game.menu.menuId == 7;
            }
        }, 10000);
        Phone.pressFiveUntilPlay();
    }

    @Test
    public void a2_continueBringsTheSavedLevelBack() throws Exception
    {
        continueGame();
        assertEquals(1, game.levelIndex);
        assertTrue(game.itemTable[2][takenItem] < 0);
        // One unit of slack on the restored x position.
        assertTrue(Math.abs(game.sprites[0].posX - savedX) <= 1);
    }

    @Test
    public void a3_aCorruptedRecordIsDroppedAndContinueHides() throws Exception
    {
        Thread thread = game.gameThread;
        // Pause entry 7 ends the game thread, which startAgain requires.
        Phone.pauseMenuChoice(7);
        startAgain(thread);
        // A taken-item index that names no item.
        Assets.saveData[36] = 1;
        Assets.saveData[37] = -3;
        continueGame();
        assertEquals(0, Assets.saveData[34]);
        // Dropping the record clears byte 34 and leaves no positive save slot.
        assertTrue(GameCanvas.readSaveSlot() <= 0);
    }
}
