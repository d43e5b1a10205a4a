/*
 * Renders one frame of the board view. drawMap paints the tile region under the camera. drawBoard
 * gathers characters, units, shots and effects into a draw list ordered by cell and then paints
 * it. drawHud overlays the slot box, the meter and the counters. Every board position is a tile
 * passed through tileToScreenX/tileToScreenY, minus cameraX/cameraY, plus the shared
 * offsetX/offsetY, so changing those fields moves the whole scene together; drawBoard rebuilds the
 * list from drawCount = 0 on every call, so nothing in it carries over between frames.
 */
package unnamed;

// Drawing code for the heads-up display, the board pieces, the units, the shots and the effects.
public class GameScreen implements GameView {

  boolean paused = false;
  boolean blinking = false;
  public byte phase = 0;

  private Painter painter;
  private BitmapFont textRenderer;

  private int frameCounter = 0;

  protected static int screenHeight;
  protected static int screenWidth;
  protected static int cameraOffsetX;
  protected static int cameraOffsetY;

  boolean gameOver2 = false;

  public static byte DIR_UP = 0;

  public static byte nextState = -1;
  public static byte mode = 0;

  public int flags;

  public static final int[] GROUP_IDS = {0, 1, 2, 3, 4, 5};
  private javax.microedition.lcdui.Image[] cachedImages = new javax.microedition.lcdui.Image[ITEM_IMAGE_COUNT];

  /**
   * Read by the HUD: cooldown selects the slot and 127 is handled as no slot at all; delays and
   * flags are per-slot arrays indexed by cooldown; animation.limit over animation.source sets the
   * meter fill.
   */
  Enemy playerState;
  byte difficulty;
  Actor[] units;
  /**
   * drawBoard loops over exactly 5 effects and 10 shots, so these lengths and those loop bounds
   * must change together; every slot must be non-null because each one is read.
   */
  Effect[] effects = new Effect[5];
  Shot[] effects2 = new Shot[10];

  // Draw list: index into the owning array and the kind of object (0..4) at each slot.
  short[] drawOrder = new short[150];
  /**
   * Kinds: 0 is a characters entry, 1 and 4 are units entries, 2 is an effects2 shot and 3 is an
   * effects entry. The 150 slots must cover characterCount plus the entries from both 24-unit
   * passes plus 15 shots and effects, since insertion never checks the bound.
   */
  byte[] drawKind = new byte[150];
  short drawCount;

  byte offsetX;
  byte offsetY;
  byte mapWidth;
  byte mapHeight;

  RoomData roomData = new RoomData();
  int cameraX;
  int cameraY;
  byte activeTeam;
  short characterCount;
  Entity[] characters;
  short[][] gateTypes;

  long startTime;
  int lastTick;
  private javax.microedition.lcdui.Image turnIcon;
  private int turnCount;
  private javax.microedition.lcdui.Image checkIcon;

  private javax.microedition.lcdui.Image leonHeadImage;
  byte countdown;

  /**
   * Indexed [x][y] by tile; an object is sorted and drawn only when the kind of its cell equals
   * activeTeam.
   */
  byte[][] cellKinds;

  private byte aiMode;
  private int stageIndex;
  private int[][] stageTable;
  private long elapsedMs;

