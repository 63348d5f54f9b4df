/*
 * Fixed-point maths shared by the game: table-driven sine, cosine and two-argument angle lookup,
 * angle wrapping and blending, point-in-triangle and point-in-quad tests, a camera ray/projection
 * pair, and a seedable xorshift random source. sin, cos and angle read sineTable and ratioTable,
 * which stay null until loadTables has run. computePosition and projectToScreen return nothing and
 * leave their results in outX/outY/outZ and screenOffsetX/screenOffsetY, to be read right after
 * the call. nextRandom and randomBetween advance the rngA to rngD state that seedRandom sets.
 */
import javax.microedition.m3g.Transform;

/**
 * Fixed-point helpers. Angles use 4096 units per full turn and values are
 * scaled so that 4096 represents 1.0.
 */
final class FixedMath
{
    public static Transform scratchTransform = new Transform();
    public static Transform tempTransform = new Transform();
    public static Matrix4 tempMatrix = new Matrix4();
    public static int[] scratch = new int[1];
    /**
     * Read only at indices 0 to 1024 by sin and cos, which fold every angle into that range.
     */
    public static short[] sineTable = null;
    /**
     * Entries are read unsigned and doubled, so one lookup spans 0 to 510 angle units inside an
     * octant.
     */
    public static byte[] ratioTable = null;
    /**
     * Index scale for ratioTable: the smaller magnitude over the larger times 512, so equal
     * magnitudes reach index 512.
     */
    public static int ratioTableSize = 512;
    /**
     * Written only by projectToScreen.
     */
    public static int screenOffsetX = 0;
    public static int screenOffsetY = 0;
    /**
     * Written only by computePosition.
     */
    public static int outX = 0;
    public static int outY = 0;
    public static int outZ = 0;
    /**
     * xorshift state, shifted one slot along on each nextRandom call.
     */
    static long rngA;
    static long rngB;
    static long rngC;
    static long rngD;
    
    public FixedMath() {
    }
    
    // Point-in-triangle test; falls back to edge crossing counts when the point lies close to an edge.
    private static boolean insideTriangle(final int x, final int y, final int ax, final int ay, final int bx, final int by, final int cx, final int cy) {
        // Each value is a cross product of an edge with the vector to the point; all three share a
        // sign only when the point lies inside, whichever way the triangle winds.
        final long adx = (long) (y - ay) * (bx - ax) - (long) (x - ax) * (by - ay);
        final long ddx = (long) (y - by) * (cx - bx) - (long) (x - bx) * (cy - by);
        final long cdx = (long) (y - cy) * (ax - cx) - (long) (x - cx) * (ay - cy);
        // When the point is within a cross-product distance of 5000 of any edge, parity of edge
        // crossings to its right decides instead, which avoids sign noise near the boundary.
        if ((ddx < 5000L & ddx > -5000L) || (adx < 5000L & adx > -5000L) || (cdx < 5000L & cdx > -5000L)) {
            boolean replete = false;
            // The half-open y range counts a shared vertex once and skips horizontal edges, so the
            // division cannot be by zero.
            if (ay <= y && y < cy) {
                final int t = (int) ((long) (cx - ax) * (y - ay) / (cy - ay));
                if (x < ax + t) {
                    replete = !replete;
                }
            }
            if (cy <= y && y < ay) {
                final int t = (int) ((long) (cx - ax) * (y - ay) / (cy - ay));
                if (x < ax + t) {
                    replete = !replete;
                }
            }
            if (by <= y && y < ay) {
                final int t = (int) ((long) (ax - bx) * (y - by) / (ay - by));
                if (x < bx + t) {
                    replete = !replete;
                }
            }
            if (ay <= y && y < by) {
                final int t = (int) ((long) (ax - bx) * (y - by) / (ay - by));
                if (x < bx + t) {
                    replete = !replete;
                }
            }
            if (cy <= y && y < by) {
                final int t = (int) ((long) (bx - cx) * (y - cy) / (by - cy));
                if (x < cx + t) {
                    replete = !replete;
                }
            }
            if (by <= y && y < cy) {
                final int t = (int) ((long) (bx - cx) * (y - cy) / (by - cy));
                if (x < cx + t) {
                    // Last edge: returning the toggled value equals toggling and then returning.
                    return !replete;
                }
            }
            return replete;
        }
        // A zero cross product fails this test, so points exactly on an edge count as outside.
        return adx * ddx > 0L && ddx * cdx > 0L;
    }
    
