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
 * How each mode ends and what it keeps, on one MIDlet in name order: stage 1 cleared by its kill
 * goal unlocks stage 2 (found again from the record store as on the next start), a stage lost on
 * time is retried or left, a survival stage is won on time, the last stage leads to the all-cleared
 * screen, the count-up time leaves out the pauses, wave progress is picked up again, a death in
 * wave mode spends a life and the last one ends with the stats, and the third mode ends with its
 * stats. Play is reached by keys; the tests then set up the situation through the game's fields
 * (a wave due now, a kill count one short, a timer nearly out, the player unhurt by hits).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OutcomeTest {
    static final int SURVIVAL = 0, ENDLESS = 1, MISSIONS = 2;
    static String[] english = new String[129];
    static GameScreen game;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Emulator.start().loadStrings(english, "texten");
        game = (GameScreen) Painter.scene;
        await(1);
        Emulator.tap(-5);
        await(10);
        Emulator.tap(-5);
        await(4);
    }

    static void await(int state) throws Exception {
        Emulator.awaitScreen(state);
        Emulator.frames(4);
    }

    static Field field(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(String name) throws Exception {
        return field(name).get(game);
    }

    static long num(String name) throws Exception {
        return ((Number) get(name)).longValue();
    }

    static void set(final String name, final Object value) throws Exception {
        Emulator.onEventThread(new Runnable() {
            public void run() {
                try {
                    field(name).set(game, value);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    static void hurt(final Actor actor) throws Exception {
        Emulator.onEventThread(new Runnable() {
            public void run() {
                game.adjustEnergy(actor, -100);
            }
        });
    }

    /** Holds the key for one working tick of the open menu (longer, the list moves on). */
    static void step(final int key) throws Exception {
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

    static void choose(int item) throws Exception {
        for (int i = 0; i < 6 && game.menu.getChoice() != item; i++) {
            step(-2);
        }
        assertEquals(item, game.menu.getChoice());
        Emulator.tap(-5);
    }

    /** From the main menu to the given mode; Missions stops on the stage select. */
    static void play(int mode) throws Exception {
        choose(1);
        await(16);
        choose(mode);
        await(mode == MISSIONS ? 17 : 5);
    }

    /** From the stage select into the given stage, with the first wave due at once. */
    static void stage(int n) throws Exception {
        set("stageIndex", new Integer(n));
        Emulator.tap(-5);
        await(5);
        set("enemyFinal", Boolean.TRUE);
        set("lastSpawnTime", new Long(0));
    }

    /** Waits for a spawned enemy still standing in the player's room (a kill counts once drawn). */
    static Actor enemy() throws Exception {
        for (int i = 0; i < 1500; i++) {
            for (int n = 3; n < 24; n++) {
                Actor a = game.actors[n];
                if (a.active && a.action != 3 && a.action != 4 && game.cellKinds[a.cellX][a.cellY] == game.currentRoom) {
                    return a;
                }
            }
            Emulator.frames(1);
        }
        throw new AssertionError("no enemy spawned");
    }

    static String[] dialogLines() throws Exception {
        Field lines = TextBox.class.getDeclaredField("lines");
        lines.setAccessible(true);
        return (String[]) lines.get(get("dialog"));
    }

    /** Waits for the first spawn, which starts the stage clock. */
    static void spawned() throws Exception {
        set("lastSpawnTime", new Long(0));
        for (int i = 0; i < 600 && num("spawnedCount") == 0; i++) {
            Emulator.frames(1);
        }
    }

    static void endOnTime() throws Exception {
        spawned();
        set("elapsedMs", new Long(1000));
    }

    @Test
    public void a_clearedStageUnlocksTheNextFromTheSavedProgress() throws Exception {
        play(MISSIONS);
        stage(1);
        set("killCount", new Integer(15));
        hurt(enemy());
        await(19);
        assertEquals(english[27], get("title"));
        assertArrayEquals(new String[] {english[24]}, game.menu.items);
        Emulator.tap(-5);
        await(17);
        assertEquals(2, num("stageIndex"));
        // as on the next start: nothing unlocked in memory, the stage select reads "reumissions"
        Emulator.tap(-7);
        await(16);
        Emulator.tap(-7);
        await(4);
        set("stageUnlocked", new boolean[13]);
        set("stageIndex", new Integer(1));
        play(MISSIONS);
        assertFalse(((boolean[]) get("stageUnlocked"))[3]);
        Emulator.tap(-4);
        assertEquals(2, num("stageIndex"));
        Emulator.tap(-4);
        assertEquals(2, num("stageIndex"));
    }

    @Test
    public void b_stageLostOnTimeIsRetriedOrLeft() throws Exception {
        stage(1);
        endOnTime();
        await(20);
        assertEquals(english[28], get("title"));
        assertArrayEquals(new String[] {"Yes", "No"}, game.menu.items);
        assertTrue(english[70].startsWith(dialogLines()[0].trim()));
        Emulator.tap(-5); // yes
        await(5);
        assertEquals(120000, num("elapsedMs"));
        assertEquals(0, num("killCount"));
        set("enemyFinal", Boolean.TRUE);
        endOnTime();
        await(20);
        step(-2); // no
        Emulator.tap(-5);
        await(4);
    }

    @Test
    public void c_survivalStageIsWonWhenItsTimeRunsOut() throws Exception {
        play(MISSIONS);
        stage(3);
        endOnTime();
        await(19);
        Emulator.tap(-5);
        await(17);
        assertEquals(4, num("stageIndex"));
        assertTrue(((boolean[]) get("stageUnlocked"))[4]);
    }

    @Test
    public void d_lastStageLeadsToAllCleared() throws Exception {
        stage(12);
        set("killCount", new Integer(50));
        await(19);
        Emulator.tap(-5);
        await(21);
        assertEquals(english[29], get("title"));
        assertEquals(12, num("stageIndex"));
        Emulator.tap(-5);
        await(4);
    }

    @Test
    public void e_countUpTimeLeavesOutEveryPause() throws Exception {
        play(MISSIONS);
        stage(2);
        spawned();
        Emulator.frames(4);
        long start = System.currentTimeMillis() - num("elapsedMs");
        long paused = 0;
        for (int i = 0; i < 2; i++) {
            long from = System.currentTimeMillis();
            Emulator.tap(-7);
            await(18);
            Thread.sleep(1500);
            Emulator.tap(-5); // resume
            await(5);
            paused += System.currentTimeMillis() - from;
        }
        long played = System.currentTimeMillis() - start - paused;
        assertTrue(num("elapsedMs") + " ms counted for " + played, Math.abs(num("elapsedMs") - played) < 700);
        Emulator.tap(-7);
        await(18);
        step(-2);
        step(-2);
        Emulator.tap(-5); // main menu
        await(10);
        step(-1); // yes
        Emulator.tap(-5);
        await(4);
    }

    @Test
    public void f_waveProgressIsPickedUpOnTheNextStart() throws Exception {
        play(SURVIVAL);
        set("enemyFinal", Boolean.TRUE);
        set("lastSpawnTime", new Long(0));
        set("killCount", new Integer(9));
        hurt(enemy());
        for (int i = 0; i < 600 && num("flags") != 138; i++) {
            Emulator.frames(1);
        }
        choose(2); // next wave
        Emulator.frames(4);
        assertEquals(1, num("waveIndex"));
        long gold = num("gold");
        Emulator.tap(-7);
        await(18);
        step(-2);
        step(-2);
        Emulator.tap(-5);
        await(10);
        step(-1);
        Emulator.tap(-5);
        await(4);
        set("waveIndex", new Byte((byte) 0));
        set("gold", new Integer(0));
        play(SURVIVAL);
        assertEquals(1, num("waveIndex"));
        assertEquals(gold, num("gold"));
    }

    @Test
    public void g_waveDeathSpendsALifeAndTheLastEndsWithStats() throws Exception {
        set("enemyFinal", Boolean.TRUE);
        assertEquals(2, game.countdown);
        hurt(game.playerState.actor);
        for (int i = 0; i < 600 && game.countdown == 2; i++) {
            Emulator.frames(1);
        }
        assertEquals(1, game.countdown);
        assertEquals(5, GameScreen.screenState);
        for (int i = 0; i < 200 && game.playerState.actor.health != game.playerState.actor.maxHealth; i++) {
            Emulator.frames(1);
        }
        assertEquals(game.playerState.actor.maxHealth, game.playerState.actor.health);
        set("countdown", new Byte((byte) 0));
        hurt(game.playerState.actor);
        await(22);
        assertEquals(english[30], get("title"));
        String[] lines = dialogLines();
        assertEquals(6, lines.length);
        int[] labels = {94, 96, 95, 97, 98, 99};
        for (int i = 0; i < 6; i++) {
            assertTrue(lines[i], lines[i].startsWith(english[labels[i]] + ": "));
        }
        Emulator.tap(-5);
        await(4);
        play(SURVIVAL); // the game over started the waves afresh
        assertEquals(0, num("waveIndex"));
        assertEquals(2, game.countdown);
    }

    @Test
    public void h_thirdModeEndsWithItsStats() throws Exception {
        Emulator.tap(-7);
        await(18);
        step(-2);
        step(-2);
        Emulator.tap(-5);
        await(10);
        step(-1);
        Emulator.tap(-5);
        await(4);
        play(ENDLESS);
        hurt(game.playerState.actor);
        await(22);
        String[] lines = dialogLines();
        assertEquals(5, lines.length);
        assertTrue(lines[4], lines[4].startsWith(english[98] + ": "));
        Emulator.tap(-5);
        await(4);
    }
}
