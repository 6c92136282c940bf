/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves.
 * Does its work with MIDP 2.0's own Graphics and Image: mirrored drawing, colour without alpha
 * (MIDP fillRect cannot blend), and a mutable image filled with one colour.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation)
            {
                if((manipulation & FLIP_HORIZONTAL) != 0)
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                            javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, anchor);
                else
                    g.drawImage(img, x, y, anchor);
            }

            public void setARGBColor(int argb)
            {
                g.setColor(argb & 0xffffff);
            }
        };
    }

    public static Image createImage(int w, int h, int argb)
    {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xffffff);
        g.fillRect(0, 0, w, h);
        return image;
    }
}
