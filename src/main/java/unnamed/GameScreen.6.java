/*
 * Runs the core of a grid-based game: it resets round state, applies health changes, steers enemy
 * actors toward the menu's focus actor, spawns bullets and particles from fixed pools, and finds
 * paths. updateEnemies first rebuilds pathGrid from walls, tiles, actors, objects and blockers. It
 * then picks a state and target for each active enemy in the current room, and findPath runs a
 * best-first search over that grid, leaving the first step in pathStep. pathGrid, nodePool and
 * pathStep are shared scratch state, so buildPathGrid must run before findPath, and pathStep must
 * be read before the next findPath call overwrites it. Facings 1, 3, 5 and 7 are the four grid
 * directions: +x, -y, -x and +y.
 */
package unnamed;

public class GameScreen implements InputHandler
{

	boolean pause = false;
	boolean stateFlag = false;
	public byte screenMode = 0;
	protected static int screenOffset;
	protected static int scrollOffsetX;
	protected static int scrollOffsetY;
	/**
	 * When true, updateEnemies returns at once, so no enemy changes state and pathGrid is not
	 * rebuilt.
	 */
	boolean aiPaused = false;
	boolean loaded = false;
	public static byte selectedSlot = 0;
	public static byte previousSlot = -1;
	public static byte pendingSlot = 0;
	/**
	 * Clock for every delay in updateEnemies and spawnBullet; the thresholds 500, 1000, 1400 and
	 * 2000 are compared against differences of this value.
	 */
	long currentTime;
	/**
	 * resetGame sets 384, which also makes buildPathGrid block the focus actor's cell; 901 enables
	 * the type-8 skill roll in updateEnemies.
	 */
	public int gameState;

	public static final int[] SLOT_ORDER =
		{
			0, 1, 2, 3, 4, 5
		};

	byte phase;
	public static final int[][] TYPE_FRAMES =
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

	int viewX;
	int viewY;
	/**
	 * Its focus actor is the target every enemy chases, and buildPathGrid skips it when marking
	 * actors.
	 */
	MenuScreen currentMenu;
	MenuScreen mainMenu = new MenuScreen(this);
	byte menuLevel;
	/**
	 * updateEnemies and buildPathGrid index slots 0 to 23, so the array needs at least 24 non-null
	 * entries.
	 */
	Actor[] actors;
	Actor selectedActor;
	/**
	 * Pools of fixed size; spawnParticle and spawnBullet dereference every slot, so each entry
	 * must be filled before the first spawn.
	 */
	Particle[] particles = new Particle[5];
	Bullet[] bullets = new Bullet[10];
	/**
	 * Indexed [x][y]; mapWidth and mapHeight must stay within 72 and 50, because buildPathGrid
	 * loops up to them.
	 */
	byte[][] pathGrid = new byte[72][50];

	/**
	 * findPath takes up to 150 nodes from here on every call, so at least 150 entries are needed,
	 * and nodes are reused between searches.
	 */
	LinkedNode[] nodePool;
	/**
	 * Result of the last findPath: the node one step from the start, null when no progress was
	 * possible, or the start itself when start equals goal.
	 */
	LinkedNode pathStep;

	byte step;
	boolean[] directionFlags = new boolean[4];

	byte mapWidth;
	byte mapHeight;
	/**
	 * All maps are indexed [x][y]; a wall entry of -1 means no wall, and tile 127 is treated as
	 * impassable.
	 */
	byte[][] tileMap;
	short[][] horizontalWalls;
	short[][] verticalWalls;
	/**
	 * Holds a room number per cell; updateEnemies compares it with currentRoom to decide whether
	 * an actor takes part.
	 */
	byte[][] roomMap;

	byte currentRoom;
	short objectCount;
	AnimatedSprite[] objects;
	/**
	 * Per object type, buildPathGrid reads column 7 (zero means ignored for pathing), column 6
	 * (zero blocks whole cells, otherwise sets edge bits) and columns 4 and 5 as the extents,
	 * swapped when the object is rotated.
	 */
	short[][] objectTypes;

