/**
 * Starts NET_Lizard once per test JVM in MicroEmulator's headless phone and drives it as a user
 * would, through the canvas' key callbacks.
 */
public class Phone
{
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56, KEY_POUND = 35;

    static synchronized GameCanvas start() throws Exception
    {
        if(NET_Lizard.game == null)
        {
            new Thread() {
                public void run()
                {
                    org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "NET_Lizard"});
                }
            }.start();
            waitFor(new Condition() {
                public boolean holds()
                {
                    return NET_Lizard.game != null && NET_Lizard.game.state == -1 && NET_Lizard.game.labels != null;
                }
            }, 20000);
            // The title prompt waits for 5.
            waitFor(new Condition() {
                public boolean holds() throws Exception
                {
                    press(KEY_5);
                    return game().state == 0 && game().menu != null && game().menu.screenId == "st0";
                }
            }, 20000);
        }
        return game();
    }

    static GameCanvas game()
    {
        return NET_Lizard.game;
    }

    static void press(int key) throws Exception
    {
        game().keyPressed(key);
        Thread.sleep(120);
        game().keyReleased(key);
        Thread.sleep(250);
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition c, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while(!c.holds())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }
}
