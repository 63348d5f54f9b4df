/*
 * Stand-in for the JSR-184 (M3G) renderer, written for this project because no registry serves
 * it. Objects keep what they are given, and Graphics3D.render draws nothing.
 */
package javax.microedition.m3g;

/** Blending and depth buffer settings. */
public class CompositingMode extends Object3D
{
    private int blending = 68; // REPLACE
    private boolean depthTest = true;
    private boolean depthWrite = true;
    private float depthOffsetFactor;
    private float depthOffsetUnits;

    public void setBlending(int mode)
    {
        // Takes any int. M3G throws for an undefined blending mode.
        blending = mode;
    }

    public int getBlending()
    {
        return blending;
    }

    public void setDepthTestEnable(boolean enable)
    {
        depthTest = enable;
    }

    public boolean isDepthTestEnabled()
    {
        return depthTest;
    }

    public void setDepthWriteEnable(boolean enable)
    {
        depthWrite = enable;
    }

    public void setDepthOffset(float factor, float units)
    {
        depthOffsetFactor = factor;
        depthOffsetUnits = units;
    }
}
