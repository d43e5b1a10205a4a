/*
 * Runs the game screen: it sizes the display, loads shared resources and menus, gathers key input
 * and pauses or resumes a running level. setHost must run before anything else, because it sets
 * the static screen sizes, fonts, dialog, soft key icons and effect pools that later methods use.
 * keyPressed ORs bits into actionKeys and touchBits, consumeKey tests and clears them, and
 * handleKey clears them when a key is released. showMenu and hideMenu call pauseGame and
 * unpauseGame while a level runs; unpausing moves every stored timestamp forward by the pause
 * length. The static fields DIR_UP, mode and nextState hold the shared screen state.
 */
package unnamed;

import com.synorex.midp.CapcomMIDlet;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameScreen implements GameView {
    boolean paused = false;
    boolean blinking = false;
    public byte phase = 0;
    private CapcomMIDlet midlet;
    private Painter painter;
    // text renderer
    private BitmapFont textRenderer;
    // audio control
    private SoundControl audioControl;
    private Image glowImage = null;
    // images for the soft key icons
    private Image[] buttonImages = null;
    private String[] messages; //in game messages
    /**
     * One row per language (three) of six strings each, filled in setHost by loadTextBundle.
     */
    private String[][] bootTexts;
    private byte selection = 1;
    /**
     * Six values from 0 to 100 in steps of 20.
     */
    private byte[] percentSteps = {0, 20, 40, 60, 80, 100};
    private byte[] iconIndices = new byte[2];
    private String title = null;
    private int frames = 0;
    private int frameCount = 0;
    /**
     * Static, so every instance and any code reading them statically sees the sizes last set in
     * setHost.
     */
    protected static int screenHeight, screenWidth;
    // screenWidth / 2
    protected static int screenWidth2;
    // screenHeight / 2
    protected static int screenHeight2;
    boolean cameraLocked = false;
    // set while the running level is paused
    boolean gameOver2 = false;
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
    // bits of the pressed keys
    private int actionKeys;
    // code of the last pressed key
    private int frameTime;
    private int prevActionKeys;
    // current state of the screen
    public static byte DIR_UP = 0;
    /**
     * nextState and mode are static as well; pauseGame sets mode to 5 and nextState to 18.
     */
    public static byte subState = -1;
    public static byte nextState = -1;
    public static byte mode = 0;
    public GameState menu;
    /**
     * Each item position starts at -1 until it is assigned.
     */
    private static byte itemPlayIndex = -1;
    private static byte itemSecondSaveIndex = -1;
    private static byte itemOptionsIndex = -1;
    private static byte itemHelpIndex = -1;
    private static byte itemContinueIndex = -1;
    private static byte itemQuitIndex = -1;
    private static byte itemLoadIndex = -1;
    private static byte itemEasyIndex = -1;
    private static byte itemNormalIndex = -1;
    private static byte itemHardIndex = -1;
    private static byte itemCampaignIndex = -1;
    private static byte itemSkirmishIndex = -1;
    private static byte itemBackIndex = -1;
    private static byte itemSoundIndex = -1;
    private static byte itemMusicIndex = -1;
    private static byte itemSpeedIndex = -1;
    private static byte itemLanguageIndex = -1;
    private static byte itemBackOptionsIndex = -1;
    private static byte itemFirstIndex = -1;
    private static byte itemSoundToggleIndex = -1;
    private static byte itemYesIndex = -1;
    private static byte itemNoIndex = -1;
    private static String[] menuItems = null;
    private TextBox dialog = null;
    int frameCounter2 = 0;
    private int idleTicks = 0;
    private boolean ready = true;
    private long pauseStart = 0L;
    // describes what to load
    private byte loadStage = 0;
    private byte loadSubStep = 0;
    // set if there is loading in progress
    private boolean loading = false;
    /**
     * Seeded with the creation time, so its sequence differs between runs.
     */
    private Random jitter = new Random(System.currentTimeMillis());
    // record store names
    private static final String[] recordNames = {"reulang", "reusettings", "reuwaves", "reumissions"};
    private boolean dialogShown = false;
    private byte choiceIndex = -1;
    // information for the body text area
    private String bodyText = null;
    private String bodyText2 = null;
    private byte pendingSelection = -1;
    private boolean cursorMoved = false;
    private int scrollX = 0;
    private int scrollY = 0;
    public static String message = null;
    private boolean hasSaveSlot = false;
    private String[] menuLabels = null;
    // currently selected menu item
    private byte selectedItem = 0;
    private static boolean fastMode = false;
    private boolean mainMenuActive = true;

    long startTime;
    int lastTick;

    int cameraX2;
    int cameraY2;

    public int flags;
    private byte lastEvent = 0;

    public static final int[] GROUP_IDS = {0, 1, 2, 3, 4, 5};

    // number of level images
    private byte ITEM_IMAGE_COUNT = 6;
    // level graphics
    private Image[] cachedImages = new Image[ITEM_IMAGE_COUNT];

    /**
     * Fifteen rows of five entries.
     */
    private short[][] unitCosts = {{500, 500, 2000, 1200, 10000},
            {0, 0, 10, 5, 70}, {0, 3, 9, 6, 0},
            {50, 100, 200, 150, 0}, {400, 400, 1500, 1000, 10000},
            {5, 5, 15, 10, 70}, {0, 3, 10, 7, 0}, {75, 200, 400, 300, 0},
            {300, 300, 1200, 800, 10000},
            {10, 10, 20, 15, 70}, {0, 5, 11, 8, 0}, {100, 500, 600, 550, 0},
            {300, 300, 800, 600, 10000},
            {15, 15, 25, 20, 70}, {0, 6, 12, 9, 0}
    };

    private byte[][] collisionGrid = new byte[6][3];
    private byte[] costs = {0, 99, 30, 60, 8, 3};
    private int cursorIndex = 0;
    private int cursorSub = 0;
    /**
     * Five deadlines that unpauseGame moves forward by the pause length, so each keeps the time it
     * had left when the pause began.
     */
    private long[] cooldownUntil = new long[5];

    byte moveDelay = 10;
    byte countdown;

    public static final int[] imageBaseByType = {0, 6, 141, 0, 0, 0, 145, 0, 147, 0, 0, 0};
    public static final int[] overlayBaseByKind = {140, 140, 140, 140, 140, 150, 150, 150, 150, 150, 0};
    public static final int[][] layoutTable = {{0, 0}, {0, 0}, {1, 4}, {0, 0}, {1, 4}, {1, 8}, {1, 8}, {0, 0}, {1, 5}, {1, 4}, {0, 0}, {1, 2}};
    int focusX, focusY;
    MenuScreen playerState;
    MenuScreen cursor = new MenuScreen(this);
    byte difficulty;
    Settings[] units;
    Settings focusActor;
    ActorData[] effects = new ActorData[5];
    DecoderState[] effects2 = new DecoderState[10];
    /**
     * Parallel to drawKind; both hold 150 entries.
     */
    short[] drawOrder = new short[150];
    byte[] drawKind = new byte[150];
    short drawCount;
    byte[][] tileFlags = new byte[72][50];
    LinkedNode[] buttons;
    LinkedNode pathHead;
    byte offsetX;
    byte offsetY;
    int bonusTimer;
    byte levelIndex;
    boolean[] exitOpen = new boolean[4];
    byte mapWidth;
    byte mapHeight;
    byte[][] tileTypes;
    short[][] horizontalWalls;
    short[][] lowerIds;
    byte[][] cellKinds;
    short cash;
    short cursorCol;
    private Image mapImage;
    SpriteSheet cache = new SpriteSheet();

    int mapPixelHalfWidth;
    int cameraX;
    int cameraY;

    int cursorX;
    int cursorY;

    //screen
    int gridWidth;
    int gridHeight;

    //states
    byte activeTeam;

    // units
    short characterCount;
    AnimatedSprite[] characters;

    // level data files, one per level
    public static final String[] LEVEL_DATA_PATHS = {
        "/data/reu01_large.bin",
        "/data/reu02_large.bin",
        "/data/reu03_large.bin",
        "/data/reu04_large.bin",
    };
    // sizes of the level data files in bytes
    public static final int[] LEVEL_DATA_SIZES = {
        2698,
        3113,
        17891,
        2940,
    };
    short[][] gateTypes;

    // keys allowed or not
    boolean actionLocked;

    int blinkTimer2 = 0;
    public static final int[][] rangeTable = {{1, 2}, {1, 2}, {1, 2}, {1, 1}, {1, 2}, {1, 1}, {1, 2}, {1, 2}, {1, 1}, {1, 1},
            {3, 5}, {1, 1}};
    /**
     * Parallel to images: one loaded flag for each of the 183 image slots.
     */
    boolean[] imageLoaded = new boolean[183];
    Image[] images = new Image[183];
    boolean imagesReady = false;
    Random rng = new Random();
    boolean needsRedraw;

    short lastTouchX;
    short lastTouchY;
    int fruitIndex;

    // play parameters
    int ghostChain;
    int deathTimer;
    int frightTimer;
    int blinkTimer;
    int attacks;

    int bonusTimer2;
    int pauseTimer;
    byte mapMode;
    long lastFruitTime;

    boolean autoEndTurn;

    int focusIndex;

    int bonusTileX;
    int bonusTileY;
    long moveStart;
    public static final int[] IMAGE_IDS = {8, 8, 8, 8, 8, 140, 140, 140, 140, 140, 140, 140, 140, 140, 140, 140, 140, 140, 140,
            140, 140, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 152, 152, 152, 0};

    // two-dimensional direction offsets: (0,-1), (-1,0), (0,1), (1,0)
    public static final int[][] directionOffsets = {
            {0, -1},
            {-1, 0},
            {0, 1},
            {1, 0},
    };

    int animStep;
    int animScale;
    byte actionIndex;
    // when set, the next frame reports no elapsed time
    boolean skipTiming;

    boolean enemyTargeted;

    boolean inSafeMode;
    private boolean showHud = true;
    long attackTime;
    // bits of the held direction keys
    private byte touchBits;
    int selectedCharacter;
    int offsetDx;
    int offsetDy;

    private Image hudImage;
    private Image gateBackImage;
    AnimatedSprite gateLeft;
    private Image gateLeftImage;
    private byte gateLeftFrame = 0;
    /**
     * These final frame counts and first frames, along with mediumDelay, shortDelay and maxTries,
     * have no initializer, so the constructor must assign each one exactly once.
     */
    private final int gateLeftFrameCount;
    private final int gateLeftFirstFrame;
    AnimatedSprite gateRight;
    private Image gateRightImage;
    private byte gateRightFrame;
    private final int gateRightFrameCount;
    private final int gateRightFirstFrame;
    AnimatedSprite gateCenter;
    private Image gateCenterImage;
    private byte gateCenterFrame;
    private final int gateCenterFrameCount;
    private final int gateCenterFirstFrame;
    // total time spent paused
    private long totalPaused;
    private static int[][] sharedTable;
    private int longDelay;
    private final int mediumDelay;
    private final int shortDelay;
    private final byte maxTries;
    private byte pendingIndex;
    private short[] frameOffsets;
    private int waveTimer;
    private int spawnTimer;
    private byte waveNumber;
    private byte stageNumber;
    private short killCount;
    private int score;
    private int bonusScore;
    private byte starCount;
    /**
     * Twenty rows of seven values; the constructor derives lastWaveIndex from its length.
     */
    private final short[][] waveTable;
    private final byte lastWaveIndex;
    private byte waveIndex;
    private byte stageIndex;
    private boolean showObjectives;
    private boolean objectivesShown;
    private Image objectiveImage;
    private int objectiveTimer;
    private short[] rewardValues;
    private byte rewardIndex;
    private boolean rewardShown;
    private byte slotCount;
    private byte[] slots;
    private byte slotIndex;
    private boolean scriptPlayed;
    private boolean noMoreEffects;
    private boolean truckMoving;
    private int missionX;
    private int missionY;
    private int missionNumber;
    /**
     * Row 0 is empty, so real missions start at index 1, which matches missionNumber starting at
     * 1.
     */
    private int[][] missionTable;
    private final byte lastMissionIndex;
    private byte[][] missionRewards;
    private boolean[] missionDone;
    private long missionStartTime;
    private long missionEndTime;
    // length of the last pause
    private long pausedMs;
    private int missionProgress;
    private boolean barrierHit;
    private boolean firstBarrier;
    private boolean barrierPlayed;
    private long barrierTime;
    private long messageTime;
    private byte overlayMode;
    private boolean overlayShown;
    private boolean overlayDone;
    private byte[] thresholds;
    private Image barImage;
    private Image barFillImage;
    private Image barFrameImage;
    public long pauseStamp;
    private static boolean debugEnabled = false;
    private byte[] buffer;
    int menuColor;
    private boolean truckUpgraded;
    private int truckLevel;
    private boolean truckAnimating;
    private boolean truckArrived;
    private boolean truckLeft;

    // current time
    long nowMillis;
    int minutes;
    int seconds;
    int secondsDelta;
    private int trackIndex;

    // music player
    Player music;
    String musicPathA;
    String musicPathB;

    /**
     * When paused is set, all eight reward values become 1; otherwise they go back to the values
     * the constructor gives them. rewardValues must already be allocated, which the constructor
     * does.
     */
    private void initDifficulty() {
        if (paused) {
            rewardValues[0] = 1;
            rewardValues[1] = 1;
            rewardValues[2] = 1;
            rewardValues[3] = 1;
            rewardValues[4] = 1;
            rewardValues[5] = 1;
            rewardValues[6] = 1;
            rewardValues[7] = 1;
        } else {
            rewardValues[0] = 2;
            rewardValues[1] = 8;
            rewardValues[2] = 4;
            rewardValues[3] = 50;
            rewardValues[4] = 25;
            rewardValues[5] = 400;
            rewardValues[6] = 200;
            rewardValues[7] = 1000;
        }
    }

    /**
     * Constructor method.
     *
     * @param midlet Midlet that instantiates the class.
     */
    public GameScreen(CapcomMIDlet midlet) {
        gateLeftFrameCount = 10;
        gateLeftFirstFrame = 0;
        gateRightFrame = 0;
        gateRightFrameCount = 10;
        gateRightFirstFrame = 0;
        gateCenterFrame = 0;
        gateCenterFrameCount = 3;
        gateCenterFirstFrame = 0;
        longDelay = 10000;
        mediumDelay = 3000;
        shortDelay = 1000;
        maxTries = 3;
        pendingIndex = -1;
        frameOffsets = new short[5];
        waveTimer = 0;
        spawnTimer = 0;
        waveNumber = 1;
        stageNumber = 1;
        killCount = 0;
        score = 0;
        bonusScore = 0;
        starCount = 0;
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
        stageIndex = 0;
        showObjectives = true;
        objectivesShown = false;
        objectiveTimer = 0;
        // The same eight values that initDifficulty restores when paused is clear.
        rewardValues = new short[]{2, 8, 4, 50, 25, 400, 200, 1000};
        rewardShown = false;
        slotCount = 8;
        // slotCount has to be set first, because it sizes this array (8 entries).
        slots = new byte[slotCount];
        slotIndex = 0;
        scriptPlayed = false;
        noMoreEffects = false;
        truckMoving = false;
        missionNumber = 1;
        missionTable = new int[][]{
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
        lastMissionIndex = (byte) (missionTable.length - 1);
        // One reward row per missionTable row, with the same empty row 0, so both tables are read
        // by the same mission number.
        missionRewards = new byte[][]{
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
        // One flag per table row, including the unused row 0, so missionDone[missionNumber] is
        // always in range for valid mission numbers.
        missionDone = new boolean[missionTable.length];
        missionProgress = 0;
        barrierHit = false;
        firstBarrier = true;
        barrierPlayed = false;
        overlayMode = 0;
        overlayShown = false;
        overlayDone = false;
        thresholds = new byte[]{12, 24, 42, 56};
        truckUpgraded = false;
        truckLevel = 0;
        truckAnimating = false;
        truckArrived = false;
        truckLeft = false;
        secondsDelta = 0;
        trackIndex = 0;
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
            screenWidth2 = screenWidth / 2;
            screenHeight2 = screenHeight / 2;
            orientation = portraitMode;
        } else {
            // landscape uses a fixed 128x160 layout
            screenWidth = 128;
            // Any wider-than-tall painter uses these sizes, whatever its real size, so the halves
            // are always 64 and 80.
            screenHeight = 160;
            screenWidth2 = screenWidth / 2;
            screenHeight2 = screenHeight / 2;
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
        loadSlot((byte) 0);
        loadSlot((byte) 1);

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
                menu = new MainGameState(textRenderer, screenWidth, screenHeight, painter, false);
                break;
            case 1:
                menu = new IntroState(textRenderer, screenWidth, screenHeight, painter);
                menu.reset();
                menu.select(1);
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

        DIR_UP = 0;
        message = CapcomMIDlet.gmgUrl;
        hasSaveSlot = Painter.isGmgDisplay();
        buildMenu();
        // set up data
        playerState = cursor;
        levelIndex = 0;
        // Fills the pools of 5 ActorData and 10 DecoderState objects; advanceTimers goes through
        // all 10 of effects2, so they must exist before any pause ends.
        for (int i = 0; i < 5; i++) {
            effects[i] = new ActorData(this);
        }
        for (int i = 0; i < 10; i++) {
            effects2[i] = new DecoderState(this);
        }
        menuColor = 1;
        resetTurn();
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
        DIR_UP = mode;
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

    public void showMenu() {
        suspended = true;
        stopSound();
        bonusTimer = 0;
        // state 5 with flags other than 138 means a level is running
        if (DIR_UP == 5 && flags != 138) {
            // Only a running level is paused; other states just stop sound and reset bonusTimer.
            pauseGame();
        }
    }

    public void hideMenu() {
        suspended = false;
        // The old controller is dropped, so initAudio starts without one.
        audioControl = null;
        initAudio();
        bonusTimer = 0;
        if (DIR_UP == 5 && flags != 138) {
            unpauseGame();
        }
    }

    // shifts the stored timestamps by the given time
    void advanceTime(int delta) {
        // Runs only while a level is running (state 5, flags not 138). It reads units[0] to
        // units[23], so units must hold at least 24 entries.
        if (DIR_UP == 5 && flags != 138) {
            int idx;
            for (idx = 0; idx < 24; idx++) {
                units[idx].lastMoveTime += delta;
                units[idx].lastActionTime += delta;
                // An end time of zero is left alone, so an unset time stays zero; for example, a
                // 5000 ms pause moves lastMoveTime from 12000 to 17000.
                if (units[idx].effectEndTime != 0L) {
                    units[idx].effectEndTime += delta;
                }
            }
            advanceTimers(delta);
        }
    }

    /**
     * Moves the timestamp of all ten pooled effects2 entries forward by delta, so it needs every
     * slot filled by setHost.
     */
    void advanceTimers(int delta) {
        int idx;
        for (idx = 0; idx < 10; idx++) {
            effects2[idx].timestamp += delta;
        }
    }

    /**
     * Does nothing if already paused, so a second showMenu cannot overwrite pauseStamp and lose
     * the real start of the pause.
     */
    private void pauseGame() {
        if (gameOver2) {
            return;
        }
        // setMode with loading off also clears input and resets the load stages.
        mode = 5;
        nextState = 18;
        setMode((byte) 3, false);
        gameOver2 = true;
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
        if (!gameOver2) {
            return;
        }
        cameraLocked = false;
        gameOver2 = false;
        playMusic(0, 1);
        // The current time must be read before the pause length is computed; for example, pausing
        // at 100000 and resuming at 104500 gives a 4500 ms shift.
        startTime = System.currentTimeMillis();
        // move all timers forward by the time spent paused
        advanceTime((int) (startTime - pauseStamp));
        // totalPaused adds up every pause, while pausedMs keeps only the length of this one.
        totalPaused += (startTime - pauseStamp);
        pausedMs = (startTime - pauseStamp);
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
        frameTime = 0;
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
        this.frameTime = key;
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

    public void keyReleased(int key) {}

    /**
     * Clears the direction bits of the released key and resets the input.
     *
     * @param keyCode the code of the key that was released.
     */
    public void handleKey(int keyCode) {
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

    public void pointerDragged(int winX, int winY) {}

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
        cameraX2 = (int) (System.currentTimeMillis() - startTime);
        startTime += cameraX2;
        lastTick = cameraX2;
        cameraY2 = 20;
        // One frame reports zero elapsed time, and the flag clears itself, so only that single
        // frame is skipped.
        if (skipTiming) {
            lastTick = 0;
            skipTiming = false;
        } else {
            lastTick = cameraX2;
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

}
