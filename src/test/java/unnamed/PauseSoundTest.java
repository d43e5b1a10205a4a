/*
 * Runs one MIDlet through the opening questions with sound on into a survival level, then tests
 * pausing, sound, the hidden-canvas prompt, the game-state slot and the two pause-menu exits in
 * name order, each test leaving the screen the next expects. Timers are compared as offsets from
 * the game clock startTime, which pausing moves on. Keys go through Emulator taps or, where a held
 * key would scroll a list, through step, which hands press and release straight to the Painter on
 * the event thread. The last test ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Pause menu, interruption and sound in one running MIDlet, in name order: the player answers
 * yes to sound, starts a survival level and pauses it with the right soft key.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseSoundTest {
    /**
     * The level's GameScreen, taken once in setup; tests read it through public fields or
     * reflection.
     */
    private static GameScreen game;

    /**
     * From the language question (screen 1) through the sound question (10), the main menu (4) and
     * the mode list (16) into the level (5).
     */
    @BeforeClass
    public static void startLevel() throws Exception {
        Emulator.start();
        game = (GameScreen) Painter.scene;
        waitFor(1);
        Emulator.tap(-5); // English
        waitFor(10);
        Emulator.tap(-5); // sound: yes
        waitFor(4);
        step(-2); // Play
        Emulator.tap(-5);
        waitFor(16);
        Emulator.tap(-5); // Survival
        waitFor(5);
    }

    /**
     * After the state is reached, four more frames run before returning.
     */
    private static void waitFor(int state) throws Exception {
        Emulator.awaitScreen(state);
        Emulator.frames(4);
    }

    /**
     * Holds the key for one working tick only (longer, a list scrolls on): the canvas gets the
     * press and the release on the event thread, as from the emulator, around that tick.
     */
    private static void step(final int key) throws Exception {
        // One-element arrays, since the anonymous Runnables cannot assign this method's locals.
        final int[] from = new int[1];
        final boolean[] done = new boolean[1];
        final Painter painter = Emulator.start();
        Emulator.onEventThread(new Runnable() {
            public void run() {
                from[0] = game.menu.tick;
                painter.keyPressed(key);
            }
        });
        // Each check runs on the event thread; the first one that sees menu.tick changed releases
        // the key, so the menu has taken exactly one working tick; at most 100 checks.
        for (int i = 0; i < 100 && !done[0]; i++) {
            Emulator.onEventThread(new Runnable() {
                public void run() {
                    if (game.menu.tick != from[0]) {
                        painter.keyReleased(key);
                        done[0] = true;
                    }
                }
            });
        }
        Emulator.frames(12);
    }

    /** A private field of the game, read through reflection. */
    private static Field f(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object field(String name) throws Exception {
        return f(name).get(game);
    }

    /** Every stored time as the time left from the game clock (startTime). */
    private static long[] timeLeft() {
        // Three times per actor for 24 actors, one per bullet for 10 bullets, each cooldown, then
        // lastSpawnTime, in a fixed order so two snapshots compare with assertArrayEquals.
        try {
            long[] cooldown = (long[]) field("cooldownUntil");
            long[] t = new long[24 * 3 + 10 + cooldown.length + 1];
            int n = 0;
            for (int i = 0; i < 24; i++) {
                t[n++] = game.actors[i].lastMoveTime - game.startTime;
                t[n++] = game.actors[i].actionStartTime - game.startTime;
                // A stateTime of 0 stays 0 instead of becoming relative, so an unset value reads
                // the same after startTime moves.
                t[n++] = game.actors[i].stateTime == 0 ? 0 : game.actors[i].stateTime - game.startTime;
            }
            for (int i = 0; i < 10; i++) {
                t[n++] = game.bullets[i].spawnTime - game.startTime;
            }
            for (int i = 0; i < cooldown.length; i++) {
                t[n++] = cooldown[i] - game.startTime;
            }
            t[n] = ((Long) field("lastSpawnTime")).longValue() - game.startTime;
            return t;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void a_pauseKeepsTheTimeLeftOnEveryStoredTimer() throws Exception {
        // The right soft key pauses the level onto the pause menu, screen 18.
        Emulator.tap(-7);
        waitFor(18);
        assertTrue(game.paused);
        long[] before = timeLeft();
        // Paused for at least 300 ms: every offset must still match once play runs again, and
        // startTime must lie at least 300 ms past pauseStamp.
        Thread.sleep(300);
        // back on the pause menu; the timers are read in the frame the level runs again
        final long[][] after = new long[1][];
        // The key is held while polling; the first event-thread poll that finds paused false takes
        // the snapshot, with up to 100 polls.
        Emulator.press(-7);
        for (int i = 0; i < 100 && after[0] == null; i++) {
            Emulator.onEventThread(new Runnable() {
                public void run() {
                    if (!game.paused) after[0] = timeLeft();
                }
            });
        }
        Emulator.release(-7);
        assertEquals(5, GameScreen.screenState);
        assertTrue(game.startTime - game.pauseStamp >= 300);
        assertArrayEquals(before, after[0]);
    }

    @Test
    public void b_musicIsPlayedAndStoppedOnlyWhileSoundIsOn() throws Exception {
        // The level's music plays during play, and pausing closes that player.
        Player level = game.music;
        assertEquals(Player.STARTED, level.getState());
        Emulator.tap(-7);
        waitFor(18);
        assertEquals(Player.CLOSED, level.getState());
        step(-2);
        Emulator.tap(-5); // sound off, once per press
        Emulator.frames(6);
        assertEquals("Sound: Off", game.menu.items[1]);
        // Turning sound off keeps the closed level player in music; turning it on creates and
        // starts a new player, and a third tap toggles again, after which soundSetting must read
        // 0.
        assertSame(level, game.music);
        Emulator.tap(-5); // sound on plays /snd/1.mid
        Player jingle = game.music;
        assertNotSame(level, jingle);
        assertEquals(Player.STARTED, jingle.getState());
        Emulator.tap(-5);
        assertEquals(0, ((Byte) field("soundSetting")).byteValue());
        // With sound off, resuming and pausing again must neither replace nor stop the jingle
        // player.
        Emulator.tap(-7); // resume and pause again with sound off
        waitFor(5);
        Emulator.tap(-7);
        waitFor(18);
        assertSame(jingle, game.music);
        assertEquals(Player.STARTED, jingle.getState());
        Emulator.tap(-7);
        waitFor(5);
    }

    @Test
    public void c_hiddenCanvasPausesAndShowsThePromptUntilZero() throws Exception {
        // what the emulator's window does when it is minimized and restored
        MIDletBridge.getMIDletAccess(Painter.getMidlet()).pauseApp();
        // pauseApp then startApp must leave Painter hidden and the game paused; a painted frame
        // must then show white pixels in the 20 rows from cameraOffsetY - 2, on a background whose
        // first pixel there is black.
        MIDletBridge.getMIDletAccess(Painter.getMidlet()).startApp();
        Emulator.frames(10);
        assertTrue(Painter.hidden);
        assertTrue(game.paused);
        Emulator.onEventThread(new Runnable() {
            public void run() {
                Image shot = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
                game.paint(shot.getGraphics());
                int[] row = new int[GameScreen.screenWidth * 20];
                shot.getRGB(row, 0, GameScreen.screenWidth, 0, GameScreen.cameraOffsetY - 2, GameScreen.screenWidth, 20);
                int white = 0;
                for (int i = 0; i < row.length; i++) {
                    if ((row[i] & 0xffffff) == 0xffffff) white++;
                }
                assertEquals(0, row[0] & 0xffffff);
                assertTrue(white > 0);
            }
        });
        // Key code 48, the digit 0 on MIDP, clears hidden and leaves the pause menu, which the
        // right soft key then closes.
        Emulator.tap(48);
        assertFalse(Painter.hidden);
        waitFor(18);
        Emulator.tap(-7);
        waitFor(5);
    }

    @Test
    public void d_pauseMenuAsksAndReturnsToTheMainMenu() throws Exception {
        Emulator.tap(-7);
        waitFor(18);
        // Two steps down reach Main Menu; on the question, screen 10, one step up selects Yes.
        step(-2);
        step(-2);
        Emulator.tap(-5); // Main Menu
        waitFor(10);
        assertEquals("Return to the main menu?", field("bodyText"));
        step(-1); // Yes
        Emulator.tap(-5);
        waitFor(4);
        // Leaving for the main menu must clear paused.
        assertFalse(game.paused);
    }

    @Test
    public void e_gameStateSlotLoadsBackAtThePositionsItWasSavedAt() throws Exception {
        // Names of the int and byte fields written to the slot, besides the six owned and
        // ammunition entries, the upgrade grid, current weapon and health.
        final String[] ints = {"shotCount", "hitCount", "missCount", "criticalHitCount", "totalKills", "gold", "wavesCleared"};
        final String[] bytes = {"waveIndex", "wavesSinceAdvance", "countdown", "extraEnemies"};
        Emulator.onEventThread(new Runnable() {
            public void run() {
                try {
                    // saveSlot and loadSlot are private and take the slot number as a byte; slot 2
                    // is used for both rounds.
                    Method save = GameScreen.class.getDeclaredMethod("saveSlot", byte.class);
                    Method load = GameScreen.class.getDeclaredMethod("loadSlot", byte.class);
                    save.setAccessible(true);
                    load.setAccessible(true);
                    byte[][] grid = (byte[][]) field("upgradeLevels");
                    for (int k = 0; k < 2; k++) {
                        // k 0 writes distinct values and saves them, k 1 clears them and loads
                        for (int i = 0; i < ints.length; i++) f(ints[i]).set(game, Integer.valueOf(k == 0 ? 1000 + i : 0));
                        for (int i = 0; i < bytes.length; i++) f(bytes[i]).set(game, Byte.valueOf((byte) (k == 0 ? 20 + i : 0)));
                        for (int i = 0; i < 6; i++) {
                            // Alternating ownership and values such as 30 + i and 40 + i * 3 + j
                            // give each position its own value, so a field loaded from the wrong
                            // position fails; grid[2][1] holds 47.
                            game.playerState.owned[i] = k == 0 && i % 2 == 1;
                            game.playerState.ammunition[i] = (byte) (k == 0 ? 30 + i : 0);
                            for (int j = 0; j < 3; j++) grid[i][j] = (byte) (k == 0 ? 40 + i * 3 + j : 0);
                        }
                        game.playerState.currentWeapon = (byte) (k == 0 ? 3 : 0);
                        game.playerState.actor.health = (byte) (k == 0 ? 11 : 0);
                        (k == 0 ? save : load).invoke(game, new Object[] {Byte.valueOf((byte) 2)});
                    }
                    // Every value must come back from the slot after the second round set them all
                    // to zero or false.
                    for (int i = 0; i < ints.length; i++) assertEquals(Integer.valueOf(1000 + i), field(ints[i]));
                    for (int i = 0; i < bytes.length; i++) assertEquals(Byte.valueOf((byte) (20 + i)), field(bytes[i]));
                    for (int i = 0; i < 6; i++) {
                        assertEquals(i % 2 == 1, game.playerState.owned[i]);
                        assertEquals(30 + i, game.playerState.ammunition[i]);
                        for (int j = 0; j < 3; j++) assertEquals(40 + i * 3 + j, grid[i][j]);
                    }
                    assertEquals(3, game.playerState.currentWeapon);
                    assertEquals(11, game.playerState.actor.health);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void f_pauseMenuAsksAndEndsTheMidlet() throws Exception {
        // From the main menu one step down reaches Play; fire on screen 16 takes Survival, the
        // first mode, into the level.
        step(-2); // Play, Survival
        Emulator.tap(-5);
        waitFor(16);
        Emulator.tap(-5);
        waitFor(5);
        Emulator.tap(-7);
        waitFor(18);
        // One step up from the top item selects Quit Game.
        step(-1); // Quit Game
        Emulator.tap(-5);
        waitFor(10);
        assertEquals("Quit the game?", field("bodyText"));
        step(-1); // Yes
        // Fire is pressed without waiting for frames, since the event thread stops once the MIDlet
        // ends; polling waits up to about 5 seconds (250 × 20 ms) for the bridge to drop this
        // MIDlet.
        Emulator.press(-5);
        for (int i = 0; i < 250 && MIDletBridge.getCurrentMIDlet() == Painter.getMidlet(); i++) {
            Thread.sleep(20);
        }
        // The game's running flag must be cleared once the MIDlet has ended.
        assertFalse(((Boolean) field("running")).booleanValue());
        assertNotSame(Painter.getMidlet(), MIDletBridge.getCurrentMIDlet());
    }
}
