package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's FullCanvas, which no package registry serves: a Canvas that takes the
 * whole screen. GameScreen uses nothing of it but the full-screen mode set here.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
