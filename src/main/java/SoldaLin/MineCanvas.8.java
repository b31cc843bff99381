package SoldaLin;

import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import lib.engine.sound.core.player.SoundPlayer;
import lib.engine.sprite.AnimatedSprite;
import lib.engine.ui.GameSettings;
import lib.engine.ui.TextRenderer;
import lib.engine.util.GameUtil;

public final class MineCanvas extends GameCanvas implements Runnable {
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private byte phase = 0;
    private GameThread gameThread;
    private byte busy = 0;
    public static SoundPlayer soundPlayer = null;
    public static final Random random = new Random();
    public static byte ACTIVE = 1;
    private byte alphaSupport = -1;
    public static JAmain midlet = null;
    private static int cellSize = 40;
    private static int cellHeight = 20;
    public static boolean paused2 = false;
    public static byte difficulty;
    public static byte difficultyLevel;
    private byte loadProgress = 0;
    private static int keyState;
    private static String resourcePath;
    public static TextRenderer fontLarge;
    public static TextRenderer fontMedium;
    public static TextRenderer font24;
    public static Font font2;
    public byte blinkState = 0;
    private byte activeSide = 0;
    private int tileIndex;
    private int mineCount;
    private byte lastTurn = -1;
    private byte focusIndex = -1;
    private byte[] boardData = null;
    private static byte startValue;
    private static Image backgroundImage;
    private static GameSettings dialog;
    public static byte gameState;
    private static long messageStart;
    private static String messageText;
    private static byte introFlag;
    private byte gameMode = -1;
    private byte focusItem = 19;
    private int offsetX2 = 0;
    private int offsetY2 = 0;
    private int menuTop = 135;
    private int scrollExtent = 0;
    private int scrollTotal = 0;
    private int labelWidth = 0;
    private int itemHeight = 28;
    private int itemBoxHeight = 19;
    private int padding = 2;
    private int borderWidth = 7;
    private int revealCount = 0;
    private int pressOffset = 0;
    private byte hoverIndex = 0;
    private int contentHeight;
    private int countA = 0;
    private int boxX = 0;
    private int barX = 0;
    private int countC = 0;
    private int barPadding = 0;
    private int barHeight = 0;
    private long lastPressTime = 0L;
    private byte leftHeld = 0;
    private byte cursorActive = 0;
    private byte lastIndex = -1;
    private Image bgImage = null;
    private Image arrowImage = null;
    private Image[] isoImages = null;
    private Image backgroundImage2 = null;
    private Image iconSheet = null;
    private static String[] itemNames;
    public static final int[] palette;
    private Image fadeImage = null;
    private int offsetCol;
    private int itemTop;
    private int itemBottom;
    private byte[][] cellFlags;
    private byte[][][] cellLayers;
    private byte activeLayer = 1;
    private int gridWidth;
    private int gridOffsetX;
    private int gridHeight;
    private int gridOffsetY;
    private static final int[][][][] frameTable;
    private static AnimatedSprite detectorSprite;
    private byte[] itemCounts;
    private byte[] cellBufB;
    private int coins = 0;
    private int bestScore = 0;
    private byte levelIndex2 = 0;
    private byte defaultState = ACTIVE;
    private byte bonusType = 0;
    private long elapsedTime = 0L;
    private int shakeX = 0;
    private int shakeY = 0;
    private int[] bounds = {0, 0};
    private int[] ghostIds;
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
    private byte initialTile = ACTIVE;
    private byte fadeStage = -1;
    private short scrollSpeed = 20;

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
            if (soundPlayer != null && GameSettings.soundMode == 1) {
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

            JAmain.update();
            if (soundPlayer != null && GameSettings.soundMode == 1) {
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
                        cellBufB[i3] = itemCounts[i3];
                    }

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
                TextRenderer font = MineCanvas.font24;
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
                        ++mineCount;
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
        if (backgroundImage == null) {
            backgroundImage = GameUtil.loadImage(resourcePath + "bonus_ico.png");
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

        focusItem = 19;
        offsetX2 = 0;
        lastIndex = -1;
        focusIndex = -1;
        offsetY2 = 0;
        cursorActive = 0;
        leftHeld = levelMode;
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
            byte[] cells = cellBufB;
            byte[] cells1 = cellBufB;
            byte[] cells2 = cellBufB;
            cellBufB[3] = 0;
            cells2[2] = 0;
            cells1[1] = 0;
            cells[0] = 0;
            activeSide = 0;
        } else {
            introFlag = 0;
        }

        lastPressTime = System.currentTimeMillis();
        revealCount = 0;
        pressOffset = 0;
        countA = 0;
        boxX = 0;
        barX = 0;
        countC = 0;
        labelWidth = 0;
        barPadding = 0;
        // Each item takes itemHeight - borderWidth, plus 2 × padding per gap. With the defaults
        // and 3 names that is 3×21 + 4×4 = 79.
        scrollExtent = (itemHeight - borderWidth) * itemNames.length + (padding << 1) * (itemNames.length + 1);
        barHeight = itemBoxHeight + (padding << 1);
        scrollTotal = (itemHeight - borderWidth) * palette.length + (padding << 1) * (palette.length + 1);
        contentHeight = menuTop + barHeight + (padding << 1) + TextRenderer.lineHeight() + 10;
        labelWidth = Math.max(fontMedium.stringWidth(GameUtil.getText(26)), fontMedium.stringWidth(GameUtil.getText(27)));
        labelWidth = Math.max(labelWidth, fontMedium.stringWidth(GameUtil.getText(28)));
        // With padding 2 this adds 22 pixels to the widest label.
        labelWidth += padding * 6 + 10;
        barPadding = (padding << 3) + TextRenderer.lineHeight() * 3;
        // This starts 10 pixels past the right edge, which is 250 at width 240.
        boxX = screenWidth + 10;
        barX = menuTop - barPadding - (padding << 2);
        hoverIndex = 0;
        lastTurn = -1;
        offsetCol = 0;
        itemTop = 68;
        itemBottom = 136;
        bgImage = GameUtil.loadImage(resourcePath + "ps.png");
        arrowImage = GameUtil.loadImage(resourcePath + "anteprime.png");
        isoImages = new Image[5];
        isoImages[0] = GameUtil.loadImage(resourcePath + "iso1.png");
        isoImages[1] = GameUtil.loadImage(resourcePath + "iso2.png");
        isoImages[2] = GameUtil.loadImage(resourcePath + "iso3.png");
        isoImages[3] = GameUtil.loadImage(resourcePath + "iso4.png");
        isoImages[4] = GameUtil.loadImage(resourcePath + "iso5.png");
        loadLevel2((byte) 0);
        detectorSprite.setFrame(frameTable[0][1][0]);
        detectorSprite.tick = 0;
        initialTile = 0;
        iconSheet = GameUtil.loadImage(resourcePath + "ls.png");
        fadeImage = GameUtil.loadImage(resourcePath + "osk.png");
        focusItem = 19;
        JAmain.update();
        gameThread = null;
        phase = 0;
        loadProgress = 0;
        gameState = 2;
        startFadeIn();
        startGame();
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

        if (!z && focusItem == b1) {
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
        int slotX = padding;
        // While focusItem is 22, the slots slide left by i2 - i1.
        if (focusItem == 22) {
            slotX -= i2 - i1;
        }

        int slotY = i + padding + 1;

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
            if (i10 == i7 - 1 && focusItem == b1 && flashPending) {
                drawArrowButton(graphics, slotX, slotY, itemHeight, itemBoxHeight, borderWidth);
                flashPending = false;
            }

            // With the defaults the slot step is 25 pixels, 3 less than the clip width.
            slotX += itemHeight - borderWidth + (padding << 1);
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

}
