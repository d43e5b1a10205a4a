/*
 * Runs the game-side rules for one screen. AI turns can drop one of three pickup markers on a
 * unit's cell, and the player collects a marker by facing it; collecting unlocks or raises the
 * stats held in playerState.flags and playerState.values. The class also provides grid-direction
 * stepping helpers with a backward ring search, saves settings, game state and stage progress in
 * four record slots, and plays MIDI sound. tryAiAction produces at most one marker per call,
 * tryTriggerPending applies and clears one, and every stat change ends by clamping values 1 to 4
 * against costs. saveSlot and loadSlot walk the same field sequence with one running index, and
 * initAudio has to run before playMidi or stopSound can use audioControl.
 */
package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameScreen implements InputHandler {

    boolean paused = false;
    boolean blinking = false;
    public byte phase;
    /**
     * Set by initAudio; playMidi creates every music player through it.
     */
    private Menu audioControl;
    private Image glowImage = null;
    /**
     * Persisted under DIFFICULTY_SAVE_KEY and reset to 1 when that record fails to load; only a
     * value above zero lets playMidi and stopSound touch the player.
     */
    private byte selection = 1;
    /**
     * Volume percentages; initAudio reads only the last step, 100.
     */
    private byte[] percentSteps = {
        0, 20, 40, 60, 80, 100
    };

    protected static int screenHeight;

    protected static int screenWidth;

    protected static int cameraOffsetX;

    protected static int cameraOffsetY;

    boolean gameOver2 = false;
    private byte languageIndex;
    /**
     * Each save key is both the GameDisplay slot number and the index of its record name in
     * recordNames.
     */
    static final byte LANGUAGE_SAVE_KEY = 0;

    static final byte DIFFICULTY_SAVE_KEY = 1;

    static final byte GAME_STATE_SAVE_KEY = 2;

    static final byte STAGE_PROGRESS_SAVE_KEY = 3;

    public static byte subState = 0;
    public static byte nextState = -1;
    public static byte previousState = -1;
    public static byte mode = 0;

    /**
     * Record store names, one per save key in key order 0 to 3.
     */
    private static final String[] recordNames = {
        "reulang", "reusettings", "reuwaves", "reumissions"
    };
    long startTime;
    int lastTick;
    int cameraX2;
    int cameraY2;
    public static final int[] GROUP_IDS = {
        0, 1, 2, 3, 4, 5
    };
    /**
     * Six rows by three columns of levels 0 to 3. getLevelOffset reads the row given by
     * playerState.index, and getRowOffset reads the row given by activeRow[cursorIndex]. All 18
     * cells are saved and loaded row by row.
     */
    private byte[][] collisionGrid = new byte[6][3];
    /**
     * Only entries 1 to 4 are read here, as the caps for playerState.values 1 to 4 after every
     * pickup: 99, 30, 60 and 8.
     */
    private byte[] costs = {
        0, 99, 30, 60, 8, 3
    };
    private int cursorIndex;
    private int cursorSub;
    byte countdown;
    /**
     * Indexed by a unit's kind. findUnitAt skips any kind whose first column is 0, so units of
     * kinds 0, 1, 3, 7 and 10 are never found on the grid.
     */
    public static final int[][] layoutTable = {
        {
            0, 0
        }, {
            0, 0
        }, {
            1, 4
        }, {
            0, 0
        }, {
            1, 4
        }, {
            1, 8
        }, {
            1, 8
        }, {
            0, 0
        }, {
            1, 5
        }, {
            1, 4
        }, {
            0, 0
        }, {
            1, 2
        }
    };
    /**
     * Supplies the flags, values, index and actor that every pickup and save method reads, so it
     * must be set before any of them runs.
     */
    MenuScreen playerState;
    /**
     * resetSlot writes this object's starting position, index and values.
     */
    MenuScreen cursor = new MenuScreen(this);
    /**
     * findUnitAt reads entries 0 to 23, and the AI queue methods read posX, posY and kind of entry
     * i.
     */
    Actor[] units;
    byte[] drawKind = new byte[150];
    short drawCount;
    byte[][] tileFlags = new byte[72][50];
    boolean[] exitOpen = new boolean[4];
    byte activeTeam;
    int ghostChain;
    int deathTimer;
    int frightTimer;
    int blinkTimer;
    long moveStart;
    public static final int[] IMAGE_IDS = {8, 8, 8, 8, 8, 140, 140, 140, 140, 140, 140, 140, 140, 140, 140, 140, 140, 140, 140,
            140, 140, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 152, 152, 152, 0};
    /**
     * Four (dx, dy) unit steps, one along each axis sign.
     */
    public static final int[][] directionOffsets = {
        {
            0, -1
        }, {
            -1, 0
        }, {
            0, 1
        }, {
            1, 0
        }
    };
    int animStep;
    int animScale;
    byte actionIndex;
    /**
     * gateLeft, gateRight and gateCenter are the gift, level-upgrade and bonus markers. While
     * ready is true a marker is placed and not yet collected, and posX/posY is its cell.
     */
    AnimatedSprite gateLeft;
    /**
     * Recomputed on each tryQueueGift call from the player's row, so it carries nothing between
     * calls.
     */
    private byte chanceBonus;
    AnimatedSprite gateRight;

    AnimatedSprite gateCenter;
    /**
     * Grows on every failed upgrade attempt and drops to 0 on success, which raises the odds of
     * the next roll; see tryQueueUpgrade.
     */
    private byte ammoSlot;
    /**
     * Grows after failed bonus rolls and drops to 0 on a win; it adds directly to the bonus chance
     * in percent.
     */
    private byte dodgeCounter;

    /**
     * Mode 0 lets room flags block gift and upgrade markers; only mode 2 allows bonus markers.
     */
    private byte aiMode;
    private int ageTicks;
    private int damageBonus;
    private byte experience;
    private byte levelIndex2;
    private byte ammo;
    private int gold;

    /**
     * The result follows a four-column layout, column + 4 * level, so slot s at level l returns s
     * + 4l; for example, slot 1 at level 2 gives 9. A level outside 0 to 3, or a slot outside 0 to
     * 2, leaves the result at 0. playerState.index must be a valid collisionGrid row, 0 to 5.
     */
    private byte getLevelOffset(byte slot) {
        byte offset = 0;
        switch (slot) {
            case 0: {
                byte level = this.collisionGrid[this.playerState.index][0];
                if (level == 0) {
                    offset = 0;
                    break;
                }

                if (level == 1) {
                    offset = 4;
                    break;
                }

                if (level == 2) {
                    offset = 8;
                    break;
                }

                if (level != 3) {
                    break;
                }

                offset = 12;
                break;
            }
            case 1: {
                byte level = this.collisionGrid[this.playerState.index][1];
                if (level == 0) {
                    offset = 1;
                    break;
                }

                if (level == 1) {
                    offset = 5;
                    break;
                }

                if (level == 2) {
                    offset = 9;
                    break;
                }

                if (level != 3) {
                    break;
                }

                offset = 13;
                break;
            }
            case 2: {
                byte level = this.collisionGrid[this.playerState.index][2];
                if (level == 0) {
                    offset = 2;
                    break;
                }

                if (level == 1) {
                    offset = 6;
                    break;
                }

                if (level == 2) {
                    offset = 10;
                    break;
                }

                if (level != 3) {
                    break;
                }

                offset = 14;
                break;
            }
        }
        return offset;
    }

    /**
     * Fills the fourth column of the same layout, 3 + 4 * level, for the cell picked by
     * activeRow[cursorIndex] and cursorSub; level 1 gives 7. There is no case for level 3, so
     * level 3 or any other value returns 0, while a null activeRow reads as level 0 and returns 3.
     */
    private byte getRowOffset() {
        byte level = 0;
        byte offset = 0;
        if (this.activeRow != null) {
            level = this.collisionGrid[this.activeRow[this.cursorIndex]][this.cursorSub];
        }

        switch (level) {
            case 0: {
                offset = 3;
                break;
            }
            case 1: {
                offset = 7;
                break;
            }
            case 2: {
                offset = 11;
                break;
            }
        }

        return offset;
    }

    /**
     * Maps cursorIndex to a collisionGrid row for getRowOffset.
     */
    private byte[] activeRow;

    // Searches backwards from the actor in widening rings for a piece other than 2.
    int findReachableCell(Actor actor) {
        // findPieceAt codes -1 and 2 both count as empty. The start cell is tested first. If it is
        // empty, each ring moves the probe one more back-step along the actor's direction, so ring
        // n sits n back-steps from the start, and tests that cell. For distances 1 to n it then
        // tests one cell ahead of the probe with stepX/stepY and one to its side with
        // sideStepX/sideStepY. The first non-empty code ends the whole search. At most three rings
        // are tried; if all stay empty, the last empty code is kept.
        int result;
        int x = actor.posX;
        int y = actor.posY;
        byte dir = actor.direction;
        int piece = this.findPieceAt(0, x, y, false);
        if (piece == -1 || piece == 2) {
            int ring = 1;
            // The label lets a hit found in the inner loop leave both loops at once.
            search:
            while (ring < 4) {
                x = this.backStepX(x, dir, 1);
                y = this.backStepY(y, dir, 1);
                piece = this.findPieceAt(0, x, y, false);
                if (piece == -1 || piece == 2) {
                    int step = 0;
                    while (step < ring) {
                        int found = this.findPieceAt(0, this.stepX(x, dir, step + 1),
                                this.stepY(y, dir, step + 1), false);
                        if (found == -1 || found == 2) {
                            found = this.findPieceAt(0,
                                    this.sideStepX(x, dir, step + 1),
                                    this.sideStepY(y, dir, step + 1), false);
                            if (found == -1 || found == 2) {
                                ++step;
                                continue;
                            }

                            piece = found;
                            break search;
                        }

                        piece = found;
                        break search;
                    }

                    ++ring;
                    continue;
                }

                // The back-stepped cell itself holds a piece, so it is returned without scanning
                // the rest of its ring.
                break search;
            }

            result = piece;
        } else {
            result = piece;
        }

        // Code 2 never leaves this method; it comes out as -1, the same as an empty cell.
        if (result == 2) {
            result = -1;
        }

        return result;
    }

    /**
     * Chooses one of eight frames from the offset to the target, using 2:1 slope bands instead of
     * angles. When |dy| is at most half of |dx| the offset counts as horizontal (frame 5 for left,
     * 1 for right). When |dy| is more than twice |dx| it counts as vertical (3 for dy <= 0, 7
     * otherwise), and the band in between is diagonal. Examples: dx 4, dy 1 gives frame 1; dx 2,
     * dy 3 gives 0; dx 1, dy -5 gives 3.
     */
    void faceTowardPoint(Actor actor, int targetX, int targetY) {
        int dx = targetX - actor.posX;
        int dy = targetY - actor.posY;
        if (dx == 0 && dy == 0) {
            this.setUnitFrame(actor, 0);
        } else if (Math.abs(dy) * 2 <= Math.abs(dx)) {
            if (dx <= 0) {
                this.setUnitFrame(actor, 5);
            } else {
                this.setUnitFrame(actor, 1);
            }
        } else if (Math.abs(dy) <= Math.abs(dx) * 2) {
            if (dx <= 0 && dy <= 0) {
                this.setUnitFrame(actor, 4);
            } else if (dx <= 0) {
                this.setUnitFrame(actor, 6);
            } else if (dy <= 0) {
                this.setUnitFrame(actor, 2);
            } else {
                this.setUnitFrame(actor, 0);
            }
        } else if (dy <= 0) {
            this.setUnitFrame(actor, 3);
        } else {
            this.setUnitFrame(actor, 7);
        }
    }

    /**
     * stepX and stepY together move distance cells along one axis. Directions 0 and 1 decrease y,
     * 2 and 3 decrease x, 4 and 5 increase y, and 6 and 7 increase x. Distance 0 returns the input
     * coordinate, and a direction outside 0 to 7 returns -1 instead of a coordinate.
     */
    int stepX(int x, int direction, int distance) {
        int res = -1;
        if (distance == 0) {
            res = x;

        }
        else if (direction == 4) {
            res = x;

        }
        else if (direction == 3) {
            res = x - distance;

        }
        else if (direction == 2) {
            res = x - distance;

        }
        else if (direction == 1) {
            res = x;

        }
        else if (direction == 0) {
            res = x;

        }
        else if (direction == 7) {
            res = x + distance;

        }
        else if (direction == 6) {
            res = x + distance;

        }
        else if (direction == 5) {
            res = x;

        }
        return res;
    }

    /**
     * Must be paired with stepX using the same direction and distance. For example, from (5, 5)
     * with direction 4 and distance 2 the pair gives (5, 7).
     */
    int stepY(int y, int direction, int distance) {
        int res = -1;
        if (distance == 0) {
            res = y;

        }
        else if (direction == 4) {
            res = y + distance;

        }
        else if (direction == 3) {
            res = y;

        }
        else if (direction == 2) {
            res = y;

        }
        else if (direction == 1) {
            res = y - distance;

        }
        else if (direction == 0) {
            res = y - distance;

        }
        else if (direction == 7) {
            res = y;

        }
        else if (direction == 6) {
            res = y;

        }
        else if (direction == 5) {
            res = y + distance;

        }
        return res;
    }

    /**
     * sideStepX and sideStepY pair the directions shifted by one from stepX: 1 and 2 increase y, 3
     * and 4 increase x, 5 and 6 decrease y, and 7 and 0 decrease x. Distance 0 and unknown
     * directions follow the same rules as stepX.
     */
    int sideStepX(int x, int direction, int distance) {
        int res = -1;
        if (distance == 0) {
            res = x;

        }
        else if (direction == 4) {
            res = x + distance;

        }
        else if (direction == 3) {
            res = x + distance;

        }
        else if (direction == 2) {
            res = x;

        }
        else if (direction == 1) {
            res = x;

        }
        else if (direction == 0) {
            res = x - distance;

        }
        else if (direction == 7) {
            res = x - distance;

        }
        else if (direction == 6) {
            res = x;

        }
        else if (direction == 5) {
            res = x;

        }

        return res;
    }

    /**
     * Paired with sideStepX. From (5, 5) with distance 1, direction 0 gives (4, 5) and direction 1
     * gives (5, 6).
     */
    int sideStepY(int y, int direction, int distance) {
        int res = -1;
        if (distance == 0) {
            res = y;

        }
        else if (direction == 4) {
            res = y;

        }
        else if (direction == 3) {
            res = y;

        }
        else if (direction == 2) {
            res = y + distance;

        }
        else if (direction == 1) {
            res = y + distance;

        }
        else if (direction == 0) {
            res = y;

        }
        else if (direction == 7) {
            res = y;

        }
        else if (direction == 6) {
            res = y - distance;

        }
        else if (direction == 5) {
            res = y - distance;

        }
        return res;
    }

    /**
     * backStepX and backStepY move diagonally for even directions and straight for odd ones: 0 is
     * (+d, +d), 1 is (+d, 0), 2 is (+d, -d), 3 is (0, -d), 4 is (-d, -d), 5 is (-d, 0), 6 is (-d,
     * +d) and 7 is (0, +d). For example, (5, 5) with direction 2 and distance 1 moves to (6, 4).
     */
    int backStepX(int x, int direction, int distance) {
        int res = -1;
        if (distance == 0) {
            res = x;

        }
        else if (direction == 4) {
            res = x - distance;

        }
        else if (direction == 3) {
            res = x;

        }
        else if (direction == 2) {
            res = x + distance;

        }
        else if (direction == 1) {
            res = x + distance;

        }
        else if (direction == 0) {
            res = x + distance;

        }
        else if (direction == 7) {
            res = x;

        }
        else if (direction == 6) {
            res = x - distance;

        }
        else if (direction == 5) {
            res = x - distance;

        }

        return res;
    }

    /**
     * Paired with backStepX. findReachableCell calls both with distance 1 once per ring, so the
     * offsets add up across rings.
     */
    int backStepY(int y, int direction, int distance) {
        int res = -1;
        if (distance == 0) {
            res = y;

        }
        else if (direction == 4) {
            res = y - distance;

        }
        else if (direction == 3) {
            res = y - distance;

        }
        else if (direction == 2) {
            res = y - distance;

        }
        else if (direction == 1) {
            res = y;

        }
        else if (direction == 0) {
            res = y + distance;

        }
        else if (direction == 7) {
            res = y + distance;

        }
        else if (direction == 6) {
            res = y + distance;

        }
        else if (direction == 5) {
            res = y;

        }

        return res;
    }

    /**
     * Scans the first 24 entries of units, which must all be non-null, and returns the lowest
     * matching index or -1. A unit matches only if it is active, its state is neither 3 nor 4, its
     * kind has a non-zero first layoutTable column, and it sits exactly on (x, y).
     */
    int findUnitAt(int x, int y) {
        int result;
        int index = 0;
        while (true) {
            if (index < 24) {
                if (!this.units[index].active || this.units[index].state == 3
                        || this.units[index].state == 4
                        || GameScreen.layoutTable[this.units[index].kind][0] == 0
                        || this.units[index].posX != x
                        || this.units[index].posY != y) {
                    ++index;
                    continue;
                }

                result = index;
            } else {
                result = -1;
            }

            // Reached both on a hit and once index passes 24; the continue above is the only path
            // that repeats the loop.
            break;
        }

        return result;
    }

    /**
     * Targets the cell the player faces: direction 1 adds 1 to x, 3 subtracts 1 from y, 5
     * subtracts 1 from x, and 7 adds 1 to y. Any other direction leaves the player's own cell as
     * the target. At most one marker is applied per call, checked in the order gift, level
     * upgrade, bonus, so a second ready marker on the same cell waits for a later call.
     */
    boolean tryTriggerPending() {
        boolean triggered = false;
        byte x = this.playerState.actor.posX;
        byte y = this.playerState.actor.posY;
        int targetX = x;
        int targetY = y;
        if (this.playerState.actor.direction == 1) {
            ++targetX;
        } else if (this.playerState.actor.direction == 3) {
            --targetY;
        } else if (this.playerState.actor.direction == 5) {
            --targetX;
        } else if (this.playerState.actor.direction == 7) {
            ++targetY;
        }

        if (this.gateLeft.posX != targetX || this.gateLeft.posY != targetY
                || !this.gateLeft.ready) {
            if (this.gateRight.posX != targetX || this.gateRight.posY != targetY
                    || !this.gateRight.ready) {
                if (this.gateCenter.posX == targetX && this.gateCenter.posY == targetY
                        && this.gateCenter.ready) {
                    this.applyBonusUpgrade();
                    triggered = true;
                }
            } else {
                this.applyLevelUpgrade();
                triggered = true;
            }
        } else {
            this.applyGift();
            triggered = true;
        }

        return triggered;
    }

    private int turnCount;
    /**
     * Gives unit i at most one marker per call: a bonus attempt first, then a gift, then an
     * upgrade, each tried only if the previous attempt returned false.
     */
    private void tryAiAction(int i) {
        if (!this.tryQueueBonus(i)) {
            if (!this.tryQueueGift(i)) {
                if (!this.tryQueueUpgrade(i)) {
                }
            }
        }
    }

    /**
     * Runs only in aiMode 2 and from turnCount 5 onward. A roll of randomBelow(100) below 3 +
     * dodgeCounter wins; it queues the bonus on unit i's cell, resets dodgeCounter and returns
     * true whatever queueBonus reports. After a loss dodgeCounter grows on every even turnCount,
     * or only on multiples of 3 once flags 2, 3 and 4 are all set. For example, dodgeCounter 7
     * means a roll below 10 wins.
     */
    private boolean tryQueueBonus(int i) {
        boolean result;
        if (this.aiMode != 2) {
            result = false;
        } else if (this.turnCount < 5) {
            result = false;
        } else if (GameScreen.randomBelow(100) < 3 + this.dodgeCounter) {
            this.queueBonus(this.units[i].posX, this.units[i].posY);
            this.dodgeCounter = 0;
            result = true;
        } else {
            if (!this.playerState.flags[3] || !this.playerState.flags[2]
                    || !this.playerState.flags[4]) {
                if (this.turnCount % 2 == 0) {
                    ++this.dodgeCounter;
                }
            } else if (this.turnCount % 3 == 0) {
                ++this.dodgeCounter;
            }

            result = false;
        }

        return result;
    }

    /**
     * Places the bonus marker only when none is pending; if one is pending it keeps its cell and
     * false is returned. queueUpgrade and queueGift follow the same rule for their own markers.
     */
    private boolean queueBonus(byte x, byte y) {
        boolean result;
        if (this.gateCenter.ready) {
            result = false;
        } else {
            this.gateCenter.posX = x;
            this.gateCenter.posY = y;
            this.gateCenter.ready = true;
            result = true;
        }

        return result;
    }

    /**
     * Consumes the bonus marker and unlocks the first missing stat in the order flag 0, 1, 3, 2,
     * 4. Values 1, 3, 2 and 4 start at 10, 10, 5 and 2, and flag 0 brings no value. While
     * playerState.index is 127, each unlock also calls setDirection with the flag number. Once all
     * five flags are set, the marker adds 10, 5, 2 and 1 to values 1, 3, 2 and 4 instead.
     */
    private void applyBonusUpgrade() {
        this.gateCenter.ready = false;
        if (!this.playerState.flags[0]) {
            this.playerState.flags[0] = true;
            if (this.playerState.index == 127) {
                this.setDirection(0);
            }
        } else if (!this.playerState.flags[1]) {
            this.playerState.flags[1] = true;
            this.playerState.values[1] = 10;
            if (this.playerState.index == 127) {
                this.setDirection(1);
            }
        } else if (!this.playerState.flags[3]) {
            this.playerState.flags[3] = true;
            this.playerState.values[3] = 10;
            if (this.playerState.index == 127) {
                this.setDirection(3);
            }
        } else if (!this.playerState.flags[2]) {
            this.playerState.flags[2] = true;
            this.playerState.values[2] = 5;
            if (this.playerState.index == 127) {
                this.setDirection(2);
            }
        } else if (!this.playerState.flags[4]) {
            this.playerState.flags[4] = true;
            this.playerState.values[4] = 2;
            if (this.playerState.index == 127) {
                this.setDirection(4);
            }
        } else {
            this.playerState.values[1] += 10;
            this.playerState.values[3] += 5;
            this.playerState.values[2] += 2;
            ++this.playerState.values[4];
        }

        // The caps are applied after every branch; for example, with all flags set and values[1]
        // at 95, the sum 105 is cut back to 99.
        if (this.playerState.values[1] > this.costs[1]) {
            this.playerState.values[1] = this.costs[1];
        }

        if (this.playerState.values[3] > this.costs[3]) {
            this.playerState.values[3] = this.costs[3];
        }

        if (this.playerState.values[2] > this.costs[2]) {
            this.playerState.values[2] = this.costs[2];
        }

        if (this.playerState.values[4] > this.costs[4]) {
            this.playerState.values[4] = this.costs[4];
        }
    }

    /**
     * Consumes the upgrade marker. If the value at playerState.index is already 99 or more,
     * nothing else changes. Otherwise that stat gains 10 (index 1), 2 (index 2), 5 (index 3) or 1
     * (index 4), and each other stat among 1 to 4 whose flag is set gains a side amount of 3, 1, 2
     * or 1 for values 1, 2, 3 and 4. Any other index, such as 0 or 5, adds 10 to values[1] and the
     * side amounts to values 2 to 4.
     */
    private void applyLevelUpgrade() {
        this.gateRight.ready = false;
        if (this.playerState.values[this.playerState.index] < 99) {
            switch (this.playerState.index) {
                case 1: {
                    this.playerState.values[this.playerState.index] += 10;
                    if (this.playerState.flags[2]) {
                        ++this.playerState.values[2];
                    }

                    if (this.playerState.flags[3]) {
                        this.playerState.values[3] += 2;
                    }

                    if (this.playerState.flags[4]) {
                        ++this.playerState.values[4];
                    }
                    break;
                }
                case 2: {
                    this.playerState.values[this.playerState.index] += 2;
                    if (this.playerState.flags[1]) {
                        this.playerState.values[1] += 3;
                    }

                    if (this.playerState.flags[3]) {
                        this.playerState.values[3] += 2;
                    }

                    if (this.playerState.flags[4]) {
                        ++this.playerState.values[4];
                    }
                    break;
                }
                case 3: {
                    this.playerState.values[this.playerState.index] += 5;
                    if (this.playerState.flags[1]) {
                        this.playerState.values[1] += 3;
                    }

                    if (this.playerState.flags[2]) {
                        ++this.playerState.values[2];
                    }

                    if (this.playerState.flags[4]) {
                        ++this.playerState.values[4];
                    }
                    break;
                }
                case 4: {
                    ++this.playerState.values[this.playerState.index];
                    if (this.playerState.flags[1]) {
                        this.playerState.values[1] += 3;
                    }

                    if (this.playerState.flags[2]) {
                        ++this.playerState.values[2];
                    }

                    if (this.playerState.flags[3]) {
                        this.playerState.values[3] += 2;
                    }
                    break;
                }
                default: {
                    this.playerState.values[1] += 10;
                    if (this.playerState.flags[2]) {
                        ++this.playerState.values[2];
                    }

                    if (this.playerState.flags[3]) {
                        this.playerState.values[3] += 2;
                    }

                    if (this.playerState.flags[4]) {
                        ++this.playerState.values[4];
                    }
                }
            }

            // Same capping as applyBonusUpgrade. For example, index 3 with values[3] at 58 and
            // flag 1 set gives 63, cut to 60, and values[1] rises by 3.
            if (this.playerState.values[1] > this.costs[1]) {
                this.playerState.values[1] = this.costs[1];
            }

            if (this.playerState.values[3] > this.costs[3]) {
                this.playerState.values[3] = this.costs[3];
            }

            if (this.playerState.values[2] > this.costs[2]) {
                this.playerState.values[2] = this.costs[2];
            }

            if (this.playerState.values[4] > this.costs[4]) {
                this.playerState.values[4] = this.costs[4];
            }
        }
    }

    /**
     * In aiMode 0, a set room flag 16 or 32 blocks the attempt without touching ammoSlot.
     * Otherwise ammoSlot grows by 2, or by 4 for unit kinds 6 and 8, and a roll below 22 +
     * ammoSlot wins. When isLowStats holds and the threshold is still under 50, ammoSlot jumps to
     * 28 so the chance becomes 50. A win queues the upgrade on unit i's cell and resets ammoSlot.
     * For example, ammoSlot 0 with kind 6 becomes 4, so a roll below 26 wins.
     */
    private boolean tryQueueUpgrade(int i) {
        boolean result;
        if (this.aiMode == 0 && (this.hasRoomFlagB(16) || this.hasRoomFlagB(32))) {
            result = false;
        } else {
            ammoSlot +=2;
            if (this.units[i].kind == 6 || this.units[i].kind == 8) {
                ammoSlot += 2;
            }

            if (this.isLowStats() && 22 + ammoSlot < 50) {
                ammoSlot = 28;
            }

            if (GameScreen.randomBelow(100) >= 22 + ammoSlot) {
                result = false;
            } else {
                this.queueUpgrade(this.units[i].posX, this.units[i].posY);
                ammoSlot = 0;
                result = true;
            }
        }

        return result;
    }

    /**
     * True only while values 1, 2 and 3 are all small (at most 7, 5 and 5); tryQueueUpgrade then
     * raises its odds to 50.
     */
    private boolean isLowStats() {
        return this.playerState.values[1] <= 7 && this.playerState.values[2] <= 5
                && this.playerState.values[3] <= 5;
    }

    private boolean queueUpgrade(byte x, byte y) {
        boolean result;
        if (this.gateRight.ready) {
            result = false;
        } else {
            this.gateRight.posX = x;
            this.gateRight.posY = y;
            this.gateRight.ready = true;
            result = true;
        }

        return result;
    }

    private boolean queueGift(byte x, byte y) {
        boolean result;
        if (this.gateLeft.ready) {
            result = false;
        } else {
            this.gateLeft.posX = x;
            this.gateLeft.posY = y;
            this.gateLeft.ready = true;
            result = true;
        }

        return result;
    }

    /**
     * In aiMode 0, a set room flag 8 or 512 blocks the attempt. Otherwise the chance is 15 in 100
     * while the player's actor row is below 4 and 5 in 100 otherwise, with no carry-over between
     * calls. A win returns true even if a gift marker was already pending.
     */
    private boolean tryQueueGift(int i) {
        boolean result;
        if (this.aiMode == 0 && (this.hasRoomFlagB(8) || this.hasRoomFlagB(512))) {
            result = false;
        } else {
            if (this.playerState.actor.row < 4) {
                this.chanceBonus = 10;
            } else {
                this.chanceBonus = 0;
            }

            if (GameScreen.randomBelow(100) >= this.chanceBonus + 5) {
                result = false;
            } else {
                this.queueGift(this.units[i].posX, this.units[i].posY);
                result = true;
            }
        }

        return result;
    }

    /**
     * Spends one charge from values[5] to call adjustEnergy toward the actor's targetRow. Nothing
     * is spent when no charges remain or the actor is already on targetRow.
     */
    void advanceCursor() {
        if (this.playerState.values[5] <= 0) {
            return;
        }
        if (this.playerState.actor.row == this.playerState.actor.targetRow) {
            return;
        }

        adjustEnergy(this.playerState.actor, this.playerState.actor.targetRow);
        this.playerState.values[5]--;
    }

    /**
     * Consumes the gift marker and sets flag 5. Charges in values[5] stop at 3: from 3 or more,
     * the gift calls adjustEnergy toward targetRow right away instead of adding a charge, so
     * values[5] at 3 stays 3. setDirection(5) runs only while playerState.index is 127.
     */
    private void applyGift() {
        this.gateLeft.ready = false;
        if (this.playerState.index == 127) {
            this.setDirection(5);
        }

        this.playerState.flags[5] = true;
        if (this.playerState.values[5] >= 3) {
            adjustEnergy(this.playerState.actor, this.playerState.actor.targetRow);
        } else {
            ++this.playerState.values[5];
        }
    }

    /**
     * Builds the SoundPlayer held in audioControl, loads its four two-entry tables and per-channel
     * volumes of 100, then sets the overall volume to percentSteps[5], which is 100. Any exception
     * is swallowed, so a failure partway can leave audioControl null or only partly set up, and
     * later audio calls then fail inside their own catch blocks.
     */
    private void initAudio() {
        try {
            this.audioControl = new SoundPlayer(1, 2, 1);
            byte[] firstTable = {
                0, 0
            };
            byte[] thirdTable = {
                0, 0
            };
            byte[] secondTable = {
                0, 1
            };
            byte[] fourthTable = {
                1, 1
            };
            byte[] volumes = {
                100, 100
            };
            this.audioControl.setTables(firstTable, secondTable, thirdTable, fourthTable);
            this.audioControl.setVolumeTable(volumes);
            this.audioControl.setVolume(this.percentSteps[5]);
        } catch (Exception ignored) {
        }
    }

    Player music;
    /**
     * Loads a resource named from the id, so id 3 plays /snd/3.mid, and starts it once from the
     * beginning. The steps follow the MMAPI order: realize, set the loop count while the player is
     * still stopped, prefetch, rewind to 0, then start. Nothing happens while selection is 0 or
     * less, and errors are printed, not rethrown.
     */
    private void playMidi(int id, int extra) {
        try {
            if (this.selection > 0) {
                this.music = this.audioControl.createPlayer(new StringBuffer().append("/snd/").append(id).append(".mid").toString(),
                        "audio/midi");
                this.music.realize();
                this.music.setLoopCount(1);
                this.music.prefetch();
                this.music.setMediaTime(0);
                this.music.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the current player, deallocates its resources and closes it; after this, playMidi must
     * create a new player before the next sound. If no player exists, the resulting exception is
     * printed.
     */
    public void stopSound() {
        try {
            if (this.selection > 0) {
                this.music.stop();
                this.music.deallocate();
                this.music.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes fields into GameDisplay's buffer for the slot by one running position, whatever their
     * type, then persists that buffer under the slot's record name. For GAME_STATE_SAVE_KEY the
     * positions are: 0 to 4 for the five int counters, 5 for playerState.index, 6 for the actor
     * row, 7 for gold, 8 to 13 for flags, 14 to 19 for values, 20 to 37 for collisionGrid row by
     * row, then 38 levelIndex2, 39 experience, 40 damageBonus, 41 countdown and 42 ammo. That
     * makes the logged count 43. loadSlot must read the same positions.
     */
    private void saveSlot(byte slot) {
        int indexOffset = 0;
        switch (slot) {
            case GAME_STATE_SAVE_KEY: {
                GameDisplay.setIntSlot(slot, indexOffset, this.ghostChain);
                ++indexOffset;
                GameDisplay.setIntSlot(slot, indexOffset, this.deathTimer);
                ++indexOffset;
                GameDisplay.setIntSlot(slot, indexOffset, this.frightTimer);
                ++indexOffset;
                GameDisplay.setIntSlot(slot, indexOffset, this.blinkTimer);
                ++indexOffset;
                GameDisplay.setIntSlot(slot, indexOffset, this.ageTicks);
                ++indexOffset;
                GameDisplay.setByteSlot(slot, indexOffset, this.playerState.index);
                ++indexOffset;
                GameDisplay.setByteSlot(slot, indexOffset, this.playerState.actor.row);
                ++indexOffset;
                GameDisplay.setIntSlot(slot, indexOffset, this.gold);
                ++indexOffset;
                for (int i = 0; i < 6; ++i) {
                    GameDisplay.setBoolSlot(slot, indexOffset, this.playerState.flags[i]);
                    ++indexOffset;
                }

                for (int i = 0; i < 6; ++i) {
                    GameDisplay.setByteSlot(slot, indexOffset, this.playerState.values[i]);
                    ++indexOffset;
                }

                for (int i = 0; i < this.collisionGrid.length; ++i) {
                    for (int j = 0; j < this.collisionGrid[i].length; ++j) {
                        GameDisplay.setByteSlot(slot, indexOffset, this.collisionGrid[i][j]);
                        ++indexOffset;
                    }
                }

                GameDisplay.setByteSlot(slot, indexOffset, this.levelIndex2);
                ++indexOffset;
                GameDisplay.setByteSlot(slot, indexOffset, this.experience);
                ++indexOffset;

                GameDisplay.setIntSlot(slot, indexOffset, this.damageBonus);
                
                indexOffset = indexOffset + 1;
                GameDisplay.setByteSlot(slot, indexOffset, this.countdown);
                ++indexOffset;
                GameDisplay.setByteSlot(slot, indexOffset, this.ammo);
                ++indexOffset;
                this.debugLog(new StringBuffer().append("indexOffset waves: ").append(indexOffset).toString());
                break;
            }
            case STAGE_PROGRESS_SAVE_KEY: {
                // stageUnlocked must be allocated before this key is saved; one boolean is written
                // per stage.
                for (int i = 0; i < this.stageUnlocked.length; ++i) {
                    GameDisplay.setBoolSlot(slot, indexOffset, this.stageUnlocked[i]);
                    ++indexOffset;
                }
                break;
            }
            case LANGUAGE_SAVE_KEY: {
                GameDisplay.setByteSlot(slot, indexOffset, this.languageIndex);
                break;
            }
            case DIFFICULTY_SAVE_KEY: {
                GameDisplay.setByteSlot(slot, indexOffset, this.selection);
                break;
            }
        }
        // Runs after every case, so each call persists exactly one record.
        GameDisplay.saveSlots(slot, recordNames[slot]);
    }

    /**
     * Reads back one record at the positions saveSlot wrote. If a record fails to load, language
     * becomes -1, selection falls back to 1, and the stage flags keep their current contents. For
     * game state, only the five int counters and ammo are zeroed; gold, flags, values,
     * collisionGrid and the rest keep what they held.
     */
    private void loadSlot(byte slot) {
        int indexOffset = 0;
        switch (slot) {
            case LANGUAGE_SAVE_KEY: {
                if (GameDisplay.loadSlots(slot, recordNames[slot])) {
                    this.languageIndex = GameDisplay.getByteSlot(slot, 0);
                } else {
                    this.languageIndex = -1;
                }
                break;
            }
            case DIFFICULTY_SAVE_KEY: {
                if (GameDisplay.loadSlots(slot, recordNames[slot])) {
                    this.selection = GameDisplay.getByteSlot(slot, 0);
                } else {
                    this.selection = 1;
                }
                break;
            }
            case GAME_STATE_SAVE_KEY: {
                if (GameDisplay.loadSlots(slot, recordNames[slot])) {
                    this.ghostChain = GameDisplay.getIntSlot(slot, indexOffset);
                    ++indexOffset;
                    this.deathTimer = GameDisplay.getIntSlot(slot, indexOffset);
                    ++indexOffset;
                    this.frightTimer = GameDisplay.getIntSlot(slot, indexOffset);
                    ++indexOffset;
                    this.blinkTimer = GameDisplay.getIntSlot(slot, indexOffset);
                    ++indexOffset;
                    this.ageTicks = GameDisplay.getIntSlot(slot, indexOffset);
                    ++indexOffset;
                    this.playerState.index = GameDisplay.getByteSlot(slot, indexOffset);
                    ++indexOffset;
                    this.playerState.actor.row = GameDisplay.getByteSlot(slot, indexOffset);
                    ++indexOffset;
                    this.gold = GameDisplay.getIntSlot(slot, indexOffset);
                    ++indexOffset;
                    for (int i = 0; i < 6; ++i) {
                        this.playerState.flags[i] = GameDisplay.getBoolSlot(slot, indexOffset);
                        ++indexOffset;
                    }
                    for (int i = 0; i < 6; ++i) {
                        this.playerState.values[i] = GameDisplay.getByteSlot(slot, indexOffset);
                        ++indexOffset;
                    }
                    for (int i = 0; i < this.collisionGrid.length; ++i) {
                        for (int j = 0; j < this.collisionGrid[i].length; ++j) {
                            this.collisionGrid[i][j] = GameDisplay.getByteSlot(slot, indexOffset);
                            ++indexOffset;
                        }
                    }
                    this.levelIndex2 = GameDisplay.getByteSlot(slot, indexOffset);
                    ++indexOffset;
                    this.experience = GameDisplay.getByteSlot(slot, indexOffset);
                    ++indexOffset;
                    this.damageBonus = GameDisplay.getIntSlot(slot, indexOffset);
                    ++indexOffset;
                    this.countdown = GameDisplay.getByteSlot(slot, indexOffset);
                    ++indexOffset;
                    this.ammo = GameDisplay.getByteSlot(slot, indexOffset);
                    ++indexOffset;
                    // Leaving here on success skips the fallback zeroing below.
                    break;
                }
                this.ghostChain = 0;
                this.deathTimer = 0;
                this.frightTimer = 0;
                this.blinkTimer = 0;
                this.ageTicks = 0;
                this.ammo = 0;
                break;
            }
            case STAGE_PROGRESS_SAVE_KEY: {
                indexOffset = 0;
                if (!GameDisplay.loadSlots(slot, recordNames[slot])) break;
                for (int i = 0; i < this.stageUnlocked.length; ++i) {
                    this.stageUnlocked[i] = GameDisplay.getBoolSlot(slot, indexOffset);
                    ++indexOffset;
                }
                break;
            }
        }
    }

    /**
     * Acts only when the record already loads, so with no saved record nothing is reset or
     * written. For game state it restores the starting values: counters, gold and progress fields
     * to 0, playerState.index to 1, actor row to 16, countdown to 2, only flags 0, 1 and 5 set,
     * the cursor's fields reset and collisionGrid cleared, then writes slot 2 back. For stage
     * progress it clears the active flags, sets stageIndex to 1 and writes slot 3.
     */
    private void resetSlot(byte slot, boolean isSoftReset) {
        switch (slot) {
            case GAME_STATE_SAVE_KEY: {
                if (GameDisplay.loadSlots(2, recordNames[2])) {
                    this.ghostChain = 0;
                    this.deathTimer = 0;
                    this.frightTimer = 0;
                    this.blinkTimer = 0;
                    this.ageTicks = 0;
                    this.playerState.index = 1;
                    this.playerState.actor.row = 16;
                    this.gold = 0;
                    for (int i = 0; i < 6; ++i) {
                        this.playerState.flags[i] = false;
                    }
                    this.playerState.flags[0] = true;
                    this.playerState.flags[5] = true;
                    this.playerState.flags[1] = true;
                    this.cursor.position = 0;
                    this.cursor.index = 1;
                    this.cursor.values[0] = 0;
                    this.cursor.values[1] = 25;
                    this.cursor.values[2] = 0;
                    this.cursor.values[3] = 0;
                    this.cursor.values[4] = 0;
                    this.cursor.values[5] = 1;
                    this.clearCollisionGrid();
                    this.levelIndex2 = 0;
                    this.experience = 0;
                    this.damageBonus = 0;
                    this.countdown = 2;
                    this.ammo = 0;

                    this.saveSlot((byte) 2);
                }
                break;
            }
            case STAGE_PROGRESS_SAVE_KEY: {
                if (GameDisplay.loadSlots(3, recordNames[3])) {
                    this.clearActiveFlags();
                    this.stageIndex = 1;

                    this.saveSlot((byte) 3);
                }
                break;
            }
        }
        // Requests a garbage collection after either reset.
        System.gc();
    }

    /**
     * The body is empty, so any message a caller builds is discarded.
     */
    public static void debugLog(String message) {
    }
    /**
     * Blocks the calling thread; an interruption is swallowed and the method just returns early.
     */
    public void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ignored) {
        }
    }

    // Bitwise integer square root; non-positive input yields 1.
    static int integerSqrt(int value) {
        // Uses the digit-by-digit method. root holds twice the partial root r, so (root + 2^i) <<
        // i equals (r + 2^i)^2 - r^2, the cost of setting bit i of r. When the remaining value
        // covers that cost it is subtracted, bit i is added through 2 << i, and root >> 1 is the
        // floor of the square root. Trace for 10: bit 1 costs 4, leaving 6 with r = 2; bit 0 costs
        // 5, leaving 1 with r = 3, so 3 is returned. Bits 15 down to 0 allow results up to 65535.
        if (value <= 0) {
            return 1;
        }
        if (value == 0) {
            return 0;
        }
        int root = 0;
        for (int i = 15; i >= 0; --i) {
            int candidate = root + (1 << i);
            if (value >= candidate << i) {
                value -= candidate << i;
                root |= 2 << i;
            }
        }
        return root >> 1;
    }

    /**
     * Set to 1 by a stage-progress reset; no record stores it.
     */
    private int stageIndex;
    /**
     * One unlock flag per stage, saved and loaded as booleans under STAGE_PROGRESS_SAVE_KEY; it
     * must be allocated before either happens.
     */
    private boolean[] stageUnlocked;
}