  void drawHud(javax.microedition.lcdui.Graphics g) {
    boolean visible = true;
    // The box sits 41 pixels in from the right edge; with screenWidth 176, hudX is 135 and the
    // meter placed 21 further right starts at 156.
    int hudX = screenWidth - 4 - 14 - 7 - 16;
    final int hudY = 2;
    final int colSize = 14;
    final int rowSize = 14;

    // Outer frame in one colour, then a 14x14 inner fill one pixel inside it.
    setRgb(g, 6, 78, 83);
    drawFrame2(g, hudX, hudY, colSize + 2, rowSize + 2);
    setRgb(g, 130, 135, 121);
    fillBox(g,hudX + 1, hudY + 1, colSize, rowSize);

    // The edge lines turn green while isReady holds and red otherwise, so the colour follows the
    // slot's cooldown time.
    if (isReady()) {
      setRgb(g, 0, 255, 0);
    } else {
      setRgb(g, 255, 0, 0);
    }

    // Each edge line runs one pixel outside the 16x16 frame and stops short of the corners; the
    // four 1x1 frames below fill those corners.
    drawLine(g,hudX + 1, hudY - 1, hudX + colSize, hudY - 1);
    drawLine(g,hudX + 1, hudY + rowSize + 2, hudX + colSize, hudY + rowSize + 2);
    drawLine(g,hudX + colSize + 2, hudY + 1, hudX + colSize + 2, hudY + rowSize);
    drawLine(g,hudX - 1, hudY + 1, hudX - 1, hudY + rowSize);

    drawFrame2(g, hudX, hudY, 1, 1);
    drawFrame2(g, hudX + colSize + 1, hudY, 1, 1);
    drawFrame2(g, hudX + colSize + 1, hudY + rowSize + 1, 1, 1);
    drawFrame2(g, hudX, hudY + rowSize + 1, 1, 1);

    setRgb(g, 255, 255, 255);

    // With cooldown 127 only the check icon is drawn; any other value must be a valid index into
    // GROUP_IDS, delays, flags and cachedImages.
    if (playerState.cooldown != 127) {
      // Applies only when count equals the slot's GROUP_IDS entry and neither cooldown nor count
      // is zero.
      if (playerState.count == GROUP_IDS[playerState.cooldown]
          && playerState.cooldown != 0 && playerState.count != 0) {
        // The red phase needs delays at or below zero and flag bit 0x200; startTime % 600 < 300
        // makes it red for the first half of every 600-unit period of startTime.
        if (playerState.delays[playerState.cooldown] <= 0
            && (flags & 0x200) != 0
            && startTime % 600 < 300) {
          setRgb(g, 255, 0, 0);
        } else {
          setRgb(g, 255, 255, 255);
        }
      }
      // The number is drawn twice, first in black one pixel right and down, then in white, so it
      // reads on any background.
      if (playerState.flags[playerState.cooldown] && playerState.cooldown != 0) {
        painter.setDrawColor(g, 0);
        textRenderer.drawAligned(g, "" + playerState.delays[playerState.cooldown],
            hudX - 3 + 1, hudY + 14 - textRenderer.getCharHeight(1) + 1,
            screenWidth, 8, 1);
        painter.setDrawColor(g, 0xffffff);
        textRenderer.drawAligned(g, "" + playerState.delays[playerState.cooldown],
            hudX - 3, hudY + 14 - textRenderer.getCharHeight(1),
            screenWidth, 8, 1);
      }
      // The slot picture is taken from cachedImages by cooldown and placed at the inner top-left
      // of the box.
      drawPieceImage(g, playerState.cooldown, hudX + 1, hudY + 1);

      // When the slot's flag is false, the check icon covers the slot picture.
      if (!playerState.flags[playerState.cooldown]) {
        Painter.drawImageTransformed(g, checkIcon, hudX, hudY, 0, 20);
      }
    } else {
      Painter.drawImageTransformed(g, checkIcon, hudX, hudY, 0, 20);
    }

    hudX += 21;

    // Below 5, the meter is skipped on every frame where frameCounter is a multiple of 5, so it
    // flickers.
    if (playerState.animation.limit < 5) {
      if (frameCounter % 5 == 0) {
        visible = false;
      }
    }
    if (visible) {
      // First the empty meter from source x 16, then the filled part from x 0 over it.
      drawClipped(g, 2, hudX, hudY, 16, 16, 16, 0, 0);

      // Fill height is 16 * limit / source in integer math, drawn from the bottom up; limit 3 and
      // source 12 give height 4 at hudY + 12, with source rows starting at y 12.
      drawClipped(g, 2, hudX, hudY + 16 - 16 * playerState.animation.limit / playerState.animation.source,
          16, 16 * playerState.animation.limit / playerState.animation.source, 0, 16 - 16 * playerState.animation.limit / playerState.animation.source, 0);
    }

    // aiMode picks the top-left counter: 2 shows turnIcon with turnCount, 1 shows leonHeadImage
    // with countdown, 0 shows the clock when room flag 1 is set.
    if (aiMode == 2) {
      Painter.drawImageTransformed(g, turnIcon, 2, 2, 0, 20);
      painter.setDrawColor(g, 0);
      textRenderer.drawAligned(g, "" + turnCount, 4 + turnIcon.getWidth() + 1, 3,
          screenWidth, 4, 1);
      painter.setDrawColor(g, 0xffffff);
      textRenderer.drawAligned(g, "" + turnCount, 4 + turnIcon.getWidth(), 2,
          screenWidth, 4, 1);
    } else if (aiMode == 1) {
      Painter.drawImageTransformed(g, leonHeadImage, 2, 2, 0, 20);
      painter.setDrawColor(g, 0);
      textRenderer.drawAligned(g, "" + countdown, 4 + leonHeadImage.getWidth() + 1, 3,
          screenWidth, 4, 1);
      painter.setDrawColor(g, 0xffffff);
      textRenderer.drawAligned(g, "" + countdown, 4 + leonHeadImage.getWidth(), 2,
          screenWidth, 4, 1);

    } else if (aiMode == 0){
      if (hasRoomFlagB(1)) {
        final int SECOND = 1000;
        // elapsedMs 125000 gives min 2 and sec 5, shown as 2:05; seconds are zero-padded to two
        // digits, minutes are not.
        int min = (int) (elapsedMs / SECOND / 60);
        int sec = (int) (elapsedMs / SECOND - min * 60);
        String secStr = "";
        if (sec >= 10) {
          secStr += sec;
        } else {
          secStr += "0" + sec;
        }
        painter.setDrawColor(g, 0);
        textRenderer.drawAligned(g, min + ":" + secStr, 3, 3,
            screenWidth, 4, 0);
        painter.setDrawColor(g, 0xffffff);
        textRenderer.drawAligned(g, min + ":" + secStr, 2, 2,
            screenWidth, 4, 0);
      }
    }
    // In mode 0 with room flag 0x100 a bottom turn counter appears as "turnCount / maxTurn",
    // placed from cameraOffsetX.
    if (aiMode == 0 && hasRoomFlagB(0x100)) {
      Painter.drawImageTransformed(g, turnIcon, cameraOffsetX - 2, screenHeight - turnIcon.getHeight() - 2,
          0, 24);
      int maxTurn;

      // Flag 0x80 takes the limit from column 7 of the stage row, otherwise from column 2;
      // stageIndex must be a valid row.
      if (hasRoomFlagB(0x80)) {
        maxTurn = stageTable[stageIndex][7];
      } else {
        maxTurn = stageTable[stageIndex][2];
      }

      // Here the black pass is one pixel above the white one and at the same x.
      painter.setDrawColor(g, 0);
      textRenderer.drawAligned(g, "" + turnCount + " / " + maxTurn,
          cameraOffsetX + 2, screenHeight - textRenderer.getCharHeight(1) - 2,
          screenWidth, 4, 1);
      painter.setDrawColor(g, 0xffffff);

      textRenderer.drawAligned(g, "" + turnCount + " / " + maxTurn,
          cameraOffsetX + 2, screenHeight - textRenderer.getCharHeight(1) - 1,
          screenWidth, 4, 1);
    }
  }

