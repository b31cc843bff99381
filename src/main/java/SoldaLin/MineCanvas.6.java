package SoldaLin;

import game.lib.media.sound.player.SoundPlayer;
import game.lib.sprite.Sprite;
import game.lib.ui.GameSettings;
import game.lib.ui.MessageBox;
import game.lib.ui.TextRenderer;
import game.lib.util.GameUtil;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MineCanvas extends GameCanvas implements Runnable {

    private static int screenWidth = 240;

    private static int screenHeight = 320;
    public static Thread gameThread2;
    private byte phase = 0;
    private GameThread gameThread;
    private byte busy = 0;
    public static SoundPlayer soundPlayer = null;
    public static final Random random = new Random();
    public static byte ACTIVE = 1;
    public static JAmain midlet = null;

    private static Graphics screenGraphics = null;
    private static boolean paused = false;
    private static byte flag = 0;
    private static int offsetX;
    private static int offsetY;
    private int canvasWidth = -1;
    private int canvasHeight = -1;
    private int messageDuration = 1500;
    public static boolean paused2 = false;
    public static byte difficulty;
    public static byte difficultyLevel;
    public static byte musicOn2;
    private int[][] fadeBuffer;
    private byte dragState = 0;
    private byte countdown = 0;
    private Vector drawables = new Vector();
    public String currentText = "";
    private byte loadProgress = 0;
    private static int animFrame2;
    private static int lastKeyCode;

    private static int keyState;
    public long keyHoldStart = -1L;
    private static String resourcePath;
    public static TextRenderer fontLarge;
    public static TextRenderer fontMedium;
    public static TextRenderer font;
    private TextRenderer altFont = null;
    public static Font font2;
    public byte blinkState = 0;

    private int animTimer = 0;

    private int tileIndex;
    private byte actionState = 0;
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
    private byte altPressed = 0;
    private byte actionPhase = 0;
    private byte lastTurn = -1;
    private byte focusIndex = -1;
    private int[] cursorPos2 = new int[2];

    private static Image backgroundImage;
    private byte bonusActive = 0;
    private static GameSettings dialog;
    public static byte gameState;
    private static int textX;
    private static int textX2;
    private static int textAlign;
    private static long messageStart;
    private static String messageText;
    private static MessageBox dialog2;
    private static String dialogText;
    private byte gameMode = -1;
    private byte focusItem = 19;
    private int offsetX2 = 0;
    private int menuTop = 135;
    private int scrollTotal = 0;
    private int labelWidth = 0;
    private int itemHeight = 28;
    private int itemBoxHeight = 19;
    private int padding = 2;
    private int borderWidth = 7;
    private int pressOffset = 0;
    private byte hoverIndex = 0;
    private int contentHeight;
    private int boxX = 0;
    private int barX = 0;
    private int barPadding = 0;
    private int barHeight = 0;
    private long lastPressTime = 0L;
    private byte leftHeld = 0;
    private byte cursorActive = 0;
    private byte lastIndex = -1;
    public static final int[] palette;
    private static byte cellCountA;
    private static byte careerLevel;
    private int lastLevelId = 50001;
    private byte[][] cellFlags;
    private byte[][][] cellLayers;
    private byte activeLayer = 1;
    private int boardWidth;
    private int boardHeight;
    private int gridWidth;
    private int gridOffsetX;
    private int gridHeight;
    private int gridOffsetY;
    private byte cursorFrame = 4;
    private static final int[][][][] frameTable;
    private static Sprite detectorSprite;
    private static byte bannerShown;
    private byte dialogState = 0;
    private int coins = 0;
    public byte difficulty2 = 0;
    private int countdown2 = -1;
    private byte defaultState = ACTIVE;
    public byte[] counters = {0, 0, 0};
    private byte bonusType = 0;
    private static byte resetFlag;
    public static String titleText;
    public static String creditsText;
    private static String[] creditLines;
    private static String creditTitle;
    private static String creditFooter;
    private static Image logoImage;
    private static boolean exitPending;
    public static boolean confirmExit;
    private byte animState = 0;

    private static byte firstRun;
    private int frameCount;
    private int lastFrameCount;
    private int[] bounds = {0, 0};
    private int cursorX = -1;
    private int cursorY = -1;
    private int[] ghostIds;
    private byte initialTile = ACTIVE;
    Image backImage = null;

    /**
     * Advances the whole game by one frame and draws it. Every drawing branch calls super.paint
     * before returning.
     */
    public final void paint(Graphics graphics) {
        if (exitPending) {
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
        if (confirmExit) {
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
        if (animState == ACTIVE) {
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
                        GameUtil.openRecord("MS_Settings");
                        // The record is the fields concatenated with empty separators, in this
                        // order: difficulty, difficultyLevel, sound level, flagState[0..3],
                        // musicOn2.
                        GameUtil.writeRecord(new StringBuffer().append("").append(difficulty).append("")
                                .append(difficultyLevel).append("").append(dialog.soundLevel).append("")
                                .append(flagState[0]).append("").append(flagState[1]).append("").append(flagState[2])
                                .append("").append(flagState[3]).append("").append(musicOn2).toString());
                        GameUtil.closeRecord();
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
                            if (backgroundImage != null) {
                                backgroundImage = null;
                            }
                            endRound();
                            releaseCaches();
                            return;
                        }
                    }
                    // After advancing, levelState is 0, so the next step list runs in this same
                    // frame.
                    resetGame();
                    lastKeyCode = 0;
                    animFrame2 = 0;
                    levelState = 0;
                    levelIndex++;
                }
                if (levelState == 0) {
                    // Each step is a token. A token longer than one character is parsed as a
                    // string id and shown as a dialog; a non-numeric one throws
                    // NumberFormatException. Single letters read their arguments from the
                    // following tokens. Unknown letters are ignored.
                    Vector steps = columnLists[levelIndex];
                    for (int step = 0; step < steps.size(); step++) {
                        String command = (String) steps.elementAt(step);
                        if (command.length() > 1) {
                            dialogText = GameUtil.getString(Integer.parseInt(command));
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
            if (dragState == 2 || dragState == 4) {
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
                    drawLoadingBar(screenGraphics, screenHeight - TextRenderer.getHeight() - 2);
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
                    barY = screenHeight - TextRenderer.getHeight() >> 1;
                } else {
                    barY = screenHeight - TextRenderer.getHeight() - 2;
                }
                int lineHeight = TextRenderer.getHeight();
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
                TextRenderer.drawString(screenGraphics, currentText, screenWidth - font.width(currentText) >> 1, barY);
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
                if (dragState != 0) {
                    drawFade(screenGraphics);
                }
                lastKeyCode = 0;
                super.paint(graphics);
                dialog.update(animFrame2);
                return;
            }

            keyState = takeKeyBits();

            // start menu
            if (gameState == 2) {
                paintScreen(screenGraphics);
                if (dragState != 0) {
                    drawFade(screenGraphics);
                }
                super.paint(graphics);
                if (hoverIndex == ACTIVE && dragState == 0) {
                    // In mode 2 a single level is counted as two, so the second pick has somewhere
                    // to go.
                    int levelCount = cellCountA;
                    if (gameMode == 2 && levelCount == 1) {
                        levelCount++;
                    }
                    // Key checks in the menu use ==, so a press only matches when no other bit is
                    // set in keyState. This key backs out one focus level: 21 goes to 20, and 20
                    // goes back to 19 with the selection reset. From 19 or 22 it returns to the
                    // settings screen.
                    if (leftHeld == 0 && keyState == 1024) {
                        if (focusItem != 19 && focusItem != 22) {
                            if (focusItem == 20) {
                                scrollTotal = -20;
                                pressOffset = 0;
                                focusIndex = -1;
                                cursorActive = 0;
                                lastIndex = -1;
                                difficulty2 = -1;
                                focusItem = 19;
                            } else if (focusItem == 21) {
                                labelWidth = 0;
                                focusItem = 20;
                            }
                            hoverIndex = 0;
                        } else {
                            dialog.showImage("int.png", null, -1, -1, 0);
                            if (gameMode == 0) {
                                dialog.showImage(resourcePath, null, 4, 3);
                            } else if (gameMode != 1 && gameMode != 3) {
                                dialog.showImage(resourcePath, null, 3, 0);
                            } else {
                                dialog.showImage(resourcePath, null, 5, 3);
                            }
                            gameMode = -1;
                            gameState = 1;
                        }
                        resetGame();
                        return;
                    }
                    switch (focusItem) {
                        case 19:
                            if (leftHeld == 0) {
                                if (keyState == 32 && cursorActive == 0 && lastTurn < levelCount - 1) {
                                    lastTurn++;
                                    loadLevel2(lastTurn);
                                    detectorSprite.setFrame(frameTable[lastTurn][1][0]);
                                    detectorSprite.frameIndex = 0;
                                    initialTile = 0;
                                    return;
                                }
                                if (keyState == 4 && cursorActive == 0 && lastTurn > 0) {
                                    lastTurn--;
                                    loadLevel2(lastTurn);
                                    detectorSprite.setFrame(frameTable[lastTurn][1][0]);
                                    detectorSprite.frameIndex = 0;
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
                                    buttonX = padding + lastTurn * (itemHeight - borderWidth + (padding << 1));
                                } else {
                                    buttonX = padding + lastIndex * (itemHeight - borderWidth + (padding << 1));
                                }
                                int buttonY = menuTop + padding + 1;
                                if (gameMode == 0) {
                                    buttonY = screenHeight - barHeight - 30 + padding + 1;
                                }
                                drawArrowButton(screenGraphics, buttonX + offsetX, buttonY + offsetY, itemHeight, itemBoxHeight, borderWidth);
                                if (gameMode == 0) {
                                    startFadeOut();
                                    firstRun = ACTIVE;
                                    cursorActive = ACTIVE;
                                    hoverIndex = 0;
                                    difficulty2 = lastTurn;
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
                                focusItem = 20;
                                return;
                            }
                            lastTurn = difficulty2;
                            hoverIndex = 0;
                            focusItem = 20;
                            return;
                        case 20: {
                            if (gameMode == 0) {
                                offsetX2 = bonusType;
                                hoverIndex = 0;
                                lastPressTime = System.currentTimeMillis();
                                focusItem = 21;
                                return;
                            }
                            if (keyState == 32 && focusIndex < careerLevel - 1) {
                                focusIndex++;
                                return;
                            }
                            if (keyState == 4 && focusIndex > 0) {
                                focusIndex--;
                                return;
                            }
                            if (keyState != 256 && keyState != 512) {
                                break;
                            }
                            int buttonX = padding + focusIndex * (itemHeight - borderWidth + (padding << 1));
                            int buttonY = contentHeight + padding + 1;
                            drawArrowButton(screenGraphics, buttonX + offsetX, buttonY + offsetY, itemHeight, itemBoxHeight, borderWidth);
                            hoverIndex = 0;
                            focusItem = 21;
                            return;
                        }
                        case 21: {
                            if (gameMode == 0) {
                                // Mode 0 has no choice at this step. It advances by itself 4000 ms
                                // after lastPressTime was set on entering focus 21.
                                if (System.currentTimeMillis() - lastPressTime >= 4000L) {
                                    focusItem = 22;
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
                            screenGraphics.fillRoundRect(boxX, barX, screenWidth, barPadding, 4, 4);
                            int arrowX = boxX + padding;
                            int arrowY = barX + (padding << 1);
                            // An odd text height moves the marker down one pixel so it stays
                            // vertically centred on the row.
                            if (TextRenderer.getHeight() % 2 != 0) {
                                arrowY++;
                            }
                            // Each row is padding + text height tall, so row 2 with padding 2 and
                            // h = 16 is 36 pixels below row 0.
                            int lineY = arrowY + offsetX2 * (padding + TextRenderer.getHeight());
                            screenGraphics.fillTriangle(arrowX, lineY + padding, arrowX + (padding << 1) + 1,
                                    lineY + TextRenderer.getHeight() / 2, arrowX,
                                    lineY + TextRenderer.getHeight() - padding);
                            focusItem = 22;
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
                if (dragState == 1) {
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
                String text = GameUtil.getString(181);
                int textY = screenHeight - TextRenderer.getHeight() >> 1;
                TextRenderer.drawString(screenGraphics, text, screenWidth - font.width(text) >> 1, textY);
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
                    if (dragState != 0) {
                        // This keeps countdown below the last fade index while the box is open.
                        if (countdown == fadeBuffer.length - 1) {
                            countdown--;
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
                lastKeyCode = 0;
                animFrame2 = 0;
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
                    boxHeight = 4 * (TextRenderer.getHeight() + 3);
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
                                // textX is passed as the y coordinate and textX2 as the x
                                // coordinate.
                                screenGraphics.drawString(messageText, textX2, textX, 0);
                            } else {
                                screenGraphics.setFont(font2);
                                if (blinkState == ACTIVE) {
                                    screenGraphics.setColor(0);
                                } else {
                                    screenGraphics.setColor(-1);
                                }
                                screenGraphics.drawString(messageText, textX2, textX, 0);
                            }
                        } else if (altFont != null) {
                            // Only the first "|" splits the message. The two lines are centred
                            // horizontally and placed around textX vertically.
                            int top = textX - (TextRenderer.getHeight() >> 1);
                            String first = messageText.substring(0, messageText.indexOf("|"));
                            TextRenderer.drawString(screenGraphics, first, screenWidth - altFont.width(first) >> 1, top);
                            String second = messageText.substring(messageText.indexOf("|") + 1);
                            TextRenderer.drawString(screenGraphics, second, screenWidth - altFont.width(second) >> 1,
                                    top + TextRenderer.getHeight());
                        } else {
                            int top = textX - (font2.getHeight() >> 1);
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
                            textX += textAlign;
                        } else if (lastLevelId == 50002 && (textX2 += textAlign) < messageDuration) {
                            messageText = null;
                        }
                    }
                } else {
                    messageText = null;
                }
            }

            if (dragState == 1 || dragState == 3) {
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                if (countdown2 != -1 && fadeBuffer != null) {
                    // While the countdown runs, the fade step is held at fadeBuffer.length - 2
                    // every frame.
                    countdown = (byte) (fadeBuffer.length - 2);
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
                                    screenWidth - digitFont.width(new StringBuffer().append("").append(countdown2).toString()) >> 1,
                                    screenHeight - TextRenderer.getHeight() >> 1);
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
                        TextRenderer.drawString(screenGraphics, GameUtil.getString(165),
                                screenWidth - goFont.width(GameUtil.getString(165)) >> 1, screenHeight - TextRenderer.getHeight() >> 1);
                    }
                }
            }

            // Pausing is only taken when no fade, script, banner, action or dialog is in progress.
            if ((keyState & 0x400) != 0 && dragState == 0 && busyState == 0 && bannerShown == 0 && actionState == 0 && dialogState == 0) {
                setPaused(true);
            }
            super.paint(graphics);
        }
    }

}
