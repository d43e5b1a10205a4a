/*
 * Runs the game screen: it sizes the display, loads shared resources and menus, gathers key input
 * and pauses or resumes a running level. setHost must run before anything else, because it sets
 * the static screen sizes, fonts, dialog, soft key icons and effect pools that later methods use.
 * keyPressed ORs bits into actionKeys and touchBits, consumeKey tests and clears them, and
 * handleKey clears them when a key is released. pause and resume call pauseGame and
 * unpauseGame while a level runs; unpausing moves every stored timestamp forward by the pause
 * length. The static fields screenState, mode and nextState hold the shared screen state.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;


import com.synorex.midp.CapcomMIDlet;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameScreen implements GameView {
    /**
     * When set, two extra keys are honoured (bit 0x80 runs the aiMode exit branch, bit 0x40 in
     * mode 384 spawns an actor), and firing does not spend ammunition.
     */
    boolean cheatsEnabled = false;
    boolean blinking = false;
    public byte phase = 0;
    private CapcomMIDlet midlet;
    private Painter painter;
    // text renderer
    private BitmapFont textRenderer;
    /**
     * Set by initAudio; playMidi creates every music player through it.
     */
    // audio control
    private SoundControl audioControl;
    /**
     * Set only by `updateGlowTimer`: assigned on every frame while `glowActive` holds, and cleared
     * to null on the frame that triggers the transition.
     */
    private Image glowImage = null;
    /**
     * Only element 0 is read here. Its height is subtracted from the screen height in every layout
     * to reserve a bottom strip, so it must be loaded before any build or show method runs.
     */
    // images for the soft key icons
    private Image[] buttonImages = null;
    /**
     * Read by fixed positions, from 0 up to 128 in this class, so the loaded table must be at
     * least that long.
     */
    /**
     * Text table; entries 21, 22 and 23 are passed to setTitle when switching between the menu
     * sub-screens.
     */
    private String[] messages; //in game messages
    /**
     * Read as `[languageIndex][4]` and `[languageIndex][5]`. `showMoreGamesDialog` lists entry 5
     * first, while `showMissionFailed` lists entry 4 first.
     */
    /**
     * One row per language (three) of six strings each, filled in setHost by loadTextBundle.
     */
    private String[][] bootTexts;
    /**
     * Any value above 0 makes the sound label use `messages[34]`, and 0 makes it use
     * `messages[35]`. `handleDialog` sets it to 1 or 0.
     */
    /**
     * Persisted under SETTINGS_SAVE_KEY and reset to 1 when that record fails to load; only a
     * value above zero lets playMidi and stopSound touch the player.
     */
    // sound control
    private byte soundSetting = 1;
    /**
     * Two bytes written together by `setTransitionArgs`.
     */
    /**
     * Element 1 selects the button image whose height and width set the reserved bottom strip and
     * the margins of the money line.
     */
    /**
     * Six values from 0 to 100 in steps of 20.
     */
    private byte[] iconIndices = new byte[2];
    private String title = null;
    /**
     * Blink tests use frameCounter % 10 == 0, and scrolling text is offset by frameCounter or
     * twice it.
     */
    private int frameCounter = 0;
    private int frameCount = 0;
    /**
     * Shared by every instance. centerCameraOn subtracts cameraOffsetX/Y so the focus actor lands
     * at that screen point, and compares the room size with screenWidth/Height to choose between
     * clamping and centring.
     */
    /**
     * Static, so every instance lays out against the same dimensions. Every build and show method
     * reads it.
     */
    /**
     * Static, so every instance and any code reading them statically sees the sizes last set in
     * setHost.
     */
    protected static int screenHeight, screenWidth;
    /**
     * Besides centring dialogs, it sets the left column's width (cameraOffsetX - 20) and the right
     * column's start on the upgrade screen.
     */
    // screenWidth / 2
    protected static int cameraOffsetX;
    // screenHeight / 2
    protected static int cameraOffsetY;
    /**
     * When set, centerCameraOn returns at once on every call except a first placement.
     */
    /**
     * When true, updateEnemies returns at once, so no enemy changes state and pathGrid is not
     * rebuilt.
     */
    /**
     * Set while the game is doing some action on its own (like moving the camera), so units are not updated.
     */
    boolean cameraLocked = false;
    // set while the running level is paused
    boolean paused = false;
    private boolean running = true;
    private byte languageIndex = 0;
    private byte lastIndex = 0;
    private byte lastSelected = 0;
    /**
     * Static and unseeded, so all instances share one sequence.
     */
    private static Random random = new Random();
    private boolean suspended;
    // when set, key presses are ignored
    private boolean fullscreen = false;
    // device orientation
    private byte orientation = -1;
    /**
     * portraitMode and landscapeMode are the two values setHost assigns to orientation.
     */
    private byte portraitMode = 0;
    private byte landscapeMode = 1;
    /**
     * Bit mask of this update's pressed keys; most actions accept either of two bits, for example
     * 0x20 or 0x4000 to fire or select and 0x200 to back out. It is cleared together with lastKeyCode
     * and prevActionKeys when play starts.
     */
    // bits of the pressed keys
    private int actionKeys;
    /**
     * Passed unchanged to each `handleKey` call on the menu and the dialog.
     */
    /**
     * Raw key value that is forwarded to menu.handleKey on the main menu sub-screen.
     */
    // code of the last pressed key
    private int lastKeyCode;
    private int prevActionKeys;
    /**
     * Chooses which branch paint and load take; the value 3 makes load run updateLoad instead of a
     * screen handler.
     */
    /**
     * Static and not final, so `mode = screenState` assigns whatever value this field holds at that
     * moment. That value is 0 unless something reassigns it.
     */
    // current state of the screen
    public static byte screenState = 0;
    /**
     * `handleMainInput` treats 0 as menu navigation and 1 as an open dialog. `showMoreGamesDialog`
     * resets it to 0.
     */
    /**
     * 状态子编号
     */
    /**
     * nextState and mode are static as well; pauseGame sets mode to 5 and nextState to 18.
     */
    public static byte subState = -1;
    /**
     * Target screen for the pending switch; updateLoad copies it into screenState once loadStage
     * passes 16.
     */
    /**
     * Every transition writes this field together with `mode`, then calls `setMode((byte) 3,
     * ...)`. On the back paths in `handleDialog` it receives the old `mode` before `mode` is
     * overwritten.
     */
    /**
     * 状态子编号
     */
    /**
     * Static, so every screen handler writes the pending target here before `setMode((byte) 3,
     * false)` picks it up.
     */
    public static byte nextState = -1;
    /**
     * Read by unloadResources to decide what to release, and by updateLoad when building the
     * screens for targets 1 and 10.
     */
    /**
     * 状态字符
     */
    /**
     * Besides naming the current context, holds the value `handleLanguageSelect` copies into
     * `nextState` when it returns to its caller.
     */
    public static byte mode = 0;
    public MenuScreen menu;
    /**
     * Each stays -1 until a build method places its item. A build only overwrites the indices of
     * the items it adds, so an optional item it skips keeps whatever index it had before.
     */
    /**
     * Each item position starts at -1 until it is assigned.
     */
    private static byte itemPlayIndex = -1;
    private static byte itemExtrasIndex = -1;
    private static byte itemOptionsIndex = -1;
    private static byte itemHelpIndex = -1;
    private static byte itemMoreGamesIndex = -1;
    private static byte itemAboutIndex = -1;
    private static byte itemLoadIndex = -1;
    private static byte itemMissionsIndex = -1;
    private static byte itemSurvivalIndex = -1;
    private static byte itemEndlessIndex = -1;
    /**
     * These three indexes are compared with menu.getChoice() on the safe-room menu; they start at
     * -1.
     */
    private static byte itemUpgradeIndex = -1;
    private static byte itemBuyIndex = -1;
    private static byte itemNextWaveIndex = -1;
    private static byte itemSoundIndex = -1;
    private static byte itemLanguageIndex = -1;
    private static byte itemResetSurvivalIndex = -1;
    private static byte itemResetMissionsIndex = -1;
    private static byte itemBackOptionsIndex = -1;
    private static byte itemResumeIndex = -1;
    private static byte itemSoundToggleIndex = -1;
    private static byte itemMainMenuIndex = -1;
    private static byte itemQuitGameIndex = -1;
    /**
     * Shared by every build method. Each build replaces the array, so the indices recorded by the
     * previous build no longer describe its contents.
     */
    private static String[] menuItems = null;
    private TextBox dialog = null;
    /**
     * Frame counter for `updateGlowTimer`. It is reset to 0 each time it reaches 50.
     */
    int glowFrameCounter = 0;
    private int idleTicks = 0;
    private boolean ready = true;
    private long pauseStart = 0L;
    /**
     * Step counter for a screen switch: zero triggers unloading, and any value above 16 completes
     * the switch.
     */
    // describes what to load
    private byte loadStage = 0;
    private byte loadSubStep = 0;
    // set if there is loading in progress
    private boolean loading = false;
    /**
     * Seeded with the creation time, so its sequence differs between runs.
     */
    private Random jitter = new Random(System.currentTimeMillis());
    private boolean dialogShown = false;
    /**
     * In mode 6, a value of 2 or 3 chooses which slot `loadSlot` reads when the first item is
     * accepted. The handler sets it back to -1 on every exit from that screen.
     */
    private byte choiceIndex = -1;
    /**
     * Set to `messages[0]` and `bodyTitle` to `messages[4]` when key 512 is taken on the main
     * screen, just before moving to state 10.
     */
    // information for the body text area
    private String bodyText = null;
    private String bodyTitle = null;
    private byte pendingSelection = -1;
    private boolean cursorMoved = false;
    private int scrollX = 0;
    private int scrollY = 0;
    /**
     * When non-null, `buildMainMenu` adds the more-games entry at index 0. The keyed navigation in
     * `handleMainInput` also stops skipping that entry.
     */
    public static String moreGamesUrl = null;
    /**
     * Controls whether `buildMainMenu` adds the extras entry, and whether keyed navigation
     * skips that index.
     */
    private boolean hasExtras = false;
    /**
     * Its length bounds the wrap-around of `selectedItem` in the keyed main-menu path. With length
     * 6, stepping back from 0 lands on 5.
     */
    private String[] menuLabels = null;
    // currently selected menu item
    private byte selectedItem = 0;
    private static boolean fastMode = false;
    /**
     * Chooses between the two main-menu input paths. True uses the `menu` object and its chosen
     * index; false moves `selectedItem` by key codes.
     */
    private boolean mainMenuActive = true;

    /**
     * Clock for every delay in updateEnemies and spawnBullet; the thresholds 500, 1000, 1400 and
     * 2000 are compared against differences of this value.
     */
    long startTime;
    int lastTick;

    int frameElapsed;
    int frameDelay;

    /**
     * initGame sets 384, which also makes buildPathGrid block the focus actor's cell; 901 enables
     * the type-8 skill roll in updateEnemies.
     */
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

    /**
     * The item image array is sized from this count, and loading stage 1 fills one slot per
     * numbered item image.
     */
    // number of level images
    private byte ITEM_IMAGE_COUNT = 6;
    /**
     * Sized from ITEM_IMAGE_COUNT; unloadResources walks the same count to clear every entry.
     */
    // level graphics
    private Image[] cachedImages = new Image[ITEM_IMAGE_COUNT];

    /**
     * Fifteen rows of five entries.
     */
    private short[][] weaponTable = {{500, 500, 2000, 1200, 10000},
            {0, 0, 10, 5, 70}, {0, 3, 9, 6, 0},
            {50, 100, 200, 150, 0}, {400, 400, 1500, 1000, 10000},
            {5, 5, 15, 10, 70}, {0, 3, 10, 7, 0}, {75, 200, 400, 300, 0},
            {300, 300, 1200, 800, 10000},
            {10, 10, 20, 15, 70}, {0, 5, 11, 8, 0}, {100, 500, 600, 550, 0},
            {300, 300, 800, 600, 10000},
            {15, 15, 25, 20, 70}, {0, 6, 12, 9, 0}
    };

    /**
     * Six by three cells; resetUpgradeLevels zeroes them all and then writes 3 into five fixed
     * cells.
     */
    /**
     * Purchase levels indexed [row][column], with six rows and three columns; buying is refused
     * once an entry reaches 3.
     */
    /**
     * Six rows by three columns of levels 0 to 3. getLevelOffset reads the row given by
     * playerState.currentWeapon, and getRowOffset reads the row given by activeRow[cursorIndex]. All 18
     * cells are saved and loaded row by row.
     */
    /**
     * Indexed as [piece id from activeRow][stat row 0..2]. A stored value v shows as level v+1
     * capped at 3, and the value 3 shows messages[87] instead of a number.
     */
    private byte[][] upgradeLevels = new byte[6][3];
    /**
     * Row cursor for both purchase screens; on the shop it also indexes shopPrices, and rows below
     * 5 map to weapon cursorIndex + 1.
     */
    /**
     * Selected list row in the shop, or in the left column of the upgrade screen; cursorSub is the
     * selected stat row (0..2) in the right column.
     */
    private int cursorIndex = 0;
    /**
     * Column cursor of the level-purchase screen, clamped to 0..2 to match the three columns of
     * upgradeLevels.
     */
    private int cursorSub = 0;
    /**
     * Per-weapon cooldown deadline for weapons 0 to 4; the attack path never writes one for weapon
     * 5.
     */
    /**
     * Five deadlines that unpauseGame moves forward by the pause length, so each keeps the time it
     * had left when the pause began.
     */
    private long[] cooldownUntil = new long[5];

    byte moveDelay = 10;
    byte countdown;

    int focusX, focusY;
    /**
     * Must be set before loading stage 1, which writes its flags and state bits.
     */
    /**
     * Read by the HUD: currentWeapon selects the slot and 127 is handled as no slot at all; ammunition and
     * owned are per-slot arrays indexed by currentWeapon; animation.limit over animation.source sets the
     * meter fill.
     */
    /**
     * Its focus actor is the target every enemy chases, and buildPathGrid skips it when marking
     * actors.
     */
    /**
     * Supplies the flags, values, index and actor that every pickup and save method reads, so it
     * must be set before any of them runs.
     */
    PlayerState playerState;
    /**
     * Built with this screen; loading stage 1 puts its animation into units[0].
     */
    /**
     * resetSlot writes this object's starting position, index and values.
     */
    PlayerState player = new PlayerState(this);
    byte difficulty;
    /**
     * resetFlags indexes the first 24 entries directly, so this array must be at least that long
     * with no null entries.
     */
    /**
     * updateEnemies and buildPathGrid index slots 0 to 23, so the array needs at least 24 non-null
     * entries.
     */
    /**
     * findUnitAt reads entries 0 to 23, and the AI queue methods read posX, posY and kind of entry
     * i.
     */
    /**
     * Fixed 24 slots. `resetWave` only clears slots 3 to 23, so slots 0 to 2 survive a new wave, and
     * the bonus blast never touches slot 0.
     */
    Actor[] actors;
    /**
     * Set by centerCameraOn to the actor the camera last followed.
     */
    Actor focusActor;
    /**
     * resetFlags walks exactly five entries here and ten in bullets, so both arrays must stay
     * fully populated.
     */
    /**
     * drawBoard loops over exactly 5 effects and 10 shots, so these lengths and those loop bounds
     * must change together; every slot must be non-null because each one is read.
     */
    /**
     * Pools of fixed size; spawnEffect and spawnBullet dereference every slot, so each entry
     * must be filled before the first spawn.
     */
    Particle[] effects = new Particle[5];
    Bullet[] bullets = new Bullet[10];
    /**
     * Parallel 150-entry arrays; loading stage 1 reallocates both.
     */
    // Draw list: index into the owning array and the kind of object (0..4) at each slot.
    /**
     * Path buffers with room for 150 steps each.
     */
    /**
     * Parallel to drawKind; both hold 150 entries.
     */
    short[] drawOrder = new short[150];
    /**
     * Kinds: 0 is an entities entry, 1 and 4 are units entries, 2 is a bullets shot and 3 is an
     * effects entry. The 150 slots must cover entityCount plus the entries from both 24-unit
     * passes plus 15 shots and effects, since insertion never checks the bound.
     */
    byte[] drawKind = new byte[150];
    short drawCount;
    /**
     * 72 by 50 byte grid, allocated with every instance.
     */
    /**
     * Indexed [x][y]; mapWidth and mapHeight must stay within 72 and 50, because buildPathGrid
     * loops up to them.
     */
    /**
     * Per-cell flags read by canMove. Any bit in the high nibble blocks the cell. Of the low bits,
     * 0x08 is the +x edge, 0x02 the -x edge, 0x04 the +y edge and 0x01 the -y edge, so a wall set
     * on either side of an edge blocks it.
     */
    /**
     * Fixed 72 by 50 grid; mapWidth and mapHeight give the part of the cell grids that drawMap
     * actually walks.
     */
    /**
     * Indexed [cellX][cellY]; the spawner treats any bit in the high nibble as an occupied cell.
     */
    byte[][] pathGrid = new byte[72][50];
    /**
     * findPath takes up to 150 nodes from here on every call, so at least 150 entries are needed,
     * and nodes are reused between searches.
     */
    LinkedNode[] pathNodes;
    /**
     * Result of the last findPath: the node one step from the start, null when no progress was
     * possible, or the start itself when start equals goal.
     */
    LinkedNode pathStep;
    byte offsetX;
    byte offsetY;
    int bonusTimer;
    byte levelIndex;
    /**
     * One flag per level index; startRoom sets the entry for every room it enters.
     */
    boolean[] exitOpen = new boolean[4];
    byte mapWidth;
    byte mapHeight;
    /**
     * All four grids are indexed [column][row] and sized mapWidth by mapHeight in loadLevelData;
     * resetActors sets them to null.
     */
    /**
     * Indexed [x][y], with x below mapWidth and y below mapHeight.
     */
    /**
     * All maps are indexed [x][y]; a wall entry of -1 means no wall, and tile 127 is treated as
     * impassable.
     */
    byte[][] tileTypes;
    /**
     * Each cell packs two bytes into one short; validateMap splits them into a high byte and a low
     * byte, and lowerIds uses the same layout.
     */
    /**
     * Indexed by the larger coordinates of two cells on one row. Any value other than -1 blocks an
     * actor from crossing there between layers, unless ignoreDoors is set.
     */
    /**
     * Each entry packs two tile ids, low byte drawn lower and high byte drawn 21 pixels higher; -1
     * means nothing and a byte of 255 skips that layer.
     */
    short[][] horizontalWalls;
    short[][] lowerIds;
    /**
     * Indexed [x][y] by tile; an object is sorted and drawn only when the kind of its cell equals
     * currentRoom.
     */
    /**
     * Holds a room number per cell; updateEnemies compares it with currentRoom to decide whether
     * an actor takes part.
     */
    /**
     * Cell kind per map cell, indexed [x][y]; the aim cursor may only step onto cells whose kind
     * equals currentRoom.
     */
    /**
     * Cells whose value equals currentRoom are the only ones drawMap paints.
     */
    byte[][] cellKinds;
    short cash;
    short cursorCol;
    private Image levelArtImage;
    SpriteSheet cache = new SpriteSheet();

    /**
     * Half the map width in pixels at 36 per column, e.g. 20 columns give 360.
     */
    int mapPixelHalfWidth;
    int cameraX;
    int cameraY;

    /**
     * Bounding box of the player's room in world pixels, built by computeViewBounds;
     * centerCameraOn clamps or centres the view with it.
     */
    int cursorX;
    int cursorY;

    //screen
    int gridWidth;
    int gridHeight;

    //states
    byte currentRoom;

    // units
    short entityCount;
    Entity[] entities;

    /**
     * Parallel to LEVEL_DATA_SIZES: the entry at the same index gives the size paired with each
     * path.
     */
    /**
     * Parallel to `LEVEL_DATA_SIZES`: entry i of one array belongs with entry i of the other, and
     * both hold four entries.
     */
    // level data files, one per level
    public static final String[] LEVEL_DATA_PATHS = {
        "/data/reu01_large.bin",
        "/data/reu02_large.bin",
        "/data/reu03_large.bin",
        "/data/reu04_large.bin",
    };
    /**
     * Entry count of each level file; index i pairs with LEVEL_DATA_PATHS[i], and loadLevelData
     * sizes its read buffer from it.
     */
    // sizes of the level data files in bytes
    public static final int[] LEVEL_DATA_SIZES = {
        2698,
        3113,
        17891,
        2940,
    };
    /**
     * Filled by loadObjectCoords with nine values per row: four shorts followed by five bytes, each
     * widened to short.
     */
    /**
     * Per object type, buildPathGrid reads column 7 (zero means ignored for pathing), column 6
     * (zero blocks whole cells, otherwise sets edge bits) and columns 4 and 5 as the extents,
     * swapped when the object is rotated.
     */
    short[][] entityTypes;

    // keys allowed or not
    boolean actionLocked;

    /**
     * Read in drawBoard: values 1..19 hide the unit at index difficulty - 1.
     */
    int blinkTimer = 0;
    /**
     * Runs parallel to imageCache; both hold 183 slots and share the same index.
     */
    /**
     * Parallel to `imageCache`; both have 183 slots addressed by the same index.
     */
    /**
     * Tracks, per frame slot, the flip state last applied; drawSpriteFrame toggles an entry
     * whenever the requested flip differs.
     */
    /**
     * Parallel to images: one recorded flip flag for each of the 183 image slots.
     */
    boolean[] imageFlipped = new boolean[183];
    /**
     * 183 slots indexed by sprite number; loadSprite fills a slot, unloadSprite and clearSprites
     * set slots back to null.
     */
    Image[] imageCache = new Image[183];
    boolean ignoreDoors = false;
    Random rng = new Random();
    /**
     * Set by centerCameraOn to whether its last call changed the scroll.
     */
    boolean cameraMoved;

    short lastTouchX;
    short lastTouchY;
    int fruitIndex;

    /**
     * Printed by `showResultStats` under the `messages[94]` label when `aiMode` is 1 or 2.
     */
    // play parameters
    int shotCount;
    /**
     * Printed under the `messages[96]` label in both stat layouts.
     */
    int hitCount;
    /**
     * Printed under the `messages[95]` label in both stat layouts.
     */
    int missCount;
    /**
     * Printed under the `messages[97]` label in both stat layouts.
     */
    int criticalHitCount;
    int attacks;

    int aimedShots;
    int damageCount;
    byte mapMode;
    /**
     * Time of the last switch to state 2; another one needs more than 2000 of startTime to pass.
     */
    long lastSkillTime;

    /**
     * One flag shared by all type-8 actors: set with a 25% roll when one starts chasing, and
     * cleared by adjacency or a ranged attack.
     */
    boolean rangedReady;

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
    // two-dimensional direction offsets: (0,-1), (-1,0), (0,1), (1,0)
    int animStep;
    /**
     * Reset to 65536 each time an attack starts, together with animStep = 0 and moveStart = 0.
     */
    int animScale;
    byte actionIndex;
    // when set, the next frame reports no elapsed time
    boolean skipTiming;

    boolean enemyTargeted;

    boolean inSafeMode;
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
    // bits of the held direction keys
    private byte touchBits;
    /**
     * Index into entities of the one drawn with the offsetDx/offsetDy shift; a value outside
     * 0..entityCount-1 matches no entity.
     */
    int selectedEntity;
    int offsetDx;
    int offsetDy;

    private Image turnIcon;
    private Image leonHeadImage;
    /**
     * The three gate entities each get their own icon in drawMarkers, shown only while solid.
     */
    /**
     * While active, each blocker marks its own cell as impassable in buildPathGrid.
     */
    /**
     * medkitMarker, ammoMarker and weaponMarker are the medkit, ammo and weapon markers. While
     * solid is true a marker is placed and not yet collected, and col/row is its cell.
     */
    Entity medkitMarker;
    private Image medkitImage;
    /**
     * Recomputed on each tryDropMedkit call from the player's row, so it carries nothing between
     * calls.
     */
    private byte medkitOddsBoost = 0;
    /**
     * These final frame counts and first frames, along with mediumDelay, shortDelay and maxTries,
     * have no initializer, so the constructor must assign each one exactly once.
     */
    private final int medkitMarkerFrameCount;
    private final int medkitMarkerFirstFrame;
    Entity ammoMarker;
    private Image ammoImage;
    /**
     * Grows on every failed ammo attempt and drops to 0 on success, which raises the odds of
     * the next roll; see tryDropAmmo.
     */
    private byte ammoOddsBoost;
    private final int ammoMarkerFrameCount;
    private final int ammoMarkerFirstFrame;
    Entity weaponMarker;
    private Image weaponImage;
    /**
     * Grows after failed weapon rolls and drops to 0 on a win; it adds directly to the weapon chance
     * in percent.
     */
    private byte weaponOddsBoost;
    private final int weaponMarkerFrameCount;
    private final int weaponMarkerFirstFrame;
    // when the last enemies were spawned
    private long lastSpawnTime;
    // free map cells, two coordinates each
    /**
     * Filled by `spawnEnemies` with one {x, y} pair per free off-screen cell, so it needs room
     * for up to `mapWidth * mapHeight` rows.
     */
    private static int[][] candidateCells;
    private int timeBudget;
    private final int mediumDelay;
    private final int shortDelay;
    private final byte maxTries;
    /**
     * Selects how initRoomState sets up a room (0 reads stageTable, 1 reads waveTable, 2 uses a
     * fixed level) and how spawnActor picks its attack bonus.
     */
    /**
     * Set to 0, 1 or 2 by `handleModeMenu`. `showResultStats` prints nothing for 0, six lines
     * for 1 and five lines for 2.
     */
    /**
     * Mode 0 lets room flags block medkit and ammo markers; only mode 2 allows weapon markers.
     */
    private byte aiMode;
    /**
     * Holds candidate indices already taken in the current spawn wave; -1 marks an empty slot
     * because real indices are never negative.
     */
    private short[] usedIndices;
    private int spawnIntervalCut;
    /**
     * Printed under the `messages[98]` label, but only when `aiMode` is 2.
     */
    private int killCount;
    private byte maxMoves;
    private byte maxUnits;
    /**
     * Counts enemies spawned this wave. It is compared against the table quotas and also tells the
     * timers whether the wave has started.
     */
    private short spawnedCount;
    /**
     * Printed under the `messages[98]` label when `aiMode` is 1, where `killCount` would appear
     * for mode 2.
     */
    private int totalKills;
    private int wavesCleared;
    private byte wavesSinceAdvance;
    /**
     * Column 5 of the row at waveIndex selects the sprite set in aiMode 1.
     */
    /**
     * Rows indexed by waveIndex; column 4 is the number of waves to clear before waveIndex advances.
     */
    /**
     * Twenty rows of seven values; the constructor derives lastWaveIndex from its length.
     */
    private final short[][] waveTable;
    private final byte lastWaveIndex;
    private byte waveIndex;
    /**
     * Incremented when the level index wraps past lastWaveIndex, and capped at 99 by the menu
     * selection path.
     */
    private byte extraEnemies;
    /**
     * On the level-purchase screen, true while the row list has focus and false while the column
     * has it; the shop forces it false.
     */
    /**
     * True while focus is on the left (piece) column of the upgrade screen, which then gets the
     * darker fill and the arrows.
     */
    private boolean weaponListFocused;
    /**
     * Yes/no choice of the level-purchase confirmation, toggled by the left and right keys while
     * editing.
     */
    private boolean confirmYes;
    private Image checkIcon;
    private int gold;
    /**
     * Indexed by cursorIndex, so it needs an entry for every shop row.
     */
    private short[] shopPrices;
    /**
     * Number of entries buildVisibleList allocates in activeRow, and the row count of the upgrade
     * screen's left column.
     */
    private byte columnCount;
    /**
     * Set when a row is selected that is not yet at its limit but costs more than gold; any
     * navigation key clears it again.
     */
    /**
     * When set, the description box shows messages[93] in place of the usual text on both screens.
     */
    private boolean blocked;
    private byte slotCount;
    private byte[] slots;
    /**
     * Units of ammunition being chosen in the shop; it is clamped to what both gold and the
     * room left under maxAmmunition allow.
     */
    /**
     * Drawn zero-padded to two digits, and multiplied by the unit price while editing.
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
    /**
     * confirmFocus picks the shop dialog's focused answer: false focuses messages[33], true
     * focuses messages[32].
     */
    private boolean confirmMode;
    private boolean confirmFocus;
    // room flag sets: A decides the starting weapons, B the timer
    private int roomFlagsA;
    private int roomFlagsB;
    /**
     * Counted from 1: `showMissionText` reads `messages[100 + stageIndex - 1]`, so stage 1 shows
     * `messages[100]`.
     */
    /**
     * Set to 1 by a stage-progress reset; no record stores it.
     */
    private int stageIndex;
    /**
     * One row per stage: column 0 is the level, 1 the sprite set, 4 flag set A, 6 the theme of
     * types 0 and 1, 7 the preset timer, 8 flag set B.
     */
    /**
     * Row 0 is empty, so real missions start at index 1, which matches stageIndex starting at
     * 1.
     */
    private int[][] stageTable;
    private final byte maxStage;
    /**
     * Per-stage ammunition indexed by weapon slot; initRoomState copies slots 1 to 5 into
     * player.ammunition.
     */
    private byte[][] roomParams;
    /**
     * `resetStageUnlocks` writes index 1, so the array needs at least two entries.
     */
    /**
     * One unlock flag per stage, saved and loaded as booleans under STAGE_PROGRESS_SAVE_KEY; it
     * must be allocated before either happens.
     */
    private boolean[] stageUnlocked;
    /**
     * Preset from stageTable column 7 when flag B bit 1 is set, otherwise 0.
     */
    private long elapsedMs;
    private long roomTimeB;
    // length of the last pause
    private long pausedMs;
    private int aliveCount;
    private boolean aiHint;
    private boolean aiAttacking;
    private boolean aiRetreating;
    private long lastAiTime;
    private long retreatTime;
    private byte exitState;
    private boolean flagX;
    private boolean enemyFinal;
    /**
     * Only the last entry is read, by spawnActor in aiMode 2.
     */
    private byte[] thresholds;
    /**
     * When present, its height shrinks the main-menu height budget. It is set to null on any
     * game-mode choice, so later main-menu builds reserve no space for it.
     */
    private Image dialogIcon;
    private Image altLogo;
    private Image publisherImage;
    public long pauseStamp;
    /**
     * Being static, this toggle is shared by every instance, and it flips on each load() call that
     * gets past the hidden check.
     */
    private static boolean updating = false;
    private byte[] buffer;
    int menuColor;
    /**
     * Written by `buildModeMenu`. It is true only when all three mode descriptions fit
     * between the menu and the button strip, and `hintY` then holds the top of that gap.
     */
    private boolean showHint;
    private int hintY;
    private boolean glowActive;
    private boolean exitRequested;
    private boolean nextIsAlt;

    // current time
    long nowMillis;
    int minutes;
    int seconds;
    int secondsDelta;
    /**
     * Shared by the loss checks for flag bits 4, 16 and 32, so increments from different rules add
     * up toward the same limit of 8.
     */
    private int idleCounter;

    // music player
    Player music;
    String musicPathA;
    String musicPathB;

    /**
     * When cheatsEnabled is set, all eight shop prices become 1; otherwise they go back to the values
     * the constructor gives them. shopPrices must already be allocated, which the constructor
     * does.
     */
    private void initDifficulty() {
        if (cheatsEnabled) {
            shopPrices[0] = 1;
            shopPrices[1] = 1;
            shopPrices[2] = 1;
            shopPrices[3] = 1;
            shopPrices[4] = 1;
            shopPrices[5] = 1;
            shopPrices[6] = 1;
            shopPrices[7] = 1;
        } else {
            shopPrices[0] = 2;
            shopPrices[1] = 8;
            shopPrices[2] = 4;
            shopPrices[3] = 50;
            shopPrices[4] = 25;
            shopPrices[5] = 400;
            shopPrices[6] = 200;
            shopPrices[7] = 1000;
        }
    }

    /**
     * Constructor method.
     *
     * @param midlet Midlet that instantiates the class.
     */
    public GameScreen(CapcomMIDlet midlet) {
        medkitMarkerFrameCount = 10;
        medkitMarkerFirstFrame = 0;
        ammoOddsBoost = 0;
        ammoMarkerFrameCount = 10;
        ammoMarkerFirstFrame = 0;
        weaponOddsBoost = 0;
        weaponMarkerFrameCount = 3;
        weaponMarkerFirstFrame = 0;
        timeBudget = 10000;
        mediumDelay = 3000;
        shortDelay = 1000;
        maxTries = 3;
        aiMode = -1;
        usedIndices = new short[5];
        spawnIntervalCut = 0;
        killCount = 0;
        maxMoves = 1;
        maxUnits = 1;
        spawnedCount = 0;
        totalKills = 0;
        wavesCleared = 0;
        wavesSinceAdvance = 0;
        // Each row has seven entries; entries are read by row index, so the order of the rows
        // matters.
        waveTable = new short[][]{
                {10, 1, 1, 0, 1, 0, 46},
                {12, 2, 1, 0, 3, 0, 54},
                {3, 1, 1, 0, 1, 1, 272},
                {15, 3, 1, 0, 2, 0, 68},
                {18, 3, 2, 1, 2, 0, 82},
                {1, 1, 1, 0, 1, 2, 300},
                {20, 2, 2, 2, 3, 0, 90},
                {12, 1, 1, 0, 1, 1, 340},
                {21, 3, 2, 2, 3, 0, 94},
                {2, 1, 1, 0, 1, 2, 350},
                {24, 3, 2, 2, 3, 0, 108},
                {32, 4, 3, 3, 4, 0, 96},
                {36, 4, 3, 3, 4, 0, 108},
                {16, 2, 1, 0, 1, 1, 370},
                {4, 2, 1, 0, 1, 2, 350},
                {40, 4, 3, 3, 4, 0, 120},
                {20, 2, 1, 0, 1, 1, 400},
                {44, 4, 3, 3, 4, 0, 132},
                {22, 2, 1, 0, 1, 1, 400},
                {6, 2, 1, 0, 1, 2, 350},
        };
        // Computed after the table is built, so adding rows moves the last index: 20 rows give 19.
        lastWaveIndex = (byte) (waveTable.length - 1);
        waveIndex = 0;
        extraEnemies = 0;
        weaponListFocused = true;
        confirmYes = false;
        gold = 0;
        // The same eight values that initDifficulty restores when cheatsEnabled is clear.
        shopPrices = new short[]{2, 8, 4, 50, 25, 400, 200, 1000};
        blocked = false;
        slotCount = 8;
        // slotCount has to be set first, because it sizes this array (8 entries).
        slots = new byte[slotCount];
        quantity = 0;
        editing = false;
        confirmMode = false;
        confirmFocus = false;
        stageIndex = 1;
        stageTable = new int[][]{
                new int[0],
                {0, 0, 16, 2, 3, 1, 16, 120000, 257},
                {1, 0, 3, 1, 33, 1, 16, 0, 288},
                {0, 0, 21, 3, 0, 3, 16, 90000, 3},
                {1, 0, 15, 3, 11, 1, 16, 0, 264},
                {0, 0, 21, 3, 48, 2, 16, 0, 16},
                {0, 0, 21, 3, 37, 3, 16, 110000, 257},
                {1, 0, 3, 1, 1, 1, 16, 0, 800},
                {0, 0, 16, 2, 11, 3, 16, 0, 772},
                {0, 0, 12, 3, 48, 2, 16, 9, 416},
                {1, 2, 3, 1, 43, 1, 16, 0, 256},
                {0, 0, 30, 3, 63, 2, 16, 180000, 323},
                {1, 0, 99, 3, 63, 3, 16, 50, 384}
        };
        // Thirteen rows give 12, the index of the last mission.
        maxStage = (byte) (stageTable.length - 1);
        // One ammunition row per stageTable row, with the same empty row 0, so both tables are read
        // by the same mission number.
        roomParams = new byte[][]{
                new byte[0],
                {0, 30, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 1},
                {0, 0, 0, 0, 0, 0},
                {0, 25, 0, 10, 0, 0},
                {0, 0, 0, 0, 2, 1},
                {0, 0, 20, 0, 0, 2},
                {0, 0, 0, 0, 0, 0},
                {0, 25, 0, 10, 0, 0},
                {0, 0, 0, 0, 3, 1},
                {0, 30, 0, 15, 0, 1},
                {0, 30, 8, 12, 5, 2},
                {0, 40, 4, 12, 2, 1}};
        // One flag per table row, including the unused row 0, so stageUnlocked[stageIndex] is
        // always in range for valid mission numbers.
        stageUnlocked = new boolean[stageTable.length];
        aliveCount = 0;
        aiHint = false;
        aiAttacking = true;
        aiRetreating = false;
        exitState = 0;
        flagX = false;
        enemyFinal = false;
        thresholds = new byte[]{12, 24, 42, 56};
        showHint = false;
        hintY = 0;
        glowActive = false;
        exitRequested = false;
        nextIsAlt = false;
        secondsDelta = 0;
        idleCounter = 0;
        musicPathA = "/snd/0.mid";
        musicPathB = "/snd/1.mid";
        this.midlet = midlet;
        // Called here with -1 for both arguments and with 5 and 3 when a pause ends.
        setTransitionArgs((byte) -1, (byte) -1);
    }

    /**
     * Sets up the screen, the fonts, the menus and the basic game objects.
     *
     * @param painter the display of the device
     */
    public void setHost(Painter painter) {
        this.painter = painter;

        // Starting point for updateFrameTimer, so the first frame's elapsed time is measured from
        // setup.
        startTime = System.currentTimeMillis();

        // get screen size
        if (painter.getHeight() >= painter.getWidth()) {
            // portrait or square
            screenWidth = painter.getWidth();
            screenHeight = painter.getHeight();
            // sizes given by the midlet take precedence when non zero
            if (CapcomMIDlet.canvasWidth != 0) {
                screenWidth = CapcomMIDlet.canvasWidth;
            }
            if (CapcomMIDlet.canvasHeight != 0) {
                screenHeight = CapcomMIDlet.canvasHeight;
            }
            // For example, a 240x320 painter with no midlet override gives halves of 120 and 160.
            cameraOffsetX = screenWidth / 2;
            cameraOffsetY = screenHeight / 2;
            orientation = portraitMode;
        } else {
            // landscape uses a fixed 128x160 layout
            screenWidth = 128;
            // Any wider-than-tall painter uses these sizes, whatever its real size, so the halves
            // are always 64 and 80.
            screenHeight = 160;
            cameraOffsetX = screenWidth / 2;
            cameraOffsetY = screenHeight / 2;
            orientation = landscapeMode;
        }
        this.painter.setFrameRate(12);
        glowImage = Painter.loadImage("/img/capcom_logo.png");
        painter.setWidth(2000);
        // All slots are cleared, then four are allocated with sizes 1, 1, 43 and 13; only slots 0
        // and 1 are loaded here.
        Painter.clearSlots();
        Painter.allocateSlots(4);
        Painter.allocateSlot(0, 1);
        Painter.allocateSlot(1, 1);
        Painter.allocateSlot(2, 43);
        Painter.allocateSlot(3, 13);
        loadSlot(LANGUAGE_SAVE_KEY);
        loadSlot(SETTINGS_SAVE_KEY);

        // Must come before the TextBox is built, because the dialog is given textRenderer, which
        // is still null until loadFonts runs.
        loadFonts();
        // The dialog is built only once, even if setHost runs again.
        if (dialog == null) {
            dialog = new TextBox(painter, textRenderer, (byte) 1);
        }
        // The switch value is the constant 0, so a MainGameState is always built and the
        // IntroState branch never runs.
        switch (0) {
            case 0:
                menu = new SliderPicker(textRenderer, screenWidth, screenHeight, painter, false);
                break;
            case 1:
                menu = new ScrollingMenu(textRenderer, screenWidth, screenHeight, painter);
                menu.reset();
                menu.setCenterY(1);
                break;
            default:
                break;
        }

        // load boot texts
        bootTexts = new String[3][6];
        String bootKey = "";
        // The language index i chooses both the key and the row; for example, i = 1 loads "bootes"
        // into bootTexts[1].
        for (int i = 0; i < 3; i++) {
            if (i == 0) {
                bootKey = "booten";
            } else if (i == 1) {
                bootKey = "bootes";
            } else if (i == 2) {
                bootKey = "bootptbr";
            }
            painter.loadTextBundle(bootTexts[i], bootKey, 3, i, 6, true, -1);
        }

        // Loads icon_0.png to icon_5.png in order; showAboutText uses the height of icon 0 to lay
        // out its dialog, so these must be loaded first.
        buttonImages = new Image[6];
        for (int i = 0; i < buttonImages.length; i++) {
            buttonImages[i] = Painter.loadImage(new StringBuffer().append("/img/softkeys/icon_").append(i).
                    append(".png").toString());
        }

        screenState = 0;
        moreGamesUrl = CapcomMIDlet.gmgUrl;
        hasExtras = Painter.isGmgDisplay();
        buildLanguageMenu();
        // set up data
        playerState = player;
        levelIndex = 0;
        // Fills the pools of 5 ActorData and 10 DecoderState objects; advanceTimers goes through
        // all 10 of bullets, so they must exist before any pause ends.
        for (int i = 0; i < 5; i++) {
            effects[i] = new Particle(this);
        }
        for (int i = 0; i < 10; i++) {
            bullets[i] = new Bullet(this);
        }
        menuColor = 1;
        resetSelection();
        clearSprites();
    }

    public void loadFonts() {
        // load fonts
        textRenderer = null;
        // The old renderer reference is dropped before the collector runs, so the previous fonts
        // can be freed before the new ones are allocated.
        System.gc();
        textRenderer = new BitmapFont(2);
        textRenderer.loadFont(0, "data/fontlib_title", (byte) 2, (byte) 11, (byte) 13, (short) 0, (byte) 1);
        textRenderer.loadFont(1, "data/fontlib_main", (byte) 1, (byte) 2, (byte) 7, (short) 0, (byte) 1);
    }

    public void setMode(byte mode, boolean loading) {
        // Input is cleared first, so keys pressed in the old state do not carry into the new one;
        // the load stages restart at 0 so the new state's loading begins from its first step.
        clearInput();
        loadStage = 0;
        loadSubStep = 0;
        screenState = mode;
        this.loading = loading;
    }

    /**
     * Closes the application.
     */
    public void destroy() {
        // The running and suspended flags are set before the references are dropped and the midlet
        // is told to quit.
        running = false;
        suspended = true;
        audioControl = null;
        textRenderer = null;
        System.gc();
        midlet.quit();
    }

    public void pause() {
        suspended = true;
        stopSound();
        bonusTimer = 0;
        // state 5 with flags other than 138 means a level is running
        if (screenState == 5 && flags != 138) {
            // Only a running level is paused; other states just stop sound and reset bonusTimer.
            pauseGame();
        }
    }

    public void resume() {
        suspended = false;
        // The old controller is dropped, so initAudio starts without one.
        audioControl = null;
        initAudio();
        bonusTimer = 0;
        if (screenState == 5 && flags != 138) {
            unpauseGame();
        }
    }

    // shifts the stored timestamps by the given time
    void advanceTime(int delta) {
        // Runs only while a level is running (state 5, flags not 138). It reads units[0] to
        // units[23], so units must hold at least 24 entries.
        if (screenState == 5 && flags != 138) {
            int idx;
            for (idx = 0; idx < 24; idx++) {
                actors[idx].lastMoveTime += delta;
                actors[idx].actionStartTime += delta;
                // An end time of zero is left alone, so an unset time stays zero; for example, a
                // 5000 ms pause moves lastMoveTime from 12000 to 17000.
                if (actors[idx].stateTime != 0L) {
                    actors[idx].stateTime += delta;
                }
            }
            advanceTimers(delta);
        }
    }

    /**
     * Moves the timestamp of all ten pooled bullets entries forward by delta, so it needs every
     * slot filled by setHost.
     */
    void advanceTimers(int delta) {
        int idx;
        for (idx = 0; idx < 10; idx++) {
            bullets[idx].spawnTime += delta;
        }
    }

    /**
     * Does nothing if already paused, so a second pause cannot overwrite pauseStamp and lose
     * the real start of the pause.
     */
    private void pauseGame() {
        if (paused) {
            return;
        }
        // setMode with loading off also clears input and resets the load stages.
        mode = 5;
        nextState = 18;
        setMode((byte) 3, false);
        paused = true;
        cameraLocked = true;
        // Held keys are cleared, so a direction held when the pause began does not keep acting
        // afterwards.
        actionKeys = 0;
        touchBits = 0;
        // pauseStamp records when the pause began; unpauseGame subtracts it to get the pause
        // length.
        startTime = System.currentTimeMillis();
        pauseStamp = startTime;
    }

    /**
     * Does nothing unless a pause is active, so the timestamps are shifted once per pause.
     */
    private void unpauseGame() {
        if (!paused) {
            return;
        }
        cameraLocked = false;
        paused = false;
        playMidi(0, 1);
        // The current time must be read before the pause length is computed; for example, pausing
        // at 100000 and resuming at 104500 gives a 4500 ms shift.
        startTime = System.currentTimeMillis();
        // move all timers forward by the time spent paused
        advanceTime((int) (startTime - pauseStamp));
        // lastSpawnTime is shifted by every pause, and pausedMs adds up every pause of the room.
        lastSpawnTime += (startTime - pauseStamp);
        pausedMs += (startTime - pauseStamp);
        // The cooldown deadlines get the same shift as the unit timers, so the cooldowns stay in
        // step with them.
        for (int i = 0; i < cooldownUntil.length; i++) {
            cooldownUntil[i] += startTime - pauseStamp;
        }
        setTransitionArgs((byte) 5, (byte) 3);
    }

    /**
     * Zeroes all pending action bits, the last key code and the cursor and scroll state, but
     * leaves touchBits, so directions that are still held survive.
     */
    private void clearInput() {
        actionKeys = 0;
        lastKeyCode = 0;
        cursorMoved = false;
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * Captures key pressed events.
     *
     * @param key the code of the key that was pressed.
     */
    public void keyPressed(int key) {
        // The stored key code is replaced on every press, while the bits only accumulate by OR
        // until consumeKey or clearInput clears them.
        if (fullscreen) {
            return;
        }
        // the descriptor's centre key works as -5 here and in the menus, which get lastKeyCode
        if (key == KeyCodes.centerKey) key = -5;
        this.lastKeyCode = key;
        // the digit keys 2, 4, 6 and 8 also set the direction bits
        if (key == -3) {
            // Key codes -3, -4, -1 and -2 set direction bits 2, 4, 8 and 0x10 in both masks; -5
            // sets only action bit 0x20.
            actionKeys |= 2;
            touchBits |= 2;
        } else if (key == -4) {
            actionKeys |= 4;
            touchBits |= 4;
        } else if (key == -1) {
            actionKeys |= 8;
            touchBits |= 8;
        } else if (key == -2) {
            actionKeys |= 0x10;
            touchBits |= 0x10;
        } else if (key == -5) {
            actionKeys |= 0x20;
        } else if (key == KeyCodes.SOFT_LEFT || key == -KeyCodes.SOFT_LEFT) {
            actionKeys |= 0x100;
        } else if (key == KeyCodes.SOFT_RIGHT || key == -KeyCodes.SOFT_RIGHT) {
            actionKeys |= 0x200;
        } else if (key == 42) {
            // Only the first matching branch runs, so each key code sets at most one action bit.
            actionKeys |= 0x40;
        } else if (key == 48) {
            actionKeys |= 0x80000;
        } else if (key == 49) {
            actionKeys |= 0x40000;
        } else if (key == 50) {
            // Digits 2, 4, 6 and 8 each set their own action bit and the same touch bit as the
            // matching directional key code: 2 with -1, 4 with -3, 6 with -4 and 8 with -2.
            actionKeys |= 0x20000;
            touchBits |= 8;
        } else if (key == 51) {
            actionKeys |= 0x10000;
        } else if (key == 52) {
            actionKeys |= 0x8000;
            touchBits |= 2;
        } else if (key == 53) {
            actionKeys |= 0x4000;
        } else if (key == 54) {
            actionKeys |= 0x2000;
            touchBits |= 4;
        } else if (key == 55) {
            actionKeys |= 0x1000;
        } else if (key == 56) {
            actionKeys |= 0x800;
            touchBits |= 0x10;
        } else if (key == 57) {
            actionKeys |= 0x400;
        } else if (key == 42) {
            actionKeys |= 0x40;
        } else if (key == 35) {
            actionKeys |= 0x80;
        }
    }

    public void keyRepeated(int key) {}

    /**
     * Clears the direction bits of the released key and resets the input.
     *
     * @param keyCode the code of the key that was released.
     */
    public void keyReleased(int keyCode) {
        // Clears only the touch bits of the released key; the action bits are left for consumeKey
        // or clearInput.
        if (keyCode == -3) {
            touchBits &= ~2;
        } else if (keyCode == -4) {
            touchBits &= ~4;
        } else if (keyCode == -1) {
            touchBits &= ~8;
        } else if (keyCode == -2) {
            touchBits &= ~0x10;
        } else if (keyCode == 50) {
            touchBits &= ~0x20000;
            touchBits &= ~8;
        } else if (keyCode == 52) {
            touchBits &= ~0x8000;
            touchBits &= ~2;
        } else if (keyCode == 54) {
            touchBits &= ~0x2000;
            touchBits &= ~4;
        } else if (keyCode == 56) {
            touchBits &= ~0x800;
            touchBits &= ~0x10;
        }
        // Releasing any key also clears every pending action bit and the last key code, not just
        // those of the released key.
        clearInput();
    }

    public void pointerPressed(int winX, int winY) {}

    public void pointerReleased(int winX, int winY) {}

    public void resize(int winX, int winY) {}

    /**
     * Tests and clears action keys.
     *
     * @param key the key bits to test and clear.
     * @return whether any of the key bits was set.
     */
    public boolean consumeKey(int key) {
        // The finally block runs after the test is evaluated, so the result shows the bits as they
        // were before clearing. For example, with actionKeys 0x22, consumeKey(0x20) returns true
        // and leaves 0x02.
        try {
            return ((actionKeys & key) != 0);
        } finally {
            // When several bits are passed, all of them are cleared even if only one was set.
            actionKeys &= ~key;
        }
    }

    /**
     * Updates frame timer.
     */
    void updateFrameTimer() {
        // Elapsed time since the last call; startTime is moved forward by exactly that amount. For
        // example, startTime 1000 and a clock of 1066 give 66 and move startTime to 1066.
        frameElapsed = (int) (System.currentTimeMillis() - startTime);
        startTime += frameElapsed;
        lastTick = frameElapsed;
        frameDelay = 20;
        // One frame reports zero elapsed time, and the flag clears itself, so only that single
        // frame is skipped.
        if (skipTiming) {
            lastTick = 0;
            skipTiming = false;
        } else {
            lastTick = frameElapsed;
        }
    }

    /**
     * Moves loadStage up to 17 without doing any stage's work, because every value falls to the
     * default branch.
     */
    private void skipLoadStages() {
        while (loadStage <= 16) {
            switch (loadStage) {
                default:
                    loadStage++;
                    continue;
            }
        }
    }

    void showAboutText() {
        // Runs every remaining stage in one call. Only stage 1 does work, so after setMode (stage
        // 0) one call builds the dialog, and a call with loadStage already at 16 or more does
        // nothing.
        while (loadStage < 16) {
            switch (loadStage) {
                case 1:
                {
                    setTitle(messages[11]);
                    // Builds the text as the upper-cased application name, then the version line,
                    // then lines from messages 62, 57, 58, 59 and 60.
                    String abouttxt = new StringBuffer().append("")
                            .append(midlet.getAppProperty("MIDlet-Name").toUpperCase()).append("\n").toString();
                    abouttxt = new StringBuffer().append(abouttxt)
                            .append(messages[56]).append(" ")
                            .append(midlet.getAppProperty("MIDlet-Version")).toString();
                    abouttxt = new StringBuffer().append(abouttxt).append("\n").toString();
                    abouttxt = new StringBuffer().append(abouttxt)
                            .append(messages[62]).toString();
                    abouttxt = new StringBuffer().append(abouttxt).append("\n").toString();
                    abouttxt = new StringBuffer().append(abouttxt)
                            .append(messages[57]).append("").toString();
                    abouttxt = new StringBuffer().append(abouttxt).append("\n").toString();
                    abouttxt = new StringBuffer().append(abouttxt).append("\n").append(messages[58]).toString();
                    abouttxt = new StringBuffer().append(abouttxt).append("\n").append(messages[59]).toString();
                    abouttxt = new StringBuffer().append(abouttxt).append("\n").append(messages[60]).toString();
                    abouttxt = new StringBuffer().append(abouttxt).append("\n").toString();
                    abouttxt = new StringBuffer().append(abouttxt).append("\n").toString();
                    abouttxt = new StringBuffer().append(abouttxt).append("$Name:").toString();
                    // the build tag may be shorter than expected
                    try {
                        // substring throws if the tag is shorter than 24 characters or is null. If
                        // the first line was already added when the second fails, that first line
                        // stays and the fallback text follows it.
                        abouttxt = new StringBuffer().append(abouttxt).append("\n").append(CapcomMIDlet.buildTag.substring(0, 18)).toString();
                        abouttxt = new StringBuffer().append(abouttxt).append("\n").append(CapcomMIDlet.buildTag.substring(18, 24)).toString();
                    } catch (Exception ex) {
                        abouttxt = new StringBuffer().append(abouttxt).append("\nBUILD NOT TAGGED").toString();
                    }
                    // For example, a 160 pixel screen with 16 pixel icons gives a height of 160 -
                    // 16 - 7 - 20 = 117 and a y of 160 - 16 - 7 - 58 + 3 = 82.
                    int dialogHeight = screenHeight - buttonImages[0].getHeight() - 7 - 20;
                    int dialogY = screenHeight - buttonImages[0].getHeight() - 7 - dialogHeight / 2 + 3;
                    // The x is half the screen width and the width is 90% of it; on a 128 pixel
                    // screen that gives 64 and 115.
                    dialog.setContent(abouttxt, screenWidth / 2, dialogY, screenWidth * 90 / 100, dialogHeight, 1, 2, true);
                    break;
                }
                default:
                    break;
            }
            loadStage++;
        }
    }

    // Keeps this tick's action bits as the previous ones.
    void endFrame() {
        prevActionKeys = actionKeys;
    }

    // Frees the path-grid cell of a destroyed blocking unit.
    void clearCell(int x, int y) {
        pathGrid[x][y] &= ~0xf0;
    }


    /*
     * Sets up and runs one game screen. A staged loader fills the sprite cache and actor pools,
     * initRoomState picks the level, starting weapons and timer from the stage or mode tables, and
     * startRoom reads the level's binary grids and entities before computing the room's bounds and
     * placing the camera. Each later call to centerCameraOn moves the scroll toward a focus actor,
     * clamped to the bounding box of the player's current room and limited to camSpeed pixels per
     * axis. Most state lives in shared instance fields, so call order matters: units and playerState
     * must exist before spawnActor or startRoom, and loadLevelData must fill cellKinds before
     * computeViewBounds scans it.
     */

    /**
     * Shared by every instance. centerCameraOn subtracts cameraOffsetX/Y so the focus actor lands
     * at that screen point, and compares the room size with screenWidth/Height to choose between
     * clamping and centring.
     */






















    /**
     * Runs the load stages in order, then starts the music.
     */
    void advanceLoadStage() {
        // Stage 0 does nothing and stage 1 does all the loading; stages 2 to 16 match no case, so
        // the loop only counts loadStage up to 17. Because loadStage is a field, a return after a
        // failed sprite load leaves it at 1 and the next call retries stage 1, while calls after
        // completion skip the loop and only start the music.
        try {
            while (loadStage <= 16) {
                switch (loadStage) {
                    case 0:
                        break;
                    case 1: {
                        // Each call takes a cache slot and an asset index; a false result stops
                        // loading before any pool is built.
                        if (!loadSprite(6,38)) return;
                        if (!loadSprite(150,45)) return;
                        if (!loadSprite(140,44)) return;
                        if (!loadSprite(0,37)) return;
                        if (!loadSprite(152,46)) return;
                        if (!loadSprite(8,41)) return;
                        if (!loadSprite(2,2)) return;

                            // Each image loads only while its field is still null, so a retried
                            // stage does not load it twice.
                            if (medkitImage == null) {
                                medkitImage = Painter.loadImage("/img/medkit.png");
                            }
                            if (ammoImage == null) {
                                ammoImage = Painter.loadImage("/img/ammo.png");
                            }
                            if (weaponImage == null) {
                                weaponImage = Painter.loadImage("/img/weapon.png");
                            }
                            if (checkIcon == null) {
                                checkIcon = Painter.loadImage("/img/no_wep.png");
                            }
                            //cache 6 items:
                            for (int i = 0; i < ITEM_IMAGE_COUNT; i++) {
                                if (cachedImages[i] == null) {
                                    cachedImages[i] = Painter.loadImage("/img/item_" + i + ".png");
                                }
                            }
                            if (turnIcon == null) {
                                turnIcon = Painter.loadImage("/img/zombie_head.png");
                            }
                            if (leonHeadImage == null) {
                                leonHeadImage = Painter.loadImage("/img/leon_head.png");
                            }

                        // Slot 0 always holds the player's animation and is not free; slots 1
                        // to 23 are fresh, inactive and free. spawnActor scans from slot 3 to the
                        // first free entry.
                        actors = new Actor[24];
                        actors[0] = player.actor;
                        actors[0].free = false;
                        for (int g = 1; g < 24; g++) {
                            actors[g] = new Actor(this);
                            actors[g].active=false;
                            actors[g].free=true;
                        }

                        drawOrder = new short[150];
                        drawKind = new byte[150];

                        // While set, centerCameraOn uses speed 8 instead of 4.
                        inSafeMode = true;

                        playerState.turnRight = false;
                        playerState.turnLeft = false;
                        playerState.turnBack = false;

                        // Outside aiMode 1 the player starts with flags 0, 1 and 5 and the rest
                        // cleared; in aiMode 0 initRoomState clears and rebuilds them from the
                        // stage flags.
                        if (aiMode != 1) {
                            for (int g = 0; g < 6; g++) {
                                playerState.owned[g] = false;
                            }
                            playerState.owned[0] = true;
                            playerState.owned[5] = true;
                            playerState.owned[1] = true;
                        }
                        // Type 1 always resolves to units[0], placed at column 8, row 11 with
                        // frame flags 3; the pool above must be built first.
                        spawnActor(1, 8, 11, 3);
                        // A fresh pool of 150 nodes, each bound to this screen.
                        pathNodes = new LinkedNode[150];
                        for (int g = 0; g < 150; g++) {
                            pathNodes[g] = new LinkedNode(this);
                        }

                        bonusTimer = 0;

                        blinkTimer = 0;

                        inSafeMode = true;

                        player.active = true;

                        // Timer reset
                        for (int g = 0; g < cooldownUntil.length; g++) {
                            cooldownUntil[g] = 0;
                        }resetSpriteTemplates();initRoomState();startRoom(levelIndex,false);this.lastSpawnTime=startTime;candidateCells = new int[(mapWidth * mapHeight)][2];this.medkitOddsBoost=0;this.weaponOddsBoost=0;this.ammoOddsBoost=0;actionKeys=0;touchBits=0;

                        // Just before this break the gate templates, room tables and first room
                        // are set up; lastSpawnTime copies startTime, and candidateCells gets one
                        // two-int entry per map cell, so it needs the mapWidth and mapHeight that
                        // startRoom just read.
                        break;
                    }
                    }
                // Reached only after a stage finishes without returning.
                loadStage++;
                }
           // Runs only when the loop completes; any exception during loading lands in the catch
           // and the music does not start.
           playMidi(0,4);
                } catch (Exception e) {
                }
            }

    /** Initializes room parameter tables for current game mode. */
    private void initRoomState() {
  // Each mode sets the level, sprite set and mode-specific state; the shared counter resets at the
  // end run for every mode unless a sprite load returns early.
  switch (aiMode) {
        case 0:levelIndex=(byte)stageTable[stageIndex][0];
            // All six owned flags are cleared and currentWeapon set to 127 before the flag A checks grant
            // weapons again.
            for(int k=0;k<6;k++){playerState.owned[k]=false;}player.currentWeapon  = 127;roomFlagsA=stageTable[stageIndex][4];roomFlagsB=stageTable[stageIndex][8];
            if(hasRoomFlagB(1)){elapsedMs=stageTable[stageIndex][7];}else{elapsedMs=0;}lastAiTime =elapsedMs;
            // Checks run in the order 32, 1, 16, 4, 8, 2, so the last granted slot wins
            // player.currentWeapon and the final selectWeapon; e.g. flags A of 33 grants slots 5 and 0
            // and leaves currentWeapon 0. Slot 0 takes no ammunition, each other slot k copies
            // roomParams[stageIndex][k].
            if(hasRoomFlagA(32)){playerState.owned[5]=true;player.currentWeapon = 5;player.ammunition[5]  = roomParams[stageIndex][5];
                        selectWeapon(5);}
            if(hasRoomFlagA(1)){playerState.owned[0]=true;player.currentWeapon = 0;selectWeapon(0);}if(hasRoomFlagA(16)){playerState.owned[4]=true;player.currentWeapon = 4;player.ammunition[4]  = roomParams[stageIndex][4];
                        selectWeapon(4);}
            if(hasRoomFlagA(4)){playerState.owned[2]=true;player.currentWeapon = 2;player.ammunition[2]  = roomParams[stageIndex][2];selectWeapon(2);}
            if(hasRoomFlagA(8)){playerState.owned[3]=true;player.currentWeapon = 3;player.ammunition[3]  = roomParams[stageIndex][3];selectWeapon(3);}if(hasRoomFlagA(2)){playerState.owned[1]=true;player.currentWeapon = 1;player.ammunition[1]  = roomParams[stageIndex][1];
                        selectWeapon(1);}
            // The timer baseline restarts at startTime with no paused time.
            roomTimeB = this.startTime;
           pausedMs=0;
           // Only one of the sprite sets 141, 145 and 147 stays cached: the other two are dropped
           // and the collector run before the needed one loads. Value 0 picks 141, 2 picks 145, 1
           // picks 147; any other value leaves the cache as it is.
           int stageSpriteSet = stageTable[stageIndex][1];
           if(stageSpriteSet==0){
                       unloadSprite(145);unloadSprite(147);System.gc();sleep(1);
                       // A failed load returns before the per-room counters below are reset.
                       if (!loadSprite(141,47)){return;}
                   }else if(stageSpriteSet==2){
                       unloadSprite(141);unloadSprite(147);System.gc();sleep(1);
                       if (!loadSprite(145,36)){return;}
                   }else if(stageSpriteSet==1){
                       unloadSprite(141);unloadSprite(145);System.gc();sleep(1);
                       if (!loadSprite(147,12)){return;}
                   }
            break;
        // aiMode 1 always uses level 0 and takes the sprite set from waveTable with the same
        // mapping, then resets the wave.
        case 1:levelIndex = 0;
            int waveSpriteSet = waveTable[waveIndex][5];
            if(waveSpriteSet==0){
                       unloadSprite(145);unloadSprite(147);System.gc();sleep(1);
                       if (!loadSprite(141,47)){return;}
                   }else if(waveSpriteSet==2){
                       unloadSprite(141);unloadSprite(147);System.gc();sleep(1);
                       if (!loadSprite(145,36)){return;}
                   }else if(waveSpriteSet==1){
                       unloadSprite(141);unloadSprite(145);System.gc();sleep(1);
                       if (!loadSprite(147,12)){return;}
                   }
            resetWave(false);
            break;
        // aiMode 2 always uses level 1 with sprite set 141.
        case 2:levelIndex = 1;
            if (!loadSprite(141,47)){return;}
            break;
        default:
            break;
        }
        spawnIntervalCut = 0;
        killCount = 0;
        maxMoves = 1;
        maxUnits = 1;
        spawnedCount = 0;
        aliveCount = 0;
        exitState = 0;
        flagX = false;
        enemyFinal = false;
        quantity = 0;
        editing = false;
        confirmMode  = false;
        confirmFocus = false;
        // The AI starts each room attacking, not retreating.
        aiAttacking = true;
        aiRetreating = false;
        clearUsedIndices();
    }

    /** Checks if a room flag bit is set in primary flags. */
    private boolean hasRoomFlagA(int flag) {
        // Any bit of the mask counts, e.g. roomFlagsA of 6 with flag 4 gives true.
        return (roomFlagsA & flag) != 0;
    }

    /** Checks if a room flag bit is set in secondary flags. */
    private boolean hasRoomFlagB(int flag) {
        return (roomFlagsB & flag) != 0;
    }

    /** Resets the upgrade levels and maxes a few fixed ones. */
    private void resetUpgradeLevels() {
        // After zeroing, cells [0][0], [0][2] and all three cells with first index 4 get 3.
        for (int i = 0; i < upgradeLevels.length; i++) {
            for (int j = 0; j < upgradeLevels[i].length; j++) {
                upgradeLevels[i][j] = 0;
            }
        }
        upgradeLevels[4][2] = 3;
        upgradeLevels[4][1] = 3;
        upgradeLevels[4][0] = 3;
        upgradeLevels[0][0] = 3;
        upgradeLevels[0][2] = 3;
    }

    /** Resets reusable sprite template objects. */
    private void resetSpriteTemplates() {
        // Each marker is created once and reused; every call rewrites the same seven fields to type
        // 0 at cell 0,0, not visible, not solid, flipped and not rotated.
        if (medkitMarker == null) medkitMarker = new Entity(this);
        medkitMarker.type=0;medkitMarker.col=0;medkitMarker.row=0;medkitMarker.visible=false;medkitMarker.solid=false;medkitMarker.flipped=true;medkitMarker.rotated=false;
        if (ammoMarker == null) ammoMarker = new Entity(this);
        ammoMarker.type=0;ammoMarker.col=0;ammoMarker.row=0;ammoMarker.visible=false;ammoMarker.solid=false;ammoMarker.flipped=true;ammoMarker.rotated=false;
        if (weaponMarker == null) weaponMarker = new Entity(this);
        weaponMarker.type=0;weaponMarker.col=0;weaponMarker.row=0;weaponMarker.visible=false;weaponMarker.solid=false;weaponMarker.flipped=true;weaponMarker.rotated=false;
    }

    /** Loads a sprite image into the cache slot for the given index. */
    boolean loadSprite(int index,int cell){
        // Slots 9 to 88 load "o" plus the cell number, 89 to 108 "t", 109 to 138 "w"; any other
        // slot takes its file name from SpriteData.assetNames by cell. E.g. slot 20 with cell 5
        // reads /img/o5.png, and slot 150 with cell 45 reads assetNames[45].
        String name = "";
        if(index>=9 && index<89){name ="o"+cell;}else if(index>=89 && index<109){name ="t"+cell;}else if(index>=109 && index<139){name ="w"+cell;}else{name = SpriteData.assetNames[cell];}
        debugLog(name);
        // Runs the collector before creating the image.
        System.gc();

        try {
            if (imageCache[index] == null) {
            }
            // The slot is reloaded whether or not it already holds an image; any exception while
            // creating it returns false.
            imageCache[index] = Image.createImage("/img/"+name+".png");
        } catch (Exception e) {
            return false;
        }
    	// True only when the slot now holds an image.
    	if((imageCache[index]==null)){return false;}else{return true;}
    }

    /** Drops a cached sprite image. */
    void unloadSprite(int index) {
        if(imageCache[index]!=null){imageCache[index] = null;
        }
    }

    /** Starts a room: loads level data, marks it visited and centres the camera. */
    void startRoom(int levelId, boolean boss) {
        // resetActors drops the old grids before loadLevelData allocates new ones, and deactivates
        // units 2 to 23.
        resetActors();
        levelIndex = (byte)levelId;
        // On a failed load the room is not marked visited and the camera does not move.
        if(!loadLevelData()){return;}

        boolean bossEncountered = boss & exitOpen[levelIndex];
        exitOpen[levelIndex]=true;

        playerState.stage=levelIndex;
        // Bounds must be computed before centering, since centerCameraOn clamps to them; passing
        // true jumps straight to the target, ignoring cameraLocked and the speed limit.
        computeViewBounds();
       centerCameraOn(playerState.actor,true);
    }

    /** Clears active projectiles and spawn effects. */
    void clearProjectiles() {
        // Assumes both pools are already filled; only the visibility and active flags change.
        for (int i = 0; i < 5; i++) {
            effects[i].visible = false;
        }
        for (int j = 0; j < 10; j++) {
            bullets[j].active = false;
        }
    }

    /** Computes view bounds from the cells of the player's current room. */
    void computeViewBounds() {
        clearProjectiles();
        // The room id is the cellKinds value under the player, whose column is cellX and row
        // cellY; every cell with that id widens the box.
        currentRoom = cellKinds[playerState.actor.cellX][playerState.actor.cellY];
        // Minimums start at 65536 and sizes at 0, so the first matching cell sets them. E.g. one
        // matching cell at screen position (100, 50) gives cursorX 82, gridWidth 100+18+36-82 =
        // 72, cursorY 8 and gridHeight 50+9+18-8 = 69.
        cursorX = 65536;
        cursorY = 65536;
        gridWidth = 0;
        gridHeight = 0;
        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                if (currentRoom == cellKinds[i][j]) {
                    cursorX = Math.min(cursorX, tileToScreenX(i, j) -(18));
                    gridWidth = Math.max(gridWidth, tileToScreenX(i, j) + 18 + (36) - cursorX);
                    cursorY = Math.min(cursorY, tileToScreenY(i, j) - 42);
                    gridHeight = Math.max(gridHeight, tileToScreenY(i, j) + (18/2) + 18 - cursorY);
                }
            }
        }
        // Runs after the box is final.
        updateSelectorState();
    }

   /**
    * Target is the focus tile's position plus half a tile, shifted by the actor's progress within
    * its move, then clamped inside the room box or centred when the room is smaller than the
    * screen, and finally limited to camSpeed pixels per axis unless first is true.
    */
   void centerCameraOn(Actor focus, boolean first) {
        if (cameraLocked && !first) return;
        this.focusActor=focus;

        int x = tileToScreenX(focus.cellX,focus.cellY);
        int y = tileToScreenY(focus.cellX,focus.cellY);
        // 18 and 9 are half of the 36 by 18 tile; subtracting the offsets places the target at
        // (cameraOffsetX, cameraOffsetY) on screen.
        int difX = 18;
        int difY = (18)/2;
        int newx = x + (difX-cameraOffsetX);
        int newy = y + (difY-cameraOffsetY);

        // The two isWithinRange results choose the sign of the shift on each axis; speed 2 inverts
        // both.
        boolean up = isWithinRange(focus,2,1);
        boolean down=isWithinRange(focus,0,1);
        if(focus.action==2){up=!up;down=!down;}

        // When column 2 of the actor's tile data is nonzero, animTime shifts the target along the
        // move with 65536 standing for a whole tile: animTime 32768 adds 18*32768/65536 = 9 pixels
        // across and 4 down (4.5 truncated). Once frame reaches that tile data value, a whole
        // tile is taken back in the other direction.
        if (SpriteTables.unitActions[focus.type][focus.action][2] != 0) {
            if(up){
                newx += ((focus.animTime*18)/65536);
                if(focus.frame>=SpriteTables.unitActions[focus.type][focus.action][2]){newx -= 18;}
            }else{
                newx -= ((focus.animTime*18)/65536);
                if(focus.frame>=SpriteTables.unitActions[focus.type][focus.action][2]){newx += 18;}
            }
            if(down){
                newy += ((focus.animTime*(9))/65536);
                if(focus.frame>=SpriteTables.unitActions[focus.type][focus.action][2]){newy -= (9);}
            }else{
                newy -= ((focus.animTime*(9))/65536);
                if(focus.frame>=SpriteTables.unitActions[focus.type][focus.action][2]){newy += (9);}
            }
        }
        // camSpeed is 4 only when bit 0x200 of flags is clear, inSafeMode is off and the player
        // is not flipped; otherwise 8, and 12 when the look-ahead cell is off screen.
        int camSpeed;if((flags & 0x200)==0&&!inSafeMode&&!playerState.active){camSpeed=4;}else{camSpeed=8;}

        if( isPathBlocked()){camSpeed=12;}
        // E.g. screenWidth 240 and a room box from cursorX 100 with width 400 allow newX from 100
        // to 500-240 = 260; a room only 200 wide is centred instead at 100 + 100 - cameraOffsetX.
        int newX;if (screenWidth < gridWidth) {
            newX = Math.max(Math.min(newx, (cursorX + gridWidth) - screenWidth), cursorX);
        } else {
            newX = cursorX + (gridWidth / 2) - cameraOffsetX;
        }
        int newY;if (screenHeight < gridHeight) {
            newY = Math.max(Math.min(newy, (cursorY+gridHeight) - screenHeight), cursorY);
        } else {
            newY = cursorY + (gridHeight / 2) - cameraOffsetY;
        }

//camera speed up towards actor:
        if (!first) {     if(cameraX <newX){newX = cameraX + Math.min(newX-cameraX,camSpeed);
        }if(cameraX >newX){newX = cameraX - Math.min(cameraX-newX,camSpeed);
        }     if(cameraY <newY){newY = cameraY + Math.min(newY-cameraY,camSpeed);
        }if(cameraY >newY){newY = cameraY - Math.min(cameraY-newY,camSpeed);
        }
        }
        // Compares with the scroll before setScroll, so it turns false once the camera has reached
        // its target.
        if((newX==cameraX&&newY==cameraY)){cameraMoved=false;}else{cameraMoved=true;}
        setScroll(newX, newY);
    }

   /** True when the cell two steps ahead of the player lies off screen. */
   private boolean isPathBlocked(){if(playerState.actor.direction==3){
    // level 3 looks two rows back, 5 two columns back, 1 two columns ahead and 7 two rows ahead;
    // any other level returns false. Negative results are clamped to 0.
    byte d = (byte)(playerState.actor.cellY-2);if(d<0){d=0;}

                        // The 36 by 18 tile rectangle, shifted by the current scroll, is tested
                        // against the screen; no overlap means the cell is out of view.
                        if(!rectsOverlap(tileToScreenX(playerState.actor.cellX,d)-cameraX,
                        tileToScreenY(playerState.actor.cellX,d)-cameraY,
                        36,
                        18,
                        0,
                        0,
                        screenWidth,
                        screenHeight
                        ) ){
               return true;
            }
    }else if(playerState.actor.direction==5){
    byte d = (byte)(playerState.actor.cellX-2);if(d<0){d=0;}

                        if(!rectsOverlap(tileToScreenX(d,playerState.actor.cellY)-cameraX,
                        tileToScreenY(d,playerState.actor.cellY)-cameraY,
                        36,
                        18,
                        0,
                        0,
                        screenWidth,
                        screenHeight
                        ) ){
               return true;
            }
    }else if(playerState.actor.direction==1){
    byte d = (byte)(playerState.actor.cellX+2);if(d<0){d=0;}

                        if(!rectsOverlap(tileToScreenX(d,playerState.actor.cellY)-cameraX,
                        tileToScreenY(d,playerState.actor.cellY)-cameraY,
                        36,
                        18,
                        0,
                        0,
                        screenWidth,
                        screenHeight
                        ) ){
               return true;
            }
    }else if(playerState.actor.direction==7){
    byte d = (byte)(playerState.actor.cellY+2);if(d<0){d=0;}

                        if(!rectsOverlap(tileToScreenX(playerState.actor.cellX,d)-cameraX,
                        tileToScreenY(playerState.actor.cellX,d)-cameraY,
                        36,
                        18,
                        0,
                        0,
                        screenWidth,
                        screenHeight
                        ) ){
               return true;
            }
    }
        return false;
    }

    /** Releases all loaded sprites from cache. Clears every entry reference
     * so GC can free them.
    */
    boolean clearSprites() {
        // Every sprite must be loaded again through loadSprite before it can be drawn; the result
        // is always true.
        for (int i = 0; i < 183; i++) {
            imageCache[i] = null;
        }
       return true;
    }

    /** Resets actor pool and clears the map tile data. */
    void resetActors() {
        // Slots 0 and 1 keep their state; for 2 to 23 only active is cleared and free is left as
        // it is.
        for (int i = 2; i < 24; i++) {
            actors[i].active=false;
        }

        // The grids are dropped here and reallocated by loadLevelData.
        this.tileTypes = null;
        this.horizontalWalls=null;
        this.lowerIds = null;
        this.cellKinds = null;
    }

    /** Spawns an actor of the given type at (col,row) in a free slot. */
    Actor spawnActor(int type, int col,int row, int flags) {
      // Looks for the first free slot from 3 upward; if none is found before 24, null is
      // returned even for types 0 and 1, which use fixed slots.
      Actor spawned=null;int i=3;
    for(;i<24 && !actors[i].free;i++){}
    if (i >= 24) return spawned;

        // Type 0 always takes units[1], type 1 units[0], any other type the slot just found.
        switch (type) {
            case 0:
                spawned = actors[1];
                break;
            case 1:
                spawned = actors[0];
                break;
            case 5:
                break;
            default:
                spawned = actors[i];
                break;
        }
        spawned.active = true;
        spawned.type= (byte)type;
        // Every spawn resets position, timers and state; free false marks the slot taken, and
        // speed defaults to 1.
        spawned.cellX=(byte) col; spawned.cellY=(byte) row;spawned.frame=0;spawned.prevFrame=0;spawned.action=0;
        spawned.pendingState=-1;spawned.animTime=0;spawned.targetX=-1;spawned.targetY=-1;spawned.paused=false;spawned.cycleDone=false;spawned.counted=false;spawned.lastMoveTime=0;spawned.actionStartTime=0;spawned.iconKind=127;spawned.dormant=false;spawned.stateTime=0;spawned.free=false;
        spawned.speed = 1;

        // Types 0 and 1 get theme 16, taken from stageTable column 6 in aiMode 0; types 2 and 4
        // use 10, 6 uses 60, 8 uses 20, and all others 10.
        switch (spawned.type) {
            case 0:
            case 1:
                spawned.health = 16;spawned.maxHealth = 16;
                if(aiMode==0){spawned.health = (byte)stageTable[stageIndex][6];}
                setUnitAction(spawned,0);
                break;
            case 2:
            case 4:{
                    // aiMode 0 fixes attack at 20; aiMode 2 bases it on how far killCount is past
                    // the last threshold: 11 to 19 past gives 10, 20 to 29 gives 20, 30 or more
                    // gives 30, anything else 0. E.g. last threshold 50 and killCount 75 give 20.
                    int attack;
                    if (aiMode == 0) {
                        attack = 20;
                    }else if(aiMode==2){
                        if(killCount>thresholds[thresholds.length-1]){
                            if((killCount-thresholds[thresholds.length-1])>10 && (killCount-thresholds[thresholds.length-1])<20){attack=10;
                            }else if((killCount-thresholds[thresholds.length-1])>=20 && (killCount-thresholds[thresholds.length-1])<30){attack=20;
                            }else if((killCount-thresholds[thresholds.length-1])>=30){attack=30;
                            }else{attack=0;}
                        }else{attack=0;}
                    }else{attack=0;}
                    // With maxMoves other than 1, the unit gets speed maxMoves when
                    // randomBelow(100) is below 40 + attack, e.g. below 60 for attack 20;
                    // otherwise speed stays 1.
                    if (maxMoves != 1) {
                        if (randomBelow(100) < 40 + attack) {
                            spawned.speed = maxMoves;
                        }
                    } else {
                        spawned.speed = 1;
                    }
                    spawned.health = 10;spawned.maxHealth = 10;
                    setUnitAction(spawned,0);
                    break;
                }
            case 6:{
                    int attack;
                    // Same rule as types 2 and 4, but aiMode 0 uses 60, so the check passes for
                    // any value below 100.
                    if (aiMode == 0) {
                        attack = 60;
                    }else if(aiMode==2){
                        if(killCount>thresholds[thresholds.length-1]){
                            if((killCount-thresholds[thresholds.length-1])>10 && (killCount-thresholds[thresholds.length-1])<20){attack=10;
                            }else if((killCount-thresholds[thresholds.length-1])>=20 && (killCount-thresholds[thresholds.length-1])<30){attack=20;
                            }else if((killCount-thresholds[thresholds.length-1])>=30){attack=30;
                            }else{attack=0;}
                        }else{attack=0;}
                    }else{attack=0;}
                    if (maxMoves != 1) {
                        if (randomBelow(100) < 40 + attack) {
                            spawned.speed = maxMoves;
                        }
                    } else {
                        spawned.speed = 1;
                    }
                    spawned.health = 60;spawned.maxHealth = 60;
                    setUnitAction(spawned,0);
                    break;
                }
            case 8:{
                    int attack;
                    // Same bonus rule as types 2 and 4.
                    if (aiMode == 0) {
                        attack = 20;
                    }else if(aiMode==2){
                        if(killCount>thresholds[thresholds.length-1]){
                            if((killCount-thresholds[thresholds.length-1])>10 && (killCount-thresholds[thresholds.length-1])<20){attack=10;
                            }else if((killCount-thresholds[thresholds.length-1])>=20 && (killCount-thresholds[thresholds.length-1])<30){attack=20;
                            }else if((killCount-thresholds[thresholds.length-1])>=30){attack=30;
                            }else{attack=0;}
                        }else{attack=0;}
                    }else{attack=0;}
                    if (maxMoves != 1) {
                        if (randomBelow(100) < 40 + attack) {
                            spawned.speed = maxMoves;
                        }
                    } else {
                        spawned.speed = 1;
                    }
                    spawned.health = 20;spawned.maxHealth = 20;
                    setUnitAction(spawned,0);
                    break;
                }
            default:
                spawned.health = 10;spawned.maxHealth = 10;
                setUnitAction(spawned,0);
                break;
        }
        // The frame is set after the action so the flags apply to the new action.
        setUnitFrame(spawned,flags);
        return spawned;
    }

    /** Loads the map grids and room entities of the current level. */
    boolean loadLevelData() {
        // Levels 0 and 1 also load object coordinates and the shared 9 by 2 art sheet; other
        // levels keep only the reset sheet.
        cache.release();
        System.gc();
        if (levelIndex == 0) {
            loadObjectCoords("/data/reu01_large_object_coords.bin");
            cash = 9;
            cursorCol = 2;
            levelArtImage = Painter.loadImage("/img/level_art_01.png");
            cache.setData(levelArtImage, LevelArtData.layout);
        } else if (levelIndex == 1) {
            loadObjectCoords("/data/reu02_large_object_coords.bin");
            cash = 9;
            cursorCol = 2;
            levelArtImage = Painter.loadImage("/img/level_art_01.png");
            cache.setData(levelArtImage, LevelArtData.layout);
        }
        // The buffer holds exactly the level's entry count; if loadBytes fails, nothing below runs
        // and false is returned.
        short[] data = new short[LEVEL_DATA_SIZES[levelIndex]];
        if (!loadBytes(data, LEVEL_DATA_PATHS[levelIndex], LEVEL_DATA_SIZES[levelIndex])) {
            return false;
        }
        // Layout: width, height, then four blocks filled column by column (tile types one entry
        // per cell, lowerIds and horizontalWalls two each, cellKinds one each), then a two-entry
        // entity count, eight entries per entity and five per link. E.g. a 10 by 8 map uses 2 + 80
        // + 160 + 160 + 80 = 482 entries before the count.
        int pos = 0;
        mapWidth = (byte) data[pos++];
        mapHeight = (byte) data[pos++];
        mapPixelHalfWidth = mapWidth * 36 / 2;
        tileTypes = new byte[mapWidth][mapHeight];
        horizontalWalls = new short[mapWidth][mapHeight];
        lowerIds = new short[mapWidth][mapHeight];
        cellKinds = new byte[mapWidth][mapHeight];
        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                tileTypes[i][j] = (byte) data[pos++];
            }
        }
        // 16-bit values are stored as two entries, high part first
        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                // E.g. entries 0x01 then 0x2C give 0x012C, which is 300.
                lowerIds[i][j] = data[pos++];
                lowerIds[i][j] <<= 8;
                lowerIds[i][j] |= data[pos++];
            }
        }
        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                horizontalWalls[i][j] = data[pos++];
                horizontalWalls[i][j] <<= 8;
                horizontalWalls[i][j] |= data[pos++];
            }
        }
        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                cellKinds[i][j] = (byte) data[pos++];
            }
        }
        // The count is high part first too, e.g. entries 0 and 3 give 3 entities; each entity
        // reads kind, col, row, four flags as nonzero tests, then linkCount links.
        entityCount = (short) (data[pos++] << 8);
        entityCount += data[pos++];
        entities = new Entity[entityCount];
        for (int i = 0; i < entityCount; i++) {
            entities[i] = new Entity(this);
            entities[i].type = (byte) data[pos++];
            entities[i].col = (byte) data[pos++];
            entities[i].row = (byte) data[pos++];
            entities[i].visible = data[pos++] != 0;
            entities[i].solid = data[pos++] != 0;
            entities[i].flipped = data[pos++] != 0;
            entities[i].rotated = data[pos++] != 0;
            entities[i].linkCount = (byte) data[pos++];
            entities[i].links = new ItemData[entities[i].linkCount];
            for (int j = 0; j < entities[i].linkCount; j++) {
                entities[i].links[j] = new ItemData(this);
                entities[i].links[j].kind = (byte) data[pos++];
                entities[i].links[j].col = (byte) data[pos++];
                entities[i].links[j].row = (byte) data[pos++];
                entities[i].links[j].open = data[pos++] != 0;
                entities[i].links[j].locked = data[pos++] != 0;
            }
        }
        Object released = null;
        System.gc();
        // Runs only once every grid and entity is filled.
        validateMap();
        return true;
    }

    /*
     * Runs a screen state machine in which load() advances logic and paint() draws, both chosen by the
     * shared static screenState. Switching screens goes through screenState 3, where updateLoad steps
     * loadStage up to 17, releases old assets, calls the loader and builder for nextState, and then
     * copies nextState into screenState. Binary resources are read with DataInputStream into the gate
     * table and into unsigned byte arrays. setUnitAction chooses a unit's animation row from the
     * requested action, the current weapon type and the alternate-action conditions. Camera shake,
     * blinking text and scrolling titles are all driven from the frame counters and tick times kept
     * here.
     */









    /**
     * Indexed by actor type to give the first frame number for that type's body sprite; drawUnit
     * passes it as the frame to drawSpriteFrame.
     */
    public static final int[] imageBaseByType =
    { 0, 6, 141, 0, 0, 0, 145, 0, 147, 0, 0, 0 };

    /**
     * Indexed by actor kind to give the frame number for the kind's icon drawn over a unit; kind
     * 127 is filtered out before this lookup.
     */
    public static final int[] overlayBaseByKind =
    { 140, 140, 140, 140, 140, 150, 150, 150, 150, 150, 0 };










    int battlePhase;

    int eatenFrames;



    /**
     * The record count is the header length divided by 13, since each record takes four shorts (8
     * bytes) plus five bytes; a header of 130 gives 10 rows. Any read error is swallowed, so on a
     * short stream entityTypes keeps its allocated length but the rows past the failure point stay
     * null.
     */
    void loadObjectCoords(String name) {
        short tableSize;
        InputStream gateStream = null;
        DataInputStream inStream = null;
        try {
            gateStream = getClass().getResourceAsStream(name);
            inStream = new DataInputStream(gateStream);
            // the header holds the byte size; each record is four shorts and five bytes
            tableSize = inStream.readShort();
            tableSize = (short)(tableSize / 13);
            entityTypes = new short[tableSize][];
            for (int i = 0; i < tableSize; i++) {
                entityTypes[i] = new short[9];
                entityTypes[i][0] = inStream.readShort();
                entityTypes[i][1] = inStream.readShort();
                entityTypes[i][2] = inStream.readShort();
                entityTypes[i][3] = inStream.readShort();

                // These bytes are read signed, so a stored 200 arrives as -56; unlike loadBytes,
                // no correction to the 0..255 range is made here.
                entityTypes[i][4] = inStream.readByte();
                entityTypes[i][5] = inStream.readByte();
                entityTypes[i][6] = inStream.readByte();
                entityTypes[i][7] = inStream.readByte();

                entityTypes[i][8] = inStream.readByte();
            }

        } catch (Exception e) {
        } finally {
            // Close failures are ignored so that a failed close never replaces the outcome of the
            // load.
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (gateStream != null) {
                    gateStream.close();
                }
            } catch (IOException ex) {
            }

        }
    }

    /**
     * Reads a given number of bytes from the named resource into the array, widening each byte to
     * 0..255. It returns false on any exception, which covers a stream ending early or an array
     * shorter than the count; entries stored before the failure stay written.
     */
    boolean loadBytes(short[] data, String path, int count) {
        InputStream stream = null;
        DataInputStream dataStream = null;
        try {

            stream = getClass().getResourceAsStream(path);

            dataStream = new DataInputStream(stream);

            // bytes are stored unsigned
            for (int i = 0; i < count; i++) {
                data[i] = dataStream.readByte();
                // Converts the signed read to an unsigned value: a byte read as -1 becomes 255,
                // and -128 becomes 128.
                if (data[i] < 0) {
                    data[i] += 256;
                }
            }
            return true;
        }

        catch (Exception ex) {
            return false;
        }
        finally {
            try {
                if (stream != null) {

                    stream.close();
                }
                if (dataStream != null) {

                    dataStream.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Always returns true. It reads every cell of the three grids, so tileTypes, horizontalWalls
     * and lowerIds must each be at least mapWidth by mapHeight, or the resulting exception reaches
     * the caller.
     */
    boolean validateMap() {
        for (int i = 0; i < entityCount; i++) {
        }

        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                if (tileTypes[x][y] == 0x7f) {
                    ;
                }
            }
        }

        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                int hi = (horizontalWalls[x][y] >> 8) & 0xff;
                int lo = horizontalWalls[x][y] & 0xff;

                int lowerHi = (lowerIds[x][y] >> 8) & 0xff;
                int lowerLo = lowerIds[x][y] & 0xff;
                if (lowerLo != 255) {
                    ;
                }
            }
        }

        return true;
    }

    /**
     * Clears paused on every active unit, effect and bullets item. Nothing is cleared while
     * cameraLocked is set.
     */
    void resetFlags() {
        if (cameraLocked) {
            return;
        }
        for (int i = 0; i < 24; i++) {
            if (actors[i].active) {
                actors[i].paused = false;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (effects[i].active) {
                effects[i].paused = false;
            }
        }
        for (int i = 0; i < 10; i++) {
            if (bullets[i].active) {
                bullets[i].effect.paused = false;
            }
        }
    }

    /**
     * Refuses action 5 while the player has no ammo, and falls back to row 1 when the requested
     * row's first entry is zero. When bit 0x200 of flags is set, inSafeMode is on, or a type 1
     * unit has an active cursor, actions are remapped. Action 0 becomes 8 and action 1 becomes 12
     * if those rows exist, and asking for 12 again gives 13. Units of type 0 or 1 outside group
     * 127 then swap in a row for their weapon. For example, type 0 in group 5 with currentWeapon 3 in
     * safe mode: action 0 goes to 8, then to 10.
     */
    void setUnitAction(Actor unit, int action) {
        if ((action == 5) && (unit == playerState.actor) && (playerState.ammunition[playerState.currentWeapon] <= 0)) {
            return;
        }
        if (SpriteTables.unitActions[unit.type][action][0] == 0) {
            action = 1;
        }
        if (((flags & 0x200) != 0) || (inSafeMode)
                || ((unit.type == 1) && (player.active))) {

            if (action == 0
                    && SpriteTables.unitActions[unit.type].length > 8
                    && SpriteTables.unitActions[unit.type][8][0] != 0) {
                action = 8;
            }
            if (action == 1
                    && SpriteTables.unitActions[unit.type].length > 12
                    && SpriteTables.unitActions[unit.type][12][0] != 0) {
                action = 12;
            }
            if (action == 12 && unit.action == 12) {
                action = 13;
            }

            if (((unit.type == 0) || (unit.type == 1))
                    && (unit.iconKind != 127)) {

                if (action == 8
                        && ((playerState.currentWeapon == 1) || (playerState.currentWeapon == 2))) {
                    action = 9;
                }

                if (action == 8
                        && ((playerState.currentWeapon == 3) || (playerState.currentWeapon == 4))) {
                    action = 10;
                }

                if (action == 8 && (playerState.currentWeapon == 0)) {
                    action = 11;
                }

                if (action == 5
                        && ((playerState.currentWeapon == 3) || (playerState.currentWeapon == 4))) {
                    action = 6;
                }
            }

            if (((unit.type == 0) || (unit.type == 1))
                    && (unit.iconKind == 127)) {
                if (action == 8 && (playerState.currentWeapon == 0)) {

                    action = 11;
                }
            }
        }
        // Every call restarts the animation from frame zero and stamps actionStartTime with the
        // current startTime, even when the action is unchanged.
        unit.action = (byte) action;
        unit.frame = 0;
        unit.animTime = 0;
        unit.cycleDone = true;
        unit.paused = true;
        unit.actionStartTime = startTime;
        // Only actions 5, 6, 7 and 14 also record stateTime.
        if ((action == 5) || (action == 6) || (action == 7)
                || (action == 14)) {
            unit.stateTime = startTime;
        }

        // When the chosen row's third entry is nonzero, an even heading is moved to the next odd
        // one, so 4 becomes 5; odd headings are left as they are.
        if ((SpriteTables.unitActions[unit.type][unit.action][2] != 0)
                && (unit.direction % 2 == 0)) {
            setUnitFrame(unit, unit.direction + 1);
        }
    }

    // wraps to one of eight headings
    void setUnitFrame(Actor unit, int frame) {
        // Adding 8 before the modulo keeps the result in 0..7 for any input from -8 up: 9 gives 1
        // and -1 gives 7. An input below -8 still yields a negative heading.
        unit.direction = (byte) ((frame + 8) % 8);
    }



    /**
     * Runs loadStage from its current value through 16 in a single call, which leaves it at 17.
     * Stage 1 loads the two header images only if they are not already loaded and clears
     * exitRequested; stage 6 sets subState to 0. updateLoad has already moved loadStage to 1,
     * so stage 1 is reached.
     */
    void loadLogoImages() {
        while (loadStage <= 16) {
            switch (loadStage) {
                case 1:
                    if (dialogIcon == null) {
                        dialogIcon = Painter.loadImage("/img/logo.png");
                    }
                    if (altLogo == null) {}

                    if (publisherImage == null) {
                        publisherImage = Painter.loadImage("/img/capcom_2009.png");
                    }
                    exitRequested = false;
                    break;
                case 6:
                    subState = 0;
                    break;
            }
            loadStage++;
        }
        return;
    }

    /**
     * Only moves loadStage past 16, so the completion check in updateLoad succeeds in the same
     * call.
     */
    private void loadDialogScreen() {
        while (true) {
            if (loadStage > 16) {
                return;
            }
            switch (loadStage) {
            }
            loadStage++;
        }
    }

    /**
     * At stage 1 this shows messages[9], so messages must hold at least ten entries; the loop then
     * runs loadStage up to 17.
     */
    void loadHelpScreen() {
        while (true) {
            if (loadStage > 16) {
                break;
            }
            switch (loadStage) {
                case 1:
                    setTitle(messages[9]);
                    break;
            }
            loadStage++;
        }
    }

    /**
     * Like the loaders that follow it, this just moves loadStage to 17 so the pending switch can
     * finish.
     */
    void loadOptionsScreen() {
        while (true) {
            if (loadStage > 16) {
                return;
            }
            switch (loadStage) {
            }
            loadStage++;
        }
    }

    void loadResultsScreen() {
        while (true) {
            if (loadStage > 16) {
                return;
            }
            switch (loadStage) {
            }
            loadStage++;
        }
    }

    void loadModeMenuScreen() {
        while (true) {
            if (loadStage > 16) {
                return;
            }
            switch (loadStage) {
            }
            loadStage++;
        }
    }

    void loadPauseScreen() {
        while (true) {
            if (loadStage > 16) {
                return;
            }
            switch (loadStage) {
            }
            loadStage++;
        }
    }

    void loadMissionSelectScreen() {
        while (true) {
            if (loadStage > 16) {
                return;
            }
            switch (loadStage) {
            }
            loadStage++;
        }
    }

    void loadMissionFailedScreen() {
        while (true) {
            if (loadStage > 16) {
                return;
            }
            switch (loadStage) {
            }
            loadStage++;
        }
    }

    void loadMissionCompleteScreen() {
        while (true) {
            if (loadStage > 16) {
                return;
            }
            switch (loadStage) {
            }
            loadStage++;
        }
    }

    void loadAllMissionsCompleteScreen() {
        while (true) {
            if (loadStage > 16) {
                return;
            }
            switch (loadStage) {
            }
            loadStage++;
        }
    }

    private void loadMoreGamesScreen() {
        while (true) {
            if (loadStage > 16) {
                return;
            }
            switch (loadStage) {
            }
            loadStage++;
        }
    }


    /**
     * Releases assets according to the current mode before the next screen loads. Mode 4 drops its
     * two header images. Modes 5 and 19 to 22 drop eight sprite sets, the item images, the
     * per-level images and the sprite sheet cache.
     */
    private void unloadResources() {
        switch (mode) {
            default:
                break;
            case 4:
                dialogIcon = null;
                publisherImage = null;
                break;
            case 5:
            case 19:
            case 20:
            case 21:
            case 22:
                debugLog("unloading game resources");
                unloadSprite(0);
                unloadSprite(6);
                unloadSprite(141);
                unloadSprite(140);
                unloadSprite(150);
                unloadSprite(8);
                unloadSprite(2);
                unloadSprite(145);

                for (int i = 0; i < ITEM_IMAGE_COUNT; i++) {
                    cachedImages[i] = null;
                }
                medkitImage = null;
                levelArtImage = null;
                turnIcon = null;
                leonHeadImage = null;
                ammoImage = null;
                weaponImage = null;

                checkIcon = null;
                cache.release();
                break;
        }
        // Asks for a collection after the references are cleared; the short sleep yields the
        // thread, and an interrupt during it is ignored.
        System.gc();
        try {
            Thread.sleep(10L);
        } catch (Exception e) {
        }
    }

    /**
     * The clip is reset to the logical screen before anything is drawn. While Painter.hidden is
     * set, only the prompt is drawn. Otherwise the branch for screenState draws the screen, and
     * states without a case, such as 3 during loading, draw nothing before the corner icons.
     */
    public void paint(Graphics graphics) {
        painter.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        if (Painter.hidden) {
            paintPrompt(graphics);
            return;
        }
        boolean visible = true;
        switch (screenState) {
            case 0:
                drawSplash(graphics);
                break;
            case 1:
                paintTitleMenu(graphics);
                break;
            case 4:
                drawTitle(graphics);
                break;
            case 5:
                drawGame(graphics);
                break;
            case 6:
                paintTitledMenu(graphics);
                break;
            case 7:
                drawMenu(graphics);
                break;
            case 8:
                drawInGame(graphics);
                break;
            case 10:
                paintDialogMenu(graphics);
                break;
            case 12:
                drawOptions(graphics);
                break;
            case 16:
                paintMenuWithHint(graphics);
                break;
            case 17:
                paintStageSelect(graphics);
                break;
            case 18:
                drawTitleMenu(graphics);
                break;
            case 19:
                renderTitleMenu(graphics);
                break;
            case 20:
                drawDialogMenu(graphics);
                break;
            case 21:
                paintMenuPage(graphics);
                break;
            case 22:
                renderDialogMenu(graphics);
                break;
        }
        // visible is never cleared in this method, so the corner icons are drawn after every
        // screen.
        if (visible) {
            paintSoftKeys(graphics);
        }

        // cheatsEnabled is copied from the MIDlet on each load(), so this 2x2 red marker shows
        // whenever cheats are on.
        if (cheatsEnabled) {
            painter.setDrawColorRgb(graphics, 0xff, 0x00, 0x00);
            painter.fillBox(graphics, 0, 0, 2, 2);
        }
    }


    /**
     * Runs one logic tick. While hidden, it only refreshes and waits for action key bit 0x80000 to
     * unhide the screen.
     */
    public void load() {
        cheatsEnabled = CapcomMIDlet.cheatsEnabled;
        if (Painter.hidden) {
            painter.refresh();
            if ((actionKeys & 0x80000) != 0) {
                Painter.hidden = false;

            }
            endFrame();
            return;
        }

        // only every second call does any work
        if (updating) {
            updating = false;
            return;
        }

        updating = true;
        if (!running) {
            return;
        }

        // The loop body always returns after one pass. An exception anywhere ends the tick quietly
        // and skips endFrame, refresh and the sleep.
        try {
            do {
                if (!paused) {
                    updateFrameTimer();
                }
                switch (screenState) {
                    case 0:
                        updateGlowTimer();
                        break;
                    case 1:
                        handleLanguageSelect();
                        break;
                    default:
                        break;
                    case 3:
                        updateLoad();
                        break;
                    case 4:
                        handleMainInput();
                        break;
                    case 5:
                        updateGame();
                        break;
                    case 6:
                        handleSettingsMenu();
                        break;
                    case 7:
                        handleAboutScreen();
                        break;
                    case 8:
                        handleMoreGamesMenu();
                        break;
                    case 10:
                        handleDialog();
                        break;
                    case 12:
                        handleHelpScreen();
                        break;
                    case 16:
                        handleModeMenu();
                        break;
                    case 17:
                        handleMissionSelect();
                        break;
                    case 18:
                        handlePauseMenu();
                        break;
                    case 19:
                        handleMissionComplete();
                        break;
                    case 20:
                        handleMissionFailed();
                        break;
                    case 21:
                        handleAllMissionsComplete();
                        break;
                    case 22:
                        handleResults();
                        break;
                }
                frameCounter++;
                frameCount++;
                // Audio is polled only while suspended is false, and only once audioControl has
                // been created.
                if (!suspended && audioControl != null) {
                    audioControl.update();
                }
                if (menu != null) {
                    menu.update();
                }
                endFrame();
                painter.refresh();
                Thread.sleep(1L);
                return;
            } while (true);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Called once per tick while screenState is 3. At stage 0, current assets are unloaded unless the
     * target is 5, 7, 8, 12 or 18. For example, moving to target 4 from mode 5 releases the game
     * sprites first.
     */
    private void updateLoad() {
        loadSubStep = 0;
        if (loadStage == 0) {
            boolean flag = true;
            switch (nextState) {
                default:
                    break;
                case 7:
                case 8:
                case 12:
                    flag = false;
                    break;
            }
            if (flag && nextState != 5 && nextState != 18) {
                unloadResources();
            }
        }

        // The increment comes before the loaders run, so they always start from stage 1 or higher.
        ++loadStage;

        switch (nextState) {
            case 1:
                loading = true;
                buildLanguageMenu();
                switch (mode) {
                    case 0:
                        setTransitionArgs((byte) 0, (byte) 4);
                        break;
                    default:
                        setTransitionArgs((byte) 0, (byte) 2);
                        break;
                }
                break;
            case 4:
                loadLogoImages();
                buildMainMenu();
                setTransitionArgs((byte) 0, (byte) 4);
                break;
            case 5:
                loading = true;
                advanceLoadStage();
                setTransitionArgs((byte) 5, (byte) 3);
                break;
            case 6:
                loadOptionsScreen();
                buildOptionsMenu();
                setTransitionArgs((byte) 0, (byte) 2);
                break;
            case 7:
                showAboutText();
                setTransitionArgs((byte) -1, (byte) 2);
                break;
            case 8:
                loadMoreGamesScreen();
                showMoreGamesDialog();
                setTransitionArgs((byte) 0, (byte) 2);
                break;
            case 10:
                loadDialogScreen();
                buildDialog();
                if (mode == 0 || mode == 1) {
                    setTransitionArgs((byte) 0, (byte) -1);
                } else {
                    setTransitionArgs((byte) 0, (byte) 2);
                }
                break;
            case 12:
                loadHelpScreen();
                showHelpPage();
                setTransitionArgs((byte) -1, (byte) 2);
                break;
            case 16:
                loadModeMenuScreen();
                buildModeMenu();
                setTransitionArgs((byte) 0, (byte) 2);
                break;
            case 17:
                loadMissionSelectScreen();
                showMissionText();
                setTransitionArgs((byte) 0, (byte) 2);
                break;
            case 18:
                loadPauseScreen();
                buildPauseMenu();
                setTransitionArgs((byte) 0, (byte) 2);
                break;
            case 19:
                loadMissionCompleteScreen();
                showMissionComplete();
                setTransitionArgs((byte) 0, (byte) -1);
                break;
            case 20:
                loadMissionFailedScreen();
                showMissionFailed();
                setTransitionArgs((byte) 0, (byte) -1);
                break;
            case 21:
                loadAllMissionsCompleteScreen();
                showAllMissionsComplete();
                setTransitionArgs((byte) 0, (byte) -1);
                break;
            case 22:
                loadResultsScreen();
                showResultStats();
                setTransitionArgs((byte) 0, (byte) -1);
                break;
            default:
                break;
        }
        // Loaders that run their full loop leave loadStage at 17, so for those targets the switch
        // completes in the call that started it. Resetting frameCounter restarts the scrolling
        // title for the new screen.
        if (loadStage > 16) {
            screenState = nextState;
            frameCounter = 0;
            loading = false;
        }
    }

    /**
     * Clears the whole screen to black, then draws the title twice as a scrolling line: a gray
     * copy offset one pixel right and down, then the white text on top. If no text renderer
     * exists, it returns after the clear. With a screen width of 240, the text area is 236 wide;
     * the shadow starts at (3, 2) and the main text at (2, 1).
     */
    private void drawTextBox(Graphics graphics, String text) {
        painter.setDrawColorRgb(graphics, 0, 0, 0);
        painter.fillBox(graphics, 0, 0, screenWidth, screenHeight);
        if (altLogo != null) {
        }
        int textMarginX = 2;
        int textMarginY = 4;
        int textPaddingY = 2;
        int textTop = 1;
        int shadowOffset = 1;
        if (textRenderer == null) {
            return;
        }
        int textWidth = screenWidth - textMarginX * 2;

        // Shadow text (gray)
        painter.setDrawColor(graphics, 0x7F7F7F);
        // The scroll position is frameCounter * 2, so the text moves two pixels per logical frame
        // and starts again whenever frameCounter is reset.
        textRenderer.drawScrolling(graphics, text,
                textMarginX + shadowOffset, textTop + 1,
                textWidth, 1, 0,
                frameCounter * 2, screenWidth / 2, screenWidth / 2);

        // Main text (white)
        painter.setDrawColor(graphics, 0xFFFFFF);
        textRenderer.drawScrolling(graphics, text,
                textMarginX, textTop,
                textWidth, 1, 0,
                frameCounter * 2, screenWidth / 2, screenWidth / 2);
    }

    private void drawTitle(Graphics graphics) {
        drawTextBox(graphics, title);
        if (dialogIcon != null) {
            // In MIDP, anchor 17 is HCENTER|TOP and anchor 33 (used for the lower image) is
            // HCENTER|BOTTOM, so both images are centred on cameraOffsetX.
            painter.drawImageAt(graphics, dialogIcon, cameraOffsetX, 2, 17);
        }
        if (menu != null) {
            menu.paint(graphics);
        }
        if (publisherImage != null) {
            painter.drawImageAt(graphics, publisherImage, cameraOffsetX, screenHeight-4, 33);
        }
        return;
    }

    private void drawMenu(Graphics graphics) {
        drawTextBox(graphics, title);
        if (dialog != null) {
            dialog.paint(graphics);
        }
        return;
    }

    private void drawOptions(Graphics graphics) {
        drawTextBox(graphics, title);
        if (dialog != null) {
            dialog.paint(graphics);
        }
        return;
    }

    /**
     * Fills the screen black and centres glowImage, so glowImage must be loaded before screenState 0
     * is painted.
     */
    private void drawSplash(Graphics graphics) {
        int width = screenWidth;
        int height = screenHeight;
        painter.setDrawColorRgb(graphics, 0, 0, 0);
        painter.fillBox(graphics, 0, 0, screenWidth, screenHeight);
        // In fullscreen, the fill and centring use the painter's full size instead of the logical
        // screen, and the clip is restored afterwards. With a width of 240 and an image 100 wide,
        // x is 70.
        if (fullscreen) {
            painter.setClipRect(graphics, 0,   0,
                    painter.getWidth(),
                    painter.getHeight());
            painter.fillBox(graphics, 0, 0, painter.getWidth(), painter.getHeight());
            width = painter.getWidth();
            height = painter.getHeight();
            painter.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        }
        // Anchor 20 is TOP|LEFT in MIDP, so the computed position is the image's top-left corner.
        painter.drawImageAt(graphics, glowImage, (width - glowImage.getWidth()) / 2, (height - glowImage.getHeight()) / 2, 20);
    }

    /**
     * With subState 0 the dialog is drawn and then the menu over it; with 1 only the dialog is
     * drawn, and it must be set. Any other value leaves just the title box.
     */
    private void drawInGame(Graphics graphics) {
        drawTextBox(graphics, title);
        switch (subState) {
            default:
                break;
            case 0:
                if (dialog != null) {
                    dialog.paint(graphics);
                }
                if (menu != null) {
                    menu.paint(graphics);
                }
                break;
            case 1:
                dialog.paint(graphics);
                break;
        }
    }

    private void drawGame(Graphics graphics) {
        painter.setDrawColor(graphics, 0);
        painter.fillBox(graphics, 0, 0, screenWidth, screenHeight);

        // When flags equals exactly 138, the map is skipped and a full-screen panel chosen by
        // lastEvent is drawn instead.
        if (flags == 138) {
            switch (lastEvent) {
                default:
                    break;
                case 0:
                    drawPause(graphics);
                    break;
                case 1:
                    paintUpgrades(graphics);
                    break;
                case 2:
                    paintShop(graphics);
                    break;
            }
            return;
        }

        // Shake is updated before the map so that this frame's drawing uses the current offset.
        updateShake();
        drawMap(graphics);
        drawBoard(graphics);
        // When aiMode is 0 and the AI is not attacking, the map and board are blacked out again,
        // so only the HUD shows.
        if ((aiMode == 0) && !aiAttacking) {
            painter.setDrawColor(graphics, 0);
            painter.fillBox(graphics, 0, 0, screenWidth, screenHeight);
        }
        drawHud(graphics);

        int quota;
        // The debug figures appear only while cheats are on. With aiMode 1 on the current level, the
        // third number adds extraEnemies to the level entry: an entry of 5 with 3 extraEnemies shows "spawned /
        // alive / 8".
        if (cheatsEnabled && (aiMode == 1)) {
            if (waveIndex == lastWaveIndex) {
                quota = (waveTable[waveIndex][0] + extraEnemies);
            } else {
                quota = waveTable[waveIndex][0];
            }
            textRenderer.drawAligned(graphics, "" + spawnedCount + " / " + aliveCount + " / " + quota, 2, cameraOffsetY, screenWidth, 4, 1);
        }
        else if(cheatsEnabled && (aiMode == 0)){
            textRenderer.drawAligned(graphics, "" + spawnedCount + " / " + aliveCount + " / " + stageTable[stageIndex][2], 2, cameraOffsetY, screenWidth, 4, 1);
        }
        return;
    }

    /**
     * While bonusTimer runs, it drops by lastTick each frame, and the offset alternates between 3
     * and -3 according to the remainder mod 100. A timer of 170 gives 70, so the offset is 3; 140
     * gives 40, so -3. The timer can pass below zero on its last step: 20 minus 30 gives -10, so
     * -3. cameraLocked forces the offset to zero.
     */
    void updateShake() {
        if (cameraLocked) {
            offsetY = 0;
            return;
        }
        if (bonusTimer > 0) {
            bonusTimer -= lastTick;
            if (bonusTimer % 100 > 50) {
                offsetY = (byte) 3;
            } else {
                offsetY = -3;
            }
        } else {
            offsetY = 0;
        }
        return;
    }

    /**
     * Draws the title box with the menu on top; drawTextBox sets its own fill and text colours
     * after the colour chosen here.
     */
    private void drawPause(Graphics graphics) {
        painter.setDrawColor(graphics, 0xDDDDDD);
        drawTextBox(graphics, title);
        if (menu != null) {
            menu.paint(graphics);
        }
        return;
    }

    /*
     * Renders one frame of the board view. drawMap paints the tile region under the camera. drawBoard
     * gathers entities, units, shots and effects into a draw list ordered by cell and then paints
     * it. drawHud overlays the slot box, the meter and the counters. Every board position is a tile
     * passed through tileToScreenX/tileToScreenY, minus cameraX/cameraY, plus the shared
     * offsetX/offsetY, so changing those fields moves the whole scene together; drawBoard rebuilds the
     * list from drawCount = 0 on every call, so nothing in it carries over between frames.
     */
    // Drawing code for the heads-up display, the board pieces, the units, the shots and the effects.







  void drawHud(javax.microedition.lcdui.Graphics g) {
    boolean visible = true;
    // The box sits 41 pixels in from the right edge; with screenWidth 176, hudX is 135 and the
    // meter placed 21 further right starts at 156.
    int hudX = screenWidth - 4 - 14 - 7 - 16;
    final int hudY = 2;
    final int colSize = 14;
    final int rowSize = 14;

    // Outer frame in one colour, then a 14x14 inner fill one pixel inside it.
    setRgb(g, 6, 78, 83);
    drawOutline(g, hudX, hudY, colSize + 2, rowSize + 2);
    setRgb(g, 130, 135, 121);
    fillBox(g,hudX + 1, hudY + 1, colSize, rowSize);

    // The edge lines turn green while isWeaponReady holds and red otherwise, so the colour follows the
    // slot's cooldown time.
    if (isWeaponReady()) {
      setRgb(g, 0, 255, 0);
    } else {
      setRgb(g, 255, 0, 0);
    }

    // Each edge line runs one pixel outside the 16x16 frame and stops short of the corners; the
    // four 1x1 frames below fill those corners.
    drawLine(g,hudX + 1, hudY - 1, hudX + colSize, hudY - 1);
    drawLine(g,hudX + 1, hudY + rowSize + 2, hudX + colSize, hudY + rowSize + 2);
    drawLine(g,hudX + colSize + 2, hudY + 1, hudX + colSize + 2, hudY + rowSize);
    drawLine(g,hudX - 1, hudY + 1, hudX - 1, hudY + rowSize);

    drawOutline(g, hudX, hudY, 1, 1);
    drawOutline(g, hudX + colSize + 1, hudY, 1, 1);
    drawOutline(g, hudX + colSize + 1, hudY + rowSize + 1, 1, 1);
    drawOutline(g, hudX, hudY + rowSize + 1, 1, 1);

    setRgb(g, 255, 255, 255);

    // With currentWeapon 127 only the check icon is drawn; any other value must be a valid index into
    // GROUP_IDS, ammunition, owned and cachedImages.
    if (playerState.currentWeapon != 127) {
      // Applies only when selectedItem equals the slot's GROUP_IDS entry and neither currentWeapon nor selectedItem
      // is zero.
      if (playerState.selectedItem == GROUP_IDS[playerState.currentWeapon]
          && playerState.currentWeapon != 0 && playerState.selectedItem != 0) {
        // The red phase needs ammunition at or below zero and flag bit 0x200; startTime % 600 < 300
        // makes it red for the first half of every 600-unit period of startTime.
        if (playerState.ammunition[playerState.currentWeapon] <= 0
            && (flags & 0x200) != 0
            && startTime % 600 < 300) {
          setRgb(g, 255, 0, 0);
        } else {
          setRgb(g, 255, 255, 255);
        }
      }
      // The number is drawn twice, first in black one pixel right and down, then in white, so it
      // reads on any background.
      if (playerState.owned[playerState.currentWeapon] && playerState.currentWeapon != 0) {
        painter.setDrawColor(g, 0);
        textRenderer.drawAligned(g, "" + playerState.ammunition[playerState.currentWeapon],
            hudX - 3 + 1, hudY + 14 - textRenderer.getCharHeight(1) + 1,
            screenWidth, 8, 1);
        painter.setDrawColor(g, 0xffffff);
        textRenderer.drawAligned(g, "" + playerState.ammunition[playerState.currentWeapon],
            hudX - 3, hudY + 14 - textRenderer.getCharHeight(1),
            screenWidth, 8, 1);
      }
      // The slot picture is taken from cachedImages by currentWeapon and placed at the inner top-left
      // of the box.
      drawItemImage(g, playerState.currentWeapon, hudX + 1, hudY + 1);

      // When the slot's flag is false, the check icon covers the slot picture.
      if (!playerState.owned[playerState.currentWeapon]) {
        Painter.drawImageTransformed(g, checkIcon, hudX, hudY, 0, 20);
      }
    } else {
      Painter.drawImageTransformed(g, checkIcon, hudX, hudY, 0, 20);
    }

    hudX += 21;

    // Below 5, the meter is skipped on every frame where frameCounter is a multiple of 5, so it
    // flickers.
    if (playerState.actor.health < 5) {
      if (frameCounter % 5 == 0) {
        visible = false;
      }
    }
    if (visible) {
      // First the empty meter from source x 16, then the filled part from x 0 over it.
      drawClipped(g, 2, hudX, hudY, 16, 16, 16, 0, 0);

      // Fill height is 16 * limit / source in integer math, drawn from the bottom up; limit 3 and
      // source 12 give height 4 at hudY + 12, with source rows starting at y 12.
      drawClipped(g, 2, hudX, hudY + 16 - 16 * playerState.actor.health / playerState.actor.maxHealth,
          16, 16 * playerState.actor.health / playerState.actor.maxHealth, 0, 16 - 16 * playerState.actor.health / playerState.actor.maxHealth, 0);
    }

    // aiMode picks the top-left counter: 2 shows turnIcon with killCount, 1 shows leonHeadImage
    // with countdown, 0 shows the clock when room flag 1 is set.
    if (aiMode == 2) {
      Painter.drawImageTransformed(g, turnIcon, 2, 2, 0, 20);
      painter.setDrawColor(g, 0);
      textRenderer.drawAligned(g, "" + killCount, 4 + turnIcon.getWidth() + 1, 3,
          screenWidth, 4, 1);
      painter.setDrawColor(g, 0xffffff);
      textRenderer.drawAligned(g, "" + killCount, 4 + turnIcon.getWidth(), 2,
          screenWidth, 4, 1);
    } else if (aiMode == 1) {
      Painter.drawImageTransformed(g, leonHeadImage, 2, 2, 0, 20);
      painter.setDrawColor(g, 0);
      textRenderer.drawAligned(g, "" + countdown, 4 + leonHeadImage.getWidth() + 1, 3,
          screenWidth, 4, 1);
      painter.setDrawColor(g, 0xffffff);
      textRenderer.drawAligned(g, "" + countdown, 4 + leonHeadImage.getWidth(), 2,
          screenWidth, 4, 1);

    } else if (aiMode == 0){
      if (hasRoomFlagB(1)) {
        final int SECOND = 1000;
        // elapsedMs 125000 gives min 2 and sec 5, shown as 2:05; seconds are zero-padded to two
        // digits, minutes are not.
        int min = (int) (elapsedMs / SECOND / 60);
        int sec = (int) (elapsedMs / SECOND - min * 60);
        String secStr = "";
        if (sec >= 10) {
          secStr += sec;
        } else {
          secStr += "0" + sec;
        }
        painter.setDrawColor(g, 0);
        textRenderer.drawAligned(g, min + ":" + secStr, 3, 3,
            screenWidth, 4, 0);
        painter.setDrawColor(g, 0xffffff);
        textRenderer.drawAligned(g, min + ":" + secStr, 2, 2,
            screenWidth, 4, 0);
      }
    }
    // In mode 0 with room flag 0x100 a bottom turn counter appears as "killCount / maxTurn",
    // placed from cameraOffsetX.
    if (aiMode == 0 && hasRoomFlagB(0x100)) {
      Painter.drawImageTransformed(g, turnIcon, cameraOffsetX - 2, screenHeight - turnIcon.getHeight() - 2,
          0, 24);
      int maxTurn;

      // Flag 0x80 takes the limit from column 7 of the stage row, otherwise from column 2;
      // stageIndex must be a valid row.
      if (hasRoomFlagB(0x80)) {
        maxTurn = stageTable[stageIndex][7];
      } else {
        maxTurn = stageTable[stageIndex][2];
      }

      // Here the black pass is one pixel above the white one and at the same x.
      painter.setDrawColor(g, 0);
      textRenderer.drawAligned(g, "" + killCount + " / " + maxTurn,
          cameraOffsetX + 2, screenHeight - textRenderer.getCharHeight(1) - 2,
          screenWidth, 4, 1);
      painter.setDrawColor(g, 0xffffff);

      textRenderer.drawAligned(g, "" + killCount + " / " + maxTurn,
          cameraOffsetX + 2, screenHeight - textRenderer.getCharHeight(1) - 1,
          screenWidth, 4, 1);
    }
  }

  /**
   * index must lie within cachedImages; 20 is the value of Graphics.TOP | Graphics.LEFT.
   */
  void drawItemImage(javax.microedition.lcdui.Graphics g, byte index, int cursorX, int cursorY) {
    Painter.drawImageTransformed(g, cachedImages[index], cursorX, cursorY,
        0, 20);
  }
  /**
   * 127 is never ready, slot 5 is always ready without reading cooldownUntil (which holds only
   * slots 0..4), and other slots are ready once startTime has reached cooldownUntil for that slot.
   */
  private boolean isWeaponReady() {
    if (playerState.currentWeapon == 127) {
      return false;
    }
    if (playerState.currentWeapon == 5){
      return true;
    }
    return !(cooldownUntil[playerState.currentWeapon] > startTime);
  }

  /**
   * Draws entity q at the given screen point, using its type to pick the image and a row of
   * entityTypes for the layout.
   */
  void drawEntity(javax.microedition.lcdui.Graphics g, int q, int cursorX, int cursorY) {
    int imageFrame;
    int targetX = 0, targetY = 0;

    Entity caster = entities[q];
    byte type = caster.type;
    // Entity images start at image 9, one image per type.
    imageFrame = 9 + type;

    // Only the entity at selectedEntity gets offsetDx/offsetDy added to its draw offsets;
    // all others use them unchanged.
    if (selectedEntity == q) {
      targetX = offsetDx;
      targetY = offsetDy;
    }

    // Matched against the drawEffect call, entityTypes[type] columns 2 and 3 take the place of the
    // draw offsets, columns 0 and 1 the width and height, and caster.rotated the place of the flip
    // flag.
    drawSpriteFrame(g, imageFrame, cursorX,
        cursorY,
        entityTypes[type][2] + targetX,
        entityTypes[type][3] + targetY,
        entityTypes[type][0],
        entityTypes[type][1],
        0, 0, 0, caster.rotated);

    for (int i = 0; i < entities[q].linkCount; i++) {
      if (!entities[q].links[i].open) {
      }
    }
  }

  /**
   * Twelve two-element rows. Every row is `{1,1}` or `{1,2}` except index 10, which is `{3,5}`.
   */
  /**
   * One row per unit type; drawBoard reads column 1 as the unit's length, so type 10
   * ({3,5}) moves its reference cell back 4 tiles and {1,2} rows move it back 1.
   */
  public static final int[][] UNIT_SIZES = {
     {1,2},
      {1,2},
      {1,2},
      {1,1},
      {1,2},
      {1,1},
      {1,2},
      {1,2},
      {1,1},
      {1,1},
      {3,5},
      {1,1},
  };

  /**
   * Indexed by shot or effect state: states 5..20 use image 140, 21..36 use 150, 37..39 use 152.
   */
  public static final int[] IMAGE_IDS =
      {8, 8,8,8,8,140, 140, 140, 140, 140, 140, 140, 140, 140, 140, 140, 140, 140,
          140, 140, 140, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150,
          150, 150, 150, 150, 152, 152, 152, 0};



  /**
   * Each marker sits at its gate's tile minus the camera, nudged right by 10, 10 or 3 pixels;
   * unlike board objects it does not get offsetX/offsetY.
   */
  private void drawMarkers(javax.microedition.lcdui.Graphics g) {
    int x;
    int y;
    if (medkitMarker.solid) {
      x = tileToScreenX(medkitMarker.col, medkitMarker.row) - cameraX;
      y = tileToScreenY(medkitMarker.col, medkitMarker.row) - cameraY;
      x += 10;
      y += 0;
      Painter.drawImageTransformed(g, medkitImage, x, y,
          0, 20);
    }
    if (ammoMarker.solid) {
      x = tileToScreenX(ammoMarker.col, ammoMarker.row) - cameraX;
      y = tileToScreenY(ammoMarker.col, ammoMarker.row) - cameraY;
      x += 10;
      y += 0;
      Painter.drawImageTransformed(g, ammoImage, x, y,
          0, 20);
    }
    if (weaponMarker.solid) {
      x = tileToScreenX(weaponMarker.col, weaponMarker.row) - cameraX;
      y = tileToScreenY(weaponMarker.col, weaponMarker.row) - cameraY;
      x += 3;
      y += 0;
      Painter.drawImageTransformed(g, weaponImage, x, y,
          0, 20);
    }
  }

  /**
   * Builds the draw list in five passes (entities, two unit passes, shots, effects), each
   * inserting into what earlier passes left, then draws markers, the list, and entities peeking
   * over a team border.
   */
  void drawBoard(javax.microedition.lcdui.Graphics g) {

    int q;
    int i;
    int m = 0;
    int k = 0;

    int cursorX;
    int cursorY;

    drawCount = 0;
    // Entities whose type has entityTypes column 8 equal to 1 (and column 6 not 1) are drawn here
    // at once, so they stay beneath everything placed later.
    for (q = 0; q < entityCount; q++) {
      if (entities[q].solid
          && currentRoom == cellKinds[entities[q].col][entities[q].row]
          && entityTypes[entities[q].type][6] != 1
          && entityTypes[entities[q].type][8] == 1) {

        cursorX = tileToScreenX(entities[q].col, entities[q].row) - cameraX;
        cursorY = tileToScreenY(entities[q].col, entities[q].row) - cameraY;
        drawEntity(g, q, cursorX + offsetX, cursorY + offsetY);

      }
    }
    // The other eligible entities go into the draw list as kind 0.
    for (q = 0; q < entityCount; q++) {
      if (entities[q].solid
          && currentRoom == cellKinds[entities[q].col][entities[q].row]
          && entityTypes[entities[q].type][6] != 1
          && entityTypes[entities[q].type][8] != 1) {
        int mx;
        int my;
        // The reference cell adds entityTypes columns 5 and 4 to x and y when rotated, and the
        // columns swapped when not.
        if (entities[q].rotated) {
          mx = entities[q].col + entityTypes[entities[q].type][5];
          my = entities[q].row + entityTypes[entities[q].type][4];
        } else {
          mx = entities[q].col + entityTypes[entities[q].type][4];
          my = entities[q].row + entityTypes[entities[q].type][5];
        }

        // Insertion rule: m ends at the first entry after the last one for which containsPoint
        // holds; with results true, false, true, false, false m is 3, so the new entry goes after
        // the third and the last two shift up. If the last result holds, or the list is empty, it
        // is appended.
        m = -1;
        for (i = 0; i < drawCount; i++) {
          if (containsPoint(entities[drawOrder[i]].col, entities[drawOrder[i]].row,
              0, 0, mx, my)) {
            m = -1;
          } else if (m == -1) {
            m = i;
          }
        }
        // Shifting runs from drawCount down so no entry is overwritten before it has moved.
        if (m == -1) {
          drawOrder[drawCount] = (short) q;
          drawKind[drawCount] = 0;
        } else {
          for (k = drawCount; k > m; k--) {
            drawOrder[k] = drawOrder[k - 1];
            drawKind[k] = drawKind[k - 1];
          }
          drawOrder[m] = (short) q;
          drawKind[m] = 0;
        }
        drawCount++;
      }
    }
    // First unit pass: visible units inside the map whose action is 4, that are not blocked and
    // whose type is not 3 become kind-4 entries, compared by their own cell against kinds 0
    // and 4 only.
    for (q = 0; q < 24; q++) {
      if (actors[q].active
          && actors[q].cellX < mapWidth
          && actors[q].cellY < mapHeight
          && actors[q].type != 3
          && currentRoom == cellKinds[actors[q].cellX][actors[q].cellY]
          && !actors[q].dormant
          && actors[q].action == 4) {

        byte cx = actors[q].cellX;
        byte cy = actors[q].cellY;

        m = -1;
        for (i = 0; i < drawCount; i++) {
          if (drawKind[i] == 0) {
            if (containsPoint(entities[drawOrder[i]].col,
                entities[drawOrder[i]].row,
                0, 0, cx, cy)) {
              m = -1;
            } else if (m == -1) {
              m = i;
            }
          } else if (drawKind[i] == 4) {
            if (containsPoint(actors[drawOrder[i]].cellX,
                actors[drawOrder[i]].cellY,
                0, 0, cx, cy)) {
              m = -1;
            } else if (m == -1) {
              m = i;
            }
          }
        }
        if (m == -1) {
          drawOrder[drawCount] = (short) q;
          drawKind[drawCount] = 4;
        } else {
          for (k = drawCount; k > m; k--) {
            drawOrder[k] = drawOrder[k - 1];
            drawKind[k] = drawKind[k - 1];
          }
          drawOrder[m] = (short) q;
          drawKind[m] = 4;
        }
        drawCount++;
      }
    }

    // Second unit pass: units whose action is not 4, or that are blocked, or have type 3,
    // become kind 1 and are compared through the cell diagonally after their own.
    for (q = 0; q < 24; q++) {
      if (actors[q].active
          && actors[q].cellX < mapWidth
          && actors[q].cellY < mapHeight
          && currentRoom == cellKinds[actors[q].cellX][actors[q].cellY]
          && (actors[q].action != 4 || actors[q].dormant || actors[q].type == 3)) {

        int ox = actors[q].cellX + 1;
        int oy = actors[q].cellY + 1;

        m = -1;
        for (i = 0; i < drawCount; i++) {
          if (drawKind[i] == 0) {
            if (containsPoint(entities[drawOrder[i]].col,
                entities[drawOrder[i]].row,
                0, 0, ox, oy)) {
              m = -1;
            } else if (m == -1) {
              m = i;
            }
          } else if (drawKind[i] == 1) {
            if (containsPoint(actors[drawOrder[i]].cellX,
                actors[drawOrder[i]].cellY,
                0, 0, ox, oy)) {
              m = -1;
            } else if (m == -1) {
              m = i;
            }
          } else if (drawKind[i] == 4) {
            // For kind-7 units of kind 4 the compared cell moves back along y by the unit's length
            // minus one, so the far end of a long unit sets the order.
            if (actors[drawOrder[i]].direction == 7) {
              if (containsPoint(actors[drawOrder[i]].cellX,
                  actors[drawOrder[i]].cellY -
                      UNIT_SIZES
                          [actors[drawOrder[i]].type][1] + 1,
                  0, 0, ox, oy)) {
                m = -1;
              } else if (m == -1) {
                m = i;
              }
            } else if (actors[drawOrder[i]].direction == 1) {
              // For kind-1 units the same shift applies along x instead.
              if (containsPoint(actors[drawOrder[i]].cellX -
                  UNIT_SIZES
                      [actors[drawOrder[i]].type][1] + 1,
                  actors[drawOrder[i]].cellY,
                  0, 0, ox, oy)) {
                m = -1;
              } else if (m == -1) {
                m = i;
              }
            } else {
              if (containsPoint(actors[drawOrder[i]].cellX,
                  actors[drawOrder[i]].cellY,
                  0, 0, ox, oy)) {
                m = -1;
              } else if (m == -1) {
                m = i;
              }
            }
          }
        }
        if (m == -1) {
          drawOrder[drawCount] = (short) q;
          drawKind[drawCount] = 1;
        } else {
          for (k = drawCount; k > m; k--) {
            drawOrder[k] = drawOrder[k - 1];
            drawKind[k] = drawKind[k - 1];
          }
          drawOrder[m] = (short) q;
          drawKind[m] = 1;
        }
        drawCount++;
      }
    }
    // Shots use effect.cellX and effect.cellY as their cell; they go after any unit or entity
    // whose cell they reach or pass on both axes, and after shots with equal or smaller posY.
    for (q = 0; q < 10; q++) {

      if (bullets[q].active) {
        byte lx = bullets[q].effect.cellX;
        byte ly = bullets[q].effect.cellY;
        m = -1;
        for (i = 0; i < drawCount; i++) {
          if (drawKind[i] == 0) {
            if (lx >= entities[drawOrder[i]].col
                && ly >= entities[drawOrder[i]].row) {
              m = -1;
            } else if (m == -1) {
              m = i;
            }
          } else if (drawKind[i] == 1 ||
              drawKind[i] == 4) {
            if (lx >= actors[drawOrder[i]].cellX
                && ly >= actors[drawOrder[i]].cellY) {
              m = -1;
            } else if (m == -1) {
              m = i;
            }
          } else if (drawKind[i] == 2) {
            if (bullets[q].effect.posY >= bullets[drawOrder[i]].effect.posY) {
              m = -1;
            } else if (m == -1) {
              m = i;
            }
          }
        }
        if (m == -1) {
          drawOrder[drawCount] = (short) q;
          drawKind[drawCount] = 2;
        } else {
          for (k = drawCount; k > m; k--) {
            drawOrder[k] = drawOrder[k - 1];
            drawKind[k] = drawKind[k - 1];
          }
          drawOrder[m] = (short) q;
          drawKind[m] = 2;
        }
        drawCount++;
      }
    }
    // Effects sort the same way by their direction and frame, and after effects with equal or
    // smaller posY.
    for (q = 0; q < 5; q++) {

      if (effects[q].visible) {
        byte lx = effects[q].cellX;
        byte ly = effects[q].cellY;
        m = -1;
        for (i = 0; i < drawCount; i++) {
          if (drawKind[i] == 0) {
            if (lx >= entities[drawOrder[i]].col
                && ly >= entities[drawOrder[i]].row) {
              m = -1;
            } else if (m == -1) {
              m = i;
            }
          } else if (drawKind[i] == 1
              || drawKind[i] == 4) {
            if (lx >= actors[drawOrder[i]].cellX
                && ly >= actors[drawOrder[i]].cellY) {
              m = -1;
            } else if (m == -1) {
              m = i;
            }
          } else if (drawKind[i] == 2) {
            if (effects[q].posY >= bullets[drawOrder[i]].effect.posY) {
              m = -1;
            } else if (m == -1) {
              m = i;
            }
          } else if (drawKind[i] == 3) {
            if (effects[q].posY >= effects[drawOrder[i]].posY) {
              m = -1;
            } else if (m == -1) {
              m = i;
            }
          }
        }
        if (m == -1) {
          drawOrder[drawCount] = (short) q;
          drawKind[drawCount] = 3;
        } else {
          for (k = drawCount; k > m; k--) {
            drawOrder[k] = drawOrder[k - 1];
            drawKind[k] = drawKind[k - 1];
          }
          drawOrder[m] = (short) q;
          drawKind[m] = 3;
        }
        drawCount++;
      }
    }

    // Markers are painted before the list, so every list entry can cover them.
    drawMarkers(g);
    for (k = 0; k < drawCount; k++) {
      if (drawKind[k] == 0) {
        cursorX = tileToScreenX(entities[drawOrder[k]].col, entities[drawOrder[k]].row) - cameraX;
        cursorY = tileToScreenY(entities[drawOrder[k]].col, entities[drawOrder[k]].row) - cameraY;
        drawEntity(g, drawOrder[k], cursorX + offsetX, cursorY + offsetY);
      } else if (drawKind[k] == 1) {
        // The unit at index difficulty - 1 is left out while blinkTimer is between 1 and 19,
        // which blinks it.
        if (drawOrder[k] == difficulty - 1
            && blinkTimer > 0
            && blinkTimer < 20) {
        } else {
          cursorX = tileToScreenX(actors[drawOrder[k]].cellX, actors[drawOrder[k]].cellY) - cameraX;
          cursorY = tileToScreenY(actors[drawOrder[k]].cellX, actors[drawOrder[k]].cellY) - cameraY;
          drawUnit(g, actors[drawOrder[k]], cursorX + offsetX, cursorY + offsetY);
        }
      } else if (drawKind[k] == 2) {
        drawShot(g, drawOrder[k]);
      } else if (drawKind[k] == 3) {
        drawEffect(g, drawOrder[k]);
      } else if (drawKind[k] == 4) {
        cursorX = tileToScreenX(actors[drawOrder[k]].cellX, actors[drawOrder[k]].cellY) - cameraX;
        cursorY = tileToScreenY(actors[drawOrder[k]].cellX, actors[drawOrder[k]].cellY) - cameraY;
        drawUnit(g, actors[drawOrder[k]], cursorX + offsetX, cursorY + offsetY);
      }

    }
    // Last pass: an entity whose own cell is not in currentRoom is still drawn on top when the
    // cell before it (x - 1 when inactive, y - 1 when active) is; the != 0 checks keep that index
    // from going negative.
    for (q = 0; q < entityCount; q++) {
      if (entities[q].visible && entities[q].solid
          && currentRoom != cellKinds[entities[q].col][entities[q].row]
          && (!entities[q].rotated
          ? entities[q].col != 0
          && currentRoom == cellKinds[entities[q].col - 1][entities[q].row]
          : entities[q].row != 0
          && currentRoom == cellKinds[entities[q].col][entities[q].row - 1])) {
        int tileScreenX = tileToScreenX(entities[q].col, entities[q].row);
        int tileScreenY = tileToScreenY(entities[q].col, entities[q].row);

        drawEntity(g, q,
            tileScreenX - cameraX + offsetX, tileScreenY - cameraY + offsetY);
      }
    }
  }

  void drawShot(javax.microedition.lcdui.Graphics g, int shotIndex) {
    // effectAnimations[kind][2] is the first sprite row of the sequence and effect.frame the step within
    // it; effectRects rows give source x, y, width, height and draw offsets x, y in columns 0 to 5.
    int imageFrame = SpriteTables.effectAnimations[bullets[shotIndex].effect.kind][2] + bullets[shotIndex].effect.frame;

    switch (bullets[shotIndex].mode) {
      // Mode 4 draws from image 8, lifted by effect.height, then fills a dark box of the same size
      // at the unlifted position.
      case 4:
        drawClipped(g,
            8,
            bullets[shotIndex].effect.posX - cameraX +
                SpriteTables.effectRects[imageFrame][4],
            bullets[shotIndex].effect.posY
                - bullets[shotIndex].effect.height - cameraY +
                SpriteTables.effectRects[imageFrame][5],
            SpriteTables.effectRects[imageFrame][2],
            SpriteTables.effectRects[imageFrame][3],
            SpriteTables.effectRects[imageFrame][0],
            SpriteTables.effectRects[imageFrame][1],
            0);
        setRgb(g, 16, 16, 16);
        fillBox(g,
            bullets[shotIndex].effect.posX - cameraX +
                SpriteTables.effectRects[imageFrame][4],
            bullets[shotIndex].effect.posY - cameraY +
                SpriteTables.effectRects[imageFrame][5],
            SpriteTables.effectRects[imageFrame][2],
            SpriteTables.effectRects[imageFrame][3]);
        break;
      // Other modes take the image from IMAGE_IDS by effect.kind, lifted by height.
      default:
        drawClipped(g,
            IMAGE_IDS[bullets[shotIndex].effect.kind],
            bullets[shotIndex].effect.posX - cameraX +
                SpriteTables.effectRects[imageFrame][4],
            bullets[shotIndex].effect.posY
                - bullets[shotIndex].effect.height - cameraY +
                SpriteTables.effectRects[imageFrame][5],
            SpriteTables.effectRects[imageFrame][2],
            SpriteTables.effectRects[imageFrame][3],
            SpriteTables.effectRects[imageFrame][0],
            SpriteTables.effectRects[imageFrame][1],
            0);
        break;
    }
  }

  /**
   * Draws effect effectIndex; height lifts it off posY in every branch.
   */
  void drawEffect(javax.microedition.lcdui.Graphics g, int effectIndex) {
    int imageFrame = SpriteTables.effectAnimations[effects[effectIndex].kind][2] + effects[effectIndex].frame;

    // States 5..36 go through drawSpriteFrame so they can be mirrored.
    if (effects[effectIndex].kind >= 5 &&
        effects[effectIndex].kind <= 36) {
      // The range splits into four blocks of eight (5-12, 13-20, 21-28, 29-36), and the last three
      // states of each block are mirrored.
      boolean flip = (effects[effectIndex].kind > 9
          && effects[effectIndex].kind < 13)
          || (effects[effectIndex].kind > 17
          && effects[effectIndex].kind <= 20)
          || (effects[effectIndex].kind > 25
          && effects[effectIndex].kind < 29)
          || (effects[effectIndex].kind > 33
          && effects[effectIndex].kind <= 36);
      drawSpriteFrame(g,
          IMAGE_IDS[effects[effectIndex].kind], effects[effectIndex].posX - cameraX,
          effects[effectIndex].posY - effects[effectIndex].height - cameraY,
          SpriteTables.effectRects[imageFrame][4],
          SpriteTables.effectRects[imageFrame][5],
          SpriteTables.effectRects[imageFrame][2],
          SpriteTables.effectRects[imageFrame][3],
          SpriteTables.effectRects[imageFrame][0],
          SpriteTables.effectRects[imageFrame][1],
          0, flip);
    } else if (effects[effectIndex].kind == 39) {
      // State 39 draws its frame with drawClipped, and some frames add more layers.
      drawClipped(g,
          IMAGE_IDS[effects[effectIndex].kind], effects[effectIndex].posX - cameraX +
              SpriteTables.effectRects[imageFrame][4],
          effects[effectIndex].posY - effects[effectIndex].height - cameraY +
              SpriteTables.effectRects[imageFrame][5],
          SpriteTables.effectRects[imageFrame][2],
          SpriteTables.effectRects[imageFrame][3],
          SpriteTables.effectRects[imageFrame][0],
          SpriteTables.effectRects[imageFrame][1],
          0);
      // These frames are drawn together with the four frames that follow them, five apart.
      if (imageFrame > 61 && imageFrame < 67) {
        // Frame 63 also draws frames 68, 73, 78 and 83 at the same position, each with its own
        // offsets.
        imageFrame += 5;
        drawClipped(g,
            IMAGE_IDS[effects[effectIndex].kind], effects[effectIndex].posX - cameraX +
                SpriteTables.effectRects[imageFrame][4],
            effects[effectIndex].posY - effects[effectIndex].height - cameraY +
                SpriteTables.effectRects[imageFrame][5],
            SpriteTables.effectRects[imageFrame][2],
            SpriteTables.effectRects[imageFrame][3],
            SpriteTables.effectRects[imageFrame][0],
            SpriteTables.effectRects[imageFrame][1],
            0);
        imageFrame += 5;
        drawClipped(g,
            IMAGE_IDS[effects[effectIndex].kind], effects[effectIndex].posX - cameraX +
                SpriteTables.effectRects[imageFrame][4],
            effects[effectIndex].posY - effects[effectIndex].height - cameraY +
                SpriteTables.effectRects[imageFrame][5],
            SpriteTables.effectRects[imageFrame][2],
            SpriteTables.effectRects[imageFrame][3],
            SpriteTables.effectRects[imageFrame][0],
            SpriteTables.effectRects[imageFrame][1],
            0);
        imageFrame += 5;
        drawClipped(g,
            IMAGE_IDS[effects[effectIndex].kind], effects[effectIndex].posX - cameraX +
                SpriteTables.effectRects[imageFrame][4],
            effects[effectIndex].posY - effects[effectIndex].height - cameraY +
                SpriteTables.effectRects[imageFrame][5],
            SpriteTables.effectRects[imageFrame][2],
            SpriteTables.effectRects[imageFrame][3],
            SpriteTables.effectRects[imageFrame][0],
            SpriteTables.effectRects[imageFrame][1],
            0);
        imageFrame += 5;
        drawClipped(g,
            IMAGE_IDS[effects[effectIndex].kind], effects[effectIndex].posX - cameraX +
                SpriteTables.effectRects[imageFrame][4],
            effects[effectIndex].posY - effects[effectIndex].height - cameraY +
                SpriteTables.effectRects[imageFrame][5],
            SpriteTables.effectRects[imageFrame][2],
            SpriteTables.effectRects[imageFrame][3],
            SpriteTables.effectRects[imageFrame][0],
            SpriteTables.effectRects[imageFrame][1],
            0);
      }
    } else {
      // All remaining states draw one unmirrored frame.
      drawClipped(g,
          IMAGE_IDS[effects[effectIndex].kind], effects[effectIndex].posX - cameraX +
              SpriteTables.effectRects[imageFrame][4],
          effects[effectIndex].posY - effects[effectIndex].height - cameraY +
              SpriteTables.effectRects[imageFrame][5],
          SpriteTables.effectRects[imageFrame][2],
          SpriteTables.effectRects[imageFrame][3],
          SpriteTables.effectRects[imageFrame][0],
          SpriteTables.effectRects[imageFrame][1],
          0);
    }
  }

  /**
   * Paints the screen-sized map region starting at the camera, shifted by the same offsetX/offsetY
   * as the objects so tiles and sprites stay aligned.
   */
  void drawMap(javax.microedition.lcdui.Graphics g) {
    drawMap(g, cameraX, cameraY, screenWidth, screenHeight,
        0 + offsetX, 0 + offsetY);
  }



    /*
     * Drives the menu and dialog screens of a game. Each build method fills the shared `menuItems`
     * array, records where each entry landed in a static index field, and lays the entries out through
     * `menu` or `dialog`, with sizes derived from the screen and the first button image. Per-frame
     * input handlers pass keys to the menu or dialog and compare the chosen index against those
     * recorded fields. They move on by writing the static `nextState` and `mode` and then calling
     * `setMode`. A build method must therefore run before the handler that reads its indices. The
     * result screen prints stat fields according to `aiMode`, which the difficulty handler sets.
     */
    /**
     * Implements `GameView`. Most screen switching goes through the static `nextState`/`mode` pair, so
     * every instance sees and changes the same navigation state.
     */

	
	
    
    


      
    
    
    


    
    
    



        
    

    

    
    
    
    

    
    

    
    

    

    
    
    

    
    

      

    
    
    
    
    

    
    
    
    
    
    
    

    
    

    


    
    

    

    
    
    

    

    
    

    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    

    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    

    
    
    
    
    

    
    
    
    
    

    
    
    
    
    

    
    

    
    
    
    
    

    
    
    
    
    
    
    

    


    

    

    

    
    
    

    
    private void showHelpPage() {
        String itemGap = " / ";
        String sectionGap = "\n\n";
        setTitle(this.messages[9]);
        // The box is three fifths of the screen high; a 320-pixel screen gives 192. The centre
        // value is half of that plus three line heights, so centre minus half the height equals
        // three text lines.
        int boxHeight = (screenHeight / 5) * 3;
        int boxY = (boxHeight / 2) + (textRenderer.getCharHeight(1) * 3);
        // Builds the text one section at a time. Each section is separated from the next by a blank
        // line (`sectionGap`), and items within a section are separated by " / ".
        String text = new StringBuffer().append(this.messages[112]).append(sectionGap)
                .append(this.messages[113]).append(sectionGap)
                // Follows `messages[121]` with four entries. Each is `messages[120]` plus a digit and a
                // parenthesised label: 2 with 125, 4 with 127, 6 with 128 and 8 with 126, in that order.
                .append(this.messages[121]).append(itemGap).append(this.messages[120]).append(" 2 (").append(this.messages[125]).append(")").append(itemGap).append(this.messages[120]).append(" 4 (").append(this.messages[127]).append(")").append(itemGap).append(this.messages[120]).append(" 6 (").append(this.messages[128]).append(")").append(itemGap).append(this.messages[120]).append(" 8 (").append(this.messages[126]).append(")").append(sectionGap)
                .append(this.messages[114]).append(sectionGap)
                .append(this.messages[124]).append(itemGap).append(this.messages[120]).append(" 5").append(sectionGap)
                .append(this.messages[115]).append(sectionGap)
                // Pairs `messages[122]` with two entries, `messages[120]` followed by 1 and
                // `messages[120]` followed by 3.
                .append(this.messages[122]).append(itemGap).append(this.messages[120]).append(" 1 ").append(itemGap).append(this.messages[120]).append(" 3").append(sectionGap)
                .append(this.messages[116]).append(sectionGap)
                .append(this.messages[117]).append(sectionGap)
                .append(this.messages[118]).append(sectionGap)
                .append(this.messages[119]).toString();
        // The box is 90% of the screen wide and centred horizontally at half the screen width.
        this.dialog.setContent(text, screenWidth / 2, boxY, (screenWidth * 90) / 100, boxHeight, 1, 2, false);
    }

    private void showMoreGamesDialog() {
        setTitle(this.messages[14]);
        // Resets navigation to the menu state, so `handleMainInput` reads the menu rather than the
        // dialog after this screen opens.
        subState = 0;
        String[] choices = {this.bootTexts[this.languageIndex][5], this.bootTexts[this.languageIndex][4]};
        int w = painter.getWidth();
        int h = painter.getHeight();
        // First layout, centred mid-screen, is done only to measure the menu. `totalHeight()` is
        // then used as its height for the repositioning below.
        this.menu.layoutMenu(choices, w / 2, (h / 2) + 0, 2, 0, 0, 2, this.menuColor, (byte) 2, true, false);
        // Moves the menu so its centre is half its height above the button strip, which puts its
        // bottom edge on top of the strip.
        this.menu.setCenterY((h - this.buttonImages[0].getHeight()) - (this.menu.totalHeight() / 2) + 0);
        // The dialog takes all the height above the menu, less a 7-pixel gap. For example, height
        // 320, button 40 and menu 50 give 223, and the centre `boxY` comes out at 223 − 111 = 112.
        int boxHeight = ((h - this.buttonImages[0].getHeight()) - 7) - this.menu.totalHeight();
        int boxY = ((h - this.buttonImages[0].getHeight()) - 7) - this.menu.totalHeight() - (boxHeight / 2);
        this.dialog.setContent(this.messages[14], w / 2, boxY, (w * 88) / 100, boxHeight, 1, 2, true);
        // When that space holds fewer than three lines, the box is resized to its top and bottom
        // images plus three lines of `charHeight + 2`. It is re-centred so its lower edge stays
        // just above the menu.
        if (this.dialog.getVisibleLines() < 3) {
            int threeLineHeight = this.dialog.topImage.getHeight() + this.dialog.bottomImage.getHeight() + (3 * (this.textRenderer.getCharHeight(1) + 2));
            int threeLineY = ((h - this.buttonImages[0].getHeight()) - 7) - this.menu.totalHeight() - (threeLineHeight / 2);
            this.dialog.setContent(this.messages[14], w / 2, threeLineY, (w * 88) / 100, threeLineHeight, 1, 2, true);
        }
    }

    private void buildMainMenu() {
        setTitle("");
        // Each entry's index is recorded right after it is written, so later input checks match
        // the actual positions. The order is more games (when `moreGamesUrl` is set), play, extras
        // (when `hasExtras`), options, help, about; an entry left out keeps the index -1.
        menuItems = null;
        itemMoreGamesIndex = -1;
        itemExtrasIndex = -1;
        int i = 4;
        if (moreGamesUrl != null) {
            i++;
        }
        if (hasExtras) {
            i++;
        }
        menuItems = new String[i];
        byte j = 0;
        if (moreGamesUrl != null) {
            menuItems[j] = this.messages[49];
            itemMoreGamesIndex = j++;
        }
        menuItems[j] = this.messages[46];
        itemPlayIndex = j++;
        if (hasExtras) {
            menuItems[j] = this.messages[47];
            itemExtrasIndex = j++;
        }
        menuItems[j] = this.messages[44];
        itemOptionsIndex = j++;
        menuItems[j] = this.messages[45];
        itemHelpIndex = j++;
        menuItems[j] = this.messages[48];
        itemAboutIndex = j++;
        int hh = 0;
        if (this.dialogIcon != null) {
            hh = this.dialogIcon.getHeight();
        }
        byte spacing = 5;
        // Subtracting -20 adds 20 pixels to the space above the button strip. The dialog icon's
        // height comes off that space; for example, 320 − 40 + 20 − 60 = 240.
        int maxHeight = ((screenHeight - this.buttonImages[0].getHeight()) - -20) - hh;
        // Centres the menu half a budget above the button strip; with the numbers above, 280 − 120
        // = 160.
        int sy = (screenHeight - this.buttonImages[0].getHeight()) - (maxHeight / 2);
        // Tighten the item spacing until the menu fits the free height
        do {
            this.menu.layoutMenu(menuItems, screenWidth / 2, sy + 0, spacing, 0, 0, 2, this.menuColor, (byte) 2, true, false);
            // Runs at most two layouts: spacing 5 first, then 3. The layout at 3 is kept even if
            // it is still taller than `maxHeight`.
            if (spacing != 3 && this.menu.totalHeight() > maxHeight) {
                spacing -= 2;
            } else {
                return;
            }
        } while (spacing >= 2);
    }

    private void buildPauseMenu() {
        setTitle(this.messages[12]);
        menuItems = null;
        menuItems = new String[4];
        byte j = 0;
        menuItems[j] = this.messages[43];
        itemResumeIndex = j++;
        // The label shows the current sound state from `soundSetting`. The menu must be rebuilt after
        // `soundSetting` changes for the text to update.
        menuItems[j] = new StringBuffer().append(this.messages[36]).append(" ").append(this.soundSetting > 0 ? this.messages[34] : this.messages[35]).toString();
        itemSoundToggleIndex = j++;
        menuItems[j] = this.messages[54];
        itemMainMenuIndex = j++;
        menuItems[j] = this.messages[55];
        itemQuitGameIndex = j++;
        // Starting at 3 makes the loop condition false on the first pass, so a single layout is
        // always kept.
        byte b = 3;
        int maxHeight = (screenHeight - this.buttonImages[0].getHeight()) - -20;
        int sy = (screenHeight - this.buttonImages[0].getHeight()) - (maxHeight / 2);
        do {
            this.menu.layoutMenu(menuItems, screenWidth / 2, sy + 0, b, 0, 0, 2, this.menuColor, (byte) 2, true, false);
            if (b != 3 && this.menu.totalHeight() > maxHeight) {
                b -= 2;
            } else {
                return;
            }
        } while (b >= 2);
    }

    private void buildModeMenu() {
        setTitle(this.messages[20]);
        menuItems = null;
        menuItems = new String[3];
        byte j = 0;
        // Entries run `messages[52]`, `[53]`, `[51]`, recorded in `itemSurvivalIndex`,
        // `itemEndlessIndex` and `itemMissionsIndex` as 0, 1 and 2. `handleModeMenu` relies on these
        // recorded indices.
        menuItems[j] = this.messages[52];
        itemSurvivalIndex = j++;
        menuItems[j] = this.messages[53];
        itemEndlessIndex = j++;
        menuItems[j] = this.messages[51];
        itemMissionsIndex = j++;
        byte b = 3;
        // The budget is the space above the button strip less one line of font 0 and one pixel.
        int maxHeight = ((screenHeight - this.buttonImages[0].getHeight()) - this.textRenderer.getCharHeight(0)) - 1;
        int sy = (screenHeight - this.buttonImages[0].getHeight()) - (maxHeight / 2);
        do {
            this.menu.layoutMenu(menuItems, screenWidth / 2, sy + 0, b, 0, 0, 2, this.menuColor, (byte) 2, true, false);
            // With `b` starting at 3, this branch is taken on the first pass, so the hint check
            // always runs against the first layout.
            if (b == 3 || this.menu.totalHeight() <= maxHeight) {
                int oy = sy + (this.menu.totalHeight() / 2) + 5;
                int hintH = (screenHeight - this.buttonImages[0].getHeight()) - oy;
                // The hint is only shown when every mode description fits below the menu
                if (this.textRenderer.countLines(this.messages[64], screenWidth - 4, 1) * this.textRenderer.getCharHeight(1) < hintH && this.textRenderer.countLines(this.messages[66], screenWidth - 4, 1) * this.textRenderer.getCharHeight(1) < hintH && this.textRenderer.countLines(this.messages[65], screenWidth - 4, 1) * this.textRenderer.getCharHeight(1) < hintH) {
                    // With that 98-pixel gap and 12-pixel lines, each description wrapped to
                    // `screenWidth − 4` must take at most 8 lines, since 8 × 12 = 96 < 98.
                    this.showHint = true;
                    this.hintY = oy;
                } else {
                    this.showHint = false;
                }
                return;
            }
            b -= 2;
        } while (b >= 2);
    }

    private void showMissionText() {
        setTitle(this.messages[26]);
        // Box two fifths of the screen high, with its top three text lines below the centre
        // offset, as on the help page.
        int boxHeight = (screenHeight / 5) * 2;
        int boxY = (boxHeight / 2) + (this.textRenderer.getCharHeight(1) * 3);
        // Requires `stageIndex` ≥ 1; a value of 0 would read `messages[99]`.
        this.dialog.setContent(this.messages[100 + (this.stageIndex - 1)], screenWidth / 2, boxY, (screenWidth * 90) / 100, boxHeight, 1, 2, false);
    }

    private void resetStageUnlocks() {
        for (int i = 0; i < this.stageUnlocked.length; i++) {
            this.stageUnlocked[i] = false;
        }
        // Leaves only index 1 set after every call; index 0 stays false.
        this.stageUnlocked[1] = true;
    }

    private void showMissionFailed() {
        setTitle(this.messages[28]);
        // Same two `bootTexts` entries as the confirm screen, but in reverse order, so item 0 here
        // is entry 4.
        String[] choices = {this.bootTexts[this.languageIndex][4], this.bootTexts[this.languageIndex][5]};
        this.menu.layoutMenu(choices, screenWidth / 2, (screenHeight / 2) + 0, 2, 0, 0, 2, this.menuColor, (byte) 2, true, false);
        // Measure first, then slide the menu down so its bottom meets the button strip; the dialog
        // is placed in the upper area independently.
        this.menu.setCenterY((screenHeight - this.buttonImages[0].getHeight()) - (this.menu.totalHeight() / 2) + 0);
        int boxHeight = (screenHeight / 5) * 2;
        int boxY = (boxHeight / 2) + (this.textRenderer.getCharHeight(1) * 3);
        this.dialog.setContent(this.messages[70], screenWidth / 2, boxY, (screenWidth * 90) / 100, boxHeight, 1, 2, true);
    }

    private void showMissionComplete() {
        setTitle(this.messages[27]);
        String[] choices = {this.messages[24]};
        this.menu.layoutMenu(choices, screenWidth / 2, (screenHeight / 2) + 0, 1, 0, 0, 2, this.menuColor, (byte) 2, true, false);
        // Unlike the other screens, the bottom-aligned position is halved. For example, a strip
        // top of 280 and a 20-pixel menu give (280 − 10) / 2 = 135.
        this.menu.setCenterY((((screenHeight - this.buttonImages[0].getHeight()) - (this.menu.totalHeight() / 2)) + 0) / 2);
    }

    private void showAllMissionsComplete() {
        setTitle(this.messages[29]);
        String[] choices = {this.messages[24]};
        this.menu.layoutMenu(choices, screenWidth / 2, (screenHeight / 2) + 0, 1, 0, 0, 2, this.menuColor, (byte) 2, true, false);
        // Same layout as `showMissionComplete`; only the title text differs.
        this.menu.setCenterY((((screenHeight - this.buttonImages[0].getHeight()) - (this.menu.totalHeight() / 2)) + 0) / 2);
    }

    private void showResultStats() {
        setTitle(this.messages[30]);
        String resultStr = "";
        int boxHeight = (screenHeight / 5) * 2;
        int boxY = (boxHeight / 2) + (this.textRenderer.getCharHeight(1) * 3);
        // Each stat line is "label: value", and lines are joined with "\n" without a trailing
        // newline. Mode 0 leaves the text empty but still builds the dialog and the OK menu.
        switch (this.aiMode) {
            case 0:
                break;
            case 1:
                resultStr = new StringBuffer().append(resultStr).append(this.messages[94]).append(": ").append(this.shotCount).append("\n").toString();
                resultStr = new StringBuffer().append(resultStr).append(this.messages[96]).append(": ").append(this.hitCount).append("\n").toString();
                resultStr = new StringBuffer().append(resultStr).append(this.messages[95]).append(": ").append(this.missCount).append("\n").toString();
                resultStr = new StringBuffer().append(resultStr).append(this.messages[97]).append(": ").append(this.criticalHitCount).append("\n").toString();
                resultStr = new StringBuffer().append(resultStr).append(this.messages[98]).append(": ").append(this.totalKills).append("\n").toString();
                // Mode 1 ends with `wavesCleared` under `messages[99]`; mode 2 has no such line.
                resultStr = new StringBuffer().append(resultStr).append(this.messages[99]).append(": ").append(this.wavesCleared).toString();
                break;
            case 2:
                resultStr = new StringBuffer().append(resultStr).append(this.messages[94]).append(": ").append(this.shotCount).append("\n").toString();
                resultStr = new StringBuffer().append(resultStr).append(this.messages[96]).append(": ").append(this.hitCount).append("\n").toString();
                resultStr = new StringBuffer().append(resultStr).append(this.messages[95]).append(": ").append(this.missCount).append("\n").toString();
                resultStr = new StringBuffer().append(resultStr).append(this.messages[97]).append(": ").append(this.criticalHitCount).append("\n").toString();
                // The same `messages[98]` label shows `killCount` in mode 2 and `totalKills` in mode
                // 1.
                resultStr = new StringBuffer().append(resultStr).append(this.messages[98]).append(": ").append(this.killCount).toString();
                break;
        }
        this.dialog.setContent(resultStr, screenWidth / 2, boxY, (screenWidth * 90) / 100, boxHeight, 1, 2, true);
        String[] choices = {this.messages[24]};
        this.menu.layoutMenu(choices, screenWidth / 2, (screenHeight / 2) + 0, 1, 0, 0, 2, this.menuColor, (byte) 2, true, false);
        // The single OK item is pushed down so its bottom sits on the button strip, below the
        // stats box.
        this.menu.setCenterY((screenHeight - this.buttonImages[0].getHeight()) - (this.menu.totalHeight() / 2) + 0);
    }

    private void buildSafeRoomMenu() {
        setTitle(this.messages[21]);
        menuItems = null;
        menuItems = new String[3];
        byte j = 0;
        // Entries `messages[22]`, `[23]` and `[25]` are recorded in the campaign, skirmish and
        // back index fields at 0, 1 and 2.
        menuItems[j] = this.messages[22];
        itemUpgradeIndex = j++;
        menuItems[j] = this.messages[23];
        itemBuyIndex = j++;
        menuItems[j] = this.messages[25];
        itemNextWaveIndex = j++;
        // The loop keeps the first layout, because the spacing starts at 3.
        byte b = 3;
        int maxHeight = (screenHeight - this.buttonImages[0].getHeight()) - -20;
        int sy = (screenHeight - this.buttonImages[0].getHeight()) - (maxHeight / 2);
        do {
            this.menu.layoutMenu(menuItems, screenWidth / 2, sy + 0, b, 0, 0, 2, this.menuColor, (byte) 2, true, false);
            if (b != 3 && this.menu.totalHeight() > maxHeight) {
                b -= 2;
            } else {
                return;
            }
        } while (b >= 2);
    }

    private void buildOptionsMenu() {
        setTitle(this.messages[44]);
        // Five fixed entries: sound toggle, then `messages[38]`, `[40]`, `[41]` and `[37]`. The
        // toggle label reads `soundSetting` at build time.
        int i = 4 + 1;
        menuItems = new String[i];
        byte j = 0;
        menuItems[j] = new StringBuffer().append(this.messages[36]).append(" ").append(this.soundSetting > 0 ? this.messages[34] : this.messages[35]).toString();
        itemSoundIndex = j++;
        menuItems[j] = this.messages[38];
        itemLanguageIndex = j++;
        menuItems[j] = this.messages[40];
        itemResetSurvivalIndex = j++;
        menuItems[j] = this.messages[41];
        itemResetMissionsIndex = j++;
        menuItems[j] = this.messages[37];
        itemBackOptionsIndex = j++;
        byte b = 5;
        // Here 20 pixels are subtracted, not added as in the other menus, so the options menu gets a
        // smaller height budget.
        int maxHeight = (screenHeight - this.buttonImages[0].getHeight()) - 20;
        int sy = (screenHeight - this.buttonImages[0].getHeight()) - (maxHeight / 2);
        do {
            this.menu.layoutMenu(menuItems, screenWidth / 2, sy + 0, b, 0, 0, 2, this.menuColor, (byte) 2, true, true);
            // At most two layouts, spacing 5 then 3. Whichever is accepted clears `dialogShown`
            // before returning.
            if (b != 3 && this.menu.totalHeight() > maxHeight) {
                b -= 2;
            } else {
                this.dialogShown = false;
                return;
            }
        } while (b >= 2);
    }

    private void setTransitionArgs(byte first, byte second) {
        // Called from the main-screen dialog with (0, 4) when the dialog is dismissed.
        this.iconIndices[0] = first;
        this.iconIndices[1] = second;
    }

    private void handleAboutScreen() {
        // Feeds the dialog every frame it exists, even when no exit key arrives.
        if (this.dialog != null) {
            this.dialog.update();
            this.dialog.handleKey(this.lastKeyCode);
        }
        // Differs from `handleHelpScreen` only in the target `mode`, 7 here versus 12 there; both set
        // `nextState` to 4.
        if (consumeKey(512)) {
            nextState = (byte) 4;
            mode = (byte) 7;
            setMode((byte) 3, false);
        }
    }

    private void handleHelpScreen() {
        if (this.dialog != null) {
            this.dialog.update();
            this.dialog.handleKey(this.lastKeyCode);
        }
        if (consumeKey(512)) {
            nextState = (byte) 4;
            mode = (byte) 12;
            setMode((byte) 3, false);
        }
    }

    private void updateGlowTimer() {
        boolean doTransition = false;
        // Two 50-frame phases. Frames 1–50 only count and turn `glowActive` on at the 50th; frames
        // 51–100 count again, and the 100th call triggers the transition.
        if (this.glowActive) {
            this.glowFrameCounter++;
            if (this.glowFrameCounter >= 50) {
                this.glowFrameCounter = 0;
                doTransition = true;
            }
        } else {
            this.glowFrameCounter++;
            if (this.glowFrameCounter >= 50) {
                this.glowFrameCounter = 0;
                this.glowActive = true;
            }
        }
        if (this.glowActive) {
            // Runs on every active frame, including the frame the glow turns on and the transition
            // frame.
            this.glowImage = Painter.loadImage("/gl");
        }
        if (doTransition) {
            // The image reference is dropped before `System.gc()` so it can be reclaimed before
            // `initAudio` runs.
            this.glowImage = null;
            this.glowActive = false;
            System.gc();
            initAudio();
            nextState = (byte) 1;
            mode = (byte) 0;
            setMode((byte) 3, false);
        }
    }

    private void handleDialog() {
        if (this.menu != null) {
            this.menu.update();
            this.menu.handleKey(this.lastKeyCode);
        }
        // The menu is updated before this check, so a choice made this frame is handled this
        // frame.
        if (this.menu.isFinished()) {
            switch (this.menu.getChoice()) {
                case 0:
                    switch (mode) {
                        case 0:
                        case 1:
                            nextState = (byte) 4;
                            mode = (byte) 1;
                            setMode((byte) 3, true);
                            // Both paths from mode 0/1 save slot 1. The first item forces
                            // `soundSetting` to at least 1 and sets the volume to 100; item 1 sets
                            // `soundSetting` to 0 and leaves the volume unchanged.
                            if (this.soundSetting == 0) {
                                this.soundSetting = (byte) 1;
                            }
                            saveSlot(SETTINGS_SAVE_KEY);
                            this.audioControl.setVolume(this.percentSteps[5]);
                            break;
                        case 4:
                            destroy();
                            break;
                        case 6:
                            // Only 2 and 3 load a slot; any other value goes straight back without
                            // loading, and `choiceIndex` is then reset.
                            switch (this.choiceIndex) {
                                case 2:
                                    resetSlot((byte) 2, true);
                                    break;
                                case 3:
                                    resetSlot((byte) 3, true);
                                    break;
                            }
                            this.choiceIndex = (byte) -1;
                            // Must read `mode` before the next line overwrites it, so that
                            // `nextState` gets the screen being left.
                            nextState = mode;
                            mode = screenState;
                            setMode((byte) 3, false);
                            break;
                        case 18:
                            // In mode 18, `nextIsAlt` chooses between restarting mode 18, with
                            // `paused` and `cameraLocked` cleared, and calling `destroy`.
                            if (!this.nextIsAlt) {
                                nextState = (byte) 4;
                                mode = (byte) 18;
                                this.paused = false;
                                this.cameraLocked = false;
                                setMode((byte) 3, true);
                                break;
                            } else {
                                destroy();
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (mode) {
                        case 0:
                        case 1:
                            nextState = (byte) 4;
                            mode = (byte) 1;
                            setMode((byte) 3, true);
                            this.soundSetting = (byte) 0;
                            saveSlot(SETTINGS_SAVE_KEY);
                            break;
                        default:
                            nextState = mode;
                            mode = screenState;
                            this.choiceIndex = (byte) -1;
                            setMode((byte) 3, false);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // Checked after the menu choice, so if both happen in one frame, this return path runs
        // last and sets the final `nextState` and `mode`. Modes 0 and 1 ignore the key.
        if (consumeKey(512)) {
            switch (mode) {
                case 0:
                case 1:
                    break;
                default:
                    nextState = mode;
                    mode = screenState;
                    this.choiceIndex = (byte) -1;
                    setMode((byte) 3, false);
                    break;
            }
        }
    }

    private void handleMainInput() {
        switch (subState) {
            case 0:
                if (this.mainMenuActive) {
                    if (this.menu != null) {
                        this.menu.update();
                        this.menu.handleKey(this.lastKeyCode);
                    }
                    if (this.menu.isFinished()) {
                        stopSound();
                        // Compared against the indices `buildMainMenu` recorded. Play here leads
                        // to state 16, while the keyed path leads to state 5.
                        if (this.menu.getChoice() == itemAboutIndex) {
                            nextState = (byte) 7;
                            mode = (byte) 4;
                            setMode((byte) 3, false);
                        } else if (this.menu.getChoice() == itemMoreGamesIndex) {
                            nextState = (byte) 8;
                            mode = (byte) 4;
                            setMode((byte) 3, false);
                        } else if (this.menu.getChoice() == itemHelpIndex) {
                            nextState = (byte) 12;
                            mode = (byte) 4;
                            setMode((byte) 3, false);
                        } else if (this.menu.getChoice() == itemOptionsIndex) {
                            nextState = (byte) 6;
                            mode = (byte) 4;
                            setMode((byte) 3, false);
                        } else if (this.menu.getChoice() == itemExtrasIndex) {
                            nextState = (byte) 13;
                            mode = (byte) 4;
                            setMode((byte) 3, false);
                        } else if (this.menu.getChoice() == itemPlayIndex) {
                            nextState = (byte) 16;
                            mode = (byte) 4;
                            setMode((byte) 3, false);
                        }
                    }
                } else {
                    // Moving up skips at most one hidden entry, the extras without a slot or
                    // more games without a link, then wraps below 0 to the last label.
                    if (consumeKey(8)) {
                        this.selectedItem = (byte) (this.selectedItem - 1);
                        if (this.selectedItem == itemExtrasIndex && !hasExtras) {
                            this.selectedItem = (byte) (this.selectedItem - 1);
                        } else if (this.selectedItem == itemMoreGamesIndex && moreGamesUrl == null) {
                            this.selectedItem = (byte) (this.selectedItem - 1);
                        }
                        if (this.selectedItem < 0) {
                            this.selectedItem = (byte) (this.menuLabels.length - 1);
                        }
                    }
                    // Mirror of the up step: skip one hidden entry, then wrap past the end to 0.
                    if (consumeKey(16)) {
                        this.selectedItem = (byte) (this.selectedItem + 1);
                        if (this.selectedItem == itemExtrasIndex && !hasExtras) {
                            this.selectedItem = (byte) (this.selectedItem + 1);
                        } else if (this.selectedItem == itemMoreGamesIndex && moreGamesUrl == null) {
                            this.selectedItem = (byte) (this.selectedItem + 1);
                        }
                        if (this.selectedItem >= this.menuLabels.length) {
                            this.selectedItem = 0;
                        }
                    }
                    if (this.cursorMoved) {
                        this.cursorMoved = false;
                    }
                    // `||` short-circuits, so when key 256 is consumed, key 32 is not checked in
                    // that frame.
                    if (consumeKey(256) || consumeKey(32)) {
                        stopSound();
                        if (this.selectedItem == itemPlayIndex) {
                            nextState = (byte) 5;
                            mode = (byte) 4;
                            setMode((byte) 3, false);
                        } else if (this.selectedItem == itemExtrasIndex) {
                            nextState = (byte) 13;
                            mode = (byte) 4;
                            setMode((byte) 3, false);
                        } else if (this.selectedItem == itemOptionsIndex) {
                            nextState = (byte) 6;
                            mode = (byte) 4;
                            setMode((byte) 3, false);
                        } else if (this.selectedItem == itemHelpIndex) {
                            nextState = (byte) 12;
                            mode = (byte) 4;
                            setMode((byte) 3, false);
                        } else if (this.selectedItem == itemMoreGamesIndex) {
                            nextState = (byte) 8;
                            mode = (byte) 4;
                            setMode((byte) 3, false);
                        } else if (this.selectedItem == itemAboutIndex) {
                            nextState = (byte) 7;
                            mode = (byte) 4;
                            setMode((byte) 3, false);
                        }
                    }
                }
                // Checked after either navigation path, so this transition to state 10 overrides a
                // selection made in the same frame.
                if (consumeKey(512)) {
                    stopSound();
                    this.bodyText = this.messages[0];
                    this.bodyTitle = this.messages[4];
                    nextState = (byte) 10;
                    mode = (byte) 4;
                    setMode((byte) 3, false);
                    break;
                }
                break;
            case 1:
                this.dialog.update();
                this.dialog.handleKey(this.lastKeyCode);
                // Dismissing the dialog returns to menu navigation and records (0, 4) through
                // `setTransitionArgs`.
                if (consumeKey(256) || consumeKey(32)) {
                    subState = (byte) 0;
                    setTransitionArgs((byte) 0, (byte) 4);
                    break;
                }
                break;
        }
    }

    private void handleModeMenu() {
        if (this.menu != null) {
            this.menu.update();
            this.menu.handleKey(this.lastKeyCode);
        }
        // Relies on `buildModeMenu` having set the missions, survival and endless indices. Any choice
        // also clears `dialogIcon`.
        if (this.menu.isFinished()) {
            this.dialogIcon = null;
            // Missions sets `aiMode` 0, clears stage flags down to stage 1, selects slot 3 and goes to
            // state 17. Survival and endless go to state 5 through `initGame`, and only survival also
            // selects slot 2.
            if (this.menu.getChoice() == itemMissionsIndex) {
                nextState = (byte) 17;
                mode = (byte) 16;
                this.aiMode = (byte) 0;
                resetStageUnlocks();
                loadSlot(STAGE_PROGRESS_SAVE_KEY);
                setMode((byte) 3, false);
            } else if (this.menu.getChoice() == itemSurvivalIndex) {
                nextState = (byte) 5;
                mode = (byte) 16;
                this.aiMode = (byte) 1;
                initGame();
                loadSlot(GAME_STATE_SAVE_KEY);
                setMode((byte) 3, false);
            } else if (this.menu.getChoice() == itemEndlessIndex) {
                nextState = (byte) 5;
                mode = (byte) 16;
                this.aiMode = (byte) 2;
                initGame();
                setMode((byte) 3, false);
            }
        }
        // Backs out to state 4 while keeping `mode` 16, regardless of any choice made in the same
        // frame.
        if (consumeKey(512)) {
            nextState = (byte) 4;
            mode = (byte) 16;
            setMode((byte) 3, false);
        }
    }

    /*
     * Runs the core of a grid-based game: it resets round state, applies health changes, steers enemy
     * actors toward the menu's focus actor, spawns bullets and particles from fixed pools, and finds
     * paths. updateEnemies first rebuilds pathGrid from walls, tiles, actors, objects and blockers. It
     * then picks a state and target for each active enemy in the current room, and findPath runs a
     * best-first search over that grid, leaving the first step in pathStep. pathGrid, pathNodes and
     * pathStep are shared scratch state, so buildPathGrid must run before findPath, and pathStep must
     * be read before the next findPath call overwrites it. Facings 1, 3, 5 and 7 are the four grid
     * directions: +x, -y, -x and +y.
     */





	/**
	 * Maps slot 0..5 to the value that updateSelectorState copies into playerState.selectedItem; as
	 * filled here each slot maps to its own index.
	 */
	public static final int[] GROUP_IDS =
		{
			0, 1, 2, 3, 4, 5
		};

	/**
	 * Indexed by a unit's kind. findUnitAt skips any kind whose first column is 0, so units of
	 * kinds 0, 1, 3, 7 and 10 are never found on the grid.
	 */
	public static final int[][] layoutTable =
		{
				{
					0, 0
				}
				,
				{
						0, 0
				}
				,
				{
							1, 4
				}
				,
				{
						0, 0
				}
				,
				{
							1, 4
				}
				,
				{
							1, 8
				}
				,
				{
							1, 8
				}
				,
				{
						0, 0
				}
				,
				{
							1, 5
				}
				,
				{
							1, 4
				}
				,
				{
							0, 0
				}
				,
				{
							1, 2
				}
		};












	// two-dimensional direction offsets: (0,-1), (-1,0), (0,1), (1,0)
	/**
	 * Four (dx, dy) unit steps, one along each axis sign.
	 */
	/**
	 * Index 0 is (0,-1), 1 is (-1,0), 2 is (0,1) and 3 is (1,0); findPath pairs them with canMove
	 * facings 3, 5, 7 and 1.
	 */
	public static final int[][] DIRECTION_OFFSETS =
		{
			{
				0, -1
			}
			,
			{
				-1, 0
			}
			,
			{
				0, 1
			}
			,
			{
				1, 0
			}
		};


	void initGame()
	{
		// Any exception below is swallowed, and the steps after the throwing line are skipped.
		try
		{
			levelIndex = 0;
			countdown = 2;
			for (int i = 0; i < 4; i++)
			{
				exitOpen[i] = false;
			}
			// Because of 384, buildPathGrid blocks the focus actor's cell until flags changes.
			flags = 384;
			// These flags are cleared on the playerState that is current before the switch to player
			// below, so playerState must already be set.
			for (int i = 0; i < 6; i++)
			{
				playerState.owned[i] = false;
			}
			playerState.owned[0] = true;
			playerState.owned[5] = true;
			playerState.owned[1] = true;
			player.position = 0;
			player.selectedItem = 0;
			player.currentWeapon = 1;
			player.ammunition[0] = 0;
			player.ammunition[1] = 25;
			player.ammunition[2] = 0;
			player.ammunition[3] = 0;
			player.ammunition[4] = 0;
			player.ammunition[5] = 1;
			playerState = player;
			difficulty = 1;
			playerState.stage = 0;

			lastTouchX = 0;
			lastTouchY = 0;
			fruitIndex = 0;
			shotCount = 0;
			hitCount = 0;
			missCount = 0;
			criticalHitCount = 0;
			attacks = 0;
			aimedShots = 0;
			damageCount = 0;
			wavesSinceAdvance = 0;

			// Runs after all counters are zeroed, so resetState sees a cleared round.
			resetSelection();
			// Last: before the first level is loaded there are no actors yet and this throws.
			resetActors();
		}
		catch (Exception ignored)
		{
		}
	}

	void adjustEnergy(Actor actor, int delta)
	{
		// Actors in state 3 or 4 ignore all health changes.
		if ((actor.action != 3) && (actor.action != 4))
		{
			// delta arrives as an unsigned byte value
			if (delta >= 128)
			{
				// For example, 250 becomes -6 and 10 stays 10.
				delta -= 256;
			}
			int health = actor.health + delta;
			// Pulls most sums into byte range before the cast; for example, 120 + 20 = 140 becomes
			// 125.
			if (health > 128)
			{
				health = 125;
			}
			if (health < -127)
			{
				health = 0;
			}
			actor.health = (byte) health;
			// The stored health ends between 0 and maxHealth, so a heal never exceeds the cap.
			if (actor.health < 0)
			{
				actor.health = 0;
			}
			else if (actor.health > actor.maxHealth)
			{
				actor.health = actor.maxHealth;
			}
			if (actor.health <= 0)
			{
				// State 3 then makes later adjustEnergy calls no-ops for this actor.
				setUnitAction(actor, 3);
			}
			return;
		}
	}

	void updateEnemies()
	{
		if (cameraLocked)
		{
			return;
		}
		// Built once for the whole pass; followPath rebuilds it again for each actor that moves.
		buildPathGrid();

		for (int i = 0; i < 24; i++)
		{
			// The bounds checks on cellX and cellY come before the cellKinds lookup, so out-of-map
			// actors never index it; an actor outside the current room still runs if
			// isRoomIndependent accepts it.
			if ((actors[i].active) && (actors[i].action != 3) && (actors[i].action != 4) && (actors[i].cellX < mapWidth) && (actors[i].cellY < mapHeight)
					&& ((currentRoom == cellKinds[actors[i].cellX][actors[i].cellY]) || (isRoomIndependent(actors[i]))))
			{
				Actor actor = actors[i];
				// Actors in state 14 keep their path but don't advance along it this pass.
				if (actor.action != 14)
				{
					followPath(actor);
				}
				switch (actor.type)
				{
					// Melee chasers: they stand still next to the focus actor and enter state 5
					// after 1400 in state 0.
					case 2:
					case 4:
					{
						if ((actor.action != 5) && (actor.action != 14))
						{
							// Scripted actors ignore the focus actor and only drop to state 0 on
							// reaching their own target.
							if (actor.dormant)
							{
								if ((actor.action != 0) && (actor.cellX == actor.targetX) && (actor.cellY == actor.targetY))
								{
									actor.targetX = -1;
									actor.targetY = -1;
									setUnitAction(actor, 0);
								}
								break;
							}
							// True for an orthogonal neighbour or the same cell, since a distance
							// of 0 also passes the <= 1 tests.
							if ((Math.abs(actor.cellX - playerState.actor.cellX) <= 1 && (actor.cellY == playerState.actor.cellY))
									|| (Math.abs(actor.cellY - playerState.actor.cellY) <= 1 && (actor.cellX == playerState.actor.cellX)))
							{
								setUnitAction(actor, 0);
							}
							else if ((actor.action == 1) && ((actor.targetX < 0) || (actor.targetY < 0)))
							{
								setUnitAction(actor, 0);
								actor.stateTime = startTime;
							}
							else if ((actor.action == 1) && ((actor.targetX != playerState.actor.cellX) || (actor.targetY != playerState.actor.cellY)))
							{
								actor.targetX = playerState.actor.cellX;
								actor.targetY = playerState.actor.cellY;
							}
							if (actor.action == 0)
							{
								faceTowards(actor, playerState.actor.cellX, playerState.actor.cellY);
								if ((Math.abs(actor.cellX - playerState.actor.cellX) <= 1 && (actor.cellY == playerState.actor.cellY))
										|| (Math.abs(actor.cellY - playerState.actor.cellY) <= 1 && (actor.cellX == playerState.actor.cellX)))
								{
									actor.targetX = -1;
									actor.targetY = -1;
									if (startTime - actor.stateTime > 1400L)
									{
										setUnitAction(actor, 5);
										actor.stateTime = startTime;
									}
									break;
								}
								// After 500 idle, an actor sharing its cell with another facing
								// the same way turns by 2, 4 or 6 (results 0 to 2 of nextRandom()
								// % 3 plus 1, times 2) before chasing again.
								if (startTime - actor.stateTime > 500L)
								{
									int other = findOtherActorAt(i, actor.cellX, actor.cellY, false);
									if ((other != -1) && (actors[other].direction == actor.direction))
									{
										actor.direction += ((nextRandom() % 3) + 1) * 2;
									}
									actor.targetX = playerState.actor.cellX;
									actor.targetY = playerState.actor.cellY;
									setUnitAction(actor, 1);
								}
							}
						}
						break;
					}
					case 6:
					{
						// Same logic as types 2 and 4, but with no state 14 guard, and scripted
						// actors are skipped entirely.
						if ((actor.action == 5) || (actor.dormant))
						{
							break;
						}
						if ((Math.abs(actor.cellX - playerState.actor.cellX) <= 1 && (actor.cellY == playerState.actor.cellY))
								|| (Math.abs(actor.cellY - playerState.actor.cellY) <= 1 && (actor.cellX == playerState.actor.cellX)))
						{
							setUnitAction(actor, 0);
						}
						else if ((actor.action == 1) && ((actor.targetX < 0) || (actor.targetY < 0)))
						{
							setUnitAction(actor, 0);
							actor.stateTime = startTime;
						}
						else if ((actor.action == 1) && ((actor.targetX != playerState.actor.cellX) || (actor.targetY != playerState.actor.cellY)))
						{
							actor.targetX = playerState.actor.cellX;
							actor.targetY = playerState.actor.cellY;
						}
						if (actor.action == 0)
						{
							faceTowards(actor, playerState.actor.cellX, playerState.actor.cellY);
							if ((Math.abs(actor.cellX - playerState.actor.cellX) <= 1 && (actor.cellY == playerState.actor.cellY))
									|| (Math.abs(actor.cellY - playerState.actor.cellY) <= 1 && (actor.cellX == playerState.actor.cellX)))
							{
								actor.targetX = -1;
								actor.targetY = -1;
								if (startTime - actor.stateTime > 1400L)
								{
									setUnitAction(actor, 5);
									actor.stateTime = startTime;
								}
								break;
							}
							if (startTime - actor.stateTime > 500L)
							{
								int other = findOtherActorAt(i, actor.cellX, actor.cellY, false);
								if ((other != -1) && (actors[other].direction == actor.direction))
								{
									actor.direction += ((nextRandom() % 3) + 1) * 2;
								}
								actor.targetX = playerState.actor.cellX;
								actor.targetY = playerState.actor.cellY;
								setUnitAction(actor, 1);
							}
						}
						break;
					}
					case 8:
					{
						// Type 8 can strike when adjacent (state 5 or 6) and also fire from
						// exactly two cells away in a straight line while rangedReady is set.
						if ((actor.action != 5) && (actor.action != 6) && (actor.action != 14) && (!actor.dormant))
						{
							if ((Math.abs(actor.cellX - playerState.actor.cellX) <= 1 && (actor.cellY == playerState.actor.cellY))
									|| (Math.abs(actor.cellY - playerState.actor.cellY) <= 1 && (actor.cellX == playerState.actor.cellX)))
							{
								rangedReady = false;
								setUnitAction(actor, 0);
							}
							else if (rangedReady && ((Math.abs(actor.cellX - playerState.actor.cellX) == 2 && (actor.cellY == playerState.actor.cellY))
									|| (Math.abs(actor.cellY - playerState.actor.cellY) == 2 && (actor.cellX == playerState.actor.cellX))))
							{
								setUnitAction(actor, 0);
							}
							else if ((actor.action == 1) && ((actor.targetX < 0) || (actor.targetY < 0)))
							{
								setUnitAction(actor, 0);
								actor.stateTime = startTime;
							}
							else if ((actor.action == 1) && ((actor.targetX != playerState.actor.cellX) || (actor.targetY != playerState.actor.cellY)))
							{
								actor.targetX = playerState.actor.cellX;
								actor.targetY = playerState.actor.cellY;
							}
							if (actor.action == 0)
							{
								faceTowards(actor, playerState.actor.cellX, playerState.actor.cellY);
								if ((Math.abs(actor.cellX - playerState.actor.cellX) <= 1 && (actor.cellY == playerState.actor.cellY))
										|| (Math.abs(actor.cellY - playerState.actor.cellY) <= 1 && (actor.cellX == playerState.actor.cellX)))
								{
									actor.targetX = -1;
									actor.targetY = -1;
									// Adjacent for more than 1000: a 40% roll picks state 6,
									// otherwise state 5; stateTime is not reset here.
									if (startTime - actor.stateTime > 1000L)
									{
										if (nextRandom() % 100 < 40)
										{
											setUnitAction(actor, 6);
										}
										else
										{
											setUnitAction(actor, 5);
										}
									}
								}
								else if (rangedReady && ((Math.abs(actor.cellX - playerState.actor.cellX) == 2 && (actor.cellY == playerState.actor.cellY))
										|| (Math.abs(actor.cellY - playerState.actor.cellY) == 2 && (actor.cellX == playerState.actor.cellX))))
								{
									actor.targetX = -1;
									actor.targetY = -1;
									if (startTime - actor.stateTime > 1000L)
									{
										setUnitAction(actor, 6);
										rangedReady = false;
									}
								}
								else if (startTime - actor.stateTime > 1400L)
								{
									int other = findOtherActorAt(i, actor.cellX, actor.cellY, false);
									if ((other != -1) && (actors[other].direction == actor.direction))
									{
										actor.direction += ((nextRandom() % 3) + 1) * 2;
									}
									actor.targetX = playerState.actor.cellX;
									actor.targetY = playerState.actor.cellY;
									setUnitAction(actor, 1);
									if (nextRandom() % 100 < 25)
									{
										rangedReady = true;
									}
								}
							}
							// In flags 901 a chasing actor standing on bonusTileX, bonusTileY enters
							// state 2 only when the roll is 41 to 79 and more than 2000 have
							// passed since lastSkillTime.
							if ((actor.action == 1) && (flags == 901) && (bonusTileX == actor.cellX) && (bonusTileY == actor.cellY))
							{
								int roll = nextRandom() % 100;
								if (roll < 40 || roll <= 40 || roll >= 80 || startTime - lastSkillTime <= 2000L)
								{
									break;
								}
								setUnitAction(actor, 2);
								lastSkillTime = startTime;
							}
						}
						break;
					}
					default:
					{
						break;
					}
				}
				// Types 0 and 1 without a target skip to the next actor; every other path follower
				// is re-pointed at the first step toward its target.
				if (actor.cycleDone)
				{
					switch (actor.type)
					{
						case 0:
						case 1:
						{
							if ((actor.targetX >= 0) && (actor.targetY >= 0))
							{
								break;
							}
							continue;
						}
						default:
						{
							break;
						}
					}
					if (((actor.cellX != actor.targetX) || (actor.cellY != actor.targetY)) && (actor.targetX >= 0) && (actor.targetY >= 0))
					{
						findPath(actor.cellX, actor.cellY, actor.targetX, actor.targetY);
						if (pathStep != null)
						{
							faceTowards(actor, pathStep.x, pathStep.y);
						}
					}
				}
			}
		}
	}

	int spawnBullet(int kind, int cellX, int cellY, int destCellX, int destCellY, byte owner)
	{
		int index;
		// Takes the first inactive slot; when all 10 are active, index ends at 10.
		for (index = 0; (index < 10) && (bullets[index].active); index++)
		{
		}
		// With a full pool, nothing is set and 10 is returned, so callers must check the result
		// against the pool size.
		if ((index >= 0) && (index < 10))
		{
			bullets[index].active = true;
			bullets[index].mode = (byte) kind;
			bullets[index].effect.active = false;
			bullets[index].effect.visible = true;
			bullets[index].effect.posX = 0;
			bullets[index].effect.posY = 0;
			bullets[index].effect.height = 0;
			bullets[index].effect.frame = 0;
			bullets[index].effect.time = 0;
			bullets[index].spawnTime = startTime;
			bullets[index].owner = owner;
			bullets[index].destCellX = destCellX;
			bullets[index].destCellY = destCellY;
			switch (kind)
			{
				case 4:
				{
					bullets[index].effect.cellX = (byte) cellX;
					bullets[index].effect.cellY = (byte) cellY;
					// The start is the cell's screen position plus (18, 9), then shifted by the
					// focus actor's facing, not the owner's; for example, facing 2 adds (40, -20).
					bullets[index].posX = (short) (tileToScreenX(cellX, cellY) + 18);
					bullets[index].posY = (short) (tileToScreenY(cellX, cellY) + 9);
					// start offset depends on the direction the focused actor faces
					if (playerState.actor.direction == 0)
					{
						bullets[index].posY += 12;
						break;
					}
					if (playerState.actor.direction == 4)
					{
						bullets[index].posY -= 24;
						break;
					}
					if (playerState.actor.direction == 2)
					{
						bullets[index].posX += 40;
						bullets[index].posY -= 20;
						break;
					}
					if (playerState.actor.direction == 6)
					{
						bullets[index].posX -= 40;
						bullets[index].posY -= 20;
						break;
					}
					if (playerState.actor.direction == 1)
					{
						bullets[index].posX += 24;
						bullets[index].posY += 4;
						break;
					}
					if (playerState.actor.direction == 7)
					{
						bullets[index].posX -= 48;
						bullets[index].posY += 4;
						break;
					}
					if (playerState.actor.direction == 3)
					{
						bullets[index].posX += 32;
						bullets[index].posY -= 32;
						break;
					}
					if (playerState.actor.direction == 5)
					{
						bullets[index].posX -= 32;
						bullets[index].posY -= 32;
					}
					break;
				}
				default:
				{
					break;
				}
			}
			switch (kind)
			{
				case 4:
				{
					bullets[index].destX = (short) (tileToScreenX(destCellX, destCellY) + 18);
					bullets[index].destY = (short) (tileToScreenY(destCellX, destCellY) + 9);
					// distance is integerSqrt of dx² + dy² built with square; for dx 30 and dy 40 the
					// argument is 2500.
					bullets[index].distance = (short) integerSqrt(square(bullets[index].destX - bullets[index].posX) + square(bullets[index].destY - bullets[index].posY));
					bullets[index].effect.active = true;
					bullets[index].effect.kind = 2;
					break;
				}
				default:
				{
					// For every kind but 4, the destination equals the start position and the
					// marker stays inactive.
					bullets[index].destX = bullets[index].posX;
					bullets[index].destY = bullets[index].posY;
					break;
				}
			}
			return index;
		}
		return index;
	}

	int spawnEffect(int kind, int cellX, int cellY, int offsetX, int offsetY)
	{
		int index;
		// Returns 5 and changes nothing when all particles are active.
		for (index = 0; (index < 5) && (effects[index].active); index++)
		{
		}
		if (index >= 5)
		{
			return index;
		}
		effects[index].active = true;
		effects[index].visible = true;
		effects[index].posX = (short) (tileToScreenX(cellX, cellY) + offsetX);
		effects[index].posY = (short) (tileToScreenY(cellX, cellY) + offsetY);
		effects[index].height = 0;
		effects[index].kind = (byte) kind;
		effects[index].frame = 0;
		effects[index].time = 0;
		effects[index].cellX = (byte) cellX;
		effects[index].cellY = (byte) cellY;
		return index;
	}

	void faceTowards(Actor actor, int x, int y)
	{
		int dx = actor.cellX - x;
		int dy = actor.cellY - y;
		// Ties go to the horizontal axis, and the same cell gives facing 1; for example, an actor
		// at (3,3) facing (5,4) gets dx -2, dy -1, so facing 1.
		if (Math.abs(dy) <= Math.abs(dx))
		{
			if (dx <= 0)
			{
				setUnitFrame(actor, 1);
			}
			else
			{
				setUnitFrame(actor, 5);
			}
		}
		else if (dy <= 0)
		{
			setUnitFrame(actor, 7);
		}
		else
		{
			setUnitFrame(actor, 3);
		}
	}

	void followPath(Actor actor)
	{
		// Does nothing without a target; a reached target is also left alone.
		if ((actor.targetX != -1) && (actor.targetY != -1))
		{
			if ((!isPassable(actor)) && ((actor.cellX != actor.targetX) || (actor.cellY != actor.targetY)))
			{
				// Rebuilds the whole grid for each moving actor, so the path reflects actors that
				// already moved this pass.
				buildPathGrid();
				moveTo(actor, actor.targetX, actor.targetY);
			}
			return;
		}
	}

	boolean isFacing(Actor actor, int x, int y)
	{
		int dx = actor.cellX - x;
		int dy = actor.cellY - y;
		// Only orthogonal neighbours can be faced; a diagonal cell or the actor's own cell gives
		// false.
		if ((Math.abs(dx) == 0 && Math.abs(dy) == 1) || (Math.abs(dx) == 1 && Math.abs(dy) == 0))
		{
			if (Math.abs(dy) <= Math.abs(dx))
			{
				if (dx <= 0)
				{
					if (actor.direction == 1)
					{
						return true;
					}
				}
				else if (actor.direction == 5)
				{
					return true;
				}
			}
			else if (dy <= 0)
			{
				if (actor.direction == 7)
				{
					return true;
				}
			}
			else if (actor.direction == 3)
			{
				return true;
			}
			return false;
		}
		return false;
	}

	void moveTo(Actor actor, int x, int y)
	{
		if ((actor.cellX == x) && (actor.cellY == y))
		{
			return;
		}
		// The target is stored even when no path exists; the state changes to 1 only when findPath
		// gives a first step.
		actor.targetX = (byte) x;
		actor.targetY = (byte) y;
		findPath(actor.cellX, actor.cellY, actor.targetX, actor.targetY);
		if (pathStep != null)
		{
			faceTowards(actor, pathStep.x, pathStep.y);
			setUnitAction(actor, 1);
		}
	}

	// Fills pathGrid: bit 1 and bit 0 mark walls, 0xf0 marks a blocked cell.
	void buildPathGrid()
	{
		// Each cell starts from 0 and gets bit 2 for a horizontal wall, bit 1 for a vertical wall
		// and the high nibble when impassable.
		for (int x = 0; x < mapWidth; x++)
		{
			for (int y = 0; y < mapHeight; y++)
			{
				pathGrid[x][y] = 0;
				if (horizontalWalls[x][y] != -1)
				{
					pathGrid[x][y] |= 2;
				}
				if (lowerIds[x][y] != -1)
				{
					pathGrid[x][y] |= 1;
				}
				if (tileTypes[x][y] == 127)
				{
					pathGrid[x][y] |= 0xf0;
				}
			}
		}
		for (int i = 0; i < 24; i++)
		{
			if ((actors[i] != playerState.actor) && (actors[i].active))
			{
				// Actors in state 3 or 4: type 5 leaves nothing, types 7, 3 and 9 block their cell
				// (type 7 also the cell above), and type 10 blocks a ten-cell shape up to four
				// rows above, needing cellX >= 1 and cellY >= 4; other types block nothing.
				if ((actors[i].action == 3) || (actors[i].action == 4))
				{
					if (actors[i].type == 5)
					{
						continue;
					}
					if (actors[i].type == 7)
					{
						pathGrid[actors[i].cellX][actors[i].cellY] |= 0xf0;
						pathGrid[actors[i].cellX][actors[i].cellY - 1] |= 0xf0;
						continue;
					}
					if ((actors[i].type == 3) || (actors[i].type == 9))
					{
						pathGrid[actors[i].cellX][actors[i].cellY] |= 0xf0;
						continue;
					}
					if (actors[i].type != 10)
					{
						continue;
					}
					pathGrid[actors[i].cellX][actors[i].cellY] |= 0xf0;
					pathGrid[actors[i].cellX][actors[i].cellY - 1] |= 0xf0;
					pathGrid[actors[i].cellX - 1][actors[i].cellY - 1] |= 0xf0;
					pathGrid[actors[i].cellX + 1][actors[i].cellY - 1] |= 0xf0;
					pathGrid[actors[i].cellX][actors[i].cellY - 2] |= 0xf0;
					pathGrid[actors[i].cellX - 1][actors[i].cellY - 2] |= 0xf0;
					pathGrid[actors[i].cellX][actors[i].cellY - 3] |= 0xf0;
					pathGrid[actors[i].cellX - 1][actors[i].cellY - 3] |= 0xf0;
					pathGrid[actors[i].cellX][actors[i].cellY - 4] |= 0xf0;
					pathGrid[actors[i].cellX - 1][actors[i].cellY - 4] |= 0xf0;
				}
				// Every other active actor, apart from the focus actor, blocks its own cell.
				if ((actors[i].type != 0) && (actors[i].type != 1) && (actors[i].type != 3))
				{
					pathGrid[actors[i].cellX][actors[i].cellY] |= 0xf0;
				}
				else
				{
					pathGrid[actors[i].cellX][actors[i].cellY] |= 0xf0;
				}
			}
		}
		for (int i = 0; i < entityCount; i++)
		{
			if (entities[i].solid)
			{
				byte type = entities[i].type;
				if (entityTypes[type][7] != 0)
				{
					// Whole-cell objects block a width-by-height rectangle starting at their cell;
					// rotation swaps the column 4 and column 5 extents.
					if (entityTypes[type][6] == 0)
					{
						if (!entities[i].rotated)
						{
							for (int dx = 0; dx < entityTypes[type][4]; dx++)
							{
								for (int dy = 0; dy < entityTypes[type][5]; dy++)
								{
									pathGrid[entities[i].col + dx][entities[i].row + dy] |= 0xf0;
								}
							}
						}
						else
						{
							for (int dx = 0; dx < entityTypes[type][5]; dx++)
							{
								for (int dy = 0; dy < entityTypes[type][4]; dy++)
								{
									pathGrid[entities[i].col + dx][entities[i].row + dy] |= 0xf0;
								}
							}
						}
					}
					else if (!entities[i].rotated)
					{
						// Edge objects add wall bits instead: unrotated ones set bit 2 down a
						// column, rotated ones set bit 1 along a row, and both are skipped on the
						// map's first column or row.
						if (entities[i].col != 0)
						{
							for (int dy = 0; dy < entityTypes[type][5]; dy++)
							{
								pathGrid[entities[i].col][entities[i].row + dy] |= 2;
							}
						}
					}
					else if (entities[i].row != 0)
					{
						for (int dx = 0; dx < entityTypes[type][5]; dx++)
						{
							pathGrid[entities[i].col + dx][entities[i].row] |= 1;
						}
					}
				}
			}
		}
		if (medkitMarker.solid)
		{
			pathGrid[medkitMarker.col][medkitMarker.row] |= 0xf0;
		}
		if (ammoMarker.solid)
		{
			pathGrid[ammoMarker.col][ammoMarker.row] |= 0xf0;
		}
		if (weaponMarker.solid)
		{
			pathGrid[weaponMarker.col][weaponMarker.row] |= 0xf0;
		}
		if (flags == 384)
		{
			pathGrid[playerState.actor.cellX][playerState.actor.cellY] |= 0xf0;
		}
		else
		{
			pathGrid[playerState.actor.cellX][playerState.actor.cellY] |= 0;
		}
	}

	LinkedNode removeNode(LinkedNode list, LinkedNode node)
	{
		// Returns the new head; if node is not in the list, the list comes back unchanged.
		if (list == node)
		{
			LinkedNode rest = node.next;
			node.next = null;
			return rest;
		}
		LinkedNode current = list;
		while (current.next != null)
		{
			if (current.next != node)
			{
				current = current.next;
				continue;
			}
			if (node.next == null)
			{
				current.next = null;
			}
			else
			{
				current.next = node.next;
				node.next = null;
			}
			break;
		}
		return list;
	}

	LinkedNode pushNode(LinkedNode list, LinkedNode node)
	{
		// Prepends in constant time, so the newest node is always the head.
		node.next = list;
		return node;
	}

	// Searches a path over pathGrid; pathStep becomes the first step after the start, or null.
	void findPath(int fromX, int fromY, int toX, int toY)
	{
		// Indices match DIRECTION_OFFSETS, so canGo[dir] permits the neighbour at that offset.
		boolean[] canGo = new boolean[4];
		LinkedNode emptyList = null;
		LinkedNode closed = null;
		int used = 0;
		LinkedNode start = pathNodes[used++];
		start.x = (byte) fromX;
		start.y = (byte) fromY;
		start.cost = 0;
		// Manhattan distance; it reaches 0 only on the goal cell.
		start.heuristic = (byte) (Math.abs(start.x - toX) + Math.abs(start.y - toY));
		start.next = null;
		start.parent = null;
		LinkedNode best = start;
		if ((fromX == toX) && (fromY == toY))
		{
			pathStep = start;
			return;
		}
		// The blocking bits of the start and goal cells are cleared so the search can leave an
		// occupied start and enter an occupied goal; both cells are restored before return.
		byte fromCell = pathGrid[fromX][fromY];
		byte toCell = pathGrid[toX][toY];
		if (pathGrid[toX][toY] == 240)
		{
			pathStep = null;
			return;
		}
		pathGrid[fromX][fromY] &= 0xf;
		pathGrid[toX][toY] &= 0xf;
		LinkedNode open = pushNode(emptyList, start);
		search: while (true)
		{
			// Picks the open node with the lowest cost plus heuristic; on a tie the earlier node
			// in the list, which is the more recently pushed one, wins.
			LinkedNode scan = open;
			LinkedNode current = scan;
			if (scan == null)
			{
				break;
			}
			while (scan.next != null)
			{
				scan = scan.next;
				if ((scan.cost + scan.heuristic) < (current.cost + current.heuristic))
				{
					current = scan;
				}
			}
			// best tracks the node closest to the goal, so an unreachable goal still gives a
			// partial path toward it.
			if (current.heuristic < best.heuristic)
			{
				best = current;
			}
			if (best.heuristic == 0)
			{
				break;
			}
			canGo[0] = canMove(current.x, current.y, 3, false);
			canGo[1] = canMove(current.x, current.y, 5, false);
			canGo[2] = canMove(current.x, current.y, 7, false);
			canGo[3] = canMove(current.x, current.y, 1, false);
			// Neighbours already in the open or closed list are skipped, and their costs are never
			// updated.
			for (LinkedNode node = open; node != null; node = node.next)
			{
				for (int dir = 0; dir < 4; dir++)
				{
					if ((node.x == current.x + DIRECTION_OFFSETS[dir][0]) && (node.y == current.y + DIRECTION_OFFSETS[dir][1]))
					{
						canGo[dir] = false;
					}
				}
			}
			for (LinkedNode node = closed; node != null; node = node.next)
			{
				for (int dir = 0; dir < 4; dir++)
				{
					if ((node.x == current.x + DIRECTION_OFFSETS[dir][0]) && (node.y == current.y + DIRECTION_OFFSETS[dir][1]))
					{
						canGo[dir] = false;
					}
				}
			}
			// A random first direction varies the push order, which changes tie-breaking between
			// equal-cost paths.
			int dir = nextRandom() % 4;
			int tried = 0;
			while (true)
			{
				if (tried < 4)
				{
					if (!canGo[dir])
					{
						dir = (dir + 1) % 4;
						tried++;
						continue;
					}
					// Once all 150 pool nodes are used, the current node is closed and the search
					// stops with the best node so far.
					if (used != 150)
					{
						LinkedNode node = pathNodes[used++];
						node.x = (byte) (current.x + DIRECTION_OFFSETS[dir][0]);
						node.y = (byte) (current.y + DIRECTION_OFFSETS[dir][1]);
						node.cost = (byte) (current.cost + 1);
						node.heuristic = (byte) (Math.abs(node.x - toX) + Math.abs(node.y - toY));
						node.next = null;
						node.parent = current;
						open = pushNode(open, node);
						dir = (dir + 1) % 4;
						tried++;
						continue;
					}
				}
				// After up to four neighbours have been pushed, the expanded node moves from open
				// to closed.
				open = removeNode(open, current);
				closed = pushNode(closed, current);
				if (used == 150)
				{
					break;
				}
				continue search;
			}
			break;
		}
		// Walks parent links from best back to the start, relinking them start-first through next;
		// for start (2,2) and goal (4,2) in an open row, the chain is (2,2), (3,2), (4,2), so
		// pathStep is (3,2).
		LinkedNode reversed = null;
		for (; best != null; best = best.parent)
		{
			best.next = reversed;
			reversed = best;
		}
		pathGrid[fromX][fromY] = fromCell;
		pathGrid[toX][toY] = toCell;
		// Null when best is the start itself, meaning no neighbour got closer to the goal.
		pathStep = reversed.next;
	}


    /*
     * Advances the per-tick animation of 24 actors, 5 particles and 10 bullets. When an actor finishes
     * an animation cycle, the code may move it one grid cell and then picks its next action from its
     * type. Movement uses canMove for walls and map edges, and findObstacle/findOtherActorAt for occupied
     * cells. A step between layers is also checked by moveActor against the door arrays and the
     * blocking entities that findTrigger returns. When an action finishes or is interrupted,
     * updateSelectorState may set phase to 900 and pass the controller's slot through
     * selectWeapon/equipWeapon into the main controller's marker.
     */
    // Game screen logic: unit animation and movement, passability checks, door triggers,
    // the selector update and the reactions of units next to the controlled one.


	



	
	

	
	
	
	

   
    
	
	

	
	
	
		
	
	
	/**
	 * animTime is the 16-bit fixed-point progress through the current cycle, and the frame is
	 * animTime times the frame count, shifted right by 16. For example, with 4 frames, animTime
	 * 32768 gives (32768*4)>>16 = frame 2.
	 */
	void updateAnimations() {
		if (cameraLocked)
			return;
		for (int n = 0; n < 24; n++) {
			if(!actors[n].active||actors[n].paused)continue;
			// Actors standing in a room other than currentRoom stay frozen, except the types
			// that isRoomIndependent accepts.
			if (currentRoom != cellKinds[actors[n].cellX][actors[n].cellY] && !isRoomIndependent(actors[n]))
				continue;
			actors[n].cycleDone = false;


			// Column 1 of unitActions is the rate. A zero rate means the action never advances and
			// never completes a cycle.
			if (SpriteTables.unitActions[actors[n].type][(actors[n].action)][1] != 0) {

				// For type 5 units, certain frames of actions 1 and 2 set bonusTimer to 100.
				// During action 6, frames 4 to 7 each move the unit one cell. The prevFrame check
				// makes that one step per frame change, not one per tick.
				if (actors[n].type == 5) {
					if (actors[n].action == 1) {
						if (actors[n].frame == 2||actors[n].frame==5)
							bonusTimer = 100;

					} else if (actors[n].action == 2) {
						if (actors[n].frame == 0||actors[n].frame==3)
							bonusTimer = 100;
					}else if((actors[n].action == 6)&&actors[n].frame>3&&actors[n].frame<8&&actors[n].prevFrame!=actors[n].frame&&canMove(	actors[n].cellX, actors[n].cellY,
							actors[n].direction, true))moveActor(actors[n],actors[n].direction);
				}

				actors[n].animTime += scaleByDistance((SpriteTables.unitActions[actors[n].type][(actors[n].action)][1] * actors[n].speed * 256), (SpriteTables.unitActions[actors[n].type][(actors[n].action)][0]));

				// A cycle ends at 65534. The reset to 0 plus cycleDone marks the finished cycle
				// for this tick only.
				if (actors[n].animTime >= 65534) {

					actors[n].animTime = 0;

					actors[n].cycleDone = true;

					// A finished cycle steps only when column 2 equals the frame count. If another
					// actor (index 2 to 23) is ahead, types 8 and 11 still move and every other
					// type goes idle. With the way clear, types 0 to 4 and 6 check only whether
					// the main unit blocks them; all other types just move.
					if (SpriteTables.unitActions[actors[n].type][(actors[n].action)][2] == SpriteTables.unitActions[actors[n].type][(actors[n].action)][0])
						if ((findObstacle(n, actors[n].cellX, actors[n].cellY,actors[n].direction,false)) != -1) {
							if (actors[n].type != 11&&actors[n].type!=8) {
								setUnitAction(actors[n], 0);
							}
							else{
								moveActor(actors[n],actors[n].direction);
							}
						} else if(( actors[n].type != 2) &&( actors[n].type != 4) &&( actors[n].type != 6)&&(actors[n].type !=0)&&(actors[n].type !=1)&&(actors[n].type !=3)){

							moveActor(actors[n],actors[n].direction);

						} else if ((findObstacle(n, actors[n].cellX, actors[n].cellY,actors[n].direction,true)) != -1) {

							setUnitAction(actors[n], 0);

						}else moveActor(actors[n],actors[n].direction);


					// Clearing the target to -1,-1 makes isAtTarget treat the unit as arrived from
					// then on.
					if (isAtTarget(actors[n])) {
						actors[n].targetX = -1;
						actors[n].targetY = -1;
					}


					switch (actors[n].type) {
					case 0:
					case 1:
						switch (actors[n].action) {
						case 5:
						case 6:
						case 7:
							setUnitAction(actors[n], 0);
							updateSelectorState();
							break;
						// Pending turn flags act on the controller's unit, in priority right,
						// left, then back, offsetting its direction by +2, -2 or +4. Only the
						// first flag set is used and cleared per cycle; with none set, the unit
						// keeps walking until it reaches its target.
						case 1:
 						case 12:
						case 13:
							if (playerState.turnRight) {
								setUnitFrame(playerState.actor, playerState.actor.direction  + 2);
								setUnitAction(playerState.actor, 0);
								playerState.turnRight = false;
							} else if (playerState.turnLeft) {
								setUnitFrame(playerState.actor, playerState.actor.direction  - 2);
								setUnitAction(playerState.actor, 0);
								playerState.turnLeft = false;
							} else if (playerState.turnBack) {
								setUnitFrame(playerState.actor, playerState.actor.direction  + 4);
								setUnitAction(playerState.actor, 0);
								playerState.turnBack = false;
							} else if (isAtTarget(actors[n])) {
								setUnitAction(actors[n], 0);
							}else
								setUnitAction(actors[n], 1);
							
							break;
						case 3:
							// Any phase with bit 0x200 set jumps to 900. For example, 646 contains
							// 512, so it becomes 900.
							if((flags&0x200)!=0)flags=900;
							setUnitAction(actors[n], 4);
							break;
						case 4:
  							// aiMode 0 leads to sub-state 20 and aiMode 2 to sub-state 22.
  							// aiMode 1 uses up a retry and resets the wave, reaching sub-state 22
  							// with exitRequested set only when countdown drops below zero, as
  							// when 0 becomes -1.
  							switch(aiMode){
  							case 0:

  								nextState=20;
  								mode=5;
  								stopSound();
  								setMode((byte)3,false);
  								break;
    							case 1:
 								countdown--;
 								if(
 										countdown<0){
  	  								nextState=22;
  	  								mode=5;
  	  								stopSound();
  	  								exitRequested=true;
  	  								setMode((byte)3,false);
  								}
  								else resetWave(true);

  								break;
  							case 2:
  	  								nextState=22;
  	  								mode=5;
  	  								stopSound();
  	  								setMode((byte)3,false);
  	  								break;
  							
  							}
  							
 							// Returning here skips the rest of the actors, all particles and all
 							// bullets for this tick.
 							return;
						default:
							// An action begun in this same tick, as stamped at the end of the
							// loop, is kept rather than reset to idle.
							if (actors[n].lastMoveTime != startTime) {
								setUnitAction(actors[n], 0);
							}
							break;
						}
						break;


					// Actions 5 and 14 go idle and actions 3 and 4 settle into 4, both refreshing
					// the selector. Action 0 is left alone, action 1 walks on until the target is
					// reached, and any other action goes back to walking.
					case 2:
					case 4:
						switch (actors[n].action) {
						case 5:
						case 14:
							setUnitAction(actors[n], 0);
							updateSelectorState();
							break;
						case 3:
						case 4:
							setUnitAction(actors[n], 4);
							updateSelectorState();
							break;
						case 0:
							
							break;
						case 1:
							if(!isAtTarget(actors[n]))setUnitAction(actors[n], 1);
							else setUnitAction(actors[n], 0);
							break;
						default:
							setUnitAction(actors[n], 1);

							break;
						}
						break;
					// Same table as types 2 and 4, except that action 2 also returns to idle.
					case 5:
					case 6:
					case 8:
						switch (actors[n].action) {
						case 2:
						case 5:
						case 6:
						case 14:
							setUnitAction(actors[n], 0);
							updateSelectorState();
							break;
						case 3:
						case 4:
							setUnitAction(actors[n], 4);
							updateSelectorState();
							break;
						case 0:
							
							break;
						case 1:
							if(!isAtTarget(actors[n]))setUnitAction(actors[n], 1);
							else setUnitAction(actors[n], 0);
							break;
						default:
							setUnitAction(actors[n], 1);

							break;
						}
						break;
					}


				}

				// Stamps the tick for actions whose column 2 is nonzero. On this tick, isAtTarget
				// returns false and the default branch keeps the action.
				if (SpriteTables.unitActions[actors[n].type][ (actors[n].action)][2] != 0)actors[n].lastMoveTime=startTime;

				actors[n].prevFrame=actors[n].frame;
				// The frame is recomputed after any reset, so a finished cycle shows frame 0.
				actors[n].frame = (byte) (((actors[n].animTime) * SpriteTables.unitActions[actors[n].type][ (actors[n].action)][0]) >> 16);

			}
		}

		// Particles play once and then deactivate.
		for (int n = 0; n < 5; n++) {

			if (effects[n].active && !effects[n].paused) {



				effects[n].time += scaleByDistance((SpriteTables.effectAnimations[effects[n].kind][1] * 256) , (SpriteTables.effectAnimations[effects[n].kind][0]));

				effects[n].frame = (byte) (((effects[n].time) * SpriteTables.effectAnimations[effects[n].kind][0]) >> 16);

				if (effects[n].time >= 65534) {

					effects[n].active = false;
					// A finished effect is no longer drawn either.
					effects[n].visible = false;

				}

			}
		}
		// Bullets are not advanced while phase is 646 or 647. Their effect loops back to time 0
		// instead of ending.
		if(flags!=646&&flags!=647)for (int n = 0; n < 10; n++) {

			if (bullets[n].active && !bullets[n].effect.paused) {



				bullets[n].effect.time += scaleByDistance((SpriteTables.effectAnimations[bullets[n].effect.kind][1] * 256) , (SpriteTables.effectAnimations[bullets[n].effect.kind][0]));

				bullets[n].effect.frame = (byte) (((bullets[n].effect.time) * SpriteTables.effectAnimations[bullets[n].effect.kind][0]) >> 16);

				if (bullets[n].effect.time >= 65534) {

					bullets[n].effect.time = 0;
					bullets[n].effect.frame = 0;

				}

			}
		}
		
	}
	
	/**
	 * Directions 1, 3, 5 and 7 mean +x, -y, -x and +y; any other direction passes unchecked. Edge
	 * tests come first in each condition, so the neighbour index never leaves the map.
	 */
	boolean canMove(int x, int y,int dir,boolean sameLayer) {

		switch ((dir)) {

		case 1:

			// Moving +x from (3,2) is refused if cell (4,2) has a high-nibble bit or 0x2, or if
			// (3,2) has 0x08.
			if (x == mapWidth-1||(pathGrid[(x) + 1][(y)] & 0xf0) != 0||(pathGrid[(x)][(y)] & 0x08) != 0||(pathGrid[(x) + 1][(y)] & 0x2) != 0
					||(sameLayer&&currentRoom != cellKinds[x+1][y])) {								
				return false;

			}
			break;
			
		case 3:

			if (y == 0||(pathGrid[(x)][(y) - 1] & 0xf0) != 0||(pathGrid[(x)][(y)] & 0x01) != 0||(pathGrid[(x)][(y) - 1] & 0x04) != 0
					||(sameLayer&&currentRoom != cellKinds[x][y-1])) {	



				return false;

			}
			break;
			
		case 5:

			if (x == 0||(pathGrid[(x) - 1][(y)] & 0xf0) != 0||(pathGrid[(x)][(y)] & 0x2) != 0||(pathGrid[(x) - 1][(y)] & 0x08) != 0
					||(sameLayer&&currentRoom != cellKinds[x-1][y])) {								
				return false;

			}
			break;
			
		case 7:

			if (y == mapHeight-1||(pathGrid[(x)][(y) + 1] & 0xf0) != 0||(pathGrid[(x)][(y)] & 0x4) != 0||(pathGrid[(x)][(y) + 1] & 0x1) != 0
					||(sameLayer&&currentRoom != cellKinds[x][y+1])) {	



				return false;

			}
			break;
		}
		return true;
	}


	/**
	 * Returns -1 for any direction other than 1, 3, 5 or 7; otherwise looks at the adjacent cell.
	 */
	int findObstacle(int self, int x, int y,int dir,boolean mainOnly) {

		if (dir ==1)x += 1;

		else if (dir == 7)y += 1;

		else if (dir == 5)x -= 1;

		else if (dir == 3)y -= 1;
		else return -1;
		
		return findOtherActorAt( self, x, y, mainOnly);
	}


	/**
	 * With mainOnly set, returns 1 as a flag, not an actor index, when the active main unit stands
	 * on the cell. Otherwise returns the first actor from 2 to 23 found there, ignoring self and
	 * actors in actions 3 or 4.
	 */
	int findOtherActorAt(int self, int x, int y,boolean mainOnly){



		if(mainOnly){

			if (player.actor.cellX == x&&player.actor.cellY == y&&player.actor.active)return 1;

			else return -1;
		}
		for (int n = 2; n < 24; n++) {

			if (n != self&&actors[n].active&&actors[n].action!=3&&actors[n].action!=4&&actors[n].cellX == x&&actors[n].cellY == y) {

				return n;
			}
		}

		return -1;
	}

	/**
	 * Walls are not checked here. Only a step onto a different cellKinds value is tested against
	 * doors and entities. The target is indexed without bounds checks, so it must lie inside the
	 * map.
	 */
	void moveActor(Actor unit,int dir){
		byte x,y;
		short[][] doors;
		boolean vertical;
		if (dir ==1){
			x = (byte) (unit.cellX + 1);
			y=unit.cellY;
			vertical=false;
			doors=horizontalWalls;
			}
			else	if (dir ==7){
			x=unit.cellX;
			y=(byte) (unit.cellY + 1);
			vertical=true;
			doors=lowerIds;
			}
			else	if (dir ==5){
			x = (byte) (unit.cellX - 1);
			y=unit.cellY;
			vertical=false;
			doors=horizontalWalls;
			}
			else	if (dir ==3){
			x=unit.cellX;
			y=(byte) (unit.cellY - 1);
			vertical=true;
			doors=lowerIds;
			}
			else return;
			// crossing into another layer needs an open passage
			if (cellKinds[unit.cellX][unit.cellY] != cellKinds[x][y]){
		// Using the larger coordinates means that stepping between x=3 and x=4 reads doors[4][y]
		// in both directions.
		if (!ignoreDoors && doors[Math.max(unit.cellX, x)][Math.max(unit
				.cellY, y)] != -1)
			return;
		// An oriented blocking entity stops the move only when its axis matches the direction of
		// the move; an unoriented one always stops it.
		int trigger=findTrigger(x , y,dir);
		if(trigger!=-1){
			Entity entity=entities[trigger];
		if (entity.visible) {

			if (entity.rotated == vertical&&entity.solid)return;
		} else {

			if (entity.solid) return;

		}
			}
			}
			unit.cellX = x;
			unit.cellY = y;

	}
	/**
	 * Only blocking, enabled entities count. Columns 4 and 5 of entityTypes give the area extents
	 * and are swapped for vertical entities. Column 6 at zero matches from any direction.
	 * Otherwise only moves along the entity's axis match, and for directions 3 and 5 the cell
	 * being left (y+1 or x+1) is tested. The first match wins.
	 */
	int findTrigger(int x,int y,int dir){
		for (int n = 0; n < entityCount; n++) {

			if (entities[n].solid&&entities[n].flipped) {
				byte def=entities[n].type;
				if(entityTypes[def][6]==0){
					if(entities[n].rotated){
						if((containsPoint(x, y, entities[n].col,entities[n].row,(entityTypes[def][5]),(entityTypes[def][4]))))return n;
					}
					else{


						if((containsPoint(x, y, entities[n].col,entities[n].row,(entityTypes[def][4]),(entityTypes[def][5]))))return n;
					}
				}
				else if(dir==1){
					if(!entities[n].rotated&&(containsPoint(x, y, entities[n].col,entities[n].row,(entityTypes[def][4]),(entityTypes[def][5]))))return n;
				}
				else if(dir==7){
					if(entities[n].rotated&&(containsPoint(x, y, entities[n].col,entities[n].row,(entityTypes[def][5]),(entityTypes[def][4]))))return n;
				}
				else if(dir==3){
					if(entities[n].rotated&&(containsPoint(x, y+1, entities[n].col,entities[n].row,(entityTypes[def][5]),(entityTypes[def][4]))))return n;
				}
				else if(dir==5){
					if(!entities[n].rotated&&(containsPoint(x+1, y, entities[n].col,entities[n].row,(entityTypes[def][4]),(entityTypes[def][5]))))return n;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns false on the tick an action started. With no target set (negative coordinates), the
	 * unit counts as arrived.
	 */
	boolean isAtTarget(Actor unit) {
		if (unit.lastMoveTime == startTime)return false;
		if(unit.targetX>=0&&unit.targetY>=0) {
			if(    ( unit.cellX) == unit.targetX&& ( unit.cellY) == unit.targetY)return true;
			else return false;
		}
		return true;
	}

	/**
	 * Does nothing while the controller's unit is in action 3 or 4, or while phase is already 900
	 * or 901. Otherwise it sets phase 900, idles the controller if its action has column 2 at
	 * zero, and passes on its slot, where 127 means no slot.
	 */
	void updateSelectorState() {
		if (playerState.actor.action==3||playerState.actor.action==4)return;
		boolean isPlayerAlive = false;
		for(int n=0;n<24;n++){
			if(actors[n].active&&actors[n].action!=4) {

				if(actors[n].type==5) {
					if(currentRoom == cellKinds[actors[n].cellX][actors[n].cellY]&&!actors[n].dormant) isPlayerAlive = true;
					break;
				}
					else if( !isRoomIndependent(actors[n])&&currentRoom == cellKinds[actors[n].cellX][actors[n].cellY]&&!actors[n].dormant) 

					{

						isPlayerAlive=true;
						break;
					}
				}
		}

		// With no enemy in the player's room the player walks freely (384) and may leave the room.
		if (!isPlayerAlive) { flags = 384; return; }
		if (flags==900||flags==901)
			return;
		if (flags==384)
			;
		flags=900;

		if (SpriteTables.unitActions[playerState.actor.type][ playerState.actor.action][2] == 0)setUnitAction(playerState.actor, 0);
		if (playerState.currentWeapon != (127)) {
			selectWeapon(playerState.currentWeapon);


			playerState.selectedItem = (byte) GROUP_IDS[ playerState.currentWeapon] ;
		} else selectWeapon((127));

		return ;
	}

	/**
	 * Actors of these types animate in every room, not only in currentRoom.
	 */
	boolean isRoomIndependent(Actor unit) {
		return unit.type ==0||unit.type ==1||unit.type ==3||unit.type ==7||unit.type ==5||unit.type ==10;
	}
	
    
    void selectWeapon(int weapon){
     	    equipWeapon(weapon, difficulty);
    }



	/**
	 * Weapon 127 clears the main unit's marker. The slot wraps with (6+weapon)%6, so -1 becomes 5
	 * and 6 becomes 0. The controller's marker is set to the slot for type 0 and to 5 plus the
	 * slot for type 1. Weapon 5 hides the main marker, and a blocked selection puts the main
	 * unit into action 8.
	 */
	void equipWeapon(int weapon, int turn) {
		PlayerState target = player;
		if (weapon == (127)) {
			target.actor.iconKind = (127);
			return;
		}

		target.currentWeapon = (byte) ((6 + weapon) % 6);

		if(playerState.actor.type==0)playerState.actor.iconKind=(byte) (0+(playerState.currentWeapon));
		else if(playerState.actor.type==1)playerState.actor.iconKind=(byte) (5+(playerState.currentWeapon));
		if(weapon==5)target.actor.iconKind =  (127) ;
		if (isSelectionBlocked()) {
			setUnitAction(target.actor, 8);
		}
	}


	/**
	 * Every non-immune actor from 1 to 23, other than the source, that isNeighbor accepts loses 2
	 * energy and spawns bonus 0 at offset 18,-16. Types 2 and 8 that survive switch to action 14
	 * unless the controller's slot is 0. Dead ones get stateTime and tryDropItem, while a dead
	 * type 6 clears its cell.
	 */
	private void reactToNeighbors(int source) {
		for (int n = 1; n < 24; n++) {
			if (actors[n].free)continue;
			if ( n == source)continue;
					if ( isNeighbor(n)) {
						adjustEnergy(actors[n], -2);
						if(actors[n].type==2||actors[n].type==8){
							if (actors[n].health>0){
								if(playerState.currentWeapon!=0)setUnitAction(actors[n], 14);

							}else if ((actors[n].health <= 0)){
								actors[n].stateTime=startTime;
								tryDropItem(n);
							}
						}
						else if(actors[n].type==6)
							if (actors[n].health <= 0){
								actors[n].stateTime=startTime;
								clearCell(actors[n].cellX,actors[n].cellY);
							}	
						spawnEffect(0,actors[n].cellX, actors[n].cellY, 18, -16);
					}
				}
		}

	/**
	 * Diagonal directions 0, 2, 4 and 6 cover four set cells. Directions 1, 3, 5 and 7 cover a
	 * 3-by-2 block just ahead; for example, facing 1 from (5,5) covers x 6 to 7 and y 4 to 6. Any
	 * other direction matches nothing.
	 */
	private boolean isNeighbor(int index) {
		if(playerState.actor. direction==0){
			if(
					(actors[index].cellX==playerState.actor.cellX+2&& actors[index].cellY==playerState.actor.cellY-1
					)||
					(actors[index].cellX==playerState.actor.cellX+1&& actors[index].cellY==playerState.actor.cellY-2)||
					(actors[index].cellX==playerState.actor.cellX+1&& actors[index].cellY==playerState.actor.cellY)||
					(actors[index].cellX==playerState.actor.cellX&& actors[index].cellY==playerState.actor.cellY+1))
			return true;
		}
		else if(playerState.actor. direction==4){
			if(
					(actors[index].cellX==playerState.actor.cellX-2&& actors[index].cellY==playerState.actor.cellY+1
					)||
					(actors[index].cellX==playerState.actor.cellX-1&& actors[index].cellY==playerState.actor.cellY+2)||
					(actors[index].cellX==playerState.actor.cellX&& actors[index].cellY==playerState.actor.cellY-1)||
					(actors[index].cellX==playerState.actor.cellX-1&& actors[index].cellY==playerState.actor.cellY))
			return true;
		}
    	else if(playerState.actor. direction==2){
		if(
				(actors[index].cellX==playerState.actor.cellX+2&& actors[index].cellY==playerState.actor.cellY+1
				)||
				(actors[index].cellX==playerState.actor.cellX+1&& actors[index].cellY==playerState.actor.cellY+2)||
				(actors[index].cellX==playerState.actor.cellX&& actors[index].cellY==playerState.actor.cellY-1)||
				(actors[index].cellX==playerState.actor.cellX+1&& actors[index].cellY==playerState.actor.cellY))
		return true;
	}
    	else if(playerState.actor. direction==6){
		if(
				(actors[index].cellX==playerState.actor.cellX-1&& actors[index].cellY==playerState.actor.cellY-2
				)||
				(actors[index].cellX==playerState.actor.cellX-2&& actors[index].cellY==playerState.actor.cellY-1)||
				(actors[index].cellX==playerState.actor.cellX-1&& actors[index].cellY==playerState.actor.cellY)||
				(actors[index].cellX==playerState.actor.cellX&& actors[index].cellY==playerState.actor.cellY+1))
		return true;
	}
    	else if(playerState.actor. direction==1){
		if(
				(actors[index].cellX==playerState.actor.cellX+1&& actors[index].cellY==playerState.actor.cellY+1
				)||
				(actors[index].cellX==playerState.actor.cellX+1&& actors[index].cellY==playerState.actor.cellY)||
				(actors[index].cellX==playerState.actor.cellX+1&& actors[index].cellY==playerState.actor.cellY-1)||
				(actors[index].cellX==playerState.actor.cellX+2&& actors[index].cellY==playerState.actor.cellY+1
				)||
				(actors[index].cellX==playerState.actor.cellX+2&& actors[index].cellY==playerState.actor.cellY)||
				(actors[index].cellX==playerState.actor.cellX+2&& actors[index].cellY==playerState.actor.cellY-1))
			return true;
		}
    	else if(playerState.actor. direction==7){
		if(
				(actors[index].cellX==playerState.actor.cellX-1&& actors[index].cellY==playerState.actor.cellY+1
				)||
				(actors[index].cellX==playerState.actor.cellX&& actors[index].cellY==playerState.actor.cellY+1)||
				(actors[index].cellX==playerState.actor.cellX+1&& actors[index].cellY==playerState.actor.cellY+1
				)||
				(actors[index].cellX==playerState.actor.cellX-1&& actors[index].cellY==playerState.actor.cellY+2)||
				(actors[index].cellX==playerState.actor.cellX&& actors[index].cellY==playerState.actor.cellY+2)||
				(actors[index].cellX==playerState.actor.cellX+1&& actors[index].cellY==playerState.actor.cellY+2))
			return true;
		}
    	else if(playerState.actor. direction==3){
		if(
				(actors[index].cellX==playerState.actor.cellX-1&& actors[index].cellY==playerState.actor.cellY-1
				)||
				(actors[index].cellX==playerState.actor.cellX&& actors[index].cellY==playerState.actor.cellY-1)||
				(actors[index].cellX==playerState.actor.cellX+1&& actors[index].cellY==playerState.actor.cellY-1
				)||
				(actors[index].cellX==playerState.actor.cellX-1&& actors[index].cellY==playerState.actor.cellY-2)||
				(actors[index].cellX==playerState.actor.cellX&& actors[index].cellY==playerState.actor.cellY-2)||
				(actors[index].cellX==playerState.actor.cellX+1&& actors[index].cellY==playerState.actor.cellY-2))
			return true;
		}
    	else if(playerState.actor. direction==5){
		if(
				(actors[index].cellX==playerState.actor.cellX-1&& actors[index].cellY==playerState.actor.cellY+1
				)||
				(actors[index].cellX==playerState.actor.cellX-1&& actors[index].cellY==playerState.actor.cellY)||
				(actors[index].cellX==playerState.actor.cellX-1&& actors[index].cellY==playerState.actor.cellY-1
				)||
				(actors[index].cellX==playerState.actor.cellX-2&& actors[index].cellY==playerState.actor.cellY+1)||
				(actors[index].cellX==playerState.actor.cellX-2&& actors[index].cellY==playerState.actor.cellY)||
				(actors[index].cellX==playerState.actor.cellX-2&& actors[index].cellY==playerState.actor.cellY-1))
			return true;
		}
		return false;
	}



        


    /*
     * Turns one update's input bit masks into game actions, dispatching on the mode code held in
     * flags: the pre-play menu with its level-purchase and shop screens, free play, target selection
     * and attack resolution. Input arrives in actionKeys, touchBits and lastKeyCode, and updateState
     * reads it together with the player's actor in playerState, the units array and the map grids
     * cellKinds, mapWidth and mapHeight. An attack passes through modes: fire input in 900 either
     * picks a target at once or switches to 901, where an aim cursor is steered. A found target
     * switches to 646, whose resolution on the next update applies damage, effects and cooldown and
     * returns to 900. Purchases change gold, the upgradeLevels levels, owned weapons and ammunition,
     * which later feed attack costs and damage.
     */

    /**
     * When set, two extra keys are honoured (bit 0x80 runs the aiMode exit branch, bit 0x40 in
     * mode 384 spawns an actor), and firing does not spend ammunition.
     */


























    /**
     * Maps cursorIndex to a upgradeLevels row for getRowOffset.
     */
    /**
     * Maps cursorIndex to a row of upgradeLevels and a column of weaponTable on the level-purchase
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
        if (playerState.actor.action != 3 && playerState.actor.action != 4)
        {
            if ((actionKeys & 0x80) != 0 && cheatsEnabled)
            {
                // aiMode 1 counts one cleared wave and returns to the menu mode 138 on main
                // sub-screen 0; aiMode 0 instead sets nextState 19 and mode 5 and calls setMode.
                if (aiMode == 1)
                {
                    stopSound();
                    setTitle(messages[22]);
                    wavesSinceAdvance++;

                    flags = 138;
                    lastEvent = 0;
                    buildSafeRoomMenu();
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
                    if (tryPickUpFacedItem())
                    {
                        return;
                    }

                    // With item 5 selected and no target set (both coordinates -1), the press only
                    // uses a medkit.
                    if ((playerState.selectedItem == 5) && (playerState.actor.targetX == -1) && (playerState.actor.targetY == -1))
                    {
                        useMedkit();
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
                if ((touchBits & 4) != 0 || (touchBits & 0x2000) != 0)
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
                else if ((touchBits & 2) != 0 || (touchBits & 0x8000) != 0)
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
                else if ((touchBits & 0x10) != 0 || (touchBits & 0x800) != 0)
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
                else if ((touchBits & 8) != 0 || (touchBits & 0x20000) != 0)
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
                    while ((playerState.currentWeapon >= 0) && !playerState.owned[playerState.currentWeapon]);

                    // The wrap search stops only on an owned slot, so at least one of slots 0 to 5
                    // must be owned.
                    if (playerState.currentWeapon < 0)
                    {
                        playerState.currentWeapon = 5;

                        while (!playerState.owned[playerState.currentWeapon])
                        {
                            playerState.currentWeapon--;
                        }
                    }
                    // selectedItem follows the weapon so that the item-5 check on fire sees the
                    // current choice.
                    playerState.selectedItem = playerState.currentWeapon;
                    // One step per press: the held key is taken.
                    consumeKey(0x40000);

                    // Of the mode values used here, 646 (0x286), 900 (0x384) and 901 (0x385) have
                    // bit 0x200 set while 384 (0x180) does not, so the direction is updated only
                    // in the attack modes.
                    if ((flags & 0x200) != 0)
                    {
                        selectWeapon(playerState.currentWeapon);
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
                    while ((playerState.currentWeapon <= 5) && !playerState.owned[playerState.currentWeapon]);

                    if (playerState.currentWeapon > 5)
                    {
                        playerState.currentWeapon = 0;

                        while (!playerState.owned[playerState.currentWeapon])
                        {
                            playerState.currentWeapon++;
                        }
                    }
                    playerState.selectedItem = playerState.currentWeapon;
                    consumeKey(0x10000 | 0x100);

                    if ((flags & 0x200) != 0)
                    {
                        selectWeapon(playerState.currentWeapon);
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
                    // The menu consumes the raw key first, so isFinished reflects this update's
                    // press.
                    menu.handleKey(lastKeyCode);

                    if (menu.isFinished())
                    {
                        // the choice is taken once: back from a screen, the menu waits for a new one
                        menu.clearFinished();
                        // Opening a purchase screen resets frameCounter and any pending shop
                        // confirmation.
                        if (menu.getChoice() == itemUpgradeIndex)
                        {
                            setTitle(messages[22]);
                            lastEvent = 1;
                            setTransitionArgs((byte) 0, (byte) 2);
                            frameCounter = 0;
                            confirmMode = false;
                            confirmFocus = false;
                        }
                        else if (menu.getChoice() == itemBuyIndex)
                        {
                            setTitle(messages[23]);
                            lastEvent = 2;
                            setTransitionArgs((byte) 0, (byte) 2);
                            frameCounter = 0;
                            confirmMode = false;
                            confirmFocus = false;
                        }
                        else if (menu.getChoice() == itemNextWaveIndex)
                        {
                            // Level progress is applied when play starts. Example with
                            // lastWaveIndex 10 and waveIndex 10: once wavesSinceAdvance reaches column 4
                            // of row 10, wavesSinceAdvance drops to 0, the index becomes 11, which is
                            // past 10, so it falls back to 8 and extraEnemies rises by one.
                            if (wavesSinceAdvance >= waveTable[waveIndex][4])
                            {
                                wavesSinceAdvance = 0;
                                waveIndex++;
                                if (waveIndex > lastWaveIndex)
                                {
                                    waveIndex = (byte) (lastWaveIndex - 2);
                                    extraEnemies++;
                                    if (extraEnemies > 99)
                                    {
                                        extraEnemies = 99;
                                    }
                                }
                            }

                            // Start of play: room state and spawn timing are reset, flags becomes
                            // 384 and all key masks are cleared.
                            initRoomState();
                            lastSpawnTime = startTime;
                            medkitOddsBoost = 0;
                            ammoOddsBoost = 0;
                            weaponOddsBoost = 0;

                            flags = 384;
                            setTransitionArgs((byte) 5, (byte) 3);
                            actionKeys = 0;
                            lastKeyCode = 0;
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
                            saveSlot(GAME_STATE_SAVE_KEY);
                            updateSelectorState();
                        }
                    }

                    // Bit 0x200 on the main menu starts play the same way as the itemNextWaveIndex
                    // entry, and also clears confirmMode and confirmFocus.
                    if ((actionKeys & 0x200) != 0)
                    {
                        if (wavesSinceAdvance >= waveTable[waveIndex][4])
                        {
                            wavesSinceAdvance = 0;
                            waveIndex++;
                            if (waveIndex > lastWaveIndex)
                            {
                                waveIndex = (byte) (lastWaveIndex - 2);
                                extraEnemies++;
                                if (extraEnemies > 99)
                                {
                                    extraEnemies = 99;
                                }
                            }
                        }
                        initRoomState();
                        lastSpawnTime = startTime;
                        medkitOddsBoost = 0;
                        ammoOddsBoost = 0;
                        weaponOddsBoost = 0;
                        confirmMode = false;
                        confirmFocus = false;
                        flags = 384;
                        setTransitionArgs((byte) 5, (byte) 3);
                        actionKeys = 0;
                        lastKeyCode = 0;
                        prevActionKeys = 0;
                        frameCounter = 0;

                        playerState.actor.targetX = -1;
                        playerState.actor.targetY = -1;
                        setUnitAction(playerState.actor, 0);
                        playMidi(0, 1);
                        saveSlot(GAME_STATE_SAVE_KEY);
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
                                    weaponListFocused = false;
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
                                weaponListFocused = true;
                                cursorSub = 0;
                            }
                            else
                            {
                                confirmYes = !confirmYes;
                            }
                            blocked = false;
                        }

                        // Keys 8/0x20000 move the cursor up and 0x10/0x800 move it down, on rows
                        // when weaponListFocused is set and on columns otherwise; editing freezes both
                        // cursors.
                        if ((actionKeys & 8) == 0 && (actionKeys & 0x20000) == 0)
                        {
                            if ((actionKeys & 0x10) != 0 || (actionKeys & 0x800) != 0)
                            {
                                if (!editing)
                                {
                                    if (weaponListFocused)
                                    {
                                        cursorIndex++;
                                        // Clamped to the last row: with 4 rows, pressing down at
                                        // row 3 keeps 3.
                                        if (cursorIndex > columnCount - 1)
                                        {
                                            cursorIndex = columnCount - 1;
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
                                if (weaponListFocused)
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
                                weaponListFocused = true;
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
                    if (!weaponListFocused)
                    {
                        if (editing)
                        {
                            if (confirmYes)
                            {
                                // The level is checked again at commit, so a row at level 3 is
                                // never raised to 4.
                                if (upgradeLevels[activeRow[cursorIndex]][cursorSub] < 3)
                                {
                                    // The price comes from weaponTable at the row given by
                                    // getRowOffset and the column activeRow[cursorIndex]; it is
                                    // paid only when confirmYes is set, and the confirmation
                                    // closes either way.
                                    byte rowOffset = getRowOffset();
                                    gold -= weaponTable[rowOffset][activeRow[cursorIndex]];
                                    upgradeLevels[activeRow[cursorIndex]][cursorSub]++;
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
                                if (upgradeLevels[activeRow[cursorIndex]][cursorSub] < 3)
                                {
                                    editing = true;
                                }
                            }
                            else if (upgradeLevels[activeRow[cursorIndex]][cursorSub] < 3)
                            {
                                blocked = true;
                            }
                        }
                    }
                    else
                    {
                        weaponListFocused = false;
                        cursorSub = 0;
                    }
                    return;

                    case 2:
                    // The shop has no row/column split, so weaponListFocused is forced off on every update.
                    weaponListFocused = false;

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
                                        if (quantity * shopPrices[cursorIndex] > gold)
                                        {
                                            quantity = (byte) (gold / shopPrices[cursorIndex]);
                                        }
                                        if (quantity > maxAmmunition[cursorIndex + 1] - playerState.ammunition[cursorIndex + 1])
                                        {
                                            quantity = (byte) (maxAmmunition[cursorIndex + 1] - playerState.ammunition[cursorIndex + 1]);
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
                                    if (cursorIndex > slotCount - 1)
                                    {
                                        cursorIndex = slotCount - 1;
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

                                if (quantity > maxAmmunition[cursorIndex + 1] - playerState.ammunition[cursorIndex + 1])
                                {
                                    quantity = (byte) (maxAmmunition[cursorIndex + 1] - playerState.ammunition[cursorIndex + 1]);
                                }

                                if (quantity * shopPrices[cursorIndex] > gold)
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
                                weaponListFocused = true;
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
                            if (gold >= shopPrices[cursorIndex])
                            {
                                if (playerState.owned[cursorIndex + 1])
                                {
                                    editing = true;
                                }
                            }
                            else if (playerState.owned[cursorIndex + 1])
                            {
                                blocked = true;
                            }
                        }
                        else if (!confirmMode)
                        {
                            // A weapon not yet owned opens a yes/no confirmation when affordable,
                            // and sets blocked when not.
                            if (gold >= shopPrices[cursorIndex])
                            {
                                if (!playerState.owned[cursorIndex - 3])
                                {
                                    confirmMode = true;
                                    confirmFocus = false;
                                }
                            }
                            else if (!playerState.owned[cursorIndex - 3])
                            {
                                blocked = true;
                            }
                        }
                        else
                        {
                            // The second select commits only with confirmFocus true and the weapon
                            // still unowned; the confirmation closes either way.
                            if (confirmFocus && !playerState.owned[cursorIndex - 3])
                            {
                                playerState.owned[cursorIndex - 3] = true;
                                // A new weapon comes with starting ammunition: 5 for weapon 2, 10
                                // for weapon 3, 5 for weapon 4 and none for weapon 5.
                                switch (cursorIndex - 3)
                                {
                                    case 2:
                                    playerState.ammunition[2] += 5;
                                    break;

                                    case 3:
                                    playerState.ammunition[3] += 10;
                                    break;

                                    case 4:
                                    playerState.ammunition[4] += 5;
                                    break;

                                    default:
                                    break;
                                }

                                gold -= shopPrices[cursorIndex];
                            }
                            confirmMode = false;
                        }
                    }
                    else
                    {
                        // Committing adds quantity units and charges quantity times the row price;
                        // with quantity 0 nothing changes and the editor just closes.
                        playerState.ammunition[cursorIndex + 1] += quantity;
                        gold -= quantity * shopPrices[cursorIndex];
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
                if (((actionKeys & 0x40) != 0) && cheatsEnabled)
                {
                    spawnActor(2, 6, 6, 7);
                    updateSelectorState();
                }
                break;

                case 646:
                // A focused unit of kind 5 is left untouched and the mode returns to 900.
                if (actors[focusIndex].type == 5)
                {
                    flags = 900;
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
                            criticalHitCount++;
                            if (playerState.currentWeapon != 0)
                            {
                                hitCount++;
                            }

                            if (playerState.currentWeapon == 0)
                            {
                                adjustEnergy(actors[focusIndex], -10);
                                if ((actors[focusIndex].type == 5 || actors[focusIndex].type == 2)
                                        && actors[focusIndex].health > 0)
                                {
                                    setUnitAction(actors[focusIndex], 14);
                                }
                            }
                            else if (playerState.currentWeapon == 1)
                            {
                                adjustEnergy(actors[focusIndex], -10);
                                if ((actors[focusIndex].type == 5 || actors[focusIndex].type == 2)
                                        && actors[focusIndex].health > 0)
                                {
                                    setUnitAction(actors[focusIndex], 14);
                                }
                            }
                            else if (playerState.currentWeapon == 2)
                            {
                                adjustEnergy(actors[focusIndex], -30);
                                if (actors[focusIndex].type == 5 && actors[focusIndex].health > 0)
                                {
                                    setUnitAction(actors[focusIndex], 14);
                                }
                            }
                            else if (playerState.currentWeapon == 3)
                            {
                                adjustEnergy(actors[focusIndex], -20);
                                if (actors[focusIndex].type == 5 && actors[focusIndex].health > 0)
                                {
                                    setUnitAction(actors[focusIndex], 14);
                                }
                            }

                            // Kinds 2 and 8 react with action 14 while alive; once health reaches
                            // 0 their stateTime is stamped and tryDropItem runs. A kind 6 at 0
                            // health is removed and its tile cleared.
                            if (actors[focusIndex].type == 2 || actors[focusIndex].type == 8)
                            {
                                if (actors[focusIndex].health > 0)
                                {
                                    setUnitAction(actors[focusIndex], 14);
                                }
                                else if (actors[focusIndex].health <= 0)
                                {
                                    actors[focusIndex].stateTime = startTime;
                                    tryDropItem(focusIndex);
                                }
                            }
                            else if (actors[focusIndex].type == 6 && actors[focusIndex].health <= 0)
                            {
                                actors[focusIndex].stateTime = startTime;
                                clearCell(actors[focusIndex].cellX, actors[focusIndex].cellY);
                            }
                            // bonusTimer is set to 100 and an effect is spawned on the target's
                            // tile with offsets 18, -16.
                            bonusTimer = 100;
                            spawnEffect(0, actors[focusIndex].cellX, actors[focusIndex].cellY, 18, -16);
                        }
                        else if (enemyState == 0)
                        {
                            // State 0 deals no damage; it raises two counters and spawns effect 1
                            // at the aim cell.
                            shotCount++;
                            missCount++;
                            spawnEffect(1, bonusTileX, bonusTileY, 18, 9);
                        }
                        else
                        {
                            // State 1 takes damage from weaponTable row getLevelOffset(2) for
                            // weapons 1 to 3, then always 1 more, so weapon 0 deals just 1. Weapon
                            // 3 also calls reactToNeighbors on the target.
                            if (playerState.currentWeapon != 0)
                            {
                                hitCount++;
                            }

                            if (playerState.currentWeapon == 1)
                            {
                                adjustEnergy(actors[focusIndex], -weaponTable[getLevelOffset((byte) 2)][1]);
                            }
                            else if (playerState.currentWeapon == 2)
                            {
                                adjustEnergy(actors[focusIndex], -weaponTable[getLevelOffset((byte) 2)][2]);
                            }
                            else if (playerState.currentWeapon == 3)
                            {
                                adjustEnergy(actors[focusIndex], -weaponTable[getLevelOffset((byte) 2)][3]);
                                reactToNeighbors(focusIndex);
                            }
                            adjustEnergy(actors[focusIndex], -1);

                            if (actors[focusIndex].type == 2 || actors[focusIndex].type == 8)
                            {
                                if (actors[focusIndex].health > 0)
                                {
                                    if (playerState.currentWeapon != 0)
                                    {
                                        setUnitAction(actors[focusIndex], 14);
                                    }
                                }
                                else if (actors[focusIndex].health <= 0)
                                {
                                    actors[focusIndex].stateTime = startTime;
                                    tryDropItem(focusIndex);
                                }
                            }
                            else if (actors[focusIndex].type == 6 && actors[focusIndex].health <= 0)
                            {
                                actors[focusIndex].stateTime = startTime;
                                clearCell(actors[focusIndex].cellX, actors[focusIndex].cellY);
                            }
                            spawnEffect(0, actors[focusIndex].cellX, actors[focusIndex].cellY, 18, -16);
                        }

                        // The shot effect index is a base plus the actor's direction: base 5, or
                        // 13 for weapon 3, when the actor's kind is 0, and base 21, or 29 for
                        // weapon 3, otherwise. Example: kind 0, weapon 3, direction 3 gives 16.
                        if (playerState.currentWeapon != 0)
                        {
                            if (playerState.actor.type == 0)
                            {
                                if (playerState.currentWeapon == 3)
                                {
                                    spawnEffect(13 + playerState.actor.direction, playerState.actor.cellX, playerState.actor.cellY, 0, 0);
                                }
                                else
                                {
                                    spawnEffect(5 + playerState.actor.direction, playerState.actor.cellX, playerState.actor.cellY, 0, 0);
                                }
                            }
                            else if (playerState.currentWeapon == 3)
                            {
                                spawnEffect(29 + playerState.actor.direction, playerState.actor.cellX, playerState.actor.cellY, 0, 0);
                            }
                            else
                            {
                                spawnEffect(21 + playerState.actor.direction, playerState.actor.cellX, playerState.actor.cellY, 0, 0);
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
                            if (!cheatsEnabled)
                            {
                                playerState.ammunition[playerState.currentWeapon]--;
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
                // while isWeaponReady is false.
                if (((actionKeys & 0x20) != 0) || ((actionKeys & 0x4000) != 0))
                {
                    if ((playerState.actor.targetX != -1) || (playerState.actor.targetY != -1))
                    {
                        return;
                    }

                    if (!playerState.owned[playerState.currentWeapon])
                    {
                        return;
                    }

                    if (!isWeaponReady())
                    {
                        return;
                    }
                    // The cooldown is stamped before it is known whether the shot fires, so a
                    // press with no ammunition still restarts it.
                    cooldownUntil[playerState.currentWeapon] = startTime + weaponTable[getLevelOffset((byte) 0)][playerState.currentWeapon];
                    if (autoAttack && playerState.currentWeapon != 0)
                    {
                        if (playerState.ammunition[playerState.currentWeapon] <= 0)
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
                            faceTowardPoint(playerState.actor, actors[target].cellX, actors[target].cellY);
                            enemyTargeted = true;
                            bonusTileX = actors[target].cellX;
                            bonusTileY = actors[target].cellY;
                            moveStart = startTime;

                            if (playerState.currentWeapon == 1 || playerState.currentWeapon == 2)
                            {
                                setUnitAction(playerState.actor, 5);
                            }
                            else if (playerState.currentWeapon == 3 || playerState.currentWeapon == 4)
                            {
                                setUnitAction(playerState.actor, 6);
                            }
                            shotCount++;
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
                        shotCount++;
                        attacks++;
                        if (playerState.currentWeapon != 4)
                        {
                            if (playerState.actor.type == 0)
                            {
                                if (playerState.currentWeapon == 3)
                                {
                                    spawnEffect(13 + playerState.actor.direction, playerState.actor.cellX, playerState.actor.cellY, 0, 0);
                                }
                                else
                                {
                                    spawnEffect(5 + playerState.actor.direction, playerState.actor.cellX, playerState.actor.cellY, 0, 0);
                                }
                            }
                            else if (playerState.currentWeapon == 3)
                            {
                                spawnEffect(29 + playerState.actor.direction, playerState.actor.cellX, playerState.actor.cellY, 0, 0);
                            }
                            else
                            {
                                spawnEffect(21 + playerState.actor.direction, playerState.actor.cellX, playerState.actor.cellY, 0, 0);
                            }
                            missCount++;
                            setUnitAction(playerState.actor, 5);
                            if (!cheatsEnabled)
                            {
                                playerState.ammunition[playerState.currentWeapon]--;
                            }
                            flags = 900;
                        }
                        else
                        {
                            // Weapon 4 lands two cells from the actor along its direction, as
                            // computed by backStepX and backStepY, and containsPoint is called for
                            // that cell.
                            bonusTileX = backStepX(playerState.actor.cellX, playerState.actor.direction, 2);
                            bonusTileY = backStepY(playerState.actor.cellY, playerState.actor.direction, 2);
                            spawnBullet(4, playerState.actor.cellX, playerState.actor.cellY, bonusTileX, bonusTileY, playerState.actor.direction);
                            if (!cheatsEnabled)
                            {
                                playerState.ammunition[playerState.currentWeapon]--;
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
                        bonusTileX = playerState.actor.cellX;
                        bonusTileY = playerState.actor.cellY;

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
                        if (playerState.ammunition[playerState.currentWeapon] <= 0)
                        {
                            break;
                        }
                        bonusTileX = playerState.actor.cellX;
                        bonusTileY = playerState.actor.cellY;
                        // direction holds one value, so at most one of these steps applies; each
                        // applies only if the neighbour is inside mapWidth by mapHeight and its
                        // cellKinds entry equals currentRoom, otherwise the cursor starts on the
                        // actor.
                        if (playerState.actor.direction == 5 && bonusTileX - 1 >= 0 && cellKinds[bonusTileX - 1][bonusTileY] == currentRoom)
                        {
                            bonusTileX--;
                        }
                        if (playerState.actor.direction == 1 && bonusTileX + 1 < mapWidth && cellKinds[bonusTileX + 1][bonusTileY] == currentRoom)
                        {
                            bonusTileX++;
                        }
                        if (playerState.actor.direction == 3 && bonusTileY - 1 >= 0 && cellKinds[bonusTileX][bonusTileY - 1] == currentRoom)
                        {
                            bonusTileY--;
                        }
                        if (playerState.actor.direction == 7 && bonusTileY + 1 < mapHeight && cellKinds[bonusTileX][bonusTileY + 1] == currentRoom)
                        {
                            bonusTileY++;
                        }
                        if (playerState.actor.direction == 4 && bonusTileX - 1 >= 0 && bonusTileY - 1 >= 0 && cellKinds[bonusTileX - 1][bonusTileY - 1] == currentRoom)
                        {
                            bonusTileX--;
                            bonusTileY--;
                        }
                        if (playerState.actor.direction == 0 && bonusTileX + 1 < mapWidth && bonusTileY + 1 < mapHeight && cellKinds[bonusTileX + 1][bonusTileY + 1] == currentRoom)
                        {
                            bonusTileX++;
                            bonusTileY++;
                        }
                        if (playerState.actor.direction == 2 && bonusTileX + 1 < mapWidth && bonusTileY - 1 >= 0 && cellKinds[bonusTileX + 1][bonusTileY - 1] == currentRoom)
                        {
                            bonusTileX++;
                            bonusTileY--;
                        }
                        if (playerState.actor.direction == 6 && bonusTileX - 1 >= 0 && bonusTileY + 1 < mapHeight && cellKinds[bonusTileX - 1][bonusTileY + 1] == currentRoom)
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
                // map or cells whose kind is not currentRoom.
                switch (playerState.currentWeapon)
                {
                    case 1:
                    case 2:
                    case 3:
                    if ((touchBits & 2) != 0)
                    {
                        if (bonusTileX - 1 >= 0 && cellKinds[bonusTileX - 1][bonusTileY] == currentRoom)
                        {
                            bonusTileX--;
                        }
                    }
                    else if ((touchBits & 4) != 0)
                    {
                        if (bonusTileX + 1 < mapWidth && cellKinds[bonusTileX + 1][bonusTileY] == currentRoom)
                        {
                            bonusTileX++;
                        }
                    }
                    else if ((touchBits & 8) != 0)
                    {
                        if (bonusTileY - 1 >= 0 && cellKinds[bonusTileX][bonusTileY - 1] == currentRoom)
                        {
                            bonusTileY--;
                        }
                    }
                    else if ((touchBits & 0x10) != 0)
                    {
                        if (bonusTileY + 1 < mapHeight && cellKinds[bonusTileX][bonusTileY + 1] == currentRoom)
                        {
                            bonusTileY++;
                        }
                    }
                    else if ((actionKeys & 0x20) != 0)
                    {
                        // Fire at the cursor: a unit there (index above 0) goes to mode 646; an
                        // empty cell spends the shot with its effect and returns to 900.
                        shotCount++;
                        aimedShots++;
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
                            if (playerState.actor.type == 0)
                            {
                                if (playerState.currentWeapon == 3)
                                {
                                    spawnEffect(13 + playerState.actor.direction, playerState.actor.cellX, playerState.actor.cellY, 0, 0);
                                }
                                else
                                {
                                    spawnEffect(5 + playerState.actor.direction, playerState.actor.cellX, playerState.actor.cellY, 0, 0);
                                }
                            }
                            else if (playerState.currentWeapon == 3)
                            {
                                spawnEffect(29 + playerState.actor.direction, playerState.actor.cellX, playerState.actor.cellY, 0, 0);
                            }
                            else
                            {
                                spawnEffect(21 + playerState.actor.direction, playerState.actor.cellX, playerState.actor.cellY, 0, 0);
                            }
                            missCount++;
                            setUnitAction(playerState.actor, 5);
                            if (!cheatsEnabled)
                            {
                                playerState.ammunition[playerState.currentWeapon]--;
                            }
                            flags = 900;
                        }
                    }
                    // The offsets are computed after any move so that the facing below follows the
                    // cursor in the same update.
                    i = bonusTileX - playerState.actor.cellX;
                    j = bonusTileY - playerState.actor.cellY;
                    break;

                    case 4:
                    if ((touchBits & 2) != 0)
                    {
                        if (bonusTileX - 1 >= 0 && cellKinds[bonusTileX - 1][bonusTileY] == currentRoom)
                        {
                            bonusTileX--;
                        }
                    }
                    else if ((touchBits & 4) != 0)
                    {
                        if (bonusTileX + 1 < mapWidth && cellKinds[bonusTileX + 1][bonusTileY] == currentRoom)
                        {
                            bonusTileX++;
                        }
                    }
                    else if ((touchBits & 8) != 0)
                    {
                        if (bonusTileY - 1 >= 0 && cellKinds[bonusTileX][bonusTileY - 1] == currentRoom)
                        {
                            bonusTileY--;
                        }
                    }
                    else if ((touchBits & 0x10) != 0)
                    {
                        if (bonusTileY + 1 < mapHeight && cellKinds[bonusTileX][bonusTileY + 1] == currentRoom)
                        {
                            bonusTileY++;
                        }
                    }
                    else if ((actionKeys & 0x20) != 0)
                    {
                        shotCount++;
                        aimedShots++;
                        // Weapon 4 fires at the cursor cell through containsPoint, without looking
                        // for a unit, and returns to 900.
                        spawnBullet(4, playerState.actor.cellX, playerState.actor.cellY, bonusTileX, bonusTileY, playerState.actor.direction);
                        if (!cheatsEnabled)
                        {
                            playerState.ammunition[playerState.currentWeapon]--;
                        }
                        setUnitAction(playerState.actor, 6);
                        flags = 900;
                    }
                    i = bonusTileX - playerState.actor.cellX;
                    j = bonusTileY - playerState.actor.cellY;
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

    /*
     * Runs the game-side rules for one screen. AI turns can drop one of three pickup markers on a
     * unit's cell, and the player collects a marker by facing it; collecting unlocks or raises the
     * stats held in playerState.owned and playerState.ammunition. The class also provides grid-direction
     * stepping helpers with a backward ring search, saves settings, game state and stage progress in
     * four record slots, and plays MIDI sound. tryDropItem produces at most one marker per call,
     * tryPickUpFacedItem applies and clears one, and every stat change ends by clamping values 1 to 4
     * against maxAmmunition. saveSlot and loadSlot walk the same field sequence with one running index, and
     * initAudio has to run before playMidi or stopSound can use audioControl.
     */




    /**
     * Six values from 0 to 100 in steps of 20.
     */
    /**
     * Six steps from 0 to 100 in increments of 20. Accepting the first menu item in mode 0 or 1
     * sets the volume to `percentSteps[5]`, which is 100.
     */
    /**
     * Volume percentages; initAudio reads only the last step, 100.
     */
    private byte[] percentSteps = {
        0, 20, 40, 60, 80, 100
    };

    /**
     * Each save key is both the GameDisplay slot number and the index of its record name in
     * recordNames.
     */
    static final byte LANGUAGE_SAVE_KEY = 0;

    static final byte SETTINGS_SAVE_KEY = 1;

    static final byte GAME_STATE_SAVE_KEY = 2;

    static final byte STAGE_PROGRESS_SAVE_KEY = 3;

    // record store names
    /**
     * Record store names, one per save key in key order 0 to 3.
     */
    private static final String[] recordNames = {
        "reulang", "reusettings", "reuwaves", "reumissions"
    };
    /**
     * Six rows by three columns of levels 0 to 3. getLevelOffset reads the row given by
     * playerState.currentWeapon, and getRowOffset reads the row given by activeRow[cursorIndex]. All 18
     * cells are saved and loaded row by row.
     */
    /**
     * Maximum ammunition per weapon index; the shop caps a quantity so that playerState.ammunition plus the
     * quantity never passes this value.
     */
    /**
     * Shop rows show "ammunition[k] / maxAmmunition[k]" for k = position + 1 + scroll, so the first visible
     * row with no scroll reads index 1.
     */
    /**
     * Only entries 1 to 4 are read here, as the caps for playerState.ammunition 1 to 4 after every
     * pickup: 99, 30, 60 and 8.
     */
    private byte[] maxAmmunition = {
        0, 99, 30, 60, 8, 3
    };
    /**
     * Indexed by a unit's kind. findUnitAt skips any kind whose first column is 0, so units of
     * kinds 0, 1, 3, 7 and 10 are never found on the grid.
     */









    /**
     * The result follows a four-column layout, column + 4 * level, so slot s at level l returns s
     * + 4l; for example, slot 1 at level 2 gives 9. A level outside 0 to 3, or a slot outside 0 to
     * 2, leaves the result at 0. playerState.currentWeapon must be a valid upgradeLevels row, 0 to 5.
     */
    private byte getLevelOffset(byte slot) {
        byte offset = 0;
        switch (slot) {
            case 0: {
                byte level = this.upgradeLevels[this.playerState.currentWeapon][0];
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
                byte level = this.upgradeLevels[this.playerState.currentWeapon][1];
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
                byte level = this.upgradeLevels[this.playerState.currentWeapon][2];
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
            level = this.upgradeLevels[this.activeRow[this.cursorIndex]][this.cursorSub];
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


    // Searches backwards from the actor in widening rings for a piece other than 2.
    int findReachableCell(Actor actor) {
        // findOtherActorAt codes -1 and 2 both count as empty. The start cell is tested first. If it is
        // empty, each ring moves the probe one more back-step along the actor's direction, so ring
        // n sits n back-steps from the start, and tests that cell. For distances 1 to n it then
        // tests one cell ahead of the probe with stepX/stepY and one to its side with
        // sideStepX/sideStepY. The first non-empty code ends the whole search. At most three rings
        // are tried; if all stay empty, the last empty code is kept.
        int result;
        int x = actor.cellX;
        int y = actor.cellY;
        byte dir = actor.direction;
        int piece = this.findOtherActorAt(0, x, y, false);
        if (piece == -1 || piece == 2) {
            int ring = 1;
            // The label lets a hit found in the inner loop leave both loops at once.
            search:
            while (ring < 4) {
                x = this.backStepX(x, dir, 1);
                y = this.backStepY(y, dir, 1);
                piece = this.findOtherActorAt(0, x, y, false);
                if (piece == -1 || piece == 2) {
                    int step = 0;
                    while (step < ring) {
                        int found = this.findOtherActorAt(0, this.stepX(x, dir, step + 1),
                                this.stepY(y, dir, step + 1), false);
                        if (found == -1 || found == 2) {
                            found = this.findOtherActorAt(0,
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
        int dx = targetX - actor.cellX;
        int dy = targetY - actor.cellY;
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
                if (!this.actors[index].active || this.actors[index].action == 3
                        || this.actors[index].action == 4
                        || GameScreen.layoutTable[this.actors[index].type][0] == 0
                        || this.actors[index].cellX != x
                        || this.actors[index].cellY != y) {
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
     * the target. At most one marker is applied per call, checked in the order medkit, ammo,
     * weapon, so a second ready marker on the same cell waits for a later call.
     */
    boolean tryPickUpFacedItem() {
        boolean triggered = false;
        byte x = this.playerState.actor.cellX;
        byte y = this.playerState.actor.cellY;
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

        if (this.medkitMarker.col != targetX || this.medkitMarker.row != targetY
                || !this.medkitMarker.solid) {
            if (this.ammoMarker.col != targetX || this.ammoMarker.row != targetY
                    || !this.ammoMarker.solid) {
                if (this.weaponMarker.col == targetX && this.weaponMarker.row == targetY
                        && this.weaponMarker.solid) {
                    this.pickUpWeapon();
                    triggered = true;
                }
            } else {
                this.pickUpAmmo();
                triggered = true;
            }
        } else {
            this.pickUpMedkit();
            triggered = true;
        }

        return triggered;
    }

    /**
     * Gives unit i at most one marker per call: a weapon attempt first, then a medkit, then an
     * ammo drop, each tried only if the previous attempt returned false.
     */
    private void tryDropItem(int i) {
        if (!this.tryDropWeapon(i)) {
            if (!this.tryDropMedkit(i)) {
                if (!this.tryDropAmmo(i)) {
                }
            }
        }
    }

    /**
     * Runs only in aiMode 2 and from killCount 5 onward. A roll of randomBelow(100) below 3 +
     * weaponOddsBoost wins; it queues the weapon on unit i's cell, resets weaponOddsBoost and returns
     * true whatever dropWeapon reports. After a loss weaponOddsBoost grows on every even killCount,
     * or only on multiples of 3 once flags 2, 3 and 4 are all set. For example, weaponOddsBoost 7
     * means a roll below 10 wins.
     */
    private boolean tryDropWeapon(int i) {
        boolean result;
        if (this.aiMode != 2) {
            result = false;
        } else if (this.killCount < 5) {
            result = false;
        } else if (GameScreen.randomBelow(100) < 3 + this.weaponOddsBoost) {
            this.dropWeapon(this.actors[i].cellX, this.actors[i].cellY);
            this.weaponOddsBoost = 0;
            result = true;
        } else {
            if (!this.playerState.owned[3] || !this.playerState.owned[2]
                    || !this.playerState.owned[4]) {
                if (this.killCount % 2 == 0) {
                    ++this.weaponOddsBoost;
                }
            } else if (this.killCount % 3 == 0) {
                ++this.weaponOddsBoost;
            }

            result = false;
        }

        return result;
    }

    /**
     * Places the weapon marker only when none is pending; if one is pending it keeps its cell and
     * false is returned. dropAmmo and dropMedkit follow the same rule for their own markers.
     */
    private boolean dropWeapon(byte x, byte y) {
        boolean result;
        if (this.weaponMarker.solid) {
            result = false;
        } else {
            this.weaponMarker.col = x;
            this.weaponMarker.row = y;
            this.weaponMarker.solid = true;
            result = true;
        }

        return result;
    }

    /**
     * Consumes the weapon marker and unlocks the first missing stat in the order flag 0, 1, 3, 2,
     * 4. Values 1, 3, 2 and 4 start at 10, 10, 5 and 2, and flag 0 brings no value. While
     * playerState.currentWeapon is 127, each unlock also calls selectWeapon with the flag number. Once all
     * five flags are set, the marker adds 10, 5, 2 and 1 to values 1, 3, 2 and 4 instead.
     */
    private void pickUpWeapon() {
        this.weaponMarker.solid = false;
        if (!this.playerState.owned[0]) {
            this.playerState.owned[0] = true;
            if (this.playerState.currentWeapon == 127) {
                this.selectWeapon(0);
            }
        } else if (!this.playerState.owned[1]) {
            this.playerState.owned[1] = true;
            this.playerState.ammunition[1] = 10;
            if (this.playerState.currentWeapon == 127) {
                this.selectWeapon(1);
            }
        } else if (!this.playerState.owned[3]) {
            this.playerState.owned[3] = true;
            this.playerState.ammunition[3] = 10;
            if (this.playerState.currentWeapon == 127) {
                this.selectWeapon(3);
            }
        } else if (!this.playerState.owned[2]) {
            this.playerState.owned[2] = true;
            this.playerState.ammunition[2] = 5;
            if (this.playerState.currentWeapon == 127) {
                this.selectWeapon(2);
            }
        } else if (!this.playerState.owned[4]) {
            this.playerState.owned[4] = true;
            this.playerState.ammunition[4] = 2;
            if (this.playerState.currentWeapon == 127) {
                this.selectWeapon(4);
            }
        } else {
            this.playerState.ammunition[1] += 10;
            this.playerState.ammunition[3] += 5;
            this.playerState.ammunition[2] += 2;
            ++this.playerState.ammunition[4];
        }

        // The caps are applied after every branch; for example, with all owned flags set and ammunition[1]
        // at 95, the sum 105 is cut back to 99.
        if (this.playerState.ammunition[1] > this.maxAmmunition[1]) {
            this.playerState.ammunition[1] = this.maxAmmunition[1];
        }

        if (this.playerState.ammunition[3] > this.maxAmmunition[3]) {
            this.playerState.ammunition[3] = this.maxAmmunition[3];
        }

        if (this.playerState.ammunition[2] > this.maxAmmunition[2]) {
            this.playerState.ammunition[2] = this.maxAmmunition[2];
        }

        if (this.playerState.ammunition[4] > this.maxAmmunition[4]) {
            this.playerState.ammunition[4] = this.maxAmmunition[4];
        }
    }

    /**
     * Consumes the ammo marker. If the value at playerState.currentWeapon is already 99 or more,
     * nothing else changes. Otherwise that stat gains 10 (index 1), 2 (index 2), 5 (index 3) or 1
     * (index 4), and each other stat among 1 to 4 whose flag is set gains a side amount of 3, 1, 2
     * or 1 for values 1, 2, 3 and 4. Any other index, such as 0 or 5, adds 10 to ammunition[1] and the
     * side amounts to values 2 to 4.
     */
    private void pickUpAmmo() {
        this.ammoMarker.solid = false;
        if (this.playerState.ammunition[this.playerState.currentWeapon] < 99) {
            switch (this.playerState.currentWeapon) {
                case 1: {
                    this.playerState.ammunition[this.playerState.currentWeapon] += 10;
                    if (this.playerState.owned[2]) {
                        ++this.playerState.ammunition[2];
                    }

                    if (this.playerState.owned[3]) {
                        this.playerState.ammunition[3] += 2;
                    }

                    if (this.playerState.owned[4]) {
                        ++this.playerState.ammunition[4];
                    }
                    break;
                }
                case 2: {
                    this.playerState.ammunition[this.playerState.currentWeapon] += 2;
                    if (this.playerState.owned[1]) {
                        this.playerState.ammunition[1] += 3;
                    }

                    if (this.playerState.owned[3]) {
                        this.playerState.ammunition[3] += 2;
                    }

                    if (this.playerState.owned[4]) {
                        ++this.playerState.ammunition[4];
                    }
                    break;
                }
                case 3: {
                    this.playerState.ammunition[this.playerState.currentWeapon] += 5;
                    if (this.playerState.owned[1]) {
                        this.playerState.ammunition[1] += 3;
                    }

                    if (this.playerState.owned[2]) {
                        ++this.playerState.ammunition[2];
                    }

                    if (this.playerState.owned[4]) {
                        ++this.playerState.ammunition[4];
                    }
                    break;
                }
                case 4: {
                    ++this.playerState.ammunition[this.playerState.currentWeapon];
                    if (this.playerState.owned[1]) {
                        this.playerState.ammunition[1] += 3;
                    }

                    if (this.playerState.owned[2]) {
                        ++this.playerState.ammunition[2];
                    }

                    if (this.playerState.owned[3]) {
                        this.playerState.ammunition[3] += 2;
                    }
                    break;
                }
                default: {
                    this.playerState.ammunition[1] += 10;
                    if (this.playerState.owned[2]) {
                        ++this.playerState.ammunition[2];
                    }

                    if (this.playerState.owned[3]) {
                        this.playerState.ammunition[3] += 2;
                    }

                    if (this.playerState.owned[4]) {
                        ++this.playerState.ammunition[4];
                    }
                }
            }

            // Same capping as pickUpWeapon. For example, index 3 with ammunition[3] at 58 and
            // flag 1 set gives 63, cut to 60, and ammunition[1] rises by 3.
            if (this.playerState.ammunition[1] > this.maxAmmunition[1]) {
                this.playerState.ammunition[1] = this.maxAmmunition[1];
            }

            if (this.playerState.ammunition[3] > this.maxAmmunition[3]) {
                this.playerState.ammunition[3] = this.maxAmmunition[3];
            }

            if (this.playerState.ammunition[2] > this.maxAmmunition[2]) {
                this.playerState.ammunition[2] = this.maxAmmunition[2];
            }

            if (this.playerState.ammunition[4] > this.maxAmmunition[4]) {
                this.playerState.ammunition[4] = this.maxAmmunition[4];
            }
        }
    }

    /**
     * In aiMode 0, a set room flag 16 or 32 blocks the attempt without touching ammoOddsBoost.
     * Otherwise ammoOddsBoost grows by 2, or by 4 for unit kinds 6 and 8, and a roll below 22 +
     * ammoOddsBoost wins. When isLowOnAmmo holds and the threshold is still under 50, ammoOddsBoost jumps to
     * 28 so the chance becomes 50. A win queues the ammo on unit i's cell and resets ammoOddsBoost.
     * For example, ammoOddsBoost 0 with kind 6 becomes 4, so a roll below 26 wins.
     */
    private boolean tryDropAmmo(int i) {
        boolean result;
        if (this.aiMode == 0 && (this.hasRoomFlagB(16) || this.hasRoomFlagB(32))) {
            result = false;
        } else {
            ammoOddsBoost +=2;
            if (this.actors[i].type == 6 || this.actors[i].type == 8) {
                ammoOddsBoost += 2;
            }

            if (this.isLowOnAmmo() && 22 + ammoOddsBoost < 50) {
                ammoOddsBoost = 28;
            }

            if (GameScreen.randomBelow(100) >= 22 + ammoOddsBoost) {
                result = false;
            } else {
                this.dropAmmo(this.actors[i].cellX, this.actors[i].cellY);
                ammoOddsBoost = 0;
                result = true;
            }
        }

        return result;
    }

    /**
     * True only while values 1, 2 and 3 are all small (at most 7, 5 and 5); tryDropAmmo then
     * raises its odds to 50.
     */
    private boolean isLowOnAmmo() {
        return this.playerState.ammunition[1] <= 7 && this.playerState.ammunition[2] <= 5
                && this.playerState.ammunition[3] <= 5;
    }

    private boolean dropAmmo(byte x, byte y) {
        boolean result;
        if (this.ammoMarker.solid) {
            result = false;
        } else {
            this.ammoMarker.col = x;
            this.ammoMarker.row = y;
            this.ammoMarker.solid = true;
            result = true;
        }

        return result;
    }

    private boolean dropMedkit(byte x, byte y) {
        boolean result;
        if (this.medkitMarker.solid) {
            result = false;
        } else {
            this.medkitMarker.col = x;
            this.medkitMarker.row = y;
            this.medkitMarker.solid = true;
            result = true;
        }

        return result;
    }

    /**
     * In aiMode 0, a set room flag 8 or 512 blocks the attempt. Otherwise the chance is 15 in 100
     * while the player's actor row is below 4 and 5 in 100 otherwise, with no carry-over between
     * calls. A win returns true even if a medkit marker was already pending.
     */
    private boolean tryDropMedkit(int i) {
        boolean result;
        if (this.aiMode == 0 && (this.hasRoomFlagB(8) || this.hasRoomFlagB(512))) {
            result = false;
        } else {
            if (this.playerState.actor.health < 4) {
                this.medkitOddsBoost = 10;
            } else {
                this.medkitOddsBoost = 0;
            }

            if (GameScreen.randomBelow(100) >= this.medkitOddsBoost + 5) {
                result = false;
            } else {
                this.dropMedkit(this.actors[i].cellX, this.actors[i].cellY);
                result = true;
            }
        }

        return result;
    }

    /**
     * Spends one charge from ammunition[5] to call adjustEnergy toward the actor's maxHealth. Nothing
     * is spent when no charges remain or the actor is already at maxHealth.
     */
    void useMedkit() {
        if (this.playerState.ammunition[5] <= 0) {
            return;
        }
        if (this.playerState.actor.health == this.playerState.actor.maxHealth) {
            return;
        }

        adjustEnergy(this.playerState.actor, this.playerState.actor.maxHealth);
        this.playerState.ammunition[5]--;
    }

    /**
     * Consumes the medkit marker and sets owned[5]. Charges in ammunition[5] stop at 3: from 3 or more,
     * the medkit calls adjustEnergy toward maxHealth right away instead of adding a charge, so
     * ammunition[5] at 3 stays 3. selectWeapon(5) runs only while playerState.currentWeapon is 127.
     */
    private void pickUpMedkit() {
        this.medkitMarker.solid = false;
        if (this.playerState.currentWeapon == 127) {
            this.selectWeapon(5);
        }

        this.playerState.owned[5] = true;
        if (this.playerState.ammunition[5] >= 3) {
            adjustEnergy(this.playerState.actor, this.playerState.actor.maxHealth);
        } else {
            ++this.playerState.ammunition[5];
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
            this.audioControl = new SoundControl(1, 2, 1);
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

    /**
     * Loads a resource named from the id, so id 3 plays /snd/3.mid, and starts it once from the
     * beginning. The steps follow the MMAPI order: realize, set the loop count while the player is
     * still stopped, prefetch, rewind to 0, then start. Nothing happens while selection is 0 or
     * less, and errors are printed, not rethrown.
     */
    private void playMidi(int id, int extra) {
        try {
            if (this.soundSetting > 0) {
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
            if (this.soundSetting > 0) {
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
     * positions are: 0 to 4 for the five int counters, 5 for playerState.currentWeapon, 6 for the actor's
     * health, 7 for gold, 8 to 13 for owned, 14 to 19 for ammunition, 20 to 37 for upgradeLevels row by
     * row, then 38 waveIndex, 39 wavesSinceAdvance, 40 wavesCleared, 41 countdown and 42 extraEnemies. That
     * makes the logged count 43. loadSlot must read the same positions.
     */
    private void saveSlot(byte slot) {
        int indexOffset = 0;
        switch (slot) {
            case GAME_STATE_SAVE_KEY: {
                Painter.setIntSlot(slot, indexOffset, this.shotCount);
                ++indexOffset;
                Painter.setIntSlot(slot, indexOffset, this.hitCount);
                ++indexOffset;
                Painter.setIntSlot(slot, indexOffset, this.missCount);
                ++indexOffset;
                Painter.setIntSlot(slot, indexOffset, this.criticalHitCount);
                ++indexOffset;
                Painter.setIntSlot(slot, indexOffset, this.totalKills);
                ++indexOffset;
                Painter.setByteSlot(slot, indexOffset, this.playerState.currentWeapon);
                ++indexOffset;
                Painter.setByteSlot(slot, indexOffset, this.playerState.actor.health);
                ++indexOffset;
                Painter.setIntSlot(slot, indexOffset, this.gold);
                ++indexOffset;
                for (int i = 0; i < 6; ++i) {
                    Painter.setBoolSlot(slot, indexOffset, this.playerState.owned[i]);
                    ++indexOffset;
                }

                for (int i = 0; i < 6; ++i) {
                    Painter.setByteSlot(slot, indexOffset, this.playerState.ammunition[i]);
                    ++indexOffset;
                }

                for (int i = 0; i < this.upgradeLevels.length; ++i) {
                    for (int j = 0; j < this.upgradeLevels[i].length; ++j) {
                        Painter.setByteSlot(slot, indexOffset, this.upgradeLevels[i][j]);
                        ++indexOffset;
                    }
                }

                Painter.setByteSlot(slot, indexOffset, this.waveIndex);
                ++indexOffset;
                Painter.setByteSlot(slot, indexOffset, this.wavesSinceAdvance);
                ++indexOffset;

                Painter.setIntSlot(slot, indexOffset, this.wavesCleared);
                
                indexOffset = indexOffset + 1;
                Painter.setByteSlot(slot, indexOffset, this.countdown);
                ++indexOffset;
                Painter.setByteSlot(slot, indexOffset, this.extraEnemies);
                ++indexOffset;
                this.debugLog(new StringBuffer().append("indexOffset waves: ").append(indexOffset).toString());
                break;
            }
            case STAGE_PROGRESS_SAVE_KEY: {
                // stageUnlocked must be allocated before this key is saved; one boolean is written
                // per stage.
                for (int i = 0; i < this.stageUnlocked.length; ++i) {
                    Painter.setBoolSlot(slot, indexOffset, this.stageUnlocked[i]);
                    ++indexOffset;
                }
                break;
            }
            case LANGUAGE_SAVE_KEY: {
                Painter.setByteSlot(slot, indexOffset, this.languageIndex);
                break;
            }
            case SETTINGS_SAVE_KEY: {
                Painter.setByteSlot(slot, indexOffset, this.soundSetting);
                break;
            }
        }
        // Runs after every case, so each call persists exactly one record.
        Painter.saveSlots(slot, recordNames[slot]);
    }

    /**
     * Reads back one record at the positions saveSlot wrote. If a record fails to load, language
     * becomes -1, soundSetting falls back to 1, and the stage flags keep their current contents. For
     * game state, only the five int counters and extraEnemies are zeroed; gold, flags, values,
     * upgradeLevels and the rest keep what they held.
     */
    private void loadSlot(byte slot) {
        int indexOffset = 0;
        switch (slot) {
            case LANGUAGE_SAVE_KEY: {
                if (Painter.loadSlots(slot, recordNames[slot])) {
                    this.languageIndex = Painter.getByteSlot(slot, 0);
                } else {
                    this.languageIndex = -1;
                }
                break;
            }
            case SETTINGS_SAVE_KEY: {
                if (Painter.loadSlots(slot, recordNames[slot])) {
                    this.soundSetting = Painter.getByteSlot(slot, 0);
                } else {
                    this.soundSetting = 1;
                }
                break;
            }
            case GAME_STATE_SAVE_KEY: {
                if (Painter.loadSlots(slot, recordNames[slot])) {
                    this.shotCount = Painter.getIntSlot(slot, indexOffset);
                    ++indexOffset;
                    this.hitCount = Painter.getIntSlot(slot, indexOffset);
                    ++indexOffset;
                    this.missCount = Painter.getIntSlot(slot, indexOffset);
                    ++indexOffset;
                    this.criticalHitCount = Painter.getIntSlot(slot, indexOffset);
                    ++indexOffset;
                    this.totalKills = Painter.getIntSlot(slot, indexOffset);
                    ++indexOffset;
                    this.playerState.currentWeapon = Painter.getByteSlot(slot, indexOffset);
                    ++indexOffset;
                    this.playerState.actor.health = Painter.getByteSlot(slot, indexOffset);
                    ++indexOffset;
                    this.gold = Painter.getIntSlot(slot, indexOffset);
                    ++indexOffset;
                    for (int i = 0; i < 6; ++i) {
                        this.playerState.owned[i] = Painter.getBoolSlot(slot, indexOffset);
                        ++indexOffset;
                    }
                    for (int i = 0; i < 6; ++i) {
                        this.playerState.ammunition[i] = Painter.getByteSlot(slot, indexOffset);
                        ++indexOffset;
                    }
                    for (int i = 0; i < this.upgradeLevels.length; ++i) {
                        for (int j = 0; j < this.upgradeLevels[i].length; ++j) {
                            this.upgradeLevels[i][j] = Painter.getByteSlot(slot, indexOffset);
                            ++indexOffset;
                        }
                    }
                    this.waveIndex = Painter.getByteSlot(slot, indexOffset);
                    ++indexOffset;
                    this.wavesSinceAdvance = Painter.getByteSlot(slot, indexOffset);
                    ++indexOffset;
                    this.wavesCleared = Painter.getIntSlot(slot, indexOffset);
                    ++indexOffset;
                    this.countdown = Painter.getByteSlot(slot, indexOffset);
                    ++indexOffset;
                    this.extraEnemies = Painter.getByteSlot(slot, indexOffset);
                    ++indexOffset;
                    // Leaving here on success skips the fallback zeroing below.
                    break;
                }
                this.shotCount = 0;
                this.hitCount = 0;
                this.missCount = 0;
                this.criticalHitCount = 0;
                this.totalKills = 0;
                this.extraEnemies = 0;
                break;
            }
            case STAGE_PROGRESS_SAVE_KEY: {
                indexOffset = 0;
                if (!Painter.loadSlots(slot, recordNames[slot])) break;
                for (int i = 0; i < this.stageUnlocked.length; ++i) {
                    this.stageUnlocked[i] = Painter.getBoolSlot(slot, indexOffset);
                    ++indexOffset;
                }
                break;
            }
        }
    }

    /**
     * Acts only when the record already loads, so with no saved record nothing is reset or
     * written. For game state it restores the starting values: counters, gold and progress fields
     * to 0, playerState.currentWeapon to 1, actor health to 16, countdown to 2, only flags 0, 1 and 5 set,
     * the player's fields reset and upgradeLevels cleared, then writes slot 2 back. For stage
     * progress it clears the active flags, sets stageIndex to 1 and writes slot 3.
     */
    private void resetSlot(byte slot, boolean isSoftReset) {
        switch (slot) {
            case GAME_STATE_SAVE_KEY: {
                if (Painter.loadSlots(2, recordNames[2])) {
                    this.shotCount = 0;
                    this.hitCount = 0;
                    this.missCount = 0;
                    this.criticalHitCount = 0;
                    this.totalKills = 0;
                    this.playerState.currentWeapon = 1;
                    this.playerState.actor.health = 16;
                    this.gold = 0;
                    for (int i = 0; i < 6; ++i) {
                        this.playerState.owned[i] = false;
                    }
                    this.playerState.owned[0] = true;
                    this.playerState.owned[5] = true;
                    this.playerState.owned[1] = true;
                    this.player.position = 0;
                    this.player.currentWeapon = 1;
                    this.player.ammunition[0] = 0;
                    this.player.ammunition[1] = 25;
                    this.player.ammunition[2] = 0;
                    this.player.ammunition[3] = 0;
                    this.player.ammunition[4] = 0;
                    this.player.ammunition[5] = 1;
                    this.resetUpgradeLevels();
                    this.waveIndex = 0;
                    this.wavesSinceAdvance = 0;
                    this.wavesCleared = 0;
                    this.countdown = 2;
                    this.extraEnemies = 0;

                    this.saveSlot(GAME_STATE_SAVE_KEY);
                }
                break;
            }
            case STAGE_PROGRESS_SAVE_KEY: {
                if (Painter.loadSlots(3, recordNames[3])) {
                    this.resetStageUnlocks();
                    this.stageIndex = 1;

                    this.saveSlot(STAGE_PROGRESS_SAVE_KEY);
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



    /*
     * Paints the shop and upgrade screens, a "press 0" prompt and framed boxes into a Graphics, reading
     * state that input code keeps in the fields: cursors, dialog flags, prices, money and the player's
     * owned flags. Each screen clears the display, draws the title, draws a scrolled list in the top
     * three fifths, then any open dialog, a description box and a money line above a strip kept free
     * for a button image. frameCounter drives both blinking and text scrolling. cameraOffsetX serves
     * as the horizontal centre for dialogs and the prompt. paintUpgrades reads activeRow, so
     * buildVisibleList must have run with a suitable columnCount.
     */
    // Draws the shop and upgrade screens, the "press 0" prompt and framed boxes.














    /**
     * Shop screen: list of items, optional quantity picker or yes/no dialog, description box and
     * money line.
     */
    private void paintShop(Graphics g) {
        int w = screenWidth;
        int h = screenHeight;

        int x = 0, y = 0, p = 0;
        String text = "";

        int a = 0;
        int i = 0;
        int height = 24;
        int spacing = -2;
        // Rows advance by step - 2 = 30 pixels, leaving 6 pixels between 24-pixel frames.
        int step = height + 4 + 4;

        painter.setDrawColor(g, 0);
        painter.fillBox(g, 0, 0, screenWidth, screenHeight);

        painter.setDrawColor(g, 14540253);
        drawTextBox(g, title);
        y = textRenderer.getCharHeight(0) + 4 + spacing;
        // The list ends at three fifths of the height, e.g. h = 320 gives u = 192.
        int u = (h / 5) * 3;
        // With a title line of 12 pixels, y = 14 and maxRows = (192 - 14) / 30 = 5.
        int maxRows = (u - y) / (step - 2);
        int scroll = 0;
        // Scrolling keeps the cursor on the last visible row, e.g. cursorIndex 7 with maxRows 5
        // gives scroll 3.
        if (cursorIndex > maxRows - 1)
            scroll = cursorIndex - (maxRows - 1);

        // Clipping cuts any row that would extend past u.
        painter.setClipRect(g, 0, y - 2, w, u - y);
        for (i = 0; i < slots.length && i <= maxRows - 1; i++) {
            drawFrame(g, 8, y, w - 20, height);
            // List positions below 5 show a count "ammunition / maxAmmunition", and the check icon is drawn
            // when the flag is clear. Later positions map to piece i + scroll - 3, with the check
            // drawn when the flag is set.
            if (i + scroll < 5) {
                drawItemImage(g, (byte) (i + 1 + scroll), 14, y + 5);
                // Position 5 has no ammo image beside the piece.
                if (i + 1 + scroll != 5)
                    Painter.drawImageTransformed(g, ammoImage, 22, y + 5 + 3, 0, 20);
                if (!playerState.owned[i + 1 + scroll])
                    Painter.drawImageTransformed(g, checkIcon, 14, y + 5, 0, 20);
                painter.setDrawColor(g, 14540253);
                textRenderer.drawAligned(
                        g,
                        new StringBuffer().append(playerState.ammunition[i + 1 + scroll]).append(" / ").append(maxAmmunition[i + 1 + scroll]).toString(),
                        22 + ammoImage.getWidth() + 3, y + 5, w, 4, 1
                );
            } else {
                drawItemImage(g, (byte) (i + scroll - 3), 14, y + 5);
                if (playerState.owned[i + scroll - 3])
                    Painter.drawImageTransformed(g, checkIcon, 14, y + 5, 0, 20);
            }
            y += step - 2;
        }
        y = textRenderer.getCharHeight(0) + 4 + spacing;
        int v = 0;
        // The cursor frame sits at slot min(cursorIndex, maxRows - 1), which matches the scroll
        // rule, so the selected item is always framed.
        if (cursorIndex > maxRows - 1)
            v = (step - 2) * (maxRows - 1);
        else
            v = (step - 2) * cursorIndex;
        painter.setDrawColor(g, 16711680);
        painter.drawFrame(g, 8, y + v, w - 20, height);

        // Down and up arrows appear only when rows exist past the cursor or before it.
        if (cursorIndex < slots.length - 1)
            Painter.drawArrow(g, w - 8, u - 8, 1, 4, 16777215);
        if (cursorIndex > 0)
            Painter.drawArrow(g, w - 8, y, 0, 4, 16777215);

        String sss;
        if (editing) {
            // quantity picker with blinking arrows on all four sides
            int boxX = (cameraOffsetX - (w / 100) * 30 / 2);
            int boxY = u / 2 - height / 2;
            int boxW = (w / 100) * 30;
            int boxH = height;
            painter.setDrawColor(g, 0);
            painter.fillBox(g, boxX, boxY, boxW, boxH);
            drawFrame(g, boxX, boxY, boxW, boxH);
            // The four arrows vanish on every tenth frame, which makes them blink.
            if (frameCounter % 10 != 0) {
                Painter.drawArrow(g, cameraOffsetX - 2, boxY - 4, 0, 4, 16777215);
                Painter.drawArrow(g, cameraOffsetX - 2, boxY + height, 1, 4, 16777215);
                Painter.drawArrow(g, boxX - 4, boxY + height / 2, 2, 4, 16777215);
                Painter.drawArrow(g, boxX + boxW, boxY + height / 2, 3, 4, 16777215);
            }

            painter.setDrawColor(g, 14540253);
            String qtyText = "";
            // A quantity of 7 prints as "07"; 12 prints as "12".
            if (quantity < 10)
                sss = new StringBuffer().append(qtyText).append("0").append(quantity).toString();
            else
                sss = new StringBuffer().append(qtyText).append(quantity).toString();
            int sw = textRenderer.measureWidth(sss, 1);
            textRenderer.drawAligned(g, sss, boxX + boxW / 2 - sw / 2, boxY + height / 2 - textRenderer.getCharHeight(1) / 2, w, 4, 1);
        } else if (confirmMode) {
            // yes/no question; the focused answer blinks red
            int boxX = (cameraOffsetX - (w / 100) * 90 / 2);
            int boxY = u / 2 - (height / 2) * 3;
            int boxW = (w / 100) * 90;
            int boxH = height * 2;
            // Pushes the dialog down so it never covers the title line.
            if (boxY < textRenderer.getCharHeight(0) + 2)
                boxY = textRenderer.getCharHeight(0) + 6;
            painter.setDrawColor(g, 0);
            painter.fillBox(g, boxX, boxY, boxW, boxH);
            drawFrame(g, boxX, boxY, boxW, boxH);
            painter.setDrawColor(g, 14540253);
            sss = new StringBuffer().append(messages[90]).append("?").toString();
            textRenderer.drawScrolling(g, sss, boxX, boxY + height / 2 - textRenderer.getCharHeight(1) / 2, boxW, 1, 1, frameCounter * 2, cameraOffsetX, cameraOffsetX);
            if (!confirmFocus) {
                if (frameCounter % 10 == 0)
                    painter.setDrawColor(g, 16711680);
                else
                    painter.setDrawColor(g, 16777215);
            } else
                painter.setDrawColor(g, 16777215);
            // The two answers sit four pixels either side of the box centre, below the question
            // line.
            textRenderer.drawAligned(g, messages[33], boxX + boxW / 2 - 4, boxY + height / 2 + textRenderer.getCharHeight(1), w, 8, 1);
            if (confirmFocus) {
                if (frameCounter % 10 == 0)
                    painter.setDrawColor(g, 16711680);
                else
                    painter.setDrawColor(g, 16777215);
            } else
                painter.setDrawColor(g, 16777215);
            textRenderer.drawAligned(g, messages[32], boxX + boxW / 2 + 4, boxY + height / 2 + textRenderer.getCharHeight(1), w, 4, 1);
        }
        x = 0;
        painter.setClipRect(g, 0, 0, w, h);
        y = u + 2;
        p = 4;
        int ww = w - p * 2;
        // Height runs from u + 2 down to just above the strip reserved for the button image plus
        // two pixels.
        int hh = h - u - (buttonImages[iconIndices[1]].getHeight() + 2) - x - 2;
        painter.setDrawColor(g, 0);
        painter.fillBox(g, p, y, ww, hh);
        drawFrame(g, p, y, ww, hh);
        painter.setDrawColor(g, 14540253);
        // Clipping keeps long descriptions inside the box.
        painter.setClipRect(g, 0, y, w, hh - 2);
        // Rows below 5 build "prefix + space + messages[79 + cursorIndex]", with messages[23] as
        // the prefix on row 4 and messages[89] on the others.
        if (cursorIndex < 5) {
            sss = "";
            if (cursorIndex != 4)
                sss = messages[89];
            else
                sss = messages[23];
            sss = new StringBuffer().append(sss).append(" ").toString();
            sss = new StringBuffer().append(sss).append(messages[79 + cursorIndex]).toString();
            if (blocked)
                sss = messages[93];
        } else {
            // Rows from 5 on read owned[cursorIndex - 3]. When it is clear, the name is
            // messages[80 + cursorIndex - 5], e.g. row 6 gives messages[81].
            if (playerState.owned[cursorIndex - 3])
                sss = messages[92];
            else {
                sss = new StringBuffer().append(messages[90]).append(": ").toString();
                sss = new StringBuffer().append(sss).append(messages[80 + (cursorIndex - 5)]).toString();
            }
            if (blocked)
                sss = messages[93];
        }

        // If every wrapped line fits in hh, the text is wrapped. Otherwise it becomes one centred
        // scrolling line.
        int ln = textRenderer.countLines(sss, w - p * 4, 1);
        if (hh > textRenderer.getCharHeight(1) * ln)
            textRenderer.drawWrapped(g, sss, p * 2, y + 2, w - p * 4, 4, 1, textRenderer.getCharHeight(1), false);
        else
            textRenderer.drawScrolling(g, sss, p * 2, y + hh / 2 - textRenderer.getCharHeight(1) / 2, w - p * 4, 4, 1, frameCounter * 2, cameraOffsetX, cameraOffsetX);

        painter.setClipRect(g, 0, 0, w, h);
        painter.setDrawColor(g, 14540253);
        // The money line compares gold with the unit price. While editing it uses quantity times
        // price instead, e.g. 3 at 50 shows "$gold / $150". initDifficulty runs before the line is
        // built.
        if (!editing) {
            initDifficulty();
            textRenderer.drawScrolling(g, new StringBuffer().append("$").append(gold).append(" / $").append(shopPrices[cursorIndex]).toString(), x + buttonImages[iconIndices[1]].getWidth(), h - textRenderer.getCharHeight(1) - 2, w - x - buttonImages[iconIndices[1]].getWidth() * 2, 1, 1, frameCounter * 2, cameraOffsetX, cameraOffsetX);
        } else
            textRenderer.drawScrolling(g, new StringBuffer().append("$").append(gold).append(" / $").append(quantity * shopPrices[cursorIndex]).toString(), x + buttonImages[iconIndices[1]].getWidth(), h - textRenderer.getCharHeight(1) - 2, w - x - buttonImages[iconIndices[1]].getWidth() * 2, 1, 1, frameCounter * 2, cameraOffsetX, cameraOffsetX);
    }


    /**
     * Upgrade screen: the owned pieces on the left, the three stats of the selected piece on the
     * right, an optional yes/no dialog, a description and a price line.
     */
    private void paintUpgrades(Graphics g) {
        int w = screenWidth;
        int h = screenHeight;

        int x = 0, y = 0, a = 0, i = 0;
        String text = null;
        int height = 24;
        int spacing = -2;
        int step = height + 4 + 4;

        painter.setDrawColor(g, 0);
        painter.fillBox(g, 0, 0, screenWidth, screenHeight);
        painter.setDrawColor(g, 14540253);
        drawTextBox(g, title);

        y = textRenderer.getCharHeight(0) + 4 + spacing;
        int u = (h / 5) * 3;

        painter.setClipRect(g, 0, y - 2, w, u - y);
        // the active half of the screen gets the darker background
        if (weaponListFocused) {
            painter.setDrawColor(g, 1118481);
            painter.fillBox(g, 0, 0, w / 2, u);
            painter.setDrawColor(g, 0);
            painter.fillBox(g, w / 2, 0, w / 2, u);
        } else {
            painter.setDrawColor(g, 0);
            painter.fillBox(g, 0, 0, w / 2, u);
            painter.setDrawColor(g, 1118481);
            painter.fillBox(g, w / 2, 0, w / 2, u);
        }
        int maxRows = (u - y) / (step - 2);
        int scroll = 0;
        if (cursorIndex > maxRows - 1)
            scroll = cursorIndex - (maxRows - 1);
        i = 0;

        // The left column is cameraOffsetX - 20 wide, and each row draws the piece whose id
        // activeRow holds.
        for (i = 0; i < columnCount && i <= maxRows - 1; i++) {
            drawFrame(g, 8, y, cameraOffsetX - 20, height);
            drawItemImage(g, activeRow[i + scroll], 14, y + 5);
            // i is the unscrolled slot, so this highlight fires only when nothing is scrolled. The
            // block after the loop frames the last drawn row for the scrolled case.
            if (i == cursorIndex) {
                if (weaponListFocused)
                    painter.setDrawColor(g, 16711680);
                else
                    painter.setDrawColor(g, 255);
                painter.drawFrame(g, 8, y, cameraOffsetX - 20, height);
            }
            y += step - 2;
        }
        if (cursorIndex > maxRows - 1) {
            if (weaponListFocused)
                painter.setDrawColor(g, 16711680);
            else
                painter.setDrawColor(g, 255);
            painter.drawFrame(g, 8, y - (step - 2), cameraOffsetX - 20, height);
        }
        y = textRenderer.getCharHeight(0) + 4 + spacing;
        // The right column's offset follows the same rule as scroll, but uses cursorSub.
        if (cursorSub > maxRows - 1)
            a = cursorSub - (maxRows - 1);
        else
            a = 0;
        // Left-column arrows show only in buy mode and only when there are more pieces than rows.
        if (weaponListFocused && columnCount > maxRows) {
            if (cursorIndex < columnCount - 1)
                Painter.drawArrow(g, cameraOffsetX - 8, u - 8, 1, 4, 16777215);
            if (cursorIndex > 0)
                Painter.drawArrow(g, cameraOffsetX - 8, y, 0, 4, 16777215);
        }
        // Width of ": " lets a "maxed" label start right after the colon.
        int cw = textRenderer.measureWidth(": ", 1);
        if (activeRow != null) {
            // The label takes two thirds of the column's inner width. With cameraOffsetX = 120
            // that is (88 / 3) * 2 = 58 pixels, so the value starts at x = 191.
            for (i = 0; i < 3 && i <= maxRows - 1; i++) {
                drawFrame(g, cameraOffsetX + 5, y, cameraOffsetX - 20, height);
                // A stored 2 shows as level 3, and a 3 leads to the messages[87] branch below.
                byte lvl = (byte) (upgradeLevels[activeRow[cursorIndex]][i + a] + 1);
                if (lvl > 3)
                    lvl = 3;
                switch (i + a) {
                    case 0:
                        text = messages[67];
                        break;
                    case 1:
                        text = messages[68];
                        break;
                    case 2:
                        text = messages[69];
                        break;
                }
                painter.setDrawColor(g, 14540253);
                textRenderer.drawScrolling(g, text, cameraOffsetX + 12, y + 5 + 7 - textRenderer.getCharHeight(1) / 2, (cameraOffsetX - 20 - 12) / 3 * 2, 4, 1, frameCounter, 10, 0);
                if (upgradeLevels[activeRow[cursorIndex]][i + a] == 3) {
                    textRenderer.drawAligned(g, ": ", cameraOffsetX + 12 + (cameraOffsetX - 20 - 12) / 3 * 2 + 1, y + 5 + 7 - textRenderer.getCharHeight(1) / 2, w, 4, 1);
                    textRenderer.drawScrolling(g, messages[87], cameraOffsetX + 12 + (cameraOffsetX - 20 - 12) / 3 * 2 + 1 + cw,
                            y + 5 + 7 - textRenderer.getCharHeight(1) / 2, (cameraOffsetX - 20 - 12) / 3 - cw, 4, 1, frameCounter, 10, 0);
                } else
                    textRenderer.drawAligned(g, new StringBuffer().append(": ").append(lvl).toString(), cameraOffsetX + 12 + (cameraOffsetX - 20 - 12) / 3 * 2 + 1, y + 5 + 7 - textRenderer.getCharHeight(1) / 2, w, 4, 1);
                y += step - 2;
            }
        }
        int vh = 0;
        y = textRenderer.getCharHeight(1) + 4 + 6;
        // Three stat rows exist, so right-column arrows appear only when fewer than three rows
        // fit.
        vh = 3;
        if (!weaponListFocused && vh > maxRows) {
            if (cursorSub < 2)
                Painter.drawArrow(g, w - 8, u - 8, 1, 4, 16777215);
            if (cursorSub > 0)
                Painter.drawArrow(g, w - 8, y, 0, 4, 16777215);
        }
        int cursorOffset = 0;
        if (cursorSub > maxRows - 1)
            cursorOffset = (step - 2) * (maxRows - 1);
        else
            cursorOffset = (step - 2) * cursorSub;
        // Only outside buy mode does the right column get the cursor frame, offset from the y
        // recomputed above.
        if (!weaponListFocused) {
            painter.setDrawColor(g, 16711680);
            painter.drawFrame(g, cameraOffsetX + 5, y + cursorOffset - 2, cameraOffsetX - 20, height);
        }
        // On this screen editing opens the messages[88] question, and confirmYes chooses the
        // focused answer as confirmFocus does in the shop.
        if (editing) {
            // yes/no question; the focused answer blinks red
            int boxX = (cameraOffsetX - (w / 100) * 90 / 2);
            int boxY = u / 2 - (height / 2) * 3;
            int boxW = (w / 100) * 90;
            int boxH = height * 2;
            if (boxY < textRenderer.getCharHeight(0) + 2)
                boxY = textRenderer.getCharHeight(0) + 6;
            painter.setDrawColor(g, 0);
            painter.fillBox(g, boxX, boxY, boxW, boxH);
            drawFrame(g, boxX, boxY, boxW, boxH);
            painter.setDrawColor(g, 14540253);
            String prompt = messages[88];
            textRenderer.drawScrolling(g, prompt, boxX, boxY + height / 2 - textRenderer.getCharHeight(1) / 2, boxW, 1, 1, frameCounter * 2, cameraOffsetX, cameraOffsetX);
            if (!confirmYes) {
                if (frameCounter % 10 == 0)
                    painter.setDrawColor(g, 16711680);
                else
                    painter.setDrawColor(g, 16777215);
            } else
                painter.setDrawColor(g, 16777215);
            textRenderer.drawAligned(g, messages[33], boxX + boxW / 2 - 4, boxY + height / 2 + textRenderer.getCharHeight(1), w, 8, 1);
            if (confirmYes) {
                if (frameCounter % 10 == 0)
                    painter.setDrawColor(g, 16711680);
                else
                    painter.setDrawColor(g, 16777215);
            } else
                painter.setDrawColor(g, 16777215);
            textRenderer.drawAligned(g, messages[32], boxX + boxW / 2 + 4, boxY + height / 2 + textRenderer.getCharHeight(1), w, 4, 1);
        }

        x = 0;
        painter.setClipRect(g, 0, 0, w, h);
        y = u + 2;
        a = 4;
        int ww = w - a * 2;
        int hh = h - u - (buttonImages[iconIndices[1]].getHeight() + 2) - x - 2;
        painter.setDrawColor(g, 0);
        painter.fillBox(g, a, y, ww, hh);
        drawFrame(g, a, y, ww, hh);
        painter.setDrawColor(g, 14540253);
        painter.setClipRect(g, 0, y, w, hh - 2);
        // Buy mode describes the piece via messages[72 + id]. Otherwise the selected stat is
        // described via messages[84 + cursorSub], unless blocked.
        if (activeRow != null) {
            if (weaponListFocused)
                text = messages[72 + activeRow[cursorIndex]];
            else if (blocked)
                text = messages[93];
            else
                text = messages[84 + cursorSub];
        }
        int ln = 0;
        // With no activeRow, text stays null and becomes " " with zero lines, so the wrapped
        // branch draws a blank.
        if (text != null)
            ln = textRenderer.countLines(text, w - a * 4, 1);
        else
            text = " ";
        if (hh > textRenderer.getCharHeight(1) * ln) {
            if (text != null)
                textRenderer.drawWrapped(g, text, a * 2, y + 2, w - a * 4, 4, 1, textRenderer.getCharHeight(1), false);
        } else if (text != null)
            textRenderer.drawScrolling(g, text, a * 2, y + hh / 2 - textRenderer.getCharHeight(1) / 2, w - a * 4, 4, 1, frameCounter * 2, cameraOffsetX, cameraOffsetX);
        painter.setClipRect(g, 0, 0, w, h);
        painter.setDrawColor(g, 14540253);
        a = 0;
        // a now holds the selected stat's stored value. A 3 shows "--" as the price, just as buy
        // mode does.
        if (activeRow != null)
            a = upgradeLevels[activeRow[cursorIndex]][cursorSub];
        text = "";
        if (weaponListFocused)
            text = new StringBuffer().append("$").append(gold).append(" / $--").toString();
        else if (a == 3)
            text = new StringBuffer().append("$").append(gold).append(" / $--").toString();
        else {
            text = new StringBuffer().append("$").append(gold).append(" / $").toString();
            // The price comes from weaponTable, with the row chosen by getRowOffset and the column by
            // the selected piece's id.
            a = getRowOffset();
            if (activeRow != null)
                text = new StringBuffer().append(text).append(weaponTable[a][activeRow[cursorIndex]]).toString();
        }

        textRenderer.drawScrolling(g, text, x + buttonImages[iconIndices[1]].getWidth(), h - textRenderer.getCharHeight(1) - 2, w - x - buttonImages[iconIndices[1]].getWidth() * 2, 1, 1, frameCounter * 2, cameraOffsetX, cameraOffsetX);
    }

    /**
     * Counts set entries over the whole flags array, the last entry included.
     */
    private byte countOwned() {
        byte n = 0;
        for (int i = 0; i < playerState.owned.length; i++)
            if (playerState.owned[i])
                n++;
        return n;
    }

    /**
     * Records the index of each set flag in order, skipping the last flag. columnCount must be at
     * least that number or the store overflows the array, and any slots left over stay 0.
     */
    private void buildVisibleList() {
        activeRow = new byte[columnCount];
        int w = 0;
        for (int i = 0; i < playerState.owned.length - 1; i++)
            if (playerState.owned[i]) {
                activeRow[w] = (byte) i;
                w++;
            }
    }

    /**
     * Draws nothing unless Painter.hidden is set. It then blanks the screen and centres the prompt
     * text for languageIndex 0, 1 or any other value.
     */
    private final void paintPrompt(Graphics g) {
        if (!Painter.hidden)
            return;
        setRgbPacked(g, 0);
        fillBox(g, 0, 0, screenWidth, screenHeight);
        setRgbPacked(g, 16777215);
        if (languageIndex == 0)
            textRenderer.drawAligned(g, "Press 0", cameraOffsetX - textRenderer.measureWidth("Press 0", 0) / 2, cameraOffsetY, screenWidth, 0, 0);
        else if (languageIndex == 1)
            textRenderer.drawAligned(g, "Pulsa 0", cameraOffsetX - textRenderer.measureWidth("Pulsa 0", 0) / 2, cameraOffsetY, screenWidth, 0, 0);
        else
            textRenderer.drawAligned(g, "Pressione 0", cameraOffsetX - textRenderer.measureWidth("Pressione 0", 0) / 2, cameraOffsetY, screenWidth, 0, 0);

    }

    // Inner frame plus two outer rings with cut corners.
    void drawFrame(Graphics g, int x, int y, int w, int h) {
        // Innermost outline at the given rectangle.
        setRgb(g, 8, 78, 86);
        drawOutline(g, x, y, w, h);
        // Grow by one pixel on every side for the first ring.
        x -= 1;
        y -= 1;
        w += 2;
        h += 2;
        setRgb(g, 81, 84, 76);
        // Lines stop one pixel short of each end, so this ring leaves its corner pixels empty.
        drawLine(g, x + 1, y, x + w - 2, y);
        drawLine(g, x + 1, y + h - 1, x + w - 2, y + h - 1);
        drawLine(g, x, y + 1, x, y + h - 2);
        drawLine(g, x + w - 1, y + 1, x + w - 1, y + h - 2);
        // The outer ring spans two pixels past the box, e.g. x = 8, w = 100 covers 6..109.
        x -= 1;
        y -= 1;
        w += 2;
        h += 2;
        setRgb(g, 63, 88, 29);
        drawLine(g, x + 2, y, x + w - 3, y);
        drawLine(g, x + 2, y + h - 1, x + w - 3, y + h - 1);
        drawLine(g, x, y + 2, x, y + h - 3);
        drawLine(g, x + w - 1, y + 2, x + w - 1, y + h - 3);
        // Single pixels set diagonally inside the outer ring's cut corners round them off.
        fillBox(g, x + 1, y + 1, 1, 1);
        fillBox(g, x + 1, y + h - 2, 1, 1);
        fillBox(g, x + w - 2, y + 1, 1, 1);
        fillBox(g, x + w - 2, y + h - 2, 1, 1);
    }


    /*
     * Draws an isometric tile map and animated units onto a MIDP Graphics, and lays out and paints the
     * menu and dialog screens around them. Map drawing goes through drawMap and drawStackedTile, and
     * unit drawing goes drawUnit → tickUnit → drawSpriteFrame, with overlays and icons added after.
     * Every sprite ends in drawClipped, which sends frame numbers either to the RandomSource cache or
     * to imageCache. Timing comes from startTime and frameCounter, which drive the blink and removal
     * of defeated units; removing a unit can end the round. The menu builders assume painter,
     * textRenderer, menu, bootTexts and buttonImages are already set.
     */








   /**
    * Fills the view rectangle with black, then paints in three passes so later layers cover
    * earlier ones: floor tiles next to closed placed entities, then floor tiles of every visible
    * cell, then stacked wall tiles. viewX and viewY are subtracted from projected tile positions
    * and originX and originY then shift them into the clip box. A zero width or height returns
    * before the clip is touched.
    */
   void drawMap(Graphics graphics, int viewX, int viewY, int width, int height, int originX, int originY) {
      if(width == 0) {
         return;
      }

      if(height == 0) {
         return;
      }

      this.painter.setClipRect(graphics, originX, originY, width, height);
      this.painter.setDrawColorRgb(graphics, 0, 0, 0);
      this.painter.fillBox(graphics, originX, originY, width, height);

      int i;
      int k;
      int sx;
      int sy;
      byte kind;
      // For a closed, placed entity spanning entityTypes[type][5] cells, one floor tile per
      // spanned cell is drawn either beside it or under it. Which one depends on whether the
      // entity's own cell is visible or only its neighbour on the rotated side. The checks for
      // column 0 and row 0 keep the neighbour index from going negative.
      for(i = 0; i < this.entityCount; ++i) {
         if(this.entities[i].solid && !this.entities[i].visible) {
            for(k = 0; k < this.entityTypes[this.entities[i].type][5]; ++k) {
               if(this.currentRoom == this.cellKinds[this.entities[i].col][this.entities[i].row]) {
                  if(!this.entities[i].rotated) {
                     if(this.entities[i].col == 0) {
                        continue;
                     }

                     kind = this.tileTypes[this.entities[i].col - 1][this.entities[i].row + k];
                     sx = this.tileToScreenX(this.entities[i].col - 1, this.entities[i].row + k) - viewX;
                     sy = this.tileToScreenY(this.entities[i].col - 1, this.entities[i].row + k) - viewY;
                  } else {
                     if(this.entities[i].row == 0) {
                        continue;
                     }

                     kind = this.tileTypes[this.entities[i].col + k][this.entities[i].row - 1];
                     sx = this.tileToScreenX(this.entities[i].col + k, this.entities[i].row - 1) - viewX;
                     sy = this.tileToScreenY(this.entities[i].col + k, this.entities[i].row - 1) - viewY;
                  }
               } else if(!this.entities[i].rotated) {
                  if(this.entities[i].col == 0 || this.currentRoom != this.cellKinds[this.entities[i].col - 1][this.entities[i].row]) {
                     continue;
                  }

                  kind = this.tileTypes[this.entities[i].col][this.entities[i].row + k];
                  sx = this.tileToScreenX(this.entities[i].col, this.entities[i].row + k) - viewX;
                  sy = this.tileToScreenY(this.entities[i].col, this.entities[i].row + k) - viewY;
               } else {
                  if(this.entities[i].row == 0 || this.currentRoom != this.cellKinds[this.entities[i].col][this.entities[i].row - 1]) {
                     continue;
                  }

                  kind = this.tileTypes[this.entities[i].col + k][this.entities[i].row];
                  sx = this.tileToScreenX(this.entities[i].col + k, this.entities[i].row) - viewX;
                  sy = this.tileToScreenY(this.entities[i].col + k, this.entities[i].row) - viewY;
               }

               // Tile kind 127 marks an empty floor slot; other kinds map to frames from 89 up,
               // which drawClipped sends to the cache offset by cash.
               if(kind != 127) {
                  this.drawClipped(graphics, 89 + kind, sx + originX, sy + originY, 36, 18, 0, 0, 0);
               }
            }
         }
      }

      for(i = 0; i < this.mapWidth; ++i) {
         for(k = 0; k < this.mapHeight; ++k) {
            if(this.cellKinds[i][k] == this.currentRoom) {
               sx = this.tileToScreenX(i, k) - viewX;
               sy = this.tileToScreenY(i, k) - viewY;
               kind = this.tileTypes[i][k];
               if(kind != 127) {
                  this.drawClipped(graphics, 89 + kind, sx + originX, sy + originY, 36, 18, 0, 0, 0);
               }
            }
         }
      }

      for(i = 0; i < this.mapWidth; ++i) {
         for(k = 0; k < this.mapHeight; ++k) {
            if(this.cellKinds[i][k] == this.currentRoom) {
               sx = this.tileToScreenX(i, k) - viewX;
               sy = this.tileToScreenY(i, k) - viewY;
               // Walls are drawn after all floor tiles so that a wall standing on one cell is not
               // painted over by the floor of the next cell.
               this.drawStackedTile(graphics, this.horizontalWalls[i][k], true, true, sx + originX, sy + originY);
               this.drawStackedTile(graphics, this.lowerIds[i][k], false, true, sx + originX, sy + originY);
            }
         }
      }

      for(i = 0; i < this.entityCount; ++i) {
         if(this.entities[i].visible && this.currentRoom == this.cellKinds[this.entities[i].col][this.entities[i].row] && this.entityTypes[this.entities[i].type][6] == 1) {
            sx = this.tileToScreenX(this.entities[i].col, this.entities[i].row) - viewX;
            sy = this.tileToScreenY(this.entities[i].col, this.entities[i].row) - viewY;
         }
      }

   }

   /**
    * With left true the sprite fills the left 18-pixel half of the 36-pixel cell; otherwise x
    * moves 18 right and the source is read from offset 18. For example, tile 0x03FF skips the low
    * layer (255) and, when right is true, draws frame 109+3 one column up. The high layer is drawn
    * only when right is true.
    */
   void drawStackedTile(Graphics graphics, short tile, boolean left, boolean right, int x, int y) {
      if(tile == -1) {
         return;
      }

      int dy;
      if(left) {
         dy = 0;
      } else {
         x += 18;
         dy = 18;
      }

      // low byte: lower tile, high byte: upper tile (255 = none)
      int low = tile & 255;
      if(low != 255) {
         // The lower layer is drawn twice, at y-21 and y-20.
         this.drawClipped(graphics, 109 + low, x, y - 21, 18, 29, dy, 0, 0);
         this.drawClipped(graphics, 109 + low, x, y - 21 + 1, 18, 29, dy, 0, 0);
      }

      if(!right) {
         return;
      }

      int high = tile >> 8 & 255;
      if(high != 255) {
         this.drawClipped(graphics, 109 + high, x, y - 42 + 1, 18, 29, dy, 0, 0);
      }

   }

   void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
      graphics.drawLine(x1, y1, x2, y2);
   }

   void drawOutline(Graphics graphics, int x, int y, int w, int h) {
      // MIDP drawRect covers width+1 by height+1 pixels, so one is taken off each so the outline
      // fills exactly w by h.
      graphics.drawRect(x, y, w - 1, h - 1);
   }

   void fillBox(Graphics graphics, int x, int y, int w, int h) {
      graphics.fillRect(x, y, w, h);
   }

   void setRgb(Graphics graphics, int r, int g, int b) {
      graphics.setColor(r, g, b);
   }

   void setRgbPacked(Graphics graphics, int rgb) {
      // Splits 0xRRGGBB into channels; for example 0xFF8000 gives 255, 128, 0.
      this.setRgb(graphics, rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255);
   }

   /**
    * Returns true when the second rectangle overlaps the first on both axes. On each axis it
    * either starts inside the first span or starts before it and reaches into it. For example
    * (0,0,10,10) against (8,5,4,4) is true; (10,0,...) is false because 10 is outside [0,10).
    */
   boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return (x2 < x1 || x2 >= x1 + w1) && (x2 >= x1 || x2 + w2 <= x1)?false:(y2 >= y1 && y2 < y1 + h1?true:y2 < y1 && y2 + h2 > y1);
   }

   boolean containsPoint(int x, int y, int rx, int ry, int rw, int rh) {
      return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
   }

   int clamp(int v, int lo, int hi) {
      // lo is tested first, so if lo exceeds hi a value below lo yields lo and any other value
      // yields hi.
      return lo > v?lo:(v > hi?hi:v);
   }

   int square(int v) {
      return v * v;
   }

   public int randomByte() {
      return this.rng.nextInt() & 255;
   }

   public static int randomBelow(int n) {
      // Result lies in 0..n-1 for positive n; n of zero throws ArithmeticException from the
      // remainder.
      return Math.abs(random.nextInt() % n);
   }

   int nextRandom() {
      // Builds a 32-bit value from four independent random bytes, high byte first, then takes its
      // absolute value.
      return Math.abs(this.randomByte() << 24 | this.randomByte() << 16 | this.randomByte() << 8 | this.randomByte());
   }

   /**
    * Draws only if the target box touches the screen, clips to the box, and restores the caller's
    * clip afterwards. Frames 9-88 go to the cache as frame-9; frames 89-108 are shifted by cash;
    * frames 109-138 are shifted by cash+cursorCol. Anything else comes from imageCache with anchor
    * 20, which is TOP|LEFT. offX and offY move the source image so the wanted region lands inside
    * the box.
    */
   void drawClipped(Graphics graphics, int frame, int x, int y, int w, int h, int offX, int offY, int flags) {
      if(this.rectsOverlap(x, y, w, h, 0, 0, screenWidth, screenHeight)) {
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         int i;
         // Flag bit 0 mirrors horizontally without a transformed image: for screen column i, the
         // source is placed so that column w-1-i of the region shows through a one-pixel clip. For
         // example, with w=4 and offX=0, column 0 shows source column 3.
         if((flags & 1) != 0) {
            // mirrored: draw one column at a time from the opposite side of the source
            for(i = 0; i < w; ++i) {
               graphics.clipRect(x + i, y, 1, h);
               if(frame >= 9 && frame < 89) {
                  this.cache.drawFrame(graphics, x + i - (offX + w - i - 1), y - offY, frame - 9);
               } else if(frame >= 89 && frame < 109) {
                  this.cache.drawFrame(graphics, x + i - (offX + w - i - 1), y - offY, frame - 89 + this.cash);
               } else if(frame >= 109 && frame < 139) {
                  this.cache.drawFrame(graphics, x + i - (offX + w - i - 1), y - offY, frame - 109 + this.cash + this.cursorCol);
               } else {
                  graphics.drawImage(this.imageCache[frame], x + i - (offX + w - i - 1), y - offY, 20);
               }

               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
         } else {
            graphics.clipRect(x, y, w, h);
            if(frame >= 9 && frame < 89) {
               this.cache.drawFrame(graphics, x - offX, y - offY, frame - 9);
            } else if(frame >= 89 && frame < 109) {
               this.cache.drawFrame(graphics, x - offX, y - offY, frame - 89 + this.cash);
            } else if(frame >= 109 && frame < 139) {
               this.cache.drawFrame(graphics, x - offX, y - offY, frame - 109 + this.cash + this.cursorCol);
            } else {
               graphics.drawImage(this.imageCache[frame], x - offX, y - offY, 20);
            }
         }

         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   /**
    * Brings the frame's recorded flip state in line with the request, then resolves the
    * destination box. The srcX and srcY arguments are folded into 0..255, so -10 becomes 246. When
    * flipped, the box is mirrored inside the 36-pixel cell: x=100, offX=4, w=10 gives drawX 122. A
    * flip also forces mirror flag 1 in drawClipped.
    */
   void drawSpriteFrame(Graphics graphics, int frame, int x, int y, int offX, int offY, int w, int h, int srcX, int srcY, int flags, boolean flip) {
      if(this.imageFlipped[frame] != flip) {
         this.toggleImageFlip(frame);
      }

      if(srcX < 0) {
         srcX += 256;
      }

      if(srcY < 0) {
         srcY += 256;
      }

      int drawX;
      int drawY;
      if(!flip) {
         drawX = x + offX;
         drawY = y + offY;
      } else {
         drawX = x + 36 - offX - w;
         drawY = y + offY;
      }

      if(flip) {
         flags = 1;
      }

      this.drawClipped(graphics, frame, drawX, drawY, w, h, srcX, srcY, flags);
   }

   boolean isPassable(Actor unit) {
      return SpriteTables.unitActions[unit.type][unit.action][2] != 0;
   }

   void toggleImageFlip(int frame) {
      this.imageFlipped[frame] = !this.imageFlipped[frame];
   }

   /**
    * Clears the selection state; selectedEntity -1 means no entity is chosen.
    */
   void resetSelection() {
      this.mapMode = 0;
      this.actionLocked = false;
      this.ignoreDoors = false;
      this.actionIndex = 0;
      this.selectedEntity = -1;
      this.offsetDx = 0;
      this.offsetDy = 0;
   }

   /**
    * Skips the unit when tickUnit hides it, picks a body frame from the sprite tables, and draws
    * it with the overlay and icon on top. Directions above 4 are drawn flipped using the mirror
    * direction 8-direction, so direction 6 uses row 2. Actions whose table column 3 equals 4 pick
    * their path row from whether the unit faces within one step of direction 0.
    */
   void drawUnit(Graphics graphics, Actor unit, int x, int y) {
      if(unit.type == 0) {
      }

      if(this.tickUnit(unit)) {
         return;
      }

      int baseFrame = imageBaseByType[unit.type];
      int state = SpriteTables.unitActions[unit.type][unit.action][4];
      boolean flip = unit.direction > 4;

      int frame;
      if(SpriteTables.unitActions[unit.type][unit.action][3] == 4) {
         frame = SpriteTables.typeHeadingFrames[unit.type][state][this.isWithinRange(unit, 0, 1)?0:1][unit.frame];
      } else {
         frame = SpriteTables.stateFrames[state][flip?8 - unit.direction:unit.direction][unit.frame];
      }

      this.drawSpriteFrame(graphics, baseFrame, x, y, SpriteData.spriteRects[unit.type][frame][4], SpriteData.spriteRects[unit.type][frame][5], SpriteData.spriteRects[unit.type][frame][2], SpriteData.spriteRects[unit.type][frame][3], SpriteData.spriteRects[unit.type][frame][0], SpriteData.spriteRects[unit.type][frame][1], 0, flip);
      // For the player's actor, focusX and focusY are set to the centre of the drawn body
      // rectangle, mirrored inside the 36-pixel cell when flipped.
      if(unit == this.playerState.actor) {
         if(!flip) {
            this.focusX = x + SpriteData.spriteRects[unit.type][frame][4] + SpriteData.spriteRects[unit.type][frame][2] / 2;
            this.focusY = y + SpriteData.spriteRects[unit.type][frame][5] + SpriteData.spriteRects[unit.type][frame][3] / 2;
         } else {
            this.focusX = x + 36 - SpriteData.spriteRects[unit.type][frame][4] - SpriteData.spriteRects[unit.type][frame][2] / 2;
            this.focusY = y + SpriteData.spriteRects[unit.type][frame][5] + SpriteData.spriteRects[unit.type][frame][3] / 2;
         }
      }

      this.drawUnitOverlay(graphics, unit, baseFrame, frame, x, y, flip);
      this.drawUnitIcon(graphics, unit, x, y);
   }

   /**
    * Only types 0 and 1 with body frames 10 to 21 get an extra layer; the alternate rectangle
    * index is chosen from the player state. Kind 127 or currentWeapon 0 uses index+14, currentWeapon 1 or 2
    * uses index-10 (so 10 maps to 0), and currentWeapon 3 or 4 uses index+2. Other currentWeapon values draw
    * nothing.
    */
   void drawUnitOverlay(Graphics graphics, Actor unit, int baseFrame, int index, int x, int y, boolean flip) {
      if(unit.type == 0 || unit.type == 1) {
         if(index > 9 && index < 22) {
            int rectIndex;
            if(player.actor.iconKind != 127 && player.currentWeapon != 0) {
               if(player.currentWeapon != 1 && player.currentWeapon != 2) {
                  if(player.currentWeapon == 3 || player.currentWeapon == 4) {
                     rectIndex = index + 2;
                     this.drawSpriteFrame(graphics, baseFrame, x, y, SpriteData.armRects[unit.type][rectIndex][4], SpriteData.armRects[unit.type][rectIndex][5], SpriteData.armRects[unit.type][rectIndex][2], SpriteData.armRects[unit.type][rectIndex][3], SpriteData.armRects[unit.type][rectIndex][0], SpriteData.armRects[unit.type][rectIndex][1], 0, flip);
                  }
               } else {
                  rectIndex = index - 10;
                  this.drawSpriteFrame(graphics, baseFrame, x, y, SpriteData.armRects[unit.type][rectIndex][4], SpriteData.armRects[unit.type][rectIndex][5], SpriteData.armRects[unit.type][rectIndex][2], SpriteData.armRects[unit.type][rectIndex][3], SpriteData.armRects[unit.type][rectIndex][0], SpriteData.armRects[unit.type][rectIndex][1], 0, flip);
               }
            } else {
               rectIndex = index + 14;
               this.drawSpriteFrame(graphics, baseFrame, x, y, SpriteData.armRects[unit.type][rectIndex][4], SpriteData.armRects[unit.type][rectIndex][5], SpriteData.armRects[unit.type][rectIndex][2], SpriteData.armRects[unit.type][rectIndex][3], SpriteData.armRects[unit.type][rectIndex][0], SpriteData.armRects[unit.type][rectIndex][1], 0, flip);
            }
         }

      }
   }

   /**
    * Kind, the action's icon state and the chosen frame each use 127 to mean no icon, and any of
    * them returns before drawing. Frame selection follows the same facing and mirroring rules as
    * drawUnit, but rectangles come from iconRects for the kind.
    */
   void drawUnitIcon(Graphics graphics, Actor unit, int x, int y) {
      if(unit.iconKind == 127) {
         return;
      }

      byte subtype = unit.iconKind;
      int baseFrame = overlayBaseByKind[unit.iconKind];
      int state = SpriteTables.unitActions[unit.type][unit.action][5];
      byte dir = unit.direction;
      if(state == 127) {
         return;
      }

      boolean flip = dir > 4;

      int frame;
      if(SpriteTables.unitActions[unit.type][unit.action][3] == 4) {
         frame = SpriteTables.headingFrames[state][this.isWithinRange(unit, 0, 1)?0:1][unit.frame];
      } else {
         frame = SpriteTables.stateFrames[state][flip?8 - dir:dir][unit.frame];
      }

      if(frame == 127) {
         return;
      }

      this.drawSpriteFrame(graphics, baseFrame, x, y, SpriteTables.iconRects[subtype][frame][4], SpriteTables.iconRects[subtype][frame][5], SpriteTables.iconRects[subtype][frame][2], SpriteTables.iconRects[subtype][frame][3], SpriteTables.iconRects[subtype][frame][0], SpriteTables.iconRects[subtype][frame][1], 0, flip);
   }

   // Handles a defeated unit: blinks it shortly before removal, then counts it once.
   private boolean tickUnit(Actor unit) {
      // Returning true tells drawUnit not to draw the unit. During the 3000 ms after stateTime the
      // unit is drawn, except in the last 1000 ms, when it is hidden on two of every three frames.
      // After that it is never drawn, and the counting block runs once because counted is set.
      if(unit.action != 4 || unit.type == 0 || unit.type == 1) {
         return false;
      }

      if(unit.stateTime + 3000L > this.startTime) {
         if(unit.stateTime + 3000L - this.startTime < 1000L) {
            if(this.frameCounter % 3 != 0) {
               return true;
            }

            return false;
         } else {
            return false;
         }
      }

      if(!unit.counted) {
         ++this.killCount;
         ++this.totalKills;
         --this.aliveCount;
         // In aiMode 1, reaching the level's kill target from waveTable column 0 adds that
         // level's column-6 reward to gold, capped at 9999 (cheatsEnabled sets it straight to 9999). It
         // then ends the round, opens the safe-room menu and resets purchase state. In aiMode 0,
         // reaching stageTable column 2 ends the round and switches to mode 3 with nextState 19.
         if(this.killCount >= this.waveTable[this.waveIndex][0] && this.aiMode == 1) {
            if(this.cheatsEnabled) {
               this.gold = 9999;
            } else {
               this.gold += this.waveTable[this.waveIndex][6];
            }

            if(this.gold > 9999) {
               this.gold = 9999;
            }

            this.stopSound();
            this.setTitle(this.messages[19]);
            ++this.wavesSinceAdvance;
            ++this.wavesCleared;
            this.flags = 138;
            this.lastEvent = 0;
            this.buildSafeRoomMenu();
            this.quantity = 0;
            this.editing = false;
            this.confirmMode = false;
            this.confirmFocus = false;
            this.setTransitionArgs((byte)0, (byte)1);
         } else if(this.killCount >= this.stageTable[this.stageIndex][2] && this.aiMode == 0) {
            this.stopSound();
            nextState = 19;
            mode = 5;
            this.setMode((byte)3, false);
         }
      }

      unit.counted = true;
      // Counted once, the defeated unit frees its slot for the next spawn.
      unit.active = false;
      unit.free = true;
      return true;
   }

   boolean isWithinRange(Actor unit, int a, int b) {
      // Circular distance on eight directions: the unit counts as facing a when the gap is at most
      // b either way round. For example, direction 7 with a=0 and b=1 gives 7 >= 8-1, so true.
      return Math.abs(unit.direction - a) <= b?true:(Math.abs(unit.direction - a) >= 8 - b?true:false);
   }

   private void paintTitleMenu(Graphics graphics) {
      this.drawTextBox(graphics, this.title);
      if(this.menu != null) {
         this.menu.paint(graphics);
      }

   }

   private void paintTitledMenu(Graphics graphics) {
      this.drawTextBox(graphics, this.title);
      if(this.menu != null) {
         this.menu.paint(graphics);
      }

   }

   private void paintStageSelect(Graphics graphics) {
      this.drawTextBox(graphics, this.title);
      if(this.dialog != null) {
         this.dialog.paint(graphics);
      }

      // The stage line sits two-fifths down the screen plus four text rows. The left arrow is
      // hidden on stage 1, and the right arrow is shown only when the next stage exists and is
      // unlocked.
      int y = screenHeight / 5 * 2 + this.textRenderer.getCharHeight(1) * 4;
      this.painter.setDrawColor(graphics, 16777215);
      this.textRenderer.drawAligned(graphics, (new StringBuffer()).append(this.messages[31]).append(" ").append(this.stageIndex).toString(), 0, y, screenWidth, 1, 1);
      if(this.stageIndex != 1) {
         Painter.drawArrow(graphics, screenWidth / 6 * 1, y + this.textRenderer.getCharHeight(1) / 2, 2, 4, 16777215);
      }

      if(this.stageIndex < this.maxStage && this.stageUnlocked[this.stageIndex + 1]) {
         Painter.drawArrow(graphics, screenWidth / 6 * 5, y + this.textRenderer.getCharHeight(1) / 2, 3, 4, 16777215);
      }

   }

   private void paintDialogMenu(Graphics graphics) {
      this.drawTextBox(graphics, this.title);
      if(this.dialog != null) {
         this.dialog.paint(graphics);
      }

      if(this.menu != null) {
         this.menu.paint(graphics);
      }

   }

   private void drawTitleMenu(Graphics graphics) {
      this.drawTextBox(graphics, this.title);
      if(this.menu != null) {
         this.menu.paint(graphics);
      }

   }

   private void renderTitleMenu(Graphics graphics) {
      this.drawTextBox(graphics, this.title);
      if(this.menu != null) {
         this.menu.paint(graphics);
      }

   }

   private void drawDialogMenu(Graphics graphics) {
      this.drawTextBox(graphics, this.title);
      if(this.dialog != null) {
         this.dialog.paint(graphics);
      }

      if(this.menu != null) {
         this.menu.paint(graphics);
      }

   }

   private void paintMenuWithHint(Graphics graphics) {
      this.drawTextBox(graphics, this.title);
      if(this.menu != null) {
         this.menu.paint(graphics);
      }

      this.painter.setDrawColor(graphics, 16777215);
      if(this.showHint) {
         // Hint strings start at message 64 and follow the menu selection, so menu must be set
         // whenever showHint is true.
         this.textRenderer.drawWrapped(graphics, this.messages[64 + this.menu.getChoice()], 2, this.hintY, screenWidth - 4, 1, 1, this.textRenderer.getCharHeight(1), false);
      }

   }

   private void paintMenuPage(Graphics graphics) {
      this.drawTextBox(graphics, this.title);
      if(this.menu != null) {
         this.menu.paint(graphics);
      }

   }

   private void renderDialogMenu(Graphics graphics) {
      this.drawTextBox(graphics, this.title);
      if(this.dialog != null) {
         this.dialog.paint(graphics);
      }

      if(this.menu != null) {
         this.menu.paint(graphics);
      }

   }

   private void paintSoftKeys(Graphics graphics) {
      // screenState equal to 3 hides both soft keys. A negative icon index hides that side only.
      // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT.
      if(screenState == 3) {
         return;
      }

      if(this.iconIndices[0] >= 0) {
         this.painter.drawImageAt(graphics, this.buttonImages[this.iconIndices[0]], 0, screenHeight - 0, 36);
      }

      if(this.iconIndices[1] >= 0) {
         this.painter.drawImageAt(graphics, this.buttonImages[this.iconIndices[1]], screenWidth - 0, screenHeight - 0, 40);
      }

   }

   /**
    * Isometric projection with 36 by 18 pixel diamonds: col 3, row 1 gives x =
    * mapPixelHalfWidth+18 and y = 36.
    */
   int tileToScreenX(int col, int row) {
      return this.mapPixelHalfWidth + (col - 1) * 18 - row * 18;
   }

   int tileToScreenY(int col, int row) {
      return row * 9 + col * 9;
   }

   /**
    * Undoes the projection by combining y with half the horizontal offset from mapPixelHalfWidth,
    * which cancels one grid axis. Integer division truncates toward zero.
    */
   int screenToTileX(int x, int y) {
      return (y - (x - this.mapPixelHalfWidth) / 2) / 18;
   }

   int screenToTileY(int x, int y) {
      return (y + (x - this.mapPixelHalfWidth) / 2) / 18;
   }

   void setScroll(int x, int y) {
      this.cameraX = x;
      this.cameraY = y;
   }

   boolean isSelectionBlocked() {
      // Non-short-circuit | evaluates both tests. The selection is blocked in actions 0 and 8-11,
      // or once animStep exceeds a nonzero limit in the action's table column 2.
      return (this.playerState.actor.action == 0 || this.playerState.actor.action == 8 || this.playerState.actor.action == 9 || this.playerState.actor.action == 10 || this.playerState.actor.action == 11) | (SpriteTables.unitActions[this.playerState.actor.type][this.playerState.actor.action][2] != 0 && SpriteTables.unitActions[this.playerState.actor.type][this.playerState.actor.action][2] < this.playerState.actor.frame);
   }

   int scaleByDistance(int dist, int scale) {
      // Scales dist by lastTick/64 and clamps it to at least 1 and at most 65536/scale+1; for
      // example dist 10 and lastTick 128 give 20. scale must be nonzero.
      return this.clamp(dist * this.lastTick >> 6, 1, 65536 / scale + 1);
   }

   private void setTitle(String m) {
      this.title = m;
   }

   public void buildLanguageMenu() {
      if(this.languageIndex == -1) {
         this.languageIndex = 0;
      }

      // Any languageIndex of -1 was reset just above, so the ternary always takes the stored index
      // here.
      this.setTitle(this.bootTexts[this.languageIndex == -1?0:this.languageIndex][1]);
      menuItems = null;
      menuItems = this.painter.getLanguageNames();

      byte rows = 3;
      int maxHeight = screenHeight;
      // With maxHeight equal to screenHeight this puts the layout anchor 10 pixels above
      // mid-screen.
      int top = screenHeight - maxHeight / 2 - 10;

      // shrink the column count until the menu fits on screen
      while(true) {
         this.menu.layoutMenu(menuItems, screenWidth / 2, top + 0, rows, 0, 0, 2, this.menuColor, (byte)2, true, false);
         if(rows == 1 || this.menu.totalHeight() <= maxHeight) {
            this.menu.setChoice(this.languageIndex);
            this.lastSelected = this.languageIndex;
            this.lastIndex = this.languageIndex;
            return;
         }

         // Starting from 3, one step reaches 1, at which point the loop accepts the layout
         // whatever its height.
         rows -= 2;
      }
   }

   /**
    * The two choices are placed just above the soft-key bar, and the text box takes the space left
    * above them, 20 pixels short. If that box shows fewer than four lines, it is resized to the
    * top and bottom images plus four rows of text height+2 and laid out again. A pendingSelection
    * other than -1 is applied once and then cleared.
    */
   private void buildDialog() {
      this.setTitle(this.bodyTitle);
      String[] ss = new String[]{this.bootTexts[this.languageIndex][4], this.bootTexts[this.languageIndex][5]};
      this.menu.layoutMenu(ss, screenWidth / 2, screenHeight / 2 + 0, 2, 0, 0, 2, this.menuColor, (byte)2, true, false);
      this.menu.setCenterY(screenHeight - this.buttonImages[0].getHeight() - this.menu.totalHeight() / 2 + 0);
      if(this.dialog == null) {
         this.dialog = new TextBox(this.painter, this.textRenderer, (byte)1);
      }

      int boxX = 0;
      int boxY = 0;
      int boxHeight = screenHeight - this.buttonImages[0].getHeight() - 7 - this.menu.totalHeight() - 20;
      boxY = screenHeight - this.buttonImages[0].getHeight() - 7 - this.menu.totalHeight() - boxHeight / 2;
      this.dialog.setContent(this.bodyText, screenWidth / 2, boxY, screenWidth * 88 / 100, boxHeight, 1, 2, true);
      if(this.dialog.getVisibleLines() < 4) {
         boxHeight = this.dialog.topImage.getHeight() + this.dialog.bottomImage.getHeight() + 4 * (this.textRenderer.getCharHeight(1) + 2);
         boxY = screenHeight - this.buttonImages[0].getHeight() - 7 - this.menu.totalHeight() - boxHeight / 2 + 2;
         this.dialog.setContent(this.bodyText, screenWidth / 2, boxY, screenWidth * 88 / 100, boxHeight, 1, 2, true);
      }

      if(this.pendingSelection == -1) {
         this.menu.setChoice((byte)0);
      } else {
         this.menu.setChoice(this.pendingSelection);
      }

      this.pendingSelection = -1;
   }

    /*
     * Runs one frame of whichever screen or game turn is active: the menu handlers poll
     * `menu`/`dialog`, read keys through `consumeKey`, and leave a screen by storing the target in
     * `nextState` and a return or context value in `mode` before calling `setMode((byte) 3, false)`.
     * `updateGame` drives play. It applies the per-event step, then, while flag bit 0x100 is set,
     * spawns enemies, moves pieces and actors, runs unit reactions and effects, and in `aiMode` 0
     * advances the room timers and checks for a win or loss. The wave counters (`spawnedCount`, `killCount`,
     * `aliveCount`, `idleCounter`, `exitState`) and the static `nextState`/`mode`/`subState` are
     * shared by all of these methods. The order of these calls within a frame matters.
     */

  // sound control









  /**
   * Lets the player browse the stage descriptions and start or leave the stage selection. Stages
   * are numbered from 1, and stage n shows `messages[99 + n]`.
   */
  private void handleMissionSelect() {
	  // size and start position of the stage description text
	  int rowHeight = screenHeight / 5 * 2;
	  int textY = rowHeight / 2 + textRenderer.getCharHeight( 1 ) * 3;

	  dialog.update();
	  dialog.handleKey( lastKeyCode );

	  // With `||`, `consumeKey(32768)` is only called when `consumeKey(2)` returned false.
	  if ( consumeKey( 2 ) || consumeKey( 32768 ) ) {
		  stageIndex--;
		  if( stageIndex < 1 )
			  stageIndex = 1;
		  int index = stageIndex - 1;
		  dialog.setContent(
				  messages[100+index],
				  screenWidth/2, textY,
				  screenWidth * 90 / 100 , rowHeight,
				  1, 2, false );

	  } else if ( consumeKey( 4 ) || consumeKey( 8192 ) ) {
		  // Stepping forward is undone when the next stage is locked; for example, with stage 3
		  // shown and `stageUnlocked[4]` false, the index returns to 3. The `stageIndex <=
		  // maxStage` test comes first, so `stageUnlocked` is never read past `maxStage`.
		  stageIndex++;
		  // only move on to unlocked stages
		  if( stageIndex <= maxStage && !stageUnlocked[stageIndex] ) {
			  stageIndex--;
		  }
		  if( stageIndex > maxStage )
			  stageIndex = maxStage;

		  int index = stageIndex - 1;
		  dialog.setContent(
				  messages[100+index],
				  screenWidth/2, textY,
				  screenWidth * 90 / 100 , rowHeight,
				  1, 2, false );
	  } else if ( consumeKey( 256 ) || consumeKey( 32 ) || consumeKey( 16384 ) ) {
		 // `aiMode` 0 makes `loadSpawnRules`, `spawnEnemies` and `updateTimers` use the
		 // `stageTable` row of the chosen stage.
		 initGame();
		 nextState = 5;
	     mode = 17;
	     aiMode = 0;
	     setMode( ( byte ) 3, false );
	  }
	  else if ( consumeKey( 512 ) ) {
	     nextState = 16;
	     mode = 17;
	     setMode( ( byte ) 3, false );
	  }
  }
  /**
   * Reacts to the two retry menu choices once the menu reports it has finished. Any other choice
   * leaves the screen unchanged.
   */
  private void handleMissionFailed()
  {
	  if ( menu != null )
	  {
		  menu.update();
		  menu.handleKey( lastKeyCode );
	  }

	  if ( dialog != null )
	  {
		  dialog.update();
		  dialog.handleKey( lastKeyCode );
	  }

	  if ( menu.isFinished() )
	  {
	  	switch ( menu.getChoice() )
	  	{
	  	   case 0:
		        nextState = 5;
		        mode = 20;
		        // 384 is 0x180, so bit 0x100 is set and `updateGame` will run the gameplay block
		        // once the game state is entered.
		        flags = 384;
		        setMode( ( byte ) 3, false );
		        break;
	  	   case 1:
		        nextState = 4;
		        mode = 20;
		        unloadResources();
		        setMode( ( byte ) 3, false );
		        break;
	  	   default :
	  	        break;
	  	}
	  }
  }
  private void handleMissionComplete()
  {
	  if ( menu != null )
	  {
		  menu.update();
		  menu.handleKey( lastKeyCode );
	  }

	  // Choice 0 first targets state 17, but `unlockNextStage` overwrites `nextState` with 21 when
	  // the current stage is already `maxStage`. In that case `setMode` runs twice and the final
	  // target is 21.
	  if ( menu.isFinished() )
	  {
		  switch ( menu.getChoice() )
	  	  {
	  		  case 0:
	  			nextState = 17;
	  		    mode = 19;
	  			unlockNextStage();
	  			saveSlot( STAGE_PROGRESS_SAVE_KEY );
	  			setMode( ( byte ) 3, false );
	  		  break;
	  		  default :
	  		  break;
	  	  }
	  }
  }
  /**
   * Only choice 0 leaves the completion screen; resources are unloaded before switching to state 4.
   */
  private void handleAllMissionsComplete()
  {
  	if ( menu != null )
  	{
  		menu.update();
  		menu.handleKey( lastKeyCode );
  	}
  	if ( dialog != null )
  	{
  		dialog.update();
  		dialog.handleKey( lastKeyCode );
  	}
  	if ( menu.isFinished() )
  	{
  		switch ( menu.getChoice() )
  		{
  		    case 0:
  		    nextState = 4;
  		    mode = 21;
  		    unloadResources();
  		    setMode( ( byte ) 3, false );
  		  break;
  		  default :
  		  break;
  		}
  	}
  }
  private void handleResults()
  {
  	if ( menu != null )
  	{
  		menu.update();
  		menu.handleKey( lastKeyCode );
  	}
  	if ( dialog != null )
  	{
  		dialog.update();
  		dialog.handleKey( lastKeyCode );
  	}
  	if ( menu.isFinished() )
  	{
  		switch ( menu.getChoice() )
  		{
  			case 0: // OK, back to the main menu
  			nextState = 4;
  			mode = 22;
  			unloadResources();
  			totalKills = 0;
  			// `exitRequested` is cleared right after the reset, so slot 2 is reset at most once
  			// per request.
  			if ( exitRequested )
  		    {
  				resetSlot( ( byte ) 2, true );
  				exitRequested = false;
  		    }
  			setMode( ( byte ) 3, false );
  			break;
  			default :
  		    break;
  		}
  	}
  }
  /**
   * Choices are compared with the stored `item*Index` bytes through an if chain, because non-final
   * static fields cannot be `case` labels.
   */
  private void handlePauseMenu()
  {
  	 if ( menu != null )
  	   {
  		 menu.update();
  		 menu.handleKey( lastKeyCode );
  	   }
  	 if ( menu.isFinished() )
  	   {
  		 if ( menu.getChoice() == itemResumeIndex )
  		 {
  		   // `dialogShown` is set by `updateSoundItem` whenever the sound option changes, so slot 1
  		   // is saved only when something was changed.
  		   if ( dialogShown )
  		   {
  		     saveSlot( SETTINGS_SAVE_KEY );
  		     dialogShown = false;
  		   }

  		   screenState = 5;
  		   mode = 18;
  		   unpauseGame();
  		 }
  		 else if ( menu.getChoice() == itemSoundToggleIndex )
  		 {
  			 soundSetting++;
  			 updateSoundItem( itemSoundToggleIndex );
  			 // one toggle per press: the choice and the held key are taken
  			 menu.clearFinished();
  			 lastKeyCode = 0;
  		 }
  		 else if ( menu.getChoice() == itemMainMenuIndex )
  		 {
  		   // The main-menu and quit entries both lead to state 10 with the same second text; they differ
  		   // only in the first text and in `nextIsAlt`.
  		   bodyText = messages[3];
  		   bodyTitle = messages[4];
  		   nextState = 10;
  		   mode = 18;
  		   pendingSelection = 1;
  		   nextIsAlt = false;
  		   setMode( ( byte ) 3, false );
  		 }
  		 else if ( menu.getChoice() == itemQuitGameIndex )
  		 {
  		   bodyText = messages[0];
  		   bodyTitle = messages[4];
  		   nextState = 10;
  		   mode = 18;
  		   pendingSelection = 1;
  		   nextIsAlt = true;
  		   setMode( ( byte ) 3, false );
  		 }
  	   }

  	 // The step keys change the sound setting only while the sound toggle is highlighted;
  	 // `updateSoundItem` then wraps the value and relabels the entry.
  	 if ( consumeKey( 2 ) || consumeKey( 32768 ) )
  	 {
  		 if ( menu.getChoice() == itemSoundToggleIndex )
  		 {
  			 soundSetting--;
  			 updateSoundItem( itemSoundToggleIndex );
  		 }
  	 }
  	 else if ( ( consumeKey( 4 ) || consumeKey( 8192 ) ) && menu.getChoice() == itemSoundToggleIndex )
  	 {
  		 soundSetting++;
  		 updateSoundItem( itemSoundToggleIndex );
  	 }
  	 // This back key does the same as choosing the first item: save if changed, set `screenState` and
  	 // `mode`, and resume the game.
  	 if ( consumeKey( 512 ) )
  	 {
  		 if ( dialogShown )
  		 {
  		    saveSlot( SETTINGS_SAVE_KEY );
  		    dialogShown = false;
  		 }
  		 screenState = 5;
  		 mode = 18;
  		 unpauseGame();
  	}
  }
  /**
   * Marks the following stage as playable. At the final stage it routes to state 21 and returns
   * without unlocking anything. For example, with `maxStage` 5 and stage 4 done, `stageIndex`
   * becomes 5 and `stageUnlocked[5]` is set.
   */
  private void unlockNextStage()
  {
	  if ( stageIndex == maxStage )
	  {
		  nextState = 21;
		  mode = 19;
		  setMode( ( byte ) 3, false );
		  return;
	  }
	  stageIndex++;
	  if ( stageIndex > maxStage )
	  {
		  stageIndex = maxStage;
	  }
	  if ( stageIndex <= maxStage )
	  {
		  stageUnlocked[stageIndex] = true;
	  }
  }
  /**
   * Mirrors the pause menu for the options screen: the sound entry is toggled in place, two
   * entries open a state-10 text screen with `choiceIndex` 2 or 3, and back saves pending changes
   * before returning to state 4.
   */
  private void handleSettingsMenu()
  {
	 if ( menu != null )
	   {
		 menu.update();
		 menu.handleKey( lastKeyCode );
	   }

	 if ( menu.isFinished() )
	   {
		 if ( menu.getChoice() == itemSoundIndex )
		 {
			 soundSetting++;
	  		 updateSoundItem( itemSoundIndex );
	  		 // one toggle per press: the choice and the held key are taken
	  		 menu.clearFinished();
	  		 lastKeyCode = 0;
		 }
		 else if ( menu.getChoice() == itemResetSurvivalIndex )
		 {
	   	   bodyText = messages[1];
	   	   bodyTitle = messages[7];
	   	   nextState = 10;
	   	   mode = 6;
	   	   pendingSelection = 1;
	   	   choiceIndex = 2;
	   	   setMode( ( byte ) 3, false );
		 }
		 else if ( menu.getChoice() == itemResetMissionsIndex )
		 {
	   	   bodyText = messages[1];
	   	   bodyTitle = messages[8];
	   	   nextState = 10;
	   	   mode = 6;
	   	   pendingSelection = 1;
	   	   choiceIndex = 3;
	   	   setMode( ( byte ) 3, false );
		 }
		 else if ( menu.getChoice() == itemBackOptionsIndex )
		 {
	   	   if ( dialogShown )
	   	   {
	   	      saveSlot( SETTINGS_SAVE_KEY );
	   	      dialogShown = false;
	   	   }
	   	   nextState = 4;
	   	   mode = 6;
	   	   setMode( ( byte ) 3, false );
		 }
		 else if ( menu.getChoice() == itemLanguageIndex )
		 {
  		   nextState = 1;
  		   // `screenState` is passed on as the context, so `handleLanguageSelect` can later copy it
  		   // into `nextState` to return here.
  		   mode = screenState;
		   setMode( ( byte ) 3, false );
		 }
	   }

	 if ( consumeKey( 2 ) || consumeKey( 32768 ) )
	 {
	   if ( menu.getChoice() == itemSoundIndex )
	   {
		   soundSetting--;
   		   updateSoundItem( itemSoundIndex );
	   }
	 }
	 else if ( ( consumeKey( 4 ) || consumeKey( 8192 ) ) && menu.getChoice() == itemSoundIndex )
	 {
	   soundSetting++;
	   updateSoundItem( itemSoundIndex );
	 }
	 if ( consumeKey( 512 ) )
	 {
	   if ( dialogShown )
	   {
	      saveSlot( SETTINGS_SAVE_KEY );
	      dialogShown = false;
	   }
	   nextState = 4;
	   mode = 6;
	   setMode( ( byte ) 3, false );
	}
  }
  private void handleMoreGamesMenu()
  {
  	// Only `subState` 0 reads the menu. Choice 1 moves to `subState` 1, so the menu is not
  	// processed again after the link attempt.
  	switch ( subState )
  	{
  		case 0:
  		if ( menu != null )
  		 {
  				menu.update();
  				menu.handleKey( lastKeyCode );
  		 }
  		if ( menu.isFinished() )
  		 {
  				switch ( menu.getChoice() )
  				{
  				  case 0:
  						 nextState = 4;
  						 mode = 8;
  						 setMode( ( byte ) 3, false );
  					break;

  					case 1:
  					{ // open the link held in moreGamesUrl, or tell the user it is not supported
  						// A true result from `openUrl` ends the program through `destroy()`.
  						// Otherwise the dialog shows `messages[63]` centred at 90% of the width
  						// and 31% of the height.
  						boolean supported = Painter.openUrl( moreGamesUrl );
  						int width = painter.getWidth();
  						int height = painter.getHeight();

  						if ( supported )
  						{
  							 destroy();
  						}
  						else
  						{
  							dialog.setContent( messages[63], width / 2, height / 2, width * 90 / 100, height * 31 / 100, 1, 2, false );
  						}
  						setTransitionArgs( ( byte ) -1, ( byte ) 2 );
  						subState = 1;
  					}
  					break;

  					default :
  					break;
  				}
  			}
  			break;

  		default :
  		break;
  	}
  	if ( consumeKey( 512 ) )
  	{
  	   nextState = 4;
  	   mode = 8;
  	   setMode( ( byte ) 3, false );
  	   // The stored key state and frame time are cleared after the switch is requested.
  	   actionKeys = 0;
	   lastKeyCode = 0;
  	}
  }
  /**
   * Previews each highlighted language and loads that language's text bundle once one is chosen.
   * It then returns to the caller recorded in `mode`, or with `mode` 0 goes on to state 10.
   */
  private void handleLanguageSelect()
  {
  	if ( menu != null )
  	{
  		menu.update();
  		menu.handleKey( lastKeyCode );

  		// preview the title of the highlighted language
  		if ( menu.getChoice() != lastSelected )
  		 {
  			frameCounter = 0;
  		    setTitle( bootTexts[menu.getChoice()][1] );
  		    languageIndex = menu.getChoice();
  		 }
  		 lastSelected = menu.getChoice();
  	}

  	if ( menu.isFinished() )
  	{
  		 languageIndex = menu.getChoice();

  		 // The chosen language is saved before the texts are loaded; `messages` is replaced by a
  		 // fresh array of 129 entries, which `loadTextBundle` fills from the base file for index
  		 // 0, 1 or 2.
  		 saveSlot( LANGUAGE_SAVE_KEY );
  		 int size = 129;
  		 messages = new String[ size ];
  		 String fileBase = "";
  		 if ( languageIndex == 0 )
  		 {
  			 fileBase = "texten";
  		 }
  		 else if ( languageIndex == 1 )
  		 {
  			 fileBase = "textes";
  		 }
  		 else if ( languageIndex == 2 )
  		 {
  			 fileBase = "textptbr";
  		 }
  		 painter.loadTextBundle( messages, fileBase, 5, languageIndex, size, true, -1 );

  		switch ( mode )
  		{
  		  case 0:
  		    bodyTitle = messages[15];
  		    bodyText = messages[2];
  		    nextState = 10;
  		    mode = 1;
  		    setMode( ( byte ) 3, false );
  		    break;

  		  default :
  		    nextState = mode;
  		    mode = screenState;
  			setMode( ( byte ) 3, false );
  			break;
  		}
  	}
  	if ( consumeKey( 512 ) )
  	{
  	   // Cancelling restores the language index stored in `lastIndex`. With `mode` 0 there is no
  	   // screen to return to, so the program is ended through `destroy()`.
  	   languageIndex = lastIndex;
  	   switch ( mode )
  	   {
  	     case 0:
  	    	 destroy();
  	    	 break;
  	     default :
  	       nextState = mode;
  	       mode = screenState;
  	       setMode( ( byte ) 3, false );
  	       break;
  	   }
  	}
  }

  /**
   * Wraps `soundSetting` into 0..1 (2 becomes 0 and -1 becomes 1), so both step directions toggle. It
   * then rewrites the entry label with the on or off text and marks the settings as changed.
   */
  private void updateSoundItem( byte item )
  {
	    // the sound option toggles between off (0) and on (1)
	    if ( soundSetting > 1 )
		{
			soundSetting = 0;
		}

		if ( soundSetting < 0 )
		{
			soundSetting = 1;
		}
		// The volume is always set to `percentSteps[5]`, whatever value `soundSetting` has.
		audioControl.setVolume( percentSteps[5] );

	    menu.setItem( messages[36] + " " + ( ( soundSetting > 0 ) ? messages[34] : messages[35] ), item );
	    dialogShown = true;

	    if ( soundSetting > 0 )
	    {
	        playMidi( 1, 1 );
	    }
  }

  /**
   * Runs one game frame. Because flags value 138 is 0x8A, bit 0x100 is clear for it, so that event
   * step never runs together with the gameplay block.
   */
  private void updateGame()
  {
    if ( flags == 138 )
    {
      switch ( lastEvent )
      {
        case 0:
          if ( menu != null )
          {
           menu.update();
          }
        break;

        case 1:
          // One owned item is left out of `columnCount`, which is `countOwned()` minus 1, before
          // the visible list is rebuilt.
          columnCount = (byte) ( countOwned() - 1 );
          buildVisibleList();
          break;
        default :
          break;
      }
    }
    updateState();
    // Between waves a press acts once: its bits are taken after the screen has read them.
    if ( flags == 138 ) actionKeys = 0;

    // The order matters: enemies are spawned first, then pieces and actors move, then units react
    // and effects resolve, and the flags are reset before the timers and the outcome are checked.
    if ( ( flags & 0x100 ) != 0 )
    {
		spawnEnemies();
		updateEnemies();
		updateAnimations();
		updateUnitsAndEffects();
		resetFlags();
		if ( aiMode == 0 )
		{
			updateTimers();
			int outcome = checkMissionOutcome();
			// Both outcomes stop the sound and wait 500 ms before switching: a win goes to state
			// 19 and a loss to state 20, both with `mode` 5.
			if ( outcome == 1 )
			{
				stopSound();
				sleep( 500L );
				nextState = 19;
				mode = 5;
				setMode( ( byte ) 3, false );
			}
			else if ( outcome == 0 )
			{
				stopSound();
				sleep( 500L );
				nextState = 20;
				mode = 5;
				setMode( ( byte ) 3, false );
			}
		}
	}
	// `cameraMoved` is cleared before the camera is centred on `focusActor`, which happens every
	// frame even when gameplay is off.
	cameraMoved = false;
	centerCameraOn( focusActor, false );
  }

  /**
   * Runs only in `aiMode` 0 and keeps `elapsedMs` per room flag: it counts down from the stage
   * time when flag bit 1 is set and counts up otherwise. It also drives the energy drain (bit 8)
   * and the attack and retreat toggling (bit 64).
   */
  private void updateTimers()
  {
	  if( aiMode != 0)
		  return;

		if ( hasRoomFlagB( 1 ) )
		{
			if ( spawnedCount > 0 )
			{
				// Splits wall-clock time into whole minutes and the second within that minute; for
				// example, 125000 ms gives `minutes` 2 and `seconds` 5.
				nowMillis = System.currentTimeMillis();
				minutes = ( int ) ( nowMillis / 1000L / 60L );
				seconds = ( int ) ( ( nowMillis / 1000L ) - ( minutes * 60 ) );
				// count down one second whenever the clock second advanced by one
				secondsDelta = seconds - secondsDelta;
				if ( secondsDelta == 1 || secondsDelta == -59 )
				{
				  elapsedMs -= 1000L;
				  secondsDelta = seconds;
				}
				else
				{
					secondsDelta = seconds;
				}
			}
			else
			{
				// Until the first enemy spawns (`spawnedCount` 0), the countdown is held at column 7 of
				// the stage row, and the start time and paused time are re-armed.
				elapsedMs = stageTable[stageIndex][7];
				roomTimeB = startTime;
				pausedMs = 0L;
			}
		}
		else
		{
			if ( spawnedCount > 0 )
			{
				// Counting up measures time since `roomTimeB`, minus the time spent paused.
				elapsedMs = startTime - roomTimeB - pausedMs;
			}
			else
			{
				elapsedMs = 0L;
				roomTimeB = startTime;
				pausedMs = 0L;
			}
		}

		if ( hasRoomFlagB( 8 ) )
		{
			// Drains 1 energy from the player each time `elapsedMs` reaches `lastAiTime +
			// timeBudget / 2`, then re-stamps `lastAiTime`. For example, with a budget of 4000 and
			// a stamp of 10000, the next drain comes at 12000.
			if ( elapsedMs < lastAiTime + timeBudget / 2 )
			{
				aiHint = true;
			}
			else
			{
				aiHint = false;
			}
			if ( !aiHint )
			{
				adjustEnergy( playerState.actor, -1 );
				aiHint = true;
				lastAiTime = elapsedMs;
			}
		}

		if ( hasRoomFlagB( 64 ) )
		{
			if ( spawnedCount > 0 )
			{
				if ( aiAttacking && !aiRetreating )
				{
					// check if we need to go into retreat
					if ( frameCounter % 12 == 0 && randomBelow( 100 ) < 20 )
					{
						// Every 12th frame there is a `randomBelow(100) < 20` chance, roughly 20%,
						// to stop attacking; `retreatTime` records when that happened.
						aiAttacking = false;
						retreatTime = elapsedMs;
					}
				}
				else
				{
					// go into attack
					if ( elapsedMs < retreatTime - 2000L )
					{
						// Once `elapsedMs` is more than 2000 below `retreatTime`, attacking
						// follows every third frame. Beyond 2500 below, the retreat flag is
						// cleared again.
						aiRetreating = true;
						if ( frameCounter % 3 == 0 )
						{
							aiAttacking = true;
						}
						else
						{
							aiAttacking = false;
						}
						if ( elapsedMs < retreatTime - 2500L )
						{
							aiRetreating = false;
						}
					}
				}
			}
			else
			{
				retreatTime = elapsedMs;
			}
		}
		// Clamped so that the countdown never shows, or is compared as, a negative time.
		if ( elapsedMs < 0L )
		{
			elapsedMs = 0L;
		}
  }
  // 1 = mission won, 0 = mission lost, -1 = still running
  private int checkMissionOutcome()
  {
		// The rules are checked in this order, and the first one that decides returns. When the
		// countdown runs out, flag bit 2 turns that into a win; otherwise it is a loss.
		if ( hasRoomFlagB( 1 ) && elapsedMs <= 0L )
		{
			if ( hasRoomFlagB( 2 ) )
			{
				return 1;
			}
			return 0;
		}

		// With flag bit 4, each call made while the player is below full health counts toward
		// `idleCounter`, and the 8th such call loses the mission.
		if ( hasRoomFlagB( 4 ) && playerState.actor.health < playerState.actor.maxHealth )
		{
			idleCounter++;
			if ( idleCounter >= 8 )
			{
				idleCounter = 0;
				return 0;
			}
		}

		if ( hasRoomFlagB( 16 ) )
		{
			// Three defeats counted through `exitState` in one interval set `enemyFinal`, which
			// stops the player from taking damage. Once `killCount` then reaches 3, the mission is
			// won and both flags are cleared.
			if ( exitState >= 3 )
			{
				flagX = true;
				enemyFinal = true;
			}

			if ( flagX && killCount >= 3 )
			{
				flagX = false;
				enemyFinal = false;
				return 1;
			}

			else if ( playerState.ammunition[4] == 0 && !flagX )
			{
				idleCounter++;
				if ( idleCounter >= 8 && isWeaponReady() )
				{
					idleCounter = 0;
					return 0;
				}
			}

			// `exitState` is reset on every call under flag bit 16, so all three defeats have to
			// be counted between two checks.
			exitState = 0;
		}

		// Flag bit 128 wins after surviving as many turns as column 7 of the stage row, the same
		// column the countdown starts from.
		if ( hasRoomFlagB( 128 ) && killCount >= stageTable[stageIndex][7] )
		{
			return 1;
		}

		if ( hasRoomFlagB( 32 ) && playerState.ammunition[4] == 0 && !hasRoomFlagA( 1 ) )
		{
			idleCounter++;
			if ( idleCounter >= 8 && isWeaponReady() )
			{
				idleCounter = 0;
				return 0;
			}
		}
		return -1;
  }
  /**
   * Spawns a wave of enemies on free cells outside the screen once the spawn interval has passed,
   * until the wave's quota is met. The quota is `waveTable[waveIndex][0]` plus `extraEnemies` on the
   * current level in `aiMode` 1, or `stageTable[stageIndex][2]` in `aiMode` 0.
   */
  private void spawnEnemies()
  {
	  loadSpawnRules();
	  	byte bonus = 0;
	  	if ( aiMode == 1 && waveIndex == lastWaveIndex )
	  	{
	  		bonus = extraEnemies;
	  	}
		if ( spawnedCount >= ( waveTable[waveIndex][0] + bonus ) && aiMode == 1 )
		{
			return;
		}
		if ( spawnedCount >= ( stageTable[stageIndex][2] ) && aiMode == 0 )
		{
			return;
		}
		// A new wave is due once `startTime` passes `lastSpawnTime + timeBudget - spawnIntervalCut`, so
		// a larger `spawnIntervalCut` from `loadSpawnRules` shortens the gap.
		if ( ( lastSpawnTime + timeBudget - spawnIntervalCut ) < startTime )
		{
			int p = 0;
			byte tries = 0;

			// grab all free cells outside the visible screen
			for ( int s = 0; s < mapWidth; s++ )
			{
			  for ( int t = 0; t < mapHeight; t++ )
			  {
			    // A cell qualifies when its 36x18 screen footprint, shifted by the camera, does
			    // not overlap the screen rectangle and no blocking bits are set in `pathGrid`.
			    if ( !rectsOverlap( tileToScreenX( s, t ) - cameraX,
			      tileToScreenY( s, t ) - cameraY, 36, 18, 0, 0, screenWidth, screenHeight )
			      && ( pathGrid[s][t] & 0xf0 ) == 0 )
			    { // no sprite there
			        candidateCells[p][0] = s;
			        candidateCells[p][1] = t;
			        p++;
			    }
			  }
			}
			// spawn enemies while below the limits of this wave
			for ( int n = 0; n < maxUnits && aliveCount < 12 &&
			  ( spawnedCount < ( waveTable[waveIndex][0] + bonus ) || aiMode != 1 ) &&
			  ( spawnedCount < stageTable[stageIndex][2] || aiMode != 0 ); n++ )
			{
			  // Each wave adds at most `maxUnits` enemies, a turn adds at most 12 in total, and
			  // the wave stops as soon as the quota for the current `aiMode` is reached.
			  short selected;
			  // pick a random free cell not yet used this wave
			  do
			  {
			    // `tries` is declared outside the wave loop, so `moveDelay` (10) caps the failed
			    // picks across the whole wave, not per enemy.
			    selected = ( short ) randomBelow( p );
			    if ( !isIndexUsed( selected ) )
			    {
			      usedIndices[n] = selected;
			      break;
			    }
			    tries++;
			  }
			  while ( tries < moveDelay );

			  // all tries to find a free selection failed
			  if ( tries >= moveDelay )
			  {
			    break;
			  }
			  int tendency;
			  // Column 5 of the level row or column 1 of the stage row chooses the spawned type: 0
			  // gives 2, 2 gives 6, 1 gives 8, and any other value gives 2.
			  if ( waveTable[waveIndex][5] == 0 && aiMode == 1 || stageTable[stageIndex][1] == 0 && aiMode == 0 )
			  {
			    tendency = 2;
			  }
			  else if ( waveTable[waveIndex][5] == 2 && aiMode == 1 || stageTable[stageIndex][1] == 2 && aiMode == 0 )
			  {
				tendency = 6;
			  }
			  else if ( waveTable[waveIndex][5] == 1 && aiMode == 1 || stageTable[stageIndex][1] == 1 && aiMode == 0 )
			  {
				tendency = 8;
			  }
			  else
			  {
			    tendency = 2;
			  }
			  spawnActor( tendency, candidateCells[selected][0], candidateCells[selected][1], 7 );
			  spawnedCount++;
			  aliveCount++;
			}
			updateSelectorState();
			clearUsedIndices();
			// Clearing the used indices and stamping `lastSpawnTime` restarts both the duplicate
			// check and the spawn interval for the next wave.
			lastSpawnTime = startTime;
			return;
		}
  }
  /**
   * Linear scan of `usedIndices`; because empty slots hold -1, only indices already picked in this
   * wave match.
   */
  private boolean isIndexUsed( short value )
  {
    for ( int n = 0; n < usedIndices.length; n++ )
    {
      if ( value == usedIndices[n] )
      {
        return true;
      }
    }
    return false;
  }
  private void clearUsedIndices()
  {
    for ( int n = 0; n < usedIndices.length; n++ )
    {
      usedIndices[n] = -1;
    }
  }
  /**
   * Sets the spawn pacing (`spawnIntervalCut`), `maxMoves` and `maxUnits` for the current `aiMode`;
   * any other mode keeps the previous values. In mode 2 the values rise with `killCount` through
   * the ascending `thresholds`; for example, a `killCount` between `thresholds[1]` and
   * `thresholds[2]` gives 1, 2 and 2.
   */
  private void loadSpawnRules()
  {
		if ( aiMode == 2 )
		{
			if ( killCount < thresholds[0] )
			{
				spawnIntervalCut = 0;
				maxMoves = 1;
				maxUnits = 1;
			}
			else if ( killCount < thresholds[1] )
			{
				spawnIntervalCut = 1;
				maxMoves = 1;
				maxUnits = 1;
			}
			else if ( killCount < thresholds[2] )
			{
				spawnIntervalCut = 1;
				maxMoves = 2;
				maxUnits = 2;
			}
			else if ( killCount < thresholds[3] )
			{
				spawnIntervalCut = 2;
				maxMoves = 2;
				maxUnits = 2;
			}
			else
			{
				spawnIntervalCut = 1;
				maxMoves = 3;
				maxUnits = 3;
			}
		}
		else if ( aiMode == 1 )
		{
			spawnIntervalCut = waveTable[waveIndex][3];
			maxMoves = ( byte ) waveTable[waveIndex][2];
			maxUnits = ( byte ) waveTable[waveIndex][1];
		}
		else if ( aiMode == 0 )
		{
			spawnIntervalCut = 0;
			maxMoves = ( byte ) stageTable[stageIndex][5];
			maxUnits = ( byte ) stageTable[stageIndex][3];
		}
  }
  /**
   * Clears units 3 to 23 and the wave counters, so the spawn quota and the outcome rules start
   * over. Setting `lastSpawnTime` to now delays the first wave by a full interval.
   */
  private void resetWave( boolean spawnPlayer )
  {
    for ( int n = 3; n < 24; n++ )
    {
        actors[n].active = false;
        actors[n].free = true;
    }

    aliveCount = 0;
    spawnedCount = 0;
    killCount = 0;

    lastSpawnTime = startTime;

    if ( spawnPlayer )
    {
    	// When requested, spawns type 1 at cell (8, 11).
    	spawnActor( 1, 8, 11, 3 );
    }
	selectWeapon( playerState.currentWeapon );
  }
  /**
   * Advances the units standing on the active team's cell kind, or any movable unit, then resolves
   * the active effects. The bonus effect damages the units around `bonusTileX`/`bonusTileY` when
   * it fades out.
   */
  void updateUnitsAndEffects()
  {
    // nothing moves while the action lock is set
    if ( cameraLocked )
    {
      return;
    }

    for ( int n = 0; n < 24; n++ )
    {
      // The bounds test comes before the `cellKinds` lookup, so a unit outside the map is skipped
      // instead of indexing past the array.
      if ( actors[n].active && actors[n].cellX < mapWidth &&
        actors[n].cellY < mapHeight &&
        ( currentRoom == cellKinds[actors[n].cellX][actors[n].cellY] || isRoomIndependent( actors[n] ) ) )
      {
        Actor actor = actors[n];
        byte dir = actor.direction;

    	// A nonzero third `unitActions` entry marks an animation with a final state. Kinds 2 and 14
    	// turn `dir` to the opposite direction (1 and 5, 3 and 7) before moving.
    	if ( SpriteTables.unitActions[actor.type][actor.action][2] != 0 )
    	{
  	      // these kinds move facing the opposite way
  	      if ( actor.action == 2 || actor.action == 14 )
  	      {
  	    	if ( dir == 1 )
  	    	{
  	    		dir = 5;
  	    	}
  	    	else if ( dir == 7 )
  	    	{
  	    		dir = 3;
  	    	}
  		    else if ( dir == 5 )
  		    {
  		    	dir = 1;
  		    }
  		    else if ( dir == 3 )
  		    {
  		    	dir = 7;
  		    }
  	      }

  	      // a moving unit that cannot enter the next tile goes idle and remembers its state
  	      if ( actor.cycleDone )
  	      {
  	    	// A blocked unit stores its kind in `pendingState` and goes to action 0. The
  	    	// `continue` also skips the attack checks for this frame.
  	    	if ( !canMove( actor.cellX, actor.cellY, dir, ( flags & 0x200 ) > 0 ) )
  	    	{
  	    		actor.pendingState = actor.action;
  		        setUnitAction( actor, 0 );
  		        continue;
  	    	}
  		    actor.pendingState = -1;
  	      }
  	      // the current animation has finished
  	      if ( actor.frame == SpriteTables.unitActions[actor.type][actor.action][2] && actor.frame != actor.prevFrame )
  	      {
            // Types 11 and 8 still move when `findObstacle` reports something; types 0 to 4 and 6
            // get a second obstacle check with the last argument true before moving.
            if ( findObstacle( n, actor.cellX, actor.cellY, actor.direction, false ) != -1 )
            {
          	  if ( actor.type != 11 && actor.type != 8 )
          	  {
          		  setUnitAction( actor, 0 );
          	  }
          	  else
          	  {
          		  moveActor( actor, dir );
          	  }
        	}
  	        else if ( actor.type != 2 && actor.type != 4 && actor.type != 6 &&
  	                  actor.type != 0 && actor.type != 1 && actor.type != 3 )
  	        {
  	          moveActor( actor, dir );
  	        }
  	        else if ( findObstacle( n, actor.cellX, actor.cellY, actor.direction, true ) != -1 )
  	        {
  	          setUnitAction( actor, 0 );
  	        }
  	        else
  	        {
  	          moveActor( actor, dir );
  	        }

  	        // After types 0 and 1 move, the view bounds are recomputed when the player stands on a
  	        // cell kind other than `currentRoom`.
  	        if ( ( actor.type == 0 || actor.type == 1 ) &&
  	             currentRoom != cellKinds[playerState.actor.cellX][playerState.actor.cellY] )
  	        {
  	          computeViewBounds();
  	        }
    	  }
    	}
    	else if ( actor.targetX == -1 && actor.targetY == -1 || actor.action == 3 || actor.pendingState == -1 )
    	{
          // A kind 0 unit that has a target is switched to action 1.
          if ( ( actor.targetX != -1 || actor.targetY != -1 ) && actor.action == 0 )
          {
            setUnitAction( actor, 1 );
          }
    	}
    	else if ( canMove( actor.cellX, actor.cellY, dir, false ) )
    	{
    	  // resume the state that was waiting for a free tile
    	  setUnitAction( actor, actor.pendingState );
    	  // Only once `canMove` allows the step is the stored state resumed, and `pendingState`
    	  // goes back to -1.
    	  actor.pendingState = -1;
    	}

	    if ( actor.frame != actor.prevFrame )
        {
          switch ( actor.type )
          {
          case 0:
          case 1:
            if ( actor.action == 7 && actor.frame == 1 )
            {
              // no reaction for these types
            }
          break;

          case 2:
          case 4:
            // attack hits the player when facing or standing on the player's cell
            if ( actor.action == 5 && ( actor.frame == 4 || actor.frame == 3 ) &&
                 ( isFacing( actor, playerState.actor.cellX, playerState.actor.cellY ) ||
                   actor.cellX == playerState.actor.cellX && actor.cellY == playerState.actor.cellY ) )
            {
              spawnEffect( 0, playerState.actor.cellX, playerState.actor.cellY, 18, -16 );
              if ( !enemyFinal )
              {
                adjustEnergy( playerState.actor, -2 );
              }
            }
          break;

          case 6:
            if ( actor.action == 5 && ( actor.frame == 2 || actor.frame == 3 ) &&
                 ( isFacing( actor, playerState.actor.cellX, playerState.actor.cellY ) ||
                   actor.cellX == playerState.actor.cellX && actor.cellY == playerState.actor.cellY ) )
            {
              spawnEffect( 0, playerState.actor.cellX, playerState.actor.cellY, 18, -16 );
              if ( !enemyFinal )
              {
                adjustEnergy( playerState.actor, -4 );
              }
            }
          break;

          case 8:
            if ( ( actor.action == 5 && actor.frame == 1 || actor.action == 6 && actor.frame == 2 ) &&
                 ( isFacing( actor, playerState.actor.cellX, playerState.actor.cellY ) ||
                   actor.cellX == playerState.actor.cellX && actor.cellY == playerState.actor.cellY ) )
            {
              spawnEffect( 0, playerState.actor.cellX, playerState.actor.cellY, 18, -16 );
              if ( !enemyFinal )
              {
                adjustEnergy( playerState.actor, -2 );
              }
            }
          break;

          default:
          break;
          }
        }
      }
    }

	// Effects are frozen while the flags value is 646 or 647.
	if ( flags != 646 && flags != 647 )
    {
      for ( int e = 0; e < 10; e++ )
      {
        if ( bullets[e].active )
        {
          switch ( bullets[e].mode )
          {
            // bonus effect
            case 4:
            {
              // The effect moves in a straight line from (`width`, `height`) to (`offsetX`,
              // `offsetY`) over `stride * 5` time units. With `stride` 100 and `T` 250, it is
              // halfway.
              int T = ( int ) ( startTime - bullets[e].spawnTime );
              int x = bullets[e].posX + ( T * ( bullets[e].destX -
                bullets[e].posX ) ) / ( bullets[e].distance * 5 );
              int y = bullets[e].posY + ( T * ( bullets[e].destY -
                bullets[e].posY ) ) / ( bullets[e].distance * 5 );
              // Alpha falls along a parabola from 20 to 0; in the same example, 20 - 62500 * 20 /
              // 250000 = 15. Past the end time it goes negative and the effect ends.
              int alpha = 20 - ( square( T ) * 20 ) / square( bullets[e].distance * 5 );
              bullets[e].effect.posX = ( short ) x;
              bullets[e].effect.posY = ( short ) y;
              bullets[e].effect.height = ( short ) alpha;
              if ( bullets[e].effect.height <= 0 )
              {
                bullets[e].active = false;
                // damage every unit next to the bonus tile
                for ( int n = 1; n < 24; n++ )
                {
                  // Hits every active, non-idle unit from slot 1 upward within one cell in both x
                  // and y of the bonus tile, apart from kinds 3 and 4; each hit costs 20 energy
                  // and adds 1 to `hitCount`.
                  if ( actors[n].active && !actors[n].free &&
                    actors[n].action != 3 &&
                    actors[n].action != 4 &&
                    Math.abs( bonusTileX - actors[n].cellX ) <= 1 &&
                    Math.abs( bonusTileY - actors[n].cellY ) <= 1 )
                  {
                    hitCount++;
                    adjustEnergy( actors[n], -20 );
                    if ( actors[n].type == 5 && actors[n].health > 0 )
                    {
                      setUnitAction( actors[n], 14 );
                    }
                    if ( actors[n].type == 2 || actors[n].type == 8 )
                    {
                      if ( actors[n].health > 0 )
                      {
                        setUnitAction( actors[n], 14 );
                      }
                      else if ( actors[n].health <= 0 )
                      {
                        actors[n].stateTime = startTime;
                        // Every defeated type 2, 8 or 6 unit raises `exitState`, which
                        // `checkMissionOutcome` uses for flag bit 16.
                        exitState++;
                        debugLog( "unithit: " + n );
                      }
                    }
                    if ( actors[n].type == 6 && actors[n].health <= 0 )
                    {
                      actors[n].stateTime = startTime;
                      clearCell( actors[n].cellX, actors[n].cellY );
                      exitState++;
                    }
                    spawnEffect( 0, actors[n].cellX, actors[n].cellY, 18, -16 );
                  }
                }
                // `bonusTimer` is set to 100 once the blast has been resolved.
                bonusTimer = 100;
              }
            }
            break;
            default:
            break;
          }
          // Tile coordinates are recomputed from the screen position for every active effect,
          // whatever its mode.
          bullets[e].effect.cellY = ( byte ) screenToTileY( bullets[e].effect.posX,
            bullets[e].effect.posY );
          bullets[e].effect.cellX = ( byte ) screenToTileX( bullets[e].effect.posX,
            bullets[e].effect.posY );
        }
      }
    }
  }
}
