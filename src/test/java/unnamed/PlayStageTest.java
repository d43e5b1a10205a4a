package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A player's way from the main menu into each of the three modes, walking in stage 1 (a wall, an
 * open step, a doorway into another room) and the level loader on the shipped level files. The
 * tests share one MIDlet and run in name order; the walk runs before the first wave spawns (10 s).
 * Keys to reach play from the main menu: down to New game, centre, then in the mode menu item 2
 * (stages) centre and centre again on stage 1; item 0 (waves) or item 1 (third mode) go straight in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayStageTest {

    private abstract static class Until {
        abstract boolean done();
    }

    private static GameScreen game() {
        return (GameScreen) Painter.scene;
    }

    private static Actor player() {
        return game().playerState.actor;
    }

    /** Holds the key until the condition holds (or 8 s pass), then lets it go. */
    private static void holdUntil(int key, Until until) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        Emulator.press(key);
        while (!until.done() && System.currentTimeMillis() < end) {
            Emulator.frames(1);
        }
        Emulator.release(key);
        Emulator.frames(2);
    }

    /** Waits while a long menu still scrolls (its flag 32) from earlier key presses. */
    private static void settle() throws Exception {
        for (int i = 0; i < 100 && (game().menu.flags & 32) != 0; i++) {
            Emulator.frames(1);
        }
    }

    /** Steps the open menu down until the item is chosen, then selects it. */
    private static void choose(final int item) throws Exception {
        settle();
        for (int i = 0; i < 20 && game().menu.getChoice() != item; i++) {
            final byte before = game().menu.getChoice();
            holdUntil(-2, new Until() {
                boolean done() {
                    return game().menu.getChoice() != before;
                }
            });
            settle();
        }
        assertEquals(item, game().menu.getChoice());
        final byte screen = GameScreen.screenState;
        holdUntil(-5, new Until() {
            boolean done() {
                return GameScreen.screenState != screen;
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (GameScreen.screenState == 3 && System.currentTimeMillis() < end) {
            Emulator.frames(1);
        }
    }

    /** Main menu to play: New game, then the mode item (and stage 1 in stage mode). */
    private static void play(int modeItem) throws Exception {
        assertEquals(4, GameScreen.screenState);
        choose(GameScreen.moreGamesUrl != null ? 1 : 0);
        assertEquals(16, GameScreen.screenState);
        choose(modeItem);
        if (modeItem == 2) {
            assertEquals(17, GameScreen.screenState);
            choose(game().menu.getChoice());
        }
        assertEquals(5, GameScreen.screenState);
        Emulator.frames(4);
        assertEquals(8, player().cellX);
        assertEquals(11, player().cellY);
        assertTrue((game().flags & 0x100) != 0);
    }

    /** Pause, Main Menu, yes. */
    private static void backToMainMenu() throws Exception {
        holdUntil(-7, new Until() {
            boolean done() {
                return GameScreen.screenState == 18;
            }
        });
        choose(2);
        assertEquals(10, GameScreen.screenState);
        choose(0);
        assertEquals(4, GameScreen.screenState);
    }

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Emulator.start();
        long end = System.currentTimeMillis() + 30000;
        while (GameScreen.screenState != 1 && System.currentTimeMillis() < end) {
            Emulator.frames(1);
        }
        choose(0);
        choose(1);
    }

    @Test
    public void a1_stageOneOfStageModeLoadsLevelOne() throws Exception {
        play(2);
        assertEquals(17, GameScreen.mode);
        assertEquals(0, game().levelIndex);
        assertEquals(21, game().mapWidth);
        assertEquals(1, game().currentRoom);
        assertEquals(384, game().flags);
        for (int i = 0; i < GameScreen.IMAGE_IDS.length; i++) {
            assertNotNull(game().imageCache[GameScreen.IMAGE_IDS[i]]);
        }
    }

    @Test
    public void a2_aWallBlocksTheStepRightButNotTheStepsDown() throws Exception {
        holdUntil(-4, new Until() {
            boolean done() {
                return player().direction == 1;
            }
        });
        Emulator.press(-4);
        Thread.sleep(700);
        Emulator.release(-4);
        assertEquals(8, player().cellX);
        assertEquals(11, player().cellY);
        holdUntil(-2, new Until() {
            boolean done() {
                return player().cellY == 14;
            }
        });
        assertEquals(8, player().cellX);
        assertEquals(14, player().cellY);
    }

    @Test
    public void a3_walkingThroughTheDoorwayEntersTheNextRoomAndTheCameraFollows() throws Exception {
        int roomLeft = game().cursorX;
        int cameraX = game().cameraX;
        holdUntil(-4, new Until() {
            boolean done() {
                return player().cellX == 16;
            }
        });
        assertEquals(14, player().cellY);
        assertEquals(3, game().currentRoom);
        assertNotEquals(roomLeft, game().cursorX);
        Emulator.frames(20);
        assertTrue(game().cameraX > cameraX);
        assertTrue(game().cameraX >= game().cursorX);
    }

    @Test
    public void a4_anEnemyInTheRoomSetsOffAtThePlayerAndKeepsThePlayerIn() throws Exception {
        final Actor[] enemy = new Actor[1];
        Emulator.onEventThread(new Runnable() {
            public void run() {
                enemy[0] = game().spawnActor(2, 18, 19, 7);
                game().updateSelectorState();
            }
        });
        assertEquals(900, game().flags);
        holdUntil(-3, new Until() {
            boolean done() {
                return enemy[0].action == 1 && enemy[0].targetX == 16 && enemy[0].targetY == 14;
            }
        });
        assertEquals(1, enemy[0].action);
        Emulator.press(-3);
        Thread.sleep(1000);
        Emulator.release(-3);
        assertEquals(16, player().cellX);
        assertEquals(14, player().cellY);
    }

    @Test
    public void b_theWaveModeStartsOnLevelOne() throws Exception {
        backToMainMenu();
        play(0);
        assertEquals(16, GameScreen.mode);
        assertEquals(0, game().levelIndex);
    }

    @Test
    public void c_theThirdModeStartsOnLevelTwo() throws Exception {
        backToMainMenu();
        play(1);
        assertEquals(16, GameScreen.mode);
        assertEquals(1, game().levelIndex);
        assertEquals(22, game().mapWidth);
    }

    @Test
    public void c_withoutTheLinkEntryTheMainMenuStillLeadsPlayToTheModes() throws Exception {
        String link = GameScreen.moreGamesUrl;
        assertNotNull(link);
        // the menu was built with the link entry first; the next one is built as setHost leaves
        // it when the descriptor has no link
        GameScreen.moreGamesUrl = null;
        try {
            backToMainMenu();
            assertEquals(4, game().menu.items.length);
            choose(0);
            assertEquals(16, GameScreen.screenState);
            choose(1); // back into the third mode, where the test before left the game
            assertEquals(5, GameScreen.screenState);
        } finally {
            GameScreen.moreGamesUrl = link;
        }
    }

    @Test
    public void d_everyShippedLevelLoadsWithItsSpawnInRoomOne() throws Exception {
        for (int level = 0; level < GameScreen.LEVEL_DATA_PATHS.length; level++) {
            InputStream in = getClass().getResourceAsStream(GameScreen.LEVEL_DATA_PATHS[level]);
            assertNotNull(in);
            final int width = in.read();
            final int height = in.read();
            in.close();
            final int l = level;
            Emulator.onEventThread(new Runnable() {
                public void run() {
                    GameScreen g = game();
                    g.levelIndex = (byte) l;
                    assertTrue(g.loadLevelData());
                    assertEquals(width, g.mapWidth);
                    assertEquals(height, g.mapHeight);
                    assertEquals(1, g.cellKinds[8][11]);
                    assertTrue(g.tileTypes[8][11] != 127);
                    assertTrue(g.horizontalWalls[9][11] != -1);
                    assertTrue(g.entityCount > 0);
                    g.levelIndex = 1;
                    g.loadLevelData();
                }
            });
        }
    }
}
