/*
 * Runs one frame of whichever screen or game turn is active: the menu handlers poll
 * `menu`/`dialog`, read keys through `consumeKey`, and leave a screen by storing the target in
 * `nextState` and a return or context value in `mode` before calling `setMode((byte) 3, false)`.
 * `updateTurn` drives play. It applies the per-event step, then, while flag bit 0x100 is set,
 * spawns enemies, moves pieces and actors, runs unit reactions and effects, and in `aiMode` 0
 * advances the room timers and checks for a win or loss. The turn counters (`score`, `turnCount`,
 * `lastSpawnIndex`, `idleCounter`, `exitState`) and the static `nextState`/`mode`/`subState` are
 * shared by all of these methods. The order of these calls within a frame matters.
 */
package unnamed;

public class GameEngine implements GameView
{
  boolean paused = false;
  boolean blinking = false;

  public byte phase = 0;

  private Painter painter;
  private BitmapFont textRenderer;
  private SoundControl audioControl;

  private String[] messages;
  private String[][] bootTexts;
  // sound control
  private byte selection = 1;
  private byte[] percentSteps = { 0, 20, 40, 60, 80, 100 };

  private int frameCounter = 0;

  protected static int screenHeight;
  protected static int screenWidth;
  protected static int cameraOffsetX;
  protected static int cameraOffsetY;

  /**
   * Set while the game is doing some action on its own (like moving the camera), so units are not updated.
   */
  boolean cameraLocked = false;

  boolean gameOver2 = false;

  private byte languageIndex = 0;
  private byte lastIndex = 0;
  private byte lastSelected = 0;
  private int actionKeys;
  private int frameTime;
  public static byte DIR_UP = 0;
  public static byte subState = -1;
  /**
   * Static, so every screen handler writes the pending target here before `setMode((byte) 3,
   * false)` picks it up.
   */
  public static byte nextState = -1;
  /**
   * Besides naming the current context, holds the value `handleLanguageSelect` copies into
   * `nextState` when it returns to its caller.
   */
  public static byte mode = 0;
  public MenuScreen menu;
  private static byte itemSoundIndex = -1;
  private static byte itemMusicIndex = -1;
  private static byte itemSpeedIndex = -1;
  private static byte itemLanguageIndex = -1;
  private static byte itemBackOptionsIndex = -1;
  private static byte itemFirstIndex = -1;
  private static byte itemSoundToggleIndex = -1;
  private static byte itemYesIndex = -1;
  private static byte itemNoIndex = -1;
  private TextBox dialog = null;
  private boolean dialogShown = false;
  private byte choiceIndex = -1;
  private String bodyText = null;
  private String bodyText2 = null;
  private byte pendingSelection = -1;
  public static String message = null;
  long startTime;
  public int flags;
  private byte lastEvent = 0;
  public static final int[] STEP_INDICES = { 0, 1, 2, 3, 4, 5 };
  byte moveDelay = 10;
  PlayerState playerState;
  byte subMode;
  /**
   * Fixed 24 slots. `resetTurn` only clears slots 3 to 23, so slots 0 to 2 survive a new turn, and
   * the bonus blast never touches slot 0.
   */
  Actor[] units;
  Actor focusActor;
  Effect[] effects2 = new Effect[10];
  short[] cellBuffer = new short[150];
  /**
   * Indexed [cellX][cellY]; the spawner treats any bit in the high nibble as an occupied cell.
   */
  byte[][] tileFlags = new byte[72][50];
  byte tileState;
  int bonusTimer;
  byte mapWidth;
  byte mapHeight;
  short[][] mapTiles;
  byte[][] cellKinds;
  short viewX;
  short viewY;
  SessionData session = new SessionData();
  int cameraX;
  int cameraY;
  byte activeTeam;
  boolean cameraMoved;
  short scrollX;
  short scrollY;
  int totalScore;
  int bonusScore;
  int deathTimer;
  int hitCount;
  int comboCount;
  int killCount;
  int itemCount;
  int bestScore;
  byte lives;
  long pauseStart;
  boolean soundPending;
  int lastScore;
  int bonusTileX;
  int bonusTileY;
  private long lastTurnTime;
  /**
   * Filled by `updateAiMovement` with one {x, y} pair per free off-screen cell, so it needs room
   * for up to `mapWidth * mapHeight` rows.
   */
  private static int[][] candidateCells;
  private int timeBudget;
  private byte aiMode;
  /**
   * Holds candidate indices already taken in the current spawn wave; -1 marks an empty slot
   * because real indices are never negative.
   */
  private short[] usedIndices;
  private int elapsedTicks;
  private int turnCount;
  private byte maxMoves;
  private byte maxUnits;
  /**
   * Counts enemies spawned this turn. It is compared against the table quotas and also tells the
   * timers whether the turn has started.
   */
  private short score;
  private int ageTicks;
  private final short[][] levelTable;
  private final byte currentLevel;
  private byte levelIndex2;
  private byte ammo;
  private byte columnCount;
  private int stageIndex;
  private int[][] stageTable;
  private final byte maxStage;
  private boolean[] stageUnlocked;
  private long elapsedMs;
  private long roomTimeB;
  private long pausedMs;
  private int lastSpawnIndex;
  private boolean aiHint;
  private boolean aiAttacking;
  private boolean aiRetreating;
  private long lastAiTime;
  private long retreatTime;
  private byte exitState;
  private boolean flagX;
  private boolean enemyFinal;
  private byte[] thresholds;
  private boolean exitRequested;
  private boolean nextIsAlt;
  long nowMillis;
  int minutes;
  int seconds;
  int secondsDelta;
  /**
   * Shared by the loss checks for flag bits 4, 16 and 32, so increments from different rules add
   * up toward the same limit of 8.
   */
  private int idleCounter;

