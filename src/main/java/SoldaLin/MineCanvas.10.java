package SoldaLin;

import gamelib.core.audio.media.player.SoundPlayer;
import gamelib.core.sprite.Sprite;
import gamelib.core.ui.GameSettings;
import gamelib.core.ui.MessageBox;
import gamelib.core.ui.TextRenderer;
import gamelib.core.util.GameUtil;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MineCanvas extends GameCanvas implements Runnable {
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private GameThread gameThread;
    private byte busy = (byte) 0;
    public static SoundPlayer soundPlayer = null;
    public static final Random random = new Random();
    private static int randomRange = 100;
    // Byte value the state flags are compared against to mean "set"
    public static byte on = 1;
    public static JAmain midlet = null;
    public static boolean paused = false;
    public static byte difficulty;
    private byte dragState = (byte) 0;
    private Vector drawables = new Vector();
    private static int[][] particles;
    public String currentText = "";
    private static int timerticks;
    private static int keyState;
    private static String resourcePath;
    public static TextRenderer fontMedium;
    public static TextRenderer font;
    public static Font font2;
    public byte cursorVisible = (byte) 0;
    private int animTimer = 0;
    private byte activeSide = (byte) 0;
    private int tileIndex;
    private byte drawOverlay = (byte) 0;
    private byte actionState = (byte) 0;
    private byte levelIndex;
    private Vector[] columnLists;
    private Vector inputBuffer;
    private byte levelState;
    private int hintKey = -1;
    private static Image iconsImage;
    private static Image bonusIcons;
    private static final int[] colorTable;
    private static final int[] shopDescKeys;
    private static final int[] shopItemIds;
    public static byte gameState;
    private static String messageText;
    private static byte cursorFrames;
    private static final int[][] cursorFrameMap;
    private static Sprite cursorSprite;
    private static MessageBox dialog2;
    private static String dialogText;
    private byte cursorState = (byte) 0;
    private static byte introFlag;
    public byte[] flagState = new byte[]{(byte) 1, (byte) 1, (byte) 0, (byte) 0};
    private byte gameMode = (byte) -1;
    private byte busyState = (byte) 0;
    private byte altPressed = (byte) 0;
    private long lastPressTime = 0;
    private byte actionPhase = (byte) 0;
    private Image backgroundImage = null;
    public static final int[] palette;
    private static byte cellCountA;
    private static byte careerLevel;
    public static byte difficultyLevel;
    private byte[][] cellFlags;
    private byte[][][] cellLayers;
    private byte activeLayer = (byte) 1;
    private int gridOffsetX;
    private int gridOffsetY;
    private int mineCount = 0;
    private byte[] itemCounts;
    private Vector bonusHistory;
    private byte dialogState = (byte) 0;
    private int coins = 0;
    private byte levelIndex2 = (byte) 0;
    private byte musicOn;
    public static byte musicOn2;
    public byte difficulty3 = (byte) 0;
    public byte[] counters = new byte[]{(byte) 0, (byte) 0, (byte) 0};
    private static byte firstRun;
    private boolean hintShown = false;
    private int[] bounds = new int[]{0, 0};
    private boolean hitMine = false;
    private boolean flagWarned = false;
    private int[] ghostIds;
    private Image barImage;
    private Image clockDigits;
    private int bonusScore = 0;
    private byte cursorIndex = (byte) 0;
    private MessageBox itemMenu = null;
    private byte shopTab = (byte) 1;
    private Image shopBackground = null;
    private Sprite coinCounter = null;
    private int[] coinFrames = new int[]{(byte) 0, (byte) 1, (byte) 1, (byte) 2, (byte) 3, (byte) 1, (byte) 1,
            (byte) 0};
    private int[] coinFramesSpent = new int[]{(byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 1};
    private Image inventoryBar = null;
    private Image panelImageAlt = null;
    private byte hasRetry = (byte) 0;
    private int inventoryX = 0;
    private byte clickCount = (byte) 0;
    private int rainTimer;
    private int[] colorTable2 = new int[screenWidth];
    Image backImage = null;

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
            if (this.shopTab == (byte) 1 && this.cursorIndex == iii && this.cursorVisible == on) {
                graphics.drawRegion(iconsImage, eachWidth * (iii + 4), 0, eachWidth, iconsImage.getHeight(), 0, y, 149 + TextRenderer.lineHeight() - 4, 0);
            } else {
                graphics.drawRegion(iconsImage, eachWidth * iii, 0, eachWidth, iconsImage.getHeight(), 0, y, 149 + TextRenderer.lineHeight() - 4, 0);
            }
            int aaa = fontMedium.measure(new StringBuffer().append("").append(colorTable[iii]).toString());
            // Centres the price within the icon column; y is the column's x position, advanced 57
            // per item.
            aaa = ((eachWidth - 1) - aaa) / 2;
            TextRenderer.drawText(graphics, new StringBuffer().append("").append(colorTable[iii]).append("").toString(), aaa + y, 147);
            y += 57;
        }
        if (this.itemMenu != null) {
            this.itemMenu.drawBox(graphics);
            if (this.cursorState == (byte) 0) {
                TextRenderer.drawText(graphics, GameUtil.getText(shopDescKeys[this.cursorIndex]), (screenWidth - font.measure(GameUtil.getText(shopDescKeys[this.cursorIndex]))) >> 1, 186);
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
            spriteWidth += spriteWidths[iii3] + fontMedium.measure(new StringBuffer().append("").append(this.itemCounts[iii3]).toString());
        }
        int spriteWidth2 = spriteWidth + 10;
        // Centres the total width of icons and counts plus 10, then moves 5 px left.
        int jjj = ((screenWidth - spriteWidth2) >> 1) - 5;
        int kkk = screenHeight - 12;
        for (int iii4 = 0; iii4 < this.itemCounts.length; iii4++) {
            // Each icon sits in a 17 px slot of the source strip; item 0, 12 px wide, starts at
            // (17 - 12) / 2 = 2.
            graphics.drawRegion(bonusIcons, ((spriteWidths[1] - spriteWidths[iii4]) >> 1) + (spriteWidths[1] * iii4), 0, spriteWidths[iii4], bonusIcons.getHeight(), 0, jjj, kkk - 2, 0);
            TextRenderer.drawText(graphics, new StringBuffer().append("").append(this.itemCounts[iii4]).toString(), (spriteWidths[iii4] + jjj) + 1, (kkk - 1) - 5);
            jjj += (3 + fontMedium.measure(new StringBuffer().append("").append(this.itemCounts[iii4]).toString())) + spriteWidths[iii4];
        }
        if (this.coinCounter == null) {
            this.coinCounter = new Sprite(GameUtil.loadImage(new StringBuffer().append(resourcePath).append("coin.png").toString()), 13, 13);
            this.coinCounter.setFrames(this.coinFrames);
            this.coinCounter.setRefPixel(6, 6);
            this.coinCounter.setPosition((screenWidth - 2) - this.coinCounter.getWidth(), 2);
        }
        this.coinCounter.paint(graphics);
        this.coinCounter.nextFrame();
        TextRenderer.drawText(graphics, new StringBuffer().append("").append(this.bonusScore).append("").toString(), ((screenWidth - this.coinCounter.getWidth()) - font.measure(new StringBuffer().append("").append(this.bonusScore).toString())) - 5, 0);
        // The shown score moves toward coins by 5 per frame and is clamped on arrival; from 50 to
        // 37 it shows 45, 40, 37, then the coin animation is reset.
        if (this.bonusScore > this.coins) {
            this.bonusScore -= 5;
            if (this.bonusScore <= this.coins) {
                this.bonusScore = this.coins;
                this.coinCounter.setFrames(this.coinFrames);
            }
        } else if (this.bonusScore < this.coins) {
            this.bonusScore += 5;
            if (this.bonusScore >= this.coins) {
                this.bonusScore = this.coins;
                this.coinCounter.setFrames(this.coinFrames);
            }
        }
        // When drawBox returns false, the pending key is passed to the dialog and the key state
        // and counters are cleared.
        if (dialog2 != null && !dialog2.drawBox(graphics)) {
            dialog2.handleKey(keyState);
            keyState = 0;
            resetCounters();
            timerticks = 0;
        }
        String tmp;
        if (this.busyState == on) {
            if (dialog2 == null) {
                if (this.cursorState == (byte) 0) {
                    GameSettings.drawTopLine(graphics, GameUtil.getText(179));
                    GameSettings.drawBottomLine(graphics, GameUtil.getText(71));
                    return;
                }
                GameSettings.drawTopLine(graphics, GameUtil.getText(33));
                GameSettings.drawBottomLine(graphics, GameUtil.getText(34));
                return;
            }
            // While a dialog is open the softkey bars are filled with spaces as wide as their
            // usual labels, so their size stays the same but no label is shown.
            tmp = "";
            while (fontMedium.measure(tmp) < fontMedium.measure(GameUtil.getText(179))) {
                tmp = new StringBuffer().append(tmp).append(" ").toString();
            }
            GameSettings.drawTopLine(graphics, tmp);
            tmp = "";
            while (fontMedium.measure(tmp) < fontMedium.measure(GameUtil.getText(71))) {
                tmp = new StringBuffer().append(tmp).append(" ").toString();
            }
            GameSettings.drawBottomLine(graphics, tmp);
            return;
        }
        GameSettings.drawTopLine(graphics, GameUtil.getText(82));
        GameSettings.drawBottomLine(graphics, GameUtil.getText(179));
    }

    private void handleInput() {
        int itemType;
        char charAt;
        int cursorPos;
        if (this.busyState == on) {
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
                    resetCounters();
                    timerticks = 0;
                }
                return;
            }
        }
        if (this.dragState == (byte) 0) {
            charAt = '?';
            itemType = 0;
            cursorPos = -1;
            if (this.busyState == on) {
                if (this.cursorState == on) {
                    // The key codes are the GameCanvas key state bits: 2 up, 4 left, 32 right, 64
                    // down, 256 fire, 512 game A, 1024 game B.
                    if (keyState == 1024) {
                        this.cursorState = (byte) 0;
                        if (this.itemMenu != null) {
                            this.itemMenu.close();
                        }
                        this.itemMenu = null;
                        resetCounters();
                        return;
                    } else if (keyState == 512) {
                        resetCounters();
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
                    this.cursorState = on;
                    this.itemMenu = new MessageBox(GameUtil.getText(181), 0, this.shopBackground.getHeight(), screenWidth, (screenHeight - this.shopBackground.getHeight()) - 9, 2, 2, 3, 256, font);
                    resetCounters();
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
                    resetCounters();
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
                if (this.shopTab == (byte) 1 && this.cursorIndex < colorTable.length - 1 && (this.busyState == (byte) 0 || (this.busyState == on && (itemType != 0 || cursorPos != -1)))) {
                    this.cursorIndex = (byte) (this.cursorIndex + 1);
                    this.animTimer = 0;
                    this.cursorVisible = on;
                    if (this.itemMenu != null) {
                        this.itemMenu.close();
                    }
                    this.itemMenu = null;
                    return;
                }
            } else if (keyState == 4 && this.cursorIndex > 0) {
                if (this.busyState == (byte) 0 || (this.busyState == on && (itemType != 0 || cursorPos != -1))) {
                    this.cursorIndex = (byte) (this.cursorIndex - 1);
                    this.animTimer = 0;
                    this.cursorVisible = on;
                    if (this.itemMenu != null) {
                        this.itemMenu.close();
                    }
                    this.itemMenu = null;
                    return;
                }
            } else if (keyState == 256) {
                // A purchase needs enough coins, an expected key in tutorial mode, and for item 2
                // a count below 3.
                if (this.shopTab == (byte) 1 && colorTable[this.cursorIndex] <= this.coins && ((this.busyState == (byte) 0 || (this.busyState == on && cursorPos != -1)) && (this.cursorIndex != (byte) 2 || (this.cursorIndex == (byte) 2 && this.itemCounts[2] < (byte) 3)))) {
                    this.coins -= colorTable[this.cursorIndex];
                    this.itemCounts[this.cursorIndex]++;
                    this.cursorVisible = on;
                    this.animTimer = -10;
                    this.coinCounter.setFrames(this.coinFramesSpent);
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
                    resetGame();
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
                        this.coinCounter.setFrames(this.coinFramesSpent);
                        this.itemCounts[lastbought]--;
                        this.coins += colorTable[lastbought];
                    }
                    return;
                }
                // Leaving the shop in tutorial mode drops the shop images before loading the HUD,
                // so both sets are not held at once.
                if (this.busyState == on && cursorPos != -1) {
                    gameState = (byte) 0;
                    this.shopBackground = null;
                    iconsImage = null;
                    this.panelImageAlt = null;
                    // The coin sprite is pointed at a 1x1 image so it no longer holds the coin
                    // image.
                    Image image = Image.createImage(1, 1);
                    this.coinCounter.setImage(image, 1, 1);
                    this.coinCounter = null;
                    JAmain.refresh();
                    loadHudImages();
                    loadLevel2((byte) 0);
                    if (cursorSprite == null) {
                        Image cursorImage = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("cursore.png").toString());
                        cursorSprite = new Sprite(cursorImage, cursorImage.getWidth() / cursorFrames, cursorImage.getHeight());
                        cursorSprite.setFrames(cursorFrameMap[0]);
                        resetSelector(0);
                    }
                    this.inventoryBar = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("invbar.png").toString());
                    JAmain.refresh();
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
        if (this.drawOverlay == on && this.hasRetry == (byte) 0 && this.inventoryX < 0) {
            this.inventoryX += (-this.inventoryX) / 3;
            this.inventoryX++;
            if (this.inventoryX > 0) {
                this.inventoryX = 0;
            }
        } else if (this.hasRetry == on && this.inventoryX > (-this.inventoryBar.getWidth())) {
            this.inventoryX += ((-this.inventoryBar.getWidth()) - this.inventoryX) / 3;
            this.inventoryX--;
            if (this.inventoryX < (-this.inventoryBar.getWidth())) {
                this.inventoryX = -this.inventoryBar.getWidth();
            }
            if (this.inventoryX == (-this.inventoryBar.getWidth())) {
                this.drawOverlay = (byte) 0;
                this.hasRetry = (byte) 0;
            }
        }
        // In tutorial mode, the bar being fully shown satisfies the 'O' step of the expected
        // input.
        if (this.inventoryX == 0 && this.busyState == on) {
            this.inputBuffer.removeElement(new Character('O'));
        }
        graphics.drawImage(this.inventoryBar, this.inventoryX, 0, 0);
        int xx = this.inventoryX + 2;
        int e = bonusIcons.getWidth() / 8;
        int h = bonusIcons.getHeight();
        for (byte i = (byte) 0; i < (byte) 4; i++) {
            // The icon strip holds eight frames; frame i + 4 is the highlighted version of item i.
            if (this.clickCount == i && this.actionState >= on && this.cursorVisible == on) {
                graphics.drawRegion(bonusIcons, (i + 4) * e, 0, e, h, 0, xx, 1, 0);
            } else {
                graphics.drawRegion(bonusIcons, i * e, 0, e, h, 0, xx, 1, 0);
            }
            xx += e + 1;
            TextRenderer.drawText(graphics, new StringBuffer().append("").append(this.itemCounts[i]).toString(), xx, 0);
            // Every count gets the width of "00", so counts of up to two digits keep the columns
            // fixed.
            xx += fontMedium.measure("00") + 2;
        }
        if (this.actionState >= on && messageText == null && this.cursorState == (byte) 0 && this.altPressed == (byte) 0 && this.actionPhase == (byte) 0 && !this.hintShown) {
            // The text must contain '|'; the parts before and after it are drawn as two centred
            // lines around mid-screen.
            str = GameUtil.getText(128);
            if (font != null) {
                TextRenderer.drawText(graphics, str.substring(0, str.indexOf("|")), (screenWidth - font.measure(str.substring(0, str.indexOf("|")))) >> 1, ((screenHeight - (TextRenderer.lineHeight() * 2)) + 1) >> 1);
                TextRenderer.drawText(graphics, str.substring(str.indexOf("|") + 1), (screenWidth - font.measure(str.substring(str.indexOf("|") + 1))) >> 1, (((screenHeight - (TextRenderer.lineHeight() * 2)) + 1) >> 1) + (TextRenderer.lineHeight() + 1));
                return;
            }
            // Without the bitmap font the system font is used, and its colour flips with
            // cursorVisible to make the hint blink.
            graphics.setFont(font2);
            if (this.cursorVisible == on) {
                graphics.setColor(0);
            } else {
                graphics.setColor(-1);
            }
            graphics.drawString(str.substring(0, str.indexOf("|")), (screenWidth - font2.stringWidth(str.substring(0, str.indexOf("|")))) >> 1, ((screenHeight - (font2.getHeight() * 2)) + 1) >> 1, 0);
            graphics.drawString(str.substring(str.indexOf("|") + 1), (screenWidth - font2.stringWidth(str.substring(str.indexOf("|") + 1))) >> 1, (((screenHeight - (font2.getHeight() * 2)) + 1) >> 1) + (font2.getHeight() + 1), 0);
        }
    }

    /**
     * Images are released before JAmain.refresh so they can be reloaded for the next level.
     */
    private void resetGame() {
        firstRun = on;
        this.lastPressTime = System.currentTimeMillis();
        this.bonusHistory = null;
        this.backgroundImage = null;
        GameSettings.cachedPanel = null;
        this.inventoryBar = null;
        this.barImage = null;
        this.clockDigits = null;
        bonusIcons = null;
        this.shopBackground = null;
        this.coinCounter = null;
        iconsImage = null;
        JAmain.refresh();
        // Only a non-intro run advances levelIndex2; the career level rises at most to 5.
        if (introFlag == (byte) 0) {
            this.levelIndex2 = (byte) (this.levelIndex2 + 1);
            if (careerLevel < (byte) 5) {
                careerLevel = (byte) (careerLevel + 1);
                GameUtil.logEvent("MS_Unlocked");
                // The save record has six comma-separated fields in a fixed order, so any reader
                // depends on this order.
                GameUtil.saveData(new StringBuffer().append("").append(cellCountA).append(",").append(careerLevel).append(",").append(difficulty3).append(",").append(this.counters[0]).append(",").append(this.counters[1]).append(",").append(this.counters[2]).toString());
                GameUtil.flushData();
            }
        } else {
            introFlag = (byte) 0;
        }
        resetCounters();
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
            if (!(this.dialogState != (byte) 0 || this.busy != (byte) 0 || this.hitMine || GameSettings.soundOn != 1 || GameSettings.vibrateOn != 0)) {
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
            if (this.dialogState == (byte) 0 && GameSettings.soundOn == 1 && GameSettings.vibrateOn == 0) {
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
        if (this.levelIndex2 == (byte) 1 && this.musicOn == on) {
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
}
