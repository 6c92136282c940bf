/*
 * Full-screen canvas base reporting a fixed 128x160 size, with static drawing helpers shared by
 * the game. supportsAlpha probes once whether DirectGraphics blends ARGB colours and caches the
 * answer, and the mirror and translucent-fill helpers branch on it. fillAlphaRect tries, in turn,
 * a DirectGraphics ARGB fill, a drawRGB of a cached colour row, and finally an opaque fillRect.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenCanvas extends FullCanvas {

    static int pixelBuffer[];
    /**
     * 0 means not yet probed, 60 no blending, 40 blending confirmed.
     */
    static int alphaMode = 0;

    static final int identity(int i)
    {
        return i;
    }

    /**
     * Prefers a prebuilt "/z<id>.png" image; without alpha support it falls back to a copy of the
     * base image mirrored with TRANS_MIRROR.
     */
    static final Image mirrorImage(Image base, int id)
    {
        if(supportsAlpha())
            return mirrorImageDirect(base, id);
        Image result;
        try
        {
            if((result = Assets.loadImage("/z" + id + ".png")) != null)
                return result;
        }
        catch(Exception _ex) { }
        return Image.createImage(base, 0, 0, base.getWidth(), base.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
    }

    /**
     * Alpha-capable path: prebuilt image first, otherwise draws the base through DirectGraphics
     * with FLIP_HORIZONTAL into a fresh image.
     */
    static final Image mirrorImageDirect(Image base, int id)
    {
        try
        {
            Image result;
            if((result = Assets.loadImage("/z" + id + ".png")) != null)
                return result;
        }
        catch(Exception _ex) { }
        Image candidate;
        com.nokia.mid.ui.DirectGraphics directGraphics = DirectUtils.getDirectGraphics((candidate = DirectUtils.createImage(base.getWidth(), base.getHeight(), 0)).getGraphics());
        directGraphics.drawImage(base, 0, 0, Graphics.TOP | Graphics.LEFT, com.nokia.mid.ui.DirectGraphics.FLIP_HORIZONTAL);
        return candidate;
    }

    static final boolean supportsAlpha()
    {
        if(alphaMode == 0)
        {
            // Storing 60 before the probe means any exception, such as missing Nokia classes,
            // leaves "no alpha" cached and the probe is never rerun.
            alphaMode = 60;
            try
            {
                Class.forName("com.nokia.mid.ui.DirectUtils");
                Class.forName("com.nokia.mid.ui.DirectGraphics");
                // Blend half-transparent black over white; real alpha support gives a mid grey
                Image backImg;
                Graphics backGraphics;
                (backGraphics = (backImg = Image.createImage(1, 1)).getGraphics()).setColor(0xffffff);
                backGraphics.fillRect(0, 0, 1, 1);
                DirectUtils.getDirectGraphics(backGraphics).setARGBColor(0x7f000000);
                backGraphics.fillRect(0, 0, 1, 1);
                int pixels[] = new int[1];
                backImg.getRGB(pixels, 0, 1, 0, 0, 1, 1);
                int pval;
                // Only the blue byte is tested: a blended result near 128 passes, while 0 (opaque
                // black) or 255 (paint ignored) fails.
                if((pval = pixels[0] & 0xff) > 96 && pval < 160)
                    alphaMode = 40;
            }
            catch(Exception _ex) { }
        }
        return alphaMode == 40;
    }

    static final void fillAlphaRect(Graphics g, int x, int y, int width, int height, int color, int alpha)
    {
        if(supportsAlpha())
        {
            fillRectDirect(g, x, y, width, height, color, alpha);
            return;
        }
        // Translation is removed so drawRGB and fillRect work in absolute coordinates; it is put
        // back at the end.
        int xo = g.getTranslateX();
        int yo = g.getTranslateY();
        g.translate(-xo, -yo);
        x += xo;
        y += yo;
        int newBufSize;
        // Buffer length is the largest of 256, width and the current length, so it never shrinks;
        // e.g. width 300 after a 256 buffer gives 300, then width 100 keeps 300.
        if((newBufSize = 256) < width)
            newBufSize = width;
        if(pixelBuffer != null && newBufSize < pixelBuffer.length)
            newBufSize = pixelBuffer.length;
        boolean fill_manually = true;
        try
        {
            // Alpha goes into the top byte by addition, e.g. colour 0x00ff00 with alpha 0x80 gives
            // 0x8000ff00.
            int CLR_ALPHA = color + (alpha << 24);
            if(Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2)
            {
                // The buffer is refilled only when reallocated or when its first entry differs
                // from the wanted colour.
                if(pixelBuffer == null || pixelBuffer.length != newBufSize || pixelBuffer[0] != CLR_ALPHA)
                {
                    if(pixelBuffer == null || pixelBuffer.length != newBufSize)
                    {
                        if(pixelBuffer != null)
                            pixelBuffer = null;
                        pixelBuffer = new int[newBufSize];
                    }
                    int lineBuffer[] = pixelBuffer;
                    for(int idx = 0; idx < lineBuffer.length; idx++)
                        lineBuffer[idx] = CLR_ALPHA;

                }
                // A scanlength of 0 makes every row read the same first width entries, so one
                // buffered row covers any height.
                g.drawRGB(pixelBuffer, 0, 0, x, y, width, height, true);
                fill_manually = false;
            }
        }
        catch(Exception _ex) { }
        // Reached when the display has two or fewer alpha levels or drawRGB throws; alpha is then
        // ignored.
        if(fill_manually)
            try
            {
                int oldClr = g.getColor();
                g.setColor(color);
                g.fillRect(x, y, width, height);
                g.setColor(oldClr);
            }
            catch(Exception _ex) { }
        g.translate(xo, yo);
    }

    /**
     * Sets the ARGB colour through DirectGraphics, fills, then restores the previous RGB colour;
     * if the DirectGraphics call fails the fill still runs with the current colour.
     */
    static final void fillRectDirect(Graphics g, int x, int y, int width, int height, int color, int alpha)
    {
        try
        {
            int oldClr = g.getColor();
            int CLR_ALPHA = color + (alpha << 24);
            try
            {
                DirectUtils.getDirectGraphics(g).setARGBColor(CLR_ALPHA);
            }
            catch(Exception _ex) { }
            g.fillRect(x, y, width, height);
            g.setColor(oldClr);
        }
        catch(Exception _ex) { }
    }

    public void paint(Graphics graphics1)
    {
    }

    /**
     * Fixed logical size returned regardless of the real display.
     */
    public int getHeight()
    {
        return 160;
    }

    public int getWidth()
    {
        return 128;
    }
}
