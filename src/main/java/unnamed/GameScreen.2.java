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
package unnamed;
import javax.microedition.lcdui.Image;

public class GameScreen implements GameView
{
    boolean paused = false;
    boolean blinking = false;
    public byte phase = 0;

    /**
     * Shared by every instance. centerCameraOn subtracts cameraOffsetX/Y so the focus actor lands
     * at that screen point, and compares the room size with screenWidth/Height to choose between
     * clamping and centring.
     */
    protected static int screenHeight;
    protected static int screenWidth;
    protected static int cameraOffsetX;
    protected static int cameraOffsetY;

    /**
     * When set, centerCameraOn returns at once on every call except a first placement.
     */
    boolean cameraLocked = false;
    boolean gameOver2 = false;

    private int actionKeys;

    public static byte mode = 0;
    public static byte subState = -1;
    public static byte nextState = -1;
    public static byte subMode = 0;

    private byte loadStage = 0;

    long startTime;
    int tickCount;
    public int keyState;

    final public static int[] GROUP_IDS = {0, 1, 2, 3, 4, 5};

    /**
     * The item image array is sized from this count, and loading stage 1 fills one slot per
     * numbered item image.
     */
    private byte ITEM_IMAGE_COUNT = 6;
    private Image[] cachedImages = new Image[ITEM_IMAGE_COUNT];

    /**
     * Six by three cells; clearCollisionGrid zeroes them all and then writes 3 into five fixed
     * cells.
     */
    private byte[][] collisionGrid = new byte[6][3];

    private long[] cooldownUntil = new long[5];

    /**
     * Must be set before loading stage 1, which writes its flags and state bits.
     */
    PlayerData playerState;
    /**
     * Built with this screen; loading stage 1 puts its animation into units[0].
     */
    PlayerData cursor = new PlayerData(this);
    Settings[] units;
    /**
     * Set by centerCameraOn to the actor the camera last followed.
     */
    Settings focusActor;
    Projectile[] effects = new Projectile[5];
    SpawnEffect[] effects2 = new SpawnEffect[10];
    /**
     * Parallel 150-entry arrays; loading stage 1 reallocates both.
     */
    short[] drawOrder = new short[150];
    byte[] drawKind = new byte[150];
    LinkedNode[] buttons;
    int bonusTimer;
    byte levelIndex;
    /**
     * One flag per level index; startRoom sets the entry for every room it enters.
     */
    boolean exitOpen[] = new boolean[4];
    byte mapWidth;
    byte mapHeight;
    /**
     * All four grids are indexed [column][row] and sized mapWidth by mapHeight in loadLevelData;
     * resetActors sets them to null.
     */
    byte[][] tileTypes;
    short[][] horizontalWalls;
    short[][] lowerIds;
    byte[][] cellKinds;
    short artCols;
    short artRows;
    private Image levelArtImage;
    ArtSheet levelArt = new ArtSheet();
    /**
     * Half the map width in pixels at 36 per column, e.g. 20 columns give 360.
     */
    int mapOriginX;
    int cameraX;
    int cameraY;
    /**
     * Bounding box of the player's room in world pixels, built by computeViewBounds;
     * centerCameraOn clamps or centres the view with it.
     */
    int cursorX;
    int cursorY;
    int gridWidth;
    int gridHeight;
    byte activeTeam;
    short entityCount;
    Entity[] entities;

    public static final String[] LEVEL_DATA_PATHS = {"/data/reu01_large.bin", "/data/reu02_large.bin", "/data/reu03_large.bin",
            "/data/reu04_large.bin"};
    /**
     * Entry count of each level file; index i pairs with LEVEL_DATA_PATHS[i], and loadLevelData
     * sizes its read buffer from it.
     */
    public static final int[] LEVEL_DATA_LENGTHS = {2698, 3113, 17891, 2940};

    int blinkTimer2 = 0;

