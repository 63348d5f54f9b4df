/*
 * Stand-in for the JSR-184 (M3G) renderer, written for this project because no registry serves
 * it. Objects keep what they are given, and Graphics3D.render draws nothing.
 */
package javax.microedition.m3g;

/** Culling and perspective correction settings. */
public class PolygonMode extends Object3D
{
    private int culling = 160; // CULL_BACK
    private boolean perspectiveCorrection;

    public void setCulling(int mode)
    {
        culling = mode;
    }

    public int getCulling()
    {
        return culling;
    }

    public void setPerspectiveCorrectionEnable(boolean enable)
    {
        perspectiveCorrection = enable;
    }
}
