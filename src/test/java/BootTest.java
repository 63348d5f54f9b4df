/*
 * Checks the boot path. The MIDlet, running its own thread, must reach the race screen after
 * showing loading progress. With the thread taken over, boot steps are run by hand to check font
 * glyphs and the loading bar. The resource pack and stream reader are read back value by value,
 * and the sine, cosine and angle tables are checked at fixed angles. Each MIDlet test starts
 * through GameTestSupport.startMidlet, which resets the boot state first.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * The start: the MIDlet boots GameScreen through its loading screen; the pack and stream reader;
 * the math tables it loads.
 */
public class BootTest
{
    @Test
    public void midletBootsThroughTheLoadingScreenOnItsOwnThread() throws Exception
    {
        // With takeOver false the MIDlet's own thread runs the boot, and the loop only watches the
        // static screen state.
        GameTestSupport.startMidlet(false);
        int seen = 0;
        // Polls every 20 ms for at most 1000 rounds, about 20 seconds, until the race screen is
        // up. seen keeps the highest loadProgress observed while the loading screen was showing.
        for(int i = 0; i < 1000 && GameScreen.screen != GameScreen.SCREEN_RACE; i++)
        {
            if(GameScreen.screen == GameScreen.SCREEN_LOADING)
                seen = Math.max(seen, GameScreen.loadProgress);
            Thread.sleep(20);
        }
        assertTrue(GameScreen.booted);
        // Progress above 2 must have been sampled at least once, so the loading screen was really
        // shown and advancing.
        assertTrue("loading progress shown", seen > 2);
        assertEquals(GameScreen.SCREEN_RACE, GameScreen.screen);
        assertNotNull(GameScreen.textFont);
        assertTrue(MenuScreen.active);
        GameTestSupport.stopGameThread();
    }

    @Test(timeout = 20000)
    public void loadingScreenPaintedWhileTheGameThreadBootsDrawsOnlyWithALoadedFont() throws Exception
    {
        // Paints from the test thread while the game thread boots. The test passes if no paint
        // throws before booted turns true, within the 20 second timeout.
        GameTestSupport.startMidlet(false);
        // The host may paint at any moment of a boot step: here as often as it can.
        while(!GameScreen.booted)
            GameTestSupport.paint();
        GameTestSupport.stopGameThread();
    }

    @Test
    public void fontDrawsEachCharacterWithItsOwnGlyph() throws Exception
    {
        GameTestSupport.startMidlet(true);
        // Exactly BOOT_STEPS frames on the test thread, so the font is loaded before drawing.
        GameTestSupport.frames(GameScreen.BOOT_STEPS);
        // Two text entries drawn at the same spot must give different pixels. If every character
        // used one glyph, the two images would match.
        assertFalse(Arrays.equals(drawText(493), drawText(496)));
    }

    static int[] drawText(int id)
    {
        // Filled first so both images start from the same background, and only the text's pixels
        // differ.
        Image img = Image.createImage(40, 20);
        Graphics g = img.getGraphics();
        g.fillRect(0, 0, 40, 20);
        GameScreen.textFont.drawTextEntry(g, id, 0, 0, 0x14);
        int pixels[] = new int[40 * 20];
        img.getRGB(pixels, 0, 40, 0, 0, 40, 20);
        return pixels;
    }

    @Test
    public void loadingScreenDrawsProgressOfCountdownOutOfTotal() throws Exception
    {
        GameTestSupport.startMidlet(true);
        // Steps two frames past the boot, then sets loadProgress by hand and paints at both ends
        // of its range.
        GameTestSupport.frames(GameScreen.BOOT_STEPS + 2);
        GameScreen.loadProgress = 0;
        int empty = barPixels(GameTestSupport.paint());
        GameScreen.loadProgress = GameScreen.LOAD_STEPS;
        int full = barPixels(GameTestSupport.paint());
        // A full bar must add more than 50 white pixels to the sampled row. The margin keeps other
        // white pixels on that row from passing alone.
        assertTrue(full > empty + 50);
    }

    static int barPixels(Image img)
    {
        int w = img.getWidth();
        int row[] = new int[w];
        // Samples one row, 4 pixels below the image's vertical middle, where the bar is expected.
        img.getRGB(row, 0, w, 0, img.getHeight() / 2 + 4, w, 1);
        int n = 0;
        for(int i = 0; i < w; i++)
            if((row[i] & 0xffffff) == 0xffffff)
                n++;
        return n;
    }

    @Test
    public void packEntriesAndStreamValuesReadBackAsWritten() throws Exception
    {
        // A missing pack must give false rather than throw. /pack.bin is where every later read
        // comes from.
        assertFalse(GameScreen.loadResource("/no-such-pack", false));
        assertTrue(GameScreen.loadResource("/pack.bin", true));
        assertArrayEquals(new byte[] { 1, 2, 3 }, GameScreen.readResourceEntry(0, false));
        // An empty entry reads back as a zero-length array, not null.
        assertEquals(0, GameScreen.readResourceEntry(1, false).length);
        // Entry 2 becomes the stream source, with the cache cleared before the first read. Values
        // must be read in written order: int, float, int array, a matrix whose rows differ in
        // length, short array, byte array.
        GameScreen.setStreamData(GameScreen.readResourceEntry(2, false));
        GameScreen.clearDataCache();
        assertEquals(7, GameScreen.readInt());
        assertEquals(1.5f, GameScreen.readFloat(), 0);
        assertArrayEquals(new int[] { 1, -2 }, GameScreen.readIntArray());
        int m[][] = GameScreen.readIntMatrix();
        assertArrayEquals(new int[] { 3 }, m[0]);
        assertArrayEquals(new int[] { 4, 5 }, m[1]);
        assertArrayEquals(new short[] { -1, 300 }, GameScreen.readShortArray());
        assertArrayEquals(new byte[] { 9, 8, 7 }, GameScreen.readByteArray());
        GameScreen.clearBuffer();
    }

    @Test
    public void mathTablesGiveSineCosineAndAngleAtKnownAngles()
    {
        // Tables must be loaded before sin and cos are read. Angles use 4096 per turn and 4096 for
        // 1.0, so 1024 (a quarter turn) gives sin 4096 and 2048 (a half turn) gives cos -4096.
        FixedMath.loadTables();
        assertEquals(0, FixedMath.sin(0));
        assertEquals(4096, FixedMath.sin(1024));
        assertEquals(4096, FixedMath.cos(0));
        assertEquals(-4096, FixedMath.cos(2048));
        // 512 is an eighth turn, and 4096 * sin 45° is about 2896.3, so the table value must be
        // within 2 of it.
        assertEquals(2896, FixedMath.sin(512), 2);
        // angle(x, y) gives the vector's direction: +x is 0, +y is 1024, the diagonal (100, 100)
        // is 512 and -x is 2048, the last two within 2.
        assertEquals(0, FixedMath.angle(100, 0));
        assertEquals(1024, FixedMath.angle(0, 100));
        assertEquals(512, FixedMath.angle(100, 100), 2);
        assertEquals(2048, FixedMath.angle(-100, 0), 2);
    }
}
