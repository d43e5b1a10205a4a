/*
 * Drives the menu and dialog screens of a game. Each build method fills the shared `menuItems`
 * array, records where each entry landed in a static index field, and lays the entries out through
 * `menu` or `dialog`, with sizes derived from the screen and the first button image. Per-frame
 * input handlers pass keys to the menu or dialog and compare the chosen index against those
 * recorded fields. They move on by writing the static `nextState` and `mode` and then calling
 * `setMode`. A build method must therefore run before the handler that reads its indices. The
 * result screen prints stat fields according to `aiMode`, which the difficulty handler sets.
 */
package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Implements `GameView`. Most screen switching goes through the static `nextState`/`mode` pair, so
 * every instance sees and changes the same navigation state.
 */
public class GameScreen implements GameView
{
        boolean paused = false;
        boolean blinking = false;
	
	
    public byte        phase = 0;                            
    private GameDisplay        painter;           
    private BitmapFont textRenderer;            
    private SoundControl  audioControl;      
    
    
    /**
     * Set only by `updateGlowTimer`: assigned on every frame while `glowActive` holds, and cleared
     * to null on the frame that triggers the transition.
     */
    private Image       glowImage = null;                      
    /**
     * Only element 0 is read here. Its height is subtracted from the screen height in every layout
     * to reserve a bottom strip, so it must be loaded before any build or show method runs.
     */
    private Image[]  buttonImages = null;         
      
    
    
    
    /**
     * Read by fixed positions, from 0 up to 128 in this class, so the loaded table must be at
     * least that long.
     */
    private String[]                messages;               
    /**
     * Read as `[languageIndex][4]` and `[languageIndex][5]`. `showConfirmDialog` lists entry 5
     * first, while `showIntroText` lists entry 4 first.
     */
    private String[][]              bootTexts;       
    private byte     languageIndex = 0;                     
    
    
    

    /**
     * Six steps from 0 to 100 in increments of 20. Accepting the first menu item in mode 0 or 1
     * sets the volume to `percentSteps[5]`, which is 100.
     */
    private byte[]          percentSteps = {0, 20, 40, 60, 80, 100};             
    /**
     * Any value above 0 makes the sound label use `messages[34]`, and 0 makes it use
     * `messages[35]`. `handleMenuInput` sets it to 1 or 0.
     */
    private byte   selection = 1;             
        
    
    /**
     * Two bytes written together by `setTransitionArgs`.
     */
    private byte[]          iconIndices = new byte[2];          

    

    
    
    
    
    /**
     * Static, so every instance lays out against the same dimensions. Every build and show method
     * reads it.
     */
    protected static int    screenHeight;	
    
    protected static int    screenWidth;	
    

    
    protected static int cameraOffsetX;

    

    boolean cameraLocked = false;
    boolean gameOver2 = false;
    
    /**
     * Passed unchanged to each `handleKey` call on the menu and the dialog.
     */
    private int             frameTime;				
    
    
    
    /**
     * Static and not final, so `mode = DIR_UP` assigns whatever value this field holds at that
     * moment. That value is 0 unless something reassigns it.
     */
    public static byte      DIR_UP       = 0;          
    
    
    /**
     * `handleMainInput` treats 0 as menu navigation and 1 as an open dialog. `showConfirmDialog`
     * resets it to 0.
     */
    public static byte      subState     = -1;        
      
    /**
     * Every transition writes this field together with `mode`, then calls `setMode((byte) 3,
     * ...)`. On the back paths in `handleMenuInput` it receives the old `mode` before `mode` is
     * overwritten.
     */
    public static byte      nextState    = -1;         
    
    
    public static byte      mode         = 0;         

    
    public MenuScreen        menu; 		

    
    
    /**
     * Each stays -1 until a build method places its item. A build only overwrites the indices of
     * the items it adds, so an optional item it skips keeps whatever index it had before.
     */
    private static byte    itemPlayIndex = -1;		
    private static byte    itemSecondSaveIndex = -1;	
    private static byte    itemOptionsIndex = -1;	
    private static byte    itemHelpIndex = -1;	
    private static byte    itemContinueIndex = -1;	
    private static byte    itemQuitIndex = -1;	
    
    private static byte    itemEasyIndex = -1;	
    private static byte    itemNormalIndex = -1;	
    private static byte    itemHardIndex = -1;	
    
    private static byte    itemCampaignIndex = -1;	
    private static byte    itemSkirmishIndex = -1;	
    
    private static byte    itemBackIndex = -1;	
    
    private static byte    itemSoundIndex = -1;	
    private static byte    itemMusicIndex = -1;	
    private static byte    itemSpeedIndex = -1;	
    private static byte    itemLanguageIndex = -1;	
    private static byte    itemBackOptionsIndex = -1;	
    
