/*
 * MIDlet entry point owning the single GameCanvas: construction loads Assets once and builds the
 * canvas, startApp launches its thread, and destroyApp stops the loop, releases assets and drops
 * the canvas; quit() is the in-game exit.
 */
import javax.microedition.midlet.MIDlet;

public final class NET_Lizard extends MIDlet
{

    static NET_Lizard instance;
    /**
     * 0 means not started or destroyed, 1 active, 2 paused; only 0 lets startApp launch the game
     * thread, so resuming from pause does not start a second one.
     */
    static int appState = 0;
    static GameCanvas game;
    static boolean appRunning = true;

    public NET_Lizard()
    {
        instance = this;
        if(Assets.loader == null)
            Assets.load();
        if(game == null)
            game = new GameCanvas();
    }

    public final void destroyApp(boolean flag)
    {
        if(appRunning)
            try
            {
                game.running = false;
            }
            catch(Exception _ex) { }
        Assets.release();
        try
        {
            game.gameThread = null;
        }
        catch(Exception _ex) { }
        game = null;
        appState = 0;
        notifyDestroyed();
    }

    public final void pauseApp()
    {
        appState = 2;
        notifyPaused();
    }

    public static void quit()
    {
        appRunning = false;
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public final void startApp()
    {
        if(appState == 0)
            game.startThread();
        appState = 1;
        appRunning = true;
    }
}
