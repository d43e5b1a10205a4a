/*
 * Turns one update's input bit masks into game actions, dispatching on the mode code held in
 * flags: the pre-play menu with its level-purchase and shop screens, free play, target selection
 * and attack resolution. Input arrives in actionKeys, directionKeys and keyCode, and updateState
 * reads it together with the player's actor in playerState, the units array and the map grids
 * cellKinds, mapWidth and mapHeight. An attack passes through modes: fire input in 900 either
 * picks a target at once or switches to 901, where an aim cursor is steered. A found target
 * switches to 646, whose resolution on the next update applies damage, effects and cooldown and
 * returns to 900. Purchases change gold, the collisionGrid levels, owned weapons and ammunition,
 * which later feed attack costs and damage.
 */
package unnamed;

// This excerpt is part 11 of 12 of the GameScreen class. It holds the input-driven
// update logic for the game: menu navigation, unit selection and movement, combat
// resolution and the shop. Fields and methods not shown here are declared in other parts.
public class GameScreen implements InputHandler {
    /**
     * When set, two extra keys are honoured (bit 0x80 runs the aiMode exit branch, bit 0x40 in
     * mode 384 spawns an actor), and firing does not spend ammunition.
     */
    boolean paused = false;
    boolean started = false;
    public byte screenState = 0;
    /**
     * Text table; entries 21, 22 and 23 are passed to setTitle when switching between the menu
     * sub-screens.
     */
    private String[] messages;
    private int frameCounter = 0;
    protected static int viewX;
    protected static int viewY;
    protected static int viewWidth;
    protected static int viewHeight;
    boolean running = false;
    /**
     * Bit mask of this update's pressed keys; most actions accept either of two bits, for example
     * 0x20 or 0x4000 to fire or select and 0x200 to back out. It is cleared together with keyCode
     * and prevActionKeys when play starts.
     */
    private int actionKeys;
    /**
     * Raw key value that is forwarded to menu.handleKey on the main menu sub-screen.
     */
    private int keyCode;
    private int prevActionKeys;
    public static byte currentState = 0;
    public static byte previousState = -1;
    public static byte nextState = -1;
    public static byte mode = 0;
    public Menu menu;
    /**
     * These three indexes are compared with menu.getSelection() on the main menu; they start at
     * -1.
     */
    private static byte itemCampaignIndex = -1;
    private static byte itemSkirmishIndex = -1;
    private static byte itemBackIndex = -1;
    long startTime;
    int tick;
    /**
     * Mode code that the main switch of updateState dispatches on; the values used here are 138,
     * 384, 646, 900 and 901. It is also tested as a bit mask, bit 0x200.
     */
    public int flags;
    /**
     * Sub-screen while flags is 138: 0 is the main menu, 1 the level-purchase screen and 2 the
     * shop.
     */
    private byte lastEvent = 0;
    public static final int[] GROUP_IDS = { 0, 1, 2, 3, 4, 5 };
    /**
     * Purchase levels indexed [row][column], with six rows and three columns; buying is refused
     * once an entry reaches 3.
     */
    private byte[][] collisionGrid = new byte[6][3];
    /**
     * Maximum ammunition per weapon index; the shop caps a quantity so that weaponAmmo plus the
     * quantity never passes this value.
     */
    private byte[] ammoCapacity = { 0, 99, 30, 60, 8, 3 };
    /**
     * Row cursor for both purchase screens; on the shop it also indexes itemPrices, and rows below
     * 5 map to weapon cursorIndex + 1.
     */
    private int cursorIndex = 0;
    /**
     * Column cursor of the level-purchase screen, clamped to 0..2 to match the three columns of
     * collisionGrid.
     */
    private int cursorSub = 0;
    /**
     * Per-weapon cooldown deadline for weapons 0 to 4; the attack path never writes one for weapon
     * 5.
     */
    private long[] cooldownUntil = new long[5];
    PlayerState playerState;
    Actor[] units;
    /**
     * Path buffers with room for 150 steps each.
     */
    short[] pathNodes = new short[150];
    byte[] pathDirs = new byte[150];
    short pathLength;
    byte[][] tileMap = new byte[72][50];
    MapData mapData;
    int bonusTimer;
    byte turn;
    byte mapWidth;
    byte mapHeight;
    /**
     * Cell kind per map cell, indexed [x][y]; the aim cursor may only step onto cells whose kind
     * equals activeTeam.
     */
    byte[][] cellKinds;
    SoundPlayer sound = new SoundPlayer();
    byte activeTeam;
    short[][] spawnPoints;
    int ghostChain;
    int deathTimer;
    int frightTimer;
    int blinkTimer;
    int attacks;
    int bonusTimer2;
    /**
     * Index into units of the unit under attack; it is set before the switch to mode 646, which
     * reads it.
     */
    int focusIndex;
    /**
     * Aim cell (with bonusTileY): it starts at or next to the actor and is moved in mode 901, and
     * when a hit roll yields state 0 the miss effect is drawn there.
     */
    int bonusTileX;
    int bonusTileY;
    long moveStart;
    int animStep;
    /**
     * Reset to 65536 each time an attack starts, together with animStep = 0 and moveStart = 0.
     */
    int animScale;
    boolean enemyTargeted;
    /**
     * True by default; when set, firing any weapon but 0 aims through findReachableCell instead of
     * the manual cursor.
     */
    private boolean autoAttack = true;
    long attackTime;
    /**
     * Movement bits: 4/0x2000, 2/0x8000, 0x10/0x800 and 8/0x20000 in free movement, while only 2,
     * 4, 8 and 0x10 steer the aim cursor.
     */
    private byte directionKeys;
    private byte comboCount = 0;
    private byte dodgeCounter;
    private byte ammoSlot;
    private long lastTurnTime;
    private byte aiMode;
    private byte experience;
    /**
     * Rows indexed by levelIndex2; column 4 is the experience needed before levelIndex2 advances.
     */
    private final short[][] levelTable;
    private final byte currentLevel;
    private byte levelIndex2;
    /**
     * Incremented when the level index wraps past currentLevel, and capped at 99 by the menu
     * selection path.
     */
    private byte ammo;
    /**
     * On the level-purchase screen, true while the row list has focus and false while the column
     * has it; the shop forces it false.
     */
    private boolean buyMode;
    /**
     * Yes/no choice of the level-purchase confirmation, toggled by the left and right keys while
     * editing.
     */
    private boolean confirmYes;
    private int gold;
    private short[] itemPrices;
    private byte upgradeItemCount;
    /**
     * Set when a row is selected that is not yet at its limit but costs more than gold; any
     * navigation key clears it again.
     */
    private boolean blocked;
    private byte shopItemCount;
    /**
     * Units of ammunition being chosen in the shop; it is clamped to what both gold and the
     * remaining ammoCapacity allow.
     */
    private byte quantity;
    /**
     * True while a purchase is being confirmed (level screen) or a quantity is being chosen
     * (shop).
     */
    private boolean editing;
    /**
     * Shop confirmation for buying a weapon; confirmFocus holds which answer is highlighted, and
     * true means buy.
     */
    private boolean confirmMode;
    private boolean confirmFocus;
    /**
     * Maps cursorIndex to a row of collisionGrid and a column of weaponTable on the level-purchase
     * screen.
     */
    private byte[] activeRow;

