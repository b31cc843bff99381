package SoldaLin;

import framework.engine.core.GameSettings;
import framework.engine.core.TextRenderer;
import framework.engine.media.sound.player.SoundPlayer;
import framework.engine.sprite.AnimatedSprite;
import framework.engine.util.GameUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MineCanvas extends GameCanvas implements Runnable {
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private byte phase = 0;
    private GameThread gameThread;
    public static SoundPlayer soundPlayer = null;
    public static final Random random = new Random();
    public static byte ACTIVE = 1;
    private byte alphaSupport = -1;
    public static JAmain midlet = null;
    private static Graphics screenGraphics = null;
    public static byte difficulty;
    public static byte musicOn2;
    private byte dragState = 0;
    private byte fadeSteps = 10;
    private byte countdown = 0;
    private byte loadProgress = 0;
    public long keyHoldStart = -1;
    private static String resourcePath;
    public static TextRenderer fontLarge;
    public static TextRenderer fontMedium;
    public static TextRenderer font;
    public byte blinkState = 0;
    private byte activeSide = 0;
    private byte[] animStates = new byte[2];
    private int tileIndex;
    private boolean hasDrawnHud = false;
    private int animTick = 0;
    private int animFrame = 0;
    private byte actionState = 0;
    private byte levelIndex;
    private Vector[] columnLists;
    private Vector[] levelParams;
    private Vector inputBuffer;
    private byte levelState;
    private byte cursorState = 0;
    public byte[] flagState = {1, 1, 0, 0};
    private byte busyState = 0;
    private static Image[] cachedImages;
    private byte altPressed = 0;
    private byte actionPhase = 0;
    private byte lastTurn = -1;
    /**
     * Shares its index with mapSizes; each file name carries the map's width and height.
     */
    private String[] mapFiles = {"1u_10_10.mim", "2l_10_15.mim", "3t_15_15.mim", "4m_15_20.mim", "5v_15_30.mim"};
    private byte[][] mapSizes = {{10, 10}, {10, 15}, {15, 15}, {15, 20}, {15, 30}};
    /**
     * One row per map, indexed by bonusType; the chosen value becomes the mine count.
     */
    private byte[][] itemPrices = {{10, 12, 17}, {17, 20, 24}, {27, 32, 38}, {39, 45, 54}, {63, 72, 86}};
    private int[] cursorPos2 = new int[2];
    private static byte startValue;
    private long flashStartTime = -1;
    private byte bonusActive = 0;
    public static byte gameState;
    private static AnimatedSprite cursorSprite;
    private static byte introFlag;
    private byte gameMode = -1;
    private int barHeight = 0;
    private byte lastIndex = -1;
    public static final int[] palette;
    private boolean radarOn = false;
    private byte[][] cellFlags;
    private byte[][][] cellLayers;
    private byte activeLayer = 1;
    private int boardWidth;
    private int boardHeight;
    private int gridWidth;
    private int gridOffsetX;
    private int gridHeight;
    private int gridOffsetY;
    private int mineCount2 = 0;
    private int cellCount = 0;
    private int coinTarget = 0;
    private byte cursorFrame = 4;
    private static AnimatedSprite detectorSprite;
    private int idleTicks = 0;
    private static byte bannerShown;
    private byte[] itemCounts;
    private byte[] cellBufB;
    private byte dialogState = 0;
    private int coins = 0;
    private int bestScore = 0;
    public byte difficulty2 = 0;
    private byte gridSize = 0;
    private byte levelIndex2 = 0;
    private byte musicOn;
    private byte defaultState = MineCanvas.ACTIVE;
    boolean flashing = false;
    private int maxY = -1;
    private int minY = -1;
    public byte[] counters = {0, 0, 0};
    private byte bonusType = 0;
    private long elapsedTime = 0;
    public static String titleText, messageTwo, creditsText;
    private int cursorColumn, cursorPrevY;
    private int shakeX = 0, shakeY = 0;
    private byte frameCounter = 0;
    private byte chordLatch = 0;
    private boolean hintShown = false;
    private int[] bounds = {0, 0};
    private int hintCol = 0, hintRow = 0;
    private int[] ghostIds;
    private Image barImage;
    private Image clockDigits;
    private int digitWidth;
    private int digitHeight;
    private byte hasRetry = 0;
    private byte clickCount = 0;
    /**
     * One screen row of colours, sized at construction from the initial screenWidth.
     */
    private int[] colorTable2 = new int[screenWidth];
    private byte fadeStage = -1;
    private Image pointerImage = null;
    private Image hintImage = null;
    private short scrollSpeed = 20;
    private short tileWidth = 22;
    private short tileHeight = 21;
    private short scrollX = 0, scrollY = 0;
    private byte edgeMargin = 3;

    public final void resumeGame(byte mode) {
        if (mode == 0) {
            // Only mode 0 adds the time from tickTimer(3) to the elapsed total.
            this.elapsedTime += (long)this.tickTimer(3);
        }
        this.levelIndex = 0;
        // Mode 0 restores coins and the four item counts saved in bestScore and cellBufB before
        // returning to the shop.
        if (this.gameMode == 0) {
            introFlag = ACTIVE;
            this.coins = this.bestScore;
            for (int index = 0; index < 4; ++index) {
                this.itemCounts[index] = this.cellBufB[index];
            }
            this.returnToShop();
        } else {
            // With defaultState ACTIVE, a level resumes with its saved indices. Otherwise a
            // free-play board of the current size and mine count is rebuilt.
            if (this.defaultState == ACTIVE) {
                this.lastTurn = this.difficulty2;
                this.lastIndex = this.gridSize;
                this.gameThread = new GameThread(this, this.gameMode, this.levelIndex2, this.bonusType, (byte)0);
                this.gameThread.start();
            } else {
                this.startFadeOut();
                this.gameThread = new GameThread(this, this.gridWidth, this.gridHeight, this.mineCount2, ACTIVE);
                this.gameThread.start();
            }
        }
    }

    public final void loadLevel(byte level) {
        this.gameMode = level;
        GameSettings.cache = null;
        this.resetState();
        introFlag = 0;
        this.musicOn = 0;
        this.phase = ACTIVE;
        this.loadProgress = 0;
        this.flushGraphics();
        this.difficulty2 = 0;
        this.gridSize = 1;
        this.levelIndex2 = 0;
        this.bonusType = 0;
        this.activeSide = (byte)0;
        this.elapsedTime = 0;
        this.coins = startValue;
        this.itemCounts[3] = this.itemCounts[2] = this.itemCounts[1] = this.itemCounts[0] = 0;

        // Level script: an "@" line gives the row count, the other lines alternate
        // between a tab-separated column row and a parameter row; "//" lines are skipped.
        StringBuffer buffer = new StringBuffer();
        char[] oneChar = new char[1];
        this.loadProgress = 2;
        this.flushGraphics();
        InputStreamReader reader = new InputStreamReader(this.getClass().getResourceAsStream("/t" + this.gameMode + ".dat"));
        this.loadProgress = 5;
        this.flushGraphics();
        int columnRow = 1;
        int row = 0;
        try {
            while (reader.read(oneChar, 0, 1) != -1) {
                if (oneChar[0] != '\n') {
                    buffer.append(oneChar);
                    continue;
                }
                // Every line must hold at least two characters before its newline, or charAt
                // throws. A last line with no trailing newline is never parsed.
                if (buffer.charAt(0) == '/' && buffer.charAt(1) == '/') {
                    buffer.setLength(0);
                    continue;
                }
                String line = buffer.toString();
                int countIndex = line.indexOf("@");
                // The "@" line must come before any data row, since it allocates both arrays.
                if (countIndex != -1) {
                    int rowCount = Integer.parseInt(line.substring(countIndex + 1));
                    this.columnLists = new Vector[rowCount];
                    this.levelParams = new Vector[rowCount];
                } else if (columnRow != 0) {
                    String[] parts = GameUtil.split(line, "\t");
                    Vector vector = new Vector();
                    for (int index = 0; index < parts.length; index++) {
                        String part = parts[index];
                        vector.addElement(part);
                        // An "I" token always takes the next token with it, so that value is never
                        // itself tested for "I".
                        if (part.equals("I")) {
                            index++;
                            vector.addElement(parts[index]);
                        }
                    }
                    this.columnLists[row] = vector;
                    // Column rows and parameter rows alternate. row advances only after the
                    // parameter row, so each pair shares one index.
                    columnRow = columnRow == 0 ? 1 : 0;
                } else {
                    String[] parts = GameUtil.split(line, "\t");
                    Vector vector = new Vector();
                    vector.addElement(parts[0]);
                    // A parameter row holds one or two values.
                    if (parts.length != 1) {
                        vector.addElement(parts[1]);
                    }
                    this.levelParams[row] = vector;
                    columnRow = columnRow == 0 ? 1 : 0;
                    row++;
                }
                buffer.setLength(0);
            }
            this.loadProgress = 12;
            this.flushGraphics();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            this.loadProgress = 15;
            this.flushGraphics();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.loadProgress = 18;
        this.flushGraphics();
        this.levelState = 0;
        this.levelIndex = 0;
        this.cursorState = 0;
        // A flagState of 2 for this mode is consumed once: it resets to 0 and makes the last
        // parameter row start with "-4".
        if (this.flagState[this.gameMode] == 2) {
            this.flagState[this.gameMode] = 0;
            this.levelParams[this.levelParams.length - 1].setElementAt("-4", 0);
        }
        this.busyState = ACTIVE;
        System.gc();
        if (this.dragState == 0) {
            // The countdown starts two short of fadeSteps, at 8.
            this.countdown = (byte)(this.fadeSteps - 2);
            this.dragState = 1;
        } else if (this.dragState == 2) {
            this.dragState = 4;
        }

        this.loadProgress = 20;
        this.flushGraphics();
        // levelIndex2 and bonusType were reset to 0 above, so this picks the 10x10 map with 10
        // mines.
        this.gridWidth = this.mapSizes[this.levelIndex2][0];
        this.gridHeight = this.mapSizes[this.levelIndex2][1];
        this.minY = this.gridOffsetY - 1;
        this.maxY = this.gridOffsetY + this.gridHeight;
        this.loadProgress = 30;
        this.flushGraphics();
        this.mineCount2 = this.itemPrices[this.levelIndex2][this.bonusType];
        // Fixed-point 16.16: one minus twice the mine density, times 30, then scaled by
        // 91749/65535 (about 1.4). For 10 mines on 10x10: (20<<16)/100 = 13107, 65536-13107 =
        // 52429, times 30 >>16 = 24, and 24*91749/65535 = 33.
        this.cellCount = ((65536 - (2 * this.mineCount2 << 16) / (this.gridWidth * this.gridHeight)) * 30 >> 16) * 91749 / 65535;
        // 20 coins per mine, so 200 for the first map.
        this.coinTarget = this.mineCount2 * 20;
        this.loadProgress = 35;
        this.flushGraphics();
        if (this.levelIndex2 == 1 && this.musicOn == ACTIVE) {
            this.loadMap("2l_10_15_r.mim");
        } else {
            this.loadMap(this.mapFiles[this.levelIndex2]);
        }
        // Allocated after loadMap and before placeMines, which fills it.
        this.cellFlags = new byte[this.gridWidth][this.gridHeight];
        this.placeMines(this.gridWidth, this.gridHeight);
        this.loadProgress = 70;
        this.flushGraphics();
        this.tickTimer(1);
        this.animStates[0] = this.difficulty2;
        this.animStates[1] = this.gridSize;
        // detectorSprite is static, so it is loaded only the first time.
        if (detectorSprite == null) {
            this.loadLevel2(this.animStates[this.activeSide]);
        }
        this.loadProgress = 80;
        this.flushGraphics();
        this.loadHudImages();
        this.loadProgress = 90;
        this.flushGraphics();
        if (GameSettings.musicMode == 1) {
            soundPlayer.playMusic(this.levelIndex2);
        }
        JAmain.onLevelLoaded();
        this.loadProgress = 100;
        this.flushGraphics();
        this.phase = 0;
        resetCounters();
        gameState = 0;
    }

    private void useSelectedItem() {
        // Item 1 can never be used here. An item whose count is zero or less shows text 107
        // instead.
        if (this.clickCount == 1 || this.itemCounts[this.clickCount] <= 0) {
            showMessage(GameUtil.getText(107), -1, 2000, font, 0);
            return;
        }

        if (this.actionState == 1) {
            this.actionState = 0;
        } else if (this.actionState == 2) {
            this.actionState = 0;
            this.hasRetry = ACTIVE;
        }

        switch (this.clickCount) {
            case 0:
                if (this.bounds[0] + this.bounds[1] < this.mineCount2) {
                    --this.itemCounts[0];
                    // Math.abs folds the negative remainders of nextInt into 0..n-1. The divisor
                    // stays above zero because the check above keeps bounds[0]+bounds[1] below
                    // mineCount2, as long as both bounds are non-negative.
                    int remaining = Math.abs(random.nextInt() % (this.mineCount2 - this.bounds[this.activeSide]));
                    // Walks columns, then rows, and stops on the (remaining+1)-th cell that has
                    // flag 16 set and flag 32 clear. If there are fewer such cells, the cursor
                    // stays put, but the item is already spent.
                    for (int col = 0; col < this.gridWidth; ++col) {
                        boolean found = false;
                        for (int row = 0; row < this.gridHeight; ++row) {
                            if (isFlagSet(this.cellFlags[col][row], 16) && !isFlagSet(this.cellFlags[col][row], 32)) {
                                --remaining;
                            }
                            if (remaining < 0) {
                                this.cursorPos2[0] = col + this.gridOffsetX;
                                this.cursorPos2[1] = row + this.gridOffsetY;
                                this.updateViewport(this.cursorPos2[0], this.cursorPos2[1]);
                                this.bonusActive = ACTIVE;
                                if (GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0) {
                                    soundPlayer.playEffect(4);
                                }
                                found = true;
                                break;
                            }
                        }
                        if (found) break;
                    }
                    if (this.busyState == ACTIVE) {
                        // Removes the first '0' character queued in inputBuffer, matched by
                        // equals.
                        this.inputBuffer.removeElement(new Character('0'));
                    }
                } else {
                    showMessage(GameUtil.getText(137), -1, 2000, font, 0);
                }
                break;
            case 2:
                this.dialogState = ACTIVE;
                this.actionState = 0;
                break;
            case 3:
                if (GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0) {
                    soundPlayer.playEffect(5);
                }
                --this.itemCounts[3];
                this.flashStartTime = System.currentTimeMillis();
                // The radar range starts as the single cursor row.
                this.maxY = this.minY = this.cursorPos2[1];
                this.pointerImage = GameUtil.loadImage(resourcePath + "radar.png");
                this.hintImage = GameUtil.loadImage(resourcePath + "mina.png");
                this.frameCounter = 0;
                this.radarOn = true;
                break;
        }
    }

    public final void restartGame() {
        resetState();
        loadFreePlay();
        setupBoard(this.gridWidth, this.gridHeight, this.mineCount2, (byte)0);
    }

    public final void setupBoard(int width, int height, int mineCount, byte mode) {
        this.releaseCaches();
        this.releaseBoardImages();
        if (mode == ACTIVE) {
            resetState();
        }
        this.gameMode = 1;
        this.defaultState = 0;
        this.gridWidth = width;
        this.gridHeight = height;
        // Six empty cells of margin on every side; the playable grid occupies board indices 6 up
        // to width+5.
        this.boardWidth = width + 12;
        this.boardHeight = height + 12;
        this.gridOffsetX = 6;
        this.gridOffsetY = 6;
        this.mineCount2 = mineCount;
        this.coinTarget = 23 * this.mineCount2;
        this.cellCount = this.gridWidth * this.gridHeight;
        cachedImages = new Image[1];
        cachedImages[0] = GameUtil.loadImage(resourcePath + "classic0.png");
        this.tileIndex = 0;
        this.ghostIds = new int[1];
        this.ghostIds[this.tileIndex] = 0;
        this.cellFlags = new byte[width][height];
        this.cellLayers = new byte[2][this.boardWidth][this.boardHeight];

        int x;
        int y;
        // Every board cell starts as -1 (nothing drawn) in both layers. The inner grid then gets
        // 11 in layer 0, which the second drawing pass shows as the covered tile.
        for (x = 0; x < this.boardWidth; ++x) {
            for (y = 0; y < this.boardHeight; ++y) {
                this.cellLayers[0][x][y] = -1;
                this.cellLayers[this.activeLayer][x][y] = -1;
            }
        }

        for (x = this.gridOffsetX; x < this.boardWidth - this.gridOffsetX; ++x) {
            for (y = this.gridOffsetY; y < this.boardHeight - this.gridOffsetY; ++y) {
                this.cellLayers[0][x][y] = 11;
            }
        }

        // Mode ACTIVE places fresh mines; any other mode builds the board from stored state, as
        // restartGame does after loadFreePlay.
        if (mode == ACTIVE) {
            this.placeMines(width, height);
            this.cursorPos2[0] = this.gridOffsetX;
            this.cursorPos2[1] = this.gridOffsetY;
        } else {
            this.buildBoard();
            this.cursorPos2[0] = this.gridOffsetX;
            this.cursorPos2[1] = this.gridOffsetY;
        }

        this.barImage = GameUtil.loadImage(resourcePath + "bar_c.png");
        this.clockDigits = GameUtil.loadImage(resourcePath + "clock_num.png");
        // clock_num.png holds eleven glyphs of equal width side by side.
        this.digitWidth = this.clockDigits.getWidth() / 11;
        this.digitHeight = this.clockDigits.getHeight();

        int cursorX = this.cursorPos2[0];
        int cursorY = this.cursorPos2[1];
        // Keeps the view centre at least edgeMargin cells inside the grid. A 10-wide grid at
        // offset 6 allows only columns 9 to 12.
        if (cursorX < this.edgeMargin + this.gridOffsetX) {
            cursorX = this.gridOffsetX + this.edgeMargin;
        } else if (cursorX >= this.gridOffsetX + this.gridWidth - this.edgeMargin) {
            cursorX = this.gridOffsetX + this.gridWidth - this.edgeMargin - 1;
        }
        if (cursorY < this.edgeMargin + this.gridOffsetY) {
            cursorY = this.gridOffsetY + this.edgeMargin;
        } else if (cursorY >= this.gridOffsetY + this.gridHeight - this.edgeMargin) {
            cursorY = this.gridOffsetY + this.gridHeight - this.edgeMargin - 1;
        }

        // Half of the visible area in 16.16 cell units. 240 px at 20 px per cell gives 6.0 cells,
        // so the view starts 6 columns left of the clamped cursor.
        int halfW = (screenWidth << 16) / this.scrollSpeed / 2;
        int halfH = ((screenHeight - this.barImage.getHeight()) << 16) / this.scrollSpeed / 2;
        this.cursorColumn = cursorX - GameUtil.fixedToInt(halfW);
        this.cursorPrevY = cursorY - GameUtil.fixedToInt(halfH);
        this.scrollX = (short)((halfW - (GameUtil.fixedToInt(halfW) << 16)) * this.scrollSpeed / 4 / 65535);
        this.scrollY = (short)GameUtil.fixedToInt((halfH - (GameUtil.fixedToInt(halfH) << 16)) * this.scrollSpeed);
        this.scrollY = (short)(((this.scrollY << 16) + (this.scrollSpeed << 16) / 2) / 65535);

        Image spriteImage = GameUtil.loadImage(resourcePath + "curs_classic.png");
        cursorSprite = new AnimatedSprite(spriteImage, spriteImage.getWidth() / 2, spriteImage.getHeight());
        // The cursor image holds two frames side by side. Each frame shows for four ticks, so the
        // cursor blinks.
        cursorSprite.setFrameSequence(new int[]{0, 0, 0, 0, 1, 1, 1, 1});

        int freeW = screenWidth;
        int freeH = screenHeight - this.barImage.getHeight();
        // Boards narrower than the screen are centred instead. Width 10 at 20 px gives (240/20 -
        // 10)/2 = 1 cell of margin, so cursorColumn = 6 - 1 = 5 and scrollX = 0.
        if (freeW > width * this.scrollSpeed) {
            this.cursorColumn = ((freeW << 16) / this.scrollSpeed - (width << 16)) / 2;
            this.scrollX = (short)(-((this.cursorColumn - (GameUtil.fixedToInt(this.cursorColumn) << 16)) * this.scrollSpeed >> 16));
            System.out.println(this.cursorColumn >> 16);
            this.cursorColumn = this.gridOffsetX - GameUtil.fixedToInt(this.cursorColumn);
        }
        // Same centring for the height, measured in tileHeight (21 px) units.
        if (freeH > height * this.tileHeight) {
            this.cursorPrevY = ((freeH << 16) / this.tileHeight - (height << 16)) / 2;
            this.scrollY = (short)(-((this.cursorPrevY - (GameUtil.fixedToInt(this.cursorPrevY) << 16)) * this.tileHeight >> 16));
            this.cursorPrevY = this.gridOffsetY - GameUtil.fixedToInt(this.cursorPrevY);
        }

        this.saveFreePlay();
        JAmain.onLevelLoaded();
        gameState = 0;
        this.startFadeIn();
    }

    private void drawBoard(Graphics graphics) {
        this.updateGame();
        if (this.cellFlags != null && this.cellLayers != null && cachedImages != null) {
            this.handleTurn();
            ++this.animTick;
            // animFrame advances once every 13 calls and cycles 0 to 3.
            if (this.animTick > 12) {
                ++this.animFrame;
                this.animTick = 0;
            }
            if (this.animFrame > 3) {
                this.animFrame = 0;
            }

            // Moves the shake a third of the way back to zero plus one pixel, clamped so it never
            // overshoots. The extra pixel reaches zero once the third rounds to 0. From 9 it goes
            // 9, 5, 3, 1, 0.
            if (this.shakeX != 0) {
                int decrement = (0 - this.shakeX) / 3;
                if (this.shakeX < 0) {
                    this.shakeX += decrement + 1;
                    if (this.shakeX > 0) {
                        this.shakeX = 0;
                    }
                } else {
                    this.shakeX += decrement - 1;
                    if (this.shakeX < 0) {
                        this.shakeX = 0;
                    }
                }
            }
            if (this.shakeY != 0) {
                int decrement = (0 - this.shakeY) / 3;
                if (this.shakeY < 0) {
                    this.shakeY += decrement + 1;
                    if (this.shakeY > 0) {
                        this.shakeY = 0;
                    }
                } else {
                    this.shakeY += decrement - 1;
                    if (this.shakeY < 0) {
                        this.shakeY = 0;
                    }
                }
            }

            byte[][][] cN = this.cellLayers;
            int explosionX = -1;
            int explosionY = -1;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            for (int layer = 0; layer < 2; ++layer) {
                // Starting one cell up and left of the view origin, shifted by the sub-cell scroll
                // and the shake, fills the partly visible edge cells. Negative map indices are
                // skipped below.
                int startX = -this.scrollX + this.shakeX - this.scrollSpeed;
                int startY = -this.scrollY + this.shakeY - this.scrollSpeed;
                int mx = this.cursorColumn - 1;

                for (int px = startX; px < screenWidth && mx < this.boardWidth; px += this.scrollSpeed, ++mx) {
                    int my = this.cursorPrevY - 1;
                    for (int py = startY; py < screenHeight && my < this.boardHeight; py += this.scrollSpeed, ++my) {
                        if (mx >= 0 && my >= 0) {
                            // Tiles are 22x21 but placed every 20 px, so each one overlaps its
                            // neighbours. The last grid column and row are cut to 20x20 (trims of
                            // 22-20 and 21-20) so nothing spills past the grid edge.
                            int bottomTrim = my == this.gridOffsetY + this.gridHeight - 1 ? this.tileHeight - this.scrollSpeed : 0;
                            int rightTrim = mx == this.gridOffsetX + this.gridWidth - 1 ? this.tileWidth - this.scrollSpeed : 0;
                            byte tile = cN[layer][mx][my];

                            if (layer == 0) {
                                if (tile != -1 && tile != 11) {
                                    graphics.drawRegion(cachedImages[0], tile * this.tileWidth, 0,
                                            this.tileWidth - rightTrim, this.tileHeight - bottomTrim,
                                            0, px, py, 0);
                                }
                                // Layer 0 only draws the base tile. Cursor, highlight and mine art
                                // are handled once, in layer 1, on top of it.
                                continue;
                            }

                            // Highlights the cursor cell when no bonus is shown. While chordLatch
                            // is ACTIVE, it also highlights grid cells whose isqrt distance to the
                            // cursor is 1 and that have none of flags 32, 64 and 128 set. Grid
                            // bounds are checked before cellFlags is indexed.
                            final byte chordAvailable = (cursorPos2[0] == mx && cursorPos2[1] == my && bonusActive == 0)
                                    || chordLatch == ACTIVE && mx - gridOffsetX >= 0 && my - gridOffsetY >= 0 && mx - gridOffsetX < gridWidth && my - gridOffsetY < gridHeight
                                    && !isFlagSet(cellFlags[mx - gridOffsetX][my - gridOffsetY], 128) && !isFlagSet(cellFlags[mx - gridOffsetX][my - gridOffsetY], 32)
                                    && !isFlagSet(cellFlags[mx - gridOffsetX][my - gridOffsetY], 64)
                                    && GameUtil.isqrt((mx - cursorPos2[0]) * (mx - cursorPos2[0]) + (my - cursorPos2[1]) * (my - cursorPos2[1])) == 1
                                    ? ACTIVE : (byte)0;

                            if (chordAvailable == ACTIVE && cN[0][mx][my] == 11) {
                                if (this.blinkState == ACTIVE) {
                                    graphics.drawRegion(cachedImages[0], 9 * this.tileWidth, 0,
                                            this.tileWidth - rightTrim, this.tileHeight - bottomTrim,
                                            0, px, py, 0);
                                } else {
                                    graphics.drawRegion(cachedImages[0], 10 * this.tileWidth, 0,
                                            this.tileWidth - rightTrim, this.tileHeight - bottomTrim,
                                            0, px, py, 0);
                                }
                            } else if (cN[0][mx][my] == 11 && chordAvailable == 0) {
                                graphics.drawRegion(cachedImages[0], 11 * this.tileWidth, 0,
                                        this.tileWidth - rightTrim, this.tileHeight - bottomTrim,
                                        0, px, py, 0);
                            }

                            if ((this.hintShown || this.radarOn) && mx >= this.gridOffsetX && my >= this.gridOffsetY
                                    && mx - this.gridOffsetX < this.cellFlags.length && my - this.gridOffsetY < this.cellFlags[0].length
                                    && isFlagSet(this.cellFlags[mx - this.gridOffsetX][my - this.gridOffsetY], 16)) {
                                // Mine art alternates between tiles 14 and 15 halfway through each
                                // 13-tick animTick cycle.
                                int mineArt = ((byte)14);
                                if (this.animTick > 6) {
                                    ++mineArt;
                                }
                                graphics.drawRegion(cachedImages[0], this.tileWidth * mineArt, 0,
                                        this.tileWidth - rightTrim, this.tileHeight - bottomTrim,
                                        0, px, py, 0);
                            }

                            // Only the screen position is recorded here; the explosion is drawn
                            // after the whole board so it sits on top.
                            if (this.hintShown && this.hintCol == mx && this.hintRow == my) {
                                explosionX = px;
                                explosionY = py;
                                this.cursorFrame = 3;
                            }

                            if (tile > -1) {
                                graphics.drawRegion(cachedImages[0], tile * this.tileWidth, 0,
                                        this.tileWidth - rightTrim, this.tileHeight - bottomTrim,
                                        0, px, py, 0);
                            }

                            if (mx == cursorPos2[0] && my == cursorPos2[1]) {
                                cursorSprite.setPosition(px, py);
                            }
                        }
                    }
                }
            }

            cursorSprite.paint(graphics);
            cursorSprite.nextFrame();
            // Once drawExplosion returns true, it is not called again until hasDrawnHud is
            // cleared.
            if (explosionX != -1 && explosionY != -1 && !this.hasDrawnHud) {
                this.hasDrawnHud = this.drawExplosion(graphics, explosionX, explosionY);
            }

            if (bannerShown == ACTIVE) {
                this.drawTimerScreen(graphics);
            }

            if (this.altPressed == ACTIVE) {
                String s = GameUtil.getText(88);
                // Text 88 holds two lines split by "|", each drawn centred, one line height apart.
                String s1 = s.substring(0, s.indexOf("|"));
                int sw = font.stringWidth(s1) >> 1;
                TextRenderer.drawString(graphics, s1, (screenWidth >> 1) - sw, screenHeight >> 2);
                String second = GameUtil.getText(88);
                s1 = second.substring(second.indexOf("|") + 1);
                sw = font.stringWidth(s1) >> 1;
                TextRenderer.drawString(graphics, s1, (screenWidth >> 1) - sw, (screenHeight >> 2) + TextRenderer.lineHeight() + 1);
            }

            // The idle prompt appears after 80 idle ticks and blinks with blinkState.
            if (this.idleTicks >= 80 && this.actionPhase == ACTIVE && this.gameMode != 0 && this.blinkState == ACTIVE) {
                String s = GameUtil.getText(29);
                TextRenderer.drawString(graphics, s, screenWidth - font.stringWidth(s) >> 1, screenHeight - TextRenderer.lineHeight() >> 1);
            }

            // A three-frame flash: overlay, full white, overlay, then off. Unless the hint is
            // showing, each step sets a new, smaller shake: remainders up to 11, then 7, then 5,
            // in either direction.
            if (this.fadeStage == 0) {
                for (int row = 0; row < screenHeight; ++row) {
                    // With a scan length of screenWidth and a height of 1, the single row in
                    // colorTable2 is repeated down the whole screen, alpha blended.
                    graphics.drawRGB(this.colorTable2, 0, screenWidth, 0, row, screenWidth, 1, true);
                }
                ++this.fadeStage;
                if (!this.hintShown) {
                    this.shakeX = random.nextInt() % 12;
                    this.shakeY = random.nextInt() % 12;
                }
            } else if (this.fadeStage == 1) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                ++this.fadeStage;
                if (!this.hintShown) {
                    this.shakeX = random.nextInt() % 8;
                    this.shakeY = random.nextInt() % 8;
                }
            } else if (this.fadeStage == 2) {
                for (int row = 0; row < screenHeight; ++row) {
                    graphics.drawRGB(this.colorTable2, 0, screenWidth, 0, row, screenWidth, 1, true);
                }
                this.fadeStage = -1;
                if (!this.hintShown) {
                    this.shakeX = random.nextInt() % 6;
                    this.shakeY = random.nextInt() % 6;
                }
            }
        }
    }
}
