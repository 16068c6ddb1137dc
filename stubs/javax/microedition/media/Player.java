// Stand-in for the phone runtime's MMAPI Player (javax.microedition.media.Player), over javax.sound.midi.
// Where the machine has no MIDI sequencer or synthesizer, realize and start throw a MediaException.
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;

public class Player
{
    public static final int CLOSED = 0;
    public static final int UNREALIZED = 100;
    public static final int REALIZED = 200;
    public static final int PREFETCHED = 300;
    public static final int STARTED = 400;
    // Set once the machine is found to have no sound device, so that later players fail at once.
    private static String noDevice;
    private final byte[] midi;
    private Sequencer sequencer;
    private int state = UNREALIZED;
    private int loopCount = 1;

    Player(byte[] midi)
    {
        this.midi = midi;
    }

    // realize: finds the sequencer and reads the music
    public void bN() throws MediaException
    {
        if (state == UNREALIZED)
        {
            if (noDevice != null)
            {
                throw new MediaException(noDevice);
            }
            try
            {
                sequencer = MidiSystem.getSequencer(true);
                sequencer.setSequence(MidiSystem.getSequence(new ByteArrayInputStream(midi)));
            }
            catch (MidiUnavailableException e)
            {
                noDevice = "no sound device: " + e.getMessage();
                throw new MediaException(noDevice);
            }
            catch (Exception e)
            {
                throw new MediaException("unplayable music: " + e);
            }
            state = REALIZED;
        }
    }

    // prefetch: opens the sequencer
    public void bO() throws MediaException
    {
        bN();
        if (state == REALIZED)
        {
            try
            {
                sequencer.open();
            }
            catch (Exception e)
            {
                throw new MediaException("no music: " + e);
            }
            state = PREFETCHED;
        }
    }

    // deallocate: releases the sequencer
    public void bP()
    {
        if (state >= PREFETCHED)
        {
            sequencer.close();
            state = REALIZED;
        }
    }

    public int getState()
    {
        // The player drops from STARTED back to PREFETCHED at the end of the music only here, when
        // its state is read.
        if (state == STARTED && !sequencer.isRunning())
        {
            state = PREFETCHED;
        }
        return state;
    }

    public void start() throws MediaException
    {
        bO();
        // MMAPI throws IllegalArgumentException for a count of 0, but this stub does not check the
        // count. A negative count loops for ever. Otherwise the sequencer repeats count - 1 times
        // after the first play, so a count of 3 gives 3 plays.
        sequencer.setLoopCount(loopCount < 0 ? Sequencer.LOOP_CONTINUOUSLY : loopCount - 1);
        sequencer.start();
        state = STARTED;
    }

    public void stop() throws MediaException
    {
        if (getState() == STARTED)
        {
            sequencer.stop();
            state = PREFETCHED;
        }
    }

    // setLoopCount: how many times to play, -1 for ever
    public void N(int count)
    {
        loopCount = count;
    }

    // getControl: "VolumeControl" sets the level through controller 7 on every channel
    public Object O(String name)
    {
        // Only the short name is matched. MMAPI also accepts the full name
        // javax.microedition.media.control.VolumeControl, which gives null in this stub.
        if (!"VolumeControl".equals(name))
        {
            return null;
        }
        return new VolumeControl()
        {
            public int O(int level)
            {
                level = Math.max(0, Math.min(100, level));
                try
                {
                    for (Transmitter t : sequencer.getTransmitters())
                    {
                        Receiver r = t.getReceiver();
                        for (int ch = 0; ch < 16 && r != null; ch++)
                        {
                            MidiMessage m = new ShortMessage(ShortMessage.CONTROL_CHANGE, ch, 7, level * 127 / 100);
                            r.send(m, -1);
                        }
                    }
                }
                catch (Exception e)
                {
                }
                return level;
            }
        };
    }

    public void close()
    {
        if (sequencer != null)
        {
            sequencer.close();
        }
        state = CLOSED;
    }
}
