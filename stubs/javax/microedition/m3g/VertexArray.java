/*
 * Stand-in for the JSR-184 (M3G) renderer, written for this project because no registry serves
 * it. Objects keep what they are given, and Graphics3D.render draws nothing.
 */
package javax.microedition.m3g;

/** Per-vertex values of 8-bit (componentSize 1) or 16-bit (componentSize 2) components. */
public class VertexArray extends Object3D
{
    private final int vertexCount;
    private final int componentCount;
    private final int componentSize;
    private final short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize)
    {
        if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
            || componentSize < 1 || componentSize > 2)
        {
            throw new IllegalArgumentException("VertexArray " + numVertices + ","
                + numComponents + "," + componentSize);
        }
        this.vertexCount = numVertices;
        this.componentCount = numComponents;
        this.componentSize = componentSize;
        this.values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, byte[] src)
    {
        check(1, firstVertex, numVertices, src.length);
        int start = firstVertex * componentCount;
        for (int i = 0; i < numVertices * componentCount; i++)
        {
            values[start + i] = src[i];
        }
    }

    public void set(int firstVertex, int numVertices, short[] src)
    {
        check(2, firstVertex, numVertices, src.length);
        System.arraycopy(src, 0, values, firstVertex * componentCount, numVertices * componentCount);
    }

    private void check(int size, int firstVertex, int numVertices, int length)
    {
        if (componentSize != size)
        {
            throw new IllegalStateException("component size is " + componentSize);
        }
        if (numVertices < 0 || length < numVertices * componentCount)
        {
            throw new IllegalArgumentException("too few values for " + numVertices + " vertices");
        }
        if (firstVertex < 0 || firstVertex + numVertices > vertexCount)
        {
            throw new IndexOutOfBoundsException("vertices " + firstVertex + "+" + numVertices);
        }
    }
}
