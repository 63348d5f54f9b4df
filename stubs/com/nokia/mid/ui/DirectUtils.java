/*
 * Small replacement for the Nokia UI API, written for this project: only the members the
 * project calls. Drawing goes through javax.microedition.lcdui.Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/** Gives a DirectGraphics view of an lcdui Graphics. */
public class DirectUtils
{
    private static Graphics lastGraphics;
    private static DirectGraphics lastDirect;

    private DirectUtils()
    {
    }

    /** Returns a DirectGraphics that draws through g; the same g gives the same object. */
    public static synchronized DirectGraphics getDirectGraphics(Graphics g)
    {
        if (g == null)
        {
            throw new NullPointerException("g");
        }
        if (g != lastGraphics)
        {
            lastGraphics = g;
            lastDirect = new Wrapper(g);
        }
        return lastDirect;
    }

    /**
     * Only drawPixels is offered here; the Nokia DirectGraphics also has drawImage, polygon and
     * triangle drawing, getPixels and getNativePixelFormat.
     */
    private static final class Wrapper implements DirectGraphics
    {
        private final Graphics g;

        Wrapper(Graphics g)
        {
            this.g = g;
        }

        public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format)
        {
            // Any other format throws here, whereas the Nokia int-pixel drawPixels also accepts
            // TYPE_INT_888_RGB.
            if (format != TYPE_INT_8888_ARGB)
            {
                throw new IllegalArgumentException("unsupported format " + format);
            }
            int rotation = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
            if (rotation != 0 && rotation != ROTATE_90 && rotation != ROTATE_180
                && rotation != ROTATE_270)
            {
                throw new IllegalArgumentException("manipulation " + manipulation);
            }
            if (width <= 0 || height <= 0)
            {
                return;
            }
            if (manipulation == 0)
            {
                g.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
                return;
            }
            boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
            boolean turned = rotation == ROTATE_90 || rotation == ROTATE_270;
            int outW = turned ? height : width;
            int outH = turned ? width : height;
            int[] out = new int[outW * outH];
            for (int v = 0; v < outH; v++)
            {
                for (int u = 0; u < outW; u++)
                {
                    // (i, j) is the pixel of the flipped block that lands on (u, v).
                    int i;
                    int j;
                    if (rotation == ROTATE_90)
                    {
                        i = width - 1 - v;
                        j = u;
                    }
                    else if (rotation == ROTATE_180)
                    {
                        i = width - 1 - u;
                        j = height - 1 - v;
                    }
                    else if (rotation == ROTATE_270)
                    {
                        i = v;
                        j = height - 1 - u;
                    }
                    else
                    {
                        i = u;
                        j = v;
                    }
                    if (flipH)
                    {
                        i = width - 1 - i;
                    }
                    if (flipV)
                    {
                        j = height - 1 - j;
                    }
                    out[v * outW + u] = pixels[offset + j * scanlength + i];
                }
            }
            g.drawRGB(out, 0, outW, x, y, outW, outH, transparency);
        }
    }
}