    /**
     * 183 slots indexed by sprite number; loadSprite fills a slot, unloadSprite and clearSprites
     * set slots back to null.
     */
    Image[] imageCache = new Image[183];

    /**
     * Set by centerCameraOn to whether its last call changed the scroll.
     */
    boolean cameraMoved;
    int focusIndex;
    boolean inSafeMode;

    private byte directionKeys;
    private Image turnIcon;
    private Image leonHeadImage;
    Entity gateLeft;
    private Image markerIcon1;
    private byte chanceBonus = 0;
    Entity gateRight;
    private Image ammoImage;
    private byte ammoSlot;
    Entity gateCenter;
    private Image markerIcon3;
    private byte dodgeCounter;
    private long lastTurnTime;

    // free map cells, two coordinates each
    private static int[][] candidateCells;

    /**
     * Selects how initRoomState sets up a room (0 reads stageTable, 1 reads levelTable, 2 uses a
     * fixed level) and how spawnActor picks its attack bonus.
     */
    private byte aiMode;
    private int elapsedTicks;
    private int turnCount;
    private byte maxMoves;
    private byte maxUnits;
    private short score;
    /**
     * Column 5 of the row at levelIndex2 selects the sprite set in aiMode 1.
     */
    private final short[][] levelTable;
    private byte levelIndex2;
    private Image checkIcon;
    private byte quantity;
    private boolean editing;
    private boolean confirmMode;
    private boolean confirmFocus;

    // room flag sets: A decides the starting weapons, B the timer
    private int roomFlagsA;
    private int roomFlagsB;
    private int stageIndex;
    /**
     * One row per stage: column 0 is the level, 1 the sprite set, 4 flag set A, 6 the theme of
     * types 0 and 1, 7 the preset timer, 8 flag set B.
     */
    private int[][] stageTable;
    /**
     * Per-stage delays indexed by weapon slot; initRoomState copies slots 1 to 5 into
     * cursor.delays.
     */
    private byte[][] roomParams;

    /**
     * Preset from stageTable column 7 when flag B bit 1 is set, otherwise 0.
     */
    private long elapsedMs;
    private long roomTimeB;
    private long pausedMs;

    private int lastSpawnIndex;

    private boolean aiAttacking;
    private boolean aiRetreating;
    private long lastAiTime;

    private byte exitState;

    private boolean flagX;
    private boolean enemyFinal;
    /**
     * Only the last entry is read, by spawnActor in aiMode 2.
     */
    private byte[] thresholds;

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
                        if (!loadSprite(8,41)) return;
                        if (!loadSprite(2,2)) return;

