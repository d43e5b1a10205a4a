/**
 * Runs a chain of scripted scenes, one numbered step at a time, by reading and writing state that
 * lives on a shared GameCanvas. Each update call measures the time since canvas.stepStart and
 * dispatches on canvas.step, then on canvas.phase, and for longer scenes on canvas.subStep. Phase
 * 0 does one-off setup. Phase 1 waits on a timer, on lastInput leaving 131, or on an actor
 * reaching its cell before it moves to the next sub-step. advanceState moves between phases and,
 * on a jump, parks the script at phase 2 and step 0, where update returns 0. placeTileColumns
 * rewrites two columns of tiles for a given baseY, and steps 640 and 710 call it row by row.
 */
public class TutorialScript {
   /**
    * The script keeps no state of its own: step, phase, subStep, timers, flags and actors are all
    * fields of this canvas, so any other code holding the same canvas sees and can change the
    * script's progress.
    */
   private static GameCanvas canvas;

   public TutorialScript(GameCanvas canvas) {
      // This constructor writes a static field, so the most recent construction decides the canvas
      // that every instance of the script uses, including instances made earlier.
      TutorialScript.canvas = canvas;
   }

   // Places two columns of tiles from baseY downwards and blocks the ones past the bottom limit.
   void placeTileColumns(int leftX, int baseY) {
      // Every call in update passes leftX 35, so the right column is always column 38. That is the
      // column where step 640 sub-step 12 puts claire and sherry, at rows 31 and 32.
      int rightX = leftX + 3;
      // Right column: id 222 goes at baseY and ids 190 to 204 at baseY+1 to baseY+15. Each is
      // blocked when its row is past 46 and unblocked otherwise. Every tile is set one way or the
      // other on each call, so the result depends only on baseY and not on earlier calls. With
      // baseY 39, ids 222 and 190 to 196 (rows 39 to 46) are unblocked, and 197 to 204 (rows 47 to
      // 54) are blocked.
      canvas.setTile(222, rightX, baseY);
      if (baseY > 46) {
         canvas.setBlocked(222);
      } else {
         canvas.unblockTile(222);
      }

      canvas.setTile(190, rightX, baseY + 1);
      if (baseY + 1 > 46) {
         canvas.setBlocked(190);
      } else {
         canvas.unblockTile(190);
      }

      // With baseY 29, the last call of step 640, tile 191 lands at row 31 of column 38. Step 640
      // sub-step 11 and step 710 sub-step 5 block 191 and 192 directly, outside this method.
      canvas.setTile(191, rightX, baseY + 2);
      if (baseY + 2 > 46) {
         canvas.setBlocked(191);
      } else {
         canvas.unblockTile(191);
      }

      // Tile 192 is at row baseY+3. With baseY 29 that is row 32, which is sherry's cell in step
      // 640 sub-step 12.
      canvas.setTile(192, rightX, baseY + 3);
      if (baseY + 3 > 46) {
         canvas.setBlocked(192);
      } else {
         canvas.unblockTile(192);
      }

      canvas.setTile(193, rightX, baseY + 4);
      if (baseY + 4 > 46) {
         canvas.setBlocked(193);
      } else {
         canvas.unblockTile(193);
      }

      canvas.setTile(194, rightX, baseY + 5);
      if (baseY + 5 > 46) {
         canvas.setBlocked(194);
      } else {
         canvas.unblockTile(194);
      }

      canvas.setTile(195, rightX, baseY + 6);
      if (baseY + 6 > 46) {
         canvas.setBlocked(195);
      } else {
         canvas.unblockTile(195);
      }

      canvas.setTile(196, rightX, baseY + 7);
      if (baseY + 7 > 46) {
         canvas.setBlocked(196);
      } else {
         canvas.unblockTile(196);
      }

      // Offsets past 46 minus baseY are blocked. With baseY 34, only offsets 13 to 15 (ids 202 to
      // 204, rows 47 to 49) are blocked on this side; ids up to 197 at row 42 stay unblocked.
      canvas.setTile(197, rightX, baseY + 8);
      if (baseY + 8 > 46) {
         canvas.setBlocked(197);
      } else {
         canvas.unblockTile(197);
      }

      canvas.setTile(198, rightX, baseY + 9);
      if (baseY + 9 > 46) {
         canvas.setBlocked(198);
      } else {
         canvas.unblockTile(198);
      }

      canvas.setTile(199, rightX, baseY + 10);
      if (baseY + 10 > 46) {
         canvas.setBlocked(199);
      } else {
         canvas.unblockTile(199);
      }

      canvas.setTile(200, rightX, baseY + 11);
      if (baseY + 11 > 46) {
         canvas.setBlocked(200);
      } else {
         canvas.unblockTile(200);
      }

      canvas.setTile(201, rightX, baseY + 12);
      if (baseY + 12 > 46) {
         canvas.setBlocked(201);
      } else {
         canvas.unblockTile(201);
      }

      canvas.setTile(202, rightX, baseY + 13);
      if (baseY + 13 > 46) {
         canvas.setBlocked(202);
      } else {
         canvas.unblockTile(202);
      }

      canvas.setTile(203, rightX, baseY + 14);
      if (baseY + 14 > 46) {
         canvas.setBlocked(203);
      } else {
         canvas.unblockTile(203);
      }

      canvas.setTile(204, rightX, baseY + 15);
      if (baseY + 15 > 46) {
         canvas.setBlocked(204);
      } else {
         canvas.unblockTile(204);
      }

      // Left column: id 223 at baseY-2 and ids 205 to 219 at baseY-1 to baseY+13, two rows above
      // their right-hand partners. Its cutoff is 44, not 46. Since row > 44 here means
      // baseY+offset > 46, each left tile is blocked exactly when the right tile with the same
      // offset is. With baseY 39, ids 223 and 205 to 211 (rows 37 to 44) are unblocked and 212 to
      // 219 (rows 45 to 52) are blocked.
      canvas.setTile(223, leftX, baseY - 2);
      if (baseY - 2 > 44) {
         canvas.setBlocked(223);
      } else {
         canvas.unblockTile(223);
      }

      canvas.setTile(205, leftX, baseY + 1 - 2);
      if (baseY + 1 - 2 > 44) {
         canvas.setBlocked(205);
      } else {
         canvas.unblockTile(205);
      }

      canvas.setTile(206, leftX, baseY + 2 - 2);
      if (baseY + 2 - 2 > 44) {
         canvas.setBlocked(206);
      } else {
         canvas.unblockTile(206);
      }

      canvas.setTile(207, leftX, baseY + 3 - 2);
      if (baseY + 3 - 2 > 44) {
         canvas.setBlocked(207);
      } else {
         canvas.unblockTile(207);
      }

      canvas.setTile(208, leftX, baseY + 4 - 2);
      if (baseY + 4 - 2 > 44) {
         canvas.setBlocked(208);
      } else {
         canvas.unblockTile(208);
      }

      canvas.setTile(209, leftX, baseY + 5 - 2);
      if (baseY + 5 - 2 > 44) {
         canvas.setBlocked(209);
      } else {
         canvas.unblockTile(209);
      }

      canvas.setTile(210, leftX, baseY + 6 - 2);
      if (baseY + 6 - 2 > 44) {
         canvas.setBlocked(210);
      } else {
         canvas.unblockTile(210);
      }

      canvas.setTile(211, leftX, baseY + 7 - 2);
      if (baseY + 7 - 2 > 44) {
         canvas.setBlocked(211);
      } else {
         canvas.unblockTile(211);
      }

      canvas.setTile(212, leftX, baseY + 8 - 2);
      if (baseY + 8 - 2 > 44) {
         canvas.setBlocked(212);
      } else {
         canvas.unblockTile(212);
      }

      canvas.setTile(213, leftX, baseY + 9 - 2);
      if (baseY + 9 - 2 > 44) {
         canvas.setBlocked(213);
      } else {
         canvas.unblockTile(213);
      }

      canvas.setTile(214, leftX, baseY + 10 - 2);
      if (baseY + 10 - 2 > 44) {
         canvas.setBlocked(214);
      } else {
         canvas.unblockTile(214);
      }

      canvas.setTile(215, leftX, baseY + 11 - 2);
      if (baseY + 11 - 2 > 44) {
         canvas.setBlocked(215);
      } else {
         canvas.unblockTile(215);
      }

      canvas.setTile(216, leftX, baseY + 12 - 2);
      if (baseY + 12 - 2 > 44) {
         canvas.setBlocked(216);
      } else {
         canvas.unblockTile(216);
      }

      canvas.setTile(217, leftX, baseY + 13 - 2);
      if (baseY + 13 - 2 > 44) {
         canvas.setBlocked(217);
      } else {
         canvas.unblockTile(217);
      }

      canvas.setTile(218, leftX, baseY + 14 - 2);
      if (baseY + 14 - 2 > 44) {
         canvas.setBlocked(218);
      } else {
         canvas.unblockTile(218);
      }

      canvas.setTile(219, leftX, baseY + 15 - 2);
      if (baseY + 15 - 2 > 44) {
         canvas.setBlocked(219);
      } else {
         canvas.unblockTile(219);
      }

      // Id 226 goes in the left column at baseY+16, one offset past 204, and uses the right
      // column's cutoff of 46. With baseY 29 it lands on row 45 and stays unblocked, so that call
      // blocks nothing at all. With baseY 39 it is row 55 and blocked, giving 17 blocked tiles: 8
      // on the right, 8 on the left and this one.
      canvas.setTile(226, leftX, baseY + 16);
      if (baseY + 16 > 46) {
         canvas.setBlocked(226);
      } else {
         canvas.unblockTile(226);
      }
   }

