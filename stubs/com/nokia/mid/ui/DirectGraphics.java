/*
 * Small replacement for the Nokia UI API, written for this project: only the members the
 * project calls. Drawing goes through javax.microedition.lcdui.Graphics.drawRGB.
 */
package com.nokia.mid.ui;

/** Extra drawing operations on an lcdui Graphics; get one from DirectUtils.getDirectGraphics. */
public interface DirectGraphics
{
    /** Mirror left to right. */
    int FLIP_HORIZONTAL = 0x2000;
    /** Mirror top to bottom. */
    int FLIP_VERTICAL = 0x4000;
    /** Turn 90 degrees counter-clockwise. */
    int ROTATE_90 = 90;
    /** Turn 180 degrees. */
    int ROTATE_180 = 180;
    /** Turn 270 degrees counter-clockwise. */
    int ROTATE_270 = 270;
    /** One int per pixel, 0xAARRGGBB. */
    int TYPE_INT_8888_ARGB = 8888;

    /**
     * Draws a width x height block of ARGB pixels at (x, y). Source pixel (i, j) is
     * pixels[offset + j * scanlength + i]. manipulation combines FLIP_HORIZONTAL and
     * FLIP_VERTICAL with one of 0, ROTATE_90, ROTATE_180 or ROTATE_270: the flips are applied
     * first, then the rotation, and a 90 or 270 degree turn draws a height x width block. When
     * transparency is false the alpha bytes are ignored. Only TYPE_INT_8888_ARGB is supported.
     */
    void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
        int width, int height, int manipulation, int format);
}