                            // Each image loads only while its field is still null, so a retried
                            // stage does not load it twice.
                            if (markerIcon1 == null) {
                                markerIcon1 = Painter.loadImage("/img/medkit.png");
                            }
                            if (ammoImage == null) {
                                ammoImage = Painter.loadImage("/img/ammo.png");
                            }
                            if (markerIcon3 == null) {
                                markerIcon3 = Painter.loadImage("/img/weapon.png");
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

                        // Slot 0 always holds the cursor's animation and is left unlocked; slots 1
                        // to 23 are fresh, inactive and locked. locked marks a slot as free:
                        // spawnActor scans from slot 3 to the first locked entry.
                        units = new Settings[24];
                        units[0] = cursor.animation;
                        units[0].locked = false;
                        for (int g = 1; g < 24; g++) {
                            units[g] = new Settings(this);
                            units[g].active=false;
                            units[g].locked=true;
                        }

                        drawOrder = new short[150];
                        drawKind = new byte[150];

                        // While set, centerCameraOn uses speed 8 instead of 4.
                        inSafeMode = true;

                        playerState.dead = false;
                        playerState.blocked = false;
                        playerState.grounded = false;

                        // Outside aiMode 1 the player starts with flags 0, 1 and 5 and the rest
                        // cleared; in aiMode 0 initRoomState clears and rebuilds them from the
                        // stage flags.
                        if (aiMode != 1) {
                            for (int g = 0; g < 6; g++) {
                                playerState.flags[g] = false;
                            }
                            playerState.flags[0] = true;
                            playerState.flags[5] = true;
                            playerState.flags[1] = true;
                        }
                        // Type 1 always resolves to units[0], placed at column 8, row 11 with
                        // frame flags 3; the pool above must be built first.
                        spawnActor(1, 8, 11, 3);
                        // A fresh pool of 150 nodes, each bound to this screen.
                        buttons = new LinkedNode[150];
                        for (int g = 0; g < 150; g++) {
                            buttons[g] = new LinkedNode(this);
                        }

                        bonusTimer = 0;

                        blinkTimer2 = 0;

                        inSafeMode = true;

                        cursor.flipped = true;

                        // Timer reset
                        for (int g = 0; g < cooldownUntil.length; g++) {
                            cooldownUntil[g] = 0;
                        }resetSpriteTemplates();initRoomState();startRoom(levelIndex,false);this.lastTurnTime=startTime;candidateCells = new int[(mapWidth * mapHeight)][2];this.chanceBonus=0;this.dodgeCounter=0;this.ammoSlot=0;actionKeys=0;directionKeys=0;

                        // Just before this break the gate templates, room tables and first room
                        // are set up; lastTurnTime copies startTime, and candidateCells gets one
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
            // All six flags are cleared and cooldown set to 127 before the flag A checks grant
            // weapons again.
            for(int k=0;k<6;k++){playerState.flags[k]=false;}cursor.cooldown  = 127;roomFlagsA=stageTable[stageIndex][4];roomFlagsB=stageTable[stageIndex][8];
            if(hasRoomFlagB(1)){elapsedMs=stageTable[stageIndex][7];}else{elapsedMs=0;}lastAiTime =elapsedMs;
            // Checks run in the order 32, 1, 16, 4, 8, 2, so the last granted slot wins
            // cursor.cooldown and the final setDirection; e.g. flags A of 33 grants slots 5 and 0
            // and leaves cooldown 0. Slot 0 takes no delay, each other slot k copies
            // roomParams[stageIndex][k].
            if(hasRoomFlagA(32)){playerState.flags[5]=true;cursor.cooldown = 5;cursor.delays[5]  = roomParams[stageIndex][5];
                        setDirection(5);}
            if(hasRoomFlagA(1)){playerState.flags[0]=true;cursor.cooldown = 0;setDirection(0);}if(hasRoomFlagA(16)){playerState.flags[4]=true;cursor.cooldown = 4;cursor.delays[4]  = roomParams[stageIndex][4];
                        setDirection(4);}
            if(hasRoomFlagA(4)){playerState.flags[2]=true;cursor.cooldown = 2;cursor.delays[2]  = roomParams[stageIndex][2];setDirection(2);}
            if(hasRoomFlagA(8)){playerState.flags[3]=true;cursor.cooldown = 3;cursor.delays[3]  = roomParams[stageIndex][3];setDirection(3);}if(hasRoomFlagA(2)){playerState.flags[1]=true;cursor.cooldown = 1;cursor.delays[1]  = roomParams[stageIndex][1];
                        setDirection(1);}
            // The timer baseline restarts at startTime with no paused time.
            roomTimeB = this.startTime;
           pausedMs=0;
           // Only one of the sprite sets 141, 145 and 147 stays cached: the other two are dropped
           // and the collector run before the needed one loads. Value 0 picks 141, 2 picks 145, 1
           // picks 147; any other value leaves the cache as it is.
           int levelMode = stageTable[stageIndex][1];
           if(levelMode==0){
                       unloadSprite(145);unloadSprite(147);System.gc();sleep(1);
                       // A failed load returns before the per-room counters below are reset.
                       if (!loadSprite(141,47)){return;}
                   }else if(levelMode==2){
                       unloadSprite(141);unloadSprite(147);System.gc();sleep(1);
                       if (!loadSprite(145,36)){return;}
                   }else if(levelMode==1){
                       unloadSprite(141);unloadSprite(145);System.gc();sleep(1);
                       if (!loadSprite(147,12)){return;}
                   }
            break;
        // aiMode 1 always uses level 0 and takes the sprite set from levelTable with the same
        // mapping, then resets the turn.
        case 1:levelIndex = 0;
            int levelMode2 = levelTable[levelIndex2][5];
            if(levelMode2==0){
                       unloadSprite(145);unloadSprite(147);System.gc();sleep(1);
                       if (!loadSprite(141,47)){return;}
                   }else if(levelMode2==2){
                       unloadSprite(141);unloadSprite(147);System.gc();sleep(1);
                       if (!loadSprite(145,36)){return;}
                   }else if(levelMode2==1){
                       unloadSprite(141);unloadSprite(145);System.gc();sleep(1);
                       if (!loadSprite(147,12)){return;}
                   }
            resetTurn(false);
            break;
        // aiMode 2 always uses level 1 with sprite set 141.
        case 2:levelIndex = 1;
            if (!loadSprite(141,47)){return;}
            break;
        default:
            break;
        }
        elapsedTicks = 0;
        turnCount = 0;
        maxMoves = 1;
        maxUnits = 1;
        score = 0;
        lastSpawnIndex = 0;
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