    /**
     * Splits the quad along the shared diagonal b–c into triangles a,b,c and b,d,c.
     */
    static boolean pointInQuad(final int x, final int y, final int ax, final int ay, final int bx, final int by, final int cx, final int cy, final int dx, final int dy) {
        return insideTriangle(x, y, ax, ay, bx, by, cx, cy) || insideTriangle(x, y, bx, by, dx, dy, cx, cy);
    }
    
    /**
     * Example: from 4000, to 100, percent 50 gives gap 196 across zero, direction -1, weight 524,
     * so 100 + (-102704 >> 10) = -1; results lie in -2048 to 2048.
     */
    static int interpolateAngle(final int from, final int to, final int percent) {
        final int low = (from < to) ? from : to;
        final int high = (from > to) ? from : to;
        int direction = 1;
        int gap = high - low;
        if (gap > 2048) {
            gap = 4096 - gap;
            direction = -1;
        }
        int weight = percent * 10;
        // The weight is measured from the smaller angle, so when from is the larger one the fraction
        // is mirrored.
        if (from == high) {
            weight = 1024 - weight;
        }
        return wrapAngle(low + (direction * (gap * weight) >> 10));
    }
    
    /**
     * Midpoint going upward from n to n2 on a circle of size n3; for n 10, n2 2, n3 16 it is (2 +
     * 16 + 10) >> 1 = 14.
     */
    static int lerpWrap(final int n, final int n2, final int n3) {
        int n4;
        if (n2 == n) {
            n4 = n;
        }
        else {
            n4 = ((n2 <= n) ? n2 + n3 : n2) + n >> 1;
        }
        if (n4 > n3 - 1) {
            n4 -= n3;
        }
        if (n4 < 0) {
            n4 += n3;
        }
        return n4;
    }
    
    public static int sin(final int n) {
        // Shifts back a quarter turn so the cos lookup serves; masking yields 0 to 4095 for any
        // input, including negative.
        int n2 = n - 1024 & 0xFFF;
        if (n2 < 0) {
            n2 += 4096;
        }
        if (n2 <= 1024) {
            return FixedMath.sineTable[n2];
        }
        if (n2 <= 2048) {
            return -(int)FixedMath.sineTable[-n2 + 2048];
        }
        if (n2 <= 3072) {
            return -(int)FixedMath.sineTable[n2 - 2048];
        }
        if (n2 <= 4096) {
            return (int)FixedMath.sineTable[-n2 + 4096];
        }
        return 0;
    }
    
    /**
     * Angle of the vector (n, n2), with positive n2 at 1024 and (0, 0) giving 1024. Each branch
     * divides the smaller magnitude by the larger, so the divisor is never zero and the index
     * stays within 0 to ratioTableSize.
     */
    public static int angle(final int n, final int n2) {
        int n3;
        if (n == 0) {
            n3 = ((n2 >= 0) ? 1024 : 3072);
        }
        else if (n > 0) {
            if (n2 >= 0) {
                if (n >= n2) {
                    n3 = ((ratioTable[n2 * ratioTableSize / n] & 0xFF) << 1);
                }
                else {
                    n3 = 1024 - ((ratioTable[n * ratioTableSize / n2] & 0xFF) << 1);
                }
            }
            else if (n >= -n2) {
                n3 = 4096 - ((ratioTable[-n2 * ratioTableSize / n] & 0xFF) << 1);
            }
            else {
                n3 = 3072 + ((ratioTable[n * ratioTableSize / -n2] & 0xFF) << 1);
            }
        }
        else if (n2 >= 0) {
            if (-n >= n2) {
                n3 = 2048 - ((ratioTable[n2 * ratioTableSize / -n] & 0xFF) << 1);
            }
            else {
                n3 = 1024 + ((ratioTable[-n * ratioTableSize / n2] & 0xFF) << 1);
            }
        }
        else if (-n >= -n2) {
            n3 = 2048 + ((ratioTable[-n2 * ratioTableSize / -n] & 0xFF) << 1);
        }
        else {
            n3 = 3072 - ((ratioTable[-n * ratioTableSize / -n2] & 0xFF) << 1);
        }
        return n3;
    }
    
    /**
     * Must run before sin, cos, angle or any Matrix4 rotation, since those read the tables it
     * fills; entry 0 supplies the shorts and entry 1 the bytes.
     */
    public static void loadTables() {
        GameScreen.loadResource("/math", true);
        GameScreen.setStreamData(GameScreen.readResourceEntry(0, false));
        FixedMath.sineTable = GameScreen.readShortArray();
        GameScreen.clearBuffer();
        GameScreen.setStreamData(GameScreen.readResourceEntry(1, false));
        FixedMath.ratioTable = GameScreen.readByteArray();
        GameScreen.clearBuffer();
        GameScreen.clearDataCache();
    }
    