   // Moves the current step to its next phase; with jump set, the script ends instead.
   void advanceState(boolean jump) {
      // Once phase is 2 nothing changes. Calling this again after a jump has no further effect,
      // and step stays at the 0 the jump wrote.
      if (canvas.phase == 2) {
         return;
      }

      // A jump parks the script: phase 2 with step 0 makes update fall to its default case and
      // return 0 on later calls. Cue 2 plays here unless radioPlayed is set, or unless sceneState
      // is 3 while hasItem(4) holds. The inner return only skips that cue, since nothing follows
      // it anyway.
      if (jump) {
         canvas.phase = 2;
         canvas.step = 0;
         if (!canvas.radioPlayed) {
            if (canvas.sceneState == 3 && canvas.hasItem(4)) {
               return;
            } else {
               canvas.playCue((byte) 2);
            }
         }
      } else if (canvas.phase != 0 && canvas.phase != 3) {
         // From phase 1, or any phase other than 0 and 3, a plain advance returns to phase 0 of
         // the next step number. Within update, only step 730 sub-step 19 calls this from phase 1,
         // chaining into step 731. Every other scene ends by jumping.
         canvas.phase = 0;
         canvas.step++;
      } else {
         // Phases 0 and 3 both move to phase 1. Step 860 enters phase 3 directly, but it leaves
         // only by jumping, so update never takes the path from 3 to 1.
         canvas.phase = 1;
      }
   }