    private static byte    itemFirstIndex      = -1;	
    private static byte    itemSoundToggleIndex   = -1;	
    
    private static byte    itemYesIndex   = -1;	
    private static byte    itemNoIndex    = -1;	
    
    /**
     * Shared by every build method. Each build replaces the array, so the indices recorded by the
     * previous build no longer describe its contents.
     */
    private static String[] menuItems = null;	
    
    private TextBox         dialog = null;		
    
    /**
     * Frame counter for `updateGlowTimer`. It is reset to 0 each time it reaches 50.
     */
    int frameCounter2 = 0;					
    
    private boolean         dialogShown = false;	
    /**
     * In mode 6, a value of 2 or 3 chooses which slot `loadSlot` reads when the first item is
     * accepted. The handler sets it back to -1 on every exit from that screen.
     */
    private byte  	    choiceIndex = -1;		
    /**
     * Set to `messages[0]` and `bodyText2` to `messages[4]` when key 512 is taken on the main
     * screen, just before moving to state 10.
     */
    private String          bodyText = null;		
    private String          bodyText2 = null;		
    private boolean         cursorMoved = false;	
    
    
    /**
     * When non-null, `buildMainMenu` adds the continue entry at index 0. The keyed navigation in
     * `handleMainInput` also stops skipping that entry.
     */
    public static String    message = null;		
    
    /**
     * Its length bounds the wrap-around of `selectedItem` in the keyed main-menu path. With length
     * 6, stepping back from 0 lands on 5.
     */
    private String[]        menuLabels = null;		
    private byte            selectedItem = 0;		
    
    
    
    /**
     * Controls whether `buildMainMenu` adds the second-save entry, and whether keyed navigation
     * skips that index.
     */
    private static boolean       hasSaveSlot = false;     
    
    /**
     * Chooses between the two main-menu input paths. True uses the `menu` object and its chosen
     * index; false moves `selectedItem` by key codes.
     */
    private boolean         mainMenuActive = true;	

    
    Actor[] units;						
    
    /**
     * 72 by 50 byte grid, allocated with every instance.
     */
    byte[][] tileFlags = new byte[72][50];		
    
    int cameraX;						
    int cameraY;						
    
    
    
    
    
    int cursorX;			
    int cursorY;			
    
    
    
    int gridWidth;				
    int gridHeight;			
    byte activeTeam;				

    
    
    
    short characterCount;			
    
    
    
    Entity[] characters;			
    
    /**
     * Parallel to `LEVEL_DATA_SIZES`: entry i of one array belongs with entry i of the other, and
     * both hold four entries.
     */
    public static final String[] LEVEL_DATA_PATHS = {"/data/reu01_large.bin","/data/reu02_large.bin","/data/reu03_large.bin","/data/reu04_large.bin"};
    public static final int[] LEVEL_DATA_SIZES = {2698, 3113, 17891, 2940};
    
    
    
    short[][] gateTypes;			
    
    
    
    
    
    
    
    
    
    
    
    boolean actionLocked;	
    
    private boolean         glowActive;
    private boolean		nextIsAlt;
    
    
    int blinkTimer2 = 0;
    
    
    /**
     * Twelve two-element rows. Every row is `{1,1}` or `{1,2}` except index 10, which is `{3,5}`.
     */
    public static final int[][] UNIT_SIZES = {
    			{1,2},{1,2},{1,2},{1,1},{1,2},{1,1},
    			{1,2},{1,2},{1,1},{1,1},{3,5},{1,1}};
    
    
    
    
    
    /**
     * Parallel to `imageCache`; both have 183 slots addressed by the same index.
     */
    boolean[] imageLoaded = new boolean[183];
    
    Image[] imageCache = new Image[183];
    
    boolean gameOver = false;
    
    Random rng = new Random();
    
    
    /**
     * Printed by `showResultStats` under the `messages[94]` label when `aiMode` is 1 or 2.
     */
    int ghostChain;					
    
    
    
    
    
    /**
     * Printed under the `messages[96]` label in both stat layouts.
     */
    int deathTimer;					
    
    
    /**
     * Printed under the `messages[95]` label in both stat layouts.
     */
    int frightTimer;					
    
    
    
    
    
    /**
     * Printed under the `messages[97]` label in both stat layouts.
     */
    int blinkTimer;					
    
    
    
    
    byte actionIndex;					
    
    
    
    /**
     * Set to 0, 1 or 2 by `handleResultInput`. `showResultStats` prints nothing for 0, six lines
     * for 1 and five lines for 2.
     */
    private byte aiMode;				
    
    /**
     * Printed under the `messages[98]` label, but only when `aiMode` is 2.
     */
    private int turnCount;				
    /**
     * Printed under the `messages[98]` label when `aiMode` is 1, where `turnCount` would appear
     * for mode 2.
     */
    private int ageTicks;				
    private int damageBonus;				
    