    /**
     * Builds camera + forward·depth + right·side + up·vertical, with direction components where
     * 4096 = 1.0. The X and plain-named offsets are computed the same way. Example: screen (0, 0),
     * nearDistance 10, forward (4096, 0, 0), camera at origin gives outX = 1000.
     */
    public static void computePosition(final int nearDistance, final int nearHalfWidth, final int nearHalfHeight, final int halfViewWidth, final int halfViewHeight, final int forwardX, final int forwardY, final int forwardZ, final int upX, final int upY, final int upZ, final int rightX, final int rightY, final int rightZ, final int cameraX, final int cameraY, final int cameraZ, final int screenX, final int screenY) {
        final int depth = 100 * nearDistance;
        final int sideOffsetX = 100 * screenX * nearHalfWidth / halfViewWidth >> 7;
        final int sideOffset = 100 * screenX * nearHalfWidth / halfViewWidth >> 7;
        final int upOffsetX = 100 * screenY * nearHalfHeight / halfViewHeight >> 7;
        final int upOffset = 100 * screenY * nearHalfHeight / halfViewHeight >> 7;
        FixedMath.outX = cameraX + (depth * forwardX >> 12) + ((sideOffsetX * rightX >> 12) + (upOffsetX * upX >> 12));
        FixedMath.outY = cameraY + (depth * forwardY >> 12) + ((sideOffset * rightY >> 12) + (upOffset * upY >> 12));
        FixedMath.outZ = cameraZ + (depth * forwardZ >> 12) + ((sideOffset * rightZ >> 12) + (upOffset * upZ >> 12));
    }
    
    /**
     * Inverts computePosition: for screenX 64 with nearHalfWidth equal to halfViewWidth,
     * computePosition gives side 50 at depth 100·nearDistance, and this returns
     * 50·nearDistance·128·halfViewWidth / (nearHalfWidth·100·nearDistance) = 64.
     */
    public static void projectToScreen(final int nearDistance, final int nearHalfWidth, final int nearHalfHeight, final int halfViewWidth, final int halfViewHeight, final int forwardX, final int forwardY, final int forwardZ, final int upX, final int upY, final int upZ, final int rightX, final int rightY, final int rightZ, final int cameraX, final int cameraY, final int cameraZ, final int pointX, final int pointY, final int pointZ) {
        final int relX = pointX - cameraX;
        final int relY = pointY - cameraY;
        final int relZ = pointZ - cameraZ;
        // Depth is the dot product of the camera-relative offset with forward.
        final int depth = (relX * forwardX >> 12) + (relY * forwardY >> 12) + (relZ * forwardZ >> 12);
        // At or inside the near distance the output is pinned to minus twice the base values.
        // Beyond it, the later division by depth cannot be by zero while nearDistance is not negative.
        if (depth <= nearDistance) {
            FixedMath.screenOffsetX = -(halfViewWidth << 1);
            FixedMath.screenOffsetY = -(halfViewHeight << 1);
        }
        else {
            final int depthX = forwardX * depth >> 12;
            final int depthY = forwardY * depth >> 12;
            final int depthZ = forwardZ * depth >> 12;
            final int sideX = (relX - depthX) * rightX >> 12;
            final int sideY = (relY - depthY) * rightY >> 12;
            final int sideZ = (relZ - depthZ) * rightZ >> 12;
            final int side = sideX + sideY + sideZ;
            // Projects the offset, with the depth component removed, onto each axis and scales by
            // nearDistance over depth, as in a perspective divide.
            FixedMath.screenOffsetX = (halfViewWidth * side * nearDistance << 7) / (nearHalfWidth * depth);
            FixedMath.screenOffsetY = (halfViewHeight * (((relX - (depthX + (rightX * side >> 12))) * upX >> 12) + ((relY - (depthY + (rightY * side >> 12))) * upY >> 12) + ((relZ - (depthZ + (rightZ * side >> 12))) * upZ >> 12)) * nearDistance << 7) / (nearHalfHeight * depth);
        }
    }
    
    // Xorshift generator; returns a value in [0, Integer.MAX_VALUE).
    static int nextRandom() {
        // The state lives in longs and is never masked, so values are not confined to 32 bits.
        final long shiftedA = FixedMath.rngA ^ FixedMath.rngA << 11;
        FixedMath.rngA = FixedMath.rngB;
        FixedMath.rngB = FixedMath.rngC;
        FixedMath.rngC = FixedMath.rngD;
        FixedMath.rngD = (FixedMath.rngD ^ FixedMath.rngD >> 19 ^ (shiftedA ^ shiftedA >> 8));
        final long n = FixedMath.rngD & Integer.MAX_VALUE;
        // Dropping Integer.MAX_VALUE keeps randomBetween strictly below its upper bound.
        if (n == 2147483647L) {
            return nextRandom();
        }
        return (int)n;
    }
    
