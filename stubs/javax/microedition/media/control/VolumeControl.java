// Stand-in for the phone runtime's MMAPI VolumeControl (javax.microedition.media.control.VolumeControl).
package javax.microedition.media.control;

public interface VolumeControl
{
    // setLevel(0..100); returns the level set
    int O(int level);
}
