// Stand-in for the phone runtime's MMAPI MediaException (javax.microedition.media.MediaException).
package javax.microedition.media;

public class MediaException extends Exception
{
    public MediaException(String message)
    {
        super(message);
    }
}
