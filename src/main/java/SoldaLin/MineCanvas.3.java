package SoldaLin;

import SoldaLin.ai.LineReader;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import lib.core.gfx.Sprite;
import lib.core.media.audio.player.SoundPlayer;
import lib.core.ui.GameSettings;
import lib.core.ui.MessageBox;
import lib.core.ui.TextRenderer;
import lib.core.util.GameUtil;

public final class MineCanvas extends GameCanvas implements Runnable {
   private static int screenWidth = 240;
   private static int screenHeight = 320;
   private byte phase = 0;
   public static SoundPlayer soundPlayer = null;
   public static final Random random = new Random();
   public static byte ACTIVE = 1;
   private int messageDuration = 1500;
   public static boolean busy = false;
   private static final int[] messageIds = new int[]{83, 84, 85, 86, 87};
   public static byte inputMode;
   private static int[][] particles;
   private byte loadProgress = 0;
   private static String resourcePath;
   public static TextRenderer font;
   private TextRenderer altFont = null;
   public static Font font2;
   private int frameCounter = 0;
   private byte activeSide = 0;
   private byte[] sideTools = new byte[2];
   private int[][] cursorPos = new int[2][2];
   private int[][] lastPos = new int[2][2];
   private int[] lastPoint = new int[2];
   private byte bonusDirection = 0;
   private boolean hasDrawnHud = false;
   private byte animTimer = 0;
   private byte drawOverlay = 0;
   private byte introState = 0;
   private byte initialTile2 = 0;
   private byte introPhase = 0;
   private int mineCount;
   private byte chosenTool = -1;
   private byte resetPending;
   private int bonusCount;
   private int savedSeconds;
   private long startMillis;
   private int lastSeconds;
   private static int detectorIndex;
   private byte[] boardData = null;
   private byte[] boardDataExtra = null;
   private String[] levelFiles = new String[]{"1u_10_10.mim", "2l_10_15.mim", "3t_15_15.mim", "4m_15_20.mim", "5v_15_30.mim"};
   private byte[][] levelSizes = new byte[][]{{10, 10}, {10, 15}, {15, 15}, {15, 20}, {15, 30}};
   private byte[][] mineTable = new byte[][]{{10, 12, 17}, {17, 20, 24}, {27, 32, 38}, {39, 45, 54}, {63, 72, 86}};
   private int[] cursorPos2 = new int[2];
   private static byte startValue;
   private byte playerTurn = 0;
   private LineReader opponent;
   private static final int[] colorTable;
   private byte bonusActive = 0;
   private Sprite bonusSprite = null;
   private int bonusTimer;
   private byte bonusState = 0;
   private int bonusSpeed = 0;
   private int[] bonusPos = new int[]{-1, -1};
   private int[] bonusVel = new int[]{0, 0};
   private byte bonusBob = 0;
   private byte bobPhase = 0;
   private static int textY;
   private static int textX;
   private static int textAlign;
   private static long messageStart;
   private static String messageText;
   private static byte cursorFrames;
   private static final int[][] cursorFrameMap;
   private static Sprite cursorSprite;
   private static MessageBox dialog;
   private static String dialogText;
   private static byte introFlag;
   private byte gameMode = -1;
   private byte chosenRivalTool = -1;
   private Image bgImage = null;
   public static final int[] palette;
   private Image fadeImage = null;
   private int messageStyle = 50001;
   private byte[][] board;
   private int width;
   private int offsetx;
   private int height;
   private int offsety;
   private int mineTotal = 0;
   private int cellCount = 0;
   private int coinTarget = 0;
   private byte cursorFrame = 4;
   private static final int[][][][] frameTable;
   private static Sprite detectorSprite;
   private static Sprite metalDetectorSprite;
   private byte nextScreen = 0;
   private byte needsRedraw = 0;
   private byte facing = 1;
   private int pathStep = 0;
   private int idleTicks = 0;
   private static byte stageFlag;
   private int startSide = 0;
   private Vector path = new Vector();
   private byte[] itemCounts;
   private byte[] levelStartItems;
   private int coins = 0;
   private int levelStartCoins = 0;
   public byte tool = 0;
   private byte rivalTool = 0;
   private byte levelIndex = 0;
   private byte weatherVariant;
   private int countdown = -1;
   private byte defaultState = MineCanvas.ACTIVE;
   boolean flashing = false;
   private int maxy = -1;
   private int miny = -1;
   public byte[] counters = new byte[]{0, 0, 0};
   private byte difficulty = 0;
   private long elapsedTime = 0L;
   private static int[] detectorIds;
   private static int[] detectorLevels;
   private static int savedScore;
   public static String statusText;
   private int pendingChoice;
   private int defeatTimer;
   private boolean autoPlay;
   private boolean bonusAvailable;
   private boolean hintShown = false;
   private int[] bounds = new int[]{0, 0};
   private Image barImage;
   private long idleStart = 0L;
   private byte inputPhase = 0;
   private byte moveFlag = MineCanvas.ACTIVE;
   private Image inventoryBar = null;
   private byte hasRetry = 0;
   private int inventoryX = 0;
   private int weatherTimer;
   private Image beamImage = null;