  /**
   * index must lie within cachedImages; 20 is the value of Graphics.TOP | Graphics.LEFT.
   */
  void drawPieceImage(javax.microedition.lcdui.Graphics g, byte index, int cursorX, int cursorY) {
    Painter.drawImageTransformed(g, cachedImages[index], cursorX, cursorY,
        0, 20);
  }
  private long[] cooldownUntil = new long[5];

  /**
   * 127 is never ready, slot 5 is always ready without reading cooldownUntil (which holds only
   * slots 0..4), and other slots are ready once startTime has reached cooldownUntil for that slot.
   */
  private boolean isReady() {
    if (playerState.cooldown == 127) {
      return false;
    }
    if (playerState.cooldown == 5){
      return true;
    }
    return !(cooldownUntil[playerState.cooldown] > startTime);
  }

  /**
   * Draws character q at the given screen point, using its type to pick the image and a row of
   * gateTypes for the layout.
   */
  void drawCharacter(javax.microedition.lcdui.Graphics g, int q, int cursorX, int cursorY) {
    int imageFrame;
    int targetX = 0, targetY = 0;

    Entity caster = characters[q];
    byte type = caster.type;
    // Character images start at image 9, one image per type.
    imageFrame = 9 + type;

    // Only the character at selectedCharacter gets offsetDx/offsetDy added to its draw offsets;
    // all others use them unchanged.
    if (selectedCharacter == q) {
      targetX = offsetDx;
      targetY = offsetDy;
    }

    // Matched against the drawEffect call, gateTypes[type] columns 2 and 3 take the place of the
    // draw offsets, columns 0 and 1 the width and height, and caster.active the place of the flip
    // flag.
    drawSpriteFrame(g, imageFrame, cursorX,
        cursorY,
        gateTypes[type][2] + targetX,
        gateTypes[type][3] + targetY,
        gateTypes[type][0],
        gateTypes[type][1],
        0, 0, 0, caster.active);

    for (int i = 0; i < characters[q].frame; i++) {
      if (!characters[q].animations[i].visible) {
      }
    }
  }

  /**
   * One row per unit sizeIndex; drawBoard reads column 1 as the unit's length, so sizeIndex 10
   * ({3,5}) moves its reference cell back 4 tiles and {1,2} rows move it back 1.
   */
  public static final int[][] UNIT_SIZES = {
     {1,2},
      {1,2},
      {1,2},
      {1,1},
      {1,2},
      {1,1},
      {1,2},
      {1,2},
      {1,1},
      {1,1},
      {3,5},
      {1,1},
  };

