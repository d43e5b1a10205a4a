/*
 * Loads a classpath resource laid out as an int count followed by that many readUTF strings,
 * stores each string as UTF-8 bytes, and serves entries by index as bytes, byte lengths or decoded
 * text. load must return true before any getter is used, because entries stays null until a read
 * starts.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class ResourceTable extends Resource {

    private String resourceName;
    private byte[][] entries;

    public ResourceTable(String resourceName) {
        super(resourceName);
        this.resourceName = resourceName;
        entries = null;
    }

    private boolean readResource(String name) {

        // The leading slash makes the lookup absolute from the classpath root instead of relative
        // to this class's package.
        java.io.InputStream resource = getClass().getResourceAsStream(new StringBuffer().append("/")
                .append(name).toString());
        if (resource == null) {
            return false;
        }
        DataInputStream inputStream = new DataInputStream(resource);
        try {
            entries = new byte[inputStream.readInt()][];

            for (int i = 0; i < entries.length; i++) {
                entries[i] = inputStream.readUTF().getBytes("UTF-8");
            }

        } catch (IOException e) {
            e.printStackTrace();
            try {
                inputStream.close();
            } catch (IOException closeError) {
            }
            // A failed read closes the stream quietly and returns false, leaving any partly filled
            // entries array in place.
            return false;
        }

        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean load() {
        return readResource(resourceName);
    }

    public byte[] getEntry(int index) {
        return entries[index];
    }

    public int getEntryLength(int index) {
        // Counts UTF-8 bytes, not characters: an entry holding "é" has length 2.
        return entries[index].length;
    }

    public void onEvent(byte value) {

    }

    public String getString(int index) {
        try {
            // Decodes with the same UTF-8 charset used when storing, so the text comes back as it
            // was read.
            return new String(getEntry(index), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean isReady() {
        return false;
    }

    public int getCount() {
        return count;
    }

    public void reset() {

    }

    protected int getStatus(byte value) {
        return 0;
    }

    protected int getFlags(int index) {
        return 0;
    }
}
