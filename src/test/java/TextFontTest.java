/*
 * Checks that TextFont width adds charSpacing once per character and that lineHeight sums
 * charHeight, lineGap and lineSpacing.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextFontTest
{
    @BeforeClass
    public static void phone() throws Exception
    {
        Phone.start();
    }

    @Test
    public void widthCountsCharSpacing()
    {
        TextFont f = TextFont.createDefault();
        int plain = f.stringWidth("abc");
        assertTrue(plain > 0);
        f.charSpacing = 2;
        // Three characters with a spacing of 2 add 6.
        assertEquals(plain + 6, f.stringWidth("abc"));
        assertTrue(f.stringWidth("\u0432\u043a\u043b") > 0);
        f.lineSpacing = 3;
        assertEquals(f.charHeight + f.lineGap + 3, f.lineHeight());
    }
}
