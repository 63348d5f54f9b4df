/*
 * Stand-in for the JSR-184 (M3G) renderer, written for this project because no registry serves
 * it. Objects keep what they are given, and Graphics3D.render draws nothing.
 */
package javax.microedition.m3g;

/** A textured screen-aligned sprite. */
public class Sprite3D extends Node
{
    private final boolean scaled;
    private final Image2D image;
    private Appearance appearance;
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance)
    {
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
        setCrop(0, 0, image.getWidth(), image.getHeight());
    }

    public void setAppearance(Appearance appearance)
    {
        this.appearance = appearance;
    }

    public void setCrop(int x, int y, int width, int height)
    {
        cropX = x;
        cropY = y;
        cropWidth = width;
        cropHeight = height;
    }
}