   /**
    * Returns 1 while a listed step runs and 0 for any other step number, including the step 0 a
    * jump leaves behind. Steps 731, 732 and 860 also return 0 for phases they do not list. Every
    * wait below only checks its condition and breaks, so a scene moves forward only across
    * repeated calls.
    */
   public int update() {
      // This is the time since stepStart was last reset. Sub-steps that need a fresh timer set
      // stepStart to now when they advance; those that do not reset it count from an earlier
      // reset. For example, step 670 sub-step 2 counts its 500 from sub-step 1's reset.
      long time = canvas.now - canvas.stepStart;
      switch (canvas.step) {
         case 530:
            switch (canvas.phase) {
               case 0:
                  // This step clears doorsLocked, the first of the three checks step 710 makes
                  // before its exit scene.
                  canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_DESTINATION_OUTSKIRTS_MESSAGE), 0);
                  canvas.doorsLocked = false;
                  advanceState(false);
                  break;
               case 1:
                  // While lastInput is 131 nothing happens; the first call with any other value
                  // ends the script. The same test guards every message wait below.
                  if (canvas.lastInput != 131) {
                     advanceState(true);
                  }
                  break;
            }
            break;
         case 640:
            switch (canvas.phase) {
               case 0:
                  // Setup sets both companions' rate to 2 and starts the sub-step timer, so
                  // sub-step 0 counts its 50 from this call. Step 710 later sets sherry's rate to
                  // 3.
                  canvas.claire.rate = 2;
                  canvas.sherry.rate = 2;
                  canvas.subStep = 0;
                  canvas.stepStart = canvas.now;
                  advanceState(false);
                  break;
               case 1: {
                  // The subStep values 0 to 10 call placeTileColumns with baseY 39 down to 29, one
                  // row per sub-step. The waits between them grow from 50 to 1050, so the steps
                  // come quickly at first and slowly at the end.
                  switch (canvas.subStep) {
                     case 0:
                        if (time > 50) {
                           placeTileColumns(35, 39);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 1:
                        if (time > 50) {
                           placeTileColumns(35, 38);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 2:
                        if (time > 50) {
                           placeTileColumns(35, 37);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 3:
                        if (time > 100) {
                           placeTileColumns(35, 36);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 4:
                        if (time > 200) {
                           placeTileColumns(35, 35);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 5:
                        if (time > 300) {
                           placeTileColumns(35, 34);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 6:
                        if (time > 450) {
                           placeTileColumns(35, 33);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 7:
                        if (time > 600) {
                           placeTileColumns(35, 32);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 8:
                        if (time > 750) {
                           placeTileColumns(35, 31);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 9:
                        if (time > 900) {
                           placeTileColumns(35, 30);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 10:
                        if (time > 1050) {
                           placeTileColumns(35, 29);
                           // waitTime, speedA and speedB change right after the last row at baseY
                           // 29, where placeTileColumns leaves every one of its tiles unblocked.
                           // After that, sub-step 11 holds for its 2000.
                           canvas.waitTime = 750;
                           canvas.speedA = 1;
                           canvas.speedB = 1;
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 11:
                        if (time > 2000L) {
                           // Tiles 191 and 192 sit at rows 31 and 32 of column 38 after the baseY
                           // 29 call. They are blocked, and 220 and 221 unblocked, just before
                           // sub-step 12 puts claire and sherry on exactly those two cells.
                           // Sub-step 13 reverses the swap, and step 710 sub-steps 5 and 8 repeat
                           // the same pair of swaps.
                           canvas.unblockTile(220);
                           canvas.unblockTile(221);
                           canvas.setBlocked(192);
                           canvas.setBlocked(191);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 12:
                        if (time > 250) {
                           // The pair's col, row, active and stage are written directly rather
                           // than through placeActor. There is no arrival to wait for, so sub-step
                           // 13 follows on a plain 250 timer.
                           canvas.claire.state.col = 38;
                           canvas.claire.state.row = 31;
                           canvas.claire.state.active = true;
                           canvas.claire.state.stage = 1;
                           canvas.sherry.state.col = 38;
                           canvas.sherry.state.row = 32;
                           canvas.sherry.state.active = true;
                           canvas.sherry.state.stage = 1;
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 13:
                        if (time > 250L) {
                           // This undoes sub-step 11's swap, 250 after the pair are positioned,
                           // and then ends the script.
                           canvas.unblockTile(192);
                           canvas.unblockTile(191);
                           canvas.setBlocked(220);
                           canvas.setBlocked(221);
                           advanceState(true);
                        }
                        break;
                  }
                  break;
               }
            }
            break;
         case 650:
            switch (canvas.phase) {
               case 0:
                  // Phase 1 of this prompt waits on lastInput leaving 137, not 131 as the message
                  // waits do.
                  canvas.openPrompt(canvas.textFor(Texts.TXT_LOCKED_PASSWORD_MESSAGE), (short) 0, (byte) 5);
                  advanceState(false);
                  break;
               case 1:
                  if (canvas.lastInput != 137) {
                     // Only the first five characters of passwordInput are compared,
                     // case-sensitively. passwordInput must hold at least five characters, or
                     // charAt throws StringIndexOutOfBoundsException. A match blocks tile 225 and
                     // a mismatch shows a message; either way the script then ends.
                     if (
                           canvas.passwordInput.charAt(0) == 'G' &&
                                 canvas.passwordInput.charAt(1) == 'U' &&
                                 canvas.passwordInput.charAt(2) == 'E' &&
                                 canvas.passwordInput.charAt(3) == 'S' &&
                                 canvas.passwordInput.charAt(4) == 'T') {
                        canvas.setBlocked(225);
                     } else {
                        canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_INCORRECT_MESSAGE), 0);
                     }
                     advanceState(true);
                  }
                  break;
            }
            break;
         case 670: {
            switch (canvas.phase) {
               case 0:
                  // tileMap values are compared, not coordinates, so sherry counts as being at
                  // (18,17) on any cell holding the same value as that one, provided she is
                  // active. In that case, or when claire is not at (22,24), every trigger on the
                  // current route is closed and the scene is skipped by a jump.
                  if (canvas.tileMap[canvas.sherry.state.col][canvas.sherry.state.row] == canvas.tileMap[18][17] &&
                        canvas.sherry.state.active) {
                     // routes[routeIndex].size bounds the loop, and each target's index picks the
                     // trigger to close. A size of 0 closes nothing and the script still ends.
                     for (int i = 0; i < canvas.routes[canvas.routeIndex].size; i++) {
                        canvas.triggers[canvas.routes[canvas.routeIndex].targets[i].index].open = false;
                     }
                     advanceState(true);
                  } else if (canvas.claire.state.col == 22 && canvas.claire.state.row == 24) {
                     canvas.subStep = 0;
                     // npc is kept on the canvas because later sub-steps walk it, place it and
                     // test its position, kind and dir. Claire is then sent to (23,17).
                     canvas.npc = canvas.createActor(7, 18, 16, 3);
                     canvas.placeActor(canvas.claire.state, 23, 17);
                     advanceState(false);
                  } else {
                     for (int i = 0; i < canvas.routes[canvas.routeIndex].size; i++) {
                        canvas.triggers[canvas.routes[canvas.routeIndex].targets[i].index].open = false;
                     }
                     advanceState(true);
                  }
                  break;
               case 1:
                  switch (canvas.subStep) {
                     case 0:
                        // This is the arrival test used for placeActor moves in this step:
                        // isOccupied must be false for claire, and she must stand on the target
                        // cell. The sub-step advances before claire is re-placed to (20,16), so
                        // that move is issued once.
                        if (!canvas.isOccupied(canvas.claire.state) && canvas.claire.state.col == 23 &&
                              canvas.claire.state.row == 17) {
                           canvas.subStep++;
                           canvas.placeActor(canvas.claire.state, 20, 16);
                        }
                        break;
                     case 1:
                        // While claire is left of column 22, npc is walked in direction 1 on every
                        // call, not once, until claire's arrival below moves the sub-step on.
                        if (canvas.claire.state.col < 22) {
                           canvas.walkActor(canvas.npc, 1);
                        }
                        if (!canvas.isOccupied(canvas.claire.state) && canvas.claire.state.col == 20 &&
                              canvas.claire.state.row == 16) {
                           // On arrival claire is walked in direction 5, cue 1 plays, and the
                           // timer resets, so sub-step 2's message comes 500 later.
                           canvas.walkActor(canvas.claire.state, 5);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                           canvas.playCue((byte) 1);
                        }
                        break;
                     case 2:
                        if (time > 500) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_ANNETTE_EXCLAIM), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 3:
                        if (canvas.lastInput != 131) {
                           // From here the scene alternates timed pauses, each started by
                           // resetting stepStart, with message waits on lastInput.
                           canvas.setActive(canvas.npc, true);
                           canvas.stepStart = canvas.now;
                           canvas.subStep++;
                        }
                        break;
                     case 4:
                        if (time > 500) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 4, canvas.textFor(Texts.TXT_TRIED_KILL_WILLIAM_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 5:
                        if (canvas.lastInput != 131) {
                           // npc's owner delay is set to 8 here and put back to 0 in sub-step 13.
                           canvas.setOwnerDelay(canvas.npc, 8);
                           canvas.walkActor(canvas.npc, 1);
                           canvas.stepStart = canvas.now;
                           canvas.subStep++;
                        }
                        break;
                     case 6:
                        if (time > 1000) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_WAIT_SHORT_2_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 7:
                        if (canvas.lastInput != 131) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 4, canvas.textFor(Texts.TXT_PREP_SAMPLE_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 8:
                        if (canvas.lastInput != 131) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 4, canvas.textFor(Texts.TXT_SIGNIFICANT_RESEARCH_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 9:
                        if (canvas.lastInput != 131) {
                           canvas.stepStart = canvas.now;
                           canvas.subStep++;
                        }
                        break;
                     case 10:
                        if (time > 1000) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_SERIOUS_TROUBLE_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 11:
                        if (canvas.lastInput != 131) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_IMPLANTED_EMBRYO_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 12:
                        if (canvas.lastInput != 131) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_IF_THAT_HAPPENS_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 13:
                        if (canvas.lastInput != 131) {
                           canvas.setOwnerDelay(canvas.npc, 0);
                           canvas.walkActor(canvas.npc, 1);
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 4, canvas.textFor(Texts.TXT_WHAT_MESSAGE2), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 14:
                        // This runs on the first call after sub-step 13, without waiting for that
                        // sub-step's message. It creates partner, sets claire's owner delay to 11
                        // and walks her in direction 7.
                        canvas.subStep++;
                        // Within update, partner is assigned only here. Step 730 sets its owner
                        // delay, so this scene must have reached this point before step 730 runs.
                        canvas.partner = canvas.createActor(5, 18, 24, 3);
                        canvas.partner.talking = true;
                        canvas.setActive(canvas.partner, true);
                        canvas.stepStart = canvas.now;
                        canvas.setOwnerDelay(canvas.claire.state, 11);
                        canvas.walkActor(canvas.claire.state, 7);
                        canvas.playCue((byte) 4);
                        break;
                     case 15:
                        if (time > 1000) {
                           canvas.walkActor(canvas.npc, 7);
                           canvas.setActive(canvas.npc, true);
                           // partner is sent to (18,18) now, and npc goes to (18,17) one message
                           // later in sub-step 16. Sub-step 17 waits for both.
                           canvas.placeActor(canvas.partner, 18, 18);
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 4, canvas.textFor(Texts.TXT_WILLIAM_ALIVE_EXCLAIM), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 16:
                        if (canvas.lastInput != 131) {
                           canvas.placeActor(canvas.npc, 18, 17);
                           canvas.subStep++;
                        }
                        break;
                     case 17:
                        // Both actors must reach their cells, npc at (18,17) and partner at
                        // (18,18), before the step goes on. Moving them elsewhere stalls the
                        // scene.
                        if (canvas.npc.col == 18 && canvas.npc.row == 17 &&
                              canvas.partner.col == 18 && canvas.partner.row == 18) {
                           canvas.setOwnerDelay(canvas.partner, 5);
                           canvas.walkActor(canvas.claire.state, 5);
                           canvas.subStep++;
                        }
                        break;
                     case 18:
                        // update never writes partner.dir; it only waits here for a value above 4
                        // before setting npc's owner delay to 3.
                        if (canvas.partner.dir > 4) {
                           canvas.setOwnerDelay(canvas.npc, 3);
                           canvas.subStep++;
                        }
                        break;
                     case 19:
                        // While npc.kind is 3 and npc.dir is 1 or 2, tile 134 is blocked and 180
                        // unblocked on every call. The sub-step advances only once kind becomes 4.
                        if (canvas.npc.kind == 3 &&
                              (canvas.npc.dir == 1 || canvas.npc.dir == 2)) {
                           canvas.setBlocked(134);
                           canvas.unblockTile(180);
                        }
                        if (canvas.npc.kind == 4) {
                           // 384 is the exact value that step 860's phase 3 waits for in
                           // lastInput.
                           canvas.lastInput = 384;
                           canvas.walkActor(canvas.claire.state, 7);
                           canvas.placeActor(canvas.partner, 22, 25);
                           // sherry is deactivated while partner walks to (22,25) and reactivated
                           // in sub-step 20, once partner stands there and is itself deactivated.
                           canvas.sherry.state.active = false;
                           canvas.subStep++;
                        }
                        break;
                     case 20:
                        // partner's arrival is judged by position alone, without the isOccupied
                        // test used for claire.
                        if (canvas.partner.col == 22 && canvas.partner.row == 25) {
                           canvas.playCue((byte) 2);
                           canvas.subStep++;
                           canvas.partner.active = false;
                           canvas.sherry.state.active = true;
                           canvas.placeActor(canvas.claire.state, 19, 16);
                        }
                        break;
                     case 21:
                        if (!canvas.isOccupied(canvas.claire.state) && canvas.claire.state.col == 19 &&
                              canvas.claire.state.row == 16) {
                           // Claire is sent to (19,16) in sub-step 20 and only walked and given
                           // the next message once isOccupied is false and she is on that cell.
                           canvas.walkActor(canvas.claire.state, 5);
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 4, canvas.textFor(Texts.TXT_WILLIAM_STRONGER_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 22:
                        if (canvas.lastInput != 131) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_TELL_ME_SAVE_SHERRY_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 23:
                        if (canvas.lastInput != 131) {
                           canvas.stepStart = canvas.now;
                           canvas.subStep++;
                        }
                        break;
                     case 24:
                        if (time > 1500) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 4, canvas.textFor(Texts.TXT_EVERYTHING_NEEDED_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 25:
                        if (canvas.lastInput != 131) {
                           // Effects 52 and 40 each wait on lastInput leaving 131, so they play
                           // one after the other, a message wait apart.
                           canvas.playEffect(52);
                           canvas.subStep++;
                        }
                        break;
                     case 26:
                        if (canvas.lastInput != 131) {
                           canvas.playEffect(40);
                           canvas.subStep++;
                        }
                        break;
                     case 27:
                        if (canvas.lastInput != 131) {
                           canvas.stepStart = canvas.now;
                           canvas.subStep++;
                        }
                        break;
                     case 28:
                        if (time > 1000) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 4, canvas.textFor(Texts.TXT_SAVE_DAUGHTER_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 29:
                        if (canvas.lastInput != 131) {
                           canvas.stepStart = canvas.now;
                           canvas.subStep++;
                        }
                        break;
                     case 30:
                        if (time > 1000) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 4, canvas.textFor(Texts.TXT_SHERRY_NAME_TEXT), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 31:
                        if (canvas.lastInput != 131) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_ANNETTE_NAME_TEXT), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 32:
                        if (canvas.lastInput != 131) {
                           // Reactivating claire is the last thing the scene does before the jump.
                           canvas.setActive(canvas.claire.state, true);
                           advanceState(true);
                        }
                        break;
                  }
                  break;
            }
            break;
         }
         case 680:
         case 690:
            switch (canvas.phase) {
               case 0:
                  // Each step sets its own bit of doneFlags: 680 sets 0x01 and 690 sets 0x02.
                  // Running one of them again only sets the same bit again, so the paired path
                  // needs both steps, in either order.
                  if (canvas.step == 680) {
                     canvas.doneFlags |= 0x01;
                     canvas.setDialogue((byte)39);
                     canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_BLUE_LIGHT_MESSAGE), 0);
                  } else if (canvas.step == 690) {
                     canvas.doneFlags |= 0x02;
                     canvas.setDialogue((byte)40);
                     canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_GREEN_LIGHT_MESSAGE), 0);
                  }

                  // both flags set
                  if ((~canvas.doneFlags & 0x03) == 0) {
                     // ~doneFlags & 0x03 is 0 only when both low bits are set. For example,
                     // doneFlags 0x01 gives ~0x01 & 0x03 = 0x02, so the script ends; after 690
                     // makes it 0x03 the result is 0 and phase 1 runs. Higher bits do not affect
                     // the test. The timer starts here, so phase 1 counts its 750 from this call.
                     canvas.subStep = 0;
                     canvas.waitTime = 500;
                     canvas.stepStart = canvas.now;
                     advanceState(false);
                  } else {
                     advanceState(true);
                  }

                  break;
               case 1:
                  switch (canvas.subStep) {
                     case 0:
                        // This uses >= 750 where most waits use >, and it counts from the reset in
                        // phase 0.
                        if (time >= 750) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_ANTI_VIRUS_MADE_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 1:
                        if (canvas.lastInput != 131) {
                           canvas.playEffect(38);
                           canvas.subStep++;
                        }
                        break;
                     case 2:
                        if (canvas.lastInput != 131) {
                           advanceState(true);
                        }
                        break;
                  }
                  break;
            }
            break;
         case 700:
            switch (canvas.phase) {
               case 0:
                  // Same shape as the paired path of steps 680 and 690, with dialogue 41 and
                  // effect 39, but with no flag check in front.
                  canvas.setDialogue((byte)41);
                  canvas.waitTime = 500;
                  canvas.stepStart = canvas.now;
                  canvas.subStep = 0;
                  advanceState(false);
                  break;
               case 1:
                  switch (canvas.subStep) {
                     case 0:
                        if (time >= 750) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_CARTRIDGE_FILLED_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 1:
                        if (canvas.lastInput != 131) {
                           canvas.playEffect(39);
                           canvas.subStep++;
                        }
                        break;
                     case 2:
                        if (canvas.lastInput != 131) {
                           advanceState(true);
                        }
                        break;
                  }
                  break;
            }
            break;
         case 710:
            switch (canvas.phase) {
               case 0:
                  // Checks run in order: doorsLocked (cleared by step 530), then hasPasscode (set
                  // by step 850), then whether actorIdOf gives claire and sherry the same value.
                  // The first two end after their message. A differing id goes through sub-steps 1
                  // and 2 to bring sherry in, and a match goes straight to sub-step 3.
                  if (canvas.doorsLocked) {
                     canvas.subStep = 0;
                     canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_DOORS_LOCKED_MESSAGE), 0);
                  } else if (!canvas.hasPasscode) {
                     canvas.subStep = 0;
                     canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_CANT_LEAVE_SHERRY_MESSAGE), 0);
                  } else if (canvas.actorIdOf(canvas.claire.state) != canvas.actorIdOf(canvas.sherry.state)) {
                     canvas.subStep = 1;
                     canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_QUICK_BACK_TO_TRAIN_RADIO), 0);
                  } else {
                     // playerChoice 1 picks music 2 and any other value picks 1. Sub-step 2
                     // repeats these two lines for the differing-id path.
                     canvas.setMusic((canvas.playerChoice == 1) ? 2 : 1);
                     canvas.claire.hidden = true;
                     canvas.subStep = 3;
                  }
                  advanceState(false);
                  break;
               case 1:
                  switch (canvas.subStep) {
                     case 0:
                        if (canvas.lastInput != 131) {
                           advanceState(true);
                        }
                        break;
                     case 1:
                        if (canvas.lastInput != 131) {
                           canvas.subStep++;
                        }
                        break;
                     case 2:
                        // This runs on the call after sub-step 1 with no wait. It puts sherry
                        // directly on (39,22), active, then joins the matching path at sub-step 3.
                        canvas.sherry.state.active = true;
                        canvas.sherry.state.col = 39;
                        canvas.sherry.state.row = 22;
                        canvas.setMusic((canvas.playerChoice == 1) ? 2 : 1);
                        canvas.claire.hidden = true;
                        canvas.subStep++;
                        break;
                     case 3:
                        // Claire takes whichever of (38,31) and (38,32) sherry is not on, judged
                        // by sherry's row only: row 32 sends claire to 31, and any other row sends
                        // her to 32.
                        if (canvas.sherry.state.row == 32) {
                           canvas.placeActor(canvas.claire.state, 38, 31);
                        } else {
                           canvas.placeActor(canvas.claire.state, 38, 32);
                        }
                        canvas.subStep++;
                        break;
                     case 4:
                        // A target of -1 on both axes is taken throughout as "the placed actor
                        // has finished moving". Every step of the form "targetX == -1 && targetY
                        // == -1" waits on it.
                        if (canvas.claire.state.targetX == -1 && canvas.claire.state.targetY == -1) {
                           canvas.walkActor(canvas.claire.state, 5);
                           canvas.claire.hidden = false;
                           canvas.showMessage(
                              GameCanvas.TEXT_PANEL,
                              (canvas.playerChoice == 1) ? 1 : 0,
                              canvas.textFor(Texts.TXT_HEAD_OUT_MESSAGE),
                              0
                           );
                           canvas.subStep++;
                        }
                        break;
                     case 5:
                        if (canvas.lastInput != 131) {
                           // Same tile swap as step 640 sub-step 11. Here it surrounds the pair
                           // leaving: sherry and then claire each step one column left and are
                           // deactivated, 500 apart, and sub-step 8 swaps back.
                           canvas.setBlocked(192);
                           canvas.setBlocked(191);
                           canvas.unblockTile(220);
                           canvas.unblockTile(221);
                           canvas.stepStart = canvas.now;
                           canvas.subStep++;
                        }
                        break;
                     case 6:
                        if (time > 500) {
                           canvas.sherry.state.col--;
                           canvas.sherry.state.active = false;
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 7:
                        if (time > 500) {
                           canvas.claire.state.col--;
                           canvas.claire.state.active = false;
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 8:
                        if (time > 500) {
                           canvas.unblockTile(192);
                           canvas.unblockTile(191);
                           canvas.setBlocked(220);
                           canvas.setBlocked(221);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 9:
                        if (time > 100) {
                           // Same waitTime and speed values as step 640 sub-step 10, set before
                           // the columns move back.
                           canvas.waitTime = 1000;
                           canvas.speedA = 1;
                           canvas.speedB = 1;
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 10:
                        // Mirror of step 640: placeTileColumns runs with baseY 29 up to 39, with
                        // waits shrinking from 800 to 50.
                        if (time > 800) {
                           placeTileColumns(35, 29);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 11:
                        if (time > 700) {
                           placeTileColumns(35, 30);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 12:
                        if (time > 550) {
                           placeTileColumns(35, 31);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 13:
                        if (time > 400) {
                           placeTileColumns(35, 32);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 14:
                        if (time > 250) {
                           placeTileColumns(35, 33);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 15:
                        if (time > 100) {
                           placeTileColumns(35, 34);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 16:
                        if (time > 50) {
                           placeTileColumns(35, 35);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 17:
                        if (time > 50) {
                           placeTileColumns(35, 36);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 18:
                        if (time > 50) {
                           placeTileColumns(35, 37);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 19:
                        if (time > 50) {
                           placeTileColumns(35, 38);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 20:
                        if (time > 50) {
                           placeTileColumns(35, 39);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 21:
                        if (time > 50) {
                           // advanceState(true) returns normally, so the lines after it still run
                           // on this call. The companions are put at (5,8) and (5,9) before
                           // enterRoom(3, true) and set active after it. sherry's rate, set to 2
                           // in step 640, becomes 3.
                           advanceState(true);
                           canvas.claire.state.col = 5;
                           canvas.claire.state.row = 8;
                           canvas.sherry.state.col = 5;
                           canvas.sherry.state.row = 9;
                           canvas.enterRoom(3, true);
                           canvas.claire.state.active = true;
                           canvas.sherry.state.active = true;
                           canvas.sherry.rate = 3;
                        }
                        break;
                  }
                  break;
            }
            break;
         case 720:
            switch (canvas.phase) {
               case 0:
                  canvas.subStep = 0;
                  // Starts annette toward (3,8). Sub-step 0 waits for both of her targets to read
                  // -1.
                  canvas.placeActor(canvas.annette.state, 3, 8);
                  advanceState(false);
                  break;
               case 1:
                  switch (canvas.subStep) {
                     case 0:
                        if (canvas.annette.state.targetX == -1 && canvas.annette.state.targetY == -1) {
                           canvas.annette.state.stage = 7;
                           // stranger is created at (3,8), the cell annette has just reached, with
                           // owner delay 4. Annette then moves one row up to (3,7) while visitor
                           // goes to (4,8).
                           canvas.stranger = canvas.createActor(3, 3, 8, 7);
                           canvas.placeActor(canvas.annette.state, 3, 7);
                           canvas.setOwnerDelay(canvas.stranger, 4);
                           canvas.placeActor(canvas.visitor.state, 4, 8);
                           canvas.subStep++;
                        }
                        break;
                     case 1:
                        if (canvas.annette.state.targetX == -1 && canvas.annette.state.targetY == -1) {
                           // stage 7 is written again after annette's second move, before the
                           // first message.
                           canvas.annette.state.stage = 7;
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 1, canvas.textFor(Texts.TXT_SHERRY_UNCONSCIOUS_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 2:
                        if (canvas.lastInput != 131) {
                           canvas.subStep++;
                        }
                        break;
                     case 3:
                        // This waits on visitor, placed back in sub-step 0, so its arrival may
                        // already be complete by the time the message wait ends.
                        if (canvas.visitor.state.targetX == -1 && canvas.visitor.state.targetY == -1) {
                           canvas.visitor.state.stage = 5;
                           // The text depends on visitor.seen[38].flag as it was before it is set
                           // true here. Annette's flag at index 38 is cleared at the same moment,
                           // so the flag passes from annette to visitor. Sub-step 6 passes it
                           // back, and step 850 reads both flags to choose its branch.
                           canvas.showMessage(
                              GameCanvas.TEXT_PANEL,
                              0,
                              canvas.visitor.seen[38].flag ? canvas.textFor(Texts.TXT_HAVE_ANTIDOTE_MESSAGE) : canvas.textFor(Texts.TXT_GIVE_ANTIDOTE_MESSAGE),
                              0
                           );
                           canvas.visitor.seen[38].flag = true;
                           canvas.annette.seen[38].flag = false;
                           canvas.subStep++;
                        }
                        break;
                     case 4:
                        if (canvas.lastInput != 131) {
                           canvas.stepStart = canvas.now;
                           canvas.subStep++;
                        }
                        break;
                     case 5:
                        if (time > 1000) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 1, canvas.textFor(Texts.TXT_WHATS_HAPPENING_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 6:
                        if (canvas.lastInput != 131) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 0, canvas.textFor(Texts.TXT_REMAINING_ANTIDOTE_MESSAGE), 0);
                           canvas.subStep++;
                           canvas.visitor.seen[38].flag = false;
                           canvas.annette.seen[38].flag = true;
                        }
                        break;
                     case 7:
                        if (canvas.lastInput != 131) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 0, canvas.textFor(Texts.TXT_WAKE_SHERRY_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 8:
                        if (canvas.lastInput != 131) {
                           canvas.stepStart = canvas.now;
                           canvas.subStep++;
                        }
                        break;
                     case 9:
                        // This is the longest pause in the scene, 3000 from the reset in sub-step
                        // 8. The stranger's owner delay returns to 0 when it ends.
                        if (time > 3000) {
                           canvas.setOwnerDelay(canvas.stranger, 0);
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 3, canvas.textFor(Texts.TXT_I_DREAMT_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 10:
                        if (canvas.lastInput != 131) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 1, canvas.textFor(Texts.TXT_IT_WORKED_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 11:
                        if (canvas.lastInput != 131) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 0, canvas.textFor(Texts.TXT_SHERRY_OKAY_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 12:
                        if (canvas.lastInput != 131) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 1, canvas.textFor(Texts.TXT_OVER_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 13:
                        if (canvas.lastInput != 131) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 0, canvas.textFor(Texts.TXT_FIND_BROTHER_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 14:
                        if (canvas.lastInput != 131) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 1, canvas.textFor(Texts.TXT_BEGINNING_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 15:
                        if (canvas.lastInput != 131) {
                           // Sub-steps 15 to 17 move the group down column 3 in relays, each move
                           // started once the actor being watched has targets of -1. Sub-step 16
                           // watches annette; 17 and 18 watch visitor.
                           canvas.placeActor(canvas.annette.state, 3, 10);
                           canvas.subStep++;
                        }
                        break;
                     case 16:
                        if (canvas.annette.state.targetX == -1 && canvas.annette.state.targetY == -1) {
                           canvas.placeActor(canvas.annette.state, 3, 16);
                           canvas.placeActor(canvas.visitor.state, 3, 11);
                           canvas.subStep++;
                        }
                        break;
                     case 17:
                        if (canvas.visitor.state.targetX == -1 && canvas.visitor.state.targetY == -1) {
                           canvas.placeActor(canvas.stranger, 3, 12);
                           canvas.placeActor(canvas.visitor.state, 3, 13);
                           canvas.subStep++;
                        }
                        break;
                     case 18:
                        if (canvas.visitor.state.targetX == -1 && canvas.visitor.state.targetY == -1) {
                           // Owner delays 10, 9 and 8 and both speeds at 2 hold for 1000. Sub-step
                           // 19 then puts all three delays back to 0 and hides annette until
                           // sub-step 23.
                           canvas.setOwnerDelay(canvas.visitor.state, 10);
                           canvas.setOwnerDelay(canvas.annette.state, 9);
                           canvas.setOwnerDelay(canvas.stranger, 8);
                           canvas.speedA = 2;
                           canvas.speedB = 2;
                           canvas.waitTime = 500;
                           canvas.stepStart = canvas.now;
                           canvas.subStep++;
                        }
                        break;
                     case 19:
                        if (time > 1000) {
                           canvas.setMusic(0);
                           canvas.setOwnerDelay(canvas.visitor.state, 0);
                           canvas.setOwnerDelay(canvas.annette.state, 0);
                           canvas.annette.hidden = true;
                           canvas.setOwnerDelay(canvas.stranger, 0);
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 1, canvas.textFor(Texts.TXT_CURE_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 20:
                        if (canvas.lastInput != 131) {
                           // Unblocks tile 6. Step 730 sub-step 1 blocks it again.
                           canvas.unblockTile(6);
                           canvas.placeActor(canvas.annette.state, 3, 14);
                           canvas.subStep++;
                        }
                        break;
                     case 21:
                        if (canvas.annette.state.targetX == -1 && canvas.annette.state.targetY == -1) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 1, canvas.textFor(Texts.TXT_SAFER_PLACE_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 22:
                        if (canvas.lastInput != 131) {
                           canvas.playCue((byte) 4);
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 6, canvas.textFor(Texts.TXT_GET_OUT_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 23:
                        if (canvas.lastInput != 131) {
                           canvas.setMusic(1);
                           canvas.annette.hidden = false;
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 0, canvas.textFor(Texts.TXT_GET_MORE_GAMES_BUTTON), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 24:
                        if (canvas.lastInput != 131) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 1, canvas.textFor(Texts.TXT_GET_DOWN_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 25:
                        if (canvas.lastInput != 131) {
                           canvas.visitor.state.stage = 3;
                           canvas.stranger.stage = 3;
                           canvas.waitTime = 500;
                           canvas.speedA = 1;
                           canvas.speedB = 1;
                           // Blocks 7 and unblocks 19. Step 750 blocks 19 again on its taken-item
                           // branch.
                           canvas.setBlocked(7);
                           canvas.unblockTile(19);
                           canvas.stepStart = canvas.now;
                           canvas.subStep++;
                        }
                        break;
                     case 26:
                        if (time > 1000) {
                           // The actor made here is not stored in any field, so nothing later in
                           // update refers to it.
                           canvas.createActor(5, 3, 3, 7);
                           canvas.placeActor(canvas.stranger, 1, 12);
                           canvas.subStep++;
                        }
                        break;
                     case 27:
                        if (canvas.stranger.targetX == -1 && canvas.stranger.targetY == -1) {
                           canvas.stranger.stage = 1;
                           canvas.setOwnerDelay(canvas.stranger, 8);
                           canvas.clearItems();
                           advanceState(true);
                        }
                        break;
                  }
                  break;
            }
            break;
         case 730:
            switch (canvas.phase) {
               case 0:
                  // Reads partner and stranger. Within update, partner is assigned only in step
                  // 670 and stranger only in steps 720 and 840, so these calls act on whichever
                  // actors those steps last stored.
                  canvas.setOwnerDelay(canvas.partner, 4);
                  canvas.clearItems();
                  canvas.playCue((byte) 2);
                  canvas.setOwnerDelay(canvas.stranger, 0);
                  canvas.placeActor(canvas.visitor.state, 2, 12);
                  canvas.subStep = 0;
                  advanceState(false);
                  break;
               case 1: {
                  switch (canvas.subStep) {
                     case 0:
                        if (canvas.visitor.state.targetX == -1 && canvas.visitor.state.targetY == -1) {
                           canvas.visitor.state.stage = 5;
                           canvas.stepStart = canvas.now;
                           canvas.subStep++;
                        }
                        break;
                     case 1:
                        if (time > 1000) {
                           // Blocks tile 6 again, undoing step 720 sub-step 20, 1000 after visitor
                           // arrives at (2,12).
                           canvas.setBlocked(6);
                           canvas.visitor.state.stage = 7;
                           canvas.setOwnerDelay(canvas.visitor.state, 9);
                           canvas.stepStart = canvas.now;
                           canvas.subStep++;
                        }
                        break;
                     case 2:
                        if (time > 500) {
                           // Annette is set directly on (3,14), the cell step 720 sub-step 20 sent
                           // her to, and then moved one row up.
                           canvas.annette.state.col = 3;
                           canvas.annette.state.row = 14;
                           canvas.placeActor(canvas.annette.state, 3, 13);
                           canvas.subStep++;
                        }
                        break;
                     case 3:
                        if (canvas.annette.state.targetX == -1 && canvas.annette.state.targetY == -1) {
                           canvas.annette.state.stage = 3;
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 4:
                        if (time > 1000) {
                           canvas.setOwnerDelay(canvas.visitor.state, 0);
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 0, canvas.textFor(Texts.TXT_RECOVERY_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 5:
                        if (canvas.lastInput != 131) {
                           canvas.visitor.state.stage = 5;
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 0, canvas.textFor(Texts.TXT_ARE_YOU_OKAY_SHERRY_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 6:
                        if (canvas.lastInput != 131) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 3, canvas.textFor(Texts.TXT_THINK_SO_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 7:
                        if (canvas.lastInput != 131) {
                           canvas.stepStart = canvas.now;
                           canvas.subStep++;
                        }
                        break;
                     case 8:
                        if (time > 1000) {
                           canvas.waitTime = 1000;
                           canvas.stepStart = canvas.now;
                           canvas.subStep++;
                        }
                        break;
                     case 9:
                        if (time > 1500) {
                           canvas.visitor.state.stage = 7;
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 1, canvas.textFor(Texts.TXT_TRAIN_STOPPED_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 10:
                        if (canvas.lastInput != 131) {
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 1, canvas.textFor(Texts.TXT_TIME_TO_LEAVE_MESSAGE), 0);
                           canvas.placeActor(canvas.annette.state, 3, 11);
                           canvas.subStep++;
                        }
                        break;
                     case 11:
                        if (canvas.lastInput != 131) {
                           // Needs both a cleared message and annette's arrival. Each is checked
                           // again on every call until both hold on the same call.
                           if (canvas.annette.state.targetX == -1 && canvas.annette.state.targetY == -1) {
                              canvas.visitor.state.stage = 1;
                              canvas.showMessage(GameCanvas.TEXT_PANEL, 0, canvas.textFor(Texts.TXT_FOLLOWING_US_MESSAGE), 0);
                              canvas.subStep++;
                           }
                        }
                        break;
                     case 12:
                        if (canvas.lastInput != 131) {
                           canvas.visitor.state.stage = 1;
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 1, canvas.textFor(Texts.TXT_HAVE_TO_GO_MESSAGE), 0);
                           canvas.placeActor(canvas.annette.state, 4, 10);
                           canvas.placeActor(canvas.visitor.state, 3, 11);
                           canvas.placeActor(canvas.stranger, 3, 10);
                           canvas.subStep++;
                        }
                        break;
                     case 13:
                        if (canvas.lastInput != 131) {
                           // Unlike other placement waits, this test mixes fields across the two
                           // actors. Both actors' targets must be -1 on both axes.
                           if (canvas.annette.state.targetX == -1 && canvas.visitor.state.targetY == -1 &&
                                 canvas.visitor.state.targetX == -1 && canvas.annette.state.targetY == -1) {
                              // The && means stranger is re-placed only when it differs on both
                              // axes. At (4,10) its column already matches, so no new move is
                              // made; at (3,10) its targets are reset and it is sent to (4,9).
                              if (canvas.stranger.col != 4 && canvas.stranger.row != 9) {
                                 canvas.stranger.targetX = -1;
                                 canvas.stranger.targetY = -1;
                                 canvas.placeActor(canvas.stranger, 4, 9);
                              }
                              canvas.visitor.state.stage = 1;
                              canvas.showMessage(GameCanvas.TEXT_PANEL, 0, canvas.textFor(Texts.TXT_GO_WHERE_MESSAGE), 0);
                              canvas.placeActor(canvas.annette.state, 5, 9);
                              canvas.placeActor(canvas.visitor.state, 5, 8);
                              canvas.subStep++;
                           }
                        }
                        break;
                     case 14:
                        if (canvas.lastInput != 131) {
                           if (canvas.annette.state.targetX == -1 && canvas.visitor.state.targetY == -1 &&
                                 canvas.visitor.state.targetX == -1 && canvas.annette.state.targetY == -1) {
                              canvas.visitor.state.stage = 7;
                              canvas.annette.state.stage = 3;
                              canvas.showMessage(GameCanvas.TEXT_PANEL, 1, canvas.textFor(Texts.TXT_TAKE_OUT_UMBRELLA_MESSAGE), 0);
                              // Unlike sub-step 13, stranger is sent to (4,9) here without any
                              // position check.
                              canvas.placeActor(canvas.stranger, 4, 9);
                              canvas.subStep++;
                           }
                        }
                        break;
                     case 15:
                        if (canvas.lastInput != 131) {
                           canvas.visitor.state.stage = 1;
                           canvas.annette.state.stage = 1;
                           // Tiles 10 and 9 are blocked as both companions drop to stage 1. The
                           // 2000 wait that follows starts here.
                           canvas.setBlocked(10);
                           canvas.setBlocked(9);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 16:
                        if (time > 2000) {
                           canvas.annette.state.active = false;
                           canvas.placeActor(canvas.stranger, 5, 9);
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 17:
                        if (time > 1000) {
                           canvas.visitor.state.active = false;
                           // Same both-axes test as sub-step 13, now for (5,9): stranger is
                           // re-sent only when it is off column 5 and off row 9.
                           if (canvas.stranger.col != 5 && canvas.stranger.row != 9) {
                              canvas.stranger.targetX = -1;
                              canvas.stranger.targetY = -1;
                              canvas.placeActor(canvas.stranger, 5, 9);
                           }
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 18:
                        // After 1000, a stranger whose targets read -1 is deactivated. Otherwise,
                        // if it is off both column 5 and row 9, it is sent to (5,9) again and the
                        // 1000 restarts. A stranger on column 5 or row 9 that has not arrived
                        // leaves the sub-step waiting with no new move.
                        if (time > 1000 && canvas.stranger.targetX == -1 && canvas.stranger.targetY == -1) {
                           canvas.stranger.active = false;
                           canvas.subStep++;
                           canvas.stepStart = canvas.now;
                        } else if (time > 1000 && canvas.stranger.col != 5 && canvas.stranger.row != 9) {
                           canvas.stranger.targetX = -1;
                           canvas.stranger.targetY = -1;
                           canvas.placeActor(canvas.stranger, 5, 9);
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 19:
                        if (time > 2000L) {
                           // From phase 1 a plain advance goes to phase 0 of the next number, so
                           // this chains straight into step 731 instead of ending the script.
                           advanceState(false);
                        }
                        break;
                  }
                  break;
               }
            }
            break;
         case 731:
            switch (canvas.phase) {
               case 0:
                  // counter starts at 50 and rises by one with each sub-step below.
                  canvas.counter = 50;
                  canvas.subStep = 0;
                  canvas.stepStart = canvas.now;
                  canvas.playCue((byte) 5);
                  advanceState(false);
                  break;
               case 1: {
                  switch (canvas.subStep) {
                     // Sub-step 2 is the only 1000 interval; every other sub-step below 23 waits
                     // 3000 through the default branch. Trace: counter is 51 after sub-step 0, 52
                     // after 1, 53 after 2, and 73 on reaching sub-step 23.
                     case 2:
                        if (time > 1000) {
                           canvas.subStep++;
                           canvas.counter++;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 23:
                        // Sub-step 23 has no transition of its own. It plays sound 3 on every call
                        // while ammo is not 0, and the step keeps returning 1.
                        if (canvas.ammo != 0) {
                           canvas.playSound(3, 129);
                        }
                        break;
                     default:
                     if (time > 3000) {
                        canvas.subStep++;
                        canvas.counter++;
                        canvas.stepStart = canvas.now;
                     }
                  }
                  break;
               }
               default:
                  // Any phase other than 0 and 1 returns 0 here, skipping the return 1 below.
                  return 0;
            }

            return 1;
         case 732:
            switch (canvas.phase) {
               case 0:
                  // Phase 1 has no transition within update. Every call with lastInput other than
                  // 131 plays sound 1, and the step keeps returning 1.
                  canvas.showMessage(GameCanvas.TEXT_PANEL, 6, canvas.textFor(Texts.TXT_DEATH_MESSAGE), 0);
                  canvas.subStep = 0;
                  advanceState(false);
                  break;
               case 1:
                  if (canvas.lastInput != 131) {
                     canvas.playSound(1, 129);
                  }
                  break;
               default:
                  return 0;
            }

            return 1;
         case 750:
            switch (canvas.phase) {
               case 0:
                  // Ends at once when hasMonsterProduct (set by step 760) is true and item 11 is
                  // not taken. Otherwise it shows a message and waits in phase 1.
                  if (canvas.hasMonsterProduct && !canvas.items[11].taken) {
                     advanceState(true);
                  } else {
                     canvas.showMessage(GameCanvas.TEXT_PANEL, 1, canvas.textFor(Texts.TXT_PUSH_BIRKIN_MESSAGE), 0);
                     canvas.subStep = 0;
                     advanceState(false);
                  }
                  break;
               case 1:
                  switch (canvas.subStep) {
                     case 0:
                        if (canvas.lastInput != 131) {
                           // Given what phase 0 checked, reaching here means hasMonsterProduct is
                           // false or item 11 is taken, so one of these two branches runs. The
                           // taken branch blocks 11, 8 and 19 and unblocks 20, 22 and 21.
                           if (!canvas.hasMonsterProduct) {
                              canvas.showMessage(GameCanvas.TEXT_PANEL, 6, canvas.textFor(Texts.TXT_LOCKDOWN_MESSAGE), 0);
                           } else if (canvas.items[11].taken) {
                              canvas.setBlocked(11);
                              canvas.setBlocked(8);
                              canvas.setBlocked(19);
                              canvas.unblockTile(20);
                              canvas.unblockTile(22);
                              canvas.unblockTile(21);
                              canvas.showMessage(GameCanvas.TEXT_PANEL, 0, canvas.textFor(Texts.TXT_CONTAMINATE_CLEARED_MESSAGE), 0);
                           }
                           canvas.subStep++;
                        }
                        break;
                     case 1:
                        if (canvas.lastInput != 131) {
                           advanceState(true);
                        }
                        break;
                  }
                  break;
            }
            break;
         case 760:
            switch (canvas.phase) {
               case 0:
                  // This sets the flag that step 750 checks, before the message is shown.
                  canvas.hasMonsterProduct = true;
                  canvas.showMessage(GameCanvas.TEXT_PANEL, 6, canvas.textFor(Texts.TXT_MONSTER_PRODUCT_MESSAGE), 0);
                  advanceState(false);
                  break;
               case 1:
                  if (canvas.lastInput != 131) {
                     advanceState(true);
                  }
                  break;
            }
            break;
         case 770:
            switch (canvas.phase) {
               case 0:
                  // Slots 1 to 3 add 10 to claire.itemStats at that slot, and slot 4 adds 5; for
                  // example, slot 2 raises itemStats[2] by 10. Any other slot moves to phase 1
                  // with no stat change and no message, and phase 1 still runs its tile changes on
                  // the next call whose lastInput is not 131.
                  switch (canvas.visitor.slot) {
                     case 1:
                        canvas.claire.itemStats[canvas.visitor.slot] += 10;
                        break;
                     case 2:
                        canvas.claire.itemStats[canvas.visitor.slot] += 10;
                        break;
                     case 3:
                        canvas.claire.itemStats[canvas.visitor.slot] += 10;
                        break;
                     case 4:
                        canvas.claire.itemStats[canvas.visitor.slot] += 5;
                        break;
                     default:
                        advanceState(false);
                        return 1;
                  }

                  advanceState(false);
                  // Passes 2 and the slot's ITEM_SPRITES entry as the first two arguments, not
                  // TEXT_PANEL and a number. Only slots 1 to 4 reach this line.
                  canvas.showMessage(
                     2,
                     GameCanvas.ITEM_SPRITES[canvas.visitor.slot],
                     canvas.textFor(Texts.TXT_FOUND_AMMO_MESSAGE),
                     0
                  );
                  break;
               case 1:
                  if (canvas.lastInput != 131) {
                     // Blocks 24 and unblocks 0 once the message is passed, then ends.
                     canvas.setBlocked(24);
                     canvas.unblockTile(0);
                     advanceState(true);
                  }
                  break;
            }
            break;
         case 780:
            switch (canvas.phase) {
               case 0:
                  canvas.showMessage(GameCanvas.TEXT_PANEL, 0, canvas.textFor(Texts.TXT_JUMP_OFF_TRAIN_MESSAGE), 0);
                  advanceState(false);
                  break;
               case 1:
                  if (canvas.lastInput != 131) {
                     advanceState(true);
                  }
                  break;
            }
            break;
         case 840:
            switch (canvas.phase) {
               case 0:
                  // playerChoice picks which of (36,19) and (36,16) claire gets. Sherry takes the
                  // other in sub-step 0, and the walk directions in sub-step 1 swap on the same
                  // choice.
                  if (canvas.playerChoice == 1) {
                     canvas.placeActor(canvas.claire.state, 36, 19);
                  } else {
                     canvas.placeActor(canvas.claire.state, 36, 16);
                  }
                  canvas.stepStart = canvas.now;
                  canvas.subStep = 0;
                  advanceState(false);
                  break;
               case 1:
                  switch (canvas.subStep) {
                     case 0:
                        if (time > 1000) {
                           // Sherry is put directly on (39,21) before placeActor, so her move
                           // starts from that cell, 1000 after claire's began.
                           canvas.sherry.state.col = 39;
                           canvas.sherry.state.row = 21;
                           if (canvas.playerChoice == 1) {
                              canvas.placeActor(canvas.sherry.state, 36, 16);
                           } else {
                              canvas.placeActor(canvas.sherry.state, 36, 19);
                           }
                           canvas.subStep++;
                        }
                        break;
                     case 1:
                        // Each actor is walked as soon as its own targets read -1, and again on
                        // every call until both have arrived. Only then does the message show and
                        // the sub-step advance.
                        if (canvas.claire.state.targetX == -1 && canvas.claire.state.targetY == -1) {
                           if (canvas.playerChoice == 1) {
                              canvas.walkActor(canvas.claire.state, 3);
                           } else {
                              canvas.walkActor(canvas.claire.state, 7);
                           }
                        }
                        if (canvas.sherry.state.targetX == -1 && canvas.sherry.state.targetY == -1) {
                           if (canvas.playerChoice == 1) {
                              canvas.walkActor(canvas.sherry.state, 7);
                           } else {
                              canvas.walkActor(canvas.sherry.state, 3);
                           }
                        }
                        if (canvas.claire.state.targetX == -1 && canvas.claire.state.targetY == -1 &&
                              canvas.sherry.state.targetX == -1 && canvas.sherry.state.targetY == -1) {
                           canvas.subStep++;
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 1, canvas.textFor(Texts.TXT_LEAVE_SHERRY_MESSAGE), 0);
                        }
                        break;
                     case 2:
                        if (canvas.lastInput != 131) {
                           // stranger is created inactive at (36,17) with owner delay 4, and
                           // counter is set to 35 for the ticks below.
                           canvas.stranger = canvas.createActor(3, 36, 17, 1);
                           canvas.setOwnerDelay(canvas.stranger, 4);
                           canvas.stranger.active = false;
                           canvas.setOwnerDelay(canvas.annette.state, 11);
                           canvas.counter = 35;
                           canvas.subStep++;
                        }
                        break;
                     case 3:
                     case 4:
                     case 5:
                     case 6:
                        // Four ticks 200 apart raise counter from 35 to 36, 37, 38 and 39. The
                        // fourth tick reaches 39, so stranger is activated at (36,17) and counter
                        // reset to 0 as sub-step 7 begins.
                        if (time > 200) {
                           canvas.counter++;
                           canvas.stepStart = canvas.now;
                           canvas.subStep++;
                           if (canvas.counter >= 39) {
                              canvas.stranger.active = true;
                              canvas.stranger.col = 36;
                              canvas.stranger.row = 17;
                              canvas.counter = 0;
                           }
                        }
                        break;
                     case 7:
                        if (time > 1000) {
                           // The 1000 here counts from the last tick's reset of stepStart.
                           canvas.clearItems();
                           canvas.setOwnerDelay(canvas.annette.state, 0);
                           canvas.subStep++;
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 0, canvas.textFor(Texts.TXT_PARTING_MESSAGE), 0);
                        }
                        break;
                     case 8:
                        if (canvas.lastInput != 131) {
                           advanceState(true);
                        }
                        break;
                  }
                  break;
            }
            break;
         case 850:
            switch (canvas.phase) {
               case 0:
                  // With both seen[38] flags false, sub-step 0 ends after the message. With either
                  // flag true, the antidote path starts at sub-step 1. Step 720 leaves annette's
                  // flag true when it finishes.
                  if (!canvas.visitor.seen[38].flag && !canvas.annette.seen[38].flag) {
                     canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_LEAVE_SHERRY_MESSAGE), 0);
                     canvas.subStep = 0;
                  } else {
                     canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_USE_ANTIDOTE_MESSAGE), 0);
                     canvas.subStep = 1;
                  }
                  advanceState(false);
                  break;
               case 1:
                  switch (canvas.subStep) {
                     case 0:
                        if (canvas.lastInput != 131) {
                           advanceState(true);
                        }
                        break;
                     case 1:
                        if (canvas.lastInput != 131) {
                           // As in step 670, tile values are compared, so any cell with the same
                           // value as (36,16) counts. Sherry on such a cell is first moved aside
                           // to (38,17); otherwise claire goes straight to (36,16).
                           if (canvas.tileMap[canvas.sherry.state.col][canvas.sherry.state.row] ==
                                 canvas.tileMap[36][16]) {
                              canvas.placeActor(canvas.sherry.state, 38, 17);
                              canvas.subStep++;
                           } else {
                              canvas.placeActor(canvas.claire.state, 36, 16);
                              canvas.subStep = 3;
                           }
                        }
                        break;
                     case 2:
                        if (!canvas.isOccupied(canvas.sherry.state) && canvas.sherry.state.col == 38 &&
                              canvas.sherry.state.row == 17) {
                           canvas.walkActor(canvas.sherry.state, 5);
                           canvas.placeActor(canvas.claire.state, 36, 16);
                           canvas.subStep = 3;
                        }
                        break;
                     case 3:
                        if (!canvas.isOccupied(canvas.claire.state) && canvas.claire.state.col == 36 &&
                              canvas.claire.state.row == 16) {
                           canvas.walkActor(canvas.claire.state, 7);
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_ADMINISTER_ANTIDOTE_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 4:
                        if (canvas.lastInput != 131) {
                           canvas.setOwnerDelay(canvas.claire.state, 8);
                           // counter starts at 39 here, and sub-steps 5 to 8 raise it to 43, 200
                           // apart. stranger must already hold an actor from step 720 or 840,
                           // since it is deactivated here.
                           canvas.counter = 39;
                           canvas.subStep++;
                           canvas.stranger.active = false;
                           canvas.stepStart = canvas.now;
                        }
                        break;
                     case 5:
                     case 6:
                     case 7:
                     case 8:
                        if (time > 200) {
                           canvas.counter++;
                           canvas.stepStart = canvas.now;
                           canvas.subStep++;
                        }
                        break;
                     case 9:
                        if (time > 250) {
                           canvas.setOwnerDelay(canvas.claire.state, 0);
                           canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_SHERRY_RECOVERED_MESSAGE), 0);
                           canvas.subStep++;
                        }
                        break;
                     case 10:
                        if (canvas.lastInput != 131) {
                           // hasPasscode is the second of step 710's checks; setting it here,
                           // along with blocking 227, lets step 710 go on to its companion check.
                           canvas.setBlocked(227);
                           canvas.hasPasscode = true;
                           advanceState(true);
                        }
                        break;
                  }
                  break;
            }
            break;
         case 860:
            switch (canvas.phase) {
               case 0:
                  // Sets phase 3 directly rather than through advanceState, so step and subStep
                  // stay as they are. Phase 3 then waits for lastInput to be exactly 384, the
                  // value step 670 sub-step 19 writes.
                  canvas.phase = 3;
                  break;
               case 3:
                  if (canvas.lastInput == 384) {
                     advanceState(true);
                  }
                  break;
               default:
                  // Other phases, such as 1 or 2, return 0 here.
                  return 0;
            }

            return 1;
         case 870:
            // No phase dispatch: the message and the jump both happen on the first call. 0x01 is
            // tested first, so with both bits set the blue message is shown.
            if ((canvas.doneFlags & 0x01) != 0) {
               canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_BLUE_LIGHT_MESSAGE), 0);
            } else if ((canvas.doneFlags & 0x02) != 0) {
               canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_GREEN_LIGHT_MESSAGE), 0);
            } else {
               canvas.showMessage(GameCanvas.TEXT_PANEL, 2, canvas.textFor(Texts.TXT_GVIRUS_MACHINE_MESSAGE), 0);
            }
            advanceState(true);
            break;
         default:
            // Unlisted steps, including the step 0 a jump leaves behind, return 0.
            return 0;
      }

      return 1;
   }
}
