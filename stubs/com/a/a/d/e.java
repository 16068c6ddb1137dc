// Stand-in for the phone runtime's Display (MIDP javax.microedition.lcdui.Display), with static members.
package com.a.a.d;

public class e
{
    private static final e DISPLAY = new e();

    // getDisplay(midlet); there is one display, whatever is passed (null included)
    public static e a(Object midlet)
    {
        return DISPLAY;
    }

    // numAlphaLevels
    public static int by()
    {
        return 256;
    }

    // vibrate: there is no vibrator here
    public static boolean K(int ms)
    {
        return false;
    }
}
