/**
 * Drives scripted scenes on a tile grid, one scene per engine.stage value, moving each scene
 * forward a little on every call to updateTutorial. All state is shared through the GameCanvas.
 * stage picks the scene and subState its phase: 0 is setup, 1 is running, 2 is finished, and 3 is
 * an extra wait used by stage 540. step is the position within a scene's script, and stepStart
 * together with now times the waits. advanceOrReset moves between phases and ends a scene by
 * zeroing stage, while the countdown helpers and showRowPieces are sub-steps shared by several
 * scenes. Most steps wait until inputCode is no longer 131, until an actor has arrived or is idle,
 * or until enough time has passed.
 */
public class TutorialController {
    /**
     * engine is static, so each call to the constructor repoints every TutorialController at the
     * newest canvas; every method reads and writes scene state only through it.
     */
    private static GameCanvas engine;
    
    /**
     * Ids passed to fire and enable by showRowPieces, read at index i-1 for i from 1 to 7; these
     * pieces go three columns right of the origin column.
     */
    short[] rowA={8,292,293,12,9,10,11};
    /**
     * Second id list for showRowPieces, placed in the origin column two rows above the row of the
     * matching rowA piece.
     */
    short[] rowB={13,14,15,16,17,18,19};
    
    public TutorialController(GameCanvas e){
        engine=e;
    }

