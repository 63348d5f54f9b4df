import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The slips of issue 7, each run through the real code: textures, sprites, ground strips, cars
 * and backdrops, on a small track built here.
 */
public class SlipsTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        GameTestSupport.initDevice();
        TextureCache.init();
        // The /math tables: a quadrant of cosine, and atan(i/512) in half angle units.
        FixedMath.sineTable = new short[1025];
        for(int i = 0; i <= 1024; i++)
            FixedMath.sineTable[i] = (short)Math.round(4096 * Math.cos(i * Math.PI / 2048));
        FixedMath.ratioTable = new byte[513];
        for(int i = 0; i <= 512; i++)
            FixedMath.ratioTable[i] = (byte)Math.min(255, Math.round(Math.atan(i / 512.0) * 1024 / Math.PI));
        GameScreen.playerCar = new Car(1, 0);
        GameScreen.carD = new Car(4, 0);
    }

    static Object get(Object o, Class<?> c, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void call(Object o, Class<?> c, String name, Object... args) throws Exception
    {
        for(Method m : c.getDeclaredMethods())
            if(m.getName().equals(name))
            {
                m.setAccessible(true);
                m.invoke(o, args);
                return;
            }
    }

    /** A straight lap of n strips, 5000 apart, in two segments starting at 0 and 8. */
    static void track(int n)
    {
        RoadScene.stripCount = n;
        RoadScene.vertices = new short[n * 6];
        RoadScene.segmentDistance = new int[n * 2];
        for(int s = 0; s < n; s++)
            RoadScene.segmentDistance[s * 2] = s * 5000;
        RoadScene.stripShade = new short[n];
        RoadScene.segmentCount = 2;
        RoadScene.segmentStart = new short[] { 0, 8 };
        RoadScene.curveScale = 1000;
    }

    @Test
    public void textureIndexPastTheSlotsIsRefused()
    {
        assertNull(TextureCache.create(0, 200, false, false, 241, 241, false, false));
    }

    @Test
    public void spriteMeshUsesTextureWidthAndHeight() throws Exception
    {
        AnimatedSprite s = new AnimatedSprite(0, -1);
        s.sprite.texture.width = 64;
        s.sprite.texture.height = 32;
        AnimatedSprite.tickAll();
        // baseSize 64: 64 / width 64 across, 64 / height 32 down.
        assertEquals(1, get(s.sprite, ShapeMesh.class, "scaleX"));
        assertEquals(2, get(s.sprite, ShapeMesh.class, "scaleY"));
    }

    @Test
    public void aimWindowIsBoundedSideways() throws Exception
    {
        GameScreen.playerCar.displaySpeed = 100;
        GameScreen.cameraAngle = 0;
        int[] sideways = { 5000, -5000 };
        boolean[] locked = new boolean[2];
        for(int i = 0; i < 2; i++)
        {
            AnimatedSprite s = new AnimatedSprite(0, -1);
            s.posY = sideways[i];
            call(s, AnimatedSprite.class, "aimAtCamera");
            locked[i] = (Boolean)get(s, AnimatedSprite.class, "locked");
        }
        // 5000 to one side is inside the window (signSin > -300), 5000 to the other is not.
        assertTrue(Arrays.equals(new boolean[] { true, false }, locked));
    }

    @Test
    public void groundStripsKeepTheLastSegmentColour() throws Exception
    {
        track(24);
        RoadScene.maxStrips = 6;
        RoadScene.stripIndex = new short[] { 0, 4, 8, 12, 16, 20 };
        RoadScene.segmentColorA = RoadScene.segmentColorB = RoadScene.segmentLimit = new int[] { 0x111111, 0x222222 };
        RoadScene.segmentSideA = RoadScene.segmentSideB = new byte[2];
        call(null, RoadScene.class, "buildSideStrips", 0);
        short[] colours = (short[])get(get(RoadScene.stripBuffers[0], javax.microedition.m3g.VertexBuffer.class, "colors"),
            javax.microedition.m3g.VertexArray.class, "values");
        // Samples 3..5 (strips 12, 16, 20) lie in segment 1: two vertices of 3 bytes each.
        for(int sample = 3; sample < 6; sample++)
            assertEquals("sample " + sample, 0x22, colours[sample * 6]);
    }

    @Test
    public void gridSpawnFacesTheRoad()
    {
        track(24);
        RoadScene.stripShade[2] = 1000;
        Car car = new Car(2, 0);
        car.heading = 3000;
        car.spawnOnGrid(0, true);
        assertEquals(1000, car.displayHeading);
    }

    @Test
    public void chaserModeAtTheBandEdges() throws Exception
    {
        track(24);
        int[][] cases = { { 5000, 1 }, { 700, 2 } };
        for(int[] c : cases)
        {
            RoadScene.segmentDistance[2] = c[0];
            Car car = new Car(2, 0);
            car.lifetime = 100;
            car.segment = 1;
            call(car, Car.class, "updateAiChase");
            assertEquals("distance " + c[0], c[1], car.aiMode);
        }
    }

    @Test
    public void backdropHeaderSetsTheHorizon()
    {
        byte[] header = new byte[20];
        header[16] = (byte)150;
        RoadScene.readPos = 0;
        GameScreen.imageBytes = new byte[32768];
        SpriteRenderer.rowBuffer = new int[65536];
        RoadScene.loadBackdrops(header, 0, 1);
        assertEquals(150, RoadScene.horizonY);
    }
}
