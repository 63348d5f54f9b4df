/*
 * Draws a flat ribbon along the points held in ring buffers xs, ys and zs from start to end. Each
 * point becomes a left and a right vertex offset by half the width, the strip is padded to a fixed
 * 36 vertices and rendered in one color through M3G. All buffers and the appearance are static, so
 * each call overwrites the previous ribbon's vertices.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

final class TrailRenderer {
    static short[] smallBuffer = new short[12];
    static short[] vertices;
    static VertexArray vertexArray;
    static VertexBuffer vertexBuffer;
    static Appearance appearance;
    static TriangleStripArray strip;

    static {
        new VertexArray(4, 3, 2);
        new VertexBuffer();
        // 36 vertices of three shorts each, filled as 18 left and right pairs.
        vertices = new short[108];
        vertexArray = new VertexArray(36, 3, 2);
        vertexBuffer = new VertexBuffer();
        // Created on the first render and reused afterwards.
        appearance = null;
        strip = null;
    }

    /**
     * Walks backward from end - 1, each point taking its direction from the one before it; for
     * start 2 and end 8 the pairs come from points 7, 6, 5 and 4. At most 18 pairs fit in
     * vertices, so longer runs overflow it.
     */
    public static void renderRibbon(Graphics3D graphics3D, int start, int end, short[] xs, short[] ys, short[] zs, int width, int color) {
        short prevX = 0;
        short prevY = 0;
        short prevZ = 0;
        int angle = 0;
        int count = 0;
        int halfWidth = width >> 1;
        int index;
        if (start < end) {
            for (index = end - 1; index > start + 1; --index) {
                short x = xs[index];
                short y = ys[index];
                short z = zs[index];
                prevX = xs[index - 1];
                prevY = ys[index - 1];
                prevZ = zs[index - 1];
                // Direction is taken in XY only and Z is copied unchanged, so the ribbon lies flat
                // in XY.
                angle = FixedMath.angle(prevX - x, prevY - y);
                // The two edges sit halfWidth along angle + 1024 and angle - 1024; the >> 12
                // matches the 4096 fixed-point scale used for these values.
                vertices[count * 6 + 0] = (short) (x + (FixedMath.cos(angle + 1024) * halfWidth >> 12));
                vertices[count * 6 + 1] = (short) (y + (FixedMath.sin(angle + 1024) * halfWidth >> 12));
                vertices[count * 6 + 2] = z;
                vertices[count * 6 + 3] = (short) (x + (FixedMath.cos(angle - 1024) * halfWidth >> 12));
                vertices[count * 6 + 4] = (short) (y + (FixedMath.sin(angle - 1024) * halfWidth >> 12));
                vertices[count * 6 + 5] = z;
                ++count;
            }

        } else {
            // Wrapped run: end - 1 down to 1, then point 0 joined to the last slot, then the top
            // down to start + 2; with 20 slots, start 15 and end 4 this gives 3 + 1 + 3 = 7 pairs.
            for (index = end - 1; index > 0; --index) {
                short x = xs[index];
                short y = ys[index];
                short z = zs[index];
                prevX = xs[index - 1];
                prevY = ys[index - 1];
                prevZ = zs[index - 1];
                angle = FixedMath.angle(prevX - x, prevY - y);
                vertices[count * 6 + 0] = (short) (x + (FixedMath.cos(angle + 1024) * halfWidth >> 12));
                vertices[count * 6 + 1] = (short) (y + (FixedMath.sin(angle + 1024) * halfWidth >> 12));
                vertices[count * 6 + 2] = z;
                vertices[count * 6 + 3] = (short) (x + (FixedMath.cos(angle - 1024) * halfWidth >> 12));
                vertices[count * 6 + 4] = (short) (y + (FixedMath.sin(angle - 1024) * halfWidth >> 12));
                vertices[count * 6 + 5] = z;
                ++count;
            }

            // the trail wraps around the end of the ring buffer
            if (start < xs.length - 1 && end > 0) {
                short x = xs[0];
                short y = ys[0];
                short z = zs[0];
                prevX = xs[xs.length - 1];
                prevY = ys[xs.length - 1];
                prevZ = zs[xs.length - 1];
                angle = FixedMath.angle(prevX - x, prevY - y);
                vertices[count * 6 + 0] = (short) (x + (FixedMath.cos(angle + 1024) * halfWidth >> 12));
                vertices[count * 6 + 1] = (short) (y + (FixedMath.sin(angle + 1024) * halfWidth >> 12));
                vertices[count * 6 + 2] = z;
                vertices[count * 6 + 3] = (short) (x + (FixedMath.cos(angle - 1024) * halfWidth >> 12));
                vertices[count * 6 + 4] = (short) (y + (FixedMath.sin(angle - 1024) * halfWidth >> 12));
                vertices[count * 6 + 5] = z;
                ++count;
            }

            for (index = xs.length - 1; index > start + 1; --index) {
                short x = xs[index];
                short y = ys[index];
                short z = zs[index];
                prevX = xs[index - 1];
                prevY = ys[index - 1];
                prevZ = zs[index - 1];
                angle = FixedMath.angle(prevX - x, prevY - y);
                vertices[count * 6 + 0] = (short) (x + (FixedMath.cos(angle + 1024) * halfWidth >> 12));
                vertices[count * 6 + 1] = (short) (y + (FixedMath.sin(angle + 1024) * halfWidth >> 12));
                vertices[count * 6 + 2] = z;
                vertices[count * 6 + 3] = (short) (x + (FixedMath.cos(angle - 1024) * halfWidth >> 12));
                vertices[count * 6 + 4] = (short) (y + (FixedMath.sin(angle - 1024) * halfWidth >> 12));
                vertices[count * 6 + 5] = z;
                ++count;
            }
        }

        // With no pairs, the whole ribbon collapses onto point end with angle 0.
        if (count == 0) {
            angle = 0;
            prevX = xs[end];
            prevY = ys[end];
            prevZ = zs[end];
        }

        // Otherwise prevX, prevY, prevZ and angle still hold the predecessor of the last point
        // walked and its direction, which the padding repeats.
        int leftX = FixedMath.cos(angle + 1024) * halfWidth >> 12;
        int leftY = FixedMath.sin(angle + 1024) * halfWidth >> 12;
        int rightX = FixedMath.cos(angle - 1024) * halfWidth >> 12;
        int rightY = FixedMath.sin(angle - 1024) * halfWidth >> 12;

        // pad the remaining strip segments with the last point
        for (index = count; index < 18; ++index) {
            // Repeated pairs give zero-area triangles, so unused slots draw nothing while the
            // strip stays 36 vertices long.
            vertices[index * 6 + 0] = (short) (prevX + leftX);
            vertices[index * 6 + 1] = (short) (prevY + leftY);
            vertices[index * 6 + 2] = prevZ;
            vertices[index * 6 + 3] = (short) (prevX + rightX);
            vertices[index * 6 + 4] = (short) (prevY + rightY);
            vertices[index * 6 + 5] = prevZ;
        }

        vertexArray.set(0, 36, vertices);
        // Scaling positions by 1 / unitScale matches the units the effect transforms use.
        vertexBuffer.setPositions(vertexArray, 1.0F / Config.unitScale, null);
        // No per-vertex colors are set, so this one color covers the whole ribbon.
        vertexBuffer.setDefaultColor(color);
        if (appearance == null) {
            appearance = new Appearance();
            appearance.setCompositingMode(new CompositingMode());
            // Depth testing is off, so the ribbon draws over whatever is already in the frame.
            appearance.getCompositingMode().setDepthTestEnable(false);
            appearance.getCompositingMode().setBlending(68);
            appearance.setPolygonMode(new PolygonMode());
            appearance.getPolygonMode().setCulling(162);
            appearance.getPolygonMode().setPerspectiveCorrectionEnable(false);
        }

        if (strip == null) {
            int[] stripLengths;
            (stripLengths = new int[1])[0] = 36;
            strip = new TriangleStripArray(0, stripLengths);
        }

        // A null transform means identity, so the scaled positions are drawn as they are.
        graphics3D.render(vertexBuffer, strip, appearance, null);
    }
}