  /**
   * Indexed by shot or effect state: states 5..20 use image 140, 21..36 use 150, 37..39 use 152.
   */
  public static final int[] IMAGE_IDS =
      {8, 8,8,8,8,140, 140, 140, 140, 140, 140, 140, 140, 140, 140, 140, 140, 140,
          140, 140, 140, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150,
          150, 150, 150, 150, 152, 152, 152, 0};

  /**
   * Index into characters of the one drawn with the offsetDx/offsetDy shift; a value outside
   * 0..characterCount-1 matches no character.
   */
  int selectedCharacter;
  int offsetDx;
  int offsetDy;

  private javax.microedition.lcdui.Image markerIcon1;
  /**
   * The three gate entities each get their own icon in drawMarkers, shown only while solid.
   */
  Entity gateLeft;
  private javax.microedition.lcdui.Image ammoImage;
  Entity gateRight;
  private javax.microedition.lcdui.Image markerIcon3;
  Entity gateCenter;

  /**
   * Each marker sits at its gate's tile minus the camera, nudged right by 10, 10 or 3 pixels;
   * unlike board objects it does not get offsetX/offsetY.
   */
  private void drawMarkers(javax.microedition.lcdui.Graphics g) {
    int x;
    int y;
    if (gateLeft.solid) {
      x = tileToScreenX(gateLeft.state, gateLeft.direction) - cameraX;
      y = tileToScreenY(gateLeft.state, gateLeft.direction) - cameraY;
      x += 10;
      y += 0;
      Painter.drawImageTransformed(g, markerIcon1, x, y,
          0, 20);
    }
    if (gateRight.solid) {
      x = tileToScreenX(gateRight.state, gateRight.direction) - cameraX;
      y = tileToScreenY(gateRight.state, gateRight.direction) - cameraY;
      x += 10;
      y += 0;
      Painter.drawImageTransformed(g, ammoImage, x, y,
          0, 20);
    }
    if (gateCenter.solid) {
      x = tileToScreenX(gateCenter.state, gateCenter.direction) - cameraX;
      y = tileToScreenY(gateCenter.state, gateCenter.direction) - cameraY;
      x += 3;
      y += 0;
      Painter.drawImageTransformed(g, markerIcon3, x, y,
          0, 20);
    }
  }