   // Builds the cell-by-cell walk from (x, y) to (targetX, targetY), going around the field edge
   private void buildPath(int x, int y, int targetX, int targetY, int mode) {
      // Clears the step index and last point so the walk restarts from the first element.
      this.pathStep = 0;
      this.lastPoint[0] = -1;
      this.lastPoint[1] = -1;
      this.bonusDirection = -1;
      this.moveFlag = 0;
      this.path.removeAllElements();
      this.cursorFrame = 0;
      // When start and target are equal, mode 0 still yields one step, the cell above the target.
      if (x == targetX && y == targetY) {
         if (mode == 0) {
            this.path.addElement(new int[]{targetX, targetY - 1});
         }

         return;
      }

      int col = x;

      // Mode ACTIVE first walks down until the row reaches offsety.
      while (mode == ACTIVE && y < this.offsety) {
         ++y;
         this.path.addElement(new int[]{x, y});
      }

      // These three loops bring the point within columns offsetx to offsetx + width, and no lower
      // than row offsety + height, before the L-shaped walk to the target.
      while (col < this.offsetx) {
         ++col;
         this.path.addElement(new int[]{col, y});
      }

      while (col > this.width + this.offsetx) {
         --col;
         this.path.addElement(new int[]{col, y});
      }

      while (y > this.height + this.offsety) {
         --y;
         this.path.addElement(new int[]{col, y});
      }

      while (col > targetX) {
         --col;
         this.path.addElement(new int[]{col, y});
      }

      while (col < targetX) {
         ++col;
         this.path.addElement(new int[]{col, y});
      }

      while (y < targetY) {
         ++y;
         this.path.addElement(new int[]{col, y});
      }

      while (y > targetY) {
         --y;
         this.path.addElement(new int[]{col, y});
      }

      // Mode 0 drops the final cell, so the walk ends next to the target rather than on it.
      if (mode == 0 && this.path.size() > 0) {
         this.path.removeElementAt(this.path.size() - 1);
      }

      // The view is recentred on the active side's cursor, not on the target, and only when there
      // is something to walk.
      if (this.path.size() > 0 && inputMode == 0) {
         this.updateViewport(this.cursorPos[this.activeSide][0], this.cursorPos[this.activeSide][1]);
      }
   }

