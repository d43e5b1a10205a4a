/*
 * Advances the per-tick animation of 24 actors, 5 particles and 10 bullets. When an actor finishes
 * an animation cycle, the code may move it one grid cell and then picks its next action from its
 * type. Movement uses canMove for walls and map edges, and findObstacle/findPieceAt for occupied
 * cells. A step between layers is also checked by movePiece against the door arrays and the
 * blocking entities that findTrigger returns. When an action finishes or is interrupted,
 * updateSelectorState may set phase to 900 and pass the controller's slot through
 * setDirection/applyDirection into the main controller's marker.
 */
package unnamed;

// Game screen logic: unit animation and movement, passability checks, door triggers,
// the selector update and the reactions of units next to the controlled one.

public class GameScreen implements InputHandler {

	boolean ready = false;

	boolean started = false;
	public byte state;

	protected static int cameraXStart=0;

	protected static int cameraYStart=0;

	protected static int cameraXEnd=0;

	protected static int cameraYEnd=0;

	boolean animationsFrozen = false;

	boolean suspended = false;
	
	public static byte nextState = 0;

	/** 状态子编号*/
	public static byte stateSub = -1;

	/** 状态子编号*/
	public static byte nextStateSub = -1;

	/** 状态字符*/
	public static byte stateCode = 0;
	
	public static String statusText = null;

	long currentTick;
	
	int timer;

	public int phase;

	/**
	 * Maps slot 0..5 to the value that updateSelectorState copies into controller.slotValue; as
	 * filled here each slot maps to its own index.
	 */
	public static final int[] slotValues={0,1,2,3,4,5};
	
	byte countdown1 = 10;

	byte retriesLeft;

	Enemy controller;
	
	Enemy mainController = new Enemy(this);

	byte turnIndex;

	Actor[] actors;

	Particle[] particles=new Particle[5];
	
	Bullet[] bullets=new Bullet[10];

    short[] tileBuffer=new short[6*25];
	
    /**
     * Per-cell flags read by canMove. Any bit in the high nibble blocks the cell. Of the low bits,
     * 0x08 is the +x edge, 0x02 the -x edge, 0x04 the +y edge and 0x01 the -y edge, so a wall set
     * on either side of an edge blocks it.
     */
    byte[][] cellFlags=new byte[6*12][25*2];
   
    int effectTimer;
    
	byte mapWidth;
	
	byte mapHeight;
	
	/**
	 * Indexed by the larger coordinates of two cells on one row. Any value other than -1 blocks an
	 * actor from crossing there between layers, unless ignoreDoors is set.
	 */
	short[][] doorsX;

	short[][] doorsY;
	
	byte[][] layerMap;
	
	byte currentLayer;

	short entityCount;

	Entity[] entities;

	short[][] entityDefs;
	
	boolean ignoreDoors = false;
		
	private byte endMode;
	
	private boolean outOfRetries;
	
