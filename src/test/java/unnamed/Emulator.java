package unnamed;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless device, as the README's
 * headless command does (in-memory record stores, properties from REUprising.jad or -Djad=...),
 * and drives its Painter canvas: keys go through the emulator's event queue to Painter.keyPressed
 * and keyReleased, and frames are counted on the event thread that runs Painter's loop.
 */
public class Emulator {
    private static Painter painter;

    public static synchronized Painter start() throws Exception {
        if (painter == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--propertiesjad", System.getProperty("jad", "REUprising.jad"),
                    "--appclassloader", "system", "unnamed.REUprisingLEMIDlet"});
            long end = System.currentTimeMillis() + 20000;
            while (Painter.getMidlet() == null || !(display().getCurrent() instanceof Painter)) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("MIDlet did not show its Painter");
                }
                Thread.sleep(20);
            }
            painter = (Painter) display().getCurrent();
            frames(2);
        }
        return painter;
    }

    public static Display display() {
        return Display.getDisplay(Painter.getMidlet());
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(Painter.getMidlet()).getDisplayAccess();
    }

    public static void press(int keyCode) {
        access().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        access().keyReleased(keyCode);
    }

    /** Press, one frame, release, one frame. */
    public static void tap(int keyCode) throws Exception {
        press(keyCode);
        frames(4);
        release(keyCode);
        frames(1);
    }

    /** Waits until the event thread has passed n times through its queue, which Painter's loop re-enters every frame. */
    public static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            onEventThread(new Runnable() {
                public void run() {}
            });
        }
    }

    /** Runs frames until GameScreen shows the given screen state, for at most 30 s, then checks it. */
    public static void awaitScreen(int state) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (GameScreen.screenState != state && System.currentTimeMillis() < end) {
            frames(1);
        }
        org.junit.Assert.assertEquals(state, GameScreen.screenState);
    }

    /** Runs r between two frames on the event thread and rethrows what it threw (assertions too). */
    public static void onEventThread(final Runnable r) throws Exception {
        final Throwable[] thrown = new Throwable[1];
        final boolean[] done = new boolean[1];
        display().callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            while (!done[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
        if (!done[0]) {
            throw new IllegalStateException("event thread did not run the task within 10 s");
        }
        if (thrown[0] instanceof Error) {
            throw (Error) thrown[0];
        }
        if (thrown[0] != null) {
            throw (Exception) thrown[0];
        }
    }
}
