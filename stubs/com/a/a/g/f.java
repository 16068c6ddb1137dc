// Stand-in for the phone runtime's TextMessage (WMA javax.wireless.messaging.TextMessage).
package com.a.a.g;

public class f
{
    String text;

    // setPayloadText
    public void S(String payload)
    {
        text = payload;
    }
}
