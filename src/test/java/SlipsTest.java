/*
 * Regression tests that each drive one piece of the game (fixed-point math, the texture cache,
 * sprites, road strips, cars, backdrop loading and unit models) through its real code, with the
 * static state it reads set up by hand. setUp runs once before all tests: it starts the device and
 * the texture cache, fills the FixedMath lookup tables from Math.cos and Math.atan, and creates
 * the player and pursuer cars that the game reads through GameScreen. Private fields and methods
 * are reached through the get and call reflection helpers. The tests share static state, so those
 * that use the road call track first to rebuild it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Slips once made in the math, textures, sprites, ground strips, units, cars and backdrops, each
 * run through the real code on a small track built here.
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
        // Entry i is round(4096 cos(i·π/2048)), so 1.0 is 4096 and a quarter turn is 1024 steps:
        // entry 0 is 4096 and entry 1024 is 0.
        for(int i = 0; i <= 1024; i++)
            FixedMath.sineTable[i] = (short)Math.round(4096 * Math.cos(i * Math.PI / 2048));
        FixedMath.ratioTable = new byte[513];
        // Entry 512 would be atan(1)·1024/π = 256, which Math.min caps at 255; the byte cast
        // stores values above 127 as negative numbers.
        for(int i = 0; i <= 512; i++)
            FixedMath.ratioTable[i] = (byte)Math.min(255, Math.round(Math.atan(i / 512.0) * 1024 / Math.PI));
        GameScreen.playerCar = new Car(1, 0);
        GameScreen.pursuerCar = new Car(4, 0);
    }

    /**
     * Looks the field up only on c itself, not its superclasses, so c must be the declaring class
     * (scaleX is read through ShapeMesh.class); pass null as o for a static field.
     */
    static Object get(Object o, Class<?> c, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Invokes the first declared method with that name, without telling overloads apart; args must
     * fit its parameters after unboxing, and anything the method throws arrives wrapped in
     * InvocationTargetException.
     */
    static Object call(Object o, Class<?> c, String name, Object... args) throws Exception
    {
        for(Method m : c.getDeclaredMethods())
            if(m.getName().equals(name))
            {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        throw new NoSuchMethodException(name);
    }

    /** A straight lap of n strips, 5000 apart, in two segments starting at 0 and 8. */
    static void track(int n)
    {
        // Strip s gets distance s·5000 in the even slot 2s of segmentDistance, and the odd slots
        // stay 0; an all-zero stripAngle keeps the road straight.
        RoadScene.stripCount = n;
        RoadScene.vertices = new short[n * 6];
        RoadScene.segmentDistance = new int[n * 2];
        for(int s = 0; s < n; s++)
            RoadScene.segmentDistance[s * 2] = s * 5000;
        RoadScene.stripAngle = new short[n];
        RoadScene.segmentCount = 2;
        RoadScene.segmentStart = new short[] { 0, 8 };
        RoadScene.roadWidth = 1000;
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
        // The texture size is set before tickAll, so the scales the test reads come from 64 × 32.
        AnimatedSprite.tickAll();
        // baseSize 64: 64 / width 64 across, 64 / height 32 down.
        assertEquals(1, get(s.sprite, ShapeMesh.class, "scaleX"));
        assertEquals(2, get(s.sprite, ShapeMesh.class, "scaleY"));
    }

    @Test
    public void aimWindowIsBoundedSideways() throws Exception
    {
        // Speed and camera angle are fixed, so posY is the only thing that differs between the two
        // sprites.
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
        // With segmentStart {0, 8}, sampled strips 0 and 4 fall in segment 0, and strips 8 and up
        // fall in segment 1.
        RoadScene.stripIndex = new short[] { 0, 4, 8, 12, 16, 20 };
        // One array serves as both colours and the ground colour, so whichever one the code picks,
        // a segment 1 sample starts with the byte 0x22.
        RoadScene.segmentColorA = RoadScene.segmentColorB = RoadScene.segmentGroundColor = new int[] { 0x111111, 0x222222 };
        RoadScene.segmentSideA = RoadScene.segmentSideB = new byte[2];
        call(null, RoadScene.class, "buildSideStrips", 0);
        // colours[sample * 6] is the first byte of the sample's first vertex.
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
        RoadScene.stripAngle[2] = 1000;
        Car car = new Car(2, 0);
        // A heading of 3000, unlike the strip angle of 1000, shows that the spawn heading comes
        // from the road and not from the car.
        car.heading = 3000;
        car.spawnOnGrid(0, true);
        assertEquals(1000, car.displayHeading);
    }

    @Test
    public void chaserModeAtTheBandEdges() throws Exception
    {
        track(24);
        // Each case is {distance, expected aiMode}; slot 2 is strip 1's distance, where 5000 is
        // the value track writes and 700 brings that strip close.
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
        // (byte)150 is stored as -106, so getting 150 back means loadBackdrops reads the byte as
        // unsigned.
        header[16] = (byte)150;
        RoadScene.readPos = 0;
        // Both buffers are supplied before the call because loadBackdrops uses the shared statics.
        GameScreen.imageBytes = new byte[32768];
        SpriteRenderer.rowBuffer = new int[65536];
        RoadScene.loadBackdrops(header, 0, 1);
        assertEquals(150, RoadScene.horizonY);
    }

    /**
     * The corners passed are (0,0), (80000,0), (0,80000) and (80000,80000); a product such as
     * 80000 × 80000 = 6.4e9 is about three times Integer.MAX_VALUE.
     */
    @Test
    public void collisionQuadHoldsAPointFarFromItsCorners()
    {
        // Cross products of coordinates this far apart are past the int range.
        assertTrue(FixedMath.pointInQuad(20000, 32000, 0, 0, 80000, 0, 0, 80000, 80000, 80000));
    }

    @Test
    public void matrixQuarterTurnAboutYKeepsTheYAxis()
    {
        Matrix4 m = new Matrix4();
        m.rotateY(1024);
        // 1024 is a quarter turn on the 4096-per-turn table, so m00 and m22 become cos = 0 and m11
        // stays at 1.0 = 4096; m02 is compared as an absolute value so the test does not depend on
        // the turn's direction.
        assertArrayEquals(new int[] { 0, 4096, 0, 4096 }, new int[] { m.m00, m.m11, m.m22, Math.abs(m.m02) });
    }

    @Test
    public void billboardTiltsDownTowardALowerPoint() throws Exception
    {
        ShapeMesh mesh = new AnimatedSprite(0, -1).sprite;
        mesh.renderSegment(Graphics3D.getInstance(), 0, 0, 0, 1000, 0, -1000);
        // Transform stores its values row-major, so m[2] is row 0, column 2; a turn of θ about Y
        // puts sin θ there.
        float[] m = new float[16];
        ((Transform)get(mesh, ShapeMesh.class, "transform")).get(m);
        // 45 degrees down is a turn of +45 about Y: sin 45 where a rise would give -sin 45.
        assertEquals(0.707f, m[2], 0.01f);
    }

    @Test
    public void enlargedFrameIsDrawnStripByStripWithAndWithoutFiltering() throws Exception
    {
        SpriteRenderer spr = new SpriteRenderer();
        spr.renderMode = 2;
        int[] rows = SpriteRenderer.rowBuffer;
        // Room for 64 pixels: 4 rows of the 16-wide result a strip.
        SpriteRenderer.rowBuffer = new int[64];
        try
        {
            for(boolean filter : new boolean[] { true, false })
            {
                SpriteRenderer.scaleEnabled = filter;
                Image img = Image.createImage(16, 16);
                // All 16 source bytes are 0, so every pixel maps to palette entry 0, the opaque
                // green, whether or not filtering is on.
                call(spr, SpriteRenderer.class, "scaleImage", new byte[16], new int[] { 0xff00ff00 }, 4, 4, 16, 16, img.getGraphics());
                int[] last = new int[16];
                img.getRGB(last, 0, 16, 0, 15, 16, 1);
                assertEquals("filtered " + filter, 0xff00ff00, last[15]);
            }
        }
        finally
        {
            // The shared buffer and the flag are put back so that later tests see them as before.
            SpriteRenderer.rowBuffer = rows;
            SpriteRenderer.scaleEnabled = true;
        }
    }

    @Test
    public void scaledFrameIsDecodedFromItsOwnPixels() throws Exception
    {
        SpriteRenderer spr = new SpriteRenderer();
        spr.renderMode = 1;
        spr.paletteFormat = 0x5602;
        spr.palettes = new int[][] { { 0xff000000, 0xffffffff } };
        spr.widths = spr.heights = spr.scaledWidths = spr.scaledHeights = new short[] { 2, 2 };
        // Frame 0 (offset 0) is all index 0, which is black, and frame 1 (offset 4) is all index
        // 1, which is white; white at element 3 shows that frame 1's own bytes were read.
        spr.pixelData = new byte[] { 0, 0, 0, 0, 1, 1, 1, 1 };
        spr.pixelOffsets = new int[] { 0, 4 };
        GameScreen.scratchBuffer = new byte[64];
        int[] rows = SpriteRenderer.rowBuffer;
        SpriteRenderer.rowBuffer = new int[64];
        try
        {
            assertEquals(0xffffffff, ((int[])call(spr, SpriteRenderer.class, "decodeScaledFrame", 1))[3]);
        }
        finally
        {
            SpriteRenderer.rowBuffer = rows;
        }
    }

    @Test
    public void frameBoundsTakeInAPartLeftOfAndAboveTheFirst()
    {
        SpriteRenderer spr = new SpriteRenderer();
        spr.partCounts = new byte[] { 2 };
        spr.frameStart = new short[] { 0 };
        // Part 0 is module 0 (20 x 20) at 0,0; part 1 is module 1 (5 x 5) at -10,-10.
        spr.frameData = new short[] { 0, 0, 0, 0, 1, -10, -10, 0 };
        spr.widths = spr.heights = new short[] { 20, 5 };
        int[] bounds = new int[4];
        spr.computeFrameBounds(bounds, 0, 0, 0, 0, 0, 0);
        // The expected values are the outer edges: -10 left and top from part 1, and 20 right and
        // bottom from part 0 (0 + 20), because part 1 stops at -5.
        assertArrayEquals(new int[] { -10, -10, 20, 20 }, bounds);
    }

    @Test
    public void partsOfModule128AndUpKeepTheirIndex()
    {
        SpriteRenderer spr = new SpriteRenderer();
        spr.partCounts = new byte[] { 2 };
        spr.frameStart = new short[] { 0 };
        // Two parts of module 130, its index kept sign-extended as loadData reads it.
        spr.frameData = new short[] { (byte)130, 0, 0, 0, (byte)130, 0, 0, 0 };
        // The arrays have 131 entries, so 130 is the last index; index 5 is part 1's x. A
        // sign-extended -126 used as an index would throw, so drawPartFrameAt returning normally
        // is also part of the check.
        spr.widths = spr.heights = new short[131];
        spr.scaledWidths = new short[131];
        spr.scaledWidths[130] = 7;
        spr.shiftX(0, 0, -1);
        assertEquals(7, spr.frameData[5]);
        spr.drawPartFrameAt(Image.createImage(8, 8).getGraphics(), 0, 0, 0, 0, 1);
    }

    @Test
    public void spriteEntryDrawsTheFrameInThePaletteAskedFor() throws Exception
    {
        GameScreen.imageBytes = new byte[32768];
        GameScreen.loadFile("/res/mustang.tex");
        TextureCache entry = TextureCache.create(0, 6, false, false, 241, 241, true, false);
        entry.sprite.loadData(GameScreen.imageBytes, 0);
        Image2D target = new Image2D(Image2D.RGB, 64, 64);
        entry.render(target, 2, 0, false);
        byte[] pixels = (byte[])get(target, Image2D.class, "pixels");
        // Palette 2 paints the body blue (0x2040D0).
        int centre = (32 * 64 + 32) * 3;
        assertArrayEquals(new byte[] { 0x20, 0x40, (byte)0xD0 }, Arrays.copyOfRange(pixels, centre, centre + 3));
    }

    @Test
    public void unitDrawAndShadowLeaveItsPoseAndItsTypeColourAsTheyWere() throws Exception
    {
        UnitModel.vertexBuffers[0] = new VertexBuffer();
        UnitModel.vertexBuffers[0].setDefaultColor(0xff336699);
        UnitModel unit = new UnitModel();
        unit.setEulerPose(100, 200, 0, 300, 0, 0);
        unit.setMirrored(true);
        Transform own = (Transform)get(unit, UnitModel.class, "transform");
        float[] before = new float[16];
        float[] after = new float[16];
        own.get(before);
        unit.draw(Graphics3D.getInstance());
        // The shadow colour 0x99000000 differs from the buffer's 0xff336699, so if drawing the
        // shadow changes the default colour, it has to set it back for the last assertion to pass.
        unit.renderShadow(Graphics3D.getInstance(), 0, 0, 0x99000000);
        own.get(after);
        // A delta of 0 requires the pose matrix to come back bit for bit.
        assertArrayEquals(before, after, 0);
        assertEquals(0xff336699, UnitModel.vertexBuffers[0].getDefaultColor());
    }

    @Test
    public void shadowTurnsAboutTheAxisOfThePose()
    {
        UnitModel.vertexBuffers[0] = new VertexBuffer();
        UnitModel unit = new UnitModel();
        float[][] m = new float[2][16];
        for(int i = 0; i < 2; i++)
        {
            // The two passes differ only in the third argument, 0 and 1024, a quarter turn.
            unit.setAxisPose(0, 0, 0, i * 1024, 1, 0, 0);
            unit.renderShadow(Graphics3D.getInstance(), 0, 0, 0);
            // The test relies on renderShadow leaving its matrix in FixedMath.tempTransform.
            FixedMath.tempTransform.get(m[i]);
        }
        assertFalse(Arrays.equals(m[0], m[1]));
    }
}
