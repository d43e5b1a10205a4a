/*
 * Exercises Painter's static slot table, where each slot holds typed positions, by saving slots to
 * named record stores, reallocating the table and loading them back. Each test allocates its own
 * slots first and uses its own store name, so no test relies on another's table or records.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Painter's slot table against the emulator's record stores; each body runs between frames on the
 * event thread so the running game does not touch the static table meanwhile.
 */
public class PainterSlotsTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Only the running MIDlet is needed; its event thread hosts every test body.
        Emulator.start();
    }

    @Test
    public void savedSlotLoadsBackIntoAFreshTable() throws Exception {
        Emulator.onEventThread(new Runnable() {
            public void run() {
                // Two slots, five positions in slot 1; positions 0 to 3 hold a boolean, a negative
                // byte, a negative int and a large int, so signs and all four bytes of an int must
                // survive.
                Painter.allocateSlots(2);
                Painter.allocateSlot(1, 5);
                Painter.setBoolSlot(1, 0, true);
                Painter.setByteSlot(1, 1, (byte) -7);
                Painter.setIntSlot(1, 2, -123456789);
                Painter.setIntSlot(1, 3, 0x7f00ff01);
                Painter.saveSlots(1, "test.roundtrip");
                assertTrue(Painter.recordStoreExists("test.roundtrip"));

                // Reallocating gives a fresh table; position 4 is set only now, to see whether
                // loading overwrites it.
                Painter.allocateSlots(2);
                Painter.allocateSlot(1, 5);
                Painter.setIntSlot(1, 4, 42);
                assertTrue(Painter.loadSlots(1, "test.roundtrip"));
                assertTrue(Painter.getBoolSlot(1, 0));
                assertEquals(-7, Painter.getByteSlot(1, 1));
                assertEquals(-123456789, Painter.getIntSlot(1, 2));
                assertEquals(0x7f00ff01, Painter.getIntSlot(1, 3));
                // position 4 was empty when saved, so loading leaves the value in memory
                assertEquals(42, Painter.getIntSlot(1, 4));
            }
        });
    }

    @Test
    public void savingAgainReplacesTheOldRecord() throws Exception {
        Emulator.onEventThread(new Runnable() {
            public void run() {
                Painter.allocateSlots(1);
                Painter.allocateSlot(0, 2);
                Painter.setBoolSlot(0, 0, true);
                Painter.setIntSlot(0, 1, 1);
                // The second save to the same store must replace the first record, so loading
                // finds the later values.
                Painter.saveSlots(0, "test.resave");
                Painter.setBoolSlot(0, 0, false);
                Painter.setIntSlot(0, 1, 2);
                Painter.saveSlots(0, "test.resave");

                Painter.allocateSlot(0, 2);
                assertTrue(Painter.loadSlots(0, "test.resave"));
                assertFalse(Painter.getBoolSlot(0, 0));
                assertEquals(2, Painter.getIntSlot(0, 1));
            }
        });
    }

    @Test
    public void loadingAMissingStoreFailsWithoutCreatingIt() throws Exception {
        Emulator.onEventThread(new Runnable() {
            public void run() {
                Painter.allocateSlots(1);
                Painter.allocateSlot(0, 1);
                // Checked before and after, since a failed load must not leave a new store behind.
                assertFalse(Painter.recordStoreExists("test.missing"));
                assertFalse(Painter.loadSlots(0, "test.missing"));
                assertFalse(Painter.recordStoreExists("test.missing"));
            }
        });
    }
}
