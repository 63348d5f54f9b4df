import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

/**
 * The game canvas. run() boots the game, then loads, runs and draws one race after another at the
 * nominal frame time of 66 ms. It also reads the resource packs and byte streams for the other
 * classes, and holds the globals they share.
 */
public final class GameScreen extends Canvas
    implements Runnable
{

    // Screens of the canvas
    static final int SCREEN_LOADING = 0;
    static final int SCREEN_RACE = 1;
    static final int SCREEN_PAUSE = 2;
    static final int SCREEN_RESULT = 3;
    static final int SCREEN_IGP = 4;

    // Keys, as bits of keysHeld and keysPressed
    static final int KEY_LEFT = 1;
    static final int KEY_RIGHT = 2;
    static final int KEY_UP = 4;
    static final int KEY_DOWN = 8;
    static final int KEY_DRIFT = 16;
    static final int KEY_FIRE = 32;
    static final int KEY_SOFT_LEFT = 64;
    static final int KEY_SOFT_RIGHT = 128;

    static final int FRAME_MS = 66;
    static final int RACE_LAPS = 3;
    /**
     * 45 frames at 66 ms is about 3 s.
     */
    static final int COUNTDOWN_FRAMES = 45;
    /**
     * BOOT_STEPS and LOAD_STEPS must match the case counts of bootStep (0..5) and loadStep
     * (0..13), since the progress bar divides by them.
     */
    static final int BOOT_STEPS = 6;
    static final int LOAD_STEPS = 14;

    // Player, rival, traffic runner and pursuer
    static Car playerCar;
    static Car rivalCar;
    static Car trafficCar;
    static Car pursuerCar;
    // The player's car choices; column 2 is the rim palette.
    static int[][] carSpecs = { { 0, 0, 0 } };
    static int[][][] carTable = { { { 0, 0, 0 } } };

    // Race settings
    static int trackIndex;
    static int trackVariant;
    static int carIndex;
    static int tier;
    static int itemValue;
    static int gameMode;
    static int gameMode3;
    static int paletteSelection;
    static int finishLap = 4;
    // The player's place at the start of every race (0 = first); levelIndex carries it on.
    static final int START_PLACE = 3;
    static int levelIndex = START_PLACE;
    static boolean fromMenu;
    static int menuLevel = 1;
    static int raceLevel = 1;
    static boolean metricUnits = true;
    static int maxDisplaySpeed = 250;
    static int platformId;
    static int platformVersion;
    static boolean hasHighlight;
    static int cursorBlink;
    static boolean bonusActive;
    static int hintWidth;
    static int hintHeight;
    static int boostLevel;
    static int pointerY;

    // Race state and the events the cars raise
    static int state;
    static int resultState = 3;
    static int pendingState;
    static int eventTimer;
    static int flashTimer;
    static int flashStage;
    static int messageId;
    static int messageTime;
    static int requestId;
    static int requestTime;
    static int pendingCount;
    static boolean pendingFlag;
    static boolean boosting;
    static boolean needsRedraw;
    static int bumpCount;
    static long shakeTime;
    static long timeStamp;
    static long raceFrames;
    static int frameTime = FRAME_MS;
    static int raceTimer;
    static int raceTime;
    static int pursuitTimer;

    // Camera and the projection values handed to FixedMath
    static int cameraX;
    static int cameraY;
    static int cameraZ;
    static int cameraAngle;
    static int cameraDistance;
    static int nearDistance;
    static int nearHalfWidth;
    static int nearHalfHeight;
    static int halfViewWidth;
    static int halfViewHeight;
    static int forwardX;
    static int forwardY;
    static int forwardZ;
    static int upX;
    static int upY;
    static int upZ;
    static int rightX;
    static int rightY;
    static int rightZ;
    static Camera camera;
    static Transform cameraTransform = new Transform();
    static Background background;

    // Screen and drawing
    static int screenWidth;
    static int screenHeight;
    static int canvasWidth;
    static int canvasHeight;
    static int headerHeight;
    static int viewHeight;
    static int fontHeight;
    static Graphics screenGraphics;
    static Image backgroundImage;
    static Graphics backBuffer;
    static Image dustImage;
    static SpriteRenderer textFont;
    static byte[] textData;
    static short[] textOffsets;
    static byte[] scratchBuffer;
    static byte[] imageBytes;
    static int loadProgress;
    static int leftSoftKeyText = -1;
    static int rightSoftKeyText = -1;

    // Screens, keys and the menu cursor
    static int screen = SCREEN_LOADING;
    static int pausedScreen;
    static boolean paused;
    static boolean booted;
    static int loadStep;
    static int menuCursor;
    static int keysHeld;
    static int keysPressed;
    static int menuKey;
    static byte[] trackData;

    // The open pack and the byte stream
    static byte[] packData;
    static byte[] streamData;
    static int streamPos;

    public GameScreen()
    {
        setFullScreenMode(true);
    }

    public final void run()
    {
        while(GloftA33D.gameCanvas == this)
        {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // This sleeps at least 5 ms even when a frame runs over budget, so other threads still
            // run. For example, an 80 ms tick gives rest -14 and a 5 ms sleep.
            long rest = FRAME_MS - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(rest > 5 ? rest : 5);
            }
            catch(InterruptedException e) { }
        }
    }

    /**
     * One frame: a boot or load step, the race, or the menus.
     */
    static synchronized void tick()
    {
        // tick, pauseGame, resumeGame and releaseRace synchronize on the class, so a pause from
        // the host never lands in the middle of a frame.
        switch(screen)
        {
        case SCREEN_LOADING:
            if(!booted)
                bootStep();
            else
                loadStep();
            break;

        case SCREEN_RACE:
            updateRace();
            break;

        case SCREEN_PAUSE:
            updatePause();
            break;

        case SCREEN_RESULT:
            // Any key on the result screen starts the next race.
            if(keysPressed != 0)
                startRace();
            break;

        case SCREEN_IGP:
            if(MenuScreen.handleKey(menuKey))
                screen = SCREEN_PAUSE;
            break;
        }
        // Press edges last exactly one tick; presses that come between ticks accumulate in the
        // bits until then.
        keysPressed = 0;
        menuKey = 0;
    }

    /**
     * The boot, one step a frame, in the order the loaders need: tables, random seed, CRC table
     * and sprite buffers, texture cache, text and font, screen buffers, and the "more games" menu.
     */
    static void bootStep()
    {
        loadProgress = loadStep + 1;
        switch(loadStep)
        {
        case 0:
            screenWidth = canvasWidth = GloftA33D.gameCanvas.getWidth();
            screenHeight = canvasHeight = GloftA33D.gameCanvas.getHeight();
            headerHeight = 0;
            viewHeight = screenHeight;
            // This is also the height of the nitro gauge in drawHud; on a 320 screen it is 106.
            fontHeight = screenHeight / 3;
            // Near distance, near-plane half extents (x128), half viewport in pixels, and the
            // camera's up vector (4096 = 1.0): the projection values that do not change.
            nearDistance = 10;
            halfViewWidth = screenWidth >> 1;
            halfViewHeight = viewHeight >> 1;
            // 577 / 1000 is tan(30 degrees), half of the 60-degree field of view. With
            // nearDistance 10 this gives 10 * 128 * 577 / 1000 = 738.
            nearHalfWidth = nearDistance * 128 * 577 / 1000;
            // The same aspect ratio as the viewport, in integers; for example, on 240x320 it gives
            // 738 * 160 / 120 = 984.
            nearHalfHeight = nearHalfWidth * halfViewHeight / halfViewWidth;
            upZ = 4096;
            camera = new Camera();
            camera.setPerspective(60.0F, (float)screenWidth / viewHeight, 0.1F, 200.0F);
            background = new Background();
            // Colour clearing is off, so clear(background) in drawRace keeps the 2D backdrop drawn
            // before bindTarget.
            background.setColorClearEnable(false);
            // This buffer starts at 32768 bytes; loadFile enlarges it for larger files.
            imageBytes = new byte[32768];
            FixedMath.loadTables();
            FixedMath.seedRandom((int)System.currentTimeMillis());
            break;

        case 1:
            SpriteRenderer.initCrcTable();
            SpriteRenderer.rowBuffer = new int[65536];
            TextureCache.init();
            break;

        case 2:
            loadResource("/text", true);
            setStreamData(readResourceEntry(0, false));
            textOffsets = readShortArray();
            textData = readByteArray();
            clearBuffer();
            break;

        case 3:
            loadResource("/font", true);
            SpriteRenderer font = new SpriteRenderer();
            font.loadData(readResourceEntry(0, false), 0);
            for(int p = font.paletteCount - 1; p >= 0; p--)
                font.loadPalette(p, 0, -1, -1);
            font.clearPalettes();
            font.updateLineSpacing();
            setStreamData(readResourceEntry(1, false));
            SpriteRenderer.charMap = readByteArray();
            // The loading screen draws with textFont, so it is set only once the font is loaded.
            textFont = font;
            clearBuffer();
            clearDataCache();
            break;

        case 4:
            scratchBuffer = new byte[65536];
            backgroundImage = Image.createImage(screenWidth, screenHeight);
            backBuffer = backgroundImage.getGraphics();
            dustImage = loadImage("/res/dust.png");
            break;

        case 5:
            MenuScreen.init();
            booted = true;
            // This returns without loadStep++ because startRace has just set loadStep to 0;
            // incrementing here would skip load step 0.
            startRace();
            return;
        }
        loadStep++;
    }

    /**
     * Starts loading the next race with the fixed choices: the first city (trackIndex 0), the
     * player's car 0 (carIndex) against rival 1, traffic 13 and the pursuer 12.
     */
    static void startRace()
    {
        // releaseRace sets screen to -1, so the screen assignment below must come after it.
        releaseRace();
        // The gains of the last race are not carried.
        levelIndex = START_PLACE;
        state = 0;
        pendingState = 0;
        loadStep = 0;
        screen = SCREEN_LOADING;
    }

    /**
     * The race load, one step a frame: the track, the road texture, the four cars, the textures,
     * the sprite meshes and the start.
     */
    static void loadStep()
    {
        loadProgress = loadStep + 1;
        switch(loadStep)
        {
        case 0:
            loadResource("/track", true);
            trackData = readResourceEntry(trackIndex, false);
            clearDataCache();
            RoadScene.readPos = 0;
            RoadScene.loadBackdrops(trackData, 4 * trackIndex, 4 * trackIndex + 1);
            break;

        case 1:
            RoadScene.loadTrack(trackData);
            break;

        case 2:
            RoadScene.loadObjects(trackData);
            trackData = null;
            RoadScene.loadSkyTexture(trackIndex);
            break;

        case 3:
            // The player's settings are loaded last: the camera values of the stream are shared.
            rivalCar = loadCar(2, 1);
            break;

        case 4:
            trafficCar = loadCar(3, 13);
            break;

        case 5:
            pursuerCar = loadCar(4, 12);
            break;

        case 6:
            playerCar = loadCar(1, carIndex);
            break;

        case 7:
            TextureCache.resetCursor();
            break;

        case 8:
            // While the batch call returns nonzero, the step repeats next frame; each frame
            // handles a batch of 8, so no single frame stalls.
            if(TextureCache.loadResourceBatch(8) != 0)
                return;
            TextureCache.resetCursor();
            break;

        case 9:
            if(TextureCache.loadBatch(8) != 0)
                return;
            TextureCache.resetCursor();
            break;

        case 10:
            if(TextureCache.processEntries(8) != 0)
                return;
            break;

        case 11:
            AnimatedSprite.tickAll();
            break;

        case 12:
            // Cars are placed only after all four are loaded and the textures are processed.
            playerCar.placeAtStart();
            rivalCar.placeAtStart();
            trafficCar.placeAtStart();
            pursuerCar.placeAtStart();
            break;

        case 13:
            gameMode = 22;
            state = 1;
            raceTimer = COUNTDOWN_FRAMES;
            raceTime = 0;
            pursuitTimer = 0;
            messageTime = requestTime = eventTimer = flashTimer = 0;
            updateCamera();
            screen = SCREEN_RACE;
            // This also returns without loadStep++, leaving loadStep at 13 with the screen already
            // switched to the race.
            return;
        }
        loadStep++;
    }

    static Car loadCar(int carType, int index)
    {
        Car car = new Car(carType, index);
        loadResource("/cars", true);
        car.loadSettings(readResourceEntry(carType - 1, false));
        car.setup();
        loadResource("/mesh5", true);
        car.loadModels();
        loadResource("/meshprop", true);
        car.preload();
        clearDataCache();
        car.createEffects();
        return car;
    }

    /**
     * Releases what the last race holds. Also called on exit.
     */
    static synchronized void releaseRace()
    {
        if(playerCar == null)
            return;
        Car cars[] = { playerCar, rivalCar, trafficCar, pursuerCar };
        for(int i = 0; i < cars.length; i++)
        {
            // Every effect slot is checked, since a car may lack any of them.
            Effect effects[] = { cars[i].brakeSkid, cars[i].nitroSkid, cars[i].tireSmoke[0], cars[i].tireSmoke[1], cars[i].dustTrail[0], cars[i].dustTrail[1], cars[i].sparkTrail[0], cars[i].sparkTrail[1] };
            for(int e = 0; e < effects.length; e++)
                if(effects[e] != null)
                    effects[e].release();
        }
        RoadScene.releaseResources();
        TextureCache.clearAll();
        playerCar = rivalCar = trafficCar = pursuerCar = null;
        gameMode = 0;
        // No case in tick or paint matches -1, so nothing updates or draws until a caller sets the
        // screen.
        screen = -1;
    }

    /**
     * The race frame: the countdown (state 1), the race (2) and its run-out (3), then the camera
     * and the view.
     */
    static void updateRace()
    {
        raceFrames++;
        if((keysPressed & (KEY_SOFT_LEFT | KEY_SOFT_RIGHT)) != 0)
        {
            // The player's own pause is not undone when the host resumes the app.
            pauseGame();
            paused = false;
            return;
        }
        if(state == 1)
        {
            // Holding the throttle on the grid revs the engine, which shakes the car.
            bumpCount = (keysHeld & KEY_UP) != 0 ? Math.min(bumpCount + 2000, 16000) : bumpCount >> 1;
            // The countdown shows raceTimer / 15 + 1: 45 shows 4 for the first drawn frame, 44..30
            // show 3, 29..15 show 2 and 14..1 show 1, so each number lasts 15 frames, about 1 s.
            if(--raceTimer <= 0)
            {
                state = 2;
                requestState(502, 15);
            }
        } else
        {
            if(state == 2)
            {
                // Race time adds the nominal frame time, not the wall clock, so slow frames do not
                // lengthen the reported time.
                raceTime += frameTime;
                steerPlayer();
            } else
            {
                // In the run-out the keys no longer drive, and the player car is braked with flag
                // 8.
                playerCar.clearFlag(-1);
                playerCar.setFlag(8);
            }
            // The player goes last, so the drift hint each car writes is the player's.
            Car cars[] = { rivalCar, trafficCar, pursuerCar, playerCar };
            for(int i = 0; i < cars.length; i++)
                if(cars[i].active)
                {
                    cars[i].updatePhysics();
                    cars[i].updateDrive();
                    cars[i].updateMovement();
                    cars[i].updateEffects();
                }
            updateField();
        }
        if(messageTime > 0)
            messageTime--;
        if(requestTime > 0)
            requestTime--;
        if(eventTimer > 0)
            eventTimer--;
        if(flashTimer > 0)
        {
            flashTimer--;
            flashStage++;
        }
        updateCamera();
    }

    /**
     * The keys set and clear the player's flags: 1 left, 2 right, 4 throttle (a latch), 8 brake,
     * 64 reverse once stopped, 16 drift, and 32 nitro for one update per press.
     */
    static void steerPlayer()
    {
        Car car = playerCar;
        setFlag(car, 1, (keysHeld & KEY_LEFT) != 0);
        setFlag(car, 2, (keysHeld & KEY_RIGHT) != 0);
        // Throttle is set only on a press and is never cleared here.
        if((keysPressed & KEY_UP) != 0)
            car.setFlag(4);
        boolean down = (keysHeld & KEY_DOWN) != 0;
        // Once reversing, the car stays in reverse while the key is held, whatever its speed;
        // otherwise down brakes.
        boolean reversing = down && (car.speed <= 0 || car.hasFlag(64));
        setFlag(car, 8, down && !reversing);
        setFlag(car, 64, reversing);
        setFlag(car, 16, (keysHeld & KEY_DRIFT) != 0);
        setFlag(car, 32, (keysPressed & KEY_FIRE) != 0);
    }

    static void setFlag(Car car, int flag, boolean on)
    {
        if(on)
            car.setFlag(flag);
        else
            car.clearFlag(flag);
    }

    /**
     * After the cars moved: race positions, the finish, wrecked cars back in play, the traffic
     * runner recycled and the pursuer sent in.
     */
    static void updateField()
    {
        Car player = playerCar;
        // The rival stands for the next car in the field: passing it gains a place.
        if(rivalCar.active && player.gridSlot > 0 && player.lapPosition > rivalCar.lapPosition + 10)
        {
            // levelIndex carries the place: a respawned player takes it back.
            levelIndex = --player.gridSlot;
            rivalCar.spawnOnGrid(player.gridSlot > 0 ? player.gridSlot - 1 : 0, player.gridSlot > 0);
        }
        // pendingState is cleared a few lines below every frame, so a finish request by
        // resultState counts only in the update that follows it.
        if(state == 2 && (player.lapCount >= RACE_LAPS || pendingState == resultState))
        {
            // On a requested finish, a player behind the rival takes the rival's slot.
            if(pendingState == resultState && player.gridSlot > rivalCar.gridSlot)
                levelIndex = player.gridSlot = rivalCar.gridSlot;
            state = 3;
            raceTimer = 30;
            requestState(507, 30);
        }
        pendingState = 0;
        if(state == 3 && --raceTimer <= 0)
        {
            screen = SCREEN_RESULT;
            return;
        }
        if(!player.active)
        {
            RoadScene.setPosition(player.segment);
            player.spawnAtSegment(player.segment);
        }
        if(!rivalCar.active && state == 2)
            rivalCar.spawnOnGrid(player.gridSlot > 0 ? player.gridSlot - 1 : 0, player.gridSlot > 0);
        // && binds tighter than ||: traffic is recycled when inactive, or when it is behind the
        // player (the forward distance from it to the player is the shorter one) and more than
        // 2000 away.
        if(!trafficCar.active || RoadScene.stripDistance(trafficCar.segment, player.segment) < RoadScene.stripDistance(player.segment, trafficCar.segment) && RoadScene.minStripDistance(trafficCar.segment, player.segment) > 2000)
            trafficCar.spawnAtLane(6, true);
        // The pursuer comes in when the player speeds in the top zones, at most once in 100
        // frames: from behind, or every other time as a roadblock ahead.
        if(!pursuerCar.active && state == 2)
        {
            // The timer counts only while the pursuer is out and the race runs; 100 frames is
            // about 6.6 s. spawnOffset gets values in steps of 6, starting at 2.
            if(++pursuitTimer > 100 && player.speedZone >= 3)
            {
                pursuitTimer = 0;
                if((raceFrames & 1) == 0)
                    pursuerCar.spawnAhead();
                else
                    pursuerCar.spawnOffset(FixedMath.randomBetween(0, 2) * 6 + 2);
            }
        }
    }

    /**
     * The chase camera sits behind the player and looks along its heading, further back at
     * speed. It also sets the projection values that RoadScene and Effect hand to FixedMath.
     */
    static void updateCamera()
    {
        Car car = playerCar;
        cameraAngle = FixedMath.interpolateAngle(cameraAngle, car.displayHeading, 50);
        if(screen == SCREEN_LOADING)
            cameraAngle = car.displayHeading;
        // This guards the division below against a zero or negative top speed.
        int top = car.topSpeedScaled > 0 ? car.topSpeedScaled : 1;
        // Speed is clamped to 0..top, so reversing keeps the camera at its minimum distance and
        // cameraDistance never passes the maximum.
        int speed = Math.max(0, Math.min(car.speed, top));
        cameraDistance = Car.cameraDistanceMin + (Car.cameraDistanceMax - Car.cameraDistanceMin) * speed / top;
        // For example, a cameraDistance of 400 at heading 0 (cos 4096) puts the camera 1000 units
        // behind posX.
        int back = 600 + cameraDistance;
        int cos = FixedMath.cos(cameraAngle);
        int sin = FixedMath.sin(cameraAngle);
        cameraX = car.posX - (back * cos >> 12);
        cameraY = car.posY - (back * sin >> 12);
        cameraZ = car.posZ + 250;
        // Forward and right vectors, 4096 = 1.0; the up vector is set at the boot.
        forwardX = cos;
        forwardY = sin;
        rightX = sin;
        rightY = -cos;
        float s = Config.unitScale;
        cameraTransform.setIdentity();
        cameraTransform.postTranslate(cameraX / s, cameraY / s, cameraZ / s);
        // Angles run 4096 to a turn. The -90 and the 90-degree X rotation turn the M3G camera
        // (looking down -Z, +Y up) to look along the heading with +Z up. For example, heading 1024
        // becomes 90 - 90 = 0 degrees about Z.
        cameraTransform.postRotate(cameraAngle * 360 / 4096 - 90, 0.0F, 0.0F, 1.0F);
        cameraTransform.postRotate(90.0F, 1.0F, 0.0F, 0.0F);
        RoadScene.setPosition(car.segment);
        RoadScene.setTilt(cameraAngle);
        RoadScene.updateTurn();
    }

    static void updatePause()
    {
        int count = MenuScreen.active ? 3 : 2;
        if((keysPressed & KEY_UP) != 0)
            menuCursor = (menuCursor + count - 1) % count;
        if((keysPressed & KEY_DOWN) != 0)
            menuCursor = (menuCursor + 1) % count;
        if((keysPressed & KEY_SOFT_LEFT) != 0)
        {
            resumeGame();
            return;
        }
        if((keysPressed & (KEY_FIRE | KEY_SOFT_RIGHT)) == 0)
            return;
        // With two entries, cursor 1 maps to entry 2 (exit), skipping entry 1; text ids are 489 +
        // entry.
        int entry = count == 3 ? menuCursor : menuCursor * 2;
        if(entry == 0)
            resumeGame();
        else
        if(entry == 1)
        {
            MenuScreen.enter(null, 0);
            screen = SCREEN_IGP;
        } else
            GloftA33D.midlet.destroyApp(true);
    }

    /**
     * Halts the race and shows the pause menu. The host calls it on pauseApp. Loading is not
     * paused: the menus share the resource reader with it.
     */
    static synchronized void pauseGame()
    {
        // Pausing twice would overwrite pausedScreen with SCREEN_PAUSE; this guard prevents it.
        if(screen != SCREEN_RACE && screen != SCREEN_RESULT)
            return;
        pausedScreen = screen;
        screen = SCREEN_PAUSE;
        menuCursor = 0;
        paused = true;
        // Held keys are dropped because their releases may never arrive while paused.
        keysHeld = 0;
        if(playerCar != null)
            gameMode = 0;
    }

    /**
     * Brings the paused game back.
     */
    static synchronized void resumeGame()
    {
        paused = false;
        screen = pausedScreen;
        if(playerCar != null)
            gameMode = 22;
    }

    /**
     * Shows text id for a number of frames; the cars raise these.
     */
    static void requestState(int textId, int frames)
    {
        requestId = textId;
        requestTime = frames;
    }

    /**
     * Numbered race events: rams (1, 2), hits (3, 4), wrecks (5, 6, 7, 25), landing (17) and the
     * bonus items (19 to 23). The game has no sound, so only the items act here: the nitro items
     * refill nitro by their priority, and the police badge calls off the pursuer.
     */
    static void applyStage(int event)
    {
        switch(event)
        {
        case 19:
        case 20:
        case 22:
        case 23:
            playerCar.addNitro(event == 19 ? 100000 : event == 20 ? 200000 : event == 22 ? 300000 : 500000);
            requestState(505, 25);
            break;

        case 21:
            pursuerCar.active = false;
            requestState(506, 25);
            break;
        }
    }

    /**
     * Drops the queued messages before a takedown message.
     */
    static void flushPending()
    {
        pendingCount = 0;
        pendingFlag = false;
        requestTime = 0;
    }

    protected final void keyPressed(int keyCode)
    {
        int key = keyBit(keyCode);
        keysHeld |= key;
        keysPressed |= key;
        // Fire and the right soft key give the same menu code.
        menuKey = key == KEY_UP ? 21 : key == KEY_DOWN ? 32 : key == KEY_LEFT ? 23 : key == KEY_RIGHT ? 24 : key == KEY_FIRE || key == KEY_SOFT_RIGHT ? 25 : key == KEY_SOFT_LEFT ? 26 : 0;
    }

    protected final void keyReleased(int keyCode)
    {
        keysHeld &= ~keyBit(keyCode);
    }

    /**
     * Arrows or 2, 4, 6, 8 drive, 5 or fire is nitro, 0, 1 or 3 drift, and the soft keys pause.
     */
    final int keyBit(int keyCode)
    {
        switch(keyCode)
        {
        // Soft key codes are device-specific; these are the two this canvas reads.
        case -6:
            return KEY_SOFT_LEFT;
        case -7:
            return KEY_SOFT_RIGHT;
        // The number keys are checked before game actions, so 0, 1 and 3 drift even on phones that
        // give them a game action.
        case KEY_NUM0:
        case KEY_NUM1:
        case KEY_NUM3:
            return KEY_DRIFT;
        case KEY_NUM4:
            return KEY_LEFT;
        case KEY_NUM6:
            return KEY_RIGHT;
        case KEY_NUM2:
            return KEY_UP;
        case KEY_NUM8:
            return KEY_DOWN;
        case KEY_NUM5:
            return KEY_FIRE;
        }
        switch(getGameAction(keyCode))
        {
        case LEFT:
            return KEY_LEFT;
        case RIGHT:
            return KEY_RIGHT;
        case UP:
            return KEY_UP;
        case DOWN:
            return KEY_DOWN;
        case FIRE:
            return KEY_FIRE;
        }
        // An unmapped key sets and clears no bit.
        return 0;
    }

    protected final void paint(Graphics g)
    {
        screenGraphics = g;
        g.setClip(0, 0, screenWidth, screenHeight);
        switch(screen)
        {
        case SCREEN_LOADING:
            drawLoading(booted ? LOAD_STEPS : BOOT_STEPS, false, false);
            break;

        case SCREEN_RACE:
            drawRace(g);
            break;

        case SCREEN_PAUSE:
            drawPause(g);
            break;

        case SCREEN_RESULT:
            drawResult(g);
            break;

        case SCREEN_IGP:
            MenuScreen.paint(g);
            break;
        }
    }

    /**
     * The loading screen: loadProgress steps done out of total.
     */
    static void drawLoading(int total, boolean b1, boolean b2)
    {
        Graphics g = screenGraphics;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int w = screenWidth * 2 / 3;
        int x = (screenWidth - w) >> 1;
        int y = screenHeight >> 1;
        if(textFont != null)
            textFont.drawTextEntry(g, 503, screenWidth >> 1, y - 8, 0x21);
        g.setColor(0xffffff);
        g.drawRect(x, y, w, 8);
        // The fill is clamped to 0..w and inset so it stays inside the border. For example, w 160
        // at step 7 of 14 gives done 80 and a 77-pixel fill; at the full 160, the fill ends at x +
        // 159.
        int done = total > 0 ? w * Math.max(0, Math.min(loadProgress, total)) / total : 0;
        g.fillRect(x + 2, y + 2, Math.max(0, done - 3), 5);
    }

    /**
     * The soft key labels, as text ids; -1 draws none.
     */
    static void drawSoftKeys()
    {
        Graphics g = screenGraphics;
        if(leftSoftKeyText >= 0)
            textFont.drawTextEntry(g, leftSoftKeyText, 2, screenHeight - 2, 0x24);
        if(rightSoftKeyText >= 0)
            textFont.drawTextEntry(g, rightSoftKeyText, screenWidth - 2, screenHeight - 2, 0x28);
    }

    static void drawRace(Graphics g)
    {
        if(playerCar == null)
            return;
        RoadScene.renderBackdrop(g, null, cameraAngle, 0, false);
        Graphics3D g3d = Graphics3D.getInstance();
        Car cars[] = { playerCar, rivalCar, trafficCar, pursuerCar };
        g3d.bindTarget(g);
        try
        {
            g3d.setViewport(0, headerHeight, screenWidth, viewHeight);
            // Only the depth buffer is cleared here (see the Background setup at the boot).
            g3d.clear(background);
            g3d.setCamera(camera, cameraTransform);
            RoadScene.renderRoad(g3d, 0);
            playerCar.renderSkidMarks(g3d);
            for(int i = 0; i < cars.length; i++)
                if(cars[i].active)
                {
                    cars[i].render(g3d);
                    if(cars[i].sparkSprite != null)
                        cars[i].renderLights(g3d);
                }
            RoadScene.renderRoad(g3d, 1);
        }
        finally
        {
            // The target is released even when rendering throws; a Graphics3D left bound would
            // make the next bindTarget fail.
            g3d.releaseTarget();
        }
        // The dust trails are drawn after the target is released; Config says dust trails are
        // drawn in 2D.
        for(int i = 0; i < 2; i++)
            if(playerCar.dustTrail[i] != null)
                playerCar.dustTrail[i].render(g3d);
        drawHud(g);
    }

    /**
     * Speed, lap and position at the top, the nitro gauge at the left, and the messages.
     */
    static void drawHud(Graphics g)
    {
        Car car = playerCar;
        int line = textFont.getLineSpacing() + 10;
        drawNumber(g, car.displaySpeed, 4, 4, 0x14);
        textFont.drawTextEntry(g, metricUnits ? 494 : 495, 4, 4 + line, 0x14);
        textFont.drawTextEntry(g, 493, screenWidth - 24, 4, 0x18);
        // The lap shown is clamped to 1..RACE_LAPS, so lapCount 3 at the finish still shows 3.
        drawNumber(g, Math.min(Math.max(car.lapCount + 1, 1), RACE_LAPS), screenWidth - 4, 4, 0x18);
        textFont.drawTextEntry(g, 496, screenWidth - 24, 4 + line, 0x18);
        drawNumber(g, car.gridSlot + 1, screenWidth - 4, 4 + line, 0x18);
        int y = screenHeight - 8 - fontHeight;
        g.setColor(0xffffff);
        g.drawRect(4, y, 6, fontHeight);
        // The bar blinks with a 2-frame period while nitroFlash is positive.
        g.setColor(car.nitroFlash > 0 && (raceFrames & 2) != 0 ? 0xffffff : 0x3060ff);
        g.fillRect(5, y + fontHeight - car.nitroHud, 5, car.nitroHud);
        g.setColor(0xffff00);
        g.drawLine(4, y + fontHeight - car.nitroGauge, 10, y + fontHeight - car.nitroGauge);
        textFont.drawTextEntry(g, 497, 4, y - 2, 0x24);
        int mid = screenHeight >> 1;
        if(state == 1)
            drawNumber(g, raceTimer / 15 + 1, screenWidth >> 1, mid, 3);
        if(requestTime > 0)
            textFont.drawTextEntry(g, requestId, screenWidth >> 1, mid - line, 3);
        if(messageTime > 0)
            textFont.drawTextEntry(g, messageId, screenWidth >> 1, mid, 3);
        if(boosting)
            textFont.drawTextEntry(g, 504, screenWidth >> 1, mid + line, 3);
        // The bars show for 4 frames out of every 8, and their colour switches every 8 frames.
        if(flashTimer > 0 && (flashStage & 4) == 0)
        {
            g.setColor((flashStage & 8) == 0 ? 0xff0000 : 0x0000ff);
            g.fillRect(0, 0, screenWidth, 6);
            g.fillRect(0, screenHeight - 6, screenWidth, 6);
        }
    }

    static void drawNumber(Graphics g, int value, int x, int y, int anchor)
    {
        textFont.drawTextBytesAt(g, Integer.toString(value).getBytes(), x, y, anchor);
    }

    static void drawPause(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int line = textFont.getLineSpacing() + 12;
        int y = screenHeight / 3;
        textFont.drawTextEntry(g, 492, screenWidth >> 1, y, 3);
        int count = MenuScreen.active ? 3 : 2;
        for(int i = 0; i < count; i++)
        {
            int entry = count == 3 ? i : i * 2;
            int ey = y + line * (i + 2);
            if(i == menuCursor)
            {
                g.setColor(0x3060ff);
                g.fillRect(8, ey - (line >> 1), screenWidth - 16, line - 2);
            }
            textFont.drawTextEntry(g, 489 + entry, screenWidth >> 1, ey, 3);
        }
        leftSoftKeyText = 322;
        rightSoftKeyText = 323;
        drawSoftKeys();
    }

    static void drawResult(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int line = textFont.getLineSpacing() + 12;
        int x = screenWidth >> 1;
        int y = screenHeight / 4;
        textFont.drawTextEntry(g, 498, x, y, 3);
        textFont.drawTextEntry(g, 499, x, y + line * 2, 3);
        drawNumber(g, playerCar.gridSlot + 1, x, y + line * 3, 3);
        textFont.drawTextEntry(g, 500, x, y + line * 4, 3);
        int t = raceTime / 10;
        // t is in hundredths of a second. For example, raceTime 83450 gives t 8345, shown as
        // "1:23.45".
        String time = t / 6000 + ":" + (t / 1000 % 6) + (t / 100 % 10) + "." + (t / 10 % 10) + (t % 10);
        textFont.drawTextBytesAt(g, time.getBytes(), x, y + line * 5, 3);
        textFont.drawTextEntry(g, 501, x, y + line * 7, 3);
    }

    // Resources

    static byte[] readAll(String name) throws IOException
    {
        InputStream in = GameScreen.class.getResourceAsStream(name);
        if(in == null)
            throw new IOException(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte buffer[] = new byte[4096];
        try
        {
            // The loop stops at the end of the stream, where read returns -1.
            for(int n; (n = in.read(buffer)) > 0;)
                out.write(buffer, 0, n);
        }
        finally
        {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * Opens a pack: a little-endian u16 count of offsets, the u32 offsets, then the entries.
     * Returns whether it exists. The whole pack is kept until clearDataCache.
     */
    static boolean loadResource(String name, boolean cache)
    {
        // The old pack is dropped before the read; if the read fails, packData stays null and the
        // method returns false.
        clearDataCache();
        try
        {
            packData = readAll(name);
            return true;
        }
        catch(IOException e)
        {
            return false;
        }
    }

    /**
     * Entry i of the open pack as a new array of its exact length.
     */
    static byte[] readResourceEntry(int i, boolean b)
    {
        // Offsets are counted from the end of the offset table, and entry i runs from offset i to
        // offset i + 1, so a table of n offsets holds n - 1 entries. For example, with a count of
        // 3 the base is 2 + 12 = 14, and offsets 0, 100, 250 make entry 0 bytes 14..113 (100 long)
        // and entry 1 bytes 114..263.
        int base = 2 + 4 * ((packData[0] & 0xff) | (packData[1] & 0xff) << 8);
        int from = base + readInt(packData, 2 + 4 * i);
        byte entry[] = new byte[base + readInt(packData, 6 + 4 * i) - from];
        System.arraycopy(packData, from, entry, 0, entry.length);
        return entry;
    }

    static void clearDataCache()
    {
        packData = null;
    }

    /**
     * Reads a whole file into imageBytes, which grows when the file is larger.
     */
    static void loadFile(String name)
    {
        try
        {
            byte data[] = readAll(name);
            // The buffer only grows, so bytes past this file's length may be left from an earlier
            // file. On a read failure imageBytes is left unchanged.
            if(data.length > imageBytes.length)
                imageBytes = new byte[data.length];
            System.arraycopy(data, 0, imageBytes, 0, data.length);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    static Image loadImage(String name)
    {
        try
        {
            return Image.createImage(name);
        }
        catch(IOException e)
        {
            // A missing image gives null, so dustImage may be null.
            return null;
        }
    }

    static int readInt(byte data[], int at)
    {
        // The top byte needs no mask: its sign extension is shifted out past bit 31.
        return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | data[at + 3] << 24;
    }

    // The little-endian stream: ints, floats, and arrays with a u16 count.

    static void setStreamData(byte data[])
    {
        streamData = data;
        streamPos = 0;
    }

    static void clearBuffer()
    {
        streamData = null;
    }

    static int readInt()
    {
        // There is no bounds check: reading past the data throws ArrayIndexOutOfBoundsException.
        streamPos += 4;
        return readInt(streamData, streamPos - 4);
    }

    static float readFloat()
    {
        return Float.intBitsToFloat(readInt());
    }

    static int readCount()
    {
        streamPos += 2;
        // The count is an unsigned 16-bit value, 0..65535.
        return (streamData[streamPos - 2] & 0xff) | (streamData[streamPos - 1] & 0xff) << 8;
    }

    static int[] readIntArray()
    {
        int values[] = new int[readCount()];
        for(int i = 0; i < values.length; i++)
            values[i] = readInt();
        return values;
    }

    static int[][] readIntMatrix()
    {
        int rows[][] = new int[readCount()][];
        for(int i = 0; i < rows.length; i++)
            rows[i] = readIntArray();
        return rows;
    }

    static short[] readShortArray()
    {
        short values[] = new short[readCount()];
        for(int i = 0; i < values.length; i++, streamPos += 2)
            values[i] = (short)((streamData[streamPos] & 0xff) | streamData[streamPos + 1] << 8);
        return values;
    }

    static byte[] readByteArray()
    {
        byte values[] = new byte[readCount()];
        System.arraycopy(streamData, streamPos, values, 0, values.length);
        streamPos += values.length;
        return values;
    }
}
