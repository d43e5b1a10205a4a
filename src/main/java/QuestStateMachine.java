/**
 * Scripted scene sequences, advanced one tick at a time by {@link #runStep()}.
 */
public class QuestStateMachine {
    /**
     * Stores the canvas in the static world field, so every instance reads and writes the same
     * game state, and constructing a second instance replaces the canvas seen by all earlier ones.
     * Every method below dereferences world, so an instance must be constructed before
     * startFollowPhase, advanceShortWait, startAltPhase, advanceLongWait or runStep is called.
     */
    public QuestStateMachine(GameCanvas parent) {
        QuestStateMachine.world = parent;
    }

    /** Starts the step counter at 1 with the current actor facing direction 3. */
    void startFollowPhase() {
        // Clears controlled on the current actor and arms transitionActive. The counter and
        // phaseStart written here are the values advanceShortWait reads, so this must run before
        // that method is polled.
        world.setDirection(world.currentActor.stats, 3);
        world.currentActor.controlled = false;
        world.transitionActive = true;
        world.counter = 1;
        world.phaseStart = world.now;
    }

    /** Advances the counter every 100 ms; returns true once it reaches 8. */
    boolean advanceShortWait() {
        // The test is strictly greater than 100 ms, and phaseStart is reset on every increment, so
        // each slice is measured from the tick where the previous one fired. Starting from 1, the
        // counter takes seven increments (2, 3 … 8), so the earliest true comes after a little
        // over 700 ms, and slow ticks stretch that total.
        if (world.now - world.phaseStart > 100L) {
            world.phaseStart = world.now;
            ++world.counter;
            if (world.counter >= 8) {
                // On completion both transitionActive and counter are cleared. A caller that polls
                // again must first restart with startFollowPhase, because from a counter of 0
                // eight more increments would be needed.
                world.transitionActive = false;
                world.counter = 0;
                return true;
            }
        }
        return false;
    }

    /** Starts the step counter at 13 with the current actor facing direction 7. */
    void startAltPhase() {
        // Same setup as startFollowPhase except for facing 7 and a starting counter of 13. With
        // that value advanceLongWait finishes on its first increment.
        world.setDirection(world.currentActor.stats, 7);
        world.currentActor.controlled = false;
        world.transitionActive = true;
        world.counter = 13;
        world.phaseStart = world.now;
    }

    /** Advances the counter every 100 ms; returns true once it reaches 14 (or 20). */
    boolean advanceLongWait() {
        // Started at 13 by startAltPhase, the first increment after more than 100 ms yields 14 and
        // returns true. The >= 20 branch is reached only when the counter was already 14 or more
        // when polling began. For example, 15 ticks through 16 to 20 and returns on the fifth
        // increment, and 14 itself skips the == 14 test and needs six increments.
        if (world.now - world.phaseStart > 100L) {
            world.phaseStart = world.now;
            ++world.counter;
            if (world.counter == 14) {
                world.transitionActive = false;
                world.counter = 0;
                return true;
            }
            if (world.counter >= 20) {
                world.transitionActive = false;
                world.counter = 0;
                return true;
            }
        }
        return false;
    }

