/*
 * Stand-in for the JSR-184 (M3G) renderer, written for this project because no registry serves
 * it. Objects keep what they are given, and Graphics3D.render draws nothing.
 */
package javax.microedition.m3g;

/**
 * A 2D image. An image made from width and height is mutable and keeps the bytes given to set;
 * an image made from an lcdui Image is immutable and keeps only its size.
 */
public class Image2D extends Object3D
{
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final int width;
    private final int height;
    private final byte[] pixels;

    public Image2D(int format, int width, int height)
    {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new byte[width * height * bytesPerPixel(format)];
    }

    /** image must be a javax.microedition.lcdui.Image. */
    public Image2D(int format, Object image)
    {
        javax.microedition.lcdui.Image img = (javax.microedition.lcdui.Image) image;
        this.format = format;
        this.width = img.getWidth();
        this.height = img.getHeight();
        this.pixels = null;
    }

    private static int bytesPerPixel(int format)
    {
        switch (format)
        {
            case 96: // ALPHA
            case 97: // LUMINANCE
                return 1;
            case 98: // LUMINANCE_ALPHA
                return 2;
            case RGB:
                return 3;
            default:
                return 4;
        }
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    /** Copies a tightly packed w*h block of pixels into the image at (x, y). */
    public void set(int x, int y, int w, int h, byte[] image)
    {
        int bpp = bytesPerPixel(format);
        for (int row = 0; row < h; row++)
        {
            // There is no bounds check here: a block past the right edge spills into the next row,
            // where M3G throws.
            System.arraycopy(image, row * w * bpp, pixels, ((y + row) * width + x) * bpp, w * bpp);
        }
    }
}
