/*
 * Draws an isometric tile map and animated units onto a MIDP Graphics, and lays out and paints the
 * menu and dialog screens around them. Map drawing goes through drawMap and drawStackedTile, and
 * unit drawing goes drawUnit → tickUnit → drawSpriteFrame, with overlays and icons added after.
 * Every sprite ends in drawClipped, which sends frame numbers either to the RandomSource cache or
 * to imageCache. Timing comes from startTime and frameCounter, which drive the blink and removal
 * of defeated units; removing a unit can end the round. The menu builders assume painter,
 * textRenderer, menu, bootTexts and buttonImages are already set.
 */
package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameEngine implements InputHandler {

   boolean paused = false;
   boolean blinking = false;
   public byte phase = 0;
   private GameDisplay painter;
   private FontLibrary textRenderer;
   private Image[] buttonImages = null;
   private String[] messages;
   private String[][] bootTexts;
   private byte[] iconIndices = new byte[2];
   private String title = null;
   private int frameCounter = 0;
   protected static int screenHeight;
   protected static int screenWidth;
   protected static int cameraOffsetX;
   protected static int cameraOffsetY;
   boolean gameOver2 = false;
   private byte languageIndex = 0;
   private byte lastIndex = 0;
   private byte lastSelected = 0;
   private static Random random = new Random();
   public static byte DIR_UP = 0;
   public static byte nextState = -1;
   public static byte mode = 0;
   public GameState menu;
   private static String[] menuItems = null;
   private TextRenderer dialog = null;
   private String bodyText = null;
   private String bodyText2 = null;
   private byte pendingSelection = -1;
   public static String message = null;
   long startTime;
   int lastTick;
   int cameraX2;
   int cameraY2;
   public int flags;
   private byte lastEvent = 0;
   public static final int[] GROUP_IDS = new int[]{0, 1, 2, 3, 4, 5};
   byte tickDelay = 10;
   /**
    * Indexed by actor type to give the first frame number for that type's body sprite; drawUnit
    * passes it as the frame to drawSpriteFrame.
    */
   public static final int[] imageBaseByType = new int[]{0, 6, 141, 0, 0, 0, 145, 0, 147, 0, 0, 0};
   /**
    * Indexed by actor kind to give the frame number for the kind's icon drawn over a unit; kind
    * 127 is filtered out before this lookup.
    */
   public static final int[] overlayBaseByKind = new int[]{140, 140, 140, 140, 140, 150, 150, 150, 150, 150, 0};
   public static final int[][] layoutTable = new int[][]{{0, 0}, {0, 0}, {1, 4}, {0, 0}, {1, 4}, {1, 8}, {1, 8}, {0, 0}, {1, 5}, {1, 4}, {0, 0}, {1, 2}};
   int focusX;
   int focusY;
   MenuScreen playerState;
   MenuScreen cursor = new MenuScreen(this);
   /**
    * Fixed 72 by 50 grid; mapWidth and mapHeight give the part of the cell grids that drawMap
    * actually walks.
    */
   byte[][] tileFlags = new byte[72][50];
   byte mapWidth;
   byte mapHeight;
   byte[][] tileTypes;
   /**
    * Each entry packs two tile ids, low byte drawn lower and high byte drawn 21 pixels higher; -1
    * means nothing and a byte of 255 skips that layer.
    */
   short[][] horizontalWalls;
   short[][] lowerIds;
   /**
    * Cells whose value equals activeTeam are the only ones drawMap paints.
    */
   byte[][] cellKinds;
   short cash;
   short cursorCol;
   RandomSource cache = new RandomSource();
   int mapPixelHalfWidth;
   int cameraX;
   int cameraY;
   byte activeTeam;
   short characterCount;
   AnimatedSprite[] characters;
   short[][] gateTypes;
   boolean actionLocked;
   /**
    * Tracks, per frame slot, the flip state last applied; drawSpriteFrame toggles an entry
    * whenever the requested flip differs.
    */
   boolean[] imageLoaded = new boolean[183];
   Image[] imageCache = new Image[183];
   boolean gameOver = false;
   Random rng = new Random();
   byte mapMode;
   byte actionIndex;
   int selectedCharacter;
   int offsetDx;
   int offsetDy;
   private byte aiMode;
   private int turnCount;
   private int ageTicks;
   private int damageBonus;
   private byte experience;
   private final short[][] levelTable;
   private byte levelIndex2;
   private int gold;
   private byte quantity;
   private boolean editing;
   private boolean confirmMode;
   private boolean confirmFocus;
   private int stageIndex;
   private int[][] stageTable;
   private final byte maxStage;
   private boolean[] stageUnlocked;
   private int lastSpawnIndex;
   int menuColor;
   private boolean showHint;
   private int hintY;

   /**
    * Fills the view rectangle with black, then paints in three passes so later layers cover
    * earlier ones: floor tiles next to closed placed characters, then floor tiles of every visible
    * cell, then stacked wall tiles. viewX and viewY are subtracted from projected tile positions
    * and originX and originY then shift them into the clip box. A zero width or height returns
    * before the clip is touched.
    */
   void drawMap(Graphics graphics, int viewX, int viewY, int width, int height, int originX, int originY) {
      if(width == 0) {
         return;
      }

      if(height == 0) {
         return;
      }

      this.painter.setClipRect(graphics, originX, originY, width, height);
      this.painter.setDrawColorRgb(graphics, 0, 0, 0);
      this.painter.fillBox(graphics, originX, originY, width, height);

      int i;
      int k;
      int sx;
      int sy;
      byte kind;
      // For a closed, placed character spanning gateTypes[type][5] cells, one floor tile per
      // spanned cell is drawn either beside it or under it. Which one depends on whether the
      // character's own cell is visible or only its neighbour on the rotated side. The checks for
      // column 0 and row 0 keep the neighbour index from going negative.
      for(i = 0; i < this.characterCount; ++i) {
         if(this.characters[i].placed && !this.characters[i].open) {
            for(k = 0; k < this.gateTypes[this.characters[i].type][5]; ++k) {
               if(this.activeTeam == this.cellKinds[this.characters[i].col][this.characters[i].row]) {
                  if(!this.characters[i].rotated) {
                     if(this.characters[i].col == 0) {
                        continue;
                     }

                     kind = this.tileTypes[this.characters[i].col - 1][this.characters[i].row + k];
                     sx = this.tileToScreenX(this.characters[i].col - 1, this.characters[i].row + k) - viewX;
                     sy = this.tileToScreenY(this.characters[i].col - 1, this.characters[i].row + k) - viewY;
                  } else {
                     if(this.characters[i].row == 0) {
                        continue;
                     }

                     kind = this.tileTypes[this.characters[i].col + k][this.characters[i].row - 1];
                     sx = this.tileToScreenX(this.characters[i].col + k, this.characters[i].row - 1) - viewX;
                     sy = this.tileToScreenY(this.characters[i].col + k, this.characters[i].row - 1) - viewY;
                  }
               } else if(!this.characters[i].rotated) {
                  if(this.characters[i].col == 0 || this.activeTeam != this.cellKinds[this.characters[i].col - 1][this.characters[i].row]) {
                     continue;
                  }

                  kind = this.tileTypes[this.characters[i].col][this.characters[i].row + k];
                  sx = this.tileToScreenX(this.characters[i].col, this.characters[i].row + k) - viewX;
                  sy = this.tileToScreenY(this.characters[i].col, this.characters[i].row + k) - viewY;
               } else {
                  if(this.characters[i].row == 0 || this.activeTeam != this.cellKinds[this.characters[i].col][this.characters[i].row - 1]) {
                     continue;
                  }

                  kind = this.tileTypes[this.characters[i].col + k][this.characters[i].row];
                  sx = this.tileToScreenX(this.characters[i].col + k, this.characters[i].row) - viewX;
                  sy = this.tileToScreenY(this.characters[i].col + k, this.characters[i].row) - viewY;
               }

               // Tile kind 127 marks an empty floor slot; other kinds map to frames from 89 up,
               // which drawClipped sends to the cache offset by cash.
               if(kind != 127) {
                  this.drawClipped(graphics, 89 + kind, sx + originX, sy + originY, 36, 18, 0, 0, 0);
               }
            }
         }
      }

      for(i = 0; i < this.mapWidth; ++i) {
         for(k = 0; k < this.mapHeight; ++k) {
            if(this.cellKinds[i][k] == this.activeTeam) {
               sx = this.tileToScreenX(i, k) - viewX;
               sy = this.tileToScreenY(i, k) - viewY;
               kind = this.tileTypes[i][k];
               if(kind != 127) {
                  this.drawClipped(graphics, 89 + kind, sx + originX, sy + originY, 36, 18, 0, 0, 0);
               }
            }
         }
      }

      for(i = 0; i < this.mapWidth; ++i) {
         for(k = 0; k < this.mapHeight; ++k) {
            if(this.cellKinds[i][k] == this.activeTeam) {
               sx = this.tileToScreenX(i, k) - viewX;
               sy = this.tileToScreenY(i, k) - viewY;
               // Walls are drawn after all floor tiles so that a wall standing on one cell is not
               // painted over by the floor of the next cell.
               this.drawStackedTile(graphics, this.horizontalWalls[i][k], true, true, sx + originX, sy + originY);
               this.drawStackedTile(graphics, this.lowerIds[i][k], false, true, sx + originX, sy + originY);
            }
         }
      }

      for(i = 0; i < this.characterCount; ++i) {
         if(this.characters[i].open && this.activeTeam == this.cellKinds[this.characters[i].col][this.characters[i].row] && this.gateTypes[this.characters[i].type][6] == 1) {
            sx = this.tileToScreenX(this.characters[i].col, this.characters[i].row) - viewX;
            sy = this.tileToScreenY(this.characters[i].col, this.characters[i].row) - viewY;
         }
      }

   }

   /**
    * With left true the sprite fills the left 18-pixel half of the 36-pixel cell; otherwise x
    * moves 18 right and the source is read from offset 18. For example, tile 0x03FF skips the low
    * layer (255) and, when right is true, draws frame 109+3 one column up. The high layer is drawn
    * only when right is true.
    */
   void drawStackedTile(Graphics graphics, short tile, boolean left, boolean right, int x, int y) {
      if(tile == -1) {
         return;
      }

      int dy;
      if(left) {
         dy = 0;
      } else {
         x += 18;
         dy = 18;
      }

      // low byte: lower tile, high byte: upper tile (255 = none)
      int low = tile & 255;
      if(low != 255) {
         // The lower layer is drawn twice, at y-21 and y-20.
         this.drawClipped(graphics, 109 + low, x, y - 21, 18, 29, dy, 0, 0);
         this.drawClipped(graphics, 109 + low, x, y - 21 + 1, 18, 29, dy, 0, 0);
      }

      if(!right) {
         return;
      }

      int high = tile >> 8 & 255;
      if(high != 255) {
         this.drawClipped(graphics, 109 + high, x, y - 42 + 1, 18, 29, dy, 0, 0);
      }

   }

   void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
      graphics.drawLine(x1, y1, x2, y2);
   }

   void drawFrame2(Graphics graphics, int x, int y, int w, int h) {
      // MIDP drawRect covers width+1 by height+1 pixels, so one is taken off each so the outline
      // fills exactly w by h.
      graphics.drawRect(x, y, w - 1, h - 1);
   }

   void fillBox(Graphics graphics, int x, int y, int w, int h) {
      graphics.fillRect(x, y, w, h);
   }

   void setRgb(Graphics graphics, int r, int g, int b) {
      graphics.setColor(r, g, b);
   }

   void setRgbPacked(Graphics graphics, int rgb) {
      // Splits 0xRRGGBB into channels; for example 0xFF8000 gives 255, 128, 0.
      this.setRgb(graphics, rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255);
   }

   /**
    * Returns true when the second rectangle overlaps the first on both axes. On each axis it
    * either starts inside the first span or starts before it and reaches into it. For example
    * (0,0,10,10) against (8,5,4,4) is true; (10,0,...) is false because 10 is outside [0,10).
    */
   boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return (x2 < x1 || x2 >= x1 + w1) && (x2 >= x1 || x2 + w2 <= x1)?false:(y2 >= y1 && y2 < y1 + h1?true:y2 < y1 && y2 + h2 > y1);
   }

   boolean containsPoint(int x, int y, int rx, int ry, int rw, int rh) {
      return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
   }

   int clamp(int v, int lo, int hi) {
      // lo is tested first, so if lo exceeds hi a value below lo yields lo and any other value
      // yields hi.
      return lo > v?lo:(v > hi?hi:v);
   }

   int square(int v) {
      return v * v;
   }

   public int randomByte() {
      return this.rng.nextInt() & 255;
   }

   public static int randomBelow(int n) {
      // Result lies in 0..n-1 for positive n; n of zero throws ArithmeticException from the
      // remainder.
      return Math.abs(random.nextInt() % n);
   }

   int randomInt() {
      // Builds a 32-bit value from four independent random bytes, high byte first, then takes its
      // absolute value.
      return Math.abs(this.randomByte() << 24 | this.randomByte() << 16 | this.randomByte() << 8 | this.randomByte());
   }

   /**
    * Draws only if the target box touches the screen, clips to the box, and restores the caller's
    * clip afterwards. Frames 9-88 go to the cache as frame-9; frames 89-108 are shifted by cash;
    * frames 109-138 are shifted by cash+cursorCol. Anything else comes from imageCache with anchor
    * 20, which is TOP|LEFT. offX and offY move the source image so the wanted region lands inside
    * the box.
    */
   void drawClipped(Graphics graphics, int frame, int x, int y, int w, int h, int offX, int offY, int flags) {
      if(this.rectsOverlap(x, y, w, h, 0, 0, screenWidth, screenHeight)) {
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         int i;
         // Flag bit 0 mirrors horizontally without a transformed image: for screen column i, the
         // source is placed so that column w-1-i of the region shows through a one-pixel clip. For
         // example, with w=4 and offX=0, column 0 shows source column 3.
         if((flags & 1) != 0) {
            // mirrored: draw one column at a time from the opposite side of the source
            for(i = 0; i < w; ++i) {
               graphics.clipRect(x + i, y, 1, h);
               if(frame >= 9 && frame < 89) {
                  this.cache.drawFrame(graphics, x + i - (offX + w - i - 1), y - offY, frame - 9);
               } else if(frame >= 89 && frame < 109) {
                  this.cache.drawFrame(graphics, x + i - (offX + w - i - 1), y - offY, frame - 89 + this.cash);
               } else if(frame >= 109 && frame < 139) {
                  this.cache.drawFrame(graphics, x + i - (offX + w - i - 1), y - offY, frame - 109 + this.cash + this.cursorCol);
               } else {
                  graphics.drawImage(this.imageCache[frame], x + i - (offX + w - i - 1), y - offY, 20);
               }

               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
         } else {
            graphics.clipRect(x, y, w, h);
            if(frame >= 9 && frame < 89) {
               this.cache.drawFrame(graphics, x - offX, y - offY, frame - 9);
            } else if(frame >= 89 && frame < 109) {
               this.cache.drawFrame(graphics, x - offX, y - offY, frame - 89 + this.cash);
            } else if(frame >= 109 && frame < 139) {
               this.cache.drawFrame(graphics, x - offX, y - offY, frame - 109 + this.cash + this.cursorCol);
            } else {
               graphics.drawImage(this.imageCache[frame], x - offX, y - offY, 20);
            }
         }

         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   /**
    * Brings the frame's recorded flip state in line with the request, then resolves the
    * destination box. The srcX and srcY arguments are folded into 0..255, so -10 becomes 246. When
    * flipped, the box is mirrored inside the 36-pixel cell: x=100, offX=4, w=10 gives drawX 122. A
    * flip also forces mirror flag 1 in drawClipped.
    */
   void drawSpriteFrame(Graphics graphics, int frame, int x, int y, int offX, int offY, int w, int h, int srcX, int srcY, int flags, boolean flip) {
      if(this.imageLoaded[frame] != flip) {
         this.toggleImage(frame);
      }

      if(srcX < 0) {
         srcX += 256;
      }

      if(srcY < 0) {
         srcY += 256;
      }

      int drawX;
      int drawY;
      if(!flip) {
         drawX = x + offX;
         drawY = y + offY;
      } else {
         drawX = x + 36 - offX - w;
         drawY = y + offY;
      }

      if(flip) {
         flags = 1;
      }

      this.drawClipped(graphics, frame, drawX, drawY, w, h, srcX, srcY, flags);
   }

   boolean isPassable(Actor v1) {
      return spriteTables.tileData[v1.type][v1.action][2] != 0;
   }

   void toggleImage(int frame) {
      this.imageLoaded[frame] = !this.imageLoaded[frame];
   }

   /**
    * Clears per-turn selection state; selectedCharacter -1 means no character is chosen.
    */
   void resetTurn() {
      this.mapMode = 0;
      this.actionLocked = false;
      this.gameOver = false;
      this.actionIndex = 0;
      this.selectedCharacter = -1;
      this.offsetDx = 0;
      this.offsetDy = 0;
   }

   /**
    * Skips the unit when tickUnit hides it, picks a body frame from the sprite tables, and draws
    * it with the overlay and icon on top. Directions above 4 are drawn flipped using the mirror
    * direction 8-direction, so direction 6 uses row 2. Actions whose table column 3 equals 4 pick
    * their path row from whether the unit faces within one step of direction 0.
    */
   void drawUnit(Graphics graphics, Actor v1, int x, int y) {
      if(v1.type == 0) {
      }

      if(this.tickUnit(v1)) {
         return;
      }

      int baseFrame = imageBaseByType[v1.type];
      int state = spriteTables.tileData[v1.type][v1.action][4];
      boolean flip = v1.direction > 4;

      int frame;
      if(spriteTables.tileData[v1.type][v1.action][3] == 4) {
         frame = spriteTables.pathData[v1.type][state][this.isWithinRange(v1, 0, 1)?0:1][v1.animStep];
      } else {
         frame = spriteTables.maskData[state][flip?8 - v1.direction:v1.direction][v1.animStep];
      }

      this.drawSpriteFrame(graphics, baseFrame, x, y, spriteData.spriteRects[v1.type][frame][4], spriteData.spriteRects[v1.type][frame][5], spriteData.spriteRects[v1.type][frame][2], spriteData.spriteRects[v1.type][frame][3], spriteData.spriteRects[v1.type][frame][0], spriteData.spriteRects[v1.type][frame][1], 0, flip);
      // For the player's actor, focusX and focusY are set to the centre of the drawn body
      // rectangle, mirrored inside the 36-pixel cell when flipped.
      if(v1 == this.playerState.actor) {
         if(!flip) {
            this.focusX = x + spriteData.spriteRects[v1.type][frame][4] + spriteData.spriteRects[v1.type][frame][2] / 2;
            this.focusY = y + spriteData.spriteRects[v1.type][frame][5] + spriteData.spriteRects[v1.type][frame][3] / 2;
         } else {
            this.focusX = x + 36 - spriteData.spriteRects[v1.type][frame][4] - spriteData.spriteRects[v1.type][frame][2] / 2;
            this.focusY = y + spriteData.spriteRects[v1.type][frame][5] + spriteData.spriteRects[v1.type][frame][3] / 2;
         }
      }

      this.drawUnitOverlay(graphics, v1, baseFrame, frame, x, y, flip);
      this.drawUnitIcon(graphics, v1, x, y);
   }

   /**
    * Only types 0 and 1 with body frames 10 to 21 get an extra layer; the alternate rectangle
    * index is chosen from the cursor state. Kind 127 or cooldown 0 uses index+14, cooldown 1 or 2
    * uses index-10 (so 10 maps to 0), and cooldown 3 or 4 uses index+2. Other cooldown values draw
    * nothing.
    */
   void drawUnitOverlay(Graphics graphics, Actor v1, int baseFrame, int index, int x, int y, boolean flip) {
      if(v1.type == 0 || v1.type == 1) {
         MenuScreen g1 = this.cursor;
         if(index > 9 && index < 22) {
            int rectIndex;
            if(g1.actor.kind != 127 && g1.cooldown != 0) {
               if(g1.cooldown != 1 && g1.cooldown != 2) {
                  if(g1.cooldown == 3 || g1.cooldown == 4) {
                     rectIndex = index + 2;
                     this.drawSpriteFrame(graphics, baseFrame, x, y, spriteData.altSpriteRects[v1.type][rectIndex][4], spriteData.altSpriteRects[v1.type][rectIndex][5], spriteData.altSpriteRects[v1.type][rectIndex][2], spriteData.altSpriteRects[v1.type][rectIndex][3], spriteData.altSpriteRects[v1.type][rectIndex][0], spriteData.altSpriteRects[v1.type][rectIndex][1], 0, flip);
                  }
               } else {
                  rectIndex = index - 10;
                  this.drawSpriteFrame(graphics, baseFrame, x, y, spriteData.altSpriteRects[v1.type][rectIndex][4], spriteData.altSpriteRects[v1.type][rectIndex][5], spriteData.altSpriteRects[v1.type][rectIndex][2], spriteData.altSpriteRects[v1.type][rectIndex][3], spriteData.altSpriteRects[v1.type][rectIndex][0], spriteData.altSpriteRects[v1.type][rectIndex][1], 0, flip);
               }
            } else {
               rectIndex = index + 14;
               this.drawSpriteFrame(graphics, baseFrame, x, y, spriteData.altSpriteRects[v1.type][rectIndex][4], spriteData.altSpriteRects[v1.type][rectIndex][5], spriteData.altSpriteRects[v1.type][rectIndex][2], spriteData.altSpriteRects[v1.type][rectIndex][3], spriteData.altSpriteRects[v1.type][rectIndex][0], spriteData.altSpriteRects[v1.type][rectIndex][1], 0, flip);
            }
         }

      }
   }

   /**
    * Kind, the action's icon state and the chosen frame each use 127 to mean no icon, and any of
    * them returns before drawing. Frame selection follows the same facing and mirroring rules as
    * drawUnit, but rectangles come from frameData for the kind.
    */
   void drawUnitIcon(Graphics graphics, Actor v1, int x, int y) {
      if(v1.kind == 127) {
         return;
      }

      byte subtype = v1.kind;
      int baseFrame = overlayBaseByKind[v1.kind];
      int state = spriteTables.tileData[v1.type][v1.action][5];
      byte dir = v1.direction;
      if(state == 127) {
         return;
      }

      boolean flip = dir > 4;

      int frame;
      if(spriteTables.tileData[v1.type][v1.action][3] == 4) {
         frame = spriteTables.offsetData[state][this.isWithinRange(v1, 0, 1)?0:1][v1.animStep];
      } else {
         frame = spriteTables.maskData[state][flip?8 - dir:dir][v1.animStep];
      }

      if(frame == 127) {
         return;
      }

      this.drawSpriteFrame(graphics, baseFrame, x, y, spriteTables.frameData[subtype][frame][4], spriteTables.frameData[subtype][frame][5], spriteTables.frameData[subtype][frame][2], spriteTables.frameData[subtype][frame][3], spriteTables.frameData[subtype][frame][0], spriteTables.frameData[subtype][frame][1], 0, flip);
   }

   // Handles a defeated unit: blinks it shortly before removal, then counts it once.
   private boolean tickUnit(Actor v1) {
      // Returning true tells drawUnit not to draw the unit. During the 3000 ms after stateTime the
      // unit is drawn, except in the last 1000 ms, when it is hidden on two of every three frames.
      // After that it is never drawn, and the counting block runs once because counted is set.
      if(v1.action != 4 || v1.type == 0 || v1.type == 1) {
         return false;
      }

      if(v1.stateTime + 3000L > this.startTime) {
         if(v1.stateTime + 3000L - this.startTime < 1000L) {
            if(this.frameCounter % 3 != 0) {
               return true;
            }

            return false;
         } else {
            return false;
         }
      }

      if(!v1.counted) {
         ++this.turnCount;
         ++this.ageTicks;
         --this.lastSpawnIndex;
         // In aiMode 1, reaching the level's kill target from levelTable column 0 adds that
         // level's column-6 reward to gold, capped at 9999 (paused sets it straight to 9999). It
         // then ends the round, opens the level menu and resets purchase state. In aiMode 0,
         // reaching stageTable column 2 ends the round and switches to mode 3 with nextState 19.
         if(this.turnCount >= this.levelTable[this.levelIndex2][0] && this.aiMode == 1) {
            if(this.paused) {
               this.gold = 9999;
            } else {
               this.gold += this.levelTable[this.levelIndex2][6];
            }

            if(this.gold > 9999) {
               this.gold = 9999;
            }

            this.endRound();
            this.setTitle(this.messages[19]);
            ++this.experience;
            ++this.damageBonus;
            this.flags = 138;
            this.lastEvent = 0;
            this.buildLevelMenu();
            this.quantity = 0;
            this.editing = false;
            this.confirmMode = false;
            this.confirmFocus = false;
            this.setTransitionArgs((byte)0, (byte)1);
         } else if(this.turnCount >= this.stageTable[this.stageIndex][2] && this.aiMode == 0) {
            this.endRound();
            nextState = 19;
            mode = 5;
            this.setMode((byte)3, false);
         }
      }

      v1.counted = true;
      return true;
   }

   boolean isWithinRange(Actor v1, int a, int b) {
      // Circular distance on eight directions: the unit counts as facing a when the gap is at most
      // b either way round. For example, direction 7 with a=0 and b=1 gives 7 >= 8-1, so true.
      return Math.abs(v1.direction - a) <= b?true:(Math.abs(v1.direction - a) >= 8 - b?true:false);
   }

   private void paintTitleMenu(Graphics graphics) {
      this.drawTextBox(graphics, this.title);
      if(this.menu != null) {
         this.menu.paint(graphics);
      }

   }

   private void paintTitledMenu(Graphics graphics) {
      this.drawTextBox(graphics, this.title);
      if(this.menu != null) {
         this.menu.paint(graphics);
      }

   }

   private void paintStageSelect(Graphics graphics) {
      this.drawTextBox(graphics, this.title);
      if(this.dialog != null) {
         this.dialog.paint(graphics);
      }

      // The stage line sits two-fifths down the screen plus four text rows. The left arrow is
      // hidden on stage 1, and the right arrow is shown only when the next stage exists and is
      // unlocked.
      int y = screenHeight / 5 * 2 + this.textRenderer.getCharHeight(1) * 4;
      this.painter.setDrawColor(graphics, 16777215);
      this.textRenderer.drawAligned(graphics, (new StringBuffer()).append(this.messages[31]).append(" ").append(this.stageIndex).toString(), 0, y, screenWidth, 1, 1);
      if(this.stageIndex != 1) {
         GameDisplay.drawArrow(graphics, screenWidth / 6 * 1, y + this.textRenderer.getCharHeight(1) / 2, 2, 4, 16777215);
      }

      if(this.stageIndex < this.maxStage && this.stageUnlocked[this.stageIndex + 1]) {
         GameDisplay.drawArrow(graphics, screenWidth / 6 * 5, y + this.textRenderer.getCharHeight(1) / 2, 3, 4, 16777215);
      }

   }

   private void paintDialogMenu(Graphics graphics) {
      this.drawTextBox(graphics, this.title);
      if(this.dialog != null) {
         this.dialog.paint(graphics);
      }

      if(this.menu != null) {
         this.menu.paint(graphics);
      }

   }

   private void drawTitleMenu(Graphics graphics) {
      this.drawTextBox(graphics, this.title);
      if(this.menu != null) {
         this.menu.paint(graphics);
      }

   }

   private void renderTitleMenu(Graphics graphics) {
      this.drawTextBox(graphics, this.title);
      if(this.menu != null) {
         this.menu.paint(graphics);
      }

   }

   private void drawDialogMenu(Graphics graphics) {
      this.drawTextBox(graphics, this.title);
      if(this.dialog != null) {
         this.dialog.paint(graphics);
      }

      if(this.menu != null) {
         this.menu.paint(graphics);
      }

   }

   private void paintMenuWithHint(Graphics graphics) {
      this.drawTextBox(graphics, this.title);
      if(this.menu != null) {
         this.menu.paint(graphics);
      }

      this.painter.setDrawColor(graphics, 16777215);
      if(this.showHint) {
         // Hint strings start at message 64 and follow the menu selection, so menu must be set
         // whenever showHint is true.
         this.textRenderer.drawWrapped(graphics, this.messages[64 + this.menu.getSelection()], 2, this.hintY, screenWidth - 4, 1, 1, this.textRenderer.getCharHeight(1), false);
      }

   }

   private void paintMenuPage(Graphics graphics) {
      this.drawTextBox(graphics, this.title);
      if(this.menu != null) {
         this.menu.paint(graphics);
      }

   }

   private void renderDialogMenu(Graphics graphics) {
      this.drawTextBox(graphics, this.title);
      if(this.dialog != null) {
         this.dialog.paint(graphics);
      }

      if(this.menu != null) {
         this.menu.paint(graphics);
      }

   }

   private void paintSoftKeys(Graphics graphics) {
      // DIR_UP equal to 3 hides both soft keys. A negative icon index hides that side only.
      // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT.
      if(DIR_UP == 3) {
         return;
      }

      if(this.iconIndices[0] >= 0) {
         this.painter.drawImageAt(graphics, this.buttonImages[this.iconIndices[0]], 0, screenHeight - 0, 36);
      }

      if(this.iconIndices[1] >= 0) {
         this.painter.drawImageAt(graphics, this.buttonImages[this.iconIndices[1]], screenWidth - 0, screenHeight - 0, 40);
      }

   }

   /**
    * Isometric projection with 36 by 18 pixel diamonds: col 3, row 1 gives x =
    * mapPixelHalfWidth+18 and y = 36.
    */
   int tileToScreenX(int col, int row) {
      return this.mapPixelHalfWidth + (col - 1) * 18 - row * 18;
   }

   int tileToScreenY(int col, int row) {
      return row * 9 + col * 9;
   }

   /**
    * Undoes the projection by combining y with half the horizontal offset from mapPixelHalfWidth,
    * which cancels one grid axis. Integer division truncates toward zero.
    */
   int screenToTileX(int x, int y) {
      return (y - (x - this.mapPixelHalfWidth) / 2) / 18;
   }

   int screenToTileY(int x, int y) {
      return (y + (x - this.mapPixelHalfWidth) / 2) / 18;
   }

   void setScroll(int x, int y) {
      this.cameraX = x;
      this.cameraY = y;
   }

   boolean isSelectionBlocked() {
      // Non-short-circuit | evaluates both tests. The selection is blocked in actions 0 and 8-11,
      // or once animStep exceeds a nonzero limit in the action's table column 2.
      return (this.playerState.actor.action == 0 || this.playerState.actor.action == 8 || this.playerState.actor.action == 9 || this.playerState.actor.action == 10 || this.playerState.actor.action == 11) | (spriteTables.tileData[this.playerState.actor.type][this.playerState.actor.action][2] != 0 && spriteTables.tileData[this.playerState.actor.type][this.playerState.actor.action][2] < this.playerState.actor.animStep);
   }

   int scaleByDistance(int dist, int scale) {
      // Scales dist by lastTick/64 and clamps it to at least 1 and at most 65536/scale+1; for
      // example dist 10 and lastTick 128 give 20. scale must be nonzero.
      return this.clamp(dist * this.lastTick >> 6, 1, 65536 / scale + 1);
   }

   private void setTitle(String m) {
      this.title = m;
   }

   public void buildMenu() {
      if(this.languageIndex == -1) {
         this.languageIndex = 0;
      }

      // Any languageIndex of -1 was reset just above, so the ternary always takes the stored index
      // here.
      this.setTitle(this.bootTexts[this.languageIndex == -1?0:this.languageIndex][1]);
      menuItems = null;
      menuItems = this.painter.getLanguageNames();

      byte rows = 3;
      int maxHeight = screenHeight;
      // With maxHeight equal to screenHeight this puts the layout anchor 10 pixels above
      // mid-screen.
      int top = screenHeight - maxHeight / 2 - 10;

      // shrink the column count until the menu fits on screen
      while(true) {
         this.menu.layoutMenu(menuItems, screenWidth / 2, top + 0, rows, 0, 0, 2, this.menuColor, (byte)2, true, false);
         if(rows == 1 || this.menu.getHeight() <= maxHeight) {
            this.menu.select(this.languageIndex);
            this.lastSelected = this.languageIndex;
            this.lastIndex = this.languageIndex;
            return;
         }

         // Starting from 3, one step reaches 1, at which point the loop accepts the layout
         // whatever its height.
         rows -= 2;
      }
   }

   /**
    * The two choices are placed just above the soft-key bar, and the text box takes the space left
    * above them, 20 pixels short. If that box shows fewer than four lines, it is resized to the
    * top and bottom images plus four rows of text height+2 and laid out again. A pendingSelection
    * other than -1 is applied once and then cleared.
    */
   private void buildDialog() {
      this.setTitle(this.bodyText2);
      String[] ss = new String[]{this.bootTexts[this.languageIndex][4], this.bootTexts[this.languageIndex][5]};
      this.menu.layoutMenu(ss, screenWidth / 2, screenHeight / 2 + 0, 2, 0, 0, 2, this.menuColor, (byte)2, true, false);
      this.menu.setY(screenHeight - this.buttonImages[0].getHeight() - this.menu.getHeight() / 2 + 0);
      if(this.dialog == null) {
         this.dialog = new TextRenderer(this.painter, this.textRenderer, (byte)1);
      }

      int boxX = 0;
      int boxY = 0;
      int boxHeight = screenHeight - this.buttonImages[0].getHeight() - 7 - this.menu.getHeight() - 20;
      boxY = screenHeight - this.buttonImages[0].getHeight() - 7 - this.menu.getHeight() - boxHeight / 2;
      this.dialog.setContent(this.bodyText, screenWidth / 2, boxY, screenWidth * 88 / 100, boxHeight, 1, 2, true);
      if(this.dialog.getVisibleLines() < 4) {
         boxHeight = this.dialog.topImage.getHeight() + this.dialog.bottomImage.getHeight() + 4 * (this.textRenderer.getCharHeight(1) + 2);
         boxY = screenHeight - this.buttonImages[0].getHeight() - 7 - this.menu.getHeight() - boxHeight / 2 + 2;
         this.dialog.setContent(this.bodyText, screenWidth / 2, boxY, screenWidth * 88 / 100, boxHeight, 1, 2, true);
      }

      if(this.pendingSelection == -1) {
         this.menu.select((byte)0);
      } else {
         this.menu.select(this.pendingSelection);
      }

      this.pendingSelection = -1;
   }
}
