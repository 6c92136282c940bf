/*
 * Stand-in for the trial-session report of the try-and-buy layer, which no registry serves.
 * It counts the ended trial sessions, reports nowhere, and has the overlay restart at the menu.
 */
public class Session
{
    static int ended;

    static void end()
    {
        ended++;
        Overlay.restartPending = true;
    }
}
