package SoldaLin;

import SoldaLin.logic.LineReader;
import engine.core.graphics.Sprite;
import engine.core.media.audio.player.SoundPlayer;
import engine.core.ui.GameSettings;
import engine.core.ui.MessageBox;
import engine.core.ui.TextRenderer;
import engine.core.util.GameUtil;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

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
    private byte busy = 0;
    /**
     * Sound Player
     */
    public static SoundPlayer soundPlayer = null;
    /**
     * Random object
     */
    public static final Random random = new Random();
    private static int counterLimit = 100;
    public static byte ACTIVE = 1;
    private byte pendingState = -1;
    /**
     * Main Application
     */
    public static JAmain midlet = null;
    /**
     * Computed once when the canvas is built.
     */
    private int cellOffset = cellWidth - cellHeight;
    public static boolean paused2 = false;
    public static byte difficulty;
    public static byte difficultyLevel;
    public static byte musicOn2;
    private byte overlayState = 0;
    private Vector drawables = new Vector();
    private static int keyStates;
    private static int lastKeyPressed;
    private static int pressedKeyStates;
    /**
     * Time of the last cursor step
     */
    public long keyHoldStart = -1L;
    /**
     * Milliseconds between cursor steps while a direction is held.
     */
    private int moveDelay = 250;
    public static TextRenderer fontMedium;
    public static TextRenderer font;
    public byte blinkState = 0;
    private int blinkTimer = 0;
    private byte currentPlayer = 0;
    private int themeIndex;
    private byte toolbarShown = 0;
    private byte selectedItem = 0;
    private byte tutorialStep;
    private Vector[] tutorialPages;
    private Vector[] tutorialActions;
    private Vector expectedKeys;
    private byte tutorialMode;
    private int tutorialMessageId = -1;
    private byte exitPrompt = 0;
    public byte[] mode = {1, 1, 0, 0};
    private byte tutorialActive = 0;
    private Image bannerImage = null;
    private byte explosionState = 0;
    private byte transitionState = 0;
    private int revealedCount;
    private int elapsedSeconds;
    private int savedSeconds;
    private long timerStart;
    private long pauseStart;
    private byte timerState = 1;
    private int frozenSeconds;
    /**
     * Column and row in board coordinates; subtract columnOffset and rowOffset to index cells.
     */
    private int[] cursorPos = new int[2];
    private byte firstInputHandled = 0;
    private byte computerMoved = 0;
    private byte turnState = 0;
    private LineReader computerPlayer;
    private static Image backgroundImage;
    private byte gameOver = 0;
    private static GameSettings settings;
    private static Sprite buttonSprite;
    private static MessageBox messageBox;
    private static String dialogText;
    private byte gameMode = -1;
    private boolean revealAll = false;
    private boolean cheatsEnabled;
    /**
     * Cell bits: low nibble is the neighbouring mine count, 16 a mine, 32 a flag counted in
     * flagCounts[0], 64 a flag counted in flagCounts[1] when gameMode is above 1, and 128 opened.
     */
    private byte[][] cells;
    /**
     * Indexed [layer][column][row] in board coordinates. Overlay entries of -1 draw nothing.
     */
    private byte[][][] tileLayers;
    private byte overlayLayer = 1;
    private int boardColumns;
    private int boardRows;
    private int columns;
    private int columnOffset;
    private int rows;
    private int rowOffset;
    private int mineCount = 0;
    private int bonusThreshold = 0;
    private byte cursorMode = 4;
    private static final int[] frameFlags;
    private static Sprite cursorSprite;
    private byte cursorIdle = 0;
    private int pendingAnimations = 0;
    private static byte menuLock;
    private int turnPlayer = 0;
    private byte[] itemCounts;
    private byte bombSelected = 0;
    private int coins = 0;
    private byte isometricView = ACTIVE;
    public byte[] counters = {0, 0, 0};
    private byte startOption = 0;
    private static int[] frameSequence;
    private static boolean[] frameToggles;
    public static String titleText;
    public static String creditsText;
    public static boolean confirmExit;
    private int scrollColumn;
    private int scrollRow;
    private int scrollX = 0;
    private int scrollY = 0;
    private int halfTileWidth = tileWidth / 2;
    private int halfCellHeight = cellHeight / 2;
    private boolean timerStarted;
    private byte chordHandled = 0;
    private boolean inputHandled;
    private boolean itemLock = false;
    /**
     * Flags placed, indexed by player.
     */
    private int[] flagCounts = {0, 0};
    private int lastRevealColumn = -1;
    private int lastRevealRow = -1;
    /**
     * Cells opened by one action, compared with bonusThreshold.
     */
    private int revealedInMove = 0;
    private boolean bigReveal = false;
    private byte hintShown = 0;
    private int[] themeOffsets;
    private Image barImage;
    private byte toolbarCollapsed = 0;
    private byte itemSlot = 0;
    Image buffer = null;
    private short tileSize = 20;
    private byte scrollMargin = 3;

    /**
     * Handles the player's input during a turn
     */
    private void handleTurn() {
        inputHandled = true;
        if (cells == null || cursorSprite == null && isometricView == ACTIVE || gameOver == ACTIVE || isFading()) {
            return;
        }
        // The first input after the game starts is swallowed so the key that started it does not
        // act on the board.
        if (firstInputHandled == 0) {
            firstInputHandled = ACTIVE;
            resetGame();
            return;
        }
        if (cursorMode == 0 && isometricView == ACTIVE) {
            if (pressedKeyStates == 256) {
                turnState = ACTIVE;
                resetGame();
                keyStates = 0;
                pressedKeyStates = 0;
            }
            return;
        }
        turnState = difficulty;
        if (gameMode == 3 && currentPlayer == 1) {
            // computer player's turn
            if (explosionState != ACTIVE && transitionState != ACTIVE) {
                if (cursorMode == 0 && pressedKeyStates == 256) {
                    turnState = ACTIVE;
                    resetGame();
                    keyStates = 0;
                    pressedKeyStates = 0;
                }
                if (computerMoved == 0) {
                    // Passes the mines not yet covered by either player's flags, e.g. 10 mines
                    // with 3 and 2 flags gives 5.
                    boolean placeFlag = computerPlayer.chooseMove(mineCount - (flagCounts[0] + flagCounts[1]));
                    boolean moved = handleCell(computerPlayer.x + columnOffset, computerPlayer.y + rowOffset, placeFlag);
                    cursorPos[0] = computerPlayer.x + columnOffset;
                    cursorPos[1] = computerPlayer.y + rowOffset;
                    if (moved && isometricView == ACTIVE) {
                        cursorSprite.setAnimating(true);
                        // computerMoved stays set until a human turn clears it below.
                        computerMoved = ACTIVE;
                    }
                }
            }
            return;
        }
        computerMoved = 0;
        // The first real key press with no animation pending starts the clock. timerState 1 makes
        // updatePlayBonus(0) count from now.
        if (pressedKeyStates != 0 && pendingAnimations == 0) {
            if (!timerStarted) {
                timerState = 1;
                timerStarted = true;
            }
            updatePlayBonus(0);
        }
        // Plain single-player play reaches the chord code for a covered cell, or for an opened
        // cell with a mine count above zero.
        if (selectedItem == 0 && gameMode <= 1 && (!hasFlag(cells[cursorPos[0] - columnOffset][cursorPos[1] - rowOffset], 128)
                || hasFlag(cells[cursorPos[0] - columnOffset][cursorPos[1] - rowOffset], 128)
                && (cells[cursorPos[0] - columnOffset][cursorPos[1] - rowOffset] & 0xf) > 0)) {
            // chordHandled makes one '#' press chord once; it is cleared when a different key
            // arrives.
            if (lastKeyPressed == 35 && chordHandled == 0) {
                // '#' key: chord, opens the neighbours once the flags around the cell match its number
                int flagged = 0;
                for (int x = cursorPos[0] - columnOffset - 1; x <= cursorPos[0] - columnOffset + 1; x++) {
                    for (int y = cursorPos[1] - rowOffset - 1; y <= cursorPos[1] - rowOffset + 1; y++) {
                        if (x >= 0 && x < cells.length && y >= 0 && y < cells[0].length && hasFlag(cells[x][y], 32)) {
                            flagged++;
                        }
                    }
                }
                byte chord = 0;
                // Chords only when the flags around the cell equal its number. A count of zero
                // never chords.
                if (flagged == (cells[cursorPos[0] - columnOffset][cursorPos[1] - rowOffset] & 0xf) && flagged != 0) {
                    chord = ACTIVE;
                }
                bigReveal = false;
                busy = ACTIVE;
                byte opened = 0;
                for (int x = cursorPos[0] - columnOffset - 1; x <= cursorPos[0] - columnOffset + 1; x++) {
                    for (int y = cursorPos[1] - rowOffset - 1; y <= cursorPos[1] - rowOffset + 1; y++) {
                        byte cell;
                        // Only covered cells without either player's flag are opened.
                        if (x >= 0 && x < cells.length && y >= 0 && y < cells[0].length && !hasFlag(cell = cells[x][y], 128)
                                && !hasFlag(cell, 32) && !hasFlag(cell, 64) && chord == ACTIVE) {
                            opened = ACTIVE;
                            revealedInMove = 0;
                            // handleCellAction takes board coordinates, revealCell takes cells
                            // coordinates.
                            handleCellAction(x + columnOffset, y + rowOffset, false, 0);
                            lastRevealColumn = cursorPos[0] - columnOffset;
                            lastRevealRow = cursorPos[1] - rowOffset;
                            // The bonus fires if any single neighbour set off a cascade of at
                            // least bonusThreshold cells.
                            bigReveal |= revealedInMove >= bonusThreshold;
                            revealCell(x, y);
                        }
                    }
                }
                busy = 0;
                // The plain open sound is skipped when the bonus sound plays instead.
                if (opened == ACTIVE && GameSettings.soundOn == 1 && GameSettings.silent == 0 && !bigReveal) {
                    soundPlayer.play(1);
                }
                if (bigReveal) {
                    if (GameSettings.soundOn == 1 && GameSettings.silent == 0) {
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
                if (tutorialActive == ACTIVE) {
                    //Remove # from the sequence
                    expectedKeys.removeElement(new Character('#'));
                }
                chordHandled = 0;
                return;
            }
        }
        if (pressedKeyStates == 512 && cursorMode == 4 && explosionState == 0 && transitionState == 0
                && pendingAnimations == 0 && turnPlayer == currentPlayer) {
            // game A: flag the cell or use the selected item
            if (selectedItem == 0 && handleCell(cursorPos[0], cursorPos[1], true) && isometricView == ACTIVE) {
                cursorSprite.setAnimating(true);
            } else if (selectedItem >= ACTIVE) {
                useSelectedItem();
            }
        } else if (pressedKeyStates == 256 && (gameMode <= 1 && cursorMode != 3 && cursorMode != 1
                || gameMode > 1 && cursorMode == 4 && turnPlayer == currentPlayer) && explosionState == 0
                && transitionState == 0 && pendingAnimations == 0) {
            // fire: open the cell, use the selected item or set off the bomb
            if (selectedItem == 0 && bombSelected == 0 && handleCell(cursorPos[0], cursorPos[1], false) && isometricView == ACTIVE) {
                cursorSprite.setAnimating(true);
            } else if (selectedItem >= ACTIVE) {
                useSelectedItem();
            } else if (bombSelected == ACTIVE) {
                busy = ACTIVE;
                if (GameSettings.soundOn == 1 && GameSettings.silent == 0) {
                    soundPlayer.play(3);
                }
                // The bomb uses up one of itemCounts[2].
                itemCounts[2]--;
                lastRevealColumn = cursorPos[0] - columnOffset;
                lastRevealRow = cursorPos[1] - rowOffset;
                bigReveal = false;
                for (int x = cursorPos[0] - columnOffset - 1; x <= cursorPos[0] - columnOffset + 1; x++) {
                    for (int y = cursorPos[1] - rowOffset - 1; y <= cursorPos[1] - rowOffset + 1; y++) {
                        // Keeps only cells whose distance from the cursor, as returned by
                        // GameUtil.sqrt, is at most 1, within columns and rows.
                        if (x >= 0 && x < columns && y >= 0 && y < rows && GameUtil.sqrt((x + columnOffset - cursorPos[0])
                                * (x + columnOffset - cursorPos[0]) + (y + rowOffset - cursorPos[1]) * (y + rowOffset - cursorPos[1])) <= 1) {
                            // A mine under the bomb is flagged rather than opened.
                            if (hasFlag(cells[x][y], 16)) {
                                flagCell(x + columnOffset, y + rowOffset);
                            } else {
                                revealedInMove = 0;
                                handleCellAction(x + columnOffset, y + rowOffset, false, 0);
                                revealCell(x, y);
                                // The bonus is only counted in game mode 0 here, so the check
                                // below needs no mode test.
                                bigReveal |= gameMode == 0 && revealedInMove >= bonusThreshold;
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
                bombSelected = 0;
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
                    blinkTimer = 0;
                }
                resetGame();
                // Clearing the key state keeps this press from also reaching the cheat keys below.
                keyStates = 0;
                lastKeyPressed = 0;
            } else {
                if (isometricView == ACTIVE) {
                    cursorSprite.setAnimating(cursorMode != 4 && cursorMode != 2);
                }
                long moveTime = System.currentTimeMillis();
                // Holding a direction steps at most once per moveDelay (250 ms). keyHoldStart
                // starts at -1, so the first step is immediate.
                if (cursorPos[0] > columnOffset && moveTime - keyHoldStart >= moveDelay) {
                    cursorPos[0]--;
                    keyHoldStart = moveTime;
                    if (isometricView == ACTIVE) {
                        // In isometric view one column moves the view half a tile across and half
                        // a cell down or up together.
                        scrollX -= halfTileWidth;
                        scrollY -= halfCellHeight;
                        scrollColumn--;
                    } else if (screenWidth < tileSize * (boardRows - 12) && cursorPos[0] >= scrollMargin + columnOffset
                            && cursorPos[0] < columns + columnOffset - scrollMargin - 1) {
                        scrollColumn--;
                        scrollX -= tileSize;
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
                    blinkTimer = 0;
                }
                resetGame();
                keyStates = 0;
                lastKeyPressed = 0;
            } else {
                if (isometricView == ACTIVE) {
                    cursorSprite.setAnimating(cursorMode != 4 && cursorMode != 2);
                }
                long moveTime = System.currentTimeMillis();
                if (cursorPos[0] < columnOffset + columns - 1 && moveTime - keyHoldStart >= moveDelay) {
                    cursorPos[0]++;
                    keyHoldStart = moveTime;
                    if (isometricView == ACTIVE) {
                        scrollX += halfTileWidth;
                        scrollY += halfCellHeight;
                        scrollColumn++;
                    } else if (screenWidth < tileSize * (boardColumns - 12) && cursorPos[0] >= scrollMargin + columnOffset + 1
                            && cursorPos[0] < columns + columnOffset - scrollMargin) {
                        scrollColumn++;
                        scrollX += tileSize;
                    }
                }
            }
        } else if ((keyStates & 2) != 0) {
            //If up is pressed
            if (selectedItem == 0) {
                if (isometricView == ACTIVE) {
                    cursorSprite.setAnimating(cursorMode != 4 && cursorMode != 2);
                }
                long moveTime = System.currentTimeMillis();
                if (cursorPos[1] > rowOffset && moveTime - keyHoldStart >= moveDelay) {
                    cursorPos[1]--;
                    keyHoldStart = moveTime;
                    if (isometricView == ACTIVE) {
                        scrollX += halfTileWidth;
                        scrollY -= halfCellHeight;
                        scrollRow--;
                    } else if (barImage != null && screenHeight - barImage.getHeight() < tileSize * (boardRows - 12)
                            && cursorPos[1] >= scrollMargin + rowOffset && cursorPos[1] < rows + rowOffset - scrollMargin - 1) {
                        scrollY -= tileSize;
                        scrollRow--;
                    }
                }
            }
        } else if ((keyStates & 0x40) != 0) {
            //If down is pressed
            if (selectedItem == 0) {
                if (isometricView == ACTIVE) {
                    cursorSprite.setAnimating(cursorMode != 4 && cursorMode != 2);
                }
                long moveTime = System.currentTimeMillis();
                if (cursorPos[1] < rowOffset + rows - 1 && moveTime - keyHoldStart >= moveDelay) {
                    cursorPos[1]++;
                    keyHoldStart = moveTime;
                    if (isometricView == ACTIVE) {
                        scrollX -= halfTileWidth;
                        scrollY += halfCellHeight;
                        scrollRow++;
                    } else if (barImage != null && screenHeight - barImage.getHeight() < tileSize * (boardRows - 12)
                            && cursorPos[1] >= scrollMargin + rowOffset + 1 && cursorPos[1] < rows + rowOffset - scrollMargin) {
                        scrollY += tileSize;
                        scrollRow++;
                    }
                }
            }
        } else if (lastKeyPressed == 48 && gameMode == 0 && explosionState == 0 && transitionState == 0 && !itemLock) {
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
        } else if (lastKeyPressed == 42 && gameMode == 0 && explosionState == 0 && transitionState == 0 && !itemLock) {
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
            bombSelected = 0;
            resetGame();
            keyStates = 0;
            lastKeyPressed = 0;
        } else if ((pressedKeyStates & 0x400) != 0 && overlayState == 0 && menuLock == 0) {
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
            if (bombSelected == ACTIVE) {
                bombSelected = 0;
                resetGame();
                keyStates = 0;
                lastKeyPressed = 0;
            }
        }
        if (cheatsEnabled) {
            if (lastKeyPressed == 49) {
                // The cheat keys are '1' to '6' (key codes 49 to 54).
                revealAll = !revealAll;
                lastKeyPressed = 0;
                resetGame();
            } else if (lastKeyPressed == 50) {
                // open every cell that is not a mine
                for (int x = 0; x < columns; x++) {
                    for (int y = 0; y < rows; y++) {
                        byte cell;
                        if (!hasFlag(cell = cells[x][y], 16) && !hasFlag(cell, 128)) {
                            cells[x][y] |= 0x80;
                            // Tile 8 plus the theme offset is an opened cell, and the overlay
                            // frames 0 to 7 show counts 1 to 8.
                            tileLayers[0][x + columnOffset][y + rowOffset] = (byte) (8 + themeOffsets[themeIndex]);
                            int mines = 0;
                            for (int nx = x - 1; nx <= x + 1; nx++) {
                                for (int ny = y - 1; ny <= y + 1; ny++) {
                                    if (nx >= 0 && nx < cells.length && ny >= 0 && ny < cells[0].length
                                            && hasFlag(cells[nx][ny], 16)) {
                                        mines++;
                                    }
                                }
                            }
                            if (mines > 0) {
                                tileLayers[overlayLayer][x + columnOffset][y + rowOffset] = (byte) (mines - 1 + themeOffsets[themeIndex]);
                            }
                            revealedCount++;
                        }
                    }
                }
                lastKeyPressed = 0;
                resetGame();
            } else if (lastKeyPressed == 51) {
                // cover every cell again
                for (int x = 0; x < columns; x++) {
                    for (int y = 0; y < rows; y++) {
                        byte cell;
                        // The checks and the rewrite use the value returned by maskCell.
                        if (hasFlag(cell = maskCell(cells[x][y], 0), 128)) {
                            revealedCount--;
                        }
                        if (hasFlag(cell, 32)) {
                            flagCounts[0]--;
                        }
                        if (hasFlag(cell, 64) && gameMode > 1) {
                            flagCounts[1]--;
                        }
                        // Clears opened and both flag bits; the mine bit and the count are kept.
                        cells[x][y] = (byte) ((byte) ((byte) (cell & ~0x80) & ~0x20) & ~0x40);
                        tileLayers[overlayLayer][x + columnOffset][y + rowOffset] = -1;
                        tileLayers[0][x + columnOffset][y + rowOffset] = (byte) (11 + themeOffsets[themeIndex]);
                    }
                }
                lastKeyPressed = 0;
                resetGame();
            } else if (lastKeyPressed == 52) {
                coins += 1000;
                showMessage("Added 1000 moneys", -1, 2000, fontMedium, 50001);
            } else if (lastKeyPressed == 54) {
                // flag the mines until the current player's flags exceed the mine count
                flagLoop:
                for (int x = 0; x < columns; x++) {
                    for (int y = 0; y < rows; y++) {
                        // Tested before each cell, so the loop ends once the current player's
                        // flags exceed mineCount.
                        if (flagCounts[currentPlayer] > mineCount) {
                            break flagLoop;
                        }
                        byte cell;
                        // The other player's flags are removed first.
                        if (hasFlag(cell = cells[x][y], 64)) {
                            tileLayers[0][x + columnOffset][y + rowOffset] = (byte) (11 + themeOffsets[themeIndex]);
                            tileLayers[overlayLayer][x + columnOffset][y + rowOffset] = -1;
                            cells[x][y] &= ~0x40;
                        }
                        // Uses the value read before the 64 bit was cleared, so a mine that
                        // carried that flag is uncovered but not flagged in this pass.
                        if (hasFlag(cell, 16) && !hasFlag(cell, 32) && !hasFlag(cell, 64)) {
                            flagCell(x + columnOffset, y + rowOffset);
                        }
                    }
                }
                lastKeyPressed = 0;
                resetGame();
            }
        }
        // Marks the cursor idle once its animation has stopped outside cursorMode 4 and no hint is
        // shown.
        if (isometricView == ACTIVE && !cursorSprite.isAnimating() && cursorMode != 4 && hintShown == 0) {
            cursorIdle = ACTIVE;
        }
    }

    /**
     * Checks the input against the tutorial's expected keys; without a tutorial the input goes to handleTurn
     */
    private void updateMenu() {
        if (cells == null || cursorSprite == null || gameOver == ACTIVE) {
            return;
        }
        if (dialogText != null) {
            showDialog();
        }
        // Without a tutorial, or while a message box is open, input goes straight to handleTurn.
        if (tutorialMode == 0 || messageBox != null) {
            handleTurn();
            return;
        }
        if (tutorialMode == 1 && (messageBox == null || exitPrompt == ACTIVE)) {
            // Message ids of -2 and below end the tutorial; -2, -3 and -4 choose what follows.
            if (tutorialMessageId <= -2) {
                // tutorial finished: release its data and save the settings
                bannerImage = null;
                for (int page = 0; page < tutorialPages.length; page++) {
                    tutorialActions[page] = null;
                    tutorialPages[page] = null;
                }
                tutorialActions = null;
                tutorialPages = null;
                expectedKeys = null;
                // Clears this mode's entry before it is written to the settings.
                mode[gameMode] = 0;
                GameUtil.openStore("MS_Settings");
                StringBuffer sb = new StringBuffer();
                // The fields are joined with empty separators, so the record is the values back to
                // back. For example, difficulty 1, level 2, option 0, modes 0,1,0,0 and music 1
                // give "12001001". Each field stays at a fixed position only while every value is
                // a single digit.
                GameUtil.writeRecord(sb.append(difficulty).append("").append(difficultyLevel).append("").append(settings.option)
                        .append("").append(mode[0]).append("").append(mode[1]).append("").append(mode[2]).append("")
                        .append(mode[3]).append("").append(musicOn2).toString());
                GameUtil.closeStore();
                System.gc();
            }
            if (tutorialMessageId == -2) {
                tutorialActive = 0;
                return;
            } else if (tutorialMessageId == -3) {
                tutorialActive = 0;
                startFadeOut();
                showBonus(gameMode, false, startOption);
                return;
            } else if (tutorialMessageId == -4) {
                releaseCaches();
                releaseBoardImages();
                startFadeOut();
                endRound();
                if (backgroundImage != null) {
                    backgroundImage = null;
                }
                return;
            }
            // character code of the key that was pressed, 63 ('?') when none matches
            int expectedKey = 63;
            boolean navigation = false;
            if (exitPrompt == ACTIVE) {
                // In the exit prompt, game A leaves the tutorial at its last page and game B
                // closes the prompt.
                if ((keyStates & 0x200) != 0) {
                    resetGame();
                    exitPrompt = 0;
                    tutorialMode = 0;
                    tutorialStep = (byte) (tutorialPages.length - 1);
                    mode[gameMode] = 0;
                    return;
                } else if ((keyStates & 0x400) != 0) {
                    resetGame();
                    exitPrompt = 0;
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
            } else if ((keyStates & 0x400) != 0 && messageBox == null && dialogText == null) {
                resetGame();
                exitPrompt = ACTIVE;
                return;
            } else if (lastKeyPressed == 42) {
                expectedKey = 42;
            } else if (lastKeyPressed == 48) {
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
                        // '#', 'O', '0' and cursorMode 7 keep their entry so the step can repeat;
                        // other matched keys are used up.
                        if (expectedKey != 35 && expectedKey != 79 && expectedKey != 48 && cursorMode != 7) {
                            expectedKeys.removeElementAt(k);
                        }
                        break;
                    }
                }
            }
            if (match == -1 && !navigation) {
                // A wrong key while steps remain shows the step's text again and is swallowed.
                if (match == -1 && tutorialMessageId != -1 && messageBox == null && expectedKey != 63 && expectedKeys != null
                        && expectedKeys.size() > 0) {
                    dialogText = GameUtil.getText(tutorialMessageId);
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
    private int updatePlayBonus(int extraOption) {
        // During the tutorial the timer is left untouched and reads as 0.
        if (tutorialActive == ACTIVE) {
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
            return frozenSeconds;
        }
        // Before the clock was started, the previous elapsedSeconds is returned.
        if (timerStarted) {
            // The cast applies to the millisecond difference before the division. For example,
            // 61500 ms gives 61 seconds, and savedSeconds is added on top.
            elapsedSeconds = (int) (System.currentTimeMillis() - timerStart) / 1000 + savedSeconds;
            frozenSeconds = elapsedSeconds;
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
        if (exitPrompt == ACTIVE) {
            return;
        }
        // The sprite is drawn three cellOffset steps above y.
        buttonSprite.setPosition(x, y - cellOffset * 3);
        if (half == 2) {
            graphics.setClip(x, y - cellOffset * 3, buttonSprite.getWidth(), buttonSprite.getHeight() >> 1);
        } else {
            // The lower half takes one extra row so an odd height is fully covered. For example,
            // height 31 gives rows 0 to 14 on top and 15 to 30 below.
            graphics.setClip(x, y - cellOffset * 3 + (buttonSprite.getHeight() >> 1), buttonSprite.getWidth(),
                    (buttonSprite.getHeight() >> 1) + 1);
        }
        buttonSprite.paint(graphics);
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
        if (buttonSprite.frame == buttonSprite.getFrameCount() - 1 && frameFlags[frameSequence[0]] == 1
                || buttonSprite.frame < buttonSprite.getFrameCount() - 1) {
            buttonSprite.nextFrame();
        }
    }
}
