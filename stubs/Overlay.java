/*
 * Stand-in for the try-and-buy overlay around the game, which no registry serves.
 * It answers "not bought": resolveDialog keeps the game in demo mode. Nothing outside the tests
 * may set bought. After a trial session ends (Session.end) it restarts the game at the main menu.
 */
public class Overlay
{
    static boolean pointerSupported;
    /** Set by tests only, to try the full version. */
    static boolean bought;
    static boolean restartPending;

    static void init(GameCanvas game, TextFont font)
    {
    }

    static boolean resolveDialog(boolean demo)
    {
        return !bought;
    }

    static boolean shouldExit()
    {
        return false;
    }

    static String getHint()
    {
        return null;
    }

    static boolean isAudioEnabled()
    {
        return false;
    }

    static boolean checkRestart(boolean idleInMenu)
    {
        boolean restart = restartPending;
        restartPending = false;
        return restart;
    }

    static boolean isBusy()
    {
        return false;
    }

    static boolean handleFrame()
    {
        return false;
    }
}