    /**
     * Counted from 1: `showMissionText` reads `messages[100 + stageIndex - 1]`, so stage 1 shows
     * `messages[100]`.
     */
    private int stageIndex;				
    
    /**
     * `clearActiveFlags` writes index 1, so the array needs at least two entries.
     */
    private boolean[] stageUnlocked;			
    
    /**
     * When present, its height shrinks the main-menu height budget. It is set to null on any
     * difficulty choice, so later main-menu builds reserve no space for it.
     */
    private Image dialogIcon;				
    
    int menuColor;					
    
    
    /**
     * Written by `buildDifficultyMenu`. It is true only when all three difficulty descriptions fit
     * between the menu and the button strip, and `hintY` then holds the top of that gap.
     */
    private boolean showHint;	
    private int hintY;		
    
    private void showHelpPage() {
        String str5 = "";
        String str6 = "   ";
        String str7 = " / ";
        String str8 = "\n\n";
        setTitle(this.messages[9]);
        // The box is three fifths of the screen high; a 320-pixel screen gives 192. The centre
        // value is half of that plus three line heights, so centre minus half the height equals
        // three text lines.
        int ok2 = (screenHeight / 5) * 3;
        int oy2 = (ok2 / 2) + (textRenderer.getCharHeight(1) * 3);
        // Builds the text one step at a time. Each section is separated from the next by a blank
        // line (`str8`), and items within a section are separated by " / ".
        String msg2 = new StringBuffer().append(str5).append(this.messages[112]).toString();
        String msg3 = new StringBuffer().append(msg2).append(str8).toString();
        String msg4 = new StringBuffer().append(msg3).append(this.messages[113]).toString();
        String msg5 = new StringBuffer().append(msg4).append(str8).toString();
        // Follows `messages[121]` with four entries. Each is `messages[120]` plus a digit and a
        // parenthesised label: 2 with 125, 4 with 127, 6 with 128 and 8 with 126, in that order.
        String msg6 = new StringBuffer().append(msg5).append(this.messages[121]).append(str7).append(this.messages[120]).append(" 2 (").append(this.messages[125]).append(")").append(str7).append(this.messages[120]).append(" 4 (").append(this.messages[127]).append(")").append(str7).append(this.messages[120]).append(" 6 (").append(this.messages[128]).append(")").append(str7).append(this.messages[120]).append(" 8 (").append(this.messages[126]).append(")").toString();
        String msg7 = new StringBuffer().append(msg6).append(str8).toString();
        String msg8 = new StringBuffer().append(msg7).append(this.messages[114]).toString();
        String msg9 = new StringBuffer().append(msg8).append(str8).toString();
        String msg10 = new StringBuffer().append(msg9).append(this.messages[124]).append(str7).append(this.messages[120]).append(" 5").toString();
        String msg11 = new StringBuffer().append(msg10).append(str8).toString();
        String msg12 = new StringBuffer().append(msg11).append(this.messages[115]).toString();
        String msg13 = new StringBuffer().append(msg12).append(str8).toString();
        // Pairs `messages[122]` with two entries, `messages[120]` followed by 1 and
        // `messages[120]` followed by 3.
        String msg14 = new StringBuffer().append(msg13).append(this.messages[122]).append(str7).append(this.messages[120]).append(" 1 ").append(str7).append(this.messages[120]).append(" 3").toString();
        String msg15 = new StringBuffer().append(msg14).append(str8).toString();
        String msg16 = new StringBuffer().append(msg15).append(this.messages[116]).toString();
        String msg17 = new StringBuffer().append(msg16).append(str8).toString();
        String msg18 = new StringBuffer().append(msg17).append(this.messages[117]).toString();
        String msg19 = new StringBuffer().append(msg18).append(str8).toString();
        String msg20 = new StringBuffer().append(msg19).append(this.messages[118]).toString();
        String msg21 = new StringBuffer().append(msg20).append(str8).toString();
        String msg22 = new StringBuffer().append(msg21).append(this.messages[119]).toString();
        // The box is 90% of the screen wide and centred horizontally at half the screen width.
        this.dialog.setContent(msg22, screenWidth / 2, oy2, (screenWidth * 90) / 100, ok2, 1, 2, false);
    }

