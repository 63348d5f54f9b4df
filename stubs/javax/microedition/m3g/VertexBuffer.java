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

    public void setPositions(VertexArray positions, float scale, float[] bias)
    {
        this.positions = positions;
        this.positionScale = scale;
        this.positionBias = bias == null ? null : bias.clone();
    }

    /** Returns the positions and, when scaleBias is not null, writes scale then bias x, y, z. */
    public VertexArray getPositions(float[] scaleBias)
    {
        if (scaleBias != null)
        {
            scaleBias[0] = positionScale;
            for (int i = 0; i < 3; i++)
            {
                scaleBias[i + 1] = positionBias == null ? 0.0f : positionBias[i];
            }
        }
        return positions;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
    {
        this.texCoords[index] = texCoords;
        this.texCoordScale[index] = scale;
        this.texCoordBias[index] = bias == null ? null : bias.clone();
    }

    public VertexArray getTexCoords(int index, float[] scaleBias)
    {
        if (scaleBias != null)
        {
            scaleBias[0] = texCoordScale[index];
            for (int i = 1; i < scaleBias.length; i++)
            {
                float[] bias = texCoordBias[index];
                scaleBias[i] = bias == null || i - 1 >= bias.length ? 0.0f : bias[i - 1];
            }
        }
        return texCoords[index];
    }

    public void setNormals(VertexArray normals)
    {
        this.normals = normals;
    }

    public VertexArray getNormals()
    {
        return normals;
    }

    public void setColors(VertexArray colors)
    {
        this.colors = colors;
    }

    public VertexArray getColors()
    {
        return colors;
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
