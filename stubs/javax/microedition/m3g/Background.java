/*
 * Stand-in for the JSR-184 (M3G) renderer, written for this project because no registry serves
 * it. Objects keep what they are given, and Graphics3D.render draws nothing.
 */
package javax.microedition.m3g;

/** Clear settings used by Graphics3D.clear. */
public class Background extends Object3D
{
    private boolean colorClear = true;

    public void setColorClearEnable(boolean enable)
    {
        colorClear = enable;
    }
}
