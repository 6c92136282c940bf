/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves.
 * A full-screen MIDP 2.0 Canvas; used to compile and run where the real API is absent.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