    /** Resets the collision grid and blocks a few fixed cells. */
    private void clearCollisionGrid() {
        // After zeroing, cells [0][0], [0][2] and all three cells with first index 4 get 3.
        for (int i = 0; i < collisionGrid.length; i++) {
            for (int j = 0; j < collisionGrid[i].length; j++) {
                collisionGrid[i][j] = 0;
            }
        }
        collisionGrid[4][2] = 3;
        collisionGrid[4][1] = 3;
        collisionGrid[4][0] = 3;
        collisionGrid[0][0] = 3;
        collisionGrid[0][2] = 3;
    }

    /** Resets reusable sprite template objects. */
    private void resetSpriteTemplates() {
        // Each gate is created once and reused; every call rewrites the same seven fields to kind
        // 0 at cell 0,0, not open, unlocked, visible and untriggered.
        if (gateLeft == null) gateLeft = new Entity(this);
        gateLeft.kind=0;gateLeft.col=0;gateLeft.row=0;gateLeft.open=false;gateLeft.locked=false;gateLeft.visible=true;gateLeft.triggered=false;
        if (gateRight == null) gateRight = new Entity(this);
        gateRight.kind=0;gateRight.col=0;gateRight.row=0;gateRight.open=false;gateRight.locked=false;gateRight.visible=true;gateRight.triggered=false;
        if (gateCenter == null) gateCenter = new Entity(this);
        gateCenter.kind=0;gateCenter.col=0;gateCenter.row=0;gateCenter.open=false;gateCenter.locked=false;gateCenter.visible=true;gateCenter.triggered=false;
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
       centerCameraOn(playerState.animation,true);
    }

    /** Clears active projectiles and spawn effects. */
    void clearProjectiles() {
        // Assumes both pools are already filled; only the visibility and active flags change.
        for (int i = 0; i < 5; i++) {
            effects[i].visible = false;
        }
        for (int j = 0; j < 10; j++) {
            effects2[j].active = false;
        }
    }

