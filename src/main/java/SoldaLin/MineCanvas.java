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
import javax.microedition.midlet.MIDlet;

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
    public static Thread gameThread2;
   private byte phase = 0;
    private GameThread gameThread;
    private byte busy = 0;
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
    private static byte flag = 0;
    private static int offsetX;
    private static int offsetY;
    private int canvasWidth = -1;
    private int canvasHeight = -1;
   private int messageDuration = 1500;
	private static int cellSize = 40, cellHeight = 20;
    /**
     * Computed once when the canvas is built.
     */
    private int cellOffset = cellWidth - cellHeight;
    public static boolean soundRequested = false;
   private static final int[] messageIds = new int[]{83, 84, 85, 86, 87};
    /**
     * Index layout as used below: 0 is the result for modes other than 2 and 3, 1 and 2 are the
     * mode 2 results per side, 3 and 4 are the mode 3 results per side, and 5 is the draw.
     */
    private static final int[] TEXT_IDS = {76, 77, 78, 79, 80, 81};
    public static byte difficulty;
    public static byte difficultyLevel;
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
    private Vector drawables = new Vector();
   private static int[][] particles;
    private byte textCursor = 0;
    public String currentText = "";
   private byte loadProgress = 0;
    private static int keyStates;
    private static int pressedKeys;
    private static int lastKeyPressed;
    private static int keyState;
    /**
     * Time of the last cursor step
     */
    public long keyHoldStart = -1L;
    /**
     * Milliseconds between cursor steps while a direction is held.
     */
    private int moveDelay = 250;
    private static String appInfo;
    private static String resourcePath;
    public static TextRenderer fontLarge;
    public static TextRenderer fontMedium;
    public static TextRenderer font;
   private TextRenderer altFont = null;
   public static Font font2;
    /**
     * canvasHeight is still -1 here, and -1 / 2 is 0 in Java, so this starts at 0 until
     * loadHudImages sets it.
     */
    private int centerY = canvasHeight / 2;
	public byte blinkState = 0;
   private int animTimer = 0;
    private byte activeSide = 0;
	private byte[] animStates = new byte[2];
	private int[][] cursorPos = new int[2][2];
	private int[][] lastPos = new int[2][2];
	private int[] lastPoint = new int[2];
	private byte bonusDirection = 0;
	private int tileIndex;
	private boolean hasDrawnHud = false;
	private int animTick = 0;
	private int animFrame = 0;
	private static int[] heightOffsets;
	private int heightOffset = 0;
   private byte toolbarShown = 0;
   private byte selectedItem = 0;
    private byte levelIndex;
    private Vector[] columnLists;
    private Vector[] levelParams;
    private Vector inputBuffer;
    private byte levelState;
    private int hintKey = -1;
	private byte cursorState = 0;
    public byte[] flagState = {1, 1, 0, 0};
    private byte busyState = 0;
	private Image bannerImage = null;
    private static Image[] cachedImages;
    private byte altPressed = 0;
    private byte actionPhase = 0;
   private int revealedCount;
	/**
	 * -1 means nothing is selected. Paint then skips the name and the sprite.
	 */
   private byte lastTurn = -1;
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
    private byte[] boardDataExtra = null;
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
     * One row per map, indexed by bonusType; the chosen value becomes the mine count.
     */
   private byte[][] itemPrices = new byte[][]{{10, 12, 17}, {17, 20, 24}, {27, 32, 38}, {39, 45, 54}, {63, 72, 86}};
    /**
     * Column and row in board coordinates; subtract columnOffset and rowOffset to index cells.
     */
	private int[] cursorPos2 = new int[2];
   private static byte startValue;
    private byte firstInputHandled = 0;
   private byte computerMoved = 0;
	private byte turnState = 0;
	private long flashStartTime = -1;
    private static byte[][] turnTable;
    private static int[][][] moveTable;
	private static final byte[][] bonusConfig;
	private static final int[][][] bonusAnim;
	private static int[][] bonusOffsets;
    private LineReader computerPlayer;
    private static Image iconsImage;
    private static Image bonusIcons;
    private static final int[] colorTable;
    private static final int[] shopDescKeys;
    private static final int[] shopItemIds;
	private byte bonusActive = 0;
	private Sprite bonusSprite = null;
	private int bonusTimer;
	private byte bonusState = 0;
	private int bonusSpeed = 0;
	private int[] bonusPos = {-1,-1};
	private int[] bonusVel = {0,0};
	private byte bonusBob = 0;
	private byte bobPhase = 0;
    private static GameSettings dialog;
    public static byte gameState;
    private static byte savedGameState;
   private static int textY;
   private static int textX;
   private static int textAlign;
   private static long messageStart;
	private static String messageText;
   private static byte cursorFrames;
   private static final int[][] cursorFrameMap;
    private static Sprite cursorSprite;
    private static MessageBox dialog2;
   private static String dialogText;
   private static byte introFlag;
    private byte gameMode = -1;
	/**
	 * 19 item bar, 20 level bar, 21 option panel, 22 leaving for the game.
	 */
    private byte menuIndex = 19;
    private int offsetX2 = 0;
    private int offsetY2 = 0;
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
    private byte hoverIndex = 0;
    private int levelBarY;
    private int levelBarWidth = 0;
    private int optionPanelX = 0;
    private int optionPanelY = 0;
    private int optionPanelWidth = 0;
    private int optionPanelHeight = 0;
    private int barHeight = 0;
    private long lastPressTime = 0L;
    private byte continueMode = 0;
    private byte cursorActive = 0;
   private byte lastIndex = -1;
    private Image bgImage = null;
    private Image arrowImage = null;
    private Image[] isoImages = null;
    private Image backgroundImage2 = null;
    private Image iconSheet = null;
    private static String[] itemNames;
	// text ids of the level names
    public static final int[] palette;
    private static byte unlockedCount = 1;
    private static byte careerLevel = 1;
    private Image fadeImage = null;
	private int lastLevelId = 50001;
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
	private int baseY;
	private int[][] animFrames, animSettings, animStates2;
    private int gridWidth;
    private int gridOffsetX;
    private int gridHeight;
    private int gridOffsetY;;
    private int mineThreshold = 5;
    private int mineCount = 0;
    private int cellCount = 0;;
   private int coinTarget = 0;
    private byte cursorFrame = 4;
	private static final int[][][][] frameTable;
	private static final int[][] stateDurations;
    private             int[][] spriteOffsets = { {6, 39},{6, 39},{7, 37},{7, 37} };
	private static final int[] imageWidths;
	private static final int[][] imageOffsets;
	private static final int[] speedTable;
    private static final int[] frameFlags;
	private byte lastActionFlag = 0;
    private static Sprite detectorSprite;
    private static Sprite bonusSprite2;
	private byte nextScreen = 0,needsRedraw = 0;
	private int stateTimer = 0;
	private byte facing = 1;
	private int cellsMoved = 0;
	private int idleTicks = 0;
    private static byte bannerShown;
	private int startSide = 0;
	private Vector frames = new Vector();
    private byte[] itemCounts;
    private byte[] levelStartItems;
    private Vector bonusHistory;
	private byte dialogState = 0;
    private int coins = 0;
    private int bestScore = 0;
    public byte tool = 0;
    private byte rivalTool = 0;
    private byte levelIndex2 = 0;
   private byte weatherVariant;
   private int countdown2 = -1;
    private byte defaultState = MineCanvas.ACTIVE;
    boolean flashing = false;
	private int maxY = -1,minY = -1;
	private int[][] mineCoords = {{0, 9}, {1, 8}, {5, 9}, {8, 3}, {0, 3}, {4, 1}, {5, 5}, {7, 3}, {2, 6}, {4, 2}};
    public byte bonusUnlocked = 0;
    public byte[] counters = {0, 0, 0};
    private byte bonusType = 0;
    private long elapsedTime = 0L;
   private static int[] detectorIds;
   private static int[] detectorLevels;
    private static boolean[] frameToggles;
    private static int totalSeconds;
    private static byte resetFlag;
   public static String titleText;
    public static String promoUrl;
    public static String creditsText;
    private static String[] creditLines;
    private static String creditTitle;
    private static String creditFooter;
    private static Image logoImage;
    private static boolean exitPromptShown;
    public static boolean promoShown;
    private byte landscape = 0;
    private static byte firstRun;
    private int frameCount;
    private int lastFrameCount;
    private boolean pendingShow;
   private int pendingChoice;
   private int defeatTimer;
	private int cursorColumn;
	private int cellY;
	private int offsetX3;
	private int offsetY3;
	private int shakeX = 0, shakeY = 0;
	private int visibleCols = (screenWidth << 16) / cellSize / 65535 + 3;
	private int tileScale = ((screenHeight << 16) / cellWidth << 1) / 65535;
	private int centerX = cellSize / 2, centerY2 = cellHeight / 2;
    /**
     * Instance fields initialise in textual order, so cellSize must stay declared above these two
     * or they would shift zero. Each is one cell in 16.16 form; for example, cellSize 16 gives 16
     * << 16 = 1048576.
     */
    private int offsetX4 = centerX << 16;
    private int offsetY4 = centerY2 << 16;
	private static byte cursorTarget;
	private int cameraDX = 0, cameraDY = 0, camX = 0, camY = 0;
	private byte frameCounter = 0;
	private static final int[] flashFrames;
    private boolean autoPlay;
	private byte chordHandled = 0;
    private boolean bonusAvailable;
	private byte reachedTarget = 0;
    private Image alphaTestImage = null;
    private boolean hintShown = false;
    /**
     * Flags placed, indexed by player.
     */
   private int[] bounds = new int[]{0, 0};
	private int cursorCol = 0, cursorRow = 0, cursorX = -1, cursorY = -1;
    /**
     * Cells opened by one action, compared with bonusThreshold.
     */
	private int moveCount = 0;
	private boolean bigReveal = false;
	private boolean pendingFlagMode = false;
	private boolean hasPending = false;
	private int hintCol = 0,hintRow = 0;
	private byte animCounter = 0;
	private boolean flagWarned = false;
	private String[] tileNames;
	private int tileCount;
	private int[] spriteWidths;
	private int[] ghostIds, spriteHeights;
    private Image barImage;
    private Image digitsImage;
    private Image multiplierImage;
    private int digitWidth;
    private int digitHeight;
    private Image explosionImage;
    private int animTick2 = 0;
    private int animFrame3 = 0;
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
    private static int frameCount2;
    private int lastFrame = 0;
   private long idleStart = 0L;
   private byte inputPhase = 0;
    private byte pendingTick = 0;
    private int roundPoints = 0;
    private int bonusScore = 0;
    private byte cursorIndex = 0;
    private boolean flashPending = false;
	private MessageBox itemMenu = null;
	private byte shopTab = 1;
   private byte initialTile = MineCanvas.ACTIVE;
    private Image shopBackground = null;
    private Sprite coinCounter = null;
    private int[] coinFrames = new int[]{(byte) 0, (byte) 1, (byte) 1, (byte) 2, (byte) 3, (byte) 1, (byte) 1,
            (byte) 0};
    private int[] coinFramesSpent = new int[]{(byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 1};
    private Image inventoryBar = null;
    private Image panelImageAlt = null;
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
    private int[] colorTable2 = new int[MineCanvas.screenWidth];
	private byte fadeStage = -1;
	private Image fascioImage = null;
	private Image pointerImage = null;
    private Image hintImage = null;
    Image backImage = null;
    private short scrollSpeed = 20;
    private short tileWidth = 22;
    private short tileHeight = 21;
    private short scrollX = 0, scrollY = 0;
    private byte edgeMargin = 3;
    /** Height in pixels of an isometric tile: two rows of centerY2. */
    private static int cellWidth = 20;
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
        colorTable = new int[] {60, 100, 40, 80};
        shopDescKeys = new int[] {308, 309, 310, 311};
        shopItemIds = new int[] {312, 313, 314, 315};
        cursorFrames = 4;
        cursorFrameMap = new int[][] {{0, 1, 2, 3, 2, 1}};
        palette = new int[] {303, 304, 305, 306, 307};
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
        detectorIds = new int[1];
        detectorLevels = new int[1];
        frameToggles = new boolean[1];
        startValue = 100;
    }

    public MineCanvas(JAmain midlet, String resourcePath, String appInfo) {
        super(false);
        try {
            // A missing CHEAT property makes equals throw, and the empty catch leaves cheatMode
            // false.
            if (((MIDlet) midlet).getAppProperty("CHEAT").equals("TRUE")) {
                cheatMode = true;
            }
        } catch (Exception ex) {}
        setFullScreenMode(true);
        MineCanvas.resourcePath = resourcePath;
        MineCanvas.appInfo = appInfo;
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
        dialog = null;
        running = true;
        paused = false;
        JAmain.collectGarbage();
        gameState = ACTIVE;
        itemCounts = new byte[4];
        levelStartItems = new byte[4];
        for (int i = 0; i < colorTable2.length; i++) {
            // 0x99FFFFFF is white at alpha 0x99 (153 of 255, about 60%).
            colorTable2[i] = 0x99FFFFFF;
        }
        GameUtil.openStore("MS_Unlocked");
        String s;
        if ((s = GameUtil.readString()) != null) {
            // MS_Unlocked is one comma-separated line of six bytes: unlockedCount, careerProgress,
            // bonusUnlocked and counters[0..2]. endRound writes it in the same order.
            unlockedCount = Byte.parseByte(GameUtil.split(s, ",")[0]);
            careerLevel = Byte.parseByte(GameUtil.split(s, ",")[1]);
            bonusUnlocked = Byte.parseByte(GameUtil.split(s, ",")[2]);
            counters[0] = Byte.parseByte(GameUtil.split(s, ",")[3]);
            counters[1] = Byte.parseByte(GameUtil.split(s, ",")[4]);
            counters[2] = Byte.parseByte(GameUtil.split(s, ",")[5]);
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
                if ((language = Byte.parseByte(new StringBuffer().append("").append(s.charAt(2)).toString())) != -1) {
                    GameUtil.loadText(new StringBuffer().append(resourcePath).append(GameSettings.languageFiles[language]).toString());
                } else {
                    GameUtil.loadText(new StringBuffer().append(resourcePath).append(GameSettings.languageFiles[0]).toString());
                }
                if (dialog != null) {
                    dialog.language = language;
                }
            } else {
                GameUtil.loadText(new StringBuffer().append(resourcePath).append(GameSettings.languageFiles[0]).toString());
            }
            GameUtil.closeStore();
            // Centres a box two lines tall plus 20 px of padding. With a height of 240 and 16 px
            // lines, it is placed at y = (240 - 52) / 2 = 94.
            dialog2 = new MessageBox(GameUtil.getText(184), 5, (screenHeight - ((TextRenderer.lineHeight() << 1) + 20)) / 2, screenWidth - 10, screenHeight, 10, 10, 10, 2176, fontLarge);
            return;
        }
        landscape = 0;
        if (dialog2 != null) {
            dialog2.close();
        }
        dialog2 = null;
    }

    private void loadHudImages() {
        if (barImage == null) {
            // Modes 0 and 1 use the clock bar. The other modes use the multiplier bar. Screens
            // wider than 240 px get the "v" art.
            if (gameMode <= 1) {
                if (screenWidth <= 240) {
                    barImage = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("menubar.png").toString());
                } else {
                    barImage = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("menubarv.png").toString());
                }
                digitsImage = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("clock_num.png").toString());
                // The clock strip holds 11 equal glyphs side by side, so a 110 px strip gives 10
                // px digits.
                digitWidth = digitsImage.getWidth() / 11;
                digitHeight = digitsImage.getHeight();
            } else if (screenWidth <= 240) {
                barImage = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("mbar.png").toString());
                multiplierImage = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("multip.png").toString());
            } else {
                barImage = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("mbarv.png").toString());
                multiplierImage = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("multipv.png").toString());
            }
            // With a 320 px screen and a 40 px bar this gives (320 - 40 + 15) / 2 = 147. It only
            // runs while menuBar is null, and releaseBoardImages clears menuBar to force a reload.
            centerY = (screenHeight - barImage.getHeight() + 15) / 2;
        }
    }

    private final void loadFreePlay() {
        GameUtil.openStore("MS_FreePlay");
        byte[] data = GameUtil.readBytes();
        GameUtil.closeStore();
        defaultState = data[0];
        // Free-play record layout: byte 0 is defaultState, then little-endian ints for width
        // (1-4), height (5-8) and mine count (9-12), mode bytes 13-16, two ints of seconds
        // (17-24), then gridSize, bonusFlags and the board from byte 27. A width of 9 is stored as
        // 09 00 00 00. It must match saveFreePlay byte for byte.
        gridWidth = data[1] & 0xff | (data[2] & 0xff) << 8 | (data[3] & 0xff) << 16 | (data[4] & 0xff) << 24;
        gridHeight = data[5] & 0xff | (data[6] & 0xff) << 8 | (data[7] & 0xff) << 16 | (data[8] & 0xff) << 24;
        mineCount = data[9] & 0xff | (data[10] & 0xff) << 8 | (data[11] & 0xff) << 16 | (data[12] & 0xff) << 24;
        gameMode = data[13];
        tool = data[14];
        levelIndex2 = data[15];
        bonusType = data[16];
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
            boardDataExtra = new byte[gridWidth * gridHeight];
            for (int i = 0; i < boardDataExtra.length; i++) {
                boardDataExtra[i] = data[i + offset];
            }
        }
    }

    private final void saveCareer(byte finished) {
        if (cellFlags != null && gridWidth != 0 && gridHeight != 0) {
            byte[] data;
            (data = new byte[gridWidth * gridHeight + 44])[0] = (byte) gridWidth;
            data[1] = (byte) (gridWidth >> 8);
            data[2] = (byte) (gridWidth >> 16);
            data[3] = (byte) (gridWidth >> 24);
            data[4] = (byte) gridHeight;
            data[5] = (byte) (gridHeight >> 8);
            data[6] = (byte) (gridHeight >> 16);
            data[7] = (byte) (gridHeight >> 24);
            data[8] = tool;
            data[9] = levelIndex2;
            data[10] = bonusType;
            data[11] = (byte) coins;
            data[12] = (byte) (coins >> 8);
            data[13] = (byte) (coins >> 16);
            data[14] = (byte) (coins >> 24);
            data[15] = (byte) bestScore;
            data[16] = (byte) (bestScore >> 8);
            data[17] = (byte) (bestScore >> 16);
            data[18] = (byte) (bestScore >> 24);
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
                elapsedTime += (long) tickTimer(3);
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
            data[35] = (byte) (int) elapsedTime;
            data[36] = (byte) (int) (elapsedTime >> 8);
            data[37] = (byte) (int) (elapsedTime >> 16);
            data[38] = (byte) (int) (elapsedTime >> 24);
            data[39] = (byte) (int) (elapsedTime >> 32);
            data[40] = (byte) (int) (elapsedTime >> 40);
            data[41] = (byte) (int) (elapsedTime >> 48);
            data[42] = (byte) (int) (elapsedTime >> 56);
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
        data[0] = defaultState;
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
        data[15] = levelIndex2;
        data[16] = bonusType;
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
            text = new StringBuffer().append("0").append(text).toString();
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
            // The round is saved only when no action, alternate press, dialog or busy phase is in
            // progress. Mode 0 goes to MS_Career, and modes 1 and 3 go to MS_FreePlay.
            if (altPressed == 0 && actionPhase == 0 && state == 0 && busyState == 0) {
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
            if (soundPlayer != null && GameSettings.musicMode == 1 && bannerShown == 0 && actionPhase == 0 && altPressed == 0 && !hintShown && gameState == 0 && gameMode != -1) {
                soundPlayer.playMusic(levelIndex2);
            }
            pendingShow = false;
        }
    }

    private int keyToMask(int keyCode) {
        int action = 0;
        // In key layout 1, digits 2, 4, 6 and 8 are ignored during play unless cheat mode is on.
        // The diagonal digits drive the cursor instead.
        if (!cheatMode && MineCanvas.keyLayout == 1 && gameState == 0 && (keyCode == 50 || keyCode == 54 || keyCode == 56 || keyCode == 52)) {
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
        if (keyCode == 49) {
            return 2048;
        }
        if (keyCode == 55) {
            return 4096;
        }
        // left and right soft keys on the various handsets
        if (keyCode != -6 && keyCode != -202 && keyCode != -21 && keyCode != 21 && keyCode != 112 && keyCode != 57345) {
            if (keyCode != -7 && keyCode != -203 && keyCode != -22 && keyCode != 22 && keyCode != 113 && keyCode != 57346) {
                return 0;
            }
            return 1024;
        }
        return 512;
    }

    private void openUrl(String url) {
        try {
            ((MIDlet) MineCanvas.midlet).platformRequest(url);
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
        // Key 5 always acts as FIRE. keyCode is replaced by the bit so lastKeyCode holds a mask
        // and not a raw code.
        if (keyCode == 53) {
            mask = 256;
            keyCode = 256;
        }
        if (!cheatMode) {
            if (keyLayout != 0 && (keyLayout != 1 || gameState == 0)) {
                // Rotated layout: 3, 9, 7 and 1 map to up, right, down and left. This overrides
                // the 2048 and 4096 that keyToMask gave for 1 and 7.
                if (keyCode == 51) {
                    mask = 2;
                    keyCode = 2;
                } else if (keyCode == 57) {
                    mask = 32;
                    keyCode = 32;
                } else if (keyCode == 55) {
                    mask = 64;
                    keyCode = 64;
                } else if (keyCode == 49) {
                    mask = 4;
                    keyCode = 4;
                }
            } else if (keyCode == 50) {
                mask = 2;
                keyCode = 2;
            } else if (keyCode == 54) {
                mask = 32;
                keyCode = 32;
            } else if (keyCode == 56) {
                mask = 64;
                keyCode = 64;
            } else if (keyCode == 52) {
                mask = 4;
                keyCode = 4;
            }
        }
        keyStates |= mask;
        pressedKeys |= mask;
        MineCanvas.lastKeyPressed = keyCode;
        keyHoldStart = 0L;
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
        if (keyCode == 53) {
            mask = 256;
            keyCode = 256;
        }
        if (!cheatMode) {
            // A release clears a direction whichever layout is active, because each direction bit
            // can come from two digits (2 or 3 for up, and so on). A bit set under either layout
            // is always cleared, with the 2048 or 4096 that 1 and 7 give in the default layout.
            if (keyCode != 50 && keyCode != 51) {
                if (keyCode != 54 && keyCode != 57) {
                    if (keyCode != 55 && keyCode != 56) {
                        if (keyCode == 49 || keyCode == 52) {
                            mask |= 4;
                        }
                    } else {
                        mask |= 64;
                    }
                } else {
                    mask = 32;
                }
            } else {
                mask = 2;
            }
        }
        keyStates &= ~mask;
        lastKeyPressed = 0;
        keyHoldStart = -1L;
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
        busyState = 0;
    }

    private void releaseBoardImages() {
        // Career mode and image mode ACTIVE keep their board art across rounds. Everything else is
        // dropped.
        if (gameMode != 0 && continueMode != ACTIVE) {
            arrowImage = null;
            backgroundImage2 = null;
            if (isoImages != null) {
                for (int i = 0; i < isoImages.length; i++) {
                    isoImages[i] = null;
                }
            }
            isoImages = null;
            iconSheet = null;
        }
        cursorSprite = null;
        barImage = null;
        inventoryBar = null;
        panelImageAlt = null;
        multiplierImage = null;
        digitsImage = null;
        bgImage = null;
        fadeImage = null;
        JAmain.collectGarbage();
    }

    private void releaseCaches() {
        explosionImage = null;
        hintImage = null;
        // Cached images survive while busyState is set.
        if (busyState == 0) {
            if (cachedImages != null) {
                for (int i = 0; i < cachedImages.length; i++) {
                    cachedImages[i] = null;
                }
            }
            cachedImages = null;
        }
        // swap in a tiny image so the sprite lets go of its frames
        if (bonusSprite2 != null) {
            Image image = Image.createImage(1, 1);
            bonusSprite2.setImage(image, 1, 1);
            bonusSprite2 = null;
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
        // A round still in play is saved unless it is in an alternate, busy or cursorFrame 3
        // state. In that case a free-play save is deleted so it cannot be resumed.
        if (actionPhase == 0) {
            if (altPressed == 0 && busyState == 0 && cursorFrame != 3) {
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
            if (actionPhase == ACTIVE && defaultState == ACTIVE) {
                dialog.showMenu("int.png", null, levelIndex2, bonusType, tickTimer(3));
            } else {
                dialog.showMenu("int.png", null, -1, -1, 0);
            }
        } else if (gameMode == 0) {
            if (levelIndex2 == 4 && actionPhase == ACTIVE) {
                // The checks read counters[bonusType] before it is set to 1 below, so only the
                // first completion of a bonus type reports an unlock. unlockedCount never goes
                // past 3 here.
                if (unlockedCount < 3 && bonusType > 0 && counters[bonusType] == 0) {
                    dialog.showMenu("int.png", null, 15 + bonusType, 1, (int) elapsedTime);
                    unlockedCount++;
                } else if (bonusType == 0 && counters[bonusType] == 0) {
                    dialog.showMenu("int.png", null, 15 + bonusType, 0, (int) elapsedTime);
                    bonusUnlocked = ACTIVE;
                } else {
                    dialog.showMenu("int.png", null, 15 + bonusType, 2, (int) elapsedTime);
                }
                counters[bonusType] = 1;
                GameUtil.openStore("MS_Unlocked");
                GameUtil.writeString(new StringBuffer().append("").append(unlockedCount).append(",").append(careerLevel).append(",").append(bonusUnlocked)
                        .append(",").append(counters[0]).append(",").append(counters[1]).append(",").append(counters[2]).toString());
                GameUtil.closeStore();
                // The finished career save is removed after the progress line is written.
                GameUtil.deleteStore("MS_Career");
            } else {
                dialog.showMenu("int.png", null, -1, -1, 0);
            }
        } else {
            dialog.showMenu("int.png", null, -1, -1, 0);
        }
        busyState = 0;
        gameMode = -1;
        bannerShown = 0;
        actionPhase = 0;
        altPressed = 0;
        // These resets leave the canvas in the no-game state (gameMode -1) behind the menu.
        gameState = ACTIVE;
        startFadeIn();
    }

    public static byte toggleSound() {
        // Any value other than ACTIVE toggles to ACTIVE.
        return difficulty = difficulty == ACTIVE ? (byte) 0 : ACTIVE;
    }

    public static byte toggleVibrate() {
        return difficultyLevel = difficultyLevel == ACTIVE ? (byte) 0 : ACTIVE;
    }

    public final void setPaused(boolean pause) {
        if (pause && !paused && running && gameState != 1) {
            if (soundPlayer != null && GameSettings.musicMode == 1) {
                SoundPlayer.stopAll();
            }
            if (dialog != null) {
                // The state before pausing is kept so unpausing returns to it. -1 marks that
                // nothing is saved.
                savedGameState = gameState;
                if (gameMode != -1 && gameState == 0) {
                    if (busyState != ACTIVE && bannerShown != ACTIVE && gameState <= 0) {
                        dialog.showPauseMenu(true);
                    } else {
                        dialog.showPauseMenu(false);
                    }
                }
                gameState = 1;
            }
            if (bannerShown == 0) {
                // tickTimer(2) is called on both pause and resume, but only when no banner is
                // shown, so the two calls stay paired.
                tickTimer(2);
            }
            startFadeOut();
            startFadeIn();
        } else if (!pause && gameState == 1) {
            gameState = savedGameState;
            savedGameState = -1;
            if (soundPlayer != null && GameSettings.musicMode == 1 && bannerShown == 0 && actionPhase == 0 && altPressed == 0 && !hintShown && gameState == 0 && gameMode != -1) {
                soundPlayer.playMusic(levelIndex2);
            }
            if (bannerShown == 0) {
                tickTimer(2);
            }
            // A pending bonus starts autoplay only on resume, restarting the timer with
            // tickTimer(0).
            if (!autoPlay && bonusAvailable) {
                autoPlay = true;
                timerState = 1;
                tickTimer(0);
            }
            flag = ACTIVE;
            startFadeOut();
            startFadeIn();
        }
        // Keys are cleared on every call so a key held across the pause does not act afterwards.
        resetGame();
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

    if ( busyState == ACTIVE ) {
      // The fixed layout indexes up to column 8 and row 9, so the grid must be at least 9 wide and
      // 10 high.
      for ( int k = 0; k < mineCoords.length; k++ ) {

        cellFlags[mineCoords[k][0]][mineCoords[k][1]] = (byte) ( cellFlags[mineCoords[k][0]][mineCoords[k][1]] | 0x10 );
      }
    }
    else {
      while ( placed <= mineCount ) {

        random.setSeed( System.currentTimeMillis() );
        for ( int x = 0; x < cols; x++ ) {
          for ( int y = 0; y < rows; y++ ) {
            // Placement stops as soon as mineCount2 is reached. With mineCount2 of 0 it returns on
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
		int halfW = (screenWidth << 16) / 2 / cellSize;
		int halfH = (centerY << 16) / cellHeight;
		int offX = GameUtil.fixedToInt(halfW);
		int offY = GameUtil.fixedToInt(halfH);
	
		// Nothing to do when the view origin already equals the cell that centres (tx, ty).
		// Example: with offX 3 and offY 8, target (10, 10) needs origin (-1, 5).
		if (cursorColumn == tx - offY - offX && cellY == ty - offY + offX) {
		
			return;
		}
	
		cameraDX = 0;
		cameraDY = 0;
		// Pixel position of the current origin cell in the isometric projection: x moves by
		// centerX per cell of (cellX - cellY), y by centerY2 per cell of (cellX + cellY).
		camX = baseY - cellY * centerX + cursorColumn * centerX;
		camY = cellY * centerY2 + cursorColumn * centerY2;
		// The fractional parts of halfW and halfH become pixel offsets, so the target can sit
		// between cell centres.
		offsetX3 = ((halfW - (offX << 16)) * cellSize + (halfW - (offX << 16)) * cursorSprite.getWidth() / 2) / 65535;
		offsetY3 = (halfH - (offY << 16)) * cellHeight / 65535;
		
		if (screenWidth <= 240) {
			offsetX3 = cellSize / 2;
		}
		
		// cursorTarget picks who the pan in render follows. If (tx, ty) matches neither the player
		// nor the cursor, it keeps its previous value.
		if (tx == cursorPos[activeSide][0] && ty == cursorPos[activeSide][1]) {

			cursorTarget = 1;
		}
		else if (tx == cursorPos2[0] && ty == cursorPos2[1]) {
			cursorTarget = 2;
		}
	}

	/**
	 * Runs once per frame. While no dialog is open it first advances the player state machine held
	 * in cursorFrame, then draws ground, objects, overlays and the flash, and finally steps the
	 * tile animations.
	 */
	private void render(Graphics graphics) {
		
		if ( dialog2 == null ) {
			updateGame();
			
			if (cursorFrame == 6) {
				facing = 1;
				updateFrame(0,facing);
			}
			
			if (cursorFrame == 0 && frames.size() == cellsMoved) {
				
				if (lastActionFlag == 0) {
				cursorFrame = 1;
				}
				else {
					cursorFrame = 7;
				}
				
				// Facing comes from where the cursor lies relative to the player: 0 when the
				// player is left of it in the same row, 3 when right, 2 when below, 1 when above.
				// A diagonal leaves facing unchanged.
				if (cursorPos[activeSide][0] < cursorPos2[0] && cursorPos[activeSide][1] == cursorPos2[1]) {
					facing = 0;
				}
				else if (cursorPos[activeSide][0] == cursorPos2[0] && cursorPos[activeSide][1] > cursorPos2[1]) {
					facing = 2;
				}
				else if (cursorPos[activeSide][0] == cursorPos2[0] && cursorPos[activeSide][1] < cursorPos2[1]) {
					facing = 1;
				}
				else if (cursorPos[activeSide][0] > cursorPos2[0] && cursorPos[activeSide][1] == cursorPos2[1]) {
					facing = 3;
				}
				
				updateViewport(cursorPos2[0], cursorPos2[1]);
				
				nextScreen = ACTIVE;
			}
			
			if (cursorFrame == 0 && frames.size() > cellsMoved) {
				
				// A flag request skips the rest of the path. The player jumps to the last frame
				// and its sub-cell offset is cleared.
				if (turnState == ACTIVE) {
					cellsMoved = frames.size();
					turnState = 0;
					lastPos[activeSide][0] = lastPos[activeSide][1] = 0;
					cursorPos[activeSide][0] = ((int[])frames.elementAt(frames.size()-1))[0];
					cursorPos[activeSide][1] = ((int[])frames.elementAt(frames.size()-1))[1];
					lastPoint = (int[])frames.elementAt(frames.size()-1);
				}
				
				byte[] mover = moveSprite(cursorPos[activeSide],lastPos[activeSide],facing,(byte)0,speedTable[animStates[activeSide]]);
				facing = mover[0];  
				updateFrame(1,facing);
			}
			
			if (nextScreen == ACTIVE && cursorFrame == 1) {
				nextScreen = 0;
				stateTimer = 0;
				updateFrame(2,facing);
			}
			
			if (nextScreen == ACTIVE && cursorFrame == 7) {
				reachedTarget = 0;
				nextScreen = 0;
				stateTimer = 0;
				updateFrame(3,facing);
				// reachedTarget records that the action already ran here, so the timeout in state
				// 7 does not run it a second time.
				if (!isFlagSet(cellFlags[cursorCol - gridOffsetX][cursorRow - gridOffsetY], 32)
            && !isFlagSet(cellFlags[cursorCol - gridOffsetX][cursorRow - gridOffsetY], 64)) {
          handleCellAction(0, 0, true, 2);
          reachedTarget = ACTIVE;
        }
			}
			
			if (cursorFrame == 2) {
				stateTimer++;
				
				if (stateTimer >= stateDurations[animStates[activeSide]][5]) {
					cursorFrame = 4;
					nextScreen = ACTIVE;
					updateFrame(4,facing);
					stateTimer = 0;
				}
			}
			
			if (cursorFrame == 7)  {
			stateTimer++;
				
				if (stateTimer >= stateDurations[animStates[activeSide]][3]) {
					stateTimer = 0;
					if (reachedTarget == 0) {
            handleCellAction( 0, 0, true, 2 );
          }
					cursorFrame = 4;
					nextScreen = ACTIVE;
				}
			}
			
			if (cursorFrame == 1) {

				stateTimer++;
				// Only for animation state 0 does the player position snap to the cursor cell on
				// tick 7.
				if (stateTimer == 7 && animStates[activeSide] == 0) {
					cursorPos[activeSide][0] = (short) cursorCol;
					cursorPos[activeSide][1] = (short) cursorRow;
				}
				if (stateTimer >= stateDurations[animStates[activeSide]][2]) {
					
					stateTimer = 0;
					bigReveal = false;
					moveCount = 0;
					
					cursorX = cursorCol - gridOffsetX;
					cursorY = cursorRow - gridOffsetY;
					
					moveCount = 0;
					handleCellAction(0, 0, false, 2);
					
					if (moveCount >= cellCount) {
						
						if( GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0  )
            soundPlayer.play(3);
						
						bigReveal = true;
						if (gameMode == 0) {
							showMessage(GameUtil.getText(163), -1, 3000, font, 50001);
							// Moves startMillis 20 seconds later.
							timerStart+=20000;
						}
					}
					
					sortDrawables();
					
					// Only the frame change depends on hintShown; nextScreen is raised either way.
					if (!hintShown)
					cursorFrame = 2;
					nextScreen = ACTIVE;
				}
			}
			
			if (nextScreen == ACTIVE && cursorFrame == 4) {
				nextScreen = 0;
				
				// A nonzero animCounter swallows one turn handover and is then cleared.
				if (animCounter == 0)
				needsRedraw = ACTIVE;
				else 
				animCounter = 0;
				
				updateFrame(4,facing);
			}
			
			if (nextScreen == ACTIVE && cursorFrame == 2) {
				stateTimer = 0;
				
				if (facing == 2)
				facing = 0;
				else if (facing == 3)
				facing =1;
				
				nextScreen = 0;
				
				if (animCounter == 0)
				needsRedraw = ACTIVE;
				else 
				animCounter = 0;
				
				updateFrame(5,facing);
			}
			
			// hands the turn over to the other player
			if (gameMode > 1 && (needsRedraw == ACTIVE && cursorFrame == 4)) {
					
				// Modes above 1 have two sides. In mode 3 the message index is 3 when side 1 takes
				// over and 1 when side 0 does; other modes use index 0.
				cursorFrame = 4;
				updateFrame(4,facing);
				
				needsRedraw = 0;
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
				if (startSide != activeSide) {
					Image image = GameUtil.loadImage(resourcePath + "c" + (animStates[activeSide] + 1) + ".png");
					detectorSprite.setImage(image,imageWidths[animStates[activeSide]],image.getHeight());
					detectorSprite.setRefPixel(imageOffsets[animStates[activeSide]][0], imageOffsets[animStates[activeSide]][1]);
					detectorSprite.speed = 2;
					detectorSprite.setFrameSequence(frameTable[animStates[activeSide]][4][0]);
					startSide = activeSide;
				}
			}
		
			if (nextScreen == ACTIVE && cursorFrame == 8) {
				nextScreen = 0;
				updateFrame(7,facing);
				
				if (detectorSprite !=null) 
				detectorSprite.setVisible(true);
			}
		}	
		
		// The state updates above still run when any of these arrays is missing; only drawing is
		// skipped.
		if (cellFlags == null || cellLayers == null || cachedImages == null) {
			return;
		}
		
		
		if (flashStartTime !=-1) {
						
			// The radar lasts 4000 ms from flashStartTime. A value of -1 means it is off.
			if ((System.currentTimeMillis() - flashStartTime) >= 4000) {
				
				if( GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0  )
					soundPlayer.play(5);					
				
				flashStartTime = -1;
				radarOn = false;
				pointerImage = null;
				hintImage = null;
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
		
		//defineBonus & movement
		if (bonusActive == ACTIVE) {
			// The bonus sprite is built lazily. The sheet width is split into bonusConfig[..][0]
			// frames. It starts 5 cells from the cursor on the side given by column 5, and the
			// path is reset to the cursor cell alone.
			if (bonusSprite == null) {
				Image image = GameUtil.loadImage(resourcePath + 
					"bonus" + levelIndex2 + ".png");
					bonusSprite = new Sprite(image,image.getWidth()/bonusConfig[levelIndex2][0],image.getHeight());
					bonusSprite.setRefPixel(bonusConfig[levelIndex2][1],bonusConfig[levelIndex2][2]);
					bonusSprite.setFrameSequence(bonusAnim[levelIndex2][0]);
					bonusPos[0] = cursorPos2[0];
					bonusPos[1] = cursorPos2[1];
					bonusDirection = bonusConfig[levelIndex2][5];
			
					if (bonusDirection == 1) {
						bonusPos[1]-=5;
					}
					else if (bonusDirection == 2) {
						bonusPos[1]+=5;
					}
					else if (bonusDirection == 0) {
						bonusPos[0]-=5;
					}
					else if (bonusDirection == 3) {
						bonusPos[0]+=5;
					}
					
					frames.removeAllElements();
					frames.addElement(new int[]{cursorPos2[0],cursorPos2[1]});
					cellsMoved = 0;
					lastPoint[0] = lastPoint[1] = -1;
					
					bonusTimer = bonusConfig[levelIndex2][6];
					bonusState = 0;
					bonusBob = bonusConfig[levelIndex2][3];
					bonusVel[0] = bonusVel[1] = 0;
					bonusSpeed = speedTable[bonusConfig[levelIndex2][7]];
			}
			
			// In bob mode 3 the offset swings up to 4 and back down to -4, one step per frame.
			if (bonusConfig[levelIndex2][4] == 3) {
			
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
			if (bonusPos[0] == cursorPos2[0] 
				&& bonusPos[1] == cursorPos2[1]
				&& bonusVel[0]>>16 == 0 && bonusVel[1]>>16 == 0) {
				
				if (bonusState !=1) {
					
					if (levelIndex2 == 1) {
						
						// On level 1 the explosion sheet (7 frames) replaces the sprite only after
						// the approach animation reaches its last frame. fadeStage 0 then starts
						// the screen flash.
						if (bonusSprite.frame == (bonusSprite.getFrameCount()-1)) {
							
							if( GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0  )
								soundPlayer.play(0);
						
							Image image = GameUtil.loadImage(resourcePath + "explo_l.png");
							bonusSprite.setImage(image,image.getWidth()/7,image.getHeight());
							bonusSprite.setRefPixel(25,28);
							bonusBob = 0;
							bonusSprite.setFrameSequence(bonusAnim[levelIndex2][1]);
							bonusState = 1;
							
							fadeStage = 0;
							
							if (messageText == null ||( messageText !=null && lastLevelId!=50002)) {
								showMessage(GameUtil.getText(136),-4,2,font, 50002);
							}
						}
					}
					else {
						bonusSprite.setFrameSequence(bonusAnim[levelIndex2][1]);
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
					flagCell(cursorPos2[0],cursorPos2[1]);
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
		
		if (dialog2 == null) {
			
			if (cursorTarget !=0) {
				
				int tx = 0,ty = 0;
				
				// Shake is cancelled while the camera pans.
				shakeY = shakeX = 0;
				
				if (cursorTarget == 1) {
				tx = cursorPos[activeSide][0];
				ty = cursorPos[activeSide][1];
				}
				else if (cursorTarget == 2) {
				tx = cursorPos2[0];
				ty = cursorPos2[1];
				}
				
				int halfW = (screenWidth << 16) / 2 / cellSize;
				int halfH = (centerY << 16) / cellHeight;
				int offX = GameUtil.fixedToInt(halfW);
				int offY = GameUtil.fixedToInt(halfH);
				int dxCell = tx - offY - offX;
				int dyCell = ty - offY + offX;
				int targetX = baseY - dyCell * centerX + dxCell * centerX;
				int targetY = dyCell * centerY2 + dxCell * centerY2;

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
				
				// Inverse of the isometric projection. Half the x distance from baseY is added to
				// or taken from camY, divided by cellHeight, and the integer parts give the origin
				// cell. What is left becomes the sub-cell pixel offset in cameraDX and cameraDY.
				int fixedDiff = camX - baseY << 16;
				int fixedEs;
				int hiY = (fixedEs=camY << 16) + fixedDiff/2;
				int loY = fixedEs - fixedDiff/2;
				cursorColumn = GameUtil.fixedToInt(hiY / cellHeight);
				cellY = GameUtil.fixedToInt(loY / cellHeight);
				cameraDX = ((camX << 16) - ((baseY << 16)- (cellY << 16) * centerX + (cursorColumn << 16) * centerX))/65535;
				cameraDY = ((camY << 16) - ((cellY  << 16) * centerY2 + (cursorColumn << 16) * centerY2))/65535;
			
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
	
		
		int x4 = cursorColumn - 2;
		int y4 = cellY - 1;
		int stepXBase = -centerX;
		int baseYpx = -(cellHeight + centerY2);
		
		int[] ghostArr = ghostIds;
		byte[][][] layers = cellLayers;
		
		int rowCount = tileScale + 8;
		int by = baseYpx;
		int offX2 = -1;
		int offY2 = -1;
		int hx = -1;
		int hy = -1;
		int viewX = shakeX - offsetX3 - cameraDX;
		int viewY = shakeY - offsetY3 - cameraDY;
		int shiftX = viewX - (lastPos[activeSide][0] >> 16);
		int shiftY = viewY - (lastPos[activeSide][1] >> 16);		
		graphics.setClip(0,0,screenWidth,screenHeight);
		
		int j2 = x4;
		int fx = y4;
		byte bl3 = 0;
		// Rows are walked in isometric order from two columns left of and one row above the origin
		// cell. Each row steps diagonally (x+1, y-1) across visibleCols tiles. Odd rows start half
		// a cell further left, and rows alternately advance the start x or y.
		int i2 = rowCount;
				
		// ground layer, row by row in isometric order
		for (int k17 = 0; --i2 >= 0; k17++) {
			
			int k2 = j2;
			int k4 = fx;
			int k5 = stepXBase;
			
			if ((k17 & 1) == 1) {
				k5 -= centerX;
			}
			
			int k6 = visibleCols;		
			
			for (; --k6 >= 0 && k2 < boardWidth && k4 >= 0; k2++, k4--) {
					
				if (k4 < boardHeight && k2 >= 0) {
					
					bl3 = 0;
					groundTile: {
						int cur;
						
						if ((cur = layers[0][k2][k4]) != -1) {
							
							// Layer bytes are signed. Values from -99 to -2 stand for tile ids
							// above 127 and get 256 added. -1 is empty, and values of -100 and
							// below are per-cell animation counters.
							if (cur < -1 && cur > -100) {
								cur += 256;
							}
							
							int k14 = tileCount;
							int startGhost;
							
							// The tile id is matched against the sprite sheets from the last one
							// down. An id outside every sheet is not drawn.
							do {
								
								if (--k14 < 0) {
									break groundTile;
								}
								
								startGhost = ghostArr[k14];
								
							} while (cur < startGhost || cur >= startGhost + spriteWidths[k14]);
									
							int i26;
							
							// Tiles taller than a cell are lifted by the extra height so they grow
							// upward from the cell base.
							if ((i26 = spriteHeights[k14] - cellHeight) < 0) {
								i26 = 0;
							}
							
							int cpX = cursorPos[activeSide][0];
							int cpY = cursorPos[activeSide][1];
							
							if (levelIndex2 == 2 && k2 == cpX && k4 == cpY && detectorSprite.isVisible() 
							&& cur - ghostArr[tileIndex] == 11) {
								
								i26 -= 2;
								
								if (animStates[activeSide] == 2 && 
									((facing == 1 || facing == 2) 
									&& k4 == cpY && (k2 == cpX-1||k2==cpX+1)
									|| (facing == 0 || facing == 3) 
									&& k2 == cpX && (k4==cpY-1||k4==cpY+1)) ) {
									i26 -= 2;
								}										
							}
							else if (levelIndex2 == 2 && layers[1][k2][k4] <= -100) {
								
								// A counter of -100 - n draws frame n of flashFrames, then moves
								// to the next frame. After the last frame the cell goes back to
								// -1.
								int k26 = -layers[1][k2][k4]-100;
								i26+=flashFrames[k26];
								
								if (k26+1 == flashFrames.length) {
									layers[1][k2][k4] = -1;
								}
								else {
									layers[1][k2][k4]--;
								}
							}
							
							// the cursor cell and, while chording or probing, its neighbours get a highlight tile
							bl3 = (cursorPos2[0] == k2 && cursorPos2[1] == k4 && bonusActive == 0
									|| dialogState == ACTIVE && k2 - gridOffsetX >= 0 && k4 - gridOffsetY >= 0
									&& k2 - gridOffsetX < gridWidth && k4 - gridOffsetY < gridHeight
									&& GameUtil.isqrt((k2 - cursorPos2[0]) * (k2 - cursorPos2[0])
									+ (k4 - cursorPos2[1]) * (k4 - cursorPos2[1])) <= 1
									|| chordHandled == ACTIVE && k2 - gridOffsetX >= 0 && k4 - gridOffsetY >= 0
									&& k2 - gridOffsetX < gridWidth && k4 - gridOffsetY < gridHeight
									&& !isFlagSet(cellFlags[k2 - gridOffsetX][k4 - gridOffsetY], 128)
									&& !isFlagSet(cellFlags[k2 - gridOffsetX][k4 - gridOffsetY], 32)
									&& !isFlagSet(cellFlags[k2 - gridOffsetX][k4 - gridOffsetY], 64)
									&& GameUtil.isqrt((k2 - cursorPos2[0]) * (k2 - cursorPos2[0])
									+ (k4 - cursorPos2[1]) * (k4 - cursorPos2[1])) == 1) && cursorState == 0 ? ACTIVE : (byte) 0;
							
							// A highlighted cell is drawn with frame 9 or 10 of the tileIndex
							// sheet, chosen by blinkState, instead of its ground tile.
							if (bl3 == 0) 
							{
								graphics.drawRegion(cachedImages[k14], (cur - startGhost) * cellSize, 
										0, cellSize, spriteHeights[k14], 0, k5 + shiftX, 
										by - i26 + shiftY, 0);
							}
						}
					}
					
					if (bl3 == ACTIVE) {
					
						if (blinkState == ACTIVE) {
							graphics.drawRegion(cachedImages[tileIndex], cellSize * 9, 0, cellSize, 
										spriteHeights[tileIndex], 0,k5 + shiftX, 
										by - (spriteHeights[tileIndex] - cellHeight) + shiftY, 0);
						}
						else {
				graphics.drawRegion(cachedImages[tileIndex], cellSize*10, 0, cellSize, 
												spriteHeights[tileIndex], 0,k5 + shiftX, 
												by - (spriteHeights[tileIndex] - cellHeight) + shiftY, 0);
						}
					}
				}
				
				k5 += cellSize;					
			}
			
			by += centerY2;
			
			if ((k17 & 1) == 1) {
				j2++;
			}
			else {
				fx++;
			}
		}
		
		j2 = x4;
		fx = y4;
		by = baseYpx;
		// The object pass covers six more rows than the ground, so tall objects whose base lies
		// below the drawn ground still appear.
		rowCount += 6;
		i2 = rowCount;
		
		// object layer with cursor, player, bonus and markers
		for (int k21 = 0; --i2 >= 0; k21++) {
			
			int k23 = j2;
			int k25 = fx;
			int k22 = stepXBase;
			
			if ((k21 & 1) == 1) {
				k22 -= centerX;
			}
			
			int i32 = visibleCols;
		
			for (; --i32 >= 0 && k23 < boardWidth && k25 >= 0; k23++, k25--) {
				
				if (k25 < boardHeight && k23 >= 0) {
					
					// The cursor is drawn in two parts, one before and one after the cell's
					// object, so the object sits between them.
					if (cursorFrame != 1 && layers[0][k23][k25] != 8 + ghostArr[tileIndex] && dialog2 == null 
						&& cursorPos2[0] == k23 && cursorPos2[1] == k25 
						&& cursorSprite != null && bonusActive == 0) {
						drawButton(graphics,k22 + shiftX, by + shiftY + 3, (byte) 2);
					}
					
					int cur;
					
					objectTile: {
						if ((cur = layers[1][k23][k25]) != -1) {
							
							if (cur < -1) {
								cur += 256;
							}
							
							int k14 = tileCount;
							int startGhost;
							
							do {
								
								if (--k14 < 0) {
									break objectTile;
								}
									
								startGhost = ghostArr[k14];
								
							} while (cur < startGhost || cur >= startGhost + spriteWidths[k14]);
							
							int i26;
							
							if ((i26 = spriteHeights[k14] - cellHeight) < 0) {
								i26 = 0;
							}
							
							if (bonusActive == ACTIVE) {
							
								// While the bonus is active, the object on its cell inside the
								// grid is not drawn. Otherwise the object under the visible player
								// is skipped and the player is drawn in its place.
								if (k23 != bonusPos[0] || k25 != bonusPos[1]
								|| k23 < gridOffsetX || k23 >= gridWidth + gridOffsetX 
								|| k25 < gridOffsetY || k25 >= gridOffsetY + gridHeight) {
									graphics.drawRegion(cachedImages[k14], (cur - startGhost) * cellSize, 
										0, cellSize, spriteHeights[k14], 0, k22 + shiftX, by - i26 + shiftY, 0);
								}
							}
							else if (k23 != cursorPos[activeSide][0] || k25 != cursorPos[activeSide][1]
							|| (k23 == cursorPos[activeSide][0] && k25 == cursorPos[activeSide][1] 
								&& !detectorSprite.isVisible())) {
								if (k23 == cursorPos2[0] && k25 == cursorPos2[1]) {
									// The object on the cursor cell is raised 3 px.
									i26 += 3;
								}
			
								graphics.drawRegion(cachedImages[k14], (cur - startGhost) * cellSize, 
								0, cellSize, spriteHeights[k14], 0, k22 + shiftX, by - i26 + shiftY, 0);
							}
						}
					}
					
					if (k23 == cursorPos[activeSide][0] && k25 == cursorPos[activeSide][1] 
					&& detectorSprite.isVisible()) {
												
						if ((cur = layers[0][k23][k25]) >= ghostArr[tileIndex] 
						&& cur < ghostArr[tileIndex] + spriteWidths[tileIndex]) {
							heightOffset = heightOffsets[cur - ghostArr[tileIndex]];
						}
						else {
							heightOffset = 0;
						}
												
						if (levelIndex2 == 2 && k23 == cursorPos[activeSide][0] && k25 == cursorPos[activeSide][1] 
						&& (cur - ghostArr[tileIndex] == 11)) {
							heightOffset -= 2;
						}
												
						int pxA, pyA;
												
						// While walking, the player uses the camera offsets directly instead of
						// the lastPos sub-cell shift.
						if (cursorFrame == 0) {
							pxA = k22 - offsetX3 - cameraDX + shakeX;
							pyA = by - offsetY3 - cameraDY + shakeY - heightOffset;
						}
						else {
							pxA = k22 + shiftX;
							pyA = by + shiftY - heightOffset;
						}
						
						drawPlayer(graphics, pxA, pyA);
					}					
					
					// Mines are shown only strictly between minY and maxY, so the radar reveals a
					// band that widens over time. The marker alternates between two frames in each
					// half of the 13-frame animTick cycle.
					if ((hintShown || radarOn) && k23 >= gridOffsetX && k25 >= gridOffsetY
						&& (k23 - gridOffsetX) < cellFlags.length && (k25 - gridOffsetY) < cellFlags[0].length
						&& isFlagSet(cellFlags[k23 - gridOffsetX][k25 - gridOffsetY], 16) && (k25 > minY) && (k25 < maxY)) {
						
						if (!hintShown && hintImage !=null) {							
							
							int fltxm = 0;
							
							if (animTick>6) {
								fltxm++;
							}
							
							graphics.drawRegion(hintImage,fltxm * 18, 0, 
								18, 19, 0, k22 + shiftX + 11, by + shiftY - heightOffsets[layers[0][k23][k25] - ghostArr[tileIndex]]-2, 0);
						}
						else {
							
							int fltxm2 = 14;
							if (animTick>6) {
								fltxm2++;
							}
							
							graphics.drawRegion(cachedImages[tileIndex],cellSize *fltxm2, 0, 
								cellSize, spriteHeights[tileIndex], 0,k22 + shiftX, 
							by + shiftY - (spriteHeights[tileIndex] - cellHeight), 0);
						}
					}					

					if (hintShown && hintCol == k23 && hintRow == k25) {
						hx = k22 + shiftX;
						hy = by + shiftY;
						// Hitting the hint cell sets state 3 on every frame it is drawn.
						cursorFrame = 3;
						detectorSprite.setVisible(true);
						
						updateFrame(6,facing);
					}
					
					if (bonusActive == ACTIVE && k23 == bonusPos[0] && k25 == bonusPos[1]) {
						int flt = 0;
						
						if ((cur = layers[0][k23][k25]) >= ghostArr[tileIndex] && cur < ghostArr[tileIndex] + spriteWidths[tileIndex]) {
							flt = heightOffsets[cur - ghostArr[tileIndex]];
						}								
						offX2 = k22 - offsetX3 - cameraDX + shakeX + centerX + (bonusVel[0] >> 16);
						offY2 = by - offsetY3 - cameraDY + flt + shakeY + centerY2 + (bonusVel[1] >> 16) - bonusBob;
					}	
						
					// Layer values -2..-5 draw the four 40x86 frames (p = 0..3), one per frame.
					// The value then becomes -6 and is cleared below.
					if (bigReveal && layers[1][k23][k25] < -1 && layers[1][k23][k25] >= -5 && flashing) {
						int p = -layers[1][k23][k25] - 2;
						graphics.drawRegion(fascioImage, p*40, 0, 40, 86, 0, k22 + shiftX, by + shiftY - (86 - cellHeight), 0);								
						layers[1][k23][k25]--;
					}
					
					if (moveCount >= cellCount && (layers[1][k23][k25] < -5)) {
						layers[1][k23][k25] = -1;
					}
					
					boolean onTrapZone;
					
					if (gameMode == 0 && radarOn && (k23 >= gridOffsetX && k23 < (gridOffsetX + gridWidth))) {
						onTrapZone = true; 
					}
					else onTrapZone = false;
					
					if (onTrapZone && minY>=gridOffsetY && k25 == minY) {
							graphics.drawImage(pointerImage, k22 + shiftX - 1, by + shiftY - 5,0);
					}
					else if (onTrapZone && maxY<(gridOffsetY + gridHeight) && k25 == maxY) {
							// Transform 3 is Sprite.TRANS_ROT180, so the lower edge shows the
							// pointer upside down.
							graphics.drawRegion(pointerImage, 0, 0,42,21,3, k22 + shiftX - 1, by + shiftY - 5,0);
					}					
											
					if (cursorFrame != 1 && layers[0][k23][k25] != 8 + ghostArr[tileIndex] && dialog2 == null 
						&& cursorPos2[0] == k23 && cursorPos2[1]==k25 
						&& cursorSprite != null && bonusActive == 0) {
						drawButton(graphics, k22 + shiftX, by + shiftY + 3, (byte) 1);
					}					
				}
				
				k22 += cellSize;
			}
			
			// The bonus is painted after its whole row, so it overlaps the tiles of that row.
			if (offX2 != -1 && offY2 != -1) {

				bonusSprite.setPosition(offX2, offY2);

				if (levelIndex2 == 1 && bonusState == 0) {
					bonusSprite.moveTo(bonusSprite.getX() + bonusOffsets[0][0], bonusSprite.getY() + bonusOffsets[0][1]);	
				}
				else if (levelIndex2 == 1 && bonusState == 2) {
					
					// Level 1 takes per-frame offsets and speeds from bonusOffsets, starting at
					// frame 6.
					int h = bonusSprite.frame - 6;
								
					if (h >= 0) {
						bonusSprite.moveTo(bonusSprite.getX() + bonusOffsets[h][0], bonusSprite.getY() + bonusOffsets[h][1] - 5);
						bonusSprite.speed = bonusOffsets[h][2];
					}
				}

				bonusSprite.paint(graphics);

				if (levelIndex2 == 3 && bonusState == 2 && bonusSprite.frame == (bonusSprite.getFrameCount() - 1)) {
					bonusSprite.setFrameSequence(bonusAnim[3][1]);
				}
				else { 
					bonusSprite.nextFrame();
				}
				
				offY2 = -1;
				offX2 = -1;
			}
			
			if (hx != -1 && hy != -1) {
				
				// Drawing repeats until drawExplosion reports true.
				if (!hasDrawnHud)
				hasDrawnHud = drawExplosion(graphics,hx,hy);

				hy = -1;
				hx = -1;
			}
			
			by += centerY2;
			
			if ((k21 & 1) == 1) {
				j2++;
			}
			else {
				fx++;
			}		
		}
		
		if (gameMode != 0 && bannerShown == ACTIVE) {
			drawTimerScreen(graphics);
		}

		
		if (bannerImage !=null && cursorState == 0 && dialog2 == null) {
			
			int bx1 = (screenWidth - bannerImage.getWidth()) >> 1;
			int by1 = centerY - (bannerImage.getHeight() >> 1) + (cursorSprite.getHeight() >> 1) + 1;
			graphics.drawImage(bannerImage, bx1, by1, 0);
			
			// The corner digits follow the key layout: 4, 2, 8, 6 for layout 0, and 1, 3, 7, 9
			// otherwise.
			if (MineCanvas.keyLayout == 0) {
				
					TextRenderer.drawString(graphics, "4", 
							bx1 - font.stringWidth("4"), by1-TextRenderer.lineHeight());
					TextRenderer.drawString(graphics, "2", 
							bx1 + bannerImage.getWidth(), by1 -TextRenderer.lineHeight());
					TextRenderer.drawString(graphics, "8", 
							bx1 - font.stringWidth("8"), by1 + bannerImage.getHeight());
					TextRenderer.drawString(graphics, "6", 
							bx1 + bannerImage.getWidth(), by1 + bannerImage.getHeight());
			}
			else {
				
				TextRenderer.drawString(graphics, "1", 
					bx1 - font.stringWidth("4"), by1 - TextRenderer.lineHeight());
				TextRenderer.drawString(graphics, "3", 
					bx1 + bannerImage.getWidth(), by1 - TextRenderer.lineHeight());
				TextRenderer.drawString(graphics, "7", 
					bx1 - font.stringWidth("8")	, by1 + bannerImage.getHeight());
				TextRenderer.drawString(graphics, "9", 
					bx1 + bannerImage.getWidth(), by1 + bannerImage.getHeight());
			}
		}

		if (altPressed == ACTIVE) {
				
				String gs = GameUtil.getText(88);
				// String 88 must contain '|', which splits it into two centred lines.
				gs = gs.substring(0, gs.indexOf("|"));
				
				int t = font.stringWidth(gs) >> 1;
				TextRenderer.drawString(graphics, gs, (screenWidth >> 1) - t, screenHeight >> 2);
				gs = GameUtil.getText(88);
				gs = gs.substring(gs.indexOf("|")+1);
				t = font.stringWidth(gs) >> 1;
				TextRenderer.drawString(graphics, gs, (screenWidth >> 1) - t, (screenHeight >> 2)+TextRenderer.lineHeight()+1);
		}
		
		// The idle prompt appears after 80 idle ticks and blinks with blinkState.
		if (idleTicks >= 80 && actionPhase == ACTIVE && gameMode !=0 && blinkState == ACTIVE) {
			String text = GameUtil.getText(29);
			TextRenderer.drawString(graphics, text, (screenWidth - font.stringWidth(text)) >> 1, 
					(screenHeight - TextRenderer.lineHeight()) >> 1);
		}
		
		// explosion flash over three frames, shaking the view
		if (fadeStage == 0) {
			
			// colorTable2 holds one screen row and is drawn with alpha once per line. The white
			// frame follows, then a second overlay. The random shake shrinks from within ±11 to ±7
			// to ±5 px.
			for (int i = 0; i < screenHeight; i++) {
				graphics.drawRGB(colorTable2,0,screenWidth,0,i,screenWidth,1,true);
			}
			
			fadeStage++;
			
			if (!hintShown) {
				shakeX = (random.nextInt()%12);
				shakeY = (random.nextInt()%12);
			}
		}				
		else if (fadeStage == 1) {
			graphics.setColor(16777215); 
			graphics.fillRect(0,0,screenWidth, screenHeight);
			fadeStage++;
			
			if (!hintShown) {
				shakeX = (random.nextInt()%8);
				shakeY = (random.nextInt()%8);
			}
		}		
		else if (fadeStage == 2) {
			for (int i = 0; i < screenHeight; i++) {
				graphics.drawRGB(colorTable2,0,screenWidth,0,i,screenWidth,1,true);
			}
			
			fadeStage =-1;
			
			if (!hintShown) {
				shakeX = (random.nextInt()%6);
				shakeY = (random.nextInt()%6);
			}
		}
		
		// advances the animated tiles
		int flt2;
		
		// Each animStates2 entry holds the animation id, layer, x, y, frame index and delay. A
		// delay of -1 loops without pause. A delay of 0 advances the frames and sets a new pause
		// of animDelays[id][0] plus 0..19 when the loop ends. A positive delay holds the frame and
		// counts down. The current frame is written into the layer cell every frame.
		for (int i = 0; i < animStates2.length; i++) {
			flt2 = animStates2[i][0];
			
			if (animStates2[i][5] == 0 || animStates2[i][5] == -1)
			animStates2[i][4]++;
			
			if (animStates2[i][4] == animFrames[flt2].length) {
				animStates2[i][4] = 0;
				
				if (animStates2[i][5] == 0) {
					animStates2[i][5] = animSettings[flt2][0] + Math.abs(random.nextInt() % 20);
				}
			}
			else if (animStates2[i][5] > 0 && animStates2[i][5] != -1) {
				animStates2[i][5]--;
			}
			
			cellLayers[animStates2[i][1]][animStates2[i][2]][animStates2[i][3]] = (byte) animFrames[flt2][animStates2[i][4]];
		}
	}

   // Builds the cell-by-cell walk from (x, y) to (targetX, targetY), going around the field edge
   private void buildPath(int x, int y, int targetX, int targetY, int mode) {
      // Clears the step index and last point so the walk restarts from the first element.
      this.cellsMoved = 0;
      this.lastPoint[0] = -1;
      this.lastPoint[1] = -1;
      this.bonusDirection = -1;
      this.initialTile = 0;
      this.frames.removeAllElements();
      this.cursorFrame = 0;
      // When start and target are equal, mode 0 still yields one step, the cell above the target.
      if (x == targetX && y == targetY) {
         if (mode == 0) {
            this.frames.addElement(new int[]{targetX, targetY - 1});
         }

         return;
      }

      int col = x;

      // Mode ACTIVE first walks down until the row reaches offsety.
      while (mode == ACTIVE && y < this.gridOffsetY) {
         ++y;
         this.frames.addElement(new int[]{x, y});
      }

      // These three loops bring the point within columns offsetx to offsetx + width, and no lower
      // than row offsety + height, before the L-shaped walk to the target.
      while (col < this.gridOffsetX) {
         ++col;
         this.frames.addElement(new int[]{col, y});
      }

      while (col > this.gridWidth + this.gridOffsetX) {
         --col;
         this.frames.addElement(new int[]{col, y});
      }

      while (y > this.gridHeight + this.gridOffsetY) {
         --y;
         this.frames.addElement(new int[]{col, y});
      }

      while (col > targetX) {
         --col;
         this.frames.addElement(new int[]{col, y});
      }

      while (col < targetX) {
         ++col;
         this.frames.addElement(new int[]{col, y});
      }

      while (y < targetY) {
         ++y;
         this.frames.addElement(new int[]{col, y});
      }

      while (y > targetY) {
         --y;
         this.frames.addElement(new int[]{col, y});
      }

      // Mode 0 drops the final cell, so the walk ends next to the target rather than on it.
      if (mode == 0 && this.frames.size() > 0) {
         this.frames.removeElementAt(this.frames.size() - 1);
      }

      // The view is recentred on the active side's cursor, not on the target, and only when there
      // is something to walk.
      if (this.frames.size() > 0 && difficulty == 0) {
         this.updateViewport(this.cursorPos[this.activeSide][0], this.cursorPos[this.activeSide][1]);
      }
   }

   private final void resetState() {
      this.releaseBoardImages();
      this.countdown2 = -1;
      this.defaultState = ACTIVE;
      this.inventoryX = -300;
      this.lastPoint[0] = -1;
      this.lastPoint[1] = -1;
      this.bonusDirection = -1;
      this.lastPos[0][1] = this.lastPos[0][0] = this.lastPos[1][1] = this.lastPos[1][0] = 0;
      this.bgImage = null;
      this.fadeImage = null;
      this.startSide = 0;
      bannerShown = 0;
      this.cursorFrame = 4;
      this.hasDrawnHud = false;
      this.needsRedraw = 0;
      this.elapsedSeconds = 0;
      this.revealedCount = 0;
      this.bounds[0] = 0;
      this.bounds[1] = 0;
      this.savedSeconds = 0;
      this.animTimer = 0;
      this.toolbarShown = 0;
      this.selectedItem = 0;
      this.hintShown = false;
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
      this.nextScreen = 0;
      // Both cursors start one column left of the field on its top row. cursorPos2 starts on the
      // field's top-left cell.
      this.gridOffsetY = 11;
      this.gridOffsetX = 11;
      this.cursorPos[0][0] = this.gridOffsetX - 1;
      this.cursorPos[0][1] = this.gridOffsetY;
      this.cursorPos[1][0] = this.gridOffsetX - 1;
      this.cursorPos[1][1] = this.gridOffsetY;
      this.altPressed = 0;
      this.actionPhase = 0;
      // The old dialog is disposed before its reference is dropped.
      if (dialog2 != null) {
         dialog2.close();
      }

      dialog2 = null;
      dialogText = null;
      this.idleTicks = 0;
      this.idleStart = -1L;
      this.inputPhase = 0;
      this.cursorPos2[0] = this.gridOffsetX;
      this.cursorPos2[1] = this.gridOffsetY;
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
         this.levelIndex2 = (byte)level;
         this.bonusType = (byte)difficulty;
         this.tool = this.lastTurn;
         this.rivalTool = this.lastIndex;
         this.activeSide = 0;
         this.elapsedTime = 0L;
         this.coins = startValue;
         this.bestScore = startValue;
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
            byte[] data = GameUtil.readBytes();
            GameUtil.closeStore();
            byte result;
            // A missing career record counts as ACTIVE, so a new board and the intro follow.
            if (data == null) {
               result = ACTIVE;
            } else {
               // Career record: field size, tool, level, difficulty, coins, items, times, score, checkpoint flag, board
               this.gridWidth = data[0] & 255 | (data[1] & 255) << 8 | (data[2] & 255) << 16 | (data[3] & 255) << 24;
               this.gridHeight = data[4] & 255 | (data[5] & 255) << 8 | (data[6] & 255) << 16 | (data[7] & 255) << 24;
               this.tool = data[8];
               this.levelIndex2 = data[9];
               this.bonusType = data[10];
               this.coins = data[11] & 255 | (data[12] & 255) << 8 | (data[13] & 255) << 16 | (data[14] & 255) << 24;
               this.bestScore = data[15] & 255 | (data[16] & 255) << 8 | (data[17] & 255) << 16 | (data[18] & 255) << 24;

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
                  this.coins = this.bestScore;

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
      this.gridWidth = this.mapSizes[this.levelIndex2][0];
      this.gridHeight = this.mapSizes[this.levelIndex2][1];
      // These are one row above and one row below the field. With offsety 11 and height 15 they
      // are 10 and 26.
      this.minY = this.gridOffsetY - 1;
      this.maxY = this.gridOffsetY + this.gridHeight;
      if (this.levelIndex2 == 1 && this.weatherVariant == ACTIVE) {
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
      } else if (this.levelIndex2 == 3) {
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
      this.mineCount = this.itemPrices[this.levelIndex2][this.bonusType];
      // Fixed-point form of (1 - 2 * mines / cells) * 30, truncated, then scaled by 91749/65535
      // (about 1.4). Level 0 on difficulty 0 has 10 mines in 100 cells. That gives 65536 - 13107 =
      // 52429, times 30 shifted down is 24, and 24 * 91749 / 65535 is 33.
      this.cellCount = ((65536 - (2 * this.mineCount << 16) / (this.gridWidth * this.gridHeight)) * 30 >> 16) * 91749 / 65535;
      this.loadProgress = 35;
      this.flushGraphics();
      // Difficulty 2 pays 23 per mine and the others 20. For example, 17 mines on level 1 at
      // difficulty 0 give 340.
      if (this.bonusType == 2) {
         this.coinTarget = this.mineCount * 23;
      } else {
         this.coinTarget = this.mineCount * 20;
      }

      if (this.levelIndex2 == 1 && this.weatherVariant == ACTIVE) {
         this.loadLevel("2l_10_15_r.mim");
      } else {
         this.loadLevel(this.mapFiles[this.levelIndex2]);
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
      this.animStates[0] = this.tool;
      this.animStates[1] = this.rivalTool;
      // Any other combination leaves playerTurn as it was.
      if (this.activeSide == 0) {
         this.computerMoved = ACTIVE;
      } else if (this.activeSide == 1 && this.gameMode == 3) {
         this.computerMoved = 0;
      }

      // The sprite is static, so it survives later setups and is not reloaded here.
      if (detectorSprite == null) {
         this.loadLevel2(this.animStates[this.activeSide]);
      }

      if (this.gameMode == 3) {
         // The opponent works on this same board array. Restored state is applied once and the
         // saved copy is released.
         this.computerPlayer = new LineReader(this.cellFlags, this.gridWidth, this.gridHeight);
         if (startMode == 2) {
            this.computerPlayer.restore(this.boardDataExtra);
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
      this.fascioImage = Image.createRGBImage(rgb, image.getWidth(), image.getHeight(), true);
      if (startMode == 2) {
         // A restored game shows the message for 4000 ms instead of running the countdown.
         this.showMessage(GameUtil.getText(messageIds[1]), -1, 4000, font, 0);
      } else if (this.busyState == 0) {
         this.countdown2 = 4;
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
      if (this.busyState == 0) {
         this.updateViewport(this.cursorPos2[0], this.cursorPos2[1]);
      }

      // A new career board goes to the intro. A new career game from startMode 0 gets neither
      // intro nor music here.
      if (loadResult == ACTIVE && this.gameMode == 0) {
         introFlag = ACTIVE;
         this.returnToShop();
      } else if (soundPlayer != null && GameSettings.musicMode == 1 && (this.gameMode != 0 || startMode == 2)) {
         soundPlayer.playMusic(this.levelIndex2);
      }

      this.loadProgress = 100;
      this.flushGraphics();
      // Returning to phase 0 with progress 0 ends the loading display.
      this.phase = 0;
      this.loadProgress = 0;
   }

   // Style 50000 slides the text in from one side, 50002 scrolls it above the bottom bar
   private void showMessage(String text, int direction, int duration, TextRenderer renderer, int style) {
      this.lastLevelId = style;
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
         if (this.animStates[this.activeSide] == 1) {
            if (bonusSprite2 == null) {
               Image image = GameUtil.loadImage(resourcePath + "metaldetector.png");
               bonusSprite2 = new Sprite(image, image.getWidth() / 4, image.getHeight());
            }

            if (this.facing != 0 && this.facing != 1) {
               bonusSprite2.setFrameSequence(new int[]{2, 2, 3, 3});
               return;
            }

            bonusSprite2.setFrameSequence(new int[]{0, 0, 1, 1});
         }
      }
   }

    /**
     * Handles the player's input during a turn
     */
    private void handleTurn() {
        bonusAvailable = true;
        if (cellFlags == null || detectorSprite == null && defaultState == ACTIVE || bonusActive == ACTIVE || isFading()) {
            return;
        }
        // The first input after the game starts is swallowed so the key that started it does not
        // act on the board.
        if (firstInputHandled == 0) {
            firstInputHandled = ACTIVE;
            resetGame();
            return;
        }
        if (cursorFrame == 0 && defaultState == ACTIVE) {
            if (keyState == 256) {
                turnState = ACTIVE;
                resetGame();
                keyStates = 0;
                keyState = 0;
            }
            return;
        }
        turnState = difficulty;
        if (gameMode == 3 && activeSide == 1) {
            // computer player's turn
            if (altPressed != ACTIVE && actionPhase != ACTIVE) {
                if (cursorFrame == 0 && keyState == 256) {
                    turnState = ACTIVE;
                    resetGame();
                    keyStates = 0;
                    keyState = 0;
                }
                if (computerMoved == 0) {
                    // Passes the mines not yet covered by either player's flags, e.g. 10 mines
                    // with 3 and 2 flags gives 5.
                    boolean placeFlag = computerPlayer.chooseMove(mineCount - (bounds[0] + bounds[1]));
                    boolean moved = handleCell(computerPlayer.x + gridOffsetX, computerPlayer.y + gridOffsetY, placeFlag);
                    cursorPos2[0] = computerPlayer.x + gridOffsetX;
                    cursorPos2[1] = computerPlayer.y + gridOffsetY;
                    if (moved && defaultState == ACTIVE) {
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
        if (keyState != 0 && idleTicks == 0) {
            if (!autoPlay) {
                timerState = 1;
                autoPlay = true;
            }
            tickTimer(0);
        }
        // Plain single-player play reaches the chord code for a covered cell, or for an opened
        // cell with a mine count above zero.
        if (selectedItem == 0 && gameMode <= 1 && (!isFlagSet(cellFlags[cursorPos2[0] - gridOffsetX][cursorPos2[1] - gridOffsetY], 128)
                || isFlagSet(cellFlags[cursorPos2[0] - gridOffsetX][cursorPos2[1] - gridOffsetY], 128)
                && (cellFlags[cursorPos2[0] - gridOffsetX][cursorPos2[1] - gridOffsetY] & 0xf) > 0)) {
            // chordHandled makes one '#' press chord once; it is cleared when a different key
            // arrives.
            if (lastKeyPressed == 35 && chordHandled == 0) {
                // '#' key: chord, opens the neighbours once the flags around the cell match its number
                int flagged = 0;
                for (int x = cursorPos2[0] - gridOffsetX - 1; x <= cursorPos2[0] - gridOffsetX + 1; x++) {
                    for (int y = cursorPos2[1] - gridOffsetY - 1; y <= cursorPos2[1] - gridOffsetY + 1; y++) {
                        if (x >= 0 && x < cellFlags.length && y >= 0 && y < cellFlags[0].length && isFlagSet(cellFlags[x][y], 32)) {
                            flagged++;
                        }
                    }
                }
                byte chord = 0;
                // Chords only when the flags around the cell equal its number. A count of zero
                // never chords.
                if (flagged == (cellFlags[cursorPos2[0] - gridOffsetX][cursorPos2[1] - gridOffsetY] & 0xf) && flagged != 0) {
                    chord = ACTIVE;
                }
                bigReveal = false;
                busy = ACTIVE;
                byte opened = 0;
                for (int x = cursorPos2[0] - gridOffsetX - 1; x <= cursorPos2[0] - gridOffsetX + 1; x++) {
                    for (int y = cursorPos2[1] - gridOffsetY - 1; y <= cursorPos2[1] - gridOffsetY + 1; y++) {
                        byte cell;
                        // Only covered cells without either player's flag are opened.
                        if (x >= 0 && x < cellFlags.length && y >= 0 && y < cellFlags[0].length && !isFlagSet(cell = cellFlags[x][y], 128)
                                && !isFlagSet(cell, 32) && !isFlagSet(cell, 64) && chord == ACTIVE) {
                            opened = ACTIVE;
                            moveCount = 0;
                            // handleCellAction takes board coordinates, revealCell takes cells
                            // coordinates.
                            handleCellAction(x + gridOffsetX, y + gridOffsetY, false, 0);
                            cursorX = cursorPos2[0] - gridOffsetX;
                            cursorY = cursorPos2[1] - gridOffsetY;
                            // The bonus fires if any single neighbour set off a cascade of at
                            // least bonusThreshold cells.
                            bigReveal |= moveCount >= cellCount;
                            revealCell(x, y);
                        }
                    }
                }
                busy = 0;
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
                if (drawables.size() > 0) {
                    sortDrawables();
                }
                chordHandled = ACTIVE;
                return;
            }
            if (lastKeyPressed != 35 && chordHandled == ACTIVE) {
                if (busyState == ACTIVE) {
                    //Remove # from the sequence
                    inputBuffer.removeElement(new Character('#'));
                }
                chordHandled = 0;
                return;
            }
        }
        if (keyState == 512 && cursorFrame == 4 && altPressed == 0 && actionPhase == 0
                && idleTicks == 0 && startSide == activeSide) {
            // game A: flag the cell or use the selected item
            if (selectedItem == 0 && handleCell(cursorPos2[0], cursorPos2[1], true) && defaultState == ACTIVE) {
                detectorSprite.setAnimating(true);
            } else if (selectedItem >= ACTIVE) {
                useSelectedItem();
            }
        } else if (keyState == 256 && (gameMode <= 1 && cursorFrame != 3 && cursorFrame != 1
                || gameMode > 1 && cursorFrame == 4 && startSide == activeSide) && altPressed == 0
                && actionPhase == 0 && idleTicks == 0) {
            // fire: open the cell, use the selected item or set off the bomb
            if (selectedItem == 0 && dialogState == 0 && handleCell(cursorPos2[0], cursorPos2[1], false) && defaultState == ACTIVE) {
                detectorSprite.setAnimating(true);
            } else if (selectedItem >= ACTIVE) {
                useSelectedItem();
            } else if (dialogState == ACTIVE) {
                busy = ACTIVE;
                if (GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0) {
                    soundPlayer.play(3);
                }
                // The bomb uses up one of itemCounts[2].
                itemCounts[2]--;
                cursorX = cursorPos2[0] - gridOffsetX;
                cursorY = cursorPos2[1] - gridOffsetY;
                bigReveal = false;
                for (int x = cursorPos2[0] - gridOffsetX - 1; x <= cursorPos2[0] - gridOffsetX + 1; x++) {
                    for (int y = cursorPos2[1] - gridOffsetY - 1; y <= cursorPos2[1] - gridOffsetY + 1; y++) {
                        // Keeps only cells whose distance from the cursor, as returned by
                        // GameUtil.sqrt, is at most 1, within columns and rows.
                        if (x >= 0 && x < gridWidth && y >= 0 && y < gridHeight && GameUtil.isqrt((x + gridOffsetX - cursorPos2[0])
                                * (x + gridOffsetX - cursorPos2[0]) + (y + gridOffsetY - cursorPos2[1]) * (y + gridOffsetY - cursorPos2[1])) <= 1) {
                            // A mine under the bomb is flagged rather than opened.
                            if (isFlagSet(cellFlags[x][y], 16)) {
                                flagCell(x + gridOffsetX, y + gridOffsetY);
                            } else {
                                moveCount = 0;
                                handleCellAction(x + gridOffsetX, y + gridOffsetY, false, 0);
                                revealCell(x, y);
                                // The bonus is only counted in game mode 0 here, so the check
                                // below needs no mode test.
                                bigReveal |= gameMode == 0 && moveCount >= cellCount;
                            }
                        }
                    }
                }
                if (bigReveal) {
                    showMessage(GameUtil.getText(163), -1, 3000, font, 50001);
                    timerStart += 20000L;
                }
                if (drawables.size() > 0) {
                    sortDrawables();
                }
                dialogState = 0;
                if (selectedItem == 1) {
                    selectedItem = 0;
                } else if (selectedItem == 2) {
                    selectedItem = 0;
                    toolbarCollapsed = ACTIVE;
                }
                selectedItem = 0;
            }
        } else if ((keyStates & 4) != 0) {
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
                resetGame();
                // Clearing the key state keeps this press from also reaching the cheat keys below.
                keyStates = 0;
                lastKeyPressed = 0;
            } else {
                if (defaultState == ACTIVE) {
                    detectorSprite.setAnimating(cursorFrame != 4 && cursorFrame != 2);
                }
                long moveTime = System.currentTimeMillis();
                // Holding a direction steps at most once per moveDelay (250 ms). keyHoldStart
                // starts at -1, so the first step is immediate.
                if (cursorPos2[0] > gridOffsetX && moveTime - keyHoldStart >= moveDelay) {
                    cursorPos2[0]--;
                    keyHoldStart = moveTime;
                    if (defaultState == ACTIVE) {
                        // In isometric view one column moves the view half a tile across and half
                        // a cell down or up together.
                        shakeX -= centerX;
                        shakeY -= centerY2;
                        cursorColumn--;
                    } else if (screenWidth < scrollSpeed * (boardWidth - 12) && cursorPos2[0] >= edgeMargin + gridOffsetX
                            && cursorPos2[0] < gridWidth + gridOffsetX - edgeMargin - 1) {
                        cursorColumn--;
                        shakeX -= scrollSpeed;
                    }
                }
            }
        } else if ((keyStates & 0x20) != 0) {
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
                resetGame();
                keyStates = 0;
                lastKeyPressed = 0;
            } else {
                if (defaultState == ACTIVE) {
                    detectorSprite.setAnimating(cursorFrame != 4 && cursorFrame != 2);
                }
                long moveTime = System.currentTimeMillis();
                if (cursorPos2[0] < gridOffsetX + gridWidth - 1 && moveTime - keyHoldStart >= moveDelay) {
                    cursorPos2[0]++;
                    keyHoldStart = moveTime;
                    if (defaultState == ACTIVE) {
                        shakeX += centerX;
                        shakeY += centerY2;
                        cursorColumn++;
                    } else if (screenWidth < scrollSpeed * (boardWidth - 12) && cursorPos2[0] >= edgeMargin + gridOffsetX + 1
                            && cursorPos2[0] < gridWidth + gridOffsetX - edgeMargin) {
                        cursorColumn++;
                        shakeX += scrollSpeed;
                    }
                }
            }
        } else if ((keyStates & 2) != 0) {
            //If up is pressed
            if (selectedItem == 0) {
                if (defaultState == ACTIVE) {
                    detectorSprite.setAnimating(cursorFrame != 4 && cursorFrame != 2);
                }
                long moveTime = System.currentTimeMillis();
                if (cursorPos2[1] > gridOffsetY && moveTime - keyHoldStart >= moveDelay) {
                    cursorPos2[1]--;
                    keyHoldStart = moveTime;
                    if (defaultState == ACTIVE) {
                        shakeX += centerX;
                        shakeY -= centerY2;
                        cellY--;
                    } else if (barImage != null && screenHeight - barImage.getHeight() < scrollSpeed * (boardHeight - 12)
                            && cursorPos2[1] >= edgeMargin + gridOffsetY && cursorPos2[1] < gridHeight + gridOffsetY - edgeMargin - 1) {
                        shakeY -= scrollSpeed;
                        cellY--;
                    }
                }
            }
        } else if ((keyStates & 0x40) != 0) {
            //If down is pressed
            if (selectedItem == 0) {
                if (defaultState == ACTIVE) {
                    detectorSprite.setAnimating(cursorFrame != 4 && cursorFrame != 2);
                }
                long moveTime = System.currentTimeMillis();
                if (cursorPos2[1] < gridOffsetY + gridHeight - 1 && moveTime - keyHoldStart >= moveDelay) {
                    cursorPos2[1]++;
                    keyHoldStart = moveTime;
                    if (defaultState == ACTIVE) {
                        shakeX -= centerX;
                        shakeY += centerY2;
                        cellY++;
                    } else if (barImage != null && screenHeight - barImage.getHeight() < scrollSpeed * (boardHeight - 12)
                            && cursorPos2[1] >= edgeMargin + gridOffsetY + 1 && cursorPos2[1] < gridHeight + gridOffsetY - edgeMargin) {
                        shakeY += scrollSpeed;
                        cellY++;
                    }
                }
            }
        } else if (lastKeyPressed == 48 && gameMode == 0 && altPressed == 0 && actionPhase == 0 && !hintShown) {
            //If 0 pressed
            if (toolbarShown != 0 && toolbarCollapsed != ACTIVE) {
                toolbarCollapsed = ACTIVE;
                selectedItem = 0;
            } else {
                toolbarShown = ACTIVE;
                toolbarCollapsed = 0;
            }
            resetGame();
            keyStates = 0;
            lastKeyPressed = 0;
        } else if (lastKeyPressed == 42 && gameMode == 0 && altPressed == 0 && actionPhase == 0 && !hintShown) {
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
            dialogState = 0;
            resetGame();
            keyStates = 0;
            lastKeyPressed = 0;
        } else if ((keyState & 0x400) != 0 && fadeDirection == 0 && bannerShown == 0) {
            // game B: drop the selected item or bomb
            if (selectedItem >= ACTIVE) {
                itemSlot = 0;
                if (selectedItem == 1) {
                    selectedItem = 0;
                } else if (selectedItem == 2) {
                    selectedItem = 0;
                    toolbarCollapsed = ACTIVE;
                }
                resetGame();
                keyStates = 0;
                lastKeyPressed = 0;
            }
            if (dialogState == ACTIVE) {
                dialogState = 0;
                resetGame();
                keyStates = 0;
                lastKeyPressed = 0;
            }
        }
        if (cheatMode) {
            if (lastKeyPressed == 49) {
                // The cheat keys are '1' to '6' (key codes 49 to 54).
                radarOn = !radarOn;
                lastKeyPressed = 0;
                resetGame();
            } else if (lastKeyPressed == 50) {
                // open every cell that is not a mine
                for (int x = 0; x < gridWidth; x++) {
                    for (int y = 0; y < gridHeight; y++) {
                        byte cell;
                        if (!isFlagSet(cell = cellFlags[x][y], 16) && !isFlagSet(cell, 128)) {
                            cellFlags[x][y] |= 0x80;
                            // Tile 8 plus the theme offset is an opened cell, and the overlay
                            // frames 0 to 7 show counts 1 to 8.
                            cellLayers[0][x + gridOffsetX][y + gridOffsetY] = (byte) (8 + ghostIds[tileIndex]);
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
                                cellLayers[activeLayer][x + gridOffsetX][y + gridOffsetY] = (byte) (mines - 1 + ghostIds[tileIndex]);
                            }
                            revealedCount++;
                        }
                    }
                }
                lastKeyPressed = 0;
                resetGame();
            } else if (lastKeyPressed == 51) {
                // cover every cell again
                for (int x = 0; x < gridWidth; x++) {
                    for (int y = 0; y < gridHeight; y++) {
                        byte cell;
                        // The checks and the rewrite use the value returned by maskCell.
                        if (isFlagSet(cell = withLowNibble(cellFlags[x][y], 0), 128)) {
                            revealedCount--;
                        }
                        if (isFlagSet(cell, 32)) {
                            bounds[0]--;
                        }
                        if (isFlagSet(cell, 64) && gameMode > 1) {
                            bounds[1]--;
                        }
                        // Clears opened and both flag bits; the mine bit and the count are kept.
                        cellFlags[x][y] = (byte) ((byte) ((byte) (cell & ~0x80) & ~0x20) & ~0x40);
                        cellLayers[activeLayer][x + gridOffsetX][y + gridOffsetY] = -1;
                        cellLayers[0][x + gridOffsetX][y + gridOffsetY] = (byte) (11 + ghostIds[tileIndex]);
                    }
                }
                lastKeyPressed = 0;
                resetGame();
            } else if (lastKeyPressed == 52) {
                coins += 1000;
                showMessage("Added 1000 moneys", -1, 2000, fontMedium, 50001);
                lastKeyPressed = 0;
                resetGame();
            } else if (lastKeyPressed == 54) {
                // flag the mines until the current player's flags exceed the mine count
                flagLoop:
                for (int x = 0; x < gridWidth; x++) {
                    for (int y = 0; y < gridHeight; y++) {
                        // Tested before each cell, so the loop ends once the current player's
                        // flags exceed mineCount.
                        if (bounds[activeSide] > mineCount) {
                            break flagLoop;
                        }
                        byte cell;
                        // The other player's flags are removed first.
                        if (isFlagSet(cell = cellFlags[x][y], 64)) {
                            cellLayers[0][x + gridOffsetX][y + gridOffsetY] = (byte) (11 + ghostIds[tileIndex]);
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
                resetGame();
            }
        }
        // Marks the cursor idle once its animation has stopped outside cursorMode 4 and no hint is
        // shown.
        if (defaultState == ACTIVE && !detectorSprite.isAnimating() && cursorFrame != 4 && animCounter == 0) {
            nextScreen = ACTIVE;
        }
    }

    /**
     * Checks the input against the tutorial's expected keys; without a tutorial the input goes to handleTurn
     */
    private void updateMenu() {
        if (cellFlags == null || detectorSprite == null || bonusActive == ACTIVE) {
            return;
        }
        if (dialogText != null) {
            showDialog();
        }
        // Without a tutorial, or while a message box is open, input goes straight to handleTurn.
        if (levelState == 0 || dialog2 != null) {
            handleTurn();
            return;
        }
        if (levelState == 1 && (dialog2 == null || cursorState == ACTIVE)) {
            // Message ids of -2 and below end the tutorial; -2, -3 and -4 choose what follows.
            if (hintKey <= -2) {
                // tutorial finished: release its data and save the settings
                bannerImage = null;
                for (int page = 0; page < columnLists.length; page++) {
                    levelParams[page] = null;
                    columnLists[page] = null;
                }
                levelParams = null;
                columnLists = null;
                inputBuffer = null;
                // Clears this mode's entry before it is written to the settings.
                flagState[gameMode] = 0;
                GameUtil.openStore("MS_Settings");
                StringBuffer sb = new StringBuffer();
                // The fields are joined with empty separators, so the record is the values back to
                // back. For example, difficulty 1, level 2, option 0, modes 0,1,0,0 and music 1
                // give "12001001", and the menu's effect and music flags follow. Each field stays
                // at a fixed position only while every value is a single digit.
                GameUtil.writeString(sb.append(difficulty).append("").append(difficultyLevel).append("").append(dialog.language)
                        .append("").append(flagState[0]).append("").append(flagState[1]).append("").append(flagState[2]).append("")
                        .append(flagState[3]).append("").append(keyLayout).append(GameSettings.soundEnabled).append(GameSettings.musicMode).toString());
                GameUtil.closeStore();
                System.gc();
            }
            if (hintKey == -2) {
                busyState = 0;
                levelState = 0;
                return;
            } else if (hintKey == -3) {
                busyState = 0;
                startFadeOut();
                showBonus(gameMode, false, bonusType);
                return;
            } else if (hintKey == -4) {
                releaseCaches();
                releaseBoardImages();
                startFadeOut();
                endRound();
                if (bonusIcons != null) {
                    bonusIcons = null;
                }
                return;
            }
            // character code of the key that was pressed, 63 ('?') when none matches
            int expectedKey = 63;
            boolean navigation = false;
            if (cursorState == ACTIVE) {
                // In the exit prompt, game A leaves the tutorial at its last page and game B
                // closes the prompt.
                if ((keyStates & 0x200) != 0) {
                    resetGame();
                    cursorState = 0;
                    levelState = 0;
                    levelIndex = (byte) (columnLists.length - 1);
                    flagState[gameMode] = 0;
                    return;
                } else if ((keyStates & 0x400) != 0) {
                    resetGame();
                    cursorState = 0;
                    return;
                }
            } else if ((keyStates & 4) != 0) {
                // Keys map to letters: 76 'L', 85 'U', 68 'D', 82 'R', 70 'F' fire, 83 'S' game A,
                // 79 'O' for '0'. Fire with an item selected gives '0'.
                expectedKey = 76;
                navigation = true;
            } else if ((keyStates & 2) != 0) {
                expectedKey = 85;
                navigation = true;
            } else if ((keyStates & 0x40) != 0) {
                expectedKey = 68;
                navigation = true;
            } else if ((keyStates & 0x20) != 0) {
                expectedKey = 82;
                navigation = true;
            } else if (lastKeyPressed == 35) {
                expectedKey = 35;
                navigation = true;
            } else if ((keyStates & 0x100) != 0) {
                if (selectedItem == 0) {
                    expectedKey = 70;
                } else {
                    expectedKey = 48;
                }
            } else if ((keyStates & 0x200) != 0) {
                expectedKey = 83;
            } else if ((keyStates & 0x400) != 0 && dialog2 == null && dialogText == null) {
                resetGame();
                cursorState = ACTIVE;
                return;
            } else if (lastKeyPressed == 42) {
                expectedKey = 42;
            } else if (lastKeyPressed == 48) {
                expectedKey = 79;
            }
            int match = -1;
            if (inputBuffer != null) {
                for (int k = 0; k < inputBuffer.size(); k++) {
                    char key = (Character) inputBuffer.elementAt(k);
                    // navigation stays true only if every expected key is a direction or '0'.
                    navigation &= key == 'U' || key == 'D' || key == 'L' || key == 'R' || key == '0';
                }
                for (int k = 0; k < inputBuffer.size(); k++) {
                    if ((Character) inputBuffer.elementAt(k) == expectedKey) {
                        match = k;
                        // '#', 'O', '0' and cursorMode 7 keep their entry so the step can repeat;
                        // other matched keys are used up.
                        if (expectedKey != 35 && expectedKey != 79 && expectedKey != 48 && cursorFrame != 7) {
                            inputBuffer.removeElementAt(k);
                        }
                        break;
                    }
                }
            }
            if (match == -1 && !navigation) {
                // A wrong key while steps remain shows the step's text again and is swallowed.
                if (match == -1 && hintKey != -1 && dialog2 == null && expectedKey != 63 && inputBuffer != null
                        && inputBuffer.size() > 0) {
                    dialogText = GameUtil.getText(hintKey);
                    resetGame();
                    return;
                }
                // With no recognised key, handleTurn still runs with the input cleared.
                if (expectedKey == 63) {
                    resetGame();
                    lastKeyPressed = 0;
                    keyStates = 0;
                    handleTurn();
                }
            } else {
                handleTurn();
                // Fire, game A and item-fire presses are cleared after one handling.
                if (expectedKey != 63 && (expectedKey == 70 || expectedKey == 83 || expectedKey == 48)) {
                    resetGame();
                    lastKeyPressed = 0;
                    keyStates = 0;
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
        if (busyState == ACTIVE) {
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
        if (autoPlay) {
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
    private void drawButton(Graphics graphics, int x, int y, byte half) {
        // The button is hidden while the exit prompt is shown.
        if (cursorState == ACTIVE) {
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
        if (cursorSprite.frame == cursorSprite.getFrameCount() - 1 && frameFlags[detectorIds[0]] == 1
                || cursorSprite.frame < cursorSprite.getFrameCount() - 1) {
            cursorSprite.nextFrame();
        }
    }

    private byte drawPlayer(Graphics g, int i, int i1) {
        // Returns 0 without drawing anything when there is no detector sprite.
        if (detectorSprite == null) {
            return 0;
        }
        
        detectorSprite.setPosition(i + centerX, i1 + centerY2);
        if (cursorFrame == 1 && animStates[activeSide] == 0) {
            
            // offset index follows the state timer, clamped to the table
            int stateTimer2;
            // For example, a stateTimer of 0 gives index -1, which the next check clamps to 0;
            // values past the table end reuse the last row.
            if ((stateTimer2 = stateTimer - 1) >= frameOffsets[0].length) {
                stateTimer2 =frameOffsets[0].length - 1;
            }
            if (stateTimer2 < 0) {
                stateTimer2 = 0;
            }
            // Facings 1 and 3 subtract the x offset to mirror 0 and 2. Row 0 of frameOffsets
            // serves facings 0 and 1, and row 1 serves 2 and 3.
            if (facing == 1) {
                detectorSprite.moveTo(
                    detectorSprite.getX() - frameOffsets[0][stateTimer2][0],
                    detectorSprite.getY() + frameOffsets[0][stateTimer2][1]);
            } else if (facing == 0) {
                detectorSprite.moveTo(
                    detectorSprite.getX() + frameOffsets[0][stateTimer2][0],
                    detectorSprite.getY() + frameOffsets[0][stateTimer2][1]);
            } else if (facing == 2) {
                detectorSprite.moveTo(
                    detectorSprite.getX() + frameOffsets[1][stateTimer2][0],
                    detectorSprite.getY() + frameOffsets[1][stateTimer2][1]);
            } else if (facing == 3) {
                detectorSprite.moveTo(
                    detectorSprite.getX() - frameOffsets[1][stateTimer2][0],
                    detectorSprite.getY() + frameOffsets[1][stateTimer2][1]);
            }
        } else if (cursorFrame == 1 && animStates[activeSide] == 1) {
            // Animation 3 is chosen only when the bonus frame is 2 or 3 and the facing is 0 or 1.
            if ((bonusSprite2.frame != 2 && bonusSprite2.frame != 3)
                || (facing != 0 && facing != 1)) {
                bonusSprite2.setAnimation(0, 0);
            } else {
                bonusSprite2.setAnimation(3, 0);
            }
            if (facing == 1) {
                bonusSprite2.transform = 2;
                bonusSprite2.setPosition(
                    detectorSprite.getX() + 5, detectorSprite.getY() + 42);
            } else if (facing == 0) {
                bonusSprite2.transform = 0;
                bonusSprite2.setPosition(
                    detectorSprite.getX() + imageWidths[1] - 5,
                    detectorSprite.getY() + 42);
            } else if (facing == 2) {
                bonusSprite2.transform = 0;
                // spriteOffsets has four rows indexed by bonusSprite2.frame, so this needs that
                // frame to be between 0 and 3.
                bonusSprite2.setPosition(
                    detectorSprite.getX() + imageWidths[1]
                        - spriteOffsets[bonusSprite2.frame][0],
                    detectorSprite.getY() + spriteOffsets[bonusSprite2.frame][1]);
            } else if (facing == 3) {
                bonusSprite2.transform = 2;
                bonusSprite2.setPosition(
                    detectorSprite.getX() + spriteOffsets[bonusSprite2.frame][0],
                    detectorSprite.getY() + spriteOffsets[bonusSprite2.frame][1]);
            }
            bonusSprite2.paint(g);
            bonusSprite2.nextFrame();
        }
        // Painting here puts the detector above the bonus sprite from the cursorFrame 1 branch and
        // below the one from the cursorFrame 8 branch.
        detectorSprite.paint(g);
        if (cursorFrame == 8 && animStates[activeSide] == 0) {
            if (facing == 0 || facing == 2) {
                bonusSprite2.transform = 0;
                bonusSprite2.moveTo((detectorSprite.getX() + 22), (detectorSprite
                    .getY() - 8));
            } else if (facing == 3 || facing == 1) {
                bonusSprite2.transform = 2;
                bonusSprite2.moveTo((detectorSprite.getX() - 6), (detectorSprite
                    .getY() - 8));
            }
            bonusSprite2.paint(g);
            // The bonus sprite stays on its frame until the detector reaches frame 5.
            if (detectorSprite.frame >= 5) {
                bonusSprite2.nextFrame();
            }
        }
        // the last frame only advances when the current level's flag allows it
        if ((detectorSprite.frame == detectorSprite.getFrameCount() - 1
            && frameFlags[detectorIds[detectorIndex]] == 1)
            || detectorSprite.frame < detectorSprite.getFrameCount() - 1) {
            // Every frame before the last always advances.
            detectorSprite.nextFrame();
        }
        return facing;
    }

    public static void resetGame() {
        keyStates = 0;
        pressedKeys = 0;
        keyState = 0;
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
            totalHeight = 4 * (font2.getHeight() + 3);
            }
            
            final int x = (screenWidth - width) / 2;
            resetGame();
            // The style argument is 2048 + 2048 + 512 = 4608.
            dialog2 = new MessageBox(dialogText, x, 23, width, totalHeight, 2, 2, 2, 2048 + 2048 + 512, font);
            // Clearing the text means further calls do nothing until new text is set.
            dialogText = null;
            MineCanvas.flag = ACTIVE;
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
            graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
            // creditLines[0] is skipped. Line n is drawn 20(n-1) pixels below a quarter of the
            // height. The anchors are HCENTER|VCENTER, TOP|HCENTER, BOTTOM|LEFT and BOTTOM|RIGHT.
            for (int line = 1; line < creditLines.length; line++) {
                graphics.setColor(16777215);
                graphics.drawString(creditLines[line], screenWidth >> 1, (screenHeight >> 2) + (line - 1) * 20, 17);
            }
            graphics.drawString(creditTitle, 0, screenHeight, 36);
            graphics.drawString(creditFooter, screenWidth, screenHeight, 40);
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
            dialog2.draw(screenGraphics);
            super.paint(graphics);
            return;
        }
        animTimer++;
        // blinkState flips every fifth painted frame.
        if (animTimer == 5) {
            animTimer = 0;
            blinkState = blinkState == ACTIVE ? (byte) 0 : ACTIVE;
        }
        if (!paused) {
            // auto cursor
            if (cursorX != -1 && cursorY != -1) {
                // A pending reveal is consumed once and then cleared with -1.
                revealCell(cursorX, cursorY);
                cursorX = -1;
                cursorY = -1;
            }

            // queued cell animations
            if (drawables.size() != 0) {
                int batch = ((int[]) drawables.elementAt(0))[2];
                boolean firstIsDone = ((int[]) drawables.elementAt(0))[3] == 0;
                int index = 0;
                // Entries are int[]{col, row, batch, stage} and are expected in non-decreasing
                // batch order. An entry at stage 1 is opened and moved to stage 0. An entry at
                // stage 0 is finished and removed. A later batch starts only once the first entry
                // of the queue has already reached stage 0, so each frame moves the animation
                // forward by at most one batch. For example, with batches 0,0,1: frame one opens
                // both batch-0 cells; frame two removes them and opens the batch-1 cell; frame
                // three removes it.
                while (drawables.size() != 0 && index < drawables.size()) {
                    int[] entry = (int[]) drawables.elementAt(index);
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
                        cellLayers[0][col + gridOffsetX][row + gridOffsetY] = (byte) (8 + ghostIds[tileIndex]);
                        // Removing shifts the next entry into this index, so index is deliberately
                        // not advanced on this path.
                        drawables.removeElementAt(index);
                        if (drawables.size() == 0) {
                            // busy is cleared only when a removal empties the queue, not when the
                            // queue is merely stalled waiting on a later batch.
                            busy = 0;
                        }
                        continue;
                    }
                    if (entry[3] == 1) {
                        // Opening a cell drops its 0x20 or 0x40 mark and keeps the matching bounds
                        // counter in step. bounds[1] is only kept for modes 2 and 3.
                        if (isFlagSet(cellFlags[col][row], 32)) {
                            cellFlags[col][row] &= ~0x20;
                            bounds[0]--;
                        } else if (isFlagSet(cellFlags[col][row], 64)) {
                            cellFlags[col][row] &= ~0x40;
                            if (gameMode == 2 || gameMode == 3) {
                                bounds[1]--;
                            }
                        }
                        cellLayers[activeLayer][col + gridOffsetX][row + gridOffsetY] = -1;
                        cellLayers[0][col + gridOffsetX][row + gridOffsetY] = (byte) (17 + ghostIds[tileIndex]);
                        // The low four bits of a cell's flags hold its count. A count of 0 gets
                        // the -2 overlay; otherwise the overlay is count-1 shifted by the ghost id
                        // of the current tile set.
                        int count = cellFlags[col][row] & 0xf;
                        if (count > 0) {
                            cellLayers[activeLayer][col + gridOffsetX][row + gridOffsetY] = (byte) (count - 1 + ghostIds[tileIndex]);
                        } else {
                            cellLayers[activeLayer][col + gridOffsetX][row + gridOffsetY] = -2;
                        }
                        entry[3] = 0;
                        drawables.setElementAt(entry, index);
                        index++;
                    }
                }
            }

            // scripted steps
            if (phase == 0 && busyState == ACTIVE && dialog2 == null && bonusActive == 0 && cursorFrame == 4
                    && drawables.size() == 0 && cursorState == 0) {
                // levelState 1 means the current step list has run and the script waits for its
                // queued keys to drain. hintKey -2 and below end the script, free its data and
                // save the settings. -3 and -4 leave early without advancing.
                if (levelState == 1 && (inputBuffer == null || inputBuffer.size() == 0)) {
                    if (hintKey <= -2) {
                        bannerImage = null;
                        for (int i = 0; i < columnLists.length; i++) {
                            levelParams[i] = null;
                            columnLists[i] = null;
                        }
                        levelParams = null;
                        columnLists = null;
                        inputBuffer = null;
                        // flagState holds one entry per gameMode. It is cleared before the record
                        // is written so the saved copy includes the change.
                        flagState[gameMode] = 0;
                        GameUtil.openStore("MS_Settings");
                        // The record is the fields concatenated with empty separators, in this
                        // order: difficulty, difficultyLevel, sound level, flagState[0..3],
                        // musicOn2, then the menu's effect and music flags.
                        GameUtil.writeString(new StringBuffer().append("").append(difficulty).append("")
                                .append(difficultyLevel).append("").append(dialog.language).append("")
                                .append(flagState[0]).append("").append(flagState[1]).append("").append(flagState[2])
                                .append("").append(flagState[3]).append("").append(keyLayout).append(GameSettings.soundEnabled).append(GameSettings.musicMode).toString());
                        GameUtil.closeStore();
                        System.gc();
                    }
                    if (hintKey == -2) {
                        busyState = 0;
                    } else {
                        if (hintKey == -3) {
                            busyState = 0;
                            startFadeOut();
                            showBonus(gameMode, false, bonusType);
                            return;
                        }
                        if (hintKey == -4) {
                            startFadeOut();
                            releaseBoardImages();
                            if (bonusIcons != null) {
                                bonusIcons = null;
                            }
                            endRound();
                            releaseCaches();
                            return;
                        }
                    }
                    // After advancing, levelState is 0, so the next step list runs in this same
                    // frame, unless the script has ended and freed its lists.
                    resetGame();
                    lastKeyPressed = 0;
                    keyStates = 0;
                    levelState = 0;
                    levelIndex++;
                }
                if (levelState == 0 && columnLists != null) {
                    // Each step is a token. A token longer than one character is parsed as a
                    // string id and shown as a dialog; a non-numeric one throws
                    // NumberFormatException. Single letters read their arguments from the
                    // following tokens. Unknown letters are ignored.
                    Vector steps = columnLists[levelIndex];
                    for (int step = 0; step < steps.size(); step++) {
                        String command = (String) steps.elementAt(step);
                        if (command.length() > 1) {
                            dialogText = GameUtil.getText(Integer.parseInt(command));
                            showDialog();
                        } else if (command.equals("I")) {
                            StringBuffer path = new StringBuffer().append(resourcePath);
                            step++;
                            bannerImage = GameUtil.loadImage(path.append((String) steps.elementAt(step)).append(".png").toString());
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
                            cursorPos2[0] = Integer.parseInt((String) steps.elementAt(step)) + gridOffsetX;
                            step++;
                            cursorPos2[1] = Integer.parseInt((String) steps.elementAt(step)) + gridOffsetY;
                            updateViewport(cursorPos2[0], cursorPos2[1]);
                        } else if (command.equals("S")) {
                            returnToShop();
                        } else if (command.equals("C")) {
                            // C puts the cursor on the board centre. For example, a 20x16 board
                            // gives (10, 8).
                            cursorPos2[0] = boardWidth / 2;
                            cursorPos2[1] = boardHeight / 2;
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
                                            cursorPos2[0] = col + gridOffsetX;
                                            cursorPos2[1] = row + gridOffsetY;
                                            updateViewport(cursorPos2[0], cursorPos2[1]);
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
                                                cursorPos2[0] = col + gridOffsetX;
                                                cursorPos2[1] = row + gridOffsetY;
                                                updateViewport(cursorPos2[0], cursorPos2[1]);
                                                break l3;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Vector params = levelParams[levelIndex];
                    // params[0] is the next hintKey. params[1], when present, is a string whose
                    // characters become queued input. It is only read for hintKey above -2.
                    hintKey = Integer.parseInt((String) params.elementAt(0));
                    if (inputBuffer == null) {
                        inputBuffer = new Vector();
                    }
                    inputBuffer.removeAllElements();
                    if (hintKey > -2 && params.size() > 1) {
                        String keys = (String) params.elementAt(1);
                        for (int i = 0; i < keys.length(); i++) {
                            inputBuffer.addElement(new Character(keys.charAt(i)));
                        }
                    }
                    levelState = 1;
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
                if (dialog2 == null) {
                    drawTypedText(screenGraphics, screenHeight - TextRenderer.lineHeight() - 2);
                }
                super.paint(graphics);
                return;
            }

            // load screen
            if (phase == ACTIVE && gameState != 3) {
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

            if (phase == ACTIVE && gameState == 3) {
                return;
            }

            // The settings screen releases caches and is built lazily the first time. lastKeyCode
            // is zeroed every frame so no key carries over.
            if (gameState == 1) {
                if (dialog == null) {
                    releaseCaches();
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    dialog = new GameSettings(this, resourcePath, "int.png");
                }
                dialog.drawScreen(screenGraphics, screenWidth, screenHeight);
                if (fadeDirection != 0) {
                    drawFade(screenGraphics);
                }
                lastKeyPressed = 0;
                super.paint(graphics);
                dialog.update(keyStates);
                return;
            }

            keyState = takeKeyBits();

            // start menu
            if (gameState == 2) {
                paintScreen(screenGraphics);
                if (fadeDirection != 0) {
                    drawFade(screenGraphics);
                }
                super.paint(graphics);
                if (hoverIndex == ACTIVE && fadeDirection == 0) {
                    // In mode 2 a single level is counted as two, so the second pick has somewhere
                    // to go.
                    int levelCount = unlockedCount;
                    if (gameMode == 2 && levelCount == 1) {
                        levelCount++;
                    }
                    // Key checks in the menu use ==, so a press only matches when no other bit is
                    // set in keyState. This key backs out one focus level: 21 goes to 20, and 20
                    // goes back to 19 with the selection reset. From 19 or 22 it returns to the
                    // settings screen.
                    if (continueMode == 0 && keyState == 1024) {
                        if (menuIndex != 19 && menuIndex != 22) {
                            if (menuIndex == 20) {
                                levelBarTargetWidth = -20;
                                levelsShown = 0;
                                selectedLevel = -1;
                                cursorActive = 0;
                                lastIndex = -1;
                                tool = -1;
                                menuIndex = 19;
                            } else if (menuIndex == 21) {
                                optionPanelTargetWidth = 0;
                                menuIndex = 20;
                            }
                            hoverIndex = 0;
                        } else {
                            dialog.showMenu("int.png", null, -1, -1, 0);
                            if (gameMode == 0) {
                                dialog.showMenu(resourcePath, null, 4, 3);
                            } else if (gameMode != 1 && gameMode != 3) {
                                dialog.showMenu(resourcePath, null, 3, 0);
                            } else {
                                dialog.showMenu(resourcePath, null, 5, 3);
                            }
                            gameMode = -1;
                            gameState = 1;
                        }
                        resetGame();
                        return;
                    }
                    switch (menuIndex) {
                        case 19:
                            if (continueMode == 0) {
                                if (keyState == 32 && cursorActive == 0 && lastTurn < levelCount - 1) {
                                    lastTurn++;
                                    loadLevel2(lastTurn);
                                    detectorSprite.setFrameSequence(frameTable[lastTurn][1][0]);
                                    detectorSprite.tick = 0;
                                    initialTile = 0;
                                    return;
                                }
                                if (keyState == 4 && cursorActive == 0 && lastTurn > 0) {
                                    lastTurn--;
                                    loadLevel2(lastTurn);
                                    detectorSprite.setFrameSequence(frameTable[lastTurn][1][0]);
                                    detectorSprite.tick = 0;
                                    initialTile = 0;
                                    return;
                                }
                                // In the second pick, the index skips over lastTurn. With lastTurn
                                // 1 and lastIndex 0, moving right gives 2 if that exists;
                                // otherwise nothing changes.
                                if (keyState == 32 && cursorActive == ACTIVE && lastIndex < levelCount - 1) {
                                    if (lastIndex + 1 != lastTurn) {
                                        lastIndex++;
                                        return;
                                    }
                                    if (lastIndex + 1 == lastTurn && lastTurn + 1 < levelCount) {
                                        lastIndex += 2;
                                        return;
                                    }
                                    break;
                                }
                                if (keyState == 4 && cursorActive == ACTIVE && lastIndex > 0) {
                                    if (lastIndex - 1 != lastTurn) {
                                        lastIndex--;
                                        return;
                                    }
                                    if (lastIndex - 1 == lastTurn && lastTurn - 1 >= 0) {
                                        lastIndex -= 2;
                                        return;
                                    }
                                    break;
                                }
                                if (keyState != 256 && keyState != 512) {
                                    break;
                                }
                                int buttonX;
                                if (cursorActive == 0) {
                                    // Buttons sit 25 pixels apart with the defaults: 2 + i * (28 -
                                    // 7 + 4). Index 2 lands at x = 52.
                                    buttonX = margin + lastTurn * (itemHeight - borderWidth + (margin << 1));
                                } else {
                                    buttonX = margin + lastIndex * (itemHeight - borderWidth + (margin << 1));
                                }
                                int buttonY = menuTop + margin + 1;
                                if (gameMode == 0) {
                                    buttonY = screenHeight - barHeight - 30 + margin + 1;
                                }
                                drawArrowButton(screenGraphics, buttonX + offsetX, buttonY + offsetY, itemHeight, itemBoxHeight, borderWidth);
                                if (gameMode == 0) {
                                    startFadeOut();
                                    firstRun = ACTIVE;
                                    cursorActive = ACTIVE;
                                    hoverIndex = 0;
                                    tool = lastTurn;
                                    return;
                                }
                                // This reduces to mode 2 with the second pick not yet active. It
                                // starts the second pick on the first index other than lastTurn: 1
                                // if lastTurn is 0, otherwise 0.
                                if (gameMode == 2 && (gameMode != 2 || cursorActive != ACTIVE)) {
                                    cursorActive = ACTIVE;
                                    lastIndex = 0;
                                    if (lastTurn == lastIndex && lastIndex < 2) {
                                        lastIndex++;
                                        return;
                                    }
                                    if (lastTurn == lastIndex && lastIndex > 0) {
                                        lastIndex--;
                                    }
                                    return;
                                }
                                hoverIndex = 0;
                                menuIndex = 20;
                                return;
                            }
                            lastTurn = tool;
                            hoverIndex = 0;
                            menuIndex = 20;
                            return;
                        case 20: {
                            if (gameMode == 0) {
                                offsetX2 = bonusType;
                                hoverIndex = 0;
                                lastPressTime = System.currentTimeMillis();
                                menuIndex = 21;
                                return;
                            }
                            if (keyState == 32 && selectedLevel < careerLevel - 1) {
                                selectedLevel++;
                                return;
                            }
                            if (keyState == 4 && selectedLevel > 0) {
                                selectedLevel--;
                                return;
                            }
                            if (keyState != 256 && keyState != 512) {
                                break;
                            }
                            int buttonX = margin + selectedLevel * (itemHeight - borderWidth + (margin << 1));
                            int buttonY = levelBarY + margin + 1;
                            drawArrowButton(screenGraphics, buttonX + offsetX, buttonY + offsetY, itemHeight, itemBoxHeight, borderWidth);
                            hoverIndex = 0;
                            menuIndex = 21;
                            return;
                        }
                        case 21: {
                            if (gameMode == 0) {
                                // Mode 0 has no choice at this step. It advances by itself 4000 ms
                                // after lastPressTime was set on entering focus 21.
                                if (System.currentTimeMillis() - lastPressTime >= 4000L) {
                                    menuIndex = 22;
                                    return;
                                }
                                break;
                            }
                            // The row index stays within 0..2.
                            if (keyState == 64 && offsetX2 < 2) {
                                offsetX2++;
                            } else if (keyState == 2 && offsetX2 > 0) {
                                offsetX2--;
                            }
                            if (keyState != 256 && keyState != 512) {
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
                            int lineY = arrowY + offsetX2 * (margin + TextRenderer.lineHeight());
                            screenGraphics.fillTriangle(arrowX, lineY + margin, arrowX + (margin << 1) + 1,
                                    lineY + TextRenderer.lineHeight() / 2, arrowX,
                                    lineY + TextRenderer.lineHeight() - margin);
                            menuIndex = 22;
                            break;
                        }
                        default:
                            break;
                    }
                }
                return;
            }

            if (gameState == 3) {
                handleInput();
                drawShopScreen(screenGraphics);
                if (fadeDirection == 1) {
                    drawFade(screenGraphics);
                }
                super.paint(graphics);
                return;
            }

            // && binds tighter than ||. The screen is cleared when idle with no box open, or when
            // the script is busy in state 4 or has no box open.
            if (busyState == 0 && dialog2 == null || busyState == ACTIVE && (gameState == 4 || dialog2 == null)) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
            }

            if (busyState == ACTIVE && levelState == 1 && cursorState == ACTIVE) {
                screenGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
                render(screenGraphics);
                drawParticles(screenGraphics);
                String text = GameUtil.getText(181);
                int textY = screenHeight - TextRenderer.lineHeight() >> 1;
                TextRenderer.drawString(screenGraphics, text, screenWidth - font.stringWidth(text) >> 1, textY);
                drawHud(screenGraphics);
                super.paint(graphics);
                updateMenu();
                return;
            }

            if (dialogText != null) {
                showDialog();
            }

            if (dialog2 != null) {
                // flag forces one full redraw of the board under the box. It is then cleared so
                // later frames only redraw the box.
                if (flag == ACTIVE) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    render(screenGraphics);
                    drawHud(screenGraphics);
                    if (fadeDirection != 0) {
                        // This keeps countdown below the last fade index while the box is open.
                        if (fadeStep == fadeBuffer.length - 1) {
                            fadeStep--;
                        }
                        drawFade(screenGraphics);
                    }
                    flag = 0;
                }
                // A true result from draw ends the box. It is closed, dropped, and the input state
                // is reset.
                if (!dialog2.draw(screenGraphics)) {
                    dialog2.handleKey(keyState);
                    super.paint(graphics);
                    return;
                }
                dialogText = null;
                if (dialog2 != null) {
                    dialog2.close();
                }
                dialog2 = null;
                resetGame();
                lastKeyPressed = 0;
                keyStates = 0;
                return;
            }

            // This reads as (no box and no banner) or cursorState active.
            if (dialog2 == null && bannerShown == 0 || cursorState == ACTIVE) {
                if (busyState == ACTIVE) {
                    updateMenu();
                } else if (defaultState == ACTIVE) {
                    handleTurn();
                }
            }

            if (actionPhase == ACTIVE || altPressed == ACTIVE) {
                if (altPressed == ACTIVE) {
                    // These checks use a bit test rather than ==, so they still fire with other
                    // keys held. firstRun records which action runs once the fade-out ends: 1 ends
                    // the round, 2 resumes.
                    if ((keyState & 0x400) != 0 && !isFading()) {
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        startFadeOut();
                        firstRun = ACTIVE;
                    } else if ((keyState & 0x200) != 0 && !isFading()) {
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        startFadeOut();
                        firstRun = 2;
                    }
                } else if ((keyState & 0x100) != 0 && !isFading()) {
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    startFadeOut();
                    firstRun = ACTIVE;
                }
                if (firstRun == ACTIVE && !isFadingOut()) {
                    firstRun = 0;
                    endRound();
                } else if (firstRun == 2 && !isFadingOut()) {
                    firstRun = 0;
                    resumeGame(ACTIVE);
                    return;
                }
            }

            if (dialogText == null) {}

            if (gameMode == 0 && bannerShown == ACTIVE) {
                drawTimerScreen(screenGraphics);
            } else if (defaultState == ACTIVE) {
                screenGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
                render(screenGraphics);
                drawParticles(screenGraphics);
                drawHud(screenGraphics);
            } else {
                screenGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
                drawBoard(screenGraphics);
                drawHud(screenGraphics);
            }

            // text messages
            if (dialogText != null && bannerShown == 0 && dialog2 == null) {
                // The box is four text lines tall. With h = 16 that is 4 * 19 = 76 pixels. It is
                // 215 pixels wide and starts at x = 12, with integer rounding. It is drawn from
                // the next frame on.
                int boxWidth = screenWidth - 25;
                int boxHeight;
                if (font != null) {
                    boxHeight = 4 * (TextRenderer.lineHeight() + 3);
                } else {
                    boxHeight = 4 * (font2.getHeight() + 3);
                }
                int boxLeft = (screenWidth - boxWidth) / 2;
                dialog2 = new MessageBox(dialogText, boxLeft, 23, boxWidth, boxHeight, 2, 2, 2, 4608, font);
            }

            if (dialog2 == null) {
                if (messageStart != -1L && messageText != null) {
                    // The default duration is 1500 ms. Any duration below -1 removes the time
                    // limit.
                    if (System.currentTimeMillis() - messageStart >= messageDuration && messageDuration >= -1) {
                        messageText = null;
                        messageStart = -1L;
                    } else {
                        if (messageText.indexOf("|") == -1) {
                            if (altFont != null) {
                                screenGraphics.setColor(16711680);
                                screenGraphics.drawString(messageText, textX, textY, 0);
                            } else {
                                screenGraphics.setFont(font2);
                                if (blinkState == ACTIVE) {
                                    screenGraphics.setColor(0);
                                } else {
                                    screenGraphics.setColor(-1);
                                }
                                screenGraphics.drawString(messageText, textX, textY, 0);
                            }
                        } else if (altFont != null) {
                            // Only the first "|" splits the message. The two lines are centred
                            // horizontally and placed around textX vertically.
                            int top = textY - (TextRenderer.lineHeight() >> 1);
                            String first = messageText.substring(0, messageText.indexOf("|"));
                            TextRenderer.drawString(screenGraphics, first, screenWidth - altFont.stringWidth(first) >> 1, top);
                            String second = messageText.substring(messageText.indexOf("|") + 1);
                            TextRenderer.drawString(screenGraphics, second, screenWidth - altFont.stringWidth(second) >> 1,
                                    top + TextRenderer.lineHeight());
                        } else {
                            int top = textY - (font2.getHeight() >> 1);
                            String first = messageText.substring(0, messageText.indexOf("|"));
                            screenGraphics.setFont(font2);
                            if (blinkState == ACTIVE) {
                                screenGraphics.setColor(0);
                            } else {
                                screenGraphics.setColor(-1);
                            }
                            screenGraphics.drawString(first, screenWidth - font2.stringWidth(first) >> 1, top, 0);
                            String second = messageText.substring(messageText.indexOf("|") + 1);
                            screenGraphics.drawString(second, screenWidth - font2.stringWidth(second) >> 1, top + font2.getHeight(), 0);
                        }
                        // With lastLevelId 50001, the text moves vertically by textAlign each
                        // frame. With 50002, it moves horizontally and is dropped once textX2
                        // falls below messageDuration.
                        if (lastLevelId == 50001) {
                            textY += textAlign;
                        } else if (lastLevelId == 50002 && (textX += textAlign) < messageDuration) {
                            messageText = null;
                        }
                    }
                } else {
                    messageText = null;
                }
            }

            if (fadeDirection == 1 || fadeDirection == 3) {
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                if (countdown2 != -1 && fadeBuffer != null) {
                    // While the countdown runs, the fade step is held at fadeBuffer.length - 2
                    // every frame.
                    fadeStep = (byte) (fadeBuffer.length - 2);
                }
                drawFade(screenGraphics);
                if (countdown2 != -1) {
                    // countdown2 is -1 when off. 4 starts it: it becomes 3 and the clock starts.
                    if (countdown2 == 4) {
                        countdown2 = 3;
                        lastPressTime = System.currentTimeMillis();
                    }
                    if (countdown2 > 0) {
                        long now = System.currentTimeMillis();
                        TextRenderer digitFont = null;
                        // Each digit lasts one second and grows as the second passes: nothing
                        // under 120 ms, fontMedium from 120 ms, font from 180 ms, fontLarge from
                        // 240 ms. The frame that decrements the digit draws no digit.
                        if (now - lastPressTime >= 1000L) {
                            lastPressTime = now;
                            countdown2--;
                        } else if (now - lastPressTime >= 240L) {
                            digitFont = fontLarge;
                        } else if (now - lastPressTime >= 180L) {
                            digitFont = font;
                        } else if (now - lastPressTime >= 120L) {
                            digitFont = fontMedium;
                        }
                        if (digitFont != null) {
                            TextRenderer.drawString(screenGraphics, new StringBuffer().append("").append(countdown2).toString(),
                                    screenWidth - digitFont.stringWidth(new StringBuffer().append("").append(countdown2).toString()) >> 1,
                                    screenHeight - TextRenderer.lineHeight() >> 1);
                        }
                    } else if (countdown2 == 0) {
                        long now = System.currentTimeMillis();
                        TextRenderer goFont = fontLarge;
                        // The final text stays for 1500 ms and switches font every 250 ms, font in
                        // even quarters and fontLarge in odd ones. After that countdown2 becomes
                        // -1 and the countdown stops.
                        if (now - lastPressTime >= 1500L) {
                            countdown2--;
                        } else if ((now - lastPressTime) / 250L % 2L == 0L) {
                            goFont = font;
                        }
                        TextRenderer.drawString(screenGraphics, GameUtil.getText(165),
                                screenWidth - goFont.stringWidth(GameUtil.getText(165)) >> 1, screenHeight - TextRenderer.lineHeight() >> 1);
                    }
                }
            }

            // Pausing is only taken when no fade, script, banner, action or dialog is in progress.
            if ((keyState & 0x400) != 0 && fadeDirection == 0 && busyState == 0 && bannerShown == 0 && selectedItem == 0 && dialogState == 0) {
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
			// Only the thread stored in gameThread2 renders, so a replaced thread stops drawing.
			if (!paused && Thread.currentThread() == gameThread2) {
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
					soundPlayer = new SoundPlayer(new StringBuffer().append(appInfo).append("snd/").toString(), this);
					SoundPlayer.configure(GameSettings.musicMode == 1, GameSettings.soundEnabled == 1);
					soundRequested = false;
				}
			}
		}
		// After the loop ends, resources are released before the MIDlet is destroyed.
		gameThread2 = null;
		JAmain.collectGarbage();
		midlet.notifyDestroyed();
	}

	/**
	 * Flags or reveals a cell. actionType 1 stores a pending action, 2 carries it out, 0 acts at once.
	 */
	private boolean handleCellAction(int col, int row, boolean flag, int actionType) {
		this.flagWarned = flag;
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
			if (flag && cellLayers[0][col][row] != 11 + ghostIds[tileIndex]
					&& (gameMode > 1 || cellLayers[activeLayer][col][row] != 12 + ghostIds[tileIndex])
					&& (gameMode > 1 || cellLayers[activeLayer][col][row] != 16 + ghostIds[tileIndex])) {
				if (gameMode <= 1 || cellLayers[activeLayer][col][row] != 12 + activeSide + ghostIds[tileIndex]) {
					return false;
				}
				animCounter = ACTIVE;
			}
			hasPending = true;
			tickTimer(2);
			this.cursorCol = col;
			this.cursorRow = row;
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
			col = this.cursorCol;
			row = this.cursorRow;
			flag = pendingFlagMode;
			hasPending = false;
		}
		if (flag) {
			if (cellLayers[0][col][row] == 11 + ghostIds[tileIndex]) {
				if (dialogState == 0 && GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0) {
					soundPlayer.play(2);
				}
				// Both sides together may place at most mineCount flags.
				if (bounds[0] + bounds[1] >= mineCount) {
					return false;
				}
				bounds[activeSide]++;
				cellLayers[0][col][row] = (byte) (17 + ghostIds[tileIndex]);
				cellLayers[activeLayer][col][row] = (byte) (12 + activeSide + ghostIds[tileIndex]);
				if (activeSide == 0) {
					cellFlags[col - gridOffsetX][row - gridOffsetY] |= 0x20;
				} else {
					cellFlags[col - gridOffsetX][row - gridOffsetY] |= 0x40;
				}
				return true;
			}
			// In modes 0 and 1, repeated flag actions cycle hidden (11), then flagged (12), then
			// 16, then hidden again. The flag count drops on the 12 to 16 step.
			if (gameMode <= 1 && cellLayers[activeLayer][col][row] == 12 + ghostIds[tileIndex]) {
				if (dialogState == 0 && GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0) {
					soundPlayer.play(2);
				}
				bounds[activeSide]--;
				cellLayers[activeLayer][col][row] = (byte) (16 + ghostIds[tileIndex]);
				cellFlags[col - gridOffsetX][row - gridOffsetY] &= ~0x20;
				cellFlags[col - gridOffsetX][row - gridOffsetY] |= 0x40;
				return true;
			}
			if (gameMode <= 1 && cellLayers[activeLayer][col][row] == 16 + ghostIds[tileIndex]) {
				cellLayers[activeLayer][col][row] = -1;
				cellLayers[0][col][row] = (byte) (11 + ghostIds[tileIndex]);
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
			if (gameMode > 1 && cellLayers[activeLayer][col][row] == 12 + activeSide + ghostIds[tileIndex]) {
				if (dialogState == 0 && GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0) {
					soundPlayer.play(2);
				}
				bounds[activeSide]--;
				cellLayers[0][col][row] = (byte) (11 + ghostIds[tileIndex]);
				cellLayers[activeLayer][col][row] = -1;
				if (activeSide == 0) {
					cellFlags[col - gridOffsetX][row - gridOffsetY] &= ~0x20;
				} else {
					cellFlags[col - gridOffsetX][row - gridOffsetY] &= ~0x40;
				}
				animCounter = ACTIVE;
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
					cursorX = -1;
					cursorY = -1;
					showMessage(GameUtil.getText(83), -1, 3000, font, 50001);
					return true;
				}
				hintCol = col;
				hintRow = row;
				hintShown = true;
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
		moveCount++;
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
						// Queued entry: field x, field y, integer distance from cursorX/cursorY,
						// and 1. A cell 3 across and 4 down from the cursor gets distance 5.
						drawables.addElement(new int[]{x, y,
								GameUtil.isqrt((x - cursorX) * (x - cursorX) + (y - cursorY) * (y - cursorY)), 1});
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
		if (flag && bounds[0] + bounds[1] == mineCount && !isFlagSet(cellFlags[col - gridOffsetX][row - gridOffsetY], 32)
				&& !isFlagSet(cellFlags[col - gridOffsetX][row - gridOffsetY], 64)) {
			showMessage(GameUtil.getText(137), -1, 2000, font, 0);
			return false;
		}
		lastActionFlag = flag ? ACTIVE : (byte) 0;
		boolean handled;
		// In ACTIVE mode the action is only stored and a path is computed to it. Otherwise it runs
		// at once and the reveal queue is processed.
		if (defaultState == ACTIVE) {
			handled = handleCellAction(col, row, flag, 1);
		} else {
			if (!flag) {
				cursorX = col - gridOffsetX;
				cursorY = row - gridOffsetY;
			}
			handled = handleCellAction(col, row, flag, 0);
			sortDrawables();
		}
		if (handled && defaultState == ACTIVE) {
			if (!flag) {
				buildPath(cursorPos[activeSide][0], cursorPos[activeSide][1], col, row, 0);
			} else {
				// A flag action's path ends one row above the target cell.
				buildPath(cursorPos[activeSide][0], cursorPos[activeSide][1], col, row - 1, ACTIVE);
			}
		}
		return handled;
	}

	private void loadLevel(String fileName) {
		// Image references are dropped before unloading so the old level's images can be freed
		// first.
		if (cachedImages != null) {
			for (int i = 0; i < cachedImages.length; i++) {
				cachedImages[i] = null;
			}
		}
		cachedImages = null;
		releaseCaches();
		Vector animations = new Vector(3);
		Vector animSettingList = new Vector(3);
		int animIndex = 0;
		Vector frames = null;
		try {
			InputStream stream;
			int layerCount = (stream = getClass()
					.getResourceAsStream(new StringBuffer().append(resourcePath).append(fileName).toString())).read();
			tileCount = stream.read();
			tileNames = new String[tileCount];
			ghostIds = new int[tileCount];
			spriteWidths = new int[tileCount];
			spriteHeights = new int[tileCount];
			for (int t = 0; t < tileCount; t++) {
				byte[] nameBytes = new byte[stream.read()];
				stream.read(nameBytes);
				String name = new String(nameBytes);
				tileNames[t] = name;
				spriteWidths[t] = stream.read();
				ghostIds[t] = stream.read();
				// Animation records: A = animation id, S = start delay, F = random first frame, R = repeat count, E = end
				int token = stream.read();
				// Each record is a frame byte followed by optional A, S, F and R parts, in that
				// order. Parts out of that order are not recognised.
				while ((char) token != 'E') {
					int frame = token;
					if ((char) (token = stream.read()) == 'A') {
						int id;
						// A new animation is started only for an id at or beyond the current
						// count, so ids must first appear in order 0, 1, 2 and so on.
						if ((id = stream.read()) >= animations.size()) {
							animIndex = id;
							frames = new Vector();
							animations.addElement(frames);
							animSettingList.addElement(new int[2]);
						}
						token = stream.read();
					}
					if ((char) token == 'S') {
						int start;
						// 255 in the file means no start delay and is kept as -1.
						if ((start = stream.read()) == 255) {
							start = -1;
						}
						((int[]) animSettingList.elementAt(animIndex))[0] = start;
						token = stream.read();
					}
					if ((char) token == 'F') {
						((int[]) animSettingList.elementAt(animIndex))[1] = stream.read();
						token = stream.read();
					}
					if ((char) token == 'R') {
						int repeat = stream.read();
						for (int r = 0; r < repeat; r++) {
							// Frames are stored as absolute tile numbers, repeated R times. Offset
							// 20, frame 3 and R 2 add 23 and 23.
							frames.addElement(new Integer(ghostIds[t] + frame));
						}
						token = stream.read();
					}
				}
			}
			// Two bytes, low then high, combined with a factor of 255, not 256. Bytes 10 and 1
			// give 265.
			boardWidth = stream.read() + stream.read() * 255;
			boardHeight = stream.read() + stream.read() * 255;
			// Fixed-point 16.16 arithmetic. With max side 20 and cellSize 40: (20<<16)/2*40 -
			// (40<<16)/2 = 24903680, and /65535 gives 380, that is 20*40/2 - 40/2. The int
			// overflows once max side * cellSize passes 65536.
			baseY = ((Math.max(boardWidth, boardHeight) << 16) / 2 * cellSize - (cellSize << 16) / 2) / 65535;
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
		if (cachedImages == null) {
			cachedImages = new Image[tileCount];
			for (int t = 0; t < cachedImages.length; t++) {
				// If several names start with "tiles-num", the last one wins.
				if (tileNames[t].startsWith("tiles-num")) {
					tileIndex = t;
				}
				cachedImages[t] = GameUtil.loadImage(new StringBuffer().append(resourcePath).append(levelIndex2).append("/")
						.append(tileNames[t]).append(".png").toString());
				spriteHeights[t] = cachedImages[t].getHeight();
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
							int[] instance;
							(instance = new int[6])[0] = a;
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
		animStates2 = new int[instances.size()][6];
		for (int n = 0; n < animStates2.length; n++) {
			// The instances are copied into fixed arrays, and the vectors are emptied afterwards
			// to release memory.
			System.arraycopy((int[]) instances.elementAt(n), 0, animStates2[n], 0, 6);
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
		int time;
		int seconds = (time = tickTimer(3)) % 60;
		int minutes = time / 60;
		int percentX = 169;
		if (defaultState == 0) {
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
			String flagsText = padLeft(String.valueOf(bounds[activeSide]), 2);
			g.setColor(0xFFFFFF);
			g.drawString(flagsText, 73, screenHeight - 22, Graphics.LEFT | Graphics.BOTTOM);
		} else {
			TextRenderer.drawString(g, padLeft(String.valueOf(bounds[0]), 2), 21,
					screenHeight - 32 - TextRenderer.lineHeight() - 5);
			TextRenderer.drawString(g, padLeft(String.valueOf(bounds[1]), 2), 21,
					screenHeight - 16 - TextRenderer.lineHeight() - 5);
			// playerIcons holds three equal frames side by side, and animStates picks one.
			g.drawRegion(multiplierImage, multiplierImage.getWidth() / 3 * animStates[activeSide], 0, multiplierImage.getWidth() / 3,
					multiplierImage.getHeight(), 0, 54, screenHeight - 16 - multiplierImage.getHeight(), 0);
		}
		String minesText = padLeft(String.valueOf(mineCount), 2);
		g.setColor(0xFFFFFF);
		g.drawString(minesText, 213, screenHeight - 22, Graphics.LEFT | Graphics.BOTTOM);
		// Progress is revealed cells plus all flags, over the total cell count. With 81 cells, 30
		// revealed and 5 flags this gives 43.
		String percentText = padLeft(String.valueOf(100 * (revealedCount + bounds[0] + bounds[1]) / (gridWidth * gridHeight)), 2);
		g.setColor(0xFFFFFF);
		g.drawString(new StringBuffer().append(percentText).append("%").toString(), percentX, screenHeight - 22,
				Graphics.LEFT | Graphics.BOTTOM);
		// Soft key labels
		if (dialogText == null && dialog2 == null) {
			if (busyState == ACTIVE) {
				if (cursorState == 0) {
					TextRenderer.drawString(g, GameUtil.getText(176).toUpperCase(), 4,
							screenHeight - TextRenderer.lineHeight() + 1);
					TextRenderer.drawString(g, GameUtil.getText(71).toUpperCase(),
							screenWidth - fontMedium.stringWidth(GameUtil.getText(71).toUpperCase()) - 4,
							screenHeight - TextRenderer.lineHeight() + 1);
				} else if (dialog.state == 3) {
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
			} else if (dialogState == ACTIVE) {
				TextRenderer.drawString(g, GameUtil.getText(15).toUpperCase(),
						screenWidth - fontMedium.stringWidth(GameUtil.getText(15).toUpperCase()) - 4,
						screenHeight - TextRenderer.lineHeight() + 1);
			} else if (altPressed == 0 && selectedItem == 0) {
				TextRenderer.drawString(g, GameUtil.getText(176).toUpperCase(), 4,
						screenHeight - TextRenderer.lineHeight() + 1);
				TextRenderer.drawString(g, GameUtil.getText(178).toUpperCase(),
						screenWidth - fontMedium.stringWidth(GameUtil.getText(178).toUpperCase()) - 4,
						screenHeight - TextRenderer.lineHeight() + 1);
			} else if (altPressed == 0 && selectedItem >= ACTIVE) {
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
        // Frame 0 marks the start of an explosion, so fadeStage restarts with it.
        if (animFrame3 == 0) {
            fadeStage = 0;
        }
        // Setup runs only on a call that finds explosionImage null, so the sheet choice, sound and
        // vibration are not repeated every frame.
        if (explosionImage == null && defaultState == ACTIVE) {
            explosionImage = GameUtil.loadImage(resourcePath + "explo.png");
            explosionFrames = explosionFramesA;
            frameCount2 = 6;
            lastFrame = explosionFrames.length - 1;
            if (soundPlayer != null && GameSettings.soundEnabled == 1) {
                soundPlayer.play(0);
            }
            if (difficultyLevel == ACTIVE) {
                JAmain.vibrate(600);
            }
        } else if (explosionImage == null && defaultState == 0) {
            explosionImage = GameUtil.loadImage(resourcePath + "mineexplosion.png");
            explosionFrames = explosionFramesB;
            frameCount2 = 7;
            lastFrame = explosionFrames.length - 1;
            if (difficultyLevel == ACTIVE) {
                JAmain.vibrate(600);
            }

            JAmain.collectGarbage();
            if (soundPlayer != null && GameSettings.soundEnabled == 1) {
                soundPlayer.play(0);
            }
        }

        // The sheet is one row of equal frames; a 240-pixel sheet with 6 frames gives 40-pixel
        // frames.
        int frameWidth = explosionImage.getWidth() / frameCount2;
        int height = explosionImage.getHeight();
        ++animTick2;
        if (defaultState == ACTIVE) {
            // The divisor runs from -23 on the first tick to -1 on tick 23, so the shake range
            // shrinks from ±22 pixels to 0. The reset at lastFrame keeps the divisor from reaching
            // zero.
            shakeX = random.nextInt() % (animTick2 - 24);
            shakeY = random.nextInt() % (animTick2 - 24);
        } else {
            // This is the same decay for the 26-entry table: the divisor is -25 on the first tick
            // and -1 on the last.
            shakeX = random.nextInt() % (animTick2 - 26);
            shakeY = random.nextInt() % (animTick2 - 26);
        }

        if (defaultState == ACTIVE) {
            // This centres the frame on the cell horizontally and puts its bottom edge at y +
            // cellHeight / 2. With a 60-pixel frame and cellSize 40, the left edge is x - 10.
            graphics.drawRegion(explosionImage, explosionFrames[animFrame3] * frameWidth, 0, frameWidth, height, 0, x - (frameWidth - cellSize) / 2, y - (height - cellHeight) - cellHeight / 2, 0);
        } else {
            // With scrollSpeed 20 the frame is drawn at x - 14, y - 14.
            graphics.drawRegion(explosionImage, explosionFrames[animFrame3] * frameWidth, 0, frameWidth, height, 0, x + (scrollSpeed >> 1) - 24, y + (scrollSpeed >> 1) - 24, 0);
        }

        ++animFrame3;
        // Each call advances both counters and draws one table entry. The call where animTick2
        // reaches lastFrame returns true and resets both, so the next call starts over.
        if (animTick2 >= lastFrame) {
            animTick2 = 0;
            animFrame3 = 0;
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
    private void drawTimerScreen(Graphics graphics) {
        if (gameMode > 1) {
            return;
        }

        messageStart = -1L;
        messageText = null;
        // A value of -1 marks an unstarted timer, and the first call stamps the current time.
        if (idleStart == -1L) {
            idleStart = System.currentTimeMillis();
        }

        int total = tickTimer(3);
        // For example, a total of 125 shows as 02:05.
        int seconds = total % 60;
        int minutes = total / 60;
        if (gameMode == 0) {
            drawMenuBackground(graphics);
            int i2 = 2;
            if (inputPhase > 1) {
                roundPoints = bonusScore;
            }

            if (inputPhase >= 2) {
                GameSettings.drawTitle(graphics, GameUtil.getText(75));
            } else {
                GameSettings.drawTitle(graphics, GameUtil.getText(96));
            }

            long currentTimeMillis = System.currentTimeMillis();
            // Phases advance on their own after one second, but only while no count-up is running.
            if (pendingTick == 0 && currentTimeMillis - idleStart >= 1000L) {
                if (inputPhase == 1 && roundPoints != 0) {
                    soundPlayer.play(6);
                }

                ++inputPhase;
                pendingTick = ACTIVE;
                idleStart = currentTimeMillis;
                cursorIndex = 0;
            }

            // These key bits match GameCanvas: FIRE (256) and GAME_A (512) confirm, while DOWN
            // (64) and UP (2) move between the two options.
            if (keyState != 256 && keyState != 512) {
                if (keyState == 64 && inputPhase >= 2 && cursorIndex < 1) {
                    ++cursorIndex;
                } else if (keyState == 2 && inputPhase >= 2 && cursorIndex > 0) {
                    --cursorIndex;
                }
            } else if (inputPhase >= 2) {
                soundPlayer.play(2);
                // Both options commit this round's points and time before leaving.
                coins += roundPoints;
                elapsedTime += total;
                if (cursorIndex == 1) {
                    bestScore = coins;

                    // Both arrays need at least four entries.
                    for (int i3 = 0; i3 < 4; ++i3) {
                        levelStartItems[i3] = itemCounts[i3];
                    }

                    // Once faded out, paint replays the level through resumeGame, as a retry does.
                    altPressed = ACTIVE;
                    firstRun = 2;
                    startFadeOut();
                    return;
                }

                if (cursorIndex == 0) {
                    startFadeIn();
                    returnToShop();
                    return;
                }
            } else if (pendingTick == ACTIVE) {
                if (inputPhase >= 1) {
                    roundPoints = bonusScore;
                }

                pendingTick = 0;
                idleStart = System.currentTimeMillis();
            } else {
                if (inputPhase == 1 && roundPoints != 0) {
                    soundPlayer.play(6);
                }

                ++inputPhase;
                cursorIndex = 0;
                idleStart = currentTimeMillis;
            }

            if (inputPhase >= 0) {
                TextRenderer.drawString(graphics, GameUtil.getText(99), 4, 2);
                String s = padLeft(String.valueOf(minutes), 2) + ":" + padLeft(String.valueOf(seconds), 2);
                TextRenderer.drawString(graphics, s, screenWidth - 4 - fontLarge.stringWidth(s), 2);
                // The total goes on the fourth text row; each row is lineHeight + 1 tall.
                int totalY = 2 + 3 * (TextRenderer.lineHeight() + 1);
                TextRenderer.drawString(graphics, GameUtil.getText(104), 4, totalY);
                TextRenderer.drawString(graphics, "" + (coins + roundPoints), screenWidth - 4 - fontLarge.stringWidth("" + (coins + roundPoints)), totalY);
            }

            if (inputPhase >= 1) {
                i2 = 2 + (1 + TextRenderer.lineHeight());
                TextRenderer.drawString(graphics, GameUtil.getText(105), 4, i2);
                TextRenderer.drawString(graphics, "" + roundPoints, screenWidth - 4 - fontLarge.stringWidth("" + roundPoints), i2);
                if (inputPhase == 1 && pendingTick == ACTIVE) {
                    // Points count up by 9 per frame and are clamped. With bonusScore 50, the
                    // sixth step gives 54, which is clamped to 50 and ends the count-up.
                    roundPoints += 9;
                    if (roundPoints >= bonusScore) {
                        roundPoints = bonusScore;
                        pendingTick = 0;
                        idleStart = System.currentTimeMillis();
                    }
                }
            }

            if (inputPhase >= 2) {
                TextRenderer font = MineCanvas.font;
                i2 += 40 + (TextRenderer.lineHeight() << 1);
                dialog.drawFrame(graphics, true);
                dialog.resetSelection();

                for (int i4 = 0; i4 < 2; ++i4) {
                    String s = GameUtil.getText(i4 + 55);
                    if (cursorIndex == i4) {
                        dialog.selectionY = i2;
                        dialog.selectionWidth = font.stringWidth(s) + 5;
                    }

                    // The shift binds after the subtraction, so this computes (screenWidth -
                    // width) / 2 and centres the text.
                    TextRenderer.drawString(graphics, s, screenWidth - font.stringWidth(s) >> 1, i2);
                    i2 += 1 + TextRenderer.lineHeight();
                }
            }

            return;
        }

        {
            String s = GameUtil.getText(99) + padLeft(String.valueOf(minutes), 2) + ":" + padLeft(String.valueOf(seconds), 2);
            if (fontLarge != null) {
                int i2 = fontLarge.stringWidth(s) >> 1;
                TextRenderer.drawString(graphics, s, (screenWidth >> 1) - i2, (screenHeight >> 2) - TextRenderer.lineHeight() - 5);
            } else {
                // This branch uses the system font when fontLarge is unset, and blinkState chooses
                // white or black.
                int i2 = font2.stringWidth(s) >> 1;
                graphics.setFont(font2);
                if (blinkState == ACTIVE) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(0);
                }

                graphics.drawString(s, (screenWidth >> 1) - i2, (screenHeight >> 2) - font2.getHeight() - 5, 0);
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
                    // mineCount and bounds are added to here, not reset.
                    if (isFlagSet(cellFlags[row][col], 128)) {
                        cellLayers[0][row + gridOffsetX][col + gridOffsetY] = (byte) (ghostIds[tileIndex] + 8);
                        ++revealedCount;
                    } else {
                        cellLayers[0][row + gridOffsetX][col + gridOffsetY] = (byte) (ghostIds[tileIndex] + 11);
                    }

                    // A low nibble of 1 to 15 selects a tile, so a value of 3 gives base + 2. A
                    // zero leaves the layer cell untouched.
                    if ((cellFlags[row][col] & 15) > 0) {
                        cellLayers[activeLayer][row + gridOffsetX][col + gridOffsetY] = (byte) (ghostIds[tileIndex] + (cellFlags[row][col] & 15) - 1);
                    }

                    // The checks overwrite the same layer cell in order, so bit 64 wins over bit
                    // 32, which wins over the number.
                    if (isFlagSet(cellFlags[row][col], 32)) {
                        cellLayers[activeLayer][row + gridOffsetX][col + gridOffsetY] = (byte) (ghostIds[tileIndex] + 12);
                        ++bounds[0];
                    }

                    if (isFlagSet(cellFlags[row][col], 64)) {
                        // Modes 0 and 1 use tile +16 without counting it; other modes use +13 and
                        // count it in bounds[1].
                        if (gameMode <= 1) {
                            cellLayers[activeLayer][row + gridOffsetX][col + gridOffsetY] = (byte) (ghostIds[tileIndex] + 16);
                        } else {
                            cellLayers[activeLayer][row + gridOffsetX][col + gridOffsetY] = (byte) (ghostIds[tileIndex] + 13);
                            ++bounds[1];
                        }
                    }
                }
            }

        }
    }

    public final void showBonus(byte b1, boolean bonus, byte bonusValue) {
        // This always passes bonus false, so gameMode ends up 0 or 1. bonusType is set afterwards
        // because startLevel with levelMode 0 clears it.
        startLevel(b1, false, (byte) 0);
        this.bonusType = bonusValue;
        if (bonusIcons == null) {
            bonusIcons = GameUtil.loadImage(resourcePath + "bonus_ico.png");
        }

    }

    public final void startLevel(byte b1, boolean bonus, byte levelMode) {
        // phase stays ACTIVE while loading and returns to 0 before the fade-in and startGame.
        phase = ACTIVE;
        loadProgress = 0;
        if (gameState != 3) {
            flushGraphics();
        }

        if (soundPlayer != null) {
            soundPlayer.stop();
        }

        // A b1 other than 0 or 1 keeps the previous gameMode.
        if (!bonus) {
            if (b1 == 0) {
                gameMode = 0;
            } else if (b1 == 1) {
                gameMode = 1;
            }
        } else if (b1 == 0) {
            gameMode = 2;
        } else if (b1 == 1) {
            gameMode = 3;
        }

        menuIndex = 19;
        offsetX2 = 0;
        lastIndex = -1;
        selectedLevel = -1;
        offsetY2 = 0;
        cursorActive = 0;
        continueMode = levelMode;
        // levelMode 0 resets score, time and both four-item arrays. Other values keep them and
        // only clear introFlag; leftHeld records which case applied.
        if (levelMode == 0) {
            bonusType = 0;
            levelIndex2 = 0;
            if (gameMode == 0) {
                introFlag = ACTIVE;
            }

            coins = startValue;
            bestScore = startValue;
            elapsedTime = 0L;
            // All three locals alias one array, so these lines simply zero entries 0 to 3.
            byte[] counts = itemCounts;
            byte[] counts1 = itemCounts;
            byte[] counts2 = itemCounts;
            itemCounts[3] = 0;
            counts2[2] = 0;
            counts1[1] = 0;
            counts[0] = 0;
            byte[] cells = levelStartItems;
            byte[] cells1 = levelStartItems;
            byte[] cells2 = levelStartItems;
            levelStartItems[3] = 0;
            cells2[2] = 0;
            cells1[1] = 0;
            cells[0] = 0;
            activeSide = 0;
        } else {
            introFlag = 0;
        }

        lastPressTime = System.currentTimeMillis();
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
        itemBarTargetWidth = (itemHeight - borderWidth) * itemNames.length + (margin << 1) * (itemNames.length + 1);
        barHeight = itemBoxHeight + (margin << 1);
        levelBarTargetWidth = (itemHeight - borderWidth) * palette.length + (margin << 1) * (palette.length + 1);
        levelBarY = menuTop + barHeight + (margin << 1) + TextRenderer.lineHeight() + 10;
        optionPanelTargetWidth = Math.max(fontMedium.stringWidth(GameUtil.getText(26)), fontMedium.stringWidth(GameUtil.getText(27)));
        optionPanelTargetWidth = Math.max(optionPanelTargetWidth, fontMedium.stringWidth(GameUtil.getText(28)));
        // With padding 2 this adds 22 pixels to the widest label.
        optionPanelTargetWidth += margin * 6 + 10;
        optionPanelHeight = (margin << 3) + TextRenderer.lineHeight() * 3;
        // This starts 10 pixels past the right edge, which is 250 at width 240.
        optionPanelX = screenWidth + 10;
        optionPanelY = menuTop - optionPanelHeight - (margin << 2);
        hoverIndex = 0;
        lastTurn = -1;
        bgRed = 0;
        bgGreen = 68;
        bgBlue = 136;
        bgImage = GameUtil.loadImage(resourcePath + "ps.png");
        arrowImage = GameUtil.loadImage(resourcePath + "anteprime.png");
        isoImages = new Image[5];
        isoImages[0] = GameUtil.loadImage(resourcePath + "iso1.png");
        isoImages[1] = GameUtil.loadImage(resourcePath + "iso2.png");
        isoImages[2] = GameUtil.loadImage(resourcePath + "iso3.png");
        isoImages[3] = GameUtil.loadImage(resourcePath + "iso4.png");
        isoImages[4] = GameUtil.loadImage(resourcePath + "iso5.png");
        loadLevel2((byte) 0);
        detectorSprite.setFrameSequence(frameTable[0][1][0]);
        detectorSprite.tick = 0;
        initialTile = 0;
        iconSheet = GameUtil.loadImage(resourcePath + "ls.png");
        fadeImage = GameUtil.loadImage(resourcePath + "osk.png");
        menuIndex = 19;
        JAmain.collectGarbage();
        gameThread = null;
        phase = 0;
        loadProgress = 0;
        gameState = 2;
        startFadeIn();
        resetGame();
        if (gameState != 3) {
            flushGraphics();
        }

    }

    /**
     * Draws a slanted-end bar with a shadow 5 pixels down and right, then i7 slots. Slots below i8
     * show image column i10 and the rest show an empty bgImage cell. Slots other than i5 and i6
     * are dimmed.
     */
    public final void drawItemBar(Graphics graphics, int i, int i1, int i2, int i3, int i4, Image image, int i5, int i6, int i7, int i8, byte b1, boolean z) {
        // A zero or negative width draws nothing.
        if (i1 <= 0) {
            return;
        }
        if (z) {
            graphics.setColor(0);
        } else {
            graphics.setColor(0, 0, 100);
        }

        graphics.fillRect(0, i + 5, i1 + 5, i3);
        if (alphaSupport == ACTIVE) {
            graphics.fillTriangle(i1 + 5, i + 5, i1 + i4 + 5, i + i3 + 5, i1 + 5, i + i3 + 5);
        } else {
            graphics.fillTriangle(i1 + 5, i + 5, i1 + i4 + 4, i + i3 + 4, i1 + 4, i + i3 + 4);
        }

        if (z) {
            graphics.setColor(17561);
        } else {
            graphics.setColor(0, 70, 142);
        }

        graphics.fillRect(0, i, i1, i3);
        if (alphaSupport == ACTIVE) {
            graphics.fillTriangle(i1, i, i1 + i4, i + i3, i1, i + i3);
        } else {
            graphics.fillTriangle(i1, i, i1 + i4 - 1, i + i3 - 1, i1 - 1, i + i3 - 1);
        }

        if (!z && menuIndex == b1) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(0);
        }

        graphics.drawLine(0, i, i1, i);
        graphics.drawLine(0, i + i3, i1 + i4, i + i3);
        graphics.drawLine(i1, i, i1 + i4, i + i3);
        if (z) {
            if (b1 == 1) {
                graphics.setColor(14540253);
            } else {
                graphics.setColor(7039851);
            }
        } else {
            graphics.setColor(44, 109, 188);
        }

        graphics.drawLine(0, i + 1, i1, i + 1);
        graphics.drawLine(0, i + i3 - 1, i1 + i4 - 2, i + i3 - 1);
        graphics.drawLine(i1, i + 1, i1 + i4 - 2, i + i3 - 1);
        int slotX = margin;
        // While focusItem is 22, the slots slide left by i2 - i1.
        if (menuIndex == 22) {
            slotX -= i2 - i1;
        }

        int slotY = i + margin + 1;

        for (int i10 = 0; i10 < i7; ++i10) {
            // The clip limits drawing to one cell, so shifting the sheet left by i10 cells shows
            // column i10.
            graphics.setClip(slotX, slotY, itemHeight, itemBoxHeight);
            if (i10 < i8) {
                graphics.drawImage(image, slotX - i10 * itemHeight, slotY, 0);
            } else {
                graphics.drawImage(bgImage, slotX - 3 * itemHeight, slotY, 0);
            }

            if (i10 != i5 && i10 != i6 && i10 < i8) {
                graphics.drawImage(fadeImage, slotX, slotY, 0);
            }

            // flashPending is consumed: the arrow is drawn once on the last slot of the focused
            // bar.
            if (i10 == i7 - 1 && menuIndex == b1 && flashPending) {
                drawArrowButton(graphics, slotX, slotY, itemHeight, itemBoxHeight, borderWidth);
                flashPending = false;
            }

            // With the defaults the slot step is 25 pixels, 3 less than the clip width.
            slotX += itemHeight - borderWidth + (margin << 1);
        }

        // The clip persists on the Graphics object, so it is restored to the full screen.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a box i2 wide and i3 tall with i4-wide slanted ends. setColor uses only the low 24
     * bits, so -1 gives white.
     */
    private static void drawArrowButton(Graphics graphics, int i, int i1, int i2, int i3, int i4) {
        graphics.setColor(-1);
        graphics.fillTriangle(i, i1, i + i4, i1, i + i4, i1 + i3);
        graphics.fillRect(i + i4, i1, i2 - (i4 << 1), i3);
        i += i2 - i4;
        graphics.fillTriangle(i, i1, i + i4, i1 + i3, i, i1 + i3);
    }

    private void drawMenuBackground(Graphics graphics) {
        if (backgroundImage2 == null) {
            backgroundImage2 = GameUtil.loadImage(resourcePath + "sf_menu.png");
        }

        // The shift applies after the subtraction, which centres the image.
        graphics.drawImage(backgroundImage2, screenWidth - backgroundImage2.getWidth() >> 1, screenHeight - backgroundImage2.getHeight() >> 1, 0);
    }

	/**
	 * Draws one frame and advances every animation by one step per call, so animation speed
	 * follows the paint rate. Always returns 0.
	 */
	private byte paintScreen(Graphics graphics)
	{
		graphics.setColor(bgRed, bgGreen, bgBlue);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		int slotCount = MineCanvas.unlockedCount;
		// In mode 2 at least two item slots are shown, even when cellCountA is 1.
		if(gameMode == 2 && slotCount == 1)
			slotCount++;
		// Mode 0 with playerTurn set goes to the shop, and nothing more is drawn this frame.
		if(gameMode == 0 && cursorActive == ACTIVE)
		{
			returnToShop();
			return 0;
		}
		if(gameMode == 0 && continueMode == ACTIVE)
		{
			// The thread is created only once. gameState 2 holds until the player continues.
			if(gameThread == null)
			{
				if(backgroundImage2 == null)
					backgroundImage2 = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("bf").append(levelIndex2).append(".png").toString());
				gameThread = new GameThread(this, (byte)0, levelIndex2, bonusType, continueMode, (byte)2);
				gameThread.start();
				gameState = 2;
			}
			// Loaded here as well, because the image can be null while the thread already exists.
			if(backgroundImage2 == null)
				backgroundImage2 = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("bf").append(levelIndex2).append(".png").toString());
			graphics.setColor(90);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(backgroundImage2, (screenWidth - backgroundImage2.getWidth()) / 2, (screenHeight - backgroundImage2.getHeight()) / 2, 0);
			int y = margin;
			String title = new StringBuffer().append(GameUtil.getText(129)).append(" ").append(levelIndex2 + 1).toString();
			TextRenderer.drawString(graphics, title, screenWidth - fontLarge.stringWidth(title) >> 1, y);
			y += TextRenderer.lineHeight();
			// The icon and level name are centred as one unit: icon width plus name width plus a 2
			// px gap. The icon is column levelIndex2 of iconSheet.
			graphics.drawRegion(iconSheet, itemHeight * levelIndex2, 0, itemHeight, itemBoxHeight, 0,
					screenWidth - (itemHeight + font.stringWidth(GameUtil.getText(MineCanvas.palette[levelIndex2])) + 2) >> 1, y, 0);
			TextRenderer.drawString(graphics, GameUtil.getText(MineCanvas.palette[levelIndex2]),
					(screenWidth - (itemHeight + font.stringWidth(GameUtil.getText(MineCanvas.palette[levelIndex2])) + 2) >> 1) + itemHeight + 2, y);
			y += itemBoxHeight + 5;
			// Built once and cached. It must be released and set to null before it can be rebuilt,
			// as the continue key does.
			if(dialog2 == null)
			{
				// "#" in each text is replaced by the level's value
				String countText = GameUtil.getText(130);
				// Texts 130 to 132 must each contain "#". Otherwise indexOf returns -1 and
				// substring throws.
				String info = new StringBuffer().append(countText.substring(0, countText.indexOf("#"))).append(itemPrices[levelIndex2][bonusType])
						.append(countText.substring(countText.indexOf("#") + 1)).toString();
				info = new StringBuffer().append(info).append(" ")
						.append(GameUtil.getText(131).substring(0, GameUtil.getText(131).indexOf("#"))).append(mapSizes[levelIndex2][0])
						.append("x").append(mapSizes[levelIndex2][1])
						.append(GameUtil.getText(131).substring(GameUtil.getText(131).indexOf("#") + 1)).toString();
				// The same value times 20 is shown as minutes:seconds, with the seconds going
				// through padLeft at width 2. For example, 17 gives 340 s, shown as 5:40.
				info = new StringBuffer().append(info).append(" ")
						.append(GameUtil.getText(132).substring(0, GameUtil.getText(132).indexOf("#")))
						.append(itemPrices[levelIndex2][bonusType] * 20 / 60).append(":")
						.append(padLeft(new StringBuffer().append("").append(itemPrices[levelIndex2][bonusType] * 20 % 60).toString(), 2))
						.append(GameUtil.getText(132).substring(GameUtil.getText(132).indexOf("#") + 1)).toString();
				info = new StringBuffer().append(info).append(" ").append(GameUtil.getText(133)).append(" ")
						.append(GameUtil.getText(134)).toString();
				dialog2 = new MessageBox(info, 0, y, screenWidth, screenHeight, 15, 10, 10, 1024, font);
			}
			dialog2.draw(graphics);
			y += dialog2.height;
			// Right-aligned 15 px from the edge, with its bottom lined up with isoImages[4].
			graphics.drawImage(isoImages[levelIndex2], screenWidth - isoImages[levelIndex2].getWidth() - 15,
					y + (isoImages[4].getHeight() - isoImages[levelIndex2].getHeight()), 0);
			byte difficulty = tool;
			int srcX = 0;
			int srcWidth = 24;
			// The strip holds three regions side by side: difficulty 0 at x 0 width 24, 1 at x 24
			// width 19, 2 at x 43 width 56.
			if(difficulty >= 1)
			{
				srcX += 24;
				srcWidth = 19;
			}
			if(difficulty == 2)
			{
				srcX += 19;
				srcWidth = 56;
			}
			graphics.drawRegion(arrowImage, srcX, 0, srcWidth, arrowImage.getHeight(), 0, 15, y, 0);
			// The prompt shows only once 3 s have passed since lastTick and while the game thread
			// runs. Until then the loading progress is drawn.
			if(System.currentTimeMillis() - lastPressTime >= 3000L && gameThread != null && gameThread.running)
			{
				if(blinkState == ACTIVE)
					TextRenderer.drawString(graphics, GameUtil.getText(29), screenWidth - font.stringWidth(GameUtil.getText(29)) >> 1, screenHeight - TextRenderer.lineHeight() - 2);
				if(firstRun == 0 && keyState == 256)
				{
					if(dialog2 != null)
						dialog2.close();
					dialog2 = null;
					firstRun = ACTIVE;
					// Starting from direction 0, these two calls leave direction 4: out, then in.
					startFadeOut();
					startFadeIn();
				}
				// isFadingOut is true for direction 4 too, so this block runs once the fade out has
				// turned into the fade in. Music starts only when GameSettings.musicMode is 1.
				if(!isFadingOut() && firstRun == ACTIVE)
				{
					firstRun = 0;
					arrowImage = null;
					backgroundImage2 = null;
					if(isoImages != null)
					{
						for(int j1 = 0; j1 < isoImages.length; j1++)
							isoImages[j1] = null;
					}
					isoImages = null;
					iconSheet = null;
					// the level box drawn again while the intro faded out is dropped with it
					dialog2 = null;
					gameState = 0;
					JAmain.collectGarbage();
					if(soundPlayer != null && GameSettings.musicMode == 1)
						soundPlayer.playMusic(levelIndex2);
				}
			} else
			{
				drawTypedText(graphics, screenHeight - TextRenderer.lineHeight() - 2);
			}
			// Reached with the latch still set only when the timed branch above was skipped. It
			// fades back in and restarts the 3 s wait.
			if(!isFadingOut() && firstRun == ACTIVE)
			{
				startFadeIn();
				lastPressTime = System.currentTimeMillis();
				firstRun = 0;
			}
			return 0;
		}
		// lastTick is shared by this one-second blink, the 200 ms reveal steps and the 3 s wait,
		// so each one resets the others. blink is set only on the frame where a second has passed.
		long now = System.currentTimeMillis();
		byte blink = 0;
		if(now - lastPressTime >= 1000L)
		{
			lastPressTime = now;
			blink = ACTIVE;
		}
		drawMenuBackground(graphics);
		String s1 = "";
		if(menuIndex != 22)
		{
			if(gameMode == 0)
			{
				s1 = GameUtil.getText(17);
				drawItemBar(graphics, 20 + TextRenderer.lineHeight(), fontLarge.stringWidth(GameUtil.getText(26 + bonusType)), 3, TextRenderer.lineHeight() + 1, 17, null, 0, 0, 0, 0, (byte)1, true);
				TextRenderer.drawString(graphics, GameUtil.getText(26 + bonusType), 4, 20 + TextRenderer.lineHeight());
			} else
			if(gameMode == 1)
				s1 = GameUtil.getText(18);
			else
			if(gameMode == 2)
				s1 = GameUtil.getText(23);
			else
			if(gameMode == 3)
				s1 = GameUtil.getText(24);
			GameSettings.drawTitle(graphics, s1, 0, 10);
		}
		if(gameMode != 0 && gameMode != 22 || gameMode == 0 && menuIndex == 19)
		{
			String s3 = "";
			// menuIndex values below 22 double as the text id of the heading.
			if(menuIndex < 22)
				s3 = GameUtil.getText(menuIndex);
			if(gameMode == 2 && menuIndex == 19 && cursorActive == 0)
				s3 = new StringBuffer().append(GameUtil.getText(175)).append(" 1 ").append(s3).toString();
			else
			if(gameMode == 2 && menuIndex == 19 && cursorActive == ACTIVE)
				s3 = new StringBuffer().append(GameUtil.getText(175)).append(" 2 ").append(s3).toString();
			if(menuIndex == 19 && gameMode == 0 && continueMode == 1)
				s3 = "";
			if(gameMode == 0)
				TextRenderer.drawString(graphics, s3, 2, TextRenderer.lineHeight() + 26 + TextRenderer.lineHeight());
			else
				TextRenderer.drawString(graphics, s3, (screenWidth - fontMedium.stringWidth(s3)) / 2, margin + TextRenderer.lineHeight() + 16);
		}
		if(menuIndex == 19)
		{
			if(offsetY2 < itemBarTargetWidth)
			{
				// Moves a third of the remaining distance plus 1, so it always advances at least 1
				// px. From 0 toward 120 it goes 41, 68, 86, and so on, clamped at the end.
				offsetY2 += (itemBarTargetWidth - offsetY2) / 3 + 1;
				if(offsetY2 >= itemBarTargetWidth)
					offsetY2 = itemBarTargetWidth;
			} else
			if(itemsShown < itemNames.length && System.currentTimeMillis() - lastPressTime >= 200L)
			{
				itemsShown++;
				flashPending = true;
				if(itemsShown == itemNames.length)
				{
					if(continueMode == ACTIVE)
						lastTurn = tool;
					else
						lastTurn = 0;
					hoverIndex = ACTIVE;
				}
				lastPressTime = System.currentTimeMillis();
			}
			if(levelBarWidth > levelBarTargetWidth)
			{
				levelBarWidth -= (levelBarWidth - levelBarTargetWidth) / 3 + 1;
				if(levelBarWidth <= levelBarTargetWidth)
				{
					levelBarWidth = levelBarTargetWidth;
					// After collapsing, the target is reset to the full level bar: 21 * n + 4 * (n
					// + 1) for n levels with the current sizes. For example, 5 levels give 129.
					levelBarTargetWidth = (itemHeight - borderWidth) * MineCanvas.palette.length + (margin << 1) * (MineCanvas.palette.length + 1);
					hoverIndex = ACTIVE;
				}
				drawItemBar(graphics, levelBarY, levelBarWidth, levelBarTargetWidth, barHeight, minBarWidth, iconSheet, selectedLevel, -1, levelsShown, careerLevel, (byte)20, false);
			}
		}
		if(menuIndex >= 19 && menuIndex != 22 && gameMode != 2 && lastTurn != -1 && detectorSprite != null)
		{
			detectorSprite.setVisible(true);
			if(gameMode == 0)
				detectorSprite.setPosition(screenWidth - 65 + (56 - detectorSprite.getWidth()) / 2, screenHeight - detectorSprite.getHeight() >> 1);
			else
				detectorSprite.setPosition((offsetY2 - detectorSprite.getWidth()) / 2, menuTop - detectorSprite.getHeight() - 15);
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
		if(menuIndex >= 19 && gameMode == 0)
		{
			drawItemBar(graphics, screenHeight - barHeight - 30, offsetY2, itemBarTargetWidth, barHeight, minBarWidth, bgImage, lastTurn, lastIndex, itemsShown, slotCount, (byte)19, false);
			if(menuIndex == 19 && blink == ACTIVE)
			{
				int x;
				if(cursorActive == 0)
					x = margin + lastTurn * (itemHeight - borderWidth + (margin << 1));
				else
					x = margin + lastIndex * (itemHeight - borderWidth + (margin << 1));
				drawArrowButton(graphics, x, screenHeight - barHeight - 30 + margin, itemHeight, itemBoxHeight, borderWidth);
			}
		} else
		if(menuIndex >= 19)
		{
			drawItemBar(graphics, menuTop, offsetY2, itemBarTargetWidth, barHeight, minBarWidth, bgImage, lastTurn, lastIndex, itemsShown, slotCount, (byte)19, false);
			if(menuIndex == 19 && blink == ACTIVE)
			{
				int x;
				if(cursorActive == 0)
					x = margin + lastTurn * (itemHeight - borderWidth + (margin << 1));
				else
					x = margin + lastIndex * (itemHeight - borderWidth + (margin << 1));
				drawArrowButton(graphics, x, menuTop + margin, itemHeight, itemBoxHeight, borderWidth);
			}
		}
		if(cursorActive == 0 && lastTurn != -1 && menuIndex != 22 && gameMode == 0)
			TextRenderer.drawString(graphics, itemNames[lastTurn], margin << 1, screenHeight - barHeight - 30 - TextRenderer.lineHeight() - (margin >> 1));
		else
		if(cursorActive == 0 && lastTurn != -1 && menuIndex != 22)
			TextRenderer.drawString(graphics, itemNames[lastTurn], margin << 1, menuTop - TextRenderer.lineHeight() - (margin >> 1));
		else
		if(cursorActive == ACTIVE && lastIndex != -1 && menuIndex != 22)
			TextRenderer.drawString(graphics, itemNames[lastIndex], margin << 1, menuTop - TextRenderer.lineHeight() - (margin >> 1));
		if(menuIndex == 20)
		{
			if(levelBarWidth < levelBarTargetWidth)
			{
				levelBarWidth += (levelBarTargetWidth - levelBarWidth) / 3 + 1;
				if(levelBarWidth >= levelBarTargetWidth)
					levelBarWidth = levelBarTargetWidth;
			} else
			if(levelsShown < MineCanvas.palette.length && System.currentTimeMillis() - lastPressTime >= 200L)
			{
				levelsShown++;
				flashPending = true;
				if(levelsShown == MineCanvas.palette.length)
				{
					hoverIndex = ACTIVE;
					if(gameMode == 0)
						selectedLevel = levelIndex2;
					else
						selectedLevel = 0;
				}
				lastPressTime = System.currentTimeMillis();
			}
			if(optionPanelWidth > optionPanelTargetWidth)
			{
				optionPanelWidth -= (optionPanelWidth - optionPanelTargetWidth) / 3 + 1;
				optionPanelX = screenWidth - optionPanelWidth + 10;
				if(optionPanelWidth <= optionPanelTargetWidth)
				{
					optionPanelWidth = optionPanelTargetWidth;
					optionPanelX = screenWidth - optionPanelWidth + 10;
					hoverIndex = ACTIVE;
					lastPressTime = System.currentTimeMillis();
					// Once the panel has collapsed, its target becomes the widest of texts 26 to
					// 28 plus 6 * margin + 10.
					optionPanelTargetWidth = Math.max(fontMedium.stringWidth(GameUtil.getText(26)), fontMedium.stringWidth(GameUtil.getText(27)));
					optionPanelTargetWidth = Math.max(optionPanelTargetWidth, fontMedium.stringWidth(GameUtil.getText(28)));
					optionPanelTargetWidth += margin * 6 + 10;
				}
			}
		}
		if(menuIndex >= 20)
		{
			drawItemBar(graphics, levelBarY, levelBarWidth, levelBarTargetWidth, barHeight, minBarWidth, iconSheet, selectedLevel, -1, levelsShown, careerLevel, (byte)20, false);
			if(menuIndex == 20 && blink == ACTIVE && selectedLevel != -1)
				drawArrowButton(graphics, margin + selectedLevel * (itemHeight - borderWidth + (margin << 1)), levelBarY + margin, itemHeight, itemBoxHeight, borderWidth);
		}
		if(selectedLevel != -1 && menuIndex != 22)
			TextRenderer.drawString(graphics, GameUtil.getText(MineCanvas.palette[selectedLevel]), margin << 1, levelBarY - TextRenderer.lineHeight() - (margin >> 1));
		int imageX = 0;
		if(menuIndex >= 20 && menuIndex != 22 && selectedLevel != -1)
		{
			// Centred in the band from screenWidth / 3 to 47 px from the right edge. At 240 px
			// that band is 80 to 193.
			imageX = screenWidth / 3 + (screenWidth - 47 - screenWidth / 3 - isoImages[selectedLevel].getWidth()) / 2;
			graphics.drawImage(isoImages[selectedLevel], imageX, optionPanelY - margin * 3 + TextRenderer.lineHeight() + 20, 0);
			String s4 = new StringBuffer().append("").append(mapSizes[selectedLevel][0]).append(" x ").append(mapSizes[selectedLevel][1]).toString();
			TextRenderer.drawString(graphics, s4, imageX + (isoImages[selectedLevel].getWidth() - fontMedium.stringWidth(s4) >> 1), optionPanelY - margin * 3 + 20);
		}
		if(menuIndex == 21)
		{
			if(optionPanelWidth < optionPanelTargetWidth)
			{
				optionPanelWidth += (optionPanelTargetWidth - optionPanelWidth) / 3 + 1;
				optionPanelX = screenWidth - optionPanelWidth + 10;
				if(optionPanelWidth >= optionPanelTargetWidth)
				{
					optionPanelWidth = optionPanelTargetWidth;
					optionPanelX = screenWidth - optionPanelWidth + 10;
					hoverIndex = ACTIVE;
					lastPressTime = System.currentTimeMillis();
				}
			} else
			{
				String s5 = new StringBuffer().append("").append(itemPrices[selectedLevel][offsetX2]).append(" ").append(GameUtil.getText(25)).toString();
				TextRenderer.drawString(graphics, s5, imageX + (isoImages[selectedLevel].getWidth() - fontMedium.stringWidth(s5) >> 1), optionPanelY + optionPanelHeight - TextRenderer.lineHeight() + margin * 3);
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
		int textX = optionPanelX + margin;
		int textY = optionPanelY + (margin << 1);
		int textId = 26;
		// The options are texts 26 to 28. The one at type1 gets a blinking marker and is shifted
		// right by 3 * margin + 1.
		for(int option = 0; option < 3; option++)
		{
			if(option == offsetX2)
			{
				int markerY = textY;
				// With an odd font height the marker moves down 1 px.
				if(TextRenderer.lineHeight() % 2 != 0)
					markerY++;
				if(blink == ACTIVE)
					graphics.setColor(-1);
				else
					graphics.setColor(0);
				graphics.fillTriangle(textX, markerY + margin, textX + (margin << 1) + 1, markerY + TextRenderer.lineHeight() / 2, textX,
						markerY + TextRenderer.lineHeight() - margin);
				TextRenderer.drawString(graphics, GameUtil.getText(textId++), textX + margin * 3 + 1, textY);
			} else
			{
				TextRenderer.drawString(graphics, GameUtil.getText(textId++), textX, textY);
			}
			textY += margin + TextRenderer.lineHeight();
		}

		if(menuIndex == 22)
		{
			// The thread starts only once every bar has shrunk to minBarWidth and the background
			// is black.
			if(gameThread == null && offsetY2 <= minBarWidth && levelBarWidth <= minBarWidth && optionPanelWidth <= minBarWidth && bgRed == 0 && bgGreen == 0 && bgBlue == 0)
			{
				startFadeOut();
				gameThread = new GameThread(this, gameMode, selectedLevel, (byte)offsetX2, continueMode);
				gameThread.start();
			}
			// Per paint, the bars shrink by 19 and the panel slides 38 px right.
			offsetY2 -= 19;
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
		if(continueMode == 0)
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
		// Shop balances are copied from coins, and item counts from the first four cellBufB
		// entries. Both arrays need at least four entries.
		gameState = 3;
		cursorIndex = 0;
		bestScore = coins;
		for(int i = 0; i < 4; i++)
			levelStartItems[i] = itemCounts[i];
		bonusScore = coins;
		if(itemMenu != null)
			itemMenu.close();
		itemMenu = null;
		flag = 0;
		// Restarts the detector sprite's frame counter.
		initialTile = ACTIVE;
		backgroundImage2 = null;
		// Memory is released after dropping the background and before the shop bar image loads.
		JAmain.collectGarbage();
		shopTab = 1;
		panelImageAlt = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("shopbar.png").toString());
		startFadeIn();
	}

    private void drawShopScreen(Graphics graphics) {
        if (this.shopBackground == null) {
            this.shopBackground = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("shopbg.png").toString());
        }
        if (iconsImage == null) {
            iconsImage = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("bonus_icons_shop.png").toString());
        }
        if (bonusIcons == null) {
            bonusIcons = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("bonus_ico.png").toString());
        }
        graphics.drawImage(this.shopBackground, 0, 0, 0);
        graphics.setColor(17561);
        graphics.fillRect(0, this.shopBackground.getHeight(), screenWidth, screenHeight - this.shopBackground.getHeight());
        graphics.setColor(16777215);
        // The item menu is built lazily, only on tab 1 and only while the cursor indexes
        // shopItemIds.
        if (this.itemMenu == null && this.shopTab == (byte) 1 && this.cursorIndex < shopItemIds.length) {
            this.itemMenu = new MessageBox(GameUtil.getText(shopItemIds[this.cursorIndex]), 0, this.shopBackground.getHeight(), screenWidth, (screenHeight - this.shopBackground.getHeight()) - 9, 2, 2, 3, 256, font);
        }
        int y = 21;
        graphics.setColor(16777215);
        // The shop icon image holds eight frames: four normal, then their highlighted versions at
        // index + 4.
        int eachWidth = iconsImage.getWidth() / 8;
        for (int iii = 0; iii < colorTable.length; iii++) {
            if (this.shopTab == (byte) 1 && this.cursorIndex == iii && this.blinkState == ACTIVE) {
                graphics.drawRegion(iconsImage, eachWidth * (iii + 4), 0, eachWidth, iconsImage.getHeight(), 0, y, 149 + TextRenderer.lineHeight() - 4, 0);
            } else {
                graphics.drawRegion(iconsImage, eachWidth * iii, 0, eachWidth, iconsImage.getHeight(), 0, y, 149 + TextRenderer.lineHeight() - 4, 0);
            }
            int aaa = fontMedium.stringWidth(new StringBuffer().append("").append(colorTable[iii]).toString());
            // Centres the price within the icon column; y is the column's x position, advanced 57
            // per item.
            aaa = ((eachWidth - 1) - aaa) / 2;
            TextRenderer.drawString(graphics, new StringBuffer().append("").append(colorTable[iii]).append("").toString(), aaa + y, 147);
            y += 57;
        }
        if (this.itemMenu != null) {
            this.itemMenu.draw(graphics);
            if (this.cursorState == (byte) 0) {
                TextRenderer.drawString(graphics, GameUtil.getText(shopDescKeys[this.cursorIndex]), (screenWidth - font.stringWidth(GameUtil.getText(shopDescKeys[this.cursorIndex]))) >> 1, 186);
            }
        }
        if (this.panelImageAlt == null) {
            this.panelImageAlt = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("shopbar.png").toString());
        }
        for (int iii2 = 10; iii2 < screenWidth - 10 && this.panelImageAlt != null; iii2 += this.panelImageAlt.getWidth()) {
            graphics.drawImage(this.panelImageAlt, iii2, (screenHeight - this.panelImageAlt.getHeight()) - 2, 0);
        }
        int spriteWidth = 0;
        int[] spriteWidths = new int[]{12, 17, 14, 13};
        for (int iii3 = 0; iii3 < 4; iii3++) {
            spriteWidth += spriteWidths[iii3] + fontMedium.stringWidth(new StringBuffer().append("").append(this.itemCounts[iii3]).toString());
        }
        int spriteWidth2 = spriteWidth + 10;
        // Centres the total width of icons and counts plus 10, then moves 5 px left.
        int jjj = ((screenWidth - spriteWidth2) >> 1) - 5;
        int kkk = screenHeight - 12;
        for (int iii4 = 0; iii4 < this.itemCounts.length; iii4++) {
            // Each icon sits in a 17 px slot of the source strip; item 0, 12 px wide, starts at
            // (17 - 12) / 2 = 2.
            graphics.drawRegion(bonusIcons, ((spriteWidths[1] - spriteWidths[iii4]) >> 1) + (spriteWidths[1] * iii4), 0, spriteWidths[iii4], bonusIcons.getHeight(), 0, jjj, kkk - 2, 0);
            TextRenderer.drawString(graphics, new StringBuffer().append("").append(this.itemCounts[iii4]).toString(), (spriteWidths[iii4] + jjj) + 1, (kkk - 1) - 5);
            jjj += (3 + fontMedium.stringWidth(new StringBuffer().append("").append(this.itemCounts[iii4]).toString())) + spriteWidths[iii4];
        }
        if (this.coinCounter == null) {
            this.coinCounter = new Sprite(GameUtil.loadImage(new StringBuffer().append(resourcePath).append("coin.png").toString()), 13, 13);
            this.coinCounter.setFrameSequence(this.coinFrames);
            this.coinCounter.setRefPixel(6, 6);
            this.coinCounter.setPosition((screenWidth - 2) - this.coinCounter.getWidth(), 2);
        }
        this.coinCounter.paint(graphics);
        this.coinCounter.nextFrame();
        TextRenderer.drawString(graphics, new StringBuffer().append("").append(this.bonusScore).append("").toString(), ((screenWidth - this.coinCounter.getWidth()) - font.stringWidth(new StringBuffer().append("").append(this.bonusScore).toString())) - 5, 0);
        // The shown score moves toward coins by 5 per frame and is clamped on arrival; from 50 to
        // 37 it shows 45, 40, 37, then the coin animation is reset.
        if (this.bonusScore > this.coins) {
            this.bonusScore -= 5;
            if (this.bonusScore <= this.coins) {
                this.bonusScore = this.coins;
                this.coinCounter.setFrameSequence(this.coinFrames);
            }
        } else if (this.bonusScore < this.coins) {
            this.bonusScore += 5;
            if (this.bonusScore >= this.coins) {
                this.bonusScore = this.coins;
                this.coinCounter.setFrameSequence(this.coinFrames);
            }
        }
        // When drawBox returns false, the pending key is passed to the dialog and the key state
        // and counters are cleared.
        if (dialog2 != null && !dialog2.draw(graphics)) {
            dialog2.handleKey(keyState);
            keyState = 0;
            resetGame();
            keyStates = 0;
        }
        String tmp;
        if (this.busyState == ACTIVE) {
            if (dialog2 == null) {
                if (this.cursorState == (byte) 0) {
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
            tmp = "";
            while (fontMedium.stringWidth(tmp) < fontMedium.stringWidth(GameUtil.getText(179))) {
                tmp = new StringBuffer().append(tmp).append(" ").toString();
            }
            GameSettings.drawLeftSoftKey(graphics, tmp);
            tmp = "";
            while (fontMedium.stringWidth(tmp) < fontMedium.stringWidth(GameUtil.getText(71))) {
                tmp = new StringBuffer().append(tmp).append(" ").toString();
            }
            GameSettings.drawRightSoftKey(graphics, tmp);
            return;
        }
        GameSettings.drawLeftSoftKey(graphics, GameUtil.getText(82));
        GameSettings.drawRightSoftKey(graphics, GameUtil.getText(179));
    }

    private void handleInput() {
        int itemType;
        char charAt;
        int cursorPos;
        if (this.busyState == ACTIVE) {
            if (dialogText != null) {
                showDialog();
            }
            if (dialog2 != null) {
                if (dialog2.finished) {
                    if (dialog2 != null) {
                        dialog2.close();
                    }
                    dialog2 = null;
                    keyState = 0;
                    resetGame();
                    keyStates = 0;
                }
                return;
            }
        }
        if (this.fadeDirection == (byte) 0) {
            charAt = '?';
            itemType = 0;
            cursorPos = -1;
            if (this.busyState == ACTIVE) {
                if (this.cursorState == ACTIVE) {
                    // The key codes are the GameCanvas key state bits: 2 up, 4 left, 32 right, 64
                    // down, 256 fire, 512 game A, 1024 game B.
                    if (keyState == 1024) {
                        this.cursorState = (byte) 0;
                        if (this.itemMenu != null) {
                            this.itemMenu.close();
                        }
                        this.itemMenu = null;
                        resetGame();
                        return;
                    } else if (keyState == 512) {
                        resetGame();
                        this.cursorState = (byte) 0;
                        this.levelState = (byte) 0;
                        this.levelIndex = (byte) (this.columnLists.length - 1);
                        this.flagState[this.gameMode] = (byte) 0;
                        gameState = (byte) 0;
                        return;
                    }
                } else if (keyState == 4) {
                    charAt = 'L';
                    itemType = 1;
                } else if (keyState == 2) {
                    charAt = 'U';
                    itemType = 1;
                } else if (keyState == 64) {
                    charAt = 'D';
                    itemType = 1;
                } else if (keyState == 32) {
                    charAt = 'R';
                    itemType = 1;
                } else if (keyState == 256) {
                    itemType = 1;
                    if (this.shopTab == (byte) 0) {
                        charAt = 'X';
                    } else if (this.shopTab == (byte) 1) {
                        // The buy key is recorded as the first digit of the cursor index, which
                        // matches the buffered '0', '1' and '2' only for single-digit indexes.
                        charAt = new StringBuffer().append("").append(this.cursorIndex).toString().charAt(0);
                    }
                } else if (keyState == 1024 && dialogText == null && dialog2 == null) {
                    this.cursorState = ACTIVE;
                    this.itemMenu = new MessageBox(GameUtil.getText(181), 0, this.shopBackground.getHeight(), screenWidth, (screenHeight - this.shopBackground.getHeight()) - 9, 2, 2, 3, 256, font);
                    resetGame();
                    return;
                } else if (keyState == 512) {
                    charAt = 'X';
                }
                // In tutorial mode inputBuffer holds the key characters still expected; itemType
                // stays 1 only if every buffered character is L, R, 0, 1, 2 or X.
                if (this.inputBuffer != null) {
                    int lalala = 0;
                    while (lalala < this.inputBuffer.size()) {
                        boolean value = ((Character) this.inputBuffer.elementAt(lalala)).charValue() == 'L' || ((Character) this.inputBuffer.elementAt(lalala)).charValue() == 'R' || ((Character) this.inputBuffer.elementAt(lalala)).charValue() == '0' || ((Character) this.inputBuffer.elementAt(lalala)).charValue() == '1' || ((Character) this.inputBuffer.elementAt(lalala)).charValue() == '2' || ((Character) this.inputBuffer.elementAt(lalala)).charValue() == 'X';
                        itemType &= value ? 1 : 0;
                        lalala++;
                    }
                    lalala = 0;
                    // Consumes the first match for the pressed key; cursorPos stays -1 when the
                    // key was not expected.
                    while (lalala < this.inputBuffer.size()) {
                        if (((Character) this.inputBuffer.elementAt(lalala)).charValue() == charAt) {
                            cursorPos = lalala;
                            this.inputBuffer.removeElementAt(lalala);
                            break;
                        }
                        lalala++;
                    }
                }
                // The pressed key is not one the tutorial expects: show the hint
                if ((cursorPos == -1 && itemType == 0 && this.hintKey != -1 && dialog2 == null && charAt != '?') || ((charAt != '?' && (charAt == '0' || charAt == '1' || charAt == '2' || charAt == 'X')) && cursorPos == -1 && this.hintKey != -1)) {
                    dialogText = GameUtil.getText(this.hintKey);
                    resetGame();
                    return;
                }
            }
            if (keyState == 2) {
                if (this.itemMenu != null) {
                    this.itemMenu.handleKey(keyState);
                    return;
                }
            } else if (keyState == 64) {
                if (this.itemMenu != null) {
                    this.itemMenu.handleKey(keyState);
                    return;
                }
            } else if (keyState == 32) {
                // In tutorial mode the cursor moves only when the key was expected or the buffer
                // is limited to the allowed characters.
                if (this.shopTab == (byte) 1 && this.cursorIndex < colorTable.length - 1 && (this.busyState == (byte) 0 || (this.busyState == ACTIVE && (itemType != 0 || cursorPos != -1)))) {
                    this.cursorIndex = (byte) (this.cursorIndex + 1);
                    this.animTimer = 0;
                    this.blinkState = ACTIVE;
                    if (this.itemMenu != null) {
                        this.itemMenu.close();
                    }
                    this.itemMenu = null;
                    return;
                }
            } else if (keyState == 4 && this.cursorIndex > 0) {
                if (this.busyState == (byte) 0 || (this.busyState == ACTIVE && (itemType != 0 || cursorPos != -1))) {
                    this.cursorIndex = (byte) (this.cursorIndex - 1);
                    this.animTimer = 0;
                    this.blinkState = ACTIVE;
                    if (this.itemMenu != null) {
                        this.itemMenu.close();
                    }
                    this.itemMenu = null;
                    return;
                }
            } else if (keyState == 256) {
                // A purchase needs enough coins, an expected key in tutorial mode, and for item 2
                // a count below 3.
                if (this.shopTab == (byte) 1 && colorTable[this.cursorIndex] <= this.coins && ((this.busyState == (byte) 0 || (this.busyState == ACTIVE && cursorPos != -1)) && (this.cursorIndex != (byte) 2 || (this.cursorIndex == (byte) 2 && this.itemCounts[2] < (byte) 3)))) {
                    this.coins -= colorTable[this.cursorIndex];
                    this.itemCounts[this.cursorIndex]++;
                    this.blinkState = ACTIVE;
                    this.animTimer = -10;
                    this.coinCounter.setFrameSequence(this.coinFramesSpent);
                    if (this.bonusHistory == null) {
                        this.bonusHistory = new Vector();
                    }
                    // Each purchase is recorded so game A can refund the most recent one.
                    this.bonusHistory.addElement(new Byte(this.cursorIndex));
                    if (this.busyState == (byte) 0 && soundPlayer != null) {
                        soundPlayer.play(6);
                        return;
                    }
                }
            } else if (keyState == 1024) {
                if (this.busyState == (byte) 0) {
                    leaveShop();
                    startFadeOut();
                    return;
                }
            } else if (keyState == 512 && this.bonusHistory != null && this.bonusHistory.size() > 0) {
                if (this.busyState == (byte) 0) {
                    byte lastbought = ((Byte) this.bonusHistory.elementAt(this.bonusHistory.size() - 1)).byteValue();
                    // The refund is made only when the item count is nonzero, so a count never
                    // goes negative.
                    if (this.itemCounts[lastbought] != 0) {
                        this.bonusHistory.removeElementAt(this.bonusHistory.size() - 1);
                        this.coinCounter.setFrameSequence(this.coinFramesSpent);
                        this.itemCounts[lastbought]--;
                        this.coins += colorTable[lastbought];
                    }
                    return;
                }
                // Leaving the shop in tutorial mode drops the shop images before loading the HUD,
                // so both sets are not held at once.
                if (this.busyState == ACTIVE && cursorPos != -1) {
                    gameState = (byte) 0;
                    this.shopBackground = null;
                    iconsImage = null;
                    this.panelImageAlt = null;
                    // The coin sprite is pointed at a 1x1 image so it no longer holds the coin
                    // image.
                    Image image = Image.createImage(1, 1);
                    this.coinCounter.setImage(image, 1, 1);
                    this.coinCounter = null;
                    JAmain.collectGarbage();
                    loadHudImages();
                    loadLevel2((byte) 0);
                    if (cursorSprite == null) {
                        Image cursorImage = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("cursore.png").toString());
                        cursorSprite = new Sprite(cursorImage, cursorImage.getWidth() / cursorFrames, cursorImage.getHeight());
                        cursorSprite.setFrameSequence(cursorFrameMap[0]);
                        resetSelector(0);
                    }
                    this.inventoryBar = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("invbar.png").toString());
                    JAmain.collectGarbage();
                }
            }
        }
    }

    private void drawInventoryBar(Graphics graphics) {
        String str;
        if (this.inventoryBar == null) {
            this.inventoryBar = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("invbar.png").toString());
            this.inventoryX = -this.inventoryBar.getWidth();
        }
        if (bonusIcons == null) {
            bonusIcons = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("bonus_ico.png").toString());
        }
        // Slides the bar in by a third of the remaining distance plus one pixel, so it still moves
        // when the third rounds to zero; a 100 px bar goes -100, -66, -43, -28, -18, -11, -7, -4,
        // -2, -1, 0.
        if (this.toolbarShown == ACTIVE && this.toolbarCollapsed == (byte) 0 && this.inventoryX < 0) {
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
                this.toolbarShown = (byte) 0;
                this.toolbarCollapsed = (byte) 0;
            }
        }
        // In tutorial mode, the bar being fully shown satisfies the 'O' step of the expected
        // input.
        if (this.inventoryX == 0 && this.busyState == ACTIVE) {
            this.inputBuffer.removeElement(new Character('O'));
        }
        graphics.drawImage(this.inventoryBar, this.inventoryX, 0, 0);
        int xx = this.inventoryX + 2;
        int e = bonusIcons.getWidth() / 8;
        int h = bonusIcons.getHeight();
        for (byte i = (byte) 0; i < (byte) 4; i++) {
            // The icon strip holds eight frames; frame i + 4 is the highlighted version of item i.
            if (this.itemSlot == i && this.selectedItem >= ACTIVE && this.blinkState == ACTIVE) {
                graphics.drawRegion(bonusIcons, (i + 4) * e, 0, e, h, 0, xx, 1, 0);
            } else {
                graphics.drawRegion(bonusIcons, i * e, 0, e, h, 0, xx, 1, 0);
            }
            xx += e + 1;
            TextRenderer.drawString(graphics, new StringBuffer().append("").append(this.itemCounts[i]).toString(), xx, 0);
            // Every count gets the width of "00", so counts of up to two digits keep the columns
            // fixed.
            xx += fontMedium.stringWidth("00") + 2;
        }
        if (this.selectedItem >= ACTIVE && messageText == null && this.cursorState == (byte) 0 && this.altPressed == (byte) 0 && this.actionPhase == (byte) 0 && !this.hintShown) {
            // The text must contain '|'; the parts before and after it are drawn as two centred
            // lines around mid-screen.
            str = GameUtil.getText(128);
            if (font != null) {
                TextRenderer.drawString(graphics, str.substring(0, str.indexOf("|")), (screenWidth - font.stringWidth(str.substring(0, str.indexOf("|")))) >> 1, ((screenHeight - (TextRenderer.lineHeight() * 2)) + 1) >> 1);
                TextRenderer.drawString(graphics, str.substring(str.indexOf("|") + 1), (screenWidth - font.stringWidth(str.substring(str.indexOf("|") + 1))) >> 1, (((screenHeight - (TextRenderer.lineHeight() * 2)) + 1) >> 1) + (TextRenderer.lineHeight() + 1));
                return;
            }
            // Without the bitmap font the system font is used, and its colour flips with
            // cursorVisible to make the hint blink.
            graphics.setFont(font2);
            if (this.blinkState == ACTIVE) {
                graphics.setColor(0);
            } else {
                graphics.setColor(-1);
            }
            graphics.drawString(str.substring(0, str.indexOf("|")), (screenWidth - font2.stringWidth(str.substring(0, str.indexOf("|")))) >> 1, ((screenHeight - (font2.getHeight() * 2)) + 1) >> 1, 0);
            graphics.drawString(str.substring(str.indexOf("|") + 1), (screenWidth - font2.stringWidth(str.substring(str.indexOf("|") + 1))) >> 1, (((screenHeight - (font2.getHeight() * 2)) + 1) >> 1) + (font2.getHeight() + 1), 0);
        }
    }

    /**
     * Images are released before JAmain.collectGarbage so they can be reloaded for the next level.
     */
    private void leaveShop() {
        firstRun = ACTIVE;
        this.lastPressTime = System.currentTimeMillis();
        this.bonusHistory = null;
        this.backgroundImage2 = null;
        GameSettings.cachedPanel = null;
        this.inventoryBar = null;
        this.barImage = null;
        this.digitsImage = null;
        bonusIcons = null;
        this.shopBackground = null;
        this.coinCounter = null;
        iconsImage = null;
        JAmain.collectGarbage();
        // Only a non-intro run advances levelIndex2; the career level rises at most to 5.
        if (introFlag == (byte) 0) {
            this.levelIndex2 = (byte) (this.levelIndex2 + 1);
            if (careerLevel < (byte) 5) {
                careerLevel = (byte) (careerLevel + 1);
                GameUtil.openStore("MS_Unlocked");
                // The save record has six comma-separated fields in a fixed order, so any reader
                // depends on this order.
                GameUtil.writeString(new StringBuffer().append("").append(unlockedCount).append(",").append(careerLevel).append(",").append(bonusUnlocked).append(",").append(this.counters[0]).append(",").append(this.counters[1]).append(",").append(this.counters[2]).toString());
                GameUtil.closeStore();
            }
        } else {
            introFlag = (byte) 0;
        }
        resetGame();
        startLevel((byte) 0, false, (byte) 1);
    }

    private void sortDrawables() {
        if (!this.drawables.isEmpty()) {
            quickSort(this.drawables, 0, this.drawables.size() - 1);
        }
    }

    // Sorts the drawables by their third value, using the last element of each range as pivot
    private void quickSort(Vector imgs, int left, int right) {
        // Only the left part recurses; the right part is handled by looping with left moved past
        // the pivot, which keeps the recursion depth lower on sorted input.
        while (right > left) {
            int first = left;
            int i = first - 1;
            int j = right;
            while (true) {
                // The scan up from the left needs no bound check because the pivot at right
                // satisfies >= against itself, so i always stops at or before right.
                if (((int[]) this.drawables.elementAt(++i))[2] >= ((int[]) this.drawables.elementAt(right))[2]) {
                    // The scan down stops at first so j never runs below the left end of the range
                    // when every element is above the pivot.
                    while (((int[]) this.drawables.elementAt(right))[2] < ((int[]) this.drawables.elementAt(--j))[2] && j != first) {
                    }
                    if (i < j) {
                        swapDrawables(i, j);
                        continue;
                    }
                    // Once the scans cross, the pivot moves into slot i; everything before it has
                    // a third value at most the pivot's and everything after it at least that.
                    swapDrawables(i, right);
                    int pivot = i;
                    quickSort(imgs, left, pivot - 1);
                    left = pivot + 1;
                    break;
                }
            }
        }
    }

    private void swapDrawables(int i, int j) {
        int[] temp = (int[]) this.drawables.elementAt(i);
        this.drawables.setElementAt(this.drawables.elementAt(j), i);
        this.drawables.setElementAt(temp, j);
    }

    /**
     * Takes coordinates relative to the grid, unlike flagCell, which takes absolute ones;
     * gridOffsetX and gridOffsetY are added only when writing cellLayers.
     */
    private void revealCell(int x, int y) {
        // Bit 16 marks a mine, so a mine cell is never revealed or counted here.
        if (!isFlagSet(this.cellFlags[x][y], 16)) {
            if (!(this.dialogState != (byte) 0 || this.busy != (byte) 0 || this.bigReveal || GameSettings.soundEnabled != 1 || GameSettings.musicMode != 0)) {
                soundPlayer.play(1);
            }
            byte[] bArr = this.cellFlags[x];
            // Bit 0x80 marks the cell as revealed.
            bArr[y] = (byte) (bArr[y] | 0x80);
            this.cellLayers[0][this.gridOffsetX + x][this.gridOffsetY + y] = (byte) (8 + this.ghostIds[this.tileIndex]);
            int mineCount = 0;
            // Counts mines in the 3x3 block around the cell and skips positions off the grid, so
            // edge and corner cells check fewer neighbours.
            for (int i = x - 1; i <= x + 1; i++) {
                for (int j = y - 1; j <= y + 1; j++) {
                    if (i >= 0 && i < this.cellFlags.length && j >= 0) {
                        if (j < this.cellFlags[0].length && isFlagSet(this.cellFlags[i][j], 16)) {
                            mineCount++;
                        }
                    }
                }
            }
            // With no neighbouring mines only layer 0 changes; with three, the active layer gets
            // tile 2 plus the ghostIds offset.
            if (mineCount > 0) {
                this.cellLayers[this.activeLayer][this.gridOffsetX + x][this.gridOffsetY + y] = (byte) ((mineCount - 1) + this.ghostIds[this.tileIndex]);
            }
        }
    }

    /**
     * Takes absolute coordinates: cellFlags is indexed after subtracting the grid offset,
     * cellLayers is not.
     */
    private void flagCell(int x, int y) {
        if (!this.flagWarned) {
            if (this.dialogState == (byte) 0 && GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0) {
                soundPlayer.play(2);
            } else {
                this.flagWarned = false;
            }
        }
        // A cell that already has bit 32 and not bit 64 is left unchanged.
        if (isFlagSet(this.cellFlags[x - this.gridOffsetX][y - this.gridOffsetY], 32) || isFlagSet(this.cellFlags[x - this.gridOffsetX][y - this.gridOffsetY], 64)) {
            // Bit 64 turns into bit 32 only while bounds[0] is below mineCount; otherwise the cell
            // keeps bit 64.
            if (isFlagSet(this.cellFlags[x - this.gridOffsetX][y - this.gridOffsetY], 64) && this.bounds[0] < this.mineCount) {
                int[] iArr = this.bounds;
                byte b = this.activeSide;
                iArr[b] = iArr[b] + 1;
                byte[] bArr = this.cellFlags[x - this.gridOffsetX];
                int i = y - this.gridOffsetY;
                bArr[i] = (byte) (bArr[i] | 32);
                byte[] bArr2 = this.cellFlags[x - this.gridOffsetX];
                int i2 = y - this.gridOffsetY;
                // Masking with -65 clears only bit 64.
                bArr2[i2] = (byte) (bArr2[i2] & -65);
                this.cellLayers[0][x][y] = (byte) (17 + this.ghostIds[this.tileIndex]);
                this.cellLayers[this.activeLayer][x][y] = (byte) ((this.activeSide + 12) + this.ghostIds[this.tileIndex]);
            }
        } else if (this.bounds[0] < this.mineCount) {
            int[] iArr2 = this.bounds;
            byte b2 = this.activeSide;
            iArr2[b2] = iArr2[b2] + 1;
            this.cellLayers[0][x][y] = (byte) (17 + this.ghostIds[this.tileIndex]);
            this.cellLayers[this.activeLayer][x][y] = (byte) ((this.activeSide + 12) + this.ghostIds[this.tileIndex]);
            byte[] bArr3 = this.cellFlags[x - this.gridOffsetX];
            int i3 = y - this.gridOffsetY;
            bArr3[i3] = (byte) (bArr3[i3] | 32);
        } else {
            this.cellLayers[0][x][y] = (byte) (17 + this.ghostIds[this.tileIndex]);
            this.cellLayers[this.activeLayer][x][y] = (byte) (16 + this.ghostIds[this.tileIndex]);
            byte[] bArr4 = this.cellFlags[x - this.gridOffsetX];
            int i4 = y - this.gridOffsetY;
            bArr4[i4] = (byte) (bArr4[i4] | 64);
        }
    }

    private void drawParticles(Graphics g) {
        if (this.levelIndex2 == (byte) 1 && this.weatherVariant == ACTIVE) {
            g.setColor(200, 200, 200);
            for (int i = 0; i < particles.length; i++) {
                // Rain falls 11 to 13 pixels per frame; a drop is respawned above the screen at x
                // between -5 and screenWidth + 4.
                particles[i][1] = particles[i][1] + (particles[i][3] + 10);
                if (particles[i][1] >= screenHeight) {
                    particles[i][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
                    particles[i][1] = -3;
                    particles[i][2] = 0;
                    particles[i][3] = Math.abs(random.nextInt() % 3) + 1;
                }
                g.drawLine(particles[i][0], particles[i][1], particles[i][0] + particles[i][2], particles[i][1] + particles[i][3]);
            }
            // A negative rainTimer runs a ten-frame flash, tinting every row with colorTable2 and
            // filling white on about a third of frames, then restarts the timer at 0 to 699.
            if (this.rainTimer < 0) {
                for (int i2 = 0; i2 < screenHeight; i2++) {
                    g.drawRGB(this.colorTable2, 0, screenWidth, 0, i2, screenWidth, 1, true);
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
        } else if (this.levelIndex2 == (byte) 3) {
            g.setColor(16777215);
            for (int i3 = 0; i3 < particles.length; i3++) {
                int[] iArr = particles[i3];
                iArr[0] = iArr[0] + particles[i3][2];
                iArr = particles[i3];
                iArr[1] = iArr[1] + particles[i3][3];
                if (particles[i3][1] >= screenHeight) {
                    particles[i3][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
                    particles[i3][1] = 0;
                    particles[i3][2] = Math.abs(random.nextInt() % 2);
                    particles[i3][3] = Math.abs(random.nextInt() % 2) + 1;
                }
                g.fillRect(particles[i3][0], particles[i3][1], particles[i3][3], particles[i3][3]);
            }
        }
    }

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
                this.itemCounts[index] = this.levelStartItems[index];
            }
            this.returnToShop();
        } else {
            // With defaultState ACTIVE, a level resumes with its saved indices. Otherwise a
            // free-play board of the current size and mine count is rebuilt.
            if (this.defaultState == ACTIVE) {
                this.lastTurn = this.tool;
                this.lastIndex = this.rivalTool;
                this.gameThread = new GameThread(this, this.gameMode, this.levelIndex2, this.bonusType, (byte)0);
                this.gameThread.start();
            } else {
                this.startFadeOut();
                this.gameThread = new GameThread(this, this.gridWidth, this.gridHeight, this.mineCount, ACTIVE);
                this.gameThread.start();
            }
        }
    }

    public final void loadLevel(byte level) {
        this.gameMode = level;
        GameSettings.cachedPanel = null;
        this.resetState();
        introFlag = 0;
        this.weatherVariant = 0;
        this.phase = ACTIVE;
        this.loadProgress = 0;
        this.flushGraphics();
        this.tool = 0;
        this.rivalTool = 1;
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
        if (this.fadeDirection == 0) {
            // The countdown starts two short of fadeSteps, at 8.
            this.fadeStep = (byte)(this.fadeMax - 2);
            this.fadeDirection = 1;
        } else if (this.fadeDirection == 2) {
            this.fadeDirection = 4;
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
        this.mineCount = this.itemPrices[this.levelIndex2][this.bonusType];
        // Fixed-point 16.16: one minus twice the mine density, times 30, then scaled by
        // 91749/65535 (about 1.4). For 10 mines on 10x10: (20<<16)/100 = 13107, 65536-13107 =
        // 52429, times 30 >>16 = 24, and 24*91749/65535 = 33.
        this.cellCount = ((65536 - (2 * this.mineCount << 16) / (this.gridWidth * this.gridHeight)) * 30 >> 16) * 91749 / 65535;
        // 20 coins per mine, so 200 for the first map.
        this.coinTarget = this.mineCount * 20;
        this.loadProgress = 35;
        this.flushGraphics();
        if (this.levelIndex2 == 1 && this.weatherVariant == ACTIVE) {
            this.loadLevel("2l_10_15_r.mim");
        } else {
            this.loadLevel(this.mapFiles[this.levelIndex2]);
        }
        // Allocated after loadMap and before placeMines, which fills it.
        this.cellFlags = new byte[this.gridWidth][this.gridHeight];
        this.placeMines(this.gridWidth, this.gridHeight);
        this.loadProgress = 70;
        this.flushGraphics();
        this.tickTimer(1);
        this.animStates[0] = this.tool;
        this.animStates[1] = this.rivalTool;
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
        JAmain.collectGarbage();
        this.loadProgress = 100;
        this.flushGraphics();
        this.phase = 0;
        resetGame();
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
                if (this.bounds[0] + this.bounds[1] < this.mineCount) {
                    --this.itemCounts[0];
                    // Math.abs folds the negative remainders of nextInt into 0..n-1. The divisor
                    // stays above zero because the check above keeps bounds[0]+bounds[1] below
                    // mineCount2, as long as both bounds are non-negative.
                    int remaining = Math.abs(random.nextInt() % (this.mineCount - this.bounds[this.activeSide]));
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
                                    soundPlayer.play(4);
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
                this.selectedItem = 0;
                break;
            case 3:
                if (GameSettings.soundEnabled == 1 && GameSettings.musicMode == 0) {
                    soundPlayer.play(5);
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
        setupBoard(this.gridWidth, this.gridHeight, this.mineCount, (byte)0);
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
        this.mineCount = mineCount;
        this.coinTarget = 23 * this.mineCount;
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
        this.digitsImage = GameUtil.loadImage(resourcePath + "clock_num.png");
        // clock_num.png holds eleven glyphs of equal width side by side.
        this.digitWidth = this.digitsImage.getWidth() / 11;
        this.digitHeight = this.digitsImage.getHeight();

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
        this.cellY = cursorY - GameUtil.fixedToInt(halfH);
        this.scrollX = (short)((halfW - (GameUtil.fixedToInt(halfW) << 16)) * this.scrollSpeed / 4 / 65535);
        this.scrollY = (short)GameUtil.fixedToInt((halfH - (GameUtil.fixedToInt(halfH) << 16)) * this.scrollSpeed);
        this.scrollY = (short)(((this.scrollY << 16) + (this.scrollSpeed << 16) / 2) / 65535);

        Image spriteImage = GameUtil.loadImage(resourcePath + "curs_classic.png");
        cursorSprite = new Sprite(spriteImage, spriteImage.getWidth() / 2, spriteImage.getHeight());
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
        // Same centring for the height, as rows are also placed every scrollSpeed (20 px).
        if (freeH > height * this.scrollSpeed) {
            this.cellY = ((freeH << 16) / this.scrollSpeed - (height << 16)) / 2;
            this.scrollY = (short)(-((this.cellY - (GameUtil.fixedToInt(this.cellY) << 16)) * this.scrollSpeed >> 16));
            this.cellY = this.gridOffsetY - GameUtil.fixedToInt(this.cellY);
        }

        this.saveFreePlay();
        JAmain.collectGarbage();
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
                    int my = this.cellY - 1;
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
                                    || chordHandled == ACTIVE && mx - gridOffsetX >= 0 && my - gridOffsetY >= 0 && mx - gridOffsetX < gridWidth && my - gridOffsetY < gridHeight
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

    /**
     * Drives the end-of-round sequence one frame at a time. It only starts once the two counts in
     * bounds plus mineCount cover every cell of the grid, and the milestones fall on idleTicks 1,
     * 10, 50 and 80.
     */
    private void updateGame() {

        if (this.actionPhase == 0 
            && this.bounds[0] + this.bounds[1] + this.revealedCount == this.gridWidth * this.gridHeight 
            && this.idleTicks < 80) {
            this.idleTicks++;

            // Idle tick 1
            if (this.idleTicks == 1) {
                this.updateFrame(4, this.facing);

                if (this.defaultState == ACTIVE) {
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
                    if (this.bounds[0] == this.bounds[1]) {
                        isDraw = 1;
                    }

                    if (this.bounds[0] > this.bounds[1]) {
                        this.activeSide = 0;
                        this.loadLevel2(this.animStates[this.activeSide]);
                    }

                    if (this.bounds[0] < this.bounds[1]) {
                        this.activeSide = 1;
                        this.loadLevel2(this.animStates[this.activeSide]);
                    }

                    if (isDraw == 0) {
                        if (this.gameMode == 2) {
                            this.showMessage(GameUtil.getText(TEXT_IDS[1 + this.activeSide]), 0, 2500, fontLarge, 50001);
                        } else if (this.gameMode == 3) {
                            this.showMessage(GameUtil.getText(TEXT_IDS[3 + this.activeSide]), 0, 2500, fontLarge, 50001);
                        }
                    } else {
                        this.showMessage(GameUtil.getText(TEXT_IDS[5]), 0, 2500, fontLarge, 50001);
                    }
                } else {
                    this.showMessage(GameUtil.getText(TEXT_IDS[0]), 0, 2500, fontLarge, 50001);
                }

                if (this.defaultState == ACTIVE) {
                    this.cursorFrame = 8;
                    if (this.animStates[this.activeSide] == 0) {
                        // The sheet holds four equal-width frames side by side, which are cycled 0
                        // to 3.
                        Image image = GameUtil.loadImage(resourcePath + "minarotante.png");
                        bonusSprite2 = new Sprite(image, image.getWidth() / 4, image.getHeight());
                        bonusSprite2.setRefPixel(8, 17);
                        bonusSprite2.setFrameSequence(new int[] { 0, 1, 2, 3 });
                    }

                    this.nextScreen = ACTIVE;
                }
            }

            // Idle tick 50
            if (this.idleTicks == 50) {
                // Setting actionPhase here ends the outer block early, so tick 80 is never reached
                // on this path.
                if (this.levelIndex2 == 4 && this.gameMode == 0) {
                    this.actionPhase = ACTIVE;
                    this.elapsedTime += tickTimer(3);
                    endRound();
                } else {
                    bannerShown = ACTIVE;
                    if (soundPlayer != null) {
                        SoundPlayer.releaseAll();
                    }

                    this.pendingTick = 0;
                    int timeLeft = this.tickTimer(3);
                    // coinTarget must be nonzero or the division throws. remaining must stay below
                    // 32768 for the shift to fit in an int. Worked example: coinTarget 100 and
                    // timeLeft 50 give remaining 150, then 9830400 / 100 * 100 / 65535 = 150. A
                    // timeLeft of 2 * coinTarget gives 0, and anything larger gives a negative
                    // value.
                    int remaining = 2 * coinTarget - timeLeft;
                    this.bonusScore = ((remaining << 16) / coinTarget) * 100 / 65535;
                    this.roundPoints = 0;
                    this.idleStart = System.currentTimeMillis();
                }
            }

            // Idle tick 80
            if (this.idleTicks >= 80) {
                if (this.gameMode != 0) {
                    this.actionPhase = ACTIVE;
                }

                if (this.gameMode == 1 || this.gameMode == 3) {
                    GameUtil.deleteStore("MS_FreePlay");
                }

                endRound();
            }
        }

        // A separate sequence that reuses idleTicks. Here the count is not capped and keeps
        // growing past 120.
        if (this.cursorFrame == 3) {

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
                if ((this.gameMode == 0 || this.gameMode == 1) && this.defaultState == ACTIVE) {
                    this.showMessage(GameUtil.getText(90), -1, 2500, fontLarge, 50001);
                } else if ((this.gameMode == 0 || this.gameMode == 1) && this.defaultState == 0) {
                    this.showMessage(GameUtil.getText(80), -1, 2500, fontLarge, 50001);
                } else if (this.gameMode == 2) {
                    // 2 - activeSide picks the other side's entry of the pair used at tick 10.
                    this.showMessage(GameUtil.getText(TEXT_IDS[2 - this.activeSide]), 0, 2500, fontLarge, 50001);
                } else if (this.gameMode == 3) {
                    this.showMessage(GameUtil.getText(TEXT_IDS[4 - this.activeSide]), 0, 2500, fontLarge, 50001);
                }
            }

            // Re-asserted on every frame from 120 on.
            if (this.idleTicks >= 120) {
                this.altPressed = ACTIVE;
            }
        }

    }

    // Offsets in winPos are 16.16 fixed point values
    private final byte[] moveSprite(int[] spriteIndex, int[] winPos, byte startDir, byte endDir, int delta) {
        // frames holds int[] waypoints. Once cellsMoved passes the last one, lastPoint keeps the
        // final target.
        if (this.cellsMoved < this.frames.size()) {
            this.lastPoint = (int[]) this.frames.elementAt(this.cellsMoved);
        }

        // endDir is the vertical bob offset. With config value 1 it sinks by 3 per call down to 0.
        // With config value 0 it swings in steps of 3 and flips direction past ±10, so it runs 0,
        // 3, 6, 9, 12, then 9 down to -12, and so on.
        if (bonusConfig[this.levelIndex2][4] == 1 && this.bonusActive == ACTIVE) {
            if (endDir > 0) {
                endDir = (byte) (endDir - 3);
                if (endDir < 0) {
                    endDir = 0;
                }
            }

            // bonusState 2 keeps this frame switch from repeating.
            if (spriteIndex[0] - this.cursorPos2[0] == 1 && this.bonusState == 0) {
                this.bonusSprite.setFrameSequence(bonusAnim[this.levelIndex2][2]);
                this.bonusState = 2;
            }
        } else if (bonusConfig[this.levelIndex2][4] == 0 && this.bonusActive == ACTIVE) {
            if (this.bobPhase == 0) {
                endDir = (byte) (endDir + 3);
                if (endDir >= 10) {
                    this.bobPhase = 1;
                }
            } else if (this.bobPhase == 1) {
                endDir = (byte) (endDir - 3);
                if (endDir <= -10) {
                    this.bobPhase = 0;
                }
            }
        } else if (this.levelIndex2 == 3 && this.bonusActive == ACTIVE 
            && spriteIndex[0] == this.cursorPos2[0] && this.bonusState == 0) {
            this.bonusSprite.setFrameSequence(bonusAnim[3][2]);
            this.bonusState = 2;
        }

        // While the bonus is inactive, the direction needed to reach the waypoint is worked out
        // first. If it differs from the current facing, the call only turns and returns without
        // moving. A diagonal offset matches no case and leaves bonusDirection unchanged.
        if (spriteIndex[0] != this.lastPoint[0] || spriteIndex[1] != this.lastPoint[1]) {
            if (this.bonusActive == 0) {
                if (this.lastPoint[0] == spriteIndex[0] && this.lastPoint[1] > spriteIndex[1]) {
                    this.bonusDirection = 1;
                } else if (this.lastPoint[0] == spriteIndex[0] && this.lastPoint[1] < spriteIndex[1]) {
                    this.bonusDirection = 2;
                } else if (this.lastPoint[0] < spriteIndex[0] && this.lastPoint[1] == spriteIndex[1]) {
                    this.bonusDirection = 3;
                } else if (this.lastPoint[0] > spriteIndex[0] && this.lastPoint[1] == spriteIndex[1]) {
                    this.bonusDirection = 0;
                }

                // For anim state 2 the first mismatch only counts up initialTile, which delays the
                // turn by one call.
                if (this.animStates[this.activeSide] == 2 && this.bonusDirection != startDir && this.initialTile == 0) {
                    ++this.initialTile;
                    return new byte[] { startDir, endDir };
                }

                if (this.bonusDirection != startDir 
                    && (this.animStates[this.activeSide] == 2 && this.initialTile == 1 
                        || this.animStates[this.activeSide] != 2)) {
                    this.initialTile = 0;
                    if (this.bonusDirection < 4) {
                        byte turn = turnTable[this.bonusDirection][startDir];
                        if (turn == -1) {
                            // Columns 8 and 9 hold the choice used when the direct turn is -1.
                            // Even for Integer.MIN_VALUE, where Math.abs stays negative, the
                            // remainder is 0, so the column is always 8 or 9.
                            startDir = turnTable[this.bonusDirection][8 + Math.abs(random.nextInt()) % 2];
                        } else {
                            startDir = turn;
                        }
                    }

                    // Only facings 0, 2 and 7 use mode 0.
                    if (startDir != 2 && startDir != 7 && startDir != 0) {
                        detectorSprite.transform = 2;
                    } else {
                        detectorSprite.transform = 0;
                    }

                    detectorSprite.setFrameSequence(moveTable[this.animStates[this.activeSide]][startDir]);
                    return new byte[] { startDir, endDir };
                }
            }

            if (this.lastPoint[0] == spriteIndex[0] && this.lastPoint[1] > spriteIndex[1]) {
                startDir = 1;
                // x moves twice as far as y, giving a 2:1 diagonal. Once the integer part passes
                // half a cell, the offset wraps by one whole cell and spriteIndex steps to the
                // next cell. For example, with cellSize 16 an x of -9 becomes 7.
                winPos[0] -= delta + delta;
                winPos[1] += delta;
                if (winPos[0] >> 16 < -(centerX >> 1)) {
                    winPos[0] = this.offsetX4 + winPos[0];
                    winPos[1] = -(this.offsetY4 - winPos[1]);
                    // On level 2, cells whose layer-0 value equals ghostIds[tileIndex] + 11 are
                    // marked -100 in the active layer. With anim state 2 the two neighbours across
                    // the path are marked as well, so spriteIndex ±1 must stay inside the grid.
                    if (this.levelIndex2 == 2 
                        && this.cellLayers[0][spriteIndex[0]][spriteIndex[1]] == ghostIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][spriteIndex[0]][spriteIndex[1]] = -100;
                    }

                    if (this.bonusActive == 0 && this.animStates[this.activeSide] == 2 
                        && this.levelIndex2 == 2 
                        && this.cellLayers[0][spriteIndex[0] - 1][spriteIndex[1]] == ghostIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][spriteIndex[0] - 1][spriteIndex[1]] = -100;
                    }

                    if (this.bonusActive == 0 && this.animStates[this.activeSide] == 2 
                        && this.levelIndex2 == 2 
                        && this.cellLayers[0][spriteIndex[0] + 1][spriteIndex[1]] == ghostIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][spriteIndex[0] + 1][spriteIndex[1]] = -100;
                    }

                    // The tracked cursor cell follows the sprite only when cursorTarget is 0 and
                    // no bonus is active.
                    if (cursorTarget == 0 && this.bonusActive == 0) {
                        ++this.cellY;
                    }

                    ++spriteIndex[1];
                }
            } else if (this.lastPoint[0] == spriteIndex[0] && this.lastPoint[1] < spriteIndex[1]) {
                startDir = 2;
                winPos[0] += delta + delta;
                winPos[1] -= delta;
                if (winPos[0] >> 16 > centerX >> 1) {
                    winPos[0] = -(this.offsetX4 - winPos[0]);
                    winPos[1] = this.offsetY4 + winPos[1];
                    if (this.levelIndex2 == 2 
                        && this.cellLayers[0][spriteIndex[0]][spriteIndex[1]] == ghostIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][spriteIndex[0]][spriteIndex[1]] = -100;
                    }

                    if (this.bonusActive == 0 && this.animStates[this.activeSide] == 2 && this.levelIndex2 == 2 
                        && this.cellLayers[0][spriteIndex[0] - 1][spriteIndex[1]] 
                            == ghostIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][spriteIndex[0] - 1][spriteIndex[1]] = -100;
                    }

                    if (this.bonusActive == 0 && this.animStates[this.activeSide] == 2 
                        && this.levelIndex2 == 2 
                        && this.cellLayers[0][spriteIndex[0] + 1][spriteIndex[1]] 
                            == ghostIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][spriteIndex[0] + 1][spriteIndex[1]] = -100;
                    }

                    if (this.bonusActive == 0 && cursorTarget == 0 && this.bonusActive == 0) {
                        --this.cellY;
                    }

                    --spriteIndex[1];
                }
            } else if (this.lastPoint[0] < spriteIndex[0] && this.lastPoint[1] == spriteIndex[1]) {
                startDir = 3;
                winPos[0] -= delta + delta;
                winPos[1] -= delta;
                if (winPos[0] >> 16 < -(centerX >> 1)) {
                    winPos[0] = this.offsetX4 + winPos[0];
                    winPos[1] = this.offsetY4 + winPos[1];
                    if (this.levelIndex2 == 2 
                        && this.cellLayers[0][spriteIndex[0]][spriteIndex[1]] == ghostIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][spriteIndex[0]][spriteIndex[1]] = -100;
                    }

                    if (this.bonusActive == 0 && this.animStates[this.activeSide] == 2 
                        && this.levelIndex2 == 2 
                        && this.cellLayers[0][spriteIndex[0]][spriteIndex[1] - 1] 
                            == ghostIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][spriteIndex[0]][spriteIndex[1] - 1] = -100;
                    }

                    if (this.bonusActive == 0 && this.animStates[this.activeSide] == 2 
                        && this.levelIndex2 == 2 
                        && this.cellLayers[0][spriteIndex[0]][spriteIndex[1] + 1] 
                            == ghostIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][spriteIndex[0]][spriteIndex[1] + 1] = -100;
                    }

                    if (cursorTarget == 0 && this.bonusActive == 0) {
                        --this.cursorColumn;
                    }

                    --spriteIndex[0];
                }
            } else if (this.lastPoint[0] > spriteIndex[0] && this.lastPoint[1] == spriteIndex[1]) {
                startDir = 0;
                winPos[0] += delta + delta;
                winPos[1] += delta;
                if (winPos[0] >> 16 > centerX >> 1) {
                    winPos[0] = -(this.offsetX4 - winPos[0]);
                    winPos[1] = -(this.offsetY4 - winPos[1]);
                    if (this.levelIndex2 == 2 
                        && this.cellLayers[0][spriteIndex[0]][spriteIndex[1]] == ghostIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][spriteIndex[0]][spriteIndex[1]] = -100;
                    }

                    if (this.bonusActive == 0 && this.animStates[this.activeSide] == 2 
                        && this.levelIndex2 == 2 
                        && this.cellLayers[0][spriteIndex[0]][spriteIndex[1] - 1] 
                            == ghostIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][spriteIndex[0]][spriteIndex[1] - 1] = -100;
                    }

                    if (this.bonusActive == 0 && this.animStates[this.activeSide] == 2 
                        && this.levelIndex2 == 2 
                        && this.cellLayers[0][spriteIndex[0]][spriteIndex[1] + 1] 
                            == ghostIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][spriteIndex[0]][spriteIndex[1] + 1] = -100;
                    }

                    if (cursorTarget == 0 && this.bonusActive == 0) {
                        ++this.cursorColumn;
                    }

                    ++spriteIndex[0];
                }
            }
        }

        // At the waypoint, the bob eases toward 5 in steps of 3 and is clamped there.
        if (spriteIndex[0] == this.lastPoint[0] && spriteIndex[1] == this.lastPoint[1]) {
            if (this.bonusActive == ACTIVE && bonusConfig[this.levelIndex2][4] == 0) {
                if (endDir < 5) {
                    endDir = (byte) (endDir + 3);
                    if (endDir > 5) {
                        endDir = 5;
                    }
                } else if (endDir > 5) {
                    endDir = (byte) (endDir - 3);
                    if (endDir < 5) {
                        endDir = 5;
                    }
                }
            }

            // The offset eases back to the cell centre at the same 2:1 rate and is clamped at zero
            // so it cannot overshoot. Arithmetic shift rounds toward negative infinity, so a
            // negative fraction reads as -1 and keeps easing, while a positive fraction reads as 0
            // and stops.
            if (winPos[0] >> 16 != 0 || winPos[1] >> 16 != 0) {
                if (winPos[0] >> 16 > 0) {
                    winPos[0] -= delta + delta;
                    if (winPos[0] >> 16 < 0) {
                        winPos[0] = 0;
                    }
                } else if (winPos[0] >> 16 < 0) {
                    winPos[0] += delta + delta;
                    if (winPos[0] >> 16 > 0) {
                        winPos[0] = 0;
                    }
                }

                if (winPos[1] >> 16 > 0) {
                    winPos[1] -= delta;
                    if (winPos[1] >> 16 < 0) {
                        winPos[1] = 0;
                    }
                } else if (winPos[1] >> 16 < 0) {
                    winPos[1] += delta;
                    if (winPos[1] >> 16 > 0) {
                        winPos[1] = 0;
                    }
                }

                // Reaching the centre advances to the next waypoint on the following call.
                if (winPos[0] >> 16 == 0 && winPos[1] >> 16 == 0) {
                    ++this.cellsMoved;
                }
            }
        }

        return new byte[] { startDir, endDir };
    }

    /**
     * All four entry points begin the fade and then start a fresh GameThread. The field keeps only
     * the newest one.
     */
    public final void startLevel(byte level) {
        this.startFadeOut();
        this.gameThread = new GameThread(this, level, (byte) -1, (byte) -1, (byte) 2, (byte) 0);
        this.gameThread.start();
    }

    public final void startTransition(int from, int to, int speed) {
        this.startFadeOut();
        this.gameThread = new GameThread(this, from, to, speed, (byte) 1);
        this.gameThread.start();
    }

    public final void restartGame2() {
        this.startFadeOut();
        this.gameThread = new GameThread(this);
        this.gameThread.start();
    }

    public final void showScreen(byte screen) {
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
     * defaultState is ACTIVE.
     */
    private void loadLevel2(byte index) {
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
        this.updateFrame(4, 1);
        this.cursorFrame = 4;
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
        itemNames = new String[] {GameUtil.getText(316), GameUtil.getText(317), GameUtil.getText(318)};
        // Text 319 is the promo title, then the lines of the exit screen, split at '|'.
        creditLines = GameUtil.split(GameUtil.getText(319), "|");
        titleText = creditLines[0];
        creditsText = GameUtil.getText(320);
        creditTitle = GameUtil.getText(33);
        creditFooter = GameUtil.getText(34);
    }

    /** The promo page shown at the start when the MIDlet has a promo page. */
    private void drawSplash(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(17561);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        TextRenderer.drawString(graphics, titleText, screenWidth - font.stringWidth(titleText) >> 1, screenHeight >> 2);
        TextRenderer.drawString(graphics, creditsText, screenWidth - font.stringWidth(creditsText) >> 1, screenHeight - TextRenderer.lineHeight() >> 1);
        // left soft key opens promoUrl, right soft key closes the prompt
        TextRenderer.drawString(graphics, creditTitle, 4, screenHeight - TextRenderer.lineHeight() + 1);
        TextRenderer.drawString(graphics, creditFooter, screenWidth - font.stringWidth(creditFooter) - 4, screenHeight - TextRenderer.lineHeight() + 1);
    }
}