   private final void resetState() {
      this.releaseBoardImages();
      this.countdown = -1;
      this.defaultState = ACTIVE;
      this.inventoryX = -300;
      this.lastPoint[0] = -1;
      this.lastPoint[1] = -1;
      this.bonusDirection = -1;
      this.lastPos[0][1] = this.lastPos[0][0] = this.lastPos[1][1] = this.lastPos[1][0] = 0;
      this.bgImage = null;
      this.fadeImage = null;
      this.startSide = 0;
      stageFlag = 0;
      this.cursorFrame = 4;
      this.hasDrawnHud = false;
      this.needsRedraw = 0;
      this.bonusCount = 0;
      this.mineCount = 0;
      this.bounds[0] = 0;
      this.bounds[1] = 0;
      this.savedSeconds = 0;
      this.frameCounter = 0;
      this.animTimer = 0;
      this.drawOverlay = 0;
      this.hintShown = false;
      this.hasRetry = 0;
      savedScore = 0;
      messageStart = -1L;
      this.bonusCount = 0;
      this.startMillis = 0L;
      this.savedSeconds = 0;
      this.lastSeconds = 0;
      this.updateState(1);
      this.pendingChoice = -1;
      this.defeatTimer = 3;
      this.nextScreen = 0;
      // Both cursors start one column left of the field on its top row. cursorPos2 starts on the
      // field's top-left cell.
      this.offsety = 11;
      this.offsetx = 11;
      this.cursorPos[0][0] = this.offsetx - 1;
      this.cursorPos[0][1] = this.offsety;
      this.cursorPos[1][0] = this.offsetx - 1;
      this.cursorPos[1][1] = this.offsety;
      this.initialTile2 = 0;
      this.introPhase = 0;
      // The old dialog is disposed before its reference is dropped.
      if (dialog != null) {
         dialog.dispose();
      }

      dialog = null;
      dialogText = null;
      this.idleTicks = 0;
      this.idleStart = -1L;
      this.inputPhase = 0;
      this.cursorPos2[0] = this.offsetx;
      this.cursorPos2[1] = this.offsety;
      this.bonusActive = 0;
      this.bonusSprite = null;
      this.bonusTimer = 0;
      this.bonusState = 0;
      this.bonusSpeed = 0;
      this.bonusPos = new int[]{-1, -1};
      this.bonusVel = new int[]{0, 0};
      this.bonusBob = 0;
      this.bobPhase = 0;
      this.updateState(1);
      // The cursor sprite is static and built once. Its frame width is the strip width divided by
      // cursorFrames, so cursorFrames must be nonzero.
      if (cursorSprite == null) {
         Image image = GameUtil.loadImage(resourcePath + "cursore.png");
         cursorSprite = new Sprite(image, image.getWidth() / cursorFrames, image.getHeight());
         cursorSprite.setFrameSequence(cursorFrameMap[0]);
         resetSelector(0);
      }

      this.inventoryBar = GameUtil.loadImage(resourcePath + "invbar.png");
   }

