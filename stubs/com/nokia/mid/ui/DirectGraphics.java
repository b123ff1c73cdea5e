package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Working replacement for the Nokia UI API's DirectGraphics, with the one call the game makes:
 * drawPixels of 4-4-4 RGB shorts, drawn on the MIDP Graphics it was made for.
 */
public class DirectGraphics {
    public static final int TYPE_USHORT_444_RGB = 444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Draws width x height pixels of 444 RGB shorts, rows scanlength apart from offset. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        if (format != TYPE_USHORT_444_RGB) {
            throw new IllegalArgumentException("format " + format);
        }
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int r = (p >> 8) & 0xf;
                int g = (p >> 4) & 0xf;
                int b = p & 0xf;
                rgb[row * width + col] = 0xff000000 | (r * 17) << 16 | (g * 17) << 8 | b * 17;
            }
        }
        graphics.drawRGB(rgb, 0, width, x, y, width, height, false);
    }
}
