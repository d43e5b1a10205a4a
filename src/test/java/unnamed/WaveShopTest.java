package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Between survival waves, in one running MIDlet in name order: a cleared wave opens the safe room,
 * its gold buys ammunition, weapons and upgrade levels at the tables' prices, the next wave starts
 * with what was bought and a new start of Survival loads it from "reuwaves".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WaveShopTest {
    private static GameScreen game;

    @BeforeClass
    public static void startSurvival() throws Exception {
        Emulator.start();
        game = (GameScreen) Painter.scene;
        waitFor(1);
        Emulator.tap(-5); // English
        waitFor(10);
        Emulator.tap(-5); // sound: yes
        waitFor(4);
        enterSurvival();
    }

    private static void enterSurvival() throws Exception {
        step(-2); // Play
        Emulator.tap(-5);
        waitFor(16);
        Emulator.tap(-5); // Survival
        waitFor(5);
    }

    private static void waitFor(int state) throws Exception {
        Emulator.awaitScreen(state);
        Emulator.frames(4);
    }

    /** A menu key held for one working tick of the menu (longer, a list scrolls on). */
    private static void step(final int key) throws Exception {
        final int[] from = new int[1];
        final boolean[] done = new boolean[1];
        final Painter painter = Emulator.start();
        Emulator.onEventThread(new Runnable() {
            public void run() {
                from[0] = game.menu.tick;
                painter.keyPressed(key);
            }
        });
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

    /** Keys on the upgrade and shop screens, each held over two working ticks. */
    private static void taps(int[] keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            Emulator.tap(keys[i]);
        }
        Emulator.frames(2);
    }

    private static Field f(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static int num(String name) throws Exception {
        return ((Number) f(name).get(game)).intValue();
    }

    private static void set(final String name, final Object value) throws Exception {
        Emulator.onEventThread(new Runnable() {
            public void run() {
                try {
                    f(name).set(game, value);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private static boolean yes(String name) throws Exception {
        return ((Boolean) f(name).get(game)).booleanValue();
    }

    private static byte[][] levels() throws Exception {
        return (byte[][]) f("upgradeLevels").get(game);
    }

    /**
     * Clears the wave through the game: with one kill left to the wave's target, an enemy is
     * spawned beside the player and killed; its death animation ends and it is counted.
     */
    private static void clearWave() throws Exception {
        Emulator.onEventThread(new Runnable() {
            public void run() {
                try {
                    short[][] waves = (short[][]) f("waveTable").get(game);
                    f("killCount").setInt(game, waves[num("waveIndex")][0] - 1);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                Actor player = game.playerState.actor;
                game.adjustEnergy(game.spawnActor(2, player.cellX + 1, player.cellY, 7), -100);
            }
        });
        for (int i = 0; i < 600 && game.flags != 138; i++) {
            Emulator.frames(1);
        }
        assertEquals(138, game.flags);
        Emulator.frames(6);
    }

    @Test
    public void a_aClearedWaveOpensTheSafeRoomWithTheWavesGold() throws Exception {
        clearWave();
        assertEquals(0, num("lastEvent"));
        assertEquals(46, num("gold"));
        assertArrayEquals(new String[] {"Upgrade", "Buy", "Next Wave"}, game.menu.items);
    }

    @Test
    public void b_anUpgradeDearerThanTheGoldIsRefused() throws Exception {
        step(-5); // Upgrade
        assertEquals(1, num("lastEvent"));
        // the owned weapons but the medkit (weapon 5, always owned in Survival)
        assertArrayEquals(new byte[] {0, 1}, (byte[]) f("activeRow").get(game));
        taps(new int[] {-4, -5}); // knife speed: 50 > 46
        assertTrue(yes("blocked"));
        assertFalse(yes("editing"));
        assertEquals(46, num("gold"));
        assertEquals(0, levels()[0][0]);
        taps(new int[] {-7});
        assertEquals(0, num("lastEvent"));
    }

    @Test
    public void c_theShopSellsAmmunitionForTheWavesGold() throws Exception {
        step(-2);
        step(-5); // Buy
        assertEquals(2, num("lastEvent"));
        taps(new int[] {-5, -4}); // handgun ammunition, ten more
        assertEquals(10, num("quantity"));
        taps(new int[] {-5});
        assertEquals(35, game.playerState.ammunition[1]);
        assertEquals(46 - 10 * 2, num("gold"));
        taps(new int[] {-7});
        assertEquals(0, num("lastEvent"));
    }

    @Test
    public void d_nextWaveTakesTheNextRowWithWhatWasBoughtAndSavesIt() throws Exception {
        step(-2);
        assertEquals(2, game.menu.getChoice());
        step(-5); // Next Wave
        assertFalse(game.flags == 138);
        assertEquals(1, num("waveIndex"));
        assertEquals(35, game.playerState.ammunition[1]);
        assertTrue(Painter.loadSlots(2, "reuwaves"));
        assertEquals(26, Painter.getIntSlot(2, 7));
        assertEquals(35, Painter.getByteSlot(2, 15));
        assertEquals(1, Painter.getByteSlot(2, 38));
    }

    @Test
    public void e_survivalStartedAgainLoadsTheSavedWave() throws Exception {
        set("gold", Integer.valueOf(0));
        set("waveIndex", Byte.valueOf((byte) 0));
        Emulator.tap(-7); // pause, main menu, yes
        waitFor(18);
        step(-2);
        step(-2);
        Emulator.tap(-5);
        waitFor(10);
        step(-1);
        Emulator.tap(-5);
        waitFor(4);
        enterSurvival();
        assertEquals(26, num("gold"));
        assertEquals(1, num("waveIndex"));
        assertEquals(35, game.playerState.ammunition[1]);
    }

    @Test
    public void f_ammunitionStopsAtTheWeaponsCapAndNeedsTheWeapon() throws Exception {
        clearWave();
        set("gold", Integer.valueOf(2000));
        step(-2);
        step(-5); // Buy
        taps(new int[] {-2, -2, -5}); // SMG ammunition, SMG not owned
        assertFalse(yes("editing"));
        taps(new int[] {-2, -2, -5, -4, -1}); // medkits: 1 of 3 held
        assertEquals(2, num("quantity"));
        taps(new int[] {-5});
        assertEquals(3, game.playerState.ammunition[5]);
        assertEquals(2000 - 2 * 25, num("gold"));
    }

    @Test
    public void g_aWeaponIsSoldOnceAndJoinsTheUpgrades() throws Exception {
        taps(new int[] {-2, -2, -5, -4, -5}); // SMG for 200, yes
        assertTrue(game.playerState.owned[3]);
        assertEquals(10, game.playerState.ammunition[3]);
        assertEquals(1950 - 200, num("gold"));
        taps(new int[] {-5}); // owned: no question
        assertFalse(yes("confirmMode"));
        set("gold", Integer.valueOf(999));
        taps(new int[] {-2, -5}); // grenades for 1000
        assertTrue(yes("blocked"));
        assertFalse(game.playerState.owned[4]);
        taps(new int[] {-7});
        step(-1);
        step(-5); // Upgrade
        assertArrayEquals(new byte[] {0, 1, 3}, (byte[]) f("activeRow").get(game));
    }

    @Test
    public void h_upgradeLevelsCostTheirRowsPriceUpToTheLast() throws Exception {
        taps(new int[] {-4}); // knife speed
        int[] prices = {50, 75, 100};
        for (int level = 0; level < 3; level++) {
            int gold = num("gold");
            taps(new int[] {-5, -4, -5}); // upgrade? yes
            assertEquals(level + 1, levels()[0][0]);
            assertEquals(gold - prices[level], num("gold"));
        }
        taps(new int[] {-5}); // at the last level nothing opens
        assertFalse(yes("editing"));
        assertEquals(999 - 225, num("gold"));
    }
}
