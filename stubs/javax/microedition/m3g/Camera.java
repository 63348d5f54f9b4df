/*
 * Stand-in for the JSR-184 (M3G) renderer, written for this project because no registry serves
 * it. Objects keep what they are given, and Graphics3D.render draws nothing.
 */
package javax.microedition.m3g;

/** A camera; the stand-in keeps the perspective parameters. */
public class Camera extends Node
{
    private float fovy;
    private float aspectRatio;
    private float near;
    private float far;

    /**
     * Takes any values. M3G throws for an argument of zero or less, or fovy of 180 or more.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far)
    {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
