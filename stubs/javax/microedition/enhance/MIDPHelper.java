// Stand-in for the phone runtime's resource helper: resources come from the class path.
package javax.microedition.enhance;

import java.io.InputStream;

public class MIDPHelper
{
    // getResourceAsStream(path): the stream, or null if there is no such resource
    public static InputStream L(String path)
    {
        return MIDPHelper.class.getResourceAsStream(path);
    }
}
