package SoldaLin;

import SoldaLin.board.LineReader;
import engine.core.gfx.Sprite;
import engine.core.media.audio.player.SoundPlayer;
import engine.core.ui.GameFont;
import engine.core.ui.GameSettings;
import engine.core.ui.MessageBox;
import engine.core.util.GameUtil;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class MineCanvas extends GameCanvas implements Runnable {
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    public static SoundPlayer soundPlayer = null;
    public static final Random random = new Random();
    public static byte ACTIVE = 1;
    private byte alphaSupport = -1;
    public static JAmain midlet = null;
    private static Graphics screenGraphics = null;
    private static boolean running = true;
    private static boolean paused = false;
    private static byte fullRedraw = 0;
    private int currentWidth = -1;
    private int currentHeight = -1;
    public static boolean stateChanged = false;
    public static byte soundEnabled;
    public static byte vibrateEnabled;
    public static byte keyLayout;
    private byte dragState = 0;
    private static int heldKeys;
    private static int pressedKeys;
    private static int lastKeyCode;
    public long keyRepeatTimer = -1L;
    private static String appInfo;
    private static String resourcePath;
    public static GameFont fontNormal;
    public static GameFont fontBold;
    public static GameFont fontHighlight;
    /**
     * currentHeight is still -1 here, and -1 / 2 is 0 in Java, so this starts at 0 until
     * loadMenuBar sets it.
     */
    private int boardCenterY = currentHeight / 2;
    private byte bonusFlags = 0;
    private byte busyState = 0;
    private static Image[] cachedImages;
    private byte altPressed = 0;
    private byte actionPhase = 0;
    private int elapsedSeconds;
    private int startSeconds;
    private byte phase2 = 1;
    private int savedSeconds;
    private byte[] boardData = null;
    private byte[] boardDataExtra = null;
    private LineReader lineReader;
    private static final int[] frameTable;
    private static GameSettings dialog;
    public static byte gameState;
    private static byte savedGameState;
    private static Sprite cursorSprite;
    private static MessageBox landscapeNotice;
    private byte gameMode = -1;
    private byte imageMode = 0;
    private Image bgImage = null;
    private Image tileImage = null;
    private Image[] isoImages = null;
    private Image flagImage = null;
    private Image iconSheet = null;
    public static final int[] palette;
    private static byte unlockedCount;
    private static byte careerProgress;
    private Image fadeBuffer = null;
    private boolean cheatMode;
    private byte[][] board;
    private int boardWidth;
    private int boardHeight;
    private int mineCount = 0;
    private byte cursorFrame = 4;
    private static Sprite detectorSprite;
    private static Sprite bonusSprite2;
    private static byte bannerShown;
    private byte[] minesFound;
    private byte[] flagsPlaced;
    private int coins = 0;
    private int bestScore = 0;
    public byte difficulty = 0;
    private byte gridSize = 0;
    private byte levelIndex = 0;
    private byte defaultState = MineCanvas.ACTIVE;
    boolean inputLocked = false;
    public byte bonusUnlocked = 0;
    public byte[] counters = {0, 0, 0};
    private byte bonusType = 0;
    private long elapsedTime = 0L;
    private static int totalSeconds;
    public static String promoUrl;
    private static boolean exitPromptShown;
    public static boolean promoShown;
    private byte landscape = 0;
    private boolean pendingShow;
    private boolean autoPlay;
    private boolean bonusAvailable;
    private Image alphaTestImage = null;
    private boolean hintShown = false;
    private Image menuBar;
    private Image clockDigits;
    private Image multiplierImage;
    private int digitWidth;
    private int digitHeight;
    private Image overlayImage;
    private Image panelImage = null;
    private Image panelImageAlt = null;
    /**
     * Sized from the static screenWidth at construction, so it has 240 entries unless a size
     * change came first.
     */
    private int[] colorTable = new int[MineCanvas.screenWidth];
    private Image explosionImage = null;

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
        GameFont.resourcePath = MineCanvas.resourcePath;
        try {
            fontBold = fontHighlight = new GameFont(1);
            fontNormal = new GameFont(0);
        } catch (Exception ex) {}
        dialog = null;
        running = true;
        paused = false;
        JAmain.collectGarbage();
        gameState = ACTIVE;
        minesFound = new byte[4];
        flagsPlaced = new byte[4];
        for (int i = 0; i < colorTable.length; i++) {
            // 0x99FFFFFF is white at alpha 0x99 (153 of 255, about 60%).
            colorTable[i] = 0x99FFFFFF;
        }
        GameUtil.openStore("MS_Unlocked");
        String s;
        if ((s = GameUtil.readString()) != null) {
            // MS_Unlocked is one comma-separated line of six bytes: unlockedCount, careerProgress,
            // bonusUnlocked and counters[0..2]. endRound writes it in the same order.
            unlockedCount = Byte.parseByte(GameUtil.split(s, ",")[0]);
            careerProgress = Byte.parseByte(GameUtil.split(s, ",")[1]);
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
        currentWidth = screenWidth = getWidth();
        currentHeight = screenHeight = getHeight();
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
            // Centres a box two lines tall plus 20 px of padding. With a height of 240 and 16 px
            // lines, it is placed at y = (240 - 52) / 2 = 94.
            landscapeNotice = new MessageBox(GameUtil.getText(184), 5, (screenHeight - ((GameFont.getLineHeight() << 1) + 20)) / 2, screenWidth - 10, screenHeight, 10, 10, 10, 2176, fontNormal);
            return;
        }
        landscape = 0;
        if (landscapeNotice != null) {
            landscapeNotice.close();
        }
        landscapeNotice = null;
    }

    private void loadMenuBar() {
        if (menuBar == null) {
            // Modes 0 and 1 use the clock bar. The other modes use the multiplier bar. Screens
            // wider than 240 px get the "v" art.
            if (gameMode <= 1) {
                if (screenWidth <= 240) {
                    menuBar = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("menubar.png").toString());
                } else {
                    menuBar = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("menubarv.png").toString());
                }
                clockDigits = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("clock_num.png").toString());
                // The clock strip holds 11 equal glyphs side by side, so a 110 px strip gives 10
                // px digits.
                digitWidth = clockDigits.getWidth() / 11;
                digitHeight = clockDigits.getHeight();
            } else if (screenWidth <= 240) {
                menuBar = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("mbar.png").toString());
                multiplierImage = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("multip.png").toString());
            } else {
                menuBar = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("mbarv.png").toString());
                multiplierImage = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("multipv.png").toString());
            }
            // With a 320 px screen and a 40 px bar this gives (320 - 40 + 15) / 2 = 147. It only
            // runs while menuBar is null, and releaseBoardImages clears menuBar to force a reload.
            boardCenterY = (screenHeight - menuBar.getHeight() + 15) / 2;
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
        boardWidth = data[1] & 0xff | (data[2] & 0xff) << 8 | (data[3] & 0xff) << 16 | (data[4] & 0xff) << 24;
        boardHeight = data[5] & 0xff | (data[6] & 0xff) << 8 | (data[7] & 0xff) << 16 | (data[8] & 0xff) << 24;
        mineCount = data[9] & 0xff | (data[10] & 0xff) << 8 | (data[11] & 0xff) << 16 | (data[12] & 0xff) << 24;
        gameMode = data[13];
        difficulty = data[14];
        levelIndex = data[15];
        bonusType = data[16];
        startSeconds = savedSeconds = data[17] & 0xff | (data[18] & 0xff) << 8 | (data[19] & 0xff) << 16 | (data[20] & 0xff) << 24;
        totalSeconds = data[21] & 0xff | (data[22] & 0xff) << 8 | (data[23] & 0xff) << 16 | (data[24] & 0xff) << 24;
        gridSize = data[25];
        bonusFlags = data[26];
        boardData = new byte[boardWidth * boardHeight];
        System.arraycopy(data, 27, boardData, 0, boardData.length);
        if (gameMode == 3) {
            // Mode 3 records carry a second block right after the board, and exactly width*height
            // bytes are read from it.
            int offset = 27 + boardData.length;
            boardDataExtra = new byte[boardWidth * boardHeight];
            for (int i = 0; i < boardDataExtra.length; i++) {
                boardDataExtra[i] = data[i + offset];
            }
        }
    }

    private final void saveCareer(byte finished) {
        if (board != null && boardWidth != 0 && boardHeight != 0) {
            byte[] data;
            (data = new byte[boardWidth * boardHeight + 44])[0] = (byte) boardWidth;
            data[1] = (byte) (boardWidth >> 8);
            data[2] = (byte) (boardWidth >> 16);
            data[3] = (byte) (boardWidth >> 24);
            data[4] = (byte) boardHeight;
            data[5] = (byte) (boardHeight >> 8);
            data[6] = (byte) (boardHeight >> 16);
            data[7] = (byte) (boardHeight >> 24);
            data[8] = difficulty;
            data[9] = levelIndex;
            data[10] = bonusType;
            data[11] = (byte) coins;
            data[12] = (byte) (coins >> 8);
            data[13] = (byte) (coins >> 16);
            data[14] = (byte) (coins >> 24);
            data[15] = (byte) bestScore;
            data[16] = (byte) (bestScore >> 8);
            data[17] = (byte) (bestScore >> 16);
            data[18] = (byte) (bestScore >> 24);
            data[19] = minesFound[0];
            data[20] = minesFound[1];
            data[21] = minesFound[2];
            data[22] = minesFound[3];
            data[23] = flagsPlaced[0];
            data[24] = flagsPlaced[1];
            data[25] = flagsPlaced[2];
            data[26] = flagsPlaced[3];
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
                for (int x = 0; x < boardWidth; x++) {
                    for (int y = 0; y < boardHeight; y++) {
                        data[pos++] = board[x][y];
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
        if (gameMode == 3 && lineReader != null) {
            extra = lineReader.toBytes();
        }
        byte[] data;
        if (extra == null) {
            data = new byte[boardWidth * boardHeight + 27];
        } else {
            data = new byte[boardWidth * boardHeight + 27 + extra.length];
        }
        data[0] = defaultState;
        data[1] = (byte) boardWidth;
        data[2] = (byte) (boardWidth >> 8);
        data[3] = (byte) (boardWidth >> 16);
        data[4] = (byte) (boardWidth >> 24);
        data[5] = (byte) boardHeight;
        data[6] = (byte) (boardHeight >> 8);
        data[7] = (byte) (boardHeight >> 16);
        data[8] = (byte) (boardHeight >> 24);
        data[9] = (byte) mineCount;
        data[10] = (byte) (mineCount >> 8);
        data[11] = (byte) (mineCount >> 16);
        data[12] = (byte) (mineCount >> 24);
        data[13] = gameMode;
        data[14] = difficulty;
        data[15] = levelIndex;
        data[16] = bonusType;
        data[17] = (byte) elapsedSeconds;
        data[18] = (byte) (elapsedSeconds >> 8);
        data[19] = (byte) (elapsedSeconds >> 16);
        data[20] = (byte) (elapsedSeconds >> 24);
        data[21] = (byte) totalSeconds;
        data[22] = (byte) (totalSeconds >> 8);
        data[23] = (byte) (totalSeconds >> 16);
        data[24] = (byte) (totalSeconds >> 24);
        data[25] = gridSize;
        data[26] = bonusFlags;
        int pos = 27;
        for (int x = 0; x < boardWidth; x++) {
            for (int y = 0; y < boardHeight; y++) {
                data[pos++] = board[x][y];
            }
        }
        if (extra != null) {
            System.arraycopy(extra, 0, data, 27 + boardWidth * boardHeight, extra.length);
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
            if (soundPlayer != null) {
                SoundPlayer.stopAll();
                soundPlayer.pause();
            }
            // While dragState is 1 or 3 the pause menu is not opened here. pendingShow makes
            // showNotify restart the music instead.
            if (dragState != 1 && dragState != 3) {
                if (gameState == 0) {
                    setPaused(true);
                }
            } else {
                pendingShow = true;
            }
            // The round is saved only when no action, alternate press, dialog or busy phase is in
            // progress. Mode 0 goes to MS_Career, and modes 1 and 3 go to MS_FreePlay.
            if (altPressed == 0 && actionPhase == 0 && gameState == 0 && busyState == 0) {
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
            if (soundPlayer != null && GameSettings.musicSetting == 1 && bannerShown == 0 && actionPhase == 0 && altPressed == 0 && !hintShown && gameState == 0 && gameMode != -1) {
                soundPlayer.playTrack(levelIndex);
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
        heldKeys |= mask;
        pressedKeys |= mask;
        MineCanvas.lastKeyCode = keyCode;
        keyRepeatTimer = 0L;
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
            // is always cleared.
            if (keyCode != 50 && keyCode != 51) {
                if (keyCode != 54 && keyCode != 57) {
                    if (keyCode != 55 && keyCode != 56) {
                        if (keyCode == 49 || keyCode == 52) {
                            mask = 4;
                        }
                    } else {
                        mask = 64;
                    }
                } else {
                    mask = 32;
                }
            } else {
                mask = 2;
            }
        }
        heldKeys &= ~mask;
        lastKeyCode = 0;
        keyRepeatTimer = -1L;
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
        if (gameMode != 0 && imageMode != ACTIVE) {
            tileImage = null;
            flagImage = null;
            if (isoImages != null) {
                for (int i = 0; i < isoImages.length; i++) {
                    isoImages[i] = null;
                }
            }
            isoImages = null;
            iconSheet = null;
        }
        cursorSprite = null;
        menuBar = null;
        panelImage = null;
        panelImageAlt = null;
        multiplierImage = null;
        clockDigits = null;
        bgImage = null;
        fadeBuffer = null;
        JAmain.collectGarbage();
    }

    private void releaseCaches() {
        overlayImage = null;
        explosionImage = null;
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
                dialog.showMenu("int.png", null, levelIndex, bonusType, tickTimer(3));
            } else {
                dialog.showMenu("int.png", null, -1, -1, 0);
            }
        } else if (gameMode == 0) {
            if (levelIndex == 4 && actionPhase == ACTIVE) {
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
                GameUtil.writeString(new StringBuffer().append("").append(unlockedCount).append(",").append(careerProgress).append(",").append(bonusUnlocked)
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
        return soundEnabled = soundEnabled == ACTIVE ? (byte) 0 : ACTIVE;
    }

    public static byte toggleVibrate() {
        return vibrateEnabled = vibrateEnabled == ACTIVE ? (byte) 0 : ACTIVE;
    }

    public final void setPaused(boolean pause) {
        if (pause && !paused && running && gameState != 1) {
            if (soundPlayer != null && GameSettings.musicSetting == 1) {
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
            if (soundPlayer != null && GameSettings.musicSetting == 1 && bannerShown == 0 && actionPhase == 0 && altPressed == 0 && !hintShown && gameState == 0 && gameMode != -1) {
                soundPlayer.playTrack(levelIndex);
            }
            if (bannerShown == 0) {
                tickTimer(2);
            }
            // A pending bonus starts autoplay only on resume, restarting the timer with
            // tickTimer(0).
            if (!autoPlay && bonusAvailable) {
                autoPlay = true;
                phase2 = 1;
                tickTimer(0);
            }
            fullRedraw = ACTIVE;
            startFadeOut();
            startFadeIn();
        }
        // Keys are cleared on every call so a key held across the pause does not act afterwards.
        clearKeys();
    }
}
