/*
 * Stand-in for the trial-session report of the try-and-buy layer, which no registry serves.
 * It counts the ended trial sessions and reports nowhere.
 */
public class Session
{
    static int ended;

    static void end()
    {
        ended++;
    }
}