    /** Computes view bounds from the cells of the player's current room. */
    void computeViewBounds() {
        clearProjectiles();
        // The room id is the cellKinds value under the player, whose column is musicVolume and row
        // difficulty; every cell with that id widens the box.
        activeTeam = cellKinds[playerState.animation.musicVolume][playerState.animation.difficulty];
        // Minimums start at 65536 and sizes at 0, so the first matching cell sets them. E.g. one
        // matching cell at screen position (100, 50) gives cursorX 82, gridWidth 100+18+36-82 =
        // 72, cursorY 8 and gridHeight 50+9+18-8 = 69.
        cursorX = 65536;
        cursorY = 65536;
        gridWidth = 0;
        gridHeight = 0;
        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                if (activeTeam == cellKinds[i][j]) {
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
   void centerCameraOn(Settings focus, boolean first) {
        if (cameraLocked && !first) return;
        this.focusActor=focus;

        int x = tileToScreenX(focus.musicVolume,focus.difficulty);
        int y = tileToScreenY(focus.musicVolume,focus.difficulty);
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
        if(focus.speed==2){up=!up;down=!down;}

        // When column 2 of the actor's tile data is nonzero, score shifts the target along the
        // move with 65536 standing for a whole tile: score 32768 adds 18*32768/65536 = 9 pixels
        // across and 4 down (4.5 truncated). Once language reaches that tile data value, a whole
        // tile is taken back in the other direction.
        if (SpriteTables.tileData[focus.stage][focus.speed][2] != 0) {
            if(up){
                newx += ((focus.score*18)/65536);
                if(focus.language>=SpriteTables.tileData[focus.stage][focus.speed][2]){newx -= 18;}
            }else{
                newx -= ((focus.score*18)/65536);
                if(focus.language>=SpriteTables.tileData[focus.stage][focus.speed][2]){newx += 18;}
            }
            if(down){
                newy += ((focus.score*(9))/65536);
                if(focus.language>=SpriteTables.tileData[focus.stage][focus.speed][2]){newy -= (9);}
            }else{
                newy -= ((focus.score*(9))/65536);
                if(focus.language>=SpriteTables.tileData[focus.stage][focus.speed][2]){newy += (9);}
            }
        }
        // camSpeed is 4 only when bit 0x200 of keyState is clear, inSafeMode is off and the player
        // is not flipped; otherwise 8, and 12 when the look-ahead cell is off screen.
        int camSpeed;if((keyState & 0x200)==0&&!inSafeMode&&!playerState.flipped){camSpeed=4;}else{camSpeed=8;}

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
   private boolean isPathBlocked(){if(playerState.animation.level==3){
    // level 3 looks two rows back, 5 two columns back, 1 two columns ahead and 7 two rows ahead;
    // any other level returns false. Negative results are clamped to 0.
    byte d = (byte)(playerState.animation.difficulty-2);if(d<0){d=0;}

                        // The 36 by 18 tile rectangle, shifted by the current scroll, is tested
                        // against the screen; no overlap means the cell is out of view.
                        if(!rectsOverlap(tileToScreenX(playerState.animation.musicVolume,d)-cameraX,
                        tileToScreenY(playerState.animation.musicVolume,d)-cameraY,
                        36,
                        18,
                        0,
                        0,
                        screenWidth,
                        screenHeight
                        ) ){
               return true;
            }
    }else if(playerState.animation.level==5){
    byte d = (byte)(playerState.animation.musicVolume-2);if(d<0){d=0;}

                        if(!rectsOverlap(tileToScreenX(d,playerState.animation.difficulty)-cameraX,
                        tileToScreenY(d,playerState.animation.difficulty)-cameraY,
                        36,
                        18,
                        0,
                        0,
                        screenWidth,
                        screenHeight
                        ) ){
               return true;
            }
    }else if(playerState.animation.level==1){
    byte d = (byte)(playerState.animation.musicVolume+2);if(d<0){d=0;}

                        if(!rectsOverlap(tileToScreenX(d,playerState.animation.difficulty)-cameraX,
                        tileToScreenY(d,playerState.animation.difficulty)-cameraY,
                        36,
                        18,
                        0,
                        0,
                        screenWidth,
                        screenHeight
                        ) ){
               return true;
            }
    }else if(playerState.animation.level==7){
    byte d = (byte)(playerState.animation.difficulty+2);if(d<0){d=0;}

                        if(!rectsOverlap(tileToScreenX(playerState.animation.musicVolume,d)-cameraX,
                        tileToScreenY(playerState.animation.musicVolume,d)-cameraY,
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
        // Slots 0 and 1 keep their state; for 2 to 23 only active is cleared and locked is left as
        // it is.
        for (int i = 2; i < 24; i++) {
            units[i].active=false;
        }
        if(cursor.frames != null){
            // Only the first cursor.phase frames are cleared.
            for (int i=0;i<cursor.phase;i++) {
                cursor.frames[i].image = null;
                cursor.frames[i].count=0;
            }
        }

        // The grids are dropped here and reallocated by loadLevelData.
        this.tileTypes = null;
        this.horizontalWalls=null;
        this.lowerIds = null;
        this.cellKinds = null;
    }

    /** Spawns an actor of the given type at (col,row) in a free slot. */
    Settings spawnActor(int type, int col,int row, int flags) {
      // Looks for the first locked slot from 3 upward; if none is found before 24, null is
      // returned even for types 0 and 1, which use fixed slots.
      Settings spawned=null;int i=3;
    for(;i<24 && !units[i].locked;i++){}
    if (i >= 24) return spawned;

        // Type 0 always takes units[1], type 1 units[0], any other type the slot just found.
        switch (type) {
            case 0:
                spawned = units[1];
                break;
            case 1:
                spawned = units[0];
                break;
            case 5:
                break;
            default:
                spawned = units[i];
                break;
        }
        spawned.active = true;
        spawned.stage= (byte)type;
        // Every spawn resets position, timers and state; locked false marks the slot taken, and
        // retries defaults to 1.
        spawned.musicVolume=(byte) col; spawned.difficulty=(byte) row;spawned.language=0;spawned.fontSize=0;spawned.speed=0;
        spawned.lives=-1;spawned.score=0;spawned.layout=-1;spawned.hudScale=-1;spawned.paused=false;spawned.debugMode=false;spawned.dirty=false;spawned.startTime=0;spawned.lastTime=0;spawned.mode=127;spawned.online=false;spawned.timeout=0;spawned.locked=false;
        spawned.retries = 1;

        // Types 0 and 1 get theme 16, taken from stageTable column 6 in aiMode 0; types 2 and 4
        // use 10, 6 uses 60, 8 uses 20, and all others 10.
        switch (spawned.stage) {
            case 0:
            case 1:
                spawned.theme = 16;spawned.inputScheme = 16;
                if(aiMode==0){spawned.theme = (byte)stageTable[stageIndex][6];}
                setUnitAction(spawned,0);
                break;
            case 2:
            case 4:{
                    // aiMode 0 fixes attack at 20; aiMode 2 bases it on how far turnCount is past
                    // the last threshold: 11 to 19 past gives 10, 20 to 29 gives 20, 30 or more
                    // gives 30, anything else 0. E.g. last threshold 50 and turnCount 75 give 20.
                    int attack;
                    if (aiMode == 0) {
                        attack = 20;
                    }else if(aiMode==2){
                        if(turnCount>thresholds[thresholds.length-1]){
                            if((turnCount-thresholds[thresholds.length-1])>10 && (turnCount-thresholds[thresholds.length-1])<20){attack=10;
                            }else if((turnCount-thresholds[thresholds.length-1])>=20 && (turnCount-thresholds[thresholds.length-1])<30){attack=20;
                            }else if((turnCount-thresholds[thresholds.length-1])>=30){attack=30;
                            }else{attack=0;}
                        }else{attack=0;}
                    }else{attack=0;}
                    // With maxMoves other than 1, the unit gets maxMoves retries when
                    // randomBelow(100) is below 40 + attack, e.g. below 60 for attack 20;
                    // otherwise retries stays 1.
                    if (maxMoves != 1) {
                        if (randomBelow(100) < 40 + attack) {
                            spawned.retries = maxMoves;
                        }
                    } else {
                        spawned.retries = 1;
                    }
                    spawned.theme = 10;spawned.inputScheme = 10;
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
                        if(turnCount>thresholds[thresholds.length-1]){
                            if((turnCount-thresholds[thresholds.length-1])>10 && (turnCount-thresholds[thresholds.length-1])<20){attack=10;
                            }else if((turnCount-thresholds[thresholds.length-1])>=20 && (turnCount-thresholds[thresholds.length-1])<30){attack=20;
                            }else if((turnCount-thresholds[thresholds.length-1])>=30){attack=30;
                            }else{attack=0;}
                        }else{attack=0;}
                    }else{attack=0;}
                    if (maxMoves != 1) {
                        if (randomBelow(100) < 40 + attack) {
                            spawned.retries = maxMoves;
                        }
                    } else {
                        spawned.retries = 1;
                    }
                    spawned.theme = 60;spawned.inputScheme = 60;
                    setUnitAction(spawned,0);
                    break;
                }
            case 8:{
                    int attack;
                    // Same bonus rule as types 2 and 4.
                    if (aiMode == 0) {
                        attack = 20;
                    }else if(aiMode==2){
                        if(turnCount>thresholds[thresholds.length-1]){
                            if((turnCount-thresholds[thresholds.length-1])>10 && (turnCount-thresholds[thresholds.length-1])<20){attack=10;
                            }else if((turnCount-thresholds[thresholds.length-1])>=20 && (turnCount-thresholds[thresholds.length-1])<30){attack=20;
                            }else if((turnCount-thresholds[thresholds.length-1])>=30){attack=30;
                            }else{attack=0;}
                        }else{attack=0;}
                    }else{attack=0;}
                    if (maxMoves != 1) {
                        if (randomBelow(100) < 40 + attack) {
                            spawned.retries = maxMoves;
                        }
                    } else {
                        spawned.retries = 1;
                    }
                    spawned.theme = 20;spawned.inputScheme = 20;
                    setUnitAction(spawned,0);
                    break;
                }
            default:
                spawned.theme = 10;spawned.inputScheme = 10;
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
        levelArt.reset();
        System.gc();
        if (levelIndex == 0) {
            loadObjectCoords("/data/reu01_large_object_coords.bin");
            artCols = 9;
            artRows = 2;
            levelArtImage = Painter.loadImage("/img/level_art_01.png");
            levelArt.load(levelArtImage, LevelArtData.layout);
        } else if (levelIndex == 1) {
            loadObjectCoords("/data/reu02_large_object_coords.bin");
            artCols = 9;
            artRows = 2;
            levelArtImage = Painter.loadImage("/img/level_art_01.png");
            levelArt.load(levelArtImage, LevelArtData.layout);
        }
        // The buffer holds exactly the level's entry count; if loadBytes fails, nothing below runs
        // and false is returned.
        short[] data = new short[LEVEL_DATA_LENGTHS[levelIndex]];
        if (!loadBytes(data, LEVEL_DATA_PATHS[levelIndex], LEVEL_DATA_LENGTHS[levelIndex])) {
            return false;
        }
        // Layout: width, height, then four blocks filled column by column (tile types one entry
        // per cell, lowerIds and horizontalWalls two each, cellKinds one each), then a two-entry
        // entity count, eight entries per entity and five per link. E.g. a 10 by 8 map uses 2 + 80
        // + 160 + 160 + 80 = 482 entries before the count.
        int pos = 0;
        mapWidth = (byte) data[pos++];
        mapHeight = (byte) data[pos++];
        mapOriginX = mapWidth * 36 / 2;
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
            entities[i].kind = (byte) data[pos++];
            entities[i].col = (byte) data[pos++];
            entities[i].row = (byte) data[pos++];
            entities[i].open = data[pos++] != 0;
            entities[i].locked = data[pos++] != 0;
            entities[i].visible = data[pos++] != 0;
            entities[i].triggered = data[pos++] != 0;
            entities[i].linkCount = (byte) data[pos++];
            entities[i].links = new EntityLink[entities[i].linkCount];
            for (int j = 0; j < entities[i].linkCount; j++) {
                entities[i].links[j] = new EntityLink(this);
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
}