    private void showConfirmDialog() {
        setTitle(this.messages[14]);
        // Resets navigation to the menu state, so `handleMainInput` reads the menu rather than the
        // dialog after this screen opens.
        subState = 0;
        String[] menuItems2 = {this.bootTexts[this.languageIndex][5], this.bootTexts[this.languageIndex][4]};
        int w = painter.getWidth();
        int h = painter.getHeight();
        // First layout, centred mid-screen, is done only to measure the menu. `getSelection()` is
        // then used as its height for the repositioning below.
        this.menu.layoutMenu(menuItems2, w / 2, (h / 2) + 0, 2, 0, 0, 2, this.menuColor, (byte) 2, true, false);
        // Moves the menu so its centre is half its height above the button strip, which puts its
        // bottom edge on top of the strip.
        this.menu.select((h - this.buttonImages[0].getHeight()) - (this.menu.getSelection() / 2) + 0);
        // The dialog takes all the height above the menu, less a 7-pixel gap. For example, height
        // 320, button 40 and menu 50 give 223, and the centre `oy2` comes out at 223 − 111 = 112.
        int ok2 = ((h - this.buttonImages[0].getHeight()) - 7) - this.menu.getSelection();
        int oy2 = ((h - this.buttonImages[0].getHeight()) - 7) - this.menu.getSelection() - (ok2 / 2);
        this.dialog.setContent(this.messages[14], w / 2, oy2, (w * 88) / 100, ok2, 1, 2, true);
        // When that space holds fewer than three lines, the box is resized to its top and bottom
        // images plus three lines of `charHeight + 2`. It is re-centred so its lower edge stays
        // just above the menu.
        if (this.dialog.getVisibleLines() < 3) {
            int ok3 = this.dialog.topImage.getHeight() + this.dialog.bottomImage.getHeight() + (3 * (this.textRenderer.getCharHeight(1) + 2));
            int oy3 = ((h - this.buttonImages[0].getHeight()) - 7) - this.menu.getSelection() - (ok3 / 2);
            this.dialog.setContent(this.messages[14], w / 2, oy3, (w * 88) / 100, ok3, 1, 2, true);
        }
    }

    private void buildMainMenu() {
        setTitle("");
        // Each entry's index is recorded right after it is written, so later input checks match
        // the actual positions. The order is continue (when `message` is set), play, second save
        // (when `hasSaveSlot`), options, help, quit.
        menuItems = null;
        int i = 4;
        if (message != null) {
            i++;
        }
        menuItems = new String[i];
        byte j = 0;
        if (message != null) {
            menuItems[j] = this.messages[49];
            byte b = (byte) j;
            itemContinueIndex = b;
            j = (byte) (b + 1);
        }
        menuItems[j] = this.messages[46];
        byte j2 = (byte) (j + 1);
        itemPlayIndex = (byte) j;
        if (hasSaveSlot) {
            menuItems[j2] = this.messages[47];
            byte b2 = (byte) j2;
            itemSecondSaveIndex = b2;
            j2 = (byte) (b2 + 1);
        }
        menuItems[j2] = this.messages[44];
        byte j3 = (byte) (j2 + 1);
        itemOptionsIndex = (byte) j2;
        menuItems[j3] = this.messages[45];
        byte j4 = (byte) (j3 + 1);
        itemHelpIndex = (byte) j3;
        menuItems[j4] = this.messages[48];
        byte j5 = (byte) (j4 + 1);
        itemQuitIndex = (byte) j4;
        int hh = 0;
        if (this.dialogIcon != null) {
            hh = this.dialogIcon.getHeight();
        }
        byte b3 = 5;
        // Subtracting -20 adds 20 pixels to the space above the button strip. The dialog icon's
        // height comes off that space; for example, 320 − 40 + 20 − 60 = 240.
        int maxH2 = ((screenHeight - this.buttonImages[0].getHeight()) - -20) - hh;
        // Centres the menu half a budget above the button strip; with the numbers above, 280 − 120
        // = 160.
        int sy = (screenHeight - this.buttonImages[0].getHeight()) - (maxH2 / 2);
        // Tighten the item spacing until the menu fits the free height
        do {
            this.menu.layoutMenu(menuItems, screenWidth / 2, sy + 0, b3, 0, 0, 2, this.menuColor, (byte) 2, true, false);
            // Runs at most two layouts: spacing 5 first, then 3. The layout at 3 is kept even if
            // it is still taller than `maxH2`.
            if (b3 != 3 && this.menu.getSelection() > maxH2) {
                b3 -= 2;
            } else {
                return;
            }
        } while (b3 >= 2);
    }

