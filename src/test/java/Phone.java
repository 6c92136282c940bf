/**
 * Starts NET_Lizard once per test JVM in MicroEmulator's headless phone and drives it as a user
 * would, through the canvas' key callbacks.
 */
public class Phone
{
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56, KEY_POUND = 35;

    // MicroEmulator's arguments; a test may add "--rms file" before the first start.
    static String[] arguments = {"--appclassloader", "system", "NET_Lizard"};

    static synchronized GameCanvas start() throws Exception
    {
        if(NET_Lizard.game == null)
        {
            new Thread() {
                public void run()
                {
                    org.microemu.app.Headless.main(arguments);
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
                    // No game loop takes keys yet, so this press does not wait for it.
                    game().keyPressed(KEY_5);
                    Thread.sleep(120);
                    game().keyReleased(KEY_5);
                    Thread.sleep(250);
                    return game().state == 0 && game().menu != null && game().menu.screenId == "st0";
                }
            }, 20000);
            firstMenu = game().menu.menuId;
            waitFor(new Condition() {
                public boolean holds()
                {
                    return game().currentTime != 0;
                }
            }, 10000);
            // The sound question (group 0) is answered with its default, "No".
            waitFor(new Condition() {
                public boolean holds() throws Exception
                {
                    if(game().menu.menuId == 0)
                        press(KEY_5);
                    return game().menu.menuId == 1;
                }
            }, 10000);
        }
        return game();
    }

    // The group the main menu opened on.
    static int firstMenu;

    /**
     * From the main menu: "New game", yes, the level's intro text, then the title of the loading
     * screen, each with 5, until play (state 1) begins.
     */
    static GameCanvas newGame() throws Exception
    {
        final GameCanvas g = start();
        waitFor(new Condition() {
            public boolean holds()
            {
                return g.state == 0 && g.menu != null && g.menu.menuId == 1 && g.currentTime != 0;
            }
        }, 20000);
        waitFor(new Condition() {
            public boolean holds() throws Exception
            {
                if(g.menu.menuId == 1)
                    press(g.menu.selected != 0 ? KEY_2 : KEY_5);
                return g.menu.menuId == 7;
            }
        }, 10000);
        while(g.menu.selected != 1)
            press(KEY_2);
        pressFiveUntilPlay();
        return g;
    }

    /**
     * Presses 5 through the intro text and the loading screen's title until play begins.
     */
    static void pressFiveUntilPlay() throws Exception
    {
        waitFor(new Condition() {
            public boolean holds() throws Exception
            {
                if(game().state != 1)
                    press(KEY_5);
                return game().state == 1 && !game().failed;
            }
        }, 30000);
    }

    /**
     * Opens the credits and types a key code there: '#', digit three times, 5.
     */
    static void typeCodeOnCredits(int digit) throws Exception
    {
        selectEntry(8);
        press(KEY_5);
        waitForMenu("st0", 30);
        int[] code = {KEY_POUND, digit, digit, digit, KEY_5};
        for(int i = 0; i < code.length; i++)
            press(code[i]);
        waitForMenu("st0", 1);
    }

    /**
     * Moves the highlight down with 8, or else up with 2, until it rests on entry index.
     */
    static void selectEntry(int index) throws Exception
    {
        for(int i = 0; i < 12 && game().menu.selected != index; i++)
            press(KEY_8);
        for(int i = 0; i < 12 && game().menu.selected != index; i++)
            press(KEY_2);
        if(game().menu.selected != index)
            throw new AssertionError("entry " + index + " not reached");
    }

    static void waitForMenu(final String screenId, final int menuId) throws Exception
    {
        waitFor(new Condition() {
            public boolean holds()
            {
                MenuScreen m = game().menu;
                return m != null && m.screenId == screenId && m.menuId == menuId;
            }
        }, 10000);
    }

    /**
     * Pause menu, then entry 6 ("Main menu") or 7 ("Exit"), yes.
     */
    static void pauseMenuChoice(int entry) throws Exception
    {
        // Right after a level's start, 5 and # close menus until introStage has run out.
        waitFor(new Condition() {
            public boolean holds() throws Exception
            {
                if(game().isWaiting)
                    press(KEY_5);
                return game().introStage == 0 && !game().isWaiting;
            }
        }, 10000);
        press(KEY_POUND);
        waitForMenu("st1", 0);
        selectEntry(entry);
        press(KEY_5);
        waitForMenu("st1", 3);
        selectEntry(1);
        press(KEY_5);
    }

    static GameCanvas game()
    {
        return NET_Lizard.game;
    }

    /**
     * Presses and releases a key once the game loop has taken it, then waits until a two-frame
     * select or back has run.
     */
    static void press(int key) throws Exception
    {
        final GameCanvas g = game();
        g.keyPressed(key);
        waitFor(new Condition() {
            public boolean holds()
            {
                return g.keyConsumed;
            }
        }, 3000);
        g.keyReleased(key);
        waitFor(new Condition() {
            public boolean holds()
            {
                return !g.selectPending && !g.dragging;
            }
        }, 3000);
        Thread.sleep(100);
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
                throw new AssertionError("timed out in state " + game().state + (game().menu == null ? "" : ", menu " + game().menu.screenId + "/" + game().menu.menuId + " at " + game().menu.selected));
            Thread.sleep(5);
        }
    }
}
