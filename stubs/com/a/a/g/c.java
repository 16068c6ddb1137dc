// Stand-in for the phone runtime's MessageConnection (WMA javax.wireless.messaging.MessageConnection).
// Sends are billing: they fail with an IOException unless the connection was opened to accept them.
package com.a.a.g;

import java.io.IOException;

public class c
{
    private final String url;
    private final boolean accept;

    public c(String url, boolean accept)
    {
        this.url = url;
        this.accept = accept;
    }

    // newMessage(type)
    public f R(String type)
    {
        return new f();
    }

    // send(message)
    public void a(f message) throws IOException
    {
        if (!accept)
        {
            throw new IOException("SMS refused: sending is billing (" + url + ")");
        }
        System.out.println("SMS to " + url + ": " + message.text);
    }

    public void close()
    {
    }
}
