package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the game with src/test/resources/settings.jad: soft keys on 7 and 9, centre key on 1,
 * a 160x200 canvas and cheats on.
 */
public class DescriptorSettingsTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        System.setProperty("jad", "src/test/resources/settings.jad");
        Emulator.start();
    }

    @Test
    public void remappedKeysReplaceTheSoftKeysAndAddTheCentreKey() throws Exception {
        Emulator.awaitScreen(1);            // language menu
        Emulator.tap(-6);
        Emulator.frames(20);
        assertEquals(1, GameScreen.screenState);
        Emulator.tap(55);          // new left soft key selects
        Emulator.awaitScreen(10);           // sound question
        Emulator.tap(49);          // new centre key selects
        Emulator.awaitScreen(4);            // main menu
        Emulator.tap(-7);
        Emulator.frames(20);
        assertEquals(4, GameScreen.screenState);
        Emulator.tap(57);          // new right soft key asks to quit
        Emulator.awaitScreen(10);
    }

    @Test
    public void cheatsDrawTheRedMarker() throws Exception {
        Emulator.onEventThread(new Runnable() {
            public void run() {
                Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
                Graphics g = image.getGraphics();
                g.setColor(0x0000ff);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                Painter.scene.paint(g);
                int[] rgb = new int[3];
                image.getRGB(rgb, 0, 3, 0, 0, 3, 1);
                assertEquals(0xff0000, rgb[0] & 0xffffff);
                assertEquals(0xff0000, rgb[1] & 0xffffff);
            }
        });
    }
}
