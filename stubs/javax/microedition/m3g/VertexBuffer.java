/*
 * Stand-in for the JSR-184 (M3G) renderer, written for this project because no registry serves
 * it. Objects keep what they are given, and Graphics3D.render draws nothing.
 */
package javax.microedition.m3g;

/** Groups the vertex arrays of a mesh with their scale and bias. */
public class VertexBuffer extends Object3D
{
    private VertexArray positions;
    private float positionScale = 1.0f;
    private float[] positionBias;
    private final VertexArray[] texCoords = new VertexArray[2];
    private final float[] texCoordScale = new float[] {1.0f, 1.0f};
    private final float[][] texCoordBias = new float[2][];
    private VertexArray normals;
    private VertexArray colors;
    private int defaultColor = 0xFFFFFFFF;

    /**
     * Unlike M3G, component count and bias length go unchecked here.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias)
    {
        this.positions = positions;
        this.positionScale = scale;
        this.positionBias = bias == null ? null : bias.clone();
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
    {
        this.texCoords[index] = texCoords;
        this.texCoordScale[index] = scale;
        this.texCoordBias[index] = bias == null ? null : bias.clone();
    }

    public void setNormals(VertexArray normals)
    {
        this.normals = normals;
    }

    public void setColors(VertexArray colors)
    {
        this.colors = colors;
    }

    public void setDefaultColor(int argb)
    {
        defaultColor = argb;
    }

    public int getDefaultColor()
    {
        return defaultColor;
    }
}
