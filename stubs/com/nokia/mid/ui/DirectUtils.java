package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Working replacement for the Nokia UI API's DirectUtils: hands out a DirectGraphics that draws
 * on the given MIDP Graphics.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
