/*
 * Stand-in for the JSR-184 (M3G) renderer, written for this project because no registry serves
 * it. Objects keep what they are given, and Graphics3D.render draws nothing.
 */
package javax.microedition.m3g;

/** An object with its own transform; the stand-in only keeps the values it is given. */
public abstract class Transformable extends Object3D
{
    private final Transform transform = new Transform();
    private float tx;
    private float ty;
    private float tz;

    /** Copies the given matrix in; null sets the identity. */
    public void setTransform(Transform t)
    {
        if (t == null)
        {
            transform.setIdentity();
        }
        else
        {
            transform.set(t);
        }
    }

    public void setTranslation(float x, float y, float z)
    {
        tx = x;
        ty = y;
        tz = z;
    }
}
