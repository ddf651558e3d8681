// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas in full-screen
// mode, so that the soft keys reach keyPressed as -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, no soft-key constants are declared and addCommand is not refused.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
