/*
 * Stand-in for the JSR-184 (M3G) renderer, written for this project because no registry serves
 * it. Objects keep what they are given, and Graphics3D.render draws nothing.
 */
package javax.microedition.m3g;

/** The renderer singleton; it keeps its target, camera and viewport, and draws nothing. */
public class Graphics3D
{
    private static Graphics3D instance;

    private Object target;
    private Camera camera;
    private final Transform cameraTransform = new Transform();
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;

    private Graphics3D()
    {
    }

    public static synchronized Graphics3D getInstance()
    {
        if (instance == null)
        {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target)
    {
        this.target = target;
    }

    public void releaseTarget()
    {
        target = null;
    }

    /**
     * Does nothing, even with no target bound. M3G clears the viewport, and throws when unbound.
     */
    public void clear(Background background)
    {
    }

    public void setCamera(Camera camera, Transform transform)
    {
        this.camera = camera;
        if (transform == null)
        {
            cameraTransform.setIdentity();
        }
        else
        {
            cameraTransform.set(transform);
        }
    }

    public void setViewport(int x, int y, int width, int height)
    {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    /** Draws nothing. */
    public void render(Node node, Transform transform)
    {
    }

    /** Draws nothing. */
    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance,
        Transform transform)
    {
    }
}