    private void buildOptionsMenu() {
        setTitle(this.messages[12]);
        menuItems = null;
        menuItems = new String[4];
        byte j = 0;
        menuItems[j] = this.messages[43];
        byte j2 = (byte) (j + 1);
        itemFirstIndex = (byte) j;
        // The label shows the current sound state from `selection`. The menu must be rebuilt after
        // `selection` changes for the text to update.
        menuItems[j2] = new StringBuffer().append(this.messages[36]).append(" ").append(this.selection > 0 ? this.messages[34] : this.messages[35]).toString();
        byte j3 = (byte) (j2 + 1);
        itemSoundToggleIndex = (byte) j2;
        menuItems[j3] = this.messages[54];
        byte j4 = (byte) (j3 + 1);
        itemYesIndex = (byte) j3;
        menuItems[j4] = this.messages[55];
        byte j5 = (byte) (j4 + 1);
        itemNoIndex = (byte) j4;
        // Starting at 3 makes the loop condition false on the first pass, so a single layout is
        // always kept.
        byte b = 3;
        int maxH2 = (screenHeight - this.buttonImages[0].getHeight()) - -20;
        int sy = (screenHeight - this.buttonImages[0].getHeight()) - (maxH2 / 2);
        do {
            this.menu.layoutMenu(menuItems, screenWidth / 2, sy + 0, b, 0, 0, 2, this.menuColor, (byte) 2, true, false);
            if (b != 3 && this.menu.getSelection() > maxH2) {
                b -= 2;
            } else {
                return;
            }
        } while (b >= 2);
    }

