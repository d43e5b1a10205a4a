/*
 * Drives one running game through the Emulator: startSurvival walks the menus into a Survival
 * level once, and the tests share that game in name order, so weapon choice, ammunition and lives
 * carry over from one test to the next (b leaves the knife out, c adds the grenade, and so on).
 * Whatever reads or changes game state runs through Emulator.onEventThread, on the thread that
 * also runs the game loop. Private GameScreen fields and methods are reached by reflection through
 * get, number and call; keys go in through key, fire and the Emulator's press and release.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Combat in one Survival level, in name order: the player (cell 8,11 of level 1, facing up)
 * fires the pistol and the knife, throws a grenade, picks up a dropped item, is reached and hurt
 * by an enemy that walks around the wall east of the start, and uses first aid; then the rules
 * those rest on. Enemies are placed with the game's spawnActor; stray ones are cleared first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    /**
     * Set once in startSurvival and shared by every test.
     */
    private static Painter painter;
    private static GameScreen game;

    @BeforeClass
    public static void startSurvival() throws Exception {
        painter = Emulator.start();
        game = (GameScreen) Painter.scene;
        waitFor(1);
        Emulator.tap(-5); // English
        waitFor(10);
        Emulator.tap(-5); // sound: yes
        waitFor(4);
        Emulator.press(-2); // Play, held for one menu step
        // Polls frame by frame until the choice leaves 0, at most 100 frames, so the key comes up
        // right after the first step.
        for (int i = 0; i < 100 && game.menu.getChoice() == 0; i++) {
            Emulator.frames(1);
        }
        Emulator.release(-2);
        Emulator.tap(-5);
        // Each waitFor names the screen state the key before it should lead to; 5 is also the
        // state test g expects while playing.
        waitFor(16);
        Emulator.tap(-5); // Survival
        waitFor(5);
    }

    /** No enemy left, the player's unit whole and facing up, no dropped item waiting. */
    @Before
    public void clearTheLevel() throws Exception {
        Emulator.onEventThread(new Runnable() {
            public void run() {
                // The same call starts the level's kill count again, which assertCountedAndRemoved
                // relies on.
                call("resetWave", new Object[] {Boolean.FALSE});
                // adjustEnergy takes a signed amount: here plus the maximum, in test f minus 6, in
                // g minus the whole health.
                game.adjustEnergy(player(), player().maxHealth);
                game.setUnitFrame(player(), 3);
                // A solid marker is a dropped item on the board, which test d looks for; clearing
                // all three keeps an earlier drop out of the next test.
                game.medkitMarker.solid = false;
                game.ammoMarker.solid = false;
                game.weaponMarker.solid = false;
            }
        });
        // Every spawn below is placed relative to this cell: facing up, (8,10) is the cell
        // straight in front.
        assertEquals(8, player().cellX);
        assertEquals(11, player().cellY);
    }

    private static void waitFor(int state) throws Exception {
        Emulator.awaitScreen(state);
        // Four more frames after the state change before the next key goes in.
        Emulator.frames(4);
    }

    private static Actor player() {
        return game.playerState.actor;
    }

    /**
     * Checked reflection errors become RuntimeException so the helper can run inside Runnable.run,
     * which declares none.
     */
    private static Object get(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int number(String name) {
        return ((Number) get(name)).intValue();
    }

    /**
     * Takes the first declared method with this name and argument count, without checking types;
     * wrapped primitives such as Boolean.FALSE are unboxed by reflection, and an unknown name ends
     * in IllegalArgumentException.
     */
    private static Object call(String name, Object[] args) {
        try {
            for (Method m : GameScreen.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(game, args);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException(name);
    }

    /** Holds the key for one working tick of the game, as a short press on the phone. */
    private static void key(final int code) throws Exception {
        // One-element arrays let the anonymous Runnables hand values back, as they can only
        // capture final locals.
        final int[] from = new int[1];
        final boolean[] done = new boolean[1];
        Emulator.onEventThread(new Runnable() {
            public void run() {
                from[0] = number("frameCount");
                painter.keyPressed(code);
            }
        });
        // Each poll is one trip through the event queue; the key comes up at the first poll that
        // sees frameCount past its value at the press, so the game has run at least one tick with
        // it down.
        for (int i = 0; i < 100 && !done[0]; i++) {
            Emulator.onEventThread(new Runnable() {
                public void run() {
                    if (number("frameCount") != from[0]) {
                        painter.keyReleased(code);
                        done[0] = true;
                    }
                }
            });
        }
        // Two frames so the release is handled before the caller checks anything.
        Emulator.frames(2);
    }

    private static Actor spawn(final int type, final int x, final int y) throws Exception {
        final Actor[] made = new Actor[1];
        Emulator.onEventThread(new Runnable() {
            public void run() {
                made[0] = game.spawnActor(type, x, y, 7);
                game.updateSelectorState();
            }
        });
        // A null from spawnActor fails the test here rather than later.
        assertNotNull(made[0]);
        return made[0];
    }

    /** Waits until the current weapon is ready again, then fires once. */
    private static void fire() throws Exception {
        int w = game.playerState.currentWeapon;
        // Only weapons below 5 wait, so first aid fires at once; otherwise frames pass until
        // game.startTime reaches cooldownUntil for that weapon, at most 200.
        for (int i = 0; i < 200 && w < 5 && game.startTime < ((long[]) get("cooldownUntil"))[w]; i++) {
            Emulator.frames(1);
        }
        key(-5);
    }

    private static boolean dead(Actor a) {
        // Test g sees action 3 right after the player's health reaches 0; 4 counts as dead as
        // well.
        return a.action == 3 || a.action == 4;
    }

    /** Fires at a until it dies; every hit takes off 0, the weapon's damage or 10. */
    private static int killInFront(Actor a, int damage) throws Exception {
        int shots = 0;
        // At most 40 shots; the count returned includes misses.
        while (!dead(a) && shots < 40) {
            int before = a.health;
            fire();
            shots++;
            int lost = before - a.health;
            // Each loss must be 0, the weapon's damage or 10, each capped at the health left:
            // pistol hits of 4 take 10 health to 6, 2 and then 0, the last losing only 2.
            assertTrue("lost " + lost, lost == 0 || lost == Math.min(damage, before) || lost == Math.min(10, before));
        }
        assertTrue(dead(a));
        return shots;
    }

    /**
     * The defeated unit is counted once it has blinked out, and its slot is free again; the hit
     * effects drawn with the board have played out by then.
     */
    private static void assertCountedAndRemoved(Actor a, int kills) throws Exception {
        // Up to 300 frames for the unit to blink out and free its slot.
        for (int i = 0; i < 300 && !a.free; i++) {
            Emulator.frames(1);
        }
        assertTrue(a.free);
        assertFalse(a.active);
        // Callers pass 0 since clearTheLevel's resetWave starts the count again before each test.
        assertEquals(kills + 1, number("killCount"));
        for (int i = 0; i < 5; i++) {
            assertFalse(game.effects[i].visible);
        }
    }

    @Test
    public void a_thePistolKillsAnEnemyAndSpendsOneRoundAShot() throws Exception {
        // Survival starts with the pistol, weapon 1, in hand.
        assertEquals(1, game.playerState.currentWeapon);
        int ammo = game.playerState.ammunition[1];
        // A type 2 enemy in the cell just in front of the player.
        Actor enemy = spawn(2, 8, 10);
        assertEquals(10, enemy.health);
        fire();
        assertTrue(game.effects[0].visible); // the shot's flash
        // The first shot is counted with the ones killInFront fires: dying on the third shot in
        // all costs 3 rounds.
        int shots = 1 + killInFront(enemy, 4);
        assertEquals(ammo - shots, game.playerState.ammunition[1]);
        assertCountedAndRemoved(enemy, 0);
    }

    @Test
    public void b_keyOneSelectsTheKnifeWhichKillsWithoutAmmunition() throws Exception {
        Emulator.press(49); // held over several working ticks, still one step back
        Emulator.frames(12);
        Emulator.release(49);
        Emulator.frames(2);
        assertEquals(0, game.playerState.currentWeapon);
        int ammo = game.playerState.ammunition[1];
        Actor enemy = spawn(2, 8, 10);
        // Knife damage is 1, so a kill takes ten hits unless a roll deals 10.
        killInFront(enemy, 1);
        // Still the pistol's count: the knife spends nothing.
        assertEquals(ammo, game.playerState.ammunition[1]);
        assertCountedAndRemoved(enemy, 0);
    }

    @Test
    public void c_theGrenadeFliesTwoCellsAndHurtsTheEnemiesAroundWhereItLands() throws Exception {
        Emulator.onEventThread(new Runnable() {
            public void run() {
                game.playerState.owned[4] = true; // as bought in the shop
                game.playerState.ammunition[4] = 2;
            }
        });
        // Key 51 steps forward through owned weapons as 49 steps back; from the knife b left out,
        // two steps must reach the grenade.
        key(51);
        key(51);
        assertEquals(4, game.playerState.currentWeapon);
        // (8,9) is where the grenade lands, two cells ahead; (7,8) touches it diagonally; (8,6) is
        // three cells past it and must keep its 10 health.
        Actor landing = spawn(2, 8, 9);
        Actor beside = spawn(2, 7, 8);
        Actor far = spawn(2, 8, 6);
        fire();
        assertEquals(1, game.playerState.ammunition[4]);
        // The wait assumes the grenade took bullet slot 0 and ends when that slot goes inactive,
        // at most 100 frames.
        for (int i = 0; i < 100 && game.bullets[0].active; i++) {
            Emulator.frames(1);
        }
        // bonusTileX and bonusTileY hold the cell where the grenade came down.
        assertEquals(8, game.bonusTileX);
        assertEquals(9, game.bonusTileY);
        assertTrue(dead(landing));
        assertTrue(dead(beside));
        assertEquals(10, far.health);
    }

    @Test
    public void d_aDroppedItemIsCollectedByFacingItAndFiring() throws Exception {
        // One step back from the grenade must land on the pistol.
        key(49);
        assertEquals(1, game.playerState.currentWeapon);
        Entity[] markers = {game.medkitMarker, game.ammoMarker, game.weaponMarker};
        Entity dropped = null;
        // Kills one enemy at a time, up to 25, until one of the markers turns solid.
        for (int kill = 0; kill < 25 && dropped == null; kill++) {
            // little ammunition makes a drop likelier; the level's kill count starts again
            Emulator.onEventThread(new Runnable() {
                public void run() {
                    call("resetWave", new Object[] {Boolean.FALSE});
                    game.playerState.ammunition[1] = 7;
                }
            });
            killInFront(spawn(2, 8, 10), 4);
            for (int m = 0; m < 3; m++) {
                if (markers[m].solid) {
                    dropped = markers[m];
                    // A drop lies on the killed enemy's cell, (8,10).
                    assertEquals(8, dropped.col);
                    assertEquals(10, dropped.row);
                }
            }
        }
        assertNotNull(dropped);
        int ammo = game.playerState.ammunition[1];
        int charges = game.playerState.ammunition[5];
        // With an item in front, firing picks it up.
        fire();
        assertFalse(dropped.solid);
        if (dropped == game.ammoMarker) {
            assertEquals(ammo + 10, game.playerState.ammunition[1]); // pistol ammunition
        } else {
            // Any marker but ammunition is checked as one more first-aid charge, at most 3.
            assertEquals(Math.min(3, charges + 1), game.playerState.ammunition[5]); // first aid
        }
    }

    @Test
    public void e_anEnemyWalksAroundTheWallToThePlayerAndHurtsThem() throws Exception {
        key(49); // with the knife out, which has no ammunition
        assertEquals(0, game.playerState.currentWeapon);
        // wall between (8,10..12) and (9,10..12): from (9,10) the way leads up round its end
        Actor enemy = spawn(2, 9, 10);
        StringBuffer cells = new StringBuffer();
        int health = player().health;
        // Up to 1500 frames, until the player first loses health; each cell the enemy enters is
        // noted once, in order of first visit.
        for (int i = 0; i < 1500 && player().health == health; i++) {
            String cell = "(" + enemy.cellX + "," + enemy.cellY + ")";
            if (cells.toString().indexOf(cell) < 0) {
                cells.append(cell);
            }
            Emulator.frames(1);
        }
        // Up round the top end of the wall, across, and down into the cell in front of the player.
        assertEquals("(9,10)(9,9)(8,9)(8,10)", cells.toString());
        // One hit takes 2 health; action 5 is the enemy's state when it lands.
        assertEquals(health - 2, player().health);
        assertEquals(5, enemy.action);
    }

    @Test
    public void f_firstAidUsesAChargeAndHeals() throws Exception {
        Emulator.onEventThread(new Runnable() {
            public void run() {
                // Six below full, so first aid has something to heal.
                game.adjustEnergy(player(), -6);
            }
        });
        int charges = game.playerState.ammunition[5];
        assertTrue(charges > 0);
        // One step back from the knife wraps round to first aid, weapon 5.
        key(49);
        assertEquals(5, game.playerState.currentWeapon);
        fire();
        assertEquals(player().maxHealth, player().health);
        assertEquals(charges - 1, game.playerState.ammunition[5]);
    }

    @Test
    public void g_aKilledPlayerLosesALifeAndStartsAgain() throws Exception {
        // countdown is read as the lives left.
        final int lives = game.countdown;
        Emulator.onEventThread(new Runnable() {
            public void run() {
                // Subtracting the whole health leaves exactly 0.
                game.adjustEnergy(player(), -player().health);
            }
        });
        assertEquals(3, player().action);
        for (int i = 0; i < 200 && game.countdown == lives; i++) {
            Emulator.frames(1);
        }
        assertEquals(lives - 1, game.countdown);
        // Health back at full marks the restart; the screen state stays 5 throughout.
        for (int i = 0; i < 200 && player().health != player().maxHealth; i++) {
            Emulator.frames(1);
        }
        assertEquals(player().maxHealth, player().health);
        assertEquals(5, GameScreen.screenState);
    }

    @Test
    public void h_aPathLeadsAroundTheEndOfAWallNotThroughIt() throws Exception {
        Emulator.onEventThread(new Runnable() {
            public void run() {
                // The grid has to be built before findPath reads it.
                game.buildPathGrid();
                game.findPath(9, 11, 8, 11);
            }
        });
        StringBuffer path = new StringBuffer();
        // pathStep is the first step; the start cell (9,11) is not in the list, the goal (8,11)
        // is.
        for (LinkedNode n = game.pathStep; n != null; n = n.next) {
            path.append("(" + n.x + "," + n.y + ")");
        }
        String s = path.toString();
        // Both ways round the wall are five steps, one past its upper end and one past its lower
        // end, so either is accepted.
        assertTrue(s, s.equals("(9,10)(9,9)(8,9)(8,10)(8,11)") || s.equals("(9,12)(9,13)(8,13)(8,12)(8,11)"));
    }

    /** Rolls below 3 miss, below 90 minus the weapon's hit column hit, the rest deal 10. */
    @Test
    public void i_hitAndDamageRollsHaveTheirBounds() throws Exception {
        // random is a static field; each roll swaps in a Random whose first nextInt returns the
        // chosen roll and whose later calls pass to the real one.
        final Field random = GameScreen.class.getDeclaredField("random");
        random.setAccessible(true);
        final Random real = (Random) random.get(null);
        final int[] rolls = {2, 3, 89, 90, 99};
        // Expected health lost per weapon (knife, pistol) for each roll: 2 misses, 3 and 89 deal
        // the weapon's damage, 90 and 99 deal 10.
        final int[][] lost = {{0, 1, 1, 10, 10}, {0, 4, 4, 10, 10}};
        Emulator.onEventThread(new Runnable() {
            public void run() {
                try {
                    for (int w = 0; w <= 1; w++) {
                        game.playerState.currentWeapon = (byte) w;
                        for (int r = 0; r < rolls.length; r++) {
                            final int roll = rolls[r];
                            random.set(null, new Random() {
                                boolean used;
                                public int nextInt() {
                                    if (used) return real.nextInt();
                                    used = true;
                                    return roll;
                                }
                            });
                            game.playerState.ammunition[1] = 5;
                            Actor enemy = game.spawnActor(2, 8, 10, 7);
                            // focusIndex is the enemy's slot in actors, so the shot updateState
                            // resolves goes to it.
                            game.focusIndex = java.util.Arrays.asList(game.actors).indexOf(enemy);
                            game.flags = 646;
                            // updateState runs once by itself, outside the game loop, and one call
                            // resolves one shot.
                            call("updateState", new Object[0]);
                            assertEquals("weapon " + w + " roll " + roll, lost[w][r], 10 - enemy.health);
                            assertEquals(900, game.flags);
                            // The pistol spends one of its 5 rounds per shot, the knife none.
                            assertEquals(w == 1 ? 4 : 5, game.playerState.ammunition[1]);
                            // Clears the enemy before the next roll.
                            call("resetWave", new Object[] {Boolean.FALSE});
                        }
                    }
                    random.set(null, real);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void i0_aFlashLowerThanAFlyingGrenadeIsDrawnOverIt() throws Exception {
        final int[] shot = new int[1];
        Emulator.onEventThread(new Runnable() {
            public void run() {
                // A grenade from the player's cell to (8,9); the returned bullet slot is what the
                // draw list records for it.
                shot[0] = game.spawnBullet(4, 8, 11, 8, 9, (byte) 3);
            }
        });
        final Bullet grenade = game.bullets[shot[0]];
        // Waits until the grenade's effect has a screen Y, so it is in the air and drawn.
        for (int i = 0; i < 100 && grenade.active && grenade.effect.posY == 0; i++) {
            Emulator.frames(1);
        }
        Emulator.onEventThread(new Runnable() {
            public void run() {
                assertTrue(grenade.active);
                int x = grenade.effect.cellX;
                int y = grenade.effect.cellY;
                // Offset of the grenade's screen Y from its cell's; the flashes below get this
                // offset plus 40 and plus 20.
                int below = grenade.effect.posY - game.tileToScreenY(x, y);
                // two flashes on the grenade's cell, both lower on the screen than the grenade
                assertEquals(0, game.spawnEffect(0, x, y, 0, below + 40));
                assertEquals(1, game.spawnEffect(0, x, y, 0, below + 20));
                // Drawing fills drawKind, drawOrder and drawCount with the draw list; the small
                // image only supplies a Graphics.
                game.drawBoard(javax.microedition.lcdui.Image.createImage(10, 10).getGraphics());
                int shotAt = -1;
                int flashAt = -1;
                for (int k = 0; k < game.drawCount; k++) {
                    // Kind 2 entries carry a bullet slot, kind 3 an effect slot.
                    if (game.drawKind[k] == 2 && game.drawOrder[k] == shot[0]) shotAt = k;
                    if (game.drawKind[k] == 3 && game.drawOrder[k] == 1) flashAt = k;
                }
                assertTrue(shotAt >= 0);
                // Later in the list means painted over the grenade.
                assertTrue("shot " + shotAt + ", flash " + flashAt, flashAt > shotAt);
            }
        });
    }

    @Test
    public void j_withoutAmmunitionThePistolNoLongerFires() throws Exception {
        Emulator.onEventThread(new Runnable() {
            public void run() {
                game.playerState.currentWeapon = 1;
                game.playerState.selectedItem = 1;
                game.playerState.ammunition[1] = 1;
            }
        });
        final Actor enemy = spawn(2, 8, 10);
        Emulator.onEventThread(new Runnable() {
            public void run() {
                enemy.health = 100; // the last round must not kill it, or its slot is spawned again
            }
        });
        fire();
        // The shot spent the last round.
        assertEquals(0, game.playerState.ammunition[1]);
        int health = enemy.health;
        // A second shot with none left: after 10 frames health and ammunition are unchanged and
        // flags are at 900, as after a shot in test i.
        fire();
        Emulator.frames(10);
        assertEquals(health, enemy.health);
        assertEquals(0, game.playerState.ammunition[1]);
        assertEquals(900, game.flags);
    }
}
