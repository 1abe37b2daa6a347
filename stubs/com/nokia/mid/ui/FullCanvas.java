/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a MIDP 2.0
 * Canvas in full-screen mode, with the soft-key codes of the emulator's default device.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Only the two soft-key codes are defined here, while Nokia's FullCanvas also names codes for the
 * arrow keys, the send and end keys and a third soft key.
 */
public abstract class FullCanvas extends Canvas {

    /** Left soft key (F1 on the desktop keyboard). */
    public static final int KEY_SOFTKEY1 = -6;
    /** Right soft key (F2 on the desktop keyboard). */
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