    static int addAngles(final int v1, final int v2) {
        // Wrapped to -2048 to 2048, so 2000 + 1000 gives -1096.
        return wrapAngle(v1 + v2);
    }
    
    public static int cos(int n) {
        // Masking gives 0 to 4095; each quadrant reads the table directly or mirrored about 2048
        // or 4096, negated in the middle two.
        n &= 0xFFF;
        if (n < 0) {
            n += 4096;
        }
        if (n <= 1024) {
            return FixedMath.sineTable[n];
        }
        if (n <= 2048) {
            return -(int)FixedMath.sineTable[-n + 2048];
        }
        if (n <= 3072) {
            return -(int)FixedMath.sineTable[n - 2048];
        }
        if (n <= 4096) {
            return (int)FixedMath.sineTable[-n + 4096];
        }
        return 0;
    }

    /**
     * Adds or subtracts whole turns until the magnitude is at most 2048: 5000 becomes 904 and
     * -3000 becomes 1096; both -2048 and 2048 are kept.
     */
    static int wrapAngle(int n) {
        while (((n < 0) ? (-n) : n) > 2048) {
            n += -1 * ((n < 0) ? -1 : 1) * 4096;
        }
        return n;
    }

    /**
     * Signed difference in -2048 to 2048, so its sign gives the direction of turn.
     */
    static int subtractAngles(final int n, final int n2) {
        return wrapAngle(n - n2);
    }

    static int lerp(final int from, final int to, final int percent) {
        // percent is scaled as in interpolateAngle: 100 maps to 1000/1024 and so stops slightly
        // short of the end value, to.
        return from + ((to - from) * (percent * 10) >> 10);
    }
    
    /**
     * Subtracts 0, 1, 2, … from (n + 1) / 2 until the remainder no longer exceeds the count. For
     * 16 it gives 4, but 15 and 13 also give 4, so this is not a floor; 0 and negative input give
     * 0.
     */
    public static int integerSqrt(int n) {
        int n2 = 0;
        for (int n3 = n + 1 >> 1; n3 > n2; n3 -= n2++) {}
        return n2;
    }

    static int randomBetween(int n, int n2) {
        if (n > n2) {
            final int n3 = n;
            n = n2;
            n2 = n3;
        }
        // The long product keeps nextRandom()·range from overflowing; because nextRandom stays
        // below 2^31 - 1, randomBetween(0, 10) yields 0 to 9, and equal bounds return that bound.
        return (int)(n + ((long)nextRandom() * (n2 - n) >> 31));
    }
    
    /**
     * Writes a 4x4 row-major identity except array[2], array[6] and array[10]. With n = 4096
     * (1.0), array[2] equals n2 as a float and array[10] is 1.0.
     */
    public static void fillShearMatrix(final int n, final int n2, final int n3, final float[] array) {
        array[0] = 1.0f;
        array[1] = 0.0f;
        array[2] = n * n2 / 4096.0f;
        array[3] = 0.0f;
        array[4] = 0.0f;
        array[5] = 1.0f;
        array[6] = n * n3 / 4096.0f;
        array[7] = 0.0f;
        array[8] = 0.0f;
        array[9] = 0.0f;
        array[10] = n / 4096.0f;
        array[11] = 0.0f;
        array[12] = 0.0f;
        array[13] = 0.0f;
        array[14] = 0.0f;
        array[15] = 1.0f;
    }
    
    static void seedRandom(final int n) {
        // Only rngA depends on the seed, so the same seed always replays the same sequence.
        FixedMath.rngA = n;
        FixedMath.rngB = 842502087L;
        FixedMath.rngC = 3579807591L;
        FixedMath.rngD = 273326509L;
    }
    
    static int lerpFixed(final int n, final int n2, final int n3) {
        // Weight n3 uses 4096 = 1.0: lerpFixed(100, 200, 2048) = 150.
        return n + ((n2 - n) * n3 >> 12);
    }
    
    static int angleDistance(final int v1, final int v2) {
        // Example: angleDistance(100, 4000) = wrapAngle(-3900) = 196.
        final int n = wrapAngle(v1 - v2);
        return (n > 2048) ? (4096 - n) : n;
    }
    
    static int positiveAngle(int n) {
        // Example: -5000 becomes -904 and then 3192; the mask maps 4096 and above into 0 to 4095.
        while (n < 0) {
            n += 4096;
        }
        return n & 0xFFF;
    }
}