   // startMode 2 restores the saved game
   public final void setupBoard(byte gameMode, int level, int difficulty, byte startMode) {
      this.gameMode = gameMode;
      if (this.gameMode == 0 || this.gameMode == 1) {
         this.autoPlay = false;
         this.bonusAvailable = false;
      }

      this.phase = ACTIVE;
      this.loadProgress = 0;
      this.flushGraphics();
      this.resetState();
      byte loadResult = 0;
      // nextInt() % 2 is -1, 0 or 1, so the absolute value is 0 or 1.
      this.weatherVariant = (byte)Math.abs(random.nextInt() % 2);
      if (startMode == 0) {
         this.levelIndex = (byte)level;
         this.difficulty = (byte)difficulty;
         this.tool = this.chosenTool;
         this.rivalTool = this.chosenRivalTool;
         this.activeSide = 0;
         this.elapsedTime = 0L;
         this.coins = startValue;
         this.levelStartCoins = startValue;
         // itemCounts and levelStartItems must already hold at least four entries.
         this.itemCounts[3] = this.itemCounts[2] = this.itemCounts[1] = this.itemCounts[0] = 0;
         this.levelStartItems[3] = this.levelStartItems[2] = this.levelStartItems[1] = this.levelStartItems[0] = 0;
         if (this.gameMode == 3) {
            // The rival never gets the player's tool. Tool 0 gives 1 or 2, tool 2 gives 0 or 1,
            // and tool 1 gives 0, or 2 when the pick is 1.
            byte pick = (byte)Math.abs(random.nextInt() % 2);
            if (this.tool == 0) {
               this.rivalTool = (byte)(pick + 1);
            } else if (this.tool == 2) {
               this.rivalTool = pick;
            } else {
               this.rivalTool = pick;
               if (this.tool == this.rivalTool) {
                  ++this.rivalTool;
               }
            }

            this.activeSide = (byte)Math.abs(random.nextInt() % 2);
            this.startSide = this.activeSide;
         }
      } else if (startMode == 1) {
         introFlag = 0;
      } else if (startMode == 2) {
         this.resetPending = ACTIVE;
         introFlag = 0;
         if (this.gameMode == 1) {
            this.loadFreePlay();
            this.startSide = this.activeSide;
         } else if (this.gameMode == 0) {
            this.gameMode = 0;
            GameUtil.openStore("MS_Career");
            byte[] data = GameUtil.readStore();
            GameUtil.closeStore();
            byte result;
            // A missing career record counts as ACTIVE, so a new board and the intro follow.
            if (data == null) {
               result = ACTIVE;
            } else {
               // Career record: field size, tool, level, difficulty, coins, items, times, score, checkpoint flag, board
               this.width = data[0] & 255 | (data[1] & 255) << 8 | (data[2] & 255) << 16 | (data[3] & 255) << 24;
               this.height = data[4] & 255 | (data[5] & 255) << 8 | (data[6] & 255) << 16 | (data[7] & 255) << 24;
               this.tool = data[8];
               this.levelIndex = data[9];
               this.difficulty = data[10];
               this.coins = data[11] & 255 | (data[12] & 255) << 8 | (data[13] & 255) << 16 | (data[14] & 255) << 24;
               this.levelStartCoins = data[15] & 255 | (data[16] & 255) << 8 | (data[17] & 255) << 16 | (data[18] & 255) << 24;

               for (int i = 0; i < this.itemCounts.length; ++i) {
                  this.itemCounts[i] = this.levelStartItems[i] = 0;
               }

               this.itemCounts[0] = data[19];
               this.itemCounts[1] = data[20];
               this.itemCounts[2] = data[21];
               this.itemCounts[3] = data[22];
               this.levelStartItems[0] = data[23];
               this.levelStartItems[1] = data[24];
               this.levelStartItems[2] = data[25];
               this.levelStartItems[3] = data[26];
               this.savedSeconds = this.lastSeconds = data[27] & 255 | (data[28] & 255) << 8 | (data[29] & 255) << 16 | (data[30] & 255) << 24;
               savedScore = data[31] & 255 | (data[32] & 255) << 8 | (data[33] & 255) << 16 | (data[34] & 255) << 24;
               this.elapsedTime = data[35] & 255 | (data[36] & 255) << 8 | (data[37] & 255) << 16 | (data[38] & 255) << 24
                     | (data[39] & 255) << 32 | (data[40] & 255) << 40 | (data[41] & 255) << 48
                     | (data[42] & 255) << 56;
               byte checkpoint;
               // Flag 0 means the board follows at offset 44 as width * height bytes. Any other
               // flag rolls coins and items back to their level-start values and drops the board.
               if ((checkpoint = data[43]) == 0) {
                  this.boardData = new byte[this.width * this.height];
                  System.arraycopy(data, 44, this.boardData, 0, this.boardData.length);
               } else {
                  this.coins = this.levelStartCoins;

                  for (int i = 0; i < 4; ++i) {
                     this.itemCounts[i] = this.levelStartItems[i];
                  }

                  this.boardData = null;
               }

               result = checkpoint;
            }

            loadResult = result;
         }
      }

      this.loadProgress = 20;
      this.flushGraphics();
      this.width = this.levelSizes[this.levelIndex][0];
      this.height = this.levelSizes[this.levelIndex][1];
      // These are one row above and one row below the field. With offsety 11 and height 15 they
      // are 10 and 26.
      this.miny = this.offsety - 1;
      this.maxy = this.offsety + this.height;
      if (this.levelIndex == 1 && this.weatherVariant == ACTIVE) {
         // Range 0 to 525.
         this.weatherTimer = Math.abs(random.nextInt() % 526);

         // Each particle is {x, y, 1, speed 1-3}, with x in -5 to screenWidth + 4. particles needs
         // rows of at least four ints.
         for (int i = 0; i < particles.length; ++i) {
            particles[i][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
            particles[i][1] = Math.abs(random.nextInt() % screenHeight);
            particles[i][2] = 1;
            particles[i][3] = Math.abs(random.nextInt() % 3) + 1;
         }
      } else if (this.levelIndex == 3) {
         for (int i = 0; i < particles.length; ++i) {
            particles[i][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
            particles[i][1] = Math.abs(random.nextInt() % screenHeight);
            // Here the third field is 0 or 1 and the speed is 1 or 2.
            particles[i][2] = Math.abs(random.nextInt() % 2);
            particles[i][3] = Math.abs(random.nextInt() % 2) + 1;
         }
      }

      this.loadProgress = 30;
      this.flushGraphics();
      // levelIndex must be 0-4 and difficulty 0-2 to index these tables.
      this.mineTotal = this.mineTable[this.levelIndex][this.difficulty];
      // Fixed-point form of (1 - 2 * mines / cells) * 30, truncated, then scaled by 91749/65535
      // (about 1.4). Level 0 on difficulty 0 has 10 mines in 100 cells. That gives 65536 - 13107 =
      // 52429, times 30 shifted down is 24, and 24 * 91749 / 65535 is 33.
      this.cellCount = ((65536 - (2 * this.mineTotal << 16) / (this.width * this.height)) * 30 >> 16) * 91749 / 65535;
      this.loadProgress = 35;
      this.flushGraphics();
      // Difficulty 2 pays 23 per mine and the others 20. For example, 17 mines on level 1 at
      // difficulty 0 give 340.
      if (this.difficulty == 2) {
         this.coinTarget = this.mineTotal * 23;
      } else {
         this.coinTarget = this.mineTotal * 20;
      }

      if (this.levelIndex == 1 && this.weatherVariant == ACTIVE) {
         this.loadLevel("2l_10_15_r.mim");
      } else {
         this.loadLevel(this.levelFiles[this.levelIndex]);
      }

      this.board = new byte[this.width][this.height];
      // Mines are placed unless a saved game is being restored whose load result is not ACTIVE. A
      // missing career record and a checkpoint flag equal to ACTIVE both land here. The fresh
      // layout is stored at once so a later restore finds it.
      if (startMode != 2 || startMode == 2 && loadResult == ACTIVE) {
         this.placeMines(this.width, this.height);
         if (this.gameMode == 0) {
            this.saveCareer((byte)0);
         } else if (this.gameMode == 1 || this.gameMode == 3) {
            this.saveFreePlay();
         }
      }

      this.loadProgress = 70;
      this.flushGraphics();
      this.sideTools[0] = this.tool;
      this.sideTools[1] = this.rivalTool;
      // Any other combination leaves playerTurn as it was.
      if (this.activeSide == 0) {
         this.playerTurn = ACTIVE;
      } else if (this.activeSide == 1 && this.gameMode == 3) {
         this.playerTurn = 0;
      }

      // The sprite is static, so it survives later setups and is not reloaded here.
      if (detectorSprite == null) {
         this.loadDetectorSprite(this.sideTools[this.activeSide]);
      }

      if (this.gameMode == 3) {
         // The opponent works on this same board array. Restored state is applied once and the
         // saved copy is released.
         this.opponent = new LineReader(this.board, this.width, this.height);
         if (startMode == 2) {
            this.opponent.restore(this.boardDataExtra);
            this.boardDataExtra = null;
         }
      }

      this.loadProgress = 80;
      this.flushGraphics();
      Image image;
      if (this.flashing) {
         image = GameUtil.loadImage(resourcePath + "fascio.png");
      } else {
         image = GameUtil.loadImage(resourcePath + "fascio.png");
      }

      // The beam is copied through an ARGB buffer with alpha processing on, so it keeps its
      // transparency.
      int[] rgb = new int[image.getWidth() * image.getHeight()];
      image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      this.beamImage = Image.createRGBImage(rgb, image.getWidth(), image.getHeight(), true);
      if (startMode == 2) {
         // A restored game shows the message for 4000 ms instead of running the countdown.
         this.showMessage(GameUtil.getText(messageIds[1]), -1, 4000, font, 0);
      } else if (this.introState == 0) {
         this.countdown = 4;
      }

      this.loadHudImages();
      this.loadProgress = 90;
      this.flushGraphics();
      // Stops and frees the current audio before the level music or the intro starts.
      if (soundPlayer != null) {
         soundPlayer.stop();
         SoundPlayer.releaseAll();
      }

      JAmain.onLevelLoaded();
      if (this.introState == 0) {
         this.updateViewport(this.cursorPos2[0], this.cursorPos2[1]);
      }

      // A new career board goes to the intro. A new career game from startMode 0 gets neither
      // intro nor music here.
      if (loadResult == ACTIVE && this.gameMode == 0) {
         introFlag = ACTIVE;
         this.showIntro();
      } else if (soundPlayer != null && GameSettings.soundMode == 1 && (this.gameMode != 0 || startMode == 2)) {
         soundPlayer.playLevelMusic(this.levelIndex);
      }

      this.loadProgress = 100;
      this.flushGraphics();
      // Returning to phase 0 with progress 0 ends the loading display.
      this.phase = 0;
      this.loadProgress = 0;
   }

   // Style 50000 slides the text in from one side, 50002 scrolls it above the bottom bar
   private void showMessage(String text, int direction, int duration, TextRenderer renderer, int style) {
      this.messageStyle = style;
      this.altFont = renderer;
      // Style 0 always uses the default font, whatever renderer was passed.
      if (style == 0) {
         this.altFont = font;
      }

      this.messageDuration = duration;
      textY = 0;
      textX = 0;
      messageText = text;
      if (this.altFont != null) {
         // The text is centred: a 100-pixel line on a 240-pixel screen starts at x 70.
         textX = screenWidth - this.altFont.stringWidth(text) >> 1;
         textY = screenHeight - TextRenderer.lineHeight() >> 1;
      } else {
         // With no renderer, this falls back to the small plain monospace system font.
         font2 = Font.getFont(32, 0, 8);
         textX = screenWidth - font2.stringWidth(text) >> 1;
         textY = screenHeight - font2.getHeight() >> 1;
      }

      if (style == 50000) {
         if (this.altFont != null) {
            // The text starts half its width past the right edge when direction is negative,
            // otherwise half off the left edge. The direction is kept in textAlign.
            if (direction < 0) {
               textX = screenWidth + (this.altFont.stringWidth(messageText) >> 1);
            } else {
               textX = -(this.altFont.stringWidth(messageText) >> 1);
            }
         } else if (direction < 0) {
            textX = screenWidth + (font2.stringWidth(messageText) >> 1);
         } else {
            textX = -(font2.stringWidth(messageText) >> 1);
         }
      } else if (style == 50002) {
         // The text starts just past the right edge, and barImage must already be loaded. Here
         // messageDuration holds minus the text width, the x at which the text has left the
         // screen, not a time.
         textX = screenWidth + 1;
         if (this.altFont != null) {
            textY = screenHeight - this.barImage.getHeight() - TextRenderer.lineHeight() - 1;
            this.messageDuration = -this.altFont.stringWidth(text);
         } else {
            textY = screenHeight - this.barImage.getHeight() - font2.getHeight() - 1;
            this.messageDuration = -font2.stringWidth(text);
         }
      }

      textAlign = direction;
      messageStart = System.currentTimeMillis();
   }

   private static void resetSelector(int frame) {
      // Skips the reset when the selector is already on frame 0, so its sequence is not restarted.
      if (detectorIds[0] == 0) {
         return;
      }

      detectorIds[0] = 0;
      cursorSprite.setFrameSequence(cursorFrameMap[0]);
   }

   private void updateFrame(int pose, int direction) {
      // Directions above 3 are ignored.
      if (detectorSprite != null && direction <= 3) {
         // Nothing to do when pose and direction are unchanged, so a running sequence is not
         // restarted each frame.
         if (detectorIds[detectorIndex] == pose && detectorLevels[detectorIndex] == direction) {
            return;
         }

         detectorIds[detectorIndex] = pose;
         detectorLevels[detectorIndex] = direction;
         if (this.activeSide == 0) {
            // Directions 0-1 share column 0 and directions 2-3 share column 1. The odd one of each
            // pair is drawn with transform 2.
            detectorSprite.setFrameSequence(frameTable[this.tool][detectorIds[detectorIndex]][direction >> 1]);
         } else {
            detectorSprite.setFrameSequence(frameTable[this.rivalTool][detectorIds[detectorIndex]][direction >> 1]);
         }

         if (direction == 1 || direction == 3) {
            detectorSprite.transform = 2;
         } else {
            detectorSprite.transform = 0;
         }

         // Tool 1 also gets the metal detector overlay, a strip of four frames. Facing 0 or 1 uses
         // frames 0-1 and other facings use frames 2-3, each frame held for two ticks.
         if (this.sideTools[this.activeSide] == 1) {
            if (metalDetectorSprite == null) {
               Image image = GameUtil.loadImage(resourcePath + "metaldetector.png");
               metalDetectorSprite = new Sprite(image, image.getWidth() / 4, image.getHeight());
            }

            if (this.facing != 0 && this.facing != 1) {
               metalDetectorSprite.setFrameSequence(new int[]{2, 2, 3, 3});
               return;
            }

            metalDetectorSprite.setFrameSequence(new int[]{0, 0, 1, 1});
         }
      }
   }
}