  /**
   * Lets the player browse the stage descriptions and start or leave the stage selection. Stages
   * are numbered from 1, and stage n shows `messages[99 + n]`.
   */
  private void updateStageBanner() {
	  // size and start position of the stage description text
	  int rowHeight = screenHeight / 5 * 2;
	  int textY = rowHeight / 2 + textRenderer.getCharHeight( 1 ) * 3;

	  dialog.update();
	  dialog.handleKey( frameTime );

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
		 // `aiMode` 0 makes `loadTurnRules`, `updateAiMovement` and `updateTimers` use the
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
   * Reacts to the two main menu choices once the menu reports it has finished. Any other choice
   * leaves the screen unchanged.
   */
  private void handleMainMenu()
  {
	  if ( menu != null )
	  {
		  menu.update();
		  menu.handleInput( frameTime );
	  }

	  if ( dialog != null )
	  {
		  dialog.update();
		  dialog.handleKey( frameTime );
	  }

	  if ( menu.isFinished() )
	  {
	  	switch ( menu.getChoice() )
	  	{
	  	   case 0:
		        nextState = 5;
		        mode = 20;
		        // 384 is 0x180, so bit 0x100 is set and `updateTurn` will run the gameplay block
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
  private void handleConfirmMenu()
  {
	  if ( menu != null )
	  {
		  menu.update();
		  menu.handleInput( frameTime );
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
	  			saveSlot( ( byte ) 3 );
	  			setMode( ( byte ) 3, false );
	  		  break;
	  		  default :
	  		  break;
	  	  }
	  }
  }
  /**
   * Only choice 0 leaves the help screen; resources are unloaded before switching to state 4.
   */
  private void handleHelpMenu()
  {
  	if ( menu != null )
  	{
  		menu.update();
  		menu.handleInput( frameTime );
  	}
  	if ( dialog != null )
  	{
  		dialog.update();
  		dialog.handleKey( frameTime );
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
  private void handleStartMenu()
  {
  	if ( menu != null )
  	{
  		menu.update();
  		menu.handleInput( frameTime );
  	}
  	if ( dialog != null )
  	{
  		dialog.update();
  		dialog.handleKey( frameTime );
  	}
  	if ( menu.isFinished() )
  	{
  		switch ( menu.getChoice() )
  		{
  			case 0: // new game
  			nextState = 4;
  			mode = 22;
  			unloadResources();
  			ageTicks = 0;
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
  private void handleOptionMenu()
  {
  	 if ( menu != null )
  	   {
  		 menu.update();
  		 menu.handleInput( frameTime );
  	   }
  	 if ( menu.isFinished() )
  	   {
  		 if ( menu.getChoice() == itemFirstIndex )
  		 {
  		   // `dialogShown` is set by `showMenuChoice` whenever the sound option changes, so slot 1
  		   // is saved only when something was changed.
  		   if ( dialogShown )
  		   {
  		     saveSlot( ( byte ) 1 );
  		     dialogShown = false;
  		   }

  		   DIR_UP = 5;
  		   mode = 18;
  		   unpauseGame();
  		 }
  		 else if ( menu.getChoice() == itemSoundToggleIndex )
  		 {
  			 selection++;
  			 showMenuChoice( itemSoundToggleIndex );
  		 }
  		 else if ( menu.getChoice() == itemYesIndex )
  		 {
  		   // The yes and no entries both lead to state 10 with the same second text; they differ
  		   // only in the first text and in `nextIsAlt`.
  		   bodyText = messages[3];
  		   bodyText2 = messages[4];
  		   nextState = 10;
  		   mode = 18;
  		   pendingSelection = 1;
  		   nextIsAlt = false;
  		   setMode( ( byte ) 3, false );
  		 }
  		 else if ( menu.getChoice() == itemNoIndex )
  		 {
  		   bodyText = messages[0];
  		   bodyText2 = messages[4];
  		   nextState = 10;
  		   mode = 18;
  		   pendingSelection = 1;
  		   nextIsAlt = true;
  		   setMode( ( byte ) 3, false );
  		 }
  	   }

  	 // The step keys change the sound setting only while the sound toggle is highlighted;
  	 // `showMenuChoice` then wraps the value and relabels the entry.
  	 if ( consumeKey( 2 ) || consumeKey( 32768 ) )
  	 {
  		 if ( menu.getChoice() == itemSoundToggleIndex )
  		 {
  			 selection--;
  			 showMenuChoice( itemSoundToggleIndex );
  		 }
  	 }
  	 else if ( ( consumeKey( 4 ) || consumeKey( 8192 ) ) && menu.getChoice() == itemSoundToggleIndex )
  	 {
  		 selection++;
  		 showMenuChoice( itemSoundToggleIndex );
  	 }
  	 // This back key does the same as choosing the first item: save if changed, set `DIR_UP` and
  	 // `mode`, and resume the game.
  	 if ( consumeKey( 512 ) )
  	 {
  		 if ( dialogShown )
  		 {
  		    saveSlot( ( byte ) 1 );
  		    dialogShown = false;
  		 }
  		 DIR_UP = 5;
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
   * Mirrors the option menu for the settings screen: the sound entry is toggled in place, two
   * entries open a state-10 text screen with `choiceIndex` 2 or 3, and back saves pending changes
   * before returning to state 4.
   */
  private void handleSettingsMenu()
  {
	 if ( menu != null )
	   {
		 menu.update();
		 menu.handleInput( frameTime );
	   }

	 if ( menu.isFinished() )
	   {
		 if ( menu.getChoice() == itemSoundIndex )
		 {
			 selection++;
	  		 showMenuChoice( itemSoundIndex );
		 }
		 else if ( menu.getChoice() == itemSpeedIndex )
		 {
	   	   bodyText = messages[1];
	   	   bodyText2 = messages[7];
	   	   nextState = 10;
	   	   mode = 6;
	   	   pendingSelection = 1;
	   	   choiceIndex = 2;
	   	   setMode( ( byte ) 3, false );
		 }
		 else if ( menu.getChoice() == itemLanguageIndex )
		 {
	   	   bodyText = messages[1];
	   	   bodyText2 = messages[8];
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
	   	      saveSlot( ( byte ) 1 );
	   	      dialogShown = false;
	   	   }
	   	   nextState = 4;
	   	   mode = 6;
	   	   setMode( ( byte ) 3, false );
		 }
		 else if ( menu.getChoice() == itemMusicIndex )
		 {
  		   nextState = 1;
  		   // `DIR_UP` is passed on as the context, so `handleLanguageSelect` can later copy it
  		   // into `nextState` to return here.
  		   mode = DIR_UP;
		   setMode( ( byte ) 3, false );
		 }
	   }

	 if ( consumeKey( 2 ) || consumeKey( 32768 ) )
	 {
	   if ( menu.getChoice() == itemSoundIndex )
	   {
		   selection--;
   		   showMenuChoice( itemSoundIndex );
	   }
	 }
	 else if ( ( consumeKey( 4 ) || consumeKey( 8192 ) ) && menu.getChoice() == itemSoundIndex )
	 {
	   selection++;
	   showMenuChoice( itemSoundIndex );
	 }
	 if ( consumeKey( 512 ) )
	 {
	   if ( dialogShown )
	   {
	      saveSlot( ( byte ) 1 );
	      dialogShown = false;
	   }
	   nextState = 4;
	   mode = 6;
	   setMode( ( byte ) 3, false );
	}
  }
  private void handleResultMenu()
  {
  	// Only `subState` 0 reads the menu. Choice 1 moves to `subState` 1, so the menu is not
  	// processed again after the link attempt.
  	switch ( subState )
  	{
  		case 0:
  		if ( menu != null )
  		 {
  				menu.update();
  				menu.handleInput( frameTime );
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
  					{ // open the link held in message, or tell the user it is not supported
  						// A true result from `openUrl` ends the program through `destroy()`.
  						// Otherwise the dialog shows `messages[63]` centred at 90% of the width
  						// and 31% of the height.
  						boolean supported = Painter.openUrl( message );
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
	   frameTime = 0;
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
  		menu.handleInput( frameTime );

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
  		 saveSlot( ( byte ) 0 );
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
  		    bodyText2 = messages[15];
  		    bodyText = messages[2];
  		    nextState = 10;
  		    mode = 1;
  		    setMode( ( byte ) 3, false );
  		    break;

  		  default :
  		    nextState = mode;
  		    mode = DIR_UP;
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
  	       mode = DIR_UP;
  	       setMode( ( byte ) 3, false );
  	       break;
  	   }
  	}
  }

  /**
   * Wraps `selection` into 0..1 (2 becomes 0 and -1 becomes 1), so both step directions toggle. It
   * then rewrites the entry label with the on or off text and marks the settings as changed.
   */
  private void showMenuChoice( byte choice )
  {
	    // the sound option toggles between off (0) and on (1)
	    if ( selection > 1 )
		{
			selection = 0;
		}

		if ( selection < 0 )
		{
			selection = 1;
		}
		// The volume is always set to `percentSteps[5]`, whatever value `selection` has.
		audioControl.setVolume( percentSteps[5] );

	    menu.addOption( messages[36] + " " + ( ( selection > 0 ) ? messages[34] : messages[35] ), choice );
	    dialogShown = true;

	    if ( selection > 0 )
	    {
	        playMidi( 1, 1 );
	    }
  }

  /**
   * Runs one game frame. Because flags value 138 is 0x8A, bit 0x100 is clear for it, so that event
   * step never runs together with the gameplay block.
   */
  private void updateTurn()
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

    // The order matters: enemies are spawned first, then pieces and actors move, then units react
    // and effects resolve, and the flags are reset before the timers and the outcome are checked.
    if ( ( flags & 0x100 ) != 0 )
    {
		updateAiMovement();
		updatePieces();
		moveActors();
		updateUnitsAndEffects();
		resetFlags();
		if ( aiMode == 0 )
		{
			updateTimers();
			int outcome = checkTurnOutcome();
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
			if ( score > 0 )
			{
				// Splits wall-clock time into whole minutes and the second within that minute; for
				// example, 125000 ms gives `minutes` 2 and `seconds` 5.
				nowMillis = System.currentTimeMillis();
				minutes = ( int ) ( nowMillis / 1000L / 60L );
				seconds = ( int ) ( ( nowMillis / 1000L ) - ( minutes * 60 ) );
				// count down one second whenever the clock second advanced by one
				secondsDelta = seconds - secondsDelta;
				if ( secondsDelta == 1 )
				{
				  elapsedMs -= 1000L;
				}
				else
				{
					secondsDelta = seconds;
				}
			}
			else
			{
				// Until the first enemy spawns (`score` 0), the countdown is held at column 7 of
				// the stage row, and the start time and paused time are re-armed.
				elapsedMs = stageTable[stageIndex][7];
				roomTimeB = startTime;
				pausedMs = 0L;
			}
		}
		else
		{
			if ( score > 0 )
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
				adjustEnergy( playerState.animation, -1 );
				aiHint = true;
				lastAiTime = elapsedMs;
			}
		}

		if ( hasRoomFlagB( 64 ) )
		{
			if ( score > 0 )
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
  // 1 = turn won, 0 = turn lost, -1 = still running
  private int checkTurnOutcome()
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
		// `idleCounter`, and the 8th such call loses the turn.
		if ( hasRoomFlagB( 4 ) && playerState.animation.health < playerState.animation.maxHealth )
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
			// stops the player from taking damage. Once `turnCount` then reaches 3, the turn is
			// won and both flags are cleared.
			if ( exitState >= 3 )
			{
				flagX = true;
				enemyFinal = true;
			}

			if ( flagX && turnCount >= 3 )
			{
				flagX = false;
				enemyFinal = false;
				return 1;
			}

			else if ( playerState.delays[4] == 0 && !flagX )
			{
				idleCounter++;
				if ( idleCounter >= 8 && isReady() )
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
		if ( hasRoomFlagB( 128 ) && turnCount >= stageTable[stageIndex][7] )
		{
			return 1;
		}

		if ( hasRoomFlagB( 32 ) && playerState.delays[4] == 0 && !hasRoomFlagA( 1 ) )
		{
			idleCounter++;
			if ( idleCounter >= 8 && isReady() )
			{
				idleCounter = 0;
				return 0;
			}
		}
		return -1;
  }
  /**
   * Spawns a wave of enemies on free cells outside the screen once the spawn interval has passed,
   * until the turn's quota is met. The quota is `levelTable[levelIndex2][0]` plus `ammo` on the
   * current level in `aiMode` 1, or `stageTable[stageIndex][2]` in `aiMode` 0.
   */
  private void updateAiMovement()
  {
	  loadTurnRules();
	  	byte bonus = 0;
	  	if ( aiMode == 1 && levelIndex2 == currentLevel )
	  	{
	  		bonus = ammo;
	  	}
		if ( score >= ( levelTable[levelIndex2][0] + bonus ) && aiMode == 1 )
		{
			return;
		}
		if ( score >= ( stageTable[stageIndex][2] ) && aiMode == 0 )
		{
			return;
		}
		// A new wave is due once `startTime` passes `lastTurnTime + timeBudget - elapsedTicks`, so
		// a larger `elapsedTicks` from `loadTurnRules` shortens the gap.
		if ( ( lastTurnTime + timeBudget - elapsedTicks ) < startTime )
		{
			int p = 0;
			byte tries = 0;

			// grab all free cells outside the visible screen
			for ( int s = 0; s < mapWidth; s++ )
			{
			  for ( int t = 0; t < mapHeight; t++ )
			  {
			    // A cell qualifies when its 36x18 screen footprint, shifted by the camera, does
			    // not overlap the screen rectangle and no sprite bits are set in `tileFlags`.
			    if ( !rectsOverlap( tileToScreenX( s, t ) - cameraX,
			      tileToScreenY( s, t ) - cameraY, 36, 18, 0, 0, screenWidth, screenHeight )
			      && ( tileFlags[s][t] & 0xf0 ) == 0 )
			    { // no sprite there
			        candidateCells[p][0] = s;
			        candidateCells[p][1] = t;
			        p++;
			    }
			  }
			}
			// spawn enemies while below the limits of this turn
			for ( int n = 0; n < maxUnits && lastSpawnIndex < 12 &&
			  ( score < ( levelTable[levelIndex2][0] + bonus ) || aiMode != 1 ) &&
			  ( score < stageTable[stageIndex][2] || aiMode != 0 ); n++ )
			{
			  // Each wave adds at most `maxUnits` enemies, a turn adds at most 12 in total, and
			  // the wave stops as soon as the quota for the current `aiMode` is reached.
			  short selected;
			  // pick a random free cell not yet used this turn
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
			  if ( levelTable[levelIndex2][5] == 0 && aiMode == 1 || stageTable[stageIndex][1] == 0 && aiMode == 0 )
			  {
			    tendency = 2;
			  }
			  else if ( levelTable[levelIndex2][5] == 2 && aiMode == 1 || stageTable[stageIndex][1] == 2 && aiMode == 0 )
			  {
				tendency = 6;
			  }
			  else if ( levelTable[levelIndex2][5] == 1 && aiMode == 1 || stageTable[stageIndex][1] == 1 && aiMode == 0 )
			  {
				tendency = 8;
			  }
			  else
			  {
			    tendency = 2;
			  }
			  spawnActor( tendency, candidateCells[selected][0], candidateCells[selected][1], 7 );
			  score++;
			  lastSpawnIndex++;
			}
			updateSelectorState();
			clearUsedIndices();
			// Clearing the used indices and stamping `lastTurnTime` restarts both the duplicate
			// check and the spawn interval for the next wave.
			lastTurnTime = startTime;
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
   * Sets the spawn pacing (`elapsedTicks`), `maxMoves` and `maxUnits` for the current `aiMode`;
   * any other mode keeps the previous values. In mode 2 the values rise with `turnCount` through
   * the ascending `thresholds`; for example, a `turnCount` between `thresholds[1]` and
   * `thresholds[2]` gives 1, 2 and 2.
   */
  private void loadTurnRules()
  {
		if ( aiMode == 2 )
		{
			if ( turnCount < thresholds[0] )
			{
				elapsedTicks = 0;
				maxMoves = 1;
				maxUnits = 1;
			}
			else if ( turnCount < thresholds[1] )
			{
				elapsedTicks = 1;
				maxMoves = 1;
				maxUnits = 1;
			}
			else if ( turnCount < thresholds[2] )
			{
				elapsedTicks = 1;
				maxMoves = 2;
				maxUnits = 2;
			}
			else if ( turnCount < thresholds[3] )
			{
				elapsedTicks = 2;
				maxMoves = 2;
				maxUnits = 2;
			}
			else
			{
				elapsedTicks = 1;
				maxMoves = 3;
				maxUnits = 3;
			}
		}
		else if ( aiMode == 1 )
		{
			elapsedTicks = levelTable[levelIndex2][3];
			maxMoves = ( byte ) levelTable[levelIndex2][2];
			maxUnits = ( byte ) levelTable[levelIndex2][1];
		}
		else if ( aiMode == 0 )
		{
			elapsedTicks = 0;
			maxMoves = ( byte ) stageTable[stageIndex][5];
			maxUnits = ( byte ) stageTable[stageIndex][3];
		}
  }
  /**
   * Clears units 3 to 23 and the turn counters, so the spawn quota and the outcome rules start
   * over. Setting `lastTurnTime` to now delays the first wave by a full interval.
   */
  private void resetTurn( boolean spawnPlayer )
  {
    for ( int n = 3; n < 24; n++ )
    {
        units[n].active = false;
        units[n].idle = true;
    }

    lastSpawnIndex = 0;
    score = 0;
    turnCount = 0;

    lastTurnTime = startTime;

    if ( spawnPlayer )
    {
    	// When requested, spawns type 1 at cell (8, 11).
    	spawnActor( 1, 8, 11, 3 );
    }
	setDirection( playerState.cooldown );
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
      if ( units[n].active && units[n].cellX < mapWidth &&
        units[n].cellY < mapHeight &&
        ( activeTeam == cellKinds[units[n].cellX][units[n].cellY] || isMovable( units[n] ) ) )
      {
        Actor actor = units[n];
        byte dir = actor.direction;

    	// A nonzero third `tileData` entry marks an animation with a final state. Kinds 2 and 14
    	// turn `dir` to the opposite direction (1 and 5, 3 and 7) before moving.
    	if ( SpriteTables.tileData[actor.type][actor.kind][2] != 0 )
    	{
  	      // these kinds move facing the opposite way
  	      if ( actor.kind == 2 || actor.kind == 14 )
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
  	      if ( actor.moving )
  	      {
  	    	// A blocked unit stores its kind in `pendingState` and goes to action 0. The
  	    	// `continue` also skips the attack checks for this frame.
  	    	if ( !canMove( actor.cellX, actor.cellY, dir, ( flags & 0x200 ) > 0 ) )
  	    	{
  	    		actor.pendingState = actor.kind;
  		        setUnitAction( actor, 0 );
  		        continue;
  	    	}
  		    actor.pendingState = -1;
  	      }
  	      // the current animation has finished
  	      if ( actor.state == SpriteTables.tileData[actor.type][actor.kind][2] && actor.state != actor.targetState )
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
          		  movePiece( actor, dir );
          	  }
        	}
  	        else if ( actor.type != 2 && actor.type != 4 && actor.type != 6 &&
  	                  actor.type != 0 && actor.type != 1 && actor.type != 3 )
  	        {
  	          movePiece( actor, dir );
  	        }
  	        else if ( findObstacle( n, actor.cellX, actor.cellY, actor.direction, true ) != -1 )
  	        {
  	          setUnitAction( actor, 0 );
  	        }
  	        else
  	        {
  	          movePiece( actor, dir );
  	        }

  	        // After types 0 and 1 move, the view bounds are recomputed when the player stands on a
  	        // cell kind other than `activeTeam`.
  	        if ( ( actor.type == 0 || actor.type == 1 ) &&
  	             activeTeam != cellKinds[playerState.animation.cellX][playerState.animation.cellY] )
  	        {
  	          computeViewBounds();
  	        }
    	  }
    	}
    	else if ( actor.targetX == -1 && actor.targetY == -1 || actor.kind == 3 || actor.pendingState == -1 )
    	{
          // A kind 0 unit that has a target is switched to action 1.
          if ( ( actor.targetX != -1 || actor.targetY != -1 ) && actor.kind == 0 )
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

	    if ( actor.state != actor.targetState )
        {
          switch ( actor.type )
          {
          case 0:
          case 1:
            if ( actor.kind == 7 && actor.state == 1 )
            {
              // no reaction for these types
            }
          break;

          case 2:
          case 4:
            // attack hits the player when facing or standing on the player's cell
            if ( actor.kind == 5 && ( actor.state == 4 || actor.state == 3 ) &&
                 ( isFacing( actor, playerState.animation.cellX, playerState.animation.cellY ) ||
                   actor.cellX == playerState.animation.cellX && actor.cellY == playerState.animation.cellY ) )
            {
              spawnBonus( 0, playerState.animation.cellX, playerState.animation.cellY, 18, -16 );
              if ( !enemyFinal )
              {
                adjustEnergy( playerState.animation, -2 );
              }
            }
          break;

          case 6:
            if ( actor.kind == 5 && ( actor.state == 2 || actor.state == 3 ) &&
                 ( isFacing( actor, playerState.animation.cellX, playerState.animation.cellY ) ||
                   actor.cellX == playerState.animation.cellX && actor.cellY == playerState.animation.cellY ) )
            {
              spawnBonus( 0, playerState.animation.cellX, playerState.animation.cellY, 18, -16 );
              if ( !enemyFinal )
              {
                adjustEnergy( playerState.animation, -4 );
              }
            }
          break;

          case 8:
            if ( ( actor.kind == 5 && actor.state == 1 || actor.kind == 6 && actor.state == 2 ) &&
                 ( isFacing( actor, playerState.animation.cellX, playerState.animation.cellY ) ||
                   actor.cellX == playerState.animation.cellX && actor.cellY == playerState.animation.cellY ) )
            {
              spawnBonus( 0, playerState.animation.cellX, playerState.animation.cellY, 18, -16 );
              if ( !enemyFinal )
              {
                adjustEnergy( playerState.animation, -2 );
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
        if ( effects2[e].active )
        {
          switch ( effects2[e].mode )
          {
            // bonus effect
            case 4:
            {
              // The effect moves in a straight line from (`width`, `height`) to (`offsetX`,
              // `offsetY`) over `stride * 5` time units. With `stride` 100 and `T` 250, it is
              // halfway.
              int T = ( int ) ( startTime - effects2[e].position );
              int x = effects2[e].width + ( T * ( effects2[e].offsetX -
                effects2[e].width ) ) / ( effects2[e].stride * 5 );
              int y = effects2[e].height + ( T * ( effects2[e].offsetY -
                effects2[e].height ) ) / ( effects2[e].stride * 5 );
              // Alpha falls along a parabola from 20 to 0; in the same example, 20 - 62500 * 20 /
              // 250000 = 15. Past the end time it goes negative and the effect ends.
              int alpha = 20 - ( square( T ) * 20 ) / square( effects2[e].stride * 5 );
              effects2[e].codec.posX = ( short ) x;
              effects2[e].codec.posY = ( short ) y;
              effects2[e].codec.alpha = ( short ) alpha;
              if ( effects2[e].codec.alpha <= 0 )
              {
                effects2[e].active = false;
                // damage every unit next to the bonus tile
                for ( int n = 1; n < 24; n++ )
                {
                  // Hits every active, non-idle unit from slot 1 upward within one cell in both x
                  // and y of the bonus tile, apart from kinds 3 and 4; each hit costs 20 energy
                  // and adds 1 to `deathTimer`.
                  if ( units[n].active && !units[n].idle &&
                    units[n].kind != 3 &&
                    units[n].kind != 4 &&
                    Math.abs( bonusTileX - units[n].cellX ) <= 1 &&
                    Math.abs( bonusTileY - units[n].cellY ) <= 1 )
                  {
                    deathTimer++;
                    adjustEnergy( units[n], -20 );
                    if ( units[n].type == 5 && units[n].health > 0 )
                    {
                      setUnitAction( units[n], 14 );
                    }
                    if ( units[n].type == 2 || units[n].type == 8 )
                    {
                      if ( units[n].health > 0 )
                      {
                        setUnitAction( units[n], 14 );
                      }
                      else if ( units[n].health <= 0 )
                      {
                        units[n].lastHitTime = startTime;
                        // Every defeated type 2, 8 or 6 unit raises `exitState`, which
                        // `checkTurnOutcome` uses for flag bit 16.
                        exitState++;
                        debugLog( "unithit: " + n );
                      }
                    }
                    if ( units[n].type == 6 && units[n].health <= 0 )
                    {
                      units[n].lastHitTime = startTime;
                      markCell( units[n].cellX, units[n].cellY );
                      exitState++;
                    }
                    spawnBonus( 0, units[n].cellX, units[n].cellY, 18, -16 );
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
          effects2[e].codec.tileY = ( byte ) screenToTileY( effects2[e].codec.posX,
            effects2[e].codec.posY );
          effects2[e].codec.tileX = ( byte ) screenToTileX( effects2[e].codec.posX,
            effects2[e].codec.posY );
        }
      }
    }
  }
}