	/**
	 * animTime is the 16-bit fixed-point progress through the current cycle, and the frame is
	 * animTime times the frame count, shifted right by 16. For example, with 4 frames, animTime
	 * 32768 gives (32768*4)>>16 = frame 2.
	 */
	void updateAnimations() {
		if (animationsFrozen)
			return;
		for (int n = 0; n < 24; n++) {
			if(!actors[n].active||actors[n].frozen)continue;
			// Actors standing on a layer other than currentLayer stay frozen, except the types
			// that isLayerIndependent accepts.
			if (currentLayer != layerMap[actors[n].gridX][actors[n].gridY] && !isLayerIndependent(actors[n]))
				continue;
			actors[n].cycleDone = false;


			// Column 1 of tileData is the rate. A zero rate means the action never advances and
			// never completes a cycle.
			if (SpriteTables.tileData[actors[n].type][(actors[n].action)][1] != 0) {

				// For type 5 units, certain frames of actions 1 and 2 set effectTimer to 100.
				// During action 6, frames 4 to 7 each move the unit one cell. The prevFrame check
				// makes that one step per frame change, not one per tick.
				if (actors[n].type == 5) {
					if (actors[n].action == 1) {
						if (actors[n].frame == 2||actors[n].frame==5)
							effectTimer = 100;

					} else if (actors[n].action == 2) {
						if (actors[n].frame == 0||actors[n].frame==3)
							effectTimer = 100;
					}else if((actors[n].action == 6)&&actors[n].frame>3&&actors[n].frame<8&&actors[n].prevFrame!=actors[n].frame&&canMove(	actors[n].gridX, actors[n].gridY,
							actors[n].direction, true))movePiece(actors[n],actors[n].direction);
				}

				actors[n].animTime += scaleByDistance((SpriteTables.tileData[actors[n].type][(actors[n].action)][1] * actors[n].speed * 256), (SpriteTables.tileData[actors[n].type][(actors[n].action)][0]));

				// A cycle ends at 65534. The reset to 0 plus cycleDone marks the finished cycle
				// for this tick only.
				if (actors[n].animTime >= 65534) {

					actors[n].animTime = 0;

					actors[n].cycleDone = true;

					// A finished cycle steps only when column 2 equals the frame count. If another
					// actor (index 2 to 23) is ahead, types 8 and 11 still move and every other
					// type goes idle. With the way clear, types 0 to 4 and 6 check only whether
					// the main unit blocks them; all other types just move.
					if (SpriteTables.tileData[actors[n].type][(actors[n].action)][2] == SpriteTables.tileData[actors[n].type][(actors[n].action)][0])
						if ((findObstacle(n, actors[n].gridX, actors[n].gridY,actors[n].direction,false)) != -1) {
							if (actors[n].type != 11&&actors[n].type!=8) {
								setUnitAction(actors[n], 0);
							}
							else{
								movePiece(actors[n],actors[n].direction);
							}
						} else if(( actors[n].type != 2) &&( actors[n].type != 4) &&( actors[n].type != 6)&&(actors[n].type !=0)&&(actors[n].type !=1)&&(actors[n].type !=3)){

							movePiece(actors[n],actors[n].direction);

						} else if ((findObstacle(n, actors[n].gridX, actors[n].gridY,actors[n].direction,true)) != -1) {

							setUnitAction(actors[n], 0);

						}else movePiece(actors[n],actors[n].direction);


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
							if (controller.turnRight) {
								setUnitFrame(controller.unit, controller.unit.direction  + 2);
								setUnitAction(controller.unit, 0);
								controller.turnRight = false;
							} else if (controller.turnLeft) {
								setUnitFrame(controller.unit, controller.unit.direction  - 2);
								setUnitAction(controller.unit, 0);
								controller.turnLeft = false;
							} else if (controller.turnBack) {
								setUnitFrame(controller.unit, controller.unit.direction  + 4);
								setUnitAction(controller.unit, 0);
								controller.turnBack = false;
							} else if (isAtTarget(actors[n])) {
								setUnitAction(actors[n], 0);
							}else
								setUnitAction(actors[n], 1);
							
							break;
						case 3:
							// Any phase with bit 0x200 set jumps to 900. For example, 646 contains
							// 512, so it becomes 900.
							if((phase&0x200)!=0)phase=900;
							setUnitAction(actors[n], 4);
							break;
						case 4:
  							// endMode 0 leads to sub-state 20 and endMode 2 to sub-state 22.
  							// endMode 1 uses up a retry and resets the turn, reaching sub-state 22
  							// with outOfRetries set only when retriesLeft drops below zero, as
  							// when 0 becomes -1.
  							switch(endMode){
  							case 0:

  								nextStateSub=20;
  								stateCode=5;
  								stopSound();
  								setMode((byte)3,false);
  								break;
    							case 1:
 								retriesLeft--;
 								if(
 										retriesLeft<0){
  	  								nextStateSub=22;
  	  								stateCode=5;
  	  								stopSound();
  	  								outOfRetries=true;
  	  								setMode((byte)3,false);
  								}
  								else resetTurn(true);

  								break;
  							case 2:
  	  								nextStateSub=22;
  	  								stateCode=5;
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
							if (actors[n].lastActionTick != currentTick) {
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
				if (SpriteTables.tileData[actors[n].type][ (actors[n].action)][2] != 0)actors[n].lastActionTick=currentTick;

				actors[n].prevFrame=actors[n].frame;
				// The frame is recomputed after any reset, so a finished cycle shows frame 0.
				actors[n].frame = (byte) (((actors[n].animTime) * SpriteTables.tileData[actors[n].type][ (actors[n].action)][0]) >> 16);

			}
		}

		// Particles play once and then deactivate.
		for (int n = 0; n < 5; n++) {

			if (particles[n].active && !particles[n].paused) {



				particles[n].time += scaleByDistance((SpriteTables.kernelData[particles[n].kind][1] * 256) , (SpriteTables.kernelData[particles[n].kind][0]));

				particles[n].frame = (byte) (((particles[n].time) * SpriteTables.kernelData[particles[n].kind][0]) >> 16);

				if (particles[n].time >= 65534) {

					particles[n].active = false;

				}

			}
		}
		// Bullets are not advanced while phase is 646 or 647. Their effect loops back to time 0
		// instead of ending.
		if(phase!=646&&phase!=647)for (int n = 0; n < 10; n++) {

			if (bullets[n].active && !bullets[n].effect.paused) {



				bullets[n].effect.time += scaleByDistance((SpriteTables.kernelData[bullets[n].effect.kind][1] * 256) , (SpriteTables.kernelData[bullets[n].effect.kind][0]));

				bullets[n].effect.frame = (byte) (((bullets[n].effect.time) * SpriteTables.kernelData[bullets[n].effect.kind][0]) >> 16);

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
			if (x == mapWidth-1||(cellFlags[(x) + 1][(y)] & 0xf0) != 0||(cellFlags[(x)][(y)] & 0x08) != 0||(cellFlags[(x) + 1][(y)] & 0x2) != 0
					||(sameLayer&&currentLayer != layerMap[x+1][y])) {								
				return false;

			}
			break;
			
		case 3:

			if (y == 0||(cellFlags[(x)][(y) - 1] & 0xf0) != 0||(cellFlags[(x)][(y)] & 0x01) != 0||(cellFlags[(x)][(y) - 1] & 0x04) != 0
					||(sameLayer&&currentLayer != layerMap[x][y-1])) {	



				return false;

			}
			break;
			
		case 5:

			if (x == 0||(cellFlags[(x) - 1][(y)] & 0xf0) != 0||(cellFlags[(x)][(y)] & 0x2) != 0||(cellFlags[(x) - 1][(y)] & 0x08) != 0
					||(sameLayer&&currentLayer != layerMap[x-1][y])) {								
				return false;

			}
			break;
			
		case 7:

			if (y == mapHeight-1||(cellFlags[(x)][(y) + 1] & 0xf0) != 0||(cellFlags[(x)][(y)] & 0x4) != 0||(cellFlags[(x)][(y) + 1] & 0x1) != 0
					||(sameLayer&&currentLayer != layerMap[x][y+1])) {	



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
		
		return findPieceAt( self, x, y, mainOnly);
	}


	/**
	 * With mainOnly set, returns 1 as a flag, not an actor index, when the active main unit stands
	 * on the cell. Otherwise returns the first actor from 2 to 23 found there, ignoring self and
	 * actors in actions 3 or 4.
	 */
	int findPieceAt(int self, int x, int y,boolean mainOnly){



		if(mainOnly){

			if (mainController.unit.gridX == x&&mainController.unit.gridY == y&&mainController.unit.active)return 1;

			else return -1;
		}
		for (int n = 2; n < 24; n++) {

			if (n != self&&actors[n].active&&actors[n].action!=3&&actors[n].action!=4&&actors[n].gridX == x&&actors[n].gridY == y) {

				return n;
			}
		}

		return -1;
	}

	/**
	 * Walls are not checked here. Only a step onto a different layerMap value is tested against
	 * doors and entities. The target is indexed without bounds checks, so it must lie inside the
	 * map.
	 */
	void movePiece(Actor unit,int dir){
		byte x,y;
		short[][] doors;
		boolean vertical;
		if (dir ==1){
			x = (byte) (unit.gridX + 1);
			y=unit.gridY;
			vertical=false;
			doors=doorsX;
			}
			else	if (dir ==7){
			x=unit.gridX;
			y=(byte) (unit.gridY + 1);
			vertical=true;
			doors=doorsY;
			}
			else	if (dir ==5){
			x = (byte) (unit.gridX - 1);
			y=unit.gridY;
			vertical=false;
			doors=doorsX;
			}
			else	if (dir ==3){
			x=unit.gridX;
			y=(byte) (unit.gridY - 1);
			vertical=true;
			doors=doorsY;
			}
			else return;
			// crossing into another layer needs an open passage
			if (layerMap[unit.gridX][unit.gridY] != layerMap[x][y]){
		// Using the larger coordinates means that stepping between x=3 and x=4 reads doorsX[4][y]
		// in both directions.
		if (!ignoreDoors && doors[Math.max(unit.gridX, x)][Math.max(unit
				.gridY, y)] != -1)
			return;
		// An oriented blocking entity stops the move only when its axis matches the direction of
		// the move; an unoriented one always stops it.
		int trigger=findTrigger(x , y,dir);
		if(trigger!=-1){
			Entity entity=entities[trigger];
		if (entity.oriented) {

			if (entity.vertical == vertical&&entity.blocking)return;
		} else {

			if (entity.blocking) return;

		}
			}
			}
			unit.gridX = x;
			unit.gridY = y;

	}
	/**
	 * Only blocking, enabled entities count. Columns 4 and 5 of entityDefs give the area extents
	 * and are swapped for vertical entities. Column 6 at zero matches from any direction.
	 * Otherwise only moves along the entity's axis match, and for directions 3 and 5 the cell
	 * being left (y+1 or x+1) is tested. The first match wins.
	 */
	int findTrigger(int x,int y,int dir){
		for (int n = 0; n < entityCount; n++) {

			if (entities[n].blocking&&entities[n].enabled) {
				byte def=entities[n].defIndex;
				if(entityDefs[def][6]==0){
					if(entities[n].vertical){
						if((isInsideArea(x, y, entities[n].gridX,entities[n].gridY,(entityDefs[def][5]),(entityDefs[def][4]))))return n;
					}
					else{


						if((isInsideArea(x, y, entities[n].gridX,entities[n].gridY,(entityDefs[def][4]),(entityDefs[def][5]))))return n;
					}
				}
				else if(dir==1){
					if(!entities[n].vertical&&(isInsideArea(x, y, entities[n].gridX,entities[n].gridY,(entityDefs[def][4]),(entityDefs[def][5]))))return n;
				}
				else if(dir==7){
					if(entities[n].vertical&&(isInsideArea(x, y, entities[n].gridX,entities[n].gridY,(entityDefs[def][5]),(entityDefs[def][4]))))return n;
				}
				else if(dir==3){
					if(entities[n].vertical&&(isInsideArea(x, y+1, entities[n].gridX,entities[n].gridY,(entityDefs[def][5]),(entityDefs[def][4]))))return n;
				}
				else if(dir==5){
					if(!entities[n].vertical&&(isInsideArea(x+1, y, entities[n].gridX,entities[n].gridY,(entityDefs[def][4]),(entityDefs[def][5]))))return n;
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
		if (unit.lastActionTick == currentTick)return false;
		if(unit.targetX>=0&&unit.targetY>=0) {
			if(    ( unit.gridX) == unit.targetX&& ( unit.gridY) == unit.targetY)return true;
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
		if (controller.unit.action==3||controller.unit.action==4)return;
		boolean isPlayerAlive = false;
		for(int n=0;n<24;n++){
			if(actors[n].active&&actors[n].action!=4) {

				if(actors[n].type==5) {
					if(currentLayer == layerMap[actors[n].gridX][actors[n].gridY]&&!actors[n].dormant) isPlayerAlive = true;
					break;
				}
					else if( !isLayerIndependent(actors[n])&&currentLayer == layerMap[actors[n].gridX][actors[n].gridY]&&!actors[n].dormant) 

					{

						isPlayerAlive=true;
						break;
					}
				}
		}

		if (phase==900||phase==901)
			return;
		if (phase==384)
			;
		phase=900;

		if (SpriteTables.tileData[controller.unit.type][ controller.unit.action][2] == 0)setUnitAction(controller.unit, 0);
		if (controller.slot != (127)) {
			setDirection(controller.slot);


			controller.slotValue = (byte) slotValues[ controller.slot] ;
		} else setDirection((127));

		return ;
	}

	/**
	 * Actors of these types animate on every layer, not only on currentLayer.
	 */
	boolean isLayerIndependent(Actor unit) {
		return unit.type ==0||unit.type ==1||unit.type ==3||unit.type ==7||unit.type ==5||unit.type ==10;
	}
	
    
    void setDirection(int dir){
     	    applyDirection(dir, turnIndex);
    }



	/**
	 * Direction 127 clears the main unit's marker. The slot wraps with (6+dir)%6, so -1 becomes 5
	 * and 6 becomes 0. The controller's marker is set to the slot for type 0 and to 5 plus the
	 * slot for type 1. Direction 5 hides the main marker, and a blocked selection puts the main
	 * unit into action 8.
	 */
	void applyDirection(int dir, int turn) {
		Enemy target = mainController;
		if (dir == (127)) {
			target.unit.marker = (127);
			return;
		}

		target.slot = (byte) ((6 + dir) % 6);

		if(controller.unit.type==0)controller.unit.marker=(byte) (0+(controller.slot));
		else if(controller.unit.type==1)controller.unit.marker=(byte) (5+(controller.slot));
		if(dir==5)target.unit.marker =  (127) ;
		if (isSelectionBlocked()) {
			setUnitAction(target.unit, 8);
		}
	}


	/**
	 * Every non-immune actor from 1 to 23, other than the source, that isNeighbor accepts loses 2
	 * energy and spawns bonus 0 at offset 18,-16. Types 2 and 8 that survive switch to action 14
	 * unless the controller's slot is 0. Dead ones get deathTick and an AI action, while a dead
	 * type 6 clears its cell.
	 */
	private void reactToNeighbors(int source) {
		for (int n = 1; n < 24; n++) {
			if (actors[n].immune)continue;
			if ( n == source)continue;
					if ( isNeighbor(n)) {
						adjustEnergy(actors[n], -2);
						if(actors[n].type==2||actors[n].type==8){
							if (actors[n].health>0){
								if(controller.slot!=0)setUnitAction(actors[n], 14);

							}else if ((actors[n].health <= 0)){
								actors[n].deathTick=currentTick;
								tryAiAction(n);
							}
						}
						else if(actors[n].type==6)
							if (actors[n].health <= 0){
								actors[n].deathTick=currentTick;
								clearCell(actors[n].gridX,actors[n].gridY);
							}	
						spawnBonus(0,actors[n].gridX, actors[n].gridY, 18, -16);
					}
				}
		}

	/**
	 * Diagonal directions 0, 2, 4 and 6 cover four set cells. Directions 1, 3, 5 and 7 cover a
	 * 3-by-2 block just ahead; for example, facing 1 from (5,5) covers x 6 to 7 and y 4 to 6. Any
	 * other direction matches nothing.
	 */
	private boolean isNeighbor(int index) {
		if(controller.unit. direction==0){
			if(
					(actors[index].gridX==controller.unit.gridX+2&& actors[index].gridY==controller.unit.gridY-1
					)||
					(actors[index].gridX==controller.unit.gridX+1&& actors[index].gridY==controller.unit.gridY-2)||
					(actors[index].gridX==controller.unit.gridX+1&& actors[index].gridY==controller.unit.gridY)||
					(actors[index].gridX==controller.unit.gridX&& actors[index].gridY==controller.unit.gridY+1))
			return true;
		}
		else if(controller.unit. direction==4){
			if(
					(actors[index].gridX==controller.unit.gridX-2&& actors[index].gridY==controller.unit.gridY+1
					)||
					(actors[index].gridX==controller.unit.gridX-1&& actors[index].gridY==controller.unit.gridY+2)||
					(actors[index].gridX==controller.unit.gridX&& actors[index].gridY==controller.unit.gridY-1)||
					(actors[index].gridX==controller.unit.gridX-1&& actors[index].gridY==controller.unit.gridY))
			return true;
		}
    	else if(controller.unit. direction==2){
		if(
				(actors[index].gridX==controller.unit.gridX+2&& actors[index].gridY==controller.unit.gridY+1
				)||
				(actors[index].gridX==controller.unit.gridX+1&& actors[index].gridY==controller.unit.gridY+2)||
				(actors[index].gridX==controller.unit.gridX&& actors[index].gridY==controller.unit.gridY-1)||
				(actors[index].gridX==controller.unit.gridX+1&& actors[index].gridY==controller.unit.gridY))
		return true;
	}
    	else if(controller.unit. direction==6){
		if(
				(actors[index].gridX==controller.unit.gridX-1&& actors[index].gridY==controller.unit.gridY-2
				)||
				(actors[index].gridX==controller.unit.gridX-2&& actors[index].gridY==controller.unit.gridY-1)||
				(actors[index].gridX==controller.unit.gridX-1&& actors[index].gridY==controller.unit.gridY)||
				(actors[index].gridX==controller.unit.gridX&& actors[index].gridY==controller.unit.gridY+1))
		return true;
	}
    	else if(controller.unit. direction==1){
		if(
				(actors[index].gridX==controller.unit.gridX+1&& actors[index].gridY==controller.unit.gridY+1
				)||
				(actors[index].gridX==controller.unit.gridX+1&& actors[index].gridY==controller.unit.gridY)||
				(actors[index].gridX==controller.unit.gridX+1&& actors[index].gridY==controller.unit.gridY-1)||
				(actors[index].gridX==controller.unit.gridX+2&& actors[index].gridY==controller.unit.gridY+1
				)||
				(actors[index].gridX==controller.unit.gridX+2&& actors[index].gridY==controller.unit.gridY)||
				(actors[index].gridX==controller.unit.gridX+2&& actors[index].gridY==controller.unit.gridY-1))
			return true;
		}
    	else if(controller.unit. direction==7){
		if(
				(actors[index].gridX==controller.unit.gridX-1&& actors[index].gridY==controller.unit.gridY+1
				)||
				(actors[index].gridX==controller.unit.gridX&& actors[index].gridY==controller.unit.gridY+1)||
				(actors[index].gridX==controller.unit.gridX+1&& actors[index].gridY==controller.unit.gridY+1
				)||
				(actors[index].gridX==controller.unit.gridX-1&& actors[index].gridY==controller.unit.gridY+2)||
				(actors[index].gridX==controller.unit.gridX&& actors[index].gridY==controller.unit.gridY+2)||
				(actors[index].gridX==controller.unit.gridX+1&& actors[index].gridY==controller.unit.gridY+2))
			return true;
		}
    	else if(controller.unit. direction==3){
		if(
				(actors[index].gridX==controller.unit.gridX-1&& actors[index].gridY==controller.unit.gridY-1
				)||
				(actors[index].gridX==controller.unit.gridX&& actors[index].gridY==controller.unit.gridY-1)||
				(actors[index].gridX==controller.unit.gridX+1&& actors[index].gridY==controller.unit.gridY-1
				)||
				(actors[index].gridX==controller.unit.gridX-1&& actors[index].gridY==controller.unit.gridY-2)||
				(actors[index].gridX==controller.unit.gridX&& actors[index].gridY==controller.unit.gridY-2)||
				(actors[index].gridX==controller.unit.gridX+1&& actors[index].gridY==controller.unit.gridY-2))
			return true;
		}
    	else if(controller.unit. direction==5){
		if(
				(actors[index].gridX==controller.unit.gridX-1&& actors[index].gridY==controller.unit.gridY+1
				)||
				(actors[index].gridX==controller.unit.gridX-1&& actors[index].gridY==controller.unit.gridY)||
				(actors[index].gridX==controller.unit.gridX-1&& actors[index].gridY==controller.unit.gridY-1
				)||
				(actors[index].gridX==controller.unit.gridX-2&& actors[index].gridY==controller.unit.gridY+1)||
				(actors[index].gridX==controller.unit.gridX-2&& actors[index].gridY==controller.unit.gridY)||
				(actors[index].gridX==controller.unit.gridX-2&& actors[index].gridY==controller.unit.gridY-1))
			return true;
		}
		return false;
	}



        

}
