/*
 * Stand-in for the try-and-buy overlay around the game, which no registry serves.
 * It answers "not bought": resolveDialog keeps the game in demo mode. Nothing outside the tests
 * may set bought.
 */
public class Overlay
{
    static boolean pointerSupported;
    /** Set by tests only, to try the full version. */
    static boolean bought;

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
        return false;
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
