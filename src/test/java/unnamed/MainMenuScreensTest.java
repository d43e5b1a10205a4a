package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The screens reached from the main menu (More Games, Play, Options, Help, About; right soft key:
 * quit), driven with keys in order on one MIDlet. The last test ends the MIDlet; the link entry,
 * which ends it too, is in MoreGamesLinkTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuScreensTest {
    /**
     * Positions in the main menu, counted from 0 as choose and moveTo step through them.
     */
    static final int MORE_GAMES = 0, OPTIONS = 2, HELP = 3, ABOUT = 4;
    /**
     * Positions in the Options list, used both to step the highlight and to index menu.items.
     */
    static final int SOUND = 0, LANGUAGE = 1, RESET_WAVES = 2, RESET_MISSIONS = 3, BACK = 4;
    /**
     * Filled from the English and Spanish text resources in setup; 129 entries, so indexes 0 to
     * 128.
     */
    static String[] english = new String[129];
    static String[] spanish = new String[129];
    /** URL handed to the platform, whether the next request fails, whether the MIDlet ended. */
    static String requested;
    static boolean failRequest;
    static boolean destroyed;

    /**
     * Runs once before all tests: starts the MIDlet, fills both tables, installs the recording
     * proxy, then answers the two opening questions with fire.
     */
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Painter painter = Emulator.start();
        painter.loadStrings(english, "texten");
        painter.loadStrings(spanish, "textes");
        // The real emulator is kept so that every proxied call, recorded or not, is passed on to
        // it and the MIDlet keeps working normally.
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                        // The URL is recorded before the optional throw, so a failing request
                        // still leaves requested set; with failRequest the real platformRequest is
                        // never reached.
                        if (m.getName().equals("platformRequest")) {
                            requested = (String) a[0];
                            if (failRequest) {
                                throw new IllegalStateException("no handler for the URL");
                            }
                        } else if (m.getName().equals("notifyDestroyed")) {
                            // Only flagged here; the call still goes on to the real emulator
                            // below.
                            destroyed = true;
                        }
                        return m.invoke(real, a);
                    }
                }));
        // Screen 1 is the language question and screen 10 the sound question; fire takes the
        // highlighted answer on each, landing on the main menu, screen 4.
        Emulator.awaitScreen(1);
        Emulator.tap(-5);
        Emulator.awaitScreen(10);
        Emulator.tap(-5);
        Emulator.awaitScreen(4);
    }

    /**
     * The running scene cast to GameScreen; it holds only while the MIDlet started in setup still
     * runs.
     */
    static GameScreen game() {
        return (GameScreen) Painter.scene;
    }

    /**
     * Looks the field up on the object's own runtime class only, so a field declared in a
     * superclass would not be found.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Joins the dialog's wrapped lines with a space after each, so startsWith can match text that
     * wraps; lines {"A", "B"} give "A B ".
     */
    static String dialogText() throws Exception {
        String[] lines = (String[]) field(field(game(), "dialog"), "lines");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            sb.append(lines[i]).append(' ');
        }
        return sb.toString();
    }

    /** Steps the menu down one item per press until index is highlighted, then fires. */
    static void choose(int index) throws Exception {
        moveTo(index);
        Emulator.tap(-5);
    }

    /**
     * Each round holds down until the highlight changes (at most 20 frames) and then releases, so
     * it moves one item instead of letting the held key scroll on; after 10 rounds the assertion
     * fails if index was not reached.
     */
    static void moveTo(int index) throws Exception {
        for (int n = 0; n < 10 && game().menu.getChoice() != index; n++) {
            int before = game().menu.getChoice();
            Emulator.press(-2);
            for (int i = 0; i < 20 && game().menu.getChoice() == before; i++) {
                Emulator.frames(1);
            }
            Emulator.release(-2);
            Emulator.frames(1);
        }
        assertEquals(index, game().menu.getChoice());
    }

    /**
     * Expects the main menu to be showing; screen 6 is Options.
     */
    static void openOptions() throws Exception {
        choose(OPTIONS);
        Emulator.awaitScreen(6);
    }

    @Test
    public void a_soundToggleRelabelsAndIsSavedOnLeaving() throws Exception {
        // Item 0 is the sound label joined to a state text; firing it must swap in the other state
        // text.
        openOptions();
        assertEquals(english[36] + " " + english[34], game().menu.items[SOUND]);
        choose(SOUND);
        assertEquals(english[36] + " " + english[35], game().menu.items[SOUND]);
        // Leaving Options with the right soft key is what writes the setting, so the check runs
        // after returning to the main menu.
        Emulator.tap(-7);
        Emulator.awaitScreen(4);
        Emulator.onEventThread(new Runnable() {
            public void run() {
                // The slot is set to 1 in memory and then reloaded, so reading 0 shows the value
                // comes from the store, not from memory; on the event thread so the game cannot
                // touch the static table in between.
                Painter.setByteSlot(1, 0, (byte) 1);
                assertTrue(Painter.loadSlots(1, "reusettings"));
                assertEquals(0, Painter.getByteSlot(1, 0));
            }
        });
    }

    @Test
    public void b_languageItemReturnsToOptionsInTheNewLanguage() throws Exception {
        openOptions();
        // The Language item opens screen 1; entry 1 switches to the Spanish table and entry 0
        // back, each returning to Options with every item relabelled.
        choose(LANGUAGE);
        Emulator.awaitScreen(1);
        choose(1);
        Emulator.awaitScreen(6);
        assertEquals(spanish[38], game().menu.items[LANGUAGE]);
        assertEquals(spanish[41], game().menu.items[RESET_MISSIONS]);
        choose(LANGUAGE);
        Emulator.awaitScreen(1);
        choose(0);
        Emulator.awaitScreen(6);
        assertEquals(english[38], game().menu.items[LANGUAGE]);
    }

    @Test
    public void c_resetSurvivalEmptiesTheWaveStore() throws Exception {
        // Plants a nonzero value at slot 2 position 7 and saves it, so the reset has something to
        // clear.
        Emulator.onEventThread(new Runnable() {
            public void run() {
                Painter.setIntSlot(2, 7, 500);
                Painter.saveSlots(2, "reuwaves");
            }
        });
        choose(RESET_WAVES);
        // The reset asks on screen 10 with mode 6; entry 0 confirms it and returns to Options.
        Emulator.awaitScreen(10);
        assertEquals(6, GameScreen.mode);
        choose(0);
        Emulator.awaitScreen(6);
        Emulator.onEventThread(new Runnable() {
            public void run() {
                assertTrue(Painter.loadSlots(2, "reuwaves"));
                assertEquals(0, Painter.getIntSlot(2, 7));
            }
        });
    }

    @Test
    public void d_resetMissionsEmptiesTheMissionStore() throws Exception {
        Emulator.onEventThread(new Runnable() {
            public void run() {
                // Marks all 13 positions of slot 3 true before the reset.
                for (int i = 0; i < 13; i++) {
                    Painter.setBoolSlot(3, i, true);
                }
                Painter.saveSlots(3, "reumissions");
            }
        });
        choose(RESET_MISSIONS);
        Emulator.awaitScreen(10);
        choose(0);
        Emulator.awaitScreen(6);
        Emulator.onEventThread(new Runnable() {
            public void run() {
                assertTrue(Painter.loadSlots(3, "reumissions"));
                // After the reset only position 1 stays true and the other twelve read false.
                for (int i = 0; i < 13; i++) {
                    assertEquals(i == 1, Painter.getBoolSlot(3, i));
                }
            }
        });
        // Back to the main menu, which the following tests start from.
        choose(BACK);
        Emulator.awaitScreen(4);
    }

    @Test
    public void e_helpScrollsAndBackReturns() throws Exception {
        // Screen 12 shows the help text; one down tap must raise scrollOffset above 0, and the
        // right soft key returns to the main menu.
        choose(HELP);
        Emulator.awaitScreen(12);
        assertTrue(dialogText().startsWith(english[112]));
        Emulator.tap(-2);
        assertTrue(((Number) field(field(game(), "dialog"), "scrollOffset")).intValue() > 0);
        Emulator.tap(-7);
        Emulator.awaitScreen(4);
    }

    @Test
    public void f_aboutShowsNameAndVersion() throws Exception {
        choose(ABOUT);
        Emulator.awaitScreen(7);
        // The About text starts with the name, a label from the table and the version,
        // space-joined as dialogText builds it.
        assertTrue(dialogText().startsWith("REUPRISING " + english[56] + " 1.0.0 "));
        Emulator.tap(-7);
        Emulator.awaitScreen(4);
    }

    @Test
    public void fa_textEndingInANewlineKeepsItsLines() throws Exception {
        // A trailing newline must yield an empty last line rather than being dropped: two lines
        // plus a final newline give three entries.
        final BitmapFont font = (BitmapFont) field(game(), "textRenderer");
        Emulator.onEventThread(new Runnable() {
            public void run() {
                String text = english[17] + "\n" + english[57] + "\n";
                assertArrayEquals(new String[] {english[17], english[57], ""}, font.splitLines(text, GameScreen.screenWidth, 1, 128));
            }
        });
    }

    @Test
    public void fb_dialogScrollsThroughAHundredAndEightyLines() throws Exception {
        final TextBox dialog = (TextBox) field(game(), "dialog");
        Emulator.onEventThread(new Runnable() {
            public void run() {
                // Box of 90% of the screen width and three fifths of its height, centred; a 240 by
                // 320 screen gives 216 by 192.
                int w = GameScreen.screenWidth, h = GameScreen.screenHeight, boxW = w * 90 / 100, boxH = h * 3 / 5;
                String text = english[18] + " 1";
                for (int i = 2; i <= 180; i++) {
                    text += "\n" + english[18] + " " + i;
                }
                // With 180 numbered lines and 40 down presses, painting after each, the left half
                // of the box, inset 5 pixels at the left and 4 at top and bottom, must still hold
                // white pixels, so scrolling never runs past the text.
                dialog.setContent(text, w / 2, h / 2, boxW, boxH, 1, 2, false);
                for (int press = 0; press < 40; press++) {
                    dialog.handleKey(-2);
                    Image image = Image.createImage(w, h);
                    dialog.paint(image.getGraphics());
                    assertTrue("no text after " + (press + 1) + " presses",
                            countColour(image, w / 2 - boxW / 2 + 5, h / 2 - boxH / 2 + 4, boxW / 2 - 5, boxH - 8, 0xFFFFFF) > 0);
                }
            }
        });
    }

    @Test
    public void fc_fixedMenuMovedBySetCenterYShowsItsLastRow() throws Exception {
        final BitmapFont font = (BitmapFont) field(game(), "textRenderer");
        final Painter painter = Emulator.start();
        Emulator.onEventThread(new Runnable() {
            public void run() {
                // The menu is laid out centred and then moved 20 pixels down with setCenterY, and
                // the check looks for its text colour in the 6 rows from y + 10.
                int w = GameScreen.screenWidth, h = GameScreen.screenHeight, y = h / 2 + 20;
                ScrollingMenu menu = new ScrollingMenu(font, w, h, painter);
                menu.layoutMenu(new String[] {english[32], english[33], english[24]}, w / 2, h / 2, 3, 100, 0, 2, 1, (byte) 0, true, false);
                menu.setCenterY(y);
                Image image = Image.createImage(w, h);
                Graphics g = image.getGraphics();
                // Black background, so only drawn text can match the colour counted below.
                g.setColor(0);
                g.fillRect(0, 0, w, h);
                menu.paint(g);
                // rows of 9 + 2 pixels from y - 16: the last one, english[24], is drawn from y + 8 to y + 15
                assertTrue(countColour(image, 0, y + 10, w, 6, 0x425919) > 0);
            }
        });
    }

    /**
     * Counts pixels in the rectangle whose RGB, with alpha masked off, equals colour; the
     * rectangle must lie inside the image or getRGB throws.
     */
    static int countColour(Image image, int x, int y, int w, int h, int colour) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == colour) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void g_quitNoReturnsYesEnds() throws Exception {
        // The right soft key on the main menu asks to quit on screen 10 with mode 4; entry 1
        // declines back to the main menu, and the second ask is confirmed with fire, so this test
        // has to stay last.
        Emulator.tap(-7);
        Emulator.awaitScreen(10);
        assertEquals(4, GameScreen.mode);
        choose(1);
        Emulator.awaitScreen(4);
        Emulator.tap(-7);
        Emulator.awaitScreen(10);
        fireAndAwaitEnd();
    }

    /** Fires without waiting for frames: once the MIDlet ends, the event thread stops. */
    static void fireAndAwaitEnd() throws Exception {
        Emulator.press(-5);
        // Polls every 20 ms for up to about 2 seconds for the proxy's notifyDestroyed flag.
        for (int i = 0; i < 100 && !destroyed; i++) {
            Thread.sleep(20);
        }
        assertTrue(destroyed);
    }
}
