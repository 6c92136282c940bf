import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's text font. The default one wraps the device font and draws white glyphs with a black
 * shadow; create builds a bitmap font from "/cf<a>" (UTF-8 text: the characters in strip order)
 * and "/fnt<b>" (a PNG strip of equally wide glyphs in that order).
 */
public class TextFont
{

    int ascent;
    int charHeight;
    int lineGap;
    int charSpacing;
    int lineSpacing;
    Image fontImage;
    private Font deviceFont;
    private String chars;
    private int glyphWidth;

    static TextFont createDefault()
    {
        TextFont f = new TextFont();
        f.deviceFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        f.ascent = f.deviceFont.getBaselinePosition();
        f.charHeight = f.deviceFont.getHeight();
        f.lineGap = 1;
        return f;
    }

    static TextFont create(String a, String b)
    {
        TextFont f = new TextFont();
        f.chars = Assets.loader.readText("cf" + a);
        f.fontImage = Assets.loadImage("fnt" + b);
        if(f.fontImage == null || f.chars.length() == 0)
            return createDefault();
        f.glyphWidth = f.fontImage.getWidth() / f.chars.length();
        f.charHeight = f.fontImage.getHeight();
        f.ascent = f.charHeight;
        f.lineGap = 1;
        return f;
    }

    private int charWidth(char c)
    {
        return deviceFont != null ? deviceFont.charWidth(c) : glyphWidth;
    }

    /**
     * Width in pixels, charSpacing included after every character.
     */
    int stringWidth(String s)
    {
        int w = 0;
        for(int i = 0; i < s.length(); i++)
            w += charWidth(s.charAt(i)) + charSpacing;
        return w;
    }

    int lineHeight()
    {
        return charHeight + lineGap + lineSpacing;
    }

    /**
     * y is the top of the glyph cell; the anchor's horizontal part places x at the left, centre or
     * right of the text.
     */
    void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        if((anchor & Graphics.HCENTER) != 0)
            x -= stringWidth(s) >> 1;
        else if((anchor & Graphics.RIGHT) != 0)
            x -= stringWidth(s);
        int color = g.getColor();
        Font font = g.getFont();
        if(deviceFont != null)
        {
            // White glyphs with a black shadow read on dark menus and on the white speech bubble.
            g.setFont(deviceFont);
            g.setColor(0);
            drawChars(g, s, x + 1, y + 1);
            g.setColor(0xffffff);
        }
        drawChars(g, s, x, y);
        g.setColor(color);
        g.setFont(font);
    }

    private void drawChars(Graphics g, String s, int x, int y)
    {
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            int glyph;
            if(deviceFont != null)
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            else if((glyph = chars.indexOf(c)) >= 0)
                g.drawRegion(fontImage, glyph * glyphWidth, 0, glyphWidth, charHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
            x += charWidth(c) + charSpacing;
        }
    }
}
