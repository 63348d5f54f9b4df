/*
 * Stand-in for the JSR-184 (M3G) renderer, written for this project because no registry serves
 * it. Objects keep what they are given, and Graphics3D.render draws nothing.
 */
package javax.microedition.m3g;

/**
 * A 4x4 float matrix stored row-major, as in the JSR-184 specification: element (row, col) is
 * m[row * 4 + col], so the translation is in elements 3, 7 and 11. Every post* call multiplies
 * on the right: this = this * M.
 */
public class Transform
{
    private final float[] m = new float[16];
    private final float[] tmp = new float[16];

    /** Creates the identity. */
    public Transform()
    {
        setIdentity();
    }

    public void setIdentity()
    {
        for (int i = 0; i < 16; i++)
        {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    public void set(Transform transform)
    {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    /** Copies 16 row-major values in. */
    public void set(float[] matrix)
    {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    /** Copies the 16 row-major values out. */
    public void get(float[] matrix)
    {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** this = this * transform. */
    public void postMultiply(Transform transform)
    {
        multiply(transform.m);
    }

    /** this = this * T(tx, ty, tz). */
    public void postTranslate(float tx, float ty, float tz)
    {
        for (int row = 0; row < 4; row++)
        {
            int r = row * 4;
            m[r + 3] += m[r] * tx + m[r + 1] * ty + m[r + 2] * tz;
        }
    }

    /** this = this * S(sx, sy, sz). */
    public void postScale(float sx, float sy, float sz)
    {
        for (int row = 0; row < 4; row++)
        {
            int r = row * 4;
            m[r] *= sx;
            m[r + 1] *= sy;
            m[r + 2] *= sz;
        }
    }

    /**
     * this = this * R, where R turns angle degrees counter-clockwise about the axis (ax, ay, az),
     * which need not be unit length. A zero angle or a zero axis leaves the matrix unchanged.
     */
    public void postRotate(float angle, float ax, float ay, float az)
    {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis with a non-zero angle is ignored here. M3G throws IllegalArgumentException
        // for it.
        if (angle == 0.0f || len == 0.0f)
        {
            return;
        }
        float x = ax / len;
        float y = ay / len;
        float z = az / len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float t = 1.0f - c;
        float[] r = new float[16];
        r[0] = x * x * t + c;
        r[1] = x * y * t - z * s;
        r[2] = x * z * t + y * s;
        r[4] = y * x * t + z * s;
        r[5] = y * y * t + c;
        r[6] = y * z * t - x * s;
        r[8] = z * x * t - y * s;
        r[9] = z * y * t + x * s;
        r[10] = z * z * t + c;
        r[15] = 1.0f;
        multiply(r);
    }

    /** this = this * b, for a row-major b (b may be this matrix's own array). */
    private void multiply(float[] b)
    {
        for (int row = 0; row < 4; row++)
        {
            for (int col = 0; col < 4; col++)
            {
                float sum = 0.0f;
                for (int k = 0; k < 4; k++)
                {
                    sum += m[row * 4 + k] * b[k * 4 + col];
                }
                tmp[row * 4 + col] = sum;
            }
        }
        System.arraycopy(tmp, 0, m, 0, 16);
    }
}
