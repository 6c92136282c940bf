/*
 * Stand-in for the device side of the try-and-buy layer, which no registry serves.
 * It lets every key and paint through, and release() hands over to no purchase flow.
 */
import javax.microedition.lcdui.Graphics;

public class Device
{
    static boolean isIdle()
    {
        return false;
    }

    static boolean clearFlag(int key)
    {
        return false;
    }

    static boolean ignoreRelease()
    {
        return false;
    }

    static boolean isRestricted(Graphics g)
    {
        return false;
    }

    static void release()
    {
    }
}
