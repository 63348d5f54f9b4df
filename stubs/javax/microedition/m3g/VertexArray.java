/*
 * Stand-in for the JSR-184 (M3G) renderer, written for this project because no registry serves
 * it. Objects keep what they are given, and Graphics3D.render draws nothing.
 */
package javax.microedition.m3g;

/** Per-vertex values of 8-bit (componentSize 1) or 16-bit (componentSize 2) components. */
public class VertexArray extends Object3D
{
    private final int componentCount;
    private final short[] values;

    /**
     * Ignores componentSize, which M3G requires to be 1 or 2.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize)
    {
        this.componentCount = numComponents;
        this.values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, byte[] src)
    {
        int start = firstVertex * componentCount;
        for (int i = 0; i < numVertices * componentCount; i++)
        {
            values[start + i] = src[i];
        }
    }

    public void set(int firstVertex, int numVertices, short[] src)
    {
        System.arraycopy(src, 0, values, firstVertex * componentCount, numVertices * componentCount);
    }
}
