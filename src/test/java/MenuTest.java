/*
 * Exercises the MIDlet lifecycle and the more-games menu through key taps on the canvas. pauseApp
 * must freeze the race on the pause screen, and startApp must resume it. The menu pages between
 * entries and stores the selected page's URL. On exit that URL goes to platformRequest, the MIDlet
 * is destroyed and the player car is gone. Pages whose JAD URL property is DEL are dropped, and
 * one marked NO stays without a link.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Pause, resume and exit through the MIDlet's lifecycle, and the "more games" menu.
 */
public class MenuTest
{
    static final int DOWN = -2;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;

    @Test
    public void pauseAppOpensThePauseMenuAndStartAppResumesTheRace() throws Exception
    {
        GloftA33D midlet = GameTestSupport.startRace();
        GameTestSupport.toGreenLight();
        // The throttle is held for ten frames so the car is moving when paused.
        GameTestSupport.press(-1);
        GameTestSupport.frames(10);
        midlet.pauseApp();
        assertEquals(GameScreen.SCREEN_PAUSE, GameScreen.screen);
        assertTrue(GameScreen.paused);
        // posX must not change over ten paused frames, and must change within three frames after
        // startApp.
        int x = GameScreen.playerCar.posX;
        GameTestSupport.frames(10);
        assertEquals(x, GameScreen.playerCar.posX);
        midlet.startApp();
        assertEquals(GameScreen.SCREEN_RACE, GameScreen.screen);
        assertFalse(GameScreen.paused);
        GameTestSupport.frames(3);
        assertTrue(GameScreen.playerCar.posX != x);
    }

    /** From the race: the soft key, then down to "more games" and fire; the menu loads. */
    static void openMoreGames() throws Exception
    {
        GameTestSupport.startRace();
        // The left soft key opens the pause menu; one DOWN then FIRE picks more games.
        GameTestSupport.tap(SOFT_LEFT);
        assertEquals(GameScreen.SCREEN_PAUSE, GameScreen.screen);
        GameTestSupport.tap(DOWN);
        GameTestSupport.tap(FIRE);
        assertEquals(GameScreen.SCREEN_IGP, GameScreen.screen);
        // loadTotal frames plus two let the menu finish loading, after which its state must be 1.
        GameTestSupport.frames(MenuScreen.loadTotal + 2);
        assertEquals(1, MenuScreen.state);
    }

    @Test
    public void moreGamesPagesAndSelectStoresThePageUrlAndExitOpensIt() throws Exception
    {
        openMoreGames();
        int first = MenuScreen.menuType;
        // RIGHT changes the page, but no URL is stored until FIRE selects it.
        GameTestSupport.tap(RIGHT);
        GameTestSupport.frame();
        assertTrue(MenuScreen.menuType != first);
        assertNull(MenuScreen.pendingUrl);
        GameTestSupport.tap(FIRE);
        assertEquals(MenuScreen.urls[MenuScreen.menuType], MenuScreen.pendingUrl);
        assertTrue(MenuScreen.pendingUrl.startsWith("http://localhost/"));
        // SOFT_LEFT goes back to pause, where DOWN and FIRE now exit. pendingUrl must reach
        // platformRequest, the MIDlet must be destroyed and playerCar must be null.
        GameTestSupport.tap(SOFT_LEFT);
        GameTestSupport.frame();
        assertEquals(GameScreen.SCREEN_PAUSE, GameScreen.screen);
        GameTestSupport.tap(DOWN);
        GameTestSupport.tap(FIRE);
        assertEquals(MenuScreen.pendingUrl, GameTestSupport.requestedUrl);
        assertTrue(GameTestSupport.destroyed);
        assertNull(GameScreen.playerCar);
    }

    @Test
    public void pagesMarkedDelAreLeftOutAndNoShowsWithoutALink() throws Exception
    {
        GameTestSupport.startMidlet(true);
        // The properties are changed before MenuScreen.init so that init reads them.
        GameTestSupport.jad.setProperty("URL-GANG", "DEL");
        GameTestSupport.jad.setProperty("URL-RF07", "NO");
        GameTestSupport.jad.setProperty("URL-WH-SPTM", "DEL");
        MenuScreen.init();
        String types = "";
        for(int i = 0; i < MenuScreen.menuCount; i++)
            types += MenuScreen.menuTypes[i];
        assertFalse(types.contains("1"));
        assertTrue(types.contains("2"));
        assertNull(MenuScreen.urls[2]);
        assertEquals(4, MenuScreen.typeThreeCount);
        assertEquals(1, MenuScreen.itemIndices[0][0]);
    }
}