    private void buildDifficultyMenu() {
        setTitle(this.messages[20]);
        menuItems = null;
        menuItems = new String[3];
        byte j = 0;
        // Entries run `messages[52]`, `[53]`, `[51]`, recorded in `itemNormalIndex`,
        // `itemHardIndex` and `itemEasyIndex` as 0, 1 and 2. `handleResultInput` relies on these
        // recorded indices.
        menuItems[j] = this.messages[52];
        byte j2 = (byte) (j + 1);
        itemNormalIndex = (byte) j;
        menuItems[j2] = this.messages[53];
        byte j3 = (byte) (j2 + 1);
        itemHardIndex = (byte) j2;
        menuItems[j3] = this.messages[51];
        byte j4 = (byte) (j3 + 1);
        itemEasyIndex = (byte) j3;
        byte b = 3;
        int off = 2;
        int space = 4;
        // The budget is the space above the button strip less one line of font 0 and one pixel.
        int maxH2 = ((screenHeight - this.buttonImages[0].getHeight()) - this.textRenderer.getCharHeight(0)) - 1;
        int sy = (screenHeight - this.buttonImages[0].getHeight()) - (maxH2 / 2);
        do {
            this.menu.layoutMenu(menuItems, screenWidth / 2, sy + 0, b, 0, 0, 2, this.menuColor, (byte) 2, true, false);
            // With `b` starting at 3, this branch is taken on the first pass, so the hint check
            // always runs against the first layout.
            if (b == 3 || this.menu.getSelection() <= maxH2) {
                int oy = sy + (this.menu.getSelection() / 2) + 5;
                int hintH = (screenHeight - this.buttonImages[0].getHeight()) - oy;
                // The hint is only shown when every difficulty description fits below the menu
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
        int ok2 = (screenHeight / 5) * 2;
        int oy2 = (ok2 / 2) + (this.textRenderer.getCharHeight(1) * 3);
        // Requires `stageIndex` ≥ 1; a value of 0 would read `messages[99]`.
        String msg2 = this.messages[100 + (this.stageIndex - 1)];
        this.dialog.setContent(msg2, screenWidth / 2, oy2, (screenWidth * 90) / 100, ok2, 1, 2, false);
    }

    private void clearActiveFlags() {
        for (int i = 0; i < this.stageUnlocked.length; i++) {
            this.stageUnlocked[i] = false;
        }
        // Leaves only index 1 set after every call; index 0 stays false.
        this.stageUnlocked[1] = true;
    }

    private void showIntroText() {
        setTitle(this.messages[28]);
        // Same two `bootTexts` entries as the confirm screen, but in reverse order, so item 0 here
        // is entry 4.
        String[] menuItems2 = {this.bootTexts[this.languageIndex][4], this.bootTexts[this.languageIndex][5]};
        this.menu.layoutMenu(menuItems2, screenWidth / 2, (screenHeight / 2) + 0, 2, 0, 0, 2, this.menuColor, (byte) 2, true, false);
        // Measure first, then slide the menu down so its bottom meets the button strip; the dialog
        // is placed in the upper area independently.
        this.menu.select((screenHeight - this.buttonImages[0].getHeight()) - (this.menu.getSelection() / 2) + 0);
        int ok2 = (screenHeight / 5) * 2;
        int oy2 = (ok2 / 2) + (this.textRenderer.getCharHeight(1) * 3);
        String msg2 = this.messages[70];
        this.dialog.setContent(msg2, screenWidth / 2, oy2, (screenWidth * 90) / 100, ok2, 1, 2, true);
    }

    private void showInfoScreen() {
        setTitle(this.messages[27]);
        String[] menuItems2 = {this.messages[24]};
        this.menu.layoutMenu(menuItems2, screenWidth / 2, (screenHeight / 2) + 0, 1, 0, 0, 2, this.menuColor, (byte) 2, true, false);
        // Unlike the other screens, the bottom-aligned position is halved. For example, a strip
        // top of 280 and a 20-pixel menu give (280 − 10) / 2 = 135.
        this.menu.select((((screenHeight - this.buttonImages[0].getHeight()) - (this.menu.getSelection() / 2)) + 0) / 2);
    }

    private void showNoticeScreen() {
        setTitle(this.messages[29]);
        String[] menuItems2 = {this.messages[24]};
        this.menu.layoutMenu(menuItems2, screenWidth / 2, (screenHeight / 2) + 0, 1, 0, 0, 2, this.menuColor, (byte) 2, true, false);
        // Same layout as `showInfoScreen`; only the title text differs.
        this.menu.select((((screenHeight - this.buttonImages[0].getHeight()) - (this.menu.getSelection() / 2)) + 0) / 2);
    }

    private void showResultStats() {
        setTitle(this.messages[30]);
        String resultStr = "";
        int ok2 = (screenHeight / 5) * 2;
        int oy2 = (ok2 / 2) + (this.textRenderer.getCharHeight(1) * 3);
        // Each stat line is "label: value", and lines are joined with "\n" without a trailing
        // newline. Mode 0 leaves the text empty but still builds the dialog and the OK menu.
        switch (this.aiMode) {
            case 0:
                break;
            case 1:
                String msg2 = new StringBuffer().append(resultStr).append(this.messages[94]).append(": ").append(this.ghostChain).toString();
                resultStr = new StringBuffer().append(msg2).append("\n").toString();
                String msg3 = new StringBuffer().append(resultStr).append(this.messages[96]).append(": ").append(this.deathTimer).toString();
                resultStr = new StringBuffer().append(msg3).append("\n").toString();
                String msg4 = new StringBuffer().append(resultStr).append(this.messages[95]).append(": ").append(this.frightTimer).toString();
                resultStr = new StringBuffer().append(msg4).append("\n").toString();
                String msg5 = new StringBuffer().append(resultStr).append(this.messages[97]).append(": ").append(this.blinkTimer).toString();
                resultStr = new StringBuffer().append(msg5).append("\n").toString();
                String msg6 = new StringBuffer().append(resultStr).append(this.messages[98]).append(": ").append(this.ageTicks).toString();
                resultStr = new StringBuffer().append(msg6).append("\n").toString();
                // Mode 1 ends with `damageBonus` under `messages[99]`; mode 2 has no such line.
                resultStr = new StringBuffer().append(resultStr).append(this.messages[99]).append(": ").append(this.damageBonus).toString();
                break;
            case 2:
                String msg8 = new StringBuffer().append(resultStr).append(this.messages[94]).append(": ").append(this.ghostChain).toString();
                resultStr = new StringBuffer().append(msg8).append("\n").toString();
                String msg9 = new StringBuffer().append(resultStr).append(this.messages[96]).append(": ").append(this.deathTimer).toString();
                resultStr = new StringBuffer().append(msg9).append("\n").toString();
                String msg10 = new StringBuffer().append(resultStr).append(this.messages[95]).append(": ").append(this.frightTimer).toString();
                resultStr = new StringBuffer().append(msg10).append("\n").toString();
                String msg11 = new StringBuffer().append(resultStr).append(this.messages[97]).append(": ").append(this.blinkTimer).toString();
                resultStr = new StringBuffer().append(msg11).append("\n").toString();
                // The same `messages[98]` label shows `turnCount` in mode 2 and `ageTicks` in mode
                // 1.
                resultStr = new StringBuffer().append(resultStr).append(this.messages[98]).append(": ").append(this.turnCount).toString();
                break;
        }
        this.dialog.setContent(resultStr, screenWidth / 2, oy2, (screenWidth * 90) / 100, ok2, 1, 2, true);
        String[] menuItems2 = {this.messages[24]};
        this.menu.layoutMenu(menuItems2, screenWidth / 2, (screenHeight / 2) + 0, 1, 0, 0, 2, this.menuColor, (byte) 2, true, false);
        // The single OK item is pushed down so its bottom sits on the button strip, below the
        // stats box.
        this.menu.select((screenHeight - this.buttonImages[0].getHeight()) - (this.menu.getSelection() / 2) + 0);
    }

    private void buildLevelMenu() {
        setTitle(this.messages[21]);
        menuItems = null;
        menuItems = new String[3];
        byte j = 0;
        // Entries `messages[22]`, `[23]` and `[25]` are recorded in the campaign, skirmish and
        // back index fields at 0, 1 and 2.
        menuItems[j] = this.messages[22];
        byte j2 = (byte) (j + 1);
        itemCampaignIndex = (byte) j;
        menuItems[j2] = this.messages[23];
        byte j3 = (byte) (j2 + 1);
        itemSkirmishIndex = (byte) j2;
        menuItems[j3] = this.messages[25];
        byte j4 = (byte) (j3 + 1);
        itemBackIndex = (byte) j3;
        // The loop keeps the first layout, because the spacing starts at 3.
        byte b = 3;
        int maxH2 = (screenHeight - this.buttonImages[0].getHeight()) - -20;
        int sy = (screenHeight - this.buttonImages[0].getHeight()) - (maxH2 / 2);
        do {
            this.menu.layoutMenu(menuItems, screenWidth / 2, sy + 0, b, 0, 0, 2, this.menuColor, (byte) 2, true, false);
            if (b != 3 && this.menu.getSelection() > maxH2) {
                b -= 2;
            } else {
                return;
            }
        } while (b >= 2);
    }

    private void buildPauseMenu() {
        setTitle(this.messages[44]);
        // Five fixed entries: sound toggle, then `messages[38]`, `[40]`, `[41]` and `[37]`. The
        // toggle label reads `selection` at build time.
        int i = 4 + 1;
        menuItems = new String[i];
        byte j = 0;
        menuItems[j] = new StringBuffer().append(this.messages[36]).append(" ").append(this.selection > 0 ? this.messages[34] : this.messages[35]).toString();
        byte j2 = (byte) (j + 1);
        itemSoundIndex = (byte) j;
        menuItems[j2] = this.messages[38];
        byte j3 = (byte) (j2 + 1);
        itemMusicIndex = (byte) j2;
        menuItems[j3] = this.messages[40];
        byte j4 = (byte) (j3 + 1);
        itemSpeedIndex = (byte) j3;
        menuItems[j4] = this.messages[41];
        byte j5 = (byte) (j4 + 1);
        itemLanguageIndex = (byte) j4;
        menuItems[j5] = this.messages[37];
        byte j6 = (byte) (j5 + 1);
        itemBackOptionsIndex = (byte) j5;
        byte b = 5;
        // Here 20 pixels are subtracted, not added as in the other menus, so the pause menu gets a
        // smaller height budget.
        int maxH2 = (screenHeight - this.buttonImages[0].getHeight()) - 20;
        int sy = (screenHeight - this.buttonImages[0].getHeight()) - (maxH2 / 2);
        do {
            this.menu.layoutMenu(menuItems, screenWidth / 2, sy + 0, b, 0, 0, 2, this.menuColor, (byte) 2, true, true);
            // At most two layouts, spacing 5 then 3. Whichever is accepted clears `dialogShown`
            // before returning.
            if (b != 3 && this.menu.getSelection() > maxH2) {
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

    private void exitToMap() {
        // Feeds the dialog every frame it exists, even when no exit key arrives.
        if (this.dialog != null) {
            this.dialog.update();
            this.dialog.handleKey(this.frameTime);
        }
        // Differs from `exitToStage` only in the target `mode`, 7 here versus 12 there; both set
        // `nextState` to 4.
        if (consumeKey(512)) {
            nextState = (byte) 4;
            mode = (byte) 7;
            setMode((byte) 3, false);
        }
    }

    private void exitToStage() {
        if (this.dialog != null) {
            this.dialog.update();
            this.dialog.handleKey(this.frameTime);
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
            this.frameCounter2++;
            if (this.frameCounter2 >= 50) {
                this.frameCounter2 = 0;
                doTransition = true;
            }
        } else {
            this.frameCounter2++;
            if (this.frameCounter2 >= 50) {
                this.frameCounter2 = 0;
                this.glowActive = true;
            }
        }
        if (this.glowActive) {
            // Runs on every active frame, including the frame the glow turns on and the transition
            // frame.
            this.glowImage = GameDisplay.loadImage("/gl");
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

    private void handleMenuInput() {
        if (this.menu != null) {
            this.menu.update();
            this.menu.handleKey(this.frameTime);
        }
        // The menu is updated before this check, so a choice made this frame is handled this
        // frame.
        if (this.menu.isChosen()) {
            switch (this.menu.getSelectedIndex()) {
                case 0:
                    switch (mode) {
                        case 0:
                        case 1:
                            nextState = (byte) 4;
                            mode = (byte) 1;
                            setMode((byte) 3, true);
                            // Both paths from mode 0/1 save slot 1. The first item forces
                            // `selection` to at least 1 and sets the volume to 100; item 1 sets
                            // `selection` to 0 and leaves the volume unchanged.
                            if (this.selection == 0) {
                                this.selection = (byte) 1;
                            }
                            saveSlot((byte) 1);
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
                                    loadSlot((byte) 2, true);
                                    break;
                                case 3:
                                    loadSlot((byte) 3, true);
                                    break;
                            }
                            this.choiceIndex = (byte) -1;
                            // Must read `mode` before the next line overwrites it, so that
                            // `nextState` gets the screen being left.
                            nextState = mode;
                            mode = DIR_UP;
                            setMode((byte) 3, false);
                            break;
                        case 18:
                            // In mode 18, `nextIsAlt` chooses between restarting mode 18, with
                            // `gameOver2` and `cameraLocked` cleared, and calling `destroy`.
                            if (!this.nextIsAlt) {
                                nextState = (byte) 4;
                                mode = (byte) 18;
                                this.gameOver2 = false;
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
                            this.selection = (byte) 0;
                            saveSlot((byte) 1);
                            break;
                        default:
                            nextState = mode;
                            mode = DIR_UP;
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
                    mode = DIR_UP;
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
                        this.menu.handleKey(this.frameTime);
                    }
                    if (this.menu.isChosen()) {
                        stopSound();
                        // Compared against the indices `buildMainMenu` recorded. Play here leads
                        // to state 16, while the keyed path leads to state 5.
                        if (this.menu.getSelectedIndex() == itemQuitIndex) {
                            nextState = (byte) 7;
                            mode = (byte) 4;
                            setMode((byte) 3, false);
                        } else if (this.menu.getSelectedIndex() == itemContinueIndex) {
                            nextState = (byte) 8;
                            mode = (byte) 4;
                            setMode((byte) 3, false);
                        } else if (this.menu.getSelectedIndex() == itemHelpIndex) {
                            nextState = (byte) 12;
                            mode = (byte) 4;
                            setMode((byte) 3, false);
                        } else if (this.menu.getSelectedIndex() == itemOptionsIndex) {
                            nextState = (byte) 6;
                            mode = (byte) 4;
                            setMode((byte) 3, false);
                        } else if (this.menu.getSelectedIndex() == itemSecondSaveIndex) {
                            nextState = (byte) 13;
                            mode = (byte) 4;
                            setMode((byte) 3, false);
                        } else if (this.menu.getSelectedIndex() == itemPlayIndex) {
                            nextState = (byte) 16;
                            mode = (byte) 4;
                            setMode((byte) 3, false);
                        }
                    }
                } else {
                    // Moving up skips at most one hidden entry, the second save without a slot or
                    // continue without a message, then wraps below 0 to the last label.
                    if (consumeKey(8)) {
                        this.selectedItem = (byte) (this.selectedItem - 1);
                        if (this.selectedItem == itemSecondSaveIndex && !hasSaveSlot) {
                            this.selectedItem = (byte) (this.selectedItem - 1);
                        } else if (this.selectedItem == itemContinueIndex && message == null) {
                            this.selectedItem = (byte) (this.selectedItem - 1);
                        }
                        if (this.selectedItem < 0) {
                            this.selectedItem = (byte) (this.menuLabels.length - 1);
                        }
                    }
                    // Mirror of the up step: skip one hidden entry, then wrap past the end to 0.
                    if (consumeKey(16)) {
                        this.selectedItem = (byte) (this.selectedItem + 1);
                        if (this.selectedItem == itemSecondSaveIndex && !hasSaveSlot) {
                            this.selectedItem = (byte) (this.selectedItem + 1);
                        } else if (this.selectedItem == itemContinueIndex && message == null) {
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
                        } else if (this.selectedItem == itemSecondSaveIndex) {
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
                        } else if (this.selectedItem == itemContinueIndex) {
                            nextState = (byte) 8;
                            mode = (byte) 4;
                            setMode((byte) 3, false);
                        } else if (this.selectedItem == itemQuitIndex) {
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
                    this.bodyText2 = this.messages[4];
                    nextState = (byte) 10;
                    mode = (byte) 4;
                    setMode((byte) 3, false);
                    break;
                }
                break;
            case 1:
                this.dialog.update();
                this.dialog.handleKey(this.frameTime);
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

    private void handleResultInput() {
        if (this.menu != null) {
            this.menu.update();
            this.menu.handleKey(this.frameTime);
        }
        // Relies on `buildDifficultyMenu` having set the easy, normal and hard indices. Any choice
        // also clears `dialogIcon`.
        if (this.menu.isChosen()) {
            this.dialogIcon = null;
            // Easy sets `aiMode` 0, clears stage flags down to stage 1, selects slot 3 and goes to
            // state 17. Normal and hard go to state 5 through `initGame`, and only normal also
            // selects slot 2.
            if (this.menu.getSelectedIndex() == itemEasyIndex) {
                nextState = (byte) 17;
                mode = (byte) 16;
                this.aiMode = (byte) 0;
                clearActiveFlags();
                selectSlot((byte) 3);
                setMode((byte) 3, false);
            } else if (this.menu.getSelectedIndex() == itemNormalIndex) {
                nextState = (byte) 5;
                mode = (byte) 16;
                this.aiMode = (byte) 1;
                initGame();
                selectSlot((byte) 2);
                setMode((byte) 3, false);
            } else if (this.menu.getSelectedIndex() == itemHardIndex) {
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
}