  /**
   * Builds the draw list in five passes (characters, two unit passes, shots, effects), each
   * inserting into what earlier passes left, then draws markers, the list, and characters peeking
   * over a team border.
   */
  void drawBoard(javax.microedition.lcdui.Graphics g) {

    int q;
    int i;
    int m = 0;
    int k = 0;

    int cursorX;
    int cursorY;

    drawCount = 0;
    // Characters whose type has gateTypes column 8 equal to 1 (and column 6 not 1) are drawn here
    // at once, so they stay beneath everything placed later.
    for (q = 0; q < characterCount; q++) {
      if (characters[q].solid
          && activeTeam == cellKinds[characters[q].state][characters[q].direction]
          && gateTypes[characters[q].type][6] != 1
          && gateTypes[characters[q].type][8] == 1) {

        cursorX = tileToScreenX(characters[q].state, characters[q].direction) - cameraX;
        cursorY = tileToScreenY(characters[q].state, characters[q].direction) - cameraY;
        drawCharacter(g, q, cursorX + offsetX, cursorY + offsetY);

      }
    }
    // The other eligible characters go into the draw list as kind 0.
    for (q = 0; q < characterCount; q++) {
      if (characters[q].solid
          && activeTeam == cellKinds[characters[q].state][characters[q].direction]
          && gateTypes[characters[q].type][6] != 1
          && gateTypes[characters[q].type][8] != 1) {
        int mx;
        int my;
        // The reference cell adds gateTypes columns 5 and 4 to x and y when active, and the
        // columns swapped when not.
        if (characters[q].active) {
          mx = characters[q].state + gateTypes[characters[q].type][5];
          my = characters[q].direction + gateTypes[characters[q].type][4];
        } else {
          mx = characters[q].state + gateTypes[characters[q].type][4];
          my = characters[q].direction + gateTypes[characters[q].type][5];
        }

        // Insertion rule: m ends at the first entry after the last one for which containsPoint
        // holds; with results true, false, true, false, false m is 3, so the new entry goes after
        // the third and the last two shift up. If the last result holds, or the list is empty, it
        // is appended.
        m = -1;
        for (i = 0; i < drawCount; i++) {
          if (containsPoint(characters[drawOrder[i]].state, characters[drawOrder[i]].direction,
              0, 0, mx, my)) {
            m = -1;
          } else if (m == -1) {
            m = i;
          }
        }
        // Shifting runs from drawCount down so no entry is overwritten before it has moved.
        if (m == -1) {
          drawOrder[drawCount] = (short) q;
          drawKind[drawCount] = 0;
        } else {
          for (k = drawCount; k > m; k--) {
            drawOrder[k] = drawOrder[k - 1];
            drawKind[k] = drawKind[k - 1];
          }
          drawOrder[m] = (short) q;
          drawKind[m] = 0;
        }
        drawCount++;
      }
    }
    // First unit pass: visible units inside the map whose frame is 4 and sizeIndex is not 3 become
    // kind-4 entries, compared by their own cell against kinds 0 and 4 only.
    for (q = 0; q < 24; q++) {
      if (units[q].visible
          && units[q].cellX < mapWidth
          && units[q].cellY < mapHeight
          && units[q].sizeIndex != 3
          && activeTeam == cellKinds[units[q].cellX][units[q].cellY]
          && units[q].frame == 4) {

        byte cx = units[q].cellX;
        byte cy = units[q].cellY;

        m = -1;
        for (i = 0; i < drawCount; i++) {
          if (drawKind[i] == 0) {
            if (containsPoint((int) characters[drawOrder[i]].state,
                (int) characters[drawOrder[i]].direction,
                0, 0, cx, cy)) {
              m = -1;
            } else if (m == -1) {
              m = i;
            }
          } else if (drawKind[i] == 4) {
            if (containsPoint((int) units[drawOrder[i]].cellX,
                (int) units[drawOrder[i]].cellY,
                0, 0, cx, cy)) {
              m = -1;
            } else if (m == -1) {
              m = i;
            }
          }
        }
        if (m == -1) {
          drawOrder[drawCount] = (short) q;
          drawKind[drawCount] = 4;
        } else {
          for (k = drawCount; k > m; k--) {
            drawOrder[k] = drawOrder[k - 1];
            drawKind[k] = drawKind[k - 1];
          }
          drawOrder[m] = (short) q;
          drawKind[m] = 4;
        }
        drawCount++;
      }
    }

    // Second unit pass: units whose frame is not 4, or that are blocked, or have sizeIndex 3,
    // become kind 1 and are compared through the cell diagonally after their own.
    for (q = 0; q < 24; q++) {
      if (units[q].visible
          && units[q].cellX < mapWidth
          && units[q].cellY < mapHeight
          && activeTeam == cellKinds[units[q].cellX][units[q].cellY]
          && (units[q].frame != 4 || units[q].blocked || units[q].sizeIndex == 3)) {

        int ox = units[q].cellX + 1;
        int oy = units[q].cellY + 1;

        m = -1;
        for (i = 0; i < drawCount; i++) {
          if (drawKind[i] == 0) {
            if (containsPoint(characters[drawOrder[i]].state,
                characters[drawOrder[i]].direction,
                0, 0, ox, oy)) {
              m = -1;
            } else if (m == -1) {
              m = i;
            }
          } else if (drawKind[i] == 1) {
            if (containsPoint(units[drawOrder[i]].cellX,
                units[drawOrder[i]].cellY,
                0, 0, ox, oy)) {
              m = -1;
            } else if (m == -1) {
              m = i;
            }
          } else if (drawKind[i] == 4) {
            // For kind-7 units of kind 4 the compared cell moves back along y by the unit's length
            // minus one, so the far end of a long unit sets the order.
            if (units[drawOrder[i]].kind == 7) {
              if (containsPoint(units[drawOrder[i]].cellX,
                  units[drawOrder[i]].cellY -
                      UNIT_SIZES
                          [units[drawOrder[i]].sizeIndex][1] + 1,
                  0, 0, ox, oy)) {
                m = -1;
              } else if (m == -1) {
                m = i;
              }
            } else if (units[drawOrder[i]].kind == 1) {
              // For kind-1 units the same shift applies along x instead.
              if (containsPoint(units[drawOrder[i]].cellX -
                  UNIT_SIZES
                      [units[drawOrder[i]].sizeIndex][1] + 1,
                  units[drawOrder[i]].cellY,
                  0, 0, ox, oy)) {
                m = -1;
              } else if (m == -1) {
                m = i;
              }
            } else {
              if (containsPoint(units[drawOrder[i]].cellX,
                  units[drawOrder[i]].cellY,
                  0, 0, ox, oy)) {
                m = -1;
              } else if (m == -1) {
                m = i;
              }
            }
          }
        }
        if (m == -1) {
          drawOrder[drawCount] = (short) q;
          drawKind[drawCount] = 1;
        } else {
          for (k = drawCount; k > m; k--) {
            drawOrder[k] = drawOrder[k - 1];
            drawKind[k] = drawKind[k - 1];
          }
          drawOrder[m] = (short) q;
          drawKind[m] = 1;
        }
        drawCount++;
      }
    }
    // Shots use codec.direction and codec.frame as their cell; they go after any unit or character
    // whose cell they reach or pass on both axes, and after shots with equal or smaller posY.
    for (q = 0; q < 10; q++) {

      if (effects2[q].active) {
        byte lx = effects2[q].codec.direction;
        byte ly = effects2[q].codec.frame;
        m = -1;
        for (i = 0; i < drawCount; i++) {
          if (drawKind[i] == 0) {
            if (lx >= characters[drawOrder[i]].state
                && ly >= characters[drawOrder[i]].direction) {
              m = -1;
            } else if (m == -1) {
              m = i;
            }
          } else if (drawKind[i] == 1 ||
              drawKind[i] == 4) {
            if (lx >= units[drawOrder[i]].cellX
                && ly >= units[drawOrder[i]].cellY) {
              m = -1;
            } else if (m == -1) {
              m = i;
            }
          } else if (drawKind[i] == 2) {
            if (effects2[q].codec.posY >= effects2[drawOrder[i]].codec.posY) {
              m = -1;
            } else if (m == -1) {
              m = i;
            }
          }
        }
        if (m == -1) {
          drawOrder[drawCount] = (short) q;
          drawKind[drawCount] = 2;
        } else {
          for (k = drawCount; k > m; k--) {
            drawOrder[k] = drawOrder[k - 1];
            drawKind[k] = drawKind[k - 1];
          }
          drawOrder[m] = (short) q;
          drawKind[m] = 2;
        }
        drawCount++;
      }
    }
    // Effects sort the same way by their direction and frame, and after effects with equal or
    // smaller posY.
    for (q = 0; q < 5; q++) {

      if (effects[q].visible) {
        byte lx = effects[q].direction;
        byte ly = effects[q].frame;
        m = -1;
        for (i = 0; i < drawCount; i++) {
          if (drawKind[i] == 0) {
            if (lx >= characters[drawOrder[i]].state
                && ly >= characters[drawOrder[i]].direction) {
              m = -1;
            } else if (m == -1) {
              m = i;
            }
          } else if (drawKind[i] == 1
              || drawKind[i] == 4) {
            if (lx >= units[drawOrder[i]].cellX
                && ly >= units[drawOrder[i]].cellY) {
              m = -1;
            } else if (m == -1) {
              m = i;
            }
          } else if (drawKind[i] == 2) {
            if (effects2[q].codec.posY >= effects2[drawOrder[i]].codec.posY) {
              m = -1;
            } else if (m == -1) {
              m = i;
            }
          } else if (drawKind[i] == 3) {
            if (effects[q].posY >= effects[drawOrder[i]].posY) {
              m = -1;
            } else if (m == -1) {
              m = i;
            }
          }
        }
        if (m == -1) {
          drawOrder[drawCount] = (short) q;
          drawKind[drawCount] = 3;
        } else {
          for (k = drawCount; k > m; k--) {
            drawOrder[k] = drawOrder[k - 1];
            drawKind[k] = drawKind[k - 1];
          }
          drawOrder[m] = (short) q;
          drawKind[m] = 3;
        }
        drawCount++;
      }
    }

    // Markers are painted before the list, so every list entry can cover them.
    drawMarkers(g);
    for (k = 0; k < drawCount; k++) {
      if (drawKind[k] == 0) {
        cursorX = tileToScreenX(characters[drawOrder[k]].state, characters[drawOrder[k]].direction) - cameraX;
        cursorY = tileToScreenY(characters[drawOrder[k]].state, characters[drawOrder[k]].direction) - cameraY;
        drawCharacter(g, drawOrder[k], cursorX + offsetX, cursorY + offsetY);
      } else if (drawKind[k] == 1) {
        // The unit at index difficulty - 1 is left out while blinkTimer2 is between 1 and 19,
        // which blinks it.
        if (drawOrder[k] == difficulty - 1
            && blinkTimer2 > 0
            && blinkTimer2 < 20) {
        } else {
          cursorX = tileToScreenX(units[drawOrder[k]].cellX, units[drawOrder[k]].cellY) - cameraX;
          cursorY = tileToScreenY(units[drawOrder[k]].cellX, units[drawOrder[k]].cellY) - cameraY;
          drawUnit(g, units[drawOrder[k]], cursorX + offsetX, cursorY + offsetY);
        }
      } else if (drawKind[k] == 2) {
        drawShot(g, drawOrder[k]);
      } else if (drawKind[k] == 3) {
        drawEffect(g, drawOrder[k]);
      } else if (drawKind[k] == 4) {
        cursorX = tileToScreenX(units[drawOrder[k]].cellX, units[drawOrder[k]].cellY) - cameraX;
        cursorY = tileToScreenY(units[drawOrder[k]].cellX, units[drawOrder[k]].cellY) - cameraY;
        drawUnit(g, units[drawOrder[k]], cursorX + offsetX, cursorY + offsetY);
      }

    }
    // Last pass: a character whose own cell is not on activeTeam is still drawn on top when the
    // cell before it (x - 1 when inactive, y - 1 when active) is; the != 0 checks keep that index
    // from going negative.
    for (q = 0; q < characterCount; q++) {
      if (characters[q].visible && characters[q].solid
          && activeTeam != cellKinds[characters[q].state][characters[q].direction]
          && (!characters[q].active
          ? characters[q].state != 0
          && activeTeam == cellKinds[characters[q].state - 1][characters[q].direction]
          : characters[q].direction != 0
          && activeTeam == cellKinds[characters[q].state][characters[q].direction - 1])) {
        int tileScreenX = tileToScreenX(characters[q].state, characters[q].direction);
        int tileScreenY = tileToScreenY(characters[q].state, characters[q].direction);

        drawCharacter(g, q,
            tileScreenX - cameraX + offsetX, tileScreenY - cameraY + offsetY);
      }
    }
  }

