/**
 * 3x4 fixed-point matrix where 4096 represents 1.0.
 */
public final class Matrix4
{
    /**
     * Shared operand of rotateX, scale and rotateY; each call overwrites it, so its contents never
     * carry over between calls.
     */
    static Matrix4 scratch = new Matrix4();
    /**
     * Entries where 4096 = 1.0; m03, m13 and m23 hold translation.
     */
    public int m00;
    public int m01;
    public int m02;
    public int m10;
    public int m11;
    public int m12;
    public int m20;
    public int m21;
    public int m22;
    public int m03;
    public int m13;
    public int m23;
    
    Matrix4() {
        this.reset();
    }
    
    private void reset() {
        this.m00 = 4096;
        this.m01 = 0;
        this.m02 = 0;
        this.m10 = 0;
        this.m11 = 4096;
        this.m12 = 0;
        this.m20 = 0;
        this.m21 = 0;
        this.m22 = 4096;
        this.m03 = 0;
        this.m13 = 0;
        this.m23 = 0;
    }
    
    /**
     * Updates in place. Each triple (m0j, m1j, m2j) is read into locals before it is overwritten;
     * the new entries are its dot products with the other matrix's rows, and m0j3 (m03, m13, m23)
     * adds that triple dotted with the other's translation. The >> 12 keeps 4096 = 1.0. Since the
     * product does not commute, the order of rotateX, rotateY and scale calls changes the result.
     */
    private void multiplyBy(final Matrix4 matrix4) {
        final int m00 = matrix4.m00;
        final int m2 = matrix4.m01;
        final int m3 = matrix4.m02;
        final int m4 = matrix4.m10;
        final int m5 = matrix4.m11;
        final int m6 = matrix4.m12;
        final int m7 = matrix4.m20;
        final int m8 = matrix4.m21;
        final int m9 = matrix4.m22;
        final int m10 = matrix4.m03;
        final int m11 = matrix4.m13;
        final int m12 = matrix4.m23;
        int n = this.m00;
        int n2 = this.m10;
        int n3 = this.m20;
        this.m00 = (n * m00 + n2 * m2 + n3 * m3 >> 12);
        this.m10 = (n * m4 + n2 * m5 + n3 * m6 >> 12);
        this.m20 = (n * m7 + n2 * m8 + n3 * m9 >> 12);
        this.m03 = (n * m10 + n2 * m11 + n3 * m12 >> 12) + this.m03;
        n = this.m01;
        n2 = this.m11;
        n3 = this.m21;
        this.m01 = (n * m00 + n2 * m2 + n3 * m3 >> 12);
        this.m11 = (n * m4 + n2 * m5 + n3 * m6 >> 12);
        this.m21 = (n * m7 + n2 * m8 + n3 * m9 >> 12);
        this.m13 = (n * m10 + n2 * m11 + n3 * m12 >> 12) + this.m13;
        n = this.m02;
        n2 = this.m12;
        n3 = this.m22;
        this.m02 = (n * m00 + n2 * m2 + n3 * m3 >> 12);
        this.m12 = (n * m4 + n2 * m5 + n3 * m6 >> 12);
        this.m22 = (n * m7 + n2 * m8 + n3 * m9 >> 12);
        this.m23 = (n * m10 + n2 * m11 + n3 * m12 >> 12) + this.m23;
    }
    
    /**
     * sin and cos read sineTable, so FixedMath.loadTables must have run first.
     */
    private void setRotationX(final int n) {
        final int sin = FixedMath.sin(n);
        final int cos = FixedMath.cos(n);
        this.m00 = 4096;
        this.m01 = 0;
        this.m02 = 0;
        this.m10 = 0;
        this.m11 = cos;
        this.m12 = sin;
        this.m20 = 0;
        this.m21 = -sin;
        this.m22 = cos;
        this.m03 = 0;
        this.m13 = 0;
        this.m23 = 0;
    }
    
    private void setScale(final int n, final int n2, final int n3) {
        this.m00 = n;
        this.m10 = 0;
        this.m20 = 0;
        this.m03 = 0;
        this.m01 = 0;
        this.m11 = n2;
        this.m21 = 0;
        this.m13 = 0;
        this.m02 = 0;
        this.m12 = 0;
        this.m22 = n3;
        this.m23 = 0;
    }
    
    private void setRotationY(final int n) {
        final int sin = FixedMath.sin(n);
        final int cos = FixedMath.cos(n);
        this.m00 = cos;
        this.m01 = 0;
        this.m02 = -sin;
        this.m10 = 0;
        this.m11 = 4096;
        this.m12 = 0;
        this.m20 = sin;
        this.m21 = 0;
        this.m22 = cos;
        this.m03 = 0;
        this.m13 = 0;
        this.m23 = 0;
    }
    
    final void rotateX(final int n) {
        Matrix4.scratch.reset();
        Matrix4.scratch.setRotationX(n);
        this.multiplyBy(Matrix4.scratch);
    }
    
    final void scale(final int n, final int n2, final int n3) {
        Matrix4.scratch.reset();
        // Inputs use 256 = 1.0: scale(256, 256, 256) gives 4096 on the diagonal and leaves the
        // matrix unchanged.
        Matrix4.scratch.setScale(n * 4096 >> 8, n2 * 4096 >> 8, n3 * 4096 >> 8);
        this.multiplyBy(Matrix4.scratch);
    }
    
    final void rotateY(final int n) {
        Matrix4.scratch.reset();
        Matrix4.scratch.setRotationY(n);
        this.multiplyBy(Matrix4.scratch);
    }
    
    // Resets to identity with the given translation.
    final void translate(final int n, final int n2, final int n3) {
        this.m00 = 4096;
        this.m01 = 0;
        this.m02 = 0;
        this.m10 = 0;
        this.m11 = 4096;
        this.m12 = 0;
        this.m20 = 0;
        this.m21 = 0;
        this.m22 = 4096;
        // Translation inputs are shifted left by 4, so translate(1, 0, 0) stores m03 = 16.
        this.m03 = n << 4;
        this.m13 = n2 << 4;
        this.m23 = n3 << 4;
    }
}
