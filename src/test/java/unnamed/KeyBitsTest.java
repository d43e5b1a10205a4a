package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * GameScreen's key bits as keys reach it through the running MIDlet: a press sets the key's
 * direction and action bits, a release clears that key's direction bits (and all action bits),
 * consumeKey clears only the bits it tests. Runs on the splash, which reads no keys.
 */
public class KeyBitsTest {
    private static GameScreen game;

    private static int touchBits() {
        try {
            Field f = GameScreen.class.getDeclaredField("touchBits");
            f.setAccessible(true);
            return f.getByte(game);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void directionBitsFollowTheKeysAndConsumeKeyClearsOnlyWhatItTests() throws Exception {
        Emulator.start();
        game = (GameScreen) Painter.scene;
        assertEquals(0, GameScreen.screenState);
        Emulator.press(-1);
        Emulator.press(52);
        Emulator.frames(2);
        Emulator.onEventThread(new Runnable() {
            public void run() {
                // up sets direction 8 and action 8; digit 4 sets direction 2 (left) and action 0x8000
                assertEquals(8 | 2, touchBits());
                assertTrue(game.consumeKey(8));
                assertFalse(game.consumeKey(8));
                assertTrue(game.consumeKey(0x8000));
                assertEquals(8 | 2, touchBits());
            }
        });
        Emulator.release(-1);
        Emulator.frames(1);
        assertEquals(2, touchBits());
        Emulator.press(-5);
        Emulator.release(52);
        Emulator.frames(1);
        assertEquals(0, touchBits());
        assertFalse(game.consumeKey(0x20));
    }
}
