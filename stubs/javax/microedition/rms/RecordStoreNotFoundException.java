// Stand-in for MIDP's javax.microedition.rms.RecordStoreNotFoundException.
package javax.microedition.rms;

/**
 * Only the message constructor exists here; MIDP also has a no-argument one.
 */
public class RecordStoreNotFoundException extends RecordStoreException
{
    public RecordStoreNotFoundException(String message)
    {
        super(message);
    }
}