  /**
   * Called once per tick. It dispatches on world.stage, then on subPhase, then on step, and keeps
   * all progress in world fields, so each call must see the world the previous call left behind.
   * It returns 0 for an unlisted stage or an unhandled subPhase in most scenes, and 1 while a
   * scene keeps running. It returns 2 on certain setup or finishing paths in stages 30, 50, 60,
   * 120, 220 to 240 and 250 to 330.
   */
  public int runStep() {
    // State machine: switch on current stage to find the right scene script.
    // subPhase 0 = init (first entry), subPhase 1 = step handler, subPhase 3 = alternate handler.
    // step = current sequential action within the scene.
    // elapsed = time since phaseStart, used to measure how long the current phase has lasted.
    int optionGroup = 0; int slot = 0; int option = 0;
    // elapsed is captured once, before any case runs, so a step that resets phaseStart does not
    // change elapsed until the next call. Example: a step sets phaseStart at now=5000 and the next
    // step tests elapsed <= 1000L; it advances on the first later call where now exceeds 6000.
    long elapsed = world.now - world.phaseStart;
    switch (world.stage) {
        case 0: {
            switch (world.subPhase) {
                case 0: {
                    // Sets up the opening party: leon becomes the current actor, claire the
                    // partner, and partyMode becomes 1. Claire is moved to tile (1,0) by
                    // setPosition, which writes only coordinates. step is zeroed before
                    // finishStep(false) so the step handler below begins at case 0.
                    world.setStageMode((byte) 1);
                    world.currentActor = world.leon;
                    world.partner = world.claire;
                    world.partyMode = 1;
                    world.setEnabled(world.currentActor.stats, true);
                    world.showMessage(3, 0, world.lookup(TextId.SCENE0_1), 0);
                    this.setPosition(world.claire.stats, 1, 0);
                    world.step = 0;
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    switch (world.step) {
                        // Case 0 has no break. On the tick where lastKey differs from 131, the
                        // second message is shown and step becomes 1, then control runs into case
                        // 1 with the same lastKey, so finishStep(true) is reached in that same
                        // call. While lastKey is 131, case 0 does nothing and case 1 breaks.
                        case 0: {
                            if (world.lastKey != 131) {
                                world.showMessage(3, 0, world.lookup(TextId.SCENE0_2), 0);
                                ++world.step;
                            }
                        }
                        case 1: {
                            if (world.lastKey == 131) break;
                            world.finishStep(true);
                            break;
                        }
                    }
                    return 1;
                }
                default: {
                    return 0;
                }
            }
        }
        case 10: {
            switch (world.subPhase) {
                case 0: {
                    // Spawns two actors; only the second is kept, as npc, which is put in state 0
                    // and held before leon walks to (27,43). The handler below is a strict chain:
                    // each case either breaks without touching step (waiting) or advances it by
                    // one. Skipping or duplicating an increment therefore stalls the scene or
                    // jumps over a step.
                    world.setStageMode((byte) 2);
                    world.spawnActor(0, 29, 47, 3);
                    world.npc = world.spawnActor(2, 25, 37, 3);
                    world.setState(world.npc, 0);
                    world.npc.held = true;
                    world.walkTo(world.leon.stats, 27, 43);
                    world.step = 0;
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    switch (world.step) {
                        case 0: {
                            // Waiting on both isWalking and the exact tile covers a walk that ends
                            // short: the step advances only once leon is idle on (27,43). The
                            // phaseStart reset makes the 1000 ms pause of case 1 count from
                            // arrival.
                            if (world.isWalking(world.leon.stats) || !this.isAt(world.leon.stats, 27, 43)) break;
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 1: {
                            if (elapsed <= 1000L) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE10_1), 0);
                            break;
                        }
                        case 2: {
                            // Throughout the file, a step that shows a message is followed by a
                            // step that stays while lastKey equals 131 and advances on the first
                            // tick where it differs.
                            if (world.lastKey == 131) break;
                            world.setDirection(world.leon.stats, 1);
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 3: {
                            if (elapsed <= 1000L) break;
                            world.walkTo(world.leon.stats, 25, 40);
                            ++world.step;
                            break;
                        }
                        case 4: {
                            if (world.isWalking(world.leon.stats) || !this.isAt(world.leon.stats, 25, 40)) break;
                            ++world.step;
                            world.setDirection(world.leon.stats, 3);
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE10_2), 0);
                            break;
                        }
                        case 5: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 6: {
                            // After more than 500 ms the npc turns to 7 and another actor is
                            // spawned at (30,47). Claire is then given controlled and speed 127
                            // and walked to (25,42). Case 9 later clears controlled and drops her
                            // speed to 6 once she stands there.
                            if (elapsed <= 500L) break;
                            ++world.step;
                            world.phaseStart = world.now;
                            world.setDirection(world.npc, 7);
                            world.spawnActor(1, 30, 47, 3);
                            world.claire.controlled = true;
                            world.claire.stats.speed = 127;
                            world.walkTo(world.claire.stats, 25, 42);
                            break;
                        }
                        case 7: {
                            if (elapsed <= 1000L) break;
                            ++world.step;
                            // Case 8 advances only once the npc stands on (25,38), with no
                            // isWalking check. If state 1 never brings the npc to that tile, the
                            // scene waits there indefinitely.
                            world.setState(world.npc, 1);
                            break;
                        }
                        case 8: {
                            if (!this.isAt(world.npc, 25, 38)) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE10_3), 0);
                            break;
                        }
                        case 9: {
                            // Claire's arrival is tested only from this step on, after the npc
                            // reached its tile. If she arrived earlier, the step still advances on
                            // the first tick it is reached.
                            if (world.isWalking(world.claire.stats) || !this.isAt(world.claire.stats, 25, 42)) break;
                            world.setDirection(world.claire.stats, 3);
                            world.claire.controlled = false;
                            world.setTransition(1, 2);
                            world.claire.stats.speed = 6;
                            world.setState(world.claire.stats, 9);
                            ++world.step;
                            world.setDirection(world.leon.stats, 7);
                            world.phaseStart = world.now;
                            break;
                        }
                        case 10: {
                            if (elapsed <= 500L) break;
                            // Leon gets speed 127 and state 11 after more than 500 ms, in the same
                            // tick as the next message. Claire was set to speed 6 and state 9 in
                            // case 9.
                            world.setTransition(127, 1);
                            world.leon.stats.speed = 127;
                            world.setState(world.leon.stats, 11);
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE10_4), 0);
                            break;
                        }
                        case 11: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 1, world.lookup(TextId.SCENE10_5), 0);
                            break;
                        }
                        case 12: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            // The effect id is offset by claire's animIndex, so an animIndex of 2
                            // gives effect 23, and it spawns at her current tile. waitTimer is set
                            // to 100 together with the phaseStart reset for the 500 ms pause of
                            // case 13.
                            world.spawnEffect(21 + world.claire.stats.animIndex, world.claire.stats.x, world.claire.stats.y, 0, 0);
                            world.waitTimer = 100;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 13: {
                            if (elapsed <= 500L) break;
                            // Steps 13 to 16 are plain timed steps. Each resets phaseStart as it
                            // advances, so the next pause counts from that tick rather than from
                            // the start of the scene.
                            world.setState(world.npc, 3);
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 14: {
                            if (elapsed <= 1000L) break;
                            world.setState(world.claire.stats, 0);
                            world.setState(world.leon.stats, 0);
                            world.setDirection(world.leon.stats, 3);
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 15: {
                            if (elapsed <= 1000L) break;
                            world.setDirection(world.leon.stats, 7);
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 16: {
                            if (elapsed <= 500L) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE10_6), 0);
                            break;
                        }
                        case 17: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.walkTo(world.claire.stats, 25, 41);
                            break;
                        }
                        case 18: {
                            // Arrival is detected here by claire's targetX and targetY both
                            // reading -1, not by isWalking and isAt. The step waits until both
                            // coordinates are cleared.
                            if (world.claire.stats.targetX != -1 || world.claire.stats.targetY != -1) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE10_7), 0);
                            break;
                        }
                        case 19: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 1, world.lookup(TextId.SCENE10_8), 0);
                            break;
                        }
                        case 20: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 1, world.lookup(TextId.SCENE10_9), 0);
                            break;
                        }
                        case 21: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE10_10), 0);
                            break;
                        }
                        case 22: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 1, world.lookup(TextId.SCENE10_11), 0);
                            break;
                        }
                        case 23: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            // Scene 2 is started with no message of its own. Case 24 then waits on
                            // lastKey in the same way as the dialogue steps before it shows the
                            // next line.
                            world.startScene(2);
                            break;
                        }
                        case 24: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 1, world.lookup(TextId.SCENE10_12), 0);
                            break;
                        }
                        case 25: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 6, world.lookup(TextId.SCENE10_13), 0);
                            break;
                        }
                        case 26: {
                            if (world.lastKey == 131) break;
                            // The final key release ends the scene with finishStep(true). Any
                            // subPhase other than 0 and 1 returns 0.
                            world.finishStep(true);
                            break;
                        }
                    }
                    return 1;
                }
                default: {
                    return 0;
                }
            }
        }
        case 20: {
            // When an escort exists, only it is parked at tile (5,0) and deactivated. Otherwise
            // each of the first 25 inventory entries whose state is 5 is parked and deactivated,
            // so inventory needs at least 25 non-null entries on that path. The stage has no
            // subPhase handling and finishes on its first call.
            if (world.escort != null) {
                this.setPosition(world.escort, 5, 0);
                world.escort.active = false;
            } else {
                for (int i = 0; i < 25; ++i) {
                    if (world.inventory[i].state != 5) continue;
                    this.setPosition(world.inventory[i], 5, 0);
                    world.inventory[i].active = false;
                }
            }
            world.finishStep(true);
            return 1;
        }
        case 30: {
            switch (world.subPhase) {
                case 0: {
                    // Stages 30 and 60 share menuState. From menuState 0, this stage clears option
                    // 7 of group 2, sets options 0 and 3, stores 2 and finishes at once. With any
                    // other menuState it clears 1 and 4, sets 2, 5 and 6, stores 3 and starts
                    // scene 8, then waits in subPhase 1. Example: after stage 60 has left
                    // menuState at 1, this stage takes the second path.
                    world.setMode((byte) 31);
                    if (world.menuState == 0) {
                        world.clearOption(2, 7);
                        world.setOption(2, 0);
                        world.setOption(2, 3);
                        world.menuState = 2;
                        world.finishStep(true);
                        return 2;
                    }
                    world.clearOption(2, 1);
                    world.clearOption(2, 4);
                    world.setOption(2, 2);
                    world.setOption(2, 5);
                    world.setOption(2, 6);
                    world.menuState = 3;
                    world.startScene(8);
                    world.step = 0;
                    world.finishStep(false);
                    return 2;
                }
                case 1: {
                    // Two key releases are needed. The first, with step 0, starts scene 26 and
                    // sets step to 1; the next one, with step non-zero, finishes and returns 2.
                    // Any other subPhase returns 0.
                    if (world.lastKey == 131) break;
                    if (world.step != 0) {
                        world.finishStep(true);
                        return 2;
                    }
                    world.startScene(26);
                    world.step = 1;
                    break;
                }
                default: {
                    return 0;
                }
            }
            return 1;
        }
        case 40: {
            switch (world.subPhase) {
                case 0: {
                    // Once ravenSolved is set, the prompt is skipped and the stage finishes on
                    // entry.
                    if (world.ravenSolved) {
                        world.finishStep(true);
                        return 1;
                    }
                    // The last prompt argument is 5, the same as the number of characters compared
                    // in subPhase 1.
                    world.showPrompt(world.lookup(TextId.CODE_PROMPT), (short) 0, (byte) 5);
                    world.finishStep(false);
                    break;
                }
                case 1: {
                    // The stage stays while lastKey equals 137, then reads the entered text. Only
                    // positions 0 to 4 are compared, so codeInput must hold at least five
                    // characters when this runs, since charAt past the end throws. Characters
                    // after the fifth do not affect the result.
                    if (world.lastKey == 137) break;
                    if (world.codeInput.charAt(0) == 'R' && world.codeInput.charAt(1) == 'A' && world.codeInput.charAt(2) == 'V' && world.codeInput.charAt(3) == 'E' && world.codeInput.charAt(4) == 'N') {
                        // On a match, the occupancy entry at actor 552's tile is set to -1 and
                        // ravenSolved is set, which stops the prompt from reappearing. lockState
                        // drops to 0, flag 552 is disabled and the path is reset. A mismatch only
                        // shows the wrong-code message, and both outcomes finish the stage. An
                        // unhandled subPhase returns 1.
                        world.occupancy[world.actors[552].tileX][world.actors[552].tileY] = -1;
                        world.ravenSolved = true;
                        world.lockState = 0;
                        world.disableFlag(552);
                        world.resetPath();
                    } else {
                        world.showMessage(GameCanvas.dialogBox, 2, world.lookup(TextId.WRONG_CODE), 0);
                    }
                    world.finishStep(true);
                    break;
                }
            }
            return 1;
        }
        case 50: {
            switch (world.subPhase) {
                case 0: {
                    // Paths are cleared before the npc is spawned at (29,30) facing 7, and actors
                    // are refreshed before it is enabled and its message shown. The stage returns
                    // 2 after setup.
                    world.clearPaths();
                    world.npc = world.spawnActor(2, 29, 30, 7);
                    world.refreshActors();
                    world.setEnabled(world.npc, true);
                    world.showMessage(GameCanvas.dialogBox, 2, world.lookup(TextId.SCENE50_1), 0);
                    world.step = 0;
                    world.finishStep(false);
                    return 2;
                }
                case 1: {
                    switch (world.step) {
                        case 0: {
                            // setEnabled on the npc runs on every tick of this step, not once. The
                            // step assigns subPhase 3 directly instead of calling finishStep. Case
                            // 3 then polls the npc's action and ends the stage with 2 only when
                            // that action is 4.
                            world.setEnabled(world.npc, true);
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.setEnabled(world.currentActor.stats, true);
                            world.subPhase = 3;
                            break;
                        }
                    }
                    return 1;
                }
                case 3: {
                    if (world.npc.action == 4) {
                        world.finishStep(true);
                        return 2;
                    }
                    return 1;
                }
                default: {
                    return 0;
                }
            }
        }
        case 60: {
            switch (world.subPhase) {
                case 0: {
                    // Mirror of stage 30 with the option pairs swapped. From menuState 0 it sets
                    // options 1 and 4 and stores 1; otherwise it clears 0 and 3, sets 2, 5 and 6
                    // and stores 3. Example: 30 then 60 leaves group 2 with options 2, 5 and 6
                    // set, and so does 60 then 30.
                    world.setMode((byte) 32);
                    if (world.menuState == 0) {
                        world.clearOption(2, 7);
                        world.setOption(2, 1);
                        world.setOption(2, 4);
                        world.menuState = 1;
                        world.finishStep(true);
                        return 2;
                    }
                    world.clearOption(2, 0);
                    world.clearOption(2, 3);
                    world.setOption(2, 2);
                    world.setOption(2, 5);
                    world.setOption(2, 6);
                    world.menuState = 3;
                    world.startScene(8);
                    world.step = 0;
                    world.finishStep(false);
                    return 2;
                }
                case 1: {
                    // Same two-release pattern as stage 30: scene 26 starts on the first release,
                    // and the stage finishes with 2 on the second.
                    if (world.lastKey == 131) break;
                    if (world.step != 0) {
                        world.finishStep(true);
                        return 2;
                    }
                    world.startScene(26);
                    world.step = 1;
                    break;
                }
                default: {
                    return 0;
                }
            }
            return 1;
        }
        case 70: {
            switch (world.subPhase) {
                case 0: {
                    // Spawns three actors: target at (33,19), and two from spawn id 11 kept as npc
                    // and secondGuard. Step 1 hands control to subPhase 3, which waits for both
                    // guards and then re-enters subPhase 1 at step 3. There is no step 2, so step
                    // 3 is reached only through that branch.
                    world.target = world.spawnActor(3, 33, 19, 1);
                    world.npc = world.spawnActor(11, 37, 21, 7);
                    world.secondGuard = world.spawnActor(11, 24, 19, 1);
                    world.refreshActors();
                    world.step = 0;
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    switch (world.step) {
                        case 0: {
                            // The target is re-enabled on each tick of steps 0 and 1, including
                            // ticks spent waiting for the key.
                            world.setEnabled(world.target, true);
                            world.showMessage(GameCanvas.dialogBox, 3, world.lookup(TextId.SCENE70_1), 0);
                            ++world.step;
                            break;
                        }
                        case 1: {
                            world.setEnabled(world.target, true);
                            if (world.lastKey == 131) break;
                            world.setEnabled(world.currentActor.stats, true);
                            world.subPhase = 3;
                            break;
                        }
                        case 3: {
                            // Places the two party members on (29,29) and (30,29) before the
                            // scripted walk. If leon is current and on (29,29), claire goes to
                            // (30,29); otherwise claire's mode is reset to 0 and she is activated
                            // on (29,29). The claire branch swaps roles and tiles, so in every
                            // case the two end on different tiles.
                            if (world.currentActor == world.leon) {
                                if (this.isAt(world.leon.stats, 29, 29)) {
                                    this.setPosition(world.claire.stats, 30, 29);
                                } else {
                                    world.claire.mode = 0;
                                    world.claire.stats.active = true;
                                    this.setPosition(world.claire.stats, 29, 29);
                                }
                            } else if (this.isAt(world.claire.stats, 30, 29)) {
                                this.setPosition(world.leon.stats, 29, 29);
                            } else {
                                world.leon.mode = 0;
                                world.leon.stats.active = true;
                                this.setPosition(world.leon.stats, 30, 29);
                            }
                            // Both party members get controlled and speed 127 for the scripted
                            // walk. Each is released separately once it stops, claire in steps 4
                            // and 6 to 8 and leon in step 4.
                            world.claire.controlled = true;
                            world.claire.stats.speed = 127;
                            world.leon.controlled = true;
                            world.leon.stats.speed = 127;
                            // Leon walks to whichever of columns 32 and 35 on row 21 is nearer his
                            // current column. Example: from x=33 the distances are 1 and 2, giving
                            // 32; from x=34 they are 2 and 1, giving 35.
                            if (Math.abs(world.leon.stats.x - 32) < Math.abs(world.leon.stats.x - 35)) {
                                world.walkTo(world.leon.stats, 32, 21);
                            } else {
                                world.walkTo(world.leon.stats, 35, 21);
                            }
                            world.walkTo(world.claire.stats, 32, 24);
                            ++world.step;
                            break;
                        }
                        case 4: {
                            // Checked on each tick of step 4. When partyMode is 2, music 1 is set
                            // and 2 is saved in savedMusic, which step 19 restores. Claire's
                            // arrival check repeats in steps 4, 6, 7 and 8 because she may reach
                            // (32,24) during any of them; each time it clears controlled, resets
                            // her state and faces her 1.
                            if (world.partyMode == 2) {
                                world.setMusic(1);
                                world.savedMusic = 2;
                            }
                            if (!world.isWalking(world.claire.stats) && this.isAt(world.claire.stats, 32, 24)) {
                                world.claire.controlled = false;
                                world.setState(world.claire.stats, 0);
                                world.setDirection(world.claire.stats, 1);
                            }
                            // Leon counts as stopped only when isWalking is false and both target
                            // coordinates are -1. Only then does target begin its walk to (39,24)
                            // and the 250 ms pause of step 5 start.
                            if (world.isWalking(world.leon.stats) || world.leon.stats.targetX != -1 || world.leon.stats.targetY != -1) break;
                            world.leon.controlled = false;
                            world.setState(world.leon.stats, 0);
                            world.setDirection(world.leon.stats, 3);
                            world.walkTo(world.target, 39, 24);
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 5: {
                            if (elapsed <= 250L) break;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE70_2), 0);
                            ++world.step;
                            break;
                        }
                        case 6: {
                            if (!world.isWalking(world.claire.stats) && this.isAt(world.claire.stats, 32, 24)) {
                                world.claire.controlled = false;
                                world.setState(world.claire.stats, 0);
                                world.setDirection(world.claire.stats, 1);
                            }
                            if (world.lastKey == 131) break;
                            world.walkTo(world.leon.stats, 33, 19);
                            ++world.step;
                            break;
                        }
                        case 7: {
                            if (!world.isWalking(world.claire.stats) && this.isAt(world.claire.stats, 32, 24)) {
                                world.claire.controlled = false;
                                world.setState(world.claire.stats, 0);
                                world.setDirection(world.claire.stats, 1);
                            }
                            if (world.leon.stats.targetX != -1 || world.leon.stats.targetY != -1) break;
                            // animIndex is written directly, 1 here and 5 in step 9, without going
                            // through setState or setDirection.
                            world.leon.stats.animIndex = 1;
                            ++world.step;
                            break;
                        }
                        case 8: {
                            if (!world.isWalking(world.claire.stats) && this.isAt(world.claire.stats, 32, 24)) {
                                world.claire.controlled = false;
                                world.setState(world.claire.stats, 0);
                                world.setDirection(world.claire.stats, 1);
                            }
                            // Step 8 waits for target's walk to (39,24) to clear its target
                            // coordinates. In the same tick it then sends target on to (51,26) and
                            // leon to (33,24).
                            if (world.target.targetX != -1 || world.target.targetY != -1) break;
                            world.walkTo(world.target, 51, 26);
                            world.walkTo(world.leon.stats, 33, 24);
                            ++world.step;
                            break;
                        }
                        case 9: {
                            if (world.leon.stats.targetX != -1 || world.leon.stats.targetY != -1) break;
                            world.leon.stats.animIndex = 5;
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 10: {
                            if (elapsed <= 500L) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 1, world.lookup(TextId.SCENE70_3), 0);
                            break;
                        }
                        case 11: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.setDirection(world.leon.stats, 1);
                            world.phaseStart = world.now;
                            break;
                        }
                        case 12: {
                            if (elapsed <= 1000L) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE70_4), 0);
                            break;
                        }
                        case 13: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 1, world.lookup(TextId.SCENE70_5), 0);
                            break;
                        }
                        case 14: {
                            // Step 14 has no wait: it puts leon in state 1, and step 15 waits
                            // until he is no longer walking before the next message. Steps 17 and
                            // 18 do the same for claire.
                            world.setState(world.leon.stats, 1);
                            ++world.step;
                            break;
                        }
                        case 15: {
                            if (world.isWalking(world.leon.stats)) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE70_6), 0);
                            break;
                        }
                        case 16: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE70_7), 0);
                            break;
                        }
                        case 17: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.setState(world.claire.stats, 1);
                            break;
                        }
                        case 18: {
                            if (world.isWalking(world.claire.stats)) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 1, world.lookup(TextId.SCENE70_8), 0);
                            break;
                        }
                        case 19: {
                            if (world.lastKey == 131) break;
                            // savedMusic is restored and zeroed, so the value saved in step 4 is
                            // applied only once. Target is deactivated before the stage finishes.
                            if (world.savedMusic != 0) {
                                world.setMusic(world.savedMusic);
                                world.savedMusic = 0;
                            }
                            world.target.active = false;
                            world.finishStep(true);
                            break;
                        }
                    }
                    return 1;
                }
                case 3: {
                    // Both guards must report action 4 in the same tick. setStageMode(2) is
                    // applied before resuming subPhase 1 at step 3.
                    if (world.npc.action == 4 && world.secondGuard.action == 4) {
                        world.setStageMode((byte) 2);
                        world.subPhase = 1;
                        world.step = 3;
                    }
                    return 1;
                }
                default: {
                    return 0;
                }
            }
        }
        case 80: {
            switch (world.subPhase) {
                case 0: {
                    // Flag 528 is disabled and phaseStart is set during init, so the 500 ms pause
                    // of step 0 counts from the start of the scene.
                    world.disableFlag(528);
                    world.step = 0;
                    world.phaseStart = world.now;
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    switch (world.step) {
                        case 0: {
                            if (elapsed <= 500L) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 6, world.lookup(TextId.SCENE80_1), 0);
                            break;
                        }
                        case 1: {
                            if (world.lastKey == 131) break;
                            // The current actor, not leon specifically, is turned to face 1, and
                            // the 1000 ms pause of step 2 starts from the same tick.
                            world.setDirection(world.currentActor.stats, 1);
                            world.phaseStart = world.now;
                            ++world.step;
                            break;
                        }
                        case 2: {
                            if (elapsed <= 1000L) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 2, world.lookup(TextId.SCENE80_2), 0);
                            break;
                        }
                        case 3: {
                            if (world.lastKey == 131) break;
                            world.finishStep(true);
                            break;
                        }
                    }
                    return 1;
                }
                default: {
                    return 0;
                }
            }
        }
        case 90: {
            switch (world.subPhase) {
                case 0: {
                    // Leon is sent toward (64,20) and music 1 is set before the handler starts.
                    world.walkTo(world.leon.stats, 64, 20);
                    world.step = 0;
                    world.setMusic(1);
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    switch (world.step) {
                        case 0: {
                            // Arrival requires hasArrived together with leon's exact coordinates
                            // (64,20).
                            if (!world.hasArrived(world.leon.stats) || world.leon.stats.x != 64 || world.leon.stats.y != 20) break;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE90_1), 0);
                            ++world.step;
                            break;
                        }
                        case 1: {
                            if (world.lastKey == 131) break;
                            world.setDirection(world.leon.stats, 5);
                            world.phaseStart = world.now;
                            ++world.step;
                            break;
                        }
                        case 2: {
                            if (elapsed <= 2000L) break;
                            // After more than 2000 ms the escort is spawned at (58,25), enabled,
                            // faced 1 and put in state 1. From here world.escort is non-null,
                            // which stages 20 and 390 test.
                            world.escort = world.spawnActor(5, 58, 25, 3);
                            world.setEnabled(world.escort, true);
                            world.setDirection(world.escort, 1);
                            world.setState(world.escort, 1);
                            ++world.step;
                            break;
                        }
                        // Steps 3 and 4 share one body, so the escort is put in state 5 twice,
                        // each time only after its action has returned to 0. Step 5 then waits for
                        // a third return to 0. If the escort never reports action 0, the scene
                        // stays on this step.
                        case 3: 
                        case 4: {
                            if (world.escort.action != 0) break;
                            world.setState(world.escort, 5);
                            ++world.step;
                            break;
                        }
                        case 5: {
                            if (world.escort.action != 0) break;
                            world.phaseStart = world.now;
                            ++world.step;
                            break;
                        }
                        case 6: {
                            // The 700 ms and 500 ms pauses of steps 6 and 7 each count from a
                            // phaseStart reset made in the step before.
                            if (elapsed <= 700L) break;
                            world.setDirection(world.escort, 3);
                            world.phaseStart = world.now;
                            ++world.step;
                            break;
                        }
                        case 7: {
                            if (elapsed > 500L) {
                                world.setState(world.escort, 5);
                                ++world.step;
                            }
                            break;
                        }
                        case 8: {
                            if (world.escort.action != 0) break;
                            // Actors are refreshed, leon is disabled, and subPhase 3 is assigned
                            // directly. step becomes 9, which has no case, so subPhase 1 would
                            // idle until subPhase 3 sets step 10.
                            world.refreshActors();
                            world.setEnabled(world.leon.stats, false);
                            world.subPhase = 3;
                            ++world.step;
                            break;
                        }
                        case 10: {
                            // The escort is held while it walks to (57,24). Step 11 releases it on
                            // arrival.
                            world.escort.held = true;
                            world.walkTo(world.escort, 57, 24);
                            ++world.step;
                            break;
                        }
                        case 11: {
                            // Each tick, followPosition is given the escort's coordinates for the
                            // current actor. When both escort target coordinates are -1, the
                            // escort is deactivated, unheld and the stage finishes. Otherwise
                            // state 1 is reapplied whenever its action is not 1.
                            world.followPosition(world.currentActor.stats, world.escort.x, world.escort.y);
                            if (world.escort.targetX == -1 && world.escort.targetY == -1) {
                                world.escort.active = false;
                                world.escort.held = false;
                                world.refreshActors();
                                world.finishStep(true);
                                break;
                            }
                            if (world.escort.action == 1) break;
                            world.setState(world.escort, 1);
                            break;
                        }
                    }
                    return 1;
                }
                case 3: {
                    // Clamps escort.offset so it never stays below baseOffset - 45. Once offset is
                    // at or below that bound, step is set to 10 and finishStep(false) is called.
                    // Example: with a baseOffset of 60 the bound is 15, so an offset of 12 is
                    // raised to 15 and moves on in the same tick.
                    if (world.escort.offset < world.escort.baseOffset - 45) {
                        world.escort.offset = (byte)(world.escort.baseOffset - 45);
                    }
                    if (world.escort.offset <= world.escort.baseOffset - 45) {
                        world.step = 10;
                        world.finishStep(false);
                    }
                    return 1;
                }
                default: {
                    return 0;
                }
            }
        }
        case 100: {
            // Reads the boolean stored in actors[11].parts[1].counter. When it is set, option 1 of
            // group 11 is cleared and scene 47 starts; otherwise a message is shown. Either way
            // the stage finishes on its first call.
            if (world.actors[11].parts[1].counter) {
                world.clearOption(11, 1);
                world.startScene(47);
            } else {
                world.showMessage(GameCanvas.dialogBox, 2, world.lookup(TextId.SCENE100_1), 0);
            }
            world.finishStep(true);
            return 1;
        }
        case 110: {
            switch (world.subPhase) {
                case 0: {
                    // Three checks end the stage before anything spawns. The first is the partner
                    // being active on a tile whose tileIds entry equals that of (53,30); the
                    // others are the current actor not being on (55,27), or parentState not being
                    // 1. Step 15 sets parentState to 2, so a completed run fails the last check on
                    // later entries.
                    if (world.tileIds[world.partner.stats.x][world.partner.stats.y] == world.tileIds[53][30] && world.partner.stats.active) {
                        world.finishStep(true);
                        return 1;
                    }
                    if (!this.isAt(world.currentActor.stats, 55, 27)) {
                        world.finishStep(true);
                        return 1;
                    }
                    if (world.parentState != 1) {
                        world.finishStep(true);
                        return 1;
                    }
                    // Target is spawned at (53,30), put in state 4 and enabled. The current actor
                    // gets controlled and speed 127 and is walked to (53,29).
                    world.target = world.spawnActor(3, 53, 30, 1);
                    world.setState(world.target, 4);
                    world.setEnabled(world.target, true);
                    world.currentActor.controlled = true;
                    world.currentActor.stats.speed = 127;
                    world.walkTo(world.currentActor.stats, 53, 29);
                    world.step = 0;
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    switch (world.step) {
                        case 0: {
                            // On arrival, controlled is cleared and the actor is put in state 11
                            // facing 7 before the 1000 ms pause.
                            if (world.isWalking(world.currentActor.stats) || !this.isAt(world.currentActor.stats, 53, 29)) break;
                            world.currentActor.controlled = false;
                            world.setState(world.currentActor.stats, 11);
                            world.setDirection(world.currentActor.stats, 7);
                            world.phaseStart = world.now;
                            ++world.step;
                            break;
                        }
                        case 1: {
                            if (elapsed <= 1000L) break;
                            world.showMessage(GameCanvas.dialogBox, 2, world.lookup(TextId.SCENE110_1), 0);
                            ++world.step;
                            break;
                        }
                        case 2: {
                            if (world.lastKey == 131) break;
                            world.phaseStart = world.now;
                            ++world.step;
                            break;
                        }
                        case 3: {
                            if (elapsed <= 2000L) break;
                            world.showMessage(GameCanvas.dialogBox, 3, world.lookup(TextId.SCENE110_2), 0);
                            ++world.step;
                            break;
                        }
                        case 4: {
                            if (world.lastKey == 131) break;
                            world.showMessage(GameCanvas.dialogBox, 3, world.lookup(TextId.SCENE110_3), 0);
                            ++world.step;
                            break;
                        }
                        case 5: {
                            if (world.lastKey == 131) break;
                            // The current actor is reset to state 0 and disabled for the 2000 ms
                            // pause and the next two messages. Step 8 returns it to state 11.
                            world.setState(world.currentActor.stats, 0);
                            world.setDirection(world.currentActor.stats, 7);
                            world.setEnabled(world.currentActor.stats, false);
                            world.phaseStart = world.now;
                            ++world.step;
                            break;
                        }
                        case 6: {
                            if (elapsed <= 2000L) break;
                            world.showMessage(GameCanvas.dialogBox, 2, world.lookup(TextId.SCENE110_4), 0);
                            ++world.step;
                            break;
                        }
                        case 7: {
                            if (world.lastKey == 131) break;
                            world.showMessage(GameCanvas.dialogBox, 2, world.lookup(TextId.SCENE110_5), 0);
                            ++world.step;
                            break;
                        }
                        case 8: {
                            if (world.lastKey == 131) break;
                            world.setState(world.currentActor.stats, 11);
                            world.setDirection(world.currentActor.stats, 7);
                            world.target.active = false;
                            // counter is set to 30 here. Steps 9 to 12 each add 1 after more than
                            // 200 ms, giving 31, 32, 33 and 34. Step 13 holds 34 for more than
                            // 1500 ms and then zeroes it.
                            world.counter = 30;
                            world.phaseStart = world.now;
                            ++world.step;
                            break;
                        }
                        case 9: 
                        case 10: 
                        case 11: 
                        case 12: {
                            if (elapsed <= 200L) break;
                            ++world.counter;
                            world.phaseStart = world.now;
                            ++world.step;
                            break;
                        }
                        case 13: {
                            if (elapsed <= 1500L) break;
                            world.counter = 0;
                            world.phaseStart = world.now;
                            ++world.step;
                            break;
                        }
                        case 14: {
                            world.setState(world.currentActor.stats, 0);
                            world.showMessage(GameCanvas.dialogBox, 2, world.lookup(TextId.SCENE110_6), 0);
                            ++world.step;
                            break;
                        }
                        case 15: {
                            if (world.lastKey == 131) break;
                            world.setDirection(world.currentActor.stats, 1);
                            // parentState 2 is what the entry checks test, so this scene does not
                            // replay.
                            world.parentState = 2;
                            world.finishStep(true);
                            break;
                        }
                    }
                    return 1;
                }
                default: {
                    return 0;
                }
            }
        }
        case 120: {
            switch (world.subPhase) {
                case 0: {
                    // finishStep(true) ends the scene, and the return keeps the code below from
                    // replaying it on the same tick.
                    if (world.cutsceneDone) {
                        // finishStep(true) ends the scene, and the return keeps the code below
                        // from replaying it on the same tick.
                        world.finishStep(true);
                        return 1;
                    }
                    // The current actor's timer is zeroed on each entry that passes the
                    // cutsceneDone check. A partner in mode 0 on (29,12) is first walked to
                    // (29,13), and subPhase 1 waits for that. Otherwise the scene values are
                    // written and subPhase 3 is assigned directly.
                    world.currentActor.timer = 0;
                    if (world.partner.mode == 0 && this.isAt(world.partner.stats, 29, 12)) {
                        world.step = 0;
                        world.walkTo(world.partner.stats, 29, 13);
                        world.finishStep(false);
                        return 1;
                    }
                    world.sceneA = 539;
                    world.sceneB = 0;
                    world.sceneC = 0;
                    world.subPhase = 3;
                    return 1;
                }
                case 1: {
                    switch (world.step) {
                        case 0: {
                            // Once the partner stops on (29,13), the same three scene values as
                            // the direct path are written and subPhase 3 takes over.
                            if (world.isWalking(world.partner.stats) || !this.isAt(world.partner.stats, 29, 13)) break;
                            world.sceneA = 539;
                            world.sceneB = 0;
                            world.sceneC = 0;
                            world.subPhase = 3;
                            break;
                        }
                    }
                    return 1;
                }
                case 3: {
                    // sceneC starts at 0 and grows by 1 per call, so the 19th call into subPhase 3
                    // sees 18 and finishes. Flag 539 is then enabled, 74 and 543 disabled, and
                    // cutsceneDone set so that later entries end at once; the stage returns 2.
                    if (world.sceneC >= 18) {
                        world.enableFlag(539);
                        world.disableFlag(74);
                        world.disableFlag(543);
                        world.cutsceneDone = true;
                        world.finishStep(true);
                        return 2;
                    }
                    ++world.sceneC;
                    return 1;
                }
                default: {
                    return 0;
                }
            }
        }
        case 130: {
            switch (world.subPhase) {
                case 0: {
                    // Four checks end the stage at once: the current actor's state is not 0; the
                    // partner is active on a tile with the same tileIds entry as (64,20); the
                    // current actor is on none of (67,18), (58,25) and (58,24); or passState is
                    // not 1. Step 24 sets passState to 2, so the last check stops a repeat.
                    if (world.currentActor.stats.state != 0) {
                        world.finishStep(true);
                        return 1;
                    }
                    if (world.tileIds[world.partner.stats.x][world.partner.stats.y] == world.tileIds[64][20] && world.partner.stats.active) {
                        world.finishStep(true);
                        return 1;
                    }
                    if (!(this.isAt(world.currentActor.stats, 67, 18) || this.isAt(world.currentActor.stats, 58, 25) || this.isAt(world.currentActor.stats, 58, 24))) {
                        world.finishStep(true);
                        return 1;
                    }
                    if (world.passState != 1) {
                        world.finishStep(true);
                        return 1;
                    }
                    world.target = world.spawnActor(3, 64, 21, 5);
                    world.step = 0;
                    world.finishStep(false);
                    // claireLeft is true when the current actor's column is greater than target's,
                    // which was spawned at column 64. In that case an actor is spawned on actor
                    // 552's tile and leon walks two rows below it; otherwise the current actor
                    // walks to (62,23). Every later step branches on claireLeft, so it must not
                    // change during the scene.
                    if (world.currentActor.stats.x > world.target.x) {
                        world.claireLeft = true;
                        world.spawnActor(0, world.actors[552].tileX, world.actors[552].tileY, 7);
                        world.setDirection(world.leon.stats, 7);
                        world.walkTo(world.leon.stats, world.actors[552].tileX, world.actors[552].tileY + 2);
                    } else {
                        world.claireLeft = false;
                        world.walkTo(world.currentActor.stats, 62, 23);
                    }
                    world.setEnabled(world.target, true);
                    return 1;
                }
                case 1: {
                    switch (world.step) {
                        case 0: {
                            // Step 0 waits only on leon's isWalking, in both branches. Target then
                            // faces 1 or 7 according to claireLeft.
                            if (world.isWalking(world.leon.stats)) break;
                            ++world.step;
                            world.phaseStart = world.now;
                            if (world.claireLeft) {
                                world.setDirection(world.target, 1);
                                break;
                            }
                            world.setDirection(world.target, 7);
                            break;
                        }
                        case 1: {
                            if (elapsed <= 1000L) break;
                            if (world.claireLeft) {
                                // After more than 1000 ms, target walks beside leon: one row below
                                // him when claireLeft, one column past him otherwise. Leon turns
                                // toward the side it comes from.
                                world.walkTo(world.target, world.leon.stats.x, world.leon.stats.y + 1);
                                world.setDirection(world.leon.stats, 5);
                            } else {
                                world.walkTo(world.target, world.leon.stats.x + 1, world.leon.stats.y);
                                world.setDirection(world.leon.stats, 3);
                            }
                            ++world.step;
                            break;
                        }
                        case 2: {
                            if (world.claireLeft) {
                                // While target approaches, leon is turned on each tick in which
                                // target has not yet lined up: facing 7 when claireLeft and facing
                                // 1 otherwise. The step advances only when target stands idle on
                                // the tile chosen in step 1.
                                if (world.target.y > world.leon.stats.y - 1) {
                                    world.setDirection(world.leon.stats, 7);
                                }
                                if (!this.isAt(world.target, world.leon.stats.x, world.leon.stats.y + 1) || world.isWalking(world.target)) break;
                                world.setDirection(world.target, 3);
                                ++world.step;
                                world.phaseStart = world.now;
                                break;
                            }
                            if (world.target.x > world.leon.stats.x + 1) {
                                world.setDirection(world.leon.stats, 1);
                            }
                            if (!this.isAt(world.target, world.leon.stats.x + 1, world.leon.stats.y) || world.isWalking(world.target)) break;
                            world.setDirection(world.target, 5);
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 3: {
                            if (elapsed <= 500L) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE130_1), 0);
                            break;
                        }
                        case 4: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 3, world.lookup(TextId.SCENE130_2), 0);
                            break;
                        }
                        case 5: {
                            if (world.lastKey == 131) break;
                            // Leon is enabled in steps 5 and 7. Step 6 starts scene 37, and step 7
                            // still waits for lastKey to differ from 131 before it continues.
                            world.setEnabled(world.leon.stats, true);
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 3, world.lookup(TextId.SCENE130_3), 0);
                            break;
                        }
                        case 6: {
                            if (world.lastKey == 131) break;
                            world.startScene(37);
                            ++world.step;
                            break;
                        }
                        case 7: {
                            if (world.lastKey == 131) break;
                            world.setEnabled(world.leon.stats, true);
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE130_4), 0);
                            break;
                        }
                        case 8: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 9: {
                            if (elapsed <= 1000L) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 3, world.lookup(TextId.SCENE130_5), 0);
                            break;
                        }
                        case 10: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE130_6), 0);
                            break;
                        }
                        case 11: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE130_7), 0);
                            break;
                        }
                        case 12: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            // Target is disabled and walked to (leon.x - 2, leon.y + 2) when
                            // claireLeft, or to (leon.x + 2, leon.y) otherwise. Step 13 waits for
                            // it to stop and turns it according to the same flag.
                            world.setEnabled(world.target, false);
                            if (world.claireLeft) {
                                world.walkTo(world.target, world.leon.stats.x - 2, world.leon.stats.y + 2);
                                break;
                            }
                            world.walkTo(world.target, world.leon.stats.x + 2, world.leon.stats.y);
                            break;
                        }
                        case 13: {
                            if (world.isWalking(world.target)) break;
                            ++world.step;
                            if (world.claireLeft) {
                                world.setDirection(world.target, 5);
                            } else {
                                world.setDirection(world.target, 1);
                            }
                            world.showMessage(GameCanvas.dialogBox, 3, world.lookup(TextId.SCENE130_8), 0);
                            break;
                        }
                        case 14: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE130_9), 0);
                            break;
                        }
                        case 15: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 16: {
                            if (elapsed <= 500L) break;
                            ++world.step;
                            if (world.claireLeft) {
                                // Target turns the opposite way from step 13 after 500 ms, and the
                                // next message follows after another 1000 ms.
                                world.setDirection(world.target, 1);
                            } else {
                                world.setDirection(world.target, 5);
                            }
                            world.phaseStart = world.now;
                            break;
                        }
                        case 17: {
                            if (elapsed <= 1000L) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 3, world.lookup(TextId.SCENE130_10), 0);
                            break;
                        }
                        case 18: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 3, world.lookup(TextId.SCENE130_11), 0);
                            break;
                        }
                        case 19: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 3, world.lookup(TextId.SCENE130_12), 0);
                        }
                        // Step 19 has no break, so the tick that shows message 12 continues here
                        // with the same lastKey. That value already differed from 131, so this
                        // step sends target toward (64,18) in the same call, and step moves from
                        // 19 to 21.
                        case 20: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.walkTo(world.target, 64, 18);
                            break;
                        }
                        case 21: {
                            // While target's row equals leon's, leon is turned, 5 or 1 depending
                            // on claireLeft, and put in state 1. This repeats on each tick that
                            // target stays on that row.
                            if (world.target.y == world.leon.stats.y) {
                                if (world.claireLeft) {
                                    world.setDirection(world.leon.stats, 5);
                                    world.setState(world.leon.stats, 1);
                                } else {
                                    world.setDirection(world.leon.stats, 1);
                                    world.setState(world.leon.stats, 1);
                                }
                            }
                            if (world.isWalking(world.target) || !this.isAt(world.target, 64, 18)) break;
                            ++world.step;
                            world.setDirection(world.target, 3);
                            world.setState(world.target, 5);
                            // doorScene is raised when target stops on (64,18) in state 5, and
                            // lowered in step 22.
                            world.doorScene = true;
                            break;
                        }
                        case 22: {
                            if (!world.isWalking(world.leon.stats)) {
                                world.setDirection(world.leon.stats, 3);
                            }
                            // While target's frame is 2, flag 235 is on and 234 is off. Once
                            // target stands idle on (64,17), the flags are swapped back, the
                            // current actor is disabled and target is deactivated.
                            if (world.target.frame == 2) {
                                world.enableFlag(235);
                                world.disableFlag(234);
                            }
                            if (world.isWalking(world.target) || !this.isAt(world.target, 64, 17)) break;
                            world.doorScene = false;
                            world.enableFlag(234);
                            world.disableFlag(235);
                            world.setEnabled(world.currentActor.stats, false);
                            world.target.active = false;
                            world.phaseStart = world.now;
                            ++world.step;
                            world.setDirection(world.leon.stats, 3);
                            world.setState(world.leon.stats, 1);
                            break;
                        }
                        case 23: {
                            if (elapsed <= 1000L) break;
                            ++world.step;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE130_13), 0);
                            break;
                        }
                        case 24: {
                            if (world.lastKey == 131) break;
                            // passState 2 makes the entry check fail on later calls. passProgress
                            // and the boolean in switchFlags[165] are set in the same tick the
                            // stage finishes.
                            world.passState = 2;
                            world.passProgress = 1;
                            world.switchFlags[165].counter = true;
                            world.finishStep(true);
                            break;
                        }
                    }
                    return 1;
                }
                default: {
                    return 0;
                }
            }
        }
        case 150: {
            switch (world.subPhase) {
                case 0: {
                    // The stage ends when the partner is in mode 0 and either on or heading to
                    // (36,8) or (29,13); heading is read from targetX and targetY. Two further
                    // checks for (28,13) apply only when the current actor is not already on
                    // (29,13).
                    if (this.isAt(world.partner.stats, 36, 8) && world.partner.mode == 0) {
                        world.finishStep(true);
                        return 1;
                    }
                    if (world.partner.stats.targetX == 36 && world.partner.stats.targetY == 8 && world.partner.mode == 0) {
                        world.finishStep(true);
                        return 1;
                    }
                    if (this.isAt(world.partner.stats, 29, 13) && world.partner.mode == 0) {
                        world.finishStep(true);
                        return 1;
                    }
                    if (world.partner.stats.targetX == 29 && world.partner.stats.targetY == 13 && world.partner.mode == 0) {
                        world.finishStep(true);
                        return 1;
                    }
                    if (world.currentActor.stats.x == 29 && world.currentActor.stats.y == 13) {
                        // When the current actor already stands on (29,13), the walk is skipped:
                        // startFollowPhase arms the counter and step jumps straight to 1.
                        // Otherwise the actor walks there, and step 0 waits for arrival before
                        // arming it.
                        this.startFollowPhase();
                        world.step = 1;
                    } else {
                        if (this.isAt(world.partner.stats, 28, 13) && world.partner.mode == 0) {
                            world.finishStep(true);
                            return 1;
                        }
                        if (world.partner.stats.targetX == 28 && world.partner.stats.targetY == 13 && world.partner.mode == 0) {
                            world.finishStep(true);
                            return 1;
                        }
                        world.walkTo(world.currentActor.stats, 29, 13);
                        world.step = 0;
                    }
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    switch (world.step) {
                        case 0: {
                            if (world.isWalking(world.currentActor.stats) || !this.isAt(world.currentActor.stats, 29, 13)) break;
                            this.startFollowPhase();
                            ++world.step;
                            break;
                        }
                        case 1: {
                            // Once advanceShortWait returns true, after seven increments of more
                            // than 100 ms, the actor is placed on (36,9) and activated. The camera
                            // is snapped, then set to the tile's screen position minus half a tile
                            // width and height. step jumps to 9, skipping 2 to 8, for a final wait
                            // of more than 1000 ms.
                            if (!this.advanceShortWait()) break;
                            this.setPosition(world.currentActor.stats, 36, 9);
                            world.currentActor.stats.active = true;
                            world.snapCamera();
                            world.setCamera(world.tileToScreenX(world.currentActor.stats.x, world.currentActor.stats.y) - world.tileW / 2, world.tileToScreenY(world.currentActor.stats.x, world.currentActor.stats.y) - world.tileH / 2);
                            world.setEnabled(world.currentActor.stats, false);
                            world.phaseStart = world.now;
                            world.step = 9;
                            world.setState(world.currentActor.stats, 1);
                            break;
                        }
                        case 9: {
                            if (elapsed <= 1000L) break;
                            world.finishStep(true);
                            break;
                        }
                    }
                    return 1;
                }
                default: {
                    return 0;
                }
            }
        }
        case 160: {
            switch (world.subPhase) {
                case 0: {
                    // Ends at once when the partner in mode 0 is on or heading to (29,13).
                    if (this.isAt(world.partner.stats, 29, 13) && world.partner.mode == 0) {
                        world.finishStep(true);
                        return 1;
                    }
                    if (world.partner.stats.targetX == 29 && world.partner.stats.targetY == 13 && world.partner.mode == 0) {
                        world.finishStep(true);
                        return 1;
                    }
                    if (world.currentActor.stats.x == 36 && world.currentActor.stats.y == 8) {
                        this.startAltPhase();
                        world.step = 1;
                    } else {
                        world.clearPaths();
                        // A path from the current tile to (36,8) is searched before walking. When
                        // findPath leaves path null, the stage finishes without moving.
                        world.findPath(world.currentActor.stats.x, world.currentActor.stats.y, 36, 8);
                        if (world.path == null) {
                            world.finishStep(true);
                            return 1;
                        }
                        world.walkTo(world.currentActor.stats, 36, 8);
                        world.step = 0;
                    }
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    switch (world.step) {
                        case 0: {
                            // If the actor has stopped anywhere other than (36,8), the path is
                            // searched again and the walk is restarted. A null path at this point
                            // resets the actor's state to 0 and finishes. Arrival on (36,8) arms
                            // startAltPhase.
                            if (!world.isWalking(world.currentActor.stats) && (world.currentActor.stats.x != 36 || world.currentActor.stats.y != 8)) {
                                world.clearPaths();
                                world.findPath(world.currentActor.stats.x, world.currentActor.stats.y, 36, 8);
                                if (world.path == null) {
                                    world.setState(world.currentActor.stats, 0);
                                    world.finishStep(true);
                                    return 1;
                                }
                                world.walkTo(world.currentActor.stats, 36, 8);
                            }
                            if (world.isWalking(world.currentActor.stats) || !this.isAt(world.currentActor.stats, 36, 8)) break;
                            this.startAltPhase();
                            world.step = 1;
                            break;
                        }
                        case 1: {
                            // advanceLongWait returns true on its first increment from 13, so this
                            // step waits just over 100 ms. The actor is then placed on (29,12) and
                            // the camera is moved as in stage 150, before step jumps to 5.
                            if (!this.advanceLongWait()) break;
                            this.setPosition(world.currentActor.stats, 29, 12);
                            world.currentActor.stats.active = true;
                            world.snapCamera();
                            world.setCamera(world.tileToScreenX(world.currentActor.stats.x, world.currentActor.stats.y) - world.tileW / 2, world.tileToScreenY(world.currentActor.stats.x, world.currentActor.stats.y) - world.tileH / 2);
                            world.setEnabled(world.currentActor.stats, false);
                            world.phaseStart = world.now;
                            world.step = 5;
                            world.setState(world.currentActor.stats, 1);
                            break;
                        }
                        case 5: {
                            if (elapsed <= 1000L) break;
                            world.finishStep(true);
                            break;
                        }
                    }
                    return 1;
                }
                default: {
                    return 0;
                }
            }
        }
        case 170: {
            switch (world.subPhase) {
                case 0: {
                    // The message depends on the current actor's state. State 0 reads leon's item
                    // 17; state 1 reads claire's items 17 and 16 in that order. For any other
                    // state no message is shown.
                    if (world.currentActor.stats.state == 0) {
                        if (!world.leon.items[17].ready) {
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE170_1), 0);
                        } else {
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE170_2), 0);
                        }
                    } else if (world.currentActor.stats.state == 1) {
                        if (!world.claire.items[17].ready) {
                            world.showMessage(GameCanvas.dialogBox, 1, world.lookup(TextId.SCENE170_3), 0);
                        } else if (!world.claire.items[16].ready) {
                            world.showMessage(GameCanvas.dialogBox, 1, world.lookup(TextId.SCENE170_4), 0);
                        } else {
                            world.showMessage(GameCanvas.dialogBox, 1, world.lookup(TextId.SCENE170_5), 0);
                        }
                    }
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    if (world.lastKey == 131) break;
                    // State 0 always finishes. For state 1, finishStep(false) is used only when
                    // claire has both items 16 and 17 ready, the two items stage 171 clears;
                    // otherwise the stage finishes.
                    if (world.currentActor.stats.state == 0) {
                        world.finishStep(true);
                    } else if (world.currentActor.stats.state == 1) {
                        if (world.claire.items[17].ready && world.claire.items[16].ready) {
                            world.finishStep(false);
                        } else {
                            world.finishStep(true);
                        }
                    }
                    break;
                }
                default: {
                    return 0;
                }
            }
            return 1;
        }
        case 171: {
            switch (world.subPhase) {
                case 0: {
                    // Claire's items 16 and 17 are cleared, her visible value is lowered by 2 and
                    // her timer zeroed. This happens before the order of movement is decided.
                    world.claire.items[16].ready = false;
                    world.claire.items[17].ready = false;
                    world.claire.visible -= 2;
                    world.claire.timer = 0;
                    // If leon is in mode 0 inside the box of columns 45 to 57 and rows 23 to 26,
                    // he is walked out to (42,25) first and claire waits in step 0. Otherwise
                    // claire moves at once in step 1. Example: leon on (50,24) takes the first
                    // path, and leon on (44,24) the second.
                    if (world.leon.stats.x > 44 && world.leon.stats.x < 58 && world.leon.stats.y > 22 && world.leon.stats.y < 27 && world.leon.mode == 0) {
                        world.step = 0;
                        world.leon.controlled = true;
                        world.walkTo(world.leon.stats, 42, 25);
                    } else {
                        world.step = 1;
                        world.claire.controlled = true;
                        // Claire is sent to (44,25) when leon stands on (44,24), and to (44,24)
                        // otherwise.
                        if (this.isAt(world.leon.stats, 44, 24)) {
                            world.walkTo(world.claire.stats, 44, 25);
                        } else {
                            world.walkTo(world.claire.stats, 44, 24);
                        }
                        world.setEnabled(world.claire.stats, true);
                    }
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    switch (world.step) {
                        case 0: {
                            // Claire starts only once leon's column drops below 50.
                            if (world.leon.stats.x >= 50) break;
                            world.claire.controlled = true;
                            if (this.isAt(world.leon.stats, 44, 24)) {
                                world.walkTo(world.claire.stats, 44, 25);
                            } else {
                                world.walkTo(world.claire.stats, 44, 24);
                            }
                            world.setEnabled(world.claire.stats, true);
                            ++world.step;
                            break;
                        }
                        case 1: {
                            // Leon is stopped and faced 1 once he is idle on (42,25), checked on
                            // each tick. Claire is stopped as soon as her column is below 48, by
                            // clearing her target coordinates, which can be before she reaches
                            // column 44. An unhandled subPhase returns 1.
                            if (world.leon.controlled && !world.isWalking(world.leon.stats) && this.isAt(world.leon.stats, 42, 25)) {
                                world.leon.controlled = false;
                                world.setState(world.leon.stats, 0);
                                world.setDirection(world.leon.stats, 1);
                            }
                            if (world.claire.stats.x >= 48) break;
                            world.claire.controlled = false;
                            world.claire.stats.targetX = -1;
                            world.claire.stats.targetY = -1;
                            world.setState(world.claire.stats, 0);
                            world.setDirection(world.claire.stats, 1);
                            world.leon.controlled = false;
                            world.finishStep(false);
                            break;
                        }
                    }
                    return 1;
                }
            }
            return 1;
        }
        case 172: {
            switch (world.subPhase) {
                case 0: {
                    world.step = 0;
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    // The camera is set on every call in subPhase 1, using tile (50,23) for x and
                    // (50,24) for y.
                    world.setCamera(world.tileToScreenX(50, 23) - world.tileW / 2, world.tileToScreenY(50, 24) - world.tileH / 2);
                    // During steps 4 to 9, on calls where nextRandom() % 10 is below 6, an effect
                    // with id 4 is spawned. Its column is 54 + r % 5 - 2 and its row is 24 + r % 5
                    // - 2, each from a fresh nextRandom call. A remainder of 0 to 4 gives columns
                    // 52 to 56 and rows 22 to 26.
                    if (world.step > 3 && world.step < 10 && world.nextRandom() % 10 < 6) {
                        int i = 0;
                        while (i < 5 && world.sparks[i].active) {
                            ++i;
                        }
                        world.spawnEffect(4, 54 + world.nextRandom() % 5 - 2, 24 + world.nextRandom() % 5 - 2, 18, 0);
                    }
                    switch (world.step) {
                        case 0: {
                            // Counts the leading non-null entries in slots 183 to 188. Only when
                            // all six are filled does the sequence run from step 1. Otherwise step
                            // jumps to 10, which waits for waitTimer to drop to 0 or below and
                            // then clears the six slots.
                            slot = 0;
                            while (slot < 6 && world.slots[183 + slot] != null) {
                                ++slot;
                            }
                            if (slot == 6) {
                                ++world.step;
                                break;
                            }
                            world.step = 10;
                            break;
                        }
                        case 1: {
                            // waitTimer is set to 7000 before the sequence, and step 10 does not
                            // finish while it is still positive.
                            world.waitTimer = 7000;
                            ++world.step;
                            break;
                        }
                        case 2: {
                            // counter is set to 20, then to 21 after more than 3000 ms. It then
                            // steps through 22, 23, 24 and 25 at intervals of more than 100 ms, is
                            // held for more than 500 ms and zeroed. Step 9 adds a final 1000 ms.
                            world.counter = 20;
                            world.enableFlag(545);
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 3: {
                            if (elapsed <= 3000L) break;
                            world.counter = 21;
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 4: {
                            if (elapsed <= 100L) break;
                            world.counter = 22;
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 5: {
                            if (elapsed <= 100L) break;
                            world.counter = 23;
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 6: {
                            if (elapsed <= 100L) break;
                            world.counter = 24;
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 7: {
                            if (elapsed <= 100L) break;
                            world.counter = 25;
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 8: {
                            if (elapsed <= 500L) break;
                            world.counter = 0;
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 9: {
                            if (elapsed <= 1000L) break;
                            ++world.step;
                            break;
                        }
                        case 10: {
                            // Both paths end here: slots 183 to 188 are cleared and flag 545, the
                            // same flag step 2 enabled, is enabled.
                            if (world.waitTimer > 0) break;
                            slot = 0;
                            while (slot < 6) {
                                world.clearSlot(183 + slot);
                                ++slot;
                            }
                            world.enableFlag(545);
                            world.finishStep(true);
                            break;
                        }
                    }
                    return 1;
                }
                default: {
                    return 0;
                }
            }
        }
        case 180: {
            switch (world.subPhase) {
                case 0: {
                    world.step = 1;
                    // step is preset to 1. Only when claire is in mode 0 on the cursor tile with x
                    // >= 44 and y <= 26 is a message shown and step reset to 0, so that she is
                    // walked to (29,29) after the key release.
                    if (world.claire.mode == 0 && world.tileIndex(world.claire.stats) == world.cursorTile && world.claire.stats.x >= 44 && world.claire.stats.y <= 26) {
                        world.showMessage(GameCanvas.dialogBox, 1, world.lookup(TextId.SCENE180_1), 0);
                        world.step = 0;
                    }
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    switch (world.step) {
                        case 0: {
                            if (world.lastKey == 131) break;
                            world.claire.controlled = true;
                            world.walkTo(world.claire.stats, 29, 29);
                            ++world.step;
                            break;
                        }
                        case 1: {
                            // Flags 164 and 163 are enabled and target is spawned at (60,25)
                            // without a wait.
                            world.enableFlag(164);
                            world.enableFlag(163);
                            world.target = world.spawnActor(3, 60, 25, 5);
                            ++world.step;
                            break;
                        }
                        case 2: {
                            // Step 2 advances at once if claire is no longer in mode 0, off the
                            // cursor tile, or not controlled. While all three hold, it waits until
                            // her column drops below 47.
                            if (world.claire.mode != 0 || world.tileIndex(world.claire.stats) != world.cursorTile || !world.claire.controlled) {
                                ++world.step;
                                break;
                            }
                            if (world.claire.stats.x >= 47) break;
                            ++world.step;
                            break;
                        }
                        case 3: {
                            // Target is walked to (57,25) when leon is on row 24, and to (57,24)
                            // otherwise. This stage's default branch returns 1, not 0.
                            if (world.leon.stats.y == 24) {
                                world.walkTo(world.target, 57, 25);
                            } else {
                                world.walkTo(world.target, 57, 24);
                            }
                            world.finishStep(false);
                            break;
                        }
                    }
                    return 1;
                }
                default: {
                    return 1;
                }
            }
        }
        case 181: {
            switch (world.subPhase) {
                case 0: {
                    world.step = 0;
                    world.phaseStart = world.now;
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    switch (world.step) {
                        case 0: {
                            // Waits until target has stopped and cleared both target coordinates.
                            // Leon then faces 3 or 7 according to target's row, and steps 1 and 2
                            // turn target one way and then the other after 1000 ms each.
                            if (world.isWalking(world.target) || world.target.targetX != -1 || world.target.targetY != -1) break;
                            if (world.target.y == 24) {
                                world.setDirection(world.leon.stats, 3);
                            } else {
                                world.setDirection(world.leon.stats, 7);
                            }
                            world.phaseStart = world.now;
                            ++world.step;
                            break;
                        }
                        case 1: {
                            if (elapsed <= 1000L) break;
                            if (world.target.y == 24) {
                                world.setDirection(world.target, 3);
                            } else {
                                world.setDirection(world.target, 7);
                            }
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 2: {
                            if (elapsed <= 1000L) break;
                            if (world.target.y == 24) {
                                world.setDirection(world.target, 7);
                            } else {
                                world.setDirection(world.target, 3);
                            }
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 3: {
                            // After more than 2500 ms, target faces 1 and enters state 1. Claire's
                            // controlled flag is cleared only if hasArrived reports her arrived.
                            if (elapsed <= 2500L) break;
                            world.setDirection(world.target, 1);
                            world.setState(world.target, 1);
                            if (world.hasArrived(world.claire.stats)) {
                                world.claire.controlled = false;
                                world.setState(world.claire.stats, 0);
                            }
                            world.finishStep(false);
                            break;
                        }
                    }
                    return 1;
                }
                default: {
                    return 0;
                }
            }
        }
        case 182: {
            switch (world.subPhase) {
                case 0: {
                    world.claire.controlled = false;
                    world.step = 0;
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    switch (world.step) {
                        case 0: {
                            // Waits until target's frame exceeds 3, then resets its state and
                            // faces it 1. It is placed at column 57 on row 25 when leon is on row
                            // 24, and on row 24 otherwise, by writing x and y directly.
                            if (world.target.frame <= 3) break;
                            world.setState(world.target, 0);
                            world.setDirection(world.target, 1);
                            if (world.leon.stats.y == 24) {
                                world.target.y = 25;
                            } else {
                                world.target.y = 24;
                            }
                            world.target.x = 57;
                            ++world.step;
                            break;
                        }
                        case 1: {
                            // Step 1 shows its message without a wait. The steps that follow
                            // alternate key waits with pauses of more than 1000 ms.
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE182_1), 0);
                            ++world.step;
                            break;
                        }
                        case 2: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 3: {
                            if (elapsed <= 1000L) break;
                            world.showMessage(GameCanvas.dialogBox, 3, world.lookup(TextId.SCENE182_2), 0);
                            ++world.step;
                            break;
                        }
                        case 4: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 5: {
                            if (elapsed <= 1000L) break;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE182_3), 0);
                            ++world.step;
                            break;
                        }
                        case 6: {
                            if (world.lastKey == 131) break;
                            world.showMessage(GameCanvas.dialogBox, 6, world.lookup(TextId.SCENE182_4), 0);
                            ++world.step;
                            break;
                        }
                        case 7: {
                            if (world.lastKey == 131) break;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE182_5), 0);
                            ++world.step;
                            break;
                        }
                        case 8: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 9: {
                            if (elapsed <= 1000L) break;
                            world.showMessage(GameCanvas.dialogBox, 1, world.lookup(TextId.SCENE182_6), 0);
                            ++world.step;
                            break;
                        }
                        case 10: {
                            if (world.lastKey == 131) break;
                            if (world.leon.stats.y == 24) {
                                world.setDirection(world.target, 3);
                            } else {
                                world.setDirection(world.target, 7);
                            }
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE182_7), 0);
                            ++world.step;
                            break;
                        }
                        case 11: {
                            if (world.lastKey == 131) break;
                            world.showMessage(GameCanvas.dialogBox, 3, world.lookup(TextId.SCENE182_8), 0);
                            ++world.step;
                            break;
                        }
                        case 12: {
                            if (world.lastKey == 131) break;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE182_9), 0);
                            ++world.step;
                            break;
                        }
                        case 13: {
                            if (world.lastKey == 131) break;
                            world.showMessage(GameCanvas.dialogBox, 3, world.lookup(TextId.SCENE182_10), 0);
                            ++world.step;
                            break;
                        }
                        case 14: {
                            if (world.lastKey == 131) break;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE182_11), 0);
                            ++world.step;
                            break;
                        }
                        case 15: {
                            if (world.lastKey == 131) break;
                            world.showMessage(GameCanvas.dialogBox, 3, world.lookup(TextId.SCENE182_12), 0);
                            ++world.step;
                            break;
                        }
                        case 16: {
                            if (world.lastKey == 131) break;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE182_13), 0);
                            ++world.step;
                            break;
                        }
                        case 17: {
                            if (world.lastKey == 131) break;
                            world.showMessage(GameCanvas.dialogBox, 3, world.lookup(TextId.SCENE182_14), 0);
                            ++world.step;
                            break;
                        }
                        case 18: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 19: {
                            if (elapsed <= 1000L) break;
                            world.showMessage(GameCanvas.dialogBox, 6, world.lookup(TextId.SCENE182_15), 0);
                            ++world.step;
                            break;
                        }
                        case 20: {
                            if (world.lastKey == 131) break;
                            ++world.step;
                            world.phaseStart = world.now;
                            break;
                        }
                        case 21: {
                            if (elapsed <= 1000L) break;
                            world.setDirection(world.leon.stats, 5);
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE182_16), 0);
                            ++world.step;
                            break;
                        }
                        case 22: {
                            if (world.lastKey == 131) break;
                            world.setDirection(world.target, 1);
                            world.showMessage(GameCanvas.dialogBox, 3, world.lookup(TextId.SCENE182_17), 0);
                            ++world.step;
                            break;
                        }
                        case 23: {
                            if (world.lastKey == 131) break;
                            world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE182_18), 0);
                            ++world.step;
                            break;
                        }
                        case 24: {
                            // Target walks toward (60,25). Step 25 turns leon to 1 on every tick
                            // and, after more than 2000 ms, removes target by placing it on (3,3),
                            // clearing its target coordinates and deactivating it. setPosition
                            // writes only x and y, so the clears are separate.
                            world.walkTo(world.target, 60, 25);
                            world.phaseStart = world.now;
                            ++world.step;
                            break;
                        }
                        case 25: {
                            world.setDirection(world.leon.stats, 1);
                            if (elapsed <= 2000L) break;
                            this.setPosition(world.target, 3, 3);
                            world.target.targetX = -1;
                            world.target.targetY = -1;
                            world.target.active = false;
                            world.setState(world.leon.stats, 1);
                            ++world.step;
                            break;
                        }
                        case 26: {
                            // Finishes once leon's column passes 57. The default branch here
                            // returns 1.
                            if (world.leon.stats.x <= 57) break;
                            world.finishStep(true);
                            break;
                        }
                    }
                    return 1;
                }
                default: {
                    return 1;
                }
            }
        }
        case 190: {
            switch (world.subPhase) {
                case 0: {
                    world.phaseStart = world.now;
                    world.step = 0;
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    switch (world.step) {
                        case 0: {
                            // After more than 600 ms, blinkOn is cleared and finishStep(false) is
                            // called.
                            if (elapsed <= 600L) break;
                            world.blinkOn = false;
                            world.finishStep(false);
                            break;
                        }
                    }
                    return 1;
                }
                default: {
                    return 0;
                }
            }
        }
        case 191: {
            switch (world.subPhase) {
                case 0: {
                    // With both keys, flag 214 is enabled and 215, 549 and 548 are disabled, and
                    // the teleport sequence runs from step 0. Otherwise step jumps to 4 with the
                    // timer started, and only a message follows. Stage 192 sets those four flags
                    // the other way round.
                    if (world.hasKeyA && world.hasKeyB) {
                        world.enableFlag(214);
                        world.disableFlag(215);
                        world.disableFlag(549);
                        world.disableFlag(548);
                        world.step = 0;
                    } else {
                        world.step = 4;
                        world.phaseStart = world.now;
                    }
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    switch (world.step) {
                        case 0: {
                            // The current actor is placed one row below actor 549's tile and kept
                            // there for more than 4000 ms, then placed on (58,26). After another
                            // 2000 ms its state is reset and it faces 3. Both branches of this
                            // stage end with finishStep(false).
                            this.setPosition(world.currentActor.stats, world.actors[549].tileX, world.actors[549].tileY + 1);
                            world.phaseStart = world.now;
                            ++world.step;
                            break;
                        }
                        case 1: {
                            if (elapsed <= 4000L) break;
                            this.setPosition(world.currentActor.stats, 58, 26);
                            world.phaseStart = world.now;
                            ++world.step;
                            break;
                        }
                        case 2: {
                            if (elapsed <= 2000L) break;
                            world.setState(world.currentActor.stats, 0);
                            world.setDirection(world.currentActor.stats, 3);
                            world.finishStep(false);
                            break;
                        }
                        case 4: {
                            if (elapsed <= 1500L) break;
                            // The message variant follows the current actor's state: 0 selects the
                            // first, and any other value the second.
                            if (world.currentActor.stats.state == 0) {
                                world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE191_1), 0);
                            } else {
                                world.showMessage(GameCanvas.dialogBox, 1, world.lookup(TextId.SCENE191_2), 0);
                            }
                            world.setDirection(world.currentActor.stats, 5);
                            ++world.step;
                            break;
                        }
                        case 5: {
                            if (world.lastKey == 131) break;
                            world.finishStep(false);
                            break;
                        }
                    }
                    return 1;
                }
                default: {
                    return 0;
                }
            }
        }
        case 192: {
            switch (world.subPhase) {
                case 0: {
                    if (world.hasKeyA && world.hasKeyB) {
                        world.enableFlag(215);
                        world.enableFlag(549);
                        world.enableFlag(548);
                        world.disableFlag(214);
                        world.enableFlag(212);
                        world.disableFlag(213);
                    }
                    // phaseStart is set only here, not between blinks. Each stepDelays entry is
                    // therefore compared with the time since the stage began, so the entries act
                    // as cumulative thresholds rather than gaps.
                    world.phaseStart = world.now;
                    world.step = 0;
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    // Each time elapsed exceeds stepDelays[step], blinkOn flips and step advances.
                    // After the ninth flip step is 9 and the stage finishes, so stepDelays needs
                    // at least nine entries and blinkOn ends opposite to its starting value.
                    // Example: delays of 100 and 200 flip just past 100 ms and just past 200 ms
                    // from the start.
                    if (elapsed <= GameCanvas.stepDelays[world.step]) break;
                    world.blinkOn = !world.blinkOn;
                    ++world.step;
                    if (world.step <= 8) break;
                    world.finishStep(true);
                    break;
                }
                default: {
                    return 0;
                }
            }
            return 1;
        }
        case 200: {
            switch (world.subPhase) {
                case 0: {
                    // Sets hasKeyA, clears the current actor's item 26, lowers visible by 1 and
                    // zeroes the timer, then waits for a key release to finish. Stage 210 does the
                    // same with hasKeyB and item 27; stages 191, 192 and 820 read the pair.
                    world.hasKeyA = true;
                    world.currentActor.items[26].ready = false;
                    --world.currentActor.visible;
                    world.currentActor.timer = 0;
                    world.showMessage(GameCanvas.dialogBox, 2, world.lookup(TextId.SCENE200_1), 0);
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    if (world.lastKey == 131) break;
                    world.finishStep(true);
                    break;
                }
            }
            return 1;
        }
        case 210: {
            switch (world.subPhase) {
                case 0: {
                    world.hasKeyB = true;
                    world.currentActor.items[27].ready = false;
                    --world.currentActor.visible;
                    world.currentActor.timer = 0;
                    world.phaseStart = world.now;
                    world.showMessage(GameCanvas.dialogBox, 2, world.lookup(TextId.SCENE210_1), 0);
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    if (world.lastKey == 131) break;
                    world.finishStep(true);
                    break;
                }
            }
            return 1;
        }
        case 220: 
        case 230: 
        case 240: {
            switch (world.subPhase) {
                case 0: {
                    // itemSlots entries hold -1 for an empty slot and an item id when filled.
                    // Stages 250 to 330 write -2 into all three once the puzzle is complete, so a
                    // -2 in slot 0 ends this stage at once.
                    if (world.itemSlots[0] == -2) {
                        world.finishStep(true);
                        return 1;
                    }
                    slot = 0;
                    // 220 selects slot 0 with option group 508, 230 slot 1 with 512, and 240 slot
                    // 2 with 509.
                    if (world.stage == 220) {
                        slot = 0;
                        optionGroup = 508;
                    } else if (world.stage == 230) {
                        slot = 1;
                        optionGroup = 512;
                    } else if (world.stage == 240) {
                        slot = 2;
                        optionGroup = 509;
                    }
                    // An empty slot only shows a message. A filled one has options 0 to 2 of its
                    // group cleared, starts the scene whose id is the stored item, and is then
                    // emptied. The empty is written before the marker checks below, so they see
                    // the new state.
                    if (world.itemSlots[slot] == -1) {
                        world.showMessage(GameCanvas.dialogBox, 2, world.lookup(TextId.SCENE220_1), 0);
                    } else {
                        world.clearOption(optionGroup, 0);
                        world.clearOption(optionGroup, 1);
                        world.clearOption(optionGroup, 2);
                        world.startScene(world.itemSlots[slot]);
                        world.itemSlots[slot] = -1;
                        // Actor 515 moves back to tile (2,22) whenever slot 0 does not hold 23,
                        // and actor 514 to (2,21) whenever slot 1 does not hold 24. Screen
                        // coordinates are recomputed from the tile and cast to short.
                        if (world.itemSlots[0] != 23) {
                            Actor arrow = world.actors[515];
                            arrow.tileX = 2;
                            arrow.tileY = 22;
                            arrow.screenX = (short)world.tileToScreenX(arrow.tileX, arrow.tileY);
                            arrow.screenY = (short)world.tileToScreenY(arrow.tileX, arrow.tileY);
                        }
                        if (world.itemSlots[1] != 24) {
                            Actor arrow = world.actors[514];
                            arrow.tileX = 2;
                            arrow.tileY = 21;
                            arrow.screenX = (short)world.tileToScreenX(arrow.tileX, arrow.tileY);
                            arrow.screenY = (short)world.tileToScreenY(arrow.tileX, arrow.tileY);
                        }
                    }
                    // Returns 2 after setup, whether or not a slot was emptied. subPhase 1 then
                    // finishes on the next key release.
                    world.finishStep(false);
                    return 2;
                }
                case 1: {
                    if (world.lastKey == 131) break;
                    world.finishStep(true);
                    break;
                }
                default: {
                    return 0;
                }
            }
            return 1;
        }
        case 250: 
        case 260: 
        case 270: 
        case 280: 
        case 290: 
        case 300: 
        case 310: 
        case 320: 
        case 330: {
            slot = 0;
            // Nine stages form a 3 by 3 grid. The position within each group of three picks the
            // slot: 250, 280 and 310 slot 0; 260, 290 and 320 slot 1; 270, 300 and 330 slot 2. The
            // group picks the item: 250 to 270 item 23 with option 0, 280 to 300 item 24 with
            // option 1, 310 to 330 item 25 with option 2. Example: stage 290 puts item 24 in slot
            // 1 and sets option 1 of group 512.
            if (world.stage == 310 || world.stage == 280 || world.stage == 250) {
                slot = 0;
                optionGroup = 508;
            } else if (world.stage == 320 || world.stage == 290 || world.stage == 260) {
                slot = 1;
                optionGroup = 512;
            } else if (world.stage == 330 || world.stage == 300 || world.stage == 270) {
                slot = 2;
                optionGroup = 509;
            }
            // A slot that is not empty, including -2 after completion, is left unchanged, and the
            // stage finishes with 2.
            if (world.itemSlots[slot] != -1) {
                world.finishStep(true);
                return 2;
            }
            if (world.stage == 310 || world.stage == 320 || world.stage == 330) {
                world.itemSlots[slot] = 25;
                option = 2;
            } else if (world.stage == 280 || world.stage == 290 || world.stage == 300) {
                world.itemSlots[slot] = 24;
                option = 1;
            } else if (world.stage == 250 || world.stage == 260 || world.stage == 270) {
                world.itemSlots[slot] = 23;
                option = 0;
            }
            world.setSlotItem(world.itemSlots[slot]);
            world.setOption(optionGroup, option);
            // Actor 515 moves to (2,23) when slot 0 holds 23, and actor 514 to (2,20) when slot 1
            // holds 24. These are the counterparts of the positions stages 220 and 230 restore.
            if (world.itemSlots[0] == 23) {
                Actor arrow = world.actors[515];
                arrow.tileX = 2;
                arrow.tileY = 23;
                arrow.screenX = (short)world.tileToScreenX(arrow.tileX, arrow.tileY);
                arrow.screenY = (short)world.tileToScreenY(arrow.tileX, arrow.tileY);
            }
            if (world.itemSlots[1] == 24) {
                Actor arrow = world.actors[514];
                arrow.tileX = 2;
                arrow.tileY = 20;
                arrow.screenX = (short)world.tileToScreenX(arrow.tileX, arrow.tileY);
                arrow.screenY = (short)world.tileToScreenY(arrow.tileX, arrow.tileY);
            }
            // Only 23, 24 and 25 in slots 0, 1 and 2 completes the puzzle. Actor 513 is hidden,
            // 538 is shown, doorOpen is set and all slots are marked -2, so stages 220 to 330 make
            // no further changes afterwards.
            if (world.itemSlots[2] == 25 && world.itemSlots[0] == 23 && world.itemSlots[1] == 24) {
                world.actors[513].visible = false;
                world.actors[538].visible = true;
                world.doorOpen = true;
                world.itemSlots[0] = -2;
                world.itemSlots[1] = -2;
                world.itemSlots[2] = -2;
            }
            world.finishStep(true);
            return 1;
        }
        case 340: {
            switch (world.subPhase) {
                case 0: {
                    // The last prompt argument is 4, the number of characters compared below.
                    world.showPrompt(world.lookup(TextId.SCENE340_1), (short) 0, (byte) 4);
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    if (world.lastKey == 137) break;
                    // Only the first four characters are compared, so codeInput must hold at least
                    // four. A match enables flag 538 and disables 537. This stage sets no solved
                    // flag, so the prompt appears on every entry.
                    if (world.codeInput.charAt(0) == '2' && world.codeInput.charAt(1) == '2' && world.codeInput.charAt(2) == '3' && world.codeInput.charAt(3) == '6') {
                        world.enableFlag(538);
                        world.disableFlag(537);
                    } else {
                        world.showMessage(GameCanvas.dialogBox, 2, world.lookup(TextId.WRONG_CODE), 0);
                    }
                    world.finishStep(true);
                    break;
                }
                default: {
                    return 0;
                }
            }
            return 1;
        }
        case 350: {
            // Finishes on its first call with no other effect.
            world.finishStep(true);
            return 1;
        }
        case 360: {
            switch (world.subPhase) {
                case 0: {
                    // This prompt uses the two-argument showPrompt, and subPhase 1 waits on
                    // lastKey 139 rather than 137.
                    world.showPrompt(world.lookup(TextId.SCENE360_1), (short) 0);
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    if (world.lastKey == 139) break;
                    // The scene starts only when mapState is 3 and birkinDone is still false;
                    // setting birkinDone makes later entries show the other message. The same
                    // branch sets mode 33 and the boolean in switchFlags[119].
                    if (world.mapState == 3 && !world.birkinDone) {
                        world.birkinDone = true;
                        world.setMode((byte) 33);
                        world.startScene(28);
                        world.switchFlags[119].counter = true;
                    } else {
                        world.showMessage(GameCanvas.dialogBox, 2, world.lookup(TextId.SCENE360_2), 0);
                    }
                    world.finishStep(true);
                    break;
                }
                default: {
                    return 0;
                }
            }
            return 1;
        }
        case 370: {
            switch (world.subPhase) {
                case 0: {
                    // Leon's set of items 19, 20 and 21 is checked before claire's, so when both
                    // are complete leon's branch is taken. When neither is complete, the stage
                    // finishes without a message.
                    if (world.leon.items[19].ready && world.leon.items[20].ready && world.leon.items[21].ready) {
                        world.showMessage(GameCanvas.dialogBox, 0, world.lookup(TextId.SCENE370_1), 0);
                    } else if (world.claire.items[19].ready && world.claire.items[20].ready && world.claire.items[21].ready) {
                        world.showMessage(GameCanvas.dialogBox, 1, world.lookup(TextId.SCENE370_1), 0);
                    } else {
                        world.finishStep(true);
                        return 1;
                    }
                    world.finishStep(false);
                    world.step = 0;
                    return 1;
                }
                case 1: {
                    if (world.lastKey == 131) break;
                    // Two key releases are needed. The first, at step 0, advances step and writes
                    // slots 19 to 21 with 1 for leon's set or 2 for claire's, plus slot state 22;
                    // the second finishes. If neither set is complete by then, the first release
                    // only advances step.
                    if (world.step == 0) {
                        ++world.step;
                        if (world.leon.items[19].ready && world.leon.items[20].ready && world.leon.items[21].ready) {
                            world.setSlot((byte) 19, (byte) 1);
                            world.setSlot((byte) 20, (byte) 1);
                            world.setSlot((byte) 21, (byte) 1);
                            world.setSlotState(22, (byte) 1);
                            return 1;
                        }
                        if (world.claire.items[19].ready && world.claire.items[20].ready && world.claire.items[21].ready) {
                            world.setSlot((byte) 19, (byte) 2);
                            world.setSlot((byte) 20, (byte) 2);
                            world.setSlot((byte) 21, (byte) 2);
                            world.setSlotState(22, (byte) 2);
                            return 1;
                        }
                    } else {
                        world.finishStep(true);
                    }
                    return 1;
                }
            }
            return 1;
        }
        case 380: {
            switch (world.subPhase) {
                case 0: {
                    // Disables flag 552 and sets waitTimer to 2000. After more than 2000 ms in
                    // subPhase 1, setWorldLock(true) is called. Stage 800 enables flag 552 again
                    // and may release the lock.
                    world.disableFlag(552);
                    world.waitTimer = 2000;
                    world.phaseStart = world.now;
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    if (elapsed <= 2000L) break;
                    world.setWorldLock(true);
                    world.finishStep(true);
                    break;
                }
            }
            return 1;
        }
        case 390: {
            switch (world.subPhase) {
                case 0: {
                    world.finishStep(false);
                    return 1;
                }
                case 1: {
                    // subPhase 0 only calls finishStep(false), and all the work happens in a
                    // single call of subPhase 1. Each of target, escort and spare is deactivated
                    // only if it is non-null.
                    world.setLayerVisible(0, true);
                    if (world.target != null) {
                        world.target.active = false;
                    }
                    if (world.escort != null) {
                        world.escort.active = false;
                    }
                    if (world.spare != null) {
                        world.spare.active = false;
                    }
                    // A partner in mode 0 that is on or heading to (36,18) is moved to (35,18),
                    // reset and faced 1. The current actor is then placed on (36,18), and the
                    // camera is moved as in stage 150.
                    if (this.isAt(world.partner.stats, 36, 18) && world.partner.mode == 0) {
                        this.setPosition(world.partner.stats, 35, 18);
                        world.setState(world.partner.stats, 0);
                        world.setDirection(world.partner.stats, 1);
                    } else if (world.partner.stats.targetX == 36 && world.partner.stats.targetY == 18 && world.partner.mode == 0) {
                        this.setPosition(world.partner.stats, 35, 18);
                        world.setState(world.partner.stats, 0);
                        world.setDirection(world.partner.stats, 1);
                    }
                    this.setPosition(world.currentActor.stats, 36, 18);
                    world.snapCamera();
                    world.setCamera(world.tileToScreenX(36, 18) - world.tileW / 2, world.tileToScreenY(36, 18) - world.tileH / 2);
                    world.setDirection(world.currentActor.stats, 7);
                    world.setState(world.currentActor.stats, 1);
                    world.finishStep(true);
                    return 1;
                }
            }
            // Any subPhase other than 0 and 1 leaves the switch and returns 0.
            return 0;
        }
        case 800: {
            // The lock is released only when lockState is 1 and the current actor's tile has a
            // different tileIds entry from actor 550's tile. Flag 552 is enabled either way.
            if (world.tileIds[world.currentActor.stats.x][world.currentActor.stats.y] != world.tileIds[world.actors[550].tileX][world.actors[550].tileY] && world.lockState == 1) {
                world.setWorldLock(false);
            }
            world.enableFlag(552);
            world.finishStep(true);
            return 1;
        }
        case 820: {
            switch (world.subPhase) {
                case 0: {
                    // Picks one of three messages by how many of hasKeyA and hasKeyB are set:
                    // both, neither, or exactly one.
                    if (world.hasKeyA && world.hasKeyB) {
                        world.showMessage(GameCanvas.dialogBox, 2, world.lookup(TextId.SCENE820_1), 0);
                    } else if (!world.hasKeyA && !world.hasKeyB) {
                        world.showMessage(GameCanvas.dialogBox, 2, world.lookup(TextId.SCENE820_2), 0);
                    } else {
                        world.showMessage(GameCanvas.dialogBox, 2, world.lookup(TextId.SCENE820_3), 0);
                    }
                    world.finishStep(false);
                    break;
                }
                case 1: {
                    if (world.lastKey == 131) break;
                    world.finishStep(true);
                    break;
                }
            }
            return 1;
        }
    }
    // Any stage value not listed above returns 0 without changing state.
    return 0;
}

    /**
     * Compares the x and y fields exactly. Callers pair it with isWalking or hasArrived when an
     * actor must also have stopped.
     */
    boolean isAt(Stats p, int col, int row) {
      return p.x == col && p.y == row;
    }

    /**
     * Writes only x and y, each cast to byte, so a value above 127 wraps; 200 becomes -56.
     * targetX, targetY and active are left alone, which is why stage 182 clears them separately.
     */
    void setPosition(Stats p, int col, int row) {
      p.x = (byte)col; p.y = (byte)row;
    }


  /**
   * Static and assigned by the constructor, so all instances and the helper methods share one
   * canvas. Every method reads and writes game state through it.
   */
  private static GameCanvas world;
}
