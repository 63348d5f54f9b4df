/*
 * Stand-in for the JSR-184 (M3G) renderer, written for this project because no registry serves
 * it. Objects keep what they are given, and Graphics3D.render draws nothing.
 */
package javax.microedition.m3g;

/** Groups the rendering attributes of a mesh or sprite. */
public class Appearance extends Object3D
{
    /** Texture units offered by the stand-in (real devices offer at least one). */
    private static final int TEXTURE_UNITS = 2;

    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private final Texture2D[] textures = new Texture2D[TEXTURE_UNITS];
    private Fog fog;
    private Material material;

    public void setCompositingMode(CompositingMode mode)
    {
        compositingMode = mode;
    }

    public CompositingMode getCompositingMode()
    {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode mode)
    {
        polygonMode = mode;
    }

    public PolygonMode getPolygonMode()
    {
        return polygonMode;
    }

    /** Throws IndexOutOfBoundsException for a unit the stand-in does not have. */
    public void setTexture(int index, Texture2D texture)
    {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index)
    {
        return textures[index];
    }

    public void setFog(Fog fog)
    {
        this.fog = fog;
    }

    public void setMaterial(Material material)
    {
        this.material = material;
    }
}
