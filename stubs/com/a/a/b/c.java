// Stand-in for the phone runtime's Connector (MIDP javax.microedition.io.Connector), for sms:// only.
// Sending an SMS is how the game buys things, so connections refuse every send unless a test's own
// call to setAcceptSends(true) allows it.
package com.a.a.b;

import java.io.IOException;

public class c
{
    private static boolean acceptSends;

    // For tests only: whether connections opened from now on accept sends (default: refuse).
    public static void setAcceptSends(boolean accept)
    {
        acceptSends = accept;
    }

    // open(url)
    public static Object M(String url) throws IOException
    {
        if (!url.startsWith("sms://"))
        {
            throw new IOException("no connection for " + url);
        }
        return new com.a.a.g.c(url, acceptSends);
    }
}