    /**
     * Works in two stages: general input (exit, pause, fire preconditions, facing on movement,
     * weapon cycling) runs unless flags is 138, then the switch on flags handles the mode. Several
     * branches return early so that a press is acted on by only one stage.
     */
    private void updateState()
    {
        // j and i receive the aim cursor's offset from the actor in mode 901 and pick the facing
        // frame; they stay 0 for weapons that have no cursor.
        int j = 0;
        int i = 0;

        // No input is handled while the actor's state is 3 or 4.
        if (playerState.actor.state != 3 && playerState.actor.state != 4)
        {
            if ((actionKeys & 0x80) != 0 && paused)
            {
                // aiMode 1 grants one experience point and returns to the menu mode 138 on main
                // sub-screen 0; aiMode 0 instead sets nextState 19 and mode 5 and calls setMode.
                if (aiMode == 1)
                {
                    stopSound();
                    setTitle(messages[22]);
                    experience++;

                    flags = 138;
                    lastEvent = 0;
                    buildLevelMenu();
                    setTransitionArgs((byte) 0, (byte) 1);
                }
                else if (aiMode == 0)
                {
                    stopSound();
                    nextState = 19;
                    mode = 5;
                    setMode((byte) 3, false);
                }
            }

            // Bit 0x200 pauses only outside the menu, because the menu uses the same bit to back
            // out or start play.
            if ((actionKeys & 0x200) != 0 && flags != 138)
            {
                stopSound();
                pauseGame();
                setTransitionArgs((byte) 0, (byte) 2);
            }

            if (flags != 138)
            {
                // These guards run before movement and cycling, so a handled fire press ends the
                // update here.
                if ((actionKeys & 0x20) != 0 || (actionKeys & 0x4000) != 0)
                {
                    // A pending trigger consumes the press entirely.
                    if (tryTriggerPending())
                    {
                        return;
                    }

                    // With item 5 selected and no target set (both coordinates -1), the press only
                    // advances the cursor.
                    if ((playerState.selectedItem == 5) && (playerState.actor.targetX == -1) && (playerState.actor.targetY == -1))
                    {
                        advanceCursor();
                        return;
                    }

                    // 127 marks a state with no usable weapon; fire, movement and cycling are all
                    // skipped for this update.
                    if (playerState.currentWeapon == 127)
                    {
                        return;
                    }
                }

                // Move
                if ((directionKeys & 4) != 0 || (directionKeys & 0x2000) != 0)
                {
                    // Only the first matching direction counts per update, in the order 4, 2,
                    // 0x10, 8. If isSelectionBlocked is true the actor just turns to frame 0, 4, 6
                    // or 2 respectively with action 1; otherwise lastMoveTime is stamped with
                    // startTime.
                    if (isSelectionBlocked())
                    {
                        setUnitFrame(playerState.actor, 0);
                        setUnitAction(playerState.actor, 1);
                    }
                    else
                    {
                        playerState.actor.lastMoveTime = startTime;
                    }
                }
                else if ((directionKeys & 2) != 0 || (directionKeys & 0x8000) != 0)
                {
                    if (isSelectionBlocked())
                    {
                        setUnitFrame(playerState.actor, 4);
                        setUnitAction(playerState.actor, 1);
                    }
                    else
                    {
                        playerState.actor.lastMoveTime = startTime;
                    }
                }
                else if ((directionKeys & 0x10) != 0 || (directionKeys & 0x800) != 0)
                {
                    if (isSelectionBlocked())
                    {
                        setUnitFrame(playerState.actor, 6);
                        setUnitAction(playerState.actor, 1);
                    }
                    else
                    {
                        playerState.actor.lastMoveTime = startTime;
                    }
                }
                else if ((directionKeys & 8) != 0 || (directionKeys & 0x20000) != 0)
                {
                    if (isSelectionBlocked())
                    {
                        setUnitFrame(playerState.actor, 2);
                        setUnitAction(playerState.actor, 1);
                    }
                    else
                    {
                        playerState.actor.lastMoveTime = startTime;
                    }
                }

                // cycle through the owned weapons
                if ((actionKeys & 0x40000) != 0)
                {
                    // Cycling is likewise ignored while currentWeapon is 127.
                    if (playerState.currentWeapon == 127)
                    {
                        return;
                    }

                    // Steps down past unowned slots. Example with weapons 0 and 2 owned: from 2 it
                    // stops at 0; from 0 it reaches -1 and the wrap below restarts at 5 and walks
                    // down to 2.
                    do
                    {
                        playerState.currentWeapon--;
                    }
                    while ((playerState.currentWeapon >= 0) && !playerState.ownedWeapons[playerState.currentWeapon]);

                    // The wrap search stops only on an owned slot, so at least one of slots 0 to 5
                    // must be owned.
                    if (playerState.currentWeapon < 0)
                    {
                        playerState.currentWeapon = 5;

                        while (!playerState.ownedWeapons[playerState.currentWeapon])
                        {
                            playerState.currentWeapon--;
                        }
                    }
                    // selectedItem follows the weapon so that the item-5 check on fire sees the
                    // current choice.
                    playerState.selectedItem = playerState.currentWeapon;

                    // Of the mode values used here, 646 (0x286), 900 (0x384) and 901 (0x385) have
                    // bit 0x200 set while 384 (0x180) does not, so the direction is updated only
                    // in the attack modes.
                    if ((flags & 0x200) != 0)
                    {
                        setDirection(playerState.currentWeapon);
                    }
                }
                else if ((actionKeys & 0x10000) != 0 || (actionKeys & 0x100) != 0)
                {
                    // Forward cycle on bit 0x10000 or 0x100, the mirror of the step above: it
                    // skips upward past unowned slots and wraps from above 5 back to 0.
                    if (playerState.currentWeapon == 127)
                    {
                        return;
                    }

                    // Example with weapons 0 and 2 owned: from 2 the loop passes 3, 4 and 5 to 6,
                    // and the wrap restarts at 0.
                    do
                    {
                        playerState.currentWeapon++;
                    }
                    while ((playerState.currentWeapon <= 5) && !playerState.ownedWeapons[playerState.currentWeapon]);

                    if (playerState.currentWeapon > 5)
                    {
                        playerState.currentWeapon = 0;

                        while (!playerState.ownedWeapons[playerState.currentWeapon])
                        {
                            playerState.currentWeapon++;
                        }
                    }
                    playerState.selectedItem = playerState.currentWeapon;

                    if ((flags & 0x200) != 0)
                    {
                        setDirection(playerState.currentWeapon);
                    }
                }
            }

            // game state
            switch (flags)
            {
                // in menus
                case 138:
                // lastEvent chooses the menu sub-screen; sub-screens 1 and 2 return after handling
                // a select press.
                switch (lastEvent)
                {
                    // main menu
                    case 0:
                    // The menu consumes the raw key first, so hasSelection reflects this update's
                    // press.
                    menu.handleKey(keyCode);

                    if (menu.hasSelection())
                    {
                        // Opening a purchase screen resets frameCounter and any pending shop
                        // confirmation.
                        if (menu.getSelection() == itemCampaignIndex)
                        {
                            setTitle(messages[22]);
                            lastEvent = 1;
                            setTransitionArgs((byte) 0, (byte) 2);
                            frameCounter = 0;
                            confirmMode = false;
                            confirmFocus = false;
                        }
                        else if (menu.getSelection() == itemSkirmishIndex)
                        {
                            setTitle(messages[23]);
                            lastEvent = 2;
                            setTransitionArgs((byte) 0, (byte) 2);
                            frameCounter = 0;
                            confirmMode = false;
                            confirmFocus = false;
                        }
                        else if (menu.getSelection() == itemBackIndex)
                        {
                            // Level progress is applied when play starts. Example with
                            // currentLevel 10 and levelIndex2 10: once experience reaches column 4
                            // of row 10, experience drops to 0, the index becomes 11, which is
                            // past 10, so it falls back to 8 and ammo rises by one.
                            if (experience >= levelTable[levelIndex2][4])
                            {
                                experience = 0;
                                levelIndex2++;
                                if (levelIndex2 > currentLevel)
                                {
                                    levelIndex2 = (byte) (currentLevel - 2);
                                    ammo++;
                                    if (ammo > 99)
                                    {
                                        ammo = 99;
                                    }
                                }
                            }

                            // Start of play: room state and turn timing are reset, flags becomes
                            // 384 and all key masks are cleared.
                            initRoomState();
                            lastTurnTime = startTime;
                            comboCount = 0;
                            ammoSlot = 0;
                            dodgeCounter = 0;

                            flags = 384;
                            setTransitionArgs((byte) 5, (byte) 3);
                            actionKeys = 0;
                            keyCode = 0;
                            prevActionKeys = 0;
                            frameCounter = 0;

                            // Clearing the target to -1, -1 lets the fire guards of mode 900
                            // accept a new attack.
                            playerState.actor.targetX = -1;
                            playerState.actor.targetY = -1;
                            setUnitAction(playerState.actor, 0);
                            playMidi(0, 1);
                            // The save is written after the level progress and resets above, so it
                            // holds the state play starts with.
                            saveSlot((byte) 2);
                            updateSelectorState();
                        }
                    }

                    // Bit 0x200 on the main menu starts play the same way as the itemBackIndex
                    // entry, and also clears confirmMode and confirmFocus.
                    if ((actionKeys & 0x200) != 0)
                    {
                        if (experience >= levelTable[levelIndex2][4])
                        {
                            experience = 0;
                            levelIndex2++;
                            if (levelIndex2 > currentLevel)
                            {
                                levelIndex2 = (byte) (currentLevel - 2);
                                ammo++;
                            }
                        }
                        initRoomState();
                        lastTurnTime = startTime;
                        comboCount = 0;
                        ammoSlot = 0;
                        dodgeCounter = 0;
                        confirmMode = false;
                        confirmFocus = false;
                        flags = 384;
                        setTransitionArgs((byte) 5, (byte) 3);
                        actionKeys = 0;
                        keyCode = 0;
                        prevActionKeys = 0;
                        frameCounter = 0;

                        playerState.actor.targetX = -1;
                        playerState.actor.targetY = -1;
                        setUnitAction(playerState.actor, 0);
                        playMidi(0, 1);
                        saveSlot((byte) 2);
                        updateSelectorState();
                    }
                    break;

                    case 1:
                    // Without a select bit (0x20, 0x100, 0x4000) the press only navigates and the
                    // case breaks; with one, control reaches the purchase logic further down.
                    if ((actionKeys & 0x20) == 0 && (actionKeys & 0x100) == 0 && (actionKeys & 0x4000) == 0)
                    {
                        // Keys 2/0x8000 give the row list focus and keys 4/0x2000 give the column
                        // focus; while editing, both only flip confirmYes.
                        if ((actionKeys & 2) == 0 && (actionKeys & 0x8000) == 0)
                        {
                            if ((actionKeys & 4) != 0 || (actionKeys & 0x2000) != 0)
                            {
                                if (!editing)
                                {
                                    buyMode = false;
                                }
                                else
                                {
                                    confirmYes = !confirmYes;
                                }
                                blocked = false;
                            }
                        }
                        else
                        {
                            if (!editing)
                            {
                                buyMode = true;
                                cursorSub = 0;
                            }
                            else
                            {
                                confirmYes = !confirmYes;
                            }
                            blocked = false;
                        }

                        // Keys 8/0x20000 move the cursor up and 0x10/0x800 move it down, on rows
                        // when buyMode is set and on columns otherwise; editing freezes both
                        // cursors.
                        if ((actionKeys & 8) == 0 && (actionKeys & 0x20000) == 0)
                        {
                            if ((actionKeys & 0x10) != 0 || (actionKeys & 0x800) != 0)
                            {
                                if (!editing)
                                {
                                    if (buyMode)
                                    {
                                        cursorIndex++;
                                        // Clamped to the last row: with 4 rows, pressing down at
                                        // row 3 keeps 3.
                                        if (cursorIndex > upgradeItemCount - 1)
                                        {
                                            cursorIndex = upgradeItemCount - 1;
                                        }
                                    }
                                    else
                                    {
                                        cursorSub++;
                                        // Clamped to column 2, the last of the three columns.
                                        if (cursorSub >= 2)
                                        {
                                            cursorSub = 2;
                                        }
                                    }
                                }
                                blocked = false;
                            }
                        }
                        else
                        {
                            if (!editing)
                            {
                                if (buyMode)
                                {
                                    cursorIndex--;
                                    if (cursorIndex < 0)
                                    {
                                        cursorIndex = 0;
                                    }
                                }
                                else
                                {
                                    cursorSub--;
                                    if (cursorSub <= 0)
                                    {
                                        cursorSub = 0;
                                    }
                                }
                            }
                            blocked = false;
                        }

                        // Back leaves for the main menu with the cursors reset, unless a
                        // confirmation is open, in which case it only cancels that confirmation.
                        if ((actionKeys & 0x200) != 0)
                        {
                            if (!editing)
                            {
                                setTitle(messages[21]);
                                lastEvent = 0;
                                cursorIndex = 0;
                                cursorSub = 0;
                                buyMode = true;
                                confirmYes = false;
                                setTransitionArgs((byte) 0, (byte) 1);
                            }
                            else
                            {
                                editing = false;
                                confirmYes = false;
                            }

                            blocked = false;
                        }
                        break;
                    }

                    // Select on a column opens or commits a purchase; select on the row list only
                    // moves focus to column 0.
                    if (!buyMode)
                    {
                        if (editing)
                        {
                            if (confirmYes)
                            {
                                // The level is checked again at commit, so a row at level 3 is
                                // never raised to 4.
                                if (collisionGrid[activeRow[cursorIndex]][cursorSub] < 3)
                                {
                                    // The price comes from weaponTable at the row given by
                                    // getRowOffset and the column activeRow[cursorIndex]; it is
                                    // paid only when confirmYes is set, and the confirmation
                                    // closes either way.
                                    byte rowOffset = getRowOffset();
                                    gold -= weaponTable[rowOffset][activeRow[cursorIndex]];
                                    collisionGrid[activeRow[cursorIndex]][cursorSub]++;
                                }
                                confirmYes = false;
                            }
                            editing = false;
                        }
                        else
                        {
                            byte rowOffset = getRowOffset();
                            // Confirmation opens only when the price is affordable and the level
                            // is below 3; an affordable row at level 3 does nothing, and an
                            // unaffordable row below 3 sets blocked.
                            if (gold >= weaponTable[rowOffset][activeRow[cursorIndex]])
                            {
                                if (collisionGrid[activeRow[cursorIndex]][cursorSub] < 3)
                                {
                                    editing = true;
                                }
                            }
                            else if (collisionGrid[activeRow[cursorIndex]][cursorSub] < 3)
                            {
                                blocked = true;
                            }
                        }
                    }
                    else
                    {
                        buyMode = false;
                        cursorSub = 0;
                    }
                    return;

                    case 2:
                    // The shop has no row/column split, so buyMode is forced off on every update.
                    buyMode = false;

                    // Without a select bit the press navigates; while editing, the left and right
                    // keys change quantity by 10 and the up and down keys by 1.
                    if ((actionKeys & 0x20) == 0 && (actionKeys & 0x100) == 0 && (actionKeys & 0x4000) == 0)
                    {
                        if ((actionKeys & 8) == 0 && (actionKeys & 0x20000) == 0)
                        {
                            if ((actionKeys & 0x10) == 0 && (actionKeys & 0x800) == 0)
                            {
                                if ((actionKeys & 4) == 0 && (actionKeys & 0x2000) == 0)
                                {
                                    if ((actionKeys & 2) != 0 || (actionKeys & 0x8000) != 0)
                                    {
                                        if (editing)
                                        {
                                            // Ten fewer, floored at 0: 7 becomes 0.
                                            quantity -= 10;
                                            if (quantity < 0)
                                            {
                                                quantity = 0;
                                            }
                                        }
                                        else if (confirmMode)
                                        {
                                            confirmFocus = !confirmFocus;
                                        }
                                        blocked = false;
                                    }
                                }
                                else
                                {
                                    if (editing)
                                    {
                                        // Ten more, then capped by gold and by remaining capacity.
                                        // Example: gold 50, price 3, capacity 30, held 25 gives
                                        // 10; 30 is at most 50 so gold allows 10, but 30 - 25 = 5
                                        // caps it to 5.
                                        quantity += 10;
                                        if (quantity * itemPrices[cursorIndex] > gold)
                                        {
                                            quantity = (byte) (gold / itemPrices[cursorIndex]);
                                        }
                                        if (quantity > ammoCapacity[cursorIndex + 1] - playerState.weaponAmmo[cursorIndex + 1])
                                        {
                                            quantity = (byte) (ammoCapacity[cursorIndex + 1] - playerState.weaponAmmo[cursorIndex + 1]);
                                        }
                                    }
                                    else if (confirmMode)
                                    {
                                        confirmFocus = !confirmFocus;
                                    }
                                    blocked = false;
                                }
                            }
                            else
                            {
                                // While a weapon purchase is being confirmed, up and down keys are
                                // ignored.
                                if (confirmMode)
                                {
                                    return;
                                }
                                // Moving the row cursor restarts frameCounter.
                                if (!editing)
                                {
                                    cursorIndex++;
                                    if (cursorIndex > shopItemCount - 1)
                                    {
                                        cursorIndex = shopItemCount - 1;
                                    }
                                    frameCounter = 0;
                                }
                                else
                                {
                                    quantity--;
                                    if (quantity < 0)
                                    {
                                        quantity = 0;
                                    }
                                }
                                blocked = false;
                            }
                        }
                        else
                        {
                            if (confirmMode)
                            {
                                return;
                            }
                            if (!editing)
                            {
                                cursorIndex--;
                                if (cursorIndex < 0)
                                {
                                    cursorIndex = 0;
                                }
                                frameCounter = 0;
                            }
                            else
                            {
                                // One more, capped by capacity first; if the result then costs
                                // more than gold, the single step is taken back.
                                quantity++;

                                if (quantity > ammoCapacity[cursorIndex + 1] - playerState.weaponAmmo[cursorIndex + 1])
                                {
                                    quantity = (byte) (ammoCapacity[cursorIndex + 1] - playerState.weaponAmmo[cursorIndex + 1]);
                                }

                                if (quantity * itemPrices[cursorIndex] > gold)
                                {
                                    quantity--;
                                }
                            }
                            blocked = false;
                        }

                        if ((actionKeys & 0x200) != 0)
                        {
                            // Back leaves the shop only when nothing is open; otherwise it cancels
                            // editing and confirmation and resets quantity to 0.
                            if (!editing && !confirmMode)
                            {
                                setTitle(messages[21]);
                                lastEvent = 0;
                                cursorIndex = 0;
                                cursorSub = 0;
                                buyMode = true;
                                setTransitionArgs((byte) 0, (byte) 1);
                            }
                            else
                            {
                                editing = false;
                                confirmMode = false;
                                confirmFocus = false;
                                quantity = 0;
                            }

                            blocked = false;
                        }
                        break;
                    }

                    // Rows 0 to 4 buy ammunition for weapon cursorIndex + 1; rows 5 and up buy
                    // weapon cursorIndex - 3, so row 5 is weapon 2 and row 8 is weapon 5.
                    if (!editing)
                    {
                        if (cursorIndex < 5)
                        {
                            // Ammunition opens the quantity editor only if one unit is affordable
                            // and the weapon is owned; an unaffordable but owned weapon sets
                            // blocked.
                            if (gold >= itemPrices[cursorIndex])
                            {
                                if (playerState.ownedWeapons[cursorIndex + 1])
                                {
                                    editing = true;
                                }
                            }
                            else if (playerState.ownedWeapons[cursorIndex + 1])
                            {
                                blocked = true;
                            }
                        }
                        else if (!confirmMode)
                        {
                            // A weapon not yet owned opens a yes/no confirmation when affordable,
                            // and sets blocked when not.
                            if (gold >= itemPrices[cursorIndex])
                            {
                                if (!playerState.ownedWeapons[cursorIndex - 3])
                                {
                                    confirmMode = true;
                                    confirmFocus = false;
                                }
                            }
                            else if (!playerState.ownedWeapons[cursorIndex - 3])
                            {
                                blocked = true;
                            }
                        }
                        else
                        {
                            // The second select commits only with confirmFocus true and the weapon
                            // still unowned; the confirmation closes either way.
                            if (confirmFocus && !playerState.ownedWeapons[cursorIndex - 3])
                            {
                                playerState.ownedWeapons[cursorIndex - 3] = true;
                                // A new weapon comes with starting ammunition: 5 for weapon 2, 10
                                // for weapon 3, 5 for weapon 4 and none for weapon 5.
                                switch (cursorIndex - 3)
                                {
                                    case 2:
                                    playerState.weaponAmmo[2] += 5;
                                    break;

                                    case 3:
                                    playerState.weaponAmmo[3] += 10;
                                    break;

                                    case 4:
                                    playerState.weaponAmmo[4] += 5;
                                    break;

                                    default:
                                    break;
                                }

                                gold -= itemPrices[cursorIndex];
                            }
                            confirmMode = false;
                        }
                    }
                    else
                    {
                        // Committing adds quantity units and charges quantity times the row price;
                        // with quantity 0 nothing changes and the editor just closes.
                        playerState.weaponAmmo[cursorIndex + 1] += quantity;
                        gold -= quantity * itemPrices[cursorIndex];
                        editing = false;
                        quantity = 0;
                    }
                    return;

                    default:
                    break;
                }
                break;

                case 384:
                // In free play, bit 0x40 while paused spawns an actor and refreshes the selector.
                if (((actionKeys & 0x40) != 0) && paused)
                {
                    spawnActor(2, 6, 6, 7);
                    updateSelectorState();
                }
                break;

                case 646:
                // A focused unit of kind 5 is left untouched and the mode stays 646.
                if (units[focusIndex].kind == 5)
                {
                    break;
                }

                // hit chance
                switch (playerState.currentWeapon)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    default:
                    {
                        // roll is in 0..99. Below 3 gives state 0; below 90 minus the weapon's
                        // weaponTable value gives state 1; otherwise state 2. Example with a table
                        // value of 10: rolls 0-2 give 0, 3-79 give 1, 80-99 give 2.
                        int roll = randomBelow(100);
                        int enemyState;

                        if (roll < 3)
                        {
                            enemyState = 0;
                        }
                        else if (roll < 90 - weaponTable[getLevelOffset((byte) 1)][playerState.currentWeapon])
                        {
                            enemyState = 1;
                        }
                        else
                        {
                            enemyState = 2;
                        }

                        // State 2 deals a fixed amount by weapon: 10 for weapons 0 and 1, 30 for
                        // 2, 20 for 3.
                        if (enemyState == 2)
                        {
                            blinkTimer++;
                            if (playerState.currentWeapon != 0)
                            {
                                deathTimer++;
                            }

                            if (playerState.currentWeapon == 0)
                            {
                                adjustEnergy(units[focusIndex], -10);
                                if ((units[focusIndex].kind == 5 || units[focusIndex].kind == 2)
                                        && units[focusIndex].health > 0)
                                {
                                    setUnitAction(units[focusIndex], 14);
                                }
                            }
                            else if (playerState.currentWeapon == 1)
                            {
                                adjustEnergy(units[focusIndex], -10);
                                if ((units[focusIndex].kind == 5 || units[focusIndex].kind == 2)
                                        && units[focusIndex].health > 0)
                                {
                                    setUnitAction(units[focusIndex], 14);
                                }
                            }
                            else if (playerState.currentWeapon == 2)
                            {
                                adjustEnergy(units[focusIndex], -30);
                                if (units[focusIndex].kind == 5 && units[focusIndex].health > 0)
                                {
                                    setUnitAction(units[focusIndex], 14);
                                }
                            }
                            else if (playerState.currentWeapon == 3)
                            {
                                adjustEnergy(units[focusIndex], -20);
                                if (units[focusIndex].kind == 5 && units[focusIndex].health > 0)
                                {
                                    setUnitAction(units[focusIndex], 14);
                                }
                            }

                            // Kinds 2 and 8 react with action 14 while alive; once health reaches
                            // 0 their removeTime is stamped and tryAiAction runs. A kind 6 at 0
                            // health is removed and its tile cleared.
                            if (units[focusIndex].kind == 2 || units[focusIndex].kind == 8)
                            {
                                if (units[focusIndex].health > 0)
                                {
                                    setUnitAction(units[focusIndex], 14);
                                }
                                else if (units[focusIndex].health <= 0)
                                {
                                    units[focusIndex].removeTime = startTime;
                                    tryAiAction(focusIndex);
                                }
                            }
                            else if (units[focusIndex].kind == 6 && units[focusIndex].health <= 0)
                            {
                                units[focusIndex].removeTime = startTime;
                                clearTile(units[focusIndex].tileX, units[focusIndex].tileY);
                            }
                            // bonusTimer is set to 100 and an effect is spawned on the target's
                            // tile with offsets 18, -16.
                            bonusTimer = 100;
                            spawnBonus(0, units[focusIndex].tileX, units[focusIndex].tileY, 18, -16);
                        }
                        else if (enemyState == 0)
                        {
                            // State 0 deals no damage; it raises two counters and spawns effect 1
                            // at the aim cell.
                            ghostChain++;
                            frightTimer++;
                            spawnBonus(1, bonusTileX, bonusTileY, 18, 9);
                        }
                        else
                        {
                            // State 1 takes damage from weaponTable row getLevelOffset(2) for
                            // weapons 1 to 3, then always 1 more, so weapon 0 deals just 1. Weapon
                            // 3 also calls reactToNeighbors on the target.
                            if (playerState.currentWeapon != 0)
                            {
                                deathTimer++;
                            }

                            if (playerState.currentWeapon == 1)
                            {
                                adjustEnergy(units[focusIndex], -weaponTable[getLevelOffset((byte) 2)][1]);
                            }
                            else if (playerState.currentWeapon == 2)
                            {
                                adjustEnergy(units[focusIndex], -weaponTable[getLevelOffset((byte) 2)][2]);
                            }
                            else if (playerState.currentWeapon == 3)
                            {
                                adjustEnergy(units[focusIndex], -weaponTable[getLevelOffset((byte) 2)][3]);
                                reactToNeighbors(focusIndex);
                            }
                            adjustEnergy(units[focusIndex], -1);

                            if (units[focusIndex].kind == 2 || units[focusIndex].kind == 8)
                            {
                                if (units[focusIndex].health > 0)
                                {
                                    if (playerState.currentWeapon != 0)
                                    {
                                        setUnitAction(units[focusIndex], 14);
                                    }
                                }
                                else if (units[focusIndex].health <= 0)
                                {
                                    units[focusIndex].removeTime = startTime;
                                    tryAiAction(focusIndex);
                                }
                            }
                            else if (units[focusIndex].kind == 6 && units[focusIndex].health <= 0)
                            {
                                units[focusIndex].removeTime = startTime;
                                clearTile(units[focusIndex].tileX, units[focusIndex].tileY);
                            }
                            spawnBonus(0, units[focusIndex].tileX, units[focusIndex].tileY, 18, -16);
                        }

                        // The shot effect index is a base plus the actor's direction: base 5, or
                        // 13 for weapon 3, when the actor's kind is 0, and base 21, or 29 for
                        // weapon 3, otherwise. Example: kind 0, weapon 3, direction 3 gives 16.
                        if (playerState.currentWeapon != 0)
                        {
                            if (playerState.actor.kind == 0)
                            {
                                if (playerState.currentWeapon == 3)
                                {
                                    spawnBonus(13 + playerState.actor.direction, playerState.actor.tileX, playerState.actor.tileY, 0, 0);
                                }
                                else
                                {
                                    spawnBonus(5 + playerState.actor.direction, playerState.actor.tileX, playerState.actor.tileY, 0, 0);
                                }
                            }
                            else if (playerState.currentWeapon == 3)
                            {
                                spawnBonus(29 + playerState.actor.direction, playerState.actor.tileX, playerState.actor.tileY, 0, 0);
                            }
                            else
                            {
                                spawnBonus(21 + playerState.actor.direction, playerState.actor.tileX, playerState.actor.tileY, 0, 0);
                            }
                        }
                        // Time since the attack started, in the same units as startTime, is passed
                        // to advanceTimers.
                        int elapsed = (int) (startTime - attackTime);
                        advanceTimers(elapsed);

                        // Resolution always returns to mode 900; weapons other than 0 play action
                        // 5 and use one round unless paused, while weapon 0 plays action 7.
                        if (playerState.currentWeapon != 0)
                        {
                            setUnitAction(playerState.actor, 5);
                            if (!paused)
                            {
                                playerState.weaponAmmo[playerState.currentWeapon]--;
                            }
                            flags = 900;
                        }
                        else
                        {
                            setUnitAction(playerState.actor, 7);
                            flags = 900;
                        }

                        // The cooldown deadline here uses System.currentTimeMillis() plus the
                        // weaponTable row getLevelOffset(0) value.
                        if (playerState.currentWeapon != 5)
                        {
                            cooldownUntil[playerState.currentWeapon] = System.currentTimeMillis()
                                    + weaponTable[getLevelOffset((byte) 0)][playerState.currentWeapon];
                        }
                        break;
                    }
                }
                break;

                case 900:
                // A fire press is refused while a target is set, when the weapon is not owned, or
                // while isReady is false.
                if (((actionKeys & 0x20) != 0) || ((actionKeys & 0x4000) != 0))
                {
                    if ((playerState.actor.targetX != -1) || (playerState.actor.targetY != -1))
                    {
                        return;
                    }

                    if (!playerState.ownedWeapons[playerState.currentWeapon])
                    {
                        return;
                    }

                    if (!isReady())
                    {
                        return;
                    }
                    // The cooldown is stamped before it is known whether the shot fires, so a
                    // press with no ammunition still restarts it.
                    cooldownUntil[playerState.currentWeapon] = startTime + weaponTable[getLevelOffset((byte) 0)][playerState.currentWeapon];
                    if (autoAttack && playerState.currentWeapon != 0)
                    {
                        if (playerState.weaponAmmo[playerState.currentWeapon] <= 0)
                        {
                            return;
                        }

                        // findReachableCell returns -1 when there is no target; weapon 4 never
                        // locks on and goes to the area path below.
                        int target = findReachableCell(playerState.actor);
                        if (target != -1 && playerState.currentWeapon != 4)
                        {
                            // On a lock the actor faces the target, the aim cell becomes the
                            // target's tile, and mode 646 resolves the hit on the next update.
                            faceTowardPoint(playerState.actor, units[target].tileX, units[target].tileY);
                            enemyTargeted = true;
                            bonusTileX = units[target].tileX;
                            bonusTileY = units[target].tileY;
                            moveStart = startTime;

                            if (playerState.currentWeapon == 1 || playerState.currentWeapon == 2)
                            {
                                setUnitAction(playerState.actor, 5);
                            }
                            else if (playerState.currentWeapon == 3 || playerState.currentWeapon == 4)
                            {
                                setUnitAction(playerState.actor, 6);
                            }
                            ghostChain++;
                            attacks++;
                            focusIndex = target;
                            flags = 646;
                            attackTime = startTime;
                            moveStart = 0L;
                            animStep = 0;
                            animScale = 65536;
                            return;
                        }

                        // With no lock (or weapon 4) the shot is still spent: the effect spawns
                        // and one round is used unless paused.
                        ghostChain++;
                        attacks++;
                        if (playerState.currentWeapon != 4)
                        {
                            if (playerState.actor.kind == 0)
                            {
                                if (playerState.currentWeapon == 3)
                                {
                                    spawnBonus(13 + playerState.actor.direction, playerState.actor.tileX, playerState.actor.tileY, 0, 0);
                                }
                                else
                                {
                                    spawnBonus(5 + playerState.actor.direction, playerState.actor.tileX, playerState.actor.tileY, 0, 0);
                                }
                            }
                            else if (playerState.currentWeapon == 3)
                            {
                                spawnBonus(29 + playerState.actor.direction, playerState.actor.tileX, playerState.actor.tileY, 0, 0);
                            }
                            else
                            {
                                spawnBonus(21 + playerState.actor.direction, playerState.actor.tileX, playerState.actor.tileY, 0, 0);
                            }
                            frightTimer++;
                            setUnitAction(playerState.actor, 5);
                            if (!paused)
                            {
                                playerState.weaponAmmo[playerState.currentWeapon]--;
                            }
                            flags = 900;
                        }
                        else
                        {
                            // Weapon 4 lands two cells from the actor along its direction, as
                            // computed by backStepX and backStepY, and containsPoint is called for
                            // that cell.
                            bonusTileX = backStepX(playerState.actor.tileX, playerState.actor.direction, 2);
                            bonusTileY = backStepY(playerState.actor.tileY, playerState.actor.direction, 2);
                            ghostChain++;
                            attacks++;
                            containsPoint(4, playerState.actor.tileX, playerState.actor.tileY, bonusTileX, bonusTileY, playerState.actor.direction);
                            if (!paused)
                            {
                                playerState.weaponAmmo[playerState.currentWeapon]--;
                            }
                            setUnitAction(playerState.actor, 6);
                            flags = 900;
                        }
                        return;
                    }

                    // Manual aiming: weapon 0 strikes the adjacent cell at once, while the other
                    // weapons open the aim cursor in mode 901.
                    switch (playerState.currentWeapon)
                    {
                        case 0:
                        bonusTileX = playerState.actor.tileX;
                        bonusTileY = playerState.actor.tileY;

                        // Only directions 1, 7, 5 and 3 move the strike cell (x+1, y+1, x-1, y-1);
                        // any other direction leaves it on the actor's own tile. Example:
                        // direction 1 at (4, 6) strikes (5, 6).
                        if (playerState.actor.direction == 1)
                        {
                            bonusTileX++;
                        }
                        else if (playerState.actor.direction == 7)
                        {
                            bonusTileY++;
                        }
                        else if (playerState.actor.direction == 5)
                        {
                            bonusTileX--;
                        }
                        else if (playerState.actor.direction == 3)
                        {
                            bonusTileY--;
                        }
                        // A result of 0 or below counts as no target, and the actor swings with
                        // action 7 without any resolution.
                        focusIndex = findUnitAt(bonusTileX, bonusTileY);
                        if (focusIndex > 0)
                        {
                            flags = 646;
                            attackTime = startTime;
                            moveStart = 0L;
                            animStep = 0;
                            animScale = 65536;
                        }
                        else
                        {
                            setUnitAction(playerState.actor, 7);
                        }
                        break;

                        // start aiming from the neighbouring cell the actor faces
                        default:
                        // Without ammunition the cursor does not open and the mode stays 900.
                        if (playerState.weaponAmmo[playerState.currentWeapon] <= 0)
                        {
                            break;
                        }
                        bonusTileX = playerState.actor.tileX;
                        bonusTileY = playerState.actor.tileY;
                        // direction holds one value, so at most one of these steps applies; each
                        // applies only if the neighbour is inside mapWidth by mapHeight and its
                        // cellKinds entry equals activeTeam, otherwise the cursor starts on the
                        // actor.
                        if (playerState.actor.direction == 5 && bonusTileX - 1 >= 0 && cellKinds[bonusTileX - 1][bonusTileY] == activeTeam)
                        {
                            bonusTileX--;
                        }
                        if (playerState.actor.direction == 1 && bonusTileX + 1 < mapWidth && cellKinds[bonusTileX + 1][bonusTileY] == activeTeam)
                        {
                            bonusTileX++;
                        }
                        if (playerState.actor.direction == 3 && bonusTileY - 1 >= 0 && cellKinds[bonusTileX][bonusTileY - 1] == activeTeam)
                        {
                            bonusTileY--;
                        }
                        if (playerState.actor.direction == 7 && bonusTileY + 1 < mapHeight && cellKinds[bonusTileX][bonusTileY + 1] == activeTeam)
                        {
                            bonusTileY++;
                        }
                        if (playerState.actor.direction == 4 && bonusTileX - 1 >= 0 && bonusTileY - 1 >= 0 && cellKinds[bonusTileX - 1][bonusTileY - 1] == activeTeam)
                        {
                            bonusTileX--;
                            bonusTileY--;
                        }
                        if (playerState.actor.direction == 0 && bonusTileX + 1 < mapWidth && bonusTileY + 1 < mapHeight && cellKinds[bonusTileX + 1][bonusTileY + 1] == activeTeam)
                        {
                            bonusTileX++;
                            bonusTileY++;
                        }
                        if (playerState.actor.direction == 2 && bonusTileX + 1 < mapWidth && bonusTileY - 1 >= 0 && cellKinds[bonusTileX + 1][bonusTileY - 1] == activeTeam)
                        {
                            bonusTileX++;
                            bonusTileY--;
                        }
                        if (playerState.actor.direction == 6 && bonusTileX - 1 >= 0 && bonusTileY + 1 < mapHeight && cellKinds[bonusTileX - 1][bonusTileY + 1] == activeTeam)
                        {
                            bonusTileX--;
                            bonusTileY++;
                        }
                        // moveStart records when aiming began.
                        flags = 901;
                        moveStart = startTime;
                        break;
                    }
                }
                break;

                // moving the aim cursor
                case 901:
                // Only one steering key counts per update, in the order 2, 4, 8, 0x10, and fire
                // (0x20) is read only when none of them is pressed; the cursor never leaves the
                // map or cells whose kind is not activeTeam.
                switch (playerState.currentWeapon)
                {
                    case 1:
                    case 2:
                    case 3:
                    if ((directionKeys & 2) != 0)
                    {
                        if (bonusTileX - 1 >= 0 && cellKinds[bonusTileX - 1][bonusTileY] == activeTeam)
                        {
                            bonusTileX--;
                        }
                    }
                    else if ((directionKeys & 4) != 0)
                    {
                        if (bonusTileX + 1 < mapWidth && cellKinds[bonusTileX + 1][bonusTileY] == activeTeam)
                        {
                            bonusTileX++;
                        }
                    }
                    else if ((directionKeys & 8) != 0)
                    {
                        if (bonusTileY - 1 >= 0 && cellKinds[bonusTileX][bonusTileY - 1] == activeTeam)
                        {
                            bonusTileY--;
                        }
                    }
                    else if ((directionKeys & 0x10) != 0)
                    {
                        if (bonusTileY + 1 < mapHeight && cellKinds[bonusTileX][bonusTileY + 1] == activeTeam)
                        {
                            bonusTileY++;
                        }
                    }
                    else if ((actionKeys & 0x20) != 0)
                    {
                        // Fire at the cursor: a unit there (index above 0) goes to mode 646; an
                        // empty cell spends the shot with its effect and returns to 900.
                        ghostChain++;
                        bonusTimer2++;
                        focusIndex = findUnitAt(bonusTileX, bonusTileY);
                        if (focusIndex > 0)
                        {
                            flags = 646;
                            attackTime = startTime;
                            moveStart = 0L;
                            animStep = 0;
                            animScale = 65536;
                        }
                        else
                        {
                            if (playerState.actor.kind == 0)
                            {
                                if (playerState.currentWeapon == 3)
                                {
                                    spawnBonus(13 + playerState.actor.direction, playerState.actor.tileX, playerState.actor.tileY, 0, 0);
                                }
                                else
                                {
                                    spawnBonus(5 + playerState.actor.direction, playerState.actor.tileX, playerState.actor.tileY, 0, 0);
                                }
                            }
                            else if (playerState.currentWeapon == 3)
                            {
                                spawnBonus(29 + playerState.actor.direction, playerState.actor.tileX, playerState.actor.tileY, 0, 0);
                            }
                            else
                            {
                                spawnBonus(21 + playerState.actor.direction, playerState.actor.tileX, playerState.actor.tileY, 0, 0);
                            }
                            frightTimer++;
                            setUnitAction(playerState.actor, 5);
                            if (!paused)
                            {
                                playerState.weaponAmmo[playerState.currentWeapon]--;
                            }
                            flags = 900;
                        }
                    }
                    // The offsets are computed after any move so that the facing below follows the
                    // cursor in the same update.
                    i = bonusTileX - playerState.actor.tileX;
                    j = bonusTileY - playerState.actor.tileY;
                    break;

                    case 4:
                    if ((directionKeys & 2) != 0)
                    {
                        if (bonusTileX - 1 >= 0 && cellKinds[bonusTileX - 1][bonusTileY] == activeTeam)
                        {
                            bonusTileX--;
                        }
                    }
                    else if ((directionKeys & 4) != 0)
                    {
                        if (bonusTileX + 1 < mapWidth && cellKinds[bonusTileX + 1][bonusTileY] == activeTeam)
                        {
                            bonusTileX++;
                        }
                    }
                    else if ((directionKeys & 8) != 0)
                    {
                        if (bonusTileY - 1 >= 0 && cellKinds[bonusTileX][bonusTileY - 1] == activeTeam)
                        {
                            bonusTileY--;
                        }
                    }
                    else if ((directionKeys & 0x10) != 0)
                    {
                        if (bonusTileY + 1 < mapHeight && cellKinds[bonusTileX][bonusTileY + 1] == activeTeam)
                        {
                            bonusTileY++;
                        }
                    }
                    else if ((actionKeys & 0x20) != 0)
                    {
                        ghostChain++;
                        bonusTimer2++;
                        // Weapon 4 fires at the cursor cell through containsPoint, without looking
                        // for a unit, and returns to 900.
                        containsPoint(4, playerState.actor.tileX, playerState.actor.tileY, bonusTileX, bonusTileY, playerState.actor.direction);
                        if (!paused)
                        {
                            playerState.weaponAmmo[playerState.currentWeapon]--;
                        }
                        setUnitAction(playerState.actor, 6);
                        flags = 900;
                    }
                    i = bonusTileX - playerState.actor.tileX;
                    j = bonusTileY - playerState.actor.tileY;
                    break;

                    // Weapons 0 and 5 have no cursor here; i and j stay 0, so the actor turns to
                    // frame 0.
                    default:
                    break;
                }

                // face the actor toward the aim cursor
                if (i != 0 || j != 0)
                {
                    // Picks one of eight frames from the offset: when |j| is small against |i| the
                    // frame is horizontal (5 left, 1 right), when |i| is small against |j| it is
                    // vertical (3 up, 7 down), and between the two it is diagonal. Examples: (3,
                    // 1) gives frame 1, (2, 2) gives frame 0, (0, -3) gives frame 3, (-2, -2)
                    // gives frame 4.
                    if (Math.abs(j) * 2 > Math.abs(i))
                    {
                        if (Math.abs(j) <= Math.abs(i) * 2)
                        {
                            if (i <= 0 && j <= 0)
                            {
                                setUnitFrame(playerState.actor, 4);
                            }
                            else if (i <= 0)
                            {
                                setUnitFrame(playerState.actor, 6);
                            }
                            else if (j <= 0)
                            {
                                setUnitFrame(playerState.actor, 2);
                            }
                            else
                            {
                                setUnitFrame(playerState.actor, 0);
                            }
                        }
                        else if (j <= 0)
                        {
                            setUnitFrame(playerState.actor, 3);
                        }
                        else
                        {
                            setUnitFrame(playerState.actor, 7);
                        }
                    }
                    else if (i <= 0)
                    {
                        setUnitFrame(playerState.actor, 5);
                    }
                    else
                    {
                        setUnitFrame(playerState.actor, 1);
                    }
                }
                else
                {
                    // With the cursor on the actor's own cell the actor takes the default frame 0.
                    setUnitFrame(playerState.actor, 0);
                }
                break;

                default:
                break;
            }
        }
    }
}