	short stepCounter;
	short turnCounter;
	int hitCount;
	int missCount;
	int killCount;
	int shotCount;
	int pickupCount;
	int bonusCount;
	int comboCount;
	int damageCount;
	/**
	 * Time of the last switch to state 2; another one needs more than 2000 of currentTime to pass.
	 */
	long lastSkillTime;
	/**
	 * One flag shared by all type-8 actors: set with a 25% roll when one starts chasing, and
	 * cleared by adjacency or a ranged attack.
	 */
	boolean rangedReady;

	int markX;
	int markY;

	/**
	 * Index 0 is (0,-1), 1 is (-1,0), 2 is (0,1) and 3 is (1,0); findPath pairs them with canStep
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

	/**
	 * While active, each blocker marks its own cell as impassable in buildPathGrid.
	 */
	AnimatedSprite firstBlocker;
	AnimatedSprite secondBlocker;
	AnimatedSprite thirdBlocker;
	private byte subState;

	void resetGame()
	{
		// Any exception below is swallowed, and the steps after the throwing line are skipped.
		try
		{
			step = 0;
			phase = 2;
			for (int i = 0; i < 4; i++)
			{
				directionFlags[i] = false;
			}
			// Because of 384, buildPathGrid blocks the focus actor's cell until gameState changes.
			gameState = 384;
			resetActors();
			// These flags are cleared on the menu that is current before the switch to mainMenu
			// below, so currentMenu must already be set.
			for (int i = 0; i < 6; i++)
			{
				currentMenu.enabled[i] = false;
			}
			currentMenu.enabled[0] = true;
			currentMenu.enabled[5] = true;
			currentMenu.enabled[1] = true;
			mainMenu.row = 0;
			mainMenu.column = 0;
			mainMenu.columns = 1;
			mainMenu.values[0] = 0;
			mainMenu.values[1] = 25;
			mainMenu.values[2] = 0;
			mainMenu.values[3] = 0;
			mainMenu.values[4] = 0;
			mainMenu.values[5] = 1;
			currentMenu = mainMenu;
			menuLevel = 1;
			currentMenu.selected = 0;

			stepCounter = 0;
			turnCounter = 0;
			hitCount = 0;
			missCount = 0;
			killCount = 0;
			shotCount = 0;
			pickupCount = 0;
			bonusCount = 0;
			comboCount = 0;
			damageCount = 0;
			subState = 0;

			// Runs after all counters are zeroed, so resetState sees a cleared round.
			resetState();
		}
		catch (Exception ignored)
		{
		}
	}

