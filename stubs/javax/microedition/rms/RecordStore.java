// Stand-in for MIDP's record store (javax.microedition.rms.RecordStore): one file per store, in the
// folder named by the system property game.save.dir (default: .game-saves in the user's home).
// Record ids run from 1; every change is written to the file at once.
package javax.microedition.rms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class RecordStore
{
    private final File file;
    private final ArrayList<byte[]> records = new ArrayList<byte[]>();

    private RecordStore(File file)
    {
        this.file = file;
    }

    private static File fileOf(String name)
    {
        String dir = System.getProperty("game.save.dir", System.getProperty("user.home") + File.separator + ".game-saves");
        return new File(dir, URLEncoder.encode(name, StandardCharsets.UTF_8) + ".rs");
    }

    public static RecordStore openRecordStore(String name, boolean create) throws RecordStoreException
    {
        // Each call builds a new object read from the file. MIDP hands back the same object while
        // the store is open.
        RecordStore store = new RecordStore(fileOf(name));
        if (store.file.exists())
        {
            try (DataInputStream in = new DataInputStream(new FileInputStream(store.file)))
            {
                for (int n = in.readInt(); n > 0; n--)
                {
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    store.records.add(data);
                }
            }
            catch (IOException e)
            {
                throw new RecordStoreException("cannot read " + name + ": " + e);
            }
        } else if (create)
        {
            store.save();
        } else
        {
            throw new RecordStoreNotFoundException(name);
        }
        return store;
    }

    public static void deleteRecordStore(String name) throws RecordStoreException
    {
        File f = fileOf(name);
        if (!f.delete())
        {
            throw new RecordStoreNotFoundException(name);
        }
    }

    private void save() throws RecordStoreException
    {
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
        {
            out.writeInt(records.size());
            for (int k = 0; k < records.size(); k++)
            {
                byte[] data = records.get(k);
                out.writeInt(data.length);
                out.write(data);
            }
        }
        catch (IOException e)
        {
            throw new RecordStoreException("cannot write " + file.getName() + ": " + e);
        }
    }

    private static byte[] copy(byte[] data, int offset, int length)
    {
        byte[] copy = new byte[length];
        if (length > 0)
        {
            System.arraycopy(data, offset, copy, 0, length);
        }
        return copy;
    }

    private void checkId(int id) throws RecordStoreException
    {
        if (id < 1 || id > records.size())
        {
            // MIDP throws InvalidRecordIDException, a subclass, for an unknown id; this stub
            // throws the base RecordStoreException.
            throw new RecordStoreException("no record " + id);
        }
    }

    /**
     * This stub does nothing here, so the store stays usable after closing. MIDP throws
     * RecordStoreNotOpenException on later use.
     */
    public void closeRecordStore() throws RecordStoreException
    {
    }

    public int getNumRecords()
    {
        return records.size();
    }

    // The record's bytes, or null if it is empty.
    public byte[] getRecord(int id) throws RecordStoreException
    {
        checkId(id);
        byte[] data = records.get(id - 1);
        return data.length == 0 ? null : copy(data, 0, data.length);
    }

    // Returns the new record's id.
    public int addRecord(byte[] data, int offset, int length) throws RecordStoreException
    {
        records.add(copy(data, offset, length));
        save();
        return records.size();
    }

    public void setRecord(int id, byte[] data, int offset, int length) throws RecordStoreException
    {
        checkId(id);
        records.set(id - 1, copy(data, offset, length));
        save();
    }
}
