// Stand-in for the phone runtime's MMAPI Manager (javax.microedition.media.Manager), for MIDI music.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public class Manager
{
    // createPlayer(stream, type): the stream is read at once; only "audio/midi" is played
    public static Player a(InputStream in, String type) throws IOException, MediaException
    {
        if (!"audio/midi".equals(type))
        {
            throw new MediaException("unsupported type " + type);
        }
        return new Player(in.readAllBytes());
    }
}
