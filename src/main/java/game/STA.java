package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.splash.SplashCanvas;
import chess.game.ChessCanvas;

/**
 * Main entry point for the MIDlet.
 */
public class STA extends MIDlet {

    /**
     * Singleton reference to the MIDlet instance.
     */
    public static STA instance;
    /**
     * Reference to the splash/settings canvas instance.
     */
    public static SplashCanvas settings;
    /**
     * Created once on the first startApp and kept, so a later startApp resumes this canvas instead
     * of building a second one.
     */
    private ChessCanvas screen;

    /**
     * Opens the platform browser and triggers exit handling if pending.
     */
    public static void browse(String url)
    {
        try
        {
            // A failed platform request is only logged; the exit check below still runs.
            instance.platformRequest(url);
        } catch (Exception e)
        {
            System.out.println("doBrowse() error:" + e.toString());
        }
        // When an exit is pending, opening the browser also stops the canvas loop.
        if (SplashCanvas.exitPending)
        {
            ChessCanvas.requestStop();
        }
    }

    /**
     * Initializes and starts the main canvas.
     */
    public void startApp() {
        // startApp runs again after a pause, so only the first call creates the canvas and its
        // thread.
        if (screen != null) {
            screen.showNotify();
        } else {
            // Set before the canvas is built, so code running from the canvas can reach the MIDlet
            // through instance.
            instance = this;
            screen = new ChessCanvas();
            Display.getDisplay(this).setCurrent(screen);
            // The canvas is its own Runnable; its loop runs on this thread, not on the lifecycle
            // thread.
            Thread t = new Thread(screen);
            t.start();
        }
    }

    /**
     * Called when the app is paused.
     */
    public void pauseApp() {
        if (screen != null) {
            screen.hideNotify();
        }
    }

    /**
     * Called when the app is destroyed.
     */
    public void destroyApp(boolean unconditional) {
    }
}