	void addHealth(Actor actor, int delta)
	{
		// Actors in state 3 or 4 ignore all health changes.
		if ((actor.state != 3) && (actor.state != 4))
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
				// State 3 then makes later addHealth calls no-ops for this actor.
				setActorState(actor, 3);
			}
			return;
		}
	}

	void updateEnemies()
	{
		if (aiPaused)
		{
			return;
		}
		// Built once for the whole pass; followPath rebuilds it again for each actor that moves.
		buildPathGrid();

		for (int i = 0; i < 24; i++)
		{
			// The bounds checks on cellX and cellY come before the roomMap lookup, so out-of-map
			// actors never index it; an actor outside the current room still runs if
			// isInActiveArea accepts it.
			if ((actors[i].active) && (actors[i].state != 3) && (actors[i].state != 4) && (actors[i].cellX < mapWidth) && (actors[i].cellY < mapHeight)
					&& ((currentRoom == roomMap[actors[i].cellX][actors[i].cellY]) || (isInActiveArea(actors[i]))))
			{
				Actor actor = actors[i];
				// Actors in state 14 keep their path but don't advance along it this pass.
				if (actor.state != 14)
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
						if ((actor.state != 5) && (actor.state != 14))
						{
							// Scripted actors ignore the focus actor and only drop to state 0 on
							// reaching their own target.
							if (actor.scripted)
							{
								if ((actor.state != 0) && (actor.cellX == actor.targetX) && (actor.cellY == actor.targetY))
								{
									actor.targetX = -1;
									actor.targetY = -1;
									setActorState(actor, 0);
								}
								break;
							}
							// True for an orthogonal neighbour or the same cell, since a distance
							// of 0 also passes the <= 1 tests.
							if ((Math.abs(actor.cellX - currentMenu.focus.cellX) <= 1 && (actor.cellY == currentMenu.focus.cellY))
									|| (Math.abs(actor.cellY - currentMenu.focus.cellY) <= 1 && (actor.cellX == currentMenu.focus.cellX)))
							{
								setActorState(actor, 0);
							}
							else if ((actor.state == 1) && ((actor.targetX < 0) || (actor.targetY < 0)))
							{
								setActorState(actor, 0);
								actor.stateTime = currentTime;
							}
							else if ((actor.state == 1) && ((actor.targetX != currentMenu.focus.cellX) || (actor.targetY != currentMenu.focus.cellY)))
							{
								actor.targetX = currentMenu.focus.cellX;
								actor.targetY = currentMenu.focus.cellY;
							}
							if (actor.state == 0)
							{
								faceTowards(actor, currentMenu.focus.cellX, currentMenu.focus.cellY);
								if ((Math.abs(actor.cellX - currentMenu.focus.cellX) <= 1 && (actor.cellY == currentMenu.focus.cellY))
										|| (Math.abs(actor.cellY - currentMenu.focus.cellY) <= 1 && (actor.cellX == currentMenu.focus.cellX)))
								{
									actor.targetX = -1;
									actor.targetY = -1;
									if (currentTime - actor.stateTime > 1400L)
									{
										setActorState(actor, 5);
										actor.stateTime = currentTime;
									}
									break;
								}
								// After 500 idle, an actor sharing its cell with another facing
								// the same way turns by 2, 4 or 6 (results 0 to 2 of nextRandom()
								// % 3 plus 1, times 2) before chasing again.
								if (currentTime - actor.stateTime > 500L)
								{
									int other = findActorAt(i, actor.cellX, actor.cellY, false);
									if ((other != -1) && (actors[other].facing == actor.facing))
									{
										actor.facing += ((nextRandom() % 3) + 1) * 2;
									}
									actor.targetX = currentMenu.focus.cellX;
									actor.targetY = currentMenu.focus.cellY;
									setActorState(actor, 1);
								}
							}
						}
						break;
					}
					case 6:
					{
						// Same logic as types 2 and 4, but with no state 14 guard, and scripted
						// actors are skipped entirely.
						if ((actor.state == 5) || (actor.scripted))
						{
							break;
						}
						if ((Math.abs(actor.cellX - currentMenu.focus.cellX) <= 1 && (actor.cellY == currentMenu.focus.cellY))
								|| (Math.abs(actor.cellY - currentMenu.focus.cellY) <= 1 && (actor.cellX == currentMenu.focus.cellX)))
						{
							setActorState(actor, 0);
						}
						else if ((actor.state == 1) && ((actor.targetX < 0) || (actor.targetY < 0)))
						{
							setActorState(actor, 0);
							actor.stateTime = currentTime;
						}
						else if ((actor.state == 1) && ((actor.targetX != currentMenu.focus.cellX) || (actor.targetY != currentMenu.focus.cellY)))
						{
							actor.targetX = currentMenu.focus.cellX;
							actor.targetY = currentMenu.focus.cellY;
						}
						if (actor.state == 0)
						{
							faceTowards(actor, currentMenu.focus.cellX, currentMenu.focus.cellY);
							if ((Math.abs(actor.cellX - currentMenu.focus.cellX) <= 1 && (actor.cellY == currentMenu.focus.cellY))
									|| (Math.abs(actor.cellY - currentMenu.focus.cellY) <= 1 && (actor.cellX == currentMenu.focus.cellX)))
							{
								actor.targetX = -1;
								actor.targetY = -1;
								if (currentTime - actor.stateTime > 1400L)
								{
									setActorState(actor, 5);
									actor.stateTime = currentTime;
								}
								break;
							}
							if (currentTime - actor.stateTime > 500L)
							{
								int other = findActorAt(i, actor.cellX, actor.cellY, false);
								if ((other != -1) && (actors[other].facing == actor.facing))
								{
									actor.facing += ((nextRandom() % 3) + 1) * 2;
								}
								actor.targetX = currentMenu.focus.cellX;
								actor.targetY = currentMenu.focus.cellY;
								setActorState(actor, 1);
							}
						}
						break;
					}
					case 8:
					{
						// Type 8 can strike when adjacent (state 5 or 6) and also fire from
						// exactly two cells away in a straight line while rangedReady is set.
						if ((actor.state != 5) && (actor.state != 6) && (actor.state != 14) && (!actor.scripted))
						{
							if ((Math.abs(actor.cellX - currentMenu.focus.cellX) <= 1 && (actor.cellY == currentMenu.focus.cellY))
									|| (Math.abs(actor.cellY - currentMenu.focus.cellY) <= 1 && (actor.cellX == currentMenu.focus.cellX)))
							{
								rangedReady = false;
								setActorState(actor, 0);
							}
							else if (rangedReady && ((Math.abs(actor.cellX - currentMenu.focus.cellX) == 2 && (actor.cellY == currentMenu.focus.cellY))
									|| (Math.abs(actor.cellY - currentMenu.focus.cellY) == 2 && (actor.cellX == currentMenu.focus.cellX))))
							{
								setActorState(actor, 0);
							}
							else if ((actor.state == 1) && ((actor.targetX < 0) || (actor.targetY < 0)))
							{
								setActorState(actor, 0);
								actor.stateTime = currentTime;
							}
							else if ((actor.state == 1) && ((actor.targetX != currentMenu.focus.cellX) || (actor.targetY != currentMenu.focus.cellY)))
							{
								actor.targetX = currentMenu.focus.cellX;
								actor.targetY = currentMenu.focus.cellY;
							}
							if (actor.state == 0)
							{
								faceTowards(actor, currentMenu.focus.cellX, currentMenu.focus.cellY);
								if ((Math.abs(actor.cellX - currentMenu.focus.cellX) <= 1 && (actor.cellY == currentMenu.focus.cellY))
										|| (Math.abs(actor.cellY - currentMenu.focus.cellY) <= 1 && (actor.cellX == currentMenu.focus.cellX)))
								{
									actor.targetX = -1;
									actor.targetY = -1;
									// Adjacent for more than 1000: a 40% roll picks state 6,
									// otherwise state 5; stateTime is not reset here.
									if (currentTime - actor.stateTime > 1000L)
									{
										if (randomRoll() % 100 < 40)
										{
											setActorState(actor, 6);
										}
										else
										{
											setActorState(actor, 5);
										}
									}
								}
								else if (rangedReady && ((Math.abs(actor.cellX - currentMenu.focus.cellX) == 2 && (actor.cellY == currentMenu.focus.cellY))
										|| (Math.abs(actor.cellY - currentMenu.focus.cellY) == 2 && (actor.cellX == currentMenu.focus.cellX))))
								{
									actor.targetX = -1;
									actor.targetY = -1;
									if (currentTime - actor.stateTime > 1000L)
									{
										setActorState(actor, 6);
										rangedReady = false;
									}
								}
								else if (currentTime - actor.stateTime > 1400L)
								{
									int other = findActorAt(i, actor.cellX, actor.cellY, false);
									if ((other != -1) && (actors[other].facing == actor.facing))
									{
										actor.facing += ((nextRandom() % 3) + 1) * 2;
									}
									actor.targetX = currentMenu.focus.cellX;
									actor.targetY = currentMenu.focus.cellY;
									setActorState(actor, 1);
									if (randomRoll() % 100 < 25)
									{
										rangedReady = true;
									}
								}
							}
							// In gameState 901 a chasing actor standing on markX, markY enters
							// state 2 only when the roll is 41 to 79 and more than 2000 have
							// passed since lastSkillTime.
							if ((actor.state == 1) && (gameState == 901) && (markX == actor.cellX) && (markY == actor.cellY))
							{
								int roll = randomRoll() % 100;
								if (roll < 40 || roll <= 40 || roll >= 80 || currentTime - lastSkillTime <= 2000L)
								{
									break;
								}
								setActorState(actor, 2);
								lastSkillTime = currentTime;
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
				if (actor.followsPath)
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
			bullets[index].kind = (byte) kind;
			bullets[index].marker.active = false;
			bullets[index].marker.visible = true;
			bullets[index].marker.posX = 0;
			bullets[index].marker.posY = 0;
			bullets[index].marker.age = 0;
			bullets[index].marker.frame = 0;
			bullets[index].marker.timer = 0;
			bullets[index].spawnTime = currentTime;
			bullets[index].owner = owner;
			bullets[index].destCellX = destCellX;
			bullets[index].destCellY = destCellY;
			switch (kind)
			{
				case 4:
				{
					bullets[index].marker.cellX = (byte) cellX;
					bullets[index].marker.cellY = (byte) cellY;
					// The start is the cell's screen position plus (18, 9), then shifted by the
					// focus actor's facing, not the owner's; for example, facing 2 adds (40, -20).
					bullets[index].posX = (short) (screenX(cellX, cellY) + 18);
					bullets[index].posY = (short) (screenY(cellX, cellY) + 9);
					// start offset depends on the direction the focused actor faces
					if (currentMenu.focus.facing == 0)
					{
						bullets[index].posY += 12;
						break;
					}
					if (currentMenu.focus.facing == 4)
					{
						bullets[index].posY -= 24;
						break;
					}
					if (currentMenu.focus.facing == 2)
					{
						bullets[index].posX += 40;
						bullets[index].posY -= 20;
						break;
					}
					if (currentMenu.focus.facing == 6)
					{
						bullets[index].posX -= 40;
						bullets[index].posY -= 20;
						break;
					}
					if (currentMenu.focus.facing == 1)
					{
						bullets[index].posX += 24;
						bullets[index].posY += 4;
						break;
					}
					if (currentMenu.focus.facing == 7)
					{
						bullets[index].posX -= 48;
						bullets[index].posY += 4;
						break;
					}
					if (currentMenu.focus.facing == 3)
					{
						bullets[index].posX += 32;
						bullets[index].posY -= 32;
						break;
					}
					if (currentMenu.focus.facing == 5)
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
					bullets[index].destX = (short) (screenX(destCellX, destCellY) + 18);
					bullets[index].destY = (short) (screenY(destCellX, destCellY) + 9);
					// distance is intSqrt of dx² + dy² built with square; for dx 30 and dy 40 the
					// argument is 2500.
					bullets[index].distance = (short) intSqrt(square(bullets[index].destX - bullets[index].posX) + square(bullets[index].destY - bullets[index].posY));
					bullets[index].marker.active = true;
					bullets[index].marker.kind = 2;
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

	int spawnParticle(int kind, int cellX, int cellY, int offsetX, int offsetY)
	{
		int index;
		// Returns 5 and changes nothing when all particles are active.
		for (index = 0; (index < 5) && (particles[index].active); index++)
		{
		}
		if (index >= 5)
		{
			return index;
		}
		particles[index].active = true;
		particles[index].visible = true;
		particles[index].posX = (short) (screenX(cellX, cellY) + offsetX);
		particles[index].posY = (short) (screenY(cellX, cellY) + offsetY);
		particles[index].age = 0;
		particles[index].kind = (byte) kind;
		particles[index].frame = 0;
		particles[index].timer = 0;
		particles[index].cellX = (byte) cellX;
		particles[index].cellY = (byte) cellY;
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
				setFacing(actor, 1);
			}
			else
			{
				setFacing(actor, 5);
			}
		}
		else if (dy <= 0)
		{
			setFacing(actor, 7);
		}
		else
		{
			setFacing(actor, 3);
		}
	}

	void followPath(Actor actor)
	{
		// Does nothing without a target; a reached target is also left alone.
		if ((actor.targetX != -1) && (actor.targetY != -1))
		{
			if ((!isBusy(actor)) && ((actor.cellX != actor.targetX) || (actor.cellY != actor.targetY)))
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
					if (actor.facing == 1)
					{
						return true;
					}
				}
				else if (actor.facing == 5)
				{
					return true;
				}
			}
			else if (dy <= 0)
			{
				if (actor.facing == 7)
				{
					return true;
				}
			}
			else if (actor.facing == 3)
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
			setActorState(actor, 1);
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
				if (verticalWalls[x][y] != -1)
				{
					pathGrid[x][y] |= 1;
				}
				if (tileMap[x][y] == 127)
				{
					pathGrid[x][y] |= 0xf0;
				}
			}
		}
		for (int i = 0; i < 24; i++)
		{
			if ((actors[i] != currentMenu.focus) && (actors[i].active))
			{
				// Actors in state 3 or 4: type 5 leaves nothing, types 7, 3 and 9 block their cell
				// (type 7 also the cell above), and type 10 blocks a ten-cell shape up to four
				// rows above, needing cellX >= 1 and cellY >= 4; other types block nothing.
				if ((actors[i].state == 3) || (actors[i].state == 4))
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
		for (int i = 0; i < objectCount; i++)
		{
			if (objects[i].active)
			{
				byte type = objects[i].typeIndex;
				if (objectTypes[type][7] != 0)
				{
					// Whole-cell objects block a width-by-height rectangle starting at their cell;
					// rotation swaps the column 4 and column 5 extents.
					if (objectTypes[type][6] == 0)
					{
						if (!objects[i].rotated)
						{
							for (int dx = 0; dx < objectTypes[type][4]; dx++)
							{
								for (int dy = 0; dy < objectTypes[type][5]; dy++)
								{
									pathGrid[objects[i].cellX + dx][objects[i].cellY + dy] |= 0xf0;
								}
							}
						}
						else
						{
							for (int dx = 0; dx < objectTypes[type][5]; dx++)
							{
								for (int dy = 0; dy < objectTypes[type][4]; dy++)
								{
									pathGrid[objects[i].cellX + dx][objects[i].cellY + dy] |= 0xf0;
								}
							}
						}
					}
					else if (!objects[i].rotated)
					{
						// Edge objects add wall bits instead: unrotated ones set bit 2 down a
						// column, rotated ones set bit 1 along a row, and both are skipped on the
						// map's first column or row.
						if (objects[i].cellX != 0)
						{
							for (int dy = 0; dy < objectTypes[type][5]; dy++)
							{
								pathGrid[objects[i].cellX][objects[i].cellY + dy] |= 2;
							}
						}
					}
					else if (objects[i].cellY != 0)
					{
						for (int dx = 0; dx < objectTypes[type][5]; dx++)
						{
							pathGrid[objects[i].cellX + dx][objects[i].cellY] |= 1;
						}
					}
				}
			}
		}
		if (firstBlocker.active)
		{
			pathGrid[firstBlocker.cellX][firstBlocker.cellY] |= 0xf0;
		}
		if (secondBlocker.active)
		{
			pathGrid[secondBlocker.cellX][secondBlocker.cellY] |= 0xf0;
		}
		if (thirdBlocker.active)
		{
			pathGrid[thirdBlocker.cellX][thirdBlocker.cellY] |= 0xf0;
		}
		if (gameState == 384)
		{
			pathGrid[currentMenu.focus.cellX][currentMenu.focus.cellY] |= 0xf0;
		}
		else
		{
			pathGrid[currentMenu.focus.cellX][currentMenu.focus.cellY] |= 0;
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
		LinkedNode start = nodePool[used++];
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
			canGo[0] = canStep(current.x, current.y, 3, false);
			canGo[1] = canStep(current.x, current.y, 5, false);
			canGo[2] = canStep(current.x, current.y, 7, false);
			canGo[3] = canStep(current.x, current.y, 1, false);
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
						LinkedNode node = nodePool[used++];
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

}
