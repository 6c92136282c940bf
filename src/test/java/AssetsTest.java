/*
 * Checks Assets on the phone that Phone.start boots: table parsing, the empty results for missing
 * resources, word wrapping with the game's font, image scaling, and a save-record round trip
 * through the RecordStore. The tests read Assets.loader and Assets.saveData, so the phone must
 * start first.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class AssetsTest
{
    @BeforeClass
    public static void phone() throws Exception
    {
        Phone.start();
    }

    @Test
    public void readTableFollowsTheRecordFormat()
    {
        // table.txt: "a=b==c\r\n\r\nx#y=\r\nlast" (keys kept, empty fields dropped, '#' breaks)
        String[][] t = Assets.loader.readTable("table.txt");
        // The '\r' after "c" ends record 0 and its '\n' is skipped. The next '\r' gives the empty
        // record 1. "x#y=" becomes "x\ry". "last" has no '\r' and is kept by the end-of-text
        // branch.
        assertEquals(4, t.length);
        assertArrayEquals(new String[] {"a", "b", "c"}, t[0]);
        assertEquals(0, t[1].length);
        assertArrayEquals(new String[] {"x\ry"}, t[2]);
        assertArrayEquals(new String[] {"last"}, t[3]);
    }

    @Test
    public void missingResourcesGiveNothing()
    {
        assertTrue(Assets.loader.resourceSize("no-such-file") <= 0);
        assertNull(Assets.loader.readBytes("no-such-file", -1));
        assertEquals("", Assets.loader.readText("no-such-file"));
        assertNull(Assets.loadImage("no-such.png"));
        // path adds the missing '/', so both spellings share one cache key.
        assertEquals(Assets.loader.resourceSize("/c0.png"), Assets.loader.resourceSize("c0.png"));
    }

    @Test
    public void wrapTextBreaksAtWidthAndAtLineBreaks()
    {
        TextFont f = Phone.game().font;
        int w = f.stringWidth("aaaa bbbb");
        String[] lines = Assets.loader.wrapText("aaaa bbbb cccc\r\ndd\ree", f, w, true);
        assertArrayEquals(new String[] {"aaaa bbbb", "cccc", "dd", "ee"}, lines);
        for(int i = 0; i < lines.length; i++)
            assertTrue(f.stringWidth(lines[i]) <= w);
    }

    @Test
    public void scaleImageResizes()
    {
        Image logo = Assets.loadImage("lz");
        assertSame(logo, Assets.scaleImage(logo, logo.getWidth(), logo.getHeight()));
        Image big = Assets.scaleImage(logo, 128, 160);
        assertEquals(128, big.getWidth());
        assertEquals(160, big.getHeight());
    }

    @Test
    public void saveRecordSurvivesWriteAndLoad()
    {
        // Byte 300 is restored and written again at the end, so the store keeps its earlier value.
        byte kept = Assets.saveData[300];
        Assets.saveData[300] = 77;
        Assets.saveDirty = true;
        Assets.writeSave();
        Assets.saveData[300] = 0;
        Assets.loadFlag = true;
        Assets.load();
        assertEquals(77, Assets.saveData[300]);
        assertFalse(Assets.loadFlag);
        Assets.saveData[300] = kept;
        Assets.saveDirty = true;
        Assets.writeSave();
    }
}
