/*
 * Stand-in for the JSR-184 (M3G) renderer, written for this project because no registry serves
 * it. Objects keep what they are given, and Graphics3D.render draws nothing.
 */
package javax.microedition.m3g;

/** A texture; the stand-in keeps its image and settings. */
public class Texture2D extends Transformable
{
    private Image2D image;
    private int blending = 227; // FUNC_MODULATE
    private int levelFilter = 208; // FILTER_BASE_LEVEL
    private int imageFilter = 210; // FILTER_NEAREST
    private int wrapS = 241; // WRAP_REPEAT
    private int wrapT = 241;

    public Texture2D(Image2D image)
    {
        // Any size is taken here. M3G requires power-of-two dimensions.
        setImage(image);
    }

    public void setImage(Image2D image)
    {
        this.image = image;
    }

    public void setBlending(int func)
    {
        blending = func;
    }

    public void setFiltering(int levelFilter, int imageFilter)
    {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    public void setWrapping(int wrapS, int wrapT)
    {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }
}
