/*
 * Stand-in for the JSR-184 (M3G) renderer, written for this project because no registry serves
 * it. Objects keep what they are given, and Graphics3D.render draws nothing.
 */
package javax.microedition.m3g;

/** Triangle strips, with implicit (consecutive) or explicit indices. */
public class TriangleStripArray extends IndexBuffer
{
    private final int firstIndex;
    private final int[] indices;
    private final int[] stripLengths;

    /** Implicit indices firstIndex, firstIndex + 1, ... */
    public TriangleStripArray(int firstIndex, int[] stripLengths)
    {
        this(firstIndex, null, stripLengths);
    }

    /** Explicit indices, taken from the start of indices. */
    public TriangleStripArray(int[] indices, int[] stripLengths)
    {
        this(0, indices.clone(), stripLengths);
    }

    private TriangleStripArray(int firstIndex, int[] indices, int[] stripLengths)
    {
        this.firstIndex = firstIndex;
        this.indices = indices;
        // Unlike M3G, strips shorter than 3 are not rejected.
        this.stripLengths = stripLengths.clone();
    }
}
