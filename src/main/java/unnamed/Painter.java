/*
 * Drives a full-screen MIDP canvas that forwards paint, key, pointer, visibility and resize events
 * to one static GameView scene. It also runs a frame loop: run() times the scene's load(),
 * sleeps out the rest of the frame and reschedules itself with Display.callSerially. showScene
 * must be called before the canvas is shown or run() starts, since every callback dereferences the
 * static scene. Static helpers wrap drawing calls and paint triangle arrows. A slot table of byte
 * arrays is saved to and loaded from a record store as a single record, with big-endian int
 * packing behind the int slots.
 */
package unnamed;

import com.synorex.midp.CapcomMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Painter extends Canvas implements Runnable {

    /**
     * Milliseconds per frame, derived as 1000 divided by a frames-per-second value in showScene
     * and setFrameRate.
     */
    private int frameDelay;

    /**
     * Static so the static helpers (openUrl, isGmgDisplay, getMidlet) can reach the MIDlet; it is
     * set by the constructor, so those helpers need a Painter to have been built first.
     */
    private static CapcomMIDlet midlet;

    private int width;

    /**
     * Static and shared: every event method of any Painter instance forwards to this one scene.
     */
    public static GameView scene;

    /**
     * Slot table indexed [slot][position], each entry a byte array or null; sized by allocateSlots
     * and allocateSlot, filled by the set methods or by loadSlots.
     */
    private static byte[][][] slots;

    private static long[] lookupTable = new long[256];

    private static boolean busy = false;

    public static boolean hidden = false;

    public Painter(CapcomMIDlet midlet) {
        Painter.midlet = midlet;
        setFullScreenMode(true);
    }

    /**
     * The second argument is a rate in frames per second and is stored as milliseconds per frame:
     * 25 gives 1000 / 25 = 40 ms, and 0 throws ArithmeticException. The scene receives this canvas
     * through setHost before any event reaches it.
     */
    public void showScene(GameView scene, int framesPerSecond) {
        Painter.scene = scene;
        Painter.scene.setHost(this);
        this.frameDelay = 1000 / framesPerSecond;
    }

    /**
     * One frame: times scene.load(), sleeps whatever is left of frameDelay with a floor of 3 ms,
     * then queues itself on the display's event thread via callSerially, which keeps the loop
     * going. With frameDelay 40, a 25 ms load sleeps 15 ms, while a 38 ms load (2 ms left) sleeps
     * 3 ms.
     */
    public void run() {
        long startTime = 0;
        long endTime = 0;
        try {
            startTime = System.currentTimeMillis();
            scene.load();
            endTime = System.currentTimeMillis();
            long sleepDuration = frameDelay - (endTime - startTime);
            try {
                if (sleepDuration > 3) {
                    Thread.sleep(sleepDuration);
                } else {
                    Thread.sleep(3);
                }
            } catch (InterruptedException e) {}
        } catch (Exception ex) {}
        // Reached even after a failed frame, because exceptions above are swallowed, so one
        // exception never stops the loop.
        Display.getDisplay(midlet).callSerially(this);
    }

    protected void paint(Graphics g) {
        scene.paint(g);
    }

    /**
     * serviceRepaints blocks until the queued paint has run, so the scene is drawn before this
     * returns.
     */
    public void refresh() {
        repaint();
        serviceRepaints();
    }

    protected void keyPressed(int keyCode) {
        scene.keyPressed(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        scene.keyRepeated(keyCode);
    }

    protected void keyReleased(int keyCode) {
        scene.keyReleased(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        scene.pointerPressed(x, y);
    }

    protected void pointerReleased(int x, int y) {
        scene.pointerReleased(x, y);
    }

    public void hideNotify() {
        hidden = true;
        scene.pause();
    }

    protected void showNotify() {
        scene.resume();
    }

    protected void sizeChanged(int w, int h) {
        scene.resize(w, h);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Returns null rather than throwing when the resource is missing or can't be decoded, so
     * callers must check for null.
     */
    public static Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception e) {
            img = null;
        }
        return img;
    }

    public static void drawImageRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor) {
        g.drawRegion(img, sx, sy, sw, sh, transform, x, y, anchor);
    }

    /**
     * Draws the whole image through drawRegion so that a transform such as a rotation or mirror
     * can be applied.
     */
    public static void drawImageTransformed(Graphics g, Image img, int x, int y, int transform, int anchor) {
        drawImageRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public static void drawArrow(Graphics g, int xPos, int yPos, int dir, int size, int color) {
        try {
            int i;
            g.setColor(color);
            int step = -1;
            int offset = 3;
            int length = 1;
            if (dir == 0) {
                for (i = 0; i < size; i++) {
                    g.fillRect(xPos + offset, yPos + i, length, 1);
                    offset += step;
                    length += 2;
                }
            } else if (dir == 1) {
                for (i = size - 1; i >= 0; i--) {
                    g.fillRect(xPos + offset, yPos + i, length, 1);
                    offset += step;
                    length += 2;
                }
            } else if (dir == 2) {
                for (i = 0; i < size; i++) {
                    g.fillRect(xPos + i, yPos + offset - 3, 1, length);
                    offset += step;
                    length += 2;
                }
            } else if (dir == 3) {
                for (i = size - 1; i >= 0; i--) {
                    g.fillRect(xPos + i, yPos + offset - 3, 1, length);
                    offset += step;
                    length += 2;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Returns false only if platformRequest throws; true means the request was handed to the
     * platform.
     */
    public static boolean openUrl(String url) {
        try {
            midlet.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only when the named application property is present and equals "true" exactly; a
     * missing property or any other value, including "TRUE", gives false.
     */
    public static boolean isGmgDisplay() {
        String value = null;
        if ((value = midlet.getAppProperty("CAPCOM-GMG-Display")) == null) return false; else if (value.equals("true")) return true; else return false;
    }

    /**
     * Must precede allocateSlot; it replaces the whole table, discarding any earlier slots.
     */
    public static void allocateSlots(int num) {
        slots = new byte[num][][];
    }

    /**
     * Positions start null, so a get on a position never set or loaded throws
     * NullPointerException.
     */
    public static void allocateSlot(int idx, int num) {
        slots[idx] = new byte[num][];
    }

    public static void clearSlots() {
        slots = null;
    }

    /**
     * Stores 1 or 0 in a one-byte entry; getBoolSlot treats only 1 as true.
     */
    public static void setBoolSlot(int slot, int position, boolean value) {
        slots[slot][position] = new byte[1];
        slots[slot][position][0] = value ? (byte) 1 : (byte) 0;
    }

    public static void setByteSlot(int slot, int position, byte value) {
        slots[slot][position] = new byte[1];
        slots[slot][position][0] = value;
    }

    /**
     * Stored as the 4 big-endian bytes from intToBytes and read back through bytesToInt in
     * getIntSlot.
     */
    public static void setIntSlot(int slot, int position, int value) {
        slots[slot][position] = intToBytes(value);
    }

    public static boolean getBoolSlot(int slot, int position) {
        return slots[slot][position][0] == 1;
    }

    public static byte getByteSlot(int slot, int position) {
        return slots[slot][position][0];
    }

    public static int getIntSlot(int slot, int position) {
        return bytesToInt(slots[slot][position]);
    }

    // Record layout: for each entry a length (int) followed by that many bytes; length 0 means empty.
    public static boolean loadSlots(int slot, String storeName) {
        // Checked first because openRecordStore below is called with create set to true and would
        // otherwise make an empty store.
        if (!recordStoreExists(storeName)) {
            return false;
        }
        RecordStore store = null;
        DataInputStream dis = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // Only record 1 is read; saveSlots keeps a single record, ID 1, in the store.
            if (store.getNumRecords() != 0) {
                int dataLength = 0;
                byte[] data = store.getRecord(1);
                dis = new DataInputStream(new ByteArrayInputStream(data));
                // Reads as many entries as slots[slot] has positions, so the slot must be
                // allocated with the same count used when it was saved. A short record ends in an
                // exception and a false result, and the entries already read are kept.
                for (int i = 0; i < slots[slot].length; i++) {
                    dataLength = dis.readInt();
                    // A zero length leaves the position as it was, so a null saved entry does not
                    // clear a value already in memory.
                    if (dataLength != 0) {
                        slots[slot][i] = new byte[dataLength];
                        dis.readFully(slots[slot][i]);
                    }
                }
            } else {
                return false;
            }
            return true;
        } catch (Exception err) {
            return false;
        } finally {
            try {
                if (dis != null) dis.close();
                if (store != null) store.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    /**
     * Writes the slot as the store's one record, which loadSlots reads as record 1; an existing
     * record 1 is replaced in place, so if writing fails the old data stays. Errors are dropped.
     */
    public static void saveSlots(int slot, String storeName) {
        RecordStore store = null;
        DataOutputStream dataOs = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream bOutput = new ByteArrayOutputStream();
            dataOs = new DataOutputStream(bOutput);
            for (int i = 0; i < slots[slot].length; i++) {
                // Null entries are written as length 0; an empty array is written the same way, so
                // both load back as untouched positions.
                if (slots[slot][i] == null) {
                    dataOs.writeInt(0);
                } else {
                    dataOs.writeInt(slots[slot][i].length);
                    dataOs.write(slots[slot][i]);
                }
            }
            byte[] data = bOutput.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception err) {
        } finally {
            try {
                if (dataOs != null) dataOs.close();
                if (store != null) store.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    public static boolean recordStoreExists(String name) {
        // listRecordStores returns null when the MIDlet owns no record stores.
        String[] recordStores = RecordStore.listRecordStores();
        if (recordStores == null) {
            return false;
        }
        for (int i = 0; i < recordStores.length; i++) {
            if (recordStores[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads one int from the stream, then one readUTF string for every element of text, so the
     * array length and not the stored int decides how many strings are read. The resource name is
     * made absolute with a leading slash. On an IOException the trace is printed and elements not
     * yet read keep their old values.
     */
    public final void loadStrings(String[] text, String filename) {
        DataInputStream source = new DataInputStream(getClass().getResourceAsStream("/" + filename));
        try {
            int numStrings = source.readInt();
            int i = 0;
            while (i < text.length) {
                text[i] = source.readUTF();
                i++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            source.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills textArray from textFilename through loadStrings and returns null; the remaining
     * arguments do not affect the result.
     */
    public String loadTextBundle(String[] textArray, String textFilename, int compressed, int seed, int textOffset, boolean clearArray, int language) {
        loadStrings(textArray, textFilename);
        return null;
    }

    public String[] getLanguageNames() {
        // If an encoding conversion throws, the entries not yet assigned stay null.
        String[] langNames = new String[3];
        try {
            langNames[0] = "ENGLISH";
            // UTF-8 bytes held as Latin-1 characters, decoded back to UTF-8
            langNames[1] = new String("ESPA\u00c3\u0091OL".getBytes("ISO-8859-1"), "UTF-8");
            langNames[2] = new String("PORTUGU\u00c3\u008aS".getBytes("ISO-8859-1"), "UTF-8");
        } catch (Exception e) {
            ;
        }
        return langNames;
    }

    // Big-endian byte order
    public static final int bytesToInt(byte[] src) {
        int iRet = 0;
        for (int i = 0; i < 4; i++) {
            // Example: {0, 0, 1, 2} gives (1 << 8) + 2 = 258. Only the first four bytes are read,
            // and a shorter array throws ArrayIndexOutOfBoundsException; a leading 0xFF shifts
            // into the sign bit, so {FF, FF, FF, FF} gives -1.
            iRet += (src[i] & 0xFF) << ((4 - 1 - i) * 8);
        }
        return iRet;
    }

    /**
     * Inverse of bytesToInt, most significant byte first: 258 gives {0, 0, 1, 2}, and the unsigned
     * shift puts the sign bits in the top byte, so -1 gives four 0xFF bytes.
     */
    public static byte[] intToBytes(int value) {
        byte[] iRet = new byte[4];
        for (int i = 0; i < 4; i++) {
            int offset = (iRet.length - 1 - i) * 8;
            iRet[i] = (byte) ((value >>> offset) & 0xFF);
        }
        return iRet;
    }

    public static CapcomMIDlet getMidlet() {
        return midlet;
    }

    public void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    /**
     * drawRect outlines an area width + 1 by height + 1 pixels.
     */
    public void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    public void fillBox(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public void setDrawColor(Graphics g, int color) {
        g.setColor(color);
    }

    public void setDrawColorRgb(Graphics g, int r, int gc, int b) {
        g.setColor(r, gc, b);
    }

    /**
     * Same frames-per-second to milliseconds conversion as showScene; 0 throws
     * ArithmeticException.
     */
    public void setFrameRate(int framesPerSecond) {
        frameDelay = 1000 / framesPerSecond;
    }
}
