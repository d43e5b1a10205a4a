/*
 * Runs a screen state machine in which load() advances logic and paint() draws, both chosen by the
 * shared static subState. Switching screens goes through subState 3, where updateLoad steps
 * loadStage up to 17, releases old assets, calls the loader and builder for nextState, and then
 * copies nextState into subState. Binary resources are read with DataInputStream into the gate
 * table and into unsigned byte arrays. setUnitAction chooses a unit's animation row from the
 * requested action, the current weapon type and the alternate-action conditions. Camera shake,
 * blinking text and scrolling titles are all driven from the frame counters and tick times kept
 * here.
 */
package unnamed;

import com.synorex.midp.CapcomMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
implements GameView {

    boolean paused = false;
    boolean blinking = false;
    public byte viewState = 0;
    private Painter painter;

    private BitmapFont textRenderer;
    private SoundControl audioControl;

    private Image glowImage = null;
    private String[] messages;
    private String title = null;

    private int frameCounter = 0;
    private int frameCount = 0;

    protected static int screenHeight;

    protected static int screenWidth;
    protected static int cameraOffsetX;

    protected static int cameraOffsetY;

    boolean cameraLocked = false;

    boolean gameOver2 = false;

    private boolean running = true;

    private boolean engineReady;

    private boolean fullscreen = false;

    private int actionKeys;

    /**
     * Chooses which branch paint and load take; the value 3 makes load run updateLoad instead of a
     * screen handler.
     */
    public static byte subState = 0;
    public static byte overlayMode = -1;
    /**
     * Target screen for the pending switch; updateLoad copies it into subState once loadStage
     * passes 16.
     */
    public static byte nextState = -1;
    /**
     * Read by unloadResources to decide what to release, and by updateLoad when building the
     * screens for targets 1 and 10.
     */
    public static byte mode = 0;


    public MenuScreen menu;
    private TextBox dialog = null;
    /**
     * Step counter for a screen switch: zero triggers unloading, and any value above 16 completes
     * the switch.
     */
    private byte loadStage = 0;
    private byte loadSubStep = 0;
    private boolean loading = false;
    public static String message = null;


    long startTime;
    int lastTick;
    int elapsedTime;
    int tickRate;

    public int flags;

    private byte lastEvent = 0;

    public static final int[] IMAGE_INDICES = { 0, 1, 2, 3, 4, 5 };

    private byte ITEM_IMAGE_COUNT = 6;
    /**
     * Sized from ITEM_IMAGE_COUNT; unloadResources walks the same count to clear every entry.
     */
    private Image[] cachedImages = new Image[ITEM_IMAGE_COUNT];

    byte moveDelay = 10;

    public static final int[] imageBaseByType =
    { 0, 6, 141, 0, 0, 0, 145, 0, 147, 0, 0, 0 };

    public static final int[] overlayBaseByKind =
    { 140, 140, 140, 140, 140, 150, 150, 150, 150, 150, 0 };

    Enemy playerState;

    Enemy cursor = new Enemy(this);

    /**
     * resetFlags indexes the first 24 entries directly, so this array must be at least that long
     * with no null entries.
     */
    Actor[] units;

    /**
     * resetFlags walks exactly five entries here and ten in effects2, so both arrays must stay
     * fully populated.
     */
    ActorData[] effects = new ActorData[5];

    DecoderState[] effects2 = new DecoderState[10];

    byte shakeOffset;

    int bonusTimer;

    byte mapWidth;

    byte mapHeight;

    /**
     * Indexed [x][y], with x below mapWidth and y below mapHeight.
     */
    byte[][] tileTypes;
    /**
     * Each cell packs two bytes into one short; validateMap splits them into a high byte and a low
     * byte, and lowerIds uses the same layout.
     */
    short[][] horizontalWalls;

    short[][] lowerIds;
    private Image levelArt;
    SpriteSheet cache = new SpriteSheet();
    int mapPixelHalfWidth;
    int cameraX;
    int cameraY;
    int cursorX;

    int cursorY;

    int gridWidth;

    int gridHeight;

    short characterCount;

    Entity[] characters;


    /**
     * Parallel to LEVEL_DATA_SIZES: the entry at the same index gives the size paired with each
     * path.
     */
    public static final String[] LEVEL_DATA_PATHS =
    { "/data/reu01_large.bin",
            "/data/reu02_large.bin",
            "/data/reu03_large.bin",
    "/data/reu04_large.bin" };
    public static final int[] LEVEL_DATA_SIZES =
    { 2698, 3113, 17891, 2940 };


    /**
     * Filled by loadTable with nine values per row: four shorts followed by five bytes, each
     * widened to short.
     */
    short[][] gateTypes;
    boolean actionLocked;
    int blinkTimer2 = 0;

    public static final int[][] UNIT_SIZES =
    { { 1, 2 }, { 1, 2 }, { 1, 2 }, { 1, 1 }, { 1, 2 }, { 1, 1 }, { 1, 2 }, { 1, 2 }, { 1, 1 }, { 1, 1 },
            { 3, 5 }, { 1, 1 } };

    /**
     * Runs parallel to imageCache; both hold 183 slots and share the same index.
     */
    boolean[] imageLoaded = new boolean[183];

    Image[] imageCache = new Image[183];
    boolean gameOver = false;
    Random rng = new Random();
    boolean cameraMoved;

    short lastTouchX;

    short lastTouchY;

    int battlePhase;

    int eatenFrames;

    int fruitIndex;

    int ghostChain;

    int deathTimer;

    int blinkTimer;

    int attacks;

    boolean inSafeMode;

    private Image turnIcon;
    private Image leonHeadImage;
    private Image markerIcon1;
    private Image ammoImage;
    private Image markerIcon3;
    private byte aiMode;
    private short score;
    private final short[][] levelTable;
    private final byte currentLevel;
    private byte levelIndex2;
    private byte ammo;
    private Image checkIcon;
    private int stageIndex;
    private int[][] stageTable;
    private int lastSpawnIndex;
    private boolean aiAttacking;
    private Image dialogIcon;
    private Image altLogo;
    private Image publisherImage;
    /**
     * Being static, this toggle is shared by every instance, and it flips on each load() call that
     * gets past the hidden check.
     */
    private static boolean updating = false;
    private boolean exitRequested;


    /**
     * The record count is the header length divided by 13, since each record takes four shorts (8
     * bytes) plus five bytes; a header of 130 gives 10 rows. Any read error is swallowed, so on a
     * short stream gateTypes keeps its allocated length but the rows past the failure point stay
     * null.
     */
    void loadTable(String name) {
        short tableSize;
        InputStream gateStream = null;
        DataInputStream inStream = null;
        try {
            gateStream = getClass().getResourceAsStream(name);
            inStream = new DataInputStream(gateStream);
            // the header holds the byte size; each record is four shorts and five bytes
            tableSize = inStream.readShort();
            tableSize = (short)(tableSize / 13);
            gateTypes = new short[tableSize][];
            for (int i = 0; i < tableSize; i++) {
                gateTypes[i] = new short[9];
                gateTypes[i][0] = inStream.readShort();
                gateTypes[i][1] = inStream.readShort();
                gateTypes[i][2] = inStream.readShort();
                gateTypes[i][3] = inStream.readShort();

                // These bytes are read signed, so a stored 200 arrives as -56; unlike loadBytes,
                // no correction to the 0..255 range is made here.
                gateTypes[i][4] = inStream.readByte();
                gateTypes[i][5] = inStream.readByte();
                gateTypes[i][6] = inStream.readByte();
                gateTypes[i][7] = inStream.readByte();

                gateTypes[i][8] = inStream.readByte();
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
    boolean loadBytes(short[] aByte, String inStream, int inputStream) {
        InputStream stream = null;
        DataInputStream dataStream = null;
        try {

            stream = getClass().getResourceAsStream(inStream);

            dataStream = new DataInputStream(stream);

            // bytes are stored unsigned
            for (int i = 0; i < inputStream; i++) {
                aByte[i] = (short) dataStream.readByte();
                // Converts the signed read to an unsigned value: a byte read as -1 becomes 255,
                // and -128 becomes 128.
                if (aByte[i] < 0) {
                    aByte[i] += 256;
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
        for (int i = 0; i < characterCount; i++) {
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

                int hi2 = (lowerIds[x][y] >> 8) & 0xff;
                int lo2 = lowerIds[x][y] & 0xff;
                if (lo2 != 255) {
                    ;
                }
            }
        }

        return true;
    }

    /**
     * Clears needsUpdate on every active unit, effect and effects2 item. Nothing is cleared while
     * cameraLocked is set.
     */
    void resetFlags() {
        if (cameraLocked) {
            return;
        }
        for (int i = 0; i < 24; i++) {
            if (units[i].active) {
                units[i].needsUpdate = false;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (effects[i].active) {
                effects[i].needsUpdate = false;
            }
        }
        for (int i = 0; i < 10; i++) {
            if (effects2[i].active) {
                effects2[i].item.needsUpdate = false;
            }
        }
    }

    /**
     * Refuses action 5 while the player has no ammo, and falls back to row 1 when the requested
     * row's first entry is zero. When bit 0x200 of flags is set, inSafeMode is on, or a type 1
     * unit has an active cursor, actions are remapped. Action 0 becomes 8 and action 1 becomes 12
     * if those rows exist, and asking for 12 again gives 13. Units of type 0 or 1 outside group
     * 127 then swap in a row for their weapon. For example, type 0 in group 5 with weaponType 3 in
     * safe mode: action 0 goes to 8, then to 10.
     */
    void setUnitAction(Actor unit, int action) {
        if ((playerState.weapon.ammo <= 0) && (action == 5)) {
            return;
        }
        if (SpriteTables.tileData[unit.type][action][0] == 0) {
            action = 1;
        }
        if (((flags & 0x200) != 0) || (inSafeMode)
                || ((unit.type == 1) && (cursor.active))) {

            if (action == 0
                    && SpriteTables.tileData[unit.type].length > 8
                    && SpriteTables.tileData[unit.type][8][0] != 0) {
                action = 8;
            }
            if (action == 1
                    && SpriteTables.tileData[unit.type].length > 12
                    && SpriteTables.tileData[unit.type][12][0] != 0) {
                action = 12;
            }
            if (action == 12 && unit.action == 12) {
                action = 13;
            }

            if (((unit.type == 0) || (unit.type == 1))
                    && (unit.group != 127)) {

                if (action == 8
                        && ((playerState.weaponType == 1) || (playerState.weaponType == 2))) {
                    action = 9;
                }

                if (action == 8
                        && ((playerState.weaponType == 3) || (playerState.weaponType == 4))) {
                    action = 10;
                }

                if (action == 8 && (playerState.weaponType == 0)) {
                    action = 11;
                }

                if (action == 5
                        && ((playerState.weaponType == 3) || (playerState.weaponType == 4))) {
                    action = 6;
                }
            }

            if (((unit.type == 0) || (unit.type == 1))
                    && (unit.group == 127)) {
                if (action == 8 && (playerState.weaponType == 0)) {

                    action = 11;
                }
            }
        }
        // Every call restarts the animation from frame zero and stamps actionStartTime with the
        // current startTime, even when the action is unchanged.
        unit.action = (byte) action;
        unit.frame = 0;
        unit.frameTimer = 0;
        unit.animStarted = true;
        unit.needsUpdate = true;
        unit.actionStartTime = startTime;
        // Only actions 5, 6, 7 and 14 also record specialStartTime.
        if ((action == 5) || (action == 6) || (action == 7)
                || (action == 14)) {
            unit.specialStartTime = startTime;
        }

        // When the chosen row's third entry is nonzero, an even heading is moved to the next odd
        // one, so 4 becomes 5; odd headings are left as they are.
        if ((SpriteTables.tileData[unit.type][unit.action][2] != 0)
                && (unit.heading % 2 == 0)) {
            setUnitFrame(unit, unit.heading + 1);
        }
    }

    // wraps to one of eight headings
    void setUnitFrame(Actor unit, int frame) {
        // Adding 8 before the modulo keeps the result in 0..7 for any input from -8 up: 9 gives 1
        // and -1 gives 7. An input below -8 still yields a negative heading.
        unit.heading = (byte) ((frame + 8) % 8);
    }



    /**
     * Runs loadStage from its current value through 16 in a single call, which leaves it at 17.
     * Stage 1 loads the two header images only if they are not already loaded and clears
     * exitRequested; stage 6 sets overlayMode to 0. updateLoad has already moved loadStage to 1,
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
                    overlayMode = 0;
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
    private void loadIntroImages() {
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
    void loadMusic() {
        while (true) {
            if (loadStage > 16) {
                break;
            }
            switch (loadStage) {
                case 1:
                    showMessage(messages[9]);
                    break;
            }
            loadStage++;
        }
    }

    /**
     * Like the loaders that follow it, this just moves loadStage to 17 so the pending switch can
     * finish.
     */
    void loadIcons() {
        while (true) {
            if (loadStage > 16) {
                return;
            }
            switch (loadStage) {
            }
            loadStage++;
        }
    }

    void loadFontData() {
        while (true) {
            if (loadStage > 16) {
                return;
            }
            switch (loadStage) {
            }
            loadStage++;
        }
    }

    void loadMenuImages() {
        while (true) {
            if (loadStage > 16) {
                return;
            }
            switch (loadStage) {
            }
            loadStage++;
        }
    }

    void loadLevelArt() {
        while (true) {
            if (loadStage > 16) {
                return;
            }
            switch (loadStage) {
            }
            loadStage++;
        }
    }

    void loadBackgrounds() {
        while (true) {
            if (loadStage > 16) {
                return;
            }
            switch (loadStage) {
            }
            loadStage++;
        }
    }

    void loadSounds() {
        while (true) {
            if (loadStage > 16) {
                return;
            }
            switch (loadStage) {
            }
            loadStage++;
        }
    }

    void loadTiles() {
        while (true) {
            if (loadStage > 16) {
                return;
            }
            switch (loadStage) {
            }
            loadStage++;
        }
    }

    void loadSprites() {
        while (true) {
            if (loadStage > 16) {
                return;
            }
            switch (loadStage) {
            }
            loadStage++;
        }
    }

    private void loadPalettes() {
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
                markerIcon1 = null;
                levelArt = null;
                turnIcon = null;
                leonHeadImage = null;
                ammoImage = null;
                markerIcon3 = null;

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
     * set, only the prompt is drawn. Otherwise the branch for subState draws the screen, and
     * states without a case, such as 3 during loading, draw nothing before the corner icons.
     */
    public void paint(Graphics graphics) {
        painter.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        if (Painter.hidden) {
            paintPrompt(graphics);
            return;
        }
        boolean visible = true;
        switch (subState) {
            case 0:
                drawSplash(graphics);
                break;
            case 1:
                drawIntroScreen(graphics);
                break;
            case 4:
                drawTitle(graphics);
                break;
            case 5:
                drawGame(graphics);
                break;
            case 6:
                drawMessageScreen(graphics);
                break;
            case 7:
                drawMenu(graphics);
                break;
            case 8:
                drawInGame(graphics);
                break;
            case 10:
                drawDialogScreen(graphics);
                break;
            case 12:
                drawOptions(graphics);
                break;
            case 16:
                drawHintScreen(graphics);
                break;
            case 17:
                drawStageSelect(graphics);
                break;
            case 18:
                drawHelpScreen(graphics);
                break;
            case 19:
                drawOptionsScreen(graphics);
                break;
            case 20:
                drawPauseScreen(graphics);
                break;
            case 21:
                drawInfoScreen(graphics);
                break;
            case 22:
                drawResultScreen(graphics);
                break;
        }
        // visible is never cleared in this method, so the corner icons are drawn after every
        // screen.
        if (visible) {
            drawCornerIcons(graphics);
        }

        // paused is copied from cheatsEnabled on each load(), so this 2x2 red marker shows
        // whenever cheats are on.
        if (paused) {
            painter.setDrawColorRgb(graphics, 0xff, 0x00, 0x00);
            painter.fillBox(graphics, 0, 0, 2, 2);
        }
    }


    /**
     * Runs one logic tick. While hidden, it only refreshes and waits for action key bit 0x80000 to
     * unhide the screen.
     */
    public void load() {
        paused = CapcomMIDlet.cheatsEnabled;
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
                if (!gameOver2) {
                    updateFrameTimer();
                }
                switch (subState) {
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
                        updateTurn();
                        break;
                    case 6:
                        handleSettingsMenu();
                        break;
                    case 7:
                        updateAboutScreen();
                        break;
                    case 8:
                        handleResultMenu();
                        break;
                    case 10:
                        handleMenuInput();
                        break;
                    case 12:
                        exitToStage();
                        break;
                    case 16:
                        handleResultInput();
                        break;
                    case 17:
                        updateStageBanner();
                        break;
                    case 18:
                        handleOptionMenu();
                        break;
                    case 19:
                        handleConfirmMenu();
                        break;
                    case 20:
                        handleMainMenu();
                        break;
                    case 21:
                        handleHelpMenu();
                        break;
                    case 22:
                        handleStartMenu();
                        break;
                }
                frameCounter++;
                frameCount++;
                // Audio is polled only while engineReady is false, and only once audioControl has
                // been created.
                if (!engineReady && audioControl != null) {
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
     * Called once per tick while subState is 3. At stage 0, current assets are unloaded unless the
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
                buildMenu();
                resetSession();
                switch (mode) {
                    case 0:
                        setMode((byte) 0, (byte) 4);
                        break;
                    default:
                        setMode((byte) 0, (byte) 2);
                        break;
                }
                break;
            case 4:
                loadLogoImages();
                buildMainMenu();
                setMode((byte) 0, (byte) 4);
                break;
            case 5:
                loading = true;
                advanceLoadStage();
                setMode((byte) 5, (byte) 3);
                break;
            case 6:
                loadIcons();
                buildPauseMenu();
                setMode((byte) 0, (byte) 2);
                break;
            case 7:
                showAboutText();
                setMode((byte) -1, (byte) 2);
                break;
            case 8:
                loadPalettes();
                showResultStats();
                setMode((byte) 0, (byte) 2);
                break;
            case 10:
                loadIntroImages();
                buildDialog();
                if (mode == 0 || mode == 1) {
                    setMode((byte) 0, (byte) -1);
                } else {
                    setMode((byte) 0, (byte) 2);
                }
                break;
            case 12:
                loadMusic();
                buildDifficultyMenu();
                setMode((byte) -1, (byte) 2);
                break;
            case 16:
                loadMenuImages();
                showInfoScreen();
                setMode((byte) 0, (byte) 2);
                break;
            case 17:
                loadBackgrounds();
                showNoticeScreen();
                setMode((byte) 0, (byte) 2);
                break;
            case 18:
                loadLevelArt();
                showMissionText();
                setMode((byte) 0, (byte) 2);
                break;
            case 19:
                loadTiles();
                showIntroText();
                setMode((byte) 0, (byte) -1);
                break;
            case 20:
                loadSounds();
                showConfirmDialog();
                setMode((byte) 0, (byte) -1);
                break;
            case 21:
                loadSprites();
                showHelpPage();
                setMode((byte) 0, (byte) -1);
                break;
            case 22:
                loadFontData();
                buildOptionsMenu();
                setMode((byte) 0, (byte) -1);
                break;
            default:
                break;
        }
        // Loaders that run their full loop leave loadStage at 17, so for those targets the switch
        // completes in the call that started it. Resetting frameCounter restarts the scrolling
        // title for the new screen.
        if (loadStage > 16) {
            subState = nextState;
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
    private void drawTextBox(Graphics graphics, String title1) {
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
        textRenderer.drawScrolling(graphics, title1,
                textMarginX + shadowOffset, textTop + 1,
                textWidth, 1, 0,
                frameCounter * 2, screenWidth / 2, screenWidth / 2);

        // Main text (white)
        painter.setDrawColor(graphics, 0xFFFFFF);
        textRenderer.drawScrolling(graphics, title1,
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
     * Fills the screen black and centres glowImage, so glowImage must be loaded before subState 0
     * is painted.
     */
    private void drawSplash(Graphics graphics) {
        int height2 = screenWidth;
        int height3 = screenHeight;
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
            height2 = painter.getWidth();
            height3 = painter.getHeight();
            painter.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        }
        // Anchor 20 is TOP|LEFT in MIDP, so the computed position is the image's top-left corner.
        painter.drawImageAt(graphics, glowImage, (height2 - glowImage.getWidth()) / 2, (height3 - glowImage.getHeight()) / 2, 20);
    }

    /**
     * With overlayMode 0 the dialog is drawn and then the menu over it; with 1 only the dialog is
     * drawn, and it must be set. Any other value leaves just the title box.
     */
    private void drawInGame(Graphics graphics) {
        drawTextBox(graphics, title);
        switch (overlayMode) {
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
                    paintSkills(graphics);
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

        int text;
        // The debug figures appear only while paused. With aiMode 1 on the current level, the
        // third number adds ammo to the level entry: an entry of 5 with 3 ammo shows "score /
        // index / 8".
        if (paused && (aiMode == 1)) {
            if (levelIndex2 == currentLevel) {
                text = (levelTable[levelIndex2][0] + ammo);
            } else {
                text = levelTable[levelIndex2][0];
            }
            textRenderer.drawAligned(graphics, "" + score + " / " + lastSpawnIndex + " / " + text, 2, cameraOffsetY, screenWidth, 4, 1);
        }
        else if(paused && (aiMode == 0)){
            textRenderer.drawAligned(graphics, "" + score + " / " + lastSpawnIndex + " / " + stageTable[stageIndex][2], 2, cameraOffsetY, screenWidth, 4, 1);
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
            shakeOffset = 0;
            return;
        }
        if (bonusTimer > 0) {
            bonusTimer -= lastTick;
            if (bonusTimer % 100 > 50) {
                shakeOffset = (byte) 3;
            } else {
                shakeOffset = -3;
            }
        } else {
            shakeOffset = 0;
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
}
