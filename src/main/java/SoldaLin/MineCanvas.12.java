package SoldaLin;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import lib.engine.media.audio.playback.SoundPlayer;
import lib.engine.sprite.Sprite;
import lib.engine.text.TextRenderer;
import lib.engine.util.GameUtil;

/**
 * Game canvas that also acts as its own Runnable. Sound, fonts, the resource path and the parent
 * midlet are static, so every instance shares them.
 */
public final class MineCanvas extends GameCanvas implements Runnable {
    private GameThread gameThread;
    public static SoundPlayer soundPlayer = null;
    public static final Random random = new Random();
    /**
     * Not final, so fields initialised from it and every later comparison use whatever value it
     * holds at that moment.
     */
    public static byte ACTIVE = 1;
    public static JAmain midlet = null;
    private static Graphics screenGraphics = null;
    public static boolean initialized = false;
    /**
     * Index layout as used below: 0 is the result for modes other than 2 and 3, 1 and 2 are the
     * mode 2 results per side, 3 and 4 are the mode 3 results per side, and 5 is the draw.
     */
    private static final int[] TEXT_IDS = {76, 77, 78, 79, 80, 81};
    public static byte modeSetting;
    public static byte levelSetting;
    private byte textCursor = 0;
    public String currentText = "";
    private static String resourcePath;
    public static TextRenderer fontLarge;
    public static TextRenderer fontMedium;
    public static TextRenderer font;
    public static Font systemFont;
    public byte menuState = 0;
    private int animTimer = 0;
    private byte activeSide = 0;
    private byte[] animStates = new byte[2];
    private int[] lastPoint = new int[2];
    private byte bonusDirection = 0;
    private int tileIndex;
    public byte[] options = {1, 1, 0, 0};
    private byte altPressed = 0;
    private byte actionPhase = 0;
    private int mineCount;
    private byte phase2 = 1;
    private int[] cursorPos2 = new int[2];
    private static byte[][] turnTable;
    private static int[][][] moveTable;
    private static final byte[][] bonusConfig;
    private static final int[][][] bonusAnim;
    private byte bonusActive = 0;
    private Sprite bonusSprite = null;
    private byte bonusState = 0;
    private byte bobPhase = 0;
    private static byte introFlag;
    private byte gameMode = -1;
    private byte[][][] cellLayers;
    private byte activeLayer = 1;
    private int gridWidth;
    private int gridHeight;
    private int coinTarget = 0;
    private byte cursorFrame = 4;
    private static final int[][][][] frameTable;
    private static final int[] imageWidths;
    private static final int[][] imageOffsets;
    private static Sprite detectorSprite;
    private static Sprite bonusSprite2;
    private byte nextScreen = 0;
    private byte facing = 1;
    private int cellsMoved = 0;
    private int idleTicks = 0;
    private static byte bannerShown;
    private Vector frames = new Vector<>();
    private byte levelIndex2 = 0;
    private byte defaultState = MineCanvas.ACTIVE;
    private long elapsedTime = 0L;
    private int cursorColumn;
    private int cursorPrevY;
    private int cellSize = MineCanvas.tileSize / 2;
    /**
     * Instance fields initialise in textual order, so cellSize must stay declared above these two
     * or they would shift zero. Each is one cell in 16.16 form; for example, cellSize 16 gives 16
     * << 16 = 1048576.
     */
    private int offsetX4 = cellSize << 16;
    private int offsetY4 = cellHeight << 16;
    private static byte cursorTarget;
    private int[] bounds = {0, 0};
    private int[] ghostIds;
    private long idleStart = 0L;
    private byte pendingTick = 0;
    private int roundPoints = 0;
    private int bonusScore = 0;
    private byte initialTile = MineCanvas.ACTIVE;
    Image backImage = null;

    /**
     * Drives the end-of-round sequence one frame at a time. It only starts once the two counts in
     * bounds plus mineCount cover every cell of the grid, and the milestones fall on idleTicks 1,
     * 10, 50 and 80.
     */
    private void updateGame() {

        if (this.actionPhase == 0 
            && this.bounds[0] + this.bounds[1] + this.mineCount == this.gridWidth * this.gridHeight 
            && this.idleTicks < 80) {
            this.idleTicks++;

            // Idle tick 1
            if (this.idleTicks == 1) {
                this.updateViewport(4, this.facing);

                if (this.defaultState == ACTIVE) {
                    detectorSprite.setVisible(true);
                }

                if (this.phase2 == 0) {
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
                        bonusSprite2.setPosition(8, 17);
                        bonusSprite2.setFrames(new int[] { 0, 1, 2, 3 });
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
                        SoundPlayer.release();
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
                    GameUtil.reportEvent("MS_FreePlay");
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

            if (this.phase2 == 0) {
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
                this.bonusSprite.setFrames(bonusAnim[this.levelIndex2][2]);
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
            this.bonusSprite.setFrames(bonusAnim[3][2]);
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
                        detectorSprite.mode = 2;
                    } else {
                        detectorSprite.mode = 0;
                    }

                    detectorSprite.setFrames(moveTable[this.animStates[this.activeSide]][startDir]);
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
                if (winPos[0] >> 16 < -(cellSize >> 1)) {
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
                        ++this.cursorPrevY;
                    }

                    ++spriteIndex[1];
                }
            } else if (this.lastPoint[0] == spriteIndex[0] && this.lastPoint[1] < spriteIndex[1]) {
                startDir = 2;
                winPos[0] += delta + delta;
                winPos[1] -= delta;
                if (winPos[0] >> 16 < cellSize >> 1) {
                    winPos[0] = -(this.offsetX4 - winPos[0]);
                    winPos[1] = this.offsetY4 + winPos[1];
                    if (this.levelIndex2 == 2 
                        && this.cellLayers[0][spriteIndex[0]][spriteIndex[1]] == ghostIds[this.tileIndex] + 11) {
                        this.cellLayers[this.activeLayer][spriteIndex[0]][spriteIndex[1]] = -100;
                    }

                    if (this.animStates[this.activeSide] == 2 && this.levelIndex2 == 2 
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
                        --this.cursorPrevY;
                    }

                    --spriteIndex[1];
                }
            } else if (this.lastPoint[0] < spriteIndex[0] && this.lastPoint[1] == spriteIndex[1]) {
                startDir = 3;
                winPos[0] -= delta + delta;
                winPos[1] -= delta;
                if (winPos[0] >> 16 < -(cellSize >> 1)) {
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
                if (winPos[0] >> 16 > cellSize >> 1) {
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
        int yShift = TextRenderer.getLineHeight() - TextRenderer.getLineHeight();

        for (int i = 0; i < this.currentText.length(); ++i) {
            if (i != this.textCursor) {
                TextRenderer.drawText(g, "" + this.currentText.charAt(i), x, y);
            } else {
                // The cursor character is skipped here and drawn last, shifted left by the width
                // difference between font and fontMedium.
                rightOffset = x;
            }

            x += font.stringWidth("" + this.currentText.charAt(i)) + 2;
        }

        // The character under the cursor is drawn raised
        if (this.textCursor < this.currentText.length()) {
            TextRenderer.drawText(g, "" + this.currentText.charAt(this.textCursor), 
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
        JAmain.init();
        detectorSprite.setPosition(imageOffsets[index][0], imageOffsets[index][1]);
        detectorSprite.setVisible(false);
        detectorSprite.setFrames(frameTable[index][4][0]);
        detectorSprite.mode = 2;
        this.updateViewport(4, 1);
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

}
