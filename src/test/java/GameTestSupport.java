import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the MIDlet in MicroEmulator without a display: the device, the JAD's properties, and the
 * game canvas driven one frame at a time.
 */
final class GameTestSupport
{
    static final Properties jad = new Properties();
    static String requestedUrl;
    static boolean destroyed;
    static GameScreen canvas;

    static void initDevice() throws Exception
    {
        // With no UI, resources come from the test classpath and the device's own platform
        // requests are refused.
        EmulatorContext ctx = new EmulatorContext()
        {
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return GameTestSupport.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // The device must be set before the MIDlet is created, since images and fonts are made
        // through it.
        DeviceFactory.setDevice(DeviceImpl.create(ctx, GameTestSupport.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // This path is relative to the working directory, so the tests must run from the project
        // root.
        try (InputStream in = new FileInputStream("src/main/jad/app.jad"))
        {
            jad.load(in);
        }
        MIDletBridge.setMicroEmulator(new MicroEmulator()
        {
            public RecordStoreManager getRecordStoreManager() { return null; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return jad.getProperty(key); }
            public InputStream getResourceAsStream(String name) { return GameTestSupport.class.getResourceAsStream(name); }
            // The destroyed flag records the exit for MenuTest; it is static and is not reset
            // here.
            public void notifyDestroyed(MIDletContext c) { destroyed = true; }
            public void destroyMIDletContext(MIDletContext c) { }
            // 1 grants every permission check.
            public int checkPermission(String p) { return 1; }
            // The URL is kept so a test can check what exit opened.
            public boolean platformRequest(String url) { requestedUrl = url; return false; }
        });
    }

    /**
     * Starts the real MIDlet; with takeOver its thread is stopped and the test steps the frames.
     */
    static GloftA33D startMidlet(boolean takeOver) throws Exception
    {
        initDevice();
        // These statics outlive a test in the same JVM, so they are reset before each new MIDlet.
        GameScreen.releaseRace();
        GameScreen.booted = false;
        GameScreen.screen = GameScreen.SCREEN_LOADING;
        GameScreen.loadStep = 0;
        GameScreen.keysHeld = 0;
        GloftA33D midlet = new GloftA33D();
        MIDletBridge.setCurrentMIDlet(midlet);
        // The canvas is kept here because stopGameThread nulls gameCanvas.
        canvas = GloftA33D.gameCanvas;
        if(takeOver)
        {
            // The thread is stopped once it runs, and the boot starts again from its first step.
            while(!gameThreadRuns())
                Thread.sleep(5);
            stopGameThread();
            GloftA33D.gameCanvas = canvas;
            // The thread may have advanced the boot before it stopped.
            GameScreen.booted = false;
            GameScreen.screen = GameScreen.SCREEN_LOADING;
            GameScreen.loadStep = 0;
        }
        return midlet;
    }

    /**
     * Ends the MIDlet's game thread and waits for it, so no frame of it runs into the next test.
     */
    static void stopGameThread() throws InterruptedException
    {
        // The wait below ends only when no thread is left in GameScreen.run.
        GloftA33D.gameCanvas = null;
        while(gameThreadRuns())
            Thread.sleep(20);
    }

    static boolean gameThreadRuns()
    {
        // Any thread with GameScreen.run on its stack counts, whatever started it.
        for(StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for(StackTraceElement e : stack)
                if(e.getClassName().equals("GameScreen") && e.getMethodName().equals("run"))
                    return true;
        return false;
    }

    /**
     * Boots and loads the first race, up to its countdown.
     */
    static GloftA33D startRace() throws Exception
    {
        GloftA33D midlet = startMidlet(true);
        // Neither loop asserts; a boot or load that needs more than 400 frames leaves the test to
        // fail later.
        for(int i = 0; i < 400 && !GameScreen.booted; i++)
            frame();
        // A fixed seed makes the race's random choices the same in every run.
        FixedMath.seedRandom(7);
        for(int i = 0; i < 400 && GameScreen.screen != GameScreen.SCREEN_RACE; i++)
            frame();
        return midlet;
    }

    /**
     * Runs the countdown out, so the race is on.
     */
    static void toGreenLight()
    {
        // The extra frame is the one that ends the countdown.
        frames(GameScreen.COUNTDOWN_FRAMES + 1);
    }

    /**
     * Runs frames until the player reaches the strip, with the rival kept alive and the traffic
     * runner kept out of its way.
     */
    static void driveTo(int strip)
    {
        // After 900 frames without reaching the strip, this throws.
        for(int i = 0; i < 900 && GameScreen.playerCar.segment != strip; i++)
        {
            GameScreen.rivalCar.lifetime = 999;
            // The runner is respawned on lane 6 every frame.
            GameScreen.trafficCar.spawnAtLane(6, true);
            frame();
        }
        if(GameScreen.playerCar.segment != strip)
            throw new AssertionError("did not reach strip " + strip);
    }

    static void frame()
    {
        GameScreen.tick();
        paint();
    }

    static void frames(int n)
    {
        for(int i = 0; i < n; i++)
            frame();
    }

    static Image paint()
    {
        // Before the game knows its screen size, 176 x 220 is used.
        Image img = Image.createImage(GameScreen.screenWidth > 0 ? GameScreen.screenWidth : 176, GameScreen.screenHeight > 0 ? GameScreen.screenHeight : 220);
        // Painting goes straight onto an offscreen image rather than through the display.
        canvas.paint(img.getGraphics());
        return img;
    }

    static void press(int keyCode)
    {
        canvas.keyPressed(keyCode);
    }

    static void release(int keyCode)
    {
        canvas.keyReleased(keyCode);
    }

    static void tap(int keyCode)
    {
        // The key is down for exactly one frame.
        press(keyCode);
        frame();
        release(keyCode);
    }
}
