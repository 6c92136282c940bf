/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves.
 * Only the members the game calls; DirectUtils.getDirectGraphics implements it over MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 8192;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void setARGBColor(int argb);
}