    /**
     * Starts the short countdown. counter begins at 1 and tickCountdown finishes at 13, so twelve
     * increments are needed. The player gets anim 3 and is unfrozen, and stepStart is stamped so
     * the first interval is measured from now.
     */
    void startCountdown(){
        engine.setAnim(engine.player.stats,3);
        engine.player.frozen=false;
        engine.countdownOn=true;
        engine.counter=1;
        engine.stepStart=engine.now;
    }
    /**
     * Called on every update. counter rises by one only when more than 100 units of now have
     * passed since the last rise. From 1 to 13 is twelve rises, so the earliest true comes after
     * more than 1200 units. On finishing it clears countdownOn, zeros counter and returns true
     * that once; every other call returns false.
     */
    boolean tickCountdown(){
        // The test is strict, so a gap of exactly 100 does not count. The next interval runs from
        // the restamp, not from an ideal boundary, so any lateness on one call adds to the total.
        if(engine.now-engine.stepStart>100){
            engine.stepStart=engine.now;
            engine.counter++;
            if(engine.counter>=13){
                engine.countdownOn=false;
                engine.counter=0;
                return true;
            }
        }
        return false;
    }
    /**
     * Same setup as startCountdown, but with anim 7 and counter at 13, so tickLongCountdown
     * carries the numbering on to 20 instead of restarting it.
     */
    void startLateCountdown(){
        engine.setAnim(engine.player.stats,7);
        engine.player.frozen=false;
        engine.countdownOn=true;
        engine.counter=13;
        engine.stepStart=engine.now;
    }
    /**
     * Counterpart of tickCountdown that ends at 20. Starting from startLateCountdown's 13, that is
     * seven rises of more than 100 units each, so at least 700 units pass before it returns true.
     * It ends with countdownOn false and counter 0.
     */
    boolean tickLongCountdown(){
        if(engine.now-engine.stepStart>100){
            engine.stepStart=engine.now;
            engine.counter++;
            if(engine.counter>=20){
                engine.countdownOn=false;
                engine.counter=0;
                return true;
            }
        }
        return false;
    }
    /**
     * Fires 291 at the origin. It then places the seven rowA ids in column x+3 at rows y-1 to y-7,
     * and the seven rowB ids in column x at rows y-3 to y-9. A piece is enabled only when the loop
     * row y-i is under 11, and both loops use that same test. With y 17 only i 7 qualifies (row
     * 10), so just rowA[6] and rowB[6] are enabled. With y 10 all fourteen are. Stage 480 calls it
     * for y from 17 down to 10, so each call enables more.
     */
    void showRowPieces(int x,int y){
        int tx=x+3;
        engine.fire(291, x, y);
        for(int i=1;i<8;i++){
            engine.fire(rowA[i-1], tx, y-i);
            if(y-i<11)engine.enable(rowA[i-1]);
        }
        for(int i=1;i<8;i++){
            engine.fire(rowB[i-1], x, y-i-2);
            if(y-i<11)engine.enable(rowB[i-1]);
        }
    }
    /**
     * Phase changer. Once subState is 2 the scene is finished, and every later call here does
     * nothing until other code changes subState. reset true ends the scene: subState 2, stage 0
     * (which updateTutorial sends to its default), and setFlow 2 unless it is skipped. reset false
     * moves subState 0 or 3 to 1. From any other value it sets subState back to 0 and bumps stage
     * by one, for example 140 to 141, a stage with no case.
     */
    void advanceOrReset(boolean reset){
        if(engine.subState==2)return;
        if(reset){
            engine.subState=2;
            engine.stage=0;
            // The flow change is skipped when muted is true, or when activeIndex is 3 and
            // hasItem(4) is true together; activeIndex 3 without item 4 still switches flow.
            if(!engine.muted&&(engine.activeIndex!=3||!engine.hasItem(4))){
                engine.setFlow((byte)2);
            }
        }else if(engine.subState==0||engine.subState==3){
            // Only setup phase 0 or the extra wait 3 lead into the running phase with a non-reset
            // call; the early return keeps stage unchanged.
            engine.subState=1;
            return;
        }else{
            engine.subState=0;
            engine.stage++;
        }
    }
    /**
     * The x/y pair is the actor's grid column and row, the same pair
     * passed to screenX, screenY and zones. These helpers read and write it as a position.
     */
    boolean isAt(Stats a,int x,int y){return a.x==x&&a.y==y;}
    /**
     * Writes both coordinates with byte casts, so values outside -128 to 127 wrap (200 would
     * become -56); every call in this file passes small grid cells. It only writes x and y and
     * sets no target, so the targetX/targetY arrival tests are not affected.
     */
    void setPos(Stats a,int x,int y){a.x=(byte)x;a.y=(byte)y;}
    /**
     * Runs one update of the scene chosen by stage. It returns 1 when a listed stage handled the
     * call, and 0 for any other stage, including 0 after a reset, and for stage 570 with an
     * unlisted subState. t is read once at the top, so a step that restamps stepStart changes t
     * only on the next call. Most scenes spend one call in subState 0 on setup, then run subState
     * 1 step by step.
     */
    public int updateTutorial(){
        long t=engine.now-engine.stepStart;
        switch(engine.stage){
        // Stage 140 takes two calls. The first only moves subState 0 to 1; the second sets the
        // scene up and ends it with a reset in that same call.
        case 140:{
            switch(engine.subState){
            default:
                return 1;
            case 0:
                advanceOrReset(false);
                return 1;
            case 1:
                // Layer 1 is shown, then each of the three optional actors is disabled only when
                // its field is not null.
                engine.showLayer(1,true);
                if(engine.radioTarget!=null)engine.radioTarget.enabled=false;
                if(engine.sherry!=null)engine.sherry.enabled=false;
                if(engine.zoomer!=null)engine.zoomer.enabled=false;
                // A partner with variant 1 on (14,5) is moved to (13,5) and given state 0 and anim
                // 1 before the player is put on (14,5), so the two never end up on the same cell.
                if(isAt(engine.partner.stats,14,5)&&engine.partner.variant==1){
                    setPos(engine.partner.stats,13,5);
                    engine.setState(engine.partner.stats,0);
                    engine.setAnim(engine.partner.stats,1);
                }else if(isAt(engine.partner.stats,14,5)&&engine.partner.variant==1){
                    setPos(engine.partner.stats,13,5);
                    engine.setState(engine.partner.stats,0);
                    engine.setAnim(engine.partner.stats,1);
                }
                // The player is set on (14,5) before refreshTrain and the camera call, so both of
                // them see the new cell.
                setPos(engine.player.stats,14,5);
                engine.refreshTrain();
                // The camera target is the screen position of the cell minus half a sprite on each
                // axis. The same form recurs below for fixed cells, for the player and for other
                // actors.
                engine.setCamera(engine.screenX(engine.player.stats.x,engine.player.stats.y)-engine.spriteW/2,engine.screenY(engine.player.stats.x,engine.player.stats.y)-engine.spriteH/2);
                engine.setMoving(engine.player.stats,false);
                engine.setAnim(engine.player.stats,7);
                // The player is left stopped, in state 1 with anim 7, and the reset right after
                // zeros stage, so the next call returns 0.
                engine.setState(engine.player.stats,1);
                advanceOrReset(true);
                return 1;
            }
        }
        // Stage 400 puts the player on (23,40), or one column right on (24,40) when the partner
        // with variant 1 stands on (23,41). Either way the camera is set from cell (23,41).
        case 400:{
            switch(engine.subState){
            default:
                return 1;
            case 0:
                advanceOrReset(false);
                return 1;
            case 1:
                if(isAt(engine.partner.stats,23,41)&&engine.partner.variant==1){
                    setPos(engine.player.stats,24,40);
                }else{
                    setPos(engine.player.stats,23,40);
                }
                engine.setCamera(engine.screenX(23,41)-engine.spriteW/2,engine.screenY(23,41)-engine.spriteH/2);
                engine.setAnim(engine.player.stats,7);
                engine.setState(engine.player.stats,1);
                advanceOrReset(true);
                // refreshTrain runs after the reset here but after setPos, so it still sees the
                // new player cell.
                engine.refreshTrain();return 1;
            }
        }
        // Stage 410 mirrors 400, but it tests for partner variant 0 on (46,41) and shifts the
        // player one column left, to (45,40), instead of right.
        case 410:{
            switch(engine.subState){
            default:
                return 1;
            case 0:
                advanceOrReset(false);
                return 1;
            case 1:
                if(isAt(engine.partner.stats,46,41)&&engine.partner.variant==0){
                    setPos(engine.player.stats,45,40);
                }else{
                    setPos(engine.player.stats,46,40);
                }
                engine.setCamera(engine.screenX(46,41)-engine.spriteW/2,engine.screenY(46,41)-engine.spriteH/2);
                engine.setAnim(engine.player.stats,7);
                engine.setState(engine.player.stats,1);
                advanceOrReset(true);
                engine.refreshTrain();return 1;
            }
        }
        // Stage 430 hides the player, moves it and brings it back over a timed sequence. Here
        // radioState goes from 0 to 1 or from 2 to -1, while stage 440 goes from 0 to 2 or from 1
        // to -1. So whichever of the two runs second reaches -1 and spawns the keycard. For
        // example, 430 first gives 1, then 440 turns 1 into -1.
        case 430:{
            switch(engine.subState){
            default:
                return 1;
            case 0:
                if(engine.radioState==0){
                    engine.radioState=1;
                }else if(engine.radioState==2){
                    engine.radioState=-1;
                    // The keycard is spawned at (33,32) with arguments 10 and 7 and stored in
                    // engine.keycard, which stages 570 and 630 read later.
                    engine.keycard=engine.spawnActor(10,33,32,7);
                }
                engine.enable(157,0);
                engine.disable(157);
                engine.setSwitch((byte)34);
                if(engine.radioState==-1){
                    // resetRadio runs only on the -1 path, after the state change and the switch
                    // above.
                    engine.resetRadio();
                }
                engine.refreshPlayer();
                engine.clearSelection();
                // The player is parked at (23,15), disabled and marked moving, and the camera is
                // set on that cell.
                setPos(engine.player.stats,23,15);
                engine.refreshTrain();
                engine.player.stats.enabled=false;
                engine.setMoving(engine.player.stats,true);
                engine.setCamera(engine.screenX(engine.player.stats.x,engine.player.stats.y)-engine.spriteW/2,engine.screenY(engine.player.stats.x,engine.player.stats.y)-engine.spriteH/2);
                // With radioState -1 the script starts at step 0 and first shows (33,31) for over
                // 2000 units. Otherwise it starts at step 1 and only waits the 3000 units before
                // the player returns.
                engine.step=engine.radioState==-1? 0 : 1;
                // This stamp times step 0 or step 1. advanceOrReset(false) then moves subState
                // from 0 to 1, so the steps start on the next call.
                engine.stepStart=engine.now;
                advanceOrReset(false);
                return 1;
            case 1:
                switch(engine.step){
                default:
                    return 1;
                case 0:
                    // The player is moved to (33,31) and the camera follows it. stepStart is
                    // stamped again, so step 1's 3000 units count from here.
                    if(t>2000){
                        engine.step++;
                        setPos(engine.player.stats,33,31);
                        engine.setCamera(engine.screenX(engine.player.stats.x,engine.player.stats.y)-engine.spriteW/2,engine.screenY(engine.player.stats.x,engine.player.stats.y)-engine.spriteH/2);
                        engine.stepStart=engine.now;
                        engine.setMoving(engine.player.stats,false);
                    }
                    return 1;
                case 1:
                    // On the -1 path this counts from step 0's restamp, so that path takes more
                    // than 5000 units in all. Otherwise it counts from the setup stamp.
                    if(t>3000){
                        engine.step++;
                        // The player reappears one column right of marker 157.
                        setPos(engine.player.stats,engine.markers[157].x+1,engine.markers[157].y);
                        engine.refreshTrain();
                        engine.player.stats.enabled=true;
                        engine.setMoving(engine.player.stats,true);
                    }
                    return 1;
                // Step 2 ends the scene on the call after the player reappears.
                case 2:
                    advanceOrReset(true);return 1;
                }
            }
        }
        // Stage 440 has three outcomes from setup. If trigger 0 of marker 158 is active, a message
        // is shown whose text depends on whether the player is playerPack, and step 0 waits on it.
        // If radioState is negative or 2, the scene ends at once. Otherwise step 1 runs a timed
        // crossing like stage 430's.
        case 440:{
            switch(engine.subState){
            default:
                break;
            case 0:
                // Both message branches set step 0 and move to subState 1; they differ only in the
                // text chosen.
                if(engine.markers[158].triggers[0].active){
                    if(engine.player==engine.playerPack){
                        engine.showMessage(GameCanvas.dialogLayer,engine.player.stats.speaker,engine.localize(GameText.wiresUnknownMessage),0);
                        advanceOrReset(false);engine.step=0;
                        break;
                    }else{
                        engine.showMessage(GameCanvas.dialogLayer,engine.player.stats.speaker,engine.localize(GameText.fixWiresMessage),0);
                        advanceOrReset(false);engine.step=0;
                        break;
                    }
                }else if(engine.radioState<0||engine.radioState==2){
                    // 2 is the value this stage sets from 0, and -1 is reached once both 430 and
                    // 440 have changed radioState. In either case the stage ends without the
                    // crossing.
                    advanceOrReset(true);break;
                }else{
                    engine.step=1;
                    advanceOrReset(false);break;
                }
            // Each branch of setup ends in break, which leaves the subState switch for the shared
            // return 1 at the end of this case.
            case 1:{
                switch(engine.step){
                default:
                    return 1;
                case 0:
                    // Once inputCode is no longer 131, disable(158,0) runs only if the player is
                    // partnerPack, and the scene then ends.
                    if(engine.inputCode!=131){
                        if(engine.player==engine.partnerPack){
                            engine.disable(158,0);
                        }
                        advanceOrReset(true);
                    }
                    break;
                case 1:
                    // Same radio update as stage 430, with the other pair of values: 0 becomes 2,
                    // and 1 becomes -1 with the keycard spawn.
                    if(engine.radioState==0){
                        engine.radioState=2;
                    }else if(engine.radioState==1){
                        engine.radioState=-1;
                        engine.keycard=engine.spawnActor(10,33,32,7);
                    }
                    if(engine.radioState==-1){engine.resetRadio();}
                    engine.refreshPlayer();
                    engine.clearSelection();
                    // The player is parked hidden at (33,32), the keycard's spawn cell, and the
                    // camera is set there.
                    setPos(engine.player.stats,33,32);
                    engine.refreshTrain();
                    engine.player.stats.enabled=false;
                    engine.setMoving(engine.player.stats,true);
                    engine.setCamera(engine.screenX(engine.player.stats.x,engine.player.stats.y)-engine.spriteW/2,engine.screenY(engine.player.stats.x,engine.player.stats.y)-engine.spriteH/2);
                    // step and stepStart advance together, so step 2's 3000-unit wait counts from
                    // this call.
                    engine.step++;
                    engine.stepStart=engine.now;
                    break;
                case 2:
                    if(t>3000){
                        engine.step++;
                        // The player reappears on marker 158's own cell, where stage 430 uses the
                        // column to the right of its marker.
                        setPos(engine.player.stats,engine.markers[158].x,engine.markers[158].y);
                        engine.refreshTrain();
                        engine.player.stats.enabled=true;
                        engine.setMoving(engine.player.stats,true);
                    }
                    break;
                // Step 3 ends the scene on the call after the player is back and enabled.
                case 3:
                    advanceOrReset(true);
                    break;
                }
                break;
            }
            }
            return 1;
        }
        // Stage 460 follows the pattern of 400. The player goes to (21,31), or one column left to
        // (20,31) when the partner with variant 1 stands on (21,30). It uses anim 3 instead of 7.
        case 460:{
            switch(engine.subState){
            default:
                return 1;
            case 0:
                advanceOrReset(false);
                return 1;
            case 1:
                if(isAt(engine.partner.stats,21,30)&&engine.partner.variant==1){
                    setPos(engine.player.stats,20,31);
                }else{
                    setPos(engine.player.stats,21,31);
                }
                engine.setCamera(engine.screenX(21,30)-engine.spriteW/2,engine.screenY(21,30)-engine.spriteH/2);
                engine.setAnim(engine.player.stats,3);
                engine.setState(engine.player.stats,1);
                advanceOrReset(true);
                engine.refreshTrain();return 1;
            }
        }
        // Stage 470 follows the same pattern around (41,34) for the partner and (41,35) or (40,35)
        // for the player. It also marks the player moving before the camera is set.
        case 470:{
            switch(engine.subState){
            default:
                return 1;
            case 0:
                advanceOrReset(false);
                return 1;
            case 1:
                if(isAt(engine.partner.stats,41,34)&&engine.partner.variant==1){
                    setPos(engine.player.stats,40,35);
                }else{
                    setPos(engine.player.stats,41,35);
                }
                engine.setMoving(engine.player.stats,true);
                engine.setCamera(engine.screenX(41,34)-engine.spriteW/2,engine.screenY(41,34)-engine.spriteH/2);
                engine.setAnim(engine.player.stats,3);
                engine.setState(engine.player.stats,1);
                advanceOrReset(true);
                engine.refreshTrain();return 1;
            }
        }
        // Stage 480 is the longest script. Setup checks, in order: marker 291's open flag,
        // gateState 2, and items 11 and 10, each owned by either pack. Any failed check shows a
        // message and ends the scene. On success it picks a first step from where the partner
        // stands. The steps then walk the partner to a meeting cell, run a countdown, move both
        // actors, swap pieces and raise rows through showRowPieces before ending.
        case 480:{
            switch(engine.subState){
            default:
                return 1;
            case 0:
            {
                // Each failed check ends the scene in the same call, so subState never reaches 1
                // in these cases.
                if(!engine.markers[291].open){
                    engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.doorsLockedMessage),0);
                    advanceOrReset(true);return 1;
                }else if(engine.gateState!=2){
                    engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.findSherryMessage),0);
                    advanceOrReset(true);return 1;
                }else if((engine.playerPack.items[11].owned||engine.partnerPack.items[11].owned)&&
                (engine.playerPack.items[10].owned||engine.partnerPack.items[10].owned)){
                    // A partner with another variant, or in another zone, starts at step 5. After
                    // the message that step jumps to step 8, which places the partner directly
                    // instead of walking it.
                    if(engine.player.variant!=engine.partner.variant||engine.zoneOf(engine.player.stats)!=engine.zoneOf(engine.partner.stats)){
                        engine.step=5;
                        engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.foundTrainRadioMessage),0);
                    }else if(engine.partner.stats.x>=39&&engine.partner.stats.y>=30||engine.partner.stats.x>=37&&engine.partner.stats.y>=34){
                        // The test above groups as (x>=39 and y>=30) or (x>=37 and y>=34). A
                        // partner at (40,31) matches through the first pair and one at (38,35)
                        // through the second. Step 0 then walks the partner to (41,34).
                        engine.step=0;
                        engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.foundTrainRadioMessage),0);
                    }else if(engine.partner.stats.x<=22){
                        // A partner in column 22 or less starts at step 1 and walks to (21,30).
                        engine.step=1;
                        engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.foundTrainRadioMessage),0);
                    }else{
                        // A partner in the block x<=34, y<=21 goes straight to step 21, which
                        // skips the partner walk and the countdown but keeps the swaps and the
                        // rows.
                        if(engine.partner.stats.x<=34&&engine.partner.stats.y<=21){
                            engine.step=21;
                            // region stays as it is only when the player is on (33,15) or (33,16)
                            // and the partner is on one of those two cells as well. For example,
                            // player on (33,16) and partner on (33,15) means no toggle; player
                            // anywhere else means a toggle.
                            if(isAt(engine.player.stats,33,16)||isAt(engine.player.stats,33,15)){
                                if(!isAt(engine.partner.stats,33,16)&&!isAt(engine.partner.stats,33,15)){
                                    engine.setRegion(engine.region==1? 2:1);
                                }
                            }else{
                                engine.setRegion(engine.region==1? 2:1);
                            }
                        }else{
                            // Any other partner position starts at step 10, which walks the
                            // partner from where it stands to (35,27). Neither this path nor the
                            // step-21 path shows a message.
                            engine.step=10;
                        }
                    }
                }else{
                    engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.missingSomethingMessage),0);
                    advanceOrReset(true);return 1;
                }
                // Only successful setups reach this line, and subState moves to 1.
                advanceOrReset(false);break;
            }
            case 1:
            switch(engine.step){
            default:
                break;
            // Steps 0 and 1 each wait until inputCode is no longer 131, then freeze the partner
            // and walk it to (41,34) or (21,30), the cells stages 470 and 460 test for the
            // partner.
            case 0:
                if(engine.inputCode==131)break;
                engine.partner.frozen=true;
                engine.placeActor(engine.partner.stats,41,34);
                engine.setMoving(engine.partner.stats,true);
                engine.step=2;
                break;
            case 1:
                if(engine.inputCode==131)break;
                engine.partner.frozen=true;
                engine.placeActor(engine.partner.stats,21,30);
                engine.setMoving(engine.partner.stats,true);
                engine.step=2;
                break;
            case 2:
                // Step 2 sets the partner moving on every call until it arrives. Then it hides the
                // partner and stamps stepStart for step 3's 500-unit wait.
                engine.setMoving(engine.partner.stats,true);
                // targetX and targetY both being -1 is used as "arrived" for a placeActor walk.
                if(engine.partner.stats.targetX==-1&&engine.partner.stats.targetY==-1){
                    engine.partner.stats.enabled=false;
                    engine.stepStart=engine.now;
                    engine.step++;
                }
                break;
            case 3:
                if(t>500){
                    engine.step=8;
                }
                break;
            // Step 5 waits on input like steps 0 and 1, but skips the walk entirely.
            case 5:
                if(engine.inputCode==131)break;
                engine.step=8;
                break;
            // Every path except the one starting at step 21 reaches this point. The partner
            // becomes variant 1 and reappears at (33,35).
            case 8:
                engine.partner.variant=1;
                engine.partner.stats.enabled=true;
                setPos(engine.partner.stats,33,35);
                engine.setMoving(engine.partner.stats,true);
                engine.step=10;
                break;
            // Step 10 walks the partner to (35,27), the same cell stage 490 sends the player to.
            case 10:
                engine.partner.frozen=true;
                engine.placeActor(engine.partner.stats,35,27);
                engine.setMoving(engine.partner.stats,true);engine.step++;
                break;
            // When the partner arrives, region toggles and the short countdown starts.
            case 11:
                engine.setMoving(engine.partner.stats,true);
                if(engine.partner.stats.targetX==-1&&engine.partner.stats.targetY==-1){
                    engine.setRegion(engine.region==1? 2:1);
                    startCountdown();engine.step++;
                }
                break;
            // When the countdown ends, the player is put on (32,22) and enabled, and stepStart is
            // stamped.
            case 12:
                if(tickCountdown()){
                    setPos(engine.player.stats,32,22);
                    engine.player.stats.enabled=true;
                    engine.stepStart=engine.now;
                    engine.step=20;
                    // tickCountdown has just cleared countdownOn, and this sets it true again.
                    // Step 20 clears it once the player's speed and attack are both 0.
                    engine.countdownOn=true;
                    engine.setState(engine.player.stats,1);
                }
                break;
            case 20:
                if(engine.player.stats.speed==0&&engine.player.stats.attack==0){
                    engine.countdownOn=false;
                    engine.step++;
                }
                break;
            // Step 21 walks the player to column 33, on whichever of rows 15 and 16 the partner is
            // not on: partner y 16 gives (33,15), and any other y gives (33,16).
            case 21:
                engine.placeActor(engine.player.stats,33,engine.partner.stats.y==16? 15:16);
                engine.player.frozen=false;
                engine.step++;
                break;
            // The step waits until placeActor's target is cleared, then turns the player with anim
            // 5 and starts a 500-unit wait.
            case 22:
                if(engine.player.stats.targetX!=-1||engine.player.stats.targetY!=-1){
                    break;
                }
                engine.setAnim(engine.player.stats,5);
                engine.stepStart=engine.now;
                engine.step++;
                break;
            // Steps 23 to 25 swap 294 with 292 and 295 with 293, shift both actors one column left
            // while hidden, then swap the pairs again with the arguments reversed. Each stage of
            // this waits more than 500 units.
            case 23:
                if(t>500){
                    engine.swap(294,292);
                    engine.swap(295,293);
                    engine.stepStart=engine.now;
                    engine.step++;
                }
                break;
            case 24:
                if(t>500){
                    // x is the column, so this moves each actor one cell left while hidden.
                    engine.partner.stats.x--;engine.partner.stats.enabled=false;
                    engine.player.stats.x--;engine.player.stats.enabled=false;
                    engine.stepStart=engine.now;
                    engine.step++;
                }
                break;
            case 25:
                if(t<=500)break;
                engine.swap(292,294);
                engine.swap(293,295);
                engine.stepStart=engine.now;
                // Besides the second swap, step 25 sets waitMs to 1000 and both tension and
                // alertLevel to 1 before the rows begin.
                engine.waitMs=1000;
                engine.tension=1;
                engine.alertLevel=1;
                engine.step++;
            break;
            // Steps 26 to 33 call showRowPieces at column 30 for rows 17 down to 10. The gap
            // before each call shrinks: 800, 700, 550, 400, 250, 100, 50, 50. Each step restamps
            // stepStart, so the gaps add up to more than 2900 units, and step 34 waits another 50.
            case 26:
                if(t<=800)break;
                showRowPieces(30,17);
                engine.step++;engine.stepStart=engine.now;
            break;
            case 27:
                if(t<=700)break;
                showRowPieces(30,16);
                engine.step++;engine.stepStart=engine.now;
            break;
            case 28:
                if(t<=550)break;
                showRowPieces(30,15);
                engine.step++;engine.stepStart=engine.now;
            break;
            case 29:
                if(t<=400)break;
                showRowPieces(30,14);
                engine.step++;engine.stepStart=engine.now;
            break;
            case 30:
                if(t<=250)break;
                showRowPieces(30,13);
                engine.step++;engine.stepStart=engine.now;
            break;
            case 31:
                if(t<=100)break;
                showRowPieces(30,12);
                engine.step++;engine.stepStart=engine.now;
            break;
            case 32:
                if(t<=50)break;
                showRowPieces(30,11);
                engine.step++;engine.stepStart=engine.now;
            break;
            case 33:
                if(t<=50)break;
                showRowPieces(30,10);
                engine.step++;engine.stepStart=engine.now;
            break;
            // Step 34 ends the stage. advanceOrReset(true) runs first, but every write after it
            // still applies in the same call: region toggled, player on (37,31), partner on
            // (37,33) with variant 2, layer 2 shown, and both actors hidden.
            case 34:
                if(t<=50)break;
                advanceOrReset(true);
                engine.setRegion(engine.region==1? 2:1);
                setPos(engine.player.stats,37,31);
                setPos(engine.partner.stats,37,33);
                engine.partner.variant=2;
                engine.showLayer(2,true);
                engine.player.stats.enabled=false;
                engine.partner.stats.enabled=false;
            break;
            }
            }
            return 1;
            }
            // Stage 490 sends the player to (35,27) and runs the short countdown there. It ends at
            // once if the partner with variant 1 already stands on (32,21), or if the path search
            // from the player's cell leaves engine.path null.
            case 490:
                
            switch(engine.subState){
            default:
                return 1;
            case 0:
                // The partner check comes before any path search, so in that case no walk or
                // countdown happens.
                if(isAt(engine.partner.stats,32,21)&&engine.partner.variant==1){
                    advanceOrReset(true);
                    return 1;
                }
                if(isAt(engine.partner.stats,32,21)&&engine.partner.variant==1){
                    advanceOrReset(true);
                    return 1;
                }
                // A player already on (35,27) starts the countdown during setup and uses step 1.
                // Otherwise the walk starts and step 0 watches it.
                if(!isAt(engine.player.stats,35,27)){
                    engine.clearPath();
                    engine.findPath(engine.player.stats.x,engine.player.stats.y,35,27);
                    // clearPath is called before each findPath; a null engine.path after the
                    // search ends the scene without a walk.
                    if(engine.path==null){
                        advanceOrReset(true);
                        return 1;
                    }
                    engine.placeActor(engine.player.stats,35,27);
                    engine.step=0;
                }
                else{
                    startCountdown();
                    engine.step=1;
                }
                advanceOrReset(false);
                return 1;
            case 1:
                switch(engine.step){
                default:
                    break;
                case 0:
                    // Step 0 plans again whenever the player is idle but not on the cell, so a
                    // walk that stops early is restarted. A null path this time also puts the
                    // player in state 0 before ending.
                    if(!engine.isBusy(engine.player.stats)&&!isAt(engine.player.stats,35,27)){
                        engine.clearPath();
                        engine.findPath(engine.player.stats.x,engine.player.stats.y,35,27);
                        if(engine.path==null){
                            engine.setState(engine.player.stats,0);
                            advanceOrReset(true);
                            return 1;
                        }
                        engine.placeActor(engine.player.stats,35,27);
                    }
                    // Both checks run on the same call, so a walk that has just finished starts
                    // the countdown on that call.
                    if(!engine.isBusy(engine.player.stats)&&isAt(engine.player.stats,35,27)){
                        startCountdown();engine.step++;
                    } 
                    break;
                case 1:
                    // When the countdown ends the player is put on (32,22) and stopped, and
                    // countdownOn is set again. Step 9 then waits for the player to be idle before
                    // clearing it and ending.
                    if(tickCountdown()){
                        setPos(engine.player.stats,32,22);
                        engine.setMoving(engine.player.stats,false);
                        engine.stepStart=engine.now;
                        engine.step=9;
                        engine.countdownOn=true;
                        engine.setState(engine.player.stats,1);
                    }
                    break;
                case 9:
                    if(!engine.isBusy(engine.player.stats)){
                        engine.countdownOn=false;
                        advanceOrReset(true);
                    }
                    break;
                }
                return 1;
            }
            // Stage 500 mirrors 490 with the cells swapped. It walks the player to (32,21) and
            // ends early if the partner with variant 1 is on (35,27). It uses the late countdown
            // (counter 13 to 20) and afterwards puts the player on (35,27).
            case 500:
            {
                switch(engine.subState){
                default:
                    return 1;
                case 0:
                    if(isAt(engine.partner.stats,35,27)&&engine.partner.variant==1){
                        advanceOrReset(true);
                        return 1;
                    }
                    if(isAt(engine.partner.stats,35,27)&&engine.partner.variant==1){
                        advanceOrReset(true);
                        return 1;
                    }
                    if(!isAt(engine.player.stats,32,21)){
                        engine.clearPath();
                        engine.findPath(engine.player.stats.x,engine.player.stats.y,32,21);
                        if(engine.path==null){
                            advanceOrReset(true);
                            return 1;
                        }
                        engine.placeActor(engine.player.stats,32,21);
                        engine.step=0;
                    }
                    else{
                        startLateCountdown();
                        engine.step=1;
                    }
                    advanceOrReset(false);
                    return 1;
                case 1:
                    switch(engine.step){
                    default:
                        break;
                    case 0:
                        if(!engine.isBusy(engine.player.stats)&&!isAt(engine.player.stats,32,21)){
                            engine.clearPath();
                            engine.findPath(engine.player.stats.x,engine.player.stats.y,32,21);
                            if(engine.path==null){
                                engine.setState(engine.player.stats,0);
                                advanceOrReset(true);
                                return 1;
                            }
                            engine.placeActor(engine.player.stats,32,21);
                        }
                        if(!engine.isBusy(engine.player.stats)&&isAt(engine.player.stats,32,21)){
                            startLateCountdown();
                            engine.step=1;
                        } 
                        break;
                    case 1:
                        // That is seven rises of more than 100 units each. Step 5 then waits more
                        // than 2000 units from the stamp below before ending.
                        if(tickLongCountdown()){
                            setPos(engine.player.stats,35,27);
                            engine.player.stats.enabled=true;
                            engine.setMoving(engine.player.stats,false);
                            engine.stepStart=engine.now;
                            engine.step=5;
                            engine.setState(engine.player.stats,1);
                        }
                        break;
                    case 5:
                        if(t>2000){
                            advanceOrReset(true);
                        }
                        break;
                    }
                    return 1;
                }
            }
            // Stage 510 plays cue 3 and sets waitMs to 2000, then turns the alarm on after more
            // than 2000 units. stepStart is stamped in setup, so the wait counts from the cue.
            case 510:
                switch(engine.subState){
                default:
                    break;
                case 0:
                    engine.playCue(3);
                    engine.waitMs=2000;
                    engine.stepStart=engine.now;
                    advanceOrReset(false);
                    break;
                case 1:
                    if(t>2000){
                        engine.setAlarm(true);
                        advanceOrReset(true);
                    }
                    break;
                }
                return 1;
            // Stage 540 is a scripted dialogue with actor moves. Setup enables 31, sets counter to
            // 45 and step to 0. Most steps show one message and move on once inputCode is no
            // longer 131. Some wait on time, on an actor arriving at a cell, or on the subState 3
            // branch at the end of this case.
            case 540:{
            switch(engine.subState){
            default:
                return 1;
            case 0:
                engine.step=0;
                engine.enable(31);
                engine.counter=45;
                advanceOrReset(false);
                return 1;
            case 1:
            switch(engine.step){
            default:
                break;
            case 0:
                // Step 0 waits until the player is not busy, then sets flow 1 and shows the first
                // line with speaker 5.
                if(engine.isBusy(engine.player.stats))break;
                engine.setFlow((byte)1);
                engine.showMessage(GameCanvas.dialogLayer,5,engine.localize(GameText.madeItThisFarMessage),0);
                engine.step++;
                break;
            case 1:
                if(engine.inputCode==131)break;
                // The player gets poisonTimer 127, state 11 and anim 5, the same three settings
                // stage 630 applies.
                engine.player.stats.poisonTimer=127;
                engine.setState(engine.player.stats,11);
                engine.setAnim(engine.player.stats,5);
                engine.showMessage(GameCanvas.dialogLayer,5,engine.localize(GameText.notLettingLeaveMessage),0);
                engine.step++;
                break;
            // Steps 2 to 12 each wait for inputCode to leave 131 and then show the next line with
            // speaker 5 or 2. Steps 6 and 9 also set the player to state 0 and change its anim.
            case 2:
                if(engine.inputCode==131)break;
                engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.calmDownChiefMessage),0);
                engine.step++;
                break;
            case 3:
                if(engine.inputCode==131)break;
                engine.showMessage(GameCanvas.dialogLayer,5,engine.localize(GameText.shutUpMessage),0);
                engine.step++;
                break;
            case 4:
                if(engine.inputCode==131)break;
                engine.showMessage(GameCanvas.dialogLayer,5,engine.localize(GameText.couldntUnderstandMessage),0);
                engine.step++;
                break;
            case 5:
                if(engine.inputCode==131)break;
                engine.showMessage(GameCanvas.dialogLayer,5,engine.localize(GameText.howCouldTheyMessage),0);
                engine.step++;
                break;
            case 6:
                if(engine.inputCode==131)break;
                engine.setState(engine.player.stats,0);
                engine.setAnim(engine.player.stats,5);
                engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.trueWorkingUmbrellaMessage),0);
                engine.step++;
                break;
            case 7:
                if(engine.inputCode==131)break;
                engine.showMessage(GameCanvas.dialogLayer,5,engine.localize(GameText.agentBioWeaponMessage),0);
                engine.step++;
                break;
            case 8:
                if(engine.inputCode==131)break;
                engine.showMessage(GameCanvas.dialogLayer,5,engine.localize(GameText.birkinGeniusMessage),0);
                engine.step++;
                break;
            case 9:
                if(engine.inputCode==131)break;
                engine.setState(engine.player.stats,0);
                engine.setAnim(engine.player.stats,7);
                engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.williamBirkinQuestion),0);
                engine.step++;
                break;
            case 10:
                if(engine.inputCode==131)break;
                engine.showMessage(GameCanvas.dialogLayer,5,engine.localize(GameText.seenLittleGirlMessage),0);
                engine.step++;
                break;
            case 11:
                if(engine.inputCode==131)break;
                engine.showMessage(GameCanvas.dialogLayer,5,engine.localize(GameText.monsterProductMessage),0);
                engine.step++;
                break;
            case 12:
                if(engine.inputCode==131)break;
                engine.showMessage(GameCanvas.dialogLayer,5,engine.localize(GameText.coverTracksMessage),0);
                engine.step++;
                break;
            // Step 13 sets waitMs to 2000 and stamps stepStart. Step 14 shows its line once more
            // than 1200 units have passed from that stamp.
            case 13:
                if(engine.inputCode==131)break;
                engine.waitMs=2000;
                engine.stepStart=engine.now;
                engine.step++;
                break;
            case 14:
                if(t>1200){
                    engine.showMessage(GameCanvas.dialogLayer,5,engine.localize(GameText.whatTheMessage),0);
                    engine.step++;
                }
                break;
            // Step 15 spawns engine.sherry at (36,9) with arguments 5 and 3 and walks it to
            // (36,7).
            case 15:
                if(engine.inputCode==131)break;
                engine.sherry=engine.spawnActor(5,36,9,3);
                engine.placeActor(engine.sherry,36,7);
                engine.setAnim(engine.player.stats,5);
                engine.refreshHud();
                engine.step++;
                break;
            case 16:
                // Cue 31 plays on every call in which the actor is on (36,7), including calls
                // where it is still busy there, so it can play more than once before the step
                // moves on.
                if(isAt(engine.sherry,36,7)){
                    engine.playCue(31);
                }
                if(engine.isBusy(engine.sherry)||!isAt(engine.sherry,36,7))break;
                engine.setFlow((byte)4);
                engine.step++;
                break;
            // Step 17 centres the camera on the actor, stops it, zeros counter and gives it state
            // 5. Steps 18 and 19 wait for its speed to reach 0, and step 18 sets state 5 again.
            case 17:
                engine.setCamera(engine.screenX(engine.sherry.x,engine.sherry.y)-engine.spriteW/2,engine.screenY(engine.sherry.x,engine.sherry.y)-engine.spriteH/2);
                engine.setMoving(engine.sherry,false);
                engine.counter=0;
                engine.setState(engine.sherry,5);
                engine.step++;
                break;
            case 18:
                if(engine.sherry.speed!=0)break;
                engine.setState(engine.sherry,5);
                engine.step++;
                break;
            case 19:
                if(engine.sherry.speed!=0)break;
                engine.setAnim(engine.sherry,1);
                engine.step++;
                engine.stepStart=engine.now;
                break;
            // After more than 500 units the camera returns to the player and step becomes 21 with
            // subState 3. The calls that follow go to the case 3 branch below, which sets subState
            // back to 1 so step 21 can run.
            case 20:
                if(t>500){
                    engine.setCamera(engine.screenX(engine.player.stats.x,engine.player.stats.y)-engine.spriteW/2,engine.screenY(engine.player.stats.x,engine.player.stats.y)-engine.spriteH/2);
                    engine.setMoving(engine.player.stats,false);
                    engine.step++;
                    engine.subState=3;
                    break;
                }
                break;
            // fadeLevel is set to 100 and inputCode to 384. The partner is hidden only when its
            // variant equals activeIndex, and step 23 shows it again under the same test.
            case 21:
                engine.sherry.fadeLevel=100;
                engine.setState(engine.sherry,0);
                if(engine.partner.variant==engine.activeIndex){
                    engine.partner.stats.enabled=false;
                }
                engine.placeActor(engine.player.stats,42,6);
                engine.placeActor(engine.sherry,45,3);
                engine.inputCode=384;
                engine.stepStart=engine.now;
                engine.step++;
                break;
            case 22:
                // Each actor is re-sent to its mark whenever it idles off target. targetX and targetY
                // are cleared first so the arrival test in other stages does not see stale values.
                if(!engine.isBusy(engine.player.stats)&&!isAt(engine.player.stats,42,6)){
                    engine.player.stats.targetX=-1;
                    engine.player.stats.targetY=-1;
                    engine.placeActor(engine.player.stats,42,6);
                }
                if(!engine.isBusy(engine.sherry)&&!isAt(engine.sherry,45,3)){
                    engine.sherry.targetX=-1;
                    engine.sherry.targetY=-1;
                    engine.placeActor(engine.sherry,45,3);
                }
                // Once the player is idle on (42,6), it faces with anim 5 if the actor is left of
                // column 42, and with anim 1 otherwise.
                if(!engine.isBusy(engine.player.stats)&&isAt(engine.player.stats,42,6)){
                    if(engine.sherry.x<42){
                        engine.setAnim(engine.player.stats,5);
                    }else{
                        engine.setAnim(engine.player.stats,1);
                    }
                }
                // The step moves on only when both actors are idle on their own cells in the same
                // call.
                if(engine.isBusy(engine.sherry)||!isAt(engine.sherry,45,3)||engine.isBusy(engine.player.stats)||!isAt(engine.player.stats,42,6))break;
                engine.step++;
                break;
            // Step 23 hides the actor, clears the player's target, sets flow 2 and starts a
            // 2000-unit wait.
            case 23:
                engine.sherry.enabled=false;
                engine.stepStart=engine.now;
                engine.step++;
                engine.player.stats.targetX=-1;
                engine.player.stats.targetY=-1;
                engine.setFlow((byte)2);
                if(engine.partner.variant==engine.activeIndex){
                    engine.partner.stats.enabled=true;
                }
                break;
            // Steps 24, 27 and 30 each choose between two lines depending on whether region is 1.
            case 24:
                if(t>2000){
                    engine.showMessage(GameCanvas.dialogLayer,2,engine.region==1? engine.localize(GameText.stillAliveMessage):engine.localize(GameText.incredibleMessage),0);
                    engine.step++;
                }
                break;
            case 25:
                // There is no break here, so the call falls into step 26 whether or not the block
                // ran, and step 26's arrival check also runs this call.
                if(engine.inputCode!=131){
                    engine.refreshHud();
                    engine.placeActor(engine.player.stats,36,7);
                    engine.step++;
                }
            case 26:
                if(engine.isBusy(engine.player.stats)||!isAt(engine.player.stats,36,7))break;
                engine.setAnim(engine.player.stats,3);
                engine.stepStart=engine.now;
                engine.step++;
                break;
            // Steps 26 to 35 repeat one pattern: walk, wait until idle on the cell, turn, wait on
            // time, then talk. The cells are (36,7), (35,6) and (36,7) again.
            case 27:
                if(t>1000){
                    engine.showMessage(GameCanvas.dialogLayer,2,engine.region==1? engine.localize(GameText.alreadyDeadMessage):engine.localize(GameText.deadMessage),0);
                    engine.step++;
                }
                break;
            case 28:
                if(engine.inputCode==131)break;
                engine.placeActor(engine.player.stats,35,6);
                engine.step++;
                break;
            case 29:
                if(engine.isBusy(engine.player.stats)||!isAt(engine.player.stats,35,6))break;
                engine.setAnim(engine.player.stats,5);
                engine.stepStart=engine.now;
                engine.step++;
                break;
            case 30:
                if(t>1000){
                    engine.showMessage(GameCanvas.dialogLayer,2,engine.region==1? engine.localize(GameText.abandonHopeMessage):engine.localize(GameText.abandonHopeWallMessage),0);
                    engine.step++;
                }
                break;
            case 31:
                if(engine.inputCode==131)break;
                engine.placeActor(engine.player.stats,36,7);
                engine.step++;
                break;
            case 32:
                if(engine.isBusy(engine.player.stats)||!isAt(engine.player.stats,36,7))break;
                engine.setAnim(engine.player.stats,1);
                engine.stepStart=engine.now;
                engine.step++;
                break;
            case 33:
                if(t>500){
                    engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.lookedEverywhereMessage),0);
                    engine.step++;
                }
                break;
            case 34:
                if(engine.inputCode==131)break;
                engine.setAnim(engine.player.stats,3);
                engine.stepStart=engine.now;
                engine.step++;
                break;
            case 35:
                if(t>500){
                    engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.weGotToGoMessage),0);
                    engine.step++;
                }
                break;
            // Step 36 sets the player to state 2. Step 37 then waits until the player is idle on
            // (36,8), a cell that no placeActor in this stage targets.
            case 36:
                if(engine.inputCode==131)break;
                engine.setState(engine.player.stats,2);
                engine.step++;
                break;
            case 37:
                if(engine.isBusy(engine.player.stats)||!isAt(engine.player.stats,36,8))break;
                engine.step++;
                break;
            // Step 38 spawns engine.guard at (36,6) with arguments 8 and 7. Step 39 waits more
            // than 500 units, then sets step 40 and subState 3.
            case 38:
                engine.guard=engine.spawnActor(8,36,6,7);
                engine.stepStart=engine.now;
                engine.refreshHud();
                engine.step++;
                break;
            case 39:
                if(t>500){
                    engine.step++;
                    engine.subState=3;
                    break;
                }
                break;
            case 40:
                engine.cutsceneState=1;
                advanceOrReset(true);
                break;
            }
            return 1;
            // subState 3 holds the step list. For step 21, a fadeLevel below mood-45 is raised to
            // exactly that value, and subState returns to 1 once fadeLevel is at or below mood-45.
            // For example, mood 60 and fadeLevel 10 give 15, and the scene resumes in the same
            // call. The byte cast wraps results outside the byte range.
            case 3:
                switch(engine.step){
                default:
                    return 1;
                case 21:
                    if(engine.sherry.fadeLevel<engine.sherry.mood-45){
                        engine.sherry.fadeLevel=(byte)(engine.sherry.mood-45);
                    }
                    if(engine.sherry.fadeLevel<=engine.sherry.mood-45)engine.subState=1;
                    return 1;
                // For step 40 it waits until the guard's speed is 3 or 4. Step 40 in subState 1
                // then sets cutsceneState to 1 and ends the scene.
                case 40:
                    if(engine.guard.speed!=3&&engine.guard.speed!=4)
                    {
                        return 1;
                    }
                    engine.subState=1;
                    return 1;
                }
            }
            }
            // Stage 550 runs only while bridgeState is 1; otherwise it ends at once. Setup spawns
            // engine.zoomer at (33,35) and walks the player to (33,40). It ends with gateState 1
            // and bridgeState 2, whereas stage 480's setup needs gateState 2 to get past its
            // second check.
            case 550:{
            switch(engine.subState){
            default:
                return 1;
            case 0:
                if(engine.bridgeState!=1){
                    advanceOrReset(true);
                    return 1;
                }
                engine.step=0;
                //spawn zoomer
                engine.zoomer=engine.spawnActor(7,33,35,7);
                engine.refreshHud();
                advanceOrReset(false);
                engine.placeActor(engine.player.stats,33,40);
                engine.partnerFollows=false;
                // partnerFollows is decided once, here. It needs the partner's variant to equal
                // activeIndex and the two zones, indexed [x][y], to match. It then gates every
                // partner check in step 1.
                if(engine.partner.variant==engine.activeIndex&&engine.zones[engine.player.stats.x][engine.player.stats.y]==engine.zones[engine.partner.stats.x][engine.partner.stats.y]){
                    engine.partnerFollows=true;
                    engine.placeActor(engine.partner.stats,34,41);
                }
                // Both packs are unfrozen at the end of setup.
                engine.playerPack.frozen=false;
                engine.partnerPack.frozen=false;
                return 1;
            case 1:
                switch(engine.step){
                default:
                    break;
                case 0:
                    // Step 0 holds while the player's y is 42 or more. Once y is under 42 it
                    // enables 297 and 296 and sends the zoomer to (33,37).
                    if(engine.player.stats.y>=42)break;
                    engine.step++;
                    engine.enable(297);
                    engine.enable(296);
                    engine.clearPath();
                    engine.placeActor(engine.zoomer,33,37);
                    break;
                case 1:
                    // Step 1 sends each idle actor back to its cell, gives each arrived actor its
                    // facing anim, and moves on only when the player, the zoomer and, if
                    // following, the partner are all idle on their cells.
                    if(!engine.isBusy(engine.zoomer)&&!isAt(engine.zoomer,33,37)){
                        engine.placeActor(engine.zoomer,33,37);
                    }
                    if(!engine.isBusy(engine.player.stats)&&!isAt(engine.player.stats,33,40)){
                        engine.placeActor(engine.player.stats,33,40);
                    }
                    if(engine.partnerFollows&&!engine.isBusy(engine.partner.stats)&&!isAt(engine.partner.stats,34,41)){
                        engine.placeActor(engine.partner.stats,34,41);
                    }
                    if(!engine.isBusy(engine.player.stats)&&isAt(engine.player.stats,33,40)){
                        engine.setAnim(engine.player.stats,3);
                    }
                    if(!engine.isBusy(engine.zoomer)&&isAt(engine.zoomer,33,37)){
                        engine.setAnim(engine.zoomer,7);
                    }
                    if(engine.partnerFollows&&!engine.isBusy(engine.partner.stats)&&isAt(engine.partner.stats,34,41)){
                        engine.setAnim(engine.partner.stats,3);
                    }
                    if(engine.isBusy(engine.player.stats)||!isAt(engine.player.stats,33,40)||engine.isBusy(engine.zoomer)||!isAt(engine.zoomer,33,37))break;
                    if(engine.partnerFollows&&(engine.isBusy(engine.partner.stats)||!isAt(engine.partner.stats,34,41)))break;
                    
                    //everyone is in place, start cutscene
                    engine.setState(engine.zoomer,8);
                    engine.setAnim(engine.zoomer,7);
                    engine.step++;
                    engine.stepStart=engine.now;
                    engine.setMoving(engine.zoomer,false);
                    break;
                // Steps 2 to 30 show the dialogue. Most wait for inputCode to leave 131, and a few
                // wait on time after a stepStart stamp.
                case 2:
                    if(t>500){
                        engine.step++;
                        engine.showMessage(GameCanvas.dialogLayer,4,engine.localize(GameText.meetingIntroMessage),0);
                    }
                    break;
                // Steps 3 and 4 choose lines by the player's speaker. With speaker 1, step 4's
                // reply uses speaker 1; otherwise it uses speaker 0.
                case 3:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    // speaker 1 selects the alternate dialogue line and speaker.
                    if(engine.player.stats.speaker==1){
                        engine.showMessage(GameCanvas.dialogLayer,4,engine.localize(GameText.copSpyQuestion),0);
                    }else{
                        engine.showMessage(GameCanvas.dialogLayer,4,engine.localize(GameText.identifyYourselfMessage),0);
                    }
                    break;
                case 4:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    if(engine.player.stats.speaker==1){
                        engine.showMessage(GameCanvas.dialogLayer,1,engine.localize(GameText.officerIntroMessage),0);
                    }else{
                        engine.showMessage(GameCanvas.dialogLayer,0,engine.localize(GameText.claireNotSpyMessage),0);
                    }
                    break;
                case 5:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    engine.showMessage(GameCanvas.dialogLayer,4,engine.localize(GameText.annetteNameMessage),0);
                    break;
                case 6:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    engine.showMessage(GameCanvas.dialogLayer,4,engine.localize(GameText.husbandWilliamMessage),0);
                    break;
                case 7:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.whatMessage),0);
                    break;
                case 8:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    engine.showMessage(GameCanvas.dialogLayer,4,engine.localize(GameText.everyoneDeadMessage),0);
                    break;
                case 9:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    engine.showMessage(GameCanvas.dialogLayer,4,engine.localize(GameText.regretJoinMessage),0);
                    break;
                case 10:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.sherryMomQuestion),0);
                    break;
                case 11:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    engine.showMessage(GameCanvas.dialogLayer,4,engine.localize(GameText.howDidYouMessage),0);
                    break;
                case 12:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.dontWorryWanderingMessage),0);
                    break;
                case 13:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    engine.showMessage(GameCanvas.dialogLayer,4,engine.localize(GameText.impossibleMessage),0);
                    break;
                case 14:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.williamQuestion),0);
                    break;
                case 15:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    // The zoomer is set back to state 0 as this line is shown.
                    engine.setState(engine.zoomer,0);
                    engine.showMessage(GameCanvas.dialogLayer,4,engine.localize(GameText.umbrellaFaultMessage),0);
                    break;
                case 16:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    engine.showMessage(GameCanvas.dialogLayer,4,engine.localize(GameText.assassinsMessage),0);
                    break;
                case 17:
                    engine.setAnim(engine.zoomer,1);
                    engine.stepStart=engine.now;
                    engine.step++;
                    break;
                case 18:
                    if(t>1000){
                        engine.step++;
                        engine.showMessage(GameCanvas.dialogLayer,4,engine.localize(GameText.dyingMessage),0);
                    }
                    break;
                case 19:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.injectedGVirusQuestion),0);
                    break;
                case 20:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    engine.showMessage(GameCanvas.dialogLayer,4,engine.localize(GameText.gVirusRevitalizeMessage),0);
                    break;
                // This wait counts from step 17's stamp. Step 18 only passed once that time
                // exceeded 1000, so step 21 passes as soon as it is reached, provided now does not
                // decrease. It does not check inputCode.
                case 21:
                    if(t>1000){
                        engine.step++;
                        engine.showMessage(GameCanvas.dialogLayer,4,engine.localize(GameText.vialsLeakedMessage),0);
                    }
                    break;
                case 22:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.ratsCarriersQuestion),0);
                    break;
                case 23:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    engine.setAnim(engine.zoomer,7);
                    engine.showMessage(GameCanvas.dialogLayer,4,engine.localize(GameText.transformationMessage),0);
                    break;
                case 24:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.ohNoMessage),0);
                    break;
                case 25:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    engine.showMessage(GameCanvas.dialogLayer,4,engine.localize(GameText.embryosMessage),0);
                    break;
                case 26:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.whatTryingSayMessage),0);
                    break;
                // Step 27 stamps stepStart with its message, and step 28 stamps it again after
                // input, so step 29's 1000-unit wait counts from step 28.
                case 27:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    engine.showMessage(GameCanvas.dialogLayer,4,engine.localize(GameText.nonRelatedRejectMessage),0);
                    engine.stepStart=engine.now;
                    break;
                case 28:
                    if(engine.inputCode==131)break;
                    engine.stepStart=engine.now;
                    engine.step++;
                    break;
                case 29:
                    if(t>1000){
                        engine.step++;
                        engine.setAnim(engine.player.stats,1);
                        engine.showMessage(GameCanvas.dialogLayer,6,engine.localize(GameText.distantShriekText),0);
                    }
                    break;
                case 30:
                    if(engine.inputCode==131)break;
                    engine.stepStart=engine.now;
                    engine.step++;
                    break;
                case 31:
                    if(t>1000){
                        engine.step=34;
                        engine.showMessage(GameCanvas.dialogLayer,6,engine.localize(GameText.sherryGoThatWayMessage),0);
                    }
                    break;
                case 32:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    engine.showMessage(GameCanvas.dialogLayer,4,engine.localize(GameText.takeAntidoteMessage),0);
                    break;
                case 33:
                    if(engine.inputCode==131)break;
                    engine.step++;
                    engine.hide(38);
                    break;
                // Step 34 sends the zoomer back to (33,35), its spawn cell. Step 35 waits until it
                // is idle, then hides it, sets the gate and bridge states, ends the scene and
                // clears the player's moving flag.
                case 34:
                    if(engine.inputCode==131)break;
                    engine.placeActor(engine.zoomer,33,35);
                    engine.step++;
                    break;
                case 35:
                    if(engine.isBusy(engine.zoomer))break;
                    engine.step++;
                    engine.zoomer.enabled=false;
                    engine.gateState=1;
                    engine.bridgeState=2;
                    advanceOrReset(true);
                    engine.setMoving(engine.player.stats,false);
                    break;
                }
                return 1;
            }
            }
            // Stage 560 requires the partner with variant 1 to be on (31,45) or (38,45) and to own
            // item 36 or 37. Otherwise it shows a message, and step 0 ends the scene on input.
            case 560:
                switch(engine.subState){
                default:
                    break;
                case 0:
                    if(engine.partner.variant!=1||(!isAt(engine.partner.stats,31,45)&&!isAt(engine.partner.stats,38,45))||(!engine.partner.items[36].owned&&!engine.partner.items[37].owned)){
                        engine.showMessage(GameCanvas.dialogLayer,engine.player.stats.speaker,engine.localize(GameText.keycardMissingMessage),0);
                        engine.step=0;
                    }else{
                        engine.showMessage(GameCanvas.dialogLayer,engine.player.stats.speaker,engine.localize(GameText.radioReadyCardsPrompt),0);
                        engine.step=1;
                    }
                    advanceOrReset(false);
                    break;
                case 1:
                    switch(engine.step){
                    default:
                        break;
                    case 0:
                        if(engine.inputCode!=131)advanceOrReset(true);
                        break;
                    // Steps 1 to 4 show one line from the partner and then three from the player,
                    // each after input.
                    case 1:
                        if(engine.inputCode==131)break;
                        engine.showMessage(GameCanvas.dialogLayer,engine.partner.stats.speaker,engine.localize(GameText.radioReadyMessage),0);
                        engine.step++;
                        break;
                    case 2:
                        if(engine.inputCode==131)break;
                        engine.showMessage(GameCanvas.dialogLayer,engine.player.stats.speaker,engine.localize(GameText.radioCountdown3),0);
                        engine.step++;
                        break;
                    case 3:
                        if(engine.inputCode==131)break;
                        engine.showMessage(GameCanvas.dialogLayer,engine.player.stats.speaker,engine.localize(GameText.radioCountdown2),0);
                        engine.step++;
                        break;
                    case 4:
                        if(engine.inputCode==131)break;
                        engine.showMessage(GameCanvas.dialogLayer,engine.player.stats.speaker,engine.localize(GameText.radioCountdown1),0);
                        engine.step++;
                        break;
                    // Step 5 enables 5 and 6 and calls setItem for items 36 and 37 with 2 and then
                    // 1. Stage 590 passes 1 in its playerPack branch and 2 in its partnerPack
                    // branch.
                    case 5:
                        if(engine.inputCode==131)break;
                        engine.enable(5);
                        engine.enable(6);
                        engine.setItem((byte)36,(byte)2);
                        engine.setItem((byte)36,(byte)1);
                        engine.setItem((byte)37,(byte)2);
                        engine.setItem((byte)37,(byte)1);
                        advanceOrReset(true);
                        break;
                    }
                    break;
                }
                return 1;
            // Stage 570 walks an actor near the keycard cell to (33,34), puts the keycard there,
            // then fires an effect at that actor and pushes it back. "Near" means x 32 to 33 and y
            // 33 to 35, so (33,34) counts and (34,34) does not. The scene ends at once if nobody
            // is near or the keycard's speed is 3 or 4.
            case 570:
            switch(engine.subState){
            default:
                // Unlike every other stage, an unmatched subState here returns 0.
                return 0;
            case 0:
            {
                int playerNear;
                if(engine.player.stats.x>31&&engine.player.stats.x<34&&engine.player.stats.y>32&&engine.player.stats.y<36){
                    playerNear=1;
                }else{
                    playerNear=0;
                }
                int partnerNear;
                if(engine.partner.stats.x>31&&engine.partner.stats.x<34&&engine.partner.stats.y>32&&engine.partner.stats.y<36){
                    partnerNear=1;
                }else{
                    partnerNear=0;
                }
                if(playerNear==0&&partnerNear==0){
                    advanceOrReset(true);
                    return 1;
                }
                // A keycard with speed 3 or 4 ends the scene before any walk. Stage 630 waits for
                // speed 3 on the keycard after setting its state.
                if(engine.keycard.speed==3||engine.keycard.speed==4){
                    advanceOrReset(true);
                    return 1;
                }
                // The player is chosen when both are near. Step 0 tracks the player and step 2 the
                // partner, and each moves to its own closing step, 1 or 3. Only the partner gets
                // setMoving before its walk.
                if(playerNear==1){
                    engine.placeActor(engine.player.stats,33,34);
                    engine.step=0;
                }else{
                    engine.setMoving(engine.partner.stats,true);
                    engine.placeActor(engine.partner.stats,33,34);
                    engine.step=2;
                }
                advanceOrReset(false);
                return 1;
            }
            case 1:
                switch(engine.step){
                default:
                    return 1;
                case 0:
                    // There is no isBusy test here; the step moves on as soon as the player's cell
                    // equals (33,34).
                    if(isAt(engine.player.stats,33,34)){
                        setPos(engine.keycard,33,34);
                        engine.setAnim(engine.keycard,7);
                        engine.step++;
                    }
                    return 1;
                case 2:
                    if(isAt(engine.partner.stats,33,34)){
                        setPos(engine.keycard,33,34);
                        engine.setAnim(engine.keycard,7);
                        engine.step++;
                    }
                    return 1;
                case 1:
                    // fire gets id 0, the actor's cell, 18 and -16. pushBack with -50 is then
                    // applied to the same actor before the scene ends.
                    engine.fire(0,engine.player.stats.x,engine.player.stats.y,18,-16);
                    engine.pushBack(engine.player.stats,-50);
                    advanceOrReset(true);
                    return 1;
                case 3:
                    engine.fire(0,engine.partner.stats.x,engine.partner.stats.y,18,-16);
                    engine.pushBack(engine.partner.stats,-50);
                    advanceOrReset(true);
                    return 1;
                }
            }
            // Stage 580: with a negative radioState it enables 297 and 296, locks doors[doorIndex]
            // and ends. Otherwise it shows a message and, after input, unlocks that same door and
            // ends.
            case 580:
            switch(engine.subState){
            default:
                break;
            case 0:
                if(engine.radioState<0){
                    engine.enable(297);
                    engine.enable(296);
                    engine.doors[engine.doorIndex].locked=true;
                    advanceOrReset(true);return 1;
                }else{
                    engine.showMessage(GameCanvas.dialogLayer,engine.player.stats.speaker,engine.localize(GameText.wheelPressureMessage),0);
                    advanceOrReset(false);
                }
                return 1;
            case 1:
                if(engine.inputCode==131)break;
                engine.doors[engine.doorIndex].locked=false;
                advanceOrReset(true);
                break;
            }
            return 1;
            // Stage 590 checks whether one pack owns all of items 19, 20 and 21, testing
            // playerPack first. The message uses speaker 0 or 1 to match, and with neither pack
            // the scene just ends.
            case 590:
                switch(engine.subState){
                default:
                    break;
                case 0:
                    if(engine.playerPack.items[19].owned&&engine.playerPack.items[20].owned&&engine.playerPack.items[21].owned){
                        engine.showMessage(GameCanvas.dialogLayer,0,engine.localize(GameText.molotovMessage),0);
                    }else if(engine.partnerPack.items[19].owned&&engine.partnerPack.items[20].owned&&engine.partnerPack.items[21].owned){
                        engine.showMessage(GameCanvas.dialogLayer,1,engine.localize(GameText.molotovMessage),0);
                    }else{
                        advanceOrReset(true);
                        break;
                    }
                    advanceOrReset(false);engine.step=0;
                    break;
                case 1:
                    if(engine.inputCode==131)break;
                    // The first call with inputCode other than 131 sets step 1 and, for the pack
                    // that still holds all three items, calls setItem for each and setWarp(22),
                    // with 1 for playerPack and 2 for partnerPack. If neither holds them by then,
                    // only the step changes. The next such call ends the scene.
                    if(engine.step==0){
                        engine.step++;
                        if(engine.playerPack.items[19].owned&&engine.playerPack.items[20].owned&&engine.playerPack.items[21].owned){
                            engine.setItem((byte)19,(byte)1);
                            engine.setItem((byte)20,(byte)1);
                            engine.setItem((byte)21,(byte)1);
                            engine.setWarp(22,(byte)1);
                            break;
                        }else if(engine.partnerPack.items[19].owned&&engine.partnerPack.items[20].owned&&engine.partnerPack.items[21].owned){
                            engine.setItem((byte)19,(byte)2);
                            engine.setItem((byte)20,(byte)2);
                            engine.setItem((byte)21,(byte)2);
                            engine.setWarp(22,(byte)2);
                            break;
                        }
                    }else{
                      advanceOrReset(true);
                    }
                    break;
                }
                return 1;
            // Stages 600, 610 and 620 each set one switch, OR one bit into itemFlags (0x01, 0x02
            // or 0x04), save, and end on input. OR keeps the earlier bits, so after 600 and 620
            // the flags hold 0x05.
            case 600:
                if(engine.subState==0){
                    engine.setSwitch((byte)28);
                    engine.itemFlags|=0x01;
                    engine.save();
                    advanceOrReset(false);
                }else if(engine.inputCode!=131){
                    advanceOrReset(true);
                }
                return 1;
            case 610:
                if(engine.subState==0){
                    engine.setSwitch((byte)30);
                    engine.itemFlags|=0x02;
                    engine.save();
                    advanceOrReset(false);
                }else if(engine.inputCode!=131){
                    advanceOrReset(true);
                }
                return 1;
            case 620:
                if(engine.subState==0){
                    engine.setSwitch((byte)29);
                    engine.itemFlags|=0x04;
                    engine.save();
                    advanceOrReset(false);
                }else if(engine.inputCode!=131){
                    advanceOrReset(true);
                }
                return 1;
            // Stage 630 goes on only with a negative radioState, the -1 that whichever of stages
            // 430 and 440 runs second sets, and only if the player owns item 18. Otherwise it
            // ends, with a message in the missing-item case.
            case 630:
                    switch(engine.subState){
                    default:
                        return 1;
                    case 0:
                        if(engine.radioState>-1){
                            advanceOrReset(true);
                            return 1;
                        }
                        // This check reads engine.player.items, while stages 480 and 590 test
                        // playerPack and partnerPack.
                        if(!engine.player.items[18].owned){
                            engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.lightRagMessage),0);
                            advanceOrReset(true);
                            return 1;
                        }
                        engine.step=0;
                        advanceOrReset(false);
                        return 1;
                    case 1:
                        switch(engine.step){
                        default:
                            return 1;
                        case 0:
                            engine.player.stats.poisonTimer=127;
                            engine.setState(engine.player.stats,11);
                            engine.setAnim(engine.player.stats,5);
                            engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.takeThisMessage),0);
                            engine.step++;
                            break;
                        case 1:
                            if(engine.inputCode==131)break;
                            // Step 1 stops the keycard, sets switches 22 and 18, and fires 8 from
                            // the player's cell to the keycard's cell with 5. It stores that cell
                            // in engine.targetX and engine.targetY.
                            engine.setMoving(engine.keycard,false);
                            engine.setSwitch((byte)22);
                            engine.setSwitch((byte)18);
                            
                            engine.fireAt(8,engine.player.stats.x,engine.player.stats.y,engine.keycard.x,engine.keycard.y,(byte)5);
                            engine.targetX=engine.keycard.x;engine.targetY=engine.keycard.y;
                            engine.step++;
                            break;
                        // Step 2 waits until keycards[0].present is false, then gives the keycard
                        // state 3. Step 3 waits for its speed to be 3 before setting the player
                        // moving and starting a 1000-unit wait.
                        case 2:
                            if(engine.keycards[0].present)break;
                            engine.setState(engine.keycard,3);
                            engine.step++;
                            break;
                        case 3:
                            if(engine.keycard.speed!=3)break;
                            engine.setMoving(engine.player.stats,true);
                            engine.stepStart=engine.now;
                            engine.step++;
                            break;
                        // After more than 1000 units the player returns to state 0, 134 and 80 are
                        // enabled, and doors[doorIndex] is locked.
                        case 4:
                            if(t>1000){
                                engine.setState(engine.player.stats,0);
                                engine.enable(134);
                                engine.enable(80);
                                engine.doors[engine.doorIndex].locked=true;
                                advanceOrReset(true);
                            }
                            break;
                        }
                        return 1;
                }
            // Stage 810 finishes in one call. The alarm is turned off only when the player's zone
            // differs from the zone of marker 281's cell and lockdown is 0; enable(3) runs either
            // way.
            case 810:
                if(engine.zones[engine.player.stats.x][engine.player.stats.y]!=engine.zones[engine.markers[281].x][engine.markers[281].y]&&engine.lockdown==0){
                    engine.setAlarm(false);
                }
                engine.enable(3);
                advanceOrReset(true);return 1;
            // Stage 830 picks its message by radioState, above -1 versus -1 or below, and ends on
            // the first call where inputCode is not 131.
            case 830:
                switch(engine.subState){
                default:
                    break;
                case 0:
                    if(engine.radioState>-1){
                        engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.waterDeepMessage),0);
                    }else{
                        engine.showMessage(GameCanvas.dialogLayer,2,engine.localize(GameText.alligatorMessage),0);
                    }
                    advanceOrReset(false);
                    break;
                case 1:
                    if(engine.inputCode==131)break;
                    advanceOrReset(true);
                }
                return 1;
            // Any unlisted stage, 0 included, breaks out to the final return 0.
            default:
                break;
            }
            return 0;
        }

}