  void drawShot(javax.microedition.lcdui.Graphics g, int shotIndex) {
    // kernelData[state][2] is the first sprite row of the sequence and animIndex the step within
    // it; spriteData rows give source x, y, width, height and draw offsets x, y in columns 0 to 5.
    int imageFrame = SpriteTables.kernelData[effects2[shotIndex].codec.state][2] + effects2[shotIndex].codec.animIndex;

    switch (effects2[shotIndex].mode) {
      // Mode 4 draws from image 8, lifted by codec.speed, then fills a dark box of the same size
      // at the unlifted position.
      case 4:
        drawClipped(g,
            8,
            effects2[shotIndex].codec.posX - cameraX +
                SpriteTables.spriteData[imageFrame][4],
            effects2[shotIndex].codec.posY
                - effects2[shotIndex].codec.speed - cameraY +
                SpriteTables.spriteData[imageFrame][5],
            SpriteTables.spriteData[imageFrame][2],
            SpriteTables.spriteData[imageFrame][3],
            SpriteTables.spriteData[imageFrame][0],
            SpriteTables.spriteData[imageFrame][1],
            0);
        setRgb(g, 16, 16, 16);
        fillBox(g,
            effects2[shotIndex].codec.posX - cameraX +
                SpriteTables.spriteData[imageFrame][4],
            effects2[shotIndex].codec.posY - cameraY +
                SpriteTables.spriteData[imageFrame][5],
            SpriteTables.spriteData[imageFrame][2],
            SpriteTables.spriteData[imageFrame][3]);
        break;
      // Other modes take the image from IMAGE_IDS by codec.state, lifted by speed.
      default:
        drawClipped(g,
            IMAGE_IDS[effects2[shotIndex].codec.state],
            effects2[shotIndex].codec.posX - cameraX +
                SpriteTables.spriteData[imageFrame][4],
            effects2[shotIndex].codec.posY
                - effects2[shotIndex].codec.speed - cameraY +
                SpriteTables.spriteData[imageFrame][5],
            SpriteTables.spriteData[imageFrame][2],
            SpriteTables.spriteData[imageFrame][3],
            SpriteTables.spriteData[imageFrame][0],
            SpriteTables.spriteData[imageFrame][1],
            0);
        break;
    }
  }

