package SoldaLin;

import SoldaLin.board.LineReader;
import engine.core.gfx.Sprite;
import engine.core.media.audio.player.SoundPlayer;
import engine.core.ui.GameSettings;
import engine.core.ui.MessageBox;
import engine.core.ui.TextRenderer;
import engine.core.util.GameUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas that also acts as its own Runnable. Sound, fonts, the resource path and the parent
 * midlet are static, so every instance shares them.
 */
public final class MineCanvas extends GameCanvas implements Runnable {
    /**
     * Screen Width
     */
    private static int screenWidth = 240;
    /**
     * Screen Height
     */
    private static int screenHeight = 320;
    public static Thread loopThread;
   private byte loading = 0;
    private GameThread gameThread;
    private byte multiReveal = 0;
    /**
     * Sound Player
     */
    public static SoundPlayer soundPlayer = null;
	private static final int[] hintStringIds;
    /**
     * Random object
     */
    public static final Random random = new Random();
	private static int randomRange = 100;
    // Byte value the state flags are compared against to mean "set"
    /**
     * Not final, so fields initialised from it and every later comparison use whatever value it
     * holds at that moment.
     */
    public static byte ACTIVE = 1;
    private byte alphaSupport = -1;
    /**
     * Main Application
     */
    public static JAmain midlet = null;
    private static Graphics screenGraphics = null;
	private static long frameStart;
	private static int frameDelay = 66;
    private static boolean running = true;
    private static volatile boolean paused = false;
    private static byte redrawBoard = 0;
    private static int offsetX;
    private static int offsetY;
    private int canvasWidth = -1;
    private int canvasHeight = -1;
   private int messageDuration = 1500;
	private static int cellWidth = 40, cellHeight = 20;
    /**
     * Computed once when the canvas is built.
     */
    private int cellOffset = isoTileHeight - cellHeight;
    public static boolean soundRequested = false;
   private static final int[] messageIds = new int[]{83, 84, 85, 86, 87};
    /**
     * Index layout as used below: 0 is the result for modes other than 2 and 3, 1 and 2 are the
     * mode 2 results per side, 3 and 4 are the mode 3 results per side, and 5 is the draw.
     */
    private static final int[] RESULT_TEXT_IDS = {76, 77, 78, 79, 80, 81};
    public static byte quickMoves;
    public static byte vibration;
    public static byte keyLayout;
	// one row of translucent black per fade step
    private int[][] fadeBuffer;
	/**
	 * 0 idle, 1 fading in, 2 fading out, 3 finish the fade in and then fade out, 4 finish the fade
	 * out and then fade in.
	 */
    private byte fadeDirection = 0;
	private byte fadeMax = 10;
    private byte fadeStep = 0;
    private Vector reveals = new Vector();
   private static int[][] particles;
    private byte textCursor = 0;
    public String currentText = "";
   private byte loadProgress = 0;
    private static int heldKeys;
    private static int pressedKeys;
    private static int lastKeyPressed;
    private static int frameKeys;
    /**
     * Time of the last cursor step
     */
    public long lastStepTime = -1L;
    /**
     * Milliseconds between cursor steps while a direction is held.
     */
    private int moveDelay = 250;
    private static String rootPath;
    private static String resourcePath;
    public static TextRenderer fontLarge;
    public static TextRenderer fontMedium;
    public static TextRenderer font;
   private TextRenderer messageFont = null;
   public static Font systemFont;
    /**
     * canvasHeight is still -1 here, and -1 / 2 is 0 in Java, so this starts at 0 until
     * loadHudImages sets it.
     */
    private int centerY = canvasHeight / 2;
	public byte blinkState = 0;
   private int animTimer = 0;
    private byte activeSide = 0;
	private byte[] sideTools = new byte[2];
	private int[][] detectorCells = new int[2][2];
	private int[][] detectorOffsets = new int[2][2];
	private int[] waypoint = new int[2];
	private byte moveDirection = 0;
	private int tileIndex;
	private boolean explosionDone = false;
	private int animTick = 0;
	private int animFrame = 0;
	private static int[] heightOffsets;
	private int heightOffset = 0;
   private byte toolbarShown = 0;
   private byte selectedItem = 0;
    private byte scriptStep;
    private Vector[] scriptSteps;
    private Vector[] scriptParams;
    private Vector expectedKeys;
    private byte scriptState;
    private int hintTextId = -1;
	private byte skipPrompt = 0;
    public byte[] tutorialPending = {1, 1, 0, 0};
    private byte inTutorial = 0;
	private Image tutorialImage = null;
    private static Image[] tileSheets;
    private byte gameOver = 0;
    private byte roundCleared = 0;
   private int revealedCount;
	/**
	 * -1 means nothing is selected. Paint then skips the name and the sprite.
	 */
   private byte firstPick = -1;
    private byte selectedLevel = -1;
	private byte resetPending;
    private int elapsedSeconds;
    private int savedSeconds;
	private long timerStart;
    private long pauseStart;
    private byte timerState = 1;
    private int lastSeconds;
   private static int detectorIndex;
    private byte[] boardData = null;
    private byte[] opponentData = null;
    /**
     * Shares its index with mapSizes; each file name carries the map's width and height.
     */
   private String[] mapFiles = new String[]{"1u_10_10.mim", "2l_10_15.mim", "3t_15_15.mim", "4m_15_20.mim", "5v_15_30.mim"};
	/**
	 * Width and height for each level, shown as "W x H".
	 */
   private byte[][] mapSizes = new byte[][]{{10, 10}, {10, 15}, {15, 15}, {15, 20}, {15, 30}};
	/**
	 * Indexed [level][option]. Each value is a price and, times 20, a time in seconds. Values must
	 * fit in a byte.
	 */
    /**
     * One row per map, indexed by difficulty; the chosen value becomes the mine count.
     */
   private byte[][] mineCounts = new byte[][]{{10, 12, 17}, {17, 20, 24}, {27, 32, 38}, {39, 45, 54}, {63, 72, 86}};
    /**
     * Column and row in board coordinates; subtract gridOffsetX and gridOffsetY to index cells.
     */
	private int[] cursorCell = new int[2];
   private static byte startCoins;
    private byte firstInputHandled = 0;
   private byte computerMoved = 0;
	private byte skipWalk = 0;
	private long radarStart = -1;
    private static byte[][] turnTable;
    private static int[][][] moveTable;
	private static final byte[][] bonusConfig;
	private static final int[][][] bonusAnim;
	private static int[][] bonusOffsets;
    private LineReader computerPlayer;
    private static Image shopIcons;
    private static Image itemIcons;
    private static final int[] itemPrices;
    private static final int[] shopNameIds;
    private static final int[] shopDescriptionIds;
	private byte bonusActive = 0;
	private Sprite bonusSprite = null;
	private int bonusTimer;
	private byte bonusState = 0;
	private int bonusSpeed = 0;
	private int[] bonusPos = {-1,-1};
	private int[] bonusVel = {0,0};
	private byte bonusBob = 0;
	private byte bobPhase = 0;
    private static GameSettings menu;
    public static byte gameState;
    private static byte savedGameState;
   private static int messageY;
   private static int messageX;
   private static int messageStep;
   private static long messageStart;
	private static String messageText;
   private static byte cursorFrames;
   private static final int[][] cursorFrameMap;
    private static Sprite cursorSprite;
    private static MessageBox messageBox;
   private static String dialogText;
   private static byte introFlag;
    private byte gameMode = -1;
	/**
	 * 19 item bar, 20 level bar, 21 option panel, 22 leaving for the game.
	 */
    private byte menuFocus = 19;
    private int selectedDifficulty = 0;
    private int itemBarWidth = 0;
    private int menuTop = 135;
    private int itemBarTargetWidth = 0;
    private int levelBarTargetWidth = 0;
    private int optionPanelTargetWidth = 0;
    private int itemHeight = 28;
    private int itemBoxHeight = 19;
    private int margin = 2;
    private int borderWidth = 7;
	private int minBarWidth = 23;
    private int itemsShown = 0;
    private int levelsShown = 0;
    private byte menuReady = 0;
    private int levelBarY;
    private int levelBarWidth = 0;
    private int optionPanelX = 0;
    private int optionPanelY = 0;
    private int optionPanelWidth = 0;
    private int optionPanelHeight = 0;
    private int barHeight = 0;
    private long stepTime = 0L;
    private byte continuing = 0;
    private byte pickingSecond = 0;
   private byte secondPick = -1;
    private Image detectorIcons = null;
    private Image detectorPreviews = null;
    private Image[] isoImages = null;
    private Image menuBackground = null;
    private Image levelIcons = null;
    private static String[] detectorNames;
	// text ids of the level names
    public static final int[] levelNameIds;
    private static byte unlockedDetectors = 1;
    private static byte unlockedLevels = 1;
    private Image dimImage = null;
	private int messageStyle = 50001;
    private int bgRed;
    private int bgGreen;
    private int bgBlue;
	private boolean radarOn = false;
    private boolean cheatMode;
    /**
     * Cell bits: low nibble is the neighbouring mine count, 16 a mine, 32 a flag counted in
     * flagCounts[0], 64 a flag counted in flagCounts[1] when gameMode is above 1, and 128 opened.
     */
	// Cell bits: low nibble = neighbouring mines, 0x10 mine, 0x20/0x40 flag of side 0/1, 0x80 revealed
    private byte[][] cellFlags;
    /**
     * Indexed [layer][column][row] in board coordinates. Overlay entries of -1 draw nothing.
     */
	private byte[][][] cellLayers;
    private byte activeLayer = 1;
	private int boardWidth, boardHeight;
	private int originX;
	private int[][] animFrames, animSettings, tileAnimations;
    private int gridWidth;
    private int gridOffsetX;
    private int gridHeight;
    private int gridOffsetY;;
    private int mineThreshold = 5;
    private int mineCount = 0;
    private int bigFindSize = 0;;
   private int targetSeconds = 0;
    private byte detectorState = 4;
	private static final int[][][][] frameTable;
	private static final int[][] stateDurations;
    private             int[][] spriteOffsets = { {6, 39},{6, 39},{7, 37},{7, 37} };
	private static final int[] imageWidths;
	private static final int[][] imageOffsets;
	private static final int[] speedTable;
    private static final int[] frameFlags;
	private byte lastActionFlag = 0;
    private static Sprite detectorSprite;
    private static Sprite toolSprite;
	private byte stateChanged = 0,turnOver = 0;
	private int stateTimer = 0;
	private byte facing = 1;
	private int walkStep = 0;
	private int idleTicks = 0;
    private static byte resultsShown;
	private int loadedSide = 0;
	private Vector walkPath = new Vector();
    private byte[] itemCounts;
    private byte[] levelStartItems;
    private Vector purchases;
	private byte bombAiming = 0;
    private int coins = 0;
    private int levelStartCoins = 0;
    public byte tool = 0;
    private byte rivalTool = 0;
    private byte currentLevel = 0;
   private byte weatherVariant;
   private int countdown = -1;
    private byte isometric = MineCanvas.ACTIVE;
    boolean flashing = false;
	private int maxY = -1,minY = -1;
	private int[][] tutorialMines = {{0, 9}, {1, 8}, {5, 9}, {8, 3}, {0, 3}, {4, 1}, {5, 5}, {7, 3}, {2, 6}, {4, 2}};
    public byte bonusUnlocked = 0;
    public byte[] completedDifficulties = {0, 0, 0};
    private byte difficulty = 0;
    private long elapsedTime = 0L;
   private static int[] currentPose;
   private static int[] currentDirection;
    private static boolean[] frameToggles;
    private static int totalSeconds;
    private static byte resetFlag;
   public static String promoTitle;
    public static String promoUrl;
    public static String promoText;
    private static String[] creditLines;
    private static String yesLabel;
    private static String noLabel;
    private static Image logoImage;
    private static boolean exitPromptShown;
    public static boolean promoShown;
    private byte landscape = 0;
    private static byte afterFade;
    private int frameCount;
    private int lastFrameCount;
    private boolean pendingShow;
   private int pendingChoice;
   private int defeatTimer;
	private int viewColumn;
	private int viewRow;
	private int viewShiftX;
	private int viewShiftY;
	private int shakeX = 0, shakeY = 0;
	private int visibleCols = (screenWidth << 16) / cellWidth / 65535 + 3;
	private int visibleRows = ((screenHeight << 16) / isoTileHeight << 1) / 65535;
	private int halfCellWidth = cellWidth / 2, halfCellHeight = cellHeight / 2;
    /**
     * Instance fields initialise in textual order, so cellWidth must stay declared above these two
     * or they would shift zero. Each is one cell in 16.16 form; for example, cellWidth 16 gives 16
     * << 16 = 1048576.
     */
    private int halfCellWidthFixed = halfCellWidth << 16;
    private int halfCellHeightFixed = halfCellHeight << 16;
	private static byte cursorTarget;
	private int cameraDX = 0, cameraDY = 0, camX = 0, camY = 0;
	private byte frameCounter = 0;
	private static final int[] flashFrames;
    private boolean clockStarted;
	private byte chordHandled = 0;
    private boolean playStarted;
	private byte actionDone = 0;
    private Image alphaTestImage = null;
    private boolean mineHit = false;
    /**
     * Flags placed, indexed by player.
     */
   private int[] flagCounts = new int[]{0, 0};
	private int pendingCol = 0, pendingRow = 0, revealX = -1, revealY = -1;
    /**
     * Cells opened by one action, compared with bigFindSize.
     */
	private int openedCount = 0;
	private boolean bigReveal = false;
	private boolean pendingFlagMode = false;
	private boolean hasPending = false;
	private int hitCol = 0,hitRow = 0;
	private byte keepTurn = 0;
	private boolean flagAction = false;
	private String[] tileNames;
	private int tileCount;
	private int[] sheetFrames;
	private int[] firstTileIds, sheetHeights;
    private Image barImage;
    private Image digitsImage;
    private Image playerIcons;
    private int digitWidth;
    private int digitHeight;
    private Image explosionImage;
    private int explosionTick = 0;
    private int explosionFrame = 0;
    /**
     * Each entry is the sheet column drawn on one call. Column 3 repeats ten times, so it holds
     * longest. Table A covers columns 0 to 5 for the 6-frame sheet.
     */
    private int[] explosionFramesA = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5};
    /**
     * Table B reaches column 6, matching the 7-frame sheet loaded with it.
     */
    private int[] explosionFramesB = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6};
    private int[] explosionFrames = null;
    private static int explosionFrameCount;
    private int lastFrame = 0;
   private long phaseStart = 0L;
   private byte resultsPhase = 0;
    private byte countingUp = 0;
    private int roundPoints = 0;
    private int bonusScore = 0;
    private byte cursorIndex = 0;
    private boolean flashPending = false;
	private MessageBox shopText = null;
	private byte shopTab = 1;
   private byte initialTile = MineCanvas.ACTIVE;
    private Image shopBackground = null;
    private Sprite coinSprite = null;
    private int[] coinFrames = new int[]{0, 1, 1, 2, 3, 1, 1, 0};
    private int[] coinFramesSpent = new int[]{0, 1, 2, 3, 1};
    private Image inventoryBar = null;
    private Image shopBar = null;
   private byte toolbarCollapsed = 0;
   private int inventoryX = 0;
    private byte itemSlot = 0;
   private int rainTimer;
    /**
     * One screen row of colours, sized at construction from the initial screenWidth.
     */
    /**
     * Sized from the static screenWidth at construction, so it has 240 entries unless a size
     * change came first.
     */
    private int[] flashRow = new int[MineCanvas.screenWidth];
	private byte flashStage = -1;
	private Image beamImage = null;
	private Image radarPointer = null;
    private Image mineMarker = null;
    Image backImage = null;
    private short classicCellSize = 20;
    private short tileWidth = 22;
    private short tileHeight = 21;
    private short scrollX = 0, scrollY = 0;
    private byte edgeMargin = 3;
    /** Height in pixels of an isometric tile: two rows of halfCellHeight. */
    private static int isoTileHeight = 20;
    /** [facing pair][stateTimer - 1][x, y]: the step offsets of the detector walking with tool 0. */
    private static final int[][][] frameOffsets;

    static {
        // Text ids of the turn hand-over message: [0] mode 2 (has '#'), [1] mode 3 to side 0, [3] to side 1.
        hintStringIds = new int[] {300, 301, 300, 302};
        // Per level: frames of bonus<level>.png, ref x, ref y, start bob, bob mode, start side, wait, speedTable index.
        bonusConfig = new byte[][] {{4, 16, 30, 0, 0, 0, 12, 2}, {6, 16, 30, 45, 1, 3, 20, 1}, {4, 16, 30, 0, 2, 1, 12, 0},
                {6, 16, 30, 0, 3, 2, 12, 1}, {4, 16, 30, 0, 0, 1, 12, 2}};
        // Per level: approach, arrival and final-approach sequences; level 1 arrives with the 7 frames of explo_l.png.
        int[][] fly = {{0, 1}, {2, 3}, {0}};
        bonusAnim = new int[][][] {fly, {{0, 1}, {0, 1, 2, 3, 4, 5, 6}, {2, 2, 3, 3, 4, 4, 5, 5}}, fly, {{0}, {4, 5}, {1, 2, 3}}, fly};
        // {dx, dy, speed} of the level-1 bonus: row 0 while approaching, row n for entry 6 + n of its final sequence.
        bonusOffsets = new int[][] {{0, -8, 1}, {0, -4, 2}};
        itemPrices = new int[] {60, 100, 40, 80};
        shopNameIds = new int[] {308, 309, 310, 311};
        shopDescriptionIds = new int[] {312, 313, 314, 315};
        cursorFrames = 4;
        cursorFrameMap = new int[][] {{0, 1, 2, 3, 2, 1}};
        levelNameIds = new int[] {303, 304, 305, 306, 307};
        // c1.png..c3.png share one layout of 18 frames: 0/1 idle, 2-5 walk, 6-9 dig, 10/11 flag, 12 side,
        // 13 front, 14 back, 15/16 cheer, 17 hit; the first sequence of a pose faces the viewer, the second away.
        int[][][] poses = {{{0}, {1}}, {{2, 2, 3, 3}, {4, 4, 5, 5}}, {{6, 6, 7, 7}, {8, 8, 9, 9}}, {{10}, {11}}, {{0}, {1}},
                {{13}, {14}}, {{17}, {17}}, {{15, 15, 16, 16}, {15, 15, 16, 16}}};
        frameTable = new int[][][][] {poses, poses, poses};
        // Turning facings 4 front, 5 back, 6 left, 7 right lie between the walking facings 0-3.
        int[][] turns = {poses[1][0], poses[1][0], poses[1][1], poses[1][1], {13}, {14}, {12}, {12}};
        moveTable = new int[][][] {turns, turns, turns};
        // [wanted direction][facing]: the next facing, an eighth of a turn nearer; -1 (half a turn) takes column 8 or 9.
        turnTable = new byte[][] {{0, 4, 7, -1, 0, 2, 1, 0, 6, 5}, {4, 1, -1, 6, 1, 3, 1, 0, 5, 7}, {7, -1, 2, 5, 0, 2, 3, 2, 4, 6},
                {-1, 6, 5, 3, 1, 3, 3, 2, 7, 4}};
        // Ticks per pose (dig 2, flag 3, after the dig 5); tool 0 steps onto the cell on tick 7 of its dig.
        stateDurations = new int[][] {{0, 0, 12, 8, 0, 6}, {0, 0, 10, 8, 0, 6}, {0, 0, 10, 8, 0, 6}};
        imageWidths = new int[] {32, 32, 56};
        imageOffsets = new int[][] {{16, 44}, {16, 44}, {28, 32}};
        speedTable = new int[] {81920, 65536, 98304};
        frameFlags = new int[] {1, 1, 1, 0, 1, 0, 0, 1};
        flashFrames = new int[] {-2, -2, -1, -1, 0, 1, 1, 0};
        // Tool 0's step onto the dug cell, ticks 1-6 (a seventh of a cell each), then on the cell from tick 7.
        frameOffsets = new int[][][] {{{3, 1}, {6, 3}, {9, 4}, {11, 6}, {14, 7}, {17, 9}, {0, 0}},
                {{3, -1}, {6, -3}, {9, -4}, {11, -6}, {14, -7}, {17, -9}, {0, 0}}};
        // The numbers sheet tiles are one cell high, so no tile lifts the detector.
        heightOffsets = new int[18];
        particles = new int[30][4];
        currentPose = new int[1];
        currentDirection = new int[1];
        frameToggles = new boolean[1];
        startCoins = 100;
    }

    public MineCanvas(JAmain midlet, String resourcePath, String rootPath) {
        super(false);
        try {
            // A missing CHEAT property makes equals throw, and the empty catch leaves cheatMode
            // false.
            if (midlet.getAppProperty("CHEAT").equals("TRUE")) {
                cheatMode = true;
            }
        } catch (Exception ex) {}
        setFullScreenMode(true);
        MineCanvas.resourcePath = resourcePath;
        MineCanvas.rootPath = rootPath;
        // probe for the Nokia UI extension
        try {
            Class.forName("com.nokia.mid.ui.DirectGraphics");
        } catch (ClassNotFoundException ex) {}
        screenGraphics = getGraphics();
        MineCanvas.midlet = midlet;
        TextRenderer.resourcePath = MineCanvas.resourcePath;
        try {
            fontMedium = font = new TextRenderer(1);
            fontLarge = new TextRenderer(0);
        } catch (Exception ex) {}
        menu = null;
        running = true;
        paused = false;
        JAmain.collectGarbage();
        gameState = ACTIVE;
        itemCounts = new byte[4];
        levelStartItems = new byte[4];
        for (int i = 0; i < flashRow.length; i++) {
            // 0x99FFFFFF is white at alpha 0x99 (153 of 255, about 60%).
            flashRow[i] = 0x99FFFFFF;
        }
        GameUtil.openStore("MS_Unlocked");
        String s;
        if ((s = GameUtil.readString()) != null) {
            // MS_Unlocked is one comma-separated line of six bytes: unlockedDetectors, unlockedLevels,
            // bonusUnlocked and completedDifficulties[0..2]. endRound writes it in the same order.
            unlockedDetectors = Byte.parseByte(GameUtil.split(s, ",")[0]);
            unlockedLevels = Byte.parseByte(GameUtil.split(s, ",")[1]);
            bonusUnlocked = Byte.parseByte(GameUtil.split(s, ",")[2]);
            completedDifficulties[0] = Byte.parseByte(GameUtil.split(s, ",")[3]);
            completedDifficulties[1] = Byte.parseByte(GameUtil.split(s, ",")[4]);
            completedDifficulties[2] = Byte.parseByte(GameUtil.split(s, ",")[5]);
        }
        GameUtil.closeStore();
        initResources();
        updateLayout();
        if (alphaSupport == -1) {
            // draw a triangle and check whether the untouched corner stays white
            alphaTestImage = Image.createImage(20, 21);
            alphaTestImage.getGraphics().setColor(0);
            alphaTestImage.getGraphics().fillTriangle(0, 0, 20, 20, 0, 20);
            int[] pixel = new int[1];
            alphaTestImage.getRGB(pixel, 0, 1, 0, 20, 1, 1);
            // -1 is 0xFFFFFFFF, opaque white.
            if (pixel[0] == -1) {
                alphaSupport = ACTIVE;
            } else {
                alphaSupport = 0;
            }
            alphaTestImage = null;
            JAmain.collectGarbage();
        }
        startFadeIn();
    }

    protected final synchronized void sizeChanged(int width, int height) {
        screenGraphics = getGraphics();
        canvasWidth = screenWidth = getWidth();
        canvasHeight = screenHeight = getHeight();
        updateLayout();
        if (screenWidth > screenHeight) {
            landscape = ACTIVE;
            GameUtil.openStore("MS_Settings");
            String s;
            if ((s = GameUtil.readString()) != null && s.length() >= 2) {
                byte language;
                // The third character of the settings string is taken as a one-digit language
                // index. The text is reloaded so that string 184 of the landscape notice comes out
                // in that language.
                if ((language = Byte.parseByte("" + s.charAt(2))) != -1) {
                    GameUtil.loadText(resourcePath + GameSettings.languageFiles[language]);
                } else {
                    GameUtil.loadText(resourcePath + GameSettings.languageFiles[0]);
                }
                if (menu != null) {
                    menu.language = language;
                }
            } else {
                GameUtil.loadText(resourcePath + GameSettings.languageFiles[0]);
            }
            GameUtil.closeStore();
            // Centres a box two lines tall plus 20 px of padding. With a height of 240 and 16 px
            // lines, it is placed at y = (240 - 52) / 2 = 94.
            messageBox = new MessageBox(GameUtil.getText(184), 5, (screenHeight - ((TextRenderer.lineHeight() << 1) + 20)) / 2, screenWidth - 10, screenHeight, 10, 10, 10, 2176, fontLarge);
            return;
        }
        landscape = 0;
        if (messageBox != null) {
            messageBox.close();
        }
        messageBox = null;
    }

    private void loadHudImages() {
        if (barImage == null) {
            // Modes 0 and 1 use the clock bar. The other modes use the multiplier bar. Screens
            // wider than 240 px get the "v" art.
            if (gameMode <= 1) {
                if (screenWidth <= 240) {
                    barImage = GameUtil.loadImage(resourcePath + "menubar.png");
                } else {
                    barImage = GameUtil.loadImage(resourcePath + "menubarv.png");
                }
                digitsImage = GameUtil.loadImage(resourcePath + "clock_num.png");
                // The clock strip holds 11 equal glyphs side by side, so a 110 px strip gives 10
                // px digits.
                digitWidth = digitsImage.getWidth() / 11;
                digitHeight = digitsImage.getHeight();
            } else if (screenWidth <= 240) {
                barImage = GameUtil.loadImage(resourcePath + "mbar.png");
                playerIcons = GameUtil.loadImage(resourcePath + "multip.png");
            } else {
                barImage = GameUtil.loadImage(resourcePath + "mbarv.png");
                playerIcons = GameUtil.loadImage(resourcePath + "multipv.png");
            }
            // With a 320 px screen and a 40 px bar this gives (320 - 40 + 15) / 2 = 147. It only
            // runs while barImage is null, and releaseBoardImages clears barImage to force a reload.
            centerY = (screenHeight - barImage.getHeight() + 15) / 2;
        }
    }

    private final void loadFreePlay() {
        GameUtil.openStore("MS_FreePlay");
        byte[] data = GameUtil.readBytes();
        GameUtil.closeStore();
        isometric = data[0];
        // Free-play record layout: byte 0 is isometric, then little-endian ints for width
        // (1-4), height (5-8) and mine count (9-12), mode bytes 13-16, two ints of seconds
        // (17-24), then rivalTool, activeSide and the board from byte 27. A width of 9 is stored as
        // 09 00 00 00. It must match saveFreePlay byte for byte.
        gridWidth = data[1] & 0xff | (data[2] & 0xff) << 8 | (data[3] & 0xff) << 16 | (data[4] & 0xff) << 24;
        gridHeight = data[5] & 0xff | (data[6] & 0xff) << 8 | (data[7] & 0xff) << 16 | (data[8] & 0xff) << 24;
        mineCount = data[9] & 0xff | (data[10] & 0xff) << 8 | (data[11] & 0xff) << 16 | (data[12] & 0xff) << 24;
        gameMode = data[13];
        tool = data[14];
        currentLevel = data[15];
        difficulty = data[16];
        savedSeconds = lastSeconds = data[17] & 0xff | (data[18] & 0xff) << 8 | (data[19] & 0xff) << 16 | (data[20] & 0xff) << 24;
        totalSeconds = data[21] & 0xff | (data[22] & 0xff) << 8 | (data[23] & 0xff) << 16 | (data[24] & 0xff) << 24;
        rivalTool = data[25];
        activeSide = data[26];
        boardData = new byte[gridWidth * gridHeight];
        System.arraycopy(data, 27, boardData, 0, boardData.length);
        if (gameMode == 3) {
            // Mode 3 records carry a second block right after the board, and exactly width*height
            // bytes are read from it.
            int offset = 27 + boardData.length;
            opponentData = new byte[gridWidth * gridHeight];
            for (int i = 0; i < opponentData.length; i++) {
                opponentData[i] = data[i + offset];
            }
        }
    }

    private final void saveCareer(byte finished) {
        if (cellFlags != null && gridWidth != 0 && gridHeight != 0) {
            byte[] data = new byte[gridWidth * gridHeight + 44];
            data[0] = (byte) gridWidth;
            data[1] = (byte) (gridWidth >> 8);
            data[2] = (byte) (gridWidth >> 16);
            data[3] = (byte) (gridWidth >> 24);
            data[4] = (byte) gridHeight;
            data[5] = (byte) (gridHeight >> 8);
            data[6] = (byte) (gridHeight >> 16);
            data[7] = (byte) (gridHeight >> 24);
            data[8] = tool;
            data[9] = currentLevel;
            data[10] = difficulty;
            data[11] = (byte) coins;
            data[12] = (byte) (coins >> 8);
            data[13] = (byte) (coins >> 16);
            data[14] = (byte) (coins >> 24);
            data[15] = (byte) levelStartCoins;
            data[16] = (byte) (levelStartCoins >> 8);
            data[17] = (byte) (levelStartCoins >> 16);
            data[18] = (byte) (levelStartCoins >> 24);
            data[19] = itemCounts[0];
            data[20] = itemCounts[1];
            data[21] = itemCounts[2];
            data[22] = itemCounts[3];
            data[23] = levelStartItems[0];
            data[24] = levelStartItems[1];
            data[25] = levelStartItems[2];
            data[26] = levelStartItems[3];
            // A finished round folds the running timer into elapsedTime and zeroes both second
            // counters before they are written.
            if (finished == ACTIVE) {
                elapsedTime += tickTimer(3);
                elapsedSeconds = 0;
                totalSeconds = 0;
            }
            data[27] = (byte) elapsedSeconds;
            data[28] = (byte) (elapsedSeconds >> 8);
            data[29] = (byte) (elapsedSeconds >> 16);
            data[30] = (byte) (elapsedSeconds >> 24);
            data[31] = (byte) totalSeconds;
            data[32] = (byte) (totalSeconds >> 8);
            data[33] = (byte) (totalSeconds >> 16);
            data[34] = (byte) (totalSeconds >> 24);
            // elapsedTime is a long, so it takes eight bytes (35-42), lowest byte first.
            data[35] = (byte) elapsedTime;
            data[36] = (byte) (elapsedTime >> 8);
            data[37] = (byte) (elapsedTime >> 16);
            data[38] = (byte) (elapsedTime >> 24);
            data[39] = (byte) (elapsedTime >> 32);
            data[40] = (byte) (elapsedTime >> 40);
            data[41] = (byte) (elapsedTime >> 48);
            data[42] = (byte) (elapsedTime >> 56);
            data[43] = finished;
            // the board itself is only kept for an unfinished round
            if (finished == 0) {
                int pos = 44;
                // Cells are written column by column (x outer, y inner), so the reader must
                // rebuild the board with the same loop order.
                for (int x = 0; x < gridWidth; x++) {
                    for (int y = 0; y < gridHeight; y++) {
                        data[pos++] = cellFlags[x][y];
                    }
                }
            }
            GameUtil.openStore("MS_Career");
            GameUtil.writeBytes(data);
            GameUtil.closeStore();
        }
    }

    private final void saveFreePlay() {
        byte[] extra = null;
        if (gameMode == 3 && computerPlayer != null) {
            extra = computerPlayer.toBytes();
        }
        byte[] data;
        if (extra == null) {
            data = new byte[gridWidth * gridHeight + 27];
        } else {
            data = new byte[gridWidth * gridHeight + 27 + extra.length];
        }
        data[0] = isometric;
        data[1] = (byte) gridWidth;
        data[2] = (byte) (gridWidth >> 8);
        data[3] = (byte) (gridWidth >> 16);
        data[4] = (byte) (gridWidth >> 24);
        data[5] = (byte) gridHeight;
        data[6] = (byte) (gridHeight >> 8);
        data[7] = (byte) (gridHeight >> 16);
        data[8] = (byte) (gridHeight >> 24);
        data[9] = (byte) mineCount;
        data[10] = (byte) (mineCount >> 8);
        data[11] = (byte) (mineCount >> 16);
        data[12] = (byte) (mineCount >> 24);
        data[13] = gameMode;
        data[14] = tool;
        data[15] = currentLevel;
        data[16] = difficulty;
        data[17] = (byte) elapsedSeconds;
        data[18] = (byte) (elapsedSeconds >> 8);
        data[19] = (byte) (elapsedSeconds >> 16);
        data[20] = (byte) (elapsedSeconds >> 24);
        data[21] = (byte) totalSeconds;
        data[22] = (byte) (totalSeconds >> 8);
        data[23] = (byte) (totalSeconds >> 16);
        data[24] = (byte) (totalSeconds >> 24);
        data[25] = rivalTool;
        data[26] = activeSide;
        int pos = 27;
        for (int x = 0; x < gridWidth; x++) {
            for (int y = 0; y < gridHeight; y++) {
                data[pos++] = cellFlags[x][y];
            }
        }
        if (extra != null) {
            System.arraycopy(extra, 0, data, 27 + gridWidth * gridHeight, extra.length);
        }
        GameUtil.openStore("MS_FreePlay");
        GameUtil.writeBytes(data);
        GameUtil.closeStore();
    }

    public static String padLeft(String text, int targetLength) {
        int len = text.length();
        // Left-pads with zeros: ("7", 3) gives "007". Text already at or past the target length
        // comes back unchanged.
        for (int i = 0; i < targetLength - len; i++) {
            text = "0" + text;
        }
        return text;
    }

    public final void suspendGame() {
        if (running && !paused) {
            // setPaused below leaves gameState 1, so the save checks the state from before it
            byte state = gameState;
            if (soundPlayer != null) {
                SoundPlayer.stopAll();
                soundPlayer.pause();
            }
            // While fadeDirection is 1 or 3 the pause menu is not opened here. pendingShow makes
            // showNotify restart the music instead.
            if (fadeDirection != 1 && fadeDirection != 3) {
                if (gameState == 0) {
                    setPaused(true);
                }
            } else {
                pendingShow = true;
            }
            // The round is saved only while it is in play and neither over, cleared nor a
            // tutorial. Mode 0 goes to MS_Career, and modes 1 and 3 go to MS_FreePlay.
            if (gameOver == 0 && roundCleared == 0 && state == 0 && inTutorial == 0) {
                if (gameMode != 1 && gameMode != 3) {
                    if (gameMode == 0) {
                        saveCareer((byte) 0);
                    }
                } else {
                    saveFreePlay();
                }
            }
            paused = true;
        }
    }

    public final void hideNotify() {
        suspendGame();
    }

    public final void showNotify() {
        paused = false;
        screenGraphics = getGraphics();
        if (running && gameState != 0) {
            paused = false;
        }
        if (pendingShow) {
            if (soundPlayer != null && GameSettings.musicMode == 1 && resultsShown == 0 && roundCleared == 0 && gameOver == 0 && !mineHit && gameState == 0 && gameMode != -1) {
                soundPlayer.playMusic(currentLevel);
            }
            pendingShow = false;
        }
    }

    private int keyToMask(int keyCode) {
        int action = 0;
        // In key layout 1, digits 2, 4, 6 and 8 are ignored during play unless cheat mode is on.
        // The diagonal digits drive the cursor instead.
        if (!cheatMode && MineCanvas.keyLayout == 1 && gameState == 0 && (keyCode == KEY_NUM2 || keyCode == KEY_NUM6 || keyCode == KEY_NUM8 || keyCode == KEY_NUM4)) {
            return 0;
        }
        try {
            action = getGameAction(keyCode);
        } catch (Exception ex) {}
        int mask;
        // 0x166 sets bits 1, 2, 5, 6 and 8, which are the MIDP game actions UP, LEFT, RIGHT, DOWN
        // and FIRE. So RIGHT (5) gives 32 and FIRE (8) gives 256. Action 0 and any other action
        // give 0 here.
        if ((mask = 1 << action & 0x166) != 0) {
            return mask;
        }
        if (keyCode == KEY_NUM1) {
            return GAME_C_PRESSED;
        }
        if (keyCode == KEY_NUM7) {
            return GAME_D_PRESSED;
        }
        // left and right soft keys on the various handsets
        if (keyCode != -6 && keyCode != -202 && keyCode != -21 && keyCode != 21 && keyCode != 112 && keyCode != 57345) {
            if (keyCode != -7 && keyCode != -203 && keyCode != -22 && keyCode != 22 && keyCode != 113 && keyCode != 57346) {
                return 0;
            }
            return GAME_B_PRESSED;
        }
        return GAME_A_PRESSED;
    }

    private void openUrl(String url) {
        try {
            MineCanvas.midlet.platformRequest(url);
        } catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
        }
        leaveGame();
    }

    protected final void keyPressed(int keyCode) {
        if (exitPromptShown) {
            // While the exit prompt is up, every key is swallowed. The left soft key (-6) opens
            // the promo link and the right one (-7) quits.
            if (keyCode == -6) {
                openUrl(promoUrl);
            }
            if (keyCode == -7) {
                leaveGame();
            }
            return;
        }
        if (promoShown) {
            if (keyCode == -6) {
                openUrl(promoUrl);
            }
            if (keyCode == -7) {
                promoShown = false;
            }
            return;
        }
        int mask = keyToMask(keyCode);
        // Key 5 always acts as FIRE. keyCode is replaced by the bit so lastKeyPressed holds a mask
        // and not a raw code.
        if (keyCode == KEY_NUM5) {
            mask = FIRE_PRESSED;
            keyCode = FIRE_PRESSED;
        }
        if (!cheatMode) {
            if (keyLayout != 0 && (keyLayout != 1 || gameState == 0)) {
                // Rotated layout: 3, 9, 7 and 1 map to up, right, down and left. This overrides
                // the 2048 and 4096 that keyToMask gave for 1 and 7.
                if (keyCode == KEY_NUM3) {
                    mask = UP_PRESSED;
                    keyCode = UP_PRESSED;
                } else if (keyCode == KEY_NUM9) {
                    mask = RIGHT_PRESSED;
                    keyCode = RIGHT_PRESSED;
                } else if (keyCode == KEY_NUM7) {
                    mask = DOWN_PRESSED;
                    keyCode = DOWN_PRESSED;
                } else if (keyCode == KEY_NUM1) {
                    mask = LEFT_PRESSED;
                    keyCode = LEFT_PRESSED;
                }
            } else if (keyCode == KEY_NUM2) {
                mask = UP_PRESSED;
                keyCode = UP_PRESSED;
            } else if (keyCode == KEY_NUM6) {
                mask = RIGHT_PRESSED;
                keyCode = RIGHT_PRESSED;
            } else if (keyCode == KEY_NUM8) {
                mask = DOWN_PRESSED;
                keyCode = DOWN_PRESSED;
            } else if (keyCode == KEY_NUM4) {
                mask = LEFT_PRESSED;
                keyCode = LEFT_PRESSED;
            }
        }
        heldKeys |= mask;
        pressedKeys |= mask;
        MineCanvas.lastKeyPressed = keyCode;
        lastStepTime = 0L;
    }

    public static int takeKeyBits() {
        // Returns presses collected since the last call and clears them. heldKeys keeps a bit
        // until its key is released.
        int keys = MineCanvas.pressedKeys;
        MineCanvas.pressedKeys = 0;
        return keys;
    }

    protected final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        if (keyCode == KEY_NUM5) {
            mask = FIRE_PRESSED;
            keyCode = FIRE_PRESSED;
        }
        if (!cheatMode) {
            // A release clears a direction whichever layout is active, because each direction bit
            // can come from two digits (2 or 3 for up, and so on). A bit set under either layout
            // is always cleared, with the 2048 or 4096 that 1 and 7 give in the default layout.
            if (keyCode != KEY_NUM2 && keyCode != KEY_NUM3) {
                if (keyCode != KEY_NUM6 && keyCode != KEY_NUM9) {
                    if (keyCode != KEY_NUM7 && keyCode != KEY_NUM8) {
                        if (keyCode == KEY_NUM1 || keyCode == KEY_NUM4) {
                            mask |= LEFT_PRESSED;
                        }
                    } else {
                        mask |= DOWN_PRESSED;
                    }
                } else {
                    mask = RIGHT_PRESSED;
                }
            } else {
                mask = UP_PRESSED;
            }
        }
        heldKeys &= ~mask;
        lastKeyPressed = 0;
        lastStepTime = -1L;
    }

    public final void requestExit() {
        if (JAmain.promptOnExit) {
            exitPromptShown = true;
            return;
        }
        leaveGame();
    }

    private void leaveGame() {
        running = false;
        paused = false;
        gameState = 0;
        releaseSound();
        inTutorial = 0;
    }

    private void releaseBoardImages() {
        // Career mode and image mode ACTIVE keep their board art across rounds. Everything else is
        // dropped.
        if (gameMode != 0 && continuing != ACTIVE) {
            detectorPreviews = null;
            menuBackground = null;
            if (isoImages != null) {
                for (int i = 0; i < isoImages.length; i++) {
                    isoImages[i] = null;
                }
            }
            isoImages = null;
            levelIcons = null;
        }
        cursorSprite = null;
        barImage = null;
        inventoryBar = null;
        shopBar = null;
        playerIcons = null;
        digitsImage = null;
        detectorIcons = null;
        dimImage = null;
        JAmain.collectGarbage();
    }

    private void releaseCaches() {
        explosionImage = null;
        mineMarker = null;
        // Cached images survive while inTutorial is set.
        if (inTutorial == 0) {
            if (tileSheets != null) {
                for (int i = 0; i < tileSheets.length; i++) {
                    tileSheets[i] = null;
                }
            }
            tileSheets = null;
        }
        // swap in a tiny image so the sprite lets go of its frames
        if (toolSprite != null) {
            Image image = Image.createImage(1, 1);
            toolSprite.setImage(image, 1, 1);
            toolSprite = null;
        }
        if (detectorSprite != null) {
            Image image = Image.createImage(1, 1);
            detectorSprite.setImage(image, 1, 1);
            detectorSprite = null;
        }
        JAmain.collectGarbage();
    }

    public final void endRound() {
        // Images are freed before saving so the save and the next menu have memory to work with.
        releaseCaches();
        releaseBoardImages();
        // A round still in play is saved unless it is over, a tutorial round, or in detectorState
        // 3. In that case a free-play save is deleted so it cannot be resumed.
        if (roundCleared == 0) {
            if (gameOver == 0 && inTutorial == 0 && detectorState != 3) {
                if (gameMode != 1 && gameMode != 3) {
                    if (gameMode == 0) {
                        saveCareer((byte) 0);
                    }
                } else {
                    saveFreePlay();
                }
            } else if (gameMode == 1 || gameMode == 3) {
                GameUtil.deleteStore("MS_FreePlay");
            }
        }
        if (gameMode == 1) {
            if (roundCleared == ACTIVE && isometric == ACTIVE) {
                menu.showMenu("int.png", null, currentLevel, difficulty, tickTimer(3));
            } else {
                menu.showMenu("int.png", null, -1, -1, 0);
            }
        } else if (gameMode == 0) {
            if (currentLevel == 4 && roundCleared == ACTIVE) {
                // The checks read completedDifficulties[difficulty] before it is set to 1 below, so only the
                // first completion of a difficulty reports an unlock. unlockedDetectors never goes
                // past 3 here.
                if (unlockedDetectors < 3 && difficulty > 0 && completedDifficulties[difficulty] == 0) {
                    menu.showMenu("int.png", null, 15 + difficulty, 1, (int) elapsedTime);
                    unlockedDetectors++;
                } else if (difficulty == 0 && completedDifficulties[difficulty] == 0) {
                    menu.showMenu("int.png", null, 15 + difficulty, 0, (int) elapsedTime);
                    bonusUnlocked = ACTIVE;
                } else {
                    menu.showMenu("int.png", null, 15 + difficulty, 2, (int) elapsedTime);
                }
                completedDifficulties[difficulty] = 1;
                GameUtil.openStore("MS_Unlocked");
                GameUtil.writeString("" + unlockedDetectors + "," + unlockedLevels + "," + bonusUnlocked
                        + "," + completedDifficulties[0] + "," + completedDifficulties[1] + "," + completedDifficulties[2]);
                GameUtil.closeStore();
                // The finished career save is removed after the progress line is written.
                GameUtil.deleteStore("MS_Career");
            } else {
                menu.showMenu("int.png", null, -1, -1, 0);
            }
        } else {
            menu.showMenu("int.png", null, -1, -1, 0);
        }
        inTutorial = 0;
        gameMode = -1;
        resultsShown = 0;
        roundCleared = 0;
        gameOver = 0;
        // These resets leave the canvas in the no-game state (gameMode -1) behind the menu.
        gameState = ACTIVE;
        startFadeIn();
    }

    public static byte toggleQuickMoves() {
        // Any value other than ACTIVE toggles to ACTIVE.
        return quickMoves = quickMoves == ACTIVE ? 0 : ACTIVE;
    }

    public static byte toggleVibrate() {
        return vibration = vibration == ACTIVE ? 0 : ACTIVE;
    }

    public final void setPaused(boolean pause) {
        if (pause && !paused && running && gameState != 1) {
            if (soundPlayer != null && GameSettings.musicMode == 1) {
                SoundPlayer.stopAll();
            }
            if (menu != null) {
                // The state before pausing is kept so unpausing returns to it. -1 marks that
                // nothing is saved.
                savedGameState = gameState;
                if (gameMode != -1 && gameState == 0) {
                    if (inTutorial != ACTIVE && resultsShown != ACTIVE && gameState <= 0) {
                        menu.showPauseMenu(true);
                    } else {
                        menu.showPauseMenu(false);
                    }
                }
                gameState = 1;
            }
            if (resultsShown == 0) {
                // tickTimer(2) is called on both pause and resume, but only when no banner is
                // shown, so the two calls stay paired.
                tickTimer(2);
            }
            startFadeOut();
            startFadeIn();
        } else if (!pause && gameState == 1) {
            gameState = savedGameState;
            savedGameState = -1;
            if (soundPlayer != null && GameSettings.musicMode == 1 && resultsShown == 0 && roundCleared == 0 && gameOver == 0 && !mineHit && gameState == 0 && gameMode != -1) {
                soundPlayer.playMusic(currentLevel);
            }
            if (resultsShown == 0) {
                tickTimer(2);
            }
            // A pending bonus starts autoplay only on resume, restarting the timer with
            // tickTimer(0).
            if (!clockStarted && playStarted) {
                clockStarted = true;
                timerState = 1;
                tickTimer(0);
            }
            redrawBoard = ACTIVE;
            startFadeOut();
            startFadeIn();
        }
        // Keys are cleared on every call so a key held across the pause does not act afterwards.
        clearKeys();
    }

  /**
   * Bit 0x10 of cellFlags marks a mine. The whole grid is cleared first, so cols and rows must not
   * exceed gridWidth and gridHeight.
   */
  private void placeMines(int cols, int rows) {
    int placed = 0;

    for ( int x = 0; x < gridWidth; x++ ) {
      for ( int y = 0; y < gridHeight; y++ ) {

        cellFlags[x][y] = 0;
      }
    }

    if ( inTutorial == ACTIVE ) {
      // The fixed layout indexes up to column 8 and row 9, so the grid must be at least 9 wide and
      // 10 high.
      for ( int k = 0; k < tutorialMines.length; k++ ) {

        cellFlags[tutorialMines[k][0]][tutorialMines[k][1]] = (byte) ( cellFlags[tutorialMines[k][0]][tutorialMines[k][1]] | 0x10 );
      }
    }
    else {
      while ( placed <= mineCount ) {

        random.setSeed( System.currentTimeMillis() );
        for ( int x = 0; x < cols; x++ ) {
          for ( int y = 0; y < rows; y++ ) {
            // Placement stops as soon as mineCount is reached. With mineCount of 0 it returns on
            // the first cell.
            if ( placed >= mineCount ) {
              return;
            }

            // Math.abs of the remainder lies in 0..randomRange-1. Each free cell becomes a mine
            // with probability mineThreshold/randomRange, 5 in 100 by default. Cells already
            // holding a mine are skipped, so no cell is counted twice.
            if ( Math.abs( random.nextInt() % randomRange ) < mineThreshold && !isFlagSet( cellFlags[x][y], 16 ) ) {
              cellFlags[x][y] = (byte) ( cellFlags[x][y] | 0x10 );
              placed++;
            }
          }
        }
      }
    }
  }

  private void updateViewport(int tx,int ty) {
		
		// Half the view size in cells, as 16.16 fixed point. Example: 240 px wide with 40 px cells
		// gives (240<<16)/2/40 = 3.0.
		int halfW = (screenWidth << 16) / 2 / cellWidth;
		int halfH = (centerY << 16) / cellHeight;
		int offX = GameUtil.fixedToInt(halfW);
		int offY = GameUtil.fixedToInt(halfH);
	
		// Nothing to do when the view origin already equals the cell that centres (tx, ty).
		// Example: with offX 3 and offY 8, target (10, 10) needs origin (-1, 5).
		if (viewColumn == tx - offY - offX && viewRow == ty - offY + offX) {
		
			return;
		}
	
		cameraDX = 0;
		cameraDY = 0;
		// Pixel position of the current origin cell in the isometric projection: x moves by
		// halfCellWidth per cell of (viewColumn - viewRow), y by halfCellHeight per cell of (viewColumn + viewRow).
		camX = originX - viewRow * halfCellWidth + viewColumn * halfCellWidth;
		camY = viewRow * halfCellHeight + viewColumn * halfCellHeight;
		// The fractional parts of halfW and halfH become pixel offsets, so the target can sit
		// between cell centres.
		viewShiftX = ((halfW - (offX << 16)) * cellWidth + (halfW - (offX << 16)) * cursorSprite.getWidth() / 2) / 65535;
		viewShiftY = (halfH - (offY << 16)) * cellHeight / 65535;
		
		if (screenWidth <= 240) {
			viewShiftX = cellWidth / 2;
		}
		
		// cursorTarget picks who the pan in drawIsometric follows. If (tx, ty) matches neither the player
		// nor the cursor, it keeps its previous value.
		if (tx == detectorCells[activeSide][0] && ty == detectorCells[activeSide][1]) {

			cursorTarget = 1;
		}
		else if (tx == cursorCell[0] && ty == cursorCell[1]) {
			cursorTarget = 2;
		}
	}

	/**
	 * Runs once per frame. While no dialog is open it first advances the player state machine held
	 * in detectorState, then draws ground, objects, overlays and the flash, and finally steps the
	 * tile animations.
	 */
	private void drawIsometric(Graphics graphics) {
		
		if ( messageBox == null ) {
			updateRoundEnd();
			
			if (detectorState == 6) {
				facing = 1;
				setPose(0,facing);
			}
			
			if (detectorState == 0 && walkPath.size() == walkStep) {
				
				if (lastActionFlag == 0) {
				detectorState = 1;
				}
				else {
					detectorState = 7;
				}
				
				// Facing comes from where the cursor lies relative to the player: 0 when the
				// player is left of it in the same row, 3 when right, 2 when below, 1 when above.
				// A diagonal leaves facing unchanged.
				if (detectorCells[activeSide][0] < cursorCell[0] && detectorCells[activeSide][1] == cursorCell[1]) {
					facing = 0;
				}
				else if (detectorCells[activeSide][0] == cursorCell[0] && detectorCells[activeSide][1] > cursorCell[1]) {
					facing = 2;
				}
				else if (detectorCells[activeSide][0] == cursorCell[0] && detectorCells[activeSide][1] < cursorCell[1]) {
					facing = 1;
				}
				else if (detectorCells[activeSide][0] > cursorCell[0] && detectorCells[activeSide][1] == cursorCell[1]) {
					facing = 3;
				}
				
				updateViewport(cursorCell[0], cursorCell[1]);
				
				stateChanged = ACTIVE;
			}
			
			if (detectorState == 0 && walkPath.size() > walkStep) {
				
				// A flag request skips the rest of the path. The player jumps to the last frame
				// and its sub-cell offset is cleared.
				if (skipWalk == ACTIVE) {
					walkStep = walkPath.size();
					skipWalk = 0;
					detectorOffsets[activeSide][0] = detectorOffsets[activeSide][1] = 0;
					detectorCells[activeSide][0] = ((int[])walkPath.elementAt(walkPath.size()-1))[0];
					detectorCells[activeSide][1] = ((int[])walkPath.elementAt(walkPath.size()-1))[1];
					waypoint = (int[])walkPath.elementAt(walkPath.size()-1);
				}
				
				byte[] mover = moveSprite(detectorCells[activeSide],detectorOffsets[activeSide],facing,(byte)0,speedTable[sideTools[activeSide]]);
				facing = mover[0];  
				setPose(1,facing);
			}
			
			if (stateChanged == ACTIVE && detectorState == 1) {
				stateChanged = 0;
				stateTimer = 0;
				setPose(2,facing);
			}
			
			if (stateChanged == ACTIVE && detectorState == 7) {
				actionDone = 0;
				stateChanged = 0;
				stateTimer = 0;
				setPose(3,facing);
				// actionDone records that the action already ran here, so the timeout in state
				// 7 does not run it a second time.
				if (!isFlagSet(cellFlags[pendingCol - gridOffsetX][pendingRow - gridOffsetY], 32)
            && !isFlagSet(cellFlags[pendingCol - gridOffsetX][pendingRow - gridOffsetY], 64)) {
          handleCellAction(0, 0, true, 2);
          actionDone = ACTIVE;
        }
			}
			
			if (detectorState == 2) {
				stateTimer++;
				
				if (stateTimer >= stateDurations[sideTools[activeSide]][5]) {
					detectorState = 4;
					stateChanged = ACTIVE;
					setPose(4,facing);
					stateTimer = 0;
				}
			}
			
			if (detectorState == 7)  {
			stateTimer++;
				
				if (stateTimer >= stateDurations[sideTools[activeSide]][3]) {
					stateTimer = 0;
					if (actionDone == 0) {
            handleCellAction( 0, 0, true, 2 );
          }
					detectorState = 4;
					stateChanged = ACTIVE;
				}
			}
			
			if (detectorState == 1) {

				stateTimer++;
				// Only for animation state 0 does the player position snap to the cursor cell on
				// tick 7.
				if (stateTimer == 7 && sideTools[activeSide] == 0) {
					detectorCells[activeSide][0] = (short) pendingCol;
					detectorCells[activeSide][1] = (short) pendingRow;
				}
				if (stateTimer >= stateDurations[sideTools[activeSide]][2]) {
					
					stateTimer = 0;
					bigReveal = false;
					openedCount = 0;
					
					revealX = pendingCol - gridOffsetX;
					revealY = pendingRow - gridOffsetY;
					
					openedCount = 0;
					handleCellAction(0, 0, false, 2);
					
					if (openedCount >= bigFindSize) {
						
						if( GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0  )
            soundPlayer.play(3);
						
						bigReveal = true;
						if (gameMode == 0) {
							showMessage(GameUtil.getText(163), -1, 3000, font, 50001);
							// Moves timerStart 20 seconds later.
							timerStart+=20000;
						}
					}
					
					sortReveals();
					
					// Only the frame change depends on mineHit; stateChanged is raised either way.
					if (!mineHit)
					detectorState = 2;
					stateChanged = ACTIVE;
				}
			}
			
			if (stateChanged == ACTIVE && detectorState == 4) {
				stateChanged = 0;
				
				// A nonzero keepTurn swallows one turn handover and is then cleared.
				if (keepTurn == 0)
				turnOver = ACTIVE;
				else 
				keepTurn = 0;
				
				setPose(4,facing);
			}
			
			if (stateChanged == ACTIVE && detectorState == 2) {
				stateTimer = 0;
				
				if (facing == 2)
				facing = 0;
				else if (facing == 3)
				facing =1;
				
				stateChanged = 0;
				
				if (keepTurn == 0)
				turnOver = ACTIVE;
				else 
				keepTurn = 0;
				
				setPose(5,facing);
			}
			
			// hands the turn over to the other player
			if (gameMode > 1 && (turnOver == ACTIVE && detectorState == 4)) {
					
				// Modes above 1 have two sides. In mode 3 the message index is 3 when side 1 takes
				// over and 1 when side 0 does; other modes use index 0.
				detectorState = 4;
				setPose(4,facing);
				
				turnOver = 0;
				int hintIndex = 0;
				
				if (activeSide == 0) {
					activeSide = 1;
					if (gameMode == 3)
					hintIndex = 3;
				}
				else {
					activeSide = 0;
					if (gameMode == 3)
					hintIndex = 1;
				}
				
				String text = GameUtil.getText(hintStringIds[hintIndex]);
				detectorSprite.setVisible(false);
				
				if (gameMode == 2) {
					// The string must contain '#', which is replaced by the 1-based side number.
					// Without it indexOf returns -1 and substring throws.
					text = text.substring(0,text.indexOf('#')) + (activeSide+1) + text.substring(text.indexOf('#')+1);
				}
				
				showMessage(text,0,2000,fontLarge,50001);
				
				// The detector image is reloaded only when the side differs from the one last
				// loaded.
				if (loadedSide != activeSide) {
					Image image = GameUtil.loadImage(resourcePath + "c" + (sideTools[activeSide] + 1) + ".png");
					detectorSprite.setImage(image,imageWidths[sideTools[activeSide]],image.getHeight());
					detectorSprite.setRefPixel(imageOffsets[sideTools[activeSide]][0], imageOffsets[sideTools[activeSide]][1]);
					detectorSprite.speed = 2;
					detectorSprite.setFrameSequence(frameTable[sideTools[activeSide]][4][0]);
					loadedSide = activeSide;
				}
			}
		
			if (stateChanged == ACTIVE && detectorState == 8) {
				stateChanged = 0;
				setPose(7,facing);
				
				if (detectorSprite !=null) 
				detectorSprite.setVisible(true);
			}
		}	
		
		// The state updates above still run when any of these arrays is missing; only drawing is
		// skipped.
		if (cellFlags == null || cellLayers == null || tileSheets == null) {
			return;
		}
		
		
		if (radarStart !=-1) {
						
			// The radar lasts 4000 ms from radarStart. A value of -1 means it is off.
			if ((System.currentTimeMillis() - radarStart) >= 4000) {
				
				if( GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0  )
					soundPlayer.play(5);					
				
				radarStart = -1;
				radarOn = false;
				radarPointer = null;
				mineMarker = null;
			}
			
			frameCounter++;
			
			// Every second frame the visible mine band grows by one row at each end until it
			// reaches the grid edges. The byte counter keeps its parity when it wraps, because 256
			// is even.
			if (frameCounter % 2 == 0) {
				if (minY >= gridOffsetY) 
				minY--;
				if (maxY < gridOffsetY + gridHeight) 
				maxY++;
			}
		}
		
		// the bonus: set-up and movement
		if (bonusActive == ACTIVE) {
			// The bonus sprite is built lazily. The sheet width is split into bonusConfig[..][0]
			// frames. It starts 5 cells from the cursor on the side given by column 5, and the
			// path is reset to the cursor cell alone.
			if (bonusSprite == null) {
				Image image = GameUtil.loadImage(resourcePath + 
					"bonus" + currentLevel + ".png");
					bonusSprite = new Sprite(image,image.getWidth()/bonusConfig[currentLevel][0],image.getHeight());
					bonusSprite.setRefPixel(bonusConfig[currentLevel][1],bonusConfig[currentLevel][2]);
					bonusSprite.setFrameSequence(bonusAnim[currentLevel][0]);
					bonusPos[0] = cursorCell[0];
					bonusPos[1] = cursorCell[1];
					moveDirection = bonusConfig[currentLevel][5];
			
					if (moveDirection == 1) {
						bonusPos[1]-=5;
					}
					else if (moveDirection == 2) {
						bonusPos[1]+=5;
					}
					else if (moveDirection == 0) {
						bonusPos[0]-=5;
					}
					else if (moveDirection == 3) {
						bonusPos[0]+=5;
					}
					
					walkPath.removeAllElements();
					walkPath.addElement(new int[]{cursorCell[0],cursorCell[1]});
					walkStep = 0;
					waypoint[0] = waypoint[1] = -1;
					
					bonusTimer = bonusConfig[currentLevel][6];
					bonusState = 0;
					bonusBob = bonusConfig[currentLevel][3];
					bonusVel[0] = bonusVel[1] = 0;
					bonusSpeed = speedTable[bonusConfig[currentLevel][7]];
			}
			
			// In bob mode 3 the offset swings up to 4 and back down to -4, one step per frame.
			if (bonusConfig[currentLevel][4] == 3) {
			
				if (bobPhase == 0) {
					bonusBob++;
					
					if (bonusBob >= 4) {
						bobPhase = 1;
					}
				}
				else if (bobPhase == 1) {
					bonusBob--;
					
					if (bonusBob <= -4) {
						bobPhase = 0;
					}
				}
			}	
			
			byte[] result = moveSprite(bonusPos,bonusVel,bobPhase,bonusBob,bonusSpeed);
			bonusBob = result[1];
			
			// Arrival means the bonus is on the cursor cell with a 16.16 velocity whose integer
			// part is 0.
			if (bonusPos[0] == cursorCell[0] 
				&& bonusPos[1] == cursorCell[1]
				&& bonusVel[0]>>16 == 0 && bonusVel[1]>>16 == 0) {
				
				if (bonusState !=1) {
					
					if (currentLevel == 1) {
						
						// On level 1 the explosion sheet (7 frames) replaces the sprite only after
						// the approach animation reaches its last frame. flashStage 0 then starts
						// the screen flash.
						if (bonusSprite.frame == (bonusSprite.getFrameCount()-1)) {
							
							if( GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0  )
								soundPlayer.play(0);
						
							Image image = GameUtil.loadImage(resourcePath + "explo_l.png");
							bonusSprite.setImage(image,image.getWidth()/7,image.getHeight());
							bonusSprite.setRefPixel(25,28);
							bonusBob = 0;
							bonusSprite.setFrameSequence(bonusAnim[currentLevel][1]);
							bonusState = 1;
							
							flashStage = 0;
							
							if (messageText == null ||( messageText !=null && messageStyle!=50002)) {
								showMessage(GameUtil.getText(136),-4,2,font, 50002);
							}
						}
					}
					else {
						bonusSprite.setFrameSequence(bonusAnim[currentLevel][1]);
						bonusState = 1;
					}
				}
				
				// bonusTimer is decremented each frame on arrival. The bonus ends only once it is
				// negative and the sprite is back on frame 0, and then the cursor cell is flagged.
				// Example: a timer of 6 needs at least 7 waiting frames.
				if (bonusTimer < 0 && bonusSprite.frame == 0) {
					bonusActive = 0;
					bonusPos[0] = bonusPos[1] = -1;
					bonusVel[0] = 0;
					flagCell(cursorCell[0],cursorCell[1]);
					bonusSprite = null;
				}
				else {
					//wait
					bonusTimer--;
				}
			}
		}
		
		
		animTick++;
		
		// animFrame advances every 13 frames and cycles 0..3.
		if (animTick>12) {
			animFrame++;
			animTick = 0;
		}
		
		if (animFrame >3) {
			animFrame = 0;
		}
		
		// The board is rebuilt here on the drawing thread, and boardData is released after use.
		if (resetPending == ACTIVE) {
			buildBoard();
			boardData = null;
			resetPending = 0;
		}
		
		if (messageBox == null) {
			
			if (cursorTarget !=0) {
				
				int tx = 0,ty = 0;
				
				// Shake is cancelled while the camera pans.
				shakeY = shakeX = 0;
				
				if (cursorTarget == 1) {
				tx = detectorCells[activeSide][0];
				ty = detectorCells[activeSide][1];
				}
				else if (cursorTarget == 2) {
				tx = cursorCell[0];
				ty = cursorCell[1];
				}
				
				int halfW = (screenWidth << 16) / 2 / cellWidth;
				int halfH = (centerY << 16) / cellHeight;
				int offX = GameUtil.fixedToInt(halfW);
				int offY = GameUtil.fixedToInt(halfH);
				int dxCell = tx - offY - offX;
				int dyCell = ty - offY + offX;
				int targetX = originX - dyCell * halfCellWidth + dxCell * halfCellWidth;
				int targetY = dyCell * halfCellHeight + dxCell * halfCellHeight;

				if (camX != targetX) {
					
					// The pan covers a quarter of the remaining distance per frame toward the
					// cursor (target 2) and half toward the player (target 1).
					int stepX = targetX - camX;
				if (cursorTarget == 2) {
					stepX /= 4;
					}
					else if (cursorTarget == 1) {  
				stepX /= 2;
					}
					
					// The extra pixel keeps the pan moving even when the divided step is 0. The
					// clamp stops it overshooting. Example: 10 px from the cursor target gives
					// 10/4 + 1 = 3, then 7/4 + 1 = 2.
					if (targetX > camX) {
						stepX++;
						camX += stepX;
				if (camX > targetX) {
						camX = targetX;
					}
					}
					else {
						stepX--;
						camX += stepX;
				if (camX < targetX) {
						camX = targetX;
					}
					}
				}
				
				if (camY != targetY) {
					
					int stepY = targetY - camY;
					
					if (cursorTarget == 2) {
						stepY /= 4;
					}
					else if (cursorTarget == 1) {
						stepY /= 2;
					}
					
					if (targetY > camY) {
						stepY++;
						camY += stepY;
						
						if (camY > targetY) {
							camY = targetY;
						}
					}
					else {
						stepY--;
						camY += stepY;
						
						if (camY < targetY) {
							camY = targetY;
						}
					}
				}
				
				// Inverse of the isometric projection. Half the x distance from originX is added to
				// or taken from camY, divided by cellHeight, and the integer parts give the origin
				// cell. What is left becomes the sub-cell pixel offset in cameraDX and cameraDY.
				int fixedDiff = camX - originX << 16;
				int fixedY = camY << 16;
				int columnFixed = fixedY + fixedDiff/2;
				int rowFixed = fixedY - fixedDiff/2;
				viewColumn = GameUtil.fixedToInt(columnFixed / cellHeight);
				viewRow = GameUtil.fixedToInt(rowFixed / cellHeight);
				cameraDX = ((camX << 16) - ((originX << 16)- (viewRow << 16) * halfCellWidth + (viewColumn << 16) * halfCellWidth))/65535;
				cameraDY = ((camY << 16) - ((viewRow  << 16) * halfCellHeight + (viewColumn << 16) * halfCellHeight))/65535;
			
				if (camX ==  targetX && camY == targetY) {
								
					cursorTarget =0;
					camY = 0;
					camX = 0;
					cameraDX = 0;
					cameraDY = 0;
				}
				
			}
			else {
				
				if (shakeX !=0) {
					
					// Shake decays by a third of its size plus one pixel per frame, clamped at 0.
					// Example: 9, 5, 3, 1, 0.
					int i = (0 - shakeX)/3;
					
					if (shakeX<0) {
						i++;
						shakeX +=i;
						
						if (shakeX > 0)
						shakeX = 0;
					}
					else {
						i--;
						shakeX+=i;
						
						if (shakeX < 0)
						shakeX = 0;
					}
				}			
									
				if (shakeY !=0) {
					
					int i = (0 - shakeY)/3;
					
					if (shakeY<0) {
						i++;
						shakeY +=i;
						
						if (shakeY > 0)
						shakeY = 0;
					}
					else {
						i--;
						shakeY +=i;
						
						if (shakeY < 0)
						shakeY = 0;
					}
				}			
			}
		}
	
		
		int originCol = viewColumn - 2;
		int originRow = viewRow - 1;
		int firstX = -halfCellWidth;
		int firstRowY = -(cellHeight + halfCellHeight);
		
		
		int rowCount = visibleRows + 8;
		int rowY = firstRowY;
		int bonusX = -1;
		int bonusY = -1;
		int explosionX = -1;
		int explosionY = -1;
		int viewX = shakeX - viewShiftX - cameraDX;
		int viewY = shakeY - viewShiftY - cameraDY;
		int shiftX = viewX - (detectorOffsets[activeSide][0] >> 16);
		int shiftY = viewY - (detectorOffsets[activeSide][1] >> 16);		
		graphics.setClip(0,0,screenWidth,screenHeight);
		
		int rowStartCol = originCol;
		int rowStartRow = originRow;
		byte highlight = 0;
		// Rows are walked in isometric order from two columns left of and one row above the origin
		// cell. Each row steps diagonally (x+1, y-1) across visibleCols tiles. Odd rows start half
		// a cell further left, and rows alternately advance the start x or y.
		int rowsLeft = rowCount;
				
		// ground layer, row by row in isometric order
		for (int rowNumber = 0; --rowsLeft >= 0; rowNumber++) {
			
			int col = rowStartCol;
			int row = rowStartRow;
			int x = firstX;
			
			if ((rowNumber & 1) == 1) {
				x -= halfCellWidth;
			}
			
			int columnsLeft = visibleCols;		
			
			for (; --columnsLeft >= 0 && col < boardWidth && row >= 0; col++, row--) {
					
				if (row < boardHeight && col >= 0) {
					
					highlight = 0;
					groundTile: {
						int tile;
						
						if ((tile = cellLayers[0][col][row]) != -1) {
							
							// Layer bytes are signed. Values from -99 to -2 stand for tile ids
							// above 127 and get 256 added. -1 is empty, and values of -100 and
							// below are per-cell animation counters.
							if (tile < -1 && tile > -100) {
								tile += 256;
							}
							
							int sheet = tileCount;
							int firstId;
							
							// The tile id is matched against the sprite sheets from the last one
							// down. An id outside every sheet is not drawn.
							do {
								
								if (--sheet < 0) {
									break groundTile;
								}
								
								firstId = firstTileIds[sheet];
								
							} while (tile < firstId || tile >= firstId + sheetFrames[sheet]);
									
							int lift;
							
							// Tiles taller than a cell are lifted by the extra height so they grow
							// upward from the cell base.
							if ((lift = sheetHeights[sheet] - cellHeight) < 0) {
								lift = 0;
							}
							
							int detectorCol = detectorCells[activeSide][0];
							int detectorRow = detectorCells[activeSide][1];
							
							if (currentLevel == 2 && col == detectorCol && row == detectorRow && detectorSprite.isVisible() 
							&& tile - firstTileIds[tileIndex] == 11) {
								
								lift -= 2;
								
								if (sideTools[activeSide] == 2 && 
									((facing == 1 || facing == 2) 
									&& row == detectorRow && (col == detectorCol-1||col==detectorCol+1)
									|| (facing == 0 || facing == 3) 
									&& col == detectorCol && (row==detectorRow-1||row==detectorRow+1)) ) {
									lift -= 2;
								}										
							}
							else if (currentLevel == 2 && cellLayers[1][col][row] <= -100) {
								
								// A counter of -100 - n draws frame n of flashFrames, then moves
								// to the next frame. After the last frame the cell goes back to
								// -1.
								int flashIndex = -cellLayers[1][col][row]-100;
								lift+=flashFrames[flashIndex];
								
								if (flashIndex+1 == flashFrames.length) {
									cellLayers[1][col][row] = -1;
								}
								else {
									cellLayers[1][col][row]--;
								}
							}
							
							// the cursor cell and, while chording or probing, its neighbours get a highlight tile
							highlight = (cursorCell[0] == col && cursorCell[1] == row && bonusActive == 0
									|| bombAiming == ACTIVE && col - gridOffsetX >= 0 && row - gridOffsetY >= 0
									&& col - gridOffsetX < gridWidth && row - gridOffsetY < gridHeight
									&& GameUtil.isqrt((col - cursorCell[0]) * (col - cursorCell[0])
									+ (row - cursorCell[1]) * (row - cursorCell[1])) <= 1
									|| chordHandled == ACTIVE && col - gridOffsetX >= 0 && row - gridOffsetY >= 0
									&& col - gridOffsetX < gridWidth && row - gridOffsetY < gridHeight
									&& !isFlagSet(cellFlags[col - gridOffsetX][row - gridOffsetY], 128)
									&& !isFlagSet(cellFlags[col - gridOffsetX][row - gridOffsetY], 32)
									&& !isFlagSet(cellFlags[col - gridOffsetX][row - gridOffsetY], 64)
									&& GameUtil.isqrt((col - cursorCell[0]) * (col - cursorCell[0])
									+ (row - cursorCell[1]) * (row - cursorCell[1])) == 1) && skipPrompt == 0 ? ACTIVE : 0;
							
							// A highlighted cell is drawn with frame 9 or 10 of the tileIndex
							// sheet, chosen by blinkState, instead of its ground tile.
							if (highlight == 0) 
							{
								graphics.drawRegion(tileSheets[sheet], (tile - firstId) * cellWidth, 
										0, cellWidth, sheetHeights[sheet], 0, x + shiftX, 
										rowY - lift + shiftY, 0);
							}
						}
					}
					
					if (highlight == ACTIVE) {
					
						if (blinkState == ACTIVE) {
							graphics.drawRegion(tileSheets[tileIndex], cellWidth * 9, 0, cellWidth, 
										sheetHeights[tileIndex], 0,x + shiftX, 
										rowY - (sheetHeights[tileIndex] - cellHeight) + shiftY, 0);
						}
						else {
				graphics.drawRegion(tileSheets[tileIndex], cellWidth*10, 0, cellWidth, 
												sheetHeights[tileIndex], 0,x + shiftX, 
												rowY - (sheetHeights[tileIndex] - cellHeight) + shiftY, 0);
						}
					}
				}
				
				x += cellWidth;					
			}
			
			rowY += halfCellHeight;
			
			if ((rowNumber & 1) == 1) {
				rowStartCol++;
			}
			else {
				rowStartRow++;
			}
		}
		
		rowStartCol = originCol;
		rowStartRow = originRow;
		rowY = firstRowY;
		// The object pass covers six more rows than the ground, so tall objects whose base lies
		// below the drawn ground still appear.
		rowCount += 6;
		rowsLeft = rowCount;
		
		// object layer with cursor, player, bonus and markers
		for (int rowNumber = 0; --rowsLeft >= 0; rowNumber++) {
			
			int col = rowStartCol;
			int row = rowStartRow;
			int x = firstX;
			
			if ((rowNumber & 1) == 1) {
				x -= halfCellWidth;
			}
			
			int columnsLeft = visibleCols;
		
			for (; --columnsLeft >= 0 && col < boardWidth && row >= 0; col++, row--) {
				
				if (row < boardHeight && col >= 0) {
					
					// The cursor is drawn in two parts, one before and one after the cell's
					// object, so the object sits between them.
					if (detectorState != 1 && cellLayers[0][col][row] != 8 + firstTileIds[tileIndex] && messageBox == null 
						&& cursorCell[0] == col && cursorCell[1] == row 
						&& cursorSprite != null && bonusActive == 0) {
						drawCursor(graphics,x + shiftX, rowY + shiftY + 3, (byte) 2);
					}
					
					int tile;
					
					objectTile: {
						if ((tile = cellLayers[1][col][row]) != -1) {
							
							if (tile < -1) {
								tile += 256;
							}
							
							int sheet = tileCount;
							int firstId;
							
							do {
								
								if (--sheet < 0) {
									break objectTile;
								}
									
								firstId = firstTileIds[sheet];
								
							} while (tile < firstId || tile >= firstId + sheetFrames[sheet]);
							
							int lift;
							
							if ((lift = sheetHeights[sheet] - cellHeight) < 0) {
								lift = 0;
							}
							
							if (bonusActive == ACTIVE) {
							
								// While the bonus is active, the object on its cell inside the
								// grid is not drawn. Otherwise the object under the visible player
								// is skipped and the player is drawn in its place.
								if (col != bonusPos[0] || row != bonusPos[1]
								|| col < gridOffsetX || col >= gridWidth + gridOffsetX 
								|| row < gridOffsetY || row >= gridOffsetY + gridHeight) {
									graphics.drawRegion(tileSheets[sheet], (tile - firstId) * cellWidth, 
										0, cellWidth, sheetHeights[sheet], 0, x + shiftX, rowY - lift + shiftY, 0);
								}
							}
							else if (col != detectorCells[activeSide][0] || row != detectorCells[activeSide][1]
							|| (col == detectorCells[activeSide][0] && row == detectorCells[activeSide][1] 
								&& !detectorSprite.isVisible())) {
								if (col == cursorCell[0] && row == cursorCell[1]) {
									// The object on the cursor cell is raised 3 px.
									lift += 3;
								}
			
								graphics.drawRegion(tileSheets[sheet], (tile - firstId) * cellWidth, 
								0, cellWidth, sheetHeights[sheet], 0, x + shiftX, rowY - lift + shiftY, 0);
							}
						}
					}
					
					if (col == detectorCells[activeSide][0] && row == detectorCells[activeSide][1] 
					&& detectorSprite.isVisible()) {
												
						if ((tile = cellLayers[0][col][row]) >= firstTileIds[tileIndex] 
						&& tile < firstTileIds[tileIndex] + sheetFrames[tileIndex]) {
							heightOffset = heightOffsets[tile - firstTileIds[tileIndex]];
						}
						else {
							heightOffset = 0;
						}
												
						if (currentLevel == 2 && col == detectorCells[activeSide][0] && row == detectorCells[activeSide][1] 
						&& (tile - firstTileIds[tileIndex] == 11)) {
							heightOffset -= 2;
						}
												
						int detectorX, detectorY;
												
						// While walking, the player uses the camera offsets directly instead of
						// the detectorOffsets sub-cell shift.
						if (detectorState == 0) {
							detectorX = x - viewShiftX - cameraDX + shakeX;
							detectorY = rowY - viewShiftY - cameraDY + shakeY - heightOffset;
						}
						else {
							detectorX = x + shiftX;
							detectorY = rowY + shiftY - heightOffset;
						}
						
						drawDetector(graphics, detectorX, detectorY);
					}					
					
					// Mines are shown only strictly between minY and maxY, so the radar reveals a
					// band that widens over time. The marker alternates between two frames in each
					// half of the 13-frame animTick cycle.
					if ((mineHit || radarOn) && col >= gridOffsetX && row >= gridOffsetY
						&& (col - gridOffsetX) < cellFlags.length && (row - gridOffsetY) < cellFlags[0].length
						&& isFlagSet(cellFlags[col - gridOffsetX][row - gridOffsetY], 16) && (row > minY) && (row < maxY)) {
						
						if (!mineHit && mineMarker !=null) {							
							
							int markerFrame = 0;
							
							if (animTick>6) {
								markerFrame++;
							}
							
							graphics.drawRegion(mineMarker,markerFrame * 18, 0, 
								18, 19, 0, x + shiftX + 11, rowY + shiftY - heightOffsets[cellLayers[0][col][row] - firstTileIds[tileIndex]]-2, 0);
						}
						else {
							
							int markerTile = 14;
							if (animTick>6) {
								markerTile++;
							}
							
							graphics.drawRegion(tileSheets[tileIndex],cellWidth *markerTile, 0, 
								cellWidth, sheetHeights[tileIndex], 0,x + shiftX, 
							rowY + shiftY - (sheetHeights[tileIndex] - cellHeight), 0);
						}
					}					

					if (mineHit && hitCol == col && hitRow == row) {
						explosionX = x + shiftX;
						explosionY = rowY + shiftY;
						// Hitting the hint cell sets state 3 on every frame it is drawn.
						detectorState = 3;
						detectorSprite.setVisible(true);
						
						setPose(6,facing);
					}
					
					if (bonusActive == ACTIVE && col == bonusPos[0] && row == bonusPos[1]) {
						int bonusLift = 0;
						
						if ((tile = cellLayers[0][col][row]) >= firstTileIds[tileIndex] && tile < firstTileIds[tileIndex] + sheetFrames[tileIndex]) {
							bonusLift = heightOffsets[tile - firstTileIds[tileIndex]];
						}								
						bonusX = x - viewShiftX - cameraDX + shakeX + halfCellWidth + (bonusVel[0] >> 16);
						bonusY = rowY - viewShiftY - cameraDY + bonusLift + shakeY + halfCellHeight + (bonusVel[1] >> 16) - bonusBob;
					}	
						
					// Layer values -2..-5 draw the four 40x86 frames (beamFrame = 0..3), one per frame.
					// The value then becomes -6 and is cleared below.
					if (bigReveal && cellLayers[1][col][row] < -1 && cellLayers[1][col][row] >= -5 && flashing) {
						int beamFrame = -cellLayers[1][col][row] - 2;
						graphics.drawRegion(beamImage, beamFrame*40, 0, 40, 86, 0, x + shiftX, rowY + shiftY - (86 - cellHeight), 0);								
						cellLayers[1][col][row]--;
					}
					
					if (openedCount >= bigFindSize && (cellLayers[1][col][row] < -5)) {
						cellLayers[1][col][row] = -1;
					}
					
					boolean onTrapZone;
					
					if (gameMode == 0 && radarOn && (col >= gridOffsetX && col < (gridOffsetX + gridWidth))) {
						onTrapZone = true; 
					}
					else onTrapZone = false;
					
					if (onTrapZone && minY>=gridOffsetY && row == minY) {
							graphics.drawImage(radarPointer, x + shiftX - 1, rowY + shiftY - 5,0);
					}
					else if (onTrapZone && maxY<(gridOffsetY + gridHeight) && row == maxY) {
							// Transform 3 is Sprite.TRANS_ROT180, so the lower edge shows the
							// pointer upside down.
							graphics.drawRegion(radarPointer, 0, 0,42,21,3, x + shiftX - 1, rowY + shiftY - 5,0);
					}					
											
					if (detectorState != 1 && cellLayers[0][col][row] != 8 + firstTileIds[tileIndex] && messageBox == null 
						&& cursorCell[0] == col && cursorCell[1]==row 
						&& cursorSprite != null && bonusActive == 0) {
						drawCursor(graphics, x + shiftX, rowY + shiftY + 3, (byte) 1);
					}					
				}
				
				x += cellWidth;
			}
			
			// The bonus is painted after its whole row, so it overlaps the tiles of that row.
			if (bonusX != -1 && bonusY != -1) {

				bonusSprite.setPosition(bonusX, bonusY);

				if (currentLevel == 1 && bonusState == 0) {
					bonusSprite.moveTo(bonusSprite.getX() + bonusOffsets[0][0], bonusSprite.getY() + bonusOffsets[0][1]);	
				}
				else if (currentLevel == 1 && bonusState == 2) {
					
					// Level 1 takes per-frame offsets and speeds from bonusOffsets, starting at
					// frame 6.
					int offsetRow = bonusSprite.frame - 6;
								
					if (offsetRow >= 0) {
						bonusSprite.moveTo(bonusSprite.getX() + bonusOffsets[offsetRow][0], bonusSprite.getY() + bonusOffsets[offsetRow][1] - 5);
						bonusSprite.speed = bonusOffsets[offsetRow][2];
					}
				}

				bonusSprite.paint(graphics);

				if (currentLevel == 3 && bonusState == 2 && bonusSprite.frame == (bonusSprite.getFrameCount() - 1)) {
					bonusSprite.setFrameSequence(bonusAnim[3][1]);
				}
				else { 
					bonusSprite.nextFrame();
				}
				
				bonusY = -1;
				bonusX = -1;
			}
			
			if (explosionX != -1 && explosionY != -1) {
				
				// Drawing repeats until drawExplosion reports true.
				if (!explosionDone)
				explosionDone = drawExplosion(graphics,explosionX,explosionY);

				explosionY = -1;
				explosionX = -1;
			}
			
			rowY += halfCellHeight;
			
			if ((rowNumber & 1) == 1) {
				rowStartCol++;
			}
			else {
				rowStartRow++;
			}		
		}
		
		if (gameMode != 0 && resultsShown == ACTIVE) {
			drawResults(graphics);
		}

		
		if (tutorialImage !=null && skipPrompt == 0 && messageBox == null) {
			
			int bannerX = (screenWidth - tutorialImage.getWidth()) >> 1;
			int bannerY = centerY - (tutorialImage.getHeight() >> 1) + (cursorSprite.getHeight() >> 1) + 1;
			graphics.drawImage(tutorialImage, bannerX, bannerY, 0);
			
			// The corner digits follow the key layout: 4, 2, 8, 6 for layout 0, and 1, 3, 7, 9
			// otherwise.
			if (MineCanvas.keyLayout == 0) {
				
					TextRenderer.drawString(graphics, "4", 
							bannerX - font.stringWidth("4"), bannerY-TextRenderer.lineHeight());
					TextRenderer.drawString(graphics, "2", 
							bannerX + tutorialImage.getWidth(), bannerY -TextRenderer.lineHeight());
					TextRenderer.drawString(graphics, "8", 
							bannerX - font.stringWidth("8"), bannerY + tutorialImage.getHeight());
					TextRenderer.drawString(graphics, "6", 
							bannerX + tutorialImage.getWidth(), bannerY + tutorialImage.getHeight());
			}
			else {
				
				TextRenderer.drawString(graphics, "1", 
					bannerX - font.stringWidth("4"), bannerY - TextRenderer.lineHeight());
				TextRenderer.drawString(graphics, "3", 
					bannerX + tutorialImage.getWidth(), bannerY - TextRenderer.lineHeight());
				TextRenderer.drawString(graphics, "7", 
					bannerX - font.stringWidth("8")	, bannerY + tutorialImage.getHeight());
				TextRenderer.drawString(graphics, "9", 
					bannerX + tutorialImage.getWidth(), bannerY + tutorialImage.getHeight());
			}
		}

		if (gameOver == ACTIVE) {
				
				String line = GameUtil.getText(88);
				// String 88 must contain '|', which splits it into two centred lines.
				line = line.substring(0, line.indexOf("|"));
				
				int halfWidth = font.stringWidth(line) >> 1;
				TextRenderer.drawString(graphics, line, (screenWidth >> 1) - halfWidth, screenHeight >> 2);
				line = GameUtil.getText(88);
				line = line.substring(line.indexOf("|")+1);
				halfWidth = font.stringWidth(line) >> 1;
				TextRenderer.drawString(graphics, line, (screenWidth >> 1) - halfWidth, (screenHeight >> 2)+TextRenderer.lineHeight()+1);
		}
		
		// The idle prompt appears after 80 idle ticks and blinks with blinkState.
		if (idleTicks >= 80 && roundCleared == ACTIVE && gameMode !=0 && blinkState == ACTIVE) {
			String text = GameUtil.getText(29);
			TextRenderer.drawString(graphics, text, (screenWidth - font.stringWidth(text)) >> 1, 
					(screenHeight - TextRenderer.lineHeight()) >> 1);
		}
		
		// explosion flash over three frames, shaking the view
		if (flashStage == 0) {
			
			// flashRow holds one screen row and is drawn with alpha once per line. The white
			// frame follows, then a second overlay. The random shake shrinks from within ±11 to ±7
			// to ±5 px.
			for (int i = 0; i < screenHeight; i++) {
				graphics.drawRGB(flashRow,0,screenWidth,0,i,screenWidth,1,true);
			}
			
			flashStage++;
			
			if (!mineHit) {
				shakeX = (random.nextInt()%12);
				shakeY = (random.nextInt()%12);
			}
		}				
		else if (flashStage == 1) {
			graphics.setColor(16777215); 
			graphics.fillRect(0,0,screenWidth, screenHeight);
			flashStage++;
			
			if (!mineHit) {
				shakeX = (random.nextInt()%8);
				shakeY = (random.nextInt()%8);
			}
		}		
		else if (flashStage == 2) {
			for (int i = 0; i < screenHeight; i++) {
				graphics.drawRGB(flashRow,0,screenWidth,0,i,screenWidth,1,true);
			}
			
			flashStage =-1;
			
			if (!mineHit) {
				shakeX = (random.nextInt()%6);
				shakeY = (random.nextInt()%6);
			}
		}
		
		// advances the animated tiles
		int animation;
		
		// Each tileAnimations entry holds the animation id, layer, x, y, frame index and delay. A
		// delay of -1 loops without pause. A delay of 0 advances the frames and sets a new pause
		// of animSettings[id][0] plus 0..19 when the loop ends. A positive delay holds the frame and
		// counts down. The current frame is written into the layer cell every frame.
		for (int i = 0; i < tileAnimations.length; i++) {
			animation = tileAnimations[i][0];
			
			if (tileAnimations[i][5] == 0 || tileAnimations[i][5] == -1)
			tileAnimations[i][4]++;
			
			if (tileAnimations[i][4] == animFrames[animation].length) {
				tileAnimations[i][4] = 0;
				
				if (tileAnimations[i][5] == 0) {
					tileAnimations[i][5] = animSettings[animation][0] + Math.abs(random.nextInt() % 20);
				}
			}
			else if (tileAnimations[i][5] > 0 && tileAnimations[i][5] != -1) {
				tileAnimations[i][5]--;
			}
			
			cellLayers[tileAnimations[i][1]][tileAnimations[i][2]][tileAnimations[i][3]] = (byte) animFrames[animation][tileAnimations[i][4]];
		}
	}

   // Builds the cell-by-cell walk from (x, y) to (targetX, targetY), going around the field edge
   private void buildPath(int x, int y, int targetX, int targetY, int mode) {
      // Clears the step index and last point so the walk restarts from the first element.
      this.walkStep = 0;
      this.waypoint[0] = -1;
      this.waypoint[1] = -1;
      this.moveDirection = -1;
      this.initialTile = 0;
      this.walkPath.removeAllElements();
      this.detectorState = 0;
      // When start and target are equal, mode 0 still yields one step, the cell above the target.
      if (x == targetX && y == targetY) {
         if (mode == 0) {
            this.walkPath.addElement(new int[]{targetX, targetY - 1});
         }

         return;
      }

      int col = x;

      // Mode ACTIVE first walks down until the row reaches offsety.
      while (mode == ACTIVE && y < this.gridOffsetY) {
         ++y;
         this.walkPath.addElement(new int[]{x, y});
      }

      // These three loops bring the point within columns offsetx to offsetx + width, and no lower
      // than row offsety + height, before the L-shaped walk to the target.
      while (col < this.gridOffsetX) {
         ++col;
         this.walkPath.addElement(new int[]{col, y});
      }

      while (col > this.gridWidth + this.gridOffsetX) {
         --col;
         this.walkPath.addElement(new int[]{col, y});
      }

      while (y > this.gridHeight + this.gridOffsetY) {
         --y;
         this.walkPath.addElement(new int[]{col, y});
      }

      while (col > targetX) {
         --col;
         this.walkPath.addElement(new int[]{col, y});
      }

      while (col < targetX) {
         ++col;
         this.walkPath.addElement(new int[]{col, y});
      }

      while (y < targetY) {
         ++y;
         this.walkPath.addElement(new int[]{col, y});
      }

      while (y > targetY) {
         --y;
         this.walkPath.addElement(new int[]{col, y});
      }

      // Mode 0 drops the final cell, so the walk ends next to the target rather than on it.
      if (mode == 0 && this.walkPath.size() > 0) {
         this.walkPath.removeElementAt(this.walkPath.size() - 1);
      }

      // The view is recentred on the active side's cursor, not on the target, and only when there
      // is something to walk.
      if (this.walkPath.size() > 0 && quickMoves == 0) {
         this.updateViewport(this.detectorCells[this.activeSide][0], this.detectorCells[this.activeSide][1]);
      }
   }

   private final void resetState() {
      this.releaseBoardImages();
      this.countdown = -1;
      this.isometric = ACTIVE;
      this.inventoryX = -300;
      this.waypoint[0] = -1;
      this.waypoint[1] = -1;
      this.moveDirection = -1;
      this.detectorOffsets[0][1] = this.detectorOffsets[0][0] = this.detectorOffsets[1][1] = this.detectorOffsets[1][0] = 0;
      this.detectorIcons = null;
      this.dimImage = null;
      this.loadedSide = 0;
      resultsShown = 0;
      this.detectorState = 4;
      this.explosionDone = false;
      this.turnOver = 0;
      this.elapsedSeconds = 0;
      this.revealedCount = 0;
      this.flagCounts[0] = 0;
      this.flagCounts[1] = 0;
      this.savedSeconds = 0;
      this.animTimer = 0;
      this.toolbarShown = 0;
      this.selectedItem = 0;
      this.mineHit = false;
      this.toolbarCollapsed = 0;
      totalSeconds = 0;
      messageStart = -1L;
      this.elapsedSeconds = 0;
      this.timerStart = 0L;
      this.savedSeconds = 0;
      this.lastSeconds = 0;
      this.tickTimer(1);
      this.pendingChoice = -1;
      this.defeatTimer = 3;
      this.stateChanged = 0;
      // Both cursors start one column left of the field on its top row. cursorCell starts on the
      // field's top-left cell.
      this.gridOffsetY = 11;
      this.gridOffsetX = 11;
      this.detectorCells[0][0] = this.gridOffsetX - 1;
      this.detectorCells[0][1] = this.gridOffsetY;
      this.detectorCells[1][0] = this.gridOffsetX - 1;
      this.detectorCells[1][1] = this.gridOffsetY;
      this.gameOver = 0;
      this.roundCleared = 0;
      // The old dialog is disposed before its reference is dropped.
      if (messageBox != null) {
         messageBox.close();
      }

      messageBox = null;
      dialogText = null;
      this.idleTicks = 0;
      this.phaseStart = -1L;
      this.resultsPhase = 0;
      this.cursorCell[0] = this.gridOffsetX;
      this.cursorCell[1] = this.gridOffsetY;
      this.bonusActive = 0;
      this.bonusSprite = null;
      this.bonusTimer = 0;
      this.bonusState = 0;
      this.bonusSpeed = 0;
      this.bonusPos = new int[]{-1, -1};
      this.bonusVel = new int[]{0, 0};
      this.bonusBob = 0;
      this.bobPhase = 0;
      this.tickTimer(1);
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
         this.clockStarted = false;
         this.playStarted = false;
      }

      this.loading = ACTIVE;
      this.loadProgress = 0;
      this.flushGraphics();
      this.resetState();
      byte loadResult = 0;
      // nextInt() % 2 is -1, 0 or 1, so the absolute value is 0 or 1.
      this.weatherVariant = (byte)Math.abs(random.nextInt() % 2);
      if (startMode == 0) {
         this.currentLevel = (byte)level;
         this.difficulty = (byte)difficulty;
         this.tool = this.firstPick;
         this.rivalTool = this.secondPick;
         this.activeSide = 0;
         this.elapsedTime = 0L;
         this.coins = startCoins;
         this.levelStartCoins = startCoins;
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
            this.loadedSide = this.activeSide;
         }
      } else if (startMode == 1) {
         introFlag = 0;
      } else if (startMode == 2) {
         this.resetPending = ACTIVE;
         introFlag = 0;
         if (this.gameMode == 1) {
            this.loadFreePlay();
            this.loadedSide = this.activeSide;
         } else if (this.gameMode == 0) {
            this.gameMode = 0;
            GameUtil.openStore("MS_Career");
            byte[] data = GameUtil.readBytes();
            GameUtil.closeStore();
            // A missing career record counts as ACTIVE, so a new board and the intro follow.
            if (data == null) {
               loadResult = ACTIVE;
            } else {
               // Career record: field size, tool, level, difficulty, coins, items, times, score, checkpoint flag, board
               this.gridWidth = data[0] & 255 | (data[1] & 255) << 8 | (data[2] & 255) << 16 | (data[3] & 255) << 24;
               this.gridHeight = data[4] & 255 | (data[5] & 255) << 8 | (data[6] & 255) << 16 | (data[7] & 255) << 24;
               this.tool = data[8];
               this.currentLevel = data[9];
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
               totalSeconds = data[31] & 255 | (data[32] & 255) << 8 | (data[33] & 255) << 16 | (data[34] & 255) << 24;
               this.elapsedTime = data[35] & 255 | (data[36] & 255) << 8 | (data[37] & 255) << 16 | (data[38] & 255L) << 24
                     | (data[39] & 255L) << 32 | (data[40] & 255L) << 40 | (data[41] & 255L) << 48
                     | (data[42] & 255L) << 56;
               byte checkpoint;
               // Flag 0 means the board follows at offset 44 as width * height bytes. Any other
               // flag rolls coins and items back to their level-start values and drops the board.
               if ((checkpoint = data[43]) == 0) {
                  this.boardData = new byte[this.gridWidth * this.gridHeight];
                  System.arraycopy(data, 44, this.boardData, 0, this.boardData.length);
               } else {
                  this.coins = this.levelStartCoins;

                  for (int i = 0; i < 4; ++i) {
                     this.itemCounts[i] = this.levelStartItems[i];
                  }

                  this.boardData = null;
               }

               loadResult = checkpoint;
            }
         }
      }

      this.loadProgress = 20;
      this.flushGraphics();
      this.gridWidth = this.mapSizes[this.currentLevel][0];
      this.gridHeight = this.mapSizes[this.currentLevel][1];
      // These are one row above and one row below the field. With offsety 11 and height 15 they
      // are 10 and 26.
      this.minY = this.gridOffsetY - 1;
      this.maxY = this.gridOffsetY + this.gridHeight;
      if (this.currentLevel == 1 && this.weatherVariant == ACTIVE) {
         // Range 0 to 525.
         this.rainTimer = Math.abs(random.nextInt() % 526);

         // Each particle is {x, y, 1, speed 1-3}, with x in -5 to screenWidth + 4. particles needs
         // rows of at least four ints.
         for (int i = 0; i < particles.length; ++i) {
            particles[i][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
            particles[i][1] = Math.abs(random.nextInt() % screenHeight);
            particles[i][2] = 1;
            particles[i][3] = Math.abs(random.nextInt() % 3) + 1;
         }
      } else if (this.currentLevel == 3) {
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
      // currentLevel must be 0-4 and difficulty 0-2 to index these tables.
      this.mineCount = this.mineCounts[this.currentLevel][this.difficulty];
      // Fixed-point form of (1 - 2 * mines / cells) * 30, truncated, then scaled by 91749/65535
      // (about 1.4). Level 0 on difficulty 0 has 10 mines in 100 cells. That gives 65536 - 13107 =
      // 52429, times 30 shifted down is 24, and 24 * 91749 / 65535 is 33.
      this.bigFindSize = ((65536 - (2 * this.mineCount << 16) / (this.gridWidth * this.gridHeight)) * 30 >> 16) * 91749 / 65535;
      this.loadProgress = 35;
      this.flushGraphics();
      // Difficulty 2 pays 23 per mine and the others 20. For example, 17 mines on level 1 at
      // difficulty 0 give 340.
      if (this.difficulty == 2) {
         this.targetSeconds = this.mineCount * 23;
      } else {
         this.targetSeconds = this.mineCount * 20;
      }

      if (this.currentLevel == 1 && this.weatherVariant == ACTIVE) {
         this.loadMap("2l_10_15_r.mim");
      } else {
         this.loadMap(this.mapFiles[this.currentLevel]);
      }

      this.cellFlags = new byte[this.gridWidth][this.gridHeight];
      // Mines are placed unless a saved game is being restored whose load result is not ACTIVE. A
      // missing career record and a checkpoint flag equal to ACTIVE both land here. The fresh
      // layout is stored at once so a later restore finds it.
      if (startMode != 2 || startMode == 2 && loadResult == ACTIVE) {
         this.placeMines(this.gridWidth, this.gridHeight);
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
      // Any other combination leaves computerMoved as it was.
      if (this.activeSide == 0) {
         this.computerMoved = ACTIVE;
      } else if (this.activeSide == 1 && this.gameMode == 3) {
         this.computerMoved = 0;
      }

      // The sprite is static, so it survives later setups and is not reloaded here.
      if (detectorSprite == null) {
         this.loadDetector(this.sideTools[this.activeSide]);
      }

      if (this.gameMode == 3) {
         // The opponent works on this same board array. Restored state is applied once and the
         // saved copy is released.
         this.computerPlayer = new LineReader(this.cellFlags, this.gridWidth, this.gridHeight);
         if (startMode == 2) {
            this.computerPlayer.restore(this.opponentData);
            this.opponentData = null;
         }
      }

      this.loadProgress = 80;
      this.flushGraphics();
      Image image = GameUtil.loadImage(resourcePath + "fascio.png");

      // The beam is copied through an ARGB buffer with alpha processing on, so it keeps its
      // transparency.
      int[] rgb = new int[image.getWidth() * image.getHeight()];
      image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      this.beamImage = Image.createRGBImage(rgb, image.getWidth(), image.getHeight(), true);
      if (startMode == 2) {
         // A restored game shows the message for 4000 ms instead of running the countdown.
         this.showMessage(GameUtil.getText(messageIds[1]), -1, 4000, font, 0);
      } else if (this.inTutorial == 0) {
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

      JAmain.collectGarbage();
      if (this.inTutorial == 0) {
         this.updateViewport(this.cursorCell[0], this.cursorCell[1]);
      }

      // A new career board goes to the intro. A new career game from startMode 0 gets neither
      // intro nor music here.
      if (loadResult == ACTIVE && this.gameMode == 0) {
         introFlag = ACTIVE;
         this.returnToShop();
      } else if (soundPlayer != null && GameSettings.musicMode == 1 && (this.gameMode != 0 || startMode == 2)) {
         soundPlayer.playMusic(this.currentLevel);
      }

      this.loadProgress = 100;
      this.flushGraphics();
      // Setting loading back to 0 with progress 0 ends the loading display.
      this.loading = 0;
      this.loadProgress = 0;
   }

   // Style 50000 slides the text in from one side, 50002 scrolls it above the bottom bar
   private void showMessage(String text, int direction, int duration, TextRenderer renderer, int style) {
      this.messageStyle = style;
      this.messageFont = renderer;
      // Style 0 always uses the default font, whatever renderer was passed.
      if (style == 0) {
         this.messageFont = font;
      }

      this.messageDuration = duration;
      messageY = 0;
      messageX = 0;
      messageText = text;
      if (this.messageFont != null) {
         // The text is centred: a 100-pixel line on a 240-pixel screen starts at x 70.
         messageX = screenWidth - this.messageFont.stringWidth(text) >> 1;
         messageY = screenHeight - TextRenderer.lineHeight() >> 1;
      } else {
         // With no renderer, this falls back to the system font.
         systemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         messageX = screenWidth - systemFont.stringWidth(text) >> 1;
         messageY = screenHeight - systemFont.getHeight() >> 1;
      }

      if (style == 50000) {
         if (this.messageFont != null) {
            // The text starts half its width past the right edge when direction is negative,
            // otherwise half off the left edge. The direction is kept in messageStep.
            if (direction < 0) {
               messageX = screenWidth + (this.messageFont.stringWidth(messageText) >> 1);
            } else {
               messageX = -(this.messageFont.stringWidth(messageText) >> 1);
            }
         } else if (direction < 0) {
            messageX = screenWidth + (systemFont.stringWidth(messageText) >> 1);
         } else {
            messageX = -(systemFont.stringWidth(messageText) >> 1);
         }
      } else if (style == 50002) {
         // The text starts just past the right edge, and barImage must already be loaded. Here
         // messageDuration holds minus the text width, the x at which the text has left the
         // screen, not a time.
         messageX = screenWidth + 1;
         if (this.messageFont != null) {
            messageY = screenHeight - this.barImage.getHeight() - TextRenderer.lineHeight() - 1;
            this.messageDuration = -this.messageFont.stringWidth(text);
         } else {
            messageY = screenHeight - this.barImage.getHeight() - systemFont.getHeight() - 1;
            this.messageDuration = -systemFont.stringWidth(text);
         }
      }

      messageStep = direction;
      messageStart = System.currentTimeMillis();
   }

   private static void resetSelector(int frame) {
      // Skips the reset when the selector is already on frame 0, so its sequence is not restarted.
      if (currentPose[0] == 0) {
         return;
      }

      currentPose[0] = 0;
      cursorSprite.setFrameSequence(cursorFrameMap[0]);
   }

   private void setPose(int pose, int direction) {
      // Directions above 3 are ignored.
      if (detectorSprite != null && direction <= 3) {
         // Nothing to do when pose and direction are unchanged, so a running sequence is not
         // restarted each frame.
         if (currentPose[detectorIndex] == pose && currentDirection[detectorIndex] == direction) {
            return;
         }

         currentPose[detectorIndex] = pose;
         currentDirection[detectorIndex] = direction;
         if (this.activeSide == 0) {
            // Directions 0-1 share column 0 and directions 2-3 share column 1. The odd one of each
            // pair is drawn with transform 2.
            detectorSprite.setFrameSequence(frameTable[this.tool][currentPose[detectorIndex]][direction >> 1]);
         } else {
            detectorSprite.setFrameSequence(frameTable[this.rivalTool][currentPose[detectorIndex]][direction >> 1]);
         }

         if (direction == 1 || direction == 3) {
            detectorSprite.transform = 2;
         } else {
            detectorSprite.transform = 0;
         }

         // Tool 1 also gets the metal detector overlay, a strip of four frames. Facing 0 or 1 uses
         // frames 0-1 and other facings use frames 2-3, each frame held for two ticks.
         if (this.sideTools[this.activeSide] == 1) {
            if (toolSprite == null) {
               Image image = GameUtil.loadImage(resourcePath + "metaldetector.png");
               toolSprite = new Sprite(image, image.getWidth() / 4, image.getHeight());
            }

            if (this.facing != 0 && this.facing != 1) {
               toolSprite.setFrameSequence(new int[]{2, 2, 3, 3});
               return;
            }

            toolSprite.setFrameSequence(new int[]{0, 0, 1, 1});
         }
      }
   }

    /**
     * Handles the player's input during a turn
     */
    private void handleTurn() {
        playStarted = true;
        if (cellFlags == null || detectorSprite == null && isometric == ACTIVE || bonusActive == ACTIVE || isFading()) {
            return;
        }
        // The first input after the game starts is swallowed so the key that started it does not
        // act on the board.
        if (firstInputHandled == 0) {
            firstInputHandled = ACTIVE;
            clearKeys();
            return;
        }
        if (detectorState == 0 && isometric == ACTIVE) {
            if (frameKeys == 256) {
                skipWalk = ACTIVE;
                clearKeys();
                heldKeys = 0;
                frameKeys = 0;
            }
            return;
        }
        skipWalk = quickMoves;
        if (gameMode == 3 && activeSide == 1) {
            // computer player's turn
            if (gameOver != ACTIVE && roundCleared != ACTIVE) {
                if (detectorState == 0 && frameKeys == 256) {
                    skipWalk = ACTIVE;
                    clearKeys();
                    heldKeys = 0;
                    frameKeys = 0;
                }
                if (computerMoved == 0) {
                    // Passes the mines not yet covered by either player's flags, e.g. 10 mines
                    // with 3 and 2 flags gives 5.
                    boolean placeFlag = computerPlayer.chooseMove(mineCount - (flagCounts[0] + flagCounts[1]));
                    boolean moved = handleCell(computerPlayer.x + gridOffsetX, computerPlayer.y + gridOffsetY, placeFlag);
                    cursorCell[0] = computerPlayer.x + gridOffsetX;
                    cursorCell[1] = computerPlayer.y + gridOffsetY;
                    if (moved && isometric == ACTIVE) {
                        detectorSprite.setAnimating(true);
                        // computerMoved stays set until a human turn clears it below.
                        computerMoved = ACTIVE;
                    }
                }
            }
            return;
        }
        computerMoved = 0;
        // The first real key press with no animation pending starts the clock. timerState 1 makes
        // tickTimer(0) count from now.
        if (frameKeys != 0 && idleTicks == 0) {
            if (!clockStarted) {
                timerState = 1;
                clockStarted = true;
            }
            tickTimer(0);
        }
        // Plain single-player play reaches the chord code for a covered cell, or for an opened
        // cell with a mine count above zero.
        if (selectedItem == 0 && gameMode <= 1 && (!isFlagSet(cellFlags[cursorCell[0] - gridOffsetX][cursorCell[1] - gridOffsetY], 128)
                || isFlagSet(cellFlags[cursorCell[0] - gridOffsetX][cursorCell[1] - gridOffsetY], 128)
                && (cellFlags[cursorCell[0] - gridOffsetX][cursorCell[1] - gridOffsetY] & 0xf) > 0)) {
            // chordHandled makes one '#' press chord once; it is cleared when a different key
            // arrives.
            if (lastKeyPressed == KEY_POUND && chordHandled == 0) {
                // '#' key: chord, opens the neighbours once the flags around the cell match its number
                int flagged = 0;
                for (int x = cursorCell[0] - gridOffsetX - 1; x <= cursorCell[0] - gridOffsetX + 1; x++) {
                    for (int y = cursorCell[1] - gridOffsetY - 1; y <= cursorCell[1] - gridOffsetY + 1; y++) {
                        if (x >= 0 && x < cellFlags.length && y >= 0 && y < cellFlags[0].length && isFlagSet(cellFlags[x][y], 32)) {
                            flagged++;
                        }
                    }
                }
                byte chord = 0;
                // Chords only when the flags around the cell equal its number. A count of zero
                // never chords.
                if (flagged == (cellFlags[cursorCell[0] - gridOffsetX][cursorCell[1] - gridOffsetY] & 0xf) && flagged != 0) {
                    chord = ACTIVE;
                }
                bigReveal = false;
                multiReveal = ACTIVE;
                byte opened = 0;
                for (int x = cursorCell[0] - gridOffsetX - 1; x <= cursorCell[0] - gridOffsetX + 1; x++) {
                    for (int y = cursorCell[1] - gridOffsetY - 1; y <= cursorCell[1] - gridOffsetY + 1; y++) {
                        byte cell;
                        // Only covered cells without either player's flag are opened.
                        if (x >= 0 && x < cellFlags.length && y >= 0 && y < cellFlags[0].length && !isFlagSet(cell = cellFlags[x][y], 128)
                                && !isFlagSet(cell, 32) && !isFlagSet(cell, 64) && chord == ACTIVE) {
                            opened = ACTIVE;
                            openedCount = 0;
                            // handleCellAction takes board coordinates, revealCell takes cells
                            // coordinates.
                            handleCellAction(x + gridOffsetX, y + gridOffsetY, false, 0);
                            revealX = cursorCell[0] - gridOffsetX;
                            revealY = cursorCell[1] - gridOffsetY;
                            // The bonus fires if any single neighbour set off a cascade of at
                            // least bigFindSize cells.
                            bigReveal |= openedCount >= bigFindSize;
                            revealCell(x, y);
                        }
                    }
                }
                multiReveal = 0;
                // The plain open sound is skipped when the bonus sound plays instead.
                if (opened == ACTIVE && GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0 && !bigReveal) {
                    soundPlayer.play(1);
                }
                if (bigReveal) {
                    if (GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0) {
                        soundPlayer.play(3);
                    }
                    if (gameMode == 0) {
                        showMessage(GameUtil.getText(163), -1, 3000, font, 50001);
                        // Moving the start 20000 ms later takes 20 seconds off the elapsed time,
                        // e.g. 95 s becomes 75 s.
                        timerStart += 20000L;
                    }
                }
                if (reveals.size() > 0) {
                    sortReveals();
                }
                chordHandled = ACTIVE;
                return;
            }
            if (lastKeyPressed != KEY_POUND && chordHandled == ACTIVE) {
                if (inTutorial == ACTIVE) {
                    //Remove # from the sequence
                    expectedKeys.removeElement(new Character('#'));
                }
                chordHandled = 0;
                return;
            }
        }
        if (frameKeys == 512 && detectorState == 4 && gameOver == 0 && roundCleared == 0
                && idleTicks == 0 && loadedSide == activeSide) {
            // game A: flag the cell or use the selected item
            if (selectedItem == 0 && handleCell(cursorCell[0], cursorCell[1], true) && isometric == ACTIVE) {
                detectorSprite.setAnimating(true);
            } else if (selectedItem >= ACTIVE) {
                useSelectedItem();
            }
        } else if (frameKeys == 256 && (gameMode <= 1 && detectorState != 3 && detectorState != 1
                || gameMode > 1 && detectorState == 4 && loadedSide == activeSide) && gameOver == 0
                && roundCleared == 0 && idleTicks == 0) {
            // fire: open the cell, use the selected item or set off the bomb
            if (selectedItem == 0 && bombAiming == 0 && handleCell(cursorCell[0], cursorCell[1], false) && isometric == ACTIVE) {
                detectorSprite.setAnimating(true);
            } else if (selectedItem >= ACTIVE) {
                useSelectedItem();
            } else if (bombAiming == ACTIVE) {
                multiReveal = ACTIVE;
                if (GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0) {
                    soundPlayer.play(3);
                }
                // The bomb uses up one of itemCounts[2].
                itemCounts[2]--;
                revealX = cursorCell[0] - gridOffsetX;
                revealY = cursorCell[1] - gridOffsetY;
                bigReveal = false;
                for (int x = cursorCell[0] - gridOffsetX - 1; x <= cursorCell[0] - gridOffsetX + 1; x++) {
                    for (int y = cursorCell[1] - gridOffsetY - 1; y <= cursorCell[1] - gridOffsetY + 1; y++) {
                        // Keeps only cells whose distance from the cursor, as returned by
                        // GameUtil.sqrt, is at most 1, within columns and rows.
                        if (x >= 0 && x < gridWidth && y >= 0 && y < gridHeight && GameUtil.isqrt((x + gridOffsetX - cursorCell[0])
                                * (x + gridOffsetX - cursorCell[0]) + (y + gridOffsetY - cursorCell[1]) * (y + gridOffsetY - cursorCell[1])) <= 1) {
                            // A mine under the bomb is flagged rather than opened.
                            if (isFlagSet(cellFlags[x][y], 16)) {
                                flagCell(x + gridOffsetX, y + gridOffsetY);
                            } else {
                                openedCount = 0;
                                handleCellAction(x + gridOffsetX, y + gridOffsetY, false, 0);
                                revealCell(x, y);
                                // The bonus is only counted in game mode 0 here, so the check
                                // below needs no mode test.
                                bigReveal |= gameMode == 0 && openedCount >= bigFindSize;
                            }
                        }
                    }
                }
                if (bigReveal) {
                    showMessage(GameUtil.getText(163), -1, 3000, font, 50001);
                    timerStart += 20000L;
                }
                if (reveals.size() > 0) {
                    sortReveals();
                }
                bombAiming = 0;
                if (selectedItem == 1) {
                    selectedItem = 0;
                } else if (selectedItem == 2) {
                    selectedItem = 0;
                    toolbarCollapsed = ACTIVE;
                }
                selectedItem = 0;
            }
        } else if ((heldKeys & 4) != 0) {
            //If left is pressed
            if (selectedItem >= ACTIVE) {
                // Slot 1 is skipped both ways. From 2, left lands on 0; from 0, right lands on 2.
                // Slots used are 0, 2 and 3.
                if (itemSlot > 0) {
                    itemSlot--;
                    if (itemSlot == 1) {
                        itemSlot--;
                    }
                    blinkState = ACTIVE;
                    animTimer = 0;
                }
                clearKeys();
                // Clearing the key state keeps this press from also reaching the cheat keys below.
                heldKeys = 0;
                lastKeyPressed = 0;
            } else {
                if (isometric == ACTIVE) {
                    detectorSprite.setAnimating(detectorState != 4 && detectorState != 2);
                }
                long moveTime = System.currentTimeMillis();
                // Holding a direction steps at most once per moveDelay (250 ms). lastStepTime
                // starts at -1, so the first step is immediate.
                if (cursorCell[0] > gridOffsetX && moveTime - lastStepTime >= moveDelay) {
                    cursorCell[0]--;
                    lastStepTime = moveTime;
                    if (isometric == ACTIVE) {
                        // In isometric view one column moves the view half a tile across and half
                        // a cell down or up together.
                        shakeX -= halfCellWidth;
                        shakeY -= halfCellHeight;
                        viewColumn--;
                    } else if (screenWidth < classicCellSize * (boardWidth - 12) && cursorCell[0] >= edgeMargin + gridOffsetX
                            && cursorCell[0] < gridWidth + gridOffsetX - edgeMargin - 1) {
                        viewColumn--;
                        shakeX -= classicCellSize;
                    }
                }
            }
        } else if ((heldKeys & 0x20) != 0) {
            //If right is pressed
            if (selectedItem >= ACTIVE) {
                if (itemSlot < 3) {
                    itemSlot++;
                    if (itemSlot == 1) {
                        itemSlot++;
                    }
                    blinkState = ACTIVE;
                    animTimer = 0;
                }
                clearKeys();
                heldKeys = 0;
                lastKeyPressed = 0;
            } else {
                if (isometric == ACTIVE) {
                    detectorSprite.setAnimating(detectorState != 4 && detectorState != 2);
                }
                long moveTime = System.currentTimeMillis();
                if (cursorCell[0] < gridOffsetX + gridWidth - 1 && moveTime - lastStepTime >= moveDelay) {
                    cursorCell[0]++;
                    lastStepTime = moveTime;
                    if (isometric == ACTIVE) {
                        shakeX += halfCellWidth;
                        shakeY += halfCellHeight;
                        viewColumn++;
                    } else if (screenWidth < classicCellSize * (boardWidth - 12) && cursorCell[0] >= edgeMargin + gridOffsetX + 1
                            && cursorCell[0] < gridWidth + gridOffsetX - edgeMargin) {
                        viewColumn++;
                        shakeX += classicCellSize;
                    }
                }
            }
        } else if ((heldKeys & 2) != 0) {
            //If up is pressed
            if (selectedItem == 0) {
                if (isometric == ACTIVE) {
                    detectorSprite.setAnimating(detectorState != 4 && detectorState != 2);
                }
                long moveTime = System.currentTimeMillis();
                if (cursorCell[1] > gridOffsetY && moveTime - lastStepTime >= moveDelay) {
                    cursorCell[1]--;
                    lastStepTime = moveTime;
                    if (isometric == ACTIVE) {
                        shakeX += halfCellWidth;
                        shakeY -= halfCellHeight;
                        viewRow--;
                    } else if (barImage != null && screenHeight - barImage.getHeight() < classicCellSize * (boardHeight - 12)
                            && cursorCell[1] >= edgeMargin + gridOffsetY && cursorCell[1] < gridHeight + gridOffsetY - edgeMargin - 1) {
                        shakeY -= classicCellSize;
                        viewRow--;
                    }
                }
            }
        } else if ((heldKeys & 0x40) != 0) {
            //If down is pressed
            if (selectedItem == 0) {
                if (isometric == ACTIVE) {
                    detectorSprite.setAnimating(detectorState != 4 && detectorState != 2);
                }
                long moveTime = System.currentTimeMillis();
                if (cursorCell[1] < gridOffsetY + gridHeight - 1 && moveTime - lastStepTime >= moveDelay) {
                    cursorCell[1]++;
                    lastStepTime = moveTime;
                    if (isometric == ACTIVE) {
                        shakeX -= halfCellWidth;
                        shakeY += halfCellHeight;
                        viewRow++;
                    } else if (barImage != null && screenHeight - barImage.getHeight() < classicCellSize * (boardHeight - 12)
                            && cursorCell[1] >= edgeMargin + gridOffsetY + 1 && cursorCell[1] < gridHeight + gridOffsetY - edgeMargin) {
                        shakeY += classicCellSize;
                        viewRow++;
                    }
                }
            }
        } else if (lastKeyPressed == KEY_NUM0 && gameMode == 0 && gameOver == 0 && roundCleared == 0 && !mineHit) {
            //If 0 pressed
            if (toolbarShown != 0 && toolbarCollapsed != ACTIVE) {
                toolbarCollapsed = ACTIVE;
                selectedItem = 0;
            } else {
                toolbarShown = ACTIVE;
                toolbarCollapsed = 0;
            }
            clearKeys();
            heldKeys = 0;
            lastKeyPressed = 0;
        } else if (lastKeyPressed == KEY_STAR && gameMode == 0 && gameOver == 0 && roundCleared == 0 && !mineHit) {
            //If * pressed
            if (selectedItem == 1) {
                selectedItem = 0;
            } else if (selectedItem == 2) {
                selectedItem = 0;
                toolbarCollapsed = ACTIVE;
            } else if (selectedItem == 0 && toolbarShown == ACTIVE) {
                toolbarShown = ACTIVE;
                toolbarCollapsed = 0;
                selectedItem = 1;
            } else if (selectedItem == 0 && toolbarShown == 0) {
                toolbarShown = ACTIVE;
                toolbarCollapsed = 0;
                selectedItem = 2;
            }
            itemSlot = 0;
            bombAiming = 0;
            clearKeys();
            heldKeys = 0;
            lastKeyPressed = 0;
        } else if ((frameKeys & 0x400) != 0 && fadeDirection == 0 && resultsShown == 0) {
            // game B: drop the selected item or bomb
            if (selectedItem >= ACTIVE) {
                itemSlot = 0;
                if (selectedItem == 1) {
                    selectedItem = 0;
                } else if (selectedItem == 2) {
                    selectedItem = 0;
                    toolbarCollapsed = ACTIVE;
                }
                clearKeys();
                heldKeys = 0;
                lastKeyPressed = 0;
            }
            if (bombAiming == ACTIVE) {
                bombAiming = 0;
                clearKeys();
                heldKeys = 0;
                lastKeyPressed = 0;
            }
        }
        if (cheatMode) {
            if (lastKeyPressed == KEY_NUM1) {
                // The cheat keys are '1' to '6' (key codes 49 to 54).
                radarOn = !radarOn;
                lastKeyPressed = 0;
                clearKeys();
            } else if (lastKeyPressed == KEY_NUM2) {
                // open every cell that is not a mine
                for (int x = 0; x < gridWidth; x++) {
                    for (int y = 0; y < gridHeight; y++) {
                        byte cell;
                        if (!isFlagSet(cell = cellFlags[x][y], 16) && !isFlagSet(cell, 128)) {
                            cellFlags[x][y] |= 0x80;
                            // Tile 8 plus the theme offset is an opened cell, and the overlay
                            // frames 0 to 7 show counts 1 to 8.
                            cellLayers[0][x + gridOffsetX][y + gridOffsetY] = (byte) (8 + firstTileIds[tileIndex]);
                            int mines = 0;
                            for (int nx = x - 1; nx <= x + 1; nx++) {
                                for (int ny = y - 1; ny <= y + 1; ny++) {
                                    if (nx >= 0 && nx < cellFlags.length && ny >= 0 && ny < cellFlags[0].length
                                            && isFlagSet(cellFlags[nx][ny], 16)) {
                                        mines++;
                                    }
                                }
                            }
                            if (mines > 0) {
                                cellLayers[activeLayer][x + gridOffsetX][y + gridOffsetY] = (byte) (mines - 1 + firstTileIds[tileIndex]);
                            }
                            revealedCount++;
                        }
                    }
                }
                lastKeyPressed = 0;
                clearKeys();
            } else if (lastKeyPressed == KEY_NUM3) {
                // cover every cell again
                for (int x = 0; x < gridWidth; x++) {
                    for (int y = 0; y < gridHeight; y++) {
                        byte cell;
                        // The checks and the rewrite use the value returned by withLowNibble.
                        if (isFlagSet(cell = withLowNibble(cellFlags[x][y], 0), 128)) {
                            revealedCount--;
                        }
                        if (isFlagSet(cell, 32)) {
                            flagCounts[0]--;
                        }
                        if (isFlagSet(cell, 64) && gameMode > 1) {
                            flagCounts[1]--;
                        }
                        // Clears opened and both flag bits; the mine bit and the count are kept.
                        cellFlags[x][y] = (byte) (cell & ~0x80 & ~0x20 & ~0x40);
                        cellLayers[activeLayer][x + gridOffsetX][y + gridOffsetY] = -1;
                        cellLayers[0][x + gridOffsetX][y + gridOffsetY] = (byte) (11 + firstTileIds[tileIndex]);
                    }
                }
                lastKeyPressed = 0;
                clearKeys();
            } else if (lastKeyPressed == KEY_NUM4) {
                coins += 1000;
                showMessage("Added 1000 moneys", -1, 2000, fontMedium, 50001);
                lastKeyPressed = 0;
                clearKeys();
            } else if (lastKeyPressed == KEY_NUM6) {
                // flag the mines until the current player's flags exceed the mine count
                flagLoop:
                for (int x = 0; x < gridWidth; x++) {
                    for (int y = 0; y < gridHeight; y++) {
                        // Tested before each cell, so the loop ends once the current player's
                        // flags exceed mineCount.
                        if (flagCounts[activeSide] > mineCount) {
                            break flagLoop;
                        }
                        byte cell;
                        // The other player's flags are removed first.
                        if (isFlagSet(cell = cellFlags[x][y], 64)) {
                            cellLayers[0][x + gridOffsetX][y + gridOffsetY] = (byte) (11 + firstTileIds[tileIndex]);
                            cellLayers[activeLayer][x + gridOffsetX][y + gridOffsetY] = -1;
                            cellFlags[x][y] &= ~0x40;
                        }
                        // Uses the value read before the 64 bit was cleared, so a mine that
                        // carried that flag is uncovered but not flagged in this pass.
                        if (isFlagSet(cell, 16) && !isFlagSet(cell, 32) && !isFlagSet(cell, 64)) {
                            flagCell(x + gridOffsetX, y + gridOffsetY);
                        }
                    }
                }
                lastKeyPressed = 0;
                clearKeys();
            }
        }
        // Marks the cursor idle once its animation has stopped outside detectorState 4 and no hint is
        // shown.
        if (isometric == ACTIVE && !detectorSprite.isAnimating() && detectorState != 4 && keepTurn == 0) {
            stateChanged = ACTIVE;
        }
    }

    /**
     * Checks the input against the tutorial's expected keys; without a tutorial the input goes to handleTurn
     */
    private void updateTutorial() {
        if (cellFlags == null || detectorSprite == null || bonusActive == ACTIVE) {
            return;
        }
        if (dialogText != null) {
            showDialog();
        }
        // Without a tutorial, or while a message box is open, input goes straight to handleTurn.
        if (scriptState == 0 || messageBox != null) {
            handleTurn();
            return;
        }
        if (scriptState == 1 && (messageBox == null || skipPrompt == ACTIVE)) {
            // Message ids of -2 and below end the tutorial; -2, -3 and -4 choose what follows.
            if (hintTextId <= -2) {
                // tutorial finished: release its data and save the settings
                tutorialImage = null;
                for (int page = 0; page < scriptSteps.length; page++) {
                    scriptParams[page] = null;
                    scriptSteps[page] = null;
                }
                scriptParams = null;
                scriptSteps = null;
                expectedKeys = null;
                // Clears this mode's entry before it is written to the settings.
                tutorialPending[gameMode] = 0;
                GameUtil.openStore("MS_Settings");
                // The fields are joined with empty separators, so the record is the values back to
                // back. For example, quick moves 1, vibration 0, language 0, tutorials 0,1,0,0
                // and key layout 1 give "10001001", and the menu's effect and music flags follow.
                // Each field stays at a fixed position only while every value is a single digit.
                GameUtil.writeString("" + quickMoves + vibration + menu.language + tutorialPending[0] + tutorialPending[1] + tutorialPending[2]
                        + tutorialPending[3] + keyLayout + GameSettings.soundEnabled + GameSettings.musicMode);
                GameUtil.closeStore();
                System.gc();
            }
            if (hintTextId == -2) {
                inTutorial = 0;
                scriptState = 0;
                return;
            } else if (hintTextId == -3) {
                inTutorial = 0;
                startFadeOut();
                openCareer(gameMode, false, difficulty);
                return;
            } else if (hintTextId == -4) {
                releaseCaches();
                releaseBoardImages();
                startFadeOut();
                endRound();
                if (itemIcons != null) {
                    itemIcons = null;
                }
                return;
            }
            // character code of the key that was pressed, 63 ('?') when none matches
            int expectedKey = 63;
            boolean navigation = false;
            if (skipPrompt == ACTIVE) {
                // In the exit prompt, game A leaves the tutorial at its last page and game B
                // closes the prompt.
                if ((heldKeys & 0x200) != 0) {
                    clearKeys();
                    skipPrompt = 0;
                    scriptState = 0;
                    scriptStep = (byte) (scriptSteps.length - 1);
                    tutorialPending[gameMode] = 0;
                    return;
                } else if ((heldKeys & 0x400) != 0) {
                    clearKeys();
                    skipPrompt = 0;
                    return;
                }
            } else if ((heldKeys & 4) != 0) {
                // Keys map to letters: 76 'L', 85 'U', 68 'D', 82 'R', 70 'F' fire, 83 'S' game A,
                // 79 'O' for '0'. Fire with an item selected gives '0'.
                expectedKey = 76;
                navigation = true;
            } else if ((heldKeys & 2) != 0) {
                expectedKey = 85;
                navigation = true;
            } else if ((heldKeys & 0x40) != 0) {
                expectedKey = 68;
                navigation = true;
            } else if ((heldKeys & 0x20) != 0) {
                expectedKey = 82;
                navigation = true;
            } else if (lastKeyPressed == KEY_POUND) {
                expectedKey = 35;
                navigation = true;
            } else if ((heldKeys & 0x100) != 0) {
                if (selectedItem == 0) {
                    expectedKey = 70;
                } else {
                    expectedKey = 48;
                }
            } else if ((heldKeys & 0x200) != 0) {
                expectedKey = 83;
            } else if ((heldKeys & 0x400) != 0 && messageBox == null && dialogText == null) {
                clearKeys();
                skipPrompt = ACTIVE;
                return;
            } else if (lastKeyPressed == KEY_STAR) {
                expectedKey = 42;
            } else if (lastKeyPressed == KEY_NUM0) {
                expectedKey = 79;
            }
            int match = -1;
            if (expectedKeys != null) {
                for (int k = 0; k < expectedKeys.size(); k++) {
                    char key = (Character) expectedKeys.elementAt(k);
                    // navigation stays true only if every expected key is a direction or '0'.
                    navigation &= key == 'U' || key == 'D' || key == 'L' || key == 'R' || key == '0';
                }
                for (int k = 0; k < expectedKeys.size(); k++) {
                    if ((Character) expectedKeys.elementAt(k) == expectedKey) {
                        match = k;
                        // '#', 'O', '0' and detectorState 7 keep their entry so the step can repeat;
                        // other matched keys are used up.
                        if (expectedKey != 35 && expectedKey != 79 && expectedKey != 48 && detectorState != 7) {
                            expectedKeys.removeElementAt(k);
                        }
                        break;
                    }
                }
            }
            if (match == -1 && !navigation) {
                // A wrong key while steps remain shows the step's text again and is swallowed.
                if (match == -1 && hintTextId != -1 && messageBox == null && expectedKey != 63 && expectedKeys != null
                        && expectedKeys.size() > 0) {
                    dialogText = GameUtil.getText(hintTextId);
                    clearKeys();
                    return;
                }
                // With no recognised key, handleTurn still runs with the input cleared.
                if (expectedKey == 63) {
                    clearKeys();
                    lastKeyPressed = 0;
                    heldKeys = 0;
                    handleTurn();
                }
            } else {
                handleTurn();
                // Fire, game A and item-fire presses are cleared after one handling.
                if (expectedKey != 63 && (expectedKey == 70 || expectedKey == 83 || expectedKey == 48)) {
                    clearKeys();
                    lastKeyPressed = 0;
                    heldKeys = 0;
                    return;
                }
            }
        }
    }

    /**
     * Starts, resets, pauses or resumes the play timer
     *
     * @param extraOption 0 starts the timer, 1 resets it, 2 pauses or resumes it
     * @return the elapsed seconds
     */
    private int tickTimer(int extraOption) {
        // During the tutorial the timer is left untouched and reads as 0.
        if (inTutorial == ACTIVE) {
            return 0;
        }
        // Option 0 only starts the clock from the reset state; otherwise it just reads it.
        if (extraOption == 0 && timerState == 1) {
            elapsedSeconds = 0;
            timerStart = System.currentTimeMillis();
            timerState = 0;
        } else if (extraOption == 1) {
            elapsedSeconds = 0;
            timerStart = System.currentTimeMillis();
            timerState = 1;
            return 0;
        } else if (extraOption == 2 && timerState != 2) {
            // pause
            pauseStart = System.currentTimeMillis();
            timerState = 2;
        } else if (extraOption == 2 && timerState == 2) {
            // resume
            timerStart += System.currentTimeMillis() - pauseStart;
            timerState = 0;
        }
        // While reset (1) or paused (2), the last computed value is returned instead of reading
        // the clock.
        if (timerState == 2 || timerState == 1) {
            return lastSeconds;
        }
        // Before the clock was started, the previous elapsedSeconds is returned.
        if (clockStarted) {
            // The cast applies to the millisecond difference before the division. For example,
            // 61500 ms gives 61 seconds, and savedSeconds is added on top.
            elapsedSeconds = (int) (System.currentTimeMillis() - timerStart) / 1000 + savedSeconds;
            lastSeconds = elapsedSeconds;
        }
        return elapsedSeconds;
    }

    /**
     * Draws the upper or lower half of the button sprite and advances its animation
     *
     * @param graphics the graphics to draw on
     * @param x the x position of the button
     * @param y the y position of the button
     * @param half 2 draws the upper half, any other value the lower half
     */
    private void drawCursor(Graphics graphics, int x, int y, byte half) {
        // The button is hidden while the exit prompt is shown.
        if (skipPrompt == ACTIVE) {
            return;
        }
        // The sprite is drawn three cellOffset steps above y.
        cursorSprite.setPosition(x, y - cellOffset * 3);
        if (half == 2) {
            graphics.setClip(x, y - cellOffset * 3, cursorSprite.getWidth(), cursorSprite.getHeight() >> 1);
        } else {
            // The lower half takes one extra row so an odd height is fully covered. For example,
            // height 31 gives rows 0 to 14 on top and 15 to 30 below.
            graphics.setClip(x, y - cellOffset * 3 + (cursorSprite.getHeight() >> 1), cursorSprite.getWidth(),
                    (cursorSprite.getHeight() >> 1) + 1);
        }
        cursorSprite.paint(graphics);
        // Restores the full-screen clip for later drawing.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (half == 2) {
            return;
        }
        // the animation only steps on every second call
        if (frameToggles[0]) {
            frameToggles[0] = !frameToggles[0];
            return;
        }
        frameToggles[0] = !frameToggles[0];
        // At the last frame the sprite only moves on when frameFlags for the current sequence
        // entry is 1; otherwise it holds there.
        if (cursorSprite.frame == cursorSprite.getFrameCount() - 1 && frameFlags[currentPose[0]] == 1
                || cursorSprite.frame < cursorSprite.getFrameCount() - 1) {
            cursorSprite.nextFrame();
        }
    }

    private byte drawDetector(Graphics g, int x, int y) {
        // Returns 0 without drawing anything when there is no detector sprite.
        if (detectorSprite == null) {
            return 0;
        }
        
        detectorSprite.setPosition(x + halfCellWidth, y + halfCellHeight);
        if (detectorState == 1 && sideTools[activeSide] == 0) {
            
            // offset index follows the state timer, clamped to the table
            int step;
            // For example, a stateTimer of 0 gives index -1, which the next check clamps to 0;
            // values past the table end reuse the last row.
            if ((step = stateTimer - 1) >= frameOffsets[0].length) {
                step =frameOffsets[0].length - 1;
            }
            if (step < 0) {
                step = 0;
            }
            // Facings 1 and 3 subtract the x offset to mirror 0 and 2. Row 0 of frameOffsets
            // serves facings 0 and 1, and row 1 serves 2 and 3.
            if (facing == 1) {
                detectorSprite.moveTo(
                    detectorSprite.getX() - frameOffsets[0][step][0],
                    detectorSprite.getY() + frameOffsets[0][step][1]);
            } else if (facing == 0) {
                detectorSprite.moveTo(
                    detectorSprite.getX() + frameOffsets[0][step][0],
                    detectorSprite.getY() + frameOffsets[0][step][1]);
            } else if (facing == 2) {
                detectorSprite.moveTo(
                    detectorSprite.getX() + frameOffsets[1][step][0],
                    detectorSprite.getY() + frameOffsets[1][step][1]);
            } else if (facing == 3) {
                detectorSprite.moveTo(
                    detectorSprite.getX() - frameOffsets[1][step][0],
                    detectorSprite.getY() + frameOffsets[1][step][1]);
            }
        } else if (detectorState == 1 && sideTools[activeSide] == 1) {
            // Animation 3 is chosen only when the bonus frame is 2 or 3 and the facing is 0 or 1.
            if ((toolSprite.frame != 2 && toolSprite.frame != 3)
                || (facing != 0 && facing != 1)) {
                toolSprite.setAnimation(0, 0);
            } else {
                toolSprite.setAnimation(3, 0);
            }
            if (facing == 1) {
                toolSprite.transform = 2;
                toolSprite.setPosition(
                    detectorSprite.getX() + 5, detectorSprite.getY() + 42);
            } else if (facing == 0) {
                toolSprite.transform = 0;
                toolSprite.setPosition(
                    detectorSprite.getX() + imageWidths[1] - 5,
                    detectorSprite.getY() + 42);
            } else if (facing == 2) {
                toolSprite.transform = 0;
                // spriteOffsets has four rows indexed by toolSprite.frame, so this needs that
                // frame to be between 0 and 3.
                toolSprite.setPosition(
                    detectorSprite.getX() + imageWidths[1]
                        - spriteOffsets[toolSprite.frame][0],
                    detectorSprite.getY() + spriteOffsets[toolSprite.frame][1]);
            } else if (facing == 3) {
                toolSprite.transform = 2;
                toolSprite.setPosition(
                    detectorSprite.getX() + spriteOffsets[toolSprite.frame][0],
                    detectorSprite.getY() + spriteOffsets[toolSprite.frame][1]);
            }
            toolSprite.paint(g);
            toolSprite.nextFrame();
        }
        // Painting here puts the detector above the bonus sprite from the detectorState 1 branch and
        // below the one from the detectorState 8 branch.
        detectorSprite.paint(g);
        if (detectorState == 8 && sideTools[activeSide] == 0) {
            if (facing == 0 || facing == 2) {
                toolSprite.transform = 0;
                toolSprite.moveTo((detectorSprite.getX() + 22), (detectorSprite
                    .getY() - 8));
            } else if (facing == 3 || facing == 1) {
                toolSprite.transform = 2;
                toolSprite.moveTo((detectorSprite.getX() - 6), (detectorSprite
                    .getY() - 8));
            }
            toolSprite.paint(g);
            // The bonus sprite stays on its frame until the detector reaches frame 5.
            if (detectorSprite.frame >= 5) {
                toolSprite.nextFrame();
            }
        }
        // the last frame only advances when the current level's flag allows it
        if ((detectorSprite.frame == detectorSprite.getFrameCount() - 1
            && frameFlags[currentPose[detectorIndex]] == 1)
            || detectorSprite.frame < detectorSprite.getFrameCount() - 1) {
            // Every frame before the last always advances.
            detectorSprite.nextFrame();
        }
        return facing;
    }

    public static void clearKeys() {
        heldKeys = 0;
        pressedKeys = 0;
        frameKeys = 0;
        lastKeyPressed = 0;
    }

    private static void showDialog() {
        if (dialogText != null) {
            // With a screenWidth of 240, the width is 215, so x centres the box at 12.
            final int width = screenWidth  - 25;
            int totalHeight;
            // room for four lines of text
            if (font !=null){
            totalHeight = 4 * (TextRenderer.lineHeight() + 3);
            }else{
            totalHeight = 4 * (systemFont.getHeight() + 3);
            }
            
            final int x = (screenWidth - width) / 2;
            clearKeys();
            // The style argument is 2048 + 2048 + 512 = 4608.
            messageBox = new MessageBox(dialogText, x, 23, width, totalHeight, 2, 2, 2, 2048 + 2048 + 512, font);
            // Clearing the text means further calls do nothing until new text is set.
            dialogText = null;
            MineCanvas.redrawBoard = ACTIVE;
        }
    }

    /**
     * Advances the whole game by one frame and draws it. Every drawing branch calls super.paint
     * before returning.
     */
    public final void paint(Graphics graphics) {
        if (exitPromptShown) {
            // On IOException logoImage stays null and loading is retried on the next paint.
            if (logoImage == null) {
                try {
                    logoImage = Image.createImage("/logo/last.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            // creditLines[0] is skipped. Line n is drawn 20(n-1) pixels below a quarter of the
            // height.
            for (int line = 1; line < creditLines.length; line++) {
                graphics.setColor(16777215);
                graphics.drawString(creditLines[line], screenWidth >> 1, (screenHeight >> 2) + (line - 1) * 20, Graphics.TOP | Graphics.HCENTER);
            }
            graphics.drawString(yesLabel, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString(noLabel, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        if (promoShown) {
            drawSplash(graphics);
            return;
        }
        // A paint with no new frameCount does nothing. The exit and splash screens above are
        // exempt and are drawn on every call.
        if (frameCount == lastFrameCount) {
            return;
        }
        lastFrameCount = frameCount;
        // The offsets are recomputed when the canvas size changes or when resetFlag forces it.
        // Width is always centred, which goes negative on a narrower canvas. A shorter canvas
        // aligns the bottom edges instead: a 300-pixel canvas gives offsetY = -20, so the top 20
        // rows are cut off. A 360-pixel canvas gives offsetY = 20.
        if (canvasWidth != getWidth() || canvasHeight != getHeight() || resetFlag == ACTIVE) {
            resetFlag = 0;
            canvasWidth = getWidth();
            canvasHeight = getHeight();
            offsetX = (canvasWidth - screenWidth) / 2;
            if (canvasHeight < screenHeight) {
                offsetY = canvasHeight - screenHeight;
            } else {
                offsetY = (canvasHeight - screenHeight) / 2;
            }
        }
        // In this state only the box is drawn. The blink timer and game updates are skipped.
        if (landscape == ACTIVE) {
            screenGraphics.setColor(17561);
            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
            messageBox.draw(screenGraphics);
            super.paint(graphics);
            return;
        }
        animTimer++;
        // blinkState flips every fifth painted frame.
        if (animTimer == 5) {
            animTimer = 0;
            blinkState = blinkState == ACTIVE ? 0 : ACTIVE;
        }
        if (!paused) {
            // auto cursor
            if (revealX != -1 && revealY != -1) {
                // A pending reveal is consumed once and then cleared with -1.
                revealCell(revealX, revealY);
                revealX = -1;
                revealY = -1;
            }

            // queued cell animations
            if (reveals.size() != 0) {
                int batch = ((int[]) reveals.elementAt(0))[2];
                boolean firstIsDone = ((int[]) reveals.elementAt(0))[3] == 0;
                int index = 0;
                // Entries are int[]{col, row, batch, stage} and are expected in non-decreasing
                // batch order. An entry at stage 1 is opened and moved to stage 0. An entry at
                // stage 0 is finished and removed. A later batch starts only once the first entry
                // of the queue has already reached stage 0, so each frame moves the animation
                // forward by at most one batch. For example, with batches 0,0,1: frame one opens
                // both batch-0 cells; frame two removes them and opens the batch-1 cell; frame
                // three removes it.
                while (reveals.size() != 0 && index < reveals.size()) {
                    int[] entry = (int[]) reveals.elementAt(index);
                    if (entry[2] > batch) {
                        if (!firstIsDone) {
                            break;
                        }
                        firstIsDone = false;
                        batch = entry[2];
                    }
                    int col = entry[0];
                    int row = entry[1];
                    if (entry[3] == 0) {
                        // cellFlags uses grid coordinates, while cellLayers uses board
                        // coordinates, which are the grid coordinates plus
                        // gridOffsetX/gridOffsetY.
                        cellLayers[0][col + gridOffsetX][row + gridOffsetY] = (byte) (8 + firstTileIds[tileIndex]);
                        // Removing shifts the next entry into this index, so index is deliberately
                        // not advanced on this path.
                        reveals.removeElementAt(index);
                        if (reveals.size() == 0) {
                            // multiReveal is cleared only when a removal empties the queue, not when the
                            // queue is merely stalled waiting on a later batch.
                            multiReveal = 0;
                        }
                        continue;
                    }
                    if (entry[3] == 1) {
                        // Opening a cell drops its 0x20 or 0x40 mark and keeps the matching flagCounts
                        // counter in step. flagCounts[1] is only kept for modes 2 and 3.
                        if (isFlagSet(cellFlags[col][row], 32)) {
                            cellFlags[col][row] &= ~0x20;
                            flagCounts[0]--;
                        } else if (isFlagSet(cellFlags[col][row], 64)) {
                            cellFlags[col][row] &= ~0x40;
                            if (gameMode == 2 || gameMode == 3) {
                                flagCounts[1]--;
                            }
                        }
                        cellLayers[activeLayer][col + gridOffsetX][row + gridOffsetY] = -1;
                        cellLayers[0][col + gridOffsetX][row + gridOffsetY] = (byte) (17 + firstTileIds[tileIndex]);
                        // The low four bits of a cell's flags hold its count. A count of 0 gets
                        // the -2 overlay; otherwise the overlay is count-1 shifted by the ghost id
                        // of the current tile set.
                        int count = cellFlags[col][row] & 0xf;
                        if (count > 0) {
                            cellLayers[activeLayer][col + gridOffsetX][row + gridOffsetY] = (byte) (count - 1 + firstTileIds[tileIndex]);
                        } else {
                            cellLayers[activeLayer][col + gridOffsetX][row + gridOffsetY] = -2;
                        }
                        entry[3] = 0;
                        reveals.setElementAt(entry, index);
                        index++;
                    }
                }
            }

            // scripted steps
            if (loading == 0 && inTutorial == ACTIVE && messageBox == null && bonusActive == 0 && detectorState == 4
                    && reveals.size() == 0 && skipPrompt == 0) {
                // scriptState 1 means the current step list has run and the script waits for its
                // queued keys to drain. hintTextId -2 and below end the script, free its data and
                // save the settings. -3 and -4 leave early without advancing.
                if (scriptState == 1 && (expectedKeys == null || expectedKeys.size() == 0)) {
                    if (hintTextId <= -2) {
                        tutorialImage = null;
                        for (int i = 0; i < scriptSteps.length; i++) {
                            scriptParams[i] = null;
                            scriptSteps[i] = null;
                        }
                        scriptParams = null;
                        scriptSteps = null;
                        expectedKeys = null;
                        // tutorialPending holds one entry per gameMode. It is cleared before the record
                        // is written so the saved copy includes the change.
                        tutorialPending[gameMode] = 0;
                        GameUtil.openStore("MS_Settings");
                        // The record is the fields concatenated with empty separators, in this
                        // order: quickMoves, vibration, language, tutorialPending[0..3],
                        // keyLayout, then the menu's effect and music flags.
                        GameUtil.writeString("" + quickMoves + vibration + menu.language + tutorialPending[0] + tutorialPending[1]
                                + tutorialPending[2] + tutorialPending[3] + keyLayout + GameSettings.soundEnabled + GameSettings.musicMode);
                        GameUtil.closeStore();
                        System.gc();
                    }
                    if (hintTextId == -2) {
                        inTutorial = 0;
                    } else {
                        if (hintTextId == -3) {
                            inTutorial = 0;
                            startFadeOut();
                            openCareer(gameMode, false, difficulty);
                            return;
                        }
                        if (hintTextId == -4) {
                            startFadeOut();
                            releaseBoardImages();
                            if (itemIcons != null) {
                                itemIcons = null;
                            }
                            endRound();
                            releaseCaches();
                            return;
                        }
                    }
                    // After advancing, scriptState is 0, so the next step list runs in this same
                    // frame, unless the script has ended and freed its lists.
                    clearKeys();
                    lastKeyPressed = 0;
                    heldKeys = 0;
                    scriptState = 0;
                    scriptStep++;
                }
                if (scriptState == 0 && scriptSteps != null) {
                    // Each step is a token. A token longer than one character is parsed as a
                    // string id and shown as a dialog; a non-numeric one throws
                    // NumberFormatException. Single letters read their arguments from the
                    // following tokens. Unknown letters are ignored.
                    Vector steps = scriptSteps[scriptStep];
                    for (int step = 0; step < steps.size(); step++) {
                        String command = (String) steps.elementAt(step);
                        if (command.length() > 1) {
                            dialogText = GameUtil.getText(Integer.parseInt(command));
                            showDialog();
                        } else if (command.equals("I")) {
                            step++;
                            tutorialImage = GameUtil.loadImage(resourcePath + steps.elementAt(step) + ".png");
                        } else if (command.equals("G")) {
                            step++;
                            coins = Integer.parseInt((String) steps.elementAt(step));
                        } else if (command.equals("L")) {
                            step++;
                            // Script coordinates are grid coordinates. The grid offset is added
                            // here to address the board.
                            int col = Integer.parseInt((String) steps.elementAt(step)) + gridOffsetX;
                            step++;
                            flagCell(col, Integer.parseInt((String) steps.elementAt(step)) + gridOffsetY);
                        } else if (command.equals("P")) {
                            step++;
                            cursorCell[0] = Integer.parseInt((String) steps.elementAt(step)) + gridOffsetX;
                            step++;
                            cursorCell[1] = Integer.parseInt((String) steps.elementAt(step)) + gridOffsetY;
                            updateViewport(cursorCell[0], cursorCell[1]);
                        } else if (command.equals("S")) {
                            returnToShop();
                        } else if (command.equals("C")) {
                            // C puts the cursor on the board centre. For example, a 20x16 board
                            // gives (10, 8).
                            cursorCell[0] = boardWidth / 2;
                            cursorCell[1] = boardHeight / 2;
                            updateViewport(boardWidth / 2, boardHeight / 2);
                        } else if (command.equals("F")) {
                            // first cell with no flagged neighbours
                            l2:
                            for (int col = 0; col < gridWidth; col++) {
                                for (int row = 0; row < gridHeight; row++) {
                                    // The 3x3 scan includes the cell itself. That is harmless
                                    // here, because the cell is already known not to carry 0x10.
                                    // If no cell qualifies, the cursor stays where it was.
                                    if (!isFlagSet(cellFlags[col][row], 16) && !isFlagSet(cellFlags[col][row], 128)) {
                                        int neighbours = 0;
                                        for (int nx = col - 1; nx <= col + 1; nx++) {
                                            for (int ny = row - 1; ny <= row + 1; ny++) {
                                                if (nx >= 0 && nx < cellFlags.length && ny >= 0 && ny < cellFlags[0].length
                                                        && isFlagSet(cellFlags[nx][ny], 16)) {
                                                    neighbours++;
                                                }
                                            }
                                        }
                                        if (neighbours == 0) {
                                            cursorCell[0] = col + gridOffsetX;
                                            cursorCell[1] = row + gridOffsetY;
                                            updateViewport(cursorCell[0], cursorCell[1]);
                                            break l2;
                                        }
                                    }
                                }
                            }
                        } else if (command.equals("M")) {
                            l3:
                            for (int col = 0; col < gridWidth; col++) {
                                for (int row = 0; row < gridHeight; row++) {
                                    for (int nx = col - 1; nx <= col + 1; nx++) {
                                        for (int ny = row - 1; ny <= row + 1; ny++) {
                                            // M picks the first cell carrying 0x10 that has a 0x80
                                            // cell in its 3x3 block.
                                            if (nx >= 0 && nx < cellFlags.length && ny >= 0 && ny < cellFlags[0].length
                                                    && isFlagSet(cellFlags[col][row], 16) && isFlagSet(cellFlags[nx][ny], 128)) {
                                                cursorCell[0] = col + gridOffsetX;
                                                cursorCell[1] = row + gridOffsetY;
                                                updateViewport(cursorCell[0], cursorCell[1]);
                                                break l3;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Vector params = scriptParams[scriptStep];
                    // params[0] is the next hintTextId. params[1], when present, is a string whose
                    // characters become queued input. It is only read for hintTextId above -2.
                    hintTextId = Integer.parseInt((String) params.elementAt(0));
                    if (expectedKeys == null) {
                        expectedKeys = new Vector();
                    }
                    expectedKeys.removeAllElements();
                    if (hintTextId > -2 && params.size() > 1) {
                        String keys = (String) params.elementAt(1);
                        for (int i = 0; i < keys.length(); i++) {
                            expectedKeys.addElement(new Character(keys.charAt(i)));
                        }
                    }
                    scriptState = 1;
                }
            }

            // fading
            if (fadeDirection == 2 || fadeDirection == 4) {
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                drawFade(screenGraphics);
                super.paint(graphics);
                if (dialogText != null) {
                    showDialog();
                }
                return;
            }

            if (gameThread != null && !gameThread.finished) {
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                if (messageBox == null) {
                    drawTypedText(screenGraphics, screenHeight - TextRenderer.lineHeight() - 2);
                }
                super.paint(graphics);
                return;
            }

            // load screen
            if (loading == ACTIVE && gameState != 3) {
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                byte mode = ACTIVE;
                int barY;
                if (mode == ACTIVE) {
                    // Subtraction binds tighter than >>, so this is (screenHeight - h) / 2. For
                    // example, h = 16 gives 152.
                    barY = screenHeight - TextRenderer.lineHeight() >> 1;
                } else {
                    barY = screenHeight - TextRenderer.lineHeight() - 2;
                }
                int lineHeight = TextRenderer.lineHeight();
                if (loadProgress > 0) {
                    // Multiplying before dividing keeps small percentages from truncating to 0.
                    // For example, 45% of 240 is 108.
                    short barWidth = (short) (loadProgress * screenWidth / 100);
                    screenGraphics.setColor(16750080);
                    screenGraphics.fillRect(0, barY, barWidth, lineHeight);
                    screenGraphics.setColor(-14472);
                    screenGraphics.drawLine(0, barY, barWidth - 1, barY);
                    screenGraphics.drawLine(0, barY + 1, barWidth - 1, barY + 1);
                    screenGraphics.setColor(-20159);
                    screenGraphics.drawLine(0, barY + 2, barWidth - 1, barY + 2);
                    screenGraphics.setColor(-9420288);
                    screenGraphics.drawLine(0, barY + lineHeight - 3, barWidth - 1, barY + lineHeight - 3);
                    screenGraphics.setColor(-13230080);
                    screenGraphics.drawLine(0, barY + lineHeight - 2, barWidth - 1, barY + lineHeight - 2);
                    screenGraphics.drawLine(0, barY + lineHeight - 1, barWidth - 1, barY + lineHeight - 1);
                }
                TextRenderer.drawString(screenGraphics, currentText, screenWidth - font.stringWidth(currentText) >> 1, barY);
                super.paint(graphics);
                return;
            }

            if (loading == ACTIVE && gameState == 3) {
                return;
            }

            // The settings screen releases caches and is built lazily the first time. lastKeyPressed
            // is zeroed every frame so no key carries over.
            if (gameState == 1) {
                if (menu == null) {
                    releaseCaches();
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    menu = new GameSettings(this, resourcePath, "int.png");
                }
                menu.drawScreen(screenGraphics, screenWidth, screenHeight);
                if (fadeDirection != 0) {
                    drawFade(screenGraphics);
                }
                lastKeyPressed = 0;
                super.paint(graphics);
                menu.update(heldKeys);
                return;
            }

            frameKeys = takeKeyBits();

            // start menu
            if (gameState == 2) {
                drawLevelSelect(screenGraphics);
                if (fadeDirection != 0) {
                    drawFade(screenGraphics);
                }
                super.paint(graphics);
                if (menuReady == ACTIVE && fadeDirection == 0) {
                    // In mode 2 a single level is counted as two, so the second pick has somewhere
                    // to go.
                    int levelCount = unlockedDetectors;
                    if (gameMode == 2 && levelCount == 1) {
                        levelCount++;
                    }
                    // Key checks in the menu use ==, so a press only matches when no other bit is
                    // set in frameKeys. This key backs out one focus level: 21 goes to 20, and 20
                    // goes back to 19 with the selection reset. From 19 or 22 it returns to the
                    // settings screen.
                    if (continuing == 0 && frameKeys == 1024) {
                        if (menuFocus != 19 && menuFocus != 22) {
                            if (menuFocus == 20) {
                                levelBarTargetWidth = -20;
                                levelsShown = 0;
                                selectedLevel = -1;
                                pickingSecond = 0;
                                secondPick = -1;
                                tool = -1;
                                menuFocus = 19;
                            } else if (menuFocus == 21) {
                                optionPanelTargetWidth = 0;
                                menuFocus = 20;
                            }
                            menuReady = 0;
                        } else {
                            menu.showMenu("int.png", null, -1, -1, 0);
                            if (gameMode == 0) {
                                menu.showMenu(resourcePath, null, 4, 3);
                            } else if (gameMode != 1 && gameMode != 3) {
                                menu.showMenu(resourcePath, null, 3, 0);
                            } else {
                                menu.showMenu(resourcePath, null, 5, 3);
                            }
                            gameMode = -1;
                            gameState = 1;
                        }
                        clearKeys();
                        return;
                    }
                    switch (menuFocus) {
                        case 19:
                            if (continuing == 0) {
                                if (frameKeys == 32 && pickingSecond == 0 && firstPick < levelCount - 1) {
                                    firstPick++;
                                    loadDetector(firstPick);
                                    detectorSprite.setFrameSequence(frameTable[firstPick][1][0]);
                                    detectorSprite.tick = 0;
                                    initialTile = 0;
                                    return;
                                }
                                if (frameKeys == 4 && pickingSecond == 0 && firstPick > 0) {
                                    firstPick--;
                                    loadDetector(firstPick);
                                    detectorSprite.setFrameSequence(frameTable[firstPick][1][0]);
                                    detectorSprite.tick = 0;
                                    initialTile = 0;
                                    return;
                                }
                                // In the second pick, the index skips over firstPick. With firstPick
                                // 1 and secondPick 0, moving right gives 2 if that exists;
                                // otherwise nothing changes.
                                if (frameKeys == 32 && pickingSecond == ACTIVE && secondPick < levelCount - 1) {
                                    if (secondPick + 1 != firstPick) {
                                        secondPick++;
                                        return;
                                    }
                                    if (secondPick + 1 == firstPick && firstPick + 1 < levelCount) {
                                        secondPick += 2;
                                        return;
                                    }
                                    break;
                                }
                                if (frameKeys == 4 && pickingSecond == ACTIVE && secondPick > 0) {
                                    if (secondPick - 1 != firstPick) {
                                        secondPick--;
                                        return;
                                    }
                                    if (secondPick - 1 == firstPick && firstPick - 1 >= 0) {
                                        secondPick -= 2;
                                        return;
                                    }
                                    break;
                                }
                                if (frameKeys != 256 && frameKeys != 512) {
                                    break;
                                }
                                int buttonX;
                                if (pickingSecond == 0) {
                                    // Buttons sit 25 pixels apart with the defaults: 2 + i * (28 -
                                    // 7 + 4). Index 2 lands at x = 52.
                                    buttonX = margin + firstPick * (itemHeight - borderWidth + (margin << 1));
                                } else {
                                    buttonX = margin + secondPick * (itemHeight - borderWidth + (margin << 1));
                                }
                                int buttonY = menuTop + margin + 1;
                                if (gameMode == 0) {
                                    buttonY = screenHeight - barHeight - 30 + margin + 1;
                                }
                                drawSlotHighlight(screenGraphics, buttonX + offsetX, buttonY + offsetY, itemHeight, itemBoxHeight, borderWidth);
                                if (gameMode == 0) {
                                    startFadeOut();
                                    afterFade = ACTIVE;
                                    pickingSecond = ACTIVE;
                                    menuReady = 0;
                                    tool = firstPick;
                                    return;
                                }
                                // This reduces to mode 2 with the second pick not yet active. It
                                // starts the second pick on the first index other than firstPick: 1
                                // if firstPick is 0, otherwise 0.
                                if (gameMode == 2 && (gameMode != 2 || pickingSecond != ACTIVE)) {
                                    pickingSecond = ACTIVE;
                                    secondPick = 0;
                                    if (firstPick == secondPick && secondPick < 2) {
                                        secondPick++;
                                        return;
                                    }
                                    if (firstPick == secondPick && secondPick > 0) {
                                        secondPick--;
                                    }
                                    return;
                                }
                                menuReady = 0;
                                menuFocus = 20;
                                return;
                            }
                            firstPick = tool;
                            menuReady = 0;
                            menuFocus = 20;
                            return;
                        case 20: {
                            if (gameMode == 0) {
                                selectedDifficulty = difficulty;
                                menuReady = 0;
                                stepTime = System.currentTimeMillis();
                                menuFocus = 21;
                                return;
                            }
                            if (frameKeys == 32 && selectedLevel < unlockedLevels - 1) {
                                selectedLevel++;
                                return;
                            }
                            if (frameKeys == 4 && selectedLevel > 0) {
                                selectedLevel--;
                                return;
                            }
                            if (frameKeys != 256 && frameKeys != 512) {
                                break;
                            }
                            int buttonX = margin + selectedLevel * (itemHeight - borderWidth + (margin << 1));
                            int buttonY = levelBarY + margin + 1;
                            drawSlotHighlight(screenGraphics, buttonX + offsetX, buttonY + offsetY, itemHeight, itemBoxHeight, borderWidth);
                            menuReady = 0;
                            menuFocus = 21;
                            return;
                        }
                        case 21: {
                            if (gameMode == 0) {
                                // Mode 0 has no choice at this step. It advances by itself 4000 ms
                                // after stepTime was set on entering focus 21.
                                if (System.currentTimeMillis() - stepTime >= 4000L) {
                                    menuFocus = 22;
                                    return;
                                }
                                break;
                            }
                            // The row index stays within 0..2.
                            if (frameKeys == 64 && selectedDifficulty < 2) {
                                selectedDifficulty++;
                            } else if (frameKeys == 2 && selectedDifficulty > 0) {
                                selectedDifficulty--;
                            }
                            if (frameKeys != 256 && frameKeys != 512) {
                                break;
                            }
                            screenGraphics.setColor(16777215);
                            screenGraphics.fillRoundRect(optionPanelX, optionPanelY, screenWidth, optionPanelHeight, 4, 4);
                            int arrowX = optionPanelX + margin;
                            int arrowY = optionPanelY + (margin << 1);
                            // An odd text height moves the marker down one pixel so it stays
                            // vertically centred on the row.
                            if (TextRenderer.lineHeight() % 2 != 0) {
                                arrowY++;
                            }
                            // Each row is padding + text height tall, so row 2 with padding 2 and
                            // h = 16 is 36 pixels below row 0.
                            int lineY = arrowY + selectedDifficulty * (margin + TextRenderer.lineHeight());
                            screenGraphics.fillTriangle(arrowX, lineY + margin, arrowX + (margin << 1) + 1,
                                    lineY + TextRenderer.lineHeight() / 2, arrowX,
                                    lineY + TextRenderer.lineHeight() - margin);
                            menuFocus = 22;
                            break;
                        }
                        default:
                            break;
                    }
                }
                return;
            }

            if (gameState == 3) {
                handleShopInput();
                drawShopScreen(screenGraphics);
                if (fadeDirection == 1) {
                    drawFade(screenGraphics);
                }
                super.paint(graphics);
                return;
            }

            // && binds tighter than ||. The screen is cleared when idle with no box open, or when
            // the script is busy in state 4 or has no box open.
            if (inTutorial == 0 && messageBox == null || inTutorial == ACTIVE && (gameState == 4 || messageBox == null)) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
            }

            if (inTutorial == ACTIVE && scriptState == 1 && skipPrompt == ACTIVE) {
                screenGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
                drawIsometric(screenGraphics);
                drawParticles(screenGraphics);
                String text = GameUtil.getText(181);
                int promptY = screenHeight - TextRenderer.lineHeight() >> 1;
                TextRenderer.drawString(screenGraphics, text, screenWidth - font.stringWidth(text) >> 1, promptY);
                drawHud(screenGraphics);
                super.paint(graphics);
                updateTutorial();
                return;
            }

            if (dialogText != null) {
                showDialog();
            }

            if (messageBox != null) {
                // redrawBoard forces one full redraw of the board under the box. It is then cleared so
                // later frames only redraw the box.
                if (redrawBoard == ACTIVE) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawIsometric(screenGraphics);
                    drawHud(screenGraphics);
                    if (fadeDirection != 0) {
                        // This keeps countdown below the last fade index while the box is open.
                        if (fadeStep == fadeBuffer.length - 1) {
                            fadeStep--;
                        }
                        drawFade(screenGraphics);
                    }
                    redrawBoard = 0;
                }
                // A true result from draw ends the box. It is closed, dropped, and the input state
                // is reset.
                if (!messageBox.draw(screenGraphics)) {
                    messageBox.handleKey(frameKeys);
                    super.paint(graphics);
                    return;
                }
                dialogText = null;
                if (messageBox != null) {
                    messageBox.close();
                }
                messageBox = null;
                clearKeys();
                lastKeyPressed = 0;
                heldKeys = 0;
                return;
            }

            // This reads as (no box and no banner) or skipPrompt active.
            if (messageBox == null && resultsShown == 0 || skipPrompt == ACTIVE) {
                if (inTutorial == ACTIVE) {
                    updateTutorial();
                } else if (isometric == ACTIVE) {
                    handleTurn();
                }
            }

            if (roundCleared == ACTIVE || gameOver == ACTIVE) {
                if (gameOver == ACTIVE) {
                    // These checks use a bit test rather than ==, so they still fire with other
                    // keys held. afterFade records which action runs once the fade-out ends: 1 ends
                    // the round, 2 resumes.
                    if ((frameKeys & 0x400) != 0 && !isFading()) {
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        startFadeOut();
                        afterFade = ACTIVE;
                    } else if ((frameKeys & 0x200) != 0 && !isFading()) {
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        startFadeOut();
                        afterFade = 2;
                    }
                } else if ((frameKeys & 0x100) != 0 && !isFading()) {
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    startFadeOut();
                    afterFade = ACTIVE;
                }
                if (afterFade == ACTIVE && !isFadingOut()) {
                    afterFade = 0;
                    endRound();
                } else if (afterFade == 2 && !isFadingOut()) {
                    afterFade = 0;
                    retryLevel(ACTIVE);
                    return;
                }
            }

            if (gameMode == 0 && resultsShown == ACTIVE) {
                drawResults(screenGraphics);
            } else if (isometric == ACTIVE) {
                screenGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
                drawIsometric(screenGraphics);
                drawParticles(screenGraphics);
                drawHud(screenGraphics);
            } else {
                screenGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
                drawClassic(screenGraphics);
                drawHud(screenGraphics);
            }

            // text messages
            if (dialogText != null && resultsShown == 0 && messageBox == null) {
                // The box is four text lines tall. With h = 16 that is 4 * 19 = 76 pixels. It is
                // 215 pixels wide and starts at x = 12, with integer rounding. It is drawn from
                // the next frame on.
                int boxWidth = screenWidth - 25;
                int boxHeight;
                if (font != null) {
                    boxHeight = 4 * (TextRenderer.lineHeight() + 3);
                } else {
                    boxHeight = 4 * (systemFont.getHeight() + 3);
                }
                int boxLeft = (screenWidth - boxWidth) / 2;
                messageBox = new MessageBox(dialogText, boxLeft, 23, boxWidth, boxHeight, 2, 2, 2, 4608, font);
            }

            if (messageBox == null) {
                if (messageStart != -1L && messageText != null) {
                    // The default duration is 1500 ms. Any duration below -1 removes the time
                    // limit.
                    if (System.currentTimeMillis() - messageStart >= messageDuration && messageDuration >= -1) {
                        messageText = null;
                        messageStart = -1L;
                    } else {
                        if (messageText.indexOf("|") == -1) {
                            if (messageFont != null) {
                                screenGraphics.setColor(16711680);
                                screenGraphics.drawString(messageText, messageX, messageY, 0);
                            } else {
                                screenGraphics.setFont(systemFont);
                                if (blinkState == ACTIVE) {
                                    screenGraphics.setColor(0);
                                } else {
                                    screenGraphics.setColor(-1);
                                }
                                screenGraphics.drawString(messageText, messageX, messageY, 0);
                            }
                        } else if (messageFont != null) {
                            // Only the first "|" splits the message. The two lines are centred
                            // horizontally and placed around messageY vertically.
                            int top = messageY - (TextRenderer.lineHeight() >> 1);
                            String first = messageText.substring(0, messageText.indexOf("|"));
                            TextRenderer.drawString(screenGraphics, first, screenWidth - messageFont.stringWidth(first) >> 1, top);
                            String second = messageText.substring(messageText.indexOf("|") + 1);
                            TextRenderer.drawString(screenGraphics, second, screenWidth - messageFont.stringWidth(second) >> 1,
                                    top + TextRenderer.lineHeight());
                        } else {
                            int top = messageY - (systemFont.getHeight() >> 1);
                            String first = messageText.substring(0, messageText.indexOf("|"));
                            screenGraphics.setFont(systemFont);
                            if (blinkState == ACTIVE) {
                                screenGraphics.setColor(0);
                            } else {
                                screenGraphics.setColor(-1);
                            }
                            screenGraphics.drawString(first, screenWidth - systemFont.stringWidth(first) >> 1, top, 0);
                            String second = messageText.substring(messageText.indexOf("|") + 1);
                            screenGraphics.drawString(second, screenWidth - systemFont.stringWidth(second) >> 1, top + systemFont.getHeight(), 0);
                        }
                        // With messageStyle 50001, the text moves vertically by messageStep each
                        // frame. With 50002, it moves horizontally and is dropped once messageX
                        // falls below messageDuration.
                        if (messageStyle == 50001) {
                            messageY += messageStep;
                        } else if (messageStyle == 50002 && (messageX += messageStep) < messageDuration) {
                            messageText = null;
                        }
                    }
                } else {
                    messageText = null;
                }
            }

            if (fadeDirection == 1 || fadeDirection == 3) {
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                if (countdown != -1 && fadeBuffer != null) {
                    // While the countdown runs, the fade step is held at fadeBuffer.length - 2
                    // every frame.
                    fadeStep = (byte) (fadeBuffer.length - 2);
                }
                drawFade(screenGraphics);
                if (countdown != -1) {
                    // countdown is -1 when off. 4 starts it: it becomes 3 and the clock starts.
                    if (countdown == 4) {
                        countdown = 3;
                        stepTime = System.currentTimeMillis();
                    }
                    if (countdown > 0) {
                        long now = System.currentTimeMillis();
                        TextRenderer digitFont = null;
                        // Each digit lasts one second and grows as the second passes: nothing
                        // under 120 ms, fontMedium from 120 ms, font from 180 ms, fontLarge from
                        // 240 ms. The frame that decrements the digit draws no digit.
                        if (now - stepTime >= 1000L) {
                            stepTime = now;
                            countdown--;
                        } else if (now - stepTime >= 240L) {
                            digitFont = fontLarge;
                        } else if (now - stepTime >= 180L) {
                            digitFont = font;
                        } else if (now - stepTime >= 120L) {
                            digitFont = fontMedium;
                        }
                        if (digitFont != null) {
                            TextRenderer.drawString(screenGraphics, "" + countdown,
                                    screenWidth - digitFont.stringWidth("" + countdown) >> 1,
                                    screenHeight - TextRenderer.lineHeight() >> 1);
                        }
                    } else if (countdown == 0) {
                        long now = System.currentTimeMillis();
                        TextRenderer goFont = fontLarge;
                        // The final text stays for 1500 ms and switches font every 250 ms, font in
                        // even quarters and fontLarge in odd ones. After that countdown becomes
                        // -1 and the countdown stops.
                        if (now - stepTime >= 1500L) {
                            countdown--;
                        } else if ((now - stepTime) / 250L % 2L == 0L) {
                            goFont = font;
                        }
                        TextRenderer.drawString(screenGraphics, GameUtil.getText(165),
                                screenWidth - goFont.stringWidth(GameUtil.getText(165)) >> 1, screenHeight - TextRenderer.lineHeight() >> 1);
                    }
                }
            }

            // Pausing is only taken when no fade, script, banner, action or dialog is in progress.
            if ((frameKeys & 0x400) != 0 && fadeDirection == 0 && inTutorial == 0 && resultsShown == 0 && selectedItem == 0 && bombAiming == 0) {
                setPaused(true);
            }
            super.paint(graphics);
        }
    }

	public static void releaseSound() {
		if (soundPlayer != null) {
			SoundPlayer.shutdown();
			soundPlayer.close();
			soundPlayer = null;
		}
	}

	/**
	 * Repaints the whole canvas and waits for the paint to finish before counting the frame.
	 */
	public final void flushGraphics() {
		repaint(0, 0, getWidth(), getHeight());
		serviceRepaints();
		frameCount++;
	}

	public final void run() {
		GameSettings.load();
		while (running) {
			// Only the thread stored in loopThread renders, so a replaced thread stops drawing.
			if (!paused && Thread.currentThread() == loopThread) {
				frameStart = System.currentTimeMillis();
				flushGraphics();
				// Busy-waits with yield until frameDelay ms have passed: 66 ms gives about 15
				// frames per second.
				while (System.currentTimeMillis() - frameStart < frameDelay) {
					Thread.yield();
				}
				if (soundRequested) {
					// The sound player is created on the game thread once a request is seen, then
					// the request is cleared.
					soundPlayer = new SoundPlayer(rootPath + "snd/", this);
					SoundPlayer.configure(GameSettings.musicMode == 1, GameSettings.soundEnabled == 1);
					soundRequested = false;
				}
			}
		}
		// After the loop ends, resources are released before the MIDlet is destroyed.
		loopThread = null;
		JAmain.collectGarbage();
		midlet.notifyDestroyed();
	}

	/**
	 * Flags or reveals a cell. actionType 1 stores a pending action, 2 carries it out, 0 acts at once.
	 */
	private boolean handleCellAction(int col, int row, boolean flag, int actionType) {
		this.flagAction = flag;
		if (cellFlags == null) {
			return false;
		}
		// Revealing an already revealed cell does nothing, unless the action replays a stored one
		// (actionType 2).
		if (!flag && actionType != 2 && isFlagSet(cellFlags[col - gridOffsetX][row - gridOffsetY], 128)
				&& (cellFlags[col - gridOffsetX][row - gridOffsetY] & 0xf) >= 0) {
			return false;
		}
		// Mode 1 only records the target and returns. A flag request is accepted only on a hidden
		// tile, or on a flag tile that this side may change.
		if (actionType == 1) {
			if (flag && cellLayers[0][col][row] != 11 + firstTileIds[tileIndex]
					&& (gameMode > 1 || cellLayers[activeLayer][col][row] != 12 + firstTileIds[tileIndex])
					&& (gameMode > 1 || cellLayers[activeLayer][col][row] != 16 + firstTileIds[tileIndex])) {
				if (gameMode <= 1 || cellLayers[activeLayer][col][row] != 12 + activeSide + firstTileIds[tileIndex]) {
					return false;
				}
				keepTurn = ACTIVE;
			}
			hasPending = true;
			tickTimer(2);
			this.pendingCol = col;
			this.pendingRow = row;
			pendingFlagMode = flag;
			return true;
		}
		// A replay ignores the passed coordinates and uses the stored ones. Without a stored
		// action it returns false.
		if (actionType == 2) {
			if (!hasPending) {
				return false;
			}
			tickTimer(2);
			col = this.pendingCol;
			row = this.pendingRow;
			flag = pendingFlagMode;
			hasPending = false;
		}
		if (flag) {
			if (cellLayers[0][col][row] == 11 + firstTileIds[tileIndex]) {
				if (bombAiming == 0 && GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0) {
					soundPlayer.play(2);
				}
				// Both sides together may place at most mineCount flags.
				if (flagCounts[0] + flagCounts[1] >= mineCount) {
					return false;
				}
				flagCounts[activeSide]++;
				cellLayers[0][col][row] = (byte) (17 + firstTileIds[tileIndex]);
				cellLayers[activeLayer][col][row] = (byte) (12 + activeSide + firstTileIds[tileIndex]);
				if (activeSide == 0) {
					cellFlags[col - gridOffsetX][row - gridOffsetY] |= 0x20;
				} else {
					cellFlags[col - gridOffsetX][row - gridOffsetY] |= 0x40;
				}
				return true;
			}
			// In modes 0 and 1, repeated flag actions cycle hidden (11), then flagged (12), then
			// 16, then hidden again. The flag count drops on the 12 to 16 step.
			if (gameMode <= 1 && cellLayers[activeLayer][col][row] == 12 + firstTileIds[tileIndex]) {
				if (bombAiming == 0 && GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0) {
					soundPlayer.play(2);
				}
				flagCounts[activeSide]--;
				cellLayers[activeLayer][col][row] = (byte) (16 + firstTileIds[tileIndex]);
				cellFlags[col - gridOffsetX][row - gridOffsetY] &= ~0x20;
				cellFlags[col - gridOffsetX][row - gridOffsetY] |= 0x40;
				return true;
			}
			if (gameMode <= 1 && cellLayers[activeLayer][col][row] == 16 + firstTileIds[tileIndex]) {
				cellLayers[activeLayer][col][row] = -1;
				cellLayers[0][col][row] = (byte) (11 + firstTileIds[tileIndex]);
				if (activeSide == 0) {
					cellFlags[col - gridOffsetX][row - gridOffsetY] &= ~0x20;
				} else {
					cellFlags[col - gridOffsetX][row - gridOffsetY] &= ~0x40;
				}
				if (gameMode != 3 || gameMode != 2) {
					cellFlags[col - gridOffsetX][row - gridOffsetY] &= ~0x20;
					cellFlags[col - gridOffsetX][row - gridOffsetY] &= ~0x40;
				}
				return true;
			}
			// In modes above 1, a side can remove only its own flag (12 + activeSide).
			if (gameMode > 1 && cellLayers[activeLayer][col][row] == 12 + activeSide + firstTileIds[tileIndex]) {
				if (bombAiming == 0 && GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0) {
					soundPlayer.play(2);
				}
				flagCounts[activeSide]--;
				cellLayers[0][col][row] = (byte) (11 + firstTileIds[tileIndex]);
				cellLayers[activeLayer][col][row] = -1;
				if (activeSide == 0) {
					cellFlags[col - gridOffsetX][row - gridOffsetY] &= ~0x20;
				} else {
					cellFlags[col - gridOffsetX][row - gridOffsetY] &= ~0x40;
				}
				keepTurn = ACTIVE;
				return true;
			}
			return false;
		}
		if (isFlagSet(cellFlags[col - gridOffsetX][row - gridOffsetY], 16)) {
			// Hitting a mine after the first reveal either uses up items[1] in mode 0 or starts
			// the explosion sequence.
			if (revealedCount != 0) {
				if (gameMode == 0 && itemCounts[1] > 0) {
					itemCounts[1]--;
					flagCell(col, row);
					revealX = -1;
					revealY = -1;
					showMessage(GameUtil.getText(83), -1, 3000, font, 50001);
					return true;
				}
				hitCol = col;
				hitRow = row;
				mineHit = true;
				selectedItem = 0;
				toolbarCollapsed = 0;
				toolbarShown = 0;
				return true;
			}
			// The first revealed cell is never a mine: move the mine to a random free cell
			int skip = Math.abs(MineCanvas.random.nextInt() % (gridWidth * gridHeight - mineCount));
			relocate: for (int x = 0; x < gridWidth; x++) {
				for (int y = 0; y < gridHeight; y++) {
					if (!isFlagSet(cellFlags[x][y], 16)) {
						skip--;
					}
					// skip only goes negative right after a decrement, which happens only on a
					// non-mine cell, so the mine always lands on a cell that had none.
					if (skip < 0) {
						cellFlags[col - gridOffsetX][row - gridOffsetY] &= ~0x10;
						cellFlags[x][y] |= 0x10;
						break relocate;
					}
				}
			}
		}
		// The 3x3 scan includes the centre cell, but by now the centre holds no mine, so count is
		// neighbours only (0..8). That fits the low nibble.
		int count = 0;
		for (int x = col - 1 - gridOffsetX; x <= col + 1 - gridOffsetX; x++) {
			for (int y = row - 1 - gridOffsetY; y <= row + 1 - gridOffsetY; y++) {
				if (x >= 0 && x < cellFlags.length && y >= 0 && y < cellFlags[0].length && isFlagSet(cellFlags[x][y], 16)) {
					count++;
				}
			}
		}
		openedCount++;
		cellFlags[col - gridOffsetX][row - gridOffsetY] = withLowNibble(cellFlags[col - gridOffsetX][row - gridOffsetY], count);
		// The revealed bit must be set before the flood fill below. The recursion skips revealed
		// cells, and without this it would loop between neighbours forever.
		cellFlags[col - gridOffsetX][row - gridOffsetY] |= 0x80;
		revealedCount++;
		if (count == 0) {
			// No neighbouring mines: open the surrounding cells as well
			for (int x = col - 1 - gridOffsetX; x <= col + 1 - gridOffsetX; x++) {
				for (int y = row - 1 - gridOffsetY; y <= row + 1 - gridOffsetY; y++) {
					if (x >= 0 && x < cellFlags.length && y >= 0 && y < cellFlags[0].length && !isFlagSet(cellFlags[x][y], 16)
							&& !isFlagSet(cellFlags[x][y], 128)) {
						// Queued entry: field x, field y, integer distance from revealX/revealY,
						// and 1. A cell 3 across and 4 down from the cursor gets distance 5.
						reveals.addElement(new int[]{x, y,
								GameUtil.isqrt((x - revealX) * (x - revealX) + (y - revealY) * (y - revealY)), 1});
						// Recursive flood fill. The call depth can grow with the size of the empty
						// region.
						handleCellAction(x + gridOffsetX, y + gridOffsetY, false, 0);
					}
				}
			}
		}
		return true;
	}

	private boolean handleCell(int col, int row, boolean flag) {
		if (!flag && (isFlagSet(cellFlags[col - gridOffsetX][row - gridOffsetY], 32)
				|| isFlagSet(cellFlags[col - gridOffsetX][row - gridOffsetY], 64))) {
			return false;
		}
		// Refuses a new flag once all mineCount flags are placed. Changing an existing flag is
		// still allowed.
		if (flag && flagCounts[0] + flagCounts[1] == mineCount && !isFlagSet(cellFlags[col - gridOffsetX][row - gridOffsetY], 32)
				&& !isFlagSet(cellFlags[col - gridOffsetX][row - gridOffsetY], 64)) {
			showMessage(GameUtil.getText(137), -1, 2000, font, 0);
			return false;
		}
		lastActionFlag = flag ? ACTIVE : 0;
		boolean handled;
		// In ACTIVE mode the action is only stored and a path is computed to it. Otherwise it runs
		// at once and the reveal queue is processed.
		if (isometric == ACTIVE) {
			handled = handleCellAction(col, row, flag, 1);
		} else {
			if (!flag) {
				revealX = col - gridOffsetX;
				revealY = row - gridOffsetY;
			}
			handled = handleCellAction(col, row, flag, 0);
			sortReveals();
		}
		if (handled && isometric == ACTIVE) {
			if (!flag) {
				buildPath(detectorCells[activeSide][0], detectorCells[activeSide][1], col, row, 0);
			} else {
				// A flag action's path ends one row above the target cell.
				buildPath(detectorCells[activeSide][0], detectorCells[activeSide][1], col, row - 1, ACTIVE);
			}
		}
		return handled;
	}

	private void loadMap(String fileName) {
		// Image references are dropped before unloading so the old level's images can be freed
		// first.
		if (tileSheets != null) {
			for (int i = 0; i < tileSheets.length; i++) {
				tileSheets[i] = null;
			}
		}
		tileSheets = null;
		releaseCaches();
		Vector animations = new Vector(3);
		Vector animSettingList = new Vector(3);
		int animIndex = 0;
		Vector sequence = null;
		try {
			InputStream stream = getClass().getResourceAsStream(resourcePath + fileName);
			int layerCount = stream.read();
			tileCount = stream.read();
			tileNames = new String[tileCount];
			firstTileIds = new int[tileCount];
			sheetFrames = new int[tileCount];
			sheetHeights = new int[tileCount];
			for (int t = 0; t < tileCount; t++) {
				byte[] nameBytes = new byte[stream.read()];
				stream.read(nameBytes);
				String name = new String(nameBytes);
				tileNames[t] = name;
				sheetFrames[t] = stream.read();
				firstTileIds[t] = stream.read();
				// Animation records: A = animation id, S = start delay, F = random first frame, R = repeat count, E = end
				int token = stream.read();
				// Each record is a frame byte followed by optional A, S, F and R parts, in that
				// order. Parts out of that order are not recognised.
				while (token != 'E') {
					int frame = token;
					if ((token = stream.read()) == 'A') {
						int id;
						// A new animation is started only for an id at or beyond the current
						// count, so ids must first appear in order 0, 1, 2 and so on.
						if ((id = stream.read()) >= animations.size()) {
							animIndex = id;
							sequence = new Vector();
							animations.addElement(sequence);
							animSettingList.addElement(new int[2]);
						}
						token = stream.read();
					}
					if (token == 'S') {
						int start;
						// 255 in the file means no start delay and is kept as -1.
						if ((start = stream.read()) == 255) {
							start = -1;
						}
						((int[]) animSettingList.elementAt(animIndex))[0] = start;
						token = stream.read();
					}
					if (token == 'F') {
						((int[]) animSettingList.elementAt(animIndex))[1] = stream.read();
						token = stream.read();
					}
					if (token == 'R') {
						int repeat = stream.read();
						for (int r = 0; r < repeat; r++) {
							// Frames are stored as absolute tile numbers, repeated R times. Offset
							// 20, frame 3 and R 2 add 23 and 23.
							sequence.addElement(new Integer(firstTileIds[t] + frame));
						}
						token = stream.read();
					}
				}
			}
			// Two bytes, low then high, combined with a factor of 255, not 256. Bytes 10 and 1
			// give 265.
			boardWidth = stream.read() + stream.read() * 255;
			boardHeight = stream.read() + stream.read() * 255;
			// Fixed-point 16.16 arithmetic. With max side 20 and cellWidth 40: (20<<16)/2*40 -
			// (40<<16)/2 = 24903680, and /65535 gives 380, that is 20*40/2 - 40/2. The int
			// overflows once max side * cellWidth passes 65536.
			originX = ((Math.max(boardWidth, boardHeight) << 16) / 2 * cellWidth - (cellWidth << 16) / 2) / 65535;
			// This byte is read and discarded so the layer data that follows stays aligned.
			stream.read();
			cellLayers = new byte[layerCount][boardWidth][boardHeight];
			for (int layer = 0; layer < layerCount; layer++) {
				for (int y = 0; y < boardHeight; y++) {
					for (int x = 0; x < boardWidth; x++) {
						// The file stores each layer row by row (y outer), while the array is
						// indexed [x][y].
						cellLayers[layer][x][y] = (byte) stream.read();
					}
				}
				// Five trailing bytes per layer are skipped to reach the next layer.
				stream.read();
				stream.read();
				stream.read();
				stream.read();
				stream.read();
			}
			stream.close();
			JAmain.collectGarbage();
		} catch (Exception e) {
			// Any read failure leaves a 1x1 single-layer map.
			cellLayers = new byte[1][1][1];
		}
		if (tileSheets == null) {
			tileSheets = new Image[tileCount];
			for (int t = 0; t < tileSheets.length; t++) {
				// If several names start with "tiles-num", the last one wins.
				if (tileNames[t].startsWith("tiles-num")) {
					tileIndex = t;
				}
				tileSheets[t] = GameUtil.loadImage(resourcePath + currentLevel + "/" + tileNames[t] + ".png");
				sheetHeights[t] = tileSheets[t].getHeight();
			}
		}
		animFrames = new int[animations.size()][1];
		animSettings = new int[animSettingList.size()][2];
		for (int a = 0; a < animFrames.length; a++) {
			animSettings[a][0] = ((int[]) animSettingList.elementAt(a))[0];
			animSettings[a][1] = ((int[]) animSettingList.elementAt(a))[1];
			animFrames[a] = new int[((Vector) animations.elementAt(a)).size()];
			for (int f = 0; f < animFrames[a].length; f++) {
				animFrames[a][f] = ((Integer) ((Vector) animations.elementAt(a)).elementAt(f)).intValue();
			}
		}
		// Each instance: animation, layer, x, y, current frame, remaining delay
		Vector instances = new Vector();
		for (int layer = 0; layer < 2; layer++) {
			for (int x = 0; x < boardWidth; x++) {
				for (int y = 0; y < boardHeight; y++) {
					byte tile = cellLayers[layer][x][y];
					for (int a = 0; a < animFrames.length; a++) {
						// A tile becomes an animation instance when it equals that animation's
						// first frame. One tile can start several instances.
						if (tile == animFrames[a][0]) {
							int[] instance = new int[6];
							instance[0] = a;
							instance[1] = layer;
							instance[2] = x;
							instance[3] = y;
							instance[4] = 0;
							if (animSettings[a][1] == 1) {
								instance[4] = Math.abs(random.nextInt() % animFrames[a].length);
							}
							if (animSettings[a][0] == -1) {
								instance[5] = -1;
							} else {
								// A random 0..19 is added to the start delay so equal tiles do not
								// animate in step.
								instance[5] = animSettings[a][0] + Math.abs(random.nextInt() % 20);
							}
							instances.addElement(instance);
						}
					}
				}
			}
		}
		tileAnimations = new int[instances.size()][6];
		for (int n = 0; n < tileAnimations.length; n++) {
			// The instances are copied into fixed arrays, and the vectors are emptied afterwards
			// to release memory.
			System.arraycopy((int[]) instances.elementAt(n), 0, tileAnimations[n], 0, 6);
		}
		instances.removeAllElements();
		instances.trimToSize();
		for (int a = 0; a < animations.size(); a++) {
			((Vector) animations.elementAt(a)).removeAllElements();
			animations.setElementAt(null, a);
		}
		animations.removeAllElements();
		animations.trimToSize();
		animSettingList.removeAllElements();
		animSettingList.trimToSize();
		JAmain.collectGarbage();
	}

	private void drawHud(Graphics g) {
		if (barImage == null) {
			return;
		}
		int time = tickTimer(3);
		int seconds = time % 60;
		int minutes = time / 60;
		int percentX = 169;
		if (isometric == 0) {
			percentX -= 35;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// Screens wider than 240 put the HUD at the top right, and the rest put it at the bottom
		// left.
		if (screenWidth > 240) {
			g.drawImage(barImage, screenWidth - barImage.getWidth(), 0, 0);
		} else {
			g.drawImage(barImage, 0, screenHeight - barImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		if (gameMode <= 1 && digitsImage != null) {
			// Timer digits are cut out of one strip image
			if (seconds >= 0 || blinkState == ACTIVE) {
				// Each digit is drawn by shifting the strip left by digit*digitWidth inside a
				// one-digit clip. With digitWidth 10, digit 1 is drawn at x = -2, so the clip at
				// 8..18 shows strip pixels 10..20.
				g.setClip(8, screenHeight - digitsImage.getHeight() - 29, digitWidth, digitHeight);
				g.drawImage(digitsImage, 8 - minutes / 10 * digitWidth, screenHeight - digitsImage.getHeight() - 29,
						Graphics.TOP | Graphics.LEFT);
				g.setClip(8 + digitWidth, screenHeight - digitsImage.getHeight() - 29, digitWidth, digitHeight);
				g.drawImage(digitsImage, 8 - minutes % 10 * digitWidth + digitWidth,
						screenHeight - digitsImage.getHeight() - 29, Graphics.TOP | Graphics.LEFT);
			}
			// When seconds is negative, the seconds digits and the strip-cell-10 glyph appear only
			// on the blink phase.
			if (seconds >= 0 && blinkState == ACTIVE || seconds <= 0) {
				g.setClip(8 + digitWidth + digitWidth / 4 * 3, screenHeight - digitsImage.getHeight() - 29, digitWidth,
						digitHeight);
				// Shows strip cell 10, the one after the digits 0..9.
				g.drawImage(digitsImage, 8 - 10 * digitWidth + digitWidth + digitWidth / 4 * 3,
						screenHeight - digitsImage.getHeight() - 29, Graphics.TOP | Graphics.LEFT);
			}
			if (seconds >= 0) {
				g.setClip(8 + (digitWidth << 1) + (digitWidth >> 1), screenHeight - digitsImage.getHeight() - 29,
						digitWidth, digitHeight);
				g.drawImage(digitsImage, 8 - seconds / 10 * digitWidth + (digitWidth << 1) + (digitWidth >> 1),
						screenHeight - digitsImage.getHeight() - 29, Graphics.TOP | Graphics.LEFT);
				g.setClip(8 + digitWidth * 3 + (digitWidth >> 1), screenHeight - digitsImage.getHeight() - 29, digitWidth,
						digitHeight);
				g.drawImage(digitsImage, 8 - seconds % 10 * digitWidth + digitWidth * 3 + (digitWidth >> 1),
						screenHeight - digitsImage.getHeight() - 29, Graphics.TOP | Graphics.LEFT);
			} else if (blinkState == ACTIVE) {
				g.setClip(8 + (digitWidth << 1) + (digitWidth >> 1), screenHeight - digitsImage.getHeight() - 29,
						digitWidth, digitHeight);
				g.drawImage(digitsImage, 8 + (digitWidth << 1) + (digitWidth >> 1),
						screenHeight - digitsImage.getHeight() - 29, Graphics.TOP | Graphics.LEFT);
				g.setClip(8 + digitWidth * 3 + (digitWidth >> 1), screenHeight - digitsImage.getHeight() - 29, digitWidth,
						digitHeight);
				g.drawImage(digitsImage, 8 + digitWidth * 3 + (digitWidth >> 1),
						screenHeight - digitsImage.getHeight() - 29, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			String flagsText = padLeft(String.valueOf(flagCounts[activeSide]), 2);
			g.setColor(0xFFFFFF);
			g.drawString(flagsText, 73, screenHeight - 22, Graphics.LEFT | Graphics.BOTTOM);
		} else {
			TextRenderer.drawString(g, padLeft(String.valueOf(flagCounts[0]), 2), 21,
					screenHeight - 32 - TextRenderer.lineHeight() - 5);
			TextRenderer.drawString(g, padLeft(String.valueOf(flagCounts[1]), 2), 21,
					screenHeight - 16 - TextRenderer.lineHeight() - 5);
			// playerIcons holds three equal frames side by side, and sideTools picks one.
			g.drawRegion(playerIcons, playerIcons.getWidth() / 3 * sideTools[activeSide], 0, playerIcons.getWidth() / 3,
					playerIcons.getHeight(), 0, 54, screenHeight - 16 - playerIcons.getHeight(), 0);
		}
		String minesText = padLeft(String.valueOf(mineCount), 2);
		g.setColor(0xFFFFFF);
		g.drawString(minesText, 213, screenHeight - 22, Graphics.LEFT | Graphics.BOTTOM);
		// Progress is revealed cells plus all flags, over the total cell count. With 81 cells, 30
		// revealed and 5 flags this gives 43.
		String percentText = padLeft(String.valueOf(100 * (revealedCount + flagCounts[0] + flagCounts[1]) / (gridWidth * gridHeight)), 2);
		g.setColor(0xFFFFFF);
		g.drawString(percentText + "%", percentX, screenHeight - 22,
				Graphics.LEFT | Graphics.BOTTOM);
		// Soft key labels
		if (dialogText == null && messageBox == null) {
			if (inTutorial == ACTIVE) {
				if (skipPrompt == 0) {
					TextRenderer.drawString(g, GameUtil.getText(176).toUpperCase(), 4,
							screenHeight - TextRenderer.lineHeight() + 1);
					TextRenderer.drawString(g, GameUtil.getText(71).toUpperCase(),
							screenWidth - fontMedium.stringWidth(GameUtil.getText(71).toUpperCase()) - 4,
							screenHeight - TextRenderer.lineHeight() + 1);
				} else if (menu.state == 3) {
					TextRenderer.drawString(g, GameUtil.getText(33), 4, screenHeight - TextRenderer.lineHeight() + 1);
					TextRenderer.drawString(g, GameUtil.getText(34),
							screenWidth - fontMedium.stringWidth(GameUtil.getText(34).toUpperCase()) - 4,
							screenHeight - TextRenderer.lineHeight() + 1);
				} else {
					TextRenderer.drawString(g, GameUtil.getText(33).toUpperCase(), 4,
							screenHeight - TextRenderer.lineHeight() + 1);
					TextRenderer.drawString(g, GameUtil.getText(34).toUpperCase(),
							screenWidth - fontMedium.stringWidth(GameUtil.getText(34).toUpperCase()) - 4,
							screenHeight - TextRenderer.lineHeight() + 1);
				}
			} else if (bombAiming == ACTIVE) {
				TextRenderer.drawString(g, GameUtil.getText(15).toUpperCase(),
						screenWidth - fontMedium.stringWidth(GameUtil.getText(15).toUpperCase()) - 4,
						screenHeight - TextRenderer.lineHeight() + 1);
			} else if (gameOver == 0 && selectedItem == 0) {
				TextRenderer.drawString(g, GameUtil.getText(176).toUpperCase(), 4,
						screenHeight - TextRenderer.lineHeight() + 1);
				TextRenderer.drawString(g, GameUtil.getText(178).toUpperCase(),
						screenWidth - fontMedium.stringWidth(GameUtil.getText(178).toUpperCase()) - 4,
						screenHeight - TextRenderer.lineHeight() + 1);
			} else if (gameOver == 0 && selectedItem >= ACTIVE) {
				TextRenderer.drawString(g, GameUtil.getText(177).toUpperCase(), 4,
						screenHeight - TextRenderer.lineHeight() + 1);
				TextRenderer.drawString(g, GameUtil.getText(15).toUpperCase(),
						screenWidth - fontMedium.stringWidth(GameUtil.getText(15).toUpperCase()) - 4,
						screenHeight - TextRenderer.lineHeight() + 1);
			} else {
				TextRenderer.drawString(g, GameUtil.getText(70).toUpperCase(), 4,
						screenHeight - TextRenderer.lineHeight() + 1);
				TextRenderer.drawString(g, GameUtil.getText(8).toUpperCase(),
						screenWidth - fontMedium.stringWidth(GameUtil.getText(8).toUpperCase()) - 4,
						screenHeight - TextRenderer.lineHeight() + 1);
			}
		}
		if (toolbarShown == ACTIVE) {
			drawInventoryBar(g);
		}
	}

    private boolean drawExplosion(Graphics graphics, int x, int y) {
        // Frame 0 marks the start of an explosion, so flashStage restarts with it.
        if (explosionFrame == 0) {
            flashStage = 0;
        }
        // Setup runs only on a call that finds explosionImage null, so the sheet choice, sound and
        // vibration are not repeated every frame.
        if (explosionImage == null && isometric == ACTIVE) {
            explosionImage = GameUtil.loadImage(resourcePath + "explo.png");
            explosionFrames = explosionFramesA;
            explosionFrameCount = 6;
            lastFrame = explosionFrames.length - 1;
            if (soundPlayer != null && GameSettings.soundEnabled == 1) {
                soundPlayer.play(0);
            }
            if (vibration == ACTIVE) {
                JAmain.vibrate(600);
            }
        } else if (explosionImage == null && isometric == 0) {
            explosionImage = GameUtil.loadImage(resourcePath + "mineexplosion.png");
            explosionFrames = explosionFramesB;
            explosionFrameCount = 7;
            lastFrame = explosionFrames.length - 1;
            if (vibration == ACTIVE) {
                JAmain.vibrate(600);
            }

            JAmain.collectGarbage();
            if (soundPlayer != null && GameSettings.soundEnabled == 1) {
                soundPlayer.play(0);
            }
        }

        // The sheet is one row of equal frames; a 240-pixel sheet with 6 frames gives 40-pixel
        // frames.
        int frameWidth = explosionImage.getWidth() / explosionFrameCount;
        int height = explosionImage.getHeight();
        ++explosionTick;
        if (isometric == ACTIVE) {
            // The divisor runs from -23 on the first tick to -1 on tick 23, so the shake range
            // shrinks from ±22 pixels to 0. The reset at lastFrame keeps the divisor from reaching
            // zero.
            shakeX = random.nextInt() % (explosionTick - 24);
            shakeY = random.nextInt() % (explosionTick - 24);
        } else {
            // This is the same decay for the 26-entry table: the divisor is -25 on the first tick
            // and -1 on the last.
            shakeX = random.nextInt() % (explosionTick - 26);
            shakeY = random.nextInt() % (explosionTick - 26);
        }

        if (isometric == ACTIVE) {
            // This centres the frame on the cell horizontally and puts its bottom edge at y +
            // cellHeight / 2. With a 60-pixel frame and cellWidth 40, the left edge is x - 10.
            graphics.drawRegion(explosionImage, explosionFrames[explosionFrame] * frameWidth, 0, frameWidth, height, 0, x - (frameWidth - cellWidth) / 2, y - (height - cellHeight) - cellHeight / 2, 0);
        } else {
            // With classicCellSize 20 the frame is drawn at x - 14, y - 14.
            graphics.drawRegion(explosionImage, explosionFrames[explosionFrame] * frameWidth, 0, frameWidth, height, 0, x + (classicCellSize >> 1) - 24, y + (classicCellSize >> 1) - 24, 0);
        }

        ++explosionFrame;
        // Each call advances both counters and draws one table entry. The call where explosionTick
        // reaches lastFrame returns true and resets both, so the next call starts over.
        if (explosionTick >= lastFrame) {
            explosionTick = 0;
            explosionFrame = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Modes 2 and 3 draw nothing here. Mode 0 is a staged results screen: phase 0 shows the time,
     * phase 1 counts roundPoints up to bonusScore, and phase 2 adds a two-option menu. Mode 1
     * draws only the time line.
     */
    private void drawResults(Graphics graphics) {
        if (gameMode > 1) {
            return;
        }

        messageStart = -1L;
        messageText = null;
        // A value of -1 marks an unstarted timer, and the first call stamps the current time.
        if (phaseStart == -1L) {
            phaseStart = System.currentTimeMillis();
        }

        int total = tickTimer(3);
        // For example, a total of 125 shows as 02:05.
        int seconds = total % 60;
        int minutes = total / 60;
        if (gameMode == 0) {
            drawMenuBackground(graphics);
            int lineY = 2;
            if (resultsPhase > 1) {
                roundPoints = bonusScore;
            }

            if (resultsPhase >= 2) {
                GameSettings.drawTitle(graphics, GameUtil.getText(75));
            } else {
                GameSettings.drawTitle(graphics, GameUtil.getText(96));
            }

            long currentTimeMillis = System.currentTimeMillis();
            // Phases advance on their own after one second, but only while no count-up is running.
            if (countingUp == 0 && currentTimeMillis - phaseStart >= 1000L) {
                if (resultsPhase == 1 && roundPoints != 0) {
                    soundPlayer.play(6);
                }

                ++resultsPhase;
                countingUp = ACTIVE;
                phaseStart = currentTimeMillis;
                cursorIndex = 0;
            }

            // These key bits match GameCanvas: FIRE (256) and GAME_A (512) confirm, while DOWN
            // (64) and UP (2) move between the two options.
            if (frameKeys != 256 && frameKeys != 512) {
                if (frameKeys == 64 && resultsPhase >= 2 && cursorIndex < 1) {
                    ++cursorIndex;
                } else if (frameKeys == 2 && resultsPhase >= 2 && cursorIndex > 0) {
                    --cursorIndex;
                }
            } else if (resultsPhase >= 2) {
                soundPlayer.play(2);
                // Both options commit this round's points and time before leaving.
                coins += roundPoints;
                elapsedTime += total;
                if (cursorIndex == 1) {
                    levelStartCoins = coins;

                    // Both arrays need at least four entries.
                    for (int i = 0; i < 4; ++i) {
                        levelStartItems[i] = itemCounts[i];
                    }

                    // Once faded out, paint replays the level through retryLevel, as a retry does.
                    gameOver = ACTIVE;
                    afterFade = 2;
                    startFadeOut();
                    return;
                }

                if (cursorIndex == 0) {
                    startFadeIn();
                    returnToShop();
                    return;
                }
            } else if (countingUp == ACTIVE) {
                if (resultsPhase >= 1) {
                    roundPoints = bonusScore;
                }

                countingUp = 0;
                phaseStart = System.currentTimeMillis();
            } else {
                if (resultsPhase == 1 && roundPoints != 0) {
                    soundPlayer.play(6);
                }

                ++resultsPhase;
                cursorIndex = 0;
                phaseStart = currentTimeMillis;
            }

            if (resultsPhase >= 0) {
                TextRenderer.drawString(graphics, GameUtil.getText(99), 4, 2);
                String s = padLeft(String.valueOf(minutes), 2) + ":" + padLeft(String.valueOf(seconds), 2);
                TextRenderer.drawString(graphics, s, screenWidth - 4 - fontLarge.stringWidth(s), 2);
                // The total goes on the fourth text row; each row is lineHeight + 1 tall.
                int totalY = 2 + 3 * (TextRenderer.lineHeight() + 1);
                TextRenderer.drawString(graphics, GameUtil.getText(104), 4, totalY);
                TextRenderer.drawString(graphics, "" + (coins + roundPoints), screenWidth - 4 - fontLarge.stringWidth("" + (coins + roundPoints)), totalY);
            }

            if (resultsPhase >= 1) {
                lineY = 2 + (1 + TextRenderer.lineHeight());
                TextRenderer.drawString(graphics, GameUtil.getText(105), 4, lineY);
                TextRenderer.drawString(graphics, "" + roundPoints, screenWidth - 4 - fontLarge.stringWidth("" + roundPoints), lineY);
                if (resultsPhase == 1 && countingUp == ACTIVE) {
                    // Points count up by 9 per frame and are clamped. With bonusScore 50, the
                    // sixth step gives 54, which is clamped to 50 and ends the count-up.
                    roundPoints += 9;
                    if (roundPoints >= bonusScore) {
                        roundPoints = bonusScore;
                        countingUp = 0;
                        phaseStart = System.currentTimeMillis();
                    }
                }
            }

            if (resultsPhase >= 2) {
                lineY += 40 + (TextRenderer.lineHeight() << 1);
                menu.drawFrame(graphics, true);
                menu.resetSelection();

                for (int option = 0; option < 2; ++option) {
                    String s = GameUtil.getText(option + 55);
                    if (cursorIndex == option) {
                        menu.selectionY = lineY;
                        menu.selectionWidth = font.stringWidth(s) + 5;
                    }

                    // The shift binds after the subtraction, so this computes (screenWidth -
                    // width) / 2 and centres the text.
                    TextRenderer.drawString(graphics, s, screenWidth - font.stringWidth(s) >> 1, lineY);
                    lineY += 1 + TextRenderer.lineHeight();
                }
            }

            return;
        }

        {
            String s = GameUtil.getText(99) + padLeft(String.valueOf(minutes), 2) + ":" + padLeft(String.valueOf(seconds), 2);
            if (fontLarge != null) {
                int halfWidth = fontLarge.stringWidth(s) >> 1;
                TextRenderer.drawString(graphics, s, (screenWidth >> 1) - halfWidth, (screenHeight >> 2) - TextRenderer.lineHeight() - 5);
            } else {
                // This branch uses the system font when fontLarge is unset, and blinkState chooses
                // white or black.
                int halfWidth = systemFont.stringWidth(s) >> 1;
                graphics.setFont(systemFont);
                if (blinkState == ACTIVE) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(0);
                }

                graphics.drawString(s, (screenWidth >> 1) - halfWidth, (screenHeight >> 2) - systemFont.getHeight() - 5, 0);
            }
        }
    }

    // Rebuilds the board from saved cell data, or places new mines when none is saved.
    private void buildBoard() {
        if (boardData == null) {
            placeMines(gridWidth, gridHeight);
        } else {
            int i = 0;

            // boardData is read row-major, one byte per cell, so it must hold at least rows ×
            // columns bytes. The grid offsets place each cell inside the larger cellLayers grid.
            for (int row = 0; row < cellFlags.length; row++) {
                for (int col = 0; col < cellFlags[0].length; col++) {
                    cellFlags[row][col] = boardData[i++];
                    // revealedCount and flagCounts are added to here, not reset.
                    if (isFlagSet(cellFlags[row][col], 128)) {
                        cellLayers[0][row + gridOffsetX][col + gridOffsetY] = (byte) (firstTileIds[tileIndex] + 8);
                        ++revealedCount;
                    } else {
                        cellLayers[0][row + gridOffsetX][col + gridOffsetY] = (byte) (firstTileIds[tileIndex] + 11);
                    }

                    // A low nibble of 1 to 15 selects a tile, so a value of 3 gives base + 2. A
                    // zero leaves the layer cell untouched.
                    if ((cellFlags[row][col] & 15) > 0) {
                        cellLayers[activeLayer][row + gridOffsetX][col + gridOffsetY] = (byte) (firstTileIds[tileIndex] + (cellFlags[row][col] & 15) - 1);
                    }

                    // The checks overwrite the same layer cell in order, so bit 64 wins over bit
                    // 32, which wins over the number.
                    if (isFlagSet(cellFlags[row][col], 32)) {
                        cellLayers[activeLayer][row + gridOffsetX][col + gridOffsetY] = (byte) (firstTileIds[tileIndex] + 12);
                        ++flagCounts[0];
                    }

                    if (isFlagSet(cellFlags[row][col], 64)) {
                        // Modes 0 and 1 use tile +16 without counting it; other modes use +13 and
                        // count it in flagCounts[1].
                        if (gameMode <= 1) {
                            cellLayers[activeLayer][row + gridOffsetX][col + gridOffsetY] = (byte) (firstTileIds[tileIndex] + 16);
                        } else {
                            cellLayers[activeLayer][row + gridOffsetX][col + gridOffsetY] = (byte) (firstTileIds[tileIndex] + 13);
                            ++flagCounts[1];
                        }
                    }
                }
            }

        }
    }

    public final void openCareer(byte mode, boolean twoSides, byte chosenDifficulty) {
        // This always passes twoSides false, so gameMode ends up 0 or 1. difficulty is set afterwards
        // because openLevelSelect with levelMode 0 clears it.
        openLevelSelect(mode, false, (byte) 0);
        this.difficulty = chosenDifficulty;
        if (itemIcons == null) {
            itemIcons = GameUtil.loadImage(resourcePath + "bonus_ico.png");
        }

    }

    public final void openLevelSelect(byte mode, boolean twoSides, byte levelMode) {
        // loading stays ACTIVE while loading and returns to 0 before the fade-in and the menu.
        loading = ACTIVE;
        loadProgress = 0;
        if (gameState != 3) {
            flushGraphics();
        }

        if (soundPlayer != null) {
            soundPlayer.stop();
        }

        // A mode other than 0 or 1 keeps the previous gameMode.
        if (!twoSides) {
            if (mode == 0) {
                gameMode = 0;
            } else if (mode == 1) {
                gameMode = 1;
            }
        } else if (mode == 0) {
            gameMode = 2;
        } else if (mode == 1) {
            gameMode = 3;
        }

        menuFocus = 19;
        selectedDifficulty = 0;
        secondPick = -1;
        selectedLevel = -1;
        itemBarWidth = 0;
        pickingSecond = 0;
        continuing = levelMode;
        // levelMode 0 resets score, time and both four-item arrays. Other values keep them and
        // only clear introFlag.
        if (levelMode == 0) {
            difficulty = 0;
            currentLevel = 0;
            if (gameMode == 0) {
                introFlag = ACTIVE;
            }

            coins = startCoins;
            levelStartCoins = startCoins;
            elapsedTime = 0L;
            itemCounts[3] = itemCounts[2] = itemCounts[1] = itemCounts[0] = 0;
            levelStartItems[3] = levelStartItems[2] = levelStartItems[1] = levelStartItems[0] = 0;
            activeSide = 0;
        } else {
            introFlag = 0;
        }

        stepTime = System.currentTimeMillis();
        itemsShown = 0;
        levelsShown = 0;
        levelBarWidth = 0;
        optionPanelX = 0;
        optionPanelY = 0;
        optionPanelWidth = 0;
        optionPanelTargetWidth = 0;
        optionPanelHeight = 0;
        // Each item takes itemHeight - borderWidth, plus 2 × padding per gap. With the defaults
        // and 3 names that is 3×21 + 4×4 = 79.
        itemBarTargetWidth = (itemHeight - borderWidth) * detectorNames.length + (margin << 1) * (detectorNames.length + 1);
        barHeight = itemBoxHeight + (margin << 1);
        levelBarTargetWidth = (itemHeight - borderWidth) * levelNameIds.length + (margin << 1) * (levelNameIds.length + 1);
        levelBarY = menuTop + barHeight + (margin << 1) + TextRenderer.lineHeight() + 10;
        optionPanelTargetWidth = Math.max(fontMedium.stringWidth(GameUtil.getText(26)), fontMedium.stringWidth(GameUtil.getText(27)));
        optionPanelTargetWidth = Math.max(optionPanelTargetWidth, fontMedium.stringWidth(GameUtil.getText(28)));
        // With padding 2 this adds 22 pixels to the widest label.
        optionPanelTargetWidth += margin * 6 + 10;
        optionPanelHeight = (margin << 3) + TextRenderer.lineHeight() * 3;
        // This starts 10 pixels past the right edge, which is 250 at width 240.
        optionPanelX = screenWidth + 10;
        optionPanelY = menuTop - optionPanelHeight - (margin << 2);
        menuReady = 0;
        firstPick = -1;
        bgRed = 0;
        bgGreen = 68;
        bgBlue = 136;
        detectorIcons = GameUtil.loadImage(resourcePath + "ps.png");
        detectorPreviews = GameUtil.loadImage(resourcePath + "anteprime.png");
        isoImages = new Image[5];
        isoImages[0] = GameUtil.loadImage(resourcePath + "iso1.png");
        isoImages[1] = GameUtil.loadImage(resourcePath + "iso2.png");
        isoImages[2] = GameUtil.loadImage(resourcePath + "iso3.png");
        isoImages[3] = GameUtil.loadImage(resourcePath + "iso4.png");
        isoImages[4] = GameUtil.loadImage(resourcePath + "iso5.png");
        loadDetector((byte) 0);
        detectorSprite.setFrameSequence(frameTable[0][1][0]);
        detectorSprite.tick = 0;
        initialTile = 0;
        levelIcons = GameUtil.loadImage(resourcePath + "ls.png");
        dimImage = GameUtil.loadImage(resourcePath + "osk.png");
        menuFocus = 19;
        JAmain.collectGarbage();
        gameThread = null;
        loading = 0;
        loadProgress = 0;
        gameState = 2;
        startFadeIn();
        clearKeys();
        if (gameState != 3) {
            flushGraphics();
        }

    }

    /**
     * Draws a slanted-end bar with a shadow 5 pixels down and right, then the given number of slots.
     * Slots below filled show their column of image and the rest an empty detectorIcons cell. Slots
     * other than lit and alsoLit are dimmed.
     */
    public final void drawItemBar(Graphics graphics, int y, int width, int fullWidth, int height, int slant, Image image, int lit, int alsoLit, int slots, int filled, byte focus, boolean title) {
        // A zero or negative width draws nothing.
        if (width <= 0) {
            return;
        }
        if (title) {
            graphics.setColor(0);
        } else {
            graphics.setColor(0, 0, 100);
        }

        graphics.fillRect(0, y + 5, width + 5, height);
        if (alphaSupport == ACTIVE) {
            graphics.fillTriangle(width + 5, y + 5, width + slant + 5, y + height + 5, width + 5, y + height + 5);
        } else {
            graphics.fillTriangle(width + 5, y + 5, width + slant + 4, y + height + 4, width + 4, y + height + 4);
        }

        if (title) {
            graphics.setColor(17561);
        } else {
            graphics.setColor(0, 70, 142);
        }

        graphics.fillRect(0, y, width, height);
        if (alphaSupport == ACTIVE) {
            graphics.fillTriangle(width, y, width + slant, y + height, width, y + height);
        } else {
            graphics.fillTriangle(width, y, width + slant - 1, y + height - 1, width - 1, y + height - 1);
        }

        if (!title && menuFocus == focus) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(0);
        }

        graphics.drawLine(0, y, width, y);
        graphics.drawLine(0, y + height, width + slant, y + height);
        graphics.drawLine(width, y, width + slant, y + height);
        if (title) {
            if (focus == 1) {
                graphics.setColor(14540253);
            } else {
                graphics.setColor(7039851);
            }
        } else {
            graphics.setColor(44, 109, 188);
        }

        graphics.drawLine(0, y + 1, width, y + 1);
        graphics.drawLine(0, y + height - 1, width + slant - 2, y + height - 1);
        graphics.drawLine(width, y + 1, width + slant - 2, y + height - 1);
        int slotX = margin;
        // While menuFocus is 22, the slots slide left by fullWidth - width.
        if (menuFocus == 22) {
            slotX -= fullWidth - width;
        }

        int slotY = y + margin + 1;

        for (int slot = 0; slot < slots; ++slot) {
            // The clip limits drawing to one cell, so shifting the sheet left by slot cells shows
            // column slot.
            graphics.setClip(slotX, slotY, itemHeight, itemBoxHeight);
            if (slot < filled) {
                graphics.drawImage(image, slotX - slot * itemHeight, slotY, 0);
            } else {
                graphics.drawImage(detectorIcons, slotX - 3 * itemHeight, slotY, 0);
            }

            if (slot != lit && slot != alsoLit && slot < filled) {
                graphics.drawImage(dimImage, slotX, slotY, 0);
            }

            // flashPending is consumed: the arrow is drawn once on the last slot of the focused
            // bar.
            if (slot == slots - 1 && menuFocus == focus && flashPending) {
                drawSlotHighlight(graphics, slotX, slotY, itemHeight, itemBoxHeight, borderWidth);
                flashPending = false;
            }

            // With the defaults the slot step is 25 pixels, 3 less than the clip width.
            slotX += itemHeight - borderWidth + (margin << 1);
        }

        // The clip persists on the Graphics object, so it is restored to the full screen.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a box width wide and height tall with slanted ends slant wide. setColor uses only the low
     * 24 bits, so -1 gives white.
     */
    private static void drawSlotHighlight(Graphics graphics, int x, int y, int width, int height, int slant) {
        graphics.setColor(-1);
        graphics.fillTriangle(x, y, x + slant, y, x + slant, y + height);
        graphics.fillRect(x + slant, y, width - (slant << 1), height);
        x += width - slant;
        graphics.fillTriangle(x, y, x + slant, y + height, x, y + height);
    }

    private void drawMenuBackground(Graphics graphics) {
        if (menuBackground == null) {
            menuBackground = GameUtil.loadImage(resourcePath + "sf_menu.png");
        }

        // The shift applies after the subtraction, which centres the image.
        graphics.drawImage(menuBackground, screenWidth - menuBackground.getWidth() >> 1, screenHeight - menuBackground.getHeight() >> 1, 0);
    }

	/**
	 * Draws one frame and advances every animation by one step per call, so animation speed
	 * follows the paint rate. Always returns 0.
	 */
	private byte drawLevelSelect(Graphics graphics)
	{
		graphics.setColor(bgRed, bgGreen, bgBlue);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		int slotCount = MineCanvas.unlockedDetectors;
		// In mode 2 at least two item slots are shown, even when unlockedDetectors is 1.
		if(gameMode == 2 && slotCount == 1)
			slotCount++;
		// Mode 0 with pickingSecond set goes to the shop, and nothing more is drawn this frame.
		if(gameMode == 0 && pickingSecond == ACTIVE)
		{
			returnToShop();
			return 0;
		}
		if(gameMode == 0 && continuing == ACTIVE)
		{
			// The thread is created only once. gameState 2 holds until the player continues.
			if(gameThread == null)
			{
				if(menuBackground == null)
					menuBackground = GameUtil.loadImage(resourcePath + "bf" + currentLevel + ".png");
				gameThread = new GameThread(this, (byte)0, currentLevel, difficulty, continuing, (byte)2);
				gameThread.start();
				gameState = 2;
			}
			// Loaded here as well, because the image can be null while the thread already exists.
			if(menuBackground == null)
				menuBackground = GameUtil.loadImage(resourcePath + "bf" + currentLevel + ".png");
			graphics.setColor(90);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(menuBackground, (screenWidth - menuBackground.getWidth()) / 2, (screenHeight - menuBackground.getHeight()) / 2, 0);
			int y = margin;
			String title = GameUtil.getText(129) + " " + (currentLevel + 1);
			TextRenderer.drawString(graphics, title, screenWidth - fontLarge.stringWidth(title) >> 1, y);
			y += TextRenderer.lineHeight();
			// The icon and level name are centred as one unit: icon width plus name width plus a 2
			// px gap. The icon is column currentLevel of levelIcons.
			graphics.drawRegion(levelIcons, itemHeight * currentLevel, 0, itemHeight, itemBoxHeight, 0,
					screenWidth - (itemHeight + font.stringWidth(GameUtil.getText(MineCanvas.levelNameIds[currentLevel])) + 2) >> 1, y, 0);
			TextRenderer.drawString(graphics, GameUtil.getText(MineCanvas.levelNameIds[currentLevel]),
					(screenWidth - (itemHeight + font.stringWidth(GameUtil.getText(MineCanvas.levelNameIds[currentLevel])) + 2) >> 1) + itemHeight + 2, y);
			y += itemBoxHeight + 5;
			// Built once and cached. It must be released and set to null before it can be rebuilt,
			// as the continue key does.
			if(messageBox == null)
			{
				// "#" in each text is replaced by the level's value
				String countText = GameUtil.getText(130);
				// Texts 130 to 132 must each contain "#". Otherwise indexOf returns -1 and
				// substring throws.
				String info = countText.substring(0, countText.indexOf("#")) + mineCounts[currentLevel][difficulty] + countText.substring(countText.indexOf("#") + 1);
				info += " "
						+ GameUtil.getText(131).substring(0, GameUtil.getText(131).indexOf("#")) + mapSizes[currentLevel][0]
						+ "x" + mapSizes[currentLevel][1]
						+ GameUtil.getText(131).substring(GameUtil.getText(131).indexOf("#") + 1);
				// The same value times 20 is shown as minutes:seconds, with the seconds going
				// through padLeft at width 2. For example, 17 gives 340 s, shown as 5:40.
				info += " "
						+ GameUtil.getText(132).substring(0, GameUtil.getText(132).indexOf("#"))
						+ mineCounts[currentLevel][difficulty] * 20 / 60 + ":"
						+ padLeft("" + mineCounts[currentLevel][difficulty] * 20 % 60, 2)
						+ GameUtil.getText(132).substring(GameUtil.getText(132).indexOf("#") + 1);
				info += " " + GameUtil.getText(133) + " " + GameUtil.getText(134);
				messageBox = new MessageBox(info, 0, y, screenWidth, screenHeight, 15, 10, 10, 1024, font);
			}
			messageBox.draw(graphics);
			y += messageBox.height;
			// Right-aligned 15 px from the edge, with its bottom lined up with isoImages[4].
			graphics.drawImage(isoImages[currentLevel], screenWidth - isoImages[currentLevel].getWidth() - 15,
					y + (isoImages[4].getHeight() - isoImages[currentLevel].getHeight()), 0);
			byte detector = tool;
			int srcX = 0;
			int srcWidth = 24;
			// The strip holds three regions side by side: detector 0 at x 0 width 24, 1 at x 24
			// width 19, 2 at x 43 width 56.
			if(detector >= 1)
			{
				srcX += 24;
				srcWidth = 19;
			}
			if(detector == 2)
			{
				srcX += 19;
				srcWidth = 56;
			}
			graphics.drawRegion(detectorPreviews, srcX, 0, srcWidth, detectorPreviews.getHeight(), 0, 15, y, 0);
			// The prompt shows only once 3 s have passed since stepTime and while the game thread
			// runs. Until then the loading progress is drawn.
			if(System.currentTimeMillis() - stepTime >= 3000L && gameThread != null && gameThread.running)
			{
				if(blinkState == ACTIVE)
					TextRenderer.drawString(graphics, GameUtil.getText(29), screenWidth - font.stringWidth(GameUtil.getText(29)) >> 1, screenHeight - TextRenderer.lineHeight() - 2);
				if(afterFade == 0 && frameKeys == 256)
				{
					if(messageBox != null)
						messageBox.close();
					messageBox = null;
					afterFade = ACTIVE;
					// Starting from direction 0, these two calls leave direction 4: out, then in.
					startFadeOut();
					startFadeIn();
				}
				// isFadingOut is true for direction 4 too, so this block runs once the fade out has
				// turned into the fade in. Music starts only when GameSettings.musicMode is 1.
				if(!isFadingOut() && afterFade == ACTIVE)
				{
					afterFade = 0;
					detectorPreviews = null;
					menuBackground = null;
					if(isoImages != null)
					{
						for(int i = 0; i < isoImages.length; i++)
							isoImages[i] = null;
					}
					isoImages = null;
					levelIcons = null;
					// the level box drawn again while the intro faded out is dropped with it
					messageBox = null;
					gameState = 0;
					JAmain.collectGarbage();
					if(soundPlayer != null && GameSettings.musicMode == 1)
						soundPlayer.playMusic(currentLevel);
				}
			} else
			{
				drawTypedText(graphics, screenHeight - TextRenderer.lineHeight() - 2);
			}
			// Reached with the latch still set only when the timed branch above was skipped. It
			// fades back in and restarts the 3 s wait.
			if(!isFadingOut() && afterFade == ACTIVE)
			{
				startFadeIn();
				stepTime = System.currentTimeMillis();
				afterFade = 0;
			}
			return 0;
		}
		// stepTime is shared by this one-second blink, the 200 ms reveal steps and the 3 s wait,
		// so each one resets the others. blink is set only on the frame where a second has passed.
		long now = System.currentTimeMillis();
		byte blink = 0;
		if(now - stepTime >= 1000L)
		{
			stepTime = now;
			blink = ACTIVE;
		}
		drawMenuBackground(graphics);
		String modeTitle = "";
		if(menuFocus != 22)
		{
			if(gameMode == 0)
			{
				modeTitle = GameUtil.getText(17);
				drawItemBar(graphics, 20 + TextRenderer.lineHeight(), fontLarge.stringWidth(GameUtil.getText(26 + difficulty)), 3, TextRenderer.lineHeight() + 1, 17, null, 0, 0, 0, 0, (byte)1, true);
				TextRenderer.drawString(graphics, GameUtil.getText(26 + difficulty), 4, 20 + TextRenderer.lineHeight());
			} else
			if(gameMode == 1)
				modeTitle = GameUtil.getText(18);
			else
			if(gameMode == 2)
				modeTitle = GameUtil.getText(23);
			else
			if(gameMode == 3)
				modeTitle = GameUtil.getText(24);
			GameSettings.drawTitle(graphics, modeTitle, 0, 10);
		}
		if(gameMode != 0 && gameMode != 22 || gameMode == 0 && menuFocus == 19)
		{
			String heading = "";
			// menuFocus values below 22 double as the text id of the heading.
			if(menuFocus < 22)
				heading = GameUtil.getText(menuFocus);
			if(gameMode == 2 && menuFocus == 19 && pickingSecond == 0)
				heading = GameUtil.getText(175) + " 1 " + heading;
			else
			if(gameMode == 2 && menuFocus == 19 && pickingSecond == ACTIVE)
				heading = GameUtil.getText(175) + " 2 " + heading;
			if(menuFocus == 19 && gameMode == 0 && continuing == 1)
				heading = "";
			if(gameMode == 0)
				TextRenderer.drawString(graphics, heading, 2, TextRenderer.lineHeight() + 26 + TextRenderer.lineHeight());
			else
				TextRenderer.drawString(graphics, heading, (screenWidth - fontMedium.stringWidth(heading)) / 2, margin + TextRenderer.lineHeight() + 16);
		}
		if(menuFocus == 19)
		{
			if(itemBarWidth < itemBarTargetWidth)
			{
				// Moves a third of the remaining distance plus 1, so it always advances at least 1
				// px. From 0 toward 120 it goes 41, 68, 86, and so on, clamped at the end.
				itemBarWidth += (itemBarTargetWidth - itemBarWidth) / 3 + 1;
				if(itemBarWidth >= itemBarTargetWidth)
					itemBarWidth = itemBarTargetWidth;
			} else
			if(itemsShown < detectorNames.length && System.currentTimeMillis() - stepTime >= 200L)
			{
				itemsShown++;
				flashPending = true;
				if(itemsShown == detectorNames.length)
				{
					if(continuing == ACTIVE)
						firstPick = tool;
					else
						firstPick = 0;
					menuReady = ACTIVE;
				}
				stepTime = System.currentTimeMillis();
			}
			if(levelBarWidth > levelBarTargetWidth)
			{
				levelBarWidth -= (levelBarWidth - levelBarTargetWidth) / 3 + 1;
				if(levelBarWidth <= levelBarTargetWidth)
				{
					levelBarWidth = levelBarTargetWidth;
					// After collapsing, the target is reset to the full level bar: 21 * n + 4 * (n
					// + 1) for n levels with the current sizes. For example, 5 levels give 129.
					levelBarTargetWidth = (itemHeight - borderWidth) * MineCanvas.levelNameIds.length + (margin << 1) * (MineCanvas.levelNameIds.length + 1);
					menuReady = ACTIVE;
				}
				drawItemBar(graphics, levelBarY, levelBarWidth, levelBarTargetWidth, barHeight, minBarWidth, levelIcons, selectedLevel, -1, levelsShown, unlockedLevels, (byte)20, false);
			}
		}
		if(menuFocus >= 19 && menuFocus != 22 && gameMode != 2 && firstPick != -1 && detectorSprite != null)
		{
			detectorSprite.setVisible(true);
			if(gameMode == 0)
				detectorSprite.setPosition(screenWidth - 65 + (56 - detectorSprite.getWidth()) / 2, screenHeight - detectorSprite.getHeight() >> 1);
			else
				detectorSprite.setPosition((itemBarWidth - detectorSprite.getWidth()) / 2, menuTop - detectorSprite.getHeight() - 15);
			detectorSprite.paint(graphics);
			// the sprite advances one frame every second paint
			if(initialTile == 1)
			{
				detectorSprite.nextFrame();
				initialTile = 0;
			} else
			{
				initialTile++;
			}
			// The sprite is visible only for its own paint.
			detectorSprite.setVisible(false);
		}
		if(menuFocus >= 19 && gameMode == 0)
		{
			drawItemBar(graphics, screenHeight - barHeight - 30, itemBarWidth, itemBarTargetWidth, barHeight, minBarWidth, detectorIcons, firstPick, secondPick, itemsShown, slotCount, (byte)19, false);
			if(menuFocus == 19 && blink == ACTIVE)
			{
				int x;
				if(pickingSecond == 0)
					x = margin + firstPick * (itemHeight - borderWidth + (margin << 1));
				else
					x = margin + secondPick * (itemHeight - borderWidth + (margin << 1));
				drawSlotHighlight(graphics, x, screenHeight - barHeight - 30 + margin, itemHeight, itemBoxHeight, borderWidth);
			}
		} else
		if(menuFocus >= 19)
		{
			drawItemBar(graphics, menuTop, itemBarWidth, itemBarTargetWidth, barHeight, minBarWidth, detectorIcons, firstPick, secondPick, itemsShown, slotCount, (byte)19, false);
			if(menuFocus == 19 && blink == ACTIVE)
			{
				int x;
				if(pickingSecond == 0)
					x = margin + firstPick * (itemHeight - borderWidth + (margin << 1));
				else
					x = margin + secondPick * (itemHeight - borderWidth + (margin << 1));
				drawSlotHighlight(graphics, x, menuTop + margin, itemHeight, itemBoxHeight, borderWidth);
			}
		}
		if(pickingSecond == 0 && firstPick != -1 && menuFocus != 22 && gameMode == 0)
			TextRenderer.drawString(graphics, detectorNames[firstPick], margin << 1, screenHeight - barHeight - 30 - TextRenderer.lineHeight() - (margin >> 1));
		else
		if(pickingSecond == 0 && firstPick != -1 && menuFocus != 22)
			TextRenderer.drawString(graphics, detectorNames[firstPick], margin << 1, menuTop - TextRenderer.lineHeight() - (margin >> 1));
		else
		if(pickingSecond == ACTIVE && secondPick != -1 && menuFocus != 22)
			TextRenderer.drawString(graphics, detectorNames[secondPick], margin << 1, menuTop - TextRenderer.lineHeight() - (margin >> 1));
		if(menuFocus == 20)
		{
			if(levelBarWidth < levelBarTargetWidth)
			{
				levelBarWidth += (levelBarTargetWidth - levelBarWidth) / 3 + 1;
				if(levelBarWidth >= levelBarTargetWidth)
					levelBarWidth = levelBarTargetWidth;
			} else
			if(levelsShown < MineCanvas.levelNameIds.length && System.currentTimeMillis() - stepTime >= 200L)
			{
				levelsShown++;
				flashPending = true;
				if(levelsShown == MineCanvas.levelNameIds.length)
				{
					menuReady = ACTIVE;
					if(gameMode == 0)
						selectedLevel = currentLevel;
					else
						selectedLevel = 0;
				}
				stepTime = System.currentTimeMillis();
			}
			if(optionPanelWidth > optionPanelTargetWidth)
			{
				optionPanelWidth -= (optionPanelWidth - optionPanelTargetWidth) / 3 + 1;
				optionPanelX = screenWidth - optionPanelWidth + 10;
				if(optionPanelWidth <= optionPanelTargetWidth)
				{
					optionPanelWidth = optionPanelTargetWidth;
					optionPanelX = screenWidth - optionPanelWidth + 10;
					menuReady = ACTIVE;
					stepTime = System.currentTimeMillis();
					// Once the panel has collapsed, its target becomes the widest of texts 26 to
					// 28 plus 6 * margin + 10.
					optionPanelTargetWidth = Math.max(fontMedium.stringWidth(GameUtil.getText(26)), fontMedium.stringWidth(GameUtil.getText(27)));
					optionPanelTargetWidth = Math.max(optionPanelTargetWidth, fontMedium.stringWidth(GameUtil.getText(28)));
					optionPanelTargetWidth += margin * 6 + 10;
				}
			}
		}
		if(menuFocus >= 20)
		{
			drawItemBar(graphics, levelBarY, levelBarWidth, levelBarTargetWidth, barHeight, minBarWidth, levelIcons, selectedLevel, -1, levelsShown, unlockedLevels, (byte)20, false);
			if(menuFocus == 20 && blink == ACTIVE && selectedLevel != -1)
				drawSlotHighlight(graphics, margin + selectedLevel * (itemHeight - borderWidth + (margin << 1)), levelBarY + margin, itemHeight, itemBoxHeight, borderWidth);
		}
		if(selectedLevel != -1 && menuFocus != 22)
			TextRenderer.drawString(graphics, GameUtil.getText(MineCanvas.levelNameIds[selectedLevel]), margin << 1, levelBarY - TextRenderer.lineHeight() - (margin >> 1));
		int imageX = 0;
		if(menuFocus >= 20 && menuFocus != 22 && selectedLevel != -1)
		{
			// Centred in the band from screenWidth / 3 to 47 px from the right edge. At 240 px
			// that band is 80 to 193.
			imageX = screenWidth / 3 + (screenWidth - 47 - screenWidth / 3 - isoImages[selectedLevel].getWidth()) / 2;
			graphics.drawImage(isoImages[selectedLevel], imageX, optionPanelY - margin * 3 + TextRenderer.lineHeight() + 20, 0);
			String sizeText = "" + mapSizes[selectedLevel][0] + " x " + mapSizes[selectedLevel][1];
			TextRenderer.drawString(graphics, sizeText, imageX + (isoImages[selectedLevel].getWidth() - fontMedium.stringWidth(sizeText) >> 1), optionPanelY - margin * 3 + 20);
		}
		if(menuFocus == 21)
		{
			if(optionPanelWidth < optionPanelTargetWidth)
			{
				optionPanelWidth += (optionPanelTargetWidth - optionPanelWidth) / 3 + 1;
				optionPanelX = screenWidth - optionPanelWidth + 10;
				if(optionPanelWidth >= optionPanelTargetWidth)
				{
					optionPanelWidth = optionPanelTargetWidth;
					optionPanelX = screenWidth - optionPanelWidth + 10;
					menuReady = ACTIVE;
					stepTime = System.currentTimeMillis();
				}
			} else
			{
				String minesText = "" + mineCounts[selectedLevel][selectedDifficulty] + " " + GameUtil.getText(25);
				TextRenderer.drawString(graphics, minesText, imageX + (isoImages[selectedLevel].getWidth() - fontMedium.stringWidth(minesText) >> 1), optionPanelY + optionPanelHeight - TextRenderer.lineHeight() + margin * 3);
			}
		}
		graphics.setColor(16758132);
		graphics.fillRoundRect(optionPanelX - (margin << 1), optionPanelY - (margin << 1), screenWidth, 30, 10, 10);
		graphics.setColor(9585664);
		graphics.fillRoundRect(optionPanelX - (margin << 1), optionPanelY + optionPanelHeight - 30, screenWidth, (margin << 1) + 30, 10, 10);
		graphics.setColor(16762259);
		graphics.fillRect(optionPanelX + 1, optionPanelY - (margin << 1), screenWidth, (margin << 1) + 1);
		graphics.setColor(16678155);
		graphics.fillRect(optionPanelX - (margin << 1), optionPanelY + 1, (margin << 1) + 1, optionPanelHeight - 2);
		graphics.setColor(5646336);
		graphics.fillRect(optionPanelX + 1, optionPanelY + optionPanelHeight - 1, screenWidth, (margin << 1) + 1);
		graphics.setColor(12474624);
		graphics.fillRoundRect(optionPanelX, optionPanelY, screenWidth, optionPanelHeight, 4, 4);
		int optionX = optionPanelX + margin;
		int optionY = optionPanelY + (margin << 1);
		int textId = 26;
		// The options are texts 26 to 28. The one at selectedDifficulty gets a blinking marker and is shifted
		// right by 3 * margin + 1.
		for(int option = 0; option < 3; option++)
		{
			if(option == selectedDifficulty)
			{
				int markerY = optionY;
				// With an odd font height the marker moves down 1 px.
				if(TextRenderer.lineHeight() % 2 != 0)
					markerY++;
				if(blink == ACTIVE)
					graphics.setColor(-1);
				else
					graphics.setColor(0);
				graphics.fillTriangle(optionX, markerY + margin, optionX + (margin << 1) + 1, markerY + TextRenderer.lineHeight() / 2, optionX,
						markerY + TextRenderer.lineHeight() - margin);
				TextRenderer.drawString(graphics, GameUtil.getText(textId++), optionX + margin * 3 + 1, optionY);
			} else
			{
				TextRenderer.drawString(graphics, GameUtil.getText(textId++), optionX, optionY);
			}
			optionY += margin + TextRenderer.lineHeight();
		}

		if(menuFocus == 22)
		{
			// The thread starts only once every bar has shrunk to minBarWidth and the background
			// is black.
			if(gameThread == null && itemBarWidth <= minBarWidth && levelBarWidth <= minBarWidth && optionPanelWidth <= minBarWidth && bgRed == 0 && bgGreen == 0 && bgBlue == 0)
			{
				startFadeOut();
				gameThread = new GameThread(this, gameMode, selectedLevel, (byte)selectedDifficulty, continuing);
				gameThread.start();
			}
			// Per paint, the bars shrink by 19 and the panel slides 38 px right.
			itemBarWidth -= 19;
			levelBarWidth -= 19;
			optionPanelX += 38;
			optionPanelWidth = screenWidth - optionPanelX;
			// Each channel drops 10 per paint, clamped at 0, so a channel at 255 takes 26 paints
			// to reach black.
			if(bgRed >= 10)
				bgRed -= 10;
			else
				bgRed = 0;
			if(bgGreen >= 10)
				bgGreen -= 10;
			else
				bgGreen = 0;
			if(bgBlue >= 10)
				bgBlue -= 10;
			else
				bgBlue = 0;
		}
		if(continuing == 0)
			GameSettings.drawLeftSoftKey(graphics, GameUtil.getText(15));
		GameSettings.drawRightSoftKey(graphics, GameUtil.getText(75));
		return 0;
	}

	public static final boolean isFlagSet(byte flags, int mask)
	{
		return (flags & mask) != 0;
	}

	public static final int lowNibble(byte flags)
	{
		// The mask applies after widening to int, so the result is 0 to 15 even for negative
		// flags.
		return flags & 0xf;
	}

	private static byte withLowNibble(byte flags, int nibble)
	{
		// This clears the low four bits. The nibble itself is not masked, so it must be 0 to 15 or
		// it also sets high bits.
		flags = (byte)(flags & 0xfffffff0);
		return (byte)(flags | nibble);
	}

	public final boolean isFading()
	{
		return fadeDirection != 0;
	}

	public final boolean isFadingIn()
	{
		return fadeDirection == 1;
	}

	public final boolean isFadingOut()
	{
		return fadeDirection == 2 || fadeDirection == 4;
	}

	private void updateLayout()
	{
		// Must run before the first drawFade. There is one row per fade step.
		fadeBuffer = new int[fadeMax][screenWidth];
		for(int i = 0; i < fadeMax; i++)
		{
			// Alpha rises by 255 / fadeMax per row, so with fadeMax 10 row i has alpha 25 * i. The
			// darkest row, 9, has alpha 225 and is never fully opaque.
			int j = (255 / fadeMax) * i << 24 & 0xff000000;
			for(int k = 0; k < screenWidth; k++)
				fadeBuffer[i][k] = j;
		}
	}

	public final void startFadeIn()
	{
		if(fadeDirection == 0)
		{
			fadeStep = (byte)(fadeMax - 1);
			fadeDirection = 1;
			return;
		}
		// A fade in asked for during a fade out is queued behind it rather than cutting it short.
		// startFadeOut does the same for a fade in.
		if(fadeDirection == 2)
			fadeDirection = 4;
	}

	public final void startFadeOut()
	{
		if(fadeDirection == 0)
		{
			fadeStep = 0;
			fadeDirection = 2;
			return;
		}
		if(fadeDirection == 1)
			fadeDirection = 3;
	}

	private void drawFade(Graphics graphics)
	{
		if(fadeDirection == 0)
			return;
		// The clip is reset so the overlay covers the whole screen whatever clip the previous
		// drawing left.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The same one-pixel-high row is drawn on every screen line, so each step keeps only
		// screenWidth ints instead of a full screen.
		for(int i = 0; i < screenHeight; i++)
			graphics.drawRGB(fadeBuffer[fadeStep], 0, screenWidth, 0, i, screenWidth, 1, true);

		if(fadeDirection == 1 || fadeDirection == 3)
		{
			// Fading in walks from the darkest row to the clear one. Going below 0 either ends the
			// fade or, for direction 3, turns it into a fade out from row 0.
			fadeStep--;
			if(fadeStep < 0)
				if(fadeDirection == 1)
					fadeDirection = 0;
				else
				if(fadeDirection == 3)
				{
					fadeDirection = 2;
					fadeStep = 0;
				}
		} else
		if(fadeDirection == 2 || fadeDirection == 4)
		{
			fadeStep++;
			// Fading out ends with fadeStep equal to fadeBuffer.length. drawFade returns before
			// indexing while the direction is 0, and both start methods reset the step.
			if(fadeStep == fadeBuffer.length)
				if(fadeDirection == 2)
					fadeDirection = 0;
				else
				if(fadeDirection == 4)
				{
					fadeDirection = 1;
					fadeStep = (byte)(fadeBuffer.length - 1);
				}
		}
	}

	private void returnToShop()
	{
		// Shop balances are copied from coins, and item counts from the first four levelStartItems
		// entries. Both arrays need at least four entries.
		gameState = 3;
		cursorIndex = 0;
		levelStartCoins = coins;
		for(int i = 0; i < 4; i++)
			levelStartItems[i] = itemCounts[i];
		bonusScore = coins;
		if(shopText != null)
			shopText.close();
		shopText = null;
		redrawBoard = 0;
		// Restarts the detector sprite's frame counter.
		initialTile = ACTIVE;
		menuBackground = null;
		// Memory is released after dropping the background and before the shop bar image loads.
		JAmain.collectGarbage();
		shopTab = 1;
		shopBar = GameUtil.loadImage(resourcePath + "shopbar.png");
		startFadeIn();
	}

    private void drawShopScreen(Graphics graphics) {
        if (this.shopBackground == null) {
            this.shopBackground = GameUtil.loadImage(resourcePath + "shopbg.png");
        }
        if (shopIcons == null) {
            shopIcons = GameUtil.loadImage(resourcePath + "bonus_icons_shop.png");
        }
        if (itemIcons == null) {
            itemIcons = GameUtil.loadImage(resourcePath + "bonus_ico.png");
        }
        graphics.drawImage(this.shopBackground, 0, 0, 0);
        graphics.setColor(17561);
        graphics.fillRect(0, this.shopBackground.getHeight(), screenWidth, screenHeight - this.shopBackground.getHeight());
        graphics.setColor(16777215);
        // The item menu is built lazily, only on tab 1 and only while the cursor indexes
        // shopDescriptionIds.
        if (this.shopText == null && this.shopTab == 1 && this.cursorIndex < shopDescriptionIds.length) {
            this.shopText = new MessageBox(GameUtil.getText(shopDescriptionIds[this.cursorIndex]), 0, this.shopBackground.getHeight(), screenWidth, (screenHeight - this.shopBackground.getHeight()) - 9, 2, 2, 3, 256, font);
        }
        int y = 21;
        graphics.setColor(16777215);
        // The shop icon image holds eight frames: four normal, then their highlighted versions at
        // index + 4.
        int eachWidth = shopIcons.getWidth() / 8;
        for (int item = 0; item < itemPrices.length; item++) {
            if (this.shopTab == 1 && this.cursorIndex == item && this.blinkState == ACTIVE) {
                graphics.drawRegion(shopIcons, eachWidth * (item + 4), 0, eachWidth, shopIcons.getHeight(), 0, y, 149 + TextRenderer.lineHeight() - 4, 0);
            } else {
                graphics.drawRegion(shopIcons, eachWidth * item, 0, eachWidth, shopIcons.getHeight(), 0, y, 149 + TextRenderer.lineHeight() - 4, 0);
            }
            int priceX = fontMedium.stringWidth("" + itemPrices[item]);
            // Centres the price within the icon column; y is the column's x position, advanced 57
            // per item.
            priceX = ((eachWidth - 1) - priceX) / 2;
            TextRenderer.drawString(graphics, "" + itemPrices[item], priceX + y, 147);
            y += 57;
        }
        if (this.shopText != null) {
            this.shopText.draw(graphics);
            if (this.skipPrompt == 0) {
                TextRenderer.drawString(graphics, GameUtil.getText(shopNameIds[this.cursorIndex]), (screenWidth - font.stringWidth(GameUtil.getText(shopNameIds[this.cursorIndex]))) >> 1, 186);
            }
        }
        if (this.shopBar == null) {
            this.shopBar = GameUtil.loadImage(resourcePath + "shopbar.png");
        }
        for (int barX = 10; barX < screenWidth - 10 && this.shopBar != null; barX += this.shopBar.getWidth()) {
            graphics.drawImage(this.shopBar, barX, (screenHeight - this.shopBar.getHeight()) - 2, 0);
        }
        int countsWidth = 0;
        int[] iconWidths = new int[]{12, 17, 14, 13};
        for (int i = 0; i < 4; i++) {
            countsWidth += iconWidths[i] + fontMedium.stringWidth("" + this.itemCounts[i]);
        }
        int boxWidth = countsWidth + 10;
        // Centres the total width of icons and counts plus 10, then moves 5 px left.
        int iconX = ((screenWidth - boxWidth) >> 1) - 5;
        int iconY = screenHeight - 12;
        for (int item = 0; item < this.itemCounts.length; item++) {
            // Each icon sits in a 17 px slot of the source strip; item 0, 12 px wide, starts at
            // (17 - 12) / 2 = 2.
            graphics.drawRegion(itemIcons, ((iconWidths[1] - iconWidths[item]) >> 1) + (iconWidths[1] * item), 0, iconWidths[item], itemIcons.getHeight(), 0, iconX, iconY - 2, 0);
            TextRenderer.drawString(graphics, "" + this.itemCounts[item], (iconWidths[item] + iconX) + 1, (iconY - 1) - 5);
            iconX += (3 + fontMedium.stringWidth("" + this.itemCounts[item])) + iconWidths[item];
        }
        if (this.coinSprite == null) {
            this.coinSprite = new Sprite(GameUtil.loadImage(resourcePath + "coin.png"), 13, 13);
            this.coinSprite.setFrameSequence(this.coinFrames);
            this.coinSprite.setRefPixel(6, 6);
            this.coinSprite.setPosition((screenWidth - 2) - this.coinSprite.getWidth(), 2);
        }
        this.coinSprite.paint(graphics);
        this.coinSprite.nextFrame();
        TextRenderer.drawString(graphics, "" + this.bonusScore, ((screenWidth - this.coinSprite.getWidth()) - font.stringWidth("" + this.bonusScore)) - 5, 0);
        // The shown score moves toward coins by 5 per frame and is clamped on arrival; from 50 to
        // 37 it shows 45, 40, 37, then the coin animation is reset.
        if (this.bonusScore > this.coins) {
            this.bonusScore -= 5;
            if (this.bonusScore <= this.coins) {
                this.bonusScore = this.coins;
                this.coinSprite.setFrameSequence(this.coinFrames);
            }
        } else if (this.bonusScore < this.coins) {
            this.bonusScore += 5;
            if (this.bonusScore >= this.coins) {
                this.bonusScore = this.coins;
                this.coinSprite.setFrameSequence(this.coinFrames);
            }
        }
        // When draw returns false, the pending key is passed to the dialog and the key state
        // and counters are cleared.
        if (messageBox != null && !messageBox.draw(graphics)) {
            messageBox.handleKey(frameKeys);
            frameKeys = 0;
            clearKeys();
            heldKeys = 0;
        }
        String blank;
        if (this.inTutorial == ACTIVE) {
            if (messageBox == null) {
                if (this.skipPrompt == 0) {
                    GameSettings.drawLeftSoftKey(graphics, GameUtil.getText(179));
                    GameSettings.drawRightSoftKey(graphics, GameUtil.getText(71));
                    return;
                }
                GameSettings.drawLeftSoftKey(graphics, GameUtil.getText(33));
                GameSettings.drawRightSoftKey(graphics, GameUtil.getText(34));
                return;
            }
            // While a dialog is open the softkey bars are filled with spaces as wide as their
            // usual labels, so their size stays the same but no label is shown.
            blank = "";
            while (fontMedium.stringWidth(blank) < fontMedium.stringWidth(GameUtil.getText(179))) {
                blank += " ";
            }
            GameSettings.drawLeftSoftKey(graphics, blank);
            blank = "";
            while (fontMedium.stringWidth(blank) < fontMedium.stringWidth(GameUtil.getText(71))) {
                blank += " ";
            }
            GameSettings.drawRightSoftKey(graphics, blank);
            return;
        }
        GameSettings.drawLeftSoftKey(graphics, GameUtil.getText(82));
        GameSettings.drawRightSoftKey(graphics, GameUtil.getText(179));
    }

    private void handleShopInput() {
        int allowedOnly;
        char key;
        int matchIndex;
        if (this.inTutorial == ACTIVE) {
            if (dialogText != null) {
                showDialog();
            }
            if (messageBox != null) {
                if (messageBox.finished) {
                    if (messageBox != null) {
                        messageBox.close();
                    }
                    messageBox = null;
                    frameKeys = 0;
                    clearKeys();
                    heldKeys = 0;
                }
                return;
            }
        }
        if (this.fadeDirection == 0) {
            key = '?';
            allowedOnly = 0;
            matchIndex = -1;
            if (this.inTutorial == ACTIVE) {
                if (this.skipPrompt == ACTIVE) {
                    // The key codes are the GameCanvas key state bits: 2 up, 4 left, 32 right, 64
                    // down, 256 fire, 512 game A, 1024 game B.
                    if (frameKeys == 1024) {
                        this.skipPrompt = 0;
                        if (this.shopText != null) {
                            this.shopText.close();
                        }
                        this.shopText = null;
                        clearKeys();
                        return;
                    } else if (frameKeys == 512) {
                        clearKeys();
                        this.skipPrompt = 0;
                        this.scriptState = 0;
                        this.scriptStep = (byte) (this.scriptSteps.length - 1);
                        this.tutorialPending[this.gameMode] = 0;
                        gameState = 0;
                        return;
                    }
                } else if (frameKeys == 4) {
                    key = 'L';
                    allowedOnly = 1;
                } else if (frameKeys == 2) {
                    key = 'U';
                    allowedOnly = 1;
                } else if (frameKeys == 64) {
                    key = 'D';
                    allowedOnly = 1;
                } else if (frameKeys == 32) {
                    key = 'R';
                    allowedOnly = 1;
                } else if (frameKeys == 256) {
                    allowedOnly = 1;
                    if (this.shopTab == 0) {
                        key = 'X';
                    } else if (this.shopTab == 1) {
                        // The buy key is recorded as the first digit of the cursor index, which
                        // matches the buffered '0', '1' and '2' only for single-digit indexes.
                        key = ("" + this.cursorIndex).charAt(0);
                    }
                } else if (frameKeys == 1024 && dialogText == null && messageBox == null) {
                    this.skipPrompt = ACTIVE;
                    this.shopText = new MessageBox(GameUtil.getText(181), 0, this.shopBackground.getHeight(), screenWidth, (screenHeight - this.shopBackground.getHeight()) - 9, 2, 2, 3, 256, font);
                    clearKeys();
                    return;
                } else if (frameKeys == 512) {
                    key = 'X';
                }
                // In tutorial mode expectedKeys holds the key characters still expected;
                // allowedOnly stays 1 only if every buffered character is L, R, 0, 1, 2 or X.
                if (this.expectedKeys != null) {
                    int k = 0;
                    while (k < this.expectedKeys.size()) {
                        boolean value = ((Character) this.expectedKeys.elementAt(k)).charValue() == 'L' || ((Character) this.expectedKeys.elementAt(k)).charValue() == 'R' || ((Character) this.expectedKeys.elementAt(k)).charValue() == '0' || ((Character) this.expectedKeys.elementAt(k)).charValue() == '1' || ((Character) this.expectedKeys.elementAt(k)).charValue() == '2' || ((Character) this.expectedKeys.elementAt(k)).charValue() == 'X';
                        allowedOnly &= value ? 1 : 0;
                        k++;
                    }
                    k = 0;
                    // Consumes the first match for the pressed key; matchIndex stays -1 when the
                    // key was not expected.
                    while (k < this.expectedKeys.size()) {
                        if (((Character) this.expectedKeys.elementAt(k)).charValue() == key) {
                            matchIndex = k;
                            this.expectedKeys.removeElementAt(k);
                            break;
                        }
                        k++;
                    }
                }
                // The pressed key is not one the tutorial expects: show the hint
                if ((matchIndex == -1 && allowedOnly == 0 && this.hintTextId != -1 && messageBox == null && key != '?') || ((key != '?' && (key == '0' || key == '1' || key == '2' || key == 'X')) && matchIndex == -1 && this.hintTextId != -1)) {
                    dialogText = GameUtil.getText(this.hintTextId);
                    clearKeys();
                    return;
                }
            }
            if (frameKeys == 2) {
                if (this.shopText != null) {
                    this.shopText.handleKey(frameKeys);
                    return;
                }
            } else if (frameKeys == 64) {
                if (this.shopText != null) {
                    this.shopText.handleKey(frameKeys);
                    return;
                }
            } else if (frameKeys == 32) {
                // In tutorial mode the cursor moves only when the key was expected or the buffer
                // is limited to the allowed characters.
                if (this.shopTab == 1 && this.cursorIndex < itemPrices.length - 1 && (this.inTutorial == 0 || (this.inTutorial == ACTIVE && (allowedOnly != 0 || matchIndex != -1)))) {
                    this.cursorIndex++;
                    this.animTimer = 0;
                    this.blinkState = ACTIVE;
                    if (this.shopText != null) {
                        this.shopText.close();
                    }
                    this.shopText = null;
                    return;
                }
            } else if (frameKeys == 4 && this.cursorIndex > 0) {
                if (this.inTutorial == 0 || (this.inTutorial == ACTIVE && (allowedOnly != 0 || matchIndex != -1))) {
                    this.cursorIndex--;
                    this.animTimer = 0;
                    this.blinkState = ACTIVE;
                    if (this.shopText != null) {
                        this.shopText.close();
                    }
                    this.shopText = null;
                    return;
                }
            } else if (frameKeys == 256) {
                // A purchase needs enough coins, an expected key in tutorial mode, and for item 2
                // a count below 3.
                if (this.shopTab == 1 && itemPrices[this.cursorIndex] <= this.coins && ((this.inTutorial == 0 || (this.inTutorial == ACTIVE && matchIndex != -1)) && (this.cursorIndex != 2 || (this.cursorIndex == 2 && this.itemCounts[2] < 3)))) {
                    this.coins -= itemPrices[this.cursorIndex];
                    this.itemCounts[this.cursorIndex]++;
                    this.blinkState = ACTIVE;
                    this.animTimer = -10;
                    this.coinSprite.setFrameSequence(this.coinFramesSpent);
                    if (this.purchases == null) {
                        this.purchases = new Vector();
                    }
                    // Each purchase is recorded so game A can refund the most recent one.
                    this.purchases.addElement(new Byte(this.cursorIndex));
                    if (this.inTutorial == 0 && soundPlayer != null) {
                        soundPlayer.play(6);
                        return;
                    }
                }
            } else if (frameKeys == 1024) {
                if (this.inTutorial == 0) {
                    leaveShop();
                    startFadeOut();
                    return;
                }
            } else if (frameKeys == 512 && this.purchases != null && this.purchases.size() > 0) {
                if (this.inTutorial == 0) {
                    byte lastbought = ((Byte) this.purchases.elementAt(this.purchases.size() - 1)).byteValue();
                    // The refund is made only when the item count is nonzero, so a count never
                    // goes negative.
                    if (this.itemCounts[lastbought] != 0) {
                        this.purchases.removeElementAt(this.purchases.size() - 1);
                        this.coinSprite.setFrameSequence(this.coinFramesSpent);
                        this.itemCounts[lastbought]--;
                        this.coins += itemPrices[lastbought];
                    }
                    return;
                }
                // Leaving the shop in tutorial mode drops the shop images before loading the HUD,
                // so both sets are not held at once.
                if (this.inTutorial == ACTIVE && matchIndex != -1) {
                    gameState = 0;
                    this.shopBackground = null;
                    shopIcons = null;
                    this.shopBar = null;
                    // The coin sprite is pointed at a 1x1 image so it no longer holds the coin
                    // image.
                    Image image = Image.createImage(1, 1);
                    this.coinSprite.setImage(image, 1, 1);
                    this.coinSprite = null;
                    JAmain.collectGarbage();
                    loadHudImages();
                    loadDetector((byte) 0);
                    if (cursorSprite == null) {
                        Image cursorImage = GameUtil.loadImage(resourcePath + "cursore.png");
                        cursorSprite = new Sprite(cursorImage, cursorImage.getWidth() / cursorFrames, cursorImage.getHeight());
                        cursorSprite.setFrameSequence(cursorFrameMap[0]);
                        resetSelector(0);
                    }
                    this.inventoryBar = GameUtil.loadImage(resourcePath + "invbar.png");
                    JAmain.collectGarbage();
                }
            }
        }
    }

    private void drawInventoryBar(Graphics graphics) {
        String hint;
        if (this.inventoryBar == null) {
            this.inventoryBar = GameUtil.loadImage(resourcePath + "invbar.png");
            this.inventoryX = -this.inventoryBar.getWidth();
        }
        if (itemIcons == null) {
            itemIcons = GameUtil.loadImage(resourcePath + "bonus_ico.png");
        }
        // Slides the bar in by a third of the remaining distance plus one pixel, so it still moves
        // when the third rounds to zero; a 100 px bar goes -100, -66, -43, -28, -18, -11, -7, -4,
        // -2, -1, 0.
        if (this.toolbarShown == ACTIVE && this.toolbarCollapsed == 0 && this.inventoryX < 0) {
            this.inventoryX += (-this.inventoryX) / 3;
            this.inventoryX++;
            if (this.inventoryX > 0) {
                this.inventoryX = 0;
            }
        } else if (this.toolbarCollapsed == ACTIVE && this.inventoryX > (-this.inventoryBar.getWidth())) {
            this.inventoryX += ((-this.inventoryBar.getWidth()) - this.inventoryX) / 3;
            this.inventoryX--;
            if (this.inventoryX < (-this.inventoryBar.getWidth())) {
                this.inventoryX = -this.inventoryBar.getWidth();
            }
            if (this.inventoryX == (-this.inventoryBar.getWidth())) {
                this.toolbarShown = 0;
                this.toolbarCollapsed = 0;
            }
        }
        // In tutorial mode, the bar being fully shown satisfies the 'O' step of the expected
        // input.
        if (this.inventoryX == 0 && this.inTutorial == ACTIVE) {
            this.expectedKeys.removeElement(new Character('O'));
        }
        graphics.drawImage(this.inventoryBar, this.inventoryX, 0, 0);
        int x = this.inventoryX + 2;
        int iconWidth = itemIcons.getWidth() / 8;
        int iconHeight = itemIcons.getHeight();
        for (byte i = 0; i < 4; i++) {
            // The icon strip holds eight frames; frame i + 4 is the highlighted version of item i.
            if (this.itemSlot == i && this.selectedItem >= ACTIVE && this.blinkState == ACTIVE) {
                graphics.drawRegion(itemIcons, (i + 4) * iconWidth, 0, iconWidth, iconHeight, 0, x, 1, 0);
            } else {
                graphics.drawRegion(itemIcons, i * iconWidth, 0, iconWidth, iconHeight, 0, x, 1, 0);
            }
            x += iconWidth + 1;
            TextRenderer.drawString(graphics, "" + this.itemCounts[i], x, 0);
            // Every count gets the width of "00", so counts of up to two digits keep the columns
            // fixed.
            x += fontMedium.stringWidth("00") + 2;
        }
        if (this.selectedItem >= ACTIVE && messageText == null && this.skipPrompt == 0 && this.gameOver == 0 && this.roundCleared == 0 && !this.mineHit) {
            // The text must contain '|'; the parts before and after it are drawn as two centred
            // lines around mid-screen.
            hint = GameUtil.getText(128);
            if (font != null) {
                TextRenderer.drawString(graphics, hint.substring(0, hint.indexOf("|")), (screenWidth - font.stringWidth(hint.substring(0, hint.indexOf("|")))) >> 1, ((screenHeight - (TextRenderer.lineHeight() * 2)) + 1) >> 1);
                TextRenderer.drawString(graphics, hint.substring(hint.indexOf("|") + 1), (screenWidth - font.stringWidth(hint.substring(hint.indexOf("|") + 1))) >> 1, (((screenHeight - (TextRenderer.lineHeight() * 2)) + 1) >> 1) + (TextRenderer.lineHeight() + 1));
                return;
            }
            // Without the bitmap font the system font is used, and its colour flips with
            // blinkState to make the hint blink.
            graphics.setFont(systemFont);
            if (this.blinkState == ACTIVE) {
                graphics.setColor(0);
            } else {
                graphics.setColor(-1);
            }
            graphics.drawString(hint.substring(0, hint.indexOf("|")), (screenWidth - systemFont.stringWidth(hint.substring(0, hint.indexOf("|")))) >> 1, ((screenHeight - (systemFont.getHeight() * 2)) + 1) >> 1, 0);
            graphics.drawString(hint.substring(hint.indexOf("|") + 1), (screenWidth - systemFont.stringWidth(hint.substring(hint.indexOf("|") + 1))) >> 1, (((screenHeight - (systemFont.getHeight() * 2)) + 1) >> 1) + (systemFont.getHeight() + 1), 0);
        }
    }

    /**
     * Images are released before JAmain.collectGarbage so they can be reloaded for the next level.
     */
    private void leaveShop() {
        afterFade = ACTIVE;
        this.stepTime = System.currentTimeMillis();
        this.purchases = null;
        this.menuBackground = null;
        GameSettings.cachedPanel = null;
        this.inventoryBar = null;
        this.barImage = null;
        this.digitsImage = null;
        itemIcons = null;
        this.shopBackground = null;
        this.coinSprite = null;
        shopIcons = null;
        JAmain.collectGarbage();
        // Only a non-intro run advances currentLevel; the career level rises at most to 5.
        if (introFlag == 0) {
            this.currentLevel++;
            if (unlockedLevels < 5) {
                unlockedLevels++;
                GameUtil.openStore("MS_Unlocked");
                // The save record has six comma-separated fields in a fixed order, so any reader
                // depends on this order.
                GameUtil.writeString("" + unlockedDetectors + "," + unlockedLevels + "," + bonusUnlocked + "," + this.completedDifficulties[0] + "," + this.completedDifficulties[1] + "," + this.completedDifficulties[2]);
                GameUtil.closeStore();
            }
        } else {
            introFlag = 0;
        }
        clearKeys();
        openLevelSelect((byte) 0, false, (byte) 1);
    }

    private void sortReveals() {
        if (!this.reveals.isEmpty()) {
            quickSort(this.reveals, 0, this.reveals.size() - 1);
        }
    }

    // Sorts the reveals by their third value, using the last element of each range as pivot
    private void quickSort(Vector entries, int left, int right) {
        // Only the left part recurses; the right part is handled by looping with left moved past
        // the pivot, which keeps the recursion depth lower on sorted input.
        while (right > left) {
            int first = left;
            int i = first - 1;
            int j = right;
            while (true) {
                // The scan up from the left needs no bound check because the pivot at right
                // satisfies >= against itself, so i always stops at or before right.
                if (((int[]) this.reveals.elementAt(++i))[2] >= ((int[]) this.reveals.elementAt(right))[2]) {
                    // The scan down stops at first so j never runs below the left end of the range
                    // when every element is above the pivot.
                    while (((int[]) this.reveals.elementAt(right))[2] < ((int[]) this.reveals.elementAt(--j))[2] && j != first) {
                    }
                    if (i < j) {
                        swapReveals(i, j);
                        continue;
                    }
                    // Once the scans cross, the pivot moves into slot i; everything before it has
                    // a third value at most the pivot's and everything after it at least that.
                    swapReveals(i, right);
                    int pivot = i;
                    quickSort(entries, left, pivot - 1);
                    left = pivot + 1;
                    break;
                }
            }
        }
    }

    private void swapReveals(int i, int j) {
        int[] temp = (int[]) this.reveals.elementAt(i);
        this.reveals.setElementAt(this.reveals.elementAt(j), i);
        this.reveals.setElementAt(temp, j);
    }

    /**
     * Takes coordinates relative to the grid, unlike flagCell, which takes absolute ones;
     * gridOffsetX and gridOffsetY are added only when writing cellLayers.
     */
    private void revealCell(int x, int y) {
        // Bit 16 marks a mine, so a mine cell is never revealed or counted here.
        if (!isFlagSet(this.cellFlags[x][y], 16)) {
            if (!(this.bombAiming != 0 || this.multiReveal != 0 || this.bigReveal || GameSettings.soundEnabled != 1 || GameSettings.musicMode != 0)) {
                soundPlayer.play(1);
            }
            // Bit 0x80 marks the cell as revealed.
            this.cellFlags[x][y] |= 0x80;
            this.cellLayers[0][this.gridOffsetX + x][this.gridOffsetY + y] = (byte) (8 + this.firstTileIds[this.tileIndex]);
            int mines = 0;
            // Counts mines in the 3x3 block around the cell and skips positions off the grid, so
            // edge and corner cells check fewer neighbours.
            for (int i = x - 1; i <= x + 1; i++) {
                for (int j = y - 1; j <= y + 1; j++) {
                    if (i >= 0 && i < this.cellFlags.length && j >= 0) {
                        if (j < this.cellFlags[0].length && isFlagSet(this.cellFlags[i][j], 16)) {
                            mines++;
                        }
                    }
                }
            }
            // With no neighbouring mines only layer 0 changes; with three, the active layer gets
            // tile 2 plus the firstTileIds offset.
            if (mines > 0) {
                this.cellLayers[this.activeLayer][this.gridOffsetX + x][this.gridOffsetY + y] = (byte) ((mines - 1) + this.firstTileIds[this.tileIndex]);
            }
        }
    }

    /**
     * Takes absolute coordinates: cellFlags is indexed after subtracting the grid offset,
     * cellLayers is not.
     */
    private void flagCell(int x, int y) {
        if (!this.flagAction) {
            if (this.bombAiming == 0 && GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0) {
                soundPlayer.play(2);
            } else {
                this.flagAction = false;
            }
        }
        // A cell that already has bit 32 and not bit 64 is left unchanged.
        if (isFlagSet(this.cellFlags[x - this.gridOffsetX][y - this.gridOffsetY], 32) || isFlagSet(this.cellFlags[x - this.gridOffsetX][y - this.gridOffsetY], 64)) {
            // Bit 64 turns into bit 32 only while flagCounts[0] is below mineCount; otherwise the cell
            // keeps bit 64.
            if (isFlagSet(this.cellFlags[x - this.gridOffsetX][y - this.gridOffsetY], 64) && this.flagCounts[0] < this.mineCount) {
                this.flagCounts[this.activeSide]++;
                this.cellFlags[x - this.gridOffsetX][y - this.gridOffsetY] |= 32;
                // Masking with -65 clears only bit 64.
                this.cellFlags[x - this.gridOffsetX][y - this.gridOffsetY] &= -65;
                this.cellLayers[0][x][y] = (byte) (17 + this.firstTileIds[this.tileIndex]);
                this.cellLayers[this.activeLayer][x][y] = (byte) ((this.activeSide + 12) + this.firstTileIds[this.tileIndex]);
            }
        } else if (this.flagCounts[0] < this.mineCount) {
            this.flagCounts[this.activeSide]++;
            this.cellLayers[0][x][y] = (byte) (17 + this.firstTileIds[this.tileIndex]);
            this.cellLayers[this.activeLayer][x][y] = (byte) ((this.activeSide + 12) + this.firstTileIds[this.tileIndex]);
            this.cellFlags[x - this.gridOffsetX][y - this.gridOffsetY] |= 32;
        } else {
            this.cellLayers[0][x][y] = (byte) (17 + this.firstTileIds[this.tileIndex]);
            this.cellLayers[this.activeLayer][x][y] = (byte) (16 + this.firstTileIds[this.tileIndex]);
            this.cellFlags[x - this.gridOffsetX][y - this.gridOffsetY] |= 64;
        }
    }

    private void drawParticles(Graphics g) {
        if (this.currentLevel == 1 && this.weatherVariant == ACTIVE) {
            g.setColor(200, 200, 200);
            for (int i = 0; i < particles.length; i++) {
                // Rain falls 11 to 13 pixels per frame; a drop is respawned above the screen at x
                // between -5 and screenWidth + 4.
                particles[i][1] += particles[i][3] + 10;
                if (particles[i][1] >= screenHeight) {
                    particles[i][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
                    particles[i][1] = -3;
                    particles[i][2] = 0;
                    particles[i][3] = Math.abs(random.nextInt() % 3) + 1;
                }
                g.drawLine(particles[i][0], particles[i][1], particles[i][0] + particles[i][2], particles[i][1] + particles[i][3]);
            }
            // A negative rainTimer runs a ten-frame flash, tinting every row with flashRow and
            // filling white on about a third of frames, then restarts the timer at 0 to 699.
            if (this.rainTimer < 0) {
                for (int row = 0; row < screenHeight; row++) {
                    g.drawRGB(this.flashRow, 0, screenWidth, 0, row, screenWidth, 1, true);
                }
                g.setColor(16777215);
                if (Math.abs(random.nextInt() % 3) == 0) {
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                if (this.rainTimer == -10) {
                    this.rainTimer = Math.abs(random.nextInt() % 700);
                }
            }
            this.rainTimer--;
        } else if (this.currentLevel == 3) {
            g.setColor(16777215);
            for (int flake = 0; flake < particles.length; flake++) {
                particles[flake][0] += particles[flake][2];
                particles[flake][1] += particles[flake][3];
                if (particles[flake][1] >= screenHeight) {
                    particles[flake][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
                    particles[flake][1] = 0;
                    particles[flake][2] = Math.abs(random.nextInt() % 2);
                    particles[flake][3] = Math.abs(random.nextInt() % 2) + 1;
                }
                g.fillRect(particles[flake][0], particles[flake][1], particles[flake][3], particles[flake][3]);
            }
        }
    }

    public final void retryLevel(byte mode) {
        if (mode == 0) {
            // Only mode 0 adds the time from tickTimer(3) to the elapsed total.
            this.elapsedTime += this.tickTimer(3);
        }
        this.scriptStep = 0;
        // Mode 0 restores coins and the four item counts saved in levelStartCoins and levelStartItems before
        // returning to the shop.
        if (this.gameMode == 0) {
            introFlag = ACTIVE;
            this.coins = this.levelStartCoins;
            for (int index = 0; index < 4; ++index) {
                this.itemCounts[index] = this.levelStartItems[index];
            }
            this.returnToShop();
        } else {
            // With isometric ACTIVE, a level resumes with its saved indices. Otherwise a
            // free-play board of the current size and mine count is rebuilt.
            if (this.isometric == ACTIVE) {
                this.firstPick = this.tool;
                this.secondPick = this.rivalTool;
                this.gameThread = new GameThread(this, this.gameMode, this.currentLevel, this.difficulty, (byte)0);
                this.gameThread.start();
            } else {
                this.startFadeOut();
                this.gameThread = new GameThread(this, this.gridWidth, this.gridHeight, this.mineCount, ACTIVE);
                this.gameThread.start();
            }
        }
    }

    public final void startTutorial(byte level) {
        this.gameMode = level;
        GameSettings.cachedPanel = null;
        this.resetState();
        introFlag = 0;
        this.weatherVariant = 0;
        this.loading = ACTIVE;
        this.loadProgress = 0;
        this.flushGraphics();
        this.tool = 0;
        this.rivalTool = 1;
        this.currentLevel = 0;
        this.difficulty = 0;
        this.activeSide = 0;
        this.elapsedTime = 0;
        this.coins = startCoins;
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
                    this.scriptSteps = new Vector[rowCount];
                    this.scriptParams = new Vector[rowCount];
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
                    this.scriptSteps[row] = vector;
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
                    this.scriptParams[row] = vector;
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
        this.scriptState = 0;
        this.scriptStep = 0;
        this.skipPrompt = 0;
        // A tutorialPending of 2 for this mode is consumed once: it resets to 0 and makes the last
        // parameter row start with "-4".
        if (this.tutorialPending[this.gameMode] == 2) {
            this.tutorialPending[this.gameMode] = 0;
            this.scriptParams[this.scriptParams.length - 1].setElementAt("-4", 0);
        }
        this.inTutorial = ACTIVE;
        System.gc();
        if (this.fadeDirection == 0) {
            // The countdown starts two short of fadeMax, at 8.
            this.fadeStep = (byte)(this.fadeMax - 2);
            this.fadeDirection = 1;
        } else if (this.fadeDirection == 2) {
            this.fadeDirection = 4;
        }

        this.loadProgress = 20;
        this.flushGraphics();
        // currentLevel and difficulty were reset to 0 above, so this picks the 10x10 map with 10
        // mines.
        this.gridWidth = this.mapSizes[this.currentLevel][0];
        this.gridHeight = this.mapSizes[this.currentLevel][1];
        this.minY = this.gridOffsetY - 1;
        this.maxY = this.gridOffsetY + this.gridHeight;
        this.loadProgress = 30;
        this.flushGraphics();
        this.mineCount = this.mineCounts[this.currentLevel][this.difficulty];
        // Fixed-point 16.16: one minus twice the mine density, times 30, then scaled by
        // 91749/65535 (about 1.4). For 10 mines on 10x10: (20<<16)/100 = 13107, 65536-13107 =
        // 52429, times 30 >>16 = 24, and 24*91749/65535 = 33.
        this.bigFindSize = ((65536 - (2 * this.mineCount << 16) / (this.gridWidth * this.gridHeight)) * 30 >> 16) * 91749 / 65535;
        // 20 coins per mine, so 200 for the first map.
        this.targetSeconds = this.mineCount * 20;
        this.loadProgress = 35;
        this.flushGraphics();
        if (this.currentLevel == 1 && this.weatherVariant == ACTIVE) {
            this.loadMap("2l_10_15_r.mim");
        } else {
            this.loadMap(this.mapFiles[this.currentLevel]);
        }
        // Allocated after loadMap and before placeMines, which fills it.
        this.cellFlags = new byte[this.gridWidth][this.gridHeight];
        this.placeMines(this.gridWidth, this.gridHeight);
        this.loadProgress = 70;
        this.flushGraphics();
        this.tickTimer(1);
        this.sideTools[0] = this.tool;
        this.sideTools[1] = this.rivalTool;
        // detectorSprite is static, so it is loaded only the first time.
        if (detectorSprite == null) {
            this.loadDetector(this.sideTools[this.activeSide]);
        }
        this.loadProgress = 80;
        this.flushGraphics();
        this.loadHudImages();
        this.loadProgress = 90;
        this.flushGraphics();
        if (GameSettings.musicMode == 1) {
            soundPlayer.playMusic(this.currentLevel);
        }
        JAmain.collectGarbage();
        this.loadProgress = 100;
        this.flushGraphics();
        this.loading = 0;
        clearKeys();
        gameState = 0;
    }

    private void useSelectedItem() {
        // Item 1 can never be used here. An item whose count is zero or less shows text 107
        // instead.
        if (this.itemSlot == 1 || this.itemCounts[this.itemSlot] <= 0) {
            showMessage(GameUtil.getText(107), -1, 2000, font, 0);
            return;
        }

        if (this.selectedItem == 1) {
            this.selectedItem = 0;
        } else if (this.selectedItem == 2) {
            this.selectedItem = 0;
            this.toolbarCollapsed = ACTIVE;
        }

        switch (this.itemSlot) {
            case 0:
                if (this.flagCounts[0] + this.flagCounts[1] < this.mineCount) {
                    --this.itemCounts[0];
                    // Math.abs folds the negative remainders of nextInt into 0..n-1. The divisor
                    // stays above zero because the check above keeps flagCounts[0]+flagCounts[1] below
                    // mineCount, as long as both counts are non-negative.
                    int remaining = Math.abs(random.nextInt() % (this.mineCount - this.flagCounts[this.activeSide]));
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
                                this.cursorCell[0] = col + this.gridOffsetX;
                                this.cursorCell[1] = row + this.gridOffsetY;
                                this.updateViewport(this.cursorCell[0], this.cursorCell[1]);
                                this.bonusActive = ACTIVE;
                                if (GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0) {
                                    soundPlayer.play(4);
                                }
                                found = true;
                                break;
                            }
                        }
                        if (found) break;
                    }
                    if (this.inTutorial == ACTIVE) {
                        // Removes the first '0' character queued in expectedKeys, matched by
                        // equals.
                        this.expectedKeys.removeElement(new Character('0'));
                    }
                } else {
                    showMessage(GameUtil.getText(137), -1, 2000, font, 0);
                }
                break;
            case 2:
                this.bombAiming = ACTIVE;
                this.selectedItem = 0;
                break;
            case 3:
                if (GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0) {
                    soundPlayer.play(5);
                }
                --this.itemCounts[3];
                this.radarStart = System.currentTimeMillis();
                // The radar range starts as the single cursor row.
                this.maxY = this.minY = this.cursorCell[1];
                this.radarPointer = GameUtil.loadImage(resourcePath + "radar.png");
                this.mineMarker = GameUtil.loadImage(resourcePath + "mina.png");
                this.frameCounter = 0;
                this.radarOn = true;
                break;
        }
    }

    public final void restoreClassic() {
        resetState();
        loadFreePlay();
        setupClassic(this.gridWidth, this.gridHeight, this.mineCount, (byte)0);
    }

    public final void setupClassic(int width, int height, int mineCount, byte mode) {
        this.releaseCaches();
        this.releaseBoardImages();
        if (mode == ACTIVE) {
            resetState();
        }
        this.gameMode = 1;
        this.isometric = 0;
        this.gridWidth = width;
        this.gridHeight = height;
        // Six empty cells of margin on every side; the playable grid occupies board indices 6 up
        // to width+5.
        this.boardWidth = width + 12;
        this.boardHeight = height + 12;
        this.gridOffsetX = 6;
        this.gridOffsetY = 6;
        this.mineCount = mineCount;
        this.targetSeconds = 23 * this.mineCount;
        this.bigFindSize = this.gridWidth * this.gridHeight;
        tileSheets = new Image[1];
        tileSheets[0] = GameUtil.loadImage(resourcePath + "classic0.png");
        this.tileIndex = 0;
        this.firstTileIds = new int[1];
        this.firstTileIds[this.tileIndex] = 0;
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
        // restoreClassic does after loadFreePlay.
        if (mode == ACTIVE) {
            this.placeMines(width, height);
            this.cursorCell[0] = this.gridOffsetX;
            this.cursorCell[1] = this.gridOffsetY;
        } else {
            this.buildBoard();
            this.cursorCell[0] = this.gridOffsetX;
            this.cursorCell[1] = this.gridOffsetY;
        }

        this.barImage = GameUtil.loadImage(resourcePath + "bar_c.png");
        this.digitsImage = GameUtil.loadImage(resourcePath + "clock_num.png");
        // clock_num.png holds eleven glyphs of equal width side by side.
        this.digitWidth = this.digitsImage.getWidth() / 11;
        this.digitHeight = this.digitsImage.getHeight();

        int focusX = this.cursorCell[0];
        int focusY = this.cursorCell[1];
        // Keeps the view centre at least edgeMargin cells inside the grid. A 10-wide grid at
        // offset 6 allows only columns 9 to 12.
        if (focusX < this.edgeMargin + this.gridOffsetX) {
            focusX = this.gridOffsetX + this.edgeMargin;
        } else if (focusX >= this.gridOffsetX + this.gridWidth - this.edgeMargin) {
            focusX = this.gridOffsetX + this.gridWidth - this.edgeMargin - 1;
        }
        if (focusY < this.edgeMargin + this.gridOffsetY) {
            focusY = this.gridOffsetY + this.edgeMargin;
        } else if (focusY >= this.gridOffsetY + this.gridHeight - this.edgeMargin) {
            focusY = this.gridOffsetY + this.gridHeight - this.edgeMargin - 1;
        }

        // Half of the visible area in 16.16 cell units. 240 px at 20 px per cell gives 6.0 cells,
        // so the view starts 6 columns left of the clamped cursor.
        int halfW = (screenWidth << 16) / this.classicCellSize / 2;
        int halfH = ((screenHeight - this.barImage.getHeight()) << 16) / this.classicCellSize / 2;
        this.viewColumn = focusX - GameUtil.fixedToInt(halfW);
        this.viewRow = focusY - GameUtil.fixedToInt(halfH);
        this.scrollX = (short)((halfW - (GameUtil.fixedToInt(halfW) << 16)) * this.classicCellSize / 4 / 65535);
        this.scrollY = (short)GameUtil.fixedToInt((halfH - (GameUtil.fixedToInt(halfH) << 16)) * this.classicCellSize);
        this.scrollY = (short)(((this.scrollY << 16) + (this.classicCellSize << 16) / 2) / 65535);

        Image spriteImage = GameUtil.loadImage(resourcePath + "curs_classic.png");
        cursorSprite = new Sprite(spriteImage, spriteImage.getWidth() / 2, spriteImage.getHeight());
        // The cursor image holds two frames side by side. Each frame shows for four ticks, so the
        // cursor blinks.
        cursorSprite.setFrameSequence(new int[]{0, 0, 0, 0, 1, 1, 1, 1});

        int freeW = screenWidth;
        int freeH = screenHeight - this.barImage.getHeight();
        // Boards narrower than the screen are centred instead. Width 10 at 20 px gives (240/20 -
        // 10)/2 = 1 cell of margin, so viewColumn = 6 - 1 = 5 and scrollX = 0.
        if (freeW > width * this.classicCellSize) {
            this.viewColumn = ((freeW << 16) / this.classicCellSize - (width << 16)) / 2;
            this.scrollX = (short)(-((this.viewColumn - (GameUtil.fixedToInt(this.viewColumn) << 16)) * this.classicCellSize >> 16));
            System.out.println(this.viewColumn >> 16);
            this.viewColumn = this.gridOffsetX - GameUtil.fixedToInt(this.viewColumn);
        }
        // Same centring for the height, as rows are also placed every classicCellSize (20 px).
        if (freeH > height * this.classicCellSize) {
            this.viewRow = ((freeH << 16) / this.classicCellSize - (height << 16)) / 2;
            this.scrollY = (short)(-((this.viewRow - (GameUtil.fixedToInt(this.viewRow) << 16)) * this.classicCellSize >> 16));
            this.viewRow = this.gridOffsetY - GameUtil.fixedToInt(this.viewRow);
        }

        this.saveFreePlay();
        JAmain.collectGarbage();
        gameState = 0;
        this.startFadeIn();
    }

    private void drawClassic(Graphics graphics) {
        this.updateRoundEnd();
        if (this.cellFlags != null && this.cellLayers != null && tileSheets != null) {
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

            int explosionX = -1;
            int explosionY = -1;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            for (int layer = 0; layer < 2; ++layer) {
                // Starting one cell up and left of the view origin, shifted by the sub-cell scroll
                // and the shake, fills the partly visible edge cells. Negative map indices are
                // skipped below.
                int startX = -this.scrollX + this.shakeX - this.classicCellSize;
                int startY = -this.scrollY + this.shakeY - this.classicCellSize;
                int mx = this.viewColumn - 1;

                for (int px = startX; px < screenWidth && mx < this.boardWidth; px += this.classicCellSize, ++mx) {
                    int my = this.viewRow - 1;
                    for (int py = startY; py < screenHeight && my < this.boardHeight; py += this.classicCellSize, ++my) {
                        if (mx >= 0 && my >= 0) {
                            // Tiles are 22x21 but placed every 20 px, so each one overlaps its
                            // neighbours. The last grid column and row are cut to 20x20 (trims of
                            // 22-20 and 21-20) so nothing spills past the grid edge.
                            int bottomTrim = my == this.gridOffsetY + this.gridHeight - 1 ? this.tileHeight - this.classicCellSize : 0;
                            int rightTrim = mx == this.gridOffsetX + this.gridWidth - 1 ? this.tileWidth - this.classicCellSize : 0;
                            byte tile = this.cellLayers[layer][mx][my];

                            if (layer == 0) {
                                if (tile != -1 && tile != 11) {
                                    graphics.drawRegion(tileSheets[0], tile * this.tileWidth, 0,
                                            this.tileWidth - rightTrim, this.tileHeight - bottomTrim,
                                            0, px, py, 0);
                                }
                                // Layer 0 only draws the base tile. Cursor, highlight and mine art
                                // are handled once, in layer 1, on top of it.
                                continue;
                            }

                            // Highlights the cursor cell when no bonus is shown. While chordHandled
                            // is ACTIVE, it also highlights grid cells whose isqrt distance to the
                            // cursor is 1 and that have none of flags 32, 64 and 128 set. Grid
                            // bounds are checked before cellFlags is indexed.
                            final byte chordAvailable = (cursorCell[0] == mx && cursorCell[1] == my && bonusActive == 0)
                                    || chordHandled == ACTIVE && mx - gridOffsetX >= 0 && my - gridOffsetY >= 0 && mx - gridOffsetX < gridWidth && my - gridOffsetY < gridHeight
                                    && !isFlagSet(cellFlags[mx - gridOffsetX][my - gridOffsetY], 128) && !isFlagSet(cellFlags[mx - gridOffsetX][my - gridOffsetY], 32)
                                    && !isFlagSet(cellFlags[mx - gridOffsetX][my - gridOffsetY], 64)
                                    && GameUtil.isqrt((mx - cursorCell[0]) * (mx - cursorCell[0]) + (my - cursorCell[1]) * (my - cursorCell[1])) == 1
                                    ? ACTIVE : 0;

                            if (chordAvailable == ACTIVE && this.cellLayers[0][mx][my] == 11) {
                                if (this.blinkState == ACTIVE) {
                                    graphics.drawRegion(tileSheets[0], 9 * this.tileWidth, 0,
                                            this.tileWidth - rightTrim, this.tileHeight - bottomTrim,
                                            0, px, py, 0);
                                } else {
                                    graphics.drawRegion(tileSheets[0], 10 * this.tileWidth, 0,
                                            this.tileWidth - rightTrim, this.tileHeight - bottomTrim,
                                            0, px, py, 0);
                                }
                            } else if (this.cellLayers[0][mx][my] == 11 && chordAvailable == 0) {
                                graphics.drawRegion(tileSheets[0], 11 * this.tileWidth, 0,
                                        this.tileWidth - rightTrim, this.tileHeight - bottomTrim,
                                        0, px, py, 0);
                            }

                            if ((this.mineHit || this.radarOn) && mx >= this.gridOffsetX && my >= this.gridOffsetY
                                    && mx - this.gridOffsetX < this.cellFlags.length && my - this.gridOffsetY < this.cellFlags[0].length
                                    && isFlagSet(this.cellFlags[mx - this.gridOffsetX][my - this.gridOffsetY], 16)) {
                                // Mine art alternates between tiles 14 and 15 halfway through each
                                // 13-tick animTick cycle.
                                int mineArt = 14;
                                if (this.animTick > 6) {
                                    ++mineArt;
                                }
                                graphics.drawRegion(tileSheets[0], this.tileWidth * mineArt, 0,
                                        this.tileWidth - rightTrim, this.tileHeight - bottomTrim,
                                        0, px, py, 0);
                            }

                            // Only the screen position is recorded here; the explosion is drawn
                            // after the whole board so it sits on top.
                            if (this.mineHit && this.hitCol == mx && this.hitRow == my) {
                                explosionX = px;
                                explosionY = py;
                                this.detectorState = 3;
                            }

                            if (tile > -1) {
                                graphics.drawRegion(tileSheets[0], tile * this.tileWidth, 0,
                                        this.tileWidth - rightTrim, this.tileHeight - bottomTrim,
                                        0, px, py, 0);
                            }

                            if (mx == cursorCell[0] && my == cursorCell[1]) {
                                cursorSprite.setPosition(px, py);
                            }
                        }
                    }
                }
            }

            cursorSprite.paint(graphics);
            cursorSprite.nextFrame();
            // Once drawExplosion returns true, it is not called again until explosionDone is
            // cleared.
            if (explosionX != -1 && explosionY != -1 && !this.explosionDone) {
                this.explosionDone = this.drawExplosion(graphics, explosionX, explosionY);
            }

            if (resultsShown == ACTIVE) {
                this.drawResults(graphics);
            }

            if (this.gameOver == ACTIVE) {
                String s = GameUtil.getText(88);
                // Text 88 holds two lines split by "|", each drawn centred, one line height apart.
                String line = s.substring(0, s.indexOf("|"));
                int halfWidth = font.stringWidth(line) >> 1;
                TextRenderer.drawString(graphics, line, (screenWidth >> 1) - halfWidth, screenHeight >> 2);
                String second = GameUtil.getText(88);
                line = second.substring(second.indexOf("|") + 1);
                halfWidth = font.stringWidth(line) >> 1;
                TextRenderer.drawString(graphics, line, (screenWidth >> 1) - halfWidth, (screenHeight >> 2) + TextRenderer.lineHeight() + 1);
            }

            // The idle prompt appears after 80 idle ticks and blinks with blinkState.
            if (this.idleTicks >= 80 && this.roundCleared == ACTIVE && this.gameMode != 0 && this.blinkState == ACTIVE) {
                String s = GameUtil.getText(29);
                TextRenderer.drawString(graphics, s, screenWidth - font.stringWidth(s) >> 1, screenHeight - TextRenderer.lineHeight() >> 1);
            }

            // A three-frame flash: overlay, full white, overlay, then off. Unless the hint is
            // showing, each step sets a new, smaller shake: remainders up to 11, then 7, then 5,
            // in either direction.
            if (this.flashStage == 0) {
                for (int row = 0; row < screenHeight; ++row) {
                    // With a scan length of screenWidth and a height of 1, the single row in
                    // flashRow is repeated down the whole screen, alpha blended.
                    graphics.drawRGB(this.flashRow, 0, screenWidth, 0, row, screenWidth, 1, true);
                }
                ++this.flashStage;
                if (!this.mineHit) {
                    this.shakeX = random.nextInt() % 12;
                    this.shakeY = random.nextInt() % 12;
                }
            } else if (this.flashStage == 1) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                ++this.flashStage;
                if (!this.mineHit) {
                    this.shakeX = random.nextInt() % 8;
                    this.shakeY = random.nextInt() % 8;
                }
            } else if (this.flashStage == 2) {
                for (int row = 0; row < screenHeight; ++row) {
                    graphics.drawRGB(this.flashRow, 0, screenWidth, 0, row, screenWidth, 1, true);
                }
                this.flashStage = -1;
                if (!this.mineHit) {
                    this.shakeX = random.nextInt() % 6;
                    this.shakeY = random.nextInt() % 6;
                }
            }
        }
    }

    /**
     * Drives the end-of-round sequence one frame at a time. It only starts once the two counts in
     * flagCounts plus revealedCount cover every cell of the grid, and the milestones fall on idleTicks 1,
     * 10, 50 and 80.
     */
    private void updateRoundEnd() {

        if (this.roundCleared == 0 
            && this.flagCounts[0] + this.flagCounts[1] + this.revealedCount == this.gridWidth * this.gridHeight 
            && this.idleTicks < 80) {
            this.idleTicks++;

            // Idle tick 1
            if (this.idleTicks == 1) {
                this.setPose(4, this.facing);

                if (this.isometric == ACTIVE) {
                    detectorSprite.setVisible(true);
                }

                if (this.timerState == 0) {
                    this.tickTimer(2);
                }
            }

            // Idle tick 10
            if (this.idleTicks == 10) {
                if (this.gameMode == 2 || this.gameMode == 3) {
                    int isDraw = 0;

                    // On a draw activeSide keeps its previous value and no sprite sheet is
                    // reloaded.
                    if (this.flagCounts[0] == this.flagCounts[1]) {
                        isDraw = 1;
                    }

                    if (this.flagCounts[0] > this.flagCounts[1]) {
                        this.activeSide = 0;
                        this.loadDetector(this.sideTools[this.activeSide]);
                    }

                    if (this.flagCounts[0] < this.flagCounts[1]) {
                        this.activeSide = 1;
                        this.loadDetector(this.sideTools[this.activeSide]);
                    }

                    if (isDraw == 0) {
                        if (this.gameMode == 2) {
                            this.showMessage(GameUtil.getText(RESULT_TEXT_IDS[1 + this.activeSide]), 0, 2500, fontLarge, 50001);
                        } else if (this.gameMode == 3) {
                            this.showMessage(GameUtil.getText(RESULT_TEXT_IDS[3 + this.activeSide]), 0, 2500, fontLarge, 50001);
                        }
                    } else {
                        this.showMessage(GameUtil.getText(RESULT_TEXT_IDS[5]), 0, 2500, fontLarge, 50001);
                    }
                } else {
                    this.showMessage(GameUtil.getText(RESULT_TEXT_IDS[0]), 0, 2500, fontLarge, 50001);
                }

                if (this.isometric == ACTIVE) {
                    this.detectorState = 8;
                    if (this.sideTools[this.activeSide] == 0) {
                        // The sheet holds four equal-width frames side by side, which are cycled 0
                        // to 3.
                        Image image = GameUtil.loadImage(resourcePath + "minarotante.png");
                        toolSprite = new Sprite(image, image.getWidth() / 4, image.getHeight());
                        toolSprite.setRefPixel(8, 17);
                        toolSprite.setFrameSequence(new int[] { 0, 1, 2, 3 });
                    }

                    this.stateChanged = ACTIVE;
                }
            }

            // Idle tick 50
            if (this.idleTicks == 50) {
                // Setting roundCleared here ends the outer block early, so tick 80 is never reached
                // on this path.
                if (this.currentLevel == 4 && this.gameMode == 0) {
                    this.roundCleared = ACTIVE;
                    this.elapsedTime += tickTimer(3);
                    endRound();
                } else {
                    resultsShown = ACTIVE;
                    if (soundPlayer != null) {
                        SoundPlayer.releaseAll();
                    }

                    this.countingUp = 0;
                    int timeLeft = this.tickTimer(3);
                    // targetSeconds must be nonzero or the division throws. remaining must stay below
                    // 32768 for the shift to fit in an int. Worked example: targetSeconds 100 and
                    // timeLeft 50 give remaining 150, then 9830400 / 100 * 100 / 65535 = 150. A
                    // timeLeft of 2 * targetSeconds gives 0, and anything larger gives a negative
                    // value.
                    int remaining = 2 * targetSeconds - timeLeft;
                    this.bonusScore = ((remaining << 16) / targetSeconds) * 100 / 65535;
                    this.roundPoints = 0;
                    this.phaseStart = System.currentTimeMillis();
                }
            }

            // Idle tick 80
            if (this.idleTicks >= 80) {
                if (this.gameMode != 0) {
                    this.roundCleared = ACTIVE;
                }

                if (this.gameMode == 1 || this.gameMode == 3) {
                    GameUtil.deleteStore("MS_FreePlay");
                }

                endRound();
            }
        }

        // A separate sequence that reuses idleTicks. Here the count is not capped and keeps
        // growing past 120.
        if (this.detectorState == 3) {

            // Checked before the increment, so it fires on the frame that enters with idleTicks at
            // 1.
            if (this.idleTicks == 1 && this.gameMode == 0) {
                saveCareer(ACTIVE);
            }

            if (this.timerState == 0) {
                this.tickTimer(2);
            }

            ++this.idleTicks;

            // Idle tick 60
            if (this.idleTicks == 60) {
                if ((this.gameMode == 0 || this.gameMode == 1) && this.isometric == ACTIVE) {
                    this.showMessage(GameUtil.getText(90), -1, 2500, fontLarge, 50001);
                } else if ((this.gameMode == 0 || this.gameMode == 1) && this.isometric == 0) {
                    this.showMessage(GameUtil.getText(80), -1, 2500, fontLarge, 50001);
                } else if (this.gameMode == 2) {
                    // 2 - activeSide picks the other side's entry of the pair used at tick 10.
                    this.showMessage(GameUtil.getText(RESULT_TEXT_IDS[2 - this.activeSide]), 0, 2500, fontLarge, 50001);
                } else if (this.gameMode == 3) {
                    this.showMessage(GameUtil.getText(RESULT_TEXT_IDS[4 - this.activeSide]), 0, 2500, fontLarge, 50001);
                }
            }

            // Re-asserted on every frame from 120 on.
            if (this.idleTicks >= 120) {
                this.gameOver = ACTIVE;
            }
        }

    }

    // The offsets are 16.16 fixed point values
    private final byte[] moveSprite(int[] cell, int[] offset, byte direction, byte bob, int speed) {
        // walkPath holds int[] waypoints. Once walkStep passes the last one, waypoint keeps the
        // final target.
        if (this.walkStep < this.walkPath.size()) {
            this.waypoint = (int[]) this.walkPath.elementAt(this.walkStep);
        }

        // bob is the vertical bob offset. With config value 1 it sinks by 3 per call down to 0.
        // With config value 0 it swings in steps of 3 and flips direction past ±10, so it runs 0,
        // 3, 6, 9, 12, then 9 down to -12, and so on.
        if (bonusConfig[this.currentLevel][4] == 1 && this.bonusActive == ACTIVE) {
            if (bob > 0) {
                bob = (byte) (bob - 3);
                if (bob < 0) {
                    bob = 0;
                }
            }

            // bonusState 2 keeps this frame switch from repeating.
            if (cell[0] - this.cursorCell[0] == 1 && this.bonusState == 0) {
                this.bonusSprite.setFrameSequence(bonusAnim[this.currentLevel][2]);
                this.bonusState = 2;
            }
        } else if (bonusConfig[this.currentLevel][4] == 0 && this.bonusActive == ACTIVE) {
            if (this.bobPhase == 0) {
                bob = (byte) (bob + 3);
                if (bob >= 10) {
                    this.bobPhase = 1;
                }
            } else if (this.bobPhase == 1) {
                bob = (byte) (bob - 3);
                if (bob <= -10) {
                    this.bobPhase = 0;
                }
            }
        } else if (this.currentLevel == 3 && this.bonusActive == ACTIVE 
            && cell[0] == this.cursorCell[0] && this.bonusState == 0) {
            this.bonusSprite.setFrameSequence(bonusAnim[3][2]);
            this.bonusState = 2;
        }

        // While the bonus is inactive, the direction needed to reach the waypoint is worked out
        // first. If it differs from the current facing, the call only turns and returns without
        // moving. A diagonal offset matches no case and leaves moveDirection unchanged.
        if (cell[0] != this.waypoint[0] || cell[1] != this.waypoint[1]) {
            if (this.bonusActive == 0) {
                if (this.waypoint[0] == cell[0] && this.waypoint[1] > cell[1]) {
                    this.moveDirection = 1;
                } else if (this.waypoint[0] == cell[0] && this.waypoint[1] < cell[1]) {
                    this.moveDirection = 2;
                } else if (this.waypoint[0] < cell[0] && this.waypoint[1] == cell[1]) {
                    this.moveDirection = 3;
                } else if (this.waypoint[0] > cell[0] && this.waypoint[1] == cell[1]) {
                    this.moveDirection = 0;
                }

                // For anim state 2 the first mismatch only counts up initialTile, which delays the
                // turn by one call.
                if (this.sideTools[this.activeSide] == 2 && this.moveDirection != direction && this.initialTile == 0) {
                    ++this.initialTile;
                    return new byte[] { direction, bob };
                }

                if (this.moveDirection != direction 
                    && (this.sideTools[this.activeSide] == 2 && this.initialTile == 1 
                        || this.sideTools[this.activeSide] != 2)) {
                    this.initialTile = 0;
                    if (this.moveDirection < 4) {
                        byte turn = turnTable[this.moveDirection][direction];
                        if (turn == -1) {
                            // Columns 8 and 9 hold the choice used when the direct turn is -1.
                            // Even for Integer.MIN_VALUE, where Math.abs stays negative, the
                            // remainder is 0, so the column is always 8 or 9.
                            direction = turnTable[this.moveDirection][8 + Math.abs(random.nextInt()) % 2];
                        } else {
                            direction = turn;
                        }
                    }

                    // Only facings 0, 2 and 7 use mode 0.
                    if (direction != 2 && direction != 7 && direction != 0) {
                        detectorSprite.transform = 2;
                    } else {
                        detectorSprite.transform = 0;
                    }

                    detectorSprite.setFrameSequence(moveTable[this.sideTools[this.activeSide]][direction]);
                    return new byte[] { direction, bob };
                }
            }

            if (this.waypoint[0] == cell[0] && this.waypoint[1] > cell[1]) {
                direction = 1;
                // x moves twice as far as y, giving a 2:1 diagonal. Once the integer part passes
                // half a cell, the offset wraps by one whole cell and the cell steps to the
                // next cell. For example, with cellWidth 16 an x of -9 becomes 7.
                offset[0] -= speed + speed;
                offset[1] += speed;
                if (offset[0] >> 16 < -(halfCellWidth >> 1)) {
                    offset[0] = this.halfCellWidthFixed + offset[0];
                    offset[1] = -(this.halfCellHeightFixed - offset[1]);
                    // On level 2, cells whose layer-0 value equals firstTileIds[tileIndex] + 11 are
                    // marked -100 in the active layer. With anim state 2 the two neighbours across
                    // the path are marked as well, so the cell ±1 must stay inside the grid.
                    if (this.currentLevel == 2 
                        && this.cellLayers[0][cell[0]][cell[1]] == firstTileIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][cell[0]][cell[1]] = -100;
                    }

                    if (this.bonusActive == 0 && this.sideTools[this.activeSide] == 2 
                        && this.currentLevel == 2 
                        && this.cellLayers[0][cell[0] - 1][cell[1]] == firstTileIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][cell[0] - 1][cell[1]] = -100;
                    }

                    if (this.bonusActive == 0 && this.sideTools[this.activeSide] == 2 
                        && this.currentLevel == 2 
                        && this.cellLayers[0][cell[0] + 1][cell[1]] == firstTileIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][cell[0] + 1][cell[1]] = -100;
                    }

                    // The tracked cursor cell follows the sprite only when cursorTarget is 0 and
                    // no bonus is active.
                    if (cursorTarget == 0 && this.bonusActive == 0) {
                        ++this.viewRow;
                    }

                    ++cell[1];
                }
            } else if (this.waypoint[0] == cell[0] && this.waypoint[1] < cell[1]) {
                direction = 2;
                offset[0] += speed + speed;
                offset[1] -= speed;
                if (offset[0] >> 16 > halfCellWidth >> 1) {
                    offset[0] = -(this.halfCellWidthFixed - offset[0]);
                    offset[1] = this.halfCellHeightFixed + offset[1];
                    if (this.currentLevel == 2 
                        && this.cellLayers[0][cell[0]][cell[1]] == firstTileIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][cell[0]][cell[1]] = -100;
                    }

                    if (this.bonusActive == 0 && this.sideTools[this.activeSide] == 2 && this.currentLevel == 2 
                        && this.cellLayers[0][cell[0] - 1][cell[1]] 
                            == firstTileIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][cell[0] - 1][cell[1]] = -100;
                    }

                    if (this.bonusActive == 0 && this.sideTools[this.activeSide] == 2 
                        && this.currentLevel == 2 
                        && this.cellLayers[0][cell[0] + 1][cell[1]] 
                            == firstTileIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][cell[0] + 1][cell[1]] = -100;
                    }

                    if (this.bonusActive == 0 && cursorTarget == 0 && this.bonusActive == 0) {
                        --this.viewRow;
                    }

                    --cell[1];
                }
            } else if (this.waypoint[0] < cell[0] && this.waypoint[1] == cell[1]) {
                direction = 3;
                offset[0] -= speed + speed;
                offset[1] -= speed;
                if (offset[0] >> 16 < -(halfCellWidth >> 1)) {
                    offset[0] = this.halfCellWidthFixed + offset[0];
                    offset[1] = this.halfCellHeightFixed + offset[1];
                    if (this.currentLevel == 2 
                        && this.cellLayers[0][cell[0]][cell[1]] == firstTileIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][cell[0]][cell[1]] = -100;
                    }

                    if (this.bonusActive == 0 && this.sideTools[this.activeSide] == 2 
                        && this.currentLevel == 2 
                        && this.cellLayers[0][cell[0]][cell[1] - 1] 
                            == firstTileIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][cell[0]][cell[1] - 1] = -100;
                    }

                    if (this.bonusActive == 0 && this.sideTools[this.activeSide] == 2 
                        && this.currentLevel == 2 
                        && this.cellLayers[0][cell[0]][cell[1] + 1] 
                            == firstTileIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][cell[0]][cell[1] + 1] = -100;
                    }

                    if (cursorTarget == 0 && this.bonusActive == 0) {
                        --this.viewColumn;
                    }

                    --cell[0];
                }
            } else if (this.waypoint[0] > cell[0] && this.waypoint[1] == cell[1]) {
                direction = 0;
                offset[0] += speed + speed;
                offset[1] += speed;
                if (offset[0] >> 16 > halfCellWidth >> 1) {
                    offset[0] = -(this.halfCellWidthFixed - offset[0]);
                    offset[1] = -(this.halfCellHeightFixed - offset[1]);
                    if (this.currentLevel == 2 
                        && this.cellLayers[0][cell[0]][cell[1]] == firstTileIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][cell[0]][cell[1]] = -100;
                    }

                    if (this.bonusActive == 0 && this.sideTools[this.activeSide] == 2 
                        && this.currentLevel == 2 
                        && this.cellLayers[0][cell[0]][cell[1] - 1] 
                            == firstTileIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][cell[0]][cell[1] - 1] = -100;
                    }

                    if (this.bonusActive == 0 && this.sideTools[this.activeSide] == 2 
                        && this.currentLevel == 2 
                        && this.cellLayers[0][cell[0]][cell[1] + 1] 
                            == firstTileIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][cell[0]][cell[1] + 1] = -100;
                    }

                    if (cursorTarget == 0 && this.bonusActive == 0) {
                        ++this.viewColumn;
                    }

                    ++cell[0];
                }
            }
        }

        // At the waypoint, the bob eases toward 5 in steps of 3 and is clamped there.
        if (cell[0] == this.waypoint[0] && cell[1] == this.waypoint[1]) {
            if (this.bonusActive == ACTIVE && bonusConfig[this.currentLevel][4] == 0) {
                if (bob < 5) {
                    bob = (byte) (bob + 3);
                    if (bob > 5) {
                        bob = 5;
                    }
                } else if (bob > 5) {
                    bob = (byte) (bob - 3);
                    if (bob < 5) {
                        bob = 5;
                    }
                }
            }

            // The offset eases back to the cell centre at the same 2:1 rate and is clamped at zero
            // so it cannot overshoot. Arithmetic shift rounds toward negative infinity, so a
            // negative fraction reads as -1 and keeps easing, while a positive fraction reads as 0
            // and stops.
            if (offset[0] >> 16 != 0 || offset[1] >> 16 != 0) {
                if (offset[0] >> 16 > 0) {
                    offset[0] -= speed + speed;
                    if (offset[0] >> 16 < 0) {
                        offset[0] = 0;
                    }
                } else if (offset[0] >> 16 < 0) {
                    offset[0] += speed + speed;
                    if (offset[0] >> 16 > 0) {
                        offset[0] = 0;
                    }
                }

                if (offset[1] >> 16 > 0) {
                    offset[1] -= speed;
                    if (offset[1] >> 16 < 0) {
                        offset[1] = 0;
                    }
                } else if (offset[1] >> 16 < 0) {
                    offset[1] += speed;
                    if (offset[1] >> 16 > 0) {
                        offset[1] = 0;
                    }
                }

                // Reaching the centre advances to the next waypoint on the following call.
                if (offset[0] >> 16 == 0 && offset[1] >> 16 == 0) {
                    ++this.walkStep;
                }
            }
        }

        return new byte[] { direction, bob };
    }

    /**
     * All four entry points begin the fade and then start a fresh GameThread. The field keeps only
     * the newest one.
     */
    public final void continueGame(byte level) {
        this.startFadeOut();
        this.gameThread = new GameThread(this, level, (byte) -1, (byte) -1, (byte) 2, (byte) 0);
        this.gameThread.start();
    }

    public final void startClassic(int width, int height, int mines) {
        this.startFadeOut();
        this.gameThread = new GameThread(this, width, height, mines, (byte) 1);
        this.gameThread.start();
    }

    public final void continueClassic() {
        this.startFadeOut();
        this.gameThread = new GameThread(this);
        this.gameThread.start();
    }

    public final void playTutorial(byte screen) {
        this.startFadeOut();
        this.gameThread = new GameThread(this, screen);
        this.gameThread.start();
    }

    private void drawTypedText(Graphics g, int y) {
        int x = 2;
        // Each time animTimer reaches 2 the cursor steps one character. It wraps after one extra
        // step past the end, where no character is raised; for "ABC" the cursor runs 0, 1, 2, 3,
        // 0.
        if (this.textCursor < this.currentText.length() && this.animTimer == 2) {
            ++this.textCursor;
            this.animTimer = 0;
        }

        if (this.textCursor == this.currentText.length() && this.animTimer == 2) {
            this.textCursor = 0;
            this.animTimer = 0;
        }

        if (this.backImage != null) {
            // Swaps between the two regions every half second of wall-clock time.
            if (System.currentTimeMillis() % 1000L < 500L) {
                g.drawRegion(this.backImage, 11, 11, 7, 7, 0, 6, y + 2, 0);
            } else {
                g.drawRegion(this.backImage, 36, 7, 15, 15, 0, 2, y, 0);
            }
        }

        x += 17;
        int rightOffset = 0;
        int yShift = TextRenderer.lineHeight() - TextRenderer.lineHeight();

        for (int i = 0; i < this.currentText.length(); ++i) {
            if (i != this.textCursor) {
                TextRenderer.drawString(g, "" + this.currentText.charAt(i), x, y);
            } else {
                // The cursor character is skipped here and drawn last, shifted left by the width
                // difference between font and fontMedium.
                rightOffset = x;
            }

            x += font.stringWidth("" + this.currentText.charAt(i)) + 2;
        }

        // The character under the cursor is drawn raised
        if (this.textCursor < this.currentText.length()) {
            TextRenderer.drawString(g, "" + this.currentText.charAt(this.textCursor), 
                rightOffset - (font.stringWidth("" + this.currentText.charAt(this.textCursor)) 
                    - fontMedium.stringWidth("" + this.currentText.charAt(this.textCursor))), y - yShift);
        }
    }

    /**
     * Index 0 loads "c1.png". The sprite starts hidden and is shown at idle tick 1 when
     * isometric is ACTIVE.
     */
    private void loadDetector(byte index) {
        Image image;
        if ((image = GameUtil.loadImage(resourcePath + "c" + (index + 1) + ".png")) == null) {
            System.out.println("null image! (" + resourcePath + "c" + (index + 1) + ".png)");
        }

        detectorSprite = new Sprite(image, imageWidths[index], image.getHeight());
        JAmain.collectGarbage();
        detectorSprite.setRefPixel(imageOffsets[index][0], imageOffsets[index][1]);
        detectorSprite.setVisible(false);
        detectorSprite.setFrameSequence(frameTable[index][4][0]);
        detectorSprite.transform = 2;
        this.setPose(4, 1);
        this.detectorState = 4;
    }

    static byte resetTextCursor(MineCanvas canvas) {
        canvas.textCursor = 0;
        return 0;
    }

    static String getAssetPrefix() {
        return resourcePath;
    }

    static byte getLastEvent() {
        return introFlag;
    }

    /** Sets up the state that no level load fills in before it is first used. */
    private void initResources() {
        // The texts of the saved language give the names below.
        GameSettings.load();
        detectorNames = new String[] {GameUtil.getText(316), GameUtil.getText(317), GameUtil.getText(318)};
        // Text 319 is the promo title, then the lines of the exit screen, split at '|'.
        creditLines = GameUtil.split(GameUtil.getText(319), "|");
        promoTitle = creditLines[0];
        promoText = GameUtil.getText(320);
        yesLabel = GameUtil.getText(33);
        noLabel = GameUtil.getText(34);
    }

    /** The promo page shown at the start when the MIDlet has a promo page. */
    private void drawSplash(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(17561);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        TextRenderer.drawString(graphics, promoTitle, screenWidth - font.stringWidth(promoTitle) >> 1, screenHeight >> 2);
        TextRenderer.drawString(graphics, promoText, screenWidth - font.stringWidth(promoText) >> 1, screenHeight - TextRenderer.lineHeight() >> 1);
        // left soft key opens promoUrl, right soft key closes the prompt
        TextRenderer.drawString(graphics, yesLabel, 4, screenHeight - TextRenderer.lineHeight() + 1);
        TextRenderer.drawString(graphics, noLabel, screenWidth - font.stringWidth(noLabel) - 4, screenHeight - TextRenderer.lineHeight() + 1);
    }
}
