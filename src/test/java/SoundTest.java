/*
 * Checks music and vibration against the settings menu. phone() starts the game, wraps
 * MicroEmulator's Device in a dynamic proxy and opens menu 2. The proxy records the first argument
 * of every vibrate call in vibrations and forwards every call to the real device. The tests run in
 * name order and keep the menu position between them: a0 starts the sound system before any track,
 * a1 switches music on and off, a2 pushes volume past both ends, a3 toggles vibration.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Music through MMAPI and vibration through the phone, switched in the settings menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest
{
    static GameCanvas game;
    /**
     * Written by the proxy on the thread that calls vibrate and read by the test thread.
     */
    static final Vector vibrations = new Vector();

    @BeforeClass
    public static void phone() throws Exception
    {
        game = Phone.start();
        // The phone records each vibration and passes every call on.
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device)Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
                if(method.getName().equals("vibrate"))
                    vibrations.addElement(args[0]);
                return method.invoke(device, args);
            }
        }));
        // Entry 6 of the main menu opens menu 2, which all later tests use.
        Phone.selectEntry(6);
        Phone.press(Phone.KEY_5);
        Phone.waitForMenu("st0", 2);
    }

    static int musicState()
    {
        // The music player comes right after the effect players, at index effectTrackCount; with
        // no array or an empty slot the result is CLOSED, which is never STARTED.
        Player p = SoundManager.players == null ? null : SoundManager.players[GameCanvas.effectTrackCount];
        return p == null ? Player.CLOSED : p.getState();
    }

    @Test
    public void a0_theSoundWorkerStartsNoTrackBeforeOneIsAskedFor() throws Exception
    {
        // The first track request starts the sound system and its worker this way.
        assertNull(SoundManager.instance);
        // Only passes as the first test, while no menu action has created the instance.
        SoundManager.init(NET_Lizard.game);
        SoundManager.start();
        // Gives the worker time to act on any track it would start.
        Thread.sleep(300);
        // A started track would have been prefetched first; effect 0 is still only realized.
        assertEquals(Player.REALIZED, SoundManager.players[0].getState());
    }

    @Test
    public void a1_musicStartsInTheMenuAndStopsWhenSwitchedOff() throws Exception
    {
        assertFalse(GameCanvas.musicEnabled);
        Phone.selectEntry(0);
        Phone.press(Phone.KEY_5);
        assertTrue(GameCanvas.musicEnabled);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds()
            {
                return musicState() == Player.STARTED;
            }
        }, 5000);
        // A second press on the same entry switches music off again.
        Phone.press(Phone.KEY_5);
        assertFalse(GameCanvas.musicEnabled);
        assertTrue(musicState() != Player.STARTED);
    }

    @Test
    public void a2_volumeStaysWithinOneToTen() throws Exception
    {
        Phone.selectEntry(1);
        // Eleven presses go past the top from any level; the level stops at 10 and
        // SoundManager.volume is ten times it, 100.
        for(int i = 0; i < 11; i++)
            Phone.press(Phone.KEY_6);
        assertEquals(10, game.volumeLevel);
        assertEquals(100, SoundManager.volume);
        for(int i = 0; i < 11; i++)
            Phone.press(Phone.KEY_4);
        // Going down, the level stops at 1, so the volume is 10.
        assertEquals(1, game.volumeLevel);
        assertEquals(10, SoundManager.volume);
    }

    @Test
    public void a3_switchingVibrationOnVibratesOnlyWhenOn() throws Exception
    {
        Phone.selectEntry(3);
        // Makes sure vibration is on, so the next press switches it off.
        if(!GameCanvas.vibrationOn)
            Phone.press(Phone.KEY_5);
        vibrations.clear();
        Phone.press(Phone.KEY_5);
        assertFalse(GameCanvas.vibrationOn);
        // Waits for a vibration the switch-off must not cause.
        Thread.sleep(300);
        assertTrue(vibrations.isEmpty());
        Phone.press(Phone.KEY_5);
        assertTrue(GameCanvas.vibrationOn);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds()
            {
                return !vibrations.isEmpty();
            }
        }, 3000);
        // The first vibrate call carries 110.
        assertEquals(new Integer(110), vibrations.elementAt(0));
    }
}