  /**
   * Draws effect effectIndex; speed lifts it off posY in every branch.
   */
  void drawEffect(javax.microedition.lcdui.Graphics g, int effectIndex) {
    int imageFrame = SpriteTables.kernelData[effects[effectIndex].state][2] + effects[effectIndex].animIndex;

    // States 5..36 go through drawSpriteFrame so they can be mirrored.
    if (effects[effectIndex].state >= 5 &&
        effects[effectIndex].state <= 36) {
      // The range splits into four blocks of eight (5-12, 13-20, 21-28, 29-36), and the last three
      // states of each block are mirrored.
      boolean flip = (effects[effectIndex].state > 9
          && effects[effectIndex].state < 13)
          || (effects[effectIndex].state > 17
          && effects[effectIndex].state <= 20)
          || (effects[effectIndex].state > 25
          && effects[effectIndex].state < 29)
          || (effects[effectIndex].state > 33
          && effects[effectIndex].state <= 36);
      drawSpriteFrame(g,
          IMAGE_IDS[effects[effectIndex].state], effects[effectIndex].posX - cameraX,
          effects[effectIndex].posY - effects[effectIndex].speed - cameraY,
          SpriteTables.spriteData[imageFrame][4],
          SpriteTables.spriteData[imageFrame][5],
          SpriteTables.spriteData[imageFrame][2],
          SpriteTables.spriteData[imageFrame][3],
          SpriteTables.spriteData[imageFrame][0],
          SpriteTables.spriteData[imageFrame][1],
          0, flip);
    } else if (effects[effectIndex].state == 39) {
      // State 39 draws its frame with drawClipped, and some frames add more layers.
      drawClipped(g,
          IMAGE_IDS[effects[effectIndex].state], effects[effectIndex].posX - cameraX +
              SpriteTables.spriteData[imageFrame][4],
          effects[effectIndex].posY - effects[effectIndex].speed - cameraY +
              SpriteTables.spriteData[imageFrame][5],
          SpriteTables.spriteData[imageFrame][2],
          SpriteTables.spriteData[imageFrame][3],
          SpriteTables.spriteData[imageFrame][0],
          SpriteTables.spriteData[imageFrame][1],
          0);
      // These frames are drawn together with the four frames that follow them, five apart.
      if (imageFrame > 61 && imageFrame < 67) {
        // Frame 63 also draws frames 68, 73, 78 and 83 at the same position, each with its own
        // offsets.
        imageFrame += 5;
        drawClipped(g,
            IMAGE_IDS[effects[effectIndex].state], effects[effectIndex].posX - cameraX +
                SpriteTables.spriteData[imageFrame][4],
            effects[effectIndex].posY - effects[effectIndex].speed - cameraY +
                SpriteTables.spriteData[imageFrame][5],
            SpriteTables.spriteData[imageFrame][2],
            SpriteTables.spriteData[imageFrame][3],
            SpriteTables.spriteData[imageFrame][0],
            SpriteTables.spriteData[imageFrame][1],
            0);
        imageFrame += 5;
        drawClipped(g,
            IMAGE_IDS[effects[effectIndex].state], effects[effectIndex].posX - cameraX +
                SpriteTables.spriteData[imageFrame][4],
            effects[effectIndex].posY - effects[effectIndex].speed - cameraY +
                SpriteTables.spriteData[imageFrame][5],
            SpriteTables.spriteData[imageFrame][2],
            SpriteTables.spriteData[imageFrame][3],
            SpriteTables.spriteData[imageFrame][0],
            SpriteTables.spriteData[imageFrame][1],
            0);
        imageFrame += 5;
        drawClipped(g,
            IMAGE_IDS[effects[effectIndex].state], effects[effectIndex].posX - cameraX +
                SpriteTables.spriteData[imageFrame][4],
            effects[effectIndex].posY - effects[effectIndex].speed - cameraY +
                SpriteTables.spriteData[imageFrame][5],
            SpriteTables.spriteData[imageFrame][2],
            SpriteTables.spriteData[imageFrame][3],
            SpriteTables.spriteData[imageFrame][0],
            SpriteTables.spriteData[imageFrame][1],
            0);
        imageFrame += 5;
        drawClipped(g,
            IMAGE_IDS[effects[effectIndex].state], effects[effectIndex].posX - cameraX +
                SpriteTables.spriteData[imageFrame][4],
            effects[effectIndex].posY - effects[effectIndex].speed - cameraY +
                SpriteTables.spriteData[imageFrame][5],
            SpriteTables.spriteData[imageFrame][2],
            SpriteTables.spriteData[imageFrame][3],
            SpriteTables.spriteData[imageFrame][0],
            SpriteTables.spriteData[imageFrame][1],
            0);
      }
    } else {
      // All remaining states draw one unmirrored frame.
      drawClipped(g,
          IMAGE_IDS[effects[effectIndex].state], effects[effectIndex].posX - cameraX +
              SpriteTables.spriteData[imageFrame][4],
          effects[effectIndex].posY - effects[effectIndex].speed - cameraY +
              SpriteTables.spriteData[imageFrame][5],
          SpriteTables.spriteData[imageFrame][2],
          SpriteTables.spriteData[imageFrame][3],
          SpriteTables.spriteData[imageFrame][0],
          SpriteTables.spriteData[imageFrame][1],
          0);
    }
  }

  /**
   * Paints the screen-sized map region starting at the camera, shifted by the same offsetX/offsetY
   * as the objects so tiles and sprites stay aligned.
   */
  void drawMap(javax.microedition.lcdui.Graphics g) {
    drawMapRegion(g, cameraX, cameraY, screenWidth, screenHeight,
        0 + offsetX, 0 + offsetY);
  }

  /**
   * Read in drawBoard: values 1..19 hide the unit at index difficulty - 1.
   */
  int blinkTimer2 = 0;

}
