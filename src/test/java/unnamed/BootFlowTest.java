package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From start to the main menu as a player goes: splash, language menu, sound question, main menu;
 * then a start with a language and a sound choice already saved (showScene and so setHost, as
 * the MIDlet's constructor calls them, run again on the live game).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootFlowTest {
    private static final String[] BOOT = {"booten", "bootes", "bootptbr"};
    private static final String[] TEXT = {"texten", "textes", "textptbr"};
    private static Painter painter;
    private static GameScreen game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        painter = Emulator.start();
        game = (GameScreen) Painter.scene;
    }

    private static void waitFor(int state) throws Exception {
        Emulator.awaitScreen(state);
        Emulator.frames(2);
    }

    private static String[] bundle(String name, int size) {
        String[] texts = new String[size];
        painter.loadStrings(texts, name);
        return texts;
    }

    private static int field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(game)).intValue();
    }

    @Test
    public void firstStartGoesBySplashLanguageAndSoundToTheMainMenu() throws Exception {
        assertEquals(0, GameScreen.screenState);
        waitFor(1);
        assertArrayEquals(painter.getLanguageNames(), game.menu.items);
        assertEquals(0, game.menu.getChoice());
        Emulator.tap(-2);
        int language = game.menu.getChoice();
        assertTrue(language != 0);
        Emulator.tap(-5);
        waitFor(10);
        assertEquals(language, Painter.getByteSlot(0, 0));
        String[] boot = bundle(BOOT[language], 6);
        assertArrayEquals(new String[] {boot[4], boot[5]}, game.menu.items);
        Emulator.tap(KeyCodes.SOFT_LEFT);
        waitFor(4);
        assertEquals(1, Painter.getByteSlot(1, 0));
        String[] text = bundle(TEXT[language], 129);
        // more games (the descriptor gives a link), play, options, help, about
        assertArrayEquals(new String[] {text[49], text[46], text[44], text[45], text[48]}, game.menu.items);
        Emulator.tap(-2);
        assertTrue(game.menu.getChoice() != 0);
    }

    @Test
    public void secondStartUsesTheSavedLanguageAndSoundChoice() throws Exception {
        Emulator.onEventThread(new Runnable() {
            public void run() {
                Painter.setByteSlot(0, 0, (byte) 2);
                Painter.saveSlots(0, "reulang");
                Painter.setByteSlot(1, 0, (byte) 0);
                Painter.saveSlots(1, "reusettings");
                painter.showScene(game, 30);
            }
        });
        assertEquals(2, field("languageIndex"));
        assertEquals(0, field("soundSetting"));
        assertEquals(0, GameScreen.screenState);
        // the language menu opens on the saved language; the sound question still comes
        waitFor(1);
        assertEquals(2, game.menu.getChoice());
        Emulator.tap(-5);
        waitFor(10);
        String[] boot = bundle("bootptbr", 6);
        assertArrayEquals(new String[] {boot[4], boot[5]}, game.menu.items);
        assertEquals(0, field("soundSetting"));
    }
}
