/*
 * Acts as the MIDlet entry point. The constructor creates the game canvas, shows it and starts it
 * on its own thread. Pause and resume are passed on to GameScreen. On exit, any URL the menu
 * stored in pendingUrl is handed to the platform before the MIDlet reports that it is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftA33D extends MIDlet
{

   static GloftA33D midlet;
   static GameScreen gameCanvas = null;
   static Display display = null;

    public GloftA33D()
    {
        midlet = this;
        gameCanvas = new GameScreen();
        Display.getDisplay(this).setCurrent(gameCanvas);
        Thread t = new Thread(gameCanvas);
        t.start();
    }

    public final void destroyApp(boolean unconditional)
    {
        if(gameCanvas != null)
        {
            GameScreen.releaseRace();
            // Only strings longer than two characters are opened, and any failure from
            // platformRequest is ignored so that shutdown still finishes.
            if(MenuScreen.pendingUrl != null && MenuScreen.pendingUrl.length() > 2)
                try
                {
                    midlet.platformRequest(MenuScreen.pendingUrl);
                }
                catch(Exception e) { }
        }
        // Clearing the display comes before notifyDestroyed, and the canvas reference is dropped
        // last.
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        gameCanvas = null;
    }

    public final void pauseApp()
    {
        GameScreen.pauseGame();
        notifyPaused();
    }

    public final void startApp()
    {
        display = Display.getDisplay(this);
        display.setCurrent(gameCanvas);
        if(GameScreen.paused)
            GameScreen.resumeGame();
    }
}
